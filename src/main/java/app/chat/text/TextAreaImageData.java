/*
 * Decodes one text-area record from a stream: a mode byte, a text, two characters, flags, a
 * checked code character, two integer-keyed replacement tables and a list of image names. The cfg
 * byte selects up to four label variants. Each set bit reads one more image name from the stream,
 * in bit order 1, 2, 4, 8, and fills the next free slot of labels and imagePaths.
 */
package app.chat.text;

import app.map.util.TextUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class TextAreaImageData {
	private byte mode;
    public String text;
    private char firstChar;
    private char secondChar;
    private char code;
    public boolean flagged;
    private boolean upperCase;

    public String key;
    public String languageName;
    public String[] labels;
    public String[] imagePaths;
    /**
     * Shared by every instance; bit 8 of cfg builds its label from this value and the defaults
     * table.
     */
    public static String defaultText = "123";

    public final void read(DataInputStream in) {
		try {
			this.mode = in.readByte();
			this.text = in.readUTF();
	        this.firstChar = in.readChar();
	        this.secondChar = in.readChar();
	        this.flagged = in.readBoolean();
			this.upperCase = in.readBoolean();
			// The upper-casing runs after both characters are read, so the stored pair follows
			// this flag rather than the raw stream.
			if (this.upperCase){
				this.firstChar = Character.toUpperCase(this.firstChar);
				this.secondChar = Character.toUpperCase(this.secondChar);
			}
			this.code = in.readChar();
			TextUtil.checkChar(this.code);
			byte cfg = in.readByte();
			int replacements = in.readInt();
			Hashtable dict = new Hashtable();
            Hashtable caps = null;
			// This table exists only when bit 4 is set; it gets the same keys as dict, with
			// upper-cased values.
			if ((cfg & 4) == 4) {
				caps = new Hashtable();
			}
			for (int i = 0; i < replacements; i++) {
				int key = in.readInt();
				String value = in.readUTF();
				// A repeated key overwrites the earlier value, since both tables are Hashtables.
				dict.put(new Integer(key), value);
				if (caps != null) {
					caps.put(new Integer(key), value.toUpperCase());
				}
			}
			
			int defaultCount = in.readInt();
			Hashtable defaults = new Hashtable();
			for (int n = 0; n < defaultCount; n++) {
				int key = in.readInt();
				String value = in.readUTF();
				defaults.put(new Integer(key), value);
			}
			
			byte variants = in.readByte();
			// The arrays are sized by the count from the stream, not by the number of set cfg
			// bits; slots left unfilled stay null.
			this.labels = new String[variants];
			this.imagePaths = new String[variants];
			int slot = 0;
			// each set bit of cfg adds one label variant with its own image
			if ((cfg & 1) == 1) {
				// Bit 1 is tested first, so its label always lands in slot 0; for example "map"
				// becomes "Map".
				String s = new StringBuffer().append(Character.toUpperCase(this.text.charAt(0))).append(this.text.substring(1)).toString();
				TextUtil.process(s, new Hashtable(), true);
                this.labels[0] = s;
                this.imagePaths[0] = new StringBuffer().append("/i/gui/txt_area_im/").append(in.readUTF()).toString();
                slot++;
			}
			if ((cfg & 2) == 2) {
				TextUtil.process(this.text, dict, false);
                this.labels[slot] = this.text;
                this.imagePaths[slot] = new StringBuffer().append("/i/gui/txt_area_im/").append(in.readUTF()).toString();
                slot++;
			}
			if ((cfg & 4) == 4) {
				String t = this.text.toUpperCase();
				TextUtil.process(t, caps, false);
                this.labels[slot] = t;
                this.imagePaths[slot] = new StringBuffer().append("/i/gui/txt_area_im/").append(in.readUTF()).toString();
                slot++;
			}
            if ((cfg & 8) == 8) {
                TextUtil.process(defaultText, defaults, false);
                this.labels[slot] = defaultText;
                this.imagePaths[slot] = new StringBuffer().append("/i/gui/txt_area_im/").append(in.readUTF()).toString();
            }
		} catch (IOException ex) {
			// a truncated record leaves the remaining fields unset
		}
	}

	/**
	 * Only a mode byte of exactly 1 counts; before read runs, mode is 0.
	 */
	public final boolean isActive() {
		if (mode == 1) {
            return true;
        }
		return false;
	}
}
