/*
 * Queries the license server with HTTP GET through BaseRemoteClient. getAvailableLicenses fetches
 * the license list for a key together with this machine's hardware id. checkConnection verifies
 * that the server answers the key with status 200. The two report failure differently: the first
 * returns an empty string, the second throws.
 */
package beldetia.license;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteLicenseClient extends BaseRemoteClient {

    private static final String LICENSE_KEY_PARAM_NAME = "licenseKey";
    private static final Logger installLogger = Logger.getLogger("cxl.license.install");

    private static final String GET_AVAILABLE_LICENSES_PATH = "/api/v2313/licenses";
    private static final int DEFAULT_CLIENT_TIMEOUT_SEC = 10;

    public RemoteLicenseClient(String server) {
        super(server, DEFAULT_CLIENT_TIMEOUT_SEC);
    }

    /**
     * Returns the response body only for status 200. A null key, any other status, an I/O error or
     * an interrupt all yield an empty string; a malformed URL becomes an IllegalStateException.
     */
    String getAvailableLicenses(String licenseKey) throws MalformedURLException, URISyntaxException {
        try {
            if (licenseKey == null) {
                installLogger.log(Level.INFO, "Cannot get available licenses from remote server because license key is null!");
                return "";
            }

            HashMap<String, String> params = new HashMap<>();
            // Only the second hardware id variant is sent.
            params.put("hardwareId", TelemetryUtil.getHardwareIdV2());
            params.put(LICENSE_KEY_PARAM_NAME, licenseKey);

            URI uri = getUri(GET_AVAILABLE_LICENSES_PATH, params);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml");

            HttpResult response = sendGetRequest(uri, headers);

            if (response.statusCode() == HttpURLConnection.HTTP_OK) {
                return response.body();
            } else {
                installLogger.log(Level.INFO, () -> "Failed to retrieve available licenses from the server: "
                        + this.server + " Status code: " +
                        response.statusCode());
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Badly configured uri, Cannot get available licenses from server.");
        } catch (IOException e) {
            installLogger.log(Level.INFO, e, () -> "Failed to retrieve available licenses from the server: " + this.server);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            installLogger.log(Level.INFO, e, () -> "Get available licenses from remote server wa interrupted.");
        }
        return "";
    }

    /**
     * Returns normally on status 200 and on interruption, with the flag restored. A non-200 status
     * throws RuntimeException, an I/O error throws IllegalArgumentException, and a malformed URL
     * throws IllegalStateException.
     */
    public void checkConnection(String licenseKey) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put(LICENSE_KEY_PARAM_NAME, licenseKey);
            // Only the key is sent to the check path, without a hardware id.
            URI uri = getUri("/check", params);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/xml");

            HttpResult response = sendGetRequest(uri, headers);
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Connection failed. Server: " + this.server + " Status code: " +
                        response.statusCode());
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Badly configured uri, Cannot check connection.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            installLogger.log(Level.INFO, e, () -> "Checking connection with server was interrupted");
        } catch (IOException e) {
            installLogger.log(Level.INFO, "Communication error occurred during the connection checking.", e);
            throw new IllegalArgumentException("Connection failed. Please check your license URL.");
        }
    }
}
