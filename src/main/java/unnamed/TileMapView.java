/*
 * Renders a scrolling tile map through an off-screen buffer two tiles larger than the view each
 * way, used as a wrap-around ring in which a map pixel sits at its coordinate modulo the buffer
 * size. When the view moves, paint fills only the newly exposed tile columns and rows and the
 * objects over them; needsRedraw forces a full refill. paint then copies the ring to the screen in
 * up to four clipped pieces. init must run before createBuffer, and both before paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {

    /**
     * Static, so every instance shares it. init sets it to scale*16, which fits a byte only up to
     * scale 7 (112), since 128 wraps to -128.
     */
    private static byte tileWidth;
    private static byte tileHeight;

    private int viewWidth, viewHeight;
    private GameMap tileSet;
    private byte[] tileIndexes;
    private int mapWidth, mapHeight;

    /**
     * Public, so callers can make the next paint refill the whole visible range; init and
     * createBuffer set it too.
     */
    public boolean needsRedraw;
    public Image buffer;

    private Graphics bufferGraphics;

    private int bufferWidth, bufferHeight;

    /**
     * Hold the visible column and row ranges from the last fill. paint compares against them to
     * find what has newly scrolled in.
     */
    private int lastColumn;
    private int lastColumnEnd;

    private int lastRow;
    private int lastRowEnd;

    public final void init(GameMap tileSet, byte[] tileIndexes, int mapWidth, int mapHeight, int viewWidth, int viewHeight) {
        this.tileSet = tileSet;
        this.tileIndexes = tileIndexes;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        tileWidth = (byte) (GameConfig.scale << 4);
        tileHeight = (byte) (GameConfig.scale << 4);
        needsRedraw = true;
    }

    /**
     * Leaves one spare tile on each side of the visible range: a 240-pixel view with 16-pixel
     * tiles gives (15+2)*16 = 272. The buffer is allocated only on the first call; later calls
     * just force a redraw.
     */
    public final void createBuffer() {
        if (buffer == null) {
            bufferWidth = (viewWidth / tileWidth + 2) * tileWidth;
            bufferHeight = (viewHeight / tileHeight + 2) * tileHeight;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
        needsRedraw = true;
    }

    public final void paint(Graphics g, int xView, int yView) {
        // Ranges are inclusive. With a 240-pixel view, 16-pixel tiles and xView 100, columns run
        // 6..22, which is 17 columns and exactly fills the 272-pixel buffer.
        int viewColStart = xView / tileWidth;
        int viewColEnd = viewColStart + (viewWidth / tileWidth) + 1;
        int viewRowStart = yView / tileHeight;
        int viewRowEnd = viewRowStart + (viewHeight / tileHeight) + 1;

        if (needsRedraw) {
            needsRedraw = false;
            fillTiles(bufferGraphics, viewColStart, viewRowStart, viewColEnd, viewRowEnd);
            drawObjects(bufferGraphics, viewColStart * tileWidth, viewRowStart * tileHeight, viewColEnd * tileWidth, viewRowEnd * tileHeight, bufferWidth, bufferHeight);
            lastColumn = viewColStart;
            lastRow = viewRowStart;
            lastColumnEnd = viewColEnd;
            lastRowEnd = viewRowEnd;
        }
        if (lastColumn != viewColStart) {
            int _viewColStart, _viewColEnd;
            // Scrolling right fills only columns past the old end; scrolling left fills columns
            // before the old start. A jump wider than the buffer is only handled by setting needsRedraw.
            if (lastColumn < viewColStart) {
                // For example, columns 6..22 moving to 8..24 fill only 23..24 and reuse the rest
                // of the ring.
                _viewColStart = lastColumnEnd + 1;
                _viewColEnd = viewColEnd;
            } else {
                _viewColStart = viewColStart;
                _viewColEnd = lastColumn - 1;
            }
            fillTiles(bufferGraphics, _viewColStart, viewRowStart, _viewColEnd, viewRowEnd);
            drawObjects(bufferGraphics, _viewColStart * tileWidth, viewRowStart
                    * tileHeight, _viewColEnd * tileWidth, viewRowEnd
                    * tileHeight, bufferWidth, bufferHeight);
            lastColumn = viewColStart;
            lastColumnEnd = viewColEnd;
        }
        // Rows follow the same scheme, spanning the current column range.
        if (lastRow != viewRowStart) {
            int _viewRowStart, _viewRowEnd;
            if (lastRow < viewRowStart) {
                _viewRowStart = lastRowEnd + 1;
                _viewRowEnd = viewRowEnd;
            } else {
                _viewRowStart = viewRowStart;
                _viewRowEnd = lastRow - 1;
            }
            fillTiles(bufferGraphics, viewColStart, _viewRowStart, viewColEnd, _viewRowEnd);
            drawObjects(bufferGraphics, viewColStart * tileWidth, _viewRowStart
                    * tileHeight, viewColEnd * tileWidth, _viewRowEnd
                    * tileHeight, bufferWidth, bufferHeight);
            lastRow = viewRowStart;
            lastRowEnd = viewRowEnd;
        }

        // a and b are the view's top-left inside the ring, c and d its bottom-right, and c <= a
        // means the view wraps horizontally. With bufferWidth 272, viewWidth 240 and xView 100, a
        // is 100 and c is 68. The first 172 pixels then come from buffer x 100 and the last 68
        // from buffer x 0.
        int a = xView % bufferWidth;
        int b = yView % bufferHeight;
        int c = (xView + viewWidth) % bufferWidth;
        int d = (yView + viewHeight) % bufferHeight;
        if (c > a) {
            if (d > b) {
                copyBufferRegion(g, a, b, viewWidth, viewHeight, 0, 0);
            } else {
                copyBufferRegion(g, a, b, viewWidth, viewHeight - d, 0, 0);
                copyBufferRegion(g, a, 0, viewWidth, d, 0, 0 + viewHeight - d);
            }
        } else {
            if (d > b) {
                copyBufferRegion(g, a, b, viewWidth - c, viewHeight, 0, 0);
                copyBufferRegion(g, 0, b, c, viewHeight, viewWidth - c, 0);
            } else {
                copyBufferRegion(g, a, b, viewWidth - c, viewHeight - d, 0, 0);
                copyBufferRegion(g, a, 0, viewWidth - c, d, 0, 0 + viewHeight - d);
                copyBufferRegion(g, 0, b, c, viewHeight - d, viewWidth - c, 0);
                copyBufferRegion(g, 0, 0, c, d, viewWidth - c, 0 + viewHeight - d);
            }
        }

        // Resets the clip that copyBufferRegion narrowed to the GameConfig board area.
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
    }

    /**
     * Draws tiles for inclusive column and row ranges at their wrapped buffer positions. x and y
     * wrap as they step from tile to tile instead of recomputing the modulo.
     */
    private void fillTiles(Graphics g, int startColumn, int startRow, int endColumn, int endRow) {
        int startX = startColumn * tileWidth % bufferWidth;
        int startY = startRow * tileHeight % bufferHeight;
        int currX, currY;
        currY = startY;
        for (int row = startRow; row <= endRow; row++) {
            currX = startX;
            for (int column = startColumn; column <= endColumn; column++) {
                int tile;
                // Cells outside the map get -1 and are skipped, so the ring keeps whatever was
                // drawn there before. The & 255 reads each stored byte as an index from 0 to 255.
                tile = column >= 0 && column < mapWidth && row >= 0 && row < mapHeight
                        ? tileIndexes[row * mapWidth + column] & 255 : -1;
                if (tile >= 0) {
                    tileSet.drawTile(g, tile, row * mapWidth + column, currX, currY);
                }
                currX += tileWidth;
                if (currX >= bufferWidth) {
                    currX -= bufferWidth;
                }
            }
            currY += tileHeight;
            if (currY >= bufferHeight) {
                currY -= bufferHeight;
            }
        }
    }

    /**
     * Redraws each element in tileSet.visibleObjects that overlaps the given pixel area, cropped
     * to that area. An element's box has its bottom-centre at position and spans getSpanX by
     * getSpanY.
     */
    private void drawObjects(Graphics g, int xStart, int yStart, int xEnd, int yEnd, int xMod, int yMod) {
        try {
            // The end arguments mark the left or top edge of the last inclusive tile, so one tile
            // is added to cover that tile.
            xEnd += tileWidth;
            yEnd += tileHeight;
            Element element = (Element) tileSet.visibleObjects.first();
            while (element != null) {
                int w = element.getSpanX();
                int h = element.getSpanY();
                int x1 = element.position.x.toInt() - w / 2;
                int y1 = element.position.y.toInt() - h;
                if (x1 + w > xStart && x1 < xEnd && y1 + h > yStart && y1 < yEnd) {
                    Element drawable = element;
                    w = drawable.getSpanX();
                    h = drawable.getSpanY();
                    x1 = drawable.position.x.toInt() - w / 2;
                    y1 = drawable.position.y.toInt() - h;
                    int scrollLeft = x1 + w;
                    int scrollTop = y1 + h;
                    if (x1 < xStart) x1 = xStart;
                    if (y1 < yStart) y1 = yStart;
                    if (scrollLeft > xEnd) scrollLeft = xEnd;
                    if (scrollTop > yEnd) scrollTop = yEnd;
                    w = scrollLeft - x1;
                    h = scrollTop - y1;
                    // Gives the cropped box's offset inside the element.
                    int srcX = x1 - (drawable.position.x.toInt() - drawable.getSpanX() / 2);
                    int srcY = y1 - (drawable.position.y.toInt() - drawable.getSpanY());
                    int bufferSrcX = x1 % xMod;
                    int bufferSrcY = y1 % yMod;
                    int bufferEndX = scrollLeft % xMod;
                    int bufferEndY = scrollTop % yMod;
                    // When the cropped box crosses the ring's right or bottom edge, it is drawn in
                    // two or four pieces, with the overflow placed at buffer x or y 0, mirroring
                    // paint's copy.
                    if (bufferEndX > bufferSrcX) {
                        if (bufferEndY > bufferSrcY) {
                            drawable.drawPart(g, srcX, srcY, w, h, bufferSrcX, bufferSrcY);
                        } else {
                            drawable.drawPart(g, srcX, srcY, w, h - bufferEndY, bufferSrcX, bufferSrcY);
                            drawable.drawPart(g, srcX, srcY + h - bufferEndY, w, bufferEndY, bufferSrcX, 0);
                        }
                    } else if (bufferEndY > bufferSrcY) {
                        drawable.drawPart(g, srcX, srcY, w - bufferEndX, h, bufferSrcX, bufferSrcY);
                        drawable.drawPart(g, srcX + w - bufferEndX, srcY, bufferEndX, h, 0, bufferSrcY);
                    } else {
                        drawable.drawPart(g, srcX, srcY, w - bufferEndX, h - bufferEndY, bufferSrcX, bufferSrcY);
                        drawable.drawPart(g, srcX, srcY + h - bufferEndY, w - bufferEndX, bufferEndY, bufferSrcX, 0);
                        drawable.drawPart(g, srcX + w - bufferEndX, srcY, bufferEndX, h - bufferEndY, 0, bufferSrcY);
                        drawable.drawPart(g, srcX + w - bufferEndX, srcY + h - bufferEndY, bufferEndX, bufferEndY, 0, 0);
                    }
                }
                element = (Element) element.next;
            }
        } catch (Exception e) {
            // Any exception ends the pass over the remaining elements and is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so that buffer point
     * (srcX, srcY) lands on (dstX, dstY). The clip stays set for the caller to reset.
     */
    private void copyBufferRegion(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(buffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
    }
}
