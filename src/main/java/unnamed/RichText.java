package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;

/**
 * 这个类用于格式化输出富文本
 * 格式化的内容可以是文字，图片。
 */
public final class RichText {
	/**
	 * Action ids tag each ActionItem in elements; release, draw and layout branch on them, and an
	 * id none of them handles is passed through layout unchanged and ignored by draw.
	 */
	private static final byte ACTIONID_TEXT = 1;
	private static final byte ACTIONID_IMAGE = 0;
	private static final byte ACTIONID_IMAGE_FRAME = 6;
	private static final byte ACTIONID_FLUSH = 5;
	private static final byte ACTIONID_COLOR = 2;
	private static final byte ACTIONID_FONT = 3;
	private static final byte ACTIONID_ANCHOR = 4;
	private static final byte ACTIONID_SPRITE = 8;
	private static final byte ACTIONID_SPRITE_AVATAR_AS_ROLE = 9;
	private static final byte ACTIONID_LOCATE = 10;

	/**
	 * Holds the items parsed by setText until layout swaps in the wrapped list, where explicit
	 * FLUSH items and FLUSH items from wrapping mark line ends.
	 */
	private Vector elements;

	/**
	 * Scratch list shared by every instance while layout runs; layout hands it to the instance and
	 * nulls it, so the next setText allocates a new one and no two instances end up drawing the
	 * same list.
	 */
	private static Vector laidOut;
	private int maxWidth;
	private int totalHeight;
	private int lineWidth;
	private static Font font;
	/**
	 * Static, so a FONT item read by layout or draw sets it for every instance; both read it from
	 * the same small font.
	 */
	private static int lineHeight;
	private int offset;
	private String[] roleName;
	private String[] taskInfo;
	private String[] itemInfo;
	private String[] achievementInfo;
	private Stopwatch stopwatch;
	private static BitmapFont numberFont;
	/**
	 * Set by FONT items while drawing: below 16 the system font is used, and from 16 up the bitmap
	 * number font is used.
	 */
	private int fontMode = 0;

	static {
		int fontSizes[] = { 20, 24, 17 };
		font = GameConfig.smallFont;
		lineHeight = font.getHeight();
	}

	/**
	 * The bitmap number font is loaded once per class, on the first construction.
	 */
	public RichText() {
		if (numberFont == null){
			numberFont = new BitmapFont("uires/_shuzi");
		}
		elements = new Vector();
		if (laidOut == null) {
			laidOut = new Vector();
		}
	}

	/**
	 * Parses and wraps in one step; the result is ready for draw and getHeight.
	 */
	public static RichText create(String text, int maxWidth) {
		RichText dialogDisplay = new RichText();
		dialogDisplay.setText(text, maxWidth);
		return dialogDisplay;
	}

	/**
	 * Builds an ASPRITE tag whose sheet path comes from the item's catalog type and whose module
	 * index is the item's template id, so setText turns it into a SPRITE item.
	 */
	public static String itemSpriteTag(Item item) {
		return new StringBuffer().append("[ASPRITE_START").append(GameCanvas.getIconPath((int) item.catalogType)).append(",").append(item.templateId).append("/ASPRITE_END]").toString();
	}

	/**
	 * Clears the resource references of each element. The image or sheet name is passed to
	 * SpriteImage.release or Sprite.release before its reference is set to null, because the name
	 * is read from that reference.
	 */
	public final void release() {
		for (int i = 0; i < elements.size(); i++) {
			ActionItem element = (ActionItem) elements.elementAt(i);
			if (element.type == ACTIONID_TEXT) {
				element.text = null;
			} else if (element.type == ACTIONID_IMAGE) {
				SpriteImage.release(element.imageRef.name, (byte) 0);
				element.imageRef = null;
			} else if (element.type == ACTIONID_IMAGE_FRAME) {
				SpriteImage.release(element.imageRef.name, (byte) 0);
				element.imageRef = null;
			} else if (element.type == ACTIONID_SPRITE) {
				Sprite.release(element.sheetRef.name);
				element.sheetRef = null;
			} else if (element.type == ACTIONID_SPRITE_AVATAR_AS_ROLE) {
				element.pathRef = null;
			}
		}
	}

