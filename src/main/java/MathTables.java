/**
 * Simulates and draws a two-wheeled rider as six linked points in 16.16 fixed point, where 65536
 * stands for 1.0. Each advance call runs one frame: updateSteering turns the held inputs into
 * drive, braking, weight shifts and pushes, then settle integrates the points in sub-steps,
 * probing the level through LevelManager and shortening or correcting a step on contact, and
 * advance reports crash, start, finish or a run that is over. The code uses slots 0 to 5 of each
 * point's movers array: 0 and 1 swap as current and next state, 2 to 4 hold integration scratch,
 * and 5 is a snapshot that saveState fills and restoreState copies into anchors. Drawing, the
 * camera and getFloor read only anchors, so restoreState must run before them to show the latest
 * saved step. The league and mode tuning lives in static fields shared by every instance, and
 * resetState(true) must follow a tuning change to rebuild the masses and springs.
 */
public
class MathTables {
    /**
     * Length of one advance call in time units; setMode sets 1310 and settle splits it into
     * sub-steps.
     */
    public static int frameTime;
    /**
     * computeForces divides gravity by each point's mass field and copyState multiplies it back,
     * so every point gains the same downward velocity of gravity times the step, whatever its
     * mass.
     */
    public static int gravity;
    /**
     * Multiplies wheel spin into an opposing spin force in computeForces; setMode sets it to 0.
     */
    public static int spinFriction;
    /**
     * Contact coefficients read by resolveCollision: baseStiffness keeps part of the wheel spin,
     * baseDamping feeds sliding speed back into spin, baseFriction feeds spin into sliding speed,
     * rearStiffness is the share of tangential velocity kept and frontStiffness the share of
     * normal velocity that bounces back.
     */
    public static int baseStiffness;
    public static int baseDamping;
    public static int baseFriction;
    public static int rearStiffness;
    public static int frontStiffness;
    /**
     * Every mass field holds scale divided by the point's mass; all leagues set 20.0.
     */
    public static int scale;
    /**
     * initBodies copies linkStiffness into each link's x and linkDamping into its offset, then
     * rescales a few links.
     */
    public static int linkStiffness;
    public static int linkDamping;
    /**
     * Indexed by a point's kind (0, 1 or 2). resolveCollision uses it as the point's contact size,
     * checkCollisions widens the level window by entry 0, and draw uses entry 0 as the sector
     * radius.
     */
    public static int[] strengths;
    /**
     * Bound for the spin of point 2, clamped to plus or minus this value on every computeForces
     * pass.
     */
    public static int maxSpin;
    /**
     * Share of the drive value velocity lost on each computeForces pass.
     */
    public static int driveDecay;
    /**
     * maxSpeed bounds how negative the drive gets; accelFactor is the amount added per
     * accelerating frame.
     */
    public static int maxSpeed;
    public static int accelFactor;
    public static int brakeDecay;
    /**
     * Subtracted from the grip coefficients when a braking wheel point is nearly still; see
     * resolveCollision.
     */
    public static int tractionLoss;
    /**
     * Size of the steering pushes before the lean fade is applied.
     */
    public static int steerGain;
    /**
     * Slot holding the current state; nextIndex is always the other of 0 and 1, since they start
     * apart and settle swaps both together after each accepted sub-step.
     */
    private int curIndex = 0;
    private int nextIndex = 1;
    /**
     * Point that checkCollisions last found touching, read by resolveCollision. It starts at -1,
     * so resolveCollision may only run after a contact report.
     */
    private int lastContact = -1;
    /**
     * The six simulated points. initBodies places point 0 at the origin, points 1 and 2 at x ±3.5,
     * points 3 and 4 at (±2, 3) and point 5 at (0, 5).
     */
    public Wheel[] wheels;
    /**
     * Ten springs stored as Mover objects: x is the stiffness, y the rest length and offset the
     * damping.
     */
    private Mover[] links;
    /**
     * Drive value written into the force of point 2 on each computeForces pass; accelerating makes
     * it more negative and braking sets it to 0.
     */
    private int velocity;
    private LevelManager levelManager;
    /**
     * Contact vector copied from levelManager.resultX and resultY after each probe;
     * resolveCollision normalises it in place.
     */
    private int contactX;
    private int contactY;
    /**
     * Set by settle when points 1 and 2 get too close or too far apart. It drops the four springs
     * attached to points 1 and 2, stops updateSteering and changes what draw shows.
     */
    private boolean crashed;
    /**
     * Set when point 5 reports any contact; advance then returns RESULT_DONE.
     */
    private boolean outOfBounds;
    /**
     * Pose value from 0 to 65536 with 32768 as neutral. updateSteering moves it and drawBody
     * morphs the rider shape from it.
     */
    private int steering = 32768;
    private final int timeStep = 3276;
    /**
     * Signed relative speed of point 5, written by computeForces and used by updateSteering to
     * fade the steering push.
     */
    private int lean;
    /**
     * While true both input methods ignore their calls and updateSteering sets the turn and
     * accelerate flags from the frame's tilt.
     */
    public boolean frozen;
    /**
     * Render copies of the snapshot slot, written only by restoreState and read by draw, getPosX,
     * getPosY and getFloor.
     */
    Mover[] anchors;
    /**
     * settle integrates only when mode is 1.
     */
    public int mode;
    /**
     * boldRider and bareBike select how draw shows the rider and body; they are packed as bits by
     * getFlags and setFlags.
     */
    public boolean boldRider;
    public boolean bareBike;
    /**
     * Derived from the signs of inputLevel and inputTurn, so at most one of accelerating and
     * braking, and one of the two turns, is true.
     */
    private boolean accelerating;
    private boolean braking;
    private boolean turningLeft;
    private boolean turningRight;
    public static final int STEER_NONE = 0;
    public static final int STEER_LEFT = 1;
    public static final int STEER_RIGHT = 2;
    public static final int GEAR_NONE = 0;
    public static final int GEAR_LOW = 1;
    public static final int GEAR_MID = 2;
    public static final int GEAR_HIGH = 3;
    public static int league;
    /**
     * Bit flags combined in the argument of updateInputCounts and releaseInput.
     */
    public static final int INPUT_ACCEL = 1;
    public static final int INPUT_BRAKE = 2;
    public static final int INPUT_LEFT = 4;
    public static final int INPUT_RIGHT = 8;
    /**
     * Static counts of held inputs, shared by every instance: presses add or subtract 1 and the
     * sign selects the action.
     */
    public static int inputLevel;
    public static int inputTurn;
    /**
     * Return codes of advance; settle itself returns only RESULT_OK or RESULT_DONE.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FINISHED = 1;
    public static final int RESULT_CRASHED = 2;
    public static final int RESULT_BEFORE_START = 3;
    public static final int RESULT_DONE = 4;
    /**
     * When false, getPosX and getPosY drop the camera lead and return the plain anchor position.
     */
    private boolean smoothing = true;
    /**
     * Camera lead offsets, filtered from anchor 0's velocity on every getPosX or getPosY call.
     */
    private int smoothX;
    private int smoothY;
    /**
     * Default limit 10.0. setSmoothLimit(128) gives the same value.
     */
    private int smoothLimit = 655360;
    /**
     * Eight (sx, sy) pairs per pose. drawBody places each pair sx along the frame normal and sy
     * along the frame axis from anchor 0; A, B and C serve the boldRider pose and D, E and F the
     * other.
     */
    private final int[][] shapeA;
    private final int[][] shapeB;
    private final int[][] shapeC;
    private final int[][] shapeD;
    private final int[][] shapeE;
    private final int[][] shapeF;
    private int[][] shapeScale;

    /**
     * Calls saveState at the end so slot 5 holds a snapshot before any restoreState or draw. The
     * static tuning fields are set only by setLeague, so the masses and springs built here carry a
     * league's values only if setLeague ran before; setMode and setLeague rebuild them.
     */
    public MathTables(LevelManager mgr) {
        this.anchors = new Mover[6];
        for (int i = 0; i < 6; ++i) {
            this.anchors[i] = new Mover();
        }
        shapeA = new int[][] { { 183500,
                -52428 }, { 262144,
                -163840 }, { 406323,
                -65536 }, { 445644,
                -39321 }, { 235929,
                39321 }, { 16384,
                -144179 }, { 13107,
                -78643 }, { 288358,
                81920 } };
        shapeB = new int[][] { { 190054,
                -111411 }, { 308019,
                -235929 }, { 334233,
                -114688 }, { 393216,
                -58982 }, { 262144,
                98304 }, { 65536,
                -124518 }, { 13107,
                -78643 }, { 288358,
                81920 } };
        shapeC = new int[][] { { 157286,
                13107 }, { 294912,
                -13107 }, { 367001,
                91750 }, { 406323,
                190054 }, { 347340,
                72089 }, { 39321,
                -98304 }, { 13107,
                -52428 }, { 294912,
                81920 } };
        shapeD = new int[][] { { 183500,
                -39321 }, { 262144,
                -131072 }, { 393216,
                -65536 }, { 458752,
                -39321 }, { 294912,
                6553 }, { 16384,
                -144179 }, { 13107,
                -78643 }, { 288358,
                85196 } };
        shapeE = new int[][] { { 190054,
                -91750 }, { 255590,
                -235929 }, { 334233,
                -114688 }, { 393216,
                -42598 }, { 301465,
                6553 }, { 65536,
                -78643 }, { 13107,
                -78643 }, { 288358,
                85196 } };
        shapeF = new int[][] { { 157286,
                13107 }, { 294912,
                -13107 }, { 367001,
                104857 }, { 406323,
                176947 }, { 347340,
                72089 }, { 39321,
                -98304 }, { 13107,
                -52428 }, { 288358,
                85196 } };
        // Stroke widths blended in drawBody: row 0 at full left steering, row 1 at neutral, row 2
        // at full right.
        this.shapeScale = new int[][] { { 45875 }, { 32768 }, { 52428 } };
        this.levelManager = mgr;
        this.resetState(true);
        this.frozen = false;
        this.saveState();
        this.crashed = false;
    }

