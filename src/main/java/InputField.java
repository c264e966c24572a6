import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a multi-tap text field. A digit key opens a popup of its characters, and repeated
 * presses cycle through them. The pending character is committed by a timeout, by '#' or RIGHT, or
 * by pressing another digit key.
 */
public final class InputField extends UiItem {
    public InputField(int dx, int dy, int width, int height) {
        // Initializes the base class
        super(null, dx, dy, width, height);

        // These copies of the size are what drawBox and drawPopup use.
        boxWidth = width;
        boxHeight = height;
    }

    /*
     * Returns and consumes the field's commit flag; the field must be in edit
     * mode or the flag will always be false.
     */
    public final boolean takeCommit() {
        // Reset the commit flag if we're not in edit mode
        if (!active) {
            // The flag is consumed by the first true read. If the field has left edit mode before
            // the read, the flag is discarded.
            commitPending = false;
        }

        if (commitPending) { // A commit is pending
            // Return true and consume the commit
            commitPending = false;
            return true;
        } else
            return false;
    }

    // Draw methods

    public final void paint(Graphics g, int dx, int dy) {
        // Paint the box and the content
        drawBox(g, x + dx, y + dy, iconIndex);

        // If the field is in edit mode draw its extra popup element
        if (active) {
            // The popup is drawn after the box so that it overlaps the box.
            drawPopup(g, x + dx, y + dy);
        }
    }

    // Text access

    public final String getTrimmedText() {
        // Skip leading spaces
        int currIdx = 0;
        // Only leading ' ' is skipped and trailing spaces are kept, so "  ab " becomes "ab ".
        while (currIdx < text.length() && text.charAt(currIdx) == ' ') {
            currIdx++;
        }

        // Only spaces are skipped, other whitespace is kept
        return text.substring(currIdx);
    }

    // Class data

    // Buffer containing the text
    public String text = "";

    // Size
    private int boxWidth = 0;
    private int boxHeight = 0;

    // Time of the last handled key and time when the current key was first
    // pressed
    private long lastKeyTime = 0;
    private long lastPressTime = 0;

    // Indicates if the field is in edit mode (i.e. an extra popup is taken into
    // account for drawing)
    public boolean active = false;

    // A commit is pending
    private boolean commitPending = false;

    // Value of the first pressed key
    private int pendingKey = 0;

    /*
     * Position of the selected char in a popup
     */
    private int cycleIndex = 0;

    // Last registered key
    private int lastKey = 0;

    // Background color
    public int bgColor = 0xffffff;

    // Index of the icon
    public int iconIndex = 0;

    // Key to char mapping
    private char[][] keyChars = {
            { ' ', '0', '.', '-' },
            { ' ', '1' },
            { 'a', 'b', 'c', '2' },
            { 'd', 'e', 'f', '3' },
            { 'g', 'h', 'i', '4' },
            { 'j', 'k', 'l', '5' },
            { 'm', 'n', 'o', '6' },
            { 'p', 'q', 'r', 's', '7' },
            { 't', 'u', 'v', '8' },
            { 'w', 'x', 'y', 'z', '9', } };

    /**
     * Set whenever the visible state changes; this class never clears it.
     */
    public boolean dirty = true;

