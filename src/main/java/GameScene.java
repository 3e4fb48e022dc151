/*
 * Holds and drives one play session. loadStage reads a chapter and stage file into map boxes,
 * items and a command script. runScript then carries out commands one at a time and stops on any
 * command that must wait for advance(), a reach position, a rival or the boss. update dispatches
 * on the static state: in play it runs the hero, rival, boss, items, effects, platforms,
 * particles, melee hits and camera, while the menu, shop, text, death and prompt states read keys
 * and change state. paint draws the world in camera space, then the HUD and the overlay for the
 * current state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏世界：关卡地图、英雄、电脑对手、首领、道具、特效、关卡脚本、镜头、界面和菜单。
 */
public final class GameScene {
	public static final byte STATE_PLAY = 0;
	public static final byte STATE_MENU = 1;
	public static final byte STATE_TEXT = 2;
	public static final byte STATE_DEAD = 3;
	public static final byte STATE_SHOP = 4;
	/**
	 * Matches the value set by showPrompt.
	 */
	public static final byte STATE_PROMPT = 12;

	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_FIRE = 16;
	private static final int KEY_LEFT_SOFT = 32;
	private static final int KEY_RIGHT_SOFT = 64;
	/**
	 * Has every bit set, so any key advances a text page.
	 */
	private static final int KEY_ANY = 0x7FFFFFFF;

	/**
	 * 由 advance() 推进的脚本命令；其余命令（rival、reach、fight）由各自的条件结束
	 */
	private static final String DRIVEN = " move jump leap knock crouch attack skill wait bossmove ";
	/**
	 * Indexed by Attack kind; a null entry leaves no animation at that kind in Attack.types.
	 */
	private static final String[] ATTACK_FILES = {"/attack/fireball.ani", "/attack/ring.ani", "/attack/wave.ani",
			"/attack/star.ani", "/attack/strike.ani", "/attack/pillar.ani", "/attack/sweep.ani", "/attack/shot.ani",
			null, null, null, null, null, null, null, null, "/attack/strike.ani", "/attack/sweep.ani", "/attack/aura.ani"};
	private static final String[] ITEM_FILES = {"/item/soul.ani", null, "/item/gate.ani", "/item/spring.ani", "/item/buff.ani"};
	private static final String[] MENU = {"继续游戏", "商城", "帮助", "关于", "退出游戏"};
	private static final String[] SHOP = {"经验翻倍", "紫魂翻倍", "属性加成", "提升两级", "三个魔石", "原地复活", "开启完整游戏", "战甲满级"};
	/**
	 * Indexed by map box kind 0 to 4; paint colors kind 14 separately.
	 */
	private static final int[] BOX_COLORS = {0, 0x806040, 0xB08850, 0x708050, 0x708050};

	public static GameScene instance;
	public static Player player;
	public static Pet map;
	public static int cameraX;
	public static int cameraY;
	public static int chapter = 1;
	public static int stage = 1;
	public static byte state;
	public static Vector particles = new Vector();
	public static Image digitImage2;
	public static Image bgImage;
	public static Image[] buttonImages;
	public static Image levelUpImage;
	public static String removedItemLabel = "";
	public static String aboutText;
	public static String helpOperate;
	public static String helpProp;
	public static String helpQH;
	/**
	 * 大技能蓄力的倒数，为 0 时技能放出
	 */
	public static int canvasHeight;
	public static boolean paused;

	/**
	 * 首领场地的左边界；dirty 时英雄和镜头不能越过它
	 */
	public int cursor;
	public boolean dirty;
	public long comboStartTime;
	/**
	 * 脚本让英雄放大技能
	 */
	public boolean active;
	public boolean cameraFrozen;
	public long startTime;
	/**
	 * 脚本等待的秒数
	 */
	public int offsetX;
	public Vector mainTab;
	public boolean autoRunning;

	BossSprite boss;
	Player rival;
	private int bossMaxHp;
	/**
	 * Every map box, used for drawing; loadStage passes side and ground subsets to
	 * Player.setHitBoxes.
	 */
	private Vector mapBoxes = new Vector();
	private Vector items = new Vector();
	private Vector platforms = new Vector();
	private Animation2[] itemSprites = new Animation2[ITEM_FILES.length];
	private Vector tab;
	private int line;
	private String[] running;
	/**
	 * Hero action from the previous frame; -1 makes the first comparison differ, so the hit list
	 * starts empty.
	 */
	private int meleeAction = -1;
	private final Vector meleeHits = new Vector();
	private int rivalAction = -1;
	private final Vector rivalHits = new Vector();
	/**
	 * Frames the rival waits before moving toward the hero again.
	 */
	private int rivalRest;
	private int clearTimer;
	private short lastComboLevel;
	private Vector pages = new Vector();
	private int page;
	/**
	 * State restored after the last text page.
	 */
	private byte textReturn;
	/**
	 * State to return to when a purchase prompt is cancelled; revive also checks it to see whether
	 * the hero is dead.
	 */
	private byte purchaseState;
	private String promptText;
	private int menuIndex;

