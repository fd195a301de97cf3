package app.core.layout;

import app.core.Component;
import app.core.ComponentContainer;
import app.core.geom.Size;

/**
 * GridLayout(axis) is a box layout on that axis (1 left to right, 2 top to bottom).
 * GridLayout(rows, columns) is a grid of equal cells filled row by row.
 */
public class GridLayout extends BoxLayout {
    private final int rows;
    private final int columns;

    public GridLayout(int axis) {
        super(axis);
        this.rows = 0;
        this.columns = 0;
    }

    public GridLayout(int rows, int columns) {
        super(X_AXIS);
        this.rows = rows;
        this.columns = columns;
    }

    public void layoutContainer(ComponentContainer parent) {
        if (columns <= 0) {
            super.layoutContainer(parent);
            return;
        }
        int rowCount = Math.max(rows, (parent.getComponentCount() + columns - 1) / columns);
        if (rowCount == 0) {
            return;
        }
        int cellW = innerWidth(parent) / columns;
        int cellH = innerHeight(parent) / rowCount;
        int left = padding(parent, Component.LEFT);
        int top = padding(parent, Component.TOP);
        for (int i = 0, n = parent.getComponentCount(); i < n; ++i) {
            place(parent.getComponent(i), left + (i % columns) * cellW, top + (i / columns) * cellH, cellW, cellH);
        }
    }

    public Size calcPreferredSize(ComponentContainer parent) {
        if (columns <= 0) {
            return super.calcPreferredSize(parent);
        }
        int cellW = 0;
        int cellH = 0;
        int n = parent.getComponentCount();
        for (int i = 0; i < n; ++i) {
            Component c = parent.getComponent(i);
            cellW = Math.max(cellW, outerWidth(c));
            cellH = Math.max(cellH, outerHeight(c));
        }
        int rowCount = Math.max(rows, (n + columns - 1) / columns);
        return withPadding(parent, cellW * columns, cellH * rowCount);
    }
}
