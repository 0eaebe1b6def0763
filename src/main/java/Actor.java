import javax.microedition.lcdui.Graphics;

/**
 * A car or other object on the segment ring of the race.
 *
 * Kinds (type, the constructor argument): 0 player, 1 rival (stands in for the nearest of the
 * virtual opponents), 2 traffic, 3 police car (car record 7), 4 roadside object (tiles 0x4000),
 * 5 helicopter (drawn by drawHelicopter), 6 roadblock. GameCanvas binds policeChaser, roadblockChaser and
 * helicopterChaser to the police car, the roadblock and the helicopter (see bindRivals).
 *
 * Units: a segment is 1024 units (about 1 cm each), speed is m/s * 4096, time is s * 4096; the
 * ticks passed to the update methods are the frame time in that unit.
 */
final class Actor {
    private static final int SEG = 1024;
    // Half length of every collision box, in units.
    private static final int HALF_LENGTH = 220;
    // Half width used when stats[6] is 0.
    private static final int HALF_WIDTH = 90;

    // ---- Shared state ----

    // Gear shown by the HUD; always 1..3 (gearSpeeds[gear - 1] and [gear] are its bounds).
    static int gear = 1;
    // Time left of the player's crash, and time since the player's nitro started.
    static int crashTimer;
    static int boostTimer;
    // Global draw scale (4096 = 1.0): scaleX scales sprites, scaleY heights.
    static int scaleX = 4096;
    static int scaleY = 4096;
    // Race frame counter, for animations.
    static int frameCount;
    // Opponent that the rival stands in for, or the leading opponent while the rival is off.
    static int leaderIndex = -1;
    // Lap of the leading car, at least 1.
    static int currentLap = 1;
    // Per opponent: [0] current and [1] base pace (cruise speed = topSpeed * (60 + pace) / 100).
    static int[][] aiSpeeds = new int[7][2];
    // Per opponent: {position (units from the start of lap 0), speed}.
    static int[][] opponentMotion;
    // Per opponent: {lane}.
    static byte[][] opponentLanes;
    // Final standings, filled by resetAll: raceStandings[place] = {car (0 player, k + 1 opponent k),
    // lead over the player in units}. GameCanvas recreates it on every level load.
    static int[][] raceStandings;
    // resetAll's work arrays: positions by car and car order by place.
    static int[] carPositions;
    static int[] placeOrder;
    // Animation step counts, rebuilt by resetEffects (see frames()).
    static int[] frameTable;
    // Colour sets of the player's car record (read by GameCanvas.loadActor).
    static byte[][] colourTriples;

    // Sprites bound by GameCanvas for the race.
    static Sprite carSprite;   // player's car: animation 1 is the near view, steps lean
    static Sprite driverSprite;  // driver overlay, animations stats[10] / stats[11]
    static Sprite policeSprite;   // police car: animation 0 holds sizes small to large
    static Sprite flameSprite;  // nitro flame, animation 0
    static Sprite particleSprite;   // animation 0 sparks, 1 smoke, 2 rain splash
    static Sprite shadowSprite;    // shadow (sprite 7); its frame is prebuilt in frame slot 5
    static Sprite helicopterSprite;    // helicopter, animation 0
    static Sprite effectSprite;  // rain splash sprite for GameCanvas.drawWeather

    // ---- Identity and car data ----

    int type;
    int subType;           // variant: traffic model, object frame set
    boolean active;        // in the race (moves and collides)
    boolean visible;       // drawn
    boolean standalone;    // the model has no driver overlay
    int topSpeed;
    int recordSpeed;       // the top speed of the car's record; modes 2 and 3 roll in below it
    int acceleration;      // time from standstill to topSpeed (s * 4096); lower is faster
    int[] gearSpeeds;      // gear bounds, speed units
    int[] speedSteps;      // speed bands; acceleration drops in each higher band
    short[] stats;         // [0] handling, [1] brakes (x/4096), [2] max health, [6] half width,
                           // [9] damage dealt on a hard hit, [10]/[11] driver animations
    int health;
    byte variantCount;     // colour variants of the model

    // ---- Position and motion ----

    int segment;           // 0..segmentCount-1
    int segmentPos;        // 0..1023 within the segment
    int lateral;           // from the road centre, + is right
    int height;
    int lap;
    int progress;          // segments done in this lap
    int speed;
    int targetSpeed;
    int sideSpeed;         // steering speed, units per second
    int laneIndex;             // lane index

    // ---- Race state ----

    int state;             // 0 waiting, 2 racing, 3 finished
    int prevState;         // state of the previous update
    int raceState;         // -1 once the race is over (the HUD shows the results)
    int mode;              // 1 after the finish: the car drives itself
    int rank;              // rival: opponents ahead of the player, not counting itself
    boolean crashed;
    int damageStage;             // player damage stage 0..2
    int nitroStage;          // player nitro stage: 0 off, 1 starting, 2 on, 3 above top speed
    int leanStep;         // player lean -2..2
    int offsetX;           // player car shake on screen
    int offsetY;
    boolean bonusActive;   // player: rewards count double (while the nitro burns)

    // ---- Private working state ----

    private boolean contact;  // touching the player (player: touching a road edge)
    private int lastGap;      // distance to the player at the last check, to see passes
    private int timer;        // respawn, flight or lifetime timer
    private int effect;       // roadside object: effect index (frame slot 10 + effect)
    private boolean mirror;
    private int boxPos;       // collision box from prepare()
    private int boxWidth;
    private int screenX;      // projection from projectInSlot()
    private int screenY;
    private int groundY;
    private int scale;

