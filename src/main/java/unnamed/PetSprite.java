/*
 * Map element drawn from one frame of the item/sc01 sprite. init stores the label, position and
 * flags and sizes the element from module 0. draw resizes it to the current frame and paints it
 * bottom-centred at the element's screen point. Tick code 5 removes it from EntityManager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetSprite extends Element {

	private int frameIndex = 0;

	boolean visible2 = true;

	int level = 0;

	private Sprite sprite2;

	public final void init(String text, int frame, int x, int y, boolean blocking,
			int textColor) {
		this.layer = getDefaultLayer();
		this.label = text;
		setPosition(x, y);
		this.visible2 = blocking;
		this.level = textColor;
		sprite2 = Sprite.load("item/sc01", Sprite.defaultScale);
		this.frameIndex = frame;
		this.width = sprite2.getModuleWidth(0);
		this.height = sprite2.getModuleHeight(0);
	}

	public final boolean isBlocking() {
		return this.visible2;
	}

	public final void draw(Graphics graphics) {

		int screenX = GameMap.getInstance().screenX(this);
		int screenY = GameMap.getInstance().screenY(this);
		getColor();
		drawShadow(graphics, screenX, screenY);
		if (this.editing == 1) {
			this.overlay.setPosition(screenX, screenY);
			this.overlay.paint(graphics);
		}
		this.width = this.sprite2.getModuleWidth(this.frameIndex);
		this.height = this.sprite2.getModuleHeight(this.frameIndex);
		// Screen coordinates are divided by GameConfig.scale, then the frame is centred
		// horizontally with its bottom edge on that point.
		this.sprite2.drawModule(graphics, this.frameIndex, screenX
				/ GameConfig.scale
				- this.width / 2, screenY / GameConfig.scale
				- this.height, 0);
	}

	public final void onTick(int code) {
		switch (code) {
		case 5:
			EntityManager.getInstance().removeObject(this);
			break;

		default:
			break;
		}
	}
}
