/*
 * Data source holding a list of EquipListeners. setCurrent and switchTo reduce the list to one
 * listener, and refresh sends onData(this) to each listener and also invalidates any that is a
 * ScreenBase.
 */
package unnamed;

import java.util.Vector;

/**
 * 可通知监听者的数据源
 */
public abstract class Scene {
    /**
     * 监听者列表
     */
    private Vector listeners = new Vector(1, 0);

    /**
     * 移除指定的监听者
     */
    public final void removeListener(EquipListener equipListener) {
        this.listeners.removeElement(equipListener);
    }

    public final void clearListeners() {
        listeners.removeAllElements();
    }

    /**
     * The size is read on every pass, so the loop sees changes made to the list during onData.
     */
    public final void refresh() {
        for (int i = 0; i < listeners.size(); ++i) {
            EquipListener equipListener = (EquipListener) listeners.elementAt(i);
            equipListener.onData(this);
            if (equipListener instanceof ScreenBase) {
                ScreenBase screen = (ScreenBase) equipListener;
                screen.invalidate();
            }
        }
    }

    /**
     * 设置唯一的监听者并通知它
     */
    public final void switchTo(EquipListener equipListener) {
        // A null listener is ignored and leaves the current list unchanged.
        if (equipListener != null) {
            setCurrent(equipListener, true);
        }
    }

    /**
     * 清空后加入监听者，alert为true时立即通知
     */
    public final void setCurrent(EquipListener equipListener, boolean alert) {
        this.listeners.removeAllElements();
        this.listeners.addElement(equipListener);
        if (alert) {
            equipListener.onData(this);
        }
    }
}
