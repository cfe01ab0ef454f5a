/*
 * Runs the handler against a RecordingServer that answers every licence request with 403, next to
 * a remote licence cache whose signature does not verify. The order of setup matters: user.home,
 * the cache file, and the server URL and key in LicenseManagerProperties are all set before the
 * handler is obtained. Tests check the query the server receives, that a second refresh right
 * after a refusal does not ask again, and the messages RemoteLicenseClient.checkConnection gives
 * for a refusal, an unreachable port and a string that is not a URL.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.DotfileUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licences from the licence server, which refuses, with a forged cache beside it.
 */
class RemoteLicenseTest {

    /**
     * Holds a space, an ampersand and an equals sign, so the test proves the key is URL-encoded in
     * the query and decodes back unchanged.
     */
    private static final String KEY = "key &=1";

    @TempDir
    static Path home;
    private static RecordingServer server;
    private static LicenseHandler handler;

    @BeforeAll
    static void configureServer() throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(DotfileUtil.getDotDir().toPath());
        // With the server refusing and this cache unverifiable, the Standardizer must stay
        // unlicensed, so neither source is accepted.
        Files.writeString(DotfileUtil.getDotDir().toPath().resolve(DownloadingRemoteLicenseReader.LICENSE_CACHE),
                "<licenses><license><product>Standardizer</product><term>Annual</term>"
                + "<expiration>2099-12-31</expiration><signature>bm90IHRoZSB2ZW5kb3I=</signature></license></licenses>");
        server = new RecordingServer();
        // Server and key are set before the handler is obtained so that its licence requests go to
        // the recording server.
        LicenseManagerProperties.getInstance().setServer(server.url());
        LicenseManagerProperties.getInstance().setLicenseKey(KEY);
        handler = LicenseHandler.getInstance();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void serverIsAskedWithKeyAndHardwareIdAndForgedCacheIsRefused() {
        assertFalse(handler.isLicensed(LicenseGlobals.STANDARDIZER));
        assertTrue(handler.isLicensed(LicenseGlobals.FREE_PLUGIN));
        List<String> asked = server.requestsTo("/api/v2313/licenses");
        assertFalse(asked.isEmpty());
        // A recorded line is METHOD, path with query, body; split(" ")[1] takes the path and
        // query, split("\\?", 2)[1] the query, and each pair splits on its first = and is decoded.
        // This works only because the key's space, & and = arrive encoded.
        Map<String, String> parameters = Arrays.stream(asked.get(0).split(" ")[1].split("\\?", 2)[1].split("&"))
                .map(p -> p.split("=", 2))
                .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
        // Exactly these two parameters, with the key restored to its raw form.
        assertEquals(Map.of("licenseKey", KEY, "hardwareId", TelemetryUtil.getHardwareIdV2()), parameters);
    }

    @Test
    void serverIsAskedAtMostOncePerDenialPeriod() {
        // The count after this refresh is the baseline, whatever earlier tests caused; a second
        // refresh straight after must add no request to the refusing server.
        handler.refresh();
        int asked = server.requestsTo("/api/v2313/licenses").size();
        handler.refresh();
        assertEquals(asked, server.requestsTo("/api/v2313/licenses").size());
    }

    @Test
    void checkConnectionReportsRefusalUnreachableServerAndBadUrl() throws Exception {
        // A 403 surfaces as a RuntimeException naming the server URL and the status.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> new RemoteLicenseClient(server.url()).checkConnection(KEY));
        assertEquals("Connection failed. Server: " + server.url() + " Status code: 403", refused.getMessage());

        // Nothing listens on this port, so the connection itself fails.
        int closedPort = RecordingServer.closedPort();
        IllegalArgumentException unreachable = assertThrows(IllegalArgumentException.class,
                () -> new RemoteLicenseClient("http://localhost:" + closedPort).checkConnection(KEY));
        assertEquals("Connection failed. Please check your license URL.", unreachable.getMessage());

        IllegalArgumentException notUrl = assertThrows(IllegalArgumentException.class,
                () -> new RemoteLicenseClient("not a url").checkConnection(KEY));
        assertTrue(notUrl.getMessage().startsWith("Invalid arguments. Can not build URI with endpoint: /check"));
    }
}
