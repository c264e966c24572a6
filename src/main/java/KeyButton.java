import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * One dictionary. Its text is a run of entries, each ended by -2, with -1 after the last; it is
 * cut into blocks of the same size, and two blocks at a time are held in text, a ring of
 * GameConfig.ringSize bytes, one block in each half.
 *
 * The dictionary file holds: the base of the cross-reference digits (byte), the block size
 * (short), the offset of the blocks' text in the file (short), the code table (ByteTable), the number of entries (short) and each entry's head (a
 * length byte and the codes), the number of blocks (short) and, for each block, the number and the
 * offset of the first entry that starts in it (two shorts), then the blocks' text, the last block
 * filled up with -1.
 */
public final class KeyButton {
    // Data

    // The ring of two blocks
    public byte[] text = null;

    // Ring index of the top entry
    public int startIndex = 0;

    // Codes that stand for longer runs
    public ByteTable table = null;

    // Base of the digits of a cross-reference
    public int base = 0;

    // Length of the longest head
    public int bufferSize = 0;

    private String path = null;
    private int blockSize = 0;
    private byte[][] heads = null;
    private short[] blockEntries = null;
    private short[] blockOffsets = null;

    // Bytes of the file before the first block
    private int textStart = 0;

    // The earlier of the two loaded blocks and the half of the ring that holds it
    private int firstBlock = 0;
    private int firstHalf = 0;

    /*
     * Reads the dictionary's index from the given resource.
     */
    public KeyButton(String path) {
        this.path = path;
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(path));

            base = is.read();
            blockSize = StreamReader.readShort(is);
            textStart = StreamReader.readShort(is);
            table = new ByteTable(is);

            heads = new byte[StreamReader.readShort(is)][];
            for (int i = 0; i < heads.length; i++) {
                heads[i] = new byte[is.read()];
                is.readFully(heads[i]);
                if (heads[i].length > bufferSize) {
                    bufferSize = heads[i].length;
                }
            }

            blockEntries = new short[StreamReader.readShort(is)];
            blockOffsets = new short[blockEntries.length];
            for (int i = 0; i < blockEntries.length; i++) {
                blockEntries[i] = StreamReader.readShort(is);
                blockOffsets[i] = StreamReader.readShort(is);
            }
            is.close();
        } catch (IOException e) {
            // A dictionary that can't be read stays empty
            heads = new byte[0][];
            blockEntries = new short[0];
        }

        // Both dictionaries use the same block size, which sets the size of the ring
        GameConfig.setBlockSize((short) blockSize, (byte) GameConfig.stepSize);
        text = new byte[GameConfig.ringSize];
    }

    /*
     * Finds the first entry whose head is not before the given word, puts the block holding it in
     * the ring's first half and the next block in the second, and makes it the top entry. A word
     * after every head leaves the last entry on top. Returns true if the entry's head matches the
     * word.
     */
    public final boolean fetch(String word, BackgroundLoader loader) {
        byte[] key = GameConfig.getSmallFont().toBytes(word);

        // The entry is in the last block whose first head comes before the word, or is the first
        // entry of the block after it
        int block = 0;
        while (block + 1 < blockEntries.length
                && GameConfig.compareStrings(heads[blockEntries[block + 1]], key) < 0) {
            block++;
        }
        load(block);
        startIndex = blockOffsets[block];

        int order = -1;
        while (text[startIndex] != -1
                && (order = GameConfig.compareStringsAt(text, key, startIndex, key.length)) < 0) {
            startIndex = nextEntry(startIndex);
        }

        // Past the last head the order stays that of the last entry, which comes before the word
        boolean found = order == 0;
        if (text[startIndex] == -1) {
            prepareBack();
        }

        // The top entry's block goes to the first half, so that a screen of entries does not wrap
        // past the ring's end
        int offset = startIndex % blockSize;
        block = firstBlock + ((startIndex / blockSize == firstHalf) ? 0 : 1);
        if (block != firstBlock || firstHalf != 0) {
            load(block);
        }
        startIndex = offset;
        return found;
    }

    public final void bind(String word, BackgroundLoader loader) {
        fetch(word, loader);
    }

    /*
     * Moves the top entry to the next one. Once it has crossed into the other half, the block after
     * it is loaded into the half it left.
     */
    public final void recycle() {
        if (text[startIndex] == -1) {
            return;
        }
        startIndex = nextEntry(startIndex);

        if (startIndex / blockSize != firstHalf) {
            loadBlock(firstBlock + 2, firstHalf);
            firstBlock++;
            firstHalf = 1 - firstHalf;
        }
    }

    /*
     * Moves the top entry to the previous one; when that starts before the loaded blocks, the
     * previous block is loaded into the other half. Returns false at the dictionary's first entry.
     */
    public final boolean prepareBack() {
        int ring = text.length;
        int pos = startIndex;
        int ends = 0;

        // Step back over the previous entry's end to the end of the one before it
        while (true) {
            if (pos == firstHalf * blockSize) {
                if (firstBlock == 0) {
                    // The dictionary's start
                    break;
                }
                firstBlock--;
                firstHalf = 1 - firstHalf;
                loadBlock(firstBlock, firstHalf);
            }
            pos = (pos - 1 + ring) % ring;
            if (text[pos] == -2 && ++ends == 2) {
                pos = (pos + 1) % ring;
                break;
            }
        }

        if (pos == startIndex) {
            return false;
        }
        startIndex = pos;
        return true;
    }

    /*
     * Copies the head of the given entry into the buffer and returns its length.
     */
    public final int decode(int number, byte[] buffer) {
        System.arraycopy(heads[number], 0, buffer, 0, heads[number].length);
        return heads[number].length;
    }

    // Private utility methods

    /*
     * Returns the ring index after the end of the entry at the given index.
     */
    private int nextEntry(int pos) {
        while (text[pos] != -2) {
            pos = (pos + 1) % text.length;
        }
        return (pos + 1) % text.length;
    }

    /*
     * Loads the given block into the first half and the next one into the second.
     */
    private void load(int block) {
        loadBlock(block, 0);
        loadBlock(block + 1, 1);
        firstBlock = block;
        firstHalf = 0;
    }

    /*
     * Reads a block into a half of the ring; past the last block the half is filled with -1.
     */
    private void loadBlock(int block, int half) {
        int start = half * blockSize;
        for (int i = 0; i < blockSize; i++) {
            text[start + i] = -1;
        }
        if (block >= blockEntries.length) {
            return;
        }

        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            long skip = textStart + (long) block * blockSize;
            while (skip > 0) {
                skip -= is.skip(skip);
            }
            int done = 0;
            int count;
            while (done < blockSize && (count = is.read(text, start + done, blockSize - done)) > 0) {
                done += count;
            }
            is.close();
        } catch (IOException e) {
            // The half stays filled with -1, so the text ends there
        }
    }
}
