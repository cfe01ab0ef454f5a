package beldetia.license;

import java.util.function.Supplier;

/**
 * The settings that telemetry reads: the server, whether telemetry is on, and the license key.
 */
interface TelemetryPropertiesReader {

    String getServer();

    boolean isTelemetryEnabled();

    Supplier<String> getLicenseKeyProvider();
}
