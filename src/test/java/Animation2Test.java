/*
 * Checks Animation2 as loaded from two bundled .ani resources after Phone.start. Actions are
 * counted by probing frameCount until an index goes out of range; frame boxes, alternate boxes and
 * anchor offsets are compared with fixed values. The second test checks that mirroring flips a box
 * about the anchor, that getFrameBox gives a fresh box on each call, and, by reading pixels, where
 * a frame lands drawn plain and mirrored.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The .ani format: frame boxes relative to the anchor, mirrored about it, and the frame drawn there.
 */
public class Animation2Test {
	private Animation2 boss;

	@Before
	public void load() {
		Phone.start();
		boss = new Animation2("/boss/boss1.ani");
	}

	@Test
	public void readsActionsFramesBoxesAndAnchor() {
		assertEquals(7, countActions(boss));
		assertEquals(2, Animation2.frameCount(boss, 3));
		assertBox(-18, -54, 36, 52, Animation2.getFrameBox(boss, 0, 0, false));
		assertBox(-44, -50, 88, 46, Animation2.createAltSprite(boss, 3, 1, false));
		// A frame without an alternate box gives a box of all zeros.
		assertBox(0, 0, 0, 0, Animation2.createAltSprite(boss, 0, 0, false));
		int[] anchor = Animation2.getOffsets(boss, 0, 0);
		assertEquals(20, anchor[0]);
		assertEquals(56, anchor[1]);
		Animation2 hero = new Animation2("/main/zhongkui.ani");
		assertEquals(32, countActions(hero));
		assertEquals(4, Animation2.frameCount(hero, 7));
	}

	@Test
	public void mirroringFlipsBoxesAndDrawingAboutTheAnchor() {
		Animation2 hero = new Animation2("/main/zhongkui.ani");
		assertBox(1, -46, 20, 40, Animation2.getFrameBox(hero, 0, 0, false));
		// Mirroring maps x to -(x + width): -(1 + 20) = -21, while y, width and height are
		// unchanged.
		assertBox(-21, -46, 20, 40, Animation2.getFrameBox(hero, 0, 0, true));
		Pet box = Animation2.getFrameBox(hero, 0, 0, true);
		// Changing the returned box must not affect the box returned by the next call.
		box.x = 99;
		assertEquals(-21, Animation2.getFrameBox(hero, 0, 0, true).x);

		Image image = Image.createImage(100, 100);
		Graphics g = image.getGraphics();
		// With the anchor at (50, 60), the frame covers columns 50 to 73 and rows 20 to 59; the
		// checks hit its corners and the first white pixels just outside.
		Animation2.drawFrame(g, hero, 50, 60, 0, 0, false);
		assertEquals(0x3060C0, Phone.pixel(image, 50, 20));
		assertEquals(0x3060C0, Phone.pixel(image, 73, 59));
		assertEquals(0xFFFFFF, Phone.pixel(image, 49, 20));
		assertEquals(0xFFFFFF, Phone.pixel(image, 50, 60));
		image = Image.createImage(100, 100);
		g = image.getGraphics();
		Animation2.drawFrame(g, hero, 50, 60, 0, 0, true);
		// Mirrored drawing maps column c to 99 - c about the anchor, so columns 50 to 73 become 49
		// down to 26.
		assertEquals(0x3060C0, Phone.pixel(image, 26, 20));
		assertEquals(0x3060C0, Phone.pixel(image, 49, 59));
		assertEquals(0xFFFFFF, Phone.pixel(image, 50, 20));
		assertEquals(0xFFFFFF, Phone.pixel(image, 25, 20));
	}

	private static int countActions(Animation2 a) {
		int n = 0;
		try {
			while (true) {
				// Stops when frameCount throws ArrayIndexOutOfBoundsException; the index that
				// failed is the action count.
				Animation2.frameCount(a, n);
				n++;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return n;
		}
	}

	private static void assertBox(int x, int y, int w, int h, Pet box) {
		assertEquals(x, box.x);
		assertEquals(y, box.y);
		assertEquals(w, box.width);
		assertEquals(h, box.height);
	}
}
