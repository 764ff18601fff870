/*
 * Plain data holder for a label, kind, level, number and text.
 */
package unnamed;

public final class TitleEntry
{
    public String label;
    public byte kind;
    public byte level;
    public int number;
    public String text;
}
