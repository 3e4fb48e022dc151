/*
 * Runs one moving attack box, either for the hero (built through the package constructor, with
 * hero set) or for a boss (built through the public constructor, with boss set). Each update first
 * waits out delay, then advances the frame and notes whether the action looped. It then moves the
 * box by kind in moveHeroAttack or moveBossAttack. If the attack is still active, it deals damage:
 * a hero attack passes its box and the struck list to GameScene.hitEnemies, and a boss attack
 * stuns and damages the player on overlap. end() clears the running state so that activate() or
 * launch() can reuse the object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 攻击：英雄的大技能或首领的招式。英雄的攻击由 EffectFactory 创建，打首领、首领的手和电脑对手；
 * 首领的攻击打英雄。每种攻击按 kind 和 mode 移动，结束后自己变为不活动，可被首领重新启用。
 */
public final class Attack {
	/**
	 * 按 kind 索引的攻击动画，英雄能放技能之前载入
	 */
	public static Animation2[] types;

	public boolean active;
	public boolean flip;
	public boolean frozen;
	public byte phase;
	public byte mode;
	public int count;
	public int lifetime;
	public short angle;
	public short x;
	public short y;

	private byte kind;
	private Animation2 anim;
	private Player hero;
	private boolean left;
	private BossSprite boss;
	private int variant;
	private int frame;
	private int delay;
	private int level;
	private boolean facingLeft;
	private int timer;
	private int startY;
	private int targetX;
	private int targetY;
	/**
	 * Targets already hit during this activation. It is cleared by activate, by end and by each
	 * new rise of kind 5 in mode 3, so a target is damaged at most once per pass.
	 */
	private Vector struck = new Vector();

	/**
	 * 首领的攻击，创建后立即活动。
	 */
	public Attack(byte kind, byte id, int x, int y, int variant, BossSprite owner) {
		this.kind = kind;
		this.anim = types[kind];
		this.boss = owner;
		setPosition(x, y);
		setVariant(variant);
		active = true;
	}

	Attack(byte kind, boolean left, Animation2 anim, Player owner) {
		this.kind = kind;
		this.left = left;
		this.anim = anim;
		this.hero = owner;
		active = true;
	}

