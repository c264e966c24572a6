/*
 * Draws the text found by textIndex word by word and moves a word to the next row when its end
 * would pass the panel's right limit, then sets height to the rows used. layout repeats the same
 * wrapping without drawing, so height is known before the first paint.
 */
import javax.microedition.lcdui.Graphics;

public class WordWrapItem extends UiItem {
    public int textIndex = 0;
    public BitmapFont font = null;

    public WordWrapItem(UiItem parent, int parentX, int parentY, int textIndex, BitmapFont font) {
        super(parent, parentX, parentY, 0, 0);
        this.font = font;
        this.textIndex = textIndex;
        // Starts as a single line; paint and layout recompute the height from the row count.
        height = this.font.lineHeight;
        visible = false;
    }

    public boolean handleKey(int key) {
        return false;
    }

    public void paint(Graphics g, int parentX, int parentY) {
        if (selected) {
            g.setColor(0xDDDDDD);
            // The selection band spans the panel width and uses the height set by the last paint
            // or layout.
            g.fillRect(GameConfig.leftOffset + 3, parentY + getY() - 1, GameConfig.panelWidth - 6, this.getHeight());
        }
        
        byte[] bytes = GameConfig.getTextBytes(textIndex);
        int startX = 0;
        int xOffset = 0;
        int width = 0;
        int row = 0;
        // idx runs one past the end so that the last word is handled like one followed by a space.
        // xOffset is the x where the current word ends, and width is the x where it starts.
        // Example: with start x 10, limit 100, 40-wide words and 4-wide spaces, the first two
        // words draw at 10 and 54; the third ends at 138, so it moves to row 1 and draws at 10.
        for (int idx = 0; idx <= bytes.length; ++idx) {
        
            if (idx == bytes.length || bytes[idx] == GameConfig.getSmallFont().charCodeOf(' ')) {  
                // At the end of the text, a word wraps only if it is not the first on its row.
                if (xOffset + parentX + x > GameConfig.leftOffset + GameConfig.panelWidth - GameConfig.margin && (idx < bytes.length || width > 0)) {
                    row++;
                    xOffset -= width;
                    width = 0;
                }
                if (idx < bytes.length) {
                    xOffset += font.charWidth(bytes[idx]);
                }
                font.drawBytes(
                    g,
                    bytes,
                    startX,
                    idx - startX,
                    width + parentX + x,
                    parentY + getY() + row * (font.lineHeight + 1),
                    0,
                    null
                );
                
                startX = idx + 1;
                width = xOffset;
            } else {
                xOffset += font.charWidth(bytes[idx]);
            }
        }
        // Each row is lineHeight + 1 pixels tall.
        height = (row + 1) * (font.lineHeight + 1);
    }

    public final int getWidth() {
        // Width of the whole text on one line, without wrapping.
        return font.measureBytes(GameConfig.getTextBytes(textIndex));
    }

    /**
     * Repeats paint's wrapping without drawing, so height is right before the first paint.
     */
    public final void layout(int parentX) {
        byte[] bytes = GameConfig.getTextBytes(textIndex);
        int width = 0;
        int xOffset = 0;
        int row = 0;
        // Here the roles swap: width is the x where the current word ends, and xOffset is where it
        // starts.
        for (int idx = 0; idx <= bytes.length; ++idx) {

            if (idx == bytes.length || bytes[idx] == GameConfig.getSmallFont().charCodeOf(' ')) {  
                if (width + parentX + x > GameConfig.leftOffset + GameConfig.panelWidth - GameConfig.margin && (idx < bytes.length || xOffset > 0)) {
                    row++;
                    width -= xOffset;
                    xOffset = 0;
                }
                if (idx < bytes.length) {
                    width += font.charWidth(bytes[idx]);
                }
                xOffset = width;
            } else {
                width += font.charWidth(bytes[idx]);
            }
        }
        height = (row + 1) * (font.lineHeight + 1);
    }
}
