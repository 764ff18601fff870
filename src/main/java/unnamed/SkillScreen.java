/*
 * Shows the skill slots of one companion: eight slot buttons (controls 10 to 17) with level labels
 * (30 to 37), a paged text area for the selected skill, and a confirm flow to forget a skill.
 * setSelectedMonster must be called before server replies arrive, since handleMessage compares
 * replies with that companion. Server message 0xB06 fills the slots, 0x121C delivers the text of
 * the selected skill and 0x121A clears a forgotten one. Paging state (pageIndex, pageCount,
 * lineHeight) is set by showSkillText, changed by onSelectionChanged and used by paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

public final class SkillScreen extends ScreenBase {
    
    private Companion selectedMonster;
    
    private FramedPanel[] slotButtons;
    private PageLabel[] slotLabels;
    private OptionList popupMenu;
    private int selectedSlot;
    private ItemGrid bottomBar;
    private ItemGrid actionBar;
    private PageLabel pageLabel;
    private int pageIndex;
    private int pageCount;
    private int lineHeight;
    /**
     * Learned skill per slot, null for an empty or unusable slot: score holds the skill id, rank
     * its level and draws the icon frame.
     */
    private ChartEntry[] skillSlots;
    /**
     * Cached text per slot; selecting a slot requests its text only while this entry is null.
     */
    private RichText[] skillTexts;
    private SlideAnimation[] markers;
    private RichTextList anchor;
    private TextItem descriptionPanel;
    private int frameCounter;
    private boolean firstFrame;
    
    public SkillScreen() {
        super();
        
        slotButtons = new FramedPanel[8];
        slotLabels = new PageLabel[8];
        selectedSlot = 0;
        pageIndex = 0;
        pageCount = 1;
        lineHeight = 0;
        
        skillSlots = new ChartEntry[8];
        skillTexts = new RichText[9];
        
        selectedMonster = null;
        frameCounter = 0;
        firstFrame = true;
    }
    
    public final boolean loadResources() {
        // Basic widgets
        popupMenu = (OptionList)findControl(5);
        bottomBar = (ItemGrid)findControl(6);
        bottomBar.markDirty(true);

        Widget widget;
        
        // Link skill slot buttons for up/down navigation, wrapping within 10..17
        for (int i = 0; i < 8; i++) {
            widget = findControl(10 + i);
            widget.upKeyCode = 10 + i - 1;
            widget.upKeyCode = Util.wrapIndex(10, widget.upKeyCode, 17);
            
            widget.downKeyCode = 10 + i + 1;
            widget.downKeyCode = Util.wrapIndex(10, widget.downKeyCode, 17);
        }
        
        actionBar = (ItemGrid)findControl(10053333);
        descriptionPanel = (TextItem)findControl(10054);
        
        // Page navigation
        pageLabel = (PageLabel)findControl(10119);
        pageLabel.setText(new StringBuffer().append(1).append("/").append(pageCount).toString());
        
        for (int i = 0; i < 8; i++) {
            slotButtons[i] = (FramedPanel)findControl(10 + i);
            slotButtons[i].clearFlags(262144);
            
            slotLabels[i] = (PageLabel)findControl(30 + i);
            widget = findControl(10 + i);
            // All eight are set focused here; the 0xB06 reply sets those beyond the companion's
            // slot count back to false.
            widget.setFocused(true);
        }
        
        anchor = (RichTextList)findControl(2);
        anchor.deactivate();

        leftFrame = 19;

        return super.loadResources();
    }
    
    /**
     * Returns true for the three message ids handled here, even when a reply is for another
     * companion, and false for any other id, which is left unread.
     */
    public final boolean handleMessage(PacketReader reader) {
        short cmd = reader.getCommand();
        Sprite sprite;
        Widget widget;
        byte monsterId, rank, skillLevel;
        short draws, skillId;
        String name, nickname;
        boolean shareFlag = false;
        
        switch(cmd) {
            case 0xB06:
                // The rest of the reply is read only when it is for the shown companion; otherwise
                // it stays unread.
                monsterId = reader.readByte();
                if (selectedMonster.attributes == monsterId) {
                    actionBar.setItem(0, 0, "monster/mon" + selectedMonster.monsterType, 1, null, -1, null);
                    name = selectedMonster.label;
                    descriptionPanel.setText(name);

                    // The first monsterRank slots are usable and the first rank of them carry a
                    // record: with monsterRank 5 and rank 2, slots 0 and 1 are filled, 2 to 4 show
                    // empty icon frame 27, and 5 to 7 are set unfocused.
                    byte monsterRank = reader.readByte();
                    rank = reader.readByte();
                    markers = new SlideAnimation[10];
                    if (rank != 0) {
                        for(int i = 0; i < monsterRank; i++) {
                            if (i < rank) {
                                // Record fields must be read in this wire order: short id, byte
                                // level, one skipped byte, short icon frame, string; reordering
                                // shifts every later read.
                                skillId = reader.readShort();
                                skillLevel = reader.readByte();
                                reader.readByte();
                                draws = reader.readShort();
                                nickname = reader.readString();
                                skillSlots[i] = new ChartEntry();
                                skillSlots[i].score = skillId;
                                skillSlots[i].rank = skillLevel;
                                skillSlots[i].nickname = nickname;
                                skillSlots[i].draws = draws;
                            } else if (i >= rank) {
                                sprite = Sprite.load("item/" + "jinengtubiao", 1);
                                slotButtons[i].animation = sprite;
                                slotButtons[i].frameIndex = 27;
                            }
                        }
                        for (int i = monsterRank; i < 8; i++) {
                            widget = findControl(10 + i);
                            widget.setFocused(false);
                        }
                        PacketSender.sendPartnerSkillTextRequest(GameCanvas.player.attributes, (byte)selectedMonster.attributes, (short)skillSlots[selectedSlot].score);
                        UiManager.showMessages(null, new short[]{ 0x121C, 0x8AB });
                    } else {
                        // With no records, every usable slot shows the empty icon and no text is
                        // requested.
                        for (int i = 0; i < monsterRank; i++) {
                            sprite = Sprite.load("item/" + "jinengtubiao", 1);
                            slotButtons[i].animation = sprite;
                            slotButtons[i].frameIndex = 27;
                        }
                        for (int i = monsterRank; i < 8; i++) {
                            widget = findControl(10 + i);
                            widget.setFocused(false);
                        }
                    }
                    refreshSkillSlots();
                }
                break;

            case 0x121A:
                monsterId = reader.readByte();
                skillId = reader.readShort();
                // Only a confirmation for this companion's selected skill clears the slot,
                // matching the request onAction sends for the selected slot.
                if (selectedMonster.attributes == monsterId && skillSlots[selectedSlot].score == skillId) {
                    skillSlots[selectedSlot] = null;
                    sprite = Sprite.load("item/" + "jinengtubiao", 1);
                    slotButtons[selectedSlot].animation = sprite;
                    slotButtons[selectedSlot].frameIndex = 27;
                }
                refreshSkillSlots();
                break;

            case 0x121C:
                skillId = reader.readShort();
                // The text string is read only when the id matches the selected skill;
                // showSkillText then recomputes the pages.
                if (skillSlots[selectedSlot].score == skillId) {                    
                    nickname = reader.readString();
                    skillTexts[selectedSlot] = RichText.create(nickname, 200);
                }
                showSkillText();
                break;

            default:
                shareFlag = false;
                return shareFlag;
        }
        shareFlag = true;
        return shareFlag;
    }
    
    /**
     * Redraws every filled slot's level text, icon frame and marker position, then repaints and
     * re-pages the selected slot's text. Empty slots are left untouched, so clearing one also
     * needs its icon set to frame 27, as the callers do.
     */
    private void refreshSkillSlots() {
        int length = this.skillSlots.length;
        for (int i = 0; i < length; i++) {
            ChartEntry slot = this.skillSlots[i];
            if (slot != null) {
                PageLabel label = this.slotLabels[i];
                String text = String.valueOf(slot.rank);
                label.setText(text);
                
                Sprite sprite = Sprite.load("item/" + "jinengtubiao", 1);
                // A frame number at or past the icon sheet's module count falls back to 0: with 30
                // modules, draws 40 shows frame 0.
                int frameIndex = slot.draws >= sprite.getModuleCount() ? 0 : slot.draws;
                FramedPanel widget = this.slotButtons[i];
                widget.animation = sprite;
                widget.frameIndex = frameIndex;
                
                SlideAnimation marker = this.markers[i];
                if (marker != null) {
                    // get widget position
                    int x = slotButtons[i].getBounds()[0];
                    int y = slotButtons[i].getBounds()[1];
                    // Markers sit one pixel up and to the left of their slot button.
                    marker.setOffset(x-1, y-1);
                }
            }
        }
        
        invalidate();
        showSkillText();
    }
    
    /**
     * Sets up paging for the selected slot's text; when the slot has a record but its text has not
     * arrived, the page count and index stay as they were.
     */
    private void showSkillText() {
        ChartEntry slot = this.skillSlots[selectedSlot];
        if (slot == null) {
            skillTexts[selectedSlot] = RichText.create("\u6b64\u5904\u65e0\u6280\u80fd", 100);
            // The placeholder is a single page, whatever page the last skill was turned to.
            this.pageCount = 1;
            this.pageIndex = 0;
            pageLabel.setText("1/1");
            return;
        }
        slotLabels[selectedSlot].setText(String.valueOf(slot.rank));
        
        RichText textGrid;
        if ((textGrid = skillTexts[selectedSlot]) != null) {
            // A page is the whole text if it is under 80 pixels tall, otherwise the largest whole
            // number of small-font lines within 80: with 14-pixel lines, 80/14 = 5 lines, so 70
            // pixels.
            lineHeight = textGrid.getHeight() < 80 ? textGrid.getHeight() : 80/GameConfig.smallFont.getHeight() * GameConfig.smallFont.getHeight();
            // Page count is the height divided by the page height, rounded up: 200 pixels in
            // 70-pixel pages gives 2 full pages plus a partial one, so 3.
            int eventType = textGrid.getHeight()/lineHeight + (textGrid.getHeight()%lineHeight==0 ? 0 : 1);
            this.pageCount = eventType;
            this.pageIndex = 0;
            pageLabel.setText(new StringBuffer().append(1).append("/").append(pageCount).toString());
        }
    }
    
    /**
     * Negative actions carry the confirm result in bitwise-not form: 1, the first choice set up in
     * onSelectionChanged, sends forget request 0x1219 for the selected skill, and 2 does nothing.
     */
    public final void onAction(byte action, Widget control) {
        if ( UiManager.isNegativeByte(action) ) {
            byte idx = UiManager.bitwiseNot(action);
            switch(idx) {
                case 1: {
                    if (skillSlots[selectedSlot] == null) {
                        break;
                    }
                    byte monsterId = (byte)selectedMonster.attributes;
                    short skillId = (short)skillSlots[selectedSlot].score;
                    PacketWriter writer = new PacketWriter();
                    writer.writeId(0x1219);
                    writer.writeInt(GameCanvas.player.attributes);
                    writer.writeByte2(monsterId);
                    writer.writeShort(skillId);
                    writer.send(GameCanvas.connection);
                    UiManager.showMessages("", new short[]{ 0x11FF, 0x121A });
                    break;
                }
            }
        }
        
        // Action 18 on a slot button (kind 10 to 17) selects that slot; its text is requested only
        // if the slot has a skill and no cached text.
        if (action == 18) {
            int kind = control.getKind();
            if ((10 <= kind) && (kind < 18)) {
                selectedSlot = kind-10;

                showSkillText();

                if (skillSlots[selectedSlot] != null) {
                    if (skillTexts[selectedSlot] == null) {
                        int eventType = skillSlots[selectedSlot].score;
                        PacketSender.sendPartnerSkillTextRequest(GameCanvas.player.attributes, (byte)selectedMonster.attributes, (short)eventType);
                        UiManager.showMessages(null, new short[]{ 0x121C, 0x8AB });
                        selectControl(slotButtons[selectedSlot]);
                    }
                }
            }
        } else if (action == 1) {
            onSelectionChanged(18);
        }
    }

    /**
     * Skill text is drawn only while the bottom bar is not focused, and the popup menu is painted
     * last so it sits on top.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (!bottomBar.getFocused()) {
            RichText textGrid;
            if ((textGrid = skillTexts[selectedSlot]) != null) {
                int x = anchor.left;
                int y = anchor.top;
                // The clip is one page tall from the anchor's top; it is reset to the full screen
                // afterwards so later drawing is not cut off.
                graphics.setClip(x + 5, y, width, lineHeight);
                // The text is shifted up by pageIndex pages, and the clip shows one page.
                textGrid.draw(graphics, x + 5, y - pageIndex * lineHeight, 14667442, -1);
                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            } else {
                Util.drawShadowString(graphics, "", anchor.left, anchor.top, GameConfig.smallFont, 3287072, 14667442, 0);
            }
        }
        if (popupMenu.getFocused()) {
            popupMenu.paint(graphics);
        }
    }
    
    /**
     * Turns pointer events (event 0 with position flags) into page turns 15 and 16, then passes
     * the event to the base screen. The first time the summed elapsed values exceed 10, the help
     * list is shown, but only if the screen is dirty.
     */
    public final void onLayout(int keyCode, int eventType, int pointerX, int pointerY, int elapsed) {
        if ((eventType == 0) && Util.shareFlagN(pointerX, pointerY)) {
            int x = Util.stripFlags(pointerX);
            int y = Util.stripFlagsCopy(pointerY);
            int mappedEvent;
            // Taps left or right of the page label (between the anchor and control 10186) turn the page
            if ((y != -1) && (y < (findControl(10186)).top + (findControl(10186)).height) && (y > (findControl(2)).top + (findControl(2)).height)) {
                if (x < (findControl(10119)).left) {
                    mappedEvent = 15;
                } else if (x > (findControl(10119)).left + (findControl(10119)).width - 23) {
                    mappedEvent = 16;
                } else {
                    mappedEvent = 0;
                }
            } else {
                mappedEvent = 0;
            }
            eventType = mappedEvent;
            
            if (mappedEvent == 19) {
                pointerX = -1;
                pointerY = -1;
            }
        }
        
        super.onLayout(keyCode, eventType, pointerX, pointerY, elapsed);
        
        frameCounter += elapsed;
        if (frameCounter > 10) {
            // Clearing firstFrame makes this a one-time check: if the screen is not dirty at that
            // moment, the help list is never shown.
            if (firstFrame) {
                firstFrame = false;
                if (this.dirty) {
                    UiManager.getInstance();
                    UiManager.showPagedList(helpText, this);
                }
            }
        }
        
    }

    public final void setSelectedMonster(Companion companion) {
        this.selectedMonster = companion;
    }

    public final void onSelectionChanged(int newSelected) {
        // Left and right (15, 16), or the taps beside the page label, turn the page, wrapping at the
        // ends.
        if (newSelected == 15 || newSelected == 16) {
            // With pageCount 3, moving right from page index 2 wraps to 0, shown as 1/3.
            pageIndex = Util.wrapIndex(0, pageIndex + (newSelected == 15 ? -1 : 1), pageCount - 1);
            pageLabel.setText(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString());
            invalidate();
        }

        if (newSelected == 18) {
            String question = "遗忘技能，将消耗技能遗忘果，是否遗忘？";

            // The confirm result comes back to onAction as the bitwise-not of 1 or 2.
            UiManager.showConfirm(this, "遗忘技能", question, UiManager.bitwiseNot((byte)1), UiManager.bitwiseNot((byte)2));
        }
        
        // 19 backs out one level: close the popup menu (control 5), else hide the bottom bar and
        // controls 7 and 8, else leave the screen; the first two return focus to the selected
        // slot.
        if (newSelected == 19) {
            if (popupMenu.getFocused()) {
                SkillScreen screen = this;
                screen.hide(5);
                screen.selectControl(slotButtons[selectedSlot]);
            } else if (bottomBar.getFocused()) {
                SkillScreen screen = this;
                screen.hide(7);
                screen.hide(8);
                screen.hide(6);
                screen.invalidate();
                screen.selectControl(slotButtons[selectedSlot]);
            } else {
                UiManager.getInstance().openScreen(-1);
            }
        }
    }
    
}
