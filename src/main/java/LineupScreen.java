/*
 * Lets the user fill a team's line slots (a 3x3 grid in mode 0, three rows of two in mode 1, one
 * row of five otherwise) with players from the team's playbook, then writes the choices back into
 * team.slotTable. The activate steps build the eligible-player table and copy the current
 * slotTable cells into assignments in a fixed row-major order. handleEvent registers child sprites
 * by their stateA, lays them out on event 0, cycles players with keys and commits on event 1. The
 * assignments array and the slot column of eligible are kept in step, so cycleSlot offers only
 * players not already placed. Flag 0x20000 marks the stats picker overlay, which takes over key
 * handling and painting while set.
 */
import javax.microedition.lcdui.Graphics;

public class LineupScreen extends MainMenu
{
	/**
	 * Source of the playbook and of slotTable, which commitLineup writes back into.
	 */
	private CoachingAi team;
	private int mode;
	private int slotCount;
	private WordWrapText header;
	private WordWrapText[] topSprites = new WordWrapText[9];
	private WordWrapText[] nameSprites = new WordWrapText[9];
	private WordWrapText[] numberSprites = new WordWrapText[9];
	private WordWrapText[] iconSprites = new WordWrapText[9];
	/**
	 * Playbook index per slot, or -1 for an empty slot; ordered like the slotTable traversal in
	 * activate step 50 and commitLineup.
	 */
	private int[] assignments = new int[9];
	private int rowCount;
	private int columnCount;
    private StatsPanel picker;
    /**
     * slotTable row used by the single-row modes; -1 in grid modes, where the column test picks
     * the cells instead.
     */
    private int centerRow; //for full back detection.
    private int eligibleCount;
    /**
     * Each row holds a playbook index and the slot that player currently fills, or -1 if free;
     * rows past eligibleCount stay at -1, -1.
     */
    private int[][] eligible = new int[16][2];
    /**
     * First text resource for the row labels, one label per row; -1 means no per-row labels.
     */
    private int baseIndex;
    /**
     * First text resource for the per-column number frames.
     */
    private int frameBase;
    
	public LineupScreen(CoachingAi team, int mode, int id)
	{
		super(id);
		this.team = team;
		this.mode = mode;
        switch(mode)
        {
        default:
        	slotCount = 5;
        	rowCount = 1;
        	columnCount = 5;
            baseIndex = -1;
            frameBase = 76;
            centerRow = mode==2?3:4;
        	break;
        case 0:
        	slotCount = 9;
        	rowCount = 3;
        	columnCount = 3;
            baseIndex = 40;
            frameBase = 76;
            centerRow = -1;
        	break;
        case 1:
        	slotCount = 6;
        	rowCount = 3;
        	columnCount = 2;
            baseIndex = 40;
            frameBase = 79;
            centerRow = -1;
            break;
        }
        flags &= ~0x800;
	}

	public int activate(int step)
	{
		switch(step)
		{
		case 0:
            picker = new StatsPanel();
            if(picker != null)
            {
                picker.activate(0);
            }
            
			// With no playbook yet, it is computed here and flag 0x10000 is set; roster and game
			// data are unloaded after the computation.
			if(team.playbook == null)
			{
				team.computeFormation(true, true);
                flags |= 0x10000;
				AppNHL2007 hockey = AppNHL2007.instance;
				hockey.unloadRoster();
                hockey.unloadGameData();
			}
            return 10;
		
		case 10:
            {
                int j = 0;
                // All 16 rows are reset so unused rows read as no player and no slot.
                for(int i=0; i<16; i++)
                {
                    eligible[i][0] = -1; //player
                    eligible[i][1] = -1; //slot
                }
                for(int i=0; i<team.playbook.count; i++)
                {
                    boolean match = false;
                    // Kind filter: mode 0 takes kinds up to 3, mode 1 only kinds 4 and 5, other
                    // modes any kind below 6.
                    switch(mode)
                    {
                        case 0:
                            match = team.playbook.kind[i] <= 3; 
                            break;

                        case 1:
                            match = team.playbook.kind[i] > 3 
                            && team.playbook.kind[i] < 6;
                            break;

                        default:
                            match = team.playbook.kind[i] < 6; 
                            break;
                    }
                    if(match)
                    {
                        eligible[j++][0] = i;
                    }
                }
                eligibleCount = j;
            }
            return 50;
		
		case 50:
			int count = 0;

			for(int i = 0; i < 9; i++)
			{
				assignments[i] = -1;
			}

			// Walks the 5x5 table row by row: mode 0 picks the upper-left 3x3 (9 cells), mode 1
			// columns 3 and 4 of rows 0 to 2 (6 cells), other modes the 5 cells of centerRow. Each
			// count matches slotCount, and the order must match commitLineup.
			for(int row = 0; row < 5; row++)
			{
				for(int col = 0; col < 5; col++)
				{
					boolean match;
					switch(mode)
					{
					case 0:
						match = col <= 2 && row < 3;
						break;

					case 1:
						match = col >= 3 && row < 3;
						break;

              default:
					   match = row == centerRow;
					}

					if(match)
					{
						assignments[count++] = this.team.slotTable[row][col];
					}
				}
			}

			return 99;

		default:
			return super.activate(step);
		}
	}

