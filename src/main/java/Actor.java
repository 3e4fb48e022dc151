/**
 * BossSprite 与 MovingSprite 的共同字段。
 */
public class Actor {
	/**
	 * 角色动画路径：下标 1~4、6、7 为各类型首领（首领表按下标引用），10 为首领的手。
	 */
	public static String[] animFiles = {null, "/boss/boss1.ani", "/boss/boss2.ani", "/boss/boss3.ani",
			"/boss/boss4.ani", null, "/boss/boss6.ani", "/boss/boss7.ani", null, null, "/boss/hand.ani"};

	/**
	 * World position; GameScene moves the boss's strike box by it and copies it to the boss's home
	 * point.
	 */
	public int x;
	public int y;
	/**
	 * pose selects the animation action and frameIndex the frame for the boss strike box, with
	 * facingRight passed as the mirror flag.
	 */
	public int pose;
	public int frameIndex;
	public boolean facingRight;
	public boolean enabled;
	public int type;
	public Animation2 animation;
	public Pet hitBox;
	public int hp;
	/**
	 * 死亡时掉落的魂数
	 */
	public int count;
	public int effectId;
	public int expGain;
	public int delay;
	/**
	 * 下一个建起的角色的攻击：首领表在建首领前设好，首领的构造函数用它给魔法球定伤害
	 */
	public static int nextAttackPower;
	/**
	 * The initializer runs at construction, so each actor keeps the value that was static at that
	 * moment.
	 */
	public int attackPower = nextAttackPower;
}
