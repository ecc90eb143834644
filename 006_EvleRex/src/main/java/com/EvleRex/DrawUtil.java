/*
 * Static helpers used by the game's drawing and input code: a two-seed pseudo-random generator,
 * two separate clip save slots, image and rectangle drawing whose coordinates are shifted by the
 * GameCanvas2 viewport origin before reaching SpriteDrawer or Graphics, integer distance
 * approximations, table-based sine and cosine, touch hit tests against GameCanvas2's pointer
 * fields, and an hh:mm:ss formatter. The seeds and the clip slots are shared static state.
 * seedRandom sets the seeds that nextRandom then steps. Each save must be matched by its own
 * restore before the same slot is saved again.
 */
package com.EvleRex;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Generator state. Both start at 0, and with both at 0 every step leaves them at 0, so
     * nextRandom returns 0 until seedRandom has run.
     */
    private static int seedA, seedB;

    /**
     * One saved clip rectangle. A second saveClip overwrites it, so saves in this slot cannot
     * nest.
     */
    private static int savedClipX, savedClipY, savedClipW, savedClipH;

    /**
     * Separate slot for saveClip2 and restoreClip2, so a caller can hold one clip in each slot at
     * the same time.
     */
    private static int savedClip2X, savedClip2Y, savedClip2W, savedClip2H;

    // Sine scaled by 256, in 10-degree steps over a quarter turn
    private static int[] sineTable;

    static {
        int[] stepValues = new int[]{10, 1, 20, 2, 30, 3, 40, 4, 50, 5, 100, 6};
        int[] stepValues2 = new int[]{20, 1, 40, 2, 60, 3, 80, 4, 100, 5};
        int[] thresholdValues = new int[]{166, 1, 332, 2, 498, 3, 664, 4, 830, 5, 996, 6, 998, 7, 999, 8, 1000, 9};
        sineTable = new int[]{0, 44, 88, 128, 165, 196, 222, 241, 252, 256};
    }

    /**
     * Picks seedA in 1234..2344 and seedB in 5678..9010 from java.util.Random; the fixed values
     * set first are replaced on the next lines.
     */
    public static void seedRandom() {
        seedA = 1234;
        seedB = 5678;
        Random rng = new Random();
        seedA = Math.abs(rng.nextInt()) % 1111 + 1234;
        seedB = Math.abs(rng.nextInt()) % 3333 + 5678;
    }

    // Returns a value in 0..max; min is not used
    public static int nextRandom(int min, int max) {
        // Mixes the two seeds, with int overflow wrapping. Example: seedA 1234 and seedB 5678
        // become seedA 8331 and seedB 18154, and max 9 then gives 8331 % 10 = 1.
        seedA += seedB;
        seedA += seedB >> 2;
        seedB ^= seedA;
        seedB += seedA >> 1;
        // Java's % keeps the sign of seedA, so the result can be negative and is negated below.
        // max + 1 must not be 0.
        int result = seedA % (max + 1);
        return result < 0 ? -result : result;
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Unlike setClipRect, x and y here are relative to the viewport origin, the same space the
     * draw methods below use.
     */
    public static void setClipRectOffset(Graphics g, int x, int y, int w, int h) {
        g.setClip(GameCanvas2.getViewportX() + x, GameCanvas2.getViewportY() + y, w, h);
    }

    public static void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public static void saveClip2(Graphics g) {
        savedClip2X = g.getClipX();
        savedClip2Y = g.getClipY();
        savedClip2W = g.getClipWidth();
        savedClip2H = g.getClipHeight();
    }

    public static void restoreClip2(Graphics g) {
        g.setClip(savedClip2X, savedClip2Y, savedClip2W, savedClip2H);
    }

    /**
     * A null image reports size 1, not 0, so divisions by the size do not fail.
     */
    public static int getImageWidth(Image img) {
        return img == null ? 1 : img.getWidth();
    }

    public static int getImageHeight(Image img) {
        return img == null ? 1 : img.getHeight();
    }

    public static void drawImageAt(Graphics g, Image img, int x, int y) {
        if (img != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner
            // relative to the viewport.
            SpriteDrawer.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, GameCanvas2.getViewportX() + x, GameCanvas2.getViewportY() + y, 20);
        }
    }

    public static void drawImageAlpha(Graphics g, Image img, int x, int y, int alpha, int unused) {
        try {
            if (img != null) {
                SpriteDrawer.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, GameCanvas2.getViewportX() + x, GameCanvas2.getViewportY() + y, alpha);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DrawImage: ").append(e.toString()).toString());
        }
    }

    public static void drawImageCentered(Graphics g, Image img) {
        if (img != null) {
            int cx = GameCanvas2.getViewportX();
            int cy = GameCanvas2.getViewportY();
            int vw = GameCanvas2.getViewportWidth();
            int vh = GameCanvas2.getViewportHeight();
            // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, which puts the image's centre at
            // the viewport's centre.
            SpriteDrawer.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, cx + (vw >> 1), cy + (vh >> 1), 3);
        }
    }

    public static void drawImageCenteredTop(Graphics g, Image img, int y) {
        if (img != null) {
            int vw = GameCanvas2.getViewportWidth();
            int cx = GameCanvas2.getViewportX();
            // Anchor 17 (TOP | HCENTER) centres the image horizontally, with its top edge y below
            // the viewport top.
            SpriteDrawer.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), 0, cx + (vw >> 1), GameCanvas2.getViewportY() + y, 17);
        }
    }

    public static void drawImageRegion(Graphics g, Image img, int dx, int dy, int sx, int sy, int sw, int sh) {
        if (img != null) {
            SpriteDrawer.drawRegion(g, img, sx, sy, sw, sh, 0, GameCanvas2.getViewportX() + dx, GameCanvas2.getViewportY() + dy, 20);
        }
    }

    public static void drawImageRegionFlip(Graphics g, Image img, int dx, int dy, int sx, int sy, int sw, int sh, int flip, int trans) {
        if (img == null) {
            return;
        }
        // flip goes to the position where drawImageAt passes the anchor 20, and trans to the
        // position where it passes 0.
        SpriteDrawer.drawRegion(g, img, sx, sy, sw, sh, trans, GameCanvas2.getViewportX() + dx, GameCanvas2.getViewportY() + dy, flip);
    }

    private static void setColorRgb(Graphics g, int color) {
        // Splits a packed 0xRRGGBB value and drops the top byte. Example: 0x336699 gives 51, 102
        // and 153.
        SpriteDrawer.setColor(g, color >> 16 & 255, color >> 8 & 255, color & 255);
    }

    public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        setColorRgb(g, color);
        g.fillRect(GameCanvas2.getViewportX() + x, GameCanvas2.getViewportY() + y, w, h);
    }

    // Integer approximation of sqrt(a*a + b*b)
    public static int approxLength(int a, int b) {
        a = a < 0 ? -a : a;
        b = b < 0 ? -b : b;
        // The XOR swap leaves the larger magnitude in a and the smaller in b.
        if (a < b) {
            a = a ^ b;
            b = a ^ b;
            a = a ^ b;
        }
        // With r2 = 1.5 * b, the result is about 0.96 * a + 0.40 * b. Example: 3 and 4 give 4 + 1
        // = 5; 300 and 400 give 400 - 12 - 3 + 112 + 7 = 504.
        int r2 = b + (b >> 1);
        return a - (a >> 5) - (a >> 7) + (r2 >> 2) + (r2 >> 6);
    }

    // Coarser distance approximation: |a| + |b| minus a fraction of the smaller one
    public static final int approxDistance(int a, int b) {
        a = a < 0 ? -a : a;
        b = b < 0 ? -b : b;
        // Subtracts 5/8 of the smaller magnitude from the sum. Example: 300 and 400 give 700 - 150
        // - 37 = 513, against an exact 500.
        return a + b - ((a > b ? b : a) >> 1) - ((a > b ? b : a) >> 3);
    }

    public static int absValue(int v) {
        // Integer.MIN_VALUE has no positive int counterpart and comes back unchanged.
        return v < 0 ? -v : v;
    }

    public static char[] concatChars(char[] a, char[] b) {
        // Neither array may be null. The result is a new array with a's characters followed by
        // b's.
        char[] out = new char[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static boolean isTouchInRect(int left, int right, int top, int bottom) {
        // Bounds are inclusive on all four sides. The last pointer position is tested whether or
        // not a touch is pending.
        int px = GameCanvas2.pointerX;
        int py = GameCanvas2.pointerY;
        return px >= left && px <= right && py >= top && py <= bottom;
    }

    // Consumes the pending touch when it hits the rectangle
    public static boolean wasTouchInRect(int left, int right, int top, int bottom) {
        if (!GameCanvas2.pointerActive || !GameCanvas2.pointerReady) {
            return false;
        }
        int px = GameCanvas2.pointerX;
        int py = GameCanvas2.pointerY;
        if (px >= left && px <= right && py >= top && py <= bottom) {
            // Clearing pointerReady makes later calls return false until GameCanvas2 sets it
            // again, so one touch produces at most one hit.
            GameCanvas2.pointerReady = false;
            return true;
        }
        return false;
    }

    public static Image loadImage(int group, int index) {
        return ResourceLoader.loadImage(group, index);
    }

    // Angle in units of 10 degrees (36 per full turn); result scaled by 256
    public static int sineValue(int angle) {
        // angle must be at least -36. Only one turn is added, and Java's % keeps a negative sign.
        if (angle < 0) {
            angle += 36;
        }
        angle %= 36;
        // Each quadrant mirrors or negates the quarter-turn table. Example: 12 (120 degrees) reads
        // entry 6, which is 222. 30 (300 degrees) gives -222. -5 becomes 31 and gives -196.
        if (angle <= 9) {
            return sineTable[angle];
        }
        if (angle <= 18) {
            return sineTable[18 - angle];
        }
        if (angle <= 27) {
            return -sineTable[angle - 18];
        }
        return -sineTable[36 - angle];
    }

    public static int cosineValue(int angle) {
        // Shifting by 9 units (90 degrees) turns sine into cosine, so 0 gives sineValue(9) = 256.
        // angle must be at least -45.
        return sineValue(angle + 9);
    }

    // Formats seconds as hh:mm:ss
    public static String formatTime(int seconds) {
        String buf = new String("");
        // Example: 3725 gives h 1, m 2 and s 5, and the string 01:02:05.
        int h = seconds / 3600;
        int rem = seconds % 3600;
        int m = rem / 60;
        int s = rem % 60;
        // Each field is written as a tens part followed by a ones digit. Hours of 100 or more
        // widen the tens part, so 123 hours prints as 123.
        int hLow = h % 10;
        int hHigh = h / 10;
        buf = new StringBuffer().append(buf).append("").append(hHigh).toString();
        buf = new StringBuffer().append(buf).append("").append(hLow).toString();
        buf = new StringBuffer().append(buf).append(":").toString();
        int mLow = m % 10;
        int mHigh = m / 10;
        buf = new StringBuffer().append(buf).append("").append(mHigh).toString();
        buf = new StringBuffer().append(buf).append("").append(mLow).toString();
        buf = new StringBuffer().append(buf).append(":").toString();
        int sLow = s % 10;
        int sHigh = s / 10;
        buf = new StringBuffer().append(buf).append("").append(sHigh).toString();
        buf = new StringBuffer().append(buf).append("").append(sLow).toString();
        return buf;
    }
}
