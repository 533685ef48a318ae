package unnamed;

import java.io.File;

/**
 * The backup folder's status: the folder, whether it is a shared one, the number of backup files
 * and the newest file's time.
 */
public final class PendingFile {
    public File backupDir;
    public boolean inSharedFolder;
    public int fileCount;
    public long lastModified;
}
