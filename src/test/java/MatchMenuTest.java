import static org.junit.Assert.*;

import java.util.Random;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match, part 3 (issue 8): the pause menu and its screens, lines and tactics, penalties,
 * fights, and quitting a match to resume it later. Helpers are MatchTest's.
 */
public class MatchMenuTest {

    @BeforeClass
    public static void bootThePhone() {
        // One boot serves the whole class; every test uses Phone.app and leaves the phone at the
        // main menu.
        Phone.boot();
    }

    @AfterClass
    public static void stopTheMidlet() {
        // The static paused flag is cleared so it does not carry into other test classes. The
        // sleep gives the MIDlet time to stop after running is cleared.
        GameCanvas.paused = false;
        Phone.app.running = false;
        Phone.sleep(500);
    }

    @Before
    public void atTheMainMenu() {
        // A test that failed may have left another screen on top. An open match is instead handled
        // by leaveMatch in the teardown.
        if (Phone.app.match == null && Phone.topId() != 737283) {
            Phone.pressUntil(Phone.FIRE, 737283);
        }
        // Reset before each test so a value set by an earlier test does not carry over.
        Phone.app.settings[8] = 0;
    }

    @After
    public void backToTheMainMenu() {
        // Undoes a pinned random source left behind if a test failed inside callHit.
        Phone.app.random = new Random();
        MatchTest.leaveMatch();
    }

    @Test
    public void theBackKeyAndHideNotifyPauseTheMatchAndContinueResumesTheClock() {
        AppNHL2007 app = Phone.app;
        MatchScene m = MatchTest.startQuickMatch(true);
        Phone.waitFor("play", () -> m.phase == 32);

        // The back key opens the pause menu; nothing moves under it.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.top() == app.matchMenu && Phone.idle());
        Menu menu = app.matchMenu;
        assertEquals(131, menu.menuTitleId);
        assertSame(m, menu.listener);
        assertEquals(7, menu.itemCount);
        // The clock and puck are sampled, then compared after 500 ms: under the menu neither may
        // change.
        int clock = m.periodClock;
        int x = m.puck.x;
        int y = m.puck.y;
        Phone.sleep(500);
        assertEquals(clock, m.periodClock);
        assertEquals(x, m.puck.x);
        assertEquals(y, m.puck.y);

        // A second back-key press in the match does not open a second menu.
        m.sendCommand(131);
        // The same menu object must remain; a second press must not replace it.
        assertSame(menu, app.matchMenu);

        // Continue: the menu closes and the clock goes on from where it stopped.
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match again", () -> app.matchMenu == null && Phone.top() instanceof ScrollList && Phone.idle());
        Phone.waitFor("the clock to run", () -> m.periodClock < clock);
        // 2 << 12 = 8192. The clock has run less than that since the menu closed, so it went on
        // from where it stopped instead of jumping.
        assertTrue(clock - m.periodClock < 2 << 12);

        // The phone hides the MIDlet: the menu opens and the match waits until it is closed.
        app.canvas.hideNotify();
        app.canvas.showNotify();
        Phone.waitFor("the pause menu", () -> app.matchMenu != null && Phone.top() == app.matchMenu && Phone.idle());
        int stopped = m.periodClock;
        Phone.sleep(500);
        assertEquals(stopped, m.periodClock);

        // Its screens: the score sheet, the players' stats, the in-match options and coaching.
        Phone.select(3);
        Phone.pressUntil(Phone.FIRE, 2728024);
        // Child 10 of the score sheet shows the home team's code.
        assertEquals(MatchTest.cstring(m.homeTeam.teamCode), Phone.text(Phone.child(10)));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.top() == app.matchMenu && Phone.idle());

