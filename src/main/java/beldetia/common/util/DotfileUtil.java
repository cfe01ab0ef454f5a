package beldetia.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Locates the per-user dot directory that holds the license files, settings and logs.
 */
public final class DotfileUtil {

    private static final String DOT_DIR_NAME = ".beldetia";

    private DotfileUtil() {
    }

    /**
     * Returns the dot directory in the user's home. It is not created by this call.
     *
     * @return the dot directory
     */
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), DOT_DIR_NAME);
    }

    /**
     * Returns the named file in the dot directory, creating the directory when it is missing.
     *
     * @param name the file name
     * @return the file in the dot directory
     * @throws IOException if the directory cannot be created
     */
    public static File getDotFileWithEnsuredPath(String name) throws IOException {
        File dotDir = getDotDir();
        Files.createDirectories(dotDir.toPath());
        return new File(dotDir, name);
    }
}
