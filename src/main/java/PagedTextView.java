/*
 * Lays out a source's byte text as single-line pages in a ring of page slots, shows a window of
 * them, and scrolls either by page or by highlighted entry. After setSource, a worker thread runs
 * layoutPages, which turns each group into pages through appendMarkup; appendMarkup hands segments
 * to appendText, appendWords, appendSegment and appendEncoded. Scrolling lays out one more group
 * below with fillBelow or above with fillAbove, and frees groups that leave the view. Drawing goes
 * to a back image, which is then swapped to the front, and paint copies the front image to the
 * screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows text from the selected source as a ring of single-line pages (LineBuffer). The source data
 * is itself a ring of GameConfig.ringSize bytes, so every index into it is taken modulo
 * that size. In that data, -1 ends the text, -2 ends a group, and -3 to -7 are markers inside a
 * group.
 */
public final class PagedTextView extends ScrollPanel implements Runnable {
    /**
     * Slot of the page being written. It is -1 before layout writes its first page, so the first
     * startPage lands on slot 0.
     */
    private int writePos = 0;
    /**
     * Position in the source ring where the next group below the laid-out pages begins.
     */
    private int readPos = 0;

    public KeyButton[] sources = null;
    public byte sourceIndex = 0;
    private byte[] decodeBuffer = null;

    /**
     * rendering is true while the worker runs a layout. paused blocks scrolling during layoutPages
     * itself. cancelled asks the layout loops to stop. refreshPending asks the worker for a new
     * layout. dirty is set when a layout completes and is cleared by consumeRefresh.
     */
    public boolean rendering = false;
    public boolean paused = false;
    private boolean dirty = false;
    private boolean cancelled = false;
    private boolean refreshPending = false;
    public boolean iconVisible = false;

    /**
     * Net pages scrolled since the last layout: advancePage adds one and retreatPage subtracts
     * one.
     */
    private int pageOffset = 0;
    public LineBuffer[] pages = null;
    private Image frontImage = null;
    private Image backImage = null;
    private Thread worker = null;
    public long lastPaintTime = 0L;
    public int selectedEntry = 0;
    public int selectedRow = 0;
    public boolean highlightEnabled = true;
    public PagedTextView(int x, int y, int width, int height, KeyButton[] sourceArr) {
        super(null, x, y, width, height);
        super.scrollDelay = 150;
        // The slot ring leaves 50 spare slots on either side of the visible rows; for example, 8
        // visible rows give 108 slots. The byte cast stays in range only while visibleRows is at
        // most 27.
        super.itemCount = (byte)(50 + super.visibleRows + 50);
        pages = new LineBuffer[super.itemCount];
        scrollIndex = 0;
        sources = sourceArr;
        decodeBuffer = null;
        // Starts the worker thread, so the panel polls for layout requests as soon as it is built.
        createBuffers();
    }

    private void appendText(String prefix, byte[] data, int offset, int length, String suffix, int direction, boolean highlight) {
        // highlight picks the large font and its absence the large bold one; the runs themselves
        // are added unhighlighted.
        BitmapFont font = (highlight ? GameConfig.getLargeFont() : GameConfig.getLargeBoldFont());
        int prefixW = font.measureString(prefix);
        int dataW   = font.measureBytes(data, offset, length);
        int suffixW = font.measureString(suffix);

        int totalW = prefixW + dataW + suffixW;
        // totalWidth is the running width of the line. A wrapped line starts with a
        // lead-in of 15. This check does not test for an empty line, so an over-wide run always
        // opens a new page.
        if (pages[writePos].totalWidth + totalW > getInnerWidth()) {
            startPage(direction);
            pages[writePos].reset(15);
        }
        // All three runs go to the same page with no further wrap check, so bracketed text stays
        // on one line.
        pages[writePos].addText(font, prefix, prefixW, false, null);
        pages[writePos].addBytes(font, data, offset, length, dataW, false, null);
        pages[writePos].addText(font, suffix, suffixW, false, null);
    }

