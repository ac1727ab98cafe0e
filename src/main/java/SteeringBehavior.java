/**
 * Acts as a rectangular wall that deflects bodies touching its bounds. For the game puck, overlaps
 * tests a box swept from the previous to the current position and calls chooseDirection, which
 * stores in moveDir and target the nearest edge the puck's motion line crosses; event 101 then
 * runs handleMove, which reads those values. handleMove may score a goal and then calls
 * snapToLane, which bounces the puck repeatedly with steer, while other bodies are only pushed out
 * by steer. lastDir is set in snapToLane and read by chooseDirection to skip the edge just bounced
 * off, and game.stateCounts is scratch for both overlaps and snapToLane.
 */
public class SteeringBehavior extends Sprite {
	
	public boolean facingRight;
	public int speed;
	public int[] target;
	public int moveDir;
	public int lastDir;
	
	
	public SteeringBehavior (int layer)
	{
		super (layer, -1, -1);
		
		this.flags &= ~0x248;
		this.flags |= 0x400;
		this.layer		= 3;
		this.target 	= new int[3];
		this.lastDir	= -1;
	}


	/**
	 * Returns 0 left, 1 top, 2 right or 3 bottom for the nearest edge of bounds that the puck's
	 * motion line crosses, or -1, and puts the crossing point in target. Without puck bit 2 it
	 * returns -1.
	 */
	public final int chooseDirection (PhysicsBody puck)
	{
		MatchScene game = (MatchScene) owner;
		int puckX;
		int puckY;
		int dir;
		
		this.moveDir = -1;
		dir = -1;
		puckX = puck.x;
		puckY = puck.y;
		final int[] puckBounds = puck.bounds;
		
		if ((puck.flags & 2) != 0)
		{
			final int nextX = puckX + puck.deltaX;
			final int nextY = puckY + puck.deltaY;
			int dist;
			int bestDist;
			
			// check for intersection with each movement edge
			bestDist = Integer.MAX_VALUE;
			// lastDir is skipped so the edge just bounced off is not found again; with bit 0x8000
			// set the top edge is skipped when not facingRight and the bottom edge when
			// facingRight.
			for (int i = 0; i < 4; ++i)
			{
				if (i == lastDir)
					continue;
				
				int edgeStartX = puckX, edgeStartY = puckY, edgeEndX = nextX, edgeEndY = nextY;
				int nodeStartX = 0, nodeStartY = 0, nodeEndX = 0, nodeEndY = 0;
				
				if (i == 0) {
					// left
					nodeStartX = this.bounds[0];
					nodeStartY = this.bounds[1];
					nodeEndX = this.bounds[0];
					nodeEndY = this.bounds[3];
				} else if (i == 1) {
					// top
					if (!facingRight && (puck.flags & 0x8000) != 0)
						continue;
					
					nodeStartX = this.bounds[0];
					nodeStartY = this.bounds[1];
					nodeEndX = this.bounds[2];
					nodeEndY = this.bounds[1];
				} else if (i == 2) {
					// right
					nodeStartX = this.bounds[2];
					nodeStartY = this.bounds[1];
					nodeEndX = this.bounds[2];
					nodeEndY = this.bounds[3];
				} else if (i == 3) {
					// bottom
					if (facingRight && ((puck.flags & 0x8000) != 0))
						continue;
					
					nodeStartX = this.bounds[0];
					nodeStartY = this.bounds[3];
					nodeEndX = this.bounds[2];
					nodeEndY = this.bounds[3];
				}
				
				// detect line intersection
				int a1 = edgeEndY - edgeStartY;
				int b1 = edgeStartX - edgeEndX;
				int c1 = AppNHL2007.mulFixed (edgeEndX, edgeStartY) - AppNHL2007.mulFixed (edgeStartX, edgeEndY);
				int a2 = nodeEndY - nodeStartY;
				int b2 = nodeStartX - nodeEndX;
				int c2 = AppNHL2007.mulFixed (nodeEndX, nodeStartY) - AppNHL2007.mulFixed (nodeStartX, nodeEndY);
				
				// Cramer's rule on the two lines a*x + b*y = c; det 0 means the lines are parallel
				// and that edge is skipped.
				int det = AppNHL2007.mulFixed (a1, b2) - AppNHL2007.mulFixed (a2, b1);
				if (det != 0)
				{
					int xi = AppNHL2007.mulFixed (b1, c2) - AppNHL2007.mulFixed (b2, c1);
					int yi = AppNHL2007.mulFixed (a2, c1) - AppNHL2007.mulFixed (a1, c2);
					
					xi = AppNHL2007.divFixed (xi, det);
					yi = AppNHL2007.divFixed (yi, det);
					
					// The crossing must lie within the edge's span; its distance is measured from
					// (x - deltaX, y - deltaY), and the nearest edge wins.
					if (nodeStartX <= xi && nodeEndX >= xi && nodeStartY <= yi && nodeEndY >= yi) {
						// take the collision with the shortest distance
						int dx = xi - (puckX - puck.deltaX);
						int dy = yi - (puckY - puck.deltaY);
						
						dist = AppNHL2007.mulFixed (dx, dx) + AppNHL2007.mulFixed (dy, dy);
						if (dist < bestDist) {
							bestDist = dist;
							dir = i;
							
							this.target[0] = xi;
							this.target[1] = yi;
							this.moveDir = dir;
						}
					}
				}
			}
		}
		
		if (dir != -1)
		{
			// With bit 0x8000 set, target moves 24576 off the hit edge: right of a left edge, left
			// of a right edge, below a top edge, above a bottom edge.
			if ((game.puck.flags & 0x8000) != 0) {
				// add padding
				if (dir == 0)
					this.target[0] += 24576 * 1;
				else if (dir == 2)
					this.target[0] -= 24576 * 1;
				else if (dir == 1)
					this.target[1] += 24576 * 1;
				else
					this.target[1] -= 24576 * 1;
			}
			
			
		} else {
			// lastDir is cleared only when no edge is hit.
			this.lastDir = -1;
		}
		
		return dir;
	}


