/*
 * Groups child sprites into one scene that updates, collides and paints them together, with
 * positions in fixed point where 4096 is one pixel (hence every shift by 12). addChild registers a
 * child, marks the list for re-sorting and announces it to handleEvent with code 301. update runs
 * each child and gathers those flagged with bit 3 into visibleChildren, tests them for overlaps,
 * then drops children flagged with bit 0. paint clips to bounds2 and draws children in list order,
 * so after sortChildren higher z is drawn on top.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SceneGroup extends Sprite2
{
	public int layerIndex;
	public int selectedIndex;
	
	public boolean shifted = true;

	public ObjectList children;
	/**
	 * Rebuilt by update each frame from children with bit 3 set; update stores into it without
	 * checking visibleCapacity, so setVisibleCapacity must first make room for every such child.
	 */
	public Sprite2[] visibleChildren;
	public int visibleCapacity, visibleCount;

	public int[] bounds2 = new int[4];
	public int width2, height2;

	/**
	 * Rectangle tested by intersects, as left, top, right, bottom; setBounds places it at the
	 * group's x and y with the bounds' size, and paint replaces it with bounds2 relative to x and
	 * y.
	 */
	public int[] clipRect = new int[4];
	
	public SceneGroup()
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		children = new ObjectList( 64 );

		setBounds( 0, 0, acApp.screenWidth << 12, acApp.screenHeight << 12 );
		clipRect[0] = x;
		clipRect[1] = y;
		// The clip rectangle is origin plus size, while bounds2 stores corners: left, top,
		// right and bottom edges.
		clipRect[2] = clipRect[0] + width2;
		clipRect[3] = clipRect[1] + height2;

		width = acApp.screenWidth << 12;
		height = acApp.screenHeight << 12;
		
		layerIndex = -1;
		selectedIndex = -1;
		
		// Sets bit 3, so update runs the overlap pass for this group.
		setFlag( 8 );
	}

	/**
	 * Sorts v from start to end inclusive by ascending z, in place. For z = 3, 1, 2 the middle
	 * pivot 1 is parked at the end, giving 3, 2, 1; j walks down to meet i at 0, the 3 moves to
	 * the end and the pivot to slot 0, giving 1, 2, 3. The scans stop when i meets j, and the
	 * pivot lands in that slot. Equal z may land on either side, so ties keep no order.
	 */
	public final void quickSort( int start, int end, ObjectList v ) 
	{
		Object vt;
		int i = start;
		int j = end;
		
		// Base case: the subarray is empty or a singleton
		if ( i >= j )
			return;
		
		// If contains only two elements, just swap the two elements
		// if they are out of place.
		
		if ( i == ( j - 1 ) )
		{
			if ( ((Sprite2)v.elements[i]).z > ((Sprite2)v.elements[j]).z )
			{
				vt = v.elements[i];
				v.elements[i] = v.elements[j];
				v.elements[j] = vt;
			}
			return;
		}
		
		// Pick a pivot and move it out of the way
		
		final Object pivot = v.elements[( start + end ) >> 1];
		v.elements[( start + end ) >> 1] = v.elements[end];
		v.elements[end] = pivot;
		while ( i < j )
		{
			while ( ((Sprite2)v.elements[i]).z <= ((Sprite2)pivot).z && i < j )
				i++;
			while ( ((Sprite2)pivot).z <= ((Sprite2)v.elements[j]).z && i < j )
				j--;
			if (i < j)
			{
				vt = v.elements[i];
				v.elements[i] = v.elements[j];
				v.elements[j] = vt;
			}
		}
		
		// Move the pivot element back to its proper place in the partition.
		
		v.elements[end] = v.elements[j];
		v.elements[j] = pivot;
		
		// Recursively sort each partition
		
		quickSort( start, i - 1, v );
		quickSort( j + 1, end, v );
	}

	public final void setVisibleCapacity( int capacity )
	{
		if ( capacity != visibleCapacity )
		{
			if ( visibleChildren != null )
			{
				visibleChildren = null;
				visibleCapacity = 0;
			}

			if ( capacity > 0 )
			{
				visibleChildren = new Sprite2[capacity];
				if ( visibleChildren != null )
					visibleCapacity = capacity;
			}
		}
	}
	
	/**
	 * Sorts only with two or more children and bit 6, set by addChild, marking the list as
	 * changed; the mark is cleared so repeated calls do no work.
	 */
	public final void sortChildren()
	{
		if ( ( children.size > 1 ) && ( flags & ( 1 << 6 ) ) != 0 )
		{
			quickSort( 0, children.size - 1, children );
			flags &= ~( 1 << 6 );
		}
	}
	
	/**
	 * A child already in the list is skipped, so it is neither added nor announced twice;
	 * StatsPanel uses the 301 event to pick up child references.
	 */
	public final void addChild( Sprite2 child )
	{
		if ( children.indexOfFrom( child, 0 ) == (-1) )
		{
			children.addElement( child );
			child.owner = this;

			flags |= ( 1 << 6 );
			
			handleEvent( this, 301, child, 0 );
		}
	}
	
	/**
	 * Walks backwards so removing index i does not shift children still to visit; each removed
	 * child gets the group's 302 notice and its own 98765432 event first.
	 */
	public final void removeDetached()
	{
		Sprite2 pSprite;

		AppNHL2007 acApp = AppNHL2007.instance;

		for ( int i = children.size() - 1 ; i >= 0 ; i-- )
		{
			pSprite = (Sprite2) children.elementAt(i);

			if ( pSprite.hasFlag( 1 << 0 ) )
			{
				handleEvent( this, 302, pSprite, 0 );
				pSprite.handleEvent( pSprite, 98765432, null, 0 );
				pSprite.clearFlag( 1 << 0 );
				children.removeElementAt( i );
				if ( acApp.isCached( pSprite ) )
					acApp.uncacheTeam( pSprite );
			}
		}
	}

	/**
	 * Empties the group in two passes, first children acApp does not report as cached, then cached
	 * ones, each getting the same events as in removeDetached but without being uncached;
	 * removeAllElements clears whatever remains.
	 */
	public void pruneChildren()
	{
		Object o2;
		AppNHL2007 acApp = AppNHL2007.instance;

		for ( int i = children.size - 1 ; i >= 0 ; i-- )
		{
			o2 = (Object) children.elements[i];
			if ( !acApp.isCached( (Sprite2) o2 ) )
			{
				handleEvent( this, 302, o2, 0 );
				((Sprite2)o2).handleEvent( (Sprite2) o2, 98765432, null, 0 );
				children.removeElement( o2 );
				o2 = null;
			}
		}

		for ( int i = children.size - 1 ; i >= 0 ; i-- )
		{
			o2 = (Object) children.elements[i];
			if ( acApp.isCached( (Sprite2) o2 ) )
			{
				handleEvent( this, 302, o2, 0 );
				((Sprite2)o2).handleEvent( (Sprite2) o2, 98765432, null, 0 );
				children.removeElement( o2 );
				o2 = null;
			}
		}

		children.removeAllElements();
	}

	
	public void setLayerIndex( int layer )
	{
		AppNHL2007.instance.fullRepaint = true;
		layerIndex = layer;
	}
	
	public void setSelectedIndex( int layer )
	{
		AppNHL2007.instance.fullRepaint = true;
		selectedIndex = layer;
	}
	
	//---------------------------------------------------------------------------
	//  Collisions
	//---------------------------------------------------------------------------

	public final boolean intersects( int[] r )
    {
		// Overlap needs positive width and height: for r = {0, 0, 10, 10} and clipRect = {10, 0,
		// 20, 10}, x0 and x1 are both 10, so rectangles sharing only an edge return false.
		int x0 = ( r[0] > clipRect[0] ) ? r[0] : clipRect[0];
		int x1 = ( r[2] < clipRect[2] ) ? r[2] : clipRect[2];
		
		if ( x0 < x1 )
		{
			int y0 = ( r[1] > clipRect[1] ) ? r[1] : clipRect[1];
			int y1 = ( r[3] < clipRect[3] ) ? r[3] : clipRect[3];
			
			return ( y0 < y1 );
		}

		return false;
    }

	public final void setBounds( int left, int top, int right, int bottom )
	{
        bounds2[0] = left;
        bounds2[1] = top;
        bounds2[2] = right;
        bounds2[3] = bottom;
		width2 = right - left;
		height2 = bottom - top;
		
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = clipRect[0] + width2;
		clipRect[3] = clipRect[1] + height2;
	}
	
    public void paint(Graphics g)
    {
		Sprite2 childSprite = null;

		Object[] objects = children.elements;
		final int cnt = children.size;

		int i, x0, y0, x1, y1;

		x0 = bounds2[0] - x;
		y0 = bounds2[1] - y;
		x1 = bounds2[2] - x;
		y1 = bounds2[3] - y;

		clipRect[0] = x0;
		clipRect[1] = y0;
		clipRect[2] = x1;
		clipRect[3] = y1;

		g.setClip( bounds2[0] >> 12, bounds2[1] >> 12, width2 >> 12, height2 >> 12 );

		for ( i = 0 ; i < cnt ; i++ )
		{
			childSprite = (Sprite2) objects[i];
			final int[] bounds = childSprite.bounds;
			// A child is drawn only with bit 1 set and bounds overlapping the group's
			// position-relative rectangle with positive area; list order is draw order.
			if ( ( childSprite.flags & ( 1 << 1 ) ) != 0 )
				if ( bounds[0] < x1 && bounds[2] > x0 
					&& bounds[1] < y1 && bounds[3] > y0 )
						childSprite.paint(g);
		}
    }

	public void paintLayer(Graphics g, int layer)
	{
	}

	/**
	 * Draws a 40-pixel bar centred horizontally 12 pixels above the screen bottom, inside a white
	 * box with a bevel. The fill reaches at most 98 percent: progress 100 gives 98 * 40 / 100 = 39
	 * pixels, progress 50 gives 49 * 40 / 100 = 19.
	 */
	public void drawProgressBar( Graphics g, int progress, int color )
    {
		AppNHL2007 acApp = AppNHL2007.instance;

		int width = 40;
		int progr;

		int cx = ( acApp.screenWidth - width ) >> 1;
		int cy = acApp.screenHeight - 12;

		// progress bar
		g.setColor( 0xffffff );
		
		// progress bar box
		g.drawRect( cx - 2, cy - 2, width + 2, 4 + 2 );

		// bevel edges
		g.setColor( 0x4b4b4b );
		g.drawLine( cx - 1, cy - 1, cx + width - 1, cy - 1 );
		g.drawLine( cx - 1, cy - 1, cx - 1, cy + 4 - 1 );
		g.setColor( 0x000000 );
		g.drawLine( cx - 1, cy + 4 + 1, cx + width + 1, cy + 4 + 1 );
		g.drawLine( cx + width + 1, cy - 1, cx + width + 1, cy + 4 + 1 );

		g.setColor( 0x555555 );
		g.fillRect( cx, cy, width, 4 );
		
		cx += 1;
		cy += 1;
		progr = ( ( 98 * progress ) / 100 * width ) / 100;

		width = 4 - 2;
		
		g.setColor( color );
		g.fillRect( cx, cy, progr, width );
    }

	/**
	 * Fills a 4-pixel-tall bar centred on cy in a track 4 pixels narrower than width. With width
	 * 60 and progress 100 the track is 56 and the fill 98 * 56 / 100 = 54; opposite moves the
	 * start right by 56 - 54 + 1 = 3 so the fill hugs the right side.
	 */
	public void drawBar(Graphics g, int progress, int width, int color, int cx, int cy, boolean opposite)
	{
		width -= 4;

		cx += 1;
		int height = 4;
		int progr = ( ( ( 98 ) * progress ) / 100 * width ) / 100;

		if( opposite ) cx += width - progr + 1;

		cy -= 2;
		g.setColor( color );
		g.fillRect( cx, cy, progr, height );
	}

    public boolean handleEvent(Sprite2 publisherSprite, int code, Object extraInfo, int count)
    {
		return super.handleEvent( publisherSprite, code, extraInfo, count );
    }
    
	public int activate(int progress)
	{
		 return 100;
	}

    //---------------------------------------------------------------------------
    //	Overlaps
    //---------------------------------------------------------------------------
	/**
	 * Sends event 101 to both sprites of every overlapping pair of visible
	 * children on different layers. Always returns true.
	 */
    public boolean overlaps(Sprite2 sp)
    {
		Sprite2 spr1, spr2;

		int cnt = visibleCount;

		for ( int i = 0 ; i < cnt ; i++ )
    	{
    		spr1 = visibleChildren[i];
    		
			final int layer1 = spr1.layer;
			for ( int j = i + 1 ; j < cnt ; j++ )
	    	{
	    		spr2 = visibleChildren[j];

	    		int layer2 = spr2.layer;
	            if ( layer1 != layer2 )
	    		if ( ( spr1.overlaps( spr2 ) ) || ( spr2.overlaps( spr1 ) ) )
	    		{
					spr1.handleEvent( spr1, 101, spr2, 0 );
					spr2.handleEvent( spr2, 101, spr1, 0 );
				}
			}
		}

		return true;
    }

    public void update( int elapsedTime )
    {
		Sprite2 childSprite;

		// cnt is read once, so children added during this loop are first updated next frame;
		// removeDetached runs last so no child leaves the list while it is being walked.
		final int cnt = children.size;

		visibleCount = 0;

		for ( int i = 0 ; i < cnt ; i++ )
		{
			childSprite = (Sprite2) children.elements[i];
			childSprite.update( elapsedTime );
			if ( ( childSprite.flags & ( 1 << 3 ) ) != 0 )
			{
				visibleChildren[visibleCount] = childSprite;
				visibleCount++;
			}
		}

		if ( ( flags & ( 1 << 3 ) ) != 0 )
		{
			overlaps( null );
		}

		removeDetached();
    }

}
