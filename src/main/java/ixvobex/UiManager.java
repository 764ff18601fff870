/*
 * Manages the game's UI screens. A singleton builds screens from "ui/<code>.ui" resource files and
 * keeps one base screen in currentScreen plus a stack of overlay screens. It routes input, server
 * packets and data notifications to those screens, and it paints them through a back buffer taken
 * from the map renderer. Base screens come from openScreen and overlays such as message boxes and
 * dialogs come from createScreen, but in both cases the screen index read from the file decides
 * whether the result becomes the base or is pushed onto the stack. A separate static "waiting"
 * state shows a spinner until one of up to seven end codes arrives or a stopwatch times out. The
 * overlay stack and the message state are static and shared, while currentScreen, the back buffer
 * and the open counts belong to the instance.
 */
package ixvobex;

import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActionListener;
import unnamed.AmountScreen;
import unnamed.AnimationSprite;
import unnamed.RichTextList;
import unnamed.ConfirmWindow;
import unnamed.CountdownDialog;
import unnamed.CraftScreen;
import unnamed.GameConfig;
import unnamed.GameMap;
import unnamed.GemInlayPanel;
import unnamed.GuildListScreen;
import unnamed.IconTextItem;
import unnamed.Item;
import unnamed.ItemBagScreen;
import unnamed.ItemGrid;
import unnamed.ItemOfferScreen;
import unnamed.MailComposeScreen;
import unnamed.MailDetailScreen;
import unnamed.MailScreen;
import unnamed.MemberListScreen;
import unnamed.MessageBox;
import unnamed.MessageListPage;
import unnamed.NpcDialogScreen;
import unnamed.OptionList;
import unnamed.PacketReader;
import unnamed.PagedListScreen;
import unnamed.PartnerTrainScreen;
import unnamed.PlayerMenuPage;
import unnamed.PressKeyPage;
import unnamed.ProgressBar;
import unnamed.RankingPanel;
import unnamed.RefineScreen;
import unnamed.RegisterScreen;
import unnamed.ResourceReader;
import unnamed.AssignDialog;
import unnamed.RoleScreen;
import unnamed.RoleSelectScreen;
import unnamed.ScreenBase;
import unnamed.ScrollingTextBox;
import unnamed.SegmentedTabBar;
import unnamed.ServerListScreen;
import unnamed.ShopScreen;
import unnamed.SkillPanel;
import unnamed.PlayerSkillScreen;
import unnamed.SpriteImage;
import unnamed.Sprite;
import unnamed.Stopwatch;
import unnamed.TabScreen;
import unnamed.TaskDetailScreen;
import unnamed.TaskScreen;
import unnamed.TaskListScreen;
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.PageLabel;
import unnamed.RichText;
import unnamed.ToggleScreen;
import unnamed.Util;
import unnamed.WarehouseWindow;
import unnamed.WarningLog;
import unnamed.WelcomeScreen;
import unnamed.FramedPanel;
import unnamed.GuildScreen;
import unnamed.TreasureScreen;
import unnamed.ActionMenu;
import unnamed.ShopPage;
import unnamed.PartnerAndRankingScreen;
import unnamed.GuildMemberScreen;
import unnamed.FriendListPage;
import unnamed.NearbyPlayersPage;
import unnamed.NetSettingsScreen;
import unnamed.LoadingScreen;
import unnamed.MapNpcScreen;
import unnamed.ExitScreen;
import unnamed.AnnouncementPage;
import unnamed.ChatMenuScreen;
import unnamed.InventoryScreen;
import unnamed.LoginScreen;
import unnamed.NameDialog;
import unnamed.EquipListener;
import unnamed.Widget;
import unnamed.TextPanel;
import unnamed.MainMenu;
import unnamed.ItemPickScreen;
import unnamed.FriendListScreen;

/**
 * Doubles as a registry of screen factories keyed by numeric UI code, so adding a screen means
 * adding a case in openScreen or createScreen and shipping a matching "ui/NN.ui" file.
 */
public final class UiManager implements EquipListener {
	private static UiManager instance;

