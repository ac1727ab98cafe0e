/*
 * Builds a modal menu panel from a title and up to 16 text labels, lays it out, draws it, and
 * passes choices to a listener. Labels are queued with addLabel or addLabelById, and event 301
 * then arrives for each WordWrapText child. The child's stateA picks either the title (50) or
 * label slot stateA-1, and each child's width can widen contentWidth. Event 0 stacks the title and
 * items, centers the panel and selects initialSelection, then falls into event 4, which routes
 * keys. Keys go either to an item being edited or to handleMenuAction, which starts editing a
 * bordered item or reports the action to listener with event 1401.
 */
import javax.microedition.lcdui.Graphics;

public class Menu extends MainMenu {
    public Sprite2            listener;
    public WordWrapText       titleItem;
    /**
     * Indexed by label slot, not by creation order; a slot stays null until event 301 delivers a
     * child whose stateA is that slot plus one.
     */
    public WordWrapText[]     items = new WordWrapText[16];
    public int                itemCount;
    /**
     * labels, labelActions and editable are parallel arrays filled at index itemCount, so callers
     * must add at most 16 labels; a 17th call indexes past the fixed length and throws.
     */
    public Object[]           labels = new Object[16];
    public int[]              labelActions = new int[16];
    public boolean[]          editable = new boolean[16];
    public int                menuTitleId;
    public byte[]             titleBytes;
    public int                itemSpacing;
    /**
     * Three quarters of getWidth() in the 4096-per-unit scale that setSize uses, e.g. a width of
     * 240 gives 737280; items at or above this width are wrapped.
     */
    public int                maxWidth;
    /**
     * Running maximum of item widths, built up during event 301 and padded once in event 0.
     */
    public int                contentWidth;
    public int                initialSelection;
    public Sprite             helpPanel;

    public Menu(int titleId, byte[] titleRaw, Sprite2 listener) {
        super(958549);
        shifted = false;
        final AppNHL2007 app = AppNHL2007.instance;
        titleBytes = titleRaw;
        this.listener = listener;
        menuTitleId = titleId;
        maxWidth = app.getWidth() * 3072;
        itemSpacing = app.defaultFont.getHeight() + 8192;
        flags |= 0x800;
        flags |= 0x2000;
        // Bit 0x10000 starts cleared and is set by the first paint call.
        flags &= 0xfffeffff;
    }

    public final void addLabelById(int resId, int action) {
        addLabel(AppNHL2007.getString(resId), action);
    }

    public final void addLabel(String text, int action) {
        labels[itemCount] = text;
        labelActions[itemCount] = action;
        editable[itemCount] = false;
        ++itemCount;
    }

