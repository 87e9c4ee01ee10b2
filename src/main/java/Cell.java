/**
 * Plain record of a byte column and row with an int distance.
 */
final class Cell {
    byte col;
    byte row;
    int  distance;
}
