/*
 * Drives the loading screen: a progress bar, a percentage label, a status line and one random tip.
 * loadResources resets the controls and records the bar's full width. It then picks a tip from
 * loading_tips.properties and finally sets ready. Every paint calls onData, which scales the bar
 * to GameCanvas.loadProgress and copies the current loading message. onData also shows an error
 * and disconnects once the bar has not grown for more than 20 seconds.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

public final class LoadingScreen extends ScreenBase {
	private FramedPanel progressBar;
	private int totalProgress;
	private PageLabel percentLabel;
	private TextItem tipLabel;
	private boolean ready;
	private String tip;
	private long lastProgressTime;

	public LoadingScreen() {
		ready = false;
		tip = null;
		lastProgressTime = System.currentTimeMillis();
	}

	public final boolean loadResources() {
		GameCanvas.getInstance().loadProgress = 0;
		((RichTextList)findControl(0x27a7)).clear();
		((TextItem) findControl(0x2805)).setText("");
		progressBar = (FramedPanel) findControl(0x2804);
		percentLabel = (PageLabel) findControl(0x2806);
		// The bar's laid-out width must be read before it is set to zero, because onData scales
		// every later width against it.
		totalProgress = progressBar.width;
		progressBar.width = 0;
		percentLabel.setText("0%");
		refreshBar();

		tipLabel = (TextItem) findControl(0x2805);
		tipLabel.setText(GameCanvas.getInstance().loadingMessage);

		PropertyTable props = null;
		try {
			props = new PropertyTable();
			props.load(getClass().getResourceAsStream("/loading_tips.properties"));
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Exception: file not found:loading_tips.properties");
		}

		// Tip keys are decimal numbers, so the random index is turned into its string form to look
		// up one entry.
		int tipIndex = Util.nextRandomBounded(props.size());
		tip = props.getProperty(new StringBuffer().append("").append(tipIndex).toString());

		RichTextList chatLog = (RichTextList) findControl(0x27a7);
		chatLog.clear();
		chatLog.insertItem(RichText.create(
				new StringBuffer().append(RichText.colorTag(14010008)).append(tip).toString(),
				chatLog.width));

		super.loadResources();

		// Until this is set, onData returns at once, so a paint that arrives before loading
		// finishes never touches the still-null controls.
		ready = true;
		return true;
	}

	/**
	 * The bar and the percentage changed: the screen is drawn again on the next frame.
	 */
	private void refreshBar() {
		invalidate();
	}

	public final void paint(Graphics g) {
		onData(null);
		super.paint(g);
	}

	public final void onData(Object data) {
		if (!ready) {
			return;
		}

		// loadProgress holds the percentage shifted left by 8
		int progressPercent = GameCanvas.getInstance().loadProgress >> 8;
		// Example: loadProgress 0x3200 gives 50%, and with a full width of 120 the bar becomes 60
		// pixels wide.
		int targetWidth = Util.clamp(0, progressPercent * totalProgress / 100, totalProgress);

		long currentTime = System.currentTimeMillis();
		// Only a wider bar restarts the stall timer. An unchanged width lets the timeout build up,
		// and so does time spent before ready, since the constructor starts the clock.
		if (progressBar.width < targetWidth) {
			lastProgressTime = currentTime;
		}

		progressBar.width = targetWidth;
		percentLabel.setText(new StringBuffer().append(progressPercent).append("%").toString());

		// The label is only rewritten when the message has really changed.
		if (!tipLabel.getText().equals(GameCanvas.getInstance().loadingMessage)) {
			tipLabel.setText(GameCanvas.getInstance().loadingMessage);
		}

		refreshBar();

		// give up once progress has stalled for 20 seconds
		long timeout = currentTime - lastProgressTime;
		if (timeout > 20000L) {
			GameCanvas.getInstance().showErrorAndDisconnect("系统无响应，请稍候再试！");
		}
	}
}
