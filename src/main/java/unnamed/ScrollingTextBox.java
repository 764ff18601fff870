package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 텍스트가 부드럽게 스크롤되는 텍스트 박스 위젯이다.
 * 긴 텍스트를 UI 공간에 맞게 수평으로 스크롤하여 표시한다.
 * 스크롤 속도는 1초당 2픽셀이며, 설정된 횟수만큼 반복 후 정지한다.
 *
 */
public final class ScrollingTextBox extends Widget {
    /** 레이아웃된 텍스트 */
    private RichText text;

    /** 현재 스크롤 오프셋 (픽셀 단위) */
    private int scrollOffset;

    /** 마지막 스크롤 업데이트 시간 (밀리초) */
    private long lastScrollTime;

    /** 스크롤 활성화 상태 */
    private boolean scrolling = false;

    /** 스크롤 반복 횟수 (-1: 무한 반복) */
    private int loops = 1;

    /** 현재까지 완료된 반복 횟수 */
    private int loopCount = 0;

    /** 텍스트의 전체 길이 (픽셀) */
    private int textWidth;

    /**
     * 스크롤 텍스트 박스의 생성자이다.
     * 지정된 위치와 너비로 위젯을 생성한다.
     *
     * @param x 박스의 X 좌표 (픽셀)
     * @param y 박스의 Y 좌표 (픽셀)
     * @param width 박스의 너비 (픽셀)
     * @param height 사용되지 않음 (항상 -1로 전달된다)
     */
    public ScrollingTextBox(int x, int y, int width, int height) {
        // Height is always forced to -1 here, so the height argument never reaches the base
        // widget.
        super(x, y, width, -1);
        text = new RichText();
    }

    /**
     * 지정된 텍스트로 스크롤 애니메이션을 시작하는 메서드이다.
     * 스크롤 오프셋과 반복 카운터를 초기화한 후 텍스트를 레이아웃하고 스크롤을 활성화한다.
     * 이 메서드는 텍스트 스크롤링을 처음 시작할 때 호출된다.
     *
     * @param message 스크롤할 텍스트 (String)
     * @param loops 스크롤 반복 횟수 (int, -1은 무한 반복)
     */
    public final void start(String message, int loops) {
        scrollOffset = 0;
        this.loops = loops;
        loopCount = 0;
        scrolling = true;
        // Lays out with a wide limit of 1000 so the message stays on one line for horizontal
        // scrolling; that line's width is the run's extent.
        text.setText(message, 1000);
        textWidth = text.getLineWidth();
    }

    /**
     * 텍스트 스크롤 애니메이션을 화면에 그리는 메서드이다.
     * 지정된 시간이 경과하면 스크롤 위치를 업데이트하고 텍스트를 클리핑 영역 내에서 렌더링한다.
     * 배경과 테두리 스킨도 그려진다. 스크롤이 완료되면 반복 카운터를 증가시키고
     * 설정된 반복 횟수에 도달하면 스크롤을 중지한다.
     *
     * @param g 그래픽 컨텍스트 (Graphics)
     */
    public final void paint(Graphics g) {
        if (!scrolling) {
            return;
        }
        boolean shouldReturn = false;
        super.paint(g);
        if (skin != null && skin.type != 0 && skin.type != 5) {
            super.drawSkin(g);
            shouldReturn = true;
        }
        int yPosition = top + ((height - font.getHeight()) >> 1);
        // Text enters from the right edge: at offset 0 it starts at left + width and moves left 2
        // pixels per step.
        int xPosition = left + width - scrollOffset; // 가장자리에서 시작한다
        g.setClip(left, top, width, height);
        text.draw(g, xPosition, yPosition, extra, 0xFFFFFFFF);

        // 스크롤된 후 초기화한다
        if (xPosition + textWidth < left) {
            scrollOffset = 0;
            loopCount++;
            // A loops value of -1 never reaches the limit, so scrolling repeats forever; 0 or 1
            // stops after the first pass.
            if (loopCount >= loops && loops != -1) {
                scrolling = false;
            }
        }

        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastScrollTime;
        if (elapsedTime >= 1000L && scrolling) {
            scrollOffset += 2;
            // The leftover beyond one second is carried into lastScrollTime, so a late frame does
            // not push every later step back.
            lastScrollTime = System.currentTimeMillis() + (1000L - elapsedTime);
        }

        // Resets the clip to the whole screen so later widgets are not cut to this box.
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
        if (!shouldReturn) {
            super.drawSkin(g);
        }
    }

    /**
     * 리소스 파일에서 스크롤 텍스트 박스를 생성하는 팩토리 메서드이다.
     * ResourceReader로부터 텍스트 데이터를 읽어오고 스크롤 애니메이션을 무한 반복으로 시작한다.
     *
     * @param tag 위젯의 식별 태그 (int)
     * @param type 위젯의 유형 (byte)
     * @param reader 위젯 데이터를 읽을 ResourceReader
     * @return 생성된 ScrollingTextBox 위젯 객체 (Widget)
     */
    public static Widget create(int tag, byte type, ResourceReader reader) {
        ScrollingTextBox widget = new ScrollingTextBox(0, 0, 0, -1);
        Widget.load(widget, tag, type, reader);
        // Starts with -1 loops, so loaded boxes scroll until start is called again.
        widget.start(reader.readString(), -1);
        widget.updateFont();
        return widget;
    }
}
