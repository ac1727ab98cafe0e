/*
 * Season screen that shows the user team's next matchup in a two-by-two grid of text slots, with a
 * menu that switches between two sets of actions. activate loads the league in numbered steps and
 * then fills the slots through refreshSlots. handleEvent binds the child text widgets by their
 * stateA code, handles menu commits and key events, and tears the league down. handleMenuAction
 * sends a chosen action to applySettings in mode 0 or to handleAltCommand in mode 1. Once the
 * league has a champion, update calls resetSlots one time, which hides the matchup and rebuilds
 * the menu. All methods share the league held in AppNHL2007.instance.
 */
import javax.microedition.lcdui.Graphics;

public class LineupScreen2 extends MainMenu {
    /**
     * Event code handled in handleEvent, where param is cast to a Menu and tag carries the chosen
     * label id, or -1.
     */
    private static final int EVT_MENU_COMMIT = 1401;
    /**
     * Indexed [team][column]: row 0 is the away team and row 1 the home team; column 0 holds the
     * team code and column 1 the record or spareA number. Event 301 fills it from stateA codes, so
     * stateA 21 lands in grid[1][1].
     */
    private WordWrapText[][] grid = new WordWrapText[2][2];
    private WordWrapText topBar;
    private WordWrapText title;
    /**
     * Event 301 fills this from stateA codes 1 to 8 into indexes 0 to 7; toggleMode relabels the
     * items and adds or removes them from entries.
     */
    private WordWrapText[] menuItems = new WordWrapText[8];
    /**
     * Only 0 or 1; toggleMode flips it, and handleMenuAction uses it to choose which action table
     * runs.
     */
    private int mode;
    /**
     * Team indexes shown in the two grid rows, set from the packed next game; -1 in both when the
     * matchup is hidden.
     */
    private int[] cursor = new int[2];
    private WordWrapText footer;
    /**
     * Passed to the SeasonManager constructor; -1 skips the save popup in activate and the
     * clearSavedGame call.
     */
    private int pageId;
    /**
     * Nine-bit value unpacked from bits 55 and up of a packed game; case 2 of applySettings
     * compares a found day against it.
     */
    private int selectedId;
    /**
     * Menu 337 made in activate step 0; paintLayer draws it on top until activate dismisses it
     * after the save finishes.
     */
    private Menu popup;
    private int pendingCount;
    private int pendingIndex;
    private Menu dialog;

    public LineupScreen2(int id, int pageId) {
        super(id);
        if (AppNHL2007.instance.league == null) {
            // Flag 65536 tells activate to build the league in stages; activate clears it once the
            // teams and season are loaded.
            flags |= 65536;
        }
        this.pageId = pageId;
        pendingCount = 0;
        pendingIndex = 0;
        dialog = null;
        this.mode = 0;
    }

    // -------------------------------------------------------------------------
    // rebuild team matchup slots from next game info
    // -------------------------------------------------------------------------
    private final void refreshSlots() {
        // The packed long holds the away team in bits 33 to 37, the home team in bits 1 to 5 and
        // the nine-bit id in bits 55 to 63. For example, (3L<<33)|(7L<<1)|(12L<<55) unpacks to
        // teamA 3, teamB 7 and selectedId 12. A zero result leaves the slots and cursor as they
        // were.
        SeasonManager league = AppNHL2007.instance.league;
        long packed = league.findNextGame(league.userTeam);
        int teamB = (int)(packed >> 1) & 0x1f;
        int teamA = (int)(packed >> 33) & 0x1f;
        if (packed != 0) {
            selectedId = (int)(packed >> 55) & 0x1ff;
            cursor[0] = teamA;
            cursor[1] = teamB;
            grid[0][0].setTextBytes(league.teams[teamA].teamCode, false);
            grid[1][0].setTextBytes(league.teams[teamB].teamCode, false);
            Object s = null;
            Object b = null;
            Object c = null;
            // Once the user team has reached the regular season game count, each slot shows the
            // team's spareA number; before that it shows the team's record text.
            if (packed != 0 && league.countGamesFor(league.userTeam) >= league.regularSeasonGames) {
                grid[0][1].setIntText(league.teams[teamA].spareA);
                grid[1][1].setIntText(league.teams[teamB].spareA);
            } else {
                grid[0][1].setTextBytes(league.buildRecordText(teamA), true);
                grid[1][1].setTextBytes(league.buildRecordText(teamB), true);
            }
        }
    }

