/*
 * Holds the header and optional properties that every UI node shares, decoded from a stream as
 * five fixed values and then a byte count of tagged fields. ContainerComponent first reads each
 * child as a plain BaseComponent to learn its type, then copies that header into the matching
 * subclass with copyFrom before the subclass reads the rest. Errors reach the caller unchanged
 * through rethrow.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;

public class BaseComponent {

	private int version = 1;

	/**
	 * Default 2 is not a code the container's child switch accepts; subclass constructors and
	 * readFrom replace it.
	 */
	public int type = 2;

	public int componentId = Integer.MIN_VALUE;

	public boolean focusable = false;

	public boolean menuItem = false;

    public boolean centerItem = false;
    
	public String label = null;

	public String hint = null;

	public int weight = 100;

	public String style = null;

	private ComponentStyle properties = null;

	public String tooltip = null;

	public String name = null;

	public Object tag = null;

	public BaseComponent() {
	}

    /**
     * Decodes at once; ContainerComponent uses this to read a child's header before the type is
     * known.
     */
    public BaseComponent(DataInputStream in) {
        this.readFrom(in);
    }

	/**
	 * Shares the style object rather than copying it; menuItem is not taken over.
	 */
	public final void copyFrom(BaseComponent props) {
		this.version = props.version;
		this.type = props.type;
		this.componentId = props.componentId;
		this.focusable = props.focusable;
		this.centerItem = props.centerItem;
		this.label = props.label;
		this.hint = props.hint;
		this.weight = props.weight;
		this.style = props.style;
		this.name = props.name;
		this.properties = props.properties;
		this.tooltip = props.tooltip;
	}

    /**
     * The flag is ignored here; subclasses override this form to skip the header, and because the
     * container calls it through a BaseComponent reference, the override runs.
     */
    public void readFrom(DataInputStream in, boolean old) {
        this.readFrom(in);
    }

	public void readFrom(DataInputStream in) {
		try {
			// Fixed order that must match the writer exactly; nothing here checks the version.
			this.version = in.readInt();
			this.type = in.readInt();
			this.componentId = in.readInt();
			this.focusable = in.readBoolean();
			this.centerItem = in.readBoolean();
			byte fieldType = 0;
			byte fieldCount = in.readByte();
			for (int i = 0; i < fieldCount; i++) {
				fieldType = in.readByte();
				switch (fieldType) {
				case 2: {
					this.label = in.readUTF();
					break;
				}
				case 3: {
					this.hint = in.readUTF();
					break;
				}
				case 4: {
					this.weight = in.readInt();
					break;
				}
				case 5: {
					this.style = in.readUTF();
					break;
				}
				case 6: {
					// The nested style record is read inline, so its bytes must follow the tag
					// directly.
					this.properties = new ComponentStyle(in);
					break;
				}
				case 7: {
					this.tooltip = in.readUTF();
					break;
				}
				case 8: {
					this.name = in.readUTF();
					break;
				}
				default: {
					throw new IOException(
						new StringBuffer()
							.append(
								"Illegal field type of the component node: ")
							.append(fieldType)
							.append(".").toString());
				}
				}
			}
		} catch (Throwable localThrowable) {
			throw rethrow(localThrowable);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
