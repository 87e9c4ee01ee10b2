/**
 * Loads event groups and command lists from script bytes and runs them step by step against a
 * shared flag table.
 */
public final class ScriptRunner
{
    //Main game flags
    private static boolean[] flags;
    
    byte data[];
    boolean loaded;
    external.TextLabel[] dialogues;
    byte[][][] commands;
    EventGroup[] mainEvents;
    EventGroup[] altEvents;
    byte mainEventCount;
    byte altEventCount;
    private byte step;
    boolean busy;
    //Selected tile index (one-based)
    public byte selectedUnit;
    private short commandRow;
    public boolean changed = false;
    //Game step
    public byte phase;
    public short unitFilter;
    //Game state
    public byte state;
    public byte pendingUnit = -1;    

    /**
     * Starts the event only if checkEvent accepts it; state 1 marks a script ready for stepScript
     * starting at step 0.
     */
    final void triggerEvent(Event event)
    {
        if ((checkEvent(event)) == false)
	{
	    return;
	}
        state = 1;
        changed = true;
        step = 0;
        return;
    }

    /**
     * Returns true and stores commandRow for the first condition of the current phase of type 0,
     * 1, 3, 6 or matching type 2.
     */
    public final boolean checkEvent(Event event)
    {
        for (int i = 0; i < (event.info & 0xF); i++)
	{
            if (phase != event.conditions[i].type)
	    {
		continue;
	    }
	    // Switch on event condition type
            switch (event.conditions[i].type)
	    {
		default:
		    break;
    		// Type 5 runs its command row at once and returns false, so no stepped script is
    		// started.
    		case 5:
    		    // Check filter match
    		    if ((event.conditions[i].filter & 0xFF) == (unitFilter & 0xFF))
		    {
			runCommands(event.conditions[i].commandRow);
			return false;
		    }
		    break;
		case 0:
		case 1:
		case 3:
                case 6:
                    commandRow = event.conditions[i].commandRow;
		    return true;
		// Match against the player's trigger id
                case 2:
		    if (event.conditions[i].key == GameEngine.instance.player.actionKey)
		    {
		        commandRow = event.conditions[i].commandRow;
			return true;
		    }
		    break;
	    }
        }
        return false;
    }

    //Select player unit
    public final void selectUnit(byte unitIndex)
    {
	MapObject unit;
        EventGroup group;
	unit = GameEngine.instance.level.tiles[(unitIndex & 0xFF) - 1];
        // Bit 7 picks the shared main groups; otherwise the level's alt groups are used.
        if ((unit.flags & 0x80) == 128)
	{
	    group = mainEvents[unit.listIndex];
	}
	else
	{
	    group = altEvents[unit.listIndex];
	}
        Event event;
	event = group.lastValid();
        if (event != null)
	{
            triggerIf(event, evaluateConditions(event));
            selectedUnit = unitIndex;
        }
	else
	{
            // -1 marks that no tile is selected.
            selectedUnit = -1;
        }
    }

    /**
     * True only if a flag-check bit (0x80 or 0x40) is set and every enabled check passes.
     */
    final boolean evaluateConditions(Event event)
    {
        boolean result = false;
        if ((event.mask & 0xF0) > 0)
	{
            result = true;
        }
        // With bit 0x80 flagA must equal bit 3; with bit 0x40 flagB must equal bit 2. Example:
        // mask 0x88 needs flagA set.
        if (((event.mask & 0x80) > 0) && (((event.mask & 8) > 0) || false) != flags[event.flagA & 0xFF])
	{
            return false;
        }
        if (((event.mask & 0x40) > 0) && (((event.mask & 4) > 0) || false) != flags[event.flagB & 0xFF])
	{
            return false;
        }
        return result;
    }

    final void clearResources()
    {
	dialogues = null;
	commands = null;
	altEvents = null;
    }

    final void triggerIf(Event event, boolean cond)
    {
        if (cond)
	{
	    triggerEvent(event);
	}
	return;
    }

