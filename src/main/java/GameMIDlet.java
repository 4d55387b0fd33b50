/*
 * Starts a thread at construction that runs the canvas's update and then ends the MIDlet; pausing
 * sets a shared suspend flag.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	public GameCanvas engine = new GameCanvas();

	public GameMIDlet() {
		ResourceUtils.midlet = this;

		new Thread(this).start();
	}

	public void startApp() {
	}

	public void pauseApp() {
		ResourceUtils.suspended = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		engine.update();
		destroyApp(true);
	}
}