    Actor(int type) {
        this.type = type;
        gearSpeeds = new int[4];
        stats = new short[12];
        visible = type == 0;
    }

    // ---- Lifecycle ----

    /** Clears the car data and places the actor; the caller then reads its record. */
    void setup(int lateral, int segment, int offset, int speed) {
        standalone = active = false;
        topSpeed = acceleration = health = variantCount = 0;
        gearSpeeds = new int[4];
        speedSteps = null;
        place(lateral, segment, offset, speed);
    }

    /** Copies the car data of src; type and position stay. */
    void copyFrom(Actor src) {
        standalone = src.standalone;
        topSpeed = src.topSpeed;
        acceleration = src.acceleration;
        gearSpeeds = new int[src.gearSpeeds.length];
        System.arraycopy(src.gearSpeeds, 0, gearSpeeds, 0, gearSpeeds.length);
        speedSteps = null;
        if (src.speedSteps != null) {
            speedSteps = new int[src.speedSteps.length];
            System.arraycopy(src.speedSteps, 0, speedSteps, 0, speedSteps.length);
        }
        stats = new short[12];
        System.arraycopy(src.stats, 0, stats, 0, Math.min(12, src.stats.length));
        health = src.health;
        variantCount = src.variantCount;
    }

    void release() {
        gearSpeeds = speedSteps = null;
        stats = null;
        active = visible = false;
        if (GameCanvas.currentTarget == this) GameCanvas.currentTarget = null;
        if (GameCanvas.policeChaser == this) GameCanvas.policeChaser = null;
        if (GameCanvas.roadblockChaser == this) GameCanvas.roadblockChaser = null;
        if (GameCanvas.helicopterChaser == this) GameCanvas.helicopterChaser = null;
    }

    // ---- Track position ----

    /**
     * Puts the actor at offset units from the start of segment (negative goes back) on lap 0,
     * standing still at speed, and clears its race state. The player also resets the sky
     * accumulators, trackLength and currentTarget.
     */
    void place(int lateral, int segment, int offset, int speed) {
        this.lateral = lateral;
        this.speed = targetSpeed = speed;
        sideSpeed = lap = 0;
        setPosition(segment * SEG + offset);
        progress = 0;
        state = prevState = raceState = mode = rank = 0;
        crashed = contact = bonusActive = false;
        damageStage = nitroStage = leanStep = offsetX = offsetY = height = timer = lastGap = 0;
        if (stats != null) health = maxHealth();
        if (type == 0) {
            GameCanvas.currentTarget = this;
            GameCanvas.curveTotal = 0;
            GameCanvas.pitchTotal = 0;
            GameCanvas.trackLength = GameCanvas.segmentCount;
            gear = 1;
            laneIndex = nearestLane(lateral);
        }
    }

    /** Places the actor units ahead of target (negative: behind) and puts it in the race. */
    void follow(Actor target, int units) {
        setPosition(target.position() + units);
        speed = targetSpeed = target.speed;
        active = true;
        crashed = contact = false;
        lastGap = units;
        if (type == 1 && leaderIndex < 0) leaderIndex = 0;
    }

    /** Track distance from other to this, laps included; > 0 when this is ahead. */
    int distanceTo(Actor other) {
        return position() - other.position();
    }

    /** Lead over the player: this car's while active, else the leading opponent's. */
    int getLead() {
        if (active) return distanceTo(GameCanvas.player);
        if (opponentMotion == null || leaderIndex < 0 || leaderIndex >= opponentMotion.length
                || opponentMotion[leaderIndex] == null) {
            return 0;
        }
        return opponentMotion[leaderIndex][0] - GameCanvas.player.position();
    }

    /** Moves forward by speed over ticks. */
    void move(int ticks) {
        if (!active) return;
        advance(distance(speed, ticks));
    }

    // Units covered at v in ticks (m/s*4096 times s*4096, times 100 cm, over 2^24).
    private static int distance(int v, int ticks) {
        return (int) ((long) v * ticks * 100 >> 24);
    }

    // Units from the start of lap 0.
    private int position() {
        return (lap * GameCanvas.segmentCount + segment) * SEG + segmentPos;
    }

    private void setPosition(int pos) {
        int lapLength = GameCanvas.segmentCount * SEG;
        if (lapLength <= 0) {
            segment = segmentPos = 0;
            return;
        }
        int l = pos / lapLength;
        if (pos % lapLength < 0) l--;
        int rest = pos - l * lapLength;
        lap = l;
        segment = rest >> 10;
        segmentPos = rest & (SEG - 1);
        progress = segment;
    }

    private void advance(int units) {
        segmentPos += units;
        while (segmentPos >= SEG) {
            segmentPos -= SEG;
            passSegment();
        }
        while (segmentPos < 0) {
            segmentPos += SEG;
            if (--segment < 0) {
                segment = GameCanvas.segmentCount - 1;
                lap--;
            }
            if (progress > 0) progress--;
        }
    }