	public final void snapToLane ()
	{
		MatchScene game = (MatchScene) owner;
		PhysicsBody puck = game.puck;
		
		int count = 0;
		int collided = 0;
		
		chooseDirection (puck);
		int dx = puck.x - this.target[0];
		int dy = puck.y - this.target[1];
		
		// Bounces again while the puck's step along the hit axis is longer than its distance to
		// target, at most five times (count 0 to 4); each pass sets the puck's delta to puck minus
		// target and lastDir to the edge just used.
		while ((((this.moveDir == 0 || this.moveDir == 2) && (AppNHL2007.absInt (puck.deltaX) > AppNHL2007.absInt (dx)))
				|| ((this.moveDir == 1 || this.moveDir == 3) && (AppNHL2007.absInt (puck.deltaY) > AppNHL2007.absInt (dy))))
				&& count <= 4) {
			collided = 1;
			count++;
			
			steer (puck);
			
			puck.deltaX = puck.x - this.target[0];
			puck.deltaY = puck.y - this.target[1];
			this.lastDir = this.moveDir;
			chooseDirection (puck);
			dx = puck.x - this.target[0];
			dy = puck.y - this.target[1];
		}
		
		if (collided != 0)
		{
			// game.stateCounts is borrowed as scratch for the border inset by 24576 on every side.
			int[] bounds = game.stateCounts;
			bounds[0] = this.bounds[0] + 24576 * 1;
			bounds[1] = this.bounds[1] + 24576 * 1;
			bounds[2] = this.bounds[2] - 24576 * 1;
			bounds[3] = this.bounds[3] - 24576 * 1;
			
			// True when the puck's y or x lies outside the inset box; target is then clamped
			// inside with radius margins (four radii from the top when facingRight, two elsewhere)
			// and the puck is stopped there.
			if ((AppNHL2007.max (bounds[1], puck.y) > AppNHL2007.min (bounds[3], puck.y))
					|| (AppNHL2007.max (bounds[0], puck.x) > AppNHL2007.min (bounds[2], puck.x)))
			{
				int tx = this.target[0];
				int ty = this.target[1];
				
				if (this.facingRight)
					ty = AppNHL2007.max (this.bounds[1] + (puck.radius << 2), ty);
				else
					ty = AppNHL2007.min (this.bounds[3] - (puck.radius << 1), ty);
				
				tx = AppNHL2007.max (this.bounds[0] + (puck.radius << 1), tx);
				tx = AppNHL2007.min (this.bounds[2] - (puck.radius << 1), tx);
				
				// out of bounds - move it back inside
				puck.setPosition (tx, ty, puck.z);
				puck.velocityY = 0;
				puck.velocityX = 0;
			}
		}
		
		// lastDir is reset so the next chooseDirection considers all four edges.
		this.lastDir = -1;
	}


