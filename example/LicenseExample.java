/*
 * Checks one product's license through the shared handler: it sets the software names, optionally
 * sets a license file, prints the report and licensed state, runs the check, then triggers usage
 * collection.
 */
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.license.LicenseProcessingException;

/**
 * A caller's use of the library: java example/LicenseExample.java PRODUCT [LICENSE_FILE]
 */
public class LicenseExample {

    public static void main(String[] args) {
        // With no arguments this throws ArrayIndexOutOfBoundsException before the handler is used.
        String product = args[0];
        LicenseHandler handler = LicenseHandler.getInstance();
        handler.setSoftwareInformation("Example Vendor", "License Example");
        if (args.length > 1) {
            try {
                handler.setLicenseFile(args[1]);
            } catch (LicenseProcessingException e) {
                // A refused file is only printed, so the report and checks below still run.
                System.out.println("License file refused: " + e.getMessage());
            }
        }
        System.out.println(handler.report());
        System.out.println(product + " licensed: " + handler.isLicensed(product));
        try {
            handler.checkLicense(product);
            System.out.println(product + " check passed");
        } catch (LicenseException e) {
            System.out.println("Check failed: " + e.getMessage());
        }
        handler.triggerLicenseUsageCollection();
    }
}
