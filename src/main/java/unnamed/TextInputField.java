/*
 * Keypad-driven text entry widget. onLayout runs on each input cycle: it blinks the cursor,
 * appends digits or cycles multi-tap letters through appendMultiTap, handles delete keys and
 * reports key 17 to the owner. It can also open a ChatInputForm, whose result returns through
 * onInput, where it is validated for the mode and stored with setText. paint draws the text either
 * plainly or masked with asterisks, using cursorPos, cursorVisible and multiTapTimer that onLayout
 * maintains. fromStream builds a field from a resource stream and turns style bits into inputMode
 * and widget flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ixvobex.GameCanvas;
import ixvobex.MyMIDlet;
import ixvobex.UiManager;

/**
 * Text field with three entry styles chosen by inputMode: 2 appends digits directly, 4 and 8 use
 * multi-tap letters, 1 hands editing to a ChatInputForm. The field is always its own
 * TextInputListener for that form.
 */
public final class TextInputField extends Widget implements TextInputListener {

    /**
     * appendMultiTap tells keys apart by array identity (==), so each key needs its own array. The
     * first entry is the digit and the letters follow in case pairs.
     */
    private static String[] keys0 = {"0"};
    private static String[] keys1 = {"1"};
    private static String[] keys2 = {"2", "A", "a", "B", "b", "C", "c"};
    private static String[] keys3 = {"3", "D", "d", "E", "e", "F", "f"};
    private static String[] keys4 = {"4", "G", "g", "H", "h", "I", "i"};
    private static String[] keys5 = {"5", "J", "j", "K", "k", "L", "l"};
    private static String[] keys6 = {"6", "M", "m", "N", "n", "O", "o"};
    private static String[] keys7 = {"7", "P", "p", "Q", "q", "R", "r", "S", "s"};
    private static String[] keys8 = {"8", "T", "t", "U", "u", "V", "v"};
    private static String[] keys9 = {"9", "W", "w", "X", "x", "Y", "y", "Z", "z"};
    /**
     * Colour used for the text while the field is active; frameColor is used otherwise.
     */
    private int focusColor = 0xffffff;
    private String[] lastKeys = null;
    private String text;
    private int maxLength;
    private String title;
    private int inputMode;
    private int cursorPos = 0;
    private boolean cursorVisible = false;
    /**
     * Time of the last multi-tap press. A press on the same key within 2000 ms of it replaces the
     * previous character instead of appending.
     */
    private long lastKeyTime = System.currentTimeMillis();
    /**
     * One-based position in lastKeys of the character that the next repeated press will produce.
     */
    private byte keyIndex = 1;
    /**
     * Started on every multi-tap press. paint shows the newest character unmasked while less than
     * 2000 ms have passed.
     */
    private Stopwatch multiTapTimer = new Stopwatch();
    private Stopwatch cursorTimer = new Stopwatch();

