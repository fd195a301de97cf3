/*
 * Holds a fixed fifteen-slot name array and a count starting at zero.
 */
package inca.app.clientapi;

final class Pool {
	public int count;
	public String[] names;

	public Pool(UserEntries ctx) {
		count = 0;
		names = new String[15];
	}
}
