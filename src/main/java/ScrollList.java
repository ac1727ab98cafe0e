/*
 * Draws a ticker bar along the bottom of the screen in which text items slide from right to left,
 * with a centered cursor text shown when nothing is scrolling. Positions and sizes are fixed point
 * with 12 fraction bits and are shifted down by 12 only when painting. Event 150 takes two
 * WordWrapText children from pool, or makes new ones, places them at the right clip edge and
 * queues them in leftItems or rightItems. update then moves the queue left each frame and returns
 * items that pass the left edge to pool. activate must run before update or handleEvent, since it
 * creates the cursor and sets centerOffset.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList extends SceneGroup {
	
	private int centerOffset;
	// scrolling
	private Vector leftItems = new Vector ();
	private Vector rightItems = new Vector ();
	private Vector pool = new Vector ();
	private int scale;
	private WordWrapText cursor;
	private Image image;
	
	public ScrollList ()
	{
		this.flags |= 0x80;
		// scale is the scroll speed in pixels per 1024 ms; see update.
		this.scale = 70;
		this.setLayerIndex (-1);
		this.setSelectedIndex (-1);
	}
	

	public int activate (int progress)
	{
		AppNHL2007 midlet = AppNHL2007.instance;
		Sprite font = midlet.defaultFont;
		
		if (midlet.getWidth () < 1*150)
			font = midlet.defaultFont;
		
		// Four children are made up front and left in pool with bit 2 cleared, so the first events
		// reuse them instead of allocating.
		for (int itemIndex = 0; itemIndex < 4; ++itemIndex) {
			WordWrapText text = new WordWrapText (font, false);
			text.flags &= ~2;
			this.pool.addElement (text);
			this.addChild (text);
		}
		
		// Height is two font heights plus 9 pixels (7 << 12 plus 1 << 13), and the y below puts
		// the bar's bottom edge on the screen's bottom edge.
		this.setSize (midlet.getWidth () << 12, font.getHeight () + (7 << 12) + font.getHeight () + (1 << 13), 0);
		this.setPosition (0, (midlet.getHeight () << 12) - getHeight (), 0);
		// centerOffset is the y given to every ticker item and to the cursor: half the bar height
		// less one font height.
		centerOffset = (getHeight () >> 1) - font.getHeight ();
		
		cursor = new WordWrapText (font, false);
		cursor.flags |= 2;
		cursor.hAlign = 1;
		cursor.setPosition (0, this.centerOffset, 0);
		cursor.setSize (this.getWidth (), this.getHeight (), 0);
		this.addChild (cursor);
		
		this.setBounds (this.x, this.y, this.x + this.getWidth (), this.y + this.getHeight ());
		
		if (midlet.match != null) {
			// register for events
			midlet.match.handleEvent (midlet.match, 152, this, 0);
		}
		
		if (midlet.getWidth () < 1*150)
			font = midlet.defaultFont;
		
		return 100;
	}
	

	public void update (int ms)
	{
		// Bit 2 of the cursor is cleared every frame and set again only while both queues are
		// empty and a puck holder exists.
		cursor.flags &= ~2;
		
		if (this.leftItems.isEmpty () && this.rightItems.isEmpty ()) {
			MatchScene game = AppNHL2007.instance.match;
			if (game != null && game.puckHolder != null) {
				cursor.flags |= 2;
			}
		} else {
			// Worked: ms 50 at scale 70 gives (3500 << 12) >> 10 = 14000, about 3.4 pixels in
			// fixed point.
			int scrollStep = ((ms * this.scale) << 12) >> 10;
			int cursorX = 0;
			int leftCount = this.leftItems.size ();
			int rightCount = this.rightItems.size ();
			WordWrapText child = null;
			
			// The loop stops once the chain reaches the right clip edge, so items beyond it keep
			// their spawn position until the chain catches up.
			for (int itemIndex = 0; cursorX < this.clipRect[2] && itemIndex < leftCount + rightCount; ++itemIndex) {
				if (itemIndex < leftCount)
					child = (WordWrapText) this.leftItems.elementAt (itemIndex);
				else
					child = (WordWrapText) this.rightItems.elementAt (itemIndex - leftCount);
				
				// Only the first placed item moves by scrollStep from its own x; each later item
				// is placed 5 pixels after the previous one, so the gaps stay fixed.
				if (cursorX == 0) {
					cursorX = child.x - scrollStep;
				}
				
				child.setPosition (cursorX, this.centerOffset, 0);
				
				cursorX += child.getWidth () + (5 << 12);
				
				// check if the item is off screen
				if (cursorX <= 0) {
					// An item whose right end plus the gap is at or left of 0 is recycled, and the
					// index is stepped back so the item that slid into this slot is laid out in
					// the same pass.
					if (itemIndex < leftCount) {
						this.leftItems.removeElementAt (itemIndex);
						--leftCount;
					} else {
						this.rightItems.removeElementAt (itemIndex);
						--rightCount;
					}
					
					this.pool.addElement (child);
					
					child.flags &= ~2;
					--itemIndex;
				}
			}
		}
		
		super.update (ms);
	}
	

	public void paint (Graphics graphics)
	{
		int top = this.y >> 12;
		int left = this.x >> 12;
		int width = getWidth () >> 12;
		int height = getHeight () >> 12;
		
		graphics.setColor (0x000000);
		graphics.fillRect (left, top, width, height);
		if (image != null) {
			graphics.drawImage (image, this.x >> 12, this.y >> 12, 0);
		} else {
		// dark silvery shaded background
		graphics.setColor (0x000000);
		graphics.fillRect (left, top + 3, width, height - 3);
		graphics.setColor (0xfefefe);
		graphics.drawLine (left, top + 2, left + width, top + 2);
		graphics.setColor (0x473636);
		graphics.drawLine (left, top + 1, left + width, top + 1);
		graphics.drawLine (left, top + height - 2, left + width, top + height - 2);
		graphics.setColor (0x828490);
		graphics.drawLine (left, top, left + width, top);
		graphics.drawLine (left, top + height - 1, left + width, top + height - 1);
		}
		
		// draw the children
		super.paint (graphics);
	}


	public boolean handleEvent (Sprite2 sender, int event, Object payload, int textId)
	{
		AppNHL2007 midlet = AppNHL2007.instance;
		Sprite font = midlet.defaultFont;
		
		// Event 150 spawns two ticker items at the right clip edge, from the payload bytes or,
		// when payload is null, from the text resource textId.
		if (event == 150 && (payload != null || textId != 0)) {
			// Both new items start at the right clip edge; update pulls them into the chain behind
			// what is already queued.
			int spawnX = this.clipRect[2];
			
			for (int side = 0; side < 2; ++side) {
				// text-ticker
				WordWrapText text = null;
				// Reuse takes from the end of pool, so the removal shifts nothing.
				if (this.pool.isEmpty ()) {
					text = new WordWrapText (font, false);
					this.addChild (text);
				} else {
					text = (WordWrapText) this.pool.lastElement ();
					this.pool.removeElementAt (this.pool.size () - 1);
				}
				
				if (text != null) {
					text.flags |= 2;
					
					// Both items read the same source; setTextBytes gets side == 1 as its flag, so
					// the two differ only in that flag.
					if (payload == null)
						text.setTextResource (textId);
					else
						text.setTextBytes ((byte[]) payload, side == 1);
					
					text.setPosition (spawnX, this.centerOffset, 0);
					text.hAlign = 0;
					text.layoutText ();
					
					if (side == 0) {
						// check position to ensure it goes where it's supposed to
						int lastX = 0;
						boolean rightOfScreen = false;
						
						// The first item joins rightItems if any right item already sits left of
						// the spawn edge, otherwise leftItems; the second item always joins
						// rightItems.
						for (int i = 0; i < this.rightItems.size () && rightOfScreen == false; ++i) {
							lastX = ((WordWrapText) this.rightItems.elementAt (i)).x;
							if (lastX < spawnX)
								rightOfScreen = true;
						}
						
						if (rightOfScreen)
							this.rightItems.addElement (text);
						else
							this.leftItems.addElement (text);
						
					} else if (side == 1) {
						this.rightItems.addElement (text);
					}
					
					text = null;
				}
			}
			
			// sort items
			this.sortChildren ();
			
			// Event 150 is the only event reported as handled; the others return false.
			return true;
			
		} else if (event == 30000) {
			// show the name of the puck holder
			MatchScene game = midlet.match;
			if (game != null && game.puckHolder != null) {
				CoachingAi team = game.puckHolder.team;
				
				if (this.cursor != null) {
					// The cursor text is the puck holder's entry in its team's playbook.extra,
					// indexed by its slot.
					this.cursor.setTextBytes (team.playbook.extra[game.puckHolder.slot], false);
				}
			}
		} else if (event == 98765432) {
			// release the background image
			midlet.releaseImage (image);
			// image is nulled after release so paint falls back to the drawn shaded background.
			image = null;
			System.gc ();
		}
		
		return false;
	}
	
	
	public final WordWrapText getCursor ()
	{
		return cursor;
	}

}
