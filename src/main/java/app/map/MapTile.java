package app.map;

import app.core.BaseImage;
import app.core.Canvas2;
import app.map.util.GeoMath;
import app.map.util.ImageLoader;
import app.place.Place;
import app.traffic.TrafficEvent;

/**
 * A map marker representing a geolocated tile on the map.
 */
public final class MapTile extends MapObject
{
    /**
     * Visualizing style.
     */
    private PendingState style = null;
    
    /**
     * Constr.
     */
    public MapTile(final byte type, final PendingState style, final Tile tile)
    {
        // The kind is always 111, whatever type is passed, so updatePosition takes its 111 branch.
        super((byte) 111, null, tile ); 
        
        this.style = style;

        // Runs after style is set because it reads style; with a null style no key or image is
        // computed.
        this.updatePosition();
        
        // When a style is given, replaces the tile given to the superclass with a place built from it.
        if (style != null)
        {
            super.tile = MapTile.createTile(style);
        }
    }
    
    /**
     * Creates a tile associated with a map marker.
     */
    private static Place createTile(final PendingState style)
    {
        Place poi = new Place(true);
        
        poi.category = 20;
        // Longitude and latitude come from the normalized position, while packedLocation keeps the
        // raw one.
        final long latLong = GeoMath.normalizePacked(style.position);
        poi.longitude = GeoMath.unpackX(latLong);
        poi.latitude  = GeoMath.unpackY(latLong);
        poi.packedLocation = style.position;
        poi.setPromoted(true);
        poi.setFirstDescription(style.label);
        poi.setSecondDescription(TrafficEvent.getLabel(style.type));
        // The type is stored as decimal text, e.g. 7 becomes "7".
        poi.setStreetNumber(Integer.toString(style.type));
        poi.synced = true;
        
        return poi;
    }
    
    /**
     * Updates the world position, the tile key and the image from the style.
     */
    protected final void updatePosition()
    {
        switch (this.kind)
        {
            case 111:
                // the position relative to the origin of the tile, scaled down by its radius
                if (this.style != null)
                {
                    final int cordx = GeoMath.unpackX(this.style.position);
                    final int cordy = GeoMath.unpackY(this.style.position);
                    this.worldPosition = GeoMath.packPoint(cordx, cordy);

                    // A tile spans 64 << radius units, so for points inside it the scaled offsets
                    // run 0 to 63; radius 2 gives 256.
                    final int b = 64<<this.position.zoom;
                    final long cellOrigin = GeoMath.packPoint(this.position.tileX*b, this.position.tileY*b);
                    // Offset within the tile, scaled down: radius 2, cordx 1000 and tileX 3 give
                    // (1000-768)>>2 = 58.
                    final int x = (cordx-GeoMath.unpackX(cellOrigin))>>this.position.zoom;
                    final int y = (cordy-GeoMath.unpackY(cellOrigin))>>this.position.zoom;  
                    this.tileKey = GeoMath.packXY(x,y);                    
                }
                break;
            default:        
        }
        
        // compute the image
        if (this.style != null)
        {
            this.image = this.getStyleImage();
        }
    }

    /**
     * Draws the marker, using the tile's icon if it has one.
     */
    public final void draw(final Canvas2 g, final byte type)
    {
        BaseImage img = null;
        
        // The tile's icon is only tried when its record type is not -1; otherwise, or when it has
        // no icon, the style image is drawn.
        final boolean recordNewType = this.getTile().getRecordNewType() != -1;
        if (recordNewType)
        {
            img = this.getTile().getIcon(type);
        }
        
        if (img == null)
        {
            img = this.image;
        }
        
        this.drawImage(g, img);
    }    
    
    
    /**
     * Gets the appropriate image.
     */
    public final BaseImage getStyleImage()
    {
        return ImageLoader.loadImage(TrafficEvent.getIconPath(this.style.type), true);
    }
}
