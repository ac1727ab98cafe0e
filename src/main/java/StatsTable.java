/*
 * Shows a sortable table of flat short rows through a 4-row by 6-column grid of text cells, with
 * one team filter. activate() builds the row order, collects the distinct group ids found in
 * column 1, picks the starting team filter and sorts. Input events move a cursor with
 * applyScroll(), which shifts the visible window and marks the table dirty. While a direction is
 * held, update() repeats the move every 300 ms. paint() runs layoutRows() only when the table is
 * dirty, so every state change has to set dirty. Event 301 must bind the grid, header and arrow
 * sprites before the first paint.
 */
import javax.microedition.lcdui.Graphics;

public class StatsTable extends ScreenBase
{
	private int[] levels;

	/**
	 * Row-major, `columns` shorts per row. Column 0 indexes the labels or playbook names, column 1
	 * is the group id, and columns 2 onward are the stats.
	 */
	private short[] cells;

	private String[] labels;

	/**
	 * Holds the distinct group ids from column 1. Only groupCount entries are valid, and there is
	 * room for 32.
	 */
	private byte[] buffer = new byte[32];

	private byte columns;

	private int count;

	private byte groupCount;

	/**
	 * order is the sorted permutation of row indices; visible is order filtered by teamFilter and
	 * padded with -1.
	 */
	private int[] order;

	private int[] visible;

	private int lineupMask;

	private int flags2;

	private WordWrapText[] headers = new WordWrapText[5];

	private WordWrapText footer;

	private WordWrapText[][] grid = new WordWrapText[6][4];

	private byte sortColumn;

	private int topRow;

	/**
	 * Data column shown in grid column 3. It stays between 2 and columns-3, so the three data
	 * columns shown end at most at columns-1.
	 */
	private byte scrollRow;

	/**
	 * selectedRow picks one of the three data columns (0..2); selectedCol picks one of the four
	 * visible rows (0..3).
	 */
	private byte selectedCol, selectedRow;

	private int cooldown;

	/**
	 * A value of -1 shows every team; any other value keeps only the rows whose column 1 equals
	 * it.
	 */
	private byte teamFilter;

	private int page;

	private int rowTotal;

	private Sprite scrollDownArrow, scrollUpArrow;

	private Sprite prevArrow, nextArrow;

	private boolean dirty;
	
	private int titleX, titleW, titleH;
	
