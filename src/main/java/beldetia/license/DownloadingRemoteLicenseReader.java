/*
 * Gets license data for the configured license key from a remote server and keeps a local XML copy
 * in the dot directory as a fallback. getAvailableLicenses downloads only when a key is set, and
 * downloadRemoteLicenses parses the reply through XMLVerifier. A non-empty result overwrites the
 * cache; an error or empty result falls back to reading that cache. Parse and file errors are
 * logged at INFO and become empty lists, never exceptions.
 */
package beldetia.license;

import beldetia.common.util.DotfileUtil;
import beldetia.common.util.StringTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class DownloadingRemoteLicenseReader implements RemoteLicenseReader {

  private static final Logger logger = Logger.getLogger("cxl.license.telemetry");
  static final String LICENSE_CACHE = "remote-license.xml";
  private final LicenseManagerProperties properties = LicenseManagerProperties.getInstance();
  /**
   * Built from the server property when the reader is created; setClient replaces it for later
   * calls.
   */
  private RemoteLicenseClient client = new RemoteLicenseClient(properties.getServer());

  /**
   * A missing file, an unreadable file or one that fails verification all yield an empty list.
   */
  private List<License> getFallbackLicense() {
    File f = new File(DotfileUtil.getDotDir(), LICENSE_CACHE);
    if (f.exists()) {
      try {
        try (
            InputStream is = new FileInputStream(f)
        ) {
          return readLicense(is);
        }
      } catch (Exception e) {
        logger.log(Level.INFO, "Failed to read locally cached license file", e);
      }
    }
    return List.of();
  }

  /**
   * A failure to create the directory propagates to downloadRemoteLicenses, which then returns the
   * cached copy; write errors are only logged.
   */
  private void persistLicense(List<License> licenses) throws IOException {
    File dotDir = DotfileUtil.getDotDir();
    if (!dotDir.exists()) {
      Files.createDirectories(dotDir.toPath());
    }

    File f = new File(dotDir, LICENSE_CACHE);
    // FileOutputStream truncates any existing cache before the new XML is written.
    try (OutputStream os = new FileOutputStream(f)) {
      new XMLWriter().writeXML(licenses, os);
    } catch (Exception e) {
      logger.log(Level.INFO, "Failed to write license cache", e);
    }
  }

  private List<License> readLicense(InputStream is) {
    return parseLicenseXmlFromStream(is);
  }

  public void setClient(RemoteLicenseClient client) {
    this.client = client;
  }

  private List<License> convertToLicenses(String xml) {
    ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    return parseLicenseXmlFromStream(input);
  }

  /**
   * Every verification or parse error becomes an empty list, which callers treat the same as no
   * licenses.
   */
  private List<License> parseLicenseXmlFromStream(InputStream is) {
    try {
      return new XMLVerifier().verifyXML(is);
    } catch (Exception e) {
      logger.log(Level.INFO, "Failed to read license file", e);
    }
    return Collections.emptyList();
  }

  private List<License> downloadRemoteLicenses() {
    try {
      String remoteLicensesXml = client.getAvailableLicenses(properties.getLicenseKey());
      List<License> licenses = remoteLicensesXml.isBlank()
          ? List.of()
          : convertToLicenses(remoteLicensesXml);
      // Empty results never overwrite the cache; control falls through to the cached copy instead.
      if (!licenses.isEmpty()) {
        persistLicense(licenses);
        return licenses;
      }
    } catch (Exception e) {
      // The supplier builds the message only if INFO is enabled for this logger.
      logger.log(Level.INFO, e, () -> "Failed to retrieve license file from server: " + properties.getServer());
    }
    return getFallbackLicense();
  }

  @Override
  public List<License> getAvailableLicenses() {
    boolean licenseKeyDefined = !StringTools.isBlank(properties.getLicenseKey());
    // A blank key returns before any network access; otherwise the result is copied into an
    // unmodifiable list, which rejects null elements.
    return licenseKeyDefined ? List.copyOf(downloadRemoteLicenses()) : List.of();
  }

}
