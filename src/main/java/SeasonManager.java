import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Season state for one league: the schedule and results of every team, the playoff bracket, and a
 * chunked save to the "season.sav" record store. The store holds record 1 for the header, records
 * 2 to teamCount+1 for the teams in index order, record teamCount+2 for the bracket and record
 * teamCount+3 for a one-byte completion marker, so a complete store has teamCount+3 records.
 */
public class SeasonManager extends Sprite2 {
    public int leagueId;
    public int seriesLength;
    public int regularSeasonGames;
    public int gamesPlayed;
    public int userTeam;   // user's team index
    public int champion;   // index of the team that won the final (-1 until then)
    public int stage;   // save step counter (100 = idle)
    public boolean hasUserGame;
    public boolean playoffsStarted;
    public int currentDay;
    public int roundIndex;
    public CoachingAi teams[] = new CoachingAi[32];
    public byte wins[] = new byte[32];
    public byte losses[] = new byte[32];
    public byte ties[] = new byte[32];
    public byte overtimeLosses[] = new byte[32];
    /**
     * In the away entry (bit 0 = 1), bits 1-5 hold the home team and bits 6-12 the home team's
     * slot. Bits 13-22 hold the away score and bit 23 is the played flag. In the home entry (bit 0
     * = 0), bits 1-5 and 6-12 point back to the away team, bits 13-22 hold the home score, and
     * bits 23-31 hold the day. Bit 23 of a home entry is therefore the low bit of the day, so the
     * played flag is only ever read from the away entry. A value of 0 marks a free slot, and slot
     * scans stop at the first 0.
     */
    public int matchupsA[][] = new int[32][110]; // matchupsA[teamIdx][gameSlot]: packed entry (side bit, opponent, opponent's slot, score, played flag, day)
    /**
     * Byte n (bits 8n to 8n+7) is the team's cumulative score at the end of period n, so bits
     * 16-23 are the score after regulation.
     */
    public int matchupsB[][] = new int[32][110]; // matchupsB[teamIdx][gameSlot]: packed per-period scores of played games
    /**
     * Rows exist only for the first teamCount teams, allocated in the constructor.
     */
    public int standings[][] = new int[30][];
    /**
     * Bracket entries are serialized as single bytes, so team indices must stay below 128 for -1
     * and the indices to survive a save.
     */
    public int playoffBracket[][][] = new int[4][8][2];  // [round][series][side]: team index, -1 if empty
    /**
     * Indexed by a team's slot (its division). Auto-sim merges only teams whose division is in the
     * same conference as the user's team.
     */
    public int divisionConference[] = new int[8];
    public int bracketWidth;
    public CoachingAi scratchTeamA;
    public CoachingAi scratchTeamB;
    private byte recordBuf1[];   // header record buffer
    private byte recordBuf2[];   // playoff bracket record buffer
    private byte recordBufs[][];   // team record buffers (2 x MAX_SERIALIZED_BYTES)
    private int recordIndexes[];   // team indices of the records being written
    private int recordSizes[];   // compressed byte counts for each record being written
    private RecordStore recordStore;
    public int selectedIndex;   // day limit of the current simulation (-1 = idle)
    public int playsDone;   // games completed in the current simulation
    public int progressTotal;   // total games in the current simulation

    /**
     * Exactly the size of one serialized team: 2 * 110 ints (880 bytes), 4 ints (16), 20 counters
     * (80) and 16 x 10 shorts (320), giving 1296.
     */
    private static final int MAX_SERIALIZED_BYTES = 1296;   // buffer size for serialized season data

    private int simStats[][] = new int[14][1];
    private int simRatings[][] = new int[14][1];
    private int simWeights[] = new int[6];
    private CoachingAi homeTeam;
    private CoachingAi awayTeam;
    public int pendingAction;
    private int cursorX;
    private int cursorY;
    public int threshold;   // cutoff day for the user's last game
    private WordWrapText mainPanel;     // main text panel
    private WordWrapText overlayPanel;  // secondary text panel
    private WordWrapText leftButton;    // left team label
    private WordWrapText rightButton;   // right team label
    public byte pendingData[] = new byte[32];

