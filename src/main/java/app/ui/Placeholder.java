/*
 * Declares an empty package-private type; TaskRunner casts its stored task values to it.
 */
package app.ui;

final class Placeholder {
}
