/*
 * Full-width widget that tiles a background image and shows either a centered label or two
 * readings split by a vertical line, each an optional icon, a value and its units. setData takes a
 * RouteStyle, picks the mode and feeds setSpeed and setDistance, which cache formatted strings and
 * their pixel widths only when values change; paintContent and drawReading then just position the
 * cached text. loadProperties must run first, since it loads the fonts, colors, background and
 * fixed vertical offsets every later step uses. onEnable loads both icons and forces the strings
 * to be rebuilt, while onLayout drops the destination icon, so the left reading is laid out
 * without it afterwards.
 */
package widgets;

import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Display2;
import app.core.text.BidiReorderer;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.screen.AppScreen;
import app.screen.Widget;
import app.config.SkinRenderer;
import app.font.BitmapFont;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Widget which displays two route readings, or a label when there is no GPS data.
 */
public class DashboardWidget extends Widget {

    // Private fields
    private MainApp    app;
    private boolean    metricUnits;
    /** 0 = no GPS label, 1 and 2 = route readings */
    private int        mode;
    private BaseImage  background, destIcon, timeIcon;
    private int        bgStep;
    private int        dataColor, lineColor;
    private int        speed, distance;
    private BitmapFont dataFont, unitsFont, noGpsFont;
    private int        speedTextWidth, speedUnitsWidth;
    private int        distanceTextWidth, timeUnitsWidth;
    private int 	   labelWidth;
    private int        valueY, unitsY;
    /** Space between a value and its units */
    private int        unitsSpacing;
    private String     speedText, speedUnits;
    private String     distanceText, timeUnits;
    private String     label;
    private boolean    rightToLeft;

    private String      iconPath;    
    private String      iconPathEnabled;
    private String      iconPathDisabled;
    

    public final boolean loadProperties( Object context, Hashtable props ) {
        this.app = (MainApp)context;

        iconPath = "/i/widgets/dashboard/db_cicon";
        iconPathEnabled = iconPath+".png";
        iconPathDisabled = iconPath+"_dis.png";

        ResourceConfig config = ResourceConfig.getInstance();
        dataColor = config.getColor ( "DashboardWidget.dataColor" );
        lineColor = config.getColor ( "DashboardWidget.lineColor" );

        dataFont  = (BitmapFont)config.getFont ( "DashboardWidget.data"  );
        unitsFont = (BitmapFont)config.getFont ( "DashboardWidget.units" );
        noGpsFont = (BitmapFont)config.getFont ( "DashboardWidget.noGps" );

        unitsSpacing = config.getInt( "DashboardWidget.unitsSpacing" );

        metricUnits = AppSettings.isMetric();
        mode          = 0;

        // Load background
        this.background = ImageLoader.loadImage( "/i/widgets/dashboard/db_widget_bg.png", false );
        // The background is tiled horizontally in steps of its own width to cover the whole
        // widget.
        bgStep = background.getWidth();

        String tempLabel = StringPool.getString( 105 );
        String tempUnits = StringPool.getString( 255 );
        label      = BidiReorderer.reorder(tempLabel);
        timeUnits  = BidiReorderer.reorder(tempUnits);

        // Compute constant units widths and 'y' positions
        labelWidth     = noGpsFont.getStringWidth( label );
        timeUnitsWidth = unitsFont.getStringWidth ( timeUnits );
        // Centers the data font within the background height; unitsY then shifts the units so both
        // baselines line up. Example: a background 40 high and a data font 20 high give valueY 10;
        // data baseline 16 and units baseline 10 give unitsY 16, so both baselines land at 26.
        valueY         = (background.getHeight() - dataFont.getHeight()) / 2;
        unitsY         = valueY + (dataFont.getBaseline() - unitsFont.getBaseline());

        rightToLeft = SkinRenderer.getInstance().isRightToLeft();

        return true;
    }

    public final void onEnable() {
        super.onEnable();

        // Load icons
        destIcon = ImageLoader.loadImage( "/i/widgets/dashboard/db_dest_icon.png", false );
        timeIcon = ImageLoader.loadImage( "/i/widgets/dashboard/db_time_icon.png", false );

        // Forced so the texts and widths are rebuilt even when the stored values have not changed,
        // covering strings that were never built.
        setSpeed( speed, true );
        setDistance( distance, true );
    }

    public final void onLayout() {
        super.onLayout();

        // Discard the destination icon
        destIcon = null;
    }

    private void setSpeed( int speedValue, boolean forced ) {
        // An unchanged value skips reformatting and width measurement unless forced.
        if( !forced && speedValue == speed ) return;

        speed        = speedValue;
        speedText      = TextFormatter.formatDistance( metricUnits, speedValue, (byte) 0, '\0', false );
        speedTextWidth = dataFont.getStringWidth ( speedText );
        speedUnits     = BidiReorderer.reorder(TextFormatter.formatDistanceUnit( metricUnits, speedValue, (byte) 1 ));
        speedUnitsWidth = unitsFont.getStringWidth ( speedUnits );
    }

