/*
 * Draws one of three menu layouts, chosen by menuType, as centred text rows from the shared font
 * and MainScreen's strings. Type 1 shows a numbered item with arrows on either side and a status
 * row from placedFlags, type 2 shows a heading and two choices, and any other value shows three
 * choices. selection marks which row is passed as highlighted.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
   static int variant;
   static int offset;
   static int menuType;
   static int selection;
   static int stride;
   public static int cursor;
   static char[] textChars;

   public static void drawMenu(Graphics g) {
      BitmapFont f = MainScreen.textRenderer;
      int blockH = f.lineHeight;
      if (MainScreen.isLandscapeView() == 1) {
         // In landscape, rows are 95% as tall and the block is pushed 32 pixels lower.
         blockH = blockH * 95 / 100;
      }

      int by;
      int formIdx;
      if (menuType == 1) {
         int hdrH = Sprites.headerHeight(g);
         by = hdrH + (MainScreen.getViewHeight() - hdrH - 22 - blockH * 7) / 2;
         if (MainScreen.isLandscapeView() == 1) {
            by += 32;
         }

         formIdx = MainScreen.selectedSlot;
         f.drawText(g, 38 + formIdx, 0, by, MainScreen.getViewWidth(), 2, false);
         formIdx = offset;
         f.drawText(g, 41 + formIdx, 0, by + blockH, MainScreen.getViewWidth(), 2, false);
         if (variant == 0) {
            formIdx = 95;
            textChars = MainScreen.getString(95).toCharArray();
         } else {
            formIdx = 96;
            textChars = MainScreen.getString(96).toCharArray();
         }

         // Row 3 is string 95 or 96, picked by variant, followed by a space and cursor + 1, so
         // cursor 0 shows as 1.
         textChars = BitmapFont.join(textChars, f.toChars(" " + (cursor + 1)));
         f.drawText(g, textChars, 0, by + blockH * 3, MainScreen.getViewWidth(), 2, false);
         // formIdx is reused here as half the arrow image width. The left half is drawn left of
         // the text and the right half right of it, each a square of that size, placed from the
         // font's cursor box after the row 3 text.
         formIdx = GfxUtil.imageWidth(Sprites.arrowImage) >> 1;
         int imgH = GfxUtil.imageHeight(Sprites.arrowImage);
         int lx = f.cursorX;
         int lw = f.cursorWidth;
         int lh = f.cursorHeight;
         int ly = f.cursorTop + ((lh >> 1) - imgH / 2);
         // The view is switched to 0 for the arrows and restored with popView.
         MainScreen.pushView();
         MainScreen.setView(0);
         GfxUtil.drawImageRegion(g, Sprites.arrowImage, lx - formIdx, ly, 0, 0, formIdx, formIdx);
         GfxUtil.drawImageRegion(g, Sprites.arrowImage, lx + lw, ly, formIdx, 0, formIdx, formIdx);
         MainScreen.popView();
         // Status row 2 looks up entry offset * stride + cursor, e.g. offset 1, stride 20 and
         // cursor 4 read index 24. A zero shows string 99; otherwise it shows 97 or 98, depending
         // on variant.
         if (MainScreen.placedFlags[variant][offset * stride + cursor] == 0) {
            f.drawText(g, 99, 0, by + (blockH << 1), MainScreen.getViewWidth(), 2, false);
         } else if (variant == 0) {
            f.drawText(g, 97, 0, by + (blockH << 1), MainScreen.getViewWidth(), 2, false);
         } else {
            f.drawText(g, 98, 0, by + (blockH << 1), MainScreen.getViewWidth(), 2, false);
         }
      } else if (menuType == 2) {
         int hdrH2 = Sprites.headerHeight(g);
         by = hdrH2 + (MainScreen.getViewHeight() - hdrH2 - 22 - blockH * 7) / 2;
         if (MainScreen.isLandscapeView() == 1) {
            by += 32;
         }

         formIdx = MainScreen.selectedSlot;
         f.drawText(g, 38 + formIdx, 0, by, MainScreen.getViewWidth(), 2, false);
         f.drawText(g, 12, 0, by + blockH, MainScreen.getViewWidth(), 2, false);
         f.drawText(g, 17, 0, by + (blockH << 1), MainScreen.getViewWidth(), 2, selection == 0);
         f.drawText(g, 16, 0, by + blockH * 3, MainScreen.getViewWidth(), 2, selection == 1);
      } else {
         int hdrH3 = Sprites.headerHeight(g);
         by = hdrH3 + (MainScreen.getViewHeight() - hdrH3 - 22 - blockH * 7) / 2;
         if (MainScreen.isLandscapeView() == 1) {
            by += 32;
         }

         formIdx = MainScreen.selectedSlot;
         f.drawText(g, 38 + formIdx, 0, by, MainScreen.getViewWidth(), 2, false);

         for (formIdx = 0; formIdx < 3; formIdx++) {
            f.drawText(g, 41 + formIdx, 0, by + blockH * (formIdx + 1), MainScreen.getViewWidth(), 2, formIdx == selection);
         }
      }
   }
}
