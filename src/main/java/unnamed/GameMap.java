/*
 * Holds one tile map and the objects placed on it, and decides what is drawn each frame. loadMap
 * reads the tile grid, then the objects, then the tile sheets, then hands the tiles to a
 * TileMapView. Each object is filed into a fixed grid of 16 cells, 8 across and 2 down. centerOn
 * moves the camera, rebuilds the draw lists from the cells it overlaps, and updates the minimap
 * scroll. paint, updateObjects and the static list helpers share the static objects list, which is
 * kept ordered by bottom Y. Tiles are 16 pixels square, and element positions are fixed point with
 * 8 fractional bits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap
{
	public static short mapWidth;
	public static short mapHeight;
	public int cameraX;
	public int cameraY;
	public int scrollX = 0;
	public int scrollY = 0;

	private static byte[] tileIds;
	private static byte[] tileFlags;
	public static SpriteList objects = new SpriteList();
	public SpriteList visibleObjects = new SpriteList();
	private Sprite[] tileImages = new Sprite[2];
	public TileMapView renderer;
	public boolean loaded;
	private static GameMap instance;
	/**
	 * Grid cells of objects, indexed row * cellsPerRow + col. readObjects rebuilds this array on
	 * every load.
	 */
	public static Vector[] cells = null;
	/**
	 * Cell size in pixels. For example, a map 40 tiles wide is 640 pixels across, so each cell is
	 * 640 / 8 = 80 pixels wide.
	 */
	public static int cellWidth;
	public static int cellHeight;
	public static int cellsPerRow = 8;
	private static int cellsPerColumn = 2;
	public int zoom = -1;
	public Sprite minimap = null;
	public boolean showOverlays = true;
	public boolean cellsReady = false;
	private static int drawnCount = 0;
	public static int effectCount = 0;
	private Vector overlays = new Vector();
	private Vector layerOneObjects = new Vector();
	private Vector layerTwoObjects = new Vector();
	private int reserved1 = 0;
	private int reserved2 = 0;
	private int minimapWidth = 0;
	private int minimapHeight = 0;

	public static GameMap getInstance()
	{
		if(instance == null)
		{
			instance = new GameMap();
		}
		return instance;
	}

	public GameMap()
	{
		renderer = new TileMapView();
	}

	/**
	 * Empties the object lists and drops every cell Vector. The cells array itself stays, holding
	 * nulls, until readObjects replaces it.
	 */
	public final void reset()
	{
		objects.clear();
		overlays.removeAllElements();
		visibleObjects.clear();
		objects.clear();
		
		if(cells != null)
		{
			int length = cells.length;

			for(int i = 0; i < length; ++i)
			{
				if(cells[i] != null)
				{
					cells[i].removeAllElements();
					cells[i] = null;
				}
			}
		}

		ResourceCache.clearSession();
		System.gc();
	}

	/**
	 * Both tile arrays are sized mapWidth * mapHeight and indexed row * mapWidth + col. If an
	 * IOException occurs, the rest of the arrays stay zero, and the cell size is still computed
	 * from the dimensions already read.
	 */
	private int readTileData(DataInputStream stream)
	{
		cellsReady = false;

		try
		{
			mapWidth = stream.readShort();
			mapHeight = stream.readShort();
			stream.readByte();
			stream.readByte();
			tileIds = null;
			tileIds = new byte[mapHeight * mapWidth];
			tileFlags = null;
			tileFlags = new byte[mapHeight * mapWidth];

			for(int row = 0; row < mapHeight; ++row)
			{
				for(int col = 0; col < mapWidth; ++col)
				{
					// low byte is the tile id, high byte holds the tile flags
					short tile = stream.readShort();
					tileIds[row * mapWidth + col] = (byte)tile;
					tileFlags[row * mapWidth + col] = (byte)(tile >> 8);
				}
			}
		}
		catch(IOException e)
		{
			IOException failure = e;
			e.printStackTrace();
		}

		cellWidth = (mapWidth << 4) / cellsPerRow;
		cellHeight = (mapHeight << 4) / cellsPerColumn;
		return mapWidth * mapHeight;
	}

	/**
	 * Each object record holds a label, an attribute byte and a position. Bit 0 of the attribute
	 * byte selects a looping animation. Bits 1 to 3 pass through Util.remapIndex to give
	 * drawFlags. Any exception is printed, and cellsReady stays false.
	 */
	private boolean readObjects(DataInputStream stream)
	{
		try
		{
			cells = null;
			cells = new Vector[16];

			for(int i = 0; i < cells.length; ++i)
			{
				cells[i] = new Vector();
			}

			short count = stream.readShort();

			for(int index = 0; index < count; ++index)
			{
				Element element;
				(element = new Element()).label = stream.readUTF();
				element.attributes = stream.readByte();
				element.drawFlags = Util.remapIndex(element.attributes >> 1 & 7);
				short x = stream.readShort();
				short y = stream.readShort();
				element.state = 4;

				if((element.attributes & 1) != 0)
				{
					AnimationSprite animation = AnimationSprite.createLooping("map/" + element.label, x, y);
					element.init(element.label, animation, x, y);
				}
				else
				{
					String label = element.label;
					String folder = "common";
					int separator = 0;

					// A label with an underscore takes its image folder from the text before it,
					// so "tree_01" loads from map/images/tree/tree_01. Labels without one use
					// "common".
					if((separator = label.indexOf("_")) != -1)
					{
						label = label.substring(0, separator);
						folder = label;
					}

					String path = "map/images/" + folder + "/" + element.label;
					(element.position).set(x, y);
					element.sprite = SpriteImage.acquireIcon(path);
					element.width = (element.sprite).width;
					element.height = (element.sprite).height;
				}

				element.marker = index;
				// The bounding box hangs above the position and is centred on x; it is then
				// clamped into the map's pixel area before it is mapped to cells.
				int top = element.position.y.toInt() - element.height;
				int left = element.position.x.toInt() - element.width / 2;
				int right = element.position.x.toInt() + element.width / 2;
				int bottom = element.position.y.toInt();

				if(top <= 0)
				{
					top = 0;
				}

				if(left <= 0)
				{
					left = 0;
				}

				if(top <= 0)
				{
					top = 0;
				}

				if(left <= 0)
				{
					left = 0;
				}

				if(top >= mapHeight << 4)
				{
					top = (mapHeight << 4) - 1;
				}

				if(left >= mapWidth << 4)
				{
					left = (mapWidth << 4) - 1;
				}

				if(bottom >= mapHeight << 4)
				{
					bottom = (mapHeight << 4) - 1;
				}

				if(right >= mapWidth << 4)
				{
					right = (mapWidth << 4) - 1;
				}

				// register the object in every grid cell its bounds touch
				int topRow = top / cellHeight;
				int bottomRow = bottom / cellHeight;
				int leftCol = left / cellWidth;
				int rightCol = right / cellWidth;
				// The element is added to at most three cells: the top-left cell, the bottom-left
				// cell when the rows differ, and the top-right cell when the columns differ.
				addToCell(topRow * cellsPerRow + leftCol, element);

				if(topRow != bottomRow)
				{
					addToCell(bottomRow * cellsPerRow + leftCol, element);
				}

				if(leftCol != rightCol)
				{
					addToCell(topRow * cellsPerRow + rightCol, element);
				}
			}

			cellsReady = true;
		}
		catch(Exception e)
		{
			Exception failure = e;
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Skips duplicates, so an element whose bounds resolve to the same cell twice is stored once.
	 */
	private static void addToCell(int cell, Element element)
	{
		if(cells == null)
		{
			return;
		}
		else if(cells[cell].contains(element))
		{
			return;
		}
		else
		{
			cells[cell].addElement(element);
		}
	}

	/**
	 * Returns false only when the file resource is missing. Read errors are caught and printed,
	 * and the method still returns true. The stream must be read in order: tiles, objects, the
	 * sheet count and names, then one trailing string.
	 */
	public final boolean loadMap(int mapId, int zoomLevel)
	{
		String number = Util.padNumberString(String.valueOf(mapId), 2);

		try
		{
			String path = "/map/maps/" + number + "/map" + number + ".bm";
			InputStream input;

			if((input = this.getClass().getResourceAsStream(path)) == null)
			{
				System.out.println("找不到文件：" + path);
				return false;
			}

			DataInputStream stream = new DataInputStream(input);
			this.readTileData(stream);
			this.readObjects(stream);
			byte sheetCount = stream.readByte();

			for(int i = 0; i < sheetCount; ++i)
			{
				String sheetName = stream.readUTF();
				// tileImages has two slots, matching the one sheet bit that drawTile reads from
				// each tile id.
				this.tileImages[i] = new Sprite();
				this.tileImages[i] = Sprite.acquireScaled("map/tiles/" + sheetName + "_t", Sprite.defaultScale);
			}

			stream.readUTF();
			input.close();
			stream.close();
			this.initRenderer();
		}
		catch(Exception e)
		{
			Exception failure = e;
			e.printStackTrace();
			System.out.println("加载地图出错：" + mapId);
		}

		// The minimap is loaded even when the map read failed. Its box is shifted right by 8 to
		// get whole pixels.
		this.minimap = Sprite.acquireScaled("map/maps/" + number + "/smap" + number, 1);

		if(this.minimap != null)
		{
			this.zoom = zoomLevel;
			int[] bounds = new int[4];
			this.minimap.computeSequenceBox(bounds, 0, 0, 0, 0, 0, 0);
			this.minimapWidth = bounds[2] - bounds[0] >> 8;
			this.minimapHeight = bounds[3] - bounds[1] >> 8;
			this.scrollX = 0;
			this.scrollY = 0;
		}
		else
		{
			this.minimap = null;
		}

		return true;
	}

	/**
	 * next is read before any removal, so the walk survives unlinking. Locked elements are always
	 * updated. Unlocked ones are updated only in state 9, and are dropped once their TimedSprite
	 * completes.
	 */
	public final void updateObjects(int delta, boolean updateOverlays)
	{
		Element next;

		for(Element element = (Element)objects.first(); element != null; element = next)
		{
			next = (Element)element.next;

			if(!element.isLocked())
			{
				if(element.state != 9)
				{
					continue;
				}

				if(((TimedSprite)element).isComplete())
				{
					objects.remove(element);
					continue;
				}
			}

			element.update(delta);
		}

		if(updateOverlays)
		{
			for(int i = 0; i < this.overlays.size(); ++i)
			{
				(next = (Element)this.overlays.elementAt(i)).update(delta);
			}
		}
	}

	/**
	 * Centres the camera on a world point. The visible height is screenWidth - 32 and is shifted
	 * up a further 32. The camera is clamped to the map, so with boardWidth 240 and x = 100,
	 * cameraX = -20 becomes 0.
	 */
	public final void centerOn(int x, int y)
	{
		int boardWidthPx = GameConfig.boardWidth;
		int rightPanelWidthPx = GameConfig.screenWidth - 32;

		cameraX = x - (boardWidthPx / 2);
		cameraY = y - (rightPanelWidthPx / 2) - 32;

		if(this.cameraX < 0)
		{
			this.cameraX = 0;
		}

		if(this.cameraX > (mapWidth << 4) - boardWidthPx)
		{
			this.cameraX = (mapWidth << 4) - boardWidthPx;
		}

		if(this.cameraY < 0)
		{
			this.cameraY = 0;
		}

		if(this.cameraY > (mapHeight << 4) - rightPanelWidthPx)
		{
			this.cameraY = (mapHeight << 4) - rightPanelWidthPx;
		}

		// The view is snapped to tile edges and widened by two tiles, and then turned into a range
		// of cell rows and columns.
		int viewLeftPx = this.cameraX / 16 << 4;
		int viewRightPx = viewLeftPx + (GameConfig.boardWidth / 16 + 2 << 4);
		int viewTopPx = this.cameraY / 16 << 4;
		int viewBottomPx = viewTopPx + (GameConfig.screenWidth / 16 + 2 << 4);
		int minRow = viewTopPx / cellHeight;
		int maxRow = viewBottomPx / cellHeight;
		int minCol = viewLeftPx / cellWidth;
		int maxCol = viewRightPx / cellWidth;
		System.currentTimeMillis();

		if(this.cellsReady)
		{
			Element element = (Element)objects.first();

			Element next;

			while(element != null)
			{
				next = (Element)element.next;

				// State-4 and off-screen elements are removed first, so only the layers rebuilt
				// below fill the list.
				if(element.state == 4 || !this.isOnScreen(element))
				{
					objects.remove(element);
				}

				element = next;
			}

			int sortMaxCol = maxCol;
			int sortMaxRow = maxRow;

			// The last usable row is 16 / 8 - 1 = 1, and the last column is 16 / 2 - 1 = 7.
			if(sortMaxRow >= cells.length / cellsPerRow)
			{
				sortMaxRow = (cells.length / cellsPerRow) - 1;
			}

			if(sortMaxCol >= cells.length / 2)
			{
				sortMaxCol = (cells.length / 2) - 1;
			}

			this.visibleObjects.clear();

			for(int row = minRow; row <= sortMaxRow; ++row)
			{
				for(int col = minCol; col <= sortMaxCol; ++col)
				{
					int size = cells[row * cellsPerRow + col].size();

					for(int i = 0; i < size; ++i)
					{
						Element itemAtIndex = (Element)cells[row * cellsPerRow + col].elementAt(i);

						// visibleObjects is rebuilt in marker order, which is load order, using
						// phase-0 unlocked elements and only once the map is loaded.
						if(this.loaded && itemAtIndex.getPhase() == 0 && !itemAtIndex.isLocked())
						{
							Element cursor;

							// keep the list ordered by marker
							if((cursor = (Element)this.visibleObjects.first()) != null)
							{
								while(cursor != null && cursor.marker <= itemAtIndex.marker)
								{
									cursor = (Element)cursor.next;
								}

								if(cursor != null)
								{
									this.visibleObjects.insertBefore(cursor, itemAtIndex);
								}
								else
								{
									this.visibleObjects.append(itemAtIndex);
								}
							}
							else
							{
								this.visibleObjects.prepend(itemAtIndex);
							}
						}
					}
				}
			}

			if(maxRow >= cells.length / cellsPerRow)
			{
				maxRow = (cells.length / cellsPerRow) - 1;
			}

			if(maxCol >= cells.length / 2)
			{
				maxCol = (cells.length / 2) - 1;
			}

			layerOneObjects.removeAllElements();

			for(int row = minRow; row <= maxRow; ++row)
			{
				for(int col = minCol; col <= maxCol; ++col)
				{
					this.collectLayer(cells[row * cellsPerRow + col], 1, layerOneObjects);
				}
			}

			layerTwoObjects.removeAllElements();

			for(int row = minRow; row <= maxRow; ++row)
			{
				for(int col = minCol; col <= maxCol; ++col)
				{
					this.collectLayer(cells[row * cellsPerRow + col], 2, layerTwoObjects);
				}
			}

			if(showOverlays)
			{
				overlays.removeAllElements();

				for(int row = minRow; row <= maxRow; ++row)
				{
					for(int col = minCol; col <= maxCol; ++col)
					{
						int cell = row * cellsPerRow + col;
						this.collectLayer(cells[cell], 0, overlays);
					}
				}
			}

			// Phase-1 elements are inserted by bottom Y so they overlap by depth. Phase-2 elements
			// are appended after them, so they draw last.
			for(int i = 0; i < layerOneObjects.size(); ++i)
			{
				next = (Element)layerOneObjects.elementAt(i);
				insertSorted(next);
			}

			for(int i = 0; i < layerTwoObjects.size(); ++i)
			{
				next = (Element)layerTwoObjects.elementAt(i);
				objects.append(next);
			}
		}

		// The minimap scroll is the world position scaled by 16 / zoom, less 28, and clamped to a
		// 57-pixel window. With zoom 2 and x = 800, 800 / 8 - 28 = 72.
		this.scrollX = x / (16 / this.zoom);
		this.scrollX -= 28;
		this.scrollX = Util.clamp(0, this.scrollX, this.minimapWidth - 57);
		this.scrollY = y / (16 / this.zoom);
		this.scrollY -= 28;
		this.scrollY = Util.clamp(0, this.scrollY, this.minimapHeight - 57);
	}

	public final void paint(Graphics g)
	{
		if(this.loaded)
		{
			this.renderer.paint(g, this.cameraX, this.cameraY);
		}
		else
		{
			// Until the renderer is ready, visible tiles are drawn straight from tileIds, with two
			// extra tiles on each axis to cover partial tiles.
			int originX = this.cameraX;
			int originY = this.cameraY;
			int columns = GameConfig.boardWidth / 16;
			int rows = GameConfig.screenWidth / 16;
			int firstCol = originX / 16;
			int firstRow = originY / 16;

			for(int row = firstRow; row < rows + firstRow + 2; ++row)
			{
				for(int col = firstCol; col < columns + firstCol + 2; ++col)
				{
					int tile;

					if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
					{
						tile = tileIds[row * mapWidth + col] & 255;
					}
					else
					{
						tile = -1;
					}

					if(tile >= 0)
					{
						this.drawTile(g, tile, row * mapWidth + col, (col << 4) - originX, (row << 4) - originY);
					}
				}
			}

			Element visible = (Element)this.visibleObjects.first();
	
			while(visible != null)
			{
				visible.draw(g);
				visible = (Element)visible.next;
			}
		}

		if(this.showOverlays)
		{
			for(int i = 0; i < this.overlays.size(); ++i)
			{
				((Element)this.overlays.elementAt(i)).draw(g);
			}
		}

		Element element = (Element)objects.first();
		drawnCount = 0;
		effectCount = 0;

		while(element != null)
		{
			element.draw(g);
			++drawnCount;

			if(element.state == 5)
			{
				++effectCount;
			}

			element = (Element)element.next;
		}

		// Labels are drawn in a second pass so that they sit above every object sprite.
		for(element = (Element)objects.first(); element != null; element = (Element)element.next)
		{
			element.drawLabel(g);
		}
	}

	/**
	 * Bits 2 to 4 of the tile flags choose the transform. Tile id 130 draws module 2 of sheet 1.
	 */
	public final void drawTile(Graphics g, int tile, int index, int x, int y)
	{
		int flipBits = tileFlags[index] >> 2 & 7;
		// the high bit of the tile id selects the tile sheet
		int sheet = tile >> 7 & 1;
		byte transform = Util.remapIndex(flipBits);
		this.tileImages[sheet].drawModule(g, tile & 127, x, y, transform);
	}

	/**
	 * dx and dy are in raw fixed-point units. Shifting right by 8 gives the pixel that is tested.
	 */
	public final boolean canMoveTo(Element element, int dx, int dy)
	{
		int newX = element.position.x.raw + dx;
		int newY = element.position.y.raw + dy;
		int pixelX = newX >> 8;
		int pixelY = newY >> 8;

		if(pixelX >= 0 && pixelX < mapWidth << 4 && pixelY >= 0 && pixelY < mapHeight << 4)
		{
			if(this.isBlockedAt(pixelX, pixelY))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Bit 0 of the tile flags marks a solid tile. Anything outside the map counts as blocked.
	 */
	public static boolean isBlocked(int col, int row)
	{
		if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight)
		{
			if((tileFlags[row * mapWidth + col] & 1) != 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	public final boolean isBlockedAt(int x, int y)
	{
		if(x >= 0 && x < mapWidth << 4 && y >= 0 && y < mapHeight << 4)
		{
			return isBlocked(x / 16, y / 16);
		}
		else
		{
			return true;
		}
	}

	public static boolean inBounds(int col, int row)
	{
		if(row < mapHeight && col < mapWidth && col >= 0 && row >= 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final boolean isOnScreen(Element element)
	{
		if(element.position.x.toInt() - this.cameraX > -element.width && element.position.x.toInt() - this.cameraX < GameConfig.boardWidth + element.width && element.position.y.toInt() - this.cameraY > -element.height && element.position.y.toInt() - this.cameraY < GameConfig.screenWidth + element.height)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final int screenX(Element element)
	{
		int result;
		return result = element.position.x.toInt() - this.cameraX;
	}

	public final int screenY(Element element)
	{
		int result;
		return result = element.position.y.toInt() - this.cameraY;
	}

	public final int toViewX(int worldX)
	{
		return worldX - this.cameraX;
	}

	public final int toViewY(int worldY)
	{
		return worldY - this.cameraY;
	}

	public final int toWorldX(int viewX)
	{
		return this.cameraX + viewX;
	}

	public final int toWorldY(int viewY)
	{
		return this.cameraY + viewY;
	}

	public static void removeObject(Element element)
	{
		if(objects.contains(element))
		{
			objects.remove(element);
		}
	}

	/**
	 * Moves element forward past successors that sit higher on screen, or back past predecessors
	 * that sit lower. This keeps objects sorted by bottom Y after the element moves.
	 */
	public static void reposition(Element element)
	{
		Element previous = (Element)element.prev;
		Element next;

		if((next = (Element)element.next) != null && next.getBottomY() < element.getBottomY())
		{
			while(next != null)
			{
				if(next.getBottomY() < element.getBottomY())
				{
					next = (Element)next.next;
					continue;
				}
				break;
			}

			if(objects.contains(element))
			{
				objects.remove(element);
			}

			if(next != null)
			{
				objects.insertBefore(next, element);
			}
			else
			{
				objects.append(element);
			}
		}
		else if(previous != null && previous.getBottomY() > element.getBottomY())
		{
			while(previous != null)
			{
				if(previous.getBottomY() > element.getBottomY())
				{
					previous = (Element)previous.prev;
					continue;
				}
				break;
			}

			if(objects.contains(element))
			{
				objects.remove(element);
			}

			if(previous != null)
			{
				objects.insertAfter(previous, element);
			}
			else
			{
				objects.prepend(element);
			}
		}
	}

	/**
	 * Places element just before anchor, then repositions it by depth. Without a listed anchor, it
	 * appends and repositions. Elements in state 4 whose phase is not 1 are only removed.
	 */
	public static void insertAfter(Element element, Element anchor)
	{
		if(anchor == null || !objects.contains(anchor))
		{
			objects.append(element);
			getInstance();
			reposition(element);
		}
		else
		{
			if(objects.contains(element))
			{
				objects.remove(element);
			}

			if(element.getPhase() == 1 || element.state != 4)
			{
				objects.insertBefore(anchor, element);
				getInstance();
				reposition(element);
			}
		}
	}

	public static void insertSorted(Element element)
	{
		if(objects.contains(element))
		{
			objects.remove(element);
		}

		if(element.getPhase() == 1 || element.state != 4)
		{
			Element cursor;

			// The cursor stops at the first element lower on screen, so ties go after existing
			// elements with the same bottom Y.
			for(cursor = (Element)objects.first(); cursor != null && cursor.getBottomY() <= element.getBottomY(); cursor = (Element)cursor.next)
			{
			}

			if(cursor != null)
			{
				objects.insertBefore(cursor, element);
			}
			else
			{
				objects.append(element);
			}
		}
	}

	/**
	 * Locked elements need to be on screen and to have overlays shown. Unlocked elements are only
	 * taken for phase 1 or 2, and only when on screen.
	 */
	private void collectLayer(Vector cell, int phase, Vector target)
	{
		for(int i = 0; i < cell.size(); ++i)
		{
			Element element;

			if((element = (Element)cell.elementAt(i)).getPhase() == phase)
			{
				if(element.isLocked())
				{
					if(this.isOnScreen(element) && this.showOverlays)
					{
						target.addElement(element);
					}
				}
				else if(phase != 0 && this.isOnScreen(element))
				{
					target.addElement(element);
				}
			}
		}
	}

	/**
	 * Clamps a world position so it stays inside the 57-pixel minimap window. The horizontal
	 * margin is half the marker width and the vertical margin is 4 pixels, both scaled by 16 /
	 * zoom.
	 */
	public final void placeMarker(Vec2 marker, int width, int height)
	{
		int markerX = marker.x.toInt();
		int markerY = marker.y.toInt();
		marker.set(Util.clamp((this.scrollX + (width / 2)) * (16 / this.zoom), markerX, (this.scrollX + 57 - (width / 2)) * (16 / this.zoom)),
				Util.clamp((this.scrollY + 4) * (16 / this.zoom), markerY, (this.scrollY + 57 - 4) * (16 / this.zoom)));
	}

	/**
	 * Setting loaded switches paint from the direct tile loop to the renderer.
	 */
	public final void initRenderer()
	{
		(this.renderer).needsRedraw = true;
		this.renderer.init(this, tileIds, mapWidth, mapHeight, GameConfig.boardWidth, GameConfig.screenWidth - 32);
		this.renderer.createBuffer();
		this.loaded = true;
	}
}
