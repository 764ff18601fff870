/*
 * Drives a map entity with a monster model that follows another unit, looked up each frame in
 * EntityManager by the id given to setup. setup loads the model and must run first, because moveTo
 * does nothing until it has. On each update the code recomputes walking speed from the distance to
 * the followed unit whenever animTick is a multiple of four, and calls tryMove once animTick
 * reaches 12. tryMove picks a point 24 units beside the unit and starts a walk through moveTo. The
 * walking branch of update then uses up the remaining distance and refreshes the entity on the
 * map. onTick, onHit and refreshFrame switch the state code in state4 and the matching animation.
 * A buff list is kept and drawn as icons, and the name is drawn above the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

public final class Companion extends Element {
    /**
     * Id of the followed unit, looked up in EntityManager on every update; when no unit has it,
     * the companion removes itself.
     */
    private int skillId;
    /**
     * Walking speed, multiplied by deltaTime to get each frame's travel; set by the follow-speed
     * formula or by a positive speed passed to moveTo.
     */
    private int attackInterval;
    /**
     * Distance still to travel in the current walk; set by moveTo and reduced on each walking
     * update until 0 ends the walk.
     */
    private int remainingHp;
    /**
     * Last destination passed to moveTo.
     */
    private Vec2 currentPos;
    /**
     * After moveTo, the unit direction from the position to the destination.
     */
    private Vec2 targetPos;
    /**
     * Scratch vector holding one frame's movement.
     */
    private Vec2 moveStep;
    /**
     * State code: 0 walking, 1 idle, 2 hit, 3 after the leave effect, 5 removed; refreshFrame also
     * maps 6 to animation 2.
     */
    short state4;
    /**
     * Facing: 3 when moving toward positive x, otherwise 1; drives the flip flag in refreshFrame.
     */
    private int animFrame;
    /**
     * Set by onTick(3); the next update plays the leave effect and clears it.
     */
    private boolean leaving;
    private byte rankIndex;
    private byte titleIndex;
    public byte classIndex;
    private String[] rankNames;
    private String[] titleNames;
    private String[] classNames;
    /**
     * Counts updates from 0 to 12 between follow checks.
     */
    private int animTick;
    private int nameWidth;
    private int tickCount;
    private String statusText;
    /**
     * Set at the end of setup; moveTo is ignored until then.
     */
    private boolean initialized;

    public byte monsterType;

    public Companion(int flags, String name) {
        attackInterval = 0;
        remainingHp = 0;
        currentPos = new Vec2();
        targetPos = new Vec2();
        moveStep = new Vec2();
        leaving = false;
        rankIndex = 0;
        titleIndex = 0;
        classIndex = 0;
        rankNames = new String[]{"", "普通", "优秀", "杰出", "卓越", "完美", "究极"};
        titleNames = new String[]{"", "", "", "大", "大", "大", "魂", "魂", "魂", "炽"};
        classNames = new String[]{"英灵", "英灵", "英灵", "魔将", "魔将", "魔将", "圣使", "圣使", "圣使", "神王"};
        animFrame = 1;
        state4 = 1;
        animTick = 0;
        tickCount = 0;
        monsterType = 0;
        initialized = false;
        state = 10;
        attributes = flags;
        label = name;
        // Needs label assigned first, since the width is measured from it.
        measureName();
    }

    public final void setup(String name, byte type, byte rankIndex, byte category, byte titleIndex, byte classIndex,
                        int skillId) {
        layer = getDefaultLayer();
        this.label = name;
        measureName();
        this.skillId = skillId;
        monsterType = type;
        this.rankIndex = rankIndex;
        this.titleIndex = titleIndex;
        this.classIndex = classIndex;
        // The status line joins one entry from each table, so rankIndex must be below 7 and the
        // other two indices below 10.
        if ((this.titleIndex == 0) && (this.classIndex == 0)) {
            statusText = null;
        } else {
            statusText = rankNames[this.rankIndex] + titleNames[this.titleIndex] + classNames[this.classIndex];
        }
        String modelFile = "monster/mon" + Util.twoDigits(type);  // monster model ID
        body = AnimationSprite.createLooping(modelFile, -1, -1);
        body.setAnimation(0);
        // Width and height come from the model's pixel bounds, with entries 0 and 2 as the
        // horizontal edges and 1 and 3 as the vertical ones.
        int[] bounds = body.getPixels();
        width = bounds[2] - bounds[0];
        height = bounds[3] - bounds[1];
        // Starts idle, facing the current direction, before the companion is marked ready for
        // moveTo.
        onTick(1);
        initialized = true;
    }

    // Follows the target unit and adjusts the movement speed to the distance.
    public final void update(int deltaTime) {
        super.update(deltaTime);
        BattleUnit target = (BattleUnit) EntityManager.getInstance().findById(skillId);
        if (target == null) {
            // The followed unit is gone: onTick(5) removes the entity and stores state 5, so the
            // walking branch below is skipped.
            onTick(5);
        } else if (animTick == 12) {
            animTick = 0;
            tryMove(target);
        } else {
            if ((animTick % 4) == 0) {
                int dist = position.distanceTo(target.position);
                // Dividing by 256 turns the distance into the whole units that the 24 and 36
                // limits use.
                dist /= 256;
                if (dist > 36) {  // clamped distance
                    dist = 36;
                }
                // Example with target moveSpeed 7: distance 36 gives 4*12/12+3 = 7, distance 24
                // gives 3, and distance 0 gives |4*-24/12|+3 = 11.
                int speedValue = Math.abs(((target.moveSpeed - 3) * (dist - 24)) / 12) + 3;
                attackInterval = (short) speedValue;
            }
            ++animTick;
        }
        switch (state4) {
            case 0:  // walking
                // Travel is capped by the remaining distance so the walk stops exactly at the
                // destination: deltaTime 2, speed 5 and 7 remaining move 7 and leave 0.
                int moveStep = deltaTime * attackInterval;
                int moveAmount = Math.min(moveStep, remainingHp);
                this.moveStep.setFrom(targetPos);
                this.moveStep.scale(moveAmount);
                remainingHp -= moveAmount;

                position.add(this.moveStep);
                Vec2 current = position;
                Companion container = this;
                position.setFrom(current);

                // After the move, the map position and the EntityManager entry are refreshed for
                // the new position.
                GameMap.getInstance();
                GameMap.reposition(container);
                EntityManager.getInstance().isNear(container.position);
                EntityManager.getInstance().refreshObject(container);

                // When the walk ends, tryMove starts another one if the unit is still far away;
                // otherwise the companion goes idle.
                if (remainingHp == 0) {
                    if (target == null) {
                        onTick(5);
                    } else {
                        if (!tryMove(target)) {
                            onTick(1);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Deferred from onTick(3): listeners are dropped, screen effect 4 plays at the current
        // position and the canvas is notified before state 3 is stored.
        if (leaving) {
            Companion self = this;
            clearListeners();
            GameCanvas.getInstance();
            GameCanvas.createScreenEffect(
                    4, self.position.x.toInt(), self.position.y.toInt(), false);
            GameCanvas.getInstance().onEvent(self);
            self.state4 = 3;
            self.leaving = false;
        }
    }

    // replace the current loaded entity shell with another monster model.
    public final void setType(byte type, byte variant) {
        // Loads the model chosen by variant the same way setup does, returns to idle and picks the
        // matching animation.
        monsterType = variant;
        String modelFile = "monster/mon" + Util.twoDigits(variant);
        body = AnimationSprite.createLooping(modelFile, -1, -1);
        body.setAnimation(0);
        int[] bounds = body.getPixels();
        width = bounds[2] - bounds[0];
        height = bounds[3] - bounds[1];
        onTick(1);
        refreshFrame();
    }

    // Picks the animation for the current state and facing.
    public final void refreshFrame() {
        if (body != null) {
            int animForState = body.getAnimation();
            switch (state4) {
                case 0:
                    // animFrame is only ever 1 or 3 in this class, so walking uses animation 2
                    // either way; the direction comes from flag 1 below.
                    animForState = 1 + ((animFrame == 3) ? 1 : animFrame);
                    break;
                case 1:
                    animForState = 0;
                    break;
                case 6:
                    animForState = 2;
                    break;
                default:
                    break;
            }
            body.setAnimation(animForState);
            // Flag 1 is set while facing positive x.
            body.setFlag((byte) 1, animFrame == 3);
        }
    }

    // Starts walking from the current position towards (x, y).
    public final void moveTo(short x, short y, short speed) {
        if (initialized) {
            currentPos.set(x, y);
            if (speed > 0) {
                attackInterval = speed;
            }
            targetPos.setFrom(currentPos);
            targetPos.subtract(position);
            // The length-like value is stored as the remaining travel before normalize turns the
            // offset into a unit direction, so this order matters.
            remainingHp = targetPos.getDirection();
            targetPos.normalize();
            // Moving toward positive x faces 3, anything else faces 1.
            animFrame = targetPos.x.raw > 0 ? 3 : 1;
            setActive(1, targetPos.x.raw > 0);
            state4 = 0;
        }
    }

    public final void onTick(int event) {
        switch (event) {
            case 1:
                setActive(0, animFrame == 3);
                break;
            case 3:
                // Event 3 stores state 0 and leaves the effect and state 3 to the next update.
                event = 0;
                leaving = true;
                break;
            case 5:
                EntityManager.getInstance().removeObject(this);
                break;
            default:
                break;
        }
        state4 = (short) event;
    }

    public final void onHit(int x, int y, int z, int r, int attackSpeed, int param4, int param5) {
        if (body != null) {
            // Faces 3 when the raw x is below the second argument shifted left by 8 bits.
            animFrame = position.x.raw < (y << 8) ? 3 : 1;
            setActive(2, animFrame == 3);
            state4 = 2;
        }
    }

    public final void addHistory(int buffId, int iconIndex) {
        history.addElement(new int[]{buffId, iconIndex});
        if (effect == null) {
            effect = Sprite.acquireScaled("item/BUFF", 1);
        }
    }

    public final void removeHistory(int buffId) {
        int size = history.size();
        // Only the first entry with a matching buffId is removed.
        for (int i = 0; i < size; ++i) {
            int[] entry;
            if ((entry = (int[]) history.elementAt(i))[0] == buffId) {
                history.removeElementAt(i);
                return;
            }
        }
    }

    public final void drawHistory(Graphics g, int x, int y) {
        if (effect == null) {
            return;
        }
        int count = history.size();
        int iconSize = effect.getModuleWidth(0);
        int cursorX = x;
        for (int i = 0; i < count; i++) {
            int[] entry = (int[]) history.elementAt(i);
            // Icons go in a row at scaled height 35; cursorX stays in unscaled units and is
            // multiplied by GameConfig.scale only when drawing.
            effect.drawModule(g, entry[1], cursorX * GameConfig.scale, 35 * GameConfig.scale, 0);
            cursorX += iconSize / GameConfig.scale;
        }
    }

    private void measureName() {
        nameWidth = GameConfig.smallFont.stringWidth(label);
    }

    public final boolean isVisible() {
        if (GameCanvas.settings.nameVisible && visible) {
            return true;
        }
        return false;
    }

    public final void drawLabel(Graphics g) {
        if (!isVisible()) {
            return;
        }
        int screenX = GameMap.getInstance().screenX(this);
        int screenY = GameMap.getInstance().screenY(this);
        int color = getColor();
        int heightScaled = height * GameConfig.scale;
        // The name sits at the sprite's scaled top, and the status line, when present, sits one
        // font height lower.
        Util.drawShadowString(g, label, screenX, screenY - heightScaled, GameConfig.smallFont, color, 0, 33);
        if (statusText != null) {
            Util.drawShadowString(g, statusText, screenX, screenY - heightScaled + GameConfig.fontHeight, GameConfig.smallFont, color,
                    0, 33);
        }
    }

    // Walks next to the target when it is far away; returns whether a move was started.
    private boolean tryMove(BattleUnit target) {
        int dist = position.distanceTo(target.position);
        int travelDist = dist / 256;
        if (travelDist > 36) {
            // travelDist is above 36 here, so the formula reduces to |moveSpeed - 3| + 3; for
            // example, moveSpeed 1 gives 5.
            int speed = Math.abs((target.moveSpeed - 3) * (Math.min(travelDist, 36) - 24) / 12) + 3;
            short destX = (short) target.position.x.toInt();
            short destY = (short) target.position.y.toInt();
            // Direction 0 puts the spot 24 below in y, 2 puts it 24 above, 1 puts it 24 to the
            // right in x, and other odd values put it 24 to the left.
            if (target.direction % 2 == 0) {
                if (target.direction == 0) {
                    destY += 24;
                } else {
                    destY -= 24;
                }
            } else if (target.direction == 1) {
                destX += 24;
            } else {
                destX -= 24;
            }
            // Beyond 100 units the companion jumps straight to the spot, and moveTo then starts
            // from there.
            if (travelDist > 100) {
                position.set(destX, destY);
            }
            moveTo(destX, destY, (short) Math.max(speed, 0));
            return true;
        }
        return false;
    }
}
