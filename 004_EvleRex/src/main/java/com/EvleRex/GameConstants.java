/*
 * Shared constants that any implementing class inherits by name: thirteen int constants and one
 * boolean, all fixed at compile time.
 */
package com.EvleRex;

public interface GameConstants {
    int MODE_SINGLE = 1;
    int MODE_SIX = 6;
    int MODE_TWO = 2;
    int MODE_FIVE = 5;
    int CODE_NEG_EIGHT = -8;
    int KEY_6010 = 6010;
    int KEY_6020 = 6020;
    int SIZE_8 = 8;
    int SIZE_27 = 27;
    int FLAG_4098 = 4098;
    int FLAG_4096 = 4096;
    int FLAG_4097 = 4097;
    int CODE_17 = 17;
    int CODE_18 = 18;
    boolean ENABLED = true;
}
