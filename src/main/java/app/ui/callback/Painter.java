/*
 * Three painting hooks per widget, for its background, foreground and overlay layers.
 */
package app.ui.callback;

import app.screen.Widget;

public interface Painter
{

    public abstract void paintBackground(Widget widget);

    public abstract void paintForeground(Widget widget);

    public abstract void paintOverlay(Widget widget);
}