    // Leaves the current segment. The lap counts up on the wrap to segment 0; the player
    // finishes when that ends lap lapCount.
    private void passSegment() {
        if (type == 0) {
            // sky accumulators: the curve and pitch of the segments passed
            GameCanvas.curveTotal += GameCanvas.segmentDelta[segment];
            GameCanvas.pitchTotal += GameCanvas.segmentAngles[segment];
        }
        progress++;
        if (++segment >= GameCanvas.segmentCount) {
            segment = 0;
            progress = 0;
            lap++;
            // the rolling start of modes 2 and 3 ends on the line: the car gets its own top speed
            if (type == 0 && lap == 0) topSpeed = recordSpeed;
            // the banner announces the final lap
            if (type == 0 && lap == GameCanvas.lapCount) GameCanvas.showBanner(263);
            if (type == 0 && lap > GameCanvas.lapCount && state != 3) {
                state = 3;
                GameCanvas.finishRace();
            }
        }
        if (type == 0 && progress > 0 && progress % 50 == 0) {
            // distance-left message (handleEvent shows it before lap 2 only)
            GameCanvas.handleEvent(15);
        }
    }

    // ---- Road helpers ----

    private static int laneCentre(int k) {
        return GameCanvas.cellOffset + k * GameCanvas.cellStep;
    }

    private static int nearestLane(int lat) {
        int best = 0;
        for (int k = 1; k < GameCanvas.layerCount; k++) {
            if (Math.abs(laneCentre(k) - lat) < Math.abs(laneCentre(best) - lat)) best = k;
        }
        return best;
    }

    // The i-th lane in use (layerMask), counting round; the middle lane if none is marked.
    private static int openLane(int i) {
        int n = GameCanvas.layerCount;
        int used = 0;
        for (int k = 0; k < n; k++) {
            if ((GameCanvas.layerMask >> k & 1) != 0) used++;
        }
        if (used == 0) return n / 2;
        i %= used;
        for (int k = 0; k < n; k++) {
            if ((GameCanvas.layerMask >> k & 1) != 0 && i-- == 0) return k;
        }
        return 0;
    }

    // The lane in use farthest from lat.
    private static int farLane(int lat) {
        int best = openLane(0);
        for (int k = 0; k < GameCanvas.layerCount; k++) {
            if ((GameCanvas.layerMask >> k & 1) != 0
                    && Math.abs(laneCentre(k) - lat) > Math.abs(laneCentre(best) - lat)) {
                best = k;
            }
        }
        return best;
    }

    private int halfWidth() {
        return stats != null && stats[6] > 0 ? stats[6] : HALF_WIDTH;
    }

    private int maxHealth() {
        return stats[2] > 0 ? stats[2] : 1000;
    }

    // Keeps lateral inside the open road of this segment (flags bits 2-3 / 4-5 close lanes on
    // the left / right). Returns true when an edge was touched.
    private boolean clampLateral() {
        int w = halfWidth();
        int flags = GameCanvas.segmentFlags[segment];
        int lo = -GameCanvas.roadHalfWidth + (flags >> 2 & 3) * GameCanvas.cellStep + w;
        int hi = GameCanvas.roadHalfWidth - (flags >> 4 & 3) * GameCanvas.cellStep - w;
        if (lo > hi) lo = hi = (lo + hi) / 2;
        if (lateral < lo) {
            lateral = lo;
            return true;
        }
        if (lateral > hi) {
            lateral = hi;
            return true;
        }
        return false;
    }

    // Speed gained over ticks at full throttle; smaller in each higher speedSteps band.
    private int accelStep(int ticks) {
        int time = acceleration > 0 ? acceleration : 8 * 4096;
        int gain = (int) ((long) topSpeed * ticks / time);
        if (speedSteps != null && speedSteps.length > 1) {
            int n = speedSteps.length;
            int band = 0;
            for (int i = 1; i < n; i++) {
                if (speed >= speedSteps[i]) band = i;
            }
            gain = gain * (n - band) / n;
        }
        return gain > 0 ? gain : 1;
    }

    // Eases speed toward want (AI cars).
    private void approach(int want, int ticks) {
        targetSpeed = want;
        if (speed < want) {
            speed = Math.min(want, speed + accelStep(ticks));
        } else {
            speed = Math.max(want, speed - (int) ((long) topSpeed * ticks >> 13));
        }
    }

    private void steerTo(int target, int rate, int ticks) {
        int step = rate * ticks >> 12;
        lateral = lateral < target ? Math.min(target, lateral + step) : Math.max(target, lateral - step);
    }

    // The gear whose bounds hold v, skipping gears with equal bounds.
    private int gearFor(int v) {
        int found = 1;
        for (int g = 1; g <= 3; g++) {
            if (gearSpeeds[g] == gearSpeeds[g - 1]) continue;
            found = g;
            if (v < gearSpeeds[g]) break;
        }
        return found;
    }

    // ---- Player ----

