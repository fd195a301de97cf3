/*
 * Container whose scroll offset is read from the given OptionsMenu's offsetX; scrolling into view
 * uses the inherited container behavior.
 */
package app.screen;

import app.core.Component;
import app.core.ComponentContainer;

public final class WrapperView extends ComponentContainer
{
	private final OptionsMenu delegate;

	public WrapperView(OptionsMenu delegate)
	{
		this.delegate = delegate;
	}

	public final int getScrollOffset()
	{
		return delegate.offsetX;
	}

	public final void scrollIntoView(Component target)
	{
		super.scrollIntoView(target);
	}
}
