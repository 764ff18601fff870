/*
 * Tracks one animated sprite on screen over a Sprite that the factories take from a cache by
 * resource name, or load if it is not cached. It keeps the position in fixed point with 8
 * fractional bits (pixels × 256), the current sequence and frame, a start delay, and a loop or
 * duration setting. Callers feed elapsed time to setSpeed, which uses up the delay first and then
 * steps frames. paint draws at the position summed over the parent chain, and isDone reports
 * completion and resets the loop state when it does.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimationSprite implements Renderable
{
	private int posX;
	private int posY;
	private int tickAccum;
	private int subTick;
	private int drawFlags;
	private int animIndex;
	private int frameIndex;
	private int frameTicks;
	private int[] pixelBuffer;
	public Sprite sprite;
	private int loopCount;
	private int playedTicks;
	private int delayTicks;
	private boolean finished;
	private int tag;
	private AnimationSprite parent;
	private byte spriteType;

	/**
	 * Copies every field, but the Sprite and parent are shared. A non-null box array gets its own
	 * four-int copy, so getPixels on one instance does not overwrite the other's result.
	 */
	public AnimationSprite(AnimationSprite source)
	{
		this.loopCount = 1;
		this.playedTicks = 0;
		this.delayTicks = 0;
		this.finished = false;
		this.spriteType = -1;
		this.posX = source.posX;
		this.posY = source.posY;
		this.tickAccum = source.tickAccum;
		this.subTick = source.subTick;
		this.drawFlags = source.drawFlags;
		this.sprite = source.sprite;
		this.animIndex = source.animIndex;
		this.frameIndex = source.frameIndex;
		this.frameTicks = source.frameTicks;
		if (source.pixelBuffer != null)
		{
			this.pixelBuffer = new int[4];
			System.arraycopy(source.pixelBuffer, 0, this.pixelBuffer, 0, this.pixelBuffer.length);
		}
		this.parent = source.parent;
		this.loopCount = source.loopCount;
		this.playedTicks = source.playedTicks;
		this.delayTicks = source.delayTicks;
		this.finished = source.finished;
		this.spriteType = source.spriteType;
		this.tag = source.tag;
	}

	public AnimationSprite()
	{
		this.loopCount = 1;
		this.playedTicks = 0;
		this.delayTicks = 0;
		this.finished = false;
		this.spriteType = -1;
	}

	private static AnimationSprite create(String resource, int x, int y, byte type)
	{
		AnimationSprite instance = new AnimationSprite();

		// 先从缓存中查找该 Sprite，若有则复用，没有则加载新的
		Sprite cachedSprite;
		if ((cachedSprite = (Sprite) Sprite.get(resource)) == null)
		{
			cachedSprite = Sprite.loadCached(resource, type);
		}

		// 坐标以定点数保存（像素坐标 × 256）
		instance.posX = x << 8;
		instance.posY = y << 8;

		instance.sprite = cachedSprite;
		instance.pixelBuffer = new int[4];
		return instance;
	}

	/** 以类型0加载，并将spriteType设为0 */
	public static AnimationSprite createStatic(String resourceName, int x, int y)
	{
		AnimationSprite sprite = create(resourceName, x, y, (byte) 0);
		sprite.spriteType = 0;
		return sprite;
	}

	/** 以类型1加载 */
	public static AnimationSprite createLooping(String resourceName, int x, int y)
	{
		return create(resourceName, x, y, (byte) 1);
	}

	/** 以类型2加载 */
	public static AnimationSprite createOnce(String resourceName, int x, int y)
	{
		return create(resourceName, x, y, (byte) 2);
	}

	/** 设置延迟时间（延迟未结束前不绘制、不推进动画） */
	public final void setDelay(int delay)
	{
		this.delayTicks = FixedPoint.fromThousandths(delay);
	}

	/** 设置循环参数：-1和0保持不变，其余小于2的值按1处理，不小于2时经换算后作为播放时长 */
	public final void setLoopCount(int count)
	{
		this.loopCount = count;
		// Examples: 1 and any negative value other than -1 become 1, while -1 and 0 are kept as
		// they are. A value of 2 or more is converted and later compared with playedTicks in
		// isDone.
		if ((this.loopCount != -1) && (this.loopCount != 0) && (this.loopCount < 2))
		{
			this.loopCount = 1;
			return;
		}
		if (this.loopCount >= 2)
		{
			this.loopCount = FixedPoint.fromThousandths(count);
		}
	}

	public final int getWidth()
	{
		return this.posX >> 8;
	}

	public final int getHeight()
	{
		return this.posY >> 8;
	}

	public final void translate(int offsetX, int offsetY)
	{
		// Offsets are added in fixed point, so an offset of 256 moves one pixel.
		this.posX += offsetX;
		this.posY += offsetY;
	}

	public final void setPosition(int x, int y)
	{
		this.posX = x << 8;
		this.posY = y << 8;
	}

	public final void setAnimation(int animId)
	{
		if ((animId < 0) || (animId >= this.sprite.sequenceLengths.length))
		{
			return;
		}
		// Asking again for the current sequence keeps its frame and timing, so calling this on
		// every update does not restart it.
		if (animId != this.animIndex)
		{
			this.animIndex = animId;
			this.frameIndex = 0;
			this.frameTicks = 0;
			resetPlayState();
			this.tickAccum = 0;
			this.subTick = 0;
			this.finished = false;
		}
	}

	public final int getAnimation()
	{
		return this.animIndex;
	}

	public final int getFrameIndex()
	{
		return this.frameIndex;
	}

	/** 检查当前动画是否已播放完成 */
	public final boolean isDone()
	{
		// With loopCount 1 the sequence is done on its last frame, except that a one-frame
		// sequence also needs finished to be set by a wrap in setSpeed. With a duration above 1 it
		// is done once playedTicks reaches that duration. A value of -1 never finishes, and 0
		// passes every check and reports done at once.
		if (this.loopCount == 1)
		{
			if (this.frameIndex != this.sprite.getSequenceLength(this.animIndex) - 1)
			{
				return false;
			}
		}
		if ((this.loopCount != 1) &&
				(this.playedTicks < this.loopCount))
		{
			return false;
		}
		if (this.loopCount == -1)
		{
			return false;
		}
		if ((this.loopCount == 1) &&
				(this.sprite.getSequenceLength(this.animIndex) == 1) &&
				(!this.finished))
		{
			return false;
		}
		resetPlayState();
		this.finished = false;
		return true;
	}

	/** 重置动画的播放状态（清除循环参数和已播放计数） */
	private void resetPlayState()
	{
		this.loopCount = 1;
		this.playedTicks = 0;
	}

	/** 绘制Sprite到指定的Graphics画布上（坐标叠加所有父节点的位置） */
	public final void paint(Graphics g)
	{
		if ((this.sprite == null) || (this.delayTicks > 0))
		{
			return;
		}
		int accumulatedX = this.posX;
		int accumulatedY = this.posY;
		AnimationSprite p = this.parent;
		while (p != null)
		{
			// Parent offsets are summed in fixed point before the shift, so the fractional parts
			// along the chain add up instead of being dropped at each level.
			accumulatedX += p.posX;
			accumulatedY += p.posY;
			p = p.parent;
		}
		int screenX = accumulatedX >> 8;
		int screenY = accumulatedY >> 8;
		// A non-negative frameTicks draws the current frame. A negative one draws animIndex as a
		// module id, or else frameIndex as a sequence id, and it also stops setSpeed from
		// advancing.
		if (this.frameTicks >= 0)
		{
			this.sprite.drawFrame(g, this.animIndex, this.frameIndex, screenX, screenY, this.drawFlags, 0, 0);
		}
		else if (this.animIndex >= 0)
		{
			this.sprite.drawModule(g, this.animIndex, screenX, screenY, this.drawFlags);
		}
		else if (this.frameIndex >= 0)
		{
			this.sprite.drawSequence(g, this.frameIndex, screenX, screenY, this.drawFlags, 0, 0);
		}
	}

	/** 推进动画播放（传入经过的时间，先消耗延迟，再判断是否到达下一帧） */
	public final void setSpeed(int deltaMilliseconds)
	{
		if (this.sprite == null)
		{
			return;
		}
		this.delayTicks -= deltaMilliseconds;
		if (this.delayTicks > 0)
		{
			return;
		}
		// Once the delay runs out, the whole delta still counts toward the frame: a delay of 5
		// with a delta of 20 adds 20 to frameTicks.
		this.delayTicks = 0;
		if (this.frameTicks < 0)
		{
			return;
		}
		int frameDuration = this.sprite.getFrameDelay(this.animIndex, this.frameIndex);
		// Example: a frame delay of 3 gives 768 / 12 = 64, while a frame delay of 0 gives 0 and
		// freezes playback on this frame.
		frameDuration = (frameDuration << 8) / 12;
		if (frameDuration == 0)
		{
			return;
		}
		this.frameTicks += deltaMilliseconds;
		if (this.loopCount > 1)
		{
			this.playedTicks += deltaMilliseconds;
		}
		if (frameDuration > this.frameTicks)
		{
			return;
		}
		// At most one frame is stepped per call, and any excess time carries over to the next
		// frame.
		this.frameTicks -= frameDuration;
		this.frameIndex += 1;
		if (this.frameIndex >= this.sprite.getSequenceLength(this.animIndex))
		{
			this.frameIndex = 0;
			this.tickAccum = 0;
			this.subTick = 0;
			this.frameTicks = 0;
			this.finished = true;
		}
	}

	/** 获取Sprite当前绘制范围的矩形区域（像素坐标） */
	public final int[] getPixels()
	{
		// The box is built from posX and posY alone, without parent offsets, and each entry is
		// then shifted to pixels in place. The returned array belongs to this instance and is
		// overwritten by the next call.
		if (this.pixelBuffer == null)
		{
			this.pixelBuffer = new int[4];
		}
		if (this.sprite != null)
		{
			if (this.frameTicks >= 0)
			{
				this.sprite.computeFrameBox(this.pixelBuffer, this.animIndex, this.frameIndex, this.posX, this.posY, this.drawFlags, 0, 0);
			}
			else if (this.animIndex >= 0)
			{
				this.sprite.computeModuleBox(this.pixelBuffer, this.animIndex, this.posX, this.posY);
			}
			else if (this.frameIndex >= 0)
			{
				this.sprite.computeSequenceBox(this.pixelBuffer, this.frameIndex, this.posX, this.posY, this.drawFlags, 0, 0);
			}
		}
		this.pixelBuffer[0] >>= 8;
		this.pixelBuffer[1] >>= 8;
		this.pixelBuffer[2] >>= 8;
		this.pixelBuffer[3] >>= 8;
		return this.pixelBuffer;
	}

	public final void setFlag(byte flag, boolean enabled)
	{
		// Only bit 0 of drawFlags is set or cleared; the flag parameter is not read.
		if (enabled)
		{
			this.drawFlags |= 0x1;
			return;
		}
		this.drawFlags &= 0xFFFFFFFE;
	}

	public final void setDrawFlags(byte flags)
	{
		this.drawFlags = flags;
	}

	/** 临时移动Sprite到指定位置绘制一次，绘制完成后恢复原来的坐标 */
	public final void draw(Graphics g, int screenX, int screenY)
	{
		// The saved position goes through whole pixels, so any fractional part is lost: a posX of
		// 2600 becomes 10 and is restored as 2560.
		int oldPixelX = this.posX >> 8;
		int oldPixelY = this.posY >> 8;
		setPosition(screenX, screenY);
		paint(g);
		setPosition(oldPixelX, oldPixelY);
	}
}
