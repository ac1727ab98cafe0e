/*
 * Drives one skater sprite in a hockey match, covering both its physics and its
 * computer-controlled decisions. Each frame, update() consumes request flags (0x20000, 0x8000,
 * 0x10000), runs fight, knockdown, charge, burst and dash timers, then updateMovement() turns the
 * four steer bits into acceleration and re-arms the dirty and nearbyDirty timers. Separately,
 * handleEvent(102) calls updateAi(), whose per-state planner writes a target into spare. Every
 * planner uses the same pipeline: resetSteerScores(), then updateSteerScores() over the eight
 * setProbePoint() directions, optional avoidCrowd passes, and finally applySteer() to pick the
 * steer bits. kick(), passTo() and launch() release the puck from the scene's holder, while
 * collide() and overlaps() settle body contact, hits and puck touches, and most y values mirror on
 * the team's flag 0x40.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Reads and writes the inherited PhysicsBody fields directly (position, velocity, acceleration,
 * deltaX/deltaY, flags, extra, spare, linked, bounds4), and casts owner to MatchScene in every
 * method that needs the scene.
 */
public class Player2
    extends PhysicsBody
{

    /**
     * The team this sprite is on.
     */
    public CoachingAi team;

    /**
     * Index into the team's per-slot tables (vision, speed, stamina, fighting, playbook arrays),
     * while index below is the position in team.players and in the opponent's players array.
     */
    public int slot; // player's assigned position on the roster

    /**
     * Current state.
     */
    public int state;

    /**
     * Countdown until the neighbour list is refreshed.
     */
    public int nearbyTimer;

    /**
     * Countdown until the steering target is recomputed.
     */
    public int repathTimer;

    /**
     * Nearest players, as filled in by the team AI.
     */
    public Player2[] neighbours = new Player2[4];

    /**
     * Distances to the <code>neighbours</code> entries.
     */
    public int[] neighbourDistances = new int[4];

    /**
     * The body being chased.
     */
    public PhysicsBody target;

    /**
     * Starts at -1 from the constructor. It is compared with team.chaseDist, puckChaser and
     * backChaser, and skipped as self in findBestTarget(); values 3 and 4 choose the left and
     * right sides in states 65548 and 65554.
     */
    public int index; // unique index within roster

    /**
     * Set in the constructor from divFixed(4096, 20480). overlaps() uses it as the default
     * sideways width i4 for a moving layer-4 body, replaced by 585 or 546 in the facing and
     * flag-0x10000000 cases.
     */
    public int collisionRange;

    /**
     * Recomputed at the start of each updateMovement() from the scene phase, the burst flag
     * 0x100000 and puck possession, then used as the per-axis velocity limit.
     */
    public int maxSpeed;

    /**
     * Grows by twice the frame delta while the charge frame group 2 plays, capped at 1000; kick()
     * resets it and paint() draws it as a bar measured against 1024.
     */
    public int charge; // 0 when not charging the next pass

    /**
     * Shared counter. It counts towards 500 to clear the hit flags 0x1000000 or 0x2000000, and
     * towards 600 in state 65537 to restore readyFlag; changeState(2) from 65537 in phase 32
     * zeroes it.
     */
    public int idleTimer;

    /**
     * Counts delta outside state 65537 while readyFlag is false; at 1200 it restores readyFlag. It
     * is zeroed when the 0x1000000 hit flag expires.
     */
    private int fatigueTimer;

    /**
     * Two uses: in fight state 65538 it spaces the random fight choices 400 apart, and in state
     * 65552 it holds a 1000 delay before the next step of plan 0. update() counts it down by delta
     * and stops at zero.
     */
    private int hitCooldown;

    /**
     * Set every 1024 frame-time units by updateMovement(). The planners clear it when they rebuild
     * spare and directionScores, so between refreshes applySteer() keeps using the old scores.
     */
    public boolean dirty; // set when the steering target should be recomputed

    /**
     * Raised every 2048 frame-time units. Each consumer calls team.nearestPlayers() to refill
     * neighbours and neighbourDistances and clears it, so the list can be up to one period old.
     */
    public boolean nearbyDirty; // used to update the list of neighbours

    // steering scores for the eight directions
    public int directionScores[] = new int[8];

    // probe position for a direction: first two entries contain X and Y
    public int probePoint[] = new int[3];

    /**
     * Burst budget. It starts at and is capped at 11264, drains by frameTime while 0x100000 is set
     * (update() ends the burst at zero), and refills at a quarter of frameTime otherwise;
     * startBurst() refuses at zero.
     */
    private int stamina;

    /**
     * Chosen in updateAi() as the opposing player with the same index, else the opposing carrier,
     * else the nearest opponent; only the first choice links the pair both ways.
     */
    public Player2 marked; // the player this sprite is marking

    /**
     * Queued carrier action read by advanceQueuedAction(): 1 raises 0x20000, 2 and 4 raise 0x8000,
     * and 3 waits for 0x8000 to clear. In state 65536 it holds the teammate index from event
     * 32768, and state 65552 uses values 1 to 5 as its own steps. changeState() resets it to 0.
     */
    private int actionMode;

    /**
     * startDash() sets it to 3072 and refuses while it is positive. When it runs out with extra
     * bit 4 still set, update() restores the saved velocity and starts a second period of 4096.
     */
    private int dashTimer; // time left in the current dash

    /**
     * Counts delta while knocked down in frame group 4; past 1500, unflagged sprites switch to
     * frame group 5.
     */
    public int restTimer;

    /**
     * Gate for checking. tryIntercept() needs it and spends it when raising 0x20000; update()
     * restores it after 600 in state 65537 or after 1200 otherwise. In state 65537, updateAi()
     * turns it into one 0x8000 request.
     */
    private boolean readyFlag;

    private int dashSteer; // steer flags held during a dash

    /**
     * Sidestep steer bits chosen by startDash(), OR-ed into the steering during the first dash
     * period.
     */
    private int dashFlags;

    /**
     * dashVelX and dashVelY are captured when the dash starts and written back into the velocity
     * when the first dash period ends.
     */
    private int dashVelX; // stored velocity during dash

    private int dashVelY; // stored velocity during dash

    /**
     * Replaces the player's steering while wanderTimer is positive during a burst, and is cleared
     * when stamina runs out.
     */
    private int savedSteer; // steer flags held during a burst

    /**
     * Also reused as the burst hold time: startBurst() sets it to 4608 and update() counts it
     * down. States 65544 and 65545 use it as their re-plan countdown, starting from 2048 to 6655
     * set by changeState().
     */
    public int wanderTimer; // timer between wander updates

    /**
     * Filled by event 10004 from the current facing using the steer bit layout, e.g. facing 3
     * gives 0x4000 plus 0x2000; update() uses it to push the velocity while frame group 3 plays.
     */
    private int inputFlags; // push direction after being hit

    /**
     * Starts at -1, so the first zone computed in update() always differs and always notifies the
     * team AI.
     */
    public int lastZone; // last known zone
    // (0 = defensive, 1 = neutral, 2 = offensive)

    public int formationX;

    /**
     * formationX and formationY are offsets in steps of 11 << 12 applied by returnToFaceoff() from
     * the scene anchor; the sign of formationY follows the team's flag 0x40.
     */
    public int formationY;

    /**
     * In a fight it is the hit budget, set to 10 plus a power-scaled term and reduced by 2 per
     * landed punch. Otherwise, with setting 6 on, update() drains it by delta during phase 32 and
     * may ask for a line change at zero.
     */
    public int energy;

    /**
     * Copied from energy when a fight starts. When a knocked-down fighter's animation ends,
     * update() sends it to state 1 only when this is zero, and otherwise calls scene.endBrawl().
     */
    public int alertTimer;

    /**
     * Resolves a contact by calling PhysicsBody.collide() with one of the two skaters pinned. p2's
     * position and velocity are saved in the scene's scratch arrays, its velocity is zeroed for
     * the call, and everything is written back afterwards, so only the other body ends up
     * displaced. A contact with a layer 1 or 2 sprite may then become a hit, delivered as event
     * 10005 to the other body.
     */
    public void collide(PhysicsBody physicsbody)
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        MatchScene scene = (MatchScene) owner;
        int otherLayer = physicsbody.layer;

        // Contacts are ignored entirely in scene phase 1024 and while this sprite is in state
        // 65536, so nothing is pushed and no hit happens.
        if (scene.phase != 1024 && state != 65536)
        {
            // Goes on only when scene.intersects() accepts the bounds4 box of at least one of the
            // two bodies.
            if (scene.intersects(bounds4) || scene.intersects(physicsbody.bounds4))
            {
                int swap[] = scene.scratchVector;
                int swap2[] = scene.stateCounts;
                Player2 p2;

                // When neither side has flag 0x10000000, a roll against vision decides which body
                // stays put. With equal vision the mulFixed term is zero, giving this sprite 50
                // chances in 100; a higher vision than the other skater's raises that chance and a
                // lower one reduces it.
                if ((flags & 0x10000000) == 0 && (physicsbody.flags & 0x10000000) == 0)
                {
                    int ownVision = team.vision[slot];
                    int otherVision = ((Player2) physicsbody).team.vision[((Player2) physicsbody).slot];
                    if ((midlet.nextRandom() & 0x7fffffff) % 100 < 50 + (AppNHL2007.mulFixed(204800, ownVision - otherVision) >> 12))
                    {
                        p2 = this;
                    } else {
                        p2 = (Player2) physicsbody;
                    }
                } else {
                    // When either side has the flag, the flagged body is held in place, and this
                    // sprite wins when both have it.
                    p2 = (Player2) ((flags & 0x10000000) != 0 ? this : physicsbody);
                }

                // scratchVector and stateCounts belong to the scene and are reused by other
                // methods, so the saved values only have to survive the super.collide() call
                // before being written back.
                swap2[0] = p2.x;
                swap2[1] = p2.y;
                swap2[2] = p2.z;
                swap[0] = p2.velocityX;
                swap[1] = p2.velocityY;
                swap[2] = 0;
                p2.velocityX = 0;
                p2.velocityY = 0;
                super.collide(physicsbody);
                p2.x = swap2[0];
                p2.y = swap2[1];
                p2.z = swap2[2];
                p2.velocityX = swap[0];
                p2.velocityY = swap[1];

                // Hits are considered only against layers 1 and 2, and only when this sprite is
                // not one of the scene's two fighters.
                if (otherLayer == 1 || otherLayer == 2)
                {
                    Player2 victim = (Player2) physicsbody;
                    int roll = midlet.nextRandom();

                    if (this != scene.fightPlayerA && this != scene.fightPlayerB)
                    {
                        // The low 10 bits of the random value form the hit strength. The receiver
                        // of event 10005 reads its low nibble as severity (12 or more knocks down,
                        // 8 or more matters for flagged victims) and bits 4 to 7 as a level.
                        int strength = roll & 0x3ff;

                        // A hit needs neither sprite already hit (0x1000000), the victim not
                        // knocked down (65539), and this sprite either flagged 0x10000000 with
                        // 0x2000000 set, or unflagged and in frame group 3 or bursting (0x100000).
                        if ((flags & 0x1000000) == 0 && (victim.flags & 0x1000000) == 0 &&
                            victim.state != 65539 &&
                            ((flags & 0x10000000) != 0 && (flags & 0x2000000) != 0 ||
                             (flags & 0x10000000) == 0 && (frameIndex >> 3 == 3 || (flags & 0x100000) != 0)))
                        {
                            // While bursting, a strength with low nibble 15 and bits 4 to 7 above
                            // 8 is doubled before only its low 8 bits are sent. Example: 0x09F
                            // doubles to 0x13E and goes out as 0x3E, giving low nibble 14 and
                            // level bits 3.
                            if ((flags & 0x100000) != 0 && (strength & 0xf) == 15 && (strength & 0xf0) >> 4 > 8)
                            {
                                strength <<= 1;
                            }

                            // The victim is passed as both receiver and source, and this sprite as
                            // obj, so inside the handler spritea is the victim itself and obj is
                            // the hitter.
                            victim.handleEvent(victim, 10005, this, strength & 0xff);
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the sprite into a neutral state: no team, state 4, index -1 until the team assigns one,
     * empty neighbour slots, full stamina 11264, and hit, dash and marking data cleared. radius
     * ends at 20480, the value also used to derive collisionRange.
     */
    public Player2(int groupId, int groupIndex, int variant)
    {
        super(groupId, groupIndex, variant);
        team = null;
        slot = 1;
        actionMode = 0;
        // spare is the steering target (x, y, z) read by isAtTarget(), updateSteerScores() and
        // applySteer(); it starts at the origin.
        for (int i1 = 0; i1 < 3; i1++) spare[i1] = 0;
        for (int j1 = 0; j1 < 4; j1++)
        {
            neighbours[j1] = null;
            // A distance of -1 marks a slot that nearestPlayers() has not filled yet.
            neighbourDistances[j1] = -1;
        }

        dirty = true;
        radius = 12288;
        index = -1;
        state = 4;
        nearbyTimer = 0;
        repathTimer = 0;
        flags &= ~0x80;
        // Starts every direction at the neutral score, so the first applySteer() compares defined
        // values.
        resetSteerScores();
        stamina = 11264;
        savedSteer = 0;
        actionMode = 0;
        charge = 0;
        idleTimer = 0;
        restTimer = 0;
        fatigueTimer = 0;
        hitCooldown = 0;
        readyFlag = false;
        lastZone = -1;
        flags &= 0xfeffffff; // clear flag 0x1000000
        flags &= 0xfbffffff; // clear flag 0x4000000
        marked = null;
        radius = 20480;
        // Derived from the final radius of 20480; overlaps() can replace it with fixed widths for
        // the facing and flagged cases.
        collisionRange = AppNHL2007.divFixed(4096, 20480);
        alertTimer = 0;
        dashTimer = 0;
        dashFlags = 0;
        dashSteer = 0;
    }

    /**
     * Starts a speed burst in the steer directions of steerFlags (0x800 left, 0x1000 up, 0x2000
     * right, 0x4000 down). It only starts if the sprite is already moving along one of those
     * directions, has stamina, and is not already bursting.
     */
    public final void startBurst(int steerFlags)
    {
        // Example: steerFlags 0x2000 (right) starts a burst only when deltaX is already positive,
        // so a burst never starts against the current motion.
        if ((flags & 0x100000) == 0 && stamina > 0 &&
            ((steerFlags & 0x800) != 0 && deltaX < 0 ||
             (steerFlags & 0x2000) != 0 && deltaX > 0 ||
             (steerFlags & 0x1000) != 0 && deltaY < 0 ||
             (steerFlags & 0x4000) != 0 && deltaY > 0))
        {
            // Flag 0x100000 makes updateMovement() use the playbook burstSpeed. It also makes
            // update() hold savedSteer while wanderTimer counts down from 4608 and drain stamina
            // every frame.
            flags |= 0x100000;
            savedSteer = steerFlags;
            wanderTimer = 4608;
            // The burst frames 72 to 79 keep the current facing (frameIndex & 7) and are used only
            // on sprites that have at least 80 frames.
            if (frameCount >= 80)
            {
                setFrame(72 + (frameIndex & 7));
            }
        }
    }

    /**
     * Requests a new state and returns the state held before the call, whether or not the change
     * was accepted, so callers can detect a refusal by comparing. An accepted call, even to the
     * same state, clears actionMode, target and any non-puck link. Entry code runs only on a real
     * change, and several entries call changeState() again, so the final state can differ from
     * nextState.
     */
    public final int changeState(int nextState)
    {
        MatchScene scene = (MatchScene) owner;
        CoachingAi ai = team;

        // Leaving knocked-down state 65539: a move to 4 is always refused. Outside phase 32 the
        // rest timer resets and an unflagged sprite returns to frames 0 + facing with 0x40 set; in
        // phase 32 the change waits while frame groups 4 and 5 play.
        if (state == 65539)
        {
            if (nextState == 4) return state;

            if (scene.phase != 32)
            {
                restTimer = 0;
                if ((flags & 0x10000000) == 0)
                {
                    setFrame(0 + (frameIndex & 7));
                    flags |= 0x40;
                }
            } else if (frameIndex >> 3 == 4 || frameIndex >> 3 == 5) {
                return state;
            }
        }

        // State 65541 with flag 0x400000 can only be left for state 2.
        if (state == 65541 && (flags & 0x400000) != 0 && nextState != 2) return state;

        // In phase 32, flag 0x400000 holds the state while periodClock is positive, and a slot
        // whose playbook kind is 6 only accepts states 1, 2 and 65552.
        if (scene.phase == 32)
        {
            if ((flags & 0x400000) != 0 && scene.periodClock > 0)
            {
                return state;
            }

            if (ai.playbook.kind[slot] == 6 && nextState != 2 && nextState != 1 && nextState != 65552)
            {
                return state;
            }
        } else if (scene.phase == 65536 && (extra & 1) == 0 &&
            ((flags & 0x10000000) == 0 || ai == scene.activeSkater.team))
        {
            // Phase 65536 freezes states unless extra bit 1 is set: every unflagged sprite, and
            // any sprite of the active skater's team, is refused.
            return state;
        }

        actionMode = 0;
        int prevState = state;
        // On every accepted call, a linked body other than the puck is released and loses flag
        // 0x200000; a puck link stays, so a carrier keeps the puck across state changes.
        if (super.linked != null && super.linked != scene.puck)
        {
            super.linked.flags &= ~0x200000;
            super.linked = null;
        }

        target = null;

        // Entry actions run only when the state really changes.
        if (nextState != prevState)
        {
            state = nextState;
            switch (nextState)
            {
                // State 2 first clears the steer bits and the request bits 0x8000 to 0x40000
                // together (mask 0x7f800).
                case 2:
                {
                    flags &= ~0x7f800; // clear flags 0x7f800
                    phaseSwitch:
                    switch (scene.phase)
                    {
                        case 32:
                        {
                            // In phase 32, leaving 65537 resets idleTimer and readyFlag and jumps
                            // to the tail checks. Leaving 65542 or 65547 continues below, and any
                            // other previous state jumps straight to the tail checks.
                            switch (prevState)
                            {
                                case 65537:
                                    idleTimer = 0;
                                    readyFlag = false;
                                    break phaseSwitch;

                                case 65542:
                                    break;

                                // Coming from back-check 65547, the sprite passes through 65561
                                // and notifies the team AI with event 1 before continuing.
                                case 65547:
                                    changeState(65561);
                                    ai.handleEvent(ai, 1, null, index);
                                    break;

                                default:
                                    break phaseSwitch;
                            }

                            stopMoving();

                            // Unless this slot's playbook kind is 4 or 5, the sprite moves on to
                            // 65560 when it is in close marking (0x200000), or to 65559 otherwise.
                            // Kinds 4 and 5 get their slot reassigned instead.
                            if (ai.playbook.kind[slot] != 4 && ai.playbook.kind[slot] != 5)
                            {
                                if ((flags & 0x200000) != 0)
                                {
                                    changeState(65560);
                                    break;
                                }
                                changeState(65559);
                                break;
                            }
                            ai.assignSlot(index, slot);
                            break;
                        }

                        // Phases 1024 and 32768 send the sprite on to state 32 and stop it.
                        case 1024:
                        case 32768:
                            changeState(32);
                            stopMoving();
                            break;

                        default:
                            break;
                    }

                    // Tail checks, run in every phase: with flag 0x400000, the sprite either
                    // returns to the faceoff spot (flag 2 and extra bit 8 both set) or parks in
                    // 65541 with flags 2 and 8 cleared. The team's activeRunner parks in 65541 the
                    // same way.
                    if ((flags & 0x400000) != 0)
                    {
                        if ((flags & 2) != 0 && (extra & 8) != 0)
                        {
                            returnToFaceoff();
                        } else {
                            changeState(65541);
                            flags &= ~2;
                            flags &= ~8;
                        }
                        stopMoving();
                    } else if (this == ai.activeRunner)
                    {
                        changeState(65541);
                        flags &= ~2;
                        flags &= ~8;
                        stopMoving();
                    }

                    // A fighter goes to state 65538 with energy = 10 + (30 * power >> 12), e.g.
                    // power 4096 gives 10 + 30 = 40, and alertTimer copies that value. hitCooldown
                    // 200 delays the first fight choice in updateAi().
                    if (this == scene.fightPlayerA || this == scene.fightPlayerB)
                    {
                        changeState(65538);
                        energy = 10 + (30 * ai.power[slot] >> 12);
                        alertTimer = energy;
                        setFrame(66 + (ai == scene.homeTeam ? 1 : 0));
                        stopMoving();
                        hitCooldown = 200;
                        flags |= 8;

                        // With setting 65 off, a fighter on the user's team becomes the selected
                        // player, and scene flag 0x200 hands it to the user, which makes
                        // updateAi() skip it.
                        if (AppNHL2007.instance.settings[65] == 0 &&
                            scene.selectedPlayer != null && ai == scene.selectedPlayer.team)
                        {
                            scene.selectPlayer(this);
                            scene.flags |= 0x200;
                        }
                    }
                    // Every accepted change into state 2 ends with event 10000 to the team AI,
                    // carrying this sprite's index.
                    ai.handleEvent(ai, 10000, null, index);
                    break;
                }

                // States 4 and 32 only drop steering and pending requests.
                case 4:
                case 32:
                    flags &= ~0x7f800; // clear flags 0x7f800
                    break;

                case 65536:
                    setFrame(48 + (frameIndex & 7));
                    break;

                // 65542 heads straight for this team's attack line at the current x and z;
                // updateAi() later moves x to spread players across the width.
                case 65542:
                    dirty = true;
                    spare[0] = x;
                    spare[1] = getAttackLineY();
                    spare[2] = z;
                    break;

                case 65543:
                    actionMode = 0;
                    break;

                // 65544 and 65545 start with a random re-plan delay of 0 to 4607 plus 2048, i.e.
                // 2048 to 6655.
                case 65544:
                case 65545:
                    actionMode = 0;
                    wanderTimer = (AppNHL2007.instance.nextRandom() & 0x7fffffff) % 4608;
                    wanderTimer += 2048;
                    break;

                // Chase states lock target onto the puck, which also stops isAtTarget() from
                // snapping the sprite onto spare.
                case 65546:
                case 65551:
                case 65556:
                    dirty = true;
                    target = scene.puck;
                    break;

                // Back-check 65547 first tries to check a close opposing carrier. Failing that, it
                // heads for its attack line when shouldBlockPass() holds; otherwise the team
                // reassigns its slot.
                case 65547:
                {
                    dirty = true;
                    if (tryIntercept(false))
                    {
                        break;
                    }
                    if (shouldBlockPass())
                    {
                        spare[0] = x;
                        spare[1] = getAttackLineY();
                        spare[2] = z;
                        break;
                    }
                    ai.assignSlot(index, slot);
                    break;
                }

                // 65553 starts from the position of the opponent's players[5], at this sprite's
                // own z.
                case 65553:
                {
                    dirty = true;
                    Sprite2 spriteA = ai.opponent.players[5];
                    spare[0] = spriteA.x;
                    spare[1] = spriteA.y;
                    spare[2] = z;
                    break;
                }

                // 65557 sets only the target y, to 622592 or 1081344 depending on the opponent's
                // flag 0x40; these are the same limits used by inDefensiveEnd() and
                // inOffensiveEnd(), and x keeps whatever spare held.
                case 65557:
                    dirty = true;
                    spare[1] = (ai.opponent.flags & 0x40) != 0 ? 622592 : 1081344;
                    break;

                case 65558:
                    dirty = true;
                    break;

                default:
                    break;
            }
        }

        return prevState;
    }

    /**
     * Runs one AI tick and returns false when the sprite has arrived with nothing left to do,
     * which makes handleEvent(102) call changeState(2). The order is: marking bookkeeping, an
     * early exit for the user-selected sprite, the flag-0x8000000 case in phase 32, the switch to
     * back-checking, the per-state planner, then the burst decision. Planners rebuild spare and
     * scores only when dirty is set, but call applySteer() on every tick.
     */
    public final boolean updateAi()
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        MatchScene scene = (MatchScene) owner;

        boolean flag = true;
        boolean wantBurst = false;
        // attackingUp is this team's direction flag 0x40. Most y comparisons below flip
        // on it, because the two teams attack opposite ends.
        boolean attackingUp = (team.flags & 0x40) != 0;

        // marking AI
        if ((flags & 0x4000000) == 0 && (flags & 0x10000000) == 0)
        {
            // find marked player
            if (marked == null || marked == scene.puckHolder)
            {
                // Preferred mark: the opposing player with the same roster index, unless it has
                // flag 0x400000 or 0x10000000; only this pairing is written both ways.
                Player2 mate = team.opponent.players[index];
                if (mate != null && (mate.flags & 0x400000) == 0 && (mate.flags & 0x10000000) == 0)
                {
                    marked = mate;
                    marked.marked = this;
                } else if (scene.puckHolder != null && scene.puckHolder.team == team.opponent)
                {
                    // Otherwise, mark the opposing carrier when the puck is held by the other
                    // team.
                    marked = scene.puckHolder;
                } else {
                    // Failing both, mark the nearest opponent, refreshing the neighbour list first
                    // if it is stale.
                    if (nearbyDirty)
                    {
                        nearbyDirty = false;
                        team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }
                    marked = neighbours[0];
                }
            }

            // compute marking status
            if (marked != null)
            {
                // Close marking uses the larger of the two radii, r, and a Manhattan distance of
                // at most 3r; with both radii at 20480 the limit is 61440.
                int avgRadius = AppNHL2007.max(radius, marked.radius);
                if (AppNHL2007.absInt(x - marked.x) + AppNHL2007.absInt(y - marked.y) <= (avgRadius << 1) + avgRadius)
                {
                    flags |= 0x200000;
                    marked.flags |= 0x200000;
                } else {
                    flags &= ~0x200000;
                    // The partner's close flag is cleared only when it marks this sprite back, so
                    // a close flag set by another marker is left alone.
                    if (this == marked.marked) marked.flags &= ~0x200000;
                }

                // Flag 0x4000000 on both sprites makes the partner skip this block on its next
                // tick, and the else branch clears it again, so marking alternates within the pair
                // instead of running twice.
                flags |= 0x4000000;
                marked.flags |= 0x4000000;
            }
        } else {
            // skip marking logic
            flags &= 0xfbffffff;
            if (marked != null) marked.flags &= 0xfbffffff;
        }

        // the selected player is left to the user
        if ((scene.flags & 0x200) != 0 && scene.selectedPlayer == this)
        {
            // If the user's sprite is in state 65552 without the puck, outside phase 65536, the
            // selection passes to the teammate nearest the puck.
            if (state == 65552 && this != scene.puckHolder && scene.phase != 65536)
            {
                scene.selectPlayer(team.players[team.nearestToPuck()]);
            }
            return flag;
        }

        // Flag 0x8000000 in phase 32 overrides planning unless the state is 1. The carrier either
        // runs its queued action or heads for getOwnZone() with actionMode 4. A non-carrier is
        // sent to its faceoff target (event 10007) once the puck is below 1081344 (flag 0x40) or
        // above 622592.
        if ((flags & 0x8000000) != 0 && state != 1 && scene.phase == 32)
        {
            if (scene.puckHolder == this)
            {
                if (actionMode != 0 && !isPastFarGoal())
                {
                    advanceQueuedAction();
                } else {
                    spare[0] = getOwnZone().x;
                    spare[1] = getOwnZone().y;
                    actionMode = 4;
                }
                return flag;
            }
            if (attackingUp ? scene.puck.y < 1081344 : scene.puck.y > 622592)
            {
                handleEvent(null, 10007, null, 0);
                return flag;
            }
        }

        // switch to back-checking when the puck gets past us
        if (dirty && midlet.settings[13] != 0 && scene.phase == 32 && lastZone == 0 && state != 65547
            && (attackingUp ? spare[1] <= getAttackLineY() : spare[1] >= getAttackLineY()) && shouldBlockPass())
        {
            // Requires setting 13, a fresh plan, phase 32, lastZone 0, not already being in 65547,
            // a target on or behind the attack line, and shouldBlockPass().
            changeState(65547);
            return flag;
        }

        // dispatch on player state
        switch (state)
        {
            // 65557 asks for a burst and then falls through to state 1's plain go-to-spare
            // behaviour.
            case 65557:
                wantBurst = true;
            case 1:
            {
                if (dirty)
                {
                    dirty = false;
                    resetSteerScores();
                    updateSteerScores(false, false);
                }

                // Arrival returns false, so event 102 moves the sprite into state 2; while still
                // moving, flag 0x8000000 also asks for a burst.
                if (isAtTarget())
                {
                    flag = false;
                } else {
                    applySteer();
                    if (!wantBurst) wantBurst = (flags & 0x8000000) != 0;
                }
                break;
            }

            // State 8 shadows the marked player: outside close marking it steps towards marked,
            // and inside close marking it tries to check marked when that player carries the puck.
            case 8:
            {
                if (seekPuckOrHold(true, true)) break;

                if (scene.puckHolder == this)
                {
                    team.assignSlot(index, slot);
                    return flag;
                }

                if ((flags & 0x200000) == 0)
                {
                    int radVal = radius >> 12;

                    if (dirty)
                    {
                        int tmpX = x;
                        int tmpY = y;
                        dirty = false;
                        resetSteerScores();

                        if (marked == null) return false;

                        if (marked.x + radVal < x) tmpX -= 16384;
                        else if (marked.x - radVal > x) tmpX += 16384;
                        if (y - radVal < marked.y) tmpY += 16384;
                        else if (y + radVal > marked.y) tmpY -= 16384;

                        spare[0] = tmpX;
                        spare[1] = tmpY;
                        spare[2] = z;
                        updateSteerScores(false, false);
                    }

                    applySteer();
                } else {
                    tryIntercept(true);
                }
                flag = true;
                break;
            }

            case 64:
            case 65546:
            case 65551:
            {
                if (this == scene.puckHolder)
                {
                    changeState(65543);
                    break;
                }

                if (dirty)
                {
                    dirty = false;
                    resetSteerScores();
                    target = scene.puck;

                    int frameTime = scene.frameTime;
                    int aimVector[] = scene.scratchVector;
                    aimVector[0] = target.velocityX;
                    aimVector[1] = target.velocityY;

                    int distX = AppNHL2007.absInt(target.x - x);
                    int distY = AppNHL2007.absInt(target.y - y);

                    int dy = 0;
                    int dx = 0;

                    if (distX > distY)
                    {
                        dx = AppNHL2007.mulFixed(aimVector[0], frameTime);
                        if (distY != 0)
                        {
                            dy = AppNHL2007.mulFixed(aimVector[1], frameTime);
                        }
                    } else if (distX < distY)
                    {
                        if (distX != 0)
                        {
                            dx = AppNHL2007.mulFixed(aimVector[0], frameTime);
                        }
                        dy = AppNHL2007.mulFixed(aimVector[1], frameTime);
                    } else if (distX != 0)
                    {
                        dx = AppNHL2007.mulFixed(aimVector[0], frameTime);
                    }

                    spare[0] = target.x + dx;
                    spare[1] = target.y + dy;
                    updateSteerScores(true, false);
                }

                if (!isAtTarget()) applySteer();
                if (state == 65551) tryIntercept(false);
                break;
            }

            case 65536:
            {
                if (dirty)
                {
                    resetSteerScores();
                    dirty = false;
                    if (scene.phase == 131072)
                    {
                        spare[0] = scene.selectedPlayer.x;
                        spare[1] = scene.selectedPlayer.y;
                    } else {
                        spare[0] = team.players[actionMode].x;
                        spare[1] = team.players[actionMode].y;
                    }

                    if (scene.selectedPlayer == this && scene.phase == 131072)
                    {
                        // pick a spot on a circle around the rink centre
                        int circleRadius = 114688;
                        int angleStep = 1608;
                        int bestDist = 2147418112;
                        int point[] = scene.scratchVector;
                        point[0] = 425984 + circleRadius;
                        point[1] = 851968;
                        for (int n = 0; n < 16; n++)
                        {
                            boolean closer = false;
                            int dist = AppNHL2007.absInt(x - point[0]) + AppNHL2007.absInt(y - point[1]);
                            if (dist < bestDist)
                            {
                                bestDist = dist;
                                closer = true;
                            }
                            point[0] = 425984 + AppNHL2007.mulFixed(circleRadius, AppNHL2007.cos(angleStep * (n + 1)))
                                - AppNHL2007.mulFixed(circleRadius, AppNHL2007.sin(angleStep * (n + 1)));
                            point[1] = 851968 + AppNHL2007.mulFixed(circleRadius, AppNHL2007.sin(angleStep * (n + 1)))
                                + AppNHL2007.mulFixed(circleRadius, AppNHL2007.cos(angleStep * (n + 1)));
                            if (closer)
                            {
                                spare[0] = point[0];
                                spare[1] = point[1];
                            }
                        }
                    } else {
                        int dx = spare[0] - x;
                        int dy = spare[1] - y;
                        if (AppNHL2007.absInt(dx) + AppNHL2007.absInt(dy) < radius << 1)
                        {
                            if (dx < 0)
                            {
                                if (dy < 0)
                                {
                                    spare[0] = spare[0] - (radius << 1);
                                    spare[1] = spare[1] + (radius << 1);
                                } else {
                                    spare[0] = spare[0] + (radius << 1);
                                    spare[1] = spare[1] + (radius << 1);
                                }
                            } else if (dy < 0)
                            {
                                spare[0] = spare[0] - (radius << 1);
                                spare[1] = spare[1] - (radius << 1);
                            } else {
                                spare[0] = spare[0] + (radius << 1);
                                spare[1] = spare[1] - (radius << 1);
                            }
                            if (frameIndex >> 3 != 6 && (flags & 0x10000000) == 0 && frameIndex >> 3 != 7)
                            {
                                setFrame(48 + (frameIndex & 7));
                            }
                        }
                    }
                    updateSteerScores(false, false);
                }
                applySteer();
                break;
            }

            case 65537:
            {
                if (readyFlag)
                {
                    flags |= 0x8000;
                    readyFlag = false;
                }
                break;
            }

            case 65538:
            {
                if (hitCooldown <= 0)
                {
                    if (frameIndex >= 70)
                    {
                        flags &= ~0x20000;
                        radius = 20480;
                    } else if ((midlet.nextRandom() & 1) == 0)
                    {
                        flags |= 0x20000;
                        radius = 20480;
                    } else {
                        flags |= 0x8000;
                        radius = 40960;
                    }
                    hitCooldown = 400;
                }
                break;
            }

            case 65559:
            case 65560:
            case 65561:
            {
                if (!shouldBlockPass() &&
                    (attackingUp ? scene.puck.y <= getAttackLineY() : scene.puck.y >= getAttackLineY()))
                {
                    team.assignSlot(index, slot);
                    break;
                }
                changeState(65547);
            }
            case 65542:
            case 65547:
            {
                // cancel check if the puck is loose
                if (seekPuckOrHold(true, false)) break;

                if (this == scene.puckHolder)
                {
                    if (state == 65547 && inDefensiveEnd())
                    {
                        team.setState(2);
                        break;
                    }
                    changeState(65543);
                    break;
                }

                if (dirty)
                {
                    dirty = false;
                    resetSteerScores();
                    updateSteerScores(false, true);

                    if (nearbyDirty)
                    {
                        nearbyDirty = false;
                        team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }

                    // opponentAhead means there is an opposing player in front
                    boolean opponentAhead = false;
                    // It is set by the first neighbour ahead of this sprite in the attack
                    // direction.
                    for (int j = 0; j < 4 && !opponentAhead; j++)
                    {
                        if (neighbours[j] != null)
                        {
                            if (attackingUp)
                            {
                                if (neighbours[j].y < y) opponentAhead = true;
                            } else if (neighbours[j].y > y)
                            {
                                opponentAhead = true;
                            }
                        }
                    }

                    if ((flags & 0x80) != 0 && opponentAhead && state != 65547)
                    {
                        avoidCrowdSimple();
                    }

                    if (state == 65542)
                    {
                        // spread the players over the horizontal thirds
                        int dThird = AppNHL2007.mulFixed(851968, 1365);
                        int gridCountX_1 = 0;
                        int gridCountX_2 = 0;
                        int gridCountX_3 = 0;
                        int totalYCount = 0;
                        int playerGridPos = -1;

                        for (int k = 0; k < team.playerCount; k++)
                        {
                            Sprite2 _spr = team.players[k];
                            if (!_spr.hasFlag(268435456) &&
                                AppNHL2007.absInt(_spr.y - getAttackLineY()) <= AppNHL2007.absInt(getAttackLineY() - 851968))
                            {
                                totalYCount++;
                                int pos = 0;
                                int dThirdSum = 0;
                                for (int l = 0; l < 3; l++)
                                {
                                    if (_spr.x >= dThirdSum) pos++;
                                    dThirdSum += dThird;
                                }
                                switch (pos)
                                {
                                    case 1:
                                        gridCountX_1++;
                                        break;
                                    case 2:
                                        gridCountX_2++;
                                        break;
                                    case 3:
                                        gridCountX_3++;
                                        break;
                                    default:
                                        break;
                                }
                                if (this == _spr)
                                {
                                    playerGridPos = pos;
                                }
                            }
                        }

                        if (gridCountX_1 - (gridCountX_2 + gridCountX_3) >= totalYCount >> 1 && playerGridPos == 1)
                        {
                            if (gridCountX_2 > gridCountX_3) playerGridPos = 3;
                            else playerGridPos = 2;
                        } else if (gridCountX_2 - (gridCountX_1 + gridCountX_3) >= (totalYCount >> 1) + 1 && playerGridPos == 2)
                        {
                            if (gridCountX_1 > gridCountX_3) playerGridPos = 3;
                            else playerGridPos = 1;
                        } else if (gridCountX_3 - (gridCountX_1 + gridCountX_2) >= totalYCount >> 1 && playerGridPos == 3)
                        {
                            if (gridCountX_1 > gridCountX_2) playerGridPos = 2;
                            else playerGridPos = 1;
                        }

                        if (playerGridPos != -1)
                        {
                            int xPos = 0;
                            int m = 1;
                            while (m < playerGridPos)
                            {
                                m++;
                                xPos += dThird;
                            }
                            spare[0] = xPos + (dThird >> 1);
                        }

                        if (AppNHL2007.absInt(spare[0] - x) <= 61440 &&
                            AppNHL2007.absInt(y - getAttackLineY()) <= 16384)
                        {
                            spare[0] = x;
                        }
                    }
                }

                if (!isAtTarget())
                {
                    if (state == 65542)
                    {
                        // check if we're on the attack line
                        if (AppNHL2007.absInt(y - getAttackLineY()) <= 16384)
                        {
                            if (spare[0] == x)
                            {
                                changeState(2);
                                flag = false;
                                break;
                            }
                            spare[1] = y;
                            applySteer();
                            flag = true;
                        }
                    } else if (state == 65547 && (attackingUp && y > getAttackLineY() || !attackingUp && y < getAttackLineY()))
                    {
                        changeState(2);
                        flag = false;
                        break;
                    }

                    applySteer();

                    int vec[] = scene.scratchVector;
                    vec[0] = x;
                    vec[1] = y;
                    vec[2] = z;

                    if (inDefensiveEnd() && state == 65547 && AppNHL2007.dot(vec, spare) > 409600)
                    {
                        wantBurst = true;
                    }
                    break;
                }

                if (state == 65547 && team.countActive() == 0)
                {
                    team.handleEvent(null, 10009, null, 0);
                }
                flag = false;
                break;
            }

            case 65543:
            {
                if (this != scene.puckHolder)
                {
                    if (scene.phase != 65536)
                    {
                        team.assignSlot(index, slot);
                    } else if (seekPuckOrHold(false, false))
                    {
                        break;
                    }
                }

                if (advanceQueuedAction()) break;

                int xDiff = x - 425984;
                int yDiff = y - getNetY();
                int absX = xDiff < 0 ? -xDiff : xDiff;
                int absY = yDiff < 0 ? -yDiff : yDiff;

                // close enough to the net for a shot
                boolean shotOpen = !isInGoalArea() &&
                    AppNHL2007.mulFixed(absX, absX) + AppNHL2007.mulFixed(absY, absY) <= 17305600;

                int goalLineDist = y - getGoalLineY();
                if (goalLineDist < 0) goalLineDist = -goalLineDist;

                if (absX != 0)
                {
                    shotOpen &= absX < AppNHL2007.mulFixed(15360, goalLineDist);
                }

                if (nearbyDirty && !shotOpen)
                {
                    nearbyDirty = false;
                    team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);

                    // check if there's anyone in front of us
                    boolean clearAhead = true;
                    for (int rec = 0; rec < 4; rec++)
                    {
                        Player2 mate = neighbours[rec];
                        if (mate == null) continue;
                        if ((mate.flags & 0x10000000) == 0)
                        {
                            if (clearAhead)
                            {
                                if (attackingUp)
                                {
                                    if (mate.y < y) clearAhead = false;
                                } else if (mate.y > y)
                                {
                                    clearAhead = false;
                                }
                            }
                            continue;
                        }
                        if (mate.isInGoalMouth()) continue;
                        shotOpen = true;
                        break;
                    }

                    if (!clearAhead || isInGoalArea())
                    {
                        CoachingAi ai = team;
                        if (!ai.isRunPlay(slot) && (ai.strategy != 1 || ai.playbook.kind[slot] == 6))
                        {
                            changeState(65545);
                        } else {
                            changeState(65544);
                        }
                    }
                }

                spare[0] = 425984;
                spare[1] = getNetY();
                resetSteerScores();
                updateSteerScores(false, false);

                if (inDefensiveEnd())
                {
                    if (shotOpen)
                    {
                        actionMode = 2;
                    }
                } else {
                    wantBurst = true;
                }

                if (isAtTarget())
                {
                    flag = false;
                    break;
                }
                applySteer();
                break;
            }

            case 65544:
            case 65545:
            {
                Player2 mate = null;
                boolean shotPossible = false;
                boolean shotVisionError = false;
                boolean nearbyFlag = (flags & 0x200000) != 0;
                boolean keepLayout = false;
                boolean flag6 = false;
                boolean sideStep = false;
                boolean support = state == 65545;
                boolean opponentAhead = false;

                if (this != scene.puckHolder)
                {
                    if (scene.phase != 65536)
                    {
                        team.assignSlot(index, slot);
                    } else if (seekPuckOrHold(false, false))
                    {
                        break;
                    }
                }

                wanderTimer -= scene.frameTime;

                if (advanceQueuedAction()) break;

                int xDiff = x - 425984;
                int yDiff = y - getGoalLineY();
                int absX = xDiff < 0 ? -xDiff : xDiff;
                int absY = yDiff < 0 ? -yDiff : yDiff;

                if (nearbyDirty)
                {
                    nearbyDirty = false;
                    team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    Player2 goalie = team.opponent.players[5];
                    if (goalie != null && ((goalie.flags & 0x10000000) == 0 ||
                        (goalie.flags & 0x10000000) != 0 && !goalie.isInGoalMouth()))
                    {
                        wanderTimer = 0;
                        break;
                    }
                }

                if (!support)
                {
                    if (wanderTimer > 0 && !isInGoalArea() &&
                        AppNHL2007.mulFixed(absX, absX) + AppNHL2007.mulFixed(absY, absY) <= 17305600 &&
                        absX < AppNHL2007.mulFixed(15360, absY))
                    {
                        wanderTimer = 0;
                    }

                    if (wanderTimer <= 0 || nearbyFlag)
                    {
                        if (!inDefensiveEnd())
                        {
                            int mateState = 0;

                            if (nearbyFlag)
                            {
                                // find a free teammate ahead of us
                                int rec = team.playerCount - 1;
                                while (rec >= 0)
                                {
                                    Sprite2 _mate = team.players[rec];
                                    if ((_mate.flags & 0x10000000) != 0 || (_mate.flags & 0x200000) != 0 ||
                                        (!attackingUp || _mate.y >= y) && (attackingUp || _mate.y <= y))
                                    {
                                        rec--;
                                        continue;
                                    }

                                    spare[0] = _mate.x;
                                    spare[1] = _mate.y;
                                    shotVisionError = true;
                                    actionMode = 1;
                                    break;
                                }

                                if (!shotVisionError)
                                {
                                    if (marked.x - x > 0) spare[0] = 409600;
                                    else spare[0] = 442368;
                                    if (stamina <= 0 && (flags & 0x100000) == 0)
                                    {
                                        keepLayout = true;
                                        actionMode = 2;
                                    } else {
                                        wantBurst = true;
                                    }
                                }
                            } else {
                                for (int rec = 0; rec < team.playerCount; rec++)
                                {
                                    mate = team.players[rec];
                                    mateState = mate.state;
                                    if (mateState == 65560 || mateState == 65559)
                                    {
                                        break;
                                    }
                                    mate = null;
                                }

                                if (mate != null && mateState == 65560)
                                {
                                    flag6 = true;
                                    spare[0] = 425984;
                                    spare[1] = getGoalLineY();
                                    if (inOffensiveHalf() && team.state != 1)
                                    {
                                        if ((midlet.nextRandom() & 1) != 0)
                                        {
                                            spare[0] = x - 16384;
                                        } else {
                                            spare[0] = x + 16384;
                                        }
                                        sideStep = true;
                                        actionMode = 4;
                                    }
                                }

                                if (!flag6)
                                {
                                    if (mate != null && team.chaseDist != -1 && mateState == 65559 &&
                                        mate == team.players[team.chaseDist])
                                    {
                                        flags |= 0x20000;
                                        shotVisionError = true;
                                        actionMode = 1;
                                    }

                                    if (!shotVisionError && findBestTarget() != -1)
                                    {
                                        flags |= 0x20000;
                                        actionMode = 3;
                                    }
                                }
                            }
                        } else if (!isInGoalArea())
                        {
                            spare[0] = 425984;
                            spare[1] = getGoalLineY();
                            if ((midlet.nextRandom() & 1) != 0 && team.strategy != 1)
                            {
                                actionMode = 4;
                            } else {
                                actionMode = 2;
                            }
                            shotPossible = true;
                        } else {
                            if (nearbyDirty)
                            {
                                nearbyDirty = false;
                                team.nearestPlayers(team, this, null, neighbours, neighbourDistances);

                                int m;
                                for (m = 0; m < 4; m++)
                                {
                                    mate = neighbours[m];
                                    if (mate != null && !mate.isInGoalArea()) break;
                                }

                                if (mate != null && m != 4)
                                {
                                    spare[0] = mate.x;
                                    spare[1] = mate.y;
                                }
                            }

                            if (nearbyFlag)
                            {
                                int passIndex = team.chaseDist;
                                if (passIndex != -1)
                                {
                                    Player2 _mate = team.players[passIndex];
                                    if (_mate != null && !_mate.isInGoalArea())
                                    {
                                        flags |= 0x20000;
                                        shotVisionError = true;
                                        actionMode = 1;
                                    }
                                }

                                if (!shotVisionError)
                                {
                                    spare[0] = 425984;
                                    if (attackingUp)
                                    {
                                        spare[1] = y - 16384;
                                    } else {
                                        spare[1] = y + 16384;
                                    }
                                    keepLayout = true;
                                    actionMode = 2;
                                }
                            }
                        }
                    }
                } else if (wanderTimer < 0)
                {
                    if (team.chaseDist != -1)
                    {
                        flags |= 0x20000;
                        shotVisionError = true;
                        actionMode = 1;
                    }

                    if (!shotVisionError && inDefensiveEnd() && !isInGoalArea())
                    {
                        spare[0] = 425984;
                        spare[1] = getGoalLineY();
                        midlet.nextRandom();
                        actionMode = 4;
                        shotPossible = true;
                    }
                }

                if (!shotPossible && !shotVisionError && !flag6)
                {
                    if (!isInGoalArea())
                    {
                        spare[0] = 425984;
                        if (inDefensiveEnd())
                        {
                            spare[1] = getAttackLineY() + getGoalLineY() >> 1;
                        } else if (attackingUp)
                        {
                            spare[1] = y - 16384;
                        } else {
                            spare[1] = y + 16384;
                        }
                    } else {
                        spare[0] = x;
                        if (attackingUp)
                        {
                            spare[1] = y + 16384;
                        } else {
                            spare[1] = y - 16384;
                        }
                    }
                }

                resetSteerScores();
                updateSteerScores(false, !shotPossible && !shotVisionError && !keepLayout);

                if (support)
                {
                    for (int rec = 0; rec < 4 && !opponentAhead; rec++)
                    {
                        if (attackingUp)
                        {
                            if (neighbours[rec].y < y) opponentAhead = true;
                        } else if (neighbours[rec].y > y)
                        {
                            opponentAhead = true;
                        }
                    }
                }

                if ((flags & 0x80) != 0 && !shotPossible && !shotVisionError &&
                    !flag6 && support && opponentAhead && !shotPossible && !shotVisionError)
                {
                    avoidCrowd();
                } else if (flag6 && !sideStep)
                {
                    avoidCrowdSimple();
                }

                if (!isAtTarget())
                {
                    applySteer();
                } else if (flag6)
                {
                    flag = false;
                }

                if (wanderTimer < 0)
                {
                    wanderTimer = (midlet.nextRandom() & 0x7fffffff) % 4608;

                    if (!support && team.strategy == 1)
                    {
                        wanderTimer >>= 1;
                        break;
                    }
                    wanderTimer += 2048;
                }
                break;
            }

            case 65548:
            {
                if (seekPuckOrHold(true, true)) break;

                if (this == scene.puckHolder)
                {
                    changeState(65543);
                    break;
                }

                if (dirty)
                {
                    int box[] = scene.stateCounts;
                    int inLane = 0;
                    dirty = false;
                    resetSteerScores();

                    if (nearbyDirty)
                    {
                        nearbyDirty = false;
                        team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }

                    // lane between the puck and our end
                    box[0] = scene.puck.x - scene.puck.radius;
                    box[2] = scene.puck.x + scene.puck.radius;
                    box[1] = attackingUp ? y - 229376 : 622592;
                    box[3] = attackingUp ? 1081344 : y + 229376;

                    if (attackingUp ? scene.puck.y < 622592 : scene.puck.y > 1081344)
                    {
                        if (attackingUp)
                        {
                            box[1] = 229376;
                        } else {
                            box[3] = 1474560;
                        }
                    }

                    int deepest = box[attackingUp ? 1 : 3];
                    for (int n = 0; n < 4; n++)
                    {
                        boolean inside = false;
                        Player2 opp = neighbours[n];
                        if (opp != null)
                        {
                            if (opp.y > box[1] && opp.y < box[3])
                            {
                                inside = true;
                                inLane++;
                            }
                            if (attackingUp ? opp.y > deepest : opp.y < deepest)
                            {
                                deepest = opp.y;
                            }
                            if (inside)
                            {
                                if (opp.x - opp.radius < box[0]) box[0] = opp.x - opp.radius;
                                if (opp.x + opp.radius > box[2]) box[2] = opp.x + opp.radius;
                            }
                        }
                    }

                    boolean deeperThanPuck;
                    if (attackingUp)
                    {
                        deeperThanPuck = deepest < scene.puck.y;
                    } else {
                        deeperThanPuck = deepest > scene.puck.y;
                    }

                    if (inLane != 0 && (scene.puckHolder == null || scene.puckHolder.team != team))
                    {
                        int width = box[2] - box[0];
                        int refY = deeperThanPuck ? deepest : scene.puck.y;
                        spare[1] = getOwnLineY() + (refY - getOwnLineY() >> 2);
                        if (index == 3)
                        {
                            spare[0] = box[0] + (width >> 2);
                        } else {
                            spare[0] = box[2] - (width >> 2);
                        }

                        if (inLane > 1)
                        {
                            if (box[0] >= scene.puck.x - radius && spare[0] < scene.puck.x + (radius << 1))
                            {
                                spare[0] = scene.puck.x + (radius << 1);
                            } else if (box[2] <= scene.puck.x + radius && spare[0] > scene.puck.x - (radius << 1))
                            {
                                spare[0] = scene.puck.x - (radius << 1);
                            }
                        }

                        if (scene.puckHolder != null && AppNHL2007.absInt(getOwnLineY() - scene.puck.y) <= 114688)
                        {
                            if (scene.puck.x <= 425984 && index == 3)
                            {
                                spare[0] = scene.puck.x - radius;
                                spare[1] += scene.puck.y - getOwnLineY() >> 1;
                            } else if (scene.puck.x > 425984 && index == 4)
                            {
                                spare[0] = scene.puck.x + radius;
                                spare[1] += scene.puck.y - getOwnLineY() >> 1;
                            }
                        }
                    } else {
                        spare[1] = scene.puck.y + (getOwnLineY() - scene.puck.y >> 1);
                        if (index == 3)
                        {
                            if (AppNHL2007.absInt(spare[0] - scene.puck.x) > 212992
                                && AppNHL2007.absInt(spare[0] - scene.puck.x) < 298189)
                            {
                                spare[0] = x;
                            } else {
                                spare[0] = AppNHL2007.max(scene.puck.x - 212992, 170394);
                            }
                        } else if (AppNHL2007.absInt(spare[0] - scene.puck.x) > 212992
                            && AppNHL2007.absInt(spare[0] - scene.puck.x) < 298189)
                        {
                            spare[0] = x;
                        } else {
                            spare[0] = AppNHL2007.min(scene.puck.x + 212992, 681574);
                        }
                    }

                    if (scene.puckHolder != null &&
                        AppNHL2007.absInt(scene.puckHolder.y - getOwnLineY()) < AppNHL2007.absInt(y - getOwnLineY()) &&
                        AppNHL2007.absInt(scene.puckHolder.y - y) >= 114688)
                    {
                        wantBurst = true;
                    }

                    if (attackingUp ? scene.puck.y < 622592 : scene.puck.y > 1081344)
                    {
                        int shift = AppNHL2007.absInt(scene.puck.y - getAttackLineY()) >> 2;
                        if (attackingUp)
                        {
                            spare[1] = AppNHL2007.min(spare[1], getAttackLineY() + 57344);
                            spare[1] -= shift;
                        } else {
                            spare[1] = AppNHL2007.max(spare[1], getAttackLineY() - 57344);
                            spare[1] += shift;
                        }
                    }
                    updateSteerScores(false, false);
                }

                if (isAtTarget())
                {
                    stopMoving();
                } else {
                    applySteer();
                }
                tryIntercept(false);
                break;
            }

            case 65549:
            {
                if (seekPuckOrHold(true, true)) break;

                if (scene.puckHolder == this)
                {
                    team.assignSlot(index, slot);
                    return false;
                }

                if (dirty)
                {
                    Player2 _holder = null;
                    int blockingIndiff = team.roleCounts[2] - team.opponent.roleCounts[0];
                    boolean fixPuck = false;
                    int depthOffset;

                    if (team.assignedCount >= 1)
                    {
                        depthOffset = team.assignedCount <= 1
                            ? CoachingAi.readPlayType(team.playTable[15])
                            : CoachingAi.readPlayType(team.playTable[16]);
                    } else {
                        depthOffset = team.roleCounts[2] > 3
                            ? CoachingAi.readPlayType(team.playTable[17])
                            : CoachingAi.readPlayType(team.playTable[18]);
                    }

                    dirty = false;
                    resetSteerScores();

                    if (scene.puckHolder != null)
                    {
                        _holder = scene.puckHolder;
                        if (_holder.nearbyDirty)
                        {
                            _holder.nearbyDirty = false;
                            Player2 goalie = team.players[5];
                            _holder.team.nearestPlayers(team, _holder,
                                                        (goalie.flags & 0x10000000) != 0 ? goalie : null,
                                                        _holder.neighbours,
                                                        _holder.neighbourDistances);
                            fixPuck = true;
                        }
                    }

                    if (nearbyDirty && !fixPuck)
                    {
                        nearbyDirty = false;
                        team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }

                    spare[0] = 425984;
                    spare[0] += CoachingAi.readSlotValue(depthOffset, index) * 11 << 12;

                    if (attackingUp)
                    {
                        spare[1] = getHomeGoalY() - 16384 - radius;
                        spare[1] -= CoachingAi.readSlotRole(depthOffset, index) * 11 << 12;
                    } else {
                        spare[1] = getHomeGoalY() + 16384 + radius;
                        spare[1] += CoachingAi.readSlotRole(depthOffset, index) * 11 << 12;
                    }

                    boolean goalPointControl = false;
                    for (int m = 0; !goalPointControl && m < 4; m++)
                    {
                        if (_holder != null && _holder.neighbours[m] == this && m < 1)
                        {
                            spare[0] = scene.puck.x;
                            spare[1] = scene.puck.y;
                            goalPointControl = true;
                        } else {
                            Player2 _mate = neighbours[m];
                            if (_mate != null && _mate.inDefensiveEnd())
                            {
                                int dx = _mate.x - x;
                                int dy = _mate.y - y;
                                spare[0] += _mate == marked ? dx >> 1 : dx >> 2;
                                spare[1] += _mate == marked ? dy >> 1 : dy >> 2;
                            }
                        }
                    }

                    updateSteerScores(blockingIndiff > -1, false);
                }

                if (isAtTarget())
                {
                    stopMoving();
                } else {
                    applySteer();
                }
                tryIntercept(false);
                break;
            }

            case 65552:
            {
                boolean steered = false;
                boolean readyToCharge = false;
                boolean moving = false;
                int atP = -1;
                int boxes[] = getOpponentZone().getBounds();

                // A pending actionMode is resolved before a new plan is made; endTick ends the
                // tick.
                if (actionMode != 0)
                {
                    boolean endTick = false;
                    switch (actionMode)
                    {
                        case 1:
                            break;

                        case 2:
                        {
                            boolean allowedDirs;
                            if (attackingUp)
                            {
                                allowedDirs = (frameIndex & 7) == 4 | (frameIndex & 7) == 3 | (frameIndex & 7) == 5;
                            } else {
                                allowedDirs = (frameIndex & 7) == 0 | (frameIndex & 7) == 1 | (frameIndex & 7) == 7;
                            }

                            if (allowedDirs)
                            {
                                setProbePoint(attackingUp ? 0 : 4);
                                spare[0] = probePoint[0];
                                spare[1] = probePoint[1];
                                break;
                            }
                            flags |= 0x20000;
                            actionMode = 0;
                            endTick = true;
                            break;
                        }

                        case 3:
                        {
                            if (this != scene.puckHolder)
                            {
                                actionMode = 0;
                                break;
                            }
                            if (team.roleCounts[2] > 0 && team.opponent.roleCounts[0] <= 0 ||
                                midlet.settings[13] == 0 && team.opponent.roleCounts[0] <= 0)
                            {
                                actionMode = 2;
                            } else {
                                stopMoving();
                            }
                            endTick = true;
                            break;
                        }

                        case 4:
                        {
                            if (attackingUp ? scene.puck.y >= getHomeGoalY() : scene.puck.y <= getHomeGoalY())
                            {
                                atP = 4;
                                break;
                            }
                            if (seekPuckOrHold(false, false) && team.opponent.roleCounts[0] <= 0)
                            {
                                endTick = true;
                                break;
                            }
                            actionMode = 0;
                            break;
                        }

                        case 5:
                        {
                            int puckDx = AppNHL2007.absInt(scene.puck.x - getOpponentZone().x);
                            int puckDy = AppNHL2007.absInt(scene.puck.y - getOpponentZone().y);
                            // The distance limits apply to both directions of play.
                            if ((attackingUp ? scene.puck.y < getHomeGoalY()
                                : scene.puck.y > getHomeGoalY()) && puckDy < 122880 && puckDx < 81920)
                            {
                                if (seekPuckOrHold(true, false) && team.opponent.roleCounts[0] <= 0)
                                {
                                    break;
                                }
                                actionMode = 0;
                                break;
                            }
                            atP = 4;
                            break;
                        }

                        default:
                            actionMode = 0;
                            endTick = true;
                            break;
                    }

                    if (endTick) break;
                }

                if (dirty)
                {
                    dirty = false;
                    resetSteerScores();
                    if (atP == -1)
                    {
                        int oppCount = team.opponent.roleCounts[0];
                        int ownCount = team.roleCounts[2];

                        if (oppCount == 0 && ownCount == 0)
                        {
                            if (scene.puckHolder == this)
                            {
                                if (midlet.settings[13] == 0 && team.chaseDist <= -1)
                                {
                                    atP = 1;
                                } else {
                                    if (team.chaseDist > -1 && !team.players[team.chaseDist].inOffensiveEnd())
                                    {
                                        team.players[team.chaseDist].handleEvent(null, 10008, null, 0);
                                    }
                                    atP = 0;
                                }
                            } else {
                                boolean isPuckInFrontOfGoalArea = false;
                                if ((attackingUp ? scene.puck.y >= getHomeGoalY() : scene.puck.y <= getHomeGoalY())
                                    && (scene.flags & 0x2000) == 0)
                                {
                                    isPuckInFrontOfGoalArea = true;
                                }
                                if (!isPuckInFrontOfGoalArea
                                    && (attackingUp ? scene.puck.y >= getHomeGoalY() - (getOwnLineY() - getHomeGoalY() >> 1)
                                        : scene.puck.y <= getHomeGoalY() + (getHomeGoalY() - getOwnLineY() >> 1))
                                    && scene.puck.x <= 638976 && scene.puck.x >= 212992)
                                {
                                    isPuckInFrontOfGoalArea = true;
                                }
                                atP = isPuckInFrontOfGoalArea ? 3 : 4;
                            }
                        } else if (oppCount == 0)
                        {
                            if (scene.puckHolder == this)
                            {
                                atP = 0;
                            } else if (scene.puckHolder == null)
                            {
                                if (team.puckChaser == index && (scene.flags & 0x2000) == 0)
                                {
                                    atP = 2;
                                } else {
                                    atP = 4;
                                }
                            } else {
                                atP = 4;
                            }
                        } else if (scene.puckHolder == this)
                        {
                            if (ownCount != 0 && ownCount - oppCount > -2)
                            {
                                boolean dumpAndChase = false;
                                int tr = radius << 1;

                                if (nearbyDirty)
                                {
                                    nearbyDirty = false;
                                    team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                                }

                                int m = 3;
                                while (!dumpAndChase && m >= 0)
                                {
                                    dumpAndChase = neighbourDistances[m] < tr;
                                    m--;
                                }
                                atP = dumpAndChase ? 1 : 0;
                            } else {
                                atP = 1;
                            }
                        } else if (scene.puckHolder != null)
                        {
                            atP = 4;
                        } else {
                            int puckDx = AppNHL2007.absInt(scene.puck.x - getOpponentZone().x);
                            atP = AppNHL2007.absInt(scene.puck.y - getOpponentZone().y) < 122880 && puckDx < 81920 ? 2 : 4;
                        }
                    }

                    switch (atP)
                    {
                        case 0:
                        {
                            if (actionMode == 0)
                            {
                                if (team.chaseDist > -1)
                                {
                                    spare[0] = team.players[team.chaseDist].x;
                                    spare[1] = team.players[team.chaseDist].y;
                                    spare[2] = team.players[team.chaseDist].z;
                                } else {
                                    spare[1] = attackingUp ? y - 32768 : y + 32768;
                                    spare[0] = x;
                                }
                                actionMode = 1;
                                hitCooldown = 1000;
                                break;
                            }
                            if (actionMode == 1 && hitCooldown <= 0)
                            {
                                if (midlet.settings[13] == 0 && team.roleCounts[2] <= 0)
                                {
                                    actionMode = 3;
                                    readyToCharge = true;
                                    break;
                                }
                                actionMode = 2;
                            }
                            break;
                        }

                        case 1:
                            actionMode = 3;
                            readyToCharge = true;
                            break;

                        case 2:
                        case 3:
                        {
                            int pX = AppNHL2007.absInt(scene.puck.velocityX) >> 12;
                            int pXSquare = pX * pX;
                            int pY = AppNHL2007.absInt(scene.puck.velocityY) >> 12;
                            if (pXSquare + pY * pY < 15850 && this != scene.shotPlayer)
                            {
                                actionMode = atP == 2 ? 4 : 5;
                                boolean puckInFrontOfGoal = true;
                                if (attackingUp)
                                {
                                    if (scene.puck.y < getFaceoffY()) puckInFrontOfGoal = false;
                                } else if (scene.puck.y > getFaceoffY())
                                {
                                    puckInFrontOfGoal = false;
                                }
                                // The puck must be between boxes[0] and boxes[2], the goal's sides.
                                if (scene.puck.x >= boxes[0] && scene.puck.x <= boxes[2] && puckInFrontOfGoal)
                                {
                                    readyToCharge = true;
                                }
                                break;
                            }
                        }

                        case 4:
                        {
                            if (attackingUp && scene.puck.y >= getHomeGoalY() || !attackingUp && scene.puck.y <= getHomeGoalY())
                            {
                                // go to position before net
                                if (scene.puckHolder != null)
                                {
                                    spare[0] = scene.puckHolder.x;
                                } else {
                                    spare[0] = scene.puck.x;
                                }
                                spare[0] = spare[0] <= 425984 ? boxes[0] + radius : boxes[2] - radius;

                                if (!attackingUp)
                                {
                                    spare[1] = getHomeGoalY() + radius + 8192;
                                } else {
                                    spare[1] = getHomeGoalY() - radius - 8192;
                                }
                            } else {
                                aimBetweenPuckAndGoal(scene.puck.x, scene.puck.y);
                            }
                            moving = true;
                            readyToCharge = true;
                            break;
                        }

                        default:
                            break;
                    }

                    steered = true;
                    updateSteerScores(false, false);
                }

                if (steered)
                {
                    if (readyToCharge && frameIndex <= 24)
                    {
                        setFrame(attackingUp ? 24 : 25);
                        flags &= ~0x200;
                        flags &= ~0x40;
                    } else if (!readyToCharge && frameIndex > 24 && (flags & 0x40) == 0)
                    {
                        flags |= 0x200;
                        setFrame(attackingUp ? 0 : 4);
                        flags |= 0x40;
                    }
                }

                if (moving)
                {
                    if (isAtTarget())
                    {
                        stopMoving();
                    } else {
                        if (attackingUp)
                        {
                            int goalLineY = scene.rink.handlers[1].getBounds()[1];
                            if (spare[1] >= goalLineY)
                            {
                                spare[1] = goalLineY - 4096;
                            }
                        } else {
                            int goalLineY = scene.rink.handlers[0].getBounds()[3];
                            if (spare[1] <= goalLineY)
                            {
                                spare[1] = goalLineY + 4096;
                            }
                        }
                        applySteer();
                    }
                    tryIntercept(false);
                }
                break;
            }

            case 65553:
            case 65558:
            {
                if (seekPuckOrHold(true, false)) break;

                boolean isForward = state == 65553;

                if (this == scene.puckHolder)
                {
                    changeState(65543);
                    break;
                }

                if (dirty)
                {
                    dirty = false;
                    Sprite2 s0 = team.opponent.players[5];
                    if (isForward)
                    {
                        // only the fastest forward keeps this role
                        int speeds[] = team.speed;
                        for (int i1 = 0; i1 < team.playerCount; i1++)
                        {
                            Player2 tm = team.players[i1];
                            if (i1 != index && tm != scene.puckHolder && tm.state == 65553 &&
                                speeds[tm.slot] >= speeds[slot])
                            {
                                changeState(65558);
                                break;
                            }
                        }

                        if (state != 65553) break;
                    } else {
                        Sprite2 goal = scene.rink.handlers[attackingUp ? 0 : 1];
                        spare[0] = goal.x + (scene.puck.x >= 425984 ?
                                    -((goal.getWidth() >> 1) + radius) :
                                    (goal.getWidth() >> 1) + radius);
                        spare[1] = getNetY() + (attackingUp ? radius : -radius);
                    }

                    int tsvp[] = scene.scratchVector;
                    int tavt[] = scene.stateCounts;
                    int velo[] = scene.boundingBox;

                    tsvp[0] = s0.x;
                    tsvp[1] = s0.y;
                    tsvp[2] = 0;

                    tavt[0] = scene.puck.x;
                    tavt[1] = scene.puck.y;
                    tavt[2] = 0;

                    if (attackingUp)
                    {
                        tsvp[1] = AppNHL2007.max(tsvp[1], getNetY()) + radius;
                        tavt[1] = AppNHL2007.max(tavt[1], getNetY()) + radius;
                    } else {
                        tsvp[1] = AppNHL2007.min(tsvp[1], getNetY()) - radius;
                        tavt[1] = AppNHL2007.min(tavt[1], getNetY()) - radius;
                    }

                    tavt[0] = tsvp[0] + tavt[0] >> 1;
                    tavt[1] = tsvp[1] + tavt[1] >> 1;

                    if (isForward)
                    {
                        spare[0] = tsvp[0] + tavt[0] >> 1;
                        spare[1] = tsvp[1] + tavt[1] >> 1;
                    } else {
                        if (marked != null && marked.inOffensiveEnd())
                        {
                            tsvp[0] = marked.x;
                            tsvp[1] = marked.y;
                            tsvp[2] = 0;
                            tavt[0] = tsvp[0] + tavt[0] >> 1;
                            tavt[1] = tsvp[1] + tavt[1] >> 1;
                        }

                        spare[0] *= 7;
                        spare[1] *= 7;
                        spare[0] = spare[0] + tavt[0] >> 1;
                        spare[1] = spare[1] + tavt[1] >> 1;
                    }

                    if (!isForward)
                    {
                        spare[0] >>= 2;
                        spare[1] >>= 2;
                        if (attackingUp)
                        {
                            spare[1] = AppNHL2007.max(spare[1], getGoalLineY());
                        } else {
                            spare[1] = AppNHL2007.min(spare[1], getGoalLineY());
                        }
                    }

                    resetSteerScores();
                    updateSteerScores(true, false);

                    tsvp[0] = x;
                    tsvp[1] = y;
                    tsvp[2] = z;

                    velo[0] = velocityX;
                    velo[1] = velocityY;
                    velo[2] = 0;

                    if (!isForward && AppNHL2007.dot(tsvp, spare) > 6553600 &&
                        scene.puck.y > 229376 && scene.puck.y < 1474560 ||
                        isForward && AppNHL2007.dot(tsvp, spare) > 6553600 &&
                        AppNHL2007.dot(velo, spare) > 0)
                    {
                        wantBurst = true;
                    }
                }

                if (!isAtTarget())
                {
                    applySteer();
                    break;
                }
                wantBurst = false;
                break;
            }

            case 65554:
            {
                if (seekPuckOrHold(true, false)) break;

                if (this == scene.puckHolder)
                {
                    changeState(65543);
                    break;
                }

                if (dirty)
                {
                    int box[] = scene.stateCounts;
                    int range[] = scene.scratchVector;
                    dirty = false;
                    resetSteerScores();

                    if (nearbyDirty)
                    {
                        nearbyDirty = false;
                        team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
                    }

                    box[0] = scene.puck.x - scene.puck.radius;
                    box[2] = scene.puck.x + scene.puck.radius;
                    box[1] = attackingUp ? y - 229376 : 1081344;
                    box[3] = attackingUp ? 622592 : y + 229376;

                    for (int n = 0; n < 4; n++)
                    {
                        Player2 opp = neighbours[n];
                        if (opp != null && opp.y > box[1] && opp.y < box[3])
                        {
                            if (opp.x - opp.radius < box[0]) box[0] = opp.x - opp.radius;
                            if (opp.x + opp.radius > box[2]) box[2] = opp.x + opp.radius;
                        }
                    }

                    if (index == 3 && scene.puck.x <= 425984 || index == 4 && scene.puck.x > 425984)
                    {
                        int sideMin;
                        int sideMax;
                        if (index == 3)
                        {
                            sideMin = 0;
                            sideMax = 425984;
                            range[0] = AppNHL2007.min(scene.puck.x, box[0]);
                            range[1] = AppNHL2007.max(scene.puck.x, AppNHL2007.min(box[2], 425984));
                        } else {
                            sideMin = 425984;
                            sideMax = 851968;
                            range[0] = AppNHL2007.min(scene.puck.x, AppNHL2007.min(box[0], 425984));
                            range[1] = AppNHL2007.max(scene.puck.x, box[2]);
                        }

                        if (scene.puckHolder != null && (scene.puckHolder == null || scene.puckHolder.team == team))
                        {
                            if (AppNHL2007.absInt(sideMin - scene.puck.x) < AppNHL2007.absInt(sideMax - scene.puck.x))
                            {
                                spare[0] = sideMax - (AppNHL2007.absInt(sideMax - scene.puck.x) >> 1);
                            } else {
                                spare[0] = sideMin + (AppNHL2007.absInt(sideMin - scene.puck.x) >> 1);
                            }
                            spare[1] = getAttackLineY() + (scene.puck.y - getAttackLineY() >> 1);
                        } else {
                            spare[0] = range[0] + (range[1] - range[0] >> 1);
                            spare[0] += scene.puck.x - x >> 2;
                            if (scene.puckHolder != null && AppNHL2007.absInt(getAttackLineY() - scene.puck.y) <= 229376)
                            {
                                if (scene.puck.x <= 425984 && index == 3)
                                {
                                    spare[0] = scene.puck.x - radius;
                                    spare[1] = getAttackLineY() + (scene.puck.y - getAttackLineY() >> 1);
                                } else if (scene.puck.x > 425984 && index == 4)
                                {
                                    spare[0] = scene.puck.x + radius;
                                    spare[1] = getAttackLineY() + (scene.puck.y - getAttackLineY() >> 1);
                                }
                            } else if (attackingUp ? scene.puck.y < getNetY() : scene.puck.y > getNetY())
                            {
                                spare[1] = getAttackLineY() + (getNetY() - getAttackLineY() >> 1);
                            } else {
                                spare[1] = getAttackLineY() + (scene.puck.y - getAttackLineY() >> 1);
                            }
                        }
                    } else {
                        if (index == 3)
                        {
                            spare[0] = AppNHL2007.max(scene.puck.x - 170394, 170394);
                        } else {
                            spare[0] = AppNHL2007.min(scene.puck.x + 170394, 681574);
                        }
                        spare[0] += scene.puck.y - 425984 >> 2;
                        if (index == 3)
                        {
                            spare[0] = AppNHL2007.min(spare[0], 425984 - (radius << 1));
                        } else {
                            spare[0] = AppNHL2007.max(spare[0], 425984 + (radius << 1));
                        }
                        spare[1] = getAttackLineY() + (scene.puck.y - getAttackLineY() >> 1);
                    }
                    updateSteerScores(false, false);
                }

                if (isAtTarget())
                {
                    stopMoving();
                } else {
                    applySteer();
                }
                tryIntercept(false);
                break;
            }

            default:
                break;
        }

        // burst towards the target when requested
        if (!wantBurst && scene.phase != 1024 && scene.phase != 32768 &&
            (scene.fightPlayerA == null || scene.fightPlayerB == null) && (flags & 0x10000000) == 0)
        {
            flags &= ~0x100000;
        } else {
            int vec[] = scene.scratchVector;
            int veloc[] = scene.stateCounts;
            vec[0] = spare[0] - x;
            vec[1] = spare[1] - y;
            vec[2] = spare[2] - z;
            veloc[0] = velocityX;
            veloc[1] = velocityY;

            if (AppNHL2007.dot(veloc, vec) >= 0)
            {
                if (wantBurst)
                {
                    startBurst(flags & 0x7800);
                }
            } else {
                stopMoving();
            }
        }
        return flag;
    }

    /**
     * Passes the puck to the given teammate, leading the pass by his movement.
     */
    public final void passTo(Player2 receiver)
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        MatchScene scene = (MatchScene) owner;

        int dtimeA = 0;
        int dtimeB = 0;

        if (velocityX != 0) dtimeA = AppNHL2007.mulFixed(velocityX, scene.frameTime);
        if (velocityY != 0) dtimeB = AppNHL2007.mulFixed(velocityY, scene.frameTime);

        // delta vector to the receiver
        int passX = receiver.x - (x + dtimeA);
        int passY = receiver.y - (y + dtimeB);

        int dSquare = AppNHL2007.mulFixed(passX, passX) + AppNHL2007.mulFixed(passY, passY);

        int dSpeed = 2730 + AppNHL2007.mulFixed(1024,
            AppNHL2007.divFixed(dSquare, AppNHL2007.powFixed(AppNHL2007.mulFixed(1365, scene.rink.getWidth()), 2)));
        if (dSpeed > 6144)
        {
            dSpeed = 6144;
        }

        if ((receiver.flags & 0x10000000) == 0 && dSquare > AppNHL2007.powFixed(81920, 2))
        {
            int toTargetX = receiver.spare[0] - x;
            int toTargetY = receiver.spare[1] - y;
            int toTargetSq = AppNHL2007.powFixed(toTargetX, 2) + AppNHL2007.powFixed(toTargetY, 2);
            int travelX = AppNHL2007.mulFixed(8192, AppNHL2007.mulFixed(dSpeed, receiver.velocityX) >> 1);
            int travelY = AppNHL2007.mulFixed(8192, AppNHL2007.mulFixed(dSpeed, receiver.velocityY) >> 1);

            if (toTargetSq < AppNHL2007.powFixed(travelX, 2) + AppNHL2007.powFixed(travelY, 2))
            {
                passX += toTargetX;
                passY += toTargetY;
            } else {
                passX += travelX;
                passY += travelY;
            }

            if (receiver.velocityX != 0 && receiver.velocityY != 0)
            {
                int diagonalLead = AppNHL2007.mulFixed(midlet.worldSpeed, AppNHL2007.mulFixed(dSpeed, dSpeed)) >> 1;
                if (passX > 0)
                    passX += diagonalLead;
                else
                    passX -= diagonalLead;
                if (passY > 0)
                    passY += diagonalLead;
                else
                    passY -= diagonalLead;
            }
        }

        int passLength; // length of the pass vector
        if (passX == 0)
        {
            passLength = AppNHL2007.absInt(passY);
        }
        else if (passY == 0)
        {
            passLength = AppNHL2007.absInt(passX);
        }
        else
        {
            passLength = AppNHL2007.sqrt(AppNHL2007.mulFixed(passX, passX) + AppNHL2007.mulFixed(passY, passY));
        }

        if (passLength != 0)
        {
            launch(x + dtimeA, y + dtimeB, z, AppNHL2007.divFixed(passX, dSpeed),
                AppNHL2007.divFixed(passY, dSpeed), 0);
        }
        else
        {
            launch(x + dtimeA, y + dtimeB, z, 0, 0, 0);
        }

        if (this == scene.selectedPlayer)
        {
            scene.clearStateFlags(126293);
        }
        if (scene.selectedPlayer != null && team == scene.selectedPlayer.team)
        {
            scene.selectPlayer(receiver);
        }

        flags &= ~0x7f800;

        if ((flags & 0x10000000) != 0)
        {
            scene.puck.flags &= ~0x800;
        }

        setFrame(16 + (frameIndex & 7));
        setFrameOffset(getFrameCount() - 1);

        scene.puck.flags |= 0x4000;
        team.handleEvent(receiver, 10010, this, 0);
    }

    public final boolean isAtTarget()
    {
        boolean xAtTarget = AppNHL2007.absInt(x - spare[0]) < 16384;
        boolean yAtTarget = AppNHL2007.absInt(y - spare[1]) < 16384;

        if (xAtTarget && yAtTarget)
        {
            if (target == null)
            {
                deltaX = spare[0] - x;
                deltaY = spare[1] - y;
                x = spare[0];
                y = spare[1];
            }
            return true;
        }

        return false;
    }

    public final void updateSteerScores(boolean useCompressedLayout,
                                        boolean fuzzyLayout)
    {
        int tx = spare[0];
        int ty = spare[1];
        int playSpeed = team.speed[slot] << 2;
        int distX = 0;
        int distY = ty - y;

        if (distY < 0) distY = -distY;
        if (!fuzzyLayout)
        {
            distX = tx - x;
            if (distX < 0) distX = -distX;
        }

        int targetDistSq = (int) ((long) distX * distX >> 12) + (int) ((long) distY * distY >> 12);

        for (int token = 0; token < 8; token++)
        {
            setProbePoint(token);

            int px = 0;
            int py = ty - probePoint[1];
            if (py < 0) py = -py;

            if (!fuzzyLayout)
            {
                px = tx - probePoint[0];
                if (px < 0) px = -px;
            }

            int probeDistSq = (int) ((long) px * px >> 12) + (int) ((long) py * py >> 12);
            int delta = probeDistSq - targetDistSq;
            if (delta > 0)
            {
                directionScores[token] = 0;
            } else {
                // delta is negative here, so the score rises by the gain times playSpeed.
                directionScores[token] -= (int) ((long) playSpeed * delta >> 12);
            }

            if (useCompressedLayout)
            {
                if (probeDistSq < 0) probeDistSq = -probeDistSq;
                if (probeDistSq < 16384)
                {
                    // the target is right there in this direction
                    directionScores[token] = 134217728;
                }
            }
        }
    }

    public final void updateMovement(int delta)
    {
        MatchScene scene = (MatchScene) owner;
        int n = 0;

        // set max speed
        if (scene.phase != 32 && scene.phase != 65536)
        {
            maxSpeed = scene.idleSpeed;
        }
        else if ((flags & 0x100000) != 0)
        {
            maxSpeed = team.playbook.burstSpeed[slot];
        }
        else if (scene.puckHolder == this)
        {
            maxSpeed = team.playbook.puckSpeed[slot];
        }
        else
        {
            maxSpeed = team.playbook.topSpeed[slot];
        }

        int _accel = team.playbook.acceleration[slot];

        if ((flags & 0x800) != 0)
        {
            accelX = -_accel;
            n++;
        }
        if ((flags & 0x1000) != 0)
        {
            accelY = -_accel;
            n++;
        }
        if ((flags & 0x2000) != 0)
        {
            accelX = _accel;
            n++;
        }
        if ((flags & 0x4000) != 0)
        {
            accelY = _accel;
            n++;
        }
        if ((flags & 0x2800) == 0)
        {
            accelX = 0;
        }
        if ((flags & 0x5000) == 0)
        {
            accelY = 0;
        }
        if (n > 1)
        {
            accelX = AppNHL2007.mulFixed(accelX, 2896);
            accelY = AppNHL2007.mulFixed(accelY, 2896);
        }

        int clamped = 0;
        int limit = maxSpeed;
        if (velocityX > limit)
        {
            velocityX = limit;
            clamped++;
        }
        else if (velocityX < -limit)
        {
            velocityX = -limit;
            clamped++;
        }
        if (velocityY > limit)
        {
            velocityY = limit;
            clamped++;
        }
        else if (velocityY < -limit)
        {
            velocityY = -limit;
            clamped++;
        }
        if (clamped > 1)
        {
            velocityX = AppNHL2007.mulFixed(velocityX, 2896);
            velocityY = AppNHL2007.mulFixed(velocityY, 2896);
        }
        super.update(delta);

        nearbyTimer -= scene.frameTime;
        repathTimer -= scene.frameTime;

        if (nearbyTimer < 0)
        {
            nearbyTimer += 2048;
            nearbyDirty = true;
        }
        if (repathTimer < 0)
        {
            repathTimer += 1024;
            dirty = true;
        }
    }

    public void update(int delta)
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        MatchScene scene = (MatchScene) owner;
        int b1 = 0;

        if ((flags & 2) == 0) return;

        if (state == 65539)
        {
            flags &= ~0x7f800;
            flags &= ~0x100000;
        } else if (state == 65537)
        {
            if ((flags & 0x28000) != 0)
            {
                handleEvent(null, 10002, null, 0);
                flags &= ~0x28000;

                if (this == scene.selectedPlayer)
                {
                    scene.clearStateFlags(163840);
                }
            }
            flags &= ~0x7f800;
        } else if (state == 65538)
        {
            if ((flags & 0x20000) != 0)
            {
                setFrame(70 + (team == scene.homeTeam ? 1 : 0));
                flags |= 0x40;
            } else if (frameIndex >= 66 && frameIndex < 68 && (flags & 0x8000) != 0)
            {
                // punch the opponent in the fight
                Player2 opponent = team == scene.homeTeam ? scene.fightPlayerB : scene.fightPlayerA;
                int oppAnim = opponent.frameIndex;
                int ownSkill = 25 * team.fighting[slot] >> 12;
                int oppSkill = 25 * team.opponent.fighting[opponent.slot] >> 12;
                if (oppAnim > 70)
                {
                    opponent.flags &= ~0x20000;
                    radius = 20480;
                } else if (oppAnim >= 66 && oppAnim < 70)
                {
                    if ((midlet.nextRandom() & 0x7fffffff) % 100 < 75 + (ownSkill - oppSkill))
                    {
                        opponent.energy -= 2;
                        if (opponent.energy <= 0)
                        {
                            opponent.setFrame(32 + (this == scene.fightPlayerA ? 6 : 2));
                            opponent.flags |= 0x40;
                            opponent.changeState(65539);
                            if (midlet.settings[1] != 0)
                            {
                                midlet.sound.vibrate2(500);
                            }
                        }
                    }
                    setFrame(68 + (team == scene.homeTeam ? 1 : 0));
                    flags |= 0x40;
                    flags &= ~0x8000;
                    if (this == scene.selectedPlayer)
                    {
                        scene.clearStateFlags(32768);
                    }
                }
            }
            flags &= ~0x7f800;
        } else if (state == 65536)
        {
            flags &= ~0x78000;
        }

        if ((flags & 0x20000) != 0)
        {
            if (this == scene.puckHolder) passOrShoot();
            else handleEvent(this, 10004, null, 0);
            flags &= ~0x20000;

            if (this == scene.selectedPlayer)
            {
                scene.clearStateFlags(131072);
            }
        } else if ((flags & 0x8000) != 0)
        {
            if (this == scene.puckHolder)
            {
                if ((flags & 0x10000000) != 0 && team.opponent.players[5].hasFlag(268435456))
                {
                    passOrShoot();
                } else if (frameIndex >> 3 != 2)
                {
                    handleEvent(this, 10003, null, 0);
                }
            } else {
                flags &= ~0x8000;
                if (this == scene.selectedPlayer)
                {
                    scene.clearStateFlags(32768);
                }
            }
        } else if ((flags & 0x10000) != 0)
        {
            startDash();
            flags &= ~0x10000;

            if (this == scene.selectedPlayer)
            {
                scene.clearStateFlags(65536);
            }
        } else if ((flags & 0x40000) != 0)
        {
            flags &= ~0x40000;
        }

        if (hitCooldown > 0)
        {
            hitCooldown -= delta;
            if (hitCooldown < 0) hitCooldown = 0;
        }

        if ((velocityX != 0 || velocityY != 0) && frameIndex >> 3 == 0 && (flags & 0x7800) != 0)
        {
            setFrame(8 + (frameIndex & 7));
            flags |= 0x40;
            flags |= 0x200;
        }

        if ((flags & 0x1000000) != 0 && (flags & 0x2000000) == 0)
        {
            readyFlag = false;
            idleTimer += delta;
            if (idleTimer > 500)
            {
                idleTimer = 0;
                flags &= 0xfeffffff; // clear bit 0x1000000
                fatigueTimer = 0;
            }
        } else if ((flags & 0x2000000) != 0)
        {
            idleTimer += delta;
            if (idleTimer > 500)
            {
                idleTimer = 0;
                flags &= 0xfdffffff; // clear bit 0x2000000
                setFrame(8 + (frameIndex & 7));
            }
        }

        // keep sliding in the direction of the hit
        if (frameIndex >> 3 == 3 && (flags & 0x40) != 0 && (flags & 0x10000000) == 0)
        {
            if ((inputFlags & 0x800) != 0)
                velocityX += AppNHL2007.mulFixed(-512000, scene.frameTime);
            if ((inputFlags & 0x1000) != 0)
                velocityY += AppNHL2007.mulFixed(-512000, scene.frameTime);
            if ((inputFlags & 0x2000) != 0)
                velocityX += AppNHL2007.mulFixed(512000, scene.frameTime);
            if ((inputFlags & 0x4000) != 0)
                velocityY += AppNHL2007.mulFixed(512000, scene.frameTime);
        }

        // restore readiness after a while
        if (!readyFlag)
        {
            if (state == 65537)
            {
                idleTimer += delta;
                if (idleTimer > 600)
                {
                    idleTimer = 0;
                    readyFlag = true;
                }
            } else {
                fatigueTimer += delta;
                if (fatigueTimer >= 1200)
                {
                    readyFlag = true;
                    fatigueTimer = 0;
                }
            }
        }

        if (frameIndex >> 3 == 2 && frameOffset == 0 && (flags & 0x40) == 0)
        {
            // add the time to charging counter
            charge += delta << 1;

            if (charge > 1000)
            {
                charge = 1000;
                flags &= ~0x8000;
                if (this == scene.selectedPlayer)
                {
                    scene.clearStateFlags(32768);
                }
                handleEvent(this, 10003, null, charge);
            } else if ((flags & 0x8000) == 0 && (flags & 0x8000) == 0)
            {
                if (this == scene.selectedPlayer)
                {
                    scene.clearStateFlags(32768);
                }
                handleEvent(this, 10003, null, charge);
            }

            if (this == scene.puckHolder)
            {
                // show charge bar
                extra |= 2;
            }
        } else {
            // hide charge bar
            extra &= ~2;
        }

        switch (state)
        {
            case 65537:
            {
                if (frameIndex >> 3 != 8)
                {
                    setFrame(64 + ((team.flags & 0x40) != 0 ? 0 : 1));
                }
                break;
            }

            case 65538:
            {
                if (frameIndex >= 70 && (flags & 0x20000) == 0)
                {
                    setFrame(66 + (team == scene.homeTeam ? 1 : 0));
                    flags &= ~0x40;
                }
                break;
            }

            case 65539:
            {
                if (frameIndex >> 3 == 4)
                {
                    restTimer += delta;
                    if (restTimer > 1500)
                    {
                        restTimer = 0;
                        if ((flags & 0x10000000) == 0)
                        {
                            setFrame(40 + (frameIndex & 7));
                            flags |= 0x40;
                        }
                    }
                    break;
                }
                if (frameIndex >> 3 != 5)
                {
                    if (this != scene.fightPlayerA && this != scene.fightPlayerB)
                    {
                        if (scene.phase != 32768 && scene.phase != 65536)
                        {
                            team.assignSlot(index, slot);
                            break;
                        }
                        changeState(1);
                        break;
                    }
                    if (alertTimer == 0)
                    {
                        changeState(1);
                        break;
                    }
                    scene.endBrawl();
                }
                break;
            }

            default:
            {
                break;
            }
        }

        if ((flags & 0x100000) != 0 && stamina > 0 && (flags & 0x400000) == 0)
        {
            if (wanderTimer > 0)
            {
                wanderTimer -= scene.frameTime;
                flags &= ~0x7800;
                flags |= savedSteer;
            } else {
                int b2 = flags & 0x7800;
                if (b2 != 0 && b2 != savedSteer)
                {
                    savedSteer = b2;
                    flags |= b2;
                } else {
                    flags |= savedSteer;
                }
            }

            int _accel = team.playbook.acceleration[slot];

            if ((flags & 0x800) != 0)
            {
                accelX = -_accel;
            }
            if ((flags & 0x1000) != 0)
            {
                accelY = -_accel;
            }
            if ((flags & 0x2000) != 0)
            {
                accelX = _accel;
            }
            if ((flags & 0x4000) != 0)
            {
                accelY = _accel;
            }

            stamina -= scene.frameTime;
            if (stamina < 0)
            {
                stamina = 0;
                savedSteer = 0;
                flags &= ~0x100000;
            }
        }

        if (dashTimer <= 0)
        {
            if ((extra & 4) != 0)
            {
                dashTimer = 4096;
                velocityX = dashVelX;
                velocityY = dashVelY;
            } else {
                dashTimer = 0;
                if ((flags & 0x10000000) == 0)
                {
                    flags |= 0x200;
                }
            }
            extra &= ~4;
        } else {
            dashTimer -= scene.frameTime;

            if ((extra & 4) != 0)
            {
                flags &= ~0x7800;
                flags |= dashSteer;

                int _accel = AppNHL2007.max(AppNHL2007.absInt(dashVelX),
                    AppNHL2007.absInt(dashVelY)) << 1;
                if ((dashFlags & 0x800) != 0)
                {
                    accelX = -_accel;
                    flags |= 0x800;
                }
                if ((dashFlags & 0x1000) != 0)
                {
                    accelY = -_accel;
                    flags |= 0x1000;
                }
                if ((dashFlags & 0x2000) != 0)
                {
                    accelX = _accel;
                    flags |= 0x2000;
                }
                if ((dashFlags & 0x4000) != 0)
                {
                    accelY = _accel;
                    flags |= 0x4000;
                }
            }
        }

        if (midlet.settings[6] != 0)
        {
            if (scene.phase == 32)
            {
                energy -= delta;
            }

            if (energy <= 0 && scene.periodClock >> 12 > 45 && (flags & 0x10000000) == 0 &&
                this != scene.fightPlayerA && this != scene.fightPlayerB)
            {
                energy = 0;
                if (scene.selectedPlayer != null && scene.selectedPlayer.team != team ||
                    midlet.settings[6] == 1 || midlet.settings[65] != 0)
                {
                    team.requestLineChange();
                    team.handleEvent(team, 10011, null, -1);
                }
            }

            if (midlet.settings[7] != 0 && (flags & 0x10000000) == 0)
            {
                if (energy == 0)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        maxSpeed = team.playbook.burstSpeed[slot] >> 1;
                    } else if (scene.puckHolder == this)
                    {
                        maxSpeed = team.playbook.puckSpeed[slot] >> 1;
                    } else {
                        maxSpeed = team.playbook.topSpeed[slot] >> 1;
                    }
                } else if (energy < 61440)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        maxSpeed = (team.playbook.burstSpeed[slot] >> 1) + (team.playbook.burstSpeed[slot] >> 2);
                    } else if (scene.puckHolder == this)
                    {
                        maxSpeed = (team.playbook.puckSpeed[slot] >> 1) + (team.playbook.puckSpeed[slot] >> 2);
                    } else {
                        maxSpeed = (team.playbook.topSpeed[slot] >> 1) + (team.playbook.topSpeed[slot] >> 2);
                    }
                } else {
                    maxSpeed = 0;
                }
            }
        }

        int b2 = 0;

        if (this == scene.puckHolder)
        {
            b1 = frameIndex & 7;
            if (frameIndex >> 3 == 2) b2 = frameOffset;
        } else if ((extra & 0x10) != 0 && midlet.settings[13] != 0)
        {
            if (scene.puckHolder != null && scene.puckHolder.team == team)
            {
                extra &= ~0x10;
            } else if (!inOffensiveHalf())
            {
                extra &= ~0x10;
            }
        }

        int prevDeltaX = deltaX;
        int prevDeltaY = deltaY;

        updateMovement(delta);

        if ((flags & 0x10000000) != 0 && deltaX == 0 && deltaY == 0)
        {
            deltaX = prevDeltaX;
            deltaY = prevDeltaY;
        }

        if (this == scene.puckHolder && charge > 0)
        {
            team.charge = 0;

            // keep the charging frame when the direction changed
            if (frameIndex >> 3 == 2 && (frameIndex & 7) != b1)
            {
                setFrameOffset(b2);
                flags &= ~0x40;
            }
        }

        if ((flags & 0x100000) == 0 && stamina < 11264)
        {
            // recover stamina when not bursting
            stamina += scene.frameTime >> 2;
            if (stamina > 11264) stamina = 11264;
        }

        if ((scene.phase == 32 || scene.phase == 65536) && (flags & 0x10000000) == 0
            && (flags & 0x400000) == 0 && this != team.activeRunner)
        {
            int zone;
            if (inDefensiveEnd())
            {
                zone = 0;
            } else if (inOffensiveEnd())
            {
                zone = 2;
            } else {
                zone = 1;
            }

            // notify the team when the player changed zone
            if (lastZone != zone)
            {
                CoachingAi ai = team;
                switch (zone)
                {
                    case 0:
                    {
                        ai.handleEvent(null, 21000, null, lastZone);
                        if (state != 65547 && ai.state == 2)
                        {
                            ai.assignSlot(index, slot);
                        }
                        break;
                    }

                    case 1:
                    {
                        ai.handleEvent(null, 21001, null, lastZone);
                        break;
                    }

                    case 2:
                    {
                        ai.handleEvent(null, 21002, null, lastZone);
                        if (ai.state == 9)
                        {
                            ai.assignSlot(index, slot);
                        }
                        break;
                    }

                    default:
                        break;
                }

                lastZone = zone;
            }
        }
    }

    public boolean handleEvent(Sprite2 spritea, int i, Object obj, int j)
    {
        boolean flag = false;
        boolean flag2 = team != null ? (team.flags & 0x100) != 0 : false;
        MatchScene scene = (MatchScene) owner;
        int dir = frameIndex & 7;

        switch (i)
        {
            case 102:
                if (!updateAi())
                {
                    changeState(2);
                }
                break;

            case 201:
            {
                int k = j >> 3;

                if (j >= 68 && j < 70)
                {
                    setFrame(66 + (team == scene.homeTeam ? 1 : 0));
                    flags &= ~0x40;
                    break;
                }

                if ((flags & 0x10000000) != 0)
                {
                    if (j >= 24)
                    {
                        flags &= ~0x40;
                        if (j >= 26)
                        {
                            setFrame(j == 26 ? 24 : 25);
                        }
                        setFrameOffset(0);
                        break;
                    }
                    flags |= 0x200;
                } else if ((flags & 0x200) == 0)
                {
                    flags |= 0x200;
                }

                if (k == 8)
                {
                    setFrameOffset(0);
                    flags &= ~0x40;
                    break;
                }
                if (k == 4 && state == 65539)
                {
                    flags &= ~0x40;
                    setFrameOffset(getFrameCount() - 1);
                    break;
                }
                if (k == 2)
                {
                    setFrame(8 + dir);
                    setFrameOffset(getFrameCount() - 1);
                    break;
                }
                if (k == 9)
                {
                    if ((flags & 0x100000) != 0)
                    {
                        setFrame(72 + dir);
                        break;
                    }
                    setFrame(8 + dir);
                    break;
                }
                if (k >= 6)
                {
                    if (scene.phase != 4096 && scene.phase != 131072)
                    {
                        setFrame(0 + (frameIndex & 7));
                        break;
                    }
                    setFrameOffset(0);
                    break;
                }
                if (k == 3)
                {
                    if ((flags & 0x2000000) != 0)
                    {
                        setFrameOffset(getFrameCount() - 1);
                        break;
                    }
                    setFrame(8 + dir);
                    break;
                }
                if (k >= 1)
                {
                    if (velocityX == 0 && velocityY == 0 || k == 1 && (flags & 0x7800) == 0)
                    {
                        setFrame(0 + dir);
                        flags &= ~0x40;
                        break;
                    }
                    setFrame(8 + dir);
                }
                break;
            }

            case 10001:
            {
                if ((flags & 2) != 0 && (extra & 8) != 0)
                {
                    returnToFaceoff();
                }

                velocityX = 0;
                velocityY = 0;

                setPosition(spare[0], spare[1], 0);
                changeState(2);
                break;
            }

            case 10002: // substitution
                if (scene.clockTime <= 1250 && (flags & 0x800000) == 0)
                {
                    flags |= 0x800000;
                }
                flags |= 0x40;
                break;

            case 10003: // release after charging
                if (frameIndex >> 3 != 2)
                {
                    setFrame(16 + dir);
                    flags &= ~0x40;
                } else {
                    flags |= 0x40;
                    kick(j);
                    team.assignSlot(index, slot);
                }
                return flag;

            case 10004:
                if ((flags & 0x2000000) == 0 && (flags & 0x1000000) == 0)
                {
                    flags |= 0x2000000;
                    if ((flags & 0x10000000) == 0)
                    {
                        setFrame(24 + dir);
                        flags |= 0x40;
                        flags &= ~0x200;
                    }
                    inputFlags = 0;
                    switch (dir)
                    {
                        case 0:
                            inputFlags |= 0x1000;
                            break;

                        case 1:
                            inputFlags |= 0x2000;
                            inputFlags |= 0x1000;
                            break;

                        case 2:
                            inputFlags |= 0x2000;
                            break;

                        case 3:
                            inputFlags |= 0x4000;
                            inputFlags |= 0x2000;
                            break;

                        case 4:
                            inputFlags |= 0x4000;
                            break;

                        case 5:
                            inputFlags |= 0x4000;
                            inputFlags |= 0x800;
                            break;

                        case 6:
                            inputFlags |= 0x800;
                            break;

                        case 7:
                            inputFlags |= 0x800;
                            inputFlags |= 0x1000;
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 10005: // hit by another player
            {
                AppNHL2007 midlet = AppNHL2007.instance;

                flags |= 0x1000000;

                if ((flags & 0x10000000) != 0)
                {
                    flags |= 0x200;
                    setFrame((team.flags & 0x40) != 0 ? 0 : 4);
                    if ((j & 0xf) >= 8 && scene.selectedPlayer == obj)
                    {
                        scene.handleEvent(spritea, 8192, obj, 4);
                        break;
                    }
                }

                if ((j & 0xf) >= 12)
                {
                    if (spritea != null)
                    {
                        spritea.handleEvent(spritea, 10006, obj, ((Player2) spritea).frameIndex & 7);
                    }

                    int n = j & 0xf0;
                    int level;
                    if (team.assignedCount == 0)
                    {
                        level = n >> 4;
                    } else {
                        level = n >> 2;
                    }

                    switch (midlet.settings[scene.rosterSide < 3 ? 8 : 9])
                    {
                        case 0:
                            level++;
                        case 1:
                            level++;
                        case 2:
                            level++;
                            break;
                        default:
                            break;
                    }

                    if (level < 4 && obj != scene.puckHolder)
                    {
                        CoachingAi _teama = ((Player2) obj).team;
                        boolean flag5;

                        if ((_teama.flags & 0x40) != 0)
                        {
                            flag5 = scene.puck.y < ((Player2) obj).getAttackLineY();
                        }
                        else
                        {
                            flag5 = scene.puck.y > ((Player2) obj).getAttackLineY();
                        }

                        if (flag5 && (_teama.flags & 0x100) != 0)
                        {
                            break;
                        }
                        scene.handleEvent(spritea, 8192, obj, 0);
                    }
                }
                break;
            }

            case 10006: // knocked down
                if (state != 65539)
                {
                    AppNHL2007 midlet1 = AppNHL2007.instance;
                    Sprite2 player2 = (Player2) obj;

                    if ((this == scene.selectedPlayer || player2 == scene.selectedPlayer) &&
                        midlet1.settings[1] != 0 && midlet1.sound != null)
                    {
                        midlet1.sound.vibrate2(500);
                    }

                    // A sprite knocked down while charging a shot may call requestPenaltyShot. This
                    // requires setting 11, no opponent neighbour ahead, and no teammate within
                    // four radii ahead.
                    if ((player2.flags & 0x10000000) == 0 && frameIndex >> 3 == 2)
                    {
                        boolean wouldBeBlocked = false;
                        boolean blocked = false;

                        for (int num2 = 0; num2 < 4 && !wouldBeBlocked; num2++)
                        {
                            Sprite2 neighbour = neighbours[num2];
                            if (neighbour != null)
                            {
                                if ((team.flags & 0x40) != 0)
                                {
                                    wouldBeBlocked = neighbour.y < y;
                                } else {
                                    wouldBeBlocked = neighbour.y > y;
                                }
                            }
                        }
                        for (int num3 = 0; num3 < 4 && !blocked; num3++)
                        {
                            Sprite2 mate = team.players[num3];
                            if (mate != this && mate.hasFlag(2))
                            {
                                if ((team.flags & 0x40) != 0)
                                {
                                    blocked = mate.y < y + (radius << 2);
                                } else {
                                    blocked = mate.y > y - (radius << 2);
                                }
                            }
                        }

                        if (!wouldBeBlocked && !blocked && midlet1.settings[11] != 0)
                        {
                            scene.requestPenaltyShot(this);
                        }
                    }
                    changeState(65539);
                    flags &= 0xfeffffff;

                    if ((flags & 0x10000000) == 0)
                    {
                        setFrame(32 + (j & 7));
                        flags |= 0x40;
                        break;
                    }
                    setFrame(dir);
                }
                break;

            case 10007: // target face off position
            {
                if ((flags & 0x400000) != 0 && scene.periodClock > 0)
                {
                    if (team == scene.homeTeam)
                    {
                        spare[0] = scene.fightFrom[0];
                        spare[1] = scene.fightFrom[1];
                    } else {
                        spare[0] = scene.fightTo[0];
                        spare[1] = scene.fightTo[1];
                    }
                    changeState(1);
                    break;
                }

                if (team == scene.homeTeam)
                {
                    spare[0] = scene.homeTarget[0];
                    spare[1] = scene.homeTarget[1];
                } else {
                    spare[0] = scene.awayTarget[0];
                    spare[1] = scene.awayTarget[1];
                }
                changeState(1);
                break;
            }

            case 10008:
            {
                target = scene.puck;
                changeState(1);
                break;
            }

            case 19000:
                startBurst(j);
                break;

            case 32768:
                if (j != index)
                {
                    changeState(65536);
                    actionMode = j;
                } else {
                    stopMoving();
                    dashTimer = 0;
                    setFrame(48 + (frameIndex & 7));
                    changeState(4);
                }
                flags |= 0x40;
                break;

            default:
                flag = super.handleEvent(spritea, i, obj, j);
                break;
        }
        return flag;
    }

    public boolean overlaps(Sprite2 sprite)
    {
        MatchScene scene = (MatchScene) owner;
        int i = sprite.layer;
        int j = layer;

        if (radius != 0 && scene.phase != 8192)
        {
            if (i != 4 && j != 4)
            {
                if (i != 1 && i != 2)
                {
                    if (i == 3)
                    {
                        return Sprite2.intersects(bounds4, ((PhysicsBody) sprite).bounds4);
                    }
                    return false;
                }

                if ((sprite.flags & 0x1000000) != 0)
                {
                    return false;
                }

                int aint4[] = scene.boundingBox;
                if ((sprite == scene.puckHolder || sprite == scene.fightPlayerA || sprite == scene.fightPlayerB) &&
                    (flags & 0x10000000) == 0)
                {
                    // stretch the bounds in the facing direction
                    int i1 = frameIndex & 7;
                    aint4[0] = bounds4[0];
                    aint4[1] = bounds4[1];
                    aint4[2] = bounds4[2];
                    aint4[3] = bounds4[3];

                    if (i1 >= 5)
                    {
                        bounds4[0] = x - (radius << 2);
                        bounds4[2] = x;
                    } else if (i1 > 0 && i1 <= 3)
                    {
                        bounds4[0] = x;
                        bounds4[2] = x + (radius << 2);
                    } else {
                        bounds4[0] = x - (radius << 1);
                        bounds4[2] = x + (radius << 1);
                    }

                    // facings 7, 0 and 1 stretch up
                    if (i1 >= 7 || i1 <= 1)
                    {
                        bounds4[1] = y - (radius << 2);
                        bounds4[3] = y;
                    } else if (i1 >= 3 && i1 <= 5)
                    {
                        bounds4[1] = y;
                        bounds4[3] = y + (radius << 2);
                    } else {
                        bounds4[1] = y - (radius << 1);
                        bounds4[3] = y + (radius << 1);
                    }
                }

                boolean flag2 = Sprite2.intersects(bounds4, ((PhysicsBody) sprite).bounds4);
                if (sprite == scene.puckHolder && (flags & 0x10000000) == 0)
                {
                    bounds4[0] = aint4[0];
                    bounds4[1] = aint4[1];
                    bounds4[2] = aint4[2];
                    bounds4[3] = aint4[3];
                }
                return flag2;
            }

            PhysicsBody sprite1;
            Player2 player2;
            if (i == 4)
            {
                sprite1 = (PhysicsBody) sprite;
                player2 = this;
            } else
            {
                sprite1 = this;
                player2 = (Player2) sprite;
            }

            if ((sprite1.flags & 2) == 0)
            {
                if (scene.shotPlayer == this)
                {
                    scene.shotPlayer = null;
                }
                return false;
            }

            int l3 = player2.radius;
            int i4 = player2.collisionRange;

            int aVect[] = scene.scratchVector;
            aVect[0] = sprite1.x - player2.x;
            aVect[1] = sprite1.y - player2.y;
            aVect[2] = sprite1.z - player2.z;

            if ((player2.flags & 0x10000000) == 0)
            {
                int sVec[] = scene.stateCounts;
                sVec[0] = 0;
                sVec[1] = 0;
                sVec[2] = 0;

                int facing = player2.frameIndex & 7;
                switch (facing)
                {
                    case 0:
                    case 1:
                    case 7:
                        sVec[1] = -4096;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        sVec[1] = 4096;
                        break;
                    default:
                        break;
                }
                switch (facing)
                {
                    case 1:
                    case 2:
                    case 3:
                        sVec[0] = 4096;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        sVec[0] = -4096;
                        break;
                    default:
                        break;
                }

                if (AppNHL2007.dot(aVect, sVec) >= 0)
                {
                    l3 = 28672;
                    i4 = 585;
                }
            } else {
                l3 = 30720;
                i4 = 546;
            }

            if (sprite1.deltaX == 0 && sprite1.deltaY == 0 && scene.shotPlayer == null)
            {
                int i5 = AppNHL2007.mulFixed(l3, 6144);
                AppNHL2007.mulFixed(i4, 3072);

                boolean flag = AppNHL2007.dot(aVect, aVect) <= AppNHL2007.powFixed(i5 + sprite1.radius, 2);
                if (!flag && scene.shotPlayer == this)
                {
                    scene.shotPlayer = null;
                }
                return flag;
            }

            if ((sprite1.flags & 0x1000) != 0)
            {
                if ((player2.flags & 0x10000000) == 0)
                {
                    CoachingAi teamb = player2.team;
                    int speedSquare = AppNHL2007.powFixed(sprite1.velocityX, 2) + AppNHL2007.powFixed(sprite1.velocityY, 2) >> 12;
                    if ((teamb.stamina[player2.slot] * 100 >> 12) * (145 + (AppNHL2007.instance.nextRandom() & 0x7fffffff) % 30) < speedSquare)
                    {
                        return false;
                    }
                }
            } else if ((sprite1.flags & 0x4000) != 0 && scene.possessingTeam != team && scene.possessingTeam != null
                && (player2.flags & 0x10000000) == 0 && player2.state != 65556)
            {
                CoachingAi teama = scene.possessingTeam;
                CoachingAi teamb = player2.team;
                int k6 = teama.receivers.size() - 1;
                int l6 = -10 + (AppNHL2007.instance.nextRandom() & 0x7fffffff) % 20;
                Player2 lastReceiver = (Player2) teama.receivers.elementAt(k6);
                int i7 = teama.stamina[lastReceiver.slot] * 100 >> 12;
                if ((teamb.stamina[player2.slot] * 100 >> 12) + l6 < i7)
                {
                    return false;
                }
            }

            int aVect2[] = scene.scratchVector;
            int sVec2[] = scene.stateCounts;
            int bVect[] = scene.boundingBox;

            int limit = AppNHL2007.powFixed(l3, 2);

            aVect2[0] = sprite1.deltaX;
            aVect2[1] = sprite1.deltaY;
            aVect2[2] = 0;

            sVec2[0] = player2.x - sprite1.x;
            sVec2[1] = player2.y - sprite1.y;
            sVec2[2] = 0;

            boolean flag;
            if (AppNHL2007.dot(aVect2, sVec2) >= 0)
            {
                flag = AppNHL2007.dot(sVec2, sVec2) <= limit;
            } else {
                bVect[0] = sprite1.deltaX;
                bVect[1] = sprite1.deltaY;
                bVect[2] = 0;
                AppNHL2007.scaleVector(aVect2, bVect, -1);

                sprite1.deltaX = bVect[0];
                sprite1.deltaY = bVect[1];

                aVect2[0] = player2.x - (sprite1.x - sprite1.deltaX);
                aVect2[1] = player2.y - (sprite1.y - sprite1.deltaY);
                aVect2[2] = 0;

                if (AppNHL2007.dot(aVect2, sVec2) >= 0)
                {
                    flag = AppNHL2007.dot(sVec2, sVec2) <= limit;
                } else
                {
                    aVect2[0] = sprite1.deltaX;
                    aVect2[1] = sprite1.deltaY;
                    aVect2[2] = 0;

                    int j7 = AppNHL2007.mulFixed(AppNHL2007.mulFixed(aVect2[0], sVec2[1]) -
                        AppNHL2007.mulFixed(aVect2[1], sVec2[0]), i4);

                    int j6 = AppNHL2007.dot(aVect2, aVect2);

                    int k7 = AppNHL2007.powFixed(j7, 2);
                    flag = k7 >= 0 && k7 <= j6;
                }
            }

            if (!flag && scene.shotPlayer == this)
            {
                scene.shotPlayer = null;
            }

            return flag;
        }

        return false;
    }

    public int activate(int layer)
    {
        flags |= 0x100;
        return super.activate(layer);
    }

    public final void resetSteerScores()
    {
        for (int i = 0; i < 8; i++)
        {
            directionScores[i] = 117440512;
        }
    }

    public final void setProbePoint(int token)
    {
        probePoint[0] = x;
        probePoint[1] = y;
        switch (token)
        {
            case 0:
                probePoint[1] -= 16384;
                break;
            case 1:
                probePoint[0] += 12288;
                probePoint[1] -= 12288;
                break;
            case 2:
                probePoint[0] += 16384;
                break;
            case 3:
                probePoint[1] += 12288;
                probePoint[0] += 12288;
                break;
            case 4:
                probePoint[1] += 16384;
                break;
            case 5:
                probePoint[0] -= 12288;
                probePoint[1] += 12288;
                break;
            case 6:
                probePoint[0] -= 16384;
                break;
            case 7:
                probePoint[1] -= 12288;
                probePoint[0] -= 12288;
                break;
            default:
                break;
        }
    }

    public final void attachToPuck()
    {
        MatchScene scene = (MatchScene) owner;
        super.linked = scene.puck;
        scene.puck.linked = this;
        scene.puck.velocityX = 0;
        scene.puck.velocityY = 0;
        scene.puck.accelX = 0;
        scene.puck.accelY = 0;
        scene.puck.flags &= ~2;
    }

    private final void startDash()
    {
        MatchScene scene = (MatchScene) owner;

        if (this == scene.puckHolder && (flags & 0x10000000) == 0 && dashTimer <= 0 &&
            (deltaX != 0 || deltaY != 0))
        {
            dashTimer = 3072;
            extra |= 4;
            flags &= ~0x200;

            dashSteer = flags & 0x7800;
            team.nearestPlayers(team.opponent, this, null, neighbours, neighbourDistances);
            Sprite2 nearest = neighbours[0];

            int dx = nearest.x - x;
            int dy = nearest.y - y;

            dashFlags = 0;

            // sidestep away from the nearest opponent
            if (deltaY != 0)
            {
                if (dx > 0)
                {
                    dashFlags |= 0x800;
                } else {
                    dashFlags |= 0x2000;
                }
                if (deltaY > 0)
                {
                    dashFlags |= 0x4000;
                } else {
                    dashFlags |= 0x1000;
                }
            }
            if (deltaX != 0)
            {
                if (dy > 0)
                {
                    dashFlags |= 0x1000;
                } else {
                    dashFlags |= 0x4000;
                }
                if (deltaX > 0)
                {
                    dashFlags |= 0x2000;
                } else {
                    dashFlags |= 0x800;
                }
            }

            // moving diagonally: keep only one sidestep axis
            if (deltaX != 0 && deltaY != 0)
            {
                if (AppNHL2007.absInt(dx) > AppNHL2007.absInt(dy))
                {
                    dashFlags &= ~0x2800;
                    if (deltaY > 0)
                    {
                        dashFlags &= ~0x1000;
                    } else {
                        dashFlags &= ~0x4000;
                    }
                } else {
                    dashFlags &= ~0x5000;
                    if (deltaX > 0)
                    {
                        dashFlags &= ~0x800;
                    } else {
                        dashFlags &= ~0x2000;
                    }
                }
            }

            dashVelX = velocityX;
            dashVelY = velocityY;
        }
    }

    public final void kick(int power)
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        MatchScene scene = (MatchScene) owner;

        int dx = 0;
        int dy = 0;

        int t = power / 33;
        int r = -70;

        if (power >= 0)
        {
            r += team.vision[slot] * 100 >> 12;
        }

        if (t == 30)
        {
            scene.puck.flags |= 0x2000;
        } else {
            scene.puck.flags &= ~0x2000;
        }

        int spd = 125 + r + t << 12;

        Sprite2 oGoal = (team.flags & 0x40) != 0 ? scene.rink.handlers[0] : scene.rink.handlers[1];
        int goalX = oGoal.x;
        int spread = 32768 * ((110 - (team.stamina[slot] * 100 >> 12)) / 100);
        int zx = goalX + midlet.nextRandom() % ((oGoal.getWidth() >> 1) - 24576 + spread);

        int facing;
        if ((flags & 0x10000000) != 0 && frameIndex > 7)
        {
            facing = (team.flags & 0x40) != 0 ? 0 : 4;
        } else {
            facing = frameIndex & 7;
        }

        boolean aimAtNet = false;
        int zy = 0;
        if (inDefensiveEnd() && !isInGoalArea())
        {
            aimAtNet = true;
            zy = getGoalLineY();
        }

        charge = 0;
        extra &= ~2;

        if (aimAtNet)
        {
            // aim at the net
            int tx = zx - x;
            int ty = zy - y;
            int hyp = AppNHL2007.sqrt(AppNHL2007.mulFixed(tx, tx) + AppNHL2007.mulFixed(ty, ty));
            dx = AppNHL2007.mulFixed(spd, AppNHL2007.divFixed(tx, hyp));
            dy = AppNHL2007.mulFixed(spd, AppNHL2007.divFixed(ty, hyp));
        } else {
            switch (facing)
            {
                case 0:
                    dy = -spd;
                    break;
                case 1:
                    dy = -spd;
                    dx = spd;
                    break;
                case 2:
                    dx = spd;
                    break;
                case 3:
                    dy = spd;
                    dx = spd;
                    break;
                case 4:
                    dy = spd;
                    break;
                case 5:
                    dy = spd;
                    dx = -spd;
                    break;
                case 6:
                    dx = -spd;
                    break;
                case 7:
                    dy = -spd;
                    dx = -spd;
                    break;
                default:
                    break;
            }
        }

        if ((flags & 0x10000000) != 0)
        {
            scene.puck.flags &= ~0x800;
        } else {
            scene.puck.flags |= 0x1000;
        }

        launch(scene.puck.x, scene.puck.y, scene.puck.z, dx, dy, 0);
    }

    public final void passOrShoot()
    {
        int dstIndex = team.chaseDist;

        // pass to the chosen teammate, otherwise shoot
        if (dstIndex != -1 && dstIndex != index)
        {
            passTo(team.players[dstIndex]);
        } else {
            kick(-1);
        }
    }

    public final void launch(int x, int y, int z, int velX, int velY, int velZ)
    {
        MatchScene scene = (MatchScene) owner;
        if (scene.puckHolder == null) return;

        scene.pendingZone = scene.getZoneIndex();
        scene.playerZone = scene.pendingZone;

        scene.puck.setPosition(x, y, z);
        scene.puck.velocityX = velX;
        scene.puck.velocityY = velY;

        scene.shotPlayer = this;

        scene.puckHolder.linked = null;
        scene.puckHolder = null;
        scene.puck.flags |= 2;
        scene.handleEvent(scene, 30000, null, 0);
        actionMode = 0;
    }

    public final int findBestTarget()
    {
        AppNHL2007 midlet = AppNHL2007.instance;
        int si = frameIndex & 7;
        int count = team.playerCount;
        int mate = -1;
        boolean attackingUp = (team.flags & 0x40) != 0;
        int closest = attackingUp ? Integer.MAX_VALUE : -1;

        if ((flags & 0x10000000) != 0)
        {
            si = attackingUp ? 0 : 4;
        } else if (si != 2 && si != 6)
        {
            if (si >= 2 && si <= 6)
            {
                if (si > 2 || si < 6)
                {
                    si = 4;
                }
            } else {
                si = 0;
            }
        }

        boolean flag2 = inOffensiveEnd();
        boolean flag3 = inDefensiveEnd();
        boolean highFlag = !flag2 && !flag3;

        if (flag3)
        {
            closest = -1;
        }

        for (int i = 0; i < count; i++)
        {
            if (i == index) continue;

            Player2 azp = team.players[i];
            if (azp == null || (azp.flags & 2) == 0 || (azp.flags & 0x400000) != 0 ||
                azp == team.activeRunner)
            {
                continue;
            }

            boolean open = false;
            switch (si)
            {
                case 0:
                    open = !(!attackingUp && azp.y >= y);
                    break;
                case 2:
                    open = azp.x > x;
                    break;
                case 4:
                    open = !(attackingUp && azp.y <= y);
                    break;
                case 6:
                    open = azp.x < x;
                    break;
                default:
                    break;
            }

            if (open && midlet.settings[13] != 0)
            {
                if (flag2)
                {
                    open = !azp.inOffensiveHalf();
                } else if (highFlag)
                {
                    open = !azp.inDefensiveEnd();
                } else if (flag3)
                {
                    open = azp.inDefensiveEnd() && !azp.isInGoalArea();
                }
            }

            if (!open) continue;

            if (flag3)
            {
                int tG = AppNHL2007.absInt(425984 - azp.x) + AppNHL2007.absInt(azp.getNetY() - azp.y);
                if (closest == -1 || tG < closest)
                {
                    mate = i;
                    closest = tG;
                }
            } else if (attackingUp && azp.y < closest || !attackingUp && azp.y > closest)
            {
                mate = i;
                closest = azp.y;
            }
        }
        return mate;
    }

    public final int getAttackLineY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 638976 + radius;
        }
        return 1064960 - radius;
    }

    public final int getGoalLineY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 229376;
        }
        return 1474560;
    }

    public final int getNetY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 294912;
        }
        return 1404928;
    }

    public final int getOwnLineY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1064960 - radius;
        }
        return 638976 + radius;
    }

    public final int getHomeGoalY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1474560;
        }
        return 229376;
    }

    public final int getFaceoffY()
    {
        if ((team.flags & 0x40) != 0)
        {
            return 1404928;
        }
        return 294912;
    }

    public final SteeringBehavior getOwnZone()
    {
        int i = (team.flags & 0x40) != 0 ? 0 : 1;
        return ((MatchScene) owner).rink.handlers[i];
    }

    public final SteeringBehavior getOpponentZone()
    {
        int i = (team.flags & 0x40) != 0 ? 1 : 0;
        return ((MatchScene) owner).rink.handlers[i];
    }

    public final boolean inDefensiveEnd()
    {
        if ((team.flags & 0x40) != 0)
        {
            return y < 622592 + radius;
        }
        return y > 1081344 - radius;
    }

    public final boolean inOffensiveEnd()
    {
        if ((team.flags & 0x40) != 0)
        {
            return y > 1081344 - radius;
        }
        return y < 622592 + radius;
    }

    public final boolean shouldBlockPass()
    {
        MatchScene scene = (MatchScene) owner;
        if (scene.puckHolder != this && inDefensiveEnd())
        {
            return (team.flags & 0x40) != 0 ? scene.puck.y > getAttackLineY() : scene.puck.y < getAttackLineY();
        }
        return false;
    }

    public final boolean inOffensiveHalf()
    {
        if ((team.flags & 0x40) != 0)
        {
            return y < 851968;
        }
        return y > 851968;
    }

    public final boolean isInGoalArea()
    {
        if ((team.flags & 0x40) != 0)
        {
            return y < 229376;
        }
        return y > 1474560;
    }

    public final boolean isPastFarGoal()
    {
        if ((team.flags & 0x40) != 0)
        {
            return y > 1474560;
        }
        return y < 229376;
    }

    public final boolean isInGoalMouth()
    {
        MatchScene scene = (MatchScene) owner;
        if ((team.flags & 0x40) != 0)
        {
            Sprite2 goal = scene.rink.handlers[1];
            int goalX = goal.x;
            int half = goal.getWidth() >> 1;
            return !isPastFarGoal() && y + radius >= 1404928 && x >= goalX - half && x <= goalX + half;
        }
        Sprite2 goal = scene.rink.handlers[0];
        int goalX = goal.x;
        int half = goal.getWidth() >> 1;
        return !isPastFarGoal() && y - radius <= 294912 && x >= goalX - half && x <= goalX + half;
    }

    /**
     * Chases a loose puck when allowed (chaserOnly: only the chaser index does). Returns true while
     * chasing. A puck held by this sprite sends it back to its slot.
     */
    public final boolean seekPuckOrHold(boolean chaserOnly, boolean useBackChaser)
    {
        MatchScene scene = (MatchScene) owner;
        int chaser = useBackChaser ? team.backChaser : team.puckChaser;

        if (scene.puckHolder == null)
        {
            if (!chaserOnly || index == chaser)
            {
                if (dirty)
                {
                    dirty = false;
                    resetSteerScores();

                    if (scene.puck.velocityX == 0 && scene.puck.velocityY == 0)
                    {
                        // go towards the resting puck
                        spare[0] = scene.puck.x;
                        spare[1] = scene.puck.y;
                    } else {
                        // pick the direction that gets closest to where the
                        // puck will be
                        int ax[] = scene.scratchVector;
                        int bx[] = scene.stateCounts;
                        int c[] = scene.zoneTimes;

                        for (int m = 1; m <= 3; m++)
                        {
                            bx[0] = scene.puck.x + AppNHL2007.mulFixed(scene.puck.velocityX, scene.frameTime * m);
                            bx[1] = scene.puck.y + AppNHL2007.mulFixed(scene.puck.velocityY, scene.frameTime * m);

                            int xSigned = AppNHL2007.absInt(AppNHL2007.mulFixed(velocityX, scene.frameTime * m));
                            int ySigned = AppNHL2007.absInt(AppNHL2007.mulFixed(velocityY, scene.frameTime * m));

                            for (int k = 0; k <= 7; k++)
                            {
                                switch (k)
                                {
                                    case 0:
                                        ax[0] = x;
                                        ax[1] = y - ySigned;
                                        break;
                                    case 1:
                                        ax[0] = x + xSigned;
                                        ax[1] = y - ySigned;
                                        break;
                                    case 2:
                                        ax[0] = x + xSigned;
                                        ax[1] = y;
                                        break;
                                    case 3:
                                        ax[0] = x + xSigned;
                                        ax[1] = y + ySigned;
                                        break;
                                    case 4:
                                        ax[0] = x;
                                        ax[1] = y + ySigned;
                                        break;
                                    case 5:
                                        ax[0] = x - xSigned;
                                        ax[1] = y + ySigned;
                                        break;
                                    case 6:
                                        ax[0] = x - xSigned;
                                        ax[1] = y;
                                        break;
                                    case 7:
                                        ax[0] = x - xSigned;
                                        ax[1] = y - ySigned;
                                        break;
                                    default:
                                        break;
                                }
                                c[k] = AppNHL2007.absInt(ax[0] - bx[0]) + AppNHL2007.absInt(ax[1] - bx[1]);
                            }
                        }

                        int m = c[0];
                        int k = 0;
                        for (int l = 1; l <= 7; l++)
                        {
                            if (c[l] < m)
                            {
                                m = c[l];
                                k = l;
                            }
                        }

                        setProbePoint(k);
                        spare[0] = probePoint[0];
                        spare[1] = probePoint[1];
                    }
                    spare[2] = 0;
                    updateSteerScores(true, false);
                }

                if ((scene.flags & 0x2000) != 0)
                {
                    startBurst(flags & 0x7800);
                }

                applySteer();
                return true;
            }
        } else if (scene.puckHolder == this)
        {
            team.assignSlot(index, slot);
        }
        return false;
    }

    /**
     * Sets the check flag when a ready, unhit sprite is within three radii of an enemy carrier.
     * With markedOnly, it checks only its own closely marked carrier.
     */
    public final boolean tryIntercept(boolean markedOnly)
    {
        MatchScene scene = (MatchScene) owner;
        if (scene.puckHolder != null && readyFlag && scene.puckHolder.team != team)
        {
            if ((flags & 0x1000000) != 0 || (flags & 0x2000000) != 0)
            {
                return false;
            }
            if (!markedOnly)
            {
                if (AppNHL2007.absInt(x - scene.puckHolder.x) + AppNHL2007.absInt(y - scene.puckHolder.y) <= (radius << 1) + radius)
                {
                    flags |= 0x20000;
                    readyFlag = false;
                    return true;
                }
            } else if (marked != null && scene.puckHolder == marked && (flags & 0x200000) != 0)
            {
                flags |= 0x20000;
                readyFlag = false;
                return true;
            }
        }
        return false;
    }

    public final void applySteer()
    {
        MatchScene scene = (MatchScene) owner;

        if ((flags & 0x80000) == 0)
        {
            int fx = spare[0];
            int fy = spare[1];

            int xMin = 0;
            int xMax = 0;
            boolean blocked = false;
            int best = 0;
            int n = 0;

            // check whether the way to the target crosses a goal
            while (!blocked && n < 2)
            {
                int bndRink[] = scene.rink.handlers[n].getBounds();
                int yMin;
                int yMax;
                xMin = bndRink[0] - radius;
                xMax = bndRink[2] + radius;

                if (scene.rink.handlers[n].y > 851968)
                {
                    if ((flags & 0x10000000) != 0)
                    {
                        yMin = bndRink[1];
                    } else {
                        yMin = 1474560 - radius;
                    }
                    yMax = bndRink[3] + radius;
                } else {
                    yMin = bndRink[1] - radius;
                    if ((flags & 0x10000000) != 0)
                    {
                        yMax = bndRink[3];
                    } else {
                        yMax = 229376 + radius;
                    }
                }

                int pathLeft = (x < fx ? x : fx) - radius;
                int pathTop = (y < fy ? y : fy) - radius;
                int pathRight = (x > fx ? x : fx) + radius;
                int pathBottom = (y > fy ? y : fy) + radius;

                blocked = (xMin > pathLeft ? xMin : pathLeft) < (xMax < pathRight ? xMax : pathRight)
                    && (yMin > pathTop ? yMin : pathTop) < (yMax < pathBottom ? yMax : pathBottom)
                    && !(fx < xMin && x < xMin)
                    && !(fx > xMax && x > xMax)
                    && !(fy < yMin && y < yMin)
                    && !(fy > yMax && y > yMax);

                n++;
            }

            if (blocked)
            {
                int possibility;
                if ((flags & 0x10000000) != 0)
                {
                    possibility = y < 851968 ? 4 : 0;
                }
                else if (x <= xMax && x >= xMin && fx <= xMax && fx >= xMin)
                {
                    possibility = x > 425984 ? 2 : 6;
                }
                else if (x < fx)
                {
                    possibility = y < fy ? 3 : 1;
                } else {
                    possibility = y < fy ? 5 : 7;
                }

                // steer around the goal
                directionScores[possibility] = 234881024;
            }

            // pick the direction with the highest score
            for (int m = 1; m < 8; m++)
            {
                if (directionScores[m] > directionScores[best])
                {
                    best = m;
                }
            }

            flags &= ~0x7800;

            switch (best)
            {
                case 0:
                    break;

                case 1:
                    flags |= 0x2000;
                    break;

                case 3:
                    flags |= 0x4000;
                case 2:
                    flags |= 0x2000;
                    return;

                case 5:
                    flags |= 0x800;
                case 4:
                    flags |= 0x4000;
                    return;

                case 7:
                    flags |= 0x1000;
                case 6:
                    flags |= 0x800;
                    return;

                default:
                    return;
            }
            flags |= 0x1000;
        }
    }

    public final boolean advanceQueuedAction()
    {
        MatchScene scene = (MatchScene) owner;
        if (actionMode != 0)
        {
            if (actionMode == 1)
            {
                flags |= 0x20000;
                actionMode = 3;
            }
            else if (actionMode == 2)
            {
                flags |= 0x8000;
                actionMode = 3;
            }
            else if (actionMode == 3)
            {
                if ((flags & 0x8000) == 0)
                {
                    actionMode = 0;
                    return false;
                }
                flags &= ~0x8000;

                if (this != scene.puckHolder)
                {
                    actionMode = 0;
                    team.assignSlot(index, slot);
                }
            }
            else if (actionMode == 4)
            {
                flags |= 0x8000;
                if (this != scene.puckHolder)
                {
                    actionMode = 0;
                    team.assignSlot(index, slot);
                }
            }
            return true;
        }
        return false;
    }

    public final void aimBetweenPuckAndGoal(int puckX, int puckY)
    {
        MatchScene scene = (MatchScene) owner;
        int bnd[] = getOpponentZone().getBounds();
        int aVect[] = scene.scratchVector;
        int bVect[] = scene.stateCounts;
        int goalBnd[];
        boolean aux = true;

        bVect[0] = puckX;
        bVect[1] = puckY;
        bVect[2] = 0;

        if ((team.flags & 0x40) != 0)
        {
            goalBnd = scene.rink.handlers[1].getBounds();
            aVect[0] = scene.rink.handlers[1].x;
            aVect[1] = goalBnd[1];
            aVect[2] = 0;
        } else {
            goalBnd = scene.rink.handlers[0].getBounds();
            aVect[0] = scene.rink.handlers[0].x;
            aVect[1] = goalBnd[3];
            aVect[2] = 0;
        }

        // halfway between the puck and the goal
        spare[0] = aVect[0] + bVect[0] >> 1;
        spare[1] = aVect[1] + bVect[1] >> 1;

        if ((team.flags & 0x40) != 0)
        {
            if (spare[1] < getFaceoffY())
            {
                aux = false;
            }
        } else if (spare[1] > getFaceoffY())
        {
            aux = false;
        }

        if (!aux)
        {
            int b = AppNHL2007.divFixed(getFaceoffY() - bVect[1], aVect[1] - bVect[1]);
            spare[0] = bVect[0] + AppNHL2007.mulFixed(b, aVect[0] - bVect[0]);
            spare[1] = getFaceoffY();
        }

        int b4 = spare[0];
        spare[0] = AppNHL2007.min(spare[0], bnd[2] - 24576);
        spare[0] = AppNHL2007.max(spare[0], bnd[0] + 24576);

        if (b4 != spare[0])
        {
            int b = AppNHL2007.divFixed(spare[0] - bVect[0], aVect[0] - bVect[0]);
            spare[1] = bVect[1] + AppNHL2007.mulFixed(b, aVect[1] - bVect[1]);
        }

        if ((team.flags & 0x40) != 0)
        {
            if (spare[1] > goalBnd[1])
            {
                spare[1] = goalBnd[1] - 8192;
            }
        } else if (spare[1] < goalBnd[3])
        {
            spare[1] = goalBnd[3] + 8192;
        }

        spare[2] = z;
    }

    public final void stopMoving()
    {
        MatchScene scene = (MatchScene) owner;
        if (this != scene.selectedPlayer ||
            this == scene.selectedPlayer && (scene.flags & 0x200) == 0)
        {
            velocityX = 0;
            velocityY = 0;
            accelX = 0;
            accelY = 0;
            flags &= ~0x7800;
            flags &= ~0x100000;
        }
    }

    private final void avoidCrowd()
    {
        MatchScene scene = (MatchScene) owner;
        boolean rinkMirror = (team.flags & 0x40) != 0;
        int n = 4096 - team.speed[slot];

        for (int token = 0; token < 8; token++)
        {
            int score = 0;
            int n1;
            setProbePoint(token);

            for (int m = 0; m < 4; m++)
            {
                Sprite2 player = neighbours[m];
                if (player != null)
                {
                    int dScore = AppNHL2007.absInt(player.x - probePoint[0]) + AppNHL2007.absInt(player.y - probePoint[1]);
                    if (dScore < 327680)
                    {
                        score += dScore - neighbourDistances[m] << 1;
                    }
                }
            }

            // keep away from the boards
            if (token != 2 && token != (rinkMirror ? 1 : 3))
            {
                if (token == 6 || token == (rinkMirror ? 7 : 5))
                {
                    n1 = AppNHL2007.absInt(probePoint[0] - scene.rink.bounds3[0]);
                    if (n1 < 122880)
                    {
                        score -= 122880 - n1 << 2;
                    }
                }
            } else {
                n1 = AppNHL2007.absInt(scene.rink.bounds3[2] - probePoint[0]);
                if (n1 < 122880)
                {
                    score -= 122880 - n1 << 2;
                }
            }

            if (token == (rinkMirror ? 7 : 5))
            {
                n1 = AppNHL2007.absInt(scene.rink.bounds3[2] - probePoint[0]);
                if (n1 < 286720)
                {
                    score += 286720 - n1 << 1;
                }
            }
            else if (token == (rinkMirror ? 1 : 3))
            {
                n1 = AppNHL2007.absInt(probePoint[0] - scene.rink.bounds3[0]);
                if (n1 < 286720)
                {
                    score += 286720 - n1 << 1;
                }
            }

            if (rinkMirror
                    ? token != 4 && token != 3 && token != 5
                    : token != 0 && token != 1 && token != 7)
            {
                if (rinkMirror
                        ? token == 0 || token == 1 || token == 7
                        : token == 4 || token == 3 || token == 5)
                {
                    n1 = AppNHL2007.absInt(getGoalLineY() - probePoint[1]);
                    if (n1 > 286720)
                    {
                        score += n1 - 204800 << 1;
                    }
                }
            }
            else
            {
                n1 = AppNHL2007.absInt(getGoalLineY() - probePoint[1]);
                if (n1 > 286720)
                {
                    score -= n1 << 1;
                }
            }

            directionScores[token] += AppNHL2007.mulFixed(n, score);
        }
    }

    private final void avoidCrowdSimple()
    {
        int n = 4096 - team.speed[slot];
        int score;
        int distX, distY, dist;

        for (int token = 0; token < 8; token++)
        {
            score = 0;
            setProbePoint(token);

            for (int m = 0; m < 4; m++)
            {
                Sprite2 player = neighbours[m];
                distX = player.x - probePoint[0];
                distY = player.y - probePoint[1];

                if (distX < 0) distX = -distX;
                if (distY < 0) distY = -distY;
                dist = distX + distY;

                if (dist < 327680) score += dist - neighbourDistances[m] << 1;
            }
            directionScores[token] += AppNHL2007.mulFixed(n, score);
        }
    }

    /**
     * Puts the player back on the ice and sends it to its formation spot.
     */
    public final void returnToFaceoff()
    {
        MatchScene scene = (MatchScene) owner;

        extra &= ~8;
        flags &= ~0x400000;

        team.clearSaveSlot(team.currentLine, index);

        if (team == scene.homeTeam)
        {
            setPosition(scene.homeTarget[0], scene.homeTarget[1], 0);
        } else {
            setPosition(scene.awayTarget[0], scene.awayTarget[1], 0);
        }

        spare[0] = scene.anchorX + (formationX * 11 << 12);
        if ((team.flags & 0x40) != 0)
        {
            spare[1] = scene.anchorY + (formationY * 11 << 12);
        } else {
            spare[1] = scene.anchorY - (formationY * 11 << 12);
        }
        spare[2] = 0;

        changeState(1);
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        if ((extra & 2) != 0)
        {
            // charge bar
            int barWidth = 4;
            int barHeight = 20;

            int x = bounds[2] - ((SceneGroup) owner).clipRect[0] >> 12;
            int y = (bounds[3] - ((SceneGroup) owner).clipRect[1] >> 12) - barHeight;

            g.setColor(16777215);
            g.drawRect(x - 2, y - 2, barWidth + 2, barHeight + 2);

            g.setColor(4934475);
            g.drawLine(x - 1, y - 1, x + barWidth - 1, y - 1);
            g.drawLine(x - 1, y - 1, x - 1, y + barHeight - 1);

            g.setColor(0);
            g.drawLine(x - 1, y + barHeight + 1, x + barWidth + 1, y + barHeight + 1);
            g.drawLine(x + barWidth + 1, y - 1, x + barWidth + 1, y + barHeight + 1);

            g.setColor(5592405);
            g.fillRect(x, y, barWidth, barHeight);

            x++;
            y++;
            barWidth -= 2;

            int b = charge * barHeight >> 10;

            // fades from green to red as the charge grows
            g.setColor(((charge * 255 >> 10) + ((1000 - charge) * 75 >> 10) << 16)
                + (((1000 - charge) * 255 >> 10) + (charge * 75 >> 10) << 8) + (charge * 75 >> 10));
            g.fillRect(x, y + (20 - b) - 1, barWidth, b);
        }
    }
}
