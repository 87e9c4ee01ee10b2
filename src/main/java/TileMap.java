/*
 * Parses a map's byte stream into a grid of 8x4 tile cells and a list of placed objects, fills
 * their frames, sizes and kinds from the script's event groups, and draws the tile layer.
 * readMapHeader reads the header, the cells, then two runs of event frame records through
 * readEventFrames. It then applies the last valid event of each listed object's group through
 * applyTileDef. It also rebuilds GameEngine.instance.enemies and clears the six enemySprites
 * slots, so it must run before enemies are used. loadImages loads the tile and object images, and
 * drawMap paints every non-empty cell into the screen buffer through drawTile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    /**
     * Per mapIndex, the first tile index of the mirrored range; a raw index gets this added when
     * its mirror bit is set.
     */
    byte[] mirrorTileBase = new byte[]{0x30, 0x18, 24};
    /**
     * Added to an object frame index when its mirror bit is set; the size tables are indexed with
     * the unshifted value.
     */
    byte mirrorFrameBase = 5;
    byte[] frameX = new byte[]{8, 8, 8, 0, 0};
    byte[] frameY = new byte[]{7, 0, 14, 0, 21};
    /**
     * widths and heights give the pixel size of the five object frames, indexed 0 to 4.
     */
    byte[] widths = new byte[]{14, 14, 10, 8, 7};
    byte[] heights = new byte[]{7, 7, 13, 21, 9};
    Image mapImage;
    Image objectImage;
    byte width, height;
    byte tileCount, staticCount, unitCount, enemyCount;
    byte itemCount = (byte) 0x12;
    BytePair[] cells;
    Pawn[] tiles;
    int cameraOffsetX, cameraOffsetY;
    int tileOffsetX;
    int tileOffsetY;

    public TileMap() {
        // Leftover pixels when the view is not a whole number of 8x4 cells.
        tileOffsetX = GameEngine.gameWidth % 8;
        tileOffsetY = GameEngine.viewHeight % 4;
    }

    /**
     * Reads one record per event of the first count groups and returns the position after the last
     * byte read.
     */
    final int readEventFrames(byte[] data, int p, EventGroup[] groups, byte count) {
        for (int g = 0; g < count; g++) {
            for (int e = 0; e < groups[g].count; e++) {
                groups[g].events[e].flags = data[p++];
                boolean altFlag = (groups[g].events[e].flags & 0x40) == 0x40;
                byte value = data[p++];
                // 0xFF marks an event with no frame: index becomes 0xFF and no offset bytes
                // follow.
                if ((value & 0xFF) != 0xFF) {
                    // Frame type from flag bits 4-5: 0 is an 8x4 map tile, 1 is an object frame
                    // sized from the tables by its raw value, and 2 keeps its size and has no
                    // offset bytes.
                    switch ((groups[g].events[e].flags & 0x30) >> 4) {
                    case 0:
                        groups[g].events[e].tileW = 8;
                        groups[g].events[e].tileH = 4;
                        if (altFlag) {
                            value += mirrorTileBase[GameEngine.instance.mapIndex];
                        }
                        break;
                    case 1:
                        groups[g].events[e].tileW = widths[value];
                        groups[g].events[e].tileH = heights[value];
                        if (altFlag) {
                            value += mirrorFrameBase;
                        }
                        break;
                    case 2:
                        break;
                    }
                    groups[g].events[e].index = value;
                } else {
                    groups[g].events[e].index = (byte) 0xFF;
                }
                // A record is 2 bytes, or 4 when offsets follow; e.g. flags 0x50 (type 1, mirror
                // bit) and value 2 give size 10x13, index 7, then two offset bytes.
                if (((groups[g].events[e].flags & 0x30) >> 4 != 2) && ((value & 0xFF) != 0xFF)) {
                    groups[g].events[e].offsetX = data[p++];
                    groups[g].events[e].offsetY = data[p++];
                }
            }
        }
        return p;
    }

    final int readMapHeader(int p, byte[] data) {
        // Five header bytes: width and height in cells, then three counts; tiles is sized by their
        // sum, and enemyCount alone sizes the new enemies array.
        width = data[p++];
        height = data[p++];
        staticCount = data[p++];
        unitCount = data[p++];
        enemyCount = data[p++];
        tileCount = (byte) ((staticCount & 0xFF) + (unitCount & 0xFF) + enemyCount);
        GameEngine.instance.enemies = new Enemy[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            GameEngine.instance.enemies[i] = new Enemy();
        }
        // Marks all six enemy sprite slots free for applyTileDef to fill.
        for (int i = 0; i < 6; i++) {
            GameEngine.instance.enemySprites[i] = -1;
        }
        // cells is row-major, one entry per cell, filled in the same order that getTileIndex
        // addresses it.
        cells = new BytePair[width * height];
        tiles = new Pawn[tileCount & 0xFF];
        byte nextEnemy = 0;
        int cellIndex = 0;
        int entityIndex = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                cells[cellIndex] = new BytePair();
                // Attribute bit 0x80 means an index byte follows; without it the cell is empty
                // (0xFF) and drawMap skips it.
                cells[cellIndex].first = data[p++];
                if ((cells[cellIndex].first & 0x80) == 0x80) {
                    boolean altFlag = (data[p] & 0x80) == 0x80;
                    // The top bit of the index byte selects the shifted tile range, adding this
                    // map's mirrorTileBase entry, so with mapIndex 1 a raw 0x83 becomes 3 + 0x18 =
                    // 27.
                    byte value = (byte) (data[p++] & 0x7F);
                    if (altFlag) {
                        value += mirrorTileBase[GameEngine.instance.mapIndex];
                    }
                    cells[cellIndex].second = value;
                } else {
                    cells[cellIndex].second = (byte) 0xFF;
                }
                // Bit 0x10 places a static object (kind 9) with one frame byte; listIndex -1 keeps
                // it out of the event pass below, and bit 0x08 is its mirror bit.
                if ((cells[cellIndex].first & 0x10) == 0x10) {
                    tiles[entityIndex] = new Pawn();
                    tiles[entityIndex].listIndex = -1;
                    tiles[entityIndex].posX = tiles[entityIndex].moveX = (byte) x;
                    tiles[entityIndex].posY = tiles[entityIndex].moveY = (byte) y;
                    boolean altFlag = (cells[cellIndex].first & 0x08) == 0x08;
                    byte value = data[p++];
                    tiles[entityIndex].flags |= 0x30;
                    // The raw value picks the size before mirrorFrameBase is added, so it must be 0
                    // to 4 to stay inside widths and heights.
                    tiles[entityIndex].width = widths[value & 0xFF];
                    tiles[entityIndex].height = heights[value & 0xFF];
                    if (altFlag) {
                        value += mirrorFrameBase;
                    }
                    tiles[entityIndex].frame = value;
                    tiles[entityIndex].kind = 9;
                    entityIndex++;
                }
                // Bit 0x04 adds a count byte and then two bytes per object: flags and listIndex.
                if ((cells[cellIndex].first & 0x04) == 0x04) {
                    byte count = data[p++];
                    for (int j = 0; j < count; j++) {
                        tiles[entityIndex] = new Pawn();
                        byte f = data[p++];
                        // Flag bit 0x80 is kept so the object later takes its group from the main
                        // events rather than the alt events.
                        tiles[entityIndex].flags |= (f & 0x80);
                        tiles[entityIndex].listIndex = data[p++];
                        tiles[entityIndex].posX = tiles[entityIndex].moveX = (byte) x;
                        tiles[entityIndex].posY = tiles[entityIndex].moveY = (byte) y;
                        // Bit 0x40 centres the object in its cell: 4 px of 8 and 2 px of 4.
                        if ((f & 0x40) == 0x40) {
                            tiles[entityIndex].moveSubX = tiles[entityIndex].subX = 4;
                            tiles[entityIndex].moveSubY = tiles[entityIndex].subY = 2;
                        }
                        if ((f & 0x3F) == 0x01) {
                            // Entries whose low six bits equal 1 take the next enemy slot in
                            // reading order, and that enemy records this entry's index; there must
                            // be no more of these than enemyCount.
                            tiles[entityIndex].enemyIndex = nextEnemy++;
                            GameEngine.instance.enemies[tiles[entityIndex].enemyIndex].slot = (byte) entityIndex;
                        } else {
                            tiles[entityIndex].enemyIndex = -1;
                        }
                        entityIndex++;
                    }
                }
                cellIndex++;
            }
        }
        // Event records follow the cells directly, main groups first, then alt groups.
        p = readEventFrames(data, p, GameEngine.instance.script.mainEvents, GameEngine.instance.script.mainEventCount);
        p = readEventFrames(data, p, GameEngine.instance.script.altEvents, GameEngine.instance.script.altEventCount);
        // Only objects whose listIndex is not 0xFF take their frame, offsets and kind from their
        // group's last valid event.
        for (int i = 0; i < (tileCount & 0xFF); i++) {
            if ((tiles[i].listIndex & 0xFF) != 0xFF) {
                Event event;
                EventGroup group;
                if ((tiles[i].flags & 0x80) == 0x80) {
                    event = GameEngine.instance.script.mainEvents[tiles[i].listIndex].lastValid();
                    applyTileDef(event, i);
                    group = GameEngine.instance.script.mainEvents[tiles[i].listIndex];
                } else {
                    event = GameEngine.instance.script.altEvents[tiles[i].listIndex].lastValid();
                    applyTileDef(event, i);
                    group = GameEngine.instance.script.altEvents[tiles[i].listIndex];
                }
                for (int e = 0; e < group.count; e++) {
                    // Events whose low four flag bits are 0 set the sizes: type 0 forces 8x4 on
                    // both the object and the event; other types look the size up in the tables
                    // and copy the last valid event's size to the object.
                    if ((group.events[e].flags & 0x0F) == 0) {
                        int idx = group.events[e].index;
                        if (((group.events[e].flags & 0x30) >> 4) == 0) {
                            tiles[i].width = group.events[e].tileW = 8;
                            tiles[i].height = group.events[e].tileH = 4;
                        } else {
                            // Indexes shifted by mirrorFrameBase are brought back to the 0 to 4
                            // range before the size lookup.
                            if (idx >= mirrorFrameBase) idx = idx - mirrorFrameBase;
                            // Only index into widths/heights if idx is within bounds
                            if (idx < widths.length) {
                                group.events[e].tileW = widths[idx];
                                group.events[e].tileH = heights[idx];
                            }
                            if (event != null) {
                                tiles[i].width = event.tileW;
                                tiles[i].height = event.tileH;
                            }
                        }
                    }
                }
                // applyTileDef already stored the high nibble of info as kind, so values 4, 6, 8
                // and above keep that value.
                if (group.lastValid() != null) {
                    switch (((group.lastValid().info & 0xF0) >> 4)) {
                    case 0:
                        tiles[i].kind = 0;
                        break;
                    case 1:
                        tiles[i].kind = 1;
                        break;
                    case 2:
                        tiles[i].kind = 2;
                        break;
                    case 3:
                        tiles[i].kind = 3;
                        break;
                    case 5:
                        tiles[i].kind = 5;
                        break;
                    case 7:
                        tiles[i].kind = 7;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    default:
                        break;
                    }
                } else {
                    // No valid event frame: fall back to kind 7
                    tiles[i].kind = 7;
                }
            }
        }
        return p;
    }

    final boolean loadImages() {
        // The loader is cleared after use so its memory can be collected; load failures are caught
        // in the helpers and leave the image field as it was.
        GameCanvas.instance.pngLoader = new pngmgr.PngLoader();
        loadMapImage();
        loadObjectImage();
        GameCanvas.instance.pngLoader = null;
        System.gc();
        return true;
    }

    final void loadMapImage() {
        try {
            // The path ends with the map index, so each map has its own tile sheet.
            GameCanvas.instance.pngLoader.load("image/map/m_" + GameEngine.instance.mapIndex);
            GameCanvas.instance.pngLoader.decode(0);
            mapImage = GameCanvas.instance.pngLoader.getImage(0);
            GameCanvas.instance.pngLoader.release(0);
        } catch (Exception e) {
        }
        System.gc();
    }

    final void loadObjectImage() {
        // Creates a fresh loader and clears it afterwards, so this method can also be called on
        // its own.
        GameCanvas.instance.pngLoader = new pngmgr.PngLoader();
        try {
            GameCanvas.instance.pngLoader.load("image/object/obj_share");
            GameCanvas.instance.pngLoader.decode(0);
            objectImage = GameCanvas.instance.pngLoader.getImage(0);
            GameCanvas.instance.pngLoader.release(0);
            System.gc();
        } catch (Exception e) {
        }
        GameCanvas.instance.pngLoader = null;
    }

    final void releaseTiles() {
        // Drops the map grid and objects; getTileIndex and drawMap must not run after this.
        cells = null;
        tiles = null;
        System.gc();
    }

    final void releaseImages() {
        mapImage = null;
        objectImage = null;
        System.gc();
    }

    final void applyTileDef(Event def, int i) {
        // Without an event the object has no frame and kind 7.
        if (def == null) {
            tiles[i].frame = -1;
            tiles[i].kind = 7;
            return;
        }
        tiles[i].flags = def.flags;
        tiles[i].frame = def.index;
        tiles[i].offsetX = def.offsetX;
        tiles[i].offsetY = def.offsetY;
        // Only type 1 frames take their size from the tables, after removing the mirrorFrameBase
        // shift.
        if (((tiles[i].flags & 0x30) >> 4) == 1) {
            int idx = tiles[i].frame;
            if (idx >= mirrorFrameBase) idx = idx - mirrorFrameBase;
            tiles[i].width = widths[idx];
            tiles[i].height = heights[idx];
        }
        // Bit 0x20 set with the low four bits clear marks an enemy: its frame goes into the first
        // free of the six enemySprites slots unless an earlier slot already holds it; once all six
        // are taken, the enemy is left unchanged.
        if (((tiles[i].flags & 0x2F)) == 0x20) {
            for (int s = 0; s < 6; s++) {
                if (GameEngine.instance.enemySprites[s] == -1) {
                    int same = 0;
                    for (int k = 0; k < s; k++) {
                        if (GameEngine.instance.enemySprites[k] == tiles[i].frame) {
                            same++;
                        }
                    }
                    if (same == 0) {
                        GameEngine.instance.enemySprites[s] = tiles[i].frame;
                    }
                    // The enemy is updated even when the key is a duplicate, and its slot must
                    // come from the loop that filled enemyIndex.
                    GameEngine.instance.enemies[tiles[i].enemyIndex].spriteId = (byte) tiles[i].frame;
                    // The low nibble of extra is the enemy's state and the high nibble its facing,
                    // e.g. extra 0x21 gives state 1 and facing 2.
                    GameEngine.instance.enemies[tiles[i].enemyIndex].state = (byte) (def.extra & 0x0F);
                    GameEngine.instance.enemies[tiles[i].enemyIndex].facing = (byte) ((def.extra & 0xF0) >> 4);
                    break;
                }
            }
        }
        // Kind is the high nibble of info, e.g. 0x53 gives 5.
        tiles[i].kind = (byte) ((def.info & 0xF0) >> 4);
    }

    final void updateCamera() {
        int x = GameEngine.instance.camera.getX();
        int y = GameEngine.instance.camera.getY();
        // Pixel offset of the camera inside a cell, e.g. x 21 gives 5 and y 10 gives 2.
        cameraOffsetX = x % 8;
        cameraOffsetY = y % 4;
    }

    final void drawMap() {
        // Clears the whole buffer to black so empty cells show black.
        GameCanvas.instance.screenGraphics.setClip(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
        GameCanvas.instance.screenGraphics.setColor(0);
        GameCanvas.instance.screenGraphics.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
        byte idx;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (((idx = getTileIndex(x, y)) & 0xFF) != 0xFF) {
                    // Each cell is drawn at 8 px by 4 px spacing from the buffer origin, so the
                    // whole map goes into the buffer.
                    drawTile(x * 8, y * 4, idx);
                }
            }
        }
    }

    final byte getTileIndex(int x, int y) {
        // Row-major lookup: cell (x, y) is entry y * width + x.
        return cells[(y * width + x)].second;
    }

    final byte getTileAttr(int x, int y) {
        return cells[(y * width + x)].first;
    }

    final void drawTile(int x, int y, byte idx) {
        // The clip limits drawing to one 8x4 cell.
        GameCanvas.instance.screenGraphics.setClip(x, y, 8, 4);
        int id = idx & 0xFF;
        // Indexes from this map's mirrorTileBase value on belong to the shifted range and are drawn
        // from the same image mirrored (TRANS_MIRROR); indexes past twice that value are not drawn.
        if (id >= mirrorTileBase[GameEngine.instance.mapIndex]) {
            id = id - mirrorTileBase[GameEngine.instance.mapIndex];
            if (id > mirrorTileBase[GameEngine.instance.mapIndex]) return;
            // With mapIndex 1 the base is 0x18 (24), so index 27 draws tile 3 from (24, 0),
            // mirrored.
            GameCanvas.instance.screenGraphics.drawRegion(mapImage, (id % 8) << 3, ((id >> 3) << 2), 8, 4, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The tile sheet is 8 tiles wide: id 11 is column 3, row 1, so the image is shifted 24 px
        // left and 4 px up under the clip.
        GameCanvas.instance.screenGraphics.drawImage(mapImage, x - ((id % 8) << 3), y - ((id >> 3) << 2), Graphics.TOP | Graphics.LEFT);
    }
}