    /**
     * Bit 0 is bareBike and bit 1 is boldRider, the layout setFlags reads, so setFlags(getFlags())
     * leaves both flags unchanged.
     */
    public int getFlags() {
        if (this.boldRider && this.bareBike) {
            return 3;
        }
        if (this.bareBike) {
            return 1;
        }
        if (this.boldRider) {
            return 2;
        }
        return 0;
    }

    /**
     * Both flags are cleared first, so bits that are clear in flags turn a flag off; bits above 1
     * are ignored.
     */
    public void setFlags(final int flags) {
        this.boldRider = false;
        this.bareBike = false;
        if ((flags & 0x2) != 0x0) {
            this.boldRider = true;
        }
        if ((flags & 0x1) != 0x0) {
            this.bareBike = true;
        }
    }

    /**
     * frameTime, gravity and spinFriction are assigned only here, so before setMode frameTime is 0
     * and settle takes no step.
     */
    public void setMode(final int mode) {
        this.mode = mode;
        // Every mode takes the default branch: frame time 0.02, gravity 25.0 and league 1.
        switch (this.mode) {
            default: {
                MathTables.frameTime = 1310;
                MathTables.gravity = 1638400;
                MathTables.spinFriction = 0;
                this.setLeague(1);
                this.resetState(true);
            }
        }
    }

    /**
     * Only static fields change, so the league applies to every instance, yet only this instance's
     * bodies are rebuilt at the end.
     */
    public void setLeague(final int league) {
        MathTables.league = league;
        // These four are the same for every league: 45875 is 0.7, 13107 is 0.2, 39321 is 0.6 and
        // 1310720 is 20.0.
        MathTables.baseStiffness = 45875;
        MathTables.baseDamping = 13107;
        MathTables.baseFriction = 39321;
        MathTables.scale = 1310720;
        // Leagues other than 1 to 3, including 0, get the default tuning with no traction loss and
        // brakeDecay 0.005.
        switch (league) {
            // League 1: spin bound 17.0, drive cap 1000.0 with steps of 50.0, contacts keeping
            // 0.5, steerGain 0.4, springs 300.0 with damping 4.0.
            case 1: {
                MathTables.rearStiffness = 32768;
                MathTables.frontStiffness = 32768;
                MathTables.maxSpin = 1114112;
                MathTables.driveDecay = 6553;
                MathTables.maxSpeed = 65536000;
                MathTables.accelFactor = 3276800;
                MathTables.brakeDecay = 6553;
                MathTables.tractionLoss = 26214;
                MathTables.steerGain = 26214;
                MathTables.linkStiffness = 19660800;
                MathTables.linkDamping = 262144;
                break;
            }
            // League 2 raises the spin bound to 20.0, the drive cap to 1200.0 with steps of 55.0
            // and spring stiffness to 350.0.
            case 2: {
                MathTables.rearStiffness = 32768;
                MathTables.frontStiffness = 32768;
                MathTables.maxSpin = 1310720;
                MathTables.driveDecay = 6553;
                MathTables.maxSpeed = 78643200;
                MathTables.accelFactor = 3604480;
                MathTables.brakeDecay = 6553;
                MathTables.tractionLoss = 26214;
                MathTables.steerGain = 26214;
                MathTables.linkStiffness = 22937600;
                MathTables.linkDamping = 262144;
                break;
            }
            // League 3 raises the spin bound to 25.0, the drive cap to 1400.0 with steps of 60.0
            // and doubles steerGain to 0.8.
            case 3: {
                MathTables.rearStiffness = 32768;
                MathTables.frontStiffness = 32768;
                MathTables.maxSpin = 1638400;
                MathTables.driveDecay = 6553;
                MathTables.maxSpeed = 91750400;
                MathTables.accelFactor = 3932160;
                MathTables.brakeDecay = 6553;
                MathTables.tractionLoss = 26214;
                MathTables.steerGain = 52428;
                MathTables.linkStiffness = 22937600;
                MathTables.linkDamping = 262144;
                break;
            }
            // Here contacts keep 0.3 of the tangential and normal velocity instead of 0.5, the
            // drive caps at 800.0 and steerGain is 0.5.
            default: {
                MathTables.rearStiffness = 19660;
                MathTables.frontStiffness = 19660;
                MathTables.maxSpin = 1114112;
                MathTables.driveDecay = 6553;
                MathTables.maxSpeed = 52428800;
                MathTables.accelFactor = 3276800;
                MathTables.brakeDecay = 327;
                MathTables.tractionLoss = 0;
                MathTables.steerGain = 32768;
                MathTables.linkStiffness = 19660800;
                MathTables.linkDamping = 262144;
                break;
            }
        }
        this.resetState(true);
    }

    /**
     * resetState(true) must run after any static tuning change, because initBodies copies
     * linkStiffness, linkDamping, scale and strengths into the links and masses. The false branch
     * reads wheels[1], so it needs an earlier true call.
     */
    public void resetState(final boolean newLevel) {
        if (newLevel) {
            this.initBodies(this.levelManager.getStartX(), this.levelManager.getStartY());
        } else {
            // Point 1's current x is handed to updateSize before initBodies overwrites it, and the
            // rebuild then uses the startX and startY fields rather than the getters used by the
            // true branch.
            final int lastX = this.wheels[1].movers[this.curIndex].x;
            this.levelManager.updateSize(lastX);
            this.initBodies(this.levelManager.startX, this.levelManager.startY);
        }
        // Held inputs are forgotten, so a key held through a reset has to be pressed again to
        // count.
        this.resetCounters();
        this.crashed = false;
        this.outOfBounds = false;
    }

    /**
     * Writes velocity (50.0, 0) into slot 5 of every point. restoreState copies only point 0's
     * slot 5 velocity, into anchors[0], where getPosX and getPosY turn it into camera lead until
     * the next saveState overwrites it.
     */
    public void resetSpare() {
        for (int i = 0; i < 6; ++i) {
            this.wheels[i].movers[5].vx = 3276800;
            this.wheels[i].movers[5].vy = 0;
        }
        this.resetCounters();
    }

