/*
 * Checks that LicenseManagerProperties reads its settings file from the dot directory under a
 * temporary home, that the JVM property named by SERVER_URL_JVM_PROPERTY wins over the file's
 * server entry, and that changes are saved back to the same file. The file is written before the
 * properties instance is first obtained, so the key and telemetry flag come from it.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import beldetia.common.util.DotfileUtil;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings file in the dot directory, overridden by the JVM property that the build sets.
 */
class LicenseManagerPropertiesTest {

    @TempDir
    static Path home;
    private static Path file;

    @BeforeAll
    static void writeSettingsFile() throws Exception {
        System.setProperty("user.home", home.toString());
        file = DotfileUtil.getDotFileWithEnsuredPath(LicenseManagerProperties.LICENSE_MANAGER_FILE).toPath();
        // The file turns telemetry off, which must yield the fake telemetry service; its server
        // entry is expected to be overridden.
        Files.writeString(file, "server=http://file.example\nlicense-key=file-key\ntelemetry-enabled-beldetia-internal=false\n");
    }

    @Test
    void fileIsReadUnderTheJvmPropertyAndSavedBack() throws Exception {
        LicenseManagerProperties properties = LicenseManagerProperties.getInstance();
        // The JVM property, not the file's server value, is what getServer returns.
        assertEquals(System.getProperty(LicenseManagerProperties.SERVER_URL_JVM_PROPERTY), properties.getServer());
        assertEquals("file-key", properties.getLicenseKeyProvider().get());
        assertFalse(properties.isTelemetryEnabled());
        assertInstanceOf(TelemetryServiceFactory.FakeTelemetryService.class,
                TelemetryServiceFactory.getTelemetryService(TelemetryPropertiesProvider.of(properties)));

        properties.setServer("http://localhost:8099");
        // A null key must drop license-key from the saved file rather than write an empty value.
        properties.setLicenseKey(null);
        properties.save();
        // Read back with java.util.Properties, the key=value format the settings file uses.
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            saved.load(reader);
        }
        assertEquals("http://localhost:8099", saved.getProperty("server"));
        assertFalse(saved.containsKey("license-key"));
    }
}
