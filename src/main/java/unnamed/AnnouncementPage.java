/*
 * Shows announcements one page at a time. handleMessage fills the chapter list from command 2105
 * and caches formatted text per title from command 2107, which also marks the screen ready. Until
 * that first 2107 arrives, paint, key handling and actions do nothing beyond the base drawing.
 * onAction either reuses the cached text or sends request 2106 for the selected chapter.
 * refreshPageInfo then splits the text height into pages of whole lines, turnPage steps between
 * them, and paint draws one page through a clip window.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class AnnouncementPage extends ScreenBase {
	/**
	 * Selectable chapter titles; the selected label is the key into both hashtables.
	 */
	private OptionList chapterList;
	private RichTextList pageArea;
	/**
	 * Formatted RichText for each announcement title, filled by command 2107 and reused so that a
	 * chapter with cached text is not requested again.
	 */
	private Hashtable pageContents = new Hashtable();
	/**
	 * Maps a chapter title to its server id (an Integer); filled by command 2105 and sent in
	 * request 2106.
	 */
	private Hashtable pageIndices = new Hashtable();
	private PageLabel pageLabel;
	private int currentPage = 0;
	private int pageCount = 1;
	/**
	 * Height of one page in pixels, set by refreshPageInfo; paint uses it both as the clip height
	 * and as the scroll step per page.
	 */
	private int pageHeight = 0;
	/**
	 * Becomes true on the first 2107 reply and is not reset anywhere in this class.
	 */
	private boolean ready = false;

	public final void paint(Graphics g) {
		super.paint(g);
		if (!this.ready) {
			return;
		}
		// 获取当前选中章节的文本内容
		RichText content = (RichText) this.pageContents
				.get(this.chapterList.getSelectedItem());
		// 计算文本绘制起始位置
		int x = this.pageArea.left;
		int y = this.pageArea.top;
		// The whole text is shifted up by currentPage*pageHeight while the clip shows only one
		// page; with pageHeight 96, page 2 starts drawing 192 pixels above the area top.
		if (content != null) {
			// 设置裁剪区域，限制文本绘制范围
			g.setClip(0, y, this.width, this.pageHeight);
			// 计算文本水平居中位置
			x = (GameConfig.boardWidth - content.getWidth()) / 2;
			// 绘制分页文本，考虑当前页的垂直偏移
			content.draw(g, x, y - this.currentPage * this.pageHeight,
					14667442, 0xFFFFFFFF);
			// 恢复默认裁剪区域
			g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
		} else {
			// 占位文本
			Util.drawShadowString(g, "", x, y, GameConfig.smallFont,
					3287072, 14667442, 0);
		}
	}

	/**
	 * 选择项改变时的处理
	 * 
	 * @param kind
	 *            按键类型
	 */
	public final void onSelectionChanged(int kind) {
		if (!this.ready) {
			return;
		}
		// 处理导航按键
		if (kind == 15) {
			// 上一页
			turnPage(true);
		} else if (kind == 16) {
			// 下一页
			turnPage(false);
		} else if (kind == 19) {
			// 返回按键
			SaveManager settings = SaveManager.getInstance("SK2010JKL");
			// Only the account name is used from the data stored under that key.
			AccountInfo userData = settings.getData();
			// 检查是否为游客账号（以"yk"开头）
			if (userData.accountName.startsWith("yk")) {
				// 显示游客账号警告对话框
				UiManager
						.getInstance()
						.showDialogWithOptions(
								this,
								"\u5e10\u53f7\u91cd\u8981\u63d0\u793a\uff01",
								"\u60a8\u9009\u62e9\u7684\u662f\u5feb\u901f\u4f53\u9a8c\uff0c\u672a\u66f4\u6539\u7cfb\u7edf\u81ea\u52a8\u751f\u6210\u7684\u6e38\u5ba2\u8d26\u53f7\u3002\u957f\u8fbe1\u5468\u672a\u767b\u9646\uff0c\u670d\u52a1\u5668\u6709\u6743\u5904\u7406\u6ce8\u9500\u8be5\u81ea\u52a8\u5206\u914d\u7684\u89d2\u8272\u53ca\u6570\u636e\uff0c\u5efa\u8bae\u4f60\u7acb\u5373\u66f4\u6539\u3002",
								UiManager.bitwiseNot((byte) 1),
								"\u66f4\u6539",
								"\u4ee5\u540e\u518d\u8bf4",
								-1, 0, 2);
			}
			// 返回上一页并刷新
			UiManager.getInstance().goBackAndRefresh();
			GameCanvas.getInstance().musicPlayer = null;
		}
	}

	/**
	 * 判断是否在普通区域（左下角）
	 * 
	 * @param x
	 *            触摸点X坐标
	 * @param y
	 *            触摸点Y坐标
	 * @return 是否在普通区域
	 */
	protected final boolean isInNormalArea(int x, int y) {
		// The hit box sits at the page's left edge, cellSize wide and cellGap tall, and ends at
		// the bottom of the page.
		return Util
				.pointInRect(
						x,
						y,
						this.left,
						((this.top + this.height) - GameConfig.cellGap),
						GameConfig.cellSize,
						GameConfig.cellGap);
	}

	/**
	 * 判断是否在替代区域（右下角）
	 * 
	 * @param x
	 *            触摸点X坐标
	 * @param y
	 *            触摸点Y坐标
	 * @return 是否在替代区域
	 */
	protected final boolean isInAltArea(int x, int y) {
		// Same strip size as isInNormalArea, but placed so its right side meets the page's right
		// edge.
		return Util
				.pointInRect(
						x,
						y,
						((this.left + this.width) - GameConfig.cellSize),
						((this.top + this.height) - GameConfig.cellGap),
						GameConfig.cellSize,
						GameConfig.cellGap);
	}

	/**
	 * 动作事件处理
	 * 
	 * @param command
	 *            命令类型
	 * @param source
	 *            事件源控件
	 */
	public final void onAction(byte command, final Widget source) {
		if (!this.ready) {
			// 等待准备就绪
			return;
		}
		// Commands 17 and 1 both act on the chapter currently selected in the list.
		if ((command == 17) || (command == 1)) {
			if (this.pageContents
					.get(this.chapterList.getSelectedItem()) != null) {
				// 已有内容，重新显示
				refreshPageInfo();
			} else {
				// 尚未下载，向服务器请求公告内容
				int playerId = GameCanvas.player.attributes;
				// The id comes from the title-to-id map built from command 2105; the 2107 reply is
				// stored back under its title, not under this id.
				Integer chapter = (Integer) this.pageIndices
						.get(this.chapterList.getSelectedItem());
				PacketWriter writer = new PacketWriter();
				// 构建请求公告数据的数据包
				writer
						.writeId(2106);
				writer.writeInt(playerId); // 玩家ID
				writer.writeInt(chapter.intValue()); // 公告ID
				writer.send(GameCanvas.connection);
				// The wait message is tied to command 2107, the reply that fills pageContents and
				// sets ready.
				UiManager.showMessage(null, (short) 2107);
			}
		} else if (UiManager.isNegativeByte(command)) {
			// Negative commands are inverted back to an option id; the guest dialog in
			// onSelectionChanged was given bitwiseNot(1), and case 1 here is the inverse of that
			// value.
			byte action = UiManager.bitwiseNot(command);
			switch (action) {
			case 1:
				// Leaves this screen before switching the display to a password form created with
				// true.
				UiManager.getInstance().goBackAndRefresh();
				// 创建并显示密码修改表单
				PasswordChangeForm form = new PasswordChangeForm(true);
				MyMIDlet.setDisplayable(form);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 加载资源
	 * 
	 * @return 是否加载成功
	 */
	public final boolean loadResources() {
		((RichTextList) findControl(3604))
				.clear();
		((OptionList) findControl(3608))
				.clear();
		this.titleVisible = true;
		// 获取页码标签
		this.pageLabel = (PageLabel) findControl(10119);
		// Shows 1/1 until refreshPageInfo computes a real page count.
		this.pageLabel.setText(((this.currentPage + 1) + "/") + this.pageCount);
		// 获取章节列表
		this.chapterList = ((OptionList) findControl(3608));
		this.chapterList.clear();
		this.chapterList.enableNotify(true);
		this.chapterList.setVisibleRowCount(3);
		// 设置样式
		this.chapterList.extra = 5456437;
		this.chapterList
				.selectedTextColor = 13874548;
		// 获取页面内容区域
		this.pageArea = ((RichTextList) findControl(3604));
		this.pageArea.clear();
		// 设置标题
		this.title = "\u7cfb\u7edf\u516c\u544a";
		// 处理教程控件
		if ((GameCanvas.tutorialGuide == null) ||
				GameCanvas.tutorialGuide.isFinished()) {
			((TextItem) findControl(99999))
					.deactivate();
		}
		// Returns the base loader's result once this screen's controls are set up.
		return super.loadResources();
	}

	private void turnPage(boolean entrancePrev) {
		// Steps one page back or forward, then Util.wrapIndex bounds the result by 0 and
		// pageCount-1; with a single page, both bounds are 0.
		this.currentPage =
		// 向前翻页时减少页码，向后翻页时增加页码
		// 如果是向前翻页则减去1，向后翻页则加上1
				this.currentPage + (entrancePrev ? -1 : 1);
		// 循环访问页码（0到最大值）
		this.currentPage =
				// 调用工具类循环访问页码，确保页码在0到最大页数-1之间
				Util.wrapIndex(0, this.currentPage, this.pageCount - 1);
		// 更新页码显示文本，格式为：当前页/总页数
		this.pageLabel.setText(((this.currentPage + 1) + "/") + this.pageCount);
		// 重绘界面，更新显示
		invalidate();
	}

	/**
	 * Only delegates to the base layout.
	 */
	public final void onLayout(int x, int y, int width, int height, int contentAlign) {
		super.onLayout(x, y, width, height, contentAlign);
	}

	public final boolean handleMessage(PacketReader reader) {
		switch (reader.getCommand()) {
		case 2105:
			// The first byte gives the entry count; ids and labels are kept as parallel lists in
			// the order set by findInsertIndex.
			int ids[] = new int[reader.readByte()];
			int index = 0;
			Vector labels = new Vector();
			for (int i = 0; i < ids.length; i++) {
				int id = reader.readInt();
				String label = reader.readString();
				// findInsertIndex searches the first index entries of ids; -1 appends, and any
				// other value is the slot to insert at. For example, with ids [3,7], index 2 and
				// idx 1 for id 5, the 7 moves to slot 2 and the 5 goes into slot 1, giving
				// [3,5,7], and the label is inserted at the same position.
				int idx = Util.findInsertIndex(index, id, ids);
				if (idx == -1) {
					ids[index] = id;
					labels.addElement(label);
				} else {
					for (int j = index - 1; j >= idx; j--) {
						ids[j + 1] = ids[j];
					}
					ids[idx] = id;
					labels.insertElementAt(label, idx);
				}
				index++;
			}
			// A repeated title overwrites the earlier id in pageIndices but still adds another row
			// to the list.
			for (int i = 0; i < ids.length; i++) {
				this.pageIndices.put((String) labels.elementAt(i), new Integer(
						ids[i]));
				this.chapterList.addItem((String) labels.elementAt(i));
			}
			invalidate();
			break;
		case 2107:
			String announcement = reader.readString();
			String announcContent = reader.readString();
			// The text is wrapped to the page area's width as adjusted by Util.alignToCharWidth.
			RichText layout = RichText.create(announcContent,
					Util.alignToCharWidth(this.pageArea.width));
			this.pageContents.put(announcement, layout);
			// The reply's title must match a chapter label, because paint and refreshPageInfo look
			// up content by the selected label.
			this.chapterList.selectItem(announcement);
			refreshPageInfo();
			this.ready = true;
			break;
		default:
			return false;
		}
		return true;
	}

	private void refreshPageInfo() {
		RichText content = (RichText) this.pageContents
				.get(this.chapterList.getSelectedItem());
		if (content != null) {
			// Despite its name, pageWidth holds the page area's height.
			int pageWidth = this.pageArea.height;
			// Text shorter than the area becomes one page of its own height; longer text uses the
			// largest multiple of the small font's line height that fits, so no line is cut at a
			// page edge.
			if (content.getHeight() < pageWidth) {
				this.pageHeight = content.getHeight();
			} else {
				pageWidth =
						(pageWidth / GameConfig.smallFont.getHeight())
								* GameConfig.smallFont.getHeight();
				this.pageHeight = pageWidth;
			}
			// Ceiling division: with a 100-pixel area and 12-pixel lines a page is 96 pixels, so
			// 250 pixels of text gives 2 full pages plus a 58-pixel remainder, which makes 3
			// pages.
			this.pageCount = content.getHeight() / this.pageHeight;
			this.pageCount += (content.getHeight() % this.pageHeight == 0) ? 0 : 1;
			// Every refresh restarts at the first page.
			this.currentPage = 0;
			this.pageLabel.setText(((this.currentPage + 1) + "/") + this.pageCount);
		} else {
			// Without cached content, the label falls back to 1/1.
			this.pageCount = 1;
			this.currentPage = 0;
			this.pageLabel.setText(((this.currentPage + 1) + "/") + this.pageCount);
		}
		invalidate();
	}

}
