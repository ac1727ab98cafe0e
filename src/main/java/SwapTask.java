/*
 * Shows a scoreboard panel comparing two teams' goals per period, with period, clock and up to
 * three player lines. init splits each team's packed byte scores into per-slot increments and
 * running totals; handleEvent uses them when each child item is announced with event 301, choosing
 * the item's text by its stateA and hiding it by clearing bit 2 of its flags. Items 41 and 42 give
 * the panel rectangle that paint draws under the children, and which of them applies depends on
 * whether setTargets ran before the items were announced. While active, event 1 calls tickPeriod
 * on a running match, and event 4 with either of two codes pops the screen.
 */
import javax.microedition.lcdui.Graphics;

public class SwapTask extends ScreenBase {
    /**
     * Panel rectangle in whole pixels, taken from item 41 or 42 and drawn by paint.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private int limit;
    /**
     * Highest slot index read from packedScores; also the number shown by items 8 and 80, and with
     * flag 16384 the first column to hide.
     */
    private int maxSlots;
    private boolean active;
    private int[] offsetsA = new int[4];
    private int[] offsetsB = new int[4];
    /**
     * Goals of the first three slots only; slot 3 stays apart in offsetsA[3] and offsetsB[3].
     */
    private int totalA;
    private int totalB;
    /**
     * Set by setTargets; picks the layout with item 41 and the player items 40 and 50..79 instead
     * of item 42.
     */
    private boolean fixed;
    /**
     * Three player references set by setTargets; without the sign bit a value indexes team B's
     * playbook text.
     */
    private int[] targets = new int[3];
    private WordWrapText[] itemsA = new WordWrapText[3];
    private WordWrapText[] itemsB = new WordWrapText[3];
    private CoachingAi teamA;
    private CoachingAi teamB;

    public SwapTask(CoachingAi coachingAi, CoachingAi coachingAi2, int period, boolean tick, int bounds) {
        super(2728024);
        init(coachingAi, coachingAi2, period, tick, bounds);
    }

    /**
     * Uses period as the slot bound too, so maxSlots equals limit.
     */
    public SwapTask(CoachingAi coachingAi, CoachingAi coachingAi2, int period, boolean tick) {
        super(2728024);
        init(coachingAi, coachingAi2, period, tick, period);
    }

