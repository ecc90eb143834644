/*
 * Base class for the game: a constructor stores the MIDlet, creates a GameScreen for this instance
 * and makes it the current display, and subclasses supply the key, pointer, paint, visibility,
 * resize and timer callbacks. getWhileRunValue lazily loads a table of 16 big-endian ints from
 * /res/wrdat.res, skipping a 4-byte header, and caches it for the rest of the run; BitmapFont2
 * reads it by font size.
 */
package com.EvleRex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import net.rim.device.api.ui.UiApplication;

public abstract class GameApplication {

    private static int[] runValues = null;
    public static GameScreen canvas;

    /**
     * Any read failure zeroes all 16 entries, including ones already read, and the table is never
     * reloaded; an index outside 0 to 15 throws.
     */
    public static int getWhileRunValue(int index) {
        // Get value from wrdat.res
        if (runValues == null) {
            DataInputStream wrdatFile = null;
            runValues = new int[16];
            try {
                wrdatFile = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
                wrdatFile.skipBytes(4);
                byte[] data = new byte[4];
                for (int i = 0; i < runValues.length; i++) {
                    for (int j = 0; j < 4; j++) {
                        data[j] = wrdatFile.readByte();
                    }
                    // Bytes 00 00 01 02 give 258.
                    runValues[i] = ((data[0] & 0xFF) << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
                }
            } catch (Exception e) {
                for (int i = 0; i < runValues.length; i++) {
                    runValues[i] = 0;
                }
            } finally {
                if (wrdatFile != null) {
                    try {
                        wrdatFile.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return runValues[index];
    }
    static boolean initialized = false;
    public static MIDlet application;

    public GameApplication(MIDlet m) {
        application = m;
        canvas = new GameScreen(this);
        setCanvas(canvas);
    }

    public GameApplication(MIDlet m,int background,int fps) {
        application = m;
        canvas = new GameScreen(this);
        setCanvas(canvas);
    }

    /**
     * Uses the static application, so both constructors assign it before calling this.
     */
    private static void setCanvas(GameScreen gameScreen) {
        Display disp   = Display.getDisplay(application);
        disp.setCurrent(gameScreen);
    }

    public abstract void keyPressed(int x);

    public abstract void keyRepeated(int x);

    public abstract void keyReleased(int x);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public abstract void pointerDragged(int x, int y);

    public abstract void paint(Graphics g);

    public abstract void showNotify();

    public abstract void hideNotify();

    public abstract void sizeChanged(int width, int height);
    
    public abstract void onTimerTick();
    
    /**
     * Always returns false; the request is queued as a PlatformRequestTask on the UI application's
     * event thread only when a MIDlet has been stored.
     */
    public final boolean platformRequest(String url) {
            if (application != null) {
                    UiApplication.getUiApplication().invokeLater(new PlatformRequestTask(this, url));
            }
            return false;
    }
}
