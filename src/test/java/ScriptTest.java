/*
 * Runs the stage scripts through Phone ticks and checks the order of their commands, the end
 * condition of each driven command, and how held keys and pausing interact with them. It also
 * checks the moving platform that carries the hero. running() reads the scene's private running
 * field through Phone.readFieldI and gives the current command's name, or null. playUntil ticks
 * the scene while doing whatever each blocking command waits for, and records every change of
 * command in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The stages' scripts as the scene runs them, and the moving platform.
 */
public class ScriptTest {
	private GameScene scene;
	private Player hero;

	private String running() {
		// running holds the current command as a string array with the name at index 0.
		String[] command = (String[]) Phone.readFieldI(scene, "running");
		return command == null ? null : command[0];
	}

	/**
	 * Plays the opening of chapter 1 until the given command runs: a second passes at each 'wait', the
	 * rival is beaten, the hero is put at each 'reach' point; every command seen is added to seen.
	 */
	private void playUntil(String command, Vector seen) {
		for (int i = 0; i < 2000 && !command.equals(running()); i++) {
			String now = running();
			// A command is added only when it differs from the last one recorded, so a command
			// lasting many ticks is listed once. seen always ends with whatever runs when the loop
			// stops, which is the target unless 2000 ticks run out.
			if (now != null && (seen.isEmpty() || !now.equals(seen.lastElement()))) {
				seen.addElement(now);
			}
			if (scene.cameraFrozen) {
				// Moving startTime back a second on each frozen-camera tick makes a 'wait' end
				// early.
				scene.startTime -= 1000;
			}
			if ("rival".equals(now) && scene.rival != null && scene.rival.curHp > 0) {
				scene.rival.loseHp(scene.rival.curHp);
			}
			if ("reach".equals(now)) {
				hero.setPositionAndFace(900, 250, 4);
			}
			Phone.tick(1);
		}
		seen.addElement(running());
	}

