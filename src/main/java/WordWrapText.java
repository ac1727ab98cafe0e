/*
 * A sprite holding a zero-terminated byte text that it lays out into lines with a bitmap font,
 * paints glyph by glyph, and can edit through multi-tap key entry. Every setter ends in
 * setTextBytes, which copies and measures the text and calls wrapText; the editing methods change
 * the buffer in place and rewrap. wrapText or layoutText fill the line breaks and widths that
 * paint reads, either as the lineEnds and lineWidths arrays or, when those are null, as the single
 * fields lastLineEnd and lineWidth. For entry, handleEvent inserts or cycles a pending character
 * at the cursor and restarts holdTimer, and update commits that character by moving the cursor
 * once the timer runs out.
 */
import javax.microedition.lcdui.Graphics;

public class WordWrapText extends Sprite2 {

    // Text data
    public Sprite font;             // font sprite
    public byte[] text;             // text content (null-terminated)
    /**
     * Characters before the terminator; wrapping, painting and editing use this count, not
     * text.length.
     */
    public int textLength;
    /**
     * lineEnds[k] is the index where the next line starts (one past the break character) and the
     * last entry equals textLength; paint starts a new line when its index matches.
     */
    public short[] lineEnds;        // line break positions
    public short lastLineEnd;
    /**
     * Pixel width of each line with the trailing advance removed and floored at 0; paint uses it
     * for center and right alignment.
     */
    public short[] lineWidths;
    /**
     * Used only when lineWidths is null, it holds the width of the last line measured and serves
     * every line in paint.
     */
    public short lineWidth;
    public int lineCount;

    // Rendering state
    public int scrollX;
    public int scrollY;
    /**
     * Only setTextResource stores a real id here; every other setter resets it to -1, so the next
     * setTextResource call reloads.
     */
    public int cachedKey = -1;      // resource ID
    public int letterSpacing;       // extra spacing between characters
    public int textColor;

    // Input state
    public int cursor;
    /**
     * Time left, in update's dt units, before the pending character is committed; each accepted
     * key press sets it to 2000.
     */
    public int holdTimer;
    /**
     * Key mask of the character being cycled, or -1 when nothing is pending.
     */
    public int heldKey;
    public int repeatIndex;
    /**
     * Zero or less means no length limit.
     */
    public int maxLength;

    // Layout
    public int hAlign;              // 0=left, 1=center, 2=right
    public int vAlign;
    public int borderWidth;
    public int borderColor;
    /**
     * RGB fill painted behind the text; 0 means no fill.
     */
    public int fillColor;

    // ── Constructors ─────────────────────────────────────────────

    public WordWrapText() {
        this(AppNHL2007.instance.defaultFont, false);
    }

    public WordWrapText(Sprite font) {
        this(font, false);
    }

    public WordWrapText(Sprite font, boolean computeWidths) {
        init(font, computeWidths);
    }

    public void init(Sprite font, boolean computeWidths) {
        this.font = font;
        this.textColor = 0xffffff;
        this.heldKey = -1;
        this.flags |= 0x002;
        if (computeWidths) {
            // Each array has 256 slots, one per line.
            this.lineEnds = new short[256];
            this.lineWidths = new short[256];
        }
    }

    // ── Text setters (convert to byte arrays internally) ─────────

    public void setText(String text, boolean preserveExisting) {
        // clearSource true makes setTextBytes release the buffer from toCString once copied.
        setTextBytes(AppNHL2007.toCString(text), true);
        cachedKey = -1;
    }

    public void setIntText(int value) {
        // Flag 0x040 makes digits 0..9 use a text resource instead, numbered value + 3, so 7 uses
        // resource 10.
        if ((flags & 0x040) != 0 && value < 10 && value >= 0) {
            // Small values use their stored text resource
            setTextResource(value + 3);
        } else {
            setTextBytes(AppNHL2007.itoa(value), true);
        }
        // This also clears the cachedKey that setTextResource just stored.
        cachedKey = -1;
    }

