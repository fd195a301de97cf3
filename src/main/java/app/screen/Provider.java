/*
 * Gives the command listener that actions are routed to.
 */
package app.screen;

import app.core.event.CommandListener2;

public interface Provider
{
	public CommandListener2 getListener();
}