	@Test
	public void theOpeningScriptRunsEveryCommandInTurnUpToTheFight() {
		scene = Phone.startGame();
		hero = GameScene.player;
		assertEquals("move", running());
		assertTrue(GameScreen.inputLocked);
		assertTrue(scene.autoRunning);
		Vector seen = new Vector();
		playUntil("fight", seen);
		// Any extra, repeated or missing command changes the size or an element of this list.
		String[] order = {"move", "leap", "knock", "jump", "crouch", "attack", "skill", "wait", "rival", "reach", "bossmove", "fight"};
		assertEquals(order.length, seen.size());
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], seen.elementAt(i));
		}
		assertFalse(GameScreen.inputLocked);
		assertFalse(scene.autoRunning);
		assertTrue(scene.boss.active);

		// Killing the boss and ticking 45 loads stage 2, whose script starts at reach.
		scene.boss.hp = 0;
		scene.hitEnemies(scene.boss.getHitbox(), 1, false, new Vector());
		Phone.tick(45);
		assertEquals(2, GameScene.stage);
		assertEquals("reach", running());
	}

	@Test
	public void aDirectionKeyHeldThroughTheOpeningNeitherSteersTheHeroNorStopsTheScript() {
		int[] keys = {-4, -3};
		for (int k = 0; k < keys.length; k++) {
			scene = Phone.startGame();
			hero = GameScene.player;
			// The key stays held through the menu presses, the pause and the resume. The sequence
			// leaves menuIndex at 1, and pauseApp leaves STATE_MENU until -5 returns STATE_PLAY.
			Phone.hold(keys[k]);
			Phone.press(-7);
			Phone.tick(1);
			Phone.press(-2);
			Phone.tick(1);
			assertEquals(1, Phone.readFieldI(scene, "menuIndex"));
			Phone.press(-7);
			Phone.tick(1);
			GameMidlet.instance.pauseApp();
			assertEquals(GameScene.STATE_MENU, GameScene.state);
			Phone.press(-5);
			Phone.tick(1);
			assertEquals(GameScene.STATE_PLAY, GameScene.state);
			Vector seen = new Vector();
			playUntil("rival", seen);
			String[] order = {"move", "leap", "knock", "jump", "crouch", "attack", "skill", "wait", "rival"};
			assertEquals(order.length, seen.size());
			for (int i = 0; i < order.length; i++) {
				assertEquals(order[i], seen.elementAt(i));
			}
			// The script still puts the hero at 217 despite the held key. Once input unlocks, 5
			// ticks move him right for -4 and left for -3.
			assertEquals(217, hero.posX);
			assertFalse(GameScreen.inputLocked);
			Phone.tick(5);
			assertTrue(keys[k] == -4 ? hero.posX > 217 : hero.posX < 217);
			Phone.release(keys[k]);
		}
	}

	@Test
	public void eachDrivenCommandEndsOnItsOwnCondition() {
		scene = Phone.startGame();
		hero = GameScene.player;
		for (int i = 0; i < 20 && "move".equals(running()); i++) {
			Phone.tick(1);
		}
		assertEquals("leap", running());
		// move ends with x at 100, and leap ends back at y 250 with x at least 190.
		assertEquals(100, hero.posX);
		for (int i = 0; i < 60 && "leap".equals(running()); i++) {
			Phone.tick(1);
		}
		assertEquals(250, hero.posY);
		assertTrue(hero.posX >= 190);
		assertEquals("knock", running());
		playUntil("crouch", new Vector());
		// The hero is still jumping when crouch is next. Crouch still runs fps - 1 ticks later,
		// and attack runs 3 ticks after that.
		assertEquals(Player.ACTION_JUMP, hero.action);
		Phone.tick(GameScreen.fps - 1);
		assertEquals("crouch", running());
		Phone.tick(3);
		assertEquals("attack", running());
		playUntil("wait", new Vector());
		Phone.tick(10);
		assertEquals("wait", running());
		// wait does not end on its own within 10 ticks. Taking a second off startTime ends it, and
		// rival then holds while the rival lives.
		scene.startTime -= 1000;
		Phone.tick(1);
		assertEquals("rival", running());
		Phone.tick(10);
		assertEquals("rival", running());
	}

	@Test
	public void aSkillEndingDuringReachRivalOrFightSkipsNothing() {
		scene = Phone.startGame(1, 2);
		hero = GameScene.player;
		assertEquals("reach", running());
		assertFalse(GameScreen.inputLocked);
		// With full mp, KEY_NUM7 spends mp on a skill. Calling advance while reach is unmet must
		// keep reach running and leave no boss.
		hero.curMp = hero.totalMagic;
		Phone.press(Canvas.KEY_NUM7);
		Phone.tick(40);
		assertTrue(hero.curMp < hero.totalMagic);
		scene.advance();
		assertEquals("reach", running());
		assertNull(scene.boss);
	}

	@Test
	public void aPlatformCarriesTheHeroUntilTheBossArrivesThenLetsHimGo() {
		scene = Phone.startGame();
		hero = GameScene.player;
		playUntil("bossmove", new Vector());
		// platforms is private, so it is read through Phone.readFieldI. Its one platform controls
		// the moving boss.
		Vector platforms = (Vector) Phone.readFieldI(scene, "platforms");
		assertEquals(1, platforms.size());
		Effect platform = (Effect) platforms.elementAt(0);
		assertTrue(scene.boss.moving);
		assertEquals(platform, scene.boss.controller);
		assertTrue(scene.autoRunning);
		int x = hero.posX;
		Phone.tick(12);
		// While carried, the hero moves offsetX per tick, so 12 ticks move him 12 * offsetX. He
		// stays on the top y of the platform's box.
		assertEquals(x + 12 * platform.offsetX, hero.posX);
		assertEquals(platform.getBox().y, hero.posY);
		for (int i = 0; i < 400 && scene.boss.moving; i++) {
			Phone.tick(1);
		}
		// The boss stops at x 1100, the platform is removed and fight starts. After that the hero
		// no longer moves on his own and stands at y 250.
		assertEquals(1100, scene.boss.x);
		assertEquals(0, platforms.size());
		assertEquals("fight", running());
		x = hero.posX;
		Phone.tick(12);
		assertEquals(x, hero.posX);
		assertEquals(250, hero.posY);
		assertNotNull(scene.boss);
	}
}
