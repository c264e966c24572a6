import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class implements wrapped text.
 * 
 */

public class WrappedText {

	/**
	 * Holds at most 127 wrapped lines. The last stored line is at lines[lineCount - 1].
	 */
	public byte [][]lines = null;
	public short lineCount = 0;

	/**
	 * Maximum width that a line can have.
	 */
	private int lineWidth = 0;

	public WrappedText(String name, int lineWidth) {	
		this.lineWidth = lineWidth;

		// at most 127 lines are kept
		lines = new byte[127][];

		loadText(name);
	}

		
	/**
	 * Replaces the text which was displayed in this item with the text
	 * loaded from the specified resource.
	 * 
	 * @param name
	 *            name of resource to be loaded
	 */
	public void loadText(String name) {
		InputStream is = null;
		try {
			char ch;
			// Resetting the count makes a reload replace the old text rather than append to it.
			lineCount = 0;
			is = getClass().getResourceAsStream(name);
			// Each line ending in '\n' is wrapped on its own. The text after the last newline is
			// wrapped at end of stream, even when it is empty.
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			for (;;) {
				// Read one line from input stream
				String line = "";
				for (;;) {
					int c = isr.read();
					if (c == -1) {
						wrapText(line);
						return;
					} else {
						ch = (char) c;
						if (ch != '\n') {
							line += ch;
						} else {
							wrapText(line);
							break;
						}
					}
				}	
			}
		} catch (IOException ioe) {
			return;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ioe) {
			}
		}
	}
	
	/** Adds a new line to the TextList */
	private void nextLine() {
		if (lineCount >= 127)
			return;
		
		lineCount++;
	}
	
	/** Stores a line to the TextList */
	private void storeLine(final byte []line, int offset, int length) {
		// Writes to slot lineCount - 1, so nextLine must be called first. Once all 127 lines are
		// held, a later line replaces the last one.
		if (lineCount < 0 || lineCount > 127)
			return;
		
		lines[lineCount-1] = new byte[length];
		for (int i=0; i<length; i++) 
			lines[lineCount-1][i] = line[i+offset];			
	}
	
	/** Wrap text, to do the page-layout */
	public final void wrapText(String text) {
		int word_start = 0;
		int start = 0;
		int currentWidth = 0;
		int lastWidth = 0;
		
		BitmapFont font = GameConfig.getSmallFont();
		final byte []line = font.toBytes(text);
		
		// Breaks greedily at spaces. For example, with lineWidth 50, words 20 wide and spaces 4
		// wide, "A B C" reaches 68 and breaks after "A B", leaving "C" on the next line.
		for (int i=0; i<line.length; i++) {
			// word break occurring
			if (line[i] == GameConfig.getSmallFont().codeOf(' ')) {
				if (currentWidth <= lineWidth) {
					word_start = i;
					lastWidth = currentWidth;
				} else {
					nextLine();
					storeLine(line, start, word_start - start);
					if (lineCount >= 127)
						return;
					
					// Carries the width measured after the break point over into the new line.
					currentWidth = currentWidth - lastWidth;
					start = word_start + 1;
					word_start = i;
					lastWidth = currentWidth;
					// the width of this space is not counted
					continue;
				}
			}
			
			currentWidth += font.charWidth(line[i]);
		}			
		
		if (currentWidth > lineWidth) {
			nextLine();
			storeLine(line, start, word_start - start);
			start = word_start + 1;
		}
		
		nextLine();
		storeLine(line, start, line.length-start);
	}	
	
	public final byte[] getLine(int index) {
		if (index >= lines.length)
			return null;
		else
			return lines[index];
	}
	
	/**
	 * The byte cast holds because lineCount never exceeds 127.
	 */
	public final byte getLineCount() {
		return (byte) lineCount;
	}

}
