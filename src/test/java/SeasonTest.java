/*
 * Drives a booted app through the Phone helper, using key presses, selections and polling waits,
 * and reads the league's state directly to check a 22-game season. The chain newSeason, pickTeam,
 * waitForHub and waitForSimulation brings the app to an idle hub, and each test does this before
 * it inspects anything. The schedule helpers decode the packed ints in matchupsA and the packed
 * longs returned by findNextGame and findGame. The tests then check played and simulated games,
 * the calendar, the standings, the stats table, fixed-point text, and saving and reloading the
 * season after a restart.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Season mode: a new season, its next game played as a live match, simulating, the calendar, standings, team and
 * player stats, quitting and continuing after a restart. 22-game schedule (settings[4] = 0).
 */
public class SeasonTest {

    /**
     * Screen ids as returned by Phone.topId(); the waits below compare against HUB and CALENDAR.
     */
    static final int HUB = 1327181, CALENDAR = 2728015, MENU = 958549;

    /** From the main menu: season, pick the first team, and wait for the hub with the season saved. */
    static AppNHL2007 newSeason() {
        AppNHL2007 app = Phone.boot();
        // Presses FIRE until the main menu's id (737283) is on top; pickTeam expects that menu.
        Phone.pressUntil(Phone.FIRE, 737283);
        return pickTeam(app);
    }

    /**
     * Starts on the main menu. Entry 2 opens the season, FIRE steps to the team picker (1400836),
     * and one more FIRE takes the team shown first.
     */
    static AppNHL2007 pickTeam(AppNHL2007 app) {
        Phone.select(2);
        Phone.pressUntil(Phone.FIRE, 1400836);
        Phone.press(Phone.FIRE);
        waitForHub(app);
        return app;
    }

    static void waitForHub(AppNHL2007 app) {
        // Stage 100 with a non-null league marks the finished hub. Simulation can still be running
        // at that point, so the second wait follows.
        Phone.waitFor("the season hub", () -> Phone.topId() == HUB && Phone.idle() && app.league != null
                && app.league.stage == 100);
        waitForSimulation(app);
    }

    /** Waits until no simulation, all-star selection or round save is running. */
    static void waitForSimulation(AppNHL2007 app) {
        // All three league markers and the phone must be idle together; reading the schedule or
        // records earlier could catch a round half done.
        Phone.waitFor("the simulation to stop", () -> app.league.selectedIndex == -1
                && app.league.pendingAction == -1 && (app.league.flags & 128) == 0 && Phone.idle());
    }

    /** Chooses a hub entry (mode 0 action, or mode 1 command once in mode 1) and waits. */
    /** Restarts the MIDlet; season, then continue (Menu 147), up to the hub. */
    static AppNHL2007 continueAfterRestart() {
        // On the main menu after the restart, entry 2 opens the season, which asks first with Menu
        // 147; its entry 1 continues.
        AppNHL2007 app = Phone.restart();
        Phone.select(2);
        Phone.press(Phone.FIRE);
        menu(147);
        Phone.select(1);
        Phone.press(Phone.FIRE);
        waitForHub(app);
        return app;
    }

    /** Plays the hub's next game on the ice (2-minute periods, one goal) back to the hub. */
    static MatchScene playNextGame(AppNHL2007 app) {
        // Set before hub(1) so that the match is built with this period. The check below reads 120
        // << 12, which is 120 seconds in 20.12 fixed point.
        app.settings[9] = 0; // the options' shortest season period: 2 minutes
        hub(1);
        // The ticker and the hud are created after the match object, so all three are awaited
        // before the test touches the scene.
        Phone.waitFor("the match", () -> app.match != null && app.match.ticker != null && app.match.hud != null && Phone.idle());
        MatchScene m = app.match;
        assertEquals(120 << 12, m.periodLength);
        finishGame(app, m);
        assertTrue(m.finished);
        // Back at the hub, the app has dropped its match while the local reference still reads the
        // final score.
        assertNull(app.match);
        return m;
    }

