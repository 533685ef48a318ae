package unnamed;

/**
 * Receives one short, user-visible result message, such as the reply to a helper command.
 */
public interface MessageSink {
    void onResult(String message);
}
