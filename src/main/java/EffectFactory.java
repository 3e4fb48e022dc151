/*
 * Single instance that owns the live effects and hero skill attacks. The create methods add new
 * objects to the lists, update advances each one once per frame and removes those that have
 * finished, and draw paints attacks first with effects on top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 创建特效和英雄的技能攻击，每帧更新、绘制它们并丢掉已结束的。
 */
public final class EffectFactory {
	private static EffectFactory instance;
	private Vector effects = new Vector();
	private Vector attacks = new Vector();

	public static EffectFactory getInstance() {
		if (instance == null) {
			instance = new EffectFactory();
		}
		return instance;
	}

	public final Effect2 create(int type, int variant) {
		Effect2 effect = new Effect2(type, variant);
		effects.addElement(effect);
		return effect;
	}

	/**
	 * 英雄的技能攻击，按 left 加入 owner 的 leftBigSkills 或 rightBigSkills。
	 */
	public final Attack create(byte type, boolean left, Animation2 anim, Player owner) {
		Attack attack = new Attack(type, left, anim, owner);
		Attack[] list = left ? owner.leftBigSkills : owner.rightBigSkills;
		// The owner's array grows by one copy, so earlier skills keep their order and the new
		// attack goes last.
		Attack[] grown = new Attack[list.length + 1];
		System.arraycopy(list, 0, grown, 0, list.length);
		grown[list.length] = attack;
		if (left) {
			owner.leftBigSkills = grown;
		} else {
			owner.rightBigSkills = grown;
		}
		// Also tracked here so it updates every frame. Once inactive it leaves this list, but it
		// stays in the owner's skill array.
		attacks.addElement(attack);
		return attack;
	}

	public final void update() {
		// Iterates backwards so that removing an element does not skip the next one.
		for (int i = effects.size() - 1; i >= 0; i--) {
			Effect2 effect = (Effect2) effects.elementAt(i);
			effect.update();
			if (!effect.active) {
				effects.removeElementAt(i);
			}
		}
		for (int i = attacks.size() - 1; i >= 0; i--) {
			Attack attack = (Attack) attacks.elementAt(i);
			attack.update();
			if (!attack.active) {
				attacks.removeElementAt(i);
			}
		}
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < attacks.size(); i++) {
			((Attack) attacks.elementAt(i)).draw(g);
		}
		for (int i = 0; i < effects.size(); i++) {
			((Effect2) effects.elementAt(i)).draw(g);
		}
	}
}