    public boolean handleEvent(Sprite2 sender, int event, final Object param, final int value) {
        final AppNHL2007 app = AppNHL2007.instance;
        boolean editing = false;
        // The edit state is read before super.handleEvent runs, so the edit branch of event 4
        // fires only if the item was already editing before this event arrived.
        final WordWrapText edit = (WordWrapText) selected;
        if(edit != null) {
            editing = (edit.flags & 0x80) != 0;
        }
        final boolean handled = super.handleEvent(sender, event, param, value);
        switch(event) {
            case 0: {
                int width = 0;
                // Adds 16384 of padding to the widest item width gathered by event 301; this runs
                // once per event 0, so a second event 0 would widen the panel again.
                contentWidth += 16384;
                titleItem.setPosition(0, 0, 0);
                titleItem.setSize(width = contentWidth, titleItem.getHeight() + itemSpacing, 0);
                int y = titleItem.getHeight();
                // Items are stacked under the title in slot order, and null slots are skipped;
                // e.g. a title of height H and items of h1 and h2 sit at H and H+h1, which leaves
                // y at H+h1+h2.
                for(int i = 0; i < itemCount; ++i) {
                    if(items[i] != null) {
                        items[i].setPosition(0, y, 0);
                        items[i].setSize(width, items[i].getHeight(), 0);
                        y += items[i].getHeight();
                    }
                }
                // Subtraction binds before the shift, so both axes are centered: x = (screen width
                // - width)/2 and y = (screen height - y)/2.
                this.setPosition((app.getWidthFixed() - width) >> 1, app.getHeightFixed() - y >> 1, 0);
                setSize(width, y + 8192, 0);
                setBounds(x, this.y, x + width, this.y + y);
                // initialSelection must be a valid index into entries; if the entry there is null,
                // the first entry is selected instead.
                if(entries.size() > 0) {
                    selected = (Sprite2) entries.elementAt(initialSelection);
                    if(selected == null) {
                        selected = (Sprite2) entries.elementAt(0);
                    }
                }
                centerOnTarget();
                if(helpPanel != null) {
                    // Right-aligns the help panel 8192 in from the menu's right edge, directly
                    // below the menu.
                    helpPanel.setPosition(x + getWidth() - helpPanel.getWidth() - 8192, this.y + getHeight(), 0);
                }
            }
            // falls through to the key handling
            case 4:
                // While an item is editing and this menu is not app.incoming, keys 4096 and 524288
                // end the edit and report the text with event 1401 and the item's stateB. A key in
                // the 0x60000 mask on empty text ends the edit silently, and any other key goes to
                // the item.
                if(app.incoming != this && edit != null && (edit.flags & 0x80) != 0 && editing) {
                    if(value == 4096 || value == 524288) {
                        edit.flags &= 0xffffff7f;
                        app.useGameKeys();
                        listener.handleEvent(this, 1401, edit.text, edit.stateB);
                    }
                    else if((value & 0x60000) != 0 && edit.textLength == 0) {
                        edit.flags &= 0xffffff7f;
                        app.useGameKeys();
                    }
                    else {
                        edit.handleEvent(edit, event, null, value);
                    }
                    break;
                }
                // 393216 equals the full 0x60000 mask, and it reports action -1 through
                // handleMenuAction.
                if(value == 393216) {
                    this.handleMenuAction(-1);
                    app.useGameKeys();
                    break;
                }
                break;
            case 1:
                // Teardown: releases the title bytes, disposes the title and help panel with event
                // 98765432, tells the match with event 1402 and stops any sound.
                AppNHL2007.freeCString(titleBytes);
                if(titleItem != null) {
                    titleItem.handleEvent(titleItem, 98765432, null, 0);
                }
                if(app.match != null) {
                    app.match.handleEvent(app.match, 1402, this, 0);
                }
                if(helpPanel != null) {
                    helpPanel.handleEvent(helpPanel, 98765432, null, 0);
                    helpPanel = null;
                }
                if(app.sound != null) {
                    app.sound.stop();
                    break;
                }
                break;
            case 7:
                if(app.match != null) {
                    app.match.sendCommand(131);
                    break;
                }
                break;
            case 301:
                // Children with stateA 100 are ignored; 50 marks the title, and 1 to 16 map to
                // label slots 0 to 15.
                if(((Sprite2) param).stateA != 100) {
                    final WordWrapText item = (WordWrapText) param;
                    boolean add = false;
                    if(item.stateA == 50) {
                        add = true;
                        titleItem = item;
                        titleItem.ensureLineBuffers();
                        // Raw titleBytes take priority over the menuTitleId resource.
                        if(titleBytes != null) {
                            item.setTextBytes(titleBytes, true);
                        }
                        else {
                            item.setTextResource(menuTitleId);
                        }
                    }
                    else if(item.stateA > 0 && item.stateA <= 16) {
                        final int n = item.stateA - 1;
                        if(labels[n] != null) {
                            add = true;
                            items[n] = item;
                            // stateB carries the label's action, which is reported when the item's
                            // edit is committed.
                            item.stateB = labelActions[n];
                            item.setText((String) labels[n], true);
                            if(editable[n]) {
                                // A border width of 1 is what handleMenuAction checks to switch
                                // this item into edit mode.
                                item.setBorder(1, 12632256);
                                item.maxLength = 10;
                            }
                        }
                        else {
                            // A slot with no queued label sets bit 0x1 on its child and adds
                            // nothing to the layout.
                            item.flags |= 0x1;
                        }
                    }
                    if(add) {
                        final int itemWidth = item.getWidth();
                        // An item with several lines, or one at least maxWidth wide, is rewrapped:
                        // it is sized one line high, wrapped, and then resized to
                        // lineCount*itemSpacing, and contentWidth is pinned to maxWidth. Items
                        // without lineWidths keep their size.
                        if(item.lineCount > 1 || itemWidth >= maxWidth) {
                            final boolean hasLineWidths = item.lineWidths != null;
                            if(hasLineWidths) {
                                item.setSize(maxWidth, itemSpacing, 0);
                                item.wrapText();
                                item.setSize(maxWidth, item.lineCount * itemSpacing, 0);
                                contentWidth = maxWidth;
                                break;
                            }
                            break;
                        }
                        else if(itemWidth > contentWidth) {
                            contentWidth = itemWidth;
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
        }
        return handled;
    }

    public void paint(Graphics g) {
        final AppNHL2007 app = AppNHL2007.instance;
        if((flags & 0x10000) == 0x0) {
            flags |= 0x10000;
        }
        // Converts fixed-point bounds to pixels and pads 3 pixels on each side, e.g. x = 40960
        // gives a panel left edge of 7.
        app.drawPanel(g, (x >> 12) - 3, (y >> 12) - 3, (getWidth() >> 12) + 6, (getHeight() >> 12) + 6, false);
        super.paint(g);
        // The help panel is drawn and updated only while bit 0x20000 is set.
        if((flags & 0x20000) != 0x0) {
            helpPanel.paint(g);
        }
    }

    public void update(final int frameTime) {
        if((flags & 0x20000) != 0x0) {
            helpPanel.update(frameTime);
        }
        super.update(frameTime);
    }

    public int activate(final int progress) {
        final int result = super.activate(progress);
        // The help panel is created only when super.activate reports 100, and its bit 0x2 is
        // cleared after activation.
        if(result == 100) {
            helpPanel = new Sprite(1908750, -1, -1);
            if(helpPanel != null) {
                helpPanel.activate(0);
                helpPanel.flags &= 0xfffffffd;
            }
            else {
                flags &= 0xfffdffff;
            }
        }
        return result;
    }

    public void handleMenuAction(final int action) {
        final AppNHL2007 app = AppNHL2007.instance;
        WordWrapText text = null;
        text = (WordWrapText) selected;
        // A bordered (editable) selection enters edit mode instead of reporting: menu keys are
        // enabled and bit 0x80 is set, which event 4 checks.
        if(text != null && text.borderWidth == 1) {
            app.useMenuKeys();
            text.flags |= 0x80;
        }
        else {
            // Action -1 closes the scene only when bit 0x100 is set; the listener is told either
            // way.
            if(action == -1 && (flags & 0x100) != 0x0) {
                app.closeScene(this);
            }
            if(listener != null) {
                listener.handleEvent(this, 1401, this, action);
            }
        }
    }
}
