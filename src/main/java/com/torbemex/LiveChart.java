/*
 * Draws one of six live trip charts on a rounded card, from a TripData2 series that the static
 * buildSeries derives from raw sample arrays. buildSeries filters the samples and turns them into
 * per-sample arrays: time since start, speed, battery, altitude, cumulative distance, cumulative
 * energy out and back, smoothed power, slope and last-kilometre consumption, plus per-trip flags
 * and totals. Each onDraw first computes the plot rectangle into the plotLeft…plotBottom fields.
 * It then picks a drawing routine by chartType; that routine draws its chart through the shared
 * mapping helpers and returns a one-line note, which is drawn at the bottom. All helpers share one
 * Path and a set of Paints whose colour and alignment they change as they go, and kmToX also reads
 * minKm and maxKm, which the battery-by-distance routine rewrites on every draw.
 */
package com.torbemex;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.StatComparator;
import unnamed.Strings;
import unnamed.TrackBuffer;
import unnamed.TrackState;
import unnamed.TripData2;
import unnamed.TripEstimate;
import unnamed.TripSample2;
import unnamed.TripUtils;
import unnamed.ViewFactory;

/**
 * A custom view with no layout logic of its own; the caller sets series, recording and carEstimate
 * and then invalidates it to redraw.
 */
final class LiveChart extends View
{
	// Trip charts: (0) speed, battery and elevation; (1) battery power; (2) consumption by speed;
	// (3) consumption now and on average; (4) battery by distance; any other type: trip strips.

	public final int chartType;
	/**
	 * Display density; every size in pixels is a dp figure multiplied by this.
	 */
	public final float density;
	/**
	 * The paints are shared by all drawing helpers, which change colour and alignment on each use;
	 * helpers put labelPaint back to LEFT alignment when they finish.
	 */
	public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * One Path reused by every helper; each helper resets it before building its shape.
	 */
	public final Path path = new Path();
	/**
	 * Must be set before drawing; while it is null, or too short, onDraw shows only a placeholder
	 * message.
	 */
	public TripData2 series;
	/**
	 * Recomputed at the start of every onDraw; timeToX, valueToY, kmToX and the grid map data into
	 * this rectangle.
	 */
	public float plotLeft, plotTop, plotRight, plotBottom;
	// Whether the trip is being recorded now; enables the "now" labels, the car's range and the road ahead.
	public boolean recording;
	// Remaining range reported by the car, in km.
	public double carEstimate = Double.NaN;
	// Distance range of the x axis on the battery by distance chart.
	public double minKm = 0.0, maxKm = 1.0;

	public LiveChart(MainActivity activity, int type)
	{
		super(activity);
		new RectF();
		chartType = type;
		density = activity.getResources().getDisplayMetrics().density;
		// Text sizes use the scaled density, so labels also follow the user's font-size setting,
		// while strokes and gaps use plain density.
		float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
		titlePaint.setTypeface(AppUtils.getMediumTypeface());
		titlePaint.setTextSize(18 * scaledDensity);
		titlePaint.setColor(ViewFactory.dividerColor);
		labelPaint.setTypeface(AppUtils.getRegularTypeface());
		labelPaint.setTextSize(15 * scaledDensity);
		labelPaint.setColor(ViewFactory.dividerColor);
		valuePaint.setTypeface(AppUtils.getMediumTypeface());
		valuePaint.setTextSize(18 * scaledDensity);
		valuePaint.setColor(ViewFactory.textSecondary);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		gridPaint.setColor(ViewFactory.overlayTint);
		gridPaint.setStrokeWidth(1 * density);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(1.5f * density);
		// Dashes of 6 dp separated by 5 dp gaps, used for the average line, the reserve line and
		// the straight range projection.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{6 * density, 5 * density}, 0));
		setBackground(AppUtils.roundedBackground(ViewFactory.toggleBackground, 18f, activity));
	}

