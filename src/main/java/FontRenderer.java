/*
 * Draws text from a bitmap font whose glyphs sit in five equal rows of one image. loadFont turns a
 * table of per-glyph widths into running x offsets, charIndex maps each char to a glyph index, and
 * drawString clips to one glyph at a time while shifting the image so that glyph lands at the pen
 * position. stringWidth uses the same widths plus a 1-pixel gap, so it matches drawString's
 * advance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    /**
     * Running x offset of each glyph as if all rows formed one strip: entry i is where glyph i
     * starts and entry i+1 where it ends; entries 224 and 225 stay 0, giving the fallback glyph
     * zero width.
     */
    private short[] charBounds = null;
    private Image fontImage = null;
    private byte rowHeight = 0;

    /**
     * Clip rectangle restored after every drawString call.
     */
    private final int originX, originY, clipHeight, clipWidth;
    public static short cyrillicStart = 1040;
    public static short cyrillicEnd = 1103;

    public FontRenderer(int clipX, int clipY, int width, int height, int font) {
        charBounds = null;
        fontImage = null;
        originX = clipX;
        originY = clipY;
        clipHeight = height;
        clipWidth = width;

        loadFont((byte) font);
    }

    // Glyph order: printable ASCII (0..94), extra symbols (95..126), Cyrillic letters (127..)
    private int charIndex(char c) {
        if (c >= ' ' && c <= '~') {
            return c - ' ';
        } else if (c >= cyrillicStart && c <= cyrillicEnd) {
            // Example: U+0410 (1040) gives 0 + 32 + 95 = glyph 127, right after the 32 extra
            // symbols.
            return c - cyrillicStart + 32 + 95;
        } else if (c < ' ') {
            // Index 224 has zero width, so control chars only advance the pen by the 1-pixel gap.
            return charBounds.length - 2;
        }

        int specCharIndex = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457".indexOf(c);
        if (specCharIndex >= 0) {
            return specCharIndex + ('~' - ' ' + 1);
        }
        return charBounds.length - 2;
    }

    private void loadFont(byte fontNumber) {
        charBounds = new short[226];
        charBounds[0] = 0;
        charBounds[224] = 0;
        charBounds[225] = 0;
        try {
            fontImage = Image.createImage("/Font" + fontNumber + ".png");
            InputStream is = getClass().getResourceAsStream("/Font" + fontNumber + ".width");
            byte rawWidths[] = new byte[194];
            is.read(rawWidths);
            is.close();
            for (int i = 0; i < 194; i++) {
                // Prefix sum, so a glyph's width is the difference of neighbouring entries.
                charBounds[i + 1] = (short) (charBounds[i] + rawWidths[i]);
            }
            rowHeight = (byte) (fontImage.getHeight() / 5);
        } catch (final Exception e) {
        }
    }

    public final void drawString(Graphics g, String s, int ax, int ay) {
        for (int i = 0; i < s.length(); i++) {
            int index = charIndex(s.charAt(i));
            int x = charBounds[index], width = charBounds[index + 1] - x;
            int level = 0;
            // first glyph index of each row in the font image
            int[] levels = {0, 44, 84, 127, 155};
            // Example: index 50 falls in row 1 (start 44), so x becomes charBounds[50] -
            // charBounds[44] and the image is raised by one rowHeight.
            for (int l = 4; l > 0; l--) {
                if (index >= levels[l]) {
                    x -= charBounds[levels[l]];
                    level = l;
                    break;
                }
            }
            g.setClip(ax, ay, width, rowHeight);
            g.drawImage(fontImage, ax - x, ay - level * rowHeight, Graphics.LEFT | Graphics.TOP);
            ax += 1 + width;
        }
        g.setClip(originX, originY, clipWidth, clipHeight);
    }

    private int charAdvance(char c) {
        int index = charIndex(c);
        return 1 + (charBounds[index + 1] - charBounds[index]);
    }

    public final int stringWidth(String s) {
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            result += charAdvance(s.charAt(i));
        }
        return result;
    }
}
