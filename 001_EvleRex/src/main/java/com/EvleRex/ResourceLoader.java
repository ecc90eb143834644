/*
 * Reads numbered entries from pack files /res/data.res, /res/data1.res and so on, either straight
 * from the jar or from byte copies cached per pack after enableCache. The private constructor
 * leaves its stream at an entry's length-prefixed data, which loadImage and loadBytesAt then read
 * and close.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static int loadMode = 1;
   private DataInputStream stream = null;
   private static byte[][] cache = null;
   private static boolean cacheReady = false;

   // Opens the pack file (or its cached copy) and positions the stream at entry "index".
   private ResourceLoader(int index, int packIndex) {
      try {
         // The cached copy starts after the 35-byte header (a 4-byte size, 1 byte, then 30 bytes),
         // the same point the uncached path reaches with readInt and skipBytes(31).
         if (loadMode == 0 && cache != null && cache[packIndex] == null) {
            DataInputStream tmp = new DataInputStream(openResource("/res/data" + (packIndex != 0 ? packIndex + "" : "") + ".res"));
            int size = tmp.readInt();
            cache[packIndex] = new byte[size];
            tmp.readByte();
            tmp.skipBytes(30);
            tmp.readFully(cache[packIndex]);
            tmp.close();
         }

         String resPath;
         if (loadMode == 0) {
            if (this.stream != null) {
               this.stream.close();
            }

            this.stream = new DataInputStream(new ByteArrayInputStream(cache[packIndex]));
         } else if (loadMode == 1) {
            if (this.stream != null) {
               this.stream.close();
            }

            resPath = "/res/data" + (packIndex != 0 ? packIndex + "" : "") + ".res";
            this.stream = new DataInputStream(openResource(resPath));
            this.stream.readInt();
            this.stream.skipBytes(31);
         }

         int entry;
         // After the header come the first entry number and then a 4-byte absolute offset per
         // entry. The skip subtracts what has been read so far, 35 + (entry + 2) * 4; e.g. first
         // number 10, index 12 and offset 500 skip 8 bytes and then 449 bytes, landing at 500.
         if ((entry = index - this.stream.readInt()) >= 0) {
            this.stream.skipBytes(entry << 2);
            int skip = this.stream.readInt() - (entry + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20;
            this.stream.skipBytes(skip);
         }
      } catch (Exception e) {
         ;
      }
   }

   public static void enableCache(int flag) {
      loadMode = 0;
      if (!cacheReady) {
         // There are fifty slots, so a cached packIndex must be below 50. cacheReady keeps
         // existing copies on later calls.
         cache = new byte[50][];

         for (int i = 0; i < 50; i++) {
            cache[i] = null;
         }

         cacheReady = true;
      }
   }

   public static Image loadImage(int index, int packIndex) {
      try {
         ResourceLoader loader = new ResourceLoader(index, packIndex);
         byte[] imgData = new byte[loader.stream.readInt()];
         loader.stream.readFully(imgData);
         loader.stream.close();
         return Image.createImage(imgData, 0, imgData.length);
      } catch (Exception e) {
         // Any failure, including a missing resource, gives null.
         return null;
      }
   }

   public static InputStream openResource(String path) {
      return new Object().getClass().getResourceAsStream(path);
   }

   public static byte[] loadBytes(int index) {
      return loadBytesAt(index, 0);
   }

   public static byte[] loadBytesAt(int index, int packIndex) {
      try {
         ResourceLoader loader = new ResourceLoader(index, packIndex);
         byte[] data = new byte[loader.stream.readInt()];
         loader.stream.readFully(data);
         loader.stream.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
