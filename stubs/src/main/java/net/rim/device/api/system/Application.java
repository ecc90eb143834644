// Stand-in for the BlackBerry device API (net.rim.device.api.system.Application), which no
// registry serves. One application per JVM: it keeps the key and global event listeners and runs
// invokeLater's Runnables in order on one event thread. Key presses come from the keyboard of
// MicroEmulator's window (a typed character c is the key c; MicroEmulator itself gets no copy of
// the events that carry a character, keys without one stay its own) and from pressKey; a keycode
// holds its key in the high 16 bits, as on the device.
package net.rim.device.api.system;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Vector;

import net.rim.device.api.ui.UiApplication;

public class Application {
    private static UiApplication instance;

    private final Vector keyListeners = new Vector();
    private final Vector globalEventListeners = new Vector();
    private final Vector queue = new Vector();

    protected Application() {
        Thread eventThread = new Thread("BlackBerry event thread") {
            public void run() {
                while (true) {
                    Runnable next;
                    synchronized (queue) {
                        while (queue.isEmpty()) {
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        next = (Runnable) queue.elementAt(0);
                        queue.removeElementAt(0);
                    }
                    try {
                        next.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        eventThread.setDaemon(true);
        eventThread.start();
        if (!GraphicsEnvironment.isHeadless()) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                public boolean dispatchKeyEvent(KeyEvent e) {
                    if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) {
                        return false;
                    }
                    if (e.getID() == KeyEvent.KEY_TYPED) {
                        pressKey(e.getKeyChar());
                    }
                    return true;
                }
            });
        }
    }

    public static synchronized Application getApplication() {
        if (instance == null) {
            instance = new UiApplication();
        }
        return instance;
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }

    public void enableKeyUpEvents(boolean enable) {
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        globalEventListeners.addElement(listener);
    }

    public void invokeLater(Runnable runnable) {
        synchronized (queue) {
            queue.addElement(runnable);
            queue.notify();
        }
    }

    /** Presses and releases key c on the event thread: keyDown, then keyUp, to every listener. */
    public void pressKey(char c) {
        final int keycode = c << 16;
        invokeLater(new Runnable() {
            public void run() {
                int time = (int) System.currentTimeMillis();
                for (int i = 0; i < keyListeners.size(); i++) {
                    ((KeyListener) keyListeners.elementAt(i)).keyDown(keycode, time);
                }
                for (int i = 0; i < keyListeners.size(); i++) {
                    ((KeyListener) keyListeners.elementAt(i)).keyUp(keycode, time);
                }
            }
        });
    }

    /** Sends a global event to every GlobalEventListener on the event thread. */
    public void postGlobalEvent(final long guid, final int data0, final int data1) {
        invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < globalEventListeners.size(); i++) {
                    ((GlobalEventListener) globalEventListeners.elementAt(i)).eventOccurred(guid, data0, data1, null, null);
                }
            }
        });
    }
}
