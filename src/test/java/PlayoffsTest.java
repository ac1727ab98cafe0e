import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

/**
 * Season, part 2, without a live match: the all-star break and rosters, the stored all-star
 * result, the playoff bracket, series, champion, bracket screen and awards. 22-game schedule.
 */
public class PlayoffsTest {

    private static int conference(SeasonManager league, int team) {
        // The slot indexes divisionConference; the conferences are numbered 1 and 2, as the loops
        // below rely on.
        return league.divisionConference[league.teams[team].slot];
    }

    /** Simulates the rest of the regular season but its last day (a shortcut), then waits. */
    private static void toTheLastDay(AppNHL2007 app) {
        // After this shortcut the next day is 127, so only the last regular day is left to play.
        app.league.selectGame(127);
        SeasonTest.waitForSimulation(app);
        assertEquals(127, SeasonTest.nextDay(app.league));
    }

    /** Goes on through the hub: simulate to the next game, answer each season dialog with its first choice. */
    private static void playOn(AppNHL2007 app, Phone.Condition done) {
        SeasonManager league = app.league;
        for (int i = 0; i < 200; i++) {
            // A season dialog halts the simulation under it until it is answered.
            Phone.waitFor("the simulation to stop or ask", () -> Phone.idle() && (Phone.top() instanceof Menu
                    || league.selectedIndex == -1 && league.pendingAction == -1 && (league.flags & 128) == 0));
            // Checked after settling, so a Menu that is itself the goal is not answered with FIRE.
            if (done.holds()) {
                return;
            }
            if (Phone.top() instanceof Menu) {
                Phone.press(Phone.FIRE);
            } else {
                SeasonTest.hub(2);
            }
        }
        fail("the season did not get there");
    }

    /** Wins of team a and team b in their playoff games against each other; fails on an unplayed one. */
    private static int[] series(SeasonManager league, int a, int b) {
        int[] wins = new int[2];
        // Playoff games start at slot regularSeasonGames; the list ends at the first 0 entry or at
        // slot 110.
        for (int s = league.regularSeasonGames; s < 110 && league.matchupsA[a][s] != 0; s++) {
            if (SeasonTest.opponent(league, a, s) == b) {
                assertTrue("no game of a decided series is left", SeasonTest.played(league, a, s));
                int own = SeasonTest.goals(league, a, s);
                // Bits 6 to 12 of the entry are the opponent's slot for the same game: an entry of
                // (5 << 6) | x points at the opponent's slot 5.
                int other = SeasonTest.goals(league, b, league.matchupsA[a][s] >> 6 & 127);
                assertNotEquals("playoff games have a winner", own, other);
                wins[own > other ? 0 : 1]++;
            }
        }
        return wins;
    }

    private static boolean inRound(SeasonManager league, int round, int team) {
        for (int s = 0; s < 8; s++) {
            if (league.playoffBracket[round][s][0] == team || league.playoffBracket[round][s][1] == team) {
                return true;
            }
        }
        return false;
    }

    /** Simulates to the eve of the all-star day (a shortcut), then to the next game across it. */
    private static void crossTheAllStarDay(AppNHL2007 app) {
        SeasonManager league = app.league;
        // threshold is the all-star day; stopping the day before leaves flag 2048 clear.
        league.selectGame(league.threshold - 1);
        SeasonTest.waitForSimulation(app);
        assertEquals(0, league.flags & 2048);
        assertFalse(league.isUserPlayoffBound());

        // Simulating to the next game crosses the all-star day: the all-star selection runs.
        SeasonTest.hub(2);
        SeasonTest.waitForSimulation(app);
        assertTrue(SeasonTest.nextDay(league) > league.threshold);
        assertTrue("the selection is done", (league.flags & 2048) != 0);
        assertTrue(league.isUserPlayoffBound());
    }

