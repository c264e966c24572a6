/*
 * A focusable check box that draws a small bold word-wrapped label to the right of one of two
 * images: image 0 when unchecked, image 1 when checked. Confirm keys toggle the state, and up or
 * down deselects the box. Paint and layout both offset the label by the image width plus a 4 px
 * gap.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends UiItem {

    public WordWrapItem label = null;
    public Image[] checkImages = {null, null};
    public boolean checked = false;

    public CheckBoxItem(UiItem parent, int x, int y, int width, int textIndex) {
        super(parent, x, y, width, 0);
        super.visible = true;
        updateSelected(false);
        this.checked = false;
        this.label = new WordWrapItem(this, 0, 0, textIndex, GameConfig.getSmallBoldFont());
        try {
            this.checkImages[0] = Image.createImage(GameConfig.imagePathsC[0]);
            this.checkImages[1] = Image.createImage(GameConfig.imagePathsC[1]);
        } catch (IOException iOException) {
            this.checkImages[0] = null;
            this.checkImages[1] = null;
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
            this.checked = !this.checked;
            return true;
        }
        // Only negative key codes count for up and down; the box deselects itself and reports the
        // key handled, and ScrollPanel2.handleKey then checks isActive to move focus.
        if (keyCode < 0 && (GameConfig.safeGameAction(keyCode) == Canvas.UP
                || GameConfig.safeGameAction(keyCode) == Canvas.DOWN)) {
            updateSelected(false);
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (isActive()) {
            // The highlight is set only for this paint call and reset after drawing, so it never
            // carries over to a later frame.
            this.label.selected = true;
        }
        int selectedFlag = this.checked ? 1 : 0;
        this.label.paint(graphics, offsetX + super.x + this.checkImages[selectedFlag].getWidth() + 4, offsetY + getY());
        graphics.drawImage(this.checkImages[selectedFlag], offsetX + super.x, offsetY + getY() + 2, Graphics.TOP | Graphics.LEFT);
        this.label.selected = false;
    }

    public final int getWidth() {
        // Label width plus image width plus 6 px; a 40 px label with a 12 px image gives 58.
        return this.label.getWidth() + 6 + this.checkImages[0].getWidth();
    }

    public final void layout(int parentX) {
        // The label is offset by the image and its 4 px gap, matching paint.
        this.label.layout(parentX + super.x + this.checkImages[0].getWidth() + 4);
    }

    public final int getHeight() {
        return this.label.getHeight();
    }
}
