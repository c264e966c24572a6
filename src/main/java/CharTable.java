import java.io.IOException;
import java.io.InputStream;

/*
 * Contains the table of (UCS2-encoded) chars used in a given font file,
 * provides fast and compact character codes lookup; the char table contains
 * only 16 bit values.
 */
public final class CharTable {
    // Holds the table of records
    private short[] charCodes = null;
    private byte[] indexMap = null;

    /*
     * Ctor. Loads the char table from the given resource.
     */
    public CharTable(String charTableURL) throws IOException {
        // Scan the resource for chars
        loadTable(charTableURL);
    }

    /*
     * Performs actual loading; reads the UCS2 chars of the given resource and
     * creates a corresponding table in internal arrays.
     */
    private void loadTable(String charTableURL) throws IOException {
        InputStream is = this.getClass().getResourceAsStream(charTableURL);

        // Read the initial byte and if it is greater than 0 then a per-char
        // index mapping must be read for the table
        boolean validCharIndex = (is.read() > 0);

        // Read the table size
        int mapSize = is.read();

        // Create internal arrays
        charCodes = new short[mapSize];
        // The table size comes from one unsigned byte, so it holds 0 to 255 entries.
        indexMap = new byte[mapSize];

        // Initially assume a one-to-one mapping between chars and indexes
        for (int i = 0; i < indexMap.length; i++) {
            indexMap[i] = (byte) i;
        }

        // First read a list of chars...
        for (int i = 0; i < mapSize; i++) {
            // Char codes are stored with the low byte first, the reverse of
            // StreamReader.readShort: bytes 0x41 0x00 give 0x0041.
            charCodes[i] = (short) (is.read() + 256 * is.read());
            // ...then parse the index-to-char map
            if (validCharIndex) {
                // When present, each map byte follows its own char code in the stream.
                indexMap[i] = (byte) is.read();
            }
        }

        is.close();
    }

    /*
     * Returns the index for a given char. This method is useful to create a
     * char-oriented view of any UCS2-encoded text. If a char is missing from
     * the table the return value is zero so that callers will always receive a
     * valid index and a char in return.
     */
    public final byte indexOf(char ucs2Char) {
        // Chars from 0x8000 upward become negative shorts, so charCodes must be sorted by signed
        // value for the search to find them.
        short charValue = (short) ucs2Char;

        // Binary search

        // Current, first and last range indexes
        int lastIdx = charCodes.length - 1;
        // A missing char and the char stored at index 0 both return 0, so callers cannot tell them
        // apart.
        int firstIdx = 0;
        int currIdx = 0;

        while (firstIdx <= lastIdx) {
            currIdx = (firstIdx + lastIdx) / 2;
            // First check the lower part of the range, then the upper items
            if (charValue < charCodes[currIdx]) {
                lastIdx = currIdx - 1;
            } else if (charValue > charCodes[currIdx]) {
                firstIdx = currIdx + 1;
            } else { // Ok, found the char; return its index
                // Indexes 128 to 255 come back as negative bytes. Callers must mask with 0xff, as
                // charAt and mapValue do.
                return (byte) currIdx;
            }
        }

        // If we are here the char wasn't found and the result is zero
        return 0;
    }

    /*
     * Returns a char by index. This method is the opposite of the indexOf()
     * method.
     */
    public final char charAt(byte charIndex) {
        // Check that the index is valid
        if ((charIndex & 0xff) >= charCodes.length) {
            // An out-of-range index yields char 0 rather than an exception.
            return 0;
        }
        // The mask undoes the sign, so byte -1 reads entry 255.
        return (char) charCodes[charIndex & 0xff];
    }

    /*
     * Returns the index map for the char at the given index in the font file.
     * Note that indexes are zero-based, i.e. the first char is at index 0, the
     * second is at index 1 and so on.
     */
    public final byte mapValue(byte charIndex) {
        // Check that the index is valid
        if ((charIndex & 0xff) >= indexMap.length) {
            // An out-of-range index maps to 0.
            return 0;
        }
        return indexMap[charIndex & 0xff];
    }
}
