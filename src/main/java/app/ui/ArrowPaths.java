/*
 * Lists fifteen bundled PNG paths whose numeric suffixes run from 00 to 84 in steps of 6, so index
 * i names suffix 6 × i.
 */
package app.ui;

public final class ArrowPaths {
    public static final String[] arrowPaths = new String[]{
            "/i/map/arrow_00.png", "/i/map/arrow_06.png", "/i/map/arrow_12.png", "/i/map/arrow_18.png", "/i/map/arrow_24.png",
            "/i/map/arrow_30.png", "/i/map/arrow_36.png", "/i/map/arrow_42.png", "/i/map/arrow_48.png", "/i/map/arrow_54.png",
            "/i/map/arrow_60.png", "/i/map/arrow_66.png", "/i/map/arrow_72.png", "/i/map/arrow_78.png", "/i/map/arrow_84.png"
    };
}
