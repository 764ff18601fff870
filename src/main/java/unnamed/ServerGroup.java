package unnamed;

/**
 * Holds a named server host, port and state with its entries; the constructor keeps nothing.
 */
final class ServerGroup {
  ItemKey[] entries;
  String name;
  String host;
  int port;
  int state;

  ServerGroup(ServerListScreen screen) {
  }
}
