/*
 * Carries a failed request's server code, or -1 when no answer came, together with its message, as
 * an unchecked exception.
 */
package app.net;

/**
 * A request that did not succeed. type is the server's code, or -1 when no answer came.
 */
public class ApiException extends RuntimeException {

    private final int type;

    public ApiException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
