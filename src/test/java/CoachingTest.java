import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Coaching in a season: the coaching options of the hub, the line editors and saving the lines.
 * The user's team of the first team pick is team 0; its roster holds kinds 1,1,1,2,2,2,..,5,5,5,6,
 * so the default lines are rows {0,3,6,9,12,15}, {1,4,7,10,13,15}, {2,5,8,11,14,15}, PP = row 0
 * and PK = row 1.
 */
public class CoachingTest {

    /** Hub item 5: the coaching options. */
    private static void openCoaching() {
        // Waits until the coaching options are on top; other tests come back to this same screen
        // id after leaving an editor.
        Phone.select(5);
        Phone.pressUntil(Phone.FIRE, 1032282);
    }

    /** Options entry 60 + mode: the line editor of that mode. */
    private static void openLines(int mode) {
        Phone.select(60 + mode);
        Phone.pressUntil(Phone.FIRE, 3022939);
    }

    @Test
    public void coachingSettingsReachTheTeamAndComeBackAfterARestart() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        CoachingAi team = app.getUserTeam();
        assertSame(app.league.teams[app.league.userTeam], team);
        openCoaching();
        assertEquals(0, OptionsTest.value(0).stateA);
        assertEquals(209, OptionsTest.value(0).cachedKey);
        assertNull("carrying the puck is shown only in a live match", OptionsTest.value(1));

        // Possession has three values, texts 209..211.
        Phone.select(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(211, OptionsTest.value(0).cachedKey);
        // carrying the puck is edited only in a live match: set it on the team, it is saved too
        team.ballCarried = true;
        // Leaving commits the options. Possession 2 is the third value: text 209 + 2 = 211.
        Phone.pressUntil(Phone.SOFT_RIGHT, 1327181);
        assertEquals(2, team.possession);
        assertEquals("checkBallHolder: offensive play", 1, team.strategy);

        // The restart builds a new app, so the team must be fetched again; the old reference is
        // not reloaded.
        app = SeasonTest.continueAfterRestart();
        team = app.getUserTeam();
        assertEquals(2, team.possession);
        assertTrue(team.ballCarried);
        assertEquals(1, team.strategy);
        openCoaching();
        assertEquals(211, OptionsTest.value(0).cachedKey);
    }

