/* Stand-in for JSR-211's RequestListener (see Registry). */
package javax.microedition.content;

public interface RequestListener {
    void invocationRequestNotify(ContentHandlerServer handler);
}