        Phone.select(4);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stats chooser", () -> Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == 133 && Phone.idle());
        Phone.select(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the skaters' stats", () -> Phone.top() instanceof StatsTable && Phone.idle());
        assertNotNull(m.homeTeam.playbook);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the menu", () -> Phone.top() == app.matchMenu && Phone.idle());

        Phone.select(5);
        Phone.pressUntil(Phone.FIRE, 958470);
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        Phone.select(6);
        Phone.pressUntil(Phone.FIRE, 1032284);
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        // The screen is compared by class, not identity, because 958549 is also the id of other
        // menus.
        assertSame(menu.getClass(), Phone.top().getClass());
        // The clock stayed stopped through every screen of the menu.
        assertEquals(stopped, m.periodClock);

        // The back key on the menu resumes play too.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the match again", () -> app.matchMenu == null && Phone.idle());
        Phone.waitFor("the clock to run", () -> m.periodClock < stopped);
        assertTrue(stopped - m.periodClock < 2 << 12);
    }

    @Test
    public void aLinePickedInThePanelReachesTheTeamAndTheIce() {
        AppNHL2007 app = Phone.app;
        MatchScene m = MatchTest.startQuickMatch(false);
        // A quick match started with false puts the user on the away side.
        CoachingAi user = m.awayTeam;
        Phone.waitFor("play", () -> m.phase == 32);
        assertEquals(0, user.currentLine);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.top() == app.matchMenu && Phone.idle());
        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 1548382);
        // Flag 0x200000 is set on the match while the panel is open.
        assertTrue("the panel is open", m.hasFlag(0x200000));
        assertTrue(Phone.top() instanceof LineupPanel);

        // RIGHT shows the second line with its players; FIRE picks it.
        Phone.press(Phone.RIGHT);
        for (int i = 0; i < 5; i++) {
            assertEquals(MatchTest.cstring(user.playbook.extra[user.slotTable[1][i]]), Phone.text(Phone.child(11 + i)));
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.top() == app.matchMenu && Phone.idle());
        assertFalse(m.hasFlag(0x200000));
        // The pick is recorded at once, but the skaters on the ice change only back in play.
        assertEquals(1, user.tactic);
        assertEquals(1, user.currentLine);

        // Back in play the change is made: at the bench, or at the next stoppage at the latest.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the match again", () -> app.matchMenu == null && Phone.idle());
        // Ending the period forces a stoppage, so the change must have been made by the next
        // faceoff.
        MatchTest.endPeriod(m);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the faceoff", () -> m.period == 2 && m.phase == 1024);
        for (int i = 0; i < 5; i++) {
            Player2 p = user.players[i];
            assertEquals("on the ice at " + i, user.slotTable[1][i], p.slot);
            // Energy above 60 << 10 = 61440 shows the new line came on rested.
            assertEquals(0, p.flags & 0x8000000);
            assertTrue("fresh legs", p.energy > 60 << 10);
        }
        assertEquals(user.slotTable[0][5], user.players[5].slot);
    }

    @Test
    public void aCalledPenaltyPutsTheOffenderInTheBoxTheTeamPlaysShortAndHeReturns() {
        MatchScene m = MatchTest.startQuickMatch(true);

        // An away skater's hit on a home skater is called (the draw says: no fight).
        Player2 victim = m.homeTeam.players[1];
        Player2 offender = m.awayTeam.players[2];
        // The draw 1 means no fight.
        callHit(m, victim, offender, 1);
        assertEquals("the faceoff after the call", 1024, m.phase);
        // Flag 0x400000 marks a player in the box.
        assertTrue(offender.hasFlag(0x400000));
        assertEquals(1, m.awayTeam.assignedCount);
        assertEquals(0, m.homeTeam.assignedCount);
        // Stats column 4 holds penalty minutes, and teamCounters[0][4] holds the team total.
        assertEquals("two minutes", 2, m.awayTeam.stats[offender.slot][4]);
        assertEquals(2, m.awayTeam.teamCounters[0][4]);
        assertNull(m.fightPlayerA);

        // He sits in the box, out of play, and the team has four skaters on the ice.
        Phone.waitFor("play", () -> m.phase == 32);
        assertFalse(offender.hasFlag(2));
        // fightTo holds the box position the offender is placed at.
        assertEquals(m.fightTo[0], offender.x);
        assertEquals(m.fightTo[1], offender.y);
        assertEquals(4, skatersOnIce(m.awayTeam));
        assertEquals(5, skatersOnIce(m.homeTeam));
        int box = m.boxTime[6 + offender.index];
        // periodLength / 10 is two minutes of a 20-minute period. The box time lies within 1 << 12
        // = 4096 below it, since some clock has already run.
        assertTrue("two minutes of a 20-minute period: " + box, box <= m.periodLength / 10 && box > m.periodLength / 10 - (1 << 12));
        Phone.sleep(500);
        assertTrue("the penalty runs on the period clock", m.boxTime[6 + offender.index] < box);

        // When it expires he comes back through the bench door and the teams are even again.
        MatchTest.freeze();
        m.boxTime[6 + offender.index] = 1;
        MatchTest.thaw();
        Phone.waitFor("his return", () -> !offender.hasFlag(0x400000));
        assertTrue(offender.hasFlag(2));
        assertEquals(0, m.awayTeam.assignedCount);
        Phone.waitFor("play", () -> m.phase == 32);
        assertEquals(5, skatersOnIce(m.awayTeam));
    }

    @Test
    public void fightsEndWithBothFightersPenalisedWhetherTheUserPunchesOrNot() {
        AppNHL2007 app = Phone.app;
        // Home index, away index, victim's side (0 home): the user idles on the away side, then
        // punches with 0 on the home side.
        int[][] pairs = {{1, 1, 0}, {2, 3, 1}, {4, 0, 0}};
        for (boolean punch : new boolean[] {false, true}) {
            MatchScene m = MatchTest.startQuickMatch(punch);
            for (int[] pair : pairs) {
                // A called hit, and the draw says: they fight.
                Player2 home = m.homeTeam.players[pair[0]];
                Player2 away = m.awayTeam.players[pair[1]];
                // The draw 7 turns the called hit into a fight.
                callHit(m, pair[2] == 0 ? home : away, pair[2] == 0 ? away : home, 7);
                // Read after the call, so the minutes for the hit are already included and only
                // the fight's five are added below.
                int homePim = home.team.stats[home.slot][4];
                int awayPim = away.team.stats[away.slot][4];
                assertEquals("the fight", 32768, m.phase);
                assertSame(home, m.fightPlayerA);
                assertSame(away, m.fightPlayerB);
                // State 65538 is both fighters squared off; the user's fighter is checked only
                // from then on.
                Phone.waitFor("both squared off", () -> home.state == 65538 && away.state == 65538);
                assertSame("the user fights with his man", punch ? home : away, m.selectedPlayer);

                // The user punches with 0, or not, until one of them is down and up again.
                int clock = m.periodClock;
                // At most 80 rounds; the loop ends as soon as the fight phase is over.
                for (int i = 0; i < 80 && m.phase == 32768; i++) {
                    if (punch) {
                        app.canvas.keyPressed('0');
                        Phone.sleep(60);
                        app.canvas.keyReleased('0');
                    }
                    Phone.sleep(punch ? 90 : 150);
                    // The clock is only checked while the fight lasts; after it, play may run the
                    // clock again.
                    if (m.phase == 32768) {
                        assertEquals("no clock in a fight", clock, m.periodClock);
                    }
                }
                Phone.waitFor("the end of the fight", () -> m.phase == 1024 || m.phase == 32);
                assertNull(m.fightPlayerA);
                assertNull(m.fightPlayerB);
                assertEquals("five minutes", homePim + 5, home.team.stats[home.slot][4]);
                assertEquals("five minutes", awayPim + 5, away.team.stats[away.slot][4]);
                Phone.waitFor("play", () -> m.phase == 32);
                for (Player2 p : new Player2[] {home, away}) {
                    assertTrue("in the box", p.hasFlag(0x400000) && !p.hasFlag(2));
                }
            }
            // Each round of the outer loop starts a new quick match, so this one is left first.
            MatchTest.leaveMatch();
        }
    }

    @Test
    public void quitFromThePauseMenuThenContinueStartsTheSameTeamsWithTheSameSide() throws Exception {
        AppNHL2007 app = Phone.app;
        MatchScene m = MatchTest.startQuickMatch(false);
        int home = m.homeId;
        int away = m.awayId;
        Phone.waitFor("play", () -> m.phase == 32);

        // Quit: the main menu, and a match saved for resume.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause menu", () -> Phone.top() == app.matchMenu && Phone.idle());
        Phone.select(7);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.topId() == 737283 && Phone.idle());
        assertNull(app.match);
        assertNull(app.matchMenu);
        assertNull(app.matchOverlay);
        RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
        // Record 1 holds a nonzero int while a match is saved. Record 2 is three ints at offsets
        // 0, 4 and 8: 0, the home id and the away id, 12 bytes in all.
        assertNotEquals(0, AppNHL2007.readInt(store.getRecord(1), 0));
        byte[] saved = store.getRecord(2);
        store.closeRecordStore();
        assertEquals(12, saved.length);
        assertEquals(0, AppNHL2007.readInt(saved, 0));
        assertEquals(home, AppNHL2007.readInt(saved, 4));
        assertEquals(away, AppNHL2007.readInt(saved, 8));

        // Quick match now asks to continue; yes brings the same match back, user away again.
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the continue prompt", () -> MatchTest.continuePrompt() && Phone.idle());
        Phone.select(1);
        // The press is held 60 ms by hand; the new match is then found by polling rather than by a
        // screen id.
        app.canvas.keyPressed(Phone.FIRE);
        Phone.sleep(60);
        app.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor("the match", () -> app.match != null && app.match != m && app.match.hud != null && Phone.idle());
        MatchScene again = app.match;
        assertEquals(home, again.homeId);
        assertEquals(away, again.awayId);
        assertFalse(again.hasFlag(0x400));
        // The same home team again means the user is again away.
        assertEquals(home, again.homeTeam.groupId);

        // The MIDlet is destroyed during the match: it is saved too, and No starts a new one.
        Phone.waitFor("play", () -> again.phase == 32);
        // The MIDlet is destroyed mid-match; the saved game must survive into the new instance.
        Phone.restart();
        Phone.waitFor("the main menu", () -> Phone.topId() == 737283 && Phone.idle());
        assertTrue(Phone.app.hasSavedGame(0));
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the continue prompt", () -> MatchTest.continuePrompt() && Phone.idle());
        // Item 2, No, discards the saved match and opens a new setup.
        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 2138117);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * With penalties on, once play is on, offender's check on victim is called; the match's draw
     * of the next frame is n (7: a fight). Returns when the call has stopped play.
     */
    static void callHit(MatchScene m, Player2 victim, Player2 offender, int n) {
        AppNHL2007 app = Phone.app;
        app.settings[11] = 1;
        // The thaw, wait and freeze repeat because the state can change between the wait and the
        // freeze. The check is only trusted once the match is frozen.
        do {
            MatchTest.thaw();
            Phone.waitFor("play", () -> m.phase == 32 && m.puckHolder != offender);
            MatchTest.freeze();
        } while (m.phase != 32 || m.puckHolder == offender);
        // The offender checks and hits the victim hard (as Player2.collide reports it): the
        // victim falls and the hit is called.
        offender.handleEvent(offender, 10004, null, 0);
        victim.handleEvent(victim, 10005, offender, 12);
        // The pin lasts only until the call is seen and is undone right after, so later draws are
        // random again.
        app.random = pinned(n);
        MatchTest.thaw();
        Phone.waitFor("the call", () -> m.phase != 32);
        app.random = new Random();
    }

    /** A random source whose draws are all n, for the match's draw of the next frame. */
    static Random pinned(int n) {
        // Only the no-argument nextInt is pinned; other Random methods keep drawing normally.
        return new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    /** Skaters of the team in play: shown and not in the box. */
    static int skatersOnIce(CoachingAi team) {
        int n = 0;
        // Only indices 0 to 4 are counted as skaters; index 5 is not.
        for (int i = 0; i < 5; i++) {
            if (team.players[i].hasFlag(2) && !team.players[i].hasFlag(0x400000)) {
                n++;
            }
        }
        return n;
    }
}
