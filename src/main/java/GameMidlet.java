/*
 * Starts the game: the constructor stores the instance and builds the GameScreen, startApp shows
 * it, pauseApp forwards to its pause, and exitGame ends the app through destroyApp and then clears
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;

	public static boolean soundOn = true;
	private static Display display;

	private static GameScreen gameScreen;

	public static boolean fullVersion;

	public static boolean paused;

	public GameMidlet() {
		// exitGame reaches destroyApp only through this static reference.
		instance = this;
		gameScreen = new GameScreen();
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(gameScreen);
	}

	protected void pauseApp() {
		gameScreen.pause();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		this.notifyDestroyed();
	}

	public static void exitGame() {
		try {
			instance.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		instance = null;
	}
}
