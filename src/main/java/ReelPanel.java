import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows a scrollable grid of team-code cells drawn through drawCells rather than the
 * normal sprite tree. The cells are indexed [ci][cj][ck] up to 4 x 8 x 2.
 */
public class ReelPanel extends ScreenBase {

    private WordWrapText[][][] cells;
    private Sprite2 topBar;
    private Sprite2 leftArrow;
    private Sprite2 rightArrow;
    private int[][][] cellX;
    private int centerX;
    private int centerY;
    private int scrollOffset;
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
                // Both scroll limits are derived from topBar, so this needs the event 301
                // registration of topBar (id 120) to have run first.
                maxScroll = (game.getWidthFixed() - topBar.getWidth()) >> 1;
                minScroll = minScroll - topBar.getWidth() + maxScroll * 3;
                // centerX is overwritten here by the right edge of cell [3][0][0], which must
                // already be registered.
                centerX = cells[3][0][0].x + cells[3][0][0].getWidth();
                if (selectedCell != null) {
                    selectedCell.flags &= ~0x002;
                    if (game.league.champion != -1) {
                        byte[] code = game.league.teams[game.league.champion].teamCode;
                        // false keeps the team's own teamCode array from being cleared by
                        // setTextBytes.
                        selectedCell.setTextBytes(code, false);
                    }
                }
                scrollOffset = maxScroll;
                break;

            case 4:
                // Only one direction bit is kept. Key values 16448 and 8208 select scrolling one
                // way or the other.
                this.flags &= ~0xc000;
                if (param == 16448) {
                    this.flags |= 0x8000;
                } else if (param == 8208) {
                    this.flags |= 0x4000;
                }
                break;

            case 5:
            case 7:
                this.flags &= ~0xc000;
                break;

