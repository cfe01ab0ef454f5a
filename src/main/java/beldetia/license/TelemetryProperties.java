package beldetia.license;

/**
 * The settings a telemetry service is created with: those of its reader, the session id of this
 * run and the client timeout.
 */
interface TelemetryProperties extends TelemetryPropertiesReader {

    String getSessionId();

    int getRemoteClientTimeoutSec();
}
