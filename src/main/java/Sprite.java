/*
 * Loads an animated image from a PNG-shaped resource. activate() reads the file, copies header
 * chunks into a rebuilt PNG buffer, hands the frame-table chunk to load(), and turns each IDAT
 * chunk into one Image through createFrameImage, which resizes the header for that image.
 * frameData is read by every other method: frameIndex picks a sequence, frameOffset a step in it,
 * and each step has an image slot, a size and optional layer offsets. setFrame starts a sequence,
 * update() advances it and sends event 201 at its end, and handleEvent rewinds it or frees images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Sprite2
{
    /**
     * Frame table copied by load(); its regions start at the offsets below, and copies made by
     * copyFrom share it by reference.
     */
    public byte[] frameData;
    /**
     * Offsets into frameData: per sequence a step count, a delay byte and a 16-bit first-step
     * index, then per step a 16-bit image slot (pairOffset), width and height; endOffset equals
     * the table's size.
     */
    public int sequenceOffset;
    public int indexOffset;
    public int delayOffset;
    public int widthOffset;
    public int heightOffset;
    public int extraData;
    public int pairOffset;
    public int endOffset;
    public int tag;
    public int layerCount;
    public short[] shortData;
    /**
     * Per layer, one signed byte per step; only layer 0 is read, shifted into fixed point as
     * offsetX and offsetY.
     */
    public byte[][] xOffsets;
    public byte[][] yOffsets;
    public int frameCount;
    public byte pivotX;
    public byte pivotY;
    /**
     * Header size in pixels from load(); width and height hold the current step's size in fixed
     * point instead.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * One slot per step, filled by activate(); several steps may share a slot through their
     * pairOffset entries.
     */
    public Image[] frameImages;
    /**
     * External palette read during activate() and dropped again once it has been spliced in.
     */
    public byte[] paletteData;
    /**
     * Current sequence, step within it, and time left before the next step, in the units of
     * elapsed.
     */
    public int frameIndex;
    public int frameOffset;
    public int frameTimer;
    /**
     * When set, setFrame stops animation of one-step sequences by clearing bit 0x40.
     */
    public boolean loopEnabled;
    /**
     * Step length: 1000 divided by the sequence's delay byte, or 0 when that byte is 0.
     */
    public int frameDelay;

    public Sprite(int groupId, int groupIndex, int variant)
    {
        this.groupId = groupId;
        this.groupIndex = groupIndex;
        // 0x42 sets bit 0x40, which lets update() animate, and bit 0x2.
        this.setFlag(0x42);
        this.loopEnabled = true;
    }

    /**
     * Parses the frame-table chunk, with data[offset] at its length field. Two sequences of 3 and
     * 1 steps give 4 steps, a 32-byte table, and offsets delay 2, index 4, pair 8, width 16,
     * height 24 and end 32.
     */
    public final void load(byte[] data, int offset, int length)
    {
        int i;
        int totalFrames = 0;
        int j;
        // Skips the chunk's 4-byte length and 4-byte type; the header fields follow from byte 1.
        offset += 8;
        int w = data[offset + 1] & 255;

        this.baseWidth = w;
        int h = data[offset + 2] & 255;
        this.baseHeight = h;
        int frames = data[offset + 3] & 255;
        int layers = data[offset + 4] & 255;
        this.pivotX = data[offset + 5];
        this.pivotY = data[offset + 6];
        this.width = this.baseWidth << 12;
        this.height = this.baseHeight << 12;
        this.frameCount = frames;
        this.layerCount = layers;
        for (i = 0; i < frames; ++i)
        {
            // Sequence step counts start 8 bytes into the chunk data, one byte each, and their sum
            // is the number of steps.
            totalFrames += data[i + offset + 8] & 255;
        }
        offset += 8;
        // Table size: a count byte, a delay byte and a 2-byte start per sequence, plus three
        // 16-bit entries per step.
        i = frames * 4 + totalFrames * 6;

        // layout: sequence lengths, delays, sequence starts, then per frame: image index, width, height
        this.frameData = new byte[i];
        System.arraycopy(data, offset, this.frameData, 0, i);
        this.sequenceOffset = 0;
        this.delayOffset = this.frameCount;
        this.indexOffset = this.delayOffset + frames;
        this.pairOffset = this.indexOffset + frames * 2;
        this.widthOffset = this.pairOffset + totalFrames * 2;
        this.heightOffset = this.widthOffset + totalFrames * 2;
        this.endOffset = this.heightOffset + totalFrames * 2;
        // The layer offset tables follow the frame table: per layer, all x bytes and then all y
        // bytes.
        offset += this.endOffset;
        if (layers != 0)
        {
            this.xOffsets = new byte[layers][totalFrames];
            this.yOffsets = new byte[layers][totalFrames];
            for (i = 0; i < layers; ++i)
            {
                for (j = 0; j < totalFrames; ++j)
                {
                    this.xOffsets[i][j] = data[offset + j];
                    this.yOffsets[i][j] = data[offset + j + totalFrames];
                }
                offset += totalFrames * 2;
            }
        }
        this.frameImages = new Image[totalFrames];
        // Sequence 0 is selected so that size and bounds are valid straight after loading.
        this.setFrame(0);
    }

    /**
     * Builds one PNG from the header already in dest plus an IDAT chunk copied to destOffset; dest
     * must hold destOffset + length + 12 bytes. Each call writes the same tail of the buffer.
     */
    public final Image createFrameImage(byte[] dest, int destOffset, byte[] src, int srcOffset, int length, int frame)
    {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
        if (this.frameData != null)
        {
            // patch the IHDR width and height of this frame and recompute its CRC
            dest[16] = 0;
            dest[17] = 0;
            // After the 8-byte signature and IHDR's length field, the type sits at 12 and the data
            // at 16, so width is bytes 16-19 and height 20-23. The table holds only 16 bits, so
            // the high bytes are zero. The CRC covers the type and 13 data bytes (12..28) and is
            // stored big-endian at 29-32.
            int widthPos = this.widthOffset + frame * 2;
            dest[18] = this.frameData[widthPos];
            dest[19] = this.frameData[widthPos + 1];
            dest[20] = 0;
            dest[21] = 0;
            int heightPos = this.heightOffset + frame * 2;
            dest[22] = this.frameData[heightPos];
            dest[23] = this.frameData[heightPos + 1];
            int crc = AppNHL2007.crc32(dest, 12, 17);
            dest[29] = (byte) (crc >> 24);
            dest[30] = (byte) (crc >> 16);
            dest[31] = (byte) (crc >> 8);
            dest[32] = (byte) (crc >> 0);
        }
        // append the IEND chunk
        int end = destOffset + length;
        // Written right after the IDAT; the last four bytes are the fixed CRC of an empty IEND
        // chunk.
        dest[end + 0] = 0;
        dest[end + 1] = 0;
        dest[end + 2] = 0;
        dest[end + 3] = 0;
        dest[end + 4] = 73;
        dest[end + 5] = 69;
        dest[end + 6] = 78;
        dest[end + 7] = 68;
        dest[end + 8] = -82;
        dest[end + 9] = 66;
        dest[end + 10] = 96;
        dest[end + 11] = -126;
        end += 12;
        return Image.createImage(dest, 0, end);
    }

    /**
     * Starts sequence frame at its first step, and values at or above frameCount are ignored. The
     * delay byte gives steps per 1000 units: 8 gives a step length of 1000 / 8 = 125.
     */
    public final void setFrame(int frame)
    {
        if (frame < this.frameCount)
        {
            if (this.frameData[this.delayOffset + frame] == 0)
            {
                this.frameDelay = 0;
            }
            else if (this.frameData[this.delayOffset + frame] != this.frameData[this.delayOffset + this.frameIndex] || this.frameDelay == 0)
            {
                this.frameDelay = 1000 / (this.frameData[this.delayOffset + frame]);
            }
            this.frameTimer = this.frameDelay;
            this.frameIndex = frame;
            this.frameOffset = 0;
            int index = 0;
            int dimension = 0;
            int pos = this.indexOffset + this.frameIndex * 2;
            index = (this.frameData[pos] & 255) << 8;
            index += (this.frameData[pos + 1] & 255);
            index += this.frameOffset;
            // If the layer lookup throws, offsetX and offsetY keep their earlier values.
            try
            {
                if (this.xOffsets != null)
                {
                    this.offsetX = this.xOffsets[0][index] << 12;
                    this.offsetY = this.yOffsets[0][index] << 12;
                }
                else
                {
                    this.offsetX = 0;
                    this.offsetY = 0;
                }
            }
            catch (Exception ex)
            {
            }

            int value = this.widthOffset + index * 2;
            dimension = (this.frameData[value] & 255) << 8 | (this.frameData[value + 1] & 255);
            this.width = dimension << 12;
            dimension = this.heightOffset + index * 2;
            dimension = (this.frameData[dimension] & 255) << 8 | (this.frameData[dimension + 1] & 255);

            this.height = dimension << 12;
            // bounds holds left, top, right and bottom; the step's offset moves the top-left
            // corner up and left from x, y.
            this.bounds[0] = this.x - this.offsetX;
            this.bounds[2] = this.bounds[0] + this.width;
            this.bounds[1] = this.y - this.offsetY;
            this.bounds[3] = this.bounds[1] + this.height;
            // Bit 0x40 enables stepping in update(); with loopEnabled, a one-step sequence has
            // nothing to step, so the bit is cleared again.
            this.setFlag(0x40);
            if (this.loopEnabled && this.frameData[this.sequenceOffset + this.frameIndex] == 1)
            {
                this.flags &= -65;
            }
        }
    }

    /**
     * Jumps to a step of the current sequence without touching the timer; offset is not checked
     * against the sequence length.
     */
    public final void setFrameOffset(int offset)
    {
        this.frameOffset = offset;
        int pos = this.indexOffset + this.frameIndex * 2;
        int index = (this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255);
        index += this.frameOffset;
        if (this.xOffsets != null)
        {
            this.offsetX = this.xOffsets[0][index] << 12;
            this.offsetY = this.yOffsets[0][index] << 12;
        }
        else
        {
            this.offsetX = 0;
            this.offsetY = 0;
        }
        pos = this.widthOffset + index * 2;
        this.width = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
        pos = this.heightOffset + index * 2;
        this.height = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
        this.bounds[0] = this.x - this.offsetX;
        this.bounds[2] = this.bounds[0] + this.width;
        this.bounds[1] = this.y - this.offsetY;
        this.bounds[3] = this.bounds[1] + this.height;
    }

    /**
     * Returns the number of steps in the current sequence, not the number of sequences.
     */
    public final int getFrameCount()
    {
        return this.frameData[this.sequenceOffset + this.frameIndex];
    }

    /**
     * Size in pixels, not fixed point, of step frame of sequence index, read from 16-bit
     * big-endian entries; getFrameHeight works the same way on the height region.
     */
    public final int getFrameWidth(int index, int frame)
    {
        int v1 = this.indexOffset + index * 2;
        v1 = (this.frameData[v1] & 255) << 8 | (this.frameData[v1 + 1] & 255);
        v1 += frame;
        v1 = this.widthOffset + v1 * 2;
        return (this.frameData[v1] & 255) << 8 | (this.frameData[v1 + 1] & 255);
    }

    public final int getFrameHeight(int index, int frame)
    {
        int v1 = this.indexOffset + index * 2;
        v1 = (this.frameData[v1] & 255) << 8 | (this.frameData[v1 + 1] & 255);
        v1 += frame;
        v1 = this.heightOffset + v1 * 2;
        return (this.frameData[v1] & 255) << 8 | (this.frameData[v1 + 1] & 255);
    }

    /**
     * Shares frameData and frameImages with source by reference; the layer tables get new outer
     * arrays but the same rows. paletteData, pivotX, pivotY and loopEnabled are not copied.
     */
    public void copyFrom(Sprite2 source)
    {
        Sprite s = (Sprite) source;
        super.copyFrom(source);
        this.frameData = s.frameData;
        this.shortData = s.shortData;
        this.frameIndex = s.frameIndex;
        this.frameOffset = s.frameOffset;
        this.frameTimer = s.frameTimer;
        this.frameDelay = s.frameDelay;
        this.frameCount = s.frameCount;
        this.baseWidth = s.baseWidth;
        this.baseHeight = s.baseHeight;
        this.frameImages = s.frameImages;
        this.sequenceOffset = s.sequenceOffset;
        this.indexOffset = s.indexOffset;
        this.delayOffset = s.delayOffset;
        this.pairOffset = s.pairOffset;
        this.widthOffset = s.widthOffset;
        this.heightOffset = s.heightOffset;
        this.extraData = s.extraData;
        this.endOffset = s.endOffset;
        this.tag = s.tag;
        this.layerCount = s.layerCount;
        if (s.xOffsets != null)
        {
            this.xOffsets = new byte[s.xOffsets.length][];
            this.yOffsets = new byte[s.yOffsets.length][];

            for (int i = 0; i < s.xOffsets.length; ++i)
            {
                this.xOffsets[i] = s.xOffsets[i];
                this.yOffsets[i] = s.yOffsets[i];
            }
        }

    }

    /**
     * Returns false in every case, since handled is never set.
     */
    public boolean handleEvent(Sprite2 sender, int event, Object data, int arg)
    {
        boolean handled = false;
        AppNHL2007 app;
        if (!handled)
        {
            switch (event)
            {
                case 98765432:
                {
                    // Images are released only for a sprite that is its own parent with refCount
                    // 1: the uncache call comes first, and each slot is cleared after
                    // releaseImage. The event then goes to the base class in every case.
                    if (this.parent == this && this.refCount == 1)
                    {
                        app = AppNHL2007.instance;
                        app.uncacheTeam(this);
                        if (this.frameImages != null)
                        {
                            for (int i = 0; i < this.frameImages.length; ++i)
                            {
                                if (this.frameImages[i] != null)
                                {
                                    app.releaseImage(this.frameImages[i]);
                                    this.frameImages[i] = null;
                                }
                            }
                        }
                    }

                    super.handleEvent(sender, event, data, arg);
                    break;
                }
                case 201:
                {
                    // Event 201 comes from update() at the last step: subtracting the step count
                    // and adding one wraps to step 0, so 4 steps at offset 3 give 3 - 4 + 1 = 0.
                    // The geometry is then rebuilt as in setFrameOffset.
                    this.frameOffset = this.frameOffset - this.frameData[this.sequenceOffset + this.frameIndex] + 1;
                    int index = 0;
                    int frame = 0;
                    int pos = this.indexOffset + this.frameIndex * 2;
                    index = (this.frameData[pos] & 255) << 8;
                    index += (this.frameData[pos + 1] & 255);
                    index += this.frameOffset;
                    frame = index;
                    if (this.xOffsets != null)
                    {
                        this.offsetX = this.xOffsets[0][frame] << 12;
                        this.offsetY = this.yOffsets[0][frame] << 12;
                    }
                    else
                    {
                        this.offsetX = 0;
                        this.offsetY = 0;
                    }
                    pos = this.widthOffset + frame * 2;
                    this.width = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
                    pos = this.heightOffset + frame * 2;
                    this.height = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
                    this.bounds[0] = this.x - this.offsetX;
                    this.bounds[2] = this.bounds[0] + this.width;
                    this.bounds[1] = this.y - this.offsetY;
                    this.bounds[3] = this.bounds[1] + this.height;
                    break;
                }
                default:
                    break;
            }
        }

        return handled;
    }

    /**
     * Counts down only while bit 0x40 is set and groupId is not negative. When the timer runs out
     * it is reset to frameDelay with the overshoot dropped. Then either the next step's geometry
     * is loaded or, at the last step, event 201 is sent through this sprite's own handleEvent.
     */
    public void update(int elapsed)
    {
        if ((this.flags & 0x40) != 0 && this.groupId >= 0)
        {
            this.frameTimer -= elapsed;
            if (this.frameTimer <= 0)
            {
                this.frameTimer = this.frameDelay;
                if (this.frameOffset + 1 >= this.frameData[this.sequenceOffset + this.frameIndex])
                {
                    this.handleEvent(this, 201, null, this.frameIndex);
                }
                else
                {
                    ++this.frameOffset;
                    int index = 0;
                    int frame = 0;
                    int pos = this.indexOffset + this.frameIndex * 2;
                    index = (this.frameData[pos] & 255) << 8;
                    index += (this.frameData[pos + 1] & 255);
                    index += this.frameOffset;
                    frame = index;
                    if (this.xOffsets != null)
                    {
                        this.offsetX = this.xOffsets[0][frame] << 12;
                        this.offsetY = this.yOffsets[0][frame] << 12;
                    }
                    else
                    {
                        this.offsetX = 0;
                        this.offsetY = 0;
                    }
                    pos = this.widthOffset + frame * 2;
                    this.width = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
                    pos = this.heightOffset + frame * 2;
                    this.height = ((this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255)) << 12;
                    this.bounds[0] = this.x - this.offsetX;
                    this.bounds[2] = this.bounds[0] + this.width;
                    this.bounds[1] = this.y - this.offsetY;
                    this.bounds[3] = this.bounds[1] + this.height;
                }
            }
        }

    }

    /**
     * Loads the resource unless groupId is -1 or the app's cache already holds it. groupId's upper
     * bits give the file size: 20487 gives (20487 & -4096) >> 12 = 5 bytes. The rebuilt PNG buffer
     * is capped at 4096 bytes. Errors are swallowed, and cacheTeam and super.activate run
     * afterwards in both branches.
     */
    public int activate(int i)
    {
        int result;
        if (this.groupId != -1 && !AppNHL2007.instance.loadCached(this))
        {
            int size = (this.groupId & -4096) >> 12;
            int bufferSize = 4096;
            if (size < bufferSize)
            {
                bufferSize = size;
            }
            byte[] fileData = new byte[size];
            byte[] pngData = new byte[bufferSize];

            try
            {
                // The file's signature and the rebuilt buffer's each take 8 bytes, so chunks start
                // at 8 in both.
                int chunkPos = 8;
                int nextChunk = Integer.MAX_VALUE;
                int chunkType = 0;
                int pos = 8;
                int chunkLength = 0;
                // PNG signature
                pngData[0] = -119;
                pngData[1] = 80;
                pngData[2] = 78;
                pngData[3] = 71;
                pngData[4] = 13;
                pngData[5] = 10;
                pngData[6] = 26;
                pngData[7] = 10;
                InputStream stream;
                int read;
                if ((stream = AppNHL2007.openResource(this.groupId)) != null)
                {
                    // A stream may hand over less than asked for in one read, so read until the
                    // file ends or size bytes are in.
                    read = 0;
                    int got;
                    while (read < size && (got = stream.read(fileData, read, size - read)) > 0)
                    {
                        read += got;
                    }
                    stream.close();
                    stream = null;
                    System.gc();

                    // Each chunk spans its length field value plus 12 bytes (length, type, CRC);
                    // the loop steps chunk by chunk and stops when the position equals the bytes
                    // read.
                    while (chunkPos != read)
                    {
                        if (chunkType == 0)
                        {
                            chunkLength = ((fileData[chunkPos] & 255) << 24) | ((fileData[chunkPos + 1] & 255) << 16) | ((fileData[chunkPos + 2] & 255) << 8) | (fileData[chunkPos + 3] & 255);
                            chunkLength += 12;
                            nextChunk = chunkPos + chunkLength;
                            chunkType = ((fileData[chunkPos + 4] & 255) << 24) | ((fileData[chunkPos + 5] & 255) << 16) | ((fileData[chunkPos + 6] & 255) << 8) | (fileData[chunkPos + 7] & 255);
                        }

                        int pairIndex;
                        int widthIndex;
                        int frame;
                        switch (chunkType)
                        {
                            case 1347179589:
                                // PLTE chunk: splice in the external palette, then copy it like any other chunk
                                if (this.groupIndex != -1 && this.paletteData == null)
                                {
                                    InputStream paletteStream;
                                    if ((paletteStream = AppNHL2007.openResource(this.groupIndex)) != null)
                                    {
                                        this.paletteData = new byte[60];

                                        try
                                        {
                                            new DataInputStream(paletteStream).readFully(this.paletteData);
                                            paletteStream.close();
                                        }
                                        catch (Exception ignored)
                                        {
                                        }
                                    }
                                }

                                if (this.paletteData != null)
                                {
                                    System.arraycopy(this.paletteData, 0, fileData, chunkPos, this.paletteData.length);
                                }

                                // Clearing paletteData makes each activation read the palette
                                // again.
                                this.paletteData = null;
                                System.gc();
                            // Other chunks, including the patched PLTE, are appended in order to
                            // the rebuilt header.
                            default:
                                System.arraycopy(fileData, chunkPos, pngData, pos, chunkLength);
                                pos += chunkLength;
                                break;
                            case 1832996429:
                                // frame table chunk
                                this.load(fileData, chunkPos, chunkLength);
                                break;
                            case 1229209940:
                                // IDAT chunk
                                if (this.frameImages == null)
                                {
                                    this.frameImages = new Image[1];
                                }

                                // With several slots, each IDAT fills the slot of the first step,
                                // in step order, whose slot is empty and whose width is non-zero.
                                // The header built so far is reused and resized for that step.
                                if (this.frameImages.length > 1)
                                {
                                    pairIndex = 0;

                                    for (frame = 0; frame < this.frameImages.length; ++frame)
                                    {
                                        pairIndex = this.pairOffset + frame * 2;
                                        // pairIndex becomes the step's image slot and widthIndex
                                        // its width in pixels.
                                        pairIndex = (this.frameData[pairIndex] & 255) << 8 | (this.frameData[pairIndex + 1] & 255);
                                        widthIndex = this.widthOffset + frame * 2;
                                        widthIndex = (this.frameData[widthIndex] & 255) << 8 | (this.frameData[widthIndex + 1] & 255);
                                        if (this.frameImages[pairIndex] == null && widthIndex != 0)
                                        {
                                            break;
                                        }
                                    }

                                    this.frameImages[pairIndex] = this.createFrameImage(pngData, pos, fileData, chunkPos, chunkLength, frame);
                                }
                                else
                                {
                                    // A single-slot sprite decodes the whole file as read, except
                                    // for groupId 1888289, whose slot stays empty.
                                    if (this.groupId != 1888289)
                                    {
                                        this.frameImages[0] = Image.createImage(fileData, 0, read);
                                    }
                                }

                                System.gc();
                                break;
                        }

                        // nextChunk was set from the length field, and resetting chunkType makes
                        // the next pass read a fresh chunk header.
                        chunkPos = nextChunk;
                        chunkLength = 0;
                        chunkType = 0;
                        nextChunk = Integer.MAX_VALUE;
                    }
                }
            }
            catch (Exception ex)
            {
            }

            AppNHL2007.instance.cacheTeam(this);
            fileData = null;
            pngData = null;
            System.gc();
            result = super.activate(i);
        }
        else
        {
            result = super.activate(i);
        }

        return result;
    }

    /**
     * Draws the current step's image at its bounds corner in pixels, moved by the owner's position
     * when there is an owner. Nothing is drawn for a negative groupId or before load() has run.
     */
    public void paint(Graphics graphics)
    {
        if (this.groupId < 0)
        {
            return;
        }
        if (this.frameData == null)
        {
            return;
        }
        Sprite2 owner = this.owner;
        int index = 0;
        int width = 0;
        int height = 0;
        int pos = this.indexOffset + this.frameIndex * 2;
        index = (this.frameData[pos] & 255) << 8;
        index += (this.frameData[pos + 1] & 255);
        index += this.frameOffset;
        pos = this.widthOffset + index * 2;
        width = (this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255);
        pos = this.heightOffset + index * 2;
        height = (this.frameData[pos] & 255) << 8 | (this.frameData[pos + 1] & 255);
        int drawX = this.bounds[0] >> 12;
        int drawY = this.bounds[1] >> 12;
        if (owner != null)
        {
            drawX += owner.x >> 12;
            drawY += owner.y >> 12;
        }
        // The step's pairOffset entry picks the image slot, so several steps may draw the same
        // Image.
        pos = this.pairOffset + index * 2;
        int imageIndex = (this.frameData[pos] & 255) << 8;
        imageIndex += (this.frameData[pos + 1] & 255);
        Image image = this.frameImages[imageIndex];
        // Runs before the image; the two group ids that draw an icon there skip the image itself.
        this.paintOverlay(graphics, drawY);
        if (image != null && this.groupId != 12374049 && this.groupId != 21123103)
        {
            graphics.drawImage(image, drawX, drawY, 0);
        }

    }

    /**
     * For the two special group ids, draws the left or right GameCanvas icon at x 0, cancelling
     * any horizontal translation while drawing and clipping to the screen from y 1. Anchor 20 is
     * TOP | LEFT.
     */
    public void paintOverlay(Graphics graphics, int y)
    {
        if (this.groupId == 12374049)
        {
            int translateX = graphics.getTranslateX();
            graphics.translate(-translateX, 0);
            AppNHL2007 app = AppNHL2007.instance;
            graphics.setClip(0, 1, app.screenWidth, app.screenHeight);
            graphics.drawImage(GameCanvas.leftIcon, 0, y, 20);
            graphics.translate(translateX, 0);
        }

        if (this.groupId == 21123103)
        {
            int translateX = graphics.getTranslateX();
            graphics.translate(-translateX, 0);
            AppNHL2007 app = AppNHL2007.instance;
            graphics.setClip(0, 1, app.screenWidth, app.screenHeight);
            graphics.drawImage(GameCanvas.rightIcon, 0, y, 20);
            graphics.translate(translateX, 0);
        }

    }

    /**
     * Edges count as inside, so bounds that only touch still overlap: a right edge of 10 against a
     * left edge of 10 gives 10 <= 10.
     */
    public boolean overlaps(Sprite2 other)
    {
        int[] otherBounds = other.bounds;
        return AppNHL2007.max(this.bounds[1], otherBounds[1]) <= AppNHL2007.min(this.bounds[3], otherBounds[3])
                && AppNHL2007.max(this.bounds[0], otherBounds[0]) <= AppNHL2007.min(this.bounds[2], otherBounds[2]);
    }
}
