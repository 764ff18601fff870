package unnamed;

/**
 * A task detail text received with reply 2130, kept by the TaskScreen that asked for it so the
 * text is not requested again. sequence is the task id.
 */
public final class ChatEntry {
    public int sequence;
    public String label;

    /**
     * owner is not stored; only the task id and text are kept.
     */
    public ChatEntry(TaskScreen owner, int sequence, String label) {
        this.sequence = sequence;
        this.label = label;
    }
}
