import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Writes the client's resources into src/main/resources: the ui layout files, the 12x12 raster
 * font, blank placeholder art (PNG and .bsprite), one small map, and the data files.
 * Run from the repository root: java tools/ResourceGen.java
 * The font is drawn from Debian's fonts-wqy-zenhei (apt-get install fonts-wqy-zenhei).
 * Formats: see the loaders ResourceReader, ScreenBase.load, Widget.load, UiManager.readUiElement,
 * RasterFont.loadFontData, Sprite.parseStream, SpriteImage, GameMap.loadMap, PropertyTable.
 */
public class ResourceGen {

    /**
     * Both paths are relative to the working directory. main checks SRC so that a run from
     * anywhere else stops before it writes anything.
     */
    static final Path SRC = Paths.get("src/main/java");
    static final Path OUT = Paths.get("src/main/resources");
    static final String FONT_FAMILY = "WenQuanYi Zen Hei Sharp";
    static final String FONT_PACKAGE = "fonts-wqy-zenhei";

    /** Characters the ui files and data files add to the font. */
    static final StringBuilder extraChars = new StringBuilder();

    public static void main(String[] args) throws Exception {
        if (!Files.isDirectory(SRC)) {
            throw new IllegalStateException("run from the repository root (src/main/java not found)");
        }
        // The font is loaded first, so a missing font stops the run before any file is written.
        Font font = loadFont();
        uiFiles();
        dataFiles();
        // art needs the font for the glyph sprites.
        art(font);
        map();
        // The raster font must come last. Its character set is built from extraChars, which the
        // ui, data and string writers above fill, plus the literals found in the sources.
        rasterFont(font);
        System.out.println("resources written to " + OUT.toAbsolutePath());
    }

    // ------------------------------------------------------------------ output helpers

