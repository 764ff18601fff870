/*
 * Holds one mutable int value; the constructor leaves its screen argument unused.
 */
package unnamed;

final class Counter {
   int value;

   Counter(ServerListScreen screen) {
   }
}