    /** The calendar's all-star day opens the box score: each shown team code with its shown score. */
    private static Map<String, String> allStarBoxScore(AppNHL2007 app) throws Exception {
        SeasonTest.hub(3);
        Phone.waitFor("the calendar", () -> Phone.topId() == SeasonTest.CALENDAR && Phone.idle());
        SeasonTest.moveCursorTo(app.league.threshold);
        // Cell ids count from 1 at windowStart: threshold 60 with windowStart 56 gives cell 5.
        int cell = app.league.threshold - (Integer) SeasonTest.field(Phone.top(), "windowStart") + 1;
        assertEquals(AppNHL2007.getString(350), SeasonTest.text(cell));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the box score", () -> Phone.top() instanceof SwapTask && Phone.idle());
        Map<String, String> shown = new HashMap<>();
        // Keyed by team code, so the order in which the two teams are drawn does not matter.
        shown.put(SeasonTest.text(10), SeasonTest.text(16));
        shown.put(SeasonTest.text(20), SeasonTest.text(26));
        Phone.pressUntil(Phone.FIRE, SeasonTest.CALENDAR);
        return shown;
    }

    @Test
    public void crossingTheAllStarDayBuildsBothAllStarTeams() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        SeasonManager league = app.league;
        int user = league.userTeam;
        crossTheAllStarDay(app);
        boolean selected = (league.flags & 4096) != 0;
        // With flag 4096 set, Menu 348 comes up first and must be answered before the hub is back.
        if (selected) {
            SeasonTest.menu(348);
            Phone.pressUntil(Phone.FIRE, SeasonTest.HUB);
        }
        assertEquals(SeasonTest.HUB, Phone.topId());

