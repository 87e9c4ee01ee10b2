import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import pngmgr.PngLoader;

/**
 * Holds per-sprite images, frame tables and image info, loaded on demand by index into names
 * (0..18) and freed by unload.
 */
final class SpriteBank
{
    String[] names = { "wol", "night", "ice", "cyc", "mag", "storm", "rog", "xav", "mys", "ctz", "mar", "ami", "sen", "death", "pyro", "sam", "jason_right", "jason_body", "jason_left" };
    String[] suffixes = { "_eff", "_ch" };
    private byte[] data;
    private Image[][][] images;
    private Image[] effectImages;
    private SpriteData[][][] frames;
    private FrameData[][] infos;
    private boolean[] loaded;

    public SpriteBank() {
        this.effectImages = new Image[2];
        this.loadEffects();
        this.loaded = new boolean[19];
        this.frames = new SpriteData[19][][];
        this.images = new Image[19][][];
        this.infos = new FrameData[19][3];
    }
    
    /**
     * Loads sprite n once; loaded[n] guards repeats. The raw .cif bytes live in data only during
     * parsing and are dropped afterwards.
     */
    final void loadSprite(final int n) {
        if (this.loaded[n]) return;
        this.data = this.readResource("/sprite/" + this.names[n] + ".cif");
        this.loadImages(n);
        this.loadInfo(n, 0);
        this.loadInfo(n, 1);
        // Info must be loaded before parseFrames, because mirrorFrame reads part widths from
        // infos[n].
        this.loadInfo(n, 2);
        this.parseFrames(n);
        this.loaded[n] = true;
        this.data = null;
        System.gc();
    }
    
    private void loadImages(final int n) {
        // First index is 0 for normal and 1 for mirrored; second is the sheet slot, where slot 0
        // is filled later by getImages with the shared effect sheet.
        this.images[n] = new Image[2][3];
        // sprites above 16 share the images of sprite 16
        if (n > 16) {
            this.images[n][0][1] = this.images[16][0][1];
            this.images[n][1][1] = this.images[16][1][1];
            this.images[n][0][2] = this.images[16][0][2];
            this.images[n][1][2] = this.images[16][1][2];
            return;
        }
        try {
            GameCanvas.instance.pngLoader = new PngLoader();
            final byte b = 1;
            int n3;
            // Sprites 5..9 skip slot 1 and load only the "_ch" sheet; the rest load both "_eff"
            // (slot 1) and "_ch" (slot 2).
            if (n > 4 && n < 10) {
                n3 = 2;
            }
            else {
                n3 = 1;
            }
            for (byte b2 = (byte)n3; b2 < 3; ++b2) {
                GameCanvas.instance.pngLoader.load("image/ch/" + this.names[n] + this.suffixes[b2 - b]);
                GameCanvas.instance.pngLoader.decode(0);
                this.images[n][0][b2] = GameCanvas.instance.pngLoader.getImage(0);
                this.images[n][1][b2] = GameCanvas.instance.pngLoader.getMirroredImage(0);
                GameCanvas.instance.pngLoader.release(0);
            }
            GameCanvas.instance.pngLoader = null;
            System.gc();
        }
        catch (Exception ex) { }
    }
    
