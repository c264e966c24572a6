/*
 * Drives a lookup screen with two sources on one worker thread. The constructor loads settings and
 * starts the thread, which first builds the screen in stages while a progress bar is painted, then
 * calls update about every 15 ms. Key events only store the held code, and update reads it, moves
 * text between inputBar and contentView, and asks loader for lookups whose results it picks up on
 * later ticks. dictionaryIndex chooses the source in use and flips on toggleMode, on FIRE, or when
 * a result reports code 2. paint picks the loading, licence or main view from started and
 * showingLicence.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private MainCl midlet = null;

    private InputField inputBar = null;

    public PagedTextView contentView = null; 

    private KeyButton[] dictionaries = null;

    /**
     * Index into dictionaries, always 0 or 1, because every change goes through modulo 2.
     */
    private byte dictionaryIndex = 0;

    /**
     * Key code currently held, set by keyPressed and reset by keyReleased to Integer.MAX_VALUE,
     * which means no key; update and updateLicence poll it each tick instead of reacting to
     * events.
     */
    private int pendingKey = Integer.MAX_VALUE;

    /**
     * Last key acted on by the debounce block in update; a held key is handled once, because
     * pendingKey stays equal to it until released.
     */
    private int lastKey = Integer.MAX_VALUE;

    private long lastKeyTime = 0L;

    private Thread thread = null;

    private boolean paused = false;

    public BackgroundLoader loader = null;

    private MenuController dialog = null;

    private boolean dialogShown = false;

    /**
     * True while UP/DOWN move the selection in contentView; with selection enabled on a non-custom
     * level it also decides whether the highlight is drawn.
     */
    private boolean browsing = true;

    /**
     * Trimmed input text at the last lookup or sync; update compares against it to detect edits.
     */
    private String lastText = "";

    /**
     * Time a delayed lookup was scheduled, or 0 when none is pending.
     */
    private long pendingLookupTime = 0L;

    private boolean started = false;

    /**
     * Progress of initGame from 0 to 10; paintLoading draws one block per step, and any value
     * above 0 makes initGame return at once.
     */
    private int loadStep = 0;

    private boolean showingLicence = false;

    private ScrollPanel licenceView = null;

    private static void logException(Exception ex)
    {
        System.out.println(ex.getMessage());
        System.out.println(ex);
        ex.printStackTrace();
    }

    private static boolean isRunning() { return true; }

    /**
     * All setup happens in initApp; the fields created by initGame stay null until the worker
     * thread has run it.
     */
    public GameCanvas(MainCl parent)
    {
        this.midlet = parent;
        initApp();
    }

    /**
     * One tick of the main screen, run about every 15 ms by run. Input is handled first, so a
     * commit cancels a scheduled lookup and any render before this tick's key handling issues new
     * requests.
     */
    public final void update()
    {
        // Highlight is forced on unless selection is enabled on a non-custom level. In that case
        // it follows browsing, and the buffer is repainted only when it changes.
        if (!GameConfig.getSelectionEnabled() || GameConfig.isLevelCustom())
        {
            if (!contentView.highlightEnabled)
                contentView.highlightEnabled = true;
        }
        else if (contentView.highlightEnabled != browsing)
        {
            contentView.highlightEnabled = browsing;
            contentView.repaintBuffer();
            repaint();
        }

        // inputBar sees the held key on every tick and returns true when its display changed.
        if (inputBar.handleKey(pendingKey))
            repaint();

        if (inputBar.takeCommit())
        {
            pendingLookupTime = 0;
            if (loader.busy) repaint();
            if (contentView.rendering)
            {
                contentView.cancelRender();
                repaint();
            }
        }

        // While rendering or loading, repaints until the busy icon is shown; once both stop,
        // repaints while the icon is still shown and the last paint is over 250 ms old.
        if (contentView.rendering || loader.busy)
        {
            if (!contentView.iconVisible)
                repaint();
        }
        else
        {
            if (contentView.iconVisible && System.currentTimeMillis() - contentView.lastPaintTime > 250L)
                repaint();
        }

        // A changed key is handled only after 250 ms since the last accepted one; lastKey and
        // lastKeyTime update only then, so a change inside that window is retried on later ticks.
        if (pendingKey != lastKey)
        {
            if (System.currentTimeMillis() - lastKeyTime > 250L)
            {
                // FIRE flips the source and asks for the current text again in the other one.
                if (GameConfig.safeGameAction(pendingKey) == Canvas.FIRE)
                    switchMode();
                // The return skips the rest of the tick once the MIDlet is destroyed.
                if (GameConfig.mapKeyCode(pendingKey) == -11)
                {
                    midlet.destroyApp(true);
                    return;
                }
                else if (pendingKey == Canvas.KEY_POUND || 
                    GameConfig.safeGameAction(pendingKey) == Canvas.RIGHT)
                {
                    // POUND or RIGHT starts a lookup. When selection applies, the selected entry
                    // is first copied into inputBar and the source toggled; on a custom level no
                    // request is made here, but the text now differs from the cleared lastText, so
                    // the edit check below can schedule a delayed lookup.
                    contentView.cancelRender();
                    if(GameConfig.getSelectionEnabled() && 
                       (GameConfig.isLevelCustom() || browsing))
                    {
                        lastText = "";
                        inputBar.text = contentView.getSelectedText();
                        toggleMode();
                        if (!GameConfig.isLevelCustom())
                        {
                            contentView.cancelRender();
                            loader.request(inputBar.getTrimmedText(), dictionaryIndex);
                            lastText = inputBar.getTrimmedText();
                        }
                    }
                    else
                    {
                        contentView.cancelRender();
                        loader.request(inputBar.getTrimmedText(), dictionaryIndex);
                        lastText = inputBar.getTrimmedText();
                    }
                    pendingKey = 12;
                    browsing = false;
                }
                lastKeyTime = System.currentTimeMillis();
                lastKey = pendingKey;
            }
        }

        // The first UP/DOWN while not browsing starts it. Giving contentView this key and fresh
        // times means its handleKey sees no key change, so this press does not also scroll.
        if (GameConfig.getSelectionEnabled() && 
            !GameConfig.isLevelCustom() && !browsing  &&
            (GameConfig.safeGameAction(pendingKey) == Canvas.UP ||
             GameConfig.safeGameAction(pendingKey) == Canvas.DOWN))
        {
            browsing = true;
            inputBar.text = contentView.getSelectedText();
            lastText = inputBar.getTrimmedText();
            contentView.lastKey = pendingKey;
            contentView.holdStart = System.currentTimeMillis();
            contentView.lastScrollTime = System.currentTimeMillis();
            repaint();
        }
        else
        {
            // Otherwise contentView scrolls with the held key or reports a pending refresh. On
            // UP/DOWN in selection mode the newly selected entry is copied to inputBar and
            // lastText, so the edit check below sees no change.
            if (contentView.handleKey(pendingKey) ||
                contentView.consumeRefresh())
            {
                if (GameConfig.getSelectionEnabled() && 
                    !GameConfig.isLevelCustom() &&
                    (GameConfig.safeGameAction(pendingKey) == Canvas.UP ||
                     GameConfig.safeGameAction(pendingKey) == Canvas.DOWN))
                {
                    inputBar.text = contentView.getSelectedText();
                    lastText = inputBar.getTrimmedText(); 
                }

                repaint();
            }
        }

        // On a custom level an edit schedules a delayed lookup once the field is inactive, and
        // each new edit restarts the wait. Otherwise browsing stops, and with selection enabled
        // the top of the next tick turns the highlight off.
        if (inputBar.getTrimmedText().compareTo(lastText) != 0)
        {
            if(GameConfig.isLevelCustom())
            {
                if (!inputBar.active) 
                {
                    pendingLookupTime = System.currentTimeMillis();
                    lastText = inputBar.getTrimmedText();
                }
            }
            else
            {
                browsing = false;
            }
        }

        // A scheduled lookup runs at once on the initial level, otherwise 250 ms after the last
        // edit. While loader or contentView is busy it waits, cancelling the render on each tick
        // until both are idle.
        if (pendingLookupTime > 0L &&
            (GameConfig.getLevel() == GameConfig.initialLevel ||
             System.currentTimeMillis() - pendingLookupTime > 250L))
        {
                if (!loader.busy && !contentView.rendering)
                {
                    pendingLookupTime = 0L;
                    loader.requestWithFallback(inputBar.getTrimmedText(),
                                               dictionaryIndex,
                                               inputBar.dirty);
                }
                else contentView.cancelRender();
        }

        // A finished lookup resets the input background. Result 2 moves to the other source and
        // updates the mode markers, result 0 gives the field another colour, and contentView is
        // then pointed at the current source.
        if (loader.takeResult())
        {
            inputBar.bgColor = 16777215;
            if (loader.lastResult == 2)
            {
                dictionaryIndex = (byte)((dictionaryIndex + 1) % 2);
                applyMode();
            }
            else if (loader.lastResult == 0)
                inputBar.bgColor = 16720418;
            contentView.setSource(dictionaryIndex);
            repaint();
        }
    }

    /**
     * UP, DOWN or no key scroll licenceView. Any other key closes the licence, sets and saves the
     * fullscreen setting, which initGame checks to skip the licence on later starts, and swaps the
     * MIDlet's context menus.
     */
    private void updateLicence()
    {
         if (!(pendingKey == Integer.MAX_VALUE) && 
            !(GameConfig.safeGameAction(pendingKey) == Canvas.UP) && 
            !(GameConfig.safeGameAction(pendingKey) == Canvas.DOWN))
         {
            if(pendingKey < Integer.MAX_VALUE)
            {
                showingLicence = false;
                pendingKey = Integer.MAX_VALUE;
                GameConfig.setFullscreen(true);
                GameConfig.saveSettings();
                midlet.removeLicenceContextMenu(this);
                midlet.addDictContextMenu(this);
            }
         } else {
            if(licenceView.handleKey(pendingKey)) repaint(); 
         }
    }

    /**
     * Only the thread created in initApp does work. Passes run initGame until started is set;
     * after that, unless paused, each pass sends input to the dialog, the licence or update, then
     * sleeps 15 ms. Exceptions are logged and the loop carries on.
     */
    public final void run()
    {
        while (isRunning())
        {
            try
            {
                if (Thread.currentThread() == thread)
                {
                    if (!started)
                        initGame();
                    else
                    {
                        if (!paused)
                        {
                            if (dialogShown) dialog.handleKey();
                            else if (showingLicence) updateLicence(); 
                            else update();
                        }
                        try { Thread.sleep(15); } catch (Exception e) { }
                    }
                }
            }
            catch (Exception ex) { logException(ex); }
        }
    }

    private void paintGame(Graphics g)
    {
        g.setColor(12303291);
        g.fillRect(0, 0, getWidth(), getHeight());
        contentView.paint(g, 0, 0);
        inputBar.paint(g, 0,0);
    }

    /**
     * Centres the message text just above a 94x13 and a 92x11 frame around a 91x10 well, then
     * draws one 8x8 block per loadStep at 9 pixel steps (i*90/10), so at loadStep 10 the last
     * block covers offsets 82 to 89.
     */
    private void paintLoading(Graphics g)
    {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        GameConfig.getSmallFont().drawText(g, GameConfig.getTextBytes(24),
                    (getWidth() - GameConfig.getSmallFont().stringWidth(GameConfig.getTextBytes(24)))/2,
                    getHeight()/2 - GameConfig.getSmallFont().stepSize - 2, null);
        g.setColor(14540253);
        g.drawRect((getWidth() - 90) /2 - 2, getHeight()/2 - 2, 94, 13);
        g.setColor(12500670);
        g.drawRect((getWidth() - 90) /2 - 1, getHeight()/2 - 1, 92, 11);
        g.setColor(15724527);
        g.fillRect((getWidth() - 90) /2, getHeight()/2, 91, 10);
        for (int i = 0; i < loadStep; i++)
        {
            g.setColor(8384307);
            g.fillRect((getWidth() - 90) /2 + i*90/10 + 1, getHeight()/2 + 1, 8, 8);
            g.setColor(11988879);
            g.drawRect((getWidth() - 90) /2 + i*90/10 + 1, getHeight()/2 + 1, 7, 7);
        }
    }

    private void paintLicence(Graphics g)
    {
        g.setColor(12303291);
        g.fillRect(0, 0, getWidth(), getHeight());
        licenceView.paint(g,0,0);
    }

    /**
     * Until initGame sets started only the loading screen is drawn; after that the licence
     * replaces the main view, and a shown dialog is drawn over the main view.
     */
    public final void paint(Graphics g)
    {
        if (!started)
        {
            paintLoading(g);
            return;
        }

        if (showingLicence) paintLicence(g);
        else
        {
            paintGame(g);
            if (dialogShown) dialog.render(g);
        }
    }

    private void resume() { paused = false; }

    /**
     * Builds the screen objects on the worker thread, calling repaint and serviceRepaints after
     * each stage so the progress bar advances while the two KeyButton sources load. started is set
     * only at the end, so paint shows progress until then.
     */
    private void initGame()
    {
        if (loadStep > 0) return;
        loadStep = 1;

        dictionaryIndex = 0;

        loadStep = 2;

        repaint();
        serviceRepaints();

        {
            dictionaries = new KeyButton[2];

            dictionaries[0] = new KeyButton(GameConfig.dataPaths[0]);
            loadStep = 4;
            repaint();
            serviceRepaints();

            dictionaries[1] = new KeyButton(GameConfig.dataPaths[1]);

            loadStep = 5;
            repaint();
            serviceRepaints();

            loader = new BackgroundLoader(dictionaries);
            // inputBar is 22 high at the top and contentView starts at y 26; on a 320 high screen
            // contentView is 320 - 29 = 291 high.
            inputBar = new InputField(1, 2, getWidth() - 2, 22);
            contentView = new PagedTextView(2, 26, getWidth() - 4,
                                            getHeight() - 22 - 2 - 5, dictionaries);
            // applyMode writes to inputBar and contentView, so it must follow their creation.
            applyMode();

            loadStep = 6;
            repaint();
            serviceRepaints();
           
            // dictionaryIndex is 0 here, so only dictionaries[0] is bound.
            dictionaries[dictionaryIndex].bind("*", loader);

            loadStep = 7;
            repaint();
            serviceRepaints();

            contentView.setSource(dictionaryIndex);

            // Same state as after a handled key: not browsing, so the first UP/DOWN starts it.
            pendingKey = 12;
            browsing = false;
            repaint();

            // hideDialog refreshes contentView's buffer, so the dialog can only be hidden after
            // contentView exists.
            dialog = new MenuController(midlet, this);
            hideDialog();
         
            loadStep = 9;
            repaint();
            serviceRepaints();

            // Without the saved fullscreen setting, the text from /eula.txt is shown first,
            // wrapped to the panel width less padding and 4 pixels, and the licence menu is
            // installed instead of the main one.
            if (!GameConfig.getFullscreen())
            {
                WrappedText wrapped =
                    new WrappedText("/eula.txt", GameConfig.getScreenWidth() - 2 * ScrollPanel.getPaddingX() - 4);
                licenceView = new ScrollPanel(null, 2, 2,
                          GameConfig.getScreenWidth() - 4,
                          GameConfig.getScreenHeight() - 4);

                licenceView.setText(wrapped);
                showingLicence = true;
                pendingKey = Integer.MAX_VALUE;
                midlet.addLicenceContextMenu(this);
            }
            else
                midlet.addDictContextMenu(this);
            
            started = true;
            loadStep = 10;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * An IOException while loading settings, fonts or key layout is ignored so startup continues.
     * The thread starts last, after the flags it reads are reset.
     */
    private void initApp()
    {
        try
        {
            GameConfig.loadSettings();
            GameConfig.initFonts();
            GameConfig.detectKeyLayout(this);
        }
        catch (IOException ex) {  }

        resume();
        started = false;
        loadStep = 0;

        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public final void showDialog()
    {     
         dialogShown = true;
         repaint();
    }

    /**
     * Repaints contentView's buffer before the screen so the area the dialog covered is drawn
     * again.
     */
    public final void hideDialog()
    {
        dialogShown = false;
        contentView.repaintBuffer();
        repaint();
        System.gc();
    }

    /**
     * Records the key for the worker thread. While the dialog is shown the key goes to the dialog,
     * and this canvas's pendingKey keeps its last value.
     */
    public final void keyPressed(int keyCode)
    {
         if (dialogShown)
             dialog.pendingKey = keyCode;
         else
             this.pendingKey = keyCode;
    }

    public final void keyReleased(int keyCode)
    {
        if (dialogShown)
            dialog.clearPendingKey();
        else
            this.pendingKey = Integer.MAX_VALUE;
    }

    /**
     * contentView selects the current source and inputBar gets the other index: (0 + 1) % 2 = 1,
     * (1 + 1) % 2 = 0.
     */
    private void applyMode()
    {
        inputBar.iconIndex = (dictionaryIndex + 1) % 2;
        contentView.selectedIndex = dictionaryIndex;
    }

    /**
     * Cancels any render before the new request; passes false where update passes inputBar.dirty.
     */
    public final void switchMode()
    {
        toggleMode();
        contentView.cancelRender();
        loader.requestWithFallback(inputBar.getTrimmedText(), dictionaryIndex, false);
    }

    private void toggleMode()
    {
        dictionaryIndex = (byte)((dictionaryIndex + 1) % 2);
        applyMode();
    }
}
