/*
 * Draws and updates a match scoreboard overlay with team codes, scores, a game clock and a
 * separate countdown. The screen's child labels arrive one at a time through event 301, and each
 * is bound to a field by its stateA code; each score label is also made its team's observer.
 * setTimeDisplay and setCountdown split a time value into digits and write to a label only when
 * its value changed, using the last* fields as caches. paint draws a banded bar, optional images
 * and a marker under the children, and then super.paint draws the children. The labels that the
 * setters and paint use must be bound before those calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TimeDisplay extends ScreenBase {
    public WordWrapText awayCode;
    public WordWrapText awayScore;
    public WordWrapText homeCode;
    public WordWrapText homeScore;
    public WordWrapText minuteTens;
    public WordWrapText minuteOnes;
    public WordWrapText background2;
    public WordWrapText secondTens;
    public WordWrapText secondOnes;
    public WordWrapText colon;
    public WordWrapText minuteDisplay;
    public WordWrapText secondTensDisplay;
    public WordWrapText secondOnesDisplay;
    public WordWrapText shadow;
    public CoachingAi homeTeam;
    public CoachingAi awayTeam;
    public Image barImage;
    public Image shadowImage;
    /**
     * Last digit written to each clock slot. No digit from 0 to 9 equals -1, so the first
     * setTimeDisplay call writes all four slots. In the under-a-minute mode the same caches hold
     * seconds and tenths, so after a mode switch the comparison is against values from the other
     * mode.
     */
    private int lastMinuteTens = -1;
    private int lastMinuteOnes = -1;
    private int lastSecondTens = -1;
    private int lastSecondOnes = -1;
    /**
     * Text buffers for background2 and secondTensDisplay are loaded at construction and released
     * in event 1. inactiveFrameData and flagFrameData come from the same resource index but are
     * separate buffers, and each is freed on its own.
     */
    private byte[] activeFrameData = AppNHL2007.loadString(309);
    private byte[] inactiveFrameData = AppNHL2007.loadString(310);
    private byte[] flagFrameData = AppNHL2007.loadString(310);
    private boolean showingSeconds = true;
    /**
     * setCountdown keeps its own caches, apart from the clock caches, so the two displays never
     * block each other's updates.
     */
    private int lastMinutes = -1;
    private int lastSecondsTens = -1;
    private int lastSecondsOnes = -1;
    
    /**
     * Bit 0x800, set here, is what lets setCountdown write the minute count, and 0x80 is set with
     * it. The layer and selected index both start at -1.
     */
    public TimeDisplay(final int id) {
        super(id);
        this.flags |= 0x80;
        this.flags |= 0x800;
        this.setLayerIndex(-1);
        this.setSelectedIndex(-1);
    }
    
    @Override
    public int activate(final int progress) {
        final AppNHL2007 instance = AppNHL2007.instance;
        if (progress == 0) {
            if (instance.overlayId != -1) {
                this.shadowImage = instance.loadImage(instance.overlayId, 0);
            }
            this.barImage = instance.loadImage(instance.bannerResourceId, 0);
            this.setBounds(this.x, this.y, this.x + this.getWidth(), this.y + this.getHeight() + (this.barImage.getHeight() << 12));
        }
        super.activate(progress);
        if (instance.match != null) {
            instance.match.handleEvent(instance.match, 5645, this, 0);
        }
        return 100;
    }
    
    @Override
    public void paint(final Graphics g) {
        final int centerX = GameCanvas.centerX;
        g.setClip(0, 0, AppNHL2007.instance.screenWidth, AppNHL2007.instance.screenHeight);
        g.translate(centerX, 0);
        if ((this.flags & 0x400) == 0x0) {
            final int n = this.y >> 12;
            // Subtracting centerX cancels the translate, so the band starts at the sprite's own x
            // and spans the screen width. The images and the marker below don't subtract it, so
            // they land centerX further right.
            final int n2 = (this.x >> 12) - centerX;
            final int screenWidth = AppNHL2007.instance.screenWidth;
            final int height = this.barImage.getHeight();
            // The black fill starts two pixels below the top and is edged by colored lines at
            // offsets 0, 1, height-2, height-1 and height from y.
            g.setColor(0);
            g.fillRect(n2, n + 2, screenWidth, height - 2);
            g.setColor(16711422);
            g.drawLine(n2, n + height - 2, n2 + screenWidth, n + height - 2);
            g.setColor(4666934);
            g.drawLine(n2, n + 1, n2 + screenWidth, n + 1);
            g.drawLine(n2, n + height - 1, n2 + screenWidth, n + height - 1);
            g.setColor(8553616);
            g.drawLine(n2, n, n2 + screenWidth, n);
            g.drawLine(n2, n + height, n2 + screenWidth, n + height);
        }
        // The bar image follows bit 0x2 of minuteDisplay, which setCountdown sets and event 301
        // sets or clears according to hintsEnabled. It is right-aligned to this sprite's right
        // edge and placed one image height below y.
        if (this.minuteDisplay != null && (this.minuteDisplay.flags & 0x2) != 0x0) {
            g.drawImage(this.barImage, (this.x + this.getWidth() >> 12) - this.barImage.getWidth(), (this.y >> 12) + this.barImage.getHeight(), 0);
        }
        // The shadow image needs the overlay image loaded in activate and bit 0x2 on shadow, which
        // binding clears.
        if (this.shadow != null && this.shadowImage != null && (this.shadow.flags & 0x2) != 0x0) {
            g.drawImage(this.shadowImage, this.x >> 12, (this.y >> 12) + this.shadowImage.getHeight(), 0);
        }
        // Unless bit 0x1000 is set, a small 2x3 marker is drawn left of a team code. Bit
        // 0x100 chooses the home code over the away code, so that label must already be bound.
        if ((this.flags & 0x1000) == 0x0) {
            g.setColor(16776960);
            if ((this.flags & 0x100) != 0x0) {
                g.fillRect((this.homeCode.x >> 12) - 3, (this.homeCode.y >> 12) + 1, 2, 3);
            }
            else {
                g.fillRect((this.awayCode.x >> 12) - 3, (this.awayCode.y >> 12) + 1, 2, 3);
            }
        }
        g.translate(-centerX, 0);
        super.paint(g);
    }
    
    @Override
    public boolean handleEvent(final Sprite2 sender, final int eventType, final Object o, final int param) {
        final AppNHL2007 instance = AppNHL2007.instance;
        final MatchScene matchState = instance.match;
        switch (eventType) {
            case 1: {
                AppNHL2007.freeCString(this.activeFrameData);
                AppNHL2007.freeCString(this.inactiveFrameData);
                AppNHL2007.freeCString(this.flagFrameData);
                break;
            }
            case 301: {
                switch (((Sprite2)o).stateA) {
                    case 1: {
                        // A child with code 1 turns off the background band in paint.
                        this.flags |= 0x400;
                        break;
                    }
                    case 10: {
                        this.homeCode = (WordWrapText)o;
                        this.homeCode.setTextBytes(instance.match.homeTeam.teamCode, false);
                        break;
                    }
                    case 11: {
                        (this.homeScore = (WordWrapText)o).setIntText(this.homeTeam.score);
                        // The initial score comes from the homeTeam field, while the observer link
                        // goes on the match's home team.
                        matchState.homeTeam.observer = this.homeScore;
                        break;
                    }
                    case 20: {
                        (this.awayCode = (WordWrapText)o).setTextBytes(instance.match.awayTeam.teamCode, false);
                        break;
                    }
                    case 21: {
                        (this.awayScore = (WordWrapText)o).setIntText(this.awayTeam.score);
                        matchState.awayTeam.observer = this.awayScore;
                        break;
                    }
                    case 30: {
                        (this.colon = (WordWrapText)o).flags |= 0x40;
                        this.colon.setIntText(1);
                        break;
                    }
                    case 40: {
                        this.minuteTens = (WordWrapText)o;
                        break;
                    }
                    case 41: {
                        this.minuteOnes = (WordWrapText)o;
                        break;
                    }
                    case 42: {
                        (this.background2 = (WordWrapText)o).setTextBytes(this.activeFrameData, false);
                        break;
                    }
                    case 43: {
                        this.secondTens = (WordWrapText)o;
                        break;
                    }
                    case 44: {
                        this.secondOnes = (WordWrapText)o;
                        break;
                    }
                    case 50: {
                        (this.shadow = (WordWrapText)o).flags &= 0xFFFFFFFD;
                        break;
                    }
                    case 60: {
                        (this.minuteDisplay = (WordWrapText)o).flags |= 0x40;
                        // With hints on, the minute label starts at 0 with bit 0x2 set. Otherwise
                        // bit 0x2 stays cleared until setCountdown sets it.
                        if (instance.hintsEnabled) {
                            this.minuteDisplay.setIntText(0);
                            this.minuteDisplay.flags |= 0x2;
                            break;
                        }
                        this.minuteDisplay.flags &= 0xFFFFFFFD;
                        break;
                    }
                    case 61: {
                        (this.secondTensDisplay = (WordWrapText)o).setTextBytes(this.flagFrameData, false);
                        if (instance.hintsEnabled) {
                            this.secondTensDisplay.flags |= 0x2;
                            break;
                        }
                        this.secondTensDisplay.flags &= 0xFFFFFFFD;
                        break;
                    }
                    case 62: {
                        this.secondOnesDisplay = (WordWrapText)o;
                        if (instance.hintsEnabled) {
                            this.secondOnesDisplay.flags |= 0x2;
                            this.secondOnesDisplay.setIntText(0);
                            break;
                        }
                        this.secondOnesDisplay.flags &= 0xFFFFFFFD;
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }
    
    // Time values are fixed point with 12 fractional bits.
    public final void setTimeDisplay(final int time) {
        // For example, time 75<<12 gives 75 seconds, so minutes 1 and seconds 15, shown as 1:15
        // with minuteTens cleared. Time (45<<12)+0x800 gives minutes 0, so the else branch shows
        // 45 with tenths 5.
        final int wholeSeconds = time >> 12;
        final int minutes = wholeSeconds / 60;
        final int seconds = wholeSeconds % 60;
        if (minutes > 0) {
            // Minutes mode puts activeFrameData on background2 and uses all four slots, and
            // minuteTens gets bit 0x2 only from ten minutes up.
            this.showingSeconds = false;
            this.background2.setTextBytes(this.activeFrameData, false);
            if (minutes >= 10) {
                this.minuteTens.flags |= 0x2;
                final int minuteTensDigit = minutes / 10;
                if (minuteTensDigit != this.lastMinuteTens) {
                    this.lastMinuteTens = minuteTensDigit;
                    this.minuteTens.setIntText(minuteTensDigit);
                }
            }
            else {
                this.minuteTens.flags &= 0xFFFFFFFD;
            }
            final int minuteOnesDigit = minutes % 10;
            if (minuteOnesDigit != this.lastMinuteOnes) {
                this.lastMinuteOnes = minuteOnesDigit;
                this.minuteOnes.setIntText(minuteOnesDigit);
            }
            final int secondTensDigit = seconds / 10;
            if (secondTensDigit != this.lastSecondTens) {
                this.lastSecondTens = secondTensDigit;
                this.secondTens.setIntText(secondTensDigit);
            }
            final int secondOnesDigit = seconds % 10;
            if (secondOnesDigit != this.lastSecondOnes) {
                this.lastSecondOnes = secondOnesDigit;
                this.secondOnes.setIntText(secondOnesDigit);
            }
            // secondOnes is cleared in the other mode, so the bit has to be set again here.
            this.secondOnes.flags |= 0x2;
        }
        else {
            // Under a minute: seconds and tenths are shown in the digit slots.
            this.showingSeconds = true;
            // Here minuteTens and minuteOnes hold the seconds, secondTens holds the tenths, and
            // secondOnes is cleared.
            this.background2.setTextBytes(this.inactiveFrameData, false);
            if (seconds >= 10) {
                this.minuteTens.flags |= 0x2;
                final int secondTensDigit = seconds / 10;
                if (secondTensDigit != this.lastMinuteTens) {
                    this.lastMinuteTens = secondTensDigit;
                    this.minuteTens.setIntText(secondTensDigit);
                }
            }
            else {
                this.minuteTens.flags &= 0xFFFFFFFD;
            }
            final int secondOnesDigit = seconds % 10;
            if (secondOnesDigit != this.lastMinuteOnes) {
                this.lastMinuteOnes = secondOnesDigit;
                this.minuteOnes.setIntText(secondOnesDigit);
            }
            // The 12 fractional bits are scaled to hundredths and then divided by 10. A fraction
            // of 0x800 gives 2048*100>>12 = 50, then 5, and the result always stays in 0 to 9.
            final int tenths = ((time & 0xFFF) * 100 >> 12) / 10;
            if (tenths != this.lastSecondTens) {
                this.lastSecondTens = tenths;
                this.secondTens.setIntText(tenths);
            }
            this.secondOnes.flags &= 0xFFFFFFFD;
        }
    }
    
    /**
     * Writes the minutes, seconds tens and seconds ones into the labels bound by codes 60, 61 and
     * 62, then sets bit 0x2 on all three. Minutes are written as one whole number rather than
     * split into digits, so 125<<12 gives 2, 0 and 5. The minute text changes only while this
     * screen's bit 0x800 is set.
     */
    public final void setCountdown(final int time) {
        final int wholeSeconds = time >> 12;
        final int minutes = wholeSeconds / 60;
        final int seconds = wholeSeconds % 60;
        final int secondTensDigit = seconds / 10;
        final int secondOnesDigit = seconds % 10;
        this.minuteDisplay.flags &= 0xFFFFFFBF;
        if ((this.flags & 0x800) != 0x0 && this.lastMinutes != minutes) {
            this.lastMinutes = minutes;
            this.minuteDisplay.setIntText(minutes);
        }
        if (this.lastSecondsTens != secondTensDigit) {
            this.lastSecondsTens = secondTensDigit;
            this.secondTensDisplay.setIntText(secondTensDigit);
        }
        if (this.lastSecondsOnes != secondOnesDigit) {
            this.lastSecondsOnes = secondOnesDigit;
            this.secondOnesDisplay.setIntText(secondOnesDigit);
        }
        this.minuteDisplay.flags |= 0x2;
        this.secondTensDisplay.flags |= 0x2;
        this.secondOnesDisplay.flags |= 0x2;
    }
    
    /**
     * homeCode must already be bound through event 301 code 10, because the field is null until
     * then.
     */
    public final int getHomeCodeHeight() {
        return this.homeCode.getHeight();
    }
}
