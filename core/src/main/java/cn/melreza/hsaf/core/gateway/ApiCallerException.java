package cn.melreza.hsaf.core.gateway;

/**
 * A gateway call that was refused before sending or failed on the way.
 */
public class ApiCallerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiCallerException(String message) {
        super(message);
    }

    /**
     * Wraps a transport failure, so getMessage gives the cause's toString.
     */
    public ApiCallerException(Throwable cause) {
        super(cause);
    }
}
