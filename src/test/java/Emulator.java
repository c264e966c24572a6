import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Starts MainCl in MicroEmulator's headless mode, each start in a class loader of its own so that
 * it begins afresh, and drives it as a user does: key codes to the canvas, commands to the MIDlet.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, END = -11;

    final ClassLoader loader;
    final Class<?> config;
    final Object canvas;

    /** rms is "memory", or "file" to keep the record store in user.home for the next start. */
    Emulator(String rms) throws Exception {
        this(freshLoader(), rms);
    }

    /** A start in the given class loader; the test's own loader lets a test call the classes. */
    Emulator(ClassLoader loader, String rms) throws Exception {
        this.loader = loader;
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--rms", rms, "--appclassloader", "system", "MainCl"});
        config = loader.loadClass("GameConfig");
        waitUntil(() -> field(config, "canvas") != null);
        canvas = field(config, "canvas");
        waitUntil(() -> (Boolean) get("started"));
        // The first start's last paint
        Thread.sleep(300);
    }

    private static ClassLoader freshLoader() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String name : new String[] {"MainCl", "org.microemu.app.Headless",
                "org.microemu.app.Common", "javax.microedition.lcdui.Canvas",
                "javax.microedition.io.Connector", "org.objectweb.asm.ClassVisitor"}) {
            urls.add(Class.forName(name).getProtectionDomain().getCodeSource().getLocation());
        }
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }

    /** A start past the licence, accepted by a key as a user does. */
    static Emulator accepted(String rms) throws Exception {
        Emulator emulator = new Emulator(rms);
        emulator.holdUntil('1', () -> !(Boolean) emulator.get("showingLicence"));
        return emulator;
    }

    /** Keeps the record store of file starts in a folder of its own. */
    static void useFreshHome() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    // Input

    /** The canvas acts on a change of key, a release too, at most once in 250 ms. */
    void press(int key) throws Exception {
        hold(key, 60);
        Thread.sleep(400);
    }

    void hold(int key, long millis) throws Exception {
        call(canvas, "keyPressed", key);
        Thread.sleep(millis);
        call(canvas, "keyReleased", key);
        Thread.sleep(100);
    }

    /** Holds a key until the condition holds, as a user watching the screen does. */
    void holdUntil(int key, BooleanSupplier condition) throws Exception {
        call(canvas, "keyPressed", key);
        try {
            waitUntil(condition, 30000);
        } finally {
            call(canvas, "keyReleased", key);
        }
        idle();
    }

    /** Types letters with keys that send them as printable characters. */
    void type(String text) throws Exception {
        for (char ch : text.toCharArray()) {
            hold(ch, 60);
        }
        idle();
    }

    void command(String name) throws Exception {
        Object midlet = get("midlet");
        Method action = midlet.getClass().getMethod("commandAction",
                loader.loadClass("javax.microedition.lcdui.Command"),
                loader.loadClass("javax.microedition.lcdui.Displayable"));
        action.invoke(midlet, field(midlet, name), canvas);
        Thread.sleep(60);
        call(canvas, "keyReleased", 0);
        Thread.sleep(40);
    }

    /** Waits until no lookup or layout is running or pending. */
    void idle() throws Exception {
        Thread.sleep(400);
        waitUntil(() -> !(Boolean) field(get("loader"), "busy")
                && !(Boolean) field(get("loader"), "pending")
                && !(Boolean) field(get("contentView"), "rendering")
                && !(Boolean) field(get("contentView"), "refreshPending"));
        Thread.sleep(100);
    }

    void waitUntil(BooleanSupplier condition) throws Exception {
        waitUntil(condition, 10000);
    }

    void waitUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** A condition read while the MIDlet's thread rebuilds what it reads holds not yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // What the user sees

    String field() {
        return (String) field(get("inputBar"), "text");
    }

    int barColour() {
        return (Integer) field(get("inputBar"), "bgColor");
    }

    int mode() {
        return (Byte) get("dictionaryIndex");
    }

    /** The visible rows of the list, each as the text of its runs. */
    List<String> rows() {
        return rows(get("contentView"));
    }

    static List<String> rows(Object view) {
        Object[] pages = (Object[]) field(view, "pages");
        int top = (Integer) field(view, "scrollIndex");
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < (Byte) field(view, "visibleRows"); row++) {
            Object page = pages[(top + row) % pages.length];
            if (page == null) {
                break;
            }
            StringBuilder text = new StringBuilder();
            for (int run = 0; run < (Integer) field(page, "count"); run++) {
                text.append(call(page, "getText", run));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** Whether MainCl is still the MIDlet the emulator runs, not its launcher. */
    boolean running() {
        try {
            Object midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            return midlet != null && midlet.getClass().getName().equals("MainCl");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The labels of the commands the canvas shows. */
    List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) call(canvas, "getCommands")) {
            labels.add((String) call(command, "getLabel"));
        }
        return labels;
    }

    /** The text of a line of the current language's text file. */
    String text(int id) throws Exception {
        return decode(config.getMethod("getTextBytes", int.class).invoke(null, id));
    }

    /** Text encoded with the small font's table. */
    String decode(Object codes) throws Exception {
        return (String) call(config.getMethod("getSmallFont").invoke(null), "toText", codes);
    }

    // Reflection

    Object get(String name) {
        return field(canvas, name);
    }

    static Object field(Object owner, String name) {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    static Object call(Object owner, String name, Object... args) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(owner, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }
}
