/*
 * Holds either a platform Font or a custom bitmap font parsed from a resource bank, and answers
 * width, height, baseline and style queries from whichever one isCustom selects. The resource
 * constructor reads a typed header, then a table of per-character glyph records stored in a
 * Hashtable keyed by Character, and treats the remaining bytes as image data. The Font constructor
 * instead sets state from a GameApplication run value chosen by font size. copy shares the image,
 * image bytes and glyph table with the original, and loadImage can later rebuild the image by
 * decoding those same bytes against another resource.
 */
package com.EvleRex;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BitmapFont2 {
    /**
     * Face value reported by getFace for every custom font, since a custom font has no platform
     * Font to ask.
     */
    private static int defaultFace = 0x80;
    //-------------Standard----------------
    public Font font;
    //-------------Standard----------------
    //-------------Custom------------------
    public boolean isCustom = false;
    /**
     * Bytes that follow the glyph table; kept so loadImage can pass them to decodeImage, which
     * rewrites them in place, and shared with any copies.
     */
    private byte[] imageData;
    public Image image;
    public byte letterSpacing;
    public byte spaceWidth;
    /**
     * Maps a Character to its ShortBlock record; characters missing from the table add nothing to
     * measured widths.
     */
    public Hashtable glyphs;
    /**
     * Set only through setSelection, which accepts it just for platform fonts; -1 until then.
     */
    public int selection = -1;
    //-------------Custom------------------
    public int state = 0;
    private int height;
    private int baseline = 0;

    /**
     * Resource layout: a 2-byte big-endian type, a type-dependent header, a 2-byte glyph count,
     * glyphCount records of glyphBlockSize big-endian shorts, then image bytes to the end of the
     * array.
     */
    public BitmapFont2(int resourceIndex, int bank) {
        byte[] fontData = ResourceLoader.getBytesBank(resourceIndex, bank);
        int offset = 0;
        // A type other than 1 or 2 reads no header bytes, so the glyph count is taken right after
        // the type, records use 5 shorts and letterSpacing stays 0.
        int type = ((fontData[offset] & 0xFF) << 8) | (fontData[offset + 1] & 0xFF);
        offset += 2;

        int glyphBlockSize = 5;
        // -1 means there is no dedicated space width, so substringWidth then measures ' ' through
        // the glyph table; a stored byte of 0xFF also reads as -1.
        spaceWidth = (byte) -1;
        // Type 1 derives height and baseline from the glyphs, type 2 stores them in the header
        switch (type) {
            case 2:
                glyphBlockSize = 6;

                height = fontData[offset];
                offset++;
                baseline = fontData[offset];
                offset++;
                letterSpacing = fontData[offset];
                offset++;
                spaceWidth = fontData[offset];
                offset++;
                break;
            case 1:
                glyphBlockSize = 5;
                height = 0;
                baseline = 0;

                letterSpacing = fontData[offset];
                offset++;
                spaceWidth = fontData[offset];
                offset++;
                break;
        }

        int glyphCount = ((fontData[offset] & 0xFF) << 8) | (fontData[offset + 1] & 0xFF);

        offset += 2;

        glyphs = new Hashtable(glyphCount);

        // Record size in bytes: 6 shorts make 12 bytes for type 2, and 5 shorts make 10 bytes for
        // type 1.
        int glyphBlockBytes = glyphBlockSize << 1;

        for (int i = 0; i < glyphCount; ++i) {
            // The first short of each record is the character code, high byte first.
            Character letter = new Character((char) ((fontData[offset + i * glyphBlockBytes] << 8) & 0xFF00 | (fontData[offset + i * glyphBlockBytes + 1] & 0xFF)));
            ShortBlock glyph = new ShortBlock();
            glyph.flags = (short) (((fontData[offset + i * glyphBlockBytes + 2] & 0xFF) << 8) | (fontData[offset + i * glyphBlockBytes + 3] & 0xFF));

            glyph.width = (short) (((fontData[offset + i * glyphBlockBytes + 4] & 0xFF) << 8) | (fontData[offset + i * glyphBlockBytes + 5] & 0xFF));
            glyph.height = (short) (((fontData[offset + i * glyphBlockBytes + 6] & 0xFF) << 8) | (fontData[offset + i * glyphBlockBytes + 7] & 0xFF));
            glyph.offsetX = (short) (((fontData[offset + i * glyphBlockBytes + 8] & 0xFF) << 8) | (fontData[offset + i * glyphBlockBytes + 9] & 0xFF));

            // Type 1 records have no sixth short, so offsetY is 0 and height and baseline become
            // running maxima of offsetX over all glyphs, which makes the two equal.
            if (type == 1) {
                glyph.offsetY = (short) 0;

                this.height = Math.max(glyph.offsetX, this.height);
                this.baseline = Math.max(glyph.offsetX + glyph.offsetY, this.baseline);
            } else {
                glyph.offsetY = (short) (((fontData[offset + i * glyphBlockBytes + 10] & 0xFF) << 8) | (fontData[offset + i * glyphBlockBytes + 11] & 0xFF));
            }

            glyphs.put(letter, glyph);
        }

        // Image data starts after the last record; for type 2 with 3 glyphs, offset is 2 + 4 + 2 =
        // 8 and the image starts at 8 + 3 * 6 * 2 = 44.
        int imageOffset = offset + ((glyphCount * glyphBlockSize) << 1);

        imageData = new byte[fontData.length - imageOffset];

        for (int i = 0; i < imageData.length; ++i) {
            imageData[i] = fontData[imageOffset + i];
        }

        // The initial image is built from the copied bytes alone; loadImage can replace it later.
        image = GraphicsHelper.createImage(imageData, 0, imageData.length);

        isCustom = true;
        state = 0;

        System.gc();
    }

    /**
     * Wraps a platform font; small, medium and large sizes map to run values 1, 2 and 3, and any
     * other size or a null font leaves state at 0.
     */
    public BitmapFont2(Font font) {
        this.font = font;

        isCustom = false;

        if (this.font == null) {
            state = 0;
        } else {
            if (this.font.getSize() == Font.SIZE_SMALL) {
                state = GameApplication.getWhileRunValue(0x01);

            } else if (this.font.getSize() == Font.SIZE_MEDIUM) {
                state = GameApplication.getWhileRunValue(0x02);

            } else if (this.font.getSize() == Font.SIZE_LARGE) {
                state = GameApplication.getWhileRunValue(0x03);

            }
        }
    }

    /**
     * Builds through the Font constructor, then overwrites every field, so state and the rest
     * match this font. image, imageData and glyphs are the same objects, so a later loadImage on
     * one decodes into bytes the other also holds.
     */
    public Object copy() {
        BitmapFont2 cloned = new BitmapFont2(this.font);

        cloned.isCustom = this.isCustom;

        cloned.image = this.image;
        cloned.imageData = imageData;
        cloned.height = this.height;
        cloned.baseline = this.baseline;
        cloned.letterSpacing = this.letterSpacing;
        cloned.spaceWidth = this.spaceWidth;
        cloned.glyphs = this.glyphs;
        cloned.selection = this.selection;
        cloned.state = this.state;

        return cloned;
    }

    public static BitmapFont2 loadFromResource(int resourceIndex, int bank) {
        BitmapFont2 loaded = new BitmapFont2(resourceIndex, bank);

        return loaded;
    }

    public static BitmapFont2 getDefault() {
        BitmapFont2 struct = new BitmapFont2(Font.getDefaultFont());

        return struct;
    }

    public int getState() {
        return this.state;
    }

    public static BitmapFont2 createFont(int face, int style, int size) {
        BitmapFont2 f = new BitmapFont2(Font.getFont(face, style, size));

        return f;
    }

    /**
     * Checks the range against ch, then wraps the whole array in a String and measures only the
     * requested slice through substringWidth, so it works for both font kinds.
     */
    public int charsWidth(char[] ch, int offset, int length) {
        if (ch == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || offset + length > ch.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        return substringWidth(new String(ch), offset, length);
    }

    /**
     * For custom fonts the result includes letterSpacing, because it measures a one-character
     * string.
     */
    public int charWidth(char ch) {
        if (isCustom) {
            return substringWidth(ch + "", 0, 1);
        } else {
            return font.charWidth(ch);
        }
    }

    public int getFace() {
        if (isCustom) {
            return BitmapFont2.defaultFace;
        } else {
            return font.getFace();
        }
    }

    /**
     * -1 from getStyle and getSize marks a custom font that has no platform style or size.
     */
    public int getStyle() {
        if (isCustom) {
            return -1;
        } else {
            return font.getStyle();
        }
    }

    public int getSize() {
        if (isCustom) {
            return -1;
        } else {
            return font.getSize();
        }
    }

    public boolean isPlain() {
        if (isCustom) {
            return false;
        } else {
            return font.isPlain();
        }
    }

    public boolean isBold() {
        if (isCustom) {
            return false;
        } else {
            return font.isBold();
        }
    }

    public boolean isItalic() {
        if (isCustom) {
            return false;
        } else {
            return font.isItalic();
        }
    }

    public boolean isUnderlined() {
        if (isCustom) {
            return false;
        } else {
            return font.isUnderlined();
        }
    }

    public int getHeight() {
        if (isCustom) {
            return this.height;
        } else {
            return font.getHeight();
        }
    }

    public int getBaseline() {
        if (isCustom) {
            return this.baseline;
        } else {
            return font.getBaselinePosition();
        }
    }

    public int stringWidth(String str) {
        if (isCustom) {
            return substringWidth(str, 0, str.length());
        } else {
            return font.stringWidth(str);
        }
    }

    /**
     * Custom widths are summed per character: a space adds spaceWidth + letterSpacing when
     * spaceWidth is set, a character with a glyph adds the record's height field plus
     * letterSpacing, and an unknown character adds nothing. With letterSpacing 1, spaceWidth 3 and
     * records of height 7 for 'A' and 6 for 'B', "A B" gives 8 + 4 + 7 = 19.
     */
    public int substringWidth(String str, int offset, int len) {
        if (isCustom) {
            if (str == null) {
                throw new NullPointerException();
            }
            if (offset < 0 || len < 0 || offset + len > str.length()) {
                throw new java.lang.StringIndexOutOfBoundsException();
            }
            int width = 0;

            for (int i = offset; i < str.length() && i < (offset + len); ++i) {
                if (str.charAt(i) == ' ' && this.spaceWidth != -1) {
                    width += (spaceWidth + letterSpacing);
                } else {
                    Character character = new Character(str.charAt(i));

                    ShortBlock glyph;

                    if ((glyph = (ShortBlock) glyphs.get(character)) != null) {
                        width += (glyph.height + letterSpacing);
                    }
                }
            }

            return width;
        } else {
            return font.substringWidth(str, offset, len);
        }
    }

    /**
     * Stores the index only for platform fonts and returns whether it was stored.
     */
    public boolean setSelection(int index) {
        if (isCustom) {
            return false;
        } else {
            this.selection = index;

            return true;
        }
    }

    /**
     * Only custom fonts that still hold image bytes can reload. The resource is passed to
     * decodeImage as the mask with the given mode, and on a null result the current image is kept
     * and false is returned.
     */
    public boolean loadImage(int resourceIndex, int bank, int mode) {
        if (isCustom && imageData != null) {
            Image i = ResourceLoader.decodeImage(imageData, ResourceLoader.getBytesBank(resourceIndex, bank), mode);

            if (i == null) {
                return false;
            }

            this.image = i;

            return true;
        }

        return false;
    }
}
