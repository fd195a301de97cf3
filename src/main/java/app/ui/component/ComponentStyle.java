/*
 * Decodes a layout style record: a leading int, a byte count, then tagged entries for size,
 * margins, paddings, border, z-order, font and image. Fields with no tag keep Integer.MIN_VALUE or
 * null, which marks them unset. Records are read both nested in a base header and from a
 * container's table of styles keyed by id.
 */
package app.ui.component;

import java.io.DataInputStream;
import java.io.IOException;

public final class ComponentStyle {

	public int width = Integer.MIN_VALUE;
	
	public int height = Integer.MIN_VALUE;
	
	public int marginLeft = Integer.MIN_VALUE;
	
	public int marginRight = Integer.MIN_VALUE;
	
	public int marginTop = Integer.MIN_VALUE;
	
	public int marginBottom = Integer.MIN_VALUE;
	
	public int paddingLeft = Integer.MIN_VALUE;
	
	public int paddingRight = Integer.MIN_VALUE;
	
	public int paddingTop = Integer.MIN_VALUE;
	
	public int paddingBottom = Integer.MIN_VALUE;
	
	public int borderWidth = Integer.MIN_VALUE;
	
	public int zIndex = Integer.MIN_VALUE;
	
	public String fontFace = null;
	
	public String imageUrl = null;
	
	public ComponentStyle() {
	}
	
	public ComponentStyle(DataInputStream in) {
		this.readFrom(in);
	}

	/**
	 * Reads into the existing object without resetting it, so a second read keeps values for tags
	 * missing from the second record.
	 */
	public final void readFrom(DataInputStream in) {
		try {
			// value is read and ignored
			in.readInt();
			byte fieldType = 0;
			// A signed byte count, so values above 127 read as negative and no tags are read.
			byte fieldCount = in.readByte();
			for (int i = 0; i < fieldCount; i++) {
				fieldType = in.readByte();
				// Tags 2, 4 and 5 are read only to keep the stream aligned; tags 0, 1, 3 and any
				// above 19 throw.
				switch (fieldType) {
				case 2: {
					// value is read and ignored
					in.readByte();
					break;
				}
				case 4: {
					// value is read and ignored
					in.readInt();
					break;
				}
				case 5: {
					// value is read and ignored
					in.readInt();
					break;
				}
				case 6: {
					this.width = in.readInt();
					break;
				}
				case 7: {
					this.height = in.readInt();
					break;
				}
				case 8: {
					this.marginLeft = in.readInt();
					break;
				}
				case 9: {
					this.marginRight = in.readInt();
					break;
				}
				case 10: {
					this.marginTop = in.readInt();
					break;
				}
				case 11: {
					this.marginBottom = in.readInt();
					break;
				}
				case 12: {
					this.paddingLeft = in.readInt();
					break;
				}
				case 13: {
					this.paddingRight = in.readInt();
					break;
				}
				case 14: {
					this.paddingTop = in.readInt();
					break;
				}
				case 15: {
					this.paddingBottom = in.readInt();
					break;
				}
				case 16: {
					this.borderWidth = in.readInt();
					break;
				}
				case 17: {
					this.zIndex = in.readInt();
					break;
				}
				case 18: {
					this.fontFace = in.readUTF();
					break;
				}
				case 19: {
					this.imageUrl = in.readUTF();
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
