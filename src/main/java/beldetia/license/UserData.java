package beldetia.license;

import java.util.function.Supplier;

/**
 * Who uses the license manager: the license key, this machine and the software using it.
 */
record UserData(String licenseKey, String hardwareIdV1, String hardwareIdV2, SoftwareDescriptor softwareDescriptor) {

    static UserData collect(Supplier<String> licenseKeySupplier) {
        return new UserData(licenseKeySupplier.get(), TelemetryUtil.getHardwareIdV1(), TelemetryUtil.getHardwareIdV2(),
                LicenseHandler.getInstance().getSoftwareDescriptor());
    }

    String getLicenseKey() {
        return licenseKey;
    }
}
