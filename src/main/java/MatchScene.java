import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The match on the ice: the rink, the puck, two teams of six skaters, the clock and the rules.
 * Positions are 20.12 fixed point; the rink is 208 x 416 px, centre (104, 208), blue lines at 152
 * and 264 px, goal lines at 56 and 360 px. The team with flag 0x40 attacks up (rink.handlers[0]).
 */
public class MatchScene extends SceneGroup {

	// resources (tools/make_resources.py, match section): (size << 12) | file
	public static final int RINK_MAP = 16826668;
	public static final int RINK_TILES = 4243757;
	public static final int SKATER = 7459118;
	public static final int GOALIE = 3977519;
	public static final int PUCK = 532784;
	public static final int NET = 6349105;
	public static final int PALETTE_HOME = 246066;
	public static final int PALETTE_AWAY = 246067;
	public static final int HUD = 737588;

	// faceoff spots by on-ice index (0 centre, 1/2 wings, 3/4 defence, 5 goalie), in 11 px steps
	// from the dot; y counts toward the own net
	public static final int[] FORM_X = {0, -3, 3, -2, 2, 0};
	public static final int[] FORM_Y = {1, 2, 2, 5, 5, 13};
	// where the carried puck sits, by facing (0 = up, clockwise)
	public static final int[] STICK_X = {0, 1, 1, 1, 0, -1, -1, -1};
	public static final int[] STICK_Y = {-1, -1, 0, 1, 1, 1, 0, -1};

	public int homeId;
	public int awayId;
	public CoachingAi homeTeam;
	public CoachingAi awayTeam;
	public CoachingAi possessingTeam;

	public TileLayer rink;
	public PhysicsBody puck;
	public Sprite2 focusActor;
	public TimeDisplay hud;
	public ScrollList ticker;

	public Player2 puckHolder;
	public Player2 selectedPlayer;
	public Player2 shotPlayer;
	public Player2 activeSkater;
	public Player2 fightPlayerA;
	public Player2 fightPlayerB;
	// the last two of a team to hold the puck: scorer and assist
	public Player2 lastTouch;
	public Player2 prevTouch;
	// calls made by the skaters during a frame, handled after it
	public Player2 pendingVictim;
	public Player2 pendingOffender;
	// the centre who pressed first at a faceoff
	public Player2 firstPress;

	public int phase;
	public int period;
	public int periodLength;
	public int periodClock;
	public int clockTime;
	public int frameTime;
	public int phaseTimer;
	public boolean finished;
	public boolean boxShown;
	public boolean carrierTurn;
	public int challengeStep;
	public int rosterSide;
	public int idleSpeed;
	public int anchorX;
	public int anchorY;
	public int pendingZone;
	public int playerZone;

	// input latch, in Player2 flag bits
	public int inputFlags;

	public int[] fightFrom = new int[2];
	public int[] fightTo = new int[2];
	public int[] homeTarget = new int[2];
	public int[] awayTarget = new int[2];
	public int[] homeMatchGoals = new int[16];
	public int[] awayMatchGoals = new int[16];
	// penalty time left per skater (home 0..5, away 6..11), seconds 20.12
	public int[] boxTime = new int[12];
	// shootout: attempts home, away, goals home, away
	public int[] shootout = new int[4];

	// work buffers for the bodies
	public int[] scratchVector = new int[8];
	public int[] stateCounts = new int[8];
	public int[] boundingBox = new int[8];
	public int[] zoneTimes = new int[8];
	public int[] state = new int[8];


	public MatchScene (int home, int away, boolean homeControlled)
	{
		super();
		this.homeId = home;
		this.awayId = away;
		if (homeControlled) {
			this.flags |= 0x400;
		}
	}