	public final void steer (PhysicsBody puck)
	{
		final MatchScene game = (MatchScene) owner;
		
		int x = puck.x;
		int y = puck.y;
		int deltaX = 0;
		int deltaY = 0;
		final int[] puckBounds = puck.bounds;
		int newX;
		int newY;
		
		// Only the game puck with bit 2 set bounces; any other body, or the puck without bit 2, is
		// pushed out in the else branch.
		if (puck == game.puck && (puck.flags & 2) != 0) {
			// bounce the puck off this border
			
			int dir = this.moveDir;
			// pad is one radius plus 4096; it is negative for the left and top edges, positive for
			// right and bottom, and flipped when bit 0x8000 is set.
			int pad = puck.radius + 4096;
			
			if (dir == 0 || dir == 2) {
				// left or right
				puck.velocityX = AppNHL2007.mulFixed (puck.velocityX, (int) (0.9375f * 655));
				puck.velocityX = -puck.velocityX;
				
				if (dir == 0)
					pad = -pad; // left
				
				if ((puck.flags & 0x8000) != 0)
					pad = -pad;
				
				int mx = this.target[0] - x;
				
				if ((puck.flags & 0x8000) != 0) {
					deltaX = AppNHL2007.mulFixed (614, mx);
					
					puck.velocityX = AppNHL2007.mulFixed (puck.velocityX, 409);
					puck.velocityY = AppNHL2007.mulFixed (puck.velocityY, 409);
				} else {
					deltaX = AppNHL2007.mulFixed (4710, mx) + pad;
				}
				
				// The cross-axis shift follows the puck's slope deltaY / deltaX; when deltaX is
				// 100 or less in magnitude the shift is 0.
				if (AppNHL2007.absInt (puck.deltaX) > 100)
					deltaY = AppNHL2007.divFixed (AppNHL2007.mulFixed (deltaX, puck.deltaY), puck.deltaX);
				else
					deltaY = 0;
				
			} else if (dir != -1) {
				// top or bottom
				puck.velocityY = AppNHL2007.mulFixed (puck.velocityY, 614);
				puck.velocityY = -puck.velocityY;
				
				if (dir == 1)
					pad = -pad; // top
				
				if ((puck.flags & 0x8000) != 0)
					pad = -pad;
				
				int my = this.target[1] - y;
				
				if ((puck.flags & 0x8000) != 0) {
					deltaY = AppNHL2007.mulFixed (614, my);
					
					puck.velocityX = AppNHL2007.mulFixed (puck.velocityX, 409);
					puck.velocityY = AppNHL2007.mulFixed (puck.velocityY, 409);
				} else {
					deltaY = AppNHL2007.mulFixed (4710, my) + pad;
				}
				
				if (AppNHL2007.absInt (puck.deltaY) > 100)
					deltaX = AppNHL2007.divFixed (AppNHL2007.mulFixed (deltaY, puck.deltaX), puck.deltaY);
				else
					deltaX = 0;
			}
			
			puck.setPosition (x + deltaX, y + deltaY, puck.z);
			
			if ((puck.flags & 0x1000) != 0)
				puck.flags &= ~0x1000;
			
			// A bounce moves challengeStep to 4 while a skater is active, unless it is already 3.
			if (game.activeSkater != null && game.challengeStep != 3)
				game.challengeStep = 4;
		} else {
			// push the body back out of this border with a small padding so it doesn't overlap
			
			int pad = puck.radius + 4096;
			// how far the padded body reaches past each edge of the border
			int pastLeft = (x + pad) - this.bounds[0];
			int pastTop = (y + pad) - this.bounds[1];
			int pastRight = (x - pad) - this.bounds[2];
			int pastBottom = (y - pad) - this.bounds[3];
			
			newX = x;
			newY = y;
			
			if (puck.deltaX != 0) {
				// change on x axis
				int vx = x - puck.deltaX;
				
				// Full reflection happens only when the body's previous x span (x - deltaX, plus
				// or minus radius) was clear of the border's x range, so it entered through a
				// side; otherwise x is kept.
				if (AppNHL2007.max (this.bounds[0], vx - puck.radius) > AppNHL2007.min (this.bounds[2], vx + puck.radius)) {
					// full reflection
					newX = (puck.deltaX > 0) ? x - pastLeft : x - pastRight;
				} else {
					// partial reflection
					newX = x;
				}
			}
			
			if (puck.deltaY != 0) {
				// change on y axis
				int vy = y - puck.deltaY;
				
				// Same rule on the y axis with the top and bottom edges.
				if (AppNHL2007.max (this.bounds[1], vy - puck.radius) > AppNHL2007.min (this.bounds[3], vy + puck.radius)) {
					// full reflection
					newY = (puck.deltaY > 0) ? y - pastTop : y - pastBottom;
				} else {
					// partial reflection
					newY = y;
				}
			}
			
			puck.setPosition (newX, newY, puck.z);
		}
	}


