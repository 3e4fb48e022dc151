/*
 * Drives GameScene's pause menu through key presses and checks the results. Entry 0 resumes play,
 * entry 1 opens the shop with eight purchases, entries 2 and 3 open page text, and entry 4 exits.
 * It also checks the prompt that replaces a purchase when sends are allowed, that SaveManager.save
 * survives a restart, and that music depends on the start prompt. Each test reads private
 * GameScene fields by reflection and relies on GameScene.state to know which screen is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu with its shop, pages and exit; saving and loading; the music.
 */
public class MenuTest {
	private GameScene scene;

	/**
	 * Starts on the chapter 7 field and lets two ticks pass so the scene is running before the
	 * first menu key.
	 */
	private void field() {
		scene = Phone.startGame(7);
		Phone.tick(2);
	}

	/** Moves the menu cursor down to entry n and chooses it. */
	private void choose(int n) {
		// Presses -2 and ticks until the private menuIndex equals n, so the loop ends only once
		// the cursor can reach n. Then -5 chooses the entry.
		while (((Integer) Phone.readFieldI(scene, "menuIndex")).intValue() != n) {
			Phone.press(-2);
			Phone.tick(1);
		}
		Phone.press(-5);
		Phone.tick(1);
	}

	private void buy(int item) {
		// -7 opens the menu, entry 1 is asserted to be the shop, and the item index is then chosen
		// within the shop.
		Phone.press(-7);
		Phone.tick(1);
		choose(1);
		assertEquals(GameScene.STATE_SHOP, GameScene.state);
		choose(item);
	}

	@Test
	public void theRightSoftKeyOrAPauseOpensTheMenuOverAFrozenStage() {
		field();
		Phone.press(-7);
		Phone.tick(1);
		assertEquals(GameScene.STATE_MENU, GameScene.state);
		assertTrue(GameScene.paused);
		// The hero's x is kept so the test can show that ten ticks of walking right leave it
		// unchanged while the menu is open.
		int x = GameScene.player.posX;
		Phone.hold(-4);
		Phone.tick(10);
		Phone.release(-4);
		assertEquals(x, GameScene.player.posX);
		choose(0);
		assertEquals(GameScene.STATE_PLAY, GameScene.state);
		assertFalse(GameScene.paused);

		// pauseApp opens the same menu, and a single -7 then returns to play.
		GameMidlet.instance.pauseApp();
		assertEquals(GameScene.STATE_MENU, GameScene.state);
		Phone.press(-7);
		Phone.tick(1);
		assertEquals(GameScene.STATE_PLAY, GameScene.state);
	}

	@Test
	public void eachOfTheEightPurchasesGivesItsEffectAndSaysSo() {
		field();
		Player hero = GameScene.player;
		buy(0);
		assertEquals(2, Player.expMultiplier);
		// Every purchase shows a text screen, and -5 leads back to the shop, where the next item
		// is chosen from the current cursor.
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
		Phone.press(-5);
		Phone.tick(1);
		assertEquals(GameScene.STATE_SHOP, GameScene.state);
		choose(1);
		assertEquals(2, Player.purpleSoulMultiplier);
		Phone.press(-5);
		Phone.tick(1);
		choose(2);
		assertTrue(Player.doubleStats);
		// Item 2 sets doubleStats with a timer of 10 and raises totalAtk from the field's 60 to
		// 90.
		assertEquals(10, Player.timer);
		assertEquals(90, hero.totalAtk);
		Phone.press(-5);
		Phone.tick(1);
		choose(3);
		assertEquals(3, hero.level);
		Phone.press(-5);
		Phone.tick(1);
		choose(4);
		assertEquals(3, hero.offsetY);
		Phone.press(-5);
		Phone.tick(1);
		choose(5);
		assertFalse(hero.canAct);
		Phone.press(-5);
		Phone.tick(1);
		choose(6);
		assertEquals(1, SpecialEffects.unlockCount);
		Phone.press(-5);
		Phone.tick(1);
		choose(7);
		// Status 4 is the same one that setArmorLevel(hero, 10) sets in WorldTest and MovingTest.
		assertTrue(GameScene.hasStatus(hero, 4));
		Phone.press(-5);
		Phone.tick(1);
		assertEquals(GameScene.STATE_SHOP, GameScene.state);
	}