    /**
     * 设置输入法方式
     *
     * @param inputMode 输入法方式
     */
    public final void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    public final void onLayout(int eventType, int keyCode, int x, int y, int modifiers) {
        if (eventType != 0) {
            saveBounds();
        }
        // Nothing is handled while the field is inactive or its text is null.
        if (active && text != null) {
            // When GameConfig.soundEnabled is set and the event carries non-negative coordinates,
            // editing moves to a ChatInputForm prefilled with the current text. The early return
            // skips all key handling for this cycle; the result later comes back through onInput.
            if (GameConfig.soundEnabled && (x >= 0) && (y >= 0)) {
                ChatInputForm chatInputForm = new ChatInputForm(title, "! 限制字符为:" + maxLength, maxLength, inputMode, GameCanvas.getInstance(), this, 0, 2, null, false);
                chatInputForm.setInputText(text);
                MyMIDlet.setDisplayable(chatInputForm);
                return;
            }
            if (inputMode != 8 && inputMode != 4) {
                if (inputMode == 1) {
                    // The cursor toggles at most once every 500 ms, and restarting the timer
                    // begins the next interval.
                    if (cursorTimer.getElapsed() >= 500) {
                        cursorTimer.start();
                        cursorVisible = !cursorVisible;
                    }
                    // In mode 1 key 17 opens an empty ChatInputForm instead of reporting to the
                    // owner.
                    if (keyCode == 17) {
                        ChatInputForm chatInputForm = new ChatInputForm(title, "! 限制字符为:" + maxLength, maxLength, inputMode, GameCanvas.getInstance(), this, 0, 2, null, false);
                        MyMIDlet.setDisplayable(chatInputForm);
                    }
                } else if (inputMode == 2) {
                    if (cursorTimer.getElapsed() >= 500) {
                        cursorTimer.start();
                        cursorVisible = !cursorVisible;
                    }
                    if (text.length() < maxLength) {
                        // cursorPos is raised up front and lowered again in the default case, so a
                        // key other than 1 to 10 leaves it unchanged.
                        cursorPos++;
                        // 数字键直接追加对应数字
                        switch (keyCode) {
                            case 1:
                                // Key codes 1 to 10 append the digits 0 to 9 (digit = keyCode -
                                // 1). Example: keyCode 3 appends "2".
                                this.text = this.text + 0;
                                break;
                            case 2:
                                this.text = this.text + 1;
                                break;
                            case 3:
                                this.text = this.text + 2;
                                break;
                            case 4:
                                this.text = this.text + 3;
                                break;
                            case 5:
                                this.text = this.text + 4;
                                break;
                            case 6:
                                this.text = this.text + 5;
                                break;
                            case 7:
                                this.text = this.text + 6;
                                break;
                            case 8:
                                this.text = this.text + 7;
                                break;
                            case 9:
                                this.text = this.text + 8;
                                break;
                            case 10:
                                this.text = this.text + 9;
                                break;
                            default:
                                cursorPos--;
                        }
                    }
                }
            } else if (text.length() < maxLength) {
                // In modes 4 and 8 the cursor blinks only while the text is below maxLength.
                if (cursorTimer.getElapsed() >= 500) {
                    cursorTimer.start();
                    cursorVisible = !cursorVisible;
                }
                cursorPos++;
                // 数字键多次按下在对应字符间切换
                switch (keyCode) {
                    case 1:
                        // Key codes 1 to 10 select keys0 to keys9. The timer is restarted after
                        // each press so paint can briefly show the new character.
                        this.appendMultiTap(2000, keys0);
                        multiTapTimer.start();
                        break;
                    case 2:
                        this.appendMultiTap(2000, keys1);
                        multiTapTimer.start();
                        break;
                    case 3:
                        this.appendMultiTap(2000, keys2);
                        multiTapTimer.start();
                        break;
                    case 4:
                        this.appendMultiTap(2000, keys3);
                        multiTapTimer.start();
                        break;
                    case 5:
                        this.appendMultiTap(2000, keys4);
                        multiTapTimer.start();
                        break;
                    case 6:
                        this.appendMultiTap(2000, keys5);
                        multiTapTimer.start();
                        break;
                    case 7:
                        this.appendMultiTap(2000, keys6);
                        multiTapTimer.start();
                        break;
                    case 8:
                        this.appendMultiTap(2000, keys7);
                        multiTapTimer.start();
                        break;
                    case 9:
                        this.appendMultiTap(2000, keys8);
                        multiTapTimer.start();
                        break;
                    case 10:
                        this.appendMultiTap(2000, keys9);
                        multiTapTimer.start();
                        break;
                    default:
                        cursorPos--;
                }
            }

            // Keys 20 and 11 remove the last character in every mode.
            if (keyCode == 20 || keyCode == 11) {
                text = deleteLast(text, cursorPos);
            }
            // setText moves cursorPos to the end of the text, so the adjustments below start from
            // text.length().
            setText(text);
            // Keys 5 and 7 skip the cursor keys and the clamp.
            if (keyCode != 5 && keyCode != 7) {
                switch (keyCode) {
                    case 15:
                        // Key 15 also removes the last character; with the cursor at 0 the text
                        // becomes empty.
                        text = deleteLast(text, cursorPos);
                        break;
                    case 16:
                        // Since setText has just placed the cursor at the end, this increment is
                        // clamped straight back to the length below.
                        cursorPos++;
                        break;
                }
                // Keeps cursorPos within 0 to text.length().
                if (cursorPos < 0) {
                    cursorPos = 0;
                } else if (cursorPos >= text.length()) {
                    cursorPos = text.length();
                }
            }
            // Key 17 reports action 0 to the owner in every mode except 1, where it opens the
            // input form instead.
            if ((inputMode != 1) && (keyCode == 17)) {
                owner.onAction((byte) 0, this);
            }
        }
    }