    /**
     * Only two resource names get labels (text ids 41-47 and 48-50); any other name gets an empty
     * array.
     */
    public final void loadDialogues(String name)
    {
        // Labels depend on the resource name
        if (name.equals("x3_s42_m0_0"))
        {
            dialogues = new external.TextLabel[7];
            for (int i = 0; i < 7; i++)
            {
                dialogues[i] = new external.TextLabel(LocalizedText.getString(41 + i));
                dialogues[i].setWidth(100);
            }
        }
	else if (name.equals("x3_s42_m0_3"))
	{
    	    dialogues = new external.TextLabel[3];
    	    for (int i = 0; i < 3; i++)
	    {
    	        dialogues[i] = new external.TextLabel(LocalizedText.getString(48 + i));
    	        dialogues[i].setWidth(100);
    	    }
        }
	else
	{
            dialogues = new external.TextLabel[0];
        }
        System.gc();
    }

    public final void clearScript()
    {
        altEvents = null;
        commands = null;
        dialogues = null;
        System.gc();
    }

    public final int parseScript(int pos, byte[] bytes)
    {
        // Load the shared event groups once from the resource
        if (!loaded)
        {
            // The shared main groups are read once; later calls read only the alt groups and
            // condition values.
            data = GameCanvas.instance.spriteBank.readResource("x3_s42.evt");
            int newPos = 0;
            mainEventCount = data[newPos++];

            // Allocate space for each main event group
            mainEvents = new EventGroup[mainEventCount];

            for (int idx = 0; idx < mainEventCount; idx++)
            {
                mainEvents[idx] = new EventGroup();
                newPos = parseEventGroup(data, newPos, mainEvents[idx]);
            }

            loaded = true;
            data = null;
            System.gc();
        }

        // Parse secondary events from script array
        altEventCount = bytes[pos++];
        altEvents = new EventGroup[altEventCount];
        for (int idx = 0; idx < altEventCount; idx++)
        {
            altEvents[idx] = new EventGroup();
            pos = parseEventGroup(bytes, pos, altEvents[idx]);
        }

        // Read the condition values for main events
        for (int idx = 0; idx < mainEventCount; idx++)
        {
            for (int evIdx = 0; evIdx < mainEvents[idx].count; evIdx++)
            {
                for (int condIdx = 0; condIdx < (mainEvents[idx].events[evIdx].info & 0xF); condIdx++)
		{
                    mainEvents[idx].events[evIdx].conditions[condIdx].commandRow = bytes[pos++];
                }
            }
        }

        // Read the condition values for secondary events
        for (int idx = 0; idx < altEventCount; idx++)
        {
            for (int evIdx = 0; evIdx < altEvents[idx].count; evIdx++)
            {
                for (int condIdx = 0; condIdx < (altEvents[idx].events[evIdx].info & 0xF); condIdx++)
		{
                    altEvents[idx].events[evIdx].conditions[condIdx].commandRow = bytes[pos++];
                }
            }
        }

        return pos;
    }

    /**
     * Event layout: mask, flagA if 0x80, flagB if 0x40, info, extra if the high nibble of info is
     * 5, then low-nibble count conditions.
     */
    public final int parseEventGroup(byte[] bytes, int pos, EventGroup group)
    {
        group.count = bytes[pos++];
        group.events = new Event[group.count];

        for (int idx = 0; idx < group.count; idx++)
        {
            group.events[idx] = new Event();
            group.events[idx].mask = bytes[pos++];

            // Parse flag conditions depending on mask
            if ((group.events[idx].mask & 0x80) > 0)
	    {
		group.events[idx].flagA = bytes[pos++];
	    }
            if ((group.events[idx].mask & 0x40) > 0)
	    {
		group.events[idx].flagB = bytes[pos++];
	    }

            group.events[idx].info = bytes[pos++];

            switch ((group.events[idx].info & 0xF0) >> 4)
	    {
		case 5:
		    group.events[idx].extra = bytes[pos++];
		    break;
		default:
		    break;
	    }

            // If there are conditions, parse them
            if ((group.events[idx].info & 0xF) > 0)
	    {
                group.events[idx].conditions = new Tile[group.events[idx].info & 0xF];

                for (int condIdx = 0; condIdx < (group.events[idx].info & 0xF); condIdx++)
		{
                    group.events[idx].conditions[condIdx] = new Tile();
                    group.events[idx].conditions[condIdx].type = bytes[pos++];
                    // Parse depending on type of condition
                    switch (group.events[idx].conditions[condIdx].type)
		    {
			case 2:
			    group.events[idx].conditions[condIdx].key = bytes[pos++];
			    break;
			case 5:
			    group.events[idx].conditions[condIdx].filter = bytes[pos++];
			    break;
			default:
			    break;
    		    }
                }
            }
        }
        return pos;
    }

