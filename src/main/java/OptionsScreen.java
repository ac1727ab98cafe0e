/*
 * Menu screen that edits cycling option values: on most resources it edits the app.settings array,
 * and on the two team resources it edits two values of the user's team. Text items with ids 1000
 * to 1071 are collected as they are created (event 301), filled from their store on event 0,
 * changed by key events (event 4) and written back on event 1. refreshItems shows each value by
 * choosing a text resource from a base id plus the value. handleMenuAction opens sub-screens or
 * deletes the saved record stores, and a cooldown counted down in update changes how options 0 and
 * 1 respond to keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class OptionsScreen
        extends MainMenu
{
  /**
   * Indexed by option number, which is also the index into app.settings. Slots without an item
   * stay null and are skipped everywhere.
   */
  private WordWrapText[] items = new WordWrapText[72];
  /**
   * Area painted behind the screen when there is no background image. It stays -1 until an item
   * with id 1999 is created.
   */
  private int clipLeft = -1;
  private int clipTop = -1;
  private int clipWidth = -1;
  private int clipHeight = -1;
  /**
   * Milliseconds remaining; update lowers it and never lets it fall below zero.
   */
  private int cooldown = 0;
  
  public OptionsScreen(int id)
  {
    super(id);
    // Flag 0x800 makes ScreenBase.paint skip clearing the screen when there is no background
    // image.
    if (((id == 663561) && (id != 958470)) || (id == 1032284))
    {
      flags |= 0x800;
    }
    else
    {
      flags &= 0xFFFFF7FF;
    }
  }
  
  /**
   * The switch tests actionId - 1, so case 58 handles action 59.
   */
  public void handleMenuAction(int actionId)
  {
    AppNHL2007 app = AppNHL2007.instance;
    MainMenu sub = null;
    switch (actionId - 1)
    {
    case 58: 
      sub = new MainMenu(540768);
      break;
    case 55: 
      sub = new OptionsScreen(1032199);break;
    case 56: 
      sub = new OptionsScreen(1327112);
      break;
    case 59: 
    case 60: 
    case 61: 
    case 62: 
      // Actions 60 to 63 open the lineup screen with index 0 to 3: action 61 gives 61 - 1 - 59 =
      // 1.
      sub = new LineupScreen(app.getUserTeam(), actionId - 1 - 59, 3022939);
      break;
    case 71: 
      String[] stores = { "season.sav", "savegame.sav", "options.sav", "coaching.sav" };
      for (int i = 0; i < stores.length; i++) {
        try
        {
          // A store that does not exist is skipped, and the others are still deleted.
          RecordStore.deleteRecordStore(stores[i]);
        }
        catch (Exception e)
        {
        }
      }
      // shutdown() saves the options again, so the language goes back to unset and the next start is a first one.
      app.settings[28] = 0;
      break;
    case 63: 
      // The two-choice menu is offered only when the user's team has flag 4096.
      if (app.getUserTeam().hasFlag(4096))
      {
        sub = new Menu(219, null, this);
        if (sub != null)
        {
          ((Menu)sub).addLabelById(143, 0);
          ((Menu)sub).addLabelById(144, 1);
        }
      }
      break;
    }
    if (sub != null) {
      app.addActor(sub);
    }
  }

  /**
   * The text shown for option i is resource base + value: an option at value 2 with base 199 shows
   * resource 201. Options without a case use base 156.
   */
  private final void refreshItems()
  {
    for (int i = 0; i < 72; i++) {
      if (items[i] != null)
      {
        int base = 156;
        switch (i)
        {
        case 3: 
          base = 158;
          break;
        case 8: 
        case 9: 
          base = 192;
          break;
        case 4: 
          base = 196;
          break;
        case 5: 
          base = 199;
          break;
        case 6: 
          base = 202;
          // Turning option 6 off also resets option 7 and disables its entry.
          Sprite2 entry = (Sprite2)entries.elementAt(3 + 1);
          if (items[i].stateA == 0)
          {
            items[7].stateA = 0;
            entry.flags |= 0x10;
          }
          else
          {
            entry.flags &= 0xFFFFFFEF;
          }
          break;
        case 0: 
          // On the two team resources, option 0 uses base 209.
          base = resourceId == 1032282 ? 209 : resourceId == 1032284 ? 209 : 156;
        }
        items[i].setTextResource(base + items[i].stateA);
      }
    }
  }
  
  public boolean handleEvent(Sprite2 sprite, int eventType, Object data, int param)
  {
    AppNHL2007 app = AppNHL2007.instance;
    switch (eventType)
    {
    // Event 0 loads the current values into the items and event 1 stores them back. The team
    // resources carry only options 0 and 1.
    case 0:
      if ((resourceId == 1032282) || (resourceId == 1032284))
      {
        CoachingAi coach = app.getUserTeam();
        if (coach != null)
        {
          // The team screens read possession and ballCarried from the user's team; without a team,
          // both options show 0.
          items[0].stateA = coach.possession;
          if (items[1] != null) {
            items[1].stateA = coach.ballCarried ? 1 : 0;
          }
        }
        else
        {
          items[0].stateA = 0;
          if (items[1] != null) {
            items[1].stateA = 0;
          }
        }
      }
      else
      {
        for (int i = 0; i < 72; i++) {
          if (items[i] != null) {
            items[i].stateA = app.settings[i];
          }
        }
      }
      refreshItems();
      break;
    case 1:
      if ((resourceId == 1032282) || (resourceId == 1032284))
      {
        CoachingAi coach = app.getUserTeam();
        if (coach != null)
        {
          coach.possession = items[0].stateA;
          if (items[1] != null) {
            coach.ballCarried = (items[1].stateA != 0);
          }
          // The team is re-checked and saved right after its two values change.
          coach.checkBallHolder();
          coach.saveProgress();
        }
      }
      else
      {
        for (int i = 0; i < 72; i++) {
          if (items[i] != null) {
            app.settings[i] = ((byte)items[i].stateA);
          }
        }
      }
      break;
    case 4: 
      // Keys are ignored while this screen is still coming in (app.incoming).
      if (app.incoming == this) {
        break;
      }
      // Entry ids are one more than the option index, so the selected entry with id 5 edits
      // items[4].
      int idx = selected.stateA - 1;
      if (items[idx] == null) {
        break;
      }
      // Only these four key masks change a value: 8208 steps backward, and the other three step
      // forward.
      if ((param == 16448) || (param == 8208) || (param == 4128) || (param == 524288))
      {
        int max = 2;
        int val = items[idx].stateA;
        // On the team screens option 0 takes three values; every other option keeps two.
        if ((resourceId == 1032282) || (resourceId == 1032284)) {
          switch (idx)
          {
          case 0: 
            max = 3;
          }
        } else {
          switch (idx)
          {
          case 0: 
            // During the cooldown, val moves opposite to the common step below, so the two cancel
            // and the value stays: from 1 with key 8208, 1 + 1 then - 1 gives 1. Otherwise a
            // non-zero value turns settings[0] off and stops sound during a match, and a zero
            // value turns it on and starts a 250 ms cooldown.
            if (cooldown > 0)
            {
              if (param == 8208) {
                val++;
              } else {
                val--;
              }
            }
            else if ((val != 0) || (cooldown > 0))
            {
              app.settings[0] = 0;
              if (app.match != null)
              {
                app.sound.stop();
              }
            }
            else
            {
              app.settings[idx] = 1;
              cooldown = 250;
            }
            break;
          // Option 1 cancels its step during the cooldown in the same way. Otherwise, when
          // settings[1] is 0, it calls vibrate2(500), sets the setting to 1 and starts a 500 ms
          // cooldown; when it is not 0, it sets it to 0.
          case 1: 
            if (cooldown > 0)
            {
              if (param == 8208) {
                val++;
              } else {
                val--;
              }
            }
            else
            {
              if ((app.settings[idx] == 0) && (cooldown <= 0))
              {
                app.sound.vibrate2(500);
                app.settings[idx] = 1;
                cooldown = 500;
              }
              else
              {
                app.settings[idx] = 0;
              }
            }
            break;
          case 3: 
          case 4: 

          // Options 3 to 6 take three values and options 8 and 9 take four.
          case 5: 
          case 6: 
            max = 3;
            break;
          case 8: 
          case 9: 
            max = 4;
          }
        }
        // Options without a case keep the default of two values.
        if (max == 0) {
          max = 2;
        }
        // Values wrap at both ends: with max 3, stepping forward from 2 gives 0 and stepping back
        // from 0 gives 2.
        if (param == 8208)
        {
          if (--val < 0) {
            val = max - 1;
          }
        }
        else
        {
          if (++val >= max) {
            val = 0;
          }
        }
        items[idx].stateA = val;
        refreshItems();
      }
      break;
    // Event 301 arrives for each child as the layout is built. Setting flag 1 and zeroing itemId
    // keeps the item out of the registration below.
    case 301: 
      Sprite2 item = (Sprite2)data;
      int itemId = item.stateA - 1;
      if (resourceId == 1032282)
      {
        // On resource 1032282, the item with id 2 (or 1002) is marked when there is no match, when
        // the match has flag 0x8000, or when its phase lies between 32768 and 65536.
        if (((itemId == 1) || (itemId == 1001)) && (
          (app.match == null) || ((app.match.flags & 0x8000) != 0) || ((app.match.phase >= 32768) && (app.match.phase <= 65536))))
        {
          item.flags |= 1; itemId = 0;
        }
      }
      else if ((resourceId == 958470) && 
              (app.match != null) && (itemId >= 55) && (itemId <= 57))
      {
        item.flags |= 1; itemId = 0;
      }
      if ((itemId >= 1000) && (itemId < 1072)) {
        items[(itemId - 1000)] = ((WordWrapText)item);
      } else if (itemId == 1999) {
        // Placeholder item that only defines the clip area painted behind the screen.
        clipLeft = (item.x >> 12);
        clipTop = (item.y >> 12);
        clipWidth = (item.getWidth() >> 12);
        clipHeight = (item.getHeight() >> 12);
        itemId = 0;item.flags |= 1;
      }
      // Item 1000 is wrapped again with letterSpacing -1 when it is wider than the screen, but
      // only when settings[28] is above 1.
      if ((itemId == 999) && (app.settings[28] > 1))
      {
        WordWrapText bannerText = (WordWrapText)data;
        if ((!bannerText.hasLineWidths()) && (bannerText.lineWidth > app.screenWidth))
        {
          bannerText.letterSpacing = -1;
          bannerText.wrapText();
        }
      }
      break;
    }
    return super.handleEvent(sprite, eventType, data, param);
  }
  
  /**
   * Without a background image, the panel is drawn over the area taken from item 1999 before the
   * children.
   */
  public void paint(Graphics graphics) {
    AppNHL2007 app = AppNHL2007.instance;
    if (background == null) {
      app.drawPanel(graphics, clipLeft, clipTop, clipWidth, clipHeight, true);
    }
    super.paint(graphics);
  }
  
  /**
   * Lowered by the elapsed time: 250 with 40 ms frames leaves 10 after six updates, and the
   * seventh clamps -30 to 0.
   */
  public void update(int deltaMs) {
    super.update(deltaMs);
    if (cooldown > 0)
    {
      cooldown -= deltaMs;
      if (cooldown < 0) {
        cooldown = 0;
      }
    }
  }
}
