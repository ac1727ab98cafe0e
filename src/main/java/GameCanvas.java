/*
 * Full-screen MIDP canvas that turns key events into a bit mask of held keys for the application
 * and paints the application through an offscreen buffer. The constructor measures the screen,
 * works out a left margin and a centring offset, swaps the soft key codes when the primary soft
 * key is on the right, creates the back buffer and then loads the two soft key icons. keyPressed
 * sets the key's bit in app.pendingKey and keyReleased clears it, and each passes the whole mask
 * to app.handleKeys. Both use mapKey, which may itself release the key pressed last when a soft
 * key arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends Canvas
{
  /**
   * Each soft key is recognised by either of two codes, and the constructor may swap the left and
   * right pairs, so these values can change at start-up.
   */
  public static int leftSoftKeyCode = -6;
  public static int rightSoftKeyCode = -7;
  public static int leftSoftKeyAltCode = 6;
  public static int rightSoftKeyAltCode = 7;
  
  private AppNHL2007 app;
  
  private long startTimeMillis = System.currentTimeMillis();
  
  public boolean active;
  
  /**
   * Horizontal offsets that centre a fullWidth or a contentWidth wide layout on the real screen;
   * they are set in the constructor.
   */
  public static int leftMargin;
  public static int topMargin;
  public static int centerX;
  public static int contentWidth = 176;
  public static int fullWidth = 208;
  
  public static int lastKeyCode;
  
  public Image backBuffer;
  
  public Graphics backBufferGraphics;
  
  public int frameIdA = 109;
  public int frameIdB = 110;
  public int frameIdC = 111;
  public int frameIdD = 112;
  
  public static Image leftIcon;
  public static Image rightIcon;
  public static boolean paused;
  
  public GameCanvas(AppNHL2007 app)
  {
    leftIcon = null;
    rightIcon = null;
    this.app = app;
    setFullScreenMode(true);
    active = true;
    app.screenHeight = getHeight();
    app.screenWidth = getWidth();
    // Subtraction binds tighter than the shift, so the spare width is halved: on a 240-pixel
    // screen, (240 - 208) >> 1 gives 16.
    leftMargin = app.screenWidth - fullWidth >> 1;
    // Unlike leftMargin, this offset is not clamped at zero.
    centerX = app.screenWidth - contentWidth >> 1;
    if (leftMargin < 0) {
      leftMargin = 0;
    }
    // After the swap the physical right soft key yields the mask 262144 in mapKey, and the
    // physical left one yields 524288.
    if (AppNHL2007.primaryOnRight)
    {
      int temp = leftSoftKeyCode;
      leftSoftKeyCode = rightSoftKeyCode;
      rightSoftKeyCode = temp;int temp2 = leftSoftKeyAltCode;
      leftSoftKeyAltCode = rightSoftKeyAltCode;
      rightSoftKeyAltCode = temp2;
    }
    if (backBuffer == null)
    {
      backBuffer = Image.createImage(app.screenWidth, app.screenHeight);
      backBufferGraphics = backBuffer.getGraphics();
    }
    loadImages();
  }

  /**
   * A failed load is only printed. rightIcon is loaded first, so a failure there also leaves
   * leftIcon null.
   */
  public final void loadImages()
  {
    
    try
    {
      rightIcon = Image.createImage("/110");
      leftIcon = Image.createImage("/109");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }



  public void keyPressed(int keyCode)
  {
    // Input is ignored until the application has finished starting up.
    if (app.splashIndex < 4) {
      return;
    }
    // The back soft key releases the key held before it, so lastKeyCode is set after mapKey.
    int mask = mapKey(keyCode);
    lastKeyCode = keyCode;
    if (mask == -999) 
        return;
    app.pendingKey |= mask;  
      try
      {
        // handleKeys receives every held bit, not just the new key, so fire plus a direction
        // arrive together.
        app.handleKeys(app.pendingKey);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }
  
  public void keyReleased(int keyCode)
  {
    // Zero is what lastKeyCode holds when no key is down, so the releases that mapKey and
    // hideNotify trigger do nothing then.
    if (keyCode == 0) {
      return;
    }
    // Cleared before mapKey, so a soft key release reaches keyReleased(0) inside mapKey and
    // returns at once, with no second release.
    lastKeyCode = 0;
    int mask = mapKey(keyCode);
    if (mask == -999) {
      return;
    }
    app.pendingKey &= ~mask;
      try
      {
        app.handleKeys(app.pendingKey);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }
  
  public void keyRepeated(int keyCode) {}
  
  /**
   * Each key gets its own bit: digits 0 to 9 give 1 to 512, pound 1024, star 2048, FIRE, LEFT,
   * RIGHT, UP and DOWN 4096 to 65536, and the soft keys 262144 and 524288. Digits are tested
   * first, so a digit that also has a game action reports only its digit bit.
   */
  public int mapKey(int keyCode)
  {
    // -999 marks a key without a mapping.
    int result = -999;
    if ((keyCode == leftSoftKeyCode) || (keyCode == leftSoftKeyAltCode))
    {
      result = 262144;
      // Before this soft key is reported, the key pressed last is released, but only in this
      // layout. The right soft key branch below does the same in the other layout.
      if (AppNHL2007.primaryOnRight) {
        keyReleased(lastKeyCode);
      }
      return result;
    }
    if ((keyCode == rightSoftKeyCode) || (keyCode == rightSoftKeyAltCode))
    {
      result = 524288;
      if (!AppNHL2007.primaryOnRight) {
        keyReleased(lastKeyCode);
      }
      return result;
    }
    switch (keyCode)
    {
    case KEY_NUM0: 
      result = 1;
      break;
    case KEY_NUM1: 
      result = 2;
      break;
    case KEY_NUM2: 
      result = 4;
      break;
    case KEY_NUM3: 
      result = 8;
      break;
    case KEY_NUM4: 
      result = 16;
      break;
    case KEY_NUM5: 
      result = 32;
      break;
    case KEY_NUM6: 
      result = 64;
      break;
    case KEY_NUM7: 
      result = 128;
      break;
    case KEY_NUM8: 
      result = 256;
      break;
    case KEY_NUM9: 
      result = 512;
      break;
    case KEY_POUND: 
      result = 1024;
      break;
    case KEY_STAR: 
      result = 2048;
      break;
    }
    if (result == -999)
    {
      // Keys with no digit mapping fall back to the device's game action. An action of 0, or one
      // outside the five cases, leaves -999.
      int action = getGameAction(keyCode);
      if (action != 0) {
        switch (action)
        {
        case FIRE: 
          result = 4096;
          break;
        case LEFT: 
          result = 8192;
          break;
        case RIGHT: 
          result = 16384;
          break;
        case UP: 
          result = 32768;
          break;
        case DOWN: 
          result = 65536;
          break;

        }
      }
    }
    return result;
  }
  
  /**
   * Releases the most recent key so that its bit does not stay set in pendingKey while the canvas
   * is hidden, then lets the application pause.
   */
  public void hideNotify() {
    paused = true;
    keyReleased(lastKeyCode);
    app.onPause();
  }
  
  public void showNotify() {
    paused = false;
  }
  
  /**
   * With a back buffer, the application draws the whole frame offscreen, and the frame reaches the
   * screen in one drawImage.
   */
  public void paint(Graphics graphics) {
    if (backBufferGraphics == null)
    {
      app.paint(graphics);
    }
    else
    {
      app.paint(backBufferGraphics);
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
}
