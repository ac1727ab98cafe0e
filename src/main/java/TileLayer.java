/*
 * Loads a tile map from a resource and draws the visible cells from one image strip. It also keeps
 * the owning MatchScene's physics bodies inside a rectangle and within circles around corner
 * anchors. overlaps is the collision entry point: it tries the steering handlers first, then
 * sub-steps fast layer-4 bodies through checkAnchors, which uses isBeyondAnchor and
 * slideAlongAnchor. It falls back to resolveBounds when no anchor acted. activate parses the map
 * once and caches it with the app, copyFrom shares the parsed arrays, and event 98765432 releases
 * the cache and image when the last reference goes.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer extends Sprite2 {

    /**
     * Log2 of a square cell size from 8 to 128; it stays 0 for other sizes, and then paint draws
     * no tiles.
     */
    public int       tileShift;
    public int       sourceWidth;
    public int       sourceHeight;
    public int       cellWidth;
    public int       cellHeight;
    public int       maxCellIndex;
    public int       paletteSize;
    public int       columns;
    public int       tileWidth;
    public int       tileHeight;
    /**
     * One byte per tile in row-major order: the high bit is stripped, 0 means empty, and n selects
     * cell n-1 of the image, which sits at x = (n-1) << tileShift.
     */
    public byte[]    tileIndices;
    public byte[]    tileAttributes;
    public byte[]    tilePalettes;
    public byte[]    tileFlags;
    public byte[]    tileExtras;
    public int       imageResId;
    public int       imageSubId;
    public Image     tileImage;
    /**
     * -1 means no background fill is drawn before the tiles.
     */
    public int       fillColor;
    /**
     * Holds minX, minY, maxX and maxY, compared against body.bounds in the same order.
     */
    public int[]     bounds3;
    public SteeringBehavior[] handlers;
    public int       handlerCount;
    /**
     * Circle centers as x,y; anchorLimits decides, per axis, which side of the center counts as
     * beyond.
     */
    public int[][]   anchors;
    public int[][]   anchorLimits;
    public int       anchorCount;
    public Sprite[]  blocks;

    public TileLayer(int groupId, int imageResId, int imageSubId) {
        bounds3 = new int[4];
        handlers = new SteeringBehavior[2];
        blocks = new Sprite[2];
        anchors = new int[4][2];
        anchorLimits = new int[4][2];
        layer = 5;
        flags |= 0x0a;
        fillColor = -1;
        this.imageResId = imageResId;
        this.groupId = groupId;
        this.imageSubId = imageSubId;
    }

    public final boolean resolveBounds(Sprite2 actor) {
        MatchScene scene = (MatchScene) owner;
        PhysicsBody body = (PhysicsBody) actor;
        int px = body.x;
        int py = body.y;
        int[] ab = body.bounds;
        // Returns false when the body's bounds lie fully inside bounds3.
        if(bounds3[0] <= ab[0] && ab[2] <= bounds3[2] && bounds3[1] <= ab[1] && ab[3] <= bounds3[3]) {
            return false;
        }
        if(body == scene.puck) {
            int dx = 0;
            int dy = 0;
            if(bounds3[0] > ab[0] || ab[2] > bounds3[2]) {
                // The puck keeps 640/4096 of its speed on an axis it crossed, with the sign
                // reversed.
                body.velocityX = AppNHL2007.mulFixed(body.velocityX, 640);
                body.velocityX = -body.velocityX;
                if(bounds3[0] > ab[0]) {
                    // Pushes back 1.0 plus 4736/4096 of the overshoot; e.g. ab[0] = bounds3[0] -
                    // 8192 gives dx = -4096 - 9472 = -13568, which moves the puck 13568 to the
                    // right.
                    dx = -4096 + AppNHL2007.mulFixed(4736, ab[0] - bounds3[0]);
                }
                else {
                    dx = 4096 + AppNHL2007.mulFixed(4736, ab[2] - bounds3[2]);
                }
                // When the movement on the other axis is large enough, that axis is corrected in
                // proportion to deltaY/deltaX, so the puck backs up along its path.
                if(AppNHL2007.absInt(body.deltaX) > 409600) {
                    dy = AppNHL2007.divFixed(AppNHL2007.mulFixed(dx, body.deltaY), body.deltaX);
                }
            }
            if(bounds3[1] > ab[1] || ab[3] > bounds3[3]) {
                body.velocityY = AppNHL2007.mulFixed(body.velocityY, 640);
                body.velocityY = -body.velocityY;
                if(bounds3[1] > ab[1]) {
                    // The y correction uses the center and half height instead of ab; because of
                    // the else branch below, a vertical hit also replaces any x correction.
                    dy = -4096 + AppNHL2007.mulFixed(4736, (py - bounds3[1]) - (body.getHeight() >> 1));
                }
                else {
                    dy = 4096 + AppNHL2007.mulFixed(4736, (py - bounds3[3]) + (body.getHeight() >> 1));
                }
                if(AppNHL2007.absInt(body.deltaY) > 409600) {
                    dx = AppNHL2007.divFixed(AppNHL2007.mulFixed(dy, body.deltaX), body.deltaY);
                }
                else {
                    dx = 0;
                }
            }
            body.setPosition(body.x - dx, body.y - dy, body.z);
            if((body.flags & 0x1000) != 0) {
                body.flags &= 0xffffefff;
            }
            if(scene.activeSkater != null && scene.challengeStep != 3) {
                scene.challengeStep = 4;
            }
            return true;
        }
        else {
            int dx = 0;
            int dy = 0;
            // Non-puck bodies are clamped so that a circle of body.radius around their center
            // stays inside bounds3, with each axis handled on its own.
            if(bounds3[0] > px - body.radius) {
                dx = bounds3[0] - (px - body.radius);
            }
            else if(bounds3[2] < px + body.radius) {
                dx = bounds3[2] - (px + body.radius);
            }
            if(bounds3[1] > py - body.radius) {
                dy = bounds3[1] - (py - body.radius);
            }
            else if(bounds3[3] < py + body.radius) {
                dy = bounds3[3] - (py + body.radius);
            }
            body.setPosition(px + dx, py + dy, body.z);
            return true;
        }
    }

    /**
     * Only the first anchor that the actor is beyond is handled.
     */
    public final boolean handleAnyAnchor(Sprite2 actor) {
        for(int i = 0; i < anchorCount; i++) {
            if(isBeyondAnchor(i, actor)) {
                return slideAlongAnchor(i, (PhysicsBody) actor);
            }
        }
        return false;
    }

    public boolean isBeyondAnchor(int idx, Sprite2 actor) {
        boolean inside;
        // Values below 0x68000 (x) or 0xd0000 (y) make "beyond" mean less than the anchor
        // coordinate; otherwise it means greater.
        if(anchorLimits[idx][0] < 0x68000) {
            inside = actor.x < anchors[idx][0];
        }
        else {
            inside = actor.x > anchors[idx][0];
        }
        if(inside) {
            if(anchorLimits[idx][1] < 0xd0000) {
                inside = actor.y < anchors[idx][1];
            }
            else {
                inside = actor.y > anchors[idx][1];
            }
        }
        if(inside) {
            int dx = actor.x - anchors[idx][0];
            int dy = actor.y - anchors[idx][1];
            // Beyond also requires a squared distance from the anchor above 5308416, the same
            // squared radius that slideAlongAnchor uses.
            inside = (AppNHL2007.mulFixed(dx, dx) + AppNHL2007.mulFixed(dy, dy) - 5308416) > 0;
        }
        return inside;
    }

    public final boolean slideAlongAnchor(int idx, PhysicsBody actor) {
        int vx = actor.deltaX;
        int vy = actor.deltaY;
        int vVelX = actor.velocityX;
        int vVelY = actor.velocityY;
        // Solves |s + t*v - anchor|^2 = R^2 for the current move v, starting from the previous
        // position s = position - v.
        int dot = AppNHL2007.mulFixed(vx, vx) + AppNHL2007.mulFixed(vy, vy);
        if(dot == 0) {
            // Moves so small that their square rounds to zero are scaled by 25 and retried; a
            // truly zero move returns false.
            if(vx != 0 || vy != 0) {
                vx *= 25;
                vy *= 25;
                dot = AppNHL2007.mulFixed(vx, vx) + AppNHL2007.mulFixed(vy, vy);
            }
            if(dot == 0) {
                return false;
            }
        }
        int sx = actor.x - vx;
        int sy = actor.y - vy;
        int rx = sx - anchors[idx][0];
        int ry = sy - anchors[idx][1];
        // Despite its name this is the full linear coefficient b = 2 v·r, so disc = b^2 - 4ac and
        // t = (-b + sqrt(disc)) / 2a.
        int halfB = (AppNHL2007.mulFixed(vx, rx) + AppNHL2007.mulFixed(vy, ry)) << 1;
        int c = AppNHL2007.mulFixed(rx, rx) + AppNHL2007.mulFixed(ry, ry) - 5308416;
        int disc = AppNHL2007.mulFixed(halfB, halfB) - (AppNHL2007.mulFixed(dot, c) << 2);
        if(disc < 0) {
            return false;
        }
        int t = AppNHL2007.divFixed(-halfB + AppNHL2007.sqrt(disc), dot << 1);
        int ix = AppNHL2007.mulFixed(t, vx) + sx;
        int iy = AppNHL2007.mulFixed(t, vy) + sy;
        // Nudges the contact point 4096 toward the side set by the same 0x68000 and 0xd0000
        // splits.
        ix = ix < 0x68000 ? ix + 4096 : ix - 4096;
        iy = iy < 0xd0000 ? iy + 4096 : iy - 4096;
        actor.setPosition(ix, iy, actor.z);
        if(actor == ((MatchScene) owner).puck) {
            rx = anchors[idx][0] - ix;
            ry = anchors[idx][1] - iy;
            // reflect the puck velocity about the line to the anchor, then damp it along that line
            int qa = AppNHL2007.mulFixed(ry, ry) - AppNHL2007.mulFixed(rx, rx);
            int qb = -AppNHL2007.mulFixed(rx, ry);
            qb <<= 1;
            int qaNeg = -qa;
            int qc = AppNHL2007.mulFixed(rx, rx) + AppNHL2007.mulFixed(ry, ry);
            int rxNew = AppNHL2007.mulFixed(actor.velocityX, qa) + AppNHL2007.mulFixed(actor.velocityY, qb);
            int ryNew = AppNHL2007.mulFixed(actor.velocityX, qb) + AppNHL2007.mulFixed(actor.velocityY, qaNeg);
            int reflX = AppNHL2007.divFixed(rxNew, qc);
            int reflY = AppNHL2007.divFixed(ryNew, qc);
            int rr = AppNHL2007.sqrt(AppNHL2007.powFixed(rx, 2) + AppNHL2007.powFixed(ry, 2));
            int nx = AppNHL2007.divFixed(rx, rr);
            int ny = AppNHL2007.divFixed(ry, rr);
            // The subtracted term is 3456/4096 of the puck speed along the unit vector toward the
            // anchor.
            t = AppNHL2007.mulFixed(AppNHL2007.sqrt(AppNHL2007.powFixed(actor.velocityX, 2) + AppNHL2007.powFixed(actor.velocityY, 2)), 3456);
            int dx = AppNHL2007.mulFixed(nx, t);
            int dy = AppNHL2007.mulFixed(ny, t);
            actor.velocityX = reflX - dx;
            actor.velocityY = reflY - dy;
            if((actor.flags & 0x1000) != 0) {
                actor.flags &= 0xffffefff;
            }
        }
        else {
            Player2 man = (Player2) actor;
            rx = anchors[idx][0] - ix;
            ry = anchors[idx][1] - iy;
            // Players further than 147456 from the anchor on either axis are left alone and false
            // is returned.
            if(AppNHL2007.absInt(rx) > 147456 || AppNHL2007.absInt(ry) > 147456) {
                return false;
            }
            // Scales the offset so that each axis is at most 1.0, then turns it into acceleration
            // from the team playbook for this player's slot, after zeroing the velocity.
            rx = AppNHL2007.divFixed(rx, 147456);
            ry = AppNHL2007.divFixed(ry, 147456);
            t = man.team.playbook.acceleration[man.slot];
            int accelX = AppNHL2007.mulFixed(t, rx);
            int accelY = AppNHL2007.mulFixed(t, ry);
            man.velocityX = 0;
            man.velocityY = 0;
            man.accelX += accelX;
            man.accelY += accelY;
        }
        return true;
    }

    public final boolean tryHandlers(Sprite2 actor) {
        for(int i = 0; i < handlerCount; i++) {
            // Only the first handler whose overlaps accepts the actor runs.
            if(handlers[i].overlaps(actor)) {
                handlers[i].handleMove((PhysicsBody) actor);
                return true;
            }
        }
        return false;
    }

    public final boolean checkAnchors(Sprite2 actor) {
        MatchScene scene = (MatchScene) owner;
        PhysicsBody body = (PhysicsBody) actor;
        int col = actor.x >> 12 >> tileShift;
        int row = actor.y >> 12 >> tileShift;
        if(handleAnyAnchor(actor)) {
            // An anchor hit sets challengeStep to 4 while a skater is active and the step is not
            // 3, as resolveBounds does for the puck.
            if(scene.activeSkater != null && scene.challengeStep != 3) {
                scene.challengeStep = 4;
            }
            return true;
        }
        return false;
    }

    public boolean overlaps(Sprite2 actor) {
        MatchScene scene = (MatchScene) owner;
        PhysicsBody body = (PhysicsBody) actor;
        int type = actor.layer;
        boolean handled = false;
        // Only the scene's focusActor, or actors with both bits 0x100 and 0x2 set, are collided.
        if(actor != scene.focusActor && ((actor.flags & 0x100) == 0 || (actor.flags & 2) == 0)) {
            return false;
        }
        if(tryHandlers(actor)) {
            return true;
        }
        if(type == 4) {
            int subSteps = 0;
            // Each speedSq threshold is four times the last, so every extra halving of the step
            // matches a doubling of speed: 0, 1, 2 or 3 halvings give 1, 2, 4 or 8 sub-steps.
            int speedSq = AppNHL2007.powFixed(body.deltaX, 2) + AppNHL2007.powFixed(body.deltaY, 2);
            if(speedSq < 0x40000) {
                subSteps = 0;
            }
            else if(speedSq < 0x100000) {
                subSteps = 1;
            }
            else if(speedSq < 0x400000) {
                subSteps = 2;
            }
            else {
                subSteps = 3;
            }
            int dx = body.deltaX;
            int dy = body.deltaY;
            int sx = dx >> subSteps;
            int sy = dy >> subSteps;
            if(subSteps == 0) {
                handled = checkAnchors(body);
            }
            // step back and re-advance in smaller increments so fast movers do not skip past anchors
            body.setPosition(body.x - dx, body.y - dy, 0);
            // handled is overwritten on each sub-step, so after the loop it reflects only the last
            // one.
            for(int steps = 1 << subSteps; steps > 0; steps--) {
                body.setPosition(body.x + sx, body.y + sy, 0);
                body.deltaX = sx;
                body.deltaY = sy;
                handled = checkAnchors(actor);
                if(handled) {
                    // After an anchor hit, physics advances one frame, and the remaining sub-steps
                    // use the new deltas from a position rewound by those deltas.
                    body.update(scene.frameTime * 1000 >> 12);
                    dx = body.deltaX;
                    dy = body.deltaY;
                    sx = dx >> subSteps;
                    sy = dy >> subSteps;
                    body.setPosition(body.x - body.deltaX, body.y - body.deltaY, 0);
                }
            }
            if(!handled) {
                // Restores the low bits lost by the shifts; e.g. dx = -5 with one halving gives sx
                // = -3, two steps make -6, and the remainder 1 brings it back to -5.
                int rx = dx & ((1 << subSteps) - 1);
                int ry = dy & ((1 << subSteps) - 1);
                if(rx != 0 || ry != 0) {
                    body.setPosition(body.x + rx, body.y + ry, 0);
                    checkAnchors(actor);
                }
            }
        }
        else {
            checkAnchors(actor);
        }
        // Returns the resolveBounds result only when no anchor acted; an anchor hit yields false.
        if(!handled) {
            return resolveBounds(actor);
        }
        return false;
    }

    public void copyFrom(Sprite2 other) {
        TileLayer src = (TileLayer) other;
        super.copyFrom(other);
        tileShift = src.tileShift;
        sourceWidth = src.sourceWidth;
        sourceHeight = src.sourceHeight;
        cellWidth = src.cellWidth;
        cellHeight = src.cellHeight;
        maxCellIndex = src.maxCellIndex;
        paletteSize = src.paletteSize;
        columns = src.columns;
        tileWidth = src.tileWidth;
        tileHeight = src.tileHeight;
        // Parsed arrays and the image are shared by reference with the source layer, not
        // duplicated.
        tileIndices = src.tileIndices;
        tileAttributes = src.tileAttributes;
        tilePalettes = src.tilePalettes;
        tileFlags = src.tileFlags;
        tileExtras = src.tileExtras;
        tileImage = src.tileImage;
    }

    public int activate(int mode) {
        AppNHL2007 app = AppNHL2007.instance;
        if(!app.loadCached(this)) {
            InputStream is = AppNHL2007.openResource(groupId);
            byte[] data = null;
            int length = 0, offset = 0;
            try {
                // little-endian total length, which includes these four bytes
                length |= (is.read() & 0xff);
                length |= (is.read() & 0xff) << 8;
                length |= (is.read() & 0xff) << 16;
                length |= (is.read() & 0xff) << 24;
                // The format is: 16-bit little-endian sourceWidth and sourceHeight, signed-byte
                // cell sizes, maxCellIndex and paletteSize, a zero-terminated name, then columns,
                // tileWidth and tileHeight, and three tile planes padded to four bytes.
                length -= 4;
                data = new byte[length];
                if(data != null) {
                    new DataInputStream(is).readFully(data, 0, length);
                    is.close();
                    is = null;
                    sourceWidth = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    sourceHeight = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    cellWidth = data[offset++];
                    cellHeight = data[offset++];
                    offset += 2;
                    maxCellIndex = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    paletteSize = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 10;
                    int end = 0;
                    // end ends as the name length including its terminator and is then increased
                    // once more; e.g. "abc" plus a terminator gives 4, then 5, padded to 8.
                    while(data[offset + end++] != 0) {
                        ;
                    }
                    end++;
                    // sections are padded to a multiple of four bytes
                    offset += (end + ((end + 3 & -4)) - end);
                    offset += 2;
                    columns = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    tileWidth = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    tileHeight = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
                    offset += 2;
                    offset += 12;
                    end = tileWidth * tileHeight;
                    tileIndices = new byte[end];
                    System.arraycopy(data, offset, tileIndices, 0, end);
                    offset += (end + ((end + 3 & -4)) - end);
                    end = tileWidth * tileHeight;
                    tileAttributes = new byte[end];
                    System.arraycopy(data, offset, tileAttributes, 0, end);
                    offset += (end + ((end + 3 & -4)) - end);
                    end = tileWidth * tileHeight;
                    tilePalettes = new byte[end];
                    System.arraycopy(data, offset, tilePalettes, 0, end);
                    offset += (end + ((end + 3 & -4)) - end);
                    setPosition(0, 0, 0);
                    // Size in the 4096-per-unit scale: map tiles times cell pixels.
                    setSize(tileWidth * cellWidth << 12, tileHeight * cellHeight << 12, 0);
                    if(cellWidth == cellHeight) {
                        switch(cellWidth) {
                            case 8:
                                tileShift = 3;
                                break;
                            case 16:
                                tileShift = 4;
                                break;
                            case 32:
                                tileShift = 5;
                                break;
                            case 64:
                                tileShift = 6;
                                break;
                            case 128:
                                tileShift = 7;
                                break;
                        }
                    }
                }
                if(imageResId != -1) {
                    tileImage = app.loadImage(imageResId, imageSubId);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            app.cacheTeam(this);
        }
        return super.activate(mode);
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if(tileShift != 0) {
            // Converts the layer's screen origin to pixels and finds the first visible tile and an
            // exclusive end index with a two-tile margin. E.g. originX = -20, clipX = 0 and
            // tileShift 4 give tileX 1 and startX 4, so column 1 is drawn at pixel -4.
            int originX = x + owner.x >> 12;
            int originY = y + owner.y >> 12;
            int tileX = (-originX + clipX >> tileShift);
            int tileCols = (tileX + (clipW >> tileShift) + 2);
            int tileY = (-originY + clipY >> tileShift);
            int tileRows = (tileY + (clipH >> tileShift) + 2);
            int startX = (-originX) - (tileX << tileShift);
            int startY = (-originY) - (tileY << tileShift);
            if(fillColor != -1) {
                g.setColor(fillColor);
                g.fillRect(clipX, clipY, clipW, clipH);
            }
            int py = -startY;
            if(tileY < 0) {
                py -= tileY << tileShift;
                tileY = 0;
            }
            if(tileX < 0) {
                startX += tileX << tileShift;
                tileX = 0;
            }
            if(tileRows > tileHeight) {
                tileRows = tileHeight;
            }
            if(tileCols > tileWidth) {
                tileCols = tileWidth;
            }
            for(int row = tileY; row < tileRows; ++row) {
                int baseIdx = row * tileWidth;
                for(int col = tileX; col < tileCols; ++col) {
                    int flip = 0;
                    int run = cellWidth;
                    int px = ((col - tileX) << tileShift) - startX;
                    int idx = tileIndices[baseIdx + col] & 0xff;
                    if((idx & 0x80) != 0) {
                        flip = 0;
                        idx &= 0xffffff7f;
                    }
                    // Empty tiles and indices above maxCellIndex are skipped.
                    if(idx != 0 && idx <= maxCellIndex) {
                        --idx;
                        int startCell = idx << tileShift;
                        // merge consecutive cells of the image into one draw call
                        while(col + 1 < tileCols && idx == ((tileIndices[baseIdx + col + 1] & 0x7f) - 2)) {
                            run += cellWidth;
                            idx = tileIndices[baseIdx + ++col];
                            if((idx & 0x80) != 0) {
                                flip = 0;
                                idx &= 0xffffff7f;
                            }
                            --idx;
                        }
                        g.clipRect(px, py, run, cellHeight);
                        // Anchor 0 is treated as TOP|LEFT by MIDP; shifting the strip left by
                        // startCell puts the wanted cell under the clip.
                        g.drawImage(tileImage, px - startCell, py, flip);
                        g.setClip(clipX, clipY, clipW, clipH);
                    }
                }
                py += cellHeight;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public boolean handleEvent(Sprite2 actor, int event, Object data, int arg) {
        AppNHL2007 app = AppNHL2007.instance;
        switch(event) {
            case 98765432:
                // The cache entry and image are released only when this layer is its own parent
                // with a single reference, and the release is followed by a gc request. Other
                // events are ignored, and false is always returned.
                if(parent == this && refCount == 1) {
                    app.uncacheTeam(this);
                    if(tileImage != null) {
                        app.releaseImage(tileImage);
                        tileImage = null;
                        System.gc();
                    }
                }
                super.handleEvent(actor, event, data, arg);
                break;
        }
        return false;
    }
}
