/*
 * Loads and caches, for each sprite index 0 to 18, the character sheet images, the frame-info
 * tables and the parsed animation frames, all read from bundled resources. loadSprite runs the
 * load in a fixed order: raw frame bytes, images, the three info slots, then frame parsing. For
 * sprites below 16, frame parsing also builds mirrored copies using widths from the info tables.
 * getImages, getFrames and getInfo hand out the cached arrays, and unload clears them so a later
 * loadSprite reloads. The shared effect sheet is loaded once in the constructor and placed in
 * image slot 0 by getImages.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import pngmgr.PngLoader;

final class SpriteBank
{
    String[] names = { "wol", "night", "ice", "cyc", "mag", "storm", "rog", "xav", "mys", "ctz", "mar", "ami", "sen", "death", "pyro", "sam", "jason_right", "jason_body", "jason_left" };
    /**
     * Picked by slot - 1 in loadImages and loadInfo, so slot 1 uses _eff and slot 2 uses _ch.
     */
    String[] suffixes = { "_eff", "_ch" };
    private byte[] data;
    /**
     * Indexed [sprite][0 plain or 1 mirrored][slot], where slot 0 is the shared effect sheet.
     */
    private Image[][][] images;
    private Image[] effectImages;
    private SpriteData[][][] frames;
    private FrameData[][] infos;
    private boolean[] loaded;

    public SpriteBank() {
        this.effectImages = new Image[2];
        // loadEffects runs before the per-sprite arrays below exist; it touches only effectImages.
        this.loadEffects();
        this.loaded = new boolean[19];
        this.frames = new SpriteData[19][][];
        this.images = new Image[19][][];
        this.infos = new FrameData[19][3];
    }
    
    /**
     * Loads a sprite once; loaded[sprite] guards repeats. The raw .cif bytes live in data only
     * during parsing and are dropped afterwards.
     */
    final void loadSprite(final int sprite) {
        if (this.loaded[sprite]) return;
        this.data = this.readResource("/sprite/" + this.names[sprite] + ".cif");
        this.loadImages(sprite);
        this.loadInfo(sprite, 0);
        this.loadInfo(sprite, 1);
        // Info must be loaded before parseFrames, because mirrorFrame reads part widths from
        // infos[sprite].
        this.loadInfo(sprite, 2);
        this.parseFrames(sprite);
        this.loaded[sprite] = true;
        this.data = null;
        System.gc();
    }
    
    private void loadImages(final int sprite) {
        this.images[sprite] = new Image[2][3];
        // sprites above 16 share the images of sprite 16
        if (sprite > 16) {
            // Sprite 16 must be loaded first: if images[16] is null these reads throw, and they
            // sit outside the try.
            this.images[sprite][0][1] = this.images[16][0][1];
            this.images[sprite][1][1] = this.images[16][1][1];
            this.images[sprite][0][2] = this.images[16][0][2];
            this.images[sprite][1][2] = this.images[16][1][2];
            return;
        }
        try {
            GameCanvas.instance.pngLoader = new PngLoader();
            int firstSlot;
            // For sprites 5 to 9 only the _ch sheet is loaded, so slot 1 stays null for them.
            if (sprite > 4 && sprite < 10) {
                firstSlot = 2;
            }
            else {
                firstSlot = 1;
            }
            for (byte slot = (byte)firstSlot; slot < 3; ++slot) {
                GameCanvas.instance.pngLoader.load("image/ch/" + this.names[sprite] + this.suffixes[slot - 1]);
                GameCanvas.instance.pngLoader.decode(0);
                this.images[sprite][0][slot] = GameCanvas.instance.pngLoader.getImage(0);
                this.images[sprite][1][slot] = GameCanvas.instance.pngLoader.getMirroredImage(0);
                // Each decoded sheet is released as soon as both its images are taken, so the
                // loader holds one sheet at a time. Any exception leaves the remaining slots null.
                GameCanvas.instance.pngLoader.release(0);
            }
            GameCanvas.instance.pngLoader = null;
            System.gc();
        }
        catch (Exception ex) { }
    }
    
    /**
     * Slot 0 is the shared effect info; 1 and 2 come from the sprite's own files, with sprites
     * above 16 reading sprite 16's files.
     */
    private void loadInfo(final int sprite, final int slot) {
        int source = sprite;
        byte[] bytes;
        if (slot == 0) {
            bytes = this.readResource("/imginfo/effect_all.dat");
        }
        else {
            // Matches loadImages: sprites 5..9 have no slot 1 sheet, so infos[sprite][1] stays
            // null.
            if (sprite > 4 && sprite < 10 && slot == 1) {
                return;
            }
            if (sprite > 16) {
                source = 16;
            }
            bytes = this.readResource("/imginfo/" + this.names[source] + this.suffixes[slot - 1] + ".dat");
        }
        // Format: a width byte, an entry-count byte, then four bytes per entry. Column 4 is
        // derived, not read, as width minus column 0 minus column 2, so width 40 with 10 and 12
        // gives 18.
        int pos = 0;
        this.infos[sprite][slot] = new FrameData();
        this.infos[sprite][slot].width = bytes[pos++];
        this.infos[sprite][slot].entryCount = bytes[pos++];
        final byte width = this.infos[sprite][slot].width;
        final byte height = this.infos[sprite][slot].entryCount;
        this.infos[sprite][slot].frameData = new byte[this.infos[sprite][slot].entryCount][5];
        for (int entry = 0; entry < height; ++entry) {
            for (int column = 0; column < 5; ++column) {
                if (column < 4) {
                    this.infos[sprite][slot].frameData[entry][column] = bytes[pos++];
                }
                else {
                    this.infos[sprite][slot].frameData[entry][4] = (byte)(width - this.infos[sprite][slot].frameData[entry][0] - this.infos[sprite][slot].frameData[entry][2]);
                }
            }
        }
        System.gc();
    }
    
    // Sprites below 16 get four blocks of frames, the last two being mirrored copies of the first two
    private void parseFrames(final int sprite) {
        byte partCount = 0;
        int pos = 0;
        // Layout: set count, block count, then per set a frame count. Per frame come a size, that
        // many offset bytes, and for each block a count, a part count and four bytes per part (x,
        // y, sheet, entry).
        final byte setCount = this.data[pos++];
        byte blocks = this.data[pos++];
        // setCount << 2 makes room for four blocks: 3 groups gives 12 arrays.
        byte setTotal = (byte)(setCount << 2);
        // Sprites 16 and above keep one block and no mirrored groups; the block byte has still
        // been consumed.
        if (sprite >= 16) {
            setTotal = setCount;
            blocks = 1;
        }
        // For sprites below 16, group i holds block 0, i + setCount holds block 1, and the next
        // two ranges hold their mirrors; with setCount 3 that is 0-2, 3-5, 6-8 and 9-11.
        this.frames[sprite] = new SpriteData[setTotal][];
        for (int i = 0; i < setCount; ++i) {
            this.frames[sprite][i] = new SpriteData[this.data[pos]];
            if (sprite < 16) {
                this.frames[sprite][i + setCount] = new SpriteData[this.data[pos]];
                this.frames[sprite][i + setCount * 2] = new SpriteData[this.data[pos]];
                this.frames[sprite][i + setCount * 3] = new SpriteData[this.data[pos]];
            }
            ++pos;
            for (int j = 0; j < this.frames[sprite][i].length; ++j) {
                this.frames[sprite][i][j] = new SpriteData();
                if (sprite < 16) {
                    this.frames[sprite][i + setCount][j] = new SpriteData();
                    this.frames[sprite][i + setCount * 2][j] = new SpriteData();
                    this.frames[sprite][i + setCount * 3][j] = new SpriteData();
                }
                // The offsets are stored only on group i's frame; the frames in the other groups
                // get none.
                this.frames[sprite][i][j].size = this.data[pos++];
                this.frames[sprite][i][j].offsets = new byte[this.frames[sprite][i][j].size];
                for (byte offset = 0; offset < this.frames[sprite][i][j].size; ++offset) {
                    this.frames[sprite][i][j].offsets[offset] = this.data[pos++];
                }
                // Each k reads a fresh block into group i + k*setCount, so blocks above 2 would
                // overrun the mirrored blocks that mirrorFrame fills.
                for (int k = 0; k < blocks; ++k) {
                    this.frames[sprite][i + k * setCount][j].flipped = false;
                    this.frames[sprite][i + k * setCount][j].count = this.data[pos++];
                    this.frames[sprite][i + k * setCount][j].partCount = this.data[pos++];
                    partCount = this.frames[sprite][i + k * setCount][j].partCount;
                    this.frames[sprite][i + k * setCount][j].xs = new byte[partCount];
                    this.frames[sprite][i + k * setCount][j].ys = new byte[partCount];
                    this.frames[sprite][i + k * setCount][j].partSheets = new byte[partCount];
                    this.frames[sprite][i + k * setCount][j].partEntries = new byte[partCount];
                    for (byte part = 0; part < partCount; ++part) {
                        this.frames[sprite][i + k * setCount][j].xs[part] = this.data[pos++];
                        this.frames[sprite][i + k * setCount][j].ys[part] = this.data[pos++];
                        this.frames[sprite][i + k * setCount][j].partSheets[part] = this.data[pos++];
                        this.frames[sprite][i + k * setCount][j].partEntries[part] = this.data[pos++];
                    }
                    if (sprite < 16) {
                        // Called after the block's parts are read, because mirrorFrame copies
                        // them.
                        this.mirrorFrame(i, j, k, setCount, sprite);
                    }
                }
            }
        }
    }
    
    // Copies a frame into the mirrored block, negating the x offsets against the part widths
    final void mirrorFrame(final int set, final int frame, final int block, final byte setCount, final int sprite) {
        final int blockStart = block * setCount;
        // Example: set 1, setCount 3 and block 1 read group 4 and write group 1 + 6 + 3 = 10.
        final int mirrorSet = set + (setCount << 1) + blockStart;
        this.frames[sprite][mirrorSet][frame].flipped = true;
        this.frames[sprite][mirrorSet][frame].count = this.frames[sprite][set + blockStart][frame].count;
        this.frames[sprite][mirrorSet][frame].partCount = this.frames[sprite][set + blockStart][frame].partCount;
        this.frames[sprite][mirrorSet][frame].xs = new byte[this.frames[sprite][mirrorSet][frame].partCount];
        this.frames[sprite][mirrorSet][frame].ys = new byte[this.frames[sprite][mirrorSet][frame].partCount];
        this.frames[sprite][mirrorSet][frame].partSheets = new byte[this.frames[sprite][mirrorSet][frame].partCount];
        this.frames[sprite][mirrorSet][frame].partEntries = new byte[this.frames[sprite][mirrorSet][frame].partCount];
        for (byte part = 0; part < this.frames[sprite][mirrorSet][frame].partCount; ++part) {
            this.frames[sprite][mirrorSet][frame].ys[part] = this.frames[sprite][set + blockStart][frame].ys[part];
            this.frames[sprite][mirrorSet][frame].partSheets[part] = this.frames[sprite][set + blockStart][frame].partSheets[part];
            this.frames[sprite][mirrorSet][frame].partEntries[part] = this.frames[sprite][set + blockStart][frame].partEntries[part];
            // Reflects each part about x = 0 using its width, column 2 of its info entry: a part
            // at x 5 with width 12 spans 5 to 17 and moves to -17, spanning -17 to -5.
            this.frames[sprite][mirrorSet][frame].xs[part] = (byte)(-this.frames[sprite][set + blockStart][frame].xs[part] - this.infos[sprite][this.frames[sprite][set + blockStart][frame].partSheets[part]].frameData[this.frames[sprite][set + blockStart][frame].partEntries[part]][2]);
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
    
    public final Image[][] getImages(final byte sprite) {
        // Slot 0 is refilled with the shared effect images on each call. images[sprite] must be
        // loaded, since unload leaves it null.
        this.images[sprite][0][0] = this.effectImages[0];
        this.images[sprite][1][0] = this.effectImages[1];
        return this.images[sprite];
    }
    
    final void clearImages(final int sprite) {
        this.images[sprite] = null;
    }
    
    public final SpriteData[][] getFrames(final byte sprite) {
        return this.frames[sprite];
    }
    
    final void clearFrames(final int sprite) {
        this.frames[sprite] = null;
    }
    
    public final FrameData[] getInfo(final int sprite) {
        return this.infos[sprite];
    }
    
    final void clearInfo(final int sprite) {
        // Unlike images and frames, the three-slot array is kept, so loadInfo can fill it again.
        this.infos[sprite][0] = null;
        this.infos[sprite][1] = null;
        this.infos[sprite][2] = null;
    }
    
    final void unload(final int sprite) {
        // Resetting loaded is what lets loadSprite run again for this index.
        this.loaded[sprite] = false;
        this.clearImages(sprite);
        this.clearFrames(sprite);
        this.clearInfo(sprite);
        System.gc();
    }
    
    /**
     * Reads the resource one byte at a time until end of stream. A missing resource, for which
     * getResourceAsStream returns null, or any read error makes this return null.
     */
    protected final byte[] readResource(final String name) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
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