    /**
     * Each command takes 1 to 4 bytes according to its type; the reader must advance pos exactly
     * as the writer did.
     */
    public final int parseCommands(int pos, byte[] bytes)
    {
	int startPos = 0;

        // Number of command lists
        byte rows = bytes[pos++];

        // group of commands
        commands = new byte[rows][][];

        // Loop through each command group
        for (int i = 0; i < rows; i++)
        {
            // Amount of commands in group
            byte count = bytes[pos++];

            // An empty group still gets one zeroed command, which runs as a text command.
            if (count <= 0)
	    {
                // Create an empty group of 1 command with 4 bytes
                commands[i] = new byte[1][4];
            }
	    else
	    {
                // Create a group of commands, each with 4 bytes
                commands[i] = new byte[count][4];
            }

            // Parse each individual command
            for (int j = 0; j < count; j++)
            {
                // Set the type
                commands[i][j][0] = bytes[pos++];

                // Extract the high nibble of the type (command category)
                switch (commands[i][j][0] & 0xF0)
		{
		    // Text command
		    case 0x0:
			commands[i][j][1] = bytes[pos++];
			break;
		    // Player commands
		    case 0x20:
			// ID Command
			switch (commands[i][j][0] & 0xF)
			{
			    case 0x00:
				commands[i][j][1] = bytes[pos++];
				break;
			    case 0x01:
				// Packs two fields in one byte: top two bits to [1], low six to [2]; 0xC5 gives 3
				// and 5.
				commands[i][j][1] = (byte)((bytes[pos] & 0xC0) >> 6);
                                commands[i][j][2] = (byte)(bytes[pos] & 0x3F);
				pos += 1;
				break;
			    case 0x03:
				commands[i][j][1] = (byte)(bytes[pos] & 0x7F);
                                // Low seven bits to [1], the top bit to [3] as 0 or 1, then a full
                                // byte to [2].
                                commands[i][j][3] = (byte)((bytes[pos++] & 0x80) >> 7);
				commands[i][j][2] = bytes[pos++];
				break;
			    default:
				break;
			}
			break;
		    // Unit commands
		    case 0x30:
			// ID Commands
			switch (commands[i][j][0] & 0xF)
			{
			    case 0x00:
				commands[i][j][3] = bytes[pos++];
				commands[i][j][1] = bytes[pos++];
				break;
			    case 0x01:
                                commands[i][j][3] = bytes[pos++];
                                commands[i][j][1] = (byte)((bytes[pos] & 0xC0) >> 6);
                                commands[i][j][2] = (byte)(bytes[pos++] & 0x3F);
                                break;
			    case 0x04:
				commands[i][j][3] = bytes[pos++];
				break;
			    case 0x06:
				commands[i][j][3] = bytes[pos++];
                                commands[i][j][1] = bytes[pos++];
				commands[i][j][2] = bytes[pos++];
				break;
			}
			break;
		    // Set flag [01xx]
		    case 0x40:
			commands[i][j][1] = bytes[pos++];
			commands[i][j][2] = (byte)(commands[i][j][0] & 0xF);
			break;
		    // Stage change [10xx]
		    case 0x80:
			commands[i][j][1] = bytes[pos++];
			commands[i][j][2] = bytes[pos++];
			commands[i][j][3] = bytes[pos++];
			break;
		    default:
			break;
		}
            }
        }
        return pos;
    }

    /**
     * Runs only flag commands and stops at 0xC0; a row with no 0xC0 runs past its end and throws.
     */
    public final void runCommands(int row)
    {
        int col = 0;

        // Main command loop: continue until end command (0xC0) is found
        for (;; col++)
        {
            // Fetch command type for the current row/column
            byte commandType = commands[row][col][0];

            // Check type of command (high nibble = category)
            switch (commandType & 0xF0)
	    {
		// 0x40 Set flag
		case 0x40:
                    // stores the flag state:
                    // flags[flagIndex] = flagValue != 0 (true if non-zero, false if zero)
                    flags[commands[row][col][1] & 0xFF] = commands[row][col][2] != 0;
                    break;
		// 0xC0 End command
		case 0xC0:
                    // Reset script
                    reset();
                    // Reset current event to default/idle state
                    finishEvent();
		    // Exit script
                    return;
	    }
        }
    }