    /**
     * Slot n2 0 is the shared effect info; 1 and 2 come from the sprite's own files, with sprites
     * above 16 reading sprite 16's files.
     */
    private void loadInfo(final int n, final int n2) {
        final byte b = 0;
        int n3 = n;
        byte[] array;
        if (n2 == 0) {
            array = this.readResource("/imginfo/effect_all.dat");
        }
        else {
            // Matches loadImages: sprites 5..9 have no slot 1 sheet, so infos[n][1] stays null.
            if (n > 4 && n < 10 && n2 == 1) {
                return;
            }
            if (n > 16) {
                n3 = 16;
            }
            array = this.readResource("/imginfo/" + this.names[n3] + this.suffixes[n2 - 1] + ".dat");
        }
        // Layout: width byte, count byte, then four bytes per entry; height holds the entry count
        // here.
        int n4 = b;
        this.infos[n][n2] = new FrameData();
        this.infos[n][n2].width = array[n4++];
        this.infos[n][n2].entryCount = array[n4++];
        final byte width = this.infos[n][n2].width;
        final byte height = this.infos[n][n2].entryCount;
        this.infos[n][n2].frameData = new byte[this.infos[n][n2].entryCount][5];
        for (int n5 = 0; n5 < height; ++n5) {
            for (int n6 = 0; n6 < 5; ++n6) {
                if (n6 < 4) {
                    this.infos[n][n2].frameData[n5][n6] = array[n4++];
                }
                else {
                    // The fifth column is derived as width minus columns 0 and 2, e.g. width 40, x
                    // 10, w 12 gives 18.
                    this.infos[n][n2].frameData[n5][4] = (byte)(width - this.infos[n][n2].frameData[n5][0] - this.infos[n][n2].frameData[n5][2]);
                }
            }
        }
        System.gc();
    }
    
    // Sprites below 16 get four blocks of frames, the last two being mirrored copies of the first two
    private void parseFrames(final int n) {
        byte b3 = 0;
        int n2 = 0;
        final byte n3 = this.data[n2++];
        byte n7 = this.data[n2++];
        // n3 << 2 makes room for four blocks: 3 groups gives 12 arrays.
        byte n5 = (byte)(n3 << 2);
        if (n >= 16) {
            n5 = n3;
            n7 = 1;
        }
        this.frames[n] = new SpriteData[n5][];
        for (int i = 0; i < n3; ++i) {
            this.frames[n][i] = new SpriteData[this.data[n2]];
            if (n < 16) {
                this.frames[n][i + n3] = new SpriteData[this.data[n2]];
                this.frames[n][i + n3 * 2] = new SpriteData[this.data[n2]];
                this.frames[n][i + n3 * 3] = new SpriteData[this.data[n2]];
            }
            ++n2;
            for (int j = 0; j < this.frames[n][i].length; ++j) {
                this.frames[n][i][j] = new SpriteData();
                if (n < 16) {
                    this.frames[n][i + n3][j] = new SpriteData();
                    this.frames[n][i + n3 * 2][j] = new SpriteData();
                    this.frames[n][i + n3 * 3][j] = new SpriteData();
                }
                this.frames[n][i][j].size = this.data[n2++];
                this.frames[n][i][j].offsets = new byte[this.frames[n][i][j].size];
                for (byte b4 = 0; b4 < this.frames[n][i][j].size; ++b4) {
                    this.frames[n][i][j].offsets[b4] = this.data[n2++];
                }
                // Each k reads a fresh block into group i + k*n3, so n7 above 2 would overrun the
                // mirrored blocks that mirrorFrame fills.
                for (int k = 0; k < n7; ++k) {
                    this.frames[n][i + k * n3][j].flipped = false;
                    this.frames[n][i + k * n3][j].count = this.data[n2++];
                    this.frames[n][i + k * n3][j].partCount = this.data[n2++];
                    b3 = this.frames[n][i + k * n3][j].partCount;
                    this.frames[n][i + k * n3][j].xs = new byte[b3];
                    this.frames[n][i + k * n3][j].ys = new byte[b3];
                    this.frames[n][i + k * n3][j].partSheets = new byte[b3];
                    this.frames[n][i + k * n3][j].partEntries = new byte[b3];
                    for (byte b5 = 0; b5 < b3; ++b5) {
                        this.frames[n][i + k * n3][j].xs[b5] = this.data[n2++];
                        this.frames[n][i + k * n3][j].ys[b5] = this.data[n2++];
                        this.frames[n][i + k * n3][j].partSheets[b5] = this.data[n2++];
                        this.frames[n][i + k * n3][j].partEntries[b5] = this.data[n2++];
                    }
                    if (n < 16) {
                        this.mirrorFrame(i, j, k, n3, n);
                    }
                }
            }
        }
    }
    
