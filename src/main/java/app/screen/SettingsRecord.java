/*
 * A plain record of a label, a kind byte, an item vector and raw bytes; one constructor starts
 * with an empty label and vector.
 */
package app.screen;

import inca.app.handlers.SessionController;

import java.util.Vector;

public class SettingsRecord {

	public String label;

	public byte kind;

	public Vector items;

	public byte[] data;

	public SettingsRecord() {
	}

	public SettingsRecord(SessionController inAbController) {
		label = "";
		items = new Vector();
	}
}
