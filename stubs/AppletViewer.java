/*
 * A stand-in for an applet viewer: the JDK has had none since 11 and no registry serves one that
 * runs here. It hosts one Lines in a window and does the host's part and no more. Each argument
 * is an applet parameter, name=value; no browser is part of this program, so showDocument prints
 * the URL and the target.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
    final Lines applet = new Lines();
    private final Map<String, String> parameters = new HashMap<>();
    private final URL base = new File(System.getProperty("user.dir")).toURI().toURL();

    /**
     * Prints the applet's info, then sizes it to 500x380 in a shown window before init and start.
     */
    public AppletViewer(String... args) throws MalformedURLException {
        super("Lines");
        for (String arg : args) {
            int k = arg.indexOf('=');
            parameters.put(arg.substring(0, k), arg.substring(k + 1));
        }
        System.out.println(applet.getAppletInfo());
        for (String[] row : applet.getParameterInfo()) {
            System.out.println(String.join("\t", row));
        }
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(500, 380));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
                System.exit(0);
            }
        });
        pack();
        setVisible(true);
        applet.init();
        applet.start();
    }

    public static void main(String[] args) throws MalformedURLException {
        new AppletViewer(args);
    }

    /**
     * Stops and destroys the applet, prints its state as the argument that resumes the same game,
     * and closes the window.
     */
    void close() {
        applet.stop();
        applet.destroy();
        if (applet.isReady() == 1) {
            System.out.println("game=" + applet.getState());
        }
        dispose();
    }

    /**
     * Always true in this stub, even before start or after stop, whereas a real applet context
     * reports an applet as active only between start and stop.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return base;
    }

    public URL getCodeBase() {
        return base;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setPreferredSize(new Dimension(width, height));
        pack();
    }

    public void showDocument(URL url, String target) {
        System.out.println(url + " " + target);
    }

    public void showDocument(URL url) {
    }

    public void showStatus(String status) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        // Returns null for every name here; a real context returns the named applet in the same
        // document.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        // Returns null here, whereas a real context returns an enumeration of the applets in the
        // document, this one included.
        return null;
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return null;
    }
}
