/*
 * Posts telemetry JSON to /telemetry/user-data or /telemetry/license-usage, passing the session id
 * to getUri for every request. Each outcome becomes a status code: the HTTP status when there is a
 * response, -1 on any exception, so callers only compare it with 200.
 */
package beldetia.license;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

class RemoteTelemetryClient extends BaseRemoteClient implements TelemetryClient {

    private static final Logger telemetryLogger = Logger.getLogger("cxl.license.telemetry");

    private static final String BASE_TELEMETRY_PATH = "/telemetry";

    private static final String USER_DATA_PATH = "/user-data";

    private static final String LICENSE_USAGE_PATH = "/license-usage";

    private final String sessionId;

    RemoteTelemetryClient(String sessionId, String server, int clientTimeoutSec) {
        super(server, clientTimeoutSec);
        this.sessionId = sessionId;
    }

    @Override
    public RemoteTelemetryClientResult<String> sendUserData(JSONObject data) {
        return sendSingleData(data, USER_DATA_PATH);
    }

    @Override
    public RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject data) {
        return sendSingleData(data, LICENSE_USAGE_PATH);
    }

    /**
     * Returns the response status, or -1 when sending throws. The second constructor argument is
     * "" only on 200 and null otherwise. The final catch-all clause keeps any exception from
     * leaving this method.
     */
    private RemoteTelemetryClientResult<String> sendSingleData(JSONObject data, String path) {
        int response;
        try {
            // Suppliers defer building the message, so the JSON is serialized only when FINER is
            // enabled.
            telemetryLogger.log(Level.FINER, () -> "Send to: " + path + " telemetry data: " + data.toString());
            response = sendDataToServer(data, path, sessionId);
            if (response == HttpURLConnection.HTTP_OK) {
                telemetryLogger.log(Level.FINER, () -> "Successfully sent telemetry data to "
                        + path + ", data: " + data.toString());
            } else {
                telemetryLogger.log(Level.FINE, () -> "Cannot send telemetry data. Status code: " + response);
                return new RemoteTelemetryClientResult<>(response, null);
            }
        } catch (IOException ioe) {
            telemetryLogger.log(Level.FINE, ioe, () -> "Cannot send telemetry.");
            return new RemoteTelemetryClientResult<>(-1, null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting -1.
            Thread.currentThread().interrupt();
            telemetryLogger.log(Level.FINE, e, () -> "Sending telemetry data was interrupted.");
            return new RemoteTelemetryClientResult<>(-1, null);
        } catch (Exception e) {
            telemetryLogger.log(Level.FINE, e, () -> "Cannot send single telemetry data.");
            return new RemoteTelemetryClientResult<>(-1, null);
        }
        return new RemoteTelemetryClientResult<>(response, "");
    }

    /**
     * For example, path /user-data posts data.toString() to /telemetry/user-data with JSON
     * Content-Type and Accept headers.
     */
    private int sendDataToServer(JSONObject data, String path, String sessionId) throws IOException, InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("sessionId", sessionId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        return sendPostRequest(getUri(BASE_TELEMETRY_PATH + path, params), headers, data.toString()).statusCode();
    }

    /**
     * Carries only a status code, which callers compare with HttpURLConnection.HTTP_OK.
     */
    public static class RemoteTelemetryClientResult<T> {

        private final int statusCode;

        public RemoteTelemetryClientResult(int statusCode, T responseObject) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
