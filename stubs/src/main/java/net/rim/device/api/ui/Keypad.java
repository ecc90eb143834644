// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad), which no registry
// serves. A keycode holds its key in the high 16 bits.
package net.rim.device.api.ui;

public final class Keypad {
    private Keypad() {
    }

    public static int key(int keycode) {
        return keycode >>> 16;
    }

    public static char map(int keycode) {
        return (char) key(keycode);
    }

    public static boolean isOnKeypad(char c) {
        return c >= ' ' && c < 127;
    }
}
