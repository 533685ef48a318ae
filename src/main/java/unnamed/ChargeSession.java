package unnamed;

public final class ChargeSession {
    public String id;
    public long startTime, endTime, lastUpdateTime;
    public boolean ended;
    public int chargerType;          // charging-source value; decides the label
    public boolean partial;
    public boolean windowOnly;
    public double startSoc = Double.NaN, endSoc = Double.NaN, energyKwh = Double.NaN,
            maxPowerKw = Double.NaN, lat = Double.NaN, lon = Double.NaN;

    /**
     * Uses endTime only when ended is set and endTime is positive. A negative span
     * gives 0. Example: start 1000 ms and end 4500 ms give 3 s.
     */
    public final long elapsedSeconds() {
        final long end = ended && endTime > 0 ? endTime : lastUpdateTime;
        return Math.max(0L, (end - startTime) / 1000);
    }

    public final boolean isUnreliable(final double kwhPerPercent) {
        // A missing energyKwh, or one of 0.05 or less, always counts as unreliable.
        if (Double.isNaN(energyKwh) || energyKwh <= 0.05) return true;
        // Otherwise the result is unreliable only when the session is partial and the live estimate
        // is above energyKwh.
        final double live = rawEstimate(kwhPerPercent);
        return partial && !Double.isNaN(live) && live > energyKwh;
    }

    public final double rawEstimate(final double kwhPerPercent) {
        final double span = levelSpan();
        if (Double.isNaN(span) || Double.isNaN(kwhPerPercent) || span <= 0) return Double.NaN;
        // levels above 96 count a quarter
        final double belowFull = Math.max(0.0, Math.min(endSoc, 96) - Math.min(startSoc, 96));
        final double aboveFull = Math.max(0.0, Math.max(endSoc, 96) - Math.max(startSoc, 96));
        return (aboveFull * 0.25 + belowFull) * kwhPerPercent * 1.1;
    }

    public final double estimateOrDefault(final double kwhPerPercent) {
        // Returns the raw estimate when isUnreliable holds, and energyKwh otherwise.
        return isUnreliable(kwhPerPercent) ? rawEstimate(kwhPerPercent) : energyKwh;
    }

    public final double levelSpan() {
        return Double.isNaN(startSoc) || Double.isNaN(endSoc) ? Double.NaN : endSoc - startSoc;
    }

    public final String typeLabel() {
        // without a reported source, maxPowerKw decides
        if (chargerType == 0 && maxPowerKw >= 1.0) {
            // Ratings above 11.5 count as DC, and 1.0 to 11.5 as AC.
            return maxPowerKw > 11.5 ? "DC" : "AC";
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
        return partial && scaled > linear ? scaled : linear;
    }
}
