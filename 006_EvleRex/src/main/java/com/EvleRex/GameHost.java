/*
 * Abstract base for the game: subclasses supply the lifecycle, update, paint and input hooks. The
 * constructor builds the GameScreen, stores it and the MIDlet in static fields and makes the
 * screen current. The class also lazily caches sixteen ints read from a resource file.
 */
package com.EvleRex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameHost
{
	// Lazily reads 16 big-endian ints from the data file; all zero on failure
	public static int getResourceInt(int index) {
		// The table is created before reading, so after a failure the zeros stay cached and the
		// file is not read again. index must be 0..15.
		if (resourceTable == null) {
			DataInputStream dis = null;
			resourceTable = new int[16];
			try {
				dis = new DataInputStream(ResourceLoader.openStream("/res/wrdat.res"));				
				// Skips a 4-byte header. Each int is then assembled big-endian, the same way
				// readInt would.
				dis.skipBytes(4);
				byte[] tmp = new byte[4];
				for (int i = 0; i < resourceTable.length; ++i) {
					for (int j = 0; j < 4; ++j) {
						tmp[j] = dis.readByte();
					}
					resourceTable[i] = ((tmp[0] & 0xFF) << 24) + ((tmp[1] & 0xFF) << 16) + ((tmp[2] & 0xFF) << 8) + (tmp[3] & 0xFF);
				}
			} catch (Exception ex) {
				for (int i = 0; i < resourceTable.length; ++i) {
					resourceTable[i] = 0;
				}
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception ex) { }
				}
			}
		}
		return resourceTable[index];
	}
	
	private static int[] resourceTable = null;
	private static MIDlet midlet;
	

	
	public static GameScreen canvas;
	
	public GameHost(MIDlet midlet) {		
		this.midlet = midlet;
		canvas = new GameScreen(this);
		Display.getDisplay(this.midlet).setCurrent(canvas);
	}

	public abstract void init();
	
	public abstract void start();
	
	public abstract void update();
	
	public abstract void paint(Graphics g);
	
	public abstract void stop();
	
	public abstract void destroy();
    
	public abstract void onKeyPress(int keyCode);
	
	public abstract void onPointerPressed(int x, int y);
	
	public abstract void onPointerReleased(int x, int y);
}