	public GameScene() {
		instance = this;
		state = STATE_PLAY;
		paused = false;
		canvasHeight = 0;
		particles.removeAllElements();
		digitImage2 = DrawUtil.loadImage("/ui/digit0.png");
		bgImage = DrawUtil.loadImage("/ui/digit1.png");
		buttonImages = new Image[]{DrawUtil.loadImage("/ui/crit0.png"), DrawUtil.loadImage("/ui/crit1.png"), DrawUtil.loadImage("/ui/crit2.png")};
		levelUpImage = DrawUtil.loadImage("/ui/levelup.png");
		// Attack animations are static and load once per run, while item sprites load again for
		// each new scene.
		if (Attack.types == null) {
			Attack.types = new Animation2[ATTACK_FILES.length];
			for (int i = 0; i < ATTACK_FILES.length; i++) {
				if (ATTACK_FILES[i] != null) {
					Attack.types[i] = new Animation2(ATTACK_FILES[i]);
				}
			}
		}
		for (int i = 0; i < ITEM_FILES.length; i++) {
			if (ITEM_FILES[i] != null) {
				itemSprites[i] = new Animation2(ITEM_FILES[i]);
			}
		}
		player = Player.getInstance(this, false);
		// Equipment and empty skill arrays must exist before the skill level lookup and before
		// EffectFactory grows the arrays.
		player.equipments = loadItems();
		player.leftBigSkills = new Attack[0];
		player.rightBigSkills = new Attack[0];
		player.setLevel(1);
		SaveManager.getInstance();
		// Requires items.txt to hold an item whose type equals the current weapon type; that
		// item's first attribute carries the skill level.
		player.skillLevel = ((ScoreItem) findTabByType(player.weaponType).attributes.elementAt(0)).level;
		// Comes last because loading places the hero and runs the script, which needs the player
		// fully set up.
		loadStage();
	}

	// ------------------------------------------------------------------ 数据

	private static int number(String[] tokens, int index) {
		return Integer.parseInt(tokens[index]);
	}

	/**
	 * 五件装备：每行 "类型 技能等级 属性类型:数值 ..."
	 */
	private static Vector loadItems() {
		Vector equipments = new Vector();
		Vector lines = DrawUtil.readLines("/data/items.txt");
		for (int i = 0; i < lines.size(); i++) {
			String[] tokens = (String[]) lines.elementAt(i);
			Item2 item = new Item2();
			item.type = (byte) number(tokens, 0);
			// Words from index 2 on are type:value pairs. For "0 3 1:20 2:5" the result is item
			// type 0 with attribute 1 = 20 at level 3 and attribute 2 = 5.
			for (int j = 2; j < tokens.length; j++) {
				int colon = tokens[j].indexOf(':');
				ScoreItem attr = new ScoreItem();
				attr.type = (byte) Integer.parseInt(tokens[j].substring(0, colon));
				attr.value = Integer.parseInt(tokens[j].substring(colon + 1));
				if (j == 2) {
					attr.level = (byte) number(tokens, 1);
				}
				item.attributes.addElement(attr);
			}
			equipments.addElement(item);
		}
		return equipments;
	}

	/**
	 * 读关卡文件：地图大小、地图块、起点、道具和脚本。
	 */
	private void loadStage() {
		// For example, chapter 2 stage 1 reads /stage/2_1.txt.
		Vector lines = DrawUtil.readLines("/stage/" + chapter + "_" + stage + ".txt");
		Vector side = new Vector();
		Vector ground = new Vector();
		mapBoxes.removeAllElements();
		items.removeAllElements();
		platforms.removeAllElements();
		mainTab = new Vector();
		boolean script = false;
		for (int i = 0; i < lines.size(); i++) {
			String[] t = (String[]) lines.elementAt(i);
			// Every line after the script line is stored unparsed, so the script section must end
			// the file.
			if (script) {
				mainTab.addElement(t);
			} else if (t[0].equals("size")) {
				map = new Pet(0, 0, number(t, 1), number(t, 2));
			} else if (t[0].equals("box")) {
				Pet box = new Pet(number(t, 2), number(t, 3), number(t, 4), number(t, 5));
				box.kind = number(t, 1);
				mapBoxes.addElement(box);
				// Side boxes are kinds 1, 4 and 14, ground boxes kinds 1 to 4, so kinds 1 and 4
				// are in both lists.
				if (box.kind == 1 || box.kind == 4 || box.kind == 14) {
					side.addElement(box);
				}
				if (box.kind >= 1 && box.kind <= 4) {
					ground.addElement(box);
				}
			} else if (t[0].equals("start")) {
				player.setPositionAndFace(number(t, 1), number(t, 2), 4);
			} else if (t[0].equals("item")) {
				int kind = number(t, 1);
				Animation item = new Animation(number(t, 2), kind);
				item.setSprite(itemSprites[kind]);
				item.setPosition(number(t, 2), number(t, 3));
				if (kind == 2) {
					item.setTarget(number(t, 4), number(t, 5));
				} else if (t.length > 4) {
					item.effectId = number(t, 4);
					// removedItemLabel lists "@bonusN&" markers, and an item whose marker is
					// already listed is not added.
					if (removedItemLabel.indexOf("@bonus" + item.effectId + "&") != -1) {
						continue;
					}
				}
				items.addElement(item);
			} else if (t[0].equals("script")) {
				script = true;
			}
		}
		Pet[] sideBoxes = new Pet[side.size()];
		side.copyInto(sideBoxes);
		Pet[] groundBoxes = new Pet[ground.size()];
		ground.copyInto(groundBoxes);
		Player.setHitBoxes(new Pet[][]{sideBoxes, groundBoxes});
		boss = null;
		rival = null;
		dirty = false;
		cursor = 0;
		clearTimer = 0;
		active = false;
		cameraFrozen = false;
		GameScreen.inputLocked = false;
		player.leftBigSkills = new Attack[0];
		player.rightBigSkills = new Attack[0];
		player.setControllerActive(false);
		particles.removeAllElements();
		// Restarts the script at its first command before running it.
		line = 0;
		refreshTab(mainTab);
		runScript();
		centerCamera();
	}

