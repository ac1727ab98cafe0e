/*
 * Shows a table of match counters for two teams, or for one team that can be stepped through the
 * league. activate lays out two headers and seven rows, each a label between two values, then
 * fills them through updateValues; handleEvent reacts to code 4 and paint frames the panel and,
 * with one team, adds arrow marks. activate must run before paint or updateValues, since both read
 * the sprite arrays it fills. teamA's values sit in the right column and teamB's in the left.
 */
import javax.microedition.lcdui.Graphics;

public class TeamComparePanel extends SceneGroup
{

	private CoachingAi teamA;
	private CoachingAi teamB;
	
	private WordWrapText[] valueBarsA = new WordWrapText[7];
	private WordWrapText[] labelSprites = new WordWrapText[7];
	private WordWrapText[] valueBarsB = new WordWrapText[7];
	
	//-------------------------------------------------------------------------
	//  TeamComparePanel() - constructs the team comparison panel
	//  ----------------------------------------------------------------------
	//!<
	//!<	@param ai1 - first team
	//!<	@param ai2 - second team, or null
	//!<
	//-------------------------------------------------------------------------

	public TeamComparePanel( CoachingAi ai1, CoachingAi ai2 )
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		teamA = ai1;
		teamB = ai2;
		
		flags |= ( 1 << 11 );