	public boolean handleEvent(Sprite2 source, int event, Object data, int param)
	{
		AppNHL2007 hockey = AppNHL2007.instance;
		switch(event)
		{
        // A non-negative param pops the top actor; param 0 pops a second one as well and ends
        // handling. Otherwise control falls into the key handling of event 4.
        case 1401:
            if(param>-1)
            {
                hockey.popActor();
                if(param == 0)
                {
                    hockey.popActor();
                    return false;
                }
            }
            // continues with the key handling below

		case 4:

            // info panel is showing: only the soft keys close it
            if((flags & 0x20000) != 0)
            {
                // Closing sends event 1 to the picker and restores the default selection; every
                // key returns true while the panel is open, so nothing else reacts to it.
                switch(param)
                {
                case 4128:
                case 393216:
                    flags &= ~0x20000;
                    picker.handleEvent(null, 1, null, 0);
                    setSelectedIndex(hockey.getDefaultSecondaryLabel());
                    hockey.setScoreLabel(selectedIndex);
                    break;
                }
                return true;
            }

			switch(param)
			{
			case 393216: //simple special case handled here
                // Only when some slot is still empty, this screen is the current group and nothing
                // is pending does it open a two-option menu (labels 143 and 144 with values 0 and
                // 1) and swallow the key. A full lineup lets the key go on to MainMenu.
                if(!isFull()
                && hockey.getCurrentGroup() == this 
                && hockey.incoming == null) //menu isnt pending
                {
                    Menu menu = new Menu(232, null, this);
                    if(menu != null)
                    {
                        menu.addLabelById(143, 0);
                        menu.addLabelById(144, 1);
                        hockey.addActor(menu);
                        hockey.updateScenes(0);
                    }
                    return false;
                }
                break;
                
            // These two keys step the selected slot's player in opposite directions through the
            // eligible list.
            case 8208:
                cycleSlot(true);
                break;
                
            case 16448:
                cycleSlot(false);
                break;
			}
			break;
            
		case 301:
            Sprite2 spr = (Sprite2)data;
            int inc = -1;
            // stateA ranges map children to slots: 1 to 9 names, 11 to 19 labels, 21 to 29 number
            // frames, 31 to 39 icons, 1000 the header; subtracting the range start gives the slot
            // index.
            int stateA = spr.stateA;
            if(stateA == 1000){
                header = (WordWrapText)data;
                header.setTextResource(214 + mode);
            }
            else if(stateA >= 11 && stateA < 20)
            {
                inc = stateA - 11;
                if(inc < slotCount)
                {
                    topSprites[inc] = (WordWrapText)data;
                }
                // A first label narrower than 5<<14 switches the grid modes' row labels from
                // resources starting at 40 to ones starting at 354. The check runs once, since
                // baseIndex is no longer 40 afterwards.
                if(baseIndex == 40
                && topSprites[inc] != null
                && topSprites[inc].getWidth() < (5<<14))
                {
                    baseIndex = 354;
                }
            }
            else if(stateA >= 1 && stateA < 10)
            {
                inc = stateA - 1;
                if(inc < slotCount)
                {
                    nameSprites[inc] = (WordWrapText)data;
                }
            }
            else if(stateA >= 21 && stateA < 30)
            {
                inc = stateA - 21;
                if(inc < slotCount)
                {
                    numberSprites[inc] = (WordWrapText)data;
                }
            }
            else if(stateA >= 31 && stateA < 40)
            {
                inc = stateA - 31;
                if(inc < slotCount)
                {
                    iconSprites[inc] = (WordWrapText)data;
                }
            }
                
            // Sprites for slot indices at or beyond slotCount get bit 1 of their flags set.
            // In-range labels, frames and icons go to MainMenu as event 302 and stop here, while
            // names and other children reach the final MainMenu call as event 301.
            if(inc > -1 && inc >= slotCount)
            {
                spr.flags |= 1;
            }
            else if((stateA >= 11 && stateA < 20)
            || (stateA >= 21 && stateA < 30)
            || (stateA >= 31 && stateA < 40))
            {
                super.handleEvent(null, 302, data, 0);
                return false;
            }
			break;
            
		case 0:

            // Mode 3 moves the last row down by half the row spacing, e.g. last y 100 and previous
            // y 80 give 110. This needs at least two slots, the last two labels, and the last name
            // and number sprites registered; the icon is optional.
            if(mode == 3)
            {
                int iY = topSprites[slotCount-1].y 
                + ((topSprites[slotCount-1].y - topSprites[slotCount-2].y) >> 1);
                topSprites[slotCount-1].setPosition(topSprites[slotCount-1].x, iY, 0); //label
                nameSprites[slotCount-1].setPosition(nameSprites[slotCount-1].x, iY, 0); //name frame
                numberSprites[slotCount-1].setPosition(numberSprites[slotCount-1].x, iY, 0); //no frame
                if(iconSprites[slotCount-1] != null)
                {
                    iconSprites[slotCount-1].setPosition(iconSprites[slotCount-1].x, iY, 0); //icon
                }
            }
            
            // Labels and frames are set before names, each time event 0 arrives.
            layoutSprites();
            applyAssignments();

			break;

        // Event 1 writes the lineup back, but commitLineup does so only when every slot is filled.
        case 1:
            commitLineup();
            break;

		default:
			return super.handleEvent(source, event, data, param);
		}

		return super.handleEvent(source, event, data, param);
	}