    static void write(String path, byte[] data) throws IOException {
        // Existing files are overwritten, and parent directories are created as needed.
        Path p = OUT.resolve(path);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    static void writeText(String path, String text, String charset) throws IOException {
        write(path, text.getBytes(charset));
        // The whole text goes into extraChars so that every character it uses gets a glyph in the
        // raster font.
        extraChars.append(text);
    }

    /** PropertyTable reads ISO-8859-1 and decodes only backslash-u escapes. */
    static String props(String... kv) {
        // Keys and ASCII characters are written as they are, with no escaping of '=', ':' or
        // backslash, so keys must be plain ASCII. Each char at or above 0x80 becomes a
        // six-character escape with lowercase hex. A character outside the BMP becomes two
        // escapes, one per UTF-16 unit.
        StringBuilder sb = new StringBuilder();
        // kv holds key, value pairs. An odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(kv[i]).append('=');
            for (char c : kv[i + 1].toCharArray()) {
                if (c < 0x80) sb.append(c);
                else sb.append(String.format("\\u%04x", (int) c));
            }
            sb.append('\n');
            // Only values feed the font, because keys are ASCII.
            extraChars.append(kv[i + 1]);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ .ui files (ResourceReader)

    /** One record body: varints and strings as ResourceReader reads them. */
    static final class Rec {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        /** Shortest form only: ResourceReader counts the length from the value's range. */
        Rec i(int v) {
            // There are four forms, told apart by the top two bits of the first byte. 00 is one
            // byte (-32..31), 01 is two bytes (-8192..8191), 10 is four bytes (30 bits), and 11 is
            // a marker followed by the full 32 bits. Negatives keep their two's-complement low
            // bits: -1 is 0x3F, 1000 is 0x43 0xE8, and -100 is 0x7F 0x9C.
            if (v >= -32 && v <= 31) {
                b.write(v & 0x3F);
            } else if (v >= -8192 && v <= 8191) {
                b.write(0x40 | ((v >> 8) & 0x3F));
                b.write(v & 0xFF);
            } else if (v >= -536870912 && v <= 536870911) {
                b.write(0x80 | ((v >> 24) & 0x3F));
                b.write((v >> 16) & 0xFF);
                b.write((v >> 8) & 0xFF);
                b.write(v & 0xFF);
            } else {
                // Only values outside ±2^29 take five bytes. The colour 0xFFD463 and the id
                // 10053333 both still fit in four.
                b.write(0xC0);
                b.write(v >>> 24);
                b.write((v >> 16) & 0xFF);
                b.write((v >> 8) & 0xFF);
                b.write(v & 0xFF);
            }
            return this;
        }

        Rec s(String s) {
            byte[] u = s.getBytes(StandardCharsets.UTF_8);
            // The length prefix keeps 14 bits with the top two clear, so a string must stay under
            // 16384 UTF-8 bytes. A CJK character takes three of them, so "提交" is written as 00 06
            // and then six bytes.
            b.write((u.length >> 8) & 0x3F);
            b.write(u.length & 0xFF);
            b.write(u, 0, u.length);
            // Every ui string also goes into the font's character set.
            extraChars.append(s);
            return this;
        }
    }

    /**
     * The layout is the record count, then each record as its byte length and body, with counts
     * and lengths in the same varint form. The header record is first.
     */
    static byte[] container(List<Rec> recs) {
        Rec out = new Rec();
        out.i(recs.size());
        for (Rec r : recs) {
            byte[] body = r.b.toByteArray();
            out.i(body.length);
            out.b.write(body, 0, body.length);
        }
        return out.b.toByteArray();
    }

    static final int TEXT = 0xFFFFFF, BACK = 0x1C2A44, PANEL = 0x2E4468;
    static final int STYLE = 0x2; // visible, small font (the screens size rows by the small font)

    /** A control of a screen spec: id, type, text and bounds. */
    static final class Ctl {
        /**
         * w = -1 marks a control for the flow layout. A neighbour of -1 means none.
         */
        int id, type, x, y, w, h, style = STYLE, features;
        String text = "";
        int up = -1, down = -1, left = -1, right = -1;
        boolean checkBox, keyed;
    }

    /**
     * Spec tokens, separated by spaces: ID[-ID2][,ID...]:TYPE[=TEXT][@X,Y,W,H][!][#][+][%][&][?]
     * TEXT is the menu items of a type 4 ('_' separated), the labels of a type 18, the cell count
     * of a type 12, and the text of the others. '!' adds scroll arrows (style 0x20), '#' starts the
     * control hidden (a popup the screen shows itself), '+' gives a list its icon column (for the
     * screens that add icons to it), '%' gives a list its sub-label column, '?' makes a type 2 a check box
     * (secondary image uires/_gouxuan22, without which IconTextItem.setFrame does nothing), '&' makes a list's rows
     * rich text (resource bit 0x800, widget flag 0x400; for the screens that fill it with addCustomItem), '*' makes a text log (11) keep its rows and take the keys. Controls without @ get a flow layout.
     * Other tokens: ^ID names the control selected first (default: the first of the focus chain);
     * ~ID,ID,.. gives the focus chain (up/down and left/right; by default every visible control of
     * type 2, 4, 7, 12 and 18, in file order); T:TEXT gives the title, drawn by the screens that
     * turn their title bar on; S:BITS adds style bits to the header (0x400 = skin 2, a framed box);
     * B:X,Y,W,H sets the header bounds (default: the whole screen, or 10,56,220,250 for an overlay);
     * K:LEFT,RIGHT names the controls the left and right soft keys act on (default -1, -1: none).
     */
    static void ui(String file, int kind, boolean overlay, String spec) throws IOException {
        List<Ctl> ctls = new ArrayList<>();
        // -2 means no ^ token was given. -1 is itself a value that can be written.
        int selected = -2;
        String[] chain = null;
        String title = "";
        int headerStyle = STYLE;
        int[] box = null;
        int[] softKeys = {-1, -1};
        int sideBars = 0;
        // The literal string "null" is written when there is no title image.
        String titleBg = "null";
        // Tokens are split on whitespace, so TEXT can never contain a space.
        for (String tok : spec.trim().split("\\s+")) {
            // "TB": the screen has the title background (_biaoti_bg_00), for screens that turn it on later
            if (tok.equals("TB")) {
                titleBg = "_biaoti_bg_00.png";
                continue;
            }
            // "SB": the screen keeps its side-bar images loaded (hasSideBars), for screens that turn them on later
            if (tok.equals("SB")) {
                sideBars = 1;
                continue;
            }
            if (tok.startsWith("^")) {
                selected = Integer.parseInt(tok.substring(1));
                continue;
            }
            if (tok.startsWith("B:")) {
                String[] p = tok.substring(2).split(",");
                box = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
                continue;
            }
            if (tok.startsWith("K:")) {
                String[] p = tok.substring(2).split(",");
                softKeys = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
                continue;
            }
            if (tok.startsWith("S:")) {
                headerStyle |= Integer.decode(tok.substring(2));
                continue;
            }
            if (tok.startsWith("T:")) {
                title = tok.substring(2);
                continue;
            }
            if (tok.startsWith("~")) {
                chain = tok.substring(1).split(",");
                continue;
            }
            // '*': scroll marker 1, RichTextList flag 4 (no auto-scroll; up, down and fire move and pick its selection)
            boolean keyed = tok.endsWith("*");
            if (keyed) tok = tok.substring(0, tok.length() - 1);
            boolean checkBox = tok.endsWith("?");
            if (checkBox) tok = tok.substring(0, tok.length() - 1);
            boolean richRows = tok.endsWith("&");
            if (richRows) tok = tok.substring(0, tok.length() - 1);
            boolean subLabels = tok.endsWith("%");
            if (subLabels) tok = tok.substring(0, tok.length() - 1);
            boolean icons = tok.endsWith("+");
            if (icons) tok = tok.substring(0, tok.length() - 1);
            boolean hidden = tok.endsWith("#");
            if (hidden) tok = tok.substring(0, tok.length() - 1);
            boolean arrows = tok.endsWith("!");
            if (arrows) tok = tok.substring(0, tok.length() - 1);
            int[] at = null;
            int a = tok.indexOf('@');
            if (a >= 0) {
                String[] p = tok.substring(a + 1).split(",");
                // The fifth element keeps the first control's x, so a wrapped row starts back
                // under it.
                at = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[0])};
                tok = tok.substring(0, a);
            }
            String text = "";
            int e = tok.indexOf('=');
            if (e >= 0) {
                text = tok.substring(e + 1);
                tok = tok.substring(0, e);
            }
            int c = tok.indexOf(':');
            int type = Integer.parseInt(tok.substring(c + 1));
            // Comma-separated ids and inclusive ranges share one type, text and set of flags, and
            // step through the bounds. "1153-1157,1160-1164:6" makes ten controls. An id cannot be
            // negative, because '-' is read as a range.
            for (String part : tok.substring(0, c).split(",")) {
                int d = part.indexOf('-');
                int from = Integer.parseInt(d < 0 ? part : part.substring(0, d));
                int to = d < 0 ? from : Integer.parseInt(part.substring(d + 1));
                for (int id = from; id <= to; id++) {
                    Ctl k = new Ctl();
                    k.id = id;
                    k.type = type;
                    k.text = text;
                    if (at != null) {
                        // Example: "11403-11405:3@8,250,70,18" places the controls at x 8, 82 and
                        // 156 in one row. A fourth id would wrap to 8,270.
                        k.x = at[0]; k.y = at[1]; k.w = at[2]; k.h = at[3];
                        // the next id of the same token goes to the right, or below when the row is full
                        if (at[0] + 2 * at[2] + 4 <= 240) at = new int[] {at[0] + at[2] + 4, at[1], at[2], at[3], at[4]};
                        else at = new int[] {at[4], at[1] + at[3] + 2, at[2], at[3], at[4]};
                    } else {
                        // Only these get positions from layout.
                        k.w = -1;
                    }
                    if (arrows) k.style |= 0x20;
                    // Clearing the visible bit also keeps a hidden control out of the default
                    // focus chain.
                    if (hidden) k.style &= ~0x2;
                    if (icons) k.features |= 0x8;
                    if (subLabels) k.features |= 0x10;
                    k.checkBox = checkBox;
                    k.keyed = keyed;
                    // rich rows place their columns (LOCATE) from the row's left edge: left-aligned (0x80)
                    if (richRows) k.features |= 0x800 | 0x80;
                    ctls.add(k);
                }
            }
        }
        // A title takes the top 24 px away from the flow layout.
        layout(ctls, overlay, title.isEmpty() ? 0 : 24);
        // Focus chain: up/down (and left/right) through the controls a user acts on.
        List<Ctl> focus = new ArrayList<>();
        for (Ctl k : ctls) {
            // An explicit ~ list only decides which controls take part. Their order is still the
            // file order of the controls, not the order of the list. Listed ids that no control
            // has are ignored.
            boolean inChain = chain == null ? (k.style & 0x2) != 0 && (k.type == 2 || k.type == 4 || k.type == 7 || k.type == 12 || k.type == 18)
                    : java.util.Arrays.asList(chain).contains(String.valueOf(k.id));
            if (inChain) focus.add(k);
        }
        // The chain wraps around. With three members A, B, C, A's up is C and C's down is A. With
        // one member or none, every neighbour stays -1.
        for (int n = 0; n < focus.size() && focus.size() > 1; n++) {
            Ctl k = focus.get(n);
            k.up = focus.get((n + focus.size() - 1) % focus.size()).id;
            k.down = focus.get((n + 1) % focus.size()).id;
            // A text field keeps left and right: TextInputField deletes on left (15).
            if (chain != null && k.type != 7) { k.left = k.up; k.right = k.down; }
        }
        // The defaults are the full 240x320 screen, or the overlay box.
        int sx = overlay ? 10 : 0, sy = overlay ? 56 : 0, sw = overlay ? 220 : 240, sh = overlay ? 250 : 320;
        if (box != null) { sx = box[0]; sy = box[1]; sw = box[2]; sh = box[3]; }
        List<Rec> recs = new ArrayList<>();
        // Fields are written in the order the header loader reads them. Inserting or moving one
        // shifts every field after it.
        Rec h = new Rec().i(kind).i(0);
        h.i(-1).i(-1).i(-1).i(-1).i(sx).i(sy).i(sw).i(sh).i(TEXT).i(-1).i(BACK).i(headerStyle);
        // A ^ token wins, then the first control of the focus chain, then -1.
        h.i(selected != -2 ? selected : focus.isEmpty() ? -1 : focus.get(0).id).i(softKeys[0]).i(softKeys[1]).i(overlay ? 1 : 0);
        h.s(title).s(titleBg).s("").i(-1).i(-1).i(0).i(sideBars);
        recs.add(h);
        for (Ctl k : ctls) {
            Rec r = new Rec().i(k.id).i(k.type);
            // Menus, text fields, text logs and type 16 get the panel colour. All other types get
            // the background colour.
            int fill = (k.type == 4 || k.type == 7 || k.type == 11 || k.type == 16) ? PANEL : BACK;
            // This is the common block, shared by every type. Each type's own fields follow it.
            r.i(k.left).i(k.right).i(k.up).i(k.down).i(k.x).i(k.y).i(k.w).i(k.h).i(TEXT).i(-1).i(fill).i(k.style);
            switch (k.type) {
                // A check box's pressed frame (shown for 500 ms after a soft key) is frame 0; -1 would hide it for good.
                case 2: r.s(k.text).s("").i(0).s(k.checkBox ? "_gouxuan22" : "").i(0).i(k.checkBox ? 0 : -1).i(0); break;
                case 3: r.s(k.text).i(0).i(0).s("null"); break;
                case 4: r.s(k.text).s("").i(0).i(0).i(0).i(0).i(0xFFD463).i(k.features); break;
                case 5: r.s("_panel01.png").i(0).i(0).i(0).i(0); break;
                case 6: r.s("_shuzisS").i(0).s(k.text).i(0x2); break;
                // TextInputField modes: "keys" = multi-tap on the number keys (style 4), "password" = the
                // same, masked (style 2), "digits" = digits only (style 0x10); otherwise the fire key
                // opens a text form (style 8). Text left-aligned (0x40).
                case 7: r.i(16).s("").i(0x40 | (k.text.equals("keys") ? 0x4 : k.text.equals("password") ? 0x2 : k.text.equals("digits") ? 0x10 : 0x8)); break;
                case 8: break; // ProgressBar.load reads the common block only
                case 11: r.i(k.keyed ? 1 : 0).s(k.text); break;
                // The text must be an integer cell count. Empty means one cell.
                case 12: r.i(k.text.isEmpty() ? 1 : Integer.parseInt(k.text)).i(0).i(0); break;
                case 16: r.s(k.text); break;
                // The label count is the number of '_' parts. Empty text gives the two labels
                // "1_2".
                case 18: r.s(k.text.isEmpty() ? "1_2" : k.text).i(k.text.isEmpty() ? 2 : k.text.split("_").length); break;
                // Any other type stops the run, so a typo in a spec fails here rather than
                // producing a file that cannot be read.
                default: throw new IllegalArgumentException("type " + k.type);
            }
            recs.add(r);
        }
        write("ui/" + file + ".ui", container(recs));
    }