	// ------------------------------------------------------------------ 脚本

	public final void refreshTab(Vector tab) {
		this.tab = tab;
	}

	/**
	 * 正在运行的命令由 advance() 结束时（英雄的脚本动作、skill、wait、bossmove）才执行下一条命令。
	 */
	public final void advance() {
		// Calls made while no command is running, or while a rival, reach or fight command waits,
		// do nothing.
		if (running != null && DRIVEN.indexOf(" " + running[0] + " ") != -1) {
			runScript();
		}
	}

	private void runScript() {
		while (tab != null && line < tab.size()) {
			// line has already moved past the command, so a command that waits resumes at the next
			// one.
			String[] c = (String[]) tab.elementAt(line++);
			String name = c[0];
			running = c;
			// place, ride and boss finish at once and continue the loop; every other command
			// returns after it starts.
			autoRunning = true;
			if (name.equals("place")) {
				player.setPositionAndFace(number(c, 1), number(c, 2), number(c, 3));
				continue;
			} else if (name.equals("ride")) {
				// The platform is 80 wide, centred on the hero's x, with its top at the hero's y.
				Pet box = new Pet(player.posX - 40, player.posY, 80, 10);
				box.kind = 1;
				Effect platform = new Effect(box, number(c, 1), number(c, 2));
				platforms.addElement(platform);
				player.setController(platform);
				continue;
			} else if (name.equals("boss")) {
				startBoss(chapter);
				continue;
			} else if (name.equals("move")) {
				player.setAutoMove(false, number(c, 1), number(c, 2));
			} else if (name.equals("jump")) {
				player.setAutoAttack(false, number(c, 1));
			} else if (name.equals("leap")) {
				player.setForcedAction(number(c, 1), number(c, 2), number(c, 3), number(c, 4));
			} else if (name.equals("knock")) {
				player.triggerAction(number(c, 1));
			} else if (name.equals("crouch")) {
				player.setTimedFlag(true, number(c, 1));
			} else if (name.equals("attack")) {
				player.startTimedAction(number(c, 1));
			} else if (name.equals("skill")) {
				GameScreen.inputLocked = true;
				active = true;
				if (c[1].equals("left")) {
					player.useLeftBigSkill();
				} else {
					player.useRightBigSkill();
				}
			} else if (name.equals("wait")) {
				GameScreen.inputLocked = true;
				cameraFrozen = true;
				startTime = System.currentTimeMillis();
				offsetX = number(c, 1);
			} else if (name.equals("bossmove")) {
				GameScreen.inputLocked = true;
				boss.moving = true;
				boss.targetX = number(c, 1);
				boss.targetY = number(c, 2);
				// The boss rides the most recently added platform, if there is one.
				boss.controller = platforms.isEmpty() ? null : (Effect) platforms.lastElement();
			} else {
				// rival、reach、fight：玩家自己操作，直到各自的条件满足
				autoRunning = false;
				GameScreen.inputLocked = false;
				if (name.equals("rival")) {
					spawnRival(number(c, 1), number(c, 2));
				} else if (name.equals("fight")) {
					boss.active = true;
				}
			}
			return;
		}
		// The script has run out: nothing is pending and input is unlocked.
		running = null;
		autoRunning = false;
		GameScreen.inputLocked = false;
	}

	private void spawnRival(int x, int y) {
		rival = new Player(this, true);
		rival.setInputBlocked(true);
		rival.equipments = loadItems();
		rival.leftBigSkills = new Attack[0];
		rival.rightBigSkills = new Attack[0];
		rival.setLevel(player.level);
		// The rival uses the hero's level and equipment file, with a fixed soul drop and
		// experience reward.
		rival.soulDropNum = 3;
		rival.expReward = 60;
		rival.setPositionAndFace(x, y, 3);
		rivalRest = 20;
	}

	/**
	 * 电脑对手的一轮攻击结束，休息一会儿再接近英雄。
	 */
	public final void advanceTab(Player computer) {
		rivalRest = 20;
	}

