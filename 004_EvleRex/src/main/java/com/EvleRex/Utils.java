/*
 * Static helpers shared across the game: a two-word pseudo-random generator with dice and
 * weighted-table rolls, a fixed-size int stack, clip save/restore, and drawing wrappers that
 * mostly shift coordinates by GameCanvas's screen position before passing them on. It also holds
 * integer math, number and time formatting, an image resizer, a gradient filler and a
 * point-in-polygon test. All state is static, so every caller shares one generator, one stack and
 * one saved clip per slot. Reset must run before the stack is used, because it allocates Stack and
 * seeds IRndA and IRndB.
 */
package com.EvleRex;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Utils
{
	static int Menu_Scroll;

	/**
	 * Generator state advanced by every IRnd call; Reset seeds both words.
	 */
	static int IRndA;
	static int IRndB;

	/**
	 * Single slot written by SaveClip and read by RestoreClip; a second save overwrites the first.
	 */
	static int s_clipx, s_clipy, s_clipw, s_cliph;
	/**
	 * A second, independent slot for PushClip/PopClip, so one clip can be kept here while the
	 * other slot holds another; the Xb/Yb fields hold width and height.
	 */
	static int SaveClipXa, SaveClipYa, SaveClipXb, SaveClipYb;

	/**
	 * Sp is both the count of values held and the next free index into Stack.
	 */
	static int[] Stack;
	static int Sp;

	/**
	 * Each table is ascending threshold/result pairs: DicePercent reads the first two, which roll
	 * 0..100, and DicePermille reads Tbl_Rand_Mille, which rolls 0..1000.
	 */
	public final static int[] Tbl_Rand_Cent =
	    { 10, 1, 20, 2, 30, 3, 40, 4, 50, 5, 100, 6 };
	public final static int[] Tbl_Rand_Cent_B =
	    { 20, 1, 40, 2, 60, 3, 80, 4, 100, 5 };
	public final static int[] Tbl_Rand_Mille =
	    { 166, 1, 332, 2, 498, 3, 664, 4, 830, 5, 996, 6, 998, 7, 999, 8, 1000, 9 };

	public static void Reset()
	{
		Menu_Scroll = 0;

		IRndA = 1234;
		IRndB = 5678;
		Random As = new Random();
		// For a non-negative abs result the seeds fall in 1234..2344 and 5678..9010, so each Reset
		// starts a different sequence.
		IRndA = Math.abs(As.nextInt()) % 1111 + 1234;
		IRndB = Math.abs(As.nextInt()) % 3333 + 5678;

		// Reset also drops any values left on the stack.
		Stack = new int[128];
		Sp = 0;
	}

	// Stack
	public static void StackReset()
	{
		Sp = 0;
	}

	public static int StackLen()
	{
		return Sp;
	}

	public static void StackPush(int Nb)
	{
		// Callers must keep at most 128 values pushed and pop only while StackLen is above 0;
		// otherwise the index leaves the array.
		Stack[Sp++] = Nb;
	}

	public static int StackPop()
	{
		return Stack[--Sp];
	}

	// Pseudo-random generator
	public static int IRnd()
	{
		// Mixes the words with add, shift and xor; int overflow wraps, so the returned value can
		// be negative.
		IRndA += IRndB;
		IRndA += (IRndB >> 2);
		IRndB ^= IRndA;
		IRndB += (IRndA >> 1);
		return IRndA;
	}

	public static int Dice(int MaxDice, int FaceNb)
	{
		int ret = 0;
		// Guards the remainder below, which would divide by zero.
		if (FaceNb == 0)
			return 0;

		// Each term is Java's remainder, which keeps IRnd's sign, so it lies in
		// -(FaceNb-1)..FaceNb-1; only the total is made positive.
		for (int i = 0; i < MaxDice; i++)
			ret += IRnd() % FaceNb;

		if (ret < 0)
			ret = -ret;

		return ret;
	}
	public static int DiceMinMax(int min, int max)
	{
		// The result lies in min..max; with min equal to max the remainder is by 1, so min is
		// always returned.
		int ret = IRnd() % (max - min + 1);
		if (ret < 0)
			ret = -ret;
		return ret + min;
	}

	public static void SetClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	public static void SetRelClip(Graphics g, int x, int y, int w, int h)
	{
		// Unlike SetClip, the rectangle is taken relative to the screen position, matching the
		// drawing helpers below.
		g.setClip(
		    GameCanvas.ScreenGetPosx() + x,
		    GameCanvas.ScreenGetPosy() + y,
		    w,
		    h);
	}

	public static void SaveClip(Graphics g)
	{
		s_clipx = g.getClipX();
		s_clipy = g.getClipY();
		s_clipw = g.getClipWidth();
		s_cliph = g.getClipHeight();
	}

	public static void RestoreClip(Graphics g)
	{
		g.setClip(s_clipx, s_clipy, s_clipw, s_cliph);
	}

	public static void PushClip(Graphics g)
	{
		SaveClipXa = g.getClipX();
		SaveClipYa = g.getClipY();
		SaveClipXb = g.getClipWidth();
		SaveClipYb = g.getClipHeight();
	}

	public static void PopClip(Graphics g)
	{
		g.setClip(SaveClipXa, SaveClipYa, SaveClipXb, SaveClipYb);
	}

	/**
	 * A null image reports size 1, never 0.
	 */
	public static int ImGetWidth(Image p_img)
	{
		if (p_img == null)
			return 1;
		return p_img.getWidth();
	}

	public static int ImGetHeight(Image p_img)
	{
		if (p_img == null)
			return 1;
		return p_img.getHeight();
	}

	public static void DrawImage(Graphics g, Image p_img, int x, int y)
	{
		if (p_img == null)
			return;
		GraphicsHelper.drawImageRegion(
		    g,
		    p_img,
		    0,
		    0,
		    p_img.getWidth(),
		    p_img.getHeight(),
		    0,
		    x + GameCanvas.ScreenGetPosx(),
		    y + GameCanvas.ScreenGetPosy(),
		    Graphics.TOP | Graphics.LEFT);
	}

	public static void DrawImage(Graphics g, Image p_img, int x, int y, int Anchor, int TRANS)
	{
		if (p_img == null)
			return;
		// Any exception from the draw is printed and swallowed, so a bad anchor or transform skips
		// this image only.
		try
		{
			GraphicsHelper.drawImageRegion(
			    g,
			    p_img,
			    0,
			    0,
			    p_img.getWidth(),
			    p_img.getHeight(),
			    TRANS,
			    x + GameCanvas.ScreenGetPosx(),
			    y + GameCanvas.ScreenGetPosy(),
			    Anchor);

		}
		catch (Exception e)
		{
			System.out.println("DrawImage: " + e.toString());
		}
	}

	public static void DrawCenterImage(Graphics g, Image p_img)
	{
		if (p_img == null)
			return;
		int x = GameCanvas.ScreenGetPosx();
		int y = GameCanvas.ScreenGetPosy();
		int w = GameCanvas.ScreenGetWidth();
		int h = GameCanvas.ScreenGetHeight();
		GraphicsHelper.drawImageRegion(
		    g,
		    p_img,
		    0,
		    0,
		    p_img.getWidth(),
		    p_img.getHeight(),
		    0,
		    x + (w >> 1),
		    y + (h >> 1),
		    Graphics.VCENTER | Graphics.HCENTER);
	}

	public static void DrawImageCenterX(Graphics g, Image p_img, int HeightPos)
	{
		if (p_img == null)
			return;

		int w = GameCanvas.ScreenGetWidth();
		int x = GameCanvas.ScreenGetPosx();
		GraphicsHelper.drawImageRegion(
		    g,
		    p_img,
		    0,
		    0,
		    p_img.getWidth(),
		    p_img.getHeight(),
		    0,
		    x + (w >> 1),
		    HeightPos + GameCanvas.ScreenGetPosy(),
		    Graphics.HCENTER | Graphics.TOP);

	}

	public static void DrawRegion(Graphics g, Image p_img, int Dx, int Dy, int WidthStart, int HeigtStart, int Width, int Height)
	{
		if (p_img == null)
			return;
		GraphicsHelper.drawImageRegion(
		    g,
		    p_img,
		    WidthStart,
		    HeigtStart,
		    Width,
		    Height,
		    0,
		    Dx + GameCanvas.ScreenGetPosx(),
		    Dy + GameCanvas.ScreenGetPosy(),
		    Graphics.TOP | Graphics.LEFT);
	}

	public static void DrawRegion(Graphics g, Image p_img, boolean flash, int Dx, int Dy, int WidthStart, int HeigtStart, int Width, int Height)
	{
		if (p_img == null)
			return;

		if (flash == false)
		{
			GraphicsHelper.drawImageRegion(
			    g,
			    p_img,
			    WidthStart,
			    HeigtStart,
			    Width,
			    Height,
			    0,
			    Dx + GameCanvas.ScreenGetPosx(),
			    Dy + GameCanvas.ScreenGetPosy(),
			    Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Drawn only when the low four bits of Flash are 0..6, that is for 7 out of each 16
			// consecutive Flash values, which makes the region blink as Flash changes.
			if ((GameCanvas.Flash & 15) < 7)
				GraphicsHelper.drawImageRegion(
				    g,
				    p_img,
				    WidthStart,
				    HeigtStart,
				    Width,
				    Height,
				    0,
				    Dx + GameCanvas.ScreenGetPosx(),
				    Dy + GameCanvas.ScreenGetPosy(),
				    Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void DrawRegion(Graphics g, Image p_img, int Dx, int Dy, int WidthStart, int HeigtStart, int Width, int Height, int transform)
	{
		if (p_img == null)
			return;

		GraphicsHelper.drawImageRegion(g, p_img, WidthStart, HeigtStart, Width, Height, transform, Dx + GameCanvas.ScreenGetPosx(), Dy + GameCanvas.ScreenGetPosy(), Graphics.TOP | Graphics.LEFT);
	}

	public static void DrawRegion(Graphics g, Image p_img, int Dx, int Dy, int WidthStart, int HeigtStart, int Width, int Height, int Anchor, int trans)
	{
		if (p_img == null)
			return;

		GraphicsHelper.drawImageRegion(g, p_img, WidthStart, HeigtStart, Width, Height, trans, Dx + GameCanvas.ScreenGetPosx(), Dy + GameCanvas.ScreenGetPosy(), Anchor);
	}

	// Color sets
	public static void SetColor(Graphics g, int Hex)
	{
		// Splits 0xRRGGBB into channels, e.g. 0xFF8000 gives 255, 128, 0; bits above 23 are
		// ignored.
		int Red = (Hex >> 16) & 0xff;
		int Grn = (Hex >> 8) & 0xff;
		int Blu = (Hex) & 0xff;

		GraphicsHelper.setColor(g, Red, Grn, Blu);
	}

	public static void SetColor(Graphics g, int Red, int Grn, int Blu)
	{
		GraphicsHelper.setColor(g, Red, Grn, Blu);
	}

	// -> draw Rectangle, filled Rectangle (color)
	public static void DrawRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h);
	}

	public static void DrawRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		SetColor(g, color);
		g.drawRect(x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h);
	}

	public static void FillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h);
	}

	public static void FillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		SetColor(g, color);
		g.fillRect(x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h);
	}

	public static void DrawRoundRect(Graphics g, int x, int y, int w, int h, int r)
	{
		GraphicsHelper.drawRoundRect(g, x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h, r, r);
	}

	public static void FillRoundRect(Graphics g, int x, int y, int w, int h, int r)
	{
		GraphicsHelper.fillRoundRect(g, x + GameCanvas.ScreenGetPosx(), y + GameCanvas.ScreenGetPosy(), w, h, r, r);
	}

	public static void DrawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(GameCanvas.ScreenGetPosx() + x1, GameCanvas.ScreenGetPosy() + y1, GameCanvas.ScreenGetPosx() + x2, GameCanvas.ScreenGetPosy() + y2);
	}

	public static int DicePercent(int[] p_Tbl)
	{
		int i;
		int r;
		int s;
		// Dice(1, 101) gives 0..100. With Tbl_Rand_Cent a roll of 35 fails 10, 20 and 30, passes
		// 40 and returns 4; any roll above 50 falls through to the last result, 6.
		r = Utils.Dice(1, 101);
		i = 0;
		// s is the pair count minus one, so the last threshold is never compared; its result is
		// the fallback.
		s = (p_Tbl.length >> 1) - 1;
		for (int j = 0; j < s; j++)
		{
			if (r <= p_Tbl[i])
				return p_Tbl[i + 1];
			i += 2;
		}
		return p_Tbl[i + 1];
	}

	public static int DicePermille(int[] p_Tbl)
	{
		int i;
		int r;
		int s;
		// With Tbl_Rand_Mille a roll of 997 passes 998 and returns 7, and only a roll of 1000
		// reaches the final result 9.
		r = Utils.Dice(1, 1001);

		i = 0;
		s = (p_Tbl.length >> 1) - 1;
		for (int j = 0; j < s; j++)
		{
			if (r <= p_Tbl[i])
				return p_Tbl[i + 1];
			i += 2;
		}
		return p_Tbl[i + 1];
	}

	public static void DrawCircle(Graphics g, int x, int y, int r, int c)
	{
		x = x + GameCanvas.ScreenGetPosx();
		y = y + GameCanvas.ScreenGetPosy();
		g.setColor(c);

		// Radii below 1 are raised to 1, so at least the four points around the centre are drawn.
		if (r < 1)
			r = 1;
		// Integer circle walk: x1 grows from 0 and y1 falls from r, with decision choosing the
		// step, and each point is mirrored into all four quadrants as a 1x1 fill.
		int decision = (1 - r) << 1;
		int y1 = r;
		int x1 = 0;
		while (y1 >= 0)
		{
			g.fillRect(x + x1, y + y1, 1, 1);
			g.fillRect(x + x1, y - y1, 1, 1);

			g.fillRect(x - x1, y + y1, 1, 1);
			g.fillRect(x - x1, y - y1, 1, 1);
			
			if (decision + y1 > 0 || x1 == decision)
				decision -= ((--y1)<<1);
			if (x1 > decision)
				decision += ((x1++ <<1) + 1);
		}
	}

	// Useful tools

	// Approximate length of the vector (dx, dy)
	public static int veclen(int dx, int dy)
	{
		int temp;

		if (dx < 0)
			dx = -dx;

		if (dy < 0)
			dy = -dy;

		if (dx < dy)
		{
			temp = dx;
			dx = dy;
			dy = temp;
		}

		// Approximates max + 3/8 min with shifts, less small corrections to max. For (3, 4): dx=4,
		// dy=3, temp=4, giving 4 - 0 - 0 + 1 + 0 = 5.
		temp = dy + (dy >> 1);

		return dx - (dx >> 5) - (dx >> 7) + (temp >> 2) + (temp >> 6);
	}

	public final static int FastDist(int dx, int dy)
	{
		if (dx < 0)
			dx = -dx;
		if (dy < 0)
			dy = -dy;
		// Returns dx + dy minus 5/8 of the smaller, in shifts; for (3, 4) this is 7 - 1 - 0 = 6,
		// so it is rougher than veclen.
		return dx + dy - (dx > dy ? dy >> 1 : dx >> 1) - (dx > dy ? dy >> 3 : dx >> 3);
	}

	public final static int Max(int i, int j)
	{
		return i < j ? j : i;
	}

	public final static int Min(int i, int j)
	{
		return i > j ? j : i;
	}

	public static int Abs(int i)
	{
		if (i < 0)
			return -i;
		return i;
	}

	public static String GetStringDigit(int val, int num)
	{
		String c = "";
		num -= 1;
		int pow = 1;
		while (num-- > 0)
			pow *= 10;
		num = 0;
		while (pow > 0)
		{
			c = c + ((int) (val / pow));
			val %= pow;
			pow /= 10;
		}
		return c;
	}

	public static String GetStringDigit(int val, boolean space)
	{
		// Without space the width is 6, so 42 gives "000042"; with space the width equals the
		// digit count, so no padding appears for values below 100000.
		int num = 6;
		if (space)
		{
			if (val < 10)
				num = 1;
			else
			{
				if (val < 100)
					num = 2;
				else
				{
					if (val < 1000)
						num = 3;
					else
					{
						if (val < 10000)
							num = 4;
						else
						{
							if (val < 100000)
								num = 5;
						}
					}
				}
			}
		}

		String c = "";
		num -= 1;
		int pow = 1;
		while (num-- > 0)
			pow *= 10;
		num = 0;
		while (pow > 0)
		{
			c = c + ((int) (val / pow));
			val %= pow;
			pow /= 10;
		}
		return c;
	}

	public static char[] ConcatCharBuffer(char[] b, char[] c)
	{
		// Copies the parts in argument order into one new array whose length is the sum of theirs.
		char[] a = new char[b.length + c.length];
		System.arraycopy(b, 0, a, 0, b.length);
		System.arraycopy(c, 0, a, b.length, c.length);
		return a;
	}

	public static char[] ConcatCharBuffer(char[] b, char[] c, char[] d)
	{
		char[] a = new char[b.length + c.length + d.length];
		System.arraycopy(b, 0, a, 0, b.length);
		System.arraycopy(c, 0, a, b.length, c.length);
		System.arraycopy(d, 0, a, b.length + c.length, d.length);
		return a;
	}

	public static char[] ConcatCharBuffer(char[] b, char[] c, char[] d, char[] e)
	{
		char[] a = new char[b.length + c.length + d.length + e.length];
		System.arraycopy(b, 0, a, 0, b.length);
		System.arraycopy(c, 0, a, b.length, c.length);
		System.arraycopy(d, 0, a, b.length + c.length, d.length);
		System.arraycopy(e, 0, a, b.length + c.length + d.length, e.length);
		return a;
	}

	public static String TickToHMS(int lTick)
	{
		// The tick count is divided by 14 and the result split into hours, minutes within the hour
		// and seconds, each padded to two digits; e.g. 50400 ticks give 3600 and "01:00:00".
		int Tik = lTick / 14;
		int h = Tik / 3600;
		int m = Tik / 60 - 60 * h;
		int s = Tik % 60;
		String textHeight;
		String textMin;
		String textSec;
		if (h < 10)
			textHeight = new String("0" + h);
		else
			textHeight = new String("" + h);
		if (m < 10)
			textMin = new String("0" + m);
		else
			textMin = new String("" + m);
		if (s < 10)
			textSec = new String("0" + s);
		else
			textSec = new String("" + s);
		String text = textHeight + ":" + textMin + ":" + textSec;
		return text;
	}

	public static void debug(String str)
	{
	}

	public static Image LoadImage(int idx, int sub)
	{
		return ResourceLoader.loadImageBank(idx, sub);
	}

	public final static int SINES[] =
	    { 0, 44, 88, 128, 165, 196, 222, 241, 252, 256 };

	// Sine scaled by 256, angle in steps of 10 degrees
	public static int sine(int b1)
	{
		// Angles from -36 up are folded into 0..35; the four quarter-turns reuse the ten-entry
		// table by mirroring (18 - b1) and negating. E.g. sine(12) returns SINES[6], 222, and
		// sine(-3) becomes 33, giving -SINES[3], -128.
		if (b1 < 0)
			b1 += 36;
		b1 = b1 % 36;

		if (b1 <= 9)
			return SINES[b1];
		else if (b1 <= 18)
			return SINES[18 - b1];
		else if (b1 <= 27)
			return -SINES[b1 - 18];
		else
			return -SINES[36 - b1];
	}

	public static int cosine(int a)
	{
		// Nine steps are a quarter turn, so cosine is sine shifted by 90 degrees.
		return sine(a + 9);
	}

	/**
	 * Obtient l'heure system.
	 * @return l'heure en minutes depuis minuit
	 */
	public static long GetTime()
	{
		// Uses a fixed time zone, not the device's, so the result is the same wherever the device
		// is set; 13:45 gives 825.
		Calendar cCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Amsterdam"));
		return cCalendar.get(Calendar.HOUR_OF_DAY) * 60 + cCalendar.get(Calendar.MINUTE);
	}

	// Sorts DataZ in descending order, moving DataI along with it
	public static void quicksort(int min, int max)
	{
		// Works on the static DataZ/DataI pair with inclusive bounds; callers fill both arrays and
		// call quicksort(0, count - 1) with count at least 1. Uses a middle pivot and swaps both
		// arrays together so indices stay paired.
		int l = min, h = max;
		int p = DataZ[(min + max) >> 1];

		do
		{
			while (DataZ[l] > p)
				l++;
			while (DataZ[h] < p)
				h--;

			if (l <= h)
			{
				int x = DataZ[l];
				DataZ[l] = DataZ[h];
				DataZ[h] = x;
				x = DataI[l];
				DataI[l] = DataI[h];
				DataI[h] = x;
				l++;
				h--;
			}
		}
		while (l <= h);

		if (min < h)
			quicksort(min, h);
		if (l < max)
			quicksort(l, max);
	}

	/**
	 * Shared four-slot buffers for quicksort: DataZ holds sort keys and DataI the values that
	 * travel with them.
	 */
	static int[] DataZ = new int[4];
	static int[] DataI = new int[4];

	/**
	 * Redimensionne une image
	 * @param pImage l'image à retailler
	 * @param pWidth la largeur voulue
	 * @param pHeight la hauteur voulue
	 * @return l'image retaillée
	 */
	public static final Image resizeGouraud(Image pImage, int pWidth, int pHeight)
	{
		final int	lSrcHeight = pImage.getHeight();
		final int	lSrcWidth = pImage.getWidth();

		final int[]	lSrcRGBs = new int[lSrcWidth * lSrcHeight];
		final int[]	lDestRGBs = new int[pWidth * pHeight];
		final int[]	lSum = new int[4];

		pImage.getRGB(lSrcRGBs, 0, lSrcWidth, 0, 0, lSrcWidth, lSrcHeight);

		for (int j = 0; j < pHeight; j++)
		{
			// Source spans are in 8.8 fixed point: for destination row j the span runs from
			// lSrcYLimit1 to lSrcYLimit2 in 1/256 pixel units, and the same is done per column
			// below.
			final int	lSrcYLimit1 = (( j	  * lSrcHeight) << 8) / pHeight;
			final int	lSrcYLimit2 = (((j + 1) * lSrcHeight) << 8) / pHeight - 1;

			final int	lHeight = lSrcYLimit2 - lSrcYLimit1;
			final int	lSrcY1	= lSrcYLimit1 >> 8;
			final int	lSrcY2	= (lSrcYLimit2 >> 8) + 1;

			for (int i = 0; i < pWidth; i++)
			{
				final int	lSrcXLimit1 = (( i	  * lSrcWidth) << 8) / pWidth;
				final int	lSrcXLimit2 = (((i + 1) * lSrcWidth) << 8) / pWidth - 1;

				final int	lWidth = lSrcXLimit2 - lSrcXLimit1;
				final int	lSrcX1 = lSrcXLimit1 >> 8;
				final int	lSrcX2 = (lSrcXLimit2 >> 8) + 1;

				lSum[0] = lSum[1] = lSum[2] = lSum[3] = 0;

				for (int y1 = lSrcY1; y1 < lSrcY2; y1++)
				{
					int factorY = 256;

					// Edge pixels are weighted by the part of them the span covers. Shrinking
					// width 4 to 2, column 0 spans 0..511, so source pixel 0 weighs 256, pixel 1
					// weighs 255 and lWidth is 511.
					if (y1 == lSrcY1)
						factorY -= lSrcYLimit1 & 0xFF;
					if (y1 == lSrcY2 - 1)
						factorY -= 256 - (lSrcYLimit2 & 0xFF);

					for (int x1 = lSrcX1; x1 < lSrcX2; x1++)
					{
						int factorX = 256;
						if (x1 == lSrcX1)
							factorX -= lSrcXLimit1 & 0xFF;
						if (x1 == lSrcX2 - 1)
							factorX -= 256 - (lSrcXLimit2 & 0xFF);

						final int	lRGB = lSrcRGBs[x1 + y1 * lSrcWidth];

						for (int k = 0; k < 4; k++)
						{
							// k = 0..3 takes blue, green, red and alpha from the ARGB pixel, each
							// weighted by factorX * factorY.
							lSum[k] += ((lRGB >> (k * 8)) & 0xFF) * factorX * factorY;
						}
					}
				}

				for (int k = 0; k < 4; k++)
				{
					// Dividing by the span area turns the weighted sums back into 0..255 channel
					// values.
					lSum[k] /= lWidth * lHeight;
				}

				int	lARGB = (lSum[3] << 24) + (lSum[2] << 16) + (lSum[1] << 8) + (lSum[0]);
			
				lDestRGBs[i + j * pWidth] = lARGB;
			}
		}

		// The alpha flag keeps the averaged transparency in the new image.
		return Image.createRGBImage(lDestRGBs, pWidth, pHeight, true);
	}
	
	public static void drawGradient(Graphics g, int x, int y, int w, int h, boolean flipSense, boolean flipGradient, int a, int b)
	{
		// Coordinates are used as given, without the screen offset the other helpers add.
		int		lX = x;
		int		lY = y;
		int		lW = w;
		int		lH = h;		
		int		lLength = (flipSense) ? h : w;

		// Each pass fills from step i to the far edge, so later, smaller rectangles overwrite
		// earlier ones and step i ends up with the colour computed for i.
		for (int i = 0; i < lLength; i++)
		{
			if (flipSense)	
				{ lY = y + (i); lH = h - i; }
			else
				{ lX = x + (i); lW = w - i; }


			int lR  = (flipGradient) ? (lLength - i - 1) : i;
			// Each channel is a + (b - a) * lR / lLength, done in place in its byte. With a = 0, b
			// = 0xFF0000 and w = 4, red steps 0, 63, 127, 191, so b itself is never reached.
			int lR1 = ((a & 0xFF0000) + (((b & 0xFF0000) - (a & 0xFF0000) >> 16) * lR / lLength << 16));
			int lR2 = ((a &   0xFF00) + (((b &   0xFF00) - (a &   0xFF00) >>  8) * lR / lLength <<  8));
			int lR3 = ((a &     0xFF) + (((b &     0xFF) - (a &     0xFF)      ) * lR / lLength));

			g.setColor(lR1 + lR2 + lR3);

			g.fillRect(lX, lY, lW, lH);
		}
	}

	/**
	 *  Test si un point est a l'interieur d'un polygone defini par n points
	 */
	public static boolean inpoly(int points[][], final int n, final int px, final int py)
	{
		// points[i][0] is x and points[i][1] is y; fewer than three points never enclose anything.
		if (n < 3)
			return false;
		boolean inside = false;
			
		// Starting from the last vertex makes the first edge the one closing the polygon.
		int xold = points [n - 1] [0];
		int yold = points [n - 1] [1];

		for (int i  = 0; i < n; i++)
		{
			int	x1, x2, y1, y2;
			final int	xnew = points [i] [0];
			final int	ynew = points [i] [1];
		
			if (xnew > xold)
			{
				x1 = xold; x2 = xnew; y1 = yold; y2 = ynew;
			}
			else
			{
				x1 = xnew; x2 = xold; y1 = ynew; y2 = yold;
			}
		
			// Even-odd crossing test: an edge counts when px lies in its half-open x range, so
			// vertical edges never count, and when py is less than the edge's y at px. Long
			// products keep large coordinates from overflowing.
			if ((xnew < px) == (px <= xold))
				if (((long) py - y1) * (x2 - x1) < ((long) y2 - y1) * (px - x1))
					inside = !inside;
		
			xold = xnew; yold = ynew;
		}

		return inside;
	}


    //--------------------------------------------------------------
	// Generate a time string from seconds
    //--------------------------------------------------------------
    public static String TimeToString(int time)
    {
        String str = new String("");

        int hour=0,min=0,sec=0,mix=0,mixx=0;
        int temp;
        
        // Splits seconds into hours, minutes and seconds and writes each as two digits; e.g. 3725
        // gives "01:02:05", and hours of 100 or more print all their digits.
        hour = time/3600;
        temp = time%3600;
        min =temp/60;
        sec = temp%60;
        
        //hour
        int _hour = hour%10;
        hour = hour/10;				
        str = str + "" + hour;
        str = str + "" + _hour;
        str = str + ":";

        //min
        int _min = min%10;
        min = min/10;				
        str = str + "" + min;
        str = str + "" + _min;
        str = str + ":";
        
        //sec
        int _sec = sec%10;
        sec = sec/10;				
        str = str + "" + sec;
        str = str + "" + _sec;
        
        return str;
    }
}
