/*
 * Wraps one image as a set of numbered frames that draw blits through Utils.DrawRegion. The two
 * constructors choose the layout: a uniform grid of nbx by nby cells, or a resource bank holding a
 * frame table followed by encoded image bytes. A null off table selects the grid path in draw.
 * Anchor and transform persist for the four-argument draw, while the other overload takes them per
 * call. Constructor failures are swallowed, so any fields not yet reached keep their defaults.
 */
package com.EvleRex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Images
{
	private Image	image	= null;
	private int		width	, height, modx;
	private int		anchor;
	private int		transform;
	private int		max;
	private byte[]	off;
	private final int	_OFFX = 0;
	private final int	_OFFY = 1;
	private final int	_WIDTH = 2;
	private final int	_HEIGHT = 3;
	
	/**
	 * Cell size is the image size divided by the cell count, and modx is the column count.
	 * Example: a 128-wide image with nbx 4 gives width 32 and modx 4.
	 */
	Images(int idmin, int idmax, int nbx, int nby)
	{
		try
		{
			image = Utils.LoadImage(idmin, idmax);
			width = Utils.ImGetWidth(image) / nbx;
			height = Utils.ImGetHeight(image) / nby;
			modx = Utils.ImGetWidth(image) / width;
			max = nbx * nby;
			anchor = Graphics.TOP | Graphics.LEFT;
			transform = Sprite.TRANS_NONE;
			off = null;
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Bank layout: a two-byte big-endian frame count, then 8 bytes per frame (x, y, width, height,
	 * each 16-bit big-endian), then a two-byte image length and the image bytes. Width and height
	 * stay 0 here, so getwidth() and getheight() are meaningful only for grids.
	 */
	Images(int idmin, int idmax)
	{
		try
		{
			byte[] data = ResourceLoader.getBytesBank(idmin, idmax);
			int a, b, off_CONT;
			a = ((int) data[0]) & 0xFF;
			b = ((int) data[1]) & 0xFF;
			off_CONT = 2;
			max = a * 256 + b;
			off = new byte[max * 8];
			System.arraycopy(data, off_CONT, off, 0, max * 8);
			off_CONT += (max * 8);
			a = ((int) data[off_CONT++]) & 0xFF;
			b = ((int) data[off_CONT++]) & 0xFF;
			int len_img = a * 256 + b;
			image = Image.createImage(data, off_CONT, len_img);
			anchor = Graphics.TOP | Graphics.LEFT;
			transform = Sprite.TRANS_NONE;
		}
		catch (Exception e)
		{}
	}
	
	public int getwidth()
	{
		return width;
	}
	
	public int getheight()
	{
		return height;
	}

	/**
	 * Returns the last valid frame index, for example 11 for a 4 by 3 grid.
	 */
	public int getmax()
	{
		return max - 1;
	}
	/**
	 * Reads the frame's width field at byte offset index*8+4. The high byte passes through a short
	 * cast, so 0xFF,0xFE decodes to -256+254 = -2. A null table or an out-of-range index throws,
	 * and 1 is returned.
	 */
	public int getwidth(int index)
	{
		try
		{
			int i = (index << 3) + (_WIDTH << 1);
			return ((short) ((((int) off[i]) & 0xFF) * 256)) + (((int) off[i + 1]) & 0xFF);
		}
		catch (Exception e)
		{
			return 1;
		}
	}
	public int getheight(int index)
	{
		try
		{
			int i = (index << 3) + (_HEIGHT << 1);
			return ((short) ((((int) off[i]) & 0xFF) * 256)) + (((int) off[i + 1]) & 0xFF);
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	public void setanchor(int _anchor)
	{
		anchor = _anchor;
	}

	public void settransform(int _transform)
	{
		transform = _transform;
	}

	public int getanchor()
	{
		return anchor;
	}

	public int gettransform()
	{
		return transform;
	}

	public void draw(Graphics g, int num, int x, int y)
	{
		try
		{
			if (off != null)
			{
				// Each frame record is 8 bytes, so frame num starts at num*8 in the table.
				int offset = num << 3;
				int __OFFX = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFY = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFWIDTH = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFHEIGHT = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset]) & 0xff);
				Utils.DrawRegion(g, image, x, y, __OFFX, __OFFY, __OFFWIDTH, __OFFHEIGHT, anchor, transform);
			}
			else
			{
				// Grid frames run left to right, then top to bottom. Example: modx 4, num 6 gives
				// column 2, row 1, so the source is (2*width, height).
				int offx = num % modx;
				offx *= width;
				int offy = num / modx;
				offy *= height;
				Utils.DrawRegion(g, image, x, y, offx, offy, width, height, anchor, transform);
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Same lookup as the other draw, but the stored anchor and transform are ignored in favour of
	 * the arguments.
	 */
	public void draw(Graphics g, int num, int x, int y, int tanchor, int ttransform)
	{
		try
		{
			if (off != null)
			{
				int offset = num << 3;
				int __OFFX = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFY = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFWIDTH = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset++]) & 0xff);
				int __OFFHEIGHT = ((short) (((int) (off[offset++]) & 0xff) * 256)) + (((int) off[offset]) & 0xff);
				Utils.DrawRegion(g, image, x, y, __OFFX, __OFFY, __OFFWIDTH, __OFFHEIGHT, tanchor, ttransform);
			}
			else
			{
				int offx = num % modx;
				offx *= width;
				int offy = num / modx;
				offy *= height;
				Utils.DrawRegion(g, image, x, y, offx, offy, width, height, tanchor, ttransform);
			}
		}
		catch (Exception e)
		{}
	}
	
}
