package beldetia.license;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * The license checks of a session since the last send, by product.
 */
record LicenseUsageEntry(String sessionId, String licenseKey, String hardwareIdV1, String hardwareIdV2,
        LocalDateTime time, Map<String, LicenseCheckResult> usage) {
}
