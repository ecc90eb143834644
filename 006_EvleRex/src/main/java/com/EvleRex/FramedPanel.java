/*
 * Draws a bordered panel from a tile array and scrolls a block of text inside it. paintFrame first
 * tiles the interior and the four edges under separate clip rectangles, then adds the corner
 * tiles. It then lays out BitmapFont.lines in the interior rectangle it recorded in the slider
 * fields. The scroll position lives in BitmapFont's static layoutX (pixel offset) and layoutY
 * (velocity in 1/256 pixel per call), not in the panel, and is driven by GameCanvas2's last key
 * and drag delta. tiles, the border sizes and the steps must be set before painting.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FramedPanel {
    private int originX;

    private int originY;

    private int frameWidth;

    private int frameHeight;

    int pendingScroll;

    boolean visible;

    private int scrollX;

    private int scrollY;

    int sliderMinX;

    int sliderMaxX;

    int sliderMinY;

    /**
     * Indexed by role: 8 is the interior fill, 0 and 4 the top and bottom edges, 2 and 6 the left
     * and right edges, 7, 1, 3 and 5 the corners, and 9 a two-arrow strip.
     */
    Image[] tiles;

    int borderRight;

    int sideStepY;

    int borderLeft;

    int stepX;

    int stepY;

    int borderTop;

    int topStepX;

    int borderBottom;

    int innerTop;

    int innerBottom;

    int arrowOffsetX;

    int arrowOffsetY;

    int arrowRight;

    int arrowInset;

    /**
     * Interior rectangle, relative to the viewport, saved by paintFrame for the text pass that
     * follows.
     */
    private int sliderX;

    private int sliderY;

    private int sliderW;

    private int sliderH;

    // Copies the image with every pixel's opacity scaled by alpha (0 to 255)
    public static Image makeTranslucent(Image img, int alpha) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Keeps the RGB and scales the old alpha by the alpha argument, so transparent
            // pixels stay transparent.
            pixels[i] = pixels[i] & 16777215 | ((pixels[i] >>> 24) * alpha / 255) << 24;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public final void setVisible(boolean v) {
        visible = v;
    }

    public final void setFrame(int x, int y, int w, int h, int unused) {
        // Resets scrollX and scrollY to the frame size, so the text height equals the frame height
        // until setScroll overrides it.
        originX = x;
        originY = y;
        frameWidth = w;
        frameHeight = h;
        scrollX = w;
        scrollY = h;
    }

    public final void setScroll(int scrollx, int scrolly) {
        // paintFrame reads scrolly as the total text height and compares it with the interior
        // height to decide whether to scroll.
        scrollX = scrollx;
        scrollY = scrolly;
    }

    public final int getInnerWidth() {
        // Returns the combined left and right border thickness, the amount by which frameWidth
        // exceeds the interior width.
        return borderLeft + borderRight;
    }

    public final void paintFrame(Graphics g, boolean showTopArrow, boolean showBottomArrow) {
        if (!visible) return;
        DrawUtil.saveClip2(g);
        int ox = originX;
        int oy = originY;
        int fw = frameWidth;
        int fh = frameHeight;
        int fw2 = frameWidth;
        int fh2 = frameHeight;
        int bl = borderLeft + (ox);
        int interiorW = fw - (borderLeft + borderRight);
        int interiorH = fh - (borderTop + borderBottom);
        DrawUtil.setClipRectOffset(g, bl, oy + borderTop, interiorW, interiorH);
        // stepX and stepY must be positive or this loop does not end. The interior clip cuts the
        // last tile of each row and column.
        for (int i = borderLeft; i < frameWidth - borderRight; i += stepX) {
            for (int j = borderTop; j < frameHeight - borderBottom; j += stepY) {
                DrawUtil.drawImageAt(g, tiles[8], originX + i, originY + j);
            }
        }
        sliderX = bl;
        sliderY = oy + borderTop;
        sliderW = interiorW;
        sliderH = interiorH;
        // The edge clip excludes the right border column, and the loop below runs up to
        // frameWidth, relying on this clip to cut the overhang.
        DrawUtil.setClipRectOffset(g, ox, oy, fw2 - borderRight, fh);
        for (int i = borderLeft; i <= frameWidth; i += topStepX) {
            DrawUtil.drawImageAt(g, tiles[0], i + originX, originY);
            DrawUtil.drawImageAt(g, tiles[4], i + originX, frameHeight - borderBottom + originY);
        }
        // The side clip likewise excludes the bottom border row.
        DrawUtil.setClipRectOffset(g, ox, oy, fw, fh2 - borderBottom);
        for (int j = innerTop; j <= frameHeight - innerBottom; j += sideStepY) {
            DrawUtil.drawImageAt(g, tiles[2], originX, j + originY);
            DrawUtil.drawImageAt(g, tiles[6], frameWidth - borderRight + originX, j + originY);
        }
        DrawUtil.setClipRectOffset(g, ox, oy, fw, fh);
        DrawUtil.drawImageAt(g, tiles[1], frameWidth - arrowRight + originX, originY);
        DrawUtil.drawImageAt(g, tiles[3], frameWidth - arrowOffsetX + originX, frameHeight - arrowOffsetY + originY);
        DrawUtil.drawImageAt(g, tiles[5], originX, frameHeight - innerBottom + originY);
        DrawUtil.drawImageAt(g, tiles[7], originX, originY);
        DrawUtil.restoreClip2(g);
        BitmapFont font = GameCanvas2.font;
        Graphics g2 = g;
        FramedPanel self = this;
        int tx = self.sliderX;
        int ty = self.sliderY;
        int tw = self.sliderW;
        int th = self.sliderH;
        int totalH = self.scrollY;
        int LINE_PAD = 2;
        int vh = th;
        int vw = tw;
        int textX = tx;
        int textY = ty;
        Graphics gg = g2;
        BitmapFont font2 = font;
        BitmapFont ff = font2;
        // With no wrapped lines only the frame is drawn, and layoutX and layoutY keep their
        // values.
        if (BitmapFont.lines == null) {
            return;
        }
        int lines = BitmapFont.lines.length;
        int lineH = ff.lineHeight;
        // Positive when the text is taller than the interior. After setFrame alone it equals
        // borderTop + borderBottom.
        int maxScroll = totalH - vh;
        // Scroll velocity from keys or drag; short text is centred instead
        if (maxScroll > 0) {
            // While a key is held, each call adds 128 and the decay below removes 64, so velocity
            // climbs by 64 a call and then settles near 1024, about 4 pixels a call. Key -2 raises
            // layoutX and moves toward later lines; -1 moves back.
            if (GameCanvas2.lastKey == -2) {
                if (BitmapFont.layoutY < 1024) {
                    BitmapFont.layoutY += 128;
                }
            } else if (GameCanvas2.lastKey == -1) {
                if (BitmapFont.layoutY > -1024) {
                    BitmapFont.layoutY -= 128;
                }
            } else if (GameCanvas2.dragDeltaY != 0) {
                // Each dragged pixel adds 128 to the velocity, with no cap.
                BitmapFont.layoutY += GameCanvas2.dragDeltaY << 7;
            }
        } else {
            // Short text is centred and the scroll state is dropped. An interior 100 high with
            // text 60 high moves the text down 20.
            textY += (vh - totalH) / 2;
            BitmapFont.layoutY = 0;
            BitmapFont.layoutX = 0;
        }
        if (maxScroll > 0) {
            // Moves layoutX by velocity >> 8 pixels, then decays the velocity by 64 toward 0.
            // Reaching either end clamps layoutX and stops the motion.
            BitmapFont.layoutX += BitmapFont.layoutY >> 8;
            if (BitmapFont.layoutY > 0) {
                BitmapFont.layoutY -= 64;
            } else if (BitmapFont.layoutY < 0) {
                BitmapFont.layoutY += 64;
            } else {
                BitmapFont.layoutY = 0;
            }
            if (BitmapFont.layoutX < 0) {
                BitmapFont.layoutX = 0;
                BitmapFont.layoutY = 0;
            } else if (BitmapFont.layoutX > maxScroll) {
                BitmapFont.layoutX = maxScroll;
                BitmapFont.layoutY = 0;
            }
            // At the top only the second flag is set, in the middle both are set, and at the end
            // only the first. The arrows are drawn on GameCanvas2.dialog's panel.
            if (BitmapFont.layoutX == 0) {
                GameCanvas2.dialog.paintArrows(gg, false, true);
            } else if (BitmapFont.layoutX > 0 && BitmapFont.layoutX < maxScroll) {
                GameCanvas2.dialog.paintArrows(gg, true, true);
            } else {
                GameCanvas2.dialog.paintArrows(gg, true, false);
            }
        }
        DrawUtil.saveClip2(gg);
        DrawUtil.setClipRectOffset(gg, textX, textY, vw, vh);
        for (int i = 0; i < lines; i++) {
            int ly = textY + i * lineH - BitmapFont.layoutX;
            if (ly > textY - lineH && ly < textY + vh) {
                ff.drawAligned(gg, BitmapFont.lines[i], textX, ly, vw, LINE_PAD, false);
            }
        }
        DrawUtil.restoreClip2(gg);
    }

    public final void paintArrows(Graphics g, boolean showTopArrow, boolean showBottomArrow) {
        if (!visible) return;
        if (tiles == null) return;
        // tiles[9] stacks two arrows vertically, and arrowH is the height of one of them.
        int arrowW = DrawUtil.getImageWidth(tiles[9]);
        int arrowH = DrawUtil.getImageHeight(tiles[9]) >> 1;
        int ax = originX + frameWidth - arrowOffsetX - arrowW;
        int ay = originY + frameHeight - borderBottom;
        // Centres the arrow pair in the bottom border band. borderBottom 24 and a 16-pixel strip
        // give an offset of 4.
        int y = ay + (borderBottom - (arrowH << 1) >> 1);
        if (showTopArrow) {
            DrawUtil.drawImageRegion(g, tiles[9], ax, y, 0, 0, arrowW, arrowH);
        }
        if (showBottomArrow) {
            DrawUtil.drawImageRegion(g, tiles[9], ax, y + arrowH, 0, arrowH, arrowW, arrowH);
        }
    }
}
