/*
 * Base scene node that holds a position, size and anchor offset in the same fixed-point units, and
 * keeps bounds as left, top, right, bottom for overlap tests. update, paint and overlaps do
 * nothing here and are overridden by subclasses. Instancing is counted on the parent: activate
 * makes a parentless sprite its own parent, copyFrom points a copy at its source and counts it,
 * and event 98765432 uncounts it.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite2 {
	
	public Sprite2 parent;
	public int x;
	public int y;
	public int z;
	public int[] bounds;
	public int width;
	public int height;
	public int layer;
	public int flags;
	public int offsetX;
	public int offsetY;
	public int refCount;
	public int groupId;
	public int groupIndex;
	public SceneGroup owner;
	public int stateA;
	public int stateB;
	
	
	public Sprite2 ()
	{
		this.bounds = new int[4];
		this.groupId		= -1;
		this.groupIndex		= -1;
	}


	public final boolean hasFlag (int flag)
	{
		return (this.flags & flag) != 0;
	}
	

	public final void clearFlag (int flag)
	{
		this.flags &= ~flag;
	}


	public final void setFlag (int flag)
	{
		this.flags |= flag;
	}
	

	public void setPosition (int x, int y, int layer)
	{
		this.x = x;
		this.y = y;
		this.z = layer;
		
		// bounds[0] and bounds[1] are the anchor-adjusted corner; right and bottom add the current
		// width and height, so setPosition and setSize may be called in either order.
		this.bounds[0] = this.x - this.offsetX;
		this.bounds[2] = this.bounds[0] + this.width;
		
		this.bounds[1] = this.y - this.offsetY;
		this.bounds[3] = this.bounds[1] + this.height;
	}


	public final int[] getBounds ()
	{
		return this.bounds;
	}
	

	public void setSize (int width, int height, int layer)
	{
		this.width = width;
		this.height = height;
		
		// Only the right and bottom edges change; the top-left corner stays where the last
		// setPosition put it.
		this.bounds[2] = this.bounds[0] + this.width;
		this.bounds[3] = this.bounds[1] + this.height;
	}


	public final int getHeight ()
	{
		return this.height;
	}


	public final int getWidth ()
	{
		return this.width;
	}
	

	// logic
	
	public void update (int ms)
	{
	}

	public static final Integer ONE = new Integer (1);
	
	// a sprite without a parent becomes its own parent on activation
	public int activate (int ms)
	{
		if (this.parent == null) {
			this.parent = this;
			this.refCount = 1;
		}
		return 100;
	}
	

	public void paint (Graphics graphics)
	{
	}


	public boolean overlaps (Sprite2 sprite)
	{
		return false;
	}
	
	
	// events
	
	public boolean handleEvent (Sprite2 sender, int event, Object payload, int count)
	{
		if (event == 98765432 && this.parent != null) {
			// reset instanced sprite
			this.parent.refCount--;

			// When the count reaches zero this sprite's parent link is dropped, so a later
			// activate makes it its own parent again.
			if (this.parent.refCount == 0) {
				this.parent = null;
			}
		}
		
		return false;
	}


	public void copyFrom (Sprite2 sprite2)
	{
		this.layer = sprite2.layer;
		this.parent = sprite2;
		this.offsetX = sprite2.offsetX;
		this.offsetY = sprite2.offsetY;
		this.x = sprite2.x;
		this.y = sprite2.y;
		this.z = sprite2.z;
		this.width = sprite2.width;
		this.height = sprite2.height;
		for (int i = 0; i < 4; i++) {
			this.bounds[i] = sprite2.bounds[i]; 
		}
		this.parent.refCount++;
	}
	
	
	public static final boolean intersects (final int[] bounds1, final int[] bounds2)
	{
		// Overlap is strict: boxes [0,0,10,10] and [10,0,20,10] only touch, since max 10 < min 10
		// is false.
		return (AppNHL2007.max (bounds1[0], bounds2[0]) < AppNHL2007.min (bounds1[2], bounds2[2]))
		&& (AppNHL2007.max (bounds1[1], bounds2[1]) < AppNHL2007.min (bounds1[3], bounds2[3]));
	}





}
