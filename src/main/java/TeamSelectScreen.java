/*
 * Builds a screen that lists the players of one team's CoachingAi, or of three rosters switched by
 * tab when flag 0x40000 is set, sorted by a rating and shown in a fixed number of scrolling rows.
 * Loading runs as a step machine through activate: it builds the roster, merges each league team
 * in by conference, creates the stats overlay, then sorts and fills the rows. handleEvent collects
 * the row sprites into per-column vectors through event 301, cycles tabs, confirms, toggles the
 * overlay and frees resources on event 1. order and pageOffset together map each visible row to a
 * player index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TeamSelectScreen extends MainMenu
{
	/**
	 * 0 when built by the team-index constructor, 1 otherwise or once flag 0x40000 is seen; only
	 * mode 0 opens a MatchupScreen on event 393216.
	 */
	private int mode;
	/**
	 * Created only under flag 0x40000 with three slots, indexed both by tab and by the conference
	 * value read during loading.
	 */
	private CoachingAi[] rosters;
	/**
	 * Each column vector is filled in the order its sprites arrive through event 301, so element i
	 * belongs to visible row i.
	 */
	private Vector labels = new Vector();
	private Vector bars = new Vector();
	private Vector badges = new Vector();
	private Vector icons = new Vector();
	private Vector sideItems = new Vector();
	/**
	 * Permutation of player indices produced by selectRoster. A roster's playbook.count must not
	 * exceed its 16 slots.
	 */
	private int[] order = new int[16];
	
	private boolean dirty;
	
	/**
	 * Next league team to merge during the loading steps; it starts at 0 and advances once per
	 * default step.
	 */
	private int itemIndex;
	
	
	private int teamIndex;
	private int tab;
	/**
	 * Sorted position shown in the first visible row; it stays within 0 to playbook.count minus
	 * the number of entries.
	 */
	private int pageOffset;
	
	private CoachingAi currentRoster;
	
	private WordWrapText headerWidget;
	
	/**
	 * Position of the sprite registered with state 19, where paint draws the team icon; -1 until
	 * that sprite arrives.
	 */
	private int focusX;
	private int focusY;
	
	private StatsPanel overlay;

	public TeamSelectScreen(int i, int j, int k)
	{
		super(i);
		AppNHL2007 app = AppNHL2007.instance;
		this.tab = k;
		this.currentRoster = null;
		this.teamIndex = j;
		this.mode = 0;
		// Frees the shared background before this screen loads its data; paintLayer falls back to
		// a solid fill while it is null.
		if (app.backgroundImage != null)
		{
			app.releaseImage(app.backgroundImage);
			app.backgroundImage = null;
			System.gc();
		}	
		this.focusX = -1;
		this.focusY = -1;
		this.overlay = null;
	}
	
	public TeamSelectScreen(int i, int k)
	{
		super(i);
		this.tab = k;
		this.mode = 1;
		this.focusX = -1;
		this.focusY = -1;
		this.overlay = null;
	}
	
	public Sprite2 nextSelectable()
    {        
        // On the last visible entry the list scrolls instead of moving the selection. Example:
        // with 12 players and 5 entries, offsets run 0 to 7; one more step from 7 wraps to 0 and
        // hands the move to the superclass.
        if (this.entries.indexOf(this.selected) == this.entries.size()-1)
        {
        	this.pageOffset++;
        	if (this.pageOffset > this.currentRoster.playbook.count-this.entries.size())
        	{
        		this.pageOffset = 0;
        		super.nextSelectable();
        	}
        	this.refreshItems();        	
        }
        else super.nextSelectable();
        
        return this.selected;
    }
	
	public Sprite2 previousSelectable()
    {        
        // Mirror of nextSelectable: on the first entry the list scrolls up, and below 0 it wraps
        // to the last page before the superclass moves the selection.
        if (this.entries.indexOf(this.selected) == 0)
        {
        	this.pageOffset--;
        	if (this.pageOffset < 0)
        	{
        		this.pageOffset = this.currentRoster.playbook.count-this.entries.size();
        		super.previousSelectable();
        	}
        	this.refreshItems();        	
        }
        else super.previousSelectable();
        
        return this.selected;
    }
	
	public int activate(int i)
	{
		AppNHL2007 app = AppNHL2007.instance;	
		
    	// Steps past 89 only count upward by two, so a finished load keeps returning a growing
    	// value.
    	if (i > 89) return i + 2;
    	
		switch(i)
		{
		case 0:
		{
			super.activate(i);
			if((this.flags & 0x40000) != 0)
			{
				this.mode = 1;
				// Slot 0 receives the built roster in step 10; slots for other conferences are
				// filled by the merge steps.
				rosters = new CoachingAi[3];
			}
			i = 10;
			break;			
		}
		
		case 10:
		{
			if (this.tab == 0 || (this.flags & 0x40000) != 0)
			{
				if (this.currentRoster != null)
				{
					this.currentRoster = null;
				}
				// The roster is rebuilt on every pass through this step; the formation is computed
				// only when activation left the playbook null.
				this.currentRoster = new CoachingAi(this.teamIndex, 483370);
				if (this.currentRoster != null)
				{
					this.currentRoster.activate(0);
				}
				if (this.currentRoster.playbook == null)
				{
					this.currentRoster.computeFormation(true, true);
				}						
				if (this.headerWidget != null)
				{
					this.headerWidget.setTextBytes(this.currentRoster.teamCode, false);
				}
				if ((this.flags & 0x40000) != 0)
				{
					// Copies rating column 6 from the league team, since combinedRating reads its
					// high byte.
					for (int k = 0; k < this.currentRoster.playbook.count; k++)
					{
						this.currentRoster.stats[k][6] = app.league.teams[this.teamIndex].stats[k][6];
					}
					this.rosters[0] = this.currentRoster;
				}
			}
			// Flag 0x20000 records that this screen loaded the icon itself, so event 1 releases
			// it.
			if (app.icons[this.teamIndex] == null)
			{
				app.getIcon(this.teamIndex);
				this.flags |= 0x20000;
			}			
			i = 15;
			break;			
		}
		
		case 75:
		{
			this.overlay = new StatsPanel();
			if (this.overlay != null)
			{
				this.overlay.activate(0);
			}			
			i = 80;
			break;
		}
		
		case 80:
		{	
			this.selectRoster();
			// Sends the internal param2 1000000 through event 4, which fills the rows from the
			// freshly sorted order and marks the screen dirty.
			this.handleEvent(this, 4, null, 1000000);
			if (app.backgroundImage != null)
			{
				app.releaseImage(app.backgroundImage);
				app.backgroundImage = null;
				System.gc();
			}
			// Game data is unloaded only after selectRoster has sorted from the loaded roster.
			app.unloadRoster();
			app.unloadGameData();
			i = 90;
			break;			
		}
		
		default:
		{
			// Default handles steps 15, 17, 19 and so on, one league team per call, until
			// itemIndex reaches app.teamCount and the machine jumps to 75.
			if (app.league != null)
			{
				// In single-roster mode a team is merged only if its conference matches the current
				// tab.
				int conference = app.league.divisionConference[app.league.teams[this.itemIndex].slot];
				if ((this.flags & 0x40000) != 0)
				{
					this.rosters[conference] = app.mergeAllStars(this.rosters[conference], app.league.teams[this.itemIndex], conference);
				}
				else if (conference == this.tab)
				{
					this.currentRoster = app.mergeAllStars(this.currentRoster, app.league.teams[this.itemIndex], this.tab);
				}				
				if (++this.itemIndex < app.teamCount)
				{
					i += 2;					
				}
				else
				{
					i = 75;
				}				
			}
			else
			{
				i = 75;
			}
		}
		}
		
		return i;
	}
	
	public void paintLayer(Graphics g, int flags)
	{
		AppNHL2007 app = AppNHL2007.instance;
		if (app.backgroundImage != null)
		{
			g.drawImage(app.backgroundImage, 0, 0, 0);	
		}		
		else 
		{
			g.setColor(app.backgroundColor);
            g.fillRect(0, 0, app.getWidth(), app.getHeight());
		}		
				
		// The background is redrawn under the loading progress bar on every layer pass.
		this.drawProgressBar(g, flags, 32767);	
	}
	
	public void paint(Graphics g)
	{
		AppNHL2007 app = AppNHL2007.instance;
        super.paint(g);
		// When shifted, the icon is drawn in a frame moved right by GameCanvas.centerX, and the
		// translation is undone before the overlay paints.
		if((((SceneGroup)this).shifted))
        {
            g.translate(GameCanvas.centerX, 0);
        }
		// The icon is drawn only for a groupId below app.teamCount.
		if (this.currentRoster.groupId < app.teamCount) 
		{
			app.drawIcon(g, this.focusX, this.focusY, this.currentRoster.groupId);
		}	
		if((((SceneGroup)this).shifted))
        {
            g.translate(-GameCanvas.centerX, 0);
        }
		if (this.overlay != null && (this.flags & 0x10000) != 0)
		{
			this.overlay.paint(g);
		}
	}
	
	public boolean handleEvent(Sprite2 source, int eventId, Object param, int param2)
    {
		AppNHL2007 app = AppNHL2007.instance;
		
		switch(eventId)
        {  
        	 case 1:
        	 {
        	 	// Drops the column vectors and order; sideItems keeps its elements.
        	 	this.labels = null;
                this.bars = null;
                this.badges = null;
                this.icons = null;
        	 	this.order = null;
        	 	if (this.rosters != null)
				{
					this.currentRoster = null;
				}	
				if (this.currentRoster != null)
				{
					this.currentRoster = null;
				}	
				if (this.overlay != null)
				{
					this.overlay.handleEvent(this.overlay, eventId, null, 0);
				}
				if ((this.flags & 0x20000) != 0)
				{
					app.releaseIcon(this.teamIndex);
				}
				System.gc();
				break;
        	} 
        	  	
        	case 4:
        	{
        		switch(param2)
                { 
                case 16448:
                {
                	// Tab cycling (0, 1, 2, wrapping) works only under flag 0x40000 and is refused
                	// while the overlay is open (flag 0x10000). Each change re-sorts and refills
                	// from the top.
                	if ((this.flags & 0x40000) != 0)
                	{
                		if ((this.flags & 0x10000) != 0)
                    	{
                    		return false;
                    	}
                		this.tab++;
                		if (this.tab > 2)
                		{
                			this.tab = 0;
                		}	
                		this.pageOffset = 0;
                		this.selectRoster();
                		this.refreshItems();
                	}
                	break;
                }
                
                case 8208:
                {
                	if ((this.flags & 0x40000) != 0)
                	{
                		if ((this.flags & 0x10000) != 0)
                    	{
                    		return false;
                    	}
                		this.tab--;
                		if (this.tab < 0)
                		{
                			this.tab = 2;
                		}	
                		this.pageOffset = 0;
                		this.selectRoster();
                		this.refreshItems();
                	}
                	break;
                }
                
                case 393216:
                {
                	this.setSelectedIndex(app.getDefaultSecondaryLabel());
                	app.setScoreLabel(this.selectedIndex);
                	
                	// While the overlay is open this event only closes it and is consumed;
                	// otherwise, in mode 0, it queues a MatchupScreen in mode 2 after unloading
                	// data.
                	if ((this.flags & 0x10000) != 0)
                	{
                		this.flags &= ~0x10000;
                		if (this.overlay != null)
                		{
                			this.overlay.handleEvent(null, 1, null, 0);
                	    }
                		return false;
                	}
                	if (this.mode == 0)
                	{
            			app.fullRepaint = true;
            			if (this.backgroundId > 0)
            			{
            			}
                		MatchupScreen pre = new MatchupScreen(1400836, 0, false);
                		if (pre != null)
                		{
                			app.unloadGameData();
                    		app.unloadRoster();
                			pre.mode = 2;
                			app.addActor(pre);
                		}
                	}

                	break;
                }
                
                case 32772: case 65792:
                {
                	// These events are swallowed while the overlay is open, so the list below does
                	// not react.
                	if ((this.flags & 0x10000) != 0)
                	{
                		return false;                  	    
                	}
                	break;
                }
                
        		case 1000000:
                {
                   	this.refreshItems();
                   	break;
                }   
        		case 4128: case 524288:
        		{
        			// Ignored while this screen is still coming in (app.incoming).
        			if (app.incoming == this)
        			{
        				break;
        			}
        			// Open the stats overlay for the highlighted player, or close it
        			if (this.overlay != null && (this.flags & 0x10000) == 0)
        			{
        				// The highlighted row maps to a player the same way refreshItems does;
        				// without flag 0x40000 the sorted order is read from its far end.
        				int j = this.entries.indexOf(this.selected)+this.pageOffset;
        				int k;
        				if ((this.flags & 0x40000) != 0)
        				{
                			k = this.order[j];
        				}
                		else
                		{
                			k = this.order[this.currentRoster.playbook.count-1-j];
                		}
        				if (this.overlay != null)
                		{
                			this.overlay.setStats(this.currentRoster.playbook, k);
                			this.overlay.handleEvent(null, 0, null, 0); 
                		}                			
                		this.flags |= 0x10000;
        			}
                    else if (param2 != 524288)
                    {
                    	this.flags &= ~0x10000;
                    	if (this.overlay != null)
                		{
                    		this.overlay.handleEvent(null, 1, null, 0); 
                		}
                    }	
                    // The list's selection is cleared while the overlay is shown and restored to
                    // the app's default label when it closes.
                    if ((this.flags & 0x10000) != 0)
        			{
        				this.setSelectedIndex(-1);
        				app.setScoreLabel(-1);
        			}    
        			else
        			{
        				this.setSelectedIndex(app.getDefaultSecondaryLabel());
        				app.setScoreLabel(this.selectedIndex);
        			}   
        			break;
        		}
                
    		}

        	// Every event 4 that is not refused or consumed above marks the screen dirty before it
        	// reaches the superclass.
        	this.dirty = true;
        	break;
        	}
        	
        	case 7:
        	{
        		this.dirty = true;
        		break;
        	}
        	  
    		case 301:
    		{
                Sprite2 s = (Sprite2)param;
                int state = s.stateA;
                // State 19 marks the sprite with flag bit 1 and keeps its position for the icon.
                // States 21–69 sort sprites into columns by tens.
                if (state == 19)
                {
                	s.flags |= 1;
                	this.focusX = s.x;
                	this.focusY = s.y;
                }
                else if (state == 10)
                {
                	this.headerWidget = (WordWrapText)param;
                	// The app font is applied unless the screen's resourceId is 3686498; tabs 1
                	// and 2 show a text resource in place of the team code.
                	if (super.resourceId != 3686498) this.headerWidget.setFont(app.getFont());
            		switch(this.tab)
                	{
                	case 1: this.headerWidget.setTextResource(336); break;
                	case 2: this.headerWidget.setTextResource(335); break;
                	default: break;
                	}
                }
                else if (state >= 21 && state <= 29)                  
                {
                	this.labels.addElement(param);
                }
                else if (state >= 31 && state <= 39)
                {
                	this.bars.addElement(param);
                }
                else if (state >= 41 && state <= 49)
                {
                	this.icons.addElement(param);
                }
                else if (state >= 51 && state <= 59)
                {
                	this.badges.addElement(param);
                }
                else if (state >= 61 && state <= 69)
                {
                	this.sideItems.addElement(param);
                }
                
                break;
        	}
        }

        return super.handleEvent((Sprite2)source, eventId, param, param2);
    }
	
	private final boolean refreshItems()
	{
		AppNHL2007 app = AppNHL2007.instance;
		boolean res = true;
		
		// The row count comes from bars, so bars needs an element for every row; the other columns
		// are skipped when empty, except sideItems under flag 0x40000. Example without that flag:
		// 12 players and pageOffset 3 give row 0 order[12-1-3] = order[8].
		int max = this.bars.size();
		int k;
		for (int i = 0; i < max; i++)
		{
			int j = i+this.pageOffset;
			if ((this.flags & 0x40000) != 0)
			{
				k = this.order[j];
			}
			else
			{
				k = this.order[this.currentRoster.playbook.count-1-j];
			}
			
			if (this.labels.size() > 0)
			{
				((WordWrapText)this.labels.elementAt(i)).setIntText(this.currentRoster.playbook.primaryA[k]);
			}	
			((WordWrapText)this.bars.elementAt(i)).setTextBytes(this.currentRoster.playbook.extra[k], false);
			if (this.badges.size() > 0)
			{
				((WordWrapText)this.badges.elementAt(i)).setTextResource(this.currentRoster.playbook.kind[k]-1+app.menuTitleStyle);
			}	
			if (this.icons.size() > 0)
			{
				WordWrapText cai = (WordWrapText)this.icons.elementAt(i);
				if (this.tab != 0)
				{
					// Tab 0 shows the team code in this column; other tabs show each player's own
					// header bytes.
					cai.setTextBytes(this.currentRoster.playbook.header[k], false);
				}
				else
				{
					cai.setTextBytes(this.currentRoster.teamCode, false);
				}
			}	
			if ((this.flags & 0x40000) != 0)
			{
				((WordWrapText)this.sideItems.elementAt(i)).setIntText(this.combinedRating(k));
			}			
		}
		
		// Always true; callers get no failure signal.
		return res;
	}
	
	private final void selectRoster()
	{
		// Under flag 0x40000 the roster and header follow the current tab; otherwise currentRoster
		// stays as loaded.
		if ((this.flags & 0x40000) != 0)
		{
			this.currentRoster = this.rosters[tab];
			if (this.headerWidget != null)
    		{
				switch(this.tab)
            	{
            	case 0: this.headerWidget.setTextBytes(this.currentRoster.teamCode, false); break;
            	case 1: this.headerWidget.setTextResource(336); break;
            	case 2: this.headerWidget.setTextResource(335); break;
            	default: break;
            	}
    		}
		}
		// Sort keys are combinedRating under flag 0x40000, else primaryA. sortIndices reorders
		// order by these keys over playbook.count entries, and data is discarded afterwards.
		int[] data = new int[0x11];
		for (int i = 0; i < this.currentRoster.playbook.count; i++)
		{
			this.order[i] = i;
			if ((this.flags & 0x40000) != 0)
			{
				data[i] = combinedRating(i);
			}
			else
			{
				data[i] = (int)this.currentRoster.playbook.primaryA[i];
			}	
		}
		AppNHL2007.sortIndices(data, this.order, this.currentRoster.playbook.count, 1, 0);
		data = null;
	}
	
	// Combined rating of a player; zero when the rating byte is unset
	private final int combinedRating(int k)
	{
    	// v is bits 8–15 of rating column 6. r is 15 times the sum of overall (counted twice),
    	// accuracy, stamina, vision, power and passing, shifted right by 12. Example: all six
    	// stats 100 give a sum of 700, 10500 >> 12 = 2; with v = 2 the result is 13*(226+22)+2 =
    	// 3226.
    	int v = (int)(this.currentRoster.stats[k][6] >> 8) & 0xff;
    	int r = (int)((15*(this.currentRoster.playbook.overall[k] + this.currentRoster.playbook.overall[k] + this.currentRoster.accuracy[k] + this.currentRoster.stamina[k] + this.currentRoster.vision[k] + this.currentRoster.power[k] + this.currentRoster.passing[k])) >> 12);
        if (v != 0)
        {
        	v = (13*(v*113 + 11*r) + r);
        }
        return v;        
	}	
}
