/*
 * StandInServer: a STAND-IN for the game's server.
 *
 * The real game server is not part of this project and is not rebuilt here. This file is a
 * plain, in-memory stand-in so the client (ixvobex.MyMIDlet) can be run and tried out: it serves
 * the HTTP server list and speaks the client's TCP wire format exactly as the client's own
 * reading and writing code expects (unnamed.PacketWriter / PacketReader / PacketBuffer /
 * SocketClient, the screens' handleMessage methods and the handlers that GameCanvas routes).
 * Every reply is computed from what the client sent and from the state kept here; nothing is
 * persisted, so all accounts and roles are gone when it stops.
 *
 * Start (JDK 11+ single-file launch, no build step):
 *     java stubs/server/StandInServer.java [httpPort] [gamePort]
 * Defaults: HTTP 8080 (the client always asks port 8080), game socket 8090.
 * Optional system properties (put them before the file name, e.g. java -Dstandin.quiet=true ...):
 *     standin.host       address put into the server list (default 127.0.0.1)
 *     standin.maxOnline  players admitted at once before the login queue starts (default 50)
 *     standin.quiet      true = do not log every packet
 *     standin.mapinfo    a file replacing the built-in MAP_INFO (same "key value" lines)
 *     standin.noticeDelayMs  delay of the announcements after map entry (default 3000)
 * It runs until killed.
 *
 * Wire format (both directions): byte 0x20, byte 2, u16 N, byte F, then N payload bytes; the
 * payload is u16 command + big-endian fields; strings are u16 byte length + UTF-8. The client's
 * 10-second heartbeat is a frame with N = 0 and F = 1 and no command. Server frames use F = 0
 * (the client ignores it).
 *
 * Structure: Session.dispatch() is one switch on the command id with one small method per
 * command. Later jobs add their own case and method there; write replies with Pkt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {

    static int httpPort = 8080;
    static int gamePort = 8090;
    static String listHost = System.getProperty("standin.host", "127.0.0.1");
    static int maxOnline = Integer.getInteger("standin.maxOnline", 50);
    static boolean quiet = Boolean.getBoolean("standin.quiet");

    public static void main(String[] args) throws Exception {
        if (args.length > 0) httpPort = Integer.parseInt(args[0]);
        if (args.length > 1) gamePort = Integer.parseInt(args[1]);
        World.init();
        startHttp();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(gamePort));
        log("stand-in game server: HTTP list on port " + httpPort + ", game socket on port " + gamePort
                + ", listed address " + listHost);
        while (true) {
            Socket socket = server.accept();
            Session session = new Session(socket);
            Thread thread = new Thread(session, "session-" + session.no);
            thread.setDaemon(true);
            thread.start();
        }
    }

    static synchronized void log(String text) {
        System.out.println("[stand-in] " + text);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP server list (ServerListScreen.requestServers)
    // ------------------------------------------------------------------------------------------

    /** One entry of the list: id, name, state (0 火爆, 1 拥挤, 2 满员, 3 维护, 4 关闭). */
    static final Object[][] SERVERS = {
            {1, "桃源一区", 0},
            {2, "桃源二区", 1},
            {3, "龙门三区", 3},
    };

    static void startHttp() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/serverlist/serverlist", StandInServer::serveList);
        http.setExecutor(null);
        http.start();
    }

    /**
     * With header serverlist -1 or -2 the body is the binary list that ServerListScreen reads with
     * DataInputStream: short groupCount; per group byte (ignored), UTF host, int port, UTF
     * backupHost, int backupPort, short entryCount; per entry short id, UTF name, short state.
     * Any other header value gets a short UTF-8 text (the client only prints it).
     */
    static void serveList(HttpExchange ex) throws IOException {
        String value = ex.getRequestHeaders().getFirst("serverlist");
        byte[] body;
        if ("-1".equals(value) || "-2".equals(value)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(1);                 // one group
            out.writeByte(0);                  // ignored by the client
            out.writeUTF(listHost);            // primary endpoint (network mode 0)
            out.writeInt(gamePort);
            out.writeUTF(listHost);            // backup endpoint (network mode 1)
            out.writeInt(gamePort);
            out.writeShort(SERVERS.length);
            for (Object[] s : SERVERS) {
                out.writeShort((Integer) s[0]);
                out.writeUTF((String) s[1]);
                out.writeShort((Integer) s[2]);
            }
            out.flush();
            body = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            body = "stand-in server list: send header serverlist: -1 or -2".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        log("HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI() + " serverlist=" + value + " -> "
                + body.length + " bytes");
        ex.sendResponseHeaders(200, body.length);   // sets Content-Length
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Packet building and reading
    // ------------------------------------------------------------------------------------------

    /** An outgoing packet: u16 command then big-endian fields. */
    static final class Pkt {
        final int cmd;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Pkt(int cmd) {
            this.cmd = cmd;
            s16(cmd);
        }

        Pkt i32(int v) {
            bytes.write(v >>> 24);
            bytes.write(v >>> 16);
            bytes.write(v >>> 8);
            bytes.write(v);
            return this;
        }

        Pkt s16(int v) {
            bytes.write(v >>> 8);
            bytes.write(v);
            return this;
        }

        Pkt b8(int v) {
            bytes.write(v);
            return this;
        }

        /** u16 byte length + UTF-8, as PacketBuffer.readUtf reads it. */
        Pkt str(String v) {
            byte[] b = (v == null ? "" : v).getBytes(StandardCharsets.UTF_8);
            s16(b.length);
            bytes.write(b, 0, b.length);
            return this;
        }

        /** The framed packet: 0x20, 2, u16 N, flag 0, payload. */
        byte[] frame() {
            byte[] payload = bytes.toByteArray();
            if (payload.length + 5 > 16384) throw new IllegalStateException("packet too big for the client ring: " + cmd);
            byte[] out = new byte[payload.length + 5];
            out[0] = 0x20;
            out[1] = 2;
            out[2] = (byte) (payload.length >>> 8);
            out[3] = (byte) payload.length;
            out[4] = 0;
            System.arraycopy(payload, 0, out, 5, payload.length);
            return out;
        }
    }

    /** Reads the fields of one incoming payload (after the command id). */
    static final class In {
        final byte[] b;
        int pos;

        In(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        int left() {
            return b.length - pos;
        }

        int u8() {
            return pos < b.length ? b[pos++] & 0xff : 0;
        }

        int s8() {
            return (byte) u8();
        }

        int s16() {
            return (short) ((u8() << 8) | u8());
        }

        int u16() {
            return ((u8() << 8) | u8());
        }

        int i32() {
            return (u8() << 24) | (u8() << 16) | (u8() << 8) | u8();
        }

        String str() {
            int n = u16();
            n = Math.min(n, left());
            String s = new String(b, pos, n, StandardCharsets.UTF_8);
            pos += n;
            return s;
        }
    }

    // ------------------------------------------------------------------------------------------
    // In-memory state
    // ------------------------------------------------------------------------------------------

    static final class Account {
        int id;
        String name;
        String password;
        int key;                       // second int of reply 7, echoed by the client in 2005
        final List<Role> roles = new ArrayList<>();
    }

    static final class Item {
        int templateId;                // low 16 bits of uid
        int uniqueId;
        String name;
        int count;                     // "grade" byte = stack count
        int quality;
        int slot;                      // typeCode: bag slot, or equipment slot when worn
        int reqLevel;
        int kind;                      // catalogType (low 4 bits = kind; 1/9 equipment)
        int bind;
        int price;
        int job;
        int durability = 100;
        int physAtk;
        int physDef;
        int hp;

        int uid() {
            return (1 << 16) | (templateId & 0xffff);
        }
    }

    static final class Role {
        int id;                        // also the player's entity id (< 20 000 000 = player zone)
        int accountId;
        String name;
        int job;                       // 1..3
        int style;
        int weapon;
        int level = 1;
        int exp;
        int hp = 120, maxHp = 120, mp = 60, maxMp = 60;
        int gold = 1000;               // 金
        int silver = 5000;             // 银
        int mapId;
        int x, y;                      // pixels
        int dir = 1;
        final List<Item> bag = new ArrayList<>();
        final List<Item> equipment = new ArrayList<>();
        int bagCapacity = 40;
    }

    /** A non-player unit of the map: NPC (zone 3), monster (zone 2) or a resident player (zone 5). */
    static final class Unit {
        int id;
        String name;
        int type;
        int level;
        int x, y;                      // pixels
        int hp, mp;
        int templateId;
        int dir = 1;
    }

    static final class MapInfo {
        int id = 1;
        String name = "新手村";
        int width = 40, height = 40;   // tiles
        int spawnTileX = 5, spawnTileY = 5;
        final List<Unit> units = new ArrayList<>();
    }

    static final class World {
        static final Map<String, Account> accounts = new LinkedHashMap<>();
        static final Map<Integer, Account> accountsById = new LinkedHashMap<>();
        static final Map<Integer, Role> roles = new LinkedHashMap<>();
        static final List<Session> sessions = new CopyOnWriteArrayList<>();
        static final List<Session> queue = new ArrayList<>();
        static MapInfo map = new MapInfo();
        static int nextAccountId = 1001;
        static int nextRoleId = 10001;
        static int nextItemUnique = 500001;

        static void init() {
            map = MapLoader.load();
            log("map " + map.id + " (" + map.name + ") " + map.width + "x" + map.height + " tiles, spawn tile "
                    + map.spawnTileX + "," + map.spawnTileY + ", " + map.units.size() + " units");
        }

        static synchronized Account findAccount(String name) {
            return accounts.get(name);
        }

        static synchronized Account createAccount(String name, String password) {
            Account a = new Account();
            a.id = nextAccountId++;
            a.name = name;
            a.password = password;
            accounts.put(name, a);
            accountsById.put(a.id, a);
            return a;
        }

        static synchronized boolean roleNameTaken(String name) {
            for (Role r : roles.values()) if (r.name.equals(name)) return true;
            for (Unit u : map.units) if (u.name.equals(name)) return true;
            return false;
        }

        static synchronized Role createRole(Account a, String name, int job) {
            Role r = new Role();
            r.id = nextRoleId++;
            r.accountId = a.id;
            r.name = name;
            r.job = job;
            r.mapId = map.id;
            r.x = map.spawnTileX * 16 + 8;
            r.y = map.spawnTileY * 16 + 8;
            starterItems(r);
            a.roles.add(r);
            roles.put(r.id, r);
            return r;
        }

        static synchronized boolean deleteRole(Account a, int roleId) {
            for (Role r : a.roles) {
                if (r.id == roleId) {
                    a.roles.remove(r);
                    roles.remove(roleId);
                    return true;
                }
            }
            return false;
        }

        /** A few starting items: potions and a stone in the bag, a weapon and armour worn. */
        static void starterItems(Role r) {
            r.bag.add(item(101, "小还丹", 10, 1, 0, 1, 3, 20));
            r.bag.add(item(102, "小回气丹", 5, 1, 1, 1, 3, 20));
            r.bag.add(item(201, "强化石", 3, 2, 2, 1, 4, 50));
            String[] weapons = {"新手长剑", "新手法杖", "新手弓"};
            Item w = item(300 + r.job, weapons[Math.max(0, Math.min(2, r.job - 1))], 1, 1, 0, 1, 1, 100);
            w.job = r.job;
            w.physAtk = 12;
            r.equipment.add(w);
            Item armour = item(311, "布衣", 1, 1, 1, 1, 1, 80);
            armour.physDef = 8;
            armour.hp = 20;
            r.equipment.add(armour);
        }

        static Item item(int templateId, String name, int count, int quality, int slot, int reqLevel, int kind, int price) {
            Item it = new Item();
            it.templateId = templateId;
            it.uniqueId = nextItemUnique++;
            it.name = name;
            it.count = count;
            it.quality = quality;
            it.slot = slot;
            it.reqLevel = reqLevel;
            it.kind = kind;
            it.price = price;
            return it;
        }

        static synchronized int onlineCount() {
            int n = 0;
            for (Session s : sessions) if (s.account != null && !s.queued) n++;
            return n;
        }

        static synchronized Unit findUnit(int id) {
            for (Unit u : map.units) if (u.id == id) return u;
            return null;
        }

        static Session inWorld(int roleId) {
            for (Session s : sessions) if (s.role != null && s.inWorld && s.role.id == roleId) return s;
            return null;
        }
    }

    /**
     * The one map the client ships (src/main/resources/map/maps/01/map01.bm: 40 x 30 tiles of
     * 16 px, border tiles blocked; sprites npc/npc01..10, monster/mon01..10, actor/1..3).
     * Lines "key value...": id, name, width, height, spawn (tileX tileY), npc (tileX tileY name
     * [sprite]), monster (tileX tileY name [templateId = sprite]).
     */
    static final String MAP_INFO = String.join("\n",
            "id 1",
            "name 新手村",
            "width 40",
            "height 30",
            "spawn 20 15",
            "npc 15 12 村长 1",
            "npc 24 12 杂货商 2",
            "monster 25 18 野狼 1",
            "monster 28 10 野狼 1");

    /**
     * Builds the map from MAP_INFO, or from the file named by -Dstandin.mapinfo (same format) when
     * given. Unknown keys are ignored. The resident other player stands two tiles from the spawn.
     */
    static final class MapLoader {
        static MapInfo load() {
            MapInfo m = new MapInfo();
            List<int[]> npcTiles = new ArrayList<>();
            List<String> npcNames = new ArrayList<>();
            List<int[]> monTiles = new ArrayList<>();
            List<String> monNames = new ArrayList<>();
            List<String> lines = new ArrayList<>(List.of(MAP_INFO.split("\n")));
            String fileName = System.getProperty("standin.mapinfo");
            if (fileName != null) {
                try {
                    lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log("map info " + fileName + ": " + e);
                }
            }
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] p = line.replace('=', ' ').replace(':', ' ').replace(',', ' ').trim()
                        .split("\\s+");
                String k = p[0].toLowerCase();
                try {
                    if (k.equals("id") || k.equals("mapid") || k.equals("map")) m.id = Integer.parseInt(p[1]);
                    else if (k.equals("name") || k.equals("mapname")) m.name = p[1];
                    else if (k.equals("width")) m.width = Integer.parseInt(p[1]);
                    else if (k.equals("height")) m.height = Integer.parseInt(p[1]);
                    else if (k.equals("size")) {
                        m.width = Integer.parseInt(p[1]);
                        m.height = Integer.parseInt(p[2]);
                    } else if (k.startsWith("spawn")) {
                        m.spawnTileX = Integer.parseInt(p[1]);
                        m.spawnTileY = Integer.parseInt(p[2]);
                    } else if (k.startsWith("npc")) {
                        int sprite = p.length > 4 ? parseOr(p[4], npcTiles.size() + 1) : npcTiles.size() + 1;
                        npcTiles.add(new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2]), sprite});
                        npcNames.add(p.length > 3 ? p[3] : null);
                    } else if (k.startsWith("monster") || k.startsWith("mob")) {
                        int t = p.length > 4 ? parseOr(p[4], 1) : 1;
                        monTiles.add(new int[]{Integer.parseInt(p[1]), Integer.parseInt(p[2]), t});
                        monNames.add(p.length > 3 ? p[3] : null);
                    }
                } catch (RuntimeException e) {
                    log("map info: skipped line: " + raw);
                }
            }
            int sx = m.spawnTileX, sy = m.spawnTileY;
            if (npcTiles.isEmpty()) {
                npcTiles.add(new int[]{sx + 3, sy, 1});
                npcNames.add(null);
                npcTiles.add(new int[]{sx, sy + 3, 2});
                npcNames.add(null);
            }
            if (monTiles.isEmpty()) {
                monTiles.add(new int[]{sx + 6, sy + 4, 1});
                monNames.add(null);
                monTiles.add(new int[]{sx + 8, sy + 6, 1});
                monNames.add(null);
                monTiles.add(new int[]{sx + 5, sy + 8, 1});
                monNames.add(null);
            }
            String[] defaultNpc = {"村长", "杂货商", "铁匠", "药师", "守卫"};
            for (int i = 0; i < npcTiles.size(); i++) {
                Unit u = new Unit();
                u.id = 300200001 + i;                       // zone 3 (NPC)
                u.name = npcNames.get(i) != null ? npcNames.get(i) : defaultNpc[i % defaultNpc.length];
                u.level = 30;
                u.hp = u.mp = 1000;
                u.type = 1;                                 // NameFormatter mode
                u.templateId = npcTiles.get(i)[2];          // sprite npc/npcNN
                u.x = npcTiles.get(i)[0] * 16 + 8;
                u.y = npcTiles.get(i)[1] * 16 + 8;
                m.units.add(u);
            }
            for (int i = 0; i < monTiles.size(); i++) {
                Unit u = new Unit();
                u.id = 300000001 + i;                       // zone 2 (monster)
                u.name = monNames.get(i) != null ? monNames.get(i) : "野兔";
                u.level = 1 + i;
                u.hp = 50 + 10 * i;
                u.mp = 0;
                u.type = 0;
                u.templateId = monTiles.get(i)[2];          // sprite monster/monNN
                u.x = monTiles.get(i)[0] * 16 + 8;
                u.y = monTiles.get(i)[1] * 16 + 8;
                m.units.add(u);
            }
            Unit other = new Unit();                        // zone 5: a resident other player
            other.id = 19000001;
            other.name = "路人甲";
            other.level = 5;
            other.hp = 200;
            other.mp = 100;
            other.type = 1;                                 // job (actor/1/...)
            other.templateId = 0;                           // look (animId)
            other.x = (sx + 2) * 16 + 8;
            other.y = (sy + 2) * 16 + 8;
            m.units.add(other);
            return m;
        }

        static int parseOr(String s, int d) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return d;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // One client connection
    // ------------------------------------------------------------------------------------------

    static int sessionCounter = 0;

    static final class Session implements Runnable {
        final Socket socket;
        final int no;
        DataOutputStream out;
        volatile Account account;
        volatile Role role;
        volatile boolean queued;
        volatile boolean inWorld;

        Session(Socket socket) {
            this.socket = socket;
            synchronized (StandInServer.class) {
                this.no = ++sessionCounter;
            }
        }

        void log(String text) {
            StandInServer.log("#" + no + (account != null ? " " + account.name : "") + " " + text);
        }

        public void run() {
            log("connected from " + socket.getRemoteSocketAddress());
            World.sessions.add(this);
            try {
                socket.setTcpNoDelay(true);
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int magic = in.readUnsignedByte();
                    int second = in.readUnsignedByte();
                    int n = in.readUnsignedShort();
                    int flag = in.readUnsignedByte();
                    if (magic != 0x20 || second != 2) log(String.format("odd header %02x %02x", magic, second));
                    byte[] payload = new byte[n];
                    in.readFully(payload);
                    if (n == 0) {
                        // The client's 10 s heartbeat. After login the client gives up when no
                        // byte arrives for 60 s, so it is answered with 7099 (keep-alive).
                        if (!quiet) log("heartbeat (flag " + flag + ")");
                        if (account != null) send(new Pkt(KEEPALIVE));
                        continue;
                    }
                    In r = new In(payload, 0);
                    int cmd = r.u16();
                    if (!quiet) log("<- " + cmd + " (" + (n - 2) + " bytes)");
                    try {
                        dispatch(cmd, r);
                    } catch (RuntimeException e) {
                        log("error handling " + cmd + ": " + e);
                        e.printStackTrace();
                    }
                }
            } catch (EOFException e) {
                log("disconnected");
            } catch (IOException e) {
                log("connection closed: " + e.getMessage());
            } finally {
                leave();
            }
        }

        synchronized void send(Pkt p) {
            if (out == null) return;
            try {
                out.write(p.frame());
                out.flush();
                if (!quiet) log("-> " + p.cmd + " (" + (p.bytes.size() - 2) + " bytes)");
            } catch (IOException e) {
                log("send " + p.cmd + " failed: " + e.getMessage());
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void leave() {
            World.sessions.remove(this);
            boolean admitNext;
            synchronized (World.class) {
                World.queue.remove(this);
                admitNext = account != null && !queued;
            }
            if (inWorld && role != null) broadcastLeave();
            inWorld = false;
            close();
            if (admitNext) Session.advanceQueue();
        }

        // --------------------------------------------------------------------------------------
        // Dispatch: one case per command id, one method per command.
        // --------------------------------------------------------------------------------------

        void dispatch(int cmd, In r) {
            switch (cmd) {
                case 1: onRegister(r); break;
                case 4: onLogin(r); break;
                case 11: onQueueCancel(r, false); break;
                case 4155: onQueueCancel(r, true); break;
                case 2005: onRoleList(r); break;
                case 2008: onCreateRole(r); break;
                case 2009: onEnterWorld(r); break;
                case 2015: onDeleteRole(r); break;
                case 2020: onPosition(r); break;
                case 2025: onEntityRequest(r); break;
                case 2106: onAnnouncement(r); break;
                default:
                    log("no stand-in reply for command " + cmd + " (" + r.left() + " bytes)");
            }
        }

        // ---- 1: register. int serverId, string account, string password, byte 0, short spare,
        //      short versionMajor, short versionMinor -> 2 (short code, string msg), then 7/10.
        void onRegister(In r) {
            int serverId = r.i32();
            String name = r.str();
            String password = r.str();
            r.u8();
            r.s16();
            r.s16();
            r.s16();
            log("register '" + name + "' on server " + serverId);
            if (name.length() < 3 || name.length() > 10 || password.length() < 6 || password.length() > 16) {
                send(new Pkt(2).s16(1002).str("账号长度3到10个字符，密码长度6到16个字符"));
                return;
            }
            Account a;
            synchronized (World.class) {
                if (World.findAccount(name) != null) {
                    a = null;
                } else {
                    a = World.createAccount(name, password);
                }
            }
            if (a == null) {
                send(new Pkt(2).s16(1004).str("该账号已被注册"));
                return;
            }
            send(new Pkt(2).s16(1003).str("注册成功"));
            // RegisterScreen then waits for 5/10; the new account is logged in directly (reply 7).
            admit(a);
        }

        // ---- 4: log in. int version, string user, string password, short, short
        //      -> 7 (ok / full), 5 (short code, string msg), or 10 (queue).
        void onLogin(In r) {
            int start = r.pos;
            r.i32();
            String user = r.str();
            String password = r.str();
            if (r.left() != 4) {
                // GameCanvas.version may be written as a string instead of an int.
                r.pos = start;
                r.str();
                user = r.str();
                password = r.str();
            }
            log("login '" + user + "'");
            Account a = World.findAccount(user);
            if (user.length() < 3 || user.length() > 10) {
                send(new Pkt(5).s16(1007).str("账号错误！"));
            } else if (a == null) {
                send(new Pkt(5).s16(1006).str("账号不存在！"));
            } else if (!a.password.equals(password)) {
                send(new Pkt(5).s16(1008).str("密码错误！"));
            } else {
                admit(a);
            }
        }

        /** Log the account in: duplicate logins are kicked, over capacity goes to the queue. */
        void admit(Account a) {
            for (Session s : World.sessions) {
                if (s != this && s.account == a) {
                    s.log("logged in elsewhere: closing");
                    s.send(new Pkt(DUPLICATE_LOGIN));
                    s.close();
                }
            }
            int position = 0;
            synchronized (World.class) {
                account = a;
                a.key = (int) (Math.random() * Integer.MAX_VALUE);
                if (World.onlineCount() - 1 >= maxOnline || !World.queue.isEmpty()) {
                    queued = true;
                    if (!World.queue.contains(this)) World.queue.add(this);
                    position = World.queue.indexOf(this);
                }
            }
            if (queued) {
                send(new Pkt(10).i32(position));
                return;
            }
            sendLoginOk();
        }

        /** 7: int accountId, int key, short result (8 ok), string, short. */
        void sendLoginOk() {
            send(new Pkt(7).i32(account.id).i32(account.key).s16(8).str("").s16(0));
        }

        /** When someone leaves, the first queued session is admitted and the others told their place. */
        static void advanceQueue() {
            Session first = null;
            List<Session> rest;
            synchronized (World.class) {
                if (!World.queue.isEmpty() && World.onlineCount() < maxOnline) {
                    first = World.queue.remove(0);
                    first.queued = false;
                }
                rest = new ArrayList<>(World.queue);
            }
            if (first != null) first.sendLoginOk();
            for (int i = 0; i < rest.size(); i++) rest.get(i).send(new Pkt(10).i32(i));
        }

        // ---- 11 (RegisterScreen queue cancel, no body) / 4155 (LoginScreen queue cancel, int uid)
        void onQueueCancel(In r, boolean withId) {
            if (withId) r.i32();
            synchronized (World.class) {
                World.queue.remove(this);
                queued = false;
                account = null;
            }
            log("left the login queue");
        }

        Account requireAccount(int accountId) {
            if (account != null) return account;
            synchronized (World.class) {
                return World.accountsById.get(accountId);
            }
        }

        // ---- 2005: int accountId, int key -> 2010 role list.
        void onRoleList(In r) {
            int accountId = r.i32();
            int key = r.i32();
            Account a = requireAccount(accountId);
            if (a == null || a.id != accountId || a.key != key) {
                log("2005 with unknown account " + accountId + "/" + key);
                if (a == null) {
                    send(new Pkt(2010).b8(0));
                    return;
                }
            }
            leaveWorld();
            sendRoleList(a);
        }

        /** 2010: byte n, n x (int roleId, string name, byte level, byte job, byte style, byte weapon, string notice). */
        void sendRoleList(Account a) {
            Pkt p = new Pkt(2010);
            synchronized (World.class) {
                int n = Math.min(3, a.roles.size());
                p.b8(n);
                for (int i = 0; i < n; i++) {
                    Role role = a.roles.get(i);
                    p.i32(role.id).str(role.name).b8(role.level).b8(role.job).b8(role.style).b8(role.weapon)
                            .str(World.map.name);
                }
            }
            send(p);
        }

        // ---- 2008: int accountId, string name, byte job (1..3), byte 0
        //      -> 2013 (short 2013 ok / 2014 name taken, int roleId) or 2047 (error).
        void onCreateRole(In r) {
            int accountId = r.i32();
            String name = r.str().trim();
            int job = r.u8();
            int style = r.u8();
            Account a = requireAccount(accountId);
            if (a == null) {
                send(new Pkt(2047).str("请先登录"));
                return;
            }
            if (name.isEmpty() || name.length() > 12 || job < 1 || job > 3) {
                send(new Pkt(2047).str("角色名或职业无效"));
                return;
            }
            Role created = null;
            boolean taken;
            synchronized (World.class) {
                taken = World.roleNameTaken(name);
                if (!taken && a.roles.size() < 3) {
                    created = World.createRole(a, name, job);
                    created.style = style;
                }
            }
            if (taken) {
                send(new Pkt(2013).s16(2014).i32(0));
            } else if (created == null) {
                send(new Pkt(2047).str("角色已满"));
            } else {
                log("created role " + created.id + " '" + name + "' job " + job);
                send(new Pkt(2013).s16(2013).i32(created.id));
                // The client only calls enterLoading() after 2013 and sends no 2009: enter here.
                enterWorld(created);
            }
        }

        // ---- 2015: int accountId, int roleId -> 2030 (int roleId, short 2031 deleted / 2032 not).
        void onDeleteRole(In r) {
            int accountId = r.i32();
            int roleId = r.i32();
            Account a = requireAccount(accountId);
            boolean ok;
            synchronized (World.class) {
                ok = a != null && (role == null || role.id != roleId || !inWorld) && World.deleteRole(a, roleId);
            }
            log("delete role " + roleId + (ok ? " ok" : " refused"));
            send(new Pkt(2030).i32(roleId).s16(ok ? 2031 : 2032));
        }

        // ---- 2009: int playerId, int roleId -> the world packets.
        void onEnterWorld(In r) {
            int first = r.i32();
            int second = r.i32();
            Role chosen = null;
            synchronized (World.class) {
                Role a = World.roles.get(second);
                Role b = World.roles.get(first);
                for (Role x : new Role[]{a, b}) {
                    if (x != null && (account == null || x.accountId == account.id)) {
                        chosen = x;
                        break;
                    }
                }
            }
            if (chosen == null) {
                send(new Pkt(2047).str("角色不存在"));
                return;
            }
            enterWorld(chosen);
        }

        // ---- 2020: int id, short state (1 idle / 0 walking), short tileX, short tileY.
        void onPosition(In r) {
            r.i32();
            int state = r.s16();
            int tx = r.s16();
            int ty = r.s16();
            if (role == null) return;
            synchronized (World.class) {
                role.x = tx * 16 + 8;
                role.y = ty * 16 + 8;
            }
            if (!quiet) log("position " + tx + "," + ty + (state == 0 ? " walking" : " idle"));
            broadcastMove(state);
        }

        // ---- 2025: int playerId, short n, n x int id -> spawn records of the known ones.
        void onEntityRequest(In r) {
            r.i32();
            int n = r.s16();
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < n && r.left() >= 4; i++) ids.add(r.i32());
            sendSpawnList(ids);
        }

        // --------------------------------------------------------------------------------------
        // World entry and the world packets (ids fixed by GameCanvas)
        // --------------------------------------------------------------------------------------

        /* World packet ids, fixed by the comment block at the top of ixvobex.GameCanvas. */
        static final int MAP_ENTER = 7001, SELF_INFO = 7002, BAG = 7003, EQUIPMENT = 7004;
        static final int MOVE = 7010, PLAYER_INFO = 7011, PLACE_OBJECT = 7016, STATE_CHANGE = 7017;
        static final int SPAWN_LIST = 7019, SYNC = 7021, SELF_POSITION = 7040, SELF_ATTRIBUTE = 7041;
        static final int SELF_STATUS = 7042, QUICK_BAR = 7050, PARTY = 7060, DUPLICATE_LOGIN = 7061;
        static final int KEEPALIVE = 7099;
        static final int SPEED = 50;                 // BattleUnit's default moveSpeed
        static final long NOTICE_DELAY_MS = Long.getLong("standin.noticeDelayMs", 3000L);

        void leaveWorld() {
            if (inWorld && role != null) broadcastLeave();
            inWorld = false;
        }

        /**
         * Entering the world (after 2009, or after 2013 for a new role): 7002, 7003, 7004, 7050 and
         * 7060 first (7001 places the player with the values of the last 7002), then 7001 (loads the
         * map and ends the loading screen), then 7042 (gold, silver) and 7019 with the map's units
         * and the other players. 7001 clears the client's entities, so spawns come after it.
         * The announcements (2105 + 2107) follow after NOTICE_DELAY_MS, when the loading bar has
         * finished and AnnouncementPage (36) is open to take them.
         */
        void enterWorld(Role chosen) {
            leaveWorld();
            role = chosen;
            MapInfo m = World.map;
            synchronized (World.class) {
                if (role.mapId != m.id || role.x <= 0 || role.y <= 0) {
                    role.mapId = m.id;
                    role.x = m.spawnTileX * 16 + 8;
                    role.y = m.spawnTileY * 16 + 8;
                }
            }
            log("enters map " + m.id + " as role " + role.id + " '" + role.name + "' at " + role.x + "," + role.y);
            sendSelfInfo();
            sendBag();
            sendEquipment();
            sendQuickBar();
            sendParty();
            sendMapEnter();
            sendSelfStatus();
            inWorld = true;
            // everything on the map: NPCs, monsters, the resident player and other online players
            List<Integer> ids = new ArrayList<>();
            synchronized (World.class) {
                for (Unit u : m.units) ids.add(u.id);
            }
            for (Session s : World.sessions) if (s != this && s.inWorld && s.role != null) ids.add(s.role.id);
            sendSpawnList(ids);
            broadcastArrive();
            final Role entered = role;
            Thread later = new Thread(() -> {
                try {
                    Thread.sleep(NOTICE_DELAY_MS);
                } catch (InterruptedException ignored) {
                }
                if (inWorld && role == entered && !socket.isClosed()) sendAnnouncements();
            });
            later.setDaemon(true);
            later.start();
        }

        /** 7001 map entry: int mapId, string mapName, short x, short y (pixels), byte direction. */
        void sendMapEnter() {
            send(new Pkt(MAP_ENTER).i32(role.mapId).str(World.map.name).s16(role.x).s16(role.y).b8(role.dir));
        }

        /** 7002 own info: string name, int level, int hp, int mp, int maxHp, int maxMp. */
        void sendSelfInfo() {
            send(new Pkt(SELF_INFO).str(role.name).i32(role.level).i32(role.hp).i32(role.mp).i32(role.maxHp)
                    .i32(role.maxMp));
        }

        /** 7042 PlayerInfo.readStatus: int (returned, unused), int currency: sent as gold, silver. */
        void sendSelfStatus() {
            send(new Pkt(SELF_STATUS).i32(role.gold).i32(role.silver));
        }

        /** 7003 bag: byte capacity, byte n, n x ITEM (typeCode = bag slot). */
        void sendBag() {
            Pkt p = new Pkt(BAG).b8(role.bagCapacity).b8(role.bag.size());
            for (Item it : role.bag) writeItem(p, it);
            send(p);
        }

        /** 7004 equipment: byte n, n x ITEM (typeCode = equipment slot 0..9). */
        void sendEquipment() {
            Pkt p = new Pkt(EQUIPMENT).b8(role.equipment.size());
            for (Item it : role.equipment) writeItem(p, it);
            send(p);
        }

        /**
         * 7050 quick bar: byte n, n x QuickSlot.readFrom record. The potions of the bag go on slots
         * 0.., each as kind 0: byte slot, byte kind 0, short frame, int itemId (template), int tag
         * (bag slot), byte typeId (the item kind, not 7), short count.
         */
        void sendQuickBar() {
            Pkt p = new Pkt(QUICK_BAR);
            List<Item> potions = new ArrayList<>();
            for (Item it : role.bag) if (it.kind == 3) potions.add(it);
            p.b8(potions.size());
            for (int i = 0; i < potions.size(); i++) {
                Item it = potions.get(i);
                p.b8(i).b8(0).s16(0).i32(it.templateId).i32(it.slot).b8(it.kind).s16(it.count);
            }
            send(p);
        }

        /** 7060 party: int leaderId, byte n, n x (int id, string name, byte role, byte level, byte state). */
        void sendParty() {
            send(new Pkt(PARTY).i32(0).b8(0));
        }

        // ---- announcements: 2105 byte n, n x (int chapterId, string title); 2107 string title,
        //      string content; 2106 (int playerId, int chapterId) asks for one chapter.
        static final String[][] NOTICES = {
                {"1", "欢迎", "欢迎来到{map}，{name}！NEWLINE这是一台替身服务器（stand-in），只用于试玩客户端。"},
                {"2", "新手指引", "方向键移动，中键与NPC对话。NEWLINE{map}的村长就在出生点附近。"},
        };

        void sendAnnouncements() {
            Pkt list = new Pkt(2105).b8(NOTICES.length);
            for (String[] n : NOTICES) list.i32(Integer.parseInt(n[0])).str(n[1]);
            send(list);
            sendChapter(Integer.parseInt(NOTICES[0][0]));
        }

        void onAnnouncement(In r) {
            r.i32();
            sendChapter(r.i32());
        }

        void sendChapter(int id) {
            for (String[] n : NOTICES) {
                if (Integer.parseInt(n[0]) == id) {
                    String text = n[2].replace("{map}", World.map.name).replace("{name}", role != null ? role.name : "");
                    send(new Pkt(2107).str(n[1]).str(text));
                    return;
                }
            }
            send(new Pkt(2047).str("公告不存在"));
        }

        /**
         * ITEM record (EntryCache 4501 entry): int uid, int slotIndex, int uniqueId, string name,
         * byte grade(count), byte quality, byte typeCode(slot), byte reqLevel, byte catalogType,
         * byte bind, int price, byte job, byte expireType, int expireTime, then for kind 1/9:
         * byte enhance, short durability, short maxDurability, byte extraFlag, byte n, n bytes,
         * STATBITS, byte k, k x INLAY.
         */
        static void writeItem(Pkt p, Item it) {
            p.i32(it.uid()).i32(it.slot).i32(it.uniqueId).str(it.name).b8(it.count).b8(it.quality).b8(it.slot)
                    .b8(it.reqLevel).b8(it.kind).b8(it.bind).i32(it.price).b8(it.job).b8(0).i32(0);
            int kind = it.kind & 15;
            if (kind == 1 || kind == 9) {
                p.b8(0).s16(it.durability).s16(100).b8(0).b8(0);
                writeStatBits(p, it);
                p.b8(0);
            } else if (kind == 5) {
                p.b8(0);
                writeStatBits(p, it);
            } else if (kind == 7) {
                p.b8(0).b8(0).s16(0).b8(0);
                writeStatBits(p, it);
            }
        }

        /** STATBITS: int mask, then one short per set bit (bits 0 hp, 5 physAtk, 6 physDef used here). */
        static void writeStatBits(Pkt p, Item it) {
            int mask = 0;
            if (it.hp != 0) mask |= 1;
            if (it.physAtk != 0) mask |= 1 << 5;
            if (it.physDef != 0) mask |= 1 << 6;
            p.i32(mask);
            if (it.hp != 0) p.s16(it.hp);
            if (it.physAtk != 0) p.s16(it.physAtk);
            if (it.physDef != 0) p.s16(it.physDef);
        }

        /** 7019 onSpawnList: short n, records by id zone (5 player, 2 monster, 3 NPC). */
        void sendSpawnList(List<Integer> ids) {
            Pkt p = new Pkt(SPAWN_LIST);
            ByteArrayOutputStream dummy = new ByteArrayOutputStream();
            List<Object> found = new ArrayList<>();
            synchronized (World.class) {
                for (int id : ids) {
                    Unit u = World.findUnit(id);
                    if (u != null) {
                        found.add(u);
                        continue;
                    }
                    Session s = World.inWorld(id);
                    if (s != null && s != this) found.add(s.role);
                }
                p.s16(found.size());
                for (Object o : found) {
                    if (o instanceof Role) writeSpawnPlayer(p, (Role) o);
                    else writeSpawnUnit(p, (Unit) o);
                }
            }
            if (!found.isEmpty()) send(p);
        }

        static void writeSpawnUnit(Pkt p, Unit u) {
            int zone = zoneOf(u.id);
            p.i32(u.id);
            if (zone == 5) {
                writePlayerTail(p, u.name, "", u.hp, u.hp, u.type, u.level, u.dir, u.x, u.y, u.templateId);
            } else if (zone == 2) {
                // string name, int hp, int mp, byte type, byte element, short level, short power, int,
                // short x, short y, short templateId. MonsterUnit.init takes "level" as the sprite
                // number (monster/monNN) and "power" as the animation base, so level = templateId.
                p.str(u.name).i32(u.hp).i32(u.mp).b8(u.type).b8(0).s16(u.templateId).s16(0).i32(0)
                        .s16(u.x).s16(u.y).s16(u.templateId);
            } else if (zone == 3) {
                // string name, int hp, int mp, byte type, byte element, short level, short power,
                // byte flag, byte dir, short x, short y. NameFormatter.load takes "level" as the
                // sprite number (npc/npcNN) and "power" as the animation start.
                p.str(u.name).i32(u.hp).i32(u.mp).b8(u.type).b8(0).s16(u.templateId).s16(0).b8(0).b8(u.dir)
                        .s16(u.x).s16(u.y);
            }
        }

        static void writeSpawnPlayer(Pkt p, Role r) {
            p.i32(r.id);
            writePlayerTail(p, r.name, "", r.hp, r.maxHp, r.job, r.level, r.dir, r.x, r.y, Math.min(2, Math.max(0, r.style)));
        }

        /**
         * Zone 5 record after the id: string name, string title, int cost (0 = no sub label), int
         * maxHp, int hp, byte type, byte level, byte rank, byte dir, byte, byte speed, byte enemy,
         * byte badge, short x, short y, short mountX (0 = none), short mountY, byte skillFlag (0).
         * type = job (actor/<job>/...). The "speed" byte reaches BattleUnit.reset's last
         * parameter, animId, which picks the body sprite (actor/<job>/<name>_0<animId+1>), so it
         * carries the role's look (0..2), not a speed.
         */
        static void writePlayerTail(Pkt p, String name, String title, int hp, int maxHp, int type, int level, int dir,
                                    int x, int y, int look) {
            p.str(name).str(title).i32(0).i32(maxHp).i32(hp).b8(type).b8(level).b8(0).b8(dir).b8(0).b8(look).b8(0)
                    .b8(0).s16(x).s16(y).s16(0).s16(0).b8(0);
        }

        static int zoneOf(int id) {
            if (id < 20000000) return 5;
            if (id < 300000000) return 1;
            if (id < 300200000) return 2;
            if (id < 300500000) return 3;
            if (id < 500600000) return 6;
            return 8;
        }

        /** Other players in the world learn that this one arrived (7019 with its record). */
        void broadcastArrive() {
            for (Session s : World.sessions) {
                if (s != this && s.inWorld) {
                    Pkt p = new Pkt(SPAWN_LIST).s16(1);
                    synchronized (World.class) {
                        writeSpawnPlayer(p, role);
                    }
                    s.send(p);
                }
            }
        }

        /**
         * 7016 onPlaceObject to the others: int id, byte state (after arrival; 1 idle), byte speed,
         * byte tileX, byte tileY. (7010 onMove casts the unit to MonsterUnit, so it is for monsters.)
         */
        void broadcastMove(int state) {
            if (!inWorld) return;
            for (Session s : World.sessions) {
                if (s != this && s.inWorld)
                    s.send(new Pkt(PLACE_OBJECT).i32(role.id).b8(1).b8(SPEED).b8(role.x >> 4).b8(role.y >> 4));
            }
        }

        /** 7017 onStateChange with state 5 (remove) to the others. */
        void broadcastLeave() {
            for (Session s : World.sessions) {
                if (s != this && s.inWorld) s.send(new Pkt(STATE_CHANGE).i32(role.id).b8(5));
            }
        }
    }
}
