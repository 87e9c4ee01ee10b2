public class MapObject 
{
    //Kind
    byte kind;
    //Coordinate X
    byte posX;
    //Coordinate Y
    byte posY;
    byte hidden;
    byte hp;
    //Y Group
    byte gridRow;
    byte spriteId;
    byte frames;
    byte speed;
    byte timer;
    //Index of event group
    byte listIndex;
    //Bit 7 selects the main event groups
    byte flags;
    byte stage;
    //One-based index into the level's tiles
    byte unitIndex;
    byte extra;
    public MapObject parent;
    public MapObject next;
    protected boolean done;

    MapObject()
    {
        parent = null;
        next = null;
    }

    //Update the row group from posY
    final void updateRow()
    {
	// Row group index of the tile row; for example with a tile size of 8, posY 19 gives group 2.
	gridRow = (byte)(posY / GameEngine.tileSize);
    }
}
