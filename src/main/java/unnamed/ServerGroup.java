package unnamed;

/**
 * Holds a server host and port, a backup host and port, and its entries; the constructor keeps
 * nothing.
 */
final class ServerGroup {
  ItemKey[] entries;
  String backupHost;
  String host;
  int port;
  int backupPort;

  ServerGroup(ServerListScreen screen) {
  }
}
