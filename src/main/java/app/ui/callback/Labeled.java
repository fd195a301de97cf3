/*
 * Supplies a text label together with a separately reported label length.
 */
package app.ui.callback;

public interface Labeled
{

    public abstract String getLabel();

    public abstract int getLabelLength();
}
