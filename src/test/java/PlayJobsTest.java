/*
 * Plays round 1 and in-game menus through Phone and Play. Tests start a new game or a saved one,
 * move the hero with key taps, and check the hero's point, the script state, map entries found by
 * Play.tileAt, the score, the flags and the save record. Every test begins with a clean start, and
 * any save it needs is written before a second start, so no state carries over from an earlier
 * test. One test pauses with HASH, which stops game ticks, then sets the guard's fields directly
 * and calls canSee.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 6 to 9, 11 to 14 and 16, played in round 1 (see Play for its grid). */
public class PlayJobsTest {

    /**
     * Short names for Play's key codes, so the taps below read as key presses.
     */
    static final int UP = Play.UP, DOWN = Play.DOWN, LEFT = Play.LEFT, RIGHT = Play.RIGHT, FIRE = Play.FIRE,
            STAR = Play.STAR, HASH = Play.HASH;
    static final String GAME = "GameEngine.instance.", HERO = "GameEngine.instance.player.";

    /** Ends the opening dialogue and walks into the guard's room through its door at (5, 13). */
    static void enterGuardRoom() throws Exception {
        // goTo walks along a first, so going to (5, 0) and then to (5, 14) keeps the hero on
        // column 5, up through the door at (5, 13).
        Play.endDialogue();
        Play.goTo(5, 0);
        Play.goTo(5, 14);
    }

    @Test
    public void newGameShowsIntroThenRoundOneWithItsOpeningDialogue() throws Exception {
        Phone.toMainMenu(true);
        // FIRE on row 0 starts a new game. Sub-state 11 is the intro page, and STAR leaves it.
        Phone.tap(FIRE);
        Phone.menu(11);
        Phone.tap(STAR);
        Phone.waitFor("GameEngine.instance.state", (byte) 0, 15000);
        // The round has just loaded and its banner is still counting down; inRound below waits for
        // it to reach 0.
        assertTrue((Byte) Phone.get(GAME + "bannerTimer") > 0);
        assertEquals((byte) 1, Phone.get(GAME + "roundNumber"));
        // characterNames is indexed by the hero's spriteId plus one.
        assertEquals("HERO", ((String[]) Phone.get("GameCanvas.characterNames"))[(Byte) Phone.get(HERO + "spriteId") + 1].toUpperCase());
        Play.inRound();
        assertEquals((byte) 40, Phone.get(HERO + "life"));
        assertEquals((byte) 2, Phone.get(GAME + "script.state"));
        // While the opening dialogue holds script state 2, an UP tap neither moves the hero off
        // (0, 0) nor ends the dialogue.
        Phone.tap(UP);
        assertArrayEquals(new int[] { 0, 0 }, Play.hero());
        assertEquals((byte) 2, Phone.get(GAME + "script.state"));
    }

    @Test
    public void walkStepsHoldsAndStopsAtWalls() throws Exception {
        Play.newGame(true);
        Play.endDialogue();
        // Each tap moves one point, so UP goes from (0, 0) to (0, 1). LEFT then leaves the hero
        // where it is.
        Phone.tap(UP);
        assertArrayEquals(new int[] { 0, 1 }, Play.hero());
        Phone.tap(LEFT);
        assertArrayEquals(new int[] { 0, 1 }, Play.hero());
        // Holding UP keeps walking, and the check expects exactly (0, 5). The 300 ms after release
        // lets the last step finish.
        Phone.press(UP);
        Thread.sleep(1500);
        Phone.release(UP);
        Thread.sleep(300);
        assertArrayEquals(new int[] { 0, 5 }, Play.hero());
        // RIGHT and then DOWN from (0, 5) reach (1, 4).
        Phone.tap(RIGHT);
        Phone.tap(DOWN);
        assertArrayEquals(new int[] { 1, 4 }, Play.hero());
    }

