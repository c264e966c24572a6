/*
 * Holds one display line as a fixed number of text runs, placing each run at the x offset reached
 * by the runs before it. addText and addBytes append runs in reading order, and drawEntries paints
 * them together. findNextSelectable and findPrevSelectable step through the highlighted runs by
 * index, and drawEntry and getText use the index they return. reset sets the starting width and
 * drops all runs before the buffer is reused.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One line of text runs. totalWidth is the running width, and each run starts at the width
 * accumulated before it. status is 1 by default; PagedTextView uses 0 for a group's first page and
 * 2 for its last.
 */
public final class LineBuffer {
    private TextRun[] entries = null;
    public int count = 0;
    public int totalWidth = 0;
    public int anchor = 0;
    public int status = 1;

    /**
     * maxEntries fixes the capacity; any run added beyond it is ignored.
     */
    public LineBuffer(int maxEntries) {
        entries = new TextRun[maxEntries];
        reset(0);
    }

    public final void addText(BitmapFont font, String text, int width, boolean highlight, ByteTable codes) {
        if (text.length() == 0) return;
        byte[] bytes = font.toBytes(text);
        addBytes(font, bytes, 0, bytes.length, width, highlight, codes);
    }

    public final void addBytes(BitmapFont font, byte[] data, int startIndex, int limit, int width, boolean highlight, ByteTable codes) {
        // A full buffer, an empty range or null data adds nothing and leaves totalWidth unchanged.
        if (count >= entries.length || limit == 0 || data == null) return;

        if (entries[count] == null) {
            entries[count] = new TextRun(
                totalWidth, font, data, startIndex, limit, highlight, codes
            );
        } else {
            entries[count].setup(
                totalWidth, font, data, startIndex, limit, highlight, codes
            );
        }

        // Example: on a line reset to 15, a 30-wide run starts at offset 15, and totalWidth
        // becomes 45.
        totalWidth += width;
        ++count;
    }

    public final void drawEntries(Graphics g, int offsetX, int offsetY) {
        for (int idx = 0; idx < count; idx++) {
            entries[idx].paint(g, offsetX, offsetY);
        }
    }

    public final void reset(int initWidth) {
        clear();
        count = 0;
        totalWidth = initWidth;
        anchor = 0;
        status = 1;
    }

    public final void clear() {
        for (int idx = 0; idx < entries.length; idx++) {
            entries[idx] = null;
        }
    }

    public final void drawEntry(Graphics g, int entryIdx, int drawX, int drawY) {
        if (entryIdx < 0 || entryIdx >= count) return;

        entries[entryIdx].paintHighlight(g, drawX, drawY);
    }

    public final int findNextSelectable(int startIdx) {
        // The search starts just after startIdx, so passing -1 checks from entry 0.
        for (int idx = startIdx + 1; idx < count; idx++) {
            if (entries[idx].highlighted) return idx;
        }
        return -1;
    }

    public final int findPrevSelectable(int startIdx) {
        // Passing count makes the search start at the last entry.
        for (int idx = startIdx - 1; idx >= 0; idx--) {
            if (entries[idx].highlighted) return idx;
        }
        return -1;
    }

    public final String getText(int entryIdx) {
        return entries[entryIdx].getText();
    }
}
