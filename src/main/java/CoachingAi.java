/**
 * A team: its record from the game data, its roster, its stats and, in a match, its coaching AI.
 */
public class CoachingAi extends Sprite2 {

	public CoachingAi (int id, int iconId)
	{
		super();
		this.groupId = id;
	}
}
