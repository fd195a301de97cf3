/*
 * Holds the sizing, offset, anchor and day or night color fields shared by map drawing subclasses,
 * starting from defaults that subclass constructors and methods overwrite.
 */
package app.map.model;

/**
 * Holds rendering preferences and properties.
 */
public abstract class MapObject
{
    /*
     * Global items.
     */
    public int baseWidth  = 20;
    public int baseHeight = 30;
    public int offsetLeft = 0;
    public int offsetTop  = 0;
    public int anchor     = 0;  
    public short radius   = 15;
    public int bgColor;
    public int ditherColor;
    public boolean day = true;
    public int lightColor;
    public int darkColor;

    
    /**
     * Ctor.
     */
    protected MapObject(final short radius)
    {
        super();
    }
}
