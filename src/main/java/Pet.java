/**
 * 矩形盒：碰撞盒、地图块和地图边界共用。kind 为地图块类型：1 实心，2 可从下方穿过的平台，3、4 斜坡，14 钉刺。
 */
public final class Pet {
	public int x;
	public int y;
	public int width;
	public int height;
	public int kind;

	public Pet() {
	}

	public Pet(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getCenterX() {
		// Integer division rounds down here, so a width of 21 puts the centre at x + 10.
		return x + width / 2;
	}

	public final int getCenterY() {
		return y + height / 2;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * 脚部碰撞盒：宽 21，高 4，底边在 posY；面向左时位于 posX 左侧（转身时 posX 移动 20）。
	 */
	public final void setBox(int posX, int posY, boolean facingLeft) {
		width = 21;
		height = 4;
		// Example: posX 100 facing left gives x 79, so the box covers 79 to 99; facing right gives
		// x 100; y is posY - 4, which puts the bottom edge on posY.
		x = facingLeft ? posX - width : posX;
		y = posY - height;
	}
}
