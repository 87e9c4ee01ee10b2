/**
 * Holds two byte values as a pair, with no behavior.
 */
final class BytePair
{
    byte first;
    byte second;
}
