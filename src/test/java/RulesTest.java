/*
 * Checks the program's helper rules, each test calling the real classes once the Emulator has
 * loaded them: string comparison that ignores case, accents, bracketed parts and spaces; key-code
 * mapping per layout; char and byte tables; multi-tap input timing; line wrapping; font measuring
 * over a ring; entry paging in KeyButton; and layout in the paged view. The helpers turn plain
 * strings into small-font codes and back, so each expectation can be written as readable text.
 * Some tests change GameConfig's static state, such as the key layout or selection, and put it
 * back in a finally block so later tests see the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on the classes of MainCl started once in the test's own loader,
 * so that fonts, texts and key layout are those the program loads.
 */
public class RulesTest {
    /**
     * Means no key: mapKeyCode is expected to return it for a code a layout leaves unmapped, and
     * handleKey is fed it as a tick with no key pressed, on which the input field may commit a
     * letter whose time is up.
     */
    static final int NONE = Integer.MAX_VALUE;

    @BeforeClass
    public static void start() throws Exception {
        new Emulator(RulesTest.class.getClassLoader(), "memory");
    }

    static byte[] codes(String text) {
        // Every helper encodes with the small font, so both sides of a comparison use the same
        // code table.
        return GameConfig.getSmallFont().toBytes(text);
    }

    static int compare(String a, String b) {
        return GameConfig.compareStrings(codes(a), codes(b));
    }

    /** The head of the top entry: its codes up to the first marker. */
    static String head(KeyButton key) {
        StringBuilder head = new StringBuilder();
        // Walks from startIndex with the index taken modulo the ring length, so an entry that
        // wraps past the end is still read, and stops at the first negative byte.
        for (int i = key.startIndex; key.text[i % key.text.length] >= 0; i++) {
            head.append(GameConfig.getSmallFont().toText(key.text, i % key.text.length, 1));
        }
        return head.toString();
    }

    static String decode(KeyButton key, int number) {
        byte[] buffer = new byte[key.bufferSize];
        // decode returns how many codes it wrote into the buffer, and only that many are turned
        // back into text.
        return GameConfig.getSmallFont().toText(buffer, 0, key.decode(number, buffer));
    }

    /**
     * Writes text into a ring otherwise filled with -1, from start on, and lays it out in the view:
     * strings as codes, numbers as markers.
     */
    static List<String> layOut(PagedTextView view, KeyButton key, int start, Object... text) throws Exception {
        // Filling with -1 first means every slot not written below reads as that marker.
        Arrays.fill(key.text, (byte) -1);
        int at = start;
        for (Object part : text) {
            // A number part becomes a single byte, so -6 is written as one marker byte rather than
            // as codes.
            byte[] bytes = part instanceof String ? codes((String) part) : new byte[] {((Integer) part).byteValue()};
            for (byte b : bytes) {
                // Writing modulo the length wraps past the end; with start = length - 3, "ab", -6
                // fill the last three slots and "cd" begins at slot 0.
                key.text[at++ % key.text.length] = b;
            }
        }
        key.startIndex = start;
        view.setSource((byte) 0);
        // Layout finishes asynchronously, so this polls every 20 ms until the private
        // refreshPending flag, read by reflection, and rendering are both false; the test timeouts
        // bound the wait.
        while ((Boolean) Emulator.field(view, "refreshPending") || view.rendering) {
            Thread.sleep(20);
        }
        return Emulator.rows(view);
    }

    @Test
    public void compareStringsSeesLettersAloneAndRanksAPrefixFirst() {
        assertEquals(0, compare("House", "house"));
        assertEquals(0, compare("Mädchen", "madchen"));
        assertEquals(0, compare("Straße", "strase"));
        // Bracketed parts and spaces are skipped, so these pairs rank as equal.
        assertEquals(0, compare("[x] bank", "bank"));
        assertEquals(0, compare("(der) see", "see"));
        assertEquals(0, compare("ice cream", "icecream"));
        assertEquals(-1, compare("apple", "bank"));
        assertEquals(1, compare("bank", "apple"));
        // When one string is a prefix of the other, the shorter ranks first, giving -1 here and 1
        // when swapped.
        assertEquals(-1, compare("ice", "ice cream"));
        assertEquals(1, compare("ice cream", "ice"));
    }