    // Copies a frame into the mirrored block, negating the x offsets against the part widths
    final void mirrorFrame(final int n, final int n2, final int n3, final byte b, final int n4) {
        final int n5 = n3 * b;
        final int n6 = n + (b << 1) + n5;
        final byte b2 = 0;
        this.frames[n4][n6][n2].flipped = true;
        this.frames[n4][n6][n2].count = this.frames[n4][n + n5][n2].count;
        this.frames[n4][n6][n2].partCount = this.frames[n4][n + n5][n2].partCount;
        this.frames[n4][n6][n2].xs = new byte[this.frames[n4][n6][n2].partCount];
        this.frames[n4][n6][n2].ys = new byte[this.frames[n4][n6][n2].partCount];
        this.frames[n4][n6][n2].partSheets = new byte[this.frames[n4][n6][n2].partCount];
        this.frames[n4][n6][n2].partEntries = new byte[this.frames[n4][n6][n2].partCount];
        for (byte b3 = b2; b3 < this.frames[n4][n6][n2].partCount; ++b3) {
            this.frames[n4][n6][n2].ys[b3] = this.frames[n4][n + n5][n2].ys[b3];
            this.frames[n4][n6][n2].partSheets[b3] = this.frames[n4][n + n5][n2].partSheets[b3];
            this.frames[n4][n6][n2].partEntries[b3] = this.frames[n4][n + n5][n2].partEntries[b3];
            // The new x is -x - w, where w is column 2 of the info entry, so a part at x 5 and 10
            // wide ends at -15.
            this.frames[n4][n6][n2].xs[b3] = (byte)(-this.frames[n4][n + n5][n2].xs[b3] - this.infos[n4][this.frames[n4][n + n5][n2].partSheets[b3]].frameData[this.frames[n4][n + n5][n2].partEntries[b3]][2]);
        }
    }
    
    final void loadEffects() {
        try {
            GameCanvas.instance.pngLoader = new PngLoader();
            GameCanvas.instance.pngLoader.load("image/effect/effect_all");
            GameCanvas.instance.pngLoader.decode(0);
            this.effectImages[0] = GameCanvas.instance.pngLoader.getImage(0);
            this.effectImages[1] = GameCanvas.instance.pngLoader.getMirroredImage(0);
            GameCanvas.instance.pngLoader.release(0);
            GameCanvas.instance.pngLoader = null;
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Puts the shared effect sheets in slot 0 on every call; the sprite must already be loaded or
     * this throws.
     */
    public final Image[][] getImages(final byte b) {
        this.images[b][0][0] = this.effectImages[0];
        this.images[b][1][0] = this.effectImages[1];
        return this.images[b];
    }
    
    final void clearImages(final int n) {
        this.images[n] = null;
    }
    
    public final SpriteData[][] getFrames(final byte b) {
        return this.frames[b];
    }
    
    final void clearFrames(final int n) {
        this.frames[n] = null;
    }
    
    public final FrameData[] getInfo(final int n) {
        return this.infos[n];
    }
    
    final void clearInfo(final int n) {
        this.infos[n][0] = null;
        this.infos[n][1] = null;
        this.infos[n][2] = null;
    }
    
    /**
     * Clears the flag first so the next loadSprite reloads from scratch.
     */
    final void unload(final int n) {
        this.loaded[n] = false;
        this.clearImages(n);
        this.clearFrames(n);
        this.clearInfo(n);
        System.gc();
    }
    
    /**
     * Returns null when the resource is missing or unreadable, and callers index the result
     * without a check.
     */
    protected final byte[] readResource(final String s) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            for (int n = resourceAsStream.read(); n >= 0; n = resourceAsStream.read()) {
                byteArrayOutputStream.write(n);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            resourceAsStream.close();
            return byteArray;
        }
        catch (Exception ex) {
            return null;
        }
    }
}
