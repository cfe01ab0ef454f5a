package beldetia.license;

import org.json.JSONObject;

/**
 * Sends telemetry data to the server.
 */
interface TelemetryClient {

    RemoteTelemetryClient.RemoteTelemetryClientResult<String> sendUserData(JSONObject data);

    RemoteTelemetryClient.RemoteTelemetryClientResult<String> sendLicenseUsage(JSONObject data);
}
