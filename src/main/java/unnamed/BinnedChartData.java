/*
 * Serves two roles chosen by the constructor, which is why counts and display are typed Object.
 * Built with no arguments, it keeps five speed bins of counts, sums, absolute sums and signed
 * peaks, filled by addSample and written out by toJson. Built with a sample list and a TextView,
 * it answers chart touches by showing the clock time, an interpolated percentage and any power.
 */
package unnamed;

import android.icu.text.SimpleDateFormat;
import android.icu.util.ULocale;
import android.widget.TextView;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

// Per-bin statistics (no-argument constructor) or the touch listener of the charging chart.
public final class BinnedChartData implements ValueListener {
    public final Object counts;
    public final double[] sums, maxima;
    public final Object display;

    public BinnedChartData() {
        counts = new int[5];
        sums = new double[5];
        maxima = new double[5];
        display = new double[5];
    }

    public BinnedChartData(ArrayList samples, TextView view, double[] sums, double[] maxima) {
        this.counts = samples;
        this.display = view;
        this.sums = sums;
        this.maxima = maxima;
    }

    /**
     * Only valid on a no-argument instance. The bin advances while speed is above that bin's
     * breakpoint, up to 4, so a speed equal to a breakpoint stays in the lower bin. For example, a
     * speed above the first two breakpoints only lands in bin 2.
     */
    public void addSample(final double speed, final double value) {
        final double[] peaks = (double[]) display;
        int bin = 0;
        while (bin < 4 && speed > TripExport.speedBreakpoints[bin]) bin++;
        ((int[]) counts)[bin]++;
        sums[bin] += value;
        // maxima accumulates absolute values, and peaks keeps the signed value of largest
        // magnitude, so after -3 and then 2 the peak stays -3.
        maxima[bin] += Math.abs(value);
        if (Math.abs(value) > Math.abs(peaks[bin])) peaks[bin] = value;
    }

    @Override public void onValue(final int index, final double time) {
        // An out-of-range index or a NaN time puts the prompt text back instead of a reading.
        if (index < 0 || index >= ((ArrayList) counts).size() || Double.isNaN(time)) {
            ((TextView) display).setText(Strings.translate("Battery (%) while charging - touch the chart to inspect"));
            return;
        }
        // Element 2 of a sample is shown as kW, and only when it is a positive number.
        final double[] sample = (double[]) ((ArrayList) counts).get(index);
        Format persianFormat = null;
        Format localFormat;
        if (Strings.persian) {
            persianFormat = new SimpleDateFormat("HH:mm", new ULocale("fa_IR@calendar=persian;numbers=latn"));
            localFormat = null;
        } else {
            Locale locale;
            if ("ru".equals(Strings.language)) {
                locale = new Locale.Builder().setLanguage("ru").setRegion("RU").build();
            } else if (Strings.persian) {
                locale = LocaleFactory.create("fa", "IR", "nu", "latn");
            } else if (!Strings.arabic) {
                locale = Locale.getDefault();
            } else {
                locale = LocaleFactory.create("ar", "OM", "nu", "latn");
            }
            localFormat = new java.text.SimpleDateFormat("HH:mm", locale);
        }
        final Date date = new Date((long) time);
        final String clock = persianFormat != null ? persianFormat.format(date) : localFormat.format(date);
        ((TextView) display).setText(Strings.localize(clock)
                + "   " + Strings.localize(AppUtils.formatDouble(TripUtils.interpolate(sums, maxima, time), "%.0f") + "%")
                + (Double.isNaN(sample[2]) || sample[2] <= 0
                ? "" : "   " + Strings.format("%s kW", AppUtils.formatDouble(sample[2], "%.1f"))));
    }

    public JSONArray toJson() throws JSONException {
        final int[] binCounts = (int[]) counts;
        final JSONArray result = new JSONArray();
        for (int index = 0; index < binCounts.length; index++) {
            final JSONArray row = new JSONArray();
            row.put(binCounts[index]).put(sums[index]).put(maxima[index]).put(((double[]) display)[index]);
            result.put(row);
        }
        return result;
    }
}