	public boolean handleEvent (Sprite2 sender, int event, Object payload, int count)
	{
		boolean handled = false;
		// Only events the sprite sends to itself are handled; the base class sees them first, and
		// event 101 with a PhysicsBody payload runs handleMove.
		if (sender == this) {
			handled = super.handleEvent (sender, event, payload, count);
			if (!handled) {
				switch (event) {
				case 101:
					handleMove ((PhysicsBody) payload);
					handled = true;
					break;
				}
			}
		}
		
		return handled;
	}
	
	
	public boolean overlaps (Sprite2 sprite)
	{
		boolean result = false;
		
		if (sprite == ((MatchScene) owner).puck) {
			PhysicsBody puck = (PhysicsBody) sprite;
			// game.stateCounts is overwritten with the puck's box swept between its previous and
			// current positions, padded by radius.
			int[] bounds = ((MatchScene) owner).stateCounts;
			
			// extend the dimensions of the puck outward according to its velocity
			final int puckX = puck.x;
			final int puckY = puck.y;
			bounds[0] = AppNHL2007.min (puckX, puckX - puck.deltaX) - puck.radius;
			bounds[1] = AppNHL2007.min (puckY, puckY - puck.deltaY) - puck.radius;
			bounds[2] = AppNHL2007.max (puckX, puckX - puck.deltaX) + puck.radius;
			bounds[3] = AppNHL2007.max (puckY, puckY - puck.deltaY) + puck.radius;
			
			// Touching edges count here, unlike Sprite2.intersects.
			result = (AppNHL2007.max (this.bounds[1], bounds[1]) <= AppNHL2007.min (this.bounds[3], bounds[3]))
			&& (AppNHL2007.max (this.bounds[0], bounds[0]) <= AppNHL2007.min (this.bounds[2], bounds[2]));
			
			if (result) {
				// check if puck is heading toward this border
				chooseDirection (((MatchScene) owner).puck);
				if (this.moveDir == -1)
					result = false;
			}
		} else {
			final int[] bounds = sprite.bounds;
			
			// Any other sprite is cast to PhysicsBody and tested as a square of half-width radius
			// around its x and y.
			result = (AppNHL2007.max (this.bounds[1], sprite.y - ((PhysicsBody) sprite).radius) <= AppNHL2007.min (this.bounds[3], sprite.y + ((PhysicsBody) sprite).radius))
			&& (AppNHL2007.max (this.bounds[0], sprite.x - ((PhysicsBody) sprite).radius) <= AppNHL2007.min (this.bounds[2], sprite.x + ((PhysicsBody) sprite).radius));
		}
		
		return result;
	}


	public final void handleMove (PhysicsBody puck)
	{
		MatchScene game = (MatchScene) owner;
		
		if (puck == game.puck)
		{
			// Once bit 0x8000 is set the puck only goes through snapToLane.
			if ((puck.flags & 0x8000) != 0) {
				// try snapping to the remaining side
				snapToLane ();
				return;
			}
			
			if ((this.facingRight && puck.velocityY < 0) || (!this.facingRight && puck.velocityY > 0)) {
				// check if the puck is moving toward this side
				if ((!this.facingRight && this.moveDir == 1) || (this.facingRight && this.moveDir == 3)) {
					// check if the puck will hit the net/border wall
					if ((this.target[0] - puck.radius <= this.bounds[0] + 24576 * 1)
							|| (this.target[0] + puck.radius >= this.bounds[2] - 24576 * 1)) {
					} else {
						// allow a full bounce
						if (game.phase == 65536 || game.phase == 32) {
							// Reached only in phase 65536 or 32. When facingRight the home team
							// scores if bit 0x40 of its flags is set, else its opponent; otherwise
							// the choice is reversed. Bit 0x8000 then marks the puck.
							CoachingAi home = game.homeTeam;
							
							if (facingRight) {
								if ((game.homeTeam.flags & 0x40) != 0)
		    						game.onGoal (home);
		    					else
		    						game.onGoal (home.opponent);
		    				} else {
			    				if ((game.homeTeam.flags & 0x40) != 0)
			    					game.onGoal (home.opponent);
			    				else
			    					game.onGoal (home);
		    				}
							
							puck.flags |= 0x8000;
						}
						
						// try snapping to the remaining side
						snapToLane ();
						
						if ((puck.flags & 0x1000) != 0)
							puck.flags &= ~0x1000;
						
						return;
					}
				}
			}
		}
		
		// Every case not returned above, including bodies other than the game puck, ends in steer.
		steer (puck);
	}

}
