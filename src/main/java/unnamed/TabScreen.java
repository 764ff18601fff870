/*
 * Two-tab screen tied to the MatchManager singleton. loadResources blanks four labels, collects
 * the tabs (3205, 3206) and labels (3218–3221), and makes the screen unclosable. Keys 13 and 14
 * cycle the tabs. Button 3223 sends packet 4051 on tab 0 and shows an error on tab 1, and button
 * 3224 closes the screen. onData fills the labels from the manager once its bit-0 flag is set,
 * then clears the flag and allows closing.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class TabScreen extends ScreenBase {

	private MatchManager state = MatchManager.getInstance();

	private FramedPanel[] tabs = new FramedPanel[2];

	private PageLabel[] labels = new PageLabel[4];

	private int selectedTab;

	public TabScreen() {
		super(0, 0, 0, -1);
	}

	public final boolean loadResources() {

		for (int i = 0; i < this.labels.length; ++i) {
			((PageLabel) findControl(i + 3218)).setText("");
		}
		this.closable = false;

		for (int i = 0; i < this.tabs.length; ++i) {
			this.tabs[i] = (FramedPanel) findControl(i + 3205);
		}
		for (int i = 0; i < this.labels.length; ++i) {
			this.labels[i] = (PageLabel) findControl(i + 3218);
		}
		this.state.switchTo(this);

		this.setSelected(3205);

		return super.loadResources();
	}

	private void moveTab(int i) {
		this.selectedTab += i;
		// The tab index wraps both ways: from 0, moveTab(-1) gives 1, and from 1, moveTab(1) gives
		// 0.
		if (this.selectedTab < 0) {
			this.selectedTab = this.tabs.length - 1;
		}
		if (this.selectedTab >= this.tabs.length) {
			this.selectedTab = 0;
		}

		for (int tab = 0; tab < this.tabs.length; ++tab) {
			if (tab == this.selectedTab) {
				this.tabs[tab].frameIndex = 0;
				this.selectControl(this.tabs[tab]);
			} else {
				this.tabs[tab].frameIndex = 1;
			}
		}
	}

	public final void onLayout(int event, int key, int arg0, int arg1, int arg2) {
		boolean flag = false;
		switch (key) {
		case 13:
			this.moveTab(-1);
			flag = true;
			break;
		case 14:
			this.moveTab(1);
			flag = true;
			break;
		}
		if (!flag) {
			super.onLayout(event, key, arg0, arg1, arg2);
		}
	}

	public final void onAction(byte b, Widget clickable1) {
		if (clickable1.getKind() == 3223) {
			if (this.selectedTab == 1) {
				UiManager.getInstance();
				UiManager
						.showError("\u6682\u65e0\u6b64\u529f\u80fd!");
			} else {
				int opponentId = this.state.opponentId;
				// Only tab 0 reaches this branch, so the byte sent is 0. The packet carries the
				// player attributes, then opponentId, then the tab.
				byte tab = (byte) this.selectedTab;
				int target = opponentId;
				PacketWriter writer;
				(writer = new PacketWriter())
						.writeId((short) (4051));
				writer.writeInt(GameCanvas.player.attributes);
				writer.writeInt(target);
				writer.writeByte(tab);
				writer.send(GameCanvas.connection);
				UiManager.getInstance().openScreen(-1);
			}
		} else if (clickable1.getKind() == 3224) {
			UiManager.getInstance().openScreen(-1);
		}
	}

	public final void releaseMemory() {
		super.releaseMemory();

		// Drops this screen from the manager's listeners when its resources are released.
		this.state.removeListener(this);
	}

	public final void onData(Object obj) {
		if ((this.state.stateFlags & 1) != 0) {
			MatchManager manager = this.state;
			int[] values = new int[4];
			int count = 0;

			values[count++] = manager.score;
			values[count++] = manager.mode;
			values[count++] = manager.power;
			values[count++] = manager.rank;

			for (int i = 0; i < this.labels.length; ++i) {
				this.labels[i].setText("" + values[i]);
			}
			// &= -2 clears only bit 0, so the labels are filled once for each time the flag is
			// set.
			this.state.stateFlags &= -2;
			this.closable = true;
		}
	}
}
