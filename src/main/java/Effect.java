/**
 * 移动平台（控制物）：英雄或首领站在上面，场景每帧按 offsetX、offsetY 移动它的盒子。
 */
public final class Effect {
	/**
	 * Displacement added to the box on every play frame by GameScene.updatePlay.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * The box is the same Pet instance that GameScene moves and draws.
	 */
	private Pet box;

	public Effect(Pet box, int offsetX, int offsetY) {
		this.box = box;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final Pet getBox() {
		return box;
	}

	/**
	 * 选短信通道：在为 null（"none"）的行中随机取一个下标；noIDs 为 null 或没有空行时取 0。
	 */
	public static int pickIndex(int[][] noIDs) {
		if (noIDs == null) {
			return 0;
		}
		int free = 0;
		for (int i = 0; i < noIDs.length; i++) {
			if (noIDs[i] == null) {
				free++;
			}
		}
		// The second loop counts pick down over the null rows only, so for rows {set, null, set,
		// null} a pick of 1 returns 3. With no null rows, randomInt(0) gives 0 and the method
		// falls through to return 0.
		int pick = DrawUtil.randomInt(free);
		for (int i = 0; i < noIDs.length; i++) {
			if (noIDs[i] == null && pick-- == 0) {
				return i;
			}
		}
		return 0;
	}
}
