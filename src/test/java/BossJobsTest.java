import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 and 15: the bosses of round 2 and of the final round, the result and the high score. */
public class BossJobsTest {

    static final String GAME = "GameEngine.instance.", HERO = "GameEngine.instance.player.";
    // Hero.attackNearby aims at the middle part three cells left of and five below its own.
    static final int[] BODY_HIT = { -6, 10 };

    static void continueFrom(int offset, int stage, int score, int... flags) throws Exception {
        Phone.toMainMenu(true);
        // The save is written between two starts. The second start's menu then finds it, and FIRE
        // takes its first row, which continues the game.
        Play.save(offset, stage, score, flags);
        Phone.toMainMenu(false);
        Phone.tap(Play.FIRE);
        Play.inRound();
    }

    /** Fights the foe until it is gone; true if it hurt the hero meanwhile. */
    static boolean defeat(String foe, int[] offset) throws Exception {
        int lowest = Play.fight(foe, offset, 120000);
        // fight also returns when time runs out, so this checks that the foe really fell.
        assertFalse((Boolean) Phone.get(foe + ".visible"));
        // Play.save starts the hero at life 40, so any lower reading means a blow landed.
        return lowest < 40;
    }

    /** Places the boss at point (a, b) facing 0, lets it leap and returns the point it stands on. */
    static int[] leap(String boss, int a, int b) throws Exception {
        int x = a + b + 2, y = a - b + 58; // its half-cell; its own map entry moves off the cells it checks
        Phone.set(boss + ".moveX", (byte) (x >> 1));
        Phone.set(boss + ".posX", (byte) (x >> 1));
        // Odd half-cells need the sub-step: x = 27 gives moveX 13 and moveSubX 4, which Play.half
        // reads back as 2 * 13 + 4 / 4 = 27.
        Phone.set(boss + ".moveSubX", (byte) (x % 2 * 4));
        Phone.set(boss + ".moveY", (byte) (y >> 1));
        Phone.set(boss + ".posY", (byte) (y >> 1));
        // Y sub-steps count in twos, so y = 47 gives moveY 23 and moveSubY 2, which read back as 2
        // * 23 + 2 / 2 = 47.
        Phone.set(boss + ".moveSubY", (byte) (y % 2 * 2));
        Phone.set(boss + ".halfX", (byte) x);
        Phone.set(boss + ".halfY", (byte) y);
        // Facing is fixed at 0 so that each leap starts from the same direction, whatever the boss
        // did before.
        Phone.set(boss + ".facing", (byte) 0);
        Phone.call(boss, "leap");
        return Play.point(boss);
    }

    @Test
    public void bossMovesLandOnThePointTheyCheckedNotThroughAShutGate() throws Exception {
        continueFrom(1, 0, 0);
        String boss13 = Play.enemy(13), boss15 = Play.enemy(15);
        Phone.tap(Play.HASH); // the pause menu: no game tick moves a boss meanwhile
        assertArrayEquals(new int[] { 7, 18 }, leap(boss13, 7, 18)); // the gate wall is on row 20
        // From two points lower, the boss still ends on (7, 18), short of the gate wall.
        assertArrayEquals(new int[] { 7, 18 }, leap(boss13, 7, 16));

        // Boss 15 teleports to point (8, 25), half-cell (35, 41), beside its room's wall at a = 9.
        Phone.set(boss15 + ".gridX", (byte) 35);
        Phone.set(boss15 + ".gridY", (byte) 41);
        Phone.set(boss15 + ".animSet", (byte) 4);
        Phone.set(boss15 + ".frameIndex", (byte) 4);
        Phone.set(boss15 + ".waitCount", (byte) 1);
        Phone.set(boss15 + ".waitLimit", (byte) 0);
        Phone.call(boss15, "teleport");
        assertArrayEquals(new int[] { 8, 25 }, Play.point(boss15));
        assertArrayEquals(new byte[] { 35, 41 },
                new byte[] { (Byte) Phone.get(boss15 + ".halfX"), (Byte) Phone.get(boss15 + ".halfY") });
    }