    private void setDistance( int distanceValue, boolean forced ) {
        if( !forced && distanceValue == distance ) return;

        distance         = distanceValue;
        distanceText       = TextFormatter.formatTime( distanceValue, false, (byte) 0 );
        distanceTextWidth  = dataFont.getStringWidth ( distanceText );

        // Only the distance setter marks the widget ready; setting the speed alone does not.
        setReady( true );
    }

    public final Size computeLayoutSize() {
        return new Size( Display2.getInstance().getWidth(), background.getHeight() );
    }

    public final void setData( Object data ) {
        RouteStyle rs = (RouteStyle)data;

        if ( rs.visible ) {
            // No GPS data
            mode = 0;
        } else {
            // Mode 1 applies on the screen with index 129 and mode 2 on any other screen; only
            // mode 1 offsets the second reading.
            mode = (((AppScreen)screen).screenIndex == 129 ? 1 : 2);

            setSpeed( rs.getColor(), false );

            if ( mode == 1 ) {

                // In mode 1 the second reading adds rs.getAlpha() to the position of rs.getColor()
                // in the navigation engine's routeIndex.
                int curDest =   app.navigationEngine.routeIndex.indexOf( rs.getColor() );

                setDistance( curDest + rs.getAlpha(), false);

            } else {
                setDistance( rs.getAlpha(), false );
            }
        }
    }

    public final void paintContent( Canvas2 g ) {
        int w = getWidth(), h = getHeight();

        for( int x = 0; x < w; x += bgStep ) {
            g.drawImage( background, x, getY() );
        }
        g.setColor( lineColor );
        // The line is drawn along the bottom edge, across the full width.
        g.drawLine( 0, getY() + h, w, getY() + h );

        // Paint text items
        int x = getX();
        int y = getY();
        // Text coordinates below are relative to the widget origin; the closing translate undoes
        // this shift.
        g.translate( x, y );

        if( mode == 0 ) {
            // No GPS signal
            g.setColor( lineColor );
            g.setFont( noGpsFont );
            int stringX = (w - labelWidth) / 2;
            int stringY = (background.getHeight() - noGpsFont.getHeight()) / 2;
            g.drawString( label, stringX, stringY );
        } else {
            // Draw separation line
            g.drawLine( w / 2, 0, w / 2, h );

            g.setColor( dataColor );
            // Draw left/right data
            int leftDataWidth = (w / 2) - (speedTextWidth + unitsSpacing + speedUnitsWidth + (destIcon != null ? destIcon.getWidth() : 0));

            drawReading( g, (leftDataWidth / 2), destIcon, speedText, speedTextWidth, speedUnits, speedUnitsWidth );
            // Same centering in the right half, offset by w / 2; this reading always counts the
            // time icon's width.
            int rightDataWidth = (w / 2) - (distanceTextWidth + unitsSpacing + timeUnitsWidth + timeIcon.getWidth());

            drawReading( g, (w / 2) + (rightDataWidth / 2), timeIcon, distanceText, distanceTextWidth , timeUnits, timeUnitsWidth );
        }
        
        g.translate( -x,-y );
    }

    private int drawReading( Canvas2 g, int x, BaseImage icon, String text, int textWidth, String units, int unitsWidth ) {
        // Right-to-left skins draw units, value, then icon going rightwards; otherwise icon,
        // value, then units, with the same spacing between value and units.
        if ( rightToLeft ) {
            g.setFont( unitsFont );
            g.drawString( units, x, unitsY );
            x = x + unitsWidth;

            x += unitsSpacing;
            g.setFont( dataFont );
            g.drawString(text, x, valueY);
            x += textWidth;

            if ( icon != null ) {
                // Draw icon
                g.drawImage( icon, x, (getHeight() - icon.getHeight()) / 2 );
                x= x + icon.getWidth();
            }
        }

        else {
            if( icon != null ) {
                // Draw icon
                g.drawImage( icon, x, (getHeight() - icon.getHeight()) / 2 );
                x = x + icon.getWidth();
            }

            g.setFont( dataFont );
            g.drawString(text, x, valueY);
            x += textWidth;

            x += unitsSpacing;
            g.setFont( unitsFont );
            g.drawString( units, x, unitsY );
            x = x + unitsWidth;
        }

        // Returns the x just past the last drawn item.
        return x;
    }

    public final String componentName() {
    	return StringPool.getString( 98 );
    }

    public final BaseImage getNormalImage()  {
        // The icon is loaded through loadImage on every call, from the paths built in
        // loadProperties.
        return loadImage( iconPathEnabled, true );
    }

    public final BaseImage getSelectedImage() {
        return loadImage( iconPathDisabled, true );
    }

    public final int getAnchor() {
        return 64;
    }

    public final Vector getItems() {
         return Widget.loadSelectionImages( this, iconPath );
    }

	public final String getLabel() {
		return distanceText;
	}
}
