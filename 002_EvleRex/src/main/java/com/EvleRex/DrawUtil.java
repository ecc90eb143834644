/*
 * Static drawing helpers for MIDP Graphics; loading the class also builds a FontHolder from the
 * default font. drawRegionClipped trims a source rectangle to the image before calling
 * Graphics.drawRegion, and setColorRgb passes the colour components to setColor.
 */
package com.EvleRex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    static {
        new FontHolder(Font.getDefaultFont());
    }

    /**
     * Draws a region of the image after clamping the source rectangle to the
     * image bounds.
     */
    public static void drawRegionClipped(final Graphics g, final Image image,
                                         int src_x, int src_y, int width, int height, final int transform, int x_dest,
                                         int y_dest, final int anchor) {
        // A negative origin moves to 0, which shrinks the size and shifts the destination by the
        // same amount: src_x -5, width 20, x_dest 10 becomes 0, 15, 15.
        if (src_x < 0) {
            width += src_x;
            x_dest -= src_x;
            src_x = 0;
        }
        if (src_y < 0) {
            height += src_y;
            y_dest -= src_y;
            src_y = 0;
        }
        if (src_x + width > image.getWidth()) {
            width = image.getWidth() - src_x;
        }
        if (src_y + height > image.getHeight()) {
            height = image.getHeight() - src_y;
        }
        g.drawRegion(image, src_x, src_y, width, height, transform, x_dest,
                y_dest, anchor);
    }

    public static void setColorRgb(final Graphics g, final int red,
                                   final int green, final int blue) {
        g.setColor(red, green, blue);
    }
}