    /**
     * busy stops re-entry until advanceStep clears it; commands that never call advanceStep keep
     * the script waiting.
     */
    public final void stepScript()
    {
        // Skip while a step is running
	if (busy)
	{
            return;
        }
        // Mark as busy while processing this step
        busy = true;

        // Dispatch the current command based on type
        switch (commands[commandRow][step][0] & 0xF0)
	{
    	    // 0x0 Text
    	    case 0x0:
		GameEngine.instance.showDialogue((short)(commands[commandRow][step][1] & 0xFF));
		// Wait state
		state = 2;
		return;
    	    // 0x2 Player
    	    case 0x20:
    	    	switch (commands[commandRow][step][0] & 0xF)
    	        {
		    case 0x1:
			GameEngine.instance.player.setAction((byte)36, commands[commandRow][step][2], commands[commandRow][step][1]);
			break;
		    case 0x2:
                        GameEngine.instance.player.done = true;
			// Move to next step
			advanceStep();
			break;
    		    case 0x5:
    		        GameEngine.instance.player.setAction((byte)32, 0, (byte)0);
    		        break;
		    case 0x6:
    		        GameEngine.instance.player.setAction((byte)33, 0, (byte)0);
    		        break;
		}
		break;
	    // 0x3 Unit commands
	    case 0x30:
	    	switch (commands[commandRow][step][0] & 0xF)
		{
	            case 0x2:
			byte unit = selectedUnit;
                        // selectedUnit is saved and put back around moveWithHero so the later kind
                        // check uses the same tile.
                        GameEngine.instance.level.tiles[(selectedUnit & 0xFF) - 1].moveWithHero();
                        selectedUnit = unit;
	                if ((GameEngine.instance.player.pushFailed) && (GameEngine.instance.level.tiles[(selectedUnit & 0xFF) - 1].kind == 3))
	                {
    			    GameEngine.instance.player.setAction((byte)32, 0, (byte)0);
                        }
			else
			{
    			    GameEngine.instance.player.setAction((byte)4, 0, (byte)0);
                        }
	        	GameEngine.instance.player.pushFailed = false;
	        	break;
	            case 0x3:
			// Move to next step
			advanceStep();
			break;
		    // 0x34xx Mark tile as done
		    case 0x4:
			// This index is used as it stands, zero-based, unlike the one-based selectedUnit.
			GameEngine.instance.level.tiles[commands[commandRow][step][3] & 0xFF].done = true;
			// Move to next step
			advanceStep();
			break;
		    case 0x7:
			GameEngine.instance.player.setAction((byte)5, 0, (byte)0);
			break;
		}
		break;
	    // 0x4 Flags
	    case 0x40:
		// Set game flag. flagIndex = flagValue(0/1)
                flags[commands[commandRow][step][1] & 0xFF] = commands[commandRow][step][2] != 0;
		// Flags 131-150 being set trigger a score update
		if ((commands[commandRow][step][2] != 0) && ((commands[commandRow][step][1] & 0xFF) >= 131) && ((commands[commandRow][step][1] & 0xFF) <= 150))
		{
		    GameEngine.instance.addItemScore();
		}
		// Move to next step
		advanceStep();
		break;
	    // 0x5 Player actions by low nibble
	    case 0x50:
		byte value = (byte)(commands[commandRow][step][0] & 0xF);
		// Flag 254 turns value 0 into a different action.
		if (flags[254] && value == 0)
		{
		    GameEngine.instance.player.setAction((byte)34, 0, (byte)4);
		    break;
		}
		// Values 0-2 map to action 7 with that value, 3-5 to action 13 with value minus 3; 6 and
		// above do nothing.
		if (value <= 2)
		{
		    GameEngine.instance.player.setAction((byte)7, value, (byte)0);
		}
		else if (value <= 5)
		{
		    GameEngine.instance.player.setAction((byte)13, value - 3, (byte)0);
		}
		break;
	    // 0x8 Stage change with spawn point
	    case 0x80:
		GameEngine.instance.spawnX = commands[commandRow][step][2];
                GameEngine.instance.spawnY = commands[commandRow][step][3];
                // Spawn coordinates are set before the stage change so the new stage can read
                // them.
                GameEngine.instance.pickStage(commands[commandRow][step][1]);
		// Reset script
		reset();
		break;
            // 0xC0 End command
            case 0xC0:
                // Reset script
                reset();
                // Reset current event to default/idle state
                finishEvent();
                // Exit script
                return;
	    case 0xf0:
		switch (commands[commandRow][step][0] & 0xF)
		{
		    case 0x5:
			GameEngine.instance.computeResult();
			break;
		}
		break;
	}
    }

