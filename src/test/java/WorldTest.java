/*
 * Checks the game world the hero moves in, mostly on the chapter 7 field. It covers map size and
 * drawing, the camera, the weapon cycle and attack chain, equipment totals, pickups placed at
 * fixed x values, hit numbers, levels, and death with revive or restart. Tests move the hero with
 * setPositionAndFace and tick so that GameScene reacts in its own update, then read statics and
 * private fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The world around the hero: stage, HUD, camera, weapons, items, pickups, numbers, levels and death.
 */
public class WorldTest {
	private GameScene scene;
	private Player hero;

	private void field() {
		scene = Phone.startGame(7);
		hero = GameScene.player;
		Phone.tick(3);
	}

	@Test
	public void theFirstStageIsBuiltAndDrawnWithTheHeroAndHud() {
		scene = Phone.startGame();
		hero = GameScene.player;
		// Chapter 1 stage 1 is 1200 by 320 and starts with five equipments and four items.
		assertEquals(1200, GameScene.map.width);
		assertEquals(320, GameScene.map.height);
		assertEquals(5, hero.equipments.size());
		assertEquals(1, hero.level);
		assertEquals(hero.totalLife, hero.curHp);
		assertEquals(4, ((Vector) Phone.readFieldI(scene, "items")).size());
		Image frame = Phone.paint();
		assertEquals(0xE03030, Phone.pixel(frame, 1, 3));
		// Screen pixels are world positions minus the camera, so this point just above and right
		// of the hero's anchor must show the hero's colour.
		assertEquals(0x3060C0, Phone.pixel(frame, hero.posX - GameScene.cameraX + 10, hero.posY - GameScene.cameraY - 20));
		assertEquals(0x806040, Phone.pixel(frame, 5, 300));
	}

