/*
 * Runs combat on a started game through Phone, with the hero at (160, 250) and a standing boss of
 * type 5 at (220, 250) that has 100000 hp and 40 attack. Tests press keys, advance frames with
 * Phone.tick, and compare hp, magic and attack state with values taken from the hero's totals:
 * totalAtk per plain hit, totalAtk * criticalTimes / 10 on a sure critical, and magic costs of 30
 * and 50 for the KEY_NUM7 and KEY_NUM9 skills. Boss attacks are built directly and stepped by hand
 * together with the hero's update until they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Melee hits, the eight big skills and the boss attack kinds, on the tests' field with a standing target.
 */
public class AttackTest {
	private GameScene scene;
	private Player hero;
	private BossSprite boss;

	@Before
	public void field() {
		scene = Phone.startGame(7);
		hero = GameScene.player;
		hero.setPositionAndFace(160, 250, 4);
		Phone.tick(3);
		// type 5 has no moves of its own: a target that stands still
		boss = new BossSprite(scene, 5, 0, 220, 250);
		boss.setAnimation(new Animation2("/boss/boss1.ani"));
		// The hp is large enough that no test kills the target, and attack 40 gives the expected
		// damage of 40 - totalDef in the boss-attack test.
		boss.hp = 100000;
		boss.attackPower = 40;
		boss.active = true;
		scene.boss = boss;
	}