    /**
     * Player input and physics. Throttle is automatic toward topSpeed; LEFT/4 and RIGHT/6 steer,
     * DOWN/8 brakes, UP/2/FIRE fires the nitro held in GameCanvas.nitroLevel (0..4096).
     */
    void updateDriver(int ticks) {
        prevState = state;
        if (state == 0) state = 2;
        frameCount++;
        byte[] k = GameCanvas.keyStates;
        boolean keys = mode == 0 && state == 2 && !crashed;
        boolean left = keys && (k[13] > 0 || k[5] > 0);
        boolean right = keys && (k[14] > 0 || k[7] > 0);
        boolean brake = keys && (k[12] > 0 || k[9] > 0);
        boolean fire = keys && (k[11] > 0 || k[3] > 0 || k[15] > 0);

        if (crashed) {
            crashTimer -= ticks;
            offsetX = (frameCount & 2) != 0 ? 3 : -3;
            if (crashTimer <= 0) {
                crashTimer = damageStage = offsetX = 0;
                crashed = false;
                health = maxHealth();
            }
        }

        // Nitro: needs a quarter tank to start; a full tank burns in 3 s.
        if (fire && nitroStage == 0 && GameCanvas.nitroLevel >= 1024) {
            nitroStage = 1;
            boostTimer = 0;
        }
        if (nitroStage > 0) {
            boostTimer += ticks;
            GameCanvas.nitroLevel -= ticks / 3;
            if (GameCanvas.nitroLevel <= 0 || brake || crashed || mode != 0) {
                if (GameCanvas.nitroLevel < 0) GameCanvas.nitroLevel = 0;
                nitroStage = boostTimer = 0;
            } else {
                nitroStage = boostTimer < 1024 ? 1 : speed > topSpeed ? 3 : 2;
            }
        }
        bonusActive = nitroStage > 0;
        offsetY = nitroStage > 1 ? frameCount & 1 : 0;

        // speed
        int top = topSpeed;
        if (crashed || brake) {
            top = 0;
        } else if (mode != 0) {
            top = topSpeed >> 1;
        } else if (nitroStage > 0) {
            top += topSpeed >> 2;
        }
        targetSpeed = top;
        if (speed < top) {
            speed = Math.min(top, speed + accelStep(ticks) * (nitroStage > 0 ? 2 : 1));
        } else if (speed > top) {
            // per 2 s: the whole top speed when crashed, more with good brakes, a quarter coasting
            int rate = crashed ? topSpeed : brake ? topSpeed + (int) ((long) topSpeed * stats[1] >> 12) : topSpeed >> 2;
            speed = Math.max(top, speed - (int) ((long) rate * ticks >> 13));
        }
        gear = gearFor(speed);

        // steering, weaker below 10 m/s; after the finish the car keeps its lane
        int steer = 600 + (600 * stats[0] >> 12);
        if (speed < 40960) steer = steer * speed / 40960;
        int want = left ? -steer : right ? steer : 0;
        if (mode != 0) want = Math.max(-steer, Math.min(steer, (laneCentre(laneIndex) - lateral) * 2));
        sideSpeed += (want - sideSpeed) * Math.min(ticks * 8, 4096) >> 12;
        leanStep = steer > 0 ? Math.max(-2, Math.min(2, sideSpeed * 2 / steer)) : 0;
        // a curve pushes the car outward with speed (positive delta bends the road to the left)
        int drift = GameCanvas.segmentDelta[segment] * (speed >> 12) >> 3;
        lateral += (sideSpeed + drift) * ticks >> 12;
        if (mode == 0) laneIndex = nearestLane(lateral);

        boolean edge = clampLateral();
        if (edge) {
            sideSpeed = 0;
            speed -= (int) ((long) speed * ticks >> 14);
            if (!contact && speed > 40960) {
                byte wall = GameCanvas.collisionMap[segment];
                if ((wall & 0xc0) == 0xc0) {
                    GameCanvas.handleEvent(2);
                } else if ((wall & 16) != 0) {
                    GameCanvas.handleEvent(6);
                }
            }
        }
        contact = edge;
    }

    // Damages the player; zero health crashes it.
    private void hurt(int damage, int shake) {
        health -= damage;
        int max = maxHealth();
        damageStage = health * 3 <= max ? 2 : health * 3 <= 2 * max ? 1 : 0;
        GameCanvas.startShake(2048, shake, shake, 1);
        if (health <= 0) crash();
    }

    private void crash() {
        crashed = true;
        crashTimer = 8192;
        nitroStage = boostTimer = 0;
        bonusActive = false;
    }

    // ---- Rival and virtual opponents ----

    private static int opponents() {
        return GameCanvas.gameMode == 5 ? 1 : 7;
    }

    // Cruise speed of opponent k at pos: its pace, slower in curves.
    private int cruise(int k, int pos) {
        int v = topSpeed / 100 * (60 + aiSpeeds[k][0]);
        int s = (pos >> 10) % GameCanvas.segmentCount;
        if (s < 0) s += GameCanvas.segmentCount;
        return v - v / 1024 * Math.abs(GameCanvas.segmentDelta[s]) * 3;
    }

