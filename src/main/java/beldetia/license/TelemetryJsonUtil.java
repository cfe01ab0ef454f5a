package beldetia.license;

import org.json.JSONObject;

/**
 * Turns telemetry data into the JSON the server takes.
 */
final class TelemetryJsonUtil {

    private TelemetryJsonUtil() {
    }

    /**
     * @return the user data, with those fields of its software descriptor that are set
     */
    static JSONObject getJsonObject(UserData userData) {
        SoftwareDescriptor descriptor = userData.softwareDescriptor();
        JSONObject json = new JSONObject()
                .put("licenseKey", userData.licenseKey())
                .put("hardwareIdV1", userData.hardwareIdV1())
                .put("hardwareIdV2", userData.hardwareIdV2());
        if (descriptor.isVendorSet()) {
            json.put("vendor", descriptor.vendor());
        }
        if (descriptor.isProductSet()) {
            json.put("product", descriptor.product());
        }
        if (descriptor.isMainClassSet()) {
            json.put("mainClass", descriptor.mainClass());
        }
        if (descriptor.isClassPathSet()) {
            json.put("classPath", descriptor.classPath());
        }
        return json;
    }

    /**
     * @return the usage entry, with the success and failure counts of each product
     */
    static JSONObject getJsonObject(LicenseUsageEntry entry) {
        JSONObject usage = new JSONObject();
        entry.usage().forEach((product, result) -> usage.put(product, new JSONObject()
                .put("success", result.successCount())
                .put("failure", result.failureCount())));
        return new JSONObject()
                .put("sessionId", entry.sessionId())
                .put("licenseKey", entry.licenseKey())
                .put("hardwareIdV1", entry.hardwareIdV1())
                .put("hardwareIdV2", entry.hardwareIdV2())
                .put("time", entry.time().toString())
                .put("usage", usage);
    }
}