    // -------------------------------------------------------------------------
    // apply menu option selected by human
    // -------------------------------------------------------------------------
    private final void applySettings(int action) {
        // Runs the mode-0 actions. Actions 1 and 2 first pass through a gate: with settings[15] at
        // 0, a playoff-bound user and this screen current, the league resumes and returns if it is
        // below threshold without flag 2048. If flag 4096 is set instead, menu 347 is shown and
        // the action is deferred to handleEvent.
        AppNHL2007 instance = AppNHL2007.instance;
        SeasonManager league = instance.league;
        if ((action == 1 || action == 2) && instance.settings[15] == 0 && instance.league.isUserPlayoffBound() && instance.getCurrentGroup() == this) {
            if (league.isBelowThreshold(league.userTeam) && (league.flags & 2048) == 0) {
                league.resumeAfterPause();
                return;
            }
            if ((league.flags & 4096) != 0) {
                Menu menu = new Menu(347, null, this);
                if (menu != null) {
                    menu.addLabelById(143, 0);
                    // Label 143 commits tag 0, which handleEvent turns into an all-star game;
                    // label 144 carries the original action back so handleEvent can call this
                    // method again.
                    menu.addLabelById(144, action == 1 ? 1 : 2);
                    instance.addActor(menu);
                }
                return;
            }
        }
        long tag;
        switch (action) {
            case 1: {
                // Starts the next game, with the away and home teams unpacked from the packed
                // long.
                tag = league.findNextGame(league.userTeam);
                if (tag != 0) {
                    // away and home are refreshSlots' teamA and teamB, unpacked with the same
                    // shifts.
                    int away = (int)(tag >> 33) & 0x1f;
                    int home = (int)(tag >> 1) & 0x1f;
                    selectedId = (int)(tag >> 55) & 0x1ff;
                    // The record store is closed and buffers released before the match starts, and
                    // seasonMode is set so the match runs as part of the season.
                    instance.league.closeRecordStore();
                    instance.league.releaseBuffers();
                    instance.seasonMode = true;
                    // The third argument is true when the home team is the user team.
                    instance.startMatch(home, away, home == league.userTeam, false);
                }
                break;
            }
            case 2: {
                // Picks a day from the game found for mode 2 and selects it.
                tag = league.findGame(league.userTeam, 2);
                if (tag != 0) {
                    int day = (int)(tag >> 55) & 0x1ff;
                    // A found day equal to the one last stored is pushed one further; with
                    // selectedId 12 and day 12, selectGame gets 13.
                    if (day == selectedId) {
                        ++day;
                    }
                    // Flag 1024 marks this selection as playoff time; event 184594741 clears it,
                    // and event 4 reads it to hold back menu 348.
                    if (league.isUserPlayoffBound()) {
                        league.flags |= 1024;
                    }
                    league.selectGame(day);
                    setSelectedIndex(-1);
                    instance.setScoreLabel(-1);
                }
                break;
            }
            case 3: // roster
                instance.addActor(new RosterScreen(2728015));
                break;
            case 4: // toggle state
                toggleMode();
                break;
            case 5: // options
                instance.addActor(new OptionsScreen(1032282));
                break;
            case 6: {
                int menuId = -1;
                // With the user below threshold and flag 2048 set: without flag 4096 menu 371 is
                // queued; with it, settings[15] chooses between the all-star game and a replay
                // built from settings 16 to 25. Below threshold without 2048 resumes the league;
                // any other case queues menu 287.
                if (league.isBelowThreshold(league.userTeam) && (league.flags & 2048) != 0) {
                    if ((league.flags & 4096) == 0) {
                        menuId = 371;
                    } else if (instance.settings[15] == 0) {
                        instance.startAllStarGame();
                    } else {
                        int teamAId = instance.settings[16];
                        int teamBId = instance.settings[21];
                        if (league.teams[teamAId] == null) {
                            league.ensureTeam(teamAId);
                        }
                        if (league.teams[teamBId] == null) {
                            league.ensureTeam(teamBId);
                        }
                        league.teams[teamAId].score = 0;
                        league.teams[teamBId].score = 0;
                        // Each team's score becomes the largest of its four settings, starting
                        // from 0; settings 22 to 25 go to team B and 17 to 20 to team A.
                        for (int i = 0; i < 4; ++i) {
                            if (league.teams[teamBId].score < instance.settings[22 + i]) {
                                league.teams[teamBId].score = instance.settings[22 + i];
                            }
                            if (league.teams[teamAId].score < instance.settings[17 + i]) {
                                league.teams[teamAId].score = instance.settings[17 + i];
                            }
                        }
                        // The four settings are packed one byte each, with the first in the top
                        // byte. Settings 17 to 20 of 1, 2, 3 and 4 give 0x01020304.
                        league.teams[teamAId].packedScores = 0;
                        league.teams[teamAId].packedScores |= instance.settings[17] << 24;
                        league.teams[teamAId].packedScores |= instance.settings[18] << 16;
                        league.teams[teamAId].packedScores |= instance.settings[19] << 8;
                        league.teams[teamAId].packedScores |= instance.settings[20];
                        league.teams[teamBId].packedScores = 0;
                        league.teams[teamBId].packedScores |= instance.settings[22] << 24;
                        league.teams[teamBId].packedScores |= instance.settings[23] << 16;
                        league.teams[teamBId].packedScores |= instance.settings[24] << 8;
                        league.teams[teamBId].packedScores |= instance.settings[25];
                        // The replay takes teamBId first and teamAId second; flag 32768 is set on it
                        // before it is added.
                        SwapTask replay = new SwapTask(league.teams[teamBId], league.teams[teamAId], 3, true);
                        if (replay != null) {
                            replay.flags |= 32768;
                            instance.addActor(replay);
                        }
                    }
                } else if (league.isBelowThreshold(league.userTeam) && (league.flags & 2048) == 0) {
                    league.resumeAfterPause();
                } else {
                    menuId = 287;
                }
                if (menuId != -1) {
                    Menu menu = new Menu(menuId, null, this);
                    // Label 134 commits tag 134, which handleEvent answers by popping the top
                    // actor.
                    menu.addLabelById(134, -1);
                    instance.addActor(menu);
                }
                break;
            }
            case 7: {
                // The conference passed in is looked up by the user team's slot in divisionConference.
                TeamSelectScreen teamSel = new TeamSelectScreen(3686498, league.userTeam, league.divisionConference[league.teams[league.userTeam].slot]);
                if (teamSel != null) {
                    teamSel.flags |= 0x40000;
                    instance.addActor(teamSel);
                }
                break;
            }
            case 8:
                instance.addActor(new PlayerSelectScreen());
                break;
            case 9:
                // Pops this screen before the main menu is shown.
                instance.popActor();
                instance.showMainMenu(false);
                break;
        }
    }

