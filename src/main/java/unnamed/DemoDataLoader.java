/*
 * Runs on a worker and changes the demo records in TripDatabase, then notifies the activity. It
 * first optionally deletes ids demo-1 to demo-10 and demo-charge-1 and demo-charge-2. It then
 * optionally builds trips from the TripUtils.TABLE1 rows plus three rows derived from
 * TripUtils.TABLE2, and writes each trip's summary, point track and event markers. Finally it
 * saves two charge sessions with per-minute points. Every timestamp is measured back from the
 * current time, so the demo data always looks recent.
 */
package unnamed;

import com.torbemex.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

// Deletes the demo trips and charge sessions and/or writes freshly generated ones.
public final class DemoDataLoader implements Runnable {
    public final boolean removeDemoData;
    public final boolean addDemoTrips;
    public final MainActivity activity;

    public DemoDataLoader(MainActivity activity, boolean removeDemoData, boolean addDemoTrips) {
        this.removeDemoData = removeDemoData;
        this.addDemoTrips = addDemoTrips;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.removeDemoData) {
            TripDatabase chargeDb = TripDatabase.getInstance(this.activity);
            // Deletes a fixed range of demo-1 to demo-10, independent of how many trips the add
            // branch creates.
            for (int n = 1; n <= 10; n++) {
                chargeDb.deleteTrip("demo-" + n);
            }
            for (int n = 1; n <= 2; n++) {
                chargeDb.deleteCharge("demo-charge-" + n);
            }
        }
        if (this.addDemoTrips) {
            TripDatabase tripDb = TripDatabase.getInstance(this.activity);
            long demoNow = System.currentTimeMillis();
            double[][] demoSummaries = TripUtils.TABLE1;
            ArrayList<double[]> summaries = new ArrayList<>(Arrays.asList(demoSummaries));
            double[][] charges = TripUtils.TABLE2;
            // Only the first three TABLE2 rows are used. Each is a days-back, hour and minute
            // stamp followed by summary columns, and it is turned into a TABLE1-shaped row
            // appended after the table.
            for (int idx = 0; idx < 3; idx++) {
                double[] row2 = charges[idx];
                Calendar chargeCal = Calendar.getInstance();
                chargeCal.setTimeInMillis(demoNow);
                // The calendar fields 5, 11, 12, 13 and 14 are DATE, HOUR_OF_DAY, MINUTE, SECOND
                // and MILLISECOND. For example, row values 2, 8 and 30 give two days ago at
                // 08:30:00.000.
                chargeCal.add(5, -(int) row2[0]);
                chargeCal.set(11, (int) row2[1]);
                chargeCal.set(12, (int) row2[2]);
                chargeCal.set(13, 0);
                chargeCal.set(14, 0);
                double[] summary = new double[demoSummaries[0].length];
                summary[0] = row2[3];
                summary[1] = row2[4];
                // Column 2 of a summary row means hours before now, so the calendar time is
                // converted back into that unit.
                summary[2] = ((double) (demoNow - chargeCal.getTimeInMillis())) / 3600000.0d;
                // The remaining TABLE2 columns from index 5 on fill summary columns 3 and up,
                // which keeps both row sources in the same layout.
                System.arraycopy(row2, 5, summary, 3, summary.length - 3);
                summaries.add(summary);
            }
            for (int demoIdx = 0; demoIdx < summaries.size(); demoIdx++) {
                double[] demo = summaries.get(demoIdx);
                TripStats stats = new TripStats();
                int tripNumber = demoIdx + 1;
                stats.id = "demo-" + tripNumber;
                stats.note = "demo";
                // Summary columns used below are: 0 distance km, 1 driving minutes, 2 hours ago, 3
                // top speed, 4 start level, 5 end level, 6 energy, 7 and 8 hard accel and brake
                // counts, and 11 level gained mid-trip.
                stats.startMillis = demoNow - ((long) (demo[2] * 3600000.0d));
                // Only the sixth trip (demo-6) gets a 95-minute stop after driving, during which
                // 1.3 extra energy is used. lastMillis and endMillis therefore extend past
                // tripEnd.
                double intermediateStop = demoIdx == 5 ? 95.0d : 0.0d;
                double stopEnergy = demoIdx == 5 ? 1.3d : 0.0d;
                double tripMinutes = demo[1];
                long tripEnd = stats.startMillis + ((long) (tripMinutes * 60000.0d));
                stats.lastMillis = ((long) (intermediateStop * 60000.0d)) + tripEnd;
                stats.endMillis = stats.lastMillis;
                stats.finished = true;
                stats.distanceKm = demo[0];
                double tripSeconds = tripMinutes * 60.0d;
                // Driving time is split 85% moving and 15% idle, and any stop time is added to
                // idle.
                stats.movingSeconds = tripSeconds * 0.85d;
                stats.idleSeconds = (tripSeconds * 0.15d) + (intermediateStop * 60.0d);
                stats.maxSpeed = demo[3];
                stats.startSoc = demo[4];
                stats.endSoc = demo[5];
                stats.startEnergy = 4000.0d;
                stats.endEnergy = 4000.0d + demo[6] + stopEnergy;
                stats.energyCap = demo[6];
                stats.durationCapSeconds = tripSeconds;
                stats.startOdometer = 12000.0d;
                stats.endOdometer = Math.round(stats.distanceKm) + 12000L;
                stats.startDisplayPercent = demo[4] * 3.4d;
                // The display percent drops by the distance times 1.3, rounded. For example, 30 km
                // lowers it by 39.
                stats.endDisplayPercent = stats.startDisplayPercent - Math.round(demo[0] * 1.3d);
                stats.startRegen = 500.0d;
                stats.endRegen = 500.0d + (demo[6] * 0.16d);
                double baseTemp = (new double[]{18.0d, 21.0d, 4.0d, -3.0d, 12.0d, 24.0d, 9.0d, 15.0d})[demoIdx % 8];
                // Every third trip (index divisible by 3) gets a wider temperature spread, from -4
                // to +3 around the base, instead of -1 to +1.
                stats.firstTemperature = baseTemp - (demoIdx % 3 == 0 ? 4 : 1);
                stats.averageTemperature = baseTemp;
                stats.lastTemperature = baseTemp + (demoIdx % 3 == 0 ? 3 : 1);
                stats.temperatureWeight = demo[1] * 60.0d;
                stats.hardAccelCount = (int) demo[7];
                stats.hardBrakeCount = (int) demo[8];
                stats.startLat = 35.7d;
                stats.startLon = 51.4d;
                // The old trip with this id is deleted before saving, so rerunning the loader
                // replaces trips rather than duplicating them.
                tripDb.deleteTrip(stats.id);
                tripDb.saveTrip(stats);
                ArrayList<double[]> tripSamples = new ArrayList<>();
                // Gives one sample per 10 seconds of driving, with a floor of 100 samples. For
                // example, 40 minutes gives 241 samples.
                int samples = Math.max(100, ((int) (demo[1] * 6.0d)) + 1);
                long interval = (tripEnd - stats.startMillis) / (samples - 1);
                double[] envelope = new double[samples];
                for (int sampleIdx = 0; sampleIdx < samples; sampleIdx++) {
                    double x = ((double) sampleIdx) / ((double) (samples - 1));
                    // The sine term stays within 0.24 to 1.0. It is multiplied by a ramp that is 0
                    // at both ends and reaches 1 between x = 0.125 and x = 0.875, so the speed
                    // starts and ends at zero.
                    envelope[sampleIdx] = Math.max(0.0d, ((Math.sin((x * 9.0d) + ((double) demoIdx)) * 0.38d) + 0.62d) * Math.min(1.0d, Math.min(x, 1.0d - x) * 8.0d));
                }
                double lowPower = 0.05d;
                double highPower = 30.0d;
                // The target is average speed divided by top speed. For example, 30 km in 40
                // minutes is 45 km/h, and with a top speed of 90 the target is 0.5. Envelope
                // values are at most 1, so raising the exponent lowers the mean.
                double avgWeight = (demo[0] / (demo[1] / 60.0d)) / demo[3];
                // Bisect the exponent so the mean of the shaped envelope matches the average ratio.
                for (int search = 0; search < 50; search++) {
                    double middle = (lowPower + highPower) / 2.0d;
                    double sum = 0.0d;
                    for (int idx = 0; idx < samples; idx++) {
                        sum += Math.pow(envelope[idx], middle) / ((double) samples);
                    }
                    // A mean above the target means the exponent is still too small. Fifty
                    // halvings shrink the 0.05 to 30 bracket to about 3e-14.
                    if (sum > avgWeight) {
                        lowPower = middle;
                    } else {
                        highPower = middle;
                    }
                }
                double[] speeds = new double[samples];
                double loadUnits = 0.0d;
                for (int idx = 0; idx < samples; idx++) {
                    speeds[idx] = demo[3] * Math.pow(envelope[idx], (lowPower + highPower) / 2.0d);
                    // loadUnits totals each sample's load weight, 0.02 plus (speed/100)^1.4. The
                    // loop below divides by it to spread the trip energy in proportion to that
                    // weight.
                    loadUnits += Math.pow(speeds[idx] / 100.0d, 1.4d) + 0.02d;
                }
                double batteryEnergy = stats.startEnergy;
                double regenEnergyRemaining = demo[6] * 0.16d;
                double regenSpeedWeight = 0.0d;
                for (int idx = 1; idx < samples; idx++) {
                    // Regeneration is weighted by each drop in squared speed, which is kinetic
                    // energy lost. If the speed never falls, the regen budget is cleared, which
                    // also avoids dividing by zero.
                    regenSpeedWeight += Math.max(0.0d, (speeds[idx - 1] * speeds[idx - 1]) - (speeds[idx] * speeds[idx]));
                }
                if (regenSpeedWeight <= 0.0d) {
                    regenEnergyRemaining = 0.0d;
                }
                double reserveBank = stats.startRegen;
                // The net level change is start minus end plus the mid-trip gain. Half of it is
                // consumed on each side of the gain window.
                double finalLevel = demo[4] - demo[5] + demo[11];
                for (int idx = 0; idx < samples; idx++) {
                    double x2 = ((double) idx) / ((double) (samples - 1));
                    double latitude = (0.03d * x2) + ((Math.sin((x2 * 3.0d) + demoIdx) * 0.04d * x2) + 35.7d);
                    double longitude = (Math.cos((5.0d * x2) + demoIdx) * 0.015d) + ((0.06d * x2) + 51.4d);
                    if (idx > 0) {
                        double regenDelta = 0.0d;
                        if (regenEnergyRemaining > 0.0d) {
                            regenDelta = (regenEnergyRemaining * Math.max(0.0d, (speeds[idx - 1] * speeds[idx - 1]) - (speeds[idx] * speeds[idx]))) / regenSpeedWeight;
                        }
                        // Each step draws its load-weighted share of energy plus regen, and
                        // subtracts the regen it recovers. That same regenDelta goes into
                        // reserveBank, so the reserve ends near startRegen plus 16% of the energy,
                        // matching endRegen.
                        batteryEnergy += (((demo[6] + regenEnergyRemaining) * (0.02d + Math.pow(speeds[idx] / 100.0d, 1.4d))) / loadUnits) - regenDelta;
                        reserveBank += regenDelta;
                    }
                    double speed = speeds[idx];
                    double soc;
                    // With a mid-trip gain, the level falls over the first 45%, rises by demo[11]
                    // between 45% and 60%, then falls again until the end. For example, start 80,
                    // end 50 and gain 20 give 55, then 75, then 50.
                    if (demo[11] > 0.0d) {
                        double target = demo[4];
                        double halfDrop = 0.5d * finalLevel;
                        double dipped = target - Math.min(x2, 0.45d) * halfDrop / 0.45d;
                        soc = Math.max(0.0d, Math.min(1.0d, (x2 - 0.45d) / 0.15d)) * demo[11] + dipped
                                - Math.max(0.0d, x2 - 0.6d) * halfDrop / 0.4d;
                    } else {
                        double target = demo[4];
                        soc = (demo[5] - target) * x2 + target;
                    }
                    double altitude = 10.0d + (40.0d * Math.sin((x2 * 4.0d) + demoIdx)) + (idx % 3);
                    // Row layout: time, latitude, longitude, altitude, speed twice, 90, rounded
                    // level, then battery and reserve to 3 decimals.
                    tripSamples.add(new double[]{(idx * interval) + stats.startMillis, latitude, longitude, altitude, speed, speed, 90.0d, Math.round(soc), Math.round(batteryEnergy * 1000.0d) / 1000.0d, Math.round(reserveBank * 1000.0d) / 1000.0d});
                }
                // Stop rows are added every 5 minutes after tripEnd and keep the last position
                // with zero speed. Battery energy rises linearly to the extra 1.3 at 95 minutes.
                if (intermediateStop > 0.0d) {
                    double[] last = tripSamples.get(tripSamples.size() - 1);
                    for (int idx = 5; ((double) idx) <= intermediateStop; idx += 5) {
                        tripSamples.add(new double[]{(((long) idx) * 60000) + tripEnd, last[1], last[2], last[3], 0.0d, 0.0d, 90.0d, last[7], Math.round((last[8] + ((((double) idx) * stopEnergy) / intermediateStop)) * 1000.0d) / 1000.0d, last[9]});
                    }
                }
                tripDb.saveTripPoints(stats.id, tripSamples);
                ArrayList<double[]> markers = new ArrayList<>();
                for (int idx = 0; idx < ((int) demo[7]); idx++) {
                    // Hard-acceleration markers are spread evenly from sample 15 onward, and
                    // braking markers from sample 25. The 100-sample floor keeps every index
                    // inside the track. A row holds time, type (0 or 1), latitude, longitude and g
                    // value.
                    double[] anchor = tripSamples.get(15 + (((samples - 30) * idx) / Math.max(1, (int) demo[7])));
                    markers.add(new double[]{anchor[0], 0.0d, anchor[1], anchor[2], 3.1d});
                }
                for (int idx = 0; idx < ((int) demo[8]); idx++) {
                    double[] anchor = tripSamples.get(25 + (((samples - 40) * idx) / Math.max(1, (int) demo[8])));
                    markers.add(new double[]{anchor[0], 1.0d, anchor[1], anchor[2], -3.6d});
                }
                tripDb.saveTripEvents(stats.id, markers);
            }
            TripDatabase chargeDb = TripDatabase.getInstance(this.activity);
            long chargeNow = System.currentTimeMillis();
            // Each spec holds hours back, minutes, low level, high level, charger type, energy (kWh)
            // and top power (kW). Type 2 uses NaN for the last two.
            double[][] chargeSessions = {new double[]{30.0d, 140.0d, 38.0d, 82.0d, 2.0d, Double.NaN, Double.NaN}, new double[]{8.0d, 36.0d, 20.0d, 80.0d, 3.0d, 19.2d, 86.0d}};
            for (int sessionIdx = 0; sessionIdx < 2; sessionIdx++) {
                double[] sessionSpec = chargeSessions[sessionIdx];
                ChargeSession session = new ChargeSession();
                int chargeNumber = sessionIdx + 1;
                session.id = "demo-charge-" + chargeNumber;
                session.startTime = chargeNow - ((long) (sessionSpec[0] * 3600000.0d));
                session.endTime = session.startTime + ((long) (sessionSpec[1] * 60000.0d));
                session.lastUpdateTime = session.endTime;
                session.ended = true;
                session.startSoc = sessionSpec[2];
                session.endSoc = sessionSpec[3];
                session.chargerType = (int) sessionSpec[4];
                session.energyKwh = sessionSpec[5];
                session.maxPowerKw = sessionSpec[6];
                session.lat = 51.51d;
                session.lon = -0.1d;
                session.partial = sessionIdx == 0;
                chargeDb.deleteCharge(session.id);
                chargeDb.saveCharge(session);
                ArrayList<double[]> chargeRows = new ArrayList<>();
                int minutes = (int) sessionSpec[1];
                // Writes one row per minute, including both endpoints, so a session has minutes +
                // 1 rows.
                for (int segment = 0; segment <= minutes; segment++) {
                    double progress = ((double) segment) / ((double) minutes);
                    double fullEnergy;
                    if (sessionSpec[4] == 3.0d) {
                        // Type 3 delivers 85% of the level gain in the first 60% of the time and
                        // the rest more slowly. For example, 20 to 80 reaches 71 at progress 0.6.
                        fullEnergy = progress < 0.6d ? (progress * 0.85d) / 0.6d : (((progress - 0.6d) * 0.15d) / 0.4d) + 0.85d;
                    } else {
                        fullEnergy = progress;
                    }
                    long timestamp = (segment * 60000L) + session.startTime;
                    // Type 3 power holds at 86 kW until 55% progress, then falls by 40 per unit of
                    // progress, ending at 68. Other types store NaN power.
                    double[] rowValues = {timestamp, Math.round(((sessionSpec[3] - sessionSpec[2]) * fullEnergy) + sessionSpec[2]), sessionSpec[4] == 3.0d ? 86.0d - (Math.max(0.0d, progress - 0.55d) * 40.0d) : Double.NaN};
                    chargeRows.add(rowValues);
                }
                chargeDb.saveChargePoints(session.id, chargeRows);
            }
        }
        // The WorkerTask is posted only after all deletes and writes have finished.
        this.activity.handler.post(new WorkerTask(this, 3));
    }
}
