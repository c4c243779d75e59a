/* Stand-in for the host platform's FileService: files kept under a local folder, addressed by url (relative path). */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    private Path path(String url) {
        return root.resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the stream under the url and returns the url. */
    public String upload(String url, InputStream in) {
        try {
            Files.createDirectories(path(url).getParent());
            Files.copy(in, path(url), StandardCopyOption.REPLACE_EXISTING);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