    public boolean handleEvent(Sprite2 sender, int eventType, Object payload, int eventData) {
        AppNHL2007 instance = AppNHL2007.instance;
        switch (eventType) {
            case 4:
                // Any other code for event 4 is not handled here and only reaches the superclass.
                if (eventData == 4128 || eventData == 524288) {
                    instance.popActor();
                }
                break;

            case 1:
                // Only an active screen drives the clock, and never after the match has finished.
                if (active) {
                    MatchScene matchState = instance.match;
                    if (matchState != null && !matchState.finished) {
                        matchState.tickPeriod();
                    }
                }
                break;
            case 301:
                Sprite2 item = (Sprite2) payload;
                int stateId = item.stateA;
                // With no match the scores are treated as final.
                boolean isMatchFinished = true;
                boolean scoreChanged = false;
                int extraGoalsA = 0;
                int extraGoalsB = 0;
                if (instance.match != null) {
                    isMatchFinished = instance.match.finished;
                }
                if (isMatchFinished) {
                    // Goals not covered by the four slots; example: score 5 with a three-slot
                    // total of 3 and 1 in slot 3 gives 1, which sets scoreChanged.
                    extraGoalsA = teamA.score - (totalA + offsetsA[3]);
                    extraGoalsB = teamB.score - (totalB + offsetsB[3]);
                    scoreChanged = !(extraGoalsA <= 0 && extraGoalsB <= 0);
                }
                // Items 1..6 are column headings: 1..4 the slots, 5 the column for goals beyond
                // them, shown only when scoreChanged, and 6 the one over the final score, shown
                // only once the match is over.
                if (stateId >= 1 && stateId <= 6) {
                    ((WordWrapText) payload).setBorder(1, 16777215);
                    if (stateId < 6) {
                        int period = stateId - 1;
                        if ((((flags & 16384) != 0) && period >= maxSlots)) {
                            item.flags &= ~2;
                        } else if (period != 3) {
                            if (period == 4) {
                                if (scoreChanged) {
                                    ((WordWrapText) payload).setBorder(1, 16777215);
                                } else {
                                    item.flags &= ~2;
                                }
                            }
                        } else if (teamA.score == totalA && teamB.score == totalB) {
                            item.flags &= ~2;
                        }
                    } else if (!isMatchFinished) {
                        item.flags &= ~2;
                    }
                } else if (stateId >= 10 && stateId <= 16) {
                    if (stateId == 10) {
                        ((WordWrapText) payload).setTextBytes(teamA.teamCode, false);
                        ((WordWrapText) payload).setBorder(1, 16777215);
                    } else if (stateId == 15) {
                        if (scoreChanged) {
                            ((WordWrapText) payload).setIntText(teamA.score - (totalA + offsetsA[3]));
                            ((WordWrapText) payload).setBorder(1, 16777215);
                        } else {
                            item.flags &= ~2;
                        }
                    } else if (stateId == 16) {
                        ((WordWrapText) payload).setIntText(teamA.score);
                        ((WordWrapText) payload).setBorder(1, 16777215);
                        if (!isMatchFinished) {
                            item.flags &= ~2;
                        }
                    } else {
                        int scoreIdx = stateId - 11;
                        if ((((flags & 16384) != 0) && scoreIdx >= maxSlots)) {
                            item.flags &= ~2;
                        } else if (scoreIdx == 3 && teamA.score == totalA && teamB.score == totalB) {
                            item.flags &= ~2;
                        } else {
                            ((WordWrapText) payload).setIntText(offsetsA[scoreIdx]);
                            ((WordWrapText) payload).setBorder(1, 16777215);
                        }
                    }
                } else if (stateId >= 20 && stateId <= 26) {
                    if (stateId == 20) {
                        ((WordWrapText) payload).setTextBytes(teamB.teamCode, false);
                        ((WordWrapText) payload).setBorder(1, 16777215);
                    } else if (stateId == 25) {
                        if (scoreChanged) {
                            ((WordWrapText) payload).setIntText(teamB.score - (totalB + offsetsB[3]));
                            ((WordWrapText) payload).setBorder(1, 16777215);
                        } else {
                            item.flags &= ~2;
                        }
                    } else if (stateId == 26) {
                        ((WordWrapText) payload).setIntText(teamB.score);
                        ((WordWrapText) payload).setBorder(1, 16777215);
                        if (!isMatchFinished) {
                            item.flags &= ~2;
                        }
                    } else {
                        int scoreIdx = stateId - 21;
                        if ((((flags & 16384) != 0) && scoreIdx >= maxSlots)) {
                            item.flags &= ~2;
                        } else if (scoreIdx == 3 && teamA.score == totalA && teamB.score == totalB) {
                            item.flags &= ~2;
                        } else {
                            ((WordWrapText) payload).setIntText(offsetsB[scoreIdx]);
                            ((WordWrapText) payload).setBorder(1, 16777215);
                        }
                    }
                } else if (stateId == 42) {
                    // Item bounds are 12-bit fixed point; the shift keeps whole pixels for
                    // drawPanel.
                    if (!fixed) {
                        clipX = item.x >> 12;
                        clipY = item.y >> 12;
                        clipW = item.getWidth() >> 12;
                        clipH = item.getHeight() >> 12;
                    } else {
                        item.flags &= ~2;
                    }
                } else if (stateId == 41) {
                    if (fixed) {
                        clipX = item.x >> 12;
                        clipY = item.y >> 12;
                        clipW = item.getWidth() >> 12;
                        clipH = item.getHeight() >> 12;
                    } else {
                        item.flags &= ~2;
                    }
                } else if ((stateId >= 50 && stateId < 80) || stateId == 40) {
                    if (fixed) {
                        int targetIdx;
                        // the sign bit of a target marks a player of team A
                        if (stateId >= 60 && stateId < 70) {
                            targetIdx = stateId - 60;
                            if ((targets[targetIdx] & 0x80000000) != 0) {
                                ((WordWrapText) payload).setTextBytes(teamA.playbook.extra[(targets[targetIdx] ^ 0x80000000)], false);
                            } else {
                                ((WordWrapText) payload).setTextBytes(teamB.playbook.extra[(targets[targetIdx])], false);
                            }
                        } else if (stateId >= 70 && stateId < 80) {
                            targetIdx = stateId - 70;
                            if ((targets[targetIdx] & 0x80000000) != 0) {
                                ((WordWrapText) payload).setTextBytes(teamA.teamCode, false);
                            } else {
                                ((WordWrapText) payload).setTextBytes(teamB.teamCode, false);
                            }
                        }
                    } else {
                        item.flags &= ~2;
                    }
                } else if (stateId == 80) {
                    MatchScene matchState = instance.match;
                    // With flag 32768 set, a fixed text is shown; otherwise inactive screens, and
                    // screens with no match, hide this item.
                    if (!active || matchState == null || ((flags & 32768) != 0)) {
                        if ((flags & 32768) != 0) {
                            ((WordWrapText) payload).setTextResource(207);
                        } else {
                            item.flags &= ~2;
                        }
                    } else {
                        byte[] periodText;
                        if (matchState.finished) {
                            periodText = AppNHL2007.loadString(65);
                        } else if (matchState.period == 5 && instance.settings[10] != 0) {
                            periodText = AppNHL2007.loadString(351);
                        } else {
                            byte[] periodNum = null;
                            // Below 4 the slot number is printed; otherwise the overtime text
                            // (128) is printed.
                            if (maxSlots < 4) {
                                periodNum = AppNHL2007.itoa(maxSlots);
                            } else {
                                periodNum = AppNHL2007.loadString(128);
                            }
                            // (char) 37 is '%', the marker in template 352 that receives the
                            // number or text; the inserted bytes are freed once the result is
                            // built.
                            periodText = AppNHL2007.insertText(352, periodNum, (char) 37);
                            AppNHL2007.freeCString(periodNum);
                        }
                        ((WordWrapText) payload).setTextBytes(periodText, true);
                    }
                } else if (stateId >= 7 && stateId <= 9) {
                    // Items 7..9 show the slot and clock only on an inactive screen without flag
                    // 32768.
                    if (active || ((flags & 32768) != 0)) {
                        item.flags &= ~2;
                    } else if (stateId == 8) {
                        if (maxSlots < 4) {
                            ((WordWrapText) payload).setIntText(maxSlots);
                        } else {
                            ((WordWrapText) payload).setTextResource(128);
                        }
                    } else if (stateId == 9) {
                        MatchScene matchState = instance.match;
                        int minutes = 0;
                        int sec = 0;
                        // periodClock is 12-bit fixed point; a missing match or a clock at or
                        // below zero shows as 0 minutes and 0 seconds.
                        int clock = matchState != null ? (matchState.periodClock >> 12) : 0;
                        if (clock > 0) {
                            minutes = clock / 60;
                            sec = clock % 60;
                        }
                        byte[] secText = null;
                        // Seconds under ten go through template 283; example: a clock of 125 gives
                        // minutes 2 and sec 5, which takes this branch.
                        if (sec < 10) {
                            byte[] prefix = AppNHL2007.itoa(sec);
                            secText = AppNHL2007.insertText(283, prefix, (char) 37);
                            AppNHL2007.freeCString(prefix);
                        } else {
                            secText = AppNHL2007.itoa(sec);
                        }
                        byte[] minutesText = AppNHL2007.itoa(minutes);
                        byte[] sepText = null;
                        sepText = AppNHL2007.loadString(282);
                        // The clock text is built as minutes, separator string 282, then the
                        // seconds text.
                        minutesText = AppNHL2007.concatStrings(minutesText, sepText, true);
                        byte[] clockText = AppNHL2007.concatStrings(minutesText, secText, true);
                        ((WordWrapText) payload).setTextBytes(clockText, true);
                    }
                }
                break;
        }
        // Every event, handled here or not, also reaches the superclass.
        return super.handleEvent(sender, eventType, payload, eventData);
    }

