/*
 * A MessageSink whose onResult drops every message it is given.
 */
package unnamed;

public final class NoOpMessageSink implements MessageSink {
    @Override
    public final void onResult(String message) {
    }
}
