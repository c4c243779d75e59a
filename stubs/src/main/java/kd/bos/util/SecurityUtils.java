// Stand-in for the host platform's SecurityUtils: a relative path made safe to join to a directory.
package kd.bos.util;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SecurityUtils {
    /** The path with "." and ".." steps resolved; a path that leaves its directory is refused. */
    public static String normalize(String path) {
        Path p = Paths.get(path).normalize();
        if (p.isAbsolute() || p.startsWith("..")) {
            throw new IllegalArgumentException("path leaves its directory: " + path);
        }
        return p.toString();
    }
}
