/*
 * Drives Lines inside AppletViewer and checks its behaviour through the state string, which holds
 * 81 board characters followed by score, best and games, each stored with the least significant
 * digit first. game() and digits() build the parameter that loads a chosen board. open() waits
 * until the applet is ready and its previews exist. click() sends mouse events straight to the
 * applet and then polls the private gameState until any animation ends. Each test opens one
 * viewer, and close() shuts it and puts System.out back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Drives a real Lines hosted by AppletViewer, with presses and releases at real coordinates, and
 * reads results back through getState(). Each board is built so that its result doesn't depend on
 * where new balls and previews fall.
 */
public class LinesTest {
    /**
     * Bounds the unbounded sleep loops in open and click, so a state that never settles fails the
     * test instead of hanging it.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    private final PrintStream console = System.out;
    /**
     * Collects everything printed while a viewer is open, including the showDocument line that the
     * logo test searches for.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private AppletViewer viewer;
    private Lines lines;

    /**
     * The game parameter for balls given as {column, row, colour}, then score, best and games.
     */
    private static String game(int score, int best, int games, int[]... balls) {
        char[] cells = "0".repeat(81).toCharArray();
        for (int[] ball : balls) {
            // The cell index is column*9+row, so {8, 8, 7} puts '7' at index 80, and '0' marks an
            // empty cell.
            cells[ball[0] * 9 + ball[1]] = (char) ('0' + ball[2]);
        }
        // Gives 81+7+7+5 = 100 characters after "game=", which is why tests compare getState()
        // with given.substring(5).
        return "game=" + new String(cells) + digits(score, 7) + digits(best, 7) + digits(games, 5);
    }

    private static String digits(int value, int count) {
        // Pads the value and then reverses it: digits(1234, 7) pads to "0001234" and returns
        // "4321000".
        return new StringBuilder(String.format("%0" + count + "d", value)).reverse().toString();
    }

    /**
     * isReady() turns 1 before the game parameter is read; previews are placed once it is.
     */
    private void open(String... parameters) throws Exception {
        // Set before the viewer is built, so the info that its constructor prints and every later
        // line go into out, flushed on each println.
        System.setOut(new PrintStream(out, true));
        viewer = new AppletViewer(parameters);
        lines = viewer.applet;
        // Reads the private spawning array through reflection, with no bound of its own apart from
        // the rule's timeout.
        while (lines.isReady() != 1 || !hasPreview()) {
            Thread.sleep(20);
        }
    }

    @After
    public void close() {
        // Tests call close() themselves and @After calls it again, so clearing viewer makes the
        // second call do nothing.
        if (viewer != null) {
            viewer.close();
            viewer = null;
        }
        System.setOut(console);
    }

    /**
     * Throws NoSuchFieldException if Lines has no declared field by that name.
     */
    private Object field(String name) throws Exception {
        Field f = Lines.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(lines);
    }

    private boolean hasPreview() throws Exception {
        for (int[] column : (int[][]) field("spawning")) {
            for (int v : column) {
                if (v != 0) return true;
            }
        }
        return false;
    }