	public void paint(Graphics g)
	{
		if(background == null)
		{
			AppNHL2007 hockey = AppNHL2007.instance;
			// width and height are shifted right by 12 to get the panel size, the same scale used
			// for other sprite sizes here.
			hockey.drawPanel(g, 0, 0, width >> 12, height >> 12, true);
		}

		super.paint(g);
        
        // The overlay is drawn after MainMenu so it sits on top.
        if((flags & 0x20000) != 0 && picker != null)
        {
            picker.paint(g);
        }
	}

	public void handleMenuAction(int index)
	{
		AppNHL2007 hockey = AppNHL2007.instance;
		// index is the 1-based slot number; an empty slot opens nothing.
		if(this.assignments[index-1] > -1 && picker != null)
		{
            // open the info panel for the selected player
            picker.setStats(team.playbook, assignments[index-1]);
            flags |= 0x20000;
            picker.handleEvent(null, 0, null, 0);
            // Selection is cleared while the panel is open and restored when it closes in
            // handleEvent.
            setSelectedIndex(-1);
            hockey.setScoreLabel(selectedIndex);
		}
	}

    private final void layoutSprites()
    {
		//set the heading text:
		int slot = 0;
        int column = 0;
        int row = 0;
        int cell = 0;
        
        // Slots are visited row by row, with column and cell reset at columnCount. For example, in
        // mode 1 slots 0 to 5 fall in rows 0, 0, 1, 1, 2, 2.
        while(slot < slotCount)
        {
            if(column >= columnCount)
            {
                ++row;
                column = 0;
            }

            if(cell >= columnCount)
            {
                cell = 0; 
            }

            if(topSprites[slot] != null)
            {
                if(baseIndex > -1)
                {
                    // One label resource per row, e.g. mode 0 gives 40, 41 and 42 for its three
                    // rows.
                    topSprites[slot].setTextResource(baseIndex + row);
                }
                else if(mode == 3
                && slot == slotCount-1
                )
                {
                    topSprites[slot].setTextResource(361);
                }
            }

            if(numberSprites[slot] != null)
            {
                // Frames use frameBase plus the column. In mode 3 with frameBase 76, columns 0 and
                // 1 get 76 and 77, columns 2 and 3 get 79 and 80, and the last slot is cleared
                // with -1.
                if(mode == 3
                && cell >= 2
                )
                {
                    if(slot == slotCount-1)
                    {
                        numberSprites[slot].setTextResource(-1);
                    }
                    else
                    {
                        numberSprites[slot].setTextResource(frameBase + cell + 1);
                    }
                }
                else
                {                                    
                    numberSprites[slot].setTextResource(frameBase + cell);
                }
            }
            ++slot;
            ++column;
            ++cell;
        }
    }
    