	public int activate (int step)
	{
		AppNHL2007 app = AppNHL2007.instance;
		switch (step) {
		case 0:
			// the all-star game sets both teams before this runs
			if (this.homeTeam == null) {
				this.homeTeam = loadTeam(this.homeId);
			}
			if (this.awayTeam == null) {
				this.awayTeam = loadTeam(this.awayId);
			}
			// Both teams are prepared before home's 0x40 is set, since prepareTeam clears that
			// flag.
			prepareTeam(this.homeTeam, this.awayTeam);
			prepareTeam(this.awayTeam, this.homeTeam);
			this.homeTeam.flags |= 0x40;
			// This unloads only after prepareTeam has built both playbooks.
			app.unloadRoster();
			app.unloadGameData();
			// Steps run 0, 25, 50, 75, then the default case, which returns 100.
			return 25;

		case 25:
			// boards 8 px in, four corner arcs, the nets on the goal lines (mouths at 56 and 360 px)
			this.rink = new TileLayer(RINK_MAP, RINK_TILES, 0);
			this.rink.activate(0);
			// Boards sit at 8 and 200 px across and at 8 and 408 px down, in 20.12.
			this.rink.bounds3[0] = 8 << 12;
			this.rink.bounds3[1] = 8 << 12;
			this.rink.bounds3[2] = 200 << 12;
			this.rink.bounds3[3] = 408 << 12;
			for (int i = 0; i < 4; i++) {
				// Bit 0 of i picks x (44 or 164 px). i < 2 picks the top arc (y 44 px), otherwise
				// the bottom (y 372 px).
				this.rink.anchors[i][0] = this.rink.anchorLimits[i][0] = ((i & 1) == 0 ? 44 : 164) << 12;
				this.rink.anchors[i][1] = this.rink.anchorLimits[i][1] = (i < 2 ? 44 : 372) << 12;
			}
			this.rink.anchorCount = 4;
			addChild(this.rink);
			for (int i = 0; i < 2; i++) {
				SteeringBehavior net = new SteeringBehavior(NET);
				net.activate(0);
				net.facingRight = i == 0;
				// Nets sit at 51 and 365 px, 5 px behind the goal lines.
				net.setPosition(104 << 12, (i == 0 ? 51 : 365) << 12, 0);
				this.rink.handlers[i] = net;
				addChild(net);
			}
			this.rink.handlerCount = 2;
			this.puck = new PhysicsBody(PUCK, -1, -1);
			// The puck is on layer 4 and the teams on 1 and 2. overlaps tests only pairs on
			// different layers, so teammates never collide and the puck meets everyone.
			this.puck.layer = 4;
			// 8192 is 2 px.
			this.puck.radius = 8192;
			this.puck.activate(0);
			addChild(this.puck);
			this.focusActor = this.puck;
			return 50;

		case 50:
			for (int side = 0; side < 2; side++) {
				CoachingAi team = side == 0 ? this.homeTeam : this.awayTeam;
				for (int i = 0; i < 6; i++) {
					Player2 p = new Player2(i == 5 ? GOALIE : SKATER, side == 0 ? PALETTE_HOME : PALETTE_AWAY, 0);
					p.team = team;
					p.index = i;
					p.layer = 1 + side;
					p.flags |= 0x80;
					if (i == 5) {
						// 0x10000000 marks the goalie throughout the match.
						p.flags |= 0x10000000;
					}
					p.activate(0);
					addChild(p);
					team.players[i] = p;
					// the current line (column 5 is the goalie); CoachingAi gives them their legs
					p.slot = team.slotTable[team.currentLine][i];
				}
			}
			return 75;

		default:
			// penalty boxes on the left boards, bench doors on the right
			this.fightFrom[0] = this.fightTo[0] = 12 << 12;
			// Both bench doors are at x 196 px, home at y 196 and away at y 220. The boxes are at
			// x 12 px at the same heights: fightFrom for home, fightTo for away.
			this.homeTarget[0] = this.awayTarget[0] = 196 << 12;
			this.fightFrom[1] = this.homeTarget[1] = 196 << 12;
			this.fightTo[1] = this.awayTarget[1] = 220 << 12;
			this.rosterSide = app.seasonMode ? 3 : 0;
			// * binds before <<. A 5-minute period gives 300 << 12 = 1228800, in seconds 20.12.
			this.periodLength = app.getSetting(this.rosterSide < 3 ? 8 : 9) * 60 << 12;
			this.periodClock = this.periodLength;
			this.period = 1;
			this.idleSpeed = app.worldScale;
			setVisibleCapacity(16);
			this.layerIndex = app.getDefaultPrimaryLabel();
			TimeDisplay display = new TimeDisplay(HUD);
			display.homeTeam = this.homeTeam;
			display.awayTeam = this.awayTeam;
			if ((this.flags & 0x400) != 0) {
				display.flags |= 0x100;
			}
			app.matchOverlay = display;
			app.addActor(display);
			app.addActor(new ScrollList());
			// The first faceoff needs the players created in step 50.
			faceoff();
			return 100;
		}
	}


