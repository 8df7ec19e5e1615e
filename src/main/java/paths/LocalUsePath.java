/*
 * Static holder of a single path, read through getPath and shared by every caller.
 */
package paths;

/**
 * Path of the file kept for local use ("_localuse_" in its name); null while none is set.
 */
public final class LocalUsePath {

    private static String path;

    private LocalUsePath() {
    }

    public static String getPath() {
        return path;
    }
}
