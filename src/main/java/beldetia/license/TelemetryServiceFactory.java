/*
 * Builds the telemetry service from properties. Missing properties, server, key provider or
 * session id are rejected with IllegalArgumentException. When telemetry is enabled, the result is
 * an OnlineTelemetryService posting through a RemoteTelemetryClient. Otherwise it is a
 * FakeTelemetryService whose methods do nothing, so callers use either one the same way.
 */
package beldetia.license;

import java.util.logging.Level;
import java.util.logging.Logger;

class TelemetryServiceFactory {

    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private TelemetryServiceFactory() {
    }

    static TelemetryService getTelemetryService(TelemetryProperties properties) {
        telemetryLogger.log(Level.FINER, "Create telemetry service.");
        validateProperties(properties);

        if (properties.isTelemetryEnabled()) {
            // The same session id goes to the client, which sends it with every request, and to
            // the service, which puts it in each usage entry.
            RemoteTelemetryClient client = new RemoteTelemetryClient(properties.getSessionId(), properties.getServer(), properties.getRemoteClientTimeoutSec());
            return new OnlineTelemetryService(properties.getLicenseKeyProvider(), properties.getSessionId(), client,
                    getExecutors());
        }
        telemetryLogger.log(Level.FINER, "Telemetry collecting is disabled.");
        return new FakeTelemetryService();
    }

    private static void validateProperties(TelemetryProperties properties) {
        if (properties == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without properties.");
        }
        if (properties.getServer() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without server.");
        }
        if (properties.getLicenseKeyProvider() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without license key provider function.");
        }

        if (properties.getSessionId() == null) {
            throw new IllegalArgumentException("Telemetry service cannot be created without session id");
        }
    }

    /**
     * Each call makes a new instance, so every online service gets its own scheduler, worker
     * threads and shutdown hook.
     */
    private static TelemetryExecutors getExecutors() {
        return new TelemetryExecutors();
    }

    public static class FakeTelemetryService implements TelemetryService {

        @Override
        public void startService() {
        }

        @Override
        public void registerLicenseUsageData(String product, boolean isSuccessCheck) {
        }

        @Override
        public void triggerLicenseUsageCollection() {
        }
    }
}
