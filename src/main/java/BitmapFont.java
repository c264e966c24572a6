import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A font drawn from a strip of glyph bitmaps. A code is a char's index in the font's CharTable.
 * The font file holds the height, the line height, the row step, the glyph count, one width byte
 * per glyph, then a PNG image with the glyphs side by side in code order.
 */
public final class BitmapFont {
    // Data

    // Pixel height of the glyphs
    public int height = 0;

    // Height of a text line
    public int lineHeight = 0;

    // Distance between two rows of a list
    public int stepSize = 0;

    // Table of the chars of this font
    private CharTable table = null;

    // Width and left edge in the strip of each glyph
    private byte[] widths = null;
    private int[] offsets = null;

    // The glyph strip
    private Image glyphs = null;

    /*
     * Loads the font file at the given resource path; its glyphs follow the order of the given
     * char table.
     */
    public BitmapFont(String path, CharTable table) throws IOException {
        this.table = table;

        InputStream is = this.getClass().getResourceAsStream(path);
        height = is.read();
        lineHeight = is.read();
        stepSize = is.read();

        // Read the glyph widths and place the glyphs one after another
        widths = new byte[is.read()];
        offsets = new int[widths.length];
        int left = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = StreamReader.readByte(is);
            offsets[i] = left;
            left += widths[i] & 0xff;
        }

        // The rest of the file is the image
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;
        while ((count = is.read(buffer)) > 0) {
            image.write(buffer, 0, count);
        }
        is.close();
        glyphs = Image.createImage(image.toByteArray(), 0, image.size());
    }

    // Codes

    public final byte codeOf(char ch) {
        return table.indexOf(ch);
    }

    public final byte charCodeOf(char ch) {
        return codeOf(ch);
    }

    /*
     * Returns the code the table maps the given code to: the plain lower-case letter for upper-case
     * and accented letters, the code itself for other chars.
     */
    public final byte normalize(byte code) {
        return table.mapValue(code);
    }

    public final byte[] toBytes(String text) {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codeOf(text.charAt(i));
        }
        return result;
    }

    public final String toText(byte[] data) {
        return toText(data, 0, data.length);
    }

    /*
     * The run may lie in a ring: byte i is read at (offset + i) modulo the array's length.
     */
    public final String toText(byte[] data, int offset, int length) {
        StringBuffer result = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            result.append(table.charAt(data[(offset + i) % data.length]));
        }
        return result.toString();
    }

    // Widths

    public final int charWidth(byte code) {
        // Codes without a glyph, such as the data's markers, take no room
        if ((code & 0xff) >= widths.length) {
            return 0;
        }
        return widths[code & 0xff] & 0xff;
    }

    public final int charWidth(char ch) {
        return charWidth(codeOf(ch));
    }

    public final int stringWidth(String text) {
        return measureString(text);
    }

    public final int stringWidth(byte[] data) {
        return measureBytes(data);
    }

    public final int measureString(String text) {
        return measureBytes(toBytes(text));
    }

    public final int measureBytes(byte[] data) {
        return measure(data, 0, data.length, null);
    }

    public final int measureBytes(byte[] data, int offset, int length) {
        return measure(data, offset, length, null);
    }

    public final int measureEncoded(byte[] data, int offset, int length, ByteTable codes) {
        return measure(data, offset, length, codes);
    }

    /*
     * Measures a run that may lie in a ring. A code listed in the given table stands for the bytes
     * of its value, which are measured in its place; codes may be null.
     */
    public final int measure(byte[] data, int offset, int length, ByteTable codes) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            byte code = data[(offset + i) % data.length];
            byte[] value = (codes == null) ? null : codes.lookup(code);
            if (value == null) {
                result += charWidth(code);
            } else {
                for (int k = 0; k < value.length; k++) {
                    result += charWidth(value[k]);
                }
            }
        }
        return result;
    }

    // Drawing

    public final void drawString(Graphics g, String text, int x, int y) {
        drawText(g, toBytes(text), x, y, null);
    }

    public final void drawText(Graphics g, byte[] data, int x, int y, ByteTable codes) {
        draw(g, data, 0, data.length, x, y, 0, codes);
    }

    public final void drawBytes(Graphics g, byte[] data, int offset, int length, int x, int y,
            int reserved, ByteTable codes) {
        draw(g, data, offset, length, x, y, reserved, codes);
    }

    /*
     * Draws a run that may lie in a ring, with its top left corner at x, y. Codes listed in the
     * given table are drawn as the bytes of their value. The reserved value is not used by this
     * font.
     */
    public final void draw(Graphics g, byte[] data, int offset, int length, int x, int y,
            int reserved, ByteTable codes) {
        for (int i = 0; i < length; i++) {
            byte code = data[(offset + i) % data.length];
            byte[] value = (codes == null) ? null : codes.lookup(code);
            if (value == null) {
                x += drawGlyph(g, code, x, y);
            } else {
                for (int k = 0; k < value.length; k++) {
                    x += drawGlyph(g, value[k], x, y);
                }
            }
        }
    }

    /*
     * Draws one glyph and returns its width.
     */
    private int drawGlyph(Graphics g, byte code, int x, int y) {
        int width = charWidth(code);
        if (width > 0) {
            g.drawRegion(glyphs, offsets[code & 0xff], 0, width, height, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
        return width;
    }
}