    /**
     * 获取文本框内容
     *
     * @return 返回文本框内容
     */
    public final String getText() {
        return this.text;
    }

    /**
     * 设置文本框最大长度
     *
     * @param maxLength 最大长度
     */
    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * 设置文本框内容
     *
     * @param text 文本框内容
     */
    public final void setText(String text) {
        this.text = text;
        // A null text gives cursor 0; otherwise the cursor is placed after the last character.
        cursorPos = (this.text == null) ? 0 : this.text.length();
    }

    /**
     * 绘制文本框
     *
     * @param g 画笔
     */
    public final void paint(Graphics g) {
        super.paint(g);
        boolean skinDrawn = false;
        // Skins of type 0 or 5 are drawn after the text (at the end); other skins are drawn before
        // it. skinDrawn makes sure drawSkin runs exactly once.
        if (skin != null) {
            if (skin.type != 0 && skin.type != 5) {
                super.drawSkin(g);
                skinDrawn = true;
            }
        }

        g.setFont(font);
        if (!getActive()) {
            g.setColor(this.frameColor);
        } else {
            g.setColor(focusColor);
        }

        // Text starts 3 pixels inside the skin border. Its vertical position below is top +
        // (height - font height) / 2; example: height 20 with a 12-pixel font gives top + 4.
        int textX = left + skinWidth + 3;
        String masked;
        int length;
        // Masked drawing applies whenever bit 4 of inputMode is set. Of the modes fromStream
        // assigns, only 4 has that bit.
        if ((inputMode & 4) != 0) {
            length = text.length();

            masked = "";
            // Builds length - 1 asterisks. Example: "abc" gives "**", leaving room for the newest
            // character.
            for (int i = length - 1; i > 0; --i) {
                masked = masked + '*';
            }

            // Within 2000 ms of a multi-tap press the last character is drawn in clear after the
            // asterisks. A one-character text is drawn whole.
            if (multiTapTimer.isStarted() && multiTapTimer.getElapsed() < 2000) {
                g.drawString(masked, textX + 2, top + (this.height - font.getHeight()) / 2, 0);
                if (text.length() != 1 && !text.equals("")) {
                    // A non-negative extra switches to Util.drawShadowString, which is given extra
                    // along with the text.
                    if (extra >= 0) {
                        Util.drawShadowString(g, text.substring(text.length() - 1, text.length()), textX + 2 + masked.length() * font.charWidth('*'), top + (this.height - font.getHeight()) / 2, font, this.frameColor, extra, 0);
                    } else {
                        g.drawString(text.substring(text.length() - 1, text.length()), textX + 2 + masked.length() * font.charWidth('*'), top + (this.height - font.getHeight()) / 2, 0);
                    }
                } else {
                    g.drawString(text, textX + 2, top + (this.height - font.getHeight()) / 2, 0);
                }

                if (cursorVisible && getActive()) {
                    if (text != null && !text.equals("")) {
                        // The cursor sits after cursorPos - 1 asterisks plus the width of the
                        // clear last character.
                        g.drawRect(textX + 2 + (cursorPos - 1) * font.charWidth('*') + font.charWidth(text.charAt(text.length() - 1)), top + 2, 1, this.height - 5);
                    } else {
                        g.drawRect(textX + 2, top + 1, 1, this.height - 2);
                    }
                }
            } else {
                if (text.length() > 0) {
                    // Outside the reveal window one more asterisk is added, so the mask has one
                    // asterisk per character.
                    masked = masked + '*';
                }

                g.drawString(masked, textX + 2, top + (this.height - font.getHeight()) / 2, 0);
                if (cursorVisible && getActive()) {
                    if (text != null && !text.equals("")) {
                        // Masked cursor position is cursorPos asterisk widths from the text start.
                        g.drawRect(textX + 2 + cursorPos * font.charWidth('*'), top + 2, 1, this.height - 5);
                    } else {
                        g.drawRect(textX + 5, top + 2, 1, this.height - 5);
                    }
                }
            }
        } else {
            if (extra >= 0) {
                Util.drawShadowString(g, text, textX, top + (this.height - font.getHeight()) / 2, font, this.frameColor, extra, 0);
            } else {
                g.drawString(text, textX, top + (this.height - font.getHeight()) / 2, 0);
            }

            if (cursorVisible && getActive()) {
                if (text != null && !text.equals("")) {
                    // In plain drawing the cursor follows the full string width, whatever
                    // cursorPos holds.
                    g.drawRect(textX + 2 + font.stringWidth(text), top + 2, 1, this.height - 5);
                } else {
                    g.drawRect(textX + 5, top + 2, 1, this.height - 5);
                }
            }
        }

        // Digit mode also draws a cursor at cursorPos times the width of '8'.
        if (inputMode == 2 && cursorVisible && getActive()) {
            if (text != null && !text.equals("")) {
                g.drawRect(textX + 2 + cursorPos * font.charWidth('8'), top + 2, 1, this.height - 5);
            } else {
                g.drawRect(textX + 5, top + 2, 1, this.height - 5);
            }
        }

        if (!skinDrawn) {
            super.drawSkin(g);
        }
    }

