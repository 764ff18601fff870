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
        startWandering();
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

    /** Sets the gold of the role in the world with this id and tells its client. Only tests call it. */
    public static void setGold(int roleId, int gold) {
        Session s = World.inWorld(roleId);
        s.role.gold = gold;
        s.sendStats();
        s.sendSelfStatus();
    }

    /**
     * Every 2 s one living monster of the map steps one tile (staying within 2 tiles of where it was
     * placed, off the blocked border) and every session in the world gets 7010 (EntityManager.onMove:
     * int id, byte speed, short x, short y).
     */
    static void startWandering() {
        Thread t = new Thread(() -> {
            Map<Integer, int[]> home = new LinkedHashMap<>();
            java.util.Random random = new java.util.Random();
            while (true) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                Unit moved = null;
                synchronized (World.class) {
                    List<Unit> monsters = new ArrayList<>();
                    for (Unit u : World.map.units) if (Session.zoneOf(u.id) == 2 && u.hp > 0) monsters.add(u);
                    if (monsters.isEmpty()) continue;
                    Unit u = monsters.get(random.nextInt(monsters.size()));
                    int[] h = home.computeIfAbsent(u.id, k -> new int[]{u.x >> 4, u.y >> 4});
                    int tx = (u.x >> 4) + random.nextInt(3) - 1;
                    int ty = (u.y >> 4) + random.nextInt(3) - 1;
                    if (Math.abs(tx - h[0]) <= 2 && Math.abs(ty - h[1]) <= 2 && tx >= 1 && ty >= 1
                            && tx <= World.map.width - 2 && ty <= World.map.height - 2) {
                        u.x = tx * 16 + 8;
                        u.y = ty * 16 + 8;
                        moved = u;
                    }
                }
                if (moved == null) continue;
                for (Session s : World.sessions)
                    if (s.inWorld) s.send(new Pkt(Session.MOVE).i32(moved.id).b8(Session.SPEED).s16(moved.x).s16(moved.y));
            }
        }, "wander");
        t.setDaemon(true);
        t.start();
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
            if (payload.length + 5 > 16374) throw new IllegalStateException("packet too big for the client ring: " + cmd);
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
        final Map<Integer, String> bindings = new LinkedHashMap<>();   // 2098: type 81..83 -> value
        final java.util.Set<String> redeemed = new java.util.HashSet<>(); // 2816: codes used
    }

    /** Redeem codes the stand-in accepts (2816): 10 letters and digits -> the good put in the bag. */
    static final Map<String, Trade.Good> REDEEM_CODES = new LinkedHashMap<>();
    static {
        REDEEM_CODES.put("GIFT2010AB", Trade.POTION);
    }

    static final class Item {
        int templateId;                // low 16 bits of uid (the icon frame)
        int uniqueId;                  // the item's kind id, shared by its stacks (刻印水银 = 11215)
        int serial;                    // this piece: high bits of uid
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
        int hp;                        // equipment: hp bonus; potion (kind 2): hp restored
        int mp;                        // potion (kind 2): mp restored
        int equipSlot;                 // equipment: its slot 0..9 (EquipmentManager.slotNames), sent as extraFlag
        boolean worn;                  // in the equipment: catalogType carries 16
        String desc = "";              // detail text (2513)
        int enhance;                   // equipment: refine level 0..9; mount: training level 0..9
        boolean ridden;                // mount: being ridden (the record's riding byte)
        int[] sockets = new int[0];    // equipment: socket colours (spriteKinds)
        final List<Item> gems = new ArrayList<>();  // equipment: inlaid gems, gem.slot = socket tier
        int color;                     // gem (kind 5): socket colour it fits (extraSlots)
        int baseAtk = -1, baseDef = -1;  // equipment: stats before refining (-1 = not refined yet)
        int expireTime = -1;           // a timed item: seconds until it runs out (-1 = never)

        int uid() {
            return (serial << 16) | (templateId & 0xffff);
        }

        /** A new piece of the same item (split stacks, traded items). */
        Item copy(int count) {
            Item it = World.item(templateId, name, count, quality, slot, reqLevel, kind, price);
            it.uniqueId = uniqueId;
            it.bind = bind;
            it.job = job;
            it.durability = durability;
            it.physAtk = physAtk;
            it.physDef = physDef;
            it.hp = hp;
            it.mp = mp;
            it.equipSlot = equipSlot;
            it.desc = desc;
            return it;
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
        int gold;                      // 金: only a test sets it (setGold)
        int silver = 5000;             // 银
        int mapId;
        int x, y;                      // pixels
        int dir = 1;
        final List<Item> bag = new ArrayList<>();
        final List<Item> equipment = new ArrayList<>();
        int bagCapacity = 40;
        final List<Item> warehouse = new ArrayList<>();
        int warehouseCapacity = 30;
        /** Quick bar (2601): slot -> {kind, frame, itemId, tag, typeId}. */
        final Map<Integer, int[]> quickBar = new LinkedHashMap<>();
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
        int width = 40, height = 30;   // tiles
        int spawnTileX = 20, spawnTileY = 15;
        final List<Unit> units = new ArrayList<>();
    }

    /** Friends, mailboxes, parties, guilds and guild applications (guarded by World.class). */
    static final class Social {
        static final int MAX_FRIENDS = 20, MAX_MAILS = 30, MAIL_DAYS = 30, MAX_TEAM = 5;
        static final int GUILD_COST = 10000, GUILD_LEVEL = 30;      // the client's own text: 10000 银币, 等级要求30

        /** A player by name or id: a role (online when in the world) or the resident player (always online). */
        static final class Person {
            int id, job, level;
            String name;
            boolean online;
        }

        static final class Mail {
            int id, silver;
            String from, title, body, date;  // from null = system
            Item item;
            boolean read, saved;
        }

        static final class Party {
            int leader;
            final List<Integer> members = new ArrayList<>();
        }

        static final class Member {
            final int id;
            int rank, contribution;

            Member(int id, int rank) {
                this.id = id;
                this.rank = rank;
            }
        }

        static final class Guild {
            int id, level = 1, prestige, fund;
            String name, notice;
            final List<Member> members = new ArrayList<>();

            Member member(int id) {
                for (Member m : members) if (m.id == id) return m;
                return null;
            }
        }

        static final Map<Integer, List<String>> friends = new LinkedHashMap<>();
        static final Map<String, List<Mail>> mailboxes = new LinkedHashMap<>();
        static final List<Party> parties = new ArrayList<>();
        static final List<Guild> guilds = new ArrayList<>();
        static final Map<Integer, Integer> applications = new LinkedHashMap<>();   // applicant -> guild
        static final Map<Integer, Integer> inviteFlags = new java.util.concurrent.ConcurrentHashMap<>();
        static int nextMailId = 1, nextGuildId = 1;

        static List<String> friendsOf(int roleId) {
            return friends.computeIfAbsent(roleId, k -> new ArrayList<>());
        }

        static List<Mail> mailbox(String name) {
            return mailboxes.computeIfAbsent(name, k -> new ArrayList<>());
        }

        static Person person(String name) {
            if (name == null) return null;
            for (Role r : World.roles.values()) if (r.name.equals(name)) return person(r.id);
            for (Unit u : World.map.units) if (Session.zoneOf(u.id) == 5 && u.name.equals(name)) return person(u.id);
            return null;
        }

        static Person person(int id) {
            Person p = new Person();
            Role r = World.roles.get(id);
            if (r != null) {
                p.id = r.id;
                p.name = r.name;
                p.job = r.job;
                p.level = r.level;
                p.online = World.inWorld(r.id) != null;
                return p;
            }
            Unit u = World.findUnit(id);
            if (u == null || Session.zoneOf(u.id) != 5) return null;
            p.id = u.id;
            p.name = u.name;
            p.job = u.type;
            p.level = u.level;
            p.online = true;
            return p;
        }

        static Party partyOf(int id) {
            for (Party p : parties) if (p.members.contains(id)) return p;
            return null;
        }

        static Guild guild(int id) {
            for (Guild g : guilds) if (g.id == id) return g;
            return null;
        }

        static Guild guildOf(int id) {
            for (Guild g : guilds) if (g.member(id) != null) return g;
            return null;
        }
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
        static int nextItemUnique = 1;         // serial of the next item piece

        static void init() {
            map = MapLoader.load();
            Play.init(map);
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

        /**
         * A few starting items: potions (kind 2, on the quick bar), a stone, 刻印水银 (11215, for
         * 绑定) and a cap and shoes to put on in the bag; a weapon and (worn) armour equipped.
         */
        static void starterItems(Role r) {
            Item hpPotion = potion(item(101, "小还丹", 10, 1, 0, 1, 2, 20));
            r.bag.add(hpPotion);
            Item mpPotion = potion(item(102, "小回气丹", 5, 1, 1, 1, 2, 20));
            r.bag.add(mpPotion);
            r.bag.add(item(201, "强化石", 3, 2, 2, 1, 4, 50));
            Item mercury = item(5, "刻印水银", 2, 2, 3, 1, 4, 100);
            mercury.uniqueId = 11215;
            mercury.desc = "绑定物品时消耗";
            r.bag.add(mercury);
            Item cap = item(321, "皮帽", 1, 1, 4, 1, 1, 60);
            cap.physDef = 3;
            cap.equipSlot = 2;
            cap.bind = 1;
            r.bag.add(cap);
            Item shoes = item(331, "布鞋", 1, 1, 5, 1, 1, 50);
            shoes.physDef = 2;
            shoes.equipSlot = 7;
            r.bag.add(shoes);
            String[] weapons = {"新手长剑", "新手法杖", "新手弓"};
            Item w = item(300 + r.job, weapons[Math.max(0, Math.min(2, r.job - 1))], 1, 1, 0, 1, 1, 100);
            w.job = r.job;
            w.physAtk = 12;
            w.worn = true;
            r.equipment.add(w);
            Item armour = item(311, "布衣", 1, 1, 4, 1, 1, 80);
            armour.physDef = 8;
            armour.hp = 20;
            armour.equipSlot = 4;
            armour.durability = 80;
            armour.worn = true;
            r.equipment.add(armour);
            r.quickBar.put(0, new int[]{0, hpPotion.templateId, hpPotion.uniqueId, hpPotion.slot, hpPotion.kind});
            r.quickBar.put(1, new int[]{0, mpPotion.templateId, mpPotion.uniqueId, mpPotion.slot, mpPotion.kind});
        }

        /** The potions' effects, wherever they come from: 小还丹 (101) restores 50 hp, 小回气丹 (102) 30 mp. */
        static Item potion(Item it) {
            if (it.templateId == 101) {
                it.hp = 50;
                it.desc = "恢复50点生命";
            } else if (it.templateId == 102) {
                it.mp = 30;
                it.desc = "恢复30点法力";
            }
            return it;
        }

        static synchronized Item item(int templateId, String name, int count, int quality, int slot, int reqLevel, int kind, int price) {
            Item it = new Item();
            it.templateId = templateId;
            it.uniqueId = templateId;
            it.serial = nextItemUnique++;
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

        static final int RESIDENT_ID = 19000001;   // the resident other player of MapLoader
        static Role resident;

        /** The resident other player as a trade partner: a stack of 狼皮. */
        static synchronized Role resident() {
            if (resident == null) {
                Unit u = findUnit(RESIDENT_ID);
                Role r = new Role();
                r.id = RESIDENT_ID;
                r.name = u != null ? u.name : "路人甲";
                r.job = 1;
                Item pelt = item(401, "狼皮", 20, 1, 0, 1, 4, 5);
                pelt.desc = "野狼身上剥下的皮";
                r.bag.add(pelt);
                resident = r;
            }
            return resident;
        }

        static Session inWorld(int roleId) {
            for (Session s : sessions) if (s.role != null && s.inWorld && s.role.id == roleId) return s;
            return null;
        }
    }

    /**
     * The one map the client ships (src/main/resources/map/maps/01/map01.bm: 40 x 30 tiles of
     * 16 px, border tiles blocked; sprites npc/npc01..10, monster/mon01..10, actor/1..3), 新手村:
     * the NPCs 村长 and 杂货商, two 野狼 and, two tiles from the spawn, the resident other player.
     */
    static final class MapLoader {
        static MapInfo load() {
            MapInfo m = new MapInfo();
            m.units.add(unit(300200001, "村长", 30, 1000, 1000, 1, 1, 15, 12));       // zone 3 (NPC), type = NameFormatter mode
            m.units.add(unit(300200002, "杂货商", 30, 1000, 1000, 1, 2, 24, 12));
            m.units.add(unit(300000001, "野狼", 1, 50, 0, 0, 1, 25, 18));            // zone 2 (monster)
            m.units.add(unit(300000002, "野狼", 2, 60, 0, 0, 1, 28, 10));
            m.units.add(unit(World.RESIDENT_ID, "路人甲", 5, 200, 100, 1, 0, 22, 17)); // zone 5: type = job (actor/1/...)
            return m;
        }

        /** A unit standing on the tile; templateId is its sprite (npc/npcNN, monster/monNN) or look. */
        static Unit unit(int id, String name, int level, int hp, int mp, int type, int templateId, int tileX, int tileY) {
            Unit u = new Unit();
            u.id = id;
            u.name = name;
            u.level = level;
            u.hp = hp;
            u.mp = mp;
            u.type = type;
            u.templateId = templateId;
            u.x = tileX * 16 + 8;
            u.y = tileY * 16 + 8;
            return u;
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
        volatile boolean noticesPending;   // announcements due with the first 2020 after entering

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
                case 2113: onMapNpcList(r); break;
                case 2115: onNearbyPlayers(r); break;
                case 2036: onUnstuck(r); break;
                case 2053: onRoute(r); break;
                case 2106: onAnnouncement(r); break;
                case 2087: onAccountChange(r); break;
                case 2088: onPasswordChange(r); break;
                case 2098: onAccountBind(r); break;
                case 2816: onRedeemCode(r); break;
                case 2201: onAttack(r); break;
                case 2752: onGather(r); break;
                case 2702: onChestTake(r); break;
                case 2704: onChestClose(r); break;
                case 2706: onChestDetail(r); break;
                case 4222: onOfferAnswer(r); break;
                case 4223: onOfferDetail(r); break;
                case 2801: onTalk(r); break;
                case 2805: onShopDetail(r); break;
                case 2807: onShopBuy(r); break;
                case 2808: onShopSell(r); break;
                case 4063: onArenaScore(r); break;
                case 4406: onMallTabs(r); break;
                case 4402: onMallPage(r); break;
                case 4404: onMallDetail(r); break;
                case 4405: onMallBuy(r); break;
                case 4452: onVipMenu(r); break;
                case 4455: onVipChoice(r); break;
                case 4453: onVipBuy(r); break;
                case 4465: onRecharge(r); break;
                case 2102: onRechargeChoice(r); break;
                case 2809: onCraftList(r); break;
                case 2516: onCraftDetail(r); break;
                case 2518: onCraft(r); break;
                case 2524: onRefineBase(r); break;
                case 2522: onRefine(r); break;
                case 2533: onMountTrain(r); break;
                case 2520: onInlay(r); break;
                case 2526: onRemoveGem(r); break;
                case 2803: onNpcOption(r); break;
                case 4051: onArenaApply(r); break;
                case 4103: onRanking(r); break;
                case 4068: onActivityTeleport(r); break;
                case 2951: onTaskAccept(r); break;
                case 2952: onTaskSubmit(r); break;
                case 2953: onTaskAbandon(r); break;
                case 2956: onTaskGoals(r); break;
                case 2958: onTaskView(r); break;
                case 2960: onRewardDetail(r); break;
                case 2963: onSharedTasks(r); break;
                case 2965: onSharedAccept(r); break;
                case 2967: onAvailableTasks(r); break;
                case 2127: onActivities(r); break;
                case 2129: onActivityDetail(r); break;
                case 2503: onBagRequest(r); break;
                case 2038: onStatsRequest(r); break;
                case 2505: onUseItem(r); break;
                case 4482: onGetOff(r); break;
                case 2510: onSplit(r); break;
                case 2509: onDiscard(r); break;
                case 2515: onTidy(r); break;
                case 2512: onItemDetail(r); break;
                case 2601: onQuickSlot(r); break;
                case 2529: onRepair(r); break;
                case 2531: onBind(r); break;
                case 2535: onItemExpired(r); break;
                case 4502: onDeposit(r); break;
                case 4504: onWithdraw(r); break;
                case 4506: onWarehouseSort(r); break;
                case 2851: onTradeRequest(r); break;
                case 2853: onTradeAnswer(r); break;
                case 2859: onTradeOffer(r); break;
                case 2860: onTradeWithdraw(r); break;
                case 2861: onTradeGold(r); break;
                case 2858: onTradeLock(r); break;
                case 3057: onFriendList(r); break;
                case 3051: onAddFriend(r); break;
                case 3053: onDeleteFriend(r); break;
                case 2954: onMailList(r); break;
                case 4157: onMailRead(r); break;
                case 4161: onMailDelete(r); break;
                case 4163: onMailDeleteRead(r); break;
                case 4165: onMailSave(r); break;
                case 4167: onMailTake(r); break;
                case 4151: onMailStart(r); break;
                case 4153: onMailSend(r); break;
                case 2023: onChat(r); break;
                case 2051: onCommand(r); break;
                case 2049: onChatLink(r); break;
                case 2901: onTeamInvite(r); break;
                case 2902: onTeamAnswer(r); break;
                case 2903: onTeamLeave(r); break;
                case 2904: onTeamLeader(r); break;
                case 2052: onInviteFlags(r); break;
                case 4316: onGuildList(r); break;
                case 4311: onGuildCreate(r); break;
                case 4307: onGuildApply(r); break;
                case 4308: onGuildCancelApply(r); break;
                case 4320: onGuildDetail(r); break;
                case 4315: onGuildDonate(r); break;
                case 4324: onGuildLeave(r); break;
                case 4313: onGuildMembers(r); break;
                case 4310: onGuildRank(r); break;
                case 4301: onGuildExpel(r); break;
                case 4303: onGuildApplicants(r); break;
                case 4306: onGuildDecide(r, true); break;
                case 4305: onGuildDecide(r, false); break;
                case 4309: onGuildInvite(r); break;
                case 4329: onGuildInviteAnswer(r); break;
                case 2108: onStatusRequest(r); break;
                case 4061: onUnitDetail(r); break;
                case 4006: onTitleList(r); break;
                case 4004: onTitleDetail(r); break;
                case 4002: onTitleWear(r); break;
                case 4008: onTitleRemove(r); break;
                case 2212: onSkillList(r); break;
                case 2217: onSkillText(r); break;
                case 2214: onSkillUp(r); break;
                case 2216: onSkillReset(r); break;
                case 4603: onPartnerList(r); break;
                case 4605: onPartnerSummon(r); break;
                case 4608: onPartnerRelease(r); break;
                case 4637: onPartnerExpand(r); break;
                case 4610: onPartnerInfo(r); break;
                case 4617: onPartnerRebirth(r); break;
                case 4618: onPartnerRename(r); break;
                case 4612: onPartnerPoints(r); break;
                case 4614: onPartnerAssign(r); break;
                case 4616: onPartnerPointsReset(r); break;
                case 4622: onPartnerDetail(r); break;
                case 4639: onPartnerFigures(r); break;
                case 4624: onPartnerEquip(r); break;
                case 4601: onPartnerFeed(r); break;
                case 4635: onPartnerSkillText(r); break;
                case 4626: onEvolve(r); break;
                case 4625: onSpirit(r); break;
                case 4621: onWash(r); break;
                case 4620: onTrain(r); break;
                case 4631: onSkillSlot(r); break;
                case 4633: onForgetSkill(r); break;
                default:
                    log("no stand-in reply for command " + cmd + " (" + r.left() + " bytes)");
            }
        }

        // --------------------------------------------------------------------------------------
        // Character sheet (2108, 4061), titles (4002-4008), player skills (2212-2217) and
        // partners (4601-4640, NPC options 71-76, 伙伴 in a player menu). State in Sheet.
        // Partner refusals are 4607 (string text), which GameCanvas shows as an error.
        // --------------------------------------------------------------------------------------

        Role roleById(int id) {
            if (role != null && id == role.id) return role;
            if (id == World.RESIDENT_ID) return World.resident();
            synchronized (World.class) {
                return World.roles.get(id);
            }
        }

        /** This role's Sheet state; the first time, the partner items go into its bag (2511). */
        Sheet.State sheet() {
            Sheet.State s;
            List<Item> given = new ArrayList<>();
            synchronized (World.class) {
                s = Sheet.of(role);
                if (!s.itemsGiven) {
                    s.itemsGiven = true;
                    Object[][] goods = {
                            {601, "伙伴护符", 9, 8, 0, 0, "伙伴装备，攻击+8。也可用来喂食伙伴。", 5},
                            {602, "伙伴项圈", 9, 0, 6, 30, "伙伴装备，防御+6，生命+30。也可用来喂食伙伴。", 2},
                            {611, "伙伴改名书", 2, 0, 0, 0, "为伙伴改一个新名字。", 0},
                            {612, "初级还童药", 2, 0, 0, 0, "初级还童时消耗。", 0},
                            {613, "伙伴洗点药", 2, 0, 0, 0, "伙伴属性洗点时消耗。", 0}};
                    for (Object[] g : goods) {
                        int slot = freeSlot(role.bag, role.bagCapacity);
                        if (slot < 0) break;
                        Item it = World.item((Integer) g[0], (String) g[1], 1, 2, slot, 1, (Integer) g[2], 50);
                        it.physAtk = (Integer) g[3];
                        it.physDef = (Integer) g[4];
                        it.hp = (Integer) g[5];
                        it.desc = (String) g[6];
                        // Partner equipment: its partner slot 1..7 (PetEquipScreen: 头部 ... 口粮), sent as extraFlag.
                        it.equipSlot = (Integer) g[7];
                        role.bag.add(it);
                        given.add(it);
                    }
                }
            }
            for (Item it : given) sendBagItem(it);
            return s;
        }

        void partnerError(String text) {
            send(new Pkt(4607).str(text));
        }

        /** The bag item named name, or null. */
        Item bagItemNamed(String name) {
            for (Item it : role.bag) if (it.name.equals(name)) return it;
            return null;
        }

        // ---- 2108: int id -> 2109 (int id, string guild ("0" none), string title ("0" none),
        //      byte guild rank (0 none), int level, int coins (gold)).
        void onStatusRequest(In r) {
            int id = r.i32();
            if (role == null) return;
            Role o = roleById(id);
            Pkt p = new Pkt(2109).i32(id);
            synchronized (World.class) {
                if (o == null) {
                    p.str("0").str("0").b8(0).i32(1).i32(0);
                } else {
                    Social.Guild g = Social.guildOf(o.id);
                    Social.Member m = g != null ? g.member(o.id) : null;
                    Object[] t = Sheet.states.containsKey(o.id) ? Sheet.title(Sheet.states.get(o.id).title) : null;
                    int level = o.level;
                    if (o.id == World.RESIDENT_ID && World.findUnit(o.id) != null) level = World.findUnit(o.id).level;
                    p.str(g != null ? g.name : "0").str(t != null ? (String) t[2] : "0").b8(m != null ? m.rank : 0)
                            .i32(level).i32(o.gold);
                }
            }
            send(p);
        }

        // ---- 4061: int id -> 4062 (int id, byte level, int hp, int mp, int attack, int defense,
        //      int speed, byte n, n x ITEM of the worn equipment (kinds 1/9), byte look, byte job).
        void onUnitDetail(In r) {
            int id = r.i32();
            if (role == null) return;
            Role o = roleById(id);
            Pkt p = new Pkt(4062).i32(id);
            synchronized (World.class) {
                if (o == null) {
                    p.b8(1).i32(0).i32(0).i32(0).i32(0).i32(SPEED).b8(0).b8(0).b8(1);
                } else {
                    int level = o.level;
                    if (o.id == World.RESIDENT_ID && World.findUnit(o.id) != null) level = World.findUnit(o.id).level;
                    int attack = 10 + 3 * level, defense = 5 + 2 * level;
                    List<Item> worn = new ArrayList<>();
                    for (Item it : o.equipment) {
                        attack += it.physAtk + it.gems.stream().mapToInt(g -> g.physAtk).sum();
                        defense += it.physDef + it.gems.stream().mapToInt(g -> g.physDef).sum();
                        int kind = it.kind & 15;
                        if ((kind == 1 || kind == 9) && it.slot >= 0 && it.slot <= 9) worn.add(it);
                    }
                    p.b8(level).i32(o.hp).i32(o.mp).i32(attack).i32(defense).i32(SPEED).b8(worn.size());
                    for (Item it : worn) writeItem(p, it);
                    p.b8(Math.min(2, Math.max(0, o.style))).b8(Math.max(1, Math.min(3, o.job)));
                }
            }
            send(p);
        }

        // ---- 4006: int uid, byte category -> 4007 (byte category, byte n, n x (short id, string
        //      label, byte kind, byte level (0 = not earned))).
        void onTitleList(In r) {
            r.i32();
            int category = r.u8();
            if (role == null) return;
            List<Object[]> list = new ArrayList<>();
            for (Object[] t : Sheet.TITLES) if ((Integer) t[1] == category) list.add(t);
            Pkt p = new Pkt(4007).b8(category).b8(list.size());
            synchronized (World.class) {
                for (Object[] t : list)
                    p.s16((Integer) t[0]).str((String) t[2]).b8((Integer) t[3]).b8(Sheet.earned(role, t) ? 1 : 0);
            }
            send(p);
        }

        // ---- 4004: int uid, short titleId, byte kind -> 4005 (short titleId, string text).
        void onTitleDetail(In r) {
            r.i32();
            int id = r.s16();
            r.u8();
            if (role == null) return;
            Sheet.State s = sheet();
            Object[] t = Sheet.title(id);
            String text;
            synchronized (World.class) {
                text = t == null ? "没有这个称号" : t[4] + "NEWLINE" + (!Sheet.earned(role, t) ? "尚未获得" : s.title == id ? "佩戴中" : "已获得");
            }
            send(new Pkt(4005).s16(id).str(text));
        }

        // ---- 4002: int uid, short titleId -> 4001 (byte 1: worn; 2: refused).
        void onTitleWear(In r) {
            r.i32();
            int id = r.s16();
            if (role == null) return;
            Sheet.State s = sheet();
            Object[] t = Sheet.title(id);
            boolean ok;
            synchronized (World.class) {
                ok = t != null && Sheet.earned(role, t);
                if (ok) s.title = id;
            }
            send(new Pkt(4001).b8(ok ? 1 : 2));
            systemLine(ok ? "已佩戴称号：" + t[2] : "称号还未获得");
        }

        // ---- 4008: int uid -> 4001 (byte 0: no title worn).
        void onTitleRemove(In r) {
            r.i32();
            if (role == null) return;
            Sheet.State s = sheet();
            synchronized (World.class) {
                s.title = 0;
            }
            send(new Pkt(4001).b8(0));
            systemLine("已卸下称号");
        }

        // ---- 2212: int uid -> 2213 (byte skill points, byte n, n x (int id, byte level (0 = not
        //      awakened), byte max level, byte 0, string name, short icon)).
        void onSkillList(In r) {
            r.i32();
            if (role == null) return;
            sendSkillList();
        }

        void sendSkillList() {
            Sheet.State s = sheet();
            Pkt p = new Pkt(2213);
            synchronized (World.class) {
                p.b8(s.skillPoints).b8(s.skillLevels.size());
                for (Map.Entry<Integer, Integer> e : s.skillLevels.entrySet())
                    p.i32(e.getKey()).b8(e.getValue()).b8(Sheet.SKILL_MAX).b8(0).str(Sheet.skillName(e.getKey()))
                            .s16(e.getKey() % 100);
            }
            send(p);
        }

        // ---- 2217: int uid, int skillId -> 2218 (int id, string text) or 2219 (string).
        void onSkillText(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            Sheet.State s = sheet();
            Integer level;
            synchronized (World.class) {
                level = s.skillLevels.get(id);
            }
            if (level == null) {
                send(new Pkt(2219).str("没有这个技能"));
                return;
            }
            send(new Pkt(2218).i32(id).str(Sheet.skillName(id) + "  " + level + "/" + Sheet.SKILL_MAX + "级NEWLINE"
                    + "造成" + (100 + 20 * level) + "%伤害，消耗法力" + Sheet.skillMp(level) + "点。"));
        }

        // ---- 2214: int uid, int skillId, byte n -> 2215 (int id, byte new level, byte points left) or 2219.
        void onSkillUp(In r) {
            r.i32();
            int id = r.i32();
            int n = Math.max(1, r.u8());
            if (role == null) return;
            Sheet.State s = sheet();
            String refusal = null;
            int level = 0, points = 0;
            synchronized (World.class) {
                Integer now = s.skillLevels.get(id);
                if (now == null) refusal = "没有这个技能";
                else if (now <= 0) refusal = "此技能没有觉醒";
                else if (now + n > Sheet.SKILL_MAX) refusal = "已到最高等级!";
                else if (s.skillPoints < n) refusal = "技能点不足";
                else {
                    level = now + n;
                    s.skillLevels.put(id, level);
                    s.skillPoints -= n;
                    points = s.skillPoints;
                }
            }
            if (refusal != null) {
                send(new Pkt(2219).str(refusal));
                return;
            }
            send(new Pkt(2215).i32(id).b8(level).b8(points));
            systemLine(Sheet.skillName(id) + "升到" + level + "级");
        }

        // ---- 2216: int uid, int skillId (0 = all) -> 2213 (the list) and 2217 (no fields; ends the
        //      client's wait), or 2219. The points above level 1 come back.
        void onSkillReset(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            Sheet.State s = sheet();
            int back = 0;
            synchronized (World.class) {
                for (Map.Entry<Integer, Integer> e : s.skillLevels.entrySet()) {
                    if ((id == 0 || e.getKey() == id) && e.getValue() > 1) {
                        back += e.getValue() - 1;
                        e.setValue(1);
                    }
                }
                s.skillPoints += back;
            }
            if (back == 0) {
                send(new Pkt(2219).str("已降到最低点!"));
                return;
            }
            sendSkillList();
            send(new Pkt(2217));
            systemLine("洗点完成，返还" + back + "个技能点");
        }

        // ---- partners --------------------------------------------------------------------------

        /** 4604: byte capacity, byte n, n x (byte id, short icon, string name, byte satiety, byte
         *  active, short exp, short maxExp, byte level, byte model, byte 0). */
        void onPartnerList(In r) {
            r.i32();
            if (role == null) return;
            Sheet.State s = sheet();
            Pkt p = new Pkt(4604);
            synchronized (World.class) {
                p.b8(s.capacity).b8(s.partners.size());
                for (Sheet.Partner x : s.partners)
                    p.b8(x.id).s16(x.model).str(x.name).b8(x.satiety).b8(s.active == x.id ? 1 : 0).s16(x.exp)
                            .s16(x.maxExp()).b8(x.level).b8(x.model).b8(0);
            }
            send(p);
        }

        /** 4606: int ownerId, byte partnerId, byte model (0 = recalled), then when out: byte 0,
         *  string name, byte quality, byte spirit, byte evolution (the companion's Companion.setup). */
        static Pkt summonState(int owner, Sheet.Partner x, boolean out) {
            Pkt p = new Pkt(4606).i32(owner).b8(x.id).b8(out ? x.model : 0);
            if (out) p.b8(0).str(x.name).b8(x.quality).b8(x.spirit).b8(x.evolution);
            return p;
        }

        // ---- 4605: int uid, byte partnerId -> 4606 to everyone in the world, or 4607.
        void onPartnerSummon(In r) {
            r.i32();
            int id = r.u8();
            if (role == null) return;
            Sheet.State s = sheet();
            Sheet.Partner x;
            boolean out;
            synchronized (World.class) {
                x = s.partner(id);
                out = x != null && s.active != id;
                if (x != null) s.active = out ? id : 0;
            }
            if (x == null) {
                partnerError("没有这个伙伴");
                return;
            }
            toWorld(summonState(role.id, x, out));
            systemLine(x.name + (out ? "被招出" : "已召回"));
        }

        // ---- 4608: int uid, byte partnerId -> 4609 (byte partnerId) or 4607.
        void onPartnerRelease(In r) {
            r.i32();
            int id = r.u8();
            if (role == null) return;
            Sheet.State s = sheet();
            String refusal = null;
            synchronized (World.class) {
                Sheet.Partner x = s.partner(id);
                if (x == null) refusal = "没有这个伙伴";
                else if (s.active == id) refusal = "请先召回伙伴";
                else s.partners.remove(x);
            }
            if (refusal != null) {
                partnerError(refusal);
                return;
            }
            send(new Pkt(4609).b8(id));
        }

        // ---- 4637: int uid -> 4638 (byte capacity) or 4607.
        void onPartnerExpand(In r) {
            r.i32();
            if (role == null) return;
            Sheet.State s = sheet();
            int capacity;
            synchronized (World.class) {
                capacity = s.capacity < Sheet.MAX_PARTNER_SLOTS ? ++s.capacity : -1;
            }
            if (capacity < 0) partnerError("伙伴栏已达上限");
            else send(new Pkt(4638).b8(capacity));
        }

        /** 4611 (see GameCanvas.onPartnerInfo): the partner x of owner. */
        void sendPartnerInfo(Role owner, Sheet.Partner x) {
            Pkt p = new Pkt(4611);
            synchronized (World.class) {
                p.i32(owner.id).b8(x.id).b8(x.model).b8(0).str(x.name).str(owner.name + "的伙伴").b8(x.quality)
                        .b8(x.spirit).b8(x.evolution).b8(x.personality).s16(x.level).i32(x.life)
                        .b8(Math.min(127, 20 + 5 * x.quality)).i32(x.maxHp()).i32(x.maxHp()).i32(x.maxMp())
                        .i32(x.maxMp()).i32(x.exp).i32(x.maxExp());
            }
            send(p);
        }

        Sheet.Partner partnerOf(Role owner, int id) {
            Sheet.State s = owner == role ? sheet() : Sheet.of(owner);
            synchronized (World.class) {
                return s.partner(id);
            }
        }

        // ---- 4610: int uid, int ownerId, byte partnerId -> 4611 or 4607.
        void onPartnerInfo(In r) {
            r.i32();
            int ownerId = r.i32();
            int id = r.u8();
            if (role == null) return;
            Role owner = roleById(ownerId);
            Sheet.Partner x = owner != null ? partnerOf(owner, id) : null;
            if (x == null) partnerError("没有这个伙伴");
            else sendPartnerInfo(owner, x);
        }

        /** 伙伴 in a player menu (2049 link 4): the other player's summoned (else first) partner, 4611. */
        void sendOthersPartner(int ownerId) {
            Role owner = roleById(ownerId);
            Sheet.Partner x = null;
            if (owner != null) {
                Sheet.State s;
                synchronized (World.class) {
                    s = Sheet.of(owner);
                    x = s.partner(s.active);
                    if (x == null && !s.partners.isEmpty()) x = s.partners.get(0);
                }
            }
            if (x == null) fail("对方没有伙伴");
            else sendPartnerInfo(owner, x);
        }

        // ---- 4617: int uid, byte partnerId, byte 1/2/6 (初/中/高级还童) -> 4611 or 4607. Uses up the
        //      potion of that tier; the partner goes back to level 1 without points, equipment and
        //      learned skills (but the first); 初级 also changes the personality, 高级 keeps the quality.
        void onPartnerRebirth(In r) {
            r.i32();
            int id = r.u8();
            int tier = r.u8();
            if (role == null) return;
            String potion = tier == 1 ? "初级还童药" : tier == 2 ? "中级还童药" : "高级还童药";
            Sheet.Partner x = partnerOf(role, id);
            Item it;
            synchronized (World.class) {
                it = bagItemNamed(potion);
            }
            if (x == null) {
                partnerError("没有这个伙伴");
                return;
            }
            if (it == null) {
                partnerError("背包中没有" + potion);
                return;
            }
            synchronized (World.class) {
                takeOne(it);
                x.level = 1;
                x.exp = 0;
                x.free = 5;
                java.util.Arrays.fill(x.points, 0);
                x.equip.clear();
                while (x.skills.size() > 1) x.skills.remove(x.skills.size() - 1);
                if (tier == 1) x.personality = x.personality % 5 + 1;
                if (tier != 6) x.quality = 1 + (x.quality + x.id) % 3;
            }
            sendPartnerInfo(role, x);
        }

        // ---- 4618: int uid, byte partnerId, string name -> 4627 (byte partnerId, string name) or
        //      4607. Uses up a 伙伴改名书.
        void onPartnerRename(In r) {
            r.i32();
            int id = r.u8();
            String name = r.str().trim();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            Item book;
            synchronized (World.class) {
                book = bagItemNamed("伙伴改名书");
            }
            if (x == null) partnerError("没有这个伙伴");
            else if (name.isEmpty() || name.length() > 5) partnerError("伙伴名字应为1到5个字");
            else if (book == null) partnerError("背包中没有伙伴改名书");
            else {
                synchronized (World.class) {
                    takeOne(book);
                    x.name = name;
                }
                send(new Pkt(4627).b8(id).str(name));
            }
        }

        /** 4613 (see GameCanvas.onPartnerPoints). */
        void sendPartnerPoints(Sheet.Partner x) {
            Pkt p = new Pkt(4613);
            synchronized (World.class) {
                p.b8(x.id).s16(x.free);
                for (int i = 0; i < 5; i++) p.i32(x.stat(i));
                for (int i = 5; i < 9; i++) p.s16(x.stat(i));
                p.s16(20 + 5 * x.quality).s16(20 + 3 * x.personality);
            }
            send(p);
        }

        // ---- 4612: int uid, byte partnerId -> 4613 or 4607.
        void onPartnerPoints(In r) {
            r.i32();
            int id = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            if (x == null) partnerError("没有这个伙伴");
            else sendPartnerPoints(x);
        }

        // ---- 4614: int uid, byte partnerId, 9 x byte points -> 4613 or 4607.
        void onPartnerAssign(In r) {
            r.i32();
            int id = r.u8();
            int[] add = new int[9];
            int sum = 0;
            for (int i = 0; i < 9; i++) sum += add[i] = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            boolean ok = false;
            if (x != null) {
                synchronized (World.class) {
                    if (sum > 0 && sum <= x.free) {
                        for (int i = 0; i < 9; i++) x.points[i] += add[i];
                        x.free -= sum;
                        ok = true;
                    }
                }
            }
            if (x == null) partnerError("没有这个伙伴");
            else if (!ok) partnerError("可分配点数不足");
            else sendPartnerPoints(x);
        }

        // ---- 4616: int uid, byte partnerId -> 4613 or 4607. Uses up a 伙伴洗点药.
        void onPartnerPointsReset(In r) {
            r.i32();
            int id = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            Item potion;
            synchronized (World.class) {
                potion = bagItemNamed("伙伴洗点药");
            }
            if (x == null) partnerError("没有这个伙伴");
            else if (potion == null) partnerError("背包中没有伙伴洗点药");
            else {
                synchronized (World.class) {
                    takeOne(potion);
                    for (int i = 0; i < 9; i++) {
                        x.free += x.points[i];
                        x.points[i] = 0;
                    }
                }
                sendPartnerPoints(x);
            }
        }

        /** The partner's five figures and four rates (4623 head, 4640 after the partner id). */
        static void writePartnerFigures(Pkt p, Sheet.Partner x) {
            p.i32(x.maxHp()).i32(x.maxMp()).i32(x.attack()).i32(x.defense()).i32(SPEED + x.spirit)
                    .s16(25 * (1 + x.quality)).s16(25 * (1 + x.personality)).s16(25 * (2 + x.evolution)).s16(25 * (1 + x.spirit));
        }

        /** Partner equipment record of 4623/4602: ITEM head without the price; slot = partner slot 1..7. */
        static void writePartnerItem(Pkt p, Item it, boolean stats) {
            p.i32(it.uid()).i32(it.slot).i32(it.uniqueId).str(it.name).b8(it.count).b8(it.quality).b8(it.slot)
                    .b8(it.reqLevel).b8(stats ? 25 : it.kind).b8(it.bind).b8(it.job).b8(0).i32(-1);
            if (stats) writeStatBits(p, it);
        }

        // ---- 4622: int uid, int ownerId, byte partnerId -> 4623 (int ownerId, figures, byte n,
        //      n x worn partner item (catalogType 25 + STATBITS), byte skill slots, byte learned,
        //      learned x (short id, byte level, byte active, short icon, string name), byte model,
        //      byte 0) or 4607.
        void onPartnerDetail(In r) {
            r.i32();
            int ownerId = r.i32();
            int id = r.u8();
            if (role == null) return;
            Role owner = roleById(ownerId);
            Sheet.Partner x = owner != null ? partnerOf(owner, id) : null;
            if (x == null) {
                partnerError("没有这个伙伴");
                return;
            }
            Pkt p = new Pkt(4623).i32(owner.id);
            synchronized (World.class) {
                writePartnerFigures(p, x);
                p.b8(x.equip.size());
                for (Item it : x.equip) writePartnerItem(p, it, true);
                p.b8(x.slots).b8(x.skills.size());
                for (int k : x.skills) {
                    Object[] sk = Sheet.partnerSkill(k);
                    p.s16(k).b8(1).b8(sk != null ? (Integer) sk[4] : 0).s16(sk != null ? (Integer) sk[2] : 1).str(sk != null ? (String) sk[1] : "技能");
                }
                p.b8(x.model).b8(0);
            }
            send(p);
        }

        // ---- 4639: int uid, byte partnerId -> 4640 (byte partnerId, figures) or 2219.
        void onPartnerFigures(In r) {
            r.i32();
            int id = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            if (x == null) {
                send(new Pkt(2219).str("没有这个伙伴"));
                return;
            }
            Pkt p = new Pkt(4640).b8(id);
            synchronized (World.class) {
                writePartnerFigures(p, x);
            }
            send(p);
        }

        // ---- 4624: int uid, byte catalogType, byte typeCode, byte partnerId. A bag item of kind 9
        //      (typeCode = bag slot) goes on the partner: 4628 (partnerId, catalogType, bag slot, 25,
        //      its partner slot, if free); a worn one (catalogType 25, typeCode = partner slot) comes off into the
        //      bag: 4628 (partnerId, 25, partner slot, 9, bag slot). Else 2047.
        void onPartnerEquip(In r) {
            r.i32();
            int type = r.u8();
            int code = r.u8();
            int id = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            Pkt reply = null;
            String refusal = null;
            synchronized (World.class) {
                if (x == null) refusal = "没有这个伙伴";
                else if (type == 25) {
                    Item worn = null;
                    for (Item it : x.equip) if (it.slot == code) worn = it;
                    int bagSlot = freeSlot(role.bag, role.bagCapacity);
                    if (worn == null) refusal = "该位置没有装备";
                    else if (bagSlot < 0) refusal = "背包已满";
                    else {
                        x.equip.remove(worn);
                        worn.slot = bagSlot;
                        role.bag.add(worn);
                        reply = new Pkt(4628).b8(id).b8(25).b8(code).b8(9).b8(bagSlot);
                    }
                } else {
                    Item it = bagAt(code);
                    int slot = it != null ? it.equipSlot : 0;
                    for (Item e : x.equip) if (e.slot == slot) slot = 0;
                    if (it == null || (it.kind & 15) != 9) refusal = "伙伴不能装备这件物品";
                    else if (slot == 0) refusal = "该位置已有装备";
                    else {
                        role.bag.remove(it);
                        it.slot = slot;
                        x.equip.add(it);
                        reply = new Pkt(4628).b8(id).b8(type).b8(code).b8(25).b8(slot);
                    }
                }
            }
            if (refusal != null) refuse(refusal);
            else send(reply);
        }

        // ---- 4601: int uid, byte partnerId, byte bagSlot -> 4607 (the result text). The item is
        //      eaten: satiety +20 (at most 99) and exp +30.
        void onPartnerFeed(In r) {
            r.i32();
            int id = r.u8();
            int slot = r.u8();
            if (role == null) return;
            Sheet.Partner x = partnerOf(role, id);
            String text;
            synchronized (World.class) {
                Item it = bagAt(slot);
                if (x == null) text = "没有这个伙伴";
                else if (it == null) text = "没有可喂食的物品";
                else if (x.satiety >= 99) text = "饱食度已满，不能喂食";
                else {
                    takeOne(it);
                    x.satiety = Math.min(99, x.satiety + 20);
                    x.exp += 30;
                    while (x.exp >= x.maxExp()) {
                        x.exp -= x.maxExp();
                        x.level++;
                        x.free += 5;
                    }
                    text = x.name + "吃掉了" + it.name + "，饱食度" + x.satiety + "/99";
                }
            }
            partnerError(text);
        }

        // ---- 4635: int uid, byte partnerId, short skillId -> 4636 (short skillId, string text) or 2219.
        void onPartnerSkillText(In r) {
            r.i32();
            r.u8();
            int skill = r.s16();
            Object[] sk = Sheet.partnerSkill(skill);
            if (sk == null) send(new Pkt(2219).str("没有技能"));
            else send(new Pkt(4636).s16(skill).str(sk[1] + "NEWLINE" + sk[3]));
        }

        /** The summoned partner, or null after a 4607 (the client also checks). */
        Sheet.Partner summoned() {
            Sheet.State s = sheet();
            Sheet.Partner x;
            synchronized (World.class) {
                x = s.partner(s.active);
            }
            if (x == null) partnerError("未放出伙伴");
            return x;
        }

        /** Pays silver; false (with 4607) when short. */
        boolean paySilver(int cost) {
            synchronized (World.class) {
                if (role.silver < cost) {
                    partnerError("银币不足！");
                    return false;
                }
                role.silver -= cost;
            }
            sendSelfStatus();
            return true;
        }

        static int evolutionCost(Sheet.Partner x) { return 1000 * (x.evolution + 1); }
        static int spiritCost(Sheet.Partner x) { return 500 * (x.spirit + 1); }

        /** NPC options 71..76 (2803): the partner windows' data. */
        void partnerService(int option) {
            Sheet.Partner x = summoned();
            if (x == null) return;
            switch (option) {
                case 71: sendPartnerSkills(2822, x); break;
                case 72: sendPartnerSkills(2821, x); break;
                case 73: sendEvolution(x); break;
                case 74: sendSpirit(x); break;
                case 75: send(new Pkt(2820).b8(x.id).s16(x.model).b8(x.quality)); break;
                default: send(new Pkt(2819).b8(x.personality).s16(x.model).b8(x.personality)); break;
            }
        }

        /** 2821 / 2822: byte partnerId, byte slots, byte learned, learned x (short id, byte level, byte 0, short icon, string name). */
        void sendPartnerSkills(int cmd, Sheet.Partner x) {
            Pkt p = new Pkt(cmd);
            synchronized (World.class) {
                p.b8(x.id).b8(x.slots).b8(x.skills.size());
                for (int k : x.skills) {
                    Object[] sk = Sheet.partnerSkill(k);
                    p.s16(k).b8(1).b8(0).s16(sk != null ? (Integer) sk[2] : 1).str(sk != null ? (String) sk[1] : "技能");
                }
            }
            send(p);
        }

        /** 2818: byte partnerId, short icon, byte evolution, short bonus (1/100 %), short 0, short
         *  success rate (1/100 %), int silver, byte level after a failure. */
        void sendEvolution(Sheet.Partner x) {
            int e = x.evolution;
            send(new Pkt(2818).b8(x.id).s16(x.model).b8(e).s16(500 * (e + 1)).s16(0).s16(Math.max(1000, 10000 - 1500 * e))
                    .i32(evolutionCost(x)).b8(e < 3 ? e : e - 1));
        }

        // ---- 4626: int uid, byte partnerId, byte mode (0 normal, 1 lucky, 2 keep level) -> 2818 or
        //      4607. Succeeds while the rate is at least 50% (lucky: always); a failure drops a level
        //      from +3 on unless kept.
        void onEvolve(In r) {
            r.i32();
            r.u8();
            int mode = r.u8();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null) return;
            if (x.evolution >= 9) {
                partnerError("已进化到最高级");
                return;
            }
            if (!paySilver(evolutionCost(x))) return;
            boolean ok;
            synchronized (World.class) {
                ok = mode == 1 || 10000 - 1500 * x.evolution >= 5000;
                if (ok) x.evolution++;
                else if (mode != 2 && x.evolution >= 3) x.evolution--;
            }
            sendEvolution(x);
            systemLine(ok ? x.name + "进化成功，进化+" + x.evolution : x.name + "进化失败");
        }

        /** 2817: byte partnerId, short icon, byte spirit, short spirit exp, short max, short bonus, short next bonus, int silver. */
        void sendSpirit(Sheet.Partner x) {
            send(new Pkt(2817).b8(x.id).s16(x.model).b8(x.spirit).s16(x.spiritExp).s16(100).s16(x.spirit * 3)
                    .s16((x.spirit + 1) * 3).i32(spiritCost(x)));
        }

        // ---- 4625: int uid, byte partnerId -> 2817 or 4607: +50 spirit exp, 100 = a spirit level.
        void onSpirit(In r) {
            r.i32();
            r.u8();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null) return;
            if (x.spirit >= 9) {
                partnerError("灵性已达最高级");
                return;
            }
            if (!paySilver(spiritCost(x))) return;
            synchronized (World.class) {
                x.spiritExp += 50;
                if (x.spiritExp >= 100) {
                    x.spiritExp -= 100;
                    x.spirit++;
                }
            }
            sendSpirit(x);
        }

        // ---- 4621: int uid, byte partnerId, byte mode (1 normal, 2 keep level) -> 2820 or 4607.
        //      Costs 1000 silver; the quality goes one step up (究极 = 6 stays).
        void onWash(In r) {
            r.i32();
            r.u8();
            r.u8();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null || !paySilver(1000)) return;
            synchronized (World.class) {
                x.quality = Math.min(6, x.quality + 1);
            }
            send(new Pkt(2820).b8(x.id).s16(x.model).b8(x.quality));
        }

        // ---- 4620: int uid, byte personality -> 2819 or 4607. Costs 2000 silver; the personality
        //      moves to the next of the five.
        void onTrain(In r) {
            r.i32();
            r.u8();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null || !paySilver(2000)) return;
            synchronized (World.class) {
                x.personality = x.personality % 5 + 1;
            }
            send(new Pkt(2819).b8(x.personality).s16(x.model).b8(x.personality));
        }

        // ---- 4631: int uid, byte partnerId -> 4632 (byte partnerId, byte slot number, 1-based) or
        //      4607. Costs 2000 silver.
        void onSkillSlot(In r) {
            r.i32();
            r.u8();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null) return;
            if (x.slots >= Sheet.MAX_SKILL_SLOTS) {
                partnerError("技能格已全部开启");
                return;
            }
            if (!paySilver(2000)) return;
            int n;
            synchronized (World.class) {
                n = ++x.slots;
            }
            send(new Pkt(4632).b8(x.id).b8(n));
        }

        // ---- 4633: int uid, byte partnerId, short skillId -> 4634 (byte partnerId, short skillId) or 4607.
        void onForgetSkill(In r) {
            r.i32();
            r.u8();
            int skill = r.s16();
            if (role == null) return;
            Sheet.Partner x = summoned();
            if (x == null) return;
            boolean ok;
            synchronized (World.class) {
                ok = x.skills.remove(Integer.valueOf(skill));
            }
            if (!ok) partnerError("伙伴没有这个技能");
            else send(new Pkt(4634).b8(x.id).s16(skill));
        }

        // --------------------------------------------------------------------------------------
        // Fighting (2201), gathering (2752), chests (2701-2707), team loot (4221-4224)
        // --------------------------------------------------------------------------------------

        /** Sends p to every session in the world. */
        static void toWorld(Pkt p) {
            for (Session s : World.sessions) if (s.inWorld && s.role != null) s.send(p);
        }

        /** 7041 own attributes: mask 1 hp, 2 maxHp, 4 mp, 8 maxMp (ints in this order). */
        void sendSelfAttributes() {
            send(new Pkt(SELF_ATTRIBUTE).s16(1 | 2 | 4 | 8).i32(role.hp).i32(role.maxHp).i32(role.mp).i32(role.maxMp));
        }

        /** An item that came into the bag (2511), and the quick bar's counts (7050). */
        void sendBagChanged(Item it) {
            sendBagItem(it);
            sendQuickBar();
        }

        /**
         * ---- 2201: int uid, int actionId (5001 basic attack, else a skill), int targetId, short x,
         * short y. A skill is the stand-in's own (1101) or one the role has learned (2213), at its mp
         * cost. The damage is computed here from the action, the role's level and weapon, and the
         * monster keeps its hp. Replies to everyone in the world: 7015 (the attacker's hit on the
         * target), for a skill 7013 (its effect at the target), 7012 (the monster's current hp), and on death
         * 7017 state 3; the killer gets exp (7048), task progress and a chest (7021)
         * or, in a party, a team loot offer (4221). A surviving monster hits back (7015 + 7041).
         */
        void onAttack(In r) {
            r.i32();
            int action = r.i32();
            int targetId = r.i32();
            if (role == null) return;
            if (zoneOf(targetId) != 2) return;
            boolean skill = action != 5001;
            int hpLeft;
            Unit u;
            int damage;
            synchronized (World.class) {
                u = World.findUnit(targetId);
                if (u == null || u.hp <= 0) return;
                if (skill) {
                    int level = Sheet.of(role).skillLevels.getOrDefault(action, 0);
                    int cost = action == Play.SKILL_ACTION ? Play.SKILL_MP : level > 0 ? Sheet.skillMp(level) : -1;
                    if (cost < 0 || role.mp < cost) {
                        send(new Pkt(2047).str("法力不足"));
                        return;
                    }
                    role.mp -= cost;
                }
                int weapon = 0;
                for (Item it : role.equipment) weapon += it.physAtk + it.gems.stream().mapToInt(g -> g.physAtk).sum();
                damage = 10 + 2 * role.level + weapon / 2;
                if (skill) damage *= 2;
                u.hp = Math.max(0, u.hp - damage);
                hpLeft = u.hp;
            }
            if (!quiet) log("attack " + u.name + " with " + action + ": -" + damage + " -> hp " + hpLeft);
            toWorld(new Pkt(7015).i32(role.id).i32(action).i32(0).s16(skill ? Play.SKILL_REF : 5001).b8(1).i32(targetId));
            if (skill) {
                toWorld(new Pkt(7013).i32(targetId).s16(Play.SKILL_REF).b8(2).s16(u.x).s16(u.y).s16(0));
                sendSelfAttributes();
            }
            toWorld(new Pkt(7012).i32(targetId).s16(1).i32(hpLeft));   // bit 0: MonsterUnit's current hp (mp)
            if (hpLeft > 0) {
                int hurt = 3 + 2 * u.level;
                synchronized (World.class) {
                    role.hp = Math.max(1, role.hp - hurt);     // the stand-in's monsters never kill
                }
                toWorld(new Pkt(7015).i32(targetId).i32(5001).i32(0).s16(5001).b8(1).i32(role.id));
                sendSelfAttributes();
                return;
            }
            toWorld(new Pkt(STATE_CHANGE).i32(targetId).b8(3));
            onKill(u);
            final Unit dead = u;
            later(Play.RESPAWN_MS, () -> {
                synchronized (World.class) {
                    dead.hp = Play.fullHp.getOrDefault(dead.id, 50);
                }
                for (Session s : World.sessions) {
                    if (s.inWorld && s.role != null) s.sendSpawnList(java.util.Collections.singletonList(dead.id));
                }
            });
        }

        static void later(long ms, Runnable job) {
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException ignored) {
                }
                job.run();
            });
            t.setDaemon(true);
            t.start();
        }

        /** Exp, level, task progress and the loot of a monster this session's role killed. */
        void onKill(Unit u) {
            int gain = 30 * Math.max(1, u.level);
            systemLine("打倒了" + u.name + "，获得经验" + gain);
            gainExp(gain);
            List<String> progress = new ArrayList<>();
            synchronized (World.class) {
                for (Map.Entry<Integer, int[]> e : Play.questsOf(role.id).entrySet()) {
                    Play.Task t = Play.task(e.getKey());
                    if (t != null && t.templateId == u.templateId && e.getValue()[0] < t.need) {
                        e.getValue()[0]++;
                        progress.add(t.name + "：" + t.targetName + " " + e.getValue()[0] + "/" + t.need
                                + (e.getValue()[0] >= t.need ? "（完成，回去找" + t.giver + "）" : ""));
                    }
                }
            }
            for (String line : progress) systemLine("[任务]" + line);
            // the loot: potions always, a stone every second kill, a wolf skin for wolves
            List<Item> loot = new ArrayList<>();
            synchronized (World.class) {
                Play.kills++;
                loot.add(Play.newItem(101, 1 + u.level % 2));
                if (Play.kills % 2 == 0) loot.add(Play.newItem(201, 1));
                loot.add(Play.newItem(402, 1));
            }
            Social.Party party = Social.partyOf(role.id);
            if (party != null && party.members.size() > 1) offerToParty(party, loot);
            else dropChest(u, loot);
        }

        void gainExp(int gain) {
            boolean up = false;
            synchronized (World.class) {
                role.exp += gain;
                while (role.exp >= role.level * 100) {
                    role.exp -= role.level * 100;
                    role.level++;
                    role.maxHp += 20;
                    role.maxMp += 10;
                    role.hp = role.maxHp;
                    role.mp = role.maxMp;
                    up = true;
                }
            }
            send(new Pkt(7048).i32(role.level).i32(role.exp).s16(up ? 1 : 0));
            if (up) {
                sendSelfAttributes();
                systemLine("恭喜升到" + role.level + "级！");
            }
        }

        /** A chest (zone 8) with the loot where the monster fell; only the killer may take from it. */
        void dropChest(Unit u, List<Item> loot) {
            Play.Chest c = new Play.Chest();
            synchronized (World.class) {
                c.id = Play.nextChestId++;
                c.owner = role.id;
                c.x = u.x;
                c.y = u.y;
                for (int i = 0; i < loot.size() && i < c.slots.length; i++) {
                    loot.get(i).slot = i;
                    c.slots[i] = loot.get(i);
                }
                Play.chests.put(c.id, c);
            }
            toWorld(new Pkt(SYNC).s16(1).i32(c.id).s16(c.x).s16(c.y));
        }

        /** Walking onto a chest sends 2801 with its id (GameCanvas.talkTo); answer 2701 + 2705. */
        void sendChest(int chestId) {
            Pkt p = new Pkt(2701).i32(chestId);
            Play.Chest c;
            synchronized (World.class) {
                c = Play.chests.get(chestId);
                int n = 0;
                if (c != null) for (Item it : c.slots) if (it != null) n++;
                p.b8(0).b8(n);
                if (c != null) {
                    for (Item it : c.slots) {
                        if (it == null) continue;
                        // int uid, int slotIndex, string name, byte count, byte quality, byte slot,
                        // byte reqLevel, byte kind, byte bind, byte job (kinds 3/4: no tail)
                        p.i32(it.uid()).i32(it.uniqueId).str(it.name).b8(it.count).b8(it.quality).b8(it.slot)
                                .b8(it.reqLevel).b8(it.kind).b8(it.bind).b8(it.job);
                    }
                }
            }
            send(p);
            if (c != null) send(new Pkt(2705).i32(c.owner).i32(chestId));
        }

        // ---- 2702: int uid, int chestId, byte slot -> 2703 (byte slot, byte count left), bag 7003.
        void onChestTake(In r) {
            r.i32();
            int chestId = r.i32();
            int slot = r.s8();
            if (role == null) return;
            String got = null;
            String error = null;
            Item added = null;
            synchronized (World.class) {
                Play.Chest c = Play.chests.get(chestId);
                if (c == null || slot < 0 || slot >= c.slots.length || c.slots[slot] == null) error = "物品已经不在了";
                else if (c.owner != role.id) error = "你没有拾取权限！";
                else if ((added = Play.addToBag(role, c.slots[slot].templateId, c.slots[slot].count)) == null) error = "背包已满";
                else {
                    got = c.slots[slot].name + "×" + c.slots[slot].count;
                    c.slots[slot] = null;
                }
            }
            if (error != null) {
                send(new Pkt(2047).str(error));
                return;
            }
            send(new Pkt(2703).b8(slot).b8(0));
            sendBagChanged(added);
            systemLine("获得" + got);
        }

        // ---- 2704: int uid, int chestId: the chest screen closed; an emptied chest is gone.
        void onChestClose(In r) {
            r.i32();
            int chestId = r.i32();
            synchronized (World.class) {
                Play.Chest c = Play.chests.get(chestId);
                boolean empty = c != null;
                if (c != null) for (Item it : c.slots) if (it != null) empty = false;
                if (empty) Play.chests.remove(chestId);
            }
        }

        // ---- 2706: int uid, int chestId, int uid, int slotIndex -> 2707 (int chestId, int uid, int slotIndex, string tooltip).
        void onChestDetail(In r) {
            r.i32();
            int chestId = r.i32();
            int uid = r.i32();
            int unique = r.i32();
            String tip = null;
            synchronized (World.class) {
                Play.Chest c = Play.chests.get(chestId);
                if (c != null) for (Item it : c.slots) if (it != null && it.uniqueId == unique) tip = tooltip(it);
            }
            if (tip == null) send(new Pkt(2047).str("物品已经不在了"));
            else send(new Pkt(2707).i32(chestId).i32(uid).i32(unique).str(tip));
        }

        static String tooltip(Item it) {
            return it.name + "NEWLINE数量：" + it.count + "NEWLINE售价：" + it.price + "银";
        }

        /**
         * Team loot: each item goes to every party member in the world as 4221 (int offerIndex,
         * int uid, int slotIndex, int uniqueId, string name, byte count, byte quality, byte reqLevel,
         * byte kind, byte bind, int price, byte job). They answer 4222 keep/pass; when all have
         * answered, or after 60 s, one of the keepers wins the roll and gets the item.
         */
        void offerToParty(Social.Party party, List<Item> loot) {
            for (Item it : loot) {
                Play.Offer o = new Play.Offer();
                synchronized (World.class) {
                    o.index = Play.nextOffer++;
                    o.item = it;
                    for (int id : party.members) if (World.inWorld(id) != null) o.members.add(id);
                    Play.offers.put(o.index, o);
                }
                Pkt p = new Pkt(4221).i32(o.index).i32(it.uid()).i32(it.uniqueId).i32(it.uniqueId).str(it.name)
                        .b8(it.count).b8(it.quality).b8(it.reqLevel).b8(it.kind).b8(it.bind).i32(it.price).b8(it.job);
                for (int id : o.members) {
                    Session s = World.inWorld(id);
                    if (s != null) s.send(p);
                }
                later(Play.OFFER_MS + 2000, () -> rollOffer(o));
            }
        }

        // ---- 4222: int uid, int offerIndex, int uid, int slotIndex, byte 1 keep / 2 pass.
        void onOfferAnswer(In r) {
            r.i32();
            int index = r.i32();
            r.i32();
            r.i32();
            int choice = r.u8();
            if (role == null) return;
            Play.Offer o;
            boolean all;
            synchronized (World.class) {
                o = Play.offers.get(index);
                if (o == null || o.closed) return;
                o.answers.put(role.id, choice);
                all = o.answers.keySet().containsAll(o.members);
            }
            if (all) rollOffer(o);
        }

        static void rollOffer(Play.Offer o) {
            int winner = 0;
            int best = -1;
            StringBuilder rolls = new StringBuilder();
            Session ws;
            Item added = null;
            synchronized (World.class) {
                if (o.closed) return;
                o.closed = true;
                Play.offers.remove(o.index);
                for (int id : o.members) {
                    if (o.answers.getOrDefault(id, 2) != 1) continue;
                    int roll = 1 + (int) (Math.random() * 100);
                    Session s = World.inWorld(id);
                    rolls.append(s != null ? s.role.name : String.valueOf(id)).append(" ").append(roll).append("点 ");
                    if (roll > best) {
                        best = roll;
                        winner = id;
                    }
                }
                ws = winner != 0 ? World.inWorld(winner) : null;
                if (ws != null && (added = Play.addToBag(ws.role, o.item.templateId, o.item.count)) == null) ws = null;
            }
            String line = ws != null ? "[掷骰]" + rolls + "，" + ws.role.name + "获得" + o.item.name
                    : "[掷骰]无人需要" + o.item.name;
            for (int id : o.members) {
                Session s = World.inWorld(id);
                if (s != null) s.systemLine(line);
            }
            if (ws != null) ws.sendBagChanged(added);
        }

        // ---- 4223: int uniqueId -> 4224 (int uniqueId, string tooltip).
        void onOfferDetail(In r) {
            int unique = r.i32();
            String tip = null;
            synchronized (World.class) {
                for (Play.Offer o : Play.offers.values()) if (o.item.uniqueId == unique) tip = tooltip(o.item);
            }
            send(new Pkt(4224).i32(unique).str(tip != null ? tip : "物品已经分配"));
        }

        /**
         * ---- 2752: int uid, int targetId: gathering (the client shows its 2 s read bar). After the
         * bar the herb goes into the bag and leaves the map (7017 state 5) until it grows again.
         */
        void onGather(In r) {
            r.i32();
            int targetId = r.i32();
            if (role == null) return;
            Unit herb;
            synchronized (World.class) {
                herb = World.findUnit(targetId);
                if (herb == null || zoneOf(targetId) != 6 || herb.hp < 0) {
                    herb = null;
                } else {
                    herb.hp = -1;                      // taken
                }
            }
            if (herb == null) {
                send(new Pkt(2047).str("已经被采走了"));
                return;
            }
            final Unit h = herb;
            later(2000, () -> {
                Item got;
                synchronized (World.class) {
                    got = Play.addToBag(role, 401, 1);
                }
                toWorld(new Pkt(STATE_CHANGE).i32(h.id).b8(5));
                if (got != null) {
                    sendBagChanged(got);
                    systemLine("采集获得" + h.name + "×1");
                } else {
                    systemLine("背包已满");
                }
                later(Play.HERB_RESPAWN_MS, () -> {
                    synchronized (World.class) {
                        h.hp = 0;
                    }
                    for (Session s : World.sessions) {
                        if (s.inWorld && s.role != null) s.sendSpawnList(java.util.Collections.singletonList(h.id));
                    }
                });
            });
        }

        // --------------------------------------------------------------------------------------
        // NPC talk (2801 -> 2802, 2803 -> 2813/2812) and tasks (2951-2968, 2127/2129)
        // --------------------------------------------------------------------------------------

        /** ---- 2801: int uid, int id: an NPC (zone 3) answers 2802; a chest (zone 8) 2701. */
        void onTalk(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            if (zoneOf(id) == 8) {
                sendChest(id);
                return;
            }
            Unit npc = zoneOf(id) == 3 ? World.findUnit(id) : null;
            if (npc == null) {
                send(new Pkt(2047).str("对方不想和你说话"));
                return;
            }
            synchronized (World.class) {
                Play.lastNpc.put(role.id, id);
            }
            sendNpcOptions(npc);
        }

        /**
         * 2802: int npcId, string message, byte n, n x (int optionId, string label). The NPC's
         * tasks (ids over 1000) come first while not handed in, then its services: the first NPC
         * has news (2..80), rest (92), guilds (86, 87, 85), the arena (90, 88), the code box (77) and
         * account binding (81..83);
         * the others a shop (900..1000), the warehouse (79), crafting (78), repair (95), inlay (98),
         * refining (100), the partner options (71..76) and news.
         */
        void sendNpcOptions(Unit npc) {
            List<Integer> ids = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            boolean first;
            synchronized (World.class) {
                Unit head = null;
                for (Unit u : World.map.units) if (zoneOf(u.id) == 3) { head = u; break; }
                first = head == npc;
                for (Play.Task t : Play.TASKS) {
                    if (!t.giver.equals(npc.name)) continue;
                    int st = Play.status(role, t);
                    if (st == 3) continue;
                    ids.add(t.id);
                    labels.add("[任务]" + t.name + (st == 0 ? "（可接）" : st == 1 ? "（进行中）" : "（可交付）"));
                }
            }
            Object[][] services = first
                    ? new Object[][]{{2, "打听消息"}, {92, "恢复体力"}, {86, "公会列表"}, {87, "创建公会"}, {85, "取消入会申请"},
                    {90, "竞技场"}, {88, "竞技排行"}, {89, "积分排行"}, {60, "个人排行"}, {59, "击杀排行"},
                    {58, "公会排行"}, {77, "兑换奖品"}, {81, "绑定邮箱"}, {82, "绑定手机"}, {83, "绑定身份证"}}
                    : new Object[][]{{901, "购买杂货"}, {79, "仓库"}, {78, "打造装备"}, {95, "修理装备"},
                    {98, "镶嵌宝石"}, {100, "精炼装备"}, {96, "拆除宝石"}, {97, "训练坐骑"}, {99, "合成物品"},
                    {902, "积分商店"}, {84, "充值服务"}, {73, "伙伴进化"}, {74, "灵性升级"}, {75, "品质重置"},
                    {76, "性格调教"}, {72, "技能开格"}, {71, "遗忘技能"}, {3, "最近有什么新鲜事？"}};
            for (Object[] s : services) {
                ids.add((Integer) s[0]);
                labels.add((String) s[1]);
            }
            Pkt p = new Pkt(2802).i32(npc.id).str(npc.name + "：" + (first ? "年轻人" + role.name + "，村子需要你的帮助。"
                    : "欢迎光临，" + role.name + "！要点什么？")).b8(ids.size());
            for (int i = 0; i < ids.size(); i++) p.i32(ids.get(i)).str(labels.get(i));
            send(p);
        }

        /**
         * ---- 2803: int a, int b, int c, int 0, int 0. From the NPC dialog (a = the role): option
         * c of the NPC last talked to. From TaskDetailScreen without a reward to choose: a = the task
         * to hand in, b = c = 0.
         */
        void onNpcOption(In r) {
            int a = r.i32();
            int b = r.i32();
            int option = r.i32();
            if (role == null) return;
            if (a != role.id && b == 0 && option == 0) {
                handIn(a, 0);
                return;
            }
            Unit npc;
            synchronized (World.class) {
                npc = World.findUnit(zoneOf(b) == 3 ? b : Play.lastNpc.getOrDefault(role.id, 0));
            }
            String who = npc != null ? npc.name : "NPC";
            if (option > 1000) {
                sendTaskDetail(option);
            } else if (option == 92) {
                synchronized (World.class) {
                    role.hp = role.maxHp;
                    role.mp = role.maxMp;
                }
                sendSelfAttributes();
                systemLine(who + "为你恢复了体力");
            } else if (option == 90) {                  // arena (TabScreen 32)
                sendArenaStats();
            } else if (option >= 900 && option <= 1000) {
                sendNpcShop(option);
            } else if (option == 84) {                  // server recharge list (2101; billing, answered unpaid)
                sendRechargeList();
            } else if (option == 79) {                  // warehouse (4501 + 7044)
                sendWarehouse();
                sendStats();
            } else if (option >= 71 && option <= 76) {  // partner windows (need a summoned partner)
                partnerService(option);
            } else if (option >= 2 && option <= 80 && option != 71 && option != 72 && option != 73 && option != 74
                    && option != 75 && option != 76 && option != 77 && option != 78 && option != 79) {
                int alive = 0;
                synchronized (World.class) {
                    for (Unit u : World.map.units) if (zoneOf(u.id) == 2 && u.hp > 0) alive++;
                }
                send(new Pkt(2813).str(who).str("听说" + World.map.name + "附近还有" + alive + "只野兽出没，"
                        + "打倒它们会掉落宝箱。采集草药也能换些银两。"));
            } else {
                log("no stand-in reply for NPC option " + option);
            }
        }

        // --------------------------------------------------------------------------------------
        // Shops, item mall, VIP, recharge; crafting, refining, mount training, gem inlay/removal.
        // Goods and recipes are the small invented tables of Trade below.
        // --------------------------------------------------------------------------------------

        /** NPC shop goods (2804) for options 900..1000 (and shop 0, VIP option 5). */
        void sendNpcShop(int option) {
            Trade.Shop shop = Trade.shop(option);
            Pkt p = new Pkt(2804).b8(shop.type).b8(shop.goods.length);
            // SHOPITEM: int uniqueId, short templateId, byte catalogType, byte reqLevel, int, byte
            // job, string name, int price (silver, or arena score in a type-1 shop)
            for (Trade.Good g : shop.goods) {
                p.i32(g.id).s16(g.icon).b8(g.kind).b8(g.level).i32(0).b8(0).str(g.name).i32(g.price);
            }
            send(p);
        }

        /** A new item of good g with count pieces (its own kind id as uniqueId, like the client expects). */
        static Item make(Trade.Good g, int count) {
            Item it = World.potion(World.item(g.icon, g.name, count, g.quality, 0, g.level, g.kind, g.price));
            it.uniqueId = g.id;
            it.physAtk = g.atk;
            it.physDef = g.def;
            it.equipSlot = g.equipSlot;
            it.sockets = g.sockets.clone();
            it.color = g.color;
            it.desc = g.desc;
            return it;
        }

        /** Puts count pieces of g into the bag (onto a stack of the same kind when it can): 2511 each. */
        boolean giveGood(Trade.Good g, int count) {
            int k = g.kind & 15;
            boolean stacks = k != 1 && k != 9 && k != 7;
            if (stacks) {
                for (Item it : role.bag) {
                    if (it.uniqueId == g.id && it.count + count <= 99) {
                        it.count += count;
                        sendBagChanged(it);
                        return true;
                    }
                }
            }
            int pieces = stacks ? 1 : count;
            for (int i = 0; i < pieces; i++) {
                int slot = freeBagSlot(role);
                if (slot < 0) return false;
                Item it = make(g, stacks ? count : 1);
                it.slot = slot;
                role.bag.add(it);
                sendBagChanged(it);
            }
            return true;
        }

        Item bagKind(int uniqueId) {
            for (Item it : role.bag) if (it.uniqueId == uniqueId) return it;
            return null;
        }

        int bagCount(int uniqueId) {
            int n = 0;
            for (Item it : role.bag) if (it.uniqueId == uniqueId) n += it.count;
            return n;
        }

        void takeKind(int uniqueId, int n) {
            for (int i = 0; i < n; i++) {
                Item it = bagKind(uniqueId);
                if (it != null) takeOne(it);
            }
        }

        int freeSlots() {
            int used = role.bag.size();
            return role.bagCapacity - used;
        }

        // ---- 2805: int playerId, int shopId, int uniqueId -> 2806 (detail of one good).
        void onShopDetail(In r) {
            r.i32();
            int shopId = r.i32();
            int id = r.i32();
            Trade.Good g = Trade.good(id);
            if (role == null) return;
            if (g == null) {
                refuse("没有这件商品");
                return;
            }
            sendGoodDetail(g, false);
        }

        /**
         * 2806: int uniqueId, byte quality, byte reqLevel, byte kind, byte bind, byte job, string
         * text; kind 1/9: short durability, byte n, n socket colours, STATBITS; kind 5: byte colour,
         * STATBITS; kind 7 (mall only): ushort, byte, STATBITS.
         */
        void sendGoodDetail(Trade.Good g, boolean mall) {
            Item it = make(g, 1);
            Pkt p = new Pkt(2806).i32(g.id).b8(g.quality).b8(g.level).b8(g.kind).b8(0).b8(0)
                    .str(g.desc + (mall ? "NEWLINE价格:" + g.price + "金币" : "NEWLINE价格:" + g.price));
            int k = g.kind & 15;
            if (k == 1 || k == 9) {
                p.s16(100).b8(g.sockets.length);
                for (int c : g.sockets) p.b8(c);
                writeStatBits(p, it);
            } else if (k == 5) {
                p.b8(g.color);
                writeStatBits(p, it);
            } else if (k == 7 && mall) {
                p.s16(0).b8(1);
                writeStatBits(p, it);
            }
            send(p);
        }

        // ---- 2807: int playerId, int shopId, int uniqueId, byte count -> 2511 + 7044 (or 4064).
        void onShopBuy(In r) {
            r.i32();
            int shopId = r.i32();
            int id = r.i32();
            int count = r.s8();
            if (role == null) return;
            Trade.Shop shop = Trade.shop(shopId);
            Trade.Good g = shop.find(id);
            if (g == null || count < 1 || count > 99) {
                refuse("购买失败");
                return;
            }
            int k = g.kind & 15;
            if (k == 1 || k == 9 || k == 7) count = 1;
            long cost = (long) g.price * count;
            synchronized (World.class) {
                int have = shop.type == 1 ? Arena.of(role.id).score : role.silver;
                if (have < cost) {
                    refuse(shop.type == 1 ? "竞技场积分不足" : "银币不足");
                    return;
                }
                if (freeSlots() <= 0 && bagKind(g.id) == null) {
                    refuse("背包空间不足");
                    return;
                }
                // the money first, so the shop shows the new amount when the item (2511) arrives
                if (shop.type == 1) Arena.of(role.id).score -= (int) cost;
                else role.silver -= (int) cost;
                sendStats();
                if (!giveGood(g, count)) {
                    if (shop.type == 1) Arena.of(role.id).score += (int) cost;
                    else role.silver += (int) cost;
                    sendStats();
                    refuse("背包空间不足");
                    return;
                }
            }
            log("bought " + count + " x " + g.name + " for " + cost + (shop.type == 1 ? " score" : " silver"));
            if (shop.type == 1) send(new Pkt(4064).s16(Arena.of(role.id).score));
            sendStats();
            sendSelfStatus();
        }

        // ---- 2808: int playerId, int shopId, byte bagSlot -> 2507 + 2508 + 7044 (half the price per piece).
        void onShopSell(In r) {
            r.i32();
            r.i32();
            int slot = r.s8();
            if (role == null) return;
            int gain;
            String name;
            Item it;
            synchronized (World.class) {
                it = bagAt(slot);
                if (it == null) {
                    refuse("该位置没有道具");
                    return;
                }
                gain = Math.max(1, it.price / 2) * Math.max(1, it.count);
                name = it.name;
                role.bag.remove(it);
                role.silver += gain;
            }
            log("sold " + name + " for " + gain + " silver");
            sendStats();
            sendStackGone(it, slot);
            sendSelfStatus();
            systemLine("出售" + name + "，获得" + gain + "银币");
        }

        // ---- 4063: int playerId -> 4064 ushort arena score.
        void onArenaScore(In r) {
            r.i32();
            if (role == null) return;
            send(new Pkt(4064).s16(Arena.of(role.id).score));
        }

        // ---- 4406: int playerId -> 4407 byte n, n x (string title, byte icon, byte itemType).
        void onMallTabs(In r) {
            r.i32();
            Pkt p = new Pkt(4407).b8(Trade.MALL_TABS.length);
            for (int i = 0; i < Trade.MALL_TABS.length; i++) p.str(Trade.MALL_TABS[i]).b8(i).b8(i + 1);
            send(p);
        }

        // ---- 4402: int playerId, byte itemType, byte page (1-based), byte perPage -> 4403.
        void onMallPage(In r) {
            r.i32();
            int type = r.s8();
            int page = Math.max(1, r.s8());
            int per = Math.max(1, r.s8());
            List<Trade.Good> goods = Trade.mall(type);
            int pages = Math.max(1, (goods.size() + per - 1) / per);
            int from = Math.min(goods.size(), (page - 1) * per);
            int to = Math.min(goods.size(), from + per);
            Pkt p = new Pkt(4403).b8(pages).b8(to - from);
            // int uniqueId, short icon, byte kind, byte reqLevel, byte maxBuy, int, byte quality,
            // string name, byte, int price (gold)
            for (Trade.Good g : goods.subList(from, to)) {
                int k = g.kind & 15;
                p.i32(g.id).s16(g.icon).b8(g.kind).b8(g.level).b8(k == 1 || k == 9 || k == 7 ? 1 : 20).i32(0)
                        .b8(g.quality).str(g.name).b8(0).i32(g.price);
            }
            send(p);
        }

        // ---- 4404: int playerId, int uniqueId -> 2806.
        void onMallDetail(In r) {
            r.i32();
            Trade.Good g = Trade.good(r.i32());
            if (g == null) {
                refuse("没有这件商品");
                return;
            }
            sendGoodDetail(g, true);
        }

        // ---- 4405: int playerId, byte itemType, int uniqueId, byte count -> 2511 + 7044, 4401.
        void onMallBuy(In r) {
            r.i32();
            int type = r.s8();
            int id = r.i32();
            int count = r.s8();
            if (role == null) return;
            Trade.Good g = null;
            for (Trade.Good x : Trade.mall(type)) if (x.id == id) g = x;
            String msg;
            if (g == null || count < 1) {
                msg = "购买失败";
            } else {
                long cost = (long) g.price * count;
                synchronized (World.class) {
                    if (role.gold < cost) {
                        msg = "金币不足，购买" + g.name + "需要" + cost + "金币";
                    } else if (!giveGood(g, count)) {
                        msg = "背包已满，请清理背包！";
                    } else {
                        role.gold -= (int) cost;
                        msg = "购买成功！" + g.name + "x" + count + "，花费" + cost + "金币";
                    }
                }
                log("mall: " + msg);
                sendStats();
                sendSelfStatus();
            }
            send(new Pkt(4401).b8(0).b8(1).str(msg));
        }

        // ---- 4452: int playerId -> 4456 (VIP menu: options, then the id and text of the notice).
        void onVipMenu(In r) {
            r.i32();
            if (role == null) return;
            boolean vip = Trade.vip.contains(role.id);
            Pkt p = new Pkt(4456).b8(Trade.VIP_MENU.length);
            for (Object[] o : Trade.VIP_MENU) p.i32((Integer) o[0]).str((String) o[1]);
            p.i32(8).str("VIP说明NEWLINE" + (vip ? "你已是VIP用户。" : "你还不是VIP用户。")
                    + "NEWLINE开通VIP使用金币，金币由游戏充值取得。");
            send(p);
        }

        // ---- 4455: int playerId, int optionId: 1 -> 4454 (VIP offers), 5 -> 2804 (shop 0).
        void onVipChoice(In r) {
            r.i32();
            int option = r.i32();
            if (role == null) return;
            log("VIP option " + option);
            if (option == 1) {
                Pkt p = new Pkt(4454).b8(Trade.VIP_OFFERS.length);
                for (Object[] o : Trade.VIP_OFFERS) p.i32((Integer) o[0]).str((String) o[1]).i32((Integer) o[2]);
                send(p.str("当前金币:" + role.gold));
            } else if (option == 5) {
                sendNpcShop(0);
            }
        }

        // ---- 4453: int playerId, int price -> VIP for that many days, paid in gold (7044 + chat).
        void onVipBuy(In r) {
            r.i32();
            int price = r.i32();
            if (role == null) return;
            Object[] offer = null;
            for (Object[] o : Trade.VIP_OFFERS) if ((Integer) o[0] == price) offer = o;
            synchronized (World.class) {
                if (offer == null) {
                    refuse("没有这项VIP服务");
                    return;
                }
                if (role.gold < price) {
                    refuse("金币余额不足！");
                    return;
                }
                role.gold -= price;
                Trade.vip.add(role.id);
            }
            sendStats();
            sendSelfStatus();
            systemLine("开通" + offer[1] + "成功，花费" + price + "金币");
        }

        /**
         * ---- 4465: int playerId, int amount, int amount, string cardNo, string cardPassword,
         * string channel. A prepaid-card recharge is a BILLING service: the stand-in has no card
         * gateway, so it answers every card unpaid and never adds gold.
         */
        void onRecharge(In r) {
            r.i32();
            int amount = r.i32();
            r.i32();
            String card = r.str();
            r.str();
            String channel = r.str();
            log("recharge " + amount + " yuan by " + channel + " card ..." + (card.length() > 4 ? card.substring(card.length() - 4) : card)
                    + ": UNPAID (stand-in has no billing)");
            systemLine("充值未到账：替身服务器没有计费服务，" + amount + "元充值卡未被受理，金币未增加。");
        }

        /** NPC option 84: 2101 int playerId, byte n, n x (int rechargeId, string label). */
        void sendRechargeList() {
            Pkt p = new Pkt(2101).i32(role.id).b8(Trade.RECHARGES.length);
            for (int i = 0; i < Trade.RECHARGES.length; i++) p.i32(i + 1).str(Trade.RECHARGES[i]);
            send(p);
        }

        // ---- 2102: int playerId, int targetId, int rechargeId: billing, answered unpaid.
        void onRechargeChoice(In r) {
            r.i32();
            r.i32();
            int id = r.i32();
            String what = id >= 1 && id <= Trade.RECHARGES.length ? Trade.RECHARGES[id - 1] : "充值";
            log("recharge choice " + id + " (" + what + "): UNPAID (stand-in has no billing)");
            send(new Pkt(2813).str("游戏充值").str(what + "：替身服务器没有计费服务，充值未受理，金币未增加。"));
        }

        // ---- 2809: int playerId, int craftId, byte category (0..9; +10 from 打造) -> 2810.
        void onCraftList(In r) {
            r.i32();
            r.i32();
            int cat = r.s8();
            boolean forge = cat >= 10;
            if (forge) cat -= 10;
            List<Trade.Recipe> list = new ArrayList<>();
            for (Trade.Recipe x : Trade.RECIPES) if (x.category == cat) list.add(x);
            Pkt p = new Pkt(2810).b8(list.size());
            // int recipeId, byte kind, short icon, byte maxCount, byte quality, string name, int
            // (how many the bag allows), short rate, byte m, m x (byte quality, short rate)
            for (Trade.Recipe x : list) {
                int can = canMake(x);
                p.i32(x.id).b8(x.product.kind).s16(x.product.icon).b8(x.maxCount).b8(x.product.quality)
                        .str(x.product.name).i32(can).s16(10000);
                int k = x.product.kind & 15;
                if (k == 1 || k == 9) p.b8(2).b8(1).s16(8000).b8(2).s16(2000);
                else p.b8(0);
            }
            send(p);
        }

        int canMake(Trade.Recipe x) {
            int n = 99;
            for (int[] m : x.materials) n = Math.min(n, bagCount(m[0]) / m[1]);
            if (x.silver > 0) n = Math.min(n, role.silver / x.silver);
            return Math.max(0, Math.min(n, x.maxCount));
        }

        // ---- 2516: int playerId, int recipeId -> 2517 (product and materials).
        void onCraftDetail(In r) {
            r.i32();
            Trade.Recipe x = Trade.recipe(r.i32());
            if (x == null || role == null) {
                refuse("没有这个配方");
                return;
            }
            Trade.Good g = x.product;
            Item it = make(g, 1);
            Pkt p = new Pkt(2517).i32(x.id).b8(g.quality).b8(g.level).b8(g.kind).b8(0).b8(0);
            int k = g.kind & 15;
            if (k == 1 || k == 9) {
                p.s16(100).b8(g.sockets.length);
                for (int c : g.sockets) p.b8(c);
                writeStatBits(p, it);
            } else if (k == 5) {
                p.b8(g.color);
                writeStatBits(p, it);
            } else if (k == 7) {
                p.b8(0).b8(0).s16(0).b8(1);
                writeStatBits(p, it);
            }
            p.b8(x.materials.length);
            for (int[] m : x.materials) {
                Trade.Good mg = Trade.good(m[0]);
                p.b8(mg.kind).b8(mg.quality).s16(mg.icon).str(mg.name).b8(m[1]).s16(bagCount(m[0]));
            }
            send(p.i32(x.silver));
        }

        // ---- 2518: int playerId, int recipeId, byte count, int 0 -> 2519 (byte ok, string text).
        void onCraft(In r) {
            r.i32();
            Trade.Recipe x = Trade.recipe(r.i32());
            int count = r.s8();
            if (role == null) return;
            String msg;
            boolean ok = false;
            synchronized (World.class) {
                if (x == null) {
                    msg = "没有这个配方";
                } else if (count < 1 || count > x.maxCount) {
                    msg = "打造数量错误";
                } else if (canMake(x) < count) {
                    msg = "材料或银币不足，无法打造" + x.product.name;
                } else if (freeSlots() <= 0 && bagKind(x.product.id) == null) {
                    msg = "背包空间不足";
                } else {
                    for (int[] m : x.materials) takeKind(m[0], m[1] * count);
                    role.silver -= x.silver * count;
                    giveGood(x.product, count);
                    ok = true;
                    msg = "打造成功！获得" + x.product.name + "x" + count;
                }
            }
            log("craft: " + msg);
            if (ok) {
                sendStats();
                sendSelfStatus();
            }
            send(new Pkt(2519).b8(ok ? 1 : 0).str(msg));
        }

        /** The refine stone kinds (低/中/高级精炼石) and their alternatives, by tier. */
        static final int[] STONES = {0x2bbc, 0x2bbd, 0x2bbe}, STONES_ALT = {0x2c45, 0x2c46, 0x2c47};
        static final int[] REFINE_COST = {141, 240, 369, 510, 761, 999, 1170, 1450, 1829, 0};
        static final int[] REFINE_MULT = {100, 103, 106, 110, 117, 126, 140, 163, 198, 262};

        // ---- 2524: int playerId, byte typeCode -> 2525 byte 0, the base attack/defence (non-zero ones).
        void onRefineBase(In r) {
            r.i32();
            int slot = r.s8();
            if (role == null) return;
            Item it = bagAt(slot);
            if (it == null) {
                refuse("该位置没有装备");
                return;
            }
            Pkt p = new Pkt(2525).b8(0);
            if (it.physAtk != 0) p.s16(it.baseAtk >= 0 ? it.baseAtk : it.physAtk);
            if (it.physDef != 0) p.s16(it.baseDef >= 0 ? it.baseDef : it.physDef);
            send(p);
        }

        /**
         * ---- 2522: int playerId, int bag, byte typeCode, int stoneId, int luckId -> 2511 (the
         * item), 2523 (byte ok, byte 0, byte new level, the new non-zero attack/defence), or 2047
         * without the stone. Costs the client's silver table and one stone (and the luck item).
         * Invented rule: a try succeeds when the client's shown rate is at least 50% (+0..+2) or a
         * luck item is used; a failure keeps the level at +1..+2, drops one at +3..+5, two above.
         */
        void onRefine(In r) {
            r.i32();
            r.i32();
            int slot = r.s8();
            int stone = r.i32();
            int luck = r.i32();
            if (role == null) return;
            boolean ok;
            Item it;
            synchronized (World.class) {
                it = bagAt(slot);
                if (it == null || (it.kind & 15) != 1) {
                    refuse("只能精炼背包里的装备");
                    return;
                }
                if (it.enhance >= 9) {
                    refuse("已精炼到最高等级！");
                    return;
                }
                int tier = Math.min(2, it.enhance / 3);
                if ((stone != STONES[tier] && stone != STONES_ALT[tier]) || bagKind(stone) == null) {
                    refuse("你的背包里没有精炼石，请到商城购买！");
                    return;
                }
                if (luck != 0 && bagKind(luck) == null) {
                    refuse("你的背包里没有幸运符，请到商城购买！");
                    return;
                }
                int cost = REFINE_COST[it.enhance];
                if (role.silver < cost) {
                    refuse("银币不足！");
                    return;
                }
                role.silver -= cost;
                takeKind(stone, 1);
                if (luck != 0) takeKind(luck, 1);
                if (it.baseAtk < 0) it.baseAtk = it.physAtk;
                if (it.baseDef < 0) it.baseDef = it.physDef;
                ok = it.enhance < 3 || luck != 0;
                if (ok) it.enhance++;
                else if (it.enhance >= 6) it.enhance -= 2;
                else if (it.enhance >= 3) it.enhance -= 1;
                it.physAtk = it.baseAtk * REFINE_MULT[it.enhance] / 100;
                it.physDef = it.baseDef * REFINE_MULT[it.enhance] / 100;
            }
            log("refine " + it.name + (ok ? " ok" : " failed") + " -> +" + it.enhance);
            sendBagItem(it);
            sendStats();
            sendSelfStatus();
            Pkt p = new Pkt(2523).b8(ok ? 1 : 0).b8(0).b8(it.enhance);
            if (it.physAtk != 0) p.s16(it.physAtk);
            if (it.physDef != 0) p.s16(it.physDef);
            send(p);
        }

        /**
         * ---- 2533: int playerId, byte typeCode -> 2511 + 2534 (byte ok, byte level). Costs the
         * client's silver (100 x (level + 1), +100 at 8); needs the mount in the bag (dismounted).
         * Invented rule as for refining: succeeds while the shown rate is at least 50% (+0..+3).
         */
        void onMountTrain(In r) {
            r.i32();
            int slot = r.s8();
            if (role == null) return;
            boolean ok;
            Item it;
            synchronized (World.class) {
                it = bagAt(slot);
                if (it == null || (it.kind & 15) != 7) {
                    refuse("训练必须先下坐骑！");
                    return;
                }
                if (it.enhance >= 9) {
                    refuse("该坐骑已训练到极限。");
                    return;
                }
                int cost = (1 + it.enhance) * 100 + (it.enhance == 8 ? 100 : 0);
                if (role.silver < cost) {
                    refuse("身上银币不够训练。");
                    return;
                }
                role.silver -= cost;
                ok = it.enhance < 4;
                if (ok) it.enhance++;
                else it.enhance = it.enhance < 6 ? it.enhance - 2 : 0;
                it.enhance = Math.max(0, it.enhance);
            }
            log("train " + it.name + (ok ? " ok" : " failed") + " -> " + it.enhance);
            sendBagItem(it);
            sendStats();
            sendSelfStatus();
            send(new Pkt(2534).b8(ok ? 1 : 0).b8(it.enhance));
        }

        static final int[] INLAY_TOOLS = {11199, 11200, 11201}, INLAY_TOOLS_ALT = {11336, 11337, 11338};

        /**
         * ---- 2520: int playerId, int session, byte equip typeCode, byte catalogType, byte gem
         * typeCode, byte socket, int toolId, int luckyToolId -> 2511 (the equipment) + 2521 byte 1,
         * or 2521 byte 0 + string. The gem's colour must match the socket and the tool for the
         * socket's tier must be in the bag; gem and tool are used up. The gem's stats stay its own
         * (INLAY): the client adds them to the item's (Item.getAttrByName, the tooltip's lines).
         */
        void onInlay(In r) {
            r.i32();
            r.i32();
            int eSlot = r.s8();
            r.s8();
            int gSlot = r.s8();
            int socket = r.s8();
            int tool = r.i32();
            int lucky = r.i32();
            if (role == null) return;
            String err = null;
            Item eq, gem;
            synchronized (World.class) {
                eq = bagAt(eSlot);
                gem = bagAt(gSlot);
                if (eq == null || (eq.kind & 15) != 1) err = "请选择背包里的装备";
                else if (gem == null || (gem.kind & 15) != 5) err = "请选择宝石";
                else if (socket < 0 || socket >= eq.sockets.length) err = "该装备没有这个孔槽";
                else if (eq.gems.stream().anyMatch(g -> g.slot == socket)) err = "此孔已有镶嵌物品!";
                else if (gem.color != eq.sockets[socket]) err = "镶嵌孔和宝石不同色，不能镶嵌！";
                else if ((tool != INLAY_TOOLS[Math.min(2, socket)] && tool != INLAY_TOOLS_ALT[Math.min(2, socket)])
                        || bagKind(tool) == null) err = "你的背包里没有镶嵌符，请到商城购买!";
                else if (lucky > 0 && bagKind(lucky) == null) err = "你的背包里没有神佑宝石工艺，请到商城购买!";
                if (err == null) {
                    Item set = make(Trade.good(gem.uniqueId), 1);
                    set.slot = socket;
                    eq.gems.add(set);
                    eq.gems.sort((a, b) -> a.slot - b.slot);
                    takeOne(gem);
                    takeKind(tool, 1);
                    if (lucky > 0) takeKind(lucky, 1);
                }
            }
            if (err != null) {
                log("inlay refused: " + err);
                send(new Pkt(2521).b8(0).str(err));
                return;
            }
            log("inlay " + gem.name + " into " + eq.name + " socket " + socket);
            sendBagItem(eq);
            send(new Pkt(2521).b8(1));
        }

        /**
         * ---- 2526: int playerId, byte equip typeCode, byte tier, int toolId (11212 宝石拆卸工艺,
         * 11213 大师拆卸工艺) -> 2511 (equipment, and the gem back in the bag) + 2527 byte, byte,
         * byte 2 (ok) / 3 (failed). The tool is used up.
         */
        void onRemoveGem(In r) {
            r.i32();
            int eSlot = r.s8();
            int tier = r.s8();
            int tool = r.i32();
            if (role == null) return;
            Item eq, gem = null;
            synchronized (World.class) {
                eq = bagAt(eSlot);
                if (eq != null) for (Item g : eq.gems) if (g.slot == tier) gem = g;
                if (gem == null || bagKind(tool) == null || freeSlots() <= 0) {
                    log("gem removal failed (gem " + (gem != null) + ", tool " + tool + ")");
                    send(new Pkt(2527).b8(0).b8(tier).b8(3));
                    return;
                }
                eq.gems.remove(gem);
                takeKind(tool, 1);
                giveGood(Trade.good(gem.uniqueId), 1);
            }
            log("removed " + gem.name + " from " + eq.name);
            sendBagItem(eq);
            send(new Pkt(2527).b8(0).b8(tier).b8(2));
        }

        /**
         * 2812 task at an NPC: int taskId, byte rank, short type, string name, byte status, byte
         * camp (2 can accept, 1 in progress, 3 can hand in), string text, byte n, n x tag (2 int exp,
         * 6 short silver, 3 ITEM_BASIC reward, 7 ITEM_BASIC reward to choose), byte 1 + int mapId,
         * short x, short y (the goal tile), int 0.
         */
        void sendTaskDetail(int taskId) {
            Play.Task t = Play.task(taskId);
            if (t == null) {
                send(new Pkt(2047).str("没有这个任务"));
                return;
            }
            int st;
            int[] goal;
            synchronized (World.class) {
                st = Play.status(role, t);
                goal = Play.goalTile(t);
            }
            int camp = st == 0 ? 2 : st == 2 ? 3 : 1;
            Pkt p = new Pkt(2812).i32(t.id).b8(t.level).s16(1).str(t.name).b8(st).b8(camp).str(taskText(t, st));
            writeRewards(p, t);
            p.b8(1).i32(World.map.id).s16(goal[0]).s16(goal[1]).i32(0);
            send(p);
        }

        String taskText(Play.Task t, int st) {
            int[] q = Play.questsOf(role.id).get(t.id);
            int n = q != null ? Math.min(q[0], t.need) : 0;
            return t.text + "NEWLINE目标：打倒" + t.targetName + "（" + n + "/" + t.need + "）"
                    + (st == 2 ? "NEWLINE已完成，可以交付。" : "");
        }

        static void writeRewards(Pkt p, Play.Task t) {
            p.b8(2 + t.rewards.length).b8(2).i32(t.exp).b8(6).s16(t.silver);
            for (int[] rw : t.rewards) {
                Object[] g = Play.goods(rw[0]);
                // ITEM_BASIC: short templateId, int uid, string name, byte quality, byte reqLevel,
                // byte kind, byte job, byte count
                p.b8(t.choose ? 7 : 3).s16(rw[0]).i32((1 << 16) | rw[0]).str((String) g[1]).b8((Integer) g[3]).b8(1)
                        .b8((Integer) g[2]).b8(0).b8(rw[1]);
            }
        }

        // ---- 2951: int uid, int taskId: accept.
        void onTaskAccept(In r) {
            r.i32();
            acceptTask(r.i32());
        }

        boolean acceptTask(int taskId) {
            Play.Task t = Play.task(taskId);
            String error = null;
            synchronized (World.class) {
                if (t == null) error = "没有这个任务";
                else if (Play.status(role, t) != 0) error = "已经接过这个任务";
                else Play.questsOf(role.id).put(t.id, new int[]{0});
            }
            if (error != null) {
                send(new Pkt(2047).str(error));
                return false;
            }
            systemLine("[任务]接受任务：" + t.name);
            return true;
        }

        // ---- 2952: int uid, int taskId, byte 1, int rewardUid: hand in, taking the chosen reward.
        void onTaskSubmit(In r) {
            r.i32();
            int taskId = r.i32();
            r.u8();
            handIn(taskId, r.i32());
        }

        /** Pays exp, silver and the reward items (only the chosen one when the task lets choose). */
        void handIn(int taskId, int rewardUid) {
            Play.Task t = Play.task(taskId);
            String error = null;
            List<String> got = new ArrayList<>();
            List<Item> added = new ArrayList<>();
            synchronized (World.class) {
                if (t == null) error = "没有这个任务";
                else if (Play.status(role, t) != 2) error = "任务还没有完成";
                else {
                    Play.questsOf(role.id).remove(t.id);
                    Play.doneOf(role.id).add(t.id);
                    role.silver += t.silver;
                    for (int[] rw : t.rewards) {
                        if (t.choose && rewardUid != 0 && ((1 << 16) | rw[0]) != rewardUid) continue;
                        Item it = Play.addToBag(role, rw[0], rw[1]);
                        if (it != null) {
                            added.add(it);
                            got.add(Play.goods(rw[0])[1] + "×" + rw[1]);
                        }
                        if (t.choose) break;
                    }
                }
            }
            if (error != null) {
                send(new Pkt(2047).str(error));
                return;
            }
            systemLine("[任务]完成任务：" + t.name + "，获得银两" + t.silver + (got.isEmpty() ? "" : "，" + String.join("，", got)));
            sendSelfStatus();
            for (Item it : added) sendBagChanged(it);
            gainExp(t.exp);
        }

        // ---- 2953: int uid, int taskId: abandon.
        void onTaskAbandon(In r) {
            r.i32();
            int taskId = r.i32();
            Play.Task t = Play.task(taskId);
            boolean had;
            synchronized (World.class) {
                had = Play.questsOf(role.id).remove(taskId) != null;
            }
            if (had && t != null) systemLine("[任务]放弃任务：" + t.name);
        }

        /** 2955: byte n, n x (int taskId, byte type, string name, byte level, byte quality): accepted tasks. */
        void sendTaskList() {
            Pkt p = new Pkt(2955);
            synchronized (World.class) {
                Map<Integer, int[]> mine = Play.questsOf(role.id);
                p.b8(mine.size());
                for (int id : mine.keySet()) {
                    Play.Task t = Play.task(id);
                    p.i32(id).b8(1).str(t.name + (Play.status(role, t) == 2 ? "（完成）" : "")).b8(t.level).b8(Play.status(role, t) == 2 ? 2 : 1);
                }
            }
            send(p);
        }

        // ---- 2956: int uid, int taskId -> 2957 byte n, n x (string goal, int mapId, string place, short x, short y), byte 0.
        void onTaskGoals(In r) {
            r.i32();
            int taskId = r.i32();
            Play.Task t = Play.task(taskId);
            if (t == null) {
                send(new Pkt(2047).str("没有这个任务"));
                return;
            }
            int[] goal;
            int n;
            synchronized (World.class) {
                goal = Play.goalTile(t);
                int[] q = Play.questsOf(role.id).get(taskId);
                n = q != null ? Math.min(q[0], t.need) : 0;
            }
            send(new Pkt(2957).b8(1).str("打倒" + t.targetName + "(" + n + "/" + t.need + ")").i32(World.map.id)
                    .str(World.map.name).s16(goal[0]).s16(goal[1]).b8(0));
        }

        /**
         * ---- 2958: int uid, int sharerId (0 = own), int taskId -> 2959: byte 0, int taskId, byte
         * rank, string name, byte status, byte camp, string text, byte n goals (byte 1, byte 0,
         * string goal, byte done, byte need, int mapId, string place, short x, short y), byte 0,
         * byte m reward tags.
         */
        void onTaskView(In r) {
            r.i32();
            int sharer = r.i32();
            int taskId = r.i32();
            Play.Task t = Play.task(taskId);
            if (t == null) {
                send(new Pkt(2047).str("没有这个任务"));
                return;
            }
            int st;
            int n;
            int[] goal;
            synchronized (World.class) {
                Role owner = role;
                Session s = sharer != 0 ? World.inWorld(sharer) : null;
                if (s != null) owner = s.role;
                st = Play.status(owner, t);
                int[] q = Play.questsOf(owner.id).get(taskId);
                n = q != null ? Math.min(q[0], t.need) : 0;
                goal = Play.goalTile(t);
            }
            Pkt p = new Pkt(2959).b8(0).i32(t.id).b8(t.level).str(t.name).b8(st).b8(st == 2 ? 3 : 1).str(t.text)
                    .b8(1).b8(1).b8(0).str("打倒" + t.targetName).b8(n).b8(t.need).i32(World.map.id).str(World.map.name)
                    .s16(goal[0]).s16(goal[1]).b8(0);
            writeRewards(p, t);
            send(p);
        }

        // ---- 2960: int uid, int itemUid -> 2961 (int uid, string tooltip).
        void onRewardDetail(In r) {
            r.i32();
            int uid = r.i32();
            Object[] g = Play.goods(uid & 0xffff);
            send(new Pkt(2961).i32(uid).str(g != null ? g[1] + "NEWLINE售价：" + g[4] + "银" : "未知物品"));
        }

        // ---- 2963: int uid, int otherId -> 2964 byte n, n x (int taskId, byte type, string name, byte level).
        void onSharedTasks(In r) {
            r.i32();
            int other = r.i32();
            Pkt p = new Pkt(2964);
            synchronized (World.class) {
                List<Play.Task> list = new ArrayList<>();
                Session s = World.inWorld(other);
                if (s != null) for (int id : Play.questsOf(other).keySet()) {
                    Play.Task t = Play.task(id);
                    if (t != null && Play.status(role, t) == 0) list.add(t);
                }
                p.b8(list.size());
                for (Play.Task t : list) p.i32(t.id).b8(1).str(t.name).b8(t.level);
            }
            send(p);
        }

        // ---- 2965: int uid, int sharerId, int taskId -> 2966 (int taskId) once accepted.
        void onSharedAccept(In r) {
            r.i32();
            r.i32();
            int taskId = r.i32();
            if (acceptTask(taskId)) send(new Pkt(2966).i32(taskId));
        }

        // ---- 2967: int uid -> 2968 short n, n x (byte type, string name, byte level, int mapId, short x, short y).
        void onAvailableTasks(In r) {
            r.i32();
            Pkt p = new Pkt(2968);
            synchronized (World.class) {
                List<Play.Task> list = new ArrayList<>();
                for (Play.Task t : Play.TASKS) if (Play.status(role, t) == 0) list.add(t);
                p.s16(list.size());
                for (Play.Task t : list) {
                    Unit giver = Play.npcNamed(t.giver);
                    int x = giver != null ? giver.x >> 4 : World.map.spawnTileX;
                    int y = giver != null ? giver.y >> 4 : World.map.spawnTileY;
                    p.b8(1).str(t.name + "（" + t.giver + "）").b8(t.level).i32(World.map.id).s16(x).s16(y);
                }
            }
            send(p);
        }

        /** Activities of TaskScreen tabs 2..4 (types 1..3): {type, id, label, minLv, maxLv, detail}. */
        static final Object[][] ACTIVITIES = {
                {1, 1, "野狼清剿", 1, 10, "全天,1-10级,打倒村外的野狼,经验与宝箱"},
                {1, 2, "草药采集", 1, 10, "全天,1-10级,采集出生点附近的草药,草药"},
                {2, 3, "竞技切磋", 10, 60, "每晚20点,10-60级,与其他玩家切磋,竞技积分"},
                {3, 4, "公会夺旗", 20, 60, "周末,20-60级,公会之间争夺旗帜,公会声望"},
        };

        /**
         * ---- 2127: int uid, byte type (1..3) -> 2128 byte type, byte n, n x (int id, string label,
         * byte minLv, byte maxLv, int mapId, short x, short y, [byte refreshes, type 3 only]).
         */
        void onActivities(In r) {
            r.i32();
            int type = r.u8();
            List<Object[]> list = new ArrayList<>();
            for (Object[] a : ACTIVITIES) if ((Integer) a[0] == type) list.add(a);
            Pkt p = new Pkt(2128).b8(type).b8(list.size());
            for (Object[] a : list) {
                int[] tile = activityTile((Integer) a[1]);
                p.i32((Integer) a[1]).str((String) a[2]).b8((Integer) a[3]).b8((Integer) a[4]).i32(World.map.id)
                        .s16(tile[0]).s16(tile[1]);
                if (type == 3) p.b8(1);
            }
            send(p);
        }

        static int[] activityTile(int id) {
            synchronized (World.class) {
                for (Unit u : World.map.units) {
                    int z = zoneOf(u.id);
                    if ((id == 1 && z == 2) || (id == 2 && z == 6) || (id > 2 && z == 3)) return new int[]{u.x >> 4, u.y >> 4};
                }
            }
            return new int[]{World.map.spawnTileX, World.map.spawnTileY};
        }

        // ---- 2129: int uid, int activityId -> 2130 (int id, string "time,level,purpose,output").
        void onActivityDetail(In r) {
            r.i32();
            int id = r.i32();
            for (Object[] a : ACTIVITIES) {
                if ((Integer) a[1] == id) {
                    send(new Pkt(2130).i32(id).str((String) a[5]));
                    return;
                }
            }
            send(new Pkt(2047).str("没有这个活动"));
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
                // The client keeps only the account id: "更换角色" (GameCanvas.returnToLobby) sends
                // 2005 with the account id twice, so the second int of reply 7 is the id as well.
                a.key = a.id;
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
            // The client drops units more than about 200 px away; those that come back within that
            // range of the new position are sent again (7019).
            List<Integer> inView = new ArrayList<>();
            synchronized (World.class) {
                int ox = role.x, oy = role.y;
                role.x = tx * 16 + 8;
                role.y = ty * 16 + 8;
                for (Unit u : World.map.units)
                    if (Math.max(Math.abs(u.x - role.x), Math.abs(u.y - role.y)) < 200
                            && Math.max(Math.abs(u.x - ox), Math.abs(u.y - oy)) >= 200 && (zoneOf(u.id) != 2 || u.hp > 0))
                        inView.add(u.id);
            }
            if (!inView.isEmpty()) sendSpawnList(inView);
            if (!quiet) log("position " + tx + "," + ty + (state == 0 ? " walking" : " idle"));
            broadcastMove(state);
            if (noticesPending) {
                noticesPending = false;
                sendAnnouncements();
            }
        }

        // ---- 2025: int playerId, short n, n x int id -> spawn records of the known ones.
        // ---- 2113: int playerId -> 2114 byte n, n x (int id, string name, short x, short y): the map's NPCs.
        void onMapNpcList(In r) {
            r.i32();
            List<Unit> npcs = new ArrayList<>();
            synchronized (World.class) {
                for (Unit u : World.map.units) if (zoneOf(u.id) == 3) npcs.add(u);
            }
            Pkt p = new Pkt(2114).b8(npcs.size());
            for (Unit u : npcs) p.i32(u.id).str(u.name).s16(u.x).s16(u.y);
            send(p);
        }

        // ---- 2115: int playerId -> 2116 byte n, n x (int id, string name, byte job, byte level,
        //      byte online): the other players on the map (resident ones and other sessions).
        void onNearbyPlayers(In r) {
            r.i32();
            Pkt p = new Pkt(2116);
            List<Object[]> rows = new ArrayList<>();
            synchronized (World.class) {
                for (Unit u : World.map.units)
                    if (zoneOf(u.id) == 5) rows.add(new Object[]{u.id, u.name, u.type, u.level});
            }
            for (Session s : World.sessions)
                if (s != this && s.inWorld && s.role != null)
                    rows.add(new Object[]{s.role.id, s.role.name, s.role.job, s.role.level});
            p.b8(rows.size());
            for (Object[] row : rows)
                p.i32((Integer) row[0]).str((String) row[1]).b8((Integer) row[2]).b8((Integer) row[3]).b8(1);
            send(p);
        }

        // ---- 2036 (脱离卡死): int playerId, short x, short y (pixels) -> 7040 short x, short y: the
        //      asked position when it lies inside the map's walkable area (border tiles blocked),
        //      otherwise the spawn point.
        void onUnstuck(In r) {
            r.i32();
            int x = r.s16();
            int y = r.s16();
            if (role == null) return;
            MapInfo m = World.map;
            int tx = x >> 4, ty = y >> 4;
            if (tx < 1 || ty < 1 || tx > m.width - 2 || ty > m.height - 2) {
                x = m.spawnTileX * 16 + 8;
                y = m.spawnTileY * 16 + 8;
            }
            synchronized (World.class) {
                role.x = x;
                role.y = y;
            }
            send(new Pkt(SELF_POSITION).s16(x).s16(y));
            broadcastMove(1);
        }

        // ---- 2053: int playerId, int targetMapId -> 2054 byte n, n x int portalId. There is one
        //      map and it has no portals, so no route leads anywhere else (n = 0).
        void onRoute(In r) {
            r.i32();
            int target = r.i32();
            log("route to map " + target + ": no portal");
            send(new Pkt(2054).b8(0));
        }

        void onEntityRequest(In r) {
            r.i32();
            int n = r.s16();
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < n && r.left() >= 4; i++) ids.add(r.i32());
            sendSpawnList(ids);
        }

        // --------------------------------------------------------------------------------------
        // Friends, mail, chat, team and invitations; guilds (state in Social)
        // --------------------------------------------------------------------------------------

        static final int GUILD = 7070;          // GameCanvas CMD_GUILD

        /** 2032 type 5 sub 5: a system line (bottom panel and the system tab). */
        void systemLine(String text) {
            send(new Pkt(2032).b8(5).b8(5).str(text));
        }

        /** A failure that the waiting message of the client ends on (2047), also shown as a system line. */
        void fail(String text) {
            send(new Pkt(2047).str(text));
            systemLine(text);
        }

        static Session sessionOf(int roleId) {
            return World.inWorld(roleId);
        }

        /** FRIEND record (ItemList.readItems): string name, int id, byte job, byte score, byte level, byte rank, byte online. */
        static void writeFriend(Pkt p, Social.Person f) {
            p.str(f.name).i32(f.id).b8(f.job).b8(0).b8(f.level).b8(0).b8(f.online ? 1 : 0);
        }

        // ---- 3057: int playerId -> 3058 byte n, n x FRIEND.
        void onFriendList(In r) {
            r.i32();
            if (role == null) return;
            List<Social.Person> list = new ArrayList<>();
            synchronized (World.class) {
                for (String name : Social.friendsOf(role.id)) {
                    Social.Person f = Social.person(name);
                    if (f != null) list.add(f);
                }
            }
            Pkt p = new Pkt(3058).b8(list.size());
            for (Social.Person f : list) writeFriend(p, f);
            send(p);
        }

        // ---- 3051: int uid, string name, byte (1 friend list / 0 elsewhere)
        //      -> 3052 byte result (1 + FRIEND; 2 limit, 3 no role, 4 bad name, 5 exists).
        void onAddFriend(In r) {
            r.i32();
            String name = r.str().trim();
            r.u8();
            if (role == null) return;
            Social.Person f;
            int result;
            synchronized (World.class) {
                List<String> friends = Social.friendsOf(role.id);
                f = Social.person(name);
                if (name.isEmpty() || name.length() > 12 || name.equals(role.name)) result = 4;
                else if (f == null) result = 3;
                else if (friends.contains(f.name)) result = 5;
                else if (friends.size() >= Social.MAX_FRIENDS) result = 2;
                else {
                    friends.add(f.name);
                    result = 1;
                }
            }
            log("add friend '" + name + "' -> " + result);
            Pkt p = new Pkt(3052).b8(result);
            if (result == 1) writeFriend(p, f);
            send(p);
        }

        // ---- 3053: int playerId, string name -> 3054 byte result (1 + string name).
        void onDeleteFriend(In r) {
            r.i32();
            String name = r.str();
            if (role == null) return;
            boolean ok;
            synchronized (World.class) {
                ok = Social.friendsOf(role.id).remove(name);
            }
            log("delete friend '" + name + "' " + (ok ? "ok" : "not found"));
            send(ok ? new Pkt(3054).b8(1).str(name) : new Pkt(3054).b8(0));
        }

        // ---- 2954 (mail list; the task list uses the same id): int playerId -> 4156.
        void onMailList(In r) {
            if (role == null) return;
            sendMailList();
            sendTaskList();                     // 2954 is also TaskScreen's task list request (2955)
        }

        /** 4156: ushort n, n x (int id, byte state (1 unread), byte senderType (1 + string sender), string title, byte attachment, byte saved). */
        void sendMailList() {
            Pkt p = new Pkt(4156);
            synchronized (World.class) {
                List<Social.Mail> box = Social.mailbox(role.name);
                p.s16(box.size());
                for (Social.Mail m : box) {
                    p.i32(m.id).b8(m.read ? 0 : 1);
                    if (m.from != null) p.b8(1).str(m.from);
                    else p.b8(0);
                    p.str(m.title).b8(m.item != null || m.silver > 0 ? 1 : 0).b8(m.saved ? 1 : 0);
                }
            }
            send(p);
        }

        /** 4159: int unread mail count (MessageQueue). */
        void sendUnreadCount() {
            int n = 0;
            synchronized (World.class) {
                for (Social.Mail m : Social.mailbox(role.name)) if (!m.read) n++;
            }
            send(new Pkt(4159).i32(n));
        }

        Social.Mail findMail(int id) {
            for (Social.Mail m : Social.mailbox(role.name)) if (m.id == id) return m;
            return null;
        }

        // ---- 4157: int uid, int mailId -> 4158 int id, string title, byte read, byte senderType [string sender],
        //      string date, byte saved [int daysLeft], byte hasItem [short templateId, string name, byte kind,
        //      byte count], int silver, byte hasBody [string body].
        void onMailRead(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            Pkt p = new Pkt(4158);
            synchronized (World.class) {
                Social.Mail m = findMail(id);
                if (m == null) {
                    p = null;
                } else {
                    m.read = true;
                    p.i32(m.id).str(m.title).b8(1);
                    if (m.from != null) p.b8(1).str(m.from);
                    else p.b8(0);
                    p.str(m.date).b8(m.saved ? 1 : 0);
                    if (!m.saved) p.i32(Social.MAIL_DAYS);
                    if (m.item != null) p.b8(1).s16(m.item.templateId).str(m.item.name).b8(m.item.kind).b8(m.item.count);
                    else p.b8(0);
                    p.i32(m.silver);
                    if (m.body != null) p.b8(1).str(m.body);
                    else p.b8(0);
                }
            }
            if (p == null) fail("邮件不存在");
            else send(p);
        }

        // ---- 4161: int uid, int mailId -> 4162 byte 1, int mailId (0 = failed).
        void onMailDelete(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            boolean ok;
            synchronized (World.class) {
                Social.Mail m = findMail(id);
                ok = m != null && Social.mailbox(role.name).remove(m);
            }
            send(ok ? new Pkt(4162).b8(1).i32(id) : new Pkt(4162).b8(0));
        }

        // ---- 4163: int playerId -> 4164 byte 1 (every read mail deleted).
        void onMailDeleteRead(In r) {
            if (role == null) return;
            synchronized (World.class) {
                Social.mailbox(role.name).removeIf(m -> m.read);
            }
            send(new Pkt(4164).b8(1));
        }

        // ---- 4165: int uid, int mailId -> 4166 byte 1, int mailId (saved mail does not expire).
        void onMailSave(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            boolean ok;
            synchronized (World.class) {
                Social.Mail m = findMail(id);
                ok = m != null;
                if (ok) m.saved = true;
            }
            send(ok ? new Pkt(4166).b8(1).i32(id) : new Pkt(4166).b8(0).i32(id));
        }

        // ---- 4167: int playerId, int mailId -> 4168 byte 1 (0 = failed); item into the bag, silver added.
        void onMailTake(In r) {
            r.i32();
            int id = r.i32();
            if (role == null) return;
            boolean ok = false;
            synchronized (World.class) {
                Social.Mail m = findMail(id);
                if (m != null && (m.item != null || m.silver > 0)) {
                    int slot = m.item != null ? freeBagSlot(role) : 0;
                    if (slot >= 0) {
                        if (m.item != null) {
                            m.item.slot = slot;
                            role.bag.add(m.item);
                            m.item = null;
                        }
                        role.silver += m.silver;
                        m.silver = 0;
                        ok = true;
                    }
                }
            }
            send(new Pkt(4168).b8(ok ? 1 : 0));
            if (ok) {
                sendBag();
                sendSelfStatus();
            }
        }

        static int freeBagSlot(Role role) {
            for (int s = 0; s < role.bagCapacity; s++) {
                boolean used = false;
                for (Item it : role.bag) if (it.slot == s) used = true;
                if (!used) return s;
            }
            return -1;
        }

        // ---- 4151: int playerId, string recipient -> 4152 byte 1, int token, int recipientId
        //      (2 mailbox full, 3 no such player).
        void onMailStart(In r) {
            r.i32();
            String to = r.str().trim();
            if (role == null) return;
            Social.Person p;
            int full;
            synchronized (World.class) {
                p = Social.person(to);
                full = p == null ? 0 : Social.mailbox(p.name).size();
            }
            if (p == null) send(new Pkt(4152).b8(3));
            else if (full >= Social.MAX_MAILS) send(new Pkt(4152).b8(2));
            else send(new Pkt(4152).b8(1).i32(++mailToken).i32(p.id));
        }

        int mailToken;

        // ---- 4153: int playerId, int token, int recipientId, string recipient, string title, byte hasBody
        //      [string body], byte hasSilver [int silver], byte hasItem [byte bagSlot] -> 4154 byte 1 (0 failed).
        void onMailSend(In r) {
            r.i32();
            int token = r.i32();
            r.i32();
            String to = r.str().trim();
            String title = r.str();
            String body = r.u8() == 1 ? r.str() : null;
            int silver = r.u8() == 1 ? r.i32() : 0;
            int bagSlot = r.u8() == 1 ? r.s8() : -1;
            if (role == null) return;
            Social.Person p;
            boolean ok = false;
            synchronized (World.class) {
                p = Social.person(to);
                Item item = null;
                if (bagSlot >= 0) for (Item it : role.bag) if (it.slot == bagSlot) item = it;
                if (p != null && token == mailToken && silver >= 0 && silver <= role.silver
                        && (bagSlot < 0 || item != null) && title.length() > 0) {
                    if (item != null) role.bag.remove(item);
                    role.silver -= silver;
                    Social.Mail m = new Social.Mail();
                    m.id = Social.nextMailId++;
                    m.from = role.name;
                    m.title = title;
                    m.body = body;
                    m.silver = silver;
                    m.item = item;
                    m.date = new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date());
                    Social.mailbox(p.name).add(m);
                    ok = true;
                }
            }
            log("mail to '" + to + "' " + (ok ? "sent" : "refused") + (bagSlot >= 0 ? " with bag slot " + bagSlot : "")
                    + (silver > 0 ? " and " + silver + " silver" : ""));
            send(new Pkt(4154).b8(ok ? 1 : 0));
            if (ok) {
                if (bagSlot >= 0) sendBag();
                if (silver > 0) sendSelfStatus();
                Session s = sessionOf(p.id);
                if (s != null) s.sendUnreadCount();
            }
        }

        // ---- 2023: int playerId, byte channel (0 private, 1 world, 2 team, 3 region, 4 guild),
        //      [string target if 0], string text -> 2032 to whoever hears that channel.
        void onChat(In r) {
            r.i32();
            int channel = r.u8();
            String target = channel == 0 ? r.str().trim() : null;
            String text = r.str();
            if (role == null) return;
            log("chat channel " + channel + (target != null ? " to '" + target + "'" : ""));
            if (channel == 0) {
                Social.Person p;
                synchronized (World.class) {
                    p = Social.person(target);
                }
                if (p == null || !p.online) {
                    systemLine("对方不在线");
                    return;
                }
                Pkt line = new Pkt(2032).b8(0).i32(role.id).str(role.name).i32(p.id).str(p.name).str(text);
                send(line);
                Session s = sessionOf(p.id);
                if (s != null && s != this) {
                    s.send(line);
                } else if (s == null) {
                    // the resident player answers
                    send(new Pkt(2032).b8(0).i32(p.id).str(p.name).i32(role.id).str(role.name)
                            .str("你好，" + role.name + "！我是" + p.name + "。"));
                }
                return;
            }
            List<Integer> hearers = new ArrayList<>();
            synchronized (World.class) {
                if (channel == 2) {
                    Social.Party party = Social.partyOf(role.id);
                    if (party != null) hearers.addAll(party.members);
                } else if (channel == 4) {
                    Social.Guild g = Social.guildOf(role.id);
                    if (g != null) for (Social.Member m : g.members) hearers.add(m.id);
                }
            }
            if ((channel == 2 || channel == 4) && hearers.isEmpty()) {
                systemLine(channel == 2 ? "你没有加入队伍！" : "你没有加入公会！");
                return;
            }
            Pkt line = new Pkt(2032).b8(channel).str(text);
            for (Session s : World.sessions) {
                if (s.inWorld && s.role != null && (channel == 1 || channel == 3 || hearers.contains(s.role.id))) s.send(line);
            }
        }

        // ---- 2051: int playerId, string command (typed after '*'): "level N", "silver N", "timed N".
        void onCommand(In r) {
            r.i32();
            String[] words = r.str().trim().split("\\s+");
            if (role == null) return;
            int value = words.length > 1 ? MapLoader.parseOr(words[1], -1) : -1;
            if (words[0].equals("level") && value >= 1 && value <= 100) {
                boolean up;
                synchronized (World.class) {
                    up = value > role.level;
                    role.level = value;
                }
                if (up) send(new Pkt(7048).i32(role.level).i32(role.exp).s16(0));   // raised: the level-up effect
                sendSelfInfo();
                systemLine("等级设为" + value);
            } else if (words[0].equals("silver") && value >= 0) {
                synchronized (World.class) {
                    role.silver = value;
                }
                sendSelfStatus();
                systemLine("银币设为" + value);
            } else if (words[0].equals("timed") && value >= 0) {
                Item it = World.item(103, "限时药水", 1, 1, 0, 1, 2, 0);   // runs out after N s (2535)
                synchronized (World.class) {
                    it.slot = freeSlot(role.bag, role.bagCapacity);
                    it.expireTime = value;
                    if (it.slot >= 0) role.bag.add(it);
                }
                if (it.slot >= 0) sendBagItem(it);
                systemLine(it.slot >= 0 ? "限时药水" + value + "秒后过期" : "背包已满");
            } else {
                systemLine("未知指令：" + String.join(" ", words) + "（可用：level N，silver N，timed N）");
            }
        }

        // ---- 2049: int uid, int ownerId, string ownerName, byte link (1 item), int itemUid, int slot -> 2050 sub 1 + ITEM.
        void onChatLink(In r) {
            r.i32();
            int ownerId = r.i32();
            String owner = r.str();
            int link = r.u8();
            int uid = r.i32();
            int slot = r.i32();
            if (link == 4) {                            // 伙伴 in a player menu: that player's partner (4611)
                if (role != null) sendOthersPartner(ownerId);
                return;
            }
            Item found = null;
            synchronized (World.class) {
                Role o = World.roles.get(ownerId);
                if (o == null) for (Role x : World.roles.values()) if (x.name.equals(owner)) o = x;
                if (o != null && link == 1) {
                    for (Item it : o.bag) if (it.uid() == uid && it.slot == slot) found = it;
                    for (Item it : o.equipment) if (found == null && it.uid() == uid && it.slot == slot) found = it;
                }
            }
            if (found == null) {
                fail("物品已不存在");
                return;
            }
            Pkt p = new Pkt(2050).b8(1);
            writeItem(p, found);
            int kind = found.kind & 15;
            if (kind != 1 && kind != 5 && kind != 7 && kind != 9) p.str("售价" + found.price);
            send(p);
        }

        // ---- team: 7060 to every member in the world (n = 0 to those who left).
        static void sendPartyTo(Social.Party party, java.util.Collection<Integer> also) {
            Pkt p = new Pkt(PARTY);
            synchronized (World.class) {
                if (party == null || party.members.size() < 2) {
                    p.i32(0).b8(0);
                } else {
                    p.i32(party.leader).b8(party.members.size());
                    for (int id : party.members) {
                        Social.Person m = Social.person(id);
                        p.i32(id).str(m != null ? m.name : "?").b8(m != null ? m.job : 1).b8(m != null ? m.level : 1)
                                .b8(m != null && m.online ? 1 : 0);
                    }
                }
            }
            java.util.Set<Integer> ids = new java.util.HashSet<>(also);
            if (party != null) ids.addAll(party.members);
            for (int id : ids) {
                Session s = sessionOf(id);
                if (s != null) s.send(p);
            }
        }

        // ---- 2901: int playerId, int targetId -> 2905 (int id, string name, byte level) to the target.
        void onTeamInvite(In r) {
            r.i32();
            int targetId = r.i32();
            if (role == null) return;
            Social.Person t;
            synchronized (World.class) {
                t = Social.person(targetId);
            }
            if (t == null || !t.online || targetId == role.id) {
                systemLine("对方不在线");
                return;
            }
            Session s = sessionOf(targetId);
            if (s != null) {
                if ((Social.inviteFlags.getOrDefault(targetId, 0) & 1) != 0) {
                    systemLine(t.name + "屏蔽了组队邀请");
                    return;
                }
                s.send(new Pkt(2905).i32(role.id).str(role.name).b8(role.level));
                systemLine("已向" + t.name + "发出组队邀请");
            } else {
                // the resident player accepts at once
                joinParty(role.id, targetId);
            }
        }

        /** The target accepted the inviter's team request. */
        void joinParty(int inviterId, int joinerId) {
            Social.Party party;
            String result = null;
            synchronized (World.class) {
                party = Social.partyOf(inviterId);
                if (Social.partyOf(joinerId) != null) {
                    result = "对方已有队伍";
                    party = null;
                } else if (party == null) {
                    party = new Social.Party();
                    party.leader = inviterId;
                    party.members.add(inviterId);
                    Social.parties.add(party);
                } else if (party.members.size() >= Social.MAX_TEAM) {
                    result = "队伍已满";
                    party = null;
                }
                if (party != null) party.members.add(joinerId);
            }
            if (party == null) {
                Session s = sessionOf(inviterId);
                if (s != null) s.systemLine(result);
                return;
            }
            Social.Person j = Social.person(joinerId);
            sendPartyTo(party, List.of());
            for (int id : party.members) {
                Session s = sessionOf(id);
                if (s != null) s.systemLine((j != null ? j.name : "?") + "加入了队伍");
            }
        }

        // ---- 2902: int requesterId, int myId, byte (0 accept, 2 decline, 3 auto-declined).
        void onTeamAnswer(In r) {
            int requester = r.i32();
            r.i32();
            int answer = r.u8();
            if (role == null) return;
            if (answer == 0) {
                joinParty(requester, role.id);
            } else {
                Session s = sessionOf(requester);
                if (s != null) s.systemLine(role.name + "拒绝了你的组队邀请");
            }
        }

        // ---- 2903: int myId, int targetId (= myId to leave; the leader kicks another).
        void onTeamLeave(In r) {
            r.i32();
            int target = r.i32();
            if (role == null) return;
            Social.Party party;
            synchronized (World.class) {
                party = Social.partyOf(role.id);
                if (party == null || !party.members.contains(target) || (target != role.id && party.leader != role.id)) {
                    party = null;
                } else {
                    party.members.remove((Integer) target);
                    if (party.leader == target && !party.members.isEmpty()) party.leader = party.members.get(0);
                    if (party.members.size() < 2) Social.parties.remove(party);
                }
            }
            if (party == null) {
                systemLine("操作失败");
                return;
            }
            sendPartyTo(party, List.of(target));
            Session s = sessionOf(target);
            if (s != null) s.systemLine(target == role.id ? "你离开了队伍" : "你被请离了队伍");
        }

        // ---- 2904: int leaderId, int targetId -> the target leads.
        void onTeamLeader(In r) {
            r.i32();
            int target = r.i32();
            if (role == null) return;
            Social.Party party;
            synchronized (World.class) {
                party = Social.partyOf(role.id);
                if (party == null || party.leader != role.id || !party.members.contains(target)) party = null;
                else party.leader = target;
            }
            if (party == null) systemLine("操作失败");
            else sendPartyTo(party, List.of());
        }

        // ---- 2052: int playerId, byte flags (bit 0 blocks team requests, bit 1 trade invites).
        void onInviteFlags(In r) {
            r.i32();
            int flags = r.u8();
            if (role != null) Social.inviteFlags.put(role.id, flags);
        }

        // ---- guilds ---------------------------------------------------------------------------

        /** 7070 GUILD: int guildId (0 = none), byte position (-1 none, 1 leader, 2 vice, 3 elder, 4 member). */
        static void sendGuildTo(int roleId) {
            Session s = sessionOf(roleId);
            if (s == null) return;
            int gid = 0, rank = -1;
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(roleId);
                if (g != null) {
                    gid = g.id;
                    rank = g.member(roleId).rank;
                }
            }
            s.send(new Pkt(GUILD).i32(gid).b8(rank));
        }

        /** 4302: byte code, byte hasName [string name]; GuildScreen reads only the code. */
        void guildResult(int code, String name) {
            Pkt p = new Pkt(4302).b8(code);
            if (name != null) p.b8(1).str(name);
            else p.b8(0);
            send(p);
        }

        /** Own guild and own rank, or a system line and a 4302 that ends the wait. */
        Social.Guild myGuild(int minRank) {
            Social.Guild g = Social.guildOf(role.id);
            if (g == null || g.member(role.id).rank > minRank) {
                guildResult(0, null);
                systemLine(g == null ? "你没有加入公会" : "你没有权限");
                return null;
            }
            return g;
        }

        // ---- 4316: int playerId, byte batch -> 4317 byte batch, ushort n, n x (int id, string name, byte level, ushort prestige).
        void onGuildList(In r) {
            r.i32();
            int batch = r.u8();
            Pkt p = new Pkt(4317).b8(batch);
            synchronized (World.class) {
                List<Social.Guild> all = batch == 0 ? Social.guilds : List.of();
                p.s16(all.size());
                for (Social.Guild g : all) p.i32(g.id).str(g.name).b8(g.level).s16(g.prestige);
            }
            send(p);
        }

        // ---- 4311: int playerId, string name -> 4302 (+ 7070, 7042) or 2047.
        void onGuildCreate(In r) {
            r.i32();
            String name = r.str().trim();
            if (role == null) return;
            String error = null;
            Social.Guild g = null;
            synchronized (World.class) {
                if (name.isEmpty() || name.length() > 5) error = "名称不符合规范。";
                else if (Social.guildOf(role.id) != null) error = "你已经加入了公会";
                else if (role.level < Social.GUILD_LEVEL) error = "等级不足" + Social.GUILD_LEVEL + "级，无法创建公会";
                else if (role.silver < Social.GUILD_COST) error = "银币不足" + Social.GUILD_COST + "，无法创建公会";
                else for (Social.Guild x : Social.guilds) if (x.name.equals(name)) error = "公会名称已存在";
                if (error == null) {
                    role.silver -= Social.GUILD_COST;
                    Social.applications.remove(role.id);
                    g = new Social.Guild();
                    g.id = Social.nextGuildId++;
                    g.name = name;
                    g.notice = "欢迎加入" + name;
                    g.members.add(new Social.Member(role.id, 1));
                    Social.guilds.add(g);
                    // the resident player, when it has no guild, applies to the new guild
                    for (Unit u : World.map.units) {
                        if (zoneOf(u.id) == 5 && Social.guildOf(u.id) == null && !Social.applications.containsKey(u.id))
                            Social.applications.put(u.id, g.id);
                    }
                }
            }
            log("create guild '" + name + "' " + (error == null ? "ok" : error));
            if (error != null) {
                fail(error);
                return;
            }
            sendSelfStatus();
            sendGuildTo(role.id);
            guildResult(0, name);
            systemLine("公会" + name + "创建成功");
        }

        // ---- 4307: int playerId, int guildId -> 4302 (application filed).
        void onGuildApply(In r) {
            r.i32();
            int gid = r.i32();
            if (role == null) return;
            String error = null;
            synchronized (World.class) {
                if (Social.guildOf(role.id) != null) error = "你已经加入了公会";
                else if (Social.guild(gid) == null) error = "公会不存在";
                else Social.applications.put(role.id, gid);
            }
            guildResult(0, null);
            systemLine(error != null ? error : "已提交入会申请");
        }

        // ---- 4308: int playerId -> 4302 (application withdrawn).
        void onGuildCancelApply(In r) {
            r.i32();
            if (role == null) return;
            boolean had;
            synchronized (World.class) {
                had = Social.applications.remove(role.id) != null;
            }
            guildResult(0, null);
            systemLine(had ? "已取消入会申请" : "你没有入会申请");
        }

        // ---- 4320: int playerId, int guildId -> 4321 string name, byte members, string notice, byte level,
        //      int fund, ushort own contribution.
        void onGuildDetail(In r) {
            r.i32();
            int gid = r.i32();
            if (role == null) return;
            Pkt p = new Pkt(4321);
            synchronized (World.class) {
                Social.Guild g = Social.guild(gid);
                if (g == null) {
                    p = null;
                } else {
                    Social.Member me = g.member(role.id);
                    p.str(g.name).b8(g.members.size()).str(g.notice).b8(g.level).i32(g.fund)
                            .s16(me != null ? me.contribution : 0);
                }
            }
            if (p == null) fail("公会不存在");
            else send(p);
        }

        // ---- 4315: int playerId, int amount -> 4302, 4325 int amount, ushort contribution gained.
        void onGuildDonate(In r) {
            r.i32();
            int amount = r.i32();
            if (role == null) return;
            int gained = -1;
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(role.id);
                if (g != null && amount > 0 && amount <= role.silver) {
                    role.silver -= amount;
                    g.fund += amount;
                    gained = amount / 10000;
                    g.member(role.id).contribution += gained;
                }
            }
            guildResult(0, null);
            if (gained < 0) {
                systemLine("捐献失败：银币不足或没有公会");
                return;
            }
            send(new Pkt(4325).i32(amount).s16(gained));
            sendSelfStatus();
        }

        // ---- 4324: int playerId -> 4302 (+ 7070); a leader leaves through 4310 rank 1.
        void onGuildLeave(In r) {
            r.i32();
            if (role == null) return;
            String error = null;
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(role.id);
                if (g == null) error = "你没有加入公会";
                else if (g.member(role.id).rank == 1 && g.members.size() > 1) error = "会长需先转让会长职位";
                else {
                    g.members.remove(g.member(role.id));
                    if (g.members.isEmpty()) Social.guilds.remove(g);
                }
            }
            if (error != null) {
                fail(error);
                return;
            }
            sendGuildTo(role.id);
            guildResult(28, null);
            systemLine("你退出了公会");
        }

        // ---- 4313: int playerId -> 4314 byte n, n x (byte rank, string name, ushort contribution, int id, byte online)
        //      (GuildMemberScreen's order; GuildScreen reads the same rank, name and contribution and
        //      does not use the id).
        void onGuildMembers(In r) {
            r.i32();
            if (role == null) return;
            Pkt p = new Pkt(4314);
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(role.id);
                List<Social.Member> ms = g != null ? g.members : List.of();
                p.b8(ms.size());
                for (Social.Member m : ms) {
                    Social.Person who = Social.person(m.id);
                    p.b8(m.rank).str(who != null ? who.name : "?").s16(m.contribution).i32(m.id)
                            .b8(who != null && who.online ? 1 : 0);
                }
            }
            send(p);
        }

        // ---- 4310: int playerId, string name, byte rank -> 4302 20 + name (rank 1: hand over and leave, 4302 28).
        void onGuildRank(In r) {
            r.i32();
            String name = r.str();
            int rank = r.u8();
            if (role == null) return;
            int targetId = 0;
            String error = null;
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(role.id);
                Social.Person t = Social.person(name);
                Social.Member me = g != null ? g.member(role.id) : null;
                Social.Member m = g != null && t != null ? g.member(t.id) : null;
                if (g == null || m == null || m == me) error = "该玩家不是本公会成员";
                else if (rank == 1 && me.rank != 1) error = "你没有权限";
                else if (rank != 1 && (rank <= me.rank || m.rank <= me.rank || rank < 2)) error = "你没有权限";
                else {
                    targetId = m.id;
                    m.rank = rank;
                    if (rank == 1) g.members.remove(me);
                }
            }
            if (error != null) {
                guildResult(0, null);
                systemLine(error);
                return;
            }
            sendGuildTo(targetId);
            if (rank == 1) {
                sendGuildTo(role.id);
                guildResult(28, name);
                systemLine("你把会长职位交给了" + name + "，并退出了公会");
            } else {
                guildResult(20, name);
                systemLine(name + "的职位已变更");
            }
        }

        // ---- 4301: int playerId, string name -> 4302 1 + name.
        void onGuildExpel(In r) {
            r.i32();
            String name = r.str();
            if (role == null) return;
            int targetId = 0;
            synchronized (World.class) {
                Social.Guild g = myGuild(2);
                if (g == null) return;
                Social.Person t = Social.person(name);
                Social.Member m = t != null ? g.member(t.id) : null;
                if (m != null && m.rank > g.member(role.id).rank) {
                    g.members.remove(m);
                    targetId = m.id;
                }
            }
            if (targetId == 0) {
                guildResult(0, null);
                systemLine("无法踢出" + name);
                return;
            }
            sendGuildTo(targetId);
            guildResult(1, name);
            systemLine(name + "已被踢出公会");
        }

        // ---- 4303: int playerId -> 4304 byte n, n x (byte job, byte level, string name).
        void onGuildApplicants(In r) {
            r.i32();
            if (role == null) return;
            Pkt p = new Pkt(4304);
            synchronized (World.class) {
                Social.Guild g = Social.guildOf(role.id);
                List<Social.Person> list = new ArrayList<>();
                if (g != null) {
                    for (Map.Entry<Integer, Integer> e : Social.applications.entrySet()) {
                        Social.Person a = e.getValue() == g.id ? Social.person(e.getKey()) : null;
                        if (a != null) list.add(a);
                    }
                }
                p.b8(list.size());
                for (Social.Person a : list) p.b8(a.job).b8(a.level).str(a.name);
            }
            send(p);
        }

        // ---- 4306 (accept) / 4305 (reject): int playerId, string name -> 4302 14 / 16 + name.
        void onGuildDecide(In r, boolean accept) {
            r.i32();
            String name = r.str();
            if (role == null) return;
            int joined = 0;
            synchronized (World.class) {
                Social.Guild g = myGuild(2);
                if (g == null) return;
                Social.Person a = Social.person(name);
                Integer applied = a != null ? Social.applications.get(a.id) : null;
                if (applied != null && applied == g.id) {
                    Social.applications.remove(a.id);
                    if (accept && Social.guildOf(a.id) == null) {
                        g.members.add(new Social.Member(a.id, 4));
                        joined = a.id;
                    }
                }
            }
            if (joined != 0) sendGuildTo(joined);
            guildResult(accept ? 14 : 16, name);
            systemLine(accept ? (joined != 0 ? name + "加入了公会" : "无法批准" + name) : "已拒绝" + name + "的申请");
        }

        // ---- 4309: int playerId, int targetId -> 4328 (int guildId, int inviterId, string guildName) to the target.
        void onGuildInvite(In r) {
            r.i32();
            int targetId = r.i32();
            if (role == null) return;
            Social.Guild g;
            Social.Person t;
            synchronized (World.class) {
                g = Social.guildOf(role.id);
                t = Social.person(targetId);
            }
            if (g == null || g.member(role.id).rank > 2) {
                systemLine("你没有权限");
                return;
            }
            if (t == null || !t.online) {
                systemLine("对方不在线");
                return;
            }
            Session s = sessionOf(targetId);
            if (s != null) {
                s.send(new Pkt(4328).i32(g.id).i32(role.id).str(g.name));
                systemLine("已邀请" + t.name + "加入公会");
            } else {
                // the resident player accepts at once
                joinGuild(targetId, g.id, role.id);
            }
        }

        /** Joins on an accepted invitation and tells the inviter. */
        static void joinGuild(int who, int gid, int inviter) {
            boolean ok = false;
            String gname = "";
            synchronized (World.class) {
                Social.Guild g = Social.guild(gid);
                if (g != null && Social.guildOf(who) == null) {
                    g.members.add(new Social.Member(who, 4));
                    Social.applications.remove(who);
                    ok = true;
                    gname = g.name;
                }
            }
            Social.Person p = Social.person(who);
            String name = p != null ? p.name : "?";
            sendGuildTo(who);
            Session s = sessionOf(inviter);
            if (s != null) s.systemLine(ok ? name + "接受邀请，加入了公会" + gname : name + "无法加入公会");
            Session me = sessionOf(who);
            if (me != null) me.systemLine(ok ? "你加入了公会" + gname : "无法加入公会");
        }

        // ---- 4329: int uid, int guildId, int inviterId, byte 1 accept / 0 decline.
        void onGuildInviteAnswer(In r) {
            r.i32();
            int gid = r.i32();
            int inviter = r.i32();
            int accept = r.u8();
            if (role == null) return;
            if (accept == 1) {
                joinGuild(role.id, gid, inviter);
            } else {
                Session s = sessionOf(inviter);
                if (s != null) s.systemLine(role.name + "拒绝了公会邀请");
            }
        }

        // --------------------------------------------------------------------------------------
        // Bag, equipment, quick bar, repair, bind, warehouse and trade (ItemBagScreen 11,
        // WarehouseWindow 70, InventoryScreen 16). The item replies (ids in GameCanvas): 2504
        // whole bag, 2511 one bag item, 2514 whole equipment, 2507 stack reduced (int, int, byte
        // slot, byte count), 2508 bag slot emptied (byte, byte slot), 7044 purse; a refusal is
        // 2047 (string).
        // --------------------------------------------------------------------------------------

        static final int BAG_LIST = 2504, BAG_ITEM = 2511, EQUIP_LIST = 2514, SELF_STATS = 7044, TRADE_OPEN = 7062;
        static final int MERCURY = 11215;          // 刻印水银, used up by 绑定

        Item bagAt(int slot) {
            for (Item it : role.bag) if (it.slot == slot) return it;
            return null;
        }

        Item wornAt(int slot) {
            for (Item it : role.equipment) if (it.slot == slot) return it;
            return null;
        }

        static int freeSlot(List<Item> items, int capacity) {
            for (int s = 0; s < capacity; s++) {
                boolean used = false;
                for (Item it : items) if (it.slot == s) used = true;
                if (!used) return s;
            }
            return -1;
        }

        void refuse(String text) {
            log("refused: " + text);
            send(new Pkt(2047).str(text));
        }

        void sendBagList() {
            Pkt p = new Pkt(BAG_LIST).b8(role.bagCapacity).b8(role.bag.size());
            for (Item it : role.bag) writeItem(p, it);
            send(p);
        }

        void sendBagItem(Item it) {
            Pkt p = new Pkt(BAG_ITEM);
            writeItem(p, it);
            send(p);
        }

        void sendEquipList() {
            Pkt p = new Pkt(EQUIP_LIST).b8(role.equipment.size());
            for (Item it : role.equipment) writeItem(p, it);
            send(p);
        }

        /** 2508; a quick-bar item the bag no longer holds leaves the bar, as the client empties its slot. */
        void sendSlotEmptied(int slot) {
            send(new Pkt(2508).b8(0).b8(slot));
            role.quickBar.values().removeIf(q -> q[0] == 0
                    && role.bag.stream().noneMatch(b -> (q[4] == 7 ? b.uid() : b.uniqueId) == q[2]));
        }

        /** A whole stack left the bag: 2507 for all of it (the quick bar's count follows), then 2508. */
        void sendStackGone(Item it, int slot) {
            send(new Pkt(2507).i32(role.id).i32(it.uid()).b8(slot).b8(it.count));
            sendSlotEmptied(slot);
        }

        /** One less of the stack at slot: 2507, and 2508 when the last one is gone. */
        void takeOne(Item it) {
            it.count--;
            send(new Pkt(2507).i32(role.id).i32(it.uid()).b8(it.slot).b8(1));
            if (it.count <= 0) {
                role.bag.remove(it);
                sendSlotEmptied(it.slot);
            }
        }

        /** 7044: int id, gold, silver, bindGold, coupons, statA, statB, statC, warehouse count, byte vip. */
        void sendStats() {
            if (role == null) return;
            send(new Pkt(SELF_STATS).i32(role.id).i32(role.gold).i32(role.silver).i32(0).i32(0).i32(0).i32(0)
                    .i32(0).i32(role.warehouse.size()).b8(Trade.vip.contains(role.id) ? 1 : 0));
        }

        // ---- 2503: int playerId -> 2504 (the bag screens ask when their bag is empty).
        void onBagRequest(In r) {
            r.i32();
            if (role != null) sendBagList();
        }

        // ---- 2038: int playerId -> 7044 (ItemBagScreen asks while gold is 0).
        void onStatsRequest(In r) {
            r.i32();
            sendStats();
        }

        // ---- 2505: int playerId, byte catalogType, byte typeCode. catalogType + 16 (worn): take
        //      off equipment slot typeCode -> 2514 + 2511. Bag equipment: put on -> 2514 + 2508
        //      (or 2511 with what it replaced). Potion (kind 2): -> 2507/2508 + 7041 (hp, mp).
        //      Mount (kind 7): ride or get off, see ride().
        void onUseItem(In r) {
            r.i32();
            int type = r.u8();
            int slot = r.u8();
            if (role == null) return;
            if ((type & 16) != 0) {
                Item it = wornAt(slot);
                int free = freeSlot(role.bag, role.bagCapacity);
                if (it == null) {
                    refuse("此位置没有装备");
                } else if (free < 0) {
                    refuse("背包已满，无法卸下");
                } else {
                    role.equipment.remove(it);
                    it.worn = false;
                    it.slot = free;
                    role.bag.add(it);
                    log("takes off " + it.name + " into bag slot " + free);
                    sendEquipList();
                    sendBagItem(it);
                }
                return;
            }
            Item it = bagAt(slot);
            if (it == null) {
                refuse("此位置没有物品");
                return;
            }
            int kind = it.kind & 15;
            if (kind == 1 || kind == 9) {
                if (it.job != 0 && it.job != role.job) {
                    refuse("无法装备，职业不符");
                } else if (role.level < it.reqLevel) {
                    refuse("等级不足，无法装备");
                } else {
                    Item old = wornAt(it.equipSlot);
                    role.bag.remove(it);
                    if (old != null) {
                        role.equipment.remove(old);
                        old.worn = false;
                        old.slot = slot;
                        role.bag.add(old);
                    }
                    it.worn = true;
                    it.slot = it.equipSlot;
                    role.equipment.add(it);
                    log("puts on " + it.name + " (equipment slot " + it.equipSlot + ")");
                    sendEquipList();
                    if (old != null) sendBagItem(old);
                    else sendSlotEmptied(slot);
                }
            } else if (kind == 2) {
                role.hp = Math.min(role.maxHp, role.hp + it.hp);
                role.mp = Math.min(role.maxMp, role.mp + it.mp);
                log("uses " + it.name + ": hp " + role.hp + ", mp " + role.mp);
                takeOne(it);
                send(new Pkt(SELF_ATTRIBUTE).s16(1 | 4).i32(role.hp).i32(role.mp));
            } else if (kind == 7) {
                // 1.骑乘 -> 7030 to everyone in the world + 2511 (riding byte 1); 1.步行 on the ridden
                // mount (the client has got off by itself) -> 7031 to the others
                for (Item b : role.bag) if (b != it) b.ridden = false;
                ride(it, !it.ridden);
                if (it.ridden) sendBagItem(it);
            } else {
                refuse("该物品不能使用");
            }
        }

        // ---- 4482: int playerId: casting while riding; the client has got off (resetEquipment).
        void onGetOff(In r) {
            r.i32();
            Item it = role == null ? null : ridden(role);
            if (it != null) ride(it, false);
        }

        /** Mount or get off: 7030 (to this session too) or 7031 int id, byte speed (to the others). */
        void ride(Item it, boolean on) {
            it.ridden = on;
            log((on ? "rides " : "gets off ") + it.name);
            for (Session s : World.sessions) {
                if (s.inWorld && (on || s != this)) s.send(on ? mountPkt(it) : new Pkt(7031).i32(role.id).b8(SPEED));
            }
        }

        /**
         * 7030 EntityManager.onUpdatePos: int id, byte speed, short horse (horse/horse_NNN), short frame
         * group, int item uid, int bag slot (PlayerInfo.mountHorse: the quick slot's id and the bag item).
         */
        Pkt mountPkt(Item it) {
            return new Pkt(7030).i32(role.id).b8(SPEED).s16(horse(it)).s16(0).i32(it.uid()).i32(it.slot);
        }

        static int horse(Item it) {
            return it.uniqueId == Trade.STEED.id ? 5 : 1;
        }

        static Item ridden(Role r) {
            for (Item b : r.bag) if (b.ridden) return b;
            return null;
        }

        // ---- 2510: int playerId, byte slot, byte count -> 2511 (the smaller stack) + 2511 (the new one).
        void onSplit(In r) {
            r.i32();
            int slot = r.u8();
            int n = r.s8();
            Item it = role == null ? null : bagAt(slot);
            int free = role == null ? -1 : freeSlot(role.bag, role.bagCapacity);
            if (it == null || n <= 0 || n >= it.count) {
                refuse("分拆数量错误");
            } else if (free < 0) {
                refuse("背包已满，无法分拆");
            } else {
                it.count -= n;
                Item part = it.copy(n);
                part.slot = free;
                role.bag.add(part);
                log("splits " + n + " " + it.name + " into bag slot " + free);
                sendBagItem(it);
                sendBagItem(part);
            }
        }

        // ---- 2509: int playerId, byte slot -> 2507 + 2508.
        void onDiscard(In r) {
            r.i32();
            int slot = r.u8();
            Item it = role == null ? null : bagAt(slot);
            if (it == null) {
                refuse("此位置没有物品");
                return;
            }
            role.bag.remove(it);
            log("discards " + it.name);
            sendStackGone(it, slot);
        }

        /** Stacks of one item (not equipment) merge up to 99; then sorted by kind and item, slots 0... */
        static void tidy(List<Item> items) {
            List<Item> merged = new ArrayList<>();
            for (Item it : items) {
                int kind = it.kind & 15;
                Item into = null;
                if (kind != 1 && kind != 9 && kind != 7) {
                    for (Item m : merged) if (m.uniqueId == it.uniqueId && m.bind == it.bind && m.count < 99) into = m;
                }
                if (into != null && into.count + it.count <= 99) {
                    into.count += it.count;
                } else {
                    merged.add(it);
                }
            }
            merged.sort((a, b) -> (a.kind & 15) != (b.kind & 15) ? (a.kind & 15) - (b.kind & 15) : a.uniqueId - b.uniqueId);
            for (int i = 0; i < merged.size(); i++) merged.get(i).slot = i;
            items.clear();
            items.addAll(merged);
        }

        // ---- 2515: int playerId -> 2504.
        void onTidy(In r) {
            r.i32();
            if (role == null) return;
            tidy(role.bag);
            for (int[] q : role.quickBar.values()) {
                Item it = null;
                for (Item b : role.bag) if (it == null && b.uniqueId == q[2]) it = b;
                if (it != null) q[3] = it.slot;
            }
            sendBagList();
        }

        // ---- 2512: int playerId, int ownerId, int itemUniqueId -> 2513 (int ownerId, int uniqueId, string text).
        void onItemDetail(In r) {
            r.i32();
            int owner = r.i32();
            int uniqueId = r.i32();
            Role o = owner == World.RESIDENT_ID ? World.resident() : World.roles.get(owner);
            Item found = null;
            if (o != null) {
                List<Item> all = new ArrayList<>(o.bag);
                all.addAll(o.equipment);
                all.addAll(o.warehouse);
                for (Item it : all) if (found == null && it.uniqueId == uniqueId) found = it;
            }
            String text = found == null ? "暂无" : found.desc.isEmpty() ? found.name : found.desc;
            send(new Pkt(2513).i32(owner).i32(uniqueId).str(text));
        }

        // ---- 2601: int playerId, byte slot, byte kind, int id (item uid / skill), int tag (item
        //      slotIndex): sets the quick-bar slot (a learned skill -> 7050 with its record), or clears it
        //      when it is set. No other reply.
        void onQuickSlot(In r) {
            r.i32();
            int slot = r.u8();
            int kind = r.u8();
            int id = r.i32();
            int tag = r.i32();
            if (role == null) return;
            if (role.quickBar.remove(slot) != null) {
                log("quick bar slot " + slot + " cleared");
                return;
            }
            Item it = null;
            for (Item b : role.bag) if (it == null && b.uid() == id) it = b;
            if (kind == 0 && it != null) {
                role.quickBar.put(slot, new int[]{0, it.templateId, it.kind == 7 ? it.uid() : it.uniqueId, it.slot, it.kind});
            } else {
                role.quickBar.put(slot, new int[]{kind, 0, id, tag, 0});
            }
            log("quick bar slot " + slot + " = " + (it != null ? it.name : "id " + id));
            if (kind == 1 && Sheet.of(role).skillLevels.getOrDefault(id, 0) > 0) sendQuickBar();
        }

        // ---- 2529: int playerId, byte mode, byte catalogType, byte typeCode. Mode 1 repairs
        //      that item (catalogType + 16: the equipment slot), 2 all equipment, 3 equipment and
        //      bag. 2 silver per missing point -> 2514 / 2511 + 7044.
        void onRepair(In r) {
            r.i32();
            int mode = r.u8();
            int type = r.u8();
            int slot = r.u8();
            if (role == null) return;
            List<Item> items = new ArrayList<>();
            if (mode == 1) {
                Item it = (type & 16) != 0 ? wornAt(slot) : bagAt(slot);
                if (it != null) items.add(it);
            } else {
                items.addAll(role.equipment);
                if (mode == 3) items.addAll(role.bag);
            }
            items.removeIf(it -> ((it.kind & 15) != 1 && (it.kind & 15) != 9) || it.durability >= 100);
            int cost = 0;
            for (Item it : items) cost += (100 - it.durability) * 2;
            if (items.isEmpty()) {
                refuse("耐久已满，不需要修理!");
            } else if (cost > role.silver) {
                refuse("银币不足，修理需要" + cost + "银币");
            } else {
                role.silver -= cost;
                boolean worn = false;
                for (Item it : items) {
                    it.durability = 100;
                    if (it.worn) worn = true;
                    else sendBagItem(it);
                }
                log("repairs " + items.size() + " item(s) for " + cost + " silver");
                if (worn) sendEquipList();
                sendStats();
            }
        }

        // ---- 2531: int playerId, byte slot, int 11215 -> 2507/2508 (one 刻印水银 used) + 2511 (bound item).
        void onBind(In r) {
            r.i32();
            int slot = r.u8();
            int tool = r.i32();
            Item it = role == null ? null : bagAt(slot);
            Item mercury = null;
            if (role != null) for (Item b : role.bag) if (mercury == null && b.uniqueId == MERCURY) mercury = b;
            if (it == null) {
                refuse("此位置没有物品");
            } else if (mercury == null || tool != MERCURY) {
                refuse("没有刻印水银");
            } else if ((it.bind & (4 | 16)) != 0) {
                refuse("物品已绑定");
            } else {
                it.bind = 4;
                log("binds " + it.name);
                takeOne(mercury);
                if (mercury != it) sendBagItem(it);
            }
        }

        // ---- 2535: int playerId, int itemUid, int slotIndex: a timed item ran out -> 2507 + 2508 / 2514.
        void onItemExpired(In r) {
            r.i32();
            int uid = r.i32();
            int slot = r.i32();
            if (role == null) return;
            for (Item it : new ArrayList<>(role.bag)) {
                if (it.uid() == uid && it.slot == slot) {
                    role.bag.remove(it);
                    sendStackGone(it, slot);
                    return;
                }
            }
            for (Item it : new ArrayList<>(role.equipment)) {
                if (it.uid() == uid && it.slot == slot) {
                    role.equipment.remove(it);
                    sendEquipList();
                    return;
                }
            }
            log("2535 for an item it does not have: uid " + uid + " slot " + slot);
        }

        /** 4501: byte capacity, byte n, n x ITEM (typeCode = warehouse slot). */
        void sendWarehouse() {
            Pkt p = new Pkt(4501).b8(role.warehouseCapacity).b8(role.warehouse.size());
            for (Item it : role.warehouse) writeItem(p, it);
            send(p);
        }

        // ---- 4502: int playerId, byte bagSlot -> 2507 + 2508 + 4503 (ITEM in its warehouse slot).
        void onDeposit(In r) {
            r.i32();
            int slot = r.s8();
            Item it = role == null ? null : bagAt(slot);
            int free = role == null ? -1 : freeSlot(role.warehouse, role.warehouseCapacity);
            if (it == null) {
                refuse("该位置没有道具！");
            } else if ((it.kind & 15) == 3) {
                refuse("任务物品无法存入。");
            } else if (free < 0) {
                refuse("仓库空间不足，请整理仓库！");
            } else {
                role.bag.remove(it);
                it.slot = free;
                role.warehouse.add(it);
                log("stores " + it.name + " in warehouse slot " + free);
                sendStackGone(it, slot);
                Pkt p = new Pkt(4503);
                writeItem(p, it);
                send(p);
                sendStats();
            }
        }

        // ---- 4504: int playerId, byte warehouseSlot -> 4505 (byte slot) + 2511.
        void onWithdraw(In r) {
            r.i32();
            int slot = r.s8();
            Item it = null;
            if (role != null) for (Item w : role.warehouse) if (w.slot == slot) it = w;
            int free = role == null ? -1 : freeSlot(role.bag, role.bagCapacity);
            if (it == null) {
                refuse("该位置没有道具！");
            } else if (free < 0) {
                refuse("背包空间不足，请整理背包！");
            } else {
                role.warehouse.remove(it);
                it.slot = free;
                role.bag.add(it);
                log("takes " + it.name + " out of the warehouse into bag slot " + free);
                send(new Pkt(4505).b8(slot));
                sendBagItem(it);
                sendStats();
            }
        }

        // ---- 4506: int playerId -> 4501.
        void onWarehouseSort(In r) {
            r.i32();
            if (role == null) return;
            tidy(role.warehouse);
            sendWarehouse();
        }

        // ---- trade. The stand-in's resident player 路人甲 (World.RESIDENT_ID) accepts at once,
        //      offers one 狼皮, and locks when the player locks.

        /** One side of a trade: the role, its session (null for the resident) and its offer. */
        static final class TradeSide {
            Role role;
            Session session;
            final List<Item> offered = new ArrayList<>();
            int gold;
            boolean locked;
        }

        TradeSide[] trade;                  // [0] this session's side, [1] the other side
        int tradeInviteFrom;                // who sent this player the last 2852

        void sendTo(TradeSide side, Pkt p) {
            if (side.session != null) side.session.send(p);
        }

        // ---- 2851: int playerId, int targetId -> 2852 (int senderId, string name) to the target,
        //      or, for the resident, 7062 at once.
        void onTradeRequest(In r) {
            r.i32();
            int target = r.i32();
            if (role == null) return;
            if (trade != null) {
                refuse("正在交易中");
            } else if (target == World.RESIDENT_ID) {
                startTrade(this, null, World.resident());
            } else {
                Session s = World.inWorld(target);
                if (s == null || s == this) {
                    refuse("对方不在线");
                } else {
                    s.tradeInviteFrom = role.id;
                    s.send(new Pkt(2852).i32(role.id).str(role.name));
                    log("asks " + s.role.name + " to trade");
                }
            }
        }

        // ---- 2853: int playerId, int senderId, byte 2 accept / 1 decline.
        void onTradeAnswer(In r) {
            r.i32();
            int sender = r.i32();
            int answer = r.u8();
            Session s = World.inWorld(sender);
            if (s == null || role == null || tradeInviteFrom != sender) return;
            tradeInviteFrom = 0;
            if (answer != 2) {
                s.send(new Pkt(2047).str(role.name + "拒绝了交易"));
            } else if (s.trade != null || trade != null) {
                refuse("对方正在交易中");
            } else {
                startTrade(s, this, role);
            }
        }

        /** Both windows open (7062 facing the other side). */
        static void startTrade(Session a, Session b, Role bRole) {
            TradeSide sa = new TradeSide();
            sa.role = a.role;
            sa.session = a;
            TradeSide sb = new TradeSide();
            sb.role = bRole;
            sb.session = b;
            a.trade = new TradeSide[]{sa, sb};
            if (b != null) b.trade = new TradeSide[]{sb, sa};
            a.send(new Pkt(TRADE_OPEN).i32(bRole.id).str(bRole.name));
            if (b != null) b.send(new Pkt(TRADE_OPEN).i32(a.role.id).str(a.role.name));
            a.log("trades with " + bRole.name);
            if (b == null) {
                Item pelt = bRole.bag.isEmpty() ? null : bRole.bag.get(0);
                int free = freeSlot(bRole.bag, bRole.bagCapacity);
                if (pelt != null && pelt.count > 1 && free >= 0) {
                    pelt.count--;                           // one piece of the stack is offered
                    pelt = pelt.copy(1);
                    pelt.slot = free;
                    bRole.bag.add(pelt);
                }
                if (pelt != null) {
                    sb.offered.add(pelt);
                    Pkt p = new Pkt(2856);
                    writeItem(p, pelt);
                    a.send(p);
                }
            }
        }

        Item bagPiece(int uid, int slot) {
            for (Item it : role.bag) if (it.uid() == uid && it.slot == slot) return it;
            return null;
        }

        // ---- 2859: int playerId, int uid, int slotIndex: offer -> 2856 (ITEM) to the other side.
        void onTradeOffer(In r) {
            r.i32();
            int uid = r.i32();
            int slot = r.i32();
            if (trade == null) return;
            Item it = bagPiece(uid, slot);
            if (it == null || trade[0].offered.contains(it)) {
                send(new Pkt(2854).str("物品不存在"));
                return;
            }
            trade[0].offered.add(it);
            trade[0].locked = false;
            trade[1].locked = false;
            log("offers " + it.name);
            Pkt p = new Pkt(2856);
            writeItem(p, it);
            sendTo(trade[1], p);
        }

        // ---- 2860: int playerId, int uid, int slotIndex: withdraw -> 2857 (int uid, int uniqueId).
        void onTradeWithdraw(In r) {
            r.i32();
            int uid = r.i32();
            int slot = r.i32();
            if (trade == null) return;
            Item it = bagPiece(uid, slot);
            if (it != null && trade[0].offered.remove(it)) {
                trade[0].locked = false;
                trade[1].locked = false;
                sendTo(trade[1], new Pkt(2857).i32(it.uid()).i32(it.uniqueId));
            }
        }

        // ---- 2861: int playerId, int gold -> 2863 (int gold) to the other side.
        void onTradeGold(In r) {
            r.i32();
            int gold = r.i32();
            if (trade == null) return;
            trade[0].gold = Math.max(0, Math.min(gold, role.gold));
            sendTo(trade[1], new Pkt(2863).i32(trade[0].gold));
        }

        // ---- 2858: int playerId, byte 1 lock / 3 cancel -> 2862 (int id, byte state) to both:
        //      1 locked, 3 cancelled, 4 done (each side gets its own id with 3 and 4).
        void onTradeLock(In r) {
            r.i32();
            int state = r.u8();
            TradeSide[] t = trade;
            if (t == null) {
                send(new Pkt(2862).i32(role == null ? 0 : role.id).b8(3));
                return;
            }
            if (state != 1) {
                endTrade(t, 3);
                return;
            }
            t[0].locked = true;
            send(new Pkt(2862).i32(role.id).b8(1));
            sendTo(t[1], new Pkt(2862).i32(role.id).b8(1));
            if (t[1].session == null) {
                t[1].locked = true;
                send(new Pkt(2862).i32(t[1].role.id).b8(1));
            }
            if (t[0].locked && t[1].locked) completeTrade(t);
        }

        static void endTrade(TradeSide[] t, int state) {
            for (TradeSide side : t) {
                if (side.session != null) {
                    side.session.trade = null;
                    side.session.send(new Pkt(2862).i32(side.role.id).b8(state));
                }
            }
        }

        /** Both locked: the offers change hands (2508 / 2511 and 7044 to each), then 2862 state 4. */
        static void completeTrade(TradeSide[] t) {
            String error = null;
            synchronized (World.class) {
                for (int i = 0; i < 2 && error == null; i++) {
                    TradeSide from = t[i], to = t[1 - i];
                    if (from.gold > from.role.gold) error = from.role.name + "金币不足";
                    for (Item it : from.offered) if (!from.role.bag.contains(it)) error = "物品已不在背包中";
                    List<Item> room = new ArrayList<>(to.role.bag);
                    room.removeAll(to.offered);
                    if (room.size() + from.offered.size() > to.role.bagCapacity) error = to.role.name + "背包已满";
                }
            }
            if (error != null) {
                for (TradeSide side : t) if (side.session != null) side.session.send(new Pkt(2854).str(error));
                endTrade(t, 3);
                return;
            }
            List<Item> given0 = new ArrayList<>(t[0].offered);
            List<Item> given1 = new ArrayList<>(t[1].offered);
            for (int i = 0; i < 2; i++) {
                TradeSide from = t[i], to = t[1 - i];
                List<Item> given = i == 0 ? given0 : given1;
                for (Item it : given) {
                    synchronized (World.class) {
                        from.role.bag.remove(it);
                        if (from.session != null) from.session.sendStackGone(it, it.slot);
                        it.slot = freeSlot(to.role.bag, to.role.bagCapacity);
                        to.role.bag.add(it);
                    }
                    if (to.session != null) to.session.sendBagItem(it);
                }
                from.role.gold -= from.gold;
                to.role.gold += from.gold;
            }
            for (TradeSide side : t) {
                if (side.session != null) {
                    side.session.log("trade done: gave " + (side == t[0] ? given0 : given1).size()
                            + " item(s) and " + side.gold + " gold");
                    side.session.sendSelfStatus();
                }
            }
            endTrade(t, 4);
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

        void leaveWorld() {
            if (inWorld && role != null) broadcastLeave();
            inWorld = false;
        }

        /**
         * Entering the world (after 2009, or after 2013 for a new role): 7002, 7003, 7004, 7050 and
         * 7060 first (7001 places the player with the values of the last 7002), then 7001 (loads the
         * map and ends the loading screen), then 7042 (gold, silver) and 7019 with the map's units
         * and the other players. 7001 clears the client's entities, so spawns come after it.
         * The announcements (2105 + 2107) answer the first 2020 after this: the client runs the
         * world (and reports its position) only once the loading bar has finished, in the frame
         * that opened AnnouncementPage (36), which takes them.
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
            if (ridden(role) != null) send(mountPkt(ridden(role)));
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
            sendGuildTo(role.id);
            sendUnreadCount();
            noticesPending = true;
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
            sendStats();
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
         * 7050 quick bar: byte n, n x QuickSlot.readFrom record, from the slots set with 2601 (the
         * starting potions are on slots 0 and 1). Item slots (kind 0): byte slot, byte kind 0,
         * short frame (icon), int itemId (the item's uniqueId), int tag (bag slot), byte typeId
         * (the item kind, not 7), short count (all stacks of the item in the bag). Skill slots: the
         * role's learned skills (Play.writeSkillSlot).
         */
        void sendQuickBar() {
            Pkt p = new Pkt(QUICK_BAR);
            List<Map.Entry<Integer, int[]>> items = new ArrayList<>(), skills = new ArrayList<>();
            Map<Integer, Integer> learned = Sheet.of(role).skillLevels;
            for (Map.Entry<Integer, int[]> e : role.quickBar.entrySet()) {
                if (e.getValue()[0] == 0) items.add(e);
                else if (learned.getOrDefault(e.getValue()[2], 0) > 0) skills.add(e);
            }
            boolean skill = !role.quickBar.containsKey(Play.SKILL_SLOT);   // the stand-in's own skill
            p.b8(items.size() + skills.size() + (skill ? 1 : 0));
            for (Map.Entry<Integer, int[]> e : items) {
                int[] q = e.getValue();
                int count = 0;
                for (Item it : role.bag) if (it.uniqueId == q[2]) count += it.count;
                p.b8(e.getKey()).b8(0).s16(q[1]).i32(q[2]).i32(q[3]).b8(q[4]);
                if (q[4] == 7) p.b8(0);
                else p.s16(count);
            }
            for (Map.Entry<Integer, int[]> e : skills) {
                int id = e.getValue()[2];
                Play.writeSkillSlot(p, e.getKey(), id, Play.SKILL_REF + id % 100, Sheet.skillMp(learned.get(id)));
            }
            if (skill) Play.writeSkillSlot(p, Play.SKILL_SLOT, Play.SKILL_ACTION, Play.SKILL_REF, Play.SKILL_MP);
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

        // ---- 2087: change a guest's account and password. int uid, string account, string password
        //      -> 7063 (byte ok, text). The new account name must be free.
        void onAccountChange(In r) {
            r.i32();
            String name = r.str();
            String neu = r.str();
            Account a = account;
            boolean ok = false;
            String text;
            synchronized (World.class) {
                if (a == null) text = "未登录";
                else if (name.length() < 3 || name.length() > 10) text = "帐号长度必须在3位到10位之间";
                else if (World.accounts.containsKey(name)) text = "该账号已被注册";
                else {
                    World.accounts.remove(a.name);
                    a.name = name;
                    a.password = neu;
                    World.accounts.put(name, a);
                    ok = true;
                    text = "帐号修改成功，请用新帐号登录";
                }
            }
            send(new Pkt(7063).b8(ok ? 1 : 0).str(text));
        }

        // ---- 2088: change password. int uid, string old, string new -> 7063 (byte ok, text): the
        //      client saves the new password when ok is 1. The old password must match the account's.
        void onPasswordChange(In r) {
            r.i32();
            String old = r.str();
            String neu = r.str();
            Account a = account;
            String text;
            synchronized (World.class) {
                if (a == null) text = "未登录";
                else if (!a.password.equals(old)) text = "原密码错误";
                else if (neu.length() < 6 || neu.length() > 16) text = "密码长度必须在6位到16位之间";
                else { a.password = neu; text = "密码修改成功，请用新密码登录"; }
            }
            log("password change for " + (a == null ? "?" : a.name) + ": " + text);
            send(new Pkt(7063).b8(a != null && a.password.equals(neu) ? 1 : 0).str(text));
        }

        // ---- 2098: bind e-mail (81), phone (82) or ID card (83). int uid, short type, string value
        //      -> 2813. The value is kept on the account; an empty or already bound one is refused.
        void onAccountBind(In r) {
            r.i32();
            int type = r.s16();
            String value = r.str().trim();
            String what = type == 81 ? "邮箱" : type == 82 ? "手机" : type == 83 ? "身份证" : null;
            Account a = account;
            String text;
            synchronized (World.class) {
                if (a == null || what == null) text = "绑定失败";
                else if (value.length() == 0) text = what + "不能为空";
                else if (a.bindings.containsKey(type)) text = "已绑定" + what + "：" + a.bindings.get(type);
                else { a.bindings.put(type, value); text = "成功绑定" + what + "：" + value; }
            }
            log("bind " + type + " for " + (a == null ? "?" : a.name) + ": " + text);
            send(new Pkt(2813).str("帐号绑定").str(text));
        }

        // ---- 2816: redeem code. int uid, string code -> 2813. Codes are in REDEEM_CODES; each can
        //      be used once per account.
        void onRedeemCode(In r) {
            r.i32();
            String code = r.str().trim().toUpperCase();
            Account a = account;
            String text;
            synchronized (World.class) {
                Trade.Good prize = REDEEM_CODES.get(code);
                if (a == null || role == null || prize == null) text = "兑换码无效";
                else if (!a.redeemed.add(code)) text = "该兑换码已使用";
                else text = giveGood(prize, 1) ? "兑换成功，获得：" + prize.name + "x1" : "背包已满，请清理背包！";
            }
            log("redeem " + code + " for " + (a == null ? "?" : a.name) + ": " + text);
            send(new Pkt(2813).str("奖品兑换").str(text));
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
            // catalogType + 16 marks a worn item; expireType 0 with expireTime -1 = never expires, 1 with
            // a time = runs out after that many seconds
            // (Item.setExpire starts a countdown for any other time, and 0 runs out at once).
            p.i32(it.uid()).i32(it.slot).i32(it.uniqueId).str(it.name).b8(it.count).b8(it.quality).b8(it.slot)
                    .b8(it.reqLevel).b8(it.kind | (it.worn ? 16 : 0)).b8(it.bind).i32(it.price).b8(it.job).b8(it.expireTime < 0 ? 0 : 1)
                    .i32(it.expireTime);
            int kind = it.kind & 15;
            if (kind == 1 || kind == 9) {
                p.b8(it.enhance).s16(it.durability).s16(100).b8(it.equipSlot).b8(it.sockets.length);
                for (int c : it.sockets) p.b8(c);
                writeStatBits(p, it);
                // INLAY: short icon, string name, byte tier, two STATBITS (the gem's stats, then 0)
                p.b8(it.gems.size());
                for (Item g : it.gems) {
                    p.s16(g.templateId).str(g.name).b8(g.slot);
                    writeStatBits(p, g);
                    p.i32(0);
                }
            } else if (kind == 5) {
                p.b8(it.color);
                writeStatBits(p, it);
            } else if (kind == 7) {
                // riding, training level, singTime 1000 ms (the charge bar's divisor: must be > 0), trainable
                p.b8(it.ridden ? 1 : 0).b8(it.enhance).s16(1000).b8(1);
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
                writePlayerTail(p, u.name, "", u.hp, u.hp, u.type, u.level, u.dir, u.x, u.y, u.templateId, 0);
            } else if (zone == 2) {
                // string name, int hp, int mp, byte type, byte element, short level, short power, int,
                // short x, short y, short templateId. MonsterUnit.init takes "level" as the sprite
                // number (monster/monNN) and "power" as the animation base, so level = templateId.
                // MonsterUnit keeps the full hp in hp and the current hp in mp (its hp bar shows
                // mp / hp, and 7012 bit 0 updates mp), so the unit's hp goes second.
                p.str(u.name).i32(Play.fullHp.getOrDefault(u.id, u.hp)).i32(u.hp).b8(u.type).b8(0).s16(u.templateId).s16(0).i32(0)
                        .s16(u.x).s16(u.y).s16(u.templateId);
            } else if (zone == 3) {
                // string name, int hp, int mp, byte type, byte element, short level, short power,
                // byte flag, byte dir, short x, short y. NameFormatter.load takes "level" as the
                // sprite number (npc/npcNN) and "power" as the animation start.
                p.str(u.name).i32(u.hp).i32(u.mp).b8(u.type).b8(0).s16(u.templateId).s16(0).b8(0).b8(u.dir)
                        .s16(u.x).s16(u.y);
            } else if (zone == 6) {
                // gather point: string name, short frame (item/sc01), byte type (0 blocks the way),
                // int value, short x, short y
                p.str(u.name).s16(0).b8(u.type).i32(0).s16(u.x).s16(u.y);
            }
        }

        static void writeSpawnPlayer(Pkt p, Role r) {
            p.i32(r.id);
            Item m = ridden(r);
            writePlayerTail(p, r.name, "", r.hp, r.maxHp, r.job, r.level, r.dir, r.x, r.y, Math.min(2, Math.max(0, r.style)),
                    m == null ? 0 : horse(m));
        }

        /**
         * Zone 5 record after the id: string name, string title, int cost (0 = no sub label), int
         * maxHp, int hp, byte dir, byte type, byte palette, byte level, byte, byte speed, byte enemy,
         * byte badge, short x, short y, short mountX (horse ridden, 0 = none), short mountY, byte skillFlag (0).
         * EntityManager passes the first byte to BattleUnit.reset as the direction and the second
         * as the unit type = job (actor/<job>/...). The "speed" byte reaches BattleUnit.reset's last
         * parameter, animId, which picks the body sprite (actor/<job>/<name>_0<animId+1>), so it
         * carries the role's look (0..2), not a speed.
         */
        static void writePlayerTail(Pkt p, String name, String title, int hp, int maxHp, int type, int level, int dir,
                                    int x, int y, int look, int horse) {
            p.str(name).str(title).i32(0).i32(maxHp).i32(hp).b8(dir).b8(type).b8(0).b8(level).b8(0).b8(look).b8(0)
                    .b8(0).s16(x).s16(y).s16(horse).s16(0).b8(0);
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

        // --------------------------------------------------------------------------------------
        // Arena (2803 option 90 -> 4057; 4051 -> 4052, 4054, 4058 + 4059 + 4057), rankings
        // (4103 -> 4104) and the activity teleports (4068 -> 7080 + 7001). State in Arena.
        // --------------------------------------------------------------------------------------

        /**
         * 4057 arena info (TabScreen 32): int opponentId, string opponentName, ushort score, byte
         * matches left today, ushort power, ushort rank (by score). The opponent proposed is another
         * player in the world who is not in a match, else the resident player; 4051 names it back.
         */
        void sendArenaStats() {
            Pkt p;
            synchronized (World.class) {
                Arena.Stats st = Arena.of(role.id);
                int opponent = Arena.proposeOpponent(role.id);
                Social.Person o = Social.person(opponent);
                p = new Pkt(4057).i32(opponent).str(o != null ? o.name : "").s16(st.score)
                        .b8(Math.max(0, Arena.MATCHES_PER_DAY - st.matches)).s16(Arena.power(role.id))
                        .s16(Arena.rank(role.id, 1));
            }
            send(p);
        }

        /**
         * ---- 4051: int playerId, int opponentId, byte tab -> 4052 (int opponentId, string name,
         * string place, int countdownMs) and 4054 (the two sides: byte n, n x (int id, string
         * name), twice) to both players; the client's battle list (33/34) opens when the notice's
         * countdown ends, so the sides come with the notice. The fight runs after the countdown;
         * then 4058 (int winnerId, string winnerName), 4059 and a fresh 4057 with the new score.
         * 4055 (string) refuses.
         */
        void onArenaApply(In r) {
            r.i32();
            int opponentId = r.i32();
            r.u8();
            if (role == null) return;
            final Role me = role;
            String error = null;
            Social.Person o;
            synchronized (World.class) {
                o = Social.person(opponentId);
                if (Arena.busy.containsKey(me.id)) error = "你已经在竞技中";
                else if (o == null || opponentId == me.id) error = "对手不存在";
                else if (Arena.busy.containsKey(opponentId)) error = "对手正在竞技中，请稍后再试";
                else if (Arena.of(me.id).matches >= Arena.MATCHES_PER_DAY) error = "今日竞技次数已用完";
                else {
                    Arena.busy.put(me.id, opponentId);
                    Arena.busy.put(opponentId, me.id);
                }
            }
            if (error != null) {
                send(new Pkt(4055).str(error));
                return;
            }
            final Session other = World.inWorld(opponentId);
            final int oppId = opponentId;
            final String oppName = o.name;
            log("arena: " + me.name + " against " + oppName);
            send(new Pkt(4052).i32(oppId).str(oppName).str("竞技场").i32(Arena.COUNTDOWN_MS));
            if (other != null) other.send(new Pkt(4052).i32(me.id).str(me.name).str("竞技场").i32(Arena.COUNTDOWN_MS));
            Pkt sides = new Pkt(4054).b8(1).i32(me.id).str(me.name).b8(1).i32(oppId).str(oppName);
            send(sides);
            if (other != null) other.send(sides);
            later(Arena.COUNTDOWN_MS + Arena.FIGHT_MS, () -> finishMatch(me, oppId, oppName, other));
        }

        /** The stronger side (power, then the challenger) wins: +20 score and a kill; the loser -10 and a death. */
        void finishMatch(Role me, int oppId, String oppName, Session other) {
            int winner, loser;
            synchronized (World.class) {
                winner = Arena.power(me.id) >= Arena.power(oppId) ? me.id : oppId;
                loser = winner == me.id ? oppId : me.id;
                Arena.Stats w = Arena.of(winner), l = Arena.of(loser);
                w.score += 20;
                w.wins++;
                w.kills++;
                w.matches++;
                l.score = Math.max(0, l.score - 10);
                l.deaths++;
                l.matches++;
                Arena.busy.remove(me.id);
                Arena.busy.remove(oppId);
            }
            String winnerName = winner == me.id ? me.name : oppName;
            for (Session s : new Session[]{this, other}) {
                if (s == null || s.socket.isClosed()) continue;
                s.send(new Pkt(4058).i32(winner).str(winnerName));
                s.send(new Pkt(4059));
                s.systemLine("竞技结束：" + winnerName + "获胜！" + (s.role != null && s.role.id == winner ? "积分+20" : "积分-10"));
                if (s.role != null) s.sendArenaStats();
            }
        }

        /**
         * ---- 4103: int uid, byte kind -> 4104 byte kind, then by kind (rows sorted, at most 20):
         * 1 score: int myRank, short myScore, byte n, n x (byte job, byte level, byte 0, ushort score, string name);
         * 2 wins: int myRank, byte n, n x (byte job, byte level, byte 0, string name);
         * 3 power: int myRank, byte n, n x (int id, byte job, byte level, string name);
         * 4 kills: int myRank, byte n, n x (int id, byte job, byte level, int kills, string name);
         * 5 guilds (kills of their members): int myGuildRank, byte n, n x (int id, string name, short kills, short deaths).
         */
        void onRanking(In r) {
            r.i32();
            int kind = r.s8();
            if (role == null) return;
            Pkt p = new Pkt(4104).b8(kind);
            synchronized (World.class) {
                if (kind == 5) {
                    List<Social.Guild> guilds = Arena.guildRanking();
                    Social.Guild mine = Social.guildOf(role.id);
                    p.i32(mine == null ? 0 : guilds.indexOf(mine) + 1).b8(Math.min(20, guilds.size()));
                    for (Social.Guild g : guilds.subList(0, Math.min(20, guilds.size()))) {
                        int[] kd = Arena.guildKills(g);
                        p.i32(g.id).str(g.name).s16(kd[0]).s16(kd[1]);
                    }
                } else {
                    int order = kind == 1 ? 1 : kind == 2 ? 2 : kind == 4 ? 4 : 3;
                    List<Social.Person> rows = Arena.ranking(order);
                    int n = Math.min(20, rows.size());
                    p.i32(Arena.rank(role.id, order));
                    if (kind == 1) p.s16(Arena.of(role.id).score);
                    p.b8(n);
                    for (Social.Person x : rows.subList(0, n)) {
                        Arena.Stats st = Arena.of(x.id);
                        if (kind == 1) p.b8(x.job).b8(x.level).b8(0).s16(st.score).str(x.name);
                        else if (kind == 2) p.b8(x.job).b8(x.level).b8(0).str(x.name);
                        else if (kind == 4) p.i32(x.id).b8(x.job).b8(x.level).i32(st.kills).str(x.name);
                        else p.i32(x.id).b8(x.job).b8(x.level).str(x.name);
                    }
                }
            }
            send(p);
        }

        /**
         * ---- 4068: int playerId, int activityId (7 夺宝乱斗, 8 公会夺旗) -> 7080 (int activityId,
         * byte 0 = on its map, string name), then 7001 to the activity's ground and the spawns.
         * The client ships one map, so the grounds are two corners of it under the activity's name.
         */
        void onActivityTeleport(In r) {
            r.i32();
            int activity = r.i32();
            if (role == null) return;
            String name = activity == 7 ? "夺宝乱斗" : activity == 8 ? "公会夺旗" : null;
            if (name == null) {
                fail("没有这个活动");
                return;
            }
            synchronized (World.class) {
                if (Arena.activity.containsKey(role.id)) {
                    name = null;
                } else {
                    Arena.activity.put(role.id, activity);
                    role.x = (activity == 7 ? 6 : World.map.width - 7) * 16 + 8;
                    role.y = (World.map.height - 6) * 16 + 8;
                }
            }
            if (name == null) {
                fail("已在活动地图中，传送失败");
                return;
            }
            log("teleport to activity " + activity + " (" + name + ")");
            send(new Pkt(7080).i32(activity).b8(0).str(name));
            send(new Pkt(MAP_ENTER).i32(role.mapId).str(name).s16(role.x).s16(role.y).b8(role.dir));
            List<Integer> ids = new ArrayList<>();
            synchronized (World.class) {
                for (Unit u : World.map.units) ids.add(u.id);
            }
            for (Session s : World.sessions) if (s != this && s.inWorld && s.role != null) ids.add(s.role.id);
            sendSpawnList(ids);
            broadcastMove(1);
            systemLine("你已进入" + name);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Arena scores and rankings, matches in progress and activity maps (Session's 4051, 4103 and
    // 4068 handlers). Guarded by World.class.
    // ------------------------------------------------------------------------------------------

    /**
     * The goods, shops, mall, VIP offers and crafting recipes of the stand-in: a
     * small invented table. A good's id is its item kind id (the client's Item.uniqueId), which is
     * what the client looks for (refine stones 0x2bbc.., luck items 0x2bc9.., inlay tools 11199..,
     * removal tools 11212/11213).
     */
    static final class Trade {
        static final class Good {
            int id, icon, kind, price, quality = 1, level = 1, atk, def, equipSlot, color;
            int[] sockets = new int[0];
            String name, desc = "";

            Good(int id, int icon, String name, int kind, int price) {
                this.id = id;
                this.icon = icon;
                this.name = name;
                this.kind = kind;
                this.price = price;
            }

            Good stats(int atk, int def) {
                this.atk = atk;
                this.def = def;
                return this;
            }

            Good text(String d) {
                this.desc = d;
                return this;
            }
        }

        static final class Shop {
            int type;                      // 1 arena score, 2 silver
            Good[] goods;

            Good find(int id) {
                for (Good g : goods) if (g.id == id) return g;
                return null;
            }
        }

        static final class Recipe {
            int id, category, maxCount, silver;
            Good product;
            int[][] materials;             // {good id, count per piece}
        }

        static final Map<Integer, Good> GOODS = new LinkedHashMap<>();

        static Good add(Good g) {
            GOODS.put(g.id, g);
            return g;
        }

        static final Good ORE = add(new Good(11101, 210, "铁矿石", 4, 30).text("打造装备的素材"));
        static final Good POTION = add(new Good(101, 101, "小还丹", 2, 20).text("恢复50点生命"));
        static final Good SWORD = add(new Good(12001, 305, "青铜剑", 1, 300).stats(15, 0).text("普通的青铜剑"));
        static final Good HELM = add(new Good(12002, 322, "铁盔", 1, 200).stats(0, 6).text("结实的铁盔"));
        static final Good FINE_SWORD = add(new Good(12101, 306, "精铁剑", 1, 600).stats(25, 0).text("铁匠打造的好剑，有两个孔槽"));
        static final Good STONE1 = add(new Good(0x2bbc, 230, "低级精炼石", 4, 10).text("精炼+0到+2的装备"));
        static final Good STONE2 = add(new Good(0x2bbd, 231, "中级精炼石", 4, 30).text("精炼+3到+5的装备"));
        static final Good LUCK1 = add(new Good(0x2bc9, 240, "精炼幸运符", 4, 15).text("幸运精炼时使用"));
        static final Good LUCK2 = add(new Good(0x2bca, 241, "保底幸运符", 4, 30).text("幸运保底时使用"));
        static final Good RUBY = add(new Good(11301, 250, "红宝石", 5, 20).stats(5, 0).text("镶嵌在红色孔槽，攻击+5"));
        static final Good SAPPHIRE = add(new Good(11302, 251, "蓝宝石", 5, 20).stats(0, 5).text("镶嵌在蓝色孔槽，防御+5"));
        static final Good INLAY_TOOL = add(new Good(11199, 260, "低级镶嵌符", 4, 10).text("镶嵌第一个孔槽时使用"));
        static final Good INLAY_TOOL2 = add(new Good(11200, 261, "中级镶嵌符", 4, 20).text("镶嵌第二个孔槽时使用"));
        static final Good REMOVE_TOOL = add(new Good(11212, 262, "宝石拆卸工艺", 4, 10).text("拆下宝石，宝石返还背包"));
        static final Good MASTER_TOOL = add(new Good(11213, 263, "大师拆卸工艺", 4, 30).text("大师拆卸，宝石返还背包"));
        static final Good PONY = add(new Good(11401, 270, "小马驹", 7, 100).stats(0, 2).text("可以训练的坐骑"));
        static final Good STEED = add(new Good(11402, 271, "赤兔马", 7, 5000).stats(0, 10).text("名贵的坐骑"));

        static {
            FINE_SWORD.sockets = new int[]{1, 2};
            FINE_SWORD.quality = 2;
            FINE_SWORD.level = 1;
            SWORD.sockets = new int[]{1};
            HELM.equipSlot = 2;
            RUBY.color = 1;
            SAPPHIRE.color = 2;
            RUBY.quality = SAPPHIRE.quality = 2;
        }

        static final Shop GROCER = new Shop(), ARENA_SHOP = new Shop();

        static {
            GROCER.type = 2;
            GROCER.goods = new Good[]{SWORD, HELM, POTION, ORE};
            ARENA_SHOP.type = 1;
            ARENA_SHOP.goods = new Good[]{HELM, POTION};
        }

        /** Shop 902 takes arena score; every other shop id (901, 0 from the VIP menu) is the grocer. */
        static Shop shop(int id) {
            return id == 902 ? ARENA_SHOP : GROCER;
        }

        static Good good(int id) {
            return GOODS.get(id);
        }

        static final String[] MALL_TABS = {"精炼", "宝石", "坐骑"};

        /** Mall goods of an itemType (the tab's type byte, 1..3), paid in gold. */
        static List<Good> mall(int type) {
            Good[][] tabs = {{STONE1, STONE2, LUCK1, LUCK2, ORE},
                    {RUBY, SAPPHIRE, INLAY_TOOL, INLAY_TOOL2, REMOVE_TOOL, MASTER_TOOL},
                    {PONY, STEED}};
            return type >= 1 && type <= tabs.length ? List.of(tabs[type - 1]) : List.of();
        }

        /** VIP menu: option id (the client's: 1 purchase, 3 craft, 5 shop, 6 inlay, 7 refine), label. */
        static final Object[][] VIP_MENU = {{1, "VIP充值"}, {3, "VIP打造"}, {5, "VIP商店"}, {6, "VIP镶嵌"},
                {7, "VIP精炼"}, {8, "VIP说明"}};
        /** VIP offers: price in gold, name, days. */
        static final Object[][] VIP_OFFERS = {{100, "VIP七天", 7}, {300, "VIP一月", 30}};
        static final java.util.Set<Integer> vip = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
        static final String[] RECHARGES = {"充值卡充值10元", "充值卡充值30元", "充值卡充值100元"};

        static final List<Recipe> RECIPES = new ArrayList<>();

        static void recipe(int id, int category, Good product, int maxCount, int silver, int[]... materials) {
            Recipe x = new Recipe();
            x.id = id;
            x.category = category;
            x.product = product;
            x.maxCount = maxCount;
            x.silver = silver;
            x.materials = materials;
            RECIPES.add(x);
        }

        static {
            recipe(1, 0, FINE_SWORD, 1, 200, new int[]{ORE.id, 2});     // 武器
            recipe(2, 1, HELM, 1, 100, new int[]{ORE.id, 1});           // 头部
            recipe(3, 7, STONE1, 10, 20, new int[]{ORE.id, 1});         // 素材
        }

        static Recipe recipe(int id) {
            for (Recipe x : RECIPES) if (x.id == id) return x;
            return null;
        }
    }

    static final class Arena {
        static final int COUNTDOWN_MS = 5000, FIGHT_MS = 6000, MATCHES_PER_DAY = 10;

        static final class Stats {
            int score, wins, kills, deaths, matches;
        }

        static final Map<Integer, Stats> stats = new LinkedHashMap<>();
        /** Players in a match (both ways: player -> opponent). */
        static final Map<Integer, Integer> busy = new LinkedHashMap<>();
        /** Players on an activity map -> activity id. */
        static final Map<Integer, Integer> activity = new LinkedHashMap<>();

        static Stats of(int id) {
            return stats.computeIfAbsent(id, k -> new Stats());
        }

        /** Level x 10 plus the attack, defence and a tenth of the hp of the equipment worn. */
        static int power(int id) {
            Role r = World.roles.get(id);
            if (r == null) {
                Social.Person p = Social.person(id);
                return p == null ? 0 : p.level * 10 + 20;
            }
            int sum = r.level * 10;
            for (Item it : r.equipment) sum += it.physAtk + it.physDef + it.hp / 10;
            return sum;
        }

        /** Everyone the server knows: the roles, then the resident players of the map. */
        static List<Social.Person> everyone() {
            List<Social.Person> all = new ArrayList<>();
            for (Role r : World.roles.values()) all.add(Social.person(r.id));
            for (Unit u : World.map.units) if (Session.zoneOf(u.id) == 5) all.add(Social.person(u.id));
            return all;
        }

        /** order 1 score, 2 wins, 3 power, 4 kills; ties by level. */
        static List<Social.Person> ranking(int order) {
            List<Social.Person> all = everyone();
            all.sort((a, b) -> {
                int d = key(b.id, order) - key(a.id, order);
                return d != 0 ? d : b.level - a.level;
            });
            return all;
        }

        static int key(int id, int order) {
            Stats s = of(id);
            return order == 1 ? s.score : order == 2 ? s.wins : order == 4 ? s.kills : power(id);
        }

        static int rank(int id, int order) {
            List<Social.Person> all = ranking(order);
            for (int i = 0; i < all.size(); i++) if (all.get(i).id == id) return i + 1;
            return 0;
        }

        static int[] guildKills(Social.Guild g) {
            int[] kd = new int[2];
            for (Social.Member m : g.members) {
                kd[0] += of(m.id).kills;
                kd[1] += of(m.id).deaths;
            }
            return kd;
        }

        static List<Social.Guild> guildRanking() {
            List<Social.Guild> all = new ArrayList<>(Social.guilds);
            all.sort((a, b) -> guildKills(b)[0] - guildKills(a)[0]);
            return all;
        }

        /** Another player in the world who is not in a match, else the resident player. */
        static int proposeOpponent(int self) {
            for (Session s : World.sessions) {
                if (s.inWorld && s.role != null && s.role.id != self && !busy.containsKey(s.role.id)) return s.role.id;
            }
            for (Unit u : World.map.units) if (Session.zoneOf(u.id) == 5) return u.id;
            return 0;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Character sheet, titles, player skills and partners (state of the 2108/4061, 4002-4008,
    // 2212-2217 and 4601-4640 handlers). Guarded by World.class.
    // ------------------------------------------------------------------------------------------

    static final class Sheet {
        /** Titles: id, category (1 任务, 2 区域, 3 竞技, 4 系统), label, kind (1 green), text, earned at level. */
        static final Object[][] TITLES = {
                {101, 1, "初出茅庐", 1, "完成第一个任务的冒险者。", 1},
                {102, 1, "除狼英雄", 0, "为村子赶走野狼的人。等级达到5级获得。", 5},
                {201, 2, "新手村民", 1, "在新手村落脚的村民。", 1},
                {202, 2, "桃源旅人", 0, "走遍桃源的旅人。等级达到10级获得。", 10},
                {301, 3, "竞技新秀", 0, "初入竞技场的新人。等级达到20级获得。", 20},
                {401, 4, "内测玩家", 1, "参加替身服务器试玩的玩家。", 1},
        };

        /** Player skills per job: id = job * 100 + n, name, max level, icon; the last one starts unawakened. */
        static final String[][] SKILL_NAMES = {
                {"重击", "旋风斩", "战意", "破甲"},
                {"火球术", "冰锥术", "法力护盾", "雷霆"},
                {"穿云箭", "连珠箭", "鹰眼", "毒箭"},
        };
        static final int SKILL_MAX = 5, START_SKILL_POINTS = 5;

        /** Partner skills: id, name, icon, text, 1 active (may go on the quick bar) or 0 passive. */
        static final Object[][] PARTNER_SKILLS = {
                {5001, "撕咬", 3, "撕咬敌人，造成120%物理伤害。NEWLINE伙伴扑向主人的目标，咬住其要害不放，"
                        + "有几率使目标流血，每秒损失少量体力，持续5秒。NEWLINE2级：造成130%物理伤害。NEWLINE3级：造成140%物理伤害，"
                        + "流血几率提升。NEWLINE4级：造成150%物理伤害。NEWLINE5级：造成160%物理伤害，流血持续8秒。"
                        + "NEWLINE冷却时间：8秒。NEWLINE消耗：伙伴法力10点。", 1},
                {5002, "怒吼", 5, "怒吼一声，提升主人攻击力10%，持续30秒。", 1},
                {5003, "守护", 7, "守护主人，降低主人所受伤害15%。", 0},
        };
        static final String[] PARTNER_NAMES = {"小狼", "灵狐"};
        static final int MAX_PARTNER_SLOTS = 8, MAX_SKILL_SLOTS = 8;
        static final int[] POINT_GAIN = {31, 9, 9, 22, 12, 2, 2, 3, 3};

        static final class Partner {
            int id;                    // partnerId (1..), the byte the client sends
            String name;
            int model;                 // monster/monNN
            int level = 1, exp, satiety = 80, life = 100;
            int quality = 2, spirit, spiritExp, evolution, personality = 1;
            int free = 5;              // unassigned points
            final int[] points = new int[9];
            int slots = 2;
            final List<Integer> skills = new ArrayList<>();
            final List<Item> equip = new ArrayList<>();   // slot = partner equipment slot 1..7

            int maxExp() { return 100 * level; }
            /** The nine stats of AttributeScreen: base, per level, and per assigned point what the
             *  screen previews (31, 9, 9, 22, 12, 2, 2, 3, 3). */
            int stat(int i) { return 10 + 3 * level + POINT_GAIN[i] * points[i] + (i == 0 ? 20 * level : 0) + evolution * 2; }
            int attack() {
                int a = 20 + 4 * level + 2 * points[5] + evolution * 5 + spirit * 2;
                for (Item e : equip) a += e.physAtk;
                return a;
            }
            int defense() {
                int d = 10 + 2 * level + 3 * points[6] + evolution * 3;
                for (Item e : equip) d += e.physDef;
                return d;
            }
            int maxHp() {
                int h = 200 + 40 * level + 31 * points[0] + evolution * 30;
                for (Item e : equip) h += e.hp;
                return h;
            }
            int maxMp() { return 80 + 10 * level + 9 * points[1]; }
        }

        static final class State {
            final List<Partner> partners = new ArrayList<>();
            int capacity = 4;
            int active;                // id of the summoned partner, 0 = none
            int nextPartnerId = 1;
            int skillPoints = START_SKILL_POINTS;
            final Map<Integer, Integer> skillLevels = new LinkedHashMap<>();
            int title;                 // worn title id, 0 = none
            boolean itemsGiven;        // the partner items went into the bag

            Partner partner(int id) {
                for (Partner p : partners) if (p.id == id) return p;
                return null;
            }
        }

        static final Map<Integer, State> states = new LinkedHashMap<>();

        /**
         * The state of a role, made on first use: two partners (小狼 summonable, 灵狐), the job's
         * skills (all but the last at level 1) and no title worn.
         */
        static State of(Role r) {
            State s = states.get(r.id);
            if (s == null) {
                s = new State();
                for (int i = 0; i < PARTNER_NAMES.length; i++) {
                    Partner p = new Partner();
                    p.id = s.nextPartnerId++;
                    p.name = PARTNER_NAMES[i];
                    p.model = 1 + i;
                    p.personality = 1 + i;
                    p.skills.add((Integer) PARTNER_SKILLS[i][0]);
                    s.partners.add(p);
                }
                int job = Math.max(1, Math.min(3, r.job));
                for (int i = 0; i < SKILL_NAMES[job - 1].length; i++)
                    s.skillLevels.put(job * 100 + i + 1, i < SKILL_NAMES[job - 1].length - 1 ? 1 : 0);
                states.put(r.id, s);
            }
            return s;
        }

        static int skillMp(int level) {
            return 5 + 2 * level;
        }

        static String skillName(int id) {
            int job = id / 100, n = id % 100;
            return job >= 1 && job <= 3 && n >= 1 && n <= SKILL_NAMES[job - 1].length ? SKILL_NAMES[job - 1][n - 1] : "技能" + id;
        }

        static Object[] partnerSkill(int id) {
            for (Object[] k : PARTNER_SKILLS) if ((Integer) k[0] == id) return k;
            return null;
        }

        static Object[] title(int id) {
            for (Object[] t : TITLES) if ((Integer) t[0] == id) return t;
            return null;
        }

        static boolean earned(Role r, Object[] t) {
            return r.level >= (Integer) t[5];
        }
    }

    // ------------------------------------------------------------------------------------------
    // Fighting, loot, gathering, NPC talk and tasks: the state behind Session's 2201, 2752,
    // 2701-2707, 4221-4224, 2801/2803 and 295x handlers. Guarded by World.class.
    // ------------------------------------------------------------------------------------------

    static final class Play {
        static final int HERB_ID = 300500001;          // zone 6: a gather point (read bar, 2752)
        static final int SKILL_ACTION = 1101;          // the quick-bar skill: action id it sends in 2201
        static final int SKILL_REF = 1;                // its EffectInfo row (client table)
        static final int SKILL_MP = 10;
        static final int SKILL_SLOT = 2;               // quick slot (key 3)
        static final long RESPAWN_MS = 15000, HERB_RESPAWN_MS = 20000, OFFER_MS = 60000;
        static final Map<Integer, Integer> fullHp = new LinkedHashMap<>();          // monster id -> hp when spawned
        static final Map<Integer, Chest> chests = new LinkedHashMap<>();
        static final Map<Integer, Offer> offers = new LinkedHashMap<>();
        static final Map<Integer, Map<Integer, int[]>> quests = new LinkedHashMap<>();  // role -> task -> {kills}
        static final Map<Integer, List<Integer>> done = new LinkedHashMap<>();       // role -> handed-in tasks
        static final Map<Integer, Integer> lastNpc = new LinkedHashMap<>();          // role -> NPC talked to
        static int nextChestId = 500600001;
        static int nextOffer = 1;
        static int kills;

        static final class Chest {
            int id, owner, x, y;
            final Item[] slots = new Item[9];
        }

        static final class Offer {
            int index;
            Item item;
            final List<Integer> members = new ArrayList<>();
            final Map<Integer, Integer> answers = new LinkedHashMap<>();
            boolean closed;
        }

        /** A task of an NPC: kill `need` monsters of templateId; exp and silver, reward items (choose = pick one). */
        static final class Task {
            final int id, templateId, need, exp, silver, level;
            final String name, giver, text, targetName;
            final int[][] rewards;                     // {templateId, count}
            final boolean choose;

            Task(int id, String name, String giver, String text, String targetName, int templateId, int need,
                 int level, int exp, int silver, boolean choose, int[][] rewards) {
                this.id = id;
                this.name = name;
                this.giver = giver;
                this.text = text;
                this.targetName = targetName;
                this.templateId = templateId;
                this.need = need;
                this.level = level;
                this.exp = exp;
                this.silver = silver;
                this.choose = choose;
                this.rewards = rewards;
            }
        }

        /** Item templates the stand-in hands out: id -> {name, kind, quality, price}. */
        static final Object[][] GOODS = {
                {101, "小还丹", 2, 1, 20},
                {102, "小回气丹", 2, 1, 20},
                {201, "强化石", 4, 2, 50},
                {401, "草药", 4, 1, 10},
                {402, "狼皮", 4, 1, 15},
        };

        static final Task[] TASKS = {
                new Task(1001, "清除野狼", "村长", "村外的野狼伤了不少村民。去打倒2只野狼，回来找我领赏。", "野狼", 1, 2,
                        1, 120, 500, true, new int[][]{{101, 5}, {201, 2}}),
                new Task(1002, "杂货商的委托", "杂货商", "我缺一张狼皮，帮我打倒1只野狼吧。", "野狼", 1, 1,
                        1, 60, 200, false, new int[][]{{102, 3}}),
        };

        static void init(MapInfo m) {
            for (Unit u : m.units) if (Session.zoneOf(u.id) == 2) fullHp.put(u.id, u.hp);
            Unit herb = new Unit();
            herb.id = HERB_ID;
            herb.name = "草药";
            herb.level = 1;
            herb.type = 1;                             // 0 would make it block the way
            herb.x = (m.spawnTileX - 2) * 16 + 8;
            herb.y = (m.spawnTileY + 2) * 16 + 8;
            m.units.add(herb);
        }

        static Task task(int id) {
            for (Task t : TASKS) if (t.id == id) return t;
            return null;
        }

        static Object[] goods(int templateId) {
            for (Object[] g : GOODS) if ((Integer) g[0] == templateId) return g;
            return null;
        }

        static Item newItem(int templateId, int count) {
            Object[] g = goods(templateId);
            return World.potion(World.item(templateId, (String) g[1], count, (Integer) g[3], -1, 1, (Integer) g[2], (Integer) g[4]));
        }

        static Map<Integer, int[]> questsOf(int roleId) {
            return quests.computeIfAbsent(roleId, k -> new LinkedHashMap<>());
        }

        static List<Integer> doneOf(int roleId) {
            return done.computeIfAbsent(roleId, k -> new ArrayList<>());
        }

        /** 0 available, 1 accepted, 2 goal reached, 3 handed in. */
        static int status(Role r, Task t) {
            if (doneOf(r.id).contains(t.id)) return 3;
            int[] q = questsOf(r.id).get(t.id);
            if (q == null) return 0;
            return q[0] >= t.need ? 2 : 1;
        }

        /** The tile of the first monster of the task's template (the goal), or the map spawn. */
        static int[] goalTile(Task t) {
            for (Unit u : World.map.units)
                if (Session.zoneOf(u.id) == 2 && u.templateId == t.templateId) return new int[]{u.x >> 4, u.y >> 4};
            return new int[]{World.map.spawnTileX, World.map.spawnTileY};
        }

        static Unit npcNamed(String name) {
            for (Unit u : World.map.units) if (Session.zoneOf(u.id) == 3 && u.name.equals(name)) return u;
            return null;
        }

        /** Puts count of templateId into the bag (stacking); the changed item, or null when the bag is full. */
        static Item addToBag(Role r, int templateId, int count) {
            for (Item it : r.bag) {
                if (it.templateId == templateId && it.count + count <= 99) {
                    it.count += count;
                    return it;
                }
            }
            boolean[] used = new boolean[r.bagCapacity];
            for (Item it : r.bag) if (it.slot >= 0 && it.slot < used.length) used[it.slot] = true;
            for (int i = 0; i < used.length; i++) {
                if (!used[i]) {
                    Item it = newItem(templateId, count);
                    it.slot = i;
                    r.bag.add(it);
                    return it;
                }
            }
            return null;
        }

        /** The quick-bar skill record (kind 1) of 7050: byte slot, byte 1, short icon frame, int action
         *  id, int tag, byte, short refId (EffectInfo row), short, byte loopMode 1 (one target),
         *  short range (px), byte playMode 1 (hits the target), short mp cost. A learned skill's
         *  refId is SKILL_REF + its number, so that each keeps its own action id in its row. */
        static void writeSkillSlot(Pkt p, int slot, int action, int ref, int mp) {
            p.b8(slot).b8(1).s16(0).i32(action).i32(0).b8(0).s16(ref).s16(0).b8(1).s16(96).b8(1).s16(mp);
        }
    }
}
