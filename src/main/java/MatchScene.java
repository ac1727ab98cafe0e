/**
 * The match on the ice: the rink, the puck, two teams of six skaters, the clock and the rules.
 */
public class MatchScene extends SceneGroup {

	public int homeId;
	public int awayId;
	public CoachingAi homeTeam;
	public CoachingAi awayTeam;
	public CoachingAi possessingTeam;

	public TileLayer rink;
	public PhysicsBody puck;
	public Sprite2 focusActor;

	public Player2 puckHolder;
	public Player2 selectedPlayer;
	public Player2 shotPlayer;
	public Player2 activeSkater;
	public Player2 fightPlayerA;
	public Player2 fightPlayerB;

	public int phase;
	public int period;
	public int periodClock;
	public int clockTime;
	public int frameTime;
	public boolean finished;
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


	public int activate (int ms)
	{
		// filled in by the team-data / match work
		return super.activate(ms);
	}


	public void update (int ms)
	{
		// filled in by the team-data / match work
		super.update(ms);
	}


	public void stop ()
	{
		// filled in by the team-data / match work
	}


	public void sendCommand (int titleId)
	{
		// filled in by the team-data / match work
	}


	public void tickPeriod ()
	{
		// filled in by the team-data / match work
	}


	// players

	public void selectPlayer (Player2 player)
	{
		this.selectedPlayer = player;
	}


	public void clearStateFlags (int mask)
	{
		this.inputFlags &= ~mask;
	}


	public void clearPlayFlags (int mask)
	{
		this.inputFlags &= ~mask;
	}


	// zone 0 above the top blue line, 2 below the bottom one
	public int getZoneIndex ()
	{
		if (this.puck.y < 622592) {
			return 0;
		}
		if (this.puck.y > 1081344) {
			return 2;
		}
		return 1;
	}


	// rules

	public void onPlayerTouch (PhysicsBody body)
	{
		// filled in by the team-data / match work
	}


	public void onPlayerTouch (Player2 victim)
	{
		// filled in by the team-data / match work
	}


	public void onPlayerInteract (PhysicsBody other)
	{
		// filled in by the team-data / match work
	}


	public void onPossessionChange (CoachingAi scorer)
	{
		// filled in by the team-data / match work
	}


	public void endBrawl ()
	{
		// filled in by the team-data / match work
	}
}
