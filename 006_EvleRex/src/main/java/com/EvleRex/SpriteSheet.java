/*
 * Wraps one image and draws numbered frames from it, either as cells of a uniform grid or as
 * rectangles read from the resource itself. drawFrame picks the mode by whether frameData is set.
 * Both constructors and drawFrame swallow exceptions, so a failure leaves the fields as they were
 * at that point.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private int alpha;

    Image sheetImage = null;

    int frameWidth;

    byte[] frameData;

    int frameCols;

    int frameRows;

    private int frameCount;

    private int frameCursor;

    SpriteSheet(int resId, int unused1, int cols, int rows) {
        try {
            sheetImage = DrawUtil.loadImage(resId, unused1);
            // frameCols ends up as the cell width in pixels, frameRows as the cell height and
            // frameWidth as the column count. A 128x64 image with 4 columns and 2 rows gives 32,
            // 32 and 4.
            frameCols = DrawUtil.getImageWidth(sheetImage) / cols;
            frameRows = DrawUtil.getImageHeight(sheetImage) / rows;
            frameWidth = DrawUtil.getImageWidth(sheetImage) / frameCols;
            frameCount = cols * rows;
            alpha = 20;
            frameCursor = 0;
            frameData = null;
        } catch (Exception e) {
        }
    }

    // Resource layout: frame count, 8 bytes per frame rectangle, image length, image bytes
    SpriteSheet(int resId, int unused2) {
        try {
            byte[] raw = ResourceLoader.loadBytes(resId, 1);
            int pos = 0;
            frameCount = ((raw[pos++] & 255) << 8) + (raw[pos++] & 255);
            frameData = new byte[frameCount << 3];
            System.arraycopy(raw, pos, frameData, 0, frameCount << 3);
            pos += frameCount << 3;
            // Example: with 3 frames, bytes 2..25 hold the rectangles, bytes 26..27 the image
            // length, and the image data starts at byte 28.
            int pngLen = ((raw[pos] & 255) << 8) + (raw[pos + 1] & 255);
            sheetImage = Image.createImage(raw, pos + 2, pngLen);
            alpha = 20;
            frameCursor = 0;
        } catch (Exception e) {
        }
    }

    public final int getFrameCols() {
        return frameCols;
    }

    public final int getFrameRows() {
        return frameRows;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        try {
            int sx, sy, sw, sh;
            if (frameData != null) {
                int p = frame << 3;
                // Each value is big-endian 16-bit. The short cast gives the high byte its sign, so
                // 0xFF 0xFF reads as -1.
                sx = (short) ((frameData[p++] & 255) << 8) + (frameData[p++] & 255);
                sy = (short) ((frameData[p++] & 255) << 8) + (frameData[p++] & 255);
                sw = (short) ((frameData[p++] & 255) << 8) + (frameData[p++] & 255);
                sh = (short) ((frameData[p++] & 255) << 8) + (frameData[p] & 255);
                DrawUtil.drawImageRegionFlip(g, sheetImage, x, y, sx, sy, sw, sh, alpha, 0);
            } else {
                // Grid lookup. With the sheet above, frame 5 starts at 32, 32.
                sx = frame % frameWidth * frameCols;
                sy = frame / frameWidth * frameRows;
                DrawUtil.drawImageRegionFlip(g, sheetImage, x, y, sx, sy, frameCols, frameRows, alpha, 0);
            }
        } catch (Exception e) {
        }
    }
}
