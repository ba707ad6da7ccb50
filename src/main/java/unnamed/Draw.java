package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and number helpers shared by the game screens.
 */
public final class Draw {
    private static final Random random = new Random();

    /**
     * Reads the element at index as an int; the lists keep numbers as strings.
     */
    public static int intAt(final Vector vector, final int index) {
        // A non-numeric element throws NumberFormatException.
        return Integer.parseInt(vector.elementAt(index).toString());
    }

    /**
     * Both ends are included: 1 and 100 give any of 1 to 100.
     */
    public static int randomBetween(final int low, final int high) {
        // high must be at least low, or nextInt gets a bound of 0 or less and throws
        // IllegalArgumentException.
        return low + random.nextInt(high - low + 1);
    }

    public static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        // Comparisons are strict, so boxes that only touch do not intersect: 0..10 and 10..20 give
        // false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Breaks text into lines no wider than width pixels; '\n' always starts a new line, and the
     * colour markers '<' and '>' take no width.
     */
    public static Vector wrapText(final String text, final int width, final Font font) {
        final Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Every '\n' ends a line even when it is empty, so "a\n\nb" gives three lines.
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                continue;
            }
            final int w = (c == '<' || c == '>') ? 0 : font.charWidth(c);
            // The length check puts a character wider than width on a line of its own instead of
            // emitting empty lines.
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        // Text left after the last break becomes a line. Empty text still yields one empty line,
        // so callers always get at least one.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    public static void clearScreen(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * An outline colour of -1 draws the text without an outline.
     */
    public static void drawOutlinedString(final Graphics g, final String text, final int x, final int y, final int anchor, final int color, final int outline) {
        // The outline goes down first, one pixel to each side, so the main colour is drawn on top.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Soft-key labels: the left one centred on x, the right one distance pixels further; a null
     * label is left out.
     */
    public static void drawTwoStrings(final Graphics g, final String left, final String right, final int x, final int y, final int distance, final int color, final int outline) {
        if (left != null) {
            drawOutlinedString(g, left, x, y, Graphics.HCENTER | Graphics.BOTTOM, color, outline);
        }
        if (right != null) {
            drawOutlinedString(g, right, x + distance, y, Graphics.HCENTER | Graphics.BOTTOM, color, outline);
        }
    }

    /**
     * Like Graphics.drawRegion, with the region cut to the image; an empty region draws nothing.
     */
    public static void drawRegionClipped(final Graphics g, final Image image, int sx, int sy, int width, int height, final int transform, final int x, final int y, final int anchor) {
        // A negative start moves to 0 and shrinks the size by as much: sx -3 with width 10 becomes
        // sx 0, width 7.
        if (sx < 0) {
            width += sx;
            sx = 0;
        }
        if (sy < 0) {
            height += sy;
            sy = 0;
        }
        // Trims the region at the image's right and bottom edges, since drawRegion throws
        // IllegalArgumentException for a region outside the image.
        width = Math.min(width, image.getWidth() - sx);
        height = Math.min(height, image.getHeight() - sy);
        if (width > 0 && height > 0) {
            g.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
        }
    }

    /**
     * Draws text with glyphs cut from a strip image holding the charset's characters in order,
     * each image width / charset length wide. Align 1 centres the text on x, 0 starts it there;
     * spacing is added between glyphs. Characters not in the charset are skipped.
     */
    public static void drawImageText(final Graphics g, final Image strip, final String charset, final String text, final int x, final int y, final int align, final int spacing) {
        // Integer width per glyph: a 100 px strip with 10 characters gives 10.
        final int glyph = strip.getWidth() / charset.length();
        int left = x;
        if (align == 1) {
            // The full width is n glyphs plus the gaps between them: 3 glyphs of 10 with spacing 2
            // give 34, so the text starts at x - 17.
            left -= (text.length() * (glyph + spacing) - spacing) / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            final int index = charset.indexOf(text.charAt(i));
            if (index >= 0) {
                // Positions come from i, so a skipped character still leaves its slot empty.
                g.drawRegion(strip, index * glyph, 0, glyph, strip.getHeight(), 0, left + i * (glyph + spacing), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