	private final void applyAssignments()
	{
		// Each slot is refreshed, and each occupied slot re-marks its player's row in eligible, so
		// the table follows assignments.
		for(int i = 0; i < slotCount; i++)
		{
            if(nameSprites[i] != null)
            {
                if(assignments[i] == -1)
                {
                    nameSprites[i].setTextResource(-1);
                    if(iconSprites[i] != null)
                    {
                        iconSprites[i].setTextResource(-1);
                    }
                }
                else
                {
                    // The name comes from the playbook's extra bytes and the icon shows the
                    // player's primaryA number.
                    nameSprites[i].setTextBytes(team.playbook.extra[assignments[i]], false);
                    assignSlot(assignments[i], i);
                    if(iconSprites[i] != null)
                    {
                        iconSprites[i].setIntText(team.playbook.primaryA[assignments[i]]);
                    }
                }
            }
		}
	}
    
    private final void assignSlot(int player, int slot)
    {
        // Only the first row holding that player is updated.
        for(int i=0; i<16; i++)
        {
            if(eligible[i][0] == player)
            {
                eligible[i][1] = slot;
                break;
            }
        }
    }
    
    /**
     * Replaces the selected slot's player with the nearest eligible player not placed in any slot,
     * or empties the slot if none is found.
     */
    private final void cycleSlot(boolean next)
    {
        int p=-1, s=-1;
        boolean down = false, match = false;
        // selected.stateB is the focused item's 1-based slot number.
        int previous = assignments[selected.stateB-1];
        if(previous != -1)
        {
            // From a filled slot the search starts at the current player's own row; that row is
            // not free, so the first step moves away from it.
            for(int i=0; s==-1 && i<eligibleCount; i++)
            {
                if(eligible[i][0] == previous)
                {
                    s = i;
                    match = true;
                    break;
                }
            }
        }
        else
        {
            // From an empty slot the search starts at the last row when next is true and at row 0
            // otherwise; down allows one wrap.
            down = true;
            s = next?eligibleCount-1:0; 
        }
        // Example: rows with slots -1, 0, -1, 2 and the selected slot 0 holding row 1's player.
        // With next, s starts at 1, which is taken, then steps to 0, which is free, so row 0's
        // player is chosen.
        for(int i=0; i<eligibleCount; i++)
        {
            if(eligible[s][1] == -1)
            {
                p = eligible[s][0];
                break;
            }
            else
            {
                // next walks toward lower rows. Starting from a filled slot, running past either
                // end stops the search with p still -1, which empties the slot; starting from an
                // empty slot, the search wraps once.
                if(next) //change direction
                {
                    if(--s < 0)
                    {
                        if(down)
                        {
                            down = false;
                            s = eligibleCount-1;
                        }
                        else
                        {
                            break;
                        }   
                    }
                }
                else
                {
                    if(++s >= eligibleCount)
                    {
                        if(previous != -1)
                        {
                            break;
                        }
                        else
                        {
                            down = false;
                            s = 0;
                        }
                    }
                }
            }
        }
        //Assign it
        assignSlot(previous, -1);
        // The old player's row has just been released so other slots can take it; p of -1 leaves
        // this slot empty.
        assignments[selected.stateB-1] = p;
        if(p != -1)
        {
            assignSlot(p, selected.stateB-1);
        }
        //update display
        applyAssignments();
    }
    
    private final boolean isFull()
    {
        for(int i=0; i<slotCount; i++)
        {
            if(assignments[i] == -1) 
            {
                return false;
            }
        }
        return true;
    }
    
    private final void commitLineup()
    {
        // A partial lineup is never written back.
        if(!isFull())
        {
            return;
        }
        
        AppNHL2007 hockey = AppNHL2007.instance;
        int count = 0;

        // Same traversal as activate step 50, so assignments[count] returns to the cell it was
        // read from.
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                boolean match;
                switch(mode)
                {
                case 0:
                    match = col <= 2 && row < 3;
                    break;

                case 1:
                    match = col >= 3 && row < 3;
                    break;

                default:
                    match = row == centerRow;
                }

                if(match)
                {
                    // Only changed cells are written and set team flag 0x1000, so an unchanged
                    // lineup leaves the flag as it was.
                    if(team.slotTable[row][col] != assignments[count])
                    {
                        team.slotTable[row][col] = assignments[count];
                        team.flags |= 0x1000;
                    }
                count++;
                }
            }
        }
    }
}