    @Test
    public void compareStringsAtReadsTheRingAcrossItsEndAndStopsAtAMarker() {
        byte[] ring = new byte[GameConfig.ringSize];
        byte[] entry = codes("(x)House");
        // Starting 4 before the end puts the first 4 of the 8 codes of "(x)House" in the last
        // slots and the rest at the start of the ring.
        int start = ring.length - 4;
        for (int i = 0; i < entry.length; i++) {
            ring[(start + i) % ring.length] = entry[i];
        }
        // The marker after the entry is where the comparison must stop reading the ring.
        ring[(start + entry.length) % ring.length] = -3;

        assertEquals(0, GameConfig.compareStringsAt(ring, codes("house"), start, 5));
        // A key that is a prefix of the entry matches, unlike compareStrings above, since only the
        // key's length of letters is compared.
        assertEquals(0, GameConfig.compareStringsAt(ring, codes("hou"), start, 3));
        assertEquals(0, GameConfig.compareStringsAt(ring, codes("ho [x] u"), start, 8));
        // The sign is the ring entry relative to the key: "hou" is above "hot", "ho" below "hz",
        // and the entry, ending at the marker, is below the longer "houses".
        assertEquals(1, GameConfig.compareStringsAt(ring, codes("hot"), start, 3));
        assertEquals(-1, GameConfig.compareStringsAt(ring, codes("hz"), start, 2));
        assertEquals(-1, GameConfig.compareStringsAt(ring, codes("houses"), start, 6));
    }

    @Test
    public void mapKeyCodeFollowsEachLayout() throws Exception {
        // keyLayout is a private static field, so it is set by reflection and restored to 0 in the
        // finally block.
        Field layout = GameConfig.class.getDeclaredField("keyLayout");
        layout.setAccessible(true);
        assertEquals(0, GameConfig.getKeyLayout());
        try {
            // Each row holds pairs of raw code and expected mapped code; NONE marks a code that
            // layout does not map.
            int[][] layouts = {
                {-5, -5, -6, -6, 105, -6, -202, -6, -7, -7, -16, -8, -204, -8, -11, -11, -26, NONE},
                {-26, -5, -62, -4, -61, -3, -4, -7, -60, -2, -1, -6, -59, -1, -5, NONE},
                {-20, -5, -5, -4, -6, -2, 22, -7, -21, -6, -2, -3, -1, -1, -11, NONE},
            };
            for (int i = 0; i < layouts.length; i++) {
                layout.setInt(null, i);
                // These two codes must map the same way whatever the layout.
                assertEquals(-5, GameConfig.mapKeyCode(-256));
                assertEquals(-7, GameConfig.mapKeyCode(-257));
                for (int k = 0; k < layouts[i].length; k += 2) {
                    assertEquals("layout " + i + " key " + layouts[i][k], layouts[i][k + 1],
                            GameConfig.mapKeyCode(layouts[i][k]));
                }
            }
        } finally {
            layout.setInt(null, 0);
        }
    }

