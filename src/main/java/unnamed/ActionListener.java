/*
 * Callback through which a widget reports an action code and the widget that raised it.
 */
package unnamed;

public abstract interface ActionListener {

    // 子类重写此方法用于处理控件上的按键事件
    public abstract void onAction(byte paramByte, Widget paramControl);
}
