package ValvoTo;

/**
 * Errors reported with an HTTP status, as the driver's web-facing parts answer a request they
 * refuse (400 for a bad request, 404 for what is not there, 500 for a failure).
 */
public final class HttpErrors {

    private HttpErrors() {
    }

    public static HttpException create(int status, String message) {
        return new HttpException(status, message);
    }
}
