/*
 * Declares zoom-level, mode, reset, start and stop operations for renderers.
 */
package inca.track;

public interface Renderer
{
    void setLevel(int newZoom);

    void reset();

    void setMode(byte newMode);

    void stop();

    void start();
}
