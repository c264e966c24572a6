/*
 * Holds the game's global settings and shared resources in static fields. initFonts must run
 * first: it loads the bitmap fonts and derives the letter range and delimiter codes that
 * compareStrings, compareStringsAt and the text wrapping read. detectKeyLayout then loads the
 * images, probes the device key codes, stores the canvas, shrinks the panels to the screen and
 * loads the texts. mapKeyCode and safeGameAction translate raw key codes using the detected
 * layout, while saveSettings and loadSettings keep language, fallback, level, selection and
 * fullscreen in record 1 of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameConfig {

	/** Fonts */
	private static BitmapFont smallFont = null;
	private static BitmapFont smallBoldFont = null;
	private static BitmapFont largeFont = null;
	private static BitmapFont largeBoldFont = null;

	public static final String[] dataPaths = { "/data/A", "/data/B" };
	
	public static short stepSize = 1;
	public static short blockSize = 5 * 1024;
	/**
	 * Must stay exactly twice blockSize because compareStringsAt uses it as the ring size. With
	 * the default 5 * 1024 it is 10240, so blockSize must be at most 16383 for the doubled value
	 * to fit a short.
	 */
	public static short ringSize = (short) (2 * blockSize);
	
	private static final String []imagePathsA = {"/images/b.png", "/images/d.png"};
	private static final String []imagePathsB = {"/images/a.png", "/images/c.png"};
	public static final String []imagePathsC = {"/images/e.png", "/images/f.png"};
	
	public static Canvas canvas = null;
	/**
	 * Set by detectKeyLayout to -1 when no probe matches, otherwise to 0, 1 or 2; mapKeyCode picks
	 * its translation table by this value.
	 */
	private static int keyLayout = 0;
	private static Image busyIcon = null;
	private static Image []imageSetA = null;
	private static Image []imageSetB = null;

	public static int panelWidth = 128;
	public static int panelHeight = 128;

	
	/** margin between menu panels and their content */
	public static int margin = 5;
	
	/** insets of menu items */
	public static int itemInset = 3;

	public static int horizontalPadding = 6;
	public static int verticalPadding = 6;
	public static int leftOffset = 5;
	
	public static boolean fallbackEnabled = true;
	private static byte languageIndex = 0;
	
	/** initial search level */
	public static byte initialLevel = 0;
	public static byte levelCount = 2;
	public static boolean hintsEnabled = true;
	
	/** search level in use */
	private static byte level = GameConfig.initialLevel;
	private static boolean selectionEnabled = true;
	public static boolean fullscreen = false;
	public static final String[] textPaths = { "/a.txt", "/b.txt" };
	
	
	/** number of unwrapped label lines at the start of a text file */
	public static byte labelCount = 25;

	/** holds the texts used for menu and help */
	public static TextResource textStore = null;
	
	public static int referenceWidth = 230;
	

	/**
	 * These six codes stay 0 until initFonts replaces them with the small font's codes for 'a',
	 * 'z', '[', ']', '(' and ')'. The comparisons treat a normalized byte from letterStart to
	 * letterEnd as a letter.
	 */
	public static byte letterStart = 0;
	public static byte letterEnd = 0;
	public static byte tagOpen = 0;
	public static byte tagClose = 0;
	public static byte parenOpen = 0;
	public static byte parenClose = 0;

	
	/**
	 * Sets the block size and stepSize at once and recomputes ringSize, so the ring size always
	 * follows blockSize.
	 */
	public static void setBlockSize(short blockSize, byte stepSize) {
		GameConfig.blockSize = blockSize;
		GameConfig.stepSize = stepSize;
		GameConfig.ringSize = (short) (2 * GameConfig.blockSize);
	}

	public static BitmapFont getSmallFont() {
		return smallFont;
	}

	public static BitmapFont getSmallBoldFont() {
		return smallBoldFont;
	}

	public static BitmapFont getLargeFont() {
		return largeFont;
	}

	public static BitmapFont getLargeBoldFont() {
		return largeBoldFont;
	}
		
	
	public static Image getImageA(int index) {
		return imageSetA[index];
	}	
	
	public static Image getImageB(int index) {
		return imageSetB[index];
	}
		
	/**
	 * Load the fonts.
	 * 
	 * @throws IOException
	 */
	public static void initFonts() throws IOException {
		CharTable table = new CharTable("/font/table");
		CharTable ptable = new CharTable("/font/ptable");
				
		smallFont = new BitmapFont("/font/ns", table);
		smallBoldFont = new BitmapFont("/font/bs", table);
		largeFont = new BitmapFont("/font/ps", ptable);
		largeBoldFont = new BitmapFont("/font/pas", ptable);

		letterStart = smallFont.codeOf('a');
		letterEnd = smallFont.codeOf('z');

		tagOpen = smallFont.codeOf('[');
		tagClose = smallFont.codeOf(']');
		
		parenOpen = smallFont.codeOf('(');
		parenClose = smallFont.codeOf(')');

	}

	/**
	 * Detects and stores the correct KEY Layout and loads the images.
	 * 
	 * @throws IOException
	 */
	public static int detectKeyLayout(Canvas canvas) throws IOException {
		// Index 0 of both sets comes from imagePathsA and index 1 from imagePathsB, so set A takes
		// the first path of each array and set B the second.
		imageSetA = new Image[2]; imageSetA[0] = Image.createImage(imagePathsA[0]); imageSetA[1] = Image.createImage(imagePathsB[0]);
		imageSetB = new Image[2]; imageSetB[0] = Image.createImage(imagePathsA[1]); imageSetB[1] = Image.createImage(imagePathsB[1]);
		busyIcon = Image.createImage("/images/g.png");

		// The three probes run in order, so a later match overwrites an earlier one; if none
		// matches the layout stays -1. getGameAction throws IllegalArgumentException for a code it
		// does not accept, and the empty catch moves on to the next probe.
		keyLayout = -1;
		try {
			if (canvas.getGameAction(-5) == Canvas.FIRE
					&& canvas.getGameAction(-1) == Canvas.UP
					&& canvas.getGameAction(-2) == Canvas.DOWN
					&& canvas.getGameAction(-3) == Canvas.LEFT
					&& canvas.getGameAction(-4) == Canvas.RIGHT)
				keyLayout = 0;
		} catch (IllegalArgumentException e) { }
		
		try {
			if (canvas.getGameAction(-20) == Canvas.FIRE
					&& canvas.getGameAction(-1) == Canvas.UP
					&& canvas.getGameAction(-6) == Canvas.DOWN
					&& canvas.getGameAction(-2) == Canvas.LEFT
					&& canvas.getGameAction(-5) == Canvas.RIGHT)
				keyLayout = 2;
		} catch (IllegalArgumentException e) { }

		try {
			if (canvas.getGameAction(-26) == Canvas.FIRE
					&& canvas.getGameAction(-59) == Canvas.UP
					&& canvas.getGameAction(-60) == Canvas.DOWN
					&& canvas.getGameAction(-61) == Canvas.LEFT
					&& canvas.getGameAction(-62) == Canvas.RIGHT)
				keyLayout = 1;
		} catch (IllegalArgumentException e) { }

		
		// Store pointer to canvas
		GameConfig.canvas = canvas;
		
		// Reduce Panel width and height if screen is too small
		if (GameConfig.panelWidth > getScreenWidth() - 2 * GameConfig.horizontalPadding) {
			// For example, a screen 120 wide with horizontalPadding 6 turns the default 128 into
			// 120 - 12 = 108, while a wider screen keeps 128.
			GameConfig.panelWidth = getScreenWidth() - 2 * GameConfig.horizontalPadding;
		}

		if (GameConfig.panelHeight > getScreenHeight() - 2 * GameConfig.verticalPadding) {
			GameConfig.panelHeight = getScreenHeight() - 2 * GameConfig.verticalPadding;
		}
		
		// setLanguage reads canvas.getWidth() when it first builds textStore, so it must come
		// after the canvas is stored above. It loads the texts for the index that loadSettings may
		// have placed in languageIndex.
		GameConfig.setLanguage(GameConfig.languageIndex);
		System.gc();
		
		return keyLayout;
	}
	
	public static WrappedText getTextStore() {
		return textStore;
	}
	
	public static Image getBusyIcon() {
		return busyIcon;
	}
	
	public static Canvas getCanvas() {
		return canvas;
	}
	
	public static int getKeyLayout() {
		return keyLayout;
	}
	
    /**
     * Returns -1, 0 or 1 by comparing letters only, in the small font's normalized form. A '[' or
     * '(' moves the index to its closing byte, and any byte outside letterStart..letterEnd is
     * stepped over. For example, "ab" against "a-b": the two 'a' match, '-' is skipped on the
     * second side, 'b' equals 'b', and the result is 0.
     */
    public static int compareStrings(final byte[] ar1, final byte[] ar2) {
    	int i=0; // Index 1
    	int k=0; // Index 2
    	
    	while (i<ar1.length && k<ar2.length) {
    		// check for tags / bracket expressions
    		if (i<ar1.length && ar1[i] == GameConfig.tagOpen) {
    			while (i<ar1.length && ar1[i] != GameConfig.tagClose)
    				i++;
    		}
    		
    		if (i<ar1.length && ar1[i] == GameConfig.parenOpen) {
    			while (i<ar1.length && ar1[i] != GameConfig.parenClose)
    				i++;
    		}

    		if (k<ar2.length && ar2[k] == GameConfig.tagOpen) {
    			while (k<ar2.length && ar2[k] != GameConfig.tagClose)
    				k++;
    		}
    		
    		if (k<ar2.length && ar2[k] == GameConfig.parenOpen) {
    			while (k<ar2.length && ar2[k] != GameConfig.parenClose)
    				k++;
    		}

    		// Each continue advances only one side, so runs of non-letters on both sides are
    		// skipped over several passes before any letters are compared.
    		if (i<ar1.length && (getSmallFont().normalize(ar1[i]) < letterStart || getSmallFont().normalize(ar1[i]) > letterEnd)) {
    			i++;
    			continue;
    		}
    		
    		if (k<ar2.length && (getSmallFont().normalize(ar2[k]) < letterStart || getSmallFont().normalize(ar2[k]) > letterEnd)) {
    			k++;
    			continue;
    		}
    		
    		if (i<ar1.length && k<ar2.length) {
    			if (getSmallFont().normalize(ar1[i]) < getSmallFont().normalize(ar2[k]))
    				return -1;
    			else if (getSmallFont().normalize(ar1[i]) > getSmallFont().normalize(ar2[k]))
        			return 1;
    		}
    		
    		i++;
    		k++;
    	}
    	
    	// These loops run once one side is exhausted. A letter left in ar2 makes the result -1 and
    	// a letter left in ar1 makes it 1, so trailing non-letters alone keep the result 0.
    	while (k < ar2.length) {
    		if (getSmallFont().normalize(ar2[k]) >= letterStart && getSmallFont().normalize(ar2[k]) <= letterEnd) 
    			return -1;
    		k++;
    	}
    	
    	while (i < ar1.length) {
    		if (getSmallFont().normalize(ar1[i]) >= letterStart && getSmallFont().normalize(ar1[i]) <= letterEnd) 
    			return 1;
    		i++;
    	}
    	
    	return 0;
    }
    
    
    /**
     * Reads ar1 as a ring of ringSize bytes starting at startIndex and compares it with
     * the first length1 bytes of ar2. For example, with a ring of 10240, startIndex 10238 and x of
     * 3 give j = 1. ar1 must hold at least ringSize bytes, and every opening delimiter in
     * the ring needs its closing byte.
     */
    public static int compareStringsAt(final byte[] ar1, final byte[] ar2, int startIndex, int length1) {
    	// The result is 0 as soon as length1 bytes of ar2 are consumed, so ar2 only has to match
    	// the start of the ring text: ring text "apple" against "app" with length1 3 gives 0.
    	int x=0; // displacement
    	int k=0; // Index 2
    	
    	byte ch1 = 0;
    	byte ch2 = 0;
    	
    	while (k<length1) {
       		// j wraps modulo ringSize, so the scan continues at index 0 after the last ring byte.
       		// The delimiter skips below wrap the same way and stop only at the closing byte.
       		int j = (startIndex + x) % GameConfig.ringSize; // Index 1 (rotated)

			ch1 = GameConfig.getSmallFont().normalize(ar1[j]);
			if (k<length1)
				ch2 = GameConfig.getSmallFont().normalize(ar2[k]);

			// ch1 is recomputed at the closing byte, so the value tested below is the byte the
			// skip ended on.
			if (ar1[j] == GameConfig.tagOpen) {
				while (ar1[j] != GameConfig.tagClose) {
					x++;
					j = (startIndex + x) % GameConfig.ringSize;
				}
				ch1 = GameConfig.getSmallFont().normalize(ar1[j]);
			}

			if (ar1[j] == GameConfig.parenOpen) {
				while (ar1[j] != GameConfig.parenClose) {
					x++;
					j = (startIndex + x) % GameConfig.ringSize;
				}
				ch1 = GameConfig.getSmallFont().normalize(ar1[j]);
			}

			if (k<length1 && ar2[k] == GameConfig.tagOpen) {
				while (k < length1 && ar2[k] != GameConfig.tagClose)
					k++;
				if (k<length1)
					ch2 = GameConfig.getSmallFont().normalize(ar2[k]);
			}

			if (k<length1 && ar2[k] == GameConfig.parenOpen) {
				while (k<length1 && ar2[k] != GameConfig.parenClose)
					k++;
				if (k<length1)
					ch2 = GameConfig.getSmallFont().normalize(ar2[k]);
			}
						
			// A non-letter in ar2 advances only k, and one in ar1 advances only x, so the two
			// sides realign on their next letters.
			if (ch2 < letterStart || ch2 > letterEnd) {
				k++;
				continue;
			}

			if (ch1 < letterStart || ch1 > letterEnd) {
				// A non-letter ring byte whose unsigned value lies from 0xF9 to 0xFE ends the
				// comparison with -1 instead of being skipped.
				if ((ar1[j]&0xFF) >= 0xF9 && (ar1[j]&0xFF) <= 0xFE)
					return -1;
				else {
					x++;
					continue;
				}
			}
			
			if (k<length1) {
				if (ch1 < ch2)
					return -1;
				else if (ch1 > ch2)
					return 1;
			}
    		
    		x++;
    		k++;
    	}
    	
    	return 0;
    }
    
    
    /**
     * Translates a raw key code into one shared set of codes for the detected layout; -256 and
     * -257 map to -5 and -7 in every layout. Any code with no case, and every other code when the
     * layout is -1, gives Integer.MAX_VALUE. For example, in layout 1 -26 becomes -5, while in
     * layout 2 -5 becomes -4.
     */
    public static int mapKeyCode(int keyCode) {
		if (keyCode == -256) {
			return -5;
		} else if (keyCode == -257) {
			return -7;
		}

		if (getKeyLayout() == 0)
			switch (keyCode) {
				case -16:
				case -8:
				case -204: return -8;
				case -4: return -4;
				case -5: return -5;
				case -6:
				case 105:
				case -202: return -6;
				case -7:
				case 106:
				case -203: return -7;
				case -3: return -3;
				case -2: return -2;
				case -1: return -1;
				case -11: return -11;
			}		
			
		else if (getKeyLayout() == 1)
			switch (keyCode) {
				case -26: return -5;
				case -62: return -4;
				case -61: return -3;
				case -4: return -7;
				case -60: return -2;
				case -1: return -6;
				case -59: return -1;
				}
		
		else if (getKeyLayout() == 2)
			switch (keyCode) {
				case -20: return -5;
				case -5: return -4;
				case -6: return -2;
				case 22:
				case -22: return -7;
				case 21:
				case -21: return -6;
				case -2: return -3;
				case -1: return -1;
				}
		
		return Integer.MAX_VALUE;
	}

	
    public static boolean isDialKey(int keyCode) {
        // Negative key codes wrap to large char values, so they never count as dial keys.
        char ch = (char) keyCode;
        if ((ch >= '0' && ch <= '9') || ch == '*' 
        	|| ch == '#') {
        	return true;
        }        
        return false;
    }
	
    /**
     * For every language index above 0, requests for labels 7 and 8 are exchanged before the
     * lookup.
     */
    public static byte[] getTextBytes(int index) {
    	if (getLanguageIndex() > 0) {
    		if (index == 8)
    			index = 7;
    		else if (index == 7)
    			index = 8;
    	}
    	
    	return textStore.getLabel(index);
     }
    
    /**
     * Counts the paths in textPaths that open as resources through the canvas class, closing each
     * stream it opens. canvas must already be set, and MenuController offers a language choice
     * only when the count is above 1.
     */
    public static int countAvailableTexts() {
    	int result = 0;
    	
    	for (int i=0; i<textPaths.length; i++) {
    		InputStream is = getCanvas().getClass().getResourceAsStream(textPaths[i]);
    		if (is != null) {
    			result++;
    			try {
    				is.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    	
    	return result;
    }
    
    /**
     * The first call builds textStore with a line width equal to the canvas width minus
     * horizontalPadding, margin and ScrollPanel.paddingX on both sides. Later calls only reload
     * lines from the new path and keep that width, and canvas must be set before the first call.
     */
    public static void setLanguage(byte index) {
    	languageIndex = index;
    	if (textStore == null)
    		textStore = new TextResource(textPaths[languageIndex], canvas.getWidth() - 2*(horizontalPadding + margin + ScrollPanel.paddingX));
    	else
    		textStore.loadLines(textPaths[languageIndex]);
    }
    
	public static byte getLanguageIndex() {
		return languageIndex;
	}
	
	
	/**
	 * @return the fallbackEnabled
	 */
	public static boolean getFallbackEnabled() {
		return fallbackEnabled;
	}

	/**
	 * @param fallbackEnabled the fallbackEnabled to set
	 */
	public static void setFallbackEnabled(boolean fallbackEnabled) {
		GameConfig.fallbackEnabled = fallbackEnabled;
	}
	
	
	/**
	 * Record layout is language, fallback, level, selection, fullscreen, then the marker 4.
	 * loadSettings reads the fields in this same order, so both methods must change together.
	 */
	public static void saveSettings() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] record = null;

		try {
			// The store is created if it is missing. setRecord throws InvalidRecordIDException
			// while record 1 does not exist yet, and that catch adds the bytes already built,
			// which become record 1 in a new store. Any other failure is dropped without notice.
			rs = RecordStore.openRecordStore("KODi CE", true);

			dos.writeByte(getLanguageIndex());
			dos.writeBoolean(getFallbackEnabled());
			dos.writeByte(level);
			dos.writeBoolean(getSelectionEnabled());
			dos.writeBoolean(getFullscreen());
			dos.writeByte(4);

			record = baos.toByteArray();
			rs.setRecord(1, record, 0, record.length);

		} catch (InvalidRecordIDException e) {
			try {
				rs.addRecord(record, 0, record.length);
			} catch (RecordStoreException e1) {
			}
		} catch (RecordStoreException e) {
		} catch (IOException e) {
		}
	}

	
	public static void loadSettings() {
		RecordStore rs = null;
		byte[] record = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			// Without create, a missing store, or a missing record 1, throws a
			// RecordStoreException; the catch then writes the current values through saveSettings.
			rs = RecordStore.openRecordStore("KODi CE", false);
			record = rs.getRecord(1);
			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			
			// languageIndex is assigned directly rather than through setLanguage, so the texts
			// follow it only when setLanguage next runs, as detectKeyLayout does.
			languageIndex = dis.readByte();
			setFallbackEnabled(dis.readBoolean());
			setLevel(dis.readByte());
			setSelectionEnabled(dis.readBoolean());
			setFullscreen(dis.readBoolean());
			// If the trailing marker byte is not 4, fullscreen is forced off while the other
			// values read are kept. A record that is too short throws an EOFException, which is
			// caught as an IOException, and the fields read before it keep their new values.
			byte count = dis.readByte();	
			if (count != 4)
				setFullscreen(false);
		} catch (RecordStoreException e) {
			saveSettings();
		} catch (IOException e) {
		}
	}

	public static void setFullscreen(boolean value) {
		fullscreen = value;
	}

	public static boolean getFullscreen() {
		return fullscreen;
	}
	
	/**
	 * Only codes from -127 to -1 reach getGameAction. Any other code yields -127, and an exception
	 * yields 127, so callers can compare the result with Canvas constants without catching
	 * anything.
	 */
	public static int safeGameAction(int key) {
		try {
			if (key < -127 || key >= 0)
				return -127;
			return canvas.getGameAction(key);
		} catch (Exception e) {
			return 127;
		}
	}

	public static int getScreenWidth() {
		return getCanvas().getWidth();
	}

	public static int getScreenHeight() {
		return getCanvas().getHeight();
	}
		
	/**
	 * True for every level except levelCount, which is 2 by default.
	 */
	public static boolean isLevelCustom() {
		if (level != levelCount)
			return true;
		else
			return false;
	}

	public static byte getLevel() {
		return level;
	}

	public static void setLevel(byte value) {
		level = value;
	}

	public static boolean getSelectionEnabled() {
		return selectionEnabled;
	}

	public static void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}

}