    public void shiftOffsets(final boolean down) {
        // down adds 131072, that is 2.0, and up subtracts it; every slot of every point moves,
        // scratch and snapshot included, while velocities stay as they were.
        final int delta = (down ? 65536 : -65536) << 1;
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.wheels[i].movers[j].y += delta;
            }
        }
    }

    /**
     * Arrays and objects are allocated only while null, so later calls reset and rewrite the same
     * Wheel and Mover objects. Only the current slot gets the start positions.
     */
    private void initBodies(final int originX, final int originY) {
        if (this.wheels == null) {
            this.wheels = new Wheel[6];
        }
        if (this.links == null) {
            this.links = new Mover[10];
        }
        int mass = 0;
        int kind = 0;
        int posX = 0;
        int posY = 0;
        int factor = 0;
        // Kind picks the strengths entry; only point 2 gets a nonzero factor (about 0.33), so
        // integrate changes the spin of point 2 alone from its force.
        for (int pass = 0; pass < 6; ++pass) {
            factor = 0;
            switch (pass) {
                case 0: {
                    kind = 1;
                    mass = 360448;
                    posX = 0;
                    posY = 0;
                    break;
                }
                case 1: {
                    kind = 0;
                    mass = 98304;
                    posX = 229376;
                    posY = 0;
                    break;
                }
                case 2: {
                    kind = 0;
                    mass = 360448;
                    posX = -229376;
                    posY = 0;
                    factor = 21626;
                    break;
                }
                case 3: {
                    kind = 1;
                    mass = 229376;
                    posX = 131072;
                    posY = 196608;
                    break;
                }
                case 4: {
                    kind = 1;
                    mass = 229376;
                    posX = -131072;
                    posY = 196608;
                    break;
                }
                case 5: {
                    kind = 2;
                    mass = 294912;
                    posX = 0;
                    posY = 327680;
                    break;
                }
            }
            if (this.wheels[pass] == null) {
                this.wheels[pass] = new Wheel();
            }
            this.wheels[pass].reset();
            this.wheels[pass].strength = MathTables.strengths[kind];
            this.wheels[pass].kind = kind;
            // The mass field holds scale divided by mass: 2^48 / mass >> 16 is 2^32 / mass, the
            // 16.16 reciprocal. For point 0, mass 5.5 gives 11915 (about 0.1818), and times scale
            // 20.0 gives 238300 (about 3.64).
            this.wheels[pass].mass = (int)(((long)(int)(281474976710656L / mass >> 16) * (long)MathTables.scale) >> 16);
            this.wheels[pass].movers[this.curIndex].x = originX + posX;
            this.wheels[pass].movers[this.curIndex].y = originY + posY;
            this.wheels[pass].factor = factor;
        }
        for (int pass = 0; pass < 10; ++pass) {
            if (this.links[pass] == null) {
                this.links[pass] = new Mover();
            }
            this.links[pass].reset();
            // Every link first gets the league's stiffness and damping; the lines after the loop
            // override some of them.
            this.links[pass].x = MathTables.linkStiffness;
            this.links[pass].offset = MathTables.linkDamping;
        }
        // Rest lengths equal the start distances of the pairs joined in computeForces: 3.5 for 0–1
        // and 0–2, about 3.606 for 0–3 and 0–4, 4.0 for 3–4, about 3.354 for 1–3 and 2–4, about
        // 2.828 for 5–3 and 5–4, and 5.0 for 5–0.
        this.links[0].y = 229376;
        this.links[1].y = 229376;
        this.links[2].y = 236293;
        this.links[3].y = 236293;
        this.links[4].y = 262144;
        this.links[5].y = 219814;
        this.links[6].y = 219814;
        this.links[7].y = 185363;
        this.links[8].y = 185363;
        this.links[9].y = 327680;
        // Links 5 and 6 keep a tenth of linkStiffness (30.0 at league 1) and link 5 also 0.7 of
        // the damping; links 7 to 9 get 1.1 times the stiffness, 330.0 at league 1.
        this.links[5].offset = (int)(MathTables.linkDamping * 45875L >> 16);
        this.links[6].x = (int)(MathTables.linkStiffness * 6553L >> 16);
        this.links[5].x = (int)(MathTables.linkStiffness * 6553L >> 16);
        this.links[9].x = (int)(MathTables.linkStiffness * 72089L >> 16);
        this.links[8].x = (int)(MathTables.linkStiffness * 72089L >> 16);
        this.links[7].x = (int)(MathTables.linkStiffness * 72089L >> 16);
    }

    public void setTarget(final int originX, final int originY) {
        this.levelManager.adjustPoint(originX, originY);
    }

    /**
     * The counters are static, so this clears held inputs for every instance.
     */
    public void resetCounters() {
        MathTables.inputLevel = 0;
        MathTables.inputTurn = 0;
        this.turningRight = false;
        this.turningLeft = false;
        this.braking = false;
        this.accelerating = false;
    }

    /**
     * Each set bit counts one press, so presses stack: two accelerate presses and one brake press
     * leave inputLevel at 1 and keep accelerating, and opposite bits in one call cancel.
     */
    public void updateInputCounts(final int flags) {
        if (this.frozen) {
            return;
        }
        // The flags are cleared first so that only the sign of each counter decides them below.
        this.turningRight = false;
        this.turningLeft = false;
        this.braking = false;
        this.accelerating = false;
        if ((flags & MathTables.INPUT_ACCEL) != 0x0) {
            ++MathTables.inputLevel;
        }
        if ((flags & MathTables.INPUT_BRAKE) != 0x0) {
            --MathTables.inputLevel;
        }
        if ((flags & MathTables.INPUT_RIGHT) != 0x0) {
            ++MathTables.inputTurn;
        }
        if ((flags & MathTables.INPUT_LEFT) != 0x0) {
            --MathTables.inputTurn;
        }
        if (MathTables.inputLevel > 0) {
            this.accelerating = true;
        } else if (MathTables.inputLevel < 0) {
            this.braking = true;
        }
        if (MathTables.inputTurn > 0) {
            this.turningRight = true;
        } else if (MathTables.inputTurn < 0) {
            this.turningLeft = true;
        }
    }

    /**
     * Undoes a press but never lets a counter cross zero: releasing accelerate turns 2 into 1 and
     * -1 into 0, and releasing brake turns -2 into -1 and 1 into 0; right and left act the same
     * way on inputTurn.
     */
    public void releaseInput(final int flags) {
        if (this.frozen) {
            return;
        }
        this.turningRight = false;
        this.turningLeft = false;
        this.braking = false;
        this.accelerating = false;
        if ((flags & MathTables.INPUT_ACCEL) != 0x0) {
            MathTables.inputLevel = ((0 < MathTables.inputLevel - 1) ? (MathTables.inputLevel - 1) : 0);
        }
        if ((flags & MathTables.INPUT_BRAKE) != 0x0) {
            MathTables.inputLevel = ((0 < MathTables.inputLevel + 1) ? 0 : (MathTables.inputLevel + 1));
        }
        if ((flags & MathTables.INPUT_RIGHT) != 0x0) {
            MathTables.inputTurn = ((0 < MathTables.inputTurn - 1) ? (MathTables.inputTurn - 1) : 0);
        }
        if ((flags & MathTables.INPUT_LEFT) != 0x0) {
            MathTables.inputTurn = ((0 < MathTables.inputTurn + 1) ? 0 : (MathTables.inputTurn + 1));
        }
        if (MathTables.inputLevel > 0) {
            this.accelerating = true;
        } else if (MathTables.inputLevel < 0) {
            this.braking = true;
        }
        if (MathTables.inputTurn > 0) {
            this.turningRight = true;
        } else if (MathTables.inputTurn < 0) {
            this.turningLeft = true;
        }
    }

    /**
     * The bodies restart at the level start; from then on both input methods return at once and
     * updateSteering chooses the turn and accelerate flags itself.
     */
    public void freeze() {
        this.frozen = true;
        this.resetState(true);
    }

    /**
     * Runs once per advance before the physics step. After a crash it returns at once, so
     * steering, drive and the mass fields keep their last values.
     */
    private void updateSteering() {
        if (this.crashed) {
            return;
        }
        // (ux, uy) is the axis from point 2 to point 1, divided by approxLength's estimate of its
        // length, so it is only close to unit length; every push below uses it.
        final int dx = this.wheels[1].movers[this.curIndex].x - this.wheels[2].movers[this.curIndex].x;
        final int dy = this.wheels[1].movers[this.curIndex].y - this.wheels[2].movers[this.curIndex].y;
        final int distance = approxLength(dx, dy);
        final int ux = (int)(((long)dx << 32) / distance >> 16);
        final int uy = (int)(((long)dy << 32) / distance >> 16);
        // uy below zero picks left and above zero picks right; a uy of exactly zero keeps the
        // previous flags.
        if (this.frozen) {
            if (uy < 0) {
                this.turningLeft = true;
                this.turningRight = false;
            } else if (uy > 0) {
                this.turningRight = true;
                this.turningLeft = false;
            }
            // True when point 2's x velocity exceeds point 0's and point 2 is also higher than
            // point 0, or when neither holds.
            final boolean movingForward = (this.wheels[2].movers[this.curIndex].vx > this.wheels[0].movers[this.curIndex].vx == this.wheels[2].movers[this.curIndex].y > this.wheels[0].movers[this.curIndex].y);
            // accelerating is set only when the chosen turn matches movingForward: right with
            // true, left with false.
            if ((movingForward && this.turningRight) || (!movingForward && this.turningLeft)) {
                this.accelerating = true;
            } else {
                this.accelerating = false;
            }
        }
        // The limit is checked before subtracting, so velocity can pass -maxSpeed by one
        // accelFactor. At league 1 that is -1050.0 against a limit of 1000.0.
        if (this.accelerating && this.velocity >= -MathTables.maxSpeed) {
            this.velocity -= MathTables.accelFactor;
        }
        if (this.braking) {
            this.velocity = 0;
            // Braking scales both spins by 1 - brakeDecay on each call: times 0.9 at league 1.
            this.wheels[1].movers[this.curIndex].speed = (int)((long)this.wheels[1].movers[this.curIndex].speed * (65536 - MathTables.brakeDecay) >> 16);
            this.wheels[2].movers[this.curIndex].speed = (int)((long)this.wheels[2].movers[this.curIndex].speed * (65536 - MathTables.brakeDecay) >> 16);
            if (this.wheels[1].movers[this.curIndex].speed < 6553) {
                this.wheels[1].movers[this.curIndex].speed = 0;
            }
            if (this.wheels[2].movers[this.curIndex].speed < 6553) {
                this.wheels[2].movers[this.curIndex].speed = 0;
            }
        }
        // Every frame starts from the rest mass fields, which match initBodies (masses 5.5, 1.5,
        // 5.5, 3.5, 3.5 and 4.5 for points 0 to 5). A left turn lightens point 0 to 3.5 and makes
        // point 4 4.5 and point 2 6.5; a right turn lightens point 0 to 3.5 and makes point 3 4.5
        // and point 1 2.5.
        int k = 0;
        this.wheels[0].mass = (int)(11915L * MathTables.scale >> 16);
        this.wheels[4].mass = (int)(18724L * MathTables.scale >> 16);
        this.wheels[3].mass = (int)(18724L * MathTables.scale >> 16);
        this.wheels[1].mass = (int)(43690L * MathTables.scale >> 16);
        this.wheels[2].mass = (int)(11915L * MathTables.scale >> 16);
        this.wheels[5].mass = (int)(14563L * MathTables.scale >> 16);
        if (this.turningLeft) {
            this.wheels[0].mass = (int)(18724L * MathTables.scale >> 16);
            this.wheels[4].mass = (int)(14563L * MathTables.scale >> 16);
            this.wheels[3].mass = (int)(18724L * MathTables.scale >> 16);
            this.wheels[1].mass = (int)(43690L * MathTables.scale >> 16);
            this.wheels[2].mass = (int)(10082L * MathTables.scale >> 16);
            this.wheels[5].mass = (int)(14563L * MathTables.scale >> 16);
        } else if (this.turningRight) {
            this.wheels[0].mass = (int)(18724L * MathTables.scale >> 16);
            this.wheels[4].mass = (int)(18724L * MathTables.scale >> 16);
            this.wheels[3].mass = (int)(14563L * MathTables.scale >> 16);
            this.wheels[1].mass = (int)(26214L * MathTables.scale >> 16);
            this.wheels[2].mass = (int)(11915L * MathTables.scale >> 16);
            this.wheels[5].mass = (int)(14563L * MathTables.scale >> 16);
        }
        // With no turn held, steering returns toward 32768 by 3276 per frame and snaps to it once
        // inside 26214 to 39321: from 20000 it goes to 23276, then 26552, then 32768.
        if (!this.turningLeft && !this.turningRight) {
            if (this.steering < 26214) {
                this.steering += 3276;
            } else if (this.steering > 39321) {
                this.steering -= 3276;
            } else {
                this.steering = 32768;
            }
        } else {
            // normal of the wheel axis
            final int sideX = -uy;
            final int sideY = ux;
            final int maxLean = 327680;
            // The push fades linearly as lean nears 5.0 on the same side and stops at 5.0. A lean
            // of -2.5 halves it, so league 1's gain of 0.4 becomes 0.2.
            if (this.turningLeft && this.lean > -maxLean) {
                int scale = 65536;
                if (this.lean < 0) {
                    final int num = (this.lean < 0) ? -this.lean : this.lean;
                    scale = (int)(((long)(maxLean - num) << 32) / maxLean >> 16);
                }
                k = (int)(MathTables.steerGain * (long)scale >> 16);
                final int pushX = (int)((long)sideX * k >> 16);
                final int pushY = (int)((long)sideY * k >> 16);
                final int liftX = (int)((long)ux * k >> 16);
                final int liftY = (int)((long)uy * k >> 16);
                // Leaving the opposite side moves steering by 1638 and moving on this side by
                // 3276, floored at 0; at exactly 32768 the larger step applies.
                if (this.steering > 32768) {
                    this.steering = ((this.steering - 1638 < 0) ? 0 : (this.steering - 1638));
                } else {
                    this.steering = ((this.steering - 3276 < 0) ? 0 : (this.steering - 3276));
                }
                // Points 3 and 4 get equal and opposite sideways pushes, and point 5 is pushed
                // along the axis toward point 2's end; a right turn reverses all three.
                this.wheels[4].movers[this.curIndex].vx -= pushX;
                this.wheels[4].movers[this.curIndex].vy -= pushY;
                this.wheels[3].movers[this.curIndex].vx += pushX;
                this.wheels[3].movers[this.curIndex].vy += pushY;
                this.wheels[5].movers[this.curIndex].vx -= liftX;
                this.wheels[5].movers[this.curIndex].vy -= liftY;
            }
            // Mirror of the left case. With lean at 1.0, scale2 is 0.8 and league 1's gain of 0.4
            // becomes 0.32.
            if (this.turningRight && this.lean < maxLean) {
                int scale2 = 65536;
                if (this.lean > 0) {
                    scale2 = (int)(((long)(maxLean - this.lean) << 32) / maxLean >> 16);
                }
                k = (int)(MathTables.steerGain * (long)scale2 >> 16);
                final int pushX = (int)((long)sideX * k >> 16);
                final int pushY = (int)((long)sideY * k >> 16);
                final int liftX = (int)((long)ux * k >> 16);
                final int liftY = (int)((long)uy * k >> 16);
                if (this.steering < 32768) {
                    // Moves steering toward 65536 by 1638 while left of neutral and by 3276
                    // otherwise, capped at 65536.
                    this.steering = ((this.steering + 1638 < 65536) ? (this.steering + 1638) : 65536);
                } else {
                    this.steering = ((this.steering + 3276 < 65536) ? (this.steering + 3276) : 65536);
                }
                this.wheels[4].movers[this.curIndex].vx += pushX;
                this.wheels[4].movers[this.curIndex].vy += pushY;
                this.wheels[3].movers[this.curIndex].vx -= pushX;
                this.wheels[3].movers[this.curIndex].vy -= pushY;
                this.wheels[5].movers[this.curIndex].vx += liftX;
                this.wheels[5].movers[this.curIndex].vy += liftY;
            }
        }
    }

    /**
     * Returns one RESULT_ code per frame. settle runs even after a crash, so the points keep
     * moving without the dropped springs.
     */
    public int advance() {
        Sprites.clear();
        this.updateSteering();
        // Result priority is 4, then crashed (2), then before the start (3), then finished (1).
        // The numbers match the RESULT_ constants.
        if (this.settle(MathTables.frameTime) == MathTables.RESULT_DONE || this.outOfBounds) {
            return MathTables.RESULT_DONE;
        }
        if (this.crashed) {
            return MathTables.RESULT_CRASHED;
        }
        if (this.isBeforeStart()) {
            return MathTables.RESULT_BEFORE_START;
        }
        if (this.isFinished()) {
            return MathTables.RESULT_FINISHED;
        }
        return MathTables.RESULT_OK;
    }

    /**
     * Only point 1 is compared with the start line.
     */
    public boolean isBeforeStart() {
        if (this.wheels[1].movers[this.curIndex].x < this.levelManager.getStartLine()) {
            return true;
        }
        return false;
    }

    /**
     * Finished once either point 1 or point 2 has x strictly past the finish line.
     */
    public boolean isFinished() {
        if (this.wheels[1].movers[this.curIndex].x <= this.levelManager.getFinishLine() && this.wheels[2].movers[this.curIndex].x <= this.levelManager.getFinishLine()) {
            return false;
        }
        return true;
    }

    // Advances by max, halving the step while a collision is detected.
    private int settle(final int max) {
        // t is the time already taken this frame and step the end time of the next try; a rejected
        // try integrates again from the same current slot, since the slots swap only on
        // acceptance.
        int t = 0;
        int step = max;
        while (t < max) {
            if (this.mode == 1) {
                // Only mode 1 integrates; with any other mode a message is printed and the
                // collision check runs on the unchanged next slot.
                this.integrate(step - t);
            } else {
                System.out.println("### undefined mode in physics ###");
            }
            final int contact = this.checkCollisions(this.nextIndex);
            if (contact == LevelManager.COLLISION_FULL) {
                // A full contact pulls the end time halfway back toward t. With max 1310, the
                // tries end at 655, 327, 163, 81 and 40; 40 is under 65, so the frame returns
                // RESULT_DONE.
                step = t + step >> 1;
                if (((step - t < 0) ? (-(step - t)) : (step - t)) < 65) {
                    return MathTables.RESULT_DONE;
                }
                continue;
            } else {
                // A partial contact is corrected on the trial state and probed again until none
                // remains; a full contact during this ends the frame with RESULT_DONE.
                if (contact == LevelManager.COLLISION_PARTIAL) {
                    while (true) {
                        this.resolveCollision(this.nextIndex);
                        final int status = this.checkCollisions(this.nextIndex);
                        if (status == LevelManager.COLLISION_FULL) {
                            return MathTables.RESULT_DONE;
                        }
                        if (status != LevelManager.COLLISION_NONE) {
                            continue;
                        }
                        break;
                    }
                }
                // After acceptance the next try aims at the full frame end again, covering
                // whatever is left after a shortened step.
                t = step;
                step = max;
                this.curIndex = ((this.curIndex == 1) ? 0 : 1);
                this.nextIndex = ((this.nextIndex == 1) ? 0 : 1);
            }
        }
        // d is the squared distance of points 1 and 2. The bounds 15.0 and 70.0 allow distances of
        // about 3.87 to 8.37 around the start distance of 7.0, where d is 49.0.
        final int d = (int)((long)(this.wheels[1].movers[this.curIndex].x - this.wheels[2].movers[this.curIndex].x) * (long)(this.wheels[1].movers[this.curIndex].x - this.wheels[2].movers[this.curIndex].x) >> 16) + (int)((long)(this.wheels[1].movers[this.curIndex].y - this.wheels[2].movers[this.curIndex].y) * (long)(this.wheels[1].movers[this.curIndex].y - this.wheels[2].movers[this.curIndex].y) >> 16);
        if (d < 983040) {
            this.crashed = true;
        }
        if (d > 4587520) {
            this.crashed = true;
        }
        return MathTables.RESULT_OK;
    }

    /**
     * Fills fx, fy and force of the given slot from gravity, springs and drive. It also rewrites
     * velocity and lean, and changes the velocities stored in that slot.
     */
    private void computeForces(final int bufIndex) {
        for (int i = 0; i < 6; ++i) {
            final Wheel wheel = this.wheels[i];
            final Mover mover = wheel.movers[bufIndex];
            mover.fx = 0;
            mover.fy = 0;
            mover.force = 0;
            // Dividing by the mass field (scale over mass) gives gravity times mass over scale;
            // copyState multiplies by the mass field again.
            mover.fy -= (int)(((long)MathTables.gravity << 32) / wheel.mass >> 16);
            mover.force += (int)((long)mover.speed * -MathTables.spinFriction >> 16);
        }
        // These four springs are the ones attached to points 1 and 2, so after a crash those two
        // points move free.
        if (!this.crashed) {
            this.applyConstraint(this.wheels[0], this.links[1], this.wheels[2], bufIndex, 65536);
            this.applyConstraint(this.wheels[0], this.links[0], this.wheels[1], bufIndex, 65536);
            // The springs from points 1 and 2 to points 3 and 4 act with twice the force.
            this.applyConstraint(this.wheels[2], this.links[6], this.wheels[4], bufIndex, 131072);
            this.applyConstraint(this.wheels[1], this.links[5], this.wheels[3], bufIndex, 131072);
        }
        this.applyConstraint(this.wheels[0], this.links[2], this.wheels[3], bufIndex, 65536);
        this.applyConstraint(this.wheels[0], this.links[3], this.wheels[4], bufIndex, 65536);
        this.applyConstraint(this.wheels[3], this.links[4], this.wheels[4], bufIndex, 65536);
        this.applyConstraint(this.wheels[5], this.links[8], this.wheels[3], bufIndex, 65536);
        this.applyConstraint(this.wheels[5], this.links[7], this.wheels[4], bufIndex, 65536);
        this.applyConstraint(this.wheels[5], this.links[9], this.wheels[0], bufIndex, 65536);
        final Mover rear = this.wheels[2].movers[bufIndex];
        // computeForces runs twice per integrate, so the drive decays twice per sub-step. At league
        // 1 each pass multiplies it by 0.9.
        this.velocity = (int)((long)this.velocity * (65536 - MathTables.driveDecay) >> 16);
        // The drive replaces the spin friction written in the first loop for point 2; the friction
        // is added back after the spin is clamped.
        rear.force = this.velocity;
        if (rear.speed > MathTables.maxSpin) {
            rear.speed = MathTables.maxSpin;
        }
        if (rear.speed < -MathTables.maxSpin) {
            rear.speed = -MathTables.maxSpin;
        }
        rear.force += (int)((long)rear.speed * -MathTables.spinFriction >> 16);
        // Plain mean of the six velocities, not weighted by mass: 393216 is 6.0.
        int momentumX = 0;
        int momentumY = 0;
        for (int j = 0; j < 6; ++j) {
            momentumX += this.wheels[j].movers[bufIndex].vx;
            momentumY += this.wheels[j].movers[bufIndex].vy;
        }
        final int cx = (int)(((long)momentumX << 32) / 393216L >> 16);
        final int cy = (int)(((long)momentumY << 32) / 393216L >> 16);
        int relLength = 0;
        for (int j = 0; j < 6; ++j) {
            final int px = this.wheels[j].movers[bufIndex].vx - cx;
            final int py = this.wheels[j].movers[bufIndex].vy - cy;
            relLength = approxLength(px, py);
            // A point moving more than 30.0 relative to that mean loses about 1.0 of velocity
            // along its relative direction on each pass.
            if (relLength > 1966080) {
                final int ux = (int)(((long)px << 32) / relLength >> 16);
                final int uy = (int)(((long)py << 32) / relLength >> 16);
                this.wheels[j].movers[bufIndex].vx -= ux;
                this.wheels[j].movers[bufIndex].vy -= uy;
            }
        }
        // lean takes relLength from the last loop pass, point 5. It is positive when the signs of
        // (point 2 y minus point 0 y) and (point 2 x velocity minus point 0 x velocity) agree,
        // zero counting as positive.
        final int s1 = (this.wheels[2].movers[bufIndex].y - this.wheels[0].movers[bufIndex].y >= 0) ? 1 : -1;
        final int s2 = (this.wheels[2].movers[bufIndex].vx - this.wheels[0].movers[bufIndex].vx >= 0) ? 1 : -1;
        if (s1 * s2 > 0) {
            this.lean = relLength;
        } else {
            this.lean = -relLength;
        }
    }

    /**
     * Approximates the length of (dx, dy) as about 0.983 times the larger and 0.431 times the
     * smaller magnitude: (3, 4) gives about 5.23 and (1, 0) about 0.983, so results can be a few
     * percent off either way.
     */
    public static int approxLength(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int max = 0;
        int min = 0;
        if (dx < dy) {
            max = dy;
            min = dx;
        } else {
            max = dx;
            min = dy;
        }
        return (int)(64448L * max >> 16) + (int)(28224L * min >> 16);
    }

    /**
     * Spring plus damper along the line between two points, with equal and opposite forces scaled
     * by limit. With a at (4, 0), b at the origin, rest 3.5, stiffness 300 and no relative motion,
     * approxLength gives 3.934, k is about 130, and about 132 is taken from a.fx and added to
     * b.fx.
     */
    private void applyConstraint(final Wheel wA, final Mover link, final Wheel wB, final int bufIndex, final int limit) {
        final Mover a = wA.movers[bufIndex];
        final Mover b = wB.movers[bufIndex];
        final int dx = a.x - b.x;
        final int dy = a.y - b.y;
        final int distance = approxLength(dx, dy);
        // Pairs under 3 raw units apart get no force, which keeps the division below away from a
        // zero length.
        if (((distance < 0) ? (-distance) : distance) < 3) {
            return;
        }
        final int ux = (int)(((long)dx << 32) / distance >> 16);
        final int uy = (int)(((long)dy << 32) / distance >> 16);
        final int delta = distance - link.y;
        final int k = (int)((long)delta * link.x >> 16);
        final int springX = (int)((long)ux * k >> 16);
        final int springY = (int)((long)uy * k >> 16);
        final int vt = (int)((long)ux * (a.vx - b.vx) >> 16) + (int)((long)uy * (a.vy - b.vy) >> 16);
        // vt is positive when the points move apart, so damping adds to the pull back.
        final int damping = (int)(vt * (long)link.offset >> 16);
        final int dampX = (int)((long)ux * damping >> 16);
        final int dampY = (int)((long)uy * damping >> 16);
        final int ax = springX + dampX;
        final int ay = springY + dampY;
        final int fx = (int)((long)ax * limit >> 16);
        final int fy = (int)((long)ay * limit >> 16);
        a.fx -= fx;
        a.fy -= fy;
        b.fx += fx;
        b.fy += fy;
    }

    /**
     * Turns the rates in slot src into increments over time factor, stored in dst: position change
     * v times factor and velocity change force times the mass field times factor. Gravity at 25.0
     * over a step of 0.02 gives a vy change of -0.5.
     */
    private void copyState(final int src, final int dst, final int factor) {
        for (int i = 0; i < 6; ++i) {
            final Mover s = this.wheels[i].movers[src];
            final Mover d = this.wheels[i].movers[dst];
            d.x = (int)((long)s.vx * factor >> 16);
            d.y = (int)((long)s.vy * factor >> 16);
            final int m = (int)(factor * (long)this.wheels[i].mass >> 16);
            d.vx = (int)((long)s.fx * m >> 16);
            d.vy = (int)((long)s.fy * m >> 16);
        }
    }

    /**
     * dst = a + b / 2, with b halved by an arithmetic shift that rounds toward negative infinity;
     * dst may be the same slot as a.
     */
    private void blendState(final int dst, final int a, final int b) {
        for (int i = 0; i < 6; ++i) {
            final Mover d = this.wheels[i].movers[dst];
            final Mover p = this.wheels[i].movers[a];
            final Mover q = this.wheels[i].movers[b];
            d.x = p.x + (q.x >> 1);
            d.y = p.y + (q.y >> 1);
            d.vx = p.vx + (q.vx >> 1);
            d.vy = p.vy + (q.vy >> 1);
        }
    }

    /**
     * Slot 2 gets the full-step increment from the current rates and slot 3 a half-step increment
     * from the rates at the midpoint in slot 4. The next slot becomes current plus half of slot 2
     * plus half of slot 3, so positions gain v0 times t/2 plus vmid times t/4.
     */
    private void integrate(final int t) {
        this.computeForces(this.curIndex);
        this.copyState(this.curIndex, 2, t);
        this.blendState(4, this.curIndex, 2);
        this.computeForces(4);
        this.copyState(4, 3, t >> 1);
        this.blendState(4, this.curIndex, 3);
        this.blendState(this.nextIndex, this.curIndex, 2);
        this.blendState(this.nextIndex, this.nextIndex, 3);
        // Spin for points 1 and 2: offset advances by t times speed and speed by t times factor
        // times the force from the current slot. Point 1's factor is 0, so its spin changes only
        // in the braking and contact code.
        for (int i = 1; i <= 2; ++i) {
            final Mover cur = this.wheels[i].movers[this.curIndex];
            final Mover next = this.wheels[i].movers[this.nextIndex];
            next.offset = cur.offset + (int)(t * (long)cur.speed >> 16);
            next.speed = cur.speed + (int)(t * (long)(int)(this.wheels[i].factor * (long)cur.force >> 16) >> 16);
        }
    }

    private int checkCollisions(final int index) {
        int state = LevelManager.COLLISION_NONE;
        final int right1 = (this.wheels[1].movers[index].x < this.wheels[2].movers[index].x) ? this.wheels[2].movers[index].x : this.wheels[1].movers[index].x;
        final int right2 = (right1 < this.wheels[5].movers[index].x) ? this.wheels[5].movers[index].x : right1;
        final int left1 = (this.wheels[1].movers[index].x < this.wheels[2].movers[index].x) ? this.wheels[1].movers[index].x : this.wheels[2].movers[index].x;
        final int left2 = (left1 < this.wheels[5].movers[index].x) ? left1 : this.wheels[5].movers[index].x;
        // The level window spans the leftmost to rightmost of points 1, 2 and 5, widened by
        // strengths[0] (1.75) on each side.
        this.levelManager.updateCursor(left2 - MathTables.strengths[0], right2 + MathTables.strengths[0], this.wheels[5].movers[index].y);
        final int dx = this.wheels[1].movers[index].x - this.wheels[2].movers[index].x;
        final int dy = this.wheels[1].movers[index].y - this.wheels[2].movers[index].y;
        final int distance = approxLength(dx, dy);
        final int ux = (int)(((long)dx << 32) / distance >> 16);
        // (nx, ny) is the axis from point 2 to point 1 turned a quarter turn; point 0 is probed
        // that far off its real position.
        final int nx = -((int)(((long)dy << 32) / distance >> 16));
        final int ny = ux;
        for (int i = 0; i < 6; ++i) {
            // Points 3 and 4 are never probed.
            if (i == 4 || i == 3) {
                continue;
            }
            final Mover m = this.wheels[i].movers[index];
            // the body point is probed one unit along the frame normal
            if (i == 0) {
                m.x += (int)(nx * 65536L >> 16);
                m.y += (int)(ny * 65536L >> 16);
            }
            final int status = this.levelManager.resolveCollision(m, this.wheels[i].kind);
            if (i == 0) {
                // The offset is undone right after the probe, but any correction resolveCollision
                // made on the moved point stays.
                m.x -= (int)(nx * 65536L >> 16);
                m.y -= (int)(ny * 65536L >> 16);
            }
            // These hold the result of the last point probed, which is the touching point when a
            // full contact ends the scan.
            this.contactX = this.levelManager.resultX;
            this.contactY = this.levelManager.resultY;
            if (i == 5 && status != LevelManager.COLLISION_NONE) {
                this.outOfBounds = true;
            }
            // A full contact ends the scan at once; a partial one is noted and the scan goes on,
            // so a later point can take over lastContact.
            if (status == LevelManager.COLLISION_PARTIAL) {
                this.lastContact = i;
                state = LevelManager.COLLISION_PARTIAL;
            } else {
                if (status != LevelManager.COLLISION_FULL) {
                    continue;
                }
                this.lastContact = i;
                state = LevelManager.COLLISION_FULL;
                break;
            }
        }
        return state;
    }

    private void resolveCollision(final int index) {
        final Wheel wheel = this.wheels[this.lastContact];
        final Mover m = wheel.movers[index];
        // The point first moves 0.05 of the raw contact vector, before the vector is normalised.
        m.x += (int)(this.contactX * 3276L >> 16);
        m.y += (int)(this.contactY * 3276L >> 16);
        int stiff;
        int damp;
        int fric;
        int rearStiff;
        int frontStiff;
        // A braking wheel whose spin is below 0.1 uses the locked-wheel values, with grip reduced
        // by tractionLoss. At league 1 that is 0.3 instead of 0.7 for stiff, and 0.0 instead of 0.5
        // for the side factors.
        if (this.braking && (this.lastContact == 2 || this.lastContact == 1) && m.speed < 6553) {
            stiff = MathTables.baseStiffness - MathTables.tractionLoss;
            damp = 13107;
            fric = 39321;
            rearStiff = 26214 - MathTables.tractionLoss;
            frontStiff = 26214 - MathTables.tractionLoss;
        } else {
            stiff = MathTables.baseStiffness;
            damp = MathTables.baseDamping;
            fric = MathTables.baseFriction;
            rearStiff = MathTables.rearStiffness;
            frontStiff = MathTables.frontStiffness;
        }
        final int distance = approxLength(this.contactX, this.contactY);
        this.contactX = (int)(((long)this.contactX << 32) / distance >> 16);
        this.contactY = (int)(((long)this.contactY << 32) / distance >> 16);
        final int vx = m.vx;
        final int vy = m.vy;
        // vn is minus the velocity along the contact normal (cx, cy) and vt is minus the velocity
        // along the tangent (-cy, cx).
        final int vn = -((int)((long)vx * this.contactX >> 16) + (int)((long)vy * this.contactY >> 16));
        final int vt = -((int)((long)vx * -this.contactY >> 16) + (int)((long)vy * this.contactX >> 16));
        // New spin keeps stiff of the old spin and adds damp times the tangential velocity divided
        // by the point's strength; the side term keeps rearStiff of the tangential velocity and
        // adds fric times spin times strength.
        final int fT = (int)(stiff * (long)m.speed >> 16) - (int)(damp * (long)(int)(((long)vt << 32) / wheel.strength >> 16) >> 16);
        final int fs = (int)(rearStiff * (long)vt >> 16) - (int)(fric * (long)(int)(m.speed * (long)wheel.strength >> 16) >> 16);
        final int fn = -(int)(frontStiff * (long)vn >> 16);
        final int ax = (int)(-fs * (long)-this.contactY >> 16);
        final int ay = (int)(-fs * (long)this.contactX >> 16);
        final int bx = (int)(-fn * (long)this.contactX >> 16);
        final int by = (int)(-fn * (long)this.contactY >> 16);
        // Spin and velocity are replaced, not added to. At league 1 with normal (0, 1), velocity
        // (4, -2), spin 0 and strength 1.75, the velocity becomes (2, 1) and the spin about
        // -0.457.
        m.speed = fT;
        m.vx = ax + bx;
        m.vy = ay + by;
    }

    public void setSmoothing(final boolean smoothing) {
        this.smoothing = smoothing;
    }

    /**
     * The limit is value times 10/128, so 64 gives 5.0 and 256 gives 20.0.
     */
    public void setSmoothLimit(final int value) {
        final int base = (int)(655360L * (value << 16) >> 16);
        this.smoothLimit = (int)(((long)base << 32) / 8388608L >> 16);
    }

    /**
     * Each call advances a filter: the lead gains anchors[0].vx / 24 and keeps 0.875 of its old
     * value, so at a steady vx of 30.0 it settles at 10.0, the default limit.
     */
    public int getPosX() {
        if (this.smoothing) {
            this.smoothX = (int)(((long)this.anchors[0].vx << 32) / 1572864L >> 16) + (int)(this.smoothX * 57344L >> 16);
        } else {
            this.smoothX = 0;
        }
        this.smoothX = ((this.smoothX < this.smoothLimit) ? this.smoothX : this.smoothLimit);
        this.smoothX = ((this.smoothX < -this.smoothLimit) ? (-this.smoothLimit) : this.smoothX);
        // (x + lead) times 4, integer part: world units to pixels at 4 per unit, so x 12.5 gives
        // 50.
        return this.anchors[0].x + this.smoothX << 2 >> 16;
    }

    /**
     * Same filter and clamp as getPosX, on the vertical axis.
     */
    public int getPosY() {
        if (this.smoothing) {
            this.smoothY = (int)(((long)this.anchors[0].vy << 32) / 1572864L >> 16) + (int)(this.smoothY * 57344L >> 16);
        } else {
            this.smoothY = 0;
        }
        this.smoothY = ((this.smoothY < this.smoothLimit) ? this.smoothY : this.smoothLimit);
        this.smoothY = ((this.smoothY < -this.smoothLimit) ? (-this.smoothLimit) : this.smoothY);
        return this.anchors[0].y + this.smoothY << 2 >> 16;
    }

    /**
     * Reads anchor 1, so the answer follows the last restoreState.
     */
    public int getFloor() {
        return this.levelManager.getFloorAt(this.anchors[1].x);
    }

    /**
     * Copies positions and spin angles of all six points, plus point 0's velocity and point 2's
     * spin, into slot 5. It holds the wheels array's monitor, as restoreState does, so the two
     * copies never interleave.
     */
    public void saveState() {
        synchronized (this.wheels) {
            for (int i = 0; i < 6; ++i) {
                this.wheels[i].movers[5].x = this.wheels[i].movers[this.curIndex].x;
                this.wheels[i].movers[5].y = this.wheels[i].movers[this.curIndex].y;
                this.wheels[i].movers[5].offset = this.wheels[i].movers[this.curIndex].offset;
            }
            this.wheels[0].movers[5].vx = this.wheels[0].movers[this.curIndex].vx;
            this.wheels[0].movers[5].vy = this.wheels[0].movers[this.curIndex].vy;
            this.wheels[2].movers[5].speed = this.wheels[2].movers[this.curIndex].speed;
        }
    }

    /**
     * Copies the slot 5 snapshot into anchors under the same monitor as saveState, so anchors
     * never mix two saves.
     */
    public void restoreState() {
        synchronized (this.wheels) {
            for (int i = 0; i < 6; ++i) {
                this.anchors[i].x = this.wheels[i].movers[5].x;
                this.anchors[i].y = this.wheels[i].movers[5].y;
                this.anchors[i].offset = this.wheels[i].movers[5].offset;
            }
            this.anchors[0].vx = this.wheels[0].movers[5].vx;
            this.anchors[0].vy = this.wheels[0].movers[5].vy;
            this.anchors[2].speed = this.wheels[2].movers[5].speed;
        }
    }

    /**
     * Draws two round parts centred between anchor 0 and anchors 3 and 4, each moved one unit
     * along the normal and back along the axis and turned to the angle of its segment.
     */
    private void drawWheels(final Sprites buffer, final int ux, final int uy) {
        final int drawAngle = FixedMath.angle(this.anchors[0].x - this.anchors[3].x, this.anchors[0].y - this.anchors[3].y);
        final int flipAngle = FixedMath.angle(this.anchors[0].x - this.anchors[4].x, this.anchors[0].y - this.anchors[4].y);
        final int drawX = (this.anchors[0].x >> 1) + (this.anchors[3].x >> 1);
        final int drawY = (this.anchors[0].y >> 1) + (this.anchors[3].y >> 1);
        final int flipX = (this.anchors[0].x >> 1) + (this.anchors[4].x >> 1);
        final int flipY = (this.anchors[0].y >> 1) + (this.anchors[4].y >> 1);
        final int nx = -uy;
        final int ny = ux;
        final int ox = drawX + ((int)(nx * 65536L >> 16) - (int)(ux * 32768L >> 16));
        final int oy = drawY + ((int)(ny * 65536L >> 16) - (int)(uy * 32768L >> 16));
        final int ex = flipX + ((int)(nx * 65536L >> 16) - (int)(ux * 117964L >> 16));
        final int ey = flipY + ((int)(ny * 65536L >> 16) - (int)(uy * 131072L >> 16));
        buffer.drawCircle(ex << 2 >> 16, ey << 2 >> 16, flipAngle);
        buffer.fillCircle(ox << 2 >> 16, oy << 2 >> 16, drawAngle);
    }

    private void drawOutline(final Sprites buffer) {
        buffer.setColor(128, 128, 128);
        buffer.drawLine(this.anchors[3].x << 2 >> 16, this.anchors[3].y << 2 >> 16, this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16);
    }

    /**
     * Spoke flags go to anchor 2 first, then anchor 1.
     */
    private void drawSpokes(final Sprites buffer) {
        int ws1 = 1;
        int ws2 = 1;
        // League 1 clears the first spoke flag only. Leagues 2 and 3 clear both. Any other league
        // keeps both at 1.
        switch (MathTables.league) {
            case 1: {
                ws1 = 0;
                break;
            }
            case 2:
            case 3: {
                ws2 = 0;
                ws1 = 0;
                break;
            }
        }
        buffer.drawSpoke(this.anchors[2].x << 2 >> 16, this.anchors[2].y << 2 >> 16, ws1);
        buffer.drawSpoke(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, ws2);
    }

    private void drawDecorations(final Sprites buffer) {
        // With a kind 0 point, cs is 1.75, ms 0.9 of it and fs 0.7 of it; the dots below get pixel
        // diameters 14, 12 and 9.
        final int cs = this.wheels[1].strength;
        final int ms = (int)(cs * 58982L >> 16);
        final int fs = (int)(cs * 45875L >> 16);
        buffer.setColor(0, 0, 0);
        if (Micro.showTyres) {
            buffer.drawDot(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, cs + cs << 2 >> 16);
            buffer.drawDot(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, ms + ms << 2 >> 16);
            buffer.drawDot(this.anchors[2].x << 2 >> 16, this.anchors[2].y << 2 >> 16, cs + cs << 2 >> 16);
            buffer.drawDot(this.anchors[2].x << 2 >> 16, this.anchors[2].y << 2 >> 16, fs + fs << 2 >> 16);
        }
        // five spokes per wheel, each rotated by a fixed step
        final int ang1 = this.anchors[1].offset;
        final int cos1 = FixedMath.cos(ang1);
        final int sin1 = FixedMath.sin(ang1);
        // The first spoke points along the wheel's spin angle with length ms.
        int wx1 = (int)(cos1 * (long)ms >> 16);
        int wy1 = (int)(sin1 * (long)ms >> 16);
        final int angs = 82354;
        final int rCos = FixedMath.cos(angs);
        final int rSin = FixedMath.sin(angs);
        for (int ci = 0; ci < 5; ++ci) {
            buffer.drawLine(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, this.anchors[1].x + wx1 << 2 >> 16, this.anchors[1].y + wy1 << 2 >> 16);
            // The old x is kept because wx1 is overwritten before the y rotation still needs it;
            // each pass rotates the spoke vector by the fixed step.
            final int px2 = wx1;
            wx1 = (int)(rCos * (long)wx1 >> 16) + (int)(-rSin * (long)wy1 >> 16);
            wy1 = (int)(rSin * (long)px2 >> 16) + (int)(rCos * (long)wy1 >> 16);
        }
        final int ang2 = this.anchors[2].offset;
        final int cos2 = FixedMath.cos(ang2);
        final int sin2 = FixedMath.sin(ang2);
        int wx2 = (int)(cos2 * (long)ms >> 16);
        int wy2 = (int)(sin2 * (long)ms >> 16);
        for (int ci = 0; ci < 5; ++ci) {
            buffer.drawLine(this.anchors[2].x << 2 >> 16, this.anchors[2].y << 2 >> 16, this.anchors[2].x + wx2 << 2 >> 16, this.anchors[2].y + wy2 << 2 >> 16);
            final int px2 = wx2;
            wx2 = (int)(rCos * (long)wx2 >> 16) + (int)(-rSin * (long)wy2 >> 16);
            wy2 = (int)(rSin * (long)px2 >> 16) + (int)(rCos * (long)wy2 >> 16);
        }
        // Leagues above 0 add a red dot of size 4 on both hubs.
        if (MathTables.league > 0) {
            buffer.setColor(255, 0, 0);
            buffer.drawDot(this.anchors[2].x << 2 >> 16, this.anchors[2].y << 2 >> 16, 4);
            buffer.drawDot(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, 4);
        }
    }

    /**
     * Places eight pose points around anchor 0 in the frame given by (ux, uy) and (nx, ny) and
     * draws the rider from them, blending two poses by steering.
     */
    private void drawBody(final Sprites buffer, final int ux, final int uy, final int nx, final int ny) {
        int typeIndex = 0;
        int morph = 65536;
        final int bx = this.anchors[0].x;
        final int by = this.anchors[0].y;
        int tailX = 0;
        int tailY = 0;
        int chaseX = 0;
        int chaseY = 0;
        int exhaustX = 0;
        int exhaustY = 0;
        int exhaustAX = 0;
        int exhaustAY = 0;
        int exhaustBX = 0;
        int exhaustBY = 0;
        int tipX = 0;
        int tipY = 0;
        int stemAX = 0;
        int stemAY = 0;
        int stemBX = 0;
        int stemBY = 0;
        int[][] shape = null;
        int[][] startShape = null;
        int[][] endShape = null;
        // the rider pose morphs between two shapes depending on the steering
        if (this.boldRider) {
            if (this.steering < 32768) {
                endShape = this.shapeA;
                startShape = this.shapeB;
                // Left of neutral, morph is steering times 2: steering 16384 gives 0.5, an even
                // blend of the two poses; steering 0 gives the start pose alone.
                morph = (int)(this.steering * 131072L >> 16);
            } else if (this.steering > 32768) {
                typeIndex = 1;
                endShape = this.shapeC;
                startShape = this.shapeA;
                morph = (int)((this.steering - 32768) * 131072L >> 16);
            } else {
                shape = this.shapeA;
            }
        } else if (this.steering < 32768) {
            endShape = this.shapeD;
            startShape = this.shapeE;
            morph = (int)(this.steering * 131072L >> 16);
        } else if (this.steering > 32768) {
            typeIndex = 1;
            endShape = this.shapeF;
            startShape = this.shapeD;
            morph = (int)((this.steering - 32768) * 131072L >> 16);
        } else {
            shape = this.shapeD;
        }
        // Every pose table has eight rows, so shapeA's length bounds all of them.
        for (int i = 0; i < this.shapeA.length; ++i) {
            int sx = 0;
            int sy = 0;
            if (startShape != null) {
                sx = (int)(startShape[i][0] * (long)(65536 - morph) >> 16) + (int)(endShape[i][0] * (long)morph >> 16);
                sy = (int)(startShape[i][1] * (long)(65536 - morph) >> 16) + (int)(endShape[i][1] * (long)morph >> 16);
            } else {
                sx = shape[i][0];
                sy = shape[i][1];
            }
            // sx goes along the normal and sy along the axis, starting from anchor 0.
            final int px = bx + (int)(nx * (long)sx >> 16) + (int)(ux * (long)sy >> 16);
            final int py = by + (int)(ny * (long)sx >> 16) + (int)(uy * (long)sy >> 16);
            switch (i) {
                case 0: {
                    tipX = px;
                    tipY = py;
                    break;
                }
                case 1: {
                    chaseX = px;
                    chaseY = py;
                    break;
                }
                case 2: {
                    exhaustX = px;
                    exhaustY = py;
                    break;
                }
                case 3: {
                    exhaustAX = px;
                    exhaustAY = py;
                    break;
                }
                case 4: {
                    exhaustBX = px;
                    exhaustBY = py;
                    break;
                }
                case 5: {
                    tailX = px;
                    tailY = py;
                    break;
                }
                case 6: {
                    stemAX = px;
                    stemAY = py;
                    break;
                }
                case 7: {
                    stemBX = px;
                    stemBY = py;
                    break;
                }
            }
        }
        // Blends two adjacent widths: steering 49152 gives morph 0.5 with typeIndex 1, so ws is
        // halfway between 0.5 and 0.8, which is 0.65; at neutral morph stays 1.0 and ws is row 1.
        final int ws = (int)(this.shapeScale[typeIndex][0] * (long)(65536 - morph) >> 16) + (int)(this.shapeScale[typeIndex + 1][0] * (long)morph >> 16);
        if (this.boldRider) {
            // These calls get coordinates times 4 still in 16.16, without the >> 16 used by the
            // other drawing calls.
            buffer.drawLineWidth(tailX << 2, tailY << 2, tipX << 2, tipY << 2, 1);
            buffer.drawLineWidth(tipX << 2, tipY << 2, chaseX << 2, chaseY << 2, 1);
            buffer.drawStrip(chaseX << 2, chaseY << 2, exhaustX << 2, exhaustY << 2, 2, ws);
            buffer.drawLineWidth(exhaustX << 2, exhaustY << 2, exhaustBX << 2, exhaustBY << 2, 0);
            int angle = FixedMath.angle(ux, uy);
            if (this.steering > 32768) {
                angle += 20588;
            }
            buffer.drawArc(exhaustAX << 2 >> 16, exhaustAY << 2 >> 16, angle);
        } else {
            buffer.setColor(0, 0, 0);
            buffer.drawLine(tailX << 2 >> 16, tailY << 2 >> 16, tipX << 2 >> 16, tipY << 2 >> 16);
            buffer.drawLine(tipX << 2 >> 16, tipY << 2 >> 16, chaseX << 2 >> 16, chaseY << 2 >> 16);
            buffer.setColor(0, 0, 128);
            buffer.drawLine(chaseX << 2 >> 16, chaseY << 2 >> 16, exhaustX << 2 >> 16, exhaustY << 2 >> 16);
            buffer.drawLine(exhaustX << 2 >> 16, exhaustY << 2 >> 16, exhaustBX << 2 >> 16, exhaustBY << 2 >> 16);
            buffer.drawLine(exhaustBX << 2 >> 16, exhaustBY << 2 >> 16, stemBX << 2 >> 16, stemBY << 2 >> 16);
            final int radius = 65536;
            buffer.setColor(156, 0, 0);
            // radius + radius << 2 >> 16 is the diameter in pixels: 2.0 times 4 gives 8.
            buffer.drawDot(exhaustAX << 2 >> 16, exhaustAY << 2 >> 16, radius + radius << 2 >> 16);
        }
        buffer.setColor(0, 0, 0);
        buffer.drawPixel(stemBX << 2 >> 16, stemBY << 2 >> 16);
        buffer.drawPixel(stemAX << 2 >> 16, stemAY << 2 >> 16);
    }

    /**
     * Builds chassis points from anchors 2, 0, 1, 4 and 3 with fixed offsets along the axis and
     * the normal, then joins them with grey lines.
     */
    private void drawChassis(final Sprites buffer, final int ux, final int uy, final int nx, final int ny) {
        final int limit = 32768;
        final int bottomX = this.anchors[2].x;
        final int bottomY = this.anchors[2].y;
        final int p1x = bottomX + (int)((long)nx * limit >> 16);
        final int p1y = bottomY + (int)((long)ny * limit >> 16);
        final int p2x = bottomX - (int)((long)nx * limit >> 16);
        final int p2y = bottomY - (int)((long)ny * limit >> 16);
        final int stud1x = this.anchors[0].x + (int)(ux * 32768L >> 16);
        final int stud1y = this.anchors[0].y + (int)(uy * 32768L >> 16);
        final int ax = stud1x - (int)(ux * 131072L >> 16);
        final int ay = stud1y - (int)(uy * 131072L >> 16);
        final int paw4x = ax + (int)(nx * 65536L >> 16);
        final int paw4y = ay + (int)(ny * 65536L >> 16);
        final int paw3x = ax + (int)(ux * 49152L >> 16) + (int)(nx * 49152L >> 16);
        final int paw3y = ay + (int)(uy * 49152L >> 16) + (int)(ny * 49152L >> 16);
        final int paw5x = ax + (int)(nx * 32768L >> 16);
        final int paw5y = ay + (int)(ny * 32768L >> 16);
        final int rootX = this.anchors[1].x;
        final int rootY = this.anchors[1].y;
        final int plink3x = this.anchors[4].x - (int)(ux * 49152L >> 16);
        final int plink3y = this.anchors[4].y - (int)(uy * 49152L >> 16);
        final int plink4x = plink3x - (int)(nx * 32768L >> 16);
        final int plink4y = plink3y - (int)(ny * 32768L >> 16);
        final int plink2x = plink3x - (int)(ux * 131072L >> 16) + (int)(nx * 16384L >> 16);
        final int plink2y = plink3y - (int)(uy * 131072L >> 16) + (int)(ny * 16384L >> 16);
        final int wx = this.anchors[3].x;
        final int wy = this.anchors[3].y;
        final int headX = wx + (int)(nx * 32768L >> 16);
        final int headY = wy + (int)(ny * 32768L >> 16);
        final int jawX = wx + (int)(nx * 114688L >> 16) - (int)(ux * 32768L >> 16);
        final int jawY = wy + (int)(ny * 114688L >> 16) - (int)(uy * 32768L >> 16);
        buffer.setColor(50, 50, 50);
        buffer.drawDot(paw5x << 2 >> 16, paw5y << 2 >> 16, limit + limit << 2 >> 16);
        // The lines ending at anchors 1 and 2 are left out after a crash, as computeForces drops
        // the springs to points 1 and 2.
        if (!this.crashed) {
            buffer.drawLine(p1x << 2 >> 16, p1y << 2 >> 16, paw4x << 2 >> 16, paw4y << 2 >> 16);
            buffer.drawLine(p2x << 2 >> 16, p2y << 2 >> 16, ax << 2 >> 16, ay << 2 >> 16);
        }
        buffer.drawLine(stud1x << 2 >> 16, stud1y << 2 >> 16, ax << 2 >> 16, ay << 2 >> 16);
        buffer.drawLine(stud1x << 2 >> 16, stud1y << 2 >> 16, wx << 2 >> 16, wy << 2 >> 16);
        buffer.drawLine(paw3x << 2 >> 16, paw3y << 2 >> 16, headX << 2 >> 16, headY << 2 >> 16);
        buffer.drawLine(headX << 2 >> 16, headY << 2 >> 16, jawX << 2 >> 16, jawY << 2 >> 16);
        if (!this.crashed) {
            buffer.drawLine(wx << 2 >> 16, wy << 2 >> 16, rootX << 2 >> 16, rootY << 2 >> 16);
            buffer.drawLine(jawX << 2 >> 16, jawY << 2 >> 16, rootX << 2 >> 16, rootY << 2 >> 16);
        }
        buffer.drawLine(paw4x << 2 >> 16, paw4y << 2 >> 16, plink4x << 2 >> 16, plink4y << 2 >> 16);
        buffer.drawLine(paw3x << 2 >> 16, paw3y << 2 >> 16, plink3x << 2 >> 16, plink3y << 2 >> 16);
        buffer.drawLine(plink3x << 2 >> 16, plink3y << 2 >> 16, plink2x << 2 >> 16, plink2y << 2 >> 16);
        buffer.drawLine(plink4x << 2 >> 16, plink4y << 2 >> 16, plink2x << 2 >> 16, plink2y << 2 >> 16);
    }

    /**
     * Draw order: optional perspective pass, wheel parts, spokes, hubs, body sector, outline,
     * rider, chassis, then the level overlay.
     */
    public void draw(final Sprites buffer) {
        // Skips drawing when anchors 1 and 2 coincide.
        if (this.anchors[1].x == this.anchors[2].x && this.anchors[1].y == this.anchors[2].y) {
            return;
        }
        // The frame axis runs from anchor 4 to anchor 3 and stays unnormalised only when its
        // length estimate is 0.
        int ux = this.anchors[3].x - this.anchors[4].x;
        int uy = this.anchors[3].y - this.anchors[4].y;
        final int mag = approxLength(ux, uy);
        if (mag != 0) {
            ux = (int)(((long)ux << 32) / mag >> 16);
            uy = (int)(((long)uy << 32) / mag >> 16);
        }
        final int nx = -uy;
        final int ny = ux;
        if (this.crashed) {
            // After a crash the x span under anchors 3 and 4, low end first, is passed to the
            // level's markSegment.
            int groundA = this.anchors[4].x;
            int groundB = this.anchors[3].x;
            if (groundA < groundB) {
                final int swap = groundA;
                groundA = groundB;
                groundB = swap;
            }
            this.levelManager.level.markSegment(groundB, groundA);
        }
        if (LevelManager.perspective) {
            this.levelManager.renderAt(buffer, this.anchors[0].x, this.anchors[0].y);
        }
        if (this.bareBike) {
            this.drawWheels(buffer, ux, uy);
        }
        if (!Micro.showTyres) {
            this.drawSpokes(buffer);
        }
        this.drawDecorations(buffer);
        if (this.bareBike) {
            buffer.setColor(170, 0, 0);
        } else {
            buffer.setColor(50, 50, 50);
        }
        // Sector radius strengths[0] times 4 gives 7 pixels.
        buffer.drawSector(this.anchors[1].x << 2 >> 16, this.anchors[1].y << 2 >> 16, MathTables.strengths[0] << 2 >> 16, FixedMath.angle(ux, uy));
        if (!this.crashed) {
            this.drawOutline(buffer);
        }
        this.drawBody(buffer, ux, uy, nx, ny);
        if (!this.bareBike) {
            this.drawChassis(buffer, ux, uy, nx, ny);
        }
        this.levelManager.render(buffer);
    }

    static {
        // Contact strengths by kind: 1.75 for the points at ±3.5, 1.0 for points 0, 3 and 4, and
        // 0.5 for point 5.
        MathTables.strengths = new int[] { 114688,
                65536,
                32768 };
    }
}
