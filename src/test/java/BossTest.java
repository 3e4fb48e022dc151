/*
 * Drives whole stages through Phone.startGame and Phone.tick and checks each chapter's boss fight,
 * the rival, the arena bound, the attribute boost and respawning. reachBoss is the shared entry
 * point: it starts a stage, places the hero near the map's right end and ticks until the scene has
 * an active boss, beating any rival on the way. fights and handsAndMagicReachAStillHeroFacingLeft
 * build on it. reachBoss sets the scene and hero fields, or a test sets them directly, and later
 * checks read them, so a test must set them first. Long loops refill the hero's hp every tick so
 * that he never dies mid-check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The six bosses, the computer rival and the progress through the chapters, as the stages' scripts start them.
 */
public class BossTest {
	private GameScene scene;
	private Player hero;

	/** Plays the chapter's stage up to its boss: walks to the 'reach' point, or beats the rival. */
	private BossSprite reachBoss(int chapter, int stage) {
		scene = Phone.startGame(chapter, stage);
		hero = GameScene.player;
		// Placing him 120 short of the map's right edge, facing 3, meets the stage's 'reach'
		// point. If the boss never arrives, the 200-tick cap turns that into the assertNotNull
		// failure below.
		hero.setPositionAndFace(GameScene.map.width - 120, 250, 3);
		for (int i = 0; i < 200 && scene.boss == null; i++) {
			// Draining the rival's hp lets the script move on toward the boss.
			if (scene.rival != null && scene.rival.curHp > 0) {
				scene.rival.loseHp(scene.rival.curHp);
			}
			Phone.tick(1);
		}
		assertNotNull(scene.boss);
		assertTrue(scene.boss.active);
		return scene.boss;
	}

	/** The boss moves and hurts the hero; a hit that takes the last of its hp brings it down, it drops souls and exp, and the next stage loads. */
	private void fights(int chapter, int stage, int type, int nextChapter) {
		BossSprite boss = reachBoss(chapter, stage);
		assertEquals(type, boss.type);
		int x = boss.x;
		int y = boss.y;
		int pose = boss.pose;
		// Summing both hands' x gives one number that changes when either hand moves. It is 0 for
		// a boss with no left hand.
		int handX = boss.leftHand == null ? 0 : boss.leftHand.x + boss.rightHand.x;
		int damage = hero.totalDamage;
		boolean moved = false;
		// The loop runs until the boss has both moved (x, y, pose or hands) and added to the
		// hero's totalDamage, for at most 3000 ticks.
		for (int i = 0; i < 3000 && !(moved && hero.totalDamage > damage); i++) {
			hero.curHp = hero.totalLife;
			Phone.tick(1);
			moved |= boss.x != x || boss.y != y || boss.pose != pose
					|| boss.leftHand != null && boss.leftHand.x + boss.rightHand.x != handX;
		}
		assertTrue(moved);
		assertTrue(hero.totalDamage > damage);

		int souls = hero.purpleSoulTotal;
		// Level and exp are folded into one number so that a level-up still counts as a gain. For
		// example, level 3 with 500 exp gives 300500, and level 4 with 0 exp gives 400000.
		int exp = hero.level * 100000 + hero.curExp;
		// With hp at 10, the 10-damage hit must be the killing blow, and hitEnemies must report
		// exactly one enemy hit.
		boss.hp = 10;
		assertEquals(1, scene.hitEnemies(boss.getHitbox(), 10, false, new Vector()));
		assertTrue(boss.dead);
		// The drop is 25 souls per unit of boss.count.
		assertEquals(souls + boss.count * 25, hero.purpleSoulTotal);
		assertTrue(hero.level * 100000 + hero.curExp > exp);
		// 45 ticks let the death play out and the next stage load.
		Phone.tick(45);
		assertEquals(nextChapter, GameScene.chapter);
	}

	@Test
	public void chapterOnesBossType1() {
		fights(1, 2, 1, 2);
	}

	@Test
	public void chapterTwosBossType2() {
		fights(2, 1, 2, 3);
	}

	@Test
	public void chapterThreesBossType3() {
		fights(3, 1, 3, 4);
	}

	@Test
	public void chapterFoursBossType4() {
		fights(4, 1, 4, 5);
	}

	@Test
	public void chapterFivesBossType6WithHandsAndMagic() {
		fights(5, 1, 6, 6);
	}

	@Test
	public void chapterSixsBossType7WithHandsAndMagicThenTheGameStartsAgain() {
		// After chapter six the game goes back to chapter 1, stage 1, in the text state.
		fights(6, 1, 7, 1);
		assertEquals(1, GameScene.stage);
		assertEquals(GameScene.STATE_TEXT, GameScene.state);
	}

