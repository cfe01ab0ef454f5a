package beldetia.license;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Creates the telemetry properties of a run.
 */
final class TelemetryPropertiesProvider {

    static final int REMOTE_CLIENT_TIMEOUT_SEC = 10;

    private TelemetryPropertiesProvider() {
    }

    /**
     * @param reader the settings to read
     * @return the reader's values, a new random session id and the client timeout
     */
    static TelemetryProperties of(TelemetryPropertiesReader reader) {
        String sessionId = UUID.randomUUID().toString();
        return new TelemetryProperties() {
            @Override
            public String getServer() {
                return reader.getServer();
            }

            @Override
            public boolean isTelemetryEnabled() {
                return reader.isTelemetryEnabled();
            }

            @Override
            public Supplier<String> getLicenseKeyProvider() {
                return reader.getLicenseKeyProvider();
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }

            @Override
            public int getRemoteClientTimeoutSec() {
                return REMOTE_CLIENT_TIMEOUT_SEC;
            }
        };
    }
}