    /**
     * Runs the opponents (rivalActor only, every frame). Opponents far from the player move
     * as positions in opponentMotion; this car stands in for the nearest one in view. Also sets
     * rank, leaderIndex and currentLap.
     */
    void updateRival(int ticks) {
        Actor p = GameCanvas.player;
        if (opponentMotion == null || opponentMotion[0] == null) initRivals();
        int n = opponents();
        int playerPos = p.position();
        boolean standIn = active && leaderIndex >= 0;
        for (int k = 0; k < n; k++) {
            int[] c = opponentMotion[k];
            if (standIn && k == leaderIndex) {
                c[0] = position();
                c[1] = speed;
                continue;
            }
            if (p.state < 2) continue;
            int gap = c[0] - playerPos;
            // a little rubber band
            aiSpeeds[k][0] = aiSpeeds[k][1] + (gap < -8 * SEG ? 5 : gap > 8 * SEG ? -5 : 0);
            c[1] = cruise(k, c[0]);
            c[0] += distance(c[1], ticks);
        }

        if (standIn) {
            drive(ticks);
            int gap = distanceTo(p);
            if (gap > 9 * SEG || gap < -3 * SEG) {
                opponentMotion[leaderIndex][0] = position();
                opponentMotion[leaderIndex][1] = speed;
                active = visible = false;
                leaderIndex = -1;
            }
        } else if (GameCanvas.gameMode != 5 || state == 2) {
            // take over the nearest opponent in view, not too close to the player
            int pick = -1;
            int best = Integer.MAX_VALUE;
            for (int k = 0; k < n; k++) {
                int gap = opponentMotion[k][0] - playerPos;
                if ((gap >= 600 && gap <= 7 * SEG || gap >= -2 * SEG && gap <= -SEG) && Math.abs(gap) < best) {
                    best = Math.abs(gap);
                    pick = k;
                }
            }
            if (pick >= 0) {
                leaderIndex = pick;
                setPosition(opponentMotion[pick][0]);
                speed = targetSpeed = opponentMotion[pick][1];
                laneIndex = opponentLanes[pick][0];
                lateral = laneCentre(laneIndex);
                active = visible = true;
                state = 2;
                crashed = contact = false;
                lastGap = distanceTo(p);
            }
        }

        int ahead = 0;
        int best = Integer.MIN_VALUE;
        int leader = -1;
        for (int k = 0; k < n; k++) {
            boolean self = active && k == leaderIndex;
            int pos = self ? position() : opponentMotion[k][0];
            if (!self && pos > playerPos) ahead++;
            if (pos > best) {
                best = pos;
                leader = k;
            }
        }
        rank = ahead;
        if (!active) leaderIndex = leader;
        int lapLength = GameCanvas.segmentCount * SEG;
        int leaderLap = best / lapLength - (best % lapLength < 0 ? 1 : 0);
        currentLap = Math.max(1, Math.max(p.lap, leaderLap));
    }

    // Drives the stand-in: pace of its opponent, own lane, out of the player's way.
    private void drive(int ticks) {
        Actor p = GameCanvas.player;
        int lane = opponentLanes[leaderIndex][0];
        int gap = distanceTo(p);
        if (gap < 0 && gap > -3 * SEG
                && Math.abs(p.lateral - laneCentre(lane)) < halfWidth() + p.halfWidth()) {
            lane = farLane(p.lateral);
            opponentLanes[leaderIndex][0] = (byte) lane;
        }
        laneIndex = lane;
        approach(cruise(leaderIndex, position()), ticks);
        steerTo(laneCentre(lane), 400, ticks);
        clampLateral();
    }

    // ---- Other kinds ----

    /** Traffic: appears ahead in a lane, drives slowly, leaves once far from the player. */
    void updateTraffic(int ticks) {
        Actor p = GameCanvas.player;
        if (!active) {
            timer -= ticks;
            if (timer > 0 || p.state != 2 || p.mode != 0) return;
            laneIndex = openLane(Resources.random(0, 7));
            follow(p, Resources.random(6, 8) * SEG);
            lateral = laneCentre(laneIndex);
            speed = targetSpeed = p.topSpeed / 100 * Resources.random(35, 55);
            // 0 is the pursuit's target (event 20); traffic keeps two variants without it
            subType = Resources.random(1, 2);
            visible = true;
            return;
        }
        int gap = distanceTo(p);
        if (gap < -2 * SEG || gap > 14 * SEG) {
            active = visible = false;
            timer = Resources.random(1, 4) * 4096;
            return;
        }
        // recover from a push
        if (speed < targetSpeed) speed = Math.min(targetSpeed, speed + (int) ((long) targetSpeed * ticks >> 14));
        if (speed > targetSpeed) speed = Math.max(targetSpeed, speed - (int) ((long) targetSpeed * ticks >> 14));
        steerTo(laneCentre(laneIndex), 300, ticks);
    }

    /** Police car (policeChaser): chases the player and tries to block it; gives up when far. */
    void updatePolice(int ticks) {
        if (!active) return;
        Actor p = GameCanvas.player;
        int gap = distanceTo(p);
        if (gap < -12 * SEG || gap > 12 * SEG) {
            active = visible = false;
            return;
        }
        int want = gap < -600 ? topSpeed + (topSpeed >> 3) : gap > 600 ? p.speed - (p.speed >> 3) : p.speed;
        approach(Math.max(0, want), ticks);
        steerTo(p.lateral, 500, ticks);
        clampLateral();
    }

    /** Roadblock (roadblockChaser): stands still; driving into it crashes the player. */
    void updateRoadblock(int ticks) {
        if (!active) return;
        Actor p = GameCanvas.player;
        int gap = distanceTo(p);
        if (gap < -2 * SEG) {
            active = visible = false;
            return;
        }
        if (!p.crashed && !contact && Math.abs(gap) < 2 * HALF_LENGTH
                && Math.abs(lateral - p.lateral) < halfWidth() + p.halfWidth()) {
            contact = true;
            GameCanvas.handleEvent(18);
            p.speed = 0;
            p.crash();
            GameCanvas.startShake(4096, 8, 8, 1);
        }
    }

    /** Helicopter (helicopterChaser): hovers ahead of the player for 30 s. */
    void updateHelicopter(int ticks) {
        if (!active) return;
        timer -= ticks;
        if (timer <= 0) {
            active = visible = false;
            return;
        }
        Actor p = GameCanvas.player;
        int t = frameCount & 63;
        segment = (p.segment + 2) % GameCanvas.segmentCount;
        segmentPos = 512;
        lateral = p.lateral + (t < 32 ? t : 63 - t) * 20 - 320;
        height = 900 + ((frameCount & 8) != 0 ? 20 : 0);
    }

