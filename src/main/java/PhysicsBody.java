/**
 * Moves a sprite with 12-bit fixed-point physics and handles contact with other bodies. Each
 * update turns acceleration (thrust, friction or, on layer 4, braking) into velocity and then into
 * a position step using the scene's frame time. It stores that step in deltaX and deltaY, rebuilds
 * the collision box and may turn the facing frame. overlaps reads those stored steps to sweep the
 * layer-4 body's box back along its last movement. handleEvent, on event 101, sends a contact
 * either to the scene's puck-holder callbacks or to collide, which separates the bodies and swaps
 * their normal velocities; thrust must be written into accelX and accelY before each update, since
 * update clears them.
 */
public class PhysicsBody extends Sprite {
    // velocity & acceleration components (fixed point, 12 fractional bits)
    public int velocityX, velocityY, accelX, accelY;
    // collision radius
    public int radius = 1;
    // movement applied during the last update
    public int deltaX, deltaY;
    // collision bounds: left, top, right, bottom
    public int[] bounds4 = new int[4];
    public PhysicsBody linked;

    public int[] spare = new int[3];
    public int extra;

    public PhysicsBody(int groupId, int groupIndex, int variant) {
        super(groupId, groupIndex, variant);
        // Sets bits 0x200, 0x80 and 0x8. handleEvent reacts only when 0x80 is set on both bodies,
        // and 0x200 together with bit 1 turns on facing updates.
        flags |= 0x288;
    }

    public void update(int dt16) {
        AppNHL2007 app = AppNHL2007.instance;
        MatchScene m = (MatchScene)(owner);
        int dt12 = m.frameTime;
        int friction12 = app.accelFactor;

        // local handles
        int frame = frameIndex;
        // Frames come in groups of eight: the low three bits are the facing direction and the rest
        // select the group, so frame 19 is group 2, direction 3.
        int dir = frame & 7, base = frame >> 3;

        boolean stopX = false, stopY = false;

        if (layer == 4 && friction12 != 0) {
            // Decelerate against the direction of motion, stop when slow enough
            int speed12 = (int)((long)velocityX*velocityX + (long)velocityY*velocityY >> 12);
            int rest12  = app.worldReach;
            // Above a squared speed of 100 units (a speed of 10), braking of size worldReach is
            // aimed against the velocity by dividing each component by the speed. Below it the
            // body halts at once.
            if (speed12 > (100<<12)) {
                int len = AppNHL2007.sqrt(speed12);
                if (velocityX != 0) accelX = -(int)((long)AppNHL2007.divFixed(velocityX, len) * rest12 >> 12);
                if (velocityY != 0) accelY = -(int)((long)AppNHL2007.divFixed(velocityY, len) * rest12 >> 12);
            } else {
                velocityX = velocityY = 0;
                accelX    = accelY    = 0;
            }
        } else {
            // Friction only when no thrust was applied
            if (accelX == 0) {
                // With no thrust on an axis, friction opposes the motion, and stopX marks that
                // this axis may be clamped to zero instead of reversing.
                if (velocityX > 0) accelX = -friction12;
                if (velocityX < 0) accelX =  friction12;
                stopX = true;
            }
            if (accelY == 0) {
                if (velocityY > 0) accelY = -friction12;
                if (velocityY < 0) accelY =  friction12;
                stopY = true;
            }
        }

        // Δ = accel × frame time
        deltaX = (int)((long)accelX * dt12 >> 12);
        deltaY = (int)((long)accelY * dt12 >> 12);

        // update velocity, stopping instead of overshooting zero under friction
        if (stopX && AppNHL2007.absInt(deltaX) > AppNHL2007.absInt(velocityX)) {
            // For example, with velocityX 2048 and friction 4096 at a frame time of 4096, deltaX
            // is -4096, which is larger than the velocity, so the axis stops instead of flipping
            // to -2048.
            velocityX = 0;
        } else {
            velocityX += deltaX;
        }
        if (stopY && AppNHL2007.absInt(deltaY) > AppNHL2007.absInt(velocityY)) {
            velocityY = 0;
        } else {
            velocityY += deltaY;
        }

        // position integration
        deltaX = (int)((long)velocityX * dt12 >> 12);
        deltaY = (int)((long)velocityY * dt12 >> 12);
        x += deltaX;
        y += deltaY;
        // Thrust lasts one update only.
        accelX = 0;
        accelY = 0;

        // move to the new position
        setPosition(x, y, z);

        // Layer 3 bodies use the sprite's own box; all others use a square of half-width radius
        // around the centre.
        if (layer == 3) {
            // use the sprite's own bounds
            bounds4[0] = bounds[0];
            bounds4[2] = bounds[2];
            bounds4[1] = bounds[1];
            bounds4[3] = bounds[3];
        } else {
            // square around the position
            bounds4[0] = x - radius;
            bounds4[1] = y - radius;
            bounds4[2] = x + radius;
            bounds4[3] = y + radius;
        }

        // recompute the facing frame from the velocity
        if ((flags & (1 << 1)) != 0 && (flags & (1 << 9)) != 0) {
            int want = directionFor(velocityX, velocityY);
            if ((base << 3) + want != frame) {
                setFrame((base << 3) + want);
            }
        }

        // dt16 is passed on unchanged; the physics above used the scene's frameTime instead.
        super.update(dt16);
    }

