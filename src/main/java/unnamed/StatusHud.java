package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

/**
 * 플레이어 상태를 화면에 표시하는 HUD(Heads-Up Display)이다.
 * 플레이어의 체력, 마나, 스킬 정보 등을 초상화, 아이콘, 비트맵 폰트 등으로 시각화한다.
 * 상태 변화 시 콜백을 받아 자동으로 UI를 업데이트한다.
 */
public final class StatusHud implements EquipListener {
    private PlayerInfo state;               // 플레이어 상태 정보
    private Sprite iconDrawer;              // 아이콘 렌더링 도구
    private BitmapFont textRenderer;        // 비트맵 텍스트 렌더링 도구
    private int value;                      // 현재 체력값
    private String valueText = "0";         // 현재 체력 텍스트
    private String maxText = "0";           // 최대 체력 텍스트
    private int displayValue = -1;          // 표시 중인 체력값
    private int maxValue = 1000;            // 최대 체력값
    private static SpriteImage barLeft;     // 왼쪽 체력바 이미지
    private static SpriteImage barRight;    // 오른쪽 체력바 이미지
    private boolean visible;                // 가시성 플래그
    private boolean dirty;                  // 변경 플래그
    private String countText = "0";         // 스킬 개수 텍스트
    private Element lastState;              // 마지막 플레이어 상태 객체

    private int[] barColors = {0xFF0000, 0xFFF100, 0xFFF100, 0xFF00, 0xFF00};    // 블록 색상 배열
    private int[] barIcons = {34, 33, 35};     // 슬롯별 아이콘 배열

    /**
     * HUD의 매 프레임 업데이트를 수행한다.
     * 표시된 체력값을 실제 값으로 부드럽게 접근시킨다.
     */
    public final void update() {
        if (visible) {
            // Eases one eighth of the way per frame, e.g. value 200 and displayValue 1000 gives 25
            // + 875 = 900.
            displayValue = value / 8 + displayValue * 7 / 8; // 표시 체력값 부드럽게 접근
            // Keeps the eased value between value and maxValue so it never undershoots the real
            // value.
            displayValue = Util.clamp(value, displayValue, maxValue);
        }
    }

    /**
     * 플레이어 상태가 변경되었을 때 호출된다.
     * 새로운 상태 정보로 HUD를 업데이트하고 표시한다.
     *
     * @param ref 변경된 객체 (사용되지 않음)
     */
    public final void onData(Object ref) {
        dirty = false;
        visible = true;
        value = state.hp;
        maxValue = state.maxHp;
        // A first update or a new PlayerInfo starts the bar full, so it drains down from maxValue.
        if (displayValue == -1 || lastState != state) {
            displayValue = maxValue;
        }

        lastState = state;
        countText = String.valueOf(state.count);
        valueText = String.valueOf(state.hp);
        maxText = String.valueOf(state.mp);
    }

    /**
     * HUD를 화면에 그린다.
     * 초상화, 체력바, 수치, 스킬 정보 등을 렌더링한다.
     *
     * @param g 그래픽 컨텍스트
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        barLeft.drawRegion(g, 0, 0, barLeft.width, barLeft.height, 0, 0, 0, 0);
        // Each slot takes a 25-pixel-wide frame of the strip; slot must be 1 or more or the source
        // x goes negative.
        barRight.drawRegion(g, 25 * (state.unitType - 1), 0, barRight.width, barRight.height, 6, 5, 0, 0);

        // 스킬 개수
        textRenderer.drawText(g, countText, 32, 24, 3);

        // 플레이어 초상화
        state.drawAt(g, 50, 35);

        g.setColor(0xFF0000); // 빨간색 체력바
        // Black fills from the end of each width to 86, leaving red only between the real and the
        // lagging value. maxValue must not be 0.
        int currentWidth = value * 43 / maxValue;
        g.fillRect(43 + currentWidth, 9, 43 - currentWidth, 4);
        g.setColor(0); // 검은색 표시 체력바 오버레이
        int displayWidth = displayValue * 43 / maxValue;
        g.fillRect(43 + displayWidth, 9, 43 - displayWidth, 4);
        iconDrawer.drawModule(g, 32, 42, 4, 0);
        textRenderer.drawText(g, valueText, 56, 11, 36);

        g.setColor(0); // 검은색 스킬 HP 바 오버레이
        // secondaryMax must not be 0 or this division throws.
        int skillWidth = state.mp * 43 / state.maxMp;
        g.fillRect(43 + skillWidth, 20, 43 - skillWidth, 4);
        // Index is slot - 1, so slot must be 1 to 3 for barIcons.
        iconDrawer.drawModule(g, barIcons[(state.unitType - 1)], 42, 15, 0);
        textRenderer.drawText(g, maxText, 56, 22, 36);

        // LP 바
        int healthColorIndex = 4 - GameCanvas.getInstance().idleLevel;
        int xPos = 43;
        g.setColor(barColors[healthColorIndex]);

        // 단계 수만큼 블록을 그린다
        for (int i = 0; i < healthColorIndex + 1; i++) {
            g.fillRect(xPos, 26, 4, 2);
            xPos += 5;
        }
    }

    /**
     * 변경 플래그를 해제한다.
     */
    public final void hide() {
        dirty = false;
    }

    /**
     * 플레이어 상태 데이터로 HUD를 초기화한다.
     * 플레이어 상태, 렌더링 리소스, 폰트 등을 설정하고 상태 변화 감시를 시작한다.
     *
     * @param info 플레이어 상태 데이터
     * @param barSprite 체력바 스프라이트 (사용되지 않음)
     * @param iconSprite 아이콘 스프라이트
     * @param font 텍스트 렌더링 폰트
     */
    public final void init(PlayerInfo info, Sprite barSprite, Sprite iconSprite, BitmapFont font) {
        state = info;
        iconDrawer = iconSprite;
        textRenderer = font;
        // These images are static, so each init reloads them for every instance.
        barLeft = SpriteImage.loadUncached("hud/ui02_00");
        barRight = SpriteImage.loadUncached("hud/ui03_25");
        state.addListener(this);
        // value is still 0 until the first onData, which then resets displayValue to
        // maxValue.
        displayValue = value;
    }
}