    /** One goal, then the three periods end (each box closed with FIRE); the final box leads back to the hub. */
    static void finishGame(AppNHL2007 app, MatchScene m) {
        // A single goal makes the scores differ, so the game cannot end tied. Each period then
        // ends and its box is closed with one FIRE.
        MatchTest.shootIntoNet(m, 0);
        for (int period = 1; period <= 3; period++) {
            MatchTest.endPeriod(m);
            Phone.press(Phone.FIRE);
        }
        waitForHub(app);
    }

    /**
     * Does not wait; callers wait for the screen or the simulation that the entry starts.
     */
    static void hub(int tag) {
        Phone.select(tag);
        Phone.press(Phone.FIRE);
    }

    static Menu menu(int title) {
        // Matches both the Menu type and its title id, so an earlier menu still on top is not
        // taken for this one.
        Phone.waitFor("menu " + title, () -> Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == title
                && Phone.idle());
        return (Menu) Phone.top();
    }

    static String text(int child) {
        WordWrapText text = (WordWrapText) Phone.child(child);
        // A cell that was never filled has null text and reads as "". Otherwise only the first
        // textLength bytes count.
        return text.text == null ? "" : new String(text.text, 0, text.textLength);
    }

    static String code(byte[] bytes) {
        // Cuts the bytes at the length reported by cstringLength, so the bytes after the
        // terminator are ignored.
        return new String(bytes, 0, AppNHL2007.cstringLength(bytes));
    }

