/*
 * Each test starts MainCl in the emulator, drives it only through key codes and MIDlet commands,
 * then reads the canvas's fields by reflection to check what a user would see. The helpers
 * navigate menus by counting presses from a known focus, so they depend on the menus' order and
 * assert where they land. Tests on a "file" record store first call useFreshHome, then start a
 * second Emulator that must read what the first one wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * One test for each job of shared/JOBS.md, through MainCl started in the headless emulator.
 */
public class JobsTest {
    static final int WHITE = 0xffffff, RED = 0xff2222;

    /**
     * Looks up a field of the canvas's dialog object, such as one of its menus.
     */
    static Object menu(Emulator e, String name) {
        return Emulator.field(e.get("dialog"), name);
    }

    /**
     * Compares by identity, so the check only holds when the dialog's active menu is the very
     * object stored in that field.
     */
    static boolean showing(Emulator e, String name) {
        return menu(e, "activeMenu") == menu(e, name);
    }

    /** Opens the settings from the dictionary screen: the main menu starts on Quit. */
    static void openSettings(Emulator e) throws Exception {
        // From Quit, two UP presses land on the settings item; the assert below fails at once if
        // the menu order changes.
        e.command("menuCommand");
        e.press(Emulator.UP);
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        assertTrue(showing(e, "settingsMenu"));
    }

    /** Turns selecting words while browsing over and goes back to the dictionary. */
    static void toggleSelection(Emulator e) throws Exception {
        openSettings(e);
        // Six DOWN presses from the settings menu's first item reach the selection switch; FIRE
        // flips it, and two LEFT presses leave the settings menu and then the main menu.
        for (int i = 0; i < 6; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        e.press(Emulator.LEFT);
        e.press(Emulator.LEFT);
        e.idle();
    }

    /**
     * The word of the current row that a browsing press of '#' would look up.
     */
    static String selected(Emulator e) {
        return (String) Emulator.call(e.get("contentView"), "getSelectedText");
    }

    @Test
    public void startLoadsThenShowsLicenceThenTheFirstEntries() throws Exception {
        Emulator e = new Emulator("memory");
        assertEquals(10, e.get("loadStep"));
        assertEquals("Loading...", e.text(24));
        assertTrue((Boolean) e.get("showingLicence"));

        // '1' accepts the licence; idle waits until the first lookup and layout are done before
        // the rows are read.
        e.press('1');
        e.idle();
        assertFalse((Boolean) e.get("showingLicence"));
        assertEquals(0, e.mode());
        assertEquals("", e.field());
        // Only the top four rows are compared, so the test does not depend on how many rows fit on
        // the screen.
        assertEquals(Arrays.asList("apple [ˈæpl]", "Apfel", "bank [bæŋk]", "Bank"), e.rows().subList(0, 4));
        assertEquals(Arrays.asList("Switch", "Menu"), e.commands());
    }

    @Test
    public void licenceScrollsIsAcceptedAndIsNotShownAgain() throws Exception {
        // An empty user.home means the file record store holds no earlier acceptance.
        Emulator.useFreshHome();
        Emulator e = new Emulator("file");
        Object licence = e.get("licenceView");
        assertEquals(Arrays.asList("Select"), e.commands());
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        // Two DOWN presses move the scroll index from 0 to 2, and one UP brings it back to 1.
        assertEquals(2, Emulator.field(licence, "scrollIndex"));
        e.press(Emulator.UP);
        assertEquals(1, Emulator.field(licence, "scrollIndex"));
        assertTrue((Boolean) e.get("showingLicence"));

        // While the licence shows, the canvas offers only "Select", and that label is reached
        // through the MIDlet's helpCommand field.
        e.command("helpCommand");
        assertFalse((Boolean) e.get("showingLicence"));
        assertEquals(Arrays.asList("Switch", "Menu"), e.commands());

        Emulator next = new Emulator("file");
        assertFalse((Boolean) next.get("showingLicence"));
        assertEquals(Arrays.asList("Switch", "Menu"), next.commands());
    }

    @Test
    public void typingCyclesCommitsAppendsAndDeletes() throws Exception {
        Emulator e = Emulator.accepted("memory");
        Object bar = e.get("inputBar");
        // Presses of the popup's keys come well within the 700 ms that commit a letter
        e.hold('2', 60);
        // After a second press of '2' the popup still holds the pending letter "b", so the field
        // stays empty until the wait below commits it.
        e.hold('2', 60);
        assertTrue((Boolean) Emulator.field(bar, "active"));
        assertEquals("", e.field());
        Thread.sleep(800);
        assertEquals("b", e.field());

        e.hold('2', 60);
        // A different key commits the pending "a" at once, which is why "ba" shows before the wait
        // that commits "d".
        e.hold('3', 60);
        assertEquals("ba", e.field());
        Thread.sleep(800);
        assertEquals("bad", e.field());
        // 'x' is a printable char, so it is appended with no popup; a short press of '*' then
        // removes one letter.
        e.press('x');
        assertEquals("badx", e.field());
        e.press('*');
        assertEquals("bad", e.field());
        e.hold('9', 60);
        // LEFT drops the letter that '9' left pending, so nothing is committed after the wait.
        e.hold(Emulator.LEFT, 60);
        Thread.sleep(800);
        assertEquals("bad", e.field());
        // A long hold of '*' clears the whole field, not just one letter.
        e.hold('*', 1300);
        assertEquals("", e.field());
    }

    @Test
    public void lookUpShowsTheNearestEntryAtOnce() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.type("hou");
        // A white bar means the word was found.
        assertEquals(WHITE, e.barColour());
        assertEquals(Arrays.asList("house [haʊs]", "Haus, Heim, ", "Tür, Fenster, Garten"), e.rows().subList(0, 3));
    }

