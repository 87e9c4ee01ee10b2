/**
 * Sprite sheet metrics; Actor.draw reads each frameData row as offsets and size.
 */
public final class FrameData {

    public byte width, entryCount;

    public byte[][] frameData;
}
