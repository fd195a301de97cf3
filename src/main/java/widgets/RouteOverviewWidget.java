package widgets;

import app.font.BitmapFont;
import app.screen.Widget;
import app.config.SkinRenderer;
import app.core.config.ResourceConfig;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.event.DataChangedListener;
import app.core.list.RouteList;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.text.BidiReorderer;

import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;

import app.traffic.TrafficEvent;

import inca.positioning.RouteStyle;
import inca.app.MainApp;
import inca.app.settings.AppSettings;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows the distance left and a vertical bar with the car position and the traffic
 * incidents along the route.
 */
public class RouteOverviewWidget
extends Widget
implements DataChangedListener {

    /**
     * The maximal height of the widget.
     */
    private static final int maxHeight;

    /**
     * Where the progress bar starts.
     */
    private static final int barYStart;
    /**
     * Where the progress bar ends.
     */
    private static final int barYEnd;
    /**
     * The length of the progress bar.
     */
    private static final int barLength;
    /**
     * Whether the widget is shown on the right side.
     */
    private static final boolean showOnRight;
    /**
     * Painted over the widget while no route distance is known.
     */
    private BaseImage popupBackground = null;
    /**
     * The background of the progress bar.
     */
    private BaseImage barBackground = ImageLoader.loadImage("/i/widgets/routeoverview/ro_bar.png", false);
    /**
     * The length of the route.
     */
    private int routeLength;
    /**
     * The distance left, or -1 if unknown.
     */
    private int currentPosition = -1;
    /**
     * The horizontal offset from the right edge when shown on the right.
     */
    private static final int offsetX;
    private int trafficBarHeight;
    /**
     * The data text.
     */
    private String dataText   = new String();
    /**
     * The unit text.
     */

    private String unitText   = new String();
    /**
     * The bitmap used for painting the widget's top.
     */
    private BaseImage widgetTop;
    /**
     * The bitmap used for painting the widget's middle parts.
     */
    private BaseImage widgetMiddle;
    /**
     * The bitmap used for painting the widget's bottom.
     */
    private BaseImage widgetBottom;
    /**
     * The bitmap used for the car marker.
     */
    private BaseImage carIcon;
    /**
     * The bitmap used for the traffic incidents.
     */
    private BaseImage[] trafficIcons = new BaseImage[2];
    /**
     * The bitmap used for the top of the traffic incidents.
     */
    private BaseImage[] trafficTopIcons = new BaseImage[2];
    /**
     * Contains the segments, which are used to show how serious traffic incidents along the route are.
     */
    private int[][] segments = new int[0][0];
    /**
     * The width of the suggested size of the widget.
     */
    private int widgetWidth;
    /**
     * The height of the suggested size of the widget.
     */
    private int widgetHeight;
    /**
     * The colour used while painting the texts.
     */
    private static final int fontColor;

    private static BitmapFont dataFont;
    private static BitmapFont unitFont;
    private boolean useKilometres;
    private RouteList routeModel;
    private MainApp state;
    private boolean animated;
    /**
     * Holds the text value of the route overview distance to destination.
     */
    private String timeText;
    /**
     * The enabled icon or background image.
     */
    private BaseImage iconEnabled;
    /**
     * The disabled icon or background image.
     */
    private BaseImage iconDisabled;
    /**
     * The title of the widget.
     */
    private String description;

    static {
        ResourceConfig config = ResourceConfig.getInstance();
        fontColor = config.getColor("RouteOverviewWidget.FONT_COLOR");
        maxHeight            = config.getInt("RouteOverviewWidget.WIDGET_MAX_HEIGHT");
        barYStart            = config.getInt("RouteOverviewWidget.BAR_Y_START");
        barYEnd              = config.getInt("RouteOverviewWidget.BAR_Y_END");

        showOnRight          = config.getBoolean("RouteOverviewWidget.SHOW_WIDJET_ON_RIGHT");

        offsetX              = config.getInt("RouteOverviewWidget.OFFSET_X");
        dataFont              = (BitmapFont) config.getObject("RouteOverviewWidget.data");
        unitFont              = (BitmapFont) config.getObject("RouteOverviewWidget.unit");

        // Example: a bar from 10 to 110 is 100 long.
        barLength            = barYEnd - barYStart;
    }// end static initializer

    public final boolean loadProperties(Object source, Hashtable properties) {
        state = (MainApp) source;

        description = StringPool.getString(97);

        iconEnabled  = loadImage("/i/widgets/routeoverview/ro_cicon.png", true);
        iconDisabled = loadImage("/i/widgets/routeoverview/ro_cicon_dis.png", true);

        useKilometres = AppSettings.isMetric();

        setFont(BitmapFont.createFont("size=exsmall,style=rich"));


        widgetWidth = screen.getWidth();
        widgetHeight = maxHeight;
        animated = SkinRenderer.getInstance().isAnimated();

        return true;
    }// end method loadProperties

    public final void onEnable() {
        // The traffic events along the current route.
        routeModel = state.navigationEngine.primarySample.session.getTable();

        widgetTop    = ImageLoader.loadImage("/i/widgets/routeoverview/ro_widget_top.png", false);
        widgetMiddle = ImageLoader.loadImage("/i/widgets/routeoverview/ro_widget.png", false);
        widgetBottom = ImageLoader.loadImage("/i/widgets/routeoverview/ro_widget_bottom.png", false);
        carIcon      = ImageLoader.loadImage("/i/widgets/routeoverview/ro_car.png", false);
        for (int i=0;i<2;i++) {
            trafficIcons[i] = ImageLoader.loadImage("/i/widgets/routeoverview/ro_traffic_"+i+".png", false);
            trafficTopIcons[i] = ImageLoader.loadImage("/i/widgets/routeoverview/ro_traffic_top_"+i+".png", false);
        }// end for-i

        // Make sure that route is available before trying to set segments array.
        if (routeModel != null) {
            finishLayout();
            routeModel.addListener(this);
        }
    }// end method onEnable

    public final void onLayout() {
        // We don't need all these again.
        widgetTop    = null;
        widgetMiddle = null;
        widgetBottom = null;
        carIcon      = null;
        for (int i=0;i<2;i++) {
            trafficIcons[i] = null;
            trafficTopIcons[i] = null;
        }// end for-i
        // The listener is removed before the reference is dropped, so no position changes arrive
        // afterwards.
        if (routeModel != null) routeModel.removeListener(this);
        routeModel = null;
    }// end method onLayout

    /**
     * Returns the suggested size of the widget.
     *
     * @return Size - the suggested size of the widget
     */
    public final Size computeLayoutSize() {
        return new Size(widgetWidth,widgetHeight);
    }// end method computeLayoutSize

    /**
     * Paints the distance texts, the bar with the traffic incidents and the car marker.
     *
     * @param g  The render Canvas2
     *
     */
    public final void paintBackground(Canvas2 g) {
        if (routeLength > 0) {
            int x = getX();
            int y = getY();

            // On the right side the position counts back from the widget width and ignores getX.
            if (showOnRight) x = widgetWidth - offsetX;

            // The text row is as tall as the taller of the two fonts.
            int elementheight = Math.max(unitFont.getHeight(), dataFont.getHeight());

            // The bar height is rounded down to whole middle tiles. Example: 200 - 10 - 10 - 16 =
            // 164, and with 12 pixel tiles that is 13 repeats, so 156.
            trafficBarHeight  = Math.min(maxHeight, getHeight())
                    - widgetTop.getHeight() - widgetBottom.getHeight()
                    - elementheight;
            trafficBarHeight /= widgetMiddle.getHeight(); // Get the amount of pattern repeats.
            trafficBarHeight *= widgetMiddle.getHeight(); // Get the picture's multiple height.

            int dataTextWidth = dataFont.getStringWidth(dataText);
            int unitTextWidth = unitFont.getStringWidth(unitText);

            g.setColor(16777215/*WHITE*/);

            int shiftX = 0;
            // Without animation the value comes first and then the unit. With animation the unit
            // comes first. The white rectangle sits behind both texts.
            if (!animated) {

                shiftX = x+(widgetMiddle.getWidth()-dataTextWidth)/2;
                if (showOnRight)
                    shiftX -= unitFont.getStringWidth(unitText)>>1;
                g.fillRect(shiftX,y,dataTextWidth+unitTextWidth, elementheight);

                g.setColor(fontColor);

                RouteOverviewWidget.drawText(g, dataFont,dataText,shiftX,y);

                // The unit text is aligned on the data font's baseline. Example: baselines 12 and
                // 9 move the unit 3 pixels down.
                int unitY = y + (dataFont.getBaseline() - unitFont.getBaseline());
                RouteOverviewWidget.drawText(g, unitFont,unitText,shiftX+dataTextWidth,unitY);
            } else {
                int unitY = y + (dataFont.getBaseline() - unitFont.getBaseline());
                shiftX = x+(widgetMiddle.getWidth()-unitTextWidth)/2;
                if (showOnRight)
                    shiftX -= dataFont.getStringWidth(dataText)>>1;
                g.fillRect(shiftX,y,dataTextWidth+unitTextWidth, elementheight);

                g.setColor(fontColor);

                RouteOverviewWidget.drawText(g, unitFont,unitText,shiftX,unitY);
                shiftX += unitTextWidth;
                RouteOverviewWidget.drawText(g, dataFont,dataText,shiftX,y);
            }

            y += elementheight;
            g.drawImage(widgetTop, x, y);
            int y2;
            y2 = (y += widgetTop.getHeight());


            for (;y2 < y+trafficBarHeight; y2 += widgetMiddle.getHeight()) {
                g.drawImage(widgetMiddle, x, y2);
            }// end for-y
            // Because of the rounding above, y2 here equals y + trafficBarHeight.
            g.drawImage(widgetBottom, x, y2);

            if (currentPosition != -1) {
                if (segments != null) {
                    for (int i=0; i<segments.length;i++) {
                        // Segment ends are turned into distances from the route start. Only
                        // segments whose first value is larger than the second are drawn.
                        int startY = (routeLength - segments[i][0]);
                        int endY = (routeLength - segments[i][1]);

                        // Only if the segment makes sense.
                        if (startY < endY) {
                            int index = segments[i][2];
                            // finishLayout only stores 0 or 1, and this keeps the index within the
                            // two icon arrays.
                            if (index >= 2) index = 1;
                            // startY stays relative to the bar and endY becomes absolute. Example:
                            // route 10000, bar 156, segment 8000..5000 gives 124 and y+78. The top
                            // icon goes at y+78, and tiles fill down to y+124.
                            startY = (trafficBarHeight * (routeLength - startY)/routeLength);
                            endY = y + (trafficBarHeight * (routeLength - endY)/routeLength);
                            g.drawImage(trafficTopIcons[index], x, endY);
                            endY += trafficTopIcons[index].getHeight();

                            for (;endY < y+startY; endY += trafficIcons[index].getHeight()) {
                                g.drawImage(trafficIcons[index], x, endY);
                            }// end for-startY
                        }
                    }// end for-i
                }
                // The car is centred on its position. Example: bar 156 with 2500 of 10000 left
                // gives 39, minus half the icon height.
                y += (trafficBarHeight * currentPosition/routeLength) - carIcon.getHeight()/2;
                g.drawImage(carIcon, x, y);
            }

            // The popup bitmap is tiled across the width from the canvas origin, not from the
            // widget's position.
            if (currentPosition == -1)
                if (popupBackground != null) {
                    // Draw over the widget if no route distance is known.
                    for (int s = 0; s < this.getWidth();s += popupBackground.getWidth()) {
                        g.drawImage(popupBackground, s, 0);
                    }
                }
        }
    }//end method paintBackground

    /**
     * Draws the text with the given font.
     * @param g  Canvas2
     * @param font  BitmapFont
     * @param text  the text to draw
     */
    private static void drawText(Canvas2 g, BitmapFont font, String text, int x, int y) {
        g.setFont(font);
        g.drawText(text, x, y);
    }

    /**
     * Collects the traffic incidents along the route and updates the segments array.
     */
    private void finishLayout() {
        int size = routeModel.size();
        // The array is rebuilt on every call. An empty event list gives an empty array.
        segments = new int[size][];

        for (int i = 0; i < size; i++) {
            TrafficEvent event = (TrafficEvent) routeModel.getItem(i);
            segments[i] = new int[3];
            segments[i][0] = event.startX;
            segments[i][1] = event.endX;
            // Levels below 2 use icon 1 and all others icon 0.
            segments[i][2] = (event.level<2)?1:0;
        }// end for-i

    }// end method finishLayout

    // Rebuild the traffic segments when the route's event list changes.
    public final void changeItems(int loc, int nodeIx) {
        finishLayout();
    }// end method changeItems

    /**
     * Updates the route length, the distance left and the distance texts.
     *
     * @param data  the route progress
     */
    public final void setData(Object data) {
        // Get the route length to calculate position of the car
        int position = state.navigationEngine.primarySample.getTotalLength();

        RouteStyle progress = (RouteStyle) data;
        int length     = progress.getColor();

        // routeLength is never less than the distance left, so the ratios used when painting stay
        // at or below 1.
        if (position < length) position = length;
        routeLength = position;
        {
            // A distance of -1 keeps the previous texts and loads the popup background instead.
            currentPosition = length;

            if (currentPosition != -1) {
                popupBackground = null;

                dataText = TextFormatter.formatDistance(useKilometres, length, (byte) 0, (char)0, false);
                String units = TextFormatter.formatDistanceUnit(useKilometres, length, (byte) 1);
                // The label shows the value in bold followed by the unit.
                timeText = BitmapFont.toRichText("<b>"+dataText+"</b>"+units);
                unitText = BidiReorderer.reorder(units);

                // The widget is marked ready only once a distance is known.
                setReady(true);
            } else {
                popupBackground = ImageLoader.loadImage("/i/gui/general/popup_bg.png", false);
            }
        }
    }// end method setData

    /**
     * [Interface] Not in use.
     */
    public final void onInit() {
    }// end method onInit

    /**
     * Paints the progress bar, filled up to the part of the route already driven.
     *
     * @param g  the graphics used to paint the progress
     * @param drawCompleteBar Whether the bar should be drawn
     * @param indent  the bounds of the bar
     */
    public final void onTouch(Canvas2 g, boolean drawCompleteBar, Bounds indent) {
        if (drawCompleteBar) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Calculate the progress length
            int progerssLenght = 0;
            if (routeLength > 0 && currentPosition != -1) {
                // Example: barLength 100, route 10000, 2500 left gives 75. The clip starts 25
                // below barYStart, so the fill grows upward from the bottom.
                progerssLenght = barLength * (routeLength - currentPosition)/routeLength;
            }

            g.clipRect(indent.getX(), indent.getY()+barYStart + (barLength-progerssLenght),
                    indent.getWidth(), progerssLenght);

            // Draw the bar image inside the clip.
            g.drawImage(barBackground, indent.getX(), indent.getY());
            // The clip is restored so that later painting is not limited to the progress area.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }// end method onTouch

    /**
     * Returns the title of the widget.
     *
     * @return String
     */
    public final String componentName() {
        return description;
    }// end method componentName

    /**
     * The enabled icon for this widget.
     * [Interface]Identifies widget.
     *
     * @return BaseImage  - the enabled icon
     */
    public final BaseImage getNormalImage() {
        return iconEnabled;
    }// end method getNormalImage

    /**
     * The disabled icon for the widget.
     * [Interface]Identifies widget.
     *
     * @return BaseImage  - the disabled icon
     */
    public final BaseImage getSelectedImage() {
        return iconDisabled;
    }// end method getSelectedImage

    /**
     * Gets the anchor flags.
     *
     * @return int
     */
    public final int getAnchor() {
        return 6;
    }// end method getAnchor

    /**
     * [Interface] Not in use.
     *
     * @return Vector
     */
    public final Vector getItems() {
        return null;
    }// end method getItems

    /**
     * Returns the distance text.
     *
     * @return String
     */
    public final String getLabel() {
        return timeText;
    }// end method getLabel

}
// end class RouteOverviewWidget
