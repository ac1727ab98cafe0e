/*
 * Shows the user team's schedule as a 21-cell window of league days in rows of seven, with a
 * cursor the player moves to view a played game's result, pick a later day through
 * league.selectGame, or handle the threshold day. Cells registered by event 301 are coloured and
 * labelled by refreshCells from the packed matchupsA entries, which also rebuilds the headerCell
 * text through loadPreview. Keys set direction flags that update repeats every 400 units of dt.
 * Confirming calls activate2, which opens a SwapTask box score or a Menu whose answer returns as
 * event 1401. While league.selectedIndex is not -1, update advances the league and most keys are
 * refused.
 */
import javax.microedition.lcdui.Graphics;

public class RosterScreen extends ScreenBase {
    
    /**
     * Receives the record line or next-matchup line built by loadPreview.
     */
    private WordWrapText headerCell; 
    /**
     * cursorIndex is the day under the yellow frame and windowStart is the day in cells[0]; paint
     * indexes cells with their difference, so it must stay within 0 to 20.
     */
    private int cursorIndex; 
    private int windowStart; 
    /**
     * Counts down by dt while a direction flag is set; each time it runs out the move repeats and
     * the timer restarts at 400.
     */
    private int repeatTimer; 
    
    /**
     * Day cells in rows of seven; cells[k] shows day windowStart + k.
     */
    private WordWrapText
        cells[]; 
    
    public RosterScreen(int n) {
        super(n);
        cells = new WordWrapText[21];
        AppNHL2007 midlet = AppNHL2007.instance;
        flags &= ~0x2000;
        layerIndex = midlet.getDefaultPrimaryLabel();
        selectedIndex = midlet.getDefaultSecondaryLabel();
    }
    
