package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A stage map. The file is big-endian: columns, rows, tile width and height (shorts); the tile
 * image name (UTF), its tiles side by side; the layer count and each layer's tiles row by row
 * (shorts, 0 empty, n the n-th tile of the image; layer 0 marks blockers with 1); the object group
 * count and per group its animation file (UTF), object count and 7 shorts per object (x, y,
 * animation, id, facing, step, present).
 */
public final class Backdrop {
    public short[][][] tiles;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapHeight;
    public short offsetX;
    public short offsetY;
    public int[][] objectData;
    public String[] objectFiles;
    public int objectCount;
    private String imageName;
    private Image image;

    /**
     * Reads the whole file in order. The tile image is fetched from the cache as soon as its name
     * is read.
     */
    public final void load(final String name) throws IOException {
        final DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name));
        this.columns = in.readShort();
        this.rows = in.readShort();
        this.tileWidth = in.readShort();
        this.tileHeight = in.readShort();
        // Sizes are in pixels: 30 columns of 16 px give 480.
        this.mapWidth = this.columns * this.tileWidth;
        this.mapHeight = this.rows * this.tileHeight;
        this.imageName = "/" + in.readUTF();
        this.image = ResourceCache.loadImage(this.imageName);
        // Every layer holds exactly rows x columns shorts, read row by row.
        this.tiles = new short[in.readShort()][this.rows][this.columns];
        for (int l = 0; l < this.tiles.length; l++) {
            for (int r = 0; r < this.rows; r++) {
                for (int c = 0; c < this.columns; c++) {
                    this.tiles[l][r][c] = in.readShort();
                }
            }
        }
        final int groups = in.readShort();
        this.objectFiles = new String[groups];
        this.objectData = new int[groups][];
        this.objectCount = 0;
        for (int i = 0; i < groups; i++) {
            this.objectFiles[i] = in.readUTF();
            // Objects are kept flat, 7 ints per object, so object k of a group starts at 7k.
            this.objectData[i] = new int[in.readShort() * 7];
            for (int j = 0; j < this.objectData[i].length; j++) {
                this.objectData[i][j] = in.readShort();
            }
            // Totals objects over all groups: groups of 3 and 2 give 5.
            this.objectCount += this.objectData[i].length / 7;
        }
        in.close();
    }

    public final int tileAt(final int layer, final int row, final int col) {
        return this.tiles[layer][row][col];
    }

    /**
     * Draws the tiles of one layer that fall on the 240 x 320 screen, shifted by the offsets.
     */
    public final void drawLayer(final Graphics g, final int layer) {
        // Skips columns wholly left of the screen. Offset -40 with 16 px tiles starts at column 2,
        // which is still partly shown at -8. A positive offset gives a negative start, clamped to
        // 0.
        final int firstCol = Math.max(0, -this.offsetX / this.tileWidth);
        final int firstRow = Math.max(0, -this.offsetY / this.tileHeight);
        // Stops at the first row that starts at or below the screen's bottom edge.
        for (int r = firstRow; r < this.rows && r * this.tileHeight + this.offsetY < 320; r++) {
            for (int c = firstCol; c < this.columns && c * this.tileWidth + this.offsetX < 240; c++) {
                final int tile = this.tiles[layer][r][c];
                if (tile > 0) {
                    // Tile n sits at x (n-1) * tileWidth in the strip; 0 was skipped above.
                    g.drawRegion(this.image, (tile - 1) * this.tileWidth, 0, this.tileWidth, this.tileHeight, 0,
                            this.offsetX + c * this.tileWidth, this.offsetY + r * this.tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public final void clear() {
        // The null check lets clear run twice without unloading the image twice.
        if (this.image != null) {
            ResourceCache.unloadImage(this.imageName);
            this.image = null;
        }
        this.tiles = null;
        this.objectData = null;
        this.objectFiles = null;
        this.objectCount = 0;
    }
}
