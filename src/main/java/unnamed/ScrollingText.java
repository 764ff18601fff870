/*
 * Animates a caption that waits out an optional delay, then drifts upward by speed per tick until
 * elapsed reaches duration, and is drawn bottom-centred at the point the caller passes. setSpeed
 * is the per-tick update and spends the delay before anything else, so while delay is positive
 * offset stays put and draw shows nothing. Text goes through a BitmapFont palette when a skin was
 * given, otherwise through a system Font, shadowed when style is 0 and plain for any other style.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText implements Renderable {

    private String text;

    private Vec2 offset = new Vec2();

    private int elapsed = 0, duration = 0;
    private int speed = 0;

    private BitmapFont skin = null;
    private int skinId = 0;

    private Font font = null;
    private int color = 0;
    private int style = 1;

    private int delay;
    private int shown = 0;

    public ScrollingText(String text, BitmapFont skin, int skinId,
                         int alignment, int duration) {
        this.text = text;
        this.skin = skin;
        this.skinId = skinId;
        speed = 80;
        this.duration = duration;
    }

    public ScrollingText(String text, Font font, int color,
                         int alignment, int duration) {
        this.text = text;
        this.font = font;
        this.color = color;
        speed = 80;
        this.duration = duration;
    }

    public ScrollingText(String text, Font font, int color, int style, int alignment,
                         int duration) {
        this.text = text;
        this.font = font;
        this.color = color;
        this.style = style;
        speed = 80;
        this.duration = duration;
    }

    public final void setDelay(int captionHint) {
        // FixedPoint.fromThousandths turns the argument into the value that setSpeed later counts
        // down by ticks.
        delay = FixedPoint.fromThousandths(captionHint);
    }

    public final boolean isDone() {
        return elapsed >= duration;
    }

    /**
     * Takes ticks from delay first. On the call that brings delay to zero or below, delay is
     * clamped to 0 and the full ticks still count: delay 5 with ticks 8 leaves delay 0 and adds 8
     * to elapsed. From then on, offset moves by (0, -speed) scaled by ticks.
     */
    public final void setSpeed(int ticks) {
        if ((delay -= ticks) > 0) return;
        delay = 0;
        if ((shown += ticks) < 0) return;
        elapsed += ticks;
        Vec2 tmp = new Vec2(0, -speed);
        tmp.scale(ticks);
        offset.add(tmp);
    }

    public final void setPosition(int x, int y) {
        this.offset.set(x, y);
    }

    @Override
    public final int getHeight() {
        // Returns the current vertical offset, not a measurement of the text.
        return offset.y.toInt();
    }

    @Override
    public final int getWidth() {
        return offset.x.toInt();
    }

    @Override
    public final void draw(Graphics g, int x, int y) {
        if (delay > 0) return;
        if (shown < 0) return;
        if (skin != null) {
            skin.setPalette(skinId);
            skin.drawText(g, text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if (style == 0) {
            g.setFont(font);
            Util.drawShadowString(g, text, x, y, font, color, style, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.setColor(color);
            g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
