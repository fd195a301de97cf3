/*
 * Represents an actionable UI node decoded from a binary stream: an optional base header, then a
 * byte count of tagged fields, then a count-prefixed table of string parameters. Each read error,
 * including an unknown tag, reaches the caller unchanged through rethrow.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ActionComponent extends BaseComponent {

	/**
	 * Each code equals its index, so ACTION_NAMES[code] gives its name, for example 9 gives call.
	 */
	public static final byte[] ACTION_CODES = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };

	public static final String[] ACTION_NAMES = new String[] {
		// 0
		"none",
		// 1
		"fullImageScrn",
		// 2
		"url",
		// 3
		"drive",
		// 4
		"walk",
		// 5
		"map",
		// 6
		"search",
		// 7
		"email",
		// 8
		"newDetailsScreen",
		// 9
		"call",
		// 10
		"findNearBy",
		// 11
		"save",
		// 12
		"share",
		// 13
		"switch",
		// 14
		"help",
		// 15
		"about",
		// 16
		"exit",
		// 17
		"driveToNearest",
		// 18
		"walkToNearest",
		// 19
		"showOnMap",
		// 20
		"callExternal",
		// 21
		"generalSubmit",
		// 22
		"edit",
		// 23
		"clientExternal"
	};

	public static String ACTION_KEY = "action";

	public static String ACTION_PARAMS_KEY = "actionParams";
	
	public static String TEXT_KEY = "txt";
	
	public static String IS_MENU_ITEM_KEY = "isMenuItem";
	
	public static String IS_CENTER_ITEM_KEY = "isCenterItem";

    public byte actionType = 0;

    public int mode = 2;
    
    public String title = null;
    
    public String text = null;
    
    public String url = null;
    
    private static boolean initialized = false;

    public boolean enabled = false;
    
    private static boolean debug = false;

    public boolean visible = false;

    public Hashtable params = null;

    /**
     * Type 3 is the code ContainerComponent maps to this class when it builds children.
     */
    public ActionComponent() {
        super.type = 3;
        super.menuItem = true;
    }

	/**
	 * This form reads the base header first; ContainerComponent instead calls the two-argument
	 * form with false after it has read the header itself.
	 */
	public final void readFrom(DataInputStream in) {
		this.readFrom(in, true);
	}

	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			if (readBaseComponent) {
				super.readFrom(in);
			}
			byte fieldType = 0;
			// The count is a signed byte, so a byte above 127 reads as negative and the loop runs
			// zero times.
			byte fieldCount = in.readByte();
			for (int i = 0; i < fieldCount; i++) {
				fieldType = in.readByte();
				// Tags 2 to 8 each set one field; tags 0, 1 or any unknown tag throw, leaving the
				// stream partly consumed.
				switch (fieldType) {
				case 2: {
					this.actionType = in.readByte();
					break;
				}
				case 3: {
					this.mode = in.readInt();
					break;
				}
				case 4: {
					this.title = in.readUTF();
					break;
				}
				case 5: {
					this.text = in.readUTF();
					break;
				}
				case 6: {
					this.url = in.readUTF();
					break;
				}
				case 7: {
					this.enabled = in.readBoolean();
					break;
				}
				case 8: {
					this.visible = in.readBoolean();
					break;
				}
				default: {
					throw new IOException(
						new StringBuffer()
							.append(
							"Illegal field type of the component node: ")
							.append(fieldType)
							.append(
							".").toString());
				}
				}
			}
			// This count is read even when no tagged fields came first; params stays null when it
			// is zero or negative, so callers must check for null.
			int size = in.readInt();
			if (size > 0) {
				this.params = new Hashtable();
				for (int i = 0; i < size; i++) {
					String key = in.readUTF();
					String value = in.readUTF();
					// A repeated key overwrites the earlier value.
					this.params.put(key, value);
				}
			}
		} catch (Throwable localThrowable) {
			// Passes the original throwable on unchanged, so an IOException escapes though the
			// method declares none.
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
