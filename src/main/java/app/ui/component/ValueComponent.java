/*
 * Adds an int value and its text, read after the optional header; the container builds it for type
 * code 4.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class ValueComponent extends BaseComponent {

    public int value = 2;
    
    public String valueText = null;

    public ValueComponent() {
        super.type = 4;
    }

	public final void readFrom(DataInputStream in) {
		this.readFrom(in, true);
	}

	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			// With no braces only the super call depends on the flag; value and valueText are
			// always read.
			if (readBaseComponent)
				super.readFrom(in);
			this.value = in.readInt();
			this.valueText = in.readUTF();
		} catch (Throwable localThrowable) {
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
