/*
 * Decodes a container node and its children recursively: after the optional header it reads an
 * orientation, a child count and each child, then a table of ComponentStyle records keyed by
 * string id. Each child's header is read first into a plain BaseComponent so its type can choose
 * the subclass, which then reads only its own fields.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ContainerComponent extends BaseComponent {

    public Vector children;

    public int orientation;
    
    public Hashtable styles = null;

    /**
     * Type 1 is the code the child switch maps back to this class.
     */
    public ContainerComponent() {
        this.children = new Vector(1);
        this.orientation = 2;
        super.type = 1;
    }

    public final void addChild(BaseComponent component) {
        this.children.addElement(component);
    }

	public final void readFrom(DataInputStream in) {
		this.readFrom(in, true);
	}

	public final void readFrom(DataInputStream in, boolean readBaseComponent) {
		try {
			try {
				if (readBaseComponent) {
					super.readFrom(in);
				}
				this.orientation = in.readInt();
				int size = in.readInt();
				// An empty container returns before the style table count, so the writer must
				// leave that count out too; styles then stays null.
				if (size == 0) {
					return;
				}
				if (this.children == null) {
					this.children = new Vector();
				}
				BaseComponent child = null;
				for (int i = 0; i < size; i++) {
					// Reads the child's whole base header, tagged fields and any nested style
					// included, before the type is known.
					child = new BaseComponent(in);
					switch (child.type) {
					case 1: {
						BaseComponent childStub = new ContainerComponent();
						// copyFrom overwrites type but not menuItem: a TickerComponent built for
						// code 6 ends with type 6 though its constructor set 3, and keeps its own
						// menu flag.
						childStub.copyFrom(child);
						// Passing false skips the header already read, and the subclass override
						// runs through the BaseComponent reference.
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					case 3: {
						BaseComponent childStub = new ActionComponent();
						childStub.copyFrom(child);
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					case 4: {
						BaseComponent childStub = new ValueComponent();
						childStub.copyFrom(child);
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					case 5: {
						BaseComponent childStub = new TextComponent();
						childStub.copyFrom(child);
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					case 6: {
						BaseComponent childStub = new TickerComponent();
						childStub.copyFrom(child);
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					// Code 7 keeps the plain BaseComponent and reads nothing more for it.
					case 7: {
						break;
					}
					case 8: {
						BaseComponent childStub = new ButtonComponent();
						childStub.copyFrom(child);
						childStub.readFrom(in, false);
						child = childStub;
						break;
					}
					default: {
						throw new IOException(
							new StringBuffer()
								.append(
									"Illegal component type was found in component child: ")
								.append(child.type)
								.toString());
					}
					}
					// Children are kept in stream order; those added before a failure stay in the
					// vector.
					this.children.addElement(child);
				}
				size = in.readInt();
				if (size > 0) {
					this.styles = new Hashtable();
					for (int i = 0; i < size; i++) {
						String id = in.readUTF();
						ComponentStyle style = new ComponentStyle();
						style.readFrom(in);
						this.styles.put(id, style);
					}
				}
			} catch (IOException e) {
				// Prints the trace, then passes the same exception on to the caller.
				e.printStackTrace();
				throw e;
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
