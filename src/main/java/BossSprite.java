/*
 * Runs one boss enemy per instance as a per-frame state machine keyed on its type value (1, 2, 3,
 * 4, 6 or 7), and also handles its hits and its drawing. update() first runs any scripted move,
 * returns early for an inactive or dead boss, and then dispatches on type. For types 1 to 4, mode
 * 0 is the pose-driven melee loop, and modes 1 to 3 wait on a group of pooled Attack objects until
 * every member is inactive before returning to mode 0. Types 6 and 7 get two MovingSprite hands
 * and a MagicEffect array in the constructor and sequence them through attackPhase or subState.
 * paint() reads the same type, mode and arrays to draw the group that belongs to the current
 * state, and the static fields are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BossSprite extends Actor {

	public static Vector sharedList;
	/**
	 * 0 runs the pose loop; 1 to 3 mean a spawned attack group is in flight. Both update() and
	 * paint() branch on it, so a mode change also changes what gets drawn.
	 */
	public byte mode;
	/**
	 * Wall-clock milliseconds of the last type-1 warning strike, compared in whole seconds against
	 * 8 in update().
	 */
	public long lastAttackTime;
	/**
	 * Static action code drawn from actionWeights; types 1 and 3 later copy it into pose, so the
	 * action codes double as pose numbers.
	 */
	public static byte nextAction;
	/**
	 * Pool of action codes read through a random index, so a code listed more than once can be
	 * drawn through more indices.
	 */
	public static byte[] actionWeights;
	/**
	 * Static column index for spawnWisps: its parity is swapped at the start of each wave and it
	 * advances by 2 per wisp.
	 */
	private static byte spawnOffset;
	/**
	 * Type 6 phase: 0 chooses the next attack, 1 charges with secondEffect, 2 strikes with one
	 * hand, 3 claps both hands, 4 moves the body.
	 */
	private byte attackPhase;
	/**
	 * Type 7 counterpart of attackPhase, handled by updateAttack().
	 */
	private byte subState;
	/**
	 * Static attack choice: for type 2, 0 dashes and 1 casts effect; for type 4, 0, 1 and 2 select
	 * effect, the wisp row or secondEffect.
	 */
	private static byte choice;
	/**
	 * Type 3 teleport destination, computed when the action is chosen and applied at the end of
	 * pose 2.
	 */
	private int jumpX;
	private int jumpY;
	/**
	 * Goal for scripted moves (while moving is set) and for moveTowardTarget; type 6 uses one axis
	 * of it as its travel limit.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Rest point that types 6 and 7 return to and measure the player against, in bands of 65 and
	 * 122 px.
	 */
	public int homeX;
	public int homeY;
	/**
	 * Pixels per step for moveLeft, moveRight, moveTowardTarget and type 3 walking.
	 */
	public int speed;
	/**
	 * Scripted move flag; once the target is reached it clears itself and hands control back to
	 * the scene.
	 */
	public boolean moving;
	/**
	 * While false, update() only plays the animation at half rate and runs no attack logic.
	 */
	public boolean active;
	public boolean dead;
	/**
	 * Copied into facingRight during type 3 pose 3 after a teleport; it is false when the boss
	 * lands to the right of a left-facing player.
	 */
	private boolean facingLeft;
	public boolean visible;
	/**
	 * Passed to GameScene.release when a scripted move arrives.
	 */
	public Effect controller;
	private GameScene gameScene;
	/**
	 * Single pooled Attack reused by types 1, 2 and 4: it is created on first use and later
	 * reactivated and repositioned.
	 */
	Attack effect;
	/**
	 * Second pooled Attack, used by type 4 (choice 2) and by the type 6 charge.
	 */
	Attack secondEffect;
	/**
	 * Attack pools are created lazily and sized on first creation, then reused by setting active
	 * and moving each slot.
	 */
	Attack[] minions;
	Attack[] wisps;
	Attack[] projectiles;
	/**
	 * Waves fired in the current type-1 burst; spawnWisps and spawnProjectiles increment it and
	 * mode 1 or 2 compares it against 2 or 3.
	 */
	private byte counter;
	/**
	 * Completed idle animation loops; reaching 2 triggers an action choice for types 1 and 3.
	 */
	byte turnCount;
	/**
	 * Type 1: 1 leads to wisps and any other value to projectiles; type 3: 0 spawns minions and
	 * any other value spawns wisps.
	 */
	private byte variant;
	/**
	 * True while the type-1 warning strike is running; it blocks a new strike and trims the last
	 * entry from the action draw.
	 */
	private boolean alert;
	/**
	 * Hands of types 6 and 7, placed 110 px to each side of the body and 65 px below it; both are
	 * null for other types.
	 */
	MovingSprite leftHand;
	MovingSprite rightHand;
	/**
	 * MagicEffects for types 6 and 7 (six or two of them), updated and drawn every frame and
	 * relaunched together only when none is active.
	 */
	public MagicEffect[] parts;
	/**
	 * Type 6: set once an outbound move or charge has reached its end, so the next pass travels
	 * back toward home.
	 */
	private boolean returning;
	/**
	 * Type 6 and 7 tick counter: it gates the next attack at 39, times the early return at 26 and
	 * counts clap ticks up to 6.
	 */
	private byte stateTimer;
	/**
	 * Travel code for types 6 and 7: 0 left, 1 right, 2 and 3 up, 4 down, -1 none set.
	 */
	private byte direction;
	/**
	 * Static: true makes the type-3 minion wave start at the screen's left edge and step right,
	 * false starts it at the right edge and steps left.
	 */
	public static boolean spawnFromLeft;

	/**
	 * Places the boss at the spawn point; the third argument is not read. Only types 6 and 7 get
	 * hands and parts, laid out at x±110, y+65, and the early return keeps type 6 out of the type
	 * 7 block.
	 */
	public BossSprite(GameScene scene, int typeId, int unused, int spawnX, int spawnY) {
		this.speed = 4;
		this.type = typeId;
		this.enabled = true;
		this.moving = false;
		this.active = false;
		this.gameScene = scene;
		this.x = spawnX;
		this.y = spawnY;
		if (this.type == 6) {
			this.leftHand = new MovingSprite(this, (byte) 0, (byte) 10, this.x - 110, this.y + 65, false);
			this.rightHand = new MovingSprite(this, (byte) 1, (byte) 10, this.x + 110, this.y + 65, true);
			this.parts = new MagicEffect[6];
			for (byte i = 0; i < this.parts.length; i++) {
				this.parts[i] = new MagicEffect((byte) 1, (byte) 1, attackPower);
			}
			return;
		}
		if (this.type == 7) {
			this.leftHand = new MovingSprite(this, (byte) 0, (byte) 10, this.x - 110, this.y + 65, false);
			this.rightHand = new MovingSprite(this, (byte) 1, (byte) 10, this.x + 110, this.y + 65, true);
			this.parts = new MagicEffect[2];
			for (byte k = 0; k < this.parts.length; k++) {
				this.parts[k] = new MagicEffect((byte) 2, (byte) 1, attackPower);
			}
		}
	}

	/**
	 * The hit box is built only when none exists yet, so a later animation change keeps the old
	 * box until getHitbox() refreshes it.
	 */
	public final void setAnimation(Animation2 nextAnimation) {
		this.animation = nextAnimation;
		if (this.hitBox == null) {
			this.hitBox = Animation2.getFrameBox(this.animation, this.pose, this.frameIndex, this.facingRight);
			this.hitBox.setPosition(this.x + this.hitBox.x, this.y + this.hitBox.y);
		}
	}

	/**
	 * Type 90 reflects the hit onto the player instead of losing hp. Otherwise dir and move choose
	 * whether the damage number appears over the left hand, the right hand or the body, and prob
	 * picks particle kind 1 drawn 25 px higher than kind 0.
	 */
	public final void takeDamage(Player player, int amount, boolean prob, boolean dir, boolean move) {
		if (this.type == 90) {
			player.takeDamage(amount);
			player.startHurtReaction(0);
			return;
		}
		this.hp -= amount;
		int dpX = 0;
		int dpY = 0;
		if (dir) {
			// Without that hand the number falls back to the origin (0, 0) rather than the body.
			if (this.leftHand != null) {
				dpX = this.leftHand.getHitBox().x + this.leftHand.getHitBox().width / 2;
				dpY = this.leftHand.getHitBox().y;
			}
		} else if (move) {
			if (this.rightHand != null) {
				dpX = this.rightHand.getHitBox().x + this.rightHand.getHitBox().width / 2;
				dpY = this.rightHand.getHitBox().y;
			}
		} else {
			dpX = this.getHitbox().x + this.getHitbox().width / 2;
			dpY = this.getHitbox().y;
		}
		if (prob) {
			GameScene.particles.addElement(new Particle((byte) 1, dpX, dpY - 25, amount));
		} else {
			GameScene.particles.addElement(new Particle((byte) 0, dpX, dpY, amount));
		}
		// A hit that takes the boss's hp to 0 or below brings it down.
		if (this.hp <= 0) {
			// The clamp stops hp from staying negative after an overkill hit.
			this.hp = 0;
			this.dead = true;
			this.effectId = 2;
			// Souls and experience are granted once, inside this branch, on the hit that empties
			// hp.
			player.absorbSoul(this.effectId, this.count);
			// One death effect per count, staggered by i * 5 frames; with count 3 they start after
			// 0, 5 and 10 frames at randomly jittered points on the hit box.
			for (int i = 0; i < this.count; i++) {
				Effect2 dieEffect = EffectFactory.getInstance().create(2, this.effectId);
				dieEffect.play(this.hitBox.getX() + DrawUtil.randomInt(10), this.hitBox.getY() + DrawUtil.randomInt(30) + 15, false, false);
				dieEffect.setDelay(i * 5);
			}
			player.gainExp(this.expGain);
		}
	}

	/**
	 * Rebuilds the box from the current animation frame, pose and facing on every call and shifts
	 * it by x and y into world coordinates, so callers always get the box for the present frame.
	 */
	public final Pet getHitbox() {
		if (this.hitBox == null) {
			this.hitBox = new Pet(0, 0, 0, 0);
		}
		this.hitBox = Animation2.getFrameBox(this.animation, this.pose, this.frameIndex, this.facingRight);
		this.hitBox.setPosition(this.x + this.hitBox.x, this.y + this.hitBox.y);
		return this.hitBox;
	}

	/**
	 * Per-frame entry point; the scene calls it every frame and it decides for itself whether to
	 * act on this one.
	 */
	public final void update() {
		if (!this.enabled) {
			return;
		}
		// During auto-run the boss acts only on frames divisible by 6 (frame 12 runs, frame 13 is
		// skipped), which slows it to a sixth of normal speed.
		if (GameScene.instance.autoRunning) {
			this.delay = 6;
		} else {
			this.delay = 1;
		}
		if (GameScreen.frameCounter % this.delay != 0) {
			return;
		}
		// Scripted move: steps 1, 2 or Player.movement depending on distance, e.g. 20 pixels away
		// uses movement, 10 uses 2, 3 uses 1, so it lands exactly on target.
		if (this.moving) {
			if (this.targetX != this.x) {
				int dx;
				if (Math.abs(this.targetX - this.x) > 15) {
					dx = Player.movement;
				} else if (Math.abs(this.targetX - this.x) > 5) {
					dx = 2;
				} else {
					dx = 1;
				}
				if (this.targetX - this.x > 0) {
					this.x += dx;
				} else {
					this.x -= dx;
				}
			}
			if (this.targetY != this.y) {
				int dy;
				if (Math.abs(this.targetY - this.y) > 15) {
					dy = Player.movement;
				} else if (Math.abs(this.targetY - this.y) > 5) {
					dy = 2;
				} else {
					dy = 1;
				}
				if (this.targetY - this.y > 0) {
					this.y += dy;
				} else {
					this.y -= dy;
				}
			}
			// Arrival unlocks input, releases the controller and advances the scene script, so a
			// scripted entrance hands control back only once both axes match.
			if (this.moving && this.targetX == this.x && this.targetY == this.y) {
				this.moving = false;
				GameScreen.inputLocked = false;
				GameScene.instance.release(this.controller);
				GameScene.instance.advance();
			}
		}
		// An inactive boss only animates at half rate; the scripted move above still runs first.
		if (!this.active) {
			this.advanceFrame(2);
			return;
		}
		// A dead boss keeps animating at full rate but runs no AI.
		if (this.dead) {
			this.advanceFrame(1);
			return;
		}
		switch (this.type) {
			// Type 1: the mode 0 pose loop chooses an action, moves into place and performs it;
			// modes 1 and 2 run wisp or projectile waves.
			case 1: {
				if (this.mode == 0) {
					switch (this.pose) {
						// Idle: the boss turns toward the player without shifting and advances on
						// even frames; after two full loops it picks an action and moves to pose
						// 1.
						case 0:
							this.steer(0);
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								++this.turnCount;
								if (this.turnCount >= 2) {
									this.turnCount = 0;
									this.pose = 1;
									// If the player's action is not 0, 2 or 3 and the player is
									// not in a skill pose, the boss forces action 5 and targets a
									// spot just beside the player.
									if (!GameScene.player.isInSkillPose() && GameScene.player.action != 0 && GameScene.player.action != 3 && GameScene.player.action != 2) {
										BossSprite.nextAction = 5;
										this.moveAsideFromPlayer();
										break;
									}
									BossSprite.nextAction = BossSprite.actionWeights[DrawUtil.randomInt(BossSprite.actionWeights.length)];
									// While a warning strike is running, the draw leaves out the
									// last entry of actionWeights.
									if (this.alert) {
										BossSprite.nextAction = BossSprite.actionWeights[DrawUtil.randomInt(BossSprite.actionWeights.length - 1)];
									} else {
										BossSprite.nextAction = BossSprite.actionWeights[DrawUtil.randomInt(BossSprite.actionWeights.length)];
									}
									switch (BossSprite.nextAction) {
										// Action 2 targets 130 px beyond the player's body on the
										// side the boss is on; when they overlap it targets 30 px
										// beyond the body in the boss's facing direction.
										case 2: {
											byte side = this.getPlayerSide();
											if (side == 0) {
												this.targetX = GameScene.player.getBodyBox().x + GameScene.player.getBodyBox().width + 130;
												this.targetY = GameScene.player.posY;
												break;
											}
											if (side == 1) {
												this.targetX = GameScene.player.getBodyBox().x - 130;
												this.targetY = GameScene.player.posY;
												break;
											}
											if (side == 2) {
												if (this.facingRight) {
													this.targetX = GameScene.player.getBodyBox().x + GameScene.player.getBodyBox().width + 30;
													this.targetY = GameScene.player.posY;
													break;
												}
												this.targetX = GameScene.player.getBodyBox().x - 30;
												this.targetY = GameScene.player.posY;
											}
											break;
										}
										case 5:
											this.moveAsideFromPlayer();
											break;
										// Action 6 targets the screen's horizontal centre, a
										// quarter of the screen down plus the boss's own height,
										// and picks which volley follows.
										case 6:
											this.counter = 0;
											this.variant = (byte) (DrawUtil.randomInt(2) + 1);
											this.targetX = GameScene.cameraX + GameScreen.screenWidth / 2;
											this.targetY = GameScene.cameraY + this.getHitbox().height + GameScreen.screenHeight / 4;
											break;
										default:
											break;
									}
								}
							}
							break;
						// Approach pose: it moves toward the goal and switches to the pose
						// numbered like nextAction once there.
						case 1: {
							this.advanceFrame(1);
							switch (BossSprite.nextAction) {
								// This case calls advanceFrame twice per update, so the walk
								// animation can run at double speed.
								case 1: {
									byte side = this.getPlayerSide();
									if (side == 0) {
										this.moveLeft();
									} else if (side == 1) {
										this.moveRight();
									}
									int gap = this.gapToPlayer();
									// Action 1 walks toward the player until the gap is below 50,
									// then returns to idle.
									if (gap < 50) {
										this.pose = 0;
										this.frameIndex = 0;
									}
									this.advanceFrame(1);
									break;
								}
								case 2:
									this.moveTowardTarget();
									if (this.x == this.targetX && this.y == this.targetY) {
										this.pose = BossSprite.nextAction;
										this.frameIndex = 0;
										this.steer(0);
									}
									break;
								case 5:
									this.moveTowardTarget();
									if (this.x == this.targetX && this.y == this.targetY) {
										this.pose = BossSprite.nextAction;
										this.frameIndex = 0;
										this.steer(0);
									}
									break;
								// Unlike actions 2 and 5, action 6 does not re-face the player on
								// arrival.
								case 6:
									this.moveTowardTarget();
									if (this.x == this.targetX && this.y == this.targetY) {
										this.pose = BossSprite.nextAction;
										this.frameIndex = 0;
									}
									break;
								default:
									break;
							}
							break;
						}
						// Wind-up: once its animation ends the boss starts the dash in pose 3.
						case 2:
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							this.pose = 3;
							break;
						// The dash moves 30 px per update and stops once the boss is 40 px past
						// the visible edge; with cameraX 0 and a 240 px screen, a right dash ends
						// past x 280 and the boss turns around.
						case 3:
							this.advanceFrame(1);
							if (this.facingRight) {
								this.x += 30;
								if (this.x > GameScene.cameraX + GameScreen.screenWidth + 40) {
									this.facingRight = !this.facingRight;
									this.pose = 4;
									this.frameIndex = 0;
								}
								break;
							}
							this.x -= 30;
							if (this.x < GameScene.cameraX - 40) {
								this.facingRight = !this.facingRight;
								this.pose = 4;
								this.frameIndex = 0;
							}
							break;
						// Recovery: when the animation ends the boss goes back to idle.
						case 4:
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							this.pose = 0;
							break;
						// This pose repeats only while the boss stays level with the player and 25
						// to 50 px away; otherwise it returns to idle.
						case 5: {
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							int gap = this.gapToPlayer();
							if (this.y != GameScene.player.posY || gap < 25 || gap > 50) {
								this.pose = 0;
							}
							break;
						}
						// steer(5) shifts the boss 5 px when it turns; at the end of the animation
						// the volley chosen by variant starts, which also switches mode.
						case 6:
							this.steer(5);
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							if (this.variant == 1) {
								this.spawnWisps();
								break;
							}
							this.spawnProjectiles();
							break;
						default:
							break;
					}
					// every 8 seconds a warning strike drops above the player
					if ((System.currentTimeMillis() - this.lastAttackTime) / 1000L >= 8L && !this.alert) {
						// The strike is built once and then reused; it appears above the player's
						// body centre, 20 px below the top of the view, after a 20-frame delay.
						if (this.effect == null) {
							this.effect = new Attack((byte) 3, (byte) 40, GameScene.player.posX + GameScene.player.getBodyBox().width / 2, GameScene.cameraY + 20, 0, this);
						} else {
							this.effect.active = true;
							this.effect.setPosition(GameScene.player.posX + GameScene.player.getBodyBox().width / 2, GameScene.cameraY + 20);
							this.effect.setVariant(0);
						}
						this.effect.setDelay(20);
						this.alert = true;
						this.lastAttackTime = System.currentTimeMillis();
					}
				} else if (this.mode == 1) {
					this.updateWisps();
					if (allDone(this.wisps)) {
						if (this.counter < 2) {
							this.spawnWisps();
						} else {
							this.counter = 0;
							this.pose = 0;
							this.mode = 0;
						}
					}
					this.advanceFrame(2);
				} else if (this.mode == 2) {
					// Projectiles use a limit of 3, so three volleys run in total; the array was
					// filled by the spawnProjectiles call that set this mode.
					for (int pi = 0; pi < this.projectiles.length; ++pi) {
						this.projectiles[pi].update();
					}
					if (allDone(this.projectiles)) {
						if (this.counter < 3) {
							this.spawnProjectiles();
						} else {
							this.counter = 0;
							this.pose = 0;
							this.mode = 0;
						}
					}
					this.advanceFrame(2);
				}
				// The warning strike keeps updating in every mode, and alert clears only when the
				// strike deactivates itself.
				if (this.alert) {
					this.effect.update();
					if (!this.effect.active) {
						this.alert = false;
					}
				}
				return;
			}
			// Type 2 decides at the end of each idle loop: it recoils on contact, sends up a
			// ground burst when the player is above it, and otherwise dashes or casts.
			case 2: {
				if (this.mode == 0) {
					switch (this.pose) {
						case 0: {
							this.steer(0);
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							if (DrawUtil.intersects(this.getHitbox(), GameScene.player.getBodyBox())) {
								this.pose = 2;
								break;
							}
							// The burst needs every earlier minion to be inactive (a null pool
							// counts as done). The fifth slot uses a different attack kind, and
							// all five start at the player's x, at y 230, after 26 frames.
							if (GameScene.player.posY < this.getHitbox().y && allDone(this.minions)) {
								Player.requestShake(1, 27);
								if (this.minions == null) {
									this.minions = new Attack[5];
								}
								Attack[] attacks = this.minions;
								for (int i = 0; i < attacks.length; ++i) {
									if (i == attacks.length - 1) {
										if (attacks[i] == null) {
											attacks[i] = new Attack((byte) 16, (byte) 51, GameScene.player.posX, 230, 0, this);
										} else {
											attacks[i].active = true;
											attacks[i].setVariant(0);
											attacks[i].setPosition(GameScene.player.posX, 230);
										}
									} else if (attacks[i] == null) {
										attacks[i] = new Attack((byte) 1, (byte) 52, GameScene.player.posX, 230, 0, this);
									} else {
										attacks[i].active = true;
										attacks[i].setVariant(0);
										attacks[i].setPosition(GameScene.player.posX, 230);
									}
									attacks[i].setDelay(26);
								}
								break;
							}
							// Choice 1 never repeats twice in a row, and a player above the boss
							// forces choice 0, the dash.
							if (BossSprite.choice == 1) {
								BossSprite.choice = 0;
							} else {
								BossSprite.choice = (byte) DrawUtil.randomInt(2);
								if (GameScene.player.posY < this.getHitbox().y) {
									BossSprite.choice = 0;
								}
							}
							if (BossSprite.choice == 0) {
								this.pose = 3;
								break;
							}
							// The cast appears 150 px ahead of the boss and is mirrored when the
							// boss faces left; mode 1 then waits for it to end.
							if (BossSprite.choice == 1) {
								this.mode = 1;
								if (this.effect == null) {
									this.effect = new Attack((byte) 6, (byte) 50, this.x + (this.facingRight ? 150 : -150), this.y, 0, this);
								} else {
									this.effect.active = true;
									this.effect.setPosition(this.x + (this.facingRight ? 150 : -150), this.y);
								}
								this.effect.flip = !this.facingRight;
							}
							break;
						}
						// Recoil advances on every third frame and returns to idle when its
						// animation ends.
						case 2:
							if (GameScreen.frameCounter % 3 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								this.pose = 0;
							}
							break;
						// Dash wind-up advances on even frames, then moves to pose 4.
						case 3:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								this.pose = 4;
							}
							break;
						// The dash covers 40 px per update and is clamped to the map's right edge
						// or the scene cursor on the left, then ends in pose 5.
						case 4:
							this.advanceFrame(1);
							if (this.facingRight) {
								this.x += 40;
								if (this.x > GameScene.map.width) {
									this.x = GameScene.map.width;
									this.pose = 5;
								}
								break;
							}
							this.x -= 40;
							if (this.x < GameScene.instance.cursor) {
								this.x = GameScene.instance.cursor;
								this.pose = 5;
							}
							break;
						case 5:
							this.steer(0);
							if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
								++this.frameIndex;
								break;
							}
							this.frameIndex = 0;
							this.pose = 0;
							break;
						default:
							break;
					}
				} else if (this.mode == 1) {
					this.effect.update();
					if (!this.effect.active) {
						this.pose = 0;
						this.mode = 0;
					}
					this.advanceFrame(2);
				}
				// Minions are updated in every mode and pose, so a ground burst plays out while
				// the boss does other things.
				this.updateMinions();
				return;
			}
			// Type 3 idles for two half-rate loops, then walks toward the player (pose 1) or
			// teleports (poses 2 and 3) into strike pose 4 or summon pose 5.
			case 3: {
				if (this.mode == 0) {
					switch (this.pose) {
						case 0:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								++this.turnCount;
								if (this.turnCount >= 2) {
									this.turnCount = 0;
									// If the player's action is not 0, 3 or 2 and the player is
									// not in a skill pose, the boss walks; otherwise it teleports
									// and draws its next action.
									if (GameScene.player.action != 0 && GameScene.player.action != 3 && GameScene.player.action != 2 && !GameScene.player.isInSkillPose()) {
										this.pose = 1;
										break;
									}
									this.pose = 2;
									switch (BossSprite.nextAction = BossSprite.actionWeights[DrawUtil.randomInt(BossSprite.actionWeights.length)]) {
										// Action 4 lands 25 px behind the player: on the right of
										// a player facing left, otherwise on the left, and sets
										// which way the boss will face.
										case 4:
											if (GameScene.player.isFacingLeft()) {
												this.jumpX = GameScene.player.posX + GameScene.player.getWeaponBox().width + 25;
												this.jumpY = GameScene.player.posY;
												this.facingLeft = false;
												break;
											}
											this.jumpX = GameScene.player.posX - 25;
											this.jumpY = GameScene.player.posY;
											this.facingLeft = true;
											break;
										// Action 5 lands above the player, 50 px over the body top
										// but no higher than cameraY plus the body height; with
										// cameraY 0, body height 60 and body top 80, y 30 is
										// raised to 60.
										case 5:
											this.variant = (byte) DrawUtil.randomInt(2);
											this.jumpX = GameScene.player.posX + GameScene.player.getWeaponBox().width / 2;
											this.jumpY = GameScene.player.getBodyBox().y - 50;
											if (this.jumpY < GameScene.cameraY + GameScene.player.getBodyBox().height) {
												this.jumpY = GameScene.cameraY + GameScene.player.getBodyBox().height;
											}
											break;
										default:
											break;
									}
								}
							}
							break;
						// Walking: the boss turns with a 20 px shift once it has passed the
						// player, moves speed px on even frames, and drops to idle within 50 px.
						case 1: {
							byte side = this.getPlayerSide();
							if (side == 0) {
								if (this.facingRight && this.x > GameScene.player.posX + GameScene.player.getBodyBox().width) {
									this.facingRight = false;
									this.x += 20;
								}
							} else if (side == 1 && !this.facingRight && this.x < GameScene.player.posX) {
								this.facingRight = true;
								this.x -= 20;
							}
							if (this.facingRight) {
								if (GameScreen.frameCounter % 2 == 0) {
									this.x += this.speed;
								}
							} else if (GameScreen.frameCounter % 2 == 0) {
								this.x -= this.speed;
							}
							if (this.gapToPlayer() < 50) {
								this.frameIndex = 0;
								this.pose = 0;
							}
							this.advanceFrame(2);
							break;
						}
						// Vanish: the teleport to jumpX, jumpY happens only on the animation's
						// last frame.
						case 2:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.pose = 3;
								this.frameIndex = 0;
								this.x = this.jumpX;
								this.y = this.jumpY;
							}
							break;
						// Appear: the boss adopts the stored facing, then jumps to the pose
						// matching nextAction.
						case 3:
							this.facingRight = this.facingLeft;
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								this.pose = BossSprite.nextAction;
							}
							break;
						// Strike: the boss keeps turning, with a 20 px shift, to stay on the
						// player's facing side whenever its centre is more than 5 px outside the
						// player's hit range.
						case 4: {
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
								} else {
									this.frameIndex = 0;
									this.pose = 0;
								}
							}
							int centerX = this.getHitbox().x + this.getHitbox().width / 2;
							if (GameScene.player.isFacingLeft()) {
								if (centerX - GameScene.player.getHitRange()[1] > 5 && this.facingRight) {
									this.facingRight = false;
									this.x += 20;
								}
								break;
							}
							if (GameScene.player.getHitRange()[0] - centerX > 5 && !this.facingRight) {
								this.facingRight = true;
								this.x -= 20;
							}
							break;
						}
						case 5:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								if (this.variant == 0) {
									// The wave has one minion per 50 px plus 2; a 240 px screen
									// gives 6, placed at 0, 50, … 250 px from the starting edge.
									// The pool keeps the size from its first creation.
									int size = GameScreen.screenWidth / 50 + 2;
									if (this.minions == null) {
										this.minions = new Attack[size];
									}
									Attack[] attacks = this.minions;
									// A player in the left half of the screen makes the wave start
									// from the right edge, and the other way round.
									if (GameScene.player.posX - GameScene.cameraX < GameScreen.screenWidth / 2) {
										BossSprite.spawnFromLeft = false;
									} else {
										BossSprite.spawnFromLeft = true;
									}
									for (int i = 0; i < attacks.length; ++i) {
										if (attacks[i] == null) {
											if (BossSprite.spawnFromLeft) {
												attacks[i] = new Attack((byte) 5, (byte) 21, GameScene.cameraX + i * 50, GameScene.cameraY + GameScreen.screenHeight, 0, this);
											} else {
												attacks[i] = new Attack((byte) 5, (byte) 21, GameScene.cameraX + GameScreen.screenWidth - i * 50, GameScene.cameraY + GameScreen.screenHeight, 0, this);
											}
										} else {
											attacks[i].active = true;
											if (BossSprite.spawnFromLeft) {
												attacks[i].setPosition(GameScene.cameraX + i * 50, GameScene.cameraY + GameScreen.screenHeight);
											} else {
												attacks[i].setPosition(GameScene.cameraX + GameScreen.screenWidth - i * 50, GameScene.cameraY + GameScreen.screenHeight);
											}
										}
										// Delays of 0, 13, 26, … frames make the minions rise one
										// after another across the screen.
										attacks[i].setDelay(i * 13);
									}
									this.mode = 1;
								} else {
									// Four wisps spaced 50 px plus one body width apart span 4
									// body widths plus 150 px, and leftHalf centres that row; a
									// 240 px screen with 20 px bodies gives a 5 px margin.
									int leftHalf = (GameScreen.screenWidth - ((GameScene.player.getBodyBox().width << 2) + 150)) / 2;
									if (this.wisps == null) {
										this.wisps = new Attack[4];
									}
									Attack[] wispAttacks = this.wisps;
									for (int i = 0; i < wispAttacks.length; ++i) {
										if (wispAttacks[i] == null) {
											wispAttacks[i] = new Attack((byte) 5, (byte) 22, GameScene.cameraX + leftHalf + i * (50 + GameScene.player.getBodyBox().width), GameScene.cameraY + GameScreen.screenHeight, 0, this);
										} else {
											wispAttacks[i].active = true;
											wispAttacks[i].setPosition(GameScene.cameraX + leftHalf + i * (50 + GameScene.player.getBodyBox().width), GameScene.cameraY + GameScreen.screenHeight);
										}
									}
									this.mode = 2;
								}
								this.pose = 0;
								this.frameIndex = 0;
								Player.requestShake(2, 10);
							}
							break;
						default:
							this.advanceFrame(2);
							break;
					}
				} else if (this.mode == 1) {
					this.updateMinions();
					if (allDone(this.minions)) {
						this.mode = 0;
						this.pose = 0;
					}
					this.advanceFrame(2);
				} else if (this.mode == 2) {
					this.updateWisps();
					if (allDone(this.wisps)) {
						this.mode = 0;
						this.pose = 0;
					}
					this.advanceFrame(2);
				}
				return;
			}
			// Type 4 has no idle pose 0: pose 1 chooses, pose 2 casts and pose 3 waits on minions,
			// and each mode returns to pose 1.
			case 4: {
				if (this.mode == 0) {
					switch (this.pose) {
						case 1:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								// When the player is within 190 px of the map's right edge, half
								// the time the boss casts choice 1 or 2; otherwise it scatters
								// five minions near the right end and waits in pose 3.
								if (GameScene.player.posX > GameScene.map.width - 190) {
									if (DrawUtil.randomInt(2) == 0) {
										this.pose = 2;
										BossSprite.choice = (byte) (DrawUtil.randomInt(2) + 1);
										break;
									}
									if (this.minions == null) {
										this.minions = new Attack[5];
									}
									Attack[] attacks = this.minions;
									for (int i = 0; i < attacks.length; ++i) {
										if (attacks[i] == null) {
											// Minions land at random points 170 to 30 px left of
											// the map's right edge and 20 px or more above the
											// boss.
											attacks[i] = new Attack((byte) 4, (byte) 30, GameScene.map.width - 170 + DrawUtil.randomInt(140), this.y - 20 - DrawUtil.randomInt(80), 2, this);
										} else {
											attacks[i].active = true;
											attacks[i].setVariant(2);
											attacks[i].setPosition(GameScene.map.width - 170 + DrawUtil.randomInt(140), this.y - 20 - DrawUtil.randomInt(80));
										}
									}
									this.pose = 3;
									break;
								}
								this.pose = 2;
								BossSprite.choice = 0;
							}
							break;
						case 2:
							// Cast pose advances on every fourth frame and fires the chosen attack
							// when its animation ends.
							if (GameScreen.frameCounter % 4 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
									break;
								}
								this.frameIndex = 0;
								if (BossSprite.choice == 0) {
									// Choice 0 places the effect half a body width ahead of the
									// player in the player's facing direction, 100 px below the
									// boss.
									if (this.effect == null) {
										this.effect = new Attack((byte) 4, (byte) 31, GameScene.player.posX + (GameScene.player.isFacingLeft() ? -GameScene.player.getBodyBox().width / 2 : GameScene.player.getBodyBox().width / 2), this.y + 100, 0, this);
									} else {
										this.effect.active = true;
										this.effect.setVariant(0);
										this.effect.setPosition(GameScene.player.posX + (GameScene.player.isFacingLeft() ? -GameScene.player.getBodyBox().width / 2 : GameScene.player.getBodyBox().width / 2), this.y + 100);
									}
									this.mode = 1;
									this.pose = 1;
									break;
								}
								if (BossSprite.choice == 1) {
									// Choice 1 is a row running leftward from 60 px inside the
									// right edge, 32 px apart (i << 5), with screenWidth / 32 + 2
									// members; a 240 px screen gives 9.
									int size = GameScreen.screenWidth / 32 + 2;
									if (this.wisps == null) {
										this.wisps = new Attack[size];
									}
									Attack[] exAttacks = this.wisps;
									for (int i = 0; i < exAttacks.length; ++i) {
										if (exAttacks[i] == null) {
											exAttacks[i] = new Attack((byte) 4, (byte) 32, GameScene.map.width - 60 - (i << 5), this.y + 100, 1, this);
										} else {
											exAttacks[i].active = true;
											exAttacks[i].setVariant(1);
											exAttacks[i].setPosition(GameScene.map.width - 60 - (i << 5), this.y + 100);
										}
										// Each delay is i plus twice the frame count of the attack
										// type's pose 1, so the row starts after that animation
										// and ripples one frame per column.
										exAttacks[i].setDelay(i + (Animation2.frameCount(Attack.types[4], 1) << 1));
									}
									this.mode = 2;
									this.pose = 1;
									break;
								}
								// Choice 2 fires the mirrored secondEffect from 65 px below the
								// boss.
								if (BossSprite.choice == 2) {
									if (this.secondEffect == null) {
										this.secondEffect = new Attack((byte) 17, (byte) 33, this.x, this.y + 65, 0, this);
									} else {
										this.secondEffect.active = true;
										this.secondEffect.setPosition(this.x, this.y + 65);
									}
									this.secondEffect.flip = true;
									this.mode = 3;
									this.pose = 1;
								}
							}
							break;
						// This pose loops its animation until every minion is inactive.
						case 3:
							if (GameScreen.frameCounter % 2 == 0) {
								if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
									++this.frameIndex;
								} else {
									this.frameIndex = 0;
								}
							}
							this.updateMinions();
							if (allDone(this.minions)) {
								this.pose = 1;
							}
							break;
						default:
							break;
					}
				} else if (this.mode == 1) {
					this.effect.update();
					if (!this.effect.active) {
						this.mode = 0;
						this.pose = 1;
					}
					this.advanceFrame(2);
				} else if (this.mode == 2) {
					this.updateWisps();
					if (allDone(this.wisps)) {
						this.mode = 0;
						this.pose = 1;
					}
					this.advanceFrame(2);
				} else if (this.mode == 3) {
					this.secondEffect.update();
					if (!this.secondEffect.active) {
						this.mode = 0;
						this.pose = 1;
					}
					this.advanceFrame(2);
				}
				return;
			}
			// Type 6 updates the hands and every part each frame, then advances its phase machine.
			case 6: {
				this.advanceFrame(1);
				if (this.leftHand != null) {
					this.leftHand.update();
				}
				if (this.rightHand != null) {
					this.rightHand.update();
				}
				for (byte i = 0; i < this.parts.length; ++i) {
					this.parts[i].update();
				}
				switch (this.attackPhase) {
					case 0:
						// Held at 39 while the player is out of the allowed actions, so the byte
						// does not wrap.
						if (this.stateTimer < 39) {
							++this.stateTimer;
						}
						// After an outbound move has set returning, the body heads home after 26
						// ticks even while the 39-tick gate below is still closed.
						if (this.returning && this.stateTimer >= 26) {
							this.stateTimer = 0;
							this.attackPhase = 4;
						}
						// The next attack waits until the timer reaches 39 and the player's action
						// is 0 or 1 or the player is in a skill pose.
						if (this.stateTimer < 39 || GameScene.player.action != 0 && GameScene.player.action != 1 && !GameScene.player.isInSkillPose()) {
							break;
						}
						this.stateTimer = 0;
						this.attackPhase = 2;
						// Within 65 px of home the boss picks hand strike 2 or clap 3; when the
						// player's y is over 200 it picks charge 1 or move 4 (a 2 becomes 4);
						// otherwise it moves (4).
						if (GameScene.player.posX >= this.homeX - 65 && GameScene.player.posX <= this.homeX + 65) {
							this.attackPhase = (byte) (DrawUtil.randomInt(2) + 2);
						} else if (GameScene.player.posY > 200) {
							this.attackPhase = (byte) (DrawUtil.randomInt(2) + 1);
							if (this.attackPhase == 2) {
								this.attackPhase = 4;
							}
						} else {
							this.attackPhase = 4;
						}
						// Parts relaunch only when none is active: the first three start 50 px
						// left of the body, the rest 50 px right, with delays 20, 60 and 100.
						if (this.allHandsIdle()) {
							for (byte i = 0; i < this.parts.length; ++i) {
								this.parts[i].activate(true);
								if (i < 3) {
									this.parts[i].delay = 20 + i * 40;
									this.parts[i].setPosition(this.x - 50, this.y + 30);
								} else {
									this.parts[i].delay = 20 + (i - 3) * 40;
									this.parts[i].setPosition(this.x + 50, this.y + 30);
								}
							}
						}
						// Reset before the branches; only those that set it choose a travel
						// direction.
						this.direction = -1;
						switch (this.attackPhase) {
							// The charge heads toward the player's side; the body itself moves in
							// phase 1 once secondEffect reports its phase 1.
							case 1:
								if (this.secondEffect == null) {
									this.secondEffect = new Attack((byte) 18, (byte) 60, this.x, this.y, 0, this);
								} else {
									this.secondEffect.active = true;
									this.secondEffect.setPosition(this.x, this.y);
								}
								if (GameScene.player.posX < this.x) {
									this.direction = 0;
								} else {
									this.direction = 1;
								}
								this.returning = false;
								break;
							case 2:
								this.positionHands();
								break;
							// When the player's y is at most 200 or at least 280, the body first
							// moves 80 px up or 65 px down in phase 4. Directions 3 and 4 lead
							// from there into the clap, and otherwise the clap starts now at the
							// player's y.
							case 3:
								if (GameScene.player.posY <= 200) {
									this.targetY = this.y - 80;
									this.direction = 3;
									this.attackPhase = 4;
									break;
								}
								if (GameScene.player.posY >= 280) {
									this.targetY = this.y + 65;
									this.direction = 4;
									this.attackPhase = 4;
									break;
								}
								this.leftHand.slideIn(true, GameScene.player.posY);
								this.rightHand.slideIn(false, GameScene.player.posY);
								break;
							case 4:
								DrawUtil.log("\u5728\u8fdb\u5165STATE_GHOSTMASTER_MOVE", "4");
								// The body goes 80 px up when the player's y is at most 200.
								// Otherwise it travels to 50 px short of the player when the
								// player is more than 65 px from home, or to home.
								if (GameScene.player.posY <= 200) {
									this.targetY = this.y - 80;
									this.direction = 2;
								} else if (GameScene.player.posX < this.homeX - 65) {
									this.targetX = GameScene.player.posX + 50;
									this.direction = 0;
								} else if (GameScene.player.posX > this.homeX + 65) {
									this.targetX = GameScene.player.posX - 50;
									this.direction = 1;
								} else {
									this.targetX = this.homeX;
								}
								this.returning = false;
								break;
							default:
								break;
						}
						break;
					// During the charge the body moves 10 px per update to 50 px inside the scene
					// cursor or map edge, switches the effect to variant 2 and comes back; hands
					// and effect follow the body.
					case 1:
						if (this.secondEffect.phase == 1) {
							if (this.returning) {
								if (this.x != this.homeX) {
									if (this.homeX - this.x > 0) {
										this.x += 10;
										if (this.x >= this.homeX) {
											this.x = this.homeX;
										}
									} else {
										this.x -= 10;
										if (this.x <= this.homeX) {
											this.x = this.homeX;
										}
									}
									if (this.x == this.homeX) {
										this.secondEffect.setVariant(2);
										this.secondEffect.frozen = true;
										this.returning = false;
									}
								}
							} else if (this.direction == 0) {
								this.x -= 10;
								if (this.x < GameScene.instance.cursor + 50) {
									this.x = GameScene.instance.cursor + 50;
									this.secondEffect.setVariant(2);
									this.returning = true;
								}
							} else if (this.direction == 1) {
								this.x += 10;
								if (this.x > GameScene.map.width - 50) {
									this.x = GameScene.map.width - 50;
									this.secondEffect.setVariant(2);
									this.returning = true;
								}
							}
							this.leftHand.setPosition(this.x - 110, this.y + 65);
							this.rightHand.setPosition(this.x + 110, this.y + 65);
							this.secondEffect.moveTo(this.x, this.y);
						}
						this.secondEffect.update();
						// The phase ends only when secondEffect deactivates itself, whatever the
						// body is doing.
						if (!this.secondEffect.active) {
							this.attackPhase = 0;
						}
						break;
					case 2:
						// A single hand strike ends when either hand reports it has returned.
						if (this.leftHand.returnDone) {
							this.leftHand.returnDone = false;
							this.attackPhase = 0;
						}
						if (this.rightHand.returnDone) {
							this.rightHand.returnDone = false;
							this.attackPhase = 0;
						}
						break;
					case 3:
						// While the hands overlap, the first tick shakes the screen and the sixth
						// starts both returns.
						if (DrawUtil.intersects(this.leftHand.getHitBox(), this.rightHand.getHitBox())) {
							if (this.stateTimer == 0) {
								Player.requestShake(2, 5);
							}
							++this.stateTimer;
							if (this.stateTimer == 6) {
								this.leftHand.beginReturn();
								this.rightHand.beginReturn();
							}
							if (this.leftHand.slideDone && this.rightHand.slideDone) {
								this.leftHand.slideDone = false;
								this.rightHand.slideDone = false;
							}
						}
						// Once both hands are back, a clap that began with a vertical move
						// (direction 3 or 4) goes to phase 4 to bring the body back; any other
						// clap goes to phase 0.
						if (this.leftHand.returnDone && this.rightHand.returnDone) {
							this.leftHand.returnDone = false;
							this.rightHand.returnDone = false;
							this.stateTimer = 0;
							if (this.direction != 3 && this.direction != 4) {
								this.attackPhase = 0;
								break;
							}
							this.attackPhase = 4;
						}
						break;
					case 4:
						DrawUtil.log("\u5728STATE_GHOSTMASTER_MOVE", "4");
						// The return leg moves the body 10 px per update back to homeX for
						// horizontal moves or to homeY for vertical ones, keeps the hands
						// attached, and ends in phase 0.
						if (this.returning) {
							if (this.direction != 2 && this.direction != 3 && this.direction != 4) {
								if (this.x != this.homeX) {
									if (this.homeX - this.x > 0) {
										this.x += 10;
										if (this.x >= this.homeX) {
											this.x = this.homeX;
										}
									} else {
										this.x -= 10;
										if (this.x <= this.homeX) {
											this.x = this.homeX;
										}
									}
									this.leftHand.setPosition(this.x - 110, this.y + 65);
									this.rightHand.setPosition(this.x + 110, this.y + 65);
									if (this.x == this.homeX) {
										this.leftHand.homeX = this.x - 110;
										this.rightHand.homeX = this.x + 110;
										this.returning = false;
										this.attackPhase = 0;
									}
								}
								break;
							}
							if (this.y != this.homeY) {
								// For example, starting 65 px below home the steps go 65, 55, … 5,
								// then -5, which is clamped to homeY.
								if (this.y - this.homeY > 0) {
									this.y -= 10;
									if (this.y < this.homeY) {
										this.y = this.homeY;
									}
								} else {
									this.y += 10;
									if (this.y > this.homeY) {
										this.y = this.homeY;
									}
								}
								if (this.y == this.homeY) {
									this.leftHand.homeY = this.y + 65;
									this.rightHand.homeY = this.y + 65;
									this.returning = false;
									this.attackPhase = 0;
								}
								this.leftHand.setPosition(this.x - 110, this.y + 65);
								this.rightHand.setPosition(this.x + 110, this.y + 65);
							}
							break;
						}
						// The outbound leg moves 10 px per update; on reaching the target it
						// records the hands' new home offsets and sets returning.
						if (this.direction == 0) {
							this.x -= 10;
							if (this.x < this.targetX) {
								this.x = this.targetX;
								this.leftHand.homeX = this.x - 110;
								this.returning = true;
							}
						} else if (this.direction == 1) {
							this.x += 10;
							if (this.x > this.targetX) {
								this.x = this.targetX;
								this.rightHand.homeX = this.x + 110;
								this.returning = true;
							}
						} else if (this.direction == 2 || this.direction == 3) {
							this.y -= 10;
							if (this.y < this.targetY) {
								this.y = this.targetY;
								this.leftHand.homeY = this.y + 65;
								this.rightHand.homeY = this.y + 65;
								this.returning = true;
							}
						}
						if (this.direction == 4) {
							this.y += 10;
							if (this.y > this.targetY) {
								this.y = this.targetY;
								this.leftHand.homeY = this.y + 65;
								this.rightHand.homeY = this.y + 65;
								this.returning = true;
							}
						}
						this.leftHand.setPosition(this.x - 110, this.y + 65);
						this.rightHand.setPosition(this.x + 110, this.y + 65);
						// On arrival a horizontal or upward move strikes with one hand (phase 2)
						// and a downward or clap-prep move claps (phase 3). returning stays set,
						// so phase 0 later sends the body home after 26 ticks.
						if (this.returning) {
							if (this.direction != 3 && this.direction != 4) {
								this.positionHands();
								this.attackPhase = 2;
								return;
							}
							this.leftHand.slideIn(true, GameScene.player.posY);
							this.rightHand.slideIn(false, GameScene.player.posY);
							this.attackPhase = 3;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 7:
				this.updateAttack();
				break;
			default:
				break;
		}
	}

	/**
	 * Steps x by speed toward targetX and clamps it so it never overshoots, does the same for y,
	 * and advances the animation each call. Both facing branches move the same way.
	 */
	private void moveTowardTarget() {
		if (this.facingRight) {
			if (this.x > this.targetX) {
				this.moveLeft();
				if (this.x < this.targetX) {
					this.x = this.targetX;
				}
			} else {
				this.moveRight();
				if (this.x > this.targetX) {
					this.x = this.targetX;
				}
			}
		} else if (this.x > this.targetX) {
			this.moveLeft();
			if (this.x < this.targetX) {
				this.x = this.targetX;
			}
		} else {
			this.moveRight();
			if (this.x > this.targetX) {
				this.x = this.targetX;
			}
		}
		if (this.y < this.targetY) {
			this.y += this.speed;
			if (this.y > this.targetY) {
				this.y = this.targetY;
			}
		} else if (this.y > this.targetY) {
			this.y -= this.speed;
			if (this.y < this.targetY) {
				this.y = this.targetY;
			}
		}
		this.advanceFrame(1);
	}

	private void moveLeft() {
		this.x -= this.speed;
	}

	private void moveRight() {
		this.x += this.speed;
	}

	/**
	 * Turns the boss toward the player and shifts x by dist in the opposite direction; when the
	 * player overlaps within 5 px of centre (side 2) nothing changes.
	 */
	private void steer(int dist) {
		switch (this.getPlayerSide()) {
			case 0:
				if (this.facingRight) {
					this.facingRight = false;
					this.x += dist;
				}
				break;
			case 1:
				if (!this.facingRight) {
					this.facingRight = true;
					this.x -= dist;
				}
				break;
		}
	}

	/**
	 * A null pool counts as finished; otherwise the result is true only when no slot is active.
	 */
	private static boolean allDone(Attack[] list) {
		boolean isDone = true;
		if (list == null) {
			return true;
		}
		for (int i = 0; i < list.length; ++i) {
			if (list[i].active) {
				isDone = false;
			}
		}
		return isDone;
	}

	/**
	 * Starts a wisp wave and sets mode 1. With a 300 px area there are 10 columns and 5 wisps on
	 * columns 1, 3, 5, 7, 9; spawnOffset ends odd, so the next wave uses 0, 2, 4, 6, 8.
	 */
	private void spawnWisps() {
		if (this.mode != 1) {
			this.mode = 1;
		}
		++this.counter;
		if (BossSprite.spawnOffset % 2 == 0) {
			BossSprite.spawnOffset = 1;
		} else if (BossSprite.spawnOffset % 2 != 0) {
			BossSprite.spawnOffset = 0;
		}
		int quantity = (GameScene.map.width - this.gameScene.cursor) / 30;
		if (this.wisps == null) {
			// The pool is sized from the area width on the first call only; later waves reuse that
			// length.
			this.wisps = new Attack[quantity / 2];
		}
		Attack[] wisps = this.wisps;
		for (int i = 0; i < wisps.length; ++i) {
			if (wisps[i] == null) {
				wisps[i] = new Attack((byte) 3, (byte) 41, GameScene.instance.cursor + BossSprite.spawnOffset * 30, GameScene.cameraY + 20 + ((DrawUtil.randomInt(2) == 0) ? 3 : -3), 1, this);
			} else {
				wisps[i].active = true;
				wisps[i].setPosition(GameScene.instance.cursor + BossSprite.spawnOffset * 30, GameScene.cameraY + 20 + ((DrawUtil.randomInt(2) == 0) ? 3 : -3));
			}
			wisps[i].setVariant(0);
			wisps[i].setDelay(36);
			BossSprite.spawnOffset += 2;
		}
		this.pose = 0;
	}

	/**
	 * Fills every 30 px column from the scene cursor with a falling projectile and sets mode 2.
	 * Each wave draws a new random pair of neighbouring columns to leave empty.
	 */
	private void spawnProjectiles() {
		if (this.mode != 2) {
			this.mode = 2;
		}
		++this.counter;
		int quantity = (GameScene.map.width - this.gameScene.cursor) / 30;
		if (this.projectiles == null) {
			this.projectiles = new Attack[quantity];
		}
		Attack[] projectiles = this.projectiles;
		// two neighbouring slots stay inactive and leave a gap
		int[] skipped = new int[] {DrawUtil.randomInt(projectiles.length - 1), 0};
		skipped[1] = skipped[0] + 1;
		for (int i = 0; i < projectiles.length; ++i) {
			if (projectiles[i] == null) {
				projectiles[i] = new Attack((byte) 3, (byte) 42, GameScene.instance.cursor + i * 30, GameScene.cameraY + 20 + ((DrawUtil.randomInt(2) == 0) ? 3 : -3), 1, this);
			} else {
				projectiles[i].active = true;
				projectiles[i].setPosition(GameScene.instance.cursor + i * 30, GameScene.cameraY + 20 + ((DrawUtil.randomInt(2) == 0) ? 3 : -3));
			}
			projectiles[i].setVariant(0);
			projectiles[i].setDelay(36);
			// Skipped slots are deactivated after their reset, so they stay silent this wave and
			// do not hold up allDone.
			if (i == skipped[0] || i == skipped[1]) {
				projectiles[i].active = false;
			}
		}
		this.pose = 0;
	}

	/**
	 * A null pool is skipped, so this method can run before the first minion wave.
	 */
	private void updateMinions() {
		if (this.minions == null) {
			return;
		}
		for (int i = 0; i < this.minions.length; ++i) {
			this.minions[i].update();
		}
	}

	private void updateWisps() {
		for (int i = 0; i < this.wisps.length; ++i) {
			this.wisps[i].update();
		}
	}

	/**
	 * Returns true only when no MagicEffect in parts is active; no hand state is read.
	 */
	private boolean allHandsIdle() {
		boolean allIdle = true;
		for (byte i = 0; i < this.parts.length; ++i) {
			if (this.parts[i].active) {
				allIdle = false;
				break;
			}
		}
		return allIdle;
	}

	/**
	 * Sends the hand on the player's side, aiming 190 px above the player's body top. When that
	 * body top is below the hand's home y, the hand uses setTargetAndEnd from 50 px outward
	 * instead of setTarget.
	 */
	private void positionHands() {
		if (GameScene.player.posX < this.homeX) {
			if (GameScene.player.getBodyBox().y > this.leftHand.homeY) {
				this.leftHand.setTargetAndEnd(this.leftHand.homeX - 50, GameScene.player.getBodyBox().y - 190, GameScene.player.posX, GameScene.player.posY);
				return;
			}
			this.leftHand.setTarget(GameScene.player.posX, GameScene.player.getBodyBox().y - 190, GameScene.player.posY);
			return;
		}
		if (GameScene.player.getBodyBox().y > this.rightHand.homeY) {
			this.rightHand.setTargetAndEnd(this.rightHand.homeX + 50, GameScene.player.getBodyBox().y - 190, GameScene.player.posX, GameScene.player.posY);
			return;
		}
		this.rightHand.setTarget(GameScene.player.posX, GameScene.player.getBodyBox().y - 190, GameScene.player.posY);
	}

	/**
	 * Type 7 logic: it is like type 6 but without body charges, and it only drifts the body while
	 * a hand strike is out.
	 */
	private void updateAttack() {
		if (this.subState != 1) {
			this.advanceFrame(1);
		}
		if (this.leftHand != null) {
			this.leftHand.update();
		}
		if (this.rightHand != null) {
			this.rightHand.update();
		}
		for (byte i = 0; i < this.parts.length; ++i) {
			this.parts[i].update();
		}
		switch (this.subState) {
			case 0: {
				++this.stateTimer;
				if (this.stateTimer >= 39) {
					// Until the player is in action 0 or 1 or a skill pose, the timer is reset to
					// 35, so the check repeats every 4 ticks.
					if (GameScene.player.action != 0 && GameScene.player.action != 1 && !GameScene.player.isInSkillPose()) {
						this.stateTimer = 35;
						return;
					}
					this.stateTimer = 0;
					this.subState = 2;
					// Within 65 px of home the boss picks a strike or a clap; elsewhere it always
					// strikes. Parts alternate sides 50 px out with a 13-frame delay.
					if (GameScene.player.posX >= this.homeX - 65 && GameScene.player.posX <= this.homeX + 65) {
						this.subState = (byte) (DrawUtil.randomInt(2) + 2);
					}
					if (this.allHandsIdle()) {
						for (byte i = 0; i < this.parts.length; ++i) {
							this.parts[i].activate(true);
							if (i % 2 == 0) {
								this.parts[i].delay = 13;
								this.parts[i].setPosition(this.x - 50, this.y + 10);
							} else {
								this.parts[i].delay = 13;
								this.parts[i].setPosition(this.x + 50, this.y + 10);
							}
						}
					}
					switch (this.subState) {
						case 1:
							return;
						case 2: {
							// Later tests overwrite earlier ones: a player more than 100 px above
							// home wins with direction 2. Then the hand on the player's side
							// strikes.
							if (GameScene.player.posX < this.homeX - 122 || GameScene.player.posX > this.homeX && GameScene.player.posX < this.homeX + 122) {
								this.direction = 0;
							}
							if (GameScene.player.posX > this.homeX + 122 || GameScene.player.posX > this.homeX - 122 && GameScene.player.posX < this.homeX) {
								this.direction = 1;
							}
							if (GameScene.player.posY < this.homeY - 100) {
								this.direction = 2;
							}
							if (GameScene.player.posX < this.homeX) {
								this.leftHand.setTarget(GameScene.player.posX, GameScene.player.getBodyBox().y - 190, GameScene.player.posY);
								return;
							}
							this.rightHand.setTarget(GameScene.player.posX, GameScene.player.getBodyBox().y - 190, GameScene.player.posY);
							return;
						}
						case 3:
							this.leftHand.slideIn(true, GameScene.player.posY);
							this.rightHand.slideIn(false, GameScene.player.posY);
							break;
						default:
							break;
					}
				}
				break;
			}
			case 1: {
				return;
			}
			case 2: {
				// While neither hand has finished returning, the body drifts toward the offset for
				// direction, by 25 px when more than 40 away, 10 px when 21 to 40 away and 6 px
				// otherwise.
				if (!this.leftHand.returnDone && !this.rightHand.returnDone) {
					switch (this.direction) {
						case 0: {
							if (this.x != this.homeX - 65) {
								int deltaX;
								// For example, 50 px away takes steps of 25, 10 and 6 (to 9 away),
								// then another 6 and a clamp to land exactly.
								if (Math.abs(this.homeX - 65 - this.x) > 40) {
									deltaX = 25;
								} else if (Math.abs(this.homeX - 65 - this.x) > 20) {
									deltaX = 10;
								} else {
									deltaX = 6;
								}
								if (this.homeX - 65 - this.x > 0) {
									this.x += deltaX;
									if (this.x >= this.homeX - 65) {
										this.x = this.homeX - 65;
									}
									break;
								}
								this.x -= deltaX;
								if (this.x <= this.homeX - 65) {
									this.x = this.homeX - 65;
								}
							}
							break;
						}
						case 1: {
							if (this.x != this.homeX + 65) {
								int deltaX;
								if (Math.abs(this.homeX + 65 - this.x) > 40) {
									deltaX = 25;
								} else if (Math.abs(this.homeX + 65 - this.x) > 20) {
									deltaX = 10;
								} else {
									deltaX = 6;
								}
								if (this.homeX + 65 - this.x > 0) {
									this.x += deltaX;
									if (this.x >= this.homeX + 65) {
										this.x = this.homeX + 65;
									}
									break;
								}
								this.x -= deltaX;
								if (this.x <= this.homeX + 65) {
									this.x = this.homeX + 65;
								}
							}
							break;
						}
						case 2: {
							if (this.y != this.homeY - 80) {
								int deltaY;
								if (Math.abs(this.homeY - 80 - this.y) > 40) {
									deltaY = 25;
								} else if (Math.abs(this.homeY - 80 - this.y) > 20) {
									deltaY = 10;
								} else {
									deltaY = 6;
								}
								if (this.homeY - 80 - this.y > 0) {
									this.y += deltaY;
									if (this.y >= this.homeY - 80) {
										this.y = this.homeY - 80;
									}
									break;
								}
								this.y -= deltaY;
								if (this.y <= this.homeY - 80) {
									this.y = this.homeY - 80;
								}
							}
							break;
						}
						default:
							break;
					}
				}
				// reachTarget() moves one step per call, so the state ends only after a returned
				// hand has seen the body reach home.
				if (this.leftHand.returnDone && this.reachTarget()) {
					this.leftHand.returnDone = false;
					this.subState = 0;
				}
				if (this.rightHand.returnDone && this.reachTarget()) {
					this.rightHand.returnDone = false;
					this.subState = 0;
					return;
				}
				break;
			}
			case 3: {
				if (DrawUtil.intersects(this.leftHand.getHitBox(), this.rightHand.getHitBox())) {
					if (this.stateTimer == 0) {
						Player.requestShake(2, 5);
					}
					++this.stateTimer;
					if (this.stateTimer == 6) {
						this.leftHand.beginReturn();
						this.rightHand.beginReturn();
					}
					if (this.leftHand.slideDone && this.rightHand.slideDone) {
						this.leftHand.slideDone = false;
						this.rightHand.slideDone = false;
					}
				}
				if (this.leftHand.returnDone && this.rightHand.returnDone) {
					this.leftHand.returnDone = false;
					this.rightHand.returnDone = false;
					this.subState = 0;
					this.stateTimer = 0;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Steps the body toward homeX and homeY with the same 25, 10, 6 px schedule, clamping at home,
	 * and reports whether both axes have arrived.
	 */
	private boolean reachTarget() {
		if (this.x != this.homeX) {
			int deltaX;
			if (Math.abs(this.homeX - this.x) > 40) {
				deltaX = 25;
			} else if (Math.abs(this.homeX - this.x) > 20) {
				deltaX = 10;
			} else {
				deltaX = 6;
			}
			if (this.homeX - this.x > 0) {
				this.x += deltaX;
				if (this.x >= this.homeX) {
					this.x = this.homeX;
				}
			} else {
				this.x -= deltaX;
				if (this.x <= this.homeX) {
					this.x = this.homeX;
				}
			}
		}
		if (this.y != this.homeY) {
			int deltaY;
			if (Math.abs(this.homeY - this.y) > 40) {
				deltaY = 25;
			} else if (Math.abs(this.homeY - this.y) > 20) {
				deltaY = 10;
			} else {
				deltaY = 6;
			}
			if (this.homeY - this.y > 0) {
				this.y += deltaY;
				if (this.y >= this.homeY) {
					this.y = this.homeY;
				}
			} else {
				this.y -= deltaY;
				if (this.y <= this.homeY) {
					this.y = this.homeY;
				}
			}
		}
		return this.x == this.homeX && this.y == this.homeY;
	}

	/**
	 * Targets a spot 30 px beyond the player's body on the boss's side, or in the boss's facing
	 * direction when they overlap.
	 */
	public final void moveAsideFromPlayer() {
		switch (this.getPlayerSide()) {
			case 0:
				this.targetX = GameScene.player.getBodyBox().x + GameScene.player.getBodyBox().width + 30;
				this.targetY = GameScene.player.posY;
				break;
			case 1:
				this.targetX = GameScene.player.getBodyBox().x - 30;
				this.targetY = GameScene.player.posY;
				break;
			case 2:
				if (this.facingRight) {
					this.targetX = GameScene.player.getBodyBox().x + GameScene.player.getBodyBox().width + 30;
					this.targetY = GameScene.player.posY;
					break;
				}
				this.targetX = GameScene.player.getBodyBox().x - 30;
				this.targetY = GameScene.player.posY;
				break;
		}
	}

	/**
	 * Horizontal distance between the boss's hit box span and the player's hit range, 0 when they
	 * overlap; boss 200–260 against player 100–150 gives 50.
	 */
	private int gapToPlayer() {
		int playerLeft = GameScene.player.getHitRange()[0];
		int playerRight = GameScene.player.getHitRange()[1];
		int bossLeft = this.getHorizontalSpan()[0];
		int bossRight = this.getHorizontalSpan()[1];
		int gap;
		if (bossLeft > playerRight) {
			gap = bossLeft - playerRight;
		} else if (bossRight < playerLeft) {
			gap = playerLeft - bossRight;
		} else {
			gap = 0;
		}
		return gap;
	}

	/**
	 * Returns 0 when the player is left of the boss and 1 when right. When they overlap, the body
	 * centres decide, with a 5 px dead zone returning 2; centres at 100 and 104 give 2.
	 */
	private byte getPlayerSide() {
		int playerLeft = GameScene.player.getHitRange()[0];
		int playerRight = GameScene.player.getHitRange()[1];
		int bossLeft = this.getHorizontalSpan()[0];
		int bossRight = this.getHorizontalSpan()[1];
		int side;
		if (bossLeft > playerRight) {
			side = 0;
		} else if (bossRight < playerLeft) {
			side = 1;
		} else {
			int playerCenter = GameScene.player.getBodyBox().x + GameScene.player.getBodyBox().width / 2;
			int bossCenter = this.getHitbox().x + this.getHitbox().width / 2;
			if (playerCenter < bossCenter - 5) {
				side = 0;
			} else if (playerCenter > bossCenter + 5) {
				side = 1;
			} else {
				side = 2;
			}
		}
		return (byte) side;
	}

	private int[] getHorizontalSpan() {
		int left = this.getHitbox().x;
		int right = this.getHitbox().x + this.getHitbox().width;
		return new int[] {left, right};
	}

	/**
	 * Advances one frame only on frame counts divisible by frameDelay and wraps after the last
	 * frame; a 4-frame animation at delay 2 loops every 8 game frames.
	 */
	private void advanceFrame(int frameDelay) {
		if (GameScreen.frameCounter % frameDelay == 0) {
			if (this.frameIndex < Animation2.frameCount(this.animation, this.pose) - 1) {
				++this.frameIndex;
				return;
			}
			this.frameIndex = 0;
		}
	}

	/**
	 * Draws the body relative to the camera first, then the attack group for the current type and
	 * mode, so attacks appear on top of the boss.
	 */
	public final void paint(Graphics g) {
		if (!this.enabled) {
			return;
		}
		Animation2.drawFrame(g, this.animation, this.x - GameScene.cameraX, this.y - GameScene.cameraY, this.pose, this.frameIndex, this.facingRight);
		switch (this.type) {
			default: {
				break;
			}
			case 1: {
				if (this.mode == 1) {
					this.paintWisps(g);
				} else if (this.mode == 2) {
					for (int i = 0; i < this.projectiles.length; ++i) {
						this.projectiles[i].draw(g);
					}
				}
				// The type-1 warning strike is drawn in every mode while alert is set.
				if (this.alert) {
					this.paintEffect(g);
					break;
				}
				break;
			}
			case 3: {
				if (this.mode == 1) {
					this.paintMinions(g);
					break;
				}
				if (this.mode == 2) {
					this.paintWisps(g);
					break;
				}
				break;
			}
			case 2: {
				if (this.mode == 1) {
					this.paintEffect(g);
				}
				// Type 2 minions are drawn in every mode; paintMinions skips a null pool.
				this.paintMinions(g);
				break;
			}
			case 4: {
				// Type 4 minions are drawn only in pose 3 of mode 0, the pose that waits on them.
				if (this.mode == 0 && this.pose == 3) {
					this.paintMinions(g);
				}
				if (this.mode == 1) {
					this.paintEffect(g);
				} else if (this.mode == 2) {
					this.paintWisps(g);
				} else if (this.mode == 3) {
					this.paintSecondEffect(g);
				}
				break;
			}
			case 6: {
				// The charge effect is drawn only during phase 1; parts are always drawn.
				if (this.attackPhase == 1) {
					this.paintSecondEffect(g);
				}
				MagicEffect[] parts = this.parts;
				for (byte i = 0; i < parts.length; ++i) {
					parts[i].draw(g);
				}
				break;
			}
			case 7: {
				MagicEffect[] parts = this.parts;
				for (byte i = 0; i < parts.length; ++i) {
					parts[i].draw(g);
				}
				break;
			}
		}
	}

	private void paintEffect(Graphics g) {
		this.effect.draw(g);
	}

	private void paintSecondEffect(Graphics g) {
		this.secondEffect.draw(g);
	}

	private void paintMinions(Graphics g) {
		// A null pool is skipped, which is needed because types 2 and 4 can be drawn before their
		// first minion wave.
		if (this.minions == null) {
			return;
		}
		Attack[] minions = this.minions;
		for (int i = 0; i < minions.length; ++i) {
			minions[i].draw(g);
		}
	}

	private void paintWisps(Graphics g) {
		Attack[] wisps = this.wisps;
		for (int i = 0; i < wisps.length; ++i) {
			wisps[i].draw(g);
		}
	}
}
