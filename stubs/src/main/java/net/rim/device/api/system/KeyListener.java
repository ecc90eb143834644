// Stand-in for the BlackBerry device API (net.rim.device.api.system.KeyListener), which no
// registry serves: the listener interface the game's canvas and state machine implement.
package net.rim.device.api.system;

public interface KeyListener {
    boolean keyChar(char key, int status, int time);

    boolean keyDown(int keycode, int time);

    boolean keyRepeat(int keycode, int time);

    boolean keyStatus(int keycode, int time);

    boolean keyUp(int keycode, int time);
}
