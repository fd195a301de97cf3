/*
 * Painter that can also be given a size and can restore its content.
 */
package app.ui.callback;

public interface ExtendedPainter extends Painter
{

    public abstract void setSize(int i);

    public abstract void restoreContent();
}