    public boolean handleEvent(Sprite2 sender, int evt, Object data, int param) {
        boolean handled = false;
        if(sender == this) {
            handled = super.handleEvent(sender, evt, data, param);
            if(!handled) {
                switch(evt) {


                    // Event 101 carries the other sprite as data. The casts to PhysicsBody below
                    // throw ClassCastException if that sprite is of another type.
                    case 101:
                       
                        {
                            
                            MatchScene m = (MatchScene)(owner);
                            Sprite2 o2 = (Sprite2)data;
                            int t2 = o2.layer;
                            int t1 = layer;
                            if(t1 == 4 && 
                                    (flags & 0x80) != 0 && (o2.flags & 0x80) != 0) {
                                // Layer-4 contacts are acted on only while no body holds the puck,
                                // and this branch leaves handled false.
                                if(m.puckHolder == null) {
                                   if(t2 == 4) {
                                        m.onPlayerTouch(this);
                                    }
                                    else if(t2 == 3) {
                                        collide((PhysicsBody)o2);
                                    } else {
                                        m.onPlayerTouch((PhysicsBody)o2);
                                    }
                                }
                            }
                            else if((t2 == 1 || t2 == 2 || t2 == 3) && 
                                    (t1 == 1 || t1 == 2 || t1 == 3) &&
                                    (flags & 0x80) != 0 && (o2.flags & 0x80) != 0
                                    ) {

                                // Between bodies on layers 1 to 3, contact with the puck holder
                                // goes to onPlayerInteract with the body that is not holding it.
                                // Otherwise the two bounce off each other.
                                if(m.puckHolder == o2) {
                                    m.onPlayerInteract(this);      
                                } else if(m.puckHolder == this) {
                                    m.onPlayerInteract((PhysicsBody)o2);        
                                } else {
                                    collide((PhysicsBody)o2); 
                                }
                                handled = true;
                            }
                        }
                        break;

                }
            }
        }
        return handled;
    }
    
    
    public boolean overlaps(Sprite2 le) {
        
        MatchScene m = (MatchScene)(owner);
        // The cast comes before the radius check, so an argument that is not a PhysicsBody throws
        // even when radius is 0.
        PhysicsBody other = (PhysicsBody) le;
        int t2 = le.layer;
        int t1 = layer;
        if(radius == 0) return false;
        
        if(t2 == 4 || t1 == 4) {
            PhysicsBody still = null;
            PhysicsBody moving = null;
            PhysicsBody pa;
            PhysicsBody pb;
            if(t2 == 4) {
                pa = other;
                pb = this;
            } else {
                pa = this;
                pb = other;
            }
            // The layer-4 body is treated as the moving one, and the argument is chosen when both
            // are on layer 4.
            moving = pa;
            still = pb;

            int shift = 0;
            // The speed is measured from the moving body's movement.
            int j2 = AppNHL2007.powFixed(moving.deltaX, 2) + AppNHL2007.powFixed(moving.deltaY, 2);

            // faster movement is tested in more steps
            if(j2 < (64 << 12)) { shift = 1; }
            else if(j2 < (256 << 12)) { shift = 2; }
            else if(j2 < (1024 << 12)) {
               shift = 3;
            } else {
               shift = 3;
            }
            // shift is 1, 2 or 3 as the squared step passes 64 and 256 units, giving 2, 4 or 8
            // sub-steps.
            int dx16 = moving.deltaX >> shift;
            int dy16 = moving.deltaY >> shift;
            // The scene's state array is borrowed as scratch, so each swept test overwrites its
            // first four entries.
            int sweep[] = m.state;
            if(dx16 == 0 && dy16 == 0) {
                 // A step too small to split falls back to a single test of both current boxes.
                 return Sprite2.intersects(bounds4, other.bounds4);
             } else {
                 sweep[0] = moving.bounds4[0];
                 sweep[1] = moving.bounds4[1];
                 sweep[2] = moving.bounds4[2];
                 sweep[3] = moving.bounds4[3];
             }
             // step the moving bounds back along its last movement
             int unit = 1 << shift;
             // Each pass moves the box one sub-step back toward where it began this frame, so the
             // first test is already one sub-step behind the current box. With shift 2 and deltaX
             // 10, dx16 is 2 and four passes retreat 8.
             for(; unit > 0; unit--) {
                 sweep[0] -= dx16;
                 sweep[2] -= dx16;
                 sweep[1] -= dy16;
                 sweep[3] -= dy16;
                 if (Sprite2.intersects(sweep, still.bounds4)) return true;
             }
             // The low three bits of the step are then taken off in one more test. In the example
             // 10 & 7 is 2, which completes the retreat of 10.
             if((moving.deltaX & 7) != 0 || (moving.deltaY & 7) != 0) {
                 sweep[0] -= moving.deltaX & 7;
                 sweep[2] -= moving.deltaX & 7;
                 sweep[1] -= moving.deltaY & 7;
                 sweep[3] -= moving.deltaY & 7;
                 if(Sprite2.intersects(sweep, still.bounds4)) return true;
             }

            return false;
        } else if(t2 == 1 || t2 == 2 || t2 == 3) {
            // Bodies on layers 1 to 3 use a plain box test without sweeping.
            return Sprite2.intersects(bounds4, other.bounds4);
        } else {
            return false;
        }
    }
    
