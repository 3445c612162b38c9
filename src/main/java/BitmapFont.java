import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a glyph image and a .cfo metrics file. Codes in the firstChar..lastChar range
 * index glyphs directly; other characters are listed in charMap and use the indices after that
 * range.
 */
public class BitmapFont {

    public int baseOffset = 0;
    public int baseScale = 1;

    private char[] charMap; // maps extra characters to values (most of the characters are assumed to be in alphabet)
    private Image fontImage;
    private int lineHeight;
    private byte[] charWidths;
    private short[] charX;
    private short[] charY;
    private int currentLine = 0, totalLines = 0; // service variables for calculating number of lines
    private int charCount;
    private byte letterSpacing = 1; // additional space between letters 
    private int firstChar = 0x0021;
    private int lastChar = 0x007F;
    private int missingCharWidth = 0;
    private boolean bold = false;

    public BitmapFont(String fontFileName, int color) {

        load(fontFileName, true, color); // make the assumption that transparency is turned on.
        // Must follow load, which computes the extra-character count from the unshifted value.
        // Example: stored first 0 and last 0x5E cover 0x21 to 0x7E with index chr - 0x21; lastChar
        // stays unshifted and is compared as lastChar + 0x21.
        firstChar += 0x21; // the stored first character code is offset by another 0x21

    }

    private void load(String fileName, boolean useTransparency, int color) {

        try {

            if (useTransparency) {

                // load paletted/bitmaped png
                PngLoader pngLoader = new PngLoader("/" + fileName + ".png");
                pngLoader.setPalette(new int[]{0, color}); // palette entry 1 takes the font colour
                fontImage = pngLoader.toImage();

            } else {

                fontImage = Image.createImage("/" + fileName + ".png");

            }

            // cfo format
            // readByte: version
            // readByte: firstChar
            // readByte: lastChar
            // readByte: charCount
            // readByte: lineHeight
            // readByte: defaultCharWidth
            // readByte[charCount]: charWidth
            // readChar[charCount-(last-first)]: non-alphabet characters
            DataInputStream resource = new DataInputStream(getClass().getResourceAsStream("/" + fileName + ".cfo"));
            // readByte is signed, so header values and glyph widths above 127 read as negative.
            resource.readByte(); // version
            firstChar = resource.readByte();
            lastChar = resource.readByte();
            charCount = resource.readByte();
            lineHeight = resource.readByte();
            missingCharWidth = resource.readByte();
            charWidths = new byte[charCount];
            charX = new short[charCount];
            charY = new short[charCount];

            // lay out the characters in rows on the image
            int xOffset = 0;
            int row = 0;
            // Glyphs are packed left to right in file order, starting a new row of height
            // lineHeight when the next would pass the image width; the image must follow the same
            // packing. Example: widths 8, 8, 8 in a 20-pixel image land at x 0 and 8 on row 0,
            // then x 0 on row 1.
            for (int i = 0; i < charWidths.length; i++) {

                charWidths[i] = resource.readByte();

                // carriage return if beyond the width of the image
                if (xOffset + charWidths[i] > fontImage.getWidth()) {

                    xOffset = 0;
                    row++;

                }

                charX[i] = (short) xOffset;
                charY[i] = (short) (row * lineHeight);

                xOffset += charWidths[i];

            }

            // lastChar is exclusive, so the range holds lastChar - firstChar glyphs; the rest of
            // charCount are the extra characters read next.
            int numberOfSpecialCharacters = charCount - (lastChar - firstChar);
            charMap = new char[numberOfSpecialCharacters];

            for (int i = 0; i < charMap.length; i++) {

                charMap[i] = resource.readChar();

            }

            resource.close();

        } catch (Exception e) {
        }

    }

    /**
     * Two less than the cell height; drawChar lifts glyphs by the same 2 and wrapAndDraw steps
     * lines by the same amount, so these change together.
     */
    public int getLineHeight() {

        return lineHeight - 2;

    }

    /**
     * Advance in pixels including letterSpacing; unknown characters use missingCharWidth.
     * Characters outside the range cost a linear scan of charMap.
     */
    public int getCharWidth(char chr) {

        int charIndex = -1;

        if (chr > firstChar - 1 && chr < lastChar + 0x21) {

            charIndex = chr - firstChar;

        } else {

            for (int i = 0; i < charMap.length; i++) {

                if (chr == charMap[i]) {

                    charIndex = (charCount - charMap.length) + i;

                    break;

                }

            }

        }

        return (charIndex >= 0 ? charWidths[charIndex] : missingCharWidth) + letterSpacing;

    }

    public int getStringWidth(StringBuffer string) {

        int w = 0;

        for (int i = 0; i < string.length(); i++) {

            w += getCharWidth(string.charAt(i));

        }

        // Matches the extra pixel of letter spacing that bold drawing adds per character.
        if (bold) {

            w += string.length();

        }

        return w;

    }