    /**
     * 输入字符验证
     *
     * @param text 字符串
     */
    public final void onInput(String text) {
        // Digit mode (2) accepts only characters '0' to '9'. Modes 4 and 8 must pass
        // Util.isAlphanumeric. Any other mode takes the text unchanged. A failed check empties the
        // text and shows an error.
        if ((inputMode != 4) && (inputMode != 8)) {
            if (inputMode == 2) {
                for (int i = 0; i < text.length(); ++i) {
                    if (text.charAt(i) < 48 || text.charAt(i) > 57) {
                        // Emptying the text also ends the loop, so at most one error is shown.
                        text = "";
                        UiManager.showError("此处只支持数字，请重新输入");
                    }
                }
            }
        } else if (!Util.isAlphanumeric(text)) {
            text = "";
            UiManager.showError("用户名和密码只支持数字和字母，请重新输入");
        }

        // Storing through setText puts the cursor at the end of the accepted text.
        setText(text);
        saveBounds();
    }

    /**
     * 获取整型
     *
     * @return 数值
     */
    public final int getIntValue() {
        // Empty text gives 0. Otherwise the trimmed text goes to Integer.parseInt, which throws
        // NumberFormatException if it is not a valid integer.
        return text.trim() != null && text.compareTo("") != 0 ? Integer.parseInt(text.trim()) : 0;
    }

    private TextInputField(String text, String title, int limit, int x, int y, int w, int h) {
        // Only text and title are stored. maxLength starts at 10 and inputMode at 0 until
        // fromStream or the setters change them.
        super(0, 0, 0, -1);
        this.text = text;
        maxLength = 10;
        this.title = title;
        inputMode = 0;
        // Starting the blink timer here lets the first 500 ms toggle occur without a prior reset.
        cursorTimer.start();
        this.flags |= 0x40000;
    }