	@Test
	public void holdingRightOnlyWalksEachStageFromItsStartToItsBoss() {
		int[][] stages = {{1, 1}, {1, 2}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}};
		for (int s = 0; s < stages.length; s++) {
			scene = Phone.startGame(stages[s][0], stages[s][1]);
			hero = GameScene.player;
			// Ticks through scripted scenes while inputLocked is set. When the camera is frozen,
			// startTime is moved back a second each tick so the scene does not wait on real time.
			for (int i = 0; i < 2000 && GameScreen.inputLocked; i++) {
				if (scene.cameraFrozen) {
					scene.startTime -= 1000;
				}
				Phone.tick(1);
			}
			Phone.hold(-4);
			// Each tick refills the hero and kills any rival, so only the map itself can stop the
			// walk before a locked script or an active boss.
			for (int i = 0; i < 600 && !GameScreen.inputLocked && (scene.boss == null || !scene.boss.active); i++) {
				hero.curHp = hero.totalLife;
				if (scene.rival != null && scene.rival.curHp > 0) {
					scene.rival.loseHp(scene.rival.curHp);
				}
				Phone.tick(1);
			}
			Phone.release(-4);
			assertTrue("stage " + stages[s][0] + "_" + stages[s][1], GameScreen.inputLocked || scene.boss.active);
		}
	}

	@Test
	public void theCameraFollowsTheHeroWithinTheMap() {
		field();
		hero.setPositionAndFace(900, 250, 4);
		Phone.tick(40);
		// At x 900 the camera is clamped to the map's right edge instead of centring on the hero.
		assertEquals(GameScene.map.width - GameScreen.screenWidth, GameScene.cameraX);
		hero.setPositionAndFace(500, 250, 4);
		GameScene.centerCamera();
		assertEquals(500 - GameScreen.screenWidth / 2, GameScene.cameraX);
		assertEquals(0, GameScene.cameraY);
	}

	@Test
	public void keyZeroCyclesTheWeaponAndFireRunsItsAttackChain() {
		field();
		assertEquals(60, hero.totalAtk);
		Phone.press(Canvas.KEY_NUM0);
		Phone.tick(1);
		assertEquals(1, hero.weaponType);
		// Weapon 1's attack is (50 + 4) * 27 / 10 = 1458 / 10 = 145 in integer arithmetic.
		assertEquals((50 + 4) * 27 / 10, hero.totalAtk);
		Phone.press(-5);
		Phone.tick(1);
		assertEquals(Player.ACTION_CIRCLE_AIR, hero.action);
		Phone.press(-5);
		// A second fire press four ticks into the first attack moves on to the next action in the
		// chain.
		Phone.tick(4);
		assertEquals(Player.ACTION_CIRCLE_AIR + 1, hero.action);
		Phone.tick(30);
		// Three more presses of KEY_NUM0 bring the weapon back to 0, so the cycle has four
		// weapons.
		for (int i = 0; i < 3; i++) {
			Phone.press(Canvas.KEY_NUM0);
			Phone.tick(1);
		}
		assertEquals(0, hero.weaponType);
		assertEquals(60, hero.totalAtk);

		Phone.press(-1);
		Phone.tick(3);
		Phone.press(-5);
		Phone.tick(1);
		// Fire three ticks into a jump gives action 12, and the hero still lands at 250.
		assertEquals(12, hero.action);
		Phone.tick(30);
		assertEquals(250, hero.posY);
	}

	@Test
	public void equipmentGivesTheTotalsAndTheArmourCanBeRaisedToTheTop() {
		field();
		assertEquals(7, hero.criticalRate);
		assertEquals(15, hero.totalDef);
		assertEquals(120, hero.totalLife);
		assertEquals(2, GameScene.findTabByType(2).type);
		assertFalse(GameScene.hasStatus(hero, 4));
		GameScene.setArmorLevel(hero, 10);
		assertTrue(GameScene.hasStatus(hero, 4));
		// Armour at level 10 adds half of each base value: 15 + 150 / 20 = 22 defence and 120 + 60
		// = 180 life.
		assertEquals(15 + 15 * 10 / 20, hero.totalDef);
		assertEquals(120 + 120 * 10 / 20, hero.totalLife);
	}

	@Test
	public void aSoulBonusIsTakenOnceAndNotPlacedAgain() {
		field();
		hero.setPositionAndFace(795, 250, 4);
		Phone.tick(1);
		// One tick at x 795 collects 25 purple souls and records the bonus label. Three more ticks
		// add nothing, so the bonus is taken only once.
		assertEquals(25, hero.purpleSoulTotal);
		assertEquals("@bonus71&", GameScene.removedItemLabel);
		Phone.tick(3);
		assertEquals(25, hero.purpleSoulTotal);

		hero.loseHp(hero.curHp);
		Phone.tick(40);
		assertEquals(GameScene.STATE_DEAD, GameScene.state);
		// -7 on the death screen rebuilds the stage; its item list now has three entries and none
		// with effectId 71.
		Phone.press(-7);
		Phone.tick(1);
		Vector items = (Vector) Phone.readFieldI(scene, "items");
		assertEquals(3, items.size());
		for (int i = 0; i < items.size(); i++) {
			assertTrue(((Animation) items.elementAt(i)).effectId != 71);
		}
	}

	@Test
	public void aGateTeleportsAndTheCameraFollows() {
		field();
		hero.setPositionAndFace(860, 250, 4);
		Phone.tick(1);
		// The gate at x 860 moves the hero to x 60 within the same tick, and the camera is already
		// back at 0.
		assertEquals(60, hero.posX);
		assertEquals(250, hero.posY);
		assertEquals(0, GameScene.cameraX);
	}

	@Test
	public void aFountainFillsLifeAndMagic() {
		field();
		hero.curHp = 10;
		hero.curMp = 0;
		hero.setPositionAndFace(900, 250, 4);
		Phone.tick(1);
		assertEquals(hero.totalLife, hero.curHp);
		assertEquals(hero.totalMagic, hero.curMp);
	}

	@Test
	public void aBuffLastsTwoMinutes() {
		field();
		hero.setPositionAndFace(940, 250, 4);
		Phone.tick(1);
		assertTrue(Player.atkBoost || Player.defBoost || Player.critBoost);
		assertTrue(hero.totalAtk > 60 || hero.totalDef > 15 || hero.criticalTimes > 20);
		assertEquals("@bonus72&", GameScene.removedItemLabel);
		// Moving boostStartTime back 121000 ms puts the buff past its two minutes (120000 ms), so
		// the next tick ends it and the stats return to 60 and 15.
		Player.boostStartTime -= 121000L;
		Phone.tick(1);
		assertFalse(Player.atkBoost || Player.defBoost || Player.critBoost);
		assertEquals(60, hero.totalAtk);
		assertEquals(15, hero.totalDef);
	}

	@Test
	public void hitsShowNumbersThatFadeAndSoulsExpAndLevelsAddUp() {
		field();
		// A hit of 50 against defence 15 costs 35 life and adds two particles, which have all
		// faded after 60 ticks.
		hero.hitBy(1, 50, true);
		assertEquals(2, GameScene.particles.size());
		assertEquals(hero.totalLife - (50 - 15), hero.curHp);
		Phone.tick(60);
		assertEquals(0, GameScene.particles.size());

		hero.absorbSoul(0, 1);
		assertEquals(hero.totalLife, hero.curHp);
		hero.absorbSoul(2, 2);
		assertEquals(50, hero.purpleSoulTotal);
		int need = hero.expToNext;
		// Twice the exp needed still raises the level only to 2; life becomes 140, with one
		// level-up particle and its image.
		hero.gainExp(need * 2);
		assertEquals(2, hero.level);
		assertEquals(140, hero.totalLife);
		assertEquals(1, GameScene.particles.size());
		assertNotNull(GameScene.levelUpImage);
	}

	@Test
	public void atZeroLifeTheHeroFallsThenRevivesOrRestartsTheStage() {
		field();
		hero.setPositionAndFace(250, 250, 4);
		hero.loseHp(hero.curHp);
		// Zero life starts ACTION_POWER. The death screen comes only after more than 10 ticks and
		// within 30.
		assertEquals(Player.ACTION_POWER, hero.action);
		Phone.tick(10);
		assertEquals(GameScene.STATE_PLAY, GameScene.state);
		Phone.tick(20);
		assertEquals(GameScene.STATE_DEAD, GameScene.state);
		// -6 revives with full life through a text screen that -5 closes.
		Phone.press(-6);
		Phone.tick(1);
		assertEquals(hero.totalLife, hero.curHp);
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
		Phone.press(-5);
		Phone.tick(1);
		assertEquals(GameScene.STATE_PLAY, GameScene.state);

		hero.loseHp(hero.curHp);
		Phone.tick(30);
		Phone.press(-7);
		Phone.tick(1);
		assertEquals(GameScene.STATE_PLAY, GameScene.state);
		assertEquals(hero.totalLife, hero.curHp);
		// -7 on the death screen restarts the stage instead: full life and the hero back at x 40.
		assertEquals(40, hero.posX);
	}
}
