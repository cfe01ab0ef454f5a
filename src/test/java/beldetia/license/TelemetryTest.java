/*
 * Checks that licence checks are counted per product and posted, together with user data, to the
 * telemetry paths of a RecordingServer, which answers them with 200. The first test goes through
 * LicenseHandler with the server URL and key set in LicenseManagerProperties; the others build an
 * OnlineTelemetryService directly to look at its counts. Posts may arrive after the triggering
 * call returns, so lastPostedTo polls the recorded requests before reading a JSON body.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence checks counted and posted, with the user data, to a telemetry server of the test's own.
 */
class TelemetryTest {

    @TempDir
    static Path home;
    private static RecordingServer server;

    @BeforeAll
    static void configureServer() throws Exception {
        System.setProperty("user.home", home.toString());
        server = new RecordingServer();
        // The URL and key the handler's telemetry is expected to use and echo back.
        LicenseManagerProperties.getInstance().setServer(server.url());
        LicenseManagerProperties.getInstance().setLicenseKey("telemetry-key");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, then parses the body of the latest
     * request to the path; split with limit 3 keeps any spaces inside the JSON intact.
     */
    private static JSONObject lastPostedTo(String path) throws InterruptedException {
        for (int i = 0; i < 50 && server.requestsTo(path).isEmpty(); i++) {
            Thread.sleep(100);
        }
        List<String> posts = server.requestsTo(path);
        assertFalse(posts.isEmpty(), "nothing posted to " + path);
        return new JSONObject(posts.get(posts.size() - 1).split(" ", 3)[2]);
    }

    @Test
    void checksAndUserDataArePostedWithTheSoftwareInformation() throws Exception {
        LicenseHandler handler = LicenseHandler.getInstance();
        // Software information can be given only once: afterwards a second set throws and the try
        // variant returns false.
        handler.setSoftwareInformation("Acme", "Widget");
        // One granted check on the free plugin and two refused on the Standardizer, which the
        // usage post must show as success 1 and failure 2.
        handler.isLicensed(LicenseGlobals.FREE_PLUGIN);
        handler.isLicensed(LicenseGlobals.STANDARDIZER);
        handler.isLicensed(LicenseGlobals.STANDARDIZER);
        // Sends the counts collected so far instead of waiting.
        handler.triggerLicenseUsageCollection();

        JSONObject usage = lastPostedTo("/telemetry/license-usage");
        assertEquals("telemetry-key", usage.getString("licenseKey"));
        assertEquals(1, usage.getJSONObject("usage").getJSONObject(LicenseGlobals.FREE_PLUGIN).getLong("success"));
        assertEquals(2, usage.getJSONObject("usage").getJSONObject(LicenseGlobals.STANDARDIZER).getLong("failure"));
        JSONObject userData = lastPostedTo("/telemetry/user-data");
        assertEquals("telemetry-key", userData.getString("licenseKey"));
        assertEquals("Acme", userData.getString("vendor"));
        assertEquals("Widget", userData.getString("product"));
        // Both hardware id versions are sent and must match what TelemetryUtil computes on this
        // machine.
        assertEquals(TelemetryUtil.getHardwareIdV1(), userData.getString("hardwareIdV1"));
        assertEquals(TelemetryUtil.getHardwareIdV2(), userData.getString("hardwareIdV2"));

        assertThrows(IllegalStateException.class, () -> handler.setSoftwareInformation("Other", "Software"));
        assertFalse(handler.trySettingSoftwareInformation("Other", "Software"));
    }

    @Test
    void descriptorFieldsThatAreNotSetAreLeftOut() {
        // A null vendor and a blank product both count as not set, so neither key appears in the
        // JSON.
        JSONObject json = TelemetryJsonUtil.getJsonObject(new UserData("k", "v1", "v2", SoftwareDescriptor.create(null, " ")));
        assertFalse(json.has("vendor") || json.has("product"), json.toString());
    }

    @Test
    void countsThatFailToSendAreKeptForTheNextSend() throws Exception {
        int closedPort = RecordingServer.closedPort();
        // The client points at a port where nothing listens, so every send fails.
        OnlineTelemetryService service = new OnlineTelemetryService(() -> "k", "session",
                new RemoteTelemetryClient("session", "http://localhost:" + closedPort, 1), new TelemetryExecutors());
        service.registerLicenseUsageData("P", true);
        service.registerLicenseUsageData("P", false);
        // get() waits for the failed send to finish before the next count is registered.
        service.collectLicenseUsageData().get();
        service.registerLicenseUsageData("P", false);
        // One success and one failure, a failed send, then one more failure give success 1 and
        // failure 2, so the failed send neither cleared nor lost the counts.
        assertEquals(new LicenseCheckResult(1, 2), service.licenseUsage.get("P"));
    }

    @Test
    void nothingIsCountedWithoutLicenseKey() {
        // With a key provider that returns null, nothing is counted and collectLicenseUsageData
        // returns null instead of a future.
        OnlineTelemetryService service = new OnlineTelemetryService(() -> null, "session",
                new RemoteTelemetryClient("session", server.url(), 1), new TelemetryExecutors());
        service.registerLicenseUsageData("P", true);
        assertTrue(service.licenseUsage.isEmpty());
        assertNull(service.collectLicenseUsageData());
    }
}
