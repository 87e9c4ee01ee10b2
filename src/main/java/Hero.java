/*
 * Player actor run as a state machine keyed on animSet. mapKey turns key codes into codes 0 down,
 * 1 left, 2 right, 3 up, 4 fire and 5 (keypad 2), and setPendingKey queues them. applyQueued then
 * runs update once per press, which reads the cell code ahead from moveValidator.checkMove and
 * then walks, turns, starts a special action through setAction or sends a script command.
 * advanceFrame runs every frame: it starts any pendingAnim, carries on the current animation's
 * movement, charging or hit tests, and steps the position; resetAnim chooses what follows. The
 * raised state, event flag 254 and the script's phase, unit and step are shared with GameEngine.
 */
import javax.microedition.lcdui.Canvas;

public final class Hero extends Actor {

    // A queued key input flag
    boolean pendingAction = false;
    /**
     * True from a mapped press until releaseKey; advanceFrame keeps walking in animSet 1, and
     * keeps charging in animSet 6, only while it holds.
     */
    boolean keyHeld = false;
    byte pendingKey;
    /**
     * Fire latched during animSet 3 or 9; resetAnim turns it into the next hit of the 3, 9, 10
     * chain.
     */
    boolean comboQueued = false;
    /**
     * One-shot trigger set by setAction (4, 5, 36) or by the end of animation 11; advanceFrame
     * consumes it once moveSteps is 0, so the armed move starts only after any current step.
     */
    boolean stepArmed = false;
    /**
     * Cell code from the latest accepted checkMove, read by resetAnim to decide on script
     * commands.
     */
    byte lastCell;
    /**
     * Raised by 2 per frame while charging and lowered by 1 in refreshState; the charge < 13 test
     * lets it reach 14 from 12.
     */
    byte charge;
    byte regenTicks;

    /**
     * Set when a press only turned the hero, which keeps cells 4, 5 and 6 from sending command 1
     * on that same press.
     */
    boolean turned = false;

    /**
     * Direction pressed while walking in animSet 1; advanceFrame applies it at the next step
     * boundary, and -1 means none.
     */
    byte queuedDir = -1;
    /**
     * Set to 3 by a charged release; tryStep doubles it, so the jump covers up to 6 moves.
     */
    byte jumpSteps;
    /**
     * Marks a script step that must be advanced when the started action ends; every place that
     * clears it also calls script.advanceStep.
     */
    boolean scriptWaiting;
    boolean pushFailed;
    byte actionKey;

    /**
     * 0 for none, 1 from setAction 7, 13 or 36, 2 from 32 or 33; it picks the ending branch in
     * animations 0, 1, 7, 13 and 36.
     */
    byte actionMode;
    /**
     * Facing applied when a slide armed by setAction(36) starts.
     */
    byte savedDir;
    /**
     * Twice the setAction(36) value, used as moveSteps for the slide.
     */
    byte slideSteps;
    /**
     * Climb counters: stepCount is the target, subStep counts the two-unit moveY steps taken, and
     * subTicks is an extra allowance granted when a climb leaves the raised state.
     */
    byte stepCount;
    byte subStep;
    byte subTicks;
    byte uFlag;

    /**
     * Stores the start cell in both moveX/moveY and posX/posY, so the two coordinate pairs
     * agree before any movement.
     */
    final void setStartPos(byte startX, byte startY) {
        this.moveX = startX;
        posX = startX;

        this.moveY = startY;
        posY = startY;
    }

    // Apply queued animation / movement actions
    final void applyQueued() {
        // pendingAction is set by setPendingKey for every mapped key and cleared here, so one
        // press drives exactly one update call rather than one per frame.
        if (pendingAction) {
            update();
            pendingAction = false;
        }
    }

    final void setPendingKey(byte key) {
        pendingKey = key;
        // A key that mapped to -1 leaves both flags untouched, so unmapped keys are ignored.
        if (pendingKey != -1) {
            pendingAction = true;
            keyHeld = true;
            return;
        }
    }

    final void releaseKey() {
        keyHeld = false;
    }

    /**
     * The keypad switch runs second and wins. Because getGameAction returns -1 for digits, keypad
     * keys only match there: 1, 3, 7 and 9 give left, up, down and right, 5 gives fire and 2 the
     * extra code 5, so KEY_NUM7 gives 0 just like DOWN.
     */
    final void mapKey(int keyCode) {
        int action = GameCanvas.instance.getGameAction(keyCode);
        int dirCode = -1;

        switch (action) {
            case Canvas.RIGHT:
                dirCode = 2;
                break;
            case Canvas.LEFT:
                dirCode = 1;
                break;
            case Canvas.UP:
                dirCode = 3;
                break;
            case Canvas.DOWN:
                dirCode = 0;
                break;
            case Canvas.FIRE:
                dirCode = 4;
                break;
            default:
                break;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM1:
                dirCode = 1;
                break;
            case Canvas.KEY_NUM2:
                dirCode = 5;
                break;
            case Canvas.KEY_NUM3:
                dirCode = 3;
                break;
            case Canvas.KEY_NUM7:
                dirCode = 0;
                break;
            case Canvas.KEY_NUM9:
                dirCode = 2;
                break;
            case Canvas.KEY_NUM5:
                dirCode = 4;
                break;
            default:
                break;
        }

        // Keys matched by neither switch pass -1, which setPendingKey drops.
        setPendingKey((byte) dirCode);
    }

