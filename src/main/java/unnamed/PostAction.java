package unnamed;

/**
 * Hands a background result to the main thread. Kind 7 is a finished reach forecast (ReachTask).
 */
public final class PostAction implements Runnable {
    public final Object value;
    public final int kind;

    public PostAction(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind != 7) return;
        // A null forecast means no road within 40 m, or a failure. The message takes the place of
        // the forecast, and setSource clears the session and bumps the revision.
        if (value == null) AppState.setSource(Strings.text("Not on a road of the map"));
        else {
            AppState.activeSession = (TrackState) value;
            // The revision tells TripPanel to hand the result to the road view and the charts.
            AppState.revision++;
        }
        // Cleared here only, so the next forecast can start.
        AppState.busy = false;
    }
}
