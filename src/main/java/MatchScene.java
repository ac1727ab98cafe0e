/**
 * The match on the ice: the rink, the puck, two teams of six skaters, the clock and the rules.
 */
public class MatchScene extends SceneGroup {

	public MatchScene (int home, int away, boolean homeControlled)
	{
		super();
	}
}
