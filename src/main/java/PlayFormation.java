/**
 * Holds a team's player ratings, up to the sixteen entries its arrays have room for, read from
 * table 3 of the roster data. activate finds the record's byte range and passes it to parse, which
 * unpacks each entry's nibble ratings into 12-bit fixed-point factors and then calls scale(0) to
 * fill the derived speed arrays. A later call to scale shifts every rating by a percentage, and
 * because it adds to the stored ratings the shifts build up across calls. All rating arrays share
 * one index, the order of entries in the record.
 */
public class PlayFormation extends Sprite2 {
    public int count;
    public byte[][] extra;

    public byte[][] header = new byte[16][4];
    public int[] primaryA = new int[16];
    public int[] kind = new int[16];
    public int[] sortKeys = new int[16];
    public int[] power = new int[16];
    public int[] accuracy = new int[16];
    public int[] passing = new int[16];
    public int[] vision = new int[16];
    public int[] tackle = new int[16];
    public int[] stamina = new int[16];
    public int[] speed = new int[16];
    public int[] overall = new int[16];
    public int[] topSpeed = new int[16];
    public int[] puckSpeed = new int[16];
    public int[] burstSpeed = new int[16];
    public int[] acceleration = new int[16];

    public PlayFormation() {
        super.groupId = -1;
    }

    /**
     * entityIndex is the row of table 3 that activate reads.
     */
    public PlayFormation(int entityIndex) {
        super.groupId = entityIndex;
    }

    @Override
    public int activate(int param) {
        AppNHL2007 instance = AppNHL2007.instance;
        instance.loadRoster();
        int record = instance.tableOffsets[3][super.groupId];
        // A record runs to the next row's offset, or for the last row to the end of the table, so
        // its length is the gap between the two.
        int count = ((super.groupId + 1) >= instance.tableSizes[3]) ? (instance.tableEnds[3] - record) : (instance.tableOffsets[3][super.groupId + 1] - record);
        parse(instance.rosterData, record, count);
        flags |= 32;
        return 100;
    }

    public void parse(byte[] data, int offset, int limit) {
        AppNHL2007 instance = AppNHL2007.instance;
        int index = offset + 1;
        int cursor = 0;
        byte[] kindCounts = new byte[32];
        this.count = data[offset];
        // With flag 64 set no text buffer is made here, so extra keeps its old value and the text
        // copy below is skipped while it is null.
        if ((flags & 64) == 0) {
            this.extra = new byte[16][16];
        }
        for (int entry = 0; entry < this.count; entry++) {
            // Each entry is two skipped bytes, primaryA, kind, a skipped byte, four rating bytes,
            // another skipped byte, then a length byte followed by that many text bytes.
            index += 2;
            primaryA[cursor] = data[index++];
            kind[cursor] = data[index++];
            index++;
            // each byte packs two 4-bit ratings
            int val = data[index++];
            speed[cursor] = ((val >> 4) & 0xf) + 1;
            power[cursor] = (val & 0xf) + 1;
            val = data[index++];
            accuracy[cursor] = ((val >> 4) & 0xf) + 1;
            passing[cursor] = (val & 0xf) + 1;
            val = data[index++];
            tackle[cursor] = ((val >> 4) & 0xf) + 1;
            vision[cursor] = (val & 0xf) + 1;
            val = data[index++];
            stamina[cursor] = ((val >> 4) & 0xf) + 1;
            overall[cursor] = (val & 0xf) + 1;
            // map ratings 1..16 to a 40..100 percent fixed-point range
            speed[cursor] = ((((speed[cursor] * 60) >> 4) + 40) << 12) / 100;
            power[cursor] = ((((power[cursor] * 60) >> 4) + 40) << 12) / 100;
            accuracy[cursor] = ((((accuracy[cursor] * 60) >> 4) + 40) << 12) / 100;
            passing[cursor] = ((((passing[cursor] * 60) >> 4) + 40) << 12) / 100;
            vision[cursor] = ((((vision[cursor] * 60) >> 4) + 40) << 12) / 100;
            tackle[cursor] = ((((tackle[cursor] * 60) >> 4) + 40) << 12) / 100;
            stamina[cursor] = ((((stamina[cursor] * 60) >> 4) + 40) << 12) / 100;
            overall[cursor] = ((((overall[cursor] * 60) >> 4) + 40) << 12) / 100;
            index++;
            kindCounts[kind[cursor]]++;
            if (extra != null) {
                // Only the first 16 text bytes are kept, but index still steps over the full
                // length below.
                for (int k = 0; k < data[index] && k < 16; k++) {
                    extra[cursor][k] = data[index + k + 1];
                }
            }
            cursor++;
            index += data[index] + 1;
        }
        scale(0);
    }

    // Adds a percentage offset to the ratings and recomputes the derived values.
    public final void scale(int delta) {
        AppNHL2007 instance = AppNHL2007.instance;
        int scale = AppNHL2007.divFixed(4096, instance.halfScale);
        // delta is a percentage turned into the same fixed point: 10 gives (10<<12)/100 = 409,
        // about a tenth of 4096.
        int add = (delta << 12) / 100;
        for (int i = this.count - 1; i >= 0; i--) {
            power[i] += add;
            accuracy[i] += add;
            passing[i] += add;
            vision[i] += add;
            tackle[i] += add;
            stamina[i] += add;
            speed[i] += add;
            overall[i] += add;
            // The derived values use speed after this call's offset; puckSpeed is topSpeed scaled
            // by the ratio of 36864 to 40960, and burstSpeed and acceleration scale it by 6144 and
            // by the value built from halfScale.
            topSpeed[i] = AppNHL2007.mulFixed(speed[i], instance.accelFactor);
            int v = AppNHL2007.divFixed(36864, 40960);
            puckSpeed[i] = AppNHL2007.mulFixed(topSpeed[i], v);
            burstSpeed[i] = AppNHL2007.mulFixed(topSpeed[i], 6144);
            acceleration[i] = AppNHL2007.mulFixed(topSpeed[i], scale);
        }
    }
}