	@Test
	public void aPromptIsConfirmedOrCancelled() {
		field();
		// A non-zero maxSendCount makes a purchase open a prompt instead of taking effect at once.
		// The prompt shows the pure red note, and expDoubled is already set.
		SpecialEffects.maxSendCount = 2;
		buy(0);
		assertEquals(GameScene.STATE_PROMPT, GameScene.state);
		assertTrue(SpecialEffects.expDoubled);
		assertTrue(shows(0xFF0000));
		// -6 confirms, which applies the doubled exp and moves on to the text screen.
		Phone.press(-6);
		Phone.tick(1);
		assertEquals(2, Player.expMultiplier);
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
		Phone.press(-5);
		Phone.tick(1);
		assertEquals(GameScene.STATE_SHOP, GameScene.state);

		choose(0);
		assertEquals(GameScene.STATE_PROMPT, GameScene.state);
		// -7 cancels this second prompt. It clears expDoubled and returns to the shop, and the
		// multiplier keeps the 2 from the first purchase.
		Phone.press(-7);
		Phone.tick(1);
		assertEquals(GameScene.STATE_SHOP, GameScene.state);
		assertFalse(SpecialEffects.expDoubled);
		assertEquals(2, Player.expMultiplier);
	}

	/** The waiting note of SpecialEffects.drawWaiting is the only pure red on screen. */
	private static boolean shows(int colour) {
		// Paints one frame and scans it row by row, stopping at the first pixel of the colour.
		// Phone.pixel drops the alpha, so only the RGB value is compared.
		javax.microedition.lcdui.Image frame = Phone.paint();
		for (int y = 0; y < GameScreen.screenHeight; y++) {
			for (int x = 0; x < GameScreen.screenWidth; x++) {
				if (Phone.pixel(frame, x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void helpAndAboutArePagesThatAnyKeyTurns() {
		field();
		Phone.press(-7);
		Phone.tick(1);
		choose(2);
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
		assertEquals(GameScene.helpOperate, ((java.util.Vector) Phone.readFieldI(scene, "pages")).elementAt(0));
		// Help has exactly three pages: each -4 turns one, and the third press brings the menu
		// back.
		for (int page = 0; page < 3; page++) {
			assertEquals(GameScene.STATE_TEXT, GameScene.state);
			Phone.press(-4);
			Phone.tick(1);
		}
		assertEquals(GameScene.STATE_MENU, GameScene.state);
		choose(3);
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
		assertEquals(GameScene.aboutText, ((java.util.Vector) Phone.readFieldI(scene, "pages")).elementAt(0));
		// About is a single page, so one press of -1 already returns to the menu.
		Phone.press(-1);
		Phone.tick(1);
		assertEquals(GameScene.STATE_MENU, GameScene.state);
	}

	@Test
	public void exitClosesTheMidlet() {
		field();
		Phone.press(-7);
		Phone.tick(1);
		choose(4);
		assertNull(GameMidlet.instance);
	}

	@Test
	public void theProgressIsSavedAndBackOnTheNextStart() {
		field();
		// Buys double stats, the top armour status and one unlock, each followed by -5 to close
		// its text screen, before the direct field changes below.
		buy(2);
		Phone.press(-5);
		Phone.tick(1);
		choose(7);
		Phone.press(-5);
		Phone.tick(1);
		choose(6);
		Player hero = GameScene.player;
		hero.setLevel(4);
		hero.curExp = 33;
		hero.purpleSoulTotal = 500;
		hero.offsetY = 2;
		Player.expMultiplier = 3;
		GameScene.removedItemLabel = "@bonus71&";
		GameScene.chapter = 3;
		// Sets values that Phone.reset restores on the next run, so they can only come back
		// through the save.
		SaveManager.save();

		// restartGame resets the statics but keeps the record store, then runs the splash and
		// answers the music prompt with -7.
		scene = Phone.restartGame();
		hero = GameScene.player;
		assertEquals(3, GameScene.chapter);
		// Stage 1 and a map 960 wide are the chapter 3 start loaded from the save; the level, exp,
		// souls, multipliers, timer and label all differ from the reset values.
		assertEquals(1, GameScene.stage);
		assertEquals(960, GameScene.map.width);
		assertEquals(4, hero.level);
		assertEquals(33, hero.curExp);
		assertEquals(500, hero.purpleSoulTotal);
		assertEquals(2, hero.offsetY);
		assertEquals(3, Player.expMultiplier);
		assertTrue(Player.doubleStats);
		assertEquals(10, Player.timer);
		assertEquals("@bonus71&", GameScene.removedItemLabel);
		assertTrue(GameScene.hasStatus(hero, 4));
		assertEquals(1, SpecialEffects.unlockCount);
	}

	@Test
	public void musicPlaysOnlyWhenChosenAndStops() {
		Phone.start();
		// Fifty ticks get past both logos to the music prompt, where -6 answers yes and starts the
		// player.
		Phone.tick(50);
		Phone.press(-6);
		Phone.tick(1);
		javax.microedition.media.Player music = GameScreen.audio.music;
		assertNotNull(music);
		assertEquals(javax.microedition.media.Player.STARTED, music.getState());
		GameScreen.audio.stop();
		assertNull(GameScreen.audio.music);

		// startGame answers -7, so sound stays off and no music player is created.
		Phone.startGame();
		assertFalse(GameMidlet.soundOn);
		assertNull(GameScreen.audio.music);
	}
}
