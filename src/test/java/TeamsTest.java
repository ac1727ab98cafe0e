/*
 * Checks the team records that createTeam and activate load against the raw /27 resource, the
 * 16-player formation that computeFormation builds for each of 32 ids, and the Teams and
 * quick-match screens driven by Phone key presses. The screens are checked through reflective
 * reads of private fields such as aItemIds and items, through child ids and text, and through
 * pixels of the canvas back buffer. assertShows ties these together for one side of the matchup
 * screen: the chosen id, the team's code, its icon pixel and six rating bars whose pixel counts
 * must match a length worked out from the team's ratings. step and player copy the screen's
 * wrapping and the roster's number order, so the tests can predict the next team and find players
 * by jersey number.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * Teams: the team records (file 27) and rosters (file 28), the Teams screens (team picker, roster
 * list, player card) and the quick-match setup up to the start of the match.
 */
public class TeamsTest {

    /**
     * Key code of the '0' key, pressed on the matchup screen to draw a new random pair.
     */
    private static final int ZERO = '0';

    @Test
    public void aCreatedTeamHasItsRecordFromTheGameData() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        // readFully either fills all 4933 bytes or throws EOFException.
        byte[] data = new byte[4933];
        new DataInputStream(TeamsTest.class.getResourceAsStream("/27")).readFully(data);
        // The big-endian word at offset 4 is the offset of a table of 32 record offsets, one word
        // per team id.
        int list = word(data, 4);