    /**
     * Returns the glyph index, or -1 when the character is not in the font and nothing is drawn.
     */
    public int drawChar(Graphics g, char chr, int x, int y) {

        y -= 2;

        int charIndex = -1;

        if (chr > firstChar - 1 && chr < lastChar + 0x21) {

            charIndex = chr - firstChar;

        } else {

            for (int i = 0; i < charMap.length; i++) {

                if (chr == charMap[i]) {

                    charIndex = (charCount - charMap.length) + i;

                    break;

                }

            }

        }

        if (charIndex < 0) {

            return charIndex;

        }

        Engine.drawClipped(g, fontImage, charX[charIndex], charY[charIndex], charWidths[charIndex], lineHeight, x, y, 0);

        return charIndex;

    }

    public void drawString(Graphics g, StringBuffer str, int x, int y, int anchor) {

        int charIndex = 0;

        int boldRepetition;
        int boldOffset = 0;

        int xStart = x;

        byte origLetterSpacing = letterSpacing;

        // Other anchor bits are ignored; x is otherwise the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {

            xStart -= getStringWidth(str) / 2;

        }

        // Bold draws the string twice, the second pass one pixel right, with one more pixel of
        // letter spacing that is restored at the end.
        if (bold) {

            boldRepetition = 2;
            letterSpacing++;

        } else {

            boldRepetition = 1;
        }

        for (int k = 0; k < boldRepetition; k++) {

            xStart += boldOffset;
            x = xStart;

            for (int i = 0; i < str.length(); i++) {

                charIndex = drawChar(g, str.charAt(i), x, y);

                if (charIndex < 0) {

                    x += missingCharWidth + letterSpacing;

                } else {

                    x += charWidths[charIndex] + letterSpacing;

                }

            }

            boldOffset = 1;

        }

