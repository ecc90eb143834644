/*
 * Persists preferences and progress in the record store through RmsStorage. saveSettings and
 * loadSettings write and read one record, RMSREFLEXION, field by field in the same order, so any
 * change to one must be mirrored in the other. saveSlot and loadSlot keep a raw byte record per
 * game slot, under the names in slotKeys.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveManager {
   /**
    * Indexed by slot 0..2; other values throw inside the try blocks and are caught.
    */
   private static String[] slotKeys = new String[]{"GAME_SUDO", "GAME_DMIN", "GAME_MAJ"};

   public static void saveSettings() {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);

      try {
         ds.writeUTF(MainScreen.languageCode);
         ds.writeBoolean(MainScreen.soundEnabled);
         ds.writeBoolean(MainScreen.vibrateEnabled);

         // Each slot stores an unlock flag and seven ints (level, three best scores, three state
         // values), 29 bytes in all.
         for (int i = 0; i < 3; i++) {
            ds.writeBoolean(MainScreen.slotUnlocked[i]);
            ds.writeInt(MainScreen.slotLevel[i]);
            ds.writeInt(MainScreen.bestScores[i][0]);
            ds.writeInt(MainScreen.bestScores[i][1]);
            ds.writeInt(MainScreen.bestScores[i][2]);
            ds.writeInt(MainScreen.slotState[i][0]);
            ds.writeInt(MainScreen.slotState[i][1]);
            ds.writeInt(MainScreen.slotState[i][2]);
         }

         // The three placedFlags rows are interleaved by column as 60 triples of ints, 720 bytes.
         for (int i = 0; i < 60; i++) {
            ds.writeInt(MainScreen.placedFlags[0][i]);
            ds.writeInt(MainScreen.placedFlags[1][i]);
            ds.writeInt(MainScreen.placedFlags[2][i]);
         }

         ds.flush();
         // The record is created on the first save, sized to this first payload: the language
         // string (2 + its encoded length), 2 flag bytes, then 87 and 720 bytes.
         if (!RmsStorage.exists("RMSREFLEXION")) {
            RmsStorage.createRecord("RMSREFLEXION", bs.size());
         }

         RmsStorage.writeRecord("RMSREFLEXION", bs.toByteArray());
         bs.close();
         ds.close();
      } catch (Exception e) {
         String message = "SavePref\n" + e.toString();
      }
   }

   public static boolean loadSettings() {
      try {
         // A missing record or a read error returns false. Values read before a failure stay in
         // MainScreen.
         byte[] rec = RmsStorage.readRecord("RMSREFLEXION");
         if (rec != null) {
            ByteArrayInputStream bs = new ByteArrayInputStream(rec);
            DataInputStream ds = new DataInputStream(bs);

            try {
               MainScreen.languageCode = ds.readUTF();
               MainScreen.soundEnabled = ds.readBoolean();
               MainScreen.vibrateEnabled = ds.readBoolean();

               for (int i = 0; i < 3; i++) {
                  MainScreen.slotUnlocked[i] = ds.readBoolean();
                  MainScreen.slotLevel[i] = ds.readInt();
                  MainScreen.bestScores[i][0] = ds.readInt();
                  MainScreen.bestScores[i][1] = ds.readInt();
                  MainScreen.bestScores[i][2] = ds.readInt();
                  MainScreen.slotState[i][0] = ds.readInt();
                  MainScreen.slotState[i][1] = ds.readInt();
                  MainScreen.slotState[i][2] = ds.readInt();
               }

               for (int i = 0; i < 60; i++) {
                  MainScreen.placedFlags[0][i] = ds.readInt();
                  MainScreen.placedFlags[1][i] = ds.readInt();
                  MainScreen.placedFlags[2][i] = ds.readInt();
               }
            } catch (Exception e) {
               return false;
            }

            bs.close();
            ds.close();
            return true;
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

   public static void saveSlot(ByteArrayOutputStream stream, int slot) {
      try {
         if (!RmsStorage.exists(slotKeys[slot])) {
            // The record is created sized to the first stream written, and the stream is closed
            // after writing.
            RmsStorage.createRecord(slotKeys[slot], stream.size());
         }

         RmsStorage.writeRecord(slotKeys[slot], stream.toByteArray());
         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   static byte[] loadSlot(int slot) {
      try {
         byte[] rec = RmsStorage.readRecord(slotKeys[slot]);
         return rec;
      } catch (Exception e) {
         return null;
      }
   }
}