    @Test
    public void charTableAndByteTableReadTheirFormats() throws Exception {
        CharTable table = new CharTable("/font/table");
        assertEquals(GameConfig.letterStart, table.indexOf('a'));
        assertEquals('ü', table.charAt(table.indexOf('ü')));
        // Accented capitals and ß fold to plain lowercase letters, while a symbol such as # maps
        // to itself.
        assertEquals(table.indexOf('u'), table.mapValue(table.indexOf('Ü')));
        assertEquals(table.indexOf('s'), table.mapValue(table.indexOf('ß')));
        assertEquals(table.indexOf('#'), table.mapValue(table.indexOf('#')));
        // A character absent from the table gives index 0, and a negative code gives char 0 and
        // map value 0.
        assertEquals(0, table.indexOf('€'));
        assertEquals(0, table.charAt((byte) -2));
        assertEquals(0, table.mapValue((byte) -2));

        // 200 chars and no map bytes: each maps to itself, past index 127 too
        byte[] wide = new byte[2 + 400];
        // A two-byte count of 200, then two bytes per character and no map bytes after them.
        wide[1] = (byte) 200;
        for (int i = 0; i < 200; i++) {
            wide[2 + 2 * i] = (byte) (' ' + i);
        }
        // Written beside the compiled test classes, the root of their code source, so the resource
        // path "/wide" finds it.
        Files.write(new File(new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "wide").toPath(), wide);
        CharTable plain = new CharTable("/wide");
        // Index 150 does not fit a signed byte and comes back negative, hence the mask.
        assertEquals(150, plain.mapValue(plain.indexOf((char) (' ' + 150))) & 0xff);
        assertEquals(5, plain.mapValue((byte) 5));

        // After the header, each entry is a key byte, a length and that many bytes: 5 gives {7, 8}
        // and 9 gives {3}.
        ByteTable codes = new ByteTable(new ByteArrayInputStream(new byte[] {2, 0, 5, 2, 7, 8, 9, 1, 3}));
        assertArrayEquals(new byte[] {7, 8}, codes.lookup((byte) 5));
        assertArrayEquals(new byte[] {3}, codes.lookup((byte) 9));
        // 7 appears only inside a value, never as a key, so the lookup finds nothing.
        assertNull(codes.lookup((byte) 7));
        assertNull(new ByteTable(new ByteArrayInputStream(new byte[] {0})).lookup((byte) 0));
    }

    @Test
    public void inputFieldCyclesCommitsDropsAndClears() throws Exception {
        InputField field = new InputField(0, 0, 100, 22);
        // Six presses of '7' separated by empty ticks cycle the pending letter without committing
        // it.
        for (int i = 0; i < 6; i++) {
            field.handleKey('7');
            field.handleKey(NONE);
        }
        assertTrue(field.active);
        assertEquals("", field.text);
        // After 750 ms with no new press, an empty tick commits the pending letter, here "p".
        Thread.sleep(750);
        field.handleKey(NONE);
        assertFalse(field.active);
        assertEquals("p", field.text);

        field.handleKey('2');
        field.handleKey(NONE);
        // '#' commits the pending letter at once, without waiting.
        field.handleKey('#');
        assertEquals("pa", field.text);
        field.handleKey('3');
        field.handleKey(NONE);
        field.handleKey('3');
        // The second '3' cycles the pending letter on, and -4 commits it, appending "e".
        field.handleKey(-4);
        assertEquals("pae", field.text);
        field.handleKey('4');
        // -3 drops the pending letter, leaving the text unchanged and the field inactive.
        field.handleKey(-3);
        field.handleKey(NONE);
        assertFalse(field.active);
        assertEquals("pae", field.text);

        long end = System.currentTimeMillis() + 1100;
        // Holding '*', seen as a press every 15 ms for 1.1 s, clears the whole text.
        while (System.currentTimeMillis() < end) {
            field.handleKey('*');
            Thread.sleep(15);
        }
        assertEquals("", field.text);

        while (field.text.length() < 100) {
            field.text += "a";
        }
        // The text may grow to 101 characters but no further, so the second try leaves the length
        // as it is.
        for (int i = 0; i < 2; i++) {
            field.handleKey('2');
            field.handleKey('#');
            assertEquals(101, field.text.length());
        }
    }

