/*
 * Holds a value and a sample queue; both times start at the same large negative value.
 */
package unnamed;

import java.util.ArrayDeque;

public final class SampleBuffer {
    public double value;
    public final ArrayDeque samples = new ArrayDeque<>();
    public long firstTime = -4611686018427387904L, lastTime = -4611686018427387904L;
}
