/*
 * Static helpers that keep one record per RMS record store and pack strings, ints and longs into
 * byte arrays at fixed offsets, with numbers in big-endian order. createStore makes a store
 * holding one zero-filled record of a given size, storeExists counts a store with no records as
 * absent, and writeRecord and readRecord then replace or fetch record id 1. The packing helpers
 * write into the caller's array and return that same array, so a caller fills a buffer before
 * writing it as the record.
 */
package com.EvleRex;

import javax.microedition.rms.RecordStore;

public class RecordStoreUtils  {
    /**
     * Returns -1 for size 0 or any failure, 0 when the store already has records (its size is not
     * checked), and 1 after creating it.
     */
    public static int createStore(String nameStore, int someSize) {
        if (someSize == 0) {
            return -1;
        } else {
            if (storeExists(nameStore)) {
                return 0;
            }
            byte[] someRecord;
            someRecord = new byte[someSize];

            // Create store
            RecordStore nStore = null;
            try {
                nStore = RecordStore.openRecordStore(nameStore, true);
                // The first record added to an empty store gets id 1, the id writeRecord and
                // readRecord use.
                nStore.addRecord(someRecord, 0, someSize);
                nStore.closeRecordStore();
            } catch (Exception rmsException) {
                if (nStore != null) {
                    try {
                        nStore.closeRecordStore();
                    } catch (Exception closeException) {
                    }
                }
                return -1;
            }

            return 1;
        }
    }

    /**
     * Opening without create fails for a missing store, giving false; an existing store with zero
     * records also gives false.
     */
    public static boolean storeExists(String nameStore) {
        boolean resu = true;
        try {
            RecordStore nStore = RecordStore.openRecordStore(nameStore, false);
            if (nStore.getNumRecords() == 0) {
                resu = false;
            }
            nStore.closeRecordStore();
        } catch (Exception rmsException) {
            return false;
        }
        if (!resu) {
            return false;
        }
        return true;
    }

    /**
     * setRecord replaces record 1 whole, so its length becomes someData.length.
     */
    public static boolean writeRecord(String storeName, byte[] someData) {
        if (!storeExists(storeName)) {
            return false;
        }
        try {
            RecordStore nStore = RecordStore.openRecordStore(storeName, false);
            nStore.setRecord(1, someData, 0, someData.length);
            nStore.closeRecordStore();
        } catch (Exception rmsException) {
            return false;
        }
        return true;
    }

    /**
     * Null means the store is absent or the read failed.
     */
    public static byte[] readRecord(String storeName) {
        if (!storeExists(storeName)) {
            return null;
        }
        byte[] dataReaded = null;
        try {
            RecordStore nStore = RecordStore.openRecordStore(storeName, false);
            dataReaded = nStore.getRecord(1);
            nStore.closeRecordStore();
        } catch (Exception rmsException) {
            return null;
        }
        return dataReaded;
    }

    /**
     * Each string gets a fixed slot of bytePerString bytes; 3 strings of 8 bytes from offset 10
     * fill bytes 10 to 33.
     */
    public static byte[] writeStrings(byte[] inDestRecord, int offset, String[] strToWrite, int number, int bytePerString) {
        for (int i = 0; i < number; i++) {
            inDestRecord = writeString(inDestRecord, offset + i * bytePerString, strToWrite[i], bytePerString);
        }
        return inDestRecord;
    }

    /**
     * Decodes each slot with the platform default encoding and trims the padding spaces
     * writeString adds.
     */
    public static String[] readStrings(int number, int bytePerString, byte[] record, int offset) {
        String[] str = new String[number];
        for (int i = 0; i < number; i++) {
            str[i] = new String(record, offset + i * bytePerString, bytePerString);
            str[i] = str[i].trim();
        }
        return str;
    }

    /**
     * Copies up to maxByte bytes and pads the rest with spaces; "AB" in 4 bytes gives 'A', 'B',
     * 32, 32. The cut-off uses the character count, so at most length() encoded bytes are copied.
     */
    public static byte[] writeString(byte[] inDestRecord, int offset, String stringRes, int maxByte) {
        int lengt = stringRes.length();
        byte[] someBytes = stringRes.getBytes();
        for (int i = 0; i < maxByte; i++) {
            if (i < lengt) {
                inDestRecord[i + offset] = someBytes[i];
            } else {
                inDestRecord[i + offset] = 32;
            }
        }
        return inDestRecord;
    }

    /**
     * Packs number ints as 4 big-endian bytes each; 258 becomes 00 00 01 02.
     */
    public static byte[] writeInts(byte[] inDestRecord, int offset, int[] intResinRanking, int number) {
        for (int i = 0; i < number; i++) {
            inDestRecord[i * 4 + offset] = (byte) (intResinRanking[i] >> 24);
            inDestRecord[i * 4 + 1 + offset] = (byte) (intResinRanking[i] >> 16 & 0xFF);
            inDestRecord[i * 4 + 2 + offset] = (byte) (intResinRanking[i] >> 8 & 0xFF);
            inDestRecord[i * 4 + 3 + offset] = (byte) intResinRanking[i];
        }
        return inDestRecord;
    }

    /**
     * Reads number ints from consecutive 4-byte big-endian groups into a new array.
     */
    public static int[] readInts(int[] resInRecord, int number, byte[] record, int offset) {
        int[] intres = new int[number];
        for (int i = 0; i < number; i++) {
            intres[i] = ((record[i * 4 + offset] & 0xFF) << 24) + ((record[i * 4 + 1 + offset] & 0xFF) << 16) + ((record[i * 4 + 2 + offset] & 0xFF) << 8) + (record[i * 4 + 3 + offset] & 0xFF);
        }
        return intres;
    }

    public static byte[] writeInt(byte[] inDestRecord, int offset, int intResinRanking) {
        inDestRecord[offset + 0] = (byte) (intResinRanking >> 24);
        inDestRecord[offset + 1] = (byte) (intResinRanking >> 16 & 0xFF);
        inDestRecord[offset + 2] = (byte) (intResinRanking >> 8 & 0xFF);
        inDestRecord[offset + 3] = (byte) intResinRanking;
        return inDestRecord;
    }

    public static int readInt(byte[] record, int offset) {
        // The top byte shifted by 24 sets the sign, so FF FF FF FF reads back as -1.
        int record_int = ((record[offset + 0] & 0xFF) << 24) + ((record[offset + 1] & 0xFF) << 16) + ((record[offset + 2] & 0xFF) << 8) + (record[offset + 3] & 0xFF);
        return record_int;

    }
    public static byte[] writeLong(byte[] inDestRecord, int offset, long longResinRanking)
    {
        int i;
        for (i=0; i<8; i++)
        {
            // Byte i takes the bits from (7 - i) * 8 upward, so i = 0 stores the most significant
            // byte.
            inDestRecord[offset + i] = (byte) ( (longResinRanking  >> ((7 - i)*8)) & 0xFF );
        }
        return inDestRecord;
    }
    public static byte[] writeLongs(byte[] inDestRecord, int offset, long[] longResinRanking, int number)
    {
        for (int i=0; i<number; i++)
        {
      	  writeLong(inDestRecord,offset+i*8,longResinRanking[i]);
        }
        return inDestRecord;
    }
    public static long readLong(byte[] record,int offset)
    {
          int i;
          long nb = 0;
          for (i=0; i<8; i++)
          {
                // The long mask 0xFFL keeps each byte unsigned and wide enough to shift by up to
                // 56 bits.
                nb += ((record[offset + i] & 0xFFL) << ((7 - i)*8));
          }
          return nb;
    }

}
