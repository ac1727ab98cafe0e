/*
 * Two-sided team picker: each side shows a team name, six rating bars and the team icon at its
 * slider, and the player moves between sides and steps through teams. Layout sprites arrive one at
 * a time through message 301 and are filed by their state number, while activate(int) loads every
 * team over many steps before the first selection is shown. Key messages move the side or the team
 * and set one of four repeat flags, which update() replays every 400 time units until a release or
 * reset message clears them. Confirming either opens a menu whose reply comes back as message
 * 1401, or passes the choice to the app and pops this screen.
 */
import javax.microedition.lcdui.Graphics;

public class MatchupScreen extends ScreenBase
{
    // Matchup screen: picks a team for each side

    private Sprite pictures[];
    public int mode; // 0=matchup, 1=start with a team, 2=open the team screen
    /**
     * Team index chosen for each side: 0 is the left side and 1 the right, and paint and the match
     * start read them in that order.
     */
    private int aItemIds[];
    private int sliderX[];         // slider x positions
    private int sliderY[];         // slider y positions
    /**
     * Number of sides that have registered a slider sprite; next() and previous() wrap the
     * selected side within it.
     */
    private int count;
    /**
     * Rating bar sprites per side; only entries 1 to 6 are drawn, because a state ending in 0
     * registers the name text instead.
     */
    private Sprite cells[][];
    private WordWrapText nameTexts[];
    /**
     * Team objects indexed by team number, filled during activate(int) and released on message 1.
     */
    private CoachingAi items[];
    private int timer;              // key repeat timer
    private int index;              // selected side
    private int current;            // selected item
    /**
     * Bar width shared by all cells, taken in pixels from the width of the last registered cell.
     */
    private int colorBand;
    /**
     * Lower bound for rescaling ratings in paint; 0 or 100 means raw ratings are drawn.
     */
    private int dimLevel;
    /**
     * When set, loading ends with both sides taken from g.selection and g.selectedIndex, instead
     * of one side taken from g.cursor.
     */
    private boolean autoAdvance;

    public MatchupScreen(final int id, int dim, boolean advance)
    {
        super(id);
        pictures = new Sprite[2];
        aItemIds = new int[2];
        cells = new Sprite[2][7];
        nameTexts = new WordWrapText[2];
        items = new CoachingAi[32];
        final AppNHL2007 g = AppNHL2007.instance;
        sliderX = new int[2];
        sliderY = new int[2];
        dimLevel = dim;
        autoAdvance = advance;
        // While flag 0x40000 is set, nextItem and prevItem do not skip the other side's team, so
        // both sides can hold the same team; the repeat mask 0xFFFC3FFF leaves this bit set.
        flags |= 0x40000;
        setLayerIndex(g.getDefaultPrimaryLabel());
        setSelectedIndex(g.getDefaultSecondaryLabel());
    }
    
    public final void next()
    {
        // Moves to the next side and wraps to 0; with only one side the index does not change and
        // no repeat starts. A real move sets repeat flag 0x20000, so update() keeps stepping while
        // the flag stays set.
        final int previousIndex = this.index;
        if (++this.index >= this.count)
        {
            this.index = 0;
        }
        if (previousIndex != this.index)
        {
            this.flags |= 0x20000;
            this.refreshSlots();
        }
    }
    
    public final void previous()
    {
        // Mirror of next(): wraps from 0 to count - 1 and sets repeat flag 0x10000.
        final int previousIndex = this.index;
        if (--this.index < 0)
        {
            this.index = this.count - 1;
        }
        if (previousIndex != this.index)
        {
            this.flags |= 0x10000;
            this.refreshSlots();
        }
    }
    
    public final void refreshSlots()
    {
        if (this.pictures != null)
        {
            // Both pictures move horizontally to the slider of the selected side.
            this.pictures[0].setPosition(this.sliderX[this.index], this.pictures[0].y + 20, 0);
            this.pictures[1].setPosition(this.sliderX[this.index], this.pictures[1].y, 0);
        }
        // Restarting the delay here means each step replayed by update() waits another 400 units.
        this.timer = 400;
        // The team cursor jumps to the newly selected side's team, so nextItem and prevItem step
        // from there.
        this.current = this.aItemIds[this.index];
    }
    
