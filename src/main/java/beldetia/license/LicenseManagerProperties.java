/*
 * Holds the license-server settings (server address, license key, telemetry switch) in one
 * Properties object owned by a single eagerly built instance. The constructor fills it in three
 * passes, first the dotfile, then environment variables, then JVM system properties, so a later
 * source overwrites a key set by an earlier one. Getters fall back to defaults when a key is
 * absent, setters change only memory, and save writes the current contents back to the dotfile.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseManagerProperties implements TelemetryPropertiesReader {

    private static final Logger logger = Logger.getLogger("cxl.license.install");
    static final String DEFAULT_SERVER_URL = "https://license.vendor.example";
    static final String DEFAULT_TELEMETRY_ENABLED = "true";

    public static final String SERVER_URL_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_URL";
    public static final String LICENSE_KEY_ENVIRONMENT_VARIABLE = "BELDETIA_LICENSE_SERVER_KEY";
    private static final String TELEMETRY_ENABLED_ENVIRONMENT_VARIABLE = "BELDETIA_TELEMETRY_ENABLED";

    static final String SERVER_URL_JVM_PROPERTY = "beldetia.license.server.url";
    static final String LICENSE_KEY_JVM_PROPERTY = "beldetia.license.server.key";

    static final String LICENSE_MANAGER_FILE = "license-manager.properties";
    static final String LICENSE_KEY = "license-key";
    static final String LICENSE_SERVER_URL = "server";

    static final String TELEMETRY_ENABLED = "telemetry-enabled-beldetia-internal";

    private final Properties properties = new Properties();

    /**
     * Built during class initialization, so environment and system properties are read once; later
     * changes to them are not seen.
     */
    private static final LicenseManagerProperties instance = new LicenseManagerProperties();

    public static LicenseManagerProperties getInstance() {
        return instance;
    }

    private LicenseManagerProperties() {
        // Order sets precedence: if the file says server A, the environment B and a JVM property
        // C, getServer returns C.
        readPropertiesFromFile();
        readPropertiesFromEnvironmentVariable();
        readPropertiesFromJvmProperties();
    }

    private void readPropertiesFromFile() {
        File f = new File(DotfileUtil.getDotDir(), LICENSE_MANAGER_FILE);
        // A missing file is skipped; a read failure is only logged, and the environment and JVM
        // passes still run.
        if (f.exists()) {
            try (InputStream fis = new FileInputStream(f)) {
                properties.load(fis);
            } catch (Exception e) {
                logger.log(Level.INFO, e, () -> "Failed to read remote license configuration. File name: " + LICENSE_MANAGER_FILE);
            }
        }
    }

    private void readPropertiesFromEnvironmentVariable() {
        setIfNotNull(System::getenv, SERVER_URL_ENVIRONMENT_VARIABLE, LICENSE_SERVER_URL);
        setIfNotNull(System::getenv, LICENSE_KEY_ENVIRONMENT_VARIABLE, LICENSE_KEY);
        setIfNotNull(System::getenv, TELEMETRY_ENABLED_ENVIRONMENT_VARIABLE, TELEMETRY_ENABLED);
    }

    /**
     * Telemetry has no JVM property, so only the file or the environment can switch it.
     */
    private void readPropertiesFromJvmProperties() {
        setIfNotNull(System::getProperty, SERVER_URL_JVM_PROPERTY, LICENSE_SERVER_URL);
        setIfNotNull(System::getProperty, LICENSE_KEY_JVM_PROPERTY, LICENSE_KEY);
    }

    /**
     * Passing null removes the key, also dropping a value that came from the environment or a JVM
     * property.
     */
    public void setLicenseKey(String licenseKey) {
        if (licenseKey != null) {
            properties.setProperty(LICENSE_KEY, licenseKey);
        } else {
            properties.remove(LICENSE_KEY);
        }
    }

    public String getLicenseKey() {
        return properties.getProperty(LICENSE_KEY, null);
    }

    public void setServer(String server) {
        if (server != null) {
            properties.setProperty(LICENSE_SERVER_URL, server);
        } else {
            properties.remove(LICENSE_SERVER_URL);
        }
    }

    @Override
    public String getServer() {
        return properties.getProperty(LICENSE_SERVER_URL, DEFAULT_SERVER_URL);
    }

    @Override
    public boolean isTelemetryEnabled() {
        // parseBoolean gives true only for "true" in any case, so "yes" or "1" disable telemetry;
        // an absent key defaults to enabled.
        return Boolean.parseBoolean(properties.getProperty(TELEMETRY_ENABLED, DEFAULT_TELEMETRY_ENABLED));
    }

    @Override
    public Supplier<String> getLicenseKeyProvider() {
        // The method reference reads the key on each call, so a later setLicenseKey is seen by
        // holders of the supplier.
        return this::getLicenseKey;
    }

    /**
     * Every key held is stored, so values taken from the environment or JVM properties end up in
     * the file; IOException reaches the caller.
     */
    public void save() throws IOException {
        File f = DotfileUtil.getDotFileWithEnsuredPath(LICENSE_MANAGER_FILE);
        try (OutputStream os = new FileOutputStream(f)) {
            properties.store(os, null);
        }
    }

    /**
     * A null lookup leaves the existing value, so an unset variable never erases one loaded from
     * the file.
     */
    private void setIfNotNull(UnaryOperator<String> getter, String keyToGet, String keyToSet) {
        String value = getter.apply(keyToGet);
        if (value != null) {
            properties.setProperty(keyToSet, value);
        }
    }
}