    // -------------------------------------------------------------------------
    // handle an action from the secondary menu
    // -------------------------------------------------------------------------
    private final void handleAltCommand(int cmd) {
        // Runs the mode-1 actions. Command 1 opens the schedule for the user team's slot, 2
        // compares the user team, 3 shows a confirm aimed at this screen, and 4 opens a reel
        // panel. Commands 5 and 6 open team selection with argument 2 for 5 and 1 for 6; any other
        // command does nothing.
        AppNHL2007 instance = AppNHL2007.instance;
        SeasonManager league = instance.league;
        int userTeam = league.userTeam;
        TeamSelectScreen pick;
        switch (cmd) {
            case 1:
                instance.addActor(new ScheduleScreen(league.teams[userTeam].slot));
                break;
            case 2:
                instance.addActor(new TeamComparePanel(league.teams[userTeam], null));
                break;
            case 3:
                instance.showConfirm(this);
                break;
            case 4:
                instance.addActor(new ReelPanel());
                break;
            case 5:
            case 6:
                pick = new TeamSelectScreen(3391572, cmd == 5 ? 2 : 1);
                if (pick != null) {
                    instance.addActor(pick);
                }
                break;
        }
    }

    // -------------------------------------------------------------------------
    // hide the matchup slots and rearrange the menu items
    // -------------------------------------------------------------------------
    private final void resetSlots(int index) {
        // Hides the matchup: the cursor goes to -1, grid cells and the top bar lose flag 2, and
        // the footer gains it with the champion's team code. Items 0, 1 and 4 leave the menu, and
        // item 7 is added back with text 220. The index argument is not read.
        AppNHL2007 instance = AppNHL2007.instance;
        // Flag 0x200 stays set for the whole rebuild and is cleared at the end only when this call
        // set it, so a 0x200 set by the caller stays in place.
        boolean flag = (flags & 0x200) == 0;
        for (int i = 0; i < 2; ++i) {
            cursor[i] = -1;
            for (int j = 0; j < 2; ++j) {
                if (grid[i][j] != null) {
                    grid[i][j].clearFlag(2);
                }
            }
        }
        if (topBar != null) {
            topBar.flags &= ~2;
        }
        if (footer != null) {
            footer.flags |= 2;
            // The footer shows the champion's team code, so this needs a league and champion >=
            // 0; the callers only reach here under those conditions.
            footer.setTextBytes(instance.league.teams[instance.league.champion].teamCode, false);
        }
        if (flag) {
            flags |= 512;
        }
        if (menuItems[0] != null) {
            // Selection moves off an item before the item is removed, so selected never points at
            // an entry that is gone.
            if (selected == menuItems[0]) {
                nextSelectable();
                centerOnTarget();
            }
            menuItems[0].clearFlag(2);
            entries.removeElement(menuItems[0]);
        }
        if (menuItems[1] != null) {
            if (selected == menuItems[1]) {
                nextSelectable();
                centerOnTarget();
            }
            menuItems[1].clearFlag(2);
            entries.removeElement(menuItems[1]);
        }
        if (menuItems[4] != null) {
            if (selected == menuItems[4]) {
                nextSelectable();
                centerOnTarget();
            }
            menuItems[4].clearFlag(2);
            entries.removeElement(menuItems[4]);
        }
        if (menuItems[7] != null) {
            if (selected == menuItems[7]) {
                nextSelectable();
                centerOnTarget();
            }
            menuItems[7].setTextResource(220);
            if (!entries.contains(menuItems[7])) {
                addEntry(menuItems[7]);
            }
            menuItems[7].setFlag(2);
        }
        if (flag) {
            flags &= ~0x200;
        }
    }

