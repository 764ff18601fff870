/*
 * Shows the list of game servers and connects to the one the player picks. loadResources prepares
 * the list control and starts a repeating timer task. Each refresh fetches a binary list over HTTP
 * on port 8080, flattens its groups into parallel arrays and rebuilds the list with a state label
 * per server. Choosing a server refreshes once more, rejects servers labelled maintenance, full or
 * closed, saves the choice and connects through the primary or backup address. Manual refreshes
 * are throttled by requestIntervalMs, and refreshTimer is cancelled whenever the screen is left.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import ixvobex.AccountInfo;
import ixvobex.GameCanvas;
import ixvobex.SaveManager;
import ixvobex.UiManager;

public final class ServerListScreen extends ScreenBase {
   private OptionList serverList;
   /**
    * The seven arrays are parallel: index i describes the i-th entry of the flattened server list,
    * which is also its row in serverList.
    */
   private String[] primaryHosts;          // 主服务器地址
   private int[]    primaryPorts;          // 主服务器端口
   private String[] backupHosts;           // 备用服务器地址
   private int[]    backupPorts;           // 备用服务器端口
   private int[]    serverIds;             // 服务器ID
   private String[] serverNames;           // 服务器名称
   private byte[]   serverStates;          // 服务器状态
   /**
    * After connecting, 0 opens screen 24 and any other value opens screen 2.
    */
   public int mode;
   int counter;
   private Timer refreshTimer;
   private long lastRequestTime;
   /**
    * Minimum gap between manual refreshes; a request is sent only when more than this many
    * milliseconds have passed.
    */
   private long requestIntervalMs;
   /**
    * Gains "OK_" for each 200 response and "FL_" for any other status, and is never cleared.
    */
   private String requestLog;

   public ServerListScreen() {
      this.mode = 0;
      this.counter = 0;
      this.refreshTimer = new Timer();
      this.lastRequestTime = 0L;
      this.requestIntervalMs = 3000L;
      this.requestLog = "";
   }

   public final boolean loadResources() {
      GameConfig.maxTime = 45000;
      ((TextItem)this.findControl(1007)).setText("读取中");
      super.loadResources();
      this.serverList = (OptionList)this.findControl(1003);
      this.serverList.clear();
      this.serverList.resetHighlight(-1);
      this.findControl(1002);
      ((IconTextItem)this.findControl(1005)).top -= 2;
      ((IconTextItem)this.findControl(1005)).setFrame(9);
      ((ScrollingTextBox)this.findControl(1004)).start("", 1);
      UiManager.showMessages("正在请求服务器列表", new short[]{3});
      CountdownTask task = new CountdownTask(this);
      // First run after 1 s, then every 30 s at a fixed rate until refreshTimer is cancelled.
      this.refreshTimer.scheduleAtFixedRate(task, 1000L, 30000L);
      return true;
   }

   /**
    * Codes outside 0 to 4 give an empty label, and connectSelected does not block that label.
    */
   private static String stateLabel(byte state) {
      String label = "";
      switch(state) {
      case 0:
         label = "火爆";
         break;
      case 1:
         label = "拥挤";
         break;
      case 2:
         label = "满员";
         break;
      case 3:
         label = "维护";
         break;
      case 4:
         label = "关闭";
      }

      return label;
   }

   public final boolean handleMessage(PacketReader reader) {
      return false;
   }

   /**
    * Refreshes with request value -2 before reading the selection, so the checks below see freshly
    * rebuilt labels.
    */
   private void connectSelected() {
      this.triggerSoftKey(-2);
      int selected = this.serverList.getSelectedIndex();
      // An empty list, such as after a failed request, leaves nothing to connect to.
      if (this.serverList.getItemCount() <= 0) {
         return;
      }
      String label = this.serverList.getLabel(this.serverList.getSelectedIndex());
      // Blocking compares the label text written by refreshList, so these strings must stay
      // identical to those in stateLabel.
      if (label.equals("维护")) {
         UiManager.showError("请关注公告，稍后再试。");
         return;
      }

      if (label.equals("满员")) {
         UiManager.showError("抱歉已满，请稍后再试。");
         return;
      }

      if (label.equals("关闭")) {
         UiManager.showError("暂不开放，敬请耐心期待。");
         return;
      }

      // Periodic refreshes stop before leaving; a cancelled java.util.Timer cannot be scheduled
      // again.
      this.refreshTimer.cancel();
      SaveManager saveManager;
      AccountInfo account;
      (account = (saveManager = SaveManager.getInstance("SK2010JKL")).getData()).lastServerName = this.serverList.getSelectedItem();
      account.lastServerId = serverIds[this.serverList.getSelectedIndex()];
      System.out.println(new StringBuffer().append("aRecord.lastServerName::").append(account.lastServerName).toString());
      saveManager.save();
      GameCanvas.tickCounter = serverIds[this.serverList.getSelectedIndex()];
      GameConfig.maxTime = 15000;
      UiManager.showMessages("正在请求服务器列表", new short[]{3});
      // Mode 0 uses the group's primary host and port; any other mode uses its backup pair.
      if (GameCanvas.settings.networkMode == 0) {
         GameCanvas.getInstance();
         GameCanvas.connectServer(primaryHosts[selected], primaryPorts[selected], null);
      } else {
         GameCanvas.getInstance();
         GameCanvas.connectServer(backupHosts[selected], backupPorts[selected], null);
      }

      UiManager.clearMessage();
      UiManager.getInstance().openScreen(this.mode != 0 ? 2 : 24);
   }

   public final void paint(Graphics g) {
      super.paint(g);
      Util.drawShadowString(g, "按1键刷新", GameConfig.boardWidth >> 1, GameConfig.screenWidth - 10, GameConfig.smallFont, 16711680, 16777215, 33);
   }

   public final void onSelectionChanged(int key) {
      if (key == 2) {
         long timeNow = System.currentTimeMillis();
         // Example: last request at 10000 ms and a key press at 12500 ms give a 2500 ms gap, not
         // above 3000, so nothing is scheduled.
         if (timeNow - this.lastRequestTime > this.requestIntervalMs) {
            this.lastRequestTime = timeNow;
            UiManager.showMessages("正在请求服务器列表", new short[]{3});
            (new Timer()).schedule(new PhaseTimerTask(this), 1000L);
         }
      }

   }

   public final void onAction(byte action, Widget widget) {
      // Control 1005 refreshes, 1006 stops any connection and returns to screen 1, and 1003
      // connects to the selected server.
      if (widget.getKind() == 1005) {
         long timeNow = System.currentTimeMillis();
         if (timeNow - this.lastRequestTime > this.requestIntervalMs) {
            this.lastRequestTime = timeNow;
            UiManager.showMessages("正在请求服务器列表", new short[]{3});
            (new Timer()).schedule(new ModeTimerTask(this), 1000L);
         }
      } else if (widget.getKind() == 1006) {
         if (GameCanvas.connection != null) {
            GameCanvas.connection.stop();
         }

         this.refreshTimer.cancel();
         UiManager.getInstance().openScreen(1);
      } else {
         if (widget.getKind() == 1003) {
            this.connectSelected();
         }

      }
   }

   /**
    * Static helper that runs a refresh on the given screen with the given request value.
    */
   static void applyMode(ServerListScreen screen, int value) {
      screen.triggerSoftKey(value);
   }

   /**
    * The value travels in the serverlist request header. Only -1 or -2 get a parsed reply, so any
    * other value leaves the arrays and list as they were.
    */
   private void triggerSoftKey(int value) {
      UiManager.showMessages("正在请求服务器列表", new short[]{3});
      Counter counter;
      (counter = new Counter(this)).value = value;
      try {
         String host = GameCanvas.serverHost;
         // A non-empty pendingNotice replaces serverHost as the list host.
         if (GameCanvas.pendingNotice.length() > 0) {
            host = GameCanvas.pendingNotice;
         }

         ServerGroup[] groups;
         // A null result comes from a non-200 status, an unknown or empty length, a failed size
         // check or a caught exception.
         if ((groups = this.requestServers(new StringBuffer().append(host).append(":8080").toString(), "/serverlist/serverlist", false, counter, (byte[])null)) == null) {
            return;
         }

         UiManager.clearMessage();
         int index = 0;
         // The arrays are sized to the total entry count, so index ends exactly at total.
         int total = countEntries(groups);
         this.primaryHosts   = new String[total];
         this.primaryPorts   = new int[total];
         this.backupHosts    = new String[total];
         this.backupPorts    = new int[total];
         this.serverIds      = new int[total];
         this.serverNames    = new String[total];
         this.serverStates   = new byte[total];

         for(int g = 0; g < groups.length; g++) {
            ServerGroup group = groups[g];
            for(int e = 0; e < group.entries.length; e++) {
               ItemKey entry = group.entries[e];
               this.primaryHosts[index] = group.host;
               this.primaryPorts[index] = group.port;
               this.backupHosts[index] = group.backupHost;
               this.backupPorts[index] = group.backupPort;
               this.serverIds[index] = entry.code;
               this.serverNames[index] = entry.text;
               this.serverStates[index] = (byte)entry.extra;
               index++;
            }
         }

         this.refreshList();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   private ServerGroup[] requestServers(String host, String path, boolean flag, Counter counter, byte[] data) throws IOException {
      HttpConnection connection = null;
      InputStream stream = null;

      try {
         // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
         connection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(host).append(path).toString(), 3, true);
         if (counter != null) {
            connection.setRequestProperty("serverlist", String.valueOf(counter.value));
         }

         if (connection.getResponseCode() != 200) {
            this.requestLog = new StringBuffer().append(this.requestLog).append("FL_").toString();
            return null;
         }

         this.requestLog = new StringBuffer().append(this.requestLog).append("OK_").toString();
         stream = connection.openInputStream();
         connection.getType();
         int length;
         // getLength returns -1 when the length is unknown; the body is read only when a positive
         // size is announced.
         if ((length = (int)connection.getLength()) <= 0) {
            return null;
         }

         if (counter == null) {
            int offset = 0;
            byte[] buffer = new byte[length];

            // Loops until all length bytes have arrived or the stream ends.
            for(int read = 0; offset != length && read != -1; offset += read) {
               read = stream.read(buffer, offset, length - offset);
            }

            String message = new String(buffer, "UTF-8");
            System.out.println(new StringBuffer().append("MSG>>>>>>>>>>>").append(message).toString());
            return null;
         }

         // 仅在请求值为 -1 或 -2 时解析服务器列表
         if (counter.value != -1 && counter.value != -2) {
            return null;
         }

         DataInputStream input = new DataInputStream(stream);
         // Layout: a short group count, then per group a skipped byte, host, port, backup host,
         // backup port and a short entry count; per entry a short id, a UTF name and a short
         // state.
         short groupCount = input.readShort();
         // 每组至少占 15 字节，每个条目至少占 6 字节
         int remaining = length - 2;
         // The minimums come from empty UTF strings taking 2 bytes. Example: length 100 leaves 98
         // bytes, so at most 6 groups; with 2 groups, 68 bytes remain and a group may declare at
         // most 11 entries.
         if (groupCount < 0 || groupCount > remaining / 15) {
            return null;
         }

         remaining -= groupCount * 15;
         ServerGroup[] groups = new ServerGroup[groupCount];

         for(int g = 0; g < groupCount; g++) {
            input.readByte();
            String groupHost = input.readUTF();
            int groupPort = input.readInt();
            String backupHost = input.readUTF();
            int backupPort = input.readInt();
            short entryCount = input.readShort();
            if (entryCount < 0 || entryCount > remaining / 6) {
               return null;
            }

            remaining -= entryCount * 6;
            ItemKey[] entries = new ItemKey[entryCount];

            for(short e = 0; e < entryCount; e++) {
               short id = input.readShort();
               String name = input.readUTF();
               short state = input.readShort();
               entries[e] = new ItemKey(this, id, name, state);
            }

            groups[g] = new ServerGroup(this);
            ServerGroup group = groups[g];
            group.host = groupHost;
            group.port = groupPort;
            group.backupHost = backupHost;
            group.backupPort = backupPort;
            group.entries = entries;
         }

         input.close();
         return groups;
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (stream != null) {
            stream.close();
         }

         if (connection != null) {
            connection.close();
         }

      }

      return null;
   }

   /**
    * Relies on every returned group having its entries array set, which requestServers does for
    * each group.
    */
   private static int countEntries(ServerGroup[] groups) {
      int total = 0;

      for(int i = 0; i < groups.length; i++) {
         total += groups[i].entries.length;
      }

      return total;
   }

   private void refreshList() {
      int selected = this.serverList.getSelectedIndex();
      this.serverList.clear();
      SaveManager saveManager;
      AccountInfo account = (saveManager = SaveManager.getInstance("SK2010JKL")).getData();
      ((TextItem)this.findControl(1007)).setText(account.lastServerName);

      for(int i = 0; i < this.serverNames.length; i++) {
         // On a name match, control 1007 shows the name with "（上次）" and its current state label;
         // otherwise it keeps the plain saved name.
         if (account.lastServerName.equals(this.serverNames[i]) && this.serverNames[i].equals(account.lastServerName)) {
            ((TextItem)this.findControl(1007)).setText(new StringBuffer().append(account.lastServerName).append("（上次） ").append(stateLabel(this.serverStates[i])).toString());
         }

         this.serverList.addItem(this.serverNames[i]);
         this.serverList.addLabel(stateLabel(this.serverStates[i]));
      }

      // Keeps the previous row when it still fits, e.g. row 5 survives only if at least 6 servers
      // came back.
      if (selected < this.serverList.getItemCount()) {
         this.serverList.setSelectedIndex(selected);
      }
   }

   /**
    * Same refresh as applyMode, for callers holding the screen.
    */
   static void triggerSoftKey(ServerListScreen screen, int value) {
      screen.triggerSoftKey(value);
   }
}
