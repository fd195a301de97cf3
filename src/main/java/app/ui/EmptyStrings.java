/*
 * Holds one shared zero-length String array for empty results.
 */
package app.ui;

public final class EmptyStrings {
    public static final String[] EMPTY = new String[0];
}
