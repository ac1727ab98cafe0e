/*
 * Draws a playoff bracket as a horizontally scrolling strip of team-code cells, clipped to the top
 * bar's bounds. Event 301 hands over a child sprite, which is registered by its stateA id: bracket
 * slots are shifted into columns, filled from league.playoffBracket and stored in cells and cellX,
 * while ids 110, 120, 130 and 131 capture the champion cell, the clip bar and the two arrows.
 * Event 0 then derives the scroll limits from those sprites, so they must be registered first.
 * Events 4, 5 and 7 set or clear two scroll bits, update moves and clamps scrollOffset by them,
 * and paint redraws every cell at its stored x plus that offset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows a scrollable grid of team-code cells drawn through drawCells rather than the
 * normal sprite tree. The cells are indexed [round][series][entry] up to 4 x 8 x 2.
 */
public class ReelPanel extends ScreenBase {

    /**
     * Slots are filled only by event 301; drawCells skips any slot still null.
     */
    private WordWrapText[][][] cells;
    private Sprite2 topBar;
    private Sprite2 leftArrow;
    private Sprite2 rightArrow;
    /**
     * Unscrolled x of each cell in 20.12, recorded at registration; drawCells adds the scroll
     * offset to it every frame, so scrolling never accumulates into the sprites' own x.
     */
    private int[][][] cellX;
    /**
     * Both stay -1 until id 110 arrives; event 0 later replaces centerX with the right edge of
     * cells[3][0][0], while centerY keeps the id 110 value.
     */
    private int centerX;
    private int centerY;
    /**
     * Horizontal scroll in 20.12, kept by update within -minScroll..maxScroll.
     */
    private int scrollOffset;
    /**
     * During registration this grows to the largest slot center x; event 0 then turns it into the
     * lower scroll limit.
     */
    private int minScroll;
    private int maxScroll;
    private WordWrapText selectedCell;

    public ReelPanel() {
        super(2728014);
        cells = new WordWrapText[4][8][2];
        cellX = new int[4][8][2];
        centerX = -1;
        centerY = -1;
    }