        // One team object is reused for every id, as the season does with its scratch teams.
        CoachingAi team = app.createTeam(0);
        Set<String> codes = new HashSet<>();
        for (int id = 0; id < 32; id++) {
            if (id > 0) {
                team.groupId = id;
                team.activate(0);
            }
            // A record holds a 3-byte code at its offset, the slot byte at +4 and six rating bytes
            // at +5 to +10.
            int at = word(data, list + 4 * id);
            assertEquals(new String(data, at, 3), code(team));
            assertEquals(0, team.teamCode[3]);
            assertEquals(data[at + 4], team.slot);
            if (id < 30) {
                // Ids 0–29 fall into divisions of five, so id 12 is in slot 2. Ids 30 and 31 only
                // need to match their slot byte.
                assertEquals("six divisions of five", id / 5, team.slot);
            }
            for (int k = 0; k < 6; k++) {
                assertEquals(data[at + 5 + k], team.teamRatings[k]);
                assertTrue(team.teamRatings[k] > 0);
            }
            codes.add(code(team));
        }
        // Thirty-two distinct codes over 32 ids means no two records share a code.
        assertEquals("every team has its own code", 32, codes.size());
        app.unloadGameData();
    }

    @Test
    public void computeFormationGivesSixteenPlayersWithTheGoalieLast() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        // Position kinds by roster index: three each of kinds 1 to 5, then a single kind 6 last.
        int[] kinds = {1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6};
        for (int id = 0; id < 32; id++) {
            CoachingAi team = app.createTeam(id);
            team.computeFormation(true, true);
            PlayFormation roster = team.playbook;
            assertEquals(16, roster.count);
            for (int p = 0; p < 16; p++) {
                assertEquals("team " + id + " player " + p, kinds[p], roster.kind[p]);
                assertFalse(cstring(roster.extra[p]).isEmpty());
                for (int[] rating : new int[][] {team.speed, team.power, team.accuracy, team.passing,
                        team.tackle, team.vision, team.stamina, team.fighting}) {
                    // 1638/4096 ≈ 0.4 and 4096/4096 = 1.0 in 20.12.
                    assertTrue("ratings are 0.4..1.0 in 20.12", rating[p] >= 1638 && rating[p] <= 4096);
                }
            }
            team.releaseFormation();
            assertNull(team.playbook);
        }
        app.unloadRoster();
        app.unloadGameData();
    }

    @Test
    public void teamsScreensOpenMoveAndClose() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        // Main-menu entry 3 opens the team picker (1400836) in mode 2.
        Phone.select(3);
        Phone.pressUntil(Phone.FIRE, 1400836);
        assertEquals(2, ((MatchupScreen) Phone.top()).mode);

        // UP and DOWN pick the team, with its code, icon and six rating bars.
        assertShows(0, 0);
        Phone.press(Phone.DOWN);
        assertShows(0, 1);
        Phone.press(Phone.UP);
        // Two UP presses from team 1 pass team 0 and wrap to the last id.
        Phone.press(Phone.UP);
        assertShows(0, app.teamCount - 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertShows(0, 1);

        // FIRE opens the team's roster: 16 players in a window of rows, by jersey number.
        Phone.pressUntil(Phone.FIRE, 2728019);
        TeamSelectScreen list = (TeamSelectScreen) Phone.top();
        CoachingAi team = field(list, "currentRoster");
        PlayFormation roster = team.playbook;
        assertEquals(1, team.groupId);
        assertEquals(code(team), Phone.text(Phone.child(10)));
        int last = -1;
        for (int n = 0; n < 16; n++) {
            // The selected row's stateA is 30 plus its row. Row r has its number in child 20+r,
            // name in 30+r, code in 40+r and position in 50+r.
            int row = list.selected.stateA - 30;
            int number = Integer.parseInt(Phone.text(Phone.child(20 + row)));
            assertTrue("sorted by number", number > last);
            last = number;
            int p = player(roster, number);
            assertEquals(cstring(roster.extra[p]), Phone.text(Phone.child(30 + row)));
            assertEquals(code(team), Phone.text(Phone.child(40 + row)));
            assertEquals("position name", app.menuTitleStyle + roster.kind[p] - 1,
                    ((WordWrapText) Phone.child(50 + row)).cachedKey);
            Phone.press(Phone.DOWN);
        }
        // Sixteen DOWN presses return to the first row, stateA 31, which shows the lowest jersey
        // number.
        assertEquals("the list wraps to the first row", 31, list.selected.stateA);
        assertEquals(String.valueOf(roster.primaryA[player(roster, -1)]), Phone.text(Phone.child(21)));

        // FIRE on a skater's row opens the card with the eight ratings; FIRE closes it.
        Phone.press(Phone.DOWN);
        String name = Phone.text(Phone.child(32));
        String number = Phone.text(Phone.child(22));
        Phone.press(Phone.FIRE);
        // Flag 0x10000 is set on the list while the card overlay is open.
        assertTrue(list.hasFlag(0x10000));
        StatsPanel card = field(list, "overlay");
        assertEquals(name, Phone.text(childOf(card, 20)));
        assertEquals(number, Phone.text(childOf(card, 50)));
        assertEquals(8, (int) field(card, "barCount"));
        // Labels 31–38 carry text keys 67–74, and bars 41–48 carry flag 2.
        for (int k = 0; k < 8; k++) {
            assertEquals(67 + k, ((WordWrapText) childOf(card, 31 + k)).cachedKey);
            assertTrue(childOf(card, 41 + k).hasFlag(2));
        }
        Phone.press(Phone.FIRE);
        assertFalse(list.hasFlag(0x10000));

        // The goalie, last by number, has one rating.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(6, roster.kind[player(roster, Integer.parseInt(Phone.text(Phone.child(29))))]);
        Phone.press(Phone.FIRE);
        // The goalie's card has one bar labelled with key 75, and child 42 has no flag 2.
        assertEquals(1, (int) field(card, "barCount"));
        assertEquals(75, ((WordWrapText) childOf(card, 31)).cachedKey);
        assertFalse(childOf(card, 42).hasFlag(2));
        Phone.press(Phone.FIRE);

        // Back returns to the team picker on the same team, then to the main menu.
        Phone.pressUntil(Phone.SOFT_RIGHT, 1400836);
        assertShows(0, 1);
        Phone.pressUntil(Phone.SOFT_RIGHT, 737283);
        // Only one actor is left after returning to the main menu.
        assertEquals(1, app.actors.size());
    }

    @Test
    public void matchupKeysChangeTheTeamsAndTheSideMenuStartsTheMatch() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        // Entry 1 opens the quick-match setup (2138117) in mode 0, seeded from app.selection and
        // app.selectedIndex.
        Phone.select(1);
        Phone.pressUntil(Phone.FIRE, 2138117);
        MatchupScreen setup = (MatchupScreen) Phone.top();
        assertEquals(0, setup.mode);
        int[] pair = field(setup, "aItemIds");
        int n = app.teamCount;
        int left = pair[0];
        int right = pair[1];
        assertEquals("the menu's random pair", app.selection, left);
        assertEquals(app.selectedIndex, right);
        assertNotEquals(left, right);
        assertShows(0, left);
        assertShows(1, right);

        // The right side has the focus: DOWN and UP step its team.
        Phone.press(Phone.DOWN);
        right = step(right, 1, left);
        assertShows(1, right);
        Phone.press(Phone.UP);
        right = step(right, -1, left);
        assertShows(1, right);
        assertEquals(left, pair[0]);

        // LEFT moves the focus to the left side, whose steps skip the right side's team.
        Phone.press(Phone.LEFT);
        // Steps the left side until it sits just before the right team. One more DOWN must skip
        // the right team: for example, with n = 30 and right 7, left goes 6, then 8.
        while (pair[0] != (right + n - 1) % n) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        left = (right + 1) % n;
        assertShows(0, left);
        assertEquals(right, pair[1]);

        // RIGHT moves it back.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        right = step(right, -1, left);
        assertShows(1, right);
        assertEquals(left, pair[0]);

        // FIRE opens the side menu; its Back keeps the pair.
        Phone.pressUntil(Phone.FIRE, 958549);
        Menu sides = (Menu) Phone.top();
        assertEquals(367, sides.menuTitleId);
        assertTrue(Phone.text(sides.items[0]).contains(code(setup, right)));
        assertTrue(Phone.text(sides.items[1]).contains(code(setup, left)));
        Phone.select(-1);
        Phone.pressUntil(Phone.FIRE, 2138117);
        assertEquals(left, pair[0]);
        assertEquals(right, pair[1]);

        // Control right: the right team plays at home with the user.
        Phone.pressUntil(Phone.FIRE, 958549);
        Phone.select(1);
        startMatch(app);
        // Item 1 gives the user the right team, which plays at home, and the match sets flag
        // 0x400. The pair is written back to selection and selectedIndex.
        assertEquals(right, app.match.homeId);
        assertEquals(left, app.match.awayId);
        assertTrue(app.match.hasFlag(0x400));
        assertEquals(left, app.selection);
        assertEquals(right, app.selectedIndex);
    }

    @Test
    public void randomPairNeverPitsATeamAgainstItself() throws Exception {
        AppNHL2007 app = Phone.boot();
        Phone.pressUntil(Phone.FIRE, 737283);
        Phone.select(1);
        Phone.pressUntil(Phone.FIRE, 2138117);
        MatchupScreen setup = (MatchupScreen) Phone.top();
        int[] pair = field(setup, "aItemIds");
        Set<String> pairs = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // Twenty draws must give more than 10 distinct ordered pairs, each with two different
            // teams whose codes are shown.
            Phone.press(ZERO);
            assertNotEquals(pair[0], pair[1]);
            assertEquals(code(setup, pair[0]), Phone.text(Phone.child(10)));
            assertEquals(code(setup, pair[1]), Phone.text(Phone.child(20)));
            pairs.add(pair[0] + "-" + pair[1]);
        }
        assertTrue("'0' draws new pairs", pairs.size() > 10);
        assertShows(0, pair[0]);
        assertShows(1, pair[1]);

        // Control left: the user plays the left team, which is away.
        int left = pair[0];
        int right = pair[1];
        Phone.pressUntil(Phone.FIRE, 958549);
        Phone.select(0);
        startMatch(app);
        assertEquals(right, app.match.homeId);
        assertEquals(left, app.match.awayId);
        // Item 0 gives the user the left, away team, and flag 0x400 stays clear.
        assertFalse(app.match.hasFlag(0x400));
    }

    /** Chooses the selected side: the stack closes and the match scene is built. */
    private static void startMatch(AppNHL2007 app) {
        // Presses FIRE on the canvas directly, with a 60 ms hold, rather than through pressUntil,
        // because no new screen id is waited for; the wait is for the match object.
        app.canvas.keyPressed(Phone.FIRE);
        Phone.sleep(60);
        app.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor("the match scene", () -> app.match != null);
    }

    /** The matchup screen on top shows team id on this side: its code, its icon and its six rating bars. */
    private static void assertShows(int side, int id) throws Exception {
        MatchupScreen screen = (MatchupScreen) Phone.top();
        assertEquals(id, ((int[]) field(screen, "aItemIds"))[side]);
        CoachingAi team = ((CoachingAi[]) field(screen, "items"))[id];
        assertEquals(id, team.groupId);
        assertEquals(code(team), Phone.text(Phone.child(10 * (side + 1))));
        // The slider position is 20.12; its integer pixel must take the colour of the icon's pixel
        // at (12, 12), ignoring alpha.
        int x = ((int[]) field(screen, "sliderX"))[side] >> 12;
        int y = ((int[]) field(screen, "sliderY"))[side] >> 12;
        int[] icon = new int[1];
        Phone.app.icons[id].frameImages[0].getRGB(icon, 0, 1, 12, 12, 1, 1);
        Phone.waitFor("the icon of team " + id, () -> (row(y)[x] & 0xffffff) == (icon[0] & 0xffffff));
        int colour = side == 0 ? 0xff0000 : 0x0000ff;
        for (int j = 1; j <= 6; j++) {
            Sprite2 cell = Phone.child(10 * (side + 1) + j);
            int barY = cell.y >> 12;
            int inner = (cell.getWidth() >> 12) - 4;
            // Each bar's pixel length is 98% of the rating, scaled to the cell's width less 4,
            // with integer division at each step. Example: rating 80 and a width of 104 px give
            // 98*80/100 = 78, then 78*100/100 = 78 pixels of red (left) or blue (right).
            int length = 98 * team.teamRatings[j - 1] / 100 * inner / 100;
            Phone.waitFor("bar " + j + " of side " + side + " at " + length + " px",
                    () -> pixels(barY, colour) == length);
        }
    }

    /** One row of the last frame. */
    private static int[] row(int y) {
        // One full-width row of the canvas back buffer, read through getRGB.
        Image frame = Phone.app.canvas.backBuffer;
        int[] row = new int[frame.getWidth()];
        frame.getRGB(row, 0, row.length, 0, y, row.length, 1);
        return row;
    }

    /** Pixels of this colour on one row of the last frame. */
    private static int pixels(int y, int colour) {
        int count = 0;
        for (int pixel : row(y)) {
            // Alpha is masked off, so only the RGB value counts.
            if ((pixel & 0xffffff) == colour) {
                count++;
            }
        }
        return count;
    }

    /** Team id after n steps the way the matchup screen steps: wrapping, and skipping the other side's team. */
    private static int step(int id, int delta, int other) {
        int n = Phone.app.teamCount;
        do {
            // Adding n keeps the value non-negative before %. The do-while skips the other side's
            // team, so with n = 30, from id 0 with delta -1 and other 29, the result is 28.
            id = (id + delta + n) % n;
        } while (id == other);
        return id;
    }

    /** The roster slot of the player with this jersey number (-1: the lowest number). */
    private static int player(PlayFormation roster, int number) {
        int found = -1;
        for (int p = 0; p < roster.count; p++) {
            // For -1, the first player with the smallest number wins, since only a strictly lower
            // number replaces it; otherwise the match is exact. No match returns -1.
            if (number == -1 ? found == -1 || roster.primaryA[p] < roster.primaryA[found] : roster.primaryA[p] == number) {
                found = p;
            }
        }
        return found;
    }

    private static Sprite2 childOf(SceneGroup scene, int id) {
        // Children are matched by stateA, the id the screens give their widgets. A missing id
        // fails the test.
        for (int i = 0; i < scene.children.size; i++) {
            Sprite2 child = (Sprite2) scene.children.elementAt(i);
            if (child.stateA == id) {
                return child;
            }
        }
        throw new AssertionError("no child " + id);
    }

    private static String code(CoachingAi team) {
        return cstring(team.teamCode);
    }

    private static String code(MatchupScreen screen, int id) throws Exception {
        return code(((CoachingAi[]) field(screen, "items"))[id]);
    }

    private static String cstring(byte[] bytes) {
        int length = 0;
        // Stops at the first zero byte or at the end of the array, whichever comes first.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length);
    }

    private static int word(byte[] data, int at) {
        // Big-endian 32-bit word; each byte is masked so a negative byte does not spread its sign.
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Looks only at the exact runtime class, unlike SeasonTest's field, which walks
        // superclasses. The unchecked cast takes the type the caller assigns to.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
