/*
 * Keeps up to five distinct elements sorted by their distance to a fixed reference element,
 * nearest first. A cursor lets callers cycle through them with next; findIndex moves that cursor,
 * and clear resets it to zero.
 */
package unnamed;

import java.util.Vector;

public final class TopList {
   private Vector entries;
   private boolean ascending;
   private int cursor;
   private Element reference;

   static {
      byte[][] orderTable = new byte[][]{{100, 100, 2, 0, 3, 1, 4, 5, 0}, {100, 100, 0, 4, 3, 1, 2, 5, 0}};
   }

   public TopList(boolean ascending, Element reference) {
      this.entries = new Vector(6, 0);
      this.ascending = false;
      this.cursor = 0;
      this.reference = null;
      this.ascending = ascending;
      this.reference = reference;
   }

   // Keeps at most five entries, ordered by distance to the reference element.
   public final void add(Element element) {
      if (!this.entries.contains(element)) {
         int distance = element.position.distanceTo(this.reference.position);

         int index;
         // Stops at the first entry that is strictly farther, so ties go after existing entries;
         // with distances 3, 5, 5 a new element at 5 lands at index 3.
         for(index = 0; index < this.entries.size() && distance >= ((Element)this.entries.elementAt(index)).position.distanceTo(this.reference.position); ++index) {
         }

         this.entries.insertElementAt(element, index);
         // A sixth entry is dropped, which can be the one just inserted if it is the farthest.
         if (this.entries.size() > 5) {
            this.entries.removeElementAt(5);
         }

      }
   }

   public final void clear() {
      this.entries.removeAllElements();
      this.cursor = 0;
   }

   public final Element next() {
      if (!this.entries.isEmpty()) {
         ++this.cursor;
         // The cursor is advanced before reading, so the first call returns index 1, not 0;
         // Util.wrapIndex keeps it between 0 and size-1.
         this.cursor = Util.wrapIndex(0, this.cursor, this.entries.size() - 1);
         return (Element)this.entries.elementAt(this.cursor);
      } else {
         return null;
      }
   }

   public final int size() {
      return this.entries.size();
   }

   public final Element get(int index) {
      // Returns null for an index past the end; a negative index is not checked.
      return index < this.entries.size() ? (Element)this.entries.elementAt(index) : null;
   }

   public final int findIndex(Element element) {
      int index;
      // Finding an element also moves the cursor there, so next continues from it.
      if ((index = this.entries.indexOf(element)) != -1) {
         this.cursor = index;
         return index;
      } else {
         return -1;
      }
   }
}
