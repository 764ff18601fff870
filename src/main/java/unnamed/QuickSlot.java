/*
 * Keeps an 18-entry static table of quick-bar slots, where null marks an empty slot. Static
 * helpers find slots by itemId and start cooldowns, change counts or set the ready flag. Each
 * instance runs its own cooldown: startTimer sets the duration, tick advances elapsed toward it,
 * and draw paints the icon, the count and the timer overlay. readFrom parses a slot from a packet,
 * and for kind 1 it also writes effect settings into EffectInfo.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;

public final class QuickSlot
{
    /**
     * The array index is the bar position that is passed to drawSlot and drawEmptySlot.
     */
    public static QuickSlot[] slots = new QuickSlot[18];

    public int frame;
    public int slotIndex;
    public int kind;
    public byte typeId;
    public int itemId;
    /**
     * duration and elapsed use the fixed-point scale from FixedPoint; when both are 0, isFinished
     * is true, so an unstarted slot counts as finished.
     */
    private int duration;
    private int elapsed;
    public int count;
    public int refId;
    public int baseId;
    public int tag;
    public boolean ready;

    private SlideAnimation timer;
    public boolean running = false;

    public static void startTimerById(int id, int dur)
    {
        for (int i = 0; i < slots.length; i++) {
            QuickSlot slot;
            if ((slot = slots[i]) != null && slot.itemId == id) {
                // dur arrives in thousandths and is converted to fixed point before the timer
                // starts.
                slot.startTimer(FixedPoint.fromThousandths(dur));
            }
        }
    }

    public static void restartCooldowns(int i)
    {
        for (int index = 0; index < slots.length; index++) {
            QuickSlot slot;
            // Only kind 1 slots whose cooldown has finished get a new cooldown of 1000
            // thousandths; slots still cooling are left alone.
            if ((slot = slots[index]) != null && slot.kind == 1 && slot.isFinished()) {
                slot.startTimer(FixedPoint.fromThousandths(1000));
            }
        }
    }

    public static void addCount(int id, int count)
    {
        for (int i = 0; i < slots.length; i++) {
            QuickSlot slot;
            if ((slot = slots[i]) != null && id == slot.itemId)
            {
                // Every slot holding this id gains the count and is redrawn.
                slot.count += count;
                GameCanvas.getInstance().drawSlot(i);
            }
        }
    }

    public static void consumeCount(int id, byte amount)
    {
        for (int i = 0; i < slots.length; i++) {
            QuickSlot slot;
            if ((slot = slots[i]) != null && id == slot.itemId)
            {
                slot.count -= amount;
                // At zero or below, the slot is emptied and drawn as empty.
                if (slot.count <= 0)
                {
                    slots[i] = null;
                    GameCanvas.getInstance().drawEmptySlot(i);
                }
            }
        }
    }

    public static void markReady(int id, int tag)
    {
        for (int i = 0; i < slots.length; i++) {
            QuickSlot slot;
            // Both the id and the tag must match.
            if ((slot = slots[i]) != null && slot.itemId == id && slot.tag == tag)
            {
                slot.ready = true;
            }
        }
    }

    static void clearReady()
    {
        for (int i = 0; i < slots.length; i++) {
            QuickSlot slot;
            // Only slots with typeId 7 lose the flag.
            if ((slot = slots[i]) != null && slot.typeId == 7) {
                slot.ready = false;
            }
        }
    }

    public final void tick(int deltaTime)
    {
        // A null timer means no cooldown was ever started, so tick does nothing.
        if (timer != null)
        {
            elapsed += deltaTime;
            // Clamping stops elapsed exactly at duration: with duration 1000, elapsed 900 and
            // delta 300, elapsed becomes 1000.
            elapsed = Util.clamp(0, elapsed, duration);
            timer.update(deltaTime);
            if (isFinished()) {
                timer.setRunning(false);
                // Zeroing both keeps isFinished true until the next startTimer.
                duration = elapsed = 0;
                running = true;
            }
        }
    }

    private void startTimer(int fixedPoint)
    {
        // The overlay is created on the first cooldown and reused after that.
        if (timer == null) {
            timer = new SlideAnimation(20, 20, 7, 16711935, fixedPoint);
        }
        timer.setDuration(fixedPoint);
        timer.setRunning(true);
        elapsed = 0;
        duration = fixedPoint;
        running = true;
    }

    public final boolean isFinished()
    {
        if (duration <= elapsed) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g, int x, int y, int frame)
    {
        Sprite sprite;
        // Kind 1 uses icon sheet 88, typeId 7 uses sheet 7 and everything else uses sheet 2; the
        // frame field picks the picture.
        if (kind == 1) {
            sprite = GameCanvas.loadIconSprite(88);
        } else {
            if (typeId == 7) {
                sprite = GameCanvas.loadIconSprite(7);
            } else {
                sprite = GameCanvas.loadIconSprite(2);
            }
        }
        if (sprite != null) {
            sprite.drawFrame(g, 0, this.frame, x, y, 0, 0, 0);
            if (count > 1) {
                GameCanvas.numberFont.drawText(g, "" + count, x + 20, y + 20, 40);
            }
        }
        if (timer != null) {
            timer.setOffset(x, y);
            timer.paint(g);
        }
    }

    public final void readFrom(PacketReader r)
    {
        slotIndex = r.readByte();
        // Keeps slotIndex within 0 to 17, whatever the packet says.
        slotIndex = Util.clamp(0, slotIndex, slots.length - 1);
        kind = r.readByte();
        frame = r.readShort();
        itemId = r.readInt();
        tag = r.readInt();
        // Kind 0 reads a typeId. Type 7 copies itemId into baseId and reads a ready flag instead
        // of a count. Other kinds skip a byte and two shorts, and store the effect values in the
        // shared EffectInfo for refId, with itemId written as its count.
        if (kind == 0) {
            typeId = r.readByte();
            if (typeId != 7) {
                count = r.readShort();
                return;
            }
            baseId = itemId;
            ready = r.readByte() != 0;
        } else {
            r.readByte();
            refId = r.readShort();
            r.readShort();
            byte loopMode = r.readByte();
            short effectDuration = r.readShort();
            byte playMode = r.readByte();
            short effectType = r.readShort();
            EffectInfo data = EffectInfo.getInstance(refId);
            data.count = itemId;
            data.loopMode = loopMode;
            data.duration = effectDuration;
            data.playMode = playMode;
            data.extra = effectType;
        }
    }
}
