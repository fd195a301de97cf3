/*
 * Adds a title and subtitle, read as two UTF strings after the optional header, to a type-3 menu
 * node.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class ButtonComponent extends BaseComponent {

    public String title = null;

    public String subtitle = null;

    public ButtonComponent() {
        super.type = 3;
        super.menuItem = true;
    }

	/**
	 * Only this form is overridden, so readFrom(in) runs the base version and reads the header
	 * alone, without the strings.
	 */
	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			if (readBaseComponent) {
				super.readFrom(in);
			}
			this.title = in.readUTF();
			this.subtitle = in.readUTF();
		} catch (Throwable localThrowable) {
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
