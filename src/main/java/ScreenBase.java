/*
 * Base screen that builds its children from a binary layout resource and keeps a sorted list of
 * selectable entries. activate reads an 18-byte header and one 18-byte record per child, creates a
 * sprite, a text box or a blank placeholder for each record, registers tagged children as entries
 * and selects the first entry. nextSelectable and previousSelectable cycle through the entries,
 * skipping those that are not selectable or are disabled, but only once update has set flag 0x200.
 * handleEvent closes the screen on certain key masks and frees the background image on event 1.
 * paint draws that image or clears the screen before drawing the children.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenBase extends SceneGroup
{
  /**
   * Id of the layout resource read by activate; subclasses also compare it to choose their
   * behaviour.
   */
  public int resourceId;
  /**
   * Read position in the layout data; after activate it equals 18 plus 18 per record.
   */
  public int dataOffset;
  public Image background;
  public int backgroundId;
  /**
   * Children with a non-zero tag, sorted by id (stateA); null until the first one is added.
   */
  public Vector entries;
  public Sprite2 selected;
  
  public ScreenBase(int id)
  {
    AppNHL2007 app = AppNHL2007.instance;
    resourceId = id;
    // Flag 0x100 lets handleEvent close the screen on keys. Flag 0x200 is cleared, so the
    // selection moves only after the first update.
    flags |= 0x100;
    flags &= 0xFFFFFDFF;
    layerIndex = app.getDefaultPrimaryLabel();
    selectedIndex = -1;
  }
  
  public final void addEntry(Sprite2 item) {
    if (entries == null) {
      entries = new Vector();
    }
    int count = entries.size();
    
    // Keep the entries sorted by their id.
    for (int i = 0; i < count; i++)
    {
      Sprite2 entry = (Sprite2)entries.elementAt(i);
      // The strict comparison keeps equal ids in arrival order: a new id 5 goes after an existing
      // 5.
      if (entry.stateA > item.stateA)
      {

        entries.insertElementAt(item, i);
        return;
      }
    }
    entries.addElement(item);
  }

  public Sprite2 nextSelectable()
  {
    boolean changed = (flags & 0x200) != 0;
    if (!changed) {
      return selected;
    }
    // A screen with no tagged records has no entries at all.
    if (entries == null || entries.size() <= 0) {
      return null;
    }
    if (entries != null) {
      // Skip entries that are not selectable (0x2 clear) or disabled (0x10 set).
      do
      {
        // indexOf gives -1 when selected is not in the list, so the search then starts at index 0.
        int nextIndex = entries.indexOf(selected) + 1;
        if (nextIndex == entries.size()) {
          nextIndex = 0;
        }
        selected = ((Sprite2)entries.elementAt(nextIndex));
      } while ((selected.flags & 0x2) == 0 || (selected.flags & 0x10) != 0);
    }
    return selected;
  }

  public Sprite2 previousSelectable()
  {
    boolean useFlags = (flags & 0x200) != 0;
    if (!useFlags) {
      return selected;
    }
    if (entries == null || entries.size() <= 0) {
      return null;
    }
    if (entries != null) {
      do
      {
        // Stepping back from index 0, or from -1 when selected is not listed, wraps to the last
        // entry.
        int prevIndex = entries.indexOf(selected) - 1;
        if (prevIndex <= -1) {
          prevIndex = entries.size() - 1;
        }
        selected = ((Sprite2)entries.elementAt(prevIndex));
      } while ((selected.flags & 0x2) == 0 || (selected.flags & 0x10) != 0);
    }
    return selected;
  }

  public void update(int timeMs)  {
    super.update(timeMs);
    // Set on every update, which enables nextSelectable and previousSelectable.
    flags |= 0x200;
  }

  public int activate(int progress)
  {
    AppNHL2007 app = AppNHL2007.instance;
    int h = 0;
    Sprite2 child = null;
    byte[] data = null;
    Sprite font = app.defaultFont;
    // Font height in pixels, used below to decide whether a text box gets line buffers.
    int fontHeight = font.getHeight() >> 12;
    // The resource is an 18-byte header followed by one 18-byte record per child.
    try
    {
      byte[] buf = new byte[18];
      InputStream is = AppNHL2007.openResource(resourceId);
      if (is == null) {
        return -1;
      }
      DataInputStream in = new DataInputStream(is);
      in.readFully(buf, 0, 18);
      // Header byte 17 is the record count: 3 records mean 54 more bytes to read.
      int size = (buf[17] & 0xFF) * 18;
      data = new byte[size + 18];
      System.arraycopy(buf, 0, data, 0, 18);
      in.readFully(data, 18, size);
      is.close();
      buf = null;
      System.gc();
    }
    // A failed read abandons the screen, as a missing resource does.
    catch (Exception e) { return -1; }
    // Header bytes 2 to 5 hold the background id (big-endian), bytes 7 and 8 the centre x and y,
    // bytes 10 and 11 the width and height, and byte 17 the record count.
    int w = data[10] & 0xFF;
    h = data[11] & 0xFF;
    width = (w << 12);
    height = (h << 12);
    int x = data[7] & 0xFF;
    int y = data[8] & 0xFF;
    // Only a screen smaller than the display in some dimension gets bounds centred on (x, y): a
    // width of 100 at x 88 spans 38 to 138, then is shifted into fixed point.
    if ((w << 12 < app.getWidthFixed()) || (h << 12 < app.getHeightFixed())) {
      setBounds(x - (w >> 1) << 12, y - (h >> 1) << 12, 
              x + (w >> 1) << 12, y + (h >> 1) << 12);
    }
    // Each & mask drops the sign extension of its byte, so bytes of 128 or more do not spill into
    // higher bits.
    backgroundId = ((data[2] << 24 & 0xFF000000) | (data[3] << 16 & 0xFF0000) | 
            (data[4] << 8 & 0xFF00) | data[5] << 0 & 0xFF);
    if (backgroundId > 0) {
      background = app.loadImage(backgroundId, 0);
    }
    dataOffset = 18;
    int numEntries = data[17] & 0xFF;
    // Record bytes: 0 and 1 hold the id, 2 to 5 the resource id, 6 the type (2 sprite, 3 or 4
    // text, 5 placeholder), 7 and 8 the position, 9 the signed depth, 10 and 11 the size, 12 and
    // 13 the tag, 14 to 16 the fill colour, and 17 the alignment.
    for (int i = 0; i < numEntries; i++) {
      int resId = (data[(dataOffset + 2)] << 24 & 0xFF000000) | 
              (data[(dataOffset + 3)] << 16 & 0xFF0000) | 
              (data[(dataOffset + 4)] << 8 & 0xFF00) | 
              data[(dataOffset + 5)] << 0 & 0xFF;
      // Sprites are placed at the given point, while text boxes and placeholders treat it as their
      // centre and subtract half their size.
      if (data[(dataOffset + 6)] == 2) {
        child = new Sprite(resId, -1, -1);
        child.activate(0);
        child.setPosition((data[(dataOffset + 7)] & 0xFF) << 12, 
                (data[(dataOffset + 8)] & 0xFF) << 12, 
                data[(dataOffset + 9)] << 12);
      }
      else if (((data[(dataOffset + 6)] == 3 ? 1 : 0) | 
              (data[(dataOffset + 6)] == 4 ? 1 : 0)) != 0) {
        w = data[(dataOffset + 10)] & 0xFF;
        h = data[(dataOffset + 11)] & 0xFF;
        child = new WordWrapText(font, false);
        child.setSize(w << 12, h << 12, 0);
        child.setPosition((data[(dataOffset + 7)] & 0xFF) - (w >> 1) << 12, 
                (data[(dataOffset + 8)] & 0xFF) - (h >> 1) << 12, 
                data[(dataOffset + 9)] << 12);
        if (resId > 0) {
          ((WordWrapText)child).setTextResource(resId);
        }
        int hAlign = data[(dataOffset + 17)] & 0xF;
        // The shift sign-extends a negative byte, and & 0xF keeps vAlign within 0 to 15.
        int vAlign = data[(dataOffset + 17)] >> 4 & 0xF;
        ((WordWrapText)child).hAlign = ((short)hAlign);
        ((WordWrapText)child).vAlign = ((short)vAlign);

        // Type 4 differs from type 3 only in flag 0x80.
        if (data[(dataOffset + 6)] == 4) {
          child.flags |= 0x80;
        }
        int color = data[(dataOffset + 14)] << 16 & 0xFF0000 | 
                data[(dataOffset + 15)] << 8 & 0xFF00 | 
                data[(dataOffset + 16)] & 0xFF;
        // A colour of 0 leaves fillColor as the text box set it.
        if (color != 0) {
          ((WordWrapText)child).fillColor = color;
        }
      }
      else if (data[(dataOffset + 6)] == 5) {
        child = new Sprite2();
        w = data[(dataOffset + 10)] & 0xFF;
        h = data[(dataOffset + 11)] & 0xFF;
        child.setSize(w << 12, h << 12, 0);
        child.setPosition((data[(dataOffset + 7)] & 0xFF) - (w >> 1) << 12, 
                (data[(dataOffset + 8)] & 0xFF) - (h >> 1) << 12, 0);
      }
      // Activation returns -1 when no child has been created.
      if (child == null) {
        return -1;
      }
      int id = data[(dataOffset + 0)] << 8 & 0xFF00 | 
              data[(dataOffset + 1)] & 0xFF;
      child.stateA = id;
      int tag = data[(dataOffset + 12)] << 8 & 0xFF00 | 
              data[(dataOffset + 13)] & 0xFF;
      child.stateB = tag;
      // Id 1000 gets the application font. Other text boxes taller than two font lines get line
      // buffers when flag 0x2000 is set.
      if (child.stateA == 1000) {
        ((WordWrapText)child).setFont(app.getFont());
      } else if ((data[(dataOffset + 6)] == 3) || (data[(dataOffset + 6)] == 4)) {
        if ((h > fontHeight * 2) && ((flags & 0x2000) != 0)) {
          ((WordWrapText)child).ensureLineBuffers();
        }
      }
      // Only tagged children become entries, but every child joins the scene.
      if (tag != 0) {
        addEntry(child);
      }
      addChild(child);
      dataOffset += 18;
    }
    flags |= 0x40;
    sortChildren();
    removeDetached();
    // The first entry has the lowest id, because addEntry keeps them sorted.
    if ((entries != null) && (entries.size() > 0)) {
      selected = ((Sprite2)entries.firstElement());
    } else {
      selected = null;
    }
    return super.activate(progress);
  }
  
  public boolean handleEvent(Sprite2 sprite, int eventType, Object data, int param) {
    AppNHL2007 app = AppNHL2007.instance;
    // Key mask 393216 closes a screen with flag 0x100 and clears every held key bit.
    if ((eventType == 4) && (param == 393216) && ((flags & 0x100) != 0)) {
      app.popActor();
      app.pendingKey = 0;
    } else if (eventType == 302) {
      if (entries != null) {
        entries.removeElement(data);
      }
    } else if (eventType == 1) {
      app.releaseImage(background);
      background = null;
      System.gc();
    } else if ((eventType == 4) && ((flags & 0x400) != 0) && ((flags & 0x100) != 0)
            && ((param == 4128) || (param == 524288)) && (((flags & 0x1000) == 0) || (param != 524288))) {
      app.popActor();
    }
    return super.handleEvent(sprite, eventType, data, param);
  }

    public void paint( Graphics g )
    {
        AppNHL2007 app = AppNHL2007.instance;
 
        if(null != background)
        {
            // bounds are fixed point, so >> 12 gives the image's top-left pixel.
            g.drawImage(background, super.bounds[0] >> 12, super.bounds[1] >> 12, Graphics.TOP | Graphics.LEFT);
        } 
        else if( 0 == (flags & 0x800))
        {
            // Flag 0x800 skips this clear, letting a subclass draw its own backdrop.
            g.setColor( app.backgroundColor );
            g.setClip( 0, 0, app.screenWidth, app.screenHeight );
            g.fillRect( 0, 0, app.screenWidth, app.screenHeight );
        }

        if( super.shifted )
        {
            // A shifted screen draws its children offset by centerX. The translation is undone
            // afterwards, so later drawing on the same Graphics is not moved.
            g.translate( GameCanvas.centerX, 0 );
        }
        super.paint(g);
        if( super.shifted )
        {
            g.translate( -GameCanvas.centerX, 0 );
        }
     
    }
}
