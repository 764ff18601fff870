/*
 * Static helpers shared by the screens. They draw text with outline or shadow copies whose count
 * follows GameCanvas.settings.outlineMode, split strings, format numbers, clamp ranges and draw
 * random numbers from one shared generator. Others do rectangle and anchor arithmetic and test the
 * pointer flag bits OR-ed into coordinates. computeAnchorOffset and intersectRect return the same
 * static array on every call, so callers must read or copy the result before calling again.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixvobex.GameCanvas;

public final class Util {
	/**
	 * One generator serves nextRandom, nextRandomBounded and nextRandomSmall, so setRandomSeed
	 * makes all three repeatable.
	 */
	private static Random random = new Random();
	/**
	 * Reused result arrays: computeAnchorOffset returns anchorBuf and intersectRect returns
	 * intersectBuf, so each call overwrites the array the previous caller received.
	 */
	private static int anchorBuf[] = new int[2];
	private static int intersectBuf[] = new int[4];
	
	public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dst, int y_dst, int flag, int anchor) {
	    g.drawRegion(src, x_src, y_src, width, height, x_dst, y_dst, flag, anchor);
	}
	
	/**
	 * splitString drops empty pieces, and a piece that fails to parse is logged and left as 0,
	 * e.g. 1,,x,3 gives [1, 0, 3]. Returns null when no non-empty piece remains.
	 */
	public static int[] parseIntArray(String toParse, char divider) {
		String[] s;
		
		if((s = Util.splitString(toParse, divider)).length > 0) {
			int[] array = new int[s.length];
			for(int i=0; i<s.length; i++) {
				try {
					array[i] = Integer.parseInt(s[i]);
				} catch (NumberFormatException e) {
					System.out.println("WARNNING: parse int array wrong:" + toParse);
					e.printStackTrace();
				}
			}
			return array;
		}
		return null;
	}
	
    /**
     * Splits on every sep and skips empty pieces, so ,a,,b, yields {a, b}, and an empty string
     * yields an empty array, not null.
     */
    public static String[] splitString(String in, char sep) {
        Vector result = new Vector();
        String strpiece;
        int piecestart = 0;
        int comma;
        int length = in.length();

        while (piecestart < length) {
            comma = in.indexOf(sep, piecestart);
            if (comma == -1) {
                comma = length;
            }

            strpiece = in.substring(piecestart, comma);
            if (strpiece.length() > 0) {
                result.addElement(strpiece);
            }

            // Steps past the separator; when comma equals length the loop ends, so a trailing
            // separator adds nothing.
            piecestart = comma + 1;
        }

        String[] retval = new String[result.size()];
        result.copyInto(retval);

        return retval;
    }
	
    /**
     * Outline mode 0 draws only the text. Any other mode adds four copies shifted one pixel
     * orthogonally, and mode 2 adds the four diagonal copies too. The main color is drawn last so
     * it sits on top.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y, Font font, int color, int outline_color, int anchor) {
        g.setFont(font);
        if (GameCanvas.settings.outlineMode != 0) {
            g.setColor(outline_color);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
            g.drawString(str, x, y + 1, anchor);
            g.drawString(str, x + 1, y, anchor);
            if (GameCanvas.settings.outlineMode == 2) {
            	g.drawString(str, x - 1, y - 1, anchor);
            	g.drawString(str, x - 1, y + 1, anchor);
            	g.drawString(str, x + 1, y - 1, anchor);
            	g.drawString(str, x + 1, y + 1, anchor);
            }
        }
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Mode 0 draws no shadow, mode 1 draws only the left and upper copies, and any other non-zero
     * mode also draws the lower and right ones.
     */
    public static void drawShadowString(Graphics g, String str, int x, int y, Font font, int color, int shadow_color, int anchor) {
        g.setFont(font);
        if (GameCanvas.settings.outlineMode != 0) {
            g.setColor(shadow_color);
            if (GameCanvas.settings.outlineMode != 1) {
            	g.drawString(str, x, y + 1, anchor);
            	g.drawString(str, x + 1, y, anchor);
            }
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }
    
    /**
     * The color, outline_color and anchor arguments are not read. The outline is drawn in 0 and
     * the text in 16777215 (0xFFFFFF), both with anchor 33. The outline copies sit below, right,
     * left and two pixels below.
     */
    public static void drawOutlinedText(Graphics graphics, String str, int x, int y, RasterFont rasterfont, int color, int outline_color, int anchor) {
        if (GameCanvas.settings.outlineMode != 0) {
            graphics.setColor(0);
            rasterfont.drawColored(graphics, str, x, y + 1, 33);
            rasterfont.drawColored(graphics, str, x + 1, y, 33);
            rasterfont.drawColored(graphics, str, x - 1, y, 33);
            rasterfont.drawColored(graphics, str, x, y + 2, 33);
        }
        graphics.setColor(16777215);
        rasterfont.drawColored(graphics, str, x, y, 33);
    }

    /**
     * Draws the extra copies whatever outlineMode is: three at y + 2 forming a thicker lower edge,
     * then four orthogonal ones, all in bolder_color.
     */
    public static void drawBoldString(Graphics g, String str, int x, int y, Font font, int normal_color, int bolder_color, int anchor) {
        g.setFont(font);
        g.setColor(bolder_color);
        g.drawString(str, x - 1, y + 2, anchor);
        g.drawString(str, x, y + 2, anchor);
        g.drawString(str, x + 1, y + 2, anchor);
        g.setColor(bolder_color);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.setColor(normal_color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws four orthogonal copies in bolder_color when outlineMode is non-zero, then the text in
     * normal_color.
     */
    public static void drawShadowText(Graphics g, String str, int x, int y, RasterFont font, int normal_color, int bolder_color, int anchor) {
        if (GameCanvas.settings.outlineMode != 0) {
            g.setColor(bolder_color);
            font.drawColored(g, str, x - 1, y, anchor);
            font.drawColored(g, str, x, y - 1, anchor);
            font.drawColored(g, str, x, y + 1, anchor);
            font.drawColored(g, str, x + 1, y, anchor);
        }
        g.setColor(normal_color);
        font.drawColored(g, str, x, y, anchor);
    }
	
	/**
	 * Reads exactly length bytes one at a time before decoding. Returns an empty string for a
	 * length of 0 or less, and null if reading or decoding throws.
	 */
	public static String readUtf8(InputStream is, int length) {
		if (length <= 0) {
			return "";
		}
		try {
			byte[] buffer = new byte[length];
			for (int i = 0; i < length; i++) {
				buffer[i] = (byte) is.read();
			}
			String str = new String(buffer, "UTF-8");
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    /**
     * Clamps {@code val} to the range 0..3; the other two arguments are not used.
     */
    public static byte clampByte(byte min, byte val, byte max) {
        if (val < 0) {
            val = 0;
        } else if (val > 3) {
            val = 3;
        }

        return val;
    }
	
    /**
     * The lower bound is checked first, so if min exceeds max, any val below min returns min.
     */
    public static int clamp(int min, int val, int max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        } else {
            return val;
        }
    }

    /**
     * Out-of-range values jump to the opposite end, by one step only: (0, -1, 4) gives 4 and (0,
     * 5, 4) gives 0, and (0, 9, 4) also gives 0.
     */
    public static int wrapIndex(int min, int val, int max) {
        if (val < min) {
            return max;
        } else if (val > max) {
            return min;
        } else {
            return val;
        }
    }
    
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    	// Comparisons are strict, so rectangles that only share an edge do not intersect:
    	// (0,0,10,10) and (10,0,5,5) fail because 10 < 10 is false.
    	return (x1 < x2+w2) && (x2 < x1+w1 ? y1 < y2+h2 && y2 < y1+h1 : false);
    }
	
	/**
	 * Inserts zeros before the first digit until the non-comma length reaches seg. For -1,234 with
	 * seg 7 there are 5 counted characters, so two zeros give -001,234. A string already long
	 * enough, or one with no digit, is returned unchanged.
	 */
	public static String padNumberString(String str, int seg) {
        int nonCommaCount = countNonCommaChars(str);
	
        if (seg <= nonCommaCount) {
            return str;
        } else {
            String result = "";

            for (int i = 0; i < seg - nonCommaCount; i++) {
                result = result + "0";
            }

            String retval = str;
            int len = str.length();
            String cachedPrefix = "";

            for (int i = 0; i < len; i++) {
                char ch = str.charAt(i);

                if (Character.isDigit(ch)) {
                    if (i > 0) {
                        cachedPrefix = str.substring(0, i);
                    }

                    retval = cachedPrefix + result + str.substring(i, len);

                    break;
                }
            }

            return retval;
        }
    }
	
	public static int countNonCommaChars(String s) {
        int len = s.length();
        int count = 0;

        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (ch != 44) { // ,
               count++;
            }
        }

        return count;
    }
	
    /**
     * Draws frame 0 as the left cap and frame 0 with transform 2 as the right cap, then tiles
     * frame 1 between them. With spr.width 8 and width 45 the middle span is 29, so three tiles
     * cover 24. The last 5 columns come from the image region starting at x = spr.width.
     */
    public static void drawHorizontalBar(Graphics gfx, SpriteImage spr, int x, int y, int width) {
        spr.drawFrame(gfx, 0, x, y, 0);
        spr.drawFrame(gfx, 0, x + width - spr.width, y, 2);

        int reqWidth = width - (spr.width << 1);
        int i=0;

        for (; i<(reqWidth / spr.width); i++) {
            spr.drawFrame(gfx, 1, x + spr.width + spr.width * i, y, 0);         
        }

        // Fill the remaining gap with part of the middle frame
        if (i > 0) {
            reqWidth = width - (spr.width << 1);
            int drawWidth = reqWidth - (spr.width * i);
            
            spr.drawRegion(gfx, spr.width, 0, drawWidth, spr.height, x + spr.width + (spr.width * i), y, 0, 0);
        }
    }
	
	public static void clearArray(Object[] array) {
		for(int i=0; i<array.length; i++) {
			array[i] = null;
		}
	}
	
    /**
     * Generate a random number.
     */
    public static int nextRandom() {
    	return Util.random.nextInt();
    }

	/**
	 * Generate a random number from 0 to {@code end} - 1.
	 */
	public static int nextRandomBounded(int end) {
		// Masking to the low 24 bits keeps the dividend in 0..16777215, never negative, so the
		// result lies in 0..end-1 for a positive end; an end of 0 throws ArithmeticException.
		return (random.nextInt() & 0xFFFFFF) % end;
	}

	/**
	 * Generate a random number from 0 to 3; the argument is not used.
	 */
	public static int nextRandomSmall(int end) {
		// Multiplying by 4 and dividing by 0x1000000 keeps the top two of the 24 bits, e.g.
		// 0xC00000 gives 3.
		return ((random.nextInt() & 0xFFFFFF) << 2) / 0x1000000;
	}
	
	public static void setRandomSeed(long seed) {
		random.setSeed(seed);
	}
	
    /**
     * The bit values match the javax.microedition.lcdui.Graphics anchors: 8 RIGHT takes precedence
     * over 1 HCENTER, and 32 BOTTOM or 64 BASELINE both shift up by the full height before 2
     * VCENTER is checked. Width 40, height 20 and anchor 3 give (-20, -10).
     */
    public static int[] computeAnchorOffset(int width, int height, int anchor) {
        int xoff;
        int yoff;
        
        if((anchor & 8) != 0) {
            xoff = -width;
        } else {
            if((anchor & 1) != 0) {
                xoff = -(width >> 1);
            } else {
                xoff = 0;
            }
        }
        
        if((anchor & 32) == 0) {
            if((anchor & 64) == 0) {
                if((anchor & 2) == 0) {
                    yoff = 0;
                } else {
                    yoff = -(height >> 1);
                }
            } else {
                yoff = -height;
            }
        } else {
            yoff = -height;
        }
        
        anchorBuf[0] = xoff;
        anchorBuf[1] = yoff;
        
        return anchorBuf;
    }
    
	/**
	 * Rectangles are {x, y, width, height}; when they do not overlap, the width or height comes
	 * out zero or negative. {0,0,10,10} and {5,5,10,10} give {5,5,5,5}.
	 */
	public static int[] intersectRect(int[] rect1, int[] rect2) {
	    intersectBuf[0] = Math.max(rect1[0], rect2[0]);
		intersectBuf[1] = Math.max(rect1[1], rect2[1]);
		intersectBuf[2] = Math.min(rect1[0]+rect1[2], rect2[0]+rect2[2]);
		intersectBuf[3] = Math.min(rect1[1]+rect1[3], rect2[1]+rect2[3]);
		intersectBuf[2] -= intersectBuf[0];
		intersectBuf[3] -= intersectBuf[1];
		
		return intersectBuf;
	}
	
	public static boolean pointInRect(int x, int y, int rectX, int rectY, int width, int height) {
		// All edges are inclusive, so a rectangle of width 10 accepts 11 x values.
		return rectX <= x && x <= rectX+width && rectY <= y && y <= rectY+height;
	}
	
	/**
	 * False when both coordinates are -1; otherwise true only when both carry the flag bit. The
	 * two sibling tests below work the same way.
	 */
	public static boolean shareFlagB(int flagA, int flagB) {
		if(flagA == -1 && flagB == -1) {
			return false;
		}
		return ((flagA & GameConfig.FLAG_B) != 0 && (flagB & GameConfig.FLAG_B) != 0)? true:false;
	}
	
	public static boolean shareFlagA(int flagA, int flagB) {
		if(flagA == -1 && flagB == -1) {
			return false;
		}
		return ((flagA & GameConfig.FLAG_A) != 0 && (flagB & GameConfig.FLAG_A) != 0)? true:false;
	}
	
	public static boolean shareFlagC(int flagA, int flagB) {
		if(flagA == -1 && flagB == -1) {
			return false;
		}
		return ((flagA & GameConfig.FLAG_C) != 0 && (flagB & GameConfig.FLAG_C) != 0)? true:false;
	}

	// Pointer events carry one flag OR-ed into both x and y: FLAG_A on press, FLAG_B on release
	// (tap) and FLAG_C while dragging.
	public static boolean shareFlagN(int x, int y) {
		return shareFlagA(x, y);
	}

	public static boolean shareFlagP(int x, int y) {
		return shareFlagB(x, y);
	}

	public static boolean shareFlagO(int x, int y) {
		return shareFlagC(x, y);
	}
	
	/**
	 * -1 passes through unchanged, so a missing coordinate stays recognisable; otherwise all three
	 * flag bits are cleared.
	 */
	public static int stripFlags( int flags ) {		
		if(flags == -1) {
			return flags;
		}
		
		return flags & ~GameConfig.FLAG_A & ~GameConfig.FLAG_B & ~GameConfig.FLAG_C;
	}
	
	/**
	 * Gives the same result as stripFlags.
	 */
	public static int stripFlagsCopy( int flags ) {
		if(flags == -1) {
			return flags;
		}
		
		return flags & ~GameConfig.FLAG_A & ~GameConfig.FLAG_B & ~GameConfig.FLAG_C;
	}
	
    /**
     * Rounds up to a multiple of one character's width in smallFont: with a width of 12, 30
     * becomes 36 and 24 stays 24.
     */
    public static int alignToCharWidth( int value ) {
		int width = GameConfig.smallFont.stringWidth("国");
		int remain;
		
		if((remain = value % width) != 0) {
			value += width - remain;
		}
		
		return value;
	}
	
	/**
	 * A fixed permutation of 0..7 in which 1 and 2 swap and 4, 5, 6, 7 map to 6, 4, 7, 5; any
	 * other key gives 0.
	 */
	public static byte remapIndex(int key) {
		byte result = 0;
		
		switch(key) {
		case 0:
			result = 0;
			break;
			
		case 1:
			result = 2;
			break;
			
		case 2:
			result = 1;
			break;
			
		case 3:
			result = 3;
			break;
			
		case 4:
			result = 6;
			break;
			
		case 5:
			result = 4;
			break;
			
		case 6:
			result = 7;
			break;
		
		case 7:
			result = 5;
			break;
		}
		
		return result;
	}
	
	/**
	 * Formats with three fixed decimals: 12345 gives 12.345 and 5 gives 0.005.
	 */
	public static String formatDecimal3(int num) {
		String retval = "";
	
		retval += num / 1000;
		retval += ".";
		num %= 1000;
		retval += (num / 100);
		num %= 100;
		retval += (num / 10);
		num %= 10;
		retval += num;
	
		return retval;
	}
	
	/**
	 * Accepts ASCII letters and digits only, and returns true for an empty string. The loop checks
	 * every character even after a failure.
	 */
	public static boolean isAlphanumeric(String str) {
		boolean result = true;
	
		for(int i=0; i<str.length(); i++) {
			if((str.charAt(i) < 'A' || str.charAt(i) > 'Z') && (str.charAt(i) < 'a' || str.charAt(i) > 'z') && (str.charAt(i) < '0' || str.charAt(i) > '9')) {
				result = false;
			}
		}
	
		return result;
	}
	
	/**
	 * Returns true for an empty string; only the characters 0 to 9 pass.
	 */
	public static boolean isDigits(String str) {
		boolean result = true;
	
		for(int i=0; i<str.length(); i++) {
			if(str.charAt(i) < '0' || str.charAt(i) > '9') {
				result = false;
			}
		}
	
		return result;
	}
	
	/**
	 * Scans the first count entries from the end and returns the slot after the last entry below
	 * num, so num lands before equal values. With {1,3,5}, num 4 gives 2, num 3 gives 1 and num 0
	 * gives 0. Returns -1, not 0, when count is 0.
	 */
	public static int findInsertIndex(int count, int num, int[] array) {
		if(count != 0) {
			for(int i=count-1; i>=0; i--) {
				if(array[i] < num) {
					return i + 1;
				}
			}
		
			return 0;
		}
	
		return -1;
	}
	
	/**
	 * Pads 0..9 with one leading zero, e.g. 7 gives 07; numbers of 10 and above are unchanged.
	 */
	public static String twoDigits(int number) {
		StringBuffer sb = new StringBuffer();
	
		if(number > 9) {
			sb.append(number);
		} else {
			sb.append(0);
			sb.append(number);
		}
	
		return sb.toString();
	}
	
	/**
	 * Pads to three digits: 7 gives 007 and 42 gives 042.
	 */
	public static String threeDigits(int number) {
		StringBuffer sb = new StringBuffer();

		if(number > 99) {
			sb.append(number);
		} else if(number > 9) {
			sb.append(0);
			sb.append(number);
		} else {
			sb.append(0);
			sb.append(0);
			sb.append(number);
		}

		return sb.toString();
	}
}
