/*
 * Starts the game once: the first startApp creates the canvas, shows it and starts it, and later
 * resumes do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Feanor extends MIDlet {
	NHC canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new NHC(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startCanvas();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas = null; // ends the game thread
	}
}
