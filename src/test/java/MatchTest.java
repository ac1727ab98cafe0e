import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match (issues 6 and 7): a quick match started from the main menu, played by the real
 * MatchScene, Player2, PhysicsBody, SteeringBehavior, TileLayer, TimeDisplay, ScrollList and
 * SwapTask, from the first faceoff to the final box and back to the main menu.
 */
public class MatchTest {

    /** One phone for the class: every test starts a match from the main menu and leaves it there. */
    @BeforeClass
    public static void bootThePhone() {
        Phone.boot();
        // Presses FIRE until the screen with id 737283 is on top, which every test later waits for
        // as the main menu.
        Phone.pressUntil(Phone.FIRE, 737283);
    }

    @AfterClass
    public static void stopTheMidlet() {
        // Clears any pause a failed test left between freeze() and thaw() before the midlet is
        // told to stop. The sleep gives the loop time to see running go false.
        GameCanvas.paused = false;
        Phone.app.running = false;
        Phone.sleep(500);
    }

    @After
    public void backToTheMainMenu() {
        leaveMatch();
    }

    @Test
    public void aStartedMatchHasTwelveSkatersAPuckAndARinkAndItsClockRunsDown() throws Exception {
        AppNHL2007 app = Phone.app;
        // settings[8] = 0 gives the shortest period, checked below as 2 minutes.
        app.settings[8] = 0;
        MatchScene m = startQuickMatch(true);

        // The rink first, its two nets, the puck on layer 4 and six skaters a side.
        assertSame(m.rink, m.children.elementAt(0));
        // Positions and sizes are fixed point with 12 fraction bits, so >> 12 gives pixels. The
        // rink is 208 x 416 px, and its centre is (104 << 12, 208 << 12).
        assertEquals(208, m.rink.getWidth() >> 12);
        assertEquals(416, m.rink.getHeight() >> 12);
        assertEquals(2, m.rink.handlerCount);
        assertTrue(m.rink.handlers[0].facingRight);
        // handlers[0] is the net above the centre line and handlers[1] the net below it.
        assertTrue(m.rink.handlers[0].y < 208 << 12 && m.rink.handlers[1].y > 208 << 12);
        assertTrue(contains(m, m.rink.handlers[0]) && contains(m, m.rink.handlers[1]));
        assertSame(PhysicsBody.class, m.puck.getClass());
        assertEquals(4, m.puck.layer);
        assertTrue(contains(m, m.puck));
        int skaters = 0;
        for (int i = 0; i < m.children.size; i++) {
            if (m.children.elementAt(i) instanceof Player2) {
                skaters++;
            }
        }
        assertEquals(12, skaters);
        for (CoachingAi team : new CoachingAi[] {m.homeTeam, m.awayTeam}) {
            assertEquals(6, team.playerCount);
            assertSame(team == m.homeTeam ? m.awayTeam : m.homeTeam, team.opponent);
            for (int i = 0; i < 6; i++) {
                Player2 p = team.players[i];
                assertTrue(contains(m, p));
                assertSame(team, p.team);
                assertEquals(i, p.index);
                assertEquals(team.slotTable[team.currentLine][i], p.slot);
                assertEquals(team == m.homeTeam ? 1 : 2, p.layer);
                assertEquals("only the goalie has flag 0x10000000", i == 5, (p.flags & 0x10000000) != 0);
            }
            assertEquals(6, team.playbook.kind[team.players[5].slot]);
        }
        // The XOR keeps only the bits where the two teams differ, so bit 0x40 is set on exactly
        // one team.
        assertTrue("one team attacks up", ((m.homeTeam.flags ^ m.awayTeam.flags) & 0x40) != 0);

        // The HUD shows the codes, the scores and the clock; the ticker is registered.
        assertSame(m.hud, app.matchOverlay);
        assertTrue(app.actors.contains(m.hud) && app.actors.contains(m.ticker));
        assertEquals(cstring(m.homeTeam.teamCode), hud(10));
        assertEquals(cstring(m.awayTeam.teamCode), hud(20));
        assertEquals("0", hud(11));
        assertEquals("0", hud(21));
        assertEquals(1, m.period);
        // 120 << 12 = 491520, which is 120 s in the same fixed point.
        assertEquals("the shortest period: 2 minutes", 120 << 12, m.periodLength);

        // The picture at the faceoff set-up: the rink's centre line, the nets and the skaters are
        // where the match puts them, under the HUD band.
        Phone.waitFor("the camera on the dot at the set-up", () -> m.phase == 1024 && Math.abs((m.y >> 12) + 208 - 110) < 8);
        freeze();
        Image frame = app.canvas.backBuffer;
        save(frame, "target/match.png");
        int camX = m.x >> 12;
        int camY = m.y >> 12;
        // Rows under 20 are the HUD band and rows from 190 are off the rink view, so the row is
        // only checked between them.
        int line = 204 + camY;
        assertTrue("the centre line is on screen", line > 20 && line < 190);
        int red = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            // Counting more than 100 pixels of the exact line colour tells a drawn line from a
            // stray pixel of a skater.
            red += pixel(frame, x, line) == 0xd21e1e ? 1 : 0;
        }
        assertTrue("the centre line is drawn: " + red + " px", red > 100);
        for (int i = 0; i < 2; i++) {
            SteeringBehavior net = m.rink.handlers[i];
            int y = (net.y >> 12) + camY;
            if (y > 20 && y < 190) {
                assertEquals(0xc81e1e, pixel(frame, (net.x >> 12) + camX, y));
            }
        }
        int checked = 0;
        for (int t = 0; t < 2; t++) {
            CoachingAi team = t == 0 ? m.homeTeam : m.awayTeam;
            for (int i = 0; i < 5; i++) {
                Player2 p = team.players[i];
                int x = (p.x >> 12) + camX;
                // Samples 6 px above the skater's anchor. alone() leaves out skaters whose picture
                // may overlap another's.
                int y = (p.y >> 12) + camY - 6;
                if (x > 8 && x < 168 && y > 24 && y < 180 && alone(m, p)) {
                    int colour = pixel(frame, x, y);
                    // Each team is accepted in either of two shades.
                    int[] team1 = t == 0 ? new int[] {0x2850dc, 0x142878} : new int[] {0xdc2828, 0x781414};
                    assertTrue("skater " + t + "/" + i + " drawn at his place: " + Integer.toHexString(colour),
                            colour == team1[0] || colour == team1[1]);
                    checked++;
                }
            }
        }
        assertTrue("some skaters are on screen: " + checked, checked >= 3);
        assertEquals("the HUD band", 0, pixel(frame, 60, 6));
        thaw();

