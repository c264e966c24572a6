/*
 * A vertically scrolling container of focusable items, drawn as a clipped grey box with an
 * optional 17 px header strip. addChild stacks children from itemInset and gives focus to the
 * first visible one, and layout totals their heights and centres the panel on screen. Keys go to
 * the focused child first. When the child handles a key and is no longer active, up or down moves
 * focus to the previous or next visible child, wrapping around. scrollOffset then changes so that
 * child fits in the view. getY includes scrollOffset, so children scroll while the box and clip
 * stay fixed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel2 extends UiItem {
    public UiItem[] children;
    public int childCount;
    public int nextY;
    public int focusIndex;
    public boolean showHeader;
    public int scrollOffset;
    /**
     * Keeps the constructor's height as the visible window, whereas layout overwrites height with
     * the full content height.
     */
    private int viewHeight;

    public ScrollPanel2(UiItem parent, int x, int y, int width, int height, int maxChildren, boolean hasHeader) {
        super(parent, x, y, width, height);
        this.focusIndex = -1;
        this.scrollOffset = 0;
        this.children = new UiItem[maxChildren];
        this.childCount = 0;
        this.nextY = GameConfig.itemInset;
        this.showHeader = hasHeader;
        this.viewHeight = height;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        // Clips to the fixed window so that scrolled-out children are not drawn; the caller's clip
        // is restored at the end.
        g.setClip(super.x + offsetX, super.y + offsetY, getWidth(), this.viewHeight);
        g.setColor(12303291);
        // The background covers the content height, capped at the window height.
        g.fillRect(super.x + offsetX, super.y + offsetY, getWidth(), getHeight() > this.viewHeight ? this.viewHeight : getHeight());
        if (this.showHeader) {
            g.setColor(11184810);
            // Uses getY, so the header strip scrolls with the content.
            g.fillRect(super.x + offsetX, getY() + offsetY, getWidth(), 17);
        }
        g.setColor(10066329);
        g.drawRect(super.x + offsetX, super.y + offsetY, getWidth() - 1, getHeight() > this.viewHeight - 1 ? this.viewHeight - 1 : getHeight());
        if (this.showHeader) {
            g.drawLine(super.x + offsetX, getY() + offsetY + 17, super.x + offsetX + getWidth() - 1, getY() + offsetY + 17);
        }
        // Child positions are recomputed on every paint, so height changes made since addChild are
        // picked up.
        int currentY = GameConfig.itemInset;
        for (int i = 0; i < this.childCount; i++) {
            alignChild(i);
            this.children[i].y = currentY;
            currentY += this.children[i].getHeight();
            this.children[i].paint(g, super.x + offsetX, getY() + offsetY);
        }
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private void focusPrevious() {
        for (int i = 0; i < this.childCount; i++) {
            // Adding childCount keeps the index non-negative: with 4 children and focus 0, the
            // first candidate is (4 + 0 - 1) % 4 = 3, the last child.
            int index = (this.childCount + this.focusIndex - 1 - i) % this.childCount;
            if (this.children[index].visible) {
                this.focusIndex = index;
                this.children[index].onSelect(true, (byte)4);
                scrollToChild(index);
                return;
            }
        }
    }

    private void focusNext() {
        for (int i = 0; i < this.childCount; i++) {
            // Wraps forward: with focus on child 3 of 4, child 0 is tried first.
            int index = (this.focusIndex + 1 + i) % this.childCount;
            if (this.children[index].visible) {
                this.focusIndex = index;
                this.children[index].onSelect(true, (byte)3);
                scrollToChild(index);
                return;
            }
        }
    }

    private void scrollToChild(int index) {
        int childY = getY() + this.children[index].getY();
        // If the child's bottom is below the window, content scrolls up by the overflow (bottom
        // 230 against a window end of 200 lowers the offset by 30); if its top is above the
        // window, the offset rises by the gap.
        if (childY + this.children[index].getHeight() > super.y + this.viewHeight) {
            this.scrollOffset += (super.y + this.viewHeight) - (childY + this.children[index].getHeight());
        } else if (childY >= super.y) {
            return;
        } else {
            this.scrollOffset -= childY - super.y;
        }
    }

    public final boolean handleKey(int keyCode) {
        // An unhandled key, or one arriving with nothing focused, returns false to the caller.
        if (this.focusIndex < 0 || !this.children[this.focusIndex].handleKey(keyCode)) {
            return false;
        }
        // Focus moves only after the child gives up its active state, such as a menu stepping past
        // its last option.
        if (!this.children[this.focusIndex].isActive() && keyCode < 0) {
            if (GameConfig.getCanvas().getGameAction(keyCode) == Canvas.UP) {
                focusPrevious();
            } else if (GameConfig.getCanvas().getGameAction(keyCode) == Canvas.DOWN) {
                focusNext();
            }
        }
        return true;
    }

    /**
     * Expects a valid focusIndex. It deselects the current child and then focuses the last child
     * whether or not it is visible, using direction 3 as focusNext does.
     */
    public final void focusLast() {
        this.children[this.focusIndex].updateSelected(false);
        this.focusIndex = this.childCount - 1;
        this.children[this.focusIndex].onSelect(true, (byte)3);
        scrollToChild(this.focusIndex);
    }

    public final void addChild(UiItem item, byte alignment) {
        // When the array is full, the item is dropped silently.
        if (this.childCount >= this.children.length) {
            return;
        }
        this.children[this.childCount] = item;
        this.children[this.childCount].parent = this;
        this.children[this.childCount].y = this.nextY;
        this.nextY += this.children[this.childCount].getHeight();
        this.children[this.childCount].setAlignment(alignment);
        alignChild(this.childCount);
        // Only the first visible child receives initial focus; later visible children do not
        // change it.
        if (this.focusIndex < 0 && this.children[this.childCount].visible) {
            this.focusIndex = this.childCount;
            this.children[this.childCount].updateSelected(true);
        }
        this.childCount++;
    }

    public final void layout(int parentX) {
        int totalHeight = GameConfig.itemInset;
        for (int i = 0; i < this.childCount; i++) {
            this.children[i].layout(parentX + super.x);
            totalHeight += this.children[i].getHeight();
        }
        super.height = totalHeight;
        centerVertically();
    }

    private void centerVertically() {
        // Centres the content height within the screen minus 2 px and padding on both sides: a 320
        // px screen, 200 px content and 10 px padding give (320 - 2 - 200 - 20) / 2 = 49; taller
        // content is clamped at the padding.
        super.y = (GameConfig.getScreenHeight() - 2 - getHeight() - 2 * GameConfig.verticalPadding) / 2;
        if (getY() < GameConfig.verticalPadding) {
            super.y = GameConfig.verticalPadding;
        }
    }

    private void alignChild(int index) {
        // Alignment 0 is left at the margin, 1 is centred and 2 is right at the margin; other
        // values leave x unchanged.
        if (this.children[index].alignment == 0) {
            this.children[index].x = GameConfig.margin;
        } else if (this.children[index].alignment == 1) {
            this.children[index].x = (getWidth() - this.children[index].getWidth()) / 2;
        } else if (this.children[index].alignment == 2) {
            this.children[index].x = getWidth() - this.children[index].getWidth() - GameConfig.margin;
        }
    }

    public final int getY() {
        return super.y + this.scrollOffset;
    }
}
