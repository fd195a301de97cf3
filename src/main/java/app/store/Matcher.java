/*
 * Matcher: notified with a session, scores a scan state against two histories, and tests
 * acceptance.
 */
package app.store;

import app.traffic.Session;
import app.model.ScanState;

public interface Matcher
{
	void onNotify(Session session, boolean b, String s);

	int evaluate(ScanState state, History history, History history2, boolean b, boolean b2, int n, boolean b3);

	boolean accepts(ScanState state, History history);
}
