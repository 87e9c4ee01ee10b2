/**
 * Tracks the viewport's top-left pixel position over a level whose tiles are 8 pixels wide and 4
 * high, following the player held by GameEngine. While first is set, update snaps the view through
 * setTarget to a point 6 columns left of and 12 rows above the player. After that, each update
 * shifts the view by the player's own movement, but only when the player is within a margin of an
 * edge, moving outward and facing that way. Every position passes through clampX or clampY, and
 * tileX and tileY are derived from the pixel position after each change.
 */
public final class Camera
{
    static final int tilesWide;
    static final int tilesHigh;
    static final int maxX;
    static final int maxY;
    boolean first;
    private int x;
    private int y;
    byte tileX;
    byte tileY;
    private byte lastMoveX;
    private byte lastMoveY;
    private byte lastMoveSubX;
    private byte lastMoveSubY;
    private byte col;
    private byte row;
    private byte subX;
    private byte subY;
    private int pixelX;
    private int pixelY;
    
    static {
        // Screen size in tiles, rounded up: a width of 180 gives 22 full tiles plus 1 for the
        // 4-pixel remainder, so 23.
        tilesWide = GameEngine.instance.width / 8 + ((GameEngine.instance.width % 8 > 0) ? 1 : 0);
        tilesHigh = GameEngine.instance.height / 4 + ((GameEngine.instance.height % 4 > 0) ? 1 : 0);
        // Right and bottom scroll thresholds, 30 pixels in from the far edge of the view; update
        // compares the player's offset from the camera against them.
        maxX = GameEngine.gameWidth - 30;
        maxY = GameEngine.viewHeight - 30;
    }
    
    /**
     * A target left of column 6 or above row 12 pins that axis to 0 and drops its sub offset;
     * otherwise x=10 with subX=4 gives col 4 and pixelX 4*8+4=36 before clamping.
     */
    final void setTarget(final byte x, final byte y, final byte subX, final byte subY) {
        final byte col = (byte)(x - 6);
        final byte row = (byte)(y - 12);
        if (col < 0) {
            this.subX = 0;
            this.col = 0;
        }
        else {
            this.col = col;
            this.subX = subX;
        }
        if (row < 0) {
            this.subY = 0;
            this.row = 0;
        }
        else {
            this.row = row;
            this.subY = subY;
        }
        this.pixelX = this.clampX(this.col * 8 + this.subX);
        this.pixelY = this.clampY(this.row * 4 + this.subY);
    }
    
    final void update() {
        if (this.first) {
            this.setTarget(GameEngine.instance.player.moveX, GameEngine.instance.player.moveY, GameEngine.instance.player.moveSubX, GameEngine.instance.player.moveSubY);
            this.x = this.clampX(this.pixelX);
            this.updateTileX();
            this.y = this.clampY(this.pixelY);
            this.updateTileY();
            this.first = false;
            // The next call's movement delta starts from here.
            this.lastMoveX = GameEngine.instance.player.moveX;
            this.lastMoveY = GameEngine.instance.player.moveY;
            this.lastMoveSubX = GameEngine.instance.player.moveSubX;
            this.lastMoveSubY = GameEngine.instance.player.moveSubY;
            return;
        }
        final byte moveX = GameEngine.instance.player.moveX;
        final byte moveY = GameEngine.instance.player.moveY;
        final byte moveSubX = GameEngine.instance.player.moveSubX;
        final byte moveSubY = GameEngine.instance.player.moveSubY;
        final byte facing = GameEngine.instance.player.facing;
        // Player position in pixels, and dx and dy its change since the last update, all on the
        // same 8 by 4 tile scale.
        final int px = moveX * 8 + moveSubX;
        final int py = moveY * 4 + moveSubY;
        final int dx = px - (this.lastMoveX * 8 + this.lastMoveSubX);
        final int dy = py - (this.lastMoveY * 4 + this.lastMoveSubY);
        // Horizontal scroll only when the player nears the edge while moving outward and facing is
        // the matching direction (2,3 rightward; 0,1 leftward).
        if ((px - this.getX() > Camera.maxX && dx > 0 && (facing == 2 || facing == 3)) || (px - this.getX() < 30 && dx < 0 && (facing == 1 || facing == 0))) {
            this.x = this.clampX(this.x + dx);
            this.updateTileX();
        }
        // Vertically, facing 2 or 0 counts as downward and 1 or 3 as upward; the top margin is 28
        // pixels rather than 30.
        if ((py - this.getY() > Camera.maxY && dy > 0 && (facing == 2 || facing == 0)) || (py - this.getY() < 28 && dy < 0 && (facing == 1 || facing == 3))) {
            this.y = this.clampY(this.y + dy);
            this.updateTileY();
        }
        // These are stored on every call, scrolled or not, so a move made away from the edges is
        // never replayed later.
        this.lastMoveX = moveX;
        this.lastMoveY = moveY;
        this.lastMoveSubX = moveSubX;
        this.lastMoveSubY = moveSubY;
    }
    
    private void updateTileX() {
        this.tileX = (byte)(this.x / 8);
        // The upper bound is checked first, so when the level is narrower than the screen the
        // bound goes negative and the floor at 0 wins.
        if (this.tileX > GameEngine.instance.level.width - Camera.tilesWide) {
            this.tileX = (byte)(GameEngine.instance.level.width - Camera.tilesWide);
        }
        if (this.tileX < 0) {
            this.tileX = 0;
        }
    }
    
    private void updateTileY() {
        this.tileY = (byte)(this.y / 4);
        if (this.tileY > GameEngine.instance.level.height - Camera.tilesHigh) {
            this.tileY = (byte)(GameEngine.instance.level.height - Camera.tilesHigh);
        }
        if (this.tileY < 0) {
            this.tileY = 0;
        }
    }
    
    final int clampX(int x) {
        // The largest scroll that keeps the view inside the level, rounded down to a whole tile: a
        // level 40 tiles wide is 320 pixels, so with gameWidth 180 the range is 140 and max is
        // 136. A negative range gives a negative max, and the next check then returns 0.
        final int range = GameEngine.instance.level.width * 8 - GameEngine.gameWidth;
        final int max = range - range % 8;
        if (x > max) {
            x = max;
        }
        if (x <= 0) {
            x = 0;
        }
        return x;
    }
    
    final int clampY(int y) {
        // Same rule as clampX, on the 4-pixel vertical tile scale and against viewHeight.
        final int range = GameEngine.instance.level.height * 4 - GameEngine.viewHeight;
        final int max = range - range % 4;
        if (y > max) {
            y = max;
        }
        if (y <= 0) {
            y = 0;
        }
        return y;
    }
    
    final int getX() {
        return this.x;
    }
    
    final int getY() {
        return this.y;
    }
}
