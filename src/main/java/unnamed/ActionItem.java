package unnamed;

/**
 * One element of a RichText: a piece of text, an image (whole or one frame of a strip), a sprite
 * frame, an avatar, or a control element (colour, font, anchor, line break, column) carrying an
 * int value. type takes RichText's ACTIONID codes.
 */
public final class ActionItem {
    private static final byte TYPE_TEXT = 1;
    private static final byte TYPE_IMAGE = 0;
    private static final byte TYPE_IMAGE_FRAME = 6;
    private static final byte TYPE_SPRITE = 8;
    private static final byte TYPE_AVATAR = 9;

    public byte type;
    public String text;
    public SpriteImage imageRef;
    public Sprite sheetRef;
    public AnimationSprite pathRef;
    /**
     * Frame number for a framed image or sprite, the id for an avatar, and 0 for a whole image or
     * text.
     */
    public int index;
    public int value;

    public ActionItem(String text) {
        this.type = TYPE_TEXT;
        this.text = text;
    }

    /**
     * A whole image, loaded from path.
     */
    public ActionItem(String path, byte type) {
        this(path, 0, type);
    }

    /**
     * An image frame, a sprite frame or an avatar, loaded from path; index picks the frame (for
     * an avatar it is kept as the id).
     */
    public ActionItem(String path, int index, byte type) {
        // A type outside the four resource types loads nothing and leaves all three references
        // null.
        this.type = type;
        this.index = index;
        // A framed image takes its frame width from the two-digit suffix of its name, which only
        // acquireUncounted works out; a whole image keeps its full width.
        if (type == TYPE_IMAGE) {
            this.imageRef = SpriteImage.acquire(path);
        } else if (type == TYPE_IMAGE_FRAME) {
            this.imageRef = SpriteImage.acquireUncounted(path);
        } else if (type == TYPE_SPRITE) {
            this.sheetRef = Sprite.load(path, 1);
        } else if (type == TYPE_AVATAR) {
            this.pathRef = AnimationSprite.createLooping(path, -1, -1);
        }
    }

    /**
     * Control element: no resource is loaded, and value carries the colour, font, anchor or
     * column.
     */
    public ActionItem(byte type, int value) {
        this.type = type;
        this.value = value;
    }
}
