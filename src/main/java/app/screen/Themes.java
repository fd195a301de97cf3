/*
 * Shared list of theme names; it holds a single entry.
 */
package app.screen;

public final class Themes {

   public static final String[] themeNames = new String[]{"main_theme"};
}
