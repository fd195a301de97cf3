/* Stand-in for JSR-211's Invocation (see Registry). */
package javax.microedition.content;

public class Invocation {
    public static final int ACTIVE = 2;
    public static final int WAITING = 3;
    public static final int HOLD = 4;
    public static final int OK = 5;
    public static final int CANCELLED = 6;
    public static final int ERROR = 7;

    private final String[] args;
    private int status = ACTIVE;

    public Invocation(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }
}
