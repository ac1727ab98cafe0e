import javax.microedition.rms.RecordStore;

/**
 * A team: its record from the game data, its roster, its stats and, in a match, its coaching AI.
 *
 * Game data (file 27) tables, one record per entry:
 * table 0, team id 0..31, 32 bytes: code[4] (3 letters + 0), division, ratings[6], possession
 * option, carry option, playTable[19] (play ids);
 * table 1, a play, 2 bytes: formation id, flags (bit 0 = the carrier skates with the puck);
 * table 2, a formation, 12 bytes: signed x, y per on-ice index 0..5 in 11-pixel steps.
 * playTable: [0] faceoff play, [1..6] play per roster kind, [15] one man in the box, [16] two or
 * more, [17] more than 3 of us in our end, [18] our end otherwise.
 */
public class CoachingAi extends Sprite2 {

	// team record
	public int slot;
	public byte[] teamCode = new byte[4];
	public byte[] teamRatings = new byte[6];
	public int iconId;
	public Sprite icon;
	public PlayFormation playbook;

	// per-player ratings by roster slot, 20.12. They are the roster's arrays: speed = volume,
	// power = attack, accuracy = decay, passing = release, tackle = hold, vision = sustainLevel,
	// stamina = delay, fighting = attack (strength, like power).
	public int[] speed;
	public int[] power;
	public int[] accuracy;
	public int[] passing;
	public int[] tackle;
	public int[] vision;
	public int[] stamina;
	public int[] fighting;

	// stats
	public short[][] stats = new short[16][10];
	public int[][] teamCounters = new int[2][10];
	public int score;
	public int phase;
	public int packedScores;
	public int spareA;
	public int spareB;

	// coaching: slotTable rows 0-2 lines, 3 power play, 4 penalty kill; columns 0-2 forwards,
	// 3-4 defence, 5 goalie, as on-ice indices 0..5
	public int[][] slotTable = new int[5][6];
	public int possession;
	public boolean ballCarried;
	public int tactic;
	public int strategy;

	// match: state 1 loose puck, 2 our puck, 9 their puck
	public Player2[] players = new Player2[6];
	public int playerCount;
	public CoachingAi opponent;
	public WordWrapText observer;
	public int state;
	public int chaseDist;
	public int puckChaser;
	public int backChaser;
	public Player2 activeRunner;
	public int[] roleCounts = new int[3];
	public int assignedCount;
	public int[] playTable;
	public ObjectList receivers = new ObjectList();
	public int charge;
	public int currentLine;

	// tables 1 and 2, shared by all teams
	private static byte[] playForms;
	private static byte[] playFlags;
	private static byte[][] formations;

	private static int[] nearKeys = new int[4];

	// possession side * 4 + puck zone when the players were last assigned, -1 at a stoppage
	private int situation = -1;
	// goalie of the match whose skaters were last given fresh legs
	private Player2 restedGoalie;


	public CoachingAi (int id, int iconId)
	{
		super();
		this.groupId = id;
		this.iconId = iconId;
	}


	public int activate (int ms)
	{
		AppNHL2007 app = AppNHL2007.instance;
		// the record follows the 4-byte length in the shared buffer
		byte[] record = app.getRecord(0, this.groupId);
		// The team's entry starts at byte 4 of the record.
		for (int i = 0; i < 4; i++) {
			this.teamCode[i] = record[4 + i];
		}
		// Entry byte 4, the division in the table layout, is kept as slot.
		this.slot = record[8];
		for (int i = 0; i < 6; i++) {
			this.teamRatings[i] = record[9 + i];
		}
		this.possession = record[15];
		this.ballCarried = record[16] != 0;
		this.playTable = new int[19];
		// The 19 play ids take entry bytes 13 to 31, the last of the 32.
		for (int i = 0; i < 19; i++) {
			this.playTable[i] = record[17 + i];
		}
		// Tables 1 and 2 are static. The first team to activate fills them, and every later team
		// reuses them.
		if (playForms == null) {
			playForms = new byte[app.tableSizes[1]];
			playFlags = new byte[app.tableSizes[1]];
			for (int i = 0; i < playForms.length; i++) {
				record = app.getRecord(1, i);
				playForms[i] = record[4];
				playFlags[i] = record[5];
			}
			formations = new byte[app.tableSizes[2]][12];
			for (int i = 0; i < formations.length; i++) {
				// Each formation record is copied past its 4-byte length prefix: x, y pairs for
				// on-ice indices 0..5.
				System.arraycopy(app.getRecord(2, i), 4, formations[i], 0, 12);
			}
		}
		// team icons as AppNHL2007.getIcon loads them; the all-star teams share one
		if (this.iconId == -1) {
			this.iconId = this.groupId < app.teamCount ? 3276847 + this.groupId + 4194304 : 483370;
		}
		// A playbook built for another team id is dropped; computeFormation makes a new one on
		// demand.
		if (this.playbook != null && this.playbook.groupId != this.groupId) {
			releaseFormation();
		}
		checkBallHolder();
		// With no playbook, buildSlotTable falls back to the standard roster order.
		buildSlotTable();
		return super.activate(ms);
	}


