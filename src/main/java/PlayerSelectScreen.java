/*
 * Eleven league entries, each naming a player or a team, are computed from league data across the
 * steps of activate(int), turned into name bytes, and then paged through with the left and right
 * keys. Entries 0 to 6 and 10 first hold team << 8 | player from a search over team formations.
 * fillSlotData copies each player name and replaces the value with the team index, while entries 7
 * to 9 hold team indices from the standings. refreshCursor shows the entry's title resource, its
 * name and, for player entries, the team code in the three text fields registered through message
 * 301.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerSelectScreen extends ScreenBase
{
    private WordWrapText selectedTop;
    private WordWrapText selectedBottom;
    /**
     * Selected entry, 0 to 10, wrapping at both ends.
     */
    private int cursorIndex;
    /**
     * For each entry: team << 8 | player until fillSlotData runs, then the team index; entries 7
     * to 9 hold team indices throughout.
     */
    private int[] slotIds;
    /**
     * Name bytes for each entry, at most 16; shorter names are followed by the array's initial
     * zeros.
     */
    private byte[][] slotData;
    private boolean active;
    private WordWrapText detailView;

    public PlayerSelectScreen()
    {
        super(0x90057);
        this.slotIds = new int[11];
        this.slotData = new byte[11][16];
        this.detailView = null;
        this.active = false;
    }

    public boolean handleEvent(final Sprite2 from, final int msgId, final Object data, final int param)
    {
        switch (msgId)
        {
            case 4:
                break;
            case 301:
                // Text fields are identified by state: 71 is the title, 72 the name, and 73 an
                // optional detail field that refreshCursor skips when it is absent.
                final int state = ((Sprite2)data).stateA;
                if (state == 71)
                {
                    (this.selectedTop = (WordWrapText)data).setTextResource(221);
                    this.selectedTop.ensureLineBuffers();
                    break;
                }
                if (state == 72)
                {
                    (this.selectedBottom = (WordWrapText)data).setTextResource(-1);
                    break;
                }
                if (state == 73)
                {
                    this.detailView = (WordWrapText)data;
                    break;
                }
                break;
            case 0:
            case 304:
                this.refreshCursor();
                return false;
            default:
                return false;
        }
        // Key handling also runs after a child has been registered
        return this.handleKeyPress(param);
    }

    /**
     * Keys are ignored while this screen is still coming in (app.incoming); only left, right and
     * back keys have an effect here.
     */
    private boolean handleKeyPress(final int key)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        if (g.incoming == this)
        {
            return false;
        }
        if (key == 8208)
        {
            if (--this.cursorIndex < 0)
            {
                this.cursorIndex = 10;
            }
            this.refreshCursor();
        }
        else if (key == 16448)
        {
            if (++this.cursorIndex > 10)
            {
                this.cursorIndex = 0;
            }
            this.refreshCursor();
        }
        else if (key == 393216)
        {
            g.popActor();
        }
        return false;
    }

    public int activate(final int step)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        switch (step)
        {
            case 0:
                // Entry 2 comes from two settings bytes combined as high and low byte, in the same
                // team << 8 | player form.
                this.slotIds[2] = (g.settings[26] << 8 | g.settings[27]);
                return 9;
            case 9:
                // Each search takes its own step, nine apart, so loading moves from step 0 to step
                // 81 before the names are filled.
                this.slotIds[4] = this.findBestSlot(0, -1, -1, -1, true);
                return 18;
            case 18:
                this.slotIds[1] = this.findBestSlot(7, 1, 2, 3, true);
                return 27;
            case 27:
                this.slotIds[3] = this.findBestSlot(7, 4, 5, -1, true);
                return 36;
            case 36:
                // Entry 6 is the only search for the lowest value: players of kind 6 ranked by the
                // smallest stat 7.
                this.slotIds[6] = this.findBestSlot(7, 6, -1, -1, false);
                return 45;
            case 45:
                this.slotIds[10] = this.findMaxValueSlot();
                return 54;
            case 54:
                this.slotIds[5] = this.findMaxTypeSixSlot();
                return 63;
            case 63:
                this.slotIds[0] = this.findMaxSumSlot();
                return 72;
            case 72:
                // Standings must be computed before entries 7 to 9 read them.
                g.league.computeStandings();
                this.slotIds[7] = this.findSlotForGroup(0);
                this.slotIds[8] = this.findSlotForGroup(1);
                this.slotIds[9] = this.findSlotForGroup(2);
                return 81;
            case 81:
                this.fillSlotData();
                return 90;
            case 98:
                return super.activate(98);
            // Steps 90 to 96 only count up by two until step 98 hands over to the base class.
            default:
                return step + 2;
        }
    }

    public void paintLayer(final Graphics graphics, final int layer)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        graphics.setColor(g.backgroundColor);
        graphics.fillRect(0, 0, g.getWidth(), g.getHeight());
        if (layer != 99)
        {
            this.drawProgressBar(graphics, layer, 32767);
        }
    }

    /**
     * Scans every team's formation for players whose kind is one of the three groups, or any kind
     * when all three are -1, and keeps the highest or lowest value in the stat column. Comparisons
     * are strict, so the first player found wins a tie; when searching for the highest and no
     * value is above 0, the result stays team 0, player 0. Each formation is built if it is
     * missing and released after its team is scanned.
     */
    private final int findBestSlot(final int stat, final int group1, final int group2, final int group3, final boolean highest)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int bestTeam = 0;
        int bestPlayer = 0;
        short maxValue = 0;
        short minValue = 999;
        int spare = 0;
        int anyGroup = 0;
        if (group1 == -1 && group2 == -1 && group3 == -1)
        {
            anyGroup = 1;
        }
        if (g.league == null)
        {
            return 0;
        }
        for (int i = 0; i < g.teamCount; ++i)
        {
            final CoachingAi coachingAi = g.league.teams[i];
            if (coachingAi.playbook == null)
            {
                coachingAi.computeFormation(true, false);
            }
            for (int j = 0; j < coachingAi.playbook.count; ++j)
            {
                final int group = coachingAi.playbook.kind[j];
                if (anyGroup != 0 || group == group1 || group == group2 || group == group3)
                {
                    final short rating = coachingAi.stats[j][stat];
                    if (highest)
                    {
                        if (rating > maxValue)
                        {
                            maxValue = rating;
                            bestTeam = i;
                            bestPlayer = j;
                        }
                    }
                    else if (rating < minValue)
                    {
                        minValue = rating;
                        bestTeam = i;
                        bestPlayer = j;
                    }
                }
            }
            coachingAi.releaseFormation();
        }
        // Packs the team into bits 8 and up and the player into the low byte; fillSlotData unpacks
        // it.
        return bestTeam << 8 | bestPlayer;
    }

    /**
     * Looks only at the two teams in playoffBracket[3][0]; if either is -1 the result is 0, even
     * when the first team was already scanned. The low byte of stat 6 becomes the high byte and
     * primaryA the low byte, so stat 6 decides and primaryA breaks ties: stat 6 of 12 with
     * primaryA 3 scores 12*256+3 = 3075.
     */
    private final int findMaxValueSlot()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int best = 0;
        int bestTeam = 0;
        int bestPlayer = 0;
        for (int i = 0; i < 2; ++i)
        {
            final int teamIndex = g.league.playoffBracket[3][0][i];
            if (teamIndex == -1)
            {
                return 0;
            }
            final CoachingAi coachingAi = g.league.teams[teamIndex];
            if (coachingAi.playbook == null)
            {
                coachingAi.computeFormation(true, false);
            }
            // A fixed 16 entries are read here, rather than playbook.count.
            for (int j = 0; j < 16; ++j)
            {
                final int value = (coachingAi.stats[j][6] & 0xFF) << 8 & 0xFF00 | coachingAi.playbook.primaryA[j];
                if (value > best)
                {
                    best = value;
                    bestTeam = teamIndex;
                    bestPlayer = j;
                }
            }
            coachingAi.releaseFormation();
            g.unloadGameData();
        }
        return bestTeam << 8 | bestPlayer;
    }

    /**
     * Picks the player with the largest stat 0 plus stat 3 across all teams; ties keep the first
     * player found, and if no sum is above 0 the result is 0.
     */
    private final int findMaxSumSlot()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int bestTeam = 0;
        int bestPlayer = 0;
        int spare = 0;
        int maxSum = 0;
        for (int i = 0; i < g.teamCount; ++i)
        {
            final CoachingAi coachingAi = g.league.teams[i];
            if (coachingAi.playbook == null)
            {
                coachingAi.computeFormation(true, false);
            }
            for (int j = 0; j < coachingAi.playbook.count; ++j)
            {
                final int sum = coachingAi.stats[j][0] + coachingAi.stats[j][3];
                if (sum > maxSum)
                {
                    maxSum = sum;
                    bestTeam = i;
                    bestPlayer = j;
                }
            }
            coachingAi.releaseFormation();
        }
        return bestTeam << 8 | bestPlayer;
    }

    /**
     * Ranks players of kind 6 by their team's win count, so the result is the first kind-6 player
     * of the team with the most wins; if no team has more than 0 wins, the result stays 0.
     */
    private final int findMaxTypeSixSlot()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        int bestTeam = 0;
        int bestPlayer = 0;
        byte best = 0;
        for (int i = 0; i < g.teamCount; ++i)
        {
            final CoachingAi coachingAi = g.league.teams[i];
            if (coachingAi.playbook == null)
            {
                coachingAi.computeFormation(true, false);
            }
            for (int j = 0; j < coachingAi.playbook.count; ++j)
            {
                if (coachingAi.playbook.kind[j] == 6)
                {
                    final byte rating = g.league.wins[i];
                    if (rating > best)
                    {
                        best = rating;
                        bestTeam = i;
                        bestPlayer = j;
                    }
                }
            }
            coachingAi.releaseFormation();
        }
        return bestTeam << 8 | bestPlayer;
    }

    /**
     * For 0, returns the first team in the standings; otherwise walks the standings in order and
     * returns the first team whose divisionConference entry equals slotIndex, or -1 when none
     * matches.
     */
    private final int findSlotForGroup(final int slotIndex)
    {
        final AppNHL2007 g = AppNHL2007.instance;
        if (slotIndex == 0)
        {
            return g.league.standings[0][0];
        }
        for (int i = 0; i < g.teamCount; ++i)
        {
            final int teamId = g.league.standings[i][0];
            final int slot = g.league.teams[teamId].slot;
            if (g.league.divisionConference[slot] == slotIndex)
            {
                return teamId;
            }
        }
        return -1;
    }

    /**
     * Turns each packed entry into a name. Player entries copy the player's name bytes from a
     * formation built with both flags true and then keep only the team index; team entries copy
     * the team code.
     */
    private final void fillSlotData()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        for (int i = 0; i < 11; ++i)
        {
            if (i < 7 || i == 10)
            {
                final int playerIndex = this.slotIds[i] & 0xFF;
                final int teamIndex = this.slotIds[i] >> 8;
                final CoachingAi coachingAi = g.league.teams[teamIndex];
                coachingAi.computeFormation(true, true);
                // The bound check runs first, so a 16-byte name needs no terminator.
                for (int j = 0; j < 16 && coachingAi.playbook.extra[playerIndex][j] != 0; ++j)
                {
                    this.slotData[i][j] = coachingAi.playbook.extra[playerIndex][j];
                }
                coachingAi.releaseFormation();
                this.slotIds[i] = teamIndex;
            }
            else
            {
                final CoachingAi coachingAi2 = g.league.teams[this.slotIds[i]];
                for (int k = 0; k < 16 && coachingAi2.teamCode[k] != 0; ++k)
                {
                    this.slotData[i][k] = coachingAi2.teamCode[k];
                }
            }
        }
    }

    private final void refreshCursor()
    {
        final AppNHL2007 g = AppNHL2007.instance;
        // With no champion yet the screen is left inactive and the text fields are not updated.
        if (g.league.champion == -1)
        {
            this.active = false;
            return;
        }
        // Entry 10 has its own title resource; entries 0 to 9 use consecutive resources starting
        // at 221.
        if (this.cursorIndex == 10)
        {
            this.selectedTop.setTextResource(365);
        }
        else
        {
            this.selectedTop.setTextResource(221 + this.cursorIndex);
        }
        this.selectedBottom.setTextBytes(this.slotData[this.cursorIndex], false);
        if (this.detailView != null)
        {
            // Team entries 7 to 9 clear the detail field, because their name line already shows
            // the team code; player entries show their team's code there.
            if (this.cursorIndex >= 7 && this.cursorIndex != 10)
            {
                this.detailView.setTextResource(-1);
            }
            else
            {
                this.detailView.setTextBytes(g.league.teams[this.slotIds[this.cursorIndex]].teamCode, false);
            }
        }
        this.active = true;
    }
}