    public void setFixedText(int fixedValue, int decimals) {
        if (decimals <= 0) {
            // The arithmetic shift rounds down, so -6144 (-1.5) shows as -2.
            setIntText(fixedValue >> 12);
            return;
        }
        if (decimals > 3) decimals = 3;
        // Both parts come from the magnitude, so fracRaw is in 0..4095; a negative value gets its
        // sign in front of the integer part below.
        int magnitude = fixedValue < 0 ? -fixedValue : fixedValue;
        int intPart = magnitude >> 12;
        int fracRaw = magnitude - (intPart << 12);
        // Example: -6144 with 2 decimals gives magnitude 6144, intPart 1, fracRaw 2048, fracScaled
        // 2048 * 100 / 4096 = 50 and finally "-1.50"; the division truncates, so fracRaw 4091
        // gives 99.
        int fracScaled = fracRaw * AppNHL2007.pow(10, decimals) / 4096;

        byte[] fracBytes = AppNHL2007.newCString(decimals);
        int pos = AppNHL2007.cstringLength(fracBytes);
        while (pos < decimals) { fracBytes[pos] = '0'; pos++; }
        fracBytes[pos] = 0;

        // Convert fracScaled to string byte array
        byte[] fracStr = AppNHL2007.itoa(fracScaled);
        int fracStrLen = 0;
        while (fracStr[fracStrLen] != 0) fracStrLen++;
        int i;
        // The digits are right-aligned after leading zeros, so two hundredths reads "02".
        for (i = 0; i < decimals - fracStrLen; i++) fracBytes[i] = '0';
        for (int j = 0; j < fracStrLen; j++, i++) fracBytes[i] = fracStr[j];
        AppNHL2007.freeCString(fracStr);

        byte[] dotBytes = AppNHL2007.newCString(2);
        dotBytes[0] = '.';
        dotBytes[1] = 0;

        byte[] intBytes = AppNHL2007.itoa(intPart);
        // The sign is added separately because intPart comes from the magnitude, so -2048 still
        // reads "-0.50".
        if (fixedValue < 0) intBytes = AppNHL2007.concatStrings(AppNHL2007.toCString("-"), intBytes, true);
        byte[] combined = AppNHL2007.concatStrings(AppNHL2007.concatStrings(intBytes, dotBytes, true), fracBytes, true);
        setTextBytes(combined, true);
        cachedKey = -1;
    }

    public void setTextResource(int resourceId) {
        if (resourceId != -1) {
            // The text is reloaded only when the id changes, but wrapText always runs so the
            // layout follows the current font and width.
            if (cachedKey != resourceId) {
                setTextBytes(AppNHL2007.loadString(resourceId), true);
            }
            // Re-wrap
            wrapText();
        } else {
            setTextBytes(null, true);
        }
        // This must come after setTextBytes, which resets cachedKey to -1.
        cachedKey = resourceId;
    }

    public void setTextBytes(byte[] bytes, boolean clearSource) {
        if (bytes != null) {
            AppNHL2007.freeCString(this.text);
            // The old buffer is freed and the new text is a duplicate, so this sprite keeps its
            // own copy.
            this.text = AppNHL2007.cstringDup(bytes);
            // With clearSource true the caller's buffer is released, so the caller must not use it
            // again; ReelPanel passes false for league team codes.
            if (clearSource) {
                AppNHL2007.freeCString(bytes);
            }
            this.textLength = AppNHL2007.cstringLength(this.text);
            wrapText();
        } else if (this.text != null) {
            AppNHL2007.freeCString(this.text);
            this.text = null;
            this.textLength = 0;
        }
        cachedKey = -1;
    }

    public final boolean hasLineWidths() {
        return lineWidths != null;
    }

    // ── Text editing ─────────────────────────────────────────────

