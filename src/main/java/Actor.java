import javax.microedition.lcdui.Image;

public class Actor extends MapObject {

    public byte level;
    public SpriteData[][] frames2;
    public SpriteData currentFrame;
    public FrameData[] sheetInfos;
    public Image[][] frameImages;
    public byte frameCounter;
    public byte frameIndex;
    public byte frameTotal;
    public byte animSet;
    public byte pendingAnim;
    public byte setStride;
    public byte moveSteps;
    public byte moveSpeed = 2;
    public boolean visible;
    public boolean shadowed;
    public byte effectIndex = -1;
    public byte currentValue;
    public byte maxValue;
    public int screenX;
    public int screenY;
    public byte tileX2, tileY2;
    public byte tileXAbs, tileYAbs;
    public int partIndex;
    public int unusedCounter;
    public int shakeX;
    public int shakeY;
    public int partX;
    public int partY;
    public int dirIndex;
    public byte extraX;
    public byte extraY;
    public byte partOffX;
    public byte partOffY;
    public byte partW;
    public byte partH;

    public Actor() {
        super();
    }

    final void initSprite(int lvl, SpriteData[][] frameSets, FrameData[] sheets, Image[][] images, int animSetIndex, int startFacing, int startX, int startY, int startSubX, int startSubY) {
        frames2 = frameSets;
        frameImages = images;
        sheetInfos = sheets;
        level = (byte) lvl;
        facing = (byte) startFacing;
        // Frame sets are grouped in four facing blocks, each setStride sets long; the set used is
        // animSet + setStride * facing.
        setStride = (byte) (frames2.length >> 2);
        setAnimSet((byte) animSetIndex);
        currentFrame = frames2[animSet + setStride * facing][0];
        posX = (byte) startX;
        posY = (byte) startY;
        subX = (byte) startSubX;
        subY = (byte) startSubY;
        moveX = posX;
        moveY = posY;
        moveSubX = subX;
        moveSubY = subY;
        setVisible(true);
    }