    private void appendSegment(String prefix, byte[] data, int offset, int length, String suffix, int direction, BitmapFont font, int newPageIndent, boolean highlight) {
        // Highlighted runs are measured and drawn with the other source's table; the % 2 treats
        // the sources as a pair.
        ByteTable tbl = highlight ? sources[(sourceIndex + 1) % 2].table : sources[sourceIndex].table;

        int prefixW = font.measureString(prefix);
        int dataW   = font.measureEncoded(data, offset, length, tbl);
        int suffixW = font.measureString(suffix);
        int totalW  = prefixW + dataW + suffixW;

        // With no page written yet there is nowhere to append, so the segment is dropped after it
        // is measured.
        if (writePos == -1) return;

        // A wrap needs a non-empty line, so a segment wider than the whole line stays where it is
        // and is clipped when drawn. Example: with inner width 120, a line at 100 and a 30-wide
        // segment, 130 > 120, so a new page reset to newPageIndent takes the segment.
        if (pages[writePos].totalWidth + totalW > getInnerWidth() && pages[writePos].totalWidth > 0) {
            startPage(direction);
            pages[writePos].reset(newPageIndent);
        }

        pages[writePos].addText(font, prefix, prefixW, false, null);
        pages[writePos].addBytes(font, data, offset, length, dataW, highlight, tbl);
        pages[writePos].addText(font, suffix, suffixW, false, null);
    }

    private void appendWords(String prefix, byte[] data, int offset, int length, String suffix, int direction, BitmapFont font, int newPageIndent, boolean highlight) {
        int wordStart = 0;
        int idx = 0;

        for (idx = 0; idx < length; ++idx) {
            // The space is compared as the font's byte code, so data must already be in that
            // encoding; positions wrap at ringSize.
            if (data[(offset + idx) % GameConfig.ringSize] == font.charCodeOf(' ')) {
                String p = (wordStart == offset) ? prefix : "";
                appendSegment(
                    p,
                    data, (wordStart + offset) % GameConfig.ringSize, idx - wordStart,
                    "",
                    direction, font, newPageIndent, highlight
                );
                // Each separating space becomes its own unhighlighted run, so it is never selected
                // together with a word.
                pages[writePos].addText(font, " ", font.measureString(" "), false, null);
                wordStart = idx + 1;
            }
        }

        // The last word, which runs to length, takes the suffix. Example: "ab cd" gives segment
        // 0-2, a space run, then segment 3-5 with the suffix.
        appendSegment(
            "",
            data, (wordStart + offset) % GameConfig.ringSize, length - wordStart,
            suffix,
            direction, font, newPageIndent, highlight
        );
    }

    private int readCodepoint(byte[] data, int offset) {
        // Reads three consecutive bytes as digits in the source's base, most significant first;
        // for example, bytes 1, 2, 3 in base 16 give 256 + 32 + 3 = 291.
        return (data[offset] & 0xFF) * sources[sourceIndex].base * sources[sourceIndex].base
             + (data[(offset + 1) % GameConfig.ringSize] & 0xFF) * sources[sourceIndex].base
             + (data[(offset + 2) % GameConfig.ringSize] & 0xFF);
    }

    private void appendEncoded(byte[] data, int offset, int byteCount, int direction) {
        // The encoded list starts on a new line indented 10.
        startPage(direction);
        pages[writePos].reset(10);

        int idx = 0;
        short decodedLen;
        // The other source does the decoding, into a buffer it sizes itself; the returned length
        // bounds what appendWords reads.
        decodeBuffer = new byte[sources[(sourceIndex + 1) % 2].bufferSize];
        decodedLen = (short)sources[(sourceIndex + 1) % 2].decode(
            readCodepoint(data, offset),
            decodeBuffer
        );
        // Yielding lets other threads run between decodes, and the cancel check stops a layout
        // that setSource has abandoned.
        Thread.yield();
        if (cancelled) return;
        appendWords("", decodeBuffer, 0, decodedLen, "", direction, GameConfig.getSmallFont(), 10, true);
        // The first entry's separator is added here because that entry was appended without a
        // suffix; later entries carry the separator as their suffix. Example: 9 bytes hold entries
        // at 0, 3 and 6, giving A, B, C with no comma after C.
        if (byteCount > 3) {
            int sepW = GameConfig.getSmallFont().measureString(", ");
            pages[writePos].addText(GameConfig.getSmallFont(), ", ", sepW, false, null);
        }
        for (idx = 3; idx < byteCount; idx += 3) {
            int cpPos = (offset + idx) % GameConfig.ringSize;
            decodeBuffer = new byte[sources[(sourceIndex + 1) % 2].bufferSize];
            decodedLen = (short)sources[(sourceIndex + 1) % 2].decode(
                readCodepoint(data, cpPos),
                decodeBuffer
            );
            Thread.yield();
            if (cancelled) return;
            appendWords("",
                decodeBuffer, 0, decodedLen,
                (idx < byteCount - 3) ? ", " : "",
                direction, GameConfig.getSmallFont(), 10, true
            );
        }
    }

