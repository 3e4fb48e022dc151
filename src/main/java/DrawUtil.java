/*
 * Static helpers shared by the game: debug logging, bounded random numbers, box overlap tests, a
 * sine scaled by 256, reading text resources and splitting them into words, loading images, and a
 * few screen drawing routines. readText and readLines feed Animation2 and GameScene's data files.
 * The drawing helpers take the screen size from GameScreen and the camera offset from GameScene.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 工具方法：日志、随机数、碰撞、正弦表、资源读取和常用绘制。
 */
public final class DrawUtil {
	private static final Random random = new Random();

	/**
	 * 只在调试模式（option/init.txt 的 @isDebug=true）下输出。
	 */
	public static void log(String tag, String text) {
		if (GameScreen.isDebug) {
			System.out.println(tag + ": " + text);
		}
	}

	/**
	 * 返回 [0, n) 内的随机整数，n 不大于 0 时返回 0。
	 */
	public static int randomInt(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	public static boolean intersects(Pet a, Pet b) {
		// Uses strict comparisons, so boxes that only touch do not overlap: one spanning 0 to 10
		// and one spanning 10 to 20 do not intersect.
		return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
	}

	/**
	 * 按角度返回 sin 值乘以 256，lookupSin(90) 为 256。
	 */
	public static int lookupSin(int degree) {
		// Rounds half up: sin 30° × 256 = 128, and lookupSin(270) is -256.
		return (int) Math.floor(Math.sin(Math.toRadians(degree)) * 256 + 0.5);
	}

	/**
	 * 以 UTF-8 读出文本资源，资源不存在时返回 null。
	 */
	public static String readText(String path) {
		InputStream in = DrawUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reads the whole stream in 1 KB chunks, then decodes all of it at once so that
			// multi-byte UTF-8 characters are never split.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 读出资源中的非空、非注释行，每行按空格拆成词。
	 */
	static Vector readLines(String path) {
		Vector lines = new Vector();
		String text = readText(path);
		int start = 0;
		while (text != null && start < text.length()) {
			// A last line with no newline runs to the end of the text; trim also removes the \r of
			// CRLF line endings.
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			Vector words = new Vector();
			int from = 0;
			while (from < line.length()) {
				int to = line.indexOf(' ', from);
				if (to == -1) {
					to = line.length();
				}
				// Runs of spaces give no empty words; only the space character separates words,
				// not tabs.
				if (to > from) {
					words.addElement(line.substring(from, to));
				}
				from = to + 1;
			}
			String[] tokens = new String[words.size()];
			words.copyInto(tokens);
			lines.addElement(tokens);
		}
		return lines;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			log("loadImage", path + " " + e);
			return null;
		}
	}

	public static void fillBackground(Graphics g, int rgb) {
		resetClip(g);
		g.setColor(rgb);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	/**
	 * 画横向排列、每格 w x h 的图片条中的第 cell 格。
	 */
	public static void drawFrame(Graphics g, Image strip, int x, int y, int w, int h, int cell) {
		// A cell beyond the strip's width draws nothing, and the height is capped at the strip's
		// height.
		if (strip == null || (cell + 1) * w > strip.getWidth()) {
			return;
		}
		g.drawRegion(strip, cell * w, 0, w, Math.min(h, strip.getHeight()), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 把世界坐标中的盒子画成屏幕上的边框。
	 */
	public static void drawBox(Graphics g, Pet box) {
		// Only the position is shifted by the camera; width and height are used unchanged.
		g.drawRect(box.x - GameScene.cameraX, box.y - GameScene.cameraY, box.width, box.height);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
}
