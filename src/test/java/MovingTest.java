/*
 * Plays the hero's movement with held and pressed keys on the chapter 7 field and reads position,
 * facing and action after each move. Every test places the hero with setPositionAndFace first, so
 * the results rest on the field's layout: ground at y 250, a platform at 190, a wall, a slope,
 * spikes and an edge at fixed x values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero's own moves, played with keys on the tests' field (stage 7_1).
 */
public class MovingTest {
	private Player hero;

	@Before
	public void field() {
		Phone.startGame(7);
		hero = GameScene.player;
		Phone.tick(5);
	}

	private void walk(int keyCode, int ticks) {
		Phone.hold(keyCode);
		Phone.tick(ticks);
		Phone.release(keyCode);
		// Three extra ticks after the release let the walk come to rest before the test reads the
		// position.
		Phone.tick(3);
	}

	private int highest(int ticks) {
		// posY grows downwards, so the smallest value over the ticks is the top of the jump.
		int top = hero.posY;
		for (int i = 0; i < ticks; i++) {
			Phone.tick(1);
			top = Math.min(top, hero.posY);
		}
		return top;
	}

	@Test
	public void walksTurnsJumpsAndJumpsAgainInTheAir() {
		hero.setPositionAndFace(200, 250, 4);
		walk(-4, 5);
		assertTrue(hero.posX > 230);
		assertFalse(hero.facingLeft);
		int x = hero.posX;
		// One tick of -3 is enough to turn left without moving far.
		walk(-3, 1);
		assertTrue(hero.facingLeft);
		assertEquals(250, hero.posY);

		Phone.press(-1);
		int single = 250 - highest(30);
		assertEquals(250, hero.posY);
		assertTrue(single > 40);
		// A second -1 four ticks into the first jump jumps again in the air. The peak must rise
		// more than 20 px above the single jump, and the hero must land back at 250 with little
		// sideways drift.
		Phone.press(-1);
		Phone.tick(4);
		Phone.press(-1);
		int twice = 250 - highest(40);
		assertTrue(twice > single + 20);
		assertEquals(250, hero.posY);
		assertTrue(Math.abs(hero.posX - x) < 30);
	}

	@Test
	public void keysOneAndThreeJumpLeftAndRight() {
		hero.setPositionAndFace(250, 250, 4);
		Phone.tick(2);
		int x = hero.posX;
		Phone.press(Canvas.KEY_NUM1);
		highest(30);
		assertTrue(hero.facingLeft);
		// KEY_NUM1 jumps and also carries the hero more than 40 px to the left, facing left;
		// KEY_NUM3 does the same to the right.
		assertTrue(hero.posX < x - 40);
		x = hero.posX;
		Phone.press(Canvas.KEY_NUM3);
		highest(30);
		assertFalse(hero.facingLeft);
		assertTrue(hero.posX > x + 40);
	}

	@Test
	public void downCrouchesAndDownAgainDropsThroughAPlatformButNotTheGround() {
		hero.setPositionAndFace(120, 190, 4);
		Phone.tick(3);
		assertEquals(190, hero.posY);
		Phone.hold(-2);
		Phone.tick(2);
		// Holding down on the platform at y 190 crouches (action 2). A fresh press of down then
		// drops through to the ground at 250, while the same steps on the ground leave y at 250.
		assertEquals(2, hero.action);
		Phone.release(-2);
		Phone.press(-2);
		Phone.tick(20);
		assertEquals(250, hero.posY);

		Phone.hold(-2);
		Phone.tick(2);
		Phone.release(-2);
		Phone.press(-2);
		Phone.tick(20);
		assertEquals(250, hero.posY);
	}

	@Test
	public void aWallPushesBackAndASlopeCarriesUp() {
		hero.setPositionAndFace(200, 250, 4);
		walk(-4, 20);
		// Twenty ticks to the right stop with the body box's right edge at or before x 300, even
		// though the hero moved past 250.
		assertTrue(hero.getBodyBox().x + hero.getBodyBox().width <= 300);
		assertTrue(hero.posX > 250);

		hero.setPositionAndFace(470, 250, 4);
		walk(-4, 10);
		assertTrue(hero.posX > 548);
		// Walking right from 470 or left from 690 both end at y 210, so the slope carries the hero
		// up from 250.
		assertEquals(210, hero.posY);

		hero.setPositionAndFace(690, 250, 3);
		walk(-3, 8);
		assertTrue(hero.posX < 608);
		assertEquals(210, hero.posY);
	}

	@Test
	public void spikesHurtUnlessTheArmourIsAtTheTopBonus() {
		hero.setPositionAndFace(705, 250, 4);
		Phone.tick(2);
		// Spikes take a tenth of totalLife with integer division, for example 120 - 12 = 108.
		assertEquals(hero.totalLife - hero.totalLife / 10, hero.curHp);

		GameScene.setArmorLevel(hero, 10);
		assertTrue(GameScene.hasStatus(hero, 4));
		hero.curHp = hero.totalLife;
		// invincibleTime is cleared so that an undamaged hero after twenty ticks shows the armour
		// at its top level, not time left over from the first hit.
		hero.invincibleTime = 0;
		hero.setPositionAndFace(705, 250, 4);
		Phone.tick(20);
		assertEquals(hero.totalLife, hero.curHp);
	}

	@Test
	public void fallingOffTheMapCostsAFifthOfLife() {
		hero.setPositionAndFace(370, 250, 4);
		Phone.tick(2);
		walk(-4, 6);
		Phone.tick(40);
		// A fall off the map takes a fifth, for example 120 - 24 = 96, and puts the hero back at
		// the spot where it was placed, 370 and 250.
		assertEquals(hero.totalLife - hero.totalLife / 5, hero.curHp);
		assertEquals(370, hero.posX);
		assertEquals(250, hero.posY);
	}
}
