package unnamed;

/**
 * Receives the text entered in a ChatInputForm.
 */
public abstract interface ActionListener2 {

    public abstract void onInput(String text);
}