    // -------------------------------------------------------------------------
    // switch between the two menu modes
    // -------------------------------------------------------------------------
    private final void toggleMode() {
        AppNHL2007 instance = AppNHL2007.instance;
        // ~mode & 1 maps 0 to 1 and 1 to 0.
        this.mode = ~this.mode & 1;
        WordWrapText anchor;
        switch (this.mode) {
            case 0:
                title.setTextResource(163);
                menuItems[0].setTextResource(88);
                menuItems[1].setTextResource(89);
                menuItems[2].setTextResource(90);
                menuItems[3].setTextResource(91);
                menuItems[4].setTextResource(141);
                menuItems[5].setTextResource(206);
                menuItems[6].setTextResource(372);
                // Mode 0 puts item 6 back if an earlier mode-1 pass or event 304 took it out.
                if (!entries.contains(menuItems[6])) {
                    addEntry(menuItems[6]);
                    menuItems[6].setFlag(2);
                }
                // Without a league, or with champion at -1, item 7 is taken out of the
                // menu. Otherwise it shows frame 220 and the slots are reset.
                if (instance.league == null || instance.league.champion == -1) {
                    if (entries.contains(menuItems[7])) {
                        entries.removeElement(menuItems[7]);
                    }
                    menuItems[7].clearFlag(2);
                    break;
                }
                menuItems[7].setTextResource(220);
                if (!entries.contains(menuItems[7])) {
                    addEntry(menuItems[7]);
                }
                menuItems[7].setFlag(2);
                if (instance.league != null && instance.league.champion != -1) {
                    resetSlots(instance.league.champion);
                }
                break;
            case 1:
                title.setTextResource(91);
                menuItems[0].setTextResource(93);
                menuItems[1].setTextResource(94);
                menuItems[2].setTextResource(95);
                menuItems[3].setTextResource(96);
                menuItems[4].setTextResource(109);
                menuItems[5].setTextResource(110);
                menuItems[6].setTextResource(240);
                // Any item missing from entries is added back with flag 2. Items 6 and 7 are then
                // removed, so mode 1 ends with items 0 to 5.
                if (entries.size() < 8) {
                    for (int i = 0; i < 8; ++i) {
                        if (!entries.contains(menuItems[i])) {
                            addEntry(menuItems[i]);
                            menuItems[i].setFlag(2);
                        }
                    }
                }
                entries.removeElement(menuItems[6]);
                menuItems[6].clearFlag(2);
                entries.removeElement(menuItems[7]);
                menuItems[7].clearFlag(2);
                break;
        }
        // In mode 0 with fewer than 7 entries, resetSlots has removed items 0, 1 and 4, so item 3
        // becomes the anchor; otherwise item 0 is.
        if (this.mode == 0 && entries.size() < 7) {
            anchor = menuItems[3];
        } else {
            anchor = menuItems[0];
        }
        // Steps backward until the anchor is selected, so the anchor must be in entries for the
        // loop to end.
        while (selected != anchor) {
            previousSelectable();
        }
        flags &= ~0xc000;
        centerOnTarget();
        System.gc();
    }

