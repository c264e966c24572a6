import javax.microedition.lcdui.Graphics;

/*
 * Spacer is a utility UI element that plugs in the containers to create
 * hardcoded blank space with the given height without adding any actual content
 * in between...
 */
public final class SpacerWidget extends UiItem {
    /**
     * Position and width are zero and there is no content, so only the height takes up layout
     * space.
     */
    public SpacerWidget(int height) {
        // Just forward the request to the base class
        super(null, 0, 0, 0, height);
    }

    // Overriden parent's methods

    public final boolean handleKey(int keyCode) {
        // Not interested in handling any key
        return false;
    }

    public final void paint(Graphics g, int dx, int dy) {
        // Do nothing, just take up the space
    }
}
