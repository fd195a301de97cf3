package widgets;

import app.core.BaseImage;
import app.core.config.ResourceConfig;
import app.screen.Widget;
import app.ui.callback.ExtendedPainter;
import inca.app.resource.ResourceManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget that, when displayed, replaces the current form items
 * of its screen with a configured widget set.
 */
public class CarouselWidget extends Widget implements ExtendedPainter {

    // Private fields
    private String         description;
    private BaseImage      image, disabledImage;
    private Hashtable      params;
    private Object         context;
    private Widget[]       items;
    private Widget[]       savedItems;
    /** Animation duration read from the resource config */
    private int            animDuration2;

    public final boolean loadProperties( Object context, Hashtable props ) {
    	this.animDuration2 = ResourceConfig.getInstance().getInt( "CarouselWait.animDuration" );
        // The widget starts hidden. Its icons are IMAGE_PREFIX plus ".png" and "_dis.png".
        this.visible       = false;
        this.params        = props;
        this.context       = context;

        description = (String)props.get( "DESC" );
        String iconPrefix = (String)props.get( "IMAGE_PREFIX" );
        image         = loadImage( iconPrefix + ".png", true );
        disabledImage = loadImage( iconPrefix + "_dis.png", true );
        return true;
    }

    public final boolean isDisplayable() {
        // The widget set named by WIDGET_SET is built once and reused on later calls.
        if( items == null ) {
            String widgetSet = (String) params.get( "WIDGET_SET" );
            items = Widget.createWidgets(
                            ResourceManager.getInstance().getUiResource().getEntries( widgetSet ), 
                            screen, context );
        }

        if( items != null ) {
            if( eventHandler != null && savedItems == null ) {
                // The current children are saved before the form items are replaced, so restoreContent
                // can put them back.
                savedItems = eventHandler.getWidgets();
                eventHandler.addListener( this );
            }

            screen.getCurrentForm().replaceWidgets( items );
            screen.getCurrentForm().setAnimDuration( animDuration2 );
        }

        // Always false: instead of being shown itself, the widget swaps the form contents.
        return false;
    }

    public final void paintBackground( Widget w ) {
    }

    public final void paintOverlay( Widget w ) {
    }

    public final void paintForeground( Widget w ) {
    }
    /**
     * Re-sets content to its previous state.
     */
    public final void restoreContent() {
        // Undoes isDisplayable: it restores the saved widgets, resets the animation duration from
        // the config and unregisters this painter.
        eventHandler.replaceWidgets( savedItems );
        eventHandler.setAnimDuration( ResourceConfig.getInstance().getInt( "CarouselWait.animDuration" ) );
        eventHandler.removeListener( this );
        savedItems = null;
    }

    public final void setSize(int animDuration) {
    }

    public final String componentName() {
        return description;
    }

    public final BaseImage getNormalImage()  {
        return image;
    }

    public final BaseImage getSelectedImage() {
        return disabledImage;
    }

    public final Vector getItems() {
        return null;
    }

    public final String getLabel() {
        return null;
    }

	public final int getAnchor() {
		return 0;
	}
}