    /**
     * Roadside object (tiles with top nibble 4): takes the next such tile within 7 segments of
     * the player, flies off when hit, and frees itself once the player is past.
     */
    void updateRoadside(int ticks) {
        Actor p = GameCanvas.player;
        if (active) {
            if (contact && visible) {
                timer -= ticks;
                lateral += sideSpeed * ticks >> 12;
                height += 1200 * ticks >> 12;
                if (timer <= 0) visible = false;
            }
            int gap = distanceTo(p);
            // a speed trap (event 5) counts when passed
            if (eventOf() == 5 && lastGap > 0 && gap <= 0) GameCanvas.handleEvent(5);
            lastGap = gap;
            if (gap < -SEG) {
                active = visible = false;
            }
            return;
        }
        int w = GameCanvas.segmentCount;
        for (int i = 1; i <= 7; i++) {
            int s = (p.segment + i) % w;
            int flag = GameCanvas.tileFlags[s];
            if ((flag & 0xf000) != 0x4000 || heldByOther(s)) continue;
            int obj = flag & 2047;
            int e = GameCanvas.effectBytes[obj] & 255;
            if (GameCanvas.effectSprites == null || e >= GameCanvas.effectSprites.length || GameCanvas.effectSprites[e] == null) {
                continue;
            }
            effect = e;
            subType = GameCanvas.effectSprites[e][1];
            mirror = (flag & 2048) != 0;
            follow(p, i * SEG + 512 - p.segmentPos);
            speed = targetSpeed = 0;
            lateral = GameCanvas.objectLaterals[obj];
            height = GameCanvas.effectOffsets[e];
            visible = true;
            return;
        }
    }

