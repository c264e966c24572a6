/*
 * Runs the in-game menus. The constructor builds a main, an info and a settings panel once, and
 * render lays out and paints whichever one activeMenu points at. The owner stores a raw key code
 * in pendingKey and calls handleKey, which passes it to the active panel, reacts to the item that
 * became checked or changed, and then switches panels or calls back into the midlet and the game
 * canvas. Handled keys are reset through clearPendingKey, and setting changes reach GameConfig at
 * once but are saved only when the settings panel is left with a back key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Mainmenu of the game
 */
public final class MenuController {

	/** Main MIDlet */
	private MainCl midlet = null;
	
	/** main menu */
	private ScrollPanel2 mainMenu = null;
	
	/** menu "info" */
	private ScrollPanel2 infoMenu = null;
	
	/** menu "settings" */
	private ScrollPanel2 settingsMenu = null;
	
	/** pointer to current menu */
	private ScrollPanel2 activeMenu = null;
	
	/**
	 * Integer.MAX_VALUE means no key is pending; it is also what GameConfig.mapKeyCode returns for
	 * a code it does not know.
	 */
	public int pendingKey = Integer.MAX_VALUE;
	
	/**
	 * On the main and settings panels, the same key repeated within 250 ms of the last handled
	 * input is ignored, while a different key is handled at once.
	 */
	private int lastKey = Integer.MAX_VALUE;
	private long lastInputTime = 0;
	
	private WordWrapItem titleItem = null;
	private ChoiceMenu languageItem = null;
	private CheckBoxItem fallbackItem = null;
	private ChoiceMenu levelItem = null;
	private CheckBoxItem selectionItem = null;
    
	private ToggleItem helpItem = null;
	private ToggleItem quitItem = null;
	private ToggleItem settingsItem = null;
	private ToggleItem switchItem = null;
	private ToggleItem lookUpItem = null;
	
	private ScrollPanel helpText = null;
	

	private boolean settingsChanged = false;

	private GameCanvas gameCanvas = null;
	
	public MenuController(MainCl midlet, GameCanvas gameCanvas) {
		this.gameCanvas = gameCanvas;
		this.midlet = midlet;
		
		showMainMenu();
	}
	
	/** Render the menu display */
	public final void render(Graphics g) {
		activeMenu.layout(0);
		activeMenu.paint(g, 0, 0);
	}
	
	/**
	 * Sorts a key into 1 (mapped -7 or -11, or LEFT), 0 (FIRE or mapped -5), 2 (UP), 3 (DOWN) or
	 * -1. The class-1 test runs first, so a key that fits both the first and second groups counts
	 * as 1.
	 */
	private static int classifyKey(int keyCode) {
		if (GameConfig.mapKeyCode(keyCode) == -7
			|| GameConfig.mapKeyCode(keyCode) == -11
			|| GameConfig.safeGameAction(keyCode) == Canvas.LEFT)
			return 1;
		else if (GameConfig.safeGameAction(keyCode) == Canvas.FIRE
			|| GameConfig.mapKeyCode(keyCode) == -5)
			return 0;
		else if (GameConfig.safeGameAction(keyCode) == Canvas.UP)
			return 2;
		else if (GameConfig.safeGameAction(keyCode) == Canvas.DOWN)
			return 3;
		else
			return -1;
	}
			
