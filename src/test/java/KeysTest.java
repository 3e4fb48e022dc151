/*
 * Checks how GameScreen turns key codes into bits, using the test Phone. A key code handed to the
 * screen becomes bits on the next tick, and isPressed, isHeld, isReleased and anyPressed then
 * report those bits. Each test starts with Phone.start, which resets the game statics and the key
 * state first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The key bits as GameScreen reads them from the phone's key codes.
 */
public class KeysTest {
	@Before
	public void phone() {
		Phone.start();
	}

	@Test
	public void eachKeyGivesItsBitAndTheNumberPadGivesTheGameActions() {
		// Each pair is a key code and the exact mask it must give. Number-pad 2, 8, 4, 6 and 5
		// also carry the bit of -1, -2, -3, -4 and -5, so KEY_NUM8, for example, must give 32768
		// and 2 together.
		int[][] keys = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 16}, {-6, 32}, {-7, 64},
				{Canvas.KEY_NUM0, 128}, {Canvas.KEY_NUM1, 256}, {Canvas.KEY_NUM3, 1024}, {Canvas.KEY_NUM7, 16384}, {Canvas.KEY_NUM9, 65536},
				{Canvas.KEY_NUM2, 512 | 1}, {Canvas.KEY_NUM8, (128 << 8) | 2}, {Canvas.KEY_NUM4, 2048 | 4}, {Canvas.KEY_NUM6, 8192 | 8}, {Canvas.KEY_NUM5, 4096 | 16}};
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i][0]);
			Phone.screen.tick();
			// Runs over all seventeen bits from 1 to 65536, so a key fails if it sets a bit
			// outside its mask as well as if it misses one.
			for (int bit = 1; bit <= 65536; bit <<= 1) {
				assertEquals("key " + keys[i][0] + " bit " + bit, (keys[i][1] & bit) != 0, GameScreen.isPressed(bit, false, false));
			}
		}
	}

	@Test
	public void aPressLastsOneTickAndIsConsumedOnRequest() {
		// Phone.press sends both keyPressed and keyReleased before the tick, so the same tick sees
		// the key as pressed and as released.
		Phone.press(-5);
		Phone.screen.tick();
		assertTrue(GameScreen.isPressed(16, false, false));
		// A true second argument consumes the press: this read answers true and the next one
		// answers false. The release bit is not consumed and is cleared only by the next tick.
		assertTrue(GameScreen.isPressed(16, true, false));
		assertFalse(GameScreen.isPressed(16, false, false));
		assertTrue(GameScreen.isReleased(16, false));
		Phone.screen.tick();
		assertFalse(GameScreen.isReleased(16, false));
	}

	@Test
	public void aHeldKeyStaysHeldUntilReleased() {
		Phone.hold(-3);
		Phone.screen.tick();
		// The key is only held, never released, so by the second tick the press is no longer new
		// and only isHeld still answers true.
		Phone.screen.tick();
		assertFalse(GameScreen.isPressed(4, false, false));
		assertTrue(GameScreen.isHeld(4, false));
		Phone.release(-3);
		Phone.screen.tick();
		assertFalse(GameScreen.isHeld(4, false));
		assertTrue(GameScreen.isReleased(4, false));
	}

	@Test
	public void blockedInputReadsNothingAndAScriptLockMakesInputIgnored() {
		Phone.hold(-4);
		Phone.screen.tick();
		// With true as the blocking argument, even the held key reads as neither pressed nor held.
		// anyPressed(true) still sees it, but anyPressed(false) does not until inputLocked is set.
		assertFalse(GameScreen.isPressed(8, false, true));
		assertFalse(GameScreen.isHeld(8, true));
		assertTrue(GameScreen.anyPressed(true));
		assertFalse(GameScreen.anyPressed(false));
		GameScreen.inputLocked = true;
		assertTrue(GameScreen.anyPressed(false));
		// resetKeys clears the held bits at once, with no tick needed.
		GameScreen.resetKeys();
		assertFalse(GameScreen.isHeld(8, false));
	}
}
