/*
 * Callback that receives a double tagged by an int selector.
 */
package unnamed;

public interface ValueListener {
    void onValue(int which, double value);
}