	public final int getHeight() {
		return totalHeight;
	}

	public final int getWidth() {
		return maxWidth;
	}

	// Width of the last laid-out line; for text on one line, the width of the whole text.
	public final int getLineWidth() {
		return lineWidth;
	}

	// Sets the width used for anchoring; the laid-out lines are kept as they are.
	public final void setWidth(int width) {
		maxWidth = width;
	}

	/**
	 * Sums only plain IMAGE widths and TEXT widths measured with the system font; frame, sprite
	 * and avatar elements and line breaks add nothing.
	 */
	public final int getContentWidth() {
		int width = 0;
		for (int i = 0; i < elements.size(); i++) {
			ActionItem element = (ActionItem) elements.elementAt(i);
			if (element.type == ACTIONID_IMAGE) {
				width += element.imageRef.width;
			} else if (element.type == ACTIONID_TEXT) {
				width += font.stringWidth(element.text);
			}
		}
		return width;
	}

	/**
	 * Indexes the laid-out list, so FLUSH and other non-text items take positions too; for those
	 * it returns whatever their text field holds.
	 */
	public final String getText(int i) {
		ActionItem element = (ActionItem) elements.elementAt(i);
		return element.text;
	}

	/**
	 * Draws the laid-out elements starting at (x, y) and returns the y of the line after the last
	 * FLUSH. Colour, anchor and fontMode carry over from element to element; each call starts
	 * again with the system font.
	 */
	public final int draw(Graphics g, int x, int y, int stroke, int strokeColor) {
		// originX is where each FLUSH returns x and the base that anchoring and LOCATE offsets are
		// measured from.
		int originX = x;
		fontMode = 0;
		g.setFont(font);
		int fontColor = 0;
		int anchor = 0;
		for (int i = 0; i < elements.size(); i++) {
			ActionItem element = (ActionItem) elements.elementAt(i);
			if (element.type == ACTIONID_TEXT) {
				String s = element.text;
				int ox = x;

				// anchor 2: centered, anchor 1: right aligned
				if (anchor == 2) {
					// Centers the text in maxWidth; for example, with maxWidth 100 and a string 40
					// pixels wide, x becomes originX + 30.
					x = originX + (maxWidth - font.stringWidth(s) >> 1);
				} else if (anchor == 1) {
					x = originX + (maxWidth - font.stringWidth(s));
				}
				// A non-negative strokeColor replaces the colour of every text element, so COLOR
				// items only change the text colour when strokeColor is negative.
				if (strokeColor >= 0) {
					fontColor = strokeColor;
				}
				int w = 0;
				if (fontMode < 16) {
					if (stroke >= 0) {
						Util.drawShadowString(g, s, x, y, font, fontColor, stroke, 0);
					} else {
						g.setColor(fontColor);
						g.drawString(s, x, y, 0);
					}
					w = font.stringWidth(s);
				} else {
					// font modes from 16 up use the bitmap number font, low bits pick the palette
					int index = fontMode & 0x000f;
					numberFont.setPalette(index);
					// Centers the bitmap glyphs vertically in the system line height; for example,
					// FONT=17 selects palette 17 & 0x0f = 1.
					numberFont.drawText(g, s, x, y + (lineHeight - numberFont.getLineHeight()) / 2, 0);
					w = numberFont.measureText(s);
				}
				int dx = ox;
				// The next element starts right after this one, measured from where this element
				// started before anchoring moved x.
				x = ox + w;
			} else if (element.type == ACTIONID_IMAGE) {
				if (element.imageRef != null) {
					element.imageRef.drawAt(g, x, y + (lineHeight - element.imageRef.height) / 2);
					x += element.imageRef.width;
				}
			} else if (element.type == ACTIONID_IMAGE_FRAME) {
				if (element.imageRef != null) {
					element.imageRef.drawFrame(g, element.index, x, y + (lineHeight - element.imageRef.height) / 2, 0);
					x += element.imageRef.width;
				}
			} else if (element.type == ACTIONID_SPRITE) {
				if (element.sheetRef != null) {
					if (element.sheetRef.scale != 1) {
						// drawModule is given coordinates divided by scale, which suggests the
						// scaled graphics context multiplies them back. The advance uses the
						// scaled width.
						element.sheetRef.drawModule(g, element.index, x / element.sheetRef.scale, (y + (lineHeight - element.sheetRef.getModuleHeight(element.index) * element.sheetRef.scale) / 2) / element.sheetRef.scale, 0);
						// The advance is the module width times scale, matching the width layout
						// used to wrap, so drawn lines and wrapped lines agree.
						x += element.sheetRef.getModuleWidth(element.index) * element.sheetRef.scale;
					} else {
						element.sheetRef.drawModule(g, element.index, x, y + (lineHeight - element.sheetRef.getModuleHeight(element.index)) / 2, 0);
						x += element.sheetRef.getModuleWidth(element.index);
					}
				}
			} else if (element.type == ACTIONID_SPRITE_AVATAR_AS_ROLE) {
				if (element.pathRef != null) {
					// Avatars are always drawn with animation 15. Their width comes from the horizontal
					// extent of their bounds.
					element.pathRef.setAnimation(15);
					element.pathRef.setPosition(x, y + (lineHeight - element.pathRef.sprite.getModuleHeight(0)) / 2);
					element.pathRef.paint(g);
					// The advance uses the same bounds difference that layout used; for example,
					// bounds left -10 and right 14 give 24 pixels.
					x += (element.pathRef.getPixels()[2] - element.pathRef.getPixels()[0]);
				}
			} else if (element.type == ACTIONID_COLOR) {
				g.setColor(element.value);
				fontColor = (element.value);
			} else if (element.type == ACTIONID_FLUSH) {
				// FLUSH items come from NEWLINE tags, from wrapping and from the one layout
				// appends at the end, so the returned y is one line below the last line drawn.
				y += lineHeight;
				x = originX;
			} else if (element.type == ACTIONID_LOCATE) {
				int col = element.value;
				// LOCATE sets x to an absolute pixel column measured from originX, not an offset
				// from the current x.
				x = originX + col;
			} else if (element.type == ACTIONID_FONT) {
				fontMode = element.value;
				// The same small font is set again and lineHeight is read from it again, so a FONT
				// item changes only fontMode.
				g.setFont(font);
				lineHeight = font.getHeight();
			} else if (element.type == ACTIONID_ANCHOR) {
				anchor = element.value;
			}
		}
		return y;
	}