        // The clock runs once the puck is dropped, and the HUD follows it.
        Phone.waitFor("the drop", () -> m.phase == 32);
        int before = m.periodClock;
        Phone.sleep(1300);
        freeze();
        int now = m.periodClock;
        // 1.3 s of real time must take at least 1 s (1 << 12) off the clock. The clock must also
        // still be above 100 s, so it has not jumped.
        assertTrue("the clock runs down: " + before + " -> " + now, now < before - (1 << 12) && now > 100 << 12);
        int seconds = now >> 12;
        // HUD children 41, 43 and 44 show minutes, tens of seconds and seconds. 95 s shows "1",
        // "3" and "5".
        assertEquals(String.valueOf(seconds / 60), hud(41));
        assertEquals(String.valueOf(seconds % 60 / 10), hud(43));
        assertEquals(String.valueOf(seconds % 10), hud(44));
        thaw();
    }

    @Test
    public void aFaceoffEndsWithOneSkaterHoldingThePuck() {
        AppNHL2007 app = Phone.app;
        MatchScene m = startQuickMatch(false);

        // The set-up: the two centres crouch at the dot, the others at their spots.
        Phone.waitFor("the set-up", () -> m.phase == 1024);
        freeze();
        Player2 home = m.homeTeam.players[0];
        Player2 away = m.awayTeam.players[0];
        assertEquals(65537, home.state);
        assertEquals(65537, away.state);
        assertNull(m.puckHolder);
        assertEquals(104 << 12, m.puck.x);
        assertEquals(208 << 12, m.puck.y);
        for (CoachingAi team : new CoachingAi[] {m.homeTeam, m.awayTeam}) {
            // The 0x40 team's spots are mirrored through the centre line. With a FORM_Y of 3, a
            // skater stands at 241 for that team and at 175 for the other.
            int side = (team.flags & 0x40) != 0 ? 1 : -1;
            for (int i = 0; i < 6; i++) {
                Player2 p = team.players[i];
                assertEquals(104 + 11 * MatchScene.FORM_X[i], p.x >> 12);
                assertEquals(208 + 11 * side * MatchScene.FORM_Y[i], p.y >> 12);
            }
        }

        thaw();

        // The drop: one centre has it, at his stick, and play is on.
        Phone.waitFor("the drop", () -> m.phase == 32);
        Player2 holder = m.puckHolder;
        assertTrue("a centre won it", holder == home || holder == away);
        // Stats column 8 counts the faceoff for both centres, and column 9 only for the one who
        // won it.
        assertEquals(1, home.team.stats[home.slot][8]);
        assertEquals(1, away.team.stats[away.slot][8]);
        assertEquals(1, holder.team.stats[holder.slot][9]);
        freeze();
        assertSame(holder, m.puckHolder);
        // The puck must sit within 7 px of the holder on each axis.
        assertTrue(Math.abs(m.puck.x - holder.x) <= 7 << 12 && Math.abs(m.puck.y - holder.y) <= 7 << 12);
        thaw();
    }

    @Test
    public void theUsersKeysMoveTheSelectedSkater() {
        AppNHL2007 app = Phone.app;
        MatchScene m = startQuickMatch(true);
        Phone.waitFor("the drop", () -> m.phase == 32);
        Phone.waitFor("a skater of the user's", () -> m.selectedPlayer != null && m.selectedPlayer.team == m.homeTeam);
        assertTrue("the user steers", m.hasFlag(0x200));

        // Each entry is a key and the expected sign of movement in x and y; 0 leaves that axis
        // unchecked. '3' moves up-right and '7' down-left, as in skateToThePuck's table.
        int[][] keys = {{Phone.RIGHT, 1, 0}, {'3', 1, -1}, {Phone.UP, 0, -1}, {'7', -1, 1}, {Phone.LEFT, -1, 0},
                {Phone.DOWN, 0, 1}};
        for (int[] key : keys) {
            // (the selection may pass to a teammate who takes the puck: then steer him)
            boolean moved = false;
            for (int attempt = 0; attempt < 3 && !moved; attempt++) {
                Player2 p = m.selectedPlayer;
                int x = p.x;
                int y = p.y;
                app.canvas.keyPressed(key[0]);
                long end = System.currentTimeMillis() + 2000;
                // Gives up on this skater as soon as the selection passes, then steers the new
                // one.
                while (!moved && m.selectedPlayer == p && System.currentTimeMillis() < end) {
                    // A move counts once it goes more than 3 px the expected way on every checked
                    // axis.
                    moved = (key[1] == 0 || (p.x - x) * key[1] > 3 << 12) && (key[2] == 0 || (p.y - y) * key[2] > 3 << 12);
                    Phone.sleep(20);
                }
                app.canvas.keyReleased(key[0]);
            }
            assertTrue("key " + key[0] + " moves the skater " + key[1] + "," + key[2], moved);
        }
    }

    @Test
    public void aHardShotFromTheSlotToTheSideAwayFromTheGoalieGoesInAndRaisesTheScoreAndTheHud() {
        AppNHL2007 app = Phone.app;
        MatchScene m = startQuickMatch(true);
        CoachingAi up = m.homeTeam;
        Player2 goalie = up.opponent.players[5];
        SteeringBehavior net = m.rink.handlers[0];

        // The user's centre takes the drop and skates into the high slot left of the net (the
        // others are out of the play); the goalie stands where his own steering puts him; the
        // centre charges and the full charge lets the shot go, its aim drawn toward the right
        // post, away from the goalie. (A shot he stops: he freezes the puck, and from the next
        // faceoff the user tries again.)
        for (int attempt = 0; attempt < 3 && up.score == 0; attempt++) {
            Player2 shooter = winFaceoff(m);
            freeze();
            // The shooter is set still at (84, 140), left of the top net. Every other skater is
            // moved away from the shot: the opponents to row 380, the teammates to the centre
            // line.
            shooter.setPosition(84 << 12, 140 << 12, 0);
            shooter.velocityX = 0;
            shooter.velocityY = 0;
            for (int i = 0; i < 5; i++) {
                up.opponent.players[i].setPosition((30 + i * 30) << 12, 380 << 12, 0);
                if (up.players[i] != shooter) {
                    up.players[i].setPosition((30 + i * 30) << 12, 208 << 12, 0);
                }
            }
            thaw();
            Phone.sleep(500);
            // The goalie is in place once he stands exactly on the point held in spare[0] and
            // spare[1].
            Phone.waitFor("the goalie in place", () -> goalie.x == goalie.spare[0] && goalie.y == goalie.spare[1]);
            assertTrue("the goalie stands between the shooter and the net", goalie.x > 84 << 12 && goalie.x < net.x);
            // The random source is swapped only for the shot. It is then set to a seeded
            // Random(1), so later play does not follow the shot's values.
            app.random = MatchMenuTest.pinned(17 << 12);
            app.canvas.keyPressed('0');
            // '0' is held until the puck leaves the shooter, which lets the charge fill.
            Phone.waitFor("the shot", () -> m.puckHolder != shooter);
            app.canvas.keyReleased('0');
            app.random = new java.util.Random(1);
            Phone.waitFor("a goal or a save", () -> up.score > 0 || m.puckHolder != null);
        }
        assertEquals(1, up.score);
        assertEquals(0, up.opponent.score);
        assertEquals("1", hud(11));
        assertEquals("0", hud(21));
        assertEquals(1, up.teamCounters[0][0]);
        assertEquals("goals against the goalie", 1, up.opponent.stats[goalie.slot][7]);
        // These tests use these phases: 1024 for the faceoff set-up, 32 for play, 4096 after a
        // goal, 65536 for a shootout attempt and 131072 after the final whistle.
        assertEquals(4096, m.phase);

        // Then a faceoff at centre.
        Phone.waitFor("the faceoff", () -> m.phase == 1024);
        assertEquals(104 << 12, m.anchorX);
        assertEquals(208 << 12, m.anchorY);
        assertNull(m.puckHolder);
    }

    @Test
    public void aPassChangesThePuckCarrier() {
        AppNHL2007 app = Phone.app;
        MatchScene m = startQuickMatch(true);
        CoachingAi user = m.homeTeam;

        // FIRE at once wins the faceoff (the other centre is slower); FIRE with the puck passes it
        // to the team's receiver, who is selected at once, and a teammate takes it. (An opponent
        // may cut a pass or check the passer first: then the period is ended to try again from
        // the next faceoff.)
        boolean passed = false;
        for (int attempt = 0; attempt < 4 && !passed; attempt++) {
            if (attempt > 0) {
                // A failed attempt ends the period, and FIRE closes its box, so the next faceoff
                // starts fresh.
                endPeriod(m);
                Phone.press(Phone.FIRE);
            }
            Player2 centre = winFaceoff(m);
            assertSame(user, centre.team);
            assertSame(centre, m.selectedPlayer);
            // Waits until chaseDist names a teammate other than the centre, or until the centre
            // has lost the puck.
            Phone.waitFor("a receiver", () -> m.puckHolder != centre || user.chaseDist >= 0 && user.chaseDist != centre.index);
            if (m.puckHolder != centre) {
                continue;
            }
            app.canvas.keyPressed(Phone.FIRE);
            Phone.waitFor("the pass", () -> m.puckHolder != centre);
            app.canvas.keyReleased(Phone.FIRE);
            // Gives the selection time to move to the receiver before it is checked.
            Phone.sleep(50);
            if (m.selectedPlayer == centre) {
                // checked off the puck before the pass went
                continue;
            }
            assertSame("the receiver is selected", user, m.selectedPlayer.team);
            skateToThePuck(m);
            Phone.waitFor("the pass to arrive", () -> m.puckHolder != null);
            passed = m.puckHolder.team == user && m.puckHolder != centre;
        }
        assertTrue("a teammate took a pass", passed);
        assertSame(m.puckHolder, m.selectedPlayer);
        assertTrue(user.receivers.size() > 0);
    }

    @Test
    public void theClockReachingZeroShowsTheIntermissionBoxAndPeriodTwoStartsWithTheDirectionsSwapped() {
        AppNHL2007 app = Phone.app;
        app.settings[8] = 0;
        MatchScene m = startQuickMatch(true);
        CoachingAi up = (m.homeTeam.flags & 0x40) != 0 ? m.homeTeam : m.awayTeam;

        endPeriod(m);
        SwapTask box = (SwapTask) Phone.top();
        assertNotSame(32, m.phase);
        assertEquals(0, m.periodClock);
        assertEquals(1, m.period);
        assertEquals(cstring(m.homeTeam.teamCode), Phone.text(Phone.child(10)));
        assertEquals(cstring(m.awayTeam.teamCode), Phone.text(Phone.child(20)));
        // The period text has its first placeholder (% and one character) replaced by the period
        // number.
        assertEquals(text(app, 352).replaceFirst("%.", "1"), Phone.text(Phone.child(80)));
        int clock = m.periodClock;
        Phone.sleep(300);
        // The clock must not change while the box is up.
        assertEquals("the match waits under the box", clock, m.periodClock);

        // Closing it: period 2, the clock reset, the other team attacks up, a faceoff at centre.
        Phone.press(Phone.FIRE);
        Phone.waitFor("period 2", () -> m.period == 2 && !app.actors.contains(box));
        assertEquals(120 << 12, m.periodClock);
        // Closing the box moves flag 0x40 to the other team, which swaps the ends.
        assertEquals(0, up.flags & 0x40);
        assertEquals(0x40, up.opponent.flags & 0x40);
        assertEquals(1024, m.phase);
        assertEquals(208 << 12, m.puck.y);
        assertTrue("the team attacking up lines up below centre", up.opponent.players[3].y > 208 << 12);
        assertTrue(up.players[3].y < 208 << 12);
        Phone.waitFor("the drop", () -> m.phase == 32);
    }

    @Test
    public void packedScoresHoldTheScoreAfterEachPeriod() {
        AppNHL2007 app = Phone.app;
        app.settings[8] = 0;
        MatchScene m = startQuickMatch(false);
        CoachingAi first = (m.homeTeam.flags & 0x40) != 0 ? m.homeTeam : m.awayTeam;
        CoachingAi second = first.opponent;

        // Period 1: a goal in the top net, for the team attacking up.
        shootIntoNet(m, 0);
        endPeriod(m);
        assertEquals(1, first.packedScores);
        assertEquals(0, second.packedScores);
        assertEquals(first == m.homeTeam ? "1" : "0", Phone.text(Phone.child(11)));
        assertEquals(first == m.homeTeam ? "0" : "1", Phone.text(Phone.child(21)));
        Phone.press(Phone.FIRE);

        // Period 2: the ends are swapped, so the same team now scores in the bottom net.
        Phone.waitFor("period 2", () -> m.period == 2);
        shootIntoNet(m, 1);
        assertEquals(2, first.score);
        assertEquals("2", hud(first == m.homeTeam ? 11 : 21));
        endPeriod(m);
        // packedScores keeps one byte per period, holding the score after that period. Here 1 | 2
        // << 8 = 513: byte 0 is 1 after period 1, byte 1 is 2 after period 2.
        assertEquals("byte period-1 = the score after the period", 1 | 2 << 8, first.packedScores);
        assertEquals(0, second.packedScores);
        // Children 12 and 22 show the goals of period 2 alone, not the running total of 2.
        assertEquals("per-period goals in the box", first == m.homeTeam ? "1" : "0", Phone.text(Phone.child(12)));
        assertEquals(first == m.homeTeam ? "0" : "1", Phone.text(Phone.child(22)));
        Phone.press(Phone.FIRE);
        Phone.waitFor("period 3", () -> m.period == 3);
    }

    @Test
    public void aTieGoesToOvertimeThenAShootoutAndTheFinalWhistleShowsTheStarsAndTheMainMenu() throws Exception {
        AppNHL2007 app = Phone.app;
        app.settings[8] = 0;
        // settings[10] = 1 lets a tie after overtime go to a shootout.
        app.settings[10] = 1;
        MatchScene m = startQuickMatch(true);

        // (periods 1 and 2 pass as in the test above)
        Phone.waitFor("the set-up", () -> m.phase == 1024);
        freeze();
        // Jumps to period 3 while the loop is frozen, so no frame sees a half-changed scene.
        m.period = 3;
        thaw();

        // A third period without a goal, then overtime.
        endPeriod(m);
        assertEquals(3, m.period);
        assertFalse(m.finished);
        Phone.press(Phone.FIRE);
        Phone.waitFor("overtime", () -> m.period == 4 && !(Phone.top() instanceof SwapTask));
        assertEquals(120 << 12, m.periodClock);
        endPeriod(m);
        // For overtime the placeholder holds text 128 instead of a number.
        assertEquals("the box names overtime", text(app, 352).replaceFirst("%.", text(app, 128)), Phone.text(Phone.child(80)));
        assertFalse(m.finished);

        // Still tied with settings[10] on: the shootout, one shooter against the goalie.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the shootout", () -> m.period == 5 && m.phase == 65536);
        freeze();
        Player2 shooter = m.activeSkater;
        assertSame(m.homeTeam, shooter.team);
        assertSame(shooter, m.puckHolder);
        assertSame("the user shoots", shooter, m.selectedPlayer);
        assertEquals(1, shooter.extra & 1);
        assertEquals(1, m.awayTeam.players[5].extra & 1);
        assertEquals(0, m.challengeStep);
        for (int i = 0; i < 12; i++) {
            Player2 p = i < 6 ? m.homeTeam.players[i] : m.awayTeam.players[i - 6];
            // Flag 2 is set on the shooter and the opposing goalie alone.
            assertEquals("only the shooter and the goalie are out", p == shooter || p == m.awayTeam.players[5], p.hasFlag(2));
        }
        thaw();

        // The attempts alternate until one side is ahead; the user shoots with 0.
        int attempts = 0;
        // The loop stops after 30 attempts so a shootout that never ends cannot hang the test.
        while (!m.finished && attempts < 30) {
            Player2 now = m.activeSkater;
            if (now != null && now.team == m.homeTeam && m.puckHolder == now) {
                app.canvas.keyPressed('0');
                Phone.sleep(250);
                app.canvas.keyReleased('0');
            }
            Phone.waitFor("the attempt to end", () -> m.finished || m.activeSkater != now);
            attempts++;
        }
        assertTrue(m.finished);
        // (the stars are picked after the final whistle, before the final box shows)
        Phone.waitFor("the final box", () -> Phone.top() instanceof SwapTask && Phone.idle());
        int[] so = m.shootout;
        // The side that shoots first may be one turn ahead, never more.
        assertTrue("turns alternate: " + so[0] + "/" + so[1], so[0] == so[1] || so[0] == so[1] + 1);
        assertEquals("one goal for the shootout's winner", 1, Math.abs(m.homeTeam.score - m.awayTeam.score));
        if (so[2] != so[3]) {
            assertEquals(m.homeTeam.score > m.awayTeam.score, so[2] > so[3]);
        }
        assertEquals(131072, m.phase);
        assertNotNull(m.selectedPlayer);

        // The three stars, from the players' stats: no player outside them has a better star score.
        int[] stars = app.threeStars.clone();
        int last = Integer.MAX_VALUE;
        for (int star : stars) {
            // A star is packed in an int: the sign bit marks a home player and the low 31 bits are
            // his index. 0x80000003 is home player 3.
            CoachingAi team = star < 0 ? m.homeTeam : m.awayTeam;
            int score = team.getStarScore(star & 0x7fffffff);
            assertTrue(score <= last);
            last = score;
            // The low byte of stats column 6 is 1 for a player who was picked as a star.
            assertEquals("picked once", 1, team.stats[star & 0x7fffffff][6] & 0xff);
        }
        for (CoachingAi team : new CoachingAi[] {m.homeTeam, m.awayTeam}) {
            for (int p = 0; p < team.playbook.count; p++) {
                assertTrue("no better player left out", isStar(stars, team == m.homeTeam, p) || team.getStarScore(p) <= last);
            }
        }

        // The final box with the stars' names; closing it ends the match and shows the main menu.
        assertEquals(text(app, 65), Phone.text(Phone.child(80)));
        for (int i = 0; i < 3; i++) {
            CoachingAi team = stars[i] < 0 ? m.homeTeam : m.awayTeam;
            assertEquals(cstring(team.playbook.extra[stars[i] & 0x7fffffff]), Phone.text(Phone.child(60 + i)));
            assertEquals(cstring(team.teamCode), Phone.text(Phone.child(70 + i)));
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.topId() == 737283 && Phone.idle());
        assertNull(app.match);
        assertNull(app.matchOverlay);
        assertFalse(app.actors.contains(m.ticker));
        // A finished match leaves no saved game to resume.
        assertFalse("no match to resume", app.hasSavedGame(0));
    }

    @Test
    public void aBodyGlancingOffAStillOneDoesNotSpeedEitherUp() {
        // (issue 22) the two exchange their normal speeds: (100, 100) against a still body to its right
        PhysicsBody a = new PhysicsBody(1, 0, 0);
        PhysicsBody b = new PhysicsBody(1, 0, 0);
        a.radius = b.radius = 5 << 12;
        // Centres 8 px apart with radii of 5 px overlap, and the normal lies along x. a's x speed
        // of 100 passes to b and the y speed of 100 stays with a, within 1 px.
        b.x = 8 << 12;
        a.velocityX = a.velocityY = 100 << 12;
        a.collide(b);
        assertEquals(0, a.velocityX >> 12, 1);
        assertEquals(100, a.velocityY >> 12, 1);
        assertEquals(100, b.velocityX >> 12, 1);
        assertEquals(0, b.velocityY >> 12, 1);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Main menu, quick match (answering No if it offers to continue a saved match), the matchup
     * screen and the side menu: home is the right-hand side.
     */
    static MatchScene startQuickMatch(boolean home) {
        AppNHL2007 app = Phone.app;
        Phone.select(1);
        Phone.press(Phone.FIRE);
        // The quick match opens either the matchup screen (2138117) or the continue prompt (menu
        // title 146). On the prompt, entry 2 answers No.
        Phone.waitFor("the matchup screen", () -> Phone.topId() == 2138117 || continuePrompt() && Phone.idle());
        if (Phone.topId() != 2138117) {
            Phone.select(2);
            Phone.pressUntil(Phone.FIRE, 2138117);
        }
        Phone.pressUntil(Phone.FIRE, 958549);
        Phone.select(home ? 1 : 0);
        // Hold FIRE for 60 ms so the press lands on a frame.
        app.canvas.keyPressed(Phone.FIRE);
        Phone.sleep(60);
        app.canvas.keyReleased(Phone.FIRE);
        Phone.waitFor("the match", () -> app.match != null && app.match.ticker != null && app.match.hud != null && Phone.idle());
        // Flag 0x400 is set only when the user took the home side.
        assertEquals(home, app.match.hasFlag(0x400));
        return app.match;
    }

    static boolean continuePrompt() {
        return Phone.top() instanceof Menu && ((Menu) Phone.top()).menuTitleId == 146;
    }

    /**
     * After a test: a match still running is ended and the main menu shown. (If the phone is stuck
     * after a failed test, it is booted again, so that the failure does not spread.)
     */
    static void leaveMatch() {
        AppNHL2007 app = Phone.app;
        GameCanvas.paused = false;
        // Only acts when a match runs or something other than the main menu is on top.
        if (app.match != null || Phone.topId() != 737283) {
            try {
                freeze();
                app.notifyApp(null, 1001, null, 0);
                app.requestMainMenu();
                thaw();
                Phone.waitFor("the main menu", () -> Phone.topId() == 737283 && Phone.idle() && app.match == null);
            } catch (AssertionError stuck) {
                thaw();
                app.running = false;
                Phone.sleep(500);
                Phone.boot();
                Phone.pressUntil(Phone.FIRE, 737283);
            }
        }
    }

    /** Stops the game loop between two frames (the loop skips its frames while the canvas is paused). */
    static void freeze() {
        GameCanvas.paused = true;
        // The 150 ms let a frame already under way finish before the test reads the scene.
        Phone.sleep(150);
    }

    static void thaw() {
        GameCanvas.paused = false;
    }

    /** Presses FIRE as the faceoff starts; the user's centre takes the drop. */
    static Player2 winFaceoff(MatchScene m) {
        // FIRE is only sent while clockTime is under 300, early in the set-up.
        Phone.waitFor("a faceoff", () -> m.phase == 1024 && m.clockTime < 300);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the drop", () -> m.phase == 32 && m.puckHolder != null);
        return m.puckHolder;
    }

    /** The user steers his selected skater at the loose puck (with the eight direction keys) until someone has it. */
    static void skateToThePuck(MatchScene m) {
        AppNHL2007 app = Phone.app;
        int held = 0;
        long end = System.currentTimeMillis() + 4000;
        while (m.puckHolder == null && System.currentTimeMillis() < end) {
            Player2 p = m.selectedPlayer;
            int dx = (m.puck.x - p.x) >> 12;
            int dy = (m.puck.y - p.y) >> 12;
            // A 2 px dead zone keeps the skater from hunting back and forth on top of the puck.
            int sx = dx > 2 ? 1 : dx < -2 ? -1 : 0;
            int sy = dy > 2 ? 1 : dy < -2 ? -1 : 0;
            // The keypad grid is indexed by the y sign for the row and the x sign for the column.
            // The centre 0 means no key.
            int[][] keys = {{'1', Phone.UP, '3'}, {Phone.LEFT, 0, Phone.RIGHT}, {'7', Phone.DOWN, '9'}};
            int key = keys[sy + 1][sx + 1];
            // Keys are released and pressed only when the direction changes, so a key stays held
            // between steps.
            if (key != held) {
                if (held != 0) {
                    app.canvas.keyReleased(held);
                }
                if (key != 0) {
                    app.canvas.keyPressed(key);
                }
                held = key;
            }
            Phone.sleep(30);
        }
        // Never leaves a key held after the loop.
        if (held != 0) {
            app.canvas.keyReleased(held);
        }
    }

    /**
     * Waits for a loose puck in play, then puts it just in front of net i, moving into its mouth,
     * and waits for the goal.
     */
    static void shootIntoNet(MatchScene m, int i) {
        SteeringBehavior net = m.rink.handlers[i];
        int total = m.homeTeam.score + m.awayTeam.score;
        // Up to 10 tries, stopping as soon as the total goes up by one.
        for (int attempt = 0; attempt < 10 && m.homeTeam.score + m.awayTeam.score == total; attempt++) {
            // (the user takes the faceoff and shoots at once: the puck is loose sooner)
            Phone.waitFor("play or a faceoff", () -> m.phase == 32 || m.phase == 1024);
            if (m.phase == 1024 && m.hasFlag(0x200)) {
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor("play", () -> m.phase == 32);
            // Shooting at once loosens the puck sooner.
            if (m.puckHolder != null && m.puckHolder == m.selectedPlayer) {
                Phone.press('0');
            }
            Phone.waitFor("a loose puck in play", () -> m.phase == 32 && m.puckHolder == null);
            freeze();
            // Checked again after freezing, because play may have moved on between the wait and
            // the freeze.
            if (m.phase == 32 && m.puckHolder == null) {
                // For net 0 the puck starts 3 px past bounds[3] and moves up at 200 px/s; for net
                // 1 it starts 3 px before bounds[1] and moves down.
                int mouth = i == 0 ? net.bounds[3] + (3 << 12) : net.bounds[1] - (3 << 12);
                m.puck.setPosition(net.x, mouth, 0);
                m.puck.velocityX = 0;
                m.puck.velocityY = i == 0 ? -200 << 12 : 200 << 12;
                m.shotPlayer = null;
            }
            thaw();
            Phone.sleep(300);
        }
        assertEquals("a goal", total + 1, m.homeTeam.score + m.awayTeam.score);
    }

    /** Sets the clock of the running period to its last moment and waits for the box. */
    static void endPeriod(MatchScene m) {
        if (m.phase == 1024 && m.hasFlag(0x200)) {
            // (FIRE takes the faceoff: the drop comes sooner)
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("play", () -> m.phase == 32);
        freeze();
        // A clock of 1 (1/4096 s) runs out on the next tick and ends the period.
        m.periodClock = 1;
        thaw();
        Phone.waitFor("the box", () -> Phone.top() instanceof SwapTask && Phone.idle());
    }

    static boolean isStar(int[] stars, boolean home, int p) {
        for (int star : stars) {
            // A negative star belongs to the home team.
            if ((star < 0) == home && (star & 0x7fffffff) == p) {
                return true;
            }
        }
        return false;
    }

    static String text(AppNHL2007 app, int id) {
        return cstring(AppNHL2007.loadString(id));
    }

    static String hud(int id) {
        SceneGroup hud = Phone.app.matchOverlay;
        for (int i = 0; i < hud.children.size; i++) {
            Sprite2 child = (Sprite2) hud.children.elementAt(i);
            // stateA holds the HUD child's id.
            if (child.stateA == id) {
                return Phone.text(child);
            }
        }
        throw new AssertionError("the HUD has no child " + id);
    }

    static boolean contains(SceneGroup group, Object child) {
        for (int i = 0; i < group.children.size; i++) {
            if (group.children.elementAt(i) == child) {
                return true;
            }
        }
        return false;
    }

    /** No other skater and no net within 14 px of p, so its picture is its own. */
    private static boolean alone(MatchScene m, Player2 p) {
        for (int i = 0; i < m.children.size; i++) {
            Object o = m.children.elementAt(i);
            if (o != p && (o instanceof Player2 || o instanceof SteeringBehavior || o == m.puck)) {
                Sprite2 s = (Sprite2) o;
                // Within 14 px across and 22 px down, the two pictures may overlap.
                if (Math.abs(s.x - p.x) < 14 << 12 && Math.abs(s.y - p.y) < 22 << 12) {
                    return false;
                }
            }
        }
        return true;
    }

    static int pixel(Image frame, int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static void save(Image frame, String path) throws Exception {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, rgb, 0, w);
        File file = new File(path);
        // Creates target/ when it is missing.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    static String cstring(byte[] bytes) {
        int length = 0;
        // The string stops at the first zero byte or at the array's end.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length);
    }
}
