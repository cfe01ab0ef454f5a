package beldetia.common.util;

/**
 * String helpers.
 */
public final class StringTools {

    private StringTools() {
    }

    /**
     * @param s the string to test
     * @return true if the string is null, empty or whitespace only
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
