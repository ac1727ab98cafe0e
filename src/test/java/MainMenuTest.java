import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu: moving the highlight, the soft-key labels, the exit prompt and the help pages. */
public class MainMenuTest {

    @Test
    public void menuHelpPagesAndExitPrompt() {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        ScreenBase menu = (ScreenBase) Phone.top();

        // UP and DOWN move the selection and the highlight follows it.
        assertEquals(1, menu.selected.stateB);
        Sprite2 highlight = Phone.child(100);
        int firstY = highlight.y;
        Phone.press(Phone.DOWN);
        assertEquals(2, menu.selected.stateB);
        // The highlight glides over several frames, so its position is polled rather than asserted
        // at once.
        Phone.waitFor("the highlight to move down", () -> highlight.y > firstY);
        Phone.press(Phone.UP);
        assertEquals(1, menu.selected.stateB);

        // Both soft-key labels are shown, with the main menu's texts.
        assertTrue(app.primarySoftKey.hasFlag(2));
        assertEquals(135, app.primarySoftKey.cachedKey);
        assertTrue(app.secondarySoftKey.hasFlag(2));
        assertEquals(168, app.secondarySoftKey.cachedKey);

        // Help and about: a static page, then scrolling text pages with their titles.
        Phone.select(5);
        Phone.pressUntil(Phone.FIRE, 663633);
        Phone.select(1);
        Phone.pressUntil(Phone.FIRE, 1179730);
        // The static page has no tagged entry, so stepping its selection finds none.
        ScreenBase page = (ScreenBase) Phone.top();
        // The selection is stepped only after the page reports flag 0x200, as its entries may not
        // be in place before that.
        Phone.waitFor("the page to update", () -> page.hasFlag(0x200));
        assertNull(page.nextSelectable());
        assertNull(page.previousSelectable());
        Phone.pressUntil(Phone.SOFT_RIGHT, 663633);

        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 442454);
        assertEquals(314, ((WordWrapText) Phone.child(1)).cachedKey);
        assertEquals(188, ((WordWrapText) Phone.child(1000)).cachedKey);
        WordWrapText body = (WordWrapText) Phone.child(1);
        // The key is held without a release so the text keeps scrolling. scrollY goes below 0 as
        // the body moves up.
        app.canvas.keyPressed(Phone.DOWN);
        Phone.waitFor("the page to scroll", () -> body.scrollY < 0);
        app.canvas.keyReleased(Phone.DOWN);
        Phone.pressUntil(Phone.SOFT_RIGHT, 663633);

        Phone.select(4);
        Phone.pressUntil(Phone.FIRE, 442454);
        assertEquals(151, ((WordWrapText) Phone.child(1000)).cachedKey);
        assertTrue("the about page shows the version", Phone.text(Phone.child(1)).contains("1.0.0"));
        // The version placeholder must be replaced, not shown as typed.
        assertFalse(Phone.text(Phone.child(1)).contains("%VERSION%"));
        Phone.pressUntil(Phone.SOFT_RIGHT, 663633);
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);

        // Back opens the exit prompt; No closes it and the game goes on.
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        assertEquals(148, ((Menu) Phone.top()).menuTitleId);
        // In this prompt item 0 is Yes and item 1 is No.
        Phone.select(1);
        Phone.pressUntil(Phone.FIRE, 737283);
        assertTrue(app.running);

        // Yes ends the MIDlet.
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        Phone.select(0);
        // A plain press is used because no screen comes after Yes; the MIDlet ends.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> !app.running);
    }
}