    /**
     * Bits of v select which flag ranges to clear; flags outside them keep their value, and
     * 230-255 are always cleared.
     */
    final void resetFlags(byte groups)
    {
        boolean value;

	for (int i = 0x00; i <= 0xFF; i++)
	{
	    value = getFlag((short)i);

	    // Flag 0 is always set
	    if (i == 0)
	    {
		value = true;
	    }
	    // Flags 1-50 -> false if bit 0 is set
	    else if ((i >= 0x01) && (i <= 0x32) && ((groups & 0x01) > 0))
	    {
		value = false;
	    }
	    // Flags 51-100 -> false if bits 0 or 2 set
	    else if ((i >= 0x33) && (i <= 0x64) && ((groups & 0x05) > 0))
	    {
		value = false;
	    }
	    // Flags 101-110 -> false if bits 0 or 1 set
	    else if ((i >= 0x65) && (i <= 0x6E) && ((groups & 0x03) > 0))
	    {
		value = false;
	    }
	    // Flags 131-200 -> false if bits 0 or 2 set
	    else if ((i >= 0x83) && (i <= 0xC8) && ((groups & 0x05) > 0))
	    {
		value = false;
	    }
	    // Clear 230-255
	    else if ((i >= 0xE6) && (i <= 0xFF))
	    {
		value = false;
	    }
	    // Store the result
	    setFlag((short)i, value);
	}
    }

    public final void setFlag(short flag, boolean value)
    {
        flags[flag] = value;
    }

    public final boolean getFlag(short flag)
    {
        return flags[flag];
    }

    /**
     * Does nothing while state is 0, so a step cannot advance with no running script.
     */
    public final void advanceStep()
    {
	    if (state != 0)
	    {
    		step++;
		// Executed
    		busy = false;
		// Ready state
                state = 1;
	    }
    	    return;
    }

    public final void finishEvent()
    {
	setPhase((byte)3, (byte)0);
    }

    /**
     * Refreshes every tile's event, then tries all events until one starts (state leaves 0), and
     * ends with phase 7.
     */
    public final void setPhase(byte phase, byte param)
    {
        // Set the filter value of the phase
	if (phase == 5)
	{
	    unitFilter = param;
        }
	else
	{
	    unitFilter = 0;
	}
	// Apply the current event to each tile; 0xFF means the tile has no event group
	for (int i = 0; i < (GameEngine.instance.level.tileCount & 0xFF); i++)
	{
	    if ((GameEngine.instance.level.tiles[i].listIndex & 0xFF) != 0xFF)
	    {
		Event event;
		if ((GameEngine.instance.level.tiles[i].flags & 0x80) == 128)
		{
		    event = GameEngine.instance.script.mainEvents[GameEngine.instance.level.tiles[i].listIndex].lastValid();
		}
		else
		{
		    event = GameEngine.instance.script.altEvents[GameEngine.instance.level.tiles[i].listIndex].lastValid();
		}
		// Set definition for the tile for phase
		GameEngine.instance.level.applyTileDef(event, i);
	    }
	}
	// Update game step
	this.phase = phase;
	// Main loop to process two groups of events: 0 = main, 1 = alt
	for (int i = 0; (i < 2) && (state == 0); i++)
	{
	    byte count = (i == 1 ? altEventCount : mainEventCount);
	    EventGroup[] groups = (i == 1 ? altEvents : mainEvents);
	    // Groups are walked from the last event down, matching lastValid's precedence.
	    for (int idx = 0; (idx < count) && (state == 0); idx++)
	    {
	        for (int evIdx = (groups[idx].count - 1); (evIdx >= 0) && (state == 0); evIdx--)
	        {
		    if (groups[idx].events[evIdx] != null)
		    {
		        triggerIf(groups[idx].events[evIdx], evaluateConditions(groups[idx].events[evIdx]));
		    }
		}
	    }
	}
	// Reset current step
	this.phase = 7;
    }

    public ScriptRunner()	
    {
	// Sets flag 0 so events that test it always pass.
	flags = new boolean[256];
	// Index 0x00 always set
	flags[0] = true;
    }

    final void reset()
    {
    	busy = false;
	changed = false;
	state = 0;
	phase = 7;
    }
}
