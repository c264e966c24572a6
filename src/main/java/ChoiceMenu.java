/*
 * A single-choice list: a bold header followed by up to three small-font options, each with a mark
 * icon in a 20 px left column that shows whether it is the chosen one. Two indices are kept:
 * cursorIndex is the focused option, and selectedIndex is the chosen one, which a confirm key
 * copies from the cursor. Up and down move the cursor. Past the first or last option they deselect
 * the menu instead of wrapping, so the enclosing panel can move focus. onSelect places the cursor
 * at the top or bottom depending on the direction from which focus arrives.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu extends UiItem {

    public WordWrapItem header = null;
    public Image[] markIcons = {null, null};
    public WordWrapItem[] items = null;
    public int itemCount = 0;
    public int selectedIndex = 0;
    public int cursorIndex = 0;
    public int iconX = 0;

    public ChoiceMenu(UiItem parent, int x, int y, int textIndex) {
        super(parent, x, y, 0, 0);
        super.visible = true;
        updateSelected(false);
        this.header = new WordWrapItem(this, 0, 0, textIndex, GameConfig.getSmallBoldFont());
        // Room for three options, so addItem may be called at most three times.
        this.items = new WordWrapItem[3];
        super.width = this.header.getWidth();
        // The second option starts out chosen.
        this.selectedIndex = 1;
        try {
            this.markIcons[0] = Image.createImage(GameConfig.imagePathsC[0]);
            this.markIcons[1] = Image.createImage(GameConfig.imagePathsC[1]);
            // Right-aligns the icon inside the 20 px column where option text starts, leaving a 3
            // px gap: a 12 px icon sits at x 5.
            this.iconX = 20 - this.markIcons[0].getWidth() - 3;
        } catch (IOException iOException) {
            this.markIcons[0] = null;
            this.markIcons[1] = null;
        }
    }

    public final boolean handleKey(int keyCode) {
        if (!isActive()) {
            return false;
        }
        // confirm keys: two soft keys or the select game actions
        if (GameConfig.mapKeyCode(keyCode) == -5
                || GameConfig.mapKeyCode(keyCode) == -6
                || GameConfig.safeGameAction(keyCode) == Canvas.RIGHT
                || GameConfig.safeGameAction(keyCode) == Canvas.FIRE) {
            this.selectedIndex = this.cursorIndex;
            return true;
        }
        // Up and down are handled only for negative key codes; anything else falls through to
        // false.
        if (keyCode < 0) {
            if (GameConfig.safeGameAction(keyCode) == Canvas.UP) {
                // At the top the menu deselects itself rather than wrapping, and still reports the
                // key handled so ScrollPanel2 can move focus to the previous child.
                if (this.cursorIndex - 1 < 0) {
                    updateSelected(false);
                } else {
                    this.cursorIndex--;
                }
                return true;
            }
            if (GameConfig.safeGameAction(keyCode) == Canvas.DOWN) {
                if (this.cursorIndex + 1 >= this.itemCount) {
                    updateSelected(false);
                } else {
                    this.cursorIndex++;
                }
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        this.header.paint(graphics, offsetX + super.x, offsetY + getY());
        int yOffset = 0;
        // Options are stacked below the header, and totalHeight grows by each option's height so
        // that the next option starts directly after it.
        int totalHeight = this.header.getHeight();
        for (int i = 0; i < this.itemCount; i++) {
            if (isActive() && i == this.cursorIndex) {
                this.items[i].selected = true;
            }
            // Icon 1 marks the chosen option and icon 0 marks the others, independent of the
            // cursor highlight set just above.
            int selectedFlag = i == this.selectedIndex ? 1 : 0;
            this.items[i].paint(graphics, offsetX + super.x, offsetY + getY() + totalHeight);
            if (this.markIcons[selectedFlag] != null) {
                // The icon is nudged 2 px down to line up with the text.
                graphics.drawImage(this.markIcons[selectedFlag], this.iconX + offsetX + super.x, offsetY + getY() + totalHeight + 2, Graphics.TOP | Graphics.LEFT);
            }
            totalHeight += this.items[i].getHeight();
            // The highlight is reset after each row, so only the cursor row is highlighted in a
            // given paint.
            this.items[i].selected = false;
        }
    }

    public final void addItem(int textIndex) {
        // Options are indented 20 px, the width of the icon column.
        this.items[this.itemCount] = new WordWrapItem(this, 20, 0, textIndex, GameConfig.getSmallFont());
        this.itemCount++;
    }

    public final int getWidth() {
        int maxWidth = this.header.getWidth();
        for (int i = 0; i < this.itemCount; i++) {
            // Counts icon width plus 3 px; 50 px text with a 12 px icon gives 65, which is then
            // compared with the header width.
            int width = this.items[i].getWidth() + this.markIcons[0].getWidth() + 3;
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    public final void onSelect(boolean selected, byte direction) {
        updateSelected(selected);
        // Direction 3, sent by ScrollPanel2.focusNext when moving down, starts the cursor on the
        // first option; 4, from focusPrevious, starts it on the last; other values keep it.
        if (direction == 3) {
            this.cursorIndex = 0;
        } else if (direction == 4) {
            this.cursorIndex = this.itemCount - 1;
        }
    }

    public final void layout(int parentX) {
        this.header.layout(parentX + super.x);
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].layout(parentX + super.x);
        }
    }

    public final int getHeight() {
        int totalHeight = this.header.getHeight();
        for (int i = 0; i < this.itemCount; i++) {
            totalHeight += this.items[i].getHeight();
        }
        return totalHeight;
    }
}