    /**
     * Presses and releases, then waits while a move, spawn or removal runs.
     */
    private void click(int x, int y) throws Exception {
        for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // processMouseEvent runs on the test thread, so the press and release are handled
            // before the wait loop starts, with button 1 and a click count of 1.
            lines.processMouseEvent(new MouseEvent(lines, id, 0, 0, x, y, 1, false,
                    MouseEvent.BUTTON1));
        }
        // Rereads gameState until it leaves 2, 3 and 5, the values the test treats as a running
        // move, spawn or removal.
        for (int s = (int) field("gameState"); s == 2 || s == 3 || s == 5;
             s = (int) field("gameState")) {
            Thread.sleep(20);
        }
    }

    private void cell(int i, int j) throws Exception {
        // The board starts at (12, 10) with a 40-pixel pitch, and the +19 aims near the middle of
        // a cell: cell(4, 4) clicks (191, 189).
        click(12 + 40 * i + 19, 10 + 40 * j + 19);
    }

    private void move(int i0, int j0, int i1, int j1) throws Exception {
        cell(i0, j0);
        cell(i1, j1);
    }

    private void undo() throws Exception {
        // Clicks (440, 321); newGame clicks (440, 353) in the same column.
        click(392 + 48, 309 + 12);
    }

    private void newGame() throws Exception {
        click(392 + 48, 341 + 12);
    }

    private int ball(int i, int j) {
        return lines.getState().charAt(i * 9 + j) - '0';
    }

    private int balls() {
        // Counts the non-empty cells among the first 81 characters only, so the digits after them
        // are never counted.
        return lines.getState().substring(0, 81).replace("0", "").length();
    }

    /**
     * Score, best or games: count digits from position from, least significant first.
     */
    private int number(int from, int count) {
        // Score starts at 81, best at 88 and games at 95.
        String s = lines.getState().substring(from, from + count);
        return Integer.parseInt(new StringBuilder(s).reverse().toString());
    }

    private int score() {
        return number(81, 7);
    }

    @Test
    public void loadResumesTheGivenGameOrStartsANewOne() throws Exception {
        String given = game(1234, 5678, 9, new int[]{0, 0, 1}, new int[]{8, 8, 7});
        open("bColor=2", given);
        assertEquals(given.substring(5), lines.getState());
        close();
        // No game parameter and a value shorter than the board both start a fresh game with three
        // balls and no score.
        for (String[] parameters : new String[][]{{}, {"game=0123456789"}}) {
            open(parameters);
            assertEquals(3, balls());
            assertEquals(0, score());
            close();
        }
    }

    @Test
    public void newGameCountsAScoredGameAndRaisesBest() throws Exception {
        open(game(7, 3, 2, new int[]{4, 4, 1}));
        newGame();
        assertEquals(3, balls());
        assertEquals(0, score());
        // With score 7 and best 3, the new game raises best to 7 and games goes from 2 to 3.
        assertEquals(7, number(88, 7));
        assertEquals(3, number(95, 5));
        newGame();
        // A second new game, started from a score of 0, leaves games at 3.
        assertEquals(3, number(95, 5));
    }

    @Test
    public void logoOpensTheSiteAndTheLinkShowsAHand() throws Exception {
        open();
        // The point (3, 330) is the logo, and showDocument prints the URL and the target separated
        // by a space.
        click(3, 330);
        assertTrue(out.toString().contains("http://www.ballgames.example/lines?"
                + viewer.getDocumentBase() + " _new"));
        // y 165 at x 440 is over the link and shows a hand, while y 250 shows the default cursor.
        for (int y : new int[]{165, 250}) {
            lines.processMouseMotionEvent(new MouseEvent(lines, MouseEvent.MOUSE_MOVED, 0, 0,
                    440, y, 0, false));
            assertEquals(y == 165 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR,
                    lines.getCursor().getType());
        }
    }

    @Test
    public void aClickSelectsABallAndAClickOnAnEmptyCellMovesIt() throws Exception {
        // The five in column 8 vanishes after the move, so no previews grow.
        open(game(0, 0, 0, new int[]{0, 0, 1}, new int[]{2, 2, 2}, new int[]{8, 0, 5},
                new int[]{8, 1, 5}, new int[]{8, 2, 5}, new int[]{8, 3, 5}, new int[]{8, 4, 5}));
        // Selecting (2, 2) replaces the earlier selection of (0, 0), so the move carries colour 2
        // and leaves ball 1 in place.
        cell(0, 0);
        move(2, 2, 4, 4);
        assertEquals(1, ball(0, 0));
        assertEquals(0, ball(2, 2));
        assertEquals(2, ball(4, 4));
    }

    @Test
    public void clicksThatCannotMoveChangeNothing() throws Exception {
        String given = game(10, 0, 0, new int[]{0, 0, 1}, new int[]{1, 0, 2}, new int[]{0, 1, 3});
        open(given);
        // A click on an empty cell with nothing selected does nothing, and (0, 0) is walled in by
        // (1, 0) and (0, 1), so it can't reach (4, 4) and nothing changes.
        cell(4, 4);
        move(0, 0, 4, 4);
        assertEquals(given.substring(5), lines.getState());
    }

    @Test
    public void aMoveWithoutALineGrowsThreeBalls() throws Exception {
        open(game(0, 0, 0, new int[]{0, 0, 3}));
        move(0, 0, 5, 5);
        // One moved ball plus three grown balls gives 4.
        assertEquals(4, balls());
        assertEquals(3, ball(5, 5));
    }

    @Test
    public void linesInEachDirectionVanishAndScore() throws Exception {
        open(game(0, 0, 0,
                new int[]{0, 0, 1}, new int[]{1, 0, 1}, new int[]{2, 0, 1}, new int[]{3, 0, 1},
                new int[]{7, 0, 2}, new int[]{7, 1, 2}, new int[]{7, 2, 2}, new int[]{7, 3, 2},
                new int[]{0, 2, 3}, new int[]{1, 3, 3}, new int[]{2, 4, 3}, new int[]{3, 5, 3},
                new int[]{8, 4, 4}, new int[]{7, 5, 4}, new int[]{6, 6, 4}, new int[]{5, 7, 4},
                new int[]{0, 1, 5}, new int[]{1, 1, 5}, new int[]{2, 1, 5}, new int[]{4, 1, 5},
                new int[]{5, 1, 5},
                new int[]{0, 8, 1}, new int[]{1, 8, 2}, new int[]{2, 8, 3}, new int[]{3, 8, 4},
                new int[]{5, 8, 5}));
        // Completes columns 0–4 of row 0 in colour 1; the next three moves finish a vertical, a
        // diagonal and an anti-diagonal line, each of five balls.
        move(0, 8, 4, 0);
        assertEquals(5, score());
        move(1, 8, 7, 4);
        move(2, 8, 4, 6);
        move(3, 8, 4, 8);
        assertEquals(20, score());
        // Joins columns 0–5 of row 1 into a line of six, which scores 12 and takes the total from
        // 20 to 32; every move removes a line, so nothing grows and the board ends empty.
        move(5, 8, 3, 1);
        assertEquals(32, score());
        assertEquals(0, balls());
    }

    @Test
    public void undoRestoresTheBoardAndTakesTwentyOff() throws Exception {
        String given = game(30, 0, 0, new int[]{0, 0, 3});
        open(given);
        move(0, 0, 5, 5);
        undo();
        // Compares only the 81 board characters, because undo changes the score.
        assertEquals(given.substring(5, 86), lines.getState().substring(0, 81));
        assertEquals(10, score());
        move(0, 0, 5, 5);
        undo();
        // Undo from a score of 10 gives 0, not -10.
        assertEquals(0, score());
    }

    @Test
    public void aFullBoardEndsTheGameAndIsCountedOnce() throws Exception {
        open("game=0357246130461357243572461354613572465724613576135724617246135721357246132461357"
                + "240300000000000000000");
        move(2, 0, 1, 0);
        // After this move the board is full; best becomes 30 and games becomes 1 as the game ends.
        assertEquals(81, balls());
        assertEquals(30, number(88, 7));
        assertEquals(1, number(95, 5));
        String over = lines.getState();
        undo();
        // Undo once the game is over leaves the whole state unchanged.
        assertEquals(over, lines.getState());
        newGame();
        assertEquals(3, balls());
        // Starting a new game after the ended one does not count it a second time.
        assertEquals(1, number(95, 5));
    }
}
