package beldetia.license;

/**
 * Counts of successful and failed license checks.
 */
record LicenseCheckResult(long successCount, long failureCount) {

    static final LicenseCheckResult SUCCESS = new LicenseCheckResult(1, 0);
    static final LicenseCheckResult FAILURE = new LicenseCheckResult(0, 1);

    /**
     * @return the sum of this and the other counts
     */
    LicenseCheckResult add(LicenseCheckResult other) {
        return new LicenseCheckResult(successCount + other.successCount, failureCount + other.failureCount);
    }
}
