/*
 * A map object that carries a position, a state code, bit-packed attributes and a set of
 * animations. update advances the body and effect animations each frame, and draw paints the
 * shadow, the editing overlay, the effects and the body in a fixed order around the screen point
 * taken from GameMap. drawLabel draws text above the object. The state code drives colour, layer,
 * visibility, blocking, shadow and bottom offset through separate switch tables. Registered
 * EquipListeners receive onData(this) when the object notifies them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

/**
 * 地图上的一个物件
 */
public class Element extends ListNode {

    /**
     * Equals the initial value of state, and getBottomY gives this state a zero offset.
     */
    public static final int TYPE_VSTATE = -1;

    public static final int ST_STAND = 0;
    public static final int ST_MOVE = 1;
    public static final int ST_TRANSPARENT = 4;
    public static final int ST_GOD = 5;
    public static final int ST_HIT = 8;
    public static final int ST_CORPSE = 6;
    public static final int ST_SO_COMMON = 7;
    public static final int ST_SO_ADMIN = 10;


    /**
     * Bit 0 is read by isMarked and bit 4 (value 16) by isHidden.
     */
    public byte flags;
    public String label = "";
    /**称号，ST_SO_COMMON状态下显示在Label之上 */
    public String subtitle = "";
    public Vec2 position = new Vec2();
    public SpriteImage sprite = null;
    /**
     * Bit 0 feeds isLocked, bits 1–3 give the draw transform in getDirection, and bits 4–5 give
     * the phase in getPhase; the initial -1 has every bit set, so the direction starts as 7.
     */
    public int attributes = -1;
    public int width, height;
    public int state = -1;
    public int marker = -1;
    /**
     * Index of the overlay animation; it is recomputed from state in init and setEditing.
     */
    protected int layer = 2;
    /**主动画*/
    public AnimationSprite body;
    /**编辑状态下在主动画之前绘制的动画*/
    public AnimationSprite overlay;
    /**为1时显示名字和覆盖动画*/
    public int editing = 0;
    /**阴影*/
    private SpriteImage shadow = null;
    /**覆盖在主动画之上/下的动画*/
    public AnimationSprite topEffect, bottomEffect;
    /**主动画绘制之前绘制覆盖动画，否则在主动画绘制之后绘制*/
    public boolean topFirst, bottomFirst;
    public boolean visible = true;
    public int depth;
    /**
     * Holds int[]{col, row} pairs; addHistory keeps it at no more than its initial capacity of
     * five.
     */
    protected Vector history = new Vector(5);
    protected Sprite effect;
    public short timer;
    /**主动画的绘制参数*/
    public byte drawFlags = 0;
    public int extra = 0;
    /**Zone of the id (see zoneOf); 0 for the player and for map labels*/
    public int entityType = 0;
    public boolean outOfCombat;
    private Vector listeners = new Vector(1);

    /**
     * Each instance loads the shadow tile and builds its own overlay animation from
     * GameConfig.effectPath.
     */
    public Element() {
        shadow = SpriteImage.acquireTile("common/yingzi2");
        overlay = AnimationSprite.createOnce(GameConfig.effectPath, -1, -1);
    }

    /**
     * 根据编号区间返回类别
     */
    public static int zoneOf(int id) {
        if (id < 20000000) {
            return 5;
        }
        if (id < 300000000) {
            return 1;
        }
        if (id < 300200000) {
            return 2;
        }
        if (id < 300500000) {
            return 3;
        }
        if (id < 500600000) {
            return 6;
        }
        return 8;
    }

    protected void onEditingChanged(boolean glow) {
    }

    public void onCommand(PacketReader command) {
    }

    public void onHit(int hp, int mp, int hp2, int sp, int critical, int parry, int injuryType) {
    }

    public void onMove(int dx, int dy, int moveType, int moveSpeed) {
    }

    /**
     * body must be non-null. width is pixel element 2 minus element 0 and height is element 3
     * minus element 1; the layer comes from whatever state holds at call time.
     */
    public final void init(String label, AnimationSprite body, int x, int y) {
        this.label = label;
        this.body = body;
        position.set(x, y);
        int[] pixels = this.body.getPixels();
        this.width = pixels[2] - pixels[0];
        this.height = pixels[3] - pixels[1];

        layer = getDefaultLayer();
    }

    /**
     * 除ST_GOD和ST_STAND外才推进主动画
     */
    public void update(int timePassed) {
        if (state != ST_GOD && state != ST_STAND) {

            if (body != null) {
                body.setSpeed(timePassed);
            }

        }
        if (topEffect == null || topEffect.isDone()) {
            topEffect = null;
        } else {
            topEffect.setSpeed(timePassed);
        }
        if (bottomEffect == null || bottomEffect.isDone()) {
            bottomEffect = null;
        } else {
            bottomEffect.setSpeed(timePassed);
        }

        if (editing == 1) {
            overlay.setSpeed(timePassed);
        }
    }

