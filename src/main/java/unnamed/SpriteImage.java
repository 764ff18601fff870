/*
 * Loads PNG images from the classpath into a shared ResourceCache keyed by name, tagging each
 * entry with a level byte. The counted acquire variants also bump a saturating reference count. A
 * frame width can come from a two-digit suffix in the name, and drawFrame treats the image as a
 * horizontal strip of such frames. Blank 20x20 tinted images for tiling are cached the same way,
 * and scaleImage is a table-driven nearest-neighbour RGB scaler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage extends ResourceCache {

    public Image image;
    public int width, height;

    public SpriteImage() {
    }

    /**
     * Returns the cached entry when one exists. Otherwise it loads /name.png and sets width and
     * height from the image, narrowing width to the name's numeric suffix only when
     * shouldParseWidth is false. The entry is cached at the given level even when loading threw,
     * leaving image null and size 0, so later calls return it without retrying.
     */
    private static SpriteImage loadImage(String imageName,
                                         boolean shouldParseWidth,
                                         byte level) {
        SpriteImage spriteImage = (SpriteImage) get(imageName);
        if (spriteImage == null) {
            spriteImage = new SpriteImage();
            boolean _shouldParseWidth = shouldParseWidth;
            String _imageName = imageName;
            SpriteImage _spriteImage = spriteImage;
            String fileName = "/" + _imageName + ".png";
            try {
                if (_spriteImage.image == null) {
                    _spriteImage.image = Image.createImage(fileName);
                }
                _spriteImage.name = _imageName;
                if (_spriteImage.image != null) {
                    _spriteImage.width = _spriteImage.image.getWidth();
                    _spriteImage.height = _spriteImage.image.getHeight();

                    // A two-digit suffix in the name gives the frame width
                    if (!_shouldParseWidth) {
                        String _s = _imageName;
                        boolean isNumericSuffix;
                        int len = _imageName.length();
                        if (len >= 2) {
                            char char1 = _s.charAt(len - 1);
                            char char2 = _s.charAt(len - 2);
                            // 48 and 57 are the character codes of '0' and '9', so a name such as
                            // "hero32" yields a frame width of 32.
                            isNumericSuffix = ((char1 >= 48 && char1 <= 57)
                                    && (char2 >= 48 && char2 <= 57));
                        } else {
                            isNumericSuffix = false;
                        }
                        if (isNumericSuffix) {
                            int stripWidth = Integer.parseInt(_imageName
                                    .substring(_imageName.length() - 2,
                                            _imageName.length()))
                                    % 100;
                            // A suffix of 00 falls back to the full image width, which also keeps
                            // drawFrame from dividing by zero.
                            _spriteImage.width = (stripWidth <= 0) ? _spriteImage.image
                                    .getWidth()
                                    : stripWidth;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                System.out.println("Warnning:ui image name error, use image width as clip width:"
                        + fileName);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("图片生成失败！！！！！" + fileName);
            }
            put(imageName, spriteImage, level);
        }
        return spriteImage;
    }

    /**
     * Counts the reference and clamps the count at 1000000000 so repeated acquisition cannot
     * overflow int.
     */
    public static SpriteImage acquire(String name) {
        SpriteImage ref = loadImage(name, true, (byte) 0);
        if (ref != null) {
            ref.refCount++;
            if (ref.refCount >= 1000000000) {
                ref.refCount = 1000000000;
            }
        }
        return ref;
    }

    public static SpriteImage acquireIcon(String name) {
        return loadImage(name, true, (byte) 1);
    }

    public static SpriteImage acquireTile(String name) {
        return loadImage(name, true, (byte) 2);
    }

    /**
     * Uses the suffix-parsing load and counts only when the cached entry's level is 0, so an entry
     * cached at another level comes back uncounted.
     */
    public static SpriteImage acquireUncounted(String name) {
        SpriteImage ref = loadImage(name, false, (byte) 0);
        if (ref != null && ref.level == 0) {
            ref.refCount++;
            if (ref.refCount >= 1000000000) {
                ref.refCount = 1000000000;
            }
        }
        return ref;
    }

    public static SpriteImage loadUncached(String name) {
        return loadImage(name, false, (byte) 2);
    }

    /**
     * Keys blanks by the decimal digits of w followed by those of h. w and h reach createTintImage
     * as its alpha and colour arguments.
     */
    private static SpriteImage createBlank(int w, int h, byte level) {
        String key = "" + w + h;
        SpriteImage spriteImage = (SpriteImage) get(key);
        if (spriteImage == null) {
            spriteImage = new SpriteImage();
            spriteImage.createTintImage(20, 20, w, h);
            put(key, spriteImage, level);
        }
        return spriteImage;
    }

    public static SpriteImage acquireBlank(int w, int h) {
        SpriteImage ref = createBlank(w, h, (byte) 0);
        if (ref != null && ref.level == 0) {
            ref.refCount++;
            if (ref.refCount >= 1000000000) {
                ref.refCount = 1000000000;
            }
        }
        return ref;
    }

    public static SpriteImage createBlankOverlay(int w, int h) {
        return createBlank(w, h, (byte) 2);
    }

    public SpriteImage(Image _image) {
        this.image = _image;
        width = this.image.getWidth();
        height = this.image.getHeight();
    }

    /**
     * Frames lie side by side, width pixels each, and an index past the last frame wraps to 0. For
     * example, a 96-pixel strip with width 32 has 3 frames, so index 3 draws frame 0. Anchor 20 is
     * TOP | LEFT.
     */
    public final void drawFrame(Graphics g, int index, int x, int y, int transform) {
        if (image == null) return;
        if (index >= image.getWidth() / width) {
            index = 0;
        }
        Util.drawRegion(g, image, index * width, 0, width, height,
                transform, x, y,
                20);
    }

    public final void drawRegion(Graphics g, int srcX, int srcY, int w, int h,
                                 int x_dest, int y_dest, int anchor,
                                 int transform) {
        Util.drawRegion(g, image, srcX, srcY, w, h, transform,
                x_dest, y_dest, anchor);
    }

    public final void drawAt(Graphics g, int x, int y) {
        Util.drawRegion(g, image, 0, 0, width, height, 0, x, y, 0);
    }

    public final void drawAtWithFlags(Graphics g, int x, int y, int flags) {
        Util.drawRegion(g, image, 0, 0, width, height, 0, x, y, flags);
    }

    /**
     * Stamps the image every 20 pixels, matching the 20x20 size from createTintImage, inside a
     * clip of the target rectangle. It then resets the clip to the GameConfig board area.
     */
    public final void tileFill(Graphics g, int targetWidth, int targetHeight, int x, int y) {
        g.setClip(x, y, targetWidth, targetHeight);
        for (int dy = 0; dy < targetHeight; dy += 20) {
            for (int dx = 0; dx < targetWidth; dx += 20) {
                g.drawImage(image, x + dx, y + dy, 0);
            }
        }
        g.setClip(0, 0, GameConfig.boardWidth, GameConfig.screenWidth);
    }

    // Always builds a 20x20 image; w and h are not used
    private Image createTintImage(int w, int h, int alpha, int color) {
        int[] data = new int[400];
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 10) {
            alpha = 10;
        }
        name = "" + alpha + color;
        int rgb = -1;
        // Alpha 0..10 becomes an 8-bit alpha in the top byte over white RGB; alpha 5 gives
        // 5*255/10 = 127. A colour other than -1 then replaces the RGB bits and keeps that alpha.
        rgb &= alpha * 255 / 10 << 24 | 16777215;
        if (color != -1) {
            rgb &= 0xff000000 | color;
        }
        int i = 0;
        while (i < data.length) {
            data[i] = -1;
            data[i] &= rgb;
            i++;
        }
        image = Image.createRGBImage(data, 20, 20, true);
        width = 20;
        height = 20;
        return image;
    }

    /**
     * tableY and tableX map each destination row and column to a source index, and newRGB is then
     * built row by row. newWidth and newHeight must be positive, because each table loop writes
     * index 0 at least once. origRGB holds origWidth*origHeight pixels, row after row.
     */
    public static Image scaleImage(int[] origRGB, int origWidth,
                                   int origHeight, int newWidth,
                                   int newHeight,
                                   boolean processAlpha) {
        int i, a;
        int srcY, srcX;
        int accuSrcY, accuSrcX;
        a = accuSrcY = accuSrcX = srcY = srcX = 0;

        int[] tableY = new int[newHeight];
        int[] tableX = new int[newWidth];
        int max = origHeight > newHeight ? origHeight : newHeight;
        i = 0;
        // Steps max+1 times with two accumulators. The source index advances when origHeight's
        // accumulator passes max, the destination slot advances when newHeight's does, and the
        // last write to a slot wins. For example, origHeight 2 and newHeight 4 give tableY {0, 0,
        // 1, 1}.
        while (i <= max) {
            tableY[a] = srcY;
            accuSrcY += origHeight;
            accuSrcX += newHeight;
            if (accuSrcY > max) {
                accuSrcY -= max;
                srcY++;
            }
            if (accuSrcX > max) {
                accuSrcX -= max;
                a++;
            }
            i++;
        }
        a = accuSrcX = accuSrcY = srcX = srcY = 0;
        max = origWidth > newWidth ? origWidth : newWidth;
        i = 0;
        while (i <= max) {
            // Columns use the same stepping, reusing srcY and accuSrcY as the source counters.
            tableX[a] = (short) srcY;
            accuSrcY += origWidth;
            accuSrcX += newWidth;
            if (accuSrcY > max) {
                accuSrcY -= max;
                srcY++;
            }
            if (accuSrcX > max) {
                accuSrcX -= max;
                a++;
            }
            i++;
        }

        int[] newRGB = new int[newWidth * newHeight];
        int x, y;
        x = y = 0;
        srcX = srcY = -1;
        i = 0;
        while (i < newHeight) {
            // A destination row that maps to the same source row as the one before is copied from
            // that already built row instead of being sampled again. y steps through origRGB by
            // whole rows when the mapped row changes.
            if (srcX == tableY[i]) {
                System.arraycopy(newRGB, x - newWidth, newRGB, x, newWidth);
            } else {
                a = 0;
                for (int j = 0; j < newWidth; j++) {
                    newRGB[x + a] = origRGB[y + tableX[j]];
                    a++;
                }
                y += (tableY[i] - srcX) * origWidth;
            }
            srcX = tableY[i];
            x += newWidth;
            i++;
        }
        return Image.createRGBImage(newRGB, newWidth, newHeight, processAlpha);
    }
}
