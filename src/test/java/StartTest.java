/*
 * Runs the start as the phone would and checks it step by step. One tick loads the config texts,
 * then the two logos show for about twenty ticks each, followed by the music prompt. Either soft
 * key then sets soundOn and moves screenState to the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start as the phone runs it: GameMidlet builds GameScreen, whose ticks drive SplashScreen.
 */
public class StartTest {
	@Test
	public void splashReadsConfigShowsBothLogosThenTheMusicPromptLeadsToTheGame() {
		Phone.start();
		// The first tick reads the config, so the texts and SaveManager.gameName are set before
		// any frame is painted.
		Phone.tick(1);
		assertEquals("（信息费由运营商代收）", SpecialEffects.smsSuffix);
		assertEquals("actiongame", SaveManager.gameName);
		assertTrue(GameScene.aboutText.startsWith("动作游戏"));
		assertTrue(GameScene.helpOperate.length() > 0 && GameScene.helpProp.length() > 0 && GameScene.helpQH.length() > 0);
		assertFalse(GameScreen.isDebug);

		Image first = Phone.paint();
		assertEquals(0xFFFFFF, Phone.pixel(first, 2, 2));
		assertEquals(0x3060C0, Phone.pixel(first, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2));
		// After 21 more ticks, pixels in the corner and the centre show the second logo's colours.
		Phone.tick(21);
		Image second = Phone.paint();
		assertEquals(0x98CB02, Phone.pixel(second, 2, 2));
		assertEquals(0xF0F0F0, Phone.pixel(second, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2));
		Phone.tick(20);
		// Twenty more ticks reach the prompt on black, with screenState still 0.
		assertEquals(0x000000, Phone.pixel(Phone.paint(), 2, 2));
		assertEquals(0, GameScreen.screenState);

		Phone.press(-6);
		Phone.tick(1);
		assertTrue(GameMidlet.soundOn);
		assertEquals(1, GameScreen.screenState);
		assertNotNull(GameScene.instance);
	}

	@Test
	public void theRightSoftKeyAnswersNoToMusic() {
		Phone.start();
		Phone.tick(50);
		// -7 answers no: sound stays off while the game screen opens anyway.
		Phone.press(-7);
		Phone.tick(1);
		assertFalse(GameMidlet.soundOn);
		assertEquals(1, GameScreen.screenState);
	}
}