        letterSpacing = origLetterSpacing;

    }

    public void drawStringWithSprite(Graphics g, StringBuffer str, int x, int y, int anchor, SpriteSheet spriteSheet, int firstSprite, char spriteChar) {

        int charIndex = 0;

        int boldRepetition;
        int boldOffset = 0;

        int xStart = x;

        byte origLetterSpacing = letterSpacing;

        if ((anchor & Graphics.HCENTER) != 0) {

            xStart -= getStringWidth(str) / 2;

        }

        if (bold) {

            boldRepetition = 2;

            letterSpacing++;

        } else {

            boldRepetition = 1;
        }

        char chr;

        for (int k = 0; k < boldRepetition; k++) {

            xStart += boldOffset;
            x = xStart;

            for (int i = 0; i < str.length(); i++) {

                chr = str.charAt(i);

                // draw the sprite character
                if (chr == spriteChar) {

                    // Centres the sprite on the text cell. Example: a 16-pixel sprite with
                    // lineHeight 12 is drawn 2 pixels above y.
                    spriteSheet.drawRegion(g, firstSprite, x, y - (spriteSheet.getRegionHeight(firstSprite) - lineHeight) / 2);

                    x += spriteSheet.getRegionWidth(firstSprite) + letterSpacing;

                } // draw normal character
                else {

                    charIndex = drawChar(g, chr, x, y);

                    if (charIndex < 0) {

                        x += missingCharWidth + letterSpacing;

                    } else {

                        x += charWidths[charIndex] + letterSpacing;
                    }

                }



            }

            boldOffset = 1;

        }

        letterSpacing = origLetterSpacing;

    }

    /**
     * Draw a string with word wrapping.
     *
     * @param g Graphics instance
     * @param wrappedString String to be drawn on wrapping area
     * @param x Position of the wrapping area (left of wrapping area)
     * @param y Position of the wrapping area (top of wrapping area)
     * @param wrapWidth Width of the wrapping area
     * @return Number of lines
     */
    public int drawWrappedText(Graphics g, StringBuffer wrappedString, int x, int y, int wrapWidth) {

        return wrapAndDraw(g, wrappedString, x, y, wrapWidth, 0, true, false, 0, 0, false, null, 0, '0');

    }

    public int drawWrappedSimple(Graphics g, StringBuffer wrappedString, int x, int y, int wrapWidth, int lineSpacing, boolean draw, boolean centered) {

        return wrapAndDraw(g, wrappedString, x, y, wrapWidth, lineSpacing, draw, centered, 0, 0, false, null, 0, '0');

    }

    /**
     * Function that performs word wrapping and draws the wrapped text.
     *
     * @param g Graphics instance
     * @param wrappedString String to be drawn on wrapping area
     * @param x Position of the wrapping area (left of wrapping area)
     * @param y Position of the wrapping area (top of wrapping area)
     * @param wrapWidth Width of the wrapping area
     * @param lineSpacing Vertical space between lines
     * @param draw If set to false, the lines are only counted
     * @param centered If set to true, each line is centered horizontally on x
     * @param firstLine Specify the first line to be drawn
     * @param validLines Specify the number of lines to draw after firstLine (0 draws all)
     * @param hasSprite Specify whether to substitute certain text into a sprite image
     * @param sprites Sprite image with characters
     * @param firstSprite Index of the first sprite in the sprite image
     * @param spriteChar Character to be substituted with the sprites
     * @return Number of lines
     */
    public int wrapAndDraw(Graphics g, StringBuffer wrappedString, int x, int y, int wrapWidth, int lineSpacing, boolean draw, boolean centered, int firstLine, int validLines, boolean hasSprite, SpriteSheet sprites, int firstSprite, char spriteChar) {

        int x0 = x;
        int x0_orig = x0;
        int y0 = y;

        int textWidth = 0;

        StringBuffer line = new StringBuffer(); // the variable will be reused on each line

        int len = wrappedString.length();

        char chr;

        int boldRepetition;
        int boldOffset = 0;

        byte origLetterSpacing = letterSpacing;

        if (bold) {

            boldRepetition = 2;
            letterSpacing++;

        } else {

            boldRepetition = 1;

        }

        int charIndex;

        // Each pass restarts the line count, line width and y from the area's origin.
        for (int k = 0; k < boldRepetition; k++) {

            // reset offsets before a new iteration
            currentLine = 1;
            textWidth = boldOffset;
            x0 = x0_orig;
            y = y0;
            charIndex = 0;

            // do these steps if new line character exists or the line's width overflows from the wrapping width
            for (int i = 0; i < len; i++) {

                chr = wrappedString.charAt(i);

                // draw centered on new line
                if (chr == '\n') {

                    // Centred mode buffers each line and draws it whole at a break, centred on x
                    // by its width; firstLine and validLines do not apply.
                    if (centered && draw) {

                        if (hasSprite) {

                            drawStringWithSprite(g, line, x0 - textWidth / 2, y, Graphics.LEFT, sprites, firstSprite, spriteChar);

                        } else {

                            drawString(g, line, x0 - textWidth / 2, y, Graphics.LEFT);

                        }

                        line.setLength(0);

                    }

                    textWidth = 0;
                    y += lineHeight - 2 + lineSpacing;

                    currentLine++;

                } else {

                    if ((textWidth != 0 || chr != ' ') && (chr != '\r' && chr != '\n')) { // do not put a space to the beginning of a line nor put a carriage return into a line

                        line.append(chr);

                        // draw letter on the same line
                        if (draw && !centered && ((currentLine > firstLine && currentLine <= (firstLine + validLines)) || validLines == 0)) {

                            // Lines outside the firstLine/validLines window are only measured, but
                            // y still advances past them.
                            charIndex = drawChar(g, chr, x0 + textWidth, y);

                            if (charIndex < 0) {

                                textWidth += missingCharWidth + letterSpacing;

                            } else {

                                textWidth += charWidths[charIndex] + letterSpacing;

                            }

                        } else {

                            textWidth += getCharWidth(chr);

                        }

                    }

                }

                // do these steps only if there is a space character on the text
                if (chr == ' ') {

                    // At a space, looks ahead to the next space or newline and breaks when the
                    // next word would reach wrapWidth. Example: wrapWidth 50, 30 pixels so far and
                    // a 25-pixel word give 55, so the word goes to the next line.
                    int textWidthIfNextWordIncluded = textWidth;
                    boolean foundSpace = false;
                    int j = 1;

                    while (!foundSpace && i + j < len) {

                        if (wrappedString.charAt(i + j) == ' ' || wrappedString.charAt(i + j) == '\n') {

                            foundSpace = true;

                        } else {

                            textWidthIfNextWordIncluded += getCharWidth(wrappedString.charAt(i + j));
                            j++;

                        }

                    }

                    if (wrapWidth <= textWidthIfNextWordIncluded) {

                        if (centered && draw) {

                            if (hasSprite) {

                                drawStringWithSprite(g, line, x0 - textWidth / 2, y, Graphics.LEFT, sprites, firstSprite, spriteChar);

                            } else {

                                drawString(g, line, x0 - textWidth / 2, y, Graphics.LEFT);

                            }

                            line.setLength(0);

                        }

                        textWidth = 0;
                        y += lineHeight - 2 + lineSpacing;

                        currentLine++;

                    }

                }

                // A run wider than wrapWidth breaks mid-word, after the character that crossed it.
                if (textWidth > wrapWidth) {

                    if (centered && draw) {

                        if (hasSprite) {

                            drawStringWithSprite(g, line, x0 - textWidth / 2, y, Graphics.LEFT, sprites, firstSprite, spriteChar);

                        } else {

                            drawString(g, line, x0 - textWidth / 2, y, Graphics.LEFT);

                        }

                        line.setLength(0);

                    }

                    textWidth = 0;
                    y += lineHeight - 2 + lineSpacing;

                    currentLine++;

                }

            }

            // Kept from the first call; call resetLineCount before measuring other text.
            if (totalLines == 0) {

                totalLines = currentLine;

            }

            boldOffset = 1;

        }

        // draw the rest of the line
        if (centered && draw) {

            if (hasSprite) {

                drawStringWithSprite(g, line, x0 - textWidth / 2, y, Graphics.LEFT, sprites, firstSprite, spriteChar);

            } else {

                drawString(g, line, x0 - textWidth / 2, y, Graphics.LEFT);

            }

        }

        letterSpacing = origLetterSpacing;

        // Counts lines begun, so empty text gives 1.
        return currentLine;

    }

    public int getTotalLines() {

        return totalLines;

    }

    public void resetLineCount() {

        totalLines = 0;

    }

}
