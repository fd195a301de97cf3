/*
 * A layout manager that keeps children as they are. layoutContainer hands each child a Size built
 * from its own current width and height. calcPreferredSize returns the smallest size that reaches
 * the right and bottom edges of every child. isCompatible returns true whatever the container.
 */
package app.screen;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;
import app.core.layout.LayoutManager;

public final class MenuLayout extends LayoutManager {

    public final boolean isCompatible() {
        return true;
    }

    public final void layoutContainer(final ComponentContainer componentContainer) {
        for (int componentCount = componentContainer.getComponentCount(), i = 0; i < componentCount; ++i) {
            final Component component;
            (component = componentContainer.getComponent(i)).setBounds(new Size(component.getWidth(), component.getHeight()));
        }
    }

    public final Size calcPreferredSize(final ComponentContainer componentContainer) {
        final Size size = new Size();
        for (int componentCount = componentContainer.getComponentCount(), i = 0; i < componentCount; ++i) {
            final Component component = componentContainer.getComponent(i);
            // Example: children at (0,0) sized 50×20 and at (10,30) sized 40×10 give a preferred
            // size of 50×40.
            size.setWidth(Math.max(size.getWidth(), component.getX() + component.getWidth()));
            size.setHeight(Math.max(size.getHeight(), component.getY() + component.getHeight()));
        }
        return size;
    }
}