    @Test
    public void dialogueItemsBlocksAndClimbing() throws Exception {
        Play.newGame(true);
        String lines = "";
        // Records the dialogueIndex shown before each FIRE. The pattern 0+1+2+ requires the lines
        // in order, though one line may take several taps.
        for (int i = 0; i < 10 && (Byte) Phone.get(GAME + "script.state") == 2; i++) {
            lines += Phone.get(GAME + "dialogueIndex");
            Phone.tap(FIRE);
        }
        assertEquals((byte) 0, Phone.get(GAME + "script.state"));
        assertTrue(lines, lines.matches("0+1+2+"));

        // After UP the hero is on (0, 1) beside the item on (1, 1), and RIGHT does not move it
        // there. FIRE then takes the item: score 100, flag 131, and kind 7 for its entry, the kind
        // the gate gets when opened. After that RIGHT steps onto (1, 1).
        int item = Play.tileAt(1, 1);
        Phone.tap(UP);
        Phone.tap(RIGHT);
        Phone.tap(FIRE);
        assertEquals(100, Phone.get("GameCanvas.instance.saveManager.score"));
        assertTrue(Play.flag(131));
        assertEquals((byte) 7, Phone.get(GAME + "level.tiles." + item + ".kind"));
        Phone.tap(RIGHT);
        assertArrayEquals(new int[] { 1, 1 }, Play.hero());

        // From (2, 3), UP pushes the block on (2, 4) to (2, 5) and moves the hero into its place.
        int push = Play.tileAt(2, 4);
        Play.goTo(2, 3);
        Phone.tap(UP);
        Thread.sleep(500);
        assertEquals(push, Play.tileAt(2, 5));
        assertArrayEquals(new int[] { 2, 4 }, Play.hero());

        int pull = Play.tileAt(4, 4);
        // Stepping back to (2, 3) first keeps the walk to (4, 3) on row 3. From (2, 4), goTo would
        // walk along row 4 straight into the block on (4, 4).
        Play.goTo(2, 3);
        Play.goTo(4, 3);
        // UP stops the hero facing the block on (4, 4). FIRE pulls it onto (4, 3) and the hero
        // backs off to (4, 2).
        Phone.tap(UP);
        Phone.tap(FIRE);
        Thread.sleep(500);
        assertEquals(pull, Play.tileAt(4, 3));
        assertArrayEquals(new int[] { 4, 2 }, Play.hero());

        Play.goTo(6, 2);
        Play.goTo(6, 3);
        // UP at (6, 3) raises the hero onto (6, 4) while a script runs. The next UP brings it down
        // on (6, 5).
        Phone.tap(UP);
        Phone.waitFor(HERO + "raised", true, 3000);
        Phone.waitFor(GAME + "script.state", (byte) 0, 3000);
        assertArrayEquals(new int[] { 6, 4 }, Play.hero());
        Phone.tap(UP);
        Phone.waitFor(HERO + "raised", false, 3000);
        Phone.waitFor(HERO + "animSet", (byte) 0, 3000);
        assertArrayEquals(new int[] { 6, 5 }, Play.hero());
    }

    @Test
    public void defeatingTheGuardScoresSetsItsFlagAndOpensTheGate() throws Exception {
        Play.newGame(true);
        enterGuardRoom();
        String guard = Play.enemy(10);
        // The gate's entry on (4, 20) has kind 1 before the fight and must have kind 7 after it.
        int gate = Play.tileAt(4, 20);
        assertEquals((byte) 1, Phone.get(GAME + "level.tiles." + gate + ".kind"));
        int score = (Integer) Phone.get("GameCanvas.instance.saveManager.score");
        // The lowest life that fight returns is not checked here; the guard only has to be gone
        // within 60 s.
        Play.fight(guard, new int[2], 60000);
        assertFalse((Boolean) Phone.get(guard + ".visible"));
        assertTrue((Integer) Phone.get("GameCanvas.instance.saveManager.score") > score);
        assertTrue(Play.flag(4));
        assertEquals((byte) 7, Phone.get(GAME + "level.tiles." + gate + ".kind"));
    }