	/**
	 * Wraps the parsed elements into lines no wider than maxWidth, adding FLUSH items where a line
	 * fills, and totals the height line by line. It must run once right after parsing, because it
	 * replaces elements with the wrapped list and gives up the static scratch list.
	 */
	private void layout() {
		lineWidth = 0;
		totalHeight = 0;
		int max = elements.size();
		for (int i = 0; i < max; i++) {
			ActionItem element = (ActionItem) ((ActionItem) elements.elementAt(i));
			if (element.type == ACTIONID_FONT) {
				lineHeight = font.getHeight();
			} else if (element.type == ACTIONID_FLUSH) {
				lineWidth = 0;
				laidOut.addElement(element);
				totalHeight += lineHeight;
				continue;
			} else if (element.type == ACTIONID_TEXT) {
				layoutText(element.text, maxWidth - lineWidth, font);
				continue;
			} else if (element.type == ACTIONID_IMAGE || element.type == ACTIONID_IMAGE_FRAME) {
				// An element wider than the space left starts a new line, and its own width
				// becomes that line's width; an element wider than maxWidth still goes on a line
				// by itself.
				if (maxWidth - lineWidth < element.imageRef.width) {
					laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
					totalHeight += lineHeight;
					lineWidth = element.imageRef.width;
				} else {
					lineWidth += element.imageRef.width;
				}
				laidOut.addElement(element);
				continue;
			} else if (element.type == ACTIONID_SPRITE) {
				if (element.sheetRef.scale != 1) {
					if (maxWidth - lineWidth < element.sheetRef.getModuleWidth(element.index) * element.sheetRef.scale) {
						laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
						totalHeight += lineHeight;
						lineWidth = element.sheetRef.getModuleWidth(element.index) * element.sheetRef.scale;
					} else {
						lineWidth += element.sheetRef.getModuleWidth(element.index) * element.sheetRef.scale;
					}
				} else {
					if (maxWidth - lineWidth < element.sheetRef.getModuleWidth(element.index)) {
						laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
						totalHeight += lineHeight;
						lineWidth = element.sheetRef.getModuleWidth(element.index);
					} else {
						lineWidth += element.sheetRef.getModuleWidth(element.index);
					}
				}
				laidOut.addElement(element);
				continue;
			} else if (element.type == ACTIONID_SPRITE_AVATAR_AS_ROLE) {
				if (maxWidth - lineWidth < element.pathRef.getPixels()[2] - element.pathRef.getPixels()[0]) {
					laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
					totalHeight += lineHeight;
					lineWidth = (element.pathRef.getPixels()[2] - element.pathRef.getPixels()[0]);
				} else {
					lineWidth += (element.pathRef.getPixels()[2] - element.pathRef.getPixels()[0]);
				}
				laidOut.addElement(element);
				continue;
			}
			// COLOR, ANCHOR, LOCATE and FONT items take no width and are copied in order, so they
			// take effect at the same point when drawing.
			laidOut.addElement(element);
		}
		// Counts the last line, which has no FLUSH of its own; for example, text that wraps once
		// ends with two FLUSH items and a height of 2 * lineHeight.
		totalHeight += lineHeight;
		laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
		elements = laidOut;
		laidOut = null;
	}

