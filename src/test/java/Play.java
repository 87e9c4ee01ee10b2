/**
 * Play helpers over Phone: the rounds are bands of the map seen as a square grid, where point
 * (a, b) is half-cell (a + b + 2, a - b + 58), so that RIGHT and LEFT step a by one and UP and
 * DOWN step b. The hero starts every round at (0, 0).
 */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, HASH = 35;
    /** The hero's facing after UP, DOWN, LEFT and RIGHT. */
    static final byte[] FACING = { 3, 0, 1, 2 };

    /** A new game from a fresh start: the intro page, '*', round 1 loaded past its banner. */
    static void newGame(boolean clean) throws Exception {
        Phone.toMainMenu(clean);
        Phone.tap(FIRE);
        Phone.menu(11);
        Phone.tap(STAR);
        inRound();
    }

    /** Waits for a round to load, its banner to close and a first script step to run. */
    static void inRound() throws Exception {
        Phone.waitFor("GameEngine.instance.state", (byte) 0, 15000);
        Phone.waitFor("GameEngine.instance.bannerTimer", (byte) 0, 5000);
        // Leaves time for the round's first script step after the banner.
        Thread.sleep(300);
    }

    /** Advances a dialogue until no script waits for a key. */
    static void endDialogue() throws Exception {
        for (int i = 0; i < 10 && (Byte) Phone.get("GameEngine.instance.script.state") == 2; i++) {
            Phone.tap(FIRE);
        }
    }

    /** Half-cell position of an actor (the hero or an enemy at the given path), as drawn. */
    static int[] half(String actor) throws Exception {
        // X sub-steps count in fours and Y sub-steps in twos, so moveX 13 with moveSubX 4 is
        // half-cell 27.
        return new int[] { 2 * (Byte) Phone.get(actor + ".moveX") + (Byte) Phone.get(actor + ".moveSubX") / 4,
                2 * (Byte) Phone.get(actor + ".moveY") + (Byte) Phone.get(actor + ".moveSubY") / 2 };
    }

    /** The point (a, b) an actor stands on. */
    static int[] point(String actor) throws Exception {
        int[] h = half(actor);
        // This inverts the mapping: half-cell (27, 47) gives a = (27 + 47 - 60) / 2 = 7 and b =
        // (27 - 47 + 56) / 2 = 18.
        return new int[] { (h[0] + h[1] - 60) / 2, (h[0] - h[1] + 56) / 2 };
    }

    static int[] hero() throws Exception {
        return point("GameEngine.instance.player");
    }

    /** Walks along a, then along b, one tap a step. */
    static void goTo(int a, int b) throws Exception {
        // Returns silently after 80 taps, or once the round leaves state 0, so callers check the
        // position themselves.
        for (int i = 0; i < 80 && (Byte) Phone.get("GameEngine.instance.state") == 0; i++) {
            int[] p = hero();
            if (p[0] == a && p[1] == b) {
                return;
            }
            Phone.tap(p[0] != a ? (p[0] < a ? RIGHT : LEFT) : (p[1] < b ? UP : DOWN));
        }
    }

    static String enemy(int sprite) throws Exception {
        // A sprite that no enemy has ends in an ArrayIndexOutOfBoundsException once i passes the
        // end of the array.
        for (int i = 0; ; i++) {
            if ((Byte) Phone.get("GameEngine.instance.enemies." + i + ".spriteId") == sprite) {
                return "GameEngine.instance.enemies." + i;
            }
        }
    }

    /** The index of the map entry standing at (a, b), or -1. */
    static int tileAt(int a, int b) throws Exception {
        int hx = a + b + 2, hy = a - b + 58;
        Object[] tiles = (Object[]) Phone.get("GameEngine.instance.level.tiles");
        for (int i = 0; i < tiles.length; i++) {
            String t = "GameEngine.instance.level.tiles." + i;
            if (2 * (Byte) Phone.get(t + ".posX") + (Byte) Phone.get(t + ".subX") / 4 == hx
                    && 2 * (Byte) Phone.get(t + ".posY") + (Byte) Phone.get(t + ".subY") / 2 == hy) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fights the enemy at the given path as a player does until it is gone or time runs out: lets
     * an attack or a blow play out, steps toward the enemy, turns to face it when it stands in a
     * straight line within two points, and then fires. Returns the lowest life the hero had.
     */
    static int fight(String foe, int[] offset, long ms) throws Exception {
        int lowest = 127;
        // The hero's life is read before each step, and the loop ends when it reaches 0.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
                && (Boolean) Phone.get(foe + ".visible") && (lowest = Math.min(lowest, (Byte) Phone.get("GameEngine.instance.player.life"))) > 0;) {
            if ((Byte) Phone.get("GameEngine.instance.player.animSet") > 1) { // Hero.update drops direction keys meanwhile
                Thread.sleep(100);
                continue;
            }
            int[] e = half(foe), h = half("GameEngine.instance.player");
            int dx = e[0] + offset[0] - h[0], dy = e[1] + offset[1] - h[1];
            // dx is the change in a + b and dy the change in a - b, so dx = 2, dy = 2 gives da =
            // 2, db = 0: two points to the right.
            int da = (dx + dy) / 2, db = (dx - dy) / 2;
            // The key steps along whichever delta is larger, a winning ties.
            int key = Math.abs(da) >= Math.abs(db) ? (da > 0 ? RIGHT : LEFT) : (db > 0 ? UP : DOWN);
            // The hero steps instead of firing in four cases. An odd dx + dy leaves the foe off a
            // point, and two nonzero deltas put it off a straight line. More than two points is
            // out of reach. The last case is a wrong facing: FACING[-1 - key] maps UP, DOWN, LEFT
            // and RIGHT to indexes 0 to 3. The facing check is skipped when da equals db, which
            // here means both are zero.
            if ((dx + dy) % 2 != 0 || (da != 0 && db != 0) || Math.abs(da + db) > 2
                    || (da != db && (Byte) Phone.get("GameEngine.instance.player.facing") != FACING[-1 - key])) {
                Phone.tap(key);
            } else {
                Phone.tap(FIRE);
            }
        }
        return lowest;
    }

    static boolean flag(int n) throws Exception {
        // getFlag is found by argument count, so the number must be passed as a short.
        return (Boolean) Phone.call("GameEngine.instance.script", "getFlag", (short) n);
    }

    /** A save record as SaveManager writes it: round offset and stage, spawn (1, 29), life 40, flags. */
    static void save(int offset, int stage, int score, int... flags) throws Exception {
        byte[] save = new byte[270];
        save[0] = (byte) offset;
        save[1] = 1;
        save[2] = 29;
        save[3] = save[4] = 40;
        for (int i = 0; i < 4; i++) {
            // Little-endian: 1234 is written as 0xD2, 0x04, 0, 0.
            save[5 + i] = (byte) (score >> (8 * i));
        }
        save[10] = 1; // flag 0 is always set
        for (int flag : flags) {
            // Flag n sits at byte 10 + n, so flags run up to 256 before reaching the modified mark
            // at 267.
            save[10 + flag] = 1;
        }
        save[267] = 1; // the modified mark
        save[268] = 1; // rounds played
        save[269] = (byte) stage;
        Phone.record("saveData", save);
    }
}