    /**
     * A selectedTeam of -1 means no user team. Every index into teams[userTeam] assumes a
     * non-negative value.
     */
    public SeasonManager(int selectedTeam, int league) {
        AppNHL2007 app = AppNHL2007.instance;

        this.userTeam = selectedTeam;
        this.leagueId = league;
        this.champion = -1;
        this.selectedIndex = -1;

        // Only teamCount rows are created, so standings[teamCount..29] stay null and must never be
        // sorted or read.
        for (int t = 0; t < app.teamCount; t++) {
            this.standings[t] = new int[2];
        }

        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 8; b++) {
                for (int c = 0; c < 2; c++) {
                    this.playoffBracket[a][b][c] = -1;
                }
            }
        }

        this.stage = 100;
        this.pendingAction = -1;
        this.roundIndex = 0;
        this.recordStore = null;
        this.regularSeasonGames = app.getSetting(4);
        this.seriesLength = app.getSetting(5);
        this.bracketWidth = 8;

        // Slots 0-2 are in conference 2 and slots 3-5 in conference 1. Slots 6 and 7 get -1, so
        // teams in them are grouped only with each other.
        this.divisionConference[0] = 2;
        this.divisionConference[1] = 2;
        this.divisionConference[2] = 2;
        this.divisionConference[3] = 1;
        this.divisionConference[4] = 1;
        this.divisionConference[5] = 1;
        this.divisionConference[6] = -1;
        this.divisionConference[7] = -1;

        this.homeTeam = null;
        this.awayTeam = null;

        // Clear career flag records if playing as a team
        if (selectedTeam > -1) {
            try {
                RecordStore careerStore = RecordStore.openRecordStore("coaching.sav", false);
                if (careerStore != null) {
                    byte[] clearFlags = new byte[4];
                    clearFlags[0] = -1;
                    clearFlags[1] = -1;
                    clearFlags[2] = -1;
                    clearFlags[3] = -1;
                    careerStore.setRecord(3, clearFlags, 0, 4);
                    careerStore.setRecord(4, clearFlags, 0, 4);
                    careerStore.closeRecordStore();
                    System.gc();
                }
            } catch (Exception e) {
            }
        }

        // Build the simulation panels
        int screenWidth = app.getWidth() << 12;
        // Panel width is the screen minus a 5% inset on each side. For a 240-pixel screen the
        // inset is about 12, giving a width of about 216, and the body width below is 95% of that,
        // about 205.
        int panelWidth = screenWidth - (AppNHL2007.mulFixed(screenWidth, 204) << 1);
        int panelBodyWidth = panelWidth - AppNHL2007.mulFixed(panelWidth, 204);
        int screenHeight = app.getHeight() << 12;
        // Panel height is the screen minus two thirds of it, and the body height is a fifth of
        // that.
        int panelHeight = screenHeight - (AppNHL2007.mulFixed(screenHeight, 1365) << 1);
        int panelBodyHeight = AppNHL2007.divFixed(panelHeight, 20480);

        this.mainPanel = new WordWrapText(app.defaultFont, false);
        this.mainPanel.flags |= 2;
        this.mainPanel.hAlign = 1;
        this.mainPanel.vAlign = 1;
        this.mainPanel.setSize(panelBodyWidth, panelBodyHeight, 0);
        this.mainPanel.setTextResource(305);

        this.overlayPanel = new WordWrapText(app.defaultFont, false);
        this.overlayPanel.flags |= 2;
        this.overlayPanel.hAlign = 1;
        this.overlayPanel.vAlign = 1;
        // The overlay and both team labels are a quarter of the body width.
        this.overlayPanel.setSize(panelBodyWidth >> 2, panelBodyHeight, 0);
        this.overlayPanel.setTextResource(293);
        // Clearing flag bit 2 hides the overlay. Paint and update both use that bit to decide
        // whether the overlay is showing.
        this.overlayPanel.flags &= -3;

        this.leftButton = new WordWrapText(app.defaultFont, false);
        this.leftButton.flags |= 2;
        this.leftButton.hAlign = 1;
        this.leftButton.vAlign = 1;
        this.leftButton.setSize(panelBodyWidth >> 2, panelBodyHeight, 0);

        this.rightButton = new WordWrapText(app.defaultFont, false);
        this.rightButton.flags |= 2;
        this.rightButton.hAlign = 1;
        this.rightButton.vAlign = 1;
        this.rightButton.setSize(panelBodyWidth >> 2, panelBodyHeight, 0);

        this.cursorX = -1;
        this.cursorY = -1;
        // Day after which the user's last game counts as the cutoff. Only this one league id gets
        // 123; every other league uses 116.
        this.threshold = league == 15130650 ? 123 : 116;

        // Buffers must exist before any save or load. releaseBuffers nulls them, after which every
        // save call would fail on a null buffer.
        this.allocateBuffers();
    }

    // Checks the season save's record count: clears the completion marker, or deletes a store with too many records
    public static final void checkSaveRecordCount() {
        AppNHL2007 app = AppNHL2007.instance;
        RecordStore store = null;
        int expectedRecords = app.teamCount + 3;
        byte[] clearFlag = new byte[1];
        boolean tooManyRecords = false;
        try {
            store = RecordStore.openRecordStore("season.sav", false);
            if (store != null) {
                clearFlag[0] = 0;
                if (store.getNumRecords() != expectedRecords) {
                    if (store.getNumRecords() > expectedRecords) {
                        tooManyRecords = true;
                    }
                } else {
                    store.setRecord(app.teamCount + 3, clearFlag, 0, 1);
                }
                // The store is closed before it is deleted, because a record store that is still
                // open cannot be deleted.
                store.closeRecordStore();
                store = null;
                if (tooManyRecords) {
                    RecordStore.deleteRecordStore("season.sav");
                }
            }
            System.gc();
        } catch (Exception e) {
            // A missing store needs no check
        }
    }

    // Flushes the changed team/game data and season record counters to record storage
    public final int saveGame(boolean dirtyFlag, int activeTeam1, int activeTeam2, boolean forceFlush) {
        AppNHL2007 app = AppNHL2007.instance;
        boolean newStore = false;
        int expectedRecords = app.teamCount + 3;
        int headerLen = 0;
        int bracketLen = 0;

        // Nothing can be serialized until the teams are created.
        if (this.teams[0] == null) {
            return this.stage;
        }

        if (dirtyFlag) {
            // Stage 100 means idle, so the first dirty call starts a new pass at stage 1.
            if (this.stage == 100) {
                this.stage = 0;
            }
            this.stage++;
        }

        boolean saveHeader = false;
        if ((dirtyFlag && this.stage == 1) || activeTeam1 == this.userTeam || activeTeam2 == this.userTeam) {
            saveHeader = true;
        }

        boolean saveBracket = false;
        if ((dirtyFlag && this.stage == app.teamCount + 2) || forceFlush) {
            saveBracket = true;
        }

        if (saveHeader) {
            headerLen = this.serializeHeader(this.recordBuf1);
        }

        // Two given teams, or while stepping through the store one team per stage
        int saveCount = 2;
        if (dirtyFlag) {
            // A dirty call in a stage that writes no team writes no team records, not the two
            // given ones.
            saveCount = this.stage > 1 && this.stage < app.teamCount + 2 ? 1 : 0;
        }

        if (saveCount == 1) {
            this.recordIndexes[0] = this.stage - 2;
        } else if (saveCount == 2) {
            this.recordIndexes[0] = activeTeam1;
            this.recordIndexes[1] = activeTeam2;
        }

        int i = 0;
        while (i < saveCount) {
            // serializeTeam fills all 1296 bytes. rleEncode may return a new array, which replaces
            // the buffer slot for the next call.
            this.serializeTeam(this.recordBufs[i], this.recordIndexes[i]);
            this.recordBufs[i] = AppNHL2007.compress(this.recordBufs[i], MAX_SERIALIZED_BYTES);

            // Encoded length is stored little-endian in bytes 2 and 3 of the compressed buffer
            this.recordSizes[i] = (this.recordBufs[i][2] & 0xFF) << 0;
            this.recordSizes[i] |= (this.recordBufs[i][3] & 0xFF) << 8;

            // Ensure minimum record size
            if (this.recordSizes[i] < 768) {
                this.recordSizes[i] = 768;
            }

            i++;
        }

        if (saveBracket) {
            bracketLen = this.serializeBracket(this.recordBuf2);
        }

        try {
            // Open record store if it isn't already open
            if (this.recordStore == null) {
                newStore = true;
                this.openRecordStore();
            }

            if (this.recordStore != null) {
                // Only the staged pass appends, in layout order; a game saved into a store without
                // the full layout would append its teams out of order, so it writes nothing.
                if (!dirtyFlag && this.recordStore.getNumRecords() != expectedRecords) {
                    saveHeader = saveBracket = false;
                    saveCount = 0;
                }
                if (saveHeader) {
                    // While the store has not got the full layout, records are appended. Record
                    // ids in a fresh store start at 1 and rise by one, so appending in save order
                    // (header, teams 0 to teamCount-1, bracket, marker) is what makes the ids
                    // match the fixed layout. Appending out of that order would shift every later
                    // id.
                    if (this.recordStore.getNumRecords() != expectedRecords) {
                        // A store with another layout is deleted and rebuilt
                        if (this.recordStore.getNumRecords() != 0) {
                            this.closeRecordStore();
                            RecordStore.deleteRecordStore("season.sav");
                            this.openRecordStore();
                        }
                        // Writes headerLen+1 bytes, one byte more than serializeHeader filled (34
                        // of the 33 used).
                        this.recordStore.addRecord(this.recordBuf1, 0, headerLen + 1);
                    } else {
                        this.recordStore.setRecord(1, this.recordBuf1, 0, headerLen + 1);
                    }
                }

                // Write team records
                for (int j = 0; j < saveCount; j++) {
                    if (this.recordStore.getNumRecords() != expectedRecords) {
                        this.recordStore.addRecord(this.recordBufs[j], 0, this.recordSizes[j]);
                    } else {
                        // Team t always lives in record t+2.
                        this.recordStore.setRecord(this.recordIndexes[j] + 2, this.recordBufs[j], 0, this.recordSizes[j]);
                    }
                }

                // Save bracket state if required
                if (saveBracket) {
                    if (this.recordStore.getNumRecords() != expectedRecords) {
                        this.recordStore.addRecord(this.recordBuf2, 0, bracketLen);
                    } else {
                        this.recordStore.setRecord(app.teamCount + 2, this.recordBuf2, 0, bracketLen);
                    }
                }

                // If stage overflowed, write the completion sentinel
                if (dirtyFlag && this.stage > expectedRecords) {
                    // A one-byte 0xCD record marks a save that ran to completion.
                    // checkSaveRecordCount resets it to 0.
                    this.recordBuf1[0] = -51; // 0xCD completion marker
                    if (this.recordStore.getNumRecords() != expectedRecords) {
                        this.recordStore.addRecord(this.recordBuf1, 0, 1);
                    } else {
                        this.recordStore.setRecord(app.teamCount + 3, this.recordBuf1, 0, 1);
                    }
                    this.stage = 100;
                }

                // Close store if we opened it at the start (avoids leaving store open)
                if (newStore) {
                    this.closeRecordStore();
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
        return this.stage;
    }

    // Writes the header record (user and season state) to record storage
    public final void saveUserState() {
        AppNHL2007 app = AppNHL2007.instance;
        boolean newStore = false;
        int expectedRecords = app.teamCount + 3;
        int saveLen = this.serializeHeader(this.recordBuf1);

        try {
            if (this.recordStore == null) {
                newStore = true;
                this.openRecordStore();
            }

            if (this.recordStore != null) {
                // Write the header buffer to the record store
                if (this.recordStore.getNumRecords() != expectedRecords) {
                    this.recordStore.addRecord(this.recordBuf1, 0, saveLen);
                } else {
                    this.recordStore.setRecord(1, this.recordBuf1, 0, saveLen);
                }

                if (newStore) {
                    this.closeRecordStore();
                }
            }
            System.gc();
        } catch (Exception ignored) {
        }
    }

    // Saves the playoff bracket state to record storage
    public final void saveSchedule() {
        AppNHL2007 app = AppNHL2007.instance;
        int expectedRecords = app.teamCount + 3;
        boolean newStore = false;
        int saveLen = this.serializeBracket(this.recordBuf2);

        try {
            if (this.recordStore == null) {
                newStore = true;
                this.openRecordStore();
            }

            if (this.recordStore != null) {
                // Write the playoff bracket buffer to the record store
                if (this.recordStore.getNumRecords() != expectedRecords) {
                    this.recordStore.addRecord(this.recordBuf2, 0, saveLen + 1);
                } else {
                    this.recordStore.setRecord(app.teamCount + 2, this.recordBuf2, 0, saveLen + 1);
                }

                if (newStore) {
                    this.closeRecordStore();
                }
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    // Closes the open record store and nulls the reference
    public final void closeRecordStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
                System.gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    // Serializes user identity fields (team index, game counts, scheduling state) to byte array
    private final int serializeHeader(byte[] dst) {
        int offset = 0;
        AppNHL2007.writeInt(this.userTeam, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.gamesPlayed, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.regularSeasonGames, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.seriesLength, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.currentDay, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.champion, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.hasUserGame ? 1 : 0, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(this.playoffsStarted ? 1 : 0, dst, offset);
        offset += 4;
        dst[offset] = (byte)this.roundIndex;
        offset++;
        if (this.userTeam != -1) {
            this.teams[this.userTeam].saveProgress();
        }
        return offset;
    }

    // Serializes one team's matchup/score history and coaching state to byte array
    private final int serializeTeam(byte[] dst, int teamIdx) {
        int offset = 0;
        int gi = 0;

        while (gi < 110) {
            AppNHL2007.writeInt(this.matchupsA[teamIdx][gi], dst, offset);
            offset += 4;
            gi++;
        }
        gi = 0;
        while (gi < 110) {
            AppNHL2007.writeInt(this.matchupsB[teamIdx][gi], dst, offset);
            offset += 4;
            gi++;
        }
        CoachingAi team = this.teams[teamIdx];
        AppNHL2007.writeInt(team.score, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(team.phase, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(team.spareA, dst, offset);
        offset += 4;
        AppNHL2007.writeInt(team.spareB, dst, offset);
        offset += 4;
        int i = 0;
        while (i < 10) {
            AppNHL2007.writeInt(team.teamCounters[0][i], dst, offset);
            offset += 4;
            i++;
        }
        i = 0;
        while (i < 10) {
            AppNHL2007.writeInt(team.teamCounters[1][i], dst, offset);
            offset += 4;
            i++;
        }
        int p = 0;
        while (p < 16) {
            int field = 0;
            while (field < 10) {
                AppNHL2007.writeShort(team.stats[p][field], dst, offset);
                offset += 2;
                field++;
            }
            p++;
        }
        return offset;
    }

    // Serializes the full playoff bracket state to byte array
    private final int serializeBracket(byte[] dst) {
        int offset = 0;
        int round = 0;
        while (round < 4) {
            int series = 0;
            while (series < 8) {
                int slot = 0;
                while (slot < 2) {
                    dst[offset++] = (byte)this.playoffBracket[round][series][slot];
                    slot++;
                }
                series++;
            }
            round++;
        }
        return offset;
    }

    // Opens season record storage if it isn't already open
    private final void openRecordStore() {
        if (this.recordStore == null) {
            try {
                this.recordStore = RecordStore.openRecordStore("season.sav", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Starts writing the round's records: one step now, the rest on later updates
    private final void beginRound() {
        this.flags |= 128;
        this.stage = 0;
        this.openRecordStore();
        this.writeRoundRecords();
    }
    
    // Writes one step of the round's records: bracket and header first, then the teams of one series per step
    private final void writeRoundRecords() {
        AppNHL2007 app = AppNHL2007.instance;
        int expectedRecords = app.teamCount + 3;
        // roundIndex has already been advanced when this runs, so prevRound is the round whose
        // series are being written. With roundIndex 0, prevRound would be -1.
        int prevRound = this.roundIndex - 1;
        int prevStage = this.stage - 1;

        // Serialize bracket and header (stage 0) or the teams of one series (stage 1-8)
        if (this.stage == 0) {
            this.recordSizes[0] = this.serializeBracket(this.recordBufs[0]);
            this.recordSizes[1] = this.serializeHeader(this.recordBufs[1]);
        } else if (this.stage >= 9) {
            // All series written - finish the round
            this.flags &= -129;
            this.stage = 100;
            this.closeRecordStore();
            return;
        } else {
            // Clear the sizes of earlier stages, so a skipped series writes nothing.
            this.recordSizes[0] = this.recordSizes[1] = 0;
            for (int slot = 0; slot < 2; slot++) {
                // Skip empty series
                if (this.playoffBracket[prevRound][prevStage][0] == -1 || this.playoffBracket[prevRound][prevStage][1] == -1) {
                    continue;
                }
                // Only serialize if both teams have reached the same round
                if (this.teams[this.playoffBracket[prevRound][prevStage][0]].spareB != this.teams[this.playoffBracket[prevRound][prevStage][1]].spareB) {
                    continue;
                }
                this.serializeTeam(this.recordBufs[slot], this.playoffBracket[prevRound][prevStage][slot]);
                this.recordBufs[slot] = AppNHL2007.compress(this.recordBufs[slot], MAX_SERIALIZED_BYTES);

                // Read compressed size (16-bit LE from bytes 2 and 3)
                this.recordSizes[slot] = (this.recordBufs[slot][2] & 0xFF) << 0;
                this.recordSizes[slot] |= (this.recordBufs[slot][3] & 0xFF) << 8;

                // Never write fewer than 768 bytes
                if (this.recordSizes[slot] < 768) {
                    this.recordSizes[slot] = 768;
                }
            }
        }

        // Write records to store
        if (this.recordSizes[0] != 0 || this.recordSizes[1] != 0) {
            try {
                // Open record store if it isn't already open
                if (this.recordStore == null) {
                    this.openRecordStore();
                }
                if (this.recordStore != null && this.recordStore.getNumRecords() == expectedRecords) {
                    for (int slot = 0; slot < 2; slot++) {
                        if (this.recordSizes[slot] == 0) {
                            continue;
                        }
                        if (this.stage == 0) {
                            // Stage 0: bracket to record 2+teamCount, header to record 1
                            if (slot == 0) {
                                this.recordStore.setRecord(app.teamCount + 2, this.recordBufs[0], 0, this.recordSizes[0]);
                            } else {
                                this.recordStore.setRecord(1, this.recordBufs[1], 0, this.recordSizes[1]);
                            }
                        } else if (this.playoffBracket[prevRound][prevStage][slot] != -1) {
                            this.recordStore.setRecord(this.playoffBracket[prevRound][prevStage][slot] + 2, this.recordBufs[slot], 0, this.recordSizes[slot]);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.stage++;  // next call writes the next series
    }

    // Allocates all record buffer arrays for save/load operations
    private final void allocateBuffers() {
        this.recordBuf1 = new byte[MAX_SERIALIZED_BYTES];
        this.recordBuf2 = new byte[MAX_SERIALIZED_BYTES];
        this.recordBufs = new byte[2][MAX_SERIALIZED_BYTES];
        this.recordIndexes = new int[2];
        this.recordSizes = new int[2];
    }
    
    // Releases all record buffer arrays to free memory
    public final void releaseBuffers() {
        this.recordBuf1 = null;
        this.recordBuf2 = null;
        this.recordBufs = null;
        this.recordIndexes = null;
        this.recordSizes = null;
        System.gc();
    }
    
    // Reads a full season save from the record store and restores user state, schedule, and bracket
    public final void loadSeason() {
        AppNHL2007 app = AppNHL2007.instance;
        RecordStore store = null;
        this.flags |= 256;

        // Reuse a record buffer for reading and clear the W/L/T tallies
        byte[] buf = this.recordBufs[0];
        for (int t = 0; t < 32; t++) {
            this.wins[t] = 0;
            this.losses[t] = 0;
            this.ties[t] = 0;
        }

        try {
            store = RecordStore.openRecordStore("season.sav", false);
            if (store != null) {
                // Read header (record 1) - user identity fields
                store.getRecord(1, buf, 0);
                int offset = 0;
                this.userTeam = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.gamesPlayed = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.regularSeasonGames = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.seriesLength = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.currentDay = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.champion = AppNHL2007.readInt(buf, offset);
                offset += 4;
                this.hasUserGame = AppNHL2007.readInt(buf, offset) != 0;
                offset += 4;
                this.playoffsStarted = AppNHL2007.readInt(buf, offset) != 0;
                offset += 4;
                // roundIndex is a single byte, so values above 127 would read back negative.
                this.roundIndex = buf[offset];
                offset += 1;

                // Read each team's record (record 2 + teamIdx)
                for (int t = 0; t < app.teamCount; t++) {
                    store.getRecord(t + 2, buf, 0);
                    // Team records are stored run-length encoded, while the header and bracket are
                    // stored raw.
                    byte[] decoded = AppNHL2007.decompress(buf);
                    int pos = 0;
                    for (int g = 0; g < 110; g++) {
                        this.matchupsA[t][g] = AppNHL2007.readInt(decoded, pos);
                        pos += 4;
                    }
                    for (int g = 0; g < 110; g++) {
                        this.matchupsB[t][g] = AppNHL2007.readInt(decoded, pos);
                        pos += 4;
                    }
                    CoachingAi team = this.teams[t];
                    team.score = AppNHL2007.readInt(decoded, pos);
                    pos += 4;
                    team.phase = AppNHL2007.readInt(decoded, pos);
                    pos += 4;
                    team.spareA = AppNHL2007.readInt(decoded, pos);
                    pos += 4;
                    team.spareB = AppNHL2007.readInt(decoded, pos);
                    pos += 4;
                    for (int c = 0; c < 10; c++) {
                        team.teamCounters[0][c] = AppNHL2007.readInt(decoded, pos);
                        pos += 4;
                    }
                    for (int c = 0; c < 10; c++) {
                        team.teamCounters[1][c] = AppNHL2007.readInt(decoded, pos);
                        pos += 4;
                    }
                    for (int idx = 0; idx < 16; idx++) {
                        for (int col = 0; col < 10; col++) {
                            team.stats[idx][col] = AppNHL2007.readShort(decoded, pos);
                            pos += 2;
                        }
                    }
                }

                // Read bracket data (record 2 + teamCount)
                store.getRecord(app.teamCount + 2, buf, 0);
                int idx = 0;
                for (int r = 0; r < 4; r++) {
                    for (int s = 0; s < 8; s++) {
                        for (int t = 0; t < 2; t++) {
                            // Bracket bytes are sign-extended, so 0xFF becomes -1 for empty.
                            this.playoffBracket[r][s][t] = buf[idx++];
                        }
                    }
                }

                store.closeRecordStore();
            }
            store = null;
            System.gc();
        } catch (Exception ignored) {
            // A record the store lacks throws part way; the store is closed all the same.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        // Recalculate W/L/T from matchup history
        for (int i = 0; i < app.teamCount; i++) {
            for (int k = 0; k < this.regularSeasonGames; k++) {
                int code = this.matchupsA[i][k];
                boolean isHome;
                int awayCode;
                if ((code & 1) == 0) {
                    isHome = true;
                    awayCode = this.matchupsA[code >> 1 & 31][code >> 6 & 127];
                } else {
                    isHome = false;
                    awayCode = code;
                    code = this.matchupsA[code >> 1 & 31][code >> 6 & 127];
                }
                if ((awayCode >> 23 & 1) == 0) {
                    break;
                }
                int homeScore = code >> 13 & 1023;
                int awayScore = awayCode >> 13 & 1023;
                if (homeScore > awayScore) {
                    if (isHome) {
                        this.wins[i]++;
                    } else {
                        this.losses[i]++;
                    }
                } else if (awayScore > homeScore) {
                    if (isHome) {
                        this.losses[i]++;
                    } else {
                        this.wins[i]++;
                    }
                } else {
                    this.ties[i]++;
                }
            }
        }

        // Move losses decided after regulation to overtime losses
        for (int i = 0; i < app.teamCount; i++) {
            for (int j = 0; j < this.regularSeasonGames; j++) {
                int homeCode = this.matchupsA[i][j];
                int homePacked = this.matchupsB[i][j];
                // Goals scored in period 3 (overtime): the cumulative score in byte 3 minus the
                // score after regulation in byte 2. A negative value is clamped to 0 below.
                int homeMargin = (homePacked >> 24 & 255) - (homePacked >> 16 & 255);
                boolean isHome;
                int awayPacked;
                int awayMargin;
                int awayCode;
                if ((homeCode & 1) == 0) {
                    isHome = true;
                    awayPacked = this.matchupsB[homeCode >> 1 & 31][homeCode >> 6 & 127];
                    awayMargin = (awayPacked >> 24 & 255) - (awayPacked >> 16 & 255);
                    awayCode = this.matchupsA[homeCode >> 1 & 31][homeCode >> 6 & 127];
                } else {
                    isHome = false;
                    awayCode = homeCode;
                    awayPacked = homePacked;
                    awayMargin = homeMargin;
                    homePacked = this.matchupsB[homeCode >> 1 & 31][homeCode >> 6 & 127];
                    homeMargin = (homePacked >> 24 & 255) - (homePacked >> 16 & 255);
                    homeCode = this.matchupsA[homeCode >> 1 & 31][homeCode >> 6 & 127];
                }
                if (homeMargin < 0) {
                    homeMargin = 0;
                }
                if (awayMargin < 0) {
                    awayMargin = 0;
                }
                if ((awayCode >> 23 & 1) == 0) {
                    break;
                }
                // The game was level after regulation, so the loss was decided in overtime. When
                // overtime goals are equal, the final score decides the winner.
                if ((homePacked >> 16 & 255) == (awayPacked >> 16 & 255)) {
                    if (homeMargin == awayMargin) {
                        int awayScore = awayCode >> 13 & 1023;
                        int homeScore = homeCode >> 13 & 1023;
                        if (homeScore > awayScore && !isHome || homeScore < awayScore && isHome) {
                            this.losses[i]--;
                            this.overtimeLosses[i]++;
                        }
                    } else if (homeMargin > awayMargin && !isHome || homeMargin < awayMargin && isHome) {
                        this.losses[i]--;
                        this.overtimeLosses[i]++;
                    }
                }
            }
            // Losses with teamCounters[0][7] set are counted as regular losses, which matches the
            // rule in tallyResult.
            this.losses[i] += (short)this.teams[i].teamCounters[0][7];
            this.overtimeLosses[i] -= (short)this.teams[i].teamCounters[0][7];
        }

        // Seeding and schedule advance must run after the counters are rebuilt, because seeding
        // sorts by them.
        this.advanceSchedule();

        // Handle a queued game from the save/load flow
        if (app.savedAway == null && app.savedHome == null && app.hasSavedTeams(false)) {
            app.loadTeams();
        }
        if (app.savedHome != null && app.savedAway != null) {
            // playGame saves the user's coaching, so the saved lines are read back into the team first
            this.teams[this.userTeam].loadProgress();
            this.playGame(app.savedAway, app.savedHome);
            app.savedHome = null;
            app.savedAway = null;
            app.hasSavedTeams(true);
        }

        // Find the user's next game and auto-select it (none without a user team)
        long next = this.userTeam == -1 ? 0L : this.findNextGame(this.userTeam);
        if (next != 0L) {
            // Bits 55-63 of the packed pair are the day field of the home entry.
            this.selectGame(((int)(next >> 0x37) & 511));
        }

        // Cleanup flags and game count
        this.flags &= -65;
        // The count is one more than the user's regular-season wins, losses and ties, which makes
        // it the number of the next game.
        this.gamesPlayed = 1;
        if (this.userTeam != -1) {
            this.gamesPlayed += this.wins[this.userTeam];
            this.gamesPlayed += this.losses[this.userTeam];
            this.gamesPlayed += this.ties[this.userTeam];
        }
        this.flags &= -257;

        // Load user progress if team is valid
        if (this.userTeam == -1) {
            return;
        }
        this.teams[this.userTeam].loadProgress();
    }


    // Loads the schedule data file and assigns scheduled games into matchup slots
    public final void loadSchedule() {
        InputStream scheduleStream = AppNHL2007.openResource(this.leagueId);
        int[] counts = new int[32];

        try {
            // Read 4-byte big-endian total game count
            int i = (scheduleStream.read() & 0xFF) << 24 | (scheduleStream.read() & 0xFF) << 16
                    | (scheduleStream.read() & 0xFF) << 8 | (scheduleStream.read() & 0xFF);

            i--;

            // Parse each game entry and insert into matchup slots
            for (; i >= 0; i--) {
                int day = scheduleStream.read() & 0xFF;
                int home = scheduleStream.read() & 0xFF;
                int away = scheduleStream.read() & 0xFF;
                if (home != 0xFF && away != 0xFF && counts[home] < this.regularSeasonGames && counts[away] < this.regularSeasonGames) {
                    // Away entry: bit 0=1, bits 1-5=home index, bits 6-12=home slot
                    int awayEntry = 1 | (home & 31) << 1 | (counts[home] & 127) << 6;
                    // Home entry: bit 0=0, bits 1-5=away index, bits 6-12=away slot, bits 23-31=day
                    int homeEntry = 0 | (away & 31) << 1 | (counts[away] & 127) << 6 | (day & 511) << 23;
                    this.matchupsA[home][counts[home]] = homeEntry;
                    this.matchupsA[away][counts[away]] = awayEntry;
                    counts[home]++;
                    counts[away]++;
                    this.currentDay = day;
                }
            }
            scheduleStream.close();
        } catch (Exception ex) {
        }
    }

    // Lazily initializes the team slot if it isn't already loaded
    public final void ensureTeam(int teamIdx) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.teams[teamIdx] == null) {
            this.teams[teamIdx] = app.createTeam(teamIdx);
        }
    }
    
    // Handles the season events: regular season end, playoff rounds, banner drawing and teardown
    public boolean handleEvent(Sprite2 sprite, int eventCode, Object src, int param) {
        AppNHL2007 app = AppNHL2007.instance;

        switch (eventCode) {
            case -20170: { // Stores the team and player with the highest score, releases formations and shows the season message
                // Each player's key is playbook score | (low byte of rating 6) << 8. The highest
                // key over all teams wins, and the first one found wins a tie. The low byte of
                // rating 6 is then cleared for every player.
                int best = 0;
                int bestTeam = 0;
                int bestPlayer = 0;
                for (int i = 0; i < app.teamCount; i++) {
                    if (this.teams[i].playbook == null) {
                        this.teams[i].computeFormation(true, false);
                    }
                    for (int c = 0; c < 16; c++) {
                        int packed = this.teams[i].playbook.primaryA[c] | (this.teams[i].stats[c][6] & 255) << 8 & 65280;
                        if (packed > best) {
                            best = packed;
                            bestTeam = i;
                            bestPlayer = c;
                        }
                        this.teams[i].stats[c][6] &= 65280;
                    }

                    // Cleanup
                    this.teams[i].releaseFormation();
                    app.unloadGameData();
                }
                app.settings[26] = (byte)(bestTeam & 0xFF);
                app.settings[27] = (byte)(bestPlayer & 0xFF);
                this.flags |= 512;
                // A non-zero param means the user's team made the playoffs. The menu then gets
                // option target -1 and keeps flag 256; otherwise the target is 10 and flag 256 is
                // cleared.
                if (param != 0) {
                    this.selectedIndex = -1;
                }
                byte[] progressMsg = AppNHL2007.insertText(288, param != 0 ? 289 : 290, '%');
                Menu progressMenu = new Menu(288, progressMsg, sprite);
                if (progressMenu != null) {
                    progressMenu.addLabelById(145, param != 0 ? -1 : 10);
                    if (param == 0) {
                        progressMenu.flags &= -257;
                    }
                    app.addActor(progressMenu);
                }
                break;
            }
            case -20169: // Shows the dialog for a new playoff round with the user's team
                this.flags |= 512;
                Menu seasonEndMenu = new Menu(291, null, app.getCurrentGroup());
                if (seasonEndMenu != null) {
                    seasonEndMenu.addLabelById(145, -1);
                    app.addActor(seasonEndMenu);
                }
                break;
            case 301: // Marks a sprite in state 29 and remembers its position
                Sprite2 panel = (Sprite2)src;
                if (panel.stateA == 29) {
                    panel.flags |= 1;
                    this.cursorX = panel.x;
                    this.cursorY = panel.y;
                }
                break;
            case 305:
                app.drawIcon((Graphics) src, this.cursorX, this.cursorY, this.champion);
                break;
            case 98765432: // Tears down and nulls all four panels, then the base sprite
                if (this.mainPanel != null) {
                    this.mainPanel.handleEvent(this.mainPanel, eventCode, src, param);
                    this.mainPanel = null;
                }
                if (this.overlayPanel != null) {
                    this.overlayPanel.handleEvent(this.overlayPanel, eventCode, src, param);
                    this.overlayPanel = null;
                }
                if (this.leftButton != null) {
                    this.leftButton.handleEvent(this.leftButton, eventCode, src, param);
                    this.leftButton = null;
                }
                if (this.rightButton != null) {
                    this.rightButton.handleEvent(this.rightButton, eventCode, src, param);
                    this.rightButton = null;
                }
                return super.handleEvent(sprite, eventCode, src, param);
            default:
                break;
        }
        return false;
    }

    // Draws the simulation dialog with its progress bar, or the save progress
    public void paint(Graphics g) {
        AppNHL2007 app = AppNHL2007.instance;
        int screenWidth;
        int screenHeight;
        int centerX;
        int centerY;
        int dialogX;
        int dialogY;
        int dialogW;

        if (this.selectedIndex != -1) {
            screenWidth = app.getWidth() << 12;
            screenHeight = app.getHeight() << 12;
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            int insetX = AppNHL2007.mulFixed(screenWidth, 204);
            int insetY = AppNHL2007.mulFixed(screenHeight, 1365);
            // The x origin is moved left by about 10.75 insets (8 + 1 + 0.5 + 0.25), where each
            // inset is 5% of the screen width.
            dialogX = centerX - (insetX << 3) - insetX - (insetX >> 1) - (insetX >> 2);
            dialogY = centerY - (insetY >> 2);
            dialogW = screenWidth - (insetX >> 1);
            int dialogH = screenHeight - (insetY << 1);
            int textInset = AppNHL2007.mulFixed(dialogW, 204);
            int textHeight = this.mainPanel.getHeight();

            // Draw dialog box
            app.drawPanel(g, dialogX >> 12, dialogY >> 12, dialogW >> 12, dialogH >> 12, false);

            // Position text inside the dialog and render all four panels
            int textX = dialogX + textInset;
            int textY = dialogY + (textHeight >> 1);
            int mainPanelWidth = this.mainPanel.getWidth();
            int mainPanelHeight = textHeight;

            // Center and render main panel text
            if (this.mainPanel != null) {
                this.mainPanel.setPosition((screenWidth >> 1) - (this.mainPanel.getWidth() >> 1), textY, 0);
                this.mainPanel.paint(g);
            }

            // Render overlay text below main panel if active
            if (this.overlayPanel != null && (this.overlayPanel.flags & 2) != 0) {
                int overlayOffset = textHeight + (textHeight >> 1);
                this.overlayPanel.setPosition((screenWidth >> 1) - (this.overlayPanel.getWidth() >> 1), textY + overlayOffset, 0);
                this.overlayPanel.paint(g);
            }

            // Render left and right team labels
            if (this.leftButton != null) {
                this.leftButton.setPosition((screenWidth >> 2) - (this.leftButton.getWidth() >> 1), textY + textHeight + (textHeight >> 1), 0);
                this.leftButton.paint(g);
            }
            if (this.rightButton != null) {
                this.rightButton.setPosition((screenWidth >> 1) + ((screenWidth >> 1) - (screenWidth >> 2)) - (this.rightButton.getWidth() >> 1),
                                             textY + textHeight + (textHeight >> 1), 0);
                this.rightButton.paint(g);
            }

            // Draw progress bar: white border frame, then a fill proportional to progress
            g.setColor(16777215);
            g.drawRect(textX >> 12, textY + 3 * textHeight >> 12, mainPanelWidth >> 12, mainPanelHeight >> 12);
            int barW = (mainPanelWidth >> 12) - 1;
            int barX = (textX >> 12) + 1;
            int barH = (mainPanelHeight >> 12) - 1;

            int progressW = 0;
            if (this.progressTotal != 0) {
                // Integer math clamps progress to 100% first. For example, 30 of 120 games done
                // with a 99-pixel bar gives 25%, which is 24 pixels.
                progressW = 100 * AppNHL2007.min(this.playsDone, this.progressTotal) / this.progressTotal * barW / 100;
            }
            int barY = (textY + 3 * textHeight >> 12) + 1;
            g.setColor(32767); // blue
            g.fillRect(barX, barY, progressW, barH);
        } else if (this.stage != 100 && app.getCurrentGroup() != null) {
            app.getCurrentGroup().drawProgressBar(g, this.stage, 32767);
        }

        // Draw the auto-sim progress if one is running
        if (this.pendingAction > -1 && app.getCurrentGroup() != null) {
            app.getCurrentGroup().drawProgressBar(g, this.pendingAction, 32767);
        }
    }

    // Per-frame update: runs the auto-sim, refreshes the matchup labels, writes pending round records and simulates the next game
    public void update(int t) {
        AppNHL2007 app = AppNHL2007.instance;

        if (this.pendingAction > -1) {
            if (this.pendingAction == 0) {
                app.getCurrentGroup().setSelectedIndex(-1);
                app.setScoreLabel(-1);
            }
            this.updateAutoSim();
        } else if (this.selectedIndex != -1) {
            if (this.leftButton != null && this.rightButton != null) {
                long gameSlot = this.findEarliestGame(this.selectedIndex);

                if (gameSlot != 0L) {
                    // Extract away and home team indices from the 64-bit packed slot
                    int awayH = (int)(gameSlot >> 0x21) & 31;
                    int homeH = (int)(gameSlot >> 1) & 31;
                    if ((gameSlot >> 0x37 & 511L) < this.selectedIndex) {
                        this.leftButton.setTextBytes(this.teams[awayH].teamCode, false);
                        this.rightButton.setTextBytes(this.teams[homeH].teamCode, false);
                        if ((this.overlayPanel.flags & 2) == 0) {
                            this.mainPanel.setTextResource(292);
                            this.overlayPanel.flags |= 2;
                        }
                    }
                } else if (gameSlot == 0L && this.champion != -1) {
                    this.resetSelection();
                    if (app.getCurrentGroup() != null) {
                        app.getCurrentGroup().handleEvent(app.getCurrentGroup(), 184594741, null, -1);
                    }
                }
            }
        } else if ((this.overlayPanel.flags & 2) != 0) {
            this.mainPanel.setTextResource(305);
            this.leftButton.setTextResource(-1);
            this.rightButton.setTextResource(-1);
            this.overlayPanel.flags &= -3;
        }

        // Write the next round records if pending
        if ((this.flags & 128) != 0) {
            this.writeRoundRecords();
        }

        // Simulate the next game up to the selected day
        if (this.selectedIndex != -1 && this.pendingAction == -1) {
            this.advanceDay(this.selectedIndex);
        }
    }

    // Builds the standings table: team index and a sort key per team, sorted by the key
    public final void computeStandings() {
        AppNHL2007 app = AppNHL2007.instance;

        for (int i = 0; i < app.teamCount; i++) {
            // Field 0 = team index
            this.standings[i][0] = i;
            // Field 1: points (wins*2+ties+OT losses) << 23, wins << 16, clamped goal difference + 128 << 8, goals capped at 256
            int score = (this.wins[i] << 1) + this.ties[i] + this.overtimeLosses[i];
            score <<= 23;
            int wins = this.wins[i];
            score += wins << 16;
            int goalDiff = this.teams[i].teamCounters[0][0] - this.teams[i].stats[15][7];
            score += (AppNHL2007.max(-127, AppNHL2007.min(128, goalDiff)) + 128) << 8;
            score += AppNHL2007.min(256, this.teams[i].teamCounters[0][0]);
            this.standings[i][1] = score;
        }
        AppNHL2007.sortRows(this.standings, null, app.teamCount, 2, 1);
    }

    // Simulates a single regular-season or playoff game between the two teams
    public final void simulateGame(CoachingAi home, CoachingAi away) {
        AppNHL2007 app = AppNHL2007.instance;
        int forced = 0;
        int rnd = app.nextRandom();
        this.homeTeam = away;
        this.awayTeam = home;

        // Zero the per-stat accumulators for this game
        for (int i = 0; i < 14; i++) {
            this.simStats[i][0] = 0;
        }
        if (away.groupId == this.userTeam) {
            this.homeTeam.loadProgress();
        } else {
            this.homeTeam.buildSlotTable();
        }
        if (this.awayTeam.groupId == this.userTeam) {
            this.awayTeam.loadProgress();
        } else {
            this.awayTeam.buildSlotTable();
        }
        this.balanceRatings();

        // Simulate 3 periods plus overtime on a tie; playoffs repeat overtime while tied
        int period = 0;
        // Periods 0-2 always run. Period 3 runs only on a tie.
        while (period < 4 && (period != 3 || away.score == home.score)) {
            // After ten replayed overtime periods, a coin flip from the game's first random value
            // awards the goal.
            if (forced >= 10) {
                if ((rnd & 1) == 0) {
                    this.homeTeam.score++;
                    this.homeTeam.teamCounters[0][0]++;
                    this.homeTeam.teamCounters[0][3]++;
                } else {
                    this.awayTeam.score++;
                    this.awayTeam.teamCounters[0][0]++;
                    this.awayTeam.teamCounters[0][3]++;
                }
            } else {
                // Regular simulation loop: zero period stats and roll goals/shots
                for (int i = 0; i < 14; i++) {
                    this.simRatings[i][0] = 0;
                }
                this.simulateDay(period);
            }

            // Pack period scores into each team's packed-scores word (8 bits per period); a
            // repeated overtime period replaces the byte of the one before
            away.packedScores = (away.packedScores & ~(255 << (period << 3))) | (away.score << (period << 3));
            home.packedScores = (home.packedScores & ~(255 << (period << 3))) | (home.score << (period << 3));

            // From the playoffs on (gamesPlayed at or beyond regularSeasonGames), a tie after
            // overtime repeats period 3.
            if (this.gamesPlayed >= this.regularSeasonGames && period == 3 && away.score == home.score) {
                period--;
                forced++;
            }
            period++;
        }

        // In the regular season a tie after overtime is broken by a coin flip when gameFlags[10] is set
        if (this.gamesPlayed < this.regularSeasonGames && app.settings[10] != 0 && away.score == home.score) {
            if ((rnd & 1) == 0) {
                this.homeTeam.score++;
            } else {
                this.awayTeam.score++;
            }
        }

        // Accumulate total game stats into each team's running counters
        this.homeTeam.teamCounters[0][3] += this.simStats[0][0];
        this.awayTeam.teamCounters[0][3] += this.simStats[1][0];
        this.homeTeam.teamCounters[0][0] += this.simStats[6][0];
        this.awayTeam.teamCounters[0][0] += this.simStats[7][0];
        this.homeTeam.teamCounters[0][1] += this.simStats[8][0];
        this.awayTeam.teamCounters[0][1] += this.simStats[9][0];
        this.homeTeam.teamCounters[0][2] += this.simStats[10][0];
        this.awayTeam.teamCounters[0][2] += this.simStats[11][0];
        this.homeTeam.teamCounters[0][4] += this.simStats[12][0];
        this.awayTeam.teamCounters[0][4] += this.simStats[13][0];
        this.simulatePlayers(true);
        this.simulatePlayers(false);
        if (app.settings[11] != 0) {
            this.addPenalties(true);
            this.addPenalties(false);
        }
        this.assignFaceoffs();
        // Type 6 marks the goalie. Only the first goalie in the playbook gets the shots (slot 8)
        // and goals (slot 7) against.
        for (int i = 0; i < this.homeTeam.playbook.count; i++) {
            int playerType = this.homeTeam.playbook.kind[i];
            if (playerType == 6) {
                this.homeTeam.stats[i][8] += (short)this.simStats[1][0];
                this.homeTeam.stats[i][7] += (short)this.simStats[7][0];
                break;
            }
        }

        // Find the away team's goalie entry and add the home team's shots and goals against
        for (int i = 0; i < this.awayTeam.playbook.count; i++) {
            int playerType = this.awayTeam.playbook.kind[i];
            if (playerType == 6) {
                this.awayTeam.stats[i][8] += (short)this.simStats[0][0];
                this.awayTeam.stats[i][7] += (short)this.simStats[6][0];
                break;
            }
        }

        // Shutout credit goes to the last goalie in the playbook, searched from the end.
        if (away.score == 0 || home.score == 0) {
            int goalieFound = 0;
            if (home.score == 0) {
                for (int i = this.homeTeam.playbook.count - 1; goalieFound == 0 && i >= 0; i--) {
                    if (this.homeTeam.playbook.kind[i] == 6) {
                        goalieFound = 1;
                        // Increment shutout count for the home goalie
                        this.homeTeam.stats[i][9]++;
                    }
                }
            }
            if (away.score == 0) {
                int awayGoalieFound = 0;
                for (int i = this.awayTeam.playbook.count - 1; awayGoalieFound == 0 && i >= 0; i--) {
                    if (this.awayTeam.playbook.kind[i] == 6) {
                        awayGoalieFound = 1;
                        // Increment shutout count for the away goalie
                        this.awayTeam.stats[i][9]++;
                    }
                }
            }
        }
        this.homeTeam.opponent = this.awayTeam;
        this.awayTeam.opponent = this.homeTeam;
        this.homeTeam = null;
        this.awayTeam = null;
        // Lineups are merged after homeTeam and awayTeam are cleared. The last argument is true
        // while the team still has a game before the threshold day.
        app.computeThreeStars(away, home, false, !this.isBelowThreshold(away.groupId));
    }

    // Seeds the first playoff round from the standings and schedules its series
    public final boolean seedPlayoffs() {
        int slotCount = 16;
        int half = slotCount >> 1;
        AppNHL2007 app = AppNHL2007.instance;
        int userState = 0; // 1 = user's team seeded, 2 = user's team has a bye
        int[] seeds = new int[slotCount];
        int[] leaders = new int[slotCount];
        for (int a = 0; a < slotCount; a++) {
            seeds[a] = -1;
            leaders[a] = -1;
        }
        this.computeStandings();

        for (int i = 0; i < app.teamCount; i++) {
            int k = this.teams[this.standings[i][0]].slot;
            // Map the team's slot into its conference half
            if (k >= app.divisionCount >> 1) {
                k = half + (k - (app.divisionCount >> 1));
            }
            // Division leaders take the first seeds of their half, the rest the following ones
            int j;
            int end;
            if (leaders[k] == -1) {
                leaders[k] = this.standings[i][0];
                // Leaders fill the first divisionSize/2 seeds of their half. Other teams fill the
                // seeds from there to bracketWidth. Once a range is full, a team gets no seed.
                j = k / half * half;
                end = j + (app.divisionCount >> 1);
            } else {
                j = k / half * half + (app.divisionCount >> 1);
                end = j + (this.bracketWidth - (app.divisionCount >> 1));
            }
            while (j < end) {
                if (seeds[j] != -1) {
                    j++;
                    continue;
                }
                seeds[j] = this.standings[i][0];
                if (seeds[j] == this.userTeam) {
                    userState = 1;
                }
                break;
            }
        }

        int qualified = slotCount >> 2;

        // First half: best against worst, stored in bracket series 4-7; a missing opponent is a bye
        for (int i = 0; i < qualified; i++) {
            int k = seeds[i];
            int j = seeds[(slotCount >> 1) - i - 1];
            // The first half goes into series 4-7 and the second half into series 0-3. The first
            // games alternate between currentDay and currentDay+1 so that neighbouring series do
            // not start on the same day.
            this.playoffBracket[0][i + qualified][0] = k;
            this.playoffBracket[0][i + qualified][1] = j;
            int day = this.currentDay + (i & 1);
            if (j != -1) {
                if (this.teams[j].spareB == 0 && this.teams[k].spareB == 0) {
                    this.scheduleSeries(k, j, day);
                    this.teams[k].spareB = 1;
                    this.teams[j].spareB = 1;
                }
            } else {
                this.playoffBracket[1][i][0] = k;
                if (k == this.userTeam) {
                    userState = 2;
                }
            }
        }

        // Second half: stored in bracket series 0-3
        for (int i = 0; i < qualified; i++) {
            int k = seeds[i + half];
            int j = seeds[(slotCount >> 1) - i + half - 1];
            this.playoffBracket[0][i][0] = k;
            this.playoffBracket[0][i][1] = j;
            int day = this.currentDay + (i & 1 ^ 1);
            if (j != -1) {
                if (this.teams[j].spareB == 0 && this.teams[k].spareB == 0) {
                    this.scheduleSeries(k, j, day);
                    this.teams[k].spareB = 1;
                    this.teams[j].spareB = 1;
                }
            } else {
                this.playoffBracket[1][i + qualified][0] = k;
                if (k == this.userTeam) {
                    userState = 2;
                }
            }
        }

        this.roundIndex = 1;
        // Move the current day past the round
        this.currentDay += (this.seriesLength << 1) + 4;
        this.beginRound();
        if (userState != 0) {
            if (userState == 2) {
                // With a bye, the simulation runs to two days before the new current day.
                this.selectGame(this.currentDay - 2);
            } else {
                // Select up to the day before the user's next game
                long next = this.findNextGame(this.userTeam);
                if (next != 0L) {
                    this.selectGame(((int)(next >> 0x37) & 511) - 1);
                }
            }
        }
        return userState != 0;
    }

    // Shows the season summary menu for the team that won the final
    public final void showSeasonSummary() {
        AppNHL2007 app = AppNHL2007.instance;
        this.flags &= -513;
        this.selectedIndex = -1;

        byte[] resultMsg = AppNHL2007.insertText(300, this.teams[this.champion].teamCode, '%');
        Menu seasonMenu = new Menu(300, resultMsg, app.getCurrentGroup());
        if (seasonMenu != null) {
            seasonMenu.addLabelById(145, -1);
            seasonMenu.flags |= 256;
            app.addActor(seasonMenu);
        }
    }

    // Builds the record text: resource 277 with wins, losses, ties and OT losses joined in at '%' markers
    public final byte[] buildRecordText(int teamIdx) {
        byte[] format = AppNHL2007.loadString(277);
        byte[] number = AppNHL2007.itoa(this.wins[teamIdx]);
        byte[] text = AppNHL2007.insertText(format, number, '%');
        AppNHL2007.freeCString(format);
        AppNHL2007.freeCString(number);
        number = AppNHL2007.itoa(this.losses[teamIdx]);
        byte[] next = AppNHL2007.insertText(text, number, '%');
        AppNHL2007.freeCString(text);
        AppNHL2007.freeCString(number);
        text = next;
        number = AppNHL2007.itoa(this.ties[teamIdx]);
        next = AppNHL2007.insertText(text, number, '%');
        AppNHL2007.freeCString(text);
        AppNHL2007.freeCString(number);
        text = next;
        number = AppNHL2007.itoa(this.overtimeLosses[teamIdx]);
        next = AppNHL2007.insertText(text, number, '%');
        AppNHL2007.freeCString(text);
        AppNHL2007.freeCString(number);
        return next;
    }

    // Records a played game: tallies both teams, stores the result in the schedule,
    // and in the playoffs updates the series, schedules further games or advances the round
    public final void playGame(CoachingAi teamA, CoachingAi teamB) {
        int teamOther = teamB.groupId;
        int teamResults = teamA.groupId;
        int entry = -1;
        int ownSlot = -1;
        if (teamOther == 30 && teamResults == 31 || teamResults == 30 && teamOther == 31) {
            // Games between teams 30 and 31 are not recorded
            return;
        }
        // The tally runs before the result is written, because tallyResult locates the game by its
        // first unplayed slot.
        this.tallyResult(teamA, teamB);
        this.tallyResult(teamB, teamA);
        int slot;
        for (slot = 0; slot < 110 && this.matchupsA[teamResults][slot] != 0; slot++) {
            int awayEntry = this.matchupsA[teamResults][slot];
            int homeIdx = awayEntry >> 1 & 31;
            int homeSlot = awayEntry >> 6 & 127;
            // First unplayed away entry of teamA against teamB
            if (homeIdx == teamOther && (awayEntry & 1) != 0 && (awayEntry >> 23 & 1) == 0) {
                entry = homeSlot;
                ownSlot = slot;
                break;
            }
        }
        if (slot >= this.regularSeasonGames) {
            // Playoff game: add rating slot 6 to the season teams
            for (int a = 0; a < 16; a++) {
                this.teams[teamA.groupId].stats[a][6] += teamA.stats[a][6];
                this.teams[teamB.groupId].stats[a][6] += teamB.stats[a][6];
            }
        }
        this.matchupsB[teamResults][ownSlot] = teamA.packedScores;
        this.matchupsB[teamOther][entry] = teamB.packedScores;
        // The score is ORed into bits 13-22, which are expected to be zero. Bit 23 (8388608) marks
        // the game as played in the away entry only, since in the home entry that bit belongs to
        // the day.
        this.matchupsA[teamResults][ownSlot] |= teamA.score << 13;
        this.matchupsA[teamResults][ownSlot] |= 8388608;  // played flag
        this.matchupsA[teamOther][entry] |= teamB.score << 13;
        if (slot < this.regularSeasonGames) {
            // Regular-season game: save and return
            this.saveGame(false, teamOther, teamResults, slot >= this.regularSeasonGames);
            return;
        }
        boolean stageAdvanced = false;
        boolean sendMessage;
        int nextDay = this.matchupsA[teamOther][entry] >> 23 & 511;
        if (teamA.score > teamB.score) {
            this.teams[teamResults].spareA++;
        } else {
            this.teams[teamOther].spareA++;
        }
        // A team needs (seriesLength >> 1) + 1 wins: 4 of 7, 3 of 5, 2 of 3.
        if (this.teams[teamOther].spareA >= (this.seriesLength >> 1) + 1) {
            // teamB won the series
            for (int i = 1; this.matchupsA[teamOther][entry + i] != 0; i++) {
                this.playsDone++;
            }
            stageAdvanced = true;
            this.saveGame(false, teamOther, teamResults, nextDay >= this.regularSeasonGames);
            sendMessage = this.advanceRound(teamOther) != 0;
        } else if (this.teams[teamResults].spareA >= (this.seriesLength >> 1) + 1) {
            // teamA won the series
            for (int i = 1; this.matchupsA[teamResults][ownSlot + i] != 0; i++) {
                this.playsDone++;
            }
            stageAdvanced = true;
            this.saveGame(false, teamOther, teamResults, nextDay >= this.regularSeasonGames);
            sendMessage = this.advanceRound(teamResults) != 0;
        } else {
            // Series still ongoing - schedule the games still needed
            sendMessage = true;
            // At most the number of wins the leader still needs is added. For example, 2-1 in a
            // seven-game series leaves 4-2 = 2 games, minus any already scheduled.
            int gameEntry = (this.seriesLength >> 1) + 1 - AppNHL2007.max(this.teams[teamOther].spareA, this.teams[teamResults].spareA);
            int completed = 0;
            for (int i = 1; i <= gameEntry; i++) {
                if (this.matchupsA[teamOther][entry + i] != 0) {
                    completed++;  // games already scheduled
                }
            }
            // The day of the last scheduled game of this series. New games follow every two days
            // from there.
            int nextGame = this.matchupsA[teamResults][ownSlot + completed] >> 23 & 511;
            if (nextGame < nextDay) {
                nextGame = this.matchupsA[teamOther][entry + completed] >> 23 & 511;
            }
            int skipped = 0;
            while (completed < gameEntry) {
                // In a five-game series the home side is flipped at the 1-1 and 2-1 states.
                // Otherwise a game on the expected day keeps teamResults at home.
                if (this.seriesLength == 5) {
                    // Five-game series: the home side depends on the games played so far
                    boolean awayHome;
                    if ((completed == 1 && this.teams[teamOther].spareA + this.teams[teamResults].spareA == 2)
                        || (completed == 0 && this.teams[teamOther].spareA + this.teams[teamResults].spareA == 3)) {
                        awayHome = (this.matchupsA[teamOther][entry + completed] >> 23 & 511) != nextGame + skipped;
                    } else {
                        awayHome = (this.matchupsA[teamOther][entry + completed] >> 23 & 511) == nextGame + skipped;
                    }
                    if (awayHome) {
                        this.linkGame(teamResults, teamOther, nextGame + skipped);
                    } else {
                        this.linkGame(teamOther, teamResults, nextGame + skipped);
                    }
                } else if ((this.matchupsA[teamOther][entry + completed] >> 23 & 511) == nextGame + skipped) {
                    this.linkGame(teamResults, teamOther, nextGame + skipped);
                } else {
                    this.linkGame(teamOther, teamResults, nextGame + skipped);
                }
                completed++;
                this.progressTotal++;
                skipped += 2;
            }
        }
        // Show series-over dialog if it involves the user's team
        if (stageAdvanced && (teamOther == this.userTeam || teamResults == this.userTeam)) {
            this.flags |= 0x200;
        }
        if (sendMessage && this.selectedIndex == nextDay && (teamResults == this.userTeam || teamOther == this.userTeam)) {
            if (this.champion == -1) {
                this.selectGame(this.currentDay);
            }
        }
        
        if (sendMessage) {
            // Save the schedule
            this.saveGame(false, teamOther, teamResults, nextDay >= this.regularSeasonGames);
        }
    }

    // Adds one side's game results to its season team and W/L/T/OTL record during the regular season
    public final void tallyResult(CoachingAi sideA, CoachingAi sideB) {
        int i = sideA.groupId;
        int a = 0;
        int b = 0;
        CoachingAi team2 = this.teams[sideA.groupId];

        // Find the first unplayed game slot for this team (played games have bit 23 set)
        int j;
        for (j = 0; j < 110 && this.matchupsA[i][j] != 0; j++) {
            // A home entry is resolved through the linked away entry
            if ((this.matchupsA[i][j] & 1) == 0) {
                b = this.matchupsA[i][j] >> 1 & 31;
                a = this.matchupsA[i][j] >> 6 & 127;
                b = this.matchupsA[b][a];
            } else {
                b = this.matchupsA[i][j];
            }
            if ((b >> 23 & 1) == 0) break;
        }

        // Regular-season game
        if (j < this.regularSeasonGames) {
            team2.score += sideA.score;
            team2.phase += sideB.score;
            for (int t = 0; t < 16; t++) {
                for (int d = 0; d < 10; d++) {
                    team2.stats[t][d] += sideA.stats[t][d];
                }
            }
            for (int t = 0; t < 10; t++) {
                team2.teamCounters[0][t] += sideA.teamCounters[0][t];
                team2.teamCounters[1][t] += sideB.teamCounters[0][t];
            }
            if (sideA.score > sideB.score) {
                this.wins[sideA.groupId]++;
            } else if (sideB.score > sideA.score) {
                if ((sideA.packedScores >> 16 & 255) == (sideB.packedScores >> 16 & 255) && sideA.teamCounters[0][7] == 0) {
                    this.overtimeLosses[sideA.groupId]++;
                } else {
                    this.losses[sideA.groupId]++;
                }
            } else {
                this.ties[sideA.groupId]++;
            }
        }
    }

    // Sets the day limit of the simulation to gameIdx, then immediately
    // calls countRemainingGames to re-seed progressTotal, so any previous selection's
    // progress is replaced, not accumulated with the new one
    public final void selectGame(int gameIdx) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.scratchTeamA == null) {
            this.scratchTeamA = app.createTeam(0);
        }
        if (this.scratchTeamB == null) {
            this.scratchTeamB = app.createTeam(0);
        }

        // Save the selected index and reset the progress
        this.selectedIndex = gameIdx;
        this.playsDone = 0;
        this.progressTotal = this.countRemainingGames(gameIdx);
        this.openRecordStore();
    }
    
    // Clears all selection state and releases loaded formations and team slots
    public final void resetSelection() {
        AppNHL2007 app = AppNHL2007.instance;
        this.closeRecordStore();
        if (this.scratchTeamA != null) {
            this.scratchTeamA.releaseFormation();
        }
        if (this.scratchTeamB != null) {
            this.scratchTeamB.releaseFormation();
        }
        this.scratchTeamA = null;
        this.scratchTeamB = null;
        app.unloadGameData();
        this.selectedIndex = -1;
        this.clearSelection();
    }

    // Scans the team's game slots from 'from' on and returns the limit-th unplayed game
    // (or the last one found) packed as home entry << 32 | away entry, 0 if none
    public final long findGameSlot(int teamIdx, int limit, int from) {
        long result = 0L;
        int found = 0;

        for (int i = from; i < 110; i++) {
            int homeSlot = this.matchupsA[teamIdx][i];
            int awaySlot;

            // Resolve the pair so homeSlot is the home entry (bit 0 = 0) and awaySlot the away entry
            if ((homeSlot & 1) == 0) {
                awaySlot = this.matchupsA[homeSlot >> 1 & 31][homeSlot >> 6 & 127];
            } else {
                awaySlot = homeSlot;
                homeSlot = this.matchupsA[homeSlot >> 1 & 31][homeSlot >> 6 & 127];
            }
            // Unplayed: the away entry has no played flag (bit 23)
            if (homeSlot != 0 && awaySlot != 0 && (awaySlot >> 23 & 1) == 0) {
                result = (long)homeSlot << 32 | awaySlot;
                found++;
                if (found >= limit) {
                    return result;
                }
            }
        }
        return result;
    }

    // Returns the count-th unplayed game of teamIdx, scanning from slot 0
    public final long findGame(int teamIdx, int count) {
        return this.findGameSlot(teamIdx, count, 0);
    }

    // Returns the next unplayed game for teamIdx as a packed long (returns 0 if none remain)
    public final long findNextGame(int teamIdx) {
        return this.findGameSlot(teamIdx, 1, 0);
    }

    // Returns the next game of all teams with the lowest day below maxDay
    public final long findEarliestGame(int maxDay) {
        AppNHL2007 app = AppNHL2007.instance;
        long result = 0L;
        int earliestFound = Integer.MAX_VALUE;

        for (int i = 0; i < app.teamCount; i++) {
            long next = this.findNextGame(i);
            int dayOfNext = (int)(next >> 0x37) & 511;
            if (next == 0L || dayOfNext >= earliestFound || dayOfNext >= maxDay) continue;
            result = next;
            earliestFound = dayOfNext;
        }
        return result;
    }

    // Counts the unplayed games before the given day (used for progress calculation)
    public final int countRemainingGames(int maxDay) {
        AppNHL2007 app = AppNHL2007.instance;
        long record = -1L;
        int total = 0;

        for (int i = 0; i < app.teamCount; i++) {
            int b = 1;

            // Step through the team's unplayed games until the day limit
            for (int a = 1; b > 0 && b < maxDay && a < 110; a++) {
                long slotRecord = this.findGameSlot(i, 1, a - 1);
                b = (int)(slotRecord >> 0x37) & 511;
                if (slotRecord != record && b > 0 && b < maxDay) {
                    total++;
                }
                record = slotRecord;
            }
        }
        // Each game is counted once for each of its teams
        return total >> 1;
    }

    // Returns the highest day among the last unplayed games of all teams
    public final int maxDayScheduled() {
        AppNHL2007 app = AppNHL2007.instance;
        int maxDay = 0;
        
        for (int i = 0; i < app.teamCount; i++) {
            long gameRecord = this.findGame(i, 110);
            if (gameRecord != 0L) {
                int day = (int)(gameRecord >> 0x37) & 511;
                if (day > maxDay) {
                    maxDay = day;
                }
            }
        }
        return maxDay;
    }

    // Advances to the next team (wraps around)
    public final CoachingAi nextTeam(CoachingAi team) {
        AppNHL2007 app = AppNHL2007.instance;
        int teamIdx = team.groupId;
        teamIdx += 1;

        if (teamIdx >= app.teamCount) {
            teamIdx = 0;
        }
        return this.teams[teamIdx];
    }

    // Retreats to the previous team (wraps around)
    public final CoachingAi previousTeam(CoachingAi team) {
        AppNHL2007 app = AppNHL2007.instance;
        int teamIdx = team.groupId;
        teamIdx--;
        if (teamIdx < 0) {
            teamIdx = app.teamCount - 1;
        }
        return this.teams[teamIdx];
    }

    // Handles a series won by teamIdx: ends the season after the final, seeds the next
    // round when all series of the round are decided, otherwise saves the bracket.
    // Returns the number of undecided series in the round (0 when the season ended)
    public final int advanceRound(int teamIdx) {
        AppNHL2007 app = AppNHL2007.instance;
        int seriesNeeded = this.seriesLength;

        // Locate the last playoff round this team appears in (searching from final downward)
        boolean seriesStarted = false;
        int round;
        for (round = 3; round >= 0; round--) {
            for (int series = 0; series < 8; series++) {
                for (int playerSlot2 = 0; playerSlot2 < 2; playerSlot2++) {
                    if (this.playoffBracket[round][series][playerSlot2] == teamIdx) {
                        seriesStarted = true;
                        break;
                    }
                }
                if (seriesStarted) {
                    break;
                }
            }
            if (seriesStarted) {
                break;
            }
        }

        // The team won the final (round 3)
        if (round + 1 == 4) {
            this.champion = teamIdx;
            this.saveUserState();
            if (app.getCurrentGroup() != null) {
                app.getCurrentGroup().setSelectedIndex(app.getDefaultSecondaryLabel());
                app.setScoreLabel(((SceneGroup)app.getCurrentGroup()).selectedIndex);
            }
            this.showSeasonSummary();
            return 0;
        }

        // Count the series of the round still undecided
        int winnerCount = 1 << 4 - (round + 1);
        int requiredWins = (seriesNeeded >> 1) + 1;
        boolean boolNewSeries = false;
        for (int series = 0; series < 8; series++) {
            int homeTeamIdx = this.playoffBracket[round][series][0];
            int awayTeamIdx = this.playoffBracket[round][series][1];
            // A series counts as decided only when both sides are set and one side has exactly
            // requiredWins. Sides already reset to 0 by seeding do not count.
            if ((homeTeamIdx == -1 || awayTeamIdx == -1) || (this.teams[homeTeamIdx].spareA != requiredWins && this.teams[awayTeamIdx].spareA != requiredWins)) {
                continue;
            }
            winnerCount--;
            if (homeTeamIdx == this.userTeam && this.teams[homeTeamIdx].spareA == requiredWins ||
                    awayTeamIdx == this.userTeam && this.teams[awayTeamIdx].spareA == requiredWins) {
                boolNewSeries = true;
            }
        }

        // When all series are decided, seed the next round and select the next simulation day
        if (winnerCount == 0) {
            this.seedRound(round + 1);
            this.roundIndex = this.roundIndex + 1;
            this.beginRound();
            if (boolNewSeries == false) {
                // Without the user's team in the next round, the simulation jumps ahead 18 days
                // for each remaining round.
                this.currentDay += (seriesNeeded << 1) + 4;
                this.selectGame(this.currentDay + 18 * (4 - (round + 1)));

                for (int series = 0; series < 8; series++) {
                    if (this.playoffBracket[round][series][0] == this.userTeam || this.playoffBracket[round][series][1] == this.userTeam) {
                        this.handleEvent(this, -20169, null, 0);
                        return winnerCount;
                    }
                }
                return winnerCount;
            }
            // The user's team advanced: simulate up to the day before its next game
            int day = ((int)(this.findNextGame(this.userTeam) >> 0x37) & 511) - 1;
            if (day != 0) {
                this.selectGame(day);
            }
            this.currentDay += 3 * seriesNeeded;
        } else {
            this.saveSchedule(); // save the bracket while series are still open
        }
        return winnerCount;
    }

    // Simulates the next game before the day limit; when none remain, selects the next step of the season
    public final void advanceDay(int limit) {
        AppNHL2007 app = AppNHL2007.instance;
        long nextGame = 1L;

        for (int game = 0; game < 1 && nextGame != 0L; game++) {
            nextGame = this.findEarliestGame(limit);
            if (nextGame != 0L) {
                int homeEntry = (int)(nextGame >> 0x20);
                int awayEntry = (int)nextGame;

                // Each entry points to the other team
                this.scratchTeamA.groupId = homeEntry >> 1 & 31;
                this.scratchTeamB.groupId = awayEntry >> 1 & 31;
                this.scratchTeamA.activate(0);
                this.scratchTeamB.activate(0);
                this.scratchTeamB.computeFormation(true, false);
                this.scratchTeamA.computeFormation(true, false);

                // Simulate the game between them
                this.simulateGame(this.scratchTeamA, this.scratchTeamB);

                // Track the user's games
                if (this.scratchTeamB.groupId == this.userTeam || this.scratchTeamA.groupId == this.userTeam) {
                    this.hasUserGame = true;
                    this.gamesPlayed++;
                }

                // Record the result and save
                this.playGame(this.scratchTeamA, this.scratchTeamB);

                this.scratchTeamA.resetStats();
                this.scratchTeamB.resetStats();
                this.scratchTeamA.releaseFormation();
                this.scratchTeamB.releaseFormation();
                System.gc();
                // Auto-sim starts only once: flag 2048 is set after it finishes.
                if ((this.flags & 2048) == 0 && this.isUserPlayoffBound()) {
                    this.pendingAction = 0;
                }
            }
        }
        this.playsDone++;
        if (nextGame == 0L) {
            this.closeRecordStore();
            if (this.findNextGame(this.userTeam) == 0L) {
                // An empty bracket means the regular season is still running. A maxDay of 0 means
                // no team has an unplayed game left.
                if (this.playoffBracket[0][0][0] == -1) {
                    int maxDay = this.maxDayScheduled();
                    if (maxDay == 0) {
                        this.scheduleNextRound();
                    } else {
                        this.selectGame(maxDay + 1);
                    }
                } else if (this.champion == -1) {
                    this.selectGame(this.currentDay + 7);
                }
            } else {
                this.resetSelection();
                if (app.getCurrentGroup() != null) {
                    app.getCurrentGroup().handleEvent(app.getCurrentGroup(), 184594741, null, -1);
                }
                app.setScoreLabel(app.getDefaultSecondaryLabel());
            }
        }
    }

    // Starts the playoffs after the regular season and shows the season message
    public final void scheduleNextRound() {
        AppNHL2007 app = AppNHL2007.instance;
        // The day moves 6 days past the end of the regular season before the playoffs are seeded.
        this.currentDay += 6; // break days
        boolean userQualified = this.seedPlayoffs();
        this.handleEvent(app.getCurrentGroup(), -20170, null, userQualified ? 1 : 0);
    }

    // Simulates one period for both teams
    private final void simulateDay(int currentPeriod) {
        AppNHL2007 app = AppNHL2007.instance;
        int seed = app.nextRandom();

        // Random shot factor (5..12) per side, scaled by the balance weights
        int r0Fix = ((seed & 7) + 5) << 12;
        seed >>= 4;
        int r1Fix = ((seed & 7) + 5) << 12;

        this.simRatings[0][0] += AppNHL2007.mulFixed(r0Fix, this.simWeights[0]) >> 12;
        this.simRatings[1][0] += AppNHL2007.mulFixed(r1Fix, this.simWeights[1]) >> 12;
        this.simStats[0][0] += this.simRatings[0][0];
        this.simStats[1][0] += this.simRatings[1][0];

        // Penalties, when enabled by gameFlags[11]
        if (app.settings[11] != 0) {
            for (int side = 0; side < 2; side++) {
                seed = app.nextRandom();
                // seed & 2 gives either 0 or 2 penalties.
                int penalties = seed & 2; // penalty count
                seed >>= 2;
                if (side == 1 && penalties > 0 && this.simRatings[13][0] >= 5) {
                    penalties--;
                }
                for (int penaltyLeft = 0; penaltyLeft < penalties; penaltyLeft++) {
                    int severityVal = seed & 7;
                    seed >>= 4;
                    // Severity 7 for the home side while under 5 minutes gives 5 minutes to both
                    // sides and uses up one more penalty. Severities 5-6 give 4 minutes, and
                    // anything else gives 2.
                    if (this.simRatings[12 + side][0] < 5 && severityVal == 7 && side == 0) {
                        this.simRatings[12][0] += 5; // five minutes to both sides
                        this.simRatings[13][0] += 5;
                        penalties--;
                    } else if (this.simRatings[12 + side][0] < 4 && severityVal >= 5 && severityVal <= 6) {
                        this.simRatings[12 + side][0] += 4;
                    } else {
                        this.simRatings[12 + side][0] += 2;
                    }
                }
            }
        }

        // Split the shots into power-play, short-handed and even-strength parts and derive goals from each
        for (int side = 0; side < 2; side++) {
            seed = app.nextRandom();  // one seed drives the goal divisors for this side
            int powerplay;
            int shorthandedPP;
            if (app.settings[11] != 0) {
                int bases = this.simRatings[0 + side][0];
                int halfPull;
                if (side == 0) {
                    // Each side's power-play share depends on the other side's penalty minutes
                    halfPull = AppNHL2007.mulFixed(bases << 12, AppNHL2007.divFixed(this.simRatings[13][0] << 12, 81920)) >> 12;
                } else {
                    halfPull = AppNHL2007.mulFixed(bases << 12, AppNHL2007.divFixed(this.simRatings[12][0] << 12, 81920)) >> 12;
                }
                powerplay = AppNHL2007.mulFixed(halfPull << 12, this.simWeights[2 + side]) >> 12;
                halfPull = AppNHL2007.mulFixed(powerplay << 12, this.simWeights[4 + side]) >> 12;
                // The short-handed count is the upper half of the product, rounded up. For
                // example, 3 gives 2.
                shorthandedPP = halfPull - (halfPull >> 1);
            } else {
                powerplay = 0;
                shorthandedPP = 0;
            }
            int evenShots = this.simRatings[0 + side][0] - powerplay - shorthandedPP;
            // Even-strength goals: even shots divided by 4..11
            int evenGoals = evenShots / ((seed & 7) + 4);
            this.simRatings[6 + side][0] = evenGoals;
            seed >>= 4;
            if (powerplay > 0) {
                int powerPlayGoals = powerplay / ((seed & 7) + 1);
                this.simRatings[8 + side][0] = powerPlayGoals;
                seed >>= 4;
            }
            if (shorthandedPP > 0) {
                int shortHandedGoals = shorthandedPP / ((seed & 7) + 1);
                this.simRatings[10 + side][0] = shortHandedGoals;
            }
            this.simStats[2 + side][0] += powerplay;  // add each to the game total
            this.simStats[4 + side][0] += shorthandedPP;
        }

        // From the third period on, more than one goal in the period is reduced to a single goal
        if (currentPeriod >= 3) {
            int awayGoals = this.simRatings[6][0] + this.simRatings[8][0] + this.simRatings[10][0];
            int homeGoals = this.simRatings[7][0] + this.simRatings[9][0] + this.simRatings[11][0];
            if (awayGoals + homeGoals > 1) {
                if (awayGoals > 1 && homeGoals == 0) {
                    this.resolveTie(this.simRatings[6], this.simRatings[8], this.simRatings[10]);
                } else if (homeGoals > 1 && awayGoals == 0) {
                    this.resolveTie(this.simRatings[7], this.simRatings[9], this.simRatings[11]);
                } else {
                    if (awayGoals == homeGoals) {
                        // The side with the higher shot weight wins the tie
                        if (this.simWeights[0] >= this.simWeights[1]) {
                            awayGoals++;
                        } else {
                            homeGoals++;
                        }
                    }
                    if (awayGoals > homeGoals) {
                        this.resolveTie(this.simRatings[6], this.simRatings[8], this.simRatings[10]);
                        this.simRatings[7][0] = 0;
                        this.simRatings[9][0] = 0;
                        this.simRatings[11][0] = 0;
                    } else if (homeGoals > awayGoals) {
                        this.resolveTie(this.simRatings[7], this.simRatings[9], this.simRatings[11]);
                        this.simRatings[6][0] = 0;
                        this.simRatings[8][0] = 0;
                        this.simRatings[10][0] = 0;
                    }
                }
            }
        }

        // Add the period's goals to the scores and the game totals
        for (int side = 0; side < 2; side++) {
            for (int sub = 0; sub < 3; sub++) {
                if (side == 0) {
                    this.homeTeam.score += this.simRatings[6 + (sub << 1)][0];
                } else {
                    this.awayTeam.score += this.simRatings[7 + (sub << 1)][0];
                }
                // Power-play and short-handed goals are added to the total goals in
                // simStats[6+side] as well as to their own slots.
                this.simStats[6 + side + (sub << 1)][0] += this.simRatings[6 + side + (sub << 1)][0];
                if (sub <= 0) continue;
                this.simStats[6 + side][0] = this.simStats[6 + side][0] + this.simRatings[6 + side + (sub << 1)][0];
            }
            this.simStats[12 + side][0] += this.simRatings[12 + side][0];
        }
    }

    // Computes per-category weights for both sides (shots, power play, short-handed)
    // and narrows the gap between the two sides of each category
    private final void balanceRatings() {
        for (int i = 0; i < 2; i++) {
            CoachingAi teamA = i == 0 ? this.homeTeam : this.awayTeam; // Home team = side 0, away team = side 1
            CoachingAi teamB = i == 0 ? this.awayTeam : this.homeTeam;

            for (int a = 0; a < 3; a++) {
                this.simWeights[i + (a << 1)] = computeRatingDiff(teamA, teamB, a);
            }
        }

        for (int i = 0; i < 3; i++) {
            int home = this.simWeights[0 + (i << 1)];
            int away = this.simWeights[1 + (i << 1)];
            if (home <= 0 || away <= 0) {
                continue;
            }
            
            // Use the inverse ratios and raise the lower one by three quarters of the difference
            this.simWeights[0 + (i << 1)] = AppNHL2007.divFixed(away, home);
            this.simWeights[1 + (i << 1)] = AppNHL2007.divFixed(home, away);
            int diff = (AppNHL2007.max(this.simWeights[0 + (i << 1)], this.simWeights[1 + (i << 1)]) -
                AppNHL2007.min(this.simWeights[0 + (i << 1)], this.simWeights[1 + (i << 1)])) * 3 >> 2;
            if (this.simWeights[0 + (i << 1)] < this.simWeights[1 + (i << 1)]) {
                this.simWeights[0 + (i << 1)] += diff;
            } else if (this.simWeights[0 + (i << 1)] > this.simWeights[1 + (i << 1)]) {
                this.simWeights[1 + (i << 1)] += diff;
            }
        }
    }
    
    // Computes a raw strength value of team1 against team2 for a given stat category
    // Used by balanceRatings
    private static final int computeRatingDiff(CoachingAi team1, CoachingAi team2, int index) {
        AppNHL2007 app = AppNHL2007.instance;
        int diff = 0;
        int total = 0;

        switch (index) {
            case 0:
                diff =
                    AppNHL2007.divFixed(team1.teamRatings[0] << 12, team2.teamRatings[0] << 12) +
                    AppNHL2007.divFixed(team1.teamRatings[1] << 12, team2.teamRatings[1] << 12) +
                    AppNHL2007.divFixed(team1.teamRatings[2] << 12, team2.teamRatings[2] << 12) +
                    AppNHL2007.divFixed(team1.teamRatings[1] << 12, team2.teamRatings[5] << 12) +
                    AppNHL2007.divFixed(team1.teamRatings[1] << 12,
                                   team2.teamRatings[2] + team2.teamRatings[5] >> 1 << 12);
                total = (team1.teamRatings[0] << 12) + (team1.teamRatings[1] << 12) + (team1.teamRatings[2] << 12);
                break;
            case 1:
                if (app.settings[11] != 0) {
                    diff =
                        AppNHL2007.divFixed(team1.teamRatings[0] << 12, team2.teamRatings[0] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[3] << 12, team2.teamRatings[4] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[2] << 12, team2.teamRatings[4] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[3] << 12, team2.teamRatings[5] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[3] << 12,
                                       team2.teamRatings[4] + team2.teamRatings[5] >> 1 << 12);
                    total = (team1.teamRatings[0] << 12) + (team1.teamRatings[3] << 12) + (team1.teamRatings[2] << 12);
                    break; // power-play
                }
                return 0; // no power-play weight when gameFlags[11] is off
            case 2:
                if (app.settings[11] != 0) {
                    diff =
                        AppNHL2007.divFixed(team1.teamRatings[0] << 12, team2.teamRatings[0] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[4] << 12, team2.teamRatings[3] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[2] << 12, team2.teamRatings[3] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[4] << 12, team2.teamRatings[5] << 12) +
                        AppNHL2007.divFixed(team1.teamRatings[4] << 12,
                                       team2.teamRatings[3] + team2.teamRatings[5] >> 1 << 12);
                    total = (team1.teamRatings[0] << 12) + (team1.teamRatings[4] << 12) + (team1.teamRatings[2] << 12);
                    break; // short-handed
                }
                return 0; // no short-handed weight when gameFlags[11] is off
            default:
                break;
        }
        // |diff + total| / total + |total / diff|
        return AppNHL2007.divFixed(AppNHL2007.absInt(diff + total), total)
                + AppNHL2007.absInt(AppNHL2007.divFixed(total, diff));
    }
    
    // Distributes one side's shots and goals over its line groups and players,
    // and credits points and plus-minus
    private final void simulatePlayers(boolean isHomeTeam) {
        AppNHL2007 app = AppNHL2007.instance;
        CoachingAi team = isHomeTeam ? this.homeTeam : this.awayTeam;
        CoachingAi opponent = !isHomeTeam ? this.homeTeam : this.awayTeam;
        int[] lineShots = new int[5];
        int[] lineGoals = new int[5];
        int[][] lineWeights = new int[5][6];
        int[][] array = new int[5][6];
        int[] playerShots = new int[5];
        int[] playerGoals = new int[5];
        int seed = app.nextRandom();
        int tag = isHomeTeam ? 0 : 1; // tag = 0 for home, 1 for away
        // Shares of the even-strength totals for the three lines (Q12)
        int[] defenseBalance = new int[] {1721, 1365, 1024};

        for (int line = 0; line < 5; line++) {
            // Weight every player of the group by vision, stamina and passing
            for (int index = 0; index < 5; index++) {
                array[line][index] = index;
                lineWeights[line][index] = (team.vision[team.slotTable[line][index]] >> 1) + (team.stamina[team.slotTable[line][index]] >> 2) + (team.passing[team.slotTable[line][index]] >> 2);
            }
            if (line < 3) {
                lineWeights[line][5] = 0;
            }
            array[line][5] = 5;
        }

        // Even-strength shots and goals of this side
        int shotsLeft = this.simStats[0 + tag][0] - this.simStats[2 + tag][0] - this.simStats[4 + tag][0];
        int valA = shotsLeft << 12;
        int goalsLeft = this.simStats[6 + tag][0] - this.simStats[8 + tag][0] - this.simStats[10 + tag][0];
        int valB = goalsLeft << 12;
        int group = AppNHL2007.min(2, app.nextRandom() & 3);

        for (int line = 0; line < 5; line++) {
            if (line < 3) {
                if (line > 0 && ++group >= 3) {
                    group = 0;
                }
                // Share of the totals, rounded up from two thirds
                lineShots[group] = AppNHL2007.mulFixed(valA, defenseBalance[line]) + 2730 >> 12;
                lineGoals[group] = AppNHL2007.mulFixed(valB, defenseBalance[line]) + 2730 >> 12;
                shotsLeft -= lineShots[group];
                if (shotsLeft < 0) {
                    lineShots[group] -= AppNHL2007.absInt(shotsLeft);
                }
                goalsLeft -= lineGoals[group];
                if (goalsLeft < 0) {
                    lineGoals[group] -= AppNHL2007.absInt(goalsLeft);
                }
            } else {
                // Group 3 takes the power-play totals, group 4 the short-handed ones
                group = line;
                if (line == 3) {
                    lineShots[3] = this.simStats[2 + tag][0];
                    lineGoals[3] = this.simStats[8 + tag][0];
                }
                if (line == 4) {
                    lineShots[4] = this.simStats[4 + tag][0];
                    lineGoals[4] = this.simStats[10 + tag][0];
                }
            }
            // Sort the players of this group by their combined weight
            AppNHL2007.sortIndices(lineWeights[group], array[group], 4, 1, 0);
            int shots = lineShots[group];
            int goals = lineGoals[group];
            for (int i9 = 0; i9 < 5; i9++) {
                playerShots[i9] = 0;
                playerGoals[i9] = 0;
            }

            // Round-robin distribution over the sorted players
            int rank = (seed & 3) % 5;
            seed >>= 2;
            // Each round gives one shot, plus one goal while goals remain, so goals can never
            // exceed shots.
            while (shots > 0 && goals >= 0) {
                playerShots[array[group][rank]]++;
                shots--;
                if (goals > 0) {
                    playerGoals[array[group][rank]]++;
                    goals--;
                }
                if (++rank >= 5) {
                    rank = 0;
                }
            }

            // Plus-minus for this group and a random group of the opponent
            if (group < 3) {
                // Only even-strength lines take a minus on the opponent's random line 0-2. The
                // short-handed line gets a plus with no matching minus, and the power-play line
                // gets nothing.
                addPlusMinus(opponent, AppNHL2007.min(2, seed & 3), 0, lineGoals[group]);
                addPlusMinus(team, group, lineGoals[group], 0);
            } else if (group == 4) {
                addPlusMinus(team, group, lineGoals[group], 0);
            }
            for (int j = 0; j < 5; j++) {
                int player = team.slotTable[group][array[group][j]];
                // Each goal gives up to two other players a point in rating slot 3
                seed = app.nextRandom();
                int goal = 0;
                while (goal < playerGoals[array[group][j]]) {
                    int lineAssignment;
                    // Each goal gives 0, 1 or 2 other players of the line a point in rating 3. The
                    // 16 outcomes split as 5, 6 and 5.
                    if ((seed & 15) < 5) {
                        lineAssignment = 0;
                    } else if ((seed & 15) >= 5 && (seed & 15) < 11) {
                        lineAssignment = 1;
                    } else {
                        lineAssignment = 2;
                    }
                    int thirdDefenseAllotted0 = 0;
                    while (lineAssignment > 0) {
                        if (thirdDefenseAllotted0 == j) {
                            ++thirdDefenseAllotted0;
                        }
                        if (thirdDefenseAllotted0 > 5) {
                            thirdDefenseAllotted0 = 0;
                        }
                        int mate = team.slotTable[group][array[group][thirdDefenseAllotted0]];
                        team.stats[mate][3]++;
                        lineAssignment--;
                        thirdDefenseAllotted0++;
                    }
                    if (seed >> 4 <= 0) {
                        seed = app.nextRandom();
                    }
                    goal++;
                }
                team.stats[player][5] += (short)playerShots[array[group][j]];
                team.stats[player][0] += (short)playerGoals[array[group][j]];
                if (group == 3) {
                    team.stats[player][1] += (short)playerGoals[array[group][j]];
                } else if (group == 4) {
                    team.stats[player][2] += (short)playerGoals[array[group][j]];
                }
            }
        }
    }
    
    // Adds (plusMinusDiff - minusDiff) to the plus-minus rating of the five players of a line group
    private static final void addPlusMinus(CoachingAi team, int line, int plusMinusDiff, int minusDiff) {
        for (int i = 0; i < 5; i++) {
            team.stats[team.slotTable[line][i]][7] += (short)(plusMinusDiff - minusDiff);
        }
    }
    
    // Hands the side's penalty minutes to players ranked by tackle and speed
    // and adds them to rating slot 4
    private final void addPenalties(boolean isHomeTeam) {
        AppNHL2007 app = AppNHL2007.instance;
        CoachingAi team = isHomeTeam ? this.homeTeam : this.awayTeam;
        int overflowPenalties = isHomeTeam ? this.simStats[12][0] : this.simStats[13][0];
        int[] sortedVals = new int[16];
        int[] order = new int[16];
        for (int line = 0; line < team.playbook.count; line++) {
            order[line] = line;
            sortedVals[line] = AppNHL2007.mulFixed(team.tackle[line] * 100, 3277) + AppNHL2007.mulFixed(team.speed[line] * 100, 819);
        }
        AppNHL2007.sortIndices(sortedVals, order, 15, 1, 0);

        int line0 = (app.nextRandom() & 255) % 4;
        while (overflowPenalties > 0) {
            int periodIdx = order[line0];
            if (overflowPenalties >= 8) {
                overflowPenalties -= 5;
                team.stats[periodIdx][4] += 5;
            } else if (overflowPenalties > 6) {
                overflowPenalties -= 4;
                team.stats[periodIdx][4] += 4;
            } else {
                overflowPenalties -= 2;
                team.stats[periodIdx][4] += 2;
            }
            if (overflowPenalties < 0) {
                team.stats[periodIdx][4]++;
            }
            if (--line0 >= 0) continue;
            line0 = 7;
        }
    }
    
    // Splits a random per-game number of faceoffs (at least 5) between both sides by their shot
    // weights and credits them through creditFaceoffs
    private final void assignFaceoffs() {
        AppNHL2007 app = AppNHL2007.instance;
        int seed = app.nextRandom();
        int faceoffs = AppNHL2007.max(5, (seed & 15) + (seed >> 4 & 15));
        int weightSum = this.simWeights[0] + this.simWeights[1];
        int awayWins = AppNHL2007.mulFixed(faceoffs << 12, AppNHL2007.divFixed(this.simWeights[1], weightSum)) >> 12;
        int homeWins = faceoffs - awayWins;
        this.homeTeam.teamCounters[0][5] += faceoffs;
        this.awayTeam.teamCounters[0][5] += faceoffs;
        this.homeTeam.teamCounters[0][6] += homeWins;
        this.awayTeam.teamCounters[0][6] += awayWins;
        creditFaceoffs(this.homeTeam, homeWins, faceoffs);
        creditFaceoffs(this.awayTeam, awayWins, faceoffs);
    }
    
    // Credits the faceoffs to the first player of the first three line groups in turn (slot 8),
    // the side's wins also to slot 9
    private static final void creditFaceoffs(CoachingAi team, int wins, int faceoffs) {
        int slot = 0;
        int winsLeft = wins;

        for (int i = faceoffs; i > 0; i--) {
            team.stats[team.slotTable[slot][0]][8]++;
            if (winsLeft > 0) {
                team.stats[team.slotTable[slot][0]][9]++;
                winsLeft--;
            }
            if (++slot < 3) continue;  // cycles through the first three groups
            slot = 0;
        }
    }

    // Keeps a single goal in the largest of the three categories (the first one on ties)
    private static final void resolveTie(int[] home, int[] away, int[] neutral) {
        if (away[0] > home[0] && away[0] >= neutral[0]) {
            home[0] = 0;
            away[0] = 1;
            neutral[0] = 0;
        } else if (neutral[0] > home[0] && neutral[0] > away[0]) {
            home[0] = 0;
            away[0] = 0;
            neutral[0] = 1;
        } else {
            home[0] = 1;
            away[0] = 0;
            neutral[0] = 0;
        }
    }
    
    // Adds a game on the given day with teamIdx1 at home and teamIdx2 away, in the first free slots of both
    public final void linkGame(int teamIdx1, int teamIdx2, int day) {
        int homeSlot = 0;
        int awaySlot = 0;

        for (homeSlot = 0; this.matchupsA[teamIdx1][homeSlot] != 0; homeSlot++) {}
        for (awaySlot = 0; this.matchupsA[teamIdx2][awaySlot] != 0; awaySlot++) {}

        // Away entry: bit0=1, bits 1-5 = home team index, bits 6-12 = home slot
        int awayPacked = 1 << 0 | (teamIdx1 & 31) << 1 | (homeSlot & 127) << 6;
        // Home entry: bit0=0, bits 1-5 = away team index, bits 6-12 = away slot, bits 23-31 = day+2
        int homePacked = 0 | (teamIdx2 & 31) << 1 | (awaySlot & 127) << 6 | (day + 2 & 511) << 23;
        this.matchupsA[teamIdx1][homeSlot] = homePacked;
        this.matchupsA[teamIdx2][awaySlot] = awayPacked;
    }
    
    // Seeds the given playoff round from the teams that won their series and schedules the new series
    private final boolean seedRound(int nextRound) {
        boolean found = false;
        AppNHL2007 app = AppNHL2007.instance;
        int teamCount = 32;
        int half = teamCount >> 1;
        int winsNeeded = (this.seriesLength >> 1) + 1;
        int[] sample1 = new int[teamCount];
        int[] sample2 = new int[teamCount];
        for (int i = 0; i < teamCount; i++) {
            sample1[i] = -1;
            sample2[i] = -1;
        }
        this.computeStandings();

        int i;
        // First phase: place the teams in standings order, division leaders first (sample2 marks the leaders)
        for (i = 0; i < app.teamCount; i++) {
            int slot = this.teams[this.standings[i][0]].slot;
            if (slot >= app.divisionCount >> 1) {
                slot = half + (slot - (app.divisionCount >> 1));
            }
            int idx;
            int j;
            if (sample2[slot] == -1) {
                sample2[slot] = this.standings[i][0];
                j = slot / half * half;
                idx = j + (app.divisionCount >> 1);
            } else {
                j = slot / half * half + (app.divisionCount >> 1);
                idx = j + (this.bracketWidth - (app.divisionCount >> 1));
            }
            while (j < idx) {
                if (sample1[j] == -1) {
                    sample1[j] = this.standings[i][0];
                    break;
                }
                j++;
            }
        }
        // Second phase: collect the teams still in the playoffs per conference half into sample2
        for (i = 0; i < teamCount; i++) {
            sample2[i] = -1;
        }

        int teamsPerseedsPlayoff = 0;
        for (i = 0; i < teamCount; i++) {
            int homeMask = 0;
            if (sample1[i] == -1) {
                continue;
            }
            if (this.teams[sample1[i]].slot >= app.divisionCount >> 1) {
                homeMask = half;
            }
            // Check if this team is eligible for this round's seeding
            if (this.teams[sample1[i]].spareA != winsNeeded && this.teams[sample1[i]].spareB != nextRound + 1) {
                continue;
            }
            for (int j = homeMask; j < homeMask + (half >> nextRound); j++) {
                if (sample2[j] != -1) continue;
                sample2[j] = sample1[i];
                teamsPerseedsPlayoff++;
                // Before the final, spareA briefly holds the seed position, so the better seed
                // (lower value) is home in the final.
                if (nextRound + 1 == 4) {
                    this.teams[sample1[i]].spareA = i;
                }
                break;
            }
        }

        // If a series is still open, nothing is seeded and false is returned.
        if (teamsPerseedsPlayoff != teamCount >> nextRound + 1) {
            return false;
        }

        // Pair the collected teams into the round's series
        for (i = 0; i < teamsPerseedsPlayoff >> 1; i++) {
            int homeSide;
            int awaySide;
            int idx2;
            int j;
            int firstDay;
            if (nextRound + 1 == 4) {
                // Final: the two conference winners, the better seed at home
                idx2 = 0;
                firstDay = this.currentDay + (i & 1 ^ 1);
                if (this.teams[sample2[0]].spareA < this.teams[sample2[half]].spareA) {
                    homeSide = sample2[0];
                    awaySide = sample2[half];
                } else {
                    homeSide = sample2[half];
                    awaySide = sample2[0];
                }
                this.playoffBracket[nextRound][idx2][0] = sample2[half];
                this.playoffBracket[nextRound][idx2][1] = sample2[0];
            } else {
                // Pairs within each half run best against worst. The second half (from index 16)
                // fills series 0..n/4-1 and the first half the series from 4, which matches the
                // layout used for round 0.
                if (i < teamsPerseedsPlayoff >> 2) {
                    j = half;
                    idx2 = i;
                    firstDay = this.currentDay + (i & 1 ^ 1);
                } else {
                    j = 0;
                    idx2 = i % (teamsPerseedsPlayoff >> 2) + (teamCount >> 3);
                    firstDay = this.currentDay + (i & 1);
                }

                homeSide = sample2[i % (teamsPerseedsPlayoff >> 2) + j];
                awaySide = sample2[(teamsPerseedsPlayoff >> 1) - i % (teamsPerseedsPlayoff >> 2) + j - 1];
                this.playoffBracket[nextRound][idx2][0] = homeSide;
                this.playoffBracket[nextRound][idx2][1] = awaySide;
            }
            // Only schedule if both teams have reached this round
            if (this.teams[awaySide].spareB != nextRound || this.teams[homeSide].spareB != nextRound) {
                continue;
            }
            this.scheduleSeries(homeSide, awaySide, firstDay);
            this.teams[homeSide].spareB = nextRound + 1;
            this.teams[awaySide].spareB = nextRound + 1;
            this.teams[homeSide].spareA = 0; // reset series wins so counting starts fresh for the new round
            this.teams[awaySide].spareA = 0;
            found = true;
        }
        return found;
    }
    
    // Schedules the opening games of a playoff series, two days apart
    private final void scheduleSeries(int teamIdx1, int teamIdx2, int day) {
        int currDay = day;
        int[] array = new int[2];
        switch (this.seriesLength) {
            case 3: {
                array[0] = 1;   // games hosted by team 1
                array[1] = 1;   // games hosted by team 2
                break;
            }
            case 5: {
                array[0] = 2;
                array[1] = 1;
                break;
            }
            case 7: {
                array[0] = 2;
                array[1] = 2;
                break;
            }
            default:
                break;
        }
        int court = 0;
        while (court < 2) {
            int gameCount = 0;
            while (gameCount < array[court]) {
                if ((court & 1) == 0) {
                    this.linkGame(teamIdx1, teamIdx2, currDay);
                } else {
                    this.linkGame(teamIdx2, teamIdx1, currDay);
                }
                currDay += 2;  // games spaced two days apart
                gameCount++;
            }
            court++;
        }
    }
    
    // After loading, seeds the playoff round that is ready and moves the current day on
    private void advanceSchedule() {
        int seededRounds = 0;
        boolean recalc = true;
        if (this.champion != -1 || this.userTeam == -1) {
            // Finished season, or no user team whose games and round decide the advance
            return;
        }
        if (this.findNextGame(this.userTeam) != 0L && this.playoffBracket[0][0][0] == -1) {
            // Regular season still running
            return;
        }

        // Count the rounds whose series are all filled
        for (int round = 0; round < 4; round++) {
            int[][] record = this.playoffBracket[round];
            int gamesNeeded = 1 << 3 - round;
            int found = 0;
            for (int series = 0; series < 8; series++) {
                if (record[series][0] != -1 && record[series][1] != -1 && this.teams[record[series][0]].spareB > round && this.teams[record[series][1]].spareB > round) {
                    found++;
                } else if (round == 3 && this.playoffBracket[round][0][0] != -1 && this.playoffBracket[round][4][0] != -1
                        && this.teams[this.playoffBracket[round][0][0]].spareB > round && this.teams[this.playoffBracket[round][4][0]].spareB > round) {
                    found++;
                }
            }
            if (found < gamesNeeded) {
                break;
            }
            seededRounds = round + 1;
        }

        boolean seeded;
        if (seededRounds == 0) {
            this.seedPlayoffs();
            seeded = true;
            if (this.teams[this.userTeam].spareB == 1) {
                recalc = false;
            }
        } else {
            seeded = this.seedRound(seededRounds);
            if (this.teams[this.userTeam].spareB == this.roundIndex) {
                recalc = false;
            }
        }

        // If seeding succeeded, write the round records
        if (seeded) {
            this.beginRound();
        }
        if (recalc) {
            this.currentDay += (this.seriesLength << 1) + 4;
        } else {
            this.currentDay += 3 * this.seriesLength;
        }
    }

    // True if the team has no unplayed game left or its next game is on or after the threshold day
    public final boolean isBelowThreshold(int teamIdx) {
        long nextGame = this.findNextGame(teamIdx);
        return ((int)(nextGame >> 55) & 511) >= this.threshold || nextGame == 0L;
    }

    // True if the user's last played game was on or before the threshold day
    // and the given day is on or after it
    public final boolean userOnLastGame(int nextGame) {
        int numMatchups = this.countGamesFor(this.userTeam) - 1;
        if (numMatchups == -1) {
            return false;
        }
        long value;
        if ((this.matchupsA[this.userTeam][numMatchups] & 1) == 0) {
            value = this.matchupsA[this.userTeam][numMatchups];
        } else {
            value = this.matchupsA[this.matchupsA[this.userTeam][numMatchups] >> 1 & 31][this.matchupsA[this.userTeam][numMatchups] >> 6 & 127];
        }
        return ((int)(value >> 23) & 511) <= this.threshold && nextGame >= this.threshold;
    }

    // True if the user's next game is the first one on or after the threshold day
    public final boolean isUserPlayoffBound() {
        int numMatchups = this.countGamesFor(this.userTeam);
        if (numMatchups == 0) {
            return false;
        }

        long value = (this.matchupsA[this.userTeam][numMatchups] & 1) == 0
                ? this.matchupsA[this.userTeam][numMatchups]
                : (this.matchupsA[this.matchupsA[this.userTeam][numMatchups] >> 1 & 31][this.matchupsA[this.userTeam][numMatchups] >> 6 & 127]);
        return this.userOnLastGame((int)(value >> 23) & 511);
    }
    
    // Starts the auto-sim and simulates up to the threshold day
    public final void resumeAfterPause() {
        this.pendingAction = 0;
        this.selectGame(this.threshold);
        this.flags |= 8192;
    }
    
    // Shows dialog 339 with options 340 and 341
    public final void showAwardDialog(SceneGroup group) {
        AppNHL2007 app = AppNHL2007.instance;
        Menu menu = new Menu(339, null, group);
        if (menu != null) {
            menu.addLabelById(340, 10);
            menu.addLabelById(341, 11);
            app.addActor(menu);
        }
    }

    // Counts the played games at the start of a team's schedule (index of its first unplayed game)
    public final int countGamesFor(int teamIdx) {
        boolean played = true;
        int cnt;

        for (cnt = 0; played && cnt < 110; cnt++) {
            // A home entry is resolved through the linked away entry, which holds the played flag
            int gameEntry = this.matchupsA[teamIdx][cnt];
            if ((gameEntry & 1) == 0) {
                int teamIdAway = gameEntry >> 1 & 31;
                int awaySlot = gameEntry >> 6 & 127;
                gameEntry = this.matchupsA[teamIdAway][awaySlot];
            }
            played = (gameEntry >> 23 & 1) == 1;
        }
        return --cnt;
    }
    
    // Ends the auto-sim and releases the merged team in slot 30
    private final void clearSelection() {
        this.pendingAction = -1;
        if (this.teams[30] != null) {
            this.teams[30].handleEvent(this.teams[30], 98765432, null, 0);  // tear down
            this.teams[30] = null;
        }
    }
    
    // Advances the auto-sim by one step: merges one team per call into slot 30 when it shares the
    // user's group, then checks whether the user's team code is in the merged table
    private final void updateAutoSim() {
        AppNHL2007 app = AppNHL2007.instance;
        int candidate = 0;
        if (this.pendingAction < 90) {
            candidate = this.pendingAction / 3;  // one team per three steps
            int userConference = this.divisionConference[this.teams[this.userTeam].slot];
            if (userConference == this.divisionConference[this.teams[candidate].slot]) {
                this.teams[30] = app.mergeAllStars(this.teams[30], this.teams[candidate], userConference);
            }
            this.pendingAction += 3;
        } else {
            candidate = 0;
            for (int i = 0; candidate == 0 && i < 16; i++) {
                if (this.teams[30].playbook.header[i][0] == this.teams[this.userTeam].teamCode[0]
                        && this.teams[30].playbook.header[i][1] == this.teams[this.userTeam].teamCode[1]
                        && (this.teams[30].playbook.header[i][2] == this.teams[this.userTeam].teamCode[2]
                            || this.teams[30].playbook.header[i][2] == 0)) {
                    candidate = 1;
                }
            }
            if (candidate != 0) {
                this.flags |= 4096;
            } else {
                this.flags &= -4097;
            }
            this.pendingAction = 100;
        }

        // Auto-sim is complete
        if (this.pendingAction != 100) {
            return;
        }
        this.clearSelection();
        this.flags |= 2048; // no further auto-sim
    }
}