    public void onTick(int timePassed) {
    }

    public final boolean isMarked() {
        if ((this.flags & 1) != 0) {
            return true;
        }

        return false;
    }

    public final boolean isHidden() {
        if ((this.flags & 16) != 0) {
            return true;
        }

        return false;
    }


    public boolean isEnabled() {
        return true;
    }

    /**
     * Both conditions are needed: attribute bit 0 set and state equal to ST_TRANSPARENT.
     */
    public final boolean isLocked() {
        if ((attributes & 1) != 0) {
            if ((state == ST_TRANSPARENT)) {
                return true;
            }
        }
        return false;
    }


    public int getEnabledState() {
        return 0;
    }

    public void onSelect(int x) {

    }

    public void onTouch(int x) {

    }

    public boolean isDraggable() {
        return false;
    }

    /**
     * Returns RGB with no alpha; states 2 and 5 give 0xFF6600, states 3, 6 and 8 give 0xFFFF00,
     * and any other state, including -1, gives 0xCCFF.
     */
    public int getColor() {
        int color = 0xCCFF;
        switch (state) {
            case 2:
            case ST_GOD:
                color = 0xFF6600;
                break;
            case 3:
            case ST_CORPSE:
            case ST_HIT:
                color = 0xFFFF00;
                break;

            default:
                break;
        }
        return color;
    }

    /**
     * color is matched against the same codes as state. The results carry full alpha except for
     * codes 6 and 8, which return 1; code 5 picks green or cyan depending on GameCanvas team
     * membership.
     */
    public static int textColorOf(int color, int team) {
        int col = 0xFF3366FF;
        switch (color) {
            case 2:
                col = 0xFFFF0000;
                break;
            case 3:
                col = 0xFFFFFF00;
                break;
            case ST_GOD:
                if (GameCanvas.getInstance().isTeamMember(team)) {
                    col = 0xFF0BCE0B;
                } else {
                    col = 0xFF00FFFF;
                }
                break;
            case ST_CORPSE:
            case ST_HIT:
                col = 1;
                break;

            default:
                break;
        }
        return col;
    }

    /**
     * 根据状态取得外框动画编号
     */
    public int getDefaultLayer() {
        int col = 3;

        switch (state) {
            case 2:
            case ST_GOD:
                col = 2;
                break;
            case 3:
            case ST_CORPSE:
            case ST_HIT:
                col = 1;
                break;

            default:
                break;
        }
        return col;
    }

    /**
     * ST_SO_COMMON depends on the visible flag alone. Any other state needs visible, editing == 1
     * and a state other than ST_TRANSPARENT; for example state 0 with editing 0 is not visible.
     */
    public boolean isVisible() {

        if (state == ST_SO_COMMON) {
            return visible;
        }
        if ((state != ST_TRANSPARENT) && visible && editing == 1) {
            return true;
        }

        return false;

    }

