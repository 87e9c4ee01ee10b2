/*
 * Full-screen MIDP canvas that owns the main loop and sends painting and key input to the menu or
 * the game engine, chosen by a state byte (0 menu, 1 game). The constructor loads the logo,
 * creates the 200x140 offscreen image, seeds the random source and builds the save manager, sprite
 * bank, menu and engine. start() then enters the menu and launches the thread. run() requests a
 * repaint about every 100 ms and waits for it, so every menu or engine tick happens inside paint.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import external.BitmapFont;
import external.TextLabel;
import pngmgr.PngLoader;

public final class GameCanvas extends Canvas implements Runnable {

    X3 midlet;
    /**
     * Only 0 and 1 are dispatched by paint and the key handlers; any other value makes them do
     * nothing.
     */
    private byte state;

    public Image logoImage;

    private long frameStart, frameTime;

    // Console graphics
    Graphics screenGraphics, paintGraphics, bufferGraphics;
    Image buffer; // Double-buffer
    protected boolean running = true;
    Thread thread;
    Random random;

    SaveManager saveManager;
    SpriteBank spriteBank;
    public static GameCanvas instance;
    PngLoader pngLoader;
    BitmapFont fontSmall;

    static int fullWidth;
    static int fullHeight;
    static int width;
    static int height;
    static int bufferWidth = 200;
    static int bufferHeight = 140;
    static String[] characterNames;

    public GameCanvas(X3 midlet) {
        super();
        this.midlet = midlet;
        instance = this;

        // Set before the size is read, so the stored dimensions are those of the full-screen
        // canvas.
        setFullScreenMode(true);
        fullWidth = getWidth();
        fullHeight = getHeight();
        width = fullWidth;
        height = fullHeight;

        // Load logo
        try {
            this.logoImage = instance.loadImage("menu_ui/xmen3logo");
        } catch (Exception e) {
            // Intentionally empty
        }

        // Create buffer
        try {
            // Any exception from here on skips the rest of the setup without a report, leaving the
            // later fields null.
            this.buffer = Image.createImage(bufferWidth, bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();

            this.random = new Random();
            this.random.setSeed(System.currentTimeMillis());

            this.saveManager = new SaveManager();
            this.spriteBank = new SpriteBank();
            new MenuScreen();
            new GameEngine();
            instance.spriteBank.loadSprite(0);

            this.fontSmall = new BitmapFont("fonts/font_small", 0x00FFFFFF, 0x00000000);
            TextLabel.setFont(this.fontSmall);
        } catch (Exception e) {

        }
    }

    public final void start() {
        // Set before the thread starts so the first paint already reaches the menu; setState(0)
        // uses MenuScreen.instance, so start() must follow the constructor.
        this.setState((byte) 0); // STATE_MENU
        this.thread = new Thread(this);
        this.thread.start();
    }

    final void setState(byte b) {
        this.state = b;
        if (b == 0) {
            MenuScreen.instance.restart();
        }
    }

    // First method called when a key is pressed
    public final void keyPressed(int key) {
        if (this.state == 1) { // STATE_GAME
            GameEngine.instance.onKey(key);
        } else if (this.state == 0) { // STATE_MENU
            MenuScreen.instance.handleKey(key);
        }
    }

    public final void keyReleased(int key) {
        if (this.state == 1) { // STATE_GAME
            GameEngine.instance.onKeyReleased(key);
        } else if (this.state == 0) { // STATE_MENU
            MenuScreen.instance.releaseKey(key);
        }
    }

    protected final void hideNotify() {
        // Only while playing, with the engine in state 0 or 2, does hiding the canvas drop back to
        // the menu with pending menu state 6.
        if (this.state == 1 && (GameEngine.instance.state == 0 || GameEngine.instance.state == 2)) {
            this.running = true;
            this.setState((byte) 0); // STATE_MENU
            MenuScreen.instance.setPendingState((byte) 6);
        }
    }

    protected final void showNotify() {
        this.running = true;
    }

    public final void paint(Graphics g) {
        if (this.state == 1) { // STATE_GAME
            this.paintGraphics = g;
            this.screenGraphics = g;
            // Shifts the origin down so the engine draws below the 60-pixel band painted
            // afterwards; the second translate restores it.
            g.translate(0, 60);
            GameEngine.instance.tick();
            GameEngine.instance.render();
            g.translate(0, -60);
            // Resets the clip to the whole screen so the band and logo are not limited by a clip
            // left by render.
            g.setClip(0, 0, this.width, this.height);
            g.setColor(0);
            g.fillRect(0, 0, this.width, 60);
            g.drawImage(this.logoImage, this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        } else if (this.state == 0) { // STATE_MENU
            this.screenGraphics = g;
            MenuScreen.instance.tick();
        }
    }

    public final void run() {
        while (this.running) {
            this.frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // Pads each frame to 100 ms: a 30 ms frame sleeps 70 ms, while one taking 99 ms or
            // more gives 1 or less and is not paused.
            this.frameTime = 100 - (System.currentTimeMillis() - this.frameStart);
            if (this.frameTime > 1) {
                try {
                    Thread.sleep(this.frameTime);
                } catch (Exception e) {
                }
            }
        }
    }

    public final Image loadImage(String name) throws IOException {
        // Names are relative to /image/ with .png appended, so "a/b" loads "/image/a/b.png"; a
        // missing resource raises IOException.
        return Image.createImage("/image/" + name + ".png");
    }

    final void fillScreen(int color) {
        this.screenGraphics.setClip(0, 0, this.width, this.height);
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(0, 0, this.width, this.height);
    }

    final void drawBar(byte filled, int y, byte total) {

        // The 4-pixel-high outline starts 5 pixels above the given y, and its one-pixel fill lies
        // 2 pixels below the outline's top.
        y -= 5;

        // Divides before multiplying, so the length is a whole multiple: width 176, total 10,
        // filled 4 gives 172/10 = 17, times 4 = 68; it is capped at the outline width, and a total
        // of 0 throws ArithmeticException.
        int barLen = (width - 4) / total * filled;
        if (barLen > width - 6) {
            barLen = width - 6;
        }

        screenGraphics.setColor(0x9C9E9C);
        screenGraphics.drawRect(2, y, width - 6, 4);
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(2, y + 2, barLen, 1);

    }

    // Rebuild of the get game action method of the Canvas class
    public final int getGameAction(int keyCode) {
        int finalAction = -1;
        try {
            // Digits, star and pound never yield a game action, so keypad keys reach handlers only
            // as raw codes; an exception from the platform lookup also gives -1.
            if (isDigitKey(keyCode) || keyCode == KEY_POUND || keyCode == KEY_STAR) {
                return -1;
            }
            finalAction = super.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return finalAction;
    }

    private final boolean isDigitKey(int keyCode) {
        return (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9);
    }
}