	/**
	 * Creates the instance on the first call with no locking. The constructor loads the spinner
	 * sprite, so the first call must come when UI resources can be read.
	 */
	public static UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}
		return instance;
	}
	/**
	 * 最近访问的UI列表
	 */
	private static Stack recentScreenIds = new Stack();
	/**
	 * 当前的叠加显示的界面堆栈
	 */
	private static Stack screenStack = new Stack();
	/**
	 * 全程界面
	 */
	private ScreenBase currentScreen;
	/**
	 * 消息头
	 */
	private static short[] messageCodes = new short[7];
	/**
	 * 消息头的数目
	 */
	private static int messageCount = 0;
	/**
	 * 是否正在显示消息
	 */
	private static boolean messageActive;
	/**
	 * 计时器
	 */
	private static Stopwatch messageTimer = new Stopwatch();
	/**
	 * 旋转的菊花图标
	 */
	private AnimationSprite waitingIcon = null;
	/**
	 * 测试渲染时Overlay
	 */
	public static boolean debugMode = false;
	/**
	 * Stays null until the first paintAll, which takes the map renderer's buffer image. Until then
	 * refreshScreen finds no graphics and does nothing.
	 */
	private Image backBuffer;
	/**
	 * Graphics of backBuffer. Cached screen content and the redrawn game scene are drawn here
	 * before being copied to the real screen.
	 */
	private Graphics backGraphics;
	/**
	 * 各个UI的打开次数
	 */
	private Hashtable screenCounts = new Hashtable();

	/**
	 * Sets up the spinner that paintAll shows while a message is active.
	 */
	public UiManager() {
		this.waitingIcon = AnimationSprite.createOnce("uires/waitting", -1, -1);
		// The x position is half of GameConfig.boardWidth and the y position is half of
		// GameConfig.screenWidth. The debug overlay in refreshScreen uses the same two values as
		// its fill width and height.
		this.waitingIcon.setPosition(GameConfig.boardWidth / 2,
				GameConfig.screenWidth / 2);
		// Writes a static default, so every OptionList created after the first getInstance uses an
		// item height of 22.
		OptionList.defaultItemHeight = 22;
	}
	/**
	 * 创建并显示UI
	 * @param what
	 * @return
	 */
	public final ScreenBase createScreen(int what) {
		// Pending input is cleared before any new overlay exists, so the new screen starts with no
		// held keys.
		GameCanvas.resetInputs();
		ScreenBase screen = null;
		ScreenBase toReturn = null;
		// Only codes 5, 7, 8, 9, 67 and 68 produce a screen, and any other code returns null. Code
		// 5 reuses the PagedListScreen singleton, while the other codes build a new object.
		// Callers cast the result to a concrete type without a null check.
		switch (what) {
		case 5:
			screen = PagedListScreen.getInstance();
			break;
		case 7:// 创建消息框
			screen = new MessageBox();
			break;
		case 8:// 创建对话框
			screen = new CountdownDialog();
			break;
		case 9:// 创建数量OverLay
			screen = new AmountScreen();
			break;
		case 67:
			screen = new PressKeyPage();
			break;
		case 68:
			screen = new TextPanel();
			break;
		}
		if (screen != null) {
			// Resources are loaded only when the layout file yielded a screen. A file without a
			// header record leaves toReturn null.
			if ((toReturn = loadScreenByCode(screen, what)) != null) {
				toReturn.loadResources();
			}
		}
		return toReturn;
	}

	/**
	 * Unlike openScreen, the layout is named by a raw string. currentScreen is set here regardless
	 * of the index read from the file, so a screen whose file marks it as an overlay is both
	 * pushed on the stack and made current.
	 */
	public final void showScreen(ScreenBase screen, String uiCode) {
		loadUi(screen, uiCode);
		screen.loadResources();
		this.currentScreen = screen;
	}

	/**
	 * Works like loadScreenByCode but takes the file name as a string and never records the screen
	 * in recentScreenIds. It returns null if the file has no header record or the header fails to
	 * load, and it throws if the file cannot be opened.
	 */
	public final ScreenBase loadUi(ScreenBase s, String x) {
		ScreenBase screen = null;
		// Ui的路径
		String fileName = new StringBuffer().append("ui/").append(x).append(
				".ui").toString();
		ResourceReader resReader = null;
		// 没有找到Ui文件
		try {
			// Any failure to open the file becomes a RuntimeException that carries the path, so a
			// missing layout stops the caller instead of returning null.
			resReader = new ResourceReader(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new StringBuffer().append(
					"UI文件没有找到:").append(fileName).toString());
		}
		// The first record is the screen header, and every following record describes one control.
		if (resReader.skipToNextRecord()) {
			try {
				// ScreenBase.load fills s from the header. An index of 0 makes it the base screen,
				// 1 pushes it as an overlay, and any other value does neither, although the screen
				// is still returned.
				screen = ScreenBase.load(s, resReader);
				if (screen.getScreenIndex() == 0) {
					currentScreen = null;
					currentScreen = screen;
				} else if (screen.getScreenIndex() == 1) {
					screenStack.push(screen);
				}
			} catch (Exception e) {
				e.printStackTrace();
				e.printStackTrace();
			}
			if (screen == null) {
				return null;
			}
			// Controls are added in file order, which also sets their order inside the screen.
			while (resReader.skipToNextRecord()) {
				readUiElement(screen, resReader);
			}
			resReader.close();
			return screen;
		}
		return null;
	}
	/**
	 * 加载Ui数据
	 * 
	 * @param s
	 * @param screenCode
	 * @return
	 */
	private ScreenBase loadScreenByCode(ScreenBase s, int screenCode) {
		ScreenBase screen = null;
		// The numeric code becomes the file name through a two-digit Util.padNumberString, giving
		// "ui/<padded code>.ui".
		String c_code = Util.padNumberString(String.valueOf(screenCode), 2);
		String fileName = new StringBuffer().append("ui/").append(c_code)
				.append(".ui").toString();
		ResourceReader resReader = null;
		// 没有找到Ui文件
		try {
			resReader = new ResourceReader(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(new StringBuffer().append(
					"UI文件没有找到:").append(fileName).toString());
		}
		if (resReader.skipToNextRecord()) {
			try {
				screen = ScreenBase.load(s, resReader);
				if (screen.getScreenIndex() == 0) {
					currentScreen = null;
					currentScreen = screen;
					// Only base screens opened by numeric code are recorded. The list keeps the
					// five most recent codes: a sixth push makes the size 6, which is more than 5,
					// so the oldest entry at index 0 is removed.
					recentScreenIds.push(new Integer(screenCode));
					if (recentScreenIds.size() > 5) {
						recentScreenIds.removeElementAt(0);
					}
				} else if (screen.getScreenIndex() == 1) {
					screenStack.push(screen);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (screen == null) {
				return null;
			}
			while (resReader.skipToNextRecord()) {
				readUiElement(screen, resReader);
			}
			resReader.close();
			return screen;
		}
		return null;
	}
	/**
	 * 读取UI组件元素
	 * 
	 * @param screen
	 * @param reader
	 */
	private static void readUiElement(ScreenBase screen, ResourceReader reader) {
		// 读取Ui的组件编号
		int controlCode = reader.readInt();
		// 组件类型总是byte
		byte controlType = (byte) reader.readInt();
		// Each record starts with an int control code, then an int narrowed to a byte type, then
		// data specific to that type. The switch picks a factory by type. Types 9 and 17, and any
		// type not listed, add no control.
		Widget screenElement = null;
		switch (controlType) {
		case 2:// 文本项
		{
			screenElement = IconTextItem.readFrom(controlCode, controlType,
					reader);
			break;
		}
		case 3:// 文本项
		{
			screenElement = TextItem.create(controlCode, controlType, reader);
			break;
		}
		case 4:// 选项列表
		{
			screenElement = OptionList.create(controlCode, controlType, reader);
			break;
		}
		case 5:// 背景图
		{
			// Type 5 is built inline. It reads the common widget fields, then a sprite name, a
			// child sprite id, a frame, and X and Y tile modes, in that order.
			FramedPanel wiTiledImage = new FramedPanel(-1);
			Widget.load(wiTiledImage, controlCode, controlType, reader);
			String spriteName = reader.readString();
			int childSpriteId = reader.readInt();
			// A ".bsprite" name loads an animated Sprite from "uires/" with the extension removed.
			// Any other name loads a static image, with the extension removed only if there is
			// one; for example "frame.png" becomes "uires/frame" and a name without a dot is used
			// unchanged.
			if (spriteName.endsWith(".bsprite")) {
				int index = spriteName.lastIndexOf('.');
				spriteName = spriteName.substring(0, index);
				wiTiledImage.animation = Sprite.load(new StringBuffer()
						.append("uires/").append(spriteName).toString(), 1);
			} else {
				int index = spriteName.lastIndexOf('.');
				if (index != -1) {
					spriteName = spriteName.substring(0, index);
				}
				wiTiledImage.image = SpriteImage.acquireUncounted(new StringBuffer().append(
						"uires/").append(spriteName).toString());
			}
			// An id of 10000 or more carries the draw mode in its last decimal digit and forces
			// frame index 0; for example 10003 gives drawMode 3 and frameIndex 0. A smaller id is
			// the frame index itself with drawMode 0; for example 7 gives frameIndex 7.
			wiTiledImage.drawMode = (byte) (childSpriteId >= 10000 ? childSpriteId % 10
					: 0);
			wiTiledImage.frameIndex = childSpriteId >= 10000 ? 0 : childSpriteId;
			wiTiledImage.frame = Util.remapIndex(reader.readInt());
			wiTiledImage.tileXMode = (byte) reader.readInt();
			wiTiledImage.tileYMode = (byte) reader.readInt();
			// Called only after all of the panel's fields have been read.
			wiTiledImage.updateFont();
			screenElement = wiTiledImage;
			break;
		}
		case 6: {// 文本框
			screenElement = PageLabel.create(controlCode, controlType, reader);
			break;
		}
		case 7: {
			screenElement = TextInputField.fromStream(controlCode, controlType,
					reader);
			break;
		}
		case 8: {
			screenElement = ProgressBar.load(controlCode, controlType, reader);
			break;
		}
		case 9: {
			break;
		}
		case 11: {
			// Type 11 sets flag 4 only when the marker read is exactly 1, and any other value
			// clears it. The trailing string is passed to addItemsSplit as the list's initial
			// content.
			RichTextList log = new RichTextList(0, 0, 4, -1);
			Widget.load(log, controlCode, controlType, reader);
			int scrollMarker = reader.readInt();
			if (scrollMarker == 1) {
				log.setFlag(4, true);
			} else {
				log.setFlag(4, false);
			}
			log.updateFont();
			log.addItemsSplit(reader.readString());
			screenElement = log;
			break;
		}
		case 12: {// 获得物品的网格组件
			screenElement = ItemGrid
					.create(controlCode, controlType, reader);
			break;
		}
		case 16: {
			screenElement = ScrollingTextBox.create(controlCode,
					controlType, reader);
			break;
		}
		case 17: {
			break;
		}
		case 18: {
			screenElement = SegmentedTabBar.create(controlCode, controlType,
					reader);
			break;
		}
		}
		// Types that build nothing are skipped here, so the screen never receives a null control.
		if (screenElement != null) {
			screen.addControl(screenElement);
		}
	}
	/**
	 * 清除提示信息
	 */
	public static void clearMessage() {
		// Because messageActive is already false at this point, the hasActiveScreen check below
		// looks only at the screens. When no screen is open, the map is flagged for redraw so the
		// frame behind the spinner gets repainted.
		messageActive = false;
		messageTimer.reset();
		messageCount = 0;
		if (!getInstance().hasActiveScreen()) {
			GameMap.getInstance().renderer.needsRedraw = true;
		}
	}
	/**
	 * 显示一个提示信息
	 * 
	 * @param x
	 * @param messageCode
	 */
	public static void showMessage(String x, short messageCode) {
		// Replaces any earlier end codes with this single one, because messageCount is reset to 1.
		// The refresh then repaints the scene before the spinner starts.
		messageActive = true;
		messageTimer.start();
		messageCount = 1;
		messageCodes[0] = messageCode;
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 显示一个提示信息，可指定多个结束消息头
	 */
	public static void showMessages(String msg, short aMessageCodes[]) {
		// At most 7 codes fit in messageCodes, and a longer array makes System.arraycopy throw
		// after messageActive has already been set.
		messageActive = true;
		messageTimer.start();
		messageCount = aMessageCodes.length;
		WarningLog.warnIf(messageCount <= 7, "最多设置5个结束消息头");
		System.arraycopy(aMessageCodes, 0, messageCodes, 0, messageCount);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 检测信息是否正在显示
	 * 
	 * @return
	 */
	public static boolean isMessageShowing() {
		return messageActive;
	}
	/**
	 * 检测 消息是否超时
	 */
	public static void checkMessageTimeout() {
		// Must be polled by the game loop. The message clears only once the started timer's
		// elapsed value exceeds GameConfig.maxTime, in the units Stopwatch uses.
		if (messageTimer.isStarted()) {
			if (messageTimer.getElapsed() > GameConfig.maxTime) {
				clearMessage();
			}
		}
	}
	/**
	 * 处理事件
	 */
	public final void handleEvent(int condition, int x, int y, int motionType,
			int detail) {
		// Widgets read the frame counter through Widget.tick while they handle the event.
		Widget.tick = GameCanvas.frameCounter;
		try {
			// While any overlay exists, only the top overlay receives the event and the base
			// screen gets nothing. Exceptions are printed and swallowed, so a failing screen does
			// not break the caller's loop.
			if (!screenStack.empty()) {
				ScreenBase topScreen = (ScreenBase) screenStack.peek();
				if (topScreen != null) {
					topScreen.onLayout(condition, x, y, motionType, detail);
				}
			} else if (currentScreen != null) {
				currentScreen.onLayout(condition, x, y, motionType, detail);
			}
		} catch (final Exception err) {
			err.printStackTrace();
		}
	}
	/**
	 * 绘制主屏幕
	 */
	public final void paintAll(Graphics graphics) {
		// The first paint ties backGraphics to the map renderer's buffer, and later calls reuse
		// it.
		if (backGraphics == null) {
			backBuffer = GameMap.getInstance().renderer.buffer;
			backGraphics = backBuffer.getGraphics();
		}
		ScreenBase screen = null;
		// 获取当前的主要UI界面
		if (!screenStack.empty()) {
			screen = (ScreenBase) screenStack.peek();
		}
		// With no overlay, painting falls to paintBackground, which handles the base screen alone.
		if (screen == null) {
			paintBackground(graphics);
		} else {
			// A titleVisible overlay is treated as cached. The base decorations and the overlay
			// content are drawn into the back buffer only when the overlay reports needsRepaint,
			// and every frame just copies the buffer. Otherwise the buffer is copied first and the
			// base decorations and overlay content are drawn straight to the screen every frame.
			if (screen.titleVisible) {
				// 判断是否需要重绘
				if (screen.needsRepaint()) {
					if (this.currentScreen != null) {
						this.currentScreen
								.paintOverlays(this.backGraphics);
						this.currentScreen.paintExtra(this.backGraphics);
						if (this.currentScreen.scrollable) {
							this.currentScreen.drawIndicator(backGraphics);
						}
					}
					// Marked before painting, so a repaint requested while paintContent runs is
					// kept for the next frame.
					screen.markPainted();
					screen.paintContent(backGraphics);
				}
				graphics.drawImage(backBuffer, 0, 0, 0);
			} else {
				graphics.drawImage(backBuffer, 0, 0, 0);
				if (this.currentScreen != null) {
					this.currentScreen.paintOverlays(graphics);
					this.currentScreen.paintExtra(graphics);
					if (this.currentScreen.scrollable) {
						this.currentScreen.drawIndicator(graphics);
					}
				}
				screen.paintContent(graphics);
			}
			// Overlay decorations and the scroll indicator are drawn directly on every frame in
			// both branches.
			screen.paintOverlays(graphics);
			screen.paintExtra(graphics);
			if (screen.scrollable) {
				screen
						.drawIndicator(graphics);
			}
		}
		// The spinner is drawn while a message is active, except when the base screen's kind is
		// 6400.
		if (currentScreen == null
				|| currentScreen.getKind() != 6400) {
			if (UiManager.isMessageShowing()) {
				waitingIcon.setSpeed(GameCanvas.frameDeltaMs);
				waitingIcon.paint(graphics);
			}
		}
	}

	public final ScreenBase getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Returns null when there are no overlays, so callers must check.
	 */
	public static ScreenBase getTopScreen() {
		if (!screenStack.isEmpty()) {
			return (ScreenBase) screenStack.peek();
		}
		return null;
	}

	/**
	 * Swaps the base screen without releasing the previous one and without touching the overlay
	 * stack.
	 */
	public final void setScreen(ScreenBase screen, boolean isLoadResuorce) {
		this.currentScreen = screen;
		if (isLoadResuorce) {
			screen.loadResources();
		}
		screen.invalidate();
	}

	/**
	 * Releases the current screen and returns to its parent. With no parent, openScreen(-1) clears
	 * the base and leaves only the map. Unlike goBackAndRefresh, the parent is not invalidated
	 * here.
	 */
	public final void goBack() {
		GameMap.getInstance().renderer.needsRedraw = true;
		if ((currentScreen != null)
				&& (currentScreen.getParent() != null)) {
			currentScreen.releaseMemory();
			currentScreen = currentScreen.getParent();
		} else {
			openScreen(-1);
		}
	}

	/**
	 * Same as goBack, but the parent is invalidated so that it repaints fully.
	 */
	public final void goBackAndRefresh() {
		GameMap.getInstance().renderer.needsRedraw = true;
		if ((currentScreen != null)
				&& (currentScreen.getParent() != null)) {
			currentScreen.releaseMemory();
			currentScreen = currentScreen.getParent();
			currentScreen.invalidate();
		} else {
			this.openScreen(-1);
		}
	}

	/**
	 * Releases the top overlay and invalidates the base screen beneath it, and the map is flagged
	 * for redraw too. An empty stack makes this a no-op.
	 */
	public final void popScreen() {
		if (!screenStack.empty()) {
			ScreenBase screen = (ScreenBase) screenStack.pop();
			if (screen != null) {
				screen.releaseMemory();
				if (currentScreen != null) {
					currentScreen.invalidate();
				}
			}
			GameMap.getInstance().renderer.needsRedraw = true;
		}
	}
	/**
	 * 
	 * @param messageCode
	 */
	public static void onMessageCode(short messageCode) {
		// Called with each incoming message code. The first match among the stored end codes
		// clears the message; for example, with codes {10, 20} an arriving 20 clears it and an
		// arriving 30 does nothing.
		if (messageActive) {
			for (int i = 0; i < messageCount; i++) {
				if (messageCodes[i] == messageCode) {
					clearMessage();
					break;
				}
			}
		}
	}
	/**
	 * 
	 * @param model
	 * @param v
	 */
	public static void showPagedList(RichText model, ScreenBase v) {
		// createScreen(5) returns the shared PagedListScreen, and v is passed along to it.
		PagedListScreen pagedList = (PagedListScreen) UiManager.getInstance()
				.createScreen(5);
		pagedList.show(model, v);
	}
	/**
	 * 显示错误提示窗口
	 * 
	 * @param message
	 */
	public static void showError(String message) {
		// While the game is not loading, every error is shown. During loading, only messages that
		// start with one of four prefixes, about the server being unreachable or unresponsive, a
		// duplicate login or the system not responding, are shown, and the rest are dropped.
		if (!GameCanvas.getInstance().isLoading()) {
			((MessageBox) UiManager.getInstance().createScreen(7)).setMessage(message);
			UiManager.getInstance().refreshScreen();
		} else if (message.startsWith("服务器无法连接")
				|| message.startsWith("服务器无响应") || message.startsWith("重复登录")
				|| message.startsWith("系统无响应")) {
			((MessageBox) UiManager.getInstance().createScreen(7)).setMessage(message);
			UiManager.getInstance().refreshScreen();
		}
	}
	/**
	 * 显示确认返回的对话框
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param okCommand
	 * @param cancelCommand
	 * @return
	 */
	public static CountdownDialog showConfirm(ActionListener target,
			String title, String body, byte okCommand, byte cancelCommand) {
		// The only dialog helper that returns the dialog, so the caller can keep working with it.
		CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		dialog
				.open(target, title, body, okCommand,
						cancelCommand);
		UiManager.getInstance().refreshScreen();
		return dialog;
	}
	/**
	 * 显示对话框
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param flag
	 */
	public final void showConfirm(ActionListener target, String title,
			String body, byte flag) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// The cancel command is fixed at 4.
		dialog.open(target, title, body, flag, (byte) 4);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param target
	 * @param title
	 * @param body
	 */
	public final void showDialog(ActionListener target, String title,
			String body) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// Uses the fixed commands 3 and 4. The three-argument showConfirm delegates here.
		dialog.open(target, title, body, (byte) 3,
				(byte) 4);
		UiManager.getInstance().refreshScreen();
	}

	public final void showConfirm(ActionListener target, String title,
			String body) {
		showDialog(target, title, body);
	}
	/**
	 * 显示对话框
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param grayMode
	 */
	public final void showDialogWithMode(ActionListener target, String title,
			String body, int grayMode) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// The soft key call happens before open.
		dialog.triggerSoftKey(grayMode);
		dialog.open(target, title, body, (byte) 3,
				(byte) 4);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param okLabel
	 * @param cancelLabel
	 * @param grayMode
	 * @param okFlag
	 * @param cancelFlag
	 */
	public final void showDialogWithLabels(ActionListener target,
										   String title, String body, String okLabel, String cancelLabel,
										   int grayMode, int okFlag, int cancelFlag)
	{
		final CountdownDialog dialog = (CountdownDialog) UiManager.getInstance().createScreen(8);
		// Passes true in the tenth slot, together with the caller's gray mode and both flags.
		dialog
				.openWithLabels(target, title, body, (byte) 3,
								(byte) 4, okLabel, cancelLabel,
								grayMode, okFlag, true, cancelFlag);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param okLabel
	 * @param cancelLabel
	 * @param grayMode
	 * @param okFlag
	 * @param cancelFlag
	 */
	public final void showDialogAndFinish(ActionListener target,
										  String title, String body, String okLabel, String cancelLabel,
										  int grayMode, int okFlag, int cancelFlag) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// Passes 0 for both flag slots and calls finish right after open, before the refresh.
		dialog
				.openWithLabels(target, title, body, (byte) 3,
								(byte) 4, okLabel, cancelLabel,
								grayMode, 0, true, 0);
		dialog.finish();
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param callback
	 * @param title
	 * @param body
	 * @param mode
	 * @param optionalText
	 * @param cancelText
	 * @param shortcutToggleMode
	 * @param leftKeyLabel
	 * @param pressAnyKeyMode
	 */
	public final void showDialogWithOptions(ActionListener callback,
											String title, String body, byte mode, String optionalText,
											String cancelText, int shortcutToggleMode, int leftKeyLabel,
											int pressAnyKeyMode) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// The gray mode, ok flag, boolean and last flag slots are fixed at -1, 0, true and 2.
		dialog.openWithLabels(callback, title, body, mode,
				(byte) 4, optionalText, cancelText, -1, 0,
				true, 2);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param mode
	 * @param optionalText
	 * @param cancelText
	 * @param shortcutToggleMode
	 * @param leftKeyLabel
	 */
	public final void showDialogWithOptionsAlt(ActionListener target,
											   String title, String body, byte mode, String optionalText,
											   String cancelText, int shortcutToggleMode, int leftKeyLabel) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// Differs from showDialogWithOptions only in the fixed slots, which are 0, 1, false and 2
		// here.
		dialog.openWithLabels(target, title, body, mode,
				(byte) 4, optionalText, cancelText, 0, 1,
				false, 2);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param target
	 * @param title
	 * @param body
	 * @param mode
	 * @param pressAnyKeyMode
	 * @param optionalText
	 * @param cancelText
	 * @param shortcutToggleMode
	 * @param leftKeyLabel
	 * @param val8
	 */
	public final void showDialogFull(ActionListener target, String title,
									 String body, byte mode, byte pressAnyKeyMode, String optionalText,
									 String cancelText, int shortcutToggleMode, int leftKeyLabel, int val8) {
		final CountdownDialog dialog = (CountdownDialog) UiManager
				.getInstance().createScreen(8);
		// The gray mode slot is fixed at -1, while leftKeyLabel and val8 are taken from the
		// caller.
		dialog.openWithLabels(target, title, body, mode, pressAnyKeyMode,
				optionalText, cancelText, -1, leftKeyLabel, true, val8);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param callback
	 * @param title
	 * @param label
	 * @param maxAllowed
	 * @param leftKeyLabel
	 */
	public final void showInput(ActionListener callback, String title,
								 String label, int maxAllowed, int leftKeyLabel) {
		AmountScreen screen = (AmountScreen) UiManager.getInstance().createScreen(9);
		// setup uses the mode values 2 and 2 and -1 in the third slot, together with the label and
		// maximum passed in.
		screen.setup(callback, title, 2, 2, -1, label, maxAllowed, leftKeyLabel);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param callback
	 * @param title
	 * @param defaultChoiceIndex
	 * @param shortcutToggleMode
	 * @param leftKeyLabel
	 */
	public final void showInputBox(ActionListener callback,
										  String title, int defaultChoiceIndex, int shortcutToggleMode,
										  int leftKeyLabel) {
		AmountScreen screen = (AmountScreen) UiManager.getInstance()
				.createScreen(9);
		// Mode 1, with an empty label and -1 for the maximum and the last slot.
		screen.setup(callback, title, 1, shortcutToggleMode,
				leftKeyLabel, "", -1, -1);
		UiManager.getInstance().refreshScreen();
	}
	/**
	 * 
	 * @param callback
	 * @param choiceCodes
	 * @param choiceLabels
	 */
	public final ScreenBase showNpcOptions(ActionListener callback,
										   int[] choiceCodes, String[] choiceLabels) {
		// Refreshes first, so the scene behind the panel is drawn into the back buffer. The layout
		// is named "15", so it is loaded by name and not recorded in recentScreenIds, and its file
		// index decides whether it becomes the base or an overlay. Any running guide is stopped.
		refreshScreen();
		NpcDialogScreen panel = new NpcDialogScreen();
		loadUi(panel, "15");
		panel.loadResources();
		panel.showOptions(choiceCodes, choiceLabels);
		GameCanvas.getInstance().stopGuide();
		return panel;
	}
	/**
	 * 处理数据
	 * 
	 * @param i
	 */
	public final void notifyScreens(Object i) {
		// The base screen receives the data before the top overlay, and both are invalidated.
		// Lower overlays receive nothing.
		if (currentScreen != null) {
			currentScreen.onData(i);
			currentScreen.invalidate();
		}
		ScreenBase overlay = getTopScreen();
		if (overlay != null) {
			overlay.onData(i);
			overlay.invalidate();
		}
	}

	public final void onData(Object source) { notifyScreens(source); }

	/**
	 * The result depends only on the base screen's kind being 5100.
	 */
	public final boolean isAtLevelCap(int level) {
		boolean isAtLevelCap = false;
		if ((currentScreen != null)
				&& (currentScreen.getKind() == 51 * 100)) {
			isAtLevelCap = true;
		}
		return isAtLevelCap;
	}
	/**
	 * 消息处理包
	 * 
	 * @param amp
	 * @return
	 */
	public final boolean dispatchAction(PacketReader amp) {
		// Only the base screen sees packets, never an overlay. A handled packet invalidates the
		// base, and the method returns false when no base exists.
		boolean messageHandled = false;
		if (currentScreen != null) {
			boolean resultHandled = false;
			if (currentScreen != null) {
				// 分析消息包
				resultHandled = currentScreen
						.handleMessage(amp);
				if (resultHandled) {
					if (currentScreen != null) {
						currentScreen.invalidate();
					}
				}
			}
			messageHandled = resultHandled;
		}
		return messageHandled;
	}
	/**
	 * 移除指定的UI
	 * 
	 * @param ui
	 */
	public final void removeScreen(ScreenBase ui) {
		// Removes the given overlay from anywhere in the stack, not just from the top. If the base
		// is an NpcDialogScreen, it is dropped as well, whichever screen was removed. A disabled
		// base triggers a refresh of the scene behind it.
		GameMap.getInstance().renderer.needsRedraw = true;
		if (ui != null) {
			screenStack.removeElement(ui);
			ui.releaseMemory();
			if (currentScreen instanceof NpcDialogScreen) {
				currentScreen = null;
			}
			if (currentScreen != null) {
				currentScreen.invalidate();
				if (!currentScreen.isEnabled()) {
					UiManager.getInstance().refreshScreen();
				}
			}
		}
	}
	/**
	 * 清空所有的UI界面
	 */
	public final void clearScreens() {
		// Drops every overlay without calling releaseMemory, unlike popScreen and removeScreen.
		screenStack.removeAllElements();
		if (currentScreen != null) {
			currentScreen.invalidate();
		}
	}
	/**
	 * 
	 * @param b
	 * @return
	 */
	public static boolean isNegativeByte(byte b) {
		// A byte's range starts at -128, so this returns true exactly for -128 to -1.
		if ((-128 <= b) && (b < 0)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * 一级反转
	 * 
	 * @param b
	 * @return
	 */
	public static byte bitwiseNot(byte b) {
		// -1 - b equals ~b in two's complement; for example, 5 becomes -6 and -128 becomes 127.
		return (byte) (-1 - b);
	}
	/**
	 * 刷新当前界面
	 */
	public static void refreshScreen() {
		// Acts only when there is no base screen or the base is disabled, and only after paintAll
		// has created backGraphics. It redraws the game scene into the back buffer, holding the
		// map's loaded flag false during drawGame, and then repaints any base screen through
		// paintBackground.
		ScreenBase currentScreen = UiManager.getInstance()
				.getCurrentScreen();
		if (((currentScreen == null) || (!currentScreen.isEnabled()))) {
			Graphics g = UiManager.getInstance().backGraphics;
			if (g != null) {
				GameMap.getInstance().loaded = false;
				GameCanvas.getInstance().drawGame(g);
				GameMap.getInstance().loaded = true;
				if (debugMode) {
					// In debugMode, a blank overlay is tiled over the redrawn scene.
					SpriteImage overLay = SpriteImage.createBlankOverlay(5, 0);
					overLay.tileFill(g, GameConfig.boardWidth,
							GameConfig.screenWidth, 0, 0);
				}
				if (currentScreen != null) {
					UiManager.getInstance().getCurrentScreen().invalidate();
					UiManager.getInstance().paintBackground(g);
				}
			}
		}
	}

	public final ScreenBase openScreen(int uiCode) {
		// Clears input and releases the old base screen before anything else. Code -1 stops there,
		// returning to the map with null.
		GameCanvas.resetInputs();
		// 释放当前界面
		if (currentScreen != null) {
			currentScreen.releaseMemory();
			currentScreen = null;
		}
		if (uiCode == -1) {
			GameMap coreMap = GameMap.getInstance();
			coreMap.renderer.needsRedraw = true;
			return null;
		}
		// Counts opens per code; for example, the third open of code 11 stores 3.
		Integer totalOpens = (Integer) screenCounts.get(new Integer(uiCode));
		if (totalOpens == null) {
			totalOpens = new Integer(1);
		} else {
			totalOpens = new Integer(totalOpens.intValue() + 1);
		}
		screenCounts.put(new Integer(uiCode), totalOpens);
		ScreenBase currentScreen = null;
		String codeStr = Util.padNumberString(String.valueOf(uiCode), 2);
		switch (uiCode) {
		case 1:
			currentScreen = new MainMenu();
			break;
		case 2:
			currentScreen = new RegisterScreen();
			break;
		// Code 3 reuses the RoleScreen singleton, sets it as current directly and skips showScreen
		// below, so no layout file is read for it.
		case 3:
			currentScreen = RoleScreen.getInstance();
			this.currentScreen = currentScreen;
			break;
		case 4:
			currentScreen = new RoleSelectScreen();
			break;
		case 10:
			currentScreen = new ServerListScreen();
			break;
		case 11:
			currentScreen = new ItemBagScreen();
			break;
		case 12:
			currentScreen = new CraftScreen();
			break;
		case 13:
			currentScreen = new GemInlayPanel();
			break;
		case 14:
			currentScreen = new RefineScreen();
			break;
		case 16:
			currentScreen = new InventoryScreen();
			break;
		case 17:
			currentScreen = new ConfirmWindow();
			break;
		case 18:
			currentScreen = new PlayerSkillScreen();
			break;
		case 19:
			currentScreen = new ChatMenuScreen();
			break;
		case 20:
			currentScreen = new ItemPickScreen();
			break;
		case 21:
			currentScreen = new TaskListScreen();
			break;
		case 22:
			currentScreen = new TaskDetailScreen();
			break;
		case 23:
			currentScreen = new AssignDialog();
			break;
		case 24:
			currentScreen = new LoginScreen();
			break;
		case 25:
			currentScreen = new ToggleScreen();
			break;
		case 26:
			currentScreen = new PartnerTrainScreen();
			break;
		case 27:
			currentScreen = new FriendListScreen();
			break;
		case 28:
			currentScreen = new MailScreen();
			break;
		case 29:
			currentScreen = new MailDetailScreen();
			break;
		case 30:
			currentScreen = new ItemOfferScreen();
			break;
		case 31:
			currentScreen = new MailComposeScreen();
			break;
		case 32:
			currentScreen = new TabScreen();
			break;
		case 33:
			currentScreen = new NameDialog();
			break;
		case 34:
			currentScreen = new PlayerMenuPage();
			break;
		case 35:
			currentScreen = new RankingPanel();
			break;
		case 36:
			currentScreen = new AnnouncementPage();
			break;
		case 51:
			currentScreen = new TreasureScreen();
			break;
		case 52:
			currentScreen = new ShopScreen();
			break;
		case 53:
			currentScreen = new MessageListPage();
			break;
		case 54:
			currentScreen = new MemberListScreen();
			break;
		case 55:
			currentScreen = new NetSettingsScreen();
			break;
		case 57:
			currentScreen = new GuildListScreen();
			break;
		case 58:
			currentScreen = new GuildMemberScreen();
			break;
		case 59:
			currentScreen = new GuildScreen();
			break;
		case 60:
			currentScreen = new FriendListPage();
			break;
		case 61:
			currentScreen = new ActionMenu();
			break;
		case 62:
			currentScreen = new ShopPage();
			break;
		case 64:
			currentScreen = new LoadingScreen();
			break;
		case 65:
			currentScreen = new MapNpcScreen();
			break;
		case 66:
			currentScreen = new NearbyPlayersPage();
			break;
		case 69:
			currentScreen = new PartnerAndRankingScreen();
			break;
		case 70:
			currentScreen = new WarehouseWindow();
			break;
		case 71:
			currentScreen = new WelcomeScreen();
			break;
		case 72:
			currentScreen = new TaskScreen();
			break;
		case 79:
			currentScreen = new SkillPanel();
			break;
		case 80:
			currentScreen = new ExitScreen();
			break;
		default:
			break;
		}
		// Every other code loads "ui/<padded code>.ui" through showScreen, which also loads
		// resources and sets the screen as current.
		if (uiCode != 3) {
			totalOpens.intValue();
			showScreen(currentScreen, codeStr);
		}
		// Redraws the scene behind the new screen if that screen is disabled.
		refreshScreen();
		return currentScreen;
	}
	/**
	 * 在网格中显示物品
	 * 
	 * @param itemGrid
	 * @param cellId
	 * @param source
	 * @param runeGemStat
	 */
	public static void showItem(ItemGrid itemGrid, int cellId , Item source ,  RichText runeGemStat ) {
		// The item always goes into cell 0, using its template id, an icon path taken from its
		// catalog type, its grade and the given stat text.
		itemGrid.setItem(0, source.templateId, GameCanvas.getIconPath(source
				.getCatalogType()), source.grade, runeGemStat, -1, source);
	}
	/**
	 * 在当前界面上显示物品的详细说明
	 * 
	 * @param item
	 */
	public final void showItemDetail(Item item) {
		// Opens the tooltip in the shared paged list, with the current base screen as its parent.
		showPagedList(item.getTooltip(), currentScreen);
	}
	/**
	 * 是否有活动中的组件
	 * 
	 * @return
	 */
	public final boolean hasActiveScreen() {
		// Returns true while a base screen, an overlay or a message is active.
		if (currentScreen == null && getTopScreen() == null && !messageActive) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * 重绘当前显示的屏幕
	 */
	public final void repaintScreens() {
		// Invalidates the base screen and the top overlay, but no lower overlays.
		if (currentScreen != null) {
			currentScreen.invalidate();
		}
		if (getTopScreen() != null) {
			getTopScreen().invalidate();
		}
	}
	/**
	 * 绘制当前界面
	 */
	private void paintBackground(Graphics graphics) {
		// Only a closable base screen is drawn. A titleVisible base is cached in the back buffer
		// and redrawn only when needsRepaint is set, and any other base is redrawn every frame.
		// Decorations are always drawn directly. With no base, or a base that is not closable,
		// only the back buffer is copied.
		if (currentScreen != null && currentScreen.closable) {
			if (currentScreen.titleVisible) {
				if (this.currentScreen.needsRepaint()) {
					this.currentScreen.markPainted();
					this.currentScreen.paintContent(this.backGraphics);
				}
			} else {
				this.currentScreen.paintContent(this.backGraphics);
			}
			graphics.drawImage(backBuffer, 0, 0, 0);
			if (this.currentScreen != null) {
				this.currentScreen.paintOverlays(graphics);
				this.currentScreen.paintExtra(graphics);
				if (this.currentScreen.scrollable) {
					this.currentScreen.drawIndicator(graphics);
				}
			}
		} else {
			graphics.drawImage(backBuffer, 0, 0, 0);
		}
	}
}
