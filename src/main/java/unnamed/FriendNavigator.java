/*
 * Single shared instance that walks the player toward a target map. moveTo turns cell coordinates
 * into world coordinates by multiplying by 16. On another map, it uses ids from pathIds (searched
 * from the end) to find an entity to walk to next. If none is found, it sends 2053 and waits for
 * 2054, which handlePacket turns into a new pathIds before calling moveTo again. state is 1 while
 * walking, and reset clears the path. navigateTo only shows a route marker, taken from an item
 * template's coordinates.
 */
package unnamed;

import java.util.Vector;

import ixvobex.GameCanvas;
import ixvobex.UiManager;

public final class FriendNavigator extends Scene {

	private static FriendNavigator instance;
	/**
	 * Ids from reply 2054, stored as decimal strings; moveTo parses one and removes it once an
	 * entity for it is found.
	 */
	private Vector pathIds = new Vector();
	/**
	 * World position to walk to once on the target map; it is set only when both cell values are
	 * nonzero.
	 */
	private Vec2 pathTarget = new Vec2();
	public int targetMapId;
	public int mapId = 0;
	public boolean isAltTarget = false;
	public int state = 0;

	public static FriendNavigator getInstance() {
		if (instance == null) {
			instance = new FriendNavigator();
		}
		return instance;
	}

	public final void navigateTo(int id, boolean useAlt) {
		this.mapId = id;
		this.isAltTarget = useAlt;
		ItemTemplate template;
		if ((template = GameCanvas.getInstance().findExItem(id)) != null) {
			// useAlt chooses defense, otherwise weight, as the template's map id. Matching the
			// current map uses the template's own cell pair multiplied by 16.
			if ((useAlt ? template.defense : template.weight) == GameCanvas.getInstance().mapId) {
				if (useAlt) {
					GameCanvas.player.showRoute(new Vec2(template.quality << 4, template.durability << 4));
				} else {
					GameCanvas.player.showRoute(new Vec2(template.maxStack << 4, template.rarity << 4));
				}
			} else {
				int count = EntityManager.getInstance().labels.size();

				for (int index = 0; index < count; ++index) {
					Element element;
					// On another map, every label whose timer equals that map id gets a showRoute
					// call at its position.
					if ((element = (Element) EntityManager.getInstance().labels.elementAt(index)) != null
							&& element.timer == (useAlt ? template.defense : template.weight)) {
						GameCanvas.player.showRoute(
								new Vec2(element.position.x.toInt(), element.position.y.toInt()));
					}
				}
			}
		} else {
			GameCanvas.player.hidePath();
		}

	}

	/**
	 * The path data, walking state and player path are cleared only while state is 1; otherwise
	 * only targetMapId is reset.
	 */
	public final void reset() {
		if (this.state == 1) {
			this.state = 0;
			this.pathIds.removeAllElements();
			this.pathTarget.set(0, 0);
			this.targetMapId = 0;
			GameCanvas.player.clearPath();
			GameCanvas.player.setState(1);
		} else {
			this.targetMapId = 0;
		}

	}

	public final void stop() {
		reset();
	}

	public final int getState() {
		return this.state;
	}

	public final boolean handlePacket(PacketReader reader) {
		switch (reader.getCommand()) {
		case 2054:
			this.pathIds.removeAllElements();
			// The count is a signed byte, so a value above 127 reads as negative; nothing is read
			// and the error is shown.
			byte count = reader.readByte();

			for (int index = 0; index < count; ++index) {
				int id = reader.readInt();
				this.pathIds.addElement(id + "");
			}

			if (count > 0) {
				// Passing cells 0,0 keeps the stored pathTarget and targetMapId unchanged for the
				// next step.
				this.moveTo(this.targetMapId, 0, 0);
			} else {
				UiManager.showError("无法达到目的地.");
			}

			return true;
		default:
			return false;
		}
	}

	public final void moveTo(int targetId, int cellX, int cellY) {
		if (targetId <= 0) {
			return;
		}

		// cell coordinates are converted to world coordinates (16 units per cell)
		GameMap.getInstance();
		int worldX = cellX << 4;
		GameMap.getInstance();
		int worldY = cellY << 4;
		// Cells 3,5 become world 48,80. A zero in either cell skips storing the target.
		if (cellX != 0 && cellY != 0) {
			this.pathTarget.set(worldX, worldY);
			this.targetMapId = targetId;
		}

		if (targetId != GameCanvas.getInstance().mapId) {
			boolean found = false;
			int size = this.pathIds.size();

			for (int index = size - 1; index >= 0; --index) {
				String idText = (String) this.pathIds.elementAt(index);
				Element element;
				if ((element = EntityManager.getInstance().findNearest(Integer.parseInt(idText))) != null) {
					worldX = element.position.x.toInt();
					worldY = element.position.y.toInt();
					this.pathIds.removeElementAt(index);
					found = true;
					break;
				}
			}

			if (!found && targetId > 0) {
				PacketWriter packet;
				(packet = new PacketWriter()).writeId(2053);
				packet.writeInt(GameCanvas.player.attributes);
				packet.writeInt(targetId);
				packet.send(GameCanvas.connection);
				UiManager.getInstance();
				UiManager.showMessages("", new short[] { 2054 });
				return;
			}
		}

		// Zero world coordinates mean no new point was given; the stored pathTarget is used and
		// then cleared.
		if (worldX == 0 && worldY == 0) {
			GameCanvas.player.autoWalkTo(this.pathTarget);
			this.pathTarget.set(0, 0);
			this.targetMapId = 0;
		} else {
			GameCanvas.player.autoWalkTo(new Vec2(worldX, worldY));
		}

		this.state = 1;
	}
}