	private int subtitleY, subtitleW, subtitleH;

public StatsTable(int baseAnim, int[] descIds, short[] cells, int cols, int rows, int state, int lineupType, String[] colorNames)
{
	super(baseAnim);

	final AppNHL2007 game = AppNHL2007.instance;
	this.levels = descIds;
	this.cells = cells;
	this.labels = colorNames;
	columns = (byte)cols;
	count = rows;
	lineupMask = state;
	flags2 = lineupType;

	// The starting cursor gives a sortColumn of 2 + 0, the first stat column.
	scrollRow = 2;
	teamFilter = -1;
	page = 1;

	super.layerIndex = game.getDefaultPrimaryLabel();
	super.selectedIndex = -1;

	flags |= 0x800;
}

public final void setPage(int page)
{
	this.page = page;
}

public int activate(int stateIndex)
{
	final AppNHL2007 game = AppNHL2007.instance;

	order = new int[count + 1];
	visible = new int[count + 1];

	for (int i = 0; i < count; ++i)
	{
		order[i] = i;

		int j = 0;

		while (j < groupCount && buffer[j] != cells[i * columns + 1]) ++j;

		if (j == groupCount)
		{
			buffer[j] = (byte)cells[i * columns + 1];

			groupCount += 1;
		}
	}

	if (game.league != null)
	{
		teamFilter = (byte)game.league.userTeam;
	}
	else if (game.match != null)
	{
		if ((game.match.flags & 0x400) != 0)
		{
			teamFilter = (byte)((Sprite2)game.match.homeTeam).groupId;
		}
		else
		{
			teamFilter = (byte)((Sprite2)game.match.awayTeam).groupId;
		}
	}

	// sortColumn starts at 0, so this call always sorts once here.
	refreshCells();

	dirty = true;

	return super.activate(stateIndex);
}

public void update(int deltaTime)
{
	// The direction bits stay set while a key is held; when cooldown runs out, applyScroll
	// re-applies the same move and restarts the 300 ms wait.
	if ((flags & 0xF0000) != 0)
	{
		cooldown -= deltaTime;

		if (cooldown <= 0)
		{
			applyScroll(flags & 0xF0000);
		}
	}

	super.update(deltaTime);
}

public void paint(Graphics g)
{
	final AppNHL2007 game = AppNHL2007.instance;

	if (dirty)
	{
		layoutRows();

		dirty = false;
	}

	game.drawPanel(g, x, y, width, height, true);

	if (shifted)
	{
		g.translate(GameCanvas.centerX, 0);
	}

	g.setClip(x, y, width, height);

	g.setColor(0x7F);

	final int col = selectedRow + 3;

	// The selected data column's bar is centred on that column's cell in the top row, with the
	// offset taken as an absolute value.
	final int highlightX = (grid[col][0].x >> 12) + AppNHL2007.absInt(((grid[col][0].getWidth() >> 12) - subtitleW) >> 1);

	g.fillRect(highlightX, subtitleY, subtitleW, subtitleH);

	final int row = selectedCol;

	final int y2 = grid[0][row].y >> 12;

	g.fillRect(titleX, y2, titleW, titleH);

	if (shifted)
	{
		g.translate(-GameCanvas.centerX, 0);
	}

	super.paint(g);
}

public boolean handleEvent(Sprite2 source, int eventType, Object data, int param)
{
	final AppNHL2007 game = AppNHL2007.instance;

	if (eventType == 4)
	{
		switch (param)
		{
		// Both codes re-sort by the column under the cursor.
		case 524288:
		case 4128:

			refreshCells();

			break;
		// These key codes map to cursor moves: 65792 and 32772 move selectedCol down and up, and
		// 16448 and 8208 move selectedRow right and left.
		case 65792:

			applyScroll(0x80000);

			break;
		case 32772:

			applyScroll(0x40000);

			break;
		case 16448:

			applyScroll(0x20000);

			break;
		case 8208:

			applyScroll(0x10000);

			break;
		case 2048:

			if ((flags & 0x100000) != 0)
			{
				if (game.match != null)
				{
					final int homeId = ((Sprite2)game.match.homeTeam).groupId;

					final int awayId = ((Sprite2)game.match.awayTeam).groupId;

					// During a match, the filter cycles only through all teams (-1), the home team
					// and the away team, wrapping below -1 to teamCount-1.
					do
					{
						teamFilter -= 1;

						if (teamFilter < -1)
						{
							teamFilter = (byte)(game.teamCount - 1);
						}
					}
					while (!(teamFilter == homeId || teamFilter == awayId || teamFilter == -1));
				}
				else
				{
					teamFilter -= 1;

					if (teamFilter < -1)
					{
						teamFilter = (byte)(groupCount - 1);
					}
				}

				// The filtered row set changes, so the window and row cursor go back to the top.
				topRow = 0;
				selectedCol = 0;

				dirty = true;
			}

			break;
		case 1024:

			if ((flags & 0x100000) != 0)
			{
				if (game.match != null)
				{
					final int homeId = ((Sprite2)game.match.homeTeam).groupId;

					final int awayId = ((Sprite2)game.match.awayTeam).groupId;

					do
					{
						teamFilter += 1;

						if (teamFilter >= game.teamCount)
						{
							teamFilter = -1;
						}
					}
					while (!(teamFilter == homeId || teamFilter == awayId || teamFilter == -1));

				}
				else
				{
					teamFilter += 1;

					if (teamFilter >= groupCount)
					{
						teamFilter = -1;
					}
				}

				topRow = 0;
				selectedCol = 0;

				dirty = true;
			}

			break;
		}
	}
	else if (eventType == 5)
	{
		flags = (flags & ~0xF0000);
	}
	else if (eventType == 1)
	{
		if ((flags & 0x200000) != 0 && game.getCurrentGroup() != this)
		{
			game.popActor();
		}

		// Teardown releases the row data and empties the labels array first, since it may be
		// shared.
		levels = null;

		cells = null;

		if (labels != null)
		{
			for (int i = 0; i < count; ++i)
			{
				labels[i] = null;
			}
		}

		labels = null;

		order = null;
		visible = null;
	}
	else if (eventType == 301)
	{
		final Sprite2 src = (Sprite2)data;
		final int t = src.stateA;

		if (t >= 1 && t <= 5)
		{
			headers[t - 1] = (WordWrapText)data;

			if (t - 1 == 0)
			{
				headers[0].setTextResource(levels[0]);
			}
		}
		else if (t == 6)
		{
			footer = (WordWrapText)data;

			footer.ensureLineBuffers();
		}
		else if (t >= 10 && t <= 45)
		{
			// Codes 10..45 encode the grid position; for example, 23 binds grid[3][1], and a last
			// digit of 6 to 9 is ignored.
			final int r = t / 10 - 1;
			final int c = t % 10;

			if (c < 6)
			{
				grid[c][r] = (WordWrapText)data;
			}
		}
		else if (t >= 50 && t <= 53)
		{
			switch (t - 50)
			{
			case 3:

				scrollDownArrow = (Sprite)data;

				break;
			case 2:

				scrollUpArrow = (Sprite)data;

				break;
			case 1:

				nextArrow = (Sprite)data;

				break;
			case 0:

				prevArrow = (Sprite)data;

				break;
			}
		}
		else if (t == 7)
		{
			// The sprite's fixed-point bounds become this table's pixel bounds.
			setSize(src.getWidth() >> 12, src.getHeight() >> 12, 0);
			setPosition(src.x >> 12, src.y >> 12, 0);

			src.flags |= 0x1;
		}
		else if (t == 8)
		{
			// The bounds of the row highlight bar, used by paint().
			titleX = src.x >> 12;
			titleW = src.getWidth() >> 12;
			titleH = src.getHeight() >> 12;
			src.flags |= 0x1;
		}
		else if (t == 9)
		{
			// The bounds of the column highlight bar, used by paint().
			subtitleY = src.y >> 12;
			subtitleW = src.getWidth() >> 12;
			subtitleH = src.getHeight() >> 12;
			src.flags |= 0x1;
		}
	}

	return super.handleEvent(source, eventType, data, param);
}

private final void applyScroll(int mask)
{
	final int oldTopRow = topRow;
	final byte oldScrollRow = scrollRow;

	flags = (flags & ~0xF0000);
	// Only one direction is kept, so a single call moves at most one step.
	flags = (flags |= mask);

	cooldown = 300;

	if ((flags & 0x10000) != 0)
	{
		selectedRow -= 1;
	}

	if ((flags & 0x20000) != 0)
	{
		selectedRow += 1;
	}

	if ((flags & 0x40000) != 0)
	{
		selectedCol -= 1;
	}

	if ((flags & 0x80000) != 0)
	{
		selectedCol += 1;
	}

	// Moving past the left data column scrolls the window left instead, and no further than data
	// column 2.
	if (selectedRow < 0)
	{
		selectedRow = 0;

		scrollRow -= 1;

		if (scrollRow < 2)
		{
			scrollRow = 2;
		}
	}

	// This clamp is for tables with fewer than three data columns; for example, columns 4 allows
	// only selectedRow 0 and 1.
	if (selectedRow >= columns - 2)
	{
		selectedRow = (byte)(columns - 3);
	}

	if (selectedRow >= 3)
	{
		selectedRow = 2;

		scrollRow += 1;

		if (scrollRow >= columns - 3)
		{
			scrollRow = (byte)(columns - 3);
		}
	}

	if (selectedCol < 0)
	{
		selectedCol = 0;
		topRow -= 1;

		if (topRow < 0)
		{
			topRow = 0;
		}
	}

	// Moving past the last visible row scrolls the window down. With rowTotal 10, topRow runs from
	// 0 to 6.
	if (selectedCol >= rowTotal)
	{
		selectedCol = (byte)(rowTotal - 1);
	}

	if (selectedCol >= 4)
	{
		selectedCol = 3;
		topRow += 1;

		if (topRow >= rowTotal - 4)
		{
			topRow = rowTotal - 4;
		}
	}

	// Moving the cursor inside the window needs no relayout; paint() redraws the highlights.
	if (oldTopRow != topRow || oldScrollRow != scrollRow)
	{
		dirty = true;
	}
}

private final void layoutRows()
{
	final AppNHL2007 game = AppNHL2007.instance;

	CoachingAi team = null;

	final int scale1 = 40960;
	final int scale2 = 4096000;

	int validCount = 0;

	// Builds visible in sorted order, keeping only rows of the filtered team.
	for (int i = 0; i < count; ++i)
	{
		final int row = order[i] * columns;

		if (teamFilter != -1)
		{
			if (cells[row + 1] != teamFilter) continue;
		}

		visible[validCount] = order[i];
		++validCount;
	}

	rowTotal = validCount;

	while (validCount < count)
	{
		visible[validCount++] = -1;
	}

	headers[1].setTextResource(levels[1]);

	for (int h = 2; h < 5; ++h)
	{
		final int c = h + scrollRow - 2;

		if (c < columns)
		{
			headers[h].setTextResource(levels[c]);
		}
		else
		{
			headers[h].setTextResource(-1);
		}
	}

	// r counts filled grid rows; i walks visible from the window start.
	int r = 0;

	int i = 0;
	int end = 0;
	int inc = +1;

	// Bit sortColumn of lineupMask selects descending display for the sort column, walking visible
	// from the end.
	if ((lineupMask >> sortColumn & 1) == 0)
	{
		i = topRow;
		end = rowTotal;
		inc = +1;
	}
	else
	{
		i = rowTotal - 1 - topRow;
		end = -1;
		inc = -1;
	}

	for (; i - end != 0; i += inc)
	{
		final int n = visible[i] * columns;

		if (teamFilter != -1)
		{
			if (cells[n + 1] != teamFilter) continue;
		}

		// The team object is looked up again only when the group id changes. Without a match, the
		// previous team's formation is released first.
		if (team == null || team.groupId != cells[n + 1])
		{
			if (team != null)
			{
				if (game.match == null)
				{
					team.releaseFormation();
				}

				team = null;
			}

			if (game.league != null)
			{
				team = game.league.teams[cells[n + 1]];

				if (team.playbook == null)
				{
					team.computeFormation(true, true);
				}
			}
			else if (game.match != null)
			{
				if (cells[n + 1] == ((Sprite2)game.match.homeTeam).groupId)
				{
					team = game.match.homeTeam;
				}
				else if (cells[n + 1] == ((Sprite2)game.match.awayTeam).groupId)
				{
					team = game.match.awayTeam;
				}
			}
			else
			{
				team = game.createTeam(cells[n + 1]);

				team.computeFormation(true, true);
			}

			if (teamFilter != -1)
			{
				headers[1].setTextBytes(team.teamCode, false);
			}
		}

		int value = 0;

		for (int c = 0; c < 6; ++c)
		{
			int index = c;

			if (index >= 3)
			{
				index = index - 3 + scrollRow;
			}

			switch (c)
			{
			case 1:
			case 2:

				// 2147483647 marks a column filled as text instead of as a number.
				value = 2147483647;

				break;
			case 0:

				// The rank shown counts from the window top, so with topRow 4 the first grid row
				// reads 5.
				value = r + topRow + 1;

				break;
			default:

				if (index < columns)
				{
					value = (int)cells[n + index];
				}
				else
				{
					value = 2147483647;
				}

				break;
			}

			if (value != 2147483647)
			{
				// Bit `index` of flags2 marks a stat stored as a 15-bit fixed value. The divisors
				// equal 10 and 1000 shifted left by 12, matching tmp's 12-bit scale.
				if (c >= 3 && (flags2 >> index & 1) != 0)
				{
					final int tmp =  (value & 0x7FFF) << 12;

					int leaf = 0;

					// bit 15 of the cell picks the larger divisor
					if ((value & 32768) == 0)
					{
						leaf = AppNHL2007.divFixed(tmp, scale1);
					}
					else
					{
						leaf = AppNHL2007.divFixed(tmp, scale2);
					}

					grid[c][r].setFixedText(leaf, page);
				}
				else
				{
					grid[c][r].setIntText(value);
				}
			}
			else if (c == 1)
			{
				if (labels == null)
				{
					grid[c][r].setTextBytes(team.playbook.extra[(int)cells[n + 0]], false);
				}
				else
				{
					grid[c][r].setText(labels[(int)cells[n + 0]], false);
				}
			}
			else if (c == 2)
			{
				grid[c][r].setTextBytes(team.teamCode, false);
			}
			else
			{
				grid[c][r].setTextResource(-1);
			}
		}

		// At most four rows fill the grid, and fewer when the table has fewer rows.
		++r;

		if (r >= 4)
		{
			break;
		}
		
		if (r >= count)
		{
			break;
		}
	}

	if (team != null)
	{
		if (game.match == null)
		{
			team.releaseFormation();

			team = null;
		}
	}

	// Blanks the grid rows left over when fewer than four rows match.
	while (r < 4)
	{
		for (int c = 0; c < 6; ++c)
		{
			grid[c][r].setTextResource(-1);
		}

		++r;
	}

	if (footer != null)
	{
		// The footer's bit 0x2 follows bit 0x100000, the same flag that enables team cycling.
		if ((flags & 0x100000) != 0 && (footer.flags & 0x2) == 0)
		{
			footer.flags |= 0x2;
		}
		else if ((flags & 0x100000) == 0 && (footer.flags & 0x2) != 0)
		{
			footer.flags = (footer.flags & ~0x2);
		}
	}

	// The column arrows are updated only when there are more than three data columns, and the row
	// arrows only when more than four rows match.
	if (columns >= 6)
	{
		if (scrollRow < columns - 3)
		{
			scrollDownArrow.flags |= 0x2;
		}
		else
		{
			scrollDownArrow.flags = (scrollDownArrow.flags & ~0x2);
		}

		if (scrollRow > 2)
		{
			scrollUpArrow.flags |= 0x2;
		}
		else
		{
			scrollUpArrow.flags = (scrollUpArrow.flags & ~0x2);
		}
	}

	if (rowTotal > 4)
	{
		if (topRow < rowTotal - 4)
		{
			nextArrow.flags |= 0x2;
		}
		else
		{
			nextArrow.flags = (nextArrow.flags & ~0x2);
		}

		if (topRow > 0)
		{
			prevArrow.flags |= 0x2;
		}
		else
		{
			prevArrow.flags = (prevArrow.flags & ~0x2);
		}
	}
}

private final void refreshCells()
{
	// Re-sorts only when the cursor is on a different column than the current sort, for example
	// scrollRow 3 with selectedRow 1 sorts by column 4.
	if (sortColumn != scrollRow + selectedRow)
	{
		sortColumn = (byte)(scrollRow + selectedRow);

		AppNHL2007.sortIndices(cells, order, count, columns, sortColumn);

		dirty = true;
	}
}

}
