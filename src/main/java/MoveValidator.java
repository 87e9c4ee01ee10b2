/**
 * Checks whether a move onto a tile is allowed and reports what object, if any, it meets there.
 */
public final class MoveValidator
{
    //Objects found by the last scan in modes 0 and 2
    public MapObject firstHit;
    public MapObject secondHit;
    //Scan mode
    private byte mode;

    // Main path validation (checks the tile given by the direction table)
    final byte checkMove(byte mode, byte x, byte y, byte subX, byte subY, byte dir)
    {
        byte result;
        this.mode = mode;
        // Each entry is { layer flag, x offset, y offset }
        // First index: table (0 without offsets, 1 with offsets)
        // Second index: direction (0-3)
        byte[][][] table = { { { 1, -1, 0 }, { 1, -1, -1 }, { 1, 0, 0 }, { 1, 0, -1 } }, { { 2, 0, 1 }, { 2, 0, 0 }, { 2, 1, 1 }, { 2, 1, 0 } } };
        // The first table moves left/up from (x, y) on layer 1; the second moves right/down on
        // layer 2.
        int tableIndex = 0;
        // Use the second table if any offset is set
        if (subX != 0 || subY != 0)
	{
            tableIndex = 1;
        }

        // Check the tile from the table
        result = checkSquare(table[tableIndex][dir][0], x, y, table[tableIndex][dir][1], table[tableIndex][dir][2]);
        // Codes 0 and 1 and those above 1 are passed through unchanged, so this method returns the
        // checkSquare result.
        if (result == 1)
	{
            return 1; // Movement blocked
        }
        // If result >1 (trigger or special), keep that value
        if (result > 1)
	{
            return result;
        }
        // Movement is valid
        return 0;
    }

    // Validates if movement can happen to (x + dx, y + dy)
    private byte checkSquare(byte flag, byte x, byte y, byte dx, byte dy)
    {
        // Compute target tile position (x + dx, y + dy)
        byte bx = (byte)(x + dx);
        // The cast wraps sums past 127 to negatives, and those are then rejected as out of bounds.
        byte by;
        if (((by = (byte)(y + dy)) < 0) || (by > (GameEngine.instance.level.height - 1)))
	{
            return 1; // Movement blocked: out of vertical bounds
        }
        if ((bx < 0) || (bx > (GameEngine.instance.level.width - 1)))
	{
            return 1; // Movement blocked: out of horizontal bounds
        }
        // Get tile attributes (blocking bits per layer)
        byte bits = GameEngine.instance.level.getTileAttr(bx, by);
        // Scan objects in this cell for special conditions
        byte scan = scanTile(flag, bx, by);
        // If tile is marked as blocking for this flag -> block movement
        if ((bits & flag) != 0)
	{
            return 1;
        }
        // If scanTile returned something -> return it
        if (scan != 0)
	{
            return scan;
        }
        // Movement allowed
        return 0;
    }

