/**
 * Standings screen that shows one division at a time. Event 0 recomputes the league standings and
 * returns to the saved division. Keys step through the divisions of the current group or switch
 * between the two groups, and update repeats the last step every 400 ms while its direction flag
 * stays set. selectIndex fills one row per matching team with team code, wins, losses, ties,
 * overtime losses and points, taking teams in the order of the standings rows and keeping those
 * whose slot equals the division. Text cells and the two headings are registered as their items
 * are created (event 301).
 */
public class ScheduleScreen extends ScreenBase {
    public ScheduleScreen(int index) {
        super(3317840);
        this.division = index;
    }

    /**
     * Setting division to -1 before selectIndex(0) makes index 0 compare greater, so the forward
     * search starts at division 0 and finds the group's first division.
     */
    public final void setGroup(int group) {
        this.selectedGroup = group;
        // Only groups 1 and 2 exist; wrap around in both directions.
        if (this.selectedGroup > 2) {
            this.selectedGroup = 1;
        }

        if (this.selectedGroup < 1) {
            this.selectedGroup = 2;
        }

        if (this.rightPanel != null) {
            // Group 1 shows resource 110 and group 2 shows resource 109.
            this.rightPanel.setTextResource(109 + (2 - this.selectedGroup));
        }
        division = -1;
        this.selectIndex(0);
    }

  public final void selectIndex(int index)
  {
    AppNHL2007 app = AppNHL2007.instance;
    SeasonManager season = app.league;
    int rowCount = 0;
    // Step to the next (or previous) slot that belongs to the selected group.
    if (index > division)
    {
      // Moving forward scans upward and wraps at divisionCount to division 0; the loop only ends if
      // some division's conference equals selectedGroup, otherwise it spins forever.
      division = index;
      if (division >= app.divisionCount) {
        division = 0;
      }
      while (season.divisionConference[division] != selectedGroup)
      {
        division += 1;
        if (division >= app.divisionCount) {
          division = 0;
        }
      }
    }
    else if (index < division)
    {
      // Moving backward wraps below 0 to divisionCount - 1.
      division = index;
      if (division < 0) {
        division = (app.divisionCount - 1);
      }
      while (season.divisionConference[division] != selectedGroup)
      {
        division -= 1;
        if (division < 0) {
          division = (app.divisionCount - 1);
        }
      }
    }
    if (this.leftPanel != null) {
      // The heading is resource 102 plus the division: division 3 shows 105.
      this.leftPanel.setTextResource(102 + division);
    }
    for (int i = 0; i < app.teamCount; i++)
    {
      // Column 0 of each standings row holds a team index, and the rows fill in that order.
      int team = season.standings[i][0];
      if (season.teams[team].slot == division)
      {
        cells[rowCount][0].setTextBytes(season.teams[team].teamCode, false);
        this.cells[rowCount][1].setIntText(season.wins[team]);
        this.cells[rowCount][2].setIntText(season.losses[team]);
        this.cells[rowCount][3].setIntText(season.ties[team]);
        this.cells[rowCount][4].setIntText(season.overtimeLosses[team]);
        // Points are two per win plus one per tie and one per overtime loss: 30 wins, 5 ties and 4
        // overtime losses give 60 + 5 + 4 = 69.
        this.cells[rowCount][5].setIntText((season.wins[team] << 1) + season.ties[team] + season.overtimeLosses[team]);
        rowCount += 1;
      }
    }
  }

  public boolean handleEvent(Sprite2 sprite, int eventType, Object data, int param)
  {
    AppNHL2007 app = AppNHL2007.instance;
    switch (eventType)
    {
    case 0: 
    {
      // The division is saved in i because setGroup resets it to -1; selectIndex(i) then returns
      // to that division within its own group.
      int i = division;
      SeasonManager season = app.league;
      season.computeStandings();
      setGroup(season.divisionConference[division]);
      selectIndex(i);
      break;
    }
    case 4: 
      // Clears the four repeat-direction flags (0x4000, 0x8000, 0x10000, 0x20000) before the new
      // key sets one of them.
      flags &= 0xFFFC3FFF;
      autoAdvanceTimer = 0;
      if (param == 32772)
      {
        flags |= 0x4000;
        selectIndex(division - 1);
      }
      else if (param == 65792)
      {
        flags |= 0x8000;
        selectIndex(division + 1);
      }
      else if (param == 8208)
      {
        flags |= 0x10000;
        // With only two groups, plus one and minus one reach the same group, so the opposite step
        // that update repeats still toggles the group.
        setGroup(selectedGroup + 1);
      }
      else if (param == 16448)
      {
        flags |= 0x20000;
        setGroup(selectedGroup - 1);
      }
      break;
    case 5: 
    // Events 5 and 7 stop the auto-repeat.
    case 7: flags &= 0xFFFC3FFF;
      break;
    case 301: 
    {
      int selected = ((Sprite2)data).stateA;
      if (selected == 1) {
        leftPanel = ((WordWrapText)data);
      }
      else if (selected == 2) {
        rightPanel = ((WordWrapText)data);
      }
      else if ((selected >= 10) && (selected < 60))
      {
        // Ids 10..59 encode row (tens digit, 1-based) and column (units digit).
        int i = selected / 10;int j = selected % 10;
        cells[(i - 1)][j] = ((WordWrapText)data);
      }
      break;
    }
    }
    return super.handleEvent(sprite, eventType, data, param);
  }

  public void update(int elapsed)
  {
    if ((flags & 0x3C000) != 0)
    {
      autoAdvanceTimer += elapsed;
      // The first repeat comes 400 ms after the key, and further repeats follow every 400 ms.
      if (autoAdvanceTimer >= 400)
      {
        AppNHL2007 app = AppNHL2007.instance;
        autoAdvanceTimer = 0;
        if ((flags & 0x4000) != 0) {
          selectIndex(division - 1);
        } else if ((flags & 0x8000) != 0) {
          selectIndex(division + 1);
        } else if ((flags & 0x10000) != 0) {
          setGroup(selectedGroup - 1);
        } else if ((flags & 0x20000) != 0) {
          setGroup(selectedGroup + 1);
        }
      }
    }
  }

  /**
   * Headings for the division (id 1) and the group (id 2), set from event 301.
   */
  private WordWrapText leftPanel;
  private WordWrapText rightPanel;
  /**
   * Five rows by six columns: the code and the five numbers written in selectIndex.
   */
  private WordWrapText[][] cells = new WordWrapText[5][6];
  
  /**
   * Milliseconds since the last repeat step; it is zeroed on each key and each repeat.
   */
  private int autoAdvanceTimer;
  
  /**
   * Division shown now; -1 between setGroup and its selectIndex call.
   */
  private int division;
  
  /**
   * Group shown, kept at 1 or 2 by setGroup.
   */
  private int selectedGroup;
}
