/*
 * MIDlet that, on its first start, creates the game canvas, makes it the current screen and builds
 * four commands whose labels are text entries decoded by the small bold font. The commands are
 * attached in two pairs, switch-mode with menu and help with exit, and showMenu and hideMenu swap
 * one pair for the other while opening or closing the canvas dialog. Help and exit are forwarded
 * to the canvas as key presses. The static midlet reference is set in startApp, so die() needs
 * startApp to have run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/* Main MIDlet class. */
public class MainCl extends MIDlet implements CommandListener {
    // Data
    private GameCanvas canvas = null;
    private Display display = null;
    private static MIDlet midlet = null;
    private Command switchModeCommand = null;
    private Command menuCommand = null;
    private Command helpCommand = null;
    private Command exitCommand = null;

    // Implement MIDlet abstract methods

    public void startApp() {
        // A later startApp call, such as after a pause, finds display set and returns, so the
        // canvas and commands are built only once.
        if (display != null) // Already started
            return;
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        canvas.setCommandListener(this);
        display.setCurrent(canvas);
        midlet = this;
        // The commands are created only here, after the canvas is shown, so the add and remove
        // menu methods depend on startApp having run.
        initCommands();
    }

    public void addLicenceContextMenu(Canvas canvas) {
        canvas.addCommand(helpCommand);
    }

    public void removeLicenceContextMenu(Canvas canvas) {
        canvas.removeCommand(helpCommand);
    }

    public void addDictContextMenu(Canvas canvas) {
        canvas.addCommand(switchModeCommand);
        canvas.addCommand(menuCommand);
    }

    public void addMenuContextMenu(Canvas canvas) {
        canvas.addCommand(helpCommand);
        canvas.addCommand(exitCommand);
    }

    public void removeDictContextMenu(Canvas canvas) {
        canvas.removeCommand(switchModeCommand);
        canvas.removeCommand(menuCommand);
    }

    public void removeMenuContextMenu(Canvas canvas) {
        canvas.removeCommand(helpCommand);
        canvas.removeCommand(exitCommand);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    // Implement CommandListener abstract methods

    public void commandAction(Command c, Displayable s) {
        if (c == switchModeCommand) {
            canvas.switchMode();
        }

        if (c == menuCommand) {
            showMenu();
        }
        
        if (c == helpCommand) {
            // Help and exit reach the canvas as the negative key codes -256 and -257.
            canvas.keyPressed(-256);
        }
        
        if (c == exitCommand) {
            canvas.keyPressed(-257);
        }
    }

    public static void die() {
        midlet.notifyDestroyed();
    }

    // Game menu

    public void showMenu() {
        removeDictContextMenu(canvas);
        addMenuContextMenu(canvas);
        canvas.showDialog();
    }

    public void hideMenu() {
        removeMenuContextMenu(canvas);
        addDictContextMenu(canvas);
        canvas.hideDialog();
    }

    public void initCommands() {
        switchModeCommand = new Command(GameConfig.getSmallBoldFont()
                .toText(GameConfig.getTextBytes(0)), Command.OK, 1);
        menuCommand = new Command(GameConfig.getSmallBoldFont().toText(
                GameConfig.getTextBytes(1)), Command.STOP, 1);
        helpCommand = new Command(GameConfig.getSmallBoldFont().toText(
                GameConfig.getTextBytes(3)), Command.OK, 1);
        exitCommand = new Command(GameConfig.getSmallBoldFont().toText(
                GameConfig.getTextBytes(4)), Command.BACK, 1);
    }

    public void changeLanguage() {
        // removeCommand matches the current command objects, so the old pair must be removed
        // before initCommands replaces them; otherwise the old labels would stay on the canvas.
        removeMenuContextMenu(canvas);
        initCommands();
        addMenuContextMenu(canvas);
    }
}
