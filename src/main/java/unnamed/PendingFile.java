package unnamed;

import java.io.File;

/**
 * Plain mutable record of one file's upload flag, retries and timestamp.
 */
public final class PendingFile {
    public File file;
    public boolean uploaded;
    public int retries;
    public long lastModified;
}
