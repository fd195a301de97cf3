package app.map.model;

import app.core.BaseImage;

/**
 * A spot (pushpin) is a sprite used to represent a special point on the map.
 */
public abstract class Sprite
{
    /**
     * The kind of a spot.
     */
    public byte kind = -1;
    
    /**
     * The spot image.
     */
    protected BaseImage image = null;
    
    /**
     * Packed position key of the spot.
     */
    public long tileKey = Long.MIN_VALUE;
    
    /**
     * Ctor.
     */
    public Sprite(final byte kind)
    {
        // Stays -1 only until this runs; PinHighlight passes a fixed 120 here.
        this.kind = kind;
    }
}