	// wraps text into lines, width is the space left on the current line
	private void layoutText(String text, int width, Font font) {
		// The first pass fits the text into width, the space left on the current line; each pass
		// after a break uses the full maxWidth, since lineWidth is then 0.
		outer: for (;;) {
			if (text == null) {
				return;
			}
			int w = font.stringWidth(text);
			int cw = lineWidth + w;
			// lineWidth + w <= maxWidth is the same test as w <= width, so a text that fits is
			// added whole and adds its width to the line.
			if (cw <= maxWidth) {
				lineWidth += font.stringWidth(text);
				laidOut.addElement(new ActionItem(text));
				return;
			} else {
				for (int i = 0; i < text.length(); i++) {
					// Finds the first character that no longer fits; for example, with 30 pixels
					// left and characters 12 pixels wide, i is 2, so two characters stay on this
					// line and the rest moves to the next.
					if (font.substringWidth(text, 0, i + 1) > width) {
						// When not even the first character fits, only a line break is added and
						// the whole text is tried again on an empty line.
						if (i == 0) {
							laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
							totalHeight += lineHeight;
							lineWidth = 0;
							width = maxWidth;
							continue outer;
						}
						laidOut.addElement(new ActionItem(text.substring(0, i)));
						laidOut.addElement(new ActionItem(ACTIONID_FLUSH, 0));
						totalHeight += lineHeight;
						lineWidth = 0;
						if (i < text.length()) {
							text = text.substring(i, text.length());
							width = maxWidth;
							continue outer;
						}
						return;
					}
				}
			}
			return;
		}
	}

