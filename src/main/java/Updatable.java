import javax.microedition.lcdui.Graphics;

/**
 * 由 GameScreen 驱动的画面：开始时 loadConfig 一次，显示时 onResume，每帧 advance 与 drawLogo，离开时 release。
 */
public interface Updatable {
	void loadConfig();

	void advance();

	void drawLogo(Graphics g);

	void onResume();

	void onPause();

	/**
	 * GameScreen calls this when screenState turns 1, then drops the reference.
	 */
	void release();
}
