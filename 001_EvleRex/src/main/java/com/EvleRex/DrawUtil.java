/*
 * Thin wrappers over MIDP Graphics: a region draw that trims its source rectangle to the image,
 * and an RGB colour setter.
 */
package com.EvleRex;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
   static {
      new FontHolder(Font.getDefaultFont());
   }

   public static void drawClippedRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
      // A negative source origin is clipped by shrinking the size and moving the destination by
      // the same amount, e.g. srcX -5 with w 20 becomes srcX 0, w 15, destX + 5. Overruns past the
      // right or bottom edge are then cut off.
      if (srcX < 0) {
         w += srcX;
         destX -= srcX;
         srcX = 0;
      }

      if (srcY < 0) {
         h += srcY;
         destY -= srcY;
         srcY = 0;
      }

      if (srcX + w > img.getWidth()) {
         w = img.getWidth() - srcX;
      }

      if (srcY + h > img.getHeight()) {
         h = img.getHeight() - srcY;
      }

      g.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, anchor);
   }

   public static void setColorRgb(Graphics gc, int red, int green, int blue) {
      gc.setColor(red, green, blue);
   }
}
