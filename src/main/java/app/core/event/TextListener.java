package app.core.event;

/**
 * Told when the text of a text component changes (typed, deleted or set); start and end bound the
 * new text.
 */
public interface TextListener {
    void onTextChanged(int start, int end);
}