    @Test
    public void bossesHurtTheHeroAndFall() throws Exception {
        continueFrom(1, 0, 0);
        Play.goTo(5, 13);
        Play.goTo(5, 14);
        String boss13 = Play.enemy(13), boss15 = Play.enemy(15);
        boolean hurt = defeat(boss13, new int[2]);
        assertTrue(Play.flag(5));
        if (Play.point(boss15)[1] > 21) { // still in its room, behind the open gate
            Play.goTo(4, 19);
            Play.goTo(4, 23);
        }
        hurt |= defeat(boss15, new int[2]);
        assertTrue(hurt);
        assertTrue(Play.flag(6));
        Thread.sleep(20000);
        assertFalse((Boolean) Phone.get(boss13 + ".visible") || (Boolean) Phone.get(boss15 + ".visible"));

        continueFrom(0, 3, 0);
        Play.endDialogue();
        assertArrayEquals(new byte[] { 16, 17, 18 }, new byte[] { (Byte) Phone.get(GAME + "enemies.0.spriteId"),
                (Byte) Phone.get(GAME + "enemies.1.spriteId"), (Byte) Phone.get(GAME + "enemies.2.spriteId") });
        Play.goTo(6, 0);
        Play.goTo(6, 21);
        Phone.waitFor(HERO + "animSet", (byte) 2, 30000); // a side part's blow
        defeat(GAME + "enemies.1", BODY_HIT);
        // The side parts keep their full life, since only the middle part was fought.
        assertEquals((byte) 20, Phone.get(GAME + "enemies.0.life"));
        assertEquals((byte) 20, Phone.get(GAME + "enemies.2.life"));
    }

    @Test
    public void finalBossLeadsToResultAndHighScore() throws Exception {
        // The flags a game played through rounds 1 and 2 leaves: the final round still opens with its lines.
        continueFrom(0, 3, 2000, 1, 2, 5, 6, 131, 132);
        assertEquals((byte) 2, Phone.get(GAME + "script.state"));
        Play.endDialogue();
        Play.goTo(6, 0);
        Play.goTo(6, 21);
        defeat(GAME + "enemies.1", BODY_HIT);
        assertTrue(Play.flag(7));
        Phone.waitFor(GAME + "script.state", (byte) 2, 3000);
        Play.endDialogue();
        Phone.waitFor(GAME + "state", (byte) 1, 3000);
        assertFalse((Boolean) Phone.get(HERO + "visible") && !(Boolean) Phone.get(HERO + "done"));
        assertEquals((byte) 2, Phone.get("GameCanvas.instance.saveManager.itemsFound"));
        assertEquals("D", Phone.get(GAME + "grade"));
        int score = (Integer) Phone.get("GameCanvas.instance.saveManager.score");
        // In integer division the bound is 2000 + 1111 - 1 = 3110, so the score must reach at
        // least 3111 from the saved 2000.
        assertTrue(score > 2000 + 2 * 10000 / 18 - 1);

        Phone.tap(Play.STAR);
        assertEquals((byte) 1, Phone.get(GAME + "state"));
        Thread.sleep(3000);
        // The first '*' leaves the result up. Only this one, three seconds later, leads back to
        // the menu.
        Phone.tap(Play.STAR);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 5, 15000);
        Phone.menu(5);
        assertEquals(true, Phone.get("MenuScreen.instance.showScoreDialog"));
        assertEquals((byte) 0, Phone.get("MenuScreen.instance.highlightRow"));
        // The new score heads the table, on the highlighted first row.
        assertEquals(Integer.toString(score), ((String[]) Phone.get("MenuScreen.instance.currentItems"))[0]);
        Phone.tap(Play.FIRE);
        assertEquals(false, Phone.get("MenuScreen.instance.showScoreDialog"));
        Phone.tap(Play.FIRE);
        Phone.menu(1);
    }
}