    // Graphics & layout
    private void drawBox(Graphics g, int dx, int dy, int iconIndex) {
        final int padding = 1;

        g.setColor(bgColor);

        // Background
        g.fillRect(dx + padding, dy + padding, boxWidth - 2 * padding,
                boxHeight - 2 * padding);

        // Borders
        g.setColor(0x444444);
        // The top and left borders are dark and the bottom and right borders are light, which
        // gives a sunken look.
        g.drawLine(dx + padding, dy + padding, dx + boxWidth - 2 * padding, dy
                + padding);
        g.drawLine(dx + padding, dy + padding, dx + padding, dy + boxHeight - 2
                * padding);

        g.setColor(0xaaaaaa);
        g.drawLine(dx + padding, dy + boxHeight - 2 * padding, dx + boxWidth - 2
                * padding, dy + boxHeight - 2 * padding);
        g.drawLine(dx + boxWidth - 2 * padding, dy + 2 * padding, dx + boxWidth - 2
                * padding, dy + boxHeight - 2 * padding);

        // Draw the icon on the right side of the field
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        Image iconField = null;
        // A background of 0xff2222 selects the icon from set B; any other colour selects set A.
        if (bgColor == 0xff2222) {
            iconField = GameConfig.getImageB(iconIndex);
        } else {
            iconField = GameConfig.getImageA(iconIndex);
        }
        // The icon sits 18 px in from the right edge and is centred vertically.
        g.drawImage(iconField, dx + boxWidth - 18,
                dy + (boxHeight - iconField.getHeight()) / 2, Graphics.TOP
                        | Graphics.LEFT);
        // Custom clip and draw the proper substring
        g.setClip(dx + padding + 3, dy + padding + 3, boxWidth - 2 * padding - 2,
                boxHeight - 2 * padding - 2);
        String stringToDraw = getTrimmedText();

        int stringToDrawWidth = GameConfig.getSmallBoldFont().stringWidth(
                stringToDraw);

        // The inner text width is boxWidth minus the padding and 3 px margins. With boxWidth = 60,
        // text up to 52 px is left-aligned. Wider text is shifted left by (width - boxWidth + 4), so
        // its end stays visible. For example, 70 px text starts at dx - 14.
        if (stringToDrawWidth <= boxWidth - 2 * padding - 6) {
            GameConfig.getSmallBoldFont().drawString(g, getTrimmedText(),
                    dx + padding + 3,
                    dy + (boxHeight - GameConfig.getSmallBoldFont().height) / 2);
        } else {
            // Text too wide: keep its end visible
            GameConfig.getSmallBoldFont().drawString(g, getTrimmedText(),
                    dx - (stringToDrawWidth - boxWidth + padding + 3),
                    dy + (boxHeight - GameConfig.getSmallBoldFont().height) / 2);
        }

        // Restore the previous clipping area
        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    private void drawPopup(Graphics g, int dx, int dy) {
        // Keeps the content of the popup
        String popupText = "";

        // pendingKey is always a digit key here, because active is only set after selectKey has
        // checked it.
        int charIdx = digitValue(pendingKey);

        for (int i = 0; i < keyChars[charIdx].length; i++) {
            popupText += keyChars[charIdx][i];
        }

        final int padding = 4;

        // Popup size
        int popupWidth = GameConfig.getSmallFont().stringWidth(popupText)
                + padding * 2;
        int popupHeight = 20;

        // Ok, show!
        int popupX = dx + boxWidth - (popupWidth + 2) - 3;
        // The popup is right-aligned near the field's edge and starts 10 px above the field's
        // bottom, so it straddles that edge.
        int popupY = dy + boxHeight - popupHeight / 2;

        g.setColor(0xeeeeee);
        g.fillRect(popupX, popupY, popupWidth, popupHeight);

        g.setColor(0x999999);
        g.drawRect(popupX, popupY, popupWidth, popupHeight);

        // Draw a rectangle around the current selected char
        g.setColor(0xaaaaaa);
        // The highlight's x offset is the width of the characters before cycleIndex, which must
        // stay below the row length.
        g.fillRect(popupX + padding
                + GameConfig.getSmallFont().stringWidth(
                        popupText.substring(0, cycleIndex)), popupY + 2,
                GameConfig.getSmallFont().charWidth(
                        keyChars[charIdx][cycleIndex]) + 2, popupHeight - 4);

        GameConfig.getSmallFont().drawString(g, popupText, popupX + padding,
                popupY + (popupHeight - GameConfig.getSmallFont().height) / 2);
    }

    // Private utility methods

    /*
     * Converts a numeric key code to its digit; returns -1 for any other key.
     */
    private static byte digitValue(int keyValue) {
        // This relies on KEY_NUM0 to KEY_NUM9 being consecutive codes, so KEY_NUM7 gives 7.
        if (keyValue < Canvas.KEY_NUM0 || keyValue > Canvas.KEY_NUM9) {
            // Keys 0-9 are the only ones expected as keyValue
            return -1;
        }
        return (byte) (keyValue - Canvas.KEY_NUM0);
    }

    /*
     * Appends the char specified by the current value of pendingKey and
     * cycleIndex to the text.
     * 
     * Return true if the character was actually added.
     */
    private boolean commitChar() {
        // Try to append the current value of pendingKey/cycleIndex pair to
        // text
        if ((active) && (text.length() <= 100)) {
            // A commit happens only in edit mode and while text is at most 100 chars long. Chars
            // appended directly in handleKeyInput are not limited.
            text += keyChars[digitValue(pendingKey)][cycleIndex];

            return true;
        }

        return false;
    }

    /*
     * Commits the previously selected char, then makes the given numeric key
     * pending with its first char selected.
     */
    private void selectKey(int keyCode) {
        // Commit the previously selected key's character, if any
        commitChar();

        if (digitValue(keyCode) == -1) {
            return;
        }

        // If we are here the key has a pending value and we are surely in
        // active mode
        active = true;
        // commitPending is raised when a key is selected, not when its character is committed.
        commitPending = true;
        pendingKey = keyCode;
        cycleIndex = 0;
    }

    /*
     * Deletes the last char from the text buffer and resets the background
     * color
     */
    private void deleteChar() {
        // Deleting resets the background to white, which also switches the icon back to set A.
        bgColor = 0xffffff;

        // Ok, delete the last char
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
    }

    /*
     * Handles actual input for single keys or phone dial keys.
     * 
     * Returns the consumed flag (true if the event was consumed).
     */
    private boolean handleKeyInput(int keyCode) {
        boolean consumed = false;

        // Discard parsing the current key if it is the same as the last one and
        // if it is pressed under a certain time threshold
        if ((keyCode == lastKey)
                && ((System.currentTimeMillis() - lastKeyTime) < 500)) {
            return false;
        } else {
            // Printable keys that are not dial keys are appended directly
            if (keyCode >= ' ' && !GameConfig.isDialKey(keyCode)) {
                text += (char) keyCode;
                consumed = true;
            } else {
                // Check if the key is a mapped numeric key
                if (digitValue(keyCode) != -1) {
                    // Discard the current if it is the same as the last key
                    if (lastKey != keyCode) {
                        // If the pressed key is the same of the pending one
                        // cycle chars, otherwise select the pressed key
                        if ((keyCode == pendingKey) && (active)) {
                            // The index wraps at the row end: on key 7's five-entry row, index 4
                            // goes back to 0.
                            cycleIndex = (cycleIndex + 1)
                                    % (keyChars[digitValue(pendingKey)].length);
                        } else {
                            selectKey(keyCode);
                        }

                        consumed = true;
                        dirty = true;
                    }
                } else if ((keyCode == '*')
                        || (GameConfig.safeGameAction(keyCode) == Canvas.LEFT)
                        || (GameConfig.mapKeyCode(keyCode) == -8)) {
                    // Held long enough: clear the whole text
                    if (keyCode == lastKey
                            && (System.currentTimeMillis() - lastPressTime) >= 1000) {
                        text = "";
                        bgColor = 0xffffff;
                        consumed = true;
                        dirty = true;
                    } else {
                        // Check if a char selection from a popup must be
                        // aborted
                        if (active) {
                            // Leave edit mode without committing the pending
                            // char
                            active = false;
                        } else {
                            // Outside edit mode this key acts as backspace.
                            deleteChar();
                        }

                        consumed = true;
                        dirty = true;
                    }
                } else if ((keyCode == '#')
                        || (GameConfig.safeGameAction(keyCode) == Canvas.RIGHT)) {
                    // Must commit the pending value
                    if (active) {
                        // Committing here leaves commitPending set, so takeCommit decides whether
                        // it is seen.
                        commitChar();
                        active = false;
                    }

                    consumed = true;
                    dirty = true;
                }
            }
        }
        // Record the current time
        lastKeyTime = System.currentTimeMillis();
        return consumed;
    }

    // Implementation of widget-specific methods

    /*
     * Handles a key and commits the pending char once the key selection has
     * timed out. Returns true if the key was consumed or a char was added.
     */
    public final boolean handleKey(int keyCode) {
        // Keeps the return value
        boolean result = false;

        // Remember when a new key was first pressed
        if (keyCode != lastKey) {
            // This marks the start of a run of identical codes. Both the long-press clear and the
            // commit timeout measure from it.
            lastPressTime = System.currentTimeMillis();
        }

        // Integer.MAX_VALUE only triggers the timeout check below
        if (keyCode == Integer.MAX_VALUE) {
            // Integer.MAX_VALUE is still stored as lastKey, so the next real key counts as a new
            // press.
            result = false;
        } else {
            // Handle the key
            result = handleKeyInput(keyCode);
        }

        // Store the last pressed key
        lastKey = keyCode;

        // If a key selection has timed out, the character associated with the
        // current selection must be committed and edit mode exited.

        if (active) {
            // 700 ms after the digit key was first pressed, the pending character is committed.
            // The result then reports whether it was added, replacing the consumed flag.
            if (System.currentTimeMillis() - lastPressTime > 700) {
                result = commitChar();

                active = false;
                dirty = true;
            }
        }
        return result;
    }
}
