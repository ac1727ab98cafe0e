/*
 * Lets the player pick one of five tactics for a CoachingAi and then commit or cancel. Child
 * widgets register through event 301. Event 0 and each tab step then fill the focus cell and the
 * five label/value rows from sheet.slotTable[tab]. Committing writes tab into sheet.tactic and
 * sends event 1048576 with the tab to the match. Cancelling sends that event with -1, and first
 * restores savedTab only when setRestoreOnExit(true) has set flag 0x4000.
 */
import javax.microedition.lcdui.Graphics;

public class LineupPanel extends ScreenBase {
    
    /**
     * Shared with the caller: its tactic is read on entry and written back on commit, or on a
     * cancel that restores.
     */
    private CoachingAi sheet; 
    
    /**
     * tab is the tactic on screen, 0 to 4; savedTab is what a cancel writes back while flag 0x4000
     * is set.
     */
    private int
        tab,
        savedTab; 
    
    private WordWrapText
        focusCell; 
    
    private WordWrapText
        labelCells[],
        valueCells[]; 
    
    /**
     * Call before showing the panel. The tab starts on the current tactic. With restore true, a
     * cancel later writes that same value back; otherwise flag 0x4000 is cleared and a cancel
     * leaves sheet.tactic as it is.
     */
    public final void setRestoreOnExit(boolean restore) {
        tab = sheet.tactic;
        if (restore) {
            savedTab = tab;
            flags |= 0x4000;
        }
        else {
            flags &= ~0x4000;
            savedTab = sheet.choosePlayKind();
        }
    }
    
    /**
     * Rows whose widget has not registered yet are skipped; txt stays -1 only for a tab outside 0
     * to 4. Row i shows the player at slotTable[tab][i]: its primaryA number in the label cell and
     * its extra bytes in the value cell.
     */
    private final void refreshRows() {
        if (focusCell != null) {
            int txt = -1;
            switch (tab) {
                case 0: txt = 40; break;
                case 1: txt = 41; break;
                case 2: txt = 42; break;
                case 3: txt = 216; break;
                case 4: txt = 217; break;
            }
            focusCell.setTextResource(txt);
        }
        for (int i=0; i<5; ++i) {
            int player = sheet.slotTable[tab][i];
            if (labelCells[i] != null) {
                labelCells[i].setIntText(sheet.playbook.primaryA[player]);
            }
            if (valueCells[i] != null) {
                valueCells[i].setTextBytes(sheet.playbook.extra[player], false);
            }
        }
    }
    
    public boolean handleEvent(Sprite2 caller, int id, Object data, int param) {
        AppNHL2007 midlet = AppNHL2007.instance;
        Sprite2 item;
        int s;
        switch (id) {
            case 0:
            {
                refreshRows();
            }
            break;
            case 1:
            {
                // Event 1 clears bit 21 of the match flags when a match exists.
                if (midlet.match != null) {
                    midlet.match.flags &= ~(1 << 21);
                }
            }
            break;
            case 4:
            {
                switch (param) {
                    case 4128:
                    case 524288:
                    {
                        // The scene is closed before the match is told, so the match handles event
                        // 1048576 after this panel is gone.
                        sheet.tactic = tab;
                        midlet.closeScene(this);
                        midlet.match.handleEvent(null, 1048576, null, tab);
                        return true;
                    }
                    case 8208:
                    {
                        // Tabs wrap: stepping back from 0 gives 4 and stepping forward from 4
                        // gives 0.
                        --tab;
                        if (tab < 0) {
                            tab = 4;
                        }
                        refreshRows();
                    }
                    break;
                    case 16448:
                    {
                        ++tab;
                        if (tab > 4) {
                            tab = 0;
                        }
                        refreshRows();
                    }
                    break;
                    case 393216:
                    {
                        // Without flag 0x4000, sheet.tactic keeps whatever it already holds; the
                        // match gets -1 in place of a tab.
                        if ((flags & 0x4000) != 0) {
                            sheet.tactic = savedTab;
                        }
                        midlet.match.handleEvent(null, 1048576, null, -1);
                        midlet.closeScene(this);
                        return true;
                    }
                }
            }
            break;
            case 301:
            {
                item = (Sprite2)data;
                s = item.stateA;
                if (s >= 1 && s < 6) {
                    labelCells[s - 1] = (WordWrapText)item;
                }
                else if (s >= 11 && s < 16) {
                    valueCells[s - 11] = (WordWrapText)item;
                }
                else if (s == 90) {
                    // Item 90 supplies this panel's frame: its fixed-point geometry shifted right
                    // 12 bits becomes the size and position, e.g. a width of 163840 gives 40; flag
                    // 1 is then set on the item.
                    setSize(item.getWidth() >> 12, item.getHeight() >> 12, 0);
                    setPosition(item.x >> 12, item.y >> 12, 0);
                    item.flags |= 1;
                }
                else if (s == 80) {
                    focusCell = (WordWrapText)data;
                }
            }
            break;
        }
        return super.handleEvent(caller, id, data, param);
    }
    
    public LineupPanel(CoachingAi sheet) {
        super(1548382);
        AppNHL2007 midlet = AppNHL2007.instance;
        labelCells = new WordWrapText[5];
        valueCells = new WordWrapText[5];
        this.sheet = sheet;
        flags |= 0x800;
        // Flag 0x8000 starts clear so that the first activate call reaches super.
        flags &= ~0x8000;
        setSelectedIndex(midlet.getDefaultSecondaryLabel());
    }
    
    public void paint(Graphics g) {
        AppNHL2007 midlet = AppNHL2007.instance;
        midlet.drawPanel(g, x, y, width, height, true);
        super.paint(g);
    }
    
    public int activate(int stateMask) {
        // Only the first call activates; later calls return 100 at once without reaching super.
        if ((flags & 0x8000) != 0) {
            return 100;
        }
        flags |= 0x8000;
        return super.activate(stateMask);
    }
}