    @Test(timeout = 10000)
    public void wrappedTextBreaksAtSpacesKeeps127LinesAndReadsAShortFile() throws Exception {
        WrappedText text = new WrappedText("/eula.txt", 60);
        // Lines read from the file come first, so only those added after first are checked.
        int first = text.getLineCount();
        String words = "one two three four five six seven eight nine ten";
        text.wrapText(words);

        StringBuilder joined = new StringBuilder();
        for (int i = first; i < text.getLineCount(); i++) {
            assertTrue(GameConfig.getSmallFont().stringWidth(text.getLine(i)) <= 60);
            // Rejoining the wrapped lines with single spaces rebuilds the input, which shows
            // breaks fall only at spaces and drop them.
            joined.append(i > first ? " " : "").append(GameConfig.getSmallFont().toText(text.getLine(i)));
        }
        assertTrue(text.getLineCount() - first > 2);
        assertEquals(words, joined.toString());

        // The 127th line, ending a line and wrapped off a longer one
        for (String line : new String[] {"one", words}) {
            WrappedText full = new WrappedText("/eula.txt", 60);
            while (full.getLineCount() < 126) {
                full.wrapText("one");
            }
            full.wrapText(line);
            assertEquals(127, full.getLineCount());
            assertArrayEquals(line.equals(words) ? text.getLine(first) : codes("one"), full.getLine(126));
        }

        // A text file shorter than the unwrapped lines
        TextResource labels = new TextResource("/eula.txt", 60);
        String eula = new String(RulesTest.class.getResourceAsStream("/eula.txt").readAllBytes(), "UTF-8");
        assertArrayEquals(GameConfig.getSmallBoldFont().toBytes(eula.split("\n")[0]), labels.getLabel(0));
        // The file has fewer lines than there are labels, so the last label is empty.
        assertEquals(0, labels.getLabel(GameConfig.labelCount - 1).length);
    }

    @Test
    public void bitmapFontReadsCodesAcrossTheRingAndExpandsTableCodes() throws Exception {
        BitmapFont font = GameConfig.getSmallFont();
        assertEquals("Straße grün", font.toText(font.toBytes("Straße grün")));

        // Placed at 4 in a ring of 6, "abcd" occupies slots 4, 5, 0 and 1.
        byte[] ring = new byte[6];
        byte[] word = font.toBytes("abcd");
        for (int i = 0; i < word.length; i++) {
            ring[(4 + i) % ring.length] = word[i];
        }
        assertEquals("abcd", font.toText(ring, 4, 4));
        assertEquals(font.stringWidth("abcd"), font.measure(ring, 4, 4, null));
        // A negative code is a marker and takes no width.
        assertEquals(0, font.charWidth((byte) -2));

        byte x = font.codeOf('x');
        byte[] yz = font.toBytes("yz");
        // The table expands the code for 'x' into the codes for "yz", so measuring "ax" must give
        // the width of "ayz".
        ByteTable codes = new ByteTable(new ByteArrayInputStream(new byte[] {1, 0, x, 2, yz[0], yz[1]}));
        assertEquals(font.stringWidth("ayz"), font.measureEncoded(font.toBytes("ax"), 0, 2, codes));
    }

    @Test
    public void keyButtonFindsPagesBothWaysAndDecodes() {
        KeyButton key = new KeyButton("/data/A");
        // Entries are numbered from 0, and 52 is the last one.
        assertEquals("apple", decode(key, 0));
        assertEquals("year", decode(key, 52));

        assertTrue(key.fetch("*", null));
        assertEquals(0, key.startIndex);
        assertFalse(key.prepareBack());

        assertTrue(key.fetch("mo", null));
        assertEquals("moon", head(key));
        // A missing word yields false and leaves the next entry on top, still within the first
        // block.
        assertFalse(key.fetch("mu", null));
        assertEquals("night", head(key));
        assertTrue(key.startIndex < GameConfig.blockSize);
        assertFalse(key.fetch("zzz", null));
        assertEquals("year", head(key));
        // Recycling past the last entry leaves -1 on top, and doing it again changes nothing.
        key.recycle();
        assertEquals(-1, key.text[key.startIndex]);
        key.recycle();
        assertEquals(-1, key.text[key.startIndex]);

        key.fetch("", null);
        // Each recycle moves one entry forward and each prepareBack one back, both matching
        // decode; prepareBack fails at entry 0.
        for (int i = 1; i <= 52; i++) {
            key.recycle();
            assertEquals(decode(key, i), head(key));
        }
        for (int i = 51; i >= 0; i--) {
            assertTrue(key.prepareBack());
            assertEquals(decode(key, i), head(key));
        }
        assertFalse(key.prepareBack());
    }

