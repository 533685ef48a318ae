package unnamed;

/**
 * A byte array together with two int values.
 */
public final class DataBlock {
    /**
     * No relation among data, offset and count is enforced here.
     */
    public byte[] data;
    public int offset;
    public int count;
}