	/**
	 * Splits text into TEXT items and tag items, then calls layout. A tag is read only where it
	 * starts at index i and its end marker follows; otherwise it stays part of the plain text.
	 * Plain text since startIndex is added before each tag item, so the order is kept.
	 */
	public final void setText(String text, int width) {
		this.maxWidth = width;
		if (laidOut == null) {
			laidOut = new Vector();
		}
		// Both lists are emptied first, so a second call replaces the earlier content rather than
		// adding to it.
		laidOut.removeAllElements();
		elements.removeAllElements();
		int startIndex = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.startsWith("[IMGSTART", i)) {
				int s = text.indexOf("[IMGSTART", i) + "[IMGSTART".length();
				if (text.indexOf("/IMGEND]", s) != -1) {
					int e = text.indexOf("/IMGEND]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					elements.addElement(new ActionItem(imageText, ACTIONID_IMAGE));
					startIndex = e + "/IMGEND]".length();
					// Minus one because the loop's i++ then moves past the end marker, to the
					// first character after the tag.
					i = e + "/IMGEND]".length() - 1;
				}
			} else if (text.startsWith("[IMGCLIPSTART", i)) {
				int s = text.indexOf("[IMGCLIPSTART", i) + "[IMGCLIPSTART".length();
				if (text.indexOf("/IMGCLIP_END]", s) != -1) {
					int e = text.indexOf("/IMGCLIP_END]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = imageText.indexOf(",");
					if (comma != -1) {
						// The clip frame index comes after the comma; without a comma frame 0 is
						// used.
						int index = Integer.parseInt(imageText.substring(comma + 1, imageText.length()));
						elements.addElement(new ActionItem(imageText.substring(0, comma), index, ACTIONID_IMAGE_FRAME));
					} else {
						elements.addElement(new ActionItem(imageText, 0, ACTIONID_IMAGE_FRAME));
					}
					startIndex = e + "/IMGCLIP_END]".length();
					i = e + "/IMGCLIP_END]".length() - 1;
				}
			} else if (text.startsWith("[ASPRITE_START", i)) {
				int s = text.indexOf("[ASPRITE_START", i) + "[ASPRITE_START".length();
				if (text.indexOf("/ASPRITE_END]", s) != -1) {
					int e = text.indexOf("/ASPRITE_END]", s);
					String spriteText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = spriteText.indexOf(",");
					if (comma != -1) {
						int index = Integer.parseInt(spriteText.substring(comma + 1, spriteText.length()));
						elements.addElement(new ActionItem(spriteText.substring(0, comma), index, ACTIONID_SPRITE));
					} else {
						elements.addElement(new ActionItem(spriteText, 0, ACTIONID_SPRITE));
					}
					startIndex = e + "/ASPRITE_END]".length();
					i = e + "/ASPRITE_END]".length() - 1;
				}
			}
			// A second chain of checks runs at the same i; after a tag from the first chain has
			// been read, i rests on that tag's closing bracket, which matches none of these
			// prefixes.
			if (text.startsWith("[ASPRITEINSTANCE_START", i)) {
				int s = text.indexOf("[ASPRITEINSTANCE_START", i) + "[ASPRITEINSTANCE_START".length();
				if (text.indexOf("/ASPRITEINSTANCE_END]", s) != -1) {
					int e = text.indexOf("/ASPRITEINSTANCE_END]", s);
					String spriteText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = spriteText.indexOf(",");
					if (comma != -1) {
						int id = Integer.parseInt(spriteText.substring(comma + 1, spriteText.length()));
						elements.addElement(new ActionItem(spriteText.substring(0, comma), id, (byte) ACTIONID_SPRITE_AVATAR_AS_ROLE));
					} else {
						elements.addElement(new ActionItem(spriteText, 0, (byte) ACTIONID_SPRITE_AVATAR_AS_ROLE));
					}
					startIndex = e + "/ASPRITEINSTANCE_END]".length();
					i = e + "/ASPRITEINSTANCE_END]".length() - 1;
				}
			} else if (text.startsWith("[ROLE_NAME_START", i)) {
				int s = text.indexOf("[ROLE_NAME_START", i) + "[ROLE_NAME_START".length();
				if (text.indexOf("/ROLE_NAME_END]", s) != -1) {
					int e = text.indexOf("/ROLE_NAME_END]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = imageText.indexOf(",");
					int id = 0;
					String name = imageText;
					if (comma != -1) {
						id = Integer.parseInt(imageText.substring(comma + 1, imageText.length()));
						elements.addElement(new ActionItem(imageText.substring(0, comma)));
						name = imageText.substring(0, comma);
					} else {
						elements.addElement(new ActionItem(imageText));
					}

					roleName = new String[2];
					roleName[0] = id + "";
					roleName[1] = name + "";

					startIndex = e + "/ROLE_NAME_END]".length();
					i = e + "/ROLE_NAME_END]".length() - 1;
				}
			} else if (text.startsWith("[TASK_START", i)) {
				int s = text.indexOf("[TASK_START", i) + "[TASK_START".length();
				if (text.indexOf("/TASK_END]", s) != -1) {
					int e = text.indexOf("/TASK_END]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = imageText.indexOf(",");
					int id = 0;
					String name = imageText;
					if (comma != -1) {
						id = Integer.parseInt(imageText.substring(comma + 1, imageText.length()));
						elements.addElement(new ActionItem(imageText.substring(0, comma)));
						name = imageText.substring(0, comma);
					} else {
						elements.addElement(new ActionItem(imageText));
					}

					startIndex = e + "/TASK_END]".length();
					i = e + "/TASK_END]".length() - 1;
					taskInfo = new String[2];
					taskInfo[0] = id + "";
					taskInfo[1] = name + "";
				}
			} else if (text.startsWith("[ITME_START", i)) {
				int s = text.indexOf("[ITME_START", i) + "[ITME_START".length();
				if (text.indexOf("/ITME_END]", s) != -1) {
					int e = text.indexOf("/ITME_END]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = imageText.indexOf(",");
					String id = imageText;
					String value[] = new String[2];
					if (comma != -1) {
						value[0] = imageText.substring(comma + 1, imageText.length());
						int comma2 = value[0].indexOf(",");
						String tempId = value[0].substring(0, comma2);
						value[1] = value[0].substring(comma2 + 1, value[0].length());
						value[0] = tempId;
						elements.addElement(new ActionItem(imageText.substring(0, comma)));
						id = imageText.substring(0, comma);
					} else {
						elements.addElement(new ActionItem(imageText));
					}

					startIndex = e + "/ITME_END]".length();
					i = e + "/ITME_END]".length() - 1;
					itemInfo = new String[3];
					itemInfo[0] = value[0] + "";
					itemInfo[1] = value[1] + "";
					itemInfo[2] = id + "";
				}
			} else if (text.startsWith("[ACHIEVEMENT_START", i)) {
				int s = text.indexOf("[ACHIEVEMENT_START", i) + "[ACHIEVEMENT_START".length();
				if (text.indexOf("/ACHIEVEMENT_START]", s) != -1) {
					int e = text.indexOf("/ACHIEVEMENT_START]", s);
					String imageText = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					int comma = imageText.indexOf(",");
					int id = 0;
					String name = imageText;
					if (comma != -1) {
						id = Integer.parseInt(imageText.substring(comma + 1, imageText.length()));
						elements.addElement(new ActionItem(imageText.substring(0, comma)));
						name = imageText.substring(0, comma);
					} else {
						elements.addElement(new ActionItem(imageText));
					}

					startIndex = e + "/ACHIEVEMENT_START]".length();
					i = e + "/ACHIEVEMENT_START]".length() - 1;
					achievementInfo = new String[2];
					achievementInfo[0] = id + "";
					achievementInfo[1] = name + "";
				}
			} else if (text.startsWith("FONT=", i)) {
				int code = i + "FONT=".length();
				String textMode = text.substring(code, code + 2);
				byte mode = Byte.parseByte(textMode);
				if (startIndex < i) {
					elements.addElement(new ActionItem(text.substring(startIndex, i)));
				}
				elements.addElement(new ActionItem(ACTIONID_FONT, mode));
				startIndex = i + "FONT=".length() + 2;
				// i points at the first digit, and the loop's i++ moves it to the second digit,
				// which matches no tag; startIndex skips both digits.
				i = i + "FONT=".length();
			} else if (text.startsWith("ANCHOR", i)) {
				int code = i + "ANCHOR".length();
				String anchorValue = text.substring(code, code + 1);
				byte anchor = Byte.parseByte(anchorValue);
				if (startIndex < i) {
					elements.addElement(new ActionItem(text.substring(startIndex, i)));
				}
				elements.addElement(new ActionItem(ACTIONID_ANCHOR, anchor));
				startIndex = i + "ANCHOR".length() + 1;
				i = i + "ANCHOR".length();
			} else if (text.startsWith("[CT", i)) {
				int s = text.indexOf("[CT", i) + "[CT".length();
				if (text.indexOf("/CD]", s) != -1) {
					int e = text.indexOf("/CD]", s);

					String colorString = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					// values 0..6 are palette indices, anything else is a raw color
					int index = Integer.parseInt(colorString);
					if (index >= 0 && index < 7) {
						elements.addElement(new ActionItem(ACTIONID_COLOR, GameConfig.palette[index]));
					} else {
						elements.addElement(new ActionItem(ACTIONID_COLOR, Integer.parseInt(colorString)));
					}
					startIndex = e + "/CD]".length();
					i = e + "/CD]".length() - 1;
				}
			} else if (text.startsWith("[LOCATE", i)) {
				int s = text.indexOf("[LOCATE", i) + "[LOCATE".length();
				if (text.indexOf("/LOCATE]", s) != -1) {
					int e = text.indexOf("/LOCATE]", s);
					String colorString = text.substring(s, e);
					if (startIndex < i) {
						elements.addElement(new ActionItem(text.substring(startIndex, i)));
					}
					// Spaces around the number are trimmed before parsing; the number is the pixel
					// column draw moves to.
					int index = Integer.parseInt(colorString.trim());
					elements.addElement(new ActionItem(ACTIONID_LOCATE, index));
					startIndex = e + "/LOCATE]".length();
					i = e + "/LOCATE]".length() - 1;
				}
			} else if (text.startsWith("NEWLINE", i)) {
				int temp = i;
				i = i + "NEWLINE".length();
				if (startIndex < temp) {
					elements.addElement(new ActionItem(text.substring(startIndex, temp)));
				}
				elements.addElement(new ActionItem(ACTIONID_FLUSH, 0));
				startIndex = i;
				// Offsets the loop's i++, so scanning resumes at the first character after
				// NEWLINE.
				i--;
			}
		}
		// Text after the last tag becomes one final TEXT item.
		if (startIndex < text.length()) {
			elements.addElement(new ActionItem(text.substring(startIndex, text.length())));
		}
		layout();
	}

	public final String[] getFields() {
		return roleName;
	}

	public final String[] getTasks() {
		return taskInfo;
	}

	public final String[] getAchievements() {
		return achievementInfo;
	}

	public final String[] getItems() {
		return itemInfo;
	}

	/**
	 * colorTag, locateTag, fontTag, imageTag, imageClipTag and spriteTag build the same markers
	 * setText parses, so their output can be joined into the text given to setText.
	 */
	public static String colorTag(int index) {
		return new StringBuffer().append("[CT").append(index).append("/CD]").toString();
	}

	public static String locateTag(int col) {
		return new StringBuffer().append("[LOCATE").append(col).append("/LOCATE]").toString();
	}

	public static String fontTag(int index) {
		return new StringBuffer().append("FONT=").append(Util.twoDigits(index)).toString();
	}

	public static String imageTag(String path) {
		return new StringBuffer().append("[IMGSTART").append(path).append("/IMGEND]").toString();
	}

	public static String imageClipTag(String path, int clip) {
		return new StringBuffer().append("[IMGCLIPSTART").append(path).append(",").append(clip).append("/IMGCLIP_END]").toString();
	}

	public static String spriteTag(String path, int id) {
		return new StringBuffer().append("[ASPRITE_START").append(path).append(",").append(id).append("/ASPRITE_END]").toString();
	}

	public static String jobIconTag(int job) {
		// Job numbers start at 1 for frame 0; a job of 0 or below also gives frame 0.
		return imageClipTag("uires/_zhiye20", job - 1 >= 0 ? (job - 1) : 0);
	}

	public static String mailIconTag() {
		return imageClipTag("uires/_youjian16", 3);
	}

	// Level column text, written the way the other lists show a level, e.g. "12级".
	public static String levelTag(int level) {
		return new StringBuffer().append(level).append("级").toString();
	}

	// Online marker: the same _youjian16 frame the mail list shows for an online sender.
	public static String closeTag() {
		return imageClipTag("uires/_youjian16", 2);
	}

	/**
	 * Any non-negative value starts the stopwatch, which is created on first use; a negative value
	 * leaves it as it is.
	 */
	public final void startTimer(int start) {
		if (start < 0)
			return;
		if (stopwatch == null) {
			stopwatch = new Stopwatch();
		}
		stopwatch.start();
	}

	public final void reset() {
		offset = 0;
	}
}
