/*
 * Runs a 9×9 "Lines" ball game as an applet. The player moves a ball along a path of empty cells;
 * five or more of one colour in a row are removed and scored, and otherwise three new balls grow
 * onto the board. Every cell, button and stat is drawn into one off-screen buffer and copied to
 * the screen, and the ball and cell images are shaded pixel by pixel at start-up. Mouse handlers
 * only record a selection, a path or a button press and switch gameState. A worker thread running
 * run() then advances the animations tick by tick through the shared board arrays. getState and
 * setState turn the board and scores into a digit string and back.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.net.URL;

public class Lines extends Applet implements Runnable {
    /**
     * Stays false until run has built the images; until then paint shows only the loading notice
     * and isReady reports 0.
     */
    private boolean loaded = false;
    /**
     * The first setState call sets this and nothing here clears it, so only that first call has
     * any effect.
     */
    private boolean settingState = false;
    private Thread thread = null;
    private boolean stopped = false;
    /**
     * The whole applet picture; drawCell, the stats, the counter and the grid all draw here, and
     * paint or paintRegion copy it to the screen.
     */
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private Image emptyCellImage = null;
    /**
     * A 39×39 scratch image that drawPulse composes the selected ball into before drawing it on
     * screen.
     */
    private Image cellImage = null;
    private Image[] newGameImages = null;
    private Rectangle newGameBounds = null;
    private Image[] undoImages = null;
    private Rectangle undoBounds = null;
    private Image counterImage = null;
    private Rectangle counterBounds = null;
    private int score = 0;
    /**
     * Score captured by saveBoard when a move starts; undoMove rebuilds the score from it.
     */
    private int savedScore = 0;
    private int bestScore = 0;
    private int gamesPlayed = 0;
    private int pendingScore = 0;
    private int width;
    private int height;
    /**
     * Entry 0 is never read: createImages uses entries c + 1 for c from 0 to 6, so board colour k
     * is drawn with palette[k].
     */
    private static final int[] palette = {
            0,
            0x0000FF,
            0x00FF00,
            0xFF0000,
            0xFFFF00,
            0xFF00FF,
            0x00FFFF,
            0xFFFFFF
    };
    /**
     * Ball diameters for the five growth steps; a partialSize s in drawCell picks ballSizes[s -
     * 1], so 1 is the 10-pixel preview and 5 the full 30-pixel ball.
     */
    private static final int[] ballSizes = {10, 15, 20, 25, 30};
    private Image[][] ballImages = null;
    private Image[] previewImages = null;
    /**
     * 0 idle, 1 a ball selected and pulsing, 2 a ball moving, 3 new balls growing, 5 lines
     * shrinking away, -1 game over; run dispatches on it.
     */
    private int gameState = 0;
    /**
     * board[i][j] has i as the column and j as the row, with 0 for empty and 1 to 7 for a colour;
     * the cell is drawn at 12 + 40i, 10 + 40j.
     */
    private int[][] board = new int[9][9];
    private int[][] savedBoard = new int[9][9];
    /**
     * Colours of the next balls at their future cells, shown as small previews until advanceSpawn
     * writes them onto board.
     */
    private int[][] spawning = new int[9][9];
    /**
     * Counts down from 4 to 0 while balls grow; a negative value tells advanceSpawn the growth is
     * over.
     */
    private int spawnTimer = 0;
    /**
     * Nonzero for each cell in a completed line, set by findLines and cleared by clearMarked.
     */
    private int[][] marked = new int[9][9];
    private int removeTimer = 0;
    private int lineBalls = 0;
    /**
     * Wave labels from findPath, 1 at the clicked destination and rising toward the ball; stepMove
     * walks them downward.
     */
    private int[][] distances = new int[9][9];
    /**
     * pathStart is the ball's cell, pathEnd the target and pathCurrent where the moving ball is
     * drawn now; all three are null when no move is under way.
     */
    private Point pathStart = null;
    private Point pathEnd = null;
    private Point pathCurrent = null;
    private int emptyCount;
    private Point selected = null;
    private Color darker = null;
    private Color cellColor = null;
    /**
     * After a removal, true means new previews are chosen; it is set only when the line was made
     * by freshly grown balls.
     */
    private boolean spawnAfter = false;
    private boolean linkHidden = false;
    private boolean linkHiddenChecked = false;
    /**
     * Filled in by drawLink and read by handleClick and updateCursor as the hit area of the link
     * text.
     */
    private Rectangle linkBounds = new Rectangle(0, 0, 0, 0);
    /**
     * Vertical offset in pixels of the pulsing selected ball, kept between -3 and 3 by
     * pulseSelected.
     */
    private int pulse = 0;
    private boolean pulseUp = false;
    private boolean newGameClicked = false;
    private boolean undoClicked = false;
    private boolean overHand = false;
    private Cursor handCursor = null;
    private Cursor defaultCursor = null;
    private String[][] parameterInfo = {
            {"bColor", "0-6", "background color, 1-6 - pre-set values, 0,7.. random"},
    };

    /**
     * Changes the cursor only when the pointer crosses the edge of linkBounds; overHand remembers
     * which side it was on, so setCursor is not called on every motion event.
     */
    private void updateCursor(int x, int y) {
        if (isLinkHidden()) return;
        if (linkBounds.contains(x, y)) {
            if (!overHand) {
                if (handCursor == null) {
                    handCursor = new Cursor(Cursor.HAND_CURSOR);
                }
                setCursor(handCursor);
                overHand = true;
            }
        } else {
            if (overHand) {
                if (defaultCursor == null) {
                    defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
                }
                setCursor(defaultCursor);
                overHand = false;
            }
        }
    }

    /**
     * Scales only entries 0 to 2 to unit length, so a light row keeps its weight and power in
     * entries 3 and 4.
     */
    private void normalize(double[] v) {
        try {
            double k = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            v[0] /= k;
            v[1] /= k;
            v[2] /= k;
        } catch (Exception e) {
        }
    }

    /**
     * Draws straight onto the screen and not into buffer, so the text lasts until a repaint or
     * paintRegion covers it. Each line is drawn once in black one pixel down and right, then in
     * white on top, giving a shadow.
     */
    private void showMessage(String[] text) {
        Graphics g = getGraphics();
        if (g == null) return;
        Font f = g.getFont();
        Font f2 = new Font("Serif", Font.BOLD, f.getSize() * 3);
        FontMetrics fm = g.getFontMetrics(f2);
        g.setFont(f2);
        // 192 is the middle of the board: 12 + 9 × 40 / 2.
        int x0 = 192;
        // Centres the block around y 190; for example, two lines at font height 30 step 40 apart
        // and start at 190 - 40 = 150.
        int y0 = 190 - (fm.getHeight() + 10) * text.length / 2;
        g.setColor(Color.black);
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], x0 - fm.stringWidth(text[i]) / 2 + 1,
                    y0 + 1 + (fm.getHeight() + 10) * i);
        }
        g.setColor(Color.white);
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], x0 - fm.stringWidth(text[i]) / 2,
                    y0 + (fm.getHeight() + 10) * i);
        }
        g.setFont(f);
    }

    /**
     * Builds 100 characters: 81 board digits with i in the outer loop, then score, bestScore and
     * gamesPlayed in 7, 7 and 5 digits, least significant first. Score 1234 becomes "4321000", and
     * digits past the width are dropped. setState reads the same layout.
     */
    public String getState() {
        char digits[] = new char[9 * 9 + 7 + 7 + 5];
        int n = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                // Only the low four bits are kept, and digitChar turns any value over 9 into '0'.
                digits[n++] = digitChar(board[i][j] & 0x0F);
            }
        }
        for (int v = score, i = 0; i < 7; i++) {
            digits[n++] = digitChar(v % 10);
            v /= 10;
        }
        for (int v = bestScore, i = 0; i < 7; i++) {
            digits[n++] = digitChar(v % 10);
            v /= 10;
        }
        for (int v = gamesPlayed, i = 0; i < 5; i++) {
            digits[n++] = digitChar(v % 10);
            v /= 10;
        }
        return new String(digits);
    }

    /**
     * Reads the getState layout. A null string or one shorter than 50 characters starts a new game
     * instead. A string too short for all 100 digits throws inside the try; the fields read up to
     * then are kept and the rest stay as clearBoard left them.
     */
    public void setState(String s) {
        if (settingState) return;
        settingState = true;
        if (s == null || s.length() < 50) {
            newGame();
            return;
        }
        // clearBoard zeroes the scores first, so any field the string does not reach stays 0.
        clearBoard();
        try {
            int n = 0;
            char[] data = s.trim().toCharArray();
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int v = digitValue(data[n++]);
                    board[i][j] = v;
                    savedBoard[i][j] = v;
                }
            }
            int v = 0;
            // d grows tenfold per digit, so "4321000" gives 4 + 30 + 200 + 1000 = 1234.
            for (int i = 0, d = 1; i < 7; i++, d *= 10) {
                v += d * digitValue(data[n++]);
            }
            score = v;
            v = 0;
            for (int i = 0, d = 1; i < 7; i++, d *= 10) {
                v += d * digitValue(data[n++]);
            }
            bestScore = v;
            v = 0;
            for (int i = 0, d = 1; i < 5; i++, d *= 10) {
                v += d * digitValue(data[n++]);
            }
            gamesPlayed = v;
        } catch (Exception e) {
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                drawCell(i, j);
            }
        }
        drawStats(bufferGraphics);
        repaint();
        updateCounter();
        // As in newGame, the next three previews are chosen only after the restored board is in
        // place.
        spawnBalls();
    }

    /**
     * Writes the number most significant first, zero-padded: toDigits(1234, 6) gives "001234". A
     * number longer than count keeps only its low digits.
     */
    private char[] toDigits(int number, int count) {
        char[] res = new char[count];
        int o = number;
        for (int i = count - 1; i >= 0; i--) {
            res[i] = digitChar(o % 10);
            o /= 10;
        }
        return res;
    }

    public boolean isDoubleBuffered() {
        return true;
    }

    /**
     * One growth tick. partialSize is 5 - spawnTimer, so from a timer of 4 the pending balls show
     * at sizes 1 to 5 over five calls. On the fifth call (timer 0) they are written into board and
     * spawning is cleared. The sixth call sees -1 and returns 0, which run takes as finished.
     */
    private int advanceSpawn() {
        if (spawnTimer < 0) return 0;
        int partialSize = 4 - spawnTimer + 1;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (spawning[i][j] != 0) {
                    drawCell(i, j, partialSize, spawning[i][j]);
                    repaintCell(i, j);
                    if (spawnTimer == 0) {
                        board[i][j] = spawning[i][j];
                        spawning[i][j] = 0;
                        drawCell(i, j);
                        repaintCell(i, j);
                    }
                }
            }
        }
        spawnTimer--;
        return 1;
    }

    /**
     * Draws two lines of text centred between xMin and xMax, underlines the second, and stores its
     * box in linkBounds for clicks and the cursor. The font is switched to plain and left that way
     * on g.
     */
    private void drawLink(Graphics g, int xMin, int xMax, int yTop) {
        if (g == null) return;
        Font f = g.getFont();
        if (!f.isPlain()) {
            f = new Font(f.getName(), Font.PLAIN, f.getSize());
            g.setFont(f);
        }
        FontMetrics fm = g.getFontMetrics(f);
        int ascent = fm.getMaxAscent();
        g.setColor(Color.black);
        String str = "presented by";
        g.drawString(str, xMin + (xMax - xMin - fm.stringWidth(str)) / 2, yTop);
        int base = yTop + fm.getHeight();
        g.setColor(new Color(0xFF000080));
        str = "www.ballgames.example";
        int w = fm.stringWidth(str);
        int x = xMin + (xMax - xMin - w) / 2;
        g.drawString(str, x, base);
        int y = base + fm.getDescent() - 1;
        g.drawLine(x + 1, y, x + w, y);
        linkBounds.x = x;
        linkBounds.width = w;
        // The box reaches from the maximum ascent above the baseline to the maximum descent below
        // it.
        linkBounds.y = base - ascent;
        linkBounds.height = ascent + fm.getMaxDescent();
    }

    /**
     * Renders one ball, diameter pixels across, into a 39x39 cell image. cell must already hold
     * the shaded empty cell from shadeCell, because rim pixels are blended into it. Transparent
     * images keep a one-bit alpha, where coverage under 10 becomes fully clear. Opaque ones have
     * the cell baked in everywhere.
     */
    private Image makeBall(int diameter, Color color, int[][][] cell, boolean transparent) {
        final int imageSize = 40 - 1;
        int cr = cellColor.getRed();
        int cg = cellColor.getGreen();
        int cb = cellColor.getBlue();
        int[] pixels = new int[imageSize * imageSize];
        double[][][] normals = new double[imageSize][imageSize][3];
        int[][][] pal = new int[imageSize][imageSize][4];
        // radius is half the diameter: the largest size, 30, gives 15. rr is 1% larger so that
        // rim normals keep a small positive z (z0) instead of lying flat.
        double radius = diameter / 2.0;
        double rr = radius * 1.01;
        double z0 = Math.sqrt(rr * rr - radius * radius);
        // Each row is a direction (x, y, z), a weight and a power; a power above 0 makes that
        // light a specular highlight in applyLighting.
        double[][] light = {
                {-1.0, 1.0, 0.7, 0.6, 0.3},
                {1.0, -0.6, 0.3, 0.6, 3.5}, // блик
        };
        normalize(light[0]);
        normalize(light[1]);
        for (int i = 0; i < imageSize; i++) {
            for (int j = 0; j < imageSize; j++) {
                normals[i][j][0] = 0.0;
                normals[i][j][1] = 0.0;
                normals[i][j][2] = 1.0;
                pal[i][j][0] = cr;
                pal[i][j][1] = cg;
                pal[i][j][2] = cb;
                pal[i][j][3] = 0;
                // Pixel centres relative to the middle pixel 19, with y pointing up, so
                // coordinates run from -19 to 19.
                double x = (i - 0.5 * (imageSize - 1));
                double y = (0.5 * (imageSize - 1) - j);
                double z2 = x * x + y * y;
                // z is pixel coverage for antialiasing: 1 inside, 0 outside, and a ramp across the
                // one-pixel rim. With radius 15, a pixel centre at distance 15 gets z 0.5 and alpha
                // 128.
                double z = radius - Math.sqrt(z2) + 0.5;
                if (z < 0.0) z = 0.0;
                if (z > 1.0) z = 1.0;
                int zc = Math.min(255, (int) Math.round(z * 256.0));
                pal[i][j][3] = zc;
                if (zc > 0) {
                    normals[i][j][0] = x;
                    normals[i][j][1] = y;
                    // Beyond rr the square root would be negative, so outer rim pixels take the
                    // fixed small z0 instead.
                    if (zc == 255 || (z2 <= rr * rr)) {
                        normals[i][j][2] = Math.sqrt(rr * rr - z2);
                    } else {
                        normals[i][j][2] = z0;
                    }
                    normalize(normals[i][j]);
                }
            }
        }
        // No shadows flag here, so brightness is not divided by the flat-surface level and the
        // sphere's shading varies freely.
        applyLighting(normals, pal, color, light, false);
        for (int i = 0; i < imageSize; i++) {
            for (int j = 0; j < imageSize; j++) {
                int alpha = pal[i][j][3];
                if (alpha == 0) {
                    pal[i][j][0] = cell[i][j][0];
                    pal[i][j][1] = cell[i][j][1];
                    pal[i][j][2] = cell[i][j][2];
                } else if (alpha < 255) {
                    // Blends the shaded ball over the cell by coverage; with alpha 128, cell 200
                    // and ball 100: (200 × 127 + 100 × 128) >>> 8 = 149.
                    pal[i][j][0] = (cell[i][j][0] * (255 - alpha) + pal[i][j][0] * alpha) >>> 8;
                    pal[i][j][1] = (cell[i][j][1] * (255 - alpha) + pal[i][j][1] * alpha) >>> 8;
                    pal[i][j][2] = (cell[i][j][2] * (255 - alpha) + pal[i][j][2] * alpha) >>> 8;
                }
            }
        }
        // Board balls are drawn opaque over the cell position; only the previews drawn by
        // drawPulse keep the rim alpha.
        if (!transparent) {
            for (int i = 0; i < imageSize; i++) {
                for (int j = 0; j < imageSize; j++) {
                    pal[i][j][3] = 255;
                }
            }
        }
        for (int i = 0; i < imageSize; i++) {
            for (int j = 0; j < imageSize; j++) {
                int r = pal[i][j][0];
                int g = pal[i][j][1];
                int b = pal[i][j][2];
                int a = pal[i][j][3];
                // The image has one-bit alpha: coverage 9 becomes fully clear and 10 or more fully
                // opaque.
                pixels[i + imageSize * j] = (a < 10 ? 0 : 0xFF) << 24 | r << 16 | g << 8 | b;
            }
        }
        return createImage(new MemoryImageSource(imageSize, imageSize, pixels, 0, imageSize));
    }

    /**
     * The 40-pixel square starts at the cell image and also takes in the grid line just right of
     * and below it.
     */
    private void repaintCell(int i, int j) {
        paintRegion(12 + i * 40, 10 + j * 40, 40, 40);
    }

    /**
     * For a raised button the top and left edges use c.brighter() and the bottom and right
     * c.darker(); pressed swaps them and shifts the caption 2 pixels down and right. The caption
     * is centred using the font height and ascent.
     */
    private Image makeButton(int width, int height, String caption, Color c, boolean pressed) {
        Color light = c.darker();
        Color dark = c.brighter();
        Image img = createImage(width, height);
        Graphics g = img.getGraphics();
        FontMetrics fm = g.getFontMetrics(g.getFont());
        g.setColor(c);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.black);
        final int shift = pressed ? 2 : 0;
        g.drawString(caption, (width - fm.stringWidth(caption)) / 2 + shift,
                (height - fm.getHeight()) / 2 + fm.getMaxAscent() + shift);
        g.setColor(pressed ? light : dark);
        g.drawLine(0, height - 1, 0, 0);
        g.drawLine(0, 0, width - 1, 0);
        g.setColor(pressed ? dark : light);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, height - 1, width - 1, 1);
        return img;
    }

    /**
     * Copies just this rectangle of buffer to the screen through a clipped graphics, without a
     * paint call.
     */
    private void paintRegion(int x, int y, int w, int h) {
        Graphics g = getGraphics();
        if (g == null) return;
        Graphics g2 = g.create();
        g2.clipRect(x, y, w, h);
        g2.drawImage(buffer, 0, 0, this);
        g2.dispose();
        g.dispose();
    }

    /**
     * Draws only on screen; buffer keeps the released image drawn in createImages, so any repaint
     * shows the button up again.
     */
    private void drawNewGameButton(boolean simulatePress) {
        Graphics g = getGraphics();
        if (g == null) return;
        g.drawImage(simulatePress ? newGameImages[1] : newGameImages[0],
                newGameBounds.x, newGameBounds.y, this);
    }

    /**
     * AWT's default update clears the background before painting; since buffer covers the whole
     * area, calling paint directly avoids that flicker.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if (e.isPopupTrigger()) {
            return;
        }
        updateCursor(e.getX(), e.getY());
        super.processMouseMotionEvent(e);
    }

    /**
     * Indices 1 to 6 pick fixed pairs, and any other index picks one of them at random. In every
     * pair, darker is 0x14 below cellColor in each channel; it is used for the background, the
     * buttons and the stat rows.
     */
    private void setColorScheme(int index) {
        if (index < 1 || index > 6) {
            index = randomInt(1, 6);
        }
        switch (index) {
            case 1:
                cellColor = new Color(0xcc, 0x99, 0xff);
                darker = new Color(0xb8, 0x85, 0xeb);
                break;
            case 2:
                cellColor = new Color(0xff, 0xcc, 0x99);
                darker = new Color(0xeb, 0xb8, 0x85);
                break;
            case 3:
                cellColor = new Color(0xcc, 0xcc, 0x99);
                darker = new Color(0xb8, 0xb8, 0x85);
                break;
            case 4:
                cellColor = new Color(0x99, 0xcc, 0x99);
                darker = new Color(0x85, 0xb8, 0x85);
                break;
            case 5:
                cellColor = new Color(0x99, 0xcc, 0xcc);
                darker = new Color(0x85, 0xb8, 0xb8);
                break;
            default:
                cellColor = new Color(0xcc, 0xcc, 0xe1);
                darker = new Color(0xb8, 0xb8, 0xcd);
                break;
        }
    }

    /**
     * Breadth-first wave. The start is labelled 1, and each round labels the unlabelled empty
     * neighbours of cells labelled d - 1 with d. It returns true once the target gets a label and
     * false when a round adds nothing. Example: start (0,0), target (0,2), (0,1) empty; round 2
     * labels (0,1) and (1,0), round 3 reaches (0,2) and labels it 3.
     */
    private boolean findPath(int i0, int j0, int i1, int j1) {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                distances[i][j] = 0;
            }
        }
        distances[i0][j0] = 1;
        int d = 2;
        loop:
        while (true) {
            int count = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    if (distances[i][j] != d - 1) continue;
                    if (i > 0) {
                        // The target is checked before isEmpty, so it is accepted on contact. The
                        // caller starts the wave at the clicked cell and passes the ball as target.
                        if (i - 1 == i1 && j == j1) {
                            distances[i - 1][j] = d;
                            break loop;
                        }
                        if (distances[i - 1][j] == 0 && isEmpty(i - 1, j)) {
                            distances[i - 1][j] = d;
                            count++;
                        }
                    }
                    if (i < 8) {
                        if (i + 1 == i1 && j == j1) {
                            distances[i + 1][j] = d;
                            break loop;
                        }
                        if (distances[i + 1][j] == 0 && isEmpty(i + 1, j)) {
                            distances[i + 1][j] = d;
                            count++;
                        }
                    }
                    if (j > 0) {
                        if (i == i1 && j - 1 == j1) {
                            distances[i][j - 1] = d;
                            break loop;
                        }
                        if (distances[i][j - 1] == 0 && isEmpty(i, j - 1)) {
                            distances[i][j - 1] = d;
                            count++;
                        }
                    }
                    if (j < 8) {
                        if (i == i1 && j + 1 == j1) {
                            distances[i][j + 1] = d;
                            break loop;
                        }
                        if (distances[i][j + 1] == 0 && isEmpty(i, j + 1)) {
                            distances[i][j + 1] = d;
                            count++;
                        }
                    }
                }
            }
            // The ++d >= 81 test also caps the rounds at the number of cells.
            if (count == 0 || ++d >= 9 * 9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts a worker only when none is recorded; it runs run(), which builds the images and then
     * loops over the game states.
     */
    public void start() {
        if (thread == null) {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Fills cell with the 39×39 colour and alpha of an empty cell: a shallow round hollow of
     * radius 14.5 in the middle and a two-pixel bevel on each edge. Alpha 255 marks the pixels to
     * be lit; alpha 0 pixels keep cellColor unchanged.
     */
    private void shadeCell(final int[][][] cell) {
        final int imageSize = 40 - 1;
        int cr = cellColor.getRed();
        int cg = cellColor.getGreen();
        int cb = cellColor.getBlue();
        double[][][] normals = new double[imageSize][imageSize][3];
        final double rad = imageSize / 2.0 - 5.0;
        final double rad2 = rad * rad;
        // The dent normal comes from a sphere five times wider than the dent, so the hollow stays
        // shallow. sphereRadius squared (about 5256) exceeds any x2 + y2 here, so the root below is
        // real.
        final double sphereRadius = rad * 5.0;
        double[][] light = {
                {1.0, -0.6, 1.0, 0.7, 0.0},
        };
        normalize(light[0]);
        for (int i = 0; i < imageSize; i++) {
            for (int j = 0; j < imageSize; j++) {
                normals[i][j][0] = 0.0;
                normals[i][j][1] = 0.0;
                normals[i][j][2] = 1.0;
                cell[i][j][0] = cr;
                cell[i][j][1] = cg;
                cell[i][j][2] = cb;
                cell[i][j][3] = 0;
                double x = (i - 0.5 * (imageSize - 1));
                double y = (0.5 * (imageSize - 1) - j);
                final double x2 = x * x;
                final double y2 = y * y;
                int dent = 0;
                // The four tests probe the circle half a pixel either side in x and in y, so dent
                // counts 0 to 4 and grades the rim of the hollow.
                if (x2 - x + y2 + 0.5 <= rad2) {
                    dent++;
                }
                if (x2 + x + y2 + 0.5 <= rad2) {
                    dent++;
                }
                if (x2 + y2 - y + 0.5 <= rad2) {
                    dent++;
                }
                if (x2 + y2 + y + 0.5 <= rad2) {
                    dent++;
                }
                if (dent > 0) {
                    normals[i][j][0] = x;
                    normals[i][j][1] = y;
                    normals[i][j][2] = Math.sqrt(sphereRadius * sphereRadius - x2 - y2);
                    // On the rim the unit hollow normal, weighted by dent, is mixed with the flat
                    // normal (0,0,1), weighted by 4 - dent; dent 1 leaves the pixel nearly flat.
                    // The result is normalised below.
                    if (dent < 4) {
                        normalize(normals[i][j]);
                        normals[i][j][0] *= dent;
                        normals[i][j][1] *= dent;
                        normals[i][j][2] = normals[i][j][2] * dent + (4 - dent);
                    }
                }
                // Fixed tilts on the two outer pixels of each edge make the bevel; left and bottom
                // edges lean one way and right and top the other, so they catch the light
                // differently.
                if (i < 2) {
                    normals[i][j][0] = 0.3;
                }
                if (i > imageSize - 3) {
                    normals[i][j][0] = -0.2;
                }
                if (j < 2) {
                    normals[i][j][1] = -0.07;
                }
                if (j > imageSize - 3) {
                    normals[i][j][1] = 0.15;
                }
                // Pixels still facing straight up are skipped and keep alpha 0, so applyLighting
                // leaves them exactly cellColor.
                if (normals[i][j][0] != 0.0 || normals[i][j][1] != 0.0) {
                    normalize(normals[i][j]);
                    cell[i][j][3] = 255;
                }
            }
        }
        // With shadows on, a flat pixel would come out at the base colour, so the hollow and bevel
        // shade around the plain cell colour.
        applyLighting(normals, cell, cellColor, light, true);
    }

    public String getAppletInfo() {
        return "The Lines game v.1.20, " +
                "Author J. Smith. Copyright 2000 Example Soft.";
    }

    /**
     * Starts from a cleared board, keeping bestScore and gamesPlayed. It places three balls with
     * colours 1 to 7 in distinct cells; a taken cell is skipped by scanning along i, then j,
     * wrapping around. The balls are copied into savedBoard, so an undo before the first move
     * returns to this position.
     */
    private void newGame() {
        clearBoard();
        for (int t = 0; t < 3; t++) {
            int i = randomInt(0, 9 - 1);
            int j = randomInt(0, 9 - 1);
            while (board[i][j] != 0) {
                if (++i >= 9) {
                    i = 0;
                    if (++j >= 9) j = 0;
                }
            }
            board[i][j] = randomInt(1, 7);
            savedBoard[i][j] = board[i][j];
        }
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                drawCell(i, j);
            }
        }
        drawStats(bufferGraphics);
        repaint();
        updateCounter();
        spawnBalls();
    }

    /**
     * Negative products are clamped to 0, so a light from behind a surface adds nothing to its
     * diffuse term.
     */
    private double dot(double[] v1, double[] v2) {
        try {
            double k = v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
            return (k > 0.0) ? k : 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Builds a one-bit picture 8 pixels wide with one row per array entry, 69 rows. Bit 0 is the
     * leftmost column and the first entry is the bottom row; set bits take c1 and clear bits c2.
     * The image goes into bufferGraphics with its bottom edge at y.
     */
    private void drawBitmap(Graphics g, int x, int y, int c1, int c2) {
        short[] b = {
                0, 0x38, 0x44, 0x92, 0xAA, 0x82, 0x44, 0x38,
                0, 0,
                0x0C, 0x30, 0x0C, 0x30, 0x0C,
                0,
                0x0C, 0x30, 0x0C, 0x30, 0x0C,
                0,
                0x0C, 0x30, 0x0C, 0x30, 0x0C,
                0, 0x20,
                0, 0x3F, 0x24, 0x24, 0x18,
                0, 0x9C, 0x60, 0x1C,
                0, 0x08, 0x08,
                0, 0x14, 0x24, 0x38,
                0, 0x3C, 0x04,
                0, 0x1E, 0x24,
                0, 0x20,
                0, 0x18, 0x24, 0x24,
                0, 0x18, 0x24, 0x24, 0x18,
                0, 0x3C, 0x04, 0x3C, 0x04, 0x38,
                0,
        };
        final int width = 8;
        final int height = b.length;
        int[] data = new int[width * height];
        for (int i = 0; i < height; i++) {
            int bb = b[i];
            for (int j = 0; j < width; j++) {
                data[j + width * (height - i - 1)] = (bb & 1) == 0 ? c2 : c1;
                bb >>= 1;
            }
        }
        Image img = createImage(new MemoryImageSource(width, height, data, 0, width));
        bufferGraphics.drawImage(img, x, y - height, this);
    }

    /**
     * Only the low four bits count as the colour.
     */
    private boolean isEmpty(int i, int j) {
        return (board[i][j] & 0x0F) == 0;
    }

    /**
     * After a move without a line, the moved ball may sit on a pending ball's cell. This moves the
     * first such pending colour to a free, unpending cell, using the same wrapping scan, and
     * returns after that one.
     */
    private void relocateSpawn() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (spawning[i][j] != 0 && board[i][j] != 0) {
                    int newI = randomInt(0, 9 - 1);
                    int newJ = randomInt(0, 9 - 1);
                    while (spawning[newI][newJ] != 0 || board[newI][newJ] != 0) {
                        if (++newI >= 9) {
                            newI = 0;
                            if (++newJ >= 9) newJ = 0;
                        }
                    }
                    spawning[newI][newJ] = spawning[i][j];
                    spawning[i][j] = 0;
                    drawCell(newI, newJ);
                    repaintCell(newI, newJ);
                    return;
                }
            }
        }
    }

    /**
     * Bounces the offset: going up, reaching 4 steps back to 3 and turns; going down, reaching -4
     * steps back to -3. So the sequence runs 2, 3, 3, 2 and so on down to -3, -3, -2. With no
     * selection the state falls back to idle.
     */
    private void pulseSelected() {
        Point p = selected;
        if (p == null) {
            gameState = 0;
            return;
        }
        if (pulseUp) {
            pulse--;
            if (pulse <= -4) {
                pulse++;
                pulseUp = false;
            }
        } else {
            pulse++;
            if (pulse >= 4) {
                pulse--;
                pulseUp = true;
            }
        }
        int i = p.x;
        int j = p.y;
        drawPulse(i, j, pulse, cellColor(i, j));
    }

    /**
     * Handles a mouse press. The left strip and the link are tested first: integer division
     * truncates toward zero, so x from 0 to 6 gives blX 0 and those clicks would otherwise land on
     * column 0. Board clicks count only in states 0 and 1. The two buttons just show their pressed
     * image and set a flag; handleRelease acts on it.
     */
    private boolean handleClick(int x, int y) {
        try {
            int blX = (x - 12) / 40;
            int blY = (y - 10) / 40;
            // blY 7 or 8 means y from 290 to 369, the height of the picture drawn by drawBitmap at
            // the left edge.
            if (blY > 6 && blY < 9 && x < 7) {
                openSite();
                return true;
            }
            if (!isLinkHidden() && linkBounds.contains(x, y)) {
                openSite();
                return true;
            }
            if (blX >= 0 && blX < 9 && blY >= 0 && blY < 9) {
                if (gameState != 0 && gameState != 1) return true;
                if (isEmpty(blX, blY)) {
                    if (selected != null && (selected.x != blX || selected.y != blY) &&
                            findPath(blX, blY, selected.x, selected.y)) {
                        pathStart = new Point(selected.x, selected.y);
                        pathCurrent = new Point(pathStart.x, pathStart.y);
                        pathEnd = new Point(blX, blY);
                        // The snapshot is taken before the move, so undo returns the board and
                        // score to how they were before this move.
                        saveBoard();
                        gameState = 2;
                    }
                } else {
                    if (selected != null) {
                        // Redraws the old selection from buffer, dropping its on-screen pulse
                        // offset.
                        repaintCell(selected.x, selected.y);
                    }
                    selected = new Point(blX, blY);
                    gameState = 1;
                }
            } else if (newGameBounds.x <= x && newGameBounds.x + newGameBounds.width > x &&
                    newGameBounds.y <= y && newGameBounds.y + newGameBounds.height > y) {
                newGameClicked = true;
                drawNewGameButton(true);
            } else if (undoBounds.x <= x && undoBounds.x + undoBounds.width > x &&
                    undoBounds.y <= y && undoBounds.y + undoBounds.height > y) {
                undoClicked = true;
                drawUndoButton(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * applyLighting passes the light first and the surface normal second. k = 2(L·N)N_z − L_z is
     * then the z part of the light reflected about the normal, which is how directly it points at
     * a viewer on the z axis. The power is clamped to 1..100 and the result scaled by 1.3.
     */
    private double specular(double[] vNormal, double[] vLightDir, double power) {
        try {
            double k = 2.0 * (vNormal[0] * vLightDir[0] + vNormal[1] * vLightDir[1] +
                    vNormal[2] * vLightDir[2]) * vLightDir[2] - vNormal[2];
            if (power < 1.0) {
                power = 1.0;
            }
            if (power > 100.0) {
                power = 100.0;
            }
            return k > 0.0 ? 1.3 * Math.pow(k, power) : 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * For each pixel with nonzero alpha, k is 0.2 plus, for each light, its weight times a diffuse
     * or specular term. The base colour is scaled by k, multiplied by 256 and clamped to 0..255.
     * With shadows, k is divided by sumK, the level of a flat surface. For shadeCell, sumK = 0.2 +
     * 0.7 × 0.651 ≈ 0.656.
     */
    private void applyLighting(double[][][] normals, int[][][] pal,
                               Color baseColor, double[][] light, boolean shadows) {
        int n = normals.length;
        int m = normals[0].length;
        double[] rgb = new double[4];
        int col = baseColor.getRGB();
        double[] color = {
                ((col >> 16) & 0xFF) / 255.0,
                ((col >> 8) & 0xFF) / 255.0,
                (col & 0xFF) / 255.0,
        };
        double ambientLight = 0.2;
        double[] vDirOfSight = {0.0, 0.0, 1.0};
        double sumK = ambientLight;
        for (int i = 0; i < light.length; i++) {
            if (light[i][4] <= 0.0) {
                sumK += light[i][3] * dot(light[i], vDirOfSight);
            } else {
                sumK += light[i][3] * specular(light[i], vDirOfSight, light[i][4]);
            }
        }
        // Keeps the later division away from zero or near-zero.
        if (sumK <= 0.001) sumK = 1.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // Pixels with alpha 0 keep the colour the caller already put there.
                if (pal[i][j][3] == 0) continue;
                double k = ambientLight;
                for (int l = 0; l < light.length; l++) {
                    if (light[l][4] <= 0.0) {
                        k += light[l][3] * dot(light[l], normals[i][j]);
                    } else {
                        k += light[l][3] * specular(light[l], normals[i][j], light[l][4]);
                    }
                }
                if (shadows) {
                    k /= sumK;
                }
                rgb[0] = color[0] * k;
                rgb[1] = color[1] * k;
                rgb[2] = color[2] * k;
                // Multiplying by 256 means k of 1.0 gives 256, which the clamp turns into 255.
                int r = (int) Math.round(rgb[0] * 256.0);
                if (r < 0) r = 0;
                if (r > 255) r = 255;
                pal[i][j][0] = r;
                int g = (int) Math.round(rgb[1] * 256.0);
                if (g < 0) g = 0;
                if (g > 255) g = 255;
                pal[i][j][1] = g;
                int b = (int) Math.round(rgb[2] * 256.0);
                if (b < 0) b = 0;
                if (b > 255) b = 255;
                pal[i][j][2] = b;
            }
        }
    }

    private void drawUndoButton(boolean simulatePress) {
        Graphics g = getGraphics();
        if (g == null) return;
        g.drawImage(simulatePress ? undoImages[1] : undoImages[0],
                undoBounds.x, undoBounds.y, this);
    }

    /**
     * Takes 20 points off savedScore, not the current score, so repeated undos without a move all
     * land on the same value; savedScore 12 gives -8, which updateCounter clamps to 0. Each cell
     * that differs from savedBoard, or holds a pending ball, is restored and redrawn. Then new
     * previews are chosen.
     */
    private void undoMove() {
        gameState = 0;
        selected = null;
        score = savedScore - 20;
        updateCounter();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (board[i][j] != savedBoard[i][j] || spawning[i][j] != 0) {
                    spawning[i][j] = 0;
                    board[i][j] = savedBoard[i][j];
                    drawCell(i, j);
                    repaintCell(i, j);
                }
            }
        }
        spawnBalls();
    }

    /**
     * Before loading finishes, it fills the applet with the background colour and a notice; after
     * that it copies the whole buffer.
     */
    public void paint(Graphics g) {
        if (!loaded) {
            g.setColor(darker);
            g.fillRect(0, 0, width - 1, height - 1);
            g.setColor(Color.blue);
            g.drawString("Loading images...", 10, 20);
        } else {
            g.drawImage(buffer, 0, 0, this);
        }
    }

    /**
     * Resets one game's state, keeping bestScore and gamesPlayed across games.
     */
    private void clearBoard() {
        gameState = 0;
        selected = null;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                board[i][j] = 0;
                savedBoard[i][j] = 0;
                spawning[i][j] = 0;
                marked[i][j] = 0;
                distances[i][j] = 0;
            }
        }
        spawnTimer = 0;
        removeTimer = 0;
        score = 0;
        savedScore = 0;
        pendingScore = 0;
        selected = null;
    }

    /**
     * Both handlers always return true, so presses and releases that are not popup triggers never
     * reach super.processMouseEvent; only other event kinds do.
     */
    public void processMouseEvent(MouseEvent e) {
        int id = e.getID();
        if (!e.isPopupTrigger()) {
            if (id == MouseEvent.MOUSE_PRESSED) {
                if (handleClick(e.getX(), e.getY())) {
                    return;
                }
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                if (handleRelease(e.getX(), e.getY())) {
                    return;
                }
            }
        }
        super.processMouseEvent(e);
    }

    /**
     * Any character that is not a digit reads as 0.
     */
    private int digitValue(char ch) {
        switch (ch) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
        }
        return 0;
    }

    public String[][] getParameterInfo() {
        return parameterInfo;
    }

    /**
     * The loop in run sees stopped at its next check, after the current sleep ends.
     */
    public void destroy() {
        stopped = true;
        thread = null;
    }

    /**
     * First fills the row with the background, from 2 pixels above the maximum ascent across x1 to
     * x2, so a longer old number is wiped. The title is left-aligned at x1 and the value
     * right-aligned to end at x2.
     */
    private void drawStat(Graphics g, String title, int value,
                          int row, int x1, int x2, int y) {
        if (g == null) return;
        Font f = g.getFont();
        if (!f.isPlain()) {
            f = new Font(f.getName(), Font.PLAIN, f.getSize());
            g.setFont(f);
        }
        FontMetrics fm = g.getFontMetrics(f);
        g.setColor(darker);
        int ascent = fm.getMaxAscent();
        g.fillRect(x1, y - 2 - ascent, x2 - x1 + 1, ascent + fm.getMaxDescent() + 5);
        g.setColor(Color.black);
        g.drawString(title, x1, y);
        String str = String.valueOf(value);
        g.drawString(str, x2 - fm.stringWidth(str), y);
    }

    /**
     * Both ends are inclusive: Math.random() is below 1, so randomInt(1, 7) yields 1 to 7 and
     * never 8.
     */
    private int randomInt(int min, int max) {
        return (int) (Math.random() * (max - min + 1)) + min;
    }

    private char digitChar(int value) {
        switch (value) {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
        }
        return '0';
    }

    /**
     * makeCellImage must run first: it fills cell, which makeBall blends the ball rims against.
     * The previews are full-size transparent balls; the board balls are opaque at all five sizes.
     * The rest lays out the background, cells, grid, buttons and counter.
     */
    private void createImages() {
        final int imageSize = 40 - 1;
        int[][][] cell = new int[imageSize][imageSize][4];
        emptyCellImage = makeCellImage(cell);
        cellImage = this.createImage(imageSize, imageSize);
        previewImages = new Image[7];
        ballImages = new Image[7][5];
        for (int c = 0; c < 7; c++) {
            Color color = new Color(palette[c + 1]);
            previewImages[c] = makeBall(ballSizes[4], color, cell, true);
            for (int t = 0; t < 5; t++) {
                ballImages[c][t] = makeBall(ballSizes[t], color, cell, false);
            }
        }
        newGameImages = new Image[2];
        newGameImages[0] = makeButton(96, 24, "New game", darker, false);
        newGameImages[1] = makeButton(96, 24, "New game", darker, true);
        undoImages = new Image[2];
        undoImages[0] = makeButton(96, 24, "Undo", darker, false);
        undoImages[1] = makeButton(96, 24, "Undo", darker, true);
        counterImage = makeButton(96, 24, "000000", darker, false);
        bufferGraphics.setColor(darker);
        bufferGraphics.fillRect(0, 0, width, height);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                drawCell(i, j);
            }
        }
        bufferGraphics.setColor(Color.black);
        int x = 11;
        for (int i = 0; i <= 9; i++) {
            // Lines sit at 11 + 40k and 9 + 40k for k from 0 to 9, one pixel left of and above
            // each 39-pixel cell image.
            bufferGraphics.drawLine(x, 40 * 9 + 9, x, 9);
            x += 40;
        }
        int y = 9;
        for (int j = 0; j <= 9; j++) {
            bufferGraphics.drawLine(11, y, 40 * 9 + 11, y);
            y += 40;
        }
        newGameBounds = new Rectangle(392, 341, 96, 24);
        bufferGraphics.drawImage(newGameImages[0], newGameBounds.x, newGameBounds.y, this);
        // Undo sits 8 pixels above New game, at y 309.
        undoBounds = new Rectangle(newGameBounds.x, newGameBounds.y - 8 - 24, 96, 24);
        bufferGraphics.drawImage(undoImages[0], undoBounds.x, undoBounds.y, this);
        counterBounds = new Rectangle(392, 15, 96, 24);
        bufferGraphics.drawImage(counterImage, counterBounds.x, counterBounds.y, this);
        drawBitmap(bufferGraphics, 1, 40 * 9 + 5,
                0xFF000080, darker.getRGB());
    }

    /**
     * Clears all previews and picks min(3, empty cells) new ones with random colours. A taken or
     * already chosen cell is skipped by a wrapping scan, which ends because fewer cells are picked
     * than are empty. It returns the count; 0 means the board is full, which run treats as game
     * over.
     */
    private int spawnBalls() {
        emptyCount = 0;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                spawning[i][j] = 0;
                if (isEmpty(i, j)) {
                    emptyCount++;
                }
            }
        }
        int n = emptyCount > 3 ? 3 : emptyCount;
        for (int t = 0; t < n; t++) {
            int newC = randomInt(1, 7);
            int newI = randomInt(0, 9 - 1);
            int newJ = randomInt(0, 9 - 1);
            while (board[newI][newJ] != 0 || spawning[newI][newJ] != 0) {
                if (++newI >= 9) {
                    newI = 0;
                    if (++newJ >= 9) newJ = 0;
                }
            }
            spawning[newI][newJ] = newC;
            drawCell(newI, newJ);
            repaintCell(newI, newJ);
        }
        return n;
    }

    /**
     * Performs one step of the move animation. It returns 1 after advancing one cell, 0 after
     * writing the ball at pathEnd, and -1 with no move in progress or no lower-labelled neighbour;
     * run handles 0 and -1 alike. Among the neighbours labelled d − 1 it takes the one nearest
     * pathEnd by squared distance. Ties keep the first found, in the order i − 1, j − 1, i + 1, j
     * + 1.
     */
    private int stepMove() {
        if (pathStart == null || pathEnd == null || pathCurrent == null) {
            return -1;
        }
        // board changes only here, so during the animation the ball still sits at pathStart on
        // board.
        if (pathCurrent.x == pathEnd.x && pathCurrent.y == pathEnd.y) {
            board[pathEnd.x][pathEnd.y] = board[pathStart.x][pathStart.y];
            board[pathStart.x][pathStart.y] = 0;
            selected = null;
            pathStart = null;
            pathEnd = null;
            pathCurrent = null;
            return 0;
        }
        int d = distances[pathCurrent.x][pathCurrent.y] - 1;
        int i = pathCurrent.x;
        int j = pathCurrent.y;
        int x = i;
        int y = j;
        // larger than any squared distance on the board
        int l = 163;
        if (i > 0 && distances[i - 1][j] == d) {
            x = i - 1;
            l = (x - pathEnd.x) * (x - pathEnd.x) +
                    (j - pathEnd.y) * (j - pathEnd.y);
        }
        if (j > 0 && distances[i][j - 1] == d) {
            int l2 = (i - pathEnd.x) * (i - pathEnd.x) +
                    (j - 1 - pathEnd.y) * (j - 1 - pathEnd.y);
            if (l2 < l) {
                x = i;
                y = j - 1;
                l = l2;
            }
        }
        if (i < 8 && distances[i + 1][j] == d) {
            int l2 = (i + 1 - pathEnd.x) * (i + 1 - pathEnd.x) +
                    (j - pathEnd.y) * (j - pathEnd.y);
            if (l2 < l) {
                x = i + 1;
                y = j;
                l = l2;
            }
        }
        if (j < 8 && distances[i][j + 1] == d) {
            int l2 = (i - pathEnd.x) * (i - pathEnd.x) +
                    (j + 1 - pathEnd.y) * (j + 1 - pathEnd.y);
            if (l2 < l) {
                x = i;
                y = j + 1;
                l = l2;
            }
        }
        if (i == x && j == y) {
            return -1;
        }
        // The start cell still holds the ball on board, so it is drawn empty explicitly. Any other
        // cell is redrawn from board and spawning, so a preview the ball passed over comes back.
        if (i == pathStart.x && j == pathStart.y) {
            drawCell(i, j, 0, 0);
        } else {
            drawCell(i, j);
        }
        repaintCell(i, j);
        pathCurrent.x = x;
        pathCurrent.y = y;
        // Size 30 is clamped to 5 in drawCell, giving the full ball; its colour still comes from
        // pathStart.
        drawCell(x, y, 30, cellColor(pathStart.x, pathStart.y));
        repaintCell(x, y);
        return 1;
    }

    /**
     * One shrink tick: removeTimer 5 down to 0 draws marked balls at sizes 5 to 1 and then empty.
     * At 0 the cells are cleared and counted, and a preview under a cleared ball is redrawn.
     * Points are (count − 4) × count, only for more than 4: 5 balls score 5, 6 score 12, and two
     * crossing 5-lines sharing a cell make 9 cells and 45. A negative timer returns 0 so run can
     * move on.
     */
    private int clearMarked() {
        int count = 0;
        if (removeTimer < 0) return 0;
        int partialSize = removeTimer;
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                if (marked[i][j] != 0) {
                    drawCell(i, j, partialSize, cellColor(i, j));
                    repaintCell(i, j);
                    if (removeTimer == 0) {
                        count++;
                        board[i][j] = 0;
                        marked[i][j] = 0;
                        if (spawning[i][j] != 0) {
                            drawCell(i, j);
                            repaintCell(i, j);
                        }
                    }
                }
            }
        }
        if (count > 4) {
            score += (count - 4) * count;
            updateCounter();
        }
        removeTimer--;
        return 1;
    }

    /**
     * Acts on release wherever the mouse is. New game is ignored while animations run. In the idle
     * states a game counts as played only if it scored; after game over run has counted it.
     */
    private boolean handleRelease(int x, int y) {
        try {
            if (newGameClicked) {
                newGameClicked = false;
                drawNewGameButton(false);
                if (gameState == 0 || gameState == 1) {
                    if (score > bestScore) {
                        bestScore = score;
                    }
                    if (score > 0) {
                        gamesPlayed++;
                    }
                    newGame();
                } else if (gameState == -1) {
                    newGame();
                }
            } else if (undoClicked) {
                undoClicked = false;
                drawUndoButton(false);
                // Undo works only in the idle states, never during an animation.
                if (gameState == 0 || gameState == 1) {
                    undoMove();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean hasPending(int i, int j) {
        return spawning[i][j] != 0;
    }

    /**
     * Clamps a negative score, for example one left after an undo, to 0. It redraws six digits
     * inside the 1-pixel border of the counter image, then puts the image into buffer and on
     * screen so it shows at once.
     */
    private void updateCounter() {
        if (score < 0) score = 0;
        Graphics g = counterImage.getGraphics();
        if (g == null) return;
        g.setColor(darker);
        g.fillRect(1, 1, 96 - 2, 24 - 2);
        char[] text = toDigits(score, 6);
        Font f = g.getFont();
        Font f2 = new Font(f.getName(), Font.BOLD, f.getSize());
        g.setFont(f2);
        FontMetrics fm = g.getFontMetrics(f2);
        g.setColor(Color.black);
        g.drawChars(text, 0, text.length, (96 -
                fm.charsWidth(text, 0, text.length)) / 2,
                (24 - fm.getHeight()) / 2 + fm.getMaxAscent());
        bufferGraphics.drawImage(counterImage, counterBounds.x, counterBounds.y, this);
        Graphics g2 = getGraphics();
        if (g2 != null) {
            g2.drawImage(counterImage, counterBounds.x, counterBounds.y, this);
        }
    }

    /**
     * shadeCell fills cell, which the caller also uses afterwards for the balls; every pixel of
     * the cell image is opaque.
     */
    private Image makeCellImage(int[][][] cell) {
        final int imageSize = 40 - 1;
        int[] pixels = new int[imageSize * imageSize];
        shadeCell(cell);
        for (int i = 0; i < imageSize; i++) {
            for (int j = 0; j < imageSize; j++) {
                int r = cell[i][j][0];
                int g = cell[i][j][1];
                int b = cell[i][j][2];
                pixels[i + j * imageSize] = (new Color(r, g, b)).getRGB();
            }
        }
        return this.createImage(new MemoryImageSource(imageSize, imageSize,
                pixels, 0, imageSize));
    }

    /**
     * Composes the empty cell plus the transparent preview ball shifted partialSize pixels down
     * (up when negative) into cellImage, and draws it on screen only. buffer keeps the resting
     * image, so repaintCell removes the offset. A colour outside 1..7 draws nothing.
     */
    private void drawPulse(int i, int j, int partialSize, int colorIndex) {
        Graphics g = getGraphics();
        if (g == null) return;
        int x = 12 + i * 40;
        int y = 10 + j * 40;
        Graphics g2 = cellImage.getGraphics();
        if (g2 == null || colorIndex <= 0 || colorIndex > 7) return;
        g2.drawImage(emptyCellImage, 0, 0, this);
        g2.drawImage(previewImages[colorIndex - 1], 0, partialSize, this);
        g.drawImage(cellImage, x, y, this);
        g.dispose();
    }

    /**
     * Draws into buffer, clipped to the cell's 39-pixel square. Sizes above 5 are clamped; size 0
     * or a colour outside 1..7 gives the empty cell, and otherwise the opaque ball for that size
     * is used.
     */
    private void drawCell(int i, int j, int partialSize, int colorIndex) {
        Graphics g = bufferGraphics.create(12 + i * 40, 10 + j * 40, 40 - 1, 40 - 1);
        final int maxSize = 5;
        if (partialSize > maxSize) {
            partialSize = maxSize;
        }
        if (partialSize == 0 || colorIndex == 0 || colorIndex > 7) {
            g.drawImage(emptyCellImage, 0, 0, this);
        } else {
            g.drawImage(ballImages[colorIndex - 1][partialSize - 1], 0, 0, this);
        }
        g.dispose();
    }

    /**
     * An empty cell with a pending ball shows the size-1 preview; a filled cell shows the full
     * ball.
     */
    private void drawCell(int i, int j) {
        if (isEmpty(i, j)) {
            if (hasPending(i, j)) {
                drawCell(i, j, 1, spawning[i][j]);
            } else {
                drawCell(i, j, 0, 0);
            }
        } else {
            drawCell(i, j, 5, cellColor(i, j));
        }
    }

    /**
     * Two rows at y 90 and 109 and the link block from 153, all between x 395 and 485 inside the
     * counter's column.
     */
    private void drawStats(Graphics g) {
        int x1 = counterBounds.x + 3;
        int x2 = x1 + 96 - 6;
        int y = 90;
        drawStat(g, "games:", gamesPlayed, 5, x1, x2, y);
        drawStat(g, "best:", bestScore, 6, x1, x2, y + 24 - 5);
        if (!isLinkHidden()) drawLink(g, x1, x2, y + 48 + 15);
    }

    /**
     * Asks the browser, through the applet context, to open the site in a new window, with this
     * page's address appended as the query. Any failure is ignored.
     */
    private void openSite() {
        try {
            getAppletContext().showDocument(new URL("http://www.ballgames.example/lines?" +
                    getDocumentBase()), "_new");
        } catch (Exception e) {
        }
    }

    /**
     * Images are built here, and mouse events are enabled only afterwards, so no click reaches the
     * board before the images exist. delay is the tick time in milliseconds for the current state.
     */
    public void run() {
        createImages();
        System.gc();
        loaded = true;
        // The "game" parameter restores a saved game; a missing or short one starts a new game.
        setState(getParameter("game"));
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        while (!stopped) {
            int delay = 100;
            switch (gameState) {
                case 0:
                case -1:
                    delay = 100;
                    break;
                case 1:
                    delay = 40;
                    pulseSelected();
                    break;
                case 2:
                    delay = 30;
                    // stepMove returns 0 when the ball lands and -1 when it cannot go on; both
                    // take the default branch.
                    switch (stepMove()) {
                        default:
                        case -1:
                            // A line made by the move is removed without new balls; the previews
                            // already shown stay for the next turn.
                            if (findLines()) {
                                spawnAfter = false;
                                removeTimer = 5;
                                gameState = 5;
                            } else {
                                // With no line, a preview the ball landed on is moved, and the
                                // previews then grow over five ticks.
                                relocateSpawn();
                                spawnTimer = 4;
                                gameState = 3;
                            }
                            break;
                        case 1:
                            break;
                    }
                    break;
                case 3:
                    delay = 50;
                    if (advanceSpawn() == 0) {
                        // Grown balls can complete lines too; after that removal, spawnAfter makes
                        // run choose new previews.
                        if (findLines()) {
                            spawnAfter = true;
                            removeTimer = 5;
                            gameState = 5;
                        } else if (spawnBalls() == 0) {
                            if (gameState != -1) {
                                gamesPlayed++;
                            }
                            gameState = -1;
                            if (score > bestScore) {
                                bestScore = score;
                                showMessage(new String[]{"Congratulations!", "New best score!"});
                            } else {
                                showMessage(new String[]{"Game over.", "Try again."});
                            }
                        } else {
                            gameState = 0;
                        }
                    }
                    break;
                case 5:
                    delay = 30;
                    if (clearMarked() == 0) {
                        gameState = 0;
                        // After a line made by the move, spawnAfter is false, so the same pending
                        // previews remain.
                        if (spawnAfter) {
                            if (spawnBalls() == 0) {
                                // A full board after removal ends the game without a message.
                                gameState = -1;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    public int isReady() {
        return (loaded ? 1 : 0);
    }

    /**
     * A bColor that is missing or not a number becomes 0, which setColorScheme turns into a random
     * scheme. The buffer is sized to the applet here; the images are built later in run.
     */
    public void init() {
        super.init();
        int colorScheme;
        try {
            String s = getParameter("bColor");
            colorScheme = Integer.parseInt(s.trim());
        } catch (Exception e) {
            colorScheme = 0;
        }
        setColorScheme(colorScheme);
        repaint();
        Dimension size = size();
        width = size.width;
        height = size.height;
        buffer = createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                board[i][j] = 0;
                savedBoard[i][j] = 0;
                spawning[i][j] = 0;
                marked[i][j] = 0;
            }
        }
    }

    /**
     * Snapshot used by undoMove, taken when a move starts.
     */
    private void saveBoard() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                savedBoard[i][j] = board[i][j];
            }
        }
        savedScore = score;
    }

    private int cellColor(int x, int y) {
        return (board[x][y] & 0x0F);
    }

    /**
     * From every ball it counts runs of the same value in four directions: increasing i,
     * increasing j, both increasing, and i falling as j rises. Runs of 5 or more are marked.
     * Scanning again from the later cells of a long run marks the same cells again, so lineBalls
     * can exceed the cell count; only lineBalls > 0 is used. Whole board values are compared.
     */
    private boolean findLines() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                marked[i][j] = 0;
            }
        }
        lineBalls = 0;
        for (int i0 = 0; i0 < 9; i0++) {
            for (int j0 = 0; j0 < 9; j0++) {
                if (board[i0][j0] == 0) continue;
                int v = board[i0][j0];
                {
                    int n = 0;
                    for (int i1 = i0, j1 = j0; i1 < 9 && board[i1][j1] == v; i1++) {
                        n++;
                    }
                    if (n >= 5) {
                        lineBalls += n;
                        for (int t = 0, i1 = i0, j1 = j0; t < n; t++, i1++) {
                            marked[i1][j1] = v;
                        }
                    }
                }
                {
                    int n = 0;
                    for (int i1 = i0, j1 = j0; j1 < 9 && board[i1][j1] == v; j1++) {
                        n++;
                    }
                    if (n >= 5) {
                        lineBalls += n;
                        for (int t = 0, i1 = i0, j1 = j0; t < n; t++, j1++) {
                            marked[i1][j1] = v;
                        }
                    }
                }
                {
                    int n = 0;
                    for (int i1 = i0, j1 = j0; i1 < 9 && j1 < 9 && board[i1][j1] == v; i1++, j1++) {
                        n++;
                    }
                    if (n >= 5) {
                        lineBalls += n;
                        for (int t = 0, i1 = i0, j1 = j0; t < n; t++, i1++, j1++) {
                            marked[i1][j1] = v;
                        }
                    }
                }
                {
                    int n = 0;
                    for (int i1 = i0, j1 = j0; i1 >= 0 && j1 < 9 && board[i1][j1] == v; i1--, j1++) {
                        n++;
                    }
                    if (n >= 5) {
                        lineBalls += n;
                        for (int t = 0, i1 = i0, j1 = j0; t < n; t++, i1--, j1++) {
                            marked[i1][j1] = v;
                        }
                    }
                }
            }
        }
        if (lineBalls > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Computed once and cached in linkHidden.
     */
    private boolean isLinkHidden() {
        if (linkHiddenChecked) return linkHidden;
        linkHidden = false;
        linkHiddenChecked = true;
        return linkHidden;
    }

    class COMClassObject {
    }
}