    public void insertChar(int position, byte ch) {
        if (this.text != null) {
            // Clamping to 0..textLength means a position past the end appends.
            if (position < 0) position = 0;
            if (position > this.textLength) position = this.textLength;

            byte[] newBuf;
            // A full buffer is replaced by a larger one, built from the prefix, the new byte and
            // the suffix.
            if (this.textLength + 1 > this.text.length) {
                newBuf = AppNHL2007.newCString(this.textLength + 1);
                if (position > 0) {
                    System.arraycopy(this.text, 0, newBuf, 0, position);
                }
                newBuf[position] = ch;
                if (position < this.textLength) {
                    System.arraycopy(this.text, position, newBuf, position + 1, this.textLength - position);
                }
                AppNHL2007.freeCString(this.text);
                this.text = newBuf;
            } else {
                // Shift right in-place
                for (int i = this.textLength - 1; i >= position; --i) {
                    this.text[i + 1] = this.text[i];
                }
                this.text[position] = ch;
            }
            this.textLength++;
        } else {
            // With no text a one-character buffer is created.
            this.text = AppNHL2007.newCString(1);
            this.textLength = 1;
            this.text[0] = ch;
        }
        wrapText();
        cachedKey = -1;
    }

    public void setChar(int position, byte ch) {
        if (this.text != null) {
            if (position < 0) position = 0;
            // Clamped to the last character; on empty text the position becomes -1 and nothing
            // changes.
            if (position >= this.textLength) position = this.textLength - 1;
            if (position >= 0) {
                this.text[position] = ch;
                wrapText();
            }
        }
    }

    public void deleteChar(int position) {
        if (this.text != null) {
            // With one character or none the text is emptied whatever the position.
            if (this.textLength <= 1) {
                this.textLength = 0;
                this.text[0] = 0;
            } else {
                if (position < 0) position = 0;
                if (position >= this.textLength) position = this.textLength - 1;
                // Shift left
                for (int i = position + 1; i < this.textLength; ++i) {
                    this.text[i - 1] = this.text[i];
                }
                this.text[this.textLength - 1] = 0;
                this.textLength--;
            }
            wrapText();
        }
        cachedKey = -1;
    }

    // ── Setters ──────────────────────────────────────────────────

    public void setFont(Sprite font) {
        this.font = font;
        // Glyph advances depend on the font, so the lines are rebuilt.
        wrapText();
    }

    public void setOffset(int x, int y) {
        this.scrollX = x;
        if ((flags & 0x200) != 0) {
            int fontH = (this.font.height >> 12) + 1;
            int rem = y % fontH;
            y = (y < 0) ? (y - rem) : (y + rem);
        }
        this.scrollY = y;
    }

    public void setBorder(int width, int color) {
        this.borderWidth = width;
        this.borderColor = color;
        // Flag 0x100 makes paint draw the four border strips.
        this.flags |= 0x100;
    }

    // ── Core text wrapping ───────────────────────────────────────

    public void ensureLineBuffers() {
        if (this.lineEnds == null) this.lineEnds = new short[256];
        if (this.lineWidths == null) this.lineWidths = new short[256];
        wrapText();
    }

