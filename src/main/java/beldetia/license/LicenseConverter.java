package beldetia.license;

/**
 * Creates the rules that turn licenses into technical licenses.
 */
final class LicenseConverter {

    private LicenseConverter() {
    }

    /**
     * A license implies its own product, under its own environment.
     *
     * @return the ruleset
     */
    static Ruleset createRuleset() {
        return (license, callback) -> callback.accept(license, license.getEnvironment(), license.getProduct());
    }
}
