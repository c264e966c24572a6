/*
 * Bordered panel that shows a window of lines from a WrappedText and scrolls it one line per step
 * with UP/DOWN. visibleRows is fixed at construction from the height and the small font's step
 * size, and setText resets the scroll position and line count. handleKey is polled with the held
 * key and decides when to step, repeating faster the longer a key is held.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScrollPanel extends UiItem
{
    /**
     * Rows that fit the padded height, plus one, so a partly visible last row is drawn and
     * clipped.
     */
    public byte visibleRows = 0;

    public byte itemCount = 0;

    public byte rowHeight = 0;

    /**
     * Milliseconds between repeated steps while a key is held, divided by the hold speed factor.
     */
    public int scrollDelay = 300;

    public static int paddingX = 5;

    public static int paddingY = 4;

    /**
     * Key from the previous handleKey call; a different code restarts holdStart and counts as a
     * fresh press.
     */
    public int lastKey = 0;

    public long lastScrollTime = 0L;

    public long holdStart = 0L;

    private WrappedText text = null;

    /**
     * Index of the first line drawn.
     */
    public int scrollIndex = 0;

    public int selectedIndex = 0;

    public ScrollPanel(UiItem parent, int x, int y, int width, int height)
    {
        super(parent, x, y, width, height);
        visible = true;
        rowHeight = (byte)(GameConfig.getSmallFont().stepSize + 1);

        // For example, height 100 and rowHeight 12 give 1 + 92 / 12 = 8 rows.
        visibleRows = (byte)(1 + (this.height - paddingY * 2) / rowHeight);
    }

    /**
     * Fills the inside, draws one colour along the top and left edges and another along the bottom
     * and right, then the lines.
     */
    public void paint(Graphics g, int parentX, int parentY)
    {
        int x = parentX + this.x;
        int y = parentY + this.getY();
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(4473924);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + height - 2);

        g.setColor(10066329);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
        paintItems(g, x, y);
        System.gc();
    }

    /**
     * Clips to the padded interior so rows stay inside the border, draws lines from scrollIndex
     * until visibleRows or itemCount is reached, then restores the caller's clip.
     */
    public void paintItems(Graphics g, int parentX, int parentY)
    {
        if (text == null) return;
        int oldCX = g.getClipX(), oldCY = g.getClipY(), oldCW = g.getClipWidth(), oldCH = g.getClipHeight();
        g.setClip(parentX + getPaddingX(), parentY + getPaddingY(), getInnerWidth(), getInnerHeight());
        for (int i = 0, row; i < visibleRows && (row = scrollIndex + i) < itemCount; i++)
        {
            GameConfig.getSmallFont().drawText(g, text.getLine(row), parentX + paddingX, parentY + paddingY + i * rowHeight, null);
        }
        g.setClip(oldCX, oldCY, oldCW, oldCH);
    }

    /**
     * Returns true only when it scrolled, meaning a repaint is needed. A new key scrolls at once,
     * and a held key repeats every scrollDelay / speedFactor ms. Only negative key codes whose
     * game action is UP or DOWN scroll.
     */
    public final boolean handleKey(int pressedKey)
    {
        boolean redraw = false;
        boolean keyChanged = false;
        int speedFactor;

        if (pressedKey != lastKey)
        {
            holdStart = System.currentTimeMillis();
            lastKey = pressedKey;
            lastScrollTime = System.currentTimeMillis();
            keyChanged = true;
        }

        if (pressedKey != Integer.MAX_VALUE)
        {
            // scrolling speeds up the longer the key is held, up to four times
            if ((speedFactor = (int) ((System.currentTimeMillis() - holdStart) / 500) + 1) > 4) speedFactor = 4;

            if (keyChanged || System.currentTimeMillis() - lastScrollTime > scrollDelay / speedFactor)
            {
                if (pressedKey != Integer.MAX_VALUE)
                {
                    if (pressedKey < 0)
                    {
                        if (GameConfig.safeGameAction(pressedKey) == Canvas.DOWN)
                        {
                            scrollDown();
                            redraw = true;
                        }
                        else if (GameConfig.safeGameAction(pressedKey) == Canvas.UP)
                        {
                            scrollUp();
                            redraw = true;
                        }
                    }
                }
                // The time resets even when nothing scrolled, so every held key keeps the same
                // repeat pacing.
                lastScrollTime = System.currentTimeMillis();
            }
        }
        return redraw;
    }

    public final int getInnerWidth() { return width - (2 * paddingX); }

    public final int getInnerHeight() { return height - (2 * paddingY); }

    public static int getPaddingX() { return paddingX; }

    public static int getPaddingY() { return paddingY; }

    /**
     * aText must not be null, since its line count is read at once; the view returns to the first
     * line.
     */
    public final void setText(WrappedText aText)
    {
        scrollIndex = 0;
        text = aText;
        itemCount = (byte) text.getLineCount();
    }

    public void scrollUp()
    {
        if (scrollIndex > 0)
        {
            scrollIndex--;
        }
    }

    public void scrollDown()
    {
        if (scrollIndex + visibleRows < itemCount+1)
        {
            scrollIndex++;
        }
    }
}
