/*
 * Abstract message with a type byte and flags, written to a DataOutputStream, and three public
 * state flags that start ready, unmodified and persistent.
 */
package app.core2;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Message
{
	public abstract byte getFlags();

	public abstract byte getType();

	public abstract boolean write(DataOutputStream dataOutputStream) throws IOException;

	public boolean ready = true;
	public boolean modified = false;
	public boolean persistent = true;
}