    private boolean heldByOther(int s) {
        Actor[] list = GameCanvas.entities;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != this && list[i].active && list[i].segment == s) return true;
        }
        return false;
    }

    // Event of a roadside object: effectValues[effect] if it is an event id, else 0.
    private int eventOf() {
        int v = GameCanvas.effectValues[effect];
        return v >= 0 && v <= 20 ? v : 0;
    }

    // ---- Spawns and race-wide resets ----

    private static void bindRivals() {
        GameCanvas.policeChaser = GameCanvas.policeActor;
        GameCanvas.roadblockChaser = GameCanvas.roadblockActor;
        GameCanvas.helicopterChaser = GameCanvas.helicopterActor;
    }

    /** Seeds the opponents on the grid ahead of the player (after aiSpeeds is set). */
    static void initRivals() {
        bindRivals();
        Actor p = GameCanvas.player;
        int n = opponents();
        if (opponentMotion == null) opponentMotion = new int[7][];
        if (opponentLanes == null) opponentLanes = new byte[7][];
        int start = p != null ? p.position() : 0;
        for (int i = 0; i < n; i++) {
            // the fast ones at the front, the player last
            opponentMotion[i] = new int[] {start + (n - i) * 300, 0};
            opponentLanes[i] = new byte[] {(byte) openLane(i)};
        }
        leaderIndex = -1;
        currentLap = 1;
        Actor r = GameCanvas.rivalActor;
        if (r != null) {
            r.active = r.visible = false;
            r.state = GameCanvas.gameMode == 5 ? 0 : 2;
            r.rank = n;
        }
        if (GameCanvas.trafficActor != null) GameCanvas.trafficActor.timer = 2 * 4096;
    }

    /** Police car: joins 3 segments behind the player. */
    static void spawnPolice() {
        bindRivals();
        Actor a = GameCanvas.policeChaser;
        Actor p = GameCanvas.player;
        if (a == null || p == null || a.active) return;
        a.follow(p, -3 * SEG);
        a.lateral = p.lateral + (p.lateral > 0 ? -300 : 300);
        a.clampLateral();
        a.state = 2;
        a.visible = true;
    }

    /** Roadblock: 8 segments ahead, in the player's lane. */
    static void spawnRoadblock() {
        bindRivals();
        Actor a = GameCanvas.roadblockChaser;
        Actor p = GameCanvas.player;
        if (a == null || p == null || a.active) return;
        a.follow(p, 8 * SEG);
        a.speed = a.targetSpeed = 0;
        a.lateral = laneCentre(p.laneIndex);
        a.visible = true;
    }

    /** Helicopter: 30 s over the road ahead. */
    static void spawnHelicopter() {
        bindRivals();
        Actor a = GameCanvas.helicopterChaser;
        if (a == null || a.active) return;
        a.active = a.visible = true;
        a.timer = 30 * 4096;
    }

    /** Per race: binds effectSprite and the animation counts, clears the player's effects. */
    static void resetEffects() {
        effectSprite = particleSprite;
        frameTable = new int[8];
        Actor p = GameCanvas.player;
        frameTable[0] = count(carSprite, 1);
        if (p != null && p.stats != null) {
            frameTable[1] = count(driverSprite, p.stats[10]);
            frameTable[2] = count(driverSprite, p.stats[11]);
        }
        frameTable[3] = count(flameSprite, 0);
        frameTable[4] = count(particleSprite, 0);
        frameTable[5] = count(particleSprite, 1);
        frameTable[6] = count(helicopterSprite, 0);
        frameTable[7] = count(policeSprite, 0);
        gear = 1;
        if (p != null) {
            p.nitroStage = p.leanStep = p.offsetX = p.offsetY = 0;
            p.bonusActive = false;
        }
    }

    /**
     * Ends the race for every actor (GameCanvas.finishRace): the player's effects stop and its
     * raceState becomes -1, the chasers leave, and the standings go to raceStandings.
     */
    static void resetAll() {
        crashTimer = boostTimer = 0;
        Actor p = GameCanvas.player;
        if (p == null) return;
        p.raceState = -1;
        p.nitroStage = p.offsetX = p.offsetY = 0;
        p.bonusActive = p.crashed = false;
        Actor[] chasers = {GameCanvas.policeChaser, GameCanvas.roadblockChaser, GameCanvas.helicopterChaser};
        for (int i = 0; i < 3; i++) {
            if (chasers[i] != null) chasers[i].active = chasers[i].visible = false;
        }
        int n = opponentMotion == null || opponentMotion[0] == null ? 0 : opponents();
        Actor r = GameCanvas.rivalActor;
        carPositions = new int[n + 1];
        placeOrder = new int[n + 1];
        carPositions[0] = p.position();
        for (int k = 0; k < n; k++) {
            carPositions[k + 1] = r != null && r.active && k == leaderIndex ? r.position() : opponentMotion[k][0];
            placeOrder[k + 1] = k + 1;
        }
        // insertion sort, leader first; the player goes before an opponent at the same position
        for (int i = 1; i <= n; i++) {
            int car = placeOrder[i];
            int j = i;
            while (j > 0 && carPositions[placeOrder[j - 1]] < carPositions[car]) {
                placeOrder[j] = placeOrder[j - 1];
                j--;
            }
            placeOrder[j] = car;
        }
        if (raceStandings == null || raceStandings.length < n + 1) raceStandings = new int[8][];
        for (int i = 0; i <= n; i++) {
            if (raceStandings[i] == null) raceStandings[i] = new int[2];
            raceStandings[i][0] = placeOrder[i];
            raceStandings[i][1] = carPositions[placeOrder[i]] - carPositions[0];
        }
    }

    // ---- Collision ----

    /** This frame's collision box (position and half width). */
    void prepare() {
        boxPos = position();
        boxWidth = halfWidth();
    }

    /**
     * Tests this actor against the player (prepared first) and responds: a roadside object is
     * knocked away, cars push apart. On a new contact it reports GameCanvas.onCollision(this,
     * kind): kind 0 hard hit, 1 / 2 side contact with this on the left / right, 3 bump along the
     * road. Passing traffic closely raises event 3, overtaking the rival event 4.
     */
    void collide() {
        // the game prepares only the cars
        if (type == 2 || type == 4) prepare();
        Actor p = GameCanvas.player;
        if (!active || !visible) return;
        int gap = boxPos - p.boxPos;
        int dx = lateral - p.lateral;
        int widths = boxWidth + p.boxWidth;
        boolean hit = Math.abs(gap) < 2 * HALF_LENGTH && Math.abs(dx) < widths;
        if (type != 4) {
            if (!hit && !contact && lastGap > 0 && gap <= 0) {
                if (type == 1) {
                    GameCanvas.handleEvent(4);
                } else if (type == 2 && Math.abs(dx) < widths + 150) {
                    GameCanvas.handleEvent(3);
                }
            }
            lastGap = gap;
        }
        if (!hit) {
            if (type != 4) contact = false;
            return;
        }
        if (type == 4) {
            knock(p);
            return;
        }
        // closing speed, > 0 while the two still close in
        int closing = gap >= 0 ? p.speed - speed : speed - p.speed;
        int kind;
        if (Math.abs(dx) * 2 < widths) {
            kind = closing > 34133 ? 0 : 3;
        } else {
            kind = dx < 0 ? 1 : 2;
        }
        respond(p, gap, dx, kind);
        if (!contact) {
            contact = true;
            GameCanvas.onCollision(this, kind);
            p.hurt(kind == 0 ? stats[9] : stats[9] >> 2, kind == 0 ? 6 : 2);
        }
    }

    private void respond(Actor p, int gap, int dx, int kind) {
        if (kind == 1 || kind == 2) {
            int side = dx < 0 ? -1 : 1;
            int push = (boxWidth + p.boxWidth - Math.abs(dx)) / 2 + 1;
            lateral += side * push;
            p.lateral -= side * push;
            p.sideSpeed = -side * 400;
            p.speed -= p.speed >> 5;
        } else {
            // share the speed (a hard hit loses a quarter) and move this car clear
            int v = (speed + p.speed) >> 1;
            if (kind == 0) v -= v >> 2;
            int clear = 2 * HALF_LENGTH - Math.abs(gap) + 1;
            if (gap >= 0) {
                p.speed = Math.min(p.speed, v);
                speed = Math.max(speed, v);
                advance(clear);
            } else {
                p.speed = Math.max(p.speed, v);
                speed = Math.min(speed, v);
                advance(-clear);
            }
        }
        clampLateral();
        p.clampLateral();
    }

    // A roadside object hit by the player.
    private void knock(Actor p) {
        if (contact) return;
        contact = true;
        timer = 4096;
        sideSpeed = lateral >= p.lateral ? 800 : -800;
        GameCanvas.onCollision(this, 0);
        int event = eventOf();
        if (GameCanvas.gameMode != 4 && event != 5) GameCanvas.handleEvent(event);
        p.speed -= p.speed >> 3;
        GameCanvas.startShake(1024, 3, 3, 1);
    }

    // ---- Drawing ----

    /**
     * Projects this actor in depth slot `slot` as projectSegments laid it out (slot start
     * slotX/slotZ/slotY, direction slotDirX/slotDirZ/slotDirY per 4096, d = segmentPos).
     * False unless it lies beyond the near plane in a projected slot.
     */
    boolean projectInSlot(int slot) {
        if (GameCanvas.slotScale[slot] == 0) return false;
        int d = segmentPos;
        int z = GameCanvas.slotZ[slot] + (GameCanvas.slotDirZ[slot] * d >> 12);
        if (z <= GameCanvas.NEAR_CLIP_DEPTH) return false;
        int x = GameCanvas.slotX[slot] + (GameCanvas.slotDirX[slot] * d >> 12) + lateral;
        int y = GameCanvas.slotY[slot] + (GameCanvas.slotDirY[slot] * d >> 12);
        int focal = GameCanvas.focalLength;
        screenX = 120 + x * focal / z;
        groundY = GameCanvas.horizonY - y * focal / z;
        screenY = GameCanvas.horizonY - (y + (height * scaleY >> 12)) * focal / z;
        scale = Math.min(4096, ((640 + GameCanvas.extraCameraDistance) << 12) / z) * scaleX >> 12;
        if (scale < 1) scale = 1;
        return true;
    }

    /** Draws the actor at the point projectInSlot() projected. */
    void draw() {
        switch (type) {
            case 0:
                drawPlayer();
                break;
            case 1:
                // slot 1 holds the near, full-size view with the driver
                GameCanvas.drawSpriteFrame(scale >= 4096 ? 1 : 0, scale, screenX, screenY, 0);
                break;
            case 2:
                GameCanvas.drawSpriteFrame(2 + (subType & 1), scale, screenX, screenY, 0);
                break;
            case 3:
                paint(policeSprite, 0, frames(7), (frames(7) * scale - 1) >> 12, screenX, screenY);
                break;
            case 4:
                short[] h = GameCanvas.contactSprites != null && effect < GameCanvas.contactSprites.length
                        ? GameCanvas.contactSprites[effect] : null;
                if (contact && h != null && GameCanvas.sprites[h[0]] != null) {
                    GameCanvas.sprites[h[0]].paintSpriteAt(GameCanvas.graphics, h[1], screenX, screenY, 0);
                } else {
                    GameCanvas.drawSpriteFrame(10 + effect, scale, screenX, screenY, mirror ? 1 : 0);
                }
                break;
            case 6:
                GameCanvas.drawSpriteFrame(4, scale, screenX, screenY, 0);
                break;
            default:
                break;
        }
    }

    // Flame, driver, car (leaning), then smoke or sparks.
    private void drawPlayer() {
        // The camera follows 640 units behind, so close that the car's own point projects below
        // the view: the car stands on the view's bottom edge, where the HUD begins.
        int x = screenX + offsetX;
        int y = Math.min(screenY, GameCanvas.GAME_AREA_BOTTOM) + offsetY;
        if (nitroStage > 0) paint(flameSprite, 0, frames(3), loop(frames(3)), x, y);
        if (!standalone) {
            boolean alt = crashed || mode != 0;
            int n = frames(alt ? 2 : 1);
            paint(driverSprite, alt ? stats[11] : stats[10], n, loop(n), x, y);
        }
        paint(carSprite, 1, frames(0), frames(0) / 2 + leanStep, x, y);
        if (crashed) {
            paint(particleSprite, 1, frames(5), loop(frames(5)), x, y);
        } else if (contact) {
            paint(particleSprite, 0, frames(4), loop(frames(4)), x, y);
        }
    }

    /** Shadow pass (player and roadside objects), before the slot's actors are drawn. */
    void drawShadow() {
        if (type == 4 && contact) return;
        GameCanvas.drawSpriteFrame(5, scale, screenX + (GameCanvas.shadowX * scale >> 12),
                groundY + (GameCanvas.shadowY * scale >> 12), 0);
    }

    /** Helicopter: drawn in depth slot 2 while visible. */
    void drawHelicopter() {
        if (projectInSlot(2)) paint(helicopterSprite, 0, frames(6), loop(frames(6)), screenX, screenY);
    }

    /**
     * Draws step `step` of animation 1 of s at x, y, revealed from the right by progress out of
     * total - 2048 (drawFinishScreen passes its timeline minus 2048 and the end of the slide).
     */
    static void drawReveal(Sprite s, int step, int x, int y, int progress, int total) {
        int span = total - 2048;
        if (s == null || span <= 0) return;
        int width = GameCanvas.SCREEN_WIDTH * Math.max(0, Math.min(progress, span)) / span;
        Graphics g = GameCanvas.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(GameCanvas.SCREEN_WIDTH - width - GameCanvas.camX, -GameCanvas.camY, width, 320);
        s.paintFrame(g, 1, step, x, y, 0);
        g.setClip(cx, cy, cw, ch);
    }

    private static int frames(int i) {
        return frameTable == null ? 0 : frameTable[i];
    }

    private static int loop(int n) {
        return n > 0 ? frameCount % n : 0;
    }

    // Step count of an animation, 0 when the sprite or animation is missing.
    private static int count(Sprite s, int anim) {
        if (s == null || anim < 0) return 0;
        try {
            return s.getModuleType(anim);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Paints step (clamped to 0..n-1) of animation anim; nothing when n is 0.
    private static void paint(Sprite s, int anim, int n, int step, int x, int y) {
        if (s == null || n <= 0) return;
        s.paintFrame(GameCanvas.graphics, anim, Math.max(0, Math.min(n - 1, step)), x, y, 0);
    }
}
