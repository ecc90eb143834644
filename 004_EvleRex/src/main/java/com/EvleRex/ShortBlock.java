/*
 * Plain holder of five public short fields with no behaviour.
 */
package com.EvleRex;

class ShortBlock {
    public short flags;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
}