    /** Flow layout for controls without explicit bounds: rows left to right, top to bottom. */
    static void layout(List<Ctl> ctls, boolean overlay, int top) {
        // Controls flow between x0 and right: 4..236 on a screen, 14..226 on an overlay.
        int x0 = overlay ? 14 : 4, right = overlay ? 226 : 236;
        int x = x0, y = top + (overlay ? 64 : 4), rowH = 0;
        for (Ctl k : ctls) {
            // Controls with explicit bounds neither move nor advance the flow, so the two kinds
            // can overlap.
            if (k.w >= 0) continue;
            int w, h;
            switch (k.type) {
                // Example: a menu with three items is (236 - 4) / 2 - 2 = 114 wide and 3 * 22 + 4
                // = 70 high. Item counts are clamped to 2..5.
                case 4: w = (right - x0) / 2 - 2; h = Math.max(2, Math.min(5, k.text.isEmpty() ? 2 : k.text.split("_").length)) * 22 + 4; break;
                case 11: w = right - x0; h = 44; break;
                case 16: w = right - x0; h = 18; break;
                case 18: w = right - x0; h = 22; break;
                case 7: w = 150; h = 20; break;
                case 8: w = 110; h = 8; break;
                case 12: {
                    int n = k.text.isEmpty() ? 1 : Integer.parseInt(k.text);
                    int cols = Math.min(n, 10);
                    // Example: 25 cells give 10 columns and 3 rows, so 202 x 62.
                    w = cols * 20 + 2; h = ((n + cols - 1) / cols) * 20 + 2; break;
                }
                case 2: w = 64; h = 18; break;
                case 3: w = 64; h = 16; break;
                default: w = 44; h = 14; break;
            }
            // A control that would cross the right edge starts a new row, 2 px below the tallest
            // control of the current row. Controls in a row sit 4 px apart.
            if (x + w > right) { x = x0; y += rowH + 2; rowH = 0; }
            k.x = x; k.y = y; k.w = w; k.h = h;
            x += w + 4;
            rowH = Math.max(rowH, h);
        }
    }

