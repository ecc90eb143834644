/*
 * Reads numbered resources from bank files, /res/data.res for bank 0 and /res/dataN.res for bank
 * N. The private constructor opens a DataInputStream on a bank and positions it at the requested
 * entry, and the static getters then read a length-prefixed byte block, image or UTF string from
 * it. In MODE_STREAM each lookup reopens the file; after setMode(MODE_CACHED) the bank bytes after
 * the header are kept in a static array and read from memory. Strings may carry '|'-separated
 * variants picked by languageIndex, and decodeImage rewrites the palette and its CRC inside PNG
 * bytes.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

    public final static int MODE_CACHED = 0;
    public final static int MODE_STREAM = 1;
    public final static int BANK_FIRST = 0;
    public final static int BANK_SECOND = 1;
    /**
     * Static and shared by all lookups, so switching it affects every later constructor call.
     */
    private static int mode = MODE_STREAM;
    private DataInputStream stream = null;
    private static int languageIndex = 0;
    /**
     * One slot per bank, created with 50 null entries by the first setMode(MODE_CACHED).
     */
    private static byte[][] cache = null;
    private static boolean cacheInitialized = false;

    /**
     * Both modes skip a 35-byte bank header (4 + 1 + 30, or 4 + 31), then read the first index the
     * bank holds and an offset table of 4-byte entries. Every exception is swallowed, leaving
     * stream possibly null, which the callers' own catch blocks turn into a null result.
     */
    private ResourceLoader(int index, int bank) {
        try {

            if (mode == MODE_CACHED) {
                if (cache != null) {
                    if (cache[bank] == null) {
                        // Load data file to array
                        DataInputStream loader = new DataInputStream(
                                openResource("/res/data"
                                + ((bank == BANK_FIRST) ? "" : bank + "")
                                + ".res"));

                        // In cached mode the length prefix sizes the cache array, which then holds
                        // only the bytes following the 35-byte header.
                        int length = loader.readInt();
                        cache[bank] = new byte[length];
                        loader.readByte();

                        loader.skipBytes(30);
                        loader.readFully(cache[bank]);
                        loader.close();
                    }
                }
            }

            if (mode == MODE_CACHED) {
                if (this.stream != null) {
                    this.stream.close();
                }

                this.stream = new DataInputStream(new ByteArrayInputStream(cache[bank]));
            } else if (mode == MODE_STREAM) {
                if (this.stream != null) {
                    this.stream.close();
                }

                this.stream = new DataInputStream(
                        openResource("/res/data"
                        + ((bank == BANK_FIRST) ? "" : bank + "")
                        + ".res"));

                this.stream.readInt();
                this.stream.skipBytes(31);
            }

            // relativeIndex is the entry's position in the offset table; an index below the bank's
            // first index returns without moving further.
            int relativeIndex = index - this.stream.readInt();

            if (relativeIndex < 0) {
                return;
            }

            stream.skipBytes((relativeIndex << 2));
            int currentOffset = stream.readInt();
            // The stored offset counts from the file start, so the bytes already consumed are
            // subtracted: 35 header bytes plus 4 for the first index and 4 per table entry through
            // the one just read, that is (relativeIndex + 2) * 4. For relativeIndex 3 and offset
            // 200, the stream is at 55 and skips 145 to reach 200.
            int distance = currentOffset - (int) (relativeIndex + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20;

            stream.skipBytes(distance);
        } catch (Exception e) {
        }
    }

    /**
     * Switching to MODE_CACHED creates the cache only once; switching back to MODE_STREAM keeps
     * any cached banks in memory.
     */
    public static void setMode(int mode) {
        ResourceLoader.mode = mode;
        if (mode == MODE_CACHED && cacheInitialized == false) {
            cache = new byte[50][];
            for (int i = 0; i < 50; ++i) {
                cache[i] = null;
            }
            cacheInitialized = true;
        }
    }

    /**
     * Drops a bank's bytes so the next cached lookup reloads them from the file; outside
     * MODE_CACHED it does nothing.
     */
    public static void releaseCache(int bank) {
        if (mode == MODE_CACHED) {
            if (cache[bank] != null) {
                cache[bank] = null;
            }
        }
    }

    public static Image loadImage(int index) {
        return loadImageBank(index, ResourceLoader.BANK_FIRST);
    }

    /**
     * An entry is a 4-byte length followed by that many bytes; any failure, including a missing
     * entry, yields null.
     */
    public static Image loadImageBank(int index, int bank) {
        try {
            ResourceLoader loader = new ResourceLoader(index, bank);
            int length;
            length = loader.stream.readInt();
            byte[] result = new byte[length];
            loader.stream.readFully(result);
            loader.stream.close();
            return Image.createImage(result, 0, result.length);
        } catch (Exception e1) {
        }
        return null;
    }

    public static InputStream openResource(String name) {
        return ResourceLoader.class.getResourceAsStream(name);
    }

    public static String getString(int index) {
        return getStringBank(index, BANK_FIRST);
    }

    public static String getStringBank(int index, int bank) {
        try {
            ResourceLoader loader = new ResourceLoader(index, bank);
            // readUTF takes a 2-byte length prefix followed by modified UTF-8.
            String raw = loader.stream.readUTF(), result = raw;
            loader.stream.close();

            // For "Yes|Oui|Si", languageIndex 1 gives "Oui", 2 gives "Si" through the substring to
            // the end, and 3 runs out of separators and gives "Bad Language". A string with no '|'
            // is returned whole for every language.
            if (raw.indexOf("|") != -1) {
                int begin = 0, end = raw.indexOf("|");

                int i = 0;
                for (; i != languageIndex && end != -1; i++) {
                    begin = end + 1;
                    end = raw.indexOf("|", end + 1);
                }

                if (i == languageIndex) {
                    if (end != -1) {
                        result = raw.substring(begin, end);
                    } else {
                        result = raw.substring(begin);
                    }
                } else {
                    result = "Bad Language";
                }
            }

            return result;
        } catch (Exception e1) {
        }
        return null;
    }

    public static byte[] getBytes(int index) {
        return getBytesBank(index, BANK_FIRST);
    }

    public static byte[] getBytesBank(int index, int bank) {
        try {
            ResourceLoader loader = new ResourceLoader(index, bank);
            int length;
            length = loader.stream.readInt();
            byte[] result = new byte[length];
            loader.stream.readFully(result);
            loader.stream.close();
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static void setLanguageIndex(int langIndex) {
        languageIndex = langIndex;
    }

    /**
     * The mask resource is fetched first and handed to decodeImage together with the image bytes.
     */
    public static Image loadMaskedImage(int imageIndex, int imageBank, int maskIndex, int maskBank, int mode) {
        byte[] mask = getBytesBank(maskIndex, maskBank);

        byte[] data = getBytesBank(imageIndex, imageBank);

        return decodeImage(data, mask, mode);
    }

    /**
     * The offsets match a PNG whose chunk after the signature and IHDR holds the palette: its
     * length at byte 33 (0x21), type at 37 and data at 41. Entries from mask overwrite that data
     * in place and a new CRC is written after it, so the caller's array is changed; any exception
     * returns null.
     */
    public static Image decodeImage(byte[] data, byte[] mask, int mode) {
        try {
            int writeIndex = 0;
            // sf counts bits, so 0x21 << 3 starts at byte 33 and each step of 8 moves one byte.
            int chunkLength = 0, sf = 0x21 << 3;

            // Big Endian
            for (int i = 0; i < 4; i++) {
                chunkLength <<= 8;
                chunkLength += (data[sf >> 3] & 0xFF);
                sf += 8;
            }

            // Mode 0 reads 3 bytes per mask entry; any other mode skips a 24-byte header and reads
            // 4-byte groups using the first three, so 88 bytes give (88 - 24) * 3 / 4 = 48 usable
            // bytes and 16 entries. A palette longer than that returns null.
            if (chunkLength > (((mode == 0) ? mask.length : (mask.length - 24) * 3 / 4))) {
                return null;
            }

            int[] swapped = new int[(((mode == 0) ? mask.length : (mask.length - 24) * 3 / 4)) / 3];

            if (mode == 0) {
                for (int i = 0; i < swapped.length; i++) {
                    swapped[i] = (0xFF & mask[i * 3]) << 16;
                    swapped[i] += (0xFF & mask[(i * 3) + 1]) << 8;
                    swapped[i] += (0xFF & mask[(i * 3) + 2]);
                }
            } else {
                for (int i = 0; i < swapped.length; i++) {
                    swapped[i] = (0xFF & mask[(i << 2) + 24]) << 16;
                    swapped[i] += (0xFF & mask[(i << 2) + 1 + 24]) << 8;
                    swapped[i] += (0xFF & mask[(i << 2) + 2 + 24]);
                }
            }

            for (int i = 0; i < (chunkLength / 3); i++) {

                // Write the three RGB bytes of each entry
                for (int j = 0; j < 24; j += 8) {
                    // Entry i lands at bytes 41 + 3i to 43 + 3i, red first, and writeIndex ends on
                    // the last palette byte.
                    writeIndex = ((0x29 << 3) + i * 24 + j) >> 3;

                    data[writeIndex] = (byte) (swapped[i] >> ((8 * 3) - j - 8));
                }
            }

            // CRC Computation
            long crc = 0xFFFFFFFFL;
            long temp;

            // The CRC covers the chunk type and data, bytes 37 up to 41 + chunkLength, using the
            // reflected CRC-32 polynomial 0xEDB88320 that PNG uses.
            for (int n = 0x25; n < (0x29) + chunkLength; n++) {
                temp = (crc ^ data[n]) & 0xFF;

                for (int k = 0; k < 8; k++) {
                    if ((temp & 1) == 1) {
                        temp = (temp >> 1) ^ 0xEDB88320L;
                    } else {
                        temp = (temp >> 1);
                    }
                }

                crc = temp ^ (crc >> 8);
            }

            crc = (crc ^ 0xFFFFFFFF);
            int crcResult = (int) crc;

            // Big Endian, written right after the last palette byte
            for (int i = 0; i < 32; i += 8) {
                writeIndex++;
                data[writeIndex] = (byte) (crcResult >> ((8 * 4) - i - 8));
            }

            return Image.createImage(data, 0, data.length);
        } catch (Exception e1) {
            return null;
        }
    }
}