    /**
     * Word-wraps the current text to fit within the sprite width.
     * Breaks on spaces (0x20), uses '|' (0x7C) as forced break,
     * handles copyright sign (0xA9) as '^'.
     */
    public void wrapText() {
        // lineCount is reset first so every early return leaves zero lines.
        this.lineCount = 0;
        if (this.font == null || this.text == null) return;
        if (this.width < 16384) return; // width < 4 pixels in fixed-point

        int len = this.textLength;
        if (len == 0) return;

        int lineIdx = 0;
        short charXPos = 0;
        int breakIdx = -1;

        // Advance added after each glyph; each recorded width subtracts one of these to drop the
        // trailing gap.
        short minSpacing = (short) (this.font.pivotX + this.letterSpacing); // advance added after each char
        // The threshold adds one advance because the running position includes the trailing
        // advance; width 40 px with advance 1 gives 41.
        short maxWidth = (short) ((this.width >> 12) + minSpacing); // wrap threshold
        short spaceWidth = this.font.pivotY;                  // width of a space

        // First char of first line
        if (this.lineWidths != null) {
            this.lineWidths[lineIdx] = 0;
        } else {
            this.lineWidth = 0;
        }

        int i;
        for (i = 0; i < len; ++i) {
            short ch = (short) (this.text[i] & 0xFF);
            // Same remapping as paint, so the measured glyph is the drawn one.
            if (ch == 0xA9) ch = 0x5E;  // copyright to caret

            if (ch == 0x20) {
                // Space: allow break opportunity
                breakIdx = i;
                if (this.lineWidths != null) {
                    this.lineWidths[lineIdx] = (short) (charXPos - minSpacing);
                    if (this.lineWidths[lineIdx] < 0) this.lineWidths[lineIdx] = 0;
                } else {
                    this.lineWidth = (short) (charXPos - minSpacing);
                    if (this.lineWidth < 0) this.lineWidth = 0;
                }
                charXPos += minSpacing + spaceWidth;
            } else if (ch == 0x7C) {
                // Forced line break
                breakIdx = i;
                if (this.lineWidths != null) {
                    this.lineWidths[lineIdx] = (short) (charXPos - minSpacing);
                    if (this.lineWidths[lineIdx] < 0) this.lineWidths[lineIdx] = 0;
                } else {
                    this.lineWidth = (short) (charXPos - minSpacing);
                    if (this.lineWidth < 0) this.lineWidth = 0;
                }
                charXPos = maxWidth;
            } else {
                // Regular character - advance by frame width
                int frameW = this.font.getFrameWidth(ch, 0);
                charXPos += frameW + minSpacing;
            }

            // Check if we exceeded width
            if (charXPos >= maxWidth) {
                if (breakIdx == -1) {
                    // No break opportunity - skip ahead to the next break
                    int scan;
                    for (scan = i; scan < len; ++scan) {
                        if (this.text[scan] == 0x20 || this.text[scan] == 0x7C) break;
                    }
                    breakIdx = scan - 1; // Will advance i
                } else {
                    // Record line end and start new line
                    if (this.lineEnds != null) {
                        this.lineEnds[lineIdx] = (short) (breakIdx + 1);
                        lineIdx++;
                    } else {
                        this.lastLineEnd = (short) (breakIdx + 1);
                    }
                    charXPos = 0;
                }
                // The loop's increment resumes at the first character after the break.
                i = breakIdx;
                breakIdx = -1;
            }
        }

        // Record last line
        if (this.lineWidths != null) {
            this.lineWidths[lineIdx] = (short) (charXPos - minSpacing);
            if (this.lineWidths[lineIdx] < 0) this.lineWidths[lineIdx] = 0;
        } else {
            this.lineWidth = (short) (charXPos - minSpacing);
            if (this.lineWidth < 0) this.lineWidth = 0;
        }
        if (this.lineEnds != null) {
            // The final line ends at i, which equals textLength here.
            this.lineEnds[lineIdx] = (short) i;
        } else {
            this.lastLineEnd = (short) i;
        }
        this.lineCount = lineIdx + 1;
    }

