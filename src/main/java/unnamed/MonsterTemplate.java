/*
 * Plain data holder for a monster's name, identifiers, type, level, power and element.
 */
package unnamed;

public final class MonsterTemplate {

    public MonsterTemplate() {
    }

    String name;
    int id;
    byte type;
    short level;
    short power;
    short templateId;
    byte element;
}