	/** Standing facing left below the boss (put back there after each knock): a hand's grab and the clap hurt him, and a magic ball takes the boss's attack less his defence. */
	private void handsAndMagicReachAStillHeroFacingLeft(int chapter) {
		BossSprite boss = reachBoss(chapter, 1);
		boolean grabbed = false;
		boolean clapped = false;
		boolean magic = false;
		for (int i = 0; i < 3000 && !(grabbed && clapped && magic); i++) {
			hero.curHp = hero.totalLife;
			// Only a standing hero is moved back, so a knock or hurt action plays out first. homeX
			// - 40 puts him just left of the boss's home.
			if (hero.action == Player.ACTION_STAND) {
				hero.setPositionAndFace(boss.homeX - 40, 250, 3);
			}
			// This records which parts were active before the tick. A part that was active and is
			// gone after a tick that did damage counts as the magic ball that hit.
			boolean[] flying = new boolean[boss.parts.length];
			for (int k = 0; k < flying.length; k++) {
				flying[k] = boss.parts[k].active;
			}
			int damage = hero.totalDamage;
			Phone.tick(1);
			damage = hero.totalDamage - damage;
			boolean ball = false;
			for (int k = 0; k < flying.length; k++) {
				ball |= flying[k] && !boss.parts[k].active;
			}
			if (damage > 0 && ball) {
				// A ball deals exactly attackPower less totalDef, so attackPower 40 against def 15
				// gives 25.
				assertEquals(boss.attackPower - hero.totalDef, damage);
				magic = true;
			} else if (damage > 0 && (boss.leftHand.slideDone || boss.rightHand.slideDone)) {
				clapped = true;
			} else if (damage > 0) {
				grabbed |= DrawUtil.intersects(boss.leftHand.getHitBox(), hero.getBodyBox())
						|| DrawUtil.intersects(boss.rightHand.getHitBox(), hero.getBodyBox());
			}
		}
		assertTrue(hero.facingLeft);
		assertTrue(grabbed);
		assertTrue(clapped);
		assertTrue(magic);
	}

	@Test
	public void chapterFivesHandsAndMagicReachAStillHeroFacingLeft() {
		handsAndMagicReachAStillHeroFacingLeft(5);
	}

	@Test
	public void chapterSixsHandsAndMagicReachAStillHeroFacingLeft() {
		handsAndMagicReachAStillHeroFacingLeft(6);
	}

	/** A hand's strike that only moves sideways, with the same start and end height, hurts the hero in its way. */
	@Test
	public void aHandsSidewaysStrikeHurtsTheHeroInItsWay() {
		BossSprite boss = reachBoss(5, 1);
		hero.setPositionAndFace(boss.homeX - 40, 250, 3);
		Phone.tick(2);
		int life = hero.curHp;
		// The hand goes from 100 left of the hero to 60 right of him at his own y, so only its x
		// changes. update is called directly, without ticking the scene, at most 40 times.
		boss.leftHand.setTargetAndEnd(hero.posX - 100, hero.posY, hero.posX + 60, hero.posY);
		for (int i = 0; i < 40 && hero.curHp == life; i++) {
			boss.leftHand.update();
		}
		assertTrue(hero.curHp < life);
	}

	/** Sent walking up to a hero who stands right beside it, the first boss stops there and goes back to choosing its attacks. */
	@Test
	public void theFirstBossWalkingUpToAHeroBesideItStopsThere() {
		BossSprite boss = reachBoss(1, 2);
		// Putting the hero at the centre x of the boss's hitbox leaves the walk no distance to
		// cover.
		hero.setPositionAndFace(boss.getHitbox().getCenterX(), boss.y, 3);
		// Pose 1 and nextAction 1 start the walk, and pose 0 within 40 ticks shows it stopped.
		boss.pose = 1;
		BossSprite.nextAction = 1;
		for (int i = 0; i < 40 && boss.pose == 1; i++) {
			hero.curHp = hero.totalLife;
			Phone.tick(1);
		}
		assertEquals(0, boss.pose);
	}

