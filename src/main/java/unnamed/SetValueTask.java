package unnamed;

/**
 * Stores the given value in {@code AppState.referenceSpeed} when run.
 */
public final class SetValueTask implements Runnable {
    public final double value;

    public SetValueTask(double value) {
        this.value = value;
    }

    @Override
    public final void run() {
        // A plain static assignment done on whichever thread runs this.
        AppState.referenceSpeed = this.value;
    }
}