    private void appendMarkup(byte[] data, int offset, int byteCount, int direction) {
        // Starting at -2 means the text before the first marker is laid out as the group heading.
        byte lastMarker = -2;
        int segStart = 0;
        int idx = 0;

        for (idx = 0; idx < byteCount && !cancelled; ++idx) {
            int bufIdx = (offset + idx) % GameConfig.ringSize;

            if (data[bufIdx] == -3 || data[bufIdx] == -4 || data[bufIdx] == -5 ||
                data[bufIdx] == -6 || data[bufIdx] == -7) {

                // Each marker closes the segment opened by the marker before it, and that earlier
                // marker picks the layout. -3 and -4 give bracketed text in two fonts. -6 gives a
                // comma-separated small-font item. -2 gives the heading on a new status-0 page.
                switch (lastMarker) {
                    case -3:
                        appendText(
                            " [",
                            data, (offset + segStart) % GameConfig.ringSize,
                            idx - segStart, "]", direction, true
                        );
                        break;
                    case -4:
                        appendText(
                            " [",
                            data, (offset + segStart) % GameConfig.ringSize,
                            idx - segStart, "]", direction, false
                        );
                        break;
                    case -6:
                        appendWords(
                            "",
                            data, (offset + segStart) % GameConfig.ringSize,
                            idx - segStart, ", ", direction,
                            GameConfig.getSmallFont(), 10, true
                        );
                        break;
                    case -2:
                        startPage(direction);
                        pages[writePos].status = 0;
                        appendWords(
                            "",
                            data, (offset + segStart) % GameConfig.ringSize,
                            idx - segStart, "", direction,
                            GameConfig.getSmallBoldFont(), 0, false
                        );
                        break;
                }

                // Entering a run of -6 items starts them on a fresh indented line; consecutive -6
                // items then flow along that line.
                if (lastMarker != -6 && data[bufIdx] == -6) {
                    startPage(direction);
                    pages[writePos].reset(10);
                }

                lastMarker = data[bufIdx];
                segStart = idx + 1;
            }

            // Everything after -7 up to the group's end is read as codepoint triples, so the group
            // finishes in appendEncoded and its last page is marked as the group's end.
            if (data[bufIdx] == -7) {
                Thread.yield();
                appendEncoded(
                    data,
                    (offset + segStart) % GameConfig.ringSize,
                    byteCount - segStart,
                    direction
                );
                pages[writePos].status = 2;
                return;
            }

            Thread.yield();
        }

        // If nothing was written, for example when cancellation stopped the loop before the
        // heading, there is no page to finish.
        if (writePos < 0) return;

        // The tail after the last marker is laid out as small-font words, whatever that marker
        // was.
        appendWords(
            "",
            data, (offset + segStart) % GameConfig.ringSize,
            byteCount - segStart, "", direction,
            GameConfig.getSmallFont(), 10, true
        );

        // status 2 marks the group's last page; advancePage and retreatPage rely on it to free
        // whole groups.
        pages[writePos].status = 2;
    }

    private void startPage(int direction) {
        // Direction 0 grows the ring downward and 1 upward, with wrap-around; any other value
        // overwrites the current slot.
        if (direction == 0) {
            writePos = (writePos + 1) % super.itemCount;
        } else if (direction == 1) {
            writePos = (writePos - 1 + super.itemCount) % super.itemCount;
        }
        // Each page is a fresh line of at most 20 runs, and it replaces any page already in the
        // slot.
        pages[writePos] = new LineBuffer(20);
    }

