import java.io.File;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's headless mode, in this JVM, and presses its keys through its
 * canvas. Key codes are those of MicroEmulator's default device.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The soft keys: the game draws its back label on the right and answers it on that key. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = '*', POUND = '#';

    public static AppNHL2007 app;

    /**
     * Starts the MIDlet on a phone with no record stores and waits until the splash is over and a
     * first scene is on the stack. The stores are files under user.home, which the build points
     * into target/, so that restart() finds them again.
     */
    public static AppNHL2007 boot() {
        // A MIDlet left running by an earlier test is stopped first; the 500 ms give its loop time
        // to see running go false before its stores are wiped.
        if (app != null && app.running) {
            app.running = false;
            sleep(500);
        }
        // Removing this directory removes every record store, so boot always begins as a first
        // start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Ends the running MIDlet the way its loop does, then starts it again on the same stores. */
    public static AppNHL2007 restart() {
        app.running = false;
        sleep(500);
        return start();
    }

    private static AppNHL2007 start() {
        // The static instance still points at the old MIDlet after a restart, so the wait below
        // needs the previous one to tell them apart.
        AppNHL2007 previous = app;
        // A phone loads the MIDlet's classes afresh at each start; here they stay loaded, so the
        // soft-key codes that each new canvas swaps are set back first.
        GameCanvas.leftSoftKeyCode = -6;
        GameCanvas.rightSoftKeyCode = -7;
        GameCanvas.leftSoftKeyAltCode = 6;
        GameCanvas.rightSoftKeyAltCode = 7;
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "AppNHL2007"});
        waitFor("the MIDlet to start", () -> AppNHL2007.instance != null && AppNHL2007.instance != previous);
        app = AppNHL2007.instance;
        waitFor("the splash to end", () -> app.splashIndex >= 4 && top() instanceof ScreenBase && idle());
        return app;
    }

    /** True when no scene is coming in or going out. */
    public static boolean idle() {
        return app.incoming == null && app.pending.size == 0 && app.closing.size == 0;
    }

    public static SceneGroup top() {
        // With no actors this is null, and callers that cast it then fail.
        return app.actorCount > 0 ? app.getCurrentGroup() : null;
    }

    public static int topId() {
        SceneGroup top = top();
        return top instanceof ScreenBase ? ((ScreenBase) top).resourceId : -1;
    }

    /** Presses and releases a key, then waits until the scenes have settled. */
    public static void press(int keyCode) {
        app.canvas.keyPressed(keyCode);
        // The pauses let the game thread run between key down and key up, and start any scene
        // change before idle is checked.
        sleep(60);
        app.canvas.keyReleased(keyCode);
        sleep(60);
        waitFor("the scenes to settle", Phone::idle);
        sleep(60);
    }

    /** Presses the key, then waits for the top screen to be the one made from layout id. */
    public static void pressUntil(int keyCode, int layoutId) {
        press(keyCode);
        waitFor("screen " + layoutId, () -> topId() == layoutId && idle());
    }

    /** Moves the selection of the top screen down until its entry with this tag is selected. */
    public static void select(int tag) {
        ScreenBase screen = (ScreenBase) top();
        // At most 40 DOWN presses; screen is read once, but its selection is read after every
        // press.
        for (int i = 0; i < 40 && (screen.selected == null || screen.selected.stateB != tag); i++) {
            press(DOWN);
        }
        if (screen.selected == null || screen.selected.stateB != tag) {
            throw new AssertionError("no entry with tag " + tag + " on screen " + screen.resourceId);
        }
    }

    /** The child of the top screen made from the layout record with this id. */
    public static Sprite2 child(int id) {
        ObjectList children = top().children;
        for (int i = 0; i < children.size; i++) {
            Sprite2 child = (Sprite2) children.elementAt(i);
            // stateA of a child is the id of the layout record it was made from.
            if (child.stateA == id) {
                return child;
            }
        }
        throw new AssertionError("screen " + topId() + " has no child " + id);
    }

    /** The text a text child shows. */
    public static String text(Sprite2 child) {
        WordWrapText text = (WordWrapText) child;
        // Only the first textLength chars of the buffer are shown text.
        return new String(text.text, 0, text.textLength);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException stillChanging) {
                // the game thread is changing the stack under us: look again
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        if (inside != null) {
            for (File f : inside) {
                delete(f);
            }
        }
        // The children go first because File.delete fails on a directory that is not empty.
        file.delete();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
