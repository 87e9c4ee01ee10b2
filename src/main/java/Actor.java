/*
 * Animated map actor whose position is a cell (posX/posY, or the in-progress moveX/moveY) plus a
 * pixel offset inside an 8x4 cell, and whose frames are picked from animFrames by animation set
 * and facing. initSprite must run first. Each tick, refreshState advances the frame and sets the
 * raise and flip offsets. stepMove slides moveX/moveY by fractional steps and commits them to
 * posX/posY when moveSteps runs out, and draw paints the current frame's parts from the move
 * coordinates. setLife, heal and damage keep life between 0 and maxLife.
 */
import javax.microedition.lcdui.Image;

public class Actor extends MapObject {

    public byte spriteId;
    /**
     * Rows are grouped by facing: row animSet + setStride * facing holds the frames of one
     * animation for one facing.
     */
    public SpriteData[][] animFrames;
    public SpriteData currentFrame;
    public FrameData[] sheetInfos;
    public Image[][] frameImages;
    public byte frameCounter;
    public byte frameIndex;
    public byte frameTotal;
    public byte animSet;
    public byte pendingAnim;
    /**
     * Number of animation rows per facing, a quarter of animFrames.length, so the rows are split
     * over four facings.
     */
    public byte setStride;
    public byte moveSteps;
    public byte moveSpeed = 2;
    public boolean visible;
    public boolean raised;
    /**
     * -1 means no effect; draw sets it back to -1 after each paint that passes the visibility
     * test, so an effect shows only on ticks where it is set again.
     */
    public byte effectIndex = -1;
    public byte life;
    public byte maxLife;
    public int screenX;
    public int screenY;
    public byte targetHalfX, targetHalfY;
    public byte halfX, halfY;
    public int partIndex;
    public int moveRepeat;
    public int effectOffsetX;
    public int effectOffsetY;
    public int partX;
    public int partY;
    public int flipIndex;
    public byte extraX;
    public byte extraY;
    public byte partOffX;
    public byte partOffY;
    public byte partW;
    public byte partH;

    public Actor() {
        super();
    }

    final void initSprite(int sprite, SpriteData[][] frameSets, FrameData[] sheets, Image[][] images, int animSetIndex, int startFacing, int startX, int startY, int startSubX, int startSubY) {
        animFrames = frameSets;
        frameImages = images;
        sheetInfos = sheets;
        spriteId = (byte) sprite;
        facing = (byte) startFacing;
        setStride = (byte) (animFrames.length >> 2);
        // setAnimSet leaves frameIndex at -1, so the first nextFrame lands on frame 0.
        setAnimSet((byte) animSetIndex);
        currentFrame = animFrames[animSet + setStride * facing][0];
        posX = (byte) startX;
        posY = (byte) startY;
        subX = (byte) startSubX;
        subY = (byte) startSubY;
        // Committed and in-progress coordinates start equal, so draw, which reads the move
        // coordinates, shows the actor at its start cell.
        moveX = posX;
        moveY = posY;
        moveSubX = subX;
        moveSubY = subY;
        setVisible(true);
    }

