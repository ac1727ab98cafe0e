/**
 * A team: its record from the game data, its roster, its stats and, in a match, its coaching AI.
 */
public class CoachingAi extends Sprite2 {

	// team record
	public int slot;
	public byte[] teamCode = new byte[4];
	public byte[] teamRatings = new byte[6];
	public int iconId;
	public PlayFormation playbook;

	// per-player ratings by roster slot, 20.12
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

	// coaching
	public int[][] slotTable = new int[5][6];
	public int possession;
	public boolean ballCarried;
	public int tactic;
	public int strategy;

	// match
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


	public CoachingAi (int id, int iconId)
	{
		super();
		this.groupId = id;
		this.iconId = iconId;
	}


	public int activate (int ms)
	{
		// filled in by the team-data / match work
		return super.activate(ms);
	}


	// team data

	public void computeFormation (boolean keepData, boolean keepNames)
	{
		// filled in by the team-data / match work
	}


	public void releaseFormation ()
	{
		this.playbook = null;
	}


	public void loadIcon (int resourceId)
	{
		// filled in by the team-data / match work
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


	public int getStarScore (int slot)
	{
		// filled in by the team-data / match work
		return 0;
	}


	// coaching

	public void buildSlotTable ()
	{
		// filled in by the team-data / match work
	}


	public void saveProgress ()
	{
		// filled in by the team-data / match work
	}


	public void loadProgress ()
	{
		// filled in by the team-data / match work
	}


	public void confirm ()
	{
		// filled in by the team-data / match work
	}


	public void checkBallHolder ()
	{
		// filled in by the team-data / match work
	}


	public int choosePlayKind ()
	{
		// filled in by the team-data / match work
		return this.tactic;
	}


	public static int readPlayType (int play)
	{
		// filled in by the team-data / match work
		return 0;
	}


	public static int readSlotValue (int table, int index)
	{
		// filled in by the team-data / match work
		return 0;
	}


	public static int readSlotRole (int table, int index)
	{
		// filled in by the team-data / match work
		return 0;
	}


	// match AI

	public void setState (int state)
	{
		this.state = state;
	}


	public void assignSlot (int index, int slot)
	{
		// filled in by the team-data / match work
	}


	public void nearestPlayers (CoachingAi team, Player2 player, Player2 extra, Player2[] out, int[] dist)
	{
		// filled in by the team-data / match work
	}


	public int nearestIdx2 ()
	{
		// filled in by the team-data / match work
		return 0;
	}


	public int countActive ()
	{
		// filled in by the team-data / match work
		return 0;
	}


	public boolean isRunPlay (int slot)
	{
		// filled in by the team-data / match work
		return false;
	}


	public void requestLineChange ()
	{
		// filled in by the team-data / match work
	}


	public void clearSaveSlot (int line, int index)
	{
		// filled in by the team-data / match work
	}
}