    /**
     * Lays out the text without wrapping ('|' still breaks lines),
     * then resizes the sprite to fit the widest line and all lines.
     */
    public void layoutText() {
        if (this.font == null || this.text == null) return;
        int len = this.textLength;
        if (len == 0) return;

        int maxWidth = 0;
        int lineIdx = 0;
        int charX = 0;
        // Same per-character advance and space width as wrapText.
        int charWidth = this.letterSpacing + this.font.pivotX;
        byte spaceAdvance = this.font.pivotY;

        int i;
        for (i = 0; i < len; ++i) {
            if (this.text[i] == 0x20) {
                // Space
                charX += charWidth + spaceAdvance;
            } else if (this.text[i] == 0x7C) {
                // Line break
                if (maxWidth < charX - charWidth) maxWidth = charX - charWidth;
                if (this.lineWidths != null) {
                    this.lineWidths[lineIdx] = (short) (charX - charWidth);
                    if (this.lineWidths[lineIdx] < 0) this.lineWidths[lineIdx] = 0;
                } else {
                    this.lineWidth = (short) (charX - charWidth);
                    if (this.lineWidth < 0) this.lineWidth = 0;
                }
                if (this.lineEnds != null) {
                    this.lineEnds[lineIdx++] = (short) (i + 1);
                } else {
                    this.lastLineEnd = (short) (i + 1);
                }
                charX = 0;
            } else {
                int frameW = this.font.getFrameWidth(this.text[i] & 0xFF, 0);
                charX += frameW + charWidth;
            }
        }

        maxWidth = AppNHL2007.max(maxWidth, charX - charWidth);
        if (this.lineWidths != null) {
            this.lineWidths[lineIdx] = (short) (charX - charWidth);
            if (this.lineWidths[lineIdx] < 0) this.lineWidths[lineIdx] = 0;
        } else {
            this.lineWidth = (short) (charX - charWidth);
            if (this.lineWidth < 0) this.lineWidth = 0;
        }
        if (this.lineEnds != null) {
            this.lineEnds[lineIdx] = (short) i;
        } else {
            this.lastLineEnd = (short) i;
        }
        this.lineCount = lineIdx + 1;
        // Line height comes from the 'J' frame, as in paint.
        int lineH = this.font.getFrameHeight('J', 0);
        // The height includes a 1 px gap between lines, matching paint; two lines of 10 px give 21
        // px.
        setSize(maxWidth << 12, ((this.lineCount * lineH) + (this.lineCount - 1)) << 12, 0);
    }

    // ── Event handling (multi-tap text entry) ────────────────────

    @Override
    public boolean handleEvent(Sprite2 sender, int eventId, Object data, int key) {
        byte[] charSet = null;
        int charCount = 0;

        // Event 98765432 releases the text buffer and still passes the event on.
        if (eventId == 98765432) {
            // Reset
            AppNHL2007.freeCString(this.text);
        } else if (eventId == 4 && (this.flags & 0x080) != 0) {
            // Multi-tap character entry
            AppNHL2007 game = AppNHL2007.instance;
            // Keys arrive as bit masks. The ten digit bits each select a character set from
            // keyChars.
            switch (key) {
                case 1:     charSet = game.keyChars[0]; break;
                case 2:     charSet = game.keyChars[1]; break;
                case 4:     charSet = game.keyChars[2]; break;
                case 8:     charSet = game.keyChars[3]; break;
                case 16:    charSet = game.keyChars[4]; break;
                case 32:    charSet = game.keyChars[5]; break;
                case 64:    charSet = game.keyChars[6]; break;
                case 128:   charSet = game.keyChars[7]; break;
                case 256:   charSet = game.keyChars[8]; break;
                case 512:   charSet = game.keyChars[9]; break;
                // Left and right also drop any pending character, leaving it committed where it
                // is.
                case 16384: // right
                    cursor++;
                    this.heldKey = -1; this.repeatIndex = 0; this.holdTimer = 0;
                    break;
                case 8192:  // left
                    cursor--;
                    this.heldKey = -1; this.repeatIndex = 0; this.holdTimer = 0;
                    break;
                case 131072:
                case 262144: // back/delete
                    // If a character is pending, the cursor first steps past it, so the delete
                    // removes that character; pending 'A' at cursor 2 moves to 3, index 2 is
                    // deleted and the cursor is 2 again.
                    if (this.holdTimer > 0) {
                        cursor++;
                        this.heldKey = -1; this.repeatIndex = 0; this.holdTimer = 0;
                    }
                    if (cursor > 0) { cursor--; deleteChar(cursor); }
                    break;
            }

            // A full text still lets the same key cycle the pending character in place.
            if (charSet != null && (this.maxLength <= 0 || this.textLength < this.maxLength || this.heldKey == key)) {
                charCount = charSet.length;
            }

            if (charCount > 0) {
                // A different key first commits the pending character by moving the cursor past
                // it, then inserts the first character of its set; a full text inserts nothing.
                if (this.heldKey != key) {
                    if (this.maxLength <= 0 || this.textLength < this.maxLength) {
                        if (this.heldKey != -1) setCursor(cursor + 1);
                        this.heldKey = key;
                        this.repeatIndex = 0;
                        insertChar(cursor, charSet[this.repeatIndex]);
                    }
                } else {
                    // Repeating the key cycles the set in place; with "abc", three presses show
                    // 'c' and a fourth wraps to 'a'.
                    this.repeatIndex++;
                    if (this.repeatIndex >= charCount) this.repeatIndex = 0;
                    setChar(cursor, charSet[this.repeatIndex]);
                }
                // Each accepted press restarts the hold period.
                this.holdTimer = 2000;
            } else {
                // Any other key, including a new key on a full text, commits the pending
                // character.
                if (this.heldKey != -1) cursor++;
                this.heldKey = -1; this.repeatIndex = 0; this.holdTimer = 0;
            }
        }
        return super.handleEvent(sender, eventId, data, key);
    }

