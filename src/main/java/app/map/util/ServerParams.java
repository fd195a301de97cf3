/*
 * Static store of server-supplied settings. hasParam and getParam search the parallel paramKeys
 * and paramValues arrays linearly by key. Connection and client settings sit alongside them as
 * plain fields.
 */
package app.map.util;

public final class ServerParams {
    public static boolean loaded = false;

    public static short[] paramKeys = null;

    public static String[] paramValues = null;

    public static int paramCount = 0;

    public static int retryCount = 0;

    public static boolean secure = false;

    public static String sessionToken = null;

    public static boolean debug = false;

    public static int port = 5002;

    public static String userAgent = "";

    public static boolean enabled = false;

    public static String language = "";

    public static String serverName;

    /**
     * Returns whether a param key is present.
     */
    public static boolean hasParam(short key) {
        // Gives false when paramKeys is null, and stops at the first match.
        boolean found = false;
        if (paramKeys != null) {
            short i = 0;
            while (i < paramKeys.length) {
                if (paramKeys[i] == key) {
                    found = true;
                    break;
                }
                ++i;
            }
        }
        return found;
    }

    /**
     * Returns the param value for the given key, or a placeholder text when it is missing.
     */
    public static String getParam(short key) {
        // The first matching key wins. A null stored value, a values array too short for the key's
        // index, or either array being null all produce the placeholder with the key as a number,
        // so the result is never null.
        String result = null;
        if (paramKeys != null && paramValues != null) {
            short i = 0;
            while (i < paramKeys.length) {
                if (paramKeys[i] == key) {
                    if (paramValues.length > i) {
                        result = paramValues[i];
                    }
                    break;
                }
                ++i;
            }
        }
        if (result == null) {
            result = new StringBuffer().append("*** Server param + ").append((int) key).append(" ***").toString();
        }
        return result;
    }
}