	private CoachingAi loadTeam (int id)
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (app.seasonMode && app.league != null && app.league.teams[id] != null) {
			return app.league.teams[id];
		}
		// The user's coaching and lines come back from coaching.sav; other teams get their defaults.
		CoachingAi team = app.createTeam(id);
		team.loadProgress();
		return team;
	}


	private void prepareTeam (CoachingAi team, CoachingAi other)
	{
		team.computeFormation(true, true);
		team.resetStats();
		team.opponent = other;
		team.playerCount = 6;
		team.assignedCount = 0;
		team.flags &= ~0x40;
	}


	public void update (int ms)
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (this.boxShown) {
			// updates stop while the final box is up: it has closed
			leave();
			return;
		}
		// Frame time is in seconds 20.12: 40 ms gives 163.
		this.frameTime = (ms << 12) / 1000;
		// clockTime counts ms since the last faceoff, which resets it.
		this.clockTime += ms;
		// The coaching runs before the players move, so its states apply in this frame.
		this.homeTeam.update(ms);
		this.awayTeam.update(ms);
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			if ((p.flags & 2) != 0) {
				p.handleEvent(p, 102, null, 0);
			}
		}
		if (this.selectedPlayer != null && (this.flags & 0x200) != 0) {
			// The user's latched keys replace the selected skater's input bits 0x3f800.
			this.selectedPlayer.flags = (this.selectedPlayer.flags & ~0x3f800) | this.inputFlags;
		}
		super.update(ms);
		// This runs after the bodies have moved, so the carried puck follows the carrier's new
		// position.
		puckToStick();

		// Calls made during the frame are handled once here. An offender means a penalty; a victim
		// alone means a penalty shot, and only in play.
		if (this.pendingOffender != null) {
			callPenalty(this.pendingVictim, this.pendingOffender);
		} else if (this.pendingVictim != null && this.phase == 32) {
			tell(456, this.pendingVictim);
			penaltyShot(this.pendingVictim);
		}
		// A call not acted on is dropped, not carried to the next frame.
		this.pendingVictim = null;
		this.pendingOffender = null;

		switch (this.phase) {
		case 1024:
			// the drop: both centres pressed, or the press window is over; the first to press
			// wins, and the computer's centre is not quicker than 600 ms
			if (this.firstPress == null) {
				Player2 a = centre(this.homeTeam);
				Player2 b = centre(this.awayTeam);
				// A computer centre counts as pressing only 600 ms after the faceoff began.
				boolean pressA = (a.flags & 0x800000) != 0 && (a == this.selectedPlayer || this.clockTime >= 600);
				boolean pressB = (b.flags & 0x800000) != 0 && (b == this.selectedPlayer || this.clockTime >= 600);
				if (pressA != pressB) {
					this.firstPress = pressA ? a : b;
				}
			}
			// The puck drops 1250 ms after the faceoff at the latest.
			if (this.clockTime > 1250 || (centre(this.homeTeam).flags & centre(this.awayTeam).flags & 0x800000) != 0) {
				dropPuck();
			}
			break;

		case 32:
			// a goalie who holds the puck for three seconds freezes it
			if (this.puckHolder != null && (this.puckHolder.flags & 0x10000000) != 0) {
				this.phaseTimer -= ms;
				if (this.phaseTimer <= 0) {
					faceoff();
					break;
				}
			}
			// The period clock is in seconds 20.12 and runs only in phase 32.
			this.periodClock -= this.frameTime;
			for (int i = 0; i < 12; i++) {
				if (this.boxTime[i] > 0) {
					this.boxTime[i] -= this.frameTime;
					if (this.boxTime[i] <= 0) {
						Player2 p = player(i);
						// Bits 0x0a put him back on the ice.
						p.flags |= 0x0a;
						p.returnToFaceoff();
					}
				}
			}
			if (this.periodClock <= 0) {
				this.periodClock = 0;
				endPeriod();
			}
			break;

		case 4096:
		case 131072:
			this.phaseTimer -= ms;
			if (this.phaseTimer <= 0) {
				if (this.finished) {
					SwapTask box = new SwapTask(this.homeTeam, this.awayTeam, this.period, true);
					box.setTargets(app.threeStars);
					app.addActor(box);
					this.boxShown = true;
				} else if (this.period == 4) {
					endGame();
				} else {
					faceoff();
				}
			}
			break;

		case 65536:
			this.phaseTimer -= ms;
			// challengeStep 3 is a goal and 4 a touch by someone else. Otherwise the attempt ends
			// when phaseTimer runs out.
			if (this.challengeStep >= 3 || this.phaseTimer <= 0) {
				endAttempt();
			}
			break;
		}
		if (this.hud != null) {
			this.hud.setTimeDisplay(this.periodClock);
		}

		// camera on the puck, inside the rink (a little more at the ends for the HUD and ticker)
		int camX = AppNHL2007.max(0, AppNHL2007.min(this.puck.x - (app.getWidthFixed() >> 1), this.rink.getWidth() - app.getWidthFixed()));
		int camY = AppNHL2007.max(-98304, AppNHL2007.min(this.puck.y - (app.getHeightFixed() >> 1), this.rink.getHeight() - app.getHeightFixed() + 131072));
		// Each frame the camera closes a quarter of the remaining distance.
		this.x += (-camX - this.x) >> 2;
		this.y += (-camY - this.y) >> 2;

		// paint order by y; the rink stays first
		Object[] list = this.children.elements;
		// An insertion sort from index 2, with j stopping at 1, so index 0 (the rink) never moves.
		// Equal y keeps the existing order.
		for (int i = 2; i < this.children.size; i++) {
			Sprite2 child = (Sprite2) list[i];
			int j = i - 1;
			for (; j > 0 && ((Sprite2) list[j]).y > child.y; j--) {
				list[j + 1] = list[j];
			}
			list[j + 1] = child;
		}
	}


	// SceneGroup's pair loop, but the rink only gets its own test (PhysicsBody.overlaps casts
	// whatever it is given to PhysicsBody), and a skater and the puck only the skater's reach test
	public boolean overlaps (Sprite2 sprite)
	{
		for (int i = 0; i < this.visibleCount; i++) {
			Sprite2 a = this.visibleChildren[i];
			for (int j = i + 1; j < this.visibleCount; j++) {
				Sprite2 b = this.visibleChildren[j];
				// Every pair with the rink goes to the rink alone, whatever the layers.
				if (a == this.rink || b == this.rink) {
					this.rink.overlaps(a == this.rink ? b : a);
				} else if (a.layer != b.layer && (b == this.puck ? a.overlaps(b) : a == this.puck ? b.overlaps(a) : a.overlaps(b) || b.overlaps(a))) {
					// Both bodies get event 101, with the other as payload.
					a.handleEvent(a, 101, b, 0);
					b.handleEvent(b, 101, a, 0);
				}
			}
		}
		return true;
	}


	public void paint (Graphics g)
	{
		super.paint(g);
		// the user's skater is underlined; a carried puck is drawn at the stick
		Player2 p = this.selectedPlayer;
		if (p != null && (p.flags & 2) != 0 && (this.flags & 0x200) != 0) {
			g.setColor(0xffff00);
			// A 10 x 2 px bar just below the skater's position.
			g.fillRect((p.x + this.x >> 12) - 5, (p.y + this.y >> 12) + 1, 10, 2);
		}
		if (this.puckHolder != null) {
			g.setColor(0);
			g.fillRect((this.puck.x + this.x >> 12) - 1, (this.puck.y + this.y >> 12) - 1, 3, 3);
		}
	}


	public boolean handleEvent (Sprite2 sender, int event, Object payload, int count)
	{
		AppNHL2007 app = AppNHL2007.instance;
		switch (event) {
		case 1:
			if (app.match == this) {
				app.notifyApp(null, 1001, null, 0);
			}
			break;

		case 4:
		case 5:
			key(count, event == 4);
			break;

		case 152:
			this.ticker = (ScrollList) payload;
			break;

		case 5645:
			this.hud = (TimeDisplay) payload;
			break;

		case 8192:
			// a penalty call: sender the victim, payload the offender
			if (app.settings[11] != 0 && this.phase == 32 && (((Player2) payload).flags & 0x10400000) == 0) {
				this.pendingVictim = (Player2) sender;
				this.pendingOffender = (Player2) payload;
			}
			break;

		case 30000:
			released();
			break;

		case 1401:
			menuChoice((Menu) sender, count);
			break;

		case 1402:
			if (payload == app.matchMenu) {
				app.matchMenu = null;
			}
			break;

		case 1048576:
			// LineupPanel set the team's tactic to the line picked (-1 = cancelled): change to it
			this.flags &= ~0x200000;
			if (count >= 0) {
				userTeam().requestLineChange();
			}
			break;
		}
		return super.handleEvent(sender, event, payload, count);
	}


	// 2/4/6/8 and 1/3/7/9 steer, FIRE/5 passes or checks, 0 charges and shoots, * dekes,
	// # switches skater (bursts with the puck), the back key pauses
	private void key (int value, boolean down)
	{
		int bits = 0;
		switch (value) {
		case 32772: bits = 0x1000; break;
		case 65792: bits = 0x4000; break;
		case 8208: bits = 0x800; break;
		case 16448: bits = 0x2000; break;
		// Diagonals combine two direction bits: 0x1800 = 0x1000 | 0x800.
		case 2: bits = 0x1800; break;
		case 8: bits = 0x3000; break;
		case 128: bits = 0x4800; break;
		case 512: bits = 0x6000; break;
		case 1: bits = 0x8000; break;
		// These two are set only on press. A release does not clear them; clearStateFlags does.
		case 4128: bits = down ? 0x20000 : 0; break;
		case 2048: bits = down ? 0x10000 : 0; break;
		case 1024:
			CoachingAi team = userTeam();
			if (down && this.selectedPlayer != null && this.puckHolder != null && this.puckHolder.team == team) {
				// With our puck the key bursts, passing the held direction bits 0x7800.
				this.selectedPlayer.handleEvent(this.selectedPlayer, 19000, null, this.inputFlags & 0x7800);
			} else if (down && this.phase == 32 && (this.flags & 0x200) != 0) {
				selectPlayer(team.players[team.nearestToPuck()]);
			}
			break;
		case 393216:
			if (down) {
				sendCommand(131);
			}
			break;
		}
		if (down) {
			this.inputFlags |= bits;
		} else {
			this.inputFlags &= ~bits;
		}
	}


	public void stop ()
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (app.sound != null) {
			app.sound.vibrate2(0);
			app.sound.stop();
		}
		if (!this.finished) {
			saveForResume();
		}
	}


	// savegame.sav record 1 (7 in a season) marks a match to resume; record 2 (8) holds side,
	// home and away as AppNHL2007.resumeMatch reads them
	private void saveForResume ()
	{
		AppNHL2007 app = AppNHL2007.instance;
		// The all-star game (0x20000) is never saved for resume.
		if ((this.flags & 0x20000) != 0) {
			return;
		}
		app.hasSavedGame(0);
		try {
			RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
			byte[] data = new byte[12];
			// Record 1 or 7 gets only the 4-byte marker. The same buffer is then reused for side,
			// home and away.
			AppNHL2007.writeInt(1, data, 0);
			store.setRecord(app.seasonMode ? 7 : 1, data, 0, 4);
			AppNHL2007.writeInt((this.flags & 0x400) != 0 ? 1 : 0, data, 0);
			AppNHL2007.writeInt(this.homeId, data, 4);
			AppNHL2007.writeInt(this.awayId, data, 8);
			store.setRecord(app.seasonMode ? 8 : 2, data, 0, 12);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}


	// the pause menu (also opened by AppNHL2007.onPause)
	public void sendCommand (int titleId)
	{
		AppNHL2007 app = AppNHL2007.instance;
		// One menu at a time, only once the ticker exists, and never after the final whistle.
		if (app.matchMenu != null || this.ticker == null || this.finished) {
			return;
		}
		Menu menu = new Menu(titleId, null, this);
		menu.addLabelById(340, 1);
		menu.addLabelById(450, 2);
		menu.addLabelById(451, 3);
		menu.addLabelById(133, 4);
		menu.addLabelById(383, 5);
		menu.addLabelById(141, 6);
		menu.addLabelById(341, 7);
		app.matchMenu = menu;
		app.addActor(menu);
		// Held keys are dropped so they do not carry past the pause.
		this.inputFlags = 0;
	}


	private void menuChoice (Menu menu, int choice)
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (menu.menuTitleId == 133) {
			// the stats chooser of AppNHL2007.showConfirm: 0 skaters, 1 goalies; in a season
			// showStatsTable drops the rosters, which the skaters need
			if (choice >= 0) {
				app.closeScene(menu);
				app.showStatsTable(new CoachingAi[] {this.homeTeam, this.awayTeam}, 2, choice);
				// Rebuilt so names and ratings are back for the rest of the match.
				if (this.homeTeam.playbook == null) {
					this.homeTeam.computeFormation(true, true);
				}
				if (this.awayTeam.playbook == null) {
					this.awayTeam.computeFormation(true, true);
				}
			}
			return;
		}
		switch (choice) {
		case 1:
			app.closeScene(menu);
			break;
		case 2:
			LineupPanel panel = new LineupPanel(userTeam());
			panel.setRestoreOnExit(true);
			// Cleared when LineupPanel answers with event 1048576.
			this.flags |= 0x200000;
			app.addActor(panel);
			break;
		case 3:
			app.addActor(new SwapTask(this.homeTeam, this.awayTeam, this.period, false));
			break;
		case 4:
			app.showConfirm(this);
			break;
		case 5:
			app.addActor(new OptionsScreen(958470));
			break;
		case 6:
			app.addActor(new OptionsScreen(1032284));
			break;
		case 7:
			saveForResume();
			app.notifyApp(null, 1001, null, 0);
			app.requestMainMenu();
			break;
		}
	}


	public void tickPeriod ()
	{
		// In the playoffs (0x4000) period stays at 4 for every further overtime. Without that
		// flag, period 5 is the shootout.
		if (this.period < 4 || (this.flags & 0x4000) == 0) {
			this.period++;
		}
		// The teams switch ends each period.
		this.homeTeam.flags ^= 0x40;
		this.awayTeam.flags ^= 0x40;
		this.periodClock = this.periodLength;
		if (this.period == 5) {
			// the shootout starts with everybody out of the box
			for (int i = 0; i < 12; i++) {
				Player2 p = player(i);
				this.boxTime[i] = 0;
				if ((p.flags & 0x400000) != 0) {
					p.flags = (p.flags & ~0x400000) | 0x0a;
				}
			}
			// Nobody is in the box any more, so the men-in-box counts restart at 0.
			this.homeTeam.assignedCount = 0;
			this.awayTeam.assignedCount = 0;
			tell(351, null);
			nextShooter();
			return;
		}
		if (this.period == 4) {
			tell(128, null);
		}
		faceoff();
	}


	// players

	private Player2 player (int i)
	{
		// Indices 0..5 are home and 6..11 away, as in boxTime.
		return i < 6 ? this.homeTeam.players[i] : this.awayTeam.players[i - 6];
	}


	private CoachingAi userTeam ()
	{
		return (this.flags & 0x400) != 0 ? this.homeTeam : this.awayTeam;
	}


	// the team's first skater on the ice (not in the box) takes the faceoffs
	private Player2 centre (CoachingAi team)
	{
		int i = 0;
		// When indices 0..3 are all out, index 4 is taken without a check.
		while (i < 4 && ((team.players[i].flags & 2) == 0 || (team.players[i].flags & 0x400000) != 0)) {
			i++;
		}
		return team.players[i];
	}


	public void selectPlayer (Player2 player)
	{
		if (this.selectedPlayer != null && this.selectedPlayer != player) {
			// The previous skater's input bits are cleared so he does not keep skating on held
			// keys.
			this.selectedPlayer.flags &= ~0x3f800;
		}
		this.selectedPlayer = player;
	}


	public void clearStateFlags (int mask)
	{
		this.inputFlags &= ~mask;
	}


	// zone 0 above the top blue line, 2 below the bottom one
	public int getZoneIndex ()
	{
		// 622592 is 152 px and 1081344 is 264 px: the blue lines.
		if (this.puck.y < 622592) {
			return 0;
		}
		if (this.puck.y > 1081344) {
			return 2;
		}
		return 1;
	}


	// rules

	private void faceoff ()
	{
		this.phase = 1024;
		this.clockTime = 0;
		this.firstPress = null;
		this.anchorX = 104 << 12;
		this.anchorY = 208 << 12;
		this.puckHolder = null;
		this.shotPlayer = null;
		this.lastTouch = null;
		this.prevTouch = null;
		this.puck.linked = null;
		this.puck.velocityX = 0;
		this.puck.velocityY = 0;
		// The puck is shown (flag 2) and its 0xf000 marks are cleared.
		this.puck.flags = (this.puck.flags | 2) & ~0xf000;
		this.puck.setPosition(this.anchorX, this.anchorY, 0);
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			// The centre takes spot 0 whatever his index; the others take the spot of their own
			// index.
			int k = p == centre(p.team) ? 0 : p.index;
			if ((p.flags & 0x8000000) != 0 && (p.flags & 0x400000) == 0) {
				// a line change asked for in play is made at the stoppage: the line's man comes
				// on with fresh legs (clearSaveSlot also counts a man back from the box, hence
				// the ++ first)
				p.flags &= ~0x8000000;
				p.team.assignedCount++;
				p.team.clearSaveSlot(p.team.currentLine, p.index);
			}
			p.formationX = FORM_X[k];
			p.formationY = FORM_Y[k];
			p.spare[0] = this.anchorX + (FORM_X[k] * 11 << 12);
			// The team with 0x40 attacks up, so its own net is below and y is added. Defence sits
			// 5 * 11 = 55 px from the dot and the goalie 143 px.
			p.spare[1] = this.anchorY + (((p.team.flags & 0x40) != 0 ? FORM_Y[k] : -FORM_Y[k]) * 11 << 12);
			if ((p.flags & 0x400000) != 0) {
				// a man serving a penalty waits in the box
				int[] box = p.team == this.homeTeam ? this.fightFrom : this.fightTo;
				p.spare[0] = box[0];
				p.spare[1] = box[1];
			}
			p.linked = null;
			// Input bits 0x7f800 are cleared for everyone.
			p.flags &= ~0x7f800;
			p.handleEvent(p, 10001, null, 0);
		}
		centre(this.homeTeam).changeState(65537);
		centre(this.awayTeam).changeState(65537);
		// Flag 0x200 gives the user control again.
		this.flags |= 0x200;
		selectPlayer(centre(userTeam()));
	}


	private void dropPuck ()
	{
		Player2 a = centre(this.homeTeam);
		Player2 b = centre(this.awayTeam);
		// With no single first press, a coin flip picks the winner.
		Player2 winner = this.firstPress != null ? this.firstPress : (AppNHL2007.instance.nextRandom() & 1) == 0 ? a : b;
		this.firstPress = null;
		a.flags &= ~0x800000;
		b.flags &= ~0x800000;
		// the centres stand up from the crouch
		a.setFrame(a.frameIndex & 7);
		b.setFrame(b.frameIndex & 7);
		a.team.stats[a.slot][8]++;
		b.team.stats[b.slot][8]++;
		winner.team.stats[winner.slot][9]++;
		a.team.teamCounters[0][5]++;
		b.team.teamCounters[0][5]++;
		winner.team.teamCounters[0][6]++;
		this.phase = 32;
		givePuck(winner);
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			if ((p.flags & 2) != 0) {
				// Every skater on the ice leaves the faceoff stance.
				p.changeState(2);
			}
		}
	}


	// the carried puck sits at the stick
	private void puckToStick ()
	{
		if (this.puckHolder != null) {
			int facing = this.puckHolder.frameIndex & 7;
			// 28672 is 7 px from the carrier toward his facing (0..7, clockwise from up).
			this.puck.setPosition(this.puckHolder.x + STICK_X[facing] * 28672, this.puckHolder.y + STICK_Y[facing] * 28672, 0);
		}
	}


	private void givePuck (Player2 p)
	{
		this.puckHolder = p;
		// Each new carrier restarts the 3 s goalie freeze timer.
		this.phaseTimer = 3000;
		p.attachToPuck();
		puckToStick();
		this.puck.flags &= ~0xf000;
		// A teammate's touch moves the last toucher to prevTouch (the assist). An opponent's touch
		// clears it, and the same man again keeps it.
		if (this.lastTouch == null || this.lastTouch.team != p.team) {
			this.prevTouch = null;
		} else if (this.lastTouch != p) {
			this.prevTouch = this.lastTouch;
		}
		this.lastTouch = p;
		this.possessingTeam = p.team;
		// The user's selection follows a carrier of his team, unless the carrier is a goalie.
		if (p.team == userTeam() && (this.flags & 0x200) != 0 && (p.flags & 0x10000000) == 0) {
			selectPlayer(p);
		}
		if (this.ticker != null) {
			this.ticker.handleEvent(this.ticker, 30000, null, 0);
		}
	}


	// a body touched the loose puck
	public void onPlayerTouch (PhysicsBody body)
	{
		// shotPlayer cannot take the puck he just released or lost.
		if ((this.phase != 32 && this.phase != 65536) || body == this.shotPlayer || !(body instanceof Player2) || (this.puck.flags & 0x8000) != 0) {
			return;
		}
		Player2 p = (Player2) body;
		if (p.state == 65539 || (p.flags & 0x400000) != 0) {
			return;
		}
		if ((this.puck.flags & 0x4000) != 0 && p == this.lastTouch && (this.puck.velocityX | this.puck.velocityY) != 0) {
			// nobody takes his own pass while it is still going
			return;
		}
		// A skater marked offside (extra 0x10) who touches the puck stops play with a faceoff.
		if ((p.extra & 0x10) != 0 && AppNHL2007.instance.settings[13] != 0) {
			tell(455, null);
			faceoff();
			return;
		}
		// In a penalty shot, another body's touch ends the attempt (4) unless it is already a goal
		// (3).
		if (this.phase == 65536 && p != this.activeSkater && this.challengeStep != 3) {
			this.challengeStep = 4;
		}
		givePuck(p);
	}


	// a skater winding up a shot with nobody ahead was knocked down: a penalty shot
	public void requestPenaltyShot (Player2 victim)
	{
		this.pendingVictim = victim;
	}


	// contact with the puck carrier (other is the other skater): a check that lands frees the puck
	public void onPlayerInteract (PhysicsBody other)
	{
		Player2 carrier = this.puckHolder;
		if (carrier == null || !(other instanceof Player2)) {
			return;
		}
		boolean wasHit = (carrier.flags & 0x1000000) != 0;
		// each of the pair reports the contact: resolve it from both sides, as for two skaters
		this.carrierTurn = !this.carrierTurn;
		if (this.carrierTurn) {
			carrier.collide(other);
		} else {
			((Player2) other).collide(carrier);
		}
		// Only a newly landed hit frees the puck. The puck keeps the carrier's velocity, and he
		// becomes shotPlayer so he cannot pick it up at once.
		if (!wasHit && (carrier.flags & 0x1000000) != 0 && this.puckHolder == carrier) {
			this.puckHolder = null;
			carrier.linked = null;
			this.puck.linked = null;
			this.puck.flags |= 2;
			this.puck.velocityX = carrier.velocityX;
			this.puck.velocityY = carrier.velocityY;
			this.shotPlayer = carrier;
		}
	}


	// Player2.launch: shotPlayer let the puck go
	private void released ()
	{
		Player2 p = this.shotPlayer;
		CoachingAi team = p.team;
		if (this.ticker != null) {
			this.ticker.handleEvent(this.ticker, 30000, null, 0);
		}
		// Puck flag 0x1000 means a shot. The shooter's column 5, the team's counter 3 and the
		// opposing goalie's column 8 (shots faced) go up.
		if ((this.puck.flags & 0x1000) != 0) {
			team.stats[p.slot][5]++;
			team.teamCounters[0][3]++;
			team.opponent.stats[team.opponent.players[5].slot][8]++;
		} else if (AppNHL2007.instance.settings[13] != 0 && this.pendingZone != ((team.flags & 0x40) != 0 ? 0 : 2)) {
			// a pass from outside the attacking zone: whoever already stands in it is offside if he
			// takes the puck (Player2 clears the mark when his team has it or he leaves the half)
			for (int i = 0; i < 5; i++) {
				if (team.players[i] != p && team.players[i].inDefensiveEnd()) {
					team.players[i].extra |= 0x10;
				}
			}
		}
	}


	// a goal: the net calls this with the scoring team
	public void onGoal (CoachingAi scorer)
	{
		if (this.phase == 65536) {
			this.challengeStep = 3;
			// In the shootout, only endAttempt counts the goal.
			if (this.period == 5) {
				return;
			}
			showAll();
			this.activeSkater = null;
		}
		CoachingAi other = scorer.opponent;
		scorer.score++;
		if (scorer.observer != null) {
			scorer.observer.setIntText(scorer.score);
		}
		// 1 power-play goal, 2 short-handed goal
		int kind = scorer.assignedCount < other.assignedCount ? 1 : scorer.assignedCount > other.assignedCount ? 2 : 0;
		scorer.teamCounters[0][0]++;
		if (kind != 0) {
			scorer.teamCounters[0][kind]++;
		}
		// Credited only when the last touch was ours; otherwise there is no scorer and no assist.
		Player2 s = this.lastTouch != null && this.lastTouch.team == scorer ? this.lastTouch : null;
		if (s != null) {
			scorer.stats[s.slot][0]++;
			if (kind != 0) {
				scorer.stats[s.slot][kind]++;
			}
			(scorer == this.homeTeam ? this.homeMatchGoals : this.awayMatchGoals)[s.slot]++;
			if (this.prevTouch != null && this.prevTouch.team == scorer) {
				scorer.stats[this.prevTouch.slot][3]++;
			}
			tell(452, s);
		}
		// The goalie's column 7 is goals against.
		other.stats[other.players[5].slot][7]++;
		this.phase = 4096;
		this.phaseTimer = 2500;
		for (int i = 0; i < 6; i++) {
			Player2 p = scorer.players[i];
			if ((p.flags & 2) != 0) {
				// The celebration gets the scorer's on-ice index, or 0 when there is none.
				p.handleEvent(p, 32768, null, s != null ? s.index : 0);
			}
		}
	}


	// byte period-1 of packedScores = the score after that period (OT stays in byte 3)
	private void packScores ()
	{
		// Period 1 shifts by 0, period 2 by 8, period 3 by 16, and period 4 and later by 24. After
		// period 2 with 3 goals, byte 1 holds 3.
		int shift = (AppNHL2007.min(this.period, 4) - 1) << 3;
		this.homeTeam.packedScores = (this.homeTeam.packedScores & ~(255 << shift)) | (this.homeTeam.score << shift);
		this.awayTeam.packedScores = (this.awayTeam.packedScores & ~(255 << shift)) | (this.awayTeam.score << shift);
	}


	// the clock ran out: the end of the game, or an intermission box whose close calls tickPeriod;
	// a tie after overtime goes on in the playoffs, to a shootout with settings[10], else stands
	private void endPeriod ()
	{
		AppNHL2007 app = AppNHL2007.instance;
		boolean tied = this.homeTeam.score == this.awayTeam.score;
		// A game untied in period 3 or later ends here. A tie after period 4 also ends it, outside
		// the playoffs with settings[10] off.
		if ((this.period >= 3 && !tied) || (this.period == 4 && (this.flags & 0x4000) == 0 && app.settings[10] == 0)) {
			endGame();
			return;
		}
		packScores();
		// Phase 0 stops the clock and play while the box is up.
		this.phase = 0;
		app.addActor(new SwapTask(this.homeTeam, this.awayTeam, this.period, true));
	}


	private void endGame ()
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (this.period < 5) {
			// Skipped after a shootout, so the goal endAttempt adds is not in packedScores.
			packScores();
		}
		this.finished = true;
		for (int side = 0; side < 2; side++) {
			CoachingAi team = side == 0 ? this.homeTeam : this.awayTeam;
			if (team.opponent.score == 0) {
				// Column 9 goes up for the goalie of each side that held the other to 0.
				team.stats[team.players[5].slot][9]++;
			}
		}
		// everybody follows the winners' skater, who circles the centre
		this.phase = 131072;
		this.phaseTimer = 3000;
		this.flags &= ~0x200;
		this.inputFlags = 0;
		// A tie picks the home centre.
		this.selectedPlayer = centre(this.awayTeam.score > this.homeTeam.score ? this.awayTeam : this.homeTeam);
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			if ((p.flags & 2) != 0) {
				p.handleEvent(p, 32768, null, -1);
			}
		}
		app.computeThreeStars(this.homeTeam, this.awayTeam, true, app.seasonMode && app.league != null && (this.flags & 0x20000) == 0 && !app.league.isBelowThreshold(this.homeTeam.groupId));
	}


	// the final box closed: report the result and leave
	private void leave ()
	{
		AppNHL2007 app = AppNHL2007.instance;
		app.notifyApp(null, 1001, null, 0);
		app.clearSavedGame();
		if ((this.flags & 0x20000) != 0) {
			// the all-star game: the season hub shows it again from settings 15..25
			app.settings[15] = 1;
			// Five bytes each: the team id, then packedScores from byte 3 down to byte 0.
			putScores(16, this.awayTeam);
			putScores(21, this.homeTeam);
			app.saveOptions();
			app.requestSetup(-1);
		} else if (app.seasonMode) {
			// SeasonManager.loadSeason plays it into the season: playGame(savedAway, savedHome)
			app.savedHome = this.homeTeam;
			app.savedAway = this.awayTeam;
			app.hasSavedGame(2);
			app.saveTeams();
			app.requestSetup(-1);
		} else {
			app.requestMainMenu();
		}
	}


	private void putScores (int at, CoachingAi team)
	{
		byte[] settings = AppNHL2007.instance.settings;
		settings[at] = (byte) team.groupId;
		for (int i = 0; i < 4; i++) {
			// i = 0 takes byte 3 (overtime) and i = 3 takes byte 0 (period 1). The team id must
			// fit in a byte.
			settings[at + 1 + i] = (byte) (team.packedScores >> (24 - (i << 3)));
		}
	}


	// penalties and fights

	private void callPenalty (Player2 victim, Player2 offender)
	{
		// A goalie victim never fights. With no victim, it is always a penalty.
		if (victim != null && (victim.flags & 0x10000000) == 0 && (AppNHL2007.instance.nextRandom() & 7) == 7) {
			// one call in eight is a fight, five minutes each, as in SeasonManager's simulated games;
			// they square off: A the home player, B the away one
			this.fightPlayerA = victim.team == this.homeTeam ? victim : offender;
			this.fightPlayerB = victim.team == this.homeTeam ? offender : victim;
			// a check still on (0x2000000) would end on the skating row, where no punch lands
			this.fightPlayerA.flags &= ~0x2000000;
			this.fightPlayerB.flags &= ~0x2000000;
			// Play stays in phase 32768 until endBrawl.
			this.phase = 32768;
			tell(454, null);
			for (int i = 0; i < 12; i++) {
				Player2 p = player(i);
				if ((p.flags & 2) != 0) {
					p.changeState(32);
					p.changeState(2);
				}
			}
			return;
		}
		penalize(offender, 2);
		tell(453, offender);
		faceoff();
	}


	// to the box for minutes / 20 of a period; the faceoff that follows hides him there
	private void penalize (Player2 p, int minutes)
	{
		p.flags |= 0x400000;
		p.team.assignedCount++;
		// Scaled to a 20-minute period. With a 5-minute period, a 2-minute minor is 1228800 / 20 *
		// 2 = 122880, which is 30 s.
		this.boxTime[(p.team == this.homeTeam ? 0 : 6) + p.index] = this.periodLength / 20 * minutes;
		p.team.stats[p.slot][4] += minutes;
		p.team.teamCounters[0][4] += minutes;
	}


	public void endBrawl ()
	{
		// Only when a fight is on.
		if (this.fightPlayerA == null) {
			return;
		}
		// 20480 is 5 px.
		this.fightPlayerA.radius = 20480;
		this.fightPlayerB.radius = 20480;
		penalize(this.fightPlayerA, 5);
		penalize(this.fightPlayerB, 5);
		this.fightPlayerA = null;
		this.fightPlayerB = null;
		faceoff();
	}


	// penalty shots and the shootout: the shooter alone with the puck at centre against the goalie

	private void penaltyShot (Player2 shooter)
	{
		Player2 goalie = shooter.team.opponent.players[5];
		// faceoff resets the puck and players first. phase and phaseTimer come after it and after
		// givePuck, which would overwrite them.
		faceoff();
		this.phase = 65536;
		this.activeSkater = shooter;
		this.challengeStep = 0;
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			if (p != shooter && p != goalie) {
				// Everyone else leaves the ice.
				p.flags &= ~0x0a;
			}
		}
		// extra bit 0 marks the pair; showAll clears it.
		shooter.extra |= 1;
		goalie.extra |= 1;
		shooter.setPosition(this.anchorX, this.anchorY, 0);
		givePuck(shooter);
		this.phaseTimer = 8000;
		shooter.changeState(2);
		goalie.changeState(2);
		// The user plays whichever of the shooter or the goalie is his.
		selectPlayer(shooter.team == userTeam() ? shooter : goalie);
	}


	private void showAll ()
	{
		for (int i = 0; i < 12; i++) {
			Player2 p = player(i);
			if ((p.flags & 0x400000) == 0) {
				p.flags |= 0x0a;
			}
			p.extra &= ~1;
		}
	}


	private void nextShooter ()
	{
		// The side with fewer attempts shoots, home on a tie. Shooters rotate through indices 0,
		// 1, 2.
		int side = this.shootout[0] > this.shootout[1] ? 1 : 0;
		CoachingAi team = side == 0 ? this.homeTeam : this.awayTeam;
		penaltyShot(team.players[this.shootout[side] % 3]);
	}


	private void endAttempt ()
	{
		showAll();
		// A penalty shot in play just returns to a faceoff; only the shootout counts attempts.
		if (this.period < 5) {
			this.activeSkater = null;
			faceoff();
			return;
		}
		int side = this.activeSkater.team == this.homeTeam ? 0 : 1;
		this.shootout[side]++;
		if (this.challengeStep == 3) {
			this.shootout[side + 2]++;
		}
		this.activeSkater = null;
		// best of three, then rounds until one scores and the other does not (ten at most)
		int home = this.shootout[2];
		int away = this.shootout[3];
		boolean decided;
		if (this.shootout[0] >= 3 && this.shootout[1] >= 3) {
			// After three each, it is decided only with equal attempts and different goals, or
			// after ten rounds.
			decided = this.shootout[0] == this.shootout[1] && (home != away || this.shootout[0] >= 10);
		} else {
			// Decided early when a side leads by more than the other's remaining attempts: 2 goals
			// against 0 after two each gives 2 > 0 + 1.
			decided = home > away + 3 - this.shootout[1] || away > home + 3 - this.shootout[0];
		}
		if (!decided) {
			nextShooter();
			return;
		}
		// Still tied after ten rounds: a coin flip.
		CoachingAi winner = home > away || (home == away && (AppNHL2007.instance.nextRandom() & 1) == 0) ? this.homeTeam : this.awayTeam;
		// The shootout win adds one goal to the score.
		winner.score++;
		if (winner.observer != null) {
			winner.observer.setIntText(winner.score);
		}
		endGame();
	}


	// a ticker message: the text, then the player's name
	private void tell (int textId, Player2 p)
	{
		if (this.ticker != null) {
			byte[] text = AppNHL2007.loadString(textId);
			if (p != null) {
				// The name comes from the playbook's extra, so the playbook must have been built
				// with names.
				text = AppNHL2007.concatStrings(text, p.team.playbook.extra[p.slot], false);
			}
			this.ticker.handleEvent(this.ticker, 150, text, 0);
		}
	}
}