    /**
     * Acts on the day cursorIndex + daySelected - 1, where daySelected is the selected item's
     * stateA (1 to 21 for day cells). The threshold day has its own handling. A day on or after
     * the user's next game asks through menu 118, whose answer 1 in event 1401 calls
     * league.selectGame. An earlier day shows that day's result if the user played then.
     */
    public final void activate2(int daySelected) {
        AppNHL2007 midlet = AppNHL2007.instance;
        SeasonManager league = midlet.league;
        int cursorDay = cursorIndex + (daySelected - 1);
        long matchup = league.findNextGame(league.userTeam);
        // The next game's day sits in bits 55-63 of the long returned by findNextGame.
        int nextUserDay = (int)(matchup >> 55) & 0x1ff; 
        
        int nextGame = 0; 
        int otherGame = 0; 
        int opp = 0; 
        int team = 0; 
        
        if (cursorDay == league.threshold) {
            if (midlet.settings[15] == 1) {
                // rebuild the game kept in the saved state: team ids at 16 and 21, period scores after each
                byte teamAId = midlet.settings[16];
                byte teamBId = midlet.settings[21];
                if (league.teams[teamAId] == null) {
                    league.ensureTeam(teamAId);
                }
                if (league.teams[teamBId] == null) {
                    league.ensureTeam(teamBId);
                }
                CoachingAi teamB = league.teams[teamBId];
                CoachingAi teamA = league.teams[teamAId];
                // Each score becomes the largest of that team's four saved values, and
                // packedScores holds those values one per byte, first value highest: values 1, 1,
                // 3, 3 give score 3 and 0x01010303.
                teamA.score = 0;
                teamB.score = 0;
                for (int i=0; i<4; i++) {
                    if (teamB.score < midlet.settings[22 + i]) {
                        teamB.score = midlet.settings[22 + i];
                    }
                    if (teamA.score < midlet.settings[17 + i]) {
                        teamA.score = midlet.settings[17 + i];
                    }
                }
                teamA.packedScores = 0;
                teamA.packedScores |= midlet.settings[17] << 24;
                teamA.packedScores |= midlet.settings[18] << 16;
                teamA.packedScores |= midlet.settings[19] << 8;
                teamA.packedScores |= midlet.settings[20];
                teamB.packedScores = 0;
                teamB.packedScores |= midlet.settings[22] << 24;
                teamB.packedScores |= midlet.settings[23] << 16;
                teamB.packedScores |= midlet.settings[24] << 8;
                teamB.packedScores |= midlet.settings[25];
                SwapTask box = new SwapTask(teamB, teamA, 3, true);
                if (box != null) {
                    box.flags |= 0x8000;
                    midlet.addActor(box);
                }
            }
            else if (league.isBelowThreshold(league.userTeam) && (league.flags & (1 << 11)) != 0) {
                Menu prompt = null;
                if ((league.flags & (1 << 12)) != 0) {
                    prompt = new Menu(347, null, this);
                    prompt.addLabelById(143, 0);
                    prompt.addLabelById(144, -1);                    
                }
                else {
                    prompt = new Menu(371, null, this);
                    prompt.addLabelById(145, -1);
                }
                if (prompt != null) {
                    midlet.addActor(prompt);
                }
            }
            else if (league.isBelowThreshold(league.userTeam) && (league.flags & (1 << 11)) == 0) {
                league.resumeAfterPause();
            }
            else {
                // Any other case on the threshold day only shows menu 287.
                Menu prompt = new Menu(287, null, this);
                if (prompt != null) {
                    prompt.addLabelById(134, -1);
                    midlet.addActor(prompt);
                }
            }
        }
        else if (nextUserDay <= cursorDay && league.champion == -1) {
            Menu prompt = new Menu(118, null, this);
            if (prompt != null) {
                prompt.addLabelById(143, 1);
                prompt.addLabelById(144, 2);
                midlet.addActor(prompt);
            }
            midlet.league.flags |= (1 << 6);
        }
        else {
            // nextGame ends up as the user's entry when its bit 0 is clear, otherwise as the
            // partner entry it points to; the day and indexes are then read from nextGame either
            // way.
            for (int i=0; i<110; i++) {
                nextGame = league.matchupsA[league.userTeam][i];
                team = (nextGame >> 1) & 0x1f;
                if ((nextGame & 0x1) == 0) {
                    otherGame = league.matchupsA[team][(nextGame >> 6) & 0x7f];
                }
                else {
                    otherGame = nextGame;
                    nextGame = league.matchupsA[team][(nextGame >> 6) & 0x7f];
                }
                int gameDay = (nextGame >> 23) & 0x1ff;
                // The scan stops at the first game past the chosen day, so a day with no user game
                // opens nothing.
                if (gameDay > cursorDay) {
                    break;
                }
                else if (gameDay == cursorDay) {
                    team = (nextGame >> 1) & 0x1f;
                    opp = (otherGame >> 1) & 0x1f;
                    // Each team's score comes from bits 13-22 of the other side's entry, and its
                    // packedScores from matchupsB at its own entry index.
                    league.teams[team].score = (otherGame >> 13) & 0x3ff;
                    league.teams[opp].score = (nextGame >> 13) & 0x3ff;
                    league.teams[team].packedScores = league.matchupsB[team][(nextGame >> 6) & 0x7f];
                    league.teams[opp].packedScores = league.matchupsB[opp][(otherGame >> 6) & 0x7f];                    
                    SwapTask box = new SwapTask(league.teams[opp], league.teams[team], 3, true);
                    if (box != null) {
                        box.flags |= 0x8000;
                        midlet.addActor(box);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Repaints the whole window. Every cell is first reset to the background colour with no text.
     * The threshold day then gets label 350, and the user's games from windowStart to windowStart
     * + 20 get the opponent's teamCode. A home game (user entry bit 0 clear) is coloured 192 or
     * 255, and an away game 0xc00000 or 0xff0000; the darker shade is used when bit 23 of thisGame
     * is set.
     */
    private final void refreshCells() {
        AppNHL2007 midlet = AppNHL2007.instance;
        SeasonManager league = midlet.league;
        int nextGame = 0; 
        int thisGame = 0; 
        int played = 0; 
        int home = 0; 
        int team = 0; 
        int day = windowStart;
        int maxDay = windowStart + 21;
        
        for (int i=0; i<21; i++) {
            cells[i].fillColor = 0x70707;
            cells[i].setTextResource(-1);
        }
        cells[cursorIndex - windowStart].setTextResource(-1);
        for (int i=0; i<21; i++) {
            if (day + i == league.threshold) {
                if (midlet.settings[15] > 0 || (league.flags & (1 << 11)) != 0 && (league.flags & (1 << 12)) == 0) {
                    cells[i].fillColor = 0xa000;
                }
                else {
                    cells[i].fillColor = 0xc000;
                }
                cells[i].setTextResource(350);
            }
        }
        // schedule entries: opponent in bits 1-5, its entry index in bits 6-12, day in bits 23-31
        for (int i=0; i<110; i++) {
            nextGame = league.matchupsA[league.userTeam][i];
            team = (nextGame >> 1) & 0x1f;
            home = (nextGame & 0x1) == 0 ? 1 : 0;
            if (home != 0) {
                thisGame = league.matchupsA[team][(nextGame >> 6) & 0x7f];
            }
            else {
                thisGame = nextGame;
                nextGame = league.matchupsA[team][(nextGame >> 6) & 0x7f];
            }
            int gameDay = (nextGame >> 23) & 0x1ff;
            // Entries must run in day order: the first one at or past maxDay ends the scan, and
            // earlier ones are skipped.
            if (gameDay >= maxDay) {
                break;
            }
            if (gameDay >= day) {
                played = (thisGame >> 23) & 0x1;
                if (played != 0) {
                    // With windowStart 12, a game on day 20 colours cells[8].
                    cells[gameDay - windowStart].fillColor = home != 0 ? 192 : 0xc00000;
                }
                else {
                    cells[gameDay - windowStart].fillColor = home != 0 ? 255 : 0xff0000;
                }
                cells[gameDay - windowStart].setTextBytes(league.teams[team].teamCode, false);
            }
        }
        loadPreview();
        // Runs the collector after loadPreview has built and freed its string buffers.
        System.gc();
    }
    
    /**
     * Builds the header by filling '%' markers in a loaded string one at a time, freeing the
     * previous string and the number buffer each round. String 276 takes wins, losses, ties and
     * overtime losses in that order when there is no next game or the user has fewer counted games
     * than regularSeasonGames. Otherwise string 302 takes the spareA of the user team, then that
     * of its next opponent.
     */
    private final void loadPreview() {
        AppNHL2007 midlet = AppNHL2007.instance;
        SeasonManager league = midlet.league;
        byte[] text = null; 
        byte[] bkg = null; 
        byte[] str = null; 
        long matchup = league.findNextGame(league.userTeam);
        if (matchup == 0L || league.countGamesFor(league.userTeam) < league.regularSeasonGames) {
            text = AppNHL2007.loadString(276);
            bkg = AppNHL2007.itoa(league.wins[league.userTeam]);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
            bkg = AppNHL2007.itoa(league.losses[league.userTeam]);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
            bkg = AppNHL2007.itoa(league.ties[league.userTeam]);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
            bkg = AppNHL2007.itoa(league.overtimeLosses[league.userTeam]);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
        }
        else {
            // The matchup long keeps one team in bits 1-5 and the other in bits 33-37; whichever
            // is not the user is the opponent.
            int homeTeam = (int)(matchup >> 1) & 0x1f;
            int opponent = 0; 
            if (homeTeam == league.userTeam) {
                opponent = (int)(matchup >> 33) & 0x1f;
            }
            else {
                opponent = (int)(matchup >> 1) & 0x1f;
            }
            text = AppNHL2007.loadString(302);
            bkg = AppNHL2007.itoa(league.teams[league.userTeam].spareA);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
            bkg = AppNHL2007.itoa(league.teams[opponent].spareA);
            str = AppNHL2007.insertText(text, bkg, '%');
            AppNHL2007.freeCString(text);
            AppNHL2007.freeCString(bkg);
            text = str;
        }
        headerCell.setTextBytes(text, true);
    }
    
    /**
     * Moves the cursor up one row, and moves the window up a row too if the cursor leaves it; flag
     * 0x8000 lets update repeat this. The step happens only while cursorIndex is above -3, so -2
     * goes to -9 and stops there.
     */
    private final void scrollUp() {
        SeasonManager league = AppNHL2007.instance.league;
        int firstGame = league.matchupsA[league.userTeam][0];
        int opponent = (firstGame >> 1) & 0x1f;
        if ((firstGame & 0x1) != 0) {
            firstGame = league.matchupsA[opponent][(firstGame >> 6) & 0x7f];
        }
        int day = (firstGame >> 23) & 0x1ff;
        if (cursorIndex > -3) {
            flags |= 0x8000;
            if ((cursorIndex -= 7) < windowStart) {
                windowStart -= 7;
            }
        }
        refreshCells();
    }
    
    /**
     * Counts the user's entries up to the first zero and takes the day of the last game. The
     * cursor steps a row down only while it is before that day, and the window follows by a row
     * once the cursor reaches windowStart + 21.
     */
    private final void scrollDown() {
        SeasonManager league = AppNHL2007.instance.league;
        int count = 0; 
        int lastGame = 0; 
        int team = 0; 
        while (league.matchupsA[league.userTeam][count] != 0) {
           count++;
        }
        lastGame = league.matchupsA[league.userTeam][count - 1];
        team = (lastGame >> 1) & 0x1f;
        if ((lastGame & 0x1) != 0) {
            lastGame = league.matchupsA[team][(lastGame >> 6) & 0x7f];
        }
        int lastDay = (lastGame >> 23) & 0x1ff;
        if (cursorIndex < lastDay) {
            flags |= 0x4000;
            if ((cursorIndex += 7) >= windowStart + 21) {
                windowStart += 7;
            }
        }
        refreshCells();
    }
    
    /**
     * While any of the four repeat flags is set, the held move runs again whenever repeatTimer
     * runs out. Sideways moves wrap within the cursor's row: stepping back from column 0 first
     * adds 7 and then subtracts 1, landing on column 6.
     */
    public void update(int dt) {
        if ((flags & 0x3c000) != 0) {
            repeatTimer -= dt;
            if (repeatTimer <= 0) {
                repeatTimer = 400;
                if ((flags & 0x10000) != 0) {
                    if ((cursorIndex - windowStart) % 7 == 0) {
                        cursorIndex += 7;
                    }
                    cursorIndex--;
                    refreshCells();
                }
                if ((flags & 0x20000) != 0) {
                    if ((cursorIndex - windowStart) % 7 >= 6) {
                        cursorIndex -= 7;
                    }
                    cursorIndex++;
                    refreshCells();
                }
                if ((flags & 0x8000) != 0) {
                    scrollUp();
                }
                if ((flags & 0x4000) != 0) {
                    scrollDown();
                }
            }
        }
        AppNHL2007 midlet = AppNHL2007.instance;
        SeasonManager league = midlet.league;
        if (league != null) {
            // During a league selection, prompt 349 is offered instead of advancing the league; it
            // stops being offered once its answer sets flag 0x40000.
            if (league.selectedIndex != -1 && (flags & 0x40000) == 0 && 
                    (league.flags & (1 << 11)) != 0 && (league.flags & (1 << 12)) != 0 && 
                    league.isUserPlayoffBound() && league.selectedIndex > league.threshold && midlet.settings[15] == 0) 
            {
                Menu prompt = new Menu(349, null, this);
                if (prompt != null) {
                    prompt.addLabelById(143, 0);
                    prompt.addLabelById(144, -1);
                    midlet.addActor(prompt);
                }
            }
            else {
                league.update(dt);
                // The header is rebuilt whenever either scratch team in the league belongs to the
                // user, so its text follows the running results.
                if (league.selectedIndex != -1 && ((league.scratchTeamB != null && ((Sprite2)league.scratchTeamB).groupId == league.userTeam) 
                        || (league.scratchTeamA != null && ((Sprite2)league.scratchTeamA).groupId == league.userTeam))) 
                {
                    loadPreview();
                }
            }
        }
        super.update(dt);
    }
    
    public boolean handleEvent(Sprite2 caller, int eventType, Object data, int param) {
        AppNHL2007 midlet = AppNHL2007.instance;
        SeasonManager league = midlet.league;
        
        int i = 0, nextDay = 0;
        
        switch (eventType) {
            
            case 0:
            {
                // Sets the window from the next game's day: day 20 gives (23 % 7) - 1 = 1, so
                // cursorIndex and windowStart both become 20 - 7 - 1 = 12 and the game shows in
                // cells[8].
                nextDay = (int)(league.findNextGame(league.userTeam) >> 55) & 0x1ff;
                cursorIndex = nextDay - 7 - ((nextDay + 3) % 7 - 1);
                windowStart = cursorIndex;
                refreshCells();
            }
            break;
            
            case 1:
            {
                // Event 1 releases the league's record store and drops the cell references.
                if (midlet.league != null) {
                    midlet.league.closeRecordStore();
                }
                for (i=0; i<21; i++) {
                    cells[i] = null;
                }
            }
            break;
            
            case 4:
            {
                // While a league selection is running, only key 393216 is accepted. It resets the
                // label and opens the award dialog when bit 9 is set, otherwise menu 313. Both
                // paths return false without calling super.
                if (midlet.league != null && midlet.league.selectedIndex != -1 && param != 393216) {
                    return false;
                }
                else if (midlet.league.selectedIndex != -1 && param == 393216) {
                    setSelectedIndex(midlet.getDefaultSecondaryLabel());
                    midlet.setScoreLabel(selectedIndex);
                    if ((midlet.league.flags & (1 << 9)) != 0) {
                        midlet.league.showAwardDialog(this);
                    }
                    else {
                        Menu prompt = new Menu(313, null, this);
                        prompt.addLabelById(143, 1);
                        prompt.addLabelById(144, 2);
                        midlet.addActor(prompt);
                    }
                    return false;
                }
                else if (midlet.incoming == this) {
                    break;
                }
                // Any new key cancels a repeat in progress before starting its own.
                repeatTimer = 400;
                flags &= ~0x3c000;
                switch (param) {
                    case 32772:
                    {
                        scrollUp();
                    }
                    break;
                    
                    case 65792:
                    {
                        scrollDown();
                    }
                    break;
                    
                    case 8208:
                    {
                        flags |= 0x10000;
                        if ((cursorIndex - windowStart) % 7 == 0) {
                            cursorIndex += 7;
                        }
                        cursorIndex--;
                        refreshCells();
                    }
                    break;
                    
                    case 4128:
                    case 524288:
                    {
                        flags &= ~0x3c000;
                        // Confirming passes the selected item's stateA to activate2 as the day
                        // offset.
                        activate2(selected.stateA);
                    }
                    break;
                    
                    case 16448:
                    {
                        flags |= 0x20000;
                        if ((cursorIndex - windowStart) % 7 == 6) {
                            cursorIndex -= 7;
                        }
                        cursorIndex++;
                        refreshCells();
                    }
                    break;
                }
            }
            break;
            
            case 5:
            case 7:
            {
                // Events 5 and 7 stop any repeating move.
                repeatTimer = 400;
                flags &= ~0x3c000;
            }
            break;
            
            case 301:
            {
                Sprite2 item = (Sprite2)data;
                i = item.stateA;
                // Items 1-21 become cells[0..20] with the default font and a colour that
                // refreshCells replaces. Item 40 is the header. Items 51 and 50 take the unplayed
                // home and away colours that refreshCells uses.
                if (i > 0) {
                    if (i <= 21) {
                        cells[i - 1] = (WordWrapText)item;
                        cells[i - 1].setFont(midlet.defaultFont);
                        cells[i - 1].fillColor = 0xff00ff;
                        cells[i - 1].vAlign = 1;
                    }
                    else if (i == 40) {
                        headerCell = (WordWrapText)item;
                    }
                    else if (i == 51) {
                        ((WordWrapText)item).fillColor = 0xff;
                    }
                    else if (i == 50) {
                        ((WordWrapText)item).fillColor = 0xff0000;
                    }
                }
            }
            break;
            
            case 304:
            {
                refreshCells();
            }
            break;
            
            case 1401:
            {
                // param is compared with the values that were given to the menu labels through
                // addLabelById.
                Menu prompt = (Menu)data;
                if (prompt.menuTitleId == 313) {
                    // For menu 313, answer 1 ends the selection. It then shows menu 348 for a
                    // playoff-bound user with bits 11 and 12 set, settings[15] zero and flag 0x400
                    // clear.
                    setSelectedIndex(-1);
                    midlet.setScoreLabel(selectedIndex);
                    if (param == 1) {
                        setSelectedIndex(midlet.getDefaultSecondaryLabel());
                        midlet.setScoreLabel(selectedIndex);
                        league.resetSelection();
                        boolean disband = (league.flags & 0x400) != 0;
                        if (!disband && league.isUserPlayoffBound() && 
                                midlet.settings[15] == 0 && (league.flags & (1 << 11)) != 0 && (league.flags & (1 << 12)) != 0) 
                        {
                            prompt = new Menu(348, null, this);
                            if (prompt != null) {
                                prompt.addLabelById(145, -1);
                                midlet.addActor(prompt);
                            }
                        }
                    }
                }
                else if (prompt.menuTitleId == 347 && param == 0) {
                    midlet.startAllStarGame();
                    return false;
                }
                else if (prompt.menuTitleId == 349) {
                    // Setting 0x40000 keeps update from offering 349 again; answer 0 also cancels
                    // the league selection.
                    flags |= 0x40000;
                    if (param == 0) {
                        setSelectedIndex(midlet.getDefaultSecondaryLabel());
                        midlet.setScoreLabel(selectedIndex);
                        league.selectedIndex = -1;
                    }
                    else {
                        setSelectedIndex(-1);
                        midlet.setScoreLabel(selectedIndex);
                    }
                }
                else if (param == 10) {
                    if (prompt.menuTitleId != 339) {
                        midlet.popActor();
                        league.showAwardDialog(this);
                        return false;
                    }
                    league.selectGame(league.currentDay + 7);
                }
                else if (param == 11) {
                    midlet.requestMainMenu();
                }
                else {
                    // Answer 1 from the other menus, such as 118, selects the day cursorIndex +
                    // stateA, setting flag 0x400 first when the user is playoff-bound.
                    int day = cursorIndex + selected.stateA;
                    if (param == 1) {
                        if (league.isUserPlayoffBound()) {
                            league.flags |= 0x400;
                        }
                        league.selectGame(day);
                        setSelectedIndex(-1);
                        midlet.setScoreLabel(selectedIndex);
                    }
                }
                // Any answer other than -1 closes the menu. A -1 from 291, 339 or 288 leads on to
                // the award dialog, to the main menu, or back to the default label.
                if (param != -1) {
                    midlet.popActor();
                }
                else if (prompt.menuTitleId == 291) {
                    midlet.league.showAwardDialog(this);
                    return false;
                }
                else if (prompt.menuTitleId == 339) {
                    midlet.closeAll();
                    midlet.requestMainMenu();
                    return false;
                }
                else if (prompt.menuTitleId == 288) {
                    if (league.selectedIndex != -1) {
                        midlet.popActor();
                        league.showAwardDialog(this);
                        return false;
                    }
                    else {
                        selectedIndex = midlet.getDefaultSecondaryLabel();
                        midlet.setScoreLabel(midlet.getDefaultSecondaryLabel());
                    }
                }
            }
            break;
            
            case 184594741:
            {
                // Event 184594741 resets the labels, the selection and the cells and clears flag
                // 0x400. A playoff-bound user then gets menu 348 when bits 11 and 12 are set, or
                // else menu 371 when bit 13 is set, which clears bit 13.
                setSelectedIndex(midlet.getDefaultSecondaryLabel());
                midlet.setScoreLabel(selectedIndex);
                league.resetSelection();
                refreshCells();
                league.flags &= ~0x400;
                Menu prompt = null;
                if (league.isUserPlayoffBound()) {
                    if ((league.flags & (1 << 11)) != 0 && (league.flags & (1 << 12)) != 0) {
                        prompt = new Menu(348, null, this);
                    }
                    else if ((league.flags & (1 << 13)) != 0) {
                        prompt = new Menu(371, null, this);
                        league.flags &= ~(1 << 13);
                    }
                }
                if (prompt != null) {
                    prompt.addLabelById(145, -1);
                    midlet.addActor(prompt);
                }
            }
            break;
        }
        return super.handleEvent(caller, eventType, data, param);
    }
    
    /**
     * The yellow frame sits one pixel outside the cursor cell, whose fixed-point geometry is
     * shifted right 12 bits. When shifted is set, drawing is offset by GameCanvas.centerX, and
     * that offset is undone before the league overlay is painted.
     */
    public void paint(Graphics g) {
        AppNHL2007 midlet = AppNHL2007.instance;
        Sprite2 selector = cells[cursorIndex - windowStart];
        super.paint(g);
        if (shifted) {
            g.translate(GameCanvas.centerX, 0);
        }
        g.setColor(0xffff00);
        g.drawRect((selector.x >> 12) - 1, (selector.y >> 12) - 1, (selector.getWidth() >> 12) + 1, (selector.getHeight() >> 12) + 1);
        if (shifted) {
            g.translate(-GameCanvas.centerX, 0);
        }
        if (midlet.league != null) {
            midlet.league.paint(g);
        }
    }
}
