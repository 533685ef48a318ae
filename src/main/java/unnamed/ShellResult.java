package unnamed;

/**
 * The outcome of one shell command run over ADB: a HelperStateCodes status, a short text for the
 * log and the status line, and the command's output (never null, "" when nothing ran).
 */
public final class ShellResult {
    public final int status;
    public final String message;
    public final String output;

    public ShellResult(int status, String message, String output) {
        this.status = status;
        this.message = message == null ? "" : message;
        this.output = output == null ? "" : output;
    }
}