    // Scans objects at tile (x,y) and returns special conditions
    private byte scanTile(byte layer, byte x, byte y)
    {
        // Index of Y group
        byte iy = (byte)(y / GameEngine.rowsPerGroup);
        // Layer flags of the objects found on the tile
        byte result = 0;
        // Stores references to objects found: [0]=normal, [1]=kinds 0, 7 and 10
        MapObject[] found = new MapObject[2];
        // Loop through all objects in this row group
        if (GameEngine.instance.rowLists[iy].size() > 0)
	{
            MapObject cur = GameEngine.instance.rowLists[iy].head;
            for (int idx = 0; idx < GameEngine.instance.rowLists[iy].size(); idx++, cur = cur.next)
	    {
                // Is it on THIS tile?
                if (x != cur.posX || y != cur.posY)
		{
		    continue;
		}
		// Objects with subX == 0 belong to layer 2, the rest to layer 1
                if (cur.subX == 0)
		{
                    if (layer == 2)
		    {
                        // Normal object
                        if ((cur.kind != 0) && (cur.kind != 7) && (cur.kind != 10))
			{
                            found[0] = cur;
                        }
			else
			{
                            // Kind 0 always replaces an earlier pick, but kind 7 only fills an
                            // empty slot, so kind 0 wins over kind 7.
                            if ((cur.kind == 0) || (cur.kind == 7))
			    {
                                if (((found[1] == null) && (cur.kind == 7)) || (cur.kind == 0))
				{
                                    found[1] = cur;
				}
                            }
			    else if (mode == 0)
			    {
			    	if (cur.kind != 10)
		 	    	{
			    	    found[1] = cur;
			    	}
			    }
			    else if (cur.kind == 10)
			    {
				found[1] = cur;
			    }
                        }
                    }
                    // Layer 2 flag
                    result |= 2;
		    continue;
                }
                if (layer == 1)
		{
                    if ((cur.kind == 0) || (cur.kind == 7) || (cur.kind == 10))
		    {
                        if ((cur.kind == 0) || (cur.kind == 7))
			{
                            if (((found[1] == null) && (cur.kind == 7)) || (cur.kind == 0))
			    {
                                found[1] = cur;
			    }
                        }
                        else if (mode == 0)
			{
                            if (cur.kind != 10)
			    {
                                found[1] = cur;
                            }
                        }
                        else if (cur.kind == 10)
                        {
                            found[1] = cur;
                        }
                    }
		    else
		    {
		        // Normal object
		        found[0] = cur;
		    }
		}
		// Layer 1 flag
		result |= 1;
	    }
	    // Normal objects take priority; kinds 0, 7 and 10 are used only when no normal object was
	    // on the tile.
	    if (found[0] == null)
	    {
		found[0] = found[1];
	    }
	    // Checks the layer flag and if an object was found
            if (((result & layer) <= 0) || (found[0] == null))
	    {
		return 0;
	    }
	    if (mode == 0)
	    {
		firstHit = found[0];
	    }
            if (mode == 2)
	    {
	        secondHit = found[0];
	    }
	    // Codes: kind 0 gives 3, 9 gives 2, 1/2/3/7/5 give 4/5/6/8/10 while their tile is not
	    // done, kind 10 gives 12 outside mode 0.
	    if (found[0].kind == 0)
	    {
	        return 3;
	    }
	    if (found[0].kind == 1)
	    {
		// unitIndex is one-based and read unsigned, so a value of 0 would index -1.
		if (!GameEngine.instance.level.tiles[(found[0].unitIndex & 0xFF) - 1].done)
		{
		    return 4;
		}
	    }
	    else if (found[0].kind == 2)
     	    {
     		if (!GameEngine.instance.level.tiles[(found[0].unitIndex & 0xFF) - 1].done)
     		{
     		    return 5;
     		}
     	    }
     	    else if (found[0].kind == 3)
     	    {
     		if (!GameEngine.instance.level.tiles[(found[0].unitIndex & 0xFF) - 1].done)
     		{
     		    return 6;
     		}
     	    }
     	    else if (found[0].kind == 7)
     	    {
     		if (!GameEngine.instance.level.tiles[(found[0].unitIndex & 0xFF) - 1].done)
     		{
     		    return 8;
     		}
     	    }
     	    else if (found[0].kind == 5)
     	    {
     		if (!GameEngine.instance.level.tiles[(found[0].unitIndex & 0xFF) - 1].done)
     		{
     		    return 10;
     		}
     	    }
     	    else if (found[0].kind == 9)
     	    {
     		return 2;
     	    }
	    else if (found[0].kind == 10)
	    {
		if (mode != 0)
		{
		    return 12;
		}
	    }
	}
    	return 0;
    }

    // Stores the scan mode, then checks the target tile itself
    final byte checkMoveMode(byte x, byte y, byte subX, byte subY, byte mode)
    {
	// Store the mode for use inside checkSquare & scanTile
    	this.mode = mode;
    	return checkMoveKind(x, y, subX, subY);
    }

    final byte checkMoveKind(byte x, byte y, byte subX, byte subY)
    {
    	byte layer;
	
	// Layer flag depends on halfX
    	if (subX == 0)
    	{
    	    layer = 2;
    	}
	else
	{
	    layer = 1;
        }
	// Check validation
	return checkSquare(layer, x, y, (byte)0, (byte)0);
    }
}
