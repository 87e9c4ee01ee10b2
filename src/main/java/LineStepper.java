/**
 * Walks a straight integer line one unit per call. setLine stores the start, the end, the absolute
 * deltas and a sign per axis, and must run first. Each stepLine call then moves x and y toward the
 * end and copies them into the bytes outX and outY.
 */
public final class LineStepper {
    int dx;
    int dy;
    int sx;
    int sy;
    int maxDelta;
    int errX;
    int errY;
    int x;
    int y;
    int endX;
    int endY;
    byte outX;
    byte outY;

    // Initializes Bresenham-style stepping between two coordinates.
    public final void setLine(int x1, int y1, int x2, int y2) {
        this.errX = 0;
        this.errY = 0;
        this.y    = 0;
        this.x    = 0;
        this.x    = x1;
        this.y    = y1;
        this.endX = x2;
        this.endY = y2;
        this.dx   = x2 - x1;
        this.dy   = y2 - y1;

        // sx and sy keep only the direction (-1, 0 or 1), and dx and dy become absolute, so the
        // error sums below only grow.
        if (this.dx > 0) {
            this.sx = 1;
        } else if (this.dx == 0) {
            this.sx = 0;
        } else {
            this.sx = -1;
            this.dx = -1 * this.dx;
        }

        if (this.dy > 0) {
            this.sy = 1;
        } else if (this.dy == 0) {
            this.sy = 0;
        } else {
            this.sy = -1;
            this.dy = -1 * this.dy;
        }

        if (this.dx >= this.dy) {
            this.maxDelta = this.dx;
        } else {
            this.maxDelta = this.dy;
        }
    }

    // Advances one integer step along the configured line.
    public final void stepLine() {
        // Stops once both axes reach their end; a line along one axis moves on the other only.
        if (this.x != this.endX || this.y != this.endY) {
            this.errX += this.dx;
            this.errY += this.dy;

            // The test is strictly greater, so the first call moves no axis. For example, (0,0) to
            // (4,2) gives (0,0) on call 1, then (1,0), (2,1), (3,1) and (4,2).
            if (this.errX > this.maxDelta) {
                this.errX -= this.maxDelta;
                this.x    += this.sx;
            }

            if (this.errY > this.maxDelta) {
                this.errY -= this.maxDelta;
                this.y    += this.sy;
            }
        }

        // Outputs are refreshed even after the end is reached. The casts keep only the low 8 bits,
        // so only coordinates in -128..127 survive.
        this.outX = (byte) this.x;
        this.outY = (byte) this.y;
    }
}