    private boolean fillBelow() {
        // Writing restarts from the last visible row, so the first startPage in appendMarkup puts
        // the group in the slot just below the window.
        writePos = (scrollIndex + super.visibleRows - 1) % super.itemCount;

        byte[] data   = sources[sourceIndex].text;
        int    offset = readPos;
        int    idx    = 0;
        int    start  = 0;

        for (idx = 0; idx < GameConfig.ringSize; ++idx) {
            int bufIdx = (offset + idx) % GameConfig.ringSize;

            // A -1 at readPos means the text has ended and there is nothing more to show.
            if (data[bufIdx] == -1 && idx == 0) return false;

            if (data[bufIdx] == -2 || data[bufIdx] == -1) {
                appendMarkup(
                    data,
                    (start + offset) % GameConfig.ringSize,
                    idx - start,
                    0
                );
                // readPos moves past the terminator, and the anchor on the group's last page
                // records it for retreatPage. The method returns false if no terminator appears
                // within one full lap of the ring.
                readPos = (offset + idx + 1) % GameConfig.ringSize;
                pages[writePos].anchor = readPos;
                return true;
            }
        }

        return false;
    }

    private boolean fillAbove() {
        // Pages are written upward from the slot above the top row, so the group lands in reverse
        // order and is flipped below.
        writePos = scrollIndex;

        byte[] data    = sources[sourceIndex].text;
        // Reads from the source's startIndex, not from readPos.
        int    offset  = sources[sourceIndex].startIndex;
        int    idx     = 0;

        for (idx = 0; idx < GameConfig.ringSize; ++idx) {
            int bufIdx = (offset + idx) % GameConfig.ringSize;
            if (data[bufIdx] == -1 && idx == 0) return false;

            if (data[bufIdx] == -2 || data[bufIdx] == -1) {
                appendMarkup(data, offset, idx, 1);
                // The anchor goes on the last page written, which is the group's final line, and
                // stays with that page through the flip.
                pages[writePos].anchor = bufIdx + 1;
                break;
            }
        }

        // If writing wrapped below slot 0, writePos is shifted negative so that visCount counts
        // the pages written. Example: with 108 slots, scrollIndex 2 and four pages written to 1,
        // 0, 107 and 106, writePos becomes -2 and visCount becomes 4.
        if (writePos > scrollIndex) {
            writePos -= super.itemCount;
        }

        int visCount = scrollIndex - writePos;
        // Swaps pages pairwise from both ends of the block. With visCount 4, slot 1 swaps with 106
        // and slot 0 with 107, which puts the heading at the top.
        for (idx = 1; idx <= visCount / 2; ++idx) {
            LineBuffer tmp = pages[(scrollIndex - idx + super.itemCount) % super.itemCount];
            pages[(scrollIndex - idx + super.itemCount) % super.itemCount] =
                pages[(scrollIndex - (visCount + 1) + idx + super.itemCount) % super.itemCount];
            pages[(scrollIndex - (visCount + 1) + idx + super.itemCount) % super.itemCount] = tmp;
        }

        return true;
    }

    private boolean advancePage() {
        // Only an empty slot below the window calls for a new group. If none can be laid out,
        // scrolling still goes on while the last visible row holds a page.
        if (pages[(scrollIndex + super.visibleRows) % super.itemCount] == null) {
            if (!fillBelow()) {
                if (pages[(scrollIndex + super.visibleRows - 1) % super.itemCount] == null)
                    return false;
            }
        }

        // When the top row is the last page of a group, the whole group leaves the view. Its pages
        // are freed back to its head: the status-0 page or, in a group of one page, the status-2
        // page itself, which follows an empty slot or another group's last page.
        if (pages[scrollIndex] != null && pages[scrollIndex].status == 2) {
            sources[sourceIndex].recycle();
            int idx = scrollIndex;
            // Walks back from the top row freeing pages and stops after the group's head; it
            // relies on the group's pages sitting in consecutive slots.
            do {
                int pos = idx;
                LineBuffer prev = pages[(idx - 1 + super.itemCount) % super.itemCount];
                if (pages[pos].status == 0 || prev == null || prev.status == 2) {
                    pages[pos].clear();
                    pages[pos] = null;
                    break;
                }
                pages[pos].clear();
                pages[pos] = null;
                idx = (idx - 1 + super.itemCount) % super.itemCount;
            } while (true);
        }

        scrollIndex = (scrollIndex + 1) % super.itemCount;
        pageOffset++;

        // With under 1024 bytes free, a collection is requested before more pages are allocated.
        if (Runtime.getRuntime().freeMemory() < 1024L) {
            System.gc();
        }
        return true;
    }