    void draw() {
        if (!visible || done) return;
        // Tiles are 8 by 4 pixels, so the tile position is scaled by those sizes and the sub-tile
        // offset is added on top.
        screenX = ((moveX << 3) - GameEngine.instance.camera.getX()) + moveSubX + 3;
        screenY = ((moveY << 2) - GameEngine.instance.camera.getY()) + moveSubY + 1;
        for (partIndex = 0; partIndex < currentFrame.id; partIndex++) {
            partX = currentFrame.xs[partIndex] + extraX;
            partY = currentFrame.ys[partIndex] - extraY;
            partOffX = sheetInfos[currentFrame.frames[partIndex]].frameData[currentFrame.palette[partIndex]][dirIndex << 2];
            partOffY = sheetInfos[currentFrame.frames[partIndex]].frameData[currentFrame.palette[partIndex]][1];
            partW = sheetInfos[currentFrame.frames[partIndex]].frameData[currentFrame.palette[partIndex]][2];
            partH = sheetInfos[currentFrame.frames[partIndex]].frameData[currentFrame.palette[partIndex]][3];
            GameCanvas.instance.screenGraphics.setClip(screenX + partX, screenY + partY, partW, partH);
            GameCanvas.instance.screenGraphics.drawImage(frameImages[dirIndex][currentFrame.frames[partIndex]], screenX + partX - partOffX, screenY + partY - partOffY, 0);
        }
        if (effectIndex > -1) {
            shakeX = 0;
            shakeY = 0;
            if (level > 0xC) {
                shakeX = 8;
                shakeY = 4;
            }
            GameCanvas.instance.screenGraphics.setClip((screenX - (sheetInfos[1].frameData[0][2] >> 1)) - shakeX, (screenY - (sheetInfos[1].frameData[0][3] >> 1)) - 10 + shakeY, sheetInfos[1].frameData[0][2], sheetInfos[1].frameData[0][3]);
            GameCanvas.instance.screenGraphics.drawImage(frameImages[dirIndex][0],
                (screenX - sheetInfos[1].frameData[0][dirIndex << 2]) - (sheetInfos[0].frameData[0][2] >> 1) - shakeX,
                (screenY - sheetInfos[1].frameData[0][1]) - (sheetInfos[1].frameData[0][3] >> 1) - 10 + shakeY, 0);
        }
        effectIndex = -1;
        GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    final void setAnimSet(byte anim) {
        frameIndex = -1;
        animSet = anim;
        pendingAnim = -1;
    }

    final void playAnim(byte anim) {
        setAnimSet(anim);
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
        setAnimSet(animSet);
    }

    void refreshState() {
        advanceFrame();
        extraX = 0;
        extraY = 0;
        if (shadowed) {
            extraX = 3;
            extraY = 8;
        }
        if (currentFrame.flipped) {
            dirIndex = 1;
        } else {
            dirIndex = 0;
        }
    }

    void advanceFrame() {
        if (pendingAnim != -1) {
            playAnim(pendingAnim);
            frameCounter = -1;
        }
        frameCounter++;
        nextFrame();
    }

    final void nextFrame() {
        frameTotal = (byte) frames2[mapAnimIndex(animSet) + setStride * facing].length;
        // At the end of the set the frame index goes back to -1, so the increment below starts the
        // loop again at frame 0.
        if (frameIndex + 1 == frameTotal) {
            resetAnim();
        }
        frameIndex++;
        currentFrame = frames2[mapAnimIndex(animSet) + setStride * mapFacing(facing)][frameIndex];
    }

    void syncPosition() {
        posX = moveX;
        posY = moveY;
        subX = moveSubX;
        subY = moveSubY;
    }

    final void stepMove(byte dir) {
        if (moveSteps > 0) {
            moveBy(moveX, moveY, moveSubX, moveSubY, dir, true);
            moveSteps--;
            setPosition(moveX, moveY, moveSubX, moveSubY, true);
        }
        if (moveSteps == 0) {
            moveSpeed = 2;
            syncPosition();
        }
    }

    final void moveBy(byte x, byte y, byte px, byte py, byte dir, boolean partial) {
        byte div = partial ? moveSpeed : (byte) 1;
        // A full step is 4 pixels across and 2 down; with moveSpeed 2 each partial step moves 2
        // and 1.
        byte stepX = (byte) ((3 + 1) / div);
        byte stepY = (byte) ((1 + 1) / div);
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
        // Carries overflow in the sub-tile offset into the tile coordinate so that it ends up in 0
        // to 7 across and 0 to 3 down, e.g. px -3 becomes x - 1 and px 5.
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

    public final void computeCenter(byte x, byte y, byte px, byte py, boolean partial) {
        // Half-tile grid position: two cells per tile each way, since a 4-pixel step is half of 8
        // and a 2-pixel step is half of 4.
        tileX2 = (byte) ((x << 1) + (px / 4));
        tileY2 = (byte) ((y << 1) + (py / 2));
        byte cx = partial ? moveX : this.posX;
        byte cy = partial ? moveY : this.posY;
        byte cpx = partial ? moveSubX : this.subX;
        byte cpy = partial ? moveSubY : this.subY;

        tileXAbs = (byte) ((cx << 1) + (cpx / 4));
        tileYAbs = (byte) ((cy << 1) + (cpy / 2));
    }

    /**
     * Returns 0 to 3 depending on which side of b the point a lies on each axis; ties count as not
     * greater.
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
        maxValue = currentValue = (byte) value;
    }

    final void heal(int amt) {
        // Capped at maxValue; damage clamps at 0.
        if (amt + currentValue > maxValue) {
            currentValue = maxValue;
        } else {
            currentValue += (byte) amt;
        }
    }

    final void damage(int amt) {
        currentValue -= (byte) amt;
        if (currentValue < 0) currentValue = 0;
    }

    /**
     * done is always kept as the opposite of visible, and draw does nothing while it is set.
     */
    final void setVisible(boolean vis) {
        visible = vis;
        done = !visible;
    }
}