    static String code(AppNHL2007 app, int team) {
        return code(app.league.teams[team].teamCode);
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up from the runtime class because the field may be declared on a superclass. The
        // loop has no end test: it stops only by returning or by an exception.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    // The schedule: matchupsA[team][slot], see SeasonManager.

    static int games(SeasonManager league, int team) {
        // The first zero entry ends a team's list, and 110 caps the count at the row length it
        // reads. Each game's entry is non-zero because it holds the opponent and a day or a flag.
        int n = 0;
        while (n < 110 && league.matchupsA[team][n] != 0) {
            n++;
        }
        return n;
    }

    static int opponent(SeasonManager league, int team, int slot) {
        // Entry layout: bit 0 tells which of a game's two entries this is, bits 1–5 hold the
        // opponent, bits 6–12 the opponent's slot for the same game, and bits 13–22 this team's
        // goals. Example: (4 << 13) | (3 << 6) | (7 << 1) gives opponent 7, linked slot 3 and 4
        // goals.
        return league.matchupsA[team][slot] >> 1 & 31;
    }

    private static int linked(SeasonManager league, int entry) {
        // Returns the opponent's entry for the same game, found through the opponent and slot bits
        // of this entry.
        return league.matchupsA[entry >> 1 & 31][entry >> 6 & 127];
    }

    static int day(SeasonManager league, int team, int slot) {
        int entry = league.matchupsA[team][slot];
        // Of a game's two entries, the one with bit 0 clear holds the day in bits 23–31. For
        // example, (5 << 23) | (7 << 1) is day 5 against team 7, so the other team's entry must be
        // followed to read the day.
        return ((entry & 1) == 0 ? entry : linked(league, entry)) >> 23 & 511;
    }

    static boolean played(SeasonManager league, int team, int slot) {
        int entry = league.matchupsA[team][slot];
        // The entry with bit 0 set holds the played flag in bit 23, so this reads the opposite
        // entry from the one day uses.
        return (((entry & 1) != 0 ? entry : linked(league, entry)) >> 23 & 1) != 0;
    }

    static int goals(SeasonManager league, int team, int slot) {
        // Reads the goals from the team's own entry, so each side of a game keeps its own score.
        return league.matchupsA[team][slot] >> 13 & 1023;
    }

    static int nextDay(SeasonManager league) {
        // The long from findNextGame carries the day in bits 55–63. Elsewhere the tests read its
        // two teams from bits 33–37 and 1–5.
        return (int) (league.findNextGame(league.userTeam) >> 55) & 511;
    }

    /** A record text (276 calendar header, 277 hub) with wins, losses, ties and overtime losses. */
    static String record(int textId, SeasonManager league, int team) {
        // insertText is called with '%' once per value, in the order wins, losses, ties and
        // overtime losses, matching how the screens are checked.
        byte[] text = AppNHL2007.loadString(textId);
        for (int value : new int[] {league.wins[team], league.losses[team], league.ties[team], league.overtimeLosses[team]}) {
            text = AppNHL2007.insertText(text, AppNHL2007.itoa(value), '%');
        }
        return code(text);
    }

    static int points(SeasonManager league, int team) {
        // Two points per win and one per tie or overtime loss. For example, 3 wins, 1 tie and 2
        // overtime losses give 6 + 1 + 2 = 9.
        return 2 * league.wins[team] + league.ties[team] + league.overtimeLosses[team];
    }

    /** Moves the calendar cursor to the given day with the arrow keys. */
    static void moveCursorTo(int day) throws Exception {
        // Reads the calendar's private cursor and window start reflectively. column % 7 is the
        // cursor's place in a row of seven days. The loop gives up after 60 presses.
        RosterScreen calendar = (RosterScreen) Phone.top();
        for (int i = 0; i < 60; i++) {
            int cursor = (Integer) field(calendar, "cursorIndex");
            int column = cursor - (Integer) field(calendar, "windowStart");
            if (cursor == day) {
                return;
            }
            // Chooses DOWN when the target is a week or more ahead, or past the end of the
            // cursor's row. Example: with cursor 10 and window start 0, the column is 10 and 10 %
            // 7 = 3; for day 14, 3 + 4 = 7 > 6, so DOWN is pressed. Otherwise, for day 12, 3 + 2 =
            // 5 and RIGHT is pressed.
            if (day - cursor >= 7 || (day > cursor && (column % 7) + day - cursor > 6)) {
                Phone.press(Phone.DOWN);
            } else if (cursor - day >= 7 || (day < cursor && (column % 7) < cursor - day)) {
                Phone.press(Phone.UP);
            } else {
                Phone.press(day > cursor ? Phone.RIGHT : Phone.LEFT);
            }
        }
        fail("the calendar cursor did not reach day " + day);
    }

    @Test
    public void newSeasonHasThirtyTeamsWithTheScheduleGamesEach() throws Exception {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        // Expects settings[4] = 0 to select the schedule with this league id.
        assertEquals("settings[4] = 0 takes the 22-game schedule", 4071448, league.leagueId);
        assertEquals(22, league.regularSeasonGames);
        assertEquals(30, app.teamCount);
        for (int t = 0; t < 30; t++) {
            assertNotNull(league.teams[t]);
            assertEquals(t, league.teams[t].groupId);
            assertEquals("games of team " + t, 22, games(league, t));
            for (int s = 0; s < 22; s++) {
                assertFalse(played(league, t, s));
                // Days start at 1, so every scheduled slot of a new season has a positive day and
                // no result yet.
                assertTrue(day(league, t, s) >= 1);
                int other = opponent(league, t, s);
                assertNotEquals(t, other);
                // The slot bits of t's entry must lead to an entry of the other team whose
                // opponent is t.
                assertEquals("both entries of a game point at each other", t,
                        opponent(league, other, league.matchupsA[t][s] >> 6 & 127));
            }
        }
        // The team array holds two more places than the 30 season teams, and both stay empty.
        assertNull(league.teams[30]);
        assertNull(league.teams[31]);

        // season.sav: header, 30 teams, bracket and the completion marker.
        RecordStore store = RecordStore.openRecordStore("season.sav", false);
        // One header record, 30 team records, one bracket record and the completion marker give 33
        // records. The marker's first byte is checked.
        assertEquals(33, store.getNumRecords());
        assertEquals(-51, store.getRecord(33)[0]);
        store.closeRecordStore();
        assertTrue(app.hasSeason());

        // The hub shows the user's first game: both codes and both records.
        long next = league.findNextGame(league.userTeam);
        // Team ids sit in bits 33–37 and 1–5 of the packed next game. The hub shows the first
        // team's code and record in children 10 and 11, and the second team's in 20 and 21.
        int teamA = (int) (next >> 33) & 31;
        int teamB = (int) (next >> 1) & 31;
        assertTrue(teamA == league.userTeam || teamB == league.userTeam);
        assertEquals(code(app, teamA), text(10));
        assertEquals(code(app, teamB), text(20));
        assertEquals(record(277, league, teamA), text(11));
        assertEquals(record(277, league, teamB), text(21));
    }

    @Test
    public void aPlayedSeasonGameChangesBothTeamsRecordsAndTheStandings() {
        AppNHL2007 app = newSeason();
        int user = app.league.userTeam;
        // Read before playing, because the next day moves on once the game is recorded.
        int day = nextDay(app.league);
        MatchScene m = playNextGame(app);
        int home = m.homeTeam.groupId;
        int away = m.awayTeam.groupId;
        assertTrue(home == user || away == user);
        int homeGoals = m.homeTeam.score;
        int awayGoals = m.awayTeam.score;

        SeasonManager league = app.league;
        int other = home == user ? away : home;
        int slot = 0;
        // The same opponent can come up more than once in a schedule, so the slot is found by both
        // the opponent and the day.
        while (opponent(league, user, slot) != other || day(league, user, slot) != day) {
            slot++;
        }
        assertTrue("the user's game is played", played(league, user, slot));
        assertEquals(home == user ? homeGoals : awayGoals, goals(league, user, slot));
        // The opponent's slot comes from bits 6–12 of the user's entry, as in the first test.
        assertEquals(home == user ? awayGoals : homeGoals, goals(league, other, league.matchupsA[user][slot] >> 6 & 127));
        // finishGame scores one goal, so exactly one side leads and the winner is never decided by
        // a tie.
        int winner = homeGoals > awayGoals ? home : away;
        int loser = winner == home ? away : home;
        assertEquals(1, league.wins[winner]);
        assertEquals(0, league.losses[winner]);
        assertEquals(1, league.losses[loser]);
        assertEquals(0, league.wins[loser]);
        league.computeStandings();
        for (int i = 0; i < 30; i++) {
            int t = league.standings[i][0];
            if (t == winner || t == loser) {
                // The second standings column carries points from bit 23 up; one win gives 2 and
                // one regulation loss gives 0.
                assertEquals("points of team " + t, t == winner ? 2 : 0, league.standings[i][1] >> 23);
            }
        }
    }

    @Test
    public void simulatingToTheNextGamePlaysTheOtherTeamsGames() {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        int user = league.userTeam;
        // The day of the game that findGame(user, 2) returns. After the hub's simulate entry, this
        // game must be the next one.
        int limit = (int) (league.findGame(user, 2) >> 55) & 511;

        hub(2);
        waitForSimulation(app);

        assertEquals("the user's second game is next", limit, nextDay(league));
        int teamsThatPlayed = 0;
        int results = 0;
        for (int t = 0; t < 30; t++) {
            boolean any = false;
            for (int s = 0; s < 22; s++) {
                // Every game in the league is played exactly when its day is before limit, whoever
                // plays it.
                assertEquals("team " + t + " slot " + s, day(league, t, s) < limit, played(league, t, s));
                any |= played(league, t, s);
            }
            // Leaving out the user and the first opponent leaves 28 teams, so reaching 28 means
            // each of them has a result.
            if (any && t != user && t != opponent(league, user, 0)) {
                teamsThatPlayed++;
            }
            results += league.wins[t] + league.losses[t] + league.ties[t] + league.overtimeLosses[t];
        }
        assertTrue("other teams played too", teamsThatPlayed >= 28);
        int gamesPlayed = 0;
        for (int t = 0; t < 30; t++) {
            gamesPlayed += league.countGamesFor(t);
        }
        // countGamesFor must agree with the total of wins, losses, ties and overtime losses over
        // all teams.
        assertEquals("every played game gave both teams a result", gamesPlayed, results);

        // The hub shows the new next game with the updated records.
        long next = league.findNextGame(user);
        assertEquals(record(277, league, (int) (next >> 33) & 31), text(11));
        assertEquals(record(277, league, (int) (next >> 1) & 31), text(21));
        // The simulation stops before the user's second game, so the user has exactly one result.
        assertEquals(1, league.wins[user] + league.losses[user] + league.ties[user] + league.overtimeLosses[user]);
    }

    @Test
    public void calendarSimulatesToADayAndShowsAPlayedDaysBoxScore() throws Exception {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        int user = league.userTeam;
        hub(3);
        Phone.waitFor("the calendar", () -> Phone.topId() == CALENDAR && Phone.idle());

        // A future day asks to simulate up to it (Menu 118); yes plays every game up to that day.
        int target = day(league, user, 2);
        moveCursorTo(target);
        Phone.press(Phone.FIRE);
        // Menu 118 asks whether to simulate; entry 1 answers yes.
        menu(118);
        Phone.select(1);
        Phone.press(Phone.FIRE);
        waitForSimulation(app);
        assertEquals(CALENDAR, Phone.topId());
        for (int t = 0; t < 30; t++) {
            for (int s = 0; s < 22; s++) {
                assertEquals(day(league, t, s) <= target, played(league, t, s));
            }
        }
        assertEquals("the header shows the user's record", record(276, league, user), text(40));

        // A played day opens its box score: both teams with their final scores.
        int played = day(league, user, 1);
        moveCursorTo(played);
        // A day's cell is child day - windowStart + 1 and shows that day's opponent code.
        assertEquals(code(app, opponent(league, user, 1)), text(played - (Integer) field(Phone.top(), "windowStart") + 1));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the box score", () -> Phone.top() instanceof SwapTask && Phone.idle());
        int other = opponent(league, user, 1);
        // Home and away order on the box score is not fixed, so the code-to-score pairs are
        // compared as maps. The children are 10/16 and 20/26.
        Map<String, String> expected = new HashMap<>();
        expected.put(code(app, user), "" + goals(league, user, 1));
        expected.put(code(app, other), "" + goals(league, other, league.matchupsA[user][1] >> 6 & 127));
        Map<String, String> shown = new HashMap<>();
        shown.put(text(10), text(16));
        shown.put(text(20), text(26));
        assertEquals(expected, shown);

        // FIRE closes the box score back to the calendar, and SOFT_RIGHT leaves it for the hub.
        Phone.pressUntil(Phone.FIRE, CALENDAR);
        Phone.pressUntil(Phone.SOFT_RIGHT, HUB);
    }

    @Test
    public void aSimulatedGameGivesEachLinesShotsAndGoalsToItsBestPlayersFirst() {
        AppNHL2007 app = newSeason();
        // Two teams other than the user's, wrapped modulo 30, so the simulation leaves the
        // league's own teams alone.
        CoachingAi[] teams = {app.createTeam((app.league.userTeam + 1) % 30), app.createTeam((app.league.userTeam + 2) % 30)};
        for (CoachingAi team : teams) {
            team.computeFormation(true, false);
            team.buildSlotTable();
            // In each even-strength line the first four players rate higher one after the other.
            for (int line = 0; line < 3; line++) {
                for (int i = 0; i < 4; i++) {
                    int p = team.slotTable[line][i];
                    // Sets all three ratings of the line's first four players to 1.0, 2.0, 3.0 and
                    // 4.0 in 20.12, so index 3 rates best. The fifth player keeps its loaded
                    // ratings.
                    team.vision[p] = team.stamina[p] = team.passing[p] = (i + 1) << 12;
                }
            }
        }
        // A draw of zeros starts every line's share at its best player.
        app.random = new java.util.Random() {
            protected int next(int bits) {
                return 0;
            }
        };
        app.league.simulateGame(teams[0], teams[1]);
        for (CoachingAi team : teams) {
            for (int line = 0; line < 3; line++) {
                // Stats column 5 holds shots and column 0 goals. The best-rated player must lead
                // all five players of the line in both.
                short[] best = team.stats[team.slotTable[line][3]];
                for (int i = 0; i < 5; i++) {
                    short[] other = team.stats[team.slotTable[line][i]];
                    assertTrue("shots and goals in line " + line, best[5] >= other[5] && best[0] >= other[0]);
                }
            }
        }
    }

    @Test
    public void standingsSortByPoints() {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        // Three rounds of simulation give the teams different points before the table is read.
        for (int i = 0; i < 3; i++) {
            hub(2);
            waitForSimulation(app);
        }
        hub(4);
        hub(1);
        // Hub entry 4 and then entry 1 lead to the standings screen (3317840).
        Phone.waitFor("the standings", () -> Phone.topId() == 3317840 && Phone.idle());

        // Three divisions of a conference, five teams each, each sorted by points.
        for (int division = 0; division < 3; division++) {
            int previous = Integer.MAX_VALUE;
            int slot = -1;
            for (int r = 1; r <= 5; r++) {
                int t = 0;
                // The team is found by comparing its code with the row's code, because the row
                // stores only text.
                while (!code(app, t).equals(text(10 * r))) {
                    t++;
                }
                assertTrue("one division per page", slot == -1 || slot == league.teams[t].slot);
                slot = league.teams[t].slot;
                int pts = Integer.parseInt(text(10 * r + 5));
                assertEquals(points(league, t), pts);
                assertEquals(league.wins[t], Integer.parseInt(text(10 * r + 1)));
                assertEquals(league.losses[t], Integer.parseInt(text(10 * r + 2)));
                assertTrue("rows sort by points", pts <= previous);
                previous = pts;
            }
            assertEquals(AppNHL2007.getString(102 + slot), text(1));
            Phone.press(Phone.DOWN);
        }
        // The computed standings must be in non-increasing points order over all 30 places too.
        for (int i = 1; i < 30; i++) {
            assertTrue(points(league, league.standings[i][0]) <= points(league, league.standings[i - 1][0]));
        }
        Phone.pressUntil(Phone.SOFT_RIGHT, HUB);
    }

    private static int rows() throws Exception {
        // Row count of the stats table on top, read from its private field.
        return (Integer) field(Phone.top(), "rowTotal");
    }

    /** The rows of the stats table, column c, are sorted down from the league's best of stats column stat. */
    private static void assertSortedBy(SeasonManager league, int stat, int c) {
        // The best value in the league is taken over all 30 teams × 15 skaters, so the first row
        // of a sorted all-teams table must show it.
        int most = 0;
        for (int t = 0; t < 30; t++) {
            for (int p = 0; p < 15; p++) {
                most = Math.max(most, league.teams[t].stats[p][stat]);
            }
        }
        assertEquals(most, Integer.parseInt(text(10 + c)));
        // Only the four rows on screen are checked, each no larger than the row above.
        for (int r = 2; r <= 4; r++) {
            assertTrue(Integer.parseInt(text(10 * r + c)) <= Integer.parseInt(text(10 * (r - 1) + c)));
        }
    }

    @Test
    public void statsTableListsTheLeaguesSkaters() throws Exception {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        // One simulated round gives the skaters non-zero stats, so the sort checks can fail.
        hub(2);
        waitForSimulation(app);
        hub(4);
        hub(3);
        menu(133);
        Phone.select(0);
        Phone.press(Phone.FIRE);
        // Hub entry 4, entry 3, then entry 0 of Menu 133 open the stats table (2801761).
        Phone.waitFor("the stats table", () -> Phone.topId() == 2801761 && Phone.idle());

        // It opens on the user's team: its 15 skaters.
        Phone.waitFor("the user's team in the header", () -> code(app, league.userTeam).equals(text(2)));
        assertEquals(15, rows());

        // '*' shows all teams: every skater of the league, sorted by goals.
        Phone.press(Phone.STAR);
        // 30 teams × 15 skaters = 450 rows. Stats column 0 is shown in column 3.
        assertEquals(30 * 15, rows());
        assertSortedBy(league, 0, 3);

        // RIGHT moves to the assists column and FIRE sorts by it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Stats column 3 is shown in column 4.
        assertSortedBy(league, 3, 4);

        // '#' steps back to the first team's skaters.
        Phone.press(Phone.POUND);
        assertEquals(15, rows());
        assertEquals(code(app, 0), text(2));

        // Back leaves the table and the wait prompt; the chooser is still open.
        Phone.press(Phone.SOFT_RIGHT);
        menu(133);
        Phone.pressUntil(Phone.SOFT_RIGHT, HUB);
    }

    /** Fixed-point cells (the goalies' table): the fraction keeps its leading zeros, a negative value its sign. */
    @Test
    public void fixedPointTextShowsTheValue() {
        WordWrapText cell = new WordWrapText(null);
        String shown = "";
        for (int v : new int[] {6144, 8274, -2048}) {
            // Values are 20.12 with two decimals: 6144/4096 = 1.5 gives "1.50"; 8274 - 8192 = 82,
            // and 82/4096 ≈ 0.02 gives "2.02" with its zero; -2048 is -0.5, whose zero integer
            // part still needs the "-".
            cell.setFixedText(v, 2);
            shown += code(cell.text) + " ";
        }
        assertEquals("1.50 2.02 -0.50 ", shown);
    }

    @Test
    public void quittingKeepsTheSeasonAndContinuingAfterARestartBringsItBack() throws Exception {
        AppNHL2007 app = newSeason();
        SeasonManager league = app.league;
        for (int i = 0; i < 2; i++) {
            hub(2);
            waitForSimulation(app);
        }
        league.computeStandings();
        int[] order = new int[30];
        int[] records = new int[30];
        for (int t = 0; t < 30; t++) {
            order[t] = league.standings[t][0];
            // Each count fits in 8 bits over 22 games, so the four results pack into one int for
            // comparison.
            records[t] = league.wins[t] << 24 | league.losses[t] << 16 | league.ties[t] << 8 | league.overtimeLosses[t];
        }
        int[][] schedule = new int[30][];
        for (int t = 0; t < 30; t++) {
            // Cloned so that the snapshot is kept apart from the league's arrays.
            schedule[t] = league.matchupsA[t].clone();
        }
        // The hub's two team codes and records for the next game.
        String next = text(10) + text(11) + text(20) + text(21);

        // Back quits to the main menu; the season stays saved.
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        // Leaving the season drops the league from the app, while hasSeason still reports the
        // save.
        assertNull(app.league);
        assertTrue(app.hasSeason());

        // After a restart, season asks (Menu 147) and continue brings back the same season.
        AppNHL2007 again = continueAfterRestart();
        SeasonManager loaded = again.league;
        assertEquals(league.userTeam, loaded.userTeam);
        loaded.computeStandings();
        for (int t = 0; t < 30; t++) {
            assertArrayEquals("schedule and results of team " + t, schedule[t], loaded.matchupsA[t]);
            assertEquals(records[t], loaded.wins[t] << 24 | loaded.losses[t] << 16 | loaded.ties[t] << 8 | loaded.overtimeLosses[t]);
            assertEquals("standings place " + t, order[t], loaded.standings[t][0]);
        }
        assertEquals(next, text(10) + text(11) + text(20) + text(21));

        // Starting a new season over the saved one asks first (Menu 346); yes starts afresh.
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        Phone.select(2);
        Phone.press(Phone.FIRE);
        menu(147);
        Phone.select(2);
        // Menu 147 entry 2 starts a new season. After the team picker and its FIRE, Menu 346 asks
        // for confirmation.
        Phone.pressUntil(Phone.FIRE, 1400836);
        Phone.press(Phone.FIRE);
        menu(346);
        // Selects the index held in the "current" field of the second actor, then confirms.
        Phone.select((Integer) field(again.actors.elementAt(1), "current"));
        Phone.press(Phone.FIRE);
        waitForHub(again);
        for (int t = 0; t < 30; t++) {
            // A fresh schedule has no played games and no results for any team.
            assertEquals(0, again.league.countGamesFor(t));
            assertEquals(0, again.league.wins[t] + again.league.losses[t]);
        }
        assertTrue(again.hasSeason());
    }
}
