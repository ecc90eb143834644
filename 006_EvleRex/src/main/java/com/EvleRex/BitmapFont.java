package com.EvleRex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  private int charSpacing = -2;
  int lineHeight = 0;
  private short[][] glyphRects = null;
  private Image fontImage;
  Image frameImage;
  Image iconImage;
  public int cursorX;
  public int cursorY;
  public int textWidth;
  public int textHeight;
  public boolean dynamicLayout;
  static char[][] lines;
  static int layoutX;
  static int layoutY;
  public String charset;
  public int iconWidth;
  public int iconHeight;
  public int escapeChar;
  public int iconCode0;
  public int iconCode1;
  public int iconCode2;
  public int iconCode3;
  public int iconCode4;
  public int iconCode5;
  public int iconCode6;
  public int iconCode7;
  public int iconCode8;
  public int iconCode9;

  void load(DataInputStream in) {
    if (in == null) {
      return;
    }
    try {
      this.charset = in.readUTF();
      this.lineHeight = in.readShort();
      final short count = in.readShort();
      this.glyphRects = new short[count][4];
      for (int i = 0; i < count; i++) {
        this.glyphRects[i][0] = in.readShort();
        this.glyphRects[i][1] = in.readShort();
        this.glyphRects[i][2] = in.readShort();
        this.glyphRects[i][3] = in.readShort();
      }
      final byte[] buf = new byte[in.readShort()];
      in.readFully(buf, 0, buf.length);
      this.fontImage = Image.createImage(buf, 0, buf.length);
      this.dynamicLayout = false;
    } catch (Exception ex) {
    }
  }

  private void drawChars(final Graphics g, final char[] chars, int x, final int y, final boolean noIcons) {
    int i = 0;
    final int length = chars.length;
    final int totalWidth = this.measure(chars);
    final int halfWidth = totalWidth / 2 + 4;
    if (noIcons) {
      final int frameW = DrawUtil.getImageWidth(this.frameImage);
      final int frameH = DrawUtil.getImageHeight(this.frameImage);
      DrawUtil.drawImageRegion(g, this.frameImage, x - 4, y, 0, 0, halfWidth, frameH);
      DrawUtil.drawImageRegion(g, this.frameImage, x + halfWidth - 4, y, frameW - halfWidth, 0, halfWidth, frameH);
    }
    this.textHeight = this.lineHeight;
    this.cursorX = x - 4;
    this.cursorY = y;
    this.textWidth = totalWidth + 4 + 4 - 1;
    if ((GameCanvas2.animFrame & 0x7) > 3 && this.dynamicLayout) {
      this.cursorX += GameCanvas2.getViewportX();
      this.cursorY += GameCanvas2.getViewportY();
      return;
    }
    final int iconYOff = this.lineHeight - this.iconHeight;
    for (int j = 0; j < length; ++j) {
      char ch;
      if ((ch = chars[i]) == this.escapeChar) {
        ++i;
        final char code = chars[i];
        if (code == this.iconCode0) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, 0, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode1) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode2) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth << 1, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode3) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth * 3, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode4) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth << 2, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode5) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth * 5, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode6) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth * 6, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode7) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth * 7, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode8) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth << 3, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else if (code == this.iconCode9) {
          DrawUtil.drawImageRegion(g, this.iconImage, x, y + iconYOff, this.iconWidth * 9, 0, this.iconWidth, this.iconHeight);
          x += this.iconWidth + this.charSpacing;
          ++i;
          ++j;
        } else {
          DrawUtil.drawImageRegion(g, this.fontImage, x, y, this.glyphRects[ch][0] & 0xFFFF, this.glyphRects[ch][1] & 0xFFFF, this.glyphRects[ch][2] & 0xFFFF, this.glyphRects[ch][3] & 0xFFFF);
          x += this.glyphRects[ch][2] + this.charSpacing;
        }
      } else {
        DrawUtil.drawImageRegion(g, this.fontImage, x, y, this.glyphRects[ch][0] & 0xFFFF, this.glyphRects[ch][1] & 0xFFFF, this.glyphRects[ch][2] & 0xFFFF, this.glyphRects[ch][3] & 0xFFFF);
        x += this.glyphRects[ch][2] + this.charSpacing;
        ++i;
      }
    }
    this.cursorX += GameCanvas2.getViewportX();
    this.cursorY += GameCanvas2.getViewportY();
  }

  public final void drawAligned(final Graphics g, final char[] str, int x, final int y, final int areaWidth, final int align, final boolean noIcons) {
    final int textWidth = this.measure(str);
    if (align == 2) {
      x += areaWidth - textWidth >> 1;
    } else if (align == 1) {
      x += areaWidth - textWidth;
    }
    this.drawChars(g, str, x, y, false);
  }

  public final void drawTextId(final Graphics g, final int textId, int x, final int y, final int areaWidth, final int align, final boolean noIcons) {
    final char[] str = GameCanvas2.getString(textId).toCharArray();
    final int textWidth = this.measure(str);
    if (align == 2) {
      x += areaWidth - textWidth >> 1;
    } else if (align == 1) {
      x += areaWidth - textWidth;
    }
    this.drawChars(g, str, x, y, noIcons);
  }

  public final int measure(final char[] chars) {
    int width = 0;
    for (int i = 0; i < chars.length; ++i) {
      width += this.glyphRects[chars[i]][2] + this.charSpacing;
    }
    return width - this.charSpacing;
  }

  public static void resetLayout() {
    BitmapFont.layoutX = 0;
    BitmapFont.layoutY = 0;
  }

  public static void clearLines() {
    if (BitmapFont.lines != null) {
      final int n = BitmapFont.lines.length;
      for (int i = 0; i < n; ++i) {
        BitmapFont.lines[i] = null;
      }
      BitmapFont.lines = null;
    }
  }

  public final int wrap(final char[] str, final int maxWidth, final boolean reset) {
    try {
      if (BitmapFont.lines != null) {
        return this.lineHeight * BitmapFont.lines.length;
      }
      if (str == null) {
        BitmapFont.lines = new char[1][];
        return this.lineHeight * BitmapFont.lines.length;
      }
      int row = 0;
      final int totalLen = str.length;
      for (int pass = 0; pass < 2; ++pass) {
        int breakIdx = -1;
        int wordStart = 0;
        int lineWidth = 0;
        row = 0;
        int i;
        int wordEnd;
        for (i = 0, wordEnd = -1; i < totalLen; ++i) {
          final char c = str[i];
          if (c == '\0') {
            wordEnd = i;
          }
          if (c == '\u0001') {
            breakIdx = 1;
          }
          final int charWidth = this.glyphRects[c][2] + this.charSpacing;
          if (breakIdx == 1) {
            lineWidth = maxWidth;
            wordEnd = -1;
          }
          lineWidth += charWidth;
          if (lineWidth + charWidth >= maxWidth - charWidth - 1) {
            if (wordEnd != -1) {
              if (pass == 1) {
                BitmapFont.lines[row] = new char[wordEnd - wordStart];
                for (int j = 0; j < wordEnd - wordStart; ++j) {
                  BitmapFont.lines[row][j] = str[wordStart + j];
                }
                ++row;
              } else {
                ++row;
              }
              wordStart = wordEnd + 1;
              i = wordStart;
              wordEnd = -1;
            } else {
              if (pass == 1) {
                BitmapFont.lines[row] = new char[i - wordStart];
                for (int j = 0; j < i - wordStart; ++j) {
                  BitmapFont.lines[row][j] = str[wordStart + j];
                }
                ++row;
              } else {
                ++row;
              }
              if (breakIdx == 1) {
                breakIdx = -1;
                wordStart = i + 1;
              } else {
                wordStart = i;
              }
            }
            lineWidth = 0;
          }
        }
        if (wordStart < i) {
          if (pass == 1) {
            BitmapFont.lines[row] = new char[i - wordStart];
            for (int j = 0; j < i - wordStart; ++j) {
              BitmapFont.lines[row][j] = str[wordStart + j];
            }
            ++row;
          } else {
            ++row;
          }
        }
        if (pass == 0) {
          BitmapFont.lines = new char[row][];
          if (reset) {
            BitmapFont.layoutX = 0;
            BitmapFont.layoutY = 0;
          }
        }
      }
      return this.lineHeight * BitmapFont.lines.length;
    } catch (Exception ex) {
      return 0;
    }
  }

  public final char[] encode(final String text) {
    final char[] result = new char[text.length()];
    for (int i = 0; i < result.length; ++i) {
      final int idx = this.charset.indexOf(text.substring(i, i + 1));
      if (idx == -1) {
        continue;
      }
      result[i] = (char) idx;
    }
    return result;
  }

  public static char[] concat(final char[] a, final char[] b) {
    final int lenA = a.length;
    final int lenB = b.length;
    final char[] result = new char[lenA + lenB];
    System.arraycopy(a, 0, result, 0, lenA);
    System.arraycopy(b, 0, result, lenA, lenB);
    return result;
  }

  public static char[] textOf(final int textId) {
    return GameCanvas2.getString(textId).toCharArray();
  }
}
