/*
 * Keeps the client's picture of nearby world entities in three lists: full Element objects,
 * lightweight Slot records (boxes) that hold only an id, a position and a template id, and map
 * labels. The packet handlers read fixed record layouts from a PacketReader, find an entity by id
 * or spawn one through spawn and createByType, and place it in GameMap after the local player.
 * distanceLevel sorts positions into levels 1 to 3 by distance from the player. updateObjects and
 * onSync use those levels to drop far entities, turn middle-distance ones into boxes, and either
 * build near ones from cached monster templates or report their ids to the server in one 2025
 * packet. Zone-5 units are capped by comparing GameMap.effectCount with settings.maxEntities.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class EntityManager {

    /**
     * Squared-or-raw distance threshold used by both distanceLevel and isNear: anything strictly
     * below it is level 1.
     */
    private int nearLimit = 35584;
    /**
     * Distances from nearLimit up to but not including this value are level 2; this value and
     * above are level 3.
     */
    private int farLimit = 51456;

    /**
     * Created eagerly; every handler works on this one instance's lists.
     */
    private static EntityManager instance = new EntityManager();
    /**
     * Full entities owned by this manager. The local player is not stored here, so findById and
     * findByName check the player separately.
     */
    private Vector objects = new Vector();
    /**
     * Slot records for ids known only by position: index is the id, payload the position, flags
     * the template id, and tag the zone used for drawing.
     */
    private Vector boxes = new Vector();
    /**
     * Markers built by addLabel, all with state 7, kept apart from objects so distance culling
     * never touches them.
     */
    public Vector labels = new Vector();

    /**
     * Scratch id buffer for onSync. onSync reads at most 100 entries and adds at most one id per
     * entry, so the write index stays in range.
     */
    private int[] removedIds = new int[100];
    /**
     * Scratch id buffer for updateObjects, whose box loop stops once 100 ids have been collected.
     */
    private int[] expiredIds = new int[100];
    /**
     * MonsterTemplate records keyed by Integer template id. onSpawnList adds a record only when
     * its key is absent, so the first record seen for an id is kept.
     */
    private Hashtable templates = new Hashtable();
    /**
     * Reused by drawObject so that placeMarker can shift a copy without moving the entity's own
     * position.
     */
    private Vec2 scratchPos = new Vec2();

    public static EntityManager getInstance() {
        return instance;
    }

    /**
     * Writes packet 2025 as the player id, a short count, then count ints. Only the first count
     * entries are sent, so old values left further on in the buffer do no harm. Nothing is sent
     * when count is 0.
     */
    private static void sendIdList(int[] ids, int count) {
        if (count > 0) {
            PacketWriter out;
            (out = new PacketWriter()).writeId(2025);
            out.writeInt(GameCanvas.player.attributes);
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                out.writeInt(ids[i]);
            }
            out.send(GameCanvas.connection);
        }
    }

    /**
     * Same 2025 layout as sendIdList with a count of exactly one.
     */
    private static void sendSingleId(int id) {
        PacketWriter out;
        (out = new PacketWriter()).writeId(2025);
        out.writeInt(GameCanvas.player.attributes);
        out.writeShort(1);
        out.writeInt(id);
        out.send(GameCanvas.connection);
    }

    /**
     * Record: int id, unsigned byte flags, short x, short y. A live monster is moved. Otherwise
     * the id is treated as box-tracked and handled by how near the new position is.
     */
    public final void onMove(PacketReader packet) {
        int id = packet.readInt();
        // Masking makes the byte unsigned before the narrowing cast, so a byte of -1 becomes 255,
        // not -1.
        short flags = (short)(packet.readByte() & 0xFF);
        short x = packet.readShort();
        short y = packet.readShort();

        MonsterUnit monster;
        if ((monster = (MonsterUnit)findById(id)) != null) {
            monster.moveTo(x, y, flags);
            return;
        }

        byte distance;
        // Level 1 means the position is now closer than nearLimit. The id is reported even when no
        // box existed for it.
        if ((distance = distanceLevel(x, y)) <= 1) {
            Slot box;
            if ((box = findBoxById(id)) != null) {
                boxes.removeElement(box);
            }
            sendSingleId(id);
        } else {
            Slot box;
            // At levels 2 and 3 only an existing box is moved; an unknown id creates nothing here.
            if ((box = findBoxById(id)) != null) {
                box.payload.set(x, y);
            }
        }
    }

    /**
     * Reads the full player record before spawning, so the packet is fully consumed even when
     * spawn refuses. The trailing skill fields exist only when skillFlag is nonzero and are read
     * only if the unit was found or created; otherwise they stay unread.
     */
    public final void onPlayerInfo(PacketReader packet) {
        int id = packet.readInt();
        String name = packet.readString();
        int maxHp = packet.readInt();
        int hp = packet.readInt();
        byte unitType = packet.readByte();
        byte level = packet.readByte();
        byte rank = packet.readByte();
        byte direction = packet.readByte();
        short posX = packet.readShort();
        short posY = packet.readShort();
        // Masked to 0..255 so fast speeds do not come out negative.
        int speed = packet.readByte() & 0xFF;
        String title = packet.readString();
        byte enemyFlag = packet.readByte();
        byte badgeId = packet.readByte();
        short mountX = packet.readShort();
        short mountY = packet.readShort();
        byte skillFlag = packet.readByte();

        BattleUnit unit;
        // Looks the unit up before spawning. spawn returns null when the zone-5 cap is full, and
        // in that case the whole block is skipped.
        if ((unit = (BattleUnit)findById(id)) != null || (unit = (BattleUnit)spawn(id, 0)) != null) {
            // In record order the first byte is the direction and the second the job (sprite folder).
            unit.reset(name, level, direction, rank, posX, posY, unitType, hp, maxHp, speed);
            unit.enemy = enemyFlag != 0;
            unit.badge = badgeId;
            unit.setLabel2(title);
            // A mountX of 0 is taken as "no mount". Otherwise both coordinates go to mountHorse
            // with direction 0 and -1 for the last two arguments.
            if (mountX != 0) {
                unit.mountHorse((short)0, mountX, mountY, -1, -1);
            }
            // The returned instance is not kept; insertAfter is static and links the unit just
            // after the player in the map's object list.
            GameMap.getInstance();
            GameMap.insertAfter(unit, GameCanvas.player);
            if (skillFlag != 0) {
                // The stream order is skill id, string, byte, byte, byte. skillId is read into a
                // local first because castSkill takes it fourth. The remaining reads happen left
                // to right as Java evaluates the arguments.
                byte skillId = packet.readByte();
                unit.castSkill(packet.readString(), skillFlag, packet.readByte(), skillId, packet.readByte(), packet.readByte(), (byte)0);
            }
        }
    }

    /**
     * Linear scan that returns the first box with a matching index, or null.
     */
    private Slot findBoxById(int id) {
        for (int i = 0; i < boxes.size(); i++) {
            Slot box = (Slot)boxes.elementAt(i);
            if (id == box.index) {
                return box;
            }
        }
        return null;
    }

    /**
     * The player's id short-circuits to GameCanvas.player. Any other id is a linear scan of
     * objects that returns the first match or null.
     */
    public final Element findById(int id) {
        if (id != GameCanvas.player.attributes) {
            for (int i = 0; i < objects.size(); i++) {
                Element element = (Element)objects.elementAt(i);
                if (id == element.attributes) {
                    return element;
                }
            }
            return null;
        } else {
            return GameCanvas.player;
        }
    }

    /**
     * Scans from the end so that the most recently added element wins where hit boxes overlap.
     * Each box is centred on the view x and ends at the view y. For example, width 20, height 30
     * and scale 2 give a box from left-20 to left+20 and from top-60 to top.
     */
    public final Element findAt(int x, int y) {
        for (int i = objects.size() - 1; i >= 0; i--) {
            Element element = (Element)objects.elementAt(i);
            int left = GameMap.getInstance().toViewX(element.position.x.get());
            int top = GameMap.getInstance().toViewY(element.position.y.get());
            if (Util.rectsIntersect(x, y, 0, 0, left - element.width / 2 * GameConfig.scale, top - element.height * GameConfig.scale, element.width * GameConfig.scale, element.height * GameConfig.scale)) {
                return element;
            }
        }
        return null;
    }

    /**
     * The rest of the packet belongs to the target's onCommand. For an unknown id it is left
     * unread.
     */
    public final void onObjectUpdate(PacketReader packet) {
        int id;
        if ((id = packet.readInt()) == GameCanvas.player.attributes) {
            GameCanvas.player.onCommand(packet);
        } else {
            Element element;
            if ((element = findById(id)) != null) {
                element.onCommand(packet);
            }
        }
    }

    /**
     * Record: int id, short effect type, byte mode. Mode 1 then reads an int, mode 2 reads three
     * shorts, and mode 4 reads four shorts. Any other mode reads nothing more.
     */
    public static void onEffect(PacketReader packet) {
        int id = packet.readInt();
        short effectType = packet.readShort();
        byte mode = packet.readByte();

        EffectInfo info = EffectInfo.getInstance((int)effectType);
        // Mode 1 hands off to the canvas's skill-effect player and does not use the EffectInfo
        // looked up above.
        if (mode == 1) {
            int param = packet.readInt();
            GameCanvas.getInstance().playSkillEffect(id, param, 0, (int)effectType, true);
            return;
        }
        if (mode == 2) {
            short x = packet.readShort();
            short y = packet.readShort();
            short z = packet.readShort();

            // When the secondary path is exactly "effect/", nothing is shown, but x, y and z have
            // already been consumed.
            if (!info.secondaryPath.equals("effect/")) {
                // A positive secondaryHeight goes through EffectSpawner with a fourth coordinate
                // of 0. Otherwise a single TimedSprite is built, using secondaryWidth as its
                // animation index.
                if (info.secondaryHeight > 0) {
                    EffectSpawner.spawnEffects(info.secondaryHeight, info.secondaryPath, info.secondaryWidth, x, y, z, 0);
                } else {
                    TimedSprite sprite;
                    (sprite = new TimedSprite(info.secondaryPath, -1, -1)).body.setAnimation(info.secondaryWidth);
                    // Both the sprite body and the element's own position are set to the same x,
                    // y.
                    sprite.body.setPosition((int)x, (int)y);
                    sprite.position.set((int)x, (int)y);
                    GameMap.getInstance();
                    GameMap.insertAfter(sprite, GameCanvas.player);
                }
            }
            return;
        }
        if (mode == 4) {
            short x = packet.readShort();
            short y = packet.readShort();
            short z = packet.readShort();
            short w = packet.readShort();
            // Mode 4 passes the fourth short w on. With secondaryHeight of 0 or less, the four
            // shorts are read and ignored.
            if (info.secondaryHeight > 0) {
                EffectSpawner.spawnEffects(info.secondaryHeight, info.secondaryPath, info.secondaryWidth, x, y, z, w);
            }
        }
    }

    /**
     * Record: int id, int value, shorts x, y and z, and one skipped short. Because findById
     * returns the player for the player's own id, the second test is what keeps the player from
     * being moved here.
     */
    public final void onAction(PacketReader packet) {
        int id = packet.readInt();
        int value = packet.readInt();
        short x = packet.readShort();
        short y = packet.readShort();
        short z = packet.readShort();
        // Skipped field, read only to keep the stream aligned.
        packet.readShort();
        Element element;
        if ((element = findById(id)) != null && id != GameCanvas.player.attributes) {
            element.onMove(value, z, x, y);
        }
    }

    /**
     * Record: target id, source int, one skipped int, short effect, byte mode, then mode-specific
     * fields. In mode 1 the attacker's current position is used, and if the attacker is unknown, x
     * and y stay 0.
     */
    public final void onHitEffect(PacketReader packet) {
        int id = packet.readInt();
        int source = packet.readInt();
        packet.readInt();
        short effect = packet.readShort();
        byte mode = packet.readByte();

        Element element = findById(id);
        int x = 0;
        int y = 0;
        short extra = 0;
        Element sourceElement = null;

        if (mode == 1) {
            // The attacker id is always read in mode 1, even when it is not found, so the stream
            // stays aligned.
            if ((sourceElement = findById(packet.readInt())) != null) {
                x = sourceElement.position.x.get();
                y = sourceElement.position.y.get();
            }
        } else if (mode == 2) {
            x = packet.readShort();
            y = packet.readShort();
            extra = packet.readShort();
        } else if (mode == 4) {
            x = packet.readShort();
            y = packet.readShort();
        }

        EffectInfo info = EffectInfo.getInstance((int)effect);
        // For the local player the hit is applied only when the effect's flag is set. extra is
        // passed only when there is no known attacker.
        if (id == GameCanvas.player.attributes) {
            if (info.flag) {
                if (sourceElement != null) {
                    GameCanvas.player.onHit(source, x, y, (int)effect, sourceElement.attributes, mode, 0);
                } else {
                    GameCanvas.player.onHit(source, x, y, (int)effect, 0, mode, extra);
                }
            }
        } else if (element != null) {
            // Other targets always receive the hit, with attacker id 0 when the source was not
            // resolved.
            int attacker = 0;
            if (sourceElement != null) {
                attacker = sourceElement.attributes;
            }
            element.onHit(source, x, y, (int)effect, attacker, mode, extra);
        }
    }

    /**
     * A known BattleUnit reads the rest of the packet through applyNetPath. For other ids, two
     * bytes are skipped and two unsigned bytes are turned into the centre of a 16-unit cell: (b <<
     * 4) + 8, so 3 gives 56.
     */
    public final void onPlaceObject(PacketReader packet) {
        int id = packet.readInt();
        BattleUnit unit;
        if ((unit = (BattleUnit)findById(id)) != null) {
            unit.applyNetPath(packet);
            return;
        }
        packet.readByte();
        packet.readByte();
        short sx = (short)(((packet.readByte() & 0xFF) << 4) + 8);
        short sy = (short)(((packet.readByte() & 0xFF) << 4) + 8);

        byte distance;
        // Same near and far box handling as onMove, using the computed cell centre.
        if ((distance = distanceLevel(sx, sy)) <= 1) {
            Slot box;
            if ((box = findBoxById(id)) != null) {
                boxes.removeElement(box);
            }
            sendSingleId(id);
        } else {
            Slot box;
            if ((box = findBoxById(id)) != null) {
                box.payload.set(sx, sy);
            }
        }
    }

    /**
     * Forwards value to every full object; boxes and labels are not updated.
     */
    public final void updateAllStatus(int value) {
        for (int i = 0; i < objects.size(); i++) {
            Element element;
            (element = (Element)objects.elementAt(i)).update(value);
        }
    }

    /**
     * The zone of the id chooses the class, and the id itself becomes the entity's id. Zones 6 and
     * 8 have no such constructor, so their attributes and state are set here. extra and entityType
     * are set on the result afterwards.
     */
    private static Element createByType(int type, int extra) {
        int zone = Element.zoneOf(type);
        Element element = null;
        switch (zone) {
        case 1:
            element = new Companion(type, "伙伴");
            break;
        case 2:
            element = new MonsterUnit(type, "怪物");
            break;
        case 3:
            element = new NameFormatter(type, "NPC");
            break;
        case 5:
            element = new BattleUnit(-1, type, "同步玩家");
            break;
        case 6:
            (element = new PetSprite()).attributes = type;
            element.state = 6;
            break;
        case 8:
            (element = new TreasureChest()).attributes = type;
            element.state = 8;
            break;
        default:
            break;
        }
        element.extra = extra;
        element.entityType = zone;
        return element;
    }

    /**
     * Builds and stores a Companion directly, so spawn's zone-5 cap and box cleanup do not apply.
     */
    public final Element addCompanion(int id) {
        Companion companion = new Companion(id, "伙伴");
        objects.addElement(companion);
        return companion;
    }

    /**
     * Appends without checking for duplicates.
     */
    public final void addObject(Element element) {
        objects.addElement(element);
    }

    /**
     * Refuses zone-5 units once GameMap.effectCount has reached maxEntities. For example, a cap of
     * 10 with 10 counted returns null.
     */
    private Element spawn(int type, int extra) {
        int zone;
        if ((zone = Element.zoneOf(type)) == 5 && GameMap.effectCount >= GameCanvas.settings.maxEntities) {
            return null;
        }

        Element element;
        (element = createByType(type, extra)).extra = extra;
        // Only zone 5 counts against the cap, and the count is raised only after creation has
        // succeeded.
        if (zone == 5) {
            GameMap.effectCount++;
        }
        objects.addElement(element);
        Slot box;
        // Now that a full object exists, any box for the same id is dropped so the id is not
        // tracked twice.
        if ((box = findBoxById(type)) != null) {
            boxes.removeElement(box);
        }
        return element;
    }

    /**
     * Applies updateObjects' culling rules to one element, except that chests in state 8 are never
     * removed here. Elements in state 1 are always kept.
     */
    public final void refreshObject(Element element) {
        byte distance = distanceLevel(element.position.x.get(), element.position.y.get());
        if (element.state == 8) return;
        if (element.state != 1) {
            if (distance > 2) {
                removeObject(element);
            } else if (distance > 1) {
                // The box is created before removal so the id stays tracked at its last position.
                // removeObject does not touch boxes.
                getOrCreateBox(element.attributes, element.position.x.get(), element.position.y.get(), element.extra);
                removeObject(element);
            }
        }
    }

    /**
     * Runs two passes. The first culls full objects by distance. The second sorts boxes: far ones
     * are dropped, near ones are built from templates, and the ids of other near boxes go out in
     * one packet.
     */
    public final void updateObjects() {
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            Element element = (Element)enumeration.nextElement();
            byte distance = distanceLevel(element.position.x.get(), element.position.y.get());
            // Chests never become boxes; they stay until they reach level 3.
            if (element.state == 8) {
                if (distance > 2) {
                    removeObject(element);
                }
                continue;
            }
            // Elements in state 1 are exempt from distance culling.
            if (element.state != 1) {
                if (distance > 2) {
                    removeObject(element);
                } else if (distance > 1) {
                    getOrCreateBox(element.attributes, element.position.x.get(), element.position.y.get(), element.extra);
                    removeObject(element);
                }
            }
        }

        int count = 0;
        // Remaining zone-5 slots. For example, maxEntities 10 with effectCount 7 lets at most
        // three zone-5 ids be reported in this call.
        int budget = GameCanvas.settings.maxEntities - GameMap.effectCount;
        Enumeration enumeration1 = boxes.elements();
        // Stops at 100 reported ids; the boxes not yet visited are handled on a later call.
        while (enumeration1.hasMoreElements() && count < expiredIds.length) {
            Slot box = (Slot)enumeration1.nextElement();
            byte distance;
            // Level-3 boxes are forgotten. Level-2 boxes are left as they are.
            if ((distance = distanceLevel(box.payload.x.get(), box.payload.y.get())) > 2) {
                boxes.removeElement(box);
                continue;
            }
            if (distance <= 1) {
                int zone;
                if ((zone = Element.zoneOf(box.index)) == 5) {
                    // Post-decrement compares before decreasing, so a budget of 3 admits exactly
                    // three. A zone-5 box over budget stays in boxes and is tried again on a later
                    // call.
                    if (budget-- > 0) {
                        expiredIds[count++] = box.index;
                        boxes.removeElement(box);
                    }
                    continue;
                }

                // Near boxes outside zone 2 are always reported and dropped.
                if ((zone = Element.zoneOf(box.index)) != 2) {
                    expiredIds[count++] = box.index;
                    boxes.removeElement(box);
                    continue;
                }

                // flags holds the template id stored when the box was created.
                Integer key = new Integer(box.flags);
                if (!templates.containsKey(key)) {
                    expiredIds[count++] = box.index;
                    boxes.removeElement(box);
                    continue;
                }
                // A cached template builds the monster locally with no packet; createFromTemplate
                // removes the box itself.
                createFromTemplate(box.index, (MonsterTemplate)templates.get(key), box.payload.x.get(), box.payload.y.get());
            }
        }
        sendIdList(expiredIds, count);
    }

    /**
     * Uses the same strict test as level 1 in distanceLevel.
     */
    public final boolean isNear(Vec2 pos) {
        int distance;
        if ((distance = GameCanvas.player.position.distanceTo(pos)) < nearLimit) {
            return true;
        }
        return false;
    }

    /**
     * Makes GameMap.objects match what is on screen for both objects and labels, adding each
     * on-screen one after the player and removing off-screen ones. Boxes never enter the map.
     */
    public final void syncVisibility() {
        GameMap map = GameMap.getInstance();
        for (int i = 0; i < objects.size(); i++) {
            Element element = (Element)objects.elementAt(i);
            if (map.isOnScreen(element) && !GameMap.objects.contains(element)) {
                GameMap.insertAfter(element, GameCanvas.player);
            } else if (!map.isOnScreen(element) && GameMap.objects.contains(element)) {
                GameMap.objects.remove(element);
            }
        }

        for (int i = 0; i < labels.size(); i++) {
            Element element = (Element)labels.elementAt(i);
            if (map.isOnScreen(element) && !GameMap.objects.contains(element)) {
                GameMap.insertAfter(element, GameCanvas.player);
            } else if (!map.isOnScreen(element) && GameMap.objects.contains(element)) {
                GameMap.objects.remove(element);
            }
        }
    }

    /**
     * Empties all three lists. templates are kept; clearTemplates clears them separately.
     */
    public final void clearAll() {
        objects.removeAllElements();
        boxes.removeAllElements();
        labels.removeAllElements();
    }

    /**
     * Returns the first label with the id, or null.
     */
    private Element findLabel(int id) {
        int size = labels.size();
        for (int i = 0; i < size; i++) {
            Element element;
            if ((element = (Element)labels.elementAt(i)).attributes == id) {
                return element;
            }
        }
        return null;
    }

    /**
     * Among labels whose timer equals the argument, returns the one nearest the player. The strict
     * comparison keeps the earlier label on ties, and the result is null when none match.
     */
    public final Element findNearest(int timer) {
        int size = labels.size();
        Element nearest = null;
        int bestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            Element candidate;
            if ((candidate = (Element)labels.elementAt(i)).timer == timer
                && candidate.position.distanceTo(GameCanvas.player.position) < bestDistance) {
                nearest = candidate;
                bestDistance = candidate.position.distanceTo(GameCanvas.player.position);
            }
        }
        return nearest;
    }

    /**
     * Forwards the state byte to the target's onTick. The player is checked first.
     */
    public final void onStateChange(PacketReader packet) {
        int id = packet.readInt();
        byte state = packet.readByte();
        if (id == GameCanvas.player.attributes) {
            GameCanvas.player.onTick(state);
        } else {
            Element element;
            if ((element = findById(id)) != null) {
                element.onTick(state);
            }
        }
    }

    /**
     * Consumes an id and one more int so the stream stays aligned.
     */
    public final void onLookup(PacketReader packet) {
        int id = packet.readInt();
        packet.readInt();
        findById(id);
    }

    /**
     * Until onSpawnList refills the cache, near zone-2 ids are reported instead of being built
     * locally.
     */
    public final void clearTemplates() {
        templates.clear();
    }

    /**
     * Batch spawn or refresh. Each entry's layout depends on the zone of its id, and an id of any
     * other zone ends field parsing for the rest of the packet. A null spawn skips only that entry
     * with continue, but its fields are read first to keep the stream aligned. For zone 5, the
     * trailing skill fields of a skipped entry are read just before the continue.
     */
    public final void onSpawnList(PacketReader packet) {
        // Signed count; a negative value runs no iterations.
        short count = packet.readShort();
        for (int i = 0; i < count; i++) {
            int id;
            if (Element.zoneOf(id = packet.readInt()) == 5) {
                String name = packet.readString();
                String title = packet.readString();
                int cost;
                String subLabel;
                // A nonzero cost means a sub-label string follows. Otherwise the sub-label is
                // empty.
                if ((cost = packet.readInt()) != 0) {
                    subLabel = packet.readString();
                } else {
                    subLabel = "";
                }
                int maxHp = packet.readInt();
                int hp = packet.readInt();
                byte unitType = packet.readByte();
                byte level = packet.readByte();
                byte rank = packet.readByte();
                byte direction = packet.readByte();
                // Skipped byte kept for alignment.
                packet.readByte();
                int speed = packet.readByte() & 0xFF;
                byte enemyFlag = packet.readByte();
                byte badgeId = packet.readByte();
                short posX = packet.readShort();
                short posY = packet.readShort();
                short mountX = packet.readShort();
                short mountY = packet.readShort();
                byte skillFlag = packet.readByte();
                BattleUnit unit;
                // An existing unit is reused and reset overwrites its fields.
                if ((unit = (BattleUnit)findById(id)) == null) {
                    if ((unit = (BattleUnit)spawn(id, 0)) == null) {
                        if (skillFlag != 0) {
                            packet.readByte();
                            packet.readString();
                            packet.readByte();
                            packet.readByte();
                            packet.readByte();
                        }
                        continue;
                    }
                }

                // In record order the first byte is the direction and the second the job (sprite folder).
                unit.reset(name, level, direction, rank, posX, posY, unitType, hp, maxHp, speed);
                unit.cost = cost;
                unit.subLabel = subLabel;
                unit.enemy = enemyFlag != 0;
                unit.setLabel2(title);
                unit.badge = badgeId;
                if (mountX != 0) {
                    unit.mountHorse((short)0, mountX, mountY, -1, -1);
                }
                // An hp of 0 sets actionState 3 and refreshes the animation after the unit is in
                // the map.
                if (hp == 0) {
                    unit.actionState = 3;
                    GameMap.getInstance();
                    GameMap.insertAfter(unit, GameCanvas.player);
                    unit.updateAnimation();
                } else {
                    GameMap.getInstance();
                    GameMap.insertAfter(unit, GameCanvas.player);
                }
                // Same skill-field order as in onPlayerInfo.
                if (skillFlag != 0) {
                    byte skillId = packet.readByte();
                    unit.castSkill(packet.readString(), skillFlag, packet.readByte(), skillId, packet.readByte(), packet.readByte(), (byte)0);
                }
            } else if (Element.zoneOf(id) == 2) {
                String name = packet.readString();
                int hp = packet.readInt();
                int mp = packet.readInt();
                byte type = packet.readByte();
                byte element = packet.readByte();
                short level = packet.readShort();
                short power = packet.readShort();
                packet.readInt();
                short posX = packet.readShort();
                short posY = packet.readShort();
                short templateId = packet.readShort();
                // The cache keeps the first record per template id. Later records for the same id
                // update the unit but not the cache.
                Integer key = new Integer(templateId);
                if (!templates.containsKey(key)) {
                    MonsterTemplate record;
                    (record = new MonsterTemplate()).name = name;
                    // The hp value is stored in the template's id field, where createFromTemplate
                    // reads it back.
                    record.id = hp;
                    record.type = type;
                    record.element = element;
                    record.level = level;
                    record.power = power;
                    record.templateId = templateId;
                    templates.put(key, record);
                }
                MonsterUnit monster;
                if ((monster = (MonsterUnit)findById(id)) == null) {
                    // The template id goes in as extra, so a box made later from this monster
                    // carries it as flags.
                    if ((monster = (MonsterUnit)spawn(id, templateId)) == null) {
                        continue;
                    }
                    monster.position.set(posX, posY);
                }

                monster.init(name, level, power, type, posX, posY);
                monster.hp = hp;
                monster.element = element;
                monster.mp = mp;
                GameMap.getInstance();
                GameMap.insertAfter(monster, GameCanvas.player);
            } else if (Element.zoneOf(id) == 3) {
                String name = packet.readString();
                int hp = packet.readInt();
                int mp = packet.readInt();
                byte type = packet.readByte();
                byte element = packet.readByte();
                short level = packet.readShort();
                short power = packet.readShort();
                byte flag = packet.readByte();
                byte dir = packet.readByte();
                short posX = packet.readShort();
                short posY = packet.readShort();
                NameFormatter npc;
                if ((npc = (NameFormatter)findById(id)) == null) {
                    if ((npc = (NameFormatter)spawn(id, 0)) == null) {
                        continue;
                    }
                    npc.position.set(posX, posY);
                }

                // After load, hp, level and maxHp are set from the record's hp, element and mp
                // fields.
                npc.load(name, level, power, (int)type, posX, posY, flag);
                npc.hp = hp;
                npc.level = element;
                npc.maxHp = mp;
                npc.setLayer((int)dir);
                GameMap.getInstance();
                GameMap.insertAfter(npc, GameCanvas.player);
            } else if (Element.zoneOf(id) == 6) {
                String name = packet.readString();
                short level = packet.readShort();
                byte type = packet.readByte();
                int value = packet.readInt();
                short posX = packet.readShort();
                short posY = packet.readShort();
                PetSprite pet;
                if ((pet = (PetSprite)findById(id)) == null) {
                    if ((pet = (PetSprite)spawn(id, 0)) == null) {
                        continue;
                    }
                    pet.position.set(posX, posY);
                }

                pet.init(name, (int)level, (int)posX, (int)posY, type == 0, value);
                GameMap.getInstance();
                GameMap.insertAfter(pet, GameCanvas.player);
            }
        }
    }

    /**
     * Stores the raw byte in flags with no further action.
     */
    public final void onSetState(PacketReader packet) {
        int id = packet.readInt();
        byte state = packet.readByte();
        Element element;
        if ((element = findById(id)) != null) {
            element.flags = state;
        }
    }

    /**
     * Each entry is an int id, short x and short y, with a short template id added for zone 2.
     * Chests in zone 8 are built at once at any distance. For other zones only unknown ids are
     * handled, and known ids are skipped.
     */
    public final void onSync(PacketReader packet) {
        short count = packet.readShort();
        PacketReader packet2 = packet;
        EntityManager self = this;
        int removedCount = 0;
        int budget = GameCanvas.settings.maxEntities - GameMap.effectCount;
        // At most 100 entries are read. With count 150, the last 50 stay unread in the packet.
        int min = Math.min(self.removedIds.length, count);
        for (int i = 0; i < min; i++) {
            int id = packet2.readInt();
            short x = packet2.readShort();
            short y = packet2.readShort();
            int type = Element.zoneOf(id);
            short templateId = 0;
            if (type == 2) {
                templateId = packet2.readShort();
            }
            if (type != 8) {
                Element element;
                if ((element = self.findById(id)) == null) {
                    byte distance;
                    // Near unknown ids are built from a cached template, or else reported; zone-5
                    // ids are reported only while budget remains.
                    if ((distance = self.distanceLevel(x, y)) <= 1) {
                        if (type == 2) {
                            Integer key = new Integer(templateId);
                            if (self.templates.containsKey(key)) {
                                self.createFromTemplate(id, (MonsterTemplate)self.templates.get(key), x, y);
                            } else if (type != 5 || budget-- > 0) {
                                self.removedIds[removedCount++] = id;
                            }
                        } else if (type == 5) {
                            if (budget-- > 0) {
                                self.removedIds[removedCount++] = id;
                            }
                        } else {
                            self.removedIds[removedCount++] = id;
                        }
                    } else if (type != 1) {
                        // templateId is 0 for zones other than 2.
                        self.getOrCreateBox(id, x, y, (int)templateId);
                    }
                }
            } else {
                short chestY = y;
                short chestX = x;
                int chestId = id;
                EntityManager manager = self;
                TreasureChest chest;
                if ((chest = (TreasureChest)self.findById(chestId)) == null) {
                    if ((chest = (TreasureChest)manager.spawn(chestId, 0)) == null) {
                        continue;
                    }
                    chest.position.set(chestX, chestY);
                }
                // Known chests are re-initialised with a new looping sprite on every sync as well.
                chest.init("宝箱", AnimationSprite.createLooping("item/baoxiang", -1, -1), (int)chestX, (int)chestY);
                GameMap.getInstance();
                GameMap.insertAfter(chest, GameCanvas.player);
            }
        }
        // All collected ids go out in one packet, or none when the count is 0.
        sendIdList(self.removedIds, removedCount);
    }

    /**
     * Tears down an element. Synced units in state 5 or 0 drop their skill effect first. The
     * shared body sprite is released only if no other map object still uses the same sprite name.
     * Removal order: scan, release, then drop from objects and the map.
     */
    public final void removeObject(Element element) {
        // null is ignored.
        if (element == null) return;
        // States 5 and 0 are treated as BattleUnit here.
        if (element.state == 5 || element.state == 0) {
            BattleUnit unit;
            (unit = (BattleUnit)element).clearSkillEffect();
        }

        // Release the shared body sprite only if no other object on the map still uses it
        Element current = (Element)GameMap.objects.first();
        int found = 0;
        // Walks the map's linked list through next. The element itself is excluded by identity.
        for (; current != null; current = (Element)current.next) {
            if ((current != element && current.body != null && element.body != null && current.body.sprite.name.equals(element.body.sprite.name)? 1 : 0) != 0) {
                found = 1;
                break;
            }
        }

        // An element with no body releases nothing.
        if (found == 0 && element.body != null) {
            Sprite.release(element.body.sprite.name);
        }
        objects.removeElement(element);
        GameMap.getInstance();
        GameMap.removeObject(element);
    }

    /**
     * Builds a state-7 marker whose sprite is set to animation 6. The text is split at '(':
     * parts[0] becomes subtitle, and a second part gets its '(' put back to become label. For
     * example, parts {"Gate", "12,5)"} give subtitle "Gate" and label "(12,5)".
     */
    public final void addLabel(int id, int timer, int x, int y, String text) {
        Element label;
        (label = new Element()).attributes = id;
        label.state = 7;

        AnimationSprite anim = AnimationSprite.createLooping(GameConfig.effectPath, -1, -1);
        label.init("", anim, x, y);

        String[] parts = Util.splitString(text, '(');
        label.subtitle = parts[0];
        if (parts.length > 1) {
            parts[1] = new StringBuffer().append("(").append(parts[1]).toString();
            label.label = parts[1];
        } else {
            // Text with no second part gets an empty label.
            label.label = "";
        }
        label.timer = (short)timer;
        anim.setAnimation(6);
        labels.addElement(label);
    }

    /**
     * Reuses an existing box for the id or appends a new one, then overwrites its flags, position
     * and tag. Zone-5 boxes are refused (null) once the box count reaches maxEntities.
     */
    private Slot getOrCreateBox(int id, int x, int y, int flags) {
        int zone;
        if ((zone = Element.zoneOf(id)) == 5 && boxes.size() >= GameCanvas.settings.maxEntities) {
            return null;
        }

        Slot box;
        if ((box = findBoxById(id)) == null) {
            box = new Slot(id);
            boxes.addElement(box);
            WarningLog.warnIf(Element.zoneOf(id) != 8, "不可为宝箱建立简要对象！！！！！！！！！！！！！！！！");
        }
        box.flags = flags;
        box.payload.set(x, y);
        // tag caches the zone so drawAll can pick a style without an Element.
        box.tag = Element.zoneOf(id);
        return box;
    }

    /**
     * kind 0 adds, 1 removes, and 2 replaces; other kinds do nothing. Removing an unknown id
     * passes null to removeElement, which removes nothing. kind 0 with an id already present adds
     * a second label, and findLabel then finds the first.
     */
    public final void applyLabelChange(byte kind, int id, int timer, short x, short y, String text) {
        switch (kind) {
        case 0:
            addLabel(id, timer, (int)x, (int)y, text);
            break;
        case 1:
            Element label = findLabel(id);
            labels.removeElement(label);
            break;
        case 2:
            label = findLabel(id);
            labels.removeElement(label);
            addLabel(id, timer, (int)x, (int)y, text);
            break;
        }
    }

    /**
     * Draws in the order objects, boxes, labels, so later marks overwrite earlier pixels. Objects
     * and labels use their state as the type, and boxes use their zone tag.
     */
    public final void drawAll(PixelCanvas canvas, int cellW, int cellH, int offsetX, int offsetY) {
        for (int i = 0; i < objects.size(); i++) {
            Element element = (Element)objects.elementAt(i);
            drawObject(element, canvas, element.state, element.position, cellW, cellH, offsetX, offsetY, element.attributes);
        }

        for (int i = 0; i < boxes.size(); i++) {
            Slot box = (Slot)boxes.elementAt(i);
            drawObject(box, canvas, box.tag, box.payload, cellW, cellH, offsetX, offsetY, box.index);
        }

        for (int i = 0; i < labels.size(); i++) {
            Element element = (Element)labels.elementAt(i);
            drawObject(element, canvas, element.state, element.position, cellW, cellH, offsetX, offsetY, 0);
        }
    }

    /**
     * Type 3 targets that are a NameFormatter with a nonzero direction get a HUD module: direction
     * 1 gives frame 12, 2 gives 10, 3 gives 11, and any other gives 9. Everything else becomes a
     * coloured 4x4 square.
     */
    private void drawObject(Object target, PixelCanvas canvas, int type, Vec2 pos, int cellW, int cellH, int offsetX, int offsetY, int id) {
        switch (type) {
        case 3: {
            int kind = 0;
            if (target instanceof NameFormatter) {
                kind = ((NameFormatter)target).getDirection();
            }

            // Copy first so that placeMarker's adjustment does not move the entity.
            scratchPos.setFrom(pos);
            if (kind != 0) {
                int frame = kind == 1 ? 12 : (kind == 2 ? 10 : kind == 3 ? 11 : 9);
                GameMap.getInstance().placeMarker(scratchPos, 4, 8);
                GameCanvas.getInstance().hudSprite.drawModuleTo(canvas, frame,
                    scratchPos.x.get() / cellW - 2 + offsetX,
                    scratchPos.y.get() / cellH - 4 + offsetY, 255);
                return;
            }

            int color;
            int row;
            // Centres the 4x4 square. For example, x 320 with cellW 16 gives 20-2+offsetX,
            // covering columns 18 to 21 before the offset.
            int x = pos.x.get() / cellW - 2 + offsetX;
            int y = pos.y.get() / cellH - 2 + offsetY;
            // Type 3 squares take their colour with id 0; the default branch passes the real id.
            color = Element.textColorOf(type, 0);
            for (row = 0; row < 4; row++) {
                canvas.setPixel(x, y + row, color);
                canvas.setPixel(x + 1, y + row, color);
                canvas.setPixel(x + 2, y + row, color);
                canvas.setPixel(x + 3, y + row, color);
            }
            return;
        }
        // Labels draw module 13 with an 8x8 marker, offset by 4 to centre it.
        case 7:
            scratchPos.setFrom(pos);
            GameMap.getInstance().placeMarker(scratchPos, 8, 8);
            GameCanvas.getInstance().hudSprite.drawModuleTo(canvas, 13,
                scratchPos.x.get() / cellW - 4 + offsetX,
                scratchPos.y.get() / cellH - 4 + offsetY, 255);
            return;
        default: {
            int x = pos.x.get() / cellW - 2 + offsetX;
            int y = pos.y.get() / cellH - 2 + offsetY;
            int color = Element.textColorOf(type, id);
            for (int row = 0; row < 4; row++) {
                canvas.setPixel(x, y + row, color);
                canvas.setPixel(x + 1, y + row, color);
                canvas.setPixel(x + 2, y + row, color);
                canvas.setPixel(x + 3, y + row, color);
            }
            return;
        }
        }
    }

    /**
     * Record: int id, byte direction, byte value. changeAppearance takes value first and direction
     * second. Only the player's change notifies the UI screens.
     */
    public final void onFaceDir(PacketReader packet) {
        int id = packet.readInt();
        byte dir;
        // The direction is also stored in PetEquipScreen.petModelId on every packet, for any id.
        PetEquipScreen.petModelId = dir = packet.readByte();
        byte value = packet.readByte();
        if (id == GameCanvas.player.attributes) {
            GameCanvas.player.changeAppearance(value, dir);
            UiManager.getInstance().notifyScreens(GameCanvas.player);
        } else {
            BattleUnit unit;
            if ((unit = (BattleUnit)findById(id)) != null) {
                unit.changeAppearance(value, dir);
            }
        }
    }

    /**
     * The second byte is masked to 0..255. Player changes also notify the UI screens.
     */
    public final void onStatus(PacketReader packet) {
        int id = packet.readInt();
        byte state = packet.readByte();
        int level = packet.readByte() & 0xFF;
        if (id == GameCanvas.player.attributes) {
            GameCanvas.player.changeAppearance(state, level);
            UiManager.getInstance().notifyScreens(GameCanvas.player);
        } else {
            BattleUnit unit;
            if ((unit = (BattleUnit)findById(id)) != null) {
                unit.changeAppearance(state, level);
            }
        }
    }

    /**
     * Matches pets whose level field equals id. The state check comes first so the cast only
     * happens for state 6.
     */
    public final void setActive(int id, boolean active) {
        for (int i = 0; i < objects.size(); i++) {
            Element element;
            PetSprite pet;
            if ((element = (Element)objects.elementAt(i)).state == 6
                && (pet = (PetSprite)element).level == id) {
                pet.visible2 = active;
            }
        }
    }

    /**
     * The flag byte is read only when the unit exists; otherwise it is left in the packet.
     */
    public final void onSetVisible(PacketReader packet) {
        BattleUnit unit;
        if ((unit = (BattleUnit)findById(packet.readInt())) != null) {
            unit.enemy = packet.readByte() != 0;
        }
    }

    /**
     * Passes the int to onTouch for any known element.
     */
    public final void onSetLevel(PacketReader packet) {
        int id = packet.readInt();
        int level = packet.readInt();
        Element element;
        if ((element = findById(id)) != null) {
            element.onTouch(level);
        }
    }

    /**
     * The lookup uses the player's own id, so it resolves to the player. The read id goes to
     * onTouch and the string is shown through showError.
     */
    public final void onSelfName(PacketReader packet) {
        int id = packet.readInt();
        String targetName = packet.readString();
        Element element;
        if ((element = findById(GameCanvas.player.attributes)) != null) {
            element.onTouch(id);
            UiManager.showError(targetName);
        }
    }

    /**
     * The byte is stored as the unit's badge.
     */
    public final void onSetMode(PacketReader packet) {
        int id = packet.readInt();
        byte mode = packet.readByte();
        BattleUnit unit;
        if ((unit = (BattleUnit)findById(id)) != null) {
            unit.badge = mode;
        }
    }

    /**
     * Reads one byte straight into the player's badge.
     */
    public static void onSetSelfMode(PacketReader packet) {
        GameCanvas.player.badge = packet.readByte();
    }

    /**
     * For example, a distance of 40000 is not below 35584 but is below 51456, so it is level 2.
     */
    private byte distanceLevel(int x, int y) {
        int distance;
        int level;
        if ((distance = GameCanvas.player.position.distanceTo(x, y)) < nearLimit) {
            level = 1;
        } else if (distance < farLimit) {
            level = 2;
        } else {
            level = 3;
        }
        return (byte)level;
    }

    /**
     * Record: int id, byte direction, shorts x and y. Ids that are not found are ignored.
     */
    public final void onMoveTo(PacketReader packet) {
        int id = packet.readInt();
        byte dir = packet.readByte();
        short x = packet.readShort();
        short y = packet.readShort();
        BattleUnit unit;
        if ((unit = (BattleUnit)findById(id)) != null) {
            unit.moveTo(dir, x, y);
        }
    }
    
    /**
     * Returns the object closest to pos. Ties keep the earlier index, and the result is null when
     * objects is empty.
     */
    final Element nearestObject(Vec2 pos) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < objects.size(); i++) {
            Element element;
            int dist;
            if ((dist = (element = (Element)objects.elementAt(i)).position.distanceTo(pos)) < bestDistance) {
                bestDistance = dist;
                best = i;
            }
        }
        if (best != -1) {
            return (Element)objects.elementAt(best);
        }
        return null;
    }

    /**
     * targetName must not be null. The player's label is checked first, then objects in order,
     * using exact string equality.
     */
    public final Element findByName(String targetName) {
        if (!targetName.equals(((PlayerInfo)GameCanvas.player).label)) {
            for (int i = 0; i < objects.size(); i++) {
                Element element = (Element)objects.elementAt(i);
                if (targetName.equals(element.label)) {
                    return element;
                }
            }
            return null;
        } else {
            return GameCanvas.player;
        }
    }

    /**
     * Record: int id, unsigned byte direction, shorts x and y, and two ints. The same mountHorse
     * call serves the player and other units.
     */
    public final void onUpdatePos(PacketReader packet) {
        int id = packet.readInt();
        short dir = (short)(packet.readByte() & 0xFF);
        short x = packet.readShort();
        short y = packet.readShort();
        int value1 = packet.readInt();
        int value2 = packet.readInt();
        if (id == GameCanvas.player.attributes) {
            GameCanvas.player.mountHorse(dir, x, y, value1, value2);
        } else {
            BattleUnit unit;
            if ((unit = (BattleUnit)findById(id)) != null) {
                unit.mountHorse(dir, x, y, value1, value2);
            }
        }
    }

    /**
     * The unsigned byte goes to dismount.
     */
    public final void onSetSize(PacketReader packet) {
        int id = packet.readInt();
        short s = (short)(packet.readByte() & 0xFF);
        BattleUnit unit;
        if ((unit = (BattleUnit)findById(id)) != null) {
            unit.dismount(s);
        }
    }

    /**
     * A nonzero flag means skill fields follow, and they are read only for a known unit. A zero
     * flag clears the unit's current skill effect.
     */
    public final void onEquip(PacketReader packet) {
        int id = packet.readInt();
        byte mode = packet.readByte();
        byte flag = packet.readByte();
        BattleUnit unit = (BattleUnit)findById(id);
        int hasSkill = flag != 0? 1 : 0;
        if (unit != null) {
            if (hasSkill != 0) {
                byte skillId = packet.readByte();
                unit.castSkill(packet.readString(), flag, packet.readByte(), skillId, packet.readByte(), packet.readByte(), mode);
            } else {
                unit.clearSkillEffect();
            }
        }
    }

    /**
     * Builds a zone-2 monster from a cached template with no packet, bypassing spawn. It goes into
     * objects and the map, and any box for the id is removed.
     */
    private Element createFromTemplate(int type, MonsterTemplate record, int x, int y) {
        MonsterUnit monster = (MonsterUnit)createByType(type, (int)record.templateId);
        objects.addElement(monster);
        monster.init(record.name, (int)record.level, (int)record.power, record.type, x, y);
        monster.hp = record.id;
        monster.element = record.element;
        monster.mp = record.id;
        GameMap.getInstance();
        GameMap.insertAfter(monster, GameCanvas.player);
        Slot box;
        if ((box = findBoxById(type)) != null) {
            boxes.removeElement(box);
        }
        return monster;
    }
}
