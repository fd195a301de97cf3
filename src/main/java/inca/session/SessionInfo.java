package inca.session;

import app.core.BaseImage;

/**
 * Session details
 */
public final class SessionInfo {

    /**
     * Only the proxy can change after construction; name, token, ticket and locale are fixed by
     * the constructor.
     */
    private String name;
    private String token;
    private String ticket;
    private BaseImage proxy;
    private String locale;

    /**
     * Constructor
     * @param name name
     * @param token token
     * @param ticket ticket
     * @param proxy not stored; the proxy starts out unset
     * @param locale locale
     */
    public SessionInfo(String name, String token, String ticket, BaseImage proxy, String locale) {
       this.name = name;
       this.token = token;
       this.ticket = ticket;
       // The proxy argument is ignored, so getProxy returns null until setProxy is called.
       this.proxy = null;
       this.locale = locale;
    }

    /**
     * Get name
     * @return name
     */
    public String getName() {
        return name;
    }

     /**
     * Get token
     * @return token
     */
    public String getToken() {
        return token;
    }

     /**
     * Get ticket
     * @return ticket
     */
    public String getTicket() {
        return ticket;
    }

     /**
     * Get proxy
     * @return proxy
     */
    public BaseImage getProxy() {
        return proxy;
    }

     /**
     * Set proxy
     * @param proxy proxy
     */
    public void setProxy(BaseImage proxy) {
        // Passing null unsets the proxy again.
        this.proxy = proxy;
    }

    /**
     * Get locale
     * @return locale
     */
    public String getLocale() {
        return locale;
    }
}