    static void uiFiles() throws IOException {
        // Full screens (screenIndex 0), kind = code x 100. Texts the screens read from the file are given here.
        ui("01", 100, false, "102:4=开始游戏_注册帐号_设置游戏_关于游戏_离开游戏@40,120,160,80! 10230:3@40,296,160,18");
        ui("02", 200, false, "~216,217,226,227,10088,10119,888 K:208,209 10128:11@4,4,232,50 234:4=北京_上海_广东_其他@4,58,232,48# 290:3=帐号@4,112,62,16 216:7=keys@70,110,150,20 291:3=密码@4,136,62,16 217:7=password@70,134,150,20"
                + " 292:3=确认密码@4,160,62,16 226:7=password@70,158,150,20 293:3=省份@4,184,62,16 227:7@70,182,150,20 10088:7@70,206,150,20 10119:2@4,230,22,22? 294:3=同意协议@28,233,80,16"
                + " 208:2=提交@4,256,72,18 230:3=注册帐号@4,280,110,18 209:2=返回@120,256,72,18 888:2=用户协议@120,232,110,18");
        StringBuilder role = new StringBuilder("~302,303,304 ^302");
        for (int i = 0; i < 3; i++) {
            int t = 30 + 70 * i; // RoleScreen opens its menu at 100 + 70 * slot and draws the role at (left + 30, top + 47) of 302 + slot
            role.append(" ").append(302 + i).append(":3@4,").append(t).append(",232,66");
            role.append(" ").append(i * 10).append(":5@8,").append(t + 4).append(",44,40");
            role.append(" ").append(i * 10 + 1).append(":3@60,").append(t + 4).append(",110,16");
            role.append(" ").append(i * 10 + 2).append(":6@176,").append(t + 6).append(",40,14");
            role.append(" ").append(i * 10 + 3).append(":3@60,").append(t + 24).append(",170,16");
            role.append(" ").append(10070 + i).append(":3=创建角色@60,").append(t + 24).append(",110,16");
            role.append(" ").append(i * 10 + 4).append(":5@8,").append(t + 48).append(",44,14");
            role.append(" ").append(10150 + i).append(":5@60,").append(t + 44).append(",110,14");
        }
        ui("03", 300, false, role + " K:315,316 333:4=进入游戏_删除角色@120,100,110,48# 315:2=进入游戏@20,250,90,18 316:2=返回@130,250,90,18");
        ui("04", 400, false, "~413,414,415,412 413,414,415:5@8,60,70,70 406:11@4,140,232,70 412:7@60,276,150,20 11403-11405:3@8,250,70,18");
        ui("10", 1000, false, "~1003 K:1005,1006 1007:3=选择服务器@4,4,232,18 1003:4@4,26,232,180% 1005:2=刷新@4,212,100,18 1004:16@4,236,232,18 1006:2=返回@130,212,100,18 1002:3@4,260,232,18");
        ui("11", 1100, false, "1130:12=25 1151:12=10# 1152:4=使用_丢弃# 1131:4=装备_卸下# 1127,1138:6 1153-1157,1160-1164:6 1189-1191:6"
                + " 1101,1125:3 1137:3# 1120,10060:5 10226,10227:8 10216-10225:12 10119:11@80,2,156,40 1133:3@104,302,64,16# 1188:3@172,302,64,16");
        ui("12", 1200, false, "SB TB T:打造 1207:4@4,30,232,230& 1211:4#+ 10080:6 10108:3 1208:3");
        ui("13", 1300, false, "1304:12 1305:3 1337:12# 1342,1343:3 1344:4=普通拆卸_大师拆卸# 1338:3# 10141:6 10164-10166:5 10107,10108:3"
                + " 1306:12 1307,1309,1311,1313:3 1308,1310,1312,1314:6 1315:12 1316,1318,1320,1322:3 1317,1319,1321,1323:6"
                + " 1324:12 1325,1327,1329,1331:3 1326,1328,1330,1332:6");
        ui("14", 1400, false, "1411,1412:12 1413,1414:3 1415:6 1416:3 1417,1418:6 1420:12 1421:3 1426:4# 1427:12 1428:6 10138:3 10141:6 10142:3 10144:6 10214:3 1423:3");
        ui("16", 1600, false, "1604,1605:3 1606,1607,1621:12 1609,1611:7 1613,1614:5 1618-1620:6 1626:4#");
        ui("17", 1700, false, "1701:4@30,60,180,200+");
        ui("18", 1800, false, "^10 0:5 1:3 2:11 5:4# 6:12=6# 10-18:5 20-24:3 30-38:6 10115,10119:6 10186:3 4:3 7,8:3#");
        ui("19", 1900, false, "K:1909,1910 1906:18=世界_私聊_公会_队伍_系统 1907:11@4,28,232,230 1908:4# 1909:2=菜单 1910:2=返回");
        ui("20", 2000, false, "K:2005,2006 2002:3 2003:12=20 2004:4=选择_查看# 10125:11 2005:2=确定 2006:2=返回");
        ui("21", 2100, false, "2111:4# 2103:6 2108,2112:3");
        ui("22", 2200, false, "10169:3 10171-10173:6 2204,2205,10105:11 2209:12=4 2211:4#& 10103:3 99999:3");
        ui("23", 2300, false, "~2305 K:2306,2307 2305:12=4 99999:3 2306:2=领取 2307:2=返回");
        ui("24", 2400, false, "~2412,2411,2414,10119,888 K:2402,2404 10128:3=登录@4,20,232,18 2490:3=帐号@4,62,62,16 2412:7=keys@70,60,150,20 2491:3=密码@4,92,62,16 2411:7=password@70,90,150,20 2402:2=登录@20,130,90,18"
                + " 2414:2@20,154,22,22? 2492:3=记住密码@44,157,70,16 10119:2@20,180,22,22? 2493:3=同意协议@44,183,70,16 888:2=用户协议@130,182,90,18 2404:2=返回@130,130,90,18");
        ui("25", 2500, false, "2506:4=世界频道_私聊频道_公会频道_队伍频道 2507:2=确定 2508:2=返回");
        ui("26", 2600, false, "K:2612,2613 2609:18=培养_技能 2610:12=4 2611:11 2615:4# 2616:3 2612:2=确定 2613:2=返回");
        ui("27", 2700, false, "K:2705,2706 2710:18=好友_黑名单 10159-10163:3@4,44,44,14 2708:4@4,60,232,110& 2709:4# 2716:16@4,176,232,18 2705:2=添加@20,290,60,20 2706:2=返回@160,290,60,20");
        ui("28", 2800, false, "2808:16@4,4,232,18 2809:4@4,26,232,220& 2810:4# 2815:6@4,250,232,18");
        ui("29", 2900, false, "2901:3 2908,2910,2912:3 2915:6 2916:12=4 2917:11 2918:4# 2919:16 10160:5");
        ui("30", 3000, false, "1136:4 10066:4+%& 3012:11");
        ui("31", 3100, false, "~3108,3109,3111,3110,3112 3108,3109,3111:7 3110:12=4 3112:11* 3113:16");
        ui("32", 3200, false, "K:3223,3224 3205,3206:5 3218-3221:6 3223:2=确定 3224:2=返回");
        ui("33", 3300, false, "3310,3311:6 3312:4=查看_添加好友_添加仇人_邀请入会");
        ui("34", 3400, false, "3404:4 3405:4=查看_添加好友_添加仇人_邀请入会#");
        ui("35", 3500, false, "3508:3@4,28,232,16 10101:4@4,28,232,16# 3504:4@4,48,232,240&");
        ui("36", 3600, false, "K:-1,99999 3604:11 3608:4 10119:6 10117,10118:3 99999:3");
        ui("51", 5100, false, "5103:12=4 5105:12=4 5107:6 5108:3 5110:4=查看_整理_丢弃 10146-10148:6 5106:3");
        ui("52", 5200, false, "5223:18=购买_出售 5204:12=10 5216:12=10 5205:16 5208,5209:3 5210:6 5211:4 5217:4 5218:5 5219:6 5221:2=确定");
        ui("53", 5300, false, "5301:4 5310:6 5314:4=组队已开启_交易已开启");
        ui("54", 5400, false, "5404:4+ 5408:4 10197:3 5403:2=邀请 5405:2=返回");
        ui("55", 5500, false, "~5508 K:5504,-1 5508:4@4,4,232,286!% 5504:2=确定@4,298,80,18");
        ui("57", 5700, false, "5709:4 5710:4 5715:6 5704,10165,10242:3 5711,5712:3");
        ui("58", 5800, false, "K:5811,5812 5809:4 5811,5812:5 5816:4=查看_私聊_加为好友_邀请组队_发送邮件_邀请入会_职位_踢出 5817:4=副会长_长老_成员 5815:3");
        ui("59", 5900, false, "K:5907,5908 5907:5=菜单 5908:5=返回 5909,5911:4 10178,10179:3 10184,10186,10187,10188,10217:6 5904:3");
        ui("60", 6000, false, "6009:4 6016:4=查看_批准_拒绝 6015:3");
        ui("61", 6100, false, "^6111 10074:5@0,0,240,320 6111:3=背包@8,40,72,40 6112:3=人物@84,40,72,40 6113:3=角色@160,40,72,40"
                + " 6114:3=导航@8,100,72,40 6115:3=社交@84,100,72,40 6116:3=系统@160,100,72,40 6117:3=技能@8,160,72,40"
                + " 6118:3=伙伴@84,160,72,40 6119:3=队伍@160,160,72,40 6120:3=邮件@8,220,72,40 6121:3=任务@84,220,72,40"
                + " 6122:3=聊天@160,220,72,40 10073:3@8,280,224,18");
        ui("62", 6200, false, "6202:18=商城_礼包@4,4,232,22 6203:4@4,30,232,230& 6209:4=购买_查看@70,100,100,48# 10135:3=金币@4,266,40,16 6211:6@46,268,60,14 6212:3=背包@110,266,40,16 6210:6@152,268,40,14 6218:6@196,268,40,14");
        ui("64", 6400, false, "10151:11@10,180,220,70 10244:5@20,270,200,8 10245:3@20,250,200,18 10246:6@110,284,40,14");
        ui("65", 6500, false, "5809:4@4,40,232,240&");
        ui("66", 6600, false, "2708:4@4,40,232,240& 2709:4=查看_组队_交易_好友_邮件#");
        ui("69", 6900, false, "3508:3@4,28,232,16 10159:3@4,48,40,16 10066:3@46,48,12,16 10161:3@60,48,60,16 10160:3@142,48,50,16"
                + " 10163:3@200,48,36,16 2708:4@4,68,232,220& 1908:4@60,100,120,140#");
        ui("70", 7000, false, "5204:12=10 5216:12=10 5205:16 5209,5210,5219:6 5211,5217:4 5221:2=确定");
        ui("71", 7100, false, "~10118 10118:2=进入游戏@60,200,120,18 2402:2=访问网站@60,230,120,18 2404:2=退出@60,260,120,18");
        ui("72", 7200, false, "6202:18=当前任务_可接任务_活动1_活动2_活动3 10076:4# 10130,10131:3 10132:11@4,90,232,200*");
        ui("79", 7900, false, "2:11 5:4# 6:12# 10-17:5 30-37:6 10054:3 10119:6 10053333:12 10186:3 7,8:3#");
        ui("80", 8000, false, "10099:5@20,120,96,40 10100:5@124,120,96,40");
        // Overlays (screenIndex 1).
        ui("05", 500, true, "S:0x400 501:3 502-505:5");
        ui("07", 700, true, "S:0x400 701:11@14,64,212,120"); // MessageBox sizes itself from its skin's border
        ui("08", 800, true, "S:0x400 B:20,96,200,136 K:801,802 10172:3@24,102,192,18 803:11@24,122,192,40 801:3=确定@24,168,90,18"
                + " 802:3=取消@126,168,90,18 10169:3@24,190,192,16 99999:3=按确定键继续@24,208,192,16");
        ui("09", 900, true, "S:0x400 903:7=digits 904:3 10113:3 10114,10115:6 10116:5 10166:3 901:2=确定 902:2=取消");
        ui("67", 6700, true, "10074:3=按键继续 10100:3");
        ui("68", 6800, true, "S:0x400 1501:11@14,64,212,120 10163:3=确定@24,200,90,18 10165:3=关闭@126,200,90,18#");
        ui("15", 1500, false, "10159:5@14,64,40,40 10163,10164:5@58,64,40,16 10106:3@58,84,160,18 1501:11@14,108,212,70"
                + " 1502:4@14,182,212,70& 99999:3@14,254,100,16");
        // Named files opened with showScreen/loadUi.
        ui("56", 5600, false, "5608:11@4,4,232,290 5604:3=返回@4,298,80,18");
        ui("06_1", 600, false, "T:人物 603:18=战斗_社交_竞技 616:3 606-612:6"); // CharacterScreen
        ui("06_2", 600, false, "T:状态 603:18=属性_状态 616,617,618,621,622:3 628:6 10106:6");
        ui("06_3", 600, false, "T:装备 604:18=装备_外观 613-618:6 10063:5 10216-10225:12");
        ui("73_1", 7300, false, "T:伙伴 603:18=伙伴_属性 608:4# 628:6 632:8 10079:5 10083,10085,10086,10097,10098:3 10084,10095,10096,10099,10100,10106:6");
        ui("73_2", 7300, false, "T:属性 601:18=属性_资质 619:4# 10079:6@150,54,60,14"
                + " 10001:6@60,74,60,14 10096:2=+@130,72,28,18 10105:2=-@162,72,28,18 10084:6@196,74,36,14 10002:6@60,98,60,14 10097:2=+@130,96,28,18 10106:2=-@162,96,28,18 10085:6@196,98,36,14 10003:6@60,122,60,14 10098:2=+@130,120,28,18 10107:2=-@162,120,28,18 10086:6@196,122,36,14"
                + " 10004:6@60,146,60,14 10099:2=+@130,144,28,18 10108:2=-@162,144,28,18 10087:6@196,146,36,14 10005:6@60,170,60,14 10100:2=+@130,168,28,18 10109:2=-@162,168,28,18 10088:6@196,170,36,14 10006:6@60,194,60,14 10101:2=+@130,192,28,18 10110:2=-@162,192,28,18 10089:6@196,194,36,14"
                + " 10007:6@60,218,60,14 10102:2=+@130,216,28,18 10111:2=-@162,216,28,18 10090:6@196,218,36,14 10008:6@60,242,60,14 10103:2=+@130,240,28,18 10112:2=-@162,240,28,18 10091:6@196,242,36,14 10009:6@60,266,60,14 10104:2=+@130,264,28,18 10113:2=-@162,264,28,18 10092:6@196,266,36,14");
        ui("74", 7400, false, "T:伙伴背包 113:12=10 131:4# 136:4# 1022:12 1127-1135:6 1138-1146:6 1151:12=6# 1189-1191:6 10060:5 10116:6 10117:3 10216-10222:12 1137,11333:3#");
    }