    @Test
    public void anEditedLineChangesSlotTableAndTheSkatersTheMatchPutsOnTheIce() {
        AppNHL2007 app = SeasonTest.newSeason();
        CoachingAi team = app.getUserTeam();
        // an AI team has its default lines
        assertArrayEquals(new int[] {1, 4, 7, 10, 13, 15}, app.league.teams[1].slotTable[1]);
        openCoaching();
        openLines(0);

        // FIRE shows the player card; back closes it and stays in the editor.
        Phone.press(Phone.FIRE);
        ScreenBase editor = (ScreenBase) Phone.top();
        // Flag 0x20000 is set while the card is shown. The back key must clear it and leave the
        // editor on top.
        assertTrue(editor.hasFlag(0x20000));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(editor.hasFlag(0x20000));
        assertEquals(3022939, Phone.topId());

        // All nine forwards are placed: slot 1 empties, slot 4 takes its player back, and slot 1
        // the one freed from slot 4.
        Phone.select(1);
        Phone.press(Phone.RIGHT);
        Phone.select(4);
        Phone.press(Phone.LEFT);
        Phone.select(1);
        Phone.press(Phone.RIGHT);
        assertEquals("nothing is committed before leaving", 0, team.slotTable[0][0]);
        Phone.pressUntil(Phone.SOFT_RIGHT, 1032282);
        assertEquals(1, team.slotTable[0][0]);
        assertEquals(0, team.slotTable[1][0]);
        // Flag 0x1000 marks unsaved line changes. The save-lines confirm clears it.
        assertTrue(team.hasFlag(0x1000));

        // the power play: the first skater is replaced by the next free one
        openLines(2);
        Phone.press(Phone.RIGHT);
        Phone.pressUntil(Phone.SOFT_RIGHT, 1032282);
        assertArrayEquals(new int[] {1, 3, 6, 9, 12, 15}, team.slotTable[3]);

        // The next game of the hub puts the edited first line on the ice at its first faceoff.
        Phone.pressUntil(Phone.SOFT_RIGHT, 1327181);
        // The user's team may be home or away in the match, so it is found again by groupId.
        int id = team.groupId;
        Phone.select(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first faceoff", () -> app.match != null && app.match.hud != null && app.match.phase == 1024 && Phone.idle());
        MatchScene m = app.match;
        CoachingAi user = m.homeTeam.groupId == id ? m.homeTeam : m.awayTeam;
        assertEquals(0, user.currentLine);
        // Only the five skaters are checked; entry 5 of the line is not a skater.
        int[] line = {1, 3, 6, 9, 12};
        for (int i = 0; i < 5; i++) {
            assertEquals("skater " + i, line[i], user.players[i].slot);
            assertTrue(user.players[i].hasFlag(2));
        }
        MatchTest.leaveMatch();
    }

    @Test
    public void leavingALineWithAnEmptySlotAsksFirstAndDoesNotCommit() {
        AppNHL2007 app = SeasonTest.newSeason();
        CoachingAi team = app.getUserTeam();
        openCoaching();
        openLines(0);
        Phone.select(1);
        // A single RIGHT empties slot 1 and refills nothing, so the line is left with a hole.
        Phone.press(Phone.RIGHT);

        // No: stay in the editor.
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        assertEquals(232, ((Menu) Phone.top()).menuTitleId);
        Phone.select(1);
        // Item 1, No, returns to the editor with the hole still there.
        Phone.pressUntil(Phone.FIRE, 3022939);

        // Yes: leave without committing.
        Phone.pressUntil(Phone.SOFT_RIGHT, 958549);
        assertEquals(232, ((Menu) Phone.top()).menuTitleId);
        Phone.select(0);
        Phone.pressUntil(Phone.FIRE, 1032282);
        // Item 0, Yes, discards the edit, so row 0 is still the default.
        assertArrayEquals(new int[] {0, 3, 6, 9, 12, 15}, team.slotTable[0]);
        assertFalse(team.hasFlag(0x1000));

        // and save lines does nothing while no line was changed
        Phone.select(64);
        // With no pending change, FIRE on save lines opens no prompt; the options stay on top.
        Phone.press(Phone.FIRE);
        assertEquals(1032282, Phone.topId());
    }

    @Test
    public void saveLinesConfirmKeepsTheLines() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        CoachingAi team = app.getUserTeam();
        openCoaching();
        openLines(3);
        // Default PK row 1 {1,4,...} becomes {2,4,...}: skater 1 is replaced by the next free one.
        Phone.press(Phone.RIGHT);
        Phone.pressUntil(Phone.SOFT_RIGHT, 1032282);
        assertArrayEquals(new int[] {2, 4, 7, 10, 13, 15}, team.slotTable[4]);

        Phone.select(64);
        // A pending change makes save lines ask first, with title 219.
        Phone.pressUntil(Phone.FIRE, 958549);
        assertEquals(219, ((Menu) Phone.top()).menuTitleId);
        Phone.select(0);
        Phone.pressUntil(Phone.FIRE, 1032282);
        assertArrayEquals(new int[] {2, 4, 7, 10, 13, 15}, team.slotTable[4]);
        assertFalse(team.hasFlag(0x1000));

        // kept in coaching.sav: a restart straight from here (the options are not closed) finds them
        app = SeasonTest.continueAfterRestart();
        assertArrayEquals(new int[] {2, 4, 7, 10, 13, 15}, app.getUserTeam().slotTable[4]);

        // and after a game played on the ice, with the possession set to balanced too
        openCoaching();
        Phone.select(1);
        // After the restart possession is back at 0 in this fresh season. One RIGHT gives 1, text
        // 210.
        Phone.press(Phone.RIGHT);
        Phone.pressUntil(Phone.SOFT_RIGHT, 1327181);
        // Playing a game must neither reset the saved lines nor the possession.
        SeasonTest.playNextGame(app);
        assertArrayEquals(new int[] {2, 4, 7, 10, 13, 15}, app.getUserTeam().slotTable[4]);
        openCoaching();
        assertEquals(210, OptionsTest.value(0).cachedKey);
    }
}
