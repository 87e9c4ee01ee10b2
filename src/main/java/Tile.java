/**
 * Plain tile record of column, row, kind and flags.
 */
final class Tile {

    byte type, key, filter, commandRow;

}
