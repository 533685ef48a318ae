package unnamed;

import java.util.Arrays;

/**
 * Three result slots. RouteFinder.expand fills the per-node labels (times, costs, distances); the
 * reach check (TripExport.computeReachEstimate) fills three binned series (usual, driven, learned).
 */
public final class LabelSet {
    /**
     * Per node: arrival time in seconds (double[], NaN = not settled), energy (float[]) and metres
     * (float[]) of the fastest path.
     */
    public Object times, costs, distances;
    /**
     * Consumption errors per distance bin at the roads' usual speeds, at the driven speeds, and
     * with the model learned on the trip so far (BinnedChartData each).
     */
    public Object usual, driven, learned;

    public LabelSet(int nodeCount) {
        final double[] arrival = new double[nodeCount];
        Arrays.fill(arrival, Double.NaN);
        times = arrival;
        costs = new float[nodeCount];
        distances = new float[nodeCount];
    }

    public LabelSet() {
        usual = new BinnedChartData();
        driven = new BinnedChartData();
        learned = new BinnedChartData();
    }
}
