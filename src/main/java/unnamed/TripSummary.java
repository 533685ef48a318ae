/*
 * Describes one vehicle data source. Implementers must supply charge percent, speed, odometer,
 * power level, last error, name and the two totals. The other readings default to NaN or null,
 * meaning not available.
 */
package unnamed;

public interface TripSummary {
    static boolean isValidValue(double value) {
        // Rejects NaN, infinities, anything at or below -2e9, and exactly -1, so -1.5 passes but
        // -1.0 does not.
        return !Double.isNaN(value) && !Double.isInfinite(value) && value > -2.0E9d && value != -1.0d;
    }

    default double getJourneyKm() {
        return Double.NaN;
    }

    default double getHeading() {
        return Double.NaN;
    }

    default double getBearing() {
        return Double.NaN;
    }

    default double[] getChargingInfo() {
        return null;
    }

    default double getMaxValue() {
        return Double.NaN;
    }

    default double getTemperature() {
        return Double.NaN;
    }

    default double[] getCellReadings() {
        return null;
    }

    default double getPowerKw() {
        return Double.NaN;
    }

    default double getElecRangeKm() {
        return Double.NaN;
    }

    default double getDisplaySocPercent() {
        double d = getSocPercent();
        // Rounds half up to a whole percent, so 57.5 gives 58.0; NaN passes through unchanged.
        return (Double.isNaN(d)) ? d : Math.round(d);
    }

    double getSocPercent();

    double getSpeedKmh();

    String getLastError();

    double getPowerLevel();

    double getOdometerKm();

    String name();

    default double getPeak() {
        return Double.NaN;
    }

    default double[] getPackReadings() {
        return null;
    }

    default double getOffset() {
        return Double.NaN;
    }

    default double getRegenCounter() {
        return Double.NaN;
    }

    double getTotalDrivingTime();
    double getTotalElecConsumption();
}