    @Test
    public void theGuardSeesTheHeroAlongARowOfHalfCellsButNotThroughAWall() throws Exception {
        Play.newGame(true);
        Phone.tap(HASH); // the pause menu: no game tick moves the guard or the hero meanwhile
        String guard = Play.enemy(10);
        // The guard on (4, 17), half-cell (23, 45), facing the hero on (6, 19), half-cell (27, 45).
        Phone.set(guard + ".halfX", (byte) 23);
        Phone.set(guard + ".halfY", (byte) 45);
        Phone.set(guard + ".facing", (byte) 2);
        Phone.set(guard + ".targetHalfX", (byte) 27);
        Phone.set(guard + ".targetHalfY", (byte) 45);
        // Both half-cells lie on row 45, four apart in x.
        assertEquals(true, Phone.call(guard, "canSee"));
        // On (4, 14), half-cell (20, 48), with the wall of row 13 between it and (2, 12).
        Phone.set(guard + ".halfX", (byte) 20);
        Phone.set(guard + ".halfY", (byte) 48);
        Phone.set(guard + ".facing", (byte) 0);
        Phone.set(guard + ".targetHalfX", (byte) 16);
        assertEquals(false, Phone.call(guard, "canSee"));
    }

    @Test
    public void deathOffersRetryFromTheSaveOrQuit() throws Exception {
        Play.newGame(true);
        enterGuardRoom();
        // Two deaths in a row. After the first, STAR retries from the start of the round with life
        // 40 at (0, 0). After the second, HASH quits to the main menu.
        for (int death = 0; death < 2; death++) {
            long end = System.currentTimeMillis() + 120000, blow = System.currentTimeMillis();
            // life holds the lowest value seen so far, and each drop restarts the 8 s wait for a
            // blow. The loop ends at life 0 or fails after 120 s.
            for (byte life = 40, now; (now = (Byte) Phone.get(HERO + "life")) > 0; Thread.sleep(100)) {
                assertTrue("the guard did not strike the hero down in 120 s", System.currentTimeMillis() < end);
                if (now < life) {
                    life = now;
                    blow = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - blow > 8000) {
                    // No blow for 8 s: a guard beside the hero in the door never strikes. Out
                    // through the door, and back in by taps, which a guard in the way just stops.
                    Play.goTo(5, 12);
                    Thread.sleep(2000);
                    Phone.tap(UP);
                    Phone.tap(UP);
                    blow = System.currentTimeMillis();
                }
            }
            // Death sets gameOver and starts fadeTimer.
            Phone.waitFor(GAME + "gameOver", true, 10000);
            assertTrue((Byte) Phone.get(GAME + "fadeTimer") > 0);
            if (death == 0) {
                Phone.tap(STAR);
                Play.inRound();
                assertEquals((byte) 40, Phone.get(HERO + "life"));
                assertArrayEquals(new int[] { 0, 0 }, Play.hero());
                enterGuardRoom();
            }
        }
        Phone.tap(HASH);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 5, 15000);
        Phone.menu(1);
    }

    @Test
    public void pauseMenuResumesOffersSoundHelpAndQuits() throws Exception {
        Play.newGame(true);
        // HASH opens the pause menu: sub-state 9 under menuState 6. FIRE on its first row resumes,
        // and GameCanvas.state returns to 1.
        Phone.tap(HASH);
        Phone.menu(9);
        assertEquals((byte) 6, Phone.get("MenuScreen.instance.menuState"));
        Phone.tap(FIRE);
        Phone.waitFor("GameCanvas.instance.state", (byte) 1, 2000);

        // hideNotify, the call MIDP makes when the canvas leaves the screen, opens the same pause
        // menu.
        Phone.call("GameCanvas.instance", "hideNotify");
        Phone.menu(9);
        // Row 1 is a sound screen with one item, and FIRE turns sound off.
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.menu(4);
        assertEquals(1, ((String[]) Phone.get("MenuScreen.instance.currentItems")).length);
        Phone.tap(FIRE);
        assertEquals(false, Phone.get("GameCanvas.instance.saveManager.soundEnabled"));
        Phone.tap(HASH);
        Phone.menu(9);
        // The highlight stays where it was on return, so each further DOWN reaches the next row:
        // help (sub-state 6), then the exit question (sub-state 8).
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.menu(6);
        Phone.tap(HASH);
        Phone.menu(9);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.menu(8);
        Phone.tap(HASH);
        Phone.menu(9);
        // FIRE with no DOWN opens the exit question again, so the highlight is still on that row.
        // STAR quits to the main menu.
        Phone.tap(FIRE);
        Phone.menu(8);
        Phone.tap(STAR);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 5, 15000);
        Phone.menu(1);
        // Quitting clears gameRunning and leaves the engine in state 3.
        assertEquals(false, Phone.get("MenuScreen.instance.gameRunning"));
        assertEquals((byte) 3, Phone.get(GAME + "state"));
    }

    @Test
    public void exitLoadsRoundTwoAtItsSpawnAndSaves() throws Exception {
        Play.newGame(true);
        enterGuardRoom();
        String guard = Play.enemy(10);
        Play.fight(guard, new int[2], 60000);
        assertFalse((Boolean) Phone.get(guard + ".visible"));
        Play.goTo(5, 14); // the guard may have held (5, 14), leaving the hero on the door beside the wall
        Play.goTo(4, 19);
        Play.goTo(4, 33);
        // By (4, 33) the camera has scrolled, so getX is above 0.
        assertTrue((Integer) Phone.call(GAME + "camera", "getX") > 0);
        // UP from (4, 33) takes the exit. mapSub turns 1 as round 2 loads at (0, 0).
        Phone.tap(UP);
        Phone.waitFor(GAME + "mapSub", (byte) 1, 5000);
        Play.inRound();
        assertArrayEquals(new int[] { 0, 0 }, Play.hero());
        assertEquals((byte) 2, Phone.get(GAME + "roundNumber"));
        // The save now holds round offset 1 and spawn (1, 29), the layout Play.save writes.
        byte[] save = (byte[]) Phone.call("GameCanvas.instance.saveManager", "readRecord", "saveData");
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
        assertEquals(29, save[2]);
    }

    @Test
    public void continueLoadsTheSavedRoundAndScore() throws Exception {
        Phone.toMainMenu(true);
        // Round offset 1, stage 0 and score 1234 are written between a clean start and a plain
        // restart, so the menu is built over them.
        Play.save(1, 0, 1234);
        Phone.toMainMenu(false);
        // The save adds a seventh item and the highlight starts on row 0, so FIRE continues the
        // saved game.
        assertEquals(7, ((String[]) Phone.get("MenuScreen.instance.currentItems")).length);
        assertEquals((byte) 0, Phone.get("MenuScreen.instance.selectedRow"));
        Phone.tap(FIRE);
        Play.inRound();
        assertEquals((byte) 1, Phone.get(GAME + "mapSub"));
        assertEquals(1234, Phone.get("GameCanvas.instance.saveManager.score"));
        assertArrayEquals(new int[] { 0, 0 }, Play.hero());
    }

    @Test
    public void cheatHitsEveryEnemyAndSkipsTheRound() throws Exception {
        Phone.toMainMenu(true);
        // Row 3 opens the help page. Typing 2, 1, 3, 7, 6 there sets the engine's autoAct; each
        // char's code is its key code.
        MenuJobsTest.selectRow(3);
        for (int key : new int[] { '2', '1', '3', '7', '6' }) {
            Phone.tap(key);
        }
        assertEquals(true, Phone.get(GAME + "autoAct"));
        Phone.tap(HASH);
        Phone.menu(1);
        MenuJobsTest.selectRow(0);
        Phone.menu(11);
        Phone.tap(STAR);
        Play.inRound();
        Play.endDialogue();
        // In the round, STAR must take every enemy with sprite 10, 11 or 12 to life 0, while
        // sprite 5 keeps some life.
        Phone.tap(STAR);
        Thread.sleep(300);
        for (int sprite : new int[] { 10, 11, 12 }) {
            assertEquals((byte) 0, Phone.get(Play.enemy(sprite) + ".life"));
        }
        assertTrue((Byte) Phone.get(Play.enemy(5) + ".life") > 0);
        Phone.tap(HASH);
        Phone.menu(9);
        // Key '0' in the pause menu moves on to mapSub 1, and flag 130 stays clear.
        Phone.tap('0');
        Phone.waitFor(GAME + "mapSub", (byte) 1, 5000);
        Play.inRound();
        assertFalse(Play.flag(130));
    }
}