	/**
	 * Handle key events.
	 */
	public final void handleKey() {
		if (pendingKey == Integer.MAX_VALUE)
			lastKey = pendingKey;

		// MAIN MENU ================================
		if (activeMenu == mainMenu) {
			if (System.currentTimeMillis() - lastInputTime > 250 || pendingKey != lastKey) {
				lastKey = pendingKey;
				// A class-1 key hides the menu but leaves activeMenu on the main panel, so the
				// main panel shows again the next time the menu opens.
				if (classifyKey(pendingKey) == 1) {
					clearPendingKey();
					midlet.hideMenu();

					return;
				} else if (mainMenu.handleKey(pendingKey)) {
					// Each item is deselected after it acts, so checked holds only for a single
					// press.
					if (quitItem.checked) {
						clearPendingKey();
						quitItem.deselect();
						midlet.destroyApp(false);							} 
					else if (helpItem.checked) {
						clearPendingKey();
						helpItem.deselect();
						activeMenu = infoMenu;
					} else if (settingsItem.checked) {
						clearPendingKey();
						settingsItem.deselect();
						activeMenu = settingsMenu;
					} else if (switchItem.checked) {
						gameCanvas.switchMode();
						clearPendingKey();
						switchItem.deselect();
						midlet.hideMenu();
					} else if (lookUpItem.checked) {
						clearPendingKey();
						lookUpItem.deselect();
						midlet.hideMenu();
						// The menu is hidden first, then a full pound key press, update and
						// release is replayed on the game canvas.
						gameCanvas.keyPressed(Canvas.KEY_POUND);
						gameCanvas.update();
						gameCanvas.keyReleased(Canvas.KEY_POUND);
					}
					
					gameCanvas.repaint();
				}
				lastInputTime = System.currentTimeMillis();
			}
		
		// INFO MENU ================================
		} else if (activeMenu == infoMenu) {
			// Here class 0 hides the menu, while class 1 returns to the main panel and keeps the
			// menu shown; this panel has no 250 ms throttle.
			if (classifyKey(pendingKey) == 0) {
				clearPendingKey();
				activeMenu = mainMenu;
				midlet.hideMenu();
				return;
			} else if (classifyKey(pendingKey) == 1) {
				clearPendingKey();
				activeMenu = mainMenu;
				gameCanvas.repaint();
			}
			
			// After either case above the key is already cleared, so the panel receives
			// Integer.MAX_VALUE.
			if (infoMenu.handleKey(pendingKey))
				gameCanvas.repaint();	
		
		// SETTINGS MENU ================================
		} else if (activeMenu == settingsMenu) {
			if (System.currentTimeMillis() - lastInputTime > 250 || pendingKey != lastKey) {
				lastKey = pendingKey;
				if (classifyKey(pendingKey) == 1) {
					clearPendingKey();
					if (settingsChanged) {
						GameConfig.saveSettings();
						settingsChanged = false;
					}
					activeMenu = mainMenu;
					gameCanvas.repaint();
					
					return;
				} else {
					if (settingsMenu.handleKey(pendingKey)) {
						// Only the first setting that differs from GameConfig is applied per key,
						// checked in the order language, fallback, selection, level. languageItem
						// stays null when fewer than two text files exist.
						if (languageItem != null && GameConfig.getLanguageIndex() != languageItem.selectedIndex) {
							clearPendingKey();
							// A language change resets the scroll offset, reloads the texts,
							// notifies the midlet and refreshes the help panel from the reloaded
							// text store.
							activeMenu.scrollOffset = 0;
							GameConfig.setLanguage((byte) languageItem.selectedIndex);
							midlet.changeLanguage();
							helpText.setText(GameConfig.getTextStore());
							settingsChanged = true;
						} else if (GameConfig.getFallbackEnabled() != fallbackItem.checked) {
							clearPendingKey();
							GameConfig.setFallbackEnabled(fallbackItem.checked);
							settingsChanged = true;
						} else if (GameConfig.getSelectionEnabled() != selectionItem.checked) {
							clearPendingKey();
							GameConfig.setSelectionEnabled(selectionItem.checked);
							settingsChanged = true;
						} else if (GameConfig.getLevel() != levelItem.selectedIndex) {
							clearPendingKey();
							GameConfig.setLevel((byte) levelItem.selectedIndex);
							settingsChanged = true;
						}
						gameCanvas.repaint();	
					} 

				}
				lastInputTime = System.currentTimeMillis();
			}
		}
		
	}

	/** Show the main menu on the screen */
	private void showMainMenu() {
		buildMenus();
		activeMenu = mainMenu;
	}
	
