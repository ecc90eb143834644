package com.EvleRex;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, with
 * the suite's .jad. The game's classes live in the MIDlet's class loader, so they are read through
 * reflection; keys go through the BlackBerry stand-in.
 */
class Phone {
    final List<String> platformRequests = new ArrayList<String>();
    final Common common;
    final MIDlet midlet;

    Phone(RecordStoreManager rms) throws Exception {
        this(rms, "004_EvleRex/EvleRex.jad", 360, 480);
    }

    /** The program on a screen of width x height, with the suite's properties from jad. */
    Phone(RecordStoreManager rms, String jad, int width, int height) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        common = new Common(context);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + width, "" + height,
                "com.EvleRex.EvleRex", "--propertiesjad", jad));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (rms != null) common.setRecordStoreManager(rms);
        common.initMIDlet(true);
        midlet = waitFor(new Callable<MIDlet>() {
            public MIDlet call() { return MIDletBridge.getCurrentMIDlet(); }
        });
    }

    Phone() throws Exception {
        this(null);
    }

    /** A second start of the program on the same record stores. */
    Phone restart() throws Exception {
        exit();
        return new Phone(common.getRecordStoreManager());
    }

    void exit() throws Exception {
        if (!isDestroyed()) midlet.getClass().getMethod("exit").invoke(midlet);
    }

    void waitUntilDestroyed() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return isDestroyed() ? true : null; }
        });
    }

    boolean isDestroyed() throws Exception {
        return get("com.EvleRex.GameCanvas", "thismidlet") != null && field(midlet, "gamecanvas") == null;
    }

    Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String name) throws Exception {
        java.lang.reflect.Field f = cls(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    void set(String className, String name, Object value) throws Exception {
        java.lang.reflect.Field f = cls(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The running GameCanvas, or one of its fields such as game_a. */
    Object canvas(String name) throws Exception {
        Object canvas = field(midlet, "gamecanvas");
        return name == null ? canvas : field(canvas, name);
    }

    static Object invoke(Object o, String method, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(o, args);
                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : cls(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return getInt("com.EvleRex.GameCanvas", "GameState");
    }

    /** Waits until the game has painted n more frames, or has ended. */
    void frames(int n) throws Exception {
        final int end = getInt("com.EvleRex.GameCanvas", "Flash") + n;
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt("com.EvleRex.GameCanvas", "Flash") >= end || isDestroyed() ? true : null;
            }
        });
    }

    /** Presses and releases the keys of the phone's keyboard, one at a time. */
    void press(String keys) throws Exception {
        Object app = cls("net.rim.device.api.system.Application").getMethod("getApplication").invoke(null);
        for (char c : keys.toCharArray()) {
            app.getClass().getMethod("pressKey", char.class).invoke(app, c);
            frames(2);
        }
    }

    void globalEvent(long guid, int data0) throws Exception {
        Object app = cls("net.rim.device.api.system.Application").getMethod("getApplication").invoke(null);
        app.getClass().getMethod("postGlobalEvent", long.class, int.class, int.class).invoke(app, guid, data0, 0);
        frames(3);
    }

    /** Waits until a static int field of a game class holds value, then lets a menu slide in. */
    void waitFor(final String className, final String name, final int value) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return getInt(className, name) == value ? true : null; }
        });
        frames(10);
    }

    /** From the main menu: Play, the wheel turned to entry (0 Sudoku, 1 Minesweeper, 2 Mahjong), J. */
    void toDifficulty(int entry) throws Exception {
        press("j");
        waitFor("com.EvleRex.Menu", "menutype", 1);
        for (int turns = 0; getInt("com.EvleRex.Menu", "menuselect") != entry && turns < 3; turns++) {
            press("k");
            frames(8);
        }
        press("j");
        waitForState(8);
        frames(5);
    }

    /**
     * From the difficulty list or the continue prompt: keys, then the game (a GameCanvas field)
     * once its own state field says it plays (2).
     */
    Object startGame(String keys, String game, final String state) throws Exception {
        press(keys);
        waitForState(2);
        final Object started = canvas(game);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return (Integer) field(started, state) == 2 ? true : null; }
        });
        frames(2);
        return started;
    }

    /** In a game: the pause key, Quit to menu, Yes; the game is saved and the main menu shows. */
    void quitToMenu() throws Exception {
        press("q");
        waitFor("com.EvleRex.Menu", "menutype", 10);
        press("nnnnj");
        waitFor("com.EvleRex.Menu", "menutype", 12);
        press("j");
        waitFor("com.EvleRex.Menu", "menutype", 0);
    }

    /** On a game's end: J shows the result (flag set), J again returns to the difficulty list. */
    void leaveEndScreen(Object game, String flag) throws Exception {
        press("j");
        waitUntil(game, flag);
        press("j");
        waitForState(8);
        frames(5);
    }

    /** Waits until a boolean field of a game object is true. */
    static void waitUntil(final Object game, final String field) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return (Boolean) field(game, field) ? true : null; }
        });
    }

    /** From the start: English on a first start, sound off, splash, main menu. */
    Phone toMainMenu() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return state() == 5 || state() == 6 ? true : null; }
        });
        frames(10);
        if (state() == 5) {
            press("j");
            waitForState(6);
        }
        frames(10);
        press("nj");
        waitForState(4);
        press("j");
        waitFor("com.EvleRex.GameCanvas", "GameState", 3);
        return this;
    }

    void waitForState(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return state() == state ? true : null; }
        });
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
