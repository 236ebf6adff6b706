// Stand-in for the Kingdee Cosmic platform: the file service for temporary files the user downloads. Files are written
// under a directory of this machine (-Dkd.bos.tempfile.dir, default <tmp>/kd-tempfile); the url is the file's own.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class TempFileCache {

    /** Stores the stream as a file that lives timeout seconds (not enforced here) and returns its download url. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path dir = Paths.get(System.getProperty("kd.bos.tempfile.dir", System.getProperty("java.io.tmpdir") + "/kd-tempfile"),
                    UUID.randomUUID().toString());
            Files.createDirectories(dir);
            Path file = dir.resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            Files.copy(in, file);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new IllegalStateException("cannot save the file " + name, e);
        }
    }

    /** The content of a file saved here, by its url. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Paths.get(URI.create(url)));
        } catch (IOException e) {
            throw new IllegalStateException("no file at " + url, e);
        }
    }
}