	// team data

	// keepData false (the matchup screen) keeps the roster without linking the rating arrays;
	// keepNames false leaves the names out
	public void computeFormation (boolean keepData, boolean keepNames)
	{
		// A playbook made without names (extra null) is rebuilt when names are now wanted.
		// Otherwise the existing one is kept.
		if (this.playbook == null || (keepNames && this.playbook.extra == null)) {
			this.playbook = new PlayFormation(this.groupId);
			if (!keepNames) {
				this.playbook.flags |= 64;
			}
			this.playbook.activate(0);
		}
		if (keepData) {
			this.speed = this.playbook.speed;
			this.power = this.playbook.power;
			this.accuracy = this.playbook.accuracy;
			this.passing = this.playbook.passing;
			this.tackle = this.playbook.tackle;
			this.vision = this.playbook.vision;
			this.stamina = this.playbook.stamina;
			// fighting shares power's array, so a change to one shows in the other.
			this.fighting = this.playbook.power;
		}
	}


	public void releaseFormation ()
	{
		// All rating arrays go with the playbook, so none keeps the values of an old roster.
		this.playbook = null;
		this.speed = null;
		this.power = null;
		this.accuracy = null;
		this.passing = null;
		this.tackle = null;
		this.vision = null;
		this.stamina = null;
		this.fighting = null;
	}


	public void loadIcon (int resourceId)
	{
		this.iconId = resourceId;
		this.icon = new Sprite(resourceId, -1, -1);
		this.icon.activate(0);
	}


	public void resetStats ()
	{
		this.score = 0;
		this.packedScores = 0;
		for (int i = 0; i < this.stats.length; i++) {
			for (int k = 0; k < this.stats[i].length; k++) {
				this.stats[i][k] = 0;
			}
		}
		for (int i = 0; i < this.teamCounters.length; i++) {
			for (int k = 0; k < this.teamCounters[i].length; k++) {
				this.teamCounters[i][k] = 0;
			}
		}
	}


	// skater: 3 a goal, 2 an assist, plus/minus; goalie: a quarter of the saves, 3 for a shutout,
	// less the goals against. Never below 0.
	public int getStarScore (int slot)
	{
		short[] line = this.stats[slot];
		int result;
		// Needs a playbook; kind 6 is a goalie. Column 8 is shots faced and 7 goals against: 30
		// shots and 2 goals give 28 / 4 - 2 = 5, and a 20-shot shutout gives 5 + 3 = 8.
		if (this.playbook.kind[slot] == 6) {
			result = (line[8] - line[7]) / 4 - line[7];
			if (line[8] > 0 && line[7] == 0) {
				result += 3;
			}
		} else {
			// Column 0 is goals, 3 assists and 7 plus/minus: 1 goal, 2 assists and +1 give 3 + 4 +
			// 1 = 8.
			result = 3 * line[0] + 2 * line[3] + line[7];
		}
		return result < 0 ? 0 : result;
	}


	// coaching

