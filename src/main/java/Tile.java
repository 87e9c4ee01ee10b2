/**
 * Plain record of an event condition: its type, the key it waits for, the unit filter it matches and
 * the command row it runs.
 */
final class Tile {

    byte type, key, filter, commandRow;

}
