package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation file: images, frames cut from them, and animations as lists of frames. The file is
 * big-endian shorts: the image count and their names (UTF); the frame count and per frame its
 * parts (image, source x, y, width, height, offset x, y), its box (x, y, width, height) and its
 * links (four values each); the animation count and per animation its frames as (frame, ticks).
 */
public final class AnimationData {
    public String[] imageNames;
    public Image[] images;
    public int[][][] frameParts;
    public int[][] frameBoxes;
    public int[][][] frameLinks;
    public int[][] durations;
    public int[] frameCounts;

    /**
     * Reads the sections in file order: image names, then frames, then animations. A negative
     * count makes the array creation throw NegativeArraySizeException.
     */
    public final void load(final String path) throws IOException {
        // getResourceAsStream gives null for a missing path, so the first readShort then throws
        // NullPointerException rather than IOException.
        final DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        this.imageNames = new String[in.readShort()];
        for (int i = 0; i < this.imageNames.length; i++) {
            this.imageNames[i] = in.readUTF();
        }
        final int frames = in.readShort();
        this.frameParts = new int[frames][][];
        this.frameBoxes = new int[frames][];
        this.frameLinks = new int[frames][][];
        for (int f = 0; f < frames; f++) {
            // Each frame's three blocks must be read as parts, box, links, because that is how
            // they follow each other in the file.
            this.frameParts[f] = readRows(in, 7);
            this.frameBoxes[f] = readRow(in, 4);
            this.frameLinks[f] = readRows(in, 4);
        }
        final int animations = in.readShort();
        this.durations = new int[animations][];
        this.frameCounts = new int[animations];
        for (int a = 0; a < animations; a++) {
            this.frameCounts[a] = in.readShort();
            // Each animation entry is a (frame, ticks) pair, so 3 frames read 6 shorts.
            this.durations[a] = readRow(in, this.frameCounts[a] << 1);
        }
        in.close();
    }

    private static int[][] readRows(final DataInputStream in, final int width) throws IOException {
        final int[][] rows = new int[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readRow(in, width);
        }
        return rows;
    }

    private static int[] readRow(final DataInputStream in, final int width) throws IOException {
        final int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = in.readShort();
        }
        return row;
    }

    /**
     * Loads the images the frames are cut from.
     */
    public final void build() throws IOException {
        this.images = new Image[this.imageNames.length];
        for (int i = 0; i < this.images.length; i++) {
            // This must run after load. The "/" makes the path absolute, and release unloads under
            // the same key.
            this.images[i] = ResourceCache.loadImage("/" + this.imageNames[i]);
        }
    }

    /**
     * The frame id shown at the given position of an animation.
     */
    public final int getFrame(final int animation, final int index) {
        // Pair index i starts at element 2i, so position 2 reads element 4.
        return this.durations[animation][index << 1];
    }

    /**
     * Draws every part of a frame around x, y; a flip mirrors the parts about that point.
     */
    public final void draw(final Graphics g, final int x, final int y, final boolean flipH, final boolean flipV, final int frame) {
        // Flipping both ways is a mirror plus a 180 degree turn, which equals a plain ROT180. A
        // vertical flip alone is MIRROR_ROT180.
        final int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        for (int i = 0; i < this.frameParts[frame].length; i++) {
            final int[] p = this.frameParts[frame][i];
            // A mirrored part is placed on the other side of x. Offset 5 and width 10 give -15, so
            // it covers -15..-5 instead of 5..15.
            final int px = flipH ? -p[5] - p[3] : p[5];
            final int py = flipV ? -p[6] - p[4] : p[6];
            g.drawRegion(this.images[p[0]], p[1], p[2], p[3], p[4], transform, x + px, y + py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Drops the images from the cache; players that still share this model keep drawing it.
     */
    public final void release() {
        // These are the same "/"-prefixed keys build loaded under.
        for (int i = 0; i < this.imageNames.length; i++) {
            ResourceCache.unloadImage("/" + this.imageNames[i]);
        }
    }
}