            case 301:
                Sprite2 target = (Sprite2) data;
                int id = target.stateA;
                if (id >= 11 && id <= 88) {
                    // Ids 11..88 encode a cell as two digits: tens = ci+1 and units = cj+1. For
                    // example, id 23 gives ci 1, cj 2, ck 1, so cj2 1, cj3 1 and
                    // playSlots[1][1][1].
                    int ci = (id / 10) - 1;
                    int cj = (id % 10) - 1;
                    int ck = id & 1;
                    int ci2;
                    int cj2;
                    // ci above 3 counts from the other side. For example, id 52 gives ci 4 and cj
                    // 1, so ci2 1 and cj2 3. Because cj2 is not below 3, cj3 = 0 and ck = ci2 = 1,
                    // giving playSlots[3][0][1].
                    if (ci > 3) {
                        ci2 = 1;
                        cj2 = 7 - ci;
                    } else {
                        ci2 = 0;
                        cj2 = ci;
                    }
                    int cj3;
                    if (cj2 < 3) {
                        cj3 = ci2 * 4 + (cj / 2);
                    } else {
                        cj3 = cj / 2;
                        ck = ci2;
                    }
                    WordWrapText slot = (WordWrapText) data;
                    // The horizontal step is the slot width plus 3 pixels (12288 in 20.12). Each
                    // column ci is shifted right by ci steps.
                    int step = slot.getWidth() + 12288;
                    slot.setPosition(slot.x + AppNHL2007.mulFixed(step, ci << 12), slot.y, slot.z);
                    // minScroll grows to the centre of the furthest slot seen, which limits how
                    // far update lets the reel scroll.
                    minScroll = AppNHL2007.max(minScroll, slot.x + (slot.getWidth() >> 1));
                    int arrayOffset = game.league.playoffBracket[cj2][cj3][ck];
                    if (arrayOffset != -1) {
                        int index = 0;
                        int value = 0;
                        // This is the opposing entry of the same pair. value becomes 1 when that
                        // opponent appears in the next row (or is not the champion in the
                        // last row), and that picks the darker fill.
                        int next = game.league.playoffBracket[cj2][cj3][ck ^ 1];
                        if (next != -1) {
                            if (cj2 < 3) {
                                for (int ck1 = 0; ck1 < 8; ck1++) {
                                    index |= (game.league.playoffBracket[cj2 + 1][ck1][0] == arrayOffset || game.league.playoffBracket[cj2 + 1][ck1][1] == arrayOffset) ? 1 : 0;
                                    value |= (game.league.playoffBracket[cj2 + 1][ck1][0] == next || game.league.playoffBracket[cj2 + 1][ck1][1] == next) ? 1 : 0;
                                }
                            } else {
                                value = (game.league.champion == -1 || game.league.champion == arrayOffset) ? 0 : 1;
                            }
                        }
                        slot.fillColor = (value != 0) ? 160 : 255;
                        slot.setTextBytes(game.league.teams[arrayOffset].teamCode, false);
                        slot.hAlign = 1;
                    } else {
                        slot.fillColor = 12582912;
                    }
                    // The unscrolled x is stored so drawCells can reapply scrollOffset from a
                    // fixed base every frame.
                    cellX[cj2][cj3][ck] = slot.x;
                    cells[cj2][cj3][ck] = slot;
                    // Bit 0x002 is cleared so the normal tree does not paint this slot. drawCells
                    // sets it only around its own paint call.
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
                if (id == 1000 && game.settings[28] > 1) {
                    cell = (WordWrapText) data;
                    if (!cell.hasLineWidths()) {
                        // This runs only for cells without per-line widths. It drops the character
                        // spacing by one and rewraps text wider than lineThreshold.
                        if (cell.lineWidth > game.screenWidth) {
                            cell.cachedKey2 = -1;
                            cell.wrapText();
                        }
                    }
                }
                break;

            default:
                break;
        }
        return super.handleEvent(sender, eventId, data, param);
    }

    @Override
    public void update(int dt) {
        boolean leftEnabled = true;
        boolean rightEnabled = true;
        // Scroll speed is 50 pixels per second in 20.12 fixed point. For example, dt 20 ms gives
        // (20*50<<12)/1000 = 4096, which is exactly 1 pixel.
        int delta = (dt * 50 << 12) / 1000;

        // The flags set in handleEvent event 4 decide the direction. Each frame moves scrollOffset
        // by delta while the bit stays set.
        if ((this.flags & 0x8000) != 0) {
            scrollOffset -= delta;
        } else if ((this.flags & 0x4000) != 0) {
            scrollOffset += delta;
        }

        // The offset is clamped to [-minScroll, maxScroll]. Hitting either end disables the arrow
        // that points that way.
        if (scrollOffset <= -minScroll) {
            scrollOffset = -minScroll;
            rightEnabled = false;
        }
        if (scrollOffset >= maxScroll) {
            scrollOffset = maxScroll;
            leftEnabled = false;
        }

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
        if (this.shifted) {
            // When the screen is shifted, the reel is drawn offset by the canvas centre and the
            // translation is undone afterwards.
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

        int[] ba = topBar.bounds;
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();

        // topBar.bounds is x0, y0, x1, y1 in 20.12. Cells are clipped to that box so scrolled-out
        // cells are cut off.
        g.setClip(ba[0] >> 12, ba[1] >> 12, ba[2] - ba[0] >> 12, ba[3] - ba[1] >> 12);

        for (int ci = 0; ci < 4; ci++) {
            for (int cj = 0; cj < 8; cj++) {
                for (int ck = 0; ck < 2; ck++) {
                    WordWrapText cell = cells[ci][cj][ck];
                    if (cell != null) {
                        cell.setPosition(cellX[ci][cj][ck] + offsetX, cell.y, cell.z);
                        // The bit is set only for this paint call and cleared afterwards, so
                        // outside drawCells these cells stay hidden from the regular paint pass.
                        cell.flags |= 0x002;
                        cell.paint(g);
                        cell.flags &= ~0x002;
                    }
                }
            }
        }

        if (selectedCell != null && selectedCell.textLength > 0) {
            // The selected cell is recentred on centerX each frame and follows the same
            // scrollOffset as the grid.
            selectedCell.setPosition(centerX + scrollOffset - (selectedCell.getWidth() >> 1), centerY, 0);
            selectedCell.flags |= 0x002;
            selectedCell.paint(g);
            selectedCell.flags &= ~0x002;
        }

        g.setClip(origClipX, origClipY, origClipW, origClipH);

        g.setColor(255);
        g.drawRect(ba[0] >> 12, ba[1] >> 12, ba[2] - ba[0] >> 12, ba[3] - ba[1] >> 12);
    }
}
