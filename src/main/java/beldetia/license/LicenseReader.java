package beldetia.license;

import beldetia.common.util.DotfileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds the licenses read locally, from a license file or text, and those from the license
 * server. It never calls {@link LicenseHandler#getInstance()}, because the handler's constructor
 * calls {@link #read()}.
 */
final class LicenseReader {

    private static final Logger installLogger = Logger.getLogger("cxl.license.install");
    static final String DEFAULT_LICENSE_FILE = "license.xml";

    private static final LicenseReader instance = new LicenseReader();

    private final RemoteLicenseReader remoteReader = new ThrottlingRemoteLicenseReader(new DownloadingRemoteLicenseReader());
    private final RemoteLicenseReader noRemoteReader = new FakeRemoteLicenseReader();

    private final List<License> localLicenses = new ArrayList<>();
    private List<License> remoteLicenses = List.of();
    private String licenseFile;
    private String licenseText;
    private String lastLicensePath;
    /**
     * The failure of the last read, thrown by the next fetch.
     */
    private Exception readFailure;
    private volatile boolean ignoreRefresh;

    private LicenseReader() {
    }

    static LicenseReader getInstance() {
        return instance;
    }

    /**
     * Reads the license file set by setLicenseFile, or the text set by setLicense, else the default
     * license file in the dot directory when it exists. A failure is kept for the next fetch, and
     * nothing of a failing source is held. While refreshes are ignored, nothing is read.
     */
    synchronized void read() {
        if (ignoreRefresh) {
            return;
        }
        localLicenses.clear();
        readFailure = null;
        File file = licenseFile != null ? new File(licenseFile) : new File(DotfileUtil.getDotDir(), DEFAULT_LICENSE_FILE);
        lastLicensePath = licenseText != null ? "license text" : file.getAbsolutePath();
        if (licenseText == null && licenseFile == null && !file.exists()) {
            return;
        }
        try (InputStream is = licenseText != null
                ? new ByteArrayInputStream(licenseText.getBytes(StandardCharsets.UTF_8))
                : new FileInputStream(file)) {
            localLicenses.addAll(new XMLVerifier().verifyXML(is));
            installLogger.fine(() -> "Read " + localLicenses.size() + " licenses from " + lastLicensePath);
        } catch (Exception e) {
            readFailure = e;
            installLogger.log(Level.INFO, e, () -> "Failed to read licenses from " + lastLicensePath);
        }
    }

    /**
     * Sets the license file to read, and reads it.
     *
     * @param path file path of the license
     */
    synchronized void setLicenseFile(String path) {
        licenseFile = path;
        licenseText = null;
        read();
    }

    /**
     * Sets the license text to read, and reads it.
     *
     * @param text the text of the license
     */
    synchronized void setLicense(String text) {
        licenseText = text;
        licenseFile = null;
        read();
    }

    /**
     * Gets the licenses from the license server, then throws the failure of the last read.
     *
     * @throws LicenseProcessingException if the last read failed
     */
    synchronized void fetch() throws LicenseProcessingException {
        remoteLicenses = (ignoreRefresh ? noRemoteReader : remoteReader).getAvailableLicenses();
        if (readFailure != null) {
            throw new LicenseProcessingException("Failed to read licenses from " + lastLicensePath + ": "
                    + readFailure.getMessage(), readFailure);
        }
    }

    /**
     * @param product the product, null for any
     * @param term the term, null for any
     * @return the licenses held for the product and term
     */
    synchronized List<License> getLicensesFor(String product, String term) {
        return Stream.concat(localLicenses.stream(), remoteLicenses.stream())
                .filter(l -> product == null || product.equals(l.getProduct()))
                .filter(l -> term == null || term.equals(l.getTerm()))
                .collect(Collectors.toList());
    }

    /**
     * Drops the licenses held.
     */
    synchronized void clear() {
        localLicenses.clear();
        remoteLicenses = List.of();
    }

    void ignoreRefresh(boolean b) {
        ignoreRefresh = b;
    }

    String getLastLicensePath() {
        return lastLicensePath;
    }

    /**
     * @return a line for each license held, expired ones included
     */
    String report() {
        return report(null, null, true);
    }

    /**
     * @return a line for each license held for the product and term, expired ones left out
     */
    String report(String product, String term) {
        return report(product, term, false);
    }

    /**
     * @param expired whether expired licenses are included
     * @return a line for each license held for the product and term
     */
    String report(String product, String term, boolean expired) {
        String report = getLicensesFor(product, term).stream()
                .filter(l -> expired || !l.isExpired())
                .map(l -> l + ", " + (l.isValid() ? "valid" : l.isAboutToExpire() ? "about to expire" : "expired"))
                .collect(Collectors.joining(System.lineSeparator()));
        return report.isEmpty() ? "No license found." : report;
    }
}
