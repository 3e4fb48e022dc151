/*
 * A homing projectile that loops one shared animation, hurts the player on contact and moves by
 * its kind. Callers set its position and delay, call activate, and then call update and draw once
 * per frame. Both methods do nothing while the effect is inactive. Each update advances the
 * animation, tests for a hit, and then moves the effect. Kind 1 chases the player for a limited
 * time and then flies straight until it leaves the map. Kind 2 chases forever.
 */
import javax.microedition.lcdui.Graphics;

public final class MagicEffect {
  private byte kind;
  public boolean active = false;
  public int delay;
  private int posX;
  private int posY;
  /**
   * Current frame of animation 0. Update advances it every second game frame and wraps it to 0
   * after the last frame.
   */
  private short effectFrame;
  /**
   * Frames counted since activate. Kind 1 homes only while this stays below 78.
   */
  private short frameTimer2;
  /**
   * Passed as the argument to the player's takeDamage when the effect hits.
   */
  private int callbackId;
  /**
   * Last homing direction on each axis, stored as plus or minus (stepSize + 1). Kind 1 reuses
   * these as its straight-flight velocity. An axis that never needed correcting keeps 0, so the
   * effect then flies along one axis only.
   */
  private byte stepX;
  private byte stepY;
  /**
   * Set to 1 in the constructor and never changed in this class, so homing moves at most 1 pixel
   * per axis per frame.
   */
  private byte stepSize;

  /**
   * Shared by every instance and loaded by the first constructor call.
   */
  public static Animation2 sprites;
  private Pet hitBox;

  public MagicEffect(byte kind, byte variant, int callbackId) {
    this.kind = kind;
    this.stepSize = 1;
    this.callbackId = callbackId;
    this.frameTimer2 = 0;
    if (sprites == null) {
      sprites = new Animation2("/magic/heiqiu.ani");
    }
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public final void activate(boolean mirrored) {
    this.active = true;
    this.frameTimer2 = 0;
  }

  /**
   * Places the frame box at posX/posY without adding the frame's own offset. It returns the shared
   * hitBox field, which each call overwrites.
   */
  private Pet updateHitBox() {
    hitBox = Animation2.getFrameBox(sprites, 0, effectFrame, false);
    hitBox.setPosition(posX, posY);
    return hitBox;
  }

  public final void update() {
    if (!this.active) {
      return;
    }
    MagicEffect obj = this;
    // Advancing only on even frame counts halves the animation speed. For example, an 8-frame
    // animation loops once every 16 game frames.
    if (GameScreen.frameCounter % 2 == 0) {
      if (obj.effectFrame < Animation2.frameCount(sprites, 0) - 1) {
        obj.effectFrame += 1;
      } else {
        obj.effectFrame = 0;
      }
    }
    MagicEffect obj1 = this;
    // The hit test uses the position from the previous update. A hit deactivates the effect, but
    // the movement below still runs during this call.
    if (GameScene.player.isActable() && DrawUtil.intersects(GameScene.player.getBodyBox(), obj1.updateHitBox())) {
      obj1.active = false;
      GameScene.player.startStunnedBy(5, 1, 0);
      GameScene.player.takeDamage(obj1.callbackId);
    }

    // While delay is positive the effect stays put, but it still animates and can hit the player.
    if (this.delay > 0) {
      this.delay -= 1;
    } else {
      switch (kind) {
        case 1: {
          // homes in on the player for a while, then keeps flying straight
          MagicEffect obj2 = this;
          obj2.frameTimer2++;
          // frameTimer2 is incremented first, so homing runs on frames 1 to 77 after activate.
          // Each axis steps toward the player's hit point and is clamped so it never passes it.
          if (obj2.frameTimer2 < 78) {
            if (obj2.posX != GameScene.player.getHitX()) {
              if (GameScene.player.getHitX() - obj2.posX > 0) {
                obj2.posX += obj2.stepSize;
                // With stepSize 1 this stores 2, so straight flight moves twice as fast per axis
                // as homing.
                obj2.stepX = (byte) (obj2.stepSize + 1);
                if (obj2.posX > GameScene.player.getHitX()) {
                  obj2.posX = GameScene.player.getHitX();
                }
              } else {
                obj2.posX -= obj2.stepSize;
                obj2.stepX = (byte) (-(obj2.stepSize + 1));
                if (obj2.posX < GameScene.player.getHitX()) {
                  obj2.posX = GameScene.player.getHitX();
                }
              }
            }
            if (obj2.posY != GameScene.player.getHitY()) {
              if (GameScene.player.getHitY() - obj2.posY > 0) {
                obj2.posY += obj2.stepSize;
                obj2.stepY = (byte) (obj2.stepSize + 1);
                if (obj2.posY > GameScene.player.getHitY()) {
                  obj2.posY = GameScene.player.getHitY();
                }
              } else {
                obj2.posY -= obj2.stepSize;
                obj2.stepY = (byte) (-(obj2.stepSize + 1));
                if (obj2.posY < GameScene.player.getHitY()) {
                  obj2.posY = GameScene.player.getHitY();
                }
              }
            }
          } else {
            // Homing is over, so the effect keeps its last recorded direction.
            obj2.posX += obj2.stepX;
            obj2.posY += obj2.stepY;
            // The margin of one hitbox width or height lets the effect leave the view fully before
            // it is deactivated. The left bound is GameScene.instance.cursor rather than 0.
            if (obj2.posX < GameScene.instance.cursor - obj2.updateHitBox().width ||
                obj2.posX > GameScene.map.width + obj2.updateHitBox().width ||
                obj2.posY < 0 - obj2.updateHitBox().height ||
                obj2.posY > GameScene.map.height + obj2.updateHitBox().height) {
              obj2.active = false;
            }
          }
          break;
        }
        case 2: {
          // Homes in forever with a random extra step; whether this adds 0 or more depends on
          // DrawUtil.randomInt.
          MagicEffect obj2 = this;
          if (this.posX != GameScene.player.getHitX()) {
            if (GameScene.player.getHitX() - obj2.posX > 0) {
              obj2.posX += obj2.stepSize + DrawUtil.randomInt(2);
              // The clamp lands the effect exactly on the player's coordinate when the random
              // extra step would carry it past.
              if (obj2.posX > GameScene.player.getHitX()) {
                obj2.posX = GameScene.player.getHitX();
              }
            } else {
              obj2.posX -= obj2.stepSize + DrawUtil.randomInt(2);
              if (obj2.posX < GameScene.player.getHitX()) {
                obj2.posX = GameScene.player.getHitX();
              }
            }
          }
          if (obj2.posY != GameScene.player.getHitY()) {
            if (GameScene.player.getHitY() - obj2.posY > 0) {
              obj2.posY += obj2.stepSize + DrawUtil.randomInt(2);
              if (obj2.posY > GameScene.player.getHitY()) {
                obj2.posY = GameScene.player.getHitY();
              }
            } else {
              obj2.posY -= obj2.stepSize + DrawUtil.randomInt(2);
              if (obj2.posY < GameScene.player.getHitY()) {
                obj2.posY = GameScene.player.getHitY();
              }
            }
          }
          break;
        }
      }
    }
  }

  public final void draw(Graphics graphics) {
    if (!this.active) {
      return;
    }
    // Converts world coordinates to screen coordinates by subtracting the camera offset.
    Animation2.drawFrame(graphics, sprites, this.posX - GameScene.cameraX, this.posY - GameScene.cameraY, 0, this.effectFrame, false);
  }
}
