package unnamed;

public interface TripSummary {
    static boolean isValidValue(double value) {
        // Rejects NaN, infinities, anything at or below -2e9, and exactly -1, which are all
        // treated as no reading. For example, -1.0 is invalid but -0.5 is valid.
        return !Double.isNaN(value) && !Double.isInfinite(value) && value > -2.0E9d && value != -1.0d;
    }

    /**
     * The optional getters default to NaN or null, meaning not available.
     */
    default double getAltitude() {
        return Double.NaN;
    }

    default double getHeading() {
        return Double.NaN;
    }

    default double getBearing() {
        return Double.NaN;
    }

    default double[] getSamples() {
        return null;
    }

    default double getMaxValue() {
        return Double.NaN;
    }

    default double getMinValue() {
        return Double.NaN;
    }

    default double[] getHistory() {
        return null;
    }

    default double getAverage() {
        return Double.NaN;
    }

    default double getTotal() {
        return Double.NaN;
    }

    default double getRoundedValue() {
        double d = getValue();
        // NaN passes through unchanged. Otherwise Math.round rounds half up, so 2.5 gives 3.0 and
        // -2.5 gives -2.0.
        return (Double.isNaN(d)) ? d : Math.round(d);
    }

    double getValue();

    double getSpeed();

    String getLabel();

    double getLatitude();

    double getLongitude();

    String name();

    default double getPeak() {
        return Double.NaN;
    }

    default double[] getRawSamples() {
        return null;
    }

    default double getOffset() {
        return Double.NaN;
    }

    default double getScale() {
        return Double.NaN;
    }

    double getStartTime();
    double getEndTime();
}
