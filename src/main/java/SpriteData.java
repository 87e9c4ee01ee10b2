/**
 * Frame data holder; Hero reads offsets as range, damage and knockback when size exceeds zero.
 */
public final class SpriteData {

    public byte partCount;
    public boolean flipped;
    public byte count;
    public byte partSheets[];
    public byte partEntries[];
    public byte xs[];
    public byte ys[];
    public byte offsets[];
    public byte size;

}
