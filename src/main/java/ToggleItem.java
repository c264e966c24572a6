/*
 * A menu entry that sets checked to true when activated and keeps it set until the owner calls
 * deselect, as MenuController does after acting on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends WordWrapItem {
	
	public boolean checked = false;
		
	public ToggleItem(UiItem parent, int xPos, int yPos, int stringId, BitmapFont f) {		
		super(parent, xPos, yPos, stringId, f);
		visible = true;
	}
	
	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.paint(g, offsetX, offsetY);
	}
	
	/**
	 * Inactive items ignore every key. Mapped -5 or -6, RIGHT or FIRE set checked, and UP or DOWN
	 * on a negative code call updateSelected(false); each of these counts as handled.
	 */
	public final boolean handleKey(int keyCode) {
		if (!isActive())
			return false;
		
		if (GameConfig.mapKeyCode(keyCode) == -5
			|| GameConfig.mapKeyCode(keyCode) == -6
			|| GameConfig.safeGameAction(keyCode) == Canvas.RIGHT 
			|| GameConfig.safeGameAction(keyCode) == Canvas.FIRE) {
			select();
			return true;
		} else if (keyCode < 0) {			
			if (GameConfig.safeGameAction(keyCode) == Canvas.UP
				|| GameConfig.safeGameAction(keyCode) == Canvas.DOWN) {
				updateSelected(false);
				return true;
			}
		}

		return false;
	}
	
	/** make a selection */
	private void select() {
		checked = true;
	}
	
	/** make a de-selection */
	public final void deselect() {
		checked = false;
	}
}
