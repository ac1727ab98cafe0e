import static org.junit.Assert.*;

import org.junit.Test;

public class SeasonTest {

    private static AppNHL2007 newSeason() {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 1400836);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hub", () -> Phone.topId() == 1327181 && Phone.idle() && app.league != null && app.league.stage == 100);
        return app;
    }

    private static String str(int id) {
        WordWrapText t = (WordWrapText) Phone.child(id);
        return t.textBytes2 == null ? "" : new String(t.textBytes2, 0, t.textLength);
    }

    static void stack() {
        AppNHL2007 app = Phone.app;
        System.out.print("stack:");
        for (int i = 0; i < app.actors.size; i++) { Object o = app.actors.elementAt(i); System.out.print(" " + o.getClass().getName() + (o instanceof Menu ? "(" + ((Menu) o).menuTitleId + ")" : o instanceof ScreenBase ? "(" + ((ScreenBase) o).resourceId + ")" : "")); }
        System.out.println(" count " + app.actorCount);
    }

    static void dump() {
        SceneGroup box = Phone.top();
        System.out.println("== " + box);
        for (int i = 0; i < box.children.size; i++) { Sprite2 c = (Sprite2) box.children.elementAt(i); System.out.print(c.stateA + ":" + (c instanceof WordWrapText && ((WordWrapText)c).textBytes2 != null ? new String(((WordWrapText)c).textBytes2,0,((WordWrapText)c).textLength) : c.getClass().getName()) + " "); }
        System.out.println();
    }

    @Test
    public void explore() {
        AppNHL2007 app = newSeason();
        //storeInfo();
        rest(app);
    }
    static void storeInfo() {
        try { javax.microedition.rms.RecordStore st = javax.microedition.rms.RecordStore.openRecordStore("season.sav", false);
          System.out.println("records " + st.getNumRecords() + " sizes " + st.getRecordSize(1) + " " + st.getRecordSize(2) + " " + st.getRecordSize(33));
          System.out.println("marker " + st.getRecord(st.getNumRecords())[0]); st.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
    }
    void rest(AppNHL2007 app) {
        Phone.select(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("sim", () -> app.league.selectedIndex == -1 && Phone.idle());
        byte[] w = app.league.wins.clone(), l = app.league.losses.clone();
        int[] gp = new int[30]; for (int t = 0; t < 30; t++) gp[t] = app.league.countGamesFor(t);
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        stack();
        //storeInfo();
//        System.out.println("hasSeason " + app.hasSeason());
        AppNHL2007 app2 = Phone.restart();
        for (int k = 0; k < 10; k++) { System.out.println("paused " + GameCanvas.paused + " " + app2.canvas.isShown()); Phone.sleep(100); }
        //storeInfo();
//        System.out.println("hasSeason " + app2.hasSeason() + " " + app2.seasonMode);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        stack();
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the hub", () -> Phone.topId() == 1327181 && Phone.idle() && app2.league != null && app2.league.selectedIndex == -1);
        stack();
        System.out.println(java.util.Arrays.toString(w) + "\n" + java.util.Arrays.toString(app2.league.wins));
        System.out.println(java.util.Arrays.toString(l) + "\n" + java.util.Arrays.toString(app2.league.losses));
        for (int t = 0; t < 30; t++) System.out.print(gp[t] + "/" + app2.league.countGamesFor(t) + " ");
        System.out.println(" user " + app2.league.userTeam);
    }
}