    @Override
    public boolean handleEvent(Sprite2 sender, int eventId, Object data, int param) {
        AppNHL2007 game = AppNHL2007.instance;
        WordWrapText cell;

        switch (eventId) {
            case 0:
                // Half of the screen width left beside the top bar; for example a 176 px screen
                // and a 120 px bar give 28 px.
                maxScroll = (game.getWidthFixed() - topBar.getWidth()) >> 1;
                // Continuing that example with a largest slot center of 200 px: 200 - 120 + 3 * 28
                // = 164 px, so the offset can fall to -164 px.
                minScroll = minScroll - topBar.getWidth() + maxScroll * 3;
                // topBar and cells[3][0][0] must already be registered through event 301, or these
                // reads throw a NullPointerException.
                centerX = cells[3][0][0].x + cells[3][0][0].getWidth();
                if (selectedCell != null) {
                    selectedCell.flags &= ~0x002;
                    if (game.league.champion != -1) {
                        byte[] code = game.league.teams[game.league.champion].teamCode;
                        // Passing false leaves the league's teamCode array alone, since
                        // setTextBytes then only copies it.
                        selectedCell.setTextBytes(code, false);
                    }
                }
                // Scrolling starts at the maxScroll end, where update turns the left arrow off.
                scrollOffset = maxScroll;
                break;

            case 4:
                // Both bits are cleared first so at most one direction is active: param 16448
                // makes update lower the offset, 8208 raises it, and any other param stops
                // scrolling.
                this.flags &= ~0xc000;
                if (param == 16448) {
                    this.flags |= 0x8000;
                } else if (param == 8208) {
                    this.flags |= 0x4000;
                }
                break;

            case 5:
            case 7:
                // Events 5 and 7 stop any scrolling.
                this.flags &= ~0xc000;
                break;

            case 301:
                Sprite2 target = (Sprite2) data;
                int id = target.stateA;
                if (id >= 11 && id <= 88) {
                    // Ids 11..88 encode a cell as two digits: tens = column+1 and units = row+1.
                    // For example, id 23 gives column 1, row 2, entry 1, so round 1, series 1 and
                    // playoffBracket[1][1][1].
                    int column = (id / 10) - 1;
                    int row = (id % 10) - 1;
                    int entry = id & 1;
                    int side;
                    int round;
                    // A column above 3 counts from the other side. For example, id 52 gives
                    // column 4 and row 1, so side 1 and round 3. Because round is not below 3,
                    // series = 0 and entry = side = 1, giving playoffBracket[3][0][1].
                    if (column > 3) {
                        side = 1;
                        round = 7 - column;
                    } else {
                        side = 0;
                        round = column;
                    }
                    int series;
                    if (round < 3) {
                        series = side * 4 + (row / 2);
                    } else {
                        series = row / 2;
                        entry = side;
                    }
                    WordWrapText slot = (WordWrapText) data;
                    // The horizontal step is the slot width plus 3 pixels (12288 in 20.12). Each
                    // column is shifted right by that many steps.
                    int step = slot.getWidth() + 12288;
                    // mulFixed with column << 12 multiplies by column as a 20.12 number; a 20 px
                    // slot gives a 23 px step, so column 2 moves 46 px right.
                    slot.setPosition(slot.x + AppNHL2007.mulFixed(step, column << 12), slot.y, slot.z);
                    minScroll = AppNHL2007.max(minScroll, slot.x + (slot.getWidth() >> 1));
                    int team = game.league.playoffBracket[round][series][entry];
                    if (team != -1) {
                        int won = 0;
                        int lost = 0;
                        // This is the opposing entry of the same pair. lost becomes 1 when that
                        // opponent appears in the next row (or is not the champion in the
                        // last row), and that picks the darker fill.
                        int opponent = game.league.playoffBracket[round][series][entry ^ 1];
                        if (opponent != -1) {
                            if (round < 3) {
                                for (int nextSeries = 0; nextSeries < 8; nextSeries++) {
                                    won |= (game.league.playoffBracket[round + 1][nextSeries][0] == team || game.league.playoffBracket[round + 1][nextSeries][1] == team) ? 1 : 0;
                                    lost |= (game.league.playoffBracket[round + 1][nextSeries][0] == opponent || game.league.playoffBracket[round + 1][nextSeries][1] == opponent) ? 1 : 0;
                                }
                            } else {
                                lost = (game.league.champion == -1 || game.league.champion == team) ? 0 : 1;
                            }
                        }
                        // The fill is an RGB int, so 160 and 255 are two blue levels; the darker
                        // one marks a team whose opponent reached the next round, or, in round 3,
                        // a decided final this team did not win.
                        slot.fillColor = (lost != 0) ? 160 : 255;
                        slot.setTextBytes(game.league.teams[team].teamCode, false);
                        slot.hAlign = 1;
                    } else {
                        // An empty bracket position gets this fill and keeps whatever text the
                        // slot already had.
                        slot.fillColor = 12582912;
                    }
                    // The shifted x becomes the base that drawCells adds the scroll offset to.
                    cellX[round][series][entry] = slot.x;
                    cells[round][series][entry] = slot;
                    slot.flags &= ~0x002;
                    break;
                }
                if (id == 110) {
                    centerX = target.x;
                    centerY = target.y;
                    selectedCell = (WordWrapText) data;
                    selectedCell.flags &= ~0x002;
                    selectedCell.setFont(game.getFont());
                    break;
                }
                if (id == 120) {
                    topBar = (Sprite2) data;
                    break;
                }
                if (id == 130) {
                    leftArrow = (Sprite2) data;
                    break;
                }
                if (id == 131) {
                    rightArrow = (Sprite2) data;
                    break;
                }
                // With setting 28 above 1, a single-line text (no lineWidths array) wider than the
                // screen loses one pixel of advance per character and is rewrapped.
                if (id == 1000 && game.settings[28] > 1) {
                    cell = (WordWrapText) data;
                    if (!cell.hasLineWidths()) {
                        if (cell.lineWidth > game.screenWidth) {
                            cell.letterSpacing = -1;
                            cell.wrapText();
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Every event reaches super.handleEvent after the local handling.
        return super.handleEvent(sender, eventId, data, param);
    }

    @Override
    public void update(int dt) {
        boolean leftEnabled = true;
        boolean rightEnabled = true;
        // 50 units per 1000 of dt in 20.12; dt 40 gives 2000 << 12 / 1000 = 8192, which is 2 px.
        int delta = (dt * 50 << 12) / 1000;

        if ((this.flags & 0x8000) != 0) {
            scrollOffset -= delta;
        } else if ((this.flags & 0x4000) != 0) {
            scrollOffset += delta;
        }

        // The clamps also decide the arrows: at the low limit the right arrow is turned off, at
        // the high limit the left one.
        if (scrollOffset <= -minScroll) {
            scrollOffset = -minScroll;
            rightEnabled = false;
        }
        if (scrollOffset >= maxScroll) {
            scrollOffset = maxScroll;
            leftEnabled = false;
        }

        // Enabled arrows get bit 0x002 set and disabled ones cleared; arrows not yet registered
        // are skipped.
        if (leftArrow != null) {
            if (leftEnabled) {
                leftArrow.flags |= 0x002;
            } else {
                leftArrow.flags &= ~0x002;
            }
        }
        if (rightArrow != null) {
            if (rightEnabled) {
                rightArrow.flags |= 0x002;
            } else {
                rightArrow.flags &= ~0x002;
            }
        }
        super.update(dt);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // When shifted, the cells are drawn GameCanvas.centerX to the right, and the translation
        // is undone afterwards so later drawing is not moved.
        if (this.shifted) {
            g.translate(GameCanvas.centerX, 0);
        }
        drawCells(g, scrollOffset);
        if (this.shifted) {
            g.translate(-GameCanvas.centerX, 0);
        }
    }

    public final void drawCells(Graphics g, int offsetX) {
        AppNHL2007 game = AppNHL2007.instance;
        int count = 0;
        int pad = 0;
        int wrapFlag = 0;

        // bounds holds x1, y1, x2, y2 in 20.12.
        int[] ba = topBar.bounds;
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        // Subtraction binds before the shift, so the width is (x2 - x1) >> 12; bounds 4096 and
        // 495616 give 120 px.
        g.setClip(ba[0] >> 12, ba[1] >> 12, ba[2] - ba[0] >> 12, ba[3] - ba[1] >> 12);

        for (int round = 0; round < 4; round++) {
            for (int series = 0; series < 8; series++) {
                for (int entry = 0; entry < 2; entry++) {
                    WordWrapText cell = cells[round][series][entry];
                    if (cell != null) {
                        // The position is rebuilt from cellX each frame rather than moved by a
                        // delta.
                        cell.setPosition(cellX[round][series][entry] + offsetX, cell.y, cell.z);
                        // Bit 0x002 is set only around this paint call and cleared straight after,
                        // so it stays off between frames.
                        cell.flags |= 0x002;
                        cell.paint(g);
                        cell.flags &= ~0x002;
                    }
                }
            }
        }

        if (selectedCell != null && selectedCell.textLength > 0) {
            // Centered horizontally on centerX, shifted by the scrollOffset field rather than the
            // offsetX argument.
            selectedCell.setPosition(centerX + scrollOffset - (selectedCell.getWidth() >> 1), centerY, 0);
            selectedCell.flags |= 0x002;
            selectedCell.paint(g);
            selectedCell.flags &= ~0x002;
        }

        // The clip is restored before the outline so the rectangle is not cut by the bar's clip.
        g.setClip(origClipX, origClipY, origClipW, origClipH);

        g.setColor(255);
        g.drawRect(ba[0] >> 12, ba[1] >> 12, ba[2] - ba[0] >> 12, ba[3] - ba[1] >> 12);
    }
}