	private void buildMenus() {
		// Create Main Menu
		GameConfig.leftOffset = (GameConfig.getScreenWidth() - GameConfig.panelWidth) / 2;
		mainMenu = new ScrollPanel2(null, (GameConfig.getScreenWidth() - GameConfig.panelWidth) / 2, 0, GameConfig.panelWidth, GameConfig.getScreenHeight() - 2-GameConfig.verticalPadding - 4, 7, true);
		titleItem = new WordWrapItem(null, 0, 0, 9, GameConfig.getSmallBoldFont());
		mainMenu.addChild(titleItem, (byte) 1);
		mainMenu.addChild(new SpacerWidget(3), (byte) 0);
		lookUpItem = new ToggleItem(null, 0, 0, 15, GameConfig.getSmallBoldFont());
		mainMenu.addChild(lookUpItem, (byte) 1);
		switchItem = new ToggleItem(null, 0, 0, 0, GameConfig.getSmallBoldFont());
		mainMenu.addChild(switchItem, (byte) 1);
		settingsItem = new ToggleItem(null, 0, 0, 12, GameConfig.getSmallBoldFont());
		mainMenu.addChild(settingsItem, (byte) 1);
		helpItem = new ToggleItem(null, 0, 0, 11, GameConfig.getSmallBoldFont());
		mainMenu.addChild(helpItem, (byte) 1);
		quitItem = new ToggleItem(null, 0, 0, 2, GameConfig.getSmallBoldFont());
		mainMenu.addChild(quitItem, (byte) 1);
		
		mainMenu.focusLast();


		infoMenu = new ScrollPanel2(null, GameConfig.horizontalPadding, GameConfig.verticalPadding, GameConfig.getScreenWidth() - 2*GameConfig.horizontalPadding-1, GameConfig.getScreenHeight() - 2-GameConfig.verticalPadding - 4, 3, false);
		infoMenu.addChild(new SpacerWidget(GameConfig.margin - GameConfig.itemInset), (byte) 0);
		helpText = new ScrollPanel(null, 0, 0, infoMenu.getWidth() - 2*GameConfig.margin, GameConfig.getScreenHeight() - GameConfig.verticalPadding - 4 - 2*GameConfig.margin - 2);
		helpText.setText(GameConfig.getTextStore());
		infoMenu.addChild(helpText, (byte) 1);
		infoMenu.addChild(new SpacerWidget(GameConfig.margin - GameConfig.itemInset), (byte) 0);

		
		// Create Settings Menu
		settingsMenu = new ScrollPanel2(null, (GameConfig.getScreenWidth() - GameConfig.panelWidth) / 2, GameConfig.verticalPadding, GameConfig.panelWidth, GameConfig.getScreenHeight() - 2-GameConfig.verticalPadding - 4, 6, true);
		// titleItem is reassigned here, so from now on it refers to the settings title, not the
		// main one.
		titleItem = new WordWrapItem(null, 0, 0, 13, GameConfig.getSmallBoldFont());
		settingsMenu.addChild(titleItem, (byte) 1);
		settingsMenu.addChild(new SpacerWidget(3), (byte) 0);
		
		if (GameConfig.countAvailableTexts() > 1) {
			languageItem = new ChoiceMenu(null, 0, 0, 6);
			languageItem.addItem(7);
			languageItem.addItem(8);
			languageItem.selectedIndex = GameConfig.getLanguageIndex();
			settingsMenu.addChild(languageItem, (byte) 0);
		}

		// The selected index is the level itself, so the three entries stand for levels 0, 1 and
		// 2, and handleKey stores selectedIndex back through setLevel.
		levelItem = new ChoiceMenu(null, 0, 0, 16);
		levelItem.addItem(17);
		levelItem.addItem(18);
		levelItem.addItem(19); 
		levelItem.selectedIndex = GameConfig.getLevel();
		settingsMenu.addChild(levelItem, (byte) 0);

		fallbackItem = new CheckBoxItem(null,  0, 0, mainMenu.getWidth() - 2*GameConfig.margin, 10);
		fallbackItem.checked = GameConfig.getFallbackEnabled();
		settingsMenu.addChild(fallbackItem, (byte) 0);

		
		selectionItem = new CheckBoxItem(null,  0, 0, mainMenu.getWidth() - 2*GameConfig.margin, 14);
		selectionItem.checked = GameConfig.getSelectionEnabled();
		settingsMenu.addChild(selectionItem, (byte) 0);
				
		activeMenu = mainMenu;
	}
	
	public final void clearPendingKey() {
		pendingKey = Integer.MAX_VALUE;
	}
}
