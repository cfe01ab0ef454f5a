/*
 * License telemetry lifecycle: start, count each license check, final flush.
 */
package beldetia.license;

interface TelemetryService {

    void startService();

    void registerLicenseUsageData(String product, boolean isSuccessCheck);

    void triggerLicenseUsageCollection();
}
