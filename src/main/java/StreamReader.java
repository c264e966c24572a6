import java.io.IOException;
import java.io.InputStream;

/*
 * StreamReader contains helper methods to read various primitive values from an
 * open input stream.
 */
public final class StreamReader {
    // Static methods

    /*
     * Reads a signed byte from the given open stream.
     */
    public static byte readByte(InputStream is) throws IOException {
        // At end of stream read() returns -1, and that becomes byte -1, which cannot be told apart
        // from a stored 0xFF.
        return (byte) is.read();
    }

    /*
     * Reads unsigned byte from the given open stream.
     */
    private static int readUnsignedByte(InputStream is) throws IOException {
        return is.read();
    }

    /*
     * Reads a big-endian short from the given open stream.
     */
    public static short readShort(InputStream is) throws IOException {
        int highValue = readUnsignedByte(is);
        // The high byte comes first, so bytes 0x12 0x34 give 0x1234. End of stream is not detected
        // here.
        return (short) ((highValue << 8) + readUnsignedByte(is));
    }
}
