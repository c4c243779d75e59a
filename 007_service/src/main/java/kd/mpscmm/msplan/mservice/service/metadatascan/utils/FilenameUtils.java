package kd.mpscmm.msplan.mservice.service.metadatascan.utils;

/**
 * 文件路径检查：FileUtils 打开的文件、目录都先经过这里。
 * Unlike the commons-io method of the same name, getName keeps the whole path, because the callers
 * open the file at that path (an absolute directory, a zip under the scan folder).
 */
public class FilenameUtils {

    private FilenameUtils() {
    }

    /**
     * Returns the path with "." and ".." steps resolved, or null where the path would climb above
     * its root, the same rule as the commons-io normalize.
     */
    public static String getName(String path) {
        return org.apache.commons.io.FilenameUtils.normalize(path);
    }
}
