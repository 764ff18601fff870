package unnamed;

public final class PlayerRecord {

    public PlayerRecord() {
    }

    /**
     * Plain holder read and written within the package.
     */
    String name;
    int id;
    byte type;
    short level;
    short power;
    short templateId;
    byte element;
}
