package widgets;

import app.font.BitmapFont;
import app.screen.Widget;
import app.config.SkinRenderer;
import app.core.config.ResourceConfig;
import app.core.resource.Resource;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Display2;
import app.core.geom.Size;
import app.core.text.BidiReorderer;

import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;

import inca.app.resource.ResourceManager;
import inca.app.MainApp;

import app.net.HttpLink;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shows the battery level, the cell signal, the GPS state and the time.
 */
public class PhoneDataWidget
extends Widget {

    /**
     * The width of the widget.
     */
    private int width2;
    /**
     * The height of the widget.
     */
    private int height2;
    /**
     * The last measured minute.
     */
    private int lastMinute = -1;
    /**
     * The formatted time text.
     */
    private String timeText;
    /**
     * The last measured battery percent value.
     */
    private int lastPercent = -1;
    /**
     * The signal level. An integer from 0 (no signal) to 100 (full signal).
     */
    private int signalLevel = -1;
    /**
     * The source application.
     */
    private MainApp dataSource;
    /**
     * The bitmap used for painting the battery outline.
     */
    private BaseImage batteryImage;
    /**
     * The bitmap repeated to fill the battery bar.
     */
    private BaseImage batteryFillImage1;
    /**
     * The bitmap used for painting the end of the battery fill.
     */
    private BaseImage batteryFillImage2;
    /**
     * The bitmap used for painting the reception image.
     */
    private BaseImage receptionImage;
    /**
     * The bitmap used for painting the foreground of the reception image.
     */
    private BaseImage receptionFillImage;
    /**
     * The actual GPS icon in use.
     */
    private BaseImage gpsIcon;
    /**
     * The bitmap used when the GPS is off.
     */
    private BaseImage gpsOffImage;
    /**
     * The bitmap used while the GPS acquires a fix.
     */
    private BaseImage gpsAcqImage;
    /**
     * The bitmap used when the GPS has a fix.
     */
    private BaseImage gpsFixImage;
    /**
     * Does the device have a cellular device?
     */
    private boolean hasCellular;
    /**
     * Layout mode of each slot: 0 hidden, 1 left, 2 right of the left item, 3 centred,
     * 4 left of the right item, 5 right.
     */
    private int[] layoutModes;
    /**
     * The x position of each slot.
     */
    private int[] slotX;
    /**
     * The y position of each slot.
     */
    private int[] slotY;
    /**
     * The widest the battery fill can be.
     */
    private int batteryBarMaxWidth;
    /**
     * Slot index of the battery.
     */
    private byte slotBattery = 0;
    /**
     * Slot index of the signal bars.
     */
    private byte slotSignal = 1;
    /**
     * Slot index of the GPS icon.
     */
    private byte slotGps = 2;
    /**
     * Slot index of the time.
     */
    private byte slotTime = 3;
    /**
     * The highest slot index.
     */
    private byte slotCount = slotTime;
    /**
     * The contents of the center text uses rich text and contains the battery level
     * or the time if we don't have a cell phone
     */
    private String percentText;
    /**
     * Path of the icon images without the suffix.
     */
    private String iconBase;
    /**
     * The enabled icon bitmap reference.
     */
    private BaseImage iconEnabled;
    /**
     * The disabled icon bitmap reference.
     */
    private BaseImage iconDisabled;
    /**
     * The day theme's sky background for this widget.
     */
    private BaseImage dayBackground;
    /**
     * The night theme's sky background for this widget.
     */
    private BaseImage nightBackground;

    /**
     * The left padding of the battery status bar.
     */
    private static final int batteryBarLeft;

    /**
     * The right padding of the battery status bar.
     */
    private static final int batteryBarRight;

    /**
     * The vertical position of the battery status bar.
     */
    private static final int batteryBarY;

    /**
     * The number of signal bars.
     */
    private static final int signalBars;

    /**
     * The width of each signal bar.
     */
    private static final int signalBarWidth;

    /**
     * The space to the immediate right of the signal bars (inside the bitmap).
     */
    private static final int signalBarsInternalRightPad;

    protected final String  themeName() {
        return "PhoneDataWidget";
    }// end method themeName;

    /**
     * If the system doesn't have a cellular component, this widget will simply display
     * the current time.
     */
    public final boolean loadProperties(Object source, Hashtable properties) {
        dataSource = (MainApp) source;

        // Check if we're on a phone with a cellular component.
        hasCellular = dataSource.phoneStatus.getBatteryLevel() != -1;

        // slotCount holds the highest slot index, not the number of slots, so the arrays need one
        // more entry.
        slotX = new int[slotCount+1];
        slotY = new int[slotCount+1];
        layoutModes = new int[slotCount+1];

        iconBase = (hasCellular?
                "/i/widgets/phonedata/pd_cicon" :
                    "/i/widgets/phonedata/pd_alt_cicon");
        iconEnabled  = loadImage(iconBase+".png", true);
        iconDisabled = loadImage(iconBase+"_dis.png", true);

        setPendingAnim(true);

        BitmapFont font = BitmapFont.createFont("size=exsmall,style=rich");
        getStyle().setFont(font);

        finishLayout();
        return true;
    }// end method loadProperties

    public final void onEnable() {
        // Load the images used for the battery status
        batteryImage  = ImageLoader.loadImage("/i/widgets/phonedata/pd_battery.png",  false);
        batteryFillImage1 = ImageLoader.loadImage("/i/widgets/phonedata/pd_battery_fill1.png", false);
        batteryFillImage2 = ImageLoader.loadImage("/i/widgets/phonedata/pd_battery_fill2.png", false);

        // Load the image of the cell network signal
        receptionImage = ImageLoader.loadImage("/i/widgets/phonedata/pd_reception.png", false);
        receptionFillImage = ImageLoader.loadImage("/i/widgets/phonedata/pd_reception_fill.png",false);

        // Load the images for the different GPS states
        gpsOffImage = ImageLoader.loadImage("/i/widgets/phonedata/pd_gps_off.png", false);
        gpsAcqImage = ImageLoader.loadImage("/i/widgets/phonedata/pd_gps_acq.png", false);
        gpsFixImage = ImageLoader.loadImage("/i/widgets/phonedata/pd_gps_fix.png", false);

        // Example: a battery bitmap 40 wide with paddings 3 and 5 leaves 32 pixels of fill.
        batteryBarMaxWidth = batteryImage.getWidth()
                - batteryBarLeft - batteryBarRight;

        width2 = Display2.getInstance().getWidth();
        // The height is the tallest of the battery, reception and GPS fix bitmaps, plus margins 0
        // and 2.
        height2 = batteryImage.getHeight();
        height2 = Math.max(height2, receptionImage.getHeight());
        height2 = Math.max(height2, gpsFixImage.getHeight());
        height2 +=  getResource().getMargin(0) + getResource().getMargin(2);

        PhoneDataWidget self = this;

        // The battery gauge is on the far left.
        if (hasCellular) {
            self.layoutModes[0] = 1;
            if (self.signalLevel != -1) {
                self.layoutModes[self.slotGps]  = 2;
                self.layoutModes[self.slotTime] = 4;
                self.layoutModes[self.slotSignal] = 5;
            } else {
                self.layoutModes[self.slotGps] = 3;
                self.layoutModes[self.slotTime] = 5;
            }
        } else { // No battery, the GPS icon is in its place.
            if (self.signalLevel != -1) {
                self.layoutModes[self.slotGps] = 1;
                self.layoutModes[self.slotTime] = 4;
                self.layoutModes[self.slotSignal] = 5;
            } else {
                self.layoutModes[self.slotGps] = 1;
                self.layoutModes[self.slotTime] = 5;
            }
        }
        // This runs after the images above are loaded, so gpsIcon now points at one of them.
        finishLayout();

        // Use the skin's sky colours for the widget background.
        if (self.dayBackground == null) {
            // The backgrounds are created only once and kept. The gradient argument is 30% of the
            // height, e.g. 12 for a height of 40.
            self.dayBackground = SkinRenderer.createGradient(
                    Display2.getInstance().getWidth(), self.height2, ResourceConfig.getInstance().getColor("SlideMap.DAY_3D_SKY_BG"),
                    self.height2 * 30/100, 0xdb, 0
            );
        }
        // Ibid.
        if (self.nightBackground == null) {
            self.nightBackground = SkinRenderer.createGradient(
                    Display2.getInstance().getWidth(), self.height2, ResourceConfig.getInstance().getColor("SlideMap.NIGHT_3D_SKY_BG"),
                    self.height2 * 30/100, 0xdb, 0
            );
        }
        getResource().setBackground(!SkinRenderer.getInstance().isNightMode() ? self.dayBackground : self.nightBackground);
    }// end method onEnable

    /**
     * Releases the images loaded in onEnable.
     */
    public final void onLayout() {
        // We don't need all these again.
        batteryImage = null;
        batteryFillImage1 = null;
        batteryFillImage2 = null;

        //These are not needed.
        receptionImage = null;
        receptionFillImage = null;
        gpsAcqImage = null;
        gpsOffImage = null;
        gpsFixImage = null;
    }// end method onLayout

    /**
     * Refreshes the battery text, the time, the signal level and the GPS icon (no GPS,
     * GPS but no fix, GPS with fix) and updates the display if any of them changed.
     */
    private void finishLayout()	{
        // Each value is compared with the last one, so updateLayout runs only when something
        // shown has changed.
        boolean doLayout = false;

        // Only the devices that have cellular components displays current battery percent charge.
        int percent;
        if (hasCellular) {
            // Get the remaining battery level.
            percent = dataSource.phoneStatus.getBatteryLevel();
            if (lastPercent != percent) {
                lastPercent = percent;
                // Clamp the percent text to 0-100.
                percent = (lastPercent * 100 / 100);
                if (percent > 100) percent = 100;
                else if (percent < 0) percent = 0;
                percentText = (percent) + "%";
                doLayout = true;
            }
        }

        // percent is reused for the minute count. Example: 3725 seconds gives 62. The time is then
        // formatted from 62*60, so the seconds are dropped.
        percent = dataSource.phoneStatus.getTimeSeconds()/60;
        if (lastMinute != percent)	{
            lastMinute = percent;
            // Style 3 is used when the AM/PM setting is on, otherwise 0.
            byte style = (byte) (ResourceManager.getInstance().getSettings().getBoolean("TIME_FORMAT_AM_PM") ? 3 : 0);

            timeText = BidiReorderer.reorder(TextFormatter.formatTime(lastMinute*60, true, style));
            // Without a cellular component the label carries the time.
            if (!hasCellular) {
                percentText = timeText;
            }
            doLayout = true;
        }

        // Only values above 100 are clamped. A value of -1 is kept, and it hides the signal bars
        // when painting.
        percent = dataSource.phoneStatus.getSignalLevel();
        if (percent > 100) percent = 100;
        if (signalLevel != percent) {
            signalLevel = percent;
            doLayout = true;
        }

        BaseImage newGpsIcon;
        if (!dataSource.gpsReceiver.isAvailable()) newGpsIcon = gpsOffImage;
        else {
            // A non-null fix means the fixed icon. Null means the GPS is still acquiring.
            if(dataSource.gpsReceiver.getRecentFix(1000*2, false) != null) newGpsIcon = gpsFixImage;
            else newGpsIcon = gpsAcqImage;
        }
        // The references are compared, and only the three GPS bitmaps are ever assigned.
        if (gpsIcon != newGpsIcon)      {
            gpsIcon = newGpsIcon;
            doLayout = true;
        }
        // Trigger a layout if the values have changed
        if (doLayout) updateLayout(true);
    }// end method finishLayout

    public final void onInit() {
        finishLayout();
    }

    protected final void doLayout() {
        BitmapFont font = (BitmapFont) getResource().getFont();

        Resource r = getResource();

        // Hidden slots get zero width and height, so they take no part in the padding.
        int[] widths = new int[slotCount+1];
        if (layoutModes[0] != 0) {
            widths[0] = batteryImage.getWidth();
        } else
            widths[0] = 0;

        if (layoutModes[slotSignal] != 0) widths[slotSignal]  = receptionFillImage.getWidth();
        else widths[slotSignal] = 0;

        if (layoutModes[slotTime]   != 0) widths[slotTime]   = font.getStringWidth(timeText);
        else widths[slotTime] = 0;

        if (layoutModes[slotGps]    != 0) widths[slotGps]    = gpsIcon.getWidth();
        else widths[slotGps] = 0;

        int[] heights = new int[slotCount+1];
        if (layoutModes[0] != 0) heights[0] = batteryImage.getHeight();
        else heights[0] = 0;

        if (layoutModes[slotSignal] != 0) heights[slotSignal]  = receptionFillImage.getHeight();
        else heights[slotSignal] = 0;

        if (layoutModes[slotTime]   != 0) heights[slotTime]   = font.getHeight();
        else heights[slotTime] = 0;

        if (layoutModes[slotGps]    != 0) heights[slotGps]    = gpsIcon.getHeight();
        else heights[slotGps] = 0;


        // The battery, signal and time are counted apart from the GPS icon. Their sum minus one is
        // the number of gaps shared out below.
        int widgetCount = ((layoutModes[0] != 0) ? 1:0)
                +((layoutModes[slotSignal] != 0) ? 1:0)
                +((layoutModes[slotTime] != 0) ? 1:0);
        int gpsWidgetCount = (layoutModes[slotGps] != 0) ? 1:0;

        // Even padding between widgets.
        int padBetweenItems = (width2
                -widths[0] - widths[slotSignal] - widths[slotTime] - widths[slotGps]
                -r.getPadding(1) - r.getPadding(3)
        ) /(widgetCount + gpsWidgetCount -1);

        if (layoutModes[0] ==1) {
            slotX[0] = r.getPadding(1);
            slotY[0] = (height2-heights[0])/2;
        }

        if (layoutModes[slotSignal] == 5) {
            slotX[slotSignal] = width2 - r.getPadding(3) - widths[slotSignal];
            slotY[slotSignal] = (height2-heights[slotSignal])/2;
        }

        switch (layoutModes[slotTime]) {
            case 3 : {
                slotX[slotTime] = (width2-widths[slotTime])/2;
                // The +1 rounds the centring up. Example: height 21 and line height 14 give 4.
                slotY[slotTime] = (height2-font.getLineHeight()+1)/2;
                break;
            }
            case 4 : {
                // Mode 4 sits one gap to the left of whichever item is in mode 5.
                slotX[slotTime] = width2 - r.getPadding(3)
                        - widths[findSlot(5)]
                                - padBetweenItems - widths[slotTime];
                slotY[slotTime] = (height2-font.getLineHeight()+1)/2;
                break;
            }
            case 5 : {
                slotX[slotTime] = width2 - r.getPadding(3) - widths[slotTime];
                slotY[slotTime] = (height2-font.getLineHeight()+1)/2;
                break;
            }
        }// end switch

        switch (layoutModes[slotGps]) {
            case 1 :{
                slotX[slotGps] = r.getPadding(1);
                slotY[slotGps] = (height2-heights[slotGps])/2;
            } break;
            case 2 :{
                // Mode 2 sits one gap to the right of whichever item is in mode 1.
                slotX[slotGps] = r.getPadding(1)+widths[findSlot(1)]+padBetweenItems;
                slotY[slotGps] = (height2-heights[slotGps])/2;
            } break;
            case 3 :{
                slotX[slotGps] = (width2-widths[slotGps])/2;
                slotY[slotGps] = (height2-heights[slotGps])/2;
            } break;
        }// end switch
    }// end method doLayout

    /**
     * Returns the slot that has the given layout mode, or 0 if none has.
     */
    private int findSlot(int slot) {
        // The first slot with the mode wins. With no match the result is 0, the battery slot.
        int i=0;
        for (; i < layoutModes.length; i++)	{
            if (layoutModes[i] == slot) {
                return i;
            }
        }// end for-i
        return 0;
    }// end method findSlot

    /**
     * Paints the sky background onEnable set, then the battery, the time and the signal bars.
     */
    public final void paintBackground(Canvas2 g) {
        super.paintBackground(g);
        // Slot positions are relative to the widget. The translation is undone at the end of the
        // method.
        g.translate(getX(), getY());

        // Draw the battery level
        if (hasCellular) {
            g.drawImage(batteryImage, slotX[0], slotY[0]);

            // Fill the battery bar according to the charge level.
            int filledBatteryLevel = (int) (batteryBarMaxWidth * lastPercent/100);
            if (filledBatteryLevel > batteryBarMaxWidth) filledBatteryLevel = batteryBarMaxWidth;
            // The end cap is drawn after the tiles, so the tile limit is pulled back by its width.
            // With a left padding of 3 and a cap 4 wide, a fill of 24 tiles up to 23.
            filledBatteryLevel += batteryBarLeft - batteryFillImage2.getWidth();
            int x;
            for (x = batteryBarLeft; x < filledBatteryLevel; x += batteryFillImage1.getWidth())
                g.drawImage(batteryFillImage1, x+slotX[0], batteryBarY+slotY[0]);
            // x is where the loop stopped, the first tile step at or past the limit, so the end
            // cap follows the last tile.
            g.drawImage(batteryFillImage2, x+slotX[0], batteryBarY+slotY[0]);
        }

        // Draw the time.
        g.setColor(getResource().getColor());
        g.setFont(getResource().getFont());
        g.drawText(timeText, slotX[slotTime], slotY[slotTime]);

        if (signalLevel != -1) {
            // Partial levels round up, so any level above 0 shows at least one bar, 0 shows none
            // and 100 shows all. Example: 5 bars at level 50 gives 2, then 3.
            int activeSignalBars = (signalBars*signalLevel/100);
            if (signalLevel > 0 && signalLevel < 100) {
                activeSignalBars += 1;
            }
            int descent = receptionFillImage.getHeight();
            int ascent = receptionFillImage.getWidth();

            // Draw the reception bars.
            g.drawImage(receptionFillImage, slotX[slotSignal], slotY[slotSignal]);
            // Clip to the inactive bars and draw the empty reception image over them.
            {
                // Save clip.
                int clipX_ = g.getClipX();
                int clipY_ = g.getClipY();
                int clipW_ = g.getClipWidth();
                int clipH_ = g.getClipHeight();

                // The clip covers the inactive bars plus the padding inside the bitmap, measured
                // back from the image's right edge. Example: 5 bars, 3 active, bar width 6,
                // padding 2 gives a 14 pixel wide clip.
                int width = (signalBars-activeSignalBars)*signalBarWidth+signalBarsInternalRightPad;
                g.setClip(slotX[slotSignal]+ascent-width, slotY[slotSignal], width, descent);
                g.drawImage(receptionImage, slotX[slotSignal], slotY[slotSignal]);

                // Restore clip.
                g.setClip(clipX_, clipY_, clipW_, clipH_);
            }
        }
        g.translate(-getX(), -getY());
    }// end method paintBackground

    public final Size computeLayoutSize() {
        return new Size(width2, height2);
    }// end method computeLayoutSize

    /**
     * Returns the title of the widget.
     */
    public final String componentName() {
        return StringPool.getString(100);
    }// end method componentName

    /**
     * The enabled icon.
     *
     * @return BaseImage  - the enabled icon
     */
    public final BaseImage getNormalImage()	{
        return iconEnabled;
    }// end method getNormalImage

    /**
     * The disabled icon.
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
        return 32;
    }// end method getAnchor

    /**
     * Gets the anchor items.
     * [Interface]Not used.
     *
     * @return Vector
     */
    public final Vector getItems() {
        return null;
    }// end method getItems

    /**
     * Return the percent text or the current time.
     *
     * @return String
     */
    public final String getLabel() {
        return percentText;
    }// end method getLabel

    /**
     * Switches between the day and the night appearance.
     */
    public final void onEnabledChanged(boolean state) {
        // Enabling registers with the theme manager. Disabling applies the night font and colour
        // from the .NIGHT keys.
        if (state) HttpLink.loadSelection(themeName(), this);
        else {
            // Use the night font and colour.
            getResource().setFont((BaseFont) ResourceConfig.getInstance().getObject(themeName()+".NIGHT"));
            getResource().setColor(ResourceConfig.getInstance().getColor(themeName()+".NIGHT_FG"));
        }

        getResource().setBackground(state ? dayBackground : nightBackground);
    }// end method onEnabledChanged

    static {
        // The layout constants are read once, when the class is loaded.
        ResourceConfig config = ResourceConfig.getInstance();

        batteryBarLeft   = config.getInt("PhoneDataWidget.BATTERY_BAR_LEFT");
        batteryBarRight  = config.getInt("PhoneDataWidget.BATTERY_BAR_RIGHT");
        batteryBarY      = config.getInt("PhoneDataWidget.BATTERY_BAR_Y");
        signalBars       = config.getInt("PhoneDataWidget.SIGNAL_BARS");
        signalBarWidth   = config.getInt("PhoneDataWidget.SIGNAL_BAR_WIDTH");
        signalBarsInternalRightPad = config.getInt("PhoneDataWidget.SIGNAL_BARS_INTERNAL_RIGHT_PAD");
    }// end method static initializer
}
