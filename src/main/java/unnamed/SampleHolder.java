/*
 * Holds one Sample, and being volatile, a newly stored reference is visible across threads.
 */
package unnamed;

public final class SampleHolder {
    public volatile Sample sample;
}
