package app.map.model;

import app.core.Canvas2;
import app.map.util.ImageLoader;

/**
 * A sprite drawn as a highlight centered over a pin.
 */
public final class PinHighlight extends Sprite
{
    /**
     * Whether the highlight is drawn.
     */
    public boolean visible = false;
    
    /**
     * Constr.
     */
    public PinHighlight(final byte storedIn)
    {
        // The kind is always 120, whatever storedIn is, so the switch loads the image in its 120
        // branch.
        super((byte) 120);

        switch (this.kind)
        {
            case 113:
                this.image = ImageLoader.loadImage("/i/map/pins/pin_highlight.png", true);
                break;
                
            case 120:
                this.image = ImageLoader.loadImage("/i/map/pins/pin_highlight.png", true);
                break;

            default:
        }
    }
    
    /**
     * Draws the highlight centered at the given point, if visible.
     * 
     * @param g
     * @param centerX
     * @param centerY
     * @return whether the highlight was drawn.
     */
    public final boolean drawHighlight(final Canvas2 g, final int centerX, final int centerY)
    {
        // When visible, image must be non-null, as it is for kinds 113 and 120.
        if (this.visible)
        {
            // Half the image size centers it: a 31x21 image at (100, 50) is drawn at (85, 40).
            final int pinCenterX = this.image.getWidth()>>1;
            final int pinCenterY = this.image.getHeight()>>1;

            final int x = (centerX-pinCenterX);
            final int y = (centerY-pinCenterY);
            g.drawImage(this.image, x, y);   
            
            return true;
        }
        else
        {
            return false;
        }
    }
}