    // ── Update ───────────────────────────────────────────────────

    @Override
    public void update(int dt) {
        // When the timer runs out the pending character is committed by moving the cursor past it.
        if (this.holdTimer > 0) {
            this.holdTimer -= dt;
            if (this.holdTimer <= 0) {
                cursor++;
                this.heldKey = -1;
                this.repeatIndex = 0;
                this.holdTimer = 0;
            }
        }
    }

    // ── Paint ────────────────────────────────────────────────────

    public void paint(Graphics g) {
        super.paint(g);
        if (this.font == null) return;

        // Save clip
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int charXAdvance = this.letterSpacing + this.font.pivotX;
        byte[] fontFrameData = this.font.frameData;
        if (this.font.xOffsets == null) return;
        byte[] fontOffsetsX = this.font.xOffsets[0];
        byte[] fontOffsetsY = this.font.yOffsets[0];
        if (fontFrameData == null || fontOffsetsX == null || fontOffsetsY == null) return;

        int drawX = this.x >> 12;
        int drawY = this.y >> 12;
        int boundW = this.width >> 12;
        int boundH = this.height >> 12;

        // Add parent offset
        if (this.owner != null) {
            drawX += this.owner.x >> 12;
            drawY += this.owner.y >> 12;
        }

        // clipRect intersects the current clip; the box is widened 5 px left and 15 px right so
        // glyph overhang is not cut.
        g.clipRect(drawX - 5, drawY, boundW + 20, boundH);

        // Background fill
        if (this.fillColor != 0) {
            g.setColor(this.fillColor);
            g.fillRect(drawX, drawY, boundW, boundH);
        }

        // Border
        if ((this.flags & 0x100) != 0) {
            g.setColor(this.borderColor);
            // Strips are drawn inside the box: top, right, bottom, left.
            g.fillRect(drawX, drawY, boundW, this.borderWidth);
            g.fillRect(drawX + boundW - this.borderWidth, drawY, this.borderWidth, boundH);
            g.fillRect(drawX, drawY + boundH - this.borderWidth, boundW, this.borderWidth);
            g.fillRect(drawX, drawY, this.borderWidth, boundH);
        }

        int lineH = this.font.getFrameHeight('J', 0);
        int cursorScreenX = drawX;
        int cursorScreenY = drawY + lineH;

        // Empty text paints only a cursor bar at the left edge when editable, and resets the
        // cursor to 0.
        if (this.textLength == 0) {
            if ((this.flags & 0x080) != 0) {
                g.setColor(this.textColor);
                g.drawLine(cursorScreenX, cursorScreenY, cursorScreenX, cursorScreenY - lineH);
                this.cursor = 0;
            }
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            return;
        }

        // Vertical alignment
        int totalH = (this.lineCount * lineH)
                   + (this.lineCount - 1);
        if (this.vAlign == 1) {
            drawY += (boundH - totalH) >> 1;
        } else if (this.vAlign == 2) {
            drawY += boundH - totalH;
        }

        // scrollX and scrollY shift all lines together.
        int curDrawX = drawX + this.scrollX;
        int curDrawY = drawY + this.scrollY;
        int extraX = 0; // horizontal alignment offset
        int lineIdx = 0;

        // Compute initial alignment
        if (this.hAlign == 1) {
            if (this.lineWidths != null) {
                extraX = (boundW >> 1) - (this.lineWidths[lineIdx] >> 1);
            } else {
                extraX = (boundW >> 1) - (this.lineWidth >> 1);
            }
        } else if (this.hAlign == 2) {
            if (this.lineWidths != null) {
                extraX = boundW - this.lineWidths[lineIdx];
            } else {
                extraX = boundW - this.lineWidth;
            }
        }

        // Render each character
        curDrawY += lineH;

        int i;
        for (i = 0; i < this.textLength; ++i) {
            // Line break check
            if (this.lineEnds != null && i == this.lineEnds[lineIdx]) {
                extraX = 0;
                lineIdx++;
                curDrawY += lineH + 1;
                // Recalculate alignment for new line
                if (this.hAlign == 1) {
                    if (this.lineWidths != null)
                        extraX = (boundW >> 1) - (this.lineWidths[lineIdx] >> 1);
                    else
                        extraX = (boundW >> 1) - (this.lineWidth >> 1);
                } else if (this.hAlign == 2) {
                    if (this.lineWidths != null)
                        extraX = boundW - this.lineWidths[lineIdx];
                    else
                        extraX = boundW - this.lineWidth;
                }
            }

            int ch = this.text[i] & 0xFF;
            if (ch == 0xA9) ch = 0x5E; // copyright to caret

            int curCharX = curDrawX + extraX;

            if (ch == 0x20) {
                // Space: just advance
                extraX += charXAdvance + this.font.pivotY;
            } else if (ch != 0x7C) {
                // Draw character glyph from the font's frame images
                int glyphX = curCharX - fontOffsetsX[ch];
                int glyphY = curDrawY - fontOffsetsY[ch];
                int glyphW = this.font.getFrameWidth(ch, 0);
                this.font.getFrameHeight(ch, 0);
                extraX += glyphW + charXAdvance;
                // frameData at pairOffset + 2 * ch holds a big-endian 16-bit index into
                // frameImages.
                int imgIdx = this.font.pairOffset + ch * 2;
                int frameImgIdx = ((fontFrameData[imgIdx] & 0xFF) << 8)
                                | (fontFrameData[imgIdx + 1] & 0xFF);
                g.drawImage(this.font.frameImages[frameImgIdx], glyphX, glyphY, 0);
            }

            // Cursor position tracking
            if ((this.flags & 0x080) != 0 && this.cursor == i) {
                // The cursor bar sits at the left edge of the character at the cursor, one pixel
                // further left except at index 0.
                cursorScreenX = curCharX;
                if (this.cursor > 0) cursorScreenX--;
                cursorScreenY = curDrawY;
            }
        }

        // Draw cursor
        if ((this.flags & 0x080) != 0) {
            // A cursor at or past the end sits after the last character's advance.
            if (this.cursor >= i) {
                cursorScreenX = curDrawX + extraX - 1;
                cursorScreenY = curDrawY;
            }
            g.setColor(this.textColor);
            g.drawLine(cursorScreenX, cursorScreenY, cursorScreenX, cursorScreenY - lineH);
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // ── Cursor control ───────────────────────────────────────────

    public void setCursor(int pos) {
        this.cursor = pos;
        // Clamped to 0..textLength, or to 0 when there is no text.
        if (this.cursor < 0) {
            this.cursor = 0;
        } else {
            int max = (this.text != null) ? this.textLength : 0;
            if (this.cursor > max) this.cursor = max;
        }
    }
}
