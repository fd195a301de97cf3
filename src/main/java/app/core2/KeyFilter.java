/*
 * Timer listener: ExpiryTask passes the token id and requeues the token on true.
 */
package app.core2;

public interface KeyFilter
{
	boolean onTimer(int id);
}
