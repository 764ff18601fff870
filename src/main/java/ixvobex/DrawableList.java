package ixvobex;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameConfig;
import unnamed.Renderable;

/**
 * The list of objects on screen. Ordering is maintained as objects are added.
 */
public final class DrawableList {
  /**
   * The container for elements.
   */
  private Vector v = new Vector(100);

  /**
   * X view offset
   */
  private int viewX = -1;

  /**
   * Y view offset
   */
  private int viewY = -1;

  /**
   * Constructor.
   *
   * @param scrWidth
   *          the width of screen
   * @param scrHeight
   *          the height of screen
   */
  public DrawableList(int scrWidth, int scrHeight) {
    this.viewX = 0;
    this.viewY = 0;
  }

  /**
   * Update drawable objects inside the list.
   *
   * @param delta
   *          time difference between the previous and the last frame
   */
  public final void update(int delta) {
    // Elements whose isDone is true are removed. All others get the frame delta.
    for (int i = 0; i < v.size(); i++) {
      Renderable r = (Renderable) v.elementAt(i);
      if (r.isDone()) {
        v.removeElement(r);
        // Removing an element shifts later ones down, so the index steps back to avoid skipping
        // the element now at i.
        i--;
      } else {
        r.setSpeed(delta);
      }
    }
  }

  /**
   * Paint all drawable objects inside the list.
   *
   * @param g
   *          the specified graphics context
   */
  public final void paint(Graphics g) {
    int size = v.size();
    for (int i = 0; i < size; i++) {
      Renderable r = (Renderable) v.elementAt(i);
      // Screen position is getWidth/getHeight minus the view offset, times the scale. For example,
      // getHeight 50, viewY 10 and scale 2 give y = 80.
      int x = (r.getWidth() - viewX) * GameConfig.scale;
      int y = (r.getHeight() - viewY) * GameConfig.scale;
      r.draw(g, x, y);
    }
  }

  /**
   * Set view offset of drawable object container
   *
   * @param offsetX
   *          x offset
   * @param offsetY
   *          y offset
   */
  public final void setOffset(int offsetX, int offsetY) {
    this.viewX = offsetX;
    this.viewY = offsetY;
  }

  /**
   * Add an object to the drawable list.
   *
   * @param r
   *          renderable object
   * @param x
   *          x coordinate
   * @param y
   *          y coordinate
   */
  public final void add(Renderable r, int x, int y) {
    r.setPosition(x, y);
    int i;
    int s = v.size();
    // This finds the first element with a greater getHeight, so the list stays ascending by
    // getHeight. An equal height goes after the existing ones.
    for (i = 0; i < s; i++) {
      Renderable other = (Renderable) v.elementAt(i);
      if (r.getHeight() < other.getHeight()) {
        break;
      }
    }
    // An empty list takes the new element by append.
    if (s > 0) {
      v.insertElementAt(r, i);
    } else if (v.size() < 100) {
      v.addElement(r);
    } else {
      v.removeElementAt(0);
      v.addElement(r);
    }
  }
}
