/*
 * Represents a unit on the battle map: it owns its body sprite, an optional horse sprite, a name
 * label and hit effects, and it walks along a queue of path nodes. Server packets enter through
 * applyNetPath, onCommand, onHit and onMove. These fill the path or start actions. The per-frame
 * update then moves the unit and returns it to its resting state, and draw/drawLabel paint it in
 * screen coordinates. actionState and subState are shared by all of these methods and select both
 * behaviour and animation. updateAnimation must run after any change to direction, actionState or
 * the horse so the sprites match.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

public class BattleUnit extends Element {
    /**
     * Selection state, -1 until onSelect sets it; isEnabled reports false for values 2, 3 and 4.
     */
    protected int selectState;
    /**
     * Paired with offsetY: four corner offsets of ±7, index 0 (-7,-7), 1 (7,-7), 2 (7,7), 3
     * (-7,7).
     */
    public static int[] offsetX;
    public static int[] offsetY;
    /**
     * Companion created by castSkill; it is replaced on each cast and ended through
     * clearSkillEffect.
     */
    public Companion mountEffect;

    public int getOffsetY() {
        return posX;
    }

    public int getOffsetX() {
        return mp;
    }

    public int getExtraHeight() {
        return actionState;
    }

    private static PropertyTable horseProperties;
    private static String[] typeNames;
    private static String[] typeLabels;
    protected static String[] costTypes;
    /**
     * 0 follows the path, 1 rests, 2 plays a subState action, 3 holds animation 7 on its last
     * frame; onTick also accepts 5 and 6, which remove the unit from the scene.
     */
    protected int actionState;
    /**
     * Action kind while actionState is 2: 52, 53 or 54; onTick also writes 101 and 11 here.
     */
    protected int subState;
    public int level;
    public int hp;
    public int mp;
    public int maxHp;
    public int posX;
    public int rank;
    public int posY;
    public int moveSpeed;
    public Stats owner;
    public Vec2 moveDir;
    /**
     * Facing 0..3, where 1 and 3 are the horizontal ones; 3 is drawn as mirrored art of 1.
     */
    protected int direction;
    /**
     * Last horizontal facing, 1 or 3, kept while direction turns to 0 or 2 so the mirror flag
     * stays as it was.
     */
    private int stepMode;
    public int slot;
    protected final byte[] moveDx;
    protected final byte[] moveDy;
    public int actionId;
    /**
     * State taken when the path runs out; it is read from the network by applyNetPath, and values
     * 0 and 2 fall back to 1.
     */
    private int defaultState;
    public int unitType;
    public int animId;
    /**
     * Palette index handed to the body sprite on every draw.
     */
    public int layer2;
    public String label2;
    public String subLabel;
    public int cost;
    public int targetUnitId;
    public boolean enemy;
    public int count;
    public String guildName;
    public String title;
    public int coins;
    /**
     * Badge icon number; 0 draws none, and n draws frame 28 + n of the BUFF sprite.
     */
    public byte badge;
    /**
     * Cached label width in the small font; updateNameWidth must run after label changes so the
     * badge lines up.
     */
    private int nameWidth;
    /**
     * One-shot effect drawn under the unit until it reports done; gainSkillPoints creates it.
     */
    public AnimationSprite effect2;
    protected AnimationSprite horseSprite;
    /**
     * Saddle height, the first entry of horseHeights, used to lift the name label; it defaults to
     * 33.
     */
    private int horseHeight;
    /**
     * Horse colour/row 0..3; the horse animation index is 3 * horseFrame plus 1 while walking.
     */
    private short horseFrame;
    /**
     * Rider lift per horse frame for animations whose index is a multiple of 3; horseHeightDiffs
     * serves the others.
     */
    private int[] horseHeights;
    private int[] horseHeightDiffs;
    /**
     * Queue of PathNode targets. Entries before pathIndex are already reached and are trimmed by
     * applyNetPath.
     */
    protected Vector path;
    /**
     * Index of the node currently walked toward.
     */
    protected int pathIndex;
    /**
     * Distance still to cover on the current segment, spent by update.
     */
    protected int moveRemain;
    /**
     * Distance carried into the next segment, applied once by advancePath.
     */
    protected int pendingMove;
    /**
     * Reused vector for per-step displacement, so update does not allocate each frame.
     */
    Vec2 scratchPos;

    /**
     * 获得一个随机的技能ID
     */
    public static int randomSkillId() {
        // Picks one of the four ids 4, 8, 9, 10 with equal chance.
        final int[] nd = {4, 8, 9, 10};
        return nd[Util.nextRandomBounded(nd.length)];
    }

    public static String getTypeName(final int type) {
        return BattleUnit.typeLabels[type];
    }

    /**
     * Fully reinitialises a unit being reused. enemy and attributes must already be set because
     * getDefaultLayer reads them first. The body is a looping sprite, unlike initFromSpawn.
     */
    public final void reset(final String _label1, final int _unitType, final int _posXValue, final int _targetID, final int _posX, final int _posY, final int _direction, final int _level, final int _mp, final int _animId) {
        layer = getDefaultLayer();
        label = _label1;
        updateNameWidth();
        unitType = _unitType;
        posX = _posXValue;
        setDirection(_direction);
        level = _level;
        mp = _mp;
        animId = _animId;
        position.set(_posX, _posY);
        layer2 = _targetID;
        body = loadActorSprite(_animId, unitType, false);
        body.setAnimation(0);
        // Size comes from the sprite's bounds: elements 0 and 2 give the horizontal extent, 1 and
        // 3 the vertical; bounds {-12,-47,12,0} give width 24 and height 47.
        final int[] _pixels = body.getPixels();
        width = _pixels[2] - _pixels[0];
        height = _pixels[3] - _pixels[1];
        updateAnimation();
    }

    /**
     * 释放技能
     */
    public final void castSkill(final String _skillID, final byte _level, final byte _rank, final byte _keyFrame, final byte _x, final byte _y, final byte _iconID) {
        // Ends any companion from an earlier cast so only one is tied to this unit.
        clearSkillEffect();
        mountEffect = (Companion) EntityManager.getInstance().addCompanion(_iconID);
        if (mountEffect != null) {
            mountEffect.position.setFrom(position);
            mountEffect.setup(_skillID, _level, _rank, _keyFrame, _x, _y, attributes);
            GameMap.getInstance();
            GameMap.insertAfter(mountEffect, this);
            // The companion starts on the unit and walks 24 pixels left at the unit's own
            // moveSpeed.
            mountEffect.moveTo((short) (mountEffect.position.x.get() - 24), (short) mountEffect.position.y.get(), (short) moveSpeed);
        }
    }

    /**
     * 停止技能效果
     */
    public final void clearSkillEffect() {
        if (mountEffect != null) {
            mountEffect.onTick(5);
            mountEffect = null;
        }
    }

    /**
     * 初始化生成
     */
    public void initFromSpawn(final int _unitType, final int _targetID, final int _animId) {
        unitType = _unitType;
        layer2 = _targetID;
        animId = _animId;
        body = loadActorSprite(_animId, unitType, true);
        body.setAnimation(0);
        final int[] _pixels = body.getPixels();
        width = _pixels[2] - _pixels[0];
        height = _pixels[3] - _pixels[1];
        updateAnimation();
    }

    /**
     * 加载精灵base
     */
    public static AnimationSprite loadActorSprite(final int _animId, final int _unitType, final boolean _useOnce) {
        // Builds "actor/<type>/<typeName>_" plus twoDigits(animId + 1); animId 0 with unitType 1
        // gives "actor/1/zhanshi_" followed by twoDigits(1). A unitType outside 0..3 overruns
        // typeNames and throws.
        final String _numStr = Util.twoDigits(_animId + 1);
        final String _imagePath = "actor/" + _unitType + "/" + BattleUnit.typeNames[_unitType] + "_" + _numStr;
        AnimationSprite _spr;
        // _useOnce chooses createOnce over createLooping; otherwise the path and handling are the
        // same.
        if (_useOnce) {
            _spr = AnimationSprite.createOnce(_imagePath, -1, -1);
        } else {
            _spr = AnimationSprite.createLooping(_imagePath, -1, -1);
        }
        return _spr;
    }

    public final void changeAppearance(final byte _layer, final int _animId) {
        layer2 = _layer;
        animId = _animId;
        // Only PlayerInfo instances get a sprite from createOnce here; other units get a looping
        // one.
        body = loadActorSprite(_animId, unitType, this instanceof PlayerInfo);
        body.setAnimation(0);
        final int[] _pixels = body.getPixels();
        width = _pixels[2] - _pixels[0];
        height = _pixels[3] - _pixels[1];
        updateAnimation();
    }

    /**
     * "0" 表示没有第二行名字
     */
    public final void setLabel2(final String _label2) {
        // "0" leaves any existing label2 in place rather than clearing it; a null argument throws.
        if (!_label2.equals("0")) {
            label2 = _label2;
        }
    }

    public final Stats getOwner() {
        return owner;
    }

    /**
     * Draws the figure with its feet at the given screen point, outside the map view.
     */
    public final void drawAt(final Graphics g, final int x, final int y) {
        body.setPosition(x, y);
        body.paint(g);
    }

    /**
     * Only selectState 2, 3 and 4 disable the unit; -1 and every other value count as enabled.
     */
    public final boolean isEnabled() {
        boolean _enabled = true;
        switch (selectState) {
            case 2: {
                _enabled = false;
                break;
            }
            case 3: {
                _enabled = false;
                break;
            }
            case 4: {
                _enabled = false;
                break;
            }
            default: {
                break;
            }
        }
        return _enabled;
    }

    /**
     * 更新名字长度
     */
    public final void updateNameWidth() {
        nameWidth = GameConfig.smallFont.stringWidth(label);
    }

    /**
     * When the local player is disabled, every unit not hidden by the player filter is shown
     * regardless of the base class rule.
     */
    public boolean isVisible() {
        if (isHiddenPlayer()) {
            return false;
        }
        if (!GameCanvas.player.isEnabled()) {
            return true;
        }
        return super.isVisible();
    }

    public final void drawLabel(final Graphics g) {
        if (isVisible()) {
            final int _fx = GameMap.getInstance().screenX(this);
            int _fy = GameMap.getInstance().screenY(this);
            // Mounted units raise the label by the saddle height above 20, scaled; horseHeight 33
            // at scale 2 lifts it 26 pixels.
            if (horseSprite != null) {
                _fy -= GameConfig.scale * (horseHeight - 20);
            }
            final int _color = getColor();
            final int _height = height * GameConfig.scale;
            Util.drawOutlinedString(g, label, _fx, _fy - _height, GameConfig.smallFont, _color, 0, 33);
            // Badge sits 18 pixels left of the name's left edge; the vertical term centres a
            // 14-pixel icon in a font line, e.g. fontHeight 16 adds 1.
            final int _px = _fx - nameWidth / 2 - 18;
            final int _py = _fy - _height - GameConfig.fontHeight + (GameConfig.fontHeight - 14) / 2;
            if (badge != 0) {
                // Badge n selects frame 28 + n, so badge 1 is frame 29.
                effect.drawFrame(g, 0, 29 + (badge - 1), _px, _py, 0, 0, 0);
            }
            int _recordY = 0;
            // Extra lines stack upward one font height each: label2 right above the name, subLabel
            // above that, or in label2's place when label2 is null.
            if (label2 != null) {
                _recordY -= GameConfig.fontHeight;
                Util.drawOutlinedString(g, label2, _fx, _fy - _height + _recordY, GameConfig.smallFont, _color, 0, 33);
            }
            if (subLabel != null) {
                _recordY -= GameConfig.fontHeight;
                Util.drawOutlinedString(g, subLabel, _fx, _fy - _height + _recordY, GameConfig.smallFont, _color, 0, 33);
            }
        }
    }

    /** Other players (zone 5) are hidden while 玩家屏蔽 sets playerMode to 0. */
    private boolean isHiddenPlayer() {
        return entityType == 5 && GameCanvas.settings.playerMode == 0;
    }

    public void draw(final Graphics g) {
        if (isHiddenPlayer()) {
            return;
        }
        final int _fx = GameMap.getInstance().screenX(this);
        final int _fy = GameMap.getInstance().screenY(this);
        // Drawn first so the effect lies under the shadow, horse and body.
        if (effect2 != null && !effect2.isDone()) {
            effect2.setPosition(_fx, _fy);
            effect2.setSpeed(GameCanvas.frameDeltaMs);
            effect2.draw(g, _fx, _fy);
        }
        if (body != null) {
            // Palette is set every frame so changeAppearance or reset take effect without
            // reloading colours.
            body.sprite.setPalette(layer2);
        }
        drawShadow(g, _fx, _fy);
        if (editing == 1) {
            overlay.setPosition(_fx, _fy);
            overlay.paint(g);
        }
        // The horse is painted before the rider so the body overlaps it.
        if (horseSprite != null) {
            horseSprite.setSpeed(GameCanvas.frameDeltaMs);
            horseSprite.draw(g, _fx, _fy);
        }
        final int _n = GameConfig.scale;
        int _offsetY = 0;
        if (horseSprite != null) {
            final int frameX = horseSprite.getFrameIndex();
            final int horseY = horseSprite.getAnimation();
            // Animations 0, 3, 6, 9 (standing) read horseHeights, the others horseHeightDiffs; the
            // frame index wraps by table length, so frame 5 over 4 entries uses entry 1. With
            // scale 2 and an entry of 30 the body moves up 60 pixels.
            if (horseY % 3 == 0) {
                _offsetY = horseHeights[frameX % horseHeights.length];
            } else {
                _offsetY = horseHeightDiffs[frameX % horseHeightDiffs.length];
            }
        }
        final int _py = _fy - _n * _offsetY;
        // Each flag decides whether its effect is painted before the body (behind) or after it (in
        // front).
        if (topEffect != null && topFirst) {
            topEffect.setPosition(_fx, _py);
            topEffect.paint(g);
        }
        if (bottomEffect != null && bottomFirst) {
            bottomEffect.setPosition(_fx, _py);
            bottomEffect.paint(g);
        }
        body.setPosition(_fx, _py);
        body.paint(g);
        if (topEffect != null && !topFirst) {
            topEffect.setPosition(_fx, _py);
            topEffect.paint(g);
        }
        if (bottomEffect != null && !bottomFirst) {
            bottomEffect.setPosition(_fx, _py);
            bottomEffect.paint(g);
        }
    }

    /**
     * 得到颜色
     */
    public final int getColor() {
        // Three colours: one for enemies, one for the local player, teammates and friendly units,
        // another for all other non-enemies; getDefaultLayer uses the same test.
        if (!enemy) {
            if (attributes != GameCanvas.player.attributes && !GameCanvas.getInstance().isTeamMember(attributes) && !GameCanvas.getInstance().isFriendly((BattleUnit) this)) {
                return 16776960;
            }
            return 52479;
        } else {
            return 16711680;
        }
    }

    /**
     * 得到默认层级
     */
    public final int getDefaultLayer() {
        // Layer 0 for enemies, 3 for the player, team and friends, 1 for other units.
        if (!enemy) {
            if (attributes != GameCanvas.player.attributes && !GameCanvas.getInstance().isTeamMember(attributes) && !GameCanvas.getInstance().isFriendly((BattleUnit) this)) {
                return 1;
            }
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * 更新帧数据
     */
    public void update(final int dt) {
        super.update(dt);
        if (body != null) {
            // In state 3 the body stops advancing once its animation is done, so it freezes on the
            // last frame; all other states advance every frame.
            if (actionState != 3) {
                body.setSpeed(GameCanvas.frameDeltaMs);
            } else if (!body.isDone()) {
                body.setSpeed(GameCanvas.frameDeltaMs);
            }
        }
        switch (actionState) {
            case 0: {
                // Movement runs only while nodes remain; when pathIndex passes the end the unit
                // falls back to defaultState.
                if (pathIndex < path.size()) {
                    // Step length is frame time times moveSpeed, clipped to what is left on the
                    // segment.
                    int _num = dt * moveSpeed;
                    if (moveRemain > 0) {
                        scratchPos.setFrom(moveDir);
                        final int _numOld = _num;
                        _num = Math.min(_num, moveRemain);
                        scratchPos.scale(_num);
                        moveRemain -= _num;
                        position.add(scratchPos);
                        notifyMoved(position);
                        // When the remaining distance drops below the full step, pendingMove is
                        // set to that step minus what remains, and advancePath later spends it
                        // along the next segment.
                        if (moveRemain < _numOld) {
                            pendingMove = _numOld - moveRemain;
                        }
                    } else {
                        // A finished segment moves on to the next node; after the last node the
                        // unit snaps exactly onto it to remove rounding drift.
                        ++pathIndex;
                        if (pathIndex < path.size()) {
                            advancePath();
                        } else {
                            final PathNode _step = (PathNode) path.elementAt(path.size() - 1);
                            position.set(_step.x, _step.y);
                            notifyMoved(position);
                            return;
                        }
                    }
                    break;
                } else {
                    // Resting states 0 and 2 are turned into idle 1; any other defaultState is
                    // entered through onTick.
                    actionState = defaultState;
                    if (actionState == 2 || defaultState == 0) {
                        onTick(1);
                        return;
                    }
                    onTick(actionState);
                    return;
                }
            }
            case 1: {
                break;
            }
            // Actions 52 and 54 return to idle when the body animation completes; 53 resumes
            // walking if nodes are queued, otherwise idles.
            case 2: {
                final BattleUnit _this = this;
                switch (_this.subState) {
                    case 52:
                    case 54: {
                        if (_this.body.isDone()) {
                            _this.onTick(1);
                            break;
                        }
                        break;
                    }
                    case 53: {
                        if (_this.body.isDone()) {
                            if (_this.path.isEmpty()) {
                                _this.onTick(1);
                                break;
                            }
                            _this.onTick(0);
                            break;
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                break;
            }
            case 6:
            case 7:
            case 8: {
                break;
            }
            default: {
                return;
            }
        }
    }

    public final boolean isDraggable() {
        return actionState == 3;
    }

    /**
     * Aims at path[pathIndex]: the offset from the current position becomes moveDir, its
     * getDirection() value becomes moveRemain, and then it is normalised to set facing and scale
     * steps.
     */
    private void advancePath() {
        final PathNode _step = (PathNode) path.elementAt(pathIndex);
        moveDir.set(_step.x, _step.y);
        moveDir.subtract(position);
        moveRemain = moveDir.getDirection();
        moveDir.normalize();
        setDirection(facingOf(moveDir.x.raw, moveDir.y.raw));
        updateAnimation();
        // Carry-over from the last segment is applied immediately along the new direction and
        // taken off moveRemain.
        if (pendingMove > 0) {
            scratchPos.setFrom(moveDir);
            scratchPos.scale(pendingMove);
            position.add(scratchPos);
            notifyMoved(position);
            moveRemain -= pendingMove;
            pendingMove = 0;
        }
    }

    /**
     * Every position change goes through here so the map reorders the unit and the entity manager
     * refreshes it.
     */
    private void notifyMoved(final Vec2 pos) {
        position.setFrom(pos);
        GameMap.getInstance();
        GameMap.reposition(this);
        EntityManager.getInstance().isNear(position);
        EntityManager.getInstance().refreshObject(this);
    }

    /**
     * Only directions 1 and 3 change stepMode; 0 and 2 keep the previous horizontal facing.
     */
    public final void setDirection(final int _direction) {
        direction = _direction;
        if (_direction == 1) {
            stepMode = 1;
        } else if (_direction == 3) {
            stepMode = 3;
        }
    }

    /**
     * Runs the side effects of entering a state and then stores it; states 5 and 6 remove the unit
     * from the scene but are still recorded.
     */
    public void onTick(final int _actionState) {
        switch (_actionState) {
            case 0: {
                subState = 101;
                break;
            }
            case 1: {
                subState = 11;
                break;
            }
            case 5: {
                GameCanvas.getInstance().removeSceneEntity((Element) this);
                break;
            }
            // Entering state 3 drops the horse, keeping the current moveSpeed.
            case 3: {
                dismount((short) moveSpeed);
                break;
            }
            case 6: {
                GameCanvas.getInstance().removeSceneEntity((Element) this);
                break;
            }
        }
        // Stored after the side effects, so updateAnimation sees the new state.
        actionState = _actionState;
        updateAnimation();
    }

    /**
     * 更新动作效果
     */
    public final void updateAnimation() {
        // Mounted: the body holds animation 20 and the horse picks the action.
        if (horseSprite != null) {
            // horseFrame 2 gives horse animation 6 standing or 7 walking.
            int _value = 3 * horseFrame;
            switch (actionState) {
                case 0: {
                    _value += 1;
                    break;
                }
            }
            if (body != null) {
                body.setAnimation(20);
                body.setFlag((byte) 1, stepMode == 3);
            }
            horseSprite.setAnimation(_value);
            horseSprite.setFlag((byte) 1, stepMode == 3);
        } else if (body != null) {
            // Unmounted: direction 3 reuses direction 1 art mirrored, so walking right is
            // animation 4 flipped, walking up (0) is 3 and down (2) is 5; states 1, 6, 7 and 8 use
            // 0..2, state 3 uses 7, any other state keeps the current animation.
            int _value = body.getAnimation();
            switch (actionState) {
                case 0: {
                    _value = 3 + (direction == 3 ? 1 : direction);
                    break;
                }
                case 2: {
                    _value = 3 + (direction == 3 ? 1 : direction);
                    break;
                }
                case 1:
                case 6:
                case 7:
                case 8: {
                    _value = 0 + (direction == 3 ? 1 : direction);
                    break;
                }
                case 3: {
                    _value = 7;
                    break;
                }
            }
            body.setAnimation(_value);
            body.setFlag((byte) 1, direction == 3);
        }
    }

    /**
     * Chooses the body animation for the current action subState; frame is the requested animation
     * or a random pick when not positive.
     */
    protected final void updateAnimFrame(final int frame) {
        int _value = body.getAnimation();
        // 未指定帧时随机选择一个
        int _pick = frame <= 0 ? Util.nextRandomBounded(3) : frame;
        // unitType 2 has only two random choices, 0 or 1.
        if (unitType == 2) {
            _pick = frame <= 0 ? Util.nextRandomBounded(2) : frame;
        }
        switch (subState) {
            case 52: {
                _value = frame;
                break;
            }
            // Frame 0 selects random animation 8..10 (8..9 for unitType 2); a positive frame is
            // used directly and a negative one gets the random pick without the offset.
            case 53: {
                if (frame == 0) {
                    _value = _pick + 8;
                    break;
                }
                _value = _pick;
                break;
            }
            // Action 54 always shows animation 14, or 11 for unitType 3.
            case 54: {
                _value = 14;
                if (unitType == 3) {
                    _value = 11;
                    break;
                }
                break;
            }
        }
        body.setAnimation(_value);
        body.setFlag((byte) 1, stepMode == 3);
    }

    public void onCommand(final PacketReader in) {
        // Each set bit is followed by one int, read in bit order: mask 0x5 reads level, then hp.
        final short _attr = in.readShort();
        if ((_attr & 0x1) != 0x0) {
            level = in.readInt();
        }
        if ((_attr & 0x2) != 0x0) {
            mp = in.readInt();
        }
        if ((_attr & 0x4) != 0x0) {
            hp = in.readInt();
        }
        if ((_attr & 0x8) != 0x0) {
            maxHp = in.readInt();
        }
        notifyListeners();
        // A positive level brings a unit out of state 3 back to idle.
        if (level > 0 && actionState == 3) {
            onTick(1);
        }
    }

    public final int getWeight() {
        return level;
    }

    /**
     * Touch cuts short only an action 52 in progress.
     */
    public void onTouch(final int _targetID) {
        if (actionState == 2 && subState == 52) {
            onTick(1);
        }
    }

    /**
     * Plays an attack: turns toward the target, starts action 53 and places the effect described
     * by EffectInfo. _mode picks where it goes: 2 at the target point, 1 from this unit toward the
     * target, anything else from this unit toward _tx/_ty.
     */
    public void onHit(final int _actionId, int _tx, int _ty, final int _effectId, final int _targetId, final int _mode, final int _param) {
        final EffectInfo _info = EffectInfo.getInstance(_effectId);
        if (_info == null) {
            return;
        }
        // With others' effects off, only hits by or on the local player are shown.
        if (!GameCanvas.settings.showOthersEffects && attributes != GameCanvas.player.attributes && _targetId != GameCanvas.player.attributes) {
            return;
        }
        actionId = _actionId;
        // For non-looping effects on another unit the target's current position replaces _tx/_ty;
        // facing becomes 1 when the target is left of this unit, else 3.
        if (_targetId != attributes && !_info.looping) {
            final Element _target = EntityManager.getInstance().findById(_targetId);
            if (_target != null) {
                _tx = _target.position.x.get();
                _ty = _target.position.y.get();
            }
            direction = ((position.x.get() > _tx) ? 1 : 3);
            setDirection(direction);
        } else {
            // Self-targeted or looping effects only snap the current facing to 1 or 3.
            direction = stepModeOf(direction);
            setDirection(direction);
        }
        // Id 5001, the constructor's default actionId, plays action 53 with a random frame and no
        // effect.
        if (_actionId == 5001) {
            startAction(53, 0, 0);
            return;
        }
        if (_info.subType > 0) {
            startAction(53, _info.subType, 0);
        }
        // An imagePath of just "effect/" means there is no effect to draw.
        if (!_info.imagePath.equals("effect/")) {
            // Effects at the target point: offsetY > 0 goes to EffectSpawner, else a one-shot
            // sprite at the target or a looping effect attached to this unit.
            if (_mode == 2) {
                if (_info.offsetY > 0) {
                    // For units other than the local player, offsetY 9 is spawned as 3 instead.
                    if (_info.offsetY == 9 && attributes != GameCanvas.player.attributes) {
                        EffectSpawner.spawnEffects(3, _info.imagePath, _info.width, _tx, _ty, _param, 0);
                        return;
                    }
                    EffectSpawner.spawnEffects(_info.offsetY, _info.imagePath, _info.width, _tx, _ty, _param, 0);
                } else if (!_info.looping) {
                    final TimedSprite _fx = new TimedSprite(_info.imagePath, -1, -1);
                    _fx.body.setAnimation(_info.width);
                    _fx.body.setPosition(_tx, _ty);
                    _fx.position.set(_tx, _ty);
                    GameMap.getInstance();
                    GameMap.insertAfter(_fx, this);
                } else {
                    GameCanvas.getInstance();
                    GameCanvas.attachEffect(this, _info.imagePath, _info.width, false);
                }
            } else if (_mode == 1) {
                // level and rank feed the moving TimedSprite; rank 0 also zeroes its depth.
                int _animId = _info.level;
                int _rank = _info.rank;
                int _depth = _info.depth;
                if (_rank == 0) {
                    _depth = 0;
                }
                if (_animId != 0 || _rank != 0) {
                    final Element _target = EntityManager.getInstance().findById(_targetId);
                    if (_target != null) {
                        _tx = _target.position.x.get();
                        _ty = _target.position.y.get();
                    }
                    final TimedSprite _fx = new TimedSprite(_info.imagePath, -1, -1);
                    _fx.body.setAnimation(_info.width);
                    _fx.body.setPosition(position.x.get(), position.y.get());
                    _fx.start(_targetId, _depth, _animId, _tx, _ty, position, (direction == 1) ? 1 : 0);
                    GameMap.getInstance();
                    GameMap.insertAfter(_fx, this);
                } else {
                    // With level and rank both 0, a looping sprite is placed on the overlay layer
                    // at the target, if the target is known.
                    final Element _target = EntityManager.getInstance().findById(_targetId);
                    if (_target != null) {
                        final AnimationSprite _fx2 = AnimationSprite.createLooping(_info.imagePath, -1, -1);
                        _fx2.setAnimation(_info.width);
                        final int _x2 = _target.position.x.get();
                        final int _y2 = _target.position.y.get();
                        _fx2.setPosition(_x2, _y2);
                        GameCanvas.getInstance();
                        GameCanvas.overlayLayer.add(_fx2, _x2, _y2);
                    }
                }
            } else {
                // Same as mode 1 but toward the given point; rank 0 with offsetY > 0 spawns from
                // this unit's position to _tx/_ty instead.
                int _animId = _info.level;
                int _rank = _info.rank;
                int _depth = _info.depth;
                if (_rank == 0) {
                    _depth = 0;
                }
                if (_rank == 0 && _info.offsetY > 0) {
                    EffectSpawner.spawnEffects(_info.offsetY, _info.imagePath, _info.width, position.x.get(), position.y.get(), _tx, _ty);
                } else {
                    final TimedSprite _fx2 = new TimedSprite(_info.imagePath, -1, -1);
                    _fx2.body.setAnimation(_info.width);
                    _fx2.body.setPosition(position.x.get(), position.y.get());
                    _fx2.start(_targetId, _depth, _animId, _tx, _ty, position, (direction == 1) ? 1 : 0);
                    GameMap.getInstance();
                    GameMap.insertAfter(_fx2, this);
                }
            }
        }
    }

    /**
     * Maps 3 to 3 and every other facing to 1.
     */
    private static int stepModeOf(final int dir) {
        int _value = 1;
        switch (dir) {
            case 3: {
                _value = 3;
                break;
            }
        }
        return _value;
    }

    /**
     * Starts action 52 facing the point _actions, with a loop count of at least 3000 (1200 becomes
     * 3000); unknown effect ids and types of 0 do nothing.
     */
    public final void onMove(final int _extraDelay, final int _actions, final int _iconID, int _targetY) {
        final EffectInfo _info = EffectInfo.getInstance(_iconID);
        if (_info == null) {
            return;
        }
        actionId = _extraDelay;
        if (!_info.looping) {
            direction = ((position.x.get() > _actions) ? 1 : 3);
        } else {
            direction = stepModeOf(direction);
        }
        setDirection(direction);
        if (_targetY < 3000) {
            _targetY = 3000;
        }
        if (_info.type > 0) {
            startAction(52, _info.type, _targetY);
        }
    }

    /**
     * Returns a new Vec2 holding the final queued node, or the current position when the path is
     * empty.
     */
    public final Vec2 getPosition() {
        final int _size = path.size();
        final Vec2 _pos = new Vec2();
        if (_size > 0) {
            final PathNode _step = (PathNode) path.elementAt(_size - 1);
            _pos.set(_step.x, _step.y);
        } else {
            _pos.setFrom(position);
        }
        return _pos;
    }

    /**
     * Teleports and discards the path, so update stops walking and falls back to defaultState.
     */
    public final void setPosition(final int _x, final int _y) {
        position.set(_x, _y);
        notifyMoved(position);
        path.removeAllElements();
        pathIndex = 0;
    }

    /**
     * 开始动作
     */
    public final void startAction(final int _subState, final int frame, final int loops) {
        // Forces state 2; update returns to idle or walking once the body animation finishes.
        actionState = 2;
        final int _last = subState;
        subState = _subState;
        switch (_subState) {
            case 53: {
                updateAnimFrame(frame);
                break;
            }
            case 54: {
                // Action 54 keeps the current animation while mounted or right after an action 53.
                if (horseSprite != null || _last == 53) {
                    break;
                }
                updateAnimFrame(frame);
                break;
            }
            case 52: {
                updateAnimFrame(frame);
                // Action 52 repeats its animation loops times before update ends it.
                body.setLoopCount(loops);
                break;
            }
        }
    }

    /**
     * 选中状态
     */
    public final int getLevel() {
        return selectState;
    }

    /**
     * 设置选中状态
     */
    public final void onSelect(final int state) {
        selectState = state;
    }

    /**
     * 设置数值并显示获得的技能点
     */
    public void gainSkillPoints(final int _velX, final int _velY, final int _actionID) {
        // The values are stored even in state 3; the message and effect are skipped there.
        posX = _velX;
        posY = _velY;
        if (actionState == 3) {
            return;
        }
        if (_actionID > 0) {
            final String msg = "+获得技能点:" + _actionID;
            final int _n = GameConfig.smallFont.stringWidth(msg);
            GameCanvas.getInstance().addTimedMessage(msg, _n + 10);
        }
        // Each call restarts the effect; draw shows it until it is done.
        effect2 = AnimationSprite.createLooping(GameConfig.alternateEffectPath, -1, -1);
        effect2.setAnimation(0);
    }

    /**
     * While editing, the HUD layer listens for notifyListeners from onCommand and is synced and
     * shown; leaving editing detaches it and clears the HUD target.
     */
    protected final void onEditingChanged(final boolean _toEditing) {
        if (_toEditing) {
            addListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().hudLayer.snapToValue();
            GameCanvas.getInstance().hudLayer.show();
        } else {
            removeListener(GameCanvas.getInstance().hudLayer);
            GameCanvas.getInstance().clearHudTarget((Element) this);
        }
    }

    /**
     * Places the unit without touching the path, unlike setPosition.
     */
    public void moveTo(final byte _extraDelay, final short _actions, final short _iconID) {
        setDirection(_extraDelay);
        position.set(_actions, _iconID);
        notifyMoved(position);
    }

    /**
     * Mounts a horse: speed is the low byte of _level, the sprite uses the exact _rank, and ride
     * heights come from horse.properties.
     */
    public void mountHorse(final short _level, short _rank, final short _depth, final int _offsetY, final int _heightOffset) {
        moveSpeed = (short) (_level & 0xFF);
        horseFrame = (short) Util.clamp(0, _depth, 3);
        final String _horseNumStr = Util.threeDigits(_rank);
        horseSprite = AnimationSprite.createLooping("horse/horse_" + _horseNumStr, -1, -1);
        try {
            // Rank is rounded down to the first of its group of four: 7 - ((7 - 1) % 4) = 5, so
            // ranks 5..8 share the keys of 5.
            _rank -= (short) ((_rank - 1) % 4);
            final String _horseNumStr2 = Util.threeDigits(_rank);
            // The properties are loaded once and shared by all units.
            if (BattleUnit.horseProperties == null) {
                BattleUnit.horseProperties = new PropertyTable();
                BattleUnit.horseProperties.load(getClass().getResourceAsStream("/horse.properties"));
            }
            String _key = "horse" + _horseNumStr2 + "_height";
            horseHeights = Util.parseIntArray(BattleUnit.horseProperties.getProperty(_key), '.');
            // Entries are separated by '.'; the first is the saddle height.
            horseHeight = horseHeights[0];
            _key = "horse" + _horseNumStr2 + "_height_diff";
            horseHeightDiffs = Util.parseIntArray(BattleUnit.horseProperties.getProperty(_key), '.');
        } catch (Exception _ex) {
            // A missing key or bad file only logs; fields assigned before the failure keep their
            // new values.
            System.out.println("WARNNING: horse ride height is wrong in horse property file.");
            _ex.printStackTrace();
        }
        updateAnimation();
    }

    /**
     * Releases the cached horse sprite by name and level and returns the body to an idle pose for
     * its facing; with no horse it only resets speed and pose.
     */
    public final void dismount(final short _extraDelay) {
        moveSpeed = _extraDelay;
        if (horseSprite != null) {
            Sprite.release(horseSprite.sprite.name, horseSprite.sprite.level);
            horseSprite = null;
        }
        final int _value = (direction == 3) ? 1 : direction;
        body.setAnimation(0 + _value);
        body.setFlag((byte) 1, direction == 3);
    }

    /**
     * Reads, in order: resting state, speed byte, tile x, tile y. Already reached nodes are
     * dropped before the new destination is queued.
     */
    public void applyNetPath(final PacketReader in) {
        final byte _subState = in.readByte();
        moveSpeed = (short) (in.readByte() & 0xFF);
        defaultState = _subState;
        if (path.size() > 0) {
            // Removing index 0 pathIndex times drops exactly the reached nodes, so the walk
            // continues from the first unreached one.
            for (int _i = 0; _i < pathIndex; ++_i) {
                path.removeElementAt(0);
            }
        }
        pathIndex = 0;
        // 格子坐标转换为格子中心的像素坐标
        final short _actions = (short) (((in.readByte() & 0xFF) << 4) + 8);
        final short _iconID = (short) (((in.readByte() & 0xFF) << 4) + 8);
        // A destination equal to the current spot is queued only behind other nodes, so a standing
        // unit with an empty path stays idle.
        if (!position.isAt(_actions, _iconID)) {
            path.addElement(new PathNode(_actions, _iconID));
        } else if (!path.isEmpty()) {
            path.addElement(new PathNode(_actions, _iconID));
        }
        // During action 54 the node is queued but walking waits until the action ends.
        if (subState == 54) {
            return;
        }
        // advancePath re-aims at the first queued node; a zero distance just refreshes the pose
        // instead of entering walking.
        if (!path.isEmpty()) {
            advancePath();
            if (moveRemain > 0) {
                onTick(0);
            } else {
                updateAnimation();
            }
        } else {
            updateAnimation();
        }
    }

    /**
     * Starts idle facing 1 with speed 50 and an empty path; the BUFF sprite loaded here supplies
     * the badge frames.
     */
    public BattleUnit(final int _slot, final int _attributes, final String _label1) {
        selectState = -1;
        mountEffect = null;
        actionState = 0;
        subState = 0;
        level = 0;
        hp = 0;
        mp = 0;
        maxHp = 1000;
        posX = 0;
        rank = 0;
        posY = 1000;
        moveSpeed = 50;
        owner = null;
        moveDir = new Vec2();
        direction = 1;
        stepMode = 1;
        slot = -1;
        // Per-direction unit steps: index 0 is (0,-1), 1 is (-1,0), 2 is (0,1), 3 is (1,0).
        moveDx = new byte[]{0, -1, 0, 1};
        moveDy = new byte[]{-1, 0, 1, 0};
        actionId = 5001;
        defaultState = 1;
        animId = 0;
        layer2 = 0;
        targetUnitId = -1;
        badge = 0;
        nameWidth = 0;
        effect2 = null;
        horseHeight = 33;
        horseFrame = 0;
        horseHeights = null;
        horseHeightDiffs = null;
        path = new Vector(6, 6);
        pathIndex = 0;
        moveRemain = 0;
        pendingMove = 0;
        scratchPos = new Vec2();
        slot = _slot;
        label = _label1;
        updateNameWidth();
        width = 24;
        height = 47;
        attributes = _attributes;
        state = 5;
        effect = Sprite.load("item/BUFF", 1);
    }

    static {
        BattleUnit.offsetX = new int[]{-7, 7, 7, -7};
        BattleUnit.offsetY = new int[]{-7, -7, 7, 7};
        BattleUnit.horseProperties = null;
        // Indexed by unitType to build sprite paths; entry 0 is empty.
        BattleUnit.typeNames = new String[]{"", "zhanshi", "yuansushi", "gongjianshou"};
        // Display names returned by getTypeName, indexed by unitType.
        BattleUnit.typeLabels = new String[]{"通用", "战士", "法师", "弓手"};
        // Cost label per unitType.
        BattleUnit.costTypes = new String[]{"MP", "AP", "MP", "SP"};
    }
}
