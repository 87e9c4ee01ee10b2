/*
 * Drives a map object that either hands its ticks and drawing to an enemy controller (kind 5) or
 * moves itself over 8x4-pixel tiles. startMove checks the target with moveValidator, moves
 * posX/posY/subX/subY a full step ahead at once and sets moves. step then calls advance once per
 * tick, which moves the drawn position moveX/moveY/moveSubX/moveSubY by half-steps, so two ticks
 * cover one full step. When moves reaches 0, advance copies the drawn position into pos, resets
 * state and lets the script continue.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Pawn extends MapObject {
    byte frame;
    byte width;
    byte height;
    /**
     * Half-steps left in the current move; a steps value of 2 passed to startMove is one full
     * step.
     */
    byte moves;
    byte offsetX;
    byte offsetY;
    /**
     * Set to 1 while a move is running. step acts only on 1, and advance sets it to 0 when moves
     * runs out.
     */
    byte state;
    /**
     * Set by startMove so that the first tick only advances and does not re-check the step pos has
     * already taken.
     */
    boolean moving;
    /**
     * While set, step advances every tick with no path check; advance clears it when the move
     * ends.
     */
    boolean followingHero;

    // Forwards the map-object update tick to the owning enemy controller.
    final void update() {
        // enemyIndex indexes GameEngine.enemies and selects the controller.
        GameEngine.instance.enemies[this.enemyIndex].updateTurn();
    }

    final void step() {
        switch (this.kind) {
            case 5: {
                GameEngine.instance.enemies[this.enemyIndex].refreshState();
                break;
            }

            default: {
                switch (this.state) {
                    case 1: {
                        if (this.followingHero) {
                            advance(this.facing);
                        } else if (this.moves > 0) {
                            if (this.moving) {
                                advance(this.facing);
                                this.moving = false;
                            } else if (!this.moving && this.moves % 2 == 0) {
                                byte hitType = GameEngine.instance.moveValidator.checkMove(
                                    (byte) 2,
                                    this.posX,
                                    this.posY,
                                    this.subX,
                                    this.subY,
                                    this.facing);

                                // Hit types 0, 3 and 8 let the move go on; startMove also accepts
                                // 0xA.
                                if (hitType == 0 || hitType == 3 || hitType == 8) {
                                    advance(this.facing);
                                    computeStep(this.posX, this.posY, this.subX, this.subY, this.facing, false);
                                    normalize(this.posX, this.posY, this.subX, this.subY, false);
                                } else {
                                    // Blocked: with moves at 0, advance takes no half-step and
                                    // copies the drawn position into pos, which ends the move.
                                    this.moves = 0;
                                    advance(this.facing);
                                }
                            } else {
                                advance(this.facing);
                            }
                        }

                        GameEngine.instance.relocate(this);
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }
        }
    }

    final void draw() {
        int baseX;
        int baseY;

        // A done pawn returns here, before the clip reset at the end.
        if (this.done) {
            return;
        }

        switch (this.kind) {
            case 5: {
                GameEngine.instance.enemies[this.enemyIndex].draw();
                break;
            }

            default: {
                baseX = GameEngine.instance.camera.getX();
                baseY = GameEngine.instance.camera.getY();

                // Nothing is drawn unless the low four flag bits are all zero.
                if ((this.flags & 0xF) == 0) {
                    byte drawW;
                    byte drawH;
                    int drawX;
                    int drawY;

                    // When flag bits 4-5 are zero, tile mode applies: it uses a fixed 8x4 box and
                    // level.drawTile instead of width and height.
                    drawW = (this.flags & 0x30) >> 4 == 0 ? 8 : this.width;
                    drawH = (this.flags & 0x30) >> 4 == 0 ? 4 : this.height;

                    // When listIndex is not 0xFF, drawing uses the sub-step position from
                    // moveX, moveY, moveSubX and moveSubY, in 8x4-pixel tiles.
                    if ((this.listIndex & 0xFF) != 0xFF) {
                        drawX = this.moveX * 8 + this.moveSubX - this.offsetX + 4;
                        drawY = this.moveY * 4 + this.moveSubY - this.offsetY + 2;
                    } else {
                        // The box is centered on the tile's middle column and its bottom sits on
                        // the tile's lower edge. For example, posX 3, posY 5, drawW 8 and drawH 4
                        // give (24, 20).
                        drawX = this.posX * 8 + 4 - (drawW >> 1);
                        drawY = this.posY * 4 + 4 - drawH;
                    }

                    if ((this.flags & 0x30) >> 4 == 0) {
                        GameEngine.instance.level.drawTile(drawX - baseX, drawY - baseY, this.frame);
                    } else if ((this.frame & 0xFF) != 0xFF) {
                        drawFrame(drawX - baseX, drawY - baseY, this.width, this.height, this.frame & 0xFF);
                    }
                }

                break;
            }
        }

        // drawFrame narrows the clip to one frame, so the clip is reset to the full screen for
        // later drawing.
        GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Draws one frame of level.objectImage at (posX, posY), clipped to a w by h box; frameX and
     * frameY hold the frame's top-left corner in the sheet.
     */
    final void drawFrame(int posX, int posY, int w, int h, int frameIndex) {
        int index     = frameIndex;
        int drawX     = 0;
        int drawY     = 0;
        int clippedW  = 0;
        byte gfxX;
        byte gfxY;

        GameCanvas.instance.screenGraphics.setClip(posX, posY, w, h);

        // Frames below mirrorFrameBase are drawn unflipped from the sheet; higher frames reuse the
        // same table mirrored (TRANS_MIRROR).
        if (frameIndex < GameEngine.instance.level.mirrorFrameBase) {
            // The whole sheet is drawn shifted by the frame's offset, so only that frame shows
            // through the clip.
            gfxX = GameEngine.instance.level.frameX[index];
            gfxY = GameEngine.instance.level.frameY[index];
            GameCanvas.instance.screenGraphics.drawImage(
                GameEngine.instance.level.objectImage,
                posX - gfxX,
                posY - gfxY,
                Graphics.TOP | Graphics.LEFT);
        } else {
            // Mirrored frames reuse the first table entries. For example, with a base of 10, frame
            // 13 draws entry 3 flipped.
            frameIndex = frameIndex - GameEngine.instance.level.mirrorFrameBase;
            gfxX = GameEngine.instance.level.frameX[frameIndex];
            gfxY = GameEngine.instance.level.frameY[frameIndex];
            GameCanvas.instance.screenGraphics.drawRegion(
                GameEngine.instance.level.objectImage,
                gfxX,
                gfxY,
                w,
                h,
                Sprite.TRANS_MIRROR,
                posX,
                posY,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts a move of steps half-steps toward facing only if no move is running and the validator
     * allows it. Otherwise it marks the player's push as failed and ends any move at once.
     */
    public final void startMove(byte facing, byte steps) {
        byte hitType;

        hitType = GameEngine.instance.moveValidator.checkMove((byte) 2, this.posX, this.posY, this.subX, this.subY, facing);
        // A call made while moves is nonzero also takes the else branch, which cuts the current
        // move short.
        if (this.moves == 0 && (hitType == 0 || hitType == 3 || hitType == 8 || hitType == 0xA)) {
            this.moving = true;
            this.facing = facing;
            this.state = 1;
            this.moves = steps;

            // pos jumps one full step ahead now, while the drawn position stays behind for advance
            // to animate.
            computeStep(this.posX, this.posY, this.subX, this.subY, this.facing, false);
            normalize(this.posX, this.posY, this.subX, this.subY, false);
            // -1 means no unit is pending, because advance compares the low byte with 0xFF.
            GameEngine.instance.script.pendingUnit = -1;

            // On hit type 3 the hit unit is stored, and advance selects it (phase 6) once the move
            // ends.
            if (hitType == 3) {
                GameEngine.instance.script.pendingUnit =
                    GameEngine.instance.moveValidator.firstHit.unitIndex;
            }
        } else {
            GameEngine.instance.player.pushFailed = true;
            this.moves = 0;
            advance(this.facing);
        }
    }

    /**
     * Moves one full step (two half-steps) in the player's facing; step then advances this pawn
     * every tick with no path check.
     */
    public final void moveWithHero() {
        this.followingHero = true;
        startMove(GameEngine.instance.player.facing, (byte) 2);
    }

    // Commits one normalized path step once the sprite reaches the next tile.
    final void advance(byte dir) {
        // Dual mode moves the drawn position by 2 and 1 sub units, half of a full step.
        if (this.moves > 0) {
            computeStep(this.moveX, this.moveY, this.moveSubX, this.moveSubY, dir, true);
            normalize(this.moveX, this.moveY, this.moveSubX, this.moveSubY, true);
            this.moves--;
        }

        // When the move ends, the drawn position becomes pos, state and followingHero reset, and
        // the script advances one step.
        if (this.moves == 0) {
            this.posX  = this.moveX;
            this.posY  = this.moveY;
            this.subX = this.moveSubX;
            this.subY    = this.moveSubY;
            this.state = 0;
            this.followingHero = false;

            GameEngine.instance.script.advanceStep();
            if ((GameEngine.instance.script.pendingUnit & 0xFF) != 0xFF) {
                GameEngine.instance.script.phase = 6;
                GameEngine.instance.script.selectUnit(GameEngine.instance.script.pendingUnit);
            }
        }
    }

    // Applies one directional sub-step to the given coordinates and stores the result.
    final void computeStep(byte posX, byte posY, byte subX, byte subY, byte direction, boolean dual) {
        byte step;
        byte shift;

        step  = 1;
        shift = 1;

        if (dual) {
            step  = 2;
            shift = 2;
        }

        // A full step (dual false) moves 4 on x and 2 on y. A half-step moves 2 and 1, which keeps
        // the 2:1 diagonal of the 8x4 tile.
        step = (byte) (4 / step);
        shift = (byte) (2 / shift);

        // Directions 0 and 1 lower subX, and 2 and 3 raise it. Directions 0 and 2 raise subY, and
        // 1 and 3 lower it. Any other value leaves the sub values unchanged but still stores them.
        switch (direction) {
            default: {
                break;
            }

            case 0: {
                subX = (byte) (subX - step);
                subY = (byte) (subY + shift);
                break;
            }

            case 1: {
                subX = (byte) (subX - step);
                subY = (byte) (subY - shift);
                break;
            }

            case 2: {
                subX = (byte) (subX + step);
                subY = (byte) (subY + shift);
                break;
            }

            case 3: {
                subX = (byte) (subX + step);
                subY = (byte) (subY - shift);
                break;
            }
        }

        if (dual) {
            this.moveX = posX;
            this.moveY = posY;
            this.moveSubX = subX;
            this.moveSubY = subY;
            return;
        }

        this.posX = posX;
        this.posY = posY;
        this.subX = subX;
        this.subY = subY;
    }

    // Folds sub-step overflow back into tile coordinates after movement accumulates too far.
    final void normalize(byte posX, byte posY, byte subX, byte subY, boolean dual) {
        // One correction per axis is enough because a step adds at most 4 to subX (kept in 0..7)
        // and 2 to subY (kept in 0..3). For example, subX 2 minus 4 gives -2, which becomes posX -
        // 1 with subX 6.
        if (subX < 0) {
            posX--;
            subX += 8;
        }

        if (subY < 0) {
            posY--;
            subY += 4;
        }

        if (subX > 7) {
            posX++;
            subX -= 8;
        }

        if (subY > 3) {
            posY++;
            subY -= 4;
        }

        if (dual) {
            this.moveX = posX;
            this.moveY = posY;
            this.moveSubX = subX;
            this.moveSubY = subY;
            return;
        }

        this.posX = posX;
        this.posY = posY;
        this.subX = subX;
        this.subY = subY;
    }
}
