import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Options: stepping values, the option-6 rule, the sub-pages, the language and deleting saved data. */
public class OptionsTest {

    /** The value text of entry i on the top options page; its stateA holds the value. */
    static WordWrapText value(int i) throws Exception {
        // The items array is private to OptionsScreen, so reflection reads it; the top scene must
        // be the options page, and i is a position in that array, not an entry tag.
        java.lang.reflect.Field items = OptionsScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        return ((WordWrapText[]) items.get(Phone.top()))[i];
    }

    private static OptionsScreen openOptions() {
        Phone.select(4);
        Phone.pressUntil(Phone.FIRE, 958470);
        return (OptionsScreen) Phone.top();
    }

    @Test
    public void steppedValuesAreKeptAcrossARestart() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        openOptions();

        // Setting 3 has three values: RIGHT steps up, LEFT steps down and wraps.
        Phone.select(4);
        Phone.press(Phone.RIGHT);
        assertEquals(159, value(3).cachedKey);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(160, value(3).cachedKey);

        // Option 6 at 0 forces option 7 to 0 and disables its entry.
        Phone.select(8);
        Phone.press(Phone.RIGHT);
        Phone.select(7);
        // Steps until option 6 reaches 0 from whatever value it had; each press waits for the
        // scenes to settle before the value is read again.
        while (value(6).stateA != 0) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, value(7).stateA);
        // Flag 0x10 on the child made from layout record 8 is the disabled mark for option 7's
        // entry.
        assertTrue(Phone.child(8).hasFlag(0x10));

        // The sub-pages open and close.
        Phone.select(56);
        Phone.pressUntil(Phone.FIRE, 1032199);
        Phone.pressUntil(Phone.SOFT_RIGHT, 958470);
        Phone.select(57);
        Phone.pressUntil(Phone.FIRE, 1327112);
        Phone.select(5);
        Phone.press(Phone.RIGHT);
        Phone.pressUntil(Phone.SOFT_RIGHT, 958470);
        assertEquals("season length 36 games", 36, app.getSetting(4));

        // Closing the page writes the values back, and they come back at the next start.
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        assertEquals(2, app.settings[3]);
        assertEquals(0, app.settings[6]);
        // The restart keeps the record stores, so the values checked below can only come from what
        // was saved.
        app = Phone.restart();
        assertEquals(2, app.settings[3]);
        assertEquals(0, app.settings[7]);
        // The stored byte is 1 although getSetting(4) gave 36 above, so settings holds the step
        // and getSetting the value for it.
        assertEquals(1, app.settings[4]);
    }

    @Test
    public void languageChangeReloadsTheTextAndReturnsToTheOptions() {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        openOptions();
        Phone.select(59);
        Phone.pressUntil(Phone.FIRE, 540768);
        Phone.select(3);
        Phone.press(Phone.FIRE);
        // Waits for idle as well as the screen id, because the new text is loaded while the scenes
        // are still changing.
        Phone.waitFor("the options again", () -> Phone.topId() == 958470 && Phone.idle());
        assertEquals(3, app.settings[28]);
        assertEquals(44949605, app.textResourceId);
        assertEquals(737283, ((ScreenBase) app.actors.elementAt(0)).resourceId);
    }

    @Test
    public void deletingSavedDataMakesTheNextStartAFirstStart() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        app.hasSavedGame(0);
        assertNotNull(RecordStore.listRecordStores());
        openOptions();
        Phone.select(72);
        Phone.press(Phone.FIRE);
        assertNull("season, savegame, options and coaching stores are gone", RecordStore.listRecordStores());

        // Leaving the options and stopping saves options.sav again, yet the next start asks the language.
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        Phone.restart();
        assertEquals(540768, Phone.topId());
    }
}
