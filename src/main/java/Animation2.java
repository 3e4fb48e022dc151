/*
 * Parses a text animation resource into a table of frames indexed by action and then by frame, and
 * draws or measures single frames from that table. The constructor walks the token lines from
 * DrawUtil.readLines. An image line loads the picture, each action line opens a new list, and each
 * frame line appends its integers to the most recent list. After parsing, the lists become
 * frames[action][frame] int arrays. The static helpers index that table: drawFrame draws the crop
 * region, getFrameBox and createAltSprite build the first or second box, and getOffsets returns
 * the anchor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 从文本 .ani 资源读出的动画。格式：一行 "image 路径"，之后每个动作一行 "action"，
 * 其后每帧一行 "frame cx cy cw ch ax ay bx by bw bh [x2 y2 w2 h2]"：图片中的裁剪区、裁剪区内的锚点、
 * 相对锚点的第一个盒子和可选的第二个盒子。以 # 开头的行是注释。
 */
public final class Animation2 {
	private Image image;
	private int[][][] frames;

	public Animation2(String path) {
		Vector actions = new Vector();
		Vector current = null;
		Vector lines = DrawUtil.readLines(path);
		for (int i = 0; i < lines.size(); i++) {
			String[] words = (String[]) lines.elementAt(i);
			if (words[0].equals("image")) {
				image = DrawUtil.loadImage(words[1]);
			} else if (words[0].equals("action")) {
				current = new Vector();
				actions.addElement(current);
			} else if (words[0].equals("frame")) {
				// Every number after the keyword is kept in order, so indices 0-3 are the crop,
				// 4-5 the anchor, 6-9 the first box and 10-13 the optional second box.
				int[] values = new int[words.length - 1];
				for (int j = 0; j < values.length; j++) {
					values[j] = Integer.parseInt(words[j + 1]);
				}
				// Frame lines must come after an action line, because current stays null until the
				// first action is read.
				current.addElement(values);
			}
		}
		frames = new int[actions.size()][][];
		for (int i = 0; i < frames.length; i++) {
			Vector list = (Vector) actions.elementAt(i);
			frames[i] = new int[list.size()][];
			// copyInto fills the int[][] row directly, so each frame keeps the same array that was
			// parsed from its line.
			list.copyInto(frames[i]);
		}
	}

	public final void setImage(Image img) {
		image = img;
	}

	public static int frameCount(Animation2 a, int action) {
		return a.frames[action].length;
	}

	/**
	 * 把锚点画在 (x, y)；mirrored 时以锚点为轴左右翻转。
	 */
	public static void drawFrame(Graphics g, Animation2 a, int x, int y, int action, int frame, boolean mirrored) {
		// Indices past the end, a missing animation or a missing image draw nothing; only the
		// upper bounds are checked here.
		if (a == null || a.image == null || action >= a.frames.length || frame >= a.frames[action].length) {
			return;
		}
		int[] f = a.frames[action][frame];
		if (mirrored) {
			// In a mirrored image the anchor lies cw - ax from the left edge, so with cw 40 and ax
			// 10 the region's left edge goes to x - 30.
			g.drawRegion(a.image, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x - (f[2] - f[4]), y - f[5], Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(a.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 该帧第一个盒子的新副本，坐标相对锚点。
	 */
	public static Pet getFrameBox(Animation2 a, int action, int frame, boolean mirrored) {
		return box(a.frames[action][frame], 6, mirrored);
	}

	/**
	 * 该帧第二个盒子的新副本；没有第二个盒子时是空盒。
	 */
	public static Pet createAltSprite(Animation2 a, int action, int frame, boolean mirrored) {
		return box(a.frames[action][frame], 10, mirrored);
	}

	private static Pet box(int[] f, int index, boolean mirrored) {
		// A frame with too few fields returns a default Pet; GameScene checks the width of the
		// boss strike box before using it.
		if (f.length < index + 4) {
			return new Pet();
		}
		Pet box = new Pet(f[index], f[index + 1], f[index + 2], f[index + 3]);
		if (mirrored) {
			// The box is reflected about the anchor: x 5 with width 20 becomes x -25, covering -25
			// to -5.
			box.x = -(box.x + box.width);
		}
		return box;
	}

	/**
	 * 锚点在该帧裁剪区内的偏移 {ax, ay}。
	 */
	public static int[] getOffsets(Animation2 a, int action, int frame) {
		int[] f = a.frames[action][frame];
		return new int[]{f[4], f[5]};
	}

	public static void release(Animation2 a) {
		if (a != null) {
			a.image = null;
		}
	}
}
