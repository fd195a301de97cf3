/*
 * A container that cannot take focus and has no background, laying its children out in a flow
 * under the type name Shadow.
 */
package app.textfield;

import app.core.ComponentContainer;
import app.core.layout.FlowLayout;

public final class ShadowTextField extends ComponentContainer {

	public ShadowTextField() {
		super(new FlowLayout());
		setFocusable(false);
		setOpaque(false);
	}

	protected final String getTypeName() {
		return "Shadow";
	}
}
