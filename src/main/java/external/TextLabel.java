/*
 * Holds one upper-cased, encoded text, with each "$R" marker turned into a line break, and draws
 * it through a shared static BitmapFont. setFont must be called before any label is created.
 * setWidth wraps the text and sets lineCount. The draw methods turn line numbers into a pixel
 * scroll offset and a clip height. When no marker is found, the label keeps the font's cached
 * array, so labels with the same text share one wrap state.
 */
package external;

import javax.microedition.lcdui.Graphics;

public final class TextLabel {

    private byte[] text = null;
    private static BitmapFont font;

    int lineCount = 0;
    private int lineHeight = 0;
    private int width = 0;

    public static final void setFont(BitmapFont newFont) {
        font = newFont;
    }

    public TextLabel(String str) {
        text = font.encode(str.toUpperCase());
        lineHeight = font.getLineHeight();
        text = font.replaceMarkers(text, "$R", "\n");
    }

    public final int getLineCount() {
        return this.lineCount;
    }

    public final void draw(Graphics graphics, int x, int y, byte alignIndex) {
        this.drawAligned(graphics, x, y, 0, this.lineCount, alignIndex);
    }

    public final void drawLines(Graphics graphics, int x, int y, int firstLine, int visibleLines) {
        this.drawAligned(graphics, x, y, firstLine, visibleLines, (byte) 0);
    }

    public final void drawAligned(Graphics graphics, int x, int y, int firstLine, int visibleLines, byte alignIndex) {
        // Line numbers become pixels: with a line height of 12, firstLine 2 scrolls by 24, and
        // visibleLines 3 gives a 36-pixel box.
        int offset = firstLine * this.lineHeight;
        int height = visibleLines * this.lineHeight;

        int align = 0;
        // Indexes outside the table give 0, which the font draws as TOP | LEFT.
        if (alignIndex >= 0 && alignIndex < alignFlags.length) {
            align = alignFlags[alignIndex];
        }

        font.drawEncoded(graphics, this.text, x, y, this.width, height, offset, align);
        // Afterwards the clip is reset to a fixed 176 by 204 area.
        graphics.setClip(0, 0, 176, 204);
    }

    private static final int[] alignFlags = new int[]{Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.VCENTER | Graphics.HCENTER};

    public final void setWidth(int width) {
        this.width = width;
        this.lineCount = font.wrapText(this.text, width);
    }
}