	/**
	 * 按首领表放出本章首领（已有则不再放），锁住场地，脚本在等对手时继续。
	 */
	public final void startBoss(int chapter) {
		if (boss == null) {
			Vector table = DrawUtil.readLines("/data/boss.txt");
			for (int i = 0; i < table.size(); i++) {
				String[] t = (String[]) table.elementAt(i);
				// Rows for other chapters are skipped. If several rows match, each builds a new
				// boss and the last one stays.
				if (number(t, 0) != chapter) {
					continue;
				}
				// Must be set before the constructor runs, because Actor's attackPower initializer
				// copies this value.
				Actor.nextAttackPower = number(t, 4);
				// Columns: 2 is the Actor.animFiles index, 3 hp, 4 attack, 5 soul count, 6
				// experience, 7 pose, and 1, 8 and 9 go to the constructor. The columns from 10 on
				// become actionWeights.
				boss = new BossSprite(this, number(t, 1), 0, number(t, 8), number(t, 9));
				boss.setAnimation(new Animation2(Actor.animFiles[number(t, 2)]));
				boss.hp = number(t, 3);
				boss.count = number(t, 5);
				boss.expGain = number(t, 6);
				boss.pose = number(t, 7);
				boss.homeX = boss.x;
				boss.homeY = boss.y;
				bossMaxHp = boss.hp;
				BossSprite.actionWeights = new byte[t.length - 10];
				for (int j = 10; j < t.length; j++) {
					BossSprite.actionWeights[j - 10] = (byte) number(t, j);
				}
			}
		}
		// Fixes the arena's left edge where the camera would currently aim.
		cursor = cameraTargetX();
		dirty = true;
		if (running != null && running[0].equals("rival")) {
			runScript();
		}
	}

	/**
	 * 移走平台并放下站在上面的英雄。
	 */
	public final void release(Effect platform) {
		platforms.removeElement(platform);
		player.setControllerActive(false);
	}

	// ------------------------------------------------------------------ 每帧

	public final void update() {
		switch (state) {
			case STATE_PLAY:
				updatePlay();
				break;
			case STATE_MENU:
				updateMenu();
				break;
			case STATE_SHOP:
				updateShop();
				break;
			case STATE_TEXT:
				// Each key press turns a page; pressing past the last page returns to textReturn.
				if (GameScreen.isPressed(KEY_ANY, true, false) && ++page >= pages.size()) {
					state = textReturn;
				}
				break;
			case STATE_DEAD:
				if (GameScreen.isPressed(KEY_LEFT_SOFT, true, false)) {
					purchaseState = STATE_DEAD;
					revive();
				} else if (GameScreen.isPressed(KEY_RIGHT_SOFT, true, false)) {
					// Restarting respawns the hero and reloads the current stage from its file.
					player.respawn();
					state = STATE_PLAY;
					loadStage();
				}
				break;
			case STATE_PROMPT:
				if (GameScreen.isPressed(KEY_LEFT_SOFT | KEY_FIRE, true, false)) {
					confirmPurchase();
				} else if (GameScreen.isPressed(KEY_RIGHT_SOFT, true, false)) {
					// Cancelling clears every pending purchase flag so that confirmPurchase cannot
					// retry an old choice.
					SpecialEffects.expDoubled = false;
					SpecialEffects.soulDoubled = false;
					SpecialEffects.attrBoosted = false;
					SpecialEffects.levelBoosted = false;
					SpecialEffects.magicStoneGiven = false;
					SpecialEffects.fullGameUnlocked = false;
					SpecialEffects.permanentMaxGiven = false;
					SpecialEffects.sendCount = 0;
					SpecialEffects.sendInProgress = false;
					state = purchaseState;
				}
				break;
			default:
				break;
		}
	}

