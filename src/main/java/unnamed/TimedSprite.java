/*
 * Plays a looping animation and, once start has run with a positive repeat, moves the body each
 * update along the unit direction of (x, y) minus target. Each step is at most repeatCount << 8
 * and is drawn from a remaining budget. In mode 1 it tracks a target entity and sets finished when
 * that entity vanishes or overlaps. isComplete combines these conditions with the animation frame
 * and a view bound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Element
{
	private int targetId;
	private int repeatCount;
	private int mode;
	private boolean finished;
	private int remaining;
	private Vec2 startPos;
	private Vec2 endPos;
	private int speed;

	public TimedSprite(final String res, final int posx, final int posy)
	{
		this.remaining = 0;
		this.startPos = new Vec2();
		this.endPos = new Vec2();
		this.body = AnimationSprite.createLooping(res, -1, -1);
		// posx and posy are not read. The size is region[2] minus region[0] by region[3] minus
		// region[1].
		final int[] region = this.body.getPixels();
		this.width = region[2] - region[0];
		this.height = region[3] - region[1];
		super.state = 9;
	}

	public final boolean isComplete()
	{
		if (this.mode == 1 && this.finished)
		{
			return true;
		}
		if (this.repeatCount == 0 && this.mode == 0 && this.body.getFrameIndex() == this.body.sprite.getSequenceLength(this.body.getAnimation()) - 1)
		{
			return true;
		}
		// Past boardWidth + 50 or screenWidth + 50 in view coordinates, the sprite is complete.
		// Inside those bounds it is complete only when repeatCount is above 0 and remaining is 0,
		// e.g. repeatCount 3 with remaining 0 returns true.
		if (GameMap.getInstance().toViewX(this.body.getWidth()) <= GameConfig.boardWidth + 50
				&& GameMap.getInstance().toViewY(this.body.getHeight()) <= GameConfig.screenWidth + 50)
		{
			if (this.repeatCount <= 0 || this.remaining != 0)
			{
				return false;
			}
		}
		return true;
	}

	public final void start(final int targetId, final int repeat, final int mode, final int x, final int y, final Vec2 target, final int delta)
	{
		Element e;
		// mode and targetId change only for mode 1 with an existing entity; a new sprite otherwise
		// keeps 0 for both.
		if ((e = EntityManager.getInstance().findById(targetId)) != null && mode == 1)
		{
			this.mode = mode;
			this.targetId = targetId;
		}
		this.speed = delta;
		if (repeat > 0)
		{
			// Set end position.
			this.endPos.set(x, y);
			this.repeatCount = repeat;
			this.startPos.setFrom(this.endPos);
			this.startPos.subtract(target);
			// remaining is set from getDirection of the raw difference before normalize turns
			// startPos into a unit vector.
			this.remaining = this.startPos.getDirection();
			this.startPos.normalize();
		}
	}

	public final void update(final int delta)
	{
		super.update(delta);
		if (this.repeatCount > 0)
		{
			// While the map is blocked at the body's coordinates, the body is parked at 10000,
			// 10000 and no step is taken.
			if (GameMap.getInstance().isBlockedAt(this.body.getWidth(), this.body.getHeight()))
			{
				this.body.setPosition(10000, 10000);
				return;
			}
			// With repeatCount 2 each step is at most 512, so a remaining of 1200 is spent as 512,
			// 512, then 176.
			final int offset = Math.min(this.repeatCount << 8, this.remaining);
			final Vec2 pos = new Vec2(this.startPos);
			pos.scale(offset);
			this.remaining -= offset;
			this.body.translate(pos.x.raw, pos.y.raw);
			if (this.remaining < 0)
			{
				this.remaining = 0;
			}
		}
		Element target;
		// A vanished target, or a target whose rectangle meets the sprite's, sets finished, which
		// isComplete reports in mode 1.
		if (this.targetId > 0 && this.repeatCount > 0)
		{
			if ((target = EntityManager.getInstance().findById(this.targetId)) == null)
			{
				this.finished = true;
				return;
			}
			if (Util.rectsIntersect(this.body.getWidth(), this.body.getHeight(), this.width, this.height, target.position.x.toInt(), target.position.y.toInt(), target.width, target.height))
			{
				this.finished = true;
			}
		}
	}

	@Override
	public final void draw(final Graphics g)
	{
		if (this.body != null)
		{
			final int x = GameMap.getInstance().toViewX(this.body.getWidth());
			final int y = GameMap.getInstance().toViewY(this.body.getHeight());
			this.body.setDrawFlags((byte) this.speed);
			this.body.draw(g, x, y);
		}
	}
}