	/**
	 * Returns true for an empty array, so callers check the length first when a skill must have
	 * made attacks.
	 */
	private static boolean allEnded(Attack[] attacks) {
		for (int i = 0; i < attacks.length; i++) {
			if (attacks[i].active) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void aMeleeActionHitsItsTargetOnceAndCountsTheCombo() {
		// A critical rate of 0 rules out critical hits, so each hit removes exactly totalAtk.
		hero.criticalRate = 0;
		Phone.press(-5);
		Phone.tick(2);
		assertEquals(Player.ACTION_CIRCLE, hero.action);
		assertEquals(100000 - hero.totalAtk, boss.hp);
		assertEquals(1, hero.continuousHits);
		assertTrue(hero.comboTimer > 40);
		Phone.press(-5);
		Phone.tick(6);
		assertEquals(100000 - 2 * hero.totalAtk, boss.hp);
		assertEquals(2, hero.continuousHits);
		// After 60 more frames the combo timer has run out and the hit count is back to 0.
		Phone.tick(60);
		assertEquals(0, hero.continuousHits);
	}

	@Test
	public void aCriticalHitMultipliesByTheCriticalTimes() {
		hero.criticalRate = 100;
		Phone.press(-5);
		Phone.tick(3);
		// Integer division: for example, totalAtk 100 with criticalTimes 15 removes 150.
		assertEquals(100000 - hero.totalAtk * hero.criticalTimes / 10, boss.hp);
	}

	@Test
	public void theRivalsWeaponHitsTheHeroOncePerAction() {
		scene.boss = null;
		Player rival = new Player(scene, true);
		rival.setInputBlocked(true);
		// The rival shares the hero's equipment and has no big skills, so its hit deals its own
		// attack minus the hero's defence.
		rival.equipments = hero.equipments;
		rival.leftBigSkills = new Attack[0];
		rival.rightBigSkills = new Attack[0];
		rival.setLevel(1);
		rival.criticalRate = 0;
		rival.setPositionAndFace(200, 250, 3);
		scene.rival = rival;
		Phone.tick(1);
		rival.startAutoAttack(3, true);
		Phone.tick(3);
		assertEquals(hero.totalLife - (rival.totalAtk - hero.totalDef), hero.curHp);
	}

	@Test
	public void eachWeaponsTwoBigSkillsCostMagicHurtTheBossAndEnd() {
		int[] keys = {Canvas.KEY_NUM7, Canvas.KEY_NUM9};
		for (int weapon = 0; weapon < 4; weapon++) {
			for (int k = 0; k < 2; k++) {
				// Weapon, position, magic and camera are reset each round, so one skill's state
				// does not carry into the next.
				hero.changeWeapon(weapon, 0);
				hero.applyEquipments(hero.equipments);
				hero.setPositionAndFace(160, 250, 4);
				hero.curMp = hero.totalMagic;
				GameScene.centerCamera();
				Phone.tick(2);
				int hp = boss.hp;
				Phone.press(keys[k]);
				Phone.tick(1);
				// The cost is taken on the first frame after the press: 30 for KEY_NUM7, 50 for
				// KEY_NUM9.
				assertEquals("weapon " + weapon + " key " + k, hero.totalMagic - (k == 0 ? 30 : 50), hero.curMp);
				Phone.tick(150);
				Attack[] attacks = k == 0 ? hero.leftBigSkills : hero.rightBigSkills;
				assertTrue("weapon " + weapon + " key " + k, attacks.length > 0);
				assertTrue("weapon " + weapon + " key " + k, allEnded(attacks));
				assertTrue("weapon " + weapon + " key " + k, boss.hp < hp);
			}
		}
	}

	@Test
	public void aSkillIsRefusedWithoutMagicOrWhileTheLastOnesAttacksLive() {
		// 29 is one below the 30 cost, so the press neither spends magic nor creates attacks.
		hero.curMp = 29;
		Phone.press(Canvas.KEY_NUM7);
		Phone.tick(5);
		assertEquals(29, hero.curMp);
		assertEquals(0, hero.leftBigSkills.length);

		hero.changeWeapon(2, 0);
		hero.curMp = hero.totalMagic;
		Phone.press(Canvas.KEY_NUM9);
		Phone.tick(48);
		assertEquals(1, hero.rightBigSkills.length);
		assertFalse(allEnded(hero.rightBigSkills));
		// While the earlier skill's attacks still live, this press costs nothing; once they have
		// ended, the next press takes another 50.
		Phone.press(Canvas.KEY_NUM9);
		Phone.tick(1);
		assertEquals(hero.totalMagic - 50, hero.curMp);
		Phone.tick(30);
		assertTrue(allEnded(hero.rightBigSkills));
		Phone.press(Canvas.KEY_NUM9);
		Phone.tick(1);
		assertEquals(hero.totalMagic - 100, hero.curMp);
	}

	@Test
	public void everyBossAttackKindHurtsTheHeroAndEnds() {
		int x = hero.getHitX();
		int[][] kinds = {
				// kind, id, x, y, variant
				{1, 52, x, 230, 0}, {16, 51, x, 230, 0}, {3, 40, x, 20, 0}, {5, 21, x, 320, 0},
				{4, 30, x, 120, 2}, {4, 31, x, 250, 0}, {4, 32, x, 250, 1}, {6, 50, x - 40, 250, 0}, {17, 33, x - 40, 215, 0}};
		for (int i = 0; i < kinds.length; i++) {
			hero.curHp = hero.totalLife;
			hero.invincibleTime = 0;
			hero.setPositionAndFace(160, 250, 4);
			Phone.tick(6);
			Attack attack = new Attack((byte) kinds[i][0], (byte) kinds[i][1], kinds[i][2], kinds[i][3], kinds[i][4], boss);
			attack.setDelay(2);
			int ticks = 0;
			// The 200-frame cap makes an attack that never ends fail the assertion instead of
			// hanging the test.
			while (attack.active && ticks++ < 200) {
				attack.update();
				hero.update();
			}
			assertFalse("kind " + kinds[i][0], attack.active);
			// Exactly one hit of 40 - totalDef is expected from each kind.
			assertEquals("kind " + kinds[i][0], hero.totalLife - (40 - hero.totalDef), hero.curHp);
		}
	}

	@Test
	public void theChargeAuraLoopsUntilItsEndPlaysFrozen() {
		Attack aura = new Attack((byte) 18, (byte) 60, 500, 140, 0, boss);
		for (int i = 0; i < 4; i++) {
			aura.update();
		}
		assertEquals(1, aura.phase);
		for (int i = 0; i < 20; i++) {
			aura.update();
		}
		// The aura reaches phase 1 within four updates and stays there for twenty more, so it
		// loops.
		assertEquals(1, aura.phase);
		aura.setVariant(2);
		for (int i = 0; i < 4; i++) {
			aura.update();
		}
		// Variant 2 alone does not end it; with frozen set as well it ends within four updates and
		// clears frozen.
		assertEquals(1, aura.phase);
		assertTrue(aura.active);
		aura.setVariant(2);
		aura.frozen = true;
		for (int i = 0; i < 4; i++) {
			aura.update();
		}
		assertFalse(aura.active);
		assertFalse(aura.frozen);
	}
}
