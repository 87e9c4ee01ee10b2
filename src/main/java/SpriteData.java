/**
 * Per-frame sprite data; offsets also carry hit box range, damage and knockback.
 */
public final class SpriteData {

    public byte id;
    public boolean flipped;
    public byte count;
    public byte frames[];
    public byte palette[];
    public byte xs[];
    public byte ys[];
    public byte offsets[];
    public byte size;

}