    @Test
    public void lookUpWaitsForPoundAtLevelTwo() throws Exception {
        Emulator e = Emulator.accepted("memory");
        openSettings(e);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.LEFT);
        e.press(Emulator.LEFT);
        // The four DOWN presses and FIRE change the lookup level, which the following lines then
        // check.
        assertEquals((byte) 2, Emulator.field(e.config, "level"));

        e.type("sun");
        // At this level typing alone leaves the list where it was; only '#' starts the lookup.
        assertEquals("apple [ˈæpl]", e.rows().get(0));
        e.press('#');
        e.idle();
        assertEquals("sun [sʌn]", e.rows().get(0));
    }

    @Test
    public void notFoundLooksInTheOtherDictionaryThenTurnsRed() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.type("hund");
        // "hund" is not in the first dictionary, so the lookup moves on to dictionary 1 and finds
        // it there.
        assertEquals(1, e.mode());
        assertEquals(WHITE, e.barColour());
        assertEquals("Hund [hʊnt]", e.rows().get(0));

        e.type("xq");
        // "hundxq" is found in neither dictionary: the bar turns red, the mode stays 1, and the
        // list shows the first entry that is not before the word.
        assertEquals(RED, e.barColour());
        assertEquals(1, e.mode());
        assertEquals("Jahr [jaːɐ]", e.rows().get(0));

        // Cleared by holding '*', the field looks a word up in the other dictionary again
        e.hold('*', 1300);
        e.type("sea");
        assertEquals(0, e.mode());
        assertEquals(WHITE, e.barColour());
    }

    @Test
    public void switchLooksTheWordUpInTheOtherDirection() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.type("bank");
        // The icon index is 1 while the mode is 0, and 0 once FIRE has switched the mode to 1.
        assertEquals(1, Emulator.field(e.get("inputBar"), "iconIndex"));

        e.press(Emulator.FIRE);
        e.idle();
        assertEquals(1, e.mode());
        assertEquals(0, Emulator.field(e.get("inputBar"), "iconIndex"));
        assertEquals("Bank [baŋk]", e.rows().get(0));

        e.command("switchModeCommand");
        e.idle();
        assertEquals(0, e.mode());
        assertEquals("bank [bæŋk]", e.rows().get(0));
    }

    @Test
    public void pagingRunsToTheLastEntryAndBackToTheFirst() throws Exception {
        Emulator e = Emulator.accepted("memory");
        toggleSelection(e);
        assertFalse((Boolean) Emulator.field(e.config, "selectionEnabled"));

        // DOWN is held until the last English entry shows; holding it one more second proves that
        // paging stops at the end, where the bottom row is "Tag".
        e.holdUntil(Emulator.DOWN, () -> e.rows().contains("year [jɪə]"));
        e.hold(Emulator.DOWN, 1000);
        assertEquals("Tag", e.rows().get(e.rows().size() - 1));

        e.holdUntil(Emulator.UP, () -> e.rows().get(0).equals("apple [ˈæpl]"));
        // The same check at the top: paging upward stops on the first entry.
        e.hold(Emulator.UP, 500);
        assertEquals(Arrays.asList("apple [ˈæpl]", "Apfel"), e.rows().subList(0, 2));
    }

    @Test
    public void browsingFollowsCrossReferencesAndTranslations() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.type("sea");
        // The selection starts on the first translation, and DOWN moves it to the next word.
        assertEquals("Meer", selected(e));
        e.press(Emulator.DOWN);
        assertEquals("See", selected(e));

        // '#' looks the selected word up in the other dictionary and copies it into the field.
        e.press('#');
        e.idle();
        assertEquals(1, e.mode());
        assertEquals("See", e.field());
        assertEquals("See [zeː]", e.rows().get(0));
        assertEquals("lake", selected(e));

        // Main-menu item text 15, four items above Quit
        e.command("menuCommand");
        for (int i = 0; i < 4; i++) {
            e.press(Emulator.UP);
        }
        e.press(Emulator.FIRE);
        e.idle();
        assertEquals(0, e.mode());
        assertEquals("lake [leɪk]", e.rows().get(0));
    }

    @Test
    public void menuOpensMovesAndCloses() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.command("menuCommand");
        assertTrue((Boolean) e.get("dialogShown"));
        assertTrue(showing(e, "mainMenu"));
        Object main = menu(e, "mainMenu");
        // Main-menu focus starts at index 6, Quit, and the first item shows text 9.
        assertEquals(9, Emulator.field(((Object[]) Emulator.field(main, "children"))[0], "textIndex"));
        assertEquals(Arrays.asList("Select", "Back"), e.commands());
        assertEquals(6, Emulator.field(main, "focusIndex"));
        e.press(Emulator.UP);
        assertEquals(5, Emulator.field(main, "focusIndex"));
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        assertEquals(2, Emulator.field(main, "focusIndex"));

        // LEFT closes the main menu; the exitCommand sent below closes it too.
        e.press(Emulator.LEFT);
        assertFalse((Boolean) e.get("dialogShown"));
        assertEquals(Arrays.asList("Switch", "Menu"), e.commands());

        e.command("menuCommand");
        e.command("exitCommand");
        assertFalse((Boolean) e.get("dialogShown"));
        assertEquals(Arrays.asList("Switch", "Menu"), e.commands());
    }

    @Test
    public void helpShowsTheHelpTextAndGoesBackOrCloses() throws Exception {
        Emulator e = Emulator.accepted("memory");
        e.command("menuCommand");
        // UP focuses the item just above Quit, and helpCommand then opens the info menu for it.
        e.press(Emulator.UP);
        e.command("helpCommand");
        assertTrue(showing(e, "infoMenu"));
        Object help = menu(e, "helpText");
        assertTrue(e.decode(Emulator.call(Emulator.field(help, "text"), "getLine", 0)).startsWith("Type a word"));
        e.press(Emulator.DOWN);
        assertEquals(1, Emulator.field(help, "scrollIndex"));

        e.press(Emulator.LEFT);
        assertTrue(showing(e, "mainMenu"));
        assertTrue((Boolean) e.get("dialogShown"));

        // Focus stays on that item, so FIRE opens the help again; FIRE inside the help closes the
        // whole dialog.
        e.press(Emulator.FIRE);
        assertTrue(showing(e, "infoMenu"));
        e.press(Emulator.FIRE);
        assertFalse((Boolean) e.get("dialogShown"));
    }

    @Test
    public void settingsChangeTheLanguageAndAreRestoredAtTheNextStart() throws Exception {
        Emulator.useFreshHome();
        Emulator e = Emulator.accepted("file");
        openSettings(e);
        e.press(Emulator.DOWN);
        // The first item below the settings menu's top picks the language, and the commands turn
        // German at once; the presses after it change the three settings checked after the
        // restart.
        e.press(Emulator.FIRE);
        assertEquals(Arrays.asList("Wählen", "Zurück"), e.commands());
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.LEFT);
        e.press(Emulator.LEFT);
        assertEquals(Arrays.asList("Wechseln", "Menü"), e.commands());

        // The second start reads everything back from the file store: the licence is already
        // accepted, and the texts and settings are the ones chosen above.
        Emulator next = new Emulator("file");
        assertFalse((Boolean) next.get("showingLicence"));
        assertEquals(Arrays.asList("Wechseln", "Menü"), next.commands());
        assertEquals("Laden...", next.text(24));
        assertEquals((byte) 1, Emulator.field(next.config, "level"));
        assertFalse((Boolean) Emulator.field(next.config, "fallbackEnabled"));
        assertFalse((Boolean) Emulator.field(next.config, "selectionEnabled"));
    }

    @Test
    public void quitEndsTheMidletFromTheMenuOrTheEndKey() throws Exception {
        Emulator e = Emulator.accepted("memory");
        assertTrue(e.running());
        e.command("menuCommand");
        // The main menu opens focused on Quit, so FIRE ends the MIDlet; the END key does the same
        // from the dictionary screen.
        e.press(Emulator.FIRE);
        e.waitUntil(() -> !e.running());

        Emulator other = Emulator.accepted("memory");
        other.press(Emulator.END);
        other.waitUntil(() -> !other.running());
    }
}
