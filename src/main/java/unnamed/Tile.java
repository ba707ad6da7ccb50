package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A blocking map cell: solid to the collision code, with no id, so it is never talked to or saved.
 */
public final class Tile extends Actor {
    public Tile(final int col, final int row, final int tileWidth, final int tileHeight) {
        super();
        this.x = col * tileWidth;
        this.y = row * tileHeight;
        // An id of -1 keeps the cell out of talking and saving.
        this.id = -1;
        this.shown = true;
        // Covers the whole cell from its top-left corner: column 3 of 16 px starts at x 48.
        this.hitBox = new int[] { 0, 0, tileWidth, tileHeight };
    }

    /**
     * The cell's picture belongs to the backdrop, which draws it.
     */
    public final void paint(final Graphics g) {
        return;
    }
}