    private boolean retreatPage() {
        if (pages[(scrollIndex - 1 + super.itemCount) % super.itemCount] == null) {
            // Scrolling up needs a group above; it fails if prepareBack or fillAbove reports none.
            if (!sources[sourceIndex].prepareBack()) return false;
            if (!fillAbove()) return false;
        }

        // A group whose head is just below the window is entirely out of view; it is freed up to
        // its status-2 page. The visible page before that head is the previous group's last page,
        // so its anchor is where fillBelow must resume. A group of one page has status 2 alone.
        if (pages[(scrollIndex + super.visibleRows) % super.itemCount] != null &&
            (pages[(scrollIndex + super.visibleRows) % super.itemCount].status == 0 ||
             pages[(scrollIndex + super.visibleRows - 1) % super.itemCount].status == 2)) {
            int idx = scrollIndex;
            byte offset = super.visibleRows;
            // The first step lands on the slot just below the window; later steps move one slot at
            // a time until the status-2 page is freed.
            do {
                int pos = (idx + offset) % super.itemCount;
                if (pages[pos].status == 2) {
                    pages[pos].clear();
                    pages[pos] = null;
                    readPos = pages[(scrollIndex + super.visibleRows - 1) % super.itemCount].anchor;
                    break;
                }
                pages[pos].clear();
                pages[pos] = null;
                idx = pos;
                offset = 1;
            } while (true);
        }

        scrollIndex = (scrollIndex - 1 + super.itemCount) % super.itemCount;
        pageOffset--;

        if (Runtime.getRuntime().freeMemory() < 1024L) {
            System.gc();
        }
        return true;
    }

    /**
     * Ignored while layout is running (paused), after cancellation, or while the loader is
     * busy.
     */
    public final void scrollUp() {
        if (cancelled || paused || ((GameCanvas)GameConfig.getCanvas()).loader.busy) return;

        if (!GameConfig.getSelectionEnabled()) {
            // Scroll by page
            retreatPage();
            repaintBuffer();
            return;
        }

        // Scroll by selection
        int lastSelectable = -1;
        // best is the entry index to search before, and row is the visible row counted from
        // scrollIndex.
        int best = selectedEntry;

        int row = selectedRow;
        while (lastSelectable < 0) {
            int searchEnd  = best;
            int searchRow  = row;
            lastSelectable = pages[(scrollIndex + searchRow + super.itemCount) % super.itemCount]
                                 .findPrevSelectable(searchEnd);

            if (lastSelectable < 0) {
                // Move to previous visible row
                if (searchRow <= 0) {
                    // At the top row, the view scrolls up one page instead, and the search
                    // continues in the new top row.
                    if (!retreatPage()) {
                        // Top of list reached: if the first row is selected, move the selection forward instead.
                        repaintBuffer();
                        if (selectedRow == 0) {
                            scrollDown();
                        }
                        return;
                    }
                } else {
                    searchRow--;
                }
                row = searchRow;
                // Searching from count makes the whole row a candidate, last entry first.
                best = pages[(scrollIndex + searchRow + super.itemCount) % super.itemCount].count;
            } else {
                best = lastSelectable;
            }
        }

        selectedRow    = row;
        selectedEntry  = best;

        repaintBuffer();
    }

