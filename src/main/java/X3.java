/*
 * Runs the game as a MIDlet: builds the canvas, starts it on the first startApp, and shows it on
 * each startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class X3 extends MIDlet
{
    //Display
    Display display;
    //Canvas
    private GameCanvas canvas;
    private boolean first = true;

    public X3()
    {
	canvas = new GameCanvas(this);
	display = Display.getDisplay(this);
    }

    public final void startApp()
    {
	// startApp can run again after pauseApp, so this flag keeps canvas.start from being called
	// twice.
	if (first)
	{
	    first = false;
	    canvas.start();
	}
	display.setCurrent(canvas);
    }

    protected final void pauseApp()
    {	
    }

    protected final void destroyApp(boolean unconditional)
    {
	canvas = null;
	System.gc();
    }
}
