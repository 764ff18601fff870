/*
 * A screen container that keeps child widgets in an ordered vector, along with one focused child
 * (focused2, whose kind is selectedId). onLayout passes each key or touch first to the soft keys,
 * then to the topmost touched child, then to the focused child or to the neighbour its key links
 * name, and last to onSelectionChanged and the overlay sprites. paint draws sidebars, skin,
 * children and title in a fixed order. loadResources must run before paint when sidebars or a
 * title background are enabled, since paint reads those images.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

public class ScreenBase extends Widget implements EquipListener, ActionListener
{

	public boolean dirty = false;
	// Set by invalidate and cleared by markPainted; a new screen starts with a pending repaint.
	private boolean repaintPending = true;
	private final static String SOFTKEYS[] = { "菜单", "确定", "返回",
			"取消", "拾取", "选择", "放弃", "关闭", "镶嵌", "精炼", "合成", "寻路","训练" };
	public RichText helpText;
	/**
	 * Order matters: paint walks from first to last and touch hit testing walks from last to
	 * first, so the last shown widget is drawn on top and is hit first.
	 */
	private Vector controls;
	private int leftControlId = -1;// 屏幕左侧控件Id。
	private int rightControlId = -1;// 屏幕右侧控件Id。
	/**
	 * Holds the kind of the selected widget, or -1 for none. setSelected stores it even when no
	 * widget has that kind, so it can differ from focused2.
	 */
	private int selectedId = -1;
	public Widget focused2;// 当前获得焦点的控件
	// 记录WidgetBundle 对象所用到的屏幕号
	private int screenIndex;

	// 如果此对象被其他对象使用，则保存此对象的使用者。
	private ScreenBase parent;
	// 覆盖在屏幕上的精灵。
	private Vector overlays = new Vector(5);
	/**
	 * These are the last pointer values given to onLayout, flag bits included. The focus outline
	 * and getSpacing read them.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Pointer values of the last press recorded on a hit widget, -1 until then; they are passed to
	 * getSpacing.
	 */
	private int lastDownX = -1;
	private int lastDownY = -1;
	// 标题。
	public boolean titleVisible = false;
	public String title = "无标题";
	private SpriteImage titleBg;
	private SpriteImage sideBarLeft;
	private SpriteImage sideBarRight;
	// 侧边栏左侧帧
	public int leftFrame;
	// 侧边栏右侧帧
	private int rightFrame;
	public boolean titleBgEnabled = false;
	public boolean hasSideBars = false;
	private static RasterFont font2 = null;
	// 左右软键对应的占位控件。
	protected Widget softKeyLeft;
	protected Widget softKeyRight;
	public boolean closable = true;
	public boolean scrollable = true;
	/**
	 * 是否启用
	 */
	public boolean enabled2 = true;

	public ScreenBase()
	{
		this(0, 0, 0, -1);
	}

	/**
	 * 参数不被使用，总以 (0, 0, 0, -1) 构造
	 */
	public ScreenBase(int left, int top, int width, int height)
	{
		super(0, 0, 0, -1);
		// 存放本控制层所有组件
		this.controls = new Vector();
		this.focused2 = null;
		// 载入字库。
		this.font2 = RasterFont.getInstance();
		// The placeholders are added first, so they sit at indices 0 and 1 and addControl makes
		// this screen their owner. triggerSoftKey falls back to them when no mapped control
		// exists.
		this.softKeyLeft = new Widget();
		this.addControl(softKeyLeft);
		this.softKeyLeft.kind = -6;
		this.softKeyRight = new Widget();
		this.addControl(softKeyRight);
		this.softKeyRight.kind = -7;
		this.helpText = RichText.create("这里是帮助内容。", 120);
	}

	public boolean loadResources()
	{

		// Turns a stored selectedId into focused2, since setSelected leaves focused2 unchanged
		// when the kind is not found. The widget is taken only if getFocused is true.
		if (this.selectedId != -1)
		{
			if (this.focused2 == null)
			{
				Widget w = this.findControlByTag(selectedId);
				if (w != null)
				{
					if (w.getFocused())
					{
						this.focused2 = w;
						this.focused2.setActive(true);
					}
				}
			}
		}
		if (this.titleBgEnabled)
		{
			if (this.titleBg == null)
			{
				// Loaded only when still null, so a background already read by load is kept.
				this.titleBg = SpriteImage.acquireUncounted("uires/_biaoti_bg_00");
			}
		}
		if (this.hasSideBars)
		{
			// Both images are fetched on every call. paint dereferences them whenever hasSideBars
			// is true.
			this.sideBarLeft = SpriteImage.acquireUncounted( "uires/_zuoyoujian25");
			this.sideBarRight = SpriteImage.acquireUncounted("uires/_zuoyou_ruanjian_bg_06");
		}
		return true;
	}

	/**
	 * 
	 * 该组件处理完事件后调用本方法通知上级组件以便处理
	 * @param actionId
	 *            
	 * @param src
	 *            
	 */
	public void onAction(byte actionId, Widget src)
	{
	}

	/**
	 * 设置左右箭头所指向的控件
	 * @param leftId
	 * @param rightId
	 */
	public final void setLeftRightIds(int leftId, int rightId)
	{
		this.leftControlId = leftId;
		this.rightControlId = rightId;
	}

	/**
	 * 处理信息包，子类可重载这个方法
	 * 
	 * @param pr
	 *            当前需要处理的信息数据
	 * @return 是否处理了该信息包
	 */
	public boolean handleMessage(PacketReader pr)
	{
		return false;
	}

	private void triggerSoftKey(int key)
	{// 左键
		// Key 18 sends action 23 to the owner of the control named by leftControlId. If there is
		// no such control, or it has no owner, softKeyLeft is the source and this screen receives
		// the action. Keys other than 18 and 19 do nothing.
		if (key == 18)
		{
			Widget ww;
			ww = findControl(this.leftControlId);
			if (ww == null || ww.owner == null)
			{
				this.softKeyLeft.owner.onAction((byte) 23, this.softKeyLeft);
				return;
			}
			ww.owner.onAction((byte) 23, ww);
		} else if (key == 19)
		{// 右键
			Widget ww;
			ww = findControl(this.rightControlId);
			// A mapped control's owner gets action 24, but the fallback sends action 23 with
			// softKeyRight as the source. Handlers therefore tell the two soft keys apart by the
			// source widget.
			if (ww != null && ww.owner != null)
			{
				ww.owner.onAction((byte) 24, ww);
				return;
			}
			this.softKeyRight.owner.onAction((byte) 23, this.softKeyRight);
		}
	}

	/**
	 * 往CustomScreen对象中添加控和控组件对象，合件为组件的添加提供了方便
	 * 
	 * @param control
	 *            the control or composite widget to be added
	 */
	public final void addControl(Widget control)
	{
		if (!this.controls.contains(control))
		{
			this.controls.addElement(control);
			control.setOwner(this);
		}
	}

	/**
	 * 将某控件移到容器的最后
	 * 
	 * @param control
	 */
	public final void bringToFront(Widget control)
	{
		if (control != null)
		{
			// Moved to the end, the control paints last and is hit first by the touch scan in
			// onLayout.
			this.controls.removeElement(control);
			this.controls.addElement(control);
		}
	}

	/**
	 * Search the Control according to given UIKindId
	 * 
	 * @param uiKindId
	 *            该组件的Kind
	 * @return the found control or null if no control being found
	 */
	public final Widget findControl(int uiKindId)
	{
		// Returns the first control whose getKind matches, so with duplicate kinds the earlier one
		// wins.
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget ctrl = (Widget) this.controls.elementAt(i);
			if (ctrl != null && ctrl.getKind() == uiKindId)
			{
				return ctrl;
			}
		}
		return null;
	}

	/**
	 * Show the range of Controls within this control container
	 * 
	 * @param uiKindIdStart
	 *            the start uiKindId of the range of Controls to be shown
	 * @param uiKindIdEnd
	 *            the end uiKindId of the range of Controls to be shown
	 */
	public final void showRange(int uiKindIdStart, int uiKindIdEnd)
	{
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget ctrl = (Widget) this.controls.elementAt(i);
			// The range is half open: showRange(10, 13) shows kinds 10, 11 and 12. Focus is left
			// unchanged.
			if (ctrl != null && uiKindIdStart <= ctrl.getKind() && ctrl.getKind() < uiKindIdEnd)
			{
				ctrl.setFocused(true);
			}
		}
	}

	/**
	 * Show the control specified by the uiKindId
	 * 
	 * @param uiKindId
	 *            the uiKindId of the Control to be shown
	 */
	public final void show(int uiKindId)
	{
		Widget control = this.findControl(uiKindId);
		if (control != null)
		{
			control.setFocused(true);
		}
	}

	/**
	 * 显示某控件并将其设置为主焦点
	 * 
	 * @param tag
	 * @param forced
	 */
	public final void showControl(int tag, boolean forced)
	{
		Widget ctrl = findControl(tag);
		if (ctrl != null)
		{
			// This always passes true, so the found control is also selected whatever forced is.
			// An unknown tag does nothing.
			showControl(ctrl, true);
		}
	}

	/**
	 * 
	 * 显示某控件并将其设置为主焦点
	 * 
	 * @param ctrl
	 * @param forced
	 */
	public final void showControl(Widget ctrl, boolean forced)
	{
		if (!ctrl.getFocused())
		{
			ctrl.setFocused(true);
		}
		if (forced)
		{
			this.setSelected(ctrl.getKind());
		}
	}

	/**
	 * Hide the range of Controls within this control container
	 * 
	 * @param uiKindIdStart
	 *            the start uiKindId of the range of Controls to be hided
	 * @param uiKindIdEnd
	 *            the end uiKindId of the range of Controls to be hided
	 */
	public final void hideRange(int uiKindIdStart, int uiKindIdEnd)
	{
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget ctrl = (Widget) this.controls.elementAt(i);
			// Half open like showRange, but each match goes through hideControl, so focus leaves a
			// focused widget that gets hidden.
			if (ctrl != null && uiKindIdStart <= ctrl.getKind() && ctrl.getKind() < uiKindIdEnd)
			{
				hideControl(ctrl);
			}
		}
	}

	/**
	 * Hide the control specified by uiKindId
	 * 
	 * @param uiKindId
	 *            the specified uiKindId of the control to be hided
	 */
	public final void hide(int uiKindId)
	{
		Widget control = this.findControl(uiKindId);
		if (control != null)
		{
			hideControl(control);
		}
	}

	/**
	 * 隐藏控件时自动处理选择框的位置问题 先尝试移动到左边，如果不成功再尝试右，上，下
	 * 
	 * @param ctrl
	 */
	public final void hideControl(Widget ctrl)
	{
		// Controls that are already hidden are skipped. Only the first link that is not -1 is
		// followed, in the order left, right, up, down. With leftKeyCode 5 and no widget of kind
		// 5, the selection becomes -1 even if rightKeyCode names a real widget.
		if (ctrl.getFocused())
		{
			ctrl.setFocused(false);
			if (ctrl.equals(this.focused2))
			{
				ctrl.setActive(false);
				Widget next = null;
				if (this.focused2.leftKeyCode != -1)
				{
					next = findControl(this.focused2.leftKeyCode);
				} else if (this.focused2.rightKeyCode != -1)
				{
					next = findControl(this.focused2.rightKeyCode);
				} else if (this.focused2.upKeyCode != -1)
				{
					next = findControl(this.focused2.upKeyCode);
				} else if (this.focused2.downKeyCode != -1)
				{
					next = findControl(this.focused2.downKeyCode);
				}
				if (next != null)
				{
					setSelected(next.kind);
				} else
				{
					setSelected(-1);
				}
			}
		}
	}

	// 从控制器容器里删除某控件
	public final void removeControl(Widget ctrl)
	{
		// Owner and focus are left as they are: a removed focused2 stays focused2 until
		// setSelected runs.
		this.controls.removeElement(ctrl);
	}

	/**
	 * 设置当前选择项
	 * 
	 * @param tag
	 *            当前选择项
	 */
	public final void setSelected(int tag)
	{
		this.selectedId = tag;
		// -1 drops focused2 without calling setActive(false) on it. An unknown kind changes only
		// selectedId. A found kind deactivates the old widget, activates the new one and calls
		// saveBounds on both.
		if (this.selectedId == -1)
		{
			this.focused2 = null;
			return;
		}
		Widget control = findControlByTag(tag);
		if (control != null)
		{
			if (this.focused2 != null)
			{
				this.focused2.setActive(false);
				this.focused2.saveBounds();
			}
			this.focused2 = control;
			this.focused2.setActive(true);
			this.focused2.saveBounds();
		}
	}

	public final int getSelectedId()
	{
		return this.selectedId;
	}

	/**
	 * 根据标记查找组件
	 * 
	 * @param tag
	 *            组件的标记
	 * @return the found Control or null if there's no Control with the given tag
	 */
	private Widget findControlByTag(int tag)
	{
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget control = (Widget) this.controls.elementAt(i);
			// Reads the kind field with no null check, so the vector must hold no null entries
			// here.
			if (tag == control.kind)
			{
				return control;
			}
		}
		return null;
	}

	/**
	 * 选择指定Widget控件
	 * 
	 * @param ctrl
	 *            将被选择的Widget控件
	 */
	public final void selectControl(Widget ctrl)
	{
		if (!ctrl.getFocused())
		{
			return;
		}
		this.setSelected(ctrl.kind);
	}

	/**
	 * 选择指定控件，并将触点位置传给列表类控件
	 * 
	 * @param widget
	 * @param key
	 * @return 物品格控件返回false，其余返回true
	 */
	public boolean onControlKey(Widget widget, int key)
	{
		// onLayout calls this with the raw y as key. Type 12 is selected and returns false. Types
		// 4 and 11 get y with its flags stripped so they can pick a row.
		this.setSelected(widget.getKind());
		if (widget.getType() == 12)
		{
			return false;
		} else if (widget.getType() == 4)
		{
			((OptionList) widget).selectRowAt(Util.stripFlagsCopy(key));

		} else if (widget.getType() == 11)
		{
			((RichTextList) widget).selectAtY(Util.stripFlagsCopy(key));
		}
		return true;
	}

	public void onLayout(int eventType, int key, int curX, int curY, int lastKey)
	{
		// Every call first forwards the raw key, so keys 18 and 19 fire soft-key actions before
		// anything else. The same key still reaches the focused widget further down.
		triggerSoftKey(key);
		// 自动判断是否按下了软键，如果是，则调用相应的event方法并返回

		pointerX = curX;
		pointerY = curY;
		// pointerX and pointerY keep their flag bits, while x and y are plain coordinates for the
		// key-area tests.
		int x = Util.stripFlags(pointerX);
		int y = Util.stripFlagsCopy(pointerY);
		// When Util.shareFlagN holds, a touch in either key area fires that soft key and
		// onSelectionChanged. The method then returns, so no widget sees the touch.
		if (Util.shareFlagN(pointerX, pointerY))
		{
			int pressedKey = 0;
			if (isInNormalArea(x, y))
			{
				triggerSoftKey(18);
				onSelectionChanged(18);
				pressedKey = 18;
			} else if (isInAltArea(x, y))
			{
				triggerSoftKey(19);
				onSelectionChanged(19);
				pressedKey = 19;
			}
			if (pressedKey != 0)
			{
				return;
			}
		}
		// 检查触点落在哪个控件上
		if (GameConfig.soundEnabled && eventType == 0 && key == 0
				&& curX >= 0 && curY >= 0)
		{

			Widget ctrl;
			// Hit testing runs only when GameConfig.soundEnabled is set, eventType and key are 0,
			// and both coordinates are non-negative. It scans from the last control down and stops
			// at the first shown, selectable control that contains the point.
			int count = this.controls.size();
			for (int i = count - 1; i >= 0; i--)
			{
				ctrl = (Widget) this.controls.elementAt(i);
				if (ctrl.getFocused())
				{
					if (ctrl.isSelectable() && ctrl.containsPoint(curX, curY))
					{
						// A tap on a control mapped to a soft key fires that key. A tap on the
						// already focused control is passed to it with an action code. A tap on
						// any other control selects it.
						if (Util.shareFlagP(curX, curY))
						{

							// 判断是否点击了左软键对应的控件
							if ((ctrl.getKind() == this.leftControlId)
									&& (findControl(this.leftControlId) != null))
							{
								triggerSoftKey(18);
							}
							// 如果点击到右软键对应的控件
							else if ((ctrl.getKind() == this.rightControlId)
									&& (findControl(this.rightControlId) != null))
							{
								triggerSoftKey(19);
							} else
							{
								if (this.focused2 != null && this.focused2.getKind() == ctrl.getKind())
								{
									// Type 3 gives 17. Types 2, 5 and 7 give 17 when shareFlagP
									// holds, which is already true here because pointerX and
									// pointerY equal curX and curY. Types 4, 11, 12 and 18 take
									// getSpacing of the current and last press positions; any
									// other type gives 0.
									int action = 0;
									if (this.focused2 != null)
									{
										switch (this.focused2.getType())
										{
										case 2:
											if (Util.shareFlagP(this.pointerX, this.pointerY))
											{
												action = 17;
											}
											break;
										case 3:
											action = 17;
											break;
										case 4:
											action = this.focused2.getSpacing(this.pointerX,
														this.pointerY, this.lastDownX, this.lastDownY);
											break;
										case 5:
											if (Util.shareFlagP(this.pointerX, this.pointerY))
											{
												action = 17;
											}
											break;
										case 7:
											if (Util.shareFlagP(this.pointerX, this.pointerY))
											{
												action = 17;
											}
											break;
										case 11:
											action = this.focused2.getSpacing(this.pointerX,
														this.pointerY, this.lastDownX, this.lastDownY);
											break;
										case 12:
											action = this.focused2.getSpacing(this.pointerX,
														this.pointerY, this.lastDownX, this.lastDownY);
											break;
										case 18:
											action = this.focused2.getSpacing(this.pointerX,
														this.pointerY, this.lastDownX, this.lastDownY);
											break;
										default:
											break;
										}
									}
									// Returning here skips key navigation, onSelectionChanged and
									// the overlay update.
									this.focused2.onLayout(eventType,
											action,
											curX,
											curY,
											lastKey);
									return;
								} else
								{
									/**
									 * 如果有下拉框弹窗则消去当前弹窗
									 */
									if (this.focused2 != null && this.focused2.getType() == 4)
									{
										// An open popup list is hidden first, which moves focus
										// along its links, and only then does onControlKey select
										// the tapped control.
										OptionList ol = (OptionList) this.focused2;
										if (ol.isPopupStyle())
										{
											this.hideControl(ol);
										}
									}
									this.onControlKey(ctrl, curY);
								}
							}
						}
						// Runs for any hit that did not return above; the break ends the scan at
						// this control.
						if (Util.shareFlagN(curX, curY))
						{
							// 记录按下的位置。
							lastDownX = curX;
							lastDownY = curY;
						}
						break;
					}
				}
			}
		}
		// 有焦点控件并且该按键会改变焦点
		if (this.focused2 != null)
		{
			// keyCodeFor maps the key to a neighbour kind. -1 keeps the key with the focused
			// widget, which gets -1 coordinates.
			int newIndex = this.focused2.keyCodeFor(key);
			if (newIndex == -1)
			{
				this.focused2.onLayout(eventType, key, -1, -1, lastKey);
				// Checked again because setSelected(-1) and hideControl both set focused2 to null.
				if (this.focused2 != null)
				{
					this.focused2.mergeBounds(this);
				}
			} else
			{

				// saveBounds and mergeBounds run on the old widget before the switch and on the
				// new one after it, with action 19 sent before and 18 after. If newIndex matches
				// no widget, focused2 stays the same and is handled twice.
				this.focused2.saveBounds();
				this.focused2.mergeBounds(this);
				this.onAction((byte) 19, this.focused2);
				this.setSelected(newIndex);
				this.focused2.saveBounds();
				this.focused2.mergeBounds(this);
				byte ctype;
				// The newly focused widget of type 12, 4 or 11 places its cursor or row for the
				// key that moved focus into it.
				if ((ctype = this.focused2.getType()) == 12)
				{
					int ind = ((ItemGrid) this.focused2).getCursorIndex(key);
					((ItemGrid) this.focused2).moveCursor(ind, key);
				} else if (ctype == 4)
				{
					((OptionList) this.focused2).adjustForKey(key);
				} else if (ctype == 11)
				{
					((RichTextList) this.focused2).onActionDone(key);
				}
				this.onAction((byte) 18, this.focused2);
			}
		}
		// 触发选择框移动时效果！
		if (key != 0)
		{
			// Every non-zero key reaches this, including keys already handled as soft keys.
			onSelectionChanged(key);
		}
		// 更新覆盖精灵。
		for (int i = 0; i < this.overlays.size(); i++)
		{
			AnimationSprite as = (AnimationSprite) this.overlays.elementAt(i);
			as.setSpeed(lastKey);
		}
	}

	/**
	 * Empty hook. onLayout calls it with 18 or 19 for touch soft keys and with every non-zero key.
	 */
	public void onSelectionChanged(int lastKey)
	{

	}

	/**
	 * 绘制当前选中控件的附加内容
	 */
	public final boolean paintExtra(Graphics g)
	{
		// Looks the control up by selectedId, so it follows the stored id even when focused2
		// differs. Always returns true.
		Widget control = findControl(this.selectedId);
		if (control != null)
		{
			control.paintExtra(g);
		}
		return true;
	}

	/**
	 * 绘制组件选择提示箭头
	 * 
	 * @param g
	 */
	public final void drawIndicator(Graphics g)
	{
		Widget control = findControl(this.selectedId);
		if (control != null)
		{
			control.drawIndicator(g);
		}
	}

	/**
	 * 绘制内容，子类可重载该方法
	 * 
	 * @param g
	 */
	public void paintContent(Graphics g)
	{
		paint(g);
	}

	/**
	 * 绘制顺序： 侧边栏 皮肤 控件 焦点控件 标题
	 */
	public void paint(Graphics g)
	{
		// A screen whose getFocused is false paints nothing, its children included.
		if (!getFocused())
		{
			return;
		}
		super.paint(g);
		// 画侧边栏
		if (this.hasSideBars)
		{
			// 屏幕区域与边框间留出5像素的安全区。
			int offsetX = this.skin != null ? 5 : 0;
			int offsetY = this.skin != null ? 4 : 0;
			// The right sidebar image spans the bottom edge, its width reduced by twice offsetX.
			int py = this.height - sideBarRight.height - offsetY;
			FramedPanel.drawNineSlice(g,
					this.sideBarRight,
					this.left + offsetX,
					this.top + py,
					this.width - offsetX * 2,
					sideBarRight.height,
					7,
					sideBarRight.height);
			// 绘制左下角
			if (this.leftFrame != -1)
			{
				// The frame is clamped to the frames in the sideBarLeft strip and written back: a
				// 100-pixel strip of 25-pixel frames allows 0 to 3. -1 hides the corner.
				this.leftFrame = Util.clamp(0, this.leftFrame, this.sideBarLeft.image.getWidth()
						/ this.sideBarLeft.width - 1);
				this.sideBarLeft.drawRegion(g,
						this.leftFrame * this.sideBarLeft.width,
						0,
						this.sideBarLeft.width,
						this.sideBarLeft.height,
						this.left + 5 + offsetX,
						this.top + this.height - this.sideBarLeft.height - offsetY,
						0,
						0);
			}
			// 绘制右下角
			if (this.rightFrame != -1)
			{
				// The right corner uses the same sideBarLeft strip, with rightFrame picking the
				// frame.
				this.rightFrame = Util.clamp(0, this.rightFrame, this.sideBarLeft.image.getWidth()
						/ this.sideBarLeft.width - 1);
				this.sideBarLeft.drawRegion(g,
						this.rightFrame * this.sideBarLeft.width,
						0,
						this.sideBarLeft.width,
						this.sideBarLeft.height,
						this.left + this.width - this.sideBarLeft.width - 5 - offsetX,
						this.top + this.height - this.sideBarLeft.height - offsetY,
						0,
						0);
			}
		}
		// Skin types above 1, other than 5, are drawn under the children. Every other case calls
		// drawSkin last, over the children and the title: type 2 draws first, type 5 draws last.
		boolean skinDrawed = false;
		// 某些皮肤类型先绘制皮肤再绘制组件
		if (this.skin != null && this.skin.type > 1 && this.skin.type != 5)
		{
			super.drawSkin(g);
			skinDrawed = true;
		}
		// 开始绘制主内容
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget control = (Widget) this.controls.elementAt(i);
			if (control != null)
			{
				if (control.getFocused())
				{
					if (control.getEnabled())
					{
						control.paint(g);
					}
				}
			}
		}
		if (this.focused2 != null)
		{
			this.focused2.paintDebugOutline(g, this.pointerX, this.pointerY);
		}

		if (this.titleBgEnabled)
		{
			int offsetY = this.skin != null ? 4 : 0;

			// The clip covers only the title band while the background is drawn, and afterwards it
			// is set to 1000 by 1000 rather than back to the earlier clip.
			g.setClip(this.left, this.top, this.width, this.titleBg.height + offsetY);
			this.titleBg.drawAt(g, this.left + this.width / 2 - this.titleBg.width, this.top + offsetY);
			this.titleBg.drawFrame(g, 0, this.left + this.width / 2, this.top + offsetY, 2);
			g.setClip(0, 0, 1000, 1000);
			// The title is drawn twice at the same point: first outlined in 16777215, then with
			// palette 0 on top.
			Util.drawOutlinedText(g,
					this.title,
					this.left + this.width / 2,
					this.top + this.titleBg.height - 8 + offsetY,
					this.font2,
					16777215,
					0,
					33);
			this.font2.setPalette(0, false);
			this.font2.drawPaletted(g,
					this.title,
					this.left + this.width / 2,
					this.top + this.titleBg.height - 8 + offsetY,
					33);
		}
		// 其余情况在最后绘制皮肤。
		if (!skinDrawed)
		{
			super.drawSkin(g);
		}
	}

	/**
	 * Duplicates are ignored. paintOverlays draws overlays in insertion order.
	 */
	public final void addOverlay(AnimationSprite as)
	{
		if (!this.overlays.contains(as))
		{
			this.overlays.addElement(as);
		}
	}

	public final void removeOverlay(AnimationSprite as)
	{
		this.overlays.removeElement(as);
	}

	/**
	 * 向容器中插入控件，插在指定类型的控件之前，找不到时插在最前
	 * 
	 * @param index
	 *            插入点控件的类型
	 * @param control
	 */
	public final void insertControl(int index, Widget control)
	{
		// If no control has the given kind, idx stays 0 and the control goes before the soft-key
		// placeholders, so it is painted first and hit last. Unlike addControl, this does not
		// check for duplicates.
		int tag = index;
		int idx = 0;
		int count = this.controls.size();
		for (int i = 0; i < count; i++)
		{
			Widget temp = (Widget) this.controls.elementAt(i);
			if (temp != null && temp.getKind() == tag)
			{
				idx = i;
				break;
			}
		}
		this.controls.insertElementAt(control, idx);
		control.setOwner(this);
	}

	/**
	 * 将焦点控件活化时也要将子焦点控件活化
	 */
	protected final void setActive(boolean active)
	{
		super.setActive(active);
		if (this.focused2 != null)
		{
			this.focused2.setActive(active);
		}
	}

	public void releaseMemory()
	{
		System.gc();
		SpriteImage.clearShared();
		GameCanvas.resetInputs();
	}

	public final int getScreenIndex()
	{
		return this.screenIndex;
	}



	public static ScreenBase load(ScreenBase obj, ResourceReader reader)
	{
		if (obj == null)
		{
			System.out.println("ScreenBase newCtrl(ScreenBase cs, OFileReader fread)错误!!!");
			return null;
		}
		// Read order: widget data, selected kind, left and right soft-key kinds, screen index,
		// title, title background file, an unused string, left and right frames, then
		// title-background and sidebar flags.
		Widget.load(obj, reader);
		// If no control has that kind yet, only selectedId is kept, and loadResources resolves it
		// later.
		obj.setSelected(reader.readInt());
		obj.setLeftRightIds(reader.readInt(), reader.readInt());
		obj.screenIndex = reader.readInt();
		try
		{
			obj.title = reader.readString();
			String bgFile;
			// The string "null" means no background. Otherwise the extension is cut and uires/ is
			// prefixed, so bar.png loads uires/bar. A name without a dot makes substring throw;
			// the catch reports it and the later fields keep their values.
			if (!(bgFile = reader.readString()).equals("null"))
			{
				int ind=bgFile.lastIndexOf('.');
				obj.titleBg = null;
				obj.titleBg = SpriteImage.acquireUncounted("uires/" + bgFile.substring(0, ind));
			}
			reader.readString();
			obj.leftFrame = reader.readInt();
			obj.rightFrame = reader.readInt();
			obj.titleBgEnabled = reader.readInt() != 0;
			obj.hasSideBars = reader.readInt() != 0;
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Warnning:Read ScreenBase extends data error.");

		}
		obj.updateFont();
		return obj;
	}

	/**
	 * * 设置父子关系/服务关系
	 */
	public final void setParent(ScreenBase parent)
	{
		this.parent = parent;
	}

	public final ScreenBase getParent()
	{
		return this.parent;
	}

	public void onData(Object packet)
	{
	}

	/**
	 * Draw the animating overlay sprites above the Control.
	 */
	public final void paintOverlays(Graphics g)
	{
		for (int i = 0; i < this.overlays.size(); i++)
		{
			AnimationSprite as = (AnimationSprite) this.overlays.elementAt(i);
			as.paint(g);
		}
	}

	/**
	 * 上下平移该界面，自动同步其内部所有组件
	 * 
	 * @param deltaY
	 */
	protected final void shiftY(int deltaY)
	{
		// Only top moves, for the screen and the widgets directly in controls; left is unchanged.
		this.top += deltaY;
		int size = this.controls.size();
		for (int i = 0; i < size; i++)
		{
			Widget control = (Widget) this.controls.elementAt(i);
			if (control != null)
			{
				control.top += deltaY;
			}
		}
	}
	public final boolean isEnabled() {
		return enabled2;
	}

	/**
	 * 请求重绘：UiManager 在下一帧把界面重新画进后台缓冲
	 */
	public final void invalidate() {
		this.repaintPending = true;
	}

	public final boolean needsRepaint() {
		return this.repaintPending;
	}

	public final void markPainted() {
		this.repaintPending = false;
	}
	
	/**
	 * 触点是否在键区(左下)
	 * @param x
	 * @param y
	 * @return
	 */
	protected boolean isInNormalArea(int x, int y)
	{
		return Util.pointInRect(x, y, 0, GameConfig.screenWidth - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap) ;
	}
	/**
	 * 触点是否在键区(右下)
	 * @param x
	 * @param y
	 * @return
	 */
	protected boolean isInAltArea(int x, int y)
	{
		return Util.pointInRect(x, y, GameConfig.boardWidth - GameConfig.cellSize, GameConfig.screenWidth - GameConfig.cellGap, GameConfig.cellSize, GameConfig.cellGap) ;
		
	}
}
