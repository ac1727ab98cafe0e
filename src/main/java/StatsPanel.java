/*
 * Shows the values of one PlayFormation entry as captions and bar gauges inside a drawn panel.
 * Children announce themselves through event 301 and handleEvent keeps each by its stateA tag: 10
 * the panel frame, 20 the title, 50 and 51 the label and value, 31 to 38 captions, 41 to 48
 * gauges. setStats fills the texts and turns values into bar percentages, and paint draws frame,
 * children and a red bar per value at its gauge. Captions and gauges must be registered before
 * setStats, since updateBars uses them without null checks.
 */
import javax.microedition.lcdui.Graphics;

public class StatsPanel extends ScreenBase
{
	private PlayFormation stats;
	private int teamIndex;
	/**
	 * Number of filled entries in barLengths, from 0 to 8; paint draws that many bars.
	 */
	private int barCount;

	private int barSpan;

	private WordWrapText titleSprite;
	private WordWrapText labelSprite;
	private WordWrapText valueSprite;

	private int[] barLengths = new int[8];
	
	private int  panelX;
	private int  panelY;
	private int  panelWidth;
	private int  panelHeight;

	private WordWrapText[] barSprites = new WordWrapText[8];
	private Sprite[] barGauges = new Sprite[8];
	
	public StatsPanel()
	{
		super( 0x17a05f );
		
		AppNHL2007 acApp = AppNHL2007.instance;

		flags |= ( 1 << 11 );

		layerIndex = acApp.getDefaultPrimaryLabel();		// layer index
		selectedIndex = -1;			// selected index
	}

	public int activate( int staticTimeMs )
	{
		super.activate( staticTimeMs );
		
		return 100;
	}
	
	public void paint(Graphics g)
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		boolean opposite = false;

		acApp.drawPanel( g, panelX, panelY, panelWidth, panelHeight, true );

		// Frame first, then children, then bars, so bars sit on top; the translation by centerX is
		// undone afterwards so later drawing is unaffected.
		super.paint(g);

		if (shifted) g.translate( GameCanvas.centerX, 0 );

		int color = 0xff0000;
		
		for( int i = 0 ; i < barCount ; i++ )
		{
			int aX = barGauges[i].getBounds()[0] >> 12;
			int aY = barGauges[i].y >> 12;
			
			drawBar( g, barLengths[i], barSpan, color, aX, aY, opposite );
		}

		if (shifted) g.translate( -GameCanvas.centerX, 0 );
	}
	
	public boolean handleEvent( Sprite2 publisherSprite, int code, Object extraInfo, int count )
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		// Every code returns true and none is passed to the superclass handler.
		switch (code)
		{
			case 301:
			{
				Sprite2 spr = (Sprite2) extraInfo;

				final int state = spr.stateA;
				
				if ( state == 10 )
				{
					panelX = spr.x >> 12;
					panelY = spr.y >> 12;
					panelWidth = spr.getWidth() >> 12;
					panelHeight = spr.getHeight() >> 12;
				}
				else if ( state == 20 )
				{
					titleSprite = (WordWrapText)extraInfo;
				}
				else if ( state == 50 )
				{
					labelSprite = (WordWrapText)extraInfo;
				}
				else if ( state == 51 )
				{
					valueSprite = (WordWrapText)extraInfo;
				}
				else if ( state >= 31 && state <= 38 )
				{
					barSprites[state - 31] = (WordWrapText)extraInfo;
				}
				else if ( state >= 41 && state <= 48 )
				{
					barGauges[state - 41] = (Sprite)extraInfo;
					// Each gauge overwrites barSpan, so the last one registered sets the width of
					// every bar.
					barSpan = spr.getWidth() >> 12;
				}
			}
		}

		return true;
	}

	//-------------------------------------------------------------------------
	//  setStats() - populate the stats panel
	//  ----------------------------------------------------------------------
	//!<
	//!<	@param teamStats - stats object
	//!<	@param index - index of the entry to show
	//!<
	//-------------------------------------------------------------------------

	public final void setStats( PlayFormation teamStats, int index )
	{
		stats = teamStats;
		teamIndex = index;
		
		updateBars();
	}

	//-------------------------------------------------------------------------
	//  updateBars() - update bar sprites
	//  ----------------------------------------------------------------------
	//!<
	//-------------------------------------------------------------------------

	private final void updateBars()
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		int id;
		int index = 0;
		int lastIndex = 0;
		
		if ( titleSprite != null )
			titleSprite.setTextBytes( stats.extra[teamIndex], false );

		if ( labelSprite != null )
			labelSprite.setIntText( stats.primaryA[teamIndex] );

		if ( valueSprite != null )
		{
			// The resource id is menuTitleStyle offset by kind - 1, so kind 1 shows menuTitleStyle
			// itself.
			id = acApp.menuTitleStyle + stats.kind[teamIndex] - 1;
			valueSprite.setTextResource( id );
		}

		// Kinds 1 to 5 fill eight bars captioned 67 to 74 and show bars 1 to 7 via bit 1; kind 6
		// fills one bar captioned 75 and hides bars 1 to 7; other kinds leave barCount at 0 and
		// visibility as it was.
		switch ( stats.kind[teamIndex] )
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			{
				barLengths[index] = stats.speed[teamIndex];
				barSprites[index].setTextResource( 67 );
				index++;

				barLengths[index] = stats.power[teamIndex];
				barSprites[index].setTextResource( 68 );
				index++;

				barLengths[index] = stats.accuracy[teamIndex];
				barSprites[index].setTextResource( 69 );
				index++;

				barLengths[index] = stats.passing[teamIndex];
				barSprites[index].setTextResource( 70 );
				index++;

				barLengths[index] = stats.stamina[teamIndex];
				barSprites[index].setTextResource( 71 );
				index++;

				barLengths[index] = stats.tackle[teamIndex];
				barSprites[index].setTextResource( 72 );
				index++;

				barLengths[index] = stats.vision[teamIndex];
				barSprites[index].setTextResource( 73 );
				index++;

				barLengths[index] = stats.overall[teamIndex];
				barSprites[index].setTextResource( 74 );
				index++;

				for( int c = 1 ; c < 8 ; c++ )
				{
					barSprites[c].setFlag( 1 << 1 );
					barGauges[c].setFlag( 1 << 1 );
				}

				break;
			}

			case 6:
			{
				barLengths[index] = stats.passing[teamIndex];
				barSprites[index].setTextResource( 75 );
				index++;
				
				for( int c = 1 ; c < 8 ; c++ )
				{
					barSprites[c].clearFlag( 1 << 1 );
					barGauges[c].clearFlag( 1 << 1 );
				}

				break;
			}
		}
		
		barCount = index;
		
		for( int i = 0 ; i < barCount ; i++ )
		{
			// scale the fixed-point value to a bar percentage
			barLengths[i] *= 100;
			// Computes ((v * 100 - 122880) * 100 / 70) >> 12: v = 4096 gives 100, v = 2048 gives
			// 28, and values below about 1229 go negative.
			barLengths[i] -= 120 * 1024;
			barLengths[i] *= 100;
			barLengths[i] /= 70;
			barLengths[i] = barLengths[i] >> 12;
		}
	}
	
}