	/**
	 * Keeps the RGB bits and replaces the top byte with alpha, which should be 0–255; for example,
	 * alpha 46 on 0xFF112233 gives 0x2E112233.
	 */
	public static int withAlpha(int color, int alpha)
	{
		return (color & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * Each sample is a double[]: index 0 is a time, and the speed from TripUtils.speedOf is taken
	 * as km/h. Indices 8 and 9, when present, are running energy meters whose differences become
	 * energy out and back. Every output array is indexed by the filtered list, not by the input
	 * list, so callers must not match indices against samples.
	 */
	public static TripData2 buildSeries(ArrayList samples)
	{
		TripData2 data = new TripData2();
		// Minutes spent in each of five speed bands; band 4 collects everything at or above the
		// last threshold.
		data.speedCounts = new double[5];
		data.averageConsumption = Double.NaN;
		ArrayList clean = TripUtils.removeGpsJumps(samples);
		int count = clean.size();
		data.count = count;
		data.timestamps = new double[count];
		double[] rawSpeeds = new double[clean.size()];
		for (int i = 0; i < rawSpeeds.length; i++)
			rawSpeeds[i] = TripUtils.speedOf((double[])clean.get(i));
		data.speeds = rawSpeeds;
		data.batteryLevels = TripUtils.column7Values(clean);
		data.altitudes = TripUtils.smoothValues(clean);
		data.distances = new double[count];
		data.powerKw = new double[count];
		data.energyUsed = new double[count];
		data.energyRegenerated = new double[count];
		data.slopePercent = new double[count];
		data.consumptionSamples = new double[count];
		// With no samples every array has length 0 and hasTotals, hasAltitude and hasEnergy stay
		// false; onDraw shows the placeholder in this case because count is below 2.
		if (count == 0)
			return data;
		// Distance, minutes per speed band and energy out and back between samples.
		double start = ((double[])clean.get(0))[0];
		double[] rates = new double[count];
		int rateCount = 0;
		for (int i = 0; i < count; i++)
		{
			double[] sample = (double[])clean.get(i);
			data.timestamps[i] = sample[0] - start;
			// A single positive battery reading is enough for the battery line to be drawn.
			if (!Double.isNaN(data.batteryLevels[i]) && data.batteryLevels[i] > 0)
				data.hasTotals = true;
			if (!Double.isNaN(data.altitudes[i]))
				data.hasAltitude = true;
			// The first sample has no predecessor, so its distance and energy totals stay 0.
			if (i == 0)
				continue;
			double[] previous = (double[])clean.get(i - 1);
			// Samples more than 15 s apart add no distance.
			double intervalSeconds = (sample[0] - previous[0]) / 1000;
			boolean fastEnough = intervalSeconds > 0 && intervalSeconds <= 15;
			double sampleSpeed = (data.speeds[i] + data.speeds[i - 1]) / 2;
			data.distances[i] = data.distances[i - 1] + (fastEnough ? sampleSpeed * intervalSeconds / 3600 : 0);
			if (fastEnough)
			{
				// Walks up the four thresholds in SPEED_BANDS, so band ends between 0 and 4;
				// speeds below 1 km/h are not counted as time in any band.
				int band = 0;
				while (band < 4 && sampleSpeed >= TripUtils.SPEED_BANDS[band])
					band++;
				if (sampleSpeed >= 1)
					data.speedCounts[band] += intervalSeconds / 60;
			}
			// The deltas are taken only when both samples carry the meter column; otherwise they
			// are NaN and the interval gets no energy.
			double positiveMeter = sample.length > 8 && previous.length > 8 ? sample[8] - previous[8] : Double.NaN;
			double negativeMeter = sample.length > 9 && previous.length > 9 ? sample[9] - previous[9] : Double.NaN;
			// A missing meter or a gap outside (0, 60] s gives a NaN rate and adds no energy,
			// though the totals still carry forward.
			if (Double.isNaN(positiveMeter) || !(intervalSeconds > 0 && intervalSeconds <= 60))
			{
				rates[i] = Double.NaN;
				positiveMeter = 0;
				negativeMeter = 0;
			}
			else
			{
				// With both meters present, the used energy becomes delta8 + delta9 and the
				// regenerated energy is delta9; for example, 0.02 and 0.005 give 0.025 out and
				// 0.005 back, for a net of 0.02.
				if (!Double.isNaN(negativeMeter) && negativeMeter >= 0)
					positiveMeter = Math.max(0, positiveMeter + negativeMeter);
				else
				{
					// With only a signed delta8, its negative part counts as regenerated and its
					// positive part as used; for example, −0.01 gives 0 out and 0.01 back.
					negativeMeter = Math.max(0, -positiveMeter);
					positiveMeter = Math.max(0, positiveMeter);
				}
				// Net energy per hour; with meters in kWh this is kW, for example 0.02 kWh over 5
				// s gives 0.02 / (5 / 3600) = 14.4 kW.
				rates[i] = (positiveMeter - negativeMeter) / (intervalSeconds / 3600);
				rateCount++;
			}
			data.energyUsed[i] = data.energyUsed[i - 1] + positiveMeter;
			data.energyRegenerated[i] = data.energyRegenerated[i - 1] + negativeMeter;
		}
		// The first sample has no interval, so it borrows the second sample's rate.
		rates[0] = count > 1 ? rates[1] : Double.NaN;
		// Fewer than three valid rates are treated as no energy data. powerKw, speedConsumption
		// and averageConsumption then stay NaN or null.
		data.hasEnergy = rateCount >= 3;
		// Power is a centred five-sample moving average that skips NaN rates; a sample whose whole
		// window is NaN gets NaN, so the charts show a gap there.
		for (int i = 0; i < count; i++)
		{
			double sum = 0;
			int sampleCount = 0;
			for (int j = Math.max(0, i - 2); j <= Math.min(count - 1, i + 2); j++)
			{
				if (Double.isNaN(rates[j])) continue;
				sum += rates[j];
				sampleCount++;
			}
			data.powerKw[i] = sampleCount == 0 ? Double.NaN : sum / sampleCount;
		}
		// Slope in percent over about 150 m on either side, and consumption over the last kilometre.
		int slopeStart = 0;
		int consumptionStart = 0;
		for (int i = 0; i < count; i++)
		{
			while (slopeStart < i && data.distances[i] - data.distances[slopeStart] > 0.15) slopeStart++;
			int slopeEnd = i;
			while (slopeEnd < count - 1 && data.distances[slopeEnd] - data.distances[i] < 0.15) slopeEnd++;
			// The window length is in metres, because distances are in km. The
			// slope is rise over run times 100. A window under 60 m, or a trip with no altitude,
			// gives NaN.
			double windowMetres = (data.distances[slopeEnd] - data.distances[slopeStart]) * 1000;
			// Example: a 300 m window with a 6 m rise gives 6 / 300 × 100 = 2%.
			data.slopePercent[i] = data.hasAltitude && windowMetres >= 60 ? (data.altitudes[slopeEnd] - data.altitudes[slopeStart]) / windowMetres * 100 : Double.NaN;
			while (consumptionStart < i && data.distances[i] - data.distances[consumptionStart + 1] >= 1) consumptionStart++;
			double windowKm = data.distances[i] - data.distances[consumptionStart];
			// Net energy over the window per 100 km; for example, 0.18 kWh net over 1.0 km gives
			// 18 kWh/100km. Windows under 0.95 km, as at the start of a trip, stay NaN.
			data.consumptionSamples[i] = data.hasEnergy && windowKm >= 0.95 ? ((data.energyUsed[i] - data.energyRegenerated[i]) - (data.energyUsed[consumptionStart] - data.energyRegenerated[consumptionStart])) / windowKm * 100 : Double.NaN;
		}
		if (data.hasEnergy)
		{
			data.speedConsumption = TripUtils.consumptionBySpeedBand(clean);
			// averageConsumption stays NaN unless there is energy data and distance() is at least 0.5.
			if (data.distance() >= 0.5)
				data.averageConsumption = (data.energyUsed[count - 1] - data.energyRegenerated[count - 1]) / data.distance() * 100;
		}
		return data;
	}

	/**
	 * In right-to-left locales the text is right-aligned at width − padding and prefixed with
	 * U+200F, the right-to-left mark, so mixed numbers and words keep their order; alignment is
	 * reset to LEFT afterwards.
	 */
	public static void drawAlignedText(float y, float padding, float width, Canvas canvas, Paint paint, String text)
	{
		paint.setTextAlign(Strings.rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
		canvas.drawText(Strings.rtl ? "\u200f" + text : text, Strings.rtl ? width - padding : padding, y, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Starts from 0, so the result is never negative; an empty or all-NaN array gives 0, and
	 * callers then fall back to their own minimum scale.
	 */
	public static double maxOf(double[] values)
	{
		double result = 0;
		for (double value : values)
			if (!Double.isNaN(value)) result = Math.max(result, value);
		return result;
	}

	/**
	 * Returns {low, high} around the non-NaN values, widened to at least minimumSpan and then
	 * padded by margin times the span. Example: values 100–110, margin 0.15, minimum 20 give
	 * 95–115, then a pad of 3, so the result is 92–118. All-NaN input gives {0, 1}.
	 */
	public static double[] paddedRange(double[] values, double margin, double minimumSpan)
	{
		double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
		for (double value : values)
			if (!Double.isNaN(value)) { low = Math.min(low, value); high = Math.max(high, value); }
		if (low == Double.MAX_VALUE) return new double[]{0, 1};
		if (high - low < minimumSpan) { double middle = (high + low) / 2; low = middle - minimumSpan / 2; high = middle + minimumSpan / 2; }
		double pad = (high - low) * margin;
		return new double[]{low - pad, high + pad};
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		float width = getWidth(), height = getHeight();
		float padding = 14 * density;
		float titleY = padding + titlePaint.getTextSize();
		drawAlignedText(titleY, padding, width, canvas, titlePaint, Strings.localize(chartType == 0 ? "Speed, battery and elevation" : chartType == 1 ? "Battery power" : chartType == 2 ? "Consumption by speed" : chartType == 3 ? "Consumption now and on average" : chartType == 4 ? "Battery by distance" : "Trip strips"));
		// The left 44 dp hold the value labels; chart 0 also keeps 30 dp on the right for its
		// battery percentage labels.
		plotLeft = padding + 44 * density;
		plotRight = width - padding - (chartType == 0 ? 30 * density : 4 * density);
		plotTop = titleY + 30 * density;
		// The bottom space holds the axis labels and the note line.
		plotBottom = height - padding - valuePaint.getTextSize() - 34 * density;
		// The consumption-by-speed chart needs one more text row under its band labels for the
		// minutes spent in each band.
		if (chartType == 2) plotBottom -= 6 * density + labelPaint.getTextSize();
		// The axes divide timestamps by 60000 to get minutes, so this waits for 20 s of data.
		// Passing this check also guarantees at least two samples and a last timestamp above 0,
		// which the helpers below rely on when they index count − 1 and divide by the end time.
		if (series == null || series.count < 2 || series.timestamps[series.count - 1] < 20000)
		{
			labelPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(Strings.localize("The chart fills in as the trip goes on"), width / 2f, (plotTop + plotBottom) / 2f, labelPaint);
			labelPaint.setTextAlign(Paint.Align.LEFT);
			return;
		}
		String note;
		// Each routine draws its own chart and returns the bottom note, or null for no note.
		if (chartType == 0) note = speedNote(canvas, width, titleY);
		else if (chartType == 1) note = fuelPowerNote(canvas, width, titleY);
		else if (chartType == 2) note = consumptionSpeedNote(canvas);
		else if (chartType == 3) note = consumptionNote(canvas, width, titleY);
		else if (chartType == 4) note = distanceFuelNote(canvas, width, titleY, padding);
		else
		{
			String[] labels = {Strings.localize("Speed"), Strings.localize("Slope"), Strings.localize("Power")};
			float labelGap = 8 * density;
			// Three equal rows separated by two gaps fill the plot height.
			float rowHeight = (plotBottom - plotTop - labelGap * 2) / 3;
			float labelWidth = 0;
			for (int i = 0; i < 3; i++)
				labelWidth = Math.max(labelWidth, labelPaint.measureText(labels[i]));
			// The strips start after the widest label, so they line up whatever the translated
			// label lengths are.
			float chartLeft = padding + labelWidth + 12 * density;
			float chartWidth = plotRight - chartLeft;
			// One slot per sample plus 0.6 dp of overlap, so neighbouring bars leave no hairline
			// gaps; never thinner than 1 dp.
			float barWidth = Math.max(1 * density, chartWidth / Math.max(1, series.count) + 0.6f * density);
			// Speed intensity is scaled against at least 60 km/h, so a slow trip does not show at
			// full strength.
			double maxSpeed = Math.max(60, maxOf(series.speeds));
			for (int lane = 0; lane < 3; lane++)
			{
				float laneTop = plotTop + lane * (rowHeight + labelGap);
				labelPaint.setColor(ViewFactory.dividerColor);
				canvas.drawText(labels[lane], padding, laneTop + rowHeight / 2 + labelPaint.getTextSize() * 0.35f, labelPaint);
				for (int i = 0; i < series.count; i++)
				{
					float x = chartLeft + (float)(series.timestamps[i] / series.timestamps[series.count - 1]) * chartWidth;
					int color;
					// Alpha grows linearly from 40 to 255 with intensity; for example, 30 km/h
					// against a 60 km/h maximum gives 40 + 107 = 147. Slope saturates at 6%, with
					// uphill in the alert colour and downhill in the neutral colour; regeneration
					// saturates at 25 kW and output power at 35 kW. NaN samples get a faint white.
					if (lane == 0) color = withAlpha(ViewFactory.borderColor, (int)(40 + 215 * Math.min(1, series.speeds[i] / maxSpeed)));
					else if (lane == 1) color = Double.isNaN(series.slopePercent[i]) ? ViewFactory.whiteWithAlpha(16) : withAlpha(series.slopePercent[i] >= 0 ? ViewFactory.alertColor : ViewFactory.neutralColor, (int)(40 + 215 * Math.min(1, Math.abs(series.slopePercent[i]) / 6)));
					else if (Double.isNaN(series.powerKw[i])) color = ViewFactory.whiteWithAlpha(16);
					else if (series.powerKw[i] < 0) color = withAlpha(ViewFactory.neutralColor, (int)(60 + 195 * Math.min(1, -series.powerKw[i] / 25)));
					else color = withAlpha(ViewFactory.cautionColor, (int)(40 + 215 * Math.min(1, series.powerKw[i] / 35)));
					fillPaint.setColor(color);
					canvas.drawRect(x - barWidth / 2, laneTop, x + barWidth / 2, laneTop + rowHeight, fillPaint);
				}
			}
			float axisY = plotBottom + 6 * density + labelPaint.getTextSize();
			labelPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText("0", chartLeft, axisY, labelPaint);
			labelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(Strings.format("%s min", AppUtils.formatDouble(series.timestamps[series.count - 1] / 60000, "%.0f")), plotRight, axisY, labelPaint);
			labelPaint.setTextAlign(Paint.Align.LEFT);
			// Index of the highest smoothed power, or −1 when every power value is NaN.
			int biggest = -1;
			for (int i = 0; i < series.count; i++)
			if (!Double.isNaN(series.powerKw[i]) && (biggest < 0 || series.powerKw[i] > series.powerKw[biggest]))
					biggest = i;
			// A slope above 2% at that moment is reported as a climb; otherwise a speed above 90
			// km/h is reported as high speed, and anything else as accelerating.
			note = biggest < 0 ? Strings.localize("No energy readings for this trip") : Strings.format("The hardest pull, %1$s kW, came with %2$s", AppUtils.formatDouble(series.powerKw[biggest], "%.0f"), Strings.localize(Double.isNaN(series.slopePercent[biggest]) || series.slopePercent[biggest] <= 2 ? series.speeds[biggest] > 90 ? "high speed" : "accelerating" : "a climb"));
		}
		if (note != null) drawAlignedText(height - padding, padding, width, canvas, valuePaint, note);
	}

	/**
	 * Maps a time linearly across the plot, from 0 at the left edge to the last timestamp at the
	 * right edge; if the end is not positive, every point goes to the left edge.
	 */
	public final float timeToX(double time)
	{
		double end = series.timestamps[series.count - 1];
		return (float)(plotLeft + (plotRight - plotLeft) * (end <= 0 ? 0 : time / end));
	}

	/**
	 * The y axis points down, so the maximum maps to plotTop; for example, 50 in a 0–100 range
	 * lands halfway. A range under 1e−9 puts every value on the middle line to avoid dividing by
	 * zero.
	 */
	public final float valueToY(double value, double minimum, double maximum)
	{
		double range = maximum - minimum;
		if (range < 1e-9) return (plotTop + plotBottom) / 2;
		return (float)(plotBottom - (value - minimum) * (plotBottom - plotTop) / range);
	}

	/**
	 * Draws divisions + 1 horizontal lines, which include both the top and the bottom edge.
	 */
	public final void drawGrid(Canvas canvas, int divisions)
	{
		for (int i = 0; i <= divisions; i++)
		{
			float y = plotTop + (plotBottom - plotTop) * i / divisions;
			canvas.drawLine(plotLeft, y, plotRight, y, gridPaint);
		}
	}

	// Draws a line through the values, broken where a value is missing; x is a distance when byDistance is set, else a time.
	public final void drawSeriesLine(Canvas canvas, double[] positions, double[] values, double minimum, double maximum, int color, float width, boolean byDistance)
	{
		path.reset();
		boolean started = false;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(values[i]))
			{
				started = false;
				continue;
			}
			float x = byDistance ? kmToX(positions[i]) : timeToX(positions[i]);
			float y = valueToY(values[i], minimum, maximum);
			if (started) path.lineTo(x, y);
			else path.moveTo(x, y);
			started = true;
		}
		linePaint.setColor(color);
		linePaint.setStrokeWidth(width * density);
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Reads the minKm and maxKm fields, so they must be set before use; the span is floored at
	 * 0.001 km to avoid dividing by zero.
	 */
	public final float kmToX(double kilometers)
	{
		return (float)(plotLeft + (plotRight - plotLeft) * (kilometers - minKm) / Math.max(0.001, maxKm - minKm));
	}

	/**
	 * The tick step grows with the span; for example, a span of 80 km gives ticks every 20 km at
	 * 0, 20, 40, 60 and 80. Every tick mark is drawn, but a label is skipped if it would come
	 * within 8 dp of the previous label or run into the unit at the right end.
	 */
	public final void drawDistanceAxis(Canvas canvas, double maximumKm)
	{
		float y = plotBottom + 6 * density + labelPaint.getTextSize();
		labelPaint.setColor(ViewFactory.dividerColor);
		String unit = Strings.localize("km");
		float unitWidth = labelPaint.measureText(unit);
		float labelLimit = plotRight - unitWidth - 8 * density;
		float previousEnd = -1e9f;
		labelPaint.setTextAlign(Paint.Align.CENTER);
		double span = maximumKm - minKm;
		double interval = span > 600 ? 200 : span > 300 ? 100 : span > 120 ? 50 : span > 50 ? 20 : span > 20 ? 10 : 5;
		// The first tick is the first multiple of the step at or above minKm, and the 1e−6
		// tolerance keeps a tick that falls exactly on the maximum.
		for (double kilometers = Math.ceil(minKm / interval) * interval; kilometers <= maximumKm + 1e-6; kilometers += interval)
		{
			float x = kmToX(kilometers);
			canvas.drawLine(x, plotBottom, x, plotBottom + 3 * density, gridPaint);
			String text = AppUtils.formatDouble(kilometers, "%.0f");
			float textWidth = labelPaint.measureText(text) / 2;
			if (x - textWidth < previousEnd + 8 * density) continue;
			if (x + textWidth > labelLimit) continue;
			canvas.drawText(text, x, y, labelPaint);
			previousEnd = x + textWidth;
		}
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(unit, plotRight, y, labelPaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * The maximum is written at the top edge and the minimum at the bottom edge; left-side labels
	 * are right-aligned against the plot and right-side labels left-aligned, and the colour and
	 * alignment are restored afterwards.
	 */
	public final void drawRangeLabels(Canvas canvas, double minimum, double maximum, String primaryFormat, int color, boolean rightSide)
	{
		labelPaint.setColor(color);
		labelPaint.setTextAlign(rightSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
		float x = rightSide ? plotRight + 5 * density : plotLeft - 5 * density;
		canvas.drawText(AppUtils.formatDouble(maximum, primaryFormat), x, plotTop + labelPaint.getTextSize() * 0.35f, labelPaint);
		canvas.drawText(AppUtils.formatDouble(minimum, primaryFormat), x, plotBottom + labelPaint.getTextSize() * 0.35f, labelPaint);
		labelPaint.setColor(ViewFactory.dividerColor);
		labelPaint.setTextAlign(Paint.Align.LEFT);
	}

	public final void drawTimeAxis(Canvas canvas)
	{
		float y = plotBottom + 6 * density + labelPaint.getTextSize();
		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText("0", plotLeft, y, labelPaint);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		double minutesAtEnd = series.timestamps[series.count - 1] / 60000;
		// While recording, the right end is labelled as now, because the last sample is the
		// current moment.
		canvas.drawText(recording ? Strings.format("now \u00b7 %s min", AppUtils.formatDouble(minutesAtEnd, "%.0f")) : Strings.format("%s min", AppUtils.formatDouble(minutesAtEnd, "%.0f")), plotRight, y, labelPaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Items are placed from the last name outward. In LTR they run leftward from right − 14 dp, so
	 * the names read in array order from left to right; in RTL they run rightward from 14 dp, so
	 * they read in array order from right to left. Each item is a 9 dp swatch followed by its
	 * name.
	 */
	public final void drawLegend(Canvas canvas, float right, float y, String[] names, int[] colors)
	{
		float x = Strings.rtl ? 14 * density : right - 14 * density;
		labelPaint.setTextAlign(Paint.Align.LEFT);
		for (int i = names.length - 1; i >= 0; i--)
		{
			float labelWidth = labelPaint.measureText(names[i]);
			float itemWidth = 14 * density + labelWidth;
			float left = Strings.rtl ? x : x - itemWidth;
			fillPaint.setColor(colors[i]);
			canvas.drawRoundRect(left, y - 10 * density, left + 9 * density, y - 1 * density, 3 * density, 3 * density, fillPaint);
			canvas.drawText(names[i], left + 14 * density, y, labelPaint);
			x = Strings.rtl ? x + itemWidth + 14 * density : x - itemWidth - 14 * density;
		}
	}

	/**
	 * Unlike drawSeriesLine, NaN values are skipped and the shape is bridged across them; the
	 * shape drops to plotBottom at the first and last valid points, and nothing is drawn when
	 * every value is NaN.
	 */
	public final void drawArea(Canvas canvas, double[] values, double minimum, double maximum, int color)
	{
		path.reset();
		boolean started = false;
		float lastX = plotLeft;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(values[i])) continue;
			lastX = timeToX(series.timestamps[i]);
			if (!started) { path.moveTo(lastX, plotBottom); started = true; }
			path.lineTo(lastX, valueToY(values[i], minimum, maximum));
		}
		if (!started) return;
		path.lineTo(lastX, plotBottom);
		path.close();
		fillPaint.setColor(color);
		canvas.drawPath(path, fillPaint);
	}

	/**
	 * Altitude is drawn first, so the speed and battery lines sit on top of it, and each series
	 * has its own vertical scale.
	 */
	public final String speedNote(Canvas canvas, float width, float legendY)
	{
		drawLegend(canvas, width, legendY, new String[]{Strings.localize("Speed"), Strings.localize("Battery"), Strings.localize("Elevation")}, new int[]{ViewFactory.borderColor, ViewFactory.primaryColor, ViewFactory.cautionColor});
		drawGrid(canvas, 3);
		if (series.hasAltitude)
		{
			double[] altitudeRange = paddedRange(series.altitudes, 0.15, 20);
			drawArea(canvas, series.altitudes, altitudeRange[0], altitudeRange[1], withAlpha(ViewFactory.cautionColor, 46));
			drawSeriesLine(canvas, series.timestamps, series.altitudes, altitudeRange[0], altitudeRange[1], withAlpha(ViewFactory.cautionColor, 170), 1.5f, false);
		}
		// The speed scale is rounded up to a multiple of 20 with a floor of 40; for example, a top
		// speed of 87 gives 100.
		double maxSpeed = Math.max(40, Math.ceil(maxOf(series.speeds) / 20) * 20);
		drawSeriesLine(canvas, series.timestamps, series.speeds, 0, maxSpeed, ViewFactory.borderColor, 2.2f, false);
		drawRangeLabels(canvas, 0, maxSpeed, "%.0f", ViewFactory.accentColor, false);
		if (series.hasTotals)
		{
			double[] batteryRange = paddedRange(series.batteryLevels, 0.1, 4);
			drawSeriesLine(canvas, series.timestamps, series.batteryLevels, batteryRange[0], batteryRange[1], ViewFactory.primaryColor, 2.6f, false);
			drawRangeLabels(canvas, batteryRange[0], batteryRange[1], "%.0f%%", ViewFactory.primaryColor, true);
		}
		drawTimeAxis(canvas);
		int last = series.count - 1;
		String speed = AppUtils.formatDouble(series.speeds[last], "%.0f");
		String battery = Strings.wrapLtr(AppUtils.formatDouble(series.batteryLevels[last], "%.0f").concat("%"));
		return Strings.format("Now %1$s km/h \u00b7 battery %2$s \u00b7 %3$s m", speed, battery, series.hasAltitude ? AppUtils.formatDouble(series.altitudes[last], "%.0f") : "--");
	}

	/**
	 * The scale comes from the last-km values, widened so that zero is always inside it and the
	 * upper bound reaches at least 1.2 × the trip average.
	 */
	public final String consumptionNote(Canvas canvas, float width, float legendY)
	{
		drawLegend(canvas, width, legendY, new String[]{Strings.localize("Last km"), Strings.localize("Trip average")}, new int[]{ViewFactory.primaryColor, ViewFactory.textSecondary});
		double[] fuelRange = paddedRange(series.consumptionSamples, 0.15, 10);
		// An unknown trip average (NaN) leaves the lower bound at 0 at most.
		fuelRange[0] = Math.min(fuelRange[0], Math.min(0, Double.isNaN(series.averageConsumption) ? 0 : series.averageConsumption));
		fuelRange[1] = Math.max(fuelRange[1], Double.isNaN(series.averageConsumption) ? fuelRange[1] : series.averageConsumption * 1.2);
		drawGrid(canvas, 3);
		double[] altitudeRange = series.hasAltitude ? paddedRange(series.altitudes, 0.2, 20) : null;
		if (altitudeRange != null) drawArea(canvas, series.altitudes, altitudeRange[0], altitudeRange[1], ViewFactory.whiteWithAlpha(16));
		// A negative lower bound means some kilometre gave energy back, so a zero line is drawn to
		// separate use from regeneration.
		if (fuelRange[0] < 0)
		{
			float zeroY = valueToY(0, fuelRange[0], fuelRange[1]);
			canvas.drawLine(plotLeft, zeroY, plotRight, zeroY, gridPaint);
		}
		drawSeriesLine(canvas, series.timestamps, series.consumptionSamples, fuelRange[0], fuelRange[1], ViewFactory.primaryColor, 2.6f, false);
		if (!Double.isNaN(series.averageConsumption))
		{
			float y = valueToY(series.averageConsumption, fuelRange[0], fuelRange[1]);
			dashPaint.setColor(ViewFactory.textSecondary);
			path.reset();
			path.moveTo(plotLeft, y);
			path.lineTo(plotRight, y);
			canvas.drawPath(path, dashPaint);
		}
		drawRangeLabels(canvas, fuelRange[0], fuelRange[1], "%.0f", ViewFactory.dividerColor, false);
		drawTimeAxis(canvas);
		double last = series.consumptionSamples[series.count - 1];
		if (Double.isNaN(last) || Double.isNaN(series.averageConsumption) || series.averageConsumption <= 0)
			return Strings.localize("Shown after the first kilometre");
		if (last <= 0)
			return Strings.format("The last km put energy back into the battery (trip average %s kWh/100km)", AppUtils.formatDouble(series.averageConsumption, "%.1f"));
		// Example: last km 20 against an average of 16 gives (20 − 16) / 16 × 100 = 25% above; a
		// difference under 3% is reported as equal to the average.
		double percentage = (last - series.averageConsumption) / series.averageConsumption * 100;
		if (Math.abs(percentage) < 3)
			return Strings.format("Last km %s kWh/100km, as the trip average", AppUtils.formatDouble(last, "%.1f"));
		return percentage > 0 ? Strings.format("Last km %1$s kWh/100km, %2$s%% above the trip average", AppUtils.formatDouble(last, "%.1f"), AppUtils.formatDouble(percentage, "%.0f")) : Strings.format("Last km %1$s kWh/100km, %2$s%% below the trip average", AppUtils.formatDouble(last, "%.1f"), AppUtils.formatDouble(-percentage, "%.0f"));
	}

	/**
	 * Five bars for the speed bands, with the value scale at least 10 and then given 20% headroom
	 * above the largest band.
	 */
	public final String consumptionSpeedNote(Canvas canvas)
	{
		String[] labels = TripUtils.BAND_LABELS;
		double[] values = series.speedConsumption;
		double maximum = 10;
		if (values != null)
			for (double value : values)
				if (!Double.isNaN(value)) maximum = Math.max(maximum, value);
		maximum *= 1.2;
		drawGrid(canvas, 3);
		float slotWidth = (plotRight - plotLeft) / 5;
		int currentBand = 0;
		double currentSpeed = series.speeds[series.count - 1];
		while (currentBand < 4 && currentSpeed >= TripUtils.SPEED_BANDS[currentBand]) currentBand++;
		int cheapest = -1;
		for (int i = 0; i < 5; i++)
		{
			float x = plotLeft + (i + 0.5f) * slotWidth;
			double value = values == null ? Double.NaN : values[i];
			// A band with no value gets a 2 dp stub and no number above it; when speedConsumption
			// is null, every band does.
			float top = Double.isNaN(value) ? plotBottom - 2 * density : valueToY(value, 0, maximum);
			fillPaint.setColor(Double.isNaN(value) ? ViewFactory.whiteWithAlpha(24) : i == currentBand && recording ? ViewFactory.primaryColor : ViewFactory.borderColor);
			canvas.drawRoundRect(x - slotWidth * 0.3f, top, x + slotWidth * 0.3f, plotBottom, 6 * density, 6 * density, fillPaint);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setColor(ViewFactory.textSecondary);
			String valueLabel = Double.isNaN(value) ? null : AppUtils.formatDouble(value, "%.0f");
			if (valueLabel != null) canvas.drawText(valueLabel, x, top - 6 * density, labelPaint);
			labelPaint.setColor(ViewFactory.dividerColor);
			canvas.drawText(labels[i], x, plotBottom + 4 * density + labelPaint.getTextSize(), labelPaint);
			double minutes = series.speedCounts[i];
			// Minutes under half a minute are left out, so a band that was only passed through
			// shows no time.
			if (minutes >= 0.5)
				canvas.drawText(Strings.format("%s min", AppUtils.formatDouble(minutes, "%.0f")), x, plotBottom + 8 * density + labelPaint.getTextSize() * 2, labelPaint);
			labelPaint.setTextAlign(Paint.Align.LEFT);
			// Tracks the band with the lowest value, which becomes the most economical speed in
			// the note.
			if (!Double.isNaN(value) && (cheapest < 0 || value < values[cheapest])) cheapest = i;
		}
		labelPaint.setColor(ViewFactory.dividerColor);
		canvas.drawText("kWh/100km", 14 * density, plotTop - 8 * density, labelPaint);
		return cheapest < 0 ? Strings.localize("Not enough distance in any speed band") : Strings.format("Most economical at %s km/h", Strings.wrapLtr(labels[cheapest]));
	}

	private String distanceFuelNote(Canvas canvas, float width, float legendY, float padding)
	{
		double distance = series.distance();
		// First and last indices with a positive battery reading; the projection starts from the
		// last one.
		int firstBattery = -1, lastBattery = -1;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(series.batteryLevels[i]) || series.batteryLevels[i] <= 0) continue;
			if (firstBattery < 0) firstBattery = i;
			lastBattery = i;
		}
		// The road ahead is shown only while recording and when exactly one profile with two or more points is known.
		TrackBuffer profile = null;
		if (recording)
		{
			TrackState plan = AppState.activeSession;
			if (plan != null && plan.profiles.size() == 1)
			{
				profile = plan.profiles.get(0);
				if (profile.pointCount < 2) profile = null;
			}
		}
		String[] names = profile != null ? new String[]{Strings.localize("Battery"), Strings.localize("On this road"), Strings.localize("Trip average")} : new String[]{Strings.localize("Battery"), Strings.localize("Estimate")};
		int[] colors = profile != null ? new int[]{ViewFactory.primaryColor, ViewFactory.accentColor, ViewFactory.textSecondary} : new int[]{ViewFactory.primaryColor, ViewFactory.textSecondary};
		drawLegend(canvas, width, legendY, names, colors);
		// minKm and maxKm are rewritten on every call before any kmToX use here, so values from an
		// earlier draw do not carry over.
		minKm = 0;
		if (firstBattery < 0 || distance < 0.5)
		{
			drawDistanceAxis(canvas, maxKm = Math.max(1, distance));
			return Strings.localize("Shown after the first kilometre");
		}
		// The current position and charge are taken from the last valid battery reading, which can
		// lie before the latest sample.
		double battery = series.batteryLevels[lastBattery];
		double currentKm = series.distances[lastBattery];
		double currentAltitude = Double.NaN;
		// The car's figure is passed in only while recording; a finished trip is estimated from
		// its own data.
		TripEstimate estimate = TripEstimate.estimate(series, battery, recording ? carEstimate : Double.NaN, series.summary);
		ArrayList<Double> estimates = estimate.estimates;
		// Share of the remaining charge that lies above the 10% reserve.
		double usable = battery > 10 ? (battery - 10) / battery : 0;
		boolean useEstimates = !estimates.isEmpty() && usable > 0;
		double toReserve, lowRange, highRange;
		if (useEstimates)
		{
			toReserve = estimate.median * usable;
			// With a single estimate there is no spread, so no fan is drawn and the note gives no
			// range.
			if (estimates.size() > 1)
			{
				lowRange = estimate.minimum * usable;
				highRange = estimate.maximum * usable;
			}
			else
			{
				lowRange = Double.NaN;
				highRange = Double.NaN;
			}
		}
		else
		{
			// Fallback when there are no estimates: a straight-line rate from this trip. Example:
			// 80% to 70% over 50 km is 0.2% per km, so at 70% there are 60 / 0.2 = 300 km to go; a
			// rate of 0.01% per km or less gives NaN.
			double used = series.batteryLevels[firstBattery] - battery;
			double perKm = used / Math.max(0.5, series.distances[lastBattery] - series.distances[firstBattery]);
			toReserve = perKm > 0.01 ? Math.max(0, (battery - 10) / perKm) : Double.NaN;
			lowRange = Double.NaN;
			highRange = Double.NaN;
		}
		// Shifts the road profile's predicted levels so that its first point matches the current
		// charge; for example, a profile starting at 75% with the battery now at 72% gives an
		// offset of −3.
		double batteryOffset = profile == null ? 0 : battery - profile.batteryLevels[0];
		double ahead;
		if (profile != null)
		{
			// The lookahead covers the whole road, cut to 15% past its reserve point plus 10 km.
			ahead = profile.distances[profile.pointCount - 1];
			if (!Double.isNaN(profile.reserveDistance))
				ahead = Math.min(ahead, profile.reserveDistance * 1.15 + 10);
		}
		else
		{
			// Without a road, the lookahead reaches to the optimistic end of the range, capped at
			// five times the distance so far plus 50 km; with no range at all it is half the
			// distance so far.
			double reach = Double.isNaN(highRange) ? toReserve : highRange;
			ahead = Double.isNaN(reach) ? distance * 0.5 : Math.min(reach, distance * 5 + 50);
		}
		maxKm = Math.max(distance, currentKm + ahead);
		// With a road and a long trip, the axis starts ahead km before now, so the past and the
		// road ahead get about the same width.
		if (profile != null && currentKm > ahead) minKm = currentKm - ahead;
		// The battery scale is rounded up to a multiple of 10 plus 5, and capped at 100; for
		// example, a maximum of 83% gives 95.
		double batteryMax = Math.min(100, Math.ceil(maxOf(series.batteryLevels) / 10) * 10 + 5);
		canvas.save();
		// Everything until restore is clipped to the plot, with 30 dp above it for the now label
		// and stop labels, so projections past maxKm or below 0% are cut off.
		canvas.clipRect(plotLeft, plotTop - 30 * density, plotRight, plotBottom + 1 * density);
		// The current altitude is the latest non-NaN altitude of the trip.
		for (int i = series.count - 1; i >= 0 && Double.isNaN(currentAltitude); i--)
			currentAltitude = series.altitudes[i];
		// Aligns the road's elevations to the current altitude, just as batteryOffset aligns its
		// charge.
		double elevationOffset = profile != null && !Double.isNaN(currentAltitude) ? currentAltitude - profile.elevations[0] : 0;
		double lowAltitude = Double.MAX_VALUE, highAltitude = -Double.MAX_VALUE;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(series.altitudes[i])) continue;
			lowAltitude = Math.min(lowAltitude, series.altitudes[i]);
			highAltitude = Math.max(highAltitude, series.altitudes[i]);
		}
		if (profile != null)
			for (int i = 0; i < profile.pointCount && !(profile.distances[i] + currentKm > maxKm); i++)
			{
				lowAltitude = Math.min(lowAltitude, profile.elevations[i] + elevationOffset);
				highAltitude = Math.max(highAltitude, profile.elevations[i] + elevationOffset);
			}
		// Elevation of the trip and of the road ahead, in the lower half of the plot.
		if (lowAltitude != Double.MAX_VALUE)
		{
			// Pads the elevation range to at least 150 m, so small undulations are not drawn as
			// steep hills.
			if (highAltitude - lowAltitude < 150)
			{
				double middle = (highAltitude + lowAltitude) / 2;
				highAltitude = middle + 75;
				lowAltitude = middle - 75;
			}
			// Elevation uses only the lower half of the plot, so it stays under the battery lines.
			float elevationHeight = (plotBottom - plotTop) * 0.5f;
			path.reset();
			float lastX = plotLeft;
			boolean started = false;
			for (int i = 0; i < series.count; i++)
			{
				if (Double.isNaN(series.altitudes[i])) continue;
				float x = kmToX(series.distances[i]);
				float y = (float)(plotBottom - (series.altitudes[i] - lowAltitude) * elevationHeight / (highAltitude - lowAltitude));
				if (!started) { path.moveTo(x, plotBottom); started = true; }
				path.lineTo(x, y);
				lastX = x;
			}
			// Road points continue the same outline after the trip's points, so the trip and the
			// road ahead form one filled shape.
			if (profile != null)
				for (int i = 0; i < profile.pointCount; i++)
				{
					double km = profile.distances[i] + currentKm;
					if (km > maxKm) break;
					lastX = kmToX(km);
					float y = (float)(plotBottom - (profile.elevations[i] + elevationOffset - lowAltitude) * elevationHeight / (highAltitude - lowAltitude));
					if (!started) { path.moveTo(lastX, plotBottom); started = true; }
					path.lineTo(lastX, y);
				}
			if (started)
			{
				path.lineTo(lastX, plotBottom);
				path.close();
				fillPaint.setColor(ViewFactory.whiteWithAlpha(12));
				canvas.drawPath(path, fillPaint);
			}
		}
		drawGrid(canvas, 4);
		// The reserve line is fixed at 10% on the battery scale, and every range projection ends
		// on it.
		float reserveY = valueToY(10, 0, batteryMax);
		dashPaint.setColor(withAlpha(ViewFactory.alertColor, 153));
		path.reset();
		path.moveTo(plotLeft, reserveY);
		path.lineTo(plotRight, reserveY);
		canvas.drawPath(path, dashPaint);
		labelPaint.setColor(withAlpha(ViewFactory.textAccentColor, 204));
		labelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(Strings.format("reserve %s", Strings.wrapLtr("10%")), plotLeft + 4 * density, reserveY - 5 * density, labelPaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(ViewFactory.dividerColor);
		float nowX = kmToX(currentKm);
		float nowY = valueToY(battery, 0, batteryMax);
		// The fan is drawn fainter when a road profile is shown, since the road's own prediction
		// then takes precedence.
		int fanAlpha = profile != null ? 20 : 46;
		// A triangle from the current point to the low and high reach on the reserve line, drawn
		// only when the two differ by at least 1 km.
		if (!Double.isNaN(lowRange) && highRange - lowRange >= 1)
		{
			path.reset();
			path.moveTo(nowX, nowY);
			path.lineTo(kmToX(Math.min(maxKm, currentKm + lowRange)), reserveY);
			path.lineTo(kmToX(Math.min(maxKm, currentKm + highRange)), reserveY);
			path.close();
			fillPaint.setColor(withAlpha(ViewFactory.primaryColor, fanAlpha));
			canvas.drawPath(path, fillPaint);
		}
		path.reset();
		// firstBattery is at least 0 at this point, so the outline has at least one point before
		// it is closed at the current x.
		boolean batteryStarted = false;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(series.batteryLevels[i]) || series.batteryLevels[i] <= 0) continue;
			float x = kmToX(series.distances[i]);
			float y = valueToY(series.batteryLevels[i], 0, batteryMax);
			if (!batteryStarted) { path.moveTo(x, plotBottom); batteryStarted = true; }
			path.lineTo(x, y);
		}
		path.lineTo(nowX, plotBottom);
		path.close();
		fillPaint.setColor(withAlpha(ViewFactory.primaryColor, 28));
		canvas.drawPath(path, fillPaint);
		drawSeriesLine(canvas, series.distances, series.batteryLevels, 0, batteryMax, ViewFactory.primaryColor, 2.8f, true);
		// A dashed straight line from now down to where the median or pace-based range meets the
		// reserve.
		if (!Double.isNaN(toReserve))
		{
			dashPaint.setColor(profile != null ? withAlpha(ViewFactory.textSecondary, 136) : ViewFactory.textSecondary);
			path.reset();
			path.moveTo(nowX, nowY);
			path.lineTo(kmToX(Math.min(maxKm, currentKm + toReserve)), reserveY);
			canvas.drawPath(path, dashPaint);
		}
		if (useEstimates)
		{
			for (int i = 0; i < estimates.size(); i++)
			{
				// The car's own figure is found by matching its localized label, and it gets a
				// larger dot in the border colour.
				boolean fromCar = estimate.labels.get(i).equals(Strings.localize("Car's estimate"));
				float x = kmToX(Math.min(maxKm, estimates.get(i) * usable + currentKm));
				fillPaint.setColor(fromCar ? ViewFactory.borderColor : withAlpha(ViewFactory.textSecondary, profile != null ? 136 : 255));
				canvas.drawCircle(x, reserveY, (fromCar ? 4.5f : 3.2f) * density, fillPaint);
			}
		}
		else if (!Double.isNaN(carEstimate) && carEstimate > 0 && recording)
		{
			float x = kmToX(Math.min(maxKm, currentKm + carEstimate));
			fillPaint.setColor(ViewFactory.borderColor);
			canvas.drawCircle(x, reserveY, 4.5f * density, fillPaint);
		}
		if (profile != null)
		{
			// Predicted battery along the road: a wide faint pass, then a thin one; below 10% in the alert colour.
			float spacing = 6 * density;
			linePaint.setStrokeWidth(spacing);
			for (int pass = 0; pass < 2; pass++)
			{
				int i = 0;
				// Splits the road into runs that lie either above or below 10%; each run starts at
				// the last point of the previous run, so the colours join without gaps.
				while (i < profile.pointCount - 1 && currentKm + profile.distances[i] < maxKm)
				{
					boolean below = profile.batteryLevels[i] + batteryOffset < 10;
					path.reset();
					// Levels are clamped at −5%, so a deeply negative prediction stays just under
					// the bottom edge instead of leaving the plot.
					path.moveTo(kmToX(currentKm + profile.distances[i]), valueToY(Math.max(-5, profile.batteryLevels[i] + batteryOffset), 0, batteryMax));
					int next;
					for (next = i + 1; next < profile.pointCount; next++)
					{
						double km = Math.min(maxKm, currentKm + profile.distances[next]);
						path.lineTo(kmToX(km), valueToY(Math.max(-5, profile.batteryLevels[next] + batteryOffset), 0, batteryMax));
						// A run ends when the 10% side changes, at the axis end or at the last
						// point.
						if ((profile.batteryLevels[next] + batteryOffset < 10) != below || km >= maxKm || next == profile.pointCount - 1)
							break;
					}
					int color = below ? ViewFactory.alertColor : ViewFactory.accentColor;
					if (pass == 0) color = withAlpha(color, 48);
					linePaint.setColor(color);
					canvas.drawPath(path, linePaint);
					i = next;
				}
				linePaint.setStrokeWidth(2.6f * density);
			}
			if (!Double.isNaN(profile.reserveDistance))
			{
				double reserveKm = currentKm + profile.reserveDistance;
				// The reserve point on the road is marked only when it falls within the axis.
				if (reserveKm <= maxKm)
				{
					float x = kmToX(reserveKm);
					fillPaint.setColor(ViewFactory.alertColor);
					canvas.drawCircle(x, reserveY, 4.5f * density, fillPaint);
					fillPaint.setColor(ViewFactory.surfaceColor);
					canvas.drawCircle(x, reserveY, 2 * density, fillPaint);
				}
			}
			// Sorted on a copy, so the order of the profile's own stop list is left unchanged.
			ArrayList stops = new ArrayList<>(profile.stops);
			Collections.sort(stops, new StatComparator(0));
			// Horizontal spans already taken by labels; up to six stop labels that do not overlap them are drawn.
			ArrayList<float[]> taken = new ArrayList<>();
			float x0 = kmToX(currentKm);
			// The area around the now label and the reserve label is reserved first, so stop
			// labels cannot cover them.
			taken.add(new float[]{x0 - padding, padding + x0});
			String reserveLabel = Strings.format("reserve %s", Strings.wrapLtr("10%"));
			taken.add(new float[]{plotLeft, plotLeft + labelPaint.measureText(reserveLabel) + 8 * density});
			int labelCount = 0;
			for (int i = 0; i < stops.size(); i++)
			{
				TripSample2 stop = (TripSample2)stops.get(i);
				double stopKm = stop.distanceKm + currentKm;
				// Stops beyond the axis are skipped, and once six labels are placed no further
				// stops are drawn.
				if (stopKm > maxKm || labelCount >= 6) continue;
				double arrival = stop.arrivalPercent + batteryOffset;
				float x = kmToX(stopKm);
				float y = valueToY(Math.max(-5, arrival), 0, batteryMax);
				fillPaint.setColor(ViewFactory.surfaceColor);
				canvas.drawCircle(x, y, 3.6f * density, fillPaint);
				fillPaint.setColor(arrival < 10 ? ViewFactory.alertColor : ViewFactory.accentColor);
				canvas.drawCircle(x, y, 2.4f * density, fillPaint);
				String text = stop.label + " " + Strings.wrapLtr(AppUtils.formatDouble(arrival, "%.0f").concat("%"));
				float textWidth = labelPaint.measureText(text);
				// The label is centred on the stop but kept inside the plot horizontally.
				float left = Math.max(plotLeft, Math.min(plotRight - textWidth, x - textWidth / 2));
				boolean overlaps = false;
				for (float[] span : taken)
					if (left < spacing + span[1] && left + textWidth > span[0] - spacing)
					{
						overlaps = true;
						break;
					}
				if (overlaps) continue;
				taken.add(new float[]{left, textWidth + left});
				labelCount++;
				// Disabled stops are labelled in the dimmer divider colour.
				labelPaint.setColor(stop.enabled ? ViewFactory.textSecondary : ViewFactory.dividerColor);
				labelPaint.setTextAlign(Paint.Align.LEFT);
				// The label sits 9 dp above the dot but never higher than one text height below
				// plotTop.
				canvas.drawText(text, left, Math.max(plotTop + labelPaint.getTextSize(), y - 9 * density), labelPaint);
			}
			labelPaint.setColor(ViewFactory.dividerColor);
		}
		linePaint.setColor(ViewFactory.whiteWithAlpha(51));
		linePaint.setStrokeWidth(1 * density);
		canvas.drawLine(nowX, plotTop, nowX, plotBottom, linePaint);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(ViewFactory.dividerColor);
		canvas.drawText(Strings.localize("now"), nowX, plotTop - 6 * density, labelPaint);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		fillPaint.setColor(ViewFactory.surfaceColor);
		canvas.drawCircle(nowX, nowY, 5.5f * density, fillPaint);
		fillPaint.setColor(ViewFactory.primaryColor);
		canvas.drawCircle(nowX, nowY, 3.8f * density, fillPaint);
		// Ends the clip, so the value and distance labels can be drawn outside the plot.
		canvas.restore();
		drawRangeLabels(canvas, 0, batteryMax, "%.0f%%", ViewFactory.dividerColor, false);
		drawDistanceAxis(canvas, maxKm);
		if (profile != null)
		{
			if (!Double.isNaN(profile.reserveDistance))
			{
				// Last stop before the reserve point that is still reached above 10%.
				TripSample2 lastStop = null;
				for (Object item : profile.stops)
				{
					TripSample2 stop = (TripSample2)item;
					// Scans every stop in list order and keeps the last match, so the list is
					// taken to be ordered by distance along the road.
					if (stop.distanceKm < profile.reserveDistance && stop.arrivalPercent + batteryOffset >= 10)
						lastStop = stop;
				}
				String reserveKm = AppUtils.formatDouble(profile.reserveDistance, "%.0f");
				return lastStop != null ? Strings.format("On this road: 10%% in %1$s km, after %2$s (arrive %3$s)", reserveKm, lastStop.label, Strings.wrapLtr(AppUtils.formatDouble(lastStop.arrivalPercent + batteryOffset, "%.0f").concat("%"))) : Strings.format("On this road: 10%% in %s km", reserveKm);
			}
			// Without a reserve point the road stays above 10%, so the note gives the predicted
			// charge at its end.
			return Strings.format("On this road: %1$s left after %2$s km", Strings.wrapLtr(AppUtils.formatDouble(profile.batteryLevels[profile.pointCount - 1] + batteryOffset, "%.0f").concat("%")), AppUtils.formatDouble(profile.distances[profile.pointCount - 1], "%.0f"));
		}
		// No range could be worked out: the pace fallback found no drop, or the estimate gave no
		// median.
		if (Double.isNaN(toReserve))
			return Strings.localize("The battery has not dropped yet");
		if (useEstimates && !Double.isNaN(lowRange) && highRange - lowRange >= 1)
			return Strings.format("\u2248 %1$s km more to 10%% (between %2$s and %3$s)", AppUtils.formatDouble(toReserve, "%.0f"), AppUtils.formatDouble(lowRange, "%.0f"), AppUtils.formatDouble(highRange, "%.0f"));
		if (useEstimates)
			return Strings.format("\u2248 %s km more to 10%%", AppUtils.formatDouble(toReserve, "%.0f"));
		String note = Strings.format("At this pace \u2248 %s km more to 10%%", AppUtils.formatDouble(toReserve, "%.0f"));
		// On the pace fallback while recording, the car's figure is appended for comparison.
		return !Double.isNaN(carEstimate) && recording ? note + Strings.separator() + Strings.format("the car says %s km", AppUtils.formatDouble(carEstimate, "%.0f")) : note;
	}

	/**
	 * Power bars grow up from the zero line for energy out and down for energy back, with an
	 * altitude silhouette behind them.
	 */
	private String fuelPowerNote(Canvas canvas, float width, float legendY)
	{
		drawLegend(canvas, width, legendY, new String[]{Strings.localize("Out"), Strings.localize("Back")}, new int[]{ViewFactory.cautionColor, ViewFactory.neutralColor});
		// The scale covers at least −5 to 10 kW, is widened to the data and then gets 10%
		// headroom; for example, a peak of 60 kW gives a top of 66 kW.
		double positive = 10.0, negative = -5.0;
		for (double value : series.powerKw)
			if (!Double.isNaN(value)) { positive = Math.max(positive, value); negative = Math.min(negative, value); }
		positive *= 1.1;
		negative *= 1.1;
		if (series.hasAltitude)
		{
			double[] altitudeRange = paddedRange(series.altitudes, 0.2, 20);
			drawArea(canvas, series.altitudes, altitudeRange[0], altitudeRange[1], ViewFactory.whiteWithAlpha(14));
		}
		float zeroY = valueToY(0, negative, positive);
		canvas.drawLine(plotLeft, zeroY, plotRight, zeroY, gridPaint);
		// Each bar takes 80% of its sample's slot and is never thinner than 1.5 dp.
		float barWidth = Math.max(1.5f * density, (plotRight - plotLeft) / Math.max(1, series.count) * 0.8f);
		double maximumOut = 0, maximumBack = 0;
		for (int i = 0; i < series.count; i++)
		{
			if (Double.isNaN(series.powerKw[i])) continue;
			float x = timeToX(series.timestamps[i]);
			fillPaint.setColor(series.powerKw[i] >= 0 ? ViewFactory.cautionColor : ViewFactory.neutralColor);
			float y = valueToY(series.powerKw[i], negative, positive);
			canvas.drawRect(x - barWidth / 2, Math.min(y, zeroY), x + barWidth / 2, Math.max(y, zeroY), fillPaint);
			maximumOut = Math.max(maximumOut, series.powerKw[i]);
			maximumBack = Math.max(maximumBack, -series.powerKw[i]);
		}
		drawRangeLabels(canvas, negative, positive, "%.0f", ViewFactory.dividerColor, false);
		labelPaint.setColor(ViewFactory.dividerColor);
		canvas.drawText("kW", 14 * density, (plotTop + plotBottom) / 2, labelPaint);
		drawTimeAxis(canvas);
		// Without at least three valid energy rates, the maxima are not trusted and the note says
		// that there are no readings.
		return !series.hasEnergy ? Strings.localize("No energy readings for this trip") : Strings.format("Up to %1$s kW out \u00b7 up to %2$s kW back", AppUtils.formatDouble(maximumOut, "%.0f"), AppUtils.formatDouble(maximumBack, "%.0f"));
	}
}
