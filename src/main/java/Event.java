/**
 * Plain event record: the flag checks, kind and condition count, the tile frame it shows, and its
 * conditions.
 */
final class Event {

    /**
     * Each field is a signed byte, so values above 127 read back negative.
     */
    byte mask, flagA, flagB, info, extra, flags, index, tileW, tileH, offsetX, offsetY;
    Tile[] conditions;

}
