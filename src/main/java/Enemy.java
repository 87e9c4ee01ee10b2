public final class Enemy extends Actor {
    // attack shape and reach taken from the current frame set
    public byte shape;
    public byte reach;
    public boolean wide;
    public boolean walking;

    public byte attackRepeats = 99;
    public byte gridX;
    public byte gridY;
    public byte lives;
    public int hiddenTicks;

    public MapObject mapEntry;

    public byte attackDelay = 6;

    public byte savedX;
    public byte savedY;
    public byte savedSubX;
    public byte savedSubY;

    public byte slot;
    public byte pending; // frame/action of next state
    public byte state; // AI mode
    public byte range; // how close enemy must be to attack
    public boolean alerted;
    public byte waitCount;
    public byte waitLimit;
    public byte failures;

    public byte mode;
    public byte stepCount;
    public byte[] path;
    public byte targetX;
    public byte targetY;
    LineStepper walker;
    public boolean following;
    public boolean clockwise = true;

    public boolean stunned;
    public byte stunTimer;

    public byte energy; // for "recharging" special moves
    public boolean charged;
    public boolean armed;
    public byte cooldownReset;
    public byte heatTicks;
    public byte variant;
    public byte heat;

    // slots of the two linked parts (sprite 17)
    public byte[] partners;

    // set after a hit lands; suppresses further hits until the attack ends
    public boolean blocked;
    public byte delay;
    public byte step;

    public Enemy() {
        path = null;
        walker = new LineStepper();
        lives = 3;
    }

    public final void init(byte sprite, byte variant) {
        setLife(3);
        mapEntry = GameEngine.instance.level.tiles[slot & 0xFF];
        this.spriteId = sprite;
        this.variant = variant;
        configureKind(this.spriteId, this.variant);
        step = 1;
        delay = 0;
        hiddenTicks = 0;
        if (lives > 0) {
            // lives counts the remaining respawns: 3 from the constructor, one used on every init,
            // and it never goes below 0.
            lives--;
        }
    }

    public final boolean linkPartners(byte slot1, byte slot2) {
        // Only sprite 17 links parts. charged is set even if linking fails, and partners[0] can be
        // filled while the call returns false.
        if (this.spriteId != (byte) 17) return false;
        if (this.partners == null) {
            this.partners = new byte[2];
        }
        this.charged = true;
        if (GameEngine.instance.enemies[slot1] != null) {
            this.partners[0] = slot1;
            if (GameEngine.instance.enemies[slot2] != null) {
                this.partners[1] = slot2;
                return true;
            }
        }
        return false;
    }

    // set life and type depending on kind
    private void configureKind(byte kind, byte type) {
        switch (kind) {
            case 10:
                cooldownReset = 4;
                attackDelay = 6;
                if (type == 1) {
                    setLife(3);
                    range = 10;
                    setState((byte) 8, false);
                } else if (type == 2) {
                    setLife(4);
                    range = 8;
                    setState((byte) 1, false);
                } else if (type == 3) {
                    setLife(4);
                    range = 8;
                    setState((byte) 8, false);
                }
                break;
            case 11:
                cooldownReset = 4;
                range = 10;
                attackDelay = 5;
                if (type == 1) {
                    setLife(6);
                    setState((byte) 4, false);
                } else if (type == 2) {
                    setLife(6);
                    setState((byte) 5, false);
                } else if (type == 3) {
                    setLife(7);
                    setState((byte) 6, false);
                }
                break;
            case 12:
                cooldownReset = 2;
                range = 14;
                setLife(8);
                attackDelay = 5;
                if (type == 1) {
                    setState((byte) 5, false);
                } else if (type == 2) {
                    setState((byte) 3, false);
                } else if (type == 3) {
                    setState((byte) 8, false);
                }
                break;
            case 13:
                cooldownReset = 4;
                setLife(15);
                range = 20;
                this.attackDelay = 4;
                if (type != 0) {
                    setState((byte) 10, false);
                }
                break;
            case 15:
                cooldownReset = 4;
                setLife(15);
                range = 20;
                attackDelay = 6;
                if (type != 0) {
                    setState((byte) 10, false);
                }
                break;
            case 16:
            case 17:
            // Sprites 16–18 start in attack-wait mode 8 with a still animation and no state change.
            case 18:
                cooldownReset = 0;
                setLife(20);
                range = 20;
                this.pendingAnim = 0;
                this.mode = 8;
                attackDelay = 2;
                break;
        }
        // Variant 0 overrides any kind's setup with idle state 20 and no move cooldown.
        if (type == 0) {
            cooldownReset = 0;
            setState((byte) 20, false);
        }
    }

    private boolean setState(byte state, boolean animate) {
        boolean result = true;
        this.state = state;
        switch (this.state) {
            case 0:
                this.mode = 0;
                this.pendingAnim = 0;
                break;
            case 1:
            case 3:
                wide = false;
                // States 1–3 keep mode 8 if it is already set, so they do not interrupt an attack
                // wait.
                if (mode != (byte) 8) {
                    this.mode = 2;
                }
                break;
            case 2:
                wide = true;
                if (mode != (byte) 8) {
                    this.mode = 2;
                    break;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                this.mode = 11;
                this.pendingAnim = 0;
                break;
            case 10:
                // State 10 starts chasing only from idle mode 0; any other mode is left as it was.
                if (mode == (byte) 0) {
                    this.mode = 2;
                }
                break;
            case 20:
                this.mode = 0;
                this.pendingAnim = 0;
                break;
        }
        // State 10 sets no frames; the boss attack is chosen in chooseBossAttack, and its result is
        // returned.
        if (this.state != (byte) 10) {
            selectFrames(this.state);
        } else {
            result = chooseBossAttack(this.spriteId);
        }
        return result;
    }

    // select frames depending on state
    private void selectFrames(byte state) {
        int set = 0;
        switch (state) {
            case 1:
            case 3:
            case 4:
            case 6:
            case 7:
                set = 3;
                break;
            case 2:
            case 5:
            case 8:
                set = 4;
                break;
        }
        if (set != 0) pickFrame((byte) set);
    }

    // takes shape and reach from the first non-empty frame of the set
    private void pickFrame(byte set) {
        for (int x = 0; x < animFrames[set].length; x++) {
            // Strength is the reach in steps used by findBestPath: shapes 0–2 give 2, 3 gives 4,
            // 4–5 give 6, 6 gives 7. A set with no non-empty frame leaves shape and reach
            // unchanged.
            if (animFrames[set][x].size > 0) {
                this.shape = animFrames[set][x].offsets[0];
                switch (this.shape) {
                    case 0:
                    case 1:
                    case 2:
                        this.reach = 2;
                        break;
                    case 3:
                        this.reach = 4;
                        break;
                    case 4:
                    case 5:
                        this.reach = 6;
                        break;
                    case 6:
                        this.reach = 7;
                        break;
                }
                return;
            }
        }
    }

    // respawns the enemy once it has been gone long enough
    public final void refreshState() {
        // if actor is visible, run base class' method
        if (visible) {
            super.refreshState();
            return;
        }
        // The post-increment compares the old value, so a hidden enemy comes back on the 172nd
        // hidden tick (old value 171). Sprites 13 and up never respawn, and lives caps how many
        // times it can happen.
        if (hiddenTicks++ <= 170 || spriteId >= 13
                || lives <= 0) {
            return;
        }
        // bring the enemy back where it was removed
        this.mapEntry.posX = this.savedX;
        this.mapEntry.posY = this.savedY;
        this.mapEntry.subX = this.savedSubX;
        this.mapEntry.subY = this.savedSubY;
        setVisible(true);
        init(this.spriteId, this.variant);
        GameEngine.instance.relocate(this);
    }

    public final void updateTurn() {
        if (!visible ||
                !GameEngine.instance.player.visible ||
                variant == 0) return;
        // enemy is visible, player is visible and a variant is set

        if (this.stunTimer > 0) this.stunTimer--;
        // heat decays by one every 101 ticks
        if (this.heatTicks >= 100) {
            this.heatTicks = 0;
            if (this.heat > 0) this.heat--;
        } else {
            this.heatTicks++;
        }
        computeHalfCells(GameEngine.instance.player.moveX, GameEngine.instance.player.moveY,
                GameEngine.instance.player.moveSubX, GameEngine.instance.player.moveSubY, false);

        // update appropriate AI based on mode
        switch (mode) {
            case 2:
                moveOrChase();
                break;
            case 3:
                dash();
                break;
            case 5:
                teleport();
                break;
            case 8:
                if (spriteId == 17 || spriteId == 18 || spriteId == 16) {
                    attackWait();
                } else {
                    attackTick();
                }
                break;
            case 11:
                circleTick();
                break;
            case 12:
                if (this.waitCount > 0) {
                    this.waitCount--;
                } else {
                    disappear();
                }
                break;
            case 9:
            case 10:
                waitTick();
                break;
        }
        if (!GameEngine.instance.player.visible) {
            mode = 0;
            following = false;
            this.pendingAnim = 0;
        }
        if ((spriteId != 15 && spriteId != 17)) return;
        // charge up special ability
        if (energy >= 125) return;
        energy++;

    }

    // combined "wander and maybe chase player" function
    public final void moveOrChase() {
        if (delay > 0) {
            delay--;
            return;
        }
        // chooseState returns setState's result; false (a sprite-15 teleport) skips the rest of
        // this tick.
        if (!chooseState(inRange(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 4))) return;
        boolean canHit = canHitTarget();
        if (!this.following) {
            // try to find a way to player
            if (canSee() && this.moveSteps == 0) {
                this.following = tryFindPath();
                if (following) {
                    startFollow();
                } else {
                    tryStep();
                }
            } else {
                chooseNextMove();
            }
        } else if (canHit && this.moveSteps == 0) {
            // try to attack under various circumstances
            if (!tryBackOff()) {
                startAttack();
            }
        } else {
            advanceAlongPath();
        }
        // Once more than 5 path searches have failed and the enemy is at rest, the chase is
        // dropped and wandering starts again.
        if (moveSteps == 0 && failures > 5) {
            resetMove();
        }
        // moveSteps == 1 marks the last sub-step, so the cooldown starts as the step ends.
        if (moveSteps == 1) {
            delay = cooldownReset;
        }
    }

    public final void attackTick() {
        if (waitCount >= waitLimit) {
            if (this.animSet == (byte) 5) {
                // A sprite-13 pending attack 4 turns into an 8-step dash instead of a normal
                // attack.
                if (spriteId == 13 && pending == 4) {
                    this.pendingAnim = 4;
                    mode = 3;
                    stepCount = 8;
                } else {
                    setFacing(getQuadrant(this.halfX, this.halfY, this.targetHalfX,
                            this.targetHalfY));
                    this.pendingAnim = this.pending;
                    // The next wait is 18 ticks plus the length of the pending animation.
                    waitLimit = (byte) (18 + frameCount(pending));
                }
                waitCount = 0;
            } else {
                following = tryFindPath();
                if (following) {
                    waitCount = 0;
                    startFollow();
                } else {
                    setFacing(getQuadrant(this.halfX, this.halfY, this.targetHalfX,
                            this.targetHalfY));
                    waitCount = 0;
                    startFollow();
                }
            }
        } else {
            waitCount++;
        }
        tryHitTarget();
    }


    // delay act
    public final void waitTick() {
        if (this.delay != 0) {
            delay--;
        } else {
            advanceAlongPath();
            if (moveSteps == 1) {
                delay = cooldownReset;
            }
        }
    }

    // circle around the player until it comes into reach
    public final void circleTick() {
        if (canSee()) {
            chooseState(inRange(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) 4));
            this.stepCount = 0;
        } else {
            // Only states 7 and 8 circle. A new direction is picked every 16 ticks; if that cell
            // is blocked, the turning direction flips and the opposite neighbour is used.
            if (this.state == (byte) 7 || this.state == (byte) 8) {
                // state is 7 or 8 so the sprite might need to move in a circle to get to the player
                if (this.stepCount == 0) {
                    byte nextDir = rotateDir(this.facing);
                    byte x = GameEngine.instance.hitTester.stepX(nextDir, this.halfX, (byte) 1);
                    byte y = GameEngine.instance.hitTester.stepY(nextDir, halfY, (byte) 1);

                    // check for collisions
                    byte value = GameEngine.instance.moveValidator.checkMoveMode((byte) (x >> 1), (byte) (y >> 1),
                            x % 2 == 0 ? (byte) 0 : (byte) 4, y % 2 == 0 ? (byte) 0 : (byte) 2, (byte) 1);

                    // if not free space to move as desired, switch to other path and run again
                    if (value == 0 || value == 3 || value == 8) {
                        ;
                    } else {
                        this.clockwise = !this.clockwise;
                        nextDir = rotateDir(this.facing);
                    }
                    facing = nextDir;
                    stepCount = 15;
                } else {
                    stepCount--;
                }
            }
        }
    }

    // restart following process
    private void resetMove() {
        failures = 0;
        stepCount = 0;
        path = null;
        following = false;
    }

    // turn to the neighbouring direction in {0, 1, 3, 2} order
    private byte rotateDir(byte dir) {
        // The order 0, 1, 3, 2 is the ring of directions that rotation walks. Clockwise from 3
        // (index 2) gives 2; counter-clockwise from 0 wraps index -1 to 3 and gives 2. A dir that
        // is not in the ring is treated as index 0.
        byte[] ring = new byte[]{0, 1, 3, 2};
        byte index = 0;
        // find index of the given direction in "arr"
        for (int x = 0; x < 4; x++) {
            if (ring[x] == dir) {
                index = (byte) x;
                break;
            }
        }

        byte next = (byte) (index + 1);
        // step the other way when counter-clockwise
        if (!clockwise) next = (byte) (index - 1);

        byte value;
        if (clockwise) {
            value = next;
            if (value > 3) value = 0;
        } else {
            value = next;
            if (value < 0) value = (byte) 3;
        }
        return ring[value];
    }

    private boolean chooseState(boolean near) {
        byte newState = this.state;
        switch (this.spriteId) {
            case 10:
                if (this.variant == 1) {
                    newState = 2;
                    break;
                } else if (this.variant == 2) {
                    newState = 1;
                    break;
                } else if (this.variant == 3) {
                    if (near) {
                        newState = 1;
                        break;
                    }
                    newState = 2;
                    break;
                }
                break;
            case 11:
                if (this.variant == 1) {
                    newState = 1;
                    break;
                } else if (this.variant == 2) {
                    if (near) {
                        newState = 1;
                        break;
                    }
                    newState = 2;
                    break;
                } else if (this.variant == 3) {
                    newState = 3;
                    break;
                }
                break;
            case 12:
                if (variant == 1) {
                    newState = 2;
                    break;
                }
                if (variant == 2) {
                    newState = 3;
                    break;
                }
                if (variant != 3) break;
                if (near) {
                    newState = 3;
                    break;
                }
                newState = 2;
                break;
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
                newState = 10;
                break;
        }
        return setState(newState, false);
    }

    // walks away from the current direction until blocked and builds a path to the last free cell
    private boolean backOff(byte range) {
        byte tX = 0;
        byte tY = 0;
        int freeCount = 0;
        byte back = reverseDir(this.facing);
        // Walks at most range - 1 cells straight back. The last cell probed, even a blocked one,
        // becomes the target if at least one cell was free.
        for (int x = 1; x < range; x++) {
            tX = GameEngine.instance.hitTester.stepX(back, halfX, (byte) x);
            tY = GameEngine.instance.hitTester.stepY(back, halfY, (byte) x);

            byte value = GameEngine.instance.moveValidator.checkMoveMode((byte) (tX >> 1), (byte) (tY >> 1),
                    tX % 2 == 0 ? (byte) 0 : (byte) 4, tY % 2 == 0 ? (byte) 0 : (byte) 2, (byte) 1);

            if (value == 0 || value == 3 || value == 8) {
                freeCount++;
            } else {
                break;
            }
        }
        if (freeCount > 0) {
            this.targetX = tX;
            this.targetY = tY;
            return this.buildPathTo(
                    halfX, this.halfY, this.targetX, this.targetY);
        }
        return false;
    }


    public final void startFollow() {
        this.mode = 2;
        this.stepCount = 0;
        this.failures = 0;
        this.delay = 0;
        this.pendingAnim = 1;
    }

    // find valid path towards player
    public final boolean tryFindPath() {
        // A wide enemy gets a second attempt in wide mode. Each total failure adds to failures,
        // and moveOrChase resets the chase once failures exceeds 5.
        if (findBestPath(false, reach, false)) {
            failures = 0;
            return true;
        }
        if (wide && findBestPath(true, reach, false)) {
            failures = 0;
            return true;
        }
        failures = (byte)(failures + 1);
        return false;
    }



    public final boolean findBestPath(boolean wide, byte reach, boolean singleAdjust) {
        byte probeX = 0;
        byte probeY = 0;
        Cell[] cells = new Cell[4];
        // for each direction, walk away from the player until something blocks the way
        for (int dir = 0; dir < 4; dir++) {
            cells[dir] = new Cell();
            cells[dir].col = this.targetHalfX;
            cells[dir].row = this.targetHalfY;
            // Each ray walks away from the player for at most reach - 1 steps and keeps the
            // last free cell. If the first step is blocked, the cell stays on the player's own
            // tile.
            for (int dist = 1; dist < reach; dist++) {
                probeX = GameEngine.instance.hitTester.stepX((byte) dir, targetHalfX, (byte) dist);
                probeY = GameEngine.instance.hitTester.stepY((byte) dir, targetHalfY, (byte) dist);

                byte value = GameEngine.instance.moveValidator.checkMoveMode((byte) (probeX >> 1), (byte) (probeY >> 1),
                        probeX % 2 == 0 ? (byte) 0 : (byte) 4, probeY % 2 == 0 ? (byte) 0 : (byte) 2, (byte) 1);

                if (value == 0 || value == 3 || value == 8) {
                    cells[dir].col = probeX;
                    cells[dir].row = probeY;
                } else {
                    break;
                }
            }
            // Squared distance from the enemy to the last probed cell, for example dx 3, dy 4
            // gives 25; only used to order the candidates.
            cells[dir].distance = (probeX - this.halfX) * (probeX - this.halfX) + (probeY - this.halfY) * (probeY - this.halfY);
        }
        // Simple exchange sort of the four candidates, nearest first by distance.
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                // sort by distance to this enemy
                if (cells[i].distance > cells[j].distance) {
                    Cell temp = cells[i];
                    cells[i] = cells[j];
                    cells[j] = temp;
                }
            }
        }
        // Non-wide attackers, or the second wide pass, take the nearest cell. A wide attacker
        // prefers the first cell outside half its reach, and falls back to the nearest cell if
        // that one cannot hit the player.
        if (wide || !this.wide) {
            // select the nearest cell
            this.targetX = cells[0].col;
            this.targetY = cells[0].row;
        } else {
            // take the first cell outside half the reach around the player
            for (int i = 0; i < 4; i++) {
                this.targetX = cells[i].col;
                this.targetY = cells[i].row;
                if (!inRange(this.targetX, this.targetY, this.targetHalfX, this.targetHalfY, (byte) (reach >> 1))) {
                    break;
                }
            }
            if (!singleAdjust && !canHitFrom(this.targetX, this.targetY)) {
                this.targetX = cells[0].col;
                this.targetY = cells[0].row;
            }
        }
        return buildPathTo(this.halfX, this.halfY, this.targetX, this.targetY);
    }

    // base pathfinding method
    private boolean buildPathTo(byte x1, byte y1, byte x2, byte y2) {
        boolean found = false;
        this.stepCount = 0;
        QuadNode node = null;
        // clear the old path
        this.path = null;
        // A null node or zero iterations leaves path null, and nextPathStep then returns -1.
        if ((node = GameEngine.instance.pathFinder.findPath(x1, y1, x2, y2)) != null
                &&
                GameEngine.instance.pathFinder.getIterations() > 0) {
            // getIterations gives the path length. Nodes are walked from the goal back to the
            // start, so path is filled from the end; the start node has no parent and writes
            // nothing.
            path = new byte[GameEngine.instance.pathFinder.getIterations()];
            int x = GameEngine.instance.pathFinder.getIterations() - 1;
            while (node != null) {
                if (node.parent != null) {
                    // direction from the parent node to this node
                    this.path[x] = getQuadrant(node.parent.x, node.parent.y,
                            node.x, node.y);
                }
                node = node.parent;
                x--;
            }
            found =  true;
        }
        // The pathfinder's lists are cleared on success and on failure, so the next search starts
        // empty.
        GameEngine.instance.pathFinder.clearLists();
        return found;
    }

    // returns -1 once the path is used up
    public final byte nextPathStep() {
        if (path != null &&
                stepCount < path.length) {
            return path[stepCount];
        } else {
            return -1;
        }
    }

    public final void advanceAlongPath() {
        if (moveSteps != 0) return;
        byte next = this.nextPathStep();
        // stepCount is advanced before the step is checked, so a blocked step is still consumed;
        // the repath below restarts it at 0.
        this.stepCount++;
        if (stunned) stunned = false;
        // At the end of the path, waiting modes 9/10 go back to 2. The enemy attacks if it can hit
        // from here, otherwise it searches again and takes the first new step.
        if (next == -1) {
            if (mode == 9 || mode == 10) {
                mode = 2;
            }
            if (canHitFrom(this.halfX, this.halfY)) {
                startAttack();
                return;
            } else {
                following = tryFindPath();
                if (following) {
                    next = nextPathStep();
                    stepCount++;
                }
            }
        }
        // next may still be -1 here, and canMoveTo rejects -1, which leads to another path search.
        if (canMoveTo(next)) {
            facing = next;
            moveSteps = step;
            moveSpeed = step;
        } else {
            following = tryFindPath();
            if (following)
                facing = nextPathStep();

        }
    }

    public final boolean canMoveTo(byte dir) {
        // check if next direction known from pathfinding is ok to move into
        if (dir == -1) return false;
        byte value = GameEngine.instance.moveValidator.checkMove((byte) 1,
                posX, posY, subX, subY, dir);

        switch (value) {
            case 0:
            case 3:
            case 8:
                return true;
        }
        return false;
    }

    public final boolean canSee() {
        if (this.facing < 0) return false;
        // The reach box is range wide in the facing axis plus a third of range behind. With range
        // 10, backRange = 3 and the box is 13 x 13; facing 0 puts its left edge at halfX - 10
        // and its top at halfY - 3.
        byte backRange = (byte) (range / 3);

        byte rangeWidth = (byte) (range + backRange);
        byte rangeHeight = rangeWidth;

        // top left corner of the area in front of the enemy, depending on its direction
        int left = 0;
        int top = 0;
        switch (facing) {
            case 0:
                left = halfX - range;
                top = halfY - backRange;
                break;
            case 1:
                left = halfX - range;
                top = halfY - range;
                break;
            case 2:
                left = halfX - backRange;
                top = halfY - backRange;
                break;
            case 3:
                left = halfX - backRange;
                top = halfY - range;
                break;
        }

        // clip the area at the map's edge
        if (left < 0) {
            rangeWidth += left;
            left = 0;
        }
        if (top < 0) {
            rangeHeight += top;
            top = 0;
        }
        if (!GameEngine.instance.hitTester.inRect(left, top, rangeWidth, rangeHeight, this.targetHalfX, this.targetHalfY)) {
            return false;
        }

        // follow the line of sight to the player
        walker.setLine(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);
        // At most range - 1 line steps are taken. The player counts as seen only if the line
        // reaches targetHalfX/targetHalfY before a blocking cell. Value 10 passes sight here,
        // although it does not pass movement.
        for (int x = 1; x < range; x++) {
            walker.stepLine();
            byte tX = walker.outX;
            byte tY = walker.outY;
            if (tX == this.targetHalfX && tY == this.targetHalfY) {
                return true;
            }
            byte value = GameEngine.instance.moveValidator.checkMoveMode((byte) (tX >> 1), (byte) (tY >> 1),
                    tX % 2 == 0 ? (byte) 0 : (byte) 4, tY % 2 == 0 ? (byte) 0 : (byte) 2, (byte) 1);

            if (!(value == 0 || value == 3 || value == 8 || value == 10)) {
                break;
            }
        }
        return false;
    }

    public final boolean canHitTarget() {
        return GameEngine.instance.hitTester.hitTest(shape, halfX, halfY, facing, targetHalfX, targetHalfY);
    }

    public final boolean canHitFrom(byte tX, byte tY) {
        for (int dir = 0; dir < 4; dir++) {
            if (GameEngine.instance.hitTester.hitTest(shape, tX, tY, (byte) dir, targetHalfX, targetHalfY))
                return true;
        }
        return false;
    }

    // whether (x2, y2) lies in the square of the given radius around (x1, y1)
    public final boolean inRange(byte x1, byte y1, byte x2, byte y2, byte range) {
        int left = x1 - range;
        int top = y1 - range;
        // The square's side is 2 * range + 1. With x1 = 10 and range 4, left = 6 and size = 9, so
        // x2 in 6..14 is in range; range 0 accepts only the same cell.
        int size = (range << 1) + 1;
        return x2 >= left && y2 >= top && x2 < left + size && y2 < top + size;
    }

    public final boolean tryHitTarget() {
        byte tX = 0;
        byte tY = 0;
        // animation in progress hits player with current direction/shape
        if ((spriteId == 13 && charged) || blocked)
            return false;

        byte facing = this.facing;
        // A frameIndex of -1 or an empty frame means there is nothing to hit with.
        if (frameIndex <= -1 || animFrames[this.animSet][this.frameIndex].size <= 0) {
            return false;
        }
        byte shape = animFrames[this.animSet][this.frameIndex].offsets[0];
        byte damage = animFrames[this.animSet][this.frameIndex].offsets[1];
        // Sprites 16 and 18 shift the hit origin by the frame's offsets 4 and 5 and always test
        // facing 3.
        if (spriteId == 18 || spriteId == 16) {
            tX = (byte) (animFrames[this.animSet][this.frameIndex].offsets[4] / 8 - 1);
            tY = (byte) (animFrames[this.animSet][this.frameIndex].offsets[5] / 4 + 1);
            facing = 3;
        }
        // Positions are in half cells: the whole cell times 2 plus one for a sub-offset (moveSubX 4
        // or moveSubY 2). moveX 5 with moveSubX 4 gives hitX 11.
        int hitX = (this.moveX + tX) * 2 + (this.moveSubX / 4);
        int hitY = (this.moveY + tY) * 2 + (this.moveSubY / 2);
        int playerX = GameEngine.instance.player.moveX * 2 + (GameEngine.instance.player.moveSubX / 4);
        int playerY = GameEngine.instance.player.moveY * 2 + (GameEngine.instance.player.moveSubY / 2);

        boolean result = GameEngine.instance.hitTester.hitTest(shape, (byte) hitX, (byte) hitY,
                facing, (byte) playerX, (byte) playerY);

        if (result) {
            if (spriteId == 17 || spriteId == 18 || spriteId == 16) {
                blocked = true;
            }
            GameEngine.instance.player.onTouch(damage, animFrames[this.animSet][this.frameIndex].offsets[2], this);
            return true;
        }
        return false;
    }

    // "x chance of y happening"
    public final boolean rollChance(int chance) {
        // The roll is 0..9 and succeeds when it is at most chance, so rollChance(5) succeeds 6
        // times in 10 and rollChance(9) always succeeds.
        int roll = this.randomInt(10);
        return roll <= chance;
    }

    public final void startAttack() {
        this.path = null;
        this.failures = 0;
        setFacing(getQuadrant(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
        this.mode = 8;
        this.alerted = true;
        this.pendingAnim = 5;
        if (spriteId == 15 && stunned) {
            waitLimit = frameCount((byte) 5);
            this.stunned = false;
        } else {
            waitLimit = attackDelay;
        }
        switch (spriteId) {
            case 10:
            case 11:
            case 12:
                this.setPendingAttack();
                break;
        }
        this.waitCount = 0;
    }

    private void setPendingAttack() {
        switch (this.state) {
            case 1:
            case 3:
                pending = 3;
                break;
            case 2:
                this.pending = 4;
        }
    }

    public final void startRecover() {
        // Stepping frameIndex back and setting mode 12 holds the sprite, because advanceFrame
        // skips nextFrame in mode 12. The 6-tick count then runs down in updateTurn before
        // disappear().
        this.mode = 12;
        this.frameIndex--;
        this.waitCount = 6;
    }

    public final void disappear() {
        this.following = false;
        this.alerted = false;
        // Saves the sub-cell position for refreshState to restore, then parks the map entry at
        // zero while the enemy is hidden.
        this.savedX = this.moveX;
        this.savedY = this.moveY;
        this.savedSubX = this.moveSubX;
        this.savedSubY = this.moveSubY;
        this.mapEntry.posX = 0;
        this.mapEntry.posY = 0;
        this.mapEntry.subX = 0;
        this.mapEntry.subY = 0;
        this.setVisible(false);
        GameEngine.instance.script.setPhase((byte) 5, (byte) (this.slot & 0xFF));
    }

    final void draw() {
        // In recovery mode 12 the sprite is drawn only on even waitCount, which makes it blink.
        if (this.mode != 12 || this.mode == 12 && this.waitCount % 2 == 0) {
            super.draw();
        }
    }

    // picks the special attack for the boss sprites
    private boolean chooseBossAttack(byte sprite) {
        int attack = 0;
        byte attackType = 0;
        this.wide = false;
        switch (sprite) {
            case 13: {
                // life picks the attack: 12+ gives 3, 6–11 gives 4, below 6 gives 6. A
                // failed 6-in-10 roll, when the player is farther than 4, switches to 4; a success
                // arms the follow-up leap.
                if (life >= 12) {
                    attack = 3;
                } else if (life >= 6) {
                    attack = 4;
                    cooldownReset = 0;

                } else {
                    attack = 6;
                    cooldownReset = 0;
                    if (!this.rollChance(5)) {
                        if (!inRange(halfX, halfY, targetHalfX, targetHalfY, (byte) 4)) {
                            attack = 4;
                        }
                    } else {
                        armed = true;
                    }
                }
                this.pending = (byte) attack;

                // Attack 4 has fixed reach values instead of those from a frame, and uses the wide
                // approach.
                if (this.pending == 4) {
                    shape = 4;
                    reach = 6;
                    wide = true;
                } else {
                    this.pickFrame((byte) attack);
                }

                break;
            }
            case 15: {
                // At 8+ life, energy 90+ triggers attack 4; below 8 life, 60+ is enough. Attack 4
                // spends all energy and starts a teleport to a cell next to the player.
                if (life >= 8) {
                    if (energy >= 90) {
                        attack = 4;
                    } else {
                        attack = 3;
                    }
                }
                else if (energy >= 60) {
                    attack = 4;
                }
                else {
                    attack = 6;
                }
                this.pending = (byte) attack;
                if (this.pending == 4) {
                    this.energy = 0;
                    this.path = null;
                    this.waitLimit = this.attackDelay;
                    this.waitCount = 0;
                    this.mode = 5;
                    this.pendingAnim = 5;
                    this.pickCellNextToPlayer();
                    // Returns false so setState reports that the usual follow-up does not apply
                    // after the teleport starts.
                    return false;
                }
                this.pickFrame((byte) attack);
                break;
            }
            case 17: {
                if (energy >= 50) {
                    // When energy reaches 50, sprite 17 uses its own special attack and adds 20
                    // ticks. Otherwise a linked part near the player picks; if both boxes hold the
                    // player, partners[0] wins because it is checked last.
                    attackType = (byte) (this.queueAttack((byte) 3) + 20);
                    this.energy = 0;
                } else {
                    // the linked part next to the player picks the attack
                    if (GameEngine.instance.hitTester.inRect(
                            halfX - 20, halfY + 3, 20, 9, targetHalfX, targetHalfY)) {
                        // partners must have been filled by linkPartners; a player in neither box
                        // leaves attackType 0.
                        attackType = GameEngine.instance.enemies[this.partners[1]].queueAttack((byte) 3);
                    }
                    if (GameEngine.instance.hitTester.inRect(
                            halfX - 12, halfY + 9, 14, 13, targetHalfX, targetHalfY)) {
                        attackType = GameEngine.instance.enemies[this.partners[0]].queueAttack((byte) 3);
                    }
                }
                this.waitCount = 0;
                this.waitLimit = (byte) (attackType + this.attackDelay);
                break;
            }
        }
        return true;
    }

    // dash forward until blocked or the steps run out
    private void dash() {
        byte value = 0;
        if (moveSteps == 0) {
            stepCount--;
            // A dash continues through free cells and value 12; anything else, or running out of
            // stepCount, ends it in attack-wait mode 8 with an 18-tick wait.
            value = GameEngine.instance.moveValidator.checkMove((byte) 1, posX, posY, subX, subY, facing);
            if (stepCount == 0 ||
                    !(value == 0 || value
                            == 12
                            || value == 3 || value == 8)) {
                this.mode = 8;
                this.pendingAnim = 0;
                this.waitLimit = 18;
                this.waitCount = 0;
                this.charged = false;
            } else {
                moveSteps = 1;
                moveSpeed = 1;
            }
        }
        // A hit during the dash sets charged, which blocks further sprite-13 hits in tryHitTarget
        // until the dash ends.
        if (this.tryHitTarget()) {
            this.charged = true;
        }
    }

    // leap up to two diagonal steps ahead; stays in place if anything is in the way
    private void leap() {
        byte nextX = 0;
        byte nextY = 0;
        byte cellX = 0;
        byte cellY = 0;
        int subX = 0;
        int subY = 0;

        // Steps of 1 and then 2 both count from the start: the half-cells 1 and 2 steps ahead are
        // checked and the leap ends on the second. Any blocked step aborts it with no partial move.
        for (int x = 1; x < 3; x++) {
            nextX = this.halfX;
            nextY = this.halfY;
            switch (facing) {
                case 0:
                    nextX = (byte) (nextX + x);
                    nextY = (byte) (nextY - x);
                    break;
                case 1:
                    nextX = (byte) (nextX + x);
                    nextY = (byte) (nextY + x);
                    break;
                case 2:
                    nextX = (byte) (nextX - x);
                    nextY = (byte) (nextY - x);
                    break;
                case 3:
                    nextX = (byte) (nextX - x);
                    nextY = (byte) (nextY + x);
                    break;
            }
            cellX = (byte) (nextX >> 1);
            cellY = (byte) (nextY >> 1);
            subX = nextX % 2 == 0 ? 0 : 4;
            subY = nextY % 2 == 0 ? 0 : 2;

            byte value = GameEngine.instance.moveValidator.checkMoveMode(cellX, cellY, (byte) subX, (byte) subY,
                    (byte) 1);

            if (!(value == 0 || value == 3 || value == 8)) {
                return;
            }
        }
        // Only the whole cell is written back, so any sub-offset from before the leap stays
        // unchanged.
        this.moveX = cellX;
        this.posX = cellX;
        this.moveY = cellY;
        this.posY = cellY;
    }

    // teleport to the chosen grid cell once the wait is over, then try to hit
    private void teleport() {
        byte cellX = 0;
        byte offX = 0;
        byte cellY = 0;
        byte offY = 0;
        // Until waitCount reaches waitLimit the teleport only counts; afterwards a set other than 4
        // is asked to switch to set 4 first.
        if (waitCount >= waitLimit) {

            if (this.animSet == (byte) 4) {
                // The jump happens only on frame 4 of animation set 4, and only if the target cell
                // is free; otherwise the enemy stays put and still tries to hit.
                if (frameIndex == 4) {
                    // gridX/gridY are half-cell coordinates. gridX 11 splits into cell 5 with
                    // sub-offset 4, and halfX is rebuilt as 5 * 2 + 4 / 4 = 11, the same 4/2
                    // half-cell offsets as computeHalfCells and getCollision use.
                    cellX = (byte) (gridX >> 1);
                    cellY = (byte) (gridY >> 1);
                    offX = (byte) (gridX % 2 == 0 ? 0 : 4);
                    offY = (byte) (gridY % 2 == 0 ? 0 : 2);
                    byte value = GameEngine.instance.moveValidator.checkMoveMode(cellX, cellY, offX, offY, (byte) 1);

                    if (value == 0 || value == 3 || value == 8) {
                        this.posX = cellX;
                        this.moveX = cellX;
                        this.posY = cellY;
                        this.moveY = cellY;
                        subX = offX;
                        moveSubX = offX;
                        subY = offY;
                        moveSubY = offY;
                        halfX = (byte) (this.posX * 2 + this.subX / 4);
                        halfY = (byte) (this.posY * 2 + this.subY / 2);
                        facing = getQuadrant(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);
                    }
                }
                tryHitTarget();
            } else {
                pendingAnim = 4;
            }
        } else {
            this.waitCount++;
        }
    }

    // pick a free diagonal cell next to the player, starting from a random direction
    private void pickCellNextToPlayer() {
        byte blockedCount = 0;
        byte[] order = new byte[4];
        // The four neighbours are tried starting from a random one and wrapping around, for
        // example 2, 3, 0, 1, so no diagonal is always preferred.
        byte nextDir = (byte) this.randomInt(4);
        order[0] = nextDir;
        byte[] deltaX = new byte[]{-1, -1, 1, 1};
        byte[] deltaY = new byte[]{1, -1, 1, -1};
        for (int x = 1; x < 4; x++) {
            nextDir++;
            if (nextDir > 3) {
                nextDir = 0;
            }
            order[x] = nextDir;
        }
        byte nextX = this.targetHalfX;
        byte nextY = this.targetHalfY;
        for (int x = 0; x < 4; x++) {
            // deltaX/deltaY give the diagonal deltas per direction: 0 → (-1, +1), 1 → (-1, -1), 2 →
            // (+1, +1), 3 → (+1, -1).
            nextX = (byte) (this.targetHalfX + deltaX[order[x]]);
            nextY = (byte) (this.targetHalfY + deltaY[order[x]]);
            byte tX = (byte) (nextX >> 1);
            byte tY = (byte) (nextY >> 1);
            int subX = nextX % 2 == 0 ? 0 : 4;
            int subY = nextY % 2 == 0 ? 0 : 2;
            byte value = GameEngine.instance.moveValidator.checkMoveMode(tX, tY, (byte) subX, (byte) subY, (byte) 1);

            if (!(value == 0 || value == 3 || value == 8)) {
                blockedCount++;
                continue;
            }
            break;
        }
        // If all four diagonals around the player are blocked, the enemy targets its own cell
        // instead.
        if (blockedCount >= 4) {
            nextX = this.halfX;
            nextY = this.halfY;
        }
        this.setGridCell(nextX, nextY);
    }

    private boolean tryBackOff() {
        if (this.wide) {
            // Wide attackers that are too close (within half their reach) back off to a free cell.
            // If they can hit from there, they wait in mode 9; otherwise the old path is dropped.
            if (inRange(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY, (byte) (this.reach >> 1))) {
                if (this.backOff((byte) (this.reach >> 1)) && this.canHitFrom(this.targetX, this.targetY)) {
                    this.pendingAnim = 1;
                    this.mode = 9;
                    moveSteps = 0;
                    this.stepCount = 0;
                    this.failures = 0;
                    return true;
                }
                path = null;
            }
        }
        return false;
    }

    public final byte queueAttack(byte value) {
        // The wait is the total frame count of the wind-up (5), the chosen attack and set 1. This
        // call also stores the attack as pending and queues animation 5.
        byte delay = 0;
        pending = value;
        pendingAnim = 5;
        delay += frameCount((byte) 5);
        delay += frameCount(this.pending);
        delay += frameCount((byte) 1);
        return delay;
    }

    public final void setGridCell(byte cellX, byte cellY) {
        this.gridX = cellX;
        this.gridY = cellY;
        // Forces gridX and gridY to the same parity by bumping gridX, so (5, 4) becomes (6, 4) and
        // (4, 5) becomes (5, 5); teleport() relies on this when it splits the cell into a whole
        // cell and a sub-offset.
        if (gridY % 2 == 0 && gridX % 2 != 0 || gridY % 2 != 0 && gridX % 2 == 0) {
            gridX++;
        }
    }

    final int randomInt(int mod) {
        // Math.abs of the remainder keeps the result in 0..mod-1 even for negative nextInt values;
        // mod must be non-zero.
        return Math.abs(GameCanvas.instance.random.nextInt() % mod);
    }

    public final void attackWait() {
        if (spriteId == 17) {
            if (waitCount >= waitLimit) {
                chooseBossAttack(spriteId);
            } else {
                this.waitCount++;
            }
        }
        if (animSet == 3 || animSet == 4 || animSet == 6) {
            this.tryHitTarget();
        }
    }

    private void tryStep() {
        if (moveSteps != 0) return;
        byte dir = getQuadrant(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY);

        if (canMoveTo(dir)) {
            if (this.facing != 1) {
                pendingAnim = 1;
            }
            this.facing = dir;
            moveSteps = step;
            moveSpeed = step;
        }
    }


    // wander randomly: either stand still or walk in a random direction for a while
    public final void chooseNextMove() {
        byte value = (byte) 0;
        // A new wander leg is picked only when the last leg is over and no step is in progress.
        // One roll in four stands still; walking halves the leg, so 1..10 becomes 0..5 steps.
        if(stepCount <= 0 && moveSteps == 0) {
            value = (byte) randomInt(4);
            facing = (byte) randomInt(4);
            stepCount = (byte) (randomInt(10) + 1);

            if (value == 0) {
                this.pendingAnim = 0;
                walking = false;
            } else {
                this.pendingAnim = 1;
                walking = true;
                // A halved length of 0 ends the walk after the first step attempt, because
                // stepCount goes negative.
                stepCount = (byte) (stepCount >> 1);
            }
        }
        if(walking) {
            if(moveSteps != 0) return;
            if(canMoveTo(this.facing)) {
                stepCount--;
                moveSteps = step;
                moveSpeed = step;
            } else {
                stepCount = 0;
            }
        } else {
            stepCount--;
        }
    }

    // damage enemy
    public final void damage(int power, byte element) {
        // No damage in state 20, in mode 0 or 12, or once life is gone; sprites 16 and 18 ignore
        // damage completely.
        if (this.state != (byte) 20 &&
                mode != (byte) 0
                &&
                mode != (byte) 12 && life > 0) {
            if (spriteId == 18 || spriteId == 16) return;
            damage(power);
            // Heat adds up the power of earlier hits. Once heat is 3 or more, or the enemy is
            // still stunned, the next surviving hit stuns for 30 ticks and clears heat instead of
            // playing the hurt animation.
            if ((this.heat >= (byte) 3 ||
                    stunTimer != (byte) 0) &&
                            life > 0) {
                delay = 0;
                heat = 0;
                this.stunTimer = 30;
                stunned = true;
            } else {
                this.heat = (byte) (this.heat + power);
                this.mode = 7;
                this.pendingAnim = 2;
            }
            // A new hit clears blocked, so the enemy's next attack can land again.
            blocked = false;
            this.effectIndex = element;
            if (!this.alerted) {
                this.alerted = true;
            }
        }
    }

    // run during every thread cycle to advance sprite animation and position
    final void advanceFrame() {
        if (pendingAnim != -1) {
            playAnim(this.pendingAnim);
            this.frameCounter = -1;
        }
        // update frame counter
        this.frameCounter++;

        // The logical position moves once, at the start of a walking step (set 1 with moveSteps
        // still equal to step); stepMove then animates the transition.
        if (this.animSet == (byte) 1 && moveSteps == this.step) {
            moveBy(posX, posY, subX, subY, this.facing, false);
            setPosition(posX, posY, subX, subY, false);
        }

        if (this.mode != (byte) 12) {
            this.nextFrame();
        }
        // Sprite 13 leaps on frame 4 of animation set 6.
        if (this.spriteId == (byte) 13 && this.animSet == (byte) 6 && this.frameIndex == 4) {
            this.leap();
        }

        // move enemies if a translation is in progress
        this.stepMove(this.facing);

        mapEntry.moveX = this.moveX;
        mapEntry.moveY = this.moveY;
        mapEntry.moveSubX = this.moveSubX;
        mapEntry.moveSubY = this.moveSubY;
    }

    final void syncPosition() {
        // A position already on a grid point, (0, 0) or (4, 2), is left alone. Timer 1 or 3 is
        // snapped to a grid point depending on facing; facing 0 with moveSubY 1 moves to the next
        // cell up-right.
        if (this.moveSubX == 0
                && this.moveSubY == 0
                || this.moveSubX == 4
                && this.moveSubY == 2) {
        } else {
            if (this.moveSubY == 1) {
                switch (this.facing) {
                    case 0:
                        this.moveSubX = 0;
                        this.moveSubY = 0;
                        this.moveX++;
                        this.moveY--;
                        break;
                    case 1:
                    case 3:
                        this.moveSubX = 4;
                        this.moveSubY = 2;
                        break;
                    case 2:
                        this.moveSubX = 0;
                        this.moveSubY = 0;
                        break;
                }
            } else if (this.moveSubY == 3) {
                switch (this.facing) {
                    case 0:
                    case 2:
                        this.moveSubX = 4;
                        this.moveSubY = 2;
                        break;
                    case 1:
                        this.moveSubX = 0;
                        this.moveSubY = 0;
                        this.moveX++;
                        this.moveY++;
                        break;
                    case 3:
                        this.moveSubX = 0;
                        this.moveSubY = 0;
                        this.moveY++;
                        break;
                }
            }
        }

        // The snapped position is copied to the map entry and to posX/posY/subX/subY so that
        // later collision checks use it.
        mapEntry.moveX = this.moveX;
        mapEntry.posX = this.moveX;
        posX = this.moveX;
        mapEntry.moveY = this.moveY;
        mapEntry.posY = this.moveY;
        posY = this.moveY;

        mapEntry.moveSubX = this.moveSubX;
        mapEntry.subX = this.moveSubX;
        subX = this.moveSubX;
        mapEntry.moveSubY = this.moveSubY;
        mapEntry.subY = this.moveSubY;
        subY = this.moveSubY;

        this.mapEntry.facing = this.facing;
        GameEngine.instance.relocate(GameEngine.instance.level.tiles[this.slot & 0xFF]);
    }

    final byte frameCount(byte arg) {
        // A negative set (no pending animation) counts as 0 frames.
        if (arg > -1) {
            return (byte) animFrames[arg].length;
        } else {
            return 0;
        }
    }

    final void resetAnim() {
        switch (this.animSet) {
            case 1:
                if (spriteId != 17 && spriteId != 18 && spriteId != 16) {
                    setAnimSet(animSet);
                    break;
                } else {
                    setAnimSet((byte) 0);
                    break;
                }
            case 2:
                // When the hurt animation ends with life left, the attack wait resumes. Otherwise
                // recovery starts, and on sprite 17 the two linked parts also go into recovery.
                if (life > 0) {
                    this.mode = 8;
                    if (this.spriteId != 15) {
                        setFacing(getQuadrant(this.halfX, this.halfY, this.targetHalfX, this.targetHalfY));
                    }
                    if (this.spriteId == 13) {
                        if (this.pending == 3 || this.pending == 6) {
                            this.waitLimit = 0;
                        } else {
                            this.waitLimit = this.attackDelay;
                        }
                        if (this.wide) {
                            setAnimSet((byte) 0);
                        } else {
                            setAnimSet((byte) 5);
                        }
                    } else if (spriteId == 15) {
                        waitLimit = 0;
                        setAnimSet((byte) 5);
                    } else if (spriteId == 17) {
                        setAnimSet((byte) 3);
                        this.charged = true;
                    } else {
                        // State 3 enemies that are alerted attack at once 6 times in 10; unalerted
                        // ones always attack at once.
                        if (this.state == 3) {
                            if (this.alerted) {
                                if (this.alerted && this.rollChance(5)) {
                                    this.waitLimit = 0;
                                } else {
                                    this.waitLimit = this.attackDelay;
                                }
                            } else {
                                this.waitLimit = 0;
                            }
                        } else {
                            this.waitLimit = this.attackDelay;
                        }
                        if (wide) {
                            setAnimSet((byte) 0);
                        } else {
                            setAnimSet((byte) 5);
                        }
                    }
                    this.waitCount = 0;
                    break;
                } else {
                    this.startRecover();
                    if (spriteId != 17) break;
                    GameEngine.instance.enemies[this.partners[0]].startRecover();
                    GameEngine.instance.enemies[this.partners[1]].startRecover();
                    break;
                }
            case 3:
            case 4:
            case 6:
                if (spriteId == 13) {
                    if (this.animSet == (byte) 6 && this.armed) {
                        setAnimSet((byte) 4);
                        this.mode = 3;
                        this.stepCount = 8;
                        this.armed = false;
                        break;
                    }
                    setAnimSet((byte) 0);
                    break;
                } else if (spriteId == 15) {
                    if (this.animSet == (byte) 4) {
                        this.mode = 8;
                        waitLimit = 18;
                        this.waitCount = 0;
                    }
                    setAnimSet((byte) 0);
                    break;
                } else if (spriteId != 17 && spriteId != 18 && spriteId != 16) {
                    setAnimSet((byte) 0);
                    break;
                } else {
                    if (spriteId == 17) {
                        // After attack 3, sprite 17 repeats the set until attackRepeats, set to 20
                        // in case 5, runs down. Then it walks and its energy is cleared.
                        if (this.attackRepeats == 0) {
                            setAnimSet((byte) 1);
                            this.energy = 0;
                        } else {
                            setAnimSet(animSet);
                            this.attackRepeats--;
                        }
                    } else {
                        setAnimSet((byte) 1);
                    }
                    this.blocked = false;
                    break;
                }
            case 5:
                if (spriteId != 17 && spriteId != 18 && spriteId != 16) {
                    setAnimSet((byte) 5);
                    break;
                }
                // Sprites 16–18 play the pending attack after the wind-up, then clear it; with
                // nothing pending the set is left as it is.
                if (this.pending == 0) break;
                if (this.pending == 3) {
                    this.attackRepeats = 20;
                }
                setAnimSet(this.pending);
                this.pending = 0;
                break;
            default:
                setAnimSet((byte) 0);
                break;
        }
    }
}
