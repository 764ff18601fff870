/*
 * Keeps one shared record of the player's arena match and updates it from server packets.
 * handlePacket reads each supported command in wire order and stores the opponent, score, mode,
 * power, rank, the two candidate lists and bit flags. The candidate list holding the local
 * player's id becomes the active list, which containsCandidate and setLevelOnCandidates then read.
 * Match success and server errors are shown through UiManager.
 */
package unnamed;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class MatchManager extends Scene {
   public int opponentId;
   public int score;
   public byte mode;
   public int power;
   public int rank;
   private int countdownMs = 0;
   public boolean matched = false;
   /**
    * Bit 1 is set when match stats arrive (4057) and bit 2 when a match is found (4052); nothing
    * here clears them.
    */
   public int stateFlags;
   private static MatchManager instance;
   /**
    * Two fighter lists from command 4054; either one stays null when its count is not positive.
    */
   public MatchFighter[][] candidateLists = new MatchFighter[2][];
   /**
    * Index of the list holding the local player's id, or -1 when neither list holds it or no list
    * has arrived.
    */
   private int activeListIndex = -1;
   public CountdownTimer stateBuffer = new CountdownTimer();

   /**
    * Created lazily on the first call; every later call returns the same object.
    */
   public static MatchManager getInstance() {
      if (instance == null) {
         instance = new MatchManager();
      }

      return instance;
   }

   /**
    * Returns true for commands 4052, 4054, 4055, 4057, 4058 and 4059, and false for any other so
    * the caller can route it elsewhere. Reads must follow the packet's field order, so unused
    * strings are still read and dropped.
    */
   public final boolean handlePacket(final PacketReader packet) {
      short command;
      switch(command = packet.getCommand()) {
      case 4052:
         this.opponentId = packet.readInt();
         packet.readString();
         packet.readString();
         this.countdownMs = packet.readInt();
         this.stateFlags |= 2;
         this.matched = true;
         // The countdown is shown in whole seconds, rounded down: 4500 ms gives 4.
         UiManager.getInstance().showDialogWithLabels(GameCanvas.getInstance(), "匹配对手", "对手匹配成功.即将进入……", "确认", " ", this.countdownMs / 1000, 0, 0);
         break;
      case 4054:
         byte listCount = packet.readByte();
         // Both lists and the active index are reset first, so a new list packet fully replaces
         // the old one.
         this.candidateLists[0] = null;
         this.candidateLists[1] = null;
         this.activeListIndex = -1;
         if (listCount > 0) {
            this.candidateLists[0] = new MatchFighter[listCount];
         }

         for(int i = 0; i < listCount; ++i) {
            int worldId = packet.readInt();
            String nick = packet.readString();
            this.candidateLists[0][i] = new MatchFighter();
            this.candidateLists[0][i].playerId = worldId;
            this.candidateLists[0][i].name = nick;
            // If the local id is in both lists, the second list wins because it is scanned last.
            if (GameCanvas.player.attributes == worldId) {
               this.activeListIndex = 0;
            }
         }

         byte secondCount;
         if ((secondCount = packet.readByte()) > 0) {
            this.candidateLists[1] = new MatchFighter[secondCount];
         }

         for(int i = 0; i < secondCount; ++i) {
            int worldId = packet.readInt();
            String nick = packet.readString();
            this.candidateLists[1][i] = new MatchFighter();
            this.candidateLists[1][i].playerId = worldId;
            this.candidateLists[1][i].name = nick;
            if (GameCanvas.player.attributes == worldId) {
               this.activeListIndex = 1;
            }
         }

         this.setLevelOnCandidates(GameCanvas.player.getLevel());
         break;
      case 4055:
         String errorMsg = packet.readString();
         UiManager.getInstance();
         UiManager.showError(errorMsg);
         break;
      case 4057:
         this.opponentId = packet.readInt();
         packet.readString();
         this.score = packet.readShort();
         // Each short is masked to 0..65535, so a wire value of -1 becomes 65535.
         this.score &= '\uffff';
         this.mode = packet.readByte();
         this.power = packet.readShort();
         this.power &= '\uffff';
         this.rank = packet.readShort();
         this.rank &= '\uffff';
         this.stateFlags |= 1;
         this.refresh();
         break;
      case 4058:
      case 4059:
         break;
      default:
         return false;
      }

      return true;
   }

   /**
    * Searches only the active list, and returns false when there is no active list.
    */
   public final boolean containsCandidate(final int worldId) {
      boolean found = false;
      if (this.activeListIndex >= 0 && this.candidateLists[this.activeListIndex] != null) {
         int length = this.candidateLists[this.activeListIndex].length;

         for(int i = 0; i < length; ++i) {
            if (worldId == this.candidateLists[this.activeListIndex][i].playerId) {
               return true;
            }
         }
      }

      return found;
   }

   /**
    * Passes level to onSelect on every entity in the active list that EntityManager can find; ids
    * with no loaded entity are skipped.
    */
   public final void setLevelOnCandidates(final int level) {
      if (this.activeListIndex >= 0 && this.candidateLists[this.activeListIndex] != null) {
         int length = this.candidateLists[this.activeListIndex].length;

         for(int i = 0; i < length; ++i) {
            int entityId = this.candidateLists[this.activeListIndex][i].playerId;
            Element entity;
            if ((entity = EntityManager.getInstance().findById(entityId)) != null) {
               entity.onSelect(level);
            }
         }
      }

   }
}
