/**
 * Plain tile record of column, row, kind and flags.
 */
final class Tile {

    byte col, row, kind, flags;

}