    public void collide(PhysicsBody other) {
        int dx   = x - other.x;
        int dy   = y - other.y;
        int sumR = radius + other.radius;
        // Radii are fixed point, so the product is shifted back by 12 to match dist2.
        int sumR2= (int)((long)sumR * sumR >> 12);
        // squared distance check, fixed point
        int dist2 = (int)((long)dx * dx + (long)dy * dy >> 12);
        if (dist2 >= sumR2) return;
        int dist = AppNHL2007.sqrt(dist2);
        // Centres that coincide give no normal to divide by, so nothing is done.
        if (dist == 0 || dist >= sumR) return;

        int vx1 = velocityX, vy1 = velocityY;
        int vx2 = other.velocityX, vy2 = other.velocityY;

        // The unit normal points from the other body toward this one, and t is that normal turned
        // a quarter turn.
        int nx = AppNHL2007.divFixed(dx, dist);
        int ny = AppNHL2007.divFixed(dy, dist);

        // rotated basis for tangents
        int tx = -ny, ty = nx;

        // Each velocity is split into a normal part and a tangential part along that basis.
        int v1n = (int)(((long)vx1 * nx + (long)vy1 * ny) >> 12);
        int v2n = (int)(((long)vx2 * nx + (long)vy2 * ny) >> 12);
        int v1t = (int)(((long)vx1 * tx + (long)vy1 * ty) >> 12);
        int v2t = (int)(((long)vx2 * tx + (long)vy2 * ty) >> 12);

        // push apart by the overlap plus one unit, moving the faster body
        int correction = sumR - dist + 4096;
        int cx = (int)((long)nx * correction >> 12);
        int cy = (int)((long)ny * correction >> 12);
        int speed1 = (int)(((long)vx1 * vx1 + (long)vy1 * vy1) >> 12);
        int speed2 = (int)(((long)vx2 * vx2 + (long)vy2 * vy2) >> 12);
        // Only the body with the larger squared speed is pushed: this one along the normal, the
        // other against it, and the other on a tie. A body with flag 1024 is never pushed, so if
        // the faster one has it, neither moves. deltaX and deltaY include the push, so later
        // sweeps see it.
        if(speed1 > speed2) {
            if((flags & 1024) == 0) {
                x += cx;
                y += cy;
                deltaX += cx;
                deltaY += cy;
            }
        }
        else {
            if((other.flags & 1024) == 0) {
                other.x -= cx;
                other.y -= cy;
                other.deltaX -= cx;
                other.deltaY -= cy;
            }
        }
        // Example: with normal (4096, 0), this body at (-4096, 0) and the other still, v1n is
        // -4096 and v2n is 0. This body stops and the other leaves at -4096, as with equal masses.
        if((flags & 1024) == 0) {
            // The normal velocity of the other body and this body's own tangential part become
            // the new velocity. A body with flag 1024 keeps its velocity unchanged.
            velocityX = (int)((((long) v2n * nx + (long) v1t * tx)) >> 12);
            velocityY = (int)((((long) v2n * ny + (long) v1t * ty)) >> 12);
        }
        if((other.flags & 1024) == 0) {
            other.velocityX = (int)((((long) v1n * nx + (long) v2t * tx)) >> 12);
            other.velocityY = (int)((((long) v1n * ny + (long) v2t * ty)) >> 12);
        }
    }

    
    
    /**
     * Returns 0 to 7 going round from negative y: 0 for negative y, 2 for positive x, 4 for
     * positive y, 6 for negative x, and odd values for diagonals. An axis counts only at one unit
     * or more, and if neither does, the current facing is kept. (8192, -8192) gives 1, while
     * (8192, 2000) ignores y and gives 2.
     */
    public final int directionFor(int dx, int dy) {
        int frame = frameIndex & 7;
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        if(absX >= (1 << 12) || absY >= (1 << 12)) {
            if(absX < (1 << 12)) {
                if(dy < 0) frame = 0;
                else if(dy > 0) frame = 4;
            } else if(absY < (1 << 12)) {
                if(dx < 0) frame = 6;
                else if(dx > 0) frame = 2;
            }
            else if(dx > 0 && dy < 0) frame = 1;
            else if(dx > 0 && dy > 0) frame = 3;
            else if(dx < 0 && dy > 0) frame = 5;
            else if(dx < 0 && dy < 0) frame = 7;
        }
        return frame;
    }
}
