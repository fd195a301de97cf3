/*
 * Stand-in for the JSR-211 Content Handler API (javax.microedition.content), which no registry
 * serves. It holds only the members the app calls. It stands for another application invoking
 * this one: the system property "content.invocation" holds the invocation's argument (for this
 * app "NAME=value|NAME=value..."); once the app's server has a listener, that invocation is
 * handed to it.
 */
package javax.microedition.content;

import java.util.HashMap;
import java.util.Map;

public class Registry {
    private static final Map<String, ContentHandlerServer> SERVERS =
            new HashMap<String, ContentHandlerServer>();

    private Registry() {
    }

    /** The server of the content handler class; one per class name. */
    public static synchronized ContentHandlerServer getServer(String classname) {
        ContentHandlerServer server = SERVERS.get(classname);
        if (server == null) {
            server = new ContentHandlerServer(classname);
            String arg = System.getProperty("content.invocation");
            if (arg != null) {
                server.post(new Invocation(new String[] {arg}));
            }
            SERVERS.put(classname, server);
        }
        return server;
    }
}