    @Override
    public void paint(Graphics g) {
        // The panel is drawn first so the children painted by super sit on top of it.
        AppNHL2007.instance.drawPanel(g, clipX, clipY, clipW, clipH, true);
        super.paint(g);
    }

    private final void init(CoachingAi coachingAi, CoachingAi coachingAi2, int period, boolean tick, int bounds) {
        // With either team missing nothing is set, not even flag 2048.
        if (coachingAi == null || coachingAi2 == null) {
            return;
        }
        this.teamA = coachingAi;
        this.teamB = coachingAi2;
        limit = period;
        maxSlots = bounds;
        active = tick;
        fixed = false;
        totalA = 0;
        totalB = 0;
        int index = 0;
        // per-period scores are packed one byte each; keep the per-period increase
        while (index < 4) {
            // Slots beyond bounds read as zero and max keeps each increment from going negative;
            // example: bytes 1, 3, 3, 4 with bounds 3 give offsets 1, 2, 0, 1 and a total of 3,
            // slot 3 not added.
            if (index <= bounds) {
                offsetsA[index] = AppNHL2007.max(0, ((teamA.packedScores >> (index << 3)) & 255) - totalA);
                offsetsB[index] = AppNHL2007.max(0, ((teamB.packedScores >> (index << 3)) & 255) - totalB);
            } else {
                offsetsA[index] = 0;
                offsetsB[index] = 0;
            }
            if (index < 3) {
                totalA += offsetsA[index];
                totalB += offsetsB[index];
            }
            index++;
        }
        flags |= 2048;
    }

    /**
     * values needs at least three elements; null leaves fixed false. Call this before the items
     * are announced with event 301, since the layout checks read fixed then.
     */
    public final void setTargets(int[] values) {
        if (values != null) {
            for (int i = 0; i < 3; i++) {
                targets[i] = values[i];
            }
            fixed = true;
        }
    }
}
