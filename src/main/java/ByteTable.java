import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Simple lookup table mapping byte keys to byte arrays

public final class ByteTable {
    // Data

    // Number of records
    private int count = 0;

    // Keys
    private byte[] keys = null;

    // Values
    private byte[][] values = null;

    /**
     * The record count is a signed byte, so at most 127 records can be represented. A header byte
     * above 127 gives a negative count.
     */
    public ByteTable(InputStream is) throws IOException {
        // Read number of records
        count = StreamReader.readByte(is);
        // Found an empty table?
        if (count == 0)
            return;

        // Create storage for values
        keys = new byte[count];
        values = new byte[count][];

        // Skip one header byte
        StreamReader.readByte(is);

        // Read values
        for (int i = 0; i < count; i++) {
            keys[i] = StreamReader.readByte(is);
            // Each value length is also a signed byte, so a value holds at most 127 bytes.
            values[i] = new byte[StreamReader.readByte(is)];
            new DataInputStream(is).readFully(values[i]);
        }
    }

    // Utility methods

    public final byte[] lookup(byte key) {
        // This returns null both for an empty table and for a key that is absent.
        if (keys == null) {
            return null;
        }

        // This is a linear scan. If a key appears twice, the first record wins.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }

        return null;
    }
}
