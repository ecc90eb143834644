/*
 * Base for the game logic: the constructor creates the GameScreen canvas and makes it current, and
 * the canvas forwards key, visibility, resize and paint events to the abstract handlers.
 * tableValue supplies small integer settings from a resource file that is read once, on first use.
 */
package com.EvleRex;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase {
   public static GameScreen canvas;
   private static MIDlet midlet;
   private static int[] tableData = null;

   // Lazily loads 16 big-endian ints from /res/wrdat.res; all zero if reading fails.
   public static int tableValue(int index) {
      if (tableData == null) {
         DataInputStream in = null;
         // The array is assigned before reading, so a failed load is not retried and later calls
         // keep returning zeros. index must be 0..15.
         tableData = new int[16];

         try {
            in = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
            in.skipBytes(4);
            byte[] buf = new byte[4];

            for (int i = 0; i < tableData.length; i++) {
               for (int j = 0; j < 4; j++) {
                  buf[j] = in.readByte();
               }

               // The four bytes combine big-endian, e.g. 00 00 01 40 gives 320.
               tableData[i] = ((buf[0] & 255) << 24) + ((buf[1] & 255) << 16) + ((buf[2] & 255) << 8) + (buf[3] & 255);
            }
         } catch (Exception e) {
            for (int i = 0; i < tableData.length; i++) {
               tableData[i] = 0;
            }
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (Exception e) {
               }
            }
         }
      }

      return tableData[index];
   }

   public GameBase(MIDlet midlet) {
      GameBase.midlet = midlet;
      canvas = new GameScreen(this);
      Display.getDisplay(GameBase.midlet).setCurrent(canvas);
   }

   public abstract void handleKeyPress(int keyCode);

   public abstract void handleKeyRelease();

   public abstract void onShow();

   public abstract void onHide();

   public abstract void onResize();

   public abstract void render(Graphics g);
}
