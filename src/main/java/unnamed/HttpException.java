/*
 * Exception that carries an HTTP status code, which stays -1 when no code is given.
 */
package unnamed;

/**
 * Class for all HTTP related exceptions.
 */
public final class HttpException extends Exception {

    public int code = -1;

    public HttpException() {
        super();
    }

    public HttpException(final int responseCode) {
        super("Connection error");
        code = responseCode;
    }

    public HttpException(final String message, final int responseCode) {
        // The message and code are joined with no separator: ("Not Found", 404) gives "Not
        // Found404".
        super(message + responseCode);
        code = responseCode;
    }
}
