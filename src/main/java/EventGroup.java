final class EventGroup
{
    //Number of events
    byte count;
    //Events of the group
    Event[] events;

    //Returns the last event in the group that passes condition checks
    final Event lastValid()
    {
        // Walks from the last event down, so later events take precedence over earlier ones.
        for (int i = count - 1; i >= 0; i--)
        {
            if ((GameEngine.instance.script.evaluateConditions(events[i])) == true)
	    {
               return events[i];
            }
        }
	// No valid events found
	return null;
    }
}
