/*
 * Draws a framed panel and the block of text lines shown inside it, with a scroll offset that
 * eases toward rest between frames. drawFrame either fills a flat coloured box with a bottom strip
 * of thumbSize pixels (state 1) or tiles and edges it with the images in frames, then records the
 * inner rectangle and calls drawScrollText. drawScrollText reads the shared static lines, scroll
 * position and velocity on BitmapFont and the last key from MainScreen, so each call advances the
 * scroll by one step. setBounds must come before drawing, and drawArrows relies on innerWidth set
 * by an earlier drawFrame.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderPanel {
   Image[] frames;
   int thumbSize;
   private int innerX;
   private int innerY;
   private int innerWidth;
   private int innerHeight;
   int colorDark;
   int colorLight;
   int colorBorder;
   private int scrollX;
   private int scrollY;
   private int left;
   private int top;
   private int width;
   private int height;
   /**
    * Selects the look: 1 is the flat coloured frame, any other value the image frame.
    */
   int state;
   boolean visible;

   public final void setVisible(boolean vis) {
      this.visible = vis;
   }

   public final void setBounds(int x, int y, int w, int h, int scrollBarSize) {
      this.left = x;
      this.top = y;
      this.width = w;
      this.height = h;
      // Content extents start equal to the panel size, so text is treated as fitting until
      // setScroll supplies a larger height.
      this.scrollX = w;
      this.scrollY = h;
   }

   public final void setScroll(int scrollX, int scrollY) {
      this.scrollX = scrollX;
      this.scrollY = scrollY;
   }

   /**
    * The border is 2 pixels only for the flat frame (one per side), which gives innerWidth = width
    * - 2 there.
    */
   public final int getBorderSize() {
      return this.state == 1 ? 2 : 0;
   }

   private int getScrollbarSize() {
      return this.state == 1 ? this.thumbSize : 0;
   }

   public final void drawFrame(Graphics g, boolean showUp, boolean showDown) {
      if (this.visible) {
         int i;
         int j;
         if (this.state == 1) {
            GfxUtil.fillRect(g, this.left, this.top, this.width, this.height, this.colorBorder);
            // Flat frame: fill, then a darker strip of thumbSize - 1 pixels along the bottom, then
            // outlines around the whole box and the strip. For example, width 100, height 60 and
            // thumbSize 12 give an inner area 98 wide and 48 tall, starting one pixel in.
            GfxUtil.fillRect(g, this.left, this.top + this.height - this.getScrollbarSize() + 1, this.width, this.getScrollbarSize() - 1, this.colorDark);
            GfxUtil.drawRect(g, this.left, this.top, this.width, this.height, this.colorLight);
            GfxUtil.drawRect(g, this.left, this.top + this.height - this.getScrollbarSize(), this.width, this.getScrollbarSize() - 1, this.colorLight);
            this.innerX = this.left + 1;
            this.innerY = this.top + 1;
            this.innerWidth = this.width - this.getBorderSize();
            this.innerHeight = this.height - this.getScrollbarSize();
            this.drawScrollText(g, MainScreen.textRenderer);
         } else {
            GfxUtil.saveClip(g);
            GfxUtil.setClip(g, this.left, this.top, this.width, this.height);

            // Image frame: frames[8] tiles the background, stepping by the size of frames[4], and
            // the clip keeps the tiles inside the panel.
            for (j = 0; j < this.width; j += GfxUtil.imageWidth(this.frames[4])) {
               for (i = 0; i < this.height; i += GfxUtil.imageHeight(this.frames[4])) {
                  GfxUtil.drawImage(g, this.frames[8], j + this.left, i + this.top);
               }
            }

            this.innerX = this.left;
            this.innerY = this.top;
            this.innerWidth = this.width;
            this.innerHeight = this.height;
            GfxUtil.setClip(g, this.left, this.top, this.width, this.height);

            // Top edge uses frames[0] and bottom edge frames[4] at top + height; the loops use <=
            // so a tile also starts at the far edge.
            for (j = 0; j <= this.width; j += GfxUtil.imageWidth(this.frames[0])) {
               GfxUtil.drawImage(g, this.frames[0], j + this.left, this.top);
               GfxUtil.drawImage(g, this.frames[4], j + this.left, this.height + this.top);
            }

            GfxUtil.setClip(g, this.left, this.top, this.width, this.height);

            // Left edge uses frames[2] and right edge frames[6] at left + width.
            for (i = 0; i <= this.height; i += GfxUtil.imageHeight(this.frames[2])) {
               GfxUtil.drawImage(g, this.frames[2], this.left, i + this.top);
               GfxUtil.drawImage(g, this.frames[6], this.width + this.left, i + this.top);
            }

            GfxUtil.setClip(g, this.left, this.top, this.width, this.height);
            // Corners are frames[1] top-right, frames[3] bottom-right, frames[5] bottom-left and
            // frames[7] top-left, drawn last so they cover the edge tiles.
            GfxUtil.drawImage(g, this.frames[1], this.width + this.left, this.top);
            GfxUtil.drawImage(g, this.frames[3], this.width + this.left, this.height + this.top);
            GfxUtil.drawImage(g, this.frames[5], this.left, this.height + this.top);
            GfxUtil.drawImage(g, this.frames[7], this.left, this.top);
            GfxUtil.restoreClip(g);
            this.drawScrollText(g, MainScreen.textRenderer);
         }
      }
   }

   // Draws the text lines inside the panel, scrolling with soft-key velocity when they overflow.
   private void drawScrollText(Graphics g, BitmapFont font) {
      int clipX = this.innerX;
      int clipY = this.innerY;
      int clipWidth = this.innerWidth;
      int clipHeight = this.innerHeight;
      // scrollY serves as the total content height, measured against the inner height.
      int contentHeight = this.scrollY;
      int mode = 2;
      if (BitmapFont.lines != null) {
         int nLines = BitmapFont.lines.length;
         BitmapFont f = font;
         int lineH = font.lineHeight;
         int rangeH = 0;
         // For overflowing content, rangeH is how far the text can move. Velocity is fixed point
         // with 8 fraction bits: key -6 adds 128 up to 1024 and key -1 subtracts 128 down to
         // -1024, so the speed is at most 4 pixels a frame.
         if (contentHeight - clipHeight > 0) {
            rangeH += contentHeight - clipHeight;
            if (MainScreen.lastKey == -6) {
               if (BitmapFont.scrollVelocity < 1024) {
                  BitmapFont.scrollVelocity += 128;
               }
            } else if (MainScreen.lastKey == -1 && BitmapFont.scrollVelocity > -1024) {
               BitmapFont.scrollVelocity -= 128;
            }
         } else {
            // Content that fits is centred vertically and the scroll state is reset; for example,
            // inner height 48 and content 30 move the text down 9 pixels.
            clipY += (clipHeight - contentHeight) / 2;
            BitmapFont.scrollVelocity = 0;
            BitmapFont.scrollPos = 0;
         }

         int i;
         if (rangeH > 0) {
            // Each call moves by velocity >> 8 and then bleeds 64 of velocity, so 256 moves 1
            // pixel and drops to 192, which moves 0; the arithmetic shift makes -64 move -1.
            BitmapFont.scrollPos += BitmapFont.scrollVelocity >> 8;
            if (BitmapFont.scrollVelocity > 0) {
               BitmapFont.scrollVelocity -= 64;
            } else if (BitmapFont.scrollVelocity < 0) {
               BitmapFont.scrollVelocity += 64;
            } else {
               BitmapFont.scrollVelocity = 0;
            }

            // Clamping to 0..rangeH also zeroes the velocity, so the motion stops at either end.
            if (BitmapFont.scrollPos < 0) {
               BitmapFont.scrollPos = 0;
               BitmapFont.scrollVelocity = 0;
            } else if (BitmapFont.scrollPos > rangeH) {
               BitmapFont.scrollPos = rangeH;
               BitmapFont.scrollVelocity = 0;
            }

            // Arrows are drawn by the shared dialog box panel, not this one: only down at the top,
            // only up at the bottom, and both in between.
            if (BitmapFont.scrollPos == 0) {
               MainScreen.dialogBox.drawArrows(g, false, true);
            } else if (BitmapFont.scrollPos > 0 && BitmapFont.scrollPos < rangeH) {
               MainScreen.dialogBox.drawArrows(g, true, true);
            } else {
               MainScreen.dialogBox.drawArrows(g, true, false);
            }
         }

         GfxUtil.saveClip(g);
         GfxUtil.setClip(g, clipX, clipY, clipWidth, clipHeight);

         for (i = 0; i < nLines; i++) {
            // Line i sits i * lineH below the window top, minus the scroll offset. Only lines
            // overlapping the clip window are drawn.
            int yy = clipY + i * lineH - BitmapFont.scrollPos;
            if (yy > clipY - lineH && yy < clipY + clipHeight) {
               f.drawText(g, BitmapFont.lines[i], clipX, yy, clipWidth, mode, false);
            }
         }

         GfxUtil.restoreClip(g);
      }
   }

   public final void drawArrows(Graphics g, boolean up, boolean down) {
      if (this.visible) {
         if (this.frames != null) {
            // frames[9] holds both arrows stacked, up in the top half and down in the bottom half.
            // Both are right-aligned inside the inner width, with the up arrow at the top of the
            // bottom strip and the down arrow at the panel's bottom edge.
            int w = GfxUtil.imageWidth(this.frames[9]);
            int h = GfxUtil.imageHeight(this.frames[9]) / 2;
            int x = this.left + this.innerWidth - w;
            int y1 = this.top + this.height - this.thumbSize;
            int y2 = this.top + this.height - h;
            if (up) {
               GfxUtil.drawImageRegion(g, this.frames[9], x, y1, 0, 0, w, h);
            }

            if (down) {
               GfxUtil.drawImageRegion(g, this.frames[9], x, y2, 0, h, w, h);
            }
         }
      }
   }
}