        // The all-star rosters: the user's team and one all-star team per conference, made of
        // that conference's players.
        SeasonTest.hub(7);
        Phone.waitFor("the all-star rosters", () -> Phone.topId() == 3686498 && Phone.idle());
        CoachingAi[] rosters = (CoachingAi[]) SeasonTest.field(Phone.top(), "rosters");
        // rosters[0] is the user's team; rosters[1] and rosters[2] are the conference teams, with
        // group ids 31 and 30.
        assertEquals(user, rosters[0].groupId);
        Map<String, Integer> conferenceOf = new HashMap<>();
        for (int t = 0; t < 30; t++) {
            conferenceOf.put(SeasonTest.code(app, t), conference(league, t));
        }
        for (int c = 1; c <= 2; c++) {
            CoachingAi stars = rosters[c];
            assertEquals(c == 2 ? 30 : 31, stars.groupId);
            Set<String> teams = new HashSet<>();
            for (int p = 0; p < stars.playbook.count; p++) {
                String from = SeasonTest.code(stars.playbook.header[p]);
                // Players whose code is the all-star team's own are skipped; only those with a
                // club's code are checked.
                if (!from.equals(SeasonTest.code(stars.teamCode))) {
                    assertEquals("player " + p + " of all-star team " + c, (Integer) c, conferenceOf.get(from));
                    teams.add(from);
                }
            }
            assertTrue("players from several teams", teams.size() >= 5);
        }
        // It opens on the user's conference; LEFT/RIGHT go through the three tabs.
        assertSame(rosters[conference(league, user)], SeasonTest.field(Phone.top(), "currentRoster"));
        Set<Object> tabs = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Three presses visit all three tabs whatever the order, since the set is compared,
            // not the sequence.
            Phone.press(Phone.RIGHT);
            tabs.add(SeasonTest.field(Phone.top(), "currentRoster"));
        }
        assertEquals(new HashSet<Object>(java.util.Arrays.asList(rosters)), tabs);
        Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);

        // The hub's all-star prompts.
        if (selected) {
            SeasonTest.hub(1);
            SeasonTest.menu(347);
        } else {
            SeasonTest.hub(6);
            SeasonTest.menu(371);
        }
        Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);

        // League info 5 and 6: one conference's all-star roster each.
        SeasonTest.hub(4);
        for (int command = 5; command <= 6; command++) {
            SeasonTest.hub(command);
            Phone.waitFor("a conference roster", () -> Phone.topId() == 3391572 && Phone.idle());
            CoachingAi stars = (CoachingAi) SeasonTest.field(Phone.top(), "currentRoster");
            // Command 5 shows group 30 and command 6 group 31.
            assertEquals(command == 5 ? 30 : 31, stars.groupId);
            Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);
        }
    }

    @Test
    public void aStoredAllStarResultIsShownAsTheBoxScore() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        // What a finished all-star game leaves: played, then each team's id and score per period.
        byte[] result = {1, 30, 1, 1, 2, 3, 31, 0, 2, 2, 2};
        System.arraycopy(result, 0, app.settings, 15, result.length);

        Map<String, String> shown = allStarBoxScore(app);
        Map<String, String> expected = new HashMap<>();
        expected.put(SeasonTest.code(app, 30), "3");
        expected.put(SeasonTest.code(app, 31), "2");
        assertEquals(expected, shown);
    }

    /** Crosses the all-star day with a draw that picks the user's team; Play next game starts the all-star game. */
    private static MatchScene startTheAllStarGame(AppNHL2007 app) {
        // Only a team with an all-star plays the game: a fixed draw in which the user's team has one.
        app.random = new java.util.Random(1);
        crossTheAllStarDay(app);
        SeasonTest.menu(348);
        Phone.pressUntil(Phone.FIRE, SeasonTest.HUB);

        // Play next game offers the all-star game first (Menu 347); its first choice plays it.
        SeasonTest.hub(1);
        SeasonTest.menu(347);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the match", () -> app.match != null && app.match.hud != null && Phone.idle());
        return app.match;
    }

    /** One goal for the team attacking up, then three short periods, back to the hub; returns that team. */
    private static CoachingAi finishTheAllStarGame(AppNHL2007 app, MatchScene m) {
        // Flag 0x40 marks the team attacking up, which is the one finishGame lets score.
        CoachingAi up = (m.homeTeam.flags & 0x40) != 0 ? m.homeTeam : m.awayTeam;
        SeasonTest.finishGame(app, m);
        return up;
    }

    @Test
    public void theAllStarGameRunsOnTheIceAndItsResultIsShownByTheBoxScore() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        MatchScene m = startTheAllStarGame(app);
        assertTrue(m.hasFlag(0x20000));
        // The two all-star teams have group ids 30 and 31: sum 61, difference 1.
        assertEquals(61, m.homeTeam.groupId + m.awayTeam.groupId);
        assertEquals(1, Math.abs(m.homeTeam.groupId - m.awayTeam.groupId));
        for (CoachingAi stars : new CoachingAi[] {m.homeTeam, m.awayTeam}) {
            assertEquals("the all-star icon", 483370, stars.iconId);
            Set<String> teams = new HashSet<>();
            for (int p = 0; p < stars.playbook.count; p++) {
                teams.add(SeasonTest.code(stars.playbook.header[p]));
            }
            assertTrue("merged from the league's teams", teams.size() >= 5);
        }

        CoachingAi up = finishTheAllStarGame(app, m);

        // settings[15..25]: played, then the away and the home team, each with its score per period.
        assertEquals(1, app.settings[15]);
        assertEquals(m.awayTeam.groupId, app.settings[16]);
        assertEquals(m.homeTeam.groupId, app.settings[21]);
        // The away block starts at 17 and the home block at 22; 39 - at gives the other one (39 -
        // 17 = 22, 39 - 22 = 17).
        int at = up == m.awayTeam ? 17 : 22;
        assertArrayEquals(new byte[] {0, 1, 1, 1}, java.util.Arrays.copyOfRange(app.settings, at, at + 4));
        assertArrayEquals(new byte[4], java.util.Arrays.copyOfRange(app.settings, 39 - at, 43 - at));
        Map<String, String> expected = new HashMap<>();
        expected.put(SeasonTest.code(up.teamCode), "1");
        expected.put(SeasonTest.code(up.opponent.teamCode), "0");
        assertEquals(expected, allStarBoxScore(app));
    }

    @Test
    public void afterARestartTheHubsAllStarEntryRunsTheSelectionAgainWhateverTheCalendarShowed() throws Exception {
        AppNHL2007 app = SeasonTest.newSeason();
        finishTheAllStarGame(app, startTheAllStarGame(app));

        // The season's flags are not saved: after a restart the hub's all-star entry runs the selection again.
        app = SeasonTest.continueAfterRestart();
        SeasonManager league = app.league;
        // Flag 2048 is clear again because the season's flags are not saved.
        assertEquals(0, league.flags & 2048);
        toTheLastDay(app);
        playOn(app, () -> Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == 300);
        Phone.pressUntil(Phone.FIRE, SeasonTest.HUB);
        assertEquals(2, allStarBoxScore(app).size());
        assertNotNull("the calendar made the all-star teams", league.teams[app.settings[16]]);
        Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);

        SeasonTest.hub(6);
        SeasonTest.waitForSimulation(app);
        assertTrue("the selection is done", (league.flags & 2048) != 0);
        // and the hub answers its keys: the entry now shows the stored result or says the team has no all-star
        SeasonTest.hub(6);
        Phone.waitFor("the result or the message", () -> Phone.idle() && (Phone.top() instanceof SwapTask
                || Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == 371));
    }

    @Test
    public void theEndOfTheRegularSeasonSeedsABracketOfSixteen() {
        AppNHL2007 app = SeasonTest.newSeason();
        SeasonManager league = app.league;
        toTheLastDay(app);
        // -1 marks an empty bracket place before seeding.
        assertEquals(-1, league.playoffBracket[0][0][0]);

        SeasonTest.hub(2);
        Menu message = SeasonTest.menu(288);
        for (int t = 0; t < 30; t++) {
            for (int s = 0; s < 22; s++) {
                assertTrue(SeasonTest.played(league, t, s));
            }
        }

        // Eight series of round 1, one conference in series 0-3 and the other in 4-7.
        Set<Integer> seeded = new HashSet<>();
        for (int s = 0; s < 8; s++) {
            int a = league.playoffBracket[0][s][0];
            int b = league.playoffBracket[0][s][1];
            assertTrue(a != -1 && b != -1);
            seeded.add(a);
            seeded.add(b);
            assertEquals(conference(league, a), conference(league, b));
            // Series 0 to 3 share the conference of series 0, series 4 to 7 that of series 4.
            assertEquals(conference(league, a), conference(league, league.playoffBracket[0][s < 4 ? 0 : 4][0]));
            // The 22 regular games fill slots 0 to 21, so slot 22 is the first playoff game.
            assertEquals("round 1 is scheduled", b, SeasonTest.opponent(league, a, 22));
        }
        assertEquals(16, seeded.size());
        assertNotEquals(conference(league, league.playoffBracket[0][0][0]), conference(league, league.playoffBracket[0][4][0]));
        for (int r = 1; r < 4; r++) {
            for (int s = 0; s < 8; s++) {
                // Team numbers are -1 or above, so only two empty places give -1 + -1 + 1 = -1.
                assertEquals(-1, league.playoffBracket[r][s][0] + league.playoffBracket[r][s][1] + 1);
            }
        }

        // Per conference: the three division leaders and the five best other teams.
        league.computeStandings();
        Set<Integer> expected = new HashSet<>();
        for (int c = 1; c <= 2; c++) {
            Set<Integer> divisions = new HashSet<>();
            int others = 0;
            for (int i = 0; i < 30; i++) {
                int t = league.standings[i][0];
                if (conference(league, t) != c) {
                    continue;
                }
                if (divisions.add(league.teams[t].slot)) {
                    expected.add(t);
                } else if (others++ < 5) {
                    expected.add(t);
                }
            }
        }
        assertEquals(expected, seeded);
        for (int t = 0; t < 30; t++) {
            // spareB is 1 exactly for the seeded teams.
            assertEquals(seeded.contains(t) ? 1 : 0, league.teams[t].spareB);
        }

        boolean userIn = seeded.contains(league.userTeam);
        // The message is text 288 with text 289 or 290 put in at '%'.
        assertEquals(SeasonTest.code(AppNHL2007.insertText(288, userIn ? 289 : 290, '%')), SeasonTest.code(message.titleBytes));
    }

    @Test
    public void aSeriesEndsAfterHalfItsGamesPlusOneWins() {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        // Options, season page: series of five games.
        Phone.select(4);
        Phone.pressUntil(Phone.FIRE, 958470);
        Phone.select(57);
        Phone.pressUntil(Phone.FIRE, 1327112);
        Phone.select(6);
        Phone.press(Phone.RIGHT);
        // Two steps to the right on this entry make a series five games long.
        Phone.press(Phone.RIGHT);
        Phone.pressUntil(Phone.SOFT_RIGHT, 958470);
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        assertEquals(5, app.getSetting(5));

        SeasonTest.pickTeam(app);
        SeasonManager league = app.league;
        assertEquals(5, league.seriesLength);
        toTheLastDay(app);
        // Stops once round index 2 is reached, so at least rounds 0 and 1 are decided.
        playOn(app, () -> league.roundIndex >= 2);

        // Every decided series: the winner went on with exactly 3 wins, the loser had fewer.
        int decided = 0;
        for (int r = 0; r < 4; r++) {
            for (int s = 0; s < 8; s++) {
                int a = league.playoffBracket[r][s][0];
                int b = league.playoffBracket[r][s][1];
                // A team won its series if it shows up in the next round; the final's winner is
                // the champion.
                boolean aWon = r < 3 ? inRound(league, r + 1, a) : league.champion == a;
                boolean bWon = r < 3 ? inRound(league, r + 1, b) : league.champion == b;
                // Empty and still undecided series are skipped.
                if (a == -1 || b == -1 || !(aWon || bWon)) {
                    continue;
                }
                assertFalse(aWon && bWon);
                int[] wins = series(league, a, b);
                // Five games need 5 / 2 + 1 = 3 wins.
                assertEquals("series " + r + "/" + s, 3, wins[aWon ? 0 : 1]);
                assertTrue(wins[aWon ? 1 : 0] < 3);
                decided++;
            }
        }
        assertTrue("all of round 1 at least", decided >= 8);
    }

    @Test
    public void aSimulatedPostseasonCrownsOneChampionShownByTheBracketAndAwards() {
        AppNHL2007 app = SeasonTest.newSeason();
        SeasonManager league = app.league;
        assertEquals(7, league.seriesLength);
        toTheLastDay(app);
        playOn(app, () -> Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == 300);

        // One champion: the winner of the final, named by the season result (Menu 300).
        int champion = league.champion;
        int[] finalists = league.playoffBracket[3][0];
        assertTrue(champion == finalists[0] || champion == finalists[1]);
        int[] wins = series(league, champion, finalists[0] == champion ? finalists[1] : finalists[0]);
        // Seven games need 7 / 2 + 1 = 4 wins.
        assertEquals(4, wins[0]);
        assertTrue(wins[1] < 4);
        for (int t = 0; t < 30; t++) {
            // findNextGame gives 0 when a team has no game left.
            assertEquals("no game left for team " + t, 0L, league.findNextGame(t));
        }
        String code = SeasonTest.code(app, champion);
        assertEquals(SeasonTest.code(AppNHL2007.insertText(300, league.teams[champion].teamCode, '%')),
                SeasonTest.code(((Menu) Phone.top()).titleBytes));
        Phone.pressUntil(Phone.FIRE, SeasonTest.HUB);
        assertEquals(code, SeasonTest.text(90));

        // The bracket: the champion and both finalists.
        SeasonTest.hub(4);
        // The first hub(4) opens league info, and the second runs command 4 on it.
        SeasonTest.hub(4);
        Phone.waitFor("the bracket", () -> Phone.topId() == 2728014 && Phone.idle());
        assertEquals(code, SeasonTest.text(110));
        Set<String> finals = new HashSet<>();
        finals.add(SeasonTest.text(41));
        finals.add(SeasonTest.text(51));
        Set<String> expected = new HashSet<>();
        expected.add(SeasonTest.code(app, finalists[0]));
        expected.add(SeasonTest.code(app, finalists[1]));
        assertEquals(expected, finals);
        Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);
        Phone.press(Phone.SOFT_RIGHT);

        // The awards, now offered by the hub: eleven named awards, the playoff one from a finalist.
        SeasonTest.hub(8);
        Phone.waitFor("the awards", () -> Phone.topId() == 589911 && Phone.idle());
        Set<Integer> titles = new HashSet<>();
        for (int i = 0; i < 11; i++) {
            // Child 71 holds the award title; 365 is the playoff award, whose winner must come
            // from a finalist.
            titles.add(((WordWrapText) Phone.child(71)).cachedKey);
            assertFalse(SeasonTest.text(72).isEmpty());
            if (((WordWrapText) Phone.child(71)).cachedKey == 365) {
                assertTrue(expected.contains(SeasonTest.text(73)));
            }
            // RIGHT moves to the next award; eleven presses must show eleven different titles.
            Phone.press(Phone.RIGHT);
        }
        assertEquals(11, titles.size());
        assertTrue(titles.contains(365));
        Phone.pressUntil(Phone.SOFT_RIGHT, SeasonTest.HUB);
    }
}
