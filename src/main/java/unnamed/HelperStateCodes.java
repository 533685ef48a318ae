package unnamed;

/**
 * Outcome codes of an ADB shell run (ShellResult.status). OK is 1, as BackgroundTask3 reads it.
 * The codes 2..5 line up with TripUtils.helperState (2 connecting, 3 waiting for approval,
 * 5 failed), so one switch map serves both: ordinal gives the position that the switches in
 * TripUtils.launchHelper and TripUtils.linkStatusText test.
 */
public final class HelperStateCodes {
    public static final int OK = 1;
    /** adbd did not answer: the port is closed or network debugging is off. */
    public static final int NOT_READY = 2;
    /** The car asked for the key and dropped the connection before accepting it. */
    public static final int APPROVAL_PENDING = 3;
    /** The key was offered and the car had not accepted it when the time ran out. */
    public static final int NOT_ACCEPTED = 4;
    /** Anything else went wrong; ShellResult.message tells what. */
    public static final int ERROR = 5;

    private static final int[] SWITCH_MAP = {0, 0, 1, 2, 3, 4};
    private static final String[] NAMES = {"?", "ok", "not ready", "approval pending", "not accepted", "error"};

    /**
     * The switch position of a code: NOT_READY 1, APPROVAL_PENDING 2, NOT_ACCEPTED 3, ERROR 4,
     * OK and unknown codes 0. Applied to helperState: connecting 1, waiting 2, running 3,
     * failed 4, off 0.
     */
    public static int ordinal(int code) {
        return code >= 0 && code < SWITCH_MAP.length ? SWITCH_MAP[code] : 0;
    }

    /** A short name for the log, e.g. 1 gives "ok". */
    public static String describe(int code) {
        return code >= 0 && code < NAMES.length ? NAMES[code] : "code " + code;
    }
}
