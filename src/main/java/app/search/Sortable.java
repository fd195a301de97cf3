/*
 * Lets SearchSection.sort order objects by their compareTo2 result.
 */
package app.search;

public interface Sortable {

    public int compareTo2(Sortable aObj);
}
