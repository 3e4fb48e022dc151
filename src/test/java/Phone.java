import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's large device, headless, with an in-memory record store, and the game
 * built the way GameMidlet builds it. Ticks are driven by the test instead of the 20 fps thread.
 */
final class Phone {
	static GameScreen screen;
	/**
	 * The emulator is set up once per JVM; later calls only rebuild the game.
	 */
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent display = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			Common common = new Common(context);
			// --rms memory keeps the record store in memory, so saves last only as long as the
			// JVM.
			common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory"})),
					new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
		}
		// Statics are reset before the midlet is built, so its constructor sees start values.
		reset(true);
		new GameMidlet();
		// gameScreen is a private static, so it is read by reflection.
		screen = (GameScreen) readField(GameMidlet.class, "gameScreen");
	}

	/** A new run of the program on the same phone: the saved game stays. */
	static GameScene restartGame() {
		reset(false);
		new GameMidlet();
		screen = (GameScreen) readField(GameMidlet.class, "gameScreen");
		// Sixty ticks run the splash to the music prompt, and the right soft key answers no.
		tick(60);
		press(-7);
		tick(1);
		return GameScene.instance;
	}

	/** Puts every static of the game back to its start value, as a new run of the program has it. */
	static void reset(boolean wipeSave) {
		try {
			if (wipeSave) {
				// deleteRecordStore throws when no store exists; the catch below covers that.
				RecordStore.deleteRecordStore("actiongame");
			}
		} catch (Exception e) {
			// no saved game yet
		}
		// JUnit runs every test in one JVM, so any static a test changes must be reset here or it
		// leaks into the next test.
		Player.resetStatics();
		Player.expMultiplier = 1;
		Player.purpleSoulMultiplier = 1;
		Player.atkBoost = Player.defBoost = Player.critBoost = false;
		GameScene.instance = null;
		GameScene.chapter = 1;
		GameScene.stage = 1;
		GameScene.removedItemLabel = "";
		GameScreen.screenState = 0;
		GameScreen.inputLocked = false;
		GameScreen.resetKeys();
		SaveManager.instance = null;
		SaveManager.gameName = "actiongame";
		SpecialEffects.maxSendCount = 0;
		SpecialEffects.sendCount = 0;
		SpecialEffects.unlockCount = 0;
		GameMidlet.soundOn = true;
		Player.doubleStats = false;
		Player.timer = 0;
		SpecialEffects.expDoubled = false;
		SpecialEffects.sendInProgress = false;
		// Stops music left playing by an earlier test.
		GameScreen.audio.stop();
	}

	/** Runs the splash through to the game screen with the music prompt answered "no". */
	static GameScene startGame() {
		return startGame(1);
	}

	/** The same, starting in the given chapter's first stage (chapter 7 is the tests' own field). */
	static GameScene startGame(int chapter) {
		return startGame(chapter, 1);
	}

	static GameScene startGame(int chapter, int stage) {
		start();
		// Chapter and stage are set before the splash ends, so the scene built at the prompt loads
		// this stage.
		GameScene.chapter = chapter;
		GameScene.stage = stage;
		tick(60);
		press(-7);
		tick(1);
		return GameScene.instance;
	}

	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			screen.tick();
		}
	}

	static void press(int keyCode) {
		// Down and up are sent before the next tick, so the key counts as one press.
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
	}

	static void hold(int keyCode) {
		screen.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		screen.keyReleased(keyCode);
	}

	/** Paints one frame into an off-screen image, as the canvas would. */
	static Image paint() {
		Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		Graphics g = image.getGraphics();
		screen.paint(g);
		return image;
	}

	static Object readFieldI(Object o, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, not its superclasses.
			// Reflection failures are rethrown unchecked.
			java.lang.reflect.Field field = o.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so the result compares with 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}

	static Object readField(Class type, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