    // =========================================================================
    // paint + render
    // =========================================================================
    public void paint(Graphics g) {
        // The league draws over the menu only while this screen is the current group.
        AppNHL2007 instance = AppNHL2007.instance;
        super.paint(g);
        if (instance.league != null && instance.getCurrentGroup() == this) {
            instance.league.paint(g);
        }
    }

    /**
     * The background image is drawn at the origin when there is one; otherwise the whole screen is
     * filled with the background colour.
     */
    public void paintLayer(Graphics g, int layer) {
        AppNHL2007 instance = AppNHL2007.instance;
        if (instance.backgroundImage != null) {
            g.drawImage(instance.backgroundImage, 0, 0, 0);
        } else {
            g.setColor(instance.backgroundColor);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }
        // 0x7fff is passed as the bar colour after the background has been drawn; the popup is
        // painted last so it sits on top.
        drawProgressBar(g, layer, 0x7fff);
        if (popup != null) {
            popup.paint(g);
        }
    }

    // =========================================================================
    // staged loading
    // =========================================================================
    public int activate(int step) {
        // Staged loader that returns the next step to run. Step 0 shows the save popup when needed
        // and returns 1. Loading runs while flag 65536 is set, then the popup is dismissed and the
        // slots are refreshed, returning 90. From 90 each call adds 2, so 90, 92, 94, 96, 98 and
        // then 100, which is returned from then on.
        AppNHL2007 instance = AppNHL2007.instance;
        if (step == 0) {
            instance.setPrimarySoftKey(instance.getDefaultPrimaryLabel());
            instance.setScoreLabel(-1);
            // The check runs only for resource 1327181 with no league yet and a real pageId.
            // Exceptions from the record count check are printed and ignored, and the popup is
            // still made.
            if (super.resourceId == 1327181 && instance.league == null && this.pageId != -1) {
                Menu menu = null;
                try {
                    SeasonManager.checkSaveRecordCount();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                menu = new Menu(337, null, null);
                if (menu != null) {
                    instance.setPrimarySoftKey(instance.getDefaultPrimaryLabel());
                    instance.setScoreLabel(-1);
                    menu.activate(0);
                    // The popup is activated and sent event 0 here, then sent event 1 later in
                    // activate once saveGame reports 100.
                    menu.handleEvent(menu, 0, null, 0);
                    popup = menu;
                }
            }
            return 1;
        }
        if (step == 1) {
            super.activate(step);
        }
        if (step >= 100) {
            return 100;
        }
        if (step >= 90) {
            return step + 2;
        }
        if ((flags & 65536) != 0) {
            if (instance.league == null) {
                int n;
                // settings[4] picks the league's second constructor argument; values other than 0,
                // 1 and 2 give -1.
                switch (instance.settings[4]) {
                    default: {
                        n = -1;
                        break;
                    }
                    case 0: {
                        n = 4071448;
                        break;
                    }
                    case 1: {
                        n = 6651929;
                        break;
                    }
                    case 2: {
                        n = 15130650;
                        break;
                    }
                }
                instance.league = new SeasonManager(this.pageId, n);
                flags |= 65536;
                if (pageId != -1) {
                    instance.clearSavedGame();
                }
            }
            // Any step below 10 loads the schedule if a user team is set, then jumps to 10.
            if (step < 10) {
                if (instance.league.userTeam != -1) {
                    instance.league.loadSchedule();
                }
                return 10;
            }
            // Each step loads two team slots and returns step + 2. With teamCount 4: step 10 loads
            // 0 and 1 and returns 12, and step 12 loads 2 and 3 and returns 14. Step 14 is past
            // the teams, loads the season and returns 24.
            if (step - 10 < instance.teamCount) {
                int slot = step - 10;
                instance.league.ensureTeam(slot);
                ++slot;
                instance.league.ensureTeam(slot);
                if (slot >= instance.teamCount) {
                    return instance.teamCount + 10;
                }
                return slot + 1 + 10;
            }
            // A season is loaded only when no user team was set by the schedule.
            if (instance.league.userTeam == -1) {
                instance.league.loadSeason();
            }
            flags &= ~65536;
            return step + 10;
        }
        // While the popup is up, each call retries the save and returns step + 1 until saveGame
        // returns 100. The popup is then closed and the soft keys restored.
        if (this.popup != null && pageId != -1) {
            if (instance.league.saveGame(true, -1, -1, false) != 100) {
                return step + 1;
            }
            popup.handleEvent(popup, 1, null, 0);
            popup = null;
            instance.setPrimarySoftKey(layerIndex);
            instance.setScoreLabel(selectedIndex);
        }
        refreshSlots();
        return 90;
    }

    // =========================================================================
    // event dispatcher
    // =========================================================================
    public boolean handleEvent(Sprite2 sender, int event, Object param, int tag) {
        // Events not handled here, and those that fall through with break, reach the superclass
        // handler at the end. Branches that return false skip it.
        AppNHL2007 instance = AppNHL2007.instance;
        int n1;
        switch (event) {
            case 0: {
                instance.paintSuspended = false;
                // With no next game, the matchup is hidden. An empty bracket means the playoffs
                // are not scheduled yet: the next round is scheduled when no day is scheduled,
                // otherwise the day after the last one is selected.
                if (instance.league.findNextGame(instance.league.userTeam) == 0L) {
                    for (int i = 0; i < 2; ++i) {
                        cursor[i] = -1;
                    }
                    topBar.flags &= ~2;
                    if (instance.league.playoffBracket[0][0][0] == -1) {
                        int lastDay = instance.league.maxDayScheduled();
                        if (lastDay == 0) {
                            instance.league.scheduleNextRound();
                            break;
                        }
                        instance.league.selectGame(lastDay + 1);
                        break;
                    }
                    // While there is no champion, flag 0x200 is set on the league before the
                    // current day is selected.
                    if (instance.league.champion == -1) {
                        instance.league.flags |= 0x200;
                        instance.league.selectGame(instance.league.currentDay);
                    }
                    break;
                }
                // Flag 0x40000 makes the next event 184594741 skip its playoff menu once.
                if (instance.league.selectedIndex != -1) {
                    flags |= 0x40000;
                }
                break;
            }
            case 1: {
                if (instance.savedAway != null && instance.savedHome != null) {
                    if (instance.savedAway != null) {
                        instance.savedAway = null;
                    }
                    if (instance.savedHome != null) {
                        instance.savedHome = null;
                    }
                }
                // Teardown: the league gets event 98765432 and is dropped, and icons, roster and
                // game data are released. The record store is closed only when this screen is not
                // the incoming one.
                if (instance.league != null) {
                    if (instance.incoming != this) {
                        instance.league.closeRecordStore();
                        instance.league.releaseBuffers();
                    }
                    instance.league.handleEvent(null, 98765432, null, 0);
                    instance.league = null;
                    instance.releaseIconsExcept(-1);
                    instance.unloadRoster();
                    instance.unloadGameData();
                }
                if (dialog != null) {
                    dialog = null;
                }
                System.gc();
                break;
            }
            case 184594741: {
                refreshSlots();
                instance.league.flags &= ~1024;
                // A pending flag 0x40000 is consumed here instead of showing a menu. Otherwise a
                // playoff-bound user gets menu 348 when flags 2048 and 4096 are both set, or menu
                // 371 when 8192 is set.
                if ((flags & 0x40000) != 0) {
                    flags &= ~0x40000;
                } else if (instance.league.isUserPlayoffBound()) {
                    Menu menu = null;
                    if ((instance.league.flags & 2048) != 0 && (instance.league.flags & 4096) != 0) {
                        menu = new Menu(348, null, this);
                    } else if ((instance.league.flags & 8192) != 0) {
                        menu = new Menu(371, null, this);
                        // Flag 8192 is cleared so menu 371 appears only once per setting.
                        instance.league.flags &= ~8192;
                    }
                    if (menu != null) {
                        menu.addLabelById(145, -1);
                        instance.addActor(menu);
                    }
                }
                selectedIndex = instance.getDefaultSecondaryLabel();
                instance.setScoreLabel(instance.getDefaultSecondaryLabel());
                break;
            }
            case 4: {
                if (instance.incoming != this) {
                    if (instance.league != null && instance.league.selectedIndex != -1) {
                        // With a league selection, tag 393216 resets the selected index. It then
                        // shows the award dialog when league flag 512 is set, or clears the
                        // selection and refreshes the slots. The event returns false either way,
                        // so the superclass does not see it.
                        if (tag == 393216) {
                            setSelectedIndex(instance.getDefaultSecondaryLabel());
                            instance.setScoreLabel(selectedIndex);
                            if ((instance.league.flags & 512) != 0) {
                                instance.league.showAwardDialog(this);
                            } else {
                                instance.league.resetSelection();
                                refreshSlots();
                                // n1 is 1 while flag 1024 from applySettings case 2 is set, which
                                // holds back menu 348.
                                n1 = (instance.league.flags & 1024) == 0 ? 0 : 1;
                                if (n1 == 0 && instance.league.isUserPlayoffBound() && instance.settings[15] == 0 && (instance.league.flags & 2048) != 0 && (instance.league.flags & 4096) != 0) {
                                    Menu menu = new Menu(348, null, this);
                                    if (menu != null) {
                                        menu.addLabelById(145, -1);
                                        instance.addActor(menu);
                                    }
                                }
                            }
                        }
                        return false;
                    } else if (tag == 393216) {
                        if (this.mode == 0) {
                            instance.showMainMenu(false);
                        } else {
                            toggleMode();
                            return false;
                        }
                    }
                } else if (instance.incoming == this && tag == 393216) {
                    instance.requestMainMenu();
                }
                break;
            }
            case 304: {
                // With no champion the slots are refreshed; with one, mode 0 hides them.
                if (instance.league.champion == -1) {
                    refreshSlots();
                } else if (this.mode == 0) {
                    resetSlots(instance.league.champion);
                }
                // After the playoffs start, item 6 is dropped from mode 1, and selection steps
                // back first so it does not stay on the removed item.
                if (this.mode == 1 && menuItems[6].hasFlag(2) && instance.league.playoffsStarted) {
                    previousSelectable();
                    centerOnTarget();
                    menuItems[6].clearFlag(2);
                    if (entries.contains(menuItems[6])) {
                        entries.removeElement(menuItems[6]);
                    }
                }
                break;
            }
            case EVT_MENU_COMMIT: {
                Menu menu = (Menu) param;
                // A tag of -1 is handled by the menu's title id further down; any other tag is a
                // chosen label.
                if (tag != -1) {
                    if (tag == 134) {
                        instance.popActor();
                        break;
                    }
                    // Menu 347 comes from applySettings: tag 0 starts the all-star game, and tags
                    // 1 and 2 rerun applySettings with that action.
                    if (menu.menuTitleId == 347) {
                        switch (tag) {
                            case 0: {
                                instance.startAllStarGame();
                                return false;
                            }
                            case 1: {
                                applySettings(1);
                                return super.handleEvent(sender, event, param, tag);
                            }
                            case 2: {
                                applySettings(2);
                                instance.popActor();
                                return super.handleEvent(sender, event, param, tag);
                            }
                        }
                        return super.handleEvent(sender, event, param, tag);
                    }
                    // Tag 10 on menu 339 pops it and selects the day seven after the current one;
                    // on any other menu it pops and shows the award dialog.
                    if (tag == 10) {
                        if (menu.menuTitleId != 339) {
                            instance.popActor();
                            instance.league.showAwardDialog(this);
                            return false;
                        }
                        instance.popActor();
                        instance.league.selectGame(instance.league.currentDay + 7);
                        break;
                    } else if (tag == 11) {
                        instance.closeAll();
                        instance.requestMainMenu();
                        break;
                    }
                    // Any other tag is passed to requestStats.
                    instance.requestStats(tag);
                    break;
                }
                // Title 291 shows the award dialog, and 339 closes everything and goes to the main
                // menu. Title 288 shows the dialog when the league has a selection, and otherwise
                // only resets the secondary label.
                if (menu.menuTitleId == 291) {
                    instance.league.showAwardDialog(this);
                    return false;
                }
                if (menu.menuTitleId == 339) {
                    instance.closeAll();
                    instance.requestMainMenu();
                    return false;
                }
                if (menu.menuTitleId == 288) {
                    if (instance.league.selectedIndex != -1) {
                        instance.popActor();
                        instance.league.showAwardDialog(this);
                        return false;
                    }
                    selectedIndex = instance.getDefaultSecondaryLabel();
                    instance.setScoreLabel(instance.getDefaultSecondaryLabel());
                }
                break;
            }
            case 301: {
                Sprite2 item = (Sprite2) param;
                // stateA says which field receives the widget: 10 to 49 select a grid cell as
                // (n/10 - 1, n%10), 80 is the top bar, 90 the footer, 1000 the title and 1 to 8
                // the menu items. For example, 20 gives grid[1][0], which also gets the alternate
                // font.
                n1 = item.stateA;
                if (n1 >= 10 && n1 < 50) {
                    int i = n1 / 10 - 1;
                    int j = n1 % 10;
                    if (j >= 0 && j < 2) {
                        grid[i][j] = (WordWrapText) item;
                    }
                    if (j == 0) {
                        grid[i][j].setFont(instance.altFont);
                    }
                }
                if (n1 == 80) {
                    topBar = (WordWrapText) param;
                } else if (n1 == 90) {
                    footer = (WordWrapText) param;
                    footer.flags &= ~2;
                    footer.setFont(instance.altFont);
                } else if (n1 == 1000) {
                    title = (WordWrapText) param;
                }
                if (n1 >= 1 && n1 <= 8) {
                    this.menuItems[n1 - 1] = (WordWrapText) param;
                }
                break;
            }
        }
        return super.handleEvent(sender, event, param, tag);
    }

    /**
     * The same action number means different things in each mode.
     */
    public void handleMenuAction(int action) {
        switch (this.mode) {
            case 0:
                applySettings(action);
                break;
            case 1:
                handleAltCommand(action);
                break;
        }
    }

    public void update(int dt) {
        AppNHL2007 instance = AppNHL2007.instance;
        if (instance.league != null) {
            if (instance.league.champion >= 0) {
                // Flag 131072 makes resetSlots run only once after a champion appears; nothing in
                // this class clears it.
                boolean flag = (flags & 131072) != 0;
                if (!flag) {
                    resetSlots(instance.league.champion);
                    flags |= 131072;
                }
            } else if (this.mode == 0) {
                if (entries.contains(menuItems[7])) {
                    entries.removeElement(menuItems[7]);
                }
                menuItems[7].clearFlag(2);
            }
        }
        // The league updates before the superclass does.
        if (instance.league != null) {
            instance.league.update(dt);
        }
        super.update(dt);
    }
}
