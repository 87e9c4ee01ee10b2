/*
 * Drives the main menu and its screens through Phone. Each test starts a fresh MIDlet, taps key
 * codes, waits on MenuScreen's menuState and subState, and then checks menu items, the sound
 * option, record stores and scroll lines. A test that needs a save or score record writes it with
 * Phone.record between a clean start and a second, non-clean start, so the menu is rebuilt over
 * the new stores. PlayJobsTest uses selectRow as well.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 to 5: start, options, high scores, how to play and credits, exit. */
public class MenuJobsTest {

    /**
     * Codes passed to GameCanvas.keyPressed; STAR and HASH are the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, STAR = 42, HASH = 35;

    /**
     * Taps only DOWN, rereading selectedRow after each tap with Phone.tap's 400 ms pause, and has
     * no time limit; FIRE then opens the row.
     */
    static void selectRow(int row) throws Exception {
        while (((Byte) Phone.get("MenuScreen.instance.selectedRow")) != row) {
            Phone.tap(DOWN);
        }
        Phone.tap(FIRE);
    }

    @Test
    public void startShowsLogosLoadingThenMainMenu() throws Exception {
        Phone.start(true);
        // These states must appear in this order. Each wait begins only when the one before
        // returns, so a state that passes between two 50 ms polls would fail the test.
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 1, 2000);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 2, 8000);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 4, 8000);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 5, 12000);
        Phone.menu(1);
        // With no save record the main menu has six items. Once a save exists it lists seven, as
        // checked further down.
        assertEquals(6, ((String[]) Phone.get("MenuScreen.instance.currentItems")).length);
        assertEquals("NEW GAME", ((String[]) Phone.get("MenuScreen.instance.currentItems"))[0].toUpperCase());
        assertEquals(true, Phone.get("GameCanvas.instance.saveManager.soundEnabled"));
        assertTrue(Phone.hasRecord("option"));
    }

    @Test
    public void soundOffIsKeptAndDeleteRemovesSaveAndScores() throws Exception {
        Phone.toMainMenu(true);
        // Row 1 opens sub-state 4, where FIRE turns sound off; HASH then returns to sub-state 1.
        selectRow(1);
        Phone.menu(4);
        Phone.tap(FIRE);
        assertEquals(false, Phone.get("GameCanvas.instance.saveManager.soundEnabled"));
        Phone.tap(HASH);
        Phone.menu(1);

        // A 270-byte save, the size Play.save writes, with only byte 267 set. The restart below
        // reads it, and the menu then lists seven items.
        byte[] save = new byte[270];
        save[267] = 1; // the modified mark, after the 257 flag bytes
        Phone.record("saveData", save);
        // Five four-byte scores, little-endian as in the next test, so the first score is 100.
        Phone.record("totalScore", new byte[] { 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        // A restart without cleaning keeps the stores, so sound staying off shows the option was
        // stored.
        Phone.toMainMenu(false);
        assertEquals(false, Phone.get("GameCanvas.instance.saveManager.soundEnabled"));
        assertEquals(7, ((String[]) Phone.get("MenuScreen.instance.currentItems")).length);

        // The save's extra item moves every row down by one, so row 2 now opens the sub-state 4
        // screen that row 1 opened above.
        selectRow(2);
        Phone.menu(4);
        Phone.tap(DOWN);
        Phone.tap(FIRE);
        Phone.menu(10);
        // HASH at the delete question cancels, and saveData must still exist.
        Phone.tap(HASH);
        Phone.menu(4);
        assertTrue(Phone.hasRecord("saveData"));
        Phone.tap(FIRE);
        Phone.menu(10);
        // STAR confirms, and both saveData and totalScore are removed.
        Phone.tap(STAR);
        Phone.menu(4);
        assertFalse(Phone.hasRecord("saveData"));
        assertFalse(Phone.hasRecord("totalScore"));
        Phone.tap(HASH);
        Phone.menu(1);
        // With the save gone there are six items again, so row 2 now leads to the score list.
        assertEquals(6, ((String[]) Phone.get("MenuScreen.instance.currentItems")).length);
        selectRow(2);
        Phone.menu(5);
        // All five scores read zero after the delete.
        assertArrayEquals(new int[5], (int[]) Phone.get("MenuScreen.instance.scoreValues"));
    }

    @Test
    public void highScoresListTheSavedRecord() throws Exception {
        Phone.toMainMenu(true);
        // 900, 500 and 100 as SaveManager writes them, little-endian, then two empty slots.
        Phone.record("totalScore", new byte[] { (byte) 0x84, 3, 0, 0, (byte) 0xF4, 1, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        Phone.toMainMenu(false);
        selectRow(2);
        Phone.menu(5);
        // Each score comes back as a string, and the empty slots show as "0".
        assertArrayEquals(new String[] { "900", "500", "100", "0", "0" }, (String[]) Phone.get("MenuScreen.instance.currentItems"));
        Phone.tap(HASH);
        Phone.menu(1);
    }

    @Test
    public void helpAndCreditsScrollWhileHeld() throws Exception {
        Phone.toMainMenu(true);
        selectRow(3);
        Phone.menu(6);
        assertEquals((byte) 0, Phone.get("MenuScreen.instance.scrollLine"));
        // Holding DOWN for 500 ms must scroll. The line then has to stay put for 300 ms after
        // release, so scrolling runs only while the key is down.
        Phone.press(DOWN);
        Thread.sleep(500);
        Phone.release(DOWN);
        byte scrolled = (Byte) Phone.get("MenuScreen.instance.scrollLine");
        assertTrue(scrolled > 0);
        Thread.sleep(300);
        assertEquals(scrolled, Phone.get("MenuScreen.instance.scrollLine"));
        Phone.press(UP);
        Thread.sleep(1500);
        Phone.release(UP);
        assertEquals((byte) 0, Phone.get("MenuScreen.instance.scrollLine"));
        Phone.tap(HASH);
        Phone.menu(1);
        // Text drawn into a box, as the pages draw theirs, leaves the caller's clip as it was.
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        // The clip is smaller than the 176 by 208 image, so any clip left behind by drawEncoded
        // would show.
        g.setClip(0, 0, 100, 150);
        Object text = Phone.call("GameCanvas.instance.fontSmall", "encode", "HOW TO PLAY");
        Phone.call("GameCanvas.instance.fontSmall", "drawEncoded", g, text, 5, 20, 60, 30, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 100, 150 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });

        selectRow(4);
        Phone.menu(7);
        assertEquals("VER. 1.0.0", Phone.get("MenuScreen.version"));
        Phone.press(DOWN);
        Thread.sleep(3000);
        Phone.release(DOWN);
        byte end = (byte) ((Byte) Phone.get("MenuScreen.instance.lineCount") - (Byte) Phone.get("MenuScreen.instance.visibleLines"));
        assertTrue(end > 0);
        assertEquals(end, Phone.get("MenuScreen.instance.scrollLine"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone.toMainMenu(true);
        // HASH on the main menu opens the exit question (sub-state 8), and HASH there goes back.
        Phone.tap(HASH);
        Phone.menu(8);
        Phone.tap(HASH);
        Phone.menu(1);
        // Row 5 opens the same question, and STAR answers yes.
        selectRow(5);
        Phone.menu(8);
        Object midlet = Phone.get("GameCanvas.instance.midlet");
        Phone.tap(STAR);
        Phone.waitFor("MenuScreen.instance.menuState", (byte) 8, 2000);
        // Polls up to 100 times, 100 ms apart, until MicroEmulator's current MIDlet is no longer
        // the game's.
        for (int i = 0; i < 100 && midlet == org.microemu.MIDletBridge.getCurrentMIDlet(); i++) {
            Thread.sleep(100);
        }
        assertTrue(midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
        assertEquals(false, Phone.get("GameCanvas.instance.running"));
    }
}
