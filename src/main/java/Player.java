/*
 * Player character model and controller: level and equipment attributes are folded into total
 * attack, defence, life and magic, update() runs a per-frame action state machine driven by
 * GameScreen keys, and paint() draws the body, weapon, dust and glory animations and advances the
 * shared screen shake. Gravity and landing go through moveWithCollision, isBlockedVertically,
 * resolveCollision and computeHitOffset against static floor boxes, while update pushes the body
 * sideways out of static block boxes. Animations and box arrays are static and shared by every
 * instance; setHitBoxes must supply the boxes before update runs, and equipments must be assigned
 * before setLevel or applyEquipments. Scripted moves lock GameScreen input and, when their motion
 * ends, unlock it and call game.refreshTab and game.advance. Big skills are paid for in
 * refreshBigSkillState and spawned by a later update once GameScene.canvasHeight is zero or less.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 钟馗类 负责处理角色移动，攻击，画面绘制
 */
public final class Player {
    //=========================================================================
    //                       ------- 角色状态 -------
    //=========================================================================
    public static int totalScore;
    public byte state = 0;

    /**
     * 屏蔽按键输入
     */
    public boolean inputBlocked;
    /**
     * 控制限制，为true时不能释放大招
     */
    public boolean controlLocked;
    /**
     * 为true时攻击、防御、生命、魔法各加一半
     */
    public static boolean doubleStats = false;

    //是否加攻击
    public static boolean atkBoost;
    //是否加防御
    public static boolean defBoost;
    //是否加暴击
    public static boolean critBoost;
    //特殊属性持续时间 2分钟 2*60*1000 = 120000
    public static long boostStartTime;

    /**
     * Shared counters that resetStatics sets back to zero together with the static animations and
     * box arrays.
     */
    public static int timer;
    public static int stageIndex;
    public static int stageCount;

    public boolean dead;
    public boolean hasShield;
    public boolean isComputer;
    public boolean soulDropped;
    public int score;
    public long startTime;

    //玩家状态
    public int level;
    /**
     * Level-derived life before equipment: 100 at level 1 plus 20 per further level; a type 5
     * attribute turns it into totalLife.
     */
    public int maxHp;
    /**
     * Level-derived magic: 100 plus 10 per level above 1, the base that a type 6 attribute scales
     * into totalMagic.
     */
    private int maxMp;
    //攻击  --  基础攻击力
    public int baseAtk;
    //防御  --  基础防御力
    private int baseDef;
    /**
     * Experience needed for the next level, 100 + 5*level*(level+3): level 1 needs 120, level 5
     * needs 300.
     */
    public int expToNext;
    /**
     * Experience handed to GameScene.player when this instance dies as a computer opponent;
     * gainExp then multiplies it by expMultiplier and halves it.
     */
    public int expReward;

    /**
     * 包括装备加成在内的，最终玩家的攻击力
     */
    public int totalAtk;
    /**
     * 包括装备加成在内的，最终玩家的防御力
     */
    public int totalDef;
    /**
     * 暴击概率   默认值 5 单位%
     */
    public int criticalRate;
    /**
     * 暴击倍数   默认值 20
     */
    public int criticalTimes;
    /**
     * 生命上限
     * 起始 100
     * 每级 + 20
     */
    public int totalLife;
    /**
     * 魔法上限
     * 起始 100
     * 每级 + 10
     */
    public int totalMagic;
    /**
     * Raw skill attack taken from a type 3 attribute; computeSkillDamage builds every skill's
     * damage from it.
     */
    private int skillPower;
    /**
     * HP restored per green soul, and below it MP per blue soul; both start at 30 plus the
     * attribute value and gain 5% per bonus point.
     */
    private int lifeResume;
    private int magicResume;

    /**
     * Current experience, life and magic; setLevel and respawn refill curHp and curMp to the
     * totals, and soul absorption caps them there.
     */
    public int curExp;
    public int curHp;
    public int curMp;
    /**
     * Running totals of what each soul colour has yielded, counted before curHp or curMp is
     * capped.
     */
    public int absorbedGreen;
    public int absorbedBlue;
    public int absorbedPurple;
    /**
     * Sum of every value passed to loseHp, including fall-off and damage-zone losses.
     */
    public int totalDamage;
    public int purpleSoulTotal;
    public int purpleSoulGain;
    public int offsetY;
    public boolean[] hitFlags;

    /**
     * Set once the death pose has held its last frame for 15 updates; isPowerReady reports it and
     * respawn clears it.
     */
    private boolean power;
    private byte idleFrames;
    /**
     * Static multipliers applied to every gainExp and to purple soul absorption; 1 leaves the
     * amounts as computed.
     */
    public static int expMultiplier = 1;
    public static int purpleSoulMultiplier = 1;

    //=========================================================================
    //                 ------- 人物技能 和装备信息 --------
    //=========================================================================
    /**
     * 装备信息
     */
    public Vector equipments;

    //=========================================================================
    //                       ------- 动画相关 -------
    //=========================================================================

    public static final byte ACTION_STAND = 0;
    /**
     * Action numbers index zhongkuiAnim; the weapon-0 ground attack chain is 8 to 11 and the
     * plunge starts at 12.
     */
    public static final byte ACTION_STAND_FLIP = 1;
    public static final byte ACTION_JUMP = 2;
    public static final byte ACTION_SQUAT = 3;
    public static final byte ACTION_STEP = 4;
    public static final byte ACTION_DEAD = 5;
    public static final byte ACTION_POWER = 6;
    public static final byte ACTION_ATTACK = 7;
    public static final byte ACTION_CIRCLE = 8;
    public static final byte ACTION_WIDE = 9;
    public static final byte ACTION_BIG_SKILL = 10;
    public static final byte ACTION_ROLL = 11;
    /**
     * The first attack of weapons 1, 2 and 3 sits 5, 10 and 15 past ACTION_CIRCLE, and every
     * weapon-specific action follows that offset; update and getWeaponBox subtract it back, so for
     * weapon 2 action 20 is handled as ACTION_BIG_SKILL.
     */
    public static final byte ACTION_CIRCLE_AIR = 13;
    public static final byte ACTION_WIDE_AIR = 18;
    public static final byte ACTION_BIG_SKILL_AIR = 23;
    /**
     * Start of the downward plunge; startFall adds the weapon offset, giving 12, 17, 22 or 27.
     */
    private static final byte ACTION_FALL = 12;
    /**
     * ACTION_BLOCKED and ACTION_KNOCK are never shifted by weapon type; paint draws them with
     * weapon actions 2 and 13.
     */
    private static final byte ACTION_BLOCKED = 29;
    private static final byte ACTION_KNOCK = 31;

    /**
     * Every facing change in this class also moves posX: by 20 px when turning, dodging or
     * steering in the air and by 21 px when hit, adding when turning left and subtracting when
     * turning right.
     */
    public boolean facingLeft = false;

    /**
     * World coordinates; getScreenX and getScreenY subtract the GameScene camera, and posY grows
     * downward, so gravity adds to it.
     */
    public int posX;
    public int posY;
    //角色运行时的坐标记录
    private int prevX;

    /**
     * When false, paint and update return at once and the character is frozen.
     */
    public boolean active;

    //=========================================================================
    //                -------- 基本动作控制 ------------
    //=========================================================================

    private int barHeight = 51;
    /**
     * Current action number and its frame in zhongkuiAnim; most states step frame by one per
     * update and compare it with Animation2.frameCount for that action.
     */
    public int action;
    public int frame;

    /**
     * Centre of the body box from the last updateHitbox, used as the origin of hit effects and
     * several skill launches.
     */
    private int hitX;
    private int hitY;

    private int hitWidth;

    //位移
    public static int movement = 9;
    /**
     * Remaining pushback updates for ACTION_STEP (2 px each) and ACTION_DEAD (15 px each).
     */
    private int stepsLeft;
    /**
     * Vertical speed while in ACTION_ATTACK or ACTION_KNOCK: negative rises, +5 per update, capped
     * at 16. From -25 the character rises 25+20+15+10+5 = 75 px before the apex frame; from -30 it
     * rises 105 px.
     */
    private int knockback = 0;
    public static int knockbackForce = -30;
    /**
     * Set when another attack input arrives during an attack segment; when that segment's last
     * frame is reached the action advances to the next segment instead of ending the chain.
     */
    private boolean attackHeld;
    private boolean recoil;
    /**
     * Permits one extra jump in the air; startRecoil and walking off a ledge set it and the
     * mid-air jump consumes it.
     */
    private boolean attackQueued;
    /**
     * Set by computeHitOffset when the feet touch a kind 3 or kind 4 slope, so moveWithCollision
     * does not take a zero push on a slope for standing on nothing; it is cleared after each
     * check.
     */
    private boolean hitWall;
    /**
     * True while action is above 7, the attack and later actions; exposed through isInSkillPose.
     */
    private boolean inSkillPose;

    /**
     * While true, kind 2 floor boxes do not collide and the feet pass through them;
     * isBlockedVertically counts airTime down and clears it.
     */
    public boolean airborne;

    public int airTime;

    /**
     * Countdown for the ACTION_JUMP hold; it is post-decremented and only ends below zero, so a
     * value of n lasts n+2 counted updates.
     */
    private int stunTime;
    /**
     * Updates after a plunge becomes a fall before the attack key can start another plunge.
     */
    private int cooldown;

    //=========================================================================
    //                -------- 武器相关 ---------
    //=========================================================================

    public Animation2 weaponAnim;

    /**
     * Selects the weapon animation and image, the attack action offset, the attack multiplier in
     * applyEquipment and the big-skill set.
     */
    public byte weaponType; //武器类型 0~3

    public byte weaponLevel; //武器等级

    /**
     * Big skill tier 0 to 2; it sets how many projectiles update spawns.
     */
    public byte skillLevel; //大技能等级

    //连击数
    public int continuousHits;

    /**
     * Reset to 50 on each landed hit by addComboHit.
     */
    public int comboTimer;

    //=========================================================================
    //                       ------- 气云动画 -------
    //=========================================================================

    private boolean slashEffect;

    /**
     * Frame of dustAnim action 0 and the world position it started at, so the dust stays where it
     * began while the character moves.
     */
    private int slashFrame;

    private int slashX;

    private int slashY;

    //=========================================================================
    //                       ------- 震动 -------
    //=========================================================================

    private static boolean shaking;

    /**
     * Remaining sign flips of the current shake; paint consumes one per call.
     */
    private static int shakeTimes;

    /**
     * Pixel offset added to the drawn y of body and weapon; paint negates it on each call while
     * shaking.
     */
    public static int shakeAmount;

    //=========================================================================
    //                       ------- 静态资源 -------
    //=========================================================================

    public static Animation2 zhongkuiAnim;
    /**
     * Animations shared by every Player instance, loaded in the constructor only when still null
     * and released by resetStatics.
     */
    public static Animation2 fairyAnim;
    private static Animation2 dustAnim;
    private static Animation2 gloryAnim;

    public static Vector effectList;

    /**
     * Single instance handed out by getInstance; resetStatics drops it so the next call builds a
     * fresh one.
     */
    private static Player instance;

    /**
     * Scene that scripted moves report back to through refreshTab and advance.
     */
    private GameScene game;

    //碰撞盒
    private Pet weaponBox = new Pet();
    /**
     * bodyBox is replaced by a fresh frame box on every updateHitbox; footBox is set from posX and
     * posY before each floor check.
     */
    private Pet bodyBox = new Pet();
    private Pet footBox = new Pet();

    /**
     * Horizontal blockers and damage zones from setHitBoxes: kind 1 blocks from both sides, kind 4
     * only when the body is left of its centre, kind 14 hurts the player.
     */
    private static Pet[] blockBoxes;

    /**
     * Floor and slope boxes from setHitBoxes that resolveCollision tests the feet against.
     */
    private static Pet[] hurtBoxes;

    //=========================================================================
    //                       ------- 私有资源 -------
    //=========================================================================
    private boolean autoRelease;
    /**
     * Scripted attack chain: actionMax attacks are run, actionCount counts those started, and
     * autoMoveMode keeps the chain going at each segment end; autoRelease lets a computer opponent
     * call GameScene.instance.advanceTab when done.
     */
    private int actionMax;
    private int actionCount;
    private boolean autoMoveMode;

    /**
     * Scripted walk: autoMoveDir is 3 for left or 4 for right, autoMoveTarget is the x where it
     * stops.
     */
    private boolean autoMoveActive;
    private int autoMoveDir;
    private int autoMoveTarget;

    /**
     * When set, the end of an ACTION_JUMP hold unlocks input and advances the scene.
     */
    private boolean timedFlag;
    /**
     * Updates until the scene is told a big skill is done; any positive value also refuses a new
     * big skill.
     */
    private int delayTimer;
    /**
     * A big skill paid for but not yet spawned; update spawns it once GameScene.canvasHeight is
     * zero or less.
     */
    private boolean skillPending;
    /**
     * True for the left big skill, false for the right; it decides which skill set update spawns
     * and which array refreshBigSkillState checks.
     */
    private boolean useFirstBranch;

    /**
     * Attacks of the last left and right big skill; refreshBigSkillState refuses a new cast on a
     * side while any of its attacks is active.
     */
    public Attack[] leftBigSkills;
    public Attack[] rightBigSkills;

    /**
     * Whether the end of flashTimer also plays the hit burst effect 57 px ahead.
     */
    private boolean hasBurst;

