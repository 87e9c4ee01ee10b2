/**
 * Answers whether a target point falls inside an attack area, given a shape code, an origin x, y
 * and one of four diagonal directions. hitTest sends shapes 0 to 2 to checkPattern, which tests
 * the point against a fixed 8 by 5 bitmap chosen by shape and direction. Shapes 3 to 7 and 11 go
 * to checkSweep, which slides a box diagonally and asks GameEngine's moveValidator about each tile
 * the box covers; any other shape never hits. stepX and stepY move a coordinate under the same
 * direction scheme: dir 0 lowers x and raises y, 1 lowers both, 2 raises both, and 3 raises x and
 * lowers y.
 */
public final class HitTester
{
    /**
     * Indexed [shape][dir][row]; each byte holds one 8-column row of the bitmap and is tested with
     * bitMasks.
     */
    static byte[][][] patterns;
    static byte[] bitMasks;
    
    static {
        HitTester.patterns = new byte[][][] { { { 0, 28, 28, 28, 0 }, { 0, 28, 28, 28, 0 }, { 0, 56, 56, 56, 0 }, { 0, 56, 56, 56, 0 } }, { { 24, 28, 30, 30, 0 }, { 0, 30, 30, 28, 24 }, { 24, 56, 120, 120, 0 }, { 0, 120, 120, 56, 24 } }, { { 14, 31, 31, 31, 14 }, { 14, 31, 31, 31, 14 }, { 112, -8, -8, -8, 112 }, { 112, -8, -8, -8, 112 } } };
        // Column 0 maps to the high bit, 0x80, and column 7 to bit 0.
        HitTester.bitMasks = new byte[] { Byte.MIN_VALUE, 64, 32, 16, 8, 4, 2, 1 };
    }
    
    public final boolean hitTest(final byte shape, final int x, final int y, final byte dir, final int targetX, final int targetY) {
        switch (shape) {
            case 0:
            case 1:
            case 2: {
                return this.checkPattern(shape, x, y, dir, targetX, targetY);
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11: {
                return this.checkSweep(shape, x, y, dir, targetX, targetY);
            }
            default: {
                return false;
            }
        }
    }
    
    public final boolean checkPattern(final byte shape, final int x, final int y, final byte dir, final int targetX, final int targetY) {
        int left = 0;
        int top = 0;
        // The 8 by 5 box starts 5 left of x for dirs 0 and 1 and 2 left for dirs 2 and 3, and 1 or
        // 3 above y.
        switch (dir) {
            case 0: {
                left = x - 5;
                top = y - 1;
                break;
            }
            case 1: {
                left = x - 5;
                top = y - 3;
                break;
            }
            case 2: {
                left = x - 2;
                top = y - 1;
                break;
            }
            case 3: {
                left = x - 2;
                top = y - 3;
                break;
            }
        }
        // The bounds check comes first, so the row stays in 0..4 and the column in 0..7. Example:
        // dir 2 at x=10, y=20 gives left 8 and top 19, so target (11, 21) tests row 2 against
        // bitMasks[3], which is 16.
        if (targetX >= left && targetX < left + 8 && targetY >= top && targetY < top + 5) {
            if ((HitTester.patterns[shape][dir][targetY - top] & HitTester.bitMasks[targetX - left]) != 0x0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    /**
     * Walks a box width by height diagonally one step per pass until it hits the target, reaches
     * maxSteps steps, or meets a blocking tile.
     */
    public final boolean checkSweep(final byte shape, final int x, final int y, final byte dir, final int targetX, final int targetY) {
        int width = 0;
        int height = 0;
        int left = 0;
        int top = 0;
        int maxSteps = 0;
        int steps = 0;
        boolean checkWalls = true;
        switch (shape) {
            case 3:
            case 4:
            case 5: {
                height = 3;
                width = 3;
                // Types 3..5 run 3, 5 and 7 steps; a zero maxSteps means no step limit, so type 6
                // stops only at walls.
                maxSteps = 3 + (shape - 3) * 2;
                break;
            }
            case 6: {
                height = 2;
                width = 2;
                maxSteps = 0;
                break;
            }
            case 7: {
                height = 1;
                width = 1;
                maxSteps = 7;
                break;
            }
            case 11: {
                height = 8;
                width = 8;
                maxSteps = 12;
                checkWalls = false;
                break;
            }
        }
        // The starting box lies on the side of (x, y) it will move toward: left of x for dirs 0
        // and 1, and above y for dirs 1 and 3.
        switch (dir) {
            case 0: {
                left = x - width;
                top = y;
                break;
            }
            case 1: {
                left = x - width;
                top = y - height;
                break;
            }
            case 2: {
                left = x;
                top = y;
                break;
            }
            case 3: {
                left = x;
                top = y - height;
                break;
            }
        }
        boolean stop;
        do {
            stop = false;
            for (int i = 0; i < width; ++i) {
                for (int j = 0; j < height; ++j) {
                    // Each box cell is halved into a tile coordinate, with odd x giving sub offset
                    // 4 and odd y giving sub offset 2: cell (7, 4) asks about tile (3, 2) with sub
                    // offsets 4 and 0.
                    final byte tile = GameEngine.instance.moveValidator.checkMoveMode((byte)(left + j >> 1), (byte)(top + i >> 1), ((left + j) % 2 == 0) ? (byte)0 : (byte)4, ((top + i) % 2 == 0) ? (byte)0 : (byte)2, (byte)1);
                    // Only codes 0, 3, 8, 10 and 12 let the sweep go on. Any other code sets stop,
                    // which stays set while the outer loop still scans the remaining rows.
                    if (checkWalls && tile != 0 && tile != 3 && tile != 8 && tile != 10 && tile != 12) {
                        stop = true;
                        break;
                    }
                }
            }
            // The target is tested after the wall scan, so the pass that meets a wall can still
            // hit; the right and bottom edges are exclusive.
            if (targetX >= left && targetX < left + width && targetY >= top && targetY < top + height) {
                return true;
            }
            switch (dir) {
                case 0: {
                    --left;
                    ++top;
                    break;
                }
                case 1: {
                    --left;
                    --top;
                    break;
                }
                case 2: {
                    ++left;
                    ++top;
                    break;
                }
                case 3: {
                    ++left;
                    --top;
                    break;
                }
            }
            ++steps;
            // Example: shape 4 has maxSteps 5, so the box is tested at five positions, the start
            // and four diagonal moves.
            if (maxSteps != 0 && steps >= maxSteps) {
                stop = true;
            }
        } while (!stop);
        return false;
    }
    
    public final boolean inRect(final int x, final int y, final int width, final int height, final int px, final int py) {
        // Inclusive on all four edges, unlike the sweep test: x=0 with width=4 accepts px from 0
        // to 4.
        return px >= x && py >= y && px <= x + width && py <= y + height;
    }
    
    /**
     * Dirs outside 0..3 return 0, not the unchanged value; stepY follows the same rule.
     */
    public final byte stepX(final byte dir, final byte value, final byte amount) {
        byte result = 0;
        switch (dir) {
            case 0:
            case 1: {
                result = (byte)(value - amount);
                break;
            }
            case 2:
            case 3: {
                result = (byte)(value + amount);
                break;
            }
        }
        return result;
    }
    
    public final byte stepY(final byte dir, final byte value, final byte amount) {
        byte result = 0;
        switch (dir) {
            case 0:
            case 2: {
                result = (byte)(value + amount);
                break;
            }
            case 1:
            case 3: {
                result = (byte)(value - amount);
                break;
            }
        }
        return result;
    }
}