    /**
     * Only animSets 0 and 1 react to direction keys; 3 and 9 only latch a fire press into
     * comboQueued, which resetAnim uses to chain the next attack.
     */
    final void update() {
        switch (animSet) {
            case 0:
            case 1: {
                // Each press clears any earlier queued direction and turn flag.
                queuedDir = -1;
                this.turned = false;
                switch (pendingKey) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // While walking, a key for another direction is queued instead of turning
                        // mid-step; advanceFrame applies it at the next cell.
                        if (animSet == 1 && facing != pendingKey) {
                            queuedDir = pendingKey;
                        }

                        // Direction keys only act between steps; a press during a step changes
                        // nothing here.
                        if (moveSteps == 0) {
                            if (facing != pendingKey) {
                                this.turned = true;
                                setFacing(pendingKey);
                            }

                            // Checks the cell ahead in the facing that holds after any turn.
                            byte cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing);
                            lastCell = cell;
                            if (!raised) {
                                // Cells 0, 2, 3 and 8 allow a one-tile step and start the walk
                                // (1); a 3 ahead also sends command 0, and if that changes the
                                // script the walk is cut short, with keyHeld cleared and idle
                                // queued instead.
                                if (cell == 0 || cell == 3 || cell == 8 || cell == 2) {
                                    lastCell = cell;
                                    moveSpeed = 1;
                                    stepPosition();
                                    moveSpeed = 1;
                                    moveSteps = 1;
                                    pendingAnim = 1;
                                    if (lastCell == 3) {
                                        sendCommand((byte) 0);
                                        if (GameEngine.instance.script.changed) {
                                            keyHeld = false;
                                            pendingAnim = 0;
                                        }
                                    }
                                } else if ((cell == 4 || cell == 5 || cell == 6) && !this.turned) {
                                    sendCommand((byte) 1);
                                }
                            } else if (cell == 0 || cell == 3 || cell == 8 || cell == 2) {
                                // Raised: a passable cell ahead starts descent action 33, cell 6
                                // starts action 34 and cell 4 sends command 1.
                                setAction((byte) 33, 0, facing);
                            } else if (cell == 6) {
                                setAction((byte) 34, cell, facing);
                            } else if (cell == 4) {
                                sendCommand((byte) 1);
                            }
                        }
                        break;
                    // When raised, fire goes straight to attack 3. Otherwise a 4, 5 or 6 ahead
                    // sends command 2 first, and charging (6) begins only if the script is still
                    // idle (state 0) afterwards.
                    case 4: // Fire
                        if (moveSteps == 0) {
                            if (raised) {
                                pendingAnim = 3;
                            } else {
                                byte cell;
                                if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 4 || cell == 5
                                        || cell == 6) {
                                    actionKey = 4;
                                    sendCommand((byte) 2);
                                }
                                if (GameEngine.instance.script.state == 0) {
                                    pendingAnim = 6;
                                }
                            }
                        }
                        break;
                    // Keypad 2 acts without waiting for the current step. Not raised: a 4 ahead
                    // selects its unit with phase 1, a 6 starts climb 32 and anything else plays 7
                    // directly. Raised: cells 0, 2 and 8 start descent 33, and 4 selects as above.
                    case 5: {
                        byte cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing);
                        if (!raised) {
                            if (cell == 4) {
                                GameEngine.instance.script.phase = 1;
                                GameEngine.instance.script.selectUnit(GameEngine.instance.moveValidator.firstHit.unitIndex);
                            } else if (cell == 6) {
                                setAction((byte) 32, 0, (byte) 0);
                            } else {
                                pendingAnim = 7;
                            }
                        } else if (cell == 0 || cell == 8 || cell == 2) {
                            lastCell = cell;
                            setAction((byte) 33, 0, facing);
                        } else if (cell == 4) {
                            GameEngine.instance.script.phase = 1;
                            GameEngine.instance.script.selectUnit(GameEngine.instance.moveValidator.firstHit.unitIndex);
                        }
                        break;
                    }
                }
                break;
            }
            case 3:
            case 9: {
                switch (pendingKey) {
                    case 4:
                        comboQueued = true;
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Collapses some animation ids onto another: 5 gives 4, 20, 30 and 50 give 2, 34 and 36 give
     * 1, and any other id, such as 7, comes back unchanged.
     */
    final byte mapAnimIndex(byte value) {
        switch (value) {
            case 5:
                value = 4;
                break;
            case 20:
            case 30:
            case 50:
                value = 2;
                break;
            case 34:
            case 36:
                value = 1;
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * During 5, 30 and 50 the hero steps with its facing reversed, so the opposite of facing is
     * returned; other animations return value unchanged.
     */
    final byte mapFacing(byte value) {
        switch (animSet) {
            case 5:
            case 30:
            case 50:
                value = reverseDir(facing);
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Runs when an animation ends and picks what comes next: pendingAnim if set, otherwise animSet
     * next; comboQueued and lastCell are always cleared afterwards.
     */
    final void resetAnim() {
        byte next;
        // next starts as the animation that ended; each case either sets it to 0 for idle or sets
        // pendingAnim, which wins at the end.
        switch (next = animSet) {
            case 2:
            case 30:
            case 50:
                // 30 and 50 turned the hero around for their step in advanceFrame; this turns it
                // back, and 30 also ends its waiting script step.
                switch (next) {
                    case 30:
                    case 50:
                        setFacing(reverseDir(facing));
                        if (next == 30) {
                            scriptWaiting = false;
                            GameEngine.instance.script.advanceStep();
                        }
                        break;
                }

                // With life below 1 the death animation 20 follows; otherwise idle, and a 30 whose
                // step landed on cell 3 sends command 0.
                if (life < 1) {
                    pendingAnim = 20;
                } else {
                    next = 0;
                    if (animSet == 30 && lastCell == 3) {
                        sendCommand((byte) 0);
                    }
                }
                break;
            // Attack chain: 3 goes to 9 and 9 goes to 10 only when fire was pressed during it,
            // otherwise to idle; 10 returns to idle.
            case 3:
                if (comboQueued) {
                    pendingAnim = 9;
                } else {
                    next = 0;
                }
                break;
            case 4:
                if (next == 4) {
                    if (scriptWaiting) {
                        scriptWaiting = false;
                        GameEngine.instance.script.advanceStep();
                    }
                }
                next = 0;

                // Unless a script is running (state 1), lastCell 3 sends command 0 and 4 sends
                // command 1; with neither, a held key facing a 5 or 6 also sends command 1.
                if (GameEngine.instance.script.state != 1) {
                    if (lastCell == 3) {
                        sendCommand((byte) 0);
                    } else if (lastCell == 4) {
                        sendCommand((byte) 1);
                    } else {
                        byte cell;
                        if (keyHeld
                                && ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 5 || cell == 6)) {
                            sendCommand((byte) 1);
                        }
                    }
                }
                break;
            // Undoes the reversal made for the backward step; landing on 3 sends command 0 unless
            // a script runs.
            case 5:
                setFacing(reverseDir(facing));
                next = 0;
                if (lastCell == 3 && GameEngine.instance.script.state != 1) {
                    sendCommand((byte) 0);
                }
                break;
            case 8:
                next = 0;
                // Result of the range check replaces lastCell; 3 and 4 select the current unit
                // with phase 0 or 1.
                lastCell = GameEngine.instance.moveValidator.checkMoveMode(moveX, moveY, moveSubX, moveSubY, (byte) 0);
                if (GameEngine.instance.script.state != 1) {
                    switch (lastCell) {
                        case 3:
                            GameEngine.instance.script.phase = 0;
                            GameEngine.instance.script.selectUnit(GameEngine.instance.moveValidator.firstHit.unitIndex);
                            break;
                        case 4:
                            GameEngine.instance.script.phase = 1;
                            GameEngine.instance.script.selectUnit(GameEngine.instance.moveValidator.firstHit.unitIndex);
                            break;
                    }
                }
                break;
            case 9:
                if (comboQueued) {
                    pendingAnim = 10;
                } else {
                    next = 0;
                }
                break;
            case 10:
                next = 0;
                break;
            // Animation 11 arms stepArmed so advanceFrame can run tryStep during animation 8.
            case 11:
                stepArmed = true;
                pendingAnim = 8;
                break;
            // Animation 7 climbs in two-unit steps of moveY; subTicks limits how many 7-frames
            // play before switching to 13.
            case 7:
                if (stepCount > 0) {
                    // Leaving the raised state costs an extra two-unit step and clears event
                    // flag 254.
                    if (raised) {
                        raised = false;
                        GameEngine.instance.script.setFlag((short) 254, false);
                        GameEngine.instance.script.finishEvent();
                        moveY -= 2;
                        subStep++;
                        subTicks = 1;
                    }

                    moveY -= 2;
                    subStep++;
                    // With steps still to go, the next pass is 7 while subStep is under 1 +
                    // subTicks, else descent 13. Example: setAction(32) with value 0 gives
                    // stepCount 1, this pass brings subStep to 1, and the mode 2 branch runs.
                    if (stepCount > subStep) {
                        byte limit = (byte) (1 + subTicks);
                        if (subStep < limit) {
                            pendingAnim = 7;
                        } else {
                            pendingAnim = 13;
                        }
                    } else if (actionMode == 1) {
                        // Mode 1 climb finished: the position catches up with the move coordinates
                        // and a 0, 2, 3, 4 or 8 ahead lets the hero step off, ending the script
                        // step and walking; any other cell sends it back down through 13.
                        syncPosition();

                        byte cell;
                        if (facing == 3) {
                            moveSpeed = 1;
                            moveBy(posX, posY, subX, subY, facing, false);
                            setPosition(posX, posY, subX, subY, false);
                        }
                        if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 0 || cell == 3
                                || cell == 8 || cell == 2 || cell == 4) {
                            lastCell = cell;
                            moveRepeat = 1;
                            // Facing 0 or 3 needs two tile moves instead of one.
                            if (facing == 0 || facing == 3) {
                                moveRepeat = 2;
                            }

                            moveSpeed = 1;
                            partIndex = 0;
                            while (partIndex < moveRepeat) {
                                moveBy(moveX, moveY, moveSubX, moveSubY, facing, true);
                                setPosition(moveX, moveY, moveSubX, moveSubY, true);
                                partIndex++;
                            }

                            stepCount = 0;
                            subStep = 0;
                            subTicks = 0;
                            actionMode = 0;
                            scriptWaiting = false;
                            GameEngine.instance.script.advanceStep();
                            pendingAnim = 1;
                        } else {
                            pendingAnim = 13;
                        }
                    } else if (actionMode == 2) {
                        // Mode 2 moves one tile, then adds 2 back to moveY; with stepCount 1 this
                        // cancels the -2 above, and the hero ends raised with flag 254 set.
                        moveSpeed = 1;
                        moveBy(moveX, moveY, moveSubX, moveSubY, facing, true);
                        setPosition(moveX, moveY, moveSubX, moveSubY, true);
                        moveY += 2;
                        raised = true;
                        GameEngine.instance.script.setFlag((short) 254, true);
                        GameEngine.instance.script.finishEvent();
                        stepCount = 0;
                        subStep = 0;
                        subTicks = 0;
                        actionMode = 0;
                        scriptWaiting = false;
                        GameEngine.instance.script.advanceStep();
                        pendingAnim = 0;
                    }
                } else {
                    pendingAnim = 13;
                }
                break;
            // Animation 13 reverses 7: each frame adds two back to moveY until subStep reaches 0.
            case 13:
                // setAction 13 and 33 preset subStep to stepCount, so a value of 1 gives two
                // passes that add 4 to moveY in total.
                if (subStep > 0) {
                    moveY += 2;
                    subStep--;
                    // At the bottom of a mode 1 descent the hero probes one cell diagonally
                    // (offset ±8, -4); a cell 6 there makes it raised.
                    if (actionMode == 1 && subStep <= 0) {
                        syncPosition();
                        int offsetX = 0;
                        int offsetY = 0;
                        byte dir = 0;
                        // The probe direction collapses to 0 or 2; the x offset is +8 for facings
                        // 0 and 3 and -8 for 1 and 2.
                        switch (facing) {
                            case 0:
                                offsetX = 8;
                                offsetY = -4;
                                dir = facing;
                                break;
                            case 1:
                                offsetX = -8;
                                offsetY = -4;
                                dir = 2;
                                break;
                            case 2:
                                offsetX = -8;
                                offsetY = -4;
                                dir = facing;
                                break;
                            case 3:
                                offsetX = 8;
                                offsetY = -4;
                                dir = 0;
                                break;
                            default:
                                break;
                        }
                        moveSpeed = 1;
                        moveBy(posX, posY, (byte) (subX + offsetX), (byte) (subY + offsetY), dir, false);
                        setPosition(posX, posY, subX, subY, false);
                        if (GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, dir) == 6) {
                            raised = true;
                            GameEngine.instance.script.setFlag((short) 254, true);
                            GameEngine.instance.script.finishEvent();
                            actionMode = 0;
                            scriptWaiting = false;
                            GameEngine.instance.script.advanceStep();
                            pendingAnim = 0;
                        } else {
                            pendingAnim = 13;
                        }
                    } else {
                        pendingAnim = 13;
                    }
                } else {
                    // Fully descended: a nonzero mode clears raised, and mode 2 also takes two
                    // off moveY. Either mode ends the script step that started the descent (0x5X
                    // or 0x26); with no script running advanceStep does nothing.
                    pendingAnim = 0;
                    if (actionMode != 0) {
                        syncPosition();
                        raised = false;
                        GameEngine.instance.script.setFlag((short) 254, false);
                        GameEngine.instance.script.finishEvent();
                        if (actionMode == 1) {
                            scriptWaiting = false;
                        } else {
                            moveY -= 2;
                        }
                        GameEngine.instance.script.advanceStep();
                    }
                    stepCount = 0;
                    subStep = 0;
                    subTicks = 0;
                    actionMode = 0;
                }
                break;
            // Hides the hero and starts the engine fade; next stays 20 unless another animation
            // was queued.
            case 20: // Die
                setVisible(false);
                GameEngine.instance.startFade();
                break;
            case 34:
                pendingAnim = 0;
                break;
            // Repeats 36 until the slide has used up moveSteps, then ends the script step if one
            // is waiting.
            case 36:
                if (moveSteps == 0) {
                    actionMode = 0;
                    if (scriptWaiting) {
                        scriptWaiting = false;
                        GameEngine.instance.script.advanceStep();
                    }
                    pendingAnim = 0;
                } else {
                    pendingAnim = 36;
                }
                break;
            default:
                break;
        }

        // A queued animation takes precedence over next.
        if (pendingAnim != -1) {
            playAnim(pendingAnim);
        } else {
            setAnimSet(next);
        }
        comboQueued = false;
        lastCell = 0;
    }

    final void advanceFrame() {
        // Animations 0, 7, 8 and 13 clear this on odd counts, so their frames advance every other
        // call, at half speed.
        int redraw = 1;
        if (pendingAnim != -1) {
            playAnim(pendingAnim);
            // Set to -1 so the increment below makes the new animation's first count 0.
            frameCounter = -1;
        }
        frameCounter++;
        switch (animSet) {
            case 0:
                if (frameCounter % 2 == 0) {
                    redraw = 1;
                } else {
                    redraw = 0;
                }

                // Reached, for example, when setAction(36) was given 0: slideSteps 0 queued idle
                // with stepArmed and mode 1 still set, so this restores savedDir and ends the
                // waiting script step.
                if (stepArmed && moveSteps == 0 && actionMode == 1) {
                    stepArmed = false;
                    setFacing(savedDir);
                    actionMode = 0;
                    scriptWaiting = false;
                    GameEngine.instance.script.advanceStep();
                }
                break;
            case 1:
                // Keeps walking tile by tile while the key is held. At each step boundary a queued
                // direction is applied, and the cell ahead decides, as in update, whether to step,
                // send command 1 for a 4, or stop. Letting go returns to idle unless a mode 1
                // action is running.
                if (keyHeld) {
                    if (moveSteps == 0) {
                        if (queuedDir > -1) {
                            setFacing(queuedDir);
                            queuedDir = -1;
                        }

                        byte cell;
                        if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 0 || cell == 3
                                || cell == 8 || cell == 2) {
                            lastCell = cell;
                            moveSpeed = 1;
                            stepPosition();
                            moveSpeed = 1;
                            moveSteps = 1;
                            if (lastCell == 3) {
                                sendCommand((byte) 0);
                                if (GameEngine.instance.script.changed) {
                                    keyHeld = false;
                                    pendingAnim = 0;
                                }
                            }
                        } else if (cell == 4) {
                            sendCommand((byte) 1);
                            if (GameEngine.instance.script.changed) {
                                keyHeld = false;
                                pendingAnim = 0;
                            }
                        } else {
                            keyHeld = false;
                            pendingAnim = 0;
                        }
                    }
                } else if (actionMode != 1) {
                    pendingAnim = 0;
                }
                break;
            case 4:
                // Armed by setAction(4): a single step at speed 2 with moveSteps 2, taken only on
                // cells 0, 2, 3 or 8 and only when not raised; when raised it goes idle.
                if (stepArmed && moveSteps == 0) {
                    stepArmed = false;
                    if (!raised) {
                        byte cell;
                        if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 0 || cell == 3
                                || cell == 8 || cell == 2) {
                            lastCell = cell;
                            moveSpeed = 2;
                            stepPosition();
                            moveSteps = 2;
                            moveSpeed = 2;
                        }
                    } else {
                        pendingAnim = 0;
                    }
                }
                break;
            case 8:
                // Armed by the end of animation 11: the jump moves up to 2 × jumpSteps tiles at
                // once, and the number taken becomes moveSteps.
                if (moveSteps == 0 && stepArmed) {
                    stepArmed = false;
                    moveSpeed = 1;
                    moveSteps = tryStep(jumpSteps);
                }

                if (frameCounter % 2 == 0) {
                    redraw = 1;
                } else {
                    redraw = 0;
                }
            // Case 8 has no break, so the jump also runs the hit test shared with 3, 9 and 10.
            case 3:
            case 9:
            case 10: {
                attackNearby();
                break;
            }
            case 5:
                // Armed by setAction(5): checks the cell behind, turns to face it and, on 0, 2, 3
                // or 8, steps there at speed 2 and moves the selected tile along; when blocked it
                // only ends any waiting script step.
                if (stepArmed && moveSteps == 0) {
                    stepArmed = false;
                    byte cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, reverseDir(facing));
                    setFacing(reverseDir(facing));
                    if (cell == 0 || cell == 3 || cell == 8 || cell == 2) {
                        lastCell = cell;
                        moveSpeed = 2;
                        stepPosition();
                        moveSteps = 2;
                        moveSpeed = 2;
                        // selectedUnit is stored one-based, so 1 is subtracted; an index of 0 would
                        // read outside the array.
                        GameEngine.instance.level.tiles[(GameEngine.instance.script.selectedUnit & 0xff) - 1].moveWithHero();
                    } else if (scriptWaiting) {
                        scriptWaiting = false;
                        GameEngine.instance.script.advanceStep();
                    }
                }
                break;
            case 30:
            case 50:
                // The same backward step for 30 and 50, but without cell 3 or a tile, and without
                // ending a script step when blocked.
                if (stepArmed && moveSteps == 0) {
                    stepArmed = false;
                    byte cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, reverseDir(facing));
                    setFacing(reverseDir(facing));
                    if (cell == 0 || cell == 8 || cell == 2) {
                        lastCell = cell;
                        moveSpeed = 2;
                        stepPosition();
                        moveSteps = 2;
                    }
                }
                break;
            case 13:
            case 7: {
                if (frameCounter % 2 == 0) {
                    redraw = 1;
                } else {
                    redraw = 0;
                }
                break;
            }
            case 36:
                // Armed by setAction(36): a value of 3 gives slideSteps 6, so the hero slides six
                // moveSteps at speed 2 in savedDir.
                if (stepArmed && moveSteps == 0) {
                    stepArmed = false;
                    setFacing(savedDir);
                    moveSpeed = 2;
                    moveSteps = slideSteps;
                }

                // On even moveSteps the position is synced, and a 1, 4 or 6 ahead zeroes
                // moveSteps, ending the slide early; resetAnim's case 36 then wraps it up.
                if (moveSteps % 2 == 0) {
                    syncPosition();
                    byte cell;
                    if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 1 || cell == 4
                            || cell == 6) {
                        moveSteps = 0;
                    }
                }
                break;
            case 6:
                // Holding the action raises charge by 2 up to 13; on release, 9 or more starts
                // the charged jump (11) with three steps, otherwise animation 3.
                if (!keyHeld) {
                    if (charge < 9) {
                        pendingAnim = 3;
                    } else {
                        jumpSteps = 3;
                        pendingAnim = 11;
                    }
                } else if (charge < 13) {
                    charge += 2;
                }
                break;
        }

        // frameIndex -1 means no frame has been shown yet, so the first frame is taken even on an
        // odd count.
        if (redraw != 0 || frameIndex == -1) {
            nextFrame();
        }
        // Movement continues on every call, even on calls that do not advance the frame.
        stepMove(facing);
    }

    final void draw() {
        // The dying hero is skipped on even counts, which makes it blink.
        if (animSet == 20 && frameCounter % 2 == 0) {
            return;
        }

        super.draw();
    }

    // Refresh state (health regen, charge decay, sync position)
    final void refreshState() {
        if (visible) {
            // Charge drains by 1 per refresh, so it falls back unless animSet 6 keeps adding 2.
            if (charge > 0) {
                charge--;
            }

            // regenTicks counts 0 to 101; while below 101, every twentieth tick heals 1 if
            // hurt, unless dying or in animSet 2.
            if (regenTicks < 101) {
                // Heals fall at 20, 40, 60, 80 and 100; after 101 the next call resets to 0, so a
                // 102-call cycle restores at most 5 points.
                regenTicks++;
                if (GameEngine.instance.script.state == 0 && (animSet != 20 && animSet != 2)) {
                    if (maxLife > life
                            && regenTicks % 20 == 0) {
                        heal(1);
                    }
                }
            } else {
                regenTicks = 0;
            }
            super.refreshState();
            // Only between steps is the engine asked to relocate the hero.
            if (moveSteps == 0) {
                GameEngine.instance.relocate(this);
            }
        }
    }

    public final void onTouch(int amount, byte effect, Enemy enemy) {
        switch (animSet) {
            // Already in 2: only hits from sprite ids below 16 count, and only with a non-empty
            // enemies array; each one restarts 2 and plays sound 3 for sprite 10, else sound 0.
            case 2:
                if (GameEngine.instance.enemies.length > 0 && enemy.spriteId < 16) {
                    if (life > 0) {
                        effectIndex = effect;
                        if (enemy.spriteId == 10) {
                            GameCanvas.instance.saveManager.playSound(3);
                        } else {
                            GameCanvas.instance.saveManager.playSound(0);
                        }
                        pendingAnim = 2;
                        damage(amount);
                    }
                }
                break;
            // During these moves damage lands without interrupting the animation.
            case 4:
            case 5:
            case 7:
            case 13:
            case 30:
            case 50:
                if (life > 0) {
                    effectIndex = effect;
                    GameCanvas.instance.saveManager.playSound(0);
                    damage(amount);
                }
                break;
            // The dying hero ignores further hits.
            case 20:
                break;
            default:
                if (life > 0) {
                    effectIndex = effect;
                    if (enemy.spriteId == 10) {
                        GameCanvas.instance.saveManager.playSound(3);
                    } else {
                        GameCanvas.instance.saveManager.playSound(0);
                    }
                    pendingAnim = 2;
                    damage(amount);
                }
                break;
        }
    }

    // Apply Hit Boxes
    final void attackNearby() {
        // Only frames whose data has size above 0 hit; offsets 0, 1 and 2 give range, damage and
        // knockback.
        if (frameIndex > -1 && animFrames[animSet][frameIndex].size > 0) {
            byte range = animFrames[animSet][frameIndex].offsets[0];
            byte damage = animFrames[animSet][frameIndex].offsets[1];
            byte knockback = animFrames[animSet][frameIndex].offsets[2];

            // When the first enemy's sprite id is over 15, only enemies[1] is tested, at a
            // position shifted by -3 and +5, and it takes damage only in its animSet 2 or 3;
            // otherwise each visible enemy up to level.enemyCount is tested at its move
            // coordinates.
            if (GameEngine.instance.enemies.length > 0 && GameEngine.instance.enemies[0].spriteId > 15) {
                if (GameEngine.instance.enemies[1].visible) {
                    computeHalfCells((byte) (GameEngine.instance.enemies[1].posX - 3), (byte) (GameEngine.instance.enemies[1].posY + 5), GameEngine.instance.enemies[1].subX,
                            GameEngine.instance.enemies[1].subY, true);
                    if (GameEngine.instance.hitTester.hitTest(range, halfX, halfY, facing, targetHalfX, targetHalfY)) {
                        switch (GameEngine.instance.enemies[1].animSet) {
                            case 2:
                            case 3:
                                GameCanvas.instance.saveManager.playSound(0);
                                // Each hit scores damage × 50, plus damage × 20 on frames with
                                // size over 3: damage 2 on a size-4 frame adds 100 + 40 = 140.
                                GameCanvas.instance.saveManager.score += damage * 50;
                                if (animFrames[animSet][frameIndex].size > 3) {
                                    GameCanvas.instance.saveManager.score += damage * 20;
                                }
                                GameEngine.instance.enemies[1].damage(damage, knockback);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // partIndex is a shared field reused as the loop index, so this overwrites any
                // earlier value.
                partIndex = 0;
                while (partIndex < GameEngine.instance.level.enemyCount) {
                    if (GameEngine.instance.enemies[partIndex].visible) {
                        computeHalfCells(GameEngine.instance.enemies[partIndex].moveX, GameEngine.instance.enemies[partIndex].moveY, GameEngine.instance.enemies[partIndex].subX,
                                GameEngine.instance.enemies[partIndex].subY, true);
                        if (GameEngine.instance.hitTester.hitTest(range, halfX, halfY, facing, targetHalfX, targetHalfY)) {
                            GameCanvas.instance.saveManager.playSound(0);
                            GameCanvas.instance.saveManager.score += damage * 50;
                            if (animFrames[animSet][frameIndex].size > 3) {
                                GameCanvas.instance.saveManager.score += damage * 20;
                            }
                            GameEngine.instance.enemies[partIndex].damage(damage, knockback);
                        }
                    }
                    partIndex++;
                }
            }
        }
    }

    final byte tryStep(byte steps) {
        byte stepsTaken = 0;
        // Each jump step is two tile moves, so a value of 3 allows up to 6.
        byte maxSteps = (byte) (steps << 1);

        partIndex = 0;
        byte cell;
        // Continues over cells 0, 2, 3, 4, 8 and 10: a 4 stops before moving, a 3 is entered and
        // then stops, and any other cell ends the loop. Example: cells 0, 0, 3 ahead give three
        // moves and return 3.
        while (partIndex < maxSteps
                && ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 0
                        || cell == 10 || cell == 3 || cell == 4
                        || cell == 8 || cell == 2)) {
            lastCell = cell;
            if (cell == 4) {
                break;
            }
            moveBy(posX, posY, subX, subY, facing, false);
            setPosition(posX, posY, subX, subY, false);
            stepsTaken++;
            if (cell == 3) {
                return stepsTaken;
            }
            partIndex++;
        }

        return stepsTaken;
    }

    /**
     * Moves the move coordinates one tile in facing with the final flag true; stepPosition does
     * the same for posX/posY with false.
     */
    final void stepMovePosition() {
        moveBy(moveX, moveY, moveSubX, moveSubY, facing, true);
        setPosition(moveX, moveY, moveSubX, moveSubY, true);
    }

    final void stepPosition() {
        moveBy(posX, posY, subX, subY, facing, false);
        setPosition(posX, posY, subX, subY, false);
    }

    /**
     * The command number becomes script.phase before the unit in moveValidator.firstHit is
     * selected.
     */
    final void sendCommand(byte command) {
        GameEngine.instance.script.phase = command;
        GameEngine.instance.script.selectUnit(GameEngine.instance.moveValidator.firstHit.unitIndex);
    }

    /**
     * anim is also what gets queued, after some ids are rewritten: 32 plays as 7, 33 as 13, 34 may
     * fall back to 0, and 36 becomes 0 when there is nothing to slide.
     */
    final void setAction(byte anim, int value, byte dir) {
        switch (anim) {
            // 4 and 5 arm one step for advanceFrame and make the script wait for it.
            case 4:
            case 5:
                scriptWaiting = true;
                stepArmed = true;
                break;
            case 7:
                actionMode = 1;
                stepCount = (byte) (value + 1);
                break;
            // Mode 1 descent: the move coordinates go one tile (two facing 0), and subStep starts
            // equal to stepCount, so animation 13 adds 2 back to moveY on each pass until it
            // reaches 0.
            case 13: {
                actionMode = 1;
                moveRepeat = 1;
                if (facing == 0) {
                    moveRepeat = 2;
                }
                stepCount = (byte) (value + 1);
                subStep = stepCount;
                moveSpeed = 1;
                partIndex = 0;
                while (partIndex < moveRepeat) {
                    stepMovePosition();
                    partIndex++;
                }
                break;
            }
            // 30 and 50 take value as damage and play as themselves.
            case 30:
            case 50:
                damage(value);
                break;
            case 32:
                actionMode = 2;
                stepCount = (byte) (value + 1);
                anim = 7;
                break;
            // From update, when raised with a passable cell ahead and value 0: stepCount and
            // subStep become 1 and the move coordinates step once. 13 then adds 2 to moveY, and
            // the next pass, as mode 2, clears raised and flag 254 and takes the 2 back off.
            case 33: {
                actionMode = 2;
                stepCount = (byte) (value + 1);
                subStep = stepCount;
                moveSpeed = 1;
                stepMovePosition();
                anim = 13;
                break;
            }
            case 34: {
                // Value 6 (cell 6 ahead while raised) keeps the raised state and moves two units
                // at speed 2.
                if (value == 6) {
                    moveSpeed = 2;
                    moveSteps = 2;
                } else {
                    // Leaving a raised spot lifts the hero by two and moves one cell, or two
                    // facing 3; if blocked it stays and goes idle.
                    posY -= 2;
                    moveRepeat = 1;
                    if (facing == 3) {
                        moveRepeat = 2;
                    }

                    partIndex = 0;
                    while (partIndex < moveRepeat) {
                        moveBy(posX, posY, subX, subY, facing, false);
                        setPosition(posX, posY, subX, subY, false);
                        partIndex++;
                    }
                    byte cell;
                    if ((cell = GameEngine.instance.moveValidator.checkMove((byte) 0, posX, posY, subX, subY, facing)) == 0 || cell == 8
                            || cell == 2) {
                        raised = false;
                        GameEngine.instance.script.setFlag((short) 254, false);
                        GameEngine.instance.script.finishEvent();
                        // After leaving the raised spot, moveY drops by 2, and the step takes 4
                        // moveSteps facing 3, else 2.
                        moveY -= 2;
                        moveSpeed = 2;
                        if (facing == 3) {
                            moveSteps = 4;
                        } else {
                            moveSteps = 2;
                        }
                    } else {
                        anim = 0;
                    }
                    // script.reset runs whether or not the hero could leave the spot.
                    GameEngine.instance.script.reset();
                }
                break;
            }
            // Slide: value is doubled into slideSteps; 0 or less plays idle instead, and
            // advanceFrame's idle branch then restores savedDir and ends the script step.
            case 36:
                scriptWaiting = true;
                actionMode = 1;
                stepArmed = true;
                savedDir = dir;
                slideSteps = (byte) (value * 2);
                if (slideSteps < 1) {
                    anim = 0;
                }
                break;
        }

        // The adjusted id is queued; advanceFrame starts it on its next call.
        pendingAnim = anim;
    }
}