    /**
     * Counts down from 4 after some skills; on reaching 0 it starts a five-flip shake.
     */
    private int flashTimer;

    /**
     * Flags of the scripted jumps; each one, when its motion ends, unlocks input and advances the
     * scene.
     */
    private boolean forcedAttack;
    private boolean knockedFlag;
    private boolean forcedFlag;
    private boolean forcedActive;
    private boolean forcedUnused;
    /**
     * 强制移动方向  3 向左  4 向右
     */
    private int forcedType;
    /**
     * Horizontal distance of a forced air move; divided by movement it gives the step count, e.g.
     * 100 / 9 = 11 steps of 9 px.
     */
    private int forcedLimit;
    private int forcedCounter;
    /**
     * y below which a forced air move may not sink; posY is clamped there during the move.
     */
    private int forcedDist;

    /**
     * Updates left without taking hits; isActable needs it at zero and update lowers it by one
     * each time.
     */
    public int invincibleTime;

    /**
     * Cleared by startFlash and set again once the glory animation has played twice; isActable
     * needs it.
     */
    public boolean canAct = true;

    /**
     * Action running when a hurt or stun began; STEP and DEAD return to it if it was ACTION_JUMP
     * or ACTION_BLOCKED, otherwise to standing.
     */
    private int prevAction;

    /**
     * Purple souls given to the player when this computer opponent dies.
     */
    public int soulDropNum;

    /**
     * 控制信号
     */
    private Effect controller;

    /**
     * While true, the controller Effect carries the character by its offsets each update and is
     * the only surface the feet collide with.
     */
    private boolean hasController;

    /**
     * 各武器按动作对应的命中特效
     */
    private static byte[][] effectIndexTable =
            {{3, 4, 5, 6, 6}, {7, 8, 9, 8, 9}, {10, 11, 12, 11, 12}, {7, 8, 9, 8, 9}};

    //当前技能索引
    public static byte[][] skillIndexTable =
            {{3, 4, 5, 6}, {7, 8, 9}, {10, 11, 12}, {7, 8, 9}};

    /**
     * Glory animation state: flashFrame is the frame drawn next and flashCount the number of
     * completed loops.
     */
    private boolean flashing;

    private short flashFrame;

    private short flashCount;

    /**
     * 各武器的连击数
     */
    private short[] soulCounts = new short[4];

    /**
     * 连击点  最多500
     */
    public short comboPoints;

    /**
     * comboPoints / 100, from 0 to 5.
     */
    public short comboLevel;

    /**
     * Points added per hit; it only rises, until clearSoulCounts resets it.
     */
    private byte comboTier;

    /**
     * Rebuilds the body box from the current animation frame and moves it into world space; update
     * calls it before collisions so the box matches this update's pose.
     */
    private void updateHitbox() {
        bodyBox = Animation2.getFrameBox(zhongkuiAnim, action, frame, facingLeft);
        bodyBox.translate(posX, posY);
        this.hitX = bodyBox.getCenterX();
        this.hitY = bodyBox.getCenterY();
        this.hitWidth = bodyBox.width;
    }

    /**
     * Lazily creates the shared instance, always with isComputer false whatever the argument.
     */
    public static Player getInstance(GameScene game, boolean isComputer) {
        if (instance == null) {
            instance = new Player(game, false);
        }
        return instance;
    }

    /**
     * Drops the weapon animation; getWeaponBox reloads weapon 0 if called while weaponAnim is
     * null.
     */
    public final void releaseWeapon() {
        Animation2.release(weaponAnim);
        weaponAnim = null;
    }

    /**
     * Releases the shared animations and clears the static state so the next constructor reloads
     * them; boost flags and multipliers keep their values.
     */
    public static void resetStatics() {
        effectList = null;
        blockBoxes = null;
        hurtBoxes = null;
        Animation2.release(zhongkuiAnim);
        zhongkuiAnim = null;
        Animation2.release(fairyAnim);
        fairyAnim = null;
        Animation2.release(dustAnim);
        dustAnim = null;
        Animation2.release(gloryAnim);
        gloryAnim = null;
        doubleStats = false;
        timer = 0;
        stageIndex = 0;
        stageCount = 0;
        instance = null;
    }

    /**
     * Loads any shared animation not yet present and equips weapon 0 at level 0; equipments stays
     * null until assigned, so setLevel must wait for it.
     */
    public Player(GameScene game, boolean isComputer) {
        this.game = game;
        this.isComputer = isComputer;
        this.active = true;

        if (zhongkuiAnim == null) {
            zhongkuiAnim = new Animation2("/main/zhongkui.ani");
        }
        if (dustAnim == null) {
            dustAnim = new Animation2("/dust.ani");
        }
        if (fairyAnim == null) {
            fairyAnim = new Animation2("/main/fairy.ani");
        }
        if (gloryAnim == null) {
            gloryAnim = new Animation2("/main/glory1.ani");
        }
        changeWeapon(0, 0);
    }

    public final void setInputBlocked(boolean blocked) {
        this.inputBlocked = blocked;
    }

    /**
     * Derives base stats from the level, rebuilds totals from equipment and refills life and
     * magic. Level 1 gives 100 life, 100 magic, attack 50, defence 10; level 5 gives 180, 140, 70
     * and 22. Negative levels are ignored, but level 0 is accepted and gives 80 life.
     */
    public final void setLevel(int level) {
        if (level < 0) {
            return;
        }
        this.level = level;
        DrawUtil.log("内 this.level", this.level + "");
        int tLevel = this.level;
        DrawUtil.log("内 setLevelAttribute  level", this.level + "");
        this.maxHp = 100 + ((tLevel - 1) * 20);//等级越高生命值越多。
        DrawUtil.log("内 setLevelAttribute  levelHp", this.maxHp + "");

        this.maxMp = 100 + ((tLevel - 1) * 10);//等级越高魔法值越多。
        DrawUtil.log("内 setLevelAttribute  levelMP", this.maxMp + "");
        this.baseAtk = 50 + ((tLevel - 1) * 5);
        this.baseDef = 10 + ((tLevel - 1) * 3);

        this.expToNext = 100 + (tLevel * 5) * (tLevel + 3);

        // Totals only change for attributes the equipped items carry, so a total with no matching
        // attribute keeps its previous value.
        applyEquipments(equipments);

        this.curHp = totalLife;
        this.curMp = totalMagic;
        DrawUtil.log("钟馗升级了", "钟馗升级了");

    }

    /**
     * Applies, in list order, each item whose type equals the current weaponType or is 4; each
     * attribute overwrites its total, so a later item with the same attribute type replaces an
     * earlier one's result.
     */
    public final void applyEquipments(Vector equipped) {
        for (int i = 0; i < equipped.size(); i++) {
            Item2 equip = (Item2) equipped.elementAt(i);
            //武器类和通用类的才设置
            if (equip.type == weaponType || equip.type == 4) {
                applyEquipment(equip);
            }
        }
    }

    /**
     * 根据装备属性计算角色属性
     */
    public final void applyEquipment(Item2 equip) {
        //总攻击 = (基础攻击 + 装备攻击) * (1 + 0.05 * 加成)
        for (int j = 0; j < equip.attributes.size(); j++) {
            // Each bonus point adds 5% of the summed base and value through the /20 term: baseAtk
            // 50, value 30, bonus 4 gives 80 + 80*4/20 = 96.
            ScoreItem a = (ScoreItem) equip.attributes.elementAt(j);
            switch (a.type) {
                case 0: {
                    int tAtk = a.value;
                    DrawUtil.log("1 tAtk", a.value + "");
                    this.totalAtk = baseAtk + tAtk + ((baseAtk + tAtk) * a.bonus / 20);
                    break;
                }
                case 1: {
                    int tCriticalRate = a.value;
                    DrawUtil.log("2 tCriticalRate", a.value + "");
                    // Critical rate starts at 5% and gets 3 points per bonus: value 2 with bonus 1
                    // gives 10.
                    this.criticalRate = tCriticalRate + 5 + a.bonus * 3;
                    break;
                }
                case 2: {
                    int tCriticalTimes = a.value;
                    DrawUtil.log("3 tCriticalTimes", a.value + "");
                    // Critical multiplier starts at 20 and gains one per bonus point.
                    this.criticalTimes = tCriticalTimes + 20 + a.bonus;
                    break;
                }
                case 3: {
                    int ap = a.value;
                    DrawUtil.log("9 skillPower", a.value + "");
                    // Skill power is stored as is; its bonus is read later by computeSkillDamage.
                    this.skillPower = ap;
                    break;
                }
                case 4: {
                    int tDef = a.value;
                    DrawUtil.log("4 tDef", a.value + "");
                    this.totalDef = baseDef + tDef + ((baseDef + tDef) * a.bonus / 20);
                    break;
                }
                case 5: {
                    int lifePower = a.value;
                    DrawUtil.log("5 lifePower", a.value + "");
                    this.totalLife = maxHp + lifePower + ((maxHp + lifePower) * a.bonus / 20);
                    break;
                }
                case 6: {
                    int magicPower = a.value;
                    DrawUtil.log("6 magicPower", a.value + "");
                    this.totalMagic = maxMp + magicPower + ((maxMp + magicPower) * a.bonus / 20);
                    break;
                }
                case 7: {
                    int resumeHp = a.value;
                    DrawUtil.log("7 lifeResume", a.value + "");
                    // Per-soul restore starts at 30: value 0 with bonus 4 gives 30 + 30*4/20 = 36
                    // HP per green soul.
                    this.lifeResume = resumeHp + 30 + ((resumeHp + 30) * a.bonus / 20);
                    break;
                }
                case 8: {
                    int resumeMp = a.value;
                    DrawUtil.log("8 magicResume", a.value + "");
                    this.magicResume = resumeMp + 30 + ((resumeMp + 30) * a.bonus / 20);
                    break;
                }
                default:
                    break;
            }
        }
        //防具
        if (equip.type == 4) {
            // Type 4 items only get the defence, life and magic boosts and return before the
            // weapon multipliers. totalDef 40 becomes 60 with doubleStats and 90 when defBoost is
            // also on.
            if (doubleStats) {
                //防御加成
                this.totalDef += this.totalDef / 2;
                //生命加成
                this.totalLife += this.totalLife / 2;
                //魔法加成
                this.totalMagic += this.totalMagic / 2;
            }
            if (defBoost) {
                this.totalDef += this.totalDef / 2;
            }
            DrawUtil.log("10 totalDef", this.totalDef + "");
            DrawUtil.log("11 levelHp", this.maxHp + "");
            DrawUtil.log("12 levelMP", this.maxMp + "");
            DrawUtil.log("13 totalResumeHp", this.lifeResume + "");
            DrawUtil.log("14 totalResumeMp", this.magicResume + "");
            return;
        }
        // Weapon scaling with integer truncation: weapon 1 multiplies by 2.7, weapon 2 by 0.3 and
        // weapon 3 by 2.2, so 96 becomes 259, 28 or 211.
        switch (weaponType) {
            case 0:
                this.totalAtk = this.totalAtk;
                break;
            case 1:
                this.totalAtk = this.totalAtk * 27 / 10;
                break;
            case 2:
                this.totalAtk = this.totalAtk * 3 / 10;
                break;
            case 3:
                this.totalAtk = this.totalAtk * 22 / 10;
                break;
            default:
                break;
        }
        if (critBoost) this.criticalTimes += this.criticalTimes / 2;

        // Either flag grants a single +50% raise, not two: 259 becomes 388.
        if (doubleStats || atkBoost) {
            this.totalAtk += this.totalAtk / 2;
        }
        DrawUtil.log("15 totalATK", this.totalAtk + "");
        DrawUtil.log("16 totalCriticalRate", this.criticalRate + "");
        DrawUtil.log("17 totalCriticalTimes", this.criticalTimes + "");
        DrawUtil.log("18 totalSkillATK", this.skillPower + "");
    }

    /**
     * Drawing has side effects: it also runs the shake countdown and the glory loop, so calling it
     * more or less often changes how long those last.
     */
    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        Animation2.drawFrame(g, zhongkuiAnim, getScreenX(), getScreenY() + shakeAmount, action, frame, facingLeft);

        //7以上的动作按武器类型偏移到武器动画的动作编号
        int weaponAnimAction = action;

        // Actions past 7 drop the weapon offset before indexing weaponAnim: for weapon 3 action 23
        // draws weapon action 8.
        if (weaponType == 1) {
            weaponAnimAction = action > 7 ? action - 5 : action;
        } else if (weaponType == 2) {
            weaponAnimAction = action > 7 ? action - 10 : action;
        } else if (weaponType == 3) {
            weaponAnimAction = action > 7 ? action - 15 : action;
        }

        //以下两个动作使用固定的武器动作
        if (action == ACTION_BLOCKED) {
            weaponAnimAction = 2;
        }
        if (action == ACTION_KNOCK) {
            weaponAnimAction = 13;
        }

        Animation2.drawFrame(g, weaponAnim, getScreenX(), getScreenY() + shakeAmount, weaponAnimAction, frame, facingLeft);