    @Test
    public void wordWrapItemPutsTheWordAfterAWrapBesideTheWrappedOne() {
        BitmapFont font = GameConfig.getSmallBoldFont();
        int step = font.lineHeight + 1;
        int right = GameConfig.leftOffset + GameConfig.panelWidth - GameConfig.margin;
        // text 14 at 100 px as in the settings; text 10 at 70 px, where forgetting a wrapped
        // word's width would save a row
        Object[][] cases = {{14, 100, new String[] {"Select words", "when browsing"}},
            {10, 70, new String[] {"Look up in", "both", "dictionaries"}}};
        for (Object[] c : cases) {
            String[] rows = (String[]) c[2];
            // x is set so that the item spans its given width up to the right edge.
            int x = right - (Integer) c[1];
            WordWrapItem item = new WordWrapItem(null, 0, 0, (Integer) c[0], font);
            item.layout(x);
            assertEquals(rows.length * step, item.getHeight());

            // The item is painted beside the expected rows drawn one per step, and the two are
            // compared pixel by pixel.
            Image painted = Image.createImage(right, 4 * step);
            Image expected = Image.createImage(right, 4 * step);
            item.paint(painted.getGraphics(), x, 0);
            for (int i = 0; i < rows.length; i++) {
                font.drawString(expected.getGraphics(), rows[i], x, i * step);
            }
            int[] got = new int[right * 4 * step];
            int[] want = new int[got.length];
            painted.getRGB(got, 0, right, 0, 0, right, 4 * step);
            expected.getRGB(want, 0, right, 0, 0, right, 4 * step);
            assertArrayEquals(rows[1], want, got);
            // Painting must not change the height that layout computed.
            assertEquals(rows.length * step, item.getHeight());
        }
    }

    @Test(timeout = 30000)
    public void pagedTextViewLaysOutAcrossTheRingEndStopsAtTheEndAndPagesPastOnePageGroups() throws Exception {
        KeyButton key = new KeyButton("/data/A");
        PagedTextView view = new PagedTextView(0, 0, 120, 200, new KeyButton[] {key, key});
        boolean selection = GameConfig.getSelectionEnabled();
        // Selection is turned off for the layout checks and restored in finally.
        GameConfig.setSelectionEnabled(false);
        try {
            assertEquals(Arrays.asList("ab", "cd"), layOut(view, key, key.text.length - 3, "ab", -6, "cd", -2, -1));
            // What follows the end is left over from earlier text
            assertEquals(0, layOut(view, key, 0, "x", -1, "y", -3, "z", -2, -1).size());

            // Text "a", -3, "b", -2, then 30 groups of "c", -6, "d", -2, ended by -1, to span more
            // than one page.
            Object[] text = new Object[4 + 4 * 30 + 1];
            System.arraycopy(new Object[] {"a", -3, "b", -2}, 0, text, 0, 4);
            for (int i = 4; i < text.length - 1; i += 4) {
                System.arraycopy(new Object[] {"c", -6, "d", -2}, 0, text, i, 4);
            }
            text[text.length - 1] = -1;
            assertEquals(Arrays.asList("ab", "c", "d"), layOut(view, key, 0, text).subList(0, 3));
            view.scrollDown();
            // After scrolling, the page starts at the first "c" group, so the rows read "c", "d",
            // "c".
            assertEquals(Arrays.asList("c", "d", "c"), Emulator.rows(view).subList(0, 3));
        } finally {
            GameConfig.setSelectionEnabled(selection);
        }
    }
}