    public static Widget fromStream(int id, byte type, ResourceReader reader) {
        TextInputField field = new TextInputField("", "", 10, 0, 0, 0, 0);
        Widget.load(field, id, type, reader);
        // Read order after Widget.load is an int for maxLength, a string that is read and
        // discarded, then an int holding the style bits. The discarded read keeps the stream
        // aligned.
        field.maxLength = reader.readInt();
        reader.readString();
        int style = reader.readInt();
        // The first matching bit wins: 0x10 gives mode 2, 8 gives 1, 2 gives 4, 4 gives 8, and no
        // match leaves mode 0. Example: style 0x12 gives mode 2, because 0x10 is tested first.
        if ((style & 0x10) != 0) {
            field.inputMode = 2;
        } else if ((style & 8) != 0) {
            field.inputMode = 1;
        } else if ((style & 2) != 0) {
            field.inputMode = 4;
        } else if ((style & 4) != 0) {
            field.inputMode = 8;
        }

        // If 0x20 is clear, the first of 0x40, 0x80, 0x100, 0x200 or 0x400 that is set selects one
        // widget flag; if none is set, or 0x20 is set, flag 67108864 is used.
        if ((style & 0x20) == 0) {
            if ((style & 0x40) != 0) {
                field.setFlag(33554432, true);
            } else if ((style & 0x80) != 0) {
                field.setFlag(16777216, true);
            } else if ((style & 0x100) != 0) {
                field.setFlag(Integer.MIN_VALUE, true);
            } else if ((style & 0x200) != 0) {
                field.setFlag(4194304, true);
            } else if ((style & 0x400) != 0) {
                field.setFlag(512, true);
            } else {
                field.setFlag(67108864, true);
            }
        } else {
            field.setFlag(67108864, true);
        }

        if ((style & 1) != 0) {
            field.setFlag(1, true);
        }

        // Clearing the text also resets the cursor to 0 before the font is updated.
        field.setText("");
        field.updateFont();
        return field;
    }

    /**
     * 删除最后一个字符
     *
     * @param s         字符串
     * @param cursorPos 光标位置，不大于0时返回空串
     * @return 删除最后一个字符后的字符串
     */
    private static String deleteLast(String s, int cursorPos) {
        String result = "";
        // The position only serves as a guard. Any positive value removes the final character:
        // "abc" with 2 gives "ab", while "abc" with 0 gives "".
        if (cursorPos <= 0) {
            return result;
        } else {
            result = s.substring(0, s.length() - 1);
            return result;
        }
    }

    /**
     * 多次按键输入字符，在间隔内连续按同一键时替换最后一个字符
     *
     * @param timeout 数字按键连续按下的间隔
     * @param chars   字符数组
     */
    private void appendMultiTap(int timeout, String[] chars) {
        long nowTime = System.currentTimeMillis();
        long offsetTime = nowTime - lastKeyTime;
        // A press counts as a repeat only when the same key array is used again within 2000 ms.
        if ((offsetTime <= 2000L) && (lastKeys == chars)) {
            if (keyIndex <= chars.length) {
                // Passing length - 1 makes a one-character text become "" before the new character
                // is appended. Example: "a" followed by a repeat of keys2 gives "A".
                text = deleteLast(text, (text.length() - 1));
                lastKeyTime = nowTime;
                text = text + chars[(keyIndex - 1)];
                ++keyIndex;
            } else {
                // After the last entry the cycle wraps to the first. For keys2, repeated presses
                // give 2, A, a, B, b, C, c, then 2 again.
                keyIndex = 1;
                text = deleteLast(text, (text.length() - 1));
                lastKeyTime = nowTime;
                text = text + chars[(keyIndex - 1)];
                ++keyIndex;
            }
        } else {
            lastKeyTime = System.currentTimeMillis();
            // A new key or an expired interval starts again at the first entry, the digit, which
            // is appended.
            keyIndex = 1;
            if (keyIndex <= chars.length) {
                text = text + chars[(keyIndex - 1)];
                lastKeyTime = nowTime;
                ++keyIndex;
            }
        }

        lastKeys = chars;
    }
}
