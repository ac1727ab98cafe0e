/*
 * Boots the phone, presses FIRE until the main menu shows, fires its item 8, then waits for the
 * MIDlet to stop and checks that no actors remain.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's exit item ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitItemEndsTheMidlet() {
        AppNHL2007 app = Phone.boot();
        // 737283 is the main menu's screen id, as the other tests wait for it.
        Phone.pressUntil(Phone.FIRE, 737283);
        Phone.select(8);
        app.canvas.keyPressed(Phone.FIRE);
        app.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !app.running);
        assertEquals(0, app.actors.size);
    }
}
