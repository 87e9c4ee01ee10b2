public final class HitTester
{
    /**
     * Each pattern row is one byte where bit 7 is the leftmost pixel; bitMasks picks a column
     * 0..7.
     */
    static byte[][][] patterns;
    static byte[] bitMasks;
    
    static {
        HitTester.patterns = new byte[][][] { { { 0, 28, 28, 28, 0 }, { 0, 28, 28, 28, 0 }, { 0, 56, 56, 56, 0 }, { 0, 56, 56, 56, 0 } }, { { 24, 28, 30, 30, 0 }, { 0, 30, 30, 28, 24 }, { 24, 56, 120, 120, 0 }, { 0, 120, 120, 56, 24 } }, { { 14, 31, 31, 31, 14 }, { 14, 31, 31, 31, 14 }, { 112, -8, -8, -8, 112 }, { 112, -8, -8, -8, 112 } } };
        HitTester.bitMasks = new byte[] { Byte.MIN_VALUE, 64, 32, 16, 8, 4, 2, 1 };
    }
    
    /**
     * Types 0..2 test a fixed 8x5 bitmap and 3..7 and 11 trace a diagonal; other types never hit.
     */
    public final boolean hitTest(final byte b, final int n, final int n2, final byte b2, final int n3, final int n4) {
        switch (b) {
            case 0:
            case 1:
            case 2: {
                return this.checkPattern(b, n, n2, b2, n3, n4);
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11: {
                return this.checkSweep(b, n, n2, b2, n3, n4);
            }
            default: {
                return false;
            }
        }
    }
    
    public final boolean checkPattern(final byte b, final int n, final int n2, final byte b2, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        // The offset anchors the 8x5 box so the pattern sits on the correct side for each of the
        // four directions.
        switch (b2) {
            case 0: {
                n5 = n - 5;
                n6 = n2 - 1;
                break;
            }
            case 1: {
                n5 = n - 5;
                n6 = n2 - 3;
                break;
            }
            case 2: {
                n5 = n - 2;
                n6 = n2 - 1;
                break;
            }
            case 3: {
                n5 = n - 2;
                n6 = n2 - 3;
                break;
            }
        }
        if (n3 >= n5 && n3 < n5 + 8 && n4 >= n6 && n4 < n6 + 5) {
            if ((HitTester.patterns[b][b2][n4 - n6] & HitTester.bitMasks[n3 - n5]) != 0x0) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }
    
    /**
     * Walks a box n5 by n6 diagonally one step per pass until it hits the target, reaches n9
     * steps, or meets a blocking tile.
     */
    public final boolean checkSweep(final byte b, final int n, final int n2, final byte b2, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        int n10 = 0;
        boolean b3 = true;
        switch (b) {
            case 3:
            case 4:
            case 5: {
                n6 = 3;
                n5 = 3;
                // Types 3..5 run 3, 5 and 7 steps; a zero n9 means no step limit, so type 6 stops
                // only at walls.
                n9 = 3 + (b - 3) * 2;
                break;
            }
            case 6: {
                n6 = 2;
                n5 = 2;
                n9 = 0;
                break;
            }
            case 7: {
                n6 = 1;
                n5 = 1;
                n9 = 7;
                break;
            }
            case 11: {
                n6 = 8;
                n5 = 8;
                n9 = 12;
                // Type 11 ignores tiles and relies only on its 12-step limit.
                b3 = false;
                break;
            }
        }
        switch (b2) {
            case 0: {
                n7 = n - n5;
                n8 = n2;
                break;
            }
            case 1: {
                n7 = n - n5;
                n8 = n2 - n6;
                break;
            }
            case 2: {
                n7 = n;
                n8 = n2;
                break;
            }
            case 3: {
                n7 = n;
                n8 = n2 - n6;
                break;
            }
        }
        boolean b4;
        do {
            b4 = false;
            for (int i = 0; i < n5; ++i) {
                for (int j = 0; j < n6; ++j) {
                    // Coordinates are half-tile units: the tile is at half the position, and odd
                    // halves use sub-offsets 4 in x and 2 in y.
                    final byte tile = GameEngine.instance.moveValidator.checkMoveMode((byte)(n7 + j >> 1), (byte)(n8 + i >> 1), ((n7 + j) % 2 == 0) ? (byte)0 : (byte)4, ((n8 + i) % 2 == 0) ? (byte)0 : (byte)2, (byte)1);
                    // Tiles 0, 3, 8, 10 and 12 let the sweep pass; any other stops it after this
                    // step.
                    if (b3 && tile != 0 && tile != 3 && tile != 8 && tile != 10 && tile != 12) {
                        b4 = true;
                        break;
                    }
                }
            }
            // The hit test runs even on the step that met a wall, so a target at the wall still
            // counts.
            if (n3 >= n7 && n3 < n7 + n5 && n4 >= n8 && n4 < n8 + n6) {
                return true;
            }
            switch (b2) {
                case 0: {
                    --n7;
                    ++n8;
                    break;
                }
                case 1: {
                    --n7;
                    --n8;
                    break;
                }
                case 2: {
                    ++n7;
                    ++n8;
                    break;
                }
                case 3: {
                    ++n7;
                    --n8;
                    break;
                }
            }
            ++n10;
            if (n9 != 0 && n10 >= n9) {
                b4 = true;
            }
        } while (!b4);
        return false;
    }
    
    /**
     * Edges are inclusive, so a rectangle of width 0 still matches its own column.
     */
    public final boolean inRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return n5 >= n && n6 >= n2 && n5 <= n + n3 && n6 <= n2 + n4;
    }
    
    /**
     * Directions 0 and 1 subtract, 2 and 3 add; any other direction returns 0.
     */
    public final byte step(final byte b, final byte b2, final byte b3) {
        byte b4 = 0;
        switch (b) {
            case 0:
            case 1: {
                b4 = (byte)(b2 - b3);
                break;
            }
            case 2:
            case 3: {
                b4 = (byte)(b2 + b3);
                break;
            }
        }
        return b4;
    }
    
    /**
     * Here 0 and 2 add and 1 and 3 subtract, pairing the y sign of the direction codes.
     */
    public final byte stepBack(final byte b, final byte b2, final byte b3) {
        byte b4 = 0;
        switch (b) {
            case 0:
            case 2: {
                b4 = (byte)(b2 + b3);
                break;
            }
            case 1:
            case 3: {
                b4 = (byte)(b2 - b3);
                break;
            }
        }
        return b4;
    }
}
