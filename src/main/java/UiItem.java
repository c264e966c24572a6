/*
 * Base for screen items that carry a position, size, alignment, visibility, selection and a parent
 * item. Subclasses supply drawing and key handling, and may override layout, which does nothing
 * here.
 */
import javax.microedition.lcdui.Graphics;

public abstract class UiItem {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public byte alignment = 0;

    public boolean visible = false;
    public boolean selected = false;
    public UiItem parent = null;

    public UiItem(UiItem parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public abstract void paint(Graphics g, int xOff, int yOff);
    public abstract boolean handleKey(int keyState);

    public void layout(int parentX) {}

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public final boolean isActive() {
        // An item is active only while it is both visible and selected.
        if (!visible || !selected) return false;
        return true;
    }

    public final void updateSelected(boolean newState) {
        // An invisible item never becomes selected, whatever newState is.
        selected = visible && newState;
    }

    public void onSelect(boolean select, byte cause) {
        // The cause is ignored here; subclasses may use it.
        updateSelected(select);
    }

    public void setAlignment(byte mode) {
        alignment = mode;
    }
}
