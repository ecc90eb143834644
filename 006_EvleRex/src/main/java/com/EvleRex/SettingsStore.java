/*
 * Persists settings and progress held in GameCanvas2's static fields as one binary record, and
 * reads it back field by field in the same order. save writes the language code as UTF, two
 * booleans, then for each of three modes a flag, a difficulty, three best scores and three
 * progress values, then 60 rows of three solved-puzzle ints. saveSlot and readSlot store and fetch
 * raw byte records under three fixed slot names. All storage goes through RecordStorage.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SettingsStore {
   private static String[] slotNames = new String[]{"GAME_SUDO", "GAME_DMIN", "GAME_MAJ"};

   public static void save() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         out.writeUTF(GameCanvas2.languageCode);
         out.writeBoolean(GameCanvas2.musicOn);
         out.writeBoolean(GameCanvas2.vibrationOn);

         int index;
         // Each mode costs 1 + 7 × 4 = 29 bytes, so 87 bytes for the three modes.
         for(index = 0; index < 3; ++index) {
            out.writeBoolean(GameCanvas2.modeUnlocked[index]);
            out.writeInt(GameCanvas2.modeDifficulty[index]);
            out.writeInt(GameCanvas2.bestScores[index][0]);
            out.writeInt(GameCanvas2.bestScores[index][1]);
            out.writeInt(GameCanvas2.bestScores[index][2]);
            out.writeInt(GameCanvas2.modeProgress[index][0]);
            out.writeInt(GameCanvas2.modeProgress[index][1]);
            out.writeInt(GameCanvas2.modeProgress[index][2]);
         }

         // Values are interleaved by row: entry i of each of the three arrays before entry i + 1.
         // The 60 rows add 60 × 3 × 4 = 720 bytes, so the record is 2 + 807 bytes plus the
         // language code's UTF bytes.
         for(index = 0; index < 60; ++index) {
            out.writeInt(GameCanvas2.solvedPuzzles[0][index]);
            out.writeInt(GameCanvas2.solvedPuzzles[1][index]);
            out.writeInt(GameCanvas2.solvedPuzzles[2][index]);
         }

         out.flush();
         // The record is created only when absent, sized from the first buffer written.
         if (!RecordStorage.exists("RMSREFLEXION")) {
            RecordStorage.createRecord("RMSREFLEXION", buffer.size());
         }

         RecordStorage.writeRecord("RMSREFLEXION", buffer.toByteArray());
         buffer.close();
         out.close();
      } catch (Exception e) {
         (new StringBuffer()).append("SavePref\n").append(e.toString()).toString();
      }

   }

   /**
    * Returns false when the record is missing or any read fails, and true otherwise.
    */
   public static boolean load() {
      try {
         byte[] data;
         if ((data = RecordStorage.readRecord("RMSREFLEXION")) == null) {
            boolean found = false;
            return found;
         } else {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);

            // A read failure midway leaves the fields read so far overwritten with stored values,
            // while the rest keep their old ones.
            try {
               GameCanvas2.languageCode = in.readUTF();
               GameCanvas2.musicOn = in.readBoolean();
               GameCanvas2.vibrationOn = in.readBoolean();

               int index;
               // Reads must mirror the order in save exactly, or every later value is misread.
               for(index = 0; index < 3; ++index) {
                  GameCanvas2.modeUnlocked[index] = in.readBoolean();
                  GameCanvas2.modeDifficulty[index] = in.readInt();
                  GameCanvas2.bestScores[index][0] = in.readInt();
                  GameCanvas2.bestScores[index][1] = in.readInt();
                  GameCanvas2.bestScores[index][2] = in.readInt();
                  GameCanvas2.modeProgress[index][0] = in.readInt();
                  GameCanvas2.modeProgress[index][1] = in.readInt();
                  GameCanvas2.modeProgress[index][2] = in.readInt();
               }

               for(index = 0; index < 60; ++index) {
                  GameCanvas2.solvedPuzzles[0][index] = in.readInt();
                  GameCanvas2.solvedPuzzles[1][index] = in.readInt();
                  GameCanvas2.solvedPuzzles[2][index] = in.readInt();
               }
            } catch (Exception e) {
               return false;
            }

            buffer.close();
            in.close();
         }
      } catch (Exception e) {
         return false;
      }

      return true;
   }

   /**
    * The slot is an index into slotNames, so it must be 0 to 2; any failure, an out-of-range slot
    * included, is silently ignored.
    */
   public static void saveSlot(ByteArrayOutputStream buffer, int slot) {
      try {
         if (!RecordStorage.exists(slotNames[slot])) {
            RecordStorage.createRecord(slotNames[slot], buffer.size());
         }

         RecordStorage.writeRecord(slotNames[slot], buffer.toByteArray());
         buffer.close();
      } catch (Exception e) {
      }

   }

   /**
    * Returns null on any exception, otherwise whatever RecordStorage.readRecord gives for the
    * slot's name.
    */
   static byte[] readSlot(int slot) {
      try {
         byte[] data;
         return data = RecordStorage.readRecord(slotNames[slot]);
      } catch (Exception e) {
         return null;
      }
   }
}
