public class MapObject 
{
    //Kind
    byte kind;
    //Coordinate X
    byte posX;
    //Coordinate Y
    byte posY;
    byte subX;
    byte subY;
    //Y Group
    byte gridRow;
    byte moveX;
    byte moveY;
    byte moveSubX;
    byte moveSubY;
    //Index of event group
    byte listIndex;
    //Bit 7 selects the main event groups
    byte flags;
    byte facing;
    //One-based index into the level's tiles
    byte unitIndex;
    byte enemyIndex;
    public MapObject prev;
    public MapObject next;
    protected boolean done;

    MapObject()
    {
        prev = null;
        next = null;
    }

    //Update the row group from posY
    final void updateRow()
    {
	// Row group index of the tile row; for example with 8 rows per group, posY 19 gives group 2.
	gridRow = (byte)(posY / GameEngine.rowsPerGroup);
    }
}