	private void updatePlay() {
		if (GameScreen.isPressed(KEY_RIGHT_SOFT, true, false)) {
			openMenu();
			return;
		}
		// Key code 128 cycles through weapons 0 to 3 (3 wraps to 0), only while the hero's action
		// is below ACTION_ATTACK.
		if (GameScreen.isPressed(128, true, player.inputBlocked) && player.action < Player.ACTION_ATTACK) {
			int next = (player.weaponType + 1) % 4;
			player.changeWeapon(next, 0);
			player.skillLevel = ((ScoreItem) findTabByType(next).attributes.elementAt(0)).level;
			player.applyEquipments(player.equipments);
		}
		player.update();
		if (rival != null) {
			updateRival();
		}
		if (boss != null) {
			boss.update();
			if (boss.active && !boss.dead) {
				// 带第二个盒子的首领帧是攻击帧
				Pet strike = Animation2.createAltSprite(boss.animation, boss.pose, boss.frameIndex, boss.facingRight);
				strike.translate(boss.x, boss.y);
				if (strike.width > 0 && player.isActable() && DrawUtil.intersects(strike, player.getBodyBox())) {
					// Knocks the hero away from the boss's side.
					player.startStunnedBy(15, 3, boss.x < player.posX ? 1 : -1);
					player.takeDamage(boss.attackPower);
				}
			}
		}
		for (int i = 0; i < items.size(); i++) {
			Animation item = (Animation) items.elementAt(i);
			if (item.visible) {
				item.nextFrame();
				// A visible item is triggered on every frame the hero overlaps it.
				if (DrawUtil.intersects(player.getBodyBox(), item.getPosition())) {
					item.trigger(player);
				}
			}
		}
		EffectFactory.getInstance().update();
		for (int i = 0; i < platforms.size(); i++) {
			Effect platform = (Effect) platforms.elementAt(i);
			platform.getBox().translate(platform.offsetX, platform.offsetY);
		}
		// Iterates backwards so that removing dead particles does not skip any.
		for (int i = particles.size() - 1; i >= 0; i--) {
			Particle particle = (Particle) particles.elementAt(i);
			particle.update();
			if (!particle.alive) {
				particles.removeElementAt(i);
			}
		}
		if (canvasHeight > 0) {
			canvasHeight--;
		}
		// Runs before meleeAction is updated, so it compares this frame's action with the last one
		// and clears hits when they differ.
		melee(player, meleeAction, meleeHits);
		meleeAction = player.action;
		// When the combo timer runs out, the hit count and soul counts reset.
		if (player.comboTimer > 0 && --player.comboTimer == 0) {
			player.continuousHits = 0;
			player.clearSoulCounts();
		}
		// The combo start time records only a rise in level, as it was before this frame's update.
		if (player.comboLevel > lastComboLevel) {
			comboStartTime = System.currentTimeMillis();
		}
		player.updateComboLevel();
		lastComboLevel = player.comboLevel;
		if (GameScreen.mapChanged) {
			GameScreen.mapChanged = false;
			centerCamera();
		} else if (!cameraFrozen) {
			int dx = cameraTargetX() - cameraX;
			int dy = cameraTargetY() - cameraY;
			// Moves a quarter of the gap plus one toward the target: a gap of 10 moves 3, and a
			// gap of -3 moves -1, since -3/4 is 0 in Java.
			cameraX += dx / 4 + (dx > 0 ? 1 : (dx < 0 ? -1 : 0));
			cameraY += dy / 4 + (dy > 0 ? 1 : (dy < 0 ? -1 : 0));
		}
		// A reach command resumes the script once the hero's x passes its argument.
		if (running != null && running[0].equals("reach") && player.posX >= number(running, 1)) {
			runScript();
		}
		// player.isPowerReady() sends the game to the death screen.
		if (player.isPowerReady()) {
			state = STATE_DEAD;
		}
		// The next stage loads 41 play frames after the boss dies.
		if (boss != null && boss.dead && ++clearTimer > 40) {
			nextStage();
		}
	}

	/**
	 * 攻击帧（武器盒不为空）中的武器打中目标，每个目标在一个攻击动作中只挨一次；hits 记下这一动作已打中的目标。
	 */
	private void melee(Player attacker, int lastAction, Vector hits) {
		if (attacker.action != lastAction) {
			hits.removeAllElements();
		}
		Pet weapon = attacker.getWeaponBox();
		if (weapon.width <= 0) {
			return;
		}
		// criticalRate is a percentage, and criticalTimes is in tenths: attack 50 with
		// criticalTimes 15 deals 75 on a critical.
		boolean crit = DrawUtil.randomInt(100) < attacker.criticalRate;
		int damage = crit ? attacker.totalAtk * attacker.criticalTimes / 10 : attacker.totalAtk;
		// Computer attackers hit only the hero; the hero's melee goes through hitEnemies.
		if (attacker.isComputer) {
			if (!hits.contains(player) && player.isActable() && DrawUtil.intersects(weapon, player.getBodyBox())) {
				hits.addElement(player);
				player.hitBy(attacker.posX < player.posX ? 1 : -1, damage, crit);
			}
			return;
		}
		// One combo hit is added for each target struck, at the centre of the weapon box.
		for (int n = hitEnemies(weapon, damage, crit, hits); n > 0; n--) {
			attacker.addComboHit(true, weapon.getCenterX(), weapon.getCenterY());
		}
	}

	/**
	 * 英雄一方的攻击盒打首领、首领的左右手和电脑对手；hits 中已有的目标不再挨打。返回打中的目标数。
	 */
	final int hitEnemies(Pet box, int damage, boolean crit, Vector hits) {
		int count = 0;
		// The boss and its hands take hits only while the boss is active and alive; the two flags
		// tell takeDamage which hand was hit.
		if (boss != null && boss.active && !boss.dead) {
			if (!hits.contains(boss) && DrawUtil.intersects(box, boss.getHitbox())) {
				hits.addElement(boss);
				boss.takeDamage(player, damage, crit, false, false);
				count++;
			}
			if (boss.leftHand != null && !hits.contains(boss.leftHand) && DrawUtil.intersects(box, boss.leftHand.getHitBox())) {
				hits.addElement(boss.leftHand);
				boss.takeDamage(player, damage, crit, true, false);
				count++;
			}
			if (boss.rightHand != null && !hits.contains(boss.rightHand) && DrawUtil.intersects(box, boss.rightHand.getHitBox())) {
				hits.addElement(boss.rightHand);
				boss.takeDamage(player, damage, crit, false, true);
				count++;
			}
		}
		if (rival != null && rival.curHp > 0 && !hits.contains(rival) && DrawUtil.intersects(box, rival.getBodyBox())) {
			hits.addElement(rival);
			// Knockback direction follows which side of the rival the box centre is on.
			rival.hitBy(box.getCenterX() < rival.getHitX() ? 1 : -1, damage, crit);
			count++;
		}
		return count;
	}

