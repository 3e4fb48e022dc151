import java.util.Vector;

/**
 * 装备：type 0~3 为四种武器，4 为战甲；attributes 为 ScoreItem 列表。
 */
public final class Item2 {
	public byte type;
	/**
	 * SaveManager writes these in list order, with no count.
	 */
	public Vector attributes = new Vector();
}