    // ------------------------------------------------------------------ data files

    static void dataFiles() throws IOException {
        // PlayerInfo/RoleSelectScreen: attack range in tiles, chase range in tiles, class name.
        writeText("player.properties", props("player_01", "2,8,战士", "player_02", "5,8,元素师", "player_03", "6,8,弓箭手"), "ISO-8859-1");
        writeText("loading_tips.properties", props("0", "方向键移动，确定键与身边的人物交谈。",
                "1", "背包里的物品可以使用或装备。", "2", "等级提升后可以学习新的技能。"), "ISO-8859-1");
        writeText("about.properties", props("about", "这是一个网络角色扮演游戏的客户端。方向键移动，确定键选择，右软键返回。"), "ISO-8859-1");
        writeText("agreement.properties", props("about", "用户协议：请文明游戏，不要发布违法或骚扰他人的内容。"), "ISO-8859-1");
        // GuideReader: key N = "level,text"; the text has no comma.
        writeText("smartguiding_levelup.properties", props("1", "1,按确定键与身边的人物交谈，接受任务。",
                "2", "2,升级了！打开背包看看新得到的物品。", "3", "3,可以在技能界面学习新的技能。",
                "4", "5,组队可以更快地打败怪物。", "5", "8,可以加入公会，和朋友一起冒险。"), "ISO-8859-1");
        // GuideScript: key N = "text,KIND[,arg,arg]" for KIND GRID/TOUCH/CHOOSE/GET/FIND/END; key 0 is never shown.
        // ItemBagScreen starts at the saved index (key 1 or later): fire on an item opens its menu (GET 1), then pick item 1 (CHOOSE 1).
        writeText("bagguiding_1.properties", props("0", "背包引导,END", "1", "选中一件物品，按确定键打开菜单,GET,1",
                "2", "选择菜单的第一项,CHOOSE,1", "3", "做得好，背包引导结束,END"), "ISO-8859-1");
        // BattleUnit.mountHorse: heights per frame, '.' separated; ranks 1, 5, 9, ... share one entry.
        writeText("horse.properties", props("horse001_height", "12.12.12", "horse001_height_diff", "0.1.0",
                "horse005_height", "14.14.14", "horse005_height_diff", "0.1.0",
                "horse009_height", "16.16.16", "horse009_height_diff", "0.1.0"), "ISO-8859-1");
        // GameCanvas' tutorial (ScriptRunner lines "AUTO,STORY,title,text", "AUTO,FIND_PATH,tileX,tileY", "AUTO,BAGJB,page")
        // and map hints (ScriptReader: "mapId,text"). FIND_PATH goes 3 tiles right of the spawn tile of map 1.
        writeText("smartguiding_task.properties", props("1", "AUTO,STORY,新手引导,欢迎！按方向键行走，向右走三格。",
                "2", "AUTO,FIND_PATH,23,15", "3", "AUTO,STORY,新手引导,做得好！现在打开背包看看。", "4", "AUTO,BAGJB,1"), "ISO-8859-1");
        // The leading 1 is MAP_ID, the only map written.
        writeText("smartguiding_map.properties", props("1", "1,这里是新手村，走到人物身边按确定键交谈。"), "ISO-8859-1");
        // ChatInputForm: GB2312 text, words separated by commas.
        writeText("common/jingyu.txt", "外挂,私服,代练", "GB2312");
    }

