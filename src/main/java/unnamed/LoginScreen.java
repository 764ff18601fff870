/*
 * Runs the login form. loadResources fills the username, password and save-password toggle from
 * the "SK2010JKL" saved account, and checks the 0x2787 toggle. The 0x962 control checks that
 * toggle, validates both fields and sends login packet 4. handleMessage reacts to the replies:
 * command 7 moves on to role login or reports a full server, 5 shows a server error, and 10 shows
 * a queue dialog. saveAccount writes the fields back whenever the player submits, leaves, or logs
 * in successfully.
 */
package unnamed;

import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class LoginScreen extends ScreenBase {
	private IconTextItem autoLoginToggle;

	public final boolean loadResources() {
		((TextInputField) findControl(0x96c)).setText("");
		((TextInputField) findControl(0x96b)).setText("");

		// This control is optional, so the flag is set only when the layout contains it.
		if (findControl(0x2790) != null) {
			((TextItem) findControl(0x2790)).setFlag(0x40000, true);
		}

		super.loadResources();
		setSelected(0x96c);

		SaveManager saveManager = SaveManager.getInstance("SK2010JKL");
		saveManager.load();
		AccountInfo accountInfo = saveManager.getData();

		TextInputField usernameField = (TextInputField) findControl(0x96c);
		usernameField.setText(accountInfo.accountName);
		usernameField.highlightColor = 0;

		TextInputField passwordField = (TextInputField) findControl(0x96b);
		passwordField.setText(accountInfo.password);
		passwordField.highlightColor = 0;

		// frame 0 is the checked state
		IconTextItem savePasswordToggle = (IconTextItem) findControl(0x96e);
		savePasswordToggle.setFrame(accountInfo.savePassword ? 0 : 1);
		savePasswordToggle.highlightColor = 0;

		autoLoginToggle = (IconTextItem) findControl(0x2787);
		// This toggle always starts at frame 0, and onAction refuses to log in unless it is still
		// at frame 0.
		autoLoginToggle.setFrame(0);
		autoLoginToggle.highlightColor = 0;

		((IconTextItem) findControl(0x962)).top -= 2;
		((IconTextItem) findControl(0x962)).setFrame(1);

		return true;
	}

	public final void onLayout(int keyCode, int layoutKey, int deltaX,
			int deltaY, int amount) {
		boolean handled = false;
		// Key 17 submits the form as if 0x962 were pressed, unless focus is on either toggle or on
		// 0x378, where the key is passed to the base class instead.
		switch (layoutKey) {
		case 17:
			if (focused2.getKind() != 0x96e && focused2.getKind() != 0x378
					&& focused2.getKind() != 0x2787) {
				onAction((byte) 0, findControl(0x962));
				handled = true;
			}
			break;
		}

		if (handled) {
			return;
		}
		// With 0x2790 focused, any key is replayed as key 17 from 0x378, and focus is then put
		// back on 0x2790.
		if (focused2.getKind() == 0x2790) {
			setSelected(0x378);
			super.onLayout(keyCode, 17, deltaX, deltaY, amount);
			setSelected(0x2790);
			return;
		}
		super.onLayout(keyCode, layoutKey, deltaX, deltaY, amount);
	}

	public final void onAction(byte keyCode, Widget control) {
		if (control.getKind() == 0x962) {
			boolean agreedToTerms = autoLoginToggle.frameIndex == 0;

			if (!agreedToTerms) {
				UiManager.showError("不同意《用户协议》无法进入游戏");
				return;
			}

			// Checks run in order: empty name, then name length 3 to 10 inclusive, then password
			// length 6 to 16 inclusive. For example, "ab" is rejected and "abc" passes.
			String username = ((TextInputField) findControl(0x96c)).getText();
			if (username == null || username.equals("")) {
				UiManager.showError("用户名不能为空");
			} else if (((TextInputField) findControl(0x96c)).getText().length() < 3
					|| ((TextInputField) findControl(0x96c)).getText()
							.length() > 10) {
				UiManager.showError("用户名应大于3位数字,小于10位数字");
			} else {
				String password = ((TextInputField) findControl(0x96b)).getText();
				if (password == null || password.equals("")
						|| ((TextInputField) findControl(0x96b)).getText()
								.length() > 16
						|| ((TextInputField) findControl(0x96b)).getText()
								.length() < 6) {
					UiManager
							.showError("密码不能为空,并且密码长度不能小于6位数字，密码长度不能大于16位数字!");
				} else {
					loginToGame(username, password);
				}
			}

			// The typed fields are saved even when validation fails, as long as the terms toggle
			// was checked.
			saveAccount();
			return;
		}

		// Leaving stops any open connection, saves the fields and returns to screen 1.
		if (control.getKind() == 0x964) {
			if (GameCanvas.connection != null) {
				GameCanvas.connection.stop();
			}
			saveAccount();
			UiManager.getInstance().openScreen(1);
			return;
		}

		// Key 7 flips a toggle between frame 0 and frame 1 with 1 - frame. On 0x378 it opens an
		// AboutScreen whose parent is this screen.
		if (keyCode == 7) {
			int controlKind = control.getKind();
			IconTextItem checkbox;

			if (controlKind == 0x96e) {
				checkbox = (IconTextItem) control;
				checkbox.setFrame(1 - checkbox.frameIndex);
			} else if (controlKind == 0x2787) {
				checkbox = (IconTextItem) control;
				checkbox.setFrame(1 - checkbox.frameIndex);
			} else if (controlKind == 0x378) {
				AboutScreen aboutScreen = new AboutScreen();

				aboutScreen.setParent(this);
				UiManager.getInstance().showScreen(aboutScreen, "56");
			}
		} else if (UiManager.isNegativeByte(keyCode)) {
			byte action = UiManager.bitwiseNot(keyCode);
			switch (action) {
			case 1:
				PacketSender.sendRest();
				UiManager.getInstance().popScreen();
				UiManager.getInstance().openScreen(1);
			}

		}
	}

	private void loginToGame(String username, String password) {
		if (username.length() == 0) {
			UiManager.showError("未填写用户名！");
			return;
		}

		if (password.length() == 0) {
			UiManager.showError("未填写密码！");
			return;
		}

		PacketWriter packet = new PacketWriter();
		// Payload order: tick counter, username, password, then the major and minor version
		// shorts.
		packet.writeId(4);
		packet.writeInt(GameCanvas.tickCounter);
		packet.writeString(username);
		packet.writeString(password);
		packet.writeShort(GameCanvas.versionMajor);
		packet.writeShort(GameCanvas.versionMinor);
		packet.send(GameCanvas.connection);

		UiManager.showMessages("登录中,请稍后......", new short[] { 5, 10 });
	}

	public final void onData(Object data) {
	}

	public final boolean handleMessage(PacketReader packet) {
		short command = packet.getCommand();

		switch (command) {
		// The reply fields are read in sequence: two ints, the server type, then a string and a
		// short that are read only to skip them.
		case 7:
			int accountId = packet.readInt();
			int accountIdCopy1 = packet.readInt();
			int serverType = packet.readShort();
			packet.readString();
			packet.readShort();
			switch (serverType) {
			// Type 8 saves the account and switches to screen 3, then sends the role login. It
			// then blocks this thread for 500 ms before storing the player id.
			case 8:
				saveAccount();
				GameCanvas.waitingForServer = true;
				UiManager.getInstance().openScreen(3);

				RoleScreen.sendLogin(accountId, accountIdCopy1);
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				GameCanvas.localPlayerId = accountId;
				break;
			case 9:
				UiManager.showError("服务器满员人数达到上限!");
			}
			// The screens are cleared after every server type, including types other than 8 and 9.
			UiManager.getInstance().clearScreens();
			break;
		case 5:
			int errorCode = packet.readShort();
			String errorMsg = packet.readString().trim();
			switch (errorCode) {
			// Code 1008 falls through into 1007, so resumeGame runs twice for it. For every code,
			// the server's trimmed message is then shown.
			case 1008:
				GameCanvas.getInstance().resumeGame();
			case 1007:
				GameCanvas.getInstance().resumeGame();
				break;
			case 1006:
				GameCanvas.getInstance().resumeGame();
			}
			UiManager.showError(errorMsg);
			break;
		case 10:
			// The dialog puts this number into its text; a value of 12 reads as 12 players ahead.
			int position = packet.readInt();
			UiManager.getInstance().clearScreens();
			UiManager.getInstance().showDialogFull(this, "登录排队",
					"你前面有NEWLINE" + position + "名玩家NEWLINE排队等待登录，请稍候。",
					(byte) 3, UiManager.bitwiseNot((byte) 1), "", "取消", -1, 1,
					1);
			break;
		default:
			// Returning false marks the command as not handled by this screen.
			return false;
		}
		return true;
	}

	/**
	 * Controls 2412 and 2411 are the same fields as 0x96c and 0x96b. The password is kept only
	 * while toggle 0x96e is at frame 0; otherwise it is stored as an empty string.
	 */
	private void saveAccount() {
		IconTextItem autoLoginCheckbox = (IconTextItem) findControl(
				0x96e);
		SaveManager saveManager = SaveManager.getInstance("SK2010JKL");
		AccountInfo accountData = saveManager.getData();
		accountData.accountName = ((TextInputField)findControl(2412)).getText();
		boolean savePassword = autoLoginCheckbox.frameIndex == 0;

		accountData.savePassword = savePassword;
		if (accountData.savePassword) {
			accountData.password = ((TextInputField)findControl(2411)).getText();
		}else {
			accountData.password ="";
		}

		saveManager.save();
	}
}
