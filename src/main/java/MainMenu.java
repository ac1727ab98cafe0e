/*
 * Runs a menu screen whose behaviour is picked by resourceId. Key events move the selection, with
 * auto-repeat driven by update(). A confirm key passes the selected item's stateB to
 * handleMenuAction, which sends it to applyLanguage, buildHelpPage or buildSubmenu and pushes any
 * returned screen onto the app's actor stack. Yes/no dialogs built here (Menu objects with this as
 * listener) answer through event 1401 in handleEvent, which resumes, starts or closes play by
 * dialog title and selected item. The child announced with stateA 100 becomes activeSprite and is
 * moved onto the selection; without it, paint outlines the selection in red.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu extends ScreenBase
{
    /**
     * Highlight sprite: the child reported through event 301 with stateA 100; it stays null if no
     * child has that state, and paint then draws an outline instead.
     */
    public Sprite activeSprite;
    /**
     * Countdown for held-key repeat: set to 800 on the first step and to 400 on each repeat, and
     * decreased by elapsed in update().
     */
    public int menuTimer;

    public MainMenu(int id)
    {
        super(id);
        AppNHL2007 app = AppNHL2007.instance;
        // The app's default primary and secondary labels give the starting layer and the starting
        // selected entry.
        this.setLayerIndex(app.getDefaultPrimaryLabel());
        this.setSelectedIndex(app.getDefaultSecondaryLabel());
        // -2049 is ~2048, so this clears bit 0x800 of flags and leaves every other bit as it was.
        this.flags &= -2049;
    }

    /**
     * Places activeSprite at the centre of the selection, using the selection's own x, y and size
     * units; shifting by one halves the size, so x 40960 with width 16384 gives 49152. With no
     * selection it only clears bit 0x2 of activeSprite's flags.
     */
    public final void centerOnTarget()
    {
        Sprite2 target = this.selected;
        int centerX;
        int centerY;
        if (target != null)
        {
            centerX = target.x + (target.getWidth() >> 1);
            centerY = target.y + (target.getHeight() >> 1);
            if (this.activeSprite != null)
            {
                this.activeSprite.setPosition(centerX, centerY, 0);
            }
        }
        else if (this.activeSprite != null)
        {
            this.activeSprite.flags &= -3;
        }
    }

    /**
     * The builder chosen by resourceId runs first, then action -1 pops this screen, and only then
     * is a built screen pushed. Resource ids other than the three listed build nothing, so only
     * the -1 pop can happen for them.
     */
    public void handleMenuAction(int action)
    {
        AppNHL2007 app = AppNHL2007.instance;
        SceneGroup result = null;
        // -16385 is ~16384: this clears the next-direction repeat bit, so a held key stops
        // stepping once an item is chosen.
        this.flags &= -16385;
        switch (this.resourceId)
        {
            case 540768:
            {
                this.applyLanguage(action);
                break;
            }
            case 663633:
            {
                result = this.buildHelpPage(action);
                break;
            }
            case 737283:
            {
                result = this.buildSubmenu(action);
                break;
            }
            default:
                break;
        }

        if (action == -1)
        {
            app.popActor();
        }

        if (result != null)
        {
            app.addActor(result);
        }

    }

    /**
     * Only values 1 to 5 are stored; any other value leaves the settings and the cached text
     * untouched.
     */
    private final void applyLanguage(int language)
    {
        AppNHL2007 app = AppNHL2007.instance;
        this.flags &= -16385;
        switch (language)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            {
                // settings[28] keeps the chosen language. A change drops the cached resource so
                // it is loaded again with the new value.
                byte previous = app.settings[28];
                app.settings[28] = (byte) language;
                app.saveOptions();
                if (previous != language)
                {
                    app.textResourceId = -1;
                    app.textData = null;
                }

                // After saving, the soft-key and score labels are reset with -1, and requestMenu
                // gets the language that was in force before the change.
                app.setPrimarySoftKey( -1);
                app.setScoreLabel( -1);
                app.requestMenu(previous);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Builds the screen for a top-level choice, or a yes/no Menu when there is something to
     * resume. The Menu's answer is handled under event 1401 in handleEvent, keyed by the selected
     * item's stateA. Values other than 1 to 5 and 8 return null.
     */
    private final SceneGroup buildSubmenu(int i)
    {
        AppNHL2007 app = AppNHL2007.instance;
        this.flags &= -16385;
        MatchupScreen screen;
        switch (i)
        {
            case 1:
            {
                app.seasonMode = false;
                // With a saved game, a choice is offered instead: label 143 answers 1 and label
                // 144 answers 2, matching the param tests in handleEvent.
                if (app.hasSavedGame(0))
                {
                    Menu menu = new Menu(146, null, this);
                    menu.addLabelById(143, 1);
                    menu.addLabelById(144, 2);
                    return menu;
                }

                // pick two different random teams
                app.selection = (app.nextRandom() & 2147483647) % app.teamCount;

                // Masking with 2147483647 clears the sign bit, so the remainder lies in
                // 0..teamCount-1. The draw repeats until it differs from selection, so teamCount
                // must be at least 2 for the loop to end.
                do
                {
                    app.selectedIndex = (app.nextRandom() & 2147483647) % app.teamCount;
                }
                while (app.selectedIndex == app.selection);
                // handleEvent repeats this same setup for the new-game answer. The flag changes
                // set bits 0x100000 and 0x80000 and clear 0x40000 (-262145 is ~262144).
                screen = new MatchupScreen(2138117, 0, true);
                screen.mode = 0;
                screen.flags |= 1048576;
                screen.flags &= -262145;
                screen.flags |= 524288;
                return screen;
            }
            case 2:
            {
                app.seasonMode = true;
                // An existing season asks first with title 147; without one, a MatchupScreen in
                // mode 1 starts directly.
                if (app.hasSeason())
                {
                    Menu menu = new Menu(147, null, this);
                    menu.addLabelById(143, 1);
                    menu.addLabelById(144, 2);
                    return menu;
                }
                else
                {
                    screen = new MatchupScreen(1400836, 0, false);
                    screen.mode = 1;
                    return screen;
                }
            }
            case 3:
            {
                screen = new MatchupScreen(1400836, 0, false);
                screen.mode = 2;
                return screen;
            }
            case 4:
            {
                return new OptionsScreen(958470);
            }
            case 5:
            {
                return new MainMenu(663633);
            }
            case 8:
            {
                // Popping here and returning null means handleMenuAction pushes nothing for this
                // choice.
                app.popActor();
                return null;
            }
        }

        return null;
    }

    /**
     * Maps choices 1 to 5 to a screen; 6 pops the top actor and returns null, as do all other
     * values.
     */
    private final SceneGroup buildHelpPage(int i)
    {
        AppNHL2007 app = AppNHL2007.instance;
        ScreenBase result = null;
        this.flags &= -16385;
        switch (i)
        {
            case 1:
            {
                result = new ScreenBase(1179730);
                result.flags |= 8192;
                break;
            }
            case 2:
            {
                result = new Button(314, 188);
                break;
            }
            case 3:
            {
                result = new Button(315, 149);
                break;
            }
            case 4:
            {
                result = new Button(153, 151);
                break;
            }
            case 5:
            {
                result = new Button(154, 155);
                break;
            }
            case 6:
            {
                app.popActor();
            }
        }

        return result;
    }

    /**
     * 49152 is 0x8000 | 0x4000, the two repeat bits set by key presses in handleEvent; with both
     * set, the previous direction wins. The timer is reset to 400 rather than carrying the
     * overshoot, so one long frame yields one step, not several.
     */
    public void update(int elapsed)
    {
        if ((this.flags & 49152) != 0)
        {
            this.menuTimer -= elapsed;
            if (this.menuTimer <= 0)
            {
                this.menuTimer = 400;
                if ((this.flags & 32768) != 0)
                {
                    this.previousSelectable();
                }
                else if ((this.flags & 16384) != 0)
                {
                    this.nextSelectable();
                }

                this.centerOnTarget();
            }
        }

        super.update(elapsed);
    }

    /**
     * Returns what super.handleEvent returns, except in the exit-key case at the end, which
     * returns false after pushing the exit dialog.
     */
    public boolean handleEvent(Sprite2 sender, int eventType, Object data, int param)
    {
        AppNHL2007 instance = AppNHL2007.instance;
        events:
        switch (eventType)
        {
            case 0:
            {
                // Event 0: the top-level screen, and the language screen while no language is
                // stored (settings[28] is 0), switch to layer 135.
                if (this.resourceId == 737283)
                {
                    this.setLayerIndex(135);
                    this.flags &= -16385;
                }
                else if (this.resourceId == 540768 && instance.settings[28] == 0)
                {
                    this.setLayerIndex(135);
                }

                this.flags &= -16385;
                break;
            }
            case 4:
            {
                // Keys only act while this screen is the current group, so a dialog pushed on top
                // receives them instead.
                if (instance.actors.size() > 0 && instance.getCurrentGroup() == this)
                {
                    switch (param)
                    {
                        case 4128:
                        case 524288:
                        {
                            this.flags &= -16385;
                            // The selected child's stateB is the action id passed on to the
                            // builders.
                            this.handleMenuAction((this.selected).stateB);
                            break;
                        }
                        case 32772:
                        {
                            this.previousSelectable();
                            this.centerOnTarget();
                            // Steps once now and starts the repeat: the next step comes after 800
                            // and later ones every 400 (see update). Holding next, for instance,
                            // steps at 0, 800, 1200 and 1600.
                            this.flags |= 32768;
                            this.menuTimer = 800;
                            break;
                        }
                        case 65792:
                        {
                            this.nextSelectable();
                            this.centerOnTarget();
                            this.flags |= 16384;
                            this.menuTimer = 800;
                        }
                    }
                }
                break;
            }
            case 5:
            {
                // Key release: each direction clears only its own repeat bit.
                switch (param)
                {
                    case 32772:
                    {
                        this.flags &= -32769;
                        break;
                    }
                    case 65792:
                    {
                        this.flags &= -16385;
                    }
                }
                break;
            }
            case 7:
            {
                this.flags &= -16385;
                break;
            }
            case 301:
            {
                // Event 301 reports a child, held in data as a Sprite2; stateA 100 marks the
                // highlight, which is cast to Sprite.
                Sprite2 child = (Sprite2) data;
                if (child.stateA == 100)
                {
                    this.activeSprite = (Sprite) child;
                }

                // On the top-level screen, children in state 6 or 7 get bit 0x1 set and their
                // state reset to 0.
                if (this.resourceId == 737283 && child.stateA >= 6 && child.stateA <= 7)
                {
                    child.flags |= 1;
                    child.stateA = 0;
                }
                break;
            }
            case 304:
            {
                this.flags &= -16385;
                break;
            }
            case 1401:
            {
                Menu menu = (Menu) sender;
                // Dialog reply: param is the value given with addLabelById, or -1, which is
                // ignored.
                int selectedState = this.selected.stateA;
                int titleId = menu.menuTitleId;
                if (param == -1)
                {
                    break;
                }

                // Title 148 is the exit dialog built at the end of this method: 0 closes
                // everything, and 1 only pops the dialog.
                if (titleId == 148)
                {
                    switch (param)
                    {
                        case 0:
                        {
                            instance.closeAll();
                            break;
                        }
                        case 1:
                        {
                            instance.popActor();
                        }
                    }

                    break;
                }

                // Title 219: 0 confirms the user team and 1 does nothing more, and both then pop
                // the dialog. Any other value leaves through the outer label without popping.
                if (titleId == 219)
                {
                    switch (param)
                    {
                        case 0:
                        {
                            instance.getUserTeam().confirm();
                            break;
                        }
                        case 1:
                        {
                            break;
                        }
                        default:
                        {
                            break events;
                        }
                    }

                    instance.popActor();
                    break;
                }

                if (this.resourceId == 737283)
                {
                    MatchupScreen gameActor;
                    // The dialog is popped before any new screen is pushed, so the new screen sits
                    // directly over this menu.
                    instance.suspended = false;
                    instance.popActor();
                    switch (selectedState)
                    {
                        case 1:
                        {
                            // Answer 1 (label 143) resumes the stored match with suspended set.
                            // The other answer starts a fresh random matchup, set up exactly as in
                            // buildSubmenu.
                            if (param == 1)
                            {
                                instance.seasonMode = false;
                                instance.suspended = true;
                                instance.resumeMatch();
                                break;
                            }

                            instance.seasonMode = false;
                            instance.selection = (instance.nextRandom() & 2147483647) % instance.teamCount;

                            do
                            {
                                instance.selectedIndex = (instance.nextRandom() & 2147483647) % instance.teamCount;
                            }
                            while (instance.selectedIndex == instance.selection);

                            gameActor = new MatchupScreen(2138117, 0, true);
                            gameActor.mode = 0;
                            gameActor.flags |= 1048576;
                            gameActor.flags &= -262145;
                            gameActor.flags |= 524288;
                            instance.addActor(gameActor);
                            break;
                        }
                        case 2:
                        {
                            // Answer 1 resumes only if hasSavedGame(2) is true; otherwise
                            // requestSetup(-1) runs. The other answer starts a new MatchupScreen
                            // in mode 1 with bit 0x100000 set.
                            if (param == 1)
                            {
                                if (instance.hasSavedGame(2))
                                {
                                    instance.suspended = true;
                                    instance.resumeMatch();
                                }
                                else
                                {
                                    instance.requestSetup( -1);
                                }
                            }
                            else
                            {
                                this.flags &= -16385;
                                gameActor = new MatchupScreen(1400836, 0, false);
                                gameActor.mode = 1;
                                gameActor.flags |= 1048576;
                                instance.addActor(gameActor);
                            }
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }

        // By De Morgan, the exit dialog is built only for the top-level screen, or the language
        // screen with no language stored, when a key event (4) with param 393216 arrives while
        // splashTimer is 0. Every other event goes to the base class.
        if (this.resourceId != 737283 && (this.resourceId != 540768 || instance.settings[28] != 0) || eventType != 4 || param != 393216 || instance.splashTimer != 0)
        {
            return super.handleEvent(sender, eventType, data, param);
        }

        // Label 144 answers 1 and label 143 answers 0, and the reply comes back as event 1401 with
        // title 148. Returning false without calling super keeps the base class from acting on
        // this key.
        Menu exitMenu = new Menu(148, null, this);
        if (exitMenu != null)
        {
            exitMenu.addLabelById(144, 1);
            exitMenu.addLabelById(143, 0);
            instance.addActor(exitMenu);
        }
        return false;
    }

    public void paint(Graphics graphics)
    {
        super.paint(graphics);
        // When shifted, drawing is moved right by GameCanvas.centerX and moved back at the end, so
        // later painting is unaffected.
        if (this.shifted)
        {
            graphics.translate(GameCanvas.centerX, 0);
        }

        if (this.activeSprite == null && this.selected != null)
        {
            // Bounds and sizes are fixed point with 12 fraction bits, so >> 12 gives pixels.
            // Starting one pixel up and left and widening by one puts the frame just outside the
            // sprite: a 10-pixel-wide sprite at 20 gets edges at 19 and 30.
            int x = (this.selected.getBounds()[0] >> 12) - 1;
            int y = (this.selected.getBounds()[1] >> 12) - 1;
            int width = (this.selected.getWidth() >> 12) + 1;
            int height = (this.selected.getHeight() >> 12) + 1;
            // 16711680 is 0xFF0000, pure red.
            graphics.setColor(16711680);
            graphics.drawRect(x, y, width, height);
        }

        if (this.shifted)
        {
            graphics.translate(-GameCanvas.centerX, 0);
        }

    }
}
