/*
 * Builds the road, route, label and accent styles used to draw the map, reading every configurable
 * value from ResourceConfig under either the DAY_ or the NIGHT_ keys chosen in the constructor.
 * The constructor also derives baseHeight and bufferWidth from the configured road width.
 * applyZoom later recomputes offsets, the anchor and the per-class road widths from that same
 * roadWidth and bufferWidth, so it depends on the constructor having read them. Each applyZoom
 * call rebuilds its values from scratch, so calling it repeatedly does not pile up adjustments.
 */
package app.map.model;

import app.core.BaseFont;
import app.core.config.ResourceConfig;

/**
 * A MapTheme is a set of styles used to render a Map.
 * 
 */
public final class MapTheme extends MapObject
{    
    /*
     * Road items.
     */
    private int roadWidth;
    /**
     * Read only by applyZoom, where it sets offsetTop and the anchor.
     */
    private int bufferWidth;
    public int thickness;    
    
    /*
     * Constant colors.
     */
    public int manFill;
    public int manBorder;
    public int routeFill;
    public int routeBorder;
    
    
    /**
     * Ctor.
     */
    public MapTheme(final boolean useDay)
    {
        super((short)0);
        
        // Replaces the default width of 20, while baseHeight is derived from roadWidth further
        // down.
        super.baseWidth = 80;
        
        final ResourceConfig conf = ResourceConfig.getInstance();        
        // The two branches differ only in key prefix and in the fixed light and dark colors.
        if (useDay)
        {
            this.day = true;
            
            // roadWidth must be set here because baseHeight, bufferWidth and every width in
            // applyZoom are computed from it.
            this.roadWidth        = (int)     conf.getInt("SlideMap.DAY_RD_WIDTH");
            this.bgColor          = (int)     conf.getValue("SlideMap.DAY_BG_COLOR");
            this.ditherColor      = (int)     conf.getValue("SlideMap.DAY_DITHER_COLOR");
            this.sky3D            = (int)     conf.getValue("SlideMap.DAY_3D_SKY");            
            this.lightColor       = (int)     0x01F3FF;
            this.darkColor        = (int)     0x5F99A6;
            this.manFill          = (int)     conf.getValue("SlideMap.DAY_MAN_FILL");
            this.manBorder        = (int)     conf.getValue("SlideMap.DAY_MAN_BORDER");
            this.routeFill        = (int)     conf.getValue("SlideMap.DAY_ROUTE_FILL");
            this.routeBorder      = (int)     conf.getValue("SlideMap.DAY_ROUTE_BORDER");
            // Indices 0 to 5 are the same road classes that index widths in applyZoom; slots 0 and
            // 1 read the same highway keys, and slot 3 takes the highway border key.
            this.fillColors[0]    = (int)     conf.getValue("SlideMap.DAY_HWAY_FILL");
            this.borderColors[0]  = (int)     conf.getValue("SlideMap.DAY_HWAY_BORDER");
            this.fillColors[1]    = (int)     conf.getValue("SlideMap.DAY_HWAY_FILL");
            this.borderColors[1]  = (int)     conf.getValue("SlideMap.DAY_HWAY_BORDER");
            this.fillColors[2]    = (int)     conf.getValue("SlideMap.DAY_SEC_HWAY_FILL");
            this.borderColors[2]  = (int)     conf.getValue("SlideMap.DAY_SEC_HWAY_BORDER");
            this.fillColors[3]    = (int)     conf.getValue("SlideMap.DAY_MAIN_RD_FILL");
            this.borderColors[3]  = (int)     conf.getValue("SlideMap.DAY_HWAY_BORDER");
            this.fillColors[4]    = (int)     conf.getValue("SlideMap.DAY_STREET_FILL");
            this.borderColors[4]  = (int)     conf.getValue("SlideMap.DAY_STREET_BORDER");
            this.fillColors[5]    = (int)     conf.getValue("SlideMap.DAY_PED_FILL");
            this.borderColors[5]  = (int)     conf.getValue("SlideMap.DAY_PED_BORDER");
            this.label            = (BaseFont)conf.getFont("SlideMap.DAY_LABEL");
            this.labelColor       = (int)     conf.getValue("SlideMap.DAY_LABEL_COLOR");
            this.labelFrame       = (int)     conf.getValue("SlideMap.DAY_LABEL_FRAME");
            this.labelBack        = (int)     conf.getValue("SlideMap.DAY_LABEL_BACK");            
            this.labelBackAlpha   = (int)     conf.getInt("SlideMap.DAY_LABEL_BACK_ALPHA");
        }
        else
        {
            this.day = false;
            
            this.roadWidth        = (int)     conf.getValue("SlideMap.NIGHT_RD_WIDTH");
            this.bgColor          = (int)     conf.getValue("SlideMap.NIGHT_BG_COLOR");
            this.ditherColor      = (int)     conf.getValue("SlideMap.NIGHT_DITHER_COLOR");
            this.sky3D            = (int)     conf.getValue("SlideMap.NIGHT_3D_SKY");            
            this.lightColor       = (int)     0xFCED6B;
            this.darkColor        = (int)     0x7D7434;
            this.manFill          = (int)     conf.getValue("SlideMap.NIGHT_MAN_FILL");
            this.manBorder        = (int)     conf.getValue("SlideMap.NIGHT_MAN_BORDER");
            this.routeFill        = (int)     conf.getValue("SlideMap.NIGHT_ROUTE_FILL");
            this.routeBorder      = (int)     conf.getValue("SlideMap.NIGHT_ROUTE_BORDER");
            this.fillColors[0]    = (int)     conf.getValue("SlideMap.NIGHT_HWAY_FILL");
            this.borderColors[0]  = (int)     conf.getValue("SlideMap.NIGHT_HWAY_BORDER");
            this.fillColors[1]    = (int)     conf.getValue("SlideMap.NIGHT_HWAY_FILL");
            this.borderColors[1]  = (int)     conf.getValue("SlideMap.NIGHT_HWAY_BORDER");
            this.fillColors[2]    = (int)     conf.getValue("SlideMap.NIGHT_SEC_HWAY_FILL");
            this.borderColors[2]  = (int)     conf.getValue("SlideMap.NIGHT_SEC_HWAY_BORDER");
            this.fillColors[3]    = (int)     conf.getValue("SlideMap.NIGHT_MAIN_RD_FILL");
            this.borderColors[3]  = (int)     conf.getValue("SlideMap.NIGHT_HWAY_BORDER");
            this.fillColors[4]    = (int)     conf.getValue("SlideMap.NIGHT_STREET_FILL");
            this.borderColors[4]  = (int)     conf.getValue("SlideMap.NIGHT_STREET_BORDER");
            this.fillColors[5]    = (int)     conf.getValue("SlideMap.NIGHT_PED_FILL");
            this.borderColors[5]  = (int)     conf.getValue("SlideMap.NIGHT_PED_BORDER");
            this.label            = (BaseFont)conf.getFont("SlideMap.NIGHT_LABEL");
            this.labelColor       = (int)     conf.getValue("SlideMap.NIGHT_LABEL_COLOR");
            this.labelFrame       = (int)     conf.getValue("SlideMap.NIGHT_LABEL_FRAME");
            this.labelBack        = (int)     conf.getValue("SlideMap.NIGHT_LABEL_BACK");            
            this.labelBackAlpha   = (int)     conf.getInt("SlideMap.NIGHT_LABEL_BACK_ALPHA");
        }
        
        // The four accent slots get fixed colors that are the same in day and night mode.
        this.accentFills[0]   = (int)     0x1E90FF;
        this.accentBorders[0] = (int)     0xFF00FF;
        this.accentLines[0]   = (int)     0xFF00FF;
        
        this.accentFills[1]   = (int)     0x98FB98;
        this.accentBorders[1] = (int)     0xFF00FF;
        this.accentLines[1]   = (int)     0x7CFC00;
        
        this.accentFills[2]   = (int)     0xDCDADA;
        this.accentBorders[2] = (int)     0x777777;
        this.accentLines[2]   = (int)     0xD0D0D0;
                    
        this.accentFills[3]   = (int)     0x1E90FF;
        this.accentBorders[3] = (int)     0xFF00FF;
        this.accentLines[3]   = (int)     0xFF00FF;

        // Scales the road width by 1.5 and sets the low bit, so the result is always odd; for
        // example roadWidth 10 gives 15 and roadWidth 12 gives 18, then 19.
        super.baseHeight      = (short)(((this.roadWidth * 150) / 100)|1);
        // Example: roadWidth 10 gives a bufferWidth of 20, which applyZoom turns into an offsetTop
        // of 31.
        this.bufferWidth      = this.roadWidth+10;
        this.thickness        = 3;
    }
    
    
    /**
     * Adjusts offsets and road widths to the zoom.
     *
     * @param light
     * @param modifiedZoom
     * @param originalZoom
     */
    final public void applyZoom(final boolean light, final int modifiedZoom, final int originalZoom)
    {
        // Every derived value is reset from roadWidth first, so the delta below applies once per
        // call rather than stacking.
        this.offsetLeft     = 25;
        this.offsetTop      = ((this.bufferWidth*150)/100)|1;
        this.anchor         = this.offsetTop;
        super.baseHeight    = ((this.roadWidth*150)/100)|1;
        this.secondaryWidth = (((this.roadWidth-2)*150)/100)|1;
        
        int roadBonus = 0;       
        final int scaleTreshold = 18;
        // baseHeight is odd, so it is never zero and the division is defined. An integer ratio
        // from 1 to 17 counts as within scale, where only light mode gets a bonus of -1. Any other
        // ratio, such as 0, or 20 from zoom 300 over height 15, instead compares the two zoom
        // levels.
        if (!(         (modifiedZoom/super.baseHeight) > 0 && 
               ( (modifiedZoom/super.baseHeight) < scaleTreshold) )  ){
            // With originalZoom 150, a modifiedZoom of 300 or more gives a bonus of 2.
            if ( modifiedZoom >= (originalZoom*2) ){
                roadBonus = 2;
            }
            else if(  modifiedZoom >= ((originalZoom*3)>>1) ){
                roadBonus = 1;
            }
        }
        else{
            if (light){
                roadBonus = -1;
            }
        }
        // Non-light mode adds one in every branch, so the bonus ranges from -1 to 2 when light and
        // from 0 to 3 otherwise.
        if (!light){
            roadBonus++;
        }
        
        // Example with roadWidth 10 and no bonus: the widths are 15, 15, 13, 13, 7 and 3.
        this.widths[0] = super.baseHeight;
        this.widths[1] = super.baseHeight;
        this.widths[2] = this.secondaryWidth;
        this.widths[3] = this.secondaryWidth;
        this.widths[4] = (((this.roadWidth-6)*150)/100)|1;
        this.widths[5] = 3;
        if(roadBonus != 0){
            // A bonus of -1 gives a delta of -3, and the extra -3 below moves both offsets by -6
            // in total. Each width shrinks by 3, but none goes below 3.
            final int delta = roadBonus*3;
            this.offsetLeft += delta;
            this.offsetTop  += delta;
            if (delta < 0){
                this.offsetTop  -= 3;
                this.offsetLeft -= 3;
            }
            this.anchor         += delta;
            super.baseHeight    += delta;
            this.secondaryWidth += delta;
            // widths never drop below 3
            for (int i = 0; i < 6; i++){
                this.widths[i] += delta;
                if (this.widths[i] < 3){
                    this.widths[i] = 3;
                }
            }
        }
        // Overwrites the secondaryWidth adjusted above, deriving it instead from the clamped
        // widths[3]; for example 13 gives 7.
        this.secondaryWidth    = widths[3]-6;
    }
    
    /*
     * The width for every roadblocks .
     */
    public int[] widths        = new int[6];
    /**
     * Fixed at 40 and never changed by the zoom logic.
     */
    public int routeWidth      = 40;
    public int secondaryWidth;
    
    /*
     * Color for every geoway. Avoid reallocation.
     */
    public int[] fillColors    = new int[6];
    /**
     * Field initializers run before the constructor body, so these arrays already exist when the
     * constructor fills them, even though they are declared below it.
     */
    public int[] borderColors  = new int[6];
    private int[] accentFills   = new int[4];
    private int[] accentBorders = new int[4];
    private int[] accentLines   = new int[4];
    public int sky3D;
    
    /*
     * The pair text / background pair.
     */
    public BaseFont  label;
    public int labelColor;
    public int labelFrame;
    public int labelBack;
    public int labelBackAlpha;
}
