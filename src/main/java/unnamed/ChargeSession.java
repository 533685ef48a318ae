package unnamed;

public final class ChargeSession {
    public String label;
    public long startTime, sampleTime, nowTime;
    public boolean useSampleTime;
    public int chargerType;          // charging-source value; decides the label
    public boolean clampEnabled;
    public boolean active;
    public double lowLevel = Double.NaN, highLevel = Double.NaN, threshold = Double.NaN,
            rating = Double.NaN, peakRate = Double.NaN, averageRate = Double.NaN;

    /**
     * Uses sampleTime only when useSampleTime is set and sampleTime is positive. A negative span
     * gives 0. Example: start 1000 ms and end 4500 ms give 3 s.
     */
    public final long elapsedSeconds() {
        final long end = useSampleTime && sampleTime > 0 ? sampleTime : nowTime;
        return Math.max(0L, (end - startTime) / 1000);
    }

    public final boolean isUnreliable(final double kwhPerPercent) {
        // A missing threshold, or one of 0.05 or less, always counts as unreliable.
        if (Double.isNaN(threshold) || threshold <= 0.05) return true;
        // Otherwise the result is unreliable only when clamping is on and the live estimate is
        // above the threshold.
        final double live = rawEstimate(kwhPerPercent);
        return clampEnabled && !Double.isNaN(live) && live > threshold;
    }

    public final double rawEstimate(final double kwhPerPercent) {
        final double span = levelSpan();
        if (Double.isNaN(span) || Double.isNaN(kwhPerPercent) || span <= 0) return Double.NaN;
        // levels above 96 count a quarter
        final double belowFull = Math.max(0.0, Math.min(highLevel, 96) - Math.min(lowLevel, 96));
        final double aboveFull = Math.max(0.0, Math.max(highLevel, 96) - Math.max(lowLevel, 96));
        return (aboveFull * 0.25 + belowFull) * kwhPerPercent * 1.1;
    }

    public final double estimateOrDefault(final double kwhPerPercent) {
        // Returns the raw estimate when isUnreliable holds, and the threshold otherwise.
        return isUnreliable(kwhPerPercent) ? rawEstimate(kwhPerPercent) : threshold;
    }

    public final double levelSpan() {
        return Double.isNaN(lowLevel) || Double.isNaN(highLevel) ? Double.NaN : highLevel - lowLevel;
    }

    public final String typeLabel() {
        // without a reported source, the rating decides
        if (chargerType == 0 && rating >= 1.0) {
            // Ratings above 11.5 count as DC, and 1.0 to 11.5 as AC.
            return rating > 11.5 ? "DC" : "AC";
        }
        if (chargerType == 3) return "DC";
        if (chargerType == 2) return "AC";
        if (chargerType == 4) return "AC+DC";
        return "";
    }

    public final double estimateAmount(final double kwhPerPercent) {
        final double span = levelSpan();
        if (Double.isNaN(span) || span <= 0 || Double.isNaN(kwhPerPercent)) {
            final double estimate = estimateOrDefault(kwhPerPercent);
            return Double.isNaN(estimate) ? Double.NaN : estimate / 1.1;
        }
        final double estimate = estimateOrDefault(kwhPerPercent);
        final double scaled = Double.isNaN(estimate) ? Double.NaN : estimate / 1.1;
        final double linear = span * kwhPerPercent;
        // A NaN scaled value compares false here, so the linear span*kwhPerPercent result is returned.
        return clampEnabled && scaled > linear ? scaled : linear;
    }
}
