/*
 * Holds one shared set of ten equipment slots, created on the first getInstance call, together
 * with a count of occupied slots. replaceSlots, setItem and clearSlot keep that count in step with
 * the array. Items are stored at their typeCode index. Each lookup scans the slots in order and
 * returns the first match or null. setItem and clearSlot pass the manager to the registered
 * listener after changing a slot.
 */
package unnamed;

import java.util.Vector;

public final class EquipmentManager {
   /**
    * The slot array is allocated here in getInstance, not in the private constructor.
    */
   private static EquipmentManager instance = null;
   // 装备槽（一组 Item）
   private Item[] slots;
   // 装备总数
   private int equippedCount = 0;
   // 装备槽名称
   public static String[] slotNames = new String[]{
           "武器", "手部", "头部", "饰品", "身体",
           "造型", "裤子", "鞋子", "公会", "法宝"
   };
   private Vector listeners = new Vector(1, 0);

   private EquipmentManager() {
   }

   public static EquipmentManager getInstance() {
      if(instance == null) {
         instance = new EquipmentManager();
         instance.slots = new Item[10];
      }
      return instance;
   }

   /**
    * Uses the given array itself as the slot array and recounts from scratch, e.g. [a, null, b]
    * gives equippedCount 2; its length becomes getSlotCount.
    */
   public final void replaceSlots(Item[] items) {
      this.slots = items;
      this.equippedCount = 0;

      for(int i = 0; i < items.length; ++i) {
         if(items[i] != null) {
            ++this.equippedCount;
         }
      }
   }

   public final void setItem(Item item) {
      // The count changes only when a slot goes from empty to filled or back; replacing one item
      // with another leaves it unchanged.
      boolean wasEmpty = this.slots[item.typeCode] == null;
      this.slots[item.typeCode] = item;
      this.notifyListeners();
      if(!wasEmpty) {
         if(item == null) {
            --this.equippedCount;
         }
      } else {
         if(item != null) {
            ++this.equippedCount;
         }
      }
   }

   public final void addListener(EquipListener listener) {
      // Clearing first means only the most recently added listener is ever notified.
      this.listeners.removeAllElements();
      this.listeners.addElement(listener);
   }

   // 检索 slots
   public final Item getSlot(int index) {
      // Negative or too-large indexes give null instead of throwing.
      return index >= 0 && index <= this.slots.length-1? this.slots[index] : null;
   }

   // 比对 Id
   public final Item findItem(int uid, int slotIndex) {
      for(int i = 0; i < this.slots.length; ++i) {
         // Both uid and slotIndex must match; the first slot in array order wins.
         if(this.slots[i] != null && this.slots[i].uid == uid && this.slots[i].slotIndex == slotIndex) {
            return this.slots[i];
         }
      }

      return null;
   }

   public final Item findByGroup(int flag) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null && this.slots[i].extraFlag == flag) {
            return this.slots[i];
         }
      }

      return null;
   }
   
   public final Item findByCode(int code) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null && this.slots[i].uniqueId == code) {
            return this.slots[i];
         }
      }

      return null;
   }

   public final void updateAll(int value) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            this.slots[i].checkExpired();
         }
      }

   }

   public final int getSlotCount() {
      return this.slots.length;
   }

   public final void clearSlot(byte index) {
      if(this.slots[index] != null) {
         --this.equippedCount;
      }

      this.slots[index] = null;
      this.notifyListeners();
   }

   public final void notifyListeners() {
      for(int i = 0; i < this.listeners.size(); ++i) {
         ((EquipListener)this.listeners.elementAt(i)).onData(this);
      }

   }
}
