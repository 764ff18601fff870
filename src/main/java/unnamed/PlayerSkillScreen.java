/*
 * Runs the skill screen: nine skill buttons, a description panel paged in fixed heights, a popup
 * action menu and a quick-slot grid. loadResources finds the controls and sends request 2212.
 * handleMessage parses the replies into skillData and calls refresh, and onData then rebuilds
 * either every button or just the detail pane, as chosen by skillData.width. Popup actions open
 * confirms whose codes return through onAction's negative-code branch, which sends the level-up
 * (2214) or reset (2216) request. refreshDetail recomputes the paging that paint and turnPage rely
 * on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class PlayerSkillScreen extends ScreenBase {
    private ItemGrid skillMenu;

    private PageLabel titleLabel;
    /**
     * Indexed by skill slot 0..8; the buttons are controls 10..18 and their level labels are
     * controls 30..38.
     */
    private PageLabel[] skillLevelLabels = new PageLabel[9];
    private FramedPanel[] skillButtons = new FramedPanel[9];
    private FramedPanel playerBar;
    private OptionList popupMenu;

    /**
     * Set by showAwakenList and read when onAction code 2 fills an empty quick slot, so the grid
     * must be opened through that method first.
     */
    private ChartEntry selectedSkill;
    private PageLabel pageLabel;
    /**
     * monsters holds one entry per skill, items the description layouts, and effects the
     * animations for unawakened skills. height is the slot a 2218 reply fills, and width tells
     * onData whether to rebuild everything (0) or just the detail (1).
     */
    private BattleState skillData;
    private int pageCount = 1;
    private int selectedIndex = 0;
    /**
     * Pixel height of one description page, set by refreshDetail; paint clips to it and shifts by
     * pageIndex times it.
     */
    private int pageSize = 0;
    private int pageIndex = 0;
    private AnimationSprite skillView;
    private TextItem descriptionLabel;
    private RichTextList panel;

    private int elapsedTime = 0;
    /**
     * Together with elapsedTime, lets onLayout show the help list at most once per load.
     */
    private boolean hintPending = true;

    public final boolean loadResources() {
        RichTextList panelControl = (RichTextList) findControl(2);
        panelControl.clear();
        titleVisible = true;

        RichText.create("此技能没有觉醒", 100);
        // Post-increment compares the old counter value, so this is true only while the counter
        // was 0 or 1 before this load, that is on the first two openings.
        dirty = GameCanvas.getInstance().saveFlagA++ < 2;
        helpText = RichText.create(
            "上下键：切换技能NEWLINE左右键：说明翻页NEWLINE中键：常用菜单NEWLINE左软键：技能洗点NEWLINE右软键：关闭界面",
            GameConfig.boardWidth - 60
        );

        titleLabel = (PageLabel) findControl(10115);
        pageLabel = (PageLabel) findControl(10119);
        // Before any description is measured this shows 1/1.
        pageLabel.setText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString());
        popupMenu = (OptionList) findControl(5);
        skillMenu = (ItemGrid) findControl(6);
        skillMenu.markDirty(true);

        skillData = new BattleState();
        skillData.switchTo(this);

        // Binds each slot to its button and label by id offset.
        for (int i = 0; i < 9; i = i + 1) {
            skillButtons[i] = (FramedPanel) findControl(i + 10);
            skillButtons[i].setFlag(262144, true);
            skillLevelLabels[i] = (PageLabel) findControl(i + 30);
        }

        playerBar = (FramedPanel) findControl(0);
        descriptionLabel = (TextItem) findControl(1);
        panel = (RichTextList) findControl(2);
        panel.clear();

        PlayerInfo player = GameCanvas.player;
        // frameIndex is zero-based, so level 1 shows frame 0.
        playerBar.frameIndex = player.level - 1;

        linkButtonNeighbours();

        // Asks for the skill list for this player's attributes; the 2213 reply is parsed in
        // handleMessage.
        PacketWriter request = new PacketWriter();
        request.writeId(2212);
        request.writeInt(player.attributes);
        request.send(GameCanvas.connection);
        UiManager.showMessage(null, (short) 2213);

        skillView = new AnimationSprite(player.body);
        Sprite modelSprite = skillView.sprite;
        modelSprite.setPalette(player.unitType);
        skillView.setPosition(43, 127);
        skillView.setAnimation(1);
        addOverlay(skillView);

        // Turns every level marker off, because 5 - i ranges over 1..5 and is never at most 0.
        updateSkillSlots(0);
        super.loadResources();
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // The description and effects sit under the quick-slot grid, so they are drawn only while
        // the grid is not focused.
        if (!skillMenu.getFocused()) {
            if (skillData.effects != null) {
                int length = skillData.effects.length;
                for (int i = 0; i < length; i++) {
                    if (skillData.effects[i] != null) {
                        skillData.effects[i].paint(g);
                    }
                }
            }
            RichText layout = skillData.items[selectedIndex];
            if (layout != null) {
                int x = panel.left;
                int y = panel.top;
                // The clip window is one page high, so only the current page of the layout shows.
                g.setClip(x + 5, y, width, pageSize);
                // Drawing the layout higher by whole pages selects the page: pageIndex 2 with
                // pageSize 78 draws it 156 pixels above the panel top.
                layout.draw(g, x + 5, y - pageIndex * pageSize, 14667442, -1);
                g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
            } else {
                Util.drawShadowString(
                    g,
                    "",
                    panel.left,
                    panel.top,
                    GameConfig.smallFont,
                    3287072,
                    14667442,
                    0
                );
            }
        }
        // Painted last so the popup sits above the description.
        if (popupMenu.getFocused()) {
            popupMenu.paint(g);
        }
    }

    public final void onSelectionChanged(int selectedId) {
        if (selectedId == 18) {
            showSkillMenu();
        }

        // Back closes one layer at a time: the popup first, then the quick-slot grid (controls 6,
        // 7 and 8), and only then the whole screen.
        if (selectedId == 19) {
            if (popupMenu.getFocused()) {
                hide(5);
                selectControl(skillButtons[selectedIndex]);
                return;
            }
            if (skillMenu.getFocused()) {
                hide(7);
                hide(8);
                hide(6);
                invalidate();
                selectControl(skillButtons[selectedIndex]);
            } else {
                UiManager.getInstance().openScreen(-1);
            }
            return;
        }

        // 15 turns back a page and 16 turns forward; onLayout maps taps beside the page label to
        // these same ids.
        if (selectedId == 15) {
            turnPage(true);
            return;
        }

        if (selectedId == 16) {
            turnPage(false);
        }
    }

    public final void onAction(byte buttonCode, Widget sourceWidget) {

        // Toggles the grid's selected quick slot. An occupied slot is cleared locally and on the
        // server, and an empty one is filled with selectedSkill as kind 1 with icon 88.
        if (buttonCode == 2) {
            int slotIndex = skillMenu.getSelectedIndex();
            QuickSlot slot = QuickSlot.slots[slotIndex];
            if (slot != null) {
                PacketSender.sendQuickSlot(slot, slot.itemId, 0);
                skillMenu.clearItem(slotIndex);
                QuickSlot.slots[slotIndex] = null;
            } else {
                QuickSlot.slots[slotIndex] = new QuickSlot();
                QuickSlot.slots[slotIndex].frame = selectedSkill.draws;
                QuickSlot.slots[slotIndex].itemId = selectedSkill.score;
                QuickSlot.slots[slotIndex].slotIndex = slotIndex;
                QuickSlot.slots[slotIndex].kind = 1;
                QuickSlot.slots[slotIndex].count = 0;
                skillMenu.setItem(slotIndex, selectedSkill.draws, GameCanvas.getIconPath(88), 0, null, -1, null);
                PacketSender.sendQuickSlot(QuickSlot.slots[slotIndex], selectedSkill.score, 0);
            }
            // Redraws the HUD bar so it shows the new quick-slot contents.
            GameCanvas.getInstance().drawHudBar();
            return;
        }

        if (buttonCode == 7) {
            showSkillMenu();
            return;
        }

        // Button kinds 10..18 map to slots 0..8. height records the slot so the 2218 reply stores
        // its text there.
        if (buttonCode == 18) {
            int controlId = sourceWidget.getKind();

            if ((controlId >= 10) && (controlId < 10 + 9)) {
                selectedIndex = controlId - 10;
                skillData.height = selectedIndex;
                refreshDetail();

                // A description is requested only for an awakened skill (rank above 0) that has
                // none cached; unawakened skills already hold placeholder text.
                if (skillData.monsters[selectedIndex].rank > 0) {
                    if (skillData.items[selectedIndex] == null) {
                        PacketSender.sendSkillTextRequest(this.skillData.monsters[this.selectedIndex].score);
                        UiManager.showMessages(null, new short[]{(short) 2218, (short) 2219});
                        selectControl(skillButtons[this.selectedIndex]);
                    }
                }
            }
            return;
        }

        // Code 1 confirms a popup option; the popup's row index picks the action, and the popup is
        // hidden afterwards whatever was chosen.
        if (buttonCode == 1) {
            if (popupMenu.getFocused()) {
                switch (popupMenu.getSelectedIndex()) {
                    default:
                        break;
                    case 0:
                        String skillName = skillData.monsters[selectedIndex].nickname;
                        int skillLevel = skillData.monsters[selectedIndex].rank;

                        // wins holds the maximum level from the 2213 reply, so a level-up is
                        // offered only below that cap.
                        if (skillLevel < skillData.monsters[selectedIndex].wins) {
                            // The confirm carries bitwiseNot of 7, which comes back through the
                            // negative-code branch below and sends request 2214.
                            UiManager.getInstance().showConfirm(this, "技能加点",
                                "" + skillName
                                    + "从" + skillLevel
                                    + "级升级到" + (skillLevel + 1)
                                    + "级，需要消耗1个技能点?",
                                UiManager.bitwiseNot((byte) 7)
                            );
                        } else {
                            UiManager.showError("已到最高等级!");
                        }

                        selectControl(skillButtons[selectedIndex]);
                        break;

                    case 1:
                        showAwakenList();
                        break;

                    case 2:
                        String selectedName = skillData.monsters[selectedIndex].nickname;
                        int currentLevel = skillData.monsters[selectedIndex].rank;

                        // Level 1 is the floor, so a reset is offered only above it.
                        if (currentLevel > 1) {
                            UiManager.getInstance().showConfirm(this, "技能洗点",
                                "你确定还原" + selectedName + "的技能点？需要消耗一个洗点道具",
                                UiManager.bitwiseNot((byte) 6));
                        } else {
                            UiManager.showError("已降到最低点!");
                        }

                        selectControl(skillButtons[selectedIndex]);
                        break;

                    case 3:
                        int totalSkills = skillData.monsters.length;

                        // Stops at the first skill above level 1 and offers the reset. If the scan
                        // reaches the last skill without finding one, it shows the error instead:
                        // ranks 1, 0, 1 give the error at i = 2. An empty list shows neither.
                        for (int i = 0; i < totalSkills; i++) {
                            if (skillData.monsters[i].rank > 1) {
                                UiManager.getInstance().showConfirm(this, "技能洗点",
                                    "你确定还原全部的技能点？需要消耗一个洗点道具",
                                    UiManager.bitwiseNot((byte) 5)
                                );
                                break;
                            }

                            if (i == totalSkills - 1) {
                                UiManager.showError("所有技能都处于最初等级或未觉醒");
                            }
                        }

                        hide(4);
                        selectControl(skillButtons[selectedIndex]);
                        break;
                }

                hide(5);
                return;
            }
        } else if (UiManager.isNegativeByte(buttonCode)) {
            byte actionCode = UiManager.bitwiseNot(buttonCode);

            if (actionCode == 6) {
                triggerSoftKey(skillData.monsters[selectedIndex].score);
                return;
            }

            if (actionCode == 5) {
                // Skill id 0 asks for every skill to be reset at once.
                triggerSoftKey(0);
                return;
            }

            if (actionCode == 7) {
                int skillId = skillData.monsters[selectedIndex].score;

                // Level-up request 2214 carries the player attributes, the skill id and the byte
                // 1; its reply 2215 updates the rank in handleMessage.
                PacketWriter request = new PacketWriter();
                request.writeId(2214);
                request.writeInt(GameCanvas.player.attributes);
                request.writeInt(skillId);
                request.writeByte2(1);
                request.send(GameCanvas.connection);

                UiManager.showMessages("正在升级技能", new short[]{2215, 2219});
            }
        }
    }

    private boolean hasSkills() {
        return skillData.monsters != null;
    }

    private void showSkillMenu() {
        if (hasSkills()) {
            ChartEntry skill = skillData.monsters[selectedIndex];
            if (skill.rank <= 0) {
                UiManager.showError("此技能没有觉醒.");
            } else {
                popupMenu.clear();
                String[] options = new String[]{"加点", "快捷", "洗点", "全部洗点"};
                // The width is the first option's text width plus padding on both sides, but at
                // least 65.
                popupMenu.width = GameConfig.smallFont.stringWidth(options[0]) + (popupMenu.getPaddingX() << 1) < 65
                    ? 65
                    : GameConfig.smallFont.stringWidth(options[0]) + (popupMenu.getPaddingX() << 1);
                popupMenu.setItems(options);
                // Four rows plus vertical padding on both sides.
                int dialogHeight = options.length * popupMenu.itemHeight + (popupMenu.getPaddingY() << 1);
                // Subtraction binds tighter than the shift, so this is (boardWidth - width) / 2,
                // which centres the popup horizontally.
                popupMenu.left = GameConfig.boardWidth - popupMenu.width >> 1;
                // The first argument is the same centring computation taken against screenWidth.
                popupMenu.setSize(GameConfig.screenWidth - dialogHeight >> 1, dialogHeight);
                popupMenu.sizeToLabels();
                showControl(5, true);
            }
        } else {
            UiManager.showError("此位置没有技能.");
        }
    }

    public final boolean handleMessage(PacketReader in) {
        BattleState state = skillData;
        int i;

        switch (in.getCommand()) {
            default:
                // Commands this screen does not know return false so another handler can take
                // them.
                return false;

            case 2213:
                // Per skill the reply holds an int id, three bytes (points, level, race), a name
                // string and a short that becomes the icon frame.
                state.index = in.readByte();
                byte skillCount = in.readByte();
                state.monsters = new ChartEntry[skillCount];
                // Sized 10 regardless of skillCount, while the buttons cover 9 slots.
                state.effects = new SlideAnimation[10];

                for (i = 0; i < skillCount; i++) {
                    int id = in.readInt();
                    byte points = in.readByte();
                    byte level = in.readByte();
                    byte race = in.readByte();
                    String name = in.readString();
                    short archetype = in.readShort();

                    state.monsters[i] = new ChartEntry();
                    state.monsters[i].score = id;
                    state.monsters[i].rank = points;
                    state.monsters[i].wins = level;
                    state.monsters[i].losses = race;
                    state.monsters[i].nickname = name;
                    state.monsters[i].draws = archetype;

                    // Awakened skills start with no cached text so it is fetched on demand.
                    // Unawakened ones get placeholder text and a running slide animation instead.
                    if (points > 0) {
                        state.items[i] = null;
                        state.effects[i] = null;
                    } else {
                        state.items[i] = RichText.create("此技能未觉醒", 100);
                        state.effects[i] = new SlideAnimation(
                            22, 22, 5, 0, -1
                        );
                        state.effects[i].setRunning(true);
                    }
                }

                // Mode 0 makes onData rebuild every button after refresh.
                state.width = 0;
                state.refresh();

                // The first slot's description is fetched straight away when that skill is
                // awakened.
                if (state.monsters[0].rank > 0) {
                    PacketSender.sendSkillTextRequest(state.monsters[0].score);
                    UiManager.showMessages(null, new short[]{2218, 2219});
                }
                break;

            case 2218:
                // The skill id is read only to advance the stream; the text is stored at the slot
                // saved in height when it was requested.
                in.readInt();
                String infoText = in.readString();
                state.items[state.height] = RichText.create(infoText, 200);
                state.refresh();
                break;

            case 2215:
                int upgradedSkillId = in.readInt();
                byte newLevel = in.readByte();
                // Besides the new level, the reply resends the value shown in the title label.
                state.index = in.readByte();

                BattleState battleState = state;
                int length = battleState.monsters.length;
                i = 0;

                while (i < length) {
                    if (battleState.monsters[i].score == upgradedSkillId) {
                        battleState.monsters[i].rank = newLevel;
                        break;
                    }
                    i++;
                }

                // falls back to the first slot when the skill is not in the list
                if (i >= length) {
                    i = 0;
                }
                state.height = i;
                // Mode 1 makes onData redraw only the detail pane.
                state.width = 1;
                state.refresh();
                break;

            case 2219:
                String message = in.readString();
                UiManager.showError(message);
                break;
        }

        return true;
    }

    public final boolean onControlKey(Widget widget, int keyCode) {
        setSelected(widget.getKind());

        // Type 12 widgets are left unhandled by returning false.
        if (widget.getType() == 12) {
            return false;
        }

        // For list-type widgets the key code, stripped by Util, picks the row or vertical
        // position.
        if (widget.getType() == 4) {
            ((OptionList) widget).selectRowAt(Util.stripFlagsCopy(keyCode));
            return true;
        }
        if (widget.getType() == 11) {
            ((RichTextList) widget).selectAtY(Util.stripFlagsCopy(keyCode));
            return true;
        }
        // Type 5 buttons repeat onAction's code-18 handling, so a key or tap on a skill button
        // selects it and fetches its text the same way.
        if (widget.getType() == 5) {
            int controlId = widget.getKind();
            if ((controlId >= 10) && (controlId < 10 + 9)) {
                selectedIndex = controlId - 10;
                skillData.height = selectedIndex;
                refreshDetail();
                if (skillData.monsters[selectedIndex].rank > 0) {
                    if (skillData.items[selectedIndex] == null) {
                        PacketSender.sendSkillTextRequest(this.skillData.monsters[this.selectedIndex].score);
                        UiManager.showMessages(null, new short[]{(short) 2218, (short) 2219});
                        selectControl(skillButtons[this.selectedIndex]);
                    }
                }
            }
        }
        return true;
    }

    public final void onLayout(int keyCode, int eventType, int x, int y, int duration) {
        if (eventType == 0) {
            // The branch below runs only for event 0 when Util.shareFlagN accepts the pair; x and
            // y are then stripped of their flags before comparison.
            if (Util.shareFlagN(x, y)) {
                int xPos = Util.stripFlags(x);
                int yPos = Util.stripFlagsCopy(y);

                // taps left or right of the page label turn the description page
                if ((yPos != -1)
                    && (yPos < findControl(10186).top + findControl(10186).height)
                    && (yPos > findControl(2).top + findControl(2).height)
                ) {
                    // Within that band, left of the page label means previous page (15), and
                    // beyond its right edge less 23 pixels means next page (16); anything else
                    // stays 0.
                    if (xPos < findControl(10119).left) {
                        eventType = 15;
                    } else if (xPos > findControl(10119).left + findControl(10119).width - 23) {
                        eventType = 16;
                    } else {
                        eventType = 0;
                    }
                } else {
                    eventType = 0;
                }

                if (eventType == 19) {
                    x = -1;
                    y = -1;
                }
            }
        }

        super.onLayout(keyCode, eventType, x, y, duration);
        // Durations add up across calls, so the help appears on the first call after more than 10
        // units have passed, and only when dirty marked an early opening.
        elapsedTime = elapsedTime + duration;

        if (elapsedTime > 10) {
            if (hintPending) {
                hintPending = false;
                if (dirty) {
                    UiManager.getInstance();
                    UiManager.showPagedList(helpText, this);
                }
            }
        }
    }

    public final void onData(Object data) {
        // Only notifications carrying this screen's own skillData are handled.
        if (data != skillData) {
            return;
        }

        PlayerSkillScreen screen;
        BattleState state;

        if (skillData.width == 0) {
            screen = this;
            if (screen.hasSkills()) {
                int length = screen.skillData.monsters.length;
                screen.titleLabel.setText(new StringBuffer().append("").append(screen.skillData.index).toString());

                for (int i = 0; i < length; i = i + 1) {
                    state = screen.skillData;
                    ChartEntry skill = state.monsters[i];
                    screen.skillLevelLabels[i].setText(String.valueOf(skill.rank));

                    // Skill icons come from one sprite sheet; a draws value past its module count
                    // falls back to frame 0, so 40 with 30 modules shows frame 0.
                    Sprite icons = Sprite.load("item/jinengtubiao", 1);
                    int frame = skill.draws >= icons.getModuleCount()
                        ? 0
                        : skill.draws;

                    screen.skillButtons[i].animation = icons;
                    screen.skillButtons[i].frameIndex = frame;

                    if (screen.skillData.effects[i] != null) {
                        SlideAnimation effect = state.effects[i];
                        // Each slide animation is placed one pixel up and left of its button's
                        // bounds.
                        int offsetX = screen.skillButtons[i].getBounds()[0] + -1;
                        int offsetY = screen.skillButtons[i].getBounds()[1] + -1;
                        effect.setOffset(offsetX, offsetY);
                    }
                }

                screen.invalidate();
                screen.refreshDetail();
            }

            // Both branches put the mode back to 0, so a later refresh rebuilds the buttons unless
            // handleMessage sets 1 again.
            skillData.width = 0;
        } else if (skillData.width == 1) {
            refreshDetail();
            skillData.width = 0;
        }
    }

    private void triggerSoftKey(int skillId) {
        // Reset request 2216 carries the player attributes and the skill id, with 0 meaning every
        // skill.
        PacketWriter request = new PacketWriter();
        request.writeId(2216);
        request.writeInt(GameCanvas.player.attributes);
        request.writeInt(skillId);
        request.send(GameCanvas.connection);
        UiManager.showMessages("正在洗点", new short[]{2217, 2219});
        selectControl(skillButtons[selectedIndex]);
    }

    private void showAwakenList() {
        if (hasSkills()) {
            ChartEntry skill = skillData.monsters[selectedIndex];
            if (skill.rank <= 0) {
                UiManager.showError("此技能没有觉醒.");
            } else {
                selectedSkill = skill;
                show(7);
                show(8);
                showControl(6, true);
                invalidate();
                // The grid is emptied and refilled from QuickSlot.slots. The first slot already
                // holding this skill's id becomes the selection, so pressing code 2 there clears
                // it.
                skillMenu.releaseItems();

                boolean foundSelectedSlot = false;

                for (int i = 0; i < QuickSlot.slots.length; i = i + 1) {
                    QuickSlot slot = QuickSlot.slots[i];
                    if (slot != null) {
                        if (!foundSelectedSlot && (skill.score == slot.itemId)) {
                            foundSelectedSlot = true;
                            skillMenu.setSelectedIndex(i);
                        }

                        // Skill slots use icon 88, while kind 0 slots use their own typeId.
                        int iconId = 88;
                        if (slot.kind == 0) {
                            iconId = slot.typeId;
                        }

                        skillMenu.setItem(i, slot.frame, GameCanvas.getIconPath(iconId), 0, null, -1, null);
                    }
                }
            }
        } else {
            UiManager.showError("此位置没有技能.");
        }
    }

    // lights the level markers up to the given level
    private void updateSkillSlots(int skillLevel) {
        Widget slot;
        // Markers are controls 20..24, and control 20 + i is lit when 5 - i is at most the level.
        // Level 2 therefore lights 24 and 23, and level 5 or more lights all five.
        for (int i = 4; i >= 0; i--) {
            slot = findControl(20 + i);
            slot.setFocused(5 - i <= skillLevel);
        }
    }

    private void refreshDetail() {
        ChartEntry selectedSkillEntry = skillData.monsters[selectedIndex];
        titleLabel.setText(new StringBuffer().append("").append(skillData.index).toString());
        descriptionLabel.setText(selectedSkillEntry.nickname);
        skillLevelLabels[selectedIndex].setText(String.valueOf(selectedSkillEntry.rank));
        updateSkillSlots(selectedSkillEntry.rank);
        RichText effectLayout = skillData.items[selectedIndex];

        if (effectLayout != null) {
            // A short text is one page of its own height. A longer one uses the largest multiple
            // of the font height that fits in 80 pixels: font height 13 gives 78.
            pageSize = effectLayout.getHeight() < 80
                ? effectLayout.getHeight()
                : 80 / GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight();

            // Ceiling division: a height of 200 with pageSize 78 gives 2 full pages plus 1, so 3.
            // When no layout is cached, the previous paging is kept.
            pageCount = (effectLayout.getHeight() / pageSize)
                + (effectLayout.getHeight() % pageSize == 0 ? 0 : 1);
            pageIndex = 0;
            pageLabel.setText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString());
        }
    }

    private void linkButtonNeighbours() {
        for (int i = 0; i < 9; i = i + 1) {
            Widget button = findControl(i + 10);
            // Up and down point at the previous and next button ids, passed through Util.wrapIndex
            // with bounds 10 and 18, the first and last button ids.
            button.upKeyCode = i + 10 - 1;
            button.upKeyCode = Util.wrapIndex(10, button.upKeyCode, 18);
            button.downKeyCode = i + 10 + 1;
            button.downKeyCode = Util.wrapIndex(10, button.downKeyCode, 18);
        }
    }

    private void turnPage(boolean toPrevious) {
        // toPrevious steps back; the result is passed through Util.wrapIndex with bounds 0 and
        // pageCount - 1 before the label is updated.
        pageIndex += (toPrevious ? -1 : 1);
        pageIndex = Util.wrapIndex(0, pageIndex, pageCount - 1);
        pageLabel.setText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString());
        invalidate();
    }
}
