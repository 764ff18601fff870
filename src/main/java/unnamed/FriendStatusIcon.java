package unnamed;

import ixvobex.GameCanvas;

/**
 * Map marker for a friend, coloured by the state worked out in updateState.
 */
public final class FriendStatusIcon {

   public Sprite mapSprite;
   public int cellX;
   public int cellY;
   public RichText label;
   public int color = 12756098;
   public int targetX = -1;
   public int targetY = -1;
   public SlideAnimation marker;
   public byte state = 0;
   private int[] stateColors = new int[]{0, 13763074, 32511, 12022784};


   /**
    * State 1 means a job other than the player's, and 2 means a level above the player's. A
    * matching job within the level limit leaves the state unchanged, while no job within the
    * limit resets it to 0.
    */
   final void updateState(int groupId, int level) {
      if(groupId != 0) {
         if(groupId != GameCanvas.player.unitType) {
            this.state = 1;
            return;
         }

         if(level > GameCanvas.player.level) {
            this.state = 2;
            return;
         }
      } else {
         if(level > GameCanvas.player.level) {
            this.state = 2;
            return;
         }

         this.state = 0;
      }

   }

   /**
    * State 0 creates no marker, so any earlier marker is kept.
    */
   final void createMarker(int x, int y) {
      if(this.state == 1) {
         this.marker = new SlideAnimation(x, y, 4, this.stateColors[1], -1);
         this.marker.setRunning(true);
      } else if(this.state == 2) {
         this.marker = new SlideAnimation(x, y, 4, this.stateColors[2], -1);
         this.marker.setRunning(true);
      } else if(this.state == 3) {
         this.marker = new SlideAnimation(x, y, 4, this.stateColors[3], -1);
         this.marker.setRunning(true);
      }

   }
}
