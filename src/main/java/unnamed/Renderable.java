/*
 * Contract for a positioned drawable advanced by frame time that reports its size and completion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    boolean isDone();

    void setSpeed(int _deltaTime);

    void draw(Graphics _g, int _posX, int _posY);

    void setPosition(int _posX, int _posY);

    int getWidth();

    int getHeight();
}
