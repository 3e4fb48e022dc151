/*
 * Plays one short animation at a world point, optionally after a delay and for a set number of
 * loops. EffectFactory owns each instance, updates it every frame and drops it once active turns
 * false. Types 0 and 1 use animations shared through static fields and play action 0. Every other
 * type uses one effects animation loaded on first use, taking its action from the type, or from
 * variant for type 2.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 短暂的视觉特效。类型：0 武器 1 的爆裂（sharedAnimA），1 武器 3 的爆裂（sharedAnimB），
 * 2 魂（variant 0 绿、1 蓝、2 紫），3~12 武器命中火花，13 技能蓄力，14 受伤。
 */
public final class Effect2 {
	public static Animation2 sharedAnimA;
	public static Animation2 sharedAnimB;
	private static Animation2 effects;

	boolean active = true;
	private Animation2 anim;
	private int action;
	private int frame;
	private int x;
	private int y;
	private boolean mirrored;
	private int delay;
	/**
	 * Number of loops left; the default of 1 plays the animation once.
	 */
	private int mode = 1;

	Effect2(int type, int variant) {
		if (type == 0) {
			anim = sharedAnimA;
		} else if (type == 1) {
			anim = sharedAnimB;
		} else {
			if (effects == null) {
				effects = new Animation2("/effect/effects.ani");
			}
			anim = effects;
			action = type == 2 ? variant : type;
		}
	}

	public final void play(int x, int y, boolean flag, boolean mirrored) {
		this.x = x;
		this.y = y;
		this.mirrored = mirrored;
		frame = 0;
		active = true;
	}

	/**
	 * 延迟 ticks 帧后才出现
	 */
	public final void setDelay(int ticks) {
		delay = ticks;
	}

	/**
	 * 动画播放 n 次后结束
	 */
	public final void setMode(int n) {
		mode = n;
	}

	final void update() {
		// While delaying, the frame does not advance and draw shows nothing.
		if (delay > 0) {
			delay--;
			return;
		}
		// A missing animation counts as one finished loop on each update, so such an effect still
		// expires after mode updates.
		if (anim == null || ++frame >= Animation2.frameCount(anim, action)) {
			frame = 0;
			if (--mode <= 0) {
				active = false;
			}
		}
	}

	final void draw(Graphics g) {
		if (delay == 0) {
			Animation2.drawFrame(g, anim, x - GameScene.cameraX, y - GameScene.cameraY, action, frame, mirrored);
		}
	}
}
