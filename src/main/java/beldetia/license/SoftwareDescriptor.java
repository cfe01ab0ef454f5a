package beldetia.license;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

record SoftwareDescriptor(String vendor, String product, String mainClass, String classPath) {

    static final String UNKNOWN = "UNKNOWN";

    boolean isVendorSet() {
        return isStringSet(vendor);
    }

    boolean isProductSet() {
        return isStringSet(product);
    }

    boolean isMainClassSet() {
        return isStringSet(mainClass);
    }

    boolean isClassPathSet() {
        return isStringSet(classPath);
    }

    static SoftwareDescriptor create(String vendor, String product) {
        return new SoftwareDescriptor(
                valueOrUnknown(vendor),
                valueOrUnknown(product),
                valueOrUnknown(getMainClass()),
                valueOrUnknown(collectClassPath()));
    }

    private static String valueOrUnknown(String value) {
        return isStringSet(value) ? value.trim() : UNKNOWN;
    }

    private static String collectClassPath() {
        return organizePath(System.getProperty("java.class.path"));
    }

    private static String getMainClass() {
        // Takes the first whitespace-separated token of the launch command. It is "" when the
        // property is absent, which becomes UNKNOWN.
        return System.getProperty("sun.java.command", "").split("\\s")[0];
    }

    /**
     * The literal UNKNOWN counts as unset, so placeholder values read back as unset.
     */
    private static boolean isStringSet(String value) {
        return value != null && !value.isBlank() && !UNKNOWN.equals(value);
    }

    /**
     * Keeps only file names, sorted and comma-joined, e.g. "/a/x.jar:/b/y.jar" gives
     * "x.jar,y.jar". Entries are split on this platform's path separator (";" on Windows, ":"
     * elsewhere), since Windows paths such as "C:\a\x.jar" also contain ':'.
     */
    static String organizePath(String cPath) {
        // Handle Windows and POSIX separators
        String[] parts = cPath.split(File.pathSeparator);
        return Arrays.stream(parts)
                .map(s -> s.contains("/") ? s.split("/") : s.split("\\\\")) // Split and drop dirs
                .map(array -> array[array.length - 1])
                .sorted()
                .collect(Collectors.joining(","));
    }
}