	@Test
	public void theRivalWalksUpAttacksInTurnsAndDropsItsSoulsOnce() {
		scene = Phone.startGame(2);
		hero = GameScene.player;
		hero.setPositionAndFace(600, 250, 4);
		Phone.tick(2);
		Player rival = scene.rival;
		assertNotNull(rival);
		// The gap is measured after 2 ticks, so a rival that walks up makes it shrink.
		int gap = rival.posX - hero.posX;
		boolean attacked = false;
		for (int i = 0; i < 200 && !attacked; i++) {
			hero.curHp = hero.totalLife;
			Phone.tick(1);
			// Any action at or above ACTION_CIRCLE counts as an attack.
			attacked = rival.action >= Player.ACTION_CIRCLE;
		}
		assertTrue(attacked);
		assertTrue(rival.posX - hero.posX < gap);
		for (int i = 0; i < 40; i++) {
			hero.curHp = hero.totalLife;
			Phone.tick(1);
		}
		assertTrue(hero.totalDamage > 0);

		int life = rival.curHp;
		assertEquals(1, scene.hitEnemies(rival.getBodyBox(), 30, false, new Vector()));
		// A 30-damage hit costs the rival 30 less its totalDef.
		assertEquals(life - (30 - rival.totalDef), rival.curHp);
		int souls = hero.purpleSoulTotal;
		// Killing the rival drops 3 * 25 = 75 souls and brings the boss in. Hitting the dead rival
		// again drops nothing more.
		rival.loseHp(rival.curHp);
		assertEquals(souls + 3 * 25, hero.purpleSoulTotal);
		assertNotNull(scene.boss);
		assertTrue(scene.boss.active);
		rival.loseHp(10);
		assertEquals(souls + 3 * 25, hero.purpleSoulTotal);
		// 40 ticks later the scene has cleared its rival field.
		Phone.tick(40);
		assertEquals(null, scene.rival);
	}

	@Test
	public void theArenaHoldsTheHeroAndCameraRightOfItsBound() {
		reachBoss(3, 1);
		// Reaching the boss sets cursor to map width minus screen width, which is the arena's left
		// bound.
		assertTrue(scene.dirty);
		assertEquals(GameScene.map.width - GameScreen.screenWidth, scene.cursor);
		// With key -3 held for 60 ticks, the hero stays at least 10 right of the bound and the
		// camera no further left than it.
		Phone.hold(-3);
		Phone.tick(60);
		Phone.release(-3);
		assertTrue(hero.posX >= scene.cursor + 10);
		assertTrue(GameScene.cameraX >= scene.cursor);
	}

	@Test
	public void theAttributeBoostEndsAfterItsStages() {
		reachBoss(1, 2);
		// With doubleStats on and timer 2, totalAtk reads 60 + 30. Each boss kill counts one stage
		// down, so the boost still holds after the first kill and is off after the second. Then
		// atk is 50, plus 5 per level above 1, plus 10.
		Player.doubleStats = true;
		Player.timer = 2;
		hero.applyEquipments(hero.equipments);
		assertEquals(60 + 30, hero.totalAtk);
		for (int stage = 0; stage < 2; stage++) {
			scene.boss.hp = 0;
			scene.hitEnemies(scene.boss.getHitbox(), 1, false, new Vector());
			Phone.tick(45);
			assertEquals(stage == 0, Player.doubleStats);
			hero.setPositionAndFace(GameScene.map.width - 120, 250, 3);
			for (int i = 0; i < 200 && (scene.boss == null || !scene.boss.active); i++) {
				if (scene.rival != null && scene.rival.curHp > 0) {
					scene.rival.loseHp(scene.rival.curHp);
				}
				Phone.tick(1);
			}
		}
		assertEquals(50 + (hero.level - 1) * 5 + 10, hero.totalAtk);
	}

	@Test
	public void type90ReflectsTheHitOntoTheHero() {
		BossSprite boss = reachBoss(3, 1);
		// With type 90, takeDamage leaves the boss's hp unchanged and takes 50 less totalDef from
		// the hero instead.
		boss.type = 90;
		int hp = boss.hp;
		int life = hero.curHp;
		boss.takeDamage(hero, 50, false, false, false);
		assertEquals(hp, boss.hp);
		assertEquals(life - (50 - hero.totalDef), hero.curHp);
	}

	@Test
	public void inChapterSixTheHeroRespawnsAtTheArenasLeftEdge() {
		reachBoss(6, 1);
		hero.loseHp(hero.curHp);
		Phone.tick(30);
		Phone.press(-6);
		Phone.tick(1);
		// After death, 30 ticks and a press of -6, he is back with hp at cursor + 46 if facing
		// left, or cursor + 26 otherwise.
		assertEquals(scene.cursor + (hero.facingLeft ? 46 : 26), hero.posX);
		assertFalse(hero.curHp <= 0);
	}
}
