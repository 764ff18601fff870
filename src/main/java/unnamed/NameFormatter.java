/*
 * Represents a scene element drawn with an npc animation, a hint bubble and a quest icon above it.
 * load places it, builds the looping animation from the npc resource path plus Util.twoDigits of
 * the id, takes width and height from the differences of entries 2 and 0, and 3 and 1, of
 * body.getPixels(), and enters state 1 through onTick. update then acts on the stored state: it
 * moves the element in steps toward the drop point, or waits for the animation to end. onCommand
 * applies hp and maxHp from a packet and notifies listeners, and onEditingChanged attaches or
 * detaches the canvas HUD layer as one of those listeners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;

public final class NameFormatter extends Element {

    public int maxHp = 100;

    public int hp = 100;

    public byte level = 1;

    /**
     * Multiplier applied to the tick count n in update state 0, giving how many template steps to
     * move per update.
     */
    private int rate = 1;

    /**
     * Steps still to move toward drop in state 0; update clamps each move to it and snaps to drop
     * when it reaches zero.
     */
    private int remaining = 0;

    /**
     * Target point of the move; setPosition resets it to the placed point, and getPosition returns
     * it instead of the current position.
     */
    private Vec2 drop = new Vec2();

    /**
     * Movement per step; update copies it before scaling, so the template itself is not changed by
     * a move.
     */
    private Vec2 dropTemplate = new Vec2();

    private int mode = 1;

    /**
     * State code last passed to onTick and read by update: 0 moves, 1 idles, 2 waits for the
     * animation to finish.
     */
    private short state5 = 1;

    private SpriteImage icon;

    /**
     * Frame of icon to draw, or -1 when no quest icon is shown.
     */
    private int iconFrame = -1;

    private int iconWidth = 0;

    private int iconHeight = 0;

    private int questType;

    private int dialogMode;

    private String bubbleText = "每周积分冠军";

    public int npcId;

    private int animStart = 0;

    public NameFormatter(final int state, final String s) {
        this.state = 3;
        this.attributes = state;
        this.label = s;
    }

    public final void load(final String s, final int npcId, final int animStart, final int mode, final int n3, final int n4, final byte b) {
        // The bubble is recomputed only when dialogMode is not 1: players below level 10 get the
        // hint text and others none. With dialogMode 1 the earlier text stays, so setLayer(1) has
        // to run before load for that.
        if(this.dialogMode != 1)
        {
        	if(GameCanvas.player.level < 10)
        		this.bubbleText = "按中键对话";
        	else
        		this.bubbleText = null;
        }
        this.layer = this.getDefaultLayer();
        this.label = s;
        this.setPosition(n3, n4);
        this.npcId = npcId;
        final String twoDigits = Util.twoDigits(npcId);
        this.body = AnimationSprite.createLooping("npc/npc" + twoDigits, -1, -1);
        this.animStart = animStart;
        this.mode = mode;
        // Animation 0 is selected before reading the pixel bounds, so width and height come from
        // that animation.
        this.body.setAnimation(0);
        final int[] pixels = this.body.getPixels();
        this.width = pixels[2] - pixels[0];
        this.height = pixels[3] - pixels[1];
        // Enters state 1, so setActive runs with animStart and whether mode is 3.
        this.onTick(1);
        this.questType = b;
        // Only positive types load the icon sheet; zero or below leaves iconFrame as it was, which
        // is -1 on a fresh element.
        if (b > 0) {
            this.setQuestType(b);
        }
    }

    /**
     * Maps type 1 to clip 1, type 2 to clip 2 and every other value to clip 0, then returns the
     * rich-text tag for that clip of the small icon sheet. This order differs from the frame order
     * setQuestType uses.
     */
    public static String getWenhaoIcon(final int n) {
        int n2 = 0;
        if (n == 1) {
            n2 = 1;
        }
        else if (n == 2) {
            n2 = 2;
        }
        else if (n == 3) {
            n2 = 0;
        }
        return RichText.imageClipTag("uires/wenhao14", n2);
    }

    public final int getDirection() {
        return this.questType;
    }

    public final void setQuestType(final int questType) {
        this.questType = questType;
        this.icon = SpriteImage.acquireUncounted("uires/_wenhao27");
        this.iconWidth = this.icon.width;
        this.iconHeight = this.icon.height;
        // Type 1 shows frame 2, type 2 frame 0 and type 3 frame 1; any other type sets -1, which
        // hides the icon even though the sheet stays loaded.
        if (questType == 1) {
            this.iconFrame = 2;
        }
        else if (questType == 2) {
            this.iconFrame = 0;
        }
        else if (questType == 3) {
            this.iconFrame = 1;
        }
        else {
            this.iconFrame = -1;
        }
    }

    public final void update(final int n) {
        super.update(n);
        switch (this.state5) {
            case 0:
            {
            	// Example: rate 1, n 3 and remaining 2 give min 2, so the element moves two
            	// template steps and remaining reaches 0.
            	final int tick = this.rate * n;
                final int min = Math.min(tick, this.remaining);
                final Vec2 vec2;
                (vec2 = new Vec2(this.dropTemplate)).scale(min);
                this.remaining -= min;
                this.position.add(vec2);
                GameMap.getInstance();
                GameMap.reposition(this);
                EntityManager.getInstance().isNear(this.position);
                // Once the steps run out, the position is set to drop exactly and state 1 is
                // entered.
                if (this.remaining == 0) {
                    this.position.setFrom(this.drop);
                    this.onTick(1);
                }
                break;
            }
            case 1:
                break;
            case 2:
                // State 2 lasts until the body animation reports done, then returns to state 1.
                if (this.body.isDone()) {
                    this.onTick(1);
                    break;
                }
                break;
        }
    }

    public final int getWeight() {
        return this.hp;
    }

    public final int getOffsetX() {
        return this.maxHp;
    }

    public final int getOffsetY() {
        return this.level;
    }

    public final Vec2 getPosition() {
        return this.drop;
    }

    public final void setPosition(final int n, final int n2) {
        super.setPosition(n, n2);
        this.drop.set(n, n2);
    }

    public final void onCommand(final PacketReader packetReader) {
        final int short1;
        // Bit 0 of the short mask announces an hp int and bit 1 a maxHp int, read in that order.
        // Mask 3 reads both; mask 0 reads neither, but listeners are still notified.
        if (((short1 = packetReader.readShort()) & 0x1) != 0x0) {
            this.hp = packetReader.readInt();
        }
        if ((short1 & 0x2) != 0x0) {
            this.maxHp = packetReader.readInt();
        }
        this.notifyListeners();
    }

    @Override
	protected final void onEditingChanged(final boolean b) {
        // Entering edit adds the HUD layer as a listener, shows it and snaps it to the current
        // value. Leaving removes it and asks the canvas to clear this element as HUD target.
        if (b) {
            super.addListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().hudLayer.show();
            GameCanvas.getInstance().hudLayer.snapToValue();
        }
        else {
            super.removeListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().clearHudTarget(this);
        }
    }

    @Override
	public final void onTick(final int n) {
        // state5 is stored before the switch, so codes 0 and 2, which only print a warning here,
        // still drive update.
        this.state5 = (short)n;
        switch (n) {
            case 1:
            {
                this.setActive(this.animStart, this.mode == 3);
                break;
            }
            case 3:
            {
                // Listeners are cleared before the screen effect and removal, so the HUD stops
                // receiving this element's values.
                this.clearListeners();
                GameCanvas.getInstance();
                GameCanvas.createScreenEffect(4, this.position.x.toInt(), this.position.y.toInt(), false);
                GameCanvas.getInstance().removeSceneEntity(this);
                break;
            }
            default:
            {
            	System.out.println("警告：怪物忽略了状态广播，状态：" + n);
                break;
            }
        }
    }

    public final void setLayer(final int dialogMode) {
        this.dialogMode = dialogMode;
    }

    public final void drawLabel(final Graphics graphics) {
        super.drawLabel(graphics);
        if (this.isVisible() && this.bubbleText != null) {
            // The bubble is centred on the element above its scaled height: two font heights
            // higher when visible and editing is 1, otherwise one.
            final int n2 = GameMap.getInstance().screenX(this) - GameConfig.smallFont.stringWidth(this.bubbleText) / 2;
            final int n3 = GameMap.getInstance().screenY(this) - this.height * GameConfig.scale + (this.visible && this.editing == 1 ? -(GameConfig.fontHeight << 1) : -GameConfig.fontHeight);
            Util.drawOutlinedString(graphics, this.bubbleText, n2, n3, GameConfig.smallFont, 16711680, 0, 0);
        }
        if (this.icon != null && this.iconFrame != -1) {
            final int n4 = GameMap.getInstance().screenX(this) - this.iconWidth / 2;
            // The icon sits above the sprite, and while visible and editing is 1 it also sits
            // above the bubble: two font heights up with a bubble, one without. Otherwise it gets
            // no extra offset.
            final int n5 = GameMap.getInstance().screenY(this) - this.iconHeight - this.height * GameConfig.scale + (this.visible && this.editing == 1 ? (this.bubbleText != null ? -(GameConfig.fontHeight << 1) : -GameConfig.fontHeight) : 0);
            this.icon.drawFrame(graphics, this.iconFrame, n4, n5, 0);
        }
    }
}
