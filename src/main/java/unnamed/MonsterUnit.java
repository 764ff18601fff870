/*
 * Controls a monster on the map: init loads its animation set and places it, moveTo and setLayer
 * start movement, and each update steps the position toward the destination. Animations are chosen
 * as baseTime plus an offset, with 0 for idle, 1 for moving, 2 for being hit and 3 for the
 * setLayer sequence. moveState and phase decide what update does on each call, and an onTick(3)
 * queues finishTurn, which removes the unit from the scene and leaves it draggable. hp, mp and
 * element come from onCommand packets and are read back through the getters.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

/**
 * 몬스터 유닛 클래스로서 이동, 전투, 그리고 이펙트를 처리한다.
 */
public final class MonsterUnit extends Element {
    public int hp = 0;
    public int mp = 0;
    public byte element = 0;
    private int facing = 0;
    /**
     * Distance left to travel, counted down by update; when it reaches zero the unit snaps to
     * targetPosition.
     */
    private int remainingSteps = 0;
    private Vec2 targetPosition;
    private Vec2 path;
    private Vec2 step;
    /**
     * 3 when facing right (positive x), 1 otherwise; passed to setActive as the flip flag.
     */
    private int dirState;
    /**
     * 0 moving, 1 idle, 2 hit reaction, 3 finished and draggable, 5 removed; update only acts on 0
     * and 2.
     */
    private short moveState;
    private int baseTime;
    private Vector buffs;
    private Sprite buffIcon;
    private boolean pendingEnd;
    private byte dir;
    private boolean ready;
    /**
     * 1 while the baseTime+3 animation plays; movement is not started until it ends.
     */
    private int phase;

    public MonsterUnit(int attributes, String label) {
        phase = 0;
        targetPosition = new Vec2();
        path = new Vec2();
        step = new Vec2();
        dirState = 1;
        moveState = 1;
        baseTime = 0;
        buffs = new Vector(10);
        pendingEnd = false;
        dir = 0;
        ready = false;
        state = 2;
        this.attributes = attributes;
        this.label = label;
    }

    public final void init(String label, int type, int lv, byte dir, int x, int y) {
        layer = getDefaultLayer();
        this.label = label;
        this.dir = dir;
        // Each level owns four consecutive animations, so level 2 uses indices 8 to 11.
        baseTime = (lv << 2);
        setPosition(x, y);
        String typeStr = Util.twoDigits(type);
        body = AnimationSprite.createLooping("monster/mon" + typeStr, -1, -1);
        body.setAnimation(0);
        int[] pixels = body.getPixels();
        // Size is the span of the pixel bounds, for example 40 - 10 = 30 wide.
        width = pixels[2] - pixels[0];
        height = pixels[3] - pixels[1];
        // Starts in idle (moveState 1) before ready allows moveTo to take effect.
        onTick(1);
        ready = true;
    }

    public final boolean isDraggable() {
        return moveState == 3;
    }

    public final void update(int delta) {
        super.update(delta);
        switch (moveState) {
            case 0:
                if (phase == 1 && body.isDone()) {
                    startMove();
                    phase = 0;
                    if (pendingEnd) {
                        finishTurn();
                        return;
                    }
                }
                // Each call moves delta * speed units but never past the end; with speed 3, delta
                // 2 and 10 left, it moves 6 and then 4.
                int value = Math.min(delta * facing, remainingSteps);
                step.setFrom(path);
                step.scale(value);
                remainingSteps -= value;
                position.add(step);
                moveAlong(position);
                // Snapping to the exact target removes drift left by the normalized steps.
                if (phase != 1 && remainingSteps == 0) {
                    position.setFrom(targetPosition);
                    moveAlong(position);
                    onTick(1);
                }
                break;
            case 1:
            default:
                break;
            case 2:
                if (body.isDone()) {
                    onTick(1);
                }
                break;
        }
        // An onTick(3) sets pendingEnd, so the unit finishes on the next update whatever its
        // state.
        if (pendingEnd) {
            finishTurn();
        }
    }

    private void moveAlong(Vec2 target) {
        position.setFrom(target);
        GameMap.getInstance().reposition(this);
        EntityManager.getInstance().isNear(position);
        EntityManager.getInstance().refreshObject(this);
    }

    public final int getWeight() {
        return mp;
    }

    public final int getOffsetX() {
        return hp;
    }

    public final int getOffsetY() {
        return element;
    }

