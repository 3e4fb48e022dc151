/*
 * An attacking sprite with three scripted motions that can overlap within one frame. In the
 * strike, it approaches a start point, eases to an end point with an impact effect and screen
 * shake, and pauses before returning. In the return, it hovers 30 pixels above home and then snaps
 * down onto home. In the edge slide, it moves to a screen edge and then drifts. setTarget or
 * setTargetAndEnd starts a strike, beginReturn starts a return and slideIn starts a slide. update
 * advances every active phase in a fixed order, each phase reading flags the earlier ones may have
 * just set, and it then applies contact damage.
 */
import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends Actor {
  /**
   * Position at construction. The return phase brings the sprite back here.
   */
  public int homeX;
  public int homeY;
  /**
   * Completion flags for callers. This class only ever sets them to true. Setting slideDone also
   * enables the drift and the slide's contact damage.
   */
  public boolean returnDone;
  public boolean slideDone;

  private byte kind;
  private BossSprite scene;
  private int startX;
  private int startY;
  private int endX;
  private int endY;
  /**
   * Has two uses. During eased travel it is the angle passed to lookupSin, capped at 90. At the
   * end point it counts the 26 pause frames.
   */
  private int progress = 0;
  /**
   * Rises by 5 each eased frame up to 20 and is added to progress. It is reset to 0 on arrival.
   */
  private int speed;
  /**
   * True from setTarget or setTargetAndEnd until the end-point pause finishes.
   */
  private boolean dropping;
  /**
   * True once the start point is reached, which switches the strike from approach to eased travel.
   */
  private boolean landed;
  private boolean returning;
  // reached the point above home and is about to drop back
  private boolean waiting;
  // true: only falls vertically to endY; false: moves to (endX, endY)
  private boolean slideMode;

  private boolean effectActive;
  private int effectFrame;
  private short effectX;
  private short effectY;
  private static Animation2 sprites;
  private static Animation2 effectSprites;   // 撞击效果 animation
  private Pet hitBoxA;
  private Pet hitBoxB;

  /**
   * Slide goal. The sprite heads for onscreenX when fromRight is true and for offscreenX
   * otherwise, and for slideTargetY on the vertical axis.
   */
  private int slideTargetY;
  private boolean fromRight;
  private int onscreenX;
  private int offscreenX;
  private boolean sliding;


  /**
   * The initial position becomes home, and the sprite starts enabled on pose 1.
   */
  public MovingSprite(BossSprite spriteC, byte poseType, byte variant, int x1, int y1, boolean mirrored) {
    this.scene = spriteC;
    this.kind = poseType;
    this.facingRight = mirrored;
    this.enabled = true;
    this.pose = 1;
    this.frameIndex = 0;
    x = x1;
    y = y1;
    homeX = x;
    this.homeY = y;
    // Both animations are static, so every instance shares one copy loaded by the first
    // constructor call.
    if (sprites == null) {
      sprites = new Animation2(Actor.animFiles[10]);
    }
    if (effectSprites == null) {
      effectSprites = new Animation2("/douqi.ani");
    }
  }

  public final void setPosition(int x1, int y1) {
    x = x1;
    y = y1;
  }

  /**
   * Frame box offsets are relative to the sprite origin, so they are added to x and y. The
   * returned box is a shared field that the next call overwrites.
   */
  public final Pet getHitBox() {
    hitBoxA = Animation2.getFrameBox(sprites, this.pose, this.frameIndex, this.facingRight);
    hitBoxA.setPosition(x + hitBoxA.x, y + hitBoxA.y);
    return hitBoxA;
  }

  public final Pet getSecondHitBox() {
    hitBoxB = Animation2.createAltSprite(sprites, this.pose, this.frameIndex, this.facingRight);
    hitBoxB.setPosition(x + hitBoxB.x, y + hitBoxB.y);
    return hitBoxB;
  }

  /**
   * endX equals the start x, so after the approach the sprite only falls vertically to toY.
   */
  public final void setTarget(int x1, int y1, int toY) {
    startX = x1;
    startY = y1;
    this.endX = x1;
    endY = toY;
    dropping = true;
    slideMode = true;
    landed = false;
  }

  public final void setTargetAndEnd(int x1, int y1, int toX, int toY) {
    startX = x1;
    startY = y1;
    this.endX = toX;
    endY = toY;
    dropping = true;
    slideMode = false;
    landed = false;
  }

  /**
   * Phases run in this order: strike, return, slide, drift, impact effect, body animation and
   * damage. When the strike pause ends, beginReturn sets returning, so the return phase already
   * moves the sprite in the same call.
   */
  public final void update() {
    int step;
    if (!this.enabled) {
      return;
    }
    MovingSprite obj = this;
    if (obj.dropping) {
      if (!obj.landed) {
        if (obj.x != obj.startX) {
          // The step shrinks near the goal and is clamped so it never overshoots. For a distance
          // of 50 the steps are 20, 15, 4, 4, 4, 1, 1, 1.
          if (Math.abs(obj.startX - obj.x) > 30) {
            step = 20;
          } else if (Math.abs(obj.startX - obj.x) > 15) {
            step = 15;
          } else if (Math.abs(obj.startX - obj.x) > 4) {
            step = 4;
          } else {
            step = 1;
          }
          if (obj.startX - obj.x > 0) {
            obj.x += step;
            if (obj.x >= obj.startX) {
              obj.x = obj.startX;
            }
          } else {
            obj.x -= step;
            if (obj.x <= obj.startX) {
              obj.x = obj.startX;
            }
          }
        }
        if (obj.y != obj.startY) {
          if (Math.abs(obj.startY - obj.y) > 30) {
            step = 20;
          } else if (Math.abs(obj.startY - obj.y) > 15) {
            step = 15;
          } else if (Math.abs(obj.startY - obj.y) > 4) {
            step = 4;
          } else {
            step = 1;
          }
          if (obj.startY - obj.y > 0) {
            obj.y += step;
            if (obj.y >= obj.startY) {
              obj.y = obj.startY;
            }
          } else {
            obj.y -= step;
            if (obj.y <= obj.startY) {
              obj.y = obj.startY;
            }
          }
        }
        if (obj.x == obj.startX && obj.y == obj.startY) {
          obj.landed = true;
          // Resetting progress makes the eased travel start at angle 0.
          obj.progress = 0;
        }
      }
      if (obj.landed) {
        if (obj.slideMode) {
          if (obj.y != obj.endY) {
            obj.speed += 5;
            if (obj.speed > 20) {
              obj.speed = 20;
            }
            // With speed starting at 0, progress runs 5, 15, 30, 50, 70 and then holds at 90 from
            // the sixth frame.
            if (obj.progress < 90) {
              obj.progress += obj.speed;
            } else {
              obj.progress = 90;
            }
            // The distance is scaled by lookupSin(progress) and shifted right by 8, giving an
            // eased fraction of the path that ends when progress reaches 90.
            obj.y = obj.startY + ((obj.endY - obj.startY) * DrawUtil.lookupSin(obj.progress) >> 8);
            // This clamp only catches overshoot when endY lies below startY.
            if (obj.y > obj.endY) {
              obj.y = obj.endY;
            }
            // On arrival the impact animation starts at the end point. speed and progress are
            // reset so progress can count the pause.
            if (obj.y == obj.endY) {
              obj.speed = 0;
              obj.progress = 0;
              obj.startEffect();
              Player.requestShake(2, 10);
            }
          } else {
            // The sprite waits 26 frames at the end point before handing over to the return phase.
            obj.progress++;
            if (obj.progress >= 26) {
              obj.landed = false;
              obj.dropping = false;
              obj.progress = 0;
              obj.beginReturn();
            }
          }
        } else if (obj.x != obj.endX || obj.y != obj.endY) {
          obj.speed += 5;
          if (obj.speed > 20) {
            obj.speed = 20;
          }
          if (obj.progress < 90) {
            obj.progress += obj.speed;
          } else {
            obj.progress = 90;
          }
          if (obj.x != obj.endX) {
            obj.x = obj.startX + ((obj.endX - obj.startX) * DrawUtil.lookupSin(obj.progress) >> 8);
          }
          if (obj.y != obj.endY) {
            obj.y = obj.startY + ((obj.endY - obj.startY) * DrawUtil.lookupSin(obj.progress) >> 8);
          }
          if (obj.x == obj.endX && obj.y == obj.endY) {
            obj.speed = 0;
            obj.progress = 0;
            obj.startEffect();
            Player.requestShake(2, 10);
          }
        } else {
          obj.progress++;
          if (obj.progress >= 26) {
            obj.landed = false;
            obj.dropping = false;
            obj.progress = 0;
            obj.beginReturn();
          }
        }
      }
    }
    MovingSprite obj1 = this;
    if (obj1.returning) {
      if (!obj1.waiting) {
        if (obj1.x != obj1.homeX) {
          // Steps are 15, 5 and 1 by distance. For a distance of 45 the moves are 15, then 5 four
          // times, then ten steps of 1.
          if (Math.abs(obj1.homeX - obj1.x) > 30) {
            step = 15;
          } else if (Math.abs(obj1.homeX - obj1.x) > 10) {
            step = 5;
          } else {
            step = 1;
          }
          if (obj1.homeX - obj1.x > 0) {
            obj1.x += step;
            if (obj1.x >= obj1.homeX) {
              obj1.x = obj1.homeX;
            }
          } else {
            obj1.x -= step;
            if (obj1.x <= obj1.homeX) {
              obj1.x = obj1.homeX;
            }
          }
        }
        // The first goal is the hover point 30 pixels above home.
        if (obj1.y != obj1.homeY - 30) {
          if (Math.abs(obj1.homeY - 30 - obj1.y) > 30) {
            step = 15;
          } else if (Math.abs(obj1.homeY - 30 - obj1.y) > 10) {
            step = 5;
          } else {
            step = 1;
          }
          if (obj1.homeY - 30 - obj1.y > 0) {
            obj1.y += step;
            if (obj1.y >= obj1.homeY - 30) {
              obj1.y = obj1.homeY - 30;
            }
          } else {
            obj1.y -= step;
            if (obj1.y <= obj1.homeY - 30) {
              obj1.y = obj1.homeY - 30;
            }
          }
        }
        if (obj1.x == obj1.homeX && obj1.y == obj1.homeY - 30) {
          // waiting marks that the hover point is reached and the final drop can begin.
          obj1.waiting = true;
        }
      } else if (obj1.slideMode) {
        // x already equals homeX at this point, so only y moves. A 30-pixel step covers the hover
        // gap in one frame.
        if (obj1.y != obj1.homeY) {
          if (obj1.homeY - obj1.y > 0) {
            obj1.y += 30;
            if (obj1.y >= obj1.homeY) {
              obj1.y = obj1.homeY;
            }
          } else {
            obj1.y -= 30;
            if (obj1.y <= obj1.homeY) {
              obj1.y = obj1.homeY;
            }
          }
          if (obj1.y == obj1.homeY) {
            obj1.waiting = false;
            obj1.returning = false;
            obj1.returnDone = true;
            Player.requestShake(2, 5);
          }
        }
      } else {
        // Both axes move 30 pixels per frame and are clamped at home. From the hover point this
        // takes one frame.
        if (obj1.x != obj1.homeX) {
          if (obj1.homeX - obj1.x > 0) {
            obj1.x += 30;
            if (obj1.x >= obj1.homeX) {
              obj1.x = obj1.homeX;
            }
          } else {
            obj1.x -= 30;
            if (obj1.x <= obj1.homeX) {
              obj1.x = obj1.homeX;
            }
          }
        }
        if (obj1.y != obj1.homeY) {
          if (obj1.homeY - obj1.y > 0) {
            obj1.y += 30;
            if (obj1.y >= obj1.homeY) {
              obj1.y = obj1.homeY;
            }
          } else {
            obj1.y -= 30;
            if (obj1.y <= obj1.homeY) {
              obj1.y = obj1.homeY;
            }
          }
        }
        if (obj1.x == obj1.homeX && obj1.y == obj1.homeY) {
          obj1.waiting = false;
          obj1.returning = false;
          obj1.returnDone = true;
          Player.requestShake(2, 5);
        }
      }
    }
    MovingSprite obj2 = this;
    if (sliding) {
      if (obj2.fromRight) {
        if (obj2.x != obj2.onscreenX) {
          // Beyond 100 pixels the step is 20. At 100 pixels or less it is 25.
          if (Math.abs(obj2.onscreenX - obj2.x) > 100) {
            step = 20;
          } else if (Math.abs(obj2.onscreenX - obj2.x) > 50) {
            step = 25;
          } else {
            step = 25;
          }
          if (obj2.onscreenX - obj2.x > 0) {
            obj2.x += step;
            if (obj2.x >= obj2.onscreenX) {
              obj2.x = obj2.onscreenX;
            }
          } else {
            obj2.x -= step;
            if (obj2.x <= obj2.onscreenX) {
              obj2.x = obj2.onscreenX;
            }
          }
        }
      } else if (obj2.x != obj2.offscreenX) {
        if (Math.abs(obj2.offscreenX - obj2.x) > 100) {
          step = 20;
        } else if (Math.abs(obj2.offscreenX - obj2.x) > 50) {
          step = 25;
        } else {
          step = 25;
        }
        if (obj2.offscreenX - obj2.x > 0) {
          obj2.x += step;
          if (obj2.x >= obj2.offscreenX) {
            obj2.x = obj2.offscreenX;
          }
        } else {
          obj2.x -= step;
          if (obj2.x <= obj2.offscreenX) {
            obj2.x = obj2.offscreenX;
          }
        }
      }
      if (obj2.y != obj2.slideTargetY) {
        // Vertical steps are 20, 8 and 6 by distance, clamped at slideTargetY.
        if (Math.abs(obj2.slideTargetY - obj2.y) > 30) {
          step = 20;
        } else if (Math.abs(obj2.slideTargetY - obj2.y) > 10) {
          step = 8;
        } else {
          step = 6;
        }
        DrawUtil.log("speed", new StringBuffer().append(step).toString());
        if (obj2.slideTargetY - obj2.y > 0) {
          obj2.y += step;
          if (obj2.y >= obj2.slideTargetY) {
            obj2.y = obj2.slideTargetY;
          }
        } else {
          obj2.y -= step;
          if (obj2.y <= obj2.slideTargetY) {
            obj2.y = obj2.slideTargetY;
          }
        }
      }
      // The slide ends when both axes reach their goals, which switches on the drift below.
      if (obj2.fromRight) {
        if (obj2.x == obj2.onscreenX && obj2.y == obj2.slideTargetY) {
          obj2.sliding = false;
          obj2.slideDone = true;
        }
      } else if (obj2.x == obj2.offscreenX && obj2.y == obj2.slideTargetY) {
        obj2.sliding = false;
        obj2.slideDone = true;
      }
    }
    MovingSprite obj3 = this;
    // After a slide the sprite keeps moving 10 pixels per frame, to the right when fromRight is
    // true and to the left otherwise. Nothing in this class clears slideDone, so the drift
    // continues on every update.
    if (obj3.slideDone) {
      if (obj3.fromRight) {
        obj3.x += 10;
      } else {
        obj3.x -= 10;
      }
    }
    MovingSprite obj4 = this;
    // The impact animation plays once and then switches itself off.
    if (effectActive) {
      if (obj4.effectFrame < Animation2.frameCount(effectSprites, 0) - 1) {
        obj4.effectFrame += 1;
      } else {
        obj4.effectFrame = 0;
        obj4.effectActive = false;
      }
    }
    // The body animation advances every frame and loops.
    if (this.frameIndex < Animation2.frameCount(sprites, this.pose) - 1) {
      this.frameIndex += 1;
    } else {
      this.frameIndex = 0;
    }
    // Hurts the player only while the strike is still travelling (landed but not yet at its end
    // point) or after an edge slide has finished.
    if (GameScene.player.isActable()
        && DrawUtil.intersects(this.getHitBox(), GameScene.player.getBodyBox())
        && (landed && (x != endX || y != endY) || slideDone)) {
      if (slideDone) {
        GameScene.player.startStunnedBy(15, 1, 0);
      } else {
        GameScene.player.startStunnedBy(15, 5, 0);
      }
      // Damage comes from the owning BossSprite's attackPower and applies on each update in which
      // the condition holds.
      GameScene.player.takeDamage(scene.attackPower);
    }
  }

  /**
   * The effect is placed at the strike's end point, stored as shorts.
   */
  private void startEffect() {
    effectActive = true;
    effectFrame = 0;
    effectX = (short) this.endX;
    effectY = (short) this.endY;
  }

  /**
   * Clearing waiting makes the return start with the approach to the hover point.
   */
  public final void beginReturn() {
    returning = true;
    waiting = false;
  }

  /**
   * The edge is taken from the camera at the time of the call, so later camera movement does not
   * change the goal. fromRight targets cameraX, and otherwise the target is cameraX + screenWidth.
   */
  public final void slideIn(boolean fromRight, int targetY) {
    this.fromRight = fromRight;
    if (this.fromRight) {
      this.onscreenX = GameScene.cameraX;
    } else {
      this.offscreenX = GameScene.cameraX + GameScreen.screenWidth;
    }
    this.slideTargetY = targetY;
    this.sliding = true;
  }

  public final void draw(Graphics graphics) {
    if (!this.enabled) {
      return;
    }
    Animation2.drawFrame(graphics, sprites, this.x - GameScene.cameraX,
        this.y - GameScene.cameraY,
        this.pose, this.frameIndex, this.facingRight);

    // The impact effect is drawn at its fixed impact point, on top of the body.
    if (effectActive) {
      Animation2.drawFrame(graphics, effectSprites, this.effectX - GameScene.cameraX, this.effectY - GameScene.cameraY, 0, effectFrame,
          false);
    }

  }
}
