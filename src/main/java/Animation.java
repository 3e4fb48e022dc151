/*
 * Keeps one map object that draws a looping sprite and, once its countdown runs out, applies an
 * effect to the player chosen by kind. draw shows nothing until setPosition has set visible.
 * trigger places its effects at position, and only getPosition refreshes that field, so
 * getPosition must run before trigger for the effect to appear at the current frame box. Kinds 0
 * and 4 hide the object and append an "@bonus" tag with effectId to GameScene.removedItemLabel;
 * kinds 2 and 3 set delay back to 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 保存动画状态，根据规则执行处理。
 */
public final class Animation {

	public static boolean shared;
	public static String[] names;
	public static int count;
	public int x;
	/**
	 * Countdown lowered by each trigger call; the effect runs once it drops to zero or below, so a
	 * delay of 3 runs on the third call.
	 */
	public int delay;
    public int effectId = -1;
	public int kind;
	private Animation2 sprite;
	public boolean visible;
	private int frameIndex;
	private int drawX;
	private int drawY;
	private int targetX;
	private int targetY;
	private Pet position = new Pet();
	private int outcomeId;

	public Animation(int x, int kind) {

		this.x = x;
		this.kind = kind;
	}

	public final void setSprite(Animation2 sprite) {
		this.sprite = sprite;
	}

	public final void draw(Graphics g) {
		if (!visible) {
			return;
		}

		Animation2.drawFrame(g, sprite, drawX - GameScene.cameraX, drawY - GameScene.cameraY, 0, frameIndex, false);
	}

	public final void nextFrame() {
		// Wraps to the first frame after the last one, so a sprite with four frames plays 0, 1, 2,
		// 3, 0.
		if (frameIndex < Animation2.frameCount(sprite, 0) - 1) {
			frameIndex++;
		} else {
			frameIndex = 0;
		}
	}

	public final void setPosition(int x, int y) {
		this.drawX = x;
		this.drawY = y;
		visible = true;
	}

	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	public final Pet getPosition() {

		position = Animation2.getFrameBox(sprite, 0, frameIndex, false);
		position.translate(drawX, drawY);
		
		return position;
	}

	public final void trigger(Player player) {
		delay--;
		if (delay > 0) {
			return;
		}

		switch (kind) {
		case 0: {
			// 吸收魂并播放特效，之后记录该奖励已领取
			outcomeId = 2;
			player.absorbSoul(outcomeId, 1);
			Effect2 effect = EffectFactory.getInstance().create(2, outcomeId);
			effect.play(position.getX(), position.getY(), false, false);
			effect.setMode(5);

			String line3=GameScene.removedItemLabel;
			line3+="@bonus"+effectId+"&";
			GameScene.removedItemLabel = line3;

			visible = false;
			break;
		}
		case 2:
			// 传送到目标位置
			player.posX = targetX;
			player.posY = targetY;

			Animation.shared = true;
			GameScreen.mapChanged = true;
			delay = 1;
			break;
		case 3: {
			// 回满生命和魔法，并随机吸收一个魂
			GameScene.player.curHp = GameScene.player.totalLife;
			GameScene.player.curMp = GameScene.player.totalMagic;
		
			delay = 1;

			outcomeId=DrawUtil.randomInt(2);
			
			player.absorbSoul(outcomeId, 1);
			Effect2 effect = EffectFactory.getInstance().create(2, outcomeId);
			effect.play(position.getX(), position.getY(), false, false);
			effect.setMode(1);
			
			break;
		}
		case 4:
			// 随机获得一种增益
			Player.atkBoost = false;
			Player.defBoost = false;
			Player.critBoost = false;
			Player.boostStartTime = System.currentTimeMillis();
			int randValue = DrawUtil.randomInt(3);
			if (randValue == 0) {
				Player.atkBoost = true;
			} else if (randValue == 2) {
				Player.defBoost = true;
			} else {
				Player.critBoost = true;
			}
			
			GameScene.player.applyEquipments(GameScene.player.equipments);
			
			visible = false;
			
				String line33=GameScene.removedItemLabel;
				line33+="@bonus"+effectId+"&";
				GameScene.removedItemLabel = line33;
				
			
			break;
		}
	}
}