    void draw() {
        if (!visible || done) return;
        // Cells are 8 px wide and 4 px tall; e.g. moveX 5, moveSubX 4 and camera x 16 give 40 - 16
        // + 4 + 3 = 31.
        screenX = ((moveX << 3) - GameEngine.instance.camera.getX()) + moveSubX + 3;
        screenY = ((moveY << 2) - GameEngine.instance.camera.getY()) + moveSubY + 1;
        for (partIndex = 0; partIndex < currentFrame.partCount; partIndex++) {
            partX = currentFrame.xs[partIndex] + extraX;
            partY = currentFrame.ys[partIndex] - extraY;
            // Column flipIndex << 2 reads the x offset from column 0 for the normal image or
            // column 4 for the flipped one; columns 1 to 3 hold the y offset, width and height.
            partOffX = sheetInfos[currentFrame.partSheets[partIndex]].frameData[currentFrame.partEntries[partIndex]][flipIndex << 2];
            partOffY = sheetInfos[currentFrame.partSheets[partIndex]].frameData[currentFrame.partEntries[partIndex]][1];
            partW = sheetInfos[currentFrame.partSheets[partIndex]].frameData[currentFrame.partEntries[partIndex]][2];
            partH = sheetInfos[currentFrame.partSheets[partIndex]].frameData[currentFrame.partEntries[partIndex]][3];
            // Clipping to the part rectangle and shifting the image by the sheet offset draws only
            // that region of the sheet at the part's spot.
            GameCanvas.instance.screenGraphics.setClip(screenX + partX, screenY + partY, partW, partH);
            GameCanvas.instance.screenGraphics.drawImage(frameImages[flipIndex][currentFrame.partSheets[partIndex]], screenX + partX - partOffX, screenY + partY - partOffY, 0);
        }
        if (effectIndex > -1) {
            effectOffsetX = 0;
            effectOffsetY = 0;
            // Sprite ids above 0xC move the effect 8 px left and 4 px down.
            if (spriteId > 0xC) {
                effectOffsetX = 8;
                effectOffsetY = 4;
            }
            // Centres the effect on screenX and 10 px above screenY, using the size of entry 0 of
            // sheet 1.
            GameCanvas.instance.screenGraphics.setClip((screenX - (sheetInfos[1].frameData[0][2] >> 1)) - effectOffsetX, (screenY - (sheetInfos[1].frameData[0][3] >> 1)) - 10 + effectOffsetY, sheetInfos[1].frameData[0][2], sheetInfos[1].frameData[0][3]);
            GameCanvas.instance.screenGraphics.drawImage(frameImages[flipIndex][0],
                (screenX - sheetInfos[1].frameData[0][flipIndex << 2]) - (sheetInfos[0].frameData[0][2] >> 1) - effectOffsetX,
                (screenY - sheetInfos[1].frameData[0][1]) - (sheetInfos[1].frameData[0][3] >> 1) - 10 + effectOffsetY, 0);
        }
        effectIndex = -1;
        // Restores the full-screen clip so later drawing is not cut to the last part drawn.
        GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    final void setAnimSet(byte anim) {
        // -1 makes the next nextFrame start at frame 0, and any queued pendingAnim is dropped.
        frameIndex = -1;
        animSet = anim;
        pendingAnim = -1;
    }

    final void playAnim(byte anim) {
        setAnimSet(anim);
        // advanceFrame increments before anything reads it, so the counter reads 0 on the first
        // frame of the new animation.
        frameCounter = -1;
    }

    byte mapAnimIndex(byte anim) {
        return anim;
    }

    byte mapFacing(byte dir) {
        return dir;
    }

    final void setFacing(byte dir) {
        facing = dir;
    }

    /**
     * Swaps 0 with 3 and 1 with 2; any other value comes back unchanged.
     */
    final byte reverseDir(byte dir) {
        switch (dir) {
        case 0: dir = 3; break;
        case 1: dir = 2; break;
        case 2: dir = 1; break;
        case 3: dir = 0; break;
        }
        return dir;
    }

    void resetAnim() {
        // Rewinds the current set to frame -1 so nextFrame loops back to frame 0.
        setAnimSet(animSet);
    }

    void refreshState() {
        advanceFrame();
        extraX = 0;
        extraY = 0;
        // A raised actor is drawn 3 px right and 8 px higher.
        if (raised) {
            extraX = 3;
            extraY = 8;
        }
        if (currentFrame.flipped) {
            flipIndex = 1;
        } else {
            flipIndex = 0;
        }
    }

    void advanceFrame() {
        // A queued animation starts from frame 0 on this same tick.
        if (pendingAnim != -1) {
            playAnim(pendingAnim);
            frameCounter = -1;
        }
        frameCounter++;
        nextFrame();
    }

    final void nextFrame() {
        // The length comes from the row for facing, but the frame from the row for
        // mapFacing(facing); with the default mapping these are the same row.
        frameTotal = (byte) animFrames[mapAnimIndex(animSet) + setStride * facing].length;
        // At the last frame the index wraps: with 3 frames, frameIndex 2 goes back to -1 and then
        // to 0.
        if (frameIndex + 1 == frameTotal) {
            resetAnim();
        }
        frameIndex++;
        currentFrame = animFrames[mapAnimIndex(animSet) + setStride * mapFacing(facing)][frameIndex];
    }

    void syncPosition() {
        posX = moveX;
        posY = moveY;
        subX = moveSubX;
        subY = moveSubY;
    }

    final void stepMove(byte dir) {
        // Each call moves one fractional step on the in-progress coordinates and then carries
        // overflowing pixel offsets into the cell.
        if (moveSteps > 0) {
            moveBy(moveX, moveY, moveSubX, moveSubY, dir, true);
            moveSteps--;
            setPosition(moveX, moveY, moveSubX, moveSubY, true);
        }
        // When the steps run out, the speed goes back to 2 and the move coordinates become the
        // committed position.
        if (moveSteps == 0) {
            moveSpeed = 2;
            syncPosition();
        }
    }

    final void moveBy(byte x, byte y, byte px, byte py, byte dir, boolean partial) {
        // A step is 4 px by 2 px (half a cell), or that divided by moveSpeed; at the default speed
        // 2 a partial step is 2 px by 1 px.
        byte div = partial ? moveSpeed : (byte) 1;
        byte stepX = (byte) ((3 + 1) / div);
        byte stepY = (byte) ((1 + 1) / div);
        // Directions: 0 is left and down, 1 left and up, 2 right and down, 3 right and up; offsets
        // are not normalised here, setPosition does that.
        switch (dir) {
        case 0: px -= stepX; py += stepY; break;
        case 1: px -= stepX; py -= stepY; break;
        case 2: px += stepX; py += stepY; break;
        case 3: px += stepX; py -= stepY; break;
        }
        if (partial) {
            moveX = x;
            moveY = y;
            moveSubX = px;
            moveSubY = py;
        } else {
            posX = x;
            posY = y;
            subX = px;
            subY = py;
        }
    }

    final void setPosition(byte x, byte y, byte px, byte py, boolean partial) {
        // Carries the pixel offsets into the cell so px ends in 0..7 and py in 0..3; e.g. px -2
        // gives x - 1 and px 6, and px 8 gives x + 1 and px 0.
        if (px < 0) {
            if (Math.abs(px) > 8) {
                x -= (byte) (Math.abs(px) >> 3);
                px = (byte) (Math.abs(px) % 8);
            } else {
                x--;
                px += 8;
            }
        }
        if (py < 0) {
            if (Math.abs(py) > 4) {
                y -= (byte) (Math.abs(py) >> 2);
                py = (byte) (Math.abs(py) % 4);
            } else {
                y--;
                py += 4;
            }
        }
        if (px > 7) {
            if (px > 8) {
                x += (byte) (px >> 3);
                px %= 8;
            } else {
                x++;
                px -= 8;
            }
        }
        if (py > 3) {
            if (py > 4) {
                y += (byte) (py >> 2);
                py %= 4;
            } else {
                y++;
                py -= 4;
            }
        }
        if (partial) {
            moveX = x;
            moveY = y;
            moveSubX = px;
            moveSubY = py;
        } else {
            posX = x;
            posY = y;
            subX = px;
            subY = py;
        }
    }

    public final void computeHalfCells(byte x, byte y, byte px, byte py, boolean partial) {
        // Half-cell coordinates split each cell in two: x 3 with px 5 gives 6 + 1 = 7, and y 2
        // with py 1 gives 4 + 0 = 4.
        targetHalfX = (byte) ((x << 1) + (px / 4));
        targetHalfY = (byte) ((y << 1) + (py / 2));
        byte cx = partial ? moveX : this.posX;
        byte cy = partial ? moveY : this.posY;
        byte cpx = partial ? moveSubX : this.subX;
        byte cpy = partial ? moveSubY : this.subY;

        halfX = (byte) ((cx << 1) + (cpx / 4));
        halfY = (byte) ((cy << 1) + (cpy / 2));
    }

    /**
     * Returns the moveBy direction that heads from a toward b, with ties counted as right or down;
     * e.g. a (5,5) and b (2,1) give 1, left and up.
     */
    public final byte getQuadrant(int ax, int ay, int bx, int by) {
        if (ax > bx) {
            if (ay > by) {
                return 1;
            }
            return 0;
        }
        if (ay > by) {
            return 3;
        }
        return 2;
    }

    final void setLife(int value) {
        // The actor starts at full life.
        maxLife = life = (byte) value;
    }

    final void heal(int amt) {
        // Capped at maxLife; damage clamps at 0.
        if (amt + life > maxLife) {
            life = maxLife;
        } else {
            life += (byte) amt;
        }
    }

    final void damage(int amt) {
        life -= (byte) amt;
        if (life < 0) life = 0;
    }

    final void setVisible(boolean vis) {
        visible = vis;
        // done is set to the inverse of visible here, and draw checks both before painting.
        done = !visible;
    }
}