	/**
	 * 电脑对手走向英雄，够近就连续攻击一轮，之后休息。
	 */
	private void updateRival() {
		rival.update();
		melee(rival, rivalAction, rivalHits);
		rivalAction = rival.action;
		if (rival.isPowerReady()) {
			rival = null;
			return;
		}
		// The rival decides only while alive and in action 0 or 1; other actions run on their own.
		if (rival.curHp <= 0 || rival.action > 1) {
			return;
		}
		if (rivalRest > 0) {
			rivalRest--;
			return;
		}
		int gap = player.getHitX() - rival.getHitX();
		// Within 40 pixels the rival turns to the hero and starts an attack run, with argument 3
		// or 4 chosen by side.
		if (Math.abs(gap) < 40) {
			if (gap < 0) {
				rival.flipLeft();
			} else {
				rival.flipRight();
			}
			rival.startAutoAttack(gap < 0 ? 3 : 4, true);
			return;
		}
		// Restarts walking only when the rival is not walking or faces the wrong way, so a walk in
		// progress is not reset every frame.
		if (rival.action != 1 || rival.facingLeft != gap < 0) {
			if (gap < 0) {
				rival.standFlipLeft();
			} else {
				rival.standFlipRight();
			}
		}
		rival.moveHorizontal(4);
	}

	/**
	 * 首领死后进入下一关；第一章有两关，其余各一关，第六章之后从第一章重新开始。
	 */
	private void nextStage() {
		// Doubled stats last a set number of stage clears, counted down here, and equipment stats
		// are reapplied when they end.
		if (Player.doubleStats && --Player.timer <= 0) {
			Player.doubleStats = false;
			player.applyEquipments(player.equipments);
		}
		// Order: 1_1, then 1_2, then 2_1 through 6_1, then back to 1_1.
		if (chapter == 1 && stage == 1) {
			stage = 2;
		} else if (chapter < 6) {
			chapter++;
			stage = 1;
		} else {
			chapter = 1;
			stage = 1;
			showMessage("恭喜通关！从第一章重新开始。");
		}
		// Saves before the next stage loads.
		SaveManager.save();
		loadStage();
	}

	// ------------------------------------------------------------------ 镜头

	private static int cameraTargetX() {
		// Centres the hero horizontally, then clamps to the map's right edge and then to the left
		// limit. On a 240-wide screen with the hero at x 100, -20 becomes 0, or becomes cursor
		// while dirty.
		int x = player.posX - GameScreen.screenWidth / 2;
		x = Math.min(x, map.width - GameScreen.screenWidth);
		return Math.max(x, instance.dirty ? instance.cursor : 0);
	}

	private static int cameraTargetY() {
		// Keeps the hero two thirds of the way down the screen, clamped to the map.
		int y = player.posY - GameScreen.screenHeight * 2 / 3;
		y = Math.min(y, map.height - GameScreen.screenHeight);
		return Math.max(y, 0);
	}

	public static void centerCamera() {
		cameraX = cameraTargetX();
		cameraY = cameraTargetY();
	}

	// ------------------------------------------------------------------ 装备

