/*
 * Adds text, a second hint and an alignment byte, read in that order after the optional header;
 * the container builds it for type code 5.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class TextComponent extends BaseComponent {

    /**
     * Starts as an empty string, unlike text, which starts null; a read replaces both.
     */
    public String hint2 = "";

	public String text;
	
    public byte align = 0;

    public TextComponent() {
        super.type = 5;
    }

	public final void readFrom(DataInputStream in) {
		this.readFrom(in, true);
	}

	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			if (readBaseComponent) {
				super.readFrom(in);
			}
			this.text = in.readUTF();
			this.hint2 = in.readUTF();
            this.align = in.readByte();
        } catch (Throwable localThrowable) {
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
