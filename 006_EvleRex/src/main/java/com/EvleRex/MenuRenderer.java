/*
 * Paints the menu screen chosen by screenMode: mode 1 shows a level line with its solved state,
 * mode 2 two choices, and any other value three choices. All of its state is static and set
 * elsewhere. Each mode draws the background through MenuScreen and starts with a title keyed by
 * GameCanvas2.selectedMode.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
    static int menuIndex;

    static int rowOffset;

    static int screenMode;

    static int sideChoice;

    static int columns;

    public static int selectedLevel;

    static char[] menuText;

    public static void paintMenu(Graphics g) {
        BitmapFont f = GameCanvas2.font;
        int lineH = f.lineHeight;
        // In landscape the line pitch shrinks to 95 percent, so 20 becomes 19.
        if (GameCanvas2.isLandscapeView() == 1) {
            lineH = lineH * 95 / 100;
        }
        if (screenMode == 1) {
            int top = MenuScreen.drawBackground(g);
            int innerH = GameCanvas2.getViewportHeight() - top - 22;
            // Centres a seven-line block in the space below the background's top and above a
            // 22-pixel bottom margin. Example: height 320, top 60 and lineH 20 give innerH 238 and
            // startY 109.
            int startY = top + (innerH - lineH * 7) / 2;
            if (GameCanvas2.isLandscapeView() == 1) {
                startY += 32;
            }
            GameCanvas2.font.drawTextId(g, 38 + GameCanvas2.selectedMode, 0, startY, GameCanvas2.getViewportWidth(), 2, false);
            GameCanvas2.font.drawTextId(g, 41 + rowOffset, 0, startY + lineH, GameCanvas2.getViewportWidth(), 2, false);
            if (menuIndex == 0) {
                int textId = 95;
                menuText = GameCanvas2.getString(95).toCharArray();
            } else {
                int textId = 96;
                menuText = GameCanvas2.getString(96).toCharArray();
            }
            // Appends a space and the one-based level number, so selectedLevel 2 shows 3.
            menuText = BitmapFont.concat(menuText, GameCanvas2.font.encode(new StringBuffer().append(" ").append(selectedLevel + 1).toString()));
            GameCanvas2.font.drawAligned(g, menuText, 0, startY + lineH * 3, GameCanvas2.getViewportWidth(), 2, false);
            // Sparkle halves drawn on both sides of the level line
            int imgW = DrawUtil.getImageWidth(MenuScreen.sparkleImage) >> 1;
            int imgH = DrawUtil.getImageHeight(MenuScreen.sparkleImage);
            // cursorX, cursorY, textWidth and textHeight come from the drawAligned call just
            // above, so that call must stay before this block. The sparkle halves sit on either
            // side of that text, centred on its height.
            int lx = GameCanvas2.font.cursorX;
            int lw = GameCanvas2.font.textWidth;
            int lh = GameCanvas2.font.textHeight;
            int ly = GameCanvas2.font.cursorY;
            ly += (lh >> 1) - imgH / 2;
            // The sparkles are drawn with viewport 0 selected, and popViewport then restores the
            // previous viewport.
            GameCanvas2.pushViewport();
            GameCanvas2.setViewport(0);
            DrawUtil.drawImageRegion(g, MenuScreen.sparkleImage, lx - imgW, ly, 0, 0, imgW, imgH);
            DrawUtil.drawImageRegion(g, MenuScreen.sparkleImage, lx + lw, ly, imgW, 0, imgW, imgH);
            GameCanvas2.popViewport();
            // The puzzle index is rowOffset * columns + selectedLevel, so row 2 with 5 columns at
            // level 3 gives 13. An unsolved entry (0) shows text 99.
            if (GameCanvas2.solvedPuzzles[menuIndex][rowOffset * columns + selectedLevel] == 0) {
                GameCanvas2.font.drawTextId(g, 99, 0, startY + (lineH << 1), GameCanvas2.getViewportWidth(), 2, false);
            } else if (menuIndex == 0) {
                GameCanvas2.font.drawTextId(g, 97, 0, startY + (lineH << 1), GameCanvas2.getViewportWidth(), 2, false);
            } else {
                GameCanvas2.font.drawTextId(g, 98, 0, startY + (lineH << 1), GameCanvas2.getViewportWidth(), 2, false);
            }
        } else if (screenMode == 2) {
            int top = MenuScreen.drawBackground(g);
            int innerH = GameCanvas2.getViewportHeight() - top - 22;
            int startY = top + (innerH - lineH * 7) / 2;
            if (GameCanvas2.isLandscapeView() == 1) {
                startY += 32;
            }
            GameCanvas2.font.drawTextId(g, 38 + GameCanvas2.selectedMode, 0, startY, GameCanvas2.getViewportWidth(), 2, false);
            GameCanvas2.font.drawTextId(g, 12, 0, startY + lineH, GameCanvas2.getViewportWidth(), 2, false);
            // The last argument is true only for the row matching sideChoice, which takes 0 or 1
            // here and 0..2 in the default mode.
            GameCanvas2.font.drawTextId(g, 17, 0, startY + (lineH << 1), GameCanvas2.getViewportWidth(), 2, sideChoice == 0);
            GameCanvas2.font.drawTextId(g, 16, 0, startY + lineH * 3, GameCanvas2.getViewportWidth(), 2, sideChoice == 1);
        } else {
            int top = MenuScreen.drawBackground(g);
            int innerH = GameCanvas2.getViewportHeight() - top - 22;
            int startY = top + (innerH - lineH * 7) / 2;
            if (GameCanvas2.isLandscapeView() == 1) {
                startY += 32;
            }
            GameCanvas2.font.drawTextId(g, 38 + GameCanvas2.selectedMode, 0, startY, GameCanvas2.getViewportWidth(), 2, false);
            for (int i = 0; i < 3; i++) {
                GameCanvas2.font.drawTextId(g, i + 41, 0, startY + lineH * (i + 1), GameCanvas2.getViewportWidth(), 2, i == sideChoice);
            }
        }
    }
}