    public final void nextItem()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int otherTeam;
        // With flag 0x40000 set no team is excluded; otherwise the opposite side's team is
        // skipped. For example, with 30 teams, current at 29 and the other side on 0, the next
        // team is 1.
        if ((this.flags & 0x40000) != 0x0)
        {
            otherTeam = -1;
        }
        else
        {
            otherTeam = this.aItemIds[(this.index == 0) ? 1 : 0];
        }
        do
        {
            if (++this.current >= g.teamCount)
            {
                this.current = 0;
            }
        } while (this.current == otherTeam);
        // Sets the repeat flag that update() uses to keep stepping forward.
        this.flags |= 0x8000;
        this.loadCurrent();
    }
    
    public final void prevItem()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int otherTeam;
        if ((this.flags & 0x40000) != 0x0)
        {
            otherTeam = -1;
        }
        else
        {
            otherTeam = this.aItemIds[(this.index == 0) ? 1 : 0];
        }
        do
        {
            if (--this.current < 0)
            {
                this.current = g.teamCount - 1;
            }
        } while (this.current == otherTeam);
        this.flags |= 0x4000;
        this.loadCurrent();
    }
    
    public final void loadCurrent()
    {
        // Stores the cursor team on the selected side and shows its code in that side's name text;
        // items must already hold the team, which activate(int) loads before any selection is
        // made.
        final CoachingAi team = this.items[this.current];
        this.aItemIds[this.index] = this.current;
        this.nameTexts[this.index].setTextBytes(team.teamCode, false);
        this.timer = 400;
    }
    
    public final void activate()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        boolean removeSelf = true;
        // Mode 0 opens a menu and keeps this screen; mode 1 opens a menu only when a season
        // exists; every other path pops this screen at the end.
        switch (this.mode)
        {
            case 0:
            {
                // Menu values: the right team's label returns 1, the left team's label 0 and the
                // third entry -1. Case 1401 starts the match and passes arg == 1 to startMatch.
                final Menu menu = new Menu(367, null, this);
                if (menu != null)
                {
                    final byte[] rightText = AppNHL2007.insertText(368, this.items[this.aItemIds[1]].teamCode, '%');
                    final byte[] leftText = AppNHL2007.insertText(369, this.items[this.aItemIds[0]].teamCode, '%');
                    final String rightLabel = new String(rightText);
                    final String leftLabel = new String(leftText);
                    menu.addLabel(rightLabel, 1);
                    menu.addLabel(leftLabel, 0);
                    menu.addLabelById(134, -1);
                    g.addActor(menu);
                    // The label bytes were already copied into Strings, so the buffers from
                    // insertText can be freed.
                    AppNHL2007.freeCString(rightText);
                    AppNHL2007.freeCString(leftText);
                }
                removeSelf = false;
                break;
            }
            case 1:
            {
                boolean addedMenu = false;
                if (g.hasSeason())
                {
                    final Menu menu = new Menu(346, null, this);
                    if (menu != null)
                    {
                        menu.addLabelById(144, -1);
                        // This entry carries the chosen team as its value, which case 1401 hands
                        // to requestSetup; replies of -1 or teamCount do nothing.
                        menu.addLabelById(143, this.current);
                        g.addActor(menu);
                        addedMenu = true;
                    }
                }
                if (!addedMenu)
                {
                    // Without a season the choice goes straight to requestSetup, after the
                    // screen's background image is loaded when it has one.
                    final int backgroundId = this.backgroundId;
                    if (backgroundId > 0)
                    {
                        g.backgroundImage = g.loadImage(backgroundId, 0);
                    }
                    g.requestSetup(this.current);
                    break;
                }
                removeSelf = false;
                break;
            }
            case 2:
            {
                final int backgroundId2 = this.backgroundId;
                if (backgroundId2 > 0)
                {
                    g.backgroundImage = g.loadImage(backgroundId2, 0);
                }
                // Opens the team screen for the chosen team's group and records the team in
                // g.cursor, which a later load without auto-advance reads back.
                final TeamSelectScreen teamScreen = new TeamSelectScreen(2728019, this.items[this.current].groupId, 0);
                if (teamScreen != null)
                {
                    g.addActor(teamScreen);
                }
                g.cursor = this.current;
                break;
            }
        }
        if (removeSelf)
        {
            g.popActor();
        }
    }
    
    /**
     * Staged loader: each call does one slice of work and returns the next step, ending at 100.
     * With 30 teams, steps 0 to 28 create teams in pairs (step 28 makes teams 28 and 29, then
     * unloads game data), steps 30 to 58 build their formations and unload the roster at the end,
     * step 60 picks the starting teams, step 80 collects garbage, and steps 85 to 99 count up by
     * two.
     */
    public int activate(final int step)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        if (step == 0)
        {
            super.activate(step);
        }
        if (step < g.teamCount << 1)
        {
            int teamIndex = step;
            if (teamIndex < g.teamCount)
            {
                this.items[teamIndex] = g.createTeam(teamIndex);
                g.getIcon(teamIndex);
                // Two teams are handled per step, starting at the step number, which is why the
                // step advances by 2.
                this.items[++teamIndex] = g.createTeam(teamIndex);
                g.getIcon(teamIndex);
                if (teamIndex == g.teamCount - 1)
                {
                    g.unloadGameData();
                }
            }
            else
            {
                teamIndex -= g.teamCount;
                if (this.items[teamIndex] != null)
                {
                    this.items[teamIndex].computeFormation(false, false);
                }
                if (this.items[teamIndex + 1] != null)
                {
                    this.items[teamIndex + 1].computeFormation(false, false);
                }
                if (teamIndex + 1 == g.teamCount - 1)
                {
                    g.unloadRoster();
                }
            }
            return step + 2;
        }
        // Auto-advance fills side 0 from g.selection, moves to side 1 and fills it from
        // g.selectedIndex, the same fields that case 1401 writes; otherwise only the current side
        // gets g.cursor.
        if (step == g.teamCount << 1)
        {
            if (this.autoAdvance)
            {
                this.current = g.selection;
                this.loadCurrent();
                this.next();
                this.current = g.selectedIndex;
                this.loadCurrent();
            }
            else
            {
                this.current = g.cursor;
                this.loadCurrent();
            }
            return 80;
        }
        if (step == 80)
        {
            System.gc();
            return 85;
        }
        if (step >= 85 && step < 99)
        {
            return step + 2;
        }
        return 100;
    }
    
    public void update(final int timeDelta)
    {
        // 0x3C000 covers the four repeat flags. When the timer runs out the matching move runs,
        // and each move that changes something resets the timer to 400, so a held key repeats at
        // that rate.
        if ((this.flags & 0x3c000) != 0x0)
        {
            timer -= timeDelta;
            if (timer <= 0)
            {
                if ((this.flags & 0x4000) != 0x0)
                {
                    this.prevItem();
                }
                if ((this.flags & 0x8000) != 0x0)
                {
                    this.nextItem();
                }
                if ((this.flags & 0x10000) != 0x0)
                {
                    this.previous();
                }
                if ((this.flags & 0x20000) != 0x0)
                {
                    this.next();
                }
            }
        }
        super.update(timeDelta);
    }
    
    public void paintLayer(final Graphics graphics, final int layer)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        // The screen is filled with the background image when one is loaded, otherwise with the
        // background color, and then the progress bar is drawn.
        if (g.backgroundImage != null)
        {
            graphics.drawImage(g.backgroundImage, 0, 0, 0);
        }
        else
        {
            graphics.setColor(g.backgroundColor);
            graphics.fillRect(0, 0, g.getWidth(), g.getHeight());
        }
        this.drawProgressBar(graphics, layer, 32767);
    }
    
    public boolean handleEvent(final Sprite2 from, final int msgId, final Object data, final int arg)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        switch (msgId)
        {
            // Message 1 releases every loaded team by sending each one message 98765432, then
            // releases the icons, game data, roster and background image.
            case 1:
            {
                for (int i = 0; i < 32; ++i)
                {
                    if (this.items[i] != null)
                    {
                        this.items[i].handleEvent(this.items[i], 98765432, null, 0);
                        this.items[i] = null;
                    }
                }
                g.releaseIconsExcept(-1);
                g.unloadGameData();
                g.unloadRoster();
                if (g.backgroundImage != null)
                {
                    g.releaseImage(g.backgroundImage);
                    g.backgroundImage = null;
                    break;
                }
                break;
            }
            case 0:
            // Messages 0 and 304 cancel any key repeat and bring the pictures and team cursor back
            // in line with the selected side.
            case 304:
            {
                this.flags &= 0xFFFC3FFF;
                this.refreshSlots();
                break;
            }
            case 4:
            {
                // For code 393216, the main menu is requested when the actor stack is empty and
                // this screen is incoming, or when the stack holds at most one actor and this
                // screen is not incoming. In every other case only the game data and roster are
                // unloaded.
                if (arg == 393216)
                {
                    this.flags |= 0x100000;
                    if ((g.actors.size() != 0 || g.incoming != this) && (g.actors.size() > 1 || g.incoming == this))
                    {
                        g.unloadGameData();
                        g.unloadRoster();
                        break;
                    }
                    g.mainMenuRequested = true;
                    break;
                }
                else if (g.incoming != this)
                {
                    // Other keys act only once this screen is no longer incoming, and each one
                    // first cancels key repeat.
                    this.flags &= 0xFFFC3FFF;
                    switch (arg)
                    {
                        case 1:
                        {
                            // With flag 0x80000, key 1 picks two different random teams. The mask
                            // clears the sign bit, so the remainder lies in 0 to teamCount - 1.
                            // Side 0 gets the first team, side 1 draws again until its team
                            // differs, and then the selected side and cursor are restored.
                            if ((this.flags & 0x80000) != 0x0)
                            {
                                final int index = this.index;
                                this.index = 0;
                                this.current = ((g.nextRandom() & Integer.MAX_VALUE) % g.teamCount);
                                this.loadCurrent();
                                this.index = 1;
                                int secondTeam;
                                do
                                {
                                    secondTeam = ((g.nextRandom() & Integer.MAX_VALUE) % g.teamCount);
                                } while (secondTeam == this.current);
                                this.current = secondTeam;
                                this.loadCurrent();
                                this.index = index;
                                this.current = this.aItemIds[this.index];
                                break;
                            }
                            break;
                        }
                        // 4128 and 524288 confirm, 16448 and 8208 change the side, and 32772 and
                        // 65792 step the team back and forward.
                        case 4128:
                        case 524288:
                        {
                            this.activate();
                            break;
                        }
                        case 16448:
                        {
                            this.next();
                            break;
                        }
                        case 8208:
                        {
                            this.previous();
                            break;
                        }
                        case 32772:
                        {
                            this.prevItem();
                            break;
                        }
                        case 65792:
                        {
                            this.nextItem();
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 5:
            case 7:
            {
                // Messages 5 and 7 stop key repeat and restart its delay.
                this.timer = 400;
                this.flags &= 0xFFFC3FFF;
                break;
            }
            case 1401:
            {
                if (this.mode == 1)
                {
                    // Mode 1 reply from the season menu: a team value goes to requestSetup after
                    // the background is loaded, while -1 and teamCount are ignored.
                    if (arg != g.teamCount && arg != -1)
                    {
                        final int backgroundId4 = this.backgroundId;
                        if (backgroundId4 > 0)
                        {
                            g.backgroundImage = g.loadImage(backgroundId4, 0);
                        }
                        g.requestSetup(arg);
                        break;
                    }
                    break;
                }
                else if (this.mode == 0 && arg > -1)
                {
                    // Mode 0 reply: the left team is kept in g.selection and the right team in
                    // g.selectedIndex, the fields that activate(int) reads when auto-advancing.
                    g.selection = this.aItemIds[0];
                    g.selectedIndex = this.aItemIds[1];
                    g.startMatch(g.selectedIndex, g.selection, arg == 1, true);
                    break;
                }
                break;
            }
            case 301:
            {
                // Children register by state number. States 101 and 102 are the two pictures;
                // otherwise the tens digit minus one is the side and the units digit is the role.
                // For example, 19 is side 0's slider, 20 is side 1's name text and 23 is side 1's
                // third bar. State 0 and states of 1000 and above are ignored.
                final Sprite2 sprite = (Sprite2)data;
                final int state = sprite.stateA;
                if (state != 0 && state < 1000)
                {
                    if (state == 101)
                    {
                        this.pictures[0] = (Sprite)sprite;
                        break;
                    }
                    if (state == 102)
                    {
                        this.pictures[1] = (Sprite)sprite;
                        break;
                    }
                    final int side = state / 10 - 1;
                    final int slot = state % 10;
                    if (slot == 9)
                    {
                        // Each slider adds one side to count, so a layout with a single slider
                        // offers only one side.
                        this.sliderX[side] = sprite.x;
                        this.sliderY[side] = sprite.y;
                        ++this.count;
                        sprite.flags |= 0x1;
                        break;
                    }
                    if (slot == 0)
                    {
                        this.nameTexts[side] = (WordWrapText)sprite;
                        break;
                    }
                    if (slot >= 0 && slot < 7)
                    {
                        this.cells[side][slot] = (Sprite)sprite;
                        // Sprite sizes are 12-bit fixed point, so shifting right by 12 gives
                        // pixels.
                        this.colorBand = sprite.getWidth() >> 12;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return super.handleEvent(from, msgId, data, arg);
    }

    
    /**
     * Draws rating bars and icons for both sides in mode 0 and for side 0 alone otherwise, shifted
     * right by GameCanvas.centerX when shifted is set.
     */
    public void paint(final Graphics graphics)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        final int baseRating = 0;
        final int sideCount = (this.mode == 0) ? 2 : 1;
        super.paint(graphics);
        if (this.shifted)
        {
            graphics.translate(GameCanvas.centerX, 0);
        }
        for (int i = 0; i < sideCount; ++i)
        {
            // Draw cells
            final int teamIndex = this.aItemIds[i];
            final byte[] ratings = this.items[teamIndex].teamRatings;
            int color;
            boolean leftSide;
            if (i == 0)
            {
                // Bars on the left side are drawn in red and bars on the right side in blue.
                color = 16711680;
                leftSide = true;
            }
            else
            {
                color = 255;
                leftSide = false;
            }
            for (int j = 1; j < 7; ++j)
            {
                int rating = baseRating;
                final int[] bounds = this.cells[i][j].getBounds();
                int x = bounds[0] >> 12;
                int y = this.cells[i][j].y >> 12;
                // Ratings from dimLevel to 100 are stretched onto 50 to 100. With dimLevel 60, a
                // rating of 80 gives 20*100/40 = 50, which is halved to 25 and then raised by 50
                // to give 75.
                if (this.dimLevel > 0 && this.dimLevel != 100)
                {
                    rating = (ratings[j - 1] - this.dimLevel) * 100 / (100 - this.dimLevel);
                    rating = rating * 50 / 100;
                    rating += 50;
                }
                // A result of zero or below falls back to the raw rating; this covers dimLevel 0
                // or 100 and ratings well below dimLevel. With dimLevel 60, a rating of 10 gives
                // -12, so 10 is drawn.
                if (rating <= 0)
                {
                    rating = ratings[j - 1];
                }
                // Clips to the cell's bounds in pixels, trimming one pixel at the top and one at
                // the bottom.
                graphics.setClip(bounds[0] >> 12, (bounds[1] >> 12) + 1, bounds[2] - bounds[0] >> 12, (bounds[3] - bounds[1] >> 12) - 2);
                this.drawBar(graphics, rating, this.colorBand, color, x, y, leftSide);
            }
            // The clip is restored to the full screen before the icon is drawn.
            graphics.setClip(0, 0, g.getWidth(), g.getHeight());
            // Draw the team at its slider position
            g.drawIcon(graphics, sliderX[i], sliderY[i], teamIndex);
        }
        if (this.shifted)
        {
            graphics.translate(-GameCanvas.centerX, 0);
        }
    }
}
