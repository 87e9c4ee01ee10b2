/*
 * Draws text from a bitmap sprite sheet, with glyph metrics read from a binary resource, and can
 * also draw through the device font. loadData fills the metric tables and load must run first,
 * because row layout needs the sheet width. encode turns a string into a code array with a 4-byte
 * header. wrapLines rewrites that array in place with soft breaks and caches the width and line
 * count in the header. drawLayout walks the codes line by line and clips each glyph out of the
 * sheet, using the clip saved by saveClip as the bound for clipTo and restoreClip.
 */
package external;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image sheet;
    /**
     * The x position of each glyph's cell inside its sheet row, kept as a byte and read back with
     * & 255.
     */
    private byte[] glyphOffsets;
    private byte[] rowHeights;
    /**
     * The index of the last glyph in each sheet row; the final entry is set to -1 (255 unsigned),
     * which ends the row search in drawGlyph for any glyph.
     */
    private byte[] rowEnds;
    private int asciiCount;
    private int extCount;
    private int glyphCount;
    /**
     * Holds the cell widths of the glyphCount glyphs first, then one advance per pair character.
     */
    private byte[] advances;
    /**
     * Indexed by the unsigned code byte, it holds the advance plus baseSpacing; entries below 32
     * stay zero, so control codes measure as zero width.
     */
    private byte[] charWidths;
    /**
     * Holds two chars per pair: the character in two-byte UTF-8 form, then its two component codes
     * as the high and low byte.
     */
    private char[] pairChars = null;

    private int lineHeight;
    private int baseSpacing;
    private int pairCount;
    private int extraSpacing;
    private int lineGap;

    private Font font = Font.getDefaultFont();
    private int color = 0xFFFFFF;
    /**
     * Maps a string to its encoded array; equal strings get the same array back, so the wrap
     * header and the in-place breaks are shared by every holder of that array.
     */
    private Hashtable cache = new Hashtable();

    // Clip save area
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

    /**
     * The arguments are ignored; every instance loads the "/fs" sheet and data.
     */
    public BitmapFont(String name, int width, int height) {
        load("/fs");
    }

    final void load(String basePath) {
        try {
            sheet = Image.createImage(basePath + ".png");
        } catch (IOException ex) {
            // A missing sprite sheet is ignored
        }
        // Runs after the image load because loadData reads the sheet width.
        loadData(basePath);
    }

    private void loadData(String path) {
        InputStream stream = null;
        try {
            // The .bin layout is ASCII glyph count, extended glyph count, pair count and row
            // count, one byte each, then one height per row, one advance per glyph, and 4 bytes
            // per pair.
            stream = "".getClass().getResourceAsStream(path + ".bin");
            asciiCount = stream.read();
            extCount = stream.read();
            glyphCount = asciiCount + extCount;
            pairCount = stream.read();

            advances = new byte[glyphCount + pairCount];
            glyphOffsets = new byte[glyphCount];

            int rowCount = stream.read();
            rowEnds = new byte[rowCount];
            rowHeights = new byte[rowCount];

            lineHeight = 0;
            // The font's line height is the tallest sheet row.
            for (int i = 0; i < rowCount; i++) {
                rowHeights[i] = (byte)(stream.read() & 0xFF);
                if (lineHeight < rowHeights[i]) {
                    lineHeight = rowHeights[i];
                }
            }

            baseSpacing = 1;

            stream.read(advances, 0, glyphCount);

            int glyphX = 0;
            int rowIndex = 0;
            int sheetWidth = sheet.getWidth();

            // Each glyph's offset is the running x before its advance is added; when x passes the
            // sheet width, i is stepped back so the glyph is placed again at x 0 on the next row,
            // and the previous index is recorded as that row's end.
            for (int i = 0; i < glyphCount; i++) {
                glyphOffsets[i] = (byte)(glyphX & 0xFF);
                if (i != 0) {
                    glyphX += advances[i];
                }

                if (glyphX > sheetWidth) {
                    i--;
                    rowEnds[rowIndex] = (byte)(i & 0xFF);
                    glyphX = 0;
                    rowIndex++;
                }
            }

            rowEnds[rowEnds.length - 1] = -1;

            pairChars = new char[pairCount << 1];
            int advanceIndex = glyphCount;

            byte[] pairInfo = new byte[pairCount << 2];
            stream.read(pairInfo);
            int byteIndex = 0;

            // Each pass uses 4 bytes (a big-endian char, then two component codes) and moves i by
            // two, once in the body and once in the header.
            for (int i = 0; i < pairCount << 1; i++) {
                char first = (char)(((pairInfo[byteIndex++] & 0xFF) << 8 |
                        (pairInfo[byteIndex++] & 0xFF)) & 0xFFFF);
                byte idx1 = pairInfo[byteIndex++];
                byte idx2 = pairInfo[byteIndex++];

                // A pair is as wide as its wider part: with component advances 6 and 3 and
                // baseSpacing 1, getAdvance gives 7 and 4, so the stored advance is 7 - 1 = 6.
                advances[advanceIndex++] = (byte)(
                        Math.max(getAdvance(idx1), getAdvance(idx2)) - baseSpacing & 0xFF);

                pairChars[i++] = first;
                pairChars[i] = (char)(((idx1 & 0xFF) << 8 | idx2 & 0xFF) & 0xFFFF);
            }

            // The update clause fills each entry before i is incremented, so codes 32 through 127
            // + extCount + pairCount are set and the body is empty.
            charWidths = new byte[255];
            for (int i = 32;
                 i < 128 + extCount + pairCount;
                 charWidths[i] = (byte)(getAdvance((byte)i) & 0xFF),
                 i++) {}
        } catch (Exception ex) {
            String errorMsg = ex.toString();
            System.out.println("!" + errorMsg);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ec) {
            }
        }
    }

    private int getFontHeight() {
        return this.font.getHeight();
    }

    /**
     * Bytes 0 to 3 are a header that wrapLines fills with the wrap width, a device-font flag and
     * the line count; the codes start at index 4.
     */
    final byte[] encode(String text) {
        byte[] encoded;
        encoded = (byte[])cache.get(text);
        if (encoded != null) {
            return encoded;
        }

        int length;
        char[] chars = new char[length = text.length()];
        byte[] result = new byte[length + 4];
        if (text == null) {
            return null;
        }

        text.getChars(0, length, chars, 0);

        for (int i = 0; i < length; i++) {
            if (chars[i] >= 128) {
                // Handle extended characters
                chars[i] = (char)((chars[i] << 2 & 0x1F00) |
                        (chars[i] & 0x3F) | 0xC080);

                for (int j = 0; j < pairCount << 1; j += 2) {
                    if (chars[i] == pairChars[j]) {
                        // A match gives code 128 + extCount + pair index, so it lands after the
                        // extended glyphs in getAdvance; a character found in no pair keeps code
                        // 0, which draws nothing.
                        result[i + 4] = (byte)(-128 + (j >> 1) + extCount);
                        break;
                    }
                }
            } else if (chars[i] < asciiCount + 32) {
                // Handle ASCII characters
                result[i + 4] = (byte)(chars[i] & 0x7F);
            }
        }

        cache.put(text, result);
        return result;
    }

    /**
     * Codes 32 to 127 index the ASCII advances; a negative byte XORed with 0xFFFFFF80 gives code
     * minus 128, so 0x80 reads advances[asciiCount], reaching the extended glyphs and then the
     * pair advances.
     */
    private int getAdvance(byte code) {
        if (0 <= code && code < 32) {
            return 0;
        } else if ((code & ~0x7F) == 0) {
            return advances[code - 32] + baseSpacing;
        } else {
            return advances[(code ^ 0xFFFFFF80) + asciiCount] + baseSpacing;
        }
    }

    private int getCharWidth(byte code) {
        char ch;
        if (0 <= code && code < 32) {
            return 0;
        } else if ((code & ~0x7F) == 0) {
            return font.charWidth((char)code);
        } else {
            // The subtraction binds before the shift, so the pair index is doubled to reach its
            // UTF-8 char, and the next line takes it back to a char, e.g. 0xC3A9 to U+00E9.
            ch = pairChars[(code ^ 0xFFFFFF80) - extCount << 1];
            ch = (char)(((ch & 0x1F00) >> 2) | (ch & 0x3F));
            return font.charWidth(ch);
        }
    }

    public final int getLineHeight() {
        return lineHeight + lineGap;
    }

    /**
     * The height is (breaks + 1) * (lineHeight + lineGap) - lineGap; with lineHeight 10, gap 0 and
     * two CR or LF bytes it is 30.
     */
    final int getTextHeight(byte[] text) {
        int lines = 4;
        int height = lineHeight + lineGap;
        int length = text.length;
        if (4 >= length) {
            return 0;
        } else {
            while (lines < length) {
                if (text[lines] == 10 || text[lines] == 13) {
                    height += lineHeight + lineGap;
                }
                lines++;
            }

            return height - lineGap;
        }
    }

    /**
     * Same sum as getTextHeight, but each line is the device font height.
     */
    final int getTextHeightFromFont(byte[] text) {
        int lines = 4;
        int lineStep;
        int height = lineStep = getFontHeight() + lineGap;
        int length = text.length;
        if (4 >= length) {
            return 0;
        } else {
            while (lines < length) {
                if (text[lines] == 10 || text[lines] == 13) {
                    height += lineStep;
                }

                lines++;
            }

            return height - lineGap;
        }
    }

    final int wrapText(byte[] text, int width) {
        return wrapLines(text, width, false);
    }

    /**
     * Lines end at a hard LF, or at the last breakable space once the running width reaches the
     * limit; that space is turned into CR, which the draw code treats as a line break.
     */
    private int wrapLines(byte[] data, int width, boolean useRealFont) {
        int lines;
        if (data != null && data.length > 4) {
            lines = 0;
            int pos = 4;
            int wordStart = 0;
            int lastBreak = 0;
            int lineWidth = 0;
            int len = data.length;
            // The header holds 15 bits of wrap width plus bit 7 of byte 0 as the device-font flag,
            // so a repeat call with the same width and mode returns the stored line count without
            // work.
            int prevWidth = ((data[0] & 127) << 8) + (data[1] & 255);
            if (prevWidth == width && useRealFont == ((data[0] & 128) != 0)) {
                return data[2] & 255;
            }

            // A layout from an earlier wrap is undone by turning every CR back into a space before
            // wrapping again.
            if (prevWidth != 0) {
                do {
                    if (data[pos] == 13) {
                        data[pos] = 32;
                    }
                } while (++pos < len);
                pos = 4;
            }

            while (pos < len) {
                int currentWidth = 0;
                while (currentWidth < width && pos < len && data[pos] != 10) {
                    currentWidth += (useRealFont ? getCharWidth(data[pos]) : charWidths[data[pos] & 255]) + extraSpacing;
                    // A space is a break point only if the character after it is not one of the
                    // listed marks, which keeps such a mark on the same line as the word before
                    // it.
                    if (data[pos] == 32 && currentWidth < width && ++pos < len) {
                        if ("!?;:@/-".indexOf(data[pos]) == -1) {
                            lastBreak = pos - 1;
                        }
                        continue;
                    }
                    pos++;
                }

                // For "AB CD" with widths of 4 and a limit of 14, the width reaches 16 at C, so
                // the space at index 6 becomes CR and the next line starts at C.
                if (currentWidth >= width && lastBreak > wordStart) {
                    data[lastBreak] = 13;
                    pos = lastBreak;
                }

                wordStart = pos;
                lines++;
                pos++;
            }

            // The width and flag are written last so the cache check above matches only a finished
            // layout.
            data[0] = (byte)(width >> 8 & 255);
            if (useRealFont) {
                data[0] |= 128;
            }

            data[1] = (byte)(width & 255);
            data[2] = (byte)(lines & 255);
            return lines;
        } else {
            return 0;
        }
    }

    public final int drawText(Graphics graphics, String text, int x, int y, int flags) {
        // Returns the measured maximum line width, read from bits 10 to 20 of the status.
        return this.drawEncoded(graphics, this.encode(text), x, y, -1, -1, 0, flags) >> 10 & 2047;
    }

    final int drawEncoded(Graphics graphics, byte[] text, int x, int y, int width, int height, int offset, int align) {
        // drawLayout leaves the clip on the text box, so the caller's clip is put back after it.
        int callerX = graphics.getClipX(), callerY = graphics.getClipY(), callerWidth = graphics.getClipWidth(), callerHeight = graphics.getClipHeight();
        int status = this.drawLayout(graphics, text, x, y, width, height, offset, align, false);
        graphics.setClip(callerX, callerY, callerWidth, callerHeight);
        return status;
    }

    /**
     * The result packs the drawn height into the low bits and the widest line into bits 10 to 20;
     * bit 21 (2097152) means lines lie above the box, and bit 22 (4194304) means the text ran past
     * its bottom.
     */
    private final int drawLayout(Graphics graphics, byte[] text, int x, int y, int width, int height, int offset, int align, boolean useRealFont) {
        int pos = 4;
        int length = text.length;
        int top = y;
        int status = 0;
        int lineHeight = this.lineHeight + this.lineGap;
        int maxTextWidth = 0;
        if (4 >= length) {
            return 0;
        }

        // An align of 0 is read as TOP | LEFT.
        if (align == 0) {
            align = Graphics.TOP | Graphics.LEFT;
        }

        if (useRealFont) {
            if ((align & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
                top -= this.getTextHeightFromFont(text);
            } else if ((align & Graphics.VCENTER) != 0) {
                top -= this.getTextHeightFromFont(text) >> 1;
            }

            lineHeight = this.getFontHeight() + this.lineGap;
        } else if ((align & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top -= this.getTextHeight(text);
        } else if ((align & Graphics.VCENTER) != 0) {
            top -= this.getTextHeight(text) >> 1;
        }

        int startY = top;
        // offset scrolls the text up, so lineY can start above the box top.
        int lineY = top - offset;
        // The caller's clip is captured first, since the box and the anchor fall back on its width
        // and height when width or height is not positive.
        this.saveClip(graphics);
        int startX;
        if (width > 0) {
            if ((align & Graphics.RIGHT) != 0) {
                startX = x - width;
            } else if ((align & Graphics.HCENTER) != 0) {
                startX = x - (width >> 1);
            } else {
                startX = x;
            }

            if (height > 0) {
                this.clipTo(graphics, startX, startY, width, height);
            } else {
                this.clipTo(graphics, startX, startY, width, this.clipHeight);
            }
        } else {
            if ((align & Graphics.RIGHT) != 0) {
                startX = x - this.clipWidth;
            } else if ((align & Graphics.HCENTER) != 0) {
                startX = x - (this.clipWidth >> 1);
            } else {
                startX = x;
            }

            if (height > 0) {
                this.clipTo(graphics, startX, startY, this.clipWidth, height);
            }
        }

        // The clip is saved again, so the box clip becomes the bound that drawGlyph intersects
        // with and restores.
        this.saveClip(graphics);
        if (height > 0) {
            // If the first line would start below the box, nothing is drawn and only the scrolled
            // bit is returned.
            if (lineY >= startY + height - (lineHeight - this.lineGap)) {
                return 2097152;
            }

            // Skip the lines scrolled above the visible area
            for (; lineY <= startY - lineHeight; lineY += lineHeight) {
                status |= 2097152;
                int ch;
                do {
                    ch = text[pos++] & 255;
                } while (pos < length && ch != 13 && ch != 10);

                if (pos >= length) {
                    return 2097152;
                }
            }

            // A line cut off at the top still sets the scrolled bit.
            if (lineY < startY) {
                status |= 2097152;
            }
        }

        if (useRealFont) {
            graphics.setFont(this.font);
            graphics.setColor(this.color);
            // Each line is gathered as chars into this buffer and drawn with a single drawChars
            // call at x, with the anchor doing the horizontal alignment.
            char[] buffer = new char[40];
            int count = 0;
            int anchor = (align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) | Graphics.TOP;

            while (pos < length) {
                int ch = text[pos] & 255;
                if (ch < 32) {
                    if (ch == 10 || ch == 13) {
                        graphics.drawChars(buffer, 0, count, x, lineY, anchor);
                        lineY += lineHeight;
                        int charsWidth;
                        if ((charsWidth = this.font.charsWidth(buffer, 0, count)) > maxTextWidth) {
                            maxTextWidth = charsWidth;
                        }

                        count = 0;
                        ++pos;
                        continue;
                    }
                } else if (ch < 128) {
                    buffer[count] = (char)ch;
                } else {
                    // A pair code is turned back into its Unicode char from the UTF-8 form in
                    // pairChars so the device font can draw it.
                    int pairIndex = (ch - (128 + this.extCount)) << 1;
                    buffer[count] = (char)((this.pairChars[pairIndex] & 7936) >> 2 | this.pairChars[pairIndex] & 63);
                }

                ++pos;
                ++count;
            }

            if (count > 0) {
                graphics.drawChars(buffer, 0, count, x, lineY, anchor);
                lineY += lineHeight;
                int charsWidth;
                if ((charsWidth = this.font.charsWidth(buffer, 0, count)) > maxTextWidth) {
                    maxTextWidth = charsWidth;
                }
            }

            status |= maxTextWidth << 10;
        } else {
            // Right or centre alignment needs the first line measured before drawing
            boolean isVariableWidth = (align & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
            while (pos < length) {
                int code = text[pos] & 255;
                if (!isVariableWidth && code >= 32) {
                    // Glyph 0 is the space; it only moves the pen.
                    if (code == 32) {
                        startX += this.advances[0] + (this.baseSpacing + this.extraSpacing);
                    } else if (code < 128) {
                        startX += this.drawGlyph(graphics, code - 32, startX, lineY) + (this.baseSpacing + this.extraSpacing);
                    } else {
                        code -= 128;
                        if (code < this.extCount) {
                            startX += this.drawGlyph(graphics, code + this.asciiCount, startX, lineY) + (this.baseSpacing + this.extraSpacing);
                        } else {
                            // Composite character: both parts are drawn centred in the pair's advance
                            int pairIndex = code - this.extCount;

                            for (int shift = 8; shift >= 0; shift -= 8) {
                                int glyph;
                                // The component codes are read high byte first; a component below
                                // 32 is skipped, and each one is mapped to its glyph index in the
                                // same way as single codes.
                                if ((glyph = this.pairChars[(pairIndex << 1) + 1] >> shift & 255) >= 32) {
                                    if (glyph < 128) {
                                        glyph -= 32;
                                    } else {
                                        glyph -= 128 - this.asciiCount;
                                    }

                                    if (glyph < this.glyphCount) {
                                        // Each part is centred in the pair's advance: with a pair
                                        // advance of 6 and a part advance of 3, the part is drawn
                                        // (6 - 3) >> 1 = 1 pixel right of the pen.
                                        this.drawGlyph(graphics, glyph, startX + (this.advances[this.glyphCount + pairIndex] - this.advances[glyph] >> 1), lineY);
                                    }
                                }
                            }

                            startX += this.advances[this.glyphCount + pairIndex] + (this.baseSpacing + this.extraSpacing);
                        }
                    }
                } else if (isVariableWidth || code == 10 || code == 13) {
                    // Without LEFT the next line is measured so it can be right-aligned or centred.
                    if ((align & Graphics.LEFT) == 0) {
                        // The measured line starts at the break byte itself, which counts as zero
                        // width because charWidths is empty below 32.
                        int end = pos;
                        int lineWidth = this.charWidths[text[end] & 255] + this.extraSpacing;
                        while (++end < length && text[end] != 10 && text[end] != 13) {
                            lineWidth += this.charWidths[text[end] & 255] + this.extraSpacing;
                        }

                        int textWidth;
                        // The trailing spacing after the last character is dropped: for advances 5
                        // and 6 with baseSpacing 1 the sum is 13 and the text is 12 wide, so RIGHT
                        // starts at x - 12 and HCENTER at x - 6.
                        if ((textWidth = lineWidth - (this.baseSpacing + this.extraSpacing)) > maxTextWidth) {
                            maxTextWidth = textWidth;
                        }

                        if ((align & Graphics.RIGHT) != 0) {
                            startX = x - textWidth;
                        } else if ((align & Graphics.HCENTER) != 0) {
                            startX = x - (textWidth >> 1);
                        } else {
                            startX = x;
                        }
                    } else {
                        int lineWidth;
                        if ((lineWidth = startX - x) > maxTextWidth) {
                            maxTextWidth = lineWidth;
                        }

                        startX = x;
                    }

                    // On the first pass pos is not advanced, so the character just measured is
                    // drawn on the next pass.
                    if (isVariableWidth) {
                        isVariableWidth = false;
                        continue;
                    }

                    lineY += lineHeight;
                    // Drawing stops once the next line would start below a bounded box.
                    if (height > 0 && lineY >= startY + height) {
                        return status | 4194304 | height | maxTextWidth << 10;
                    }
                }

                ++pos;
            }

            // A left-aligned line is measured at its end, and the last one has no newline.
            if ((align & Graphics.LEFT) != 0 && startX - x > maxTextWidth) {
                maxTextWidth = startX - x;
            }
        }

        // When the last line does not fit the box, the box height is reported and bit 22 is set.
        if (height > 0 && lineY + lineHeight > startY + height) {
            return status | 4194304 | height | maxTextWidth << 10;
        } else {
            return status | lineY + lineHeight - startY | maxTextWidth << 10;
        }
    }

    /**
     * Finds the sheet row by walking rowEnds and adding up row heights, clips to the glyph cell,
     * and draws the whole sheet shifted so that only this glyph shows; it returns the glyph
     * advance without spacing.
     */
    private int drawGlyph(Graphics graphics, int glyphIndex, int x, int y) {
        int rowIndex = 0;
        int offsetY = 0;

        byte width = this.advances[glyphIndex];
        byte height = this.rowHeights[0];
        while ((this.rowEnds[rowIndex++] & 255) < glyphIndex) {
            offsetY += height;
            height = this.rowHeights[rowIndex];
        }

        // Nothing is drawn when the cell lies fully outside the saved clip.
        if (this.clipTo(graphics, x, y, width, height)) {
            graphics.drawImage(this.sheet, x - (this.glyphOffsets[glyphIndex] & 255), y - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        // Puts back the box clip saved by drawLayout, ready for the next glyph.
        this.restoreClip(graphics);
        return width;
    }

    private void saveClip(Graphics graphics) {
        this.clipX = graphics.getClipX();
        this.clipY = graphics.getClipY();
        this.clipWidth = graphics.getClipWidth();
        this.clipHeight = graphics.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    private void restoreClip(Graphics graphics) {
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    /**
     * Intersects the rectangle with the saved clip; an empty result leaves the clip unchanged and
     * returns false.
     */
    private boolean clipTo(Graphics graphics, int x, int y, int width, int height) {
        int left = x;
        int right = x + width;
        if (left < this.clipX) {
            left = this.clipX;
        }

        if (right > this.clipRight) {
            right = this.clipRight;
        }

        if (right <= left) {
            return false;
        } else {
            int top = y;
            int bottom = y + height;
            if (top < this.clipY) {
                top = this.clipY;
            }

            if (bottom > this.clipBottom) {
                bottom = this.clipBottom;
            }

            if (bottom <= top) {
                return false;
            } else {
                graphics.setClip(left, top, right - left, bottom - top);
                return true;
            }
        }
    }

    final byte[] replaceMarkers(byte[] source, String pattern, String replacement) {
        return this.replaceBytes(source, this.encode(pattern), this.encode(replacement));
    }

    /**
     * Searches the codes after the header byte by byte; each full match writes the replacement
     * codes and scanning resumes after it, while a mismatch copies one byte and moves on one, so
     * no match start is skipped.
     */
    final byte[] replaceBytes(byte[] source, byte[] pattern, byte[] replacement) {
        if (source != null && source.length != 0 && pattern != null && pattern.length != 0) {
            int index = 0;
            int match = 0;
            int sourceLength = source.length;
            int patternLength = pattern.length - 4;
            ByteArrayOutputStream out = new ByteArrayOutputStream(sourceLength);
            boolean found = false;

            // The new header is four 0xFF bytes, which wrapLines reads as width 32767 with the
            // device-font flag set, so a wrap at any other width or mode lays the text out again.
            while (index < 4) {
                out.write(255);
                ++index;
            }

            while (index < sourceLength) {
                while (index + match < sourceLength && source[index + match] == pattern[4 + match]) {
                    if (++match == patternLength) {
                        found = true;
                        out.write(replacement, 4, replacement.length - 4);
                        index += match;
                        match = 0;
                    }
                }

                match = 0;
                if (index < sourceLength) {
                    out.write(source[index++]);
                }
            }

            // With no match the same source array is returned, not a copy.
            if (found) {
                return out.toByteArray();
            } else {
                return source;
            }
        } else {
            return source;
        }
    }
}