    /**
     * Returns the destination, not the current drawn position.
     */
    public final Vec2 getPosition() {
        return targetPosition;
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        targetPosition.set(x, y);
    }

    public final void moveTo(short x, short y, short speed) {
        if (ready) {
            targetPosition.set(x, y);
            this.facing = speed;
            path.setFrom(targetPosition);
            path.subtract(position);
            // The value getDirection returns becomes the distance that update counts down.
            remainingSteps = path.getDirection();
            path.normalize();
            dirState = path.x.raw > 0 ? 3 : 1;
            // While the phase 1 animation plays, only the facing flip is applied, and update
            // starts the move once that animation is done.
            if (phase != 1) {
                startMove();
                return;
            }
            boolean flipped = dirState == 3;
            body.setFlag((byte) 1, flipped);
        }
    }

    private void startMove() {
        dirState = path.x.raw > 0 ? 3 : 1;
        setActive(baseTime + 1, path.x.raw > 0);
        moveState = 0;
    }

    public final void onCommand(PacketReader pr) {
        short flag = pr.readShort();
        // Fields are read in bit order, mp before hp, so the packet layout must match.
        if ((flag & 1) != 0) {
            mp = pr.readInt();
        }
        if ((flag & 2) != 0) {
            hp = pr.readInt();
        }
        notifyListeners();
    }

    private void finishTurn() {
        clearListeners();
        GameCanvas.getInstance().createScreenEffect(4, position.x.toInt(), position.y.toInt(), false);
        GameCanvas.getInstance().removeSceneEntity(this);
        phase = 0;
        moveState = 3;
        pendingEnd = false;
    }

    public final void onTick(int newState) {
        switch (newState) {
            case 0:
                break;
            case 1:
                setActive(baseTime, dirState == 3);
                // 아래 분기로 이어진다
            default:
                phase = 0;
                break;
            case 3:
                // Stored as moveState 0 while pendingEnd makes the next update call finishTurn.
                newState = 0;
                pendingEnd = true;
                break;
            case 5:
                EntityManager.getInstance().removeObject(this);
                break;
        }
        moveState = (short) newState;
    }

    protected final void onEditingChanged(boolean flag) {
        if (flag) {
            addListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().hudLayer.show();
            GameCanvas.getInstance().hudLayer.snapToValue();
        } else {
            removeListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().clearHudTarget(this);
        }
    }

    public final void onHit(int attackerType, int attackerIndex, int type, int value, int skillId, int damageLevel, int flags) {
        if (body != null) {
            // attackerIndex is shifted by 8 into the raw scale of position.x; the unit turns right
            // when the attacker is to its right.
            dirState = position.x.raw < attackerIndex << 8 ? 3 : 1;
            setActive(baseTime + 2, dirState == 3);
            moveState = 2;
        }
    }

    public final void addHistory(int value, int timer) {
        buffs.addElement(new int[]{value, timer});
        if (buffIcon == null) {
            // The icon sprite is loaded once, on the first entry.
            buffIcon = Sprite.load("item/BUFF", 1);
        }
    }

    public final void removeHistory(int value) {
        int size = buffs.size();

        for (int i = 0; i < size; i++) {
            int[] slot = (int[]) buffs.elementAt(i);
            if (slot[0] == value) {
                // Only the first entry with a matching value is removed.
                buffs.removeElementAt(i);
                return;
            }
        }
    }

    public final void drawHistory(Graphics g, int x, int y) {
        if (buffIcon == null) {
            return;
        }
        int size = buffs.size();
        int offsetX = buffIcon.getModuleWidth(0);

        for (int i = 0; i < size; i++) {
            int[] slot = (int[]) buffs.elementAt(i);
            // slot[1] picks the icon module, and icons line up on a fixed row at y = 35 scaled.
            buffIcon.drawModule(g, slot[1], x * GameConfig.scale, 35 * GameConfig.scale, 0);
            x += offsetX / GameConfig.scale;
        }
    }

    public final void draw(Graphics g) {
        // Direction flags are applied again before each draw.
        body.setDrawFlags(dir);
        super.draw(g);
    }

    public final void setLayer(int value) {
        // Ignored while this sequence is already playing, and the argument is not used.
        if (phase == 1) {
            return;
        }
        moveState = 0;
        phase = 1;
        dirState = path.x.raw > 0 ? 3 : 1;
        setActive(baseTime + 3, dirState == 3);
    }
}