    public final void scrollDown() {
        if (cancelled || paused || ((GameCanvas)GameConfig.getCanvas()).loader.busy) return;

        if (!GameConfig.getSelectionEnabled()) {
            // Scroll by page
            advancePage();
            repaintBuffer();
            return;
        }

        // Scroll by selection
        int nextSelectable = -1;
        int targetEntry = selectedEntry;
        int targetRow = selectedRow;

        while (nextSelectable < 0) {
            // Rows are counted from the top of the window; an empty row ends the search and leaves
            // the selection unchanged.
            LineBuffer buf = pages[(scrollIndex + targetRow) % super.itemCount];
            if (buf == null) return;

            nextSelectable = buf.findNextSelectable(targetEntry);
            if (nextSelectable < 0) {
                // Move to next visible row
                if (targetRow >= super.visibleRows - 2) {
                    if (!advancePage()) {
                        repaintBuffer();
                        return;
                    }
                } else {
                    targetRow++;
                }
                // -1 makes the next search start at entry 0.
                targetEntry = -1;
            } else {
                targetEntry = nextSelectable;
            }
        }

        selectedRow = targetRow;
        selectedEntry = targetEntry;

        repaintBuffer();
    }
    
    public final void paint(Graphics g, int parentX, int parentY) {
        // Copy current buffer to screen
        g.drawImage(frontImage, parentX + x, parentY + this.getY(), Graphics.LEFT | Graphics.TOP);

        this.iconVisible = false;
        // The busy icon sits 4 pixels in from the bottom-right corner. It shows while a layout
        // runs with hints on, or while the loader is busy; iconVisible and lastPaintTime record
        // this paint.
        if ((GameConfig.hintsEnabled && rendering)
         || ((GameCanvas)GameConfig.getCanvas()).loader.busy) {
            g.drawImage(GameConfig.getBusyIcon(), parentX + x + width - GameConfig.getBusyIcon().getWidth() - 4, parentY + this.getY() + height - GameConfig.getBusyIcon().getHeight() - 4, Graphics.LEFT | Graphics.TOP);
            this.iconVisible = true;
        }
        this.lastPaintTime = System.currentTimeMillis();
    }
    
    private void swapBuffers() {
        // Called once renderBuffer has finished drawing into the back image, so paint only ever
        // copies a fully drawn image.
        Image tmp = backImage;
        backImage = frontImage;
        frontImage = tmp;
    }
    
    private void renderBuffer(Graphics g) {
        // Clear background
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        // Draw frame
        g.setColor(0x444444);
        // Dark top and left edges with light bottom and right edges draw a sunken frame.
        g.drawLine(0, 0, 0 + width, 0);
        g.drawLine(0, 0, 0, 0 + height);
        g.setColor(0x999999);
        g.drawLine(0, 0 + height - 1, 0 + width - 1, 0 + height - 1);
        g.drawLine(0 + width - 1, 1, 0 + width - 1, 0 + height - 1);
        // Draw selected icon
        g.drawImage(GameConfig.getImageA(selectedIndex), 0 + width - 17, 4, Graphics.LEFT | Graphics.TOP);
        
        // Draw text elements
        paintItems(g, 0, 0);
        
        // Swap buffers
        swapBuffers();
    }
    