	public static Item2 findTabByType(int type) {
		// Returns the first matching item, or null when none matches.
		for (int i = 0; i < player.equipments.size(); i++) {
			Item2 item = (Item2) player.equipments.elementAt(i);
			if (item.type == type) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 该类装备的所有属性都已强化到最高级 10
	 */
	public static boolean hasStatus(Player p, int type) {
		for (int i = 0; i < p.equipments.size(); i++) {
			Item2 item = (Item2) p.equipments.elementAt(i);
			if (item.type != type) {
				continue;
			}
			for (int j = 0; j < item.attributes.size(); j++) {
				// Only the first item of the type is checked; any attribute below 10 gives false,
				// and a missing type also gives false.
				if (((ScoreItem) item.attributes.elementAt(j)).bonus < 10) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * 战甲的所有属性强化到 level 级
	 */
	public static void setArmorLevel(Player p, int level) {
		for (int i = 0; i < p.equipments.size(); i++) {
			Item2 item = (Item2) p.equipments.elementAt(i);
			if (item.type == 4) {
				for (int j = 0; j < item.attributes.size(); j++) {
					((ScoreItem) item.attributes.elementAt(j)).bonus = level;
				}
			}
		}
		// Reapplies the equipment so the new levels take effect in the hero's stats.
		p.applyEquipments(p.equipments);
	}

	// ------------------------------------------------------------------ 菜单与文字

	final void openMenu() {
		if (state == STATE_PLAY) {
			state = STATE_MENU;
			paused = true;
			menuIndex = 0;
		}
	}

	private int moveCursor(int size) {
		if (GameScreen.isPressed(KEY_UP, true, false)) {
			// Adding size - 1 wraps upward without going negative: index 0 of 5 goes to 4.
			menuIndex = (menuIndex + size - 1) % size;
		} else if (GameScreen.isPressed(KEY_DOWN, true, false)) {
			menuIndex = (menuIndex + 1) % size;
		}
		// Returns the selected index only on a confirm press and -1 otherwise, so callers ignore
		// other frames.
		return GameScreen.isPressed(KEY_FIRE | KEY_LEFT_SOFT, true, false) ? menuIndex : -1;
	}

	private void updateMenu() {
		if (GameScreen.isPressed(KEY_RIGHT_SOFT, true, false)) {
			state = STATE_PLAY;
			paused = false;
			return;
		}
		switch (moveCursor(MENU.length)) {
			case 0:
				state = STATE_PLAY;
				paused = false;
				break;
			case 1:
				state = STATE_SHOP;
				menuIndex = 0;
				break;
			case 2:
				showPages(new String[]{helpOperate, helpProp, helpQH});
				break;
			case 3:
				showPages(new String[]{aboutText});
				break;
			case 4:
				GameMidlet.exitGame();
				break;
			default:
				break;
		}
	}

	private void updateShop() {
		if (GameScreen.isPressed(KEY_RIGHT_SOFT, true, false)) {
			state = STATE_MENU;
			menuIndex = 1;
			return;
		}
		int choice = moveCursor(SHOP.length);
		// Set every shop frame so that a cancelled prompt returns to the shop, and revive from the
		// shop does not respawn the hero.
		purchaseState = STATE_SHOP;
		switch (choice) {
			case 0:
				SpecialEffects.useExpDouble();
				break;
			case 1:
				SpecialEffects.useSoulDouble();
				break;
			case 2:
				SpecialEffects.useAttributeBoost();
				break;
			case 3:
				SpecialEffects.useLevelUp();
				break;
			case 4:
				SpecialEffects.useMagicStones();
				break;
			case 5:
				revive();
				break;
			case 6:
				SpecialEffects.unlockFullGame();
				break;
			case 7:
				SpecialEffects.useMaxAttributes();
				break;
			default:
				break;
		}
	}

	/**
	 * 复活购买成功且英雄已死时，英雄原地复活并回到游戏。
	 */
	private void revive() {
		// useRevive is always called; the hero respawns only when the request came from the death
		// screen, and textReturn then points to play.
		if (SpecialEffects.useRevive() && purchaseState == STATE_DEAD) {
			player.respawn();
			textReturn = STATE_PLAY;
		}
	}

	/**
	 * 确认提示：再次调用标志已设置的那项购买；没有标志的是复活。
	 */
	private void confirmPurchase() {
		// Only the first flag that is set is retried.
		if (SpecialEffects.expDoubled) {
			SpecialEffects.useExpDouble();
		} else if (SpecialEffects.soulDoubled) {
			SpecialEffects.useSoulDouble();
		} else if (SpecialEffects.attrBoosted) {
			SpecialEffects.useAttributeBoost();
		} else if (SpecialEffects.levelBoosted) {
			SpecialEffects.useLevelUp();
		} else if (SpecialEffects.magicStoneGiven) {
			SpecialEffects.useMagicStones();
		} else if (SpecialEffects.fullGameUnlocked) {
			SpecialEffects.unlockFullGame();
		} else if (SpecialEffects.permanentMaxGiven) {
			SpecialEffects.useMaxAttributes();
		} else {
			revive();
		}
	}

	private void showPages(String[] texts) {
		pages.removeAllElements();
		for (int i = 0; i < texts.length; i++) {
			pages.addElement(texts[i] == null ? "" : texts[i]);
		}
		page = 0;
		// Text opened from a prompt returns to the screen that was showing before the prompt, not
		// to the prompt.
		textReturn = state == STATE_PROMPT ? instance.purchaseState : state;
		state = STATE_TEXT;
	}

	/**
	 * 显示一段文字，按任意键回到之前的画面。
	 */
	public static void showMessage(String text) {
		instance.showPages(new String[]{text});
	}

	/**
	 * 购买提示（state 12）：确认再次调用该项购买，取消则放弃。
	 */
	public static void showPrompt(String text, boolean flag) {
		state = STATE_PROMPT;
		instance.promptText = text;
	}

	// ------------------------------------------------------------------ 绘制

	public final void paint(Graphics g) {
		// The background brightens by 0x080808 per chapter: chapter 1 gives 0x283050.
		DrawUtil.fillBackground(g, 0x203048 + chapter * 0x080808);
		for (int i = 0; i < mapBoxes.size(); i++) {
			Pet box = (Pet) mapBoxes.elementAt(i);
			// Only kinds 0 to 4 and 14 have colours.
			g.setColor(box.kind == 14 ? 0xC02020 : BOX_COLORS[box.kind]);
			g.fillRect(box.x - cameraX, box.y - cameraY, box.width, box.height);
		}
		g.setColor(0x60A0E0);
		for (int i = 0; i < platforms.size(); i++) {
			Pet box = ((Effect) platforms.elementAt(i)).getBox();
			g.fillRect(box.x - cameraX, box.y - cameraY, box.width, box.height);
		}
		for (int i = 0; i < items.size(); i++) {
			((Animation) items.elementAt(i)).draw(g);
		}
		if (boss != null) {
			boss.paint(g);
			if (boss.leftHand != null) {
				// Only leftHand is checked, so the two hands are expected to exist together.
				boss.leftHand.draw(g);
				boss.rightHand.draw(g);
			}
		}
		if (rival != null) {
			rival.paint(g);
		}
		// Drawing order sets the layering: map, platforms, items, boss, rival, hero, attacks and
		// effects, particles, HUD, then the overlay.
		player.paint(g);
		EffectFactory.getInstance().draw(g);
		for (int i = 0; i < particles.size(); i++) {
			((Particle) particles.elementAt(i)).draw(g);
		}
		paintHud(g);
		switch (state) {
			case STATE_MENU:
				paintList(g, "暂停", MENU);
				break;
			case STATE_SHOP:
				paintList(g, "商城", SHOP);
				break;
			case STATE_TEXT:
				paintText(g, (String) pages.elementAt(page), "返回");
				break;
			case STATE_DEAD:
				paintText(g, "你倒下了。复活还是重新开始本关？", "复活", "重来");
				break;
			case STATE_PROMPT:
				paintText(g, promptText, "确认", "取消");
				if (SpecialEffects.sendInProgress) {
					SpecialEffects.drawWaiting(g);
				}
				break;
			default:
				break;
		}
	}

	private void paintHud(Graphics g) {
		DrawUtil.resetClip(g);
		int h = GameScreen.fontHeight;
		g.setColor(0x000000);
		g.fillRect(0, 0, GameScreen.screenWidth, h * 2 + 4);
		bar(g, 0, player.curHp, player.totalLife, 0xE03030);
		bar(g, h, player.curMp, player.totalMagic, 0x3070E0);
		g.setColor(0xE0C030);
		// The experience bar spans the screen width in proportion to progress and is empty while
		// expToNext is 0.
		g.fillRect(0, h * 2 + 2, player.expToNext > 0 ? GameScreen.screenWidth * player.curExp / player.expToNext : 0, 2);
		g.setFont(GameScreen.font);
		g.setColor(0xFFFFFF);
		g.drawString("HP " + player.curHp + "/" + player.totalLife, 2, 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("MP " + player.curMp + "/" + player.totalMagic, 2, h + 1, Graphics.TOP | Graphics.LEFT);
		g.drawString("Lv" + player.level + " 经验" + player.curExp + "/" + player.expToNext, GameScreen.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
		// The magic stone figure shown is player.offsetY.
		g.drawString("连击" + player.continuousHits + " 魂" + player.purpleSoulTotal + " 魔石" + player.offsetY,
				GameScreen.screenWidth - 2, h + 1, Graphics.TOP | Graphics.RIGHT);
		if (boss != null && boss.active && bossMaxHp > 0) {
			g.setColor(0x400000);
			g.fillRect(20, GameScreen.screenHeight - 8, GameScreen.screenWidth - 40, 5);
			g.setColor(0xFF3030);
			// On a 240-wide screen the bar is 200 wide, so a boss at half hp fills 100.
			g.fillRect(20, GameScreen.screenHeight - 8, (GameScreen.screenWidth - 40) * boss.hp / bossMaxHp, 5);
		}
	}

	private static void bar(Graphics g, int y, int value, int max, int color) {
		g.setColor(color);
		// Full value is 100 pixels, and negative values show as empty: 30 of 120 gives 25.
		g.fillRect(0, y + 1, max > 0 ? 100 * Math.max(value, 0) / max : 0, GameScreen.fontHeight - 2);
	}

	private void paintList(Graphics g, String title, String[] entries) {
		int h = GameScreen.fontHeight + 4;
		// Centres the title row plus every entry vertically.
		int top = (GameScreen.screenHeight - h * (entries.length + 1)) / 2;
		g.setColor(0x102040);
		g.fillRect(30, top - 4, GameScreen.screenWidth - 60, h * (entries.length + 1) + 8);
		g.setColor(0xFFE080);
		g.drawString(title, GameScreen.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < entries.length; i++) {
			g.setColor(i == menuIndex ? 0xFFFFFF : 0x8090A0);
			g.drawString((i == menuIndex ? "> " : "") + entries[i], GameScreen.screenWidth / 2, top + h * (i + 1), Graphics.TOP | Graphics.HCENTER);
		}
		paintSoftKeys(g, "确定", "返回");
	}

	private static void paintText(Graphics g, String text, String left) {
		paintText(g, text, left, null);
	}

	private static void paintText(Graphics g, String text, String left, String right) {
		// The width leaves 20 pixels of margin on each side, matching the text's left edge.
		Vector lines = wrap(text == null ? "" : text, GameScreen.screenWidth - 40);
		int h = GameScreen.fontHeight + 2;
		int top = (GameScreen.screenHeight - h * lines.size()) / 2;
		g.setColor(0x102040);
		g.fillRect(10, top - 8, GameScreen.screenWidth - 20, h * lines.size() + 16);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), 20, top + h * i, Graphics.TOP | Graphics.LEFT);
		}
		paintSoftKeys(g, left, right);
	}

	private static void paintSoftKeys(Graphics g, String left, String right) {
		g.setColor(0xFFFFFF);
		g.drawString(left, 2, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		if (right != null) {
			g.drawString(right, GameScreen.screenWidth - 2, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * 按宽度折行，& 和换行符另起一行。
	 */
	private static Vector wrap(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			int cw = GameScreen.font.charWidth(c);
			// Breaks before a character that would overflow the width; & and newline also break
			// and are not drawn, and \r is skipped.
			if (c == '&' || c == '\n' || w + cw > width) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				w = 0;
				if (c == '&' || c == '\n') {
					continue;
				}
			}
			line.append(c);
			w += cw;
		}
		// The last line is always added, so empty text still gives one empty line.
		lines.addElement(line.toString());
		return lines;
	}
}
