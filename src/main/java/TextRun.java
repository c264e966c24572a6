/*
 * Holds one segment of byte-encoded text with a bitmap font, a horizontal origin and a code table
 * that is passed to every font call. setText keeps a reference to the array rather than a copy,
 * and it measures the width once. That cached width is what lets paintHighlight draw the grey box
 * without measuring again.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRun {

    private short originX = 0;
    private BitmapFont font = null;
    private byte[] textBytes = null;
    private int textOffset = 0;
    private int textLength = 0;
    private int textWidth = 0;
    public boolean highlighted;
    private ByteTable codes = null;

    public TextRun(int originX, BitmapFont font, byte[] text, int offset, int length, boolean highlighted, ByteTable codes) {
        setup(originX, font, text, offset, length, highlighted, codes);
    }

    public final void setup(int originX, BitmapFont font, byte[] text, int offset, int length, boolean highlighted, ByteTable codes) {
        this.codes = codes;
        // Stored as a short, so origins outside -32768 to 32767 wrap.
        this.originX = (short)originX;
        this.font = font;
        this.highlighted = highlighted;
        setText(text, offset, length);
    }

    private void setText(byte[] text, int offset, int length) {
        this.textBytes = text;
        this.textOffset = offset;
        this.textLength = length;
        this.textWidth = this.font.measure(text, offset, length, this.codes);
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (this.textBytes == null) return;
        this.font.draw(g, this.textBytes, this.textOffset, this.textLength, offsetX + this.originX, offsetY, offsetX + 10, this.codes);
    }

    public final void paintHighlight(Graphics g, int offsetX, int offsetY) {
        if (!this.highlighted) return;
        g.setColor(12303291);
        // The box extends 2 px past the text on each side: 40 px of text gives a 44 px box that
        // starts 2 px left of the origin and is as tall as the font.
        g.fillRect(offsetX + this.originX - 2, offsetY, this.textWidth + 4, this.font.height);
    }

    public final String getText() {
        return this.font.toText(this.textBytes, this.textOffset, this.textLength);
    }
}
