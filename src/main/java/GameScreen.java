/*
 * Runs the game on a full-screen canvas: the thread started on first show calls tick, repaints,
 * waits for the paint, then sleeps out the rest of a 1000/fps ms frame for as long as
 * GameMidlet.instance is non-null. Key callbacks OR bits into pending masks under the class lock,
 * and tick moves them into the per-frame pressed and released masks, so every isPressed or
 * isReleased query within one frame sees the same snapshot. tick and paint synchronize on the
 * canvas, so a frame is never drawn while it is being updated. screenState chooses the screen that
 * advances; entering state 1 releases the splash, clears the keys, builds the GameScene once and
 * starts the music.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 全屏画布，以 fps 帧每秒运行游戏循环。screenState 0 为开场画面（SplashScreen），1 为游戏（GameScene）。
 * 按键按位记录：上 1、下 2、左 4、右 8、确定 16、左软键 32、右软键 64，数字键 n 为 128 << n；
 * 数字键 2、4、6、8、5 同时给出上、左、右、下、确定。
 */
public final class GameScreen extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Frame length is 1000 / fps ms, so at 20 each frame gets 50 ms.
	 */
	public static int fps = 20;
	public static int frameCounter;
	public static byte screenState;
	/**
	 * 脚本控制英雄时为 true
	 */
	public static boolean inputLocked;
	public static boolean isDebug;
	/**
	 * 发生了传送，镜头需要重新居中
	 */
	public static boolean mapChanged;
	public static Font font;
	public static int fontHeight;
	public static Audio audio = new Audio();

	/**
	 * Indexed by digit: 2 adds up (1), 4 left (4), 5 confirm (16), 6 right (8), 8 down (2); other
	 * digits add only their own bit.
	 */
	private static final int[] DIGIT_ACTIONS = {0, 0, 1, 0, 4, 16, 8, 0, 2, 0};
	/**
	 * heldKeys changes at once in the key callbacks, while presses and releases wait in the
	 * pending masks until the next tick.
	 */
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int pendingPresses;
	private static int pendingReleases;

	private Updatable splash;
	private Thread loop;

	public GameScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
	}

	protected void showNotify() {
		// loop is never cleared, so later showNotify calls never start a second loop thread.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public void run() {
		while (GameMidlet.instance != null) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Example: at fps 20, a tick and paint taking 12 ms leave a 38 ms sleep; an overrun
			// gives a negative wait, which the 5 ms floor replaces.
			long wait = 1000 / fps - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * 一帧：取出这一帧的按键，推进当前画面。与 paint 互斥。
	 */
	final synchronized void tick() {
		// Copying and clearing under the lock the callbacks use means a key event arriving between
		// the two steps is not lost.
		synchronized (GameScreen.class) {
			pressedKeys = pendingPresses;
			releasedKeys = pendingReleases;
			pendingPresses = 0;
			pendingReleases = 0;
		}
		frameCounter++;
		if (screenState == 0) {
			// The splash is made on the first state-0 frame: loadConfig, then onResume, then
			// advance on every frame.
			if (splash == null) {
				splash = SplashScreen.getInstance(this);
				splash.loadConfig();
				splash.onResume();
			}
			splash.advance();
		}
		if (screenState == 1) {
			// On the first state-1 frame the splash is released and keys are cleared, so the key
			// that closed the splash does not also act in the game.
			if (splash != null) {
				splash.release();
				splash = null;
				resetKeys();
			}
			// The update call below needs GameScene.instance to be set once this constructor
			// returns.
			if (GameScene.instance == null) {
				new GameScene();
				audio.play("/music/bgm.mid");
			}
			GameScene.instance.update();
		}
	}

	protected synchronized void paint(Graphics g) {
		if (screenState == 0 && splash != null) {
			splash.drawLogo(g);
		} else if (screenState == 1 && GameScene.instance != null) {
			GameScene.instance.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = toBit(keyCode);
		synchronized (GameScreen.class) {
			pendingPresses |= bit;
			heldKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode) {
		int bit = toBit(keyCode);
		synchronized (GameScreen.class) {
			pendingReleases |= bit;
			heldKeys &= ~bit;
		}
	}

	private int toBit(int keyCode) {
		if (keyCode == -6) {
			return 32;
		}
		if (keyCode == -7) {
			return 64;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Example: KEY_NUM5 gives (128 << 5) | 16 = 4112, so it reads as both digit 5 and
			// confirm.
			return (128 << (keyCode - KEY_NUM0)) | DIGIT_ACTIONS[keyCode - KEY_NUM0];
		}
		int action;
		try {
			// Codes that getGameAction rejects with IllegalArgumentException yield 0, which sets
			// no bit.
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * 这一帧新按下了 keys 中的某个键；consume 时读过即清除。blocked 时一律为 false；
	 * 游戏中脚本控制英雄时只读右软键（暂停菜单）。
	 */
	public static boolean isPressed(int keys, boolean consume, boolean blocked) {
		keys = readable(keys, blocked);
		if ((pressedKeys & keys) == 0) {
			return false;
		}
		if (consume) {
			// Only the requested bits are cleared from this frame's snapshot, so a later query for
			// the same key in this frame returns false.
			pressedKeys &= ~keys;
		}
		return true;
	}

	public static boolean isHeld(int keys, boolean blocked) {
		return (heldKeys & readable(keys, blocked)) != 0;
	}

	public static boolean isReleased(int keys, boolean blocked) {
		return (releasedKeys & readable(keys, blocked)) != 0;
	}

	private static int readable(int keys, boolean blocked) {
		if (blocked) {
			return 0;
		}
		// Example: while the script locks input during play, asking for 64 | 16 checks only 64.
		return inputLocked && screenState == 1 && GameScene.state == GameScene.STATE_PLAY ? keys & 64 : keys;
	}

	/**
	 * 输入需要被忽略时为 true：角色被屏蔽输入，或脚本正控制英雄。
	 */
	public static boolean anyPressed(boolean blocked) {
		return blocked || inputLocked;
	}

	/**
	 * The pending masks are cleared too, so presses made before the reset do not show up on the
	 * next frame.
	 */
	public static void resetKeys() {
		synchronized (GameScreen.class) {
			heldKeys = 0;
			pressedKeys = 0;
			releasedKeys = 0;
			pendingPresses = 0;
			pendingReleases = 0;
		}
	}

	/**
	 * 应用被暂停时打开暂停菜单。
	 */
	public final void pause() {
		if (GameScene.instance != null) {
			GameScene.instance.openMenu();
		}
	}

	/**
	 * 背景音乐，只在 GameMidlet.soundOn 时播放。
	 */
	public static final class Audio {
		Player music;

		public final void play(String path) {
			// A call while a player exists is ignored, so stop must come before another track can
			// start.
			if (!GameMidlet.soundOn || music != null) {
				return;
			}
			try {
				InputStream in = GameScreen.class.getResourceAsStream(path);
				music = Manager.createPlayer(in, "audio/midi");
				// A loop count of -1 repeats the track without end.
				music.setLoopCount(-1);
				music.start();
			} catch (Exception e) {
				DrawUtil.log("audio", e.toString());
			}
		}

		public final void stop() {
			if (music == null) {
				return;
			}
			try {
				music.stop();
			} catch (Exception e) {
				DrawUtil.log("audio", e.toString());
			}
			// close and the reset to null run even when stop threw, so play can start music again
			// afterwards.
			music.close();
			music = null;
		}
	}
}