	public final void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
		startY = y;
	}

	/**
	 * 跟随首领移动
	 */
	public final void moveTo(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * 播放的动作；kind 18 同时是阶段：0 开始，1 循环，2 结束。
	 */
	public final void setVariant(int v) {
		variant = v;
		frame = 0;
		if (kind == 18) {
			phase = (byte) v;
		}
	}

	/**
	 * 延迟 t 帧，之前不显示也不伤人
	 */
	public final void setDelay(int t) {
		delay = t;
	}

	public final void setLevel(int l) {
		level = l;
	}

	public final void activate() {
		active = true;
		timer = 0;
		frame = 0;
		startY = y;
		if (lifetime <= 0) {
			lifetime = 60;
		}
		struck.removeAllElements();
	}

	/**
	 * mode 9 时 x、y 已是屏幕上的目标点，攻击从 (x, y) 扫向它。
	 */
	public final void launch(int x, int y, byte mode, boolean facingLeft) {
		this.mode = mode;
		this.facingLeft = facingLeft;
		if (mode == 9) {
			// These reads must happen before setPosition below overwrites x and y; adding the
			// camera offset turns the screen point into world coordinates.
			targetX = GameScene.cameraX + this.x;
			targetY = GameScene.cameraY + this.y;
		}
		setPosition(x, y);
		activate();
	}

	/**
	 * 按 order 的先后依次出现
	 */
	public final void launch(int x, int y, boolean facingLeft, byte mode, int order) {
		launch(x, y, mode, facingLeft);
		// Order 1 appears at once, order 2 after 3 frames and order 3 after 6 frames.
		delay = (order - 1) * 3;
	}

	public final Pet getHitBox() {
		// Hero attacks mirror by facingLeft and boss attacks by flip; the box is relative to the
		// anchor and is moved to (x, y) here.
		Pet box = Animation2.getFrameBox(anim, variant, frame, hero != null ? facingLeft : flip);
		box.translate(x, y);
		return box;
	}

	public final void update() {
		if (!active) {
			return;
		}
		if (delay > 0) {
			delay--;
			return;
		}
		timer++;
		boolean looped = false;
		// looped is true only on the update in which the last frame wraps back to 0, which tells
		// one-shot kinds to end.
		if (++frame >= Animation2.frameCount(anim, variant)) {
			frame = 0;
			looped = true;
		}
		if (hero != null) {
			moveHeroAttack(looped);
		} else {
			moveBossAttack(looped);
		}
		// An attack that ended during this move deals no damage this frame.
		if (!active) {
			return;
		}
		Pet box = getHitBox();
		if (hero != null) {
			GameScene.instance.hitEnemies(box, hero.computeSkillDamage(hero.weaponType, left), false, struck);
		} else if (GameScene.player.isActable() && DrawUtil.intersects(box, GameScene.player.getBodyBox())) {
			// Boss attacks keep no struck list, so repeated hits are limited only by the isActable
			// check.
			GameScene.player.startStunnedBy(15, 2, 0);
			GameScene.player.takeDamage(boss.attackPower);
		}
	}

	private void moveHeroAttack(boolean looped) {
		switch (kind) {
			case 1:
				if (mode == 6) {
					// 圣环绕英雄旋转
					int radius = 40 + level * 10;
					// lookupSin(angle + 90) acts as the cosine, and >> 8 removes the 256 scale. At
					// level 0 the radius is 40, so angle 0 puts the ring 40 to the right of the
					// hit point at the same height.
					angle = (short) ((angle + 15) % 360);
					x = (short) (hero.getHitX() + (radius * DrawUtil.lookupSin(angle + 90) >> 8));
					y = (short) (hero.getHitY() + (radius * DrawUtil.lookupSin(angle) >> 8));
					if (timer >= lifetime) {
						end();
					}
				} else {
					// 从屏幕边缘扫向目标点
					int dx = targetX - x;
					int dy = targetY - y;
					// Uses the larger axis distance, so the larger axis moves 16 per frame: dx 64
					// and dy 32 step by 16 and 8. The attack ends once it is within one step of
					// the target.
					int dist = Math.max(Math.abs(dx), Math.abs(dy));
					if (dist <= 16) {
						end();
					} else {
						x += dx * 16 / dist;
						y += dy * 16 / dist;
					}
				}
				break;
			case 2:
				// 沿地面前进 lifetime 帧
				x += facingLeft ? -8 : 8;
				// Kind 2 counts lifetime down, whereas the ring compares timer against it.
				if (--lifetime <= 0) {
					end();
				}
				break;
			case 3:
				y += 12;
				if (y > GameScene.cameraY + GameScreen.screenHeight) {
					end();
				}
				break;
			case 5:
				// 从屏幕底部升起：mode 3 升起 count 次，mode 4 一次，mode 5 升起后停留 count 帧
				if (y > startY - 120) {
					y -= 20;
				} else if (mode == 3 && --count > 0) {
					y = (short) startY;
					struck.removeAllElements();
				} else if (mode != 5 || --count <= 0) {
					end();
				}
				break;
			case 7:
				x += facingLeft ? -12 : 12;
				if (x < GameScene.cameraX - 40 || x > GameScene.cameraX + GameScreen.screenWidth + 40) {
					end();
				}
				break;
			default:
				// 火球原地爆开一次
				if (looped) {
					end();
				}
				break;
		}
	}

	private void moveBossAttack(boolean looped) {
		switch (kind) {
			case 3:
				// 从屏幕上方落下
				y += 10;
				if (y > GameScene.cameraY + GameScreen.screenHeight) {
					end();
				}
				break;
			case 4:
				if (variant == 2) {
					y += 10;
					if (y > GameScene.cameraY + GameScreen.screenHeight) {
						end();
					}
				} else if (looped) {
					end();
				}
				break;
			case 5:
				// 从屏幕底部升起
				y -= 12;
				if (y < startY - 140) {
					end();
				}
				break;
			case 6:
			case 17:
				// 向远离首领的方向横扫
				x += flip ? -10 : 10;
				if (x < GameScene.cameraX - 60 || x > GameScene.cameraX + GameScreen.screenWidth + 60) {
					end();
				}
				break;
			case 18:
				// 蓄气：开始之后循环，结束段放完后冻结则消失，否则回到循环
				if (looped && phase != 1) {
					if (phase == 2 && frozen) {
						end();
					} else {
						setVariant(1);
					}
				}
				break;
			default:
				// 在原地击打一次
				if (looped) {
					end();
				}
				break;
		}
	}

	private void end() {
		active = false;
		if (kind == 18) {
			// Resets kind 18 to its start action, because activate does not reset variant.
			variant = 0;
		}
		timer = 0;
		frame = 0;
		phase = 0;
		frozen = false;
		lifetime = 0;
		struck.removeAllElements();
	}

	public final void draw(Graphics g) {
		if (!active || delay > 0) {
			return;
		}
		// Converts world coordinates to screen coordinates by subtracting the camera.
		Animation2.drawFrame(g, anim, x - GameScene.cameraX, y - GameScene.cameraY, variant, frame, hero != null ? facingLeft : flip);
	}
}
