/**
 * 装备属性。type：0 攻击，1 暴击率，2 暴击倍数，3 技能攻击，4 防御，5 生命，6 魔法，7 每魂回血，8 每魂回魔。
 * bonus 为强化等级（每级 5%），level 为大技能等级（取装备的第一个属性）。
 */
public final class ScoreItem {
	public byte type;
	public int value;
	/**
	 * Each level adds 5%, so a bonus of 4 gives 20%.
	 */
	public int bonus;
	public byte level;
}