		layerIndex = acApp.getDefaultPrimaryLabel();		// layer index
		selectedIndex = -1;			// selected index
	}

	public int activate( int staticTimeMs )
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		int tX = 0;
		// Column width is 28 pixels in fixed point; the panel is four columns wide and seven rows
		// tall, centred on screen.
		int tW = 4096 * 28;
		int tH = acApp.defaultFont.getHeight() + +( 1024 * 8 );
		// tY starts one row above zero so the headers land at y = 0; the loop adds tH before each
		// row, so row q sits at q * tH and row 0 shares y = 0 with the headers.
		int tY = -tH;

		setSize( tW << 2, tH * 7, 0 );
		setPosition( ( ( acApp.getWidth() >> 1 ) << 12 ) - ( getWidth() >> 1 ),
					 ( ( acApp.getHeight() >> 1 ) << 12 ) - ( getHeight() >> 1 ), 0 );

		//  team name headers
		int justify = 1;

		WordWrapText pWWT = new WordWrapText( acApp.defaultFont, false );
		if ( pWWT != null )
		{
			pWWT.setPosition( tX, tY + tH, 0 );
			pWWT.setSize( tW, tH, 0 );
			pWWT.hAlign = justify;

			if ( teamB != null )
				pWWT.setTextBytes( teamB.teamCode, false );
			addChild( pWWT );
		}

		int x1 = tX + ( tW * 3 );
		pWWT = new WordWrapText( acApp.defaultFont, false );
		if ( pWWT != null )
		{
			pWWT.setPosition( x1, tY + tH, 0 );
			pWWT.setSize( tW, tH, 0 );
			pWWT.hAlign = justify;

			// Both headers get text only when teamB is present, so with one team neither shows a
			// code.
			if ( teamB != null )
				pWWT.setTextBytes( teamA.teamCode, false );
			addChild( pWWT );
		}

		for ( int q = 0 ; q < 7 ; q++ )
		{
			int x0 = tX;

			tY += tH;

			valueBarsB[q] = new WordWrapText( acApp.defaultFont, false );
			if ( valueBarsB[q] != null )
			{
				valueBarsB[q].setPosition( x0 + 12 * 1024, tY, 0 );
				valueBarsB[q].setSize( tW, tH, 0 );
				valueBarsB[q].hAlign = 1;

				addChild( valueBarsB[q] );
			}

			// x0 walks 0, tW, 3 * tW: the left value starts 3 pixels (12 * 1024) in, and the right
			// value ends 3 pixels short of the fourth column's end.
			x0 += tW;

			labelSprites[q] = new WordWrapText( acApp.defaultFont, false );
			if ( labelSprites[q] != null )
			{
				labelSprites[q].setPosition( 0, tY, 0 );
				labelSprites[q].setSize( tW << 2, tH, 0 );
				labelSprites[q].hAlign = 1;

				// Rows 1 to 6 use resources 82 to 87; row 0's label is filled by updateValues in
				// single-team mode.
				if ( q != 0 )
					labelSprites[q].setTextResource( 81 + q );

				addChild( labelSprites[q] );
			}

			x0 += tW << 1;
			
			valueBarsA[q] = new WordWrapText( acApp.defaultFont, false );
			if ( valueBarsA[q] != null )
			{
				valueBarsA[q].setPosition( x0 - 12 * 1024, tY, 0 );
				valueBarsA[q].setSize( tW, tH, 0 );
				valueBarsA[q].hAlign = 1;

				addChild( valueBarsA[q] );
			}
		}

		updateValues();

		return 100;
	}

	public boolean handleEvent( Sprite2 publisherSprite, int code, Object extraInfo, int count )
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		switch (code)
		{
			case 4:
			{
				// 0x60000 closes the panel; with one team, 8208 and 16448 step teamA through the
				// league, which redraws only the values.
				if ( count == 0x60000 )
					acApp.popActor();
				else if ( acApp.league != null && teamB == null )
				{
					if ( count == 8208 )
					{
						teamA = acApp.league.previousTeam( teamA );
						updateValues();
					}
					else if ( count == 16448 )
					{
						teamA = acApp.league.nextTeam( teamA );
						updateValues();
					}
				}
				break;
			}
		}

		// Every event, handled or not, goes on to SceneGroup.handleEvent.
		return super.handleEvent( publisherSprite, code, extraInfo, count );
	}

	//-------------------------------------------------------------------------
	//  paint - paint the sprite
	//  ----------------------------------------------------------------------
	//!<
	//!<	@param g - graphics object
	//!<
	//-------------------------------------------------------------------------

	public void paint( Graphics g )
	{
		AppNHL2007 acApp = AppNHL2007.instance;

		int aX = x >> 12;
		int aY = y >> 12;
		int aWidth = getWidth() >> 12;
		int aHeight = getHeight() >> 12;

		acApp.drawPanel( g, aX, aY, aWidth, aHeight, false );
		
		super.paint( g );
		
		// arrow marks beside the first label
		int width = ( labelSprites[0].getWidth() >> 1 ) >> 12;
		int height = labelSprites[0].getHeight() >> 12;
		
		aX += ( labelSprites[0].x >> 12 ) + 3 * ( width >> 2 );
		aY += ( labelSprites[0].y >> 12 ) - 1;
		
		if ( teamB == null )
		{
			g.setColor( 0xffff00 );
			
			int y = aY + ( height >> 1 );
			// Each mark is a 3-pixel vertical stroke with a 2-pixel horizontal tick, left of it
			// for the first mark and right of it for the second.
			g.drawLine( aX + 1, y - 1, aX + 1, y + 1 );
			g.drawLine( aX + 0, y, aX + 1, y );
			
			int x = aX + ( width >> 1 );
			g.drawLine( x - 1, y - 1, x - 1, y + 1 );
			g.drawLine( x, y, x + 1, y );
		}
	}

	//-------------------------------------------------------------------------
	//  updateValues() - refresh the displayed values
	//  ----------------------------------------------------------------------
	//!<
	//-------------------------------------------------------------------------

	private final void updateValues()
	{
		// Single-team mode fills only the right column and row 0's label; the left column is not
		// written.
		if ( teamB == null )
		{
			labelSprites[0].setTextBytes( teamA.teamCode, false );

			// values
			valueBarsA[1].setIntText( teamA.teamCounters[0][0] );

			valueBarsA[2].setIntText( teamA.teamCounters[0][1] );

			valueBarsA[3].setIntText( teamA.teamCounters[0][2] );

			valueBarsA[4].setIntText( teamA.teamCounters[0][3] );

			valueBarsA[5].setIntText( teamA.teamCounters[0][4] );

			// Row 6 is counter 6 as a percentage of counter 5, or 0 when counter 5 is 0: 30 over
			// 120 gives 25, truncated by integer division.
			int percentA = ( teamA.teamCounters[0][5] != 0 ) ? 
				( ( ( teamA.teamCounters[0][6] * 100 ) / teamA.teamCounters[0][5] ) ) : 0;
			valueBarsA[6].setIntText( percentA );
		}
		else
		{
			// values
			valueBarsA[1].setIntText( teamA.score );
			valueBarsB[1].setIntText( teamB.score );

			valueBarsA[2].setIntText( teamA.teamCounters[0][1] );
			valueBarsB[2].setIntText( teamB.teamCounters[0][1] );

			valueBarsA[3].setIntText( teamA.teamCounters[0][2] );
			valueBarsB[3].setIntText( teamB.teamCounters[0][2] );

			valueBarsA[4].setIntText( teamA.teamCounters[0][3] );
			valueBarsB[4].setIntText( teamB.teamCounters[0][3] );

			valueBarsA[5].setIntText( teamA.teamCounters[0][4] );
			valueBarsB[5].setIntText( teamB.teamCounters[0][4] );

			int percentA = ( teamA.teamCounters[0][5] != 0 ) ? 
				( ( ( teamA.teamCounters[0][6] * 100 ) / teamA.teamCounters[0][5] ) ) : 0;
			valueBarsA[6].setIntText( percentA );

			int percentB = ( teamB.teamCounters[0][5] != 0 ) ? 
				( ( ( teamB.teamCounters[0][6] * 100 ) / teamB.teamCounters[0][5] ) ) : 0;
			valueBarsB[6].setIntText( percentB );
		}
	}
}