	// Line n takes the n-th player of each kind 1..5 in roster order (the last one when there are
	// fewer); every row takes the first goalie. Power play = line 1, penalty kill = line 2.
	// Without a roster the standard order 1,1,1,2,2,2,...,5,5,5,6 is assumed.
	public void buildSlotTable ()
	{
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				int line = col == 5 ? 0 : row < 3 ? row : row - 3;
				int found = -1;
				int seen = 0;
				// The scan stops once line + 1 players of the kind are seen. found is then the
				// n-th one, or the last when there are fewer.
				for (int p = 0; this.playbook != null && p < this.playbook.count && seen <= line; p++) {
					if (this.playbook.kind[p] == col + 1) {
						found = p;
						seen++;
					}
				}
				// The fallback applies only when the roster has no player of that kind. Row 1,
				// column 3 gives 3 * 3 + 1 = 10, and the goalie is 15.
				this.slotTable[row][col] = found != -1 ? found : col < 5 ? col * 3 + line : 15;
			}
		}
	}


	// coaching.sav records 3 and 4: team id, slotTable, tactic, possession, carry, lines edited
	public void saveProgress ()
	{
		// Bytes 0-3 hold the team id, 4-33 slotTable row by row, 34 tactic, 35 possession, 36
		// carry and 37 flag 4096. Slots are cast to bytes, so they must stay within -128..127.
		byte[] data = new byte[38];
		AppNHL2007.writeInt(this.groupId, data, 0);
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				data[4 + row * 6 + col] = (byte) this.slotTable[row][col];
			}
		}
		data[34] = (byte) this.tactic;
		data[35] = (byte) this.possession;
		data[36] = (byte) (this.ballCarried ? 1 : 0);
		data[37] = (byte) (hasFlag(4096) ? 1 : 0);
		try {
			RecordStore store = RecordStore.openRecordStore("coaching.sav", true);
			byte[] none = { -1, -1, -1, -1 };
			// Record ids start at 1. Placeholders with id -1 are added so that records 3 and 4
			// exist before getRecord.
			while (store.getNumRecords() < 4) {
				store.addRecord(none, 0, 4);
			}
			// our own record, else the first free one, else record 3
			int record = 0;
			// When both records hold other teams, record 3 is overwritten.
			for (int r = 3; r <= 4; r++) {
				byte[] old = store.getRecord(r);
				// An empty record, or one shorter than 4 bytes, counts as free (-1).
				int id = old != null && old.length >= 4 ? AppNHL2007.readInt(old, 0) : -1;
				if (id == this.groupId || (id == -1 && record == 0)) {
					record = r;
				}
				if (id == this.groupId) {
					break;
				}
			}
			store.setRecord(record != 0 ? record : 3, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}


	public void loadProgress ()
	{
		boolean found = false;
		try {
			// Opening without create fails when the store is missing. The exception leaves found
			// false, and the defaults are built.
			RecordStore store = RecordStore.openRecordStore("coaching.sav", false);
			for (int r = 3; r <= 4 && r <= store.getNumRecords() && !found; r++) {
				byte[] data = store.getRecord(r);
				// The 4-byte placeholders fail the 38-byte check, so they are never read as a
				// team.
				if (data != null && data.length >= 38 && AppNHL2007.readInt(data, 0) == this.groupId) {
					for (int row = 0; row < 5; row++) {
						for (int col = 0; col < 6; col++) {
							this.slotTable[row][col] = data[4 + row * 6 + col];
						}
					}
					this.tactic = data[34];
					this.possession = data[35];
					this.ballCarried = data[36] != 0;
					// Byte 37 sets or clears flag 4096 either way.
					this.flags = data[37] != 0 ? this.flags | 4096 : this.flags & ~4096;
					found = true;
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		if (!found) {
			buildSlotTable();
		}
		// strategy is derived from possession after the load, whether a record was found or not.
		checkBallHolder();
	}


	// menu 219 (save lines) answered yes: the edited lines are kept, in coaching.sav too
	public void confirm ()
	{
		// The flag is cleared before saving, so the stored byte 37 is 0.
		clearFlag(4096);
		saveProgress();
	}


	// possession option 0 defensive, 1 balanced, 2 offensive -> strategy 2 (wings wait at the
	// blue line), 0, 1 (shoot first)
	public void checkBallHolder ()
	{
		this.strategy = this.possession == 2 ? 1 : this.possession == 0 ? 2 : 0;
	}


	// the line to send next: penalty kill when we have more men in the box, power play when
	// they have, otherwise the next even-strength line
	public int choosePlayKind ()
	{
		// assignedCount is our men in the box, so down > 0 means we are short-handed.
		int down = this.opponent != null ? this.assignedCount - this.opponent.assignedCount : 0;
		if (down > 0) {
			return 4;
		}
		if (down < 0) {
			return 3;
		}
		return this.currentLine < 2 ? this.currentLine + 1 : 0;
	}


	public static int readPlayType (int play)
	{
		// Maps a play id to its formation id (table 1, byte 0).
		return playForms[play];
	}


	public static int readSlotValue (int table, int index)
	{
		// Formations hold x, y pairs, so index i reads byte 2i for x and 2i + 1 for y.
		return formations[table][index << 1];
	}


	public static int readSlotRole (int table, int index)
	{
		return formations[table][(index << 1) + 1];
	}


	// match AI

	public void setState (int state)
	{
		this.state = state;
	}


	/**
	 * Once a frame from the match, in play: picks the puck chasers and the pass target, and sends
	 * every skater back to his role when possession or the puck's zone changes.
	 */
	public void update (int ms)
	{
		// Without a goalie there is no match on and nothing to do.
		Player2 goalie = this.players[5];
		if (goalie == null) {
			return;
		}
		MatchScene scene = (MatchScene) goalie.owner;
		// This runs every frame, stoppages included, so the first frame of a new match refreshes
		// the legs.
		restPlayers();
		if (scene.phase != 32 && scene.phase != 65536) {
			// Forgetting the situation makes the first frame back in play reassign every skater.
			this.situation = -1;
			return;
		}
		Player2 holder = scene.puckHolder;
		this.puckChaser = nearest(scene.puck.x, scene.puck.y, null);
		this.backChaser = this.puckChaser;
		// Here chaseDist holds the pass target's index, or -1 when we do not have the puck.
		this.chaseDist = holder != null && holder.team == this ? pickReceiver(holder) : -1;
		int side = holder == null ? 1 : holder.team == this ? 2 : 9;
		// Zones 0..2 fit below 4, so every side/zone pair is distinct. Our puck in zone 2 gives 2
		// * 4 + 2 = 10.
		int now = side * 4 + scene.getZoneIndex();
		if (now != this.situation) {
			// The pass chain survives zone changes and a loose puck. It is dropped at a restart
			// and when they get the puck.
			if (this.situation == -1 || side == 9) {
				this.receivers.removeAllElements();
			}
			this.situation = now;
			this.state = side;
			// a carrier already on the puck (65543..65545) keeps his plan
			for (int i = 0; i < this.playerCount; i++) {
				Player2 player = this.players[i];
				if (player != null && (player != holder || player.state < 65543 || player.state > 65545)
						&& (player != scene.selectedPlayer || (scene.flags & 0x200) == 0)) {
					assignSlot(i, player.slot);
				}
			}
		}
	}


	public void assignSlot (int index, int slot)
	{
		Player2 player = this.players[index];
		MatchScene scene = (MatchScene) player.owner;
		Player2 holder = scene.puckHolder;
		// On-ice indices 3 and 4 are the defence.
		boolean defence = index == 3 || index == 4;
		int next;

		if (scene.phase != 32 && scene.phase != 65536) {
			// at a stoppage state 2 becomes the faceoff stance
			player.changeState(2);
			return;
		}
		// Goalies, by flag or by roster kind 6, always get 65552.
		if ((player.flags & 0x10000000) != 0 || this.playbook.kind[slot] == 6) {
			next = 65552;
		} else if ((player.flags & 0x400000) != 0 || player == this.activeRunner) {
			return;
		} else if (holder == player) {
			this.chaseDist = pickReceiver(player);
			next = 65543;
		} else if (holder == null) {
			next = index == this.puckChaser ? 65546 : defence ? 65548 : 8;
		} else if (holder.team != this) {
			next = player.inOffensiveEnd() ? 65549 : defence ? 65548 : 8;
		} else if (defence) {
			next = 65554;
		} else if (player.inDefensiveEnd()) {
			next = 65553;
		} else {
			// forwards skate into the attacking zone in their lane, or wait at its blue line
			// while offside is on and the puck is still outside
			boolean wait = AppNHL2007.instance.settings[13] != 0 && !holder.inDefensiveEnd()
					|| this.strategy == 2 && index != 0;
			// Lanes are index 1 at 52 px, index 2 at 156 px and the centre at 104 px, in 20.12.
			player.spare[0] = index == 1 ? 212992 : index == 2 ? 638976 : 425984;
			// + binds before >>, so the non-waiting target is the midpoint of the attack line and
			// the net.
			player.spare[1] = wait ? player.getAttackLineY() : player.getAttackLineY() + player.getNetY() >> 1;
			player.spare[2] = 0;
			player.dirty = true;
			// 16384 is 4 px. Within it on both axes the skater settles (4); otherwise he skates
			// there (1).
			next = AppNHL2007.absInt(player.x - player.spare[0]) < 16384
					&& AppNHL2007.absInt(player.y - player.spare[1]) < 16384 ? 4 : 1;
		}
		if (player.state != next) {
			player.changeState(next);
		}
	}


	// The 4 players of team nearest to player (Manhattan), nearest first. Goalies other than
	// extra and players in the box come last; extra counts even when not of team.
	public void nearestPlayers (CoachingAi team, Player2 player, Player2 extra, Player2[] out, int[] dist)
	{
		for (int k = 0; k < 4; k++) {
			out[k] = null;
			dist[k] = -1;
			nearKeys[k] = Integer.MAX_VALUE;
		}
		// One pass beyond the roster handles extra. It is skipped when it belongs to team, since
		// the roster loop already met it.
		for (int i = 0; i <= team.playerCount; i++) {
			Player2 other = i < team.playerCount ? team.players[i] : extra;
			if (other == null || other == player || (i == team.playerCount && other.team == team)) {
				continue;
			}
			int d = AppNHL2007.absInt(other.x - player.x) + AppNHL2007.absInt(other.y - player.y);
			// Goalies other than extra, and men in the box, get 0x40000000 added. They sort after
			// every free skater but can still fill empty places. && binds before ||.
			int key = (other.flags & 0x10000000) != 0 && other != extra || (other.flags & 0x400000) != 0 ? d + 0x40000000 : d;
			// This inserts into the 4 sorted places. dist keeps the plain distance, without the
			// added amount. Unfilled places stay null and -1.
			for (int k = 0; k < 4; k++) {
				if (key < nearKeys[k]) {
					for (int m = 3; m > k; m--) {
						nearKeys[m] = nearKeys[m - 1];
						out[m] = out[m - 1];
						dist[m] = dist[m - 1];
					}
					nearKeys[k] = key;
					out[k] = other;
					dist[k] = d;
					break;
				}
			}
		}
	}


	// the skater nearest the puck, for the user to take over
	public int nearestToPuck ()
	{
		MatchScene scene = (MatchScene) this.players[5].owner;
		int index = nearest(scene.puck.x, scene.puck.y, null);
		// With no free skater, index 0 is returned.
		return index < 0 ? 0 : index;
	}


	// skaters going for the puck
	public int countActive ()
	{
		int count = 0;
		for (int i = 0; i < this.playerCount; i++) {
			// Every entry below playerCount must be set.
			int s = this.players[i].state;
			if (s == 64 || s == 65546 || s == 65551 || s == 65556) {
				count++;
			}
		}
		return count;
	}


	public boolean isRunPlay (int slot)
	{
		// A set carry option makes every slot a run play. playTable is indexed by roster kind.
		return this.ballCarried || (playFlags[this.playTable[this.playbook.kind[slot]]] & 1) != 0;
	}


	// Tired skaters and those not on the next line get flag 0x8000000 and skate to the bench,
	// where event 10000 swaps in the line's player. A user's pick in tactic goes first.
	public void requestLineChange ()
	{
		// The first call of a match only refreshes the legs and changes nobody.
		if (restPlayers()) {
			return;
		}
		// A change already under way finishes first.
		for (int i = 0; i < this.playerCount; i++) {
			if ((this.players[i].flags & 0x8000000) != 0) {
				return;
			}
		}
		// A tactic that differs from currentLine is the user's pick; otherwise choosePlayKind
		// decides. tactic is then synced, so the next call chooses on its own.
		this.currentLine = this.tactic != this.currentLine ? this.tactic : choosePlayKind();
		this.tactic = this.currentLine;
		// The goalie (index 5) is never changed here. The mask also excludes goalies and men in
		// the box.
		for (int i = 0; i < 5 && i < this.playerCount; i++) {
			Player2 player = this.players[i];
			if ((player.flags & 0x10400000) == 0
					&& (player.slot != this.slotTable[this.currentLine][i] || player.energy <= 0)) {
				player.flags |= 0x8000000;
			}
		}
	}


	// the skater at index is back from the box, as the current line's player
	public void clearSaveSlot (int line, int index)
	{
		if (this.assignedCount > 0) {
			this.assignedCount--;
		}
		this.players[index].slot = this.slotTable[line][index];
		this.players[index].energy = freshEnergy(this.players[index].slot);
	}


	public boolean handleEvent (Sprite2 sender, int event, Object payload, int count)
	{
		switch (event) {
			case 10000:
			{
				// a skater is free: after a line change at the bench he becomes the new man
				Player2 player = this.players[count];
				// Only a skater in state 2 is handled; others keep what they are doing.
				if (player.state != 2) {
					return true;
				}
				MatchScene scene = (MatchScene) player.owner;
				int[] bench = this == scene.homeTeam ? scene.homeTarget : scene.awayTarget;
				if ((player.flags & 0x8000000) != 0
						&& AppNHL2007.absInt(player.x - bench[0]) + AppNHL2007.absInt(player.y - bench[1]) < 32768) {
					player.flags &= ~0x8000000;
					player.slot = this.slotTable[this.currentLine][count];
					player.energy = freshEnergy(player.slot);
				}
				// Every free skater gets his role again, changed or not.
				assignSlot(count, player.slot);
				return true;
			}

			case 10009:
			{
				// nobody is after the puck: the nearest skater chases and checks
				MatchScene scene = (MatchScene) this.players[5].owner;
				int index = nearest(scene.puck.x, scene.puck.y, null);
				// This applies only when no skater is already chasing and they do not hold the
				// puck.
				if (index >= 0 && countActive() == 0 && (scene.puckHolder == null || scene.puckHolder.team != this)) {
					this.players[index].changeState(65551);
				}
				return true;
			}

			case 10010:
			{
				// a pass: the chain of touches (passer, receiver) for assists; the receiver goes
				// to the puck
				Player2 receiver = (Player2) sender;
				// The passer is added only if the chain does not already end with him. A to B,
				// then B to C, gives A, B, C.
				if (this.receivers.size() == 0 || this.receivers.lastElement() != payload) {
					this.receivers.addElement(payload);
				}
				this.receivers.addElement(receiver);
				if (receiver.state != 65546) {
					receiver.changeState(65546);
				}
				return true;
			}

			case 21000:
			case 21001:
			case 21002:
				// a skater entered zone event - 21000 from zone count
				this.roleCounts[event - 21000]++;
				if (count >= 0 && this.roleCounts[count] > 0) {
					this.roleCounts[count]--;
				}
				return true;

			case 1:
			// Consumed here, not passed on to Sprite2.
			case 10011:
				return true;
		}
		return super.handleEvent(sender, event, payload, count);
	}


	// helpers

	// fresh legs for every skater when a new match has started
	private boolean restPlayers ()
	{
		// The goalie object identifies the match: a new goalie is a new match, handled once.
		if (this.players[5] == this.restedGoalie) {
			return false;
		}
		this.restedGoalie = this.players[5];
		for (int i = 0; i < this.playerCount; i++) {
			if (this.players[i] != null) {
				this.players[i].energy = freshEnergy(this.players[i].slot);
			}
		}
		return true;
	}


	// 61 to 122 seconds of play by stamina; below 61440 a skater counts as tired
	private int freshEnergy (int slot)
	{
		// stamina is 20.12 (4096 = 1.0). Stamina 2048 gives 61440 + 30720 = 92160.
		return 61440 + (61440 * this.stamina[slot] >> 12);
	}


	// the free skater (not a goalie, not in the box) nearest x, y other than skip, or -1
	private int nearest (int x, int y, Player2 skip)
	{
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < this.playerCount; i++) {
			Player2 player = this.players[i];
			// Mask 0x10400000 covers the goalie flag 0x10000000 and the box flag 0x400000. Ties
			// keep the lower index.
			if (player == null || player == skip || player == this.activeRunner || (player.flags & 0x10400000) != 0) {
				continue;
			}
			int d = AppNHL2007.absInt(player.x - x) + AppNHL2007.absInt(player.y - y);
			if (d < bestDist) {
				best = i;
				bestDist = d;
			}
		}
		return best;
	}


	// the carrier's pass target: the best one in his facing, else the nearest free skater
	private int pickReceiver (Player2 holder)
	{
		int index = holder.findBestTarget();
		// A goalie target, or no target, falls back to the nearest free skater.
		if (index < 0 || (this.players[index].flags & 0x10000000) != 0) {
			index = nearest(holder.x, holder.y, holder);
		}
		return index;
	}
}
