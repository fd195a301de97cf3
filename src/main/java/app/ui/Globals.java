/*
 * Holds one shared, publicly assignable Config reference, null at start.
 */
package app.ui;

import app.ui.net.Config;

import java.util.Vector;

public final class Globals {

    public static Config instance;

    static {
        new Vector();
    }
}
