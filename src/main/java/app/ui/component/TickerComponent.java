/*
 * Adds scrolling text to the base node: speed, text, a second label and a scrolling flag, read in
 * that order after the optional header.
 */
package app.ui.component;

import java.io.DataInputStream;

public final class TickerComponent extends BaseComponent {
	
	public static String TEXT_KEY = "txt";
	
	public static String TICKER_KEY = "ticker";

    public int speed = 2;
    
    public String text = null;
    
    public String label2 = null;
    
    public boolean scrolling = false;

    public TickerComponent() {
        // Set to 3 here, but when built as a container child, copyFrom replaces it with the code 6
        // read from the stream.
        super.type = 3;
    }

	public final void readFrom(DataInputStream in) {
		this.readFrom(in, true);
	}

	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			if (readBaseComponent) {
				super.readFrom(in);
			}
			this.speed = in.readInt();
			this.text = in.readUTF();
			this.label2 = in.readUTF();
			this.scrolling = in.readBoolean();
		} catch (Throwable localThrowable) {
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
