package unnamed;

/**
 * Receives the text entered in a ChatInputForm.
 */
public abstract interface TextInputListener {

    public abstract void onInput(String text);
}