    // ------------------------------------------------------------------ art: PNG and .bsprite

    /** Blank (transparent) PNG, or filled with argb when argb != 0. */
    static void png(String name, int w, int h, int argb) throws IOException {
        // A new TYPE_INT_ARGB image is all zero, so argb 0 leaves it fully transparent.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (argb != 0) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        write(name + ".png", bo.toByteArray());
    }

    /** One frame S wide: a box with a tick. */
    static void checkBox(String name, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xFFD463));
        // The box and tick coordinates are fixed for a 22 px cell, where the box spans pixels
        // 3..18. Other sizes would misplace the tick.
        g.drawRect(3, 3, size - 7, size - 7);
        g.setStroke(new java.awt.BasicStroke(2));
        g.drawPolyline(new int[] {6, 9, 16}, new int[] {11, 15, 6}, 3);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        write(name + ".png", bo.toByteArray());
    }

    /** Transparent PNG with a 1 px outline of one colour. */
    static void outline(String name, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) { img.setRGB(x, 0, argb); img.setRGB(x, h - 1, argb); }
        for (int y = 0; y < h; y++) { img.setRGB(0, y, argb); img.setRGB(w - 1, y, argb); }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        write(name + ".png", bo.toByteArray());
    }

    /** A name ending in two digits NN>0 has frames NN wide: give it 12 such frames. */
    static void pngAuto(String name, int argb) throws IOException {
        // Examples: "_anniu18" gives 216x18, and "_renwuxunlu41" gives 492x32 because the height
        // is capped at 32. "_huawen200" ends in 00, and names without two trailing digits get
        // 16x16.
        int n = name.length();
        int w = 16, h = 16;
        if (n >= 2 && Character.isDigit(name.charAt(n - 1)) && Character.isDigit(name.charAt(n - 2))) {
            int nn = Integer.parseInt(name.substring(n - 2));
            if (nn > 0) { w = nn * 12; h = Math.min(nn, 32); }
        }
        png(name, w, h, argb);
    }

    static final class LE {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        LE u8(int v) { b.write(v & 0xFF); return this; }
        LE u16(int v) { b.write(v & 0xFF); b.write((v >> 8) & 0xFF); return this; }
        /**
         * The low half is written first, keeping the whole value little endian.
         */
        LE u32(int v) { u16(v); u16(v >>> 16); return this; }
    }

    /**
     * A .bsprite (Sprite.parseStream, little endian): the given modules, and 'frames' frames, each
     * one fmodule of module (i % modules) at (dx,dy); aframe i shows frame i, anim i plays aframe i.
     * palettes: ARGB colours per palette (entry 0 is transparent); pixels are RLE-coded indexes.
     */
    static void bsprite(String name, int[][] sizes, byte[][] pixels, int frames, int dx, int dy, int[][] palettes) throws IOException {
        LE o = new LE();
        o.u16(0x03DF).u32(0);
        o.u16(sizes.length);
        // Sizes are single bytes, so each side must be at most 255. The 40x30 minimap fits.
        for (int[] s : sizes) o.u8(s[0]).u8(s[1]);
        o.u16(frames);
        // dx and dy are written as bytes, so negative offsets go in as two's complement: -8
        // becomes 0xF8.
        for (int i = 0; i < frames; i++) o.u8(i % sizes.length).u8(dx).u8(dy).u8(0);
        o.u16(frames);
        // Frame i has one fmodule, starting at fmodule index i.
        for (int i = 0; i < frames; i++) o.u8(1).u8(0).u16(i);
        for (int i = 0; i < frames; i++) o.u32(0);
        o.u16(frames);
        // The frame index is a single byte, so frames must not exceed 256.
        for (int i = 0; i < frames; i++) o.u8(i).u8(1).u8(0).u8(0).u8(0);
        o.u16(frames);
        for (int i = 0; i < frames; i++) o.u8(1).u8(0).u16(i);
        // Every palette is written with palettes[0].length colours, so all palettes must be that
        // long. The palette count and the colours per palette are single bytes.
        o.u16(0x8888).u8(palettes.length).u8(palettes[0].length);
        // The low byte is written first, so 0xAARRGGBB goes out as B, G, R, A.
        for (int[] p : palettes) for (int c : p) o.u8(c).u8(c >> 8).u8(c >> 16).u8(c >>> 24);
        o.u16(0x27F1); // RLE: a byte b > 127 is a run of b - 128 pixels of the next index, else one pixel of index b
        for (byte[] px : pixels) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // Runs of 2..127 equal indexes become 128 + n followed by the index, and a 16-pixel
            // run of index 2 becomes 0x90 0x02. Because a pixel byte above 127 reads as a run,
            // indexes must stay at or below 127.
            for (int i = 0; i < px.length; ) {
                int n = 1;
                while (i + n < px.length && px[i + n] == px[i] && n < 127) n++;
                if (n > 1) r.write(128 + n);
                r.write(px[i]);
                i += n;
            }
            // Each module's RLE data has its own u16 byte length.
            o.u16(r.size());
            o.b.write(r.toByteArray(), 0, r.size());
        }
        write(name + ".bsprite", o.b.toByteArray());
    }

    /**
     * Placeholder sprite: 'modules' modules of w x h, blank (argb 0) or one plain colour, and
     * 'frames' frames. Callers index modules directly (icon ids, glyphs) and frames/anims through
     * AnimationSprite, so both counts cover the indexes they use.
     */
    static void plainSprite(String name, int w, int h, int modules, int frames, int argb, boolean bottomCentre) throws IOException {
        byte[] px = new byte[w * h];
        // A filled module uses index 1, the colour. An unfilled one stays at index 0, which is
        // transparent.
        if (argb != 0) java.util.Arrays.fill(px, (byte) 1);
        int[][] sizes = new int[modules][];
        byte[][] pixels = new byte[modules][];
        for (int i = 0; i < modules; i++) { sizes[i] = new int[] {w, h}; pixels[i] = px; }
        // Bottom-centre anchoring draws the sprite with its feet at the position. A 16x32 actor
        // gets offsets -8,-32.
        bsprite(name, sizes, pixels, frames, bottomCentre ? -w / 2 : 0, bottomCentre ? -h : 0,
                new int[][] {{0, argb}, {0, argb}, {0, argb}, {0, argb}}); // 4 palettes: units pick palette 0..3
    }

    /** Glyph sprite for PageLabel/RichText digits: glyph i is character '!' + i, several colour palettes. */
    static void glyphSprite(String name, Font font) throws IOException {
        // There are 94 glyphs, '!' through '~', so the index is the character minus 0x21.
        int n = 94;
        int[][] sizes = new int[n][];
        byte[][] px = new byte[n][];
        for (int i = 0; i < n; i++) {
            boolean[][] g = glyph(font, (char) ('!' + i), 7, 12);
            sizes[i] = new int[] {7, 12};
            px[i] = new byte[7 * 12];
            for (int y = 0; y < 12; y++) for (int x = 0; x < 7; x++) px[i][y * 7 + x] = (byte) (g[y][x] ? 1 : 0);
        }
        int[] colours = {0xFFFFFFFF, 0xFF40FF40, 0xFFFF4040, 0xFFFFD463, 0xFF60A0FF, 0xFFFF80FF, 0xFFC0C0C0, 0xFF000000};
        int[][] pals = new int[colours.length][];
        for (int i = 0; i < colours.length; i++) pals[i] = new int[] {0, colours[i]};
        bsprite(name, sizes, px, n, 0, 0, pals);
    }

    static void art(Font font) throws IOException {
        // PNGs loaded by the widgets and screens (SpriteImage: frame width from a two-digit suffix).
        png("uires/_biaoti_bg_00", 120, 24, 0); // title bar: the title is drawn 8 px above its bottom
        String[] blank = {"uires/_zuoyoujian25", "uires/_zuoyou_ruanjian_bg_06", "uires/_border_2_27", "uires/_9tanchu_biankuang", "uires/tanchucaidan08", "uires/_9biaoqian_z",
                "uires/_9biaoqianw", "uires/_9biaoqian", "uires/_biaoshi07", "uires/_icon24", "uires/jinshutiao00",
                "uires/bian05", "uires/tiankuang09", "uires/tianrukuang06", "uires/tiankuang209", "uires/_biaoshi30",
                "uires/_huawen200", "uires/_anniu18", "uires/_time00", "uires/daoshu31", "uires/VS00",
                "uires/_wenhao27", "hud/ui01_00", "hud/ui02_00", "hud/ui03_25", "common/pathPoint1", "common/pathPoint2",
                "uires/duqu00", "uires/duqu200", "common/yingzi2", "uires/_youjian16", "uires/_renwuxunlu41", "uires/wenhao14",
                "uires/_zhiye20", "item/itemicon_08"};
        for (String s : blank) pngAuto(s, 0);
        outline("uires/_9tanchukuang00", 51, 69, 0xFFC0C0C0); // skin 2 border, nine-slice with 17x23 corners
        png("uires/_panel01", 256, 1, 0); // FramedPanel strip: frames 1 px wide, frameIndex 0..255 (skill ids, levels)
        png("uires/_9biaoqian_b", 16, 22, 0); // SegmentedTabBar sizes an Image from it: must not be 0x0
        png("uires/_xia", 7, 4, 0xFFC0C0C0); // scroll arrows: OptionList.setRowCount leaves 12 px for them
        png("uires/_zhitou00", 6, 6, 0xFFFFD463); // focus pointer
        // Check box (frame 0 = ticked). IconTextItem loads it with SpriteImage.acquire, which takes the
        // whole image as one frame, so a second (empty) frame would never be shown there: one frame only.
        checkBox("uires/_gouxuan22", 22);
        // Selection boxes, drawn as nine-slices with 6x22 corners: a plain 1 px outline.
        outline("uires/_9NPCxuankuang", 18, 66, 0xFFFFD463);
        outline("uires/_9tanchu_xuanzhong", 18, 66, 0xFFFFD463);
        outline("uires/_9npcxuanzhong", 18, 66, 0xFFFFD463);
        outline("uires/_gezi_xuankuang_04", 24, 24, 0xFFFFD463); // ItemGrid cursor, drawn 2 px around a 20x20 cell
        outline("uires/_gezi_bg", 20, 20, 0xFF506070);            // ItemGrid cell
        // "%02d" plus "00" gives names such as _NPC_head0500.
        for (int id : new int[] {0, 5, 8, 12, 14, 18, 33, 35, 36, 46}) png(String.format("uires/_NPC_head%02d00", id), 40, 40, 0);

        // Sprites. Icon sheets get 256 frames (the index is a template or skill id).
        // Icon sheets: ItemGrid and rich text draw module <template id> (the stand-in uses ids up to ~311).
        for (int i = 1; i <= 10; i++) plainSprite(String.format("item/itemicon_%02d", i), 18, 18, 512, 256, 0xFF8090A0, false);
        plainSprite("item/jinengtubiao", 18, 18, 512, 256, 0xFF70A070, false);
        for (String s : new String[] {"item/BUFF", "uires/biaoqin", "uires/teamIcon", "uires/_zhiye20", "uires/_youjian16",
                "uires/_renwuxunlu41", "uires/wenhao14", "uires/_time00", "uires/_hecheng00"}) plainSprite(s, 16, 16, 64, 64, 0, false);
        plainSprite("item/sc01", 16, 16, 64, 64, 0xFF40B040, false);   // gather points (PetSprite), seen on the map
        for (String s : new String[] {"uires/waitting", "uires/_fanye", "effect/effect_0", "effect/effect_75"})
            plainSprite(s, 16, 16, 16, 64, 0, false);
        int[] fx = {1, 2, 3, 4, 7, 8, 9, 13, 14, 20, 21, 23, 24, 26, 27, 28, 30, 32, 33, 34, 35, 37, 38, 39, 41, 42, 43, 44, 46, 47,
                48, 49, 50, 51, 52, 53, 54, 55, 57, 58, 61, 63, 67, 68};
        for (int n : fx) plainSprite("effect/effect_" + n, 16, 16, 16, 64, 0, false);
        plainSprite("item/baoxiang", 16, 16, 16, 64, 0xFFB08040, true);
        // Actors: actor/<type>/<name>_<animId+1>, monsters monNN (and unpadded), NPCs, horses. Plain blocks so they can be seen.
        // animId 0..5: RoleSelectScreen cycles each class through six looks.
        String[] names = {"", "zhanshi", "yuansushi", "gongjianshou"};
        for (int t = 1; t <= 3; t++) for (int a = 1; a <= 6; a++) plainSprite(String.format("actor/%d/%s_%02d", t, names[t], a), 16, 32, 16, 64, 0xFF3060E0, true);
        for (int m = 1; m <= 10; m++) {
            plainSprite(String.format("monster/mon%02d", m), 20, 24, 16, 64, 0xFFD03030, true);
            // Unpadded names exist for 1..9 only. For 10 both forms are the same name.
            if (m > 9) continue;
            plainSprite("monster/mon" + m, 20, 24, 16, 64, 0xFFD03030, true);
        }
        for (int m = 1; m <= 10; m++) plainSprite(String.format("npc/npc%02d", m), 16, 32, 16, 64, 0xFFE0C020, true);
        for (int r = 1; r <= 12; r++) plainSprite(String.format("horse/horse_%03d", r), 24, 16, 16, 64, 0xFF806040, true);
        // HUD icon sheet (GameCanvas "hud/hud"; StatusHud draws modules 32..35): 64 blank modules.
        int[][] hudSizes = new int[64][];
        byte[][] hudPixels = new byte[64][];
        // The modules are 8x8 and all index 0, so the sheet is blank with a single transparent
        // palette.
        for (int i = 0; i < 64; i++) { hudSizes[i] = new int[] {8, 8}; hudPixels[i] = new byte[64]; }
        bsprite("hud/hud", hudSizes, hudPixels, 64, 0, 0, new int[][] {{0, 0}});
        // Digit fonts drawn with Sprite glyphs: PageLabel (type 6 controls, ItemGrid counts) and RichText.
        glyphSprite("uires/_shuzisS", font);
        glyphSprite("uires/_shuzi", font);
    }

    // ------------------------------------------------------------------ map

    static final int MAP_ID = 1, MAP_W = 40, MAP_H = 30;

    static void map() throws IOException {
        String nn = String.format("%02d", MAP_ID);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        // DataOutputStream is big endian, unlike the .bsprite files, which are little endian.
        d.writeShort(MAP_W);
        d.writeShort(MAP_H);
        d.writeByte(0);
        d.writeByte(0);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                // The blocked border ring keeps walkers inside the 40x30 map.
                boolean edge = x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1;
                // low byte: tile 0 grass / 1 wall of sheet 0; high byte bit 0: blocked
                d.writeShort(edge ? (1 << 8) | 1 : 0);
            }
        }
        d.writeShort(0);          // no map objects
        d.writeByte(1);           // one tile sheet
        // writeUTF writes a u16 length, then modified UTF-8.
        d.writeUTF("t" + nn);     // map/tiles/tNN_t.bsprite
        d.writeUTF("");           // ignored
        write("map/maps/" + nn + "/map" + nn + ".bm", bo.toByteArray());

        byte[] grass = new byte[256], wall = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Index 2 on the first row and first column draws a one-pixel darker line at the top
            // and left of every grass tile, which forms a 16 px grid.
            grass[i] = (byte) (((i % 16) == 0 || (i / 16) == 0) ? 2 : 1);
            wall[i] = 3;
        }
        // Frames alternate modules, so even frames are grass and odd frames are wall. Tile indexes
        // 0 and 1 in the map pick frames 0 and 1.
        bsprite("map/tiles/t" + nn + "_t", new int[][] {{16, 16}, {16, 16}}, new byte[][] {grass, wall}, 128, 0, 0,
                new int[][] {{0, 0xFF3C7840, 0xFF346C38, 0xFF707070}});
        // The minimap has one pixel per tile, so 40x30, with the border grey.
        byte[] mini = new byte[MAP_W * MAP_H];
        for (int y = 0; y < MAP_H; y++) for (int x = 0; x < MAP_W; x++)
            mini[y * MAP_W + x] = (byte) ((x == 0 || y == 0 || x == MAP_W - 1 || y == MAP_H - 1) ? 2 : 1);
        bsprite("map/maps/" + nn + "/smap" + nn, new int[][] {{MAP_W, MAP_H}}, new byte[][] {mini}, 1, 0, 0,
                new int[][] {{0, 0xFF3C7840, 0xFF707070}});

        // For the stand-in server: "key value" lines, tiles of 16 px; lines starting with # are comments.
        String info = "# map/maps/" + nn + "/map" + nn + ".bm: " + MAP_W + " x " + MAP_H + " tiles of 16 px, border tiles blocked, all others walkable\n"
                + "# sprites present: actor/1..3 animId 0..5, monster/mon01..mon10, npc/npc01..npc10, horse/horse_001..012\n"
                + "id " + MAP_ID + "\nname 新手村\nwidth " + MAP_W + "\nheight " + MAP_H + "\n"
                + "spawn 20 15\nnpc 15 12 村长\nnpc 24 12 杂货商\nmonster 25 18 野狼 1\nmonster 28 10 野狼 1\n";
        // This summary is written outside OUT, not into the resources.
        Files.write(Paths.get("/tmp/map_info.txt"), info.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ raster font

    static Font loadFont() {
        // AWT substitutes a logical font when the family is not installed, and getFamily then
        // reports the substitute, so the name comparison detects a missing font.
        Font f = new Font(FONT_FAMILY, Font.PLAIN, 12);
        if (!f.getFamily().equals(FONT_FAMILY)) {
            throw new IllegalStateException("font '" + FONT_FAMILY + "' not found: install it with 'apt-get install " + FONT_PACKAGE + "'");
        }
        return f;
    }

    /** Renders c into a w x h cell, anti-aliasing off, baseline at the font ascent. */
    static boolean[][] glyph(Font font, char c, int w, int h) {
        // The canvas is 16x16, and only its top-left w x h is read, so w and h must be at most 16.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int ascent = g.getFontMetrics().getAscent();
        int cw = g.getFontMetrics().charWidth(c);
        // The glyph is centred horizontally, and the baseline is clamped to h - 2. For a 12-row
        // cell that leaves the rows below row 10 for descenders.
        g.drawString(String.valueOf(c), Math.max(0, (w - cw) / 2), Math.min(ascent, h - 2));
        g.dispose();
        boolean[][] r = new boolean[h][w];
        // The text is white on black. A pixel is set when its blue channel is above 127.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) r[y][x] = (img.getRGB(x, y) & 0xFF) > 127;
        return r;
    }

    /** Every character inside string and char literals of the sources (after Java's backslash-u processing). */
    static void collectLiteralChars(String src, TreeSet<Character> out) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            // This handles Java's unicode escapes with one or more 'u's. Non-hex or too-short
            // input falls through and keeps the backslash.
            if (c == '\\' && i + 5 < src.length() && src.charAt(i + 1) == 'u') {
                int j = i + 1;
                while (j < src.length() && src.charAt(j) == 'u') j++;
                try {
                    s.append((char) Integer.parseInt(src.substring(j, j + 4), 16));
                    // i lands on the last hex digit, and the loop's i++ moves past it.
                    i = j + 3;
                    continue;
                } catch (RuntimeException e) {
                    // not an escape
                }
            }
            s.append(c);
        }
        String t = s.toString();
        int i = 0, n = t.length();
        while (i < n) {
            char c = t.charAt(i);
            // Comments are skipped so that characters appearing only in them get no glyph.
            if (c == '/' && i + 1 < n && t.charAt(i + 1) == '/') {
                while (i < n && t.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && t.charAt(i + 1) == '*') {
                int e = t.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < n && t.charAt(i) != c) {
                    // The backslash and the character it escapes are both skipped. Escapes are
                    // ASCII, and only characters at or above 0x80 are kept later.
                    if (t.charAt(i) == '\\') i++;
                    else out.add(t.charAt(i));
                    i++;
                }
                // An unterminated literal runs to the end of the file.
                i++;
            } else {
                i++;
            }
        }
    }

    /** RasterFont: u8 0, s8 cellSize, UTF charset, then cellSize rows of one big-endian u16 per glyph (bit 15 = leftmost). */
    static void rasterFont(Font font) throws IOException {
        TreeSet<Character> chars = new TreeSet<>();
        // Every .java file under SRC is scanned.
        try (Stream<Path> files = Files.walk(SRC)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                collectLiteralChars(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), chars);
            }
        }
        for (char c : extraChars.toString().toCharArray()) chars.add(c);
        // Glyph 0 must be blank, since unknown characters draw as glyph 0.
        StringBuilder charset = new StringBuilder(" "); // glyph 0 (unknown characters) is blank
        for (char c = 0x21; c < 0x7F; c++) charset.append(c);
        // The TreeSet sorts by code and drops duplicates. The glyph count is 1 + 94 + the
        // non-ASCII characters the font can draw.
        for (char c : chars) if (c >= 0x80 && !Character.isISOControl(c) && font.canDisplay(c)) charset.append(c);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeByte(0);
        d.writeByte(12);
        // writeUTF throws when the encoding exceeds 65535 bytes. A CJK character takes three
        // bytes, which caps the set at about 21800 such characters.
        d.writeUTF(charset.toString());
        for (int k = 0; k < charset.length(); k++) {
            char c = charset.charAt(k);
            // ASCII cells are 7 pixels wide. All other cells are 12.
            boolean[][] g = glyph(font, c, c < 0x80 ? 7 : 12, 12);
            for (int y = 0; y < 12; y++) {
                int row = 0;
                // ASCII pixel x goes to bit 15 - (x + 2), so x = 0 is 0x2000 and the two leftmost
                // columns stay blank. For a 12-wide glyph, x = 0 is 0x8000 and x = 11 is 0x0010.
                for (int x = 0; x < g[y].length; x++) if (g[y][x]) row |= 0x8000 >> (x + (c < 0x80 ? 2 : 0));
                // Each glyph is 12 big-endian shorts, 24 bytes, in charset order.
                d.writeShort(row);
            }
        }
        write("uires/_z_12_12.bin", bo.toByteArray());
        System.out.println("font: " + charset.length() + " glyphs");
    }
}
