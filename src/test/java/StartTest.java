import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The first start: splash, the language menu, then the main menu; the choice is kept in options.sav. */
public class StartTest {

    @Test
    public void firstStartAsksTheLanguageThenShowsTheMainMenu() throws Exception {
        AppNHL2007 app = Phone.boot();
        assertEquals("the language menu comes first", 540768, Phone.topId());
        // Slot 28 holds the language choice and is 0 before any choice.
        assertEquals(0, app.settings[28]);

        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 737283);
        assertEquals(2, app.settings[28]);
        assertEquals("the second language's text table is loaded", 46555236, app.textResourceId);

        RecordStore store = RecordStore.openRecordStore("options.sav", false);
        assertEquals(1, store.getNumRecords());
        // Byte 28 of the single options.sav record mirrors settings[28], which is how a restart
        // gets the choice back.
        assertEquals(2, store.getRecord(1)[28]);
        store.closeRecordStore();

        // A later start reads the options back and goes straight to the main menu.
        app = Phone.restart();
        // With the choice saved, the language menu is skipped.
        assertEquals(737283, Phone.topId());
        assertEquals(2, app.settings[28]);
    }
}