    /**
     * States -1, 0, 1, 4, 7 and 10 let others pass; every other code blocks, for example 2, 3, 5,
     * 6 and 8.
     */
    public boolean isBlocking() {
        return state != ST_STAND
                && state != ST_TRANSPARENT
                && state != ST_MOVE
                && state != -1
                && state != ST_SO_COMMON
                && state != ST_SO_ADMIN;
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    /**
     * sprite must be non-null. Transforms 4–7 swap the axes, so the horizontal span uses the
     * sprite height; the direction is masked to 0–7, so one of the two cases always applies.
     */
    public final int getSpanX() {
        int n = 0;

        switch (getDirection()) {
            case 0:
            case 1:
            case 2:
            case 3:
                n += sprite.width;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                n += sprite.height;
                break;
            default:
                break;
        }
        return n + getExtraWidth();
    }

    /**
     * Mirrors getSpanX with the axes swapped, but adds no extra width.
     */
    public final int getSpanY() {
        int n = 0;
        switch (getDirection()) {
            case 0:
            case 1:
            case 2:
            case 3:
                n += sprite.height;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                n += sprite.width;
                break;
            default:
                break;
        }
        return n;
    }

    /**
     * A region outside 0..width by 0..height returns without drawing. The source corner is mapped
     * into the transformed image; for example with transform 2, width 40, srcX 10 and regionWidth
     * 5, x = 40 - 15 = 25, and transforms 4–7 also swap the x and y roles.
     */
    public final void drawPart(Graphics g, int srcX, int srcY, int regionWidth, int regionHeight, int destX,
            int destY) {
        int transform = getDirection();
        if (g == null) {
            throw new NullPointerException();
        }
        if (transform >= 0 && transform <= 7) {
            if (regionWidth >= 0 && regionHeight >= 0 && srcX >= 0 && srcY >= 0
                    && srcX + regionWidth <= this.width && srcY + regionHeight <= this.height) {
                g.getClipX();
                g.getClipY();
                g.getClipWidth();
                g.getClipHeight();
                int x = srcX;
                int y = srcY;
                int fullWidth = this.width;
                int fullHeight = this.height;
                // 按翻转方式换算源区域的位置
                switch (transform) {
                    case 1:
                        x = srcX;
                        y = fullHeight - (srcY + regionHeight);
                        break;
                    case 2:
                        x = fullWidth - (srcX + regionWidth);
                        y = srcY;
                        break;
                    case 3:
                        x = fullWidth - (srcX + regionWidth);
                        y = fullHeight - (srcY + regionHeight);
                        break;
                    case 4:
                        x = srcY;
                        y = srcX;
                        break;
                    case 5:
                        x = fullHeight - (srcY + regionHeight);
                        y = srcX;
                        break;
                    case 6:
                        x = srcY;
                        y = fullWidth - (srcX + regionWidth);
                        break;
                    case 7:
                        x = fullHeight - (srcY + regionHeight);
                        y = fullWidth - (srcX + regionWidth);
                        break;
                    default:
                        break;
                }
                sprite.drawRegion(g, x, y, regionWidth, regionHeight, destX, destY, 0, getDirection());
                return;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns early when isVisible is false. ST_SO_COMMON puts the subtitle one small-font line
     * above the label, with the label 28 pixels above the anchor, both in white; any other state
     * draws only the label at height*scale above the anchor in getColor's colour.
     */
    public void drawLabel(Graphics g) {

        if (!isVisible()) {
            return;
        }
        int x = GameMap.getInstance().screenX(this);
        int y = GameMap.getInstance().screenY(this);
        int c = getColor();
        if (state == Element.ST_SO_COMMON) {


            int height = GameConfig.smallFont.getHeight();

            Util.drawOutlinedString(g, subtitle, x, y - 28 - height
                        , GameConfig.smallFont, 0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
            Util.drawOutlinedString(g, label, x, y - 28
                        , GameConfig.smallFont, 0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
            return;

        }

        String label = this.label;

        Util.drawOutlinedString(g, label, x, y - this.height * GameConfig.scale, GameConfig.smallFont,
                c, 0, Graphics.BOTTOM | Graphics.HCENTER);

    }

    /**
     * The drawing order is shadow, then overlay while editing, then effects flagged to go first,
     * then the body, then the remaining effects. Without a body the static sprite is drawn
     * bottom-centred with the direction transform, and if there is no sprite either, a warning is
     * logged and nothing is drawn.
     */
    public void draw(Graphics g) {

        int x = GameMap.getInstance().screenX(this);
        int y = GameMap.getInstance().screenY(this);

        //draw shadow
        drawShadow(g, x, y);

        //draw the effect
        if (editing == 1) {
            overlay.setPosition(x, y);
            overlay.paint(g);
        }

        //draw self
        boolean main = body != null;
        if (!main) {
            if (sprite != null) {
                sprite.drawRegion(g, 0, 0, sprite.width, sprite.height, x, y, Graphics.BOTTOM | Graphics.HCENTER,
                        this.getDirection());
                return;
            } else {
                WarningLog.warnIf(false, "为什么这个物件不能绘制？" + this.label);
                return;
            }
        }

        //draw the top Effect;
        if (topEffect != null && topFirst) {
            topEffect.setPosition(x, y);
            topEffect.paint(g);
        }
        if (bottomEffect != null && bottomFirst) {
            bottomEffect.setPosition(x, y);
            bottomEffect.paint(g);
        }

        body.setPosition(x, y);

        // drawFlags are pushed to the body only in ST_TRANSPARENT.
        if (state == ST_TRANSPARENT) {
            body.setDrawFlags(drawFlags);
        }

        body.paint(g);
        //drawTop
        if (topEffect != null && !topFirst) {
            topEffect.setPosition(x, y);
            topEffect.paint(g);
        }

        //draw bottom
        if (bottomEffect != null && !bottomFirst) {
            bottomEffect.setPosition(x, y);
            bottomEffect.paint(g);
        }
    }

    /**
     * Draws nothing without an effect sprite. Each entry draws the frame given by its row value at
     * a fixed y of 35*scale, and x steps by module-0 width divided by scale.
     */
    public void drawHistory(Graphics g, int x, int y) {
        if (effect == null) {
            return;
        }
        int size = this.history.size();
        int gap = effect.getModuleWidth(0);
        for (int i = 0; i < size; i++) {
            int[] grow = (int[]) history.elementAt(i);
            effect.drawFrame(g, 0, grow[1], x * GameConfig.scale, 35 * GameConfig.scale, 0, 0, 0);
            x += (gap / GameConfig.scale);
        }
    }

    /**
     * Removes only the first entry whose col equals count; the break is needed because removal
     * shifts the later indexes.
     */
    public void removeHistory(int count) {
        int size = this.history.size();
        for (int i = 0; i < size; i++) {
            int[] grow = (int[]) history.elementAt(i);
            if (grow[0] == count) {
                history.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * When the vector is full the oldest entry goes first, so capacity never grows past five.
     */
    public void addHistory(int col, int row) {
        if (this.history.size() == history.capacity()) {
            history.removeElementAt(0);
        }
        history.addElement(new int[]{col, row});
    }

    public int getExtraHeight() {
        return 0;
    }

    private int getExtraWidth() {
        return 0;
    }

    private int getDirection() {
        return (attributes >> 1) & 7;

    }

    /**
     * Only ST_TRANSPARENT reads the phase bits; for example attributes 0x30 gives (0x30 >> 4) & 3
     * = 3. Every other state reports 1.
     */
    public final int getPhase() {
        if (state == ST_TRANSPARENT) {
            return (attributes >> 4) & 3;
        }
        return 1;
    }

    public final void setActive(int action, boolean closed) {
        if (body == null) {
            return;
        }
        body.setAnimation(action);
        body.setFlag((byte) 1, closed);
    }

    public String toString() {
        StringBuffer b = new StringBuffer("[");
        b.append(label)
                .append(",")
                .append(state)
                .append(",")
                .append(getPhase())
                .append(",")
                .append(position.toString())
                .append("]");
        return b.toString();
    }

    /**
     * The overlay animation index equals the layer number.
     */
    private void setLayer(int i) {
        layer = i;
        if (overlay == null) {
            return;
        }
        overlay.setAnimation(layer + 0);
    }

    /**
     * An axis-aligned offset with ty < 0 gives 0 and ty > 0 gives 2; otherwise the sign of tx
     * decides between 3 and 1. For example (2, -3) gives 3, and (0, 0) gives 1.
     */
    public static int facingOf(int tx, int ty) {
        if (tx == 0 || ty == 0) {
            if (tx == 0) {
                return ty > 0 ? 2 : (ty < 0 ? 0 : 1);
            } else if (ty == 0) {
                return tx > 0 ? 3 : 1;
            } else {
                return 1;
            }
        }
        return tx > 0 ? 3 : 1;
    }

    public int getWeight() {
        return 0;
    }

    public void setPosition(int x, int y) {
        position.set(x, y);
    }

    public Vec2 getPosition() {
        return this.position;
    }

    /**
     * The layer is recomputed and applied to the overlay only when editing turns on, but the
     * onEditingChanged hook runs in both directions.
     */
    public final void setEditing(boolean editing) {
        this.editing = editing ? 1 : 0;
        if (editing) {
            this.layer = getDefaultLayer();
            if (overlay == null) {
                setLayer(layer);
            }
            setLayer(layer);
        }
        onEditingChanged(editing);
    }

    /**
     * Replaces every existing listener, so at most one is held, and sends it the current data at
     * once.
     */
    public final void addListener(EquipListener c) {
        listeners.removeAllElements();
        listeners.addElement(c);
        c.onData(this);
    }

    public final void removeListener(EquipListener c) {
        listeners.removeElement(c);
    }

    public final void clearListeners() {
        listeners.removeAllElements();
    }

    protected final void notifyListeners() {
        for (int i = 0; i < listeners.size(); ++i) {
            ((EquipListener) listeners.elementAt(i)).onData(this);
        }
    }

    /**
     * States -1, 4 and 7 use the raw position; all others add 7, so y = 100 in state 0 gives 107.
     */
    public final int getBottomY() {
        int offset;
        switch (state) {
            case TYPE_VSTATE:
                offset = 0;
                break;
            case ST_TRANSPARENT:
                offset = 0;
                break;
            case ST_SO_COMMON:
                offset = 0;
                break;
            default:
                offset = 7;
                break;
        }

        return position.y.toInt() + offset;
    }

    /**
     * The shadow is drawn centred on the anchor only in states 0, 2, 3, 5, 6 and 10.
     */
    public final void drawShadow(Graphics g, int x, int y) {
        boolean needDraw = state == ST_STAND
                || state == 2
                || state == ST_GOD
                || state == ST_SO_ADMIN
                || state == 3
                || state == ST_CORPSE;
        if (needDraw) {
            g.drawImage(shadow.image, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }

    }
}
