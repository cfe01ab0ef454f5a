package beldetia.license;

/**
 * Thrown when a product has no valid license.
 */
public class LicenseException extends Exception {

    /**
     * @param product the product without a valid license
     * @param env the environment the license was checked in, may be null or empty
     */
    public LicenseException(String product, String env) {
        super("No valid license for " + product + (env == null || env.isEmpty() ? "" : " in environment " + env));
    }
}
