/*
 * Draws a shadow image frame around a component and then the component's skin inside it. The
 * constructor reads four inset sizes from the shadow images, widens the component resource's
 * insets by them, and keeps the resource's skin as content. draw paints the shadow over the bounds
 * and then paints the content clipped inside the insets.
 */
package app.ui.skin;

import app.core.Border;
import app.core.Canvas2;
import app.core.Component;
import app.core.geom.Bounds;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.textfield.AnimatedItem;

public final class ShadowSkin implements Border
{ 
    private Resource shadowDrawable;
    private Border content = null;
    private int leftInset;
    private int topInset;
    private int rightInset;
    private int bottomInset;
    private AnimatedItem shadowState;
    
    public ShadowSkin(Component component)
    {
        shadowDrawable = ResourceConfig.getInstance().get("Shadow");
        shadowDrawable.getContainer().images[8] = null;
        leftInset = shadowDrawable.getContainer().images[0].getHeight();
        topInset = shadowDrawable.getContainer().images[2].getWidth();
        rightInset = shadowDrawable.getContainer().images[1].getHeight();
        bottomInset = shadowDrawable.getContainer().images[3].getWidth();
        
        shadowState = new AnimatedItem();
        
        Resource res = component.getResource();
        // The insets are widened only when the current skin is not already a ShadowSkin, so
        // wrapping a component again does not add the shadow twice.
        if(!(component.getResource().getSkin() instanceof ShadowSkin))
        {
            int orignalLeftInset = res.getInset(0);
            int orignalRightInset = res.getInset(1);
            int orignalTopInset = res.getInset(2);
            int orignalBottomInset = res.getInset(3);
            res.setBounds(orignalLeftInset + leftInset, orignalTopInset + rightInset,
                          orignalRightInset + topInset, orignalBottomInset + bottomInset);
        }
        // content is whatever skin the resource holds after setBounds, which may be another
        // ShadowSkin.
        content = res.getSkin();
    }
    
    public final void draw(Canvas2 canvas, Bounds bounds)
    {
        // draw the shadow over the given bounds
        shadowState.setX(bounds.getX());
        shadowState.setY(bounds.getY());
        shadowState.setWidth(bounds.getWidth());
        shadowState.setHeight(bounds.getHeight());
        
        shadowDrawable.getContainer().draw(canvas, shadowState);
        
        // Bounds 0,0,100,50 with topInset 4, bottomInset 4, leftInset 3 and rightInset 5 give an
        // inner clip of 4,3,92,42. Content still gets the full bounds, and the clip is left at the
        // bounds rather than the clip on entry.
        if(content != null)
        {
            // clip to the area inside the shadow insets and draw the content
            canvas.setClip(bounds.getX() + topInset,
                           bounds.getY() + leftInset,
                           bounds.getWidth() - bottomInset - topInset,
                           bounds.getHeight() - rightInset - leftInset);
            
            content.draw(canvas, bounds);
            
            // reset the clip to the full bounds
            canvas.setClip(bounds.getX(), bounds.getY(),
                           bounds.getWidth(), bounds.getHeight());
        }
    }
}
