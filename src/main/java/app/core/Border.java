package app.core;

import app.core.geom.Bounds;

/**
 * A skin painted around a component's bounds (a style's setSkin), such as a drop shadow.
 */
public interface Border {
    void draw(Canvas2 canvas, Bounds bounds);
}
