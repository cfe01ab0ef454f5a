package beldetia.license;

/**
 * Thrown when licenses cannot be read, verified or processed.
 */
public class LicenseProcessingException extends Exception {

    /**
     * @param message what failed
     * @param cause the underlying failure, may be null
     */
    public LicenseProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