        //气云
        if (slashEffect) {
            // Dust is drawn at the world point where it started, converted with the camera, not at
            // the character.
            Animation2.drawFrame(g, dustAnim, slashX - GameScene.cameraX, slashY - GameScene.cameraY, 0, slashFrame, facingLeft);
        }
        // Each call draws with the current offset and then flips its sign: amount 1 with times 5
        // draws +1, -1, +1, -1, +1, -1 over six calls, then resets to 0.
        if (shaking) {
            if (shakeTimes > 0) {
                shakeTimes--;
                shakeAmount = -shakeAmount;
            } else {
                shaking = false;
                shakeAmount = 0;
            }
        }
        // Debug mode outlines the weapon box in yellow and the foot box in green.
        if (GameScreen.isDebug) {
            g.setColor(0xFFFF00);
            this.weaponBox = getWeaponBox();

            DrawUtil.drawBox(g, weaponBox);
            g.setColor(0x00FF00);
            DrawUtil.drawBox(g, footBox);
        }
        if (flashing) {
            // The loop restarts only on an even GameScreen.frameCounter after the last frame; the
            // first restart frees input, the second ends the flash and allows action again.
            if ((GameScreen.frameCounter % 2) == 0 && flashFrame > Animation2.frameCount(gloryAnim, 1) - 1) {
                flashFrame = 0;
                flashCount++;
                inputBlocked = false;
                if (flashCount >= 2) {
                    flashing = false;
                    canAct = true;
                }
            }
            Animation2.drawFrame(g, gloryAnim, this.getScreenX() + (facingLeft ? -7 : 7), this.getScreenY() - 25, 1, flashFrame, false);
            flashFrame++;
        }
    }

    /**
     * Runs one tick in a fixed order: boost expiry, dust, scripted camera pause, hitbox refresh,
     * controller carry, the action state machine, horizontal push-out, damage zones, fall-off
     * check, then big-skill spawning and the delay and flash timers.
     */
    public final void update() {
        if (!active) {
            return;
        }
        //特殊属性持续时间结束
        if ((atkBoost | defBoost | critBoost) && (System.currentTimeMillis() - boostStartTime) > 120000L) {
            // Boosts last 120000 ms from boostStartTime; on expiry all three drop together and the
            // totals are rebuilt without them.
            atkBoost = false;
            defBoost = false;
            critBoost = false;
            applyEquipments(equipments);
        }

        //气云动画
        if (slashEffect) {
            // Dust plays action 0 once, one frame per update, then switches off.
            if (slashFrame < Animation2.frameCount(dustAnim, 0) - 1) {
                slashFrame++;
            } else {
                slashEffect = false;
                slashFrame = 0;
            }
        }
        // While the scene camera is frozen only the animation advances; once
        // GameScene.instance.offsetX seconds have passed since its startTime, the pause ends and
        // input returns.
        if (GameScene.instance.cameraFrozen) {
            advanceFrame();
            if ((System.currentTimeMillis() - GameScene.instance.startTime) / 1000L >= GameScene.instance.offsetX) {
                GameScene.instance.cameraFrozen = false;
                GameScreen.inputLocked = false;
                GameScene.instance.refreshTab(GameScene.instance.mainTab);
                GameScene.instance.advance();
            }
            return;
        }

        updateHitbox();
        // Riding an Effect: its offsets move the character before any state logic runs.
        if (hasController) {
            posX += controller.offsetX;
            posY += controller.offsetY;
        }

        int act;
        // act is the action with the weapon offset removed for actions above ACTION_FALL; with
        // weapon 0 any such action counts as ACTION_STAND. Example: weapon 2 action 20 runs the
        // ACTION_BIG_SKILL case.
        if (action == ACTION_BLOCKED || action == ACTION_KNOCK) {
            act = action;
        } else {
            //12以上的动作按武器类型偏移
            act = action > ACTION_FALL ?
                    (weaponType == 1 ? action - 5 : (weaponType == 2 ? action - 10 : (weaponType == 3 ? action - 15 : 0))) : action;
        }
        switch (act) {
            // Idle: records the standing x for resetPosition, then tries inputs in priority order
            // (attack, the two big-skill keys unless controlLocked, left, right, dodge, key mask 1
            // jump, key mask 2 hold); the first that starts an action ends this update.
            case ACTION_STAND: {
                prevX = posX;

                // Input is examined only when GameScreen.anyPressed returns false; otherwise the
                // idle loop just animates.
                if (!GameScreen.anyPressed(inputBlocked)) {
                    if (tryAttack(false)) {
                        break;
                    }
                    boolean actionStarted;
                    if (!controlLocked) {
                        if (GameScreen.isPressed(16384, true, inputBlocked)) {
                            useLeftBigSkill();
                            actionStarted = true;
                        } else if (GameScreen.isPressed(65536, true, inputBlocked)) {
                            useRightBigSkill();
                            actionStarted = true;
                        } else {
                            actionStarted = false;
                        }
                    } else {
                        actionStarted = false;
                    }
                    if (actionStarted || tryTurnLeft() || tryStandRight() || tryDodge() || tryRecoil() || tryJumpAction()) {
                        break;
                    }
                }
                advanceFrame();
                moveWithCollision();
                break;
            }

            // Walking. A scripted walk takes over entirely; otherwise walking goes on while the
            // facing direction's key is pressed or held.
            case ACTION_STAND_FLIP: {

                if (autoMoveActive) {
                    if (autoMoveActive) {
                        DrawUtil.log("isAutoMoveAction", "             isAutoMoveAction");
                        moveHorizontal(movement);
                        if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                            frame++;
                        } else {
                            frame = 0;
                        }
                        // Overshoot is clamped to the target: from x 200 with step 100 leftwards
                        // the target is 100, and 9 px steps reach 101, then 92, clamped to 100,
                        // which ends the walk.
                        if (autoMoveDir == 3) {
                            posX = posX <= autoMoveTarget ? autoMoveTarget : posX;
                        } else if (autoMoveDir == 4) {
                            posX = posX >= autoMoveTarget ? autoMoveTarget : posX;
                        }
                        // Reaching the target stops with ACTION_SQUAT, unlocks input and lets the
                        // scene advance.
                        if (posX == autoMoveTarget) {
                            setAction(ACTION_SQUAT);
                            if (autoMoveActive) {
                                autoMoveActive = false;
                                GameScreen.inputLocked = false;
                                game.refreshTab(game.mainTab);
                                game.advance();
                            }
                        }
                        moveWithCollision();
                    }
                    break;
                }

                if (facingLeft && (GameScreen.isPressed(4, true, inputBlocked) || GameScreen.isHeld(4, inputBlocked))
                    || !facingLeft && (GameScreen.isPressed(8, true, inputBlocked) || GameScreen.isHeld(8, inputBlocked))) {
                    if (tryAttack(false)) {
                        break;
                    }
                    boolean dodged;
                    // Key mask 1281 starts an in-place jump while walking.
                    if (GameScreen.isPressed(1281, true, this.inputBlocked)) {
                        startRecoil(-25);
                        dodged = true;
                    } else {
                        dodged = false;
                    }
                    // Pressing the opposite direction turns around instead of stepping.
                    if (dodged || facingLeft && tryStandRight() || !facingLeft && tryTurnLeft()) {
                        break;
                    }
                    moveHorizontal(movement);

                    if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                        frame++;
                    } else {
                        frame = 0;
                    }

                } else if (!inputBlocked) {
                    // Releasing the direction key stops through ACTION_SQUAT; while input is
                    // blocked the walk pose holds without moving.
                    setAction(ACTION_SQUAT);
                    break;
                }
                moveWithCollision();
                break;
            }

            // ACTION_JUMP here is a held pose entered by startStun, not a leap. With free input it
            // can attack, turn, dodge, stand up on key mask 1, or on key mask 2 set airborne for 5
            // updates so kind 2 floors stop holding the feet; its animation stops on the last
            // frame.
            case ACTION_JUMP: {
                if (!GameScreen.anyPressed(inputBlocked)) {
                    if (!tryAttack(false) && !tryTurnLeft() && !tryStandRight() && !tryDodge()) {
                        if (GameScreen.isPressed(1, true, this.inputBlocked)) {
                            setAction(ACTION_STAND);
                            break;
                        }
                        if (GameScreen.isPressed(2, true, this.inputBlocked)) {
                            airborne = true;
                            airTime = 5;
                        }
                        moveWithCollision();
                        if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                            frame++;
                        }
                    }
                    break;
                }
                // When anyPressed is true the hold counts down instead; at its end the pose
                // returns to standing and a timed script, if any, unlocks input and advances the
                // scene.
                if (stunTime-- < 0) {
                    setAction(ACTION_STAND);
                    if (timedFlag) {
                        GameScreen.inputLocked = false;
                        timedFlag = false;
                        game.refreshTab(game.mainTab);
                        game.advance();
                    }
                }
                break;
            }

            // A short stop pose: input can cancel it, otherwise it plays once and returns to
            // standing.
            case ACTION_SQUAT: {
                if (!GameScreen.anyPressed(inputBlocked) && (tryTurnLeft() || tryStandRight() || tryDodge() || tryRecoil() || tryJumpAction())) {
                    break;
                }
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    frame++;
                    moveWithCollision();
                    break;
                }
                setAction(ACTION_STAND);
                break;
            }

            case ACTION_STEP:
                // Hurt recoil moves 2 px backwards, against the facing, per update; while the
                // interrupted action was ACTION_JUMP its hold timer keeps running.
                if (stepsLeft > 0) {
                    moveHorizontal(-2);
                    stepsLeft--;
                    stunTime = (prevAction == ACTION_JUMP) ? stunTime - 1 : stunTime;
                } else {
                    setAction((prevAction == ACTION_JUMP || prevAction == ACTION_BLOCKED) ? prevAction : ACTION_STAND);
                }
                moveWithCollision();
                break;

            case ACTION_DEAD:
                // Stun knockback: 15 px backwards per step with the last frame held;
                // startStunnedBy with 2 steps slides 30 px.
                if (stepsLeft > 0) {
                    moveHorizontal(-15);
                    if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                        frame++;
                    } else {
                        frame = Animation2.frameCount(zhongkuiAnim, action) - 1;
                    }
                    stepsLeft--;
                    stunTime = (prevAction == ACTION_JUMP) ? stunTime - 1 : stunTime;
                } else {
                    setAction((prevAction == ACTION_JUMP || prevAction == ACTION_BLOCKED) ? prevAction : ACTION_STAND);
                }
                moveWithCollision();
                break;

            // Death pose: plays once, holds its last frame, and after 15 further updates marks
            // power as ready.
            case ACTION_POWER:
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    frame++;
                    break;
                }
                frame = Animation2.frameCount(zhongkuiAnim, action) - 1;
                idleFrames++;
                if (idleFrames >= 15 && !power) {
                    power = true;
                }
                break;

            // ACTION_ATTACK is the airborne state entered by jumps, dodges and falls; frames 0, 1
            // and 2 show rising, apex and falling, frame 3 the landing.
            case ACTION_ATTACK: {
                if (cooldown > 0) {
                    cooldown--;
                }
                // The attack key in the air starts a plunge, but only once cooldown has run out.
                if (GameScreen.isPressed(16, true, this.inputBlocked) && cooldown <= 0) {
                    startFall();
                    break;
                }
                //空中左右移动
                if (GameScreen.isHeld(4, this.inputBlocked)
                    || GameScreen.isPressed(4, true, this.inputBlocked)) {
                    // Steering in the air turns with the usual 20 px shift and cancels any dodge
                    // drift.
                    if (!facingLeft) {
                        posX += 20;
                        facingLeft = true;
                    }
                    this.recoil = false;
                    moveHorizontal(movement);
                } else if (GameScreen.isHeld(8, this.inputBlocked) || GameScreen.isPressed(8, true, this.inputBlocked)) {
                    if (facingLeft) {
                        posX -= 20;
                        facingLeft = false;
                    }
                    this.recoil = false;
                    moveHorizontal(movement);
                }
                //强制移动一段距离
                if ((this.recoil && !GameScene.paused) || this.forcedActive) {
                    // Dodge drift and forced air travel move one more step per update in the
                    // facing direction.
                    moveHorizontal(movement);
                    if (this.forcedActive) {
                        forcedCounter++;
                        // A forced move ends when both the step count and the y limit are reached,
                        // then turns into a plunge; forcedLimit 100 with movement 9 finishes after
                        // 11 steps.
                        if (forcedCounter >= forcedLimit / movement) {
                            forcedCounter = forcedLimit / movement;
                        }
                        if (posY >= forcedDist) {
                            posY = forcedDist;
                        }
                        if ((forcedCounter == forcedLimit / movement) && posY == this.forcedDist) {
                            this.forcedActive = false;
                            this.recoil = false;
                            startFall();
                        }
                    }
                }

                //落地
                if (frame == 3) {
                    // Landing: dust is spawned, key mask 1 jumps again at once, a held direction
                    // starts walking, otherwise the character stops; any scripted jump that led
                    // here then hands control back to the scene.
                    startSlashEffect();
                    if (GameScreen.isPressed(1, true, this.inputBlocked)) {
                        startRecoil(-25);
                        break;
                    }
                    if (tryTurnLeft() || tryStandRight()) {
                        break;
                    }
                    setAction(ACTION_SQUAT);
                    this.recoil = false;
                    if (this.forcedAttack) {
                        GameScreen.inputLocked = false;
                        this.forcedAttack = false;
                        game.refreshTab(game.mainTab);
                        game.advance();
                    }
                    if (this.knockedFlag) {
                        GameScreen.inputLocked = false;
                        this.knockedFlag = false;
                        game.refreshTab(game.mainTab);
                        game.advance();
                    }
                    if (this.forcedFlag) {
                        GameScreen.inputLocked = false;
                        this.forcedFlag = false;
                        this.forcedActive = false;
                        this.forcedType = 0;
                        this.forcedLimit = 0;
                        this.forcedCounter = 0;
                        game.refreshTab(game.mainTab);
                        game.advance();
                    }
                    break;
                }

                // When the vertical check reports ground, frame 3 is set so the next update runs
                // the landing branch, and the landing x is kept for resetPosition.
                if (isBlockedVertically()) {
                    frame = 3;
                    airborne = false;
                    prevX = posX;
                    break;
                }
                //二段跳
                if (!GameScreen.inputLocked && GameScreen.isPressed(1, true, this.inputBlocked) && attackQueued) {
                    // Mid-air jump: one per airborne stretch, refused while GameScreen input is
                    // locked, restarting the rise at -25.
                    attackQueued = false;
                    knockback = -25;
                }

                // Frame follows vertical speed: rising, apex at exactly 0, falling; speeds step by
                // 5, so from a multiple of 5 the apex frame shows for one update.
                if (knockback < 0) {
                    frame = 0;
                } else if (knockback == 0) {
                    frame = 1;
                    // At the apex a triggerAction jump becomes a plunge, and a setForcedAction
                    // jump faces forcedType (3 left, 4 right) and starts its horizontal travel.
                    if (this.knockedFlag) {
                        startFall();
                    }
                    if (this.forcedFlag) {
                        if (this.forcedType == 3) {
                            if (!facingLeft) {
                                facingLeft = true;
                                posX += 20;
                            }
                        } else if (this.forcedType == 4 && facingLeft) {
                            facingLeft = false;
                            posX -= 20;
                        }
                        this.forcedActive = true;
                    }
                } else if (knockback > 0) {
                    frame = 2;
                }
                knockback += 5;
                if (knockback > 16) {
                    knockback = 16;
                }
                break;
            }

            // Ground attack chain: CIRCLE, WIDE, BIG_SKILL and ROLL are four segments played in
            // turn while attacks are queued; act holds the weapon-0 numbering.
            case ACTION_CIRCLE:
            case ACTION_WIDE:
            case ACTION_BIG_SKILL:
            case ACTION_ROLL: {
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    frame++;
                    // The ROLL finisher of weapons 1 and 3 (16 and 26) shakes the screen and plays
                    // a burst 57 px ahead on its second frame.
                    if ((action == 16 || action == 26) && frame == 1) {
                        requestShake(1, 5);
                        EffectFactory.getInstance().create(weaponType == 1 ? 0 : 1, -1)
                                .play(posX + (facingLeft ? -57 : 57), posY, false, facingLeft);
                    }
                    // During segments before ROLL an attack press is only queued; scripted chains
                    // queue automatically and count the segment.
                    if (!attackHeld && act != ACTION_ROLL) {
                        if (autoMoveMode) {
                            attackOrQueue(true);
                            advanceActionCount();
                        } else {
                            tryAttack(true);
                        }
                    } else if (!attackHeld && act == ACTION_ROLL
                               && (frame == Animation2.frameCount(zhongkuiAnim, action) - 1)
                               && !autoMoveMode
                               && (GameScreen.isPressed(16, true, inputBlocked) || GameScreen.isReleased(16, inputBlocked))) {
                        // On the finisher's last frame an attack press restarts the chain at its
                        // first segment, already queued to continue.
                        enterAttackAction();
                        attackHeld = true;
                    }
                } else if (attackHeld) {
                    //进入下一段攻击
                    action += 1;
                    // Queued attack: move straight on to the next segment number.
                    frame = 0;
                    attackHeld = false;
                } else if (!tryTurnLeft() && !tryStandRight() && !tryRecoil() && !tryDodge() && !tryJumpAction()) {
                    // The chain ended without a follow-up: raw action 10 drops into ACTION_KNOCK,
                    // the weapon 1 and 3 finishers stand, other finishers go to the ACTION_JUMP
                    // hold, and earlier segments stand.
                    if ((weaponType == 0 || weaponType == 2) && action == ACTION_BIG_SKILL) {
                        action = ACTION_KNOCK;
                        frame = 0;
                    } else if (action == 16 || action == 26) {
                        action = ACTION_STAND;
                    } else {
                        action = (act == ACTION_ROLL) ? ACTION_JUMP : ACTION_STAND;
                    }
                    frame = 0;
                    // Scripted chains: once actionMax attacks have run, a computer opponent stands
                    // and may pass its turn with advanceTab, while the player gets input back and
                    // the scene advances; before that the next attack starts.
                    if (autoMoveMode && (action == ACTION_JUMP || action == ACTION_STAND)) {
                        if (actionCount >= actionMax) {
                            if (isComputer) {
                                if (autoMoveMode) {
                                    autoMoveMode = false;
                                    action = ACTION_STAND;
                                    frame = 0;
                                    if (autoRelease) {
                                        GameScene.instance.advanceTab(this);
                                    }
                                }
                            } else {
                                if (autoMoveMode) {
                                    GameScreen.inputLocked = false;
                                    autoMoveMode = false;
                                    setAction(ACTION_STAND);
                                    game.refreshTab(game.mainTab);
                                    game.advance();
                                }
                            }
                        } else {
                            attackOrQueue(false);
                            advanceActionCount();
                        }
                    }
                }
                // Attacks keep x inside the map with facing-dependent bounds: 30 to width-20
                // facing left, 10 to width-30 facing right.
                if (facingLeft) {
                    if (posX < 30) {
                        posX = 30;
                    } else if (posX > GameScene.map.width - 20) {
                        posX = GameScene.map.width - 20;
                    }
                } else {
                    if (posX > GameScene.map.width - 30) {
                        posX = GameScene.map.width - 30;
                    } else if (posX < 10) {
                        posX = 10;
                    }
                }
                moveWithCollision();
                break;
            }

            // Plunge wind-up plays once, then becomes a fall at speed 5 on frame 2, and the attack
            // key is locked for 4 updates.
            case ACTION_FALL:
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    frame++;
                    break;
                }
                action = ACTION_ATTACK;
                frame = 2;
                knockback = 5;
                cooldown = 4;
                break;
            // Blocking loops its animation while gravity still applies.
            case ACTION_BLOCKED:
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    frame++;
                } else {
                    frame = 0;
                }
                moveWithCollision();
                break;
            case ACTION_KNOCK:
                // The knocked-down pose holds its second-last frame in the air, shows the last
                // frame on ground contact, then lands with dust like a jump.
                if (frame < Animation2.frameCount(zhongkuiAnim, action) - 2) {
                    frame++;
                } else {
                    frame = Animation2.frameCount(zhongkuiAnim, action) - 2;
                }
                if (isBlockedVertically()) {
                    frame = Animation2.frameCount(zhongkuiAnim, action) - 1;
                }
                if (frame == Animation2.frameCount(zhongkuiAnim, action) - 1) {
                    startSlashEffect();
                    if (tryTurnLeft() || tryStandRight()) {
                        break;
                    }
                    setAction(ACTION_SQUAT);
                    break;
                }
                knockback += 5;
                if (knockback > 16) {
                    knockback = 16;
                }
                moveWithCollision();
                break;
            default:
                break;
        }

        //横向阻挡
        int startX = posX;
        // Horizontal push-out against each intersecting block box: kind 1 pushes from either side,
        // kind 4 only when the body centre is left of it. The deepest left and deepest right
        // pushes are added. Example: body x 100 width 20 meeting a kind 1 block at x 110 to its
        // right gives 110-100-20 = -10, so posX moves 10 px left.
        Pet box = bodyBox;
        int pushLeft = 0;
        int pushRight = 0;

        for (int j = blockBoxes.length - 1; j >= 0; j--) {
            Pet block = blockBoxes[j];
            int delta = 0;
            int offset;
            if (!DrawUtil.intersects(box, block)) {
                offset = 0;
            } else {
                if (box.getCenterX() < block.getCenterX()) {
                    if (block.kind == 1 || block.kind == 4) {
                        delta = block.x - box.x - box.width;
                    }
                } else if (block.kind == 1) {
                    delta = block.x + block.width - box.x;
                }
                offset = delta;
            }
            if (offset != 0) {
                if (offset > 0) {
                    if (pushRight < offset) {
                        pushRight = offset;
                    }
                } else if (pushLeft > offset) {
                    pushLeft = offset;
                }
            }
        }
        posX = startX + (pushLeft + pushRight);

        //伤害区域
        Pet body = this.bodyBox;
        // Only the player is hurt by kind 14 zones: each overlap while actable and without scene
        // status 4 stuns for 2 steps with 5 invincible updates and costs a tenth of totalLife.
        if (!this.isComputer) {
            for (int j = blockBoxes.length - 1; j >= 0; j--) {
                if (blockBoxes[j].kind == 14 && DrawUtil.intersects(body, blockBoxes[j])
                        && isActable() && !GameScene.hasStatus(this, 4)) {
                    DrawUtil.log("", blockBoxes[j].kind + "");
                    this.startStunnedBy(5, 2, 0);
                    this.loseHp(totalLife / 10);
                }
            }
        }
        // Masking to 0..255 and subtracting 7 makes actions 8 and above count as the skill pose.
        inSkillPose = (action & 0xff) - 7 > 0;
        //掉出地图
        if (posY > GameScene.map.height + Animation2.getOffsets(zhongkuiAnim, 0, 0)[1]) {
            // Falling below map height plus Animation2.getOffsets(zhongkuiAnim, 0, 0)[1] costs a
            // fifth of totalLife and puts the character back, unless it was already dead.
            DrawUtil.log("action ======== ", action + "");
            if (this.curHp > 0) {
                loseHp(this.totalLife / 5);
                resetPosition();
            }
        }
        if (invincibleTime > 0) {
            invincibleTime--;
        }
        // The paid big skill spawns once GameScene.canvasHeight, set to 2 by refreshBigSkillState,
        // is zero or less; that side's array is replaced by an empty one first.
        if (skillPending && GameScene.canvasHeight <= 0) {
            if (useFirstBranch) {
                leftBigSkills = null;
                leftBigSkills = new Attack[0];
                // Left skills by weapon and level: weapon 0 fires 5 fire balls, weapon 1 a circle
                // skill of 1, 2 or 5, weapon 2 a fan of 3, 5 or 8, weapon 3 a ring of 3, 5 or 10;
                // a skillLevel outside 0 to 2 spawns nothing.
                switch (weaponType) {
                    case 0:
                        if (skillLevel == 0) {
                            spawnFireBalls(5);
                        } else if (skillLevel == 1) {
                            spawnFireBalls(5);
                        } else if (skillLevel == 2) {
                            spawnFireBalls(5);
                        }
                        break;
                    case 1:
                        if (skillLevel == 0) {
                            spawnCircleSkill(1);
                        } else if (skillLevel == 1) {
                            spawnCircleSkill(2);
                        } else if (skillLevel == 2) {
                            spawnCircleSkill(5);
                        }
                        break;
                    case 2:
                        if (skillLevel == 0) {
                            spawnBigSkill(3);
                        } else if (skillLevel == 1) {
                            spawnBigSkill(5);
                        } else if (skillLevel == 2) {
                            spawnBigSkill(8);
                        }
                        break;
                    case 3:
                        if (skillLevel == 0) {
                            spawnSkillBurst(3);
                        } else if (skillLevel == 1) {
                            spawnSkillBurst(5);
                        } else if (skillLevel == 2) {
                            spawnSkillBurst(10);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                rightBigSkills = null;
                rightBigSkills = new Attack[0];
                // Right skills: weapon 0 drops 3, 5 or 8 stars, weapon 1 calls spawnWideSkill with
                // 5, 8 or 8, weapon 2 fires a projectile, and weapon 3 calls spawnRightSkill with
                // 3, 5 or 10.
                switch (weaponType) {
                    case 0:
                        if (skillLevel == 0) {
                            spawnStars(3);
                        } else if (skillLevel == 1) {
                            spawnStars(5);
                        } else if (skillLevel == 2) {
                            spawnStars(8);
                        }
                        break;
                    case 1:
                        if (skillLevel == 0) {
                            spawnWideSkill(5);
                        } else if (skillLevel == 1) {
                            spawnWideSkill(8);
                        } else if (skillLevel == 2) {
                            spawnWideSkill(8);
                        }
                        break;
                    case 2: {
                        boolean direction = facingLeft;
                        Attack skill = EffectFactory.getInstance().create((byte) 2
                                , false
                                , Attack.types[2]
                                , this);
                        // Weapon 2's right skill is one projectile at the body centre whose
                        // lifetime grows with level (63, 100); any other level fires two, 12 px
                        // either side and heading opposite ways, each living 125.
                        if (skillLevel == 0) {
                            skill.launch(this.hitX, this.posY, (byte) 7, direction);
                            skill.lifetime = 63;
                        } else if (skillLevel == 1) {
                            skill.launch(this.hitX, this.posY, (byte) 7, direction);
                            skill.lifetime = 100;
                        } else {
                            //左右各一个
                            skill.launch(hitX - 12, this.posY, (byte) 7, false);
                            skill.lifetime = 125;
                            Attack second = EffectFactory.getInstance().create((byte) 2
                                    , false
                                    , Attack.types[2]
                                    , this);
                            second.launch(hitX + 12, this.posY, (byte) 7, true);
                            second.lifetime = 125;
                        }
                        // Weapon 2's right skill reports back after 1 update if the scene is
                        // active, otherwise after 40.
                        if (GameScene.instance.active) {
                            this.delayTimer = 1;
                        } else {
                            this.delayTimer = 40;
                        }
                        break;
                    }
                    case 3:
                        if (skillLevel == 0) {
                            spawnRightSkill(3);
                        } else if (skillLevel == 1) {
                            spawnRightSkill(5);
                        } else if (skillLevel == 2) {
                            spawnRightSkill(10);
                        }
                        break;
                    default:
                        break;
                }
            }
            skillPending = false;
        }
        // When the delay runs out the scene is deactivated and advanced, except while
        // GameScene.state is 3.
        if (delayTimer > 0) {
            delayTimer--;
            if (delayTimer <= 0 && GameScene.state != 3) {
                GameScene.instance.active = false;
                game.refreshTab(game.mainTab);
                game.advance();
            }
        }

        if (flashTimer > 0) {
            flashTimer--;
            // flashTimer ending starts a shake directly, overriding any shake in progress, unlike
            // requestShake.
            if (flashTimer == 0) {
                shaking = true;
                shakeAmount = 1;
                shakeTimes = 5;

                if (hasBurst) {
                    EffectFactory.getInstance().create(weaponType == 1 ? 0 : 1, -1)
                            .play(posX + (facingLeft ? -57 : 57), posY, false, facingLeft);
                }
            }
        }
    }

    /**
     * Starts the glory flash for the player only, blocking input and actions until paint has
     * played it twice.
     */
    public final void startFlash() {
        if (isComputer) {
            return;
        }
        flashFrame = 0;
        flashing = true;
        inputBlocked = true;
        canAct = false;
        flashCount = 0;
    }


    public final int getHitX() {
        return hitX;
    }

    public final int getHitY() {
        return hitY;
    }

    public final int getHitWidth() {
        return hitWidth;
    }

    public final int getBarHeight() {
        return barHeight;
    }

    public final boolean isFacingLeft() {
        return facingLeft;
    }

    public final void setFacingLeft(boolean facingLeft) {
        this.facingLeft = facingLeft;
    }

    public final boolean isInSkillPose() {
        return inSkillPose;
    }

    /**
     * Starts a 4-attack scripted chain at once and counts the first attack; unlike
     * startTimedAction it leaves GameScreen input unlocked.
     */
    public final void startAutoAttack(int direction, boolean release) {
        autoRelease = release;
        actionMax = 4;
        actionCount = 0;
        autoMoveMode = true;
        updateHitbox();
        attackOrQueue(false);
        advanceActionCount();
    }

    /**
     * Begins the plunge at ACTION_FALL plus the weapon offset: 12, 17, 22 or 27.
     */
    private void startFall() {
        this.recoil = false;
        action = ACTION_FALL + ((weaponType == 1) ? 5 : 0) + ((weaponType == 2) ? 10 : 0) + (weaponType == 3 ? 15 : 0);
        frame = 0;
        updateHitbox();
    }

    /**
     * Looping animation at half speed: the frame advances only on even GameScreen.frameCounter
     * values and wraps to 0 after the last.
     */
    private void advanceFrame() {
        if (frame < Animation2.frameCount(zhongkuiAnim, action) - 1) {
            if ((GameScreen.frameCounter % 2) == 0) {
                frame++;
            }
        } else {
            frame = 0;
        }
    }

    /**
     * Attack key mask 16 counts both on press and on release.
     */
    private boolean tryAttack(boolean queueWhileBusy) {
        if (GameScreen.isPressed(16, true, inputBlocked)
                || GameScreen.isReleased(16, inputBlocked)) {
            return attackOrQueue(queueWhileBusy);
        }
        return false;
    }

    /**
     * Returns false once a scripted chain has used up its count; with queueWhileBusy the attack is
     * only remembered for the end of the current segment, otherwise it starts now.
     */
    private boolean attackOrQueue(boolean queueWhileBusy) {
        if (autoMoveMode && actionCount >= actionMax) {
            return false;
        }
        if (queueWhileBusy) {
            attackHeld = true;
            return true;
        }
        enterAttackAction();
        attackHeld = false;
        return true;
    }

    /**
     * First segment of each weapon's chain: 8, 13, 18 or 23; a weaponType outside 0 to 3 keeps the
     * current action and only rewinds the frame.
     */
    private void enterAttackAction() {
        if (weaponType == 0) {
            action = ACTION_CIRCLE;
        } else if (weaponType == 1) {
            action = ACTION_CIRCLE_AIR;
        } else if (weaponType == 2) {
            action = ACTION_WIDE_AIR;
        } else if (weaponType == 3) {
            action = ACTION_BIG_SKILL_AIR;
        }
        frame = 0;
    }

    /**
     * Like startAutoAttack but with a given count and locked input; at the chain's end the player
     * path unlocks input and advances the scene.
     */
    public final void startTimedAction(int actionCount) {
        GameScreen.inputLocked = true;
        this.actionMax = actionCount;
        this.actionCount = 0;
        autoMoveMode = true;
        updateHitbox();
        attackOrQueue(false);
        advanceActionCount();
    }

    /**
     * Counts scripted attacks up to actionMax and does nothing outside a scripted chain.
     */
    private void advanceActionCount() {
        if (!autoMoveMode) {
            return;
        }
        if (actionCount < actionMax) {
            actionCount++;
        }
    }

    /**
     * Both big-skill entry points only pick the side; refreshBigSkillState does the checks and the
     * payment.
     */
    public final void useLeftBigSkill() {
        useFirstBranch = true;
        refreshBigSkillState();
    }

    public final void useRightBigSkill() {
        useFirstBranch = false;
        refreshBigSkillState();
    }

    /**
     * While already walking, turning needs the key both pressed and held this update; otherwise
     * either is enough. The non-short-circuit operators query GameScreen for both.
     */
    private boolean tryTurnLeft() {
        boolean moveLeft =
                action == ACTION_STAND_FLIP
                        ? (GameScreen.isPressed(4, true, inputBlocked) & GameScreen.isHeld(4, inputBlocked))
                        : (GameScreen.isPressed(4, true, inputBlocked) | GameScreen.isHeld(4, inputBlocked));

        if (!moveLeft) {
            return false;
        }

        standFlipLeft();
        return true;
    }

    /**
     * Faces left with the same 20 px shift as a turn, without changing the action.
     */
    public final void flipLeft() {
        if (!facingLeft) {
            facingLeft = true;
            posX += 20;
        }
    }

    public final void flipRight() {
        if (facingLeft) {
            facingLeft = false;
            posX -= 20;
        }
    }

    /**
     * Starts walking left, turning first if needed.
     */
    public final void standFlipLeft() {
        action = ACTION_STAND_FLIP;
        frame = 0;
        if (!facingLeft) {
            facingLeft = true;
            posX += 20;
        }
    }

    public final void standFlipRight() {
        action = ACTION_STAND_FLIP;
        frame = 0;
        if (facingLeft) {
            facingLeft = false;
            posX -= 20;
        }
    }


    private boolean tryStandRight() {
        boolean moveRight = action == ACTION_STAND_FLIP
                ? (GameScreen.isPressed(8, true, this.inputBlocked) & GameScreen.isHeld(8, this.inputBlocked))
                : (GameScreen.isPressed(8, true, this.inputBlocked) | GameScreen.isHeld(8, this.inputBlocked));
        if (!moveRight) {
            return false;
        }

        standFlipRight();
        return true;
    }

    /**
     * Dodge keys: mask 256 turns left and jumps, mask 1024 turns right and jumps; both set recoil
     * so the jump drifts forward.
     */
    private boolean tryDodge() {
        if (GameScreen.isPressed(256, true, this.inputBlocked)) {
            dodgeLeft(-25);
            return true;
        }
        if (GameScreen.isPressed(1024, true, this.inputBlocked)) {
            dodgeRight(-25);
            return true;

        }
        return false;
    }

    private void dodgeLeft(int force) {
        if (!facingLeft) {
            facingLeft = true;
            posX += 20;
        }
        startRecoil(force);
        this.recoil = true;
    }

    private void dodgeRight(int force) {
        if (facingLeft) {
            facingLeft = false;
            posX -= 20;
        }
        startRecoil(force);
        this.recoil = true;
    }

    private boolean tryRecoil() {
        if (GameScreen.isPressed(1, true, this.inputBlocked)) {
            startRecoil(-25);

            return true;
        }
        return false;
    }

    /**
     * Starts a jump from the ground: airborne state on frame 0 with the given upward speed, no
     * plunge cooldown, one mid-air jump allowed, and dust at the take-off point.
     */
    public final void startRecoil(int force) {
        prevX = posX;
        action = ACTION_ATTACK;
        frame = 0;
        knockback = force;
        cooldown = 0;
        attackQueued = true;
        startSlashEffect();
    }

    /**
     * Holding key mask 2 enters the ACTION_JUMP hold for one counted update, which lasts three
     * updates.
     */
    private boolean tryJumpAction() {
        if (GameScreen.isHeld(2, inputBlocked)) {
            startStun(1);
            return true;
        }
        return false;
    }

    /**
     * The parameter shadows the field and sets how long the hold lasts.
     */
    private void startStun(int stunTime) {
        action = ACTION_JUMP;
        frame = 0;
        this.stunTime = stunTime;
    }

    /**
     * Starts dust at the current world position, restarting any dust already playing.
     */
    public final void startSlashEffect() {
        slashEffect = true;
        slashFrame = 0;
        slashX = posX;
        slashY = posY;
    }

    /**
     * 下落并处理脚下碰撞，脚下无支撑时转入空中动作
     */
    private void moveWithCollision() {
        // Gravity probe: sink 8 px and let the floor push back; resting on a flat top the feet go
        // 8 px in and come back 8 px. With no floor push and no slope contact, any action but
        // ACTION_DEAD becomes a fall at apex speed 0 with one mid-air jump allowed, and the 8 px
        // sink is kept.
        posY += 8;
        footBox.setBox(posX, posY, facingLeft);
        int push = resolveCollision(footBox);
        if (action != ACTION_DEAD && push == 0 && !hitWall) {
            action = ACTION_ATTACK;
            frame = 1;
            knockback = 0;
            attackQueued = true;
            hitWall = false;
            return;
        }
        posY += push;
        hitWall = false;
    }

    /**
     * Moves step pixels in the facing direction; a negative step moves backwards, as hurt and stun
     * knockback use.
     */
    public final void moveHorizontal(int step) {
        if (facingLeft) {
            // With game.dirty set, the left bound follows game.cursor, so the character cannot walk
            // back past it. The right bound always stays at map width-30 or map width-20.
            if (game.dirty) {
                if (posX < game.cursor) {
                    posX -= step;
                    if (posX < 30) {
                        posX = 30;
                    }
                } else {
                    posX -= step;
                    if (posX < game.cursor + 30) {
                        posX = game.cursor + 30;
                    }
                }
            } else {
                posX -= step;
                if (posX < 30) {
                    posX = 30;
                }
            }
            if (posX > GameScene.map.width - 20) {
                posX = GameScene.map.width - 20;
                return;
            }
        } else {
            // Facing right the lower bounds are 10 (or cursor+10) with game.dirty and 25 without
            // it, and the upper bound is width-30.
            if (game.dirty) {
                if (posX < game.cursor) {
                    posX += step;
                    if (posX < 10) {
                        posX = 10;
                    }
                } else {
                    posX += step;
                    if (posX < game.cursor + 10) {
                        posX = game.cursor + 10;
                    }
                }
            } else {
                posX += step;
                if (posX < 25) {
                    posX = 25;
                }
            }
            if (posX > GameScene.map.width - 30) {
                posX = GameScene.map.width - 30;
            }
        }
    }

    /**
     * 锁住操控，朝着方向行进，走到指定距离后停止
     * <p>
     * direction   3 向左  4 向右
     * step        行进的距离
     */
    public final void setAutoMove(boolean upOrDown, int direction, int step) {
        // Locks input and starts a scripted walk, which the ACTION_STAND_FLIP case of update
        // drives until autoMoveTarget; a direction other than 3 or 4 sets the flag without turning
        // or choosing a target.
        GameScreen.inputLocked = true;
        this.autoMoveActive = true;
        this.autoMoveDir = direction;
        if (direction == 3) {
            standFlipLeft();
            // The target is clamped to the same 30 and map width-30 bounds that moveHorizontal
            // uses, so posX can actually reach it. Without the clamp, the auto move would never
            // finish.
            autoMoveTarget = posX - step <= 30 ? 30 : posX - step;
        } else if (direction == 4) {
            standFlipRight();
            // The right-hand target is clamped to width-30, the bound moveHorizontal enforces
            // facing right.
            autoMoveTarget = posX + step >= GameScene.map.width - 30 ? GameScene.map.width - 30 : posX + step;
        }
        DrawUtil.log("in the setAutoMove", "        in the setAutoMove");
        DrawUtil.log("action ", "        action " + action);

    }

    /**
     * 强制跳跃  type: 1 原地  5 向左  6 向右
     */
    public final void setAutoAttack(boolean isLeft, int type) {
        // Scripted jump in place (1), dodging left (5) or right (6); the landing hands control
        // back through forcedAttack. Speed -25 is used while movement is 10 or less,
        // knockbackForce otherwise.
        GameScreen.inputLocked = true;
        this.forcedAttack = true;
        int knock;
        if (movement <= 10) {
            knock = -25;
        } else {
            knock = knockbackForce;
        }
        switch (type) {
            case 1:
                startRecoil(knock);
                return;
            case 5:
                dodgeLeft(knock);
                return;
            case 6:
                dodgeRight(knock);
                break;
            default:
                break;
        }
    }

    /**
     * 强制跳跃并在空中移动
     * type      1 原地  5 向左  6 向右
     * direction 3 向左  4 向右
     * count     移动距离，除以移动速度得到移动次数
     * distance  纵向目标位置
     */
    public final void setForcedAction(int type, int direction, int count, int distance) {
        // Scripted jump that, from its apex, also travels count px toward direction and sinks no
        // lower than distance, then plunges; the landing clears all forced state and advances the
        // scene.
        GameScreen.inputLocked = true;
        this.forcedFlag = true;
        this.forcedActive = false;
        this.forcedUnused = false;
        this.forcedType = direction;
        this.forcedLimit = count;
        this.forcedDist = distance;
        this.forcedCounter = 0;
        int knock;
        if (movement <= 10) {
            knock = -25;
        } else {
            knock = knockbackForce;
        }
        switch (type) {
            case 1:
                startRecoil(knock);
                return;
            case 5:
                dodgeLeft(knock);
                return;
            case 6:
                dodgeRight(knock);
                break;
            default:
                break;
        }
    }

    /**
     * Scripted jump at knockbackForce (-30 unless changed, a 105 px rise) that becomes a plunge at
     * its apex; a type other than 1, 5 or 6 only locks input and sets the flag.
     */
    public final void triggerAction(int type) {
        GameScreen.inputLocked = true;
        this.knockedFlag = true;
        if (type == 1) {
            startRecoil(knockbackForce);
            return;
        }
        if (type == 5) {
            dodgeLeft(knockbackForce);
            return;
        }
        if (type == 6) {
            dodgeRight(knockbackForce);
        }
    }

    /**
     * Locks input and holds the ACTION_JUMP pose for stunTime seconds, converted to updates with
     * GameScreen.fps.
     */
    public final void setTimedFlag(boolean flag, int stunTime) {
        GameScreen.inputLocked = true;
        this.timedFlag = flag;
        startStun(stunTime * GameScreen.fps);
    }

    /**
     * Applies one update of vertical motion for airborne states and returns true on landing.
     * Riding a controller while not rising, an upward push from it lands at once. Otherwise
     * knockback is added to posY; when not rising, a negative floor push lands and a positive one
     * zeroes the fall speed.
     */
    private boolean isBlockedVertically() {
        if (hasController && knockback >= 0) {
            footBox.setBox(posX, posY, facingLeft);
            int force = resolveCollision(footBox);
            posY += force;
            if (force < 0) {
                return true;
            }
        }

        if (airTime > 0) {
            airTime--;
        } else {
            airborne = false;
        }

        posY += knockback;
        if (knockback >= 0) {
            footBox.setBox(posX, posY, facingLeft);

            int force = resolveCollision(footBox);

            posY += force;
            if (force > 0) {
                knockback = 0;
            } else if (force < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 向上和向下的推移分开取，返回两者之和
     *
     * @param box 脚部碰撞盒
     */
    private int resolveCollision(Pet box) {
        // The deepest upward push (negative) and deepest downward push (positive) are kept apart
        // so overlapping floors are not counted twice; their sum is the y correction.
        int pushUp = 0;
        int pushDown = 0;
        //站在控制物上时只和控制物碰撞
        if (hasController) {
            // On a controller only its box counts, so world floors beneath it are ignored.
            int delta = computeHitOffset(box, controller.getBox());
            if (delta > 0) {
                if (delta > 0) {
                    pushDown = delta;
                }
            } else if (delta < 0) {
                pushUp = delta;
            }
            return pushUp + pushDown;
        }
        for (int j = hurtBoxes.length - 1; j >= 0; j--) {
            int delta = computeHitOffset(box, hurtBoxes[j]);
            if (delta != 0) {
                if (delta > 0) {
                    if (pushDown < delta) {
                        pushDown = delta;
                    }
                } else if (pushUp > delta) {
                    pushUp = delta;
                }
            }
        }
        return pushUp + pushDown;
    }

    /**
     * @param base     人物脚部碰撞盒
     * @param obstacle 地形碰撞盒
     * @return 纵向修正量
     */
    private int computeHitOffset(Pet base, Pet obstacle) {
        // Returns the y correction of the foot box against one obstacle. Kinds 1 and 2 are flat
        // tops: top 200 with feet at 208 gives -8.
        int delta = 0;
        if (!DrawUtil.intersects(base, obstacle)) {
            return 0;
        }
        // Kind 2 floors are skipped while airborne.
        if (obstacle.kind == 2 && airborne) {
            return 0;
        }
        if (obstacle.kind == 1 || obstacle.kind == 2) {
            return obstacle.y - (base.y + base.height);
        }

        // A kind 4 surface runs down to the right from its top-left corner, one pixel per pixel,
        // sampled 16 px behind when facing left and 5 px ahead facing right. Example: x 100, y
        // 200, sample x 110, feet at 230: 10 < 30, so -20 puts the feet at 210.
        if (obstacle.kind == 4) {
            hitWall = true;
            int intersectX;
            if (facingLeft) {
                intersectX = posX - 16;
            } else {
                intersectX = posX + 5;
                // Facing right is the descending side of kind 4, where the body is moved 8 px
                // lower before sampling.
                if (action == ACTION_STAND_FLIP) {
                    posY += 8;
                    footBox.setBox(posX, posY, facingLeft);
                }
            }
            int intersectY = base.y + base.height;
            // A sample point outside the slope's width gives no correction.
            if (intersectX < obstacle.x || intersectX > obstacle.x + obstacle.width) {
                return 0;
            }
            if (intersectX - obstacle.x < intersectY - obstacle.y) {
                delta = intersectX - obstacle.x - (intersectY - obstacle.y);
            }
        } else if (obstacle.kind == 3) {
            // A kind 3 surface rises to the right from its bottom-left corner. Example: x 100,
            // bottom 250, sample x 120, feet at 240: overlap -10 + 20 = 10, so the feet go up to
            // 230.
            hitWall = true;
            int intersectX;
            if (facingLeft) {
                intersectX = posX - 5;
                // Facing left is the descending side of kind 3, where the body is moved 8 px lower
                // before sampling.
                if (action == ACTION_STAND_FLIP) {
                    posY += 8;
                    footBox.setBox(posX, posY, facingLeft);
                }
            } else {
                intersectX = posX + 16;
            }
            int intersectY = base.y + base.height;
            int overlap = intersectY - (obstacle.y + obstacle.height) + (intersectX - obstacle.x);
            if (intersectX < obstacle.x || intersectX > obstacle.x + obstacle.width) {
                return 0;
            }
            if (overlap > 0) {
                delta = -overlap;
            }
        }
        return delta;
    }

    /**
     * 世界坐标转换成屏幕坐标
     */
    private int getScreenX() {
        return posX - GameScene.cameraX;

    }

    private int getScreenY() {
        return posY - GameScene.cameraY;
    }

    public static void setHitBoxes(Pet[][] boxes) {
        // Index 0 supplies the horizontal block and damage boxes, index 1 the floor and slope
        // boxes.
        blockBoxes = boxes[0];
        hurtBoxes = boxes[1];
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setPositionAndFace(int x, int y, int facing) {
        posX = x;
        posY = y;
        // Facing 3 is left and 4 right; any other value keeps the facing. The action resets to
        // standing without rewinding the frame.
        if (facing == 3) {
            facingLeft = true;
        } else if (facing == 4) {
            facingLeft = false;
        }
        action = 0;
    }

    public final void setAction(int action) {
        this.action = action;
        this.frame = 0;
    }

    public final void setActionFrame(int action, int frame) {
        this.action = action;
        this.frame = 0;
    }

    /**
     * 获取矩形  水平方向 值
     *
     * @return 矩形（x, x + width）
     */
    public final int[] getHitRange() {
        // Left and right edges of the body box from the last updateHitbox.
        int rect[] = {bodyBox.x, bodyBox.x + bodyBox.width};
        return rect;
    }

    public final Pet getWeaponBox() {
        // Same offset removal as update, so with weapon 0 actions above 12 use weapon action 0.
        int currAction = 0;
        if (action > ACTION_FALL) {
            currAction = weaponType == 1 ? action - 5 : (weaponType == 2 ? action - 10 : (weaponType == 3 ? action - 15 : 0));
        } else {
            currAction = action;
        }
        if (weaponBox == null) {
            weaponBox = new Pet();
        }
        // If the weapon animation was released, weapon 0 with image level 0 is reloaded here.
        if (weaponAnim == null) {
            weaponAnim = new Animation2("/main/aniweapon0.ani");
            Image weaponImg = DrawUtil.loadImage("/main/imgweapon00.png");
            weaponAnim.setImage(weaponImg);
        }
        // The frame box's x and y are offsets from the character and are moved into world space.
        weaponBox = Animation2.getFrameBox(weaponAnim, currAction, frame, facingLeft);
        weaponBox.setPosition(posX + weaponBox.x, posY + weaponBox.y);
        return weaponBox;
    }

    public final Pet getBodyBox() {
        return bodyBox;
    }

    public final void clearSoulCounts() {
        // Clears the per-weapon hit counts and the points-per-hit tier.
        for (byte i = 0; i < soulCounts.length; i++) {
            soulCounts[i] = 0;
        }
        comboTier = 0;
    }

    public final void updateComboLevel() {
        // Decays comboLevel by time since GameScene.instance.comboStartTime: level 4 from 4 s, 3
        // from 8 s, down to 0 at 20 s, with points set to level*100. It never raises the level: at
        // 5 s a level of 2 stays 2. Below 4 s nothing changes.
        if (comboLevel <= 0) {
            return;
        }
        short lastLevel = comboLevel;
        short lastPoints = comboPoints;
        if (System.currentTimeMillis() - GameScene.instance.comboStartTime >= 20000L) {
            comboLevel = 0;
            comboPoints = 0;
        } else if (System.currentTimeMillis() - GameScene.instance.comboStartTime >= 16000L) {
            comboLevel = 1;
            comboPoints = 1 * 100;
        } else if (System.currentTimeMillis() - GameScene.instance.comboStartTime >= 12000L) {
            comboLevel = 2;
            comboPoints = 2 * 100;
        } else if (System.currentTimeMillis() - GameScene.instance.comboStartTime >= 8000L) {
            comboLevel = 3;
            comboPoints = 3 * 100;
        } else if (System.currentTimeMillis() - GameScene.instance.comboStartTime >= 4000L) {
            comboLevel = 4;
            comboPoints = 4 * 100;
        }
        if (comboLevel > lastLevel) {
            comboLevel = lastLevel;
            comboPoints = lastPoints;
        }
    }

    public final void addComboHit(boolean hit, int hitX, int hitY) {
        // Player hits only: each hit counts, refreshes comboTimer and sets this weapon's count.
        // The count divided by a per-weapon step (48, 18, 147, 22) sets the minimum points per
        // hit: 1, 3, 6, or 10 from three steps. Weapon 1 at 40 hits gives 40/18 = 2, so each hit
        // adds at least 6.
        if (!isComputer && hit) {
            continuousHits++;
            comboTimer = 50;

            DrawUtil.log("continueAtkNums", continuousHits + "");

            //武器类别索引
            soulCounts[weaponType] = (short) continuousHits;

            byte hitSoldiers = 0;
            switch (weaponType) {
                case 0:
                    hitSoldiers = (byte) (soulCounts[weaponType] / 48);
                    break;
                case 1:
                    hitSoldiers = (byte) (soulCounts[weaponType] / 18);
                    break;
                case 2:
                    hitSoldiers = (byte) (soulCounts[weaponType] / 147);
                    break;
                case 3:
                    hitSoldiers = (byte) (soulCounts[weaponType] / 22);
                    break;
                default:
                    break;
            }

            if (hitSoldiers <= 0) {
                if (comboTier <= 0) {
                    comboTier = 1;
                }
            } else if (hitSoldiers >= 3) {
                comboTier = 10;
            } else if (hitSoldiers >= 2) {
                if (comboTier < 6) {
                    comboTier = 6;
                }
            } else if (hitSoldiers > 0) {
                if (comboTier < 3) {
                    comboTier = 3;
                }
            }
            DrawUtil.log("addPoints ", comboTier + "");
            // Points are capped at 500, so comboLevel tops out at 5.
            comboPoints += comboTier;
            //最多500连击点
            if (comboPoints > 500) {
                comboPoints = 500;
            }
            comboLevel = (short) (comboPoints / 100);
        }
        // The hit effect comes from effectIndexTable by segment index within the weapon's chain:
        // weapon 2 in action 20 is segment 2 and plays effect 12; actions outside the five from
        // the chain start play nothing.
        if (!isComputer) {
            DrawUtil.randomInt(4);
            if (weaponType == 0 && (action >= ACTION_CIRCLE && action < ACTION_CIRCLE + 5)) {
                byte t = effectIndexTable[weaponType][action - ACTION_CIRCLE];
                EffectFactory.getInstance().create(t, -1).play(hitX, hitY, false, this.facingLeft);
            } else if (weaponType == 1 && (action >= ACTION_CIRCLE_AIR && action < ACTION_CIRCLE_AIR + 5)) {
                byte t = effectIndexTable[weaponType][action - ACTION_CIRCLE_AIR];
                EffectFactory.getInstance().create(t, -1).play(hitX, hitY, false, this.facingLeft);
            } else if (weaponType == 2 && (action >= ACTION_WIDE_AIR && action < ACTION_WIDE_AIR + 5)) {
                byte t = effectIndexTable[weaponType][action - ACTION_WIDE_AIR];
                EffectFactory.getInstance().create(t, -1).play(hitX, hitY, false, this.facingLeft);
            } else if (weaponType == 3 && (action >= ACTION_BIG_SKILL_AIR && action < ACTION_BIG_SKILL_AIR + 5)) {
                byte t = effectIndexTable[weaponType][action - ACTION_BIG_SKILL_AIR];
                EffectFactory.getInstance().create(t, -1).play(hitX, hitY, false, this.facingLeft);
            }
        }
    }

    public final void spawnRandomEffect(int x, int y) {
        // Picks one of the current weapon's hit effects at random and plays it at the given point.
        byte t = effectIndexTable[weaponType][DrawUtil.randomInt(effectIndexTable[weaponType].length)];
        EffectFactory.getInstance().create(t, -1).play(x, y, false, this.facingLeft);
    }

    public final void changeWeapon(int type, int level) {
        // Switches weapon and image; the image name joins type and level digits, so type 2 level 1
        // loads imgweapon21.png. Attack totals are not recomputed here.
        weaponType = (byte) type;
        weaponLevel = (byte) level;
        if (weaponAnim != null) {
            Animation2.release(weaponAnim);
        }
        weaponAnim = null;
        weaponAnim = new Animation2("/main/aniweapon" + type + ".ani");
        Image weaponImg = DrawUtil.loadImage("/main/imgweapon" + type + level + ".png");
        weaponAnim.setImage(weaponImg);

        // Weapons 1 and 3 also load a shared Effect2 animation each time they are equipped.
        if (weaponType == 1) {
            Effect2.sharedAnimA = new Animation2("/main/animation0.ani");
            return;
        }
        if (weaponType == 3) {
            Effect2.sharedAnimB = new Animation2("/main/animation1.ani");
        }
    }

    public final void changeWeaponLevel(int level) {
        this.weaponLevel = (byte) level;
        // Swaps only the weapon image and keeps the animation, so weaponAnim must be loaded.
        Image weaponImg = DrawUtil.loadImage("/main/imgweapon" + this.weaponType + this.weaponLevel + ".png");
        weaponAnim.setImage(weaponImg);
    }

    /**
     * 角色被攻击
     *
     * @param dir 角色被撞击的方向
     */
    public final void startHurtReaction(int dir) {
        // Ignored during ACTION_STEP, ACTION_DEAD, ACTION_KNOCK, ACTION_SQUAT and ACTION_POWER.
        // Otherwise the character faces the hit (dir > 0 faces left), becomes invincible for 15
        // updates and recoils 3 steps of 2 px.
        if (action == ACTION_STEP || action == ACTION_DEAD || action == ACTION_KNOCK || action == ACTION_SQUAT || action == ACTION_POWER) {
            return;
        }
        //转向受击方向
        if (!facingLeft && dir > 0) {
            facingLeft = true;
            posX += 21;
        } else if (facingLeft && dir < 0) {
            facingLeft = false;
            posX -= 21;
        }

        invincibleTime = 15;

        prevAction = action;
        action = ACTION_STEP;
        frame = 0;
        stepsLeft = 3;

        if (!isComputer) {
            Effect2 effect = EffectFactory.getInstance().create(14, -1);
            effect.play(this.hitX, hitY, false, false);
        }

    }

    public final void hitBy(int dir, int damage, boolean isCritical) {
        // Order: recoil, defence-reduced HP loss, then a number particle carrying the damage as
        // passed in, 25 px higher when critical.
        this.startHurtReaction(dir);
        takeDamage(damage);
        if (isCritical) {
            GameScene.particles.addElement(new Particle((byte) 1, bodyBox.x + (bodyBox.width / 2), bodyBox.y - 25, damage));
            return;
        }
        GameScene.particles.addElement(new Particle((byte) 0, bodyBox.x + (bodyBox.width / 2), bodyBox.y, damage));
    }

    //用于普通怪物接触战斗
    public final void startStunnedBy(int ivn, int steps, int dir) {
        // Contact stun that interrupts any action but ACTION_DEAD; it sets the given invincibility
        // and slide steps and plays the hit effect at GameScene.player's hit point.
        if (action == ACTION_DEAD) {
            return;
        }
        if (!facingLeft && dir > 0) {
            facingLeft = true;
            this.posX += 21;
        } else if (facingLeft && dir < 0) {
            facingLeft = false;
            this.posX -= 21;
        }
        invincibleTime = ivn;
        frame = 0;
        stepsLeft = steps;
        prevAction = action;
        action = ACTION_DEAD;
        Effect2 efx = EffectFactory.getInstance().create(14, -1);
        efx.play(GameScene.player.hitX, GameScene.player.hitY, false, false);

    }

    public final void takeDamage(int value) {
        // Defence is subtracted but at least 1 is always lost: 30 damage against defence 40 costs
        // 1.
        int dear = value - this.totalDef;
        if (dear <= 0) {
            dear = 1;
        }
        if (dear > 0) {
            loseHp(dear);
        }
    }

    public final void loseHp(int value) {
        // A dead computer opponent ignores further damage. On reaching 0 HP both big-skill arrays
        // are emptied, the death pose starts and GameScreen input is locked, for computer and
        // player alike.
        if (isComputer && curHp <= 0) {
            return;
        }
        curHp -= value;
        totalDamage += value;

        // Damage numbers appear half a body width toward the facing side, above the body by the
        // background image's height.
        if (!isComputer) {
            int offsetX = facingLeft ? (-(bodyBox.width / 2)) : bodyBox.width / 2;
            GameScene.particles.addElement(new Particle((byte) 2, posX + offsetX, bodyBox.y - GameScene.bgImage.getHeight(), value));
        }
        if (curHp <= 0) {
            curHp = 0;
            leftBigSkills = new Attack[0];
            rightBigSkills = new Attack[0];
            setAction(ACTION_POWER);
            DrawUtil.log("死亡后设置的action ", action + "");
            GameScreen.inputLocked = true;
            idleFrames = 0;

            // A computer opponent's death while soulDropped is false calls
            // GameScene.instance.startBoss for the chapter, gives the player its purple souls,
            // shows one soul effect per soul with delays 5 apart, and grants expReward.
            if (isComputer && !soulDropped) {
                GameScene.instance.startBoss(GameScene.chapter);
                int drop = this.soulDropNum;
                DrawUtil.log("dropSoulNums ======", "   dropSoulNums" + drop);
                GameScene.player.absorbSoul(2, drop);
                for (int i = 0; i < drop; i++) {
                    Effect2 eff = EffectFactory.getInstance().create(2, 2);
                    eff.play(bodyBox.getCenterX() + DrawUtil.randomInt(10)
                            , bodyBox.getCenterY() + DrawUtil.randomInt(30) + 15
                            , false, false);
                    eff.setDelay(i * 5);
                }
                GameScene.player.gainExp(expReward);
            }
        }
    }

    public final boolean isPowerReady() {
        return power;
    }

    /**
     * Full restore at the current totals with 39 invincible updates, input unlocked and a return
     * to the last safe position.
     */
    public final void respawn() {
        setAction(ACTION_STAND);
        //设置无敌
        invincibleTime = 39;
        power = false;
        curHp = totalLife;
        curMp = totalMagic;
        dead = false;
        inputBlocked = false;
        GameScreen.inputLocked = false;
        resetPosition();
    }

    private void resetPosition() {
        // A dead character is not moved. Dirty maps place it 26 px, or 46 px if facing left, past
        // cursor.
        if (curHp <= 0) {
            return;
        }
        // Default restore: last recorded standing x, at the top of the map (y 0).
        posX = prevX;
        posY = 0;

        // In chapter 6 the player restarts at x 26, or 46 facing left, and the camera is
        // recentred.
        if (GameScene.chapter == 6 && !isComputer) {
            posX = 26;
            if (facingLeft) {
                posX += 20;
            }
        }
        if (GameScene.instance.dirty) {
            posX = 26;
            if (facingLeft) {
                posX += 20;
            }
            posX = GameScene.instance.cursor + posX;
            GameScene.centerCamera();
            return;
        }
        if (GameScene.chapter == 6 && !isComputer) {
            GameScene.centerCamera();
        }
    }

    public final void gainExp(int value) {
        // Gain is value times expMultiplier, halved: 40 with multiplier 1 gives 20. On reaching
        // expToNext the level rises by one, the surplus is dropped and setLevel refills life and
        // magic, so one call raises at most one level.
        int expGain = (value * expMultiplier) / 2;

        curExp += expGain;
        DrawUtil.log("增加经验", expGain + "");
        DrawUtil.log("经验倍数", expMultiplier + "");
        //经验满了自动升级
        if (curExp >= expToNext) {
            curExp = 0;
            level++;
            int offsetX = facingLeft ? (-(bodyBox.width / 2)) : (bodyBox.width / 2);
            GameScene.particles.addElement(new Particle((byte) 3, posX + offsetX, bodyBox.y - GameScene.levelUpImage.getHeight()));
            DrawUtil.log("外 this.level", level + "");
            setLevel(level);
        }
    }

    /**
     * 是否可以受到伤害
     */
    public final boolean isActable() {
        // True only when actions are allowed, no hurt, stun, knockdown, stop or death pose is
        // running, and invincibility has run out.
        return canAct && action != ACTION_STEP && action != ACTION_DEAD && action != ACTION_KNOCK && action != ACTION_SQUAT && action != ACTION_POWER && invincibleTime == 0;
    }

    /**
     * 吸收魂魄  type: 0 绿魂(生命)  1 蓝魂(魔法)  2 紫魂
     */
    public final void absorbSoul(int type, int value) {
        // Type 0 restores lifeResume HP per soul and type 1 magicResume MP, both capped at the
        // totals; type 2 adds value*25*purpleSoulMultiplier to all three purple counters, so 3
        // souls at multiplier 2 give 150. Other types do nothing.
        switch (type) {
            case 0: {
                int gainHp = lifeResume * value;
                absorbedGreen += gainHp;
                DrawUtil.log("吸收绿魂数量", gainHp + "");
                curHp += gainHp;
                if (curHp > totalLife) {
                    curHp = totalLife;
                    return;
                }
                break;
            }
            case 1: {
                int gainBlue = value * magicResume;
                absorbedBlue += gainBlue;
                DrawUtil.log("吸收蓝魂数量", gainBlue + "");
                curMp += gainBlue;
                if (curMp > totalMagic) {
                    curMp = totalMagic;
                }
                break;
            }
            case 2: {
                int gainPurple = value * 25 * purpleSoulMultiplier;
                absorbedPurple += gainPurple;
                purpleSoulTotal += gainPurple;
                purpleSoulGain += gainPurple;
                DrawUtil.log("吸收紫魂数量", gainPurple + "");
                DrawUtil.log("紫魂翻得倍数purpleSoulDouble", purpleSoulMultiplier + "");
                return;
            }
            default:
                break;
        }
    }

    public final void addOffsetY(int offset) {
        offsetY += offset;
    }

    public final void setController(Effect controller) {
        // Starts riding the given Effect; setControllerActive(false) stops it without dropping the
        // reference.
        hasController = true;
        this.controller = controller;
    }

    public final void setControllerActive(boolean flag) {
        hasController = flag;
    }

    public final Pet getFootBox() {
        return footBox;
    }

    private void spawnBigSkill(int count) {
        // Weapon 2 left skill: count projectiles fan out, start x spread by 30*lookupSin(angle) >>
        // 8 ahead of the body and each with a y offset in 20 px rows. Only counts 3, 5 and 8 have
        // tables; others leave every angle and offset 0.
        short[] angles = new short[count];
        switch (count) {
            case 3:
                angles[0] = 0;
                angles[1] = 60;
                angles[2] = 300;
                break;
            case 5:
                angles[0] = 0;
                angles[1] = 60;
                angles[2] = 90;
                angles[3] = 270;
                angles[4] = 300;
                break;
            case 8:
                angles[0] = 0;
                angles[1] = 60;
                angles[2] = 90;
                angles[3] = 120;
                angles[4] = 180;
                angles[5] = 240;
                angles[6] = 270;
                angles[7] = 300;
                break;
            default:
                break;
        }

        short[] offsetsY = new short[count];
        if (count == 3) {
            offsetsY[0] = 0;
            offsetsY[1] = -20;
            offsetsY[2] = 20;
        } else if (count == 5) {
            offsetsY[0] = 0;
            offsetsY[1] = -20;
            offsetsY[2] = -40;
            offsetsY[3] = 40;
            offsetsY[4] = 20;
        } else if (count == 8) {
            offsetsY[0] = 0;
            offsetsY[1] = -20;
            offsetsY[2] = -40;
            offsetsY[3] = -20;
            offsetsY[4] = 0;
            offsetsY[5] = 20;
            offsetsY[6] = 40;
            offsetsY[7] = 20;
        }

        Attack att;
        for (int i = 0; i < count; i++) {
            int speedX = (30 * (DrawUtil.lookupSin(angles[i])) >> 8);
            att = EffectFactory.getInstance().create((byte) 7
                    , true
                    , Attack.types[7]
                    , this);
            // Facing left the projectiles start 10 px behind posX, facing right at the body's far
            // edge.
            int storX = facingLeft ? (posX - 10 - speedX) : (posX + bodyBox.width + speedX);
            att.launch(storX, hitY + offsetsY[i], (byte) 8, facingLeft);
        }

        // The caster switches to action 18, which weapon 2 maps back to ACTION_CIRCLE, and reports
        // back after 20 updates.
        delayTimer = 20;
        action = ACTION_WIDE_AIR;
        frame = 0;
    }

    public static short[] buildAngleTable(int count) {
        // Evenly spaced angles in degrees, 360/count truncated (7 gives steps of 51); counts
        // outside 1 to 10 return all zeros, and 0 gives an empty array.
        short[] angles = new short[count];
        switch (count) {
            case 1:
                angles[0] = 0;
                break;
            case 2:
                angles[0] = 0;
                angles[1] = 180;
                break;
            case 3:
                angles[0] = 0;
                angles[1] = 120;
                angles[2] = 240;
                break;
            case 4:
                angles[0] = 0;
                angles[1] = 90;
                angles[2] = 180;
                angles[3] = 270;
                break;
            case 5:
                angles[0] = 0;
                angles[1] = 72;
                angles[2] = 144;
                angles[3] = 216;
                angles[4] = 288;
                break;
            case 6:
                angles[0] = 0;
                angles[1] = 60;
                angles[2] = 120;
                angles[3] = 180;
                angles[4] = 240;
                angles[5] = 300;
                break;
            case 7:
                angles[0] = 0;
                angles[1] = 51;
                angles[2] = 102;
                angles[3] = 153;
                angles[4] = 204;
                angles[5] = 255;
                angles[6] = 306;
                break;
            case 8:
                angles[0] = 0;
                angles[1] = 45;
                angles[2] = 90;
                angles[3] = 135;
                angles[4] = 180;
                angles[5] = 225;
                angles[6] = 270;
                angles[7] = 315;
                break;
            case 9:
                angles[0] = 0;
                angles[1] = 40;
                angles[2] = 80;
                angles[3] = 120;
                angles[4] = 160;
                angles[5] = 200;
                angles[6] = 240;
                angles[7] = 280;
                angles[8] = 320;
                break;
            case 10:
                angles[0] = 0;
                angles[1] = 36;
                angles[2] = 72;
                angles[3] = 108;
                angles[4] = 144;
                angles[5] = 180;
                angles[6] = 216;
                angles[7] = 252;
                angles[8] = 288;
                angles[9] = 324;
                break;
            default:
                break;
        }
        return angles;
    }

    /**
     * 统计左键大招中仍存活的攻击数量
     */
    public final int countAliveSouls() {
        // Counts active attacks in leftBigSkills, which must be set.
        int aliveSouls = 0;
        for (short i = 0; i < leftBigSkills.length; i++) {
            if (leftBigSkills[i].active) {
                aliveSouls++;
            }
        }
        return aliveSouls;
    }

    /**
     * 圣环  count 放几个圈圈
     */
    private void spawnSkillBurst(int count) {
        // Weapon 3 left skill: count rings centred on the body and spread by buildAngleTable, all
        // starting at once in mode 6; the scene is told after 20 updates.
        short[] angles = buildAngleTable(count);
        Attack a;

        for (int i = 0; i < count; i++) {
            a = EffectFactory.getInstance().create((byte) 1
                    , true
                    , Attack.types[1]
                    , this);
            a.setLevel(0);
            a.setPosition(this.bodyBox.x + (this.bodyBox.width - a.getHitBox().width) / 2,
                    bodyBox.y + this.bodyBox.height / 2 + a.getHitBox().height / 2);
            a.angle = angles[i];
            a.setDelay(0);
            a.mode = 6;
            a.activate();
        }
        delayTimer = 20;

    }

    private void spawnRightSkill(int count) {
        // Weapon 3 right skill: count attacks launched from the camera's top-right corner when
        // facing left or top-left when facing right, each with screen x width/count*(i+1) and a
        // random delay; width 240 with count 3 gives 80, 160, 240.
        for (int i = 0; i < count; i++) {
            Attack att = EffectFactory.getInstance().create((byte) 1
                    , false
                    , Attack.types[1]
                    , this);
            if (facingLeft) {
                att.x = (short) (GameScreen.screenWidth / count * (i + 1));
                att.y = (short) (posY - GameScene.cameraY);
                att.launch(GameScene.cameraX + GameScreen.screenWidth, GameScene.cameraY, (byte) 9, facingLeft);
            } else {
                att.x = (short) (GameScreen.screenWidth / count * (i + 1));
                att.y = (short) (posY - GameScene.cameraY);
                att.launch(GameScene.cameraX, GameScene.cameraY, (byte) 9, facingLeft);
            }
            att.setDelay(DrawUtil.randomInt(30));
            att.angle = 0;
        }
        // Burst and shake follow 4 updates later; action 24 maps back to ACTION_WIDE for weapon 3.
        flashTimer = 4;
        hasBurst = true;
        action = 24;
        frame = 0;

        delayTimer = 12;
    }

    private void refreshBigSkillState() {
        //上一次的大招仍有存活的攻击时不能再放
        if (!inputBlocked && !GameScene.instance.active) {
            // Unless input is blocked or the scene is active, a new cast waits until every attack
            // of the previous cast on the same side is inactive; a running delay or a pending cast
            // also refuses it.
            boolean allDone = true;
            if (useFirstBranch) {
                for (int i = 0; i < leftBigSkills.length; i++) {
                    if (leftBigSkills[i].active) {
                        allDone = false;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < rightBigSkills.length; i++) {
                    DrawUtil.log("right_Big_Skills[" + i + "].isAlive", rightBigSkills[i].active + "");
                    if (rightBigSkills[i].active) {
                        allDone = false;
                        break;
                    }
                }
            }
            if (!allDone) {
                return;
            }
        }
        if (delayTimer > 0 || skillPending) {
            return;
        }
        // Player casts outside debug mode and an active scene cost MP from the level of the weapon
        // tab's first attribute: left 30 + 30*level, right 50 + 50*level, so level 2 costs 90 or
        // 150. Without enough MP nothing happens.
        if (!GameScene.instance.active && !GameScreen.isDebug && !isComputer) {
            byte weaponTypeLocal = this.weaponType;
            boolean useFirstBranchLocal = this.useFirstBranch;
            DrawUtil.log("computeMp", "***************************************************computeMp");
            Item2 lr = GameScene.findTabByType(weaponTypeLocal);
            byte level = ((ScoreItem) lr.attributes.elementAt(0)).level;
            int costMp = 0;
            switch (weaponTypeLocal) {
                case 0:
                case 1:
                case 2:
                case 3:
                    costMp = useFirstBranchLocal
                            ? 30 + level * 30
                            : 50 + level * 50;
                    break;
                default:
                    break;
            }
            DrawUtil.log("missMp ", costMp + "");
            DrawUtil.log("curMp", curMp + "");
            if (curMp < costMp) {
                return;
            }
            curMp -= costMp;
        }
        // Paid: a cast effect plays at the body centre and update spawns the skill once
        // GameScene.canvasHeight is zero or less.
        GameScene.canvasHeight = 2;
        EffectFactory.getInstance().create(13, -1).play(this.hitX, hitY, false, false);
        skillPending = true;
    }

    public final int computeSkillDamage(byte weaponId, boolean wideFlag) {
        // Skill damage is skillPower plus 5% of it per bonus point of the weapon tab's type 3
        // attribute, which must exist. With skillPower 100 and bonus 4 the base is 120; wideFlag
        // keeps 120, otherwise weapon 0 gives 480, 1 gives 180, 2 gives 600 and 3 gives 84.
        Item2 item = GameScene.findTabByType(weaponId);
        ScoreItem powerAttr = null;
        for (int i = 0; i < item.attributes.size(); i++) {
            ScoreItem attr = (ScoreItem) item.attributes.elementAt(i);
            if (3 == attr.type) {
                powerAttr = attr;
                break;
            }
        }
        int weaponAttrLevel = powerAttr.bonus;
        int attrValAcc = skillPower * weaponAttrLevel * 5 / 100;
        int damage = 0;
        switch (weaponId) {
            case 0:
                // + binds tighter than <<, so the whole sum is shifted, multiplying it by 4.
                damage = wideFlag ? skillPower + attrValAcc : skillPower + attrValAcc << 2;
                break;
            case 1:
                damage = wideFlag ? skillPower + attrValAcc : (skillPower + attrValAcc) * 15 / 10;
                break;
            case 2:
                damage = wideFlag ? skillPower + attrValAcc : (skillPower + attrValAcc) * 5;
                break;
            case 3:
                damage = wideFlag ? skillPower + attrValAcc : (skillPower + attrValAcc) * 7 / 10;
                break;
            default:
                break;
        }
        DrawUtil.log("&*************************************weaponSkillValue", damage + "");
        return damage;
    }

    /**
     * 5个火球，数量固定
     */
    private void spawnFireBalls(int count) {
        // Weapon 0 left skill: five fire balls in a line ahead, 52 to 156 px from posX in 26 px
        // steps, the last argument counting down 5 to 1; count is not read.
        int offsetX = facingLeft ? -26 : 26;
        for (int i = 0; i < 5; i++) {
            EffectFactory.getInstance().create((byte) 0
                    , true
                    , Attack.types[0]
                    , this).launch(posX + offsetX * (i + 2), posY, facingLeft, (byte) 1, 5 - i);
        }
        action = ACTION_BIG_SKILL;
        frame = 0;
        delayTimer = 12;
    }

    /**
     * 星星从屏幕上方均匀落下
     */
    private void spawnStars(int count) {

        // Stars are spread evenly across the screen: width 240 with 3 stars gives 60, 120, 180,
        // each starting a random multiple of 64 px above the camera's top.
        int part = GameScreen.screenWidth / (count + 1);
        for (int i = 0; i < count; i++) {
            EffectFactory.getInstance().create((byte) 3
                    , false
                    , Attack.types[3]
                    , this).launch(GameScene.cameraX + part * (i + 1), GameScene.cameraY - (DrawUtil.randomInt(4) << 6)
                    , (byte) 2, false);
        }
        delayTimer = 20;
    }

    private void spawnCircleSkill(int count) {
        // Weapon 1 left skill: one attack rising from the screen bottom 55 px ahead, carrying
        // count; the scene waits (count+3)*4 updates, 32 for count 5, and a shake without burst
        // follows after 4.
        int offsetX = facingLeft ? -55 : 55;
        Attack attack;
        attack = EffectFactory.getInstance().create((byte) 5
                , true
                , Attack.types[5]
                , this);
        attack.setPosition(posX + offsetX, GameScene.cameraY + GameScreen.screenHeight);
        attack.mode = 3;
        attack.count = count;
        attack.activate();
        action = 14;
        frame = 0;
        delayTimer = (count + 3) << 2;
        flashTimer = 4;
        hasBurst = false;
    }

    /**
     * 先在身前左右各排一列，最后在屏幕随机位置放一个
     */
    private void spawnWideSkill(int count) {
        // Weapon 1 right skill: half = (count+1)/2 attacks ahead at 32 px spacing from 55 px,
        // half-1 mirrored back from the same start, and one at a random screen x in mode 5; count
        // 5 gives offsets 55, 87, 119, then 23 and -9, plus the random one.
        int baseOffset = 55;
        int step = 32;
        if (facingLeft) {
            step = -32;
            baseOffset = -55;
        }
        int half = (count + 1) >> 1;
        Attack attack;
        for (int i = 0; i < half; i++) {
            attack = EffectFactory.getInstance().create((byte) 5
                    , false
                    , Attack.types[5]
                    , this);
            attack.setPosition(posX + baseOffset + i * step, GameScene.cameraY + GameScreen.screenHeight);
            attack.mode = 4;
            // Delays of i+4 stagger the column outward from its first attack.
            attack.setDelay(i + 4);
            attack.activate();
        }
        for (int i = 1; i < half; i++) {
            attack = EffectFactory.getInstance().create((byte) 5
                    , false
                    , Attack.types[5]
                    , this);
            attack.setPosition(posX + baseOffset - i * step, GameScene.cameraY + GameScreen.screenHeight);
            attack.mode = 4;
            attack.setDelay(i + 4);
            attack.activate();
        }
        attack = EffectFactory.getInstance().create((byte) 5
                , false
                , Attack.types[5]
                , this);
        attack.setPosition(GameScene.cameraX + DrawUtil.randomInt(GameScreen.screenWidth), GameScene.cameraY + GameScreen.screenHeight);
        attack.mode = 5;
        attack.count = 30;
        attack.setDelay(12);
        attack.activate();
        action = 14;
        frame = 0;
        // The scene is told after half+8 updates, 11 for count 5.
        delayTimer = half + 8;
        flashTimer = 4;
        hasBurst = false;
    }

    /**
     * 震动请求（同一时刻只允许一个），amount 为震动幅度，times 为震动次数。
     */
    public static void requestShake(int amount, int times) {
        // A shake already running is left alone; this only starts one when none is active.
        if (shaking) {
            return;
        }
        shaking = true;
        shakeAmount = amount;
        shakeTimes = times;
    }
}