    public final void paintItems(Graphics g, int parentX, int parentY) {
        if (pages == null) return;
        
        // Save then set clip
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Clipping to the inner area cuts off runs that extend past the line width.
        g.setClip(
            parentX + getPaddingX(), parentY + getPaddingY(),
            getInnerWidth(), getInnerHeight()
        );
        
        for (int row = 0; row < super.visibleRows; ++row) {     
            int offset = (scrollIndex + row) % super.itemCount;
            
            // Drawing stops at the first empty slot, so no row below it is drawn.
            if (pages[offset] == null) break;
            
            // Draw selection
            boolean highlighted = (
                highlightEnabled
                && GameConfig.getSelectionEnabled()
                && row == selectedRow
            );
            if (highlighted) {
                // The highlight is drawn before the row's text so the text lands on top of it.
                pages[offset].drawEntry(g, selectedEntry, parentX + paddingX, parentY + paddingY + row * super.rowHeight);
            }
            // Draw entries
            pages[offset].drawEntries(g, parentX + paddingX, parentY + paddingY + row * super.rowHeight);
        }
        
        // Reset clip
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    
    public final boolean consumeRefresh() {
        // Reports a finished layout once: it returns true only when a layout has completed since
        // the last call and no other layout is running.
        if (!dirty || rendering) return false;
        dirty = false;
        return true;
    }
    
    private void createBuffers() {
        frontImage = Image.createImage(getWidth(), getHeight());
        backImage = Image.createImage(getWidth(), getHeight());      
        // The worker runs at minimum priority so that layout yields to the UI thread.
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
    
    /**
     * Polls every 50 ms. A requested layout waits while another is running or the loader is
     * busy. The outer loop restarts the worker after any exception, which ends the layout.
     */
    public final void run() {
        // Worker thread loop
        do {
           try {
                while (Thread.currentThread() == worker) {
                    // A request waits while a layout runs or the loader is busy. The flags are set
                    // before layoutPages so that scrolling is blocked and a later setSource can
                    // cancel the layout.
                    if (refreshPending && !rendering && !((GameCanvas)GameConfig.getCanvas()).loader.busy) {
                        cancelled  = false;
                        rendering  = true;
                        paused     = true;
                        refreshPending  = false;
                        
                        layoutPages();
                        // paused is cleared first because scrollDown returns at once while it is
                        // set. In selection mode, scrollDown picks the first selectable entry and
                        // repaints; otherwise the page view is rendered directly.
                        paused     = false;
                        if (!cancelled) {
                            if (GameConfig.getSelectionEnabled()) {
                                scrollDown();
                            } else {
                                renderBuffer(backImage.getGraphics());
                            }
                            ((GameCanvas)GameConfig.getCanvas()).repaint();
                        }
                        
                        rendering = false;
                        cancelled = false;
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {}
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A layout that failed is over, so the next one may run and scrolling resumes.
                paused = false;
                rendering = false;
            }
        } while (true);
    }
    
    public final void cancelRender() {
        // Only a running layout can be cancelled; the layout loops read the flag, and the worker
        // clears it when the layout ends.
        if (rendering) {
            cancelled = true;
        }
    }
    
    public final void setSource(byte sourceIdx) {
        cancelRender();
        dirty = false;
        sourceIndex = sourceIdx;
        // The worker starts the new layout on its next poll, after any cancelled layout has
        // returned.
        refreshPending = true;
    }
    
    private void layoutPages() {
        // Reset everything
        for (int page = 0; page < super.itemCount; ++page) {
            if (pages[page] != null) pages[page].clear();
            pages[page] = null;
        }
        scrollIndex = 0;
        selectedRow = scrollIndex;
        selectedEntry = 0;
        // -1 makes the first startPage write slot 0, which is also the top row.
        writePos = -1;
        int offset = sources[sourceIndex].startIndex;
        int groupStart = offset;
        readPos = offset;

        // Layout text to available pages
        int col = 0;
        byte[] toLayout = sources[sourceIndex].text;
        // Groups are laid out until a page exists past the visible rows (writePos reaches
        // visibleRows), the text ends, or the layout is cancelled.
        for (int idx = 0; idx < GameConfig.ringSize && writePos < super.visibleRows && !cancelled; ++idx) {
            int bufIdx = (offset + idx) % GameConfig.ringSize;
            if (toLayout[bufIdx] == -2 || toLayout[bufIdx] == -1) {
                // The length wraps around the ring: with ringSize 1000, groupStart 990 and a
                // terminator at 5, the group spans 15 bytes.
                appendMarkup(
                    toLayout,
                    groupStart,
                    (bufIdx - groupStart + GameConfig.ringSize) % GameConfig.ringSize,
                    0
                );
                // The next group starts after the terminator only when this group produced pages;
                // readPos then points where fillBelow continues.
                if (writePos >= 0) {
                    col = bufIdx + 1;
                    groupStart = readPos = col;
                    pages[writePos].anchor = readPos;
                }
            }
            if (toLayout[bufIdx] == -1) break;

            Thread.yield();
        }

        // Mark buffer as dirty (needs draw to back buffer)
        dirty = true;
        pageOffset = 0;
    }
    
    public final String getSelectedText() {
        // Uses the same row and entry that paintItems highlights.
        return pages[(scrollIndex + selectedRow) % super.itemCount].getText(selectedEntry);
    }
    
    public final void repaintBuffer() {
        // Only the back image is redrawn and swapped; the canvas is not asked to repaint here.
        renderBuffer(backImage.getGraphics());
    }


}
