import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class TextResource extends WrappedText {
    // Data
    private byte[][] labels = null;

    /*
     * Creates a new text using the content from the given resource URL. The
     * method assumes a simple custom text format where lines are delimited with
     * '\n' characters.
     */
    public TextResource(String resourceURL, int lineWidth) {
        // Forward params to the base class
        super(resourceURL, lineWidth);

        // The first labelCount lines are kept unwrapped as font bytes. Later lines go through the
        // base class wrapping.
        labels = new byte[GameConfig.labelCount][];

        // Try to load text lines from the given resource URL
        loadLines(resourceURL);
    }

    /**
     * This does nothing. The text is loaded by loadLines, which the constructor calls.
     */
    public final void loadText(String resourceURL) {
    }

    /*
     * Loads lines for the text located at the given resource URL. The first
     * lines are stored as they are, the remaining ones are wrapped.
     */
    public final void loadLines(String resourceURL) {
        // Try to open the text resource
        InputStream is = null;
        InputStreamReader isr = null;

        // Read content into a temporary buffer until a line delimiter is found,
        // then store or wrap the content;
        // repeat the process until EOS

        // Keeps the value of the current read char
        int currChar;

        // Keeps the current line
        String currLine;
        // lineCount is reset so the wrapped lines start from zero on every load.
        try {
            // Clear current lines
            lineCount = 0;

            // Open the resource's input stream
            is = this.getClass().getResourceAsStream(resourceURL);
            // Decoding as UTF-8 makes each multi-byte character arrive as a single char before
            // font conversion.
            isr = new InputStreamReader(is, "UTF-8");

            // Preload the first lines without wrapping them
            currChar = 0;
            currLine = "";
            int i = 0;
            // A resource that ends before labelCount lines leaves the remaining ones empty.
            while (i < GameConfig.labelCount) {
                // Read the next char
                currChar = isr.read();
                if (currChar == -1 || (char) currChar == '\n') {
                    // Found a line! Store it and start a new one
                    labels[i] = GameConfig.getSmallBoldFont().toBytes(
                            currLine);
                    currLine = "";
                    i++;
                } else {
                    // Append the char to the current line
                    currLine += (char) currChar;
                }
            }

            // read() returns -1 at end of stream, and -1 is never appended to the line.
            do {
                // Read the next char
                currChar = isr.read();
                if (currChar != -1) {
                    if ((char) currChar == '\n') {
                        // Wrap the line and start a new one
                        wrapText(currLine);
                        // If the file ends with '\n', the final wrapText call still receives an
                        // empty line.
                        currLine = "";
                    } else {
                        // Append the char to the current line
                        currLine += (char) currChar;
                    }
                }
                // Read up to the end of the file
            } while (currChar != -1);

            // Wrap the last line
            wrapText(currLine);
        } catch (IOException e) {
            // Can't read the resource, ignore
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * index must be below GameConfig.labelCount. An entry stays null if its line was never
     * loaded.
     */
    public final byte[] getLabel(int index) {
        return labels[index];
    }
}
