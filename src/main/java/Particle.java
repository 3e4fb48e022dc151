/*
 * Floating numbers and a level-up image drawn over the map. update advances one step per call and
 * clears alive when the animation ends, after which both update and draw do nothing. Types 0 and 2
 * rise with growing speed, type 1 grows through three digit sizes and shrinks back in place, and
 * type 3 raises the level-up image. Types 0, 1 and 2 read digits, which only the four-argument
 * constructor fills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 飘字特效：数字或图片在地图上显示一段时间后消失
 */
public final class Particle {
	private byte type;
	public boolean alive;
	private int x;
	private int y;
	private int speed;
	private int frame;
	private int maxFrames;
	private Vector digits;
	private byte level;
	private int timer;
	private boolean rising;

	public Particle(byte type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;

		alive = true;
		speed = 1;
		maxFrames = 35;

		if (type==2) {
			maxFrames=10;
		}
		
		rising = true;
		level = 0;
		frame = 0;
		timer = 0;
	}

	public Particle(byte type, int x, int y,int killMonsterPoint) {
		this(type, x, y);
		digits = new Vector();
		
		// 按个位起依次拆分数字
		while (killMonsterPoint > 0) {
			// Digits are stored lowest first, so 305 becomes 5, 0, 3; zero or a negative value
			// gives an empty list and nothing is drawn.
			digits.addElement(new Integer(killMonsterPoint % 10));
			killMonsterPoint /= 10;
		}
	}

	public final void update() {
		if (!alive) {
			return;
		}
		switch (type) {
		case 0:
			// For type 0 with maxFrames 35, frame goes 1, 3, 6, 10, 15, 21, 28, 36, so the
			// particle dies on the eighth update.
			if (frame < maxFrames) {
				frame += speed;
				speed++;
				if (frame >= maxFrames) {
					alive = false;
					return;
				}
			}
			break;
		case 1:
			// Level climbs to 2, holds there until timer counts to 5, then drops by one per update
			// and the particle dies at 0.
			if (rising) {
				level++;
				if (level >= 2) {
					level = 2;
					timer++;
					if (timer >= 5) {
						timer = 0;
						rising = false;
						return;
					}
				}
			} else {
				level--;
				if (level <= 0) {
					level = 0;
					alive = false;
					return;
				}
			}
			break;
		case 2:
		case 3:
			// For type 2, frame goes 1, 3, 6, 10 and is clamped at maxFrames; it then holds there
			// while timer counts to 10.
			if (frame < maxFrames) {
				frame += speed;
				speed++;
				if (frame >= maxFrames) {
					frame = maxFrames;
				}
			}
			if (frame == maxFrames) {
				timer++;
				if (timer >= 10) {
					timer = 0;
					alive = false;
				}
			}
			break;
		default:
			break;
		}
	}

	public final void draw(Graphics g) {
		if (!alive) {
			return;
		}

		DrawUtil.resetClip(g);
		switch (type) {
		case 0:
			// Walking from the last element draws the highest digit first, in 13-pixel cells left
			// of x; type 2 below offsets by size*13/2 rather than size/2*13, so three digits start
			// 19 pixels left instead of 13.
			for (int i = digits.size() - 1; i >= 0; i--) {

				int num = ((Integer) digits.elementAt(i)).intValue();

				DrawUtil.drawFrame(g, GameScene.digitImage2, x - digits.size() / 2 * 13
						+ (digits.size() - 1 - i) * 13 - GameScene.cameraX,
						y - frame - GameScene.cameraY, 13, 14, num);

			}
			break;
		case 2:
			for (int i = digits.size() - 1; i >= 0; i--) {

				int num = ((Integer) digits.elementAt(i)).intValue();

				DrawUtil.drawFrame(g, GameScene.bgImage, x - digits.size() * 13 / 2
						+ (digits.size() - 1 - i) * 13 - GameScene.cameraX,
						y - frame - GameScene.cameraY, 13, 14, num);

			}
			break;
		case 1:

			for (int i = digits.size() - 1; i >= 0; i--) {

				int num = ((Integer) digits.elementAt(i)).intValue();

				switch (level) {
				case 0:
					DrawUtil.drawFrame(g, GameScene.buttonImages[level], x
							- digits.size() / 2 * 13 + (digits.size() - 1 - i)
							* 13 - GameScene.cameraX, y - GameScene.cameraY, 13,
							14, num);
					break;
				case 1:
					DrawUtil.drawFrame(g, GameScene.buttonImages[level], x
							- digits.size() / 2 * 17 + (digits.size() - 1 - i)
							* 17 - GameScene.cameraX, y - GameScene.cameraY, 17,
							17, num);
					break;
				case 2:
					DrawUtil.drawFrame(g, GameScene.buttonImages[level], x
							- digits.size() / 2 * 20 + (digits.size() - 1 - i)
							* 20 - GameScene.cameraX, y - GameScene.cameraY, 20,
							20, num);
					break;
				default:
					break;
				}

			}
			break;
		case 3:
			g.drawImage(GameScene.levelUpImage, (x - GameScene.cameraX), y
					- frame - GameScene.cameraY, Graphics.TOP | Graphics.HCENTER);
			break;
		}
	}
}
