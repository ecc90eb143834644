/*
 * Splits one loaded image into a grid of equal frames and draws a frame by index, counting left to
 * right and then row by row.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
   private Image image = null;
   private byte[] data;
   private int anchor;
   private int pad;
   private int columns;
   int frameWidth;
   int frameHeight;

   TileSheet(int index, int packIndex, int cols, int rows) {
      try {
         this.image = GfxUtil.loadSheet(index, packIndex);
         // Frame size is the image size divided by the grid, truncated, and columns is recomputed
         // from it.
         this.frameWidth = GfxUtil.imageWidth(this.image) / cols;
         this.frameHeight = GfxUtil.imageHeight(this.image) / rows;
         this.columns = GfxUtil.imageWidth(this.image) / this.frameWidth;
         this.anchor = 20;
         this.pad = 0;
         this.data = null;
      } catch (Exception e) {
         ;
      }
   }

   public final void drawFrame(Graphics g, int index, int x, int y) {
      try {
         // For example, with 4 columns of 16 by 16 frames, index 6 is taken from x 32, y 16.
         int srcX = index % this.columns * this.frameWidth;
         int srcY = index / this.columns * this.frameHeight;
         GfxUtil.drawClippedRegion(g, this.image, x, y, srcX, srcY, this.frameWidth, this.frameHeight, this.anchor, 0);
      } catch (Exception e) {
         ;
      }
   }
}
