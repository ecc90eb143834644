/*
 * Runs a menu-driven shell around three puzzle games (SudokuGame, MemoryGame and MathGame). Each
 * call to renderFrame is one frame in a fixed order: enterState applies the state chosen on the
 * previous frame, a decision switch reads input and may pick a next state, the current state is
 * drawn only when no change was picked, and leaving-state cleanup runs when one was. Key and
 * pointer callbacks only write shared static fields such as pressedKey, the pointer position and
 * touchArmed, which the frame reads and then clears. Layout lives in two viewports selected
 * through a small stack of saved indices. Settings, best scores and puzzle progress sit in static
 * arrays saved through SaveStore, and the running game is saved and released when play is left.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    /**
     * Holds gameIndex while Sudoku play is drawn and -1 everywhere else; handleKey skips its
     * digit-to-direction remap only when this is 0, so digit keys reach the Sudoku board
     * unchanged.
     */
    public static int slotIndex;
    /**
     * Current screen: 0 shows the logo and initialises, 1 holds the logo, 2 is play, 3 is the main
     * menu or the pause menu, 4 is the splash, 5 and 6 are menu screens, and 8 is the level
     * picker.
     */
    public static int state;
    /**
     * State to switch to, or -1 for none; renderFrame writes it from its decision step, and
     * enterState applies and clears it at the start of the following frame.
     */
    public static int nextState;
    /**
     * Set to 2 when play is paused, so resume action 133 in the menu knows a kept game can
     * continue.
     */
    private static int previousState;
    private boolean logoDrawn;
    /**
     * The screen fields hold the usable area once the on-screen pad is taken off; the window
     * fields hold the full canvas size.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int windowWidth;
    private static int windowHeight;
    /**
     * Pad image size, zero until a pad loads, so layoutViewports subtracts nothing before initGame
     * has run.
     */
    private static int padWidth;
    private static int padHeight;
    /**
     * Set on every key event and zeroed by clearKey; pressedKey instead holds a single press and
     * is zeroed at the end of every frame.
     */
    public static int currentKey;
    public static int pressedKey;
    /**
     * While false, repeated key events update currentKey but not pressedKey, so a held key yields
     * one press; clearKey and enterState arm it again.
     */
    private static boolean keyReady;
    /**
     * Frames since the last reset, which happens on entering state 0 or 4 and in onShow; state 1
     * leaves once it reaches 56.
     */
    private static int stateTicks = 0;
    /**
     * Free-running frame counter whose low bits pace blinking and sprite animation.
     */
    public static int frameCount;
    /**
     * Calls left before updateMemory samples the heap again.
     */
    private int gcCountdown;
    private static Image splashImage = null;
    private static Image logoImage = null;
    private Image warningImage = null;
    /**
     * True when portrait is required and the canvas is wider than tall; frames then draw only the
     * warning image, and handleKey drops keys.
     */
    private static boolean wrongOrientation = false;
    private static Image padImage = null;
    /**
     * Pad hit areas: one leading slot that is never read, then five ints per button (x, y, width,
     * height, key code); null when no pad loaded.
     */
    private static int[] padData = null;
    public static TextFont font;
    /**
     * Index 0 is the whole usable area; index 1 is a 240x320 area centred in it, with x forced to
     * 0 in landscape. layoutViewports rebuilds both every frame.
     */
    public static Viewport[] viewports = new Viewport[2];
    /**
     * Index into viewports read by the getView accessors; change it between a scrollScreen and
     * triggerAction pair so the caller's selection comes back.
     */
    private static int currentViewport;
    /**
     * Raised when the canvas width differs from the last recorded width, or by requestRedraw;
     * during play it pushes new sizes into the game object, and it is cleared at the end of every
     * frame.
     */
    private static boolean layoutChanged;
    /**
     * Strip of five equal-width softkey icons; softkeyWidth is one fifth of its width.
     */
    private static Image softkeyImage;
    private static int softkeyWidth;
    private static int softkeyHeight;
    /**
     * Icon frames for the right and left softkeys, -1 hiding the icon; set through
     * setSelectedCell.
     */
    private static int rightSoftkey;
    private static int leftSoftkey;
    /**
     * Icons that were shown when play was paused; resume action 133 puts them back.
     */
    private static int savedRightSoftkey;
    private static int savedLeftSoftkey;
    /**
     * 0 when the descriptor property is absent or unreadable, 1 when it reads "no", 2 for any
     * other value.
     */
    public static int wapLinkMode;
    public static String wapLinkUrl;
    public static int wapLinkColor;
    public static boolean wapLinkPrevScreen;
    /**
     * Stays 0 until initGame runs, which makes it 1 (portrait required) unless the descriptor asks
     * for "port-land", which sets 2 and turns the orientation warning off.
     */
    private static int orientationMode;
    /**
     * Result of SaveStore.load; decides whether the title goes to state 6 directly or through
     * state 5.
     */
    private static boolean hasSavedGame;
    /**
     * Set by exitGame and dismiss; the next play frame turns it into the pause menu and clears it.
     */
    private static boolean pauseRequested;
    /**
     * While true, enterState does nothing and leaving-state cleanup is skipped; the pause path
     * sets it so the running game object survives and can be resumed.
     */
    public static boolean transitioning;
    static EvleRex midlet;
    /**
     * True only after the menu was entered through enterState; the pause menu sets state directly
     * and keeps the false written on entering play, so hideAction and dismiss queue music only in
     * the main menu.
     */
    static boolean stateReady;
    /**
     * Touch centres and radii of the drawn softkey icons, set to -1 at the start of each
     * drawSelectionCells call and filled in only for icons actually drawn.
     */
    private static int rightSoftkeyX;
    private static int rightSoftkeyY;
    private static int rightSoftkeyRadius;
    private static int leftSoftkeyX;
    private static int leftSoftkeyY;
    private static int leftSoftkeyRadius;
    /**
     * One-shot touch latch: the first hit consumes it so a held touch fires once, and endDrag sets
     * it again.
     */
    static boolean touchArmed;
    static boolean touchReleased;
    /**
     * pointerDown is true from a press until endDrag or resetDrag; every touch hit test also
     * requires it.
     */
    static boolean pointerActive;
    static boolean pointerDown;
    /**
     * Source x of each icon frame or -1; isButtonOneTapped and isOkTapped report nothing while it
     * is -1.
     */
    private static int rightSoftkeyFrame = -1;
    private static int leftSoftkeyFrame = -1;
    public static PanelRenderer panel;
    private SudokuGame sudoku;
    private MemoryGame memory;
    private MathGame math;
    /**
     * 100, 101 and 110 select the sudoku, memory and math game objects; gameIndex 0, 1 and 2 is
     * the matching row in the progress arrays.
     */
    public static int gameId;
    /**
     * Top-left of viewport 1 on the canvas; the y value goes negative when the usable height is
     * below 320.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Raised by hideAction and dismiss and consumed by flushPendingEvent at the end of a frame.
     */
    private static boolean soundPending;
    private static int pendingSoundId;
    private static int pendingSoundLoop;
    public static String languageCode;
    public static int gameIndex;
    public static boolean optionSound;
    public static boolean optionVibrate;
    /**
     * Per game, true when the next entry starts fresh; false opens the level picker in its
     * continue-or-new mode and makes Sudoku restore its saved session.
     */
    public static boolean[] newGame = new boolean[3];
    /**
     * Last chosen level per game, 0 to 2.
     */
    public static int[] difficulty = new int[3];
    /**
     * Indexed [game][level]; game 0 keeps the lowest time, starting from 86400 so any recorded
     * time replaces it, and games 1 and 2 keep the highest score, starting from 0.
     */
    public static int[][] bestScores = new int[3][3];
    /**
     * Indexed [game][level]; the suggested puzzle where the level picker starts its search for an
     * unsolved one.
     */
    public static int[][] nextPuzzle = new int[3][3];
    /**
     * Indexed [game][level * puzzleCount + puzzle], 1 once solved; 60 slots hold three levels of
     * 20 puzzles.
     */
    public static int[][] solvedPuzzles = new int[3][60];
    /**
     * Last pointer position; 2048 marks no pointer, far enough away that every radius test fails.
     */
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int pointerDeltaY = 0;
    /**
     * Double-tap bookkeeping: firstTap means the next press starts a new pair, and after the
     * second press of a pair tapTime holds the gap between the two.
     */
    private static boolean firstTap = false;
    private static long firstTapTime = 0L;
    private static long secondTapTime = 0L;
    private static long tapTime = 0L;
    private static long lastTapTime = 0L;
    /**
     * Offset from the press point to the current drag position.
     */
    public static int dragX = 0;
    public static int dragY = 0;
    private static int pressX = 0;
    private static int pressY = 0;
    /**
     * Drag reference point per axis, moved to the pointer each time a 24-pixel step emits a
     * direction key.
     */
    private static int anchorX = 0;
    private static int anchorY = 0;
    private static int dragDistanceY = 0;
    private static int dragDistanceX = 0;
    /**
     * Current x of the splash image sliding in during state 4.
     */
    private int splashX;
    /**
     * Heap figures last sampled by updateMemory.
     */
    private long totalMemory = 0L;
    private long freeMemory = 0L;
    /**
     * Strings of the loaded language file, indexed by text id; getText turns a missing id or an
     * unloaded array into ".?.".
     */
    public static String[] texts = null;
    private static Vector languageLines;
    private static int languageCount;
    /**
     * Non-empty lines of /lang.ini, filled by loadMenuText.
     */
    public static String[] languages;
    /**
     * Bottom message state: messageState is 0 idle, 1 shown and 2 once the player dismissed it
     * with messageKey; the three style flags come from the bit mask given to showMessage.
     */
    private static boolean messageVisible;
    private static boolean messageWrapped;
    private static boolean messageHighlighted;
    private static boolean messageScrolling;
    private static int messageId;
    private static int lastMessageId;
    private static int messageKey;
    public static int messageState;
    /**
     * Pixels the scrolling message has moved, reset only when a different message id is shown.
     */
    private static int messageScroll;
    private static int messageWidth;
    /**
     * Saved currentViewport values; scrollScreen pushes and triggerAction pops, so the calls must
     * pair and nest at most eight deep.
     */
    private static int[] viewportStack = new int[8];
    private static int viewportStackSize = 0;

    /**
     * Sets up the canvas in state 0 with the logo loaded, builds the two viewports and lays them
     * out, with touch armed and no Sudoku slot active.
     */
    public GameScreen(final EvleRex app) {
        super(app);
        midlet = app;
        logoDrawn = false;
        ResourceLoader.init(0);
        BaseCanvas.canvas.setFullScreenMode(true);
        padWidth = 0;
        padHeight = 0;
        warningImage = loadImage("/warning_landscape.png");
        transitioning = false;
        // nextState 0 with enterState enters state 0 and loads the logo before the first frame;
        // that entry touches no viewport, so it can run before they exist.
        nextState = 0;
        enterState();
        layoutChanged = false;
        currentViewport = 0;
        // Both viewports must exist before layoutViewports, which calls set on them; if they were
        // missing its catch would silently skip the layout.
        viewports[0] = new Viewport(this);
        viewports[1] = new Viewport(this);
        viewportStackSize = 0;
        layoutViewports();
        // Touch starts released and armed so the very first tap can register.
        touchReleased = true;
        touchArmed = true;
        slotIndex = -1;
    }

    /**
     * Re-reads the canvas size, redoes the layout, clears the Sudoku slot and transitioning, and
     * restarts the frame loop with stateTicks at zero.
     */
    public final void onShow() {
        screenWidth = BaseCanvas.canvas.getWidth();
        screenHeight = BaseCanvas.canvas.getHeight();
        windowWidth = screenWidth;
        windowHeight = screenHeight;
        layoutViewports();
        slotIndex = -1;
        transitioning = false;
        stateTicks = 0;
        BaseCanvas.canvas.startLoop(70, 1);
    }

    /**
     * Stops the frame loop and requests a pause, which the next play frame turns into the pause
     * menu.
     */
    public static void exitGame() {
        BaseCanvas.canvas.stopLoop();
        pauseRequested = true;
    }

    /**
     * Stops the frame loop as exitGame does, but leaves pauseRequested unchanged.
     */
    public static void stopSound() {
        BaseCanvas.canvas.stopLoop();
    }

    /**
     * Forces the next frame to treat the layout as changed, which resizes the running game and
     * clears the font cache.
     */
    public final void requestRedraw() {
        layoutChanged = true;
    }

    /**
     * Rebuilds both viewports from the canvas size. In portrait the pad takes padHeight off the
     * bottom and viewport 1 moves up by half of it; in landscape the pad takes padHeight off the
     * right. Example: 240x400 portrait with padHeight 40 gives viewport 0 of 240x360 and viewport
     * 1 at (0, 20); 400x240 landscape gives viewport 0 of 360x240 and viewport 1 at (0, -40). An
     * exception ends it quietly, skipping any remaining set calls.
     */
    private synchronized void layoutViewports() {
        try {
            // Only a width change is detected here; a height-only change leaves layoutChanged as
            // it was.
            if (windowWidth != BaseCanvas.canvas.getWidth() && !layoutChanged) {
                layoutChanged = true;
            }
            screenWidth = BaseCanvas.canvas.getWidth();
            screenHeight = BaseCanvas.canvas.getHeight();
            windowWidth = screenWidth;
            windowHeight = screenHeight;
            // With portrait required, turning the device sideways also stops sound, and
            // renderFrame then draws only the warning.
            if (orientationMode == 1) {
                if (windowWidth > windowHeight) {
                    wrongOrientation = true;
                    SoundPlayer.stop();
                } else
                    wrongOrientation = false;
            }
            if (isLandscape() == 1)
                screenWidth -= padHeight;
            // Centres the 240x320 area in the usable space; in landscape x is then overridden to
            // 0.
            offsetX = (screenWidth - 240) / 2;
            offsetY = (screenHeight - 320) / 2;
            if (isLandscape() == 0) {
                offsetY -= padHeight >> 1;
                screenHeight -= padHeight;
            } else
                offsetX = 0;
            viewports[0].set(0, 0, screenWidth, screenHeight, windowWidth, windowHeight);
            viewports[1].set(offsetX, offsetY, 240, 320, windowWidth, windowHeight);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Builds "<name>\nV<version>" from the descriptor properties; any exception, such as no MIDlet
     * yet, yields "00.00.00".
     */
    public static String getVersionString() {
        try {
            final String nameProp = midlet.getAppProperty("MIDlet-Name");
            final String versionProp = midlet.getAppProperty("MIDlet-Version");
            return new StringBuffer().append(nameProp).append("\n").append("V").append(versionProp).toString();
        } catch (final Exception exception) {
            return "00.00.00";
        }
    }

    /**
     * Waits 200 ms and yields before starting a LoaderThread for the given id; it returns true at
     * once and never waits for the thread.
     */
    public static boolean startLoading(final String id) {
        try {
            Thread.sleep(200L);
        } catch (final Exception exception) {}
        Thread.yield();
        new LoaderThread(id).start();
        return true;
    }

    /**
     * Records a key event. pressedKey is written only while keyReady is set, which then drops
     * until clearKey, so holding a key gives one press per release. Outside Sudoku '2', '8', '4',
     * '6' and '5' become -1, -2, -3, -4 and -5; for example '6' becomes -4, which the puzzle
     * browser in the level picker treats as next puzzle.
     */
    public final void handleKey(int keyCode) {
        currentKey = keyCode;
        if (keyReady) {
            pressedKey = keyCode;
            keyReady = false;
            // Outside Sudoku the numeric keypad also acts as a direction pad
            if (slotIndex != 0) {
                switch (keyCode) {
                    case '2':
                        pressedKey = -1;
                        break;

                    case '4':
                        pressedKey = -3;
                        break;

                    case '5':
                        pressedKey = -5;
                        break;

                    case '6':
                        pressedKey = -4;
                        break;

                    case '8':
                        pressedKey = -2;
                        break;
                }
                // The same digits are remapped in currentKey as well, so the held key and the
                // single press agree.
                switch (keyCode) {
                    case '2':
                        currentKey = -1;
                        break;

                    case '4':
                        currentKey = -3;
                        break;

                    case '5':
                        currentKey = -5;
                        break;

                    case '6':
                        currentKey = -4;
                        break;

                    case '8':
                        currentKey = -2;
                        break;
                }
            }
        }
        // Runs after the remap so neither field keeps a value while the orientation warning is up.
        if (orientationMode == 1 && wrongOrientation) {
            pressedKey = 0;
            currentKey = 0;
        }
    }

    /**
     * Clears the held key and arms keyReady so the next key event counts as a new press.
     */
    public final void clearKey() {
        currentKey = 0;
        keyReady = true;
    }

    /**
     * Starts a touch: records press, anchor and pointer positions, turns a touch on the on-screen
     * pad into a key in both key fields, and updates double-tap timing.
     */
    public final void onPointerPressed(final int x, final int y) {
        pointerDown = true;
        pointerActive = true;
        pointerX = x;
        pointerY = y;
        anchorX = x;
        anchorY = y;
        pressX = x;
        pressY = y;
        if (padData != null) {
            if (isLandscape() == 0) {
                // padData.length is 5n+1, so dividing by 5 gives n; for example 4 buttons give 21
                // ints and 21 / 5 = 4.
                final int k = padData.length / 5;
                // In portrait the pad lies along the bottom, so each stored y is an offset from
                // canvas height minus padHeight.
                final int i1 = BaseCanvas.canvas.getHeight() - padHeight;
                int j1 = 1;
                for (int k1 = 0; k1 < k; k1++) {
                    final int l1 = padData[j1];
                    final int i2 = i1 + padData[j1 + 1];
                    if (GraphicsUtil.contains(l1, l1 + padData[j1 + 2], i2, i2 + padData[j1 + 3])) {
                        pressedKey = padData[j1 + 4];
                        currentKey = padData[j1 + 4];
                        System.out.println((new StringBuffer()).append("VPAD_KEY_PRESSED... ").append(pressedKey).toString());
                        break;
                    }
                    j1 += 5;
                }
            } else {
                final int l2 = padData.length / 5;
                // In landscape the pad is drawn rotated at the right edge and vertically centred,
                // so each rectangle is rotated to match: its stored y becomes an x offset into the
                // right strip, its x range is mirrored inside padWidth, and width and height swap.
                final int i3 = BaseCanvas.canvas.getWidth() - padHeight;
                final int j3 = (BaseCanvas.canvas.getHeight() - padWidth) / 2;
                int k3 = 1;
                for (int l3 = 0; l3 < l2; l3++) {
                    final int i4 = i3 + padData[k3 + 1];
                    final int j4 = j3 + (padWidth - (padData[k3] + padData[k3 + 2]));
                    if (GraphicsUtil.contains(i4, i4 + padData[k3 + 3], j4, (j4 + padData[k3 + 2]))) {
                        // Here the key comes from KeyMap.codes by button order, not from the key
                        // code stored in padData.
                        currentKey = pressedKey = KeyMap.codes[l3];
                        break;
                    }
                    k3 += 5;
                }
            }
        }
        // Double-tap timing
        tapTime = System.currentTimeMillis();
        // A press more than 500 ms after the last recorded time starts a new pair; lastTapTime
        // moves only when a pair starts.
        if (GraphicsUtil.abs((int) (lastTapTime - tapTime)) > 500) {
            firstTap = true;
            lastTapTime = tapTime;
        }
        if (firstTap) {
            firstTapTime = tapTime;
            firstTap = false;
            return;
        }
        // Example: presses at 1000 and 1300 ms; the first records firstTapTime 1000 and returns,
        // the second is within 500 ms, so tapTime ends as 300 and firstTap is set for the next
        // pair.
        secondTapTime = tapTime;
        firstTap = true;
        tapTime = GraphicsUtil.abs((int) (secondTapTime - firstTapTime));
    }

    /**
     * Ends pointer tracking without re-arming touch: parks the pointer at 2048 so every button
     * distance test misses, and clears the drag offsets.
     */
    public static void resetDrag() {
        pointerDown = false;
        touchReleased = true;
        pointerX = 2048;
        pointerY = 2048;
        pointerDeltaY = 0;
        dragY = 0;
        dragX = 0;
    }

    /**
     * Finishes a touch: re-arms the one-shot latch and clears both key fields, so a pad key set by
     * the press stops at release.
     */
    public final void endDrag() {
        touchArmed = true;
        pointerActive = false;
        pointerDown = false;
        resetDrag();
        pressedKey = 0;
        currentKey = 0;
    }

    /**
     * Turns movement into direction keys: every 24 pixels along an axis since that axis's anchor
     * emits one key and moves the anchor to the pointer. A vertical step overrides a horizontal
     * one from the same event. Example: anchor (100, 100) and drag to (70, 105): the x distance 30
     * gives 30 / 24 = 1 step with positive sign, so pressedKey becomes -3 and anchorX 70; the y
     * distance -5 gives no step.
     */
    public final void onPointerDragged(final int x, final int y) {
        dragX = x - pressX;
        dragY = y - pressY;
        // Movement since the previous drag event, positive when the pointer moves up.
        pointerDeltaY = pointerY - y;
        pointerX = x;
        pointerY = y;
        dragDistanceX = anchorX - x;
        dragDistanceY = anchorY - y;
        int i = dragDistanceX;
        int j = dragDistanceY;
        final int k = GraphicsUtil.abs(i);
        final int l = GraphicsUtil.abs(j);
        int i1;
        if (i > 0)
            i1 = 1;
        else
            i1 = -1;
        int j1;
        if (j > 0)
            j1 = 1;
        else
            j1 = -1;
        // Whole 24-pixel steps per axis; anything less than a step emits nothing and keeps the
        // anchor.
        int k1 = k / 24;
        int l1 = l / 24;
        if (k1 > 0 && i1 == -1) {
            pressedKey = -4;
            anchorX = x;
        } else if (k1 > 0 && i1 == 1) {
            pressedKey = -3;
            anchorX = x;
        }
        if (l1 > 0 && j1 == -1) {
            pressedKey = -2;
            anchorY = y;
            return;
        }
        if (l1 > 0 && j1 == 1) {
            pressedKey = -1;
            anchorY = y;
        }
    }

    /**
     * In the main menu queues a music restart for the end of the next frame; in any other state it
     * does nothing.
     */
    public final void hideAction() {
        if (state == 3 && stateReady) {
            soundPending = true;
            pendingSoundId = 0;
            pendingSoundLoop = 0;
        }
    }

    /**
     * Stops sound, queues the same restart as hideAction when in the main menu, and requests a
     * pause, which only the play state acts on.
     */
    public final void dismiss() {
        SoundPlayer.stop();
        if (state == 3 && stateReady) {
            soundPending = true;
            pendingSoundId = 0;
            pendingSoundLoop = 0;
        }
        // In the menu the flag is cleared again by the next menu action, so it lingers there
        // without effect.
        pauseRequested = true;
    }

    /**
     * One frame in fixed order: layout and orientation check, enterState for the change chosen
     * last frame, a decision switch that may choose a next state, drawing of the current state
     * only when nothing was chosen, cleanup of the state being left, softkeys, message and pad,
     * the pause check, and per-frame counters with pressedKey cleared. A chosen state takes effect
     * on the next frame, so the deciding frame draws no content for its state. Exceptions are
     * printed and the rest of the frame is skipped.
     */
    public final void renderFrame(final Graphics g) {
        try {
            layoutViewports();
            // Resets the screen fields to the full canvas after layoutViewports took the pad off,
            // so drawBottomBar and drawMessage later in this frame use the full size.
            screenWidth = BaseCanvas.canvas.getWidth();
            screenHeight = BaseCanvas.canvas.getHeight();
            windowWidth = screenWidth;
            windowHeight = screenHeight;
            GraphicsUtil.setClip(g, 0, 0, screenWidth, screenHeight);
            if (orientationMode == 1) {
                if (windowWidth > windowHeight) {
                    wrongOrientation = true;
                } else
                    wrongOrientation = false;
                // With the wrong orientation only the warning is drawn; the push and pop keep the
                // viewport stack balanced, and no input is decided this frame.
                if (wrongOrientation) {
                    scrollScreen();
                    setCurrentViewport(0);
                    fillBackground(g, 0);
                    GraphicsUtil.drawCentered(g, warningImage);
                    layoutChanged = false;
                    triggerAction();
                    return;
                }
            } else {
                screenWidth = BaseCanvas.canvas.getWidth();
                screenHeight = BaseCanvas.canvas.getHeight();
                windowWidth = screenWidth;
                windowHeight = screenHeight;
                GraphicsUtil.setClip(g, 0, 0, screenWidth, screenHeight);
            }
            // Applies the state chosen last frame before anything is decided for this one.
            enterState();

            int decided;
            decide:
            switch (state) {
            case 0:
                // Leaves the logo state only after one frame has drawn it; leaving runs initGame
                // below, so loading happens while the logo is on screen.
                decided = logoDrawn ? 1 : -1;
                break;

            case 1:
                // stateTicks counts from entry to state 0, including the loading frames; at 56 the
                // title goes to 6 when a save was found, otherwise to 5, and 5 leads to 6, 6 to
                // the splash 4, and the splash to the menu 3.
                decided = stateTicks >= 56 ? (hasSavedGame ? 6 : 5) : -1;
                break;

            case 2:
                decided = -1;
                switch (gameId) {
                // A finished game (its state 3) marks the next entry as fresh, clears
                // transitioning so cleanup saves and releases the game, and returns to the menu
                // with menu 1 preloaded; keepMenu stops enterState replacing it, and state stays 2
                // so the play cleanup runs.
                case 100:
                    if (sudoku.state == 3) {
                        SoundPlayer.stop();
                        setSlotEnabled(true);
                        transitioning = false;
                        nextState = 3;
                        state = 2;
                        SoftKeys.keepMenu = true;
                        SoftKeys.loadMenu(1);
                        SoftKeys.selectMenu(1);
                        SoftKeys.resetCursor();
                        decided = 3;
                    }
                    break;

                case 101:
                    if (memory.state == 3) {
                        SoundPlayer.stop();
                        setSlotEnabled(true);
                        transitioning = false;
                        nextState = 3;
                        state = 2;
                        SoftKeys.keepMenu = true;
                        SoftKeys.loadMenu(1);
                        SoftKeys.selectMenu(1);
                        SoftKeys.resetCursor();
                        decided = 3;
                    }
                    break;

                // The math game ends the same way; otherwise its pair matching is handled here
                // while it plays (state 2) and no message is up.
                case 110:
                    if (math.state == 3) {
                        SoundPlayer.stop();
                        setSlotEnabled(true);
                        transitioning = false;
                        nextState = 3;
                        state = 2;
                        SoftKeys.keepMenu = true;
                        SoftKeys.loadMenu(1);
                        SoftKeys.selectMenu(1);
                        SoftKeys.resetCursor();
                        decided = 3;
                        break;
                    }
                    // While its message is up, input waits until drawMessage reports it dismissed
                    // with messageState 2.
                    if (math.messageShown) {
                        if (messageState == 2) {
                            math.messageShown = false;
                        }
                    } else if (math.state == 2) {
                        // The cancel key or a touch within 18 pixels of the cancel button drops
                        // the selection; a touch on the confirm button acts as select once, by
                        // clearing touchArmed.
                        if (isCancelKey()) {
                            math.selected = -1;
                        }
                        if (touchArmed && pointerDown) {
                            if (GraphicsUtil.distance(math.cancelX - pointerX, math.cancelY - pointerY) <= 18) {
                                math.selected = -1;
                            }
                            if (GraphicsUtil.distance(math.confirmX - pointerX, math.confirmY - pointerY) <= 18) {
                                pressedKey = -5;
                                touchArmed = false;
                            }
                        }
                        // First select marks the tile under the cursor; a second select always
                        // ends the selection, and when it is on a different tile whose column-5
                        // value matches, both tiles go.
                        if (pressedKey == -5) {
                            if (math.selected == -1) {
                                math.selected = math.cursor;
                                math.selectTimer = 0;
                            } else {
                                if (math.selected != math.cursor) {
                                    int first = math.cursor;
                                    int second = math.selected;
                                    // A matching pair is removed and the cursor jumps to the nearest free tile
                                    if (math.tiles[first][5] == math.tiles[second][5]) {
                                        // The removed tile's position is kept to find the nearest
                                        // remaining tile afterwards.
                                        int tileX = math.tiles[first][3];
                                        int tileY = math.tiles[first][4];
                                        // Survivors are copied into a scratch array and back so
                                        // the list stays packed at the front; only columns 0 to 5
                                        // are copied, and column 6 is read only after
                                        // math.rebuild. Example: 10 tiles become 8 packed rows.
                                        int[][] remaining = new int[math.tileCount - 2][7];
                                        math.tiles[second][5] = -1;
                                        math.tiles[first][5] = -1;
                                        int kept = 0;
                                        for (int n = 0; n < math.tileCount; n++) {
                                            if (math.tiles[n][5] != -1) {
                                                remaining[kept][0] = math.tiles[n][0];
                                                remaining[kept][1] = math.tiles[n][1];
                                                remaining[kept][2] = math.tiles[n][2];
                                                remaining[kept][3] = math.tiles[n][3];
                                                remaining[kept][4] = math.tiles[n][4];
                                                remaining[kept][5] = math.tiles[n][5];
                                                kept++;
                                            }
                                        }
                                        math.tileCount -= 2;
                                        for (int n = 0; n < math.tileCount; n++) {
                                            math.tiles[n][0] = remaining[n][0];
                                            math.tiles[n][1] = remaining[n][1];
                                            math.tiles[n][2] = remaining[n][2];
                                            math.tiles[n][3] = remaining[n][3];
                                            math.tiles[n][4] = remaining[n][4];
                                            math.tiles[n][5] = remaining[n][5];
                                        }
                                        math.rebuild();
                                        int count = math.tileCount;
                                        math.nearest = -1;
                                        // Among tiles whose column 6 is 1, picks the one with the
                                        // smallest squared distance to the removed tile; a tie
                                        // keeps the earlier index because only a strictly larger
                                        // distance is replaced.
                                        for (int n = 0; n < count; n++) {
                                            if (math.tiles[n][6] == 1) {
                                                if (math.nearest == -1) {
                                                    math.nearest = n;
                                                } else if (GraphicsUtil.distanceSquared(tileX - math.tiles[math.nearest][3],
                                                        tileY - math.tiles[math.nearest][4]) > GraphicsUtil.distanceSquared(tileX
                                                        - math.tiles[n][3], tileY - math.tiles[n][4])) {
                                                    math.nearest = n;
                                                }
                                            }
                                        }
                                        // When no tile qualifies the cursor stays where it was.
                                        if (math.nearest != -1) {
                                            math.cursor = math.nearest;
                                            math.focusCursor();
                                        }
                                    }
                                }
                                math.selected = -1;
                            }
                        }
                        math.update();
                    }
                    break;
                }
                break;

            // Menu actions come from SoftKeys.pollAction, -1 meaning none, and any action clears a
            // pending pause request. Actions 100, 101 and 110 set gameId and gameIndex and open
            // the level picker.
            case 3:
                int action = SoftKeys.pollAction();
                if (action != -1) {
                    pauseRequested = false;
                    switch (action) {
                    case 100:
                        gameId = 100;
                        gameIndex = 0;
                        decided = 8;
                        break decide;

                    case 101:
                        gameId = 101;
                        gameIndex = 1;
                        decided = 8;
                        break decide;

                    case 110:
                        gameId = 110;
                        gameIndex = 2;
                        decided = 8;
                        break decide;

                    // Action 131 quits through the MIDlet.
                    case 131:
                        midlet.quit();
                        break;

                    // Resume works only after a pause (previousState 2): it restores the saved
                    // icons and goes back to play directly. transitioning stays set, so the next
                    // enterState is skipped and the kept game object simply carries on. Without a
                    // pause it falls through to no change.
                    case 133:
                        transitioning = true;
                        if (previousState == 2) {
                            nextState = 2;
                            state = 2;
                            rightSoftkey = savedRightSoftkey;
                            leftSoftkey = savedLeftSoftkey;
                            // On resume the font cache is cleared, and the memory game is told to
                            // redraw fully.
                            switch (gameIndex) {
                            case 0:
                                if (sudoku != null) {
                                    TextFont.clearCache();
                                }
                                break;

                            case 1:
                                if (memory != null) {
                                    TextFont.clearCache();
                                    memory.redraw = true;
                                }
                                break;

                            case 2:
                                if (math != null) {
                                    TextFont.clearCache();
                                }
                                break;
                            }
                            decided = 2;
                            break decide;
                        }
                        break;

                    // Action 134 leaves play for the menu with menu 1 preselected; state goes back
                    // to 2 and transitioning is cleared so the play cleanup saves and releases the
                    // game.
                    case 134:
                        transitioning = false;
                        nextState = 3;
                        state = 2;
                        SoftKeys.keepMenu = true;
                        SoftKeys.loadMenu(1);
                        SoftKeys.selectMenu(1);
                        SoftKeys.resetCursor();
                        decided = 3;
                        break decide;

                    // Action 136 does the same without preloading a menu, so enterState loads menu
                    // 0.
                    case 136:
                        transitioning = false;
                        nextState = 3;
                        state = 2;
                        decided = 3;
                        break decide;
                    }
                }
                decided = -1;
                break;

            case 4:
                // The splash ends once its message was dismissed or on a select press.
                decided = messageState == 2 ? 3 : (pressedKey == -5 ? 3 : -1);
                break;

            case 5:
                // States 5 and 6 advance on any menu action.
                decided = SoftKeys.pollAction() != -1 ? 6 : -1;
                break;

            case 6:
                decided = SoftKeys.pollAction() != -1 ? 4 : -1;
                break;

            // Level picker with three modes in PadController.mode: 2 asks continue or new, 0
            // chooses the difficulty, 1 browses puzzles. The left softkey returns to menu 1 from
            // any mode.
            case 8:
                if (isOkTapped()) {
                    SoftKeys.keepMenu = true;
                    SoftKeys.loadMenu(1);
                    SoftKeys.selectMenu(1);
                    decided = 3;
                    break;
                }
                // The right softkey counts as select.
                if (isButtonOneTapped())
                    pressedKey = -5;
                if (PadController.mode == 2) {
                    switch (pressedKey) {
                    case -5:
                        // Cursor 0 continues the saved session with newGame false; cursor 1 marks
                        // a fresh start and moves on to difficulty choice.
                        if (PadController.cursor == 0) {
                            newGame[gameIndex] = false;
                            decided = 2;
                            break decide;
                        }
                        newGame[gameIndex] = true;
                        PadController.cursor = 0;
                        PadController.mode = 0;
                        break;

                    case -2:
                        // Keeps the cursor within 0 and 1 in this two-line prompt.
                        if (PadController.cursor <= 0)
                            PadController.cursor++;
                        break;

                    case -1:
                        if (PadController.cursor > 0)
                            PadController.cursor--;
                        break;
                    }
                } else if (PadController.mode == 0) {
                    switch (pressedKey) {
                    case -5:
                        // The memory game has no puzzle list, so choosing its difficulty starts
                        // play at once.
                        if (gameIndex == 1) {
                            switch (PadController.cursor) {
                            case 0:
                                PadController.difficulty = 0;
                                break;

                            case 1:
                                PadController.difficulty = 1;
                                break;

                            case 2:
                                PadController.difficulty = 2;
                                break;
                            }
                            difficulty[gameIndex] = PadController.difficulty;
                            decided = 2;
                            break decide;
                        }
                        switch (PadController.cursor) {
                        case 0:
                            PadController.difficulty = 0;
                            break;

                        case 1:
                            PadController.difficulty = 1;
                            break;

                        case 2:
                            PadController.difficulty = 2;
                            break;
                        }
                        difficulty[gameIndex] = PadController.difficulty;
                        PadController.puzzle = nextPuzzle[PadController.game][PadController.difficulty];
                        // Start from the suggested puzzle and take the first one not yet solved
                        int game = PadController.game;
                        int level = PadController.difficulty;
                        int start = PadController.puzzle;
                        // found defaults to the start, so when every puzzle of the level is solved
                        // the suggested one is kept; the guard avoids a modulo by zero. Example:
                        // count 20, start 18, puzzles 18 and 19 solved and 0 not, so j runs 18,
                        // 19, 0 and found is 0.
                        int found = start % (PadController.puzzleCount != 0 ? PadController.puzzleCount : 1);
                        for (int i = 0; i < PadController.puzzleCount; i++) {
                            int j = (i + start) % (PadController.puzzleCount != 0 ? PadController.puzzleCount : 1);
                            if (solvedPuzzles[game][level * PadController.puzzleCount + j] == 0) {
                                found = j;
                                break;
                            }
                        }
                        PadController.puzzle = found;
                        PadController.cursor = 0;
                        PadController.mode = 1;
                        break;

                    case -2:
                        if (PadController.cursor < 2)
                            PadController.cursor++;
                        break;

                    case -1:
                        if (PadController.cursor > 0)
                            PadController.cursor--;
                        break;
                    }
                } else {
                    switch (pressedKey) {
                    case -5:
                        decided = 2;
                        break decide;

                    // Right and left step through puzzles with wraparound, e.g. forward from 19 of
                    // 20 to 0 and back from 0 to 19.
                    case -4:
                        if (++PadController.puzzle >= PadController.puzzleCount)
                            PadController.puzzle = 0;
                        break;

                    case -3:
                        if (--PadController.puzzle < 0)
                            PadController.puzzle = PadController.puzzleCount - 1;
                        break;
                    }
                }
                decided = -1;
                break;

            default:
                decided = -1;
                break;
            }
            // -1 means stay in the current state and draw it this frame.
            nextState = decided;

            if (nextState == -1) {
                switch (state) {
                case 0:
                    // Viewport 1 is pushed and viewport 0 used for a full-canvas fill and the
                    // centred logo; the pop returns to viewport 1.
                    setCurrentViewport(1);
                    scrollScreen();
                    setCurrentViewport(0);
                    fillBackground(g, 5833049);
                    GraphicsUtil.drawImage(g, logoImage, BaseCanvas.canvas.getWidth() - GraphicsUtil.width(logoImage) >> 1,
                            BaseCanvas.canvas.getHeight() - GraphicsUtil.height(logoImage) >> 1);
                    triggerAction();
                    logoDrawn = true;
                    break;

                case 1:
                    setCurrentViewport(0);
                    scrollScreen();
                    setCurrentViewport(0);
                    fillBackground(g, 5833049);
                    GraphicsUtil.drawImage(g, logoImage, BaseCanvas.canvas.getWidth() - GraphicsUtil.width(logoImage) >> 1,
                            BaseCanvas.canvas.getHeight() - GraphicsUtil.height(logoImage) >> 1);
                    triggerAction();
                    break;

                case 2:
                    setCurrentViewport(1);
                    // After a layout change the game object gets the new viewport 1 size,
                    // orientation and viewport 0 size before it draws.
                    if (layoutChanged) {
                        switch (gameIndex) {
                        case 0:
                            if (sudoku != null) {
                                sudoku.width = getViewWidth();
                                sudoku.height = getViewHeight();
                                sudoku.landscape = isLandscape();
                                sudoku.fullWidth = getPrimaryWidth(0);
                                sudoku.fullHeight = getPrimaryHeight(0);
                            }
                            break;

                        case 1:
                            if (memory != null) {
                                memory.width = getViewWidth();
                                memory.height = getViewHeight();
                                memory.fullHeight = getPrimaryHeight(0);
                                memory.redraw = true;
                            }
                            break;

                        case 2:
                            if (math != null) {
                                math.width = getViewWidth();
                                math.height = getViewHeight();
                                math.fullWidth = getPrimaryWidth(0);
                                math.fullHeight = getPrimaryHeight(0);
                            }
                            break;
                        }
                    }
                    switch (gameId) {
                    case 100:
                        // Sudoku's own states: 1 loads resources, 2 plays, and 3 is picked up by
                        // the decision step.
                        switch (sudoku.state) {
                        case 1:
                            SoftKeys.drawLoading(g);
                            // Resources are loaded one at a time while the progress bar fills
                            switch (sudoku.loadStep) {
                            // Even steps load one resource each and odd steps only move the bar;
                            // step 0 loads the bar and title images, which the drawing below needs
                            // on every step.
                            case 0:
                                sudoku.titleImage = GraphicsUtil.loadImage(64, 4);
                                sudoku.barFrameImage = GraphicsUtil.loadImage(67, 4);
                                sudoku.barFillImage = GraphicsUtil.loadImage(68, 4);
                                break;

                            case 2:
                                sudoku.boardImage = GraphicsUtil.loadImage(74, 10);
                                break;

                            case 4:
                                sudoku.cursorImage = GraphicsUtil.loadImage(75, 10);
                                break;

                            case 6:
                                sudoku.cellSprites = new Sprite(76, 10, 4, 2);
                                break;

                            case 8:
                                sudoku.digitSprites = new Sprite(77, 10, 9, 3);
                                break;

                            case 10:
                                sudoku.sparkleSprites = new Sprite(78, 10, 2, 1);
                                break;

                            case 12:
                                sudoku.starSprites = new Sprite(79, 10, 12, 1);
                                break;

                            case 14:
                                sudoku.penImage = GraphicsUtil.loadImage(80, 10);
                                break;

                            case 16:
                                sudoku.clearImage = GraphicsUtil.loadImage(81, 10);
                                break;

                            case 18:
                                sudoku.pickerSprites = new Sprite(82, 10, 10, 1);
                                break;

                            case 20:
                                sudoku.pickedSprites = new Sprite(83, 10, 9, 1);
                                break;

                            case 22:
                                sudoku.timerImage = GraphicsUtil.loadImage(84, 10);
                                break;

                            case 24:
                                sudoku.timeDigits = GraphicsUtil.loadImage(63, 4);
                                break;

                            case 26:
                                sudoku.backgroundTile = GraphicsUtil.loadImage(57, 4);
                                break;
                            }
                            sudoku.loadStep++;
                            int frameWidth = GraphicsUtil.width(sudoku.barFrameImage);
                            int frameHeight = GraphicsUtil.height(sudoku.barFrameImage);
                            // The bar fills over 32 steps; e.g. a 200-pixel fill image at step 16
                            // shows 200 * 16 / 32 = 100 pixels, centred in the frame.
                            int fillWidth = GraphicsUtil.width(sudoku.barFillImage) * sudoku.loadStep / 32;
                            int fillHeight = GraphicsUtil.height(sudoku.barFillImage);
                            int titleWidth = GraphicsUtil.width(sudoku.titleImage);
                            int titleHeight = GraphicsUtil.height(sudoku.titleImage);
                            int barX = (sudoku.width - frameWidth) / 2;
                            int barY = sudoku.height / 2;
                            GraphicsUtil.drawImage(g, sudoku.barFrameImage, barX, barY);
                            GraphicsUtil.drawRegion(g, sudoku.barFillImage, barX + (frameWidth - fillWidth) / 2,
                                    barY + (frameHeight - fillHeight) / 2, 0, 0, fillWidth, fillHeight);
                            GraphicsUtil.drawImage(g, sudoku.titleImage, barX + (frameWidth - titleWidth) / 2, barY - titleHeight);
                            // After step 32 the loading images are released and a fresh board is
                            // built from the chosen puzzle.
                            if (sudoku.loadStep >= 32) {
                                sudoku.titleImage = null;
                                sudoku.barFrameImage = null;
                                sudoku.barFillImage = null;
                                sudoku.state = 2;
                                sudoku.difficulty = difficulty[gameIndex];
                                sudoku.puzzle = PadController.puzzle;
                                sudoku.grid = new byte[9][9];
                                sudoku.cellTypes = new byte[9][9];
                                sudoku.rowUsed = new byte[9][10];
                                sudoku.columnUsed = new byte[9][10];
                                sudoku.boxUsed = new byte[9][10];
                                for (int row = 0; row < 9; row++) {
                                    for (int col = 0; col < 9; col++) {
                                        sudoku.setValue(row, col, (byte) 0);
                                        sudoku.setCellType(row, col, (byte) 0);
                                    }
                                }
                                for (int row = 0; row < 9; row++) {
                                    for (byte digit = 1; digit < 10; digit++) {
                                        sudoku.rowUsed[row][digit] = 0;
                                        sudoku.columnUsed[row][digit] = 0;
                                        sudoku.boxUsed[row][digit] = 0;
                                    }
                                }
                                // Each character maps to its index in " 123456789", so a space is
                                // 0 (empty) and '7' is 7; cells fill row by row, so the tenth
                                // character lands in row 1, column 0.
                                String layout = sudoku.puzzles[sudoku.difficulty][sudoku.puzzle];
                                int length = layout.length();
                                int col = 0;
                                int row = 0;
                                for (int n = 0; n < length; n++) {
                                    sudoku.setValue(row, col, (byte) " 123456789".indexOf(layout.charAt(n)));
                                    if (++col > 8) {
                                        col = 0;
                                        row++;
                                    }
                                }
                                // Given digits that pass isValid become type 2, which the picker
                                // and clear paths below refuse to edit.
                                for (int r = 0; r < 9; r++) {
                                    for (int c = 0; c < 9; c++) {
                                        if (sudoku.getValue(r, c) != 0 && sudoku.isValid(r, c)) {
                                            sudoku.setCellType(r, c, (byte) 2);
                                        }
                                    }
                                }
                                sudoku.boardWidth = GraphicsUtil.width(sudoku.boardImage);
                                sudoku.boardHeight = GraphicsUtil.height(sudoku.boardImage);
                                sudoku.boardX = (sudoku.width - sudoku.boardWidth) / 2;
                                // The board is centred on 80% of its height and kept at least 54
                                // pixels from the top; when viewport 1 starts above the canvas the
                                // result is always abs(viewY) + 54, e.g. 94 for viewY -40.
                                sudoku.boardY = (sudoku.height - sudoku.boardHeight * 80 / 100) / 2;
                                int viewY;
                                if ((viewY = getViewY()) < 0) {
                                    sudoku.boardY = GraphicsUtil.abs(viewY);
                                    if (sudoku.boardY < GraphicsUtil.abs(viewY) + 54) {
                                        sudoku.boardY = GraphicsUtil.abs(viewY) + 54;
                                    }
                                } else if (sudoku.boardY < 54) {
                                    sudoku.boardY = 54;
                                }
                                sudoku.sparkleFrame = 0;
                                sudoku.starFrame = 0;
                                sudoku.cursorColumn = 0;
                                sudoku.cursorRow = 0;
                                int fullWidth = sudoku.fullWidth;
                                int fullHeight = sudoku.fullHeight;
                                sudoku.clearWidth = GraphicsUtil.width(sudoku.clearImage);
                                sudoku.clearHeight = GraphicsUtil.height(sudoku.clearImage);
                                // The clear button sits at the bottom-right of viewport 0 and the
                                // pen two button widths to its left; e.g. full width 240 and clear
                                // width 30 give clearX 223 and penX 163.
                                sudoku.clearX = fullWidth - (sudoku.clearWidth >> 1) - 2;
                                sudoku.clearY = fullHeight - (sudoku.clearHeight >> 1) - 2;
                                sudoku.penHeight = GraphicsUtil.height(sudoku.penImage);
                                sudoku.penX = sudoku.clearX - (sudoku.clearWidth << 1);
                                sudoku.penY = fullHeight - (sudoku.penHeight >> 1) - 2;
                                sudoku.pickerOpen = false;
                                sudoku.pickerIndex = 0;
                                sudoku.pickerAnim = 0;
                                sudoku.finalTime = 0;
                                sudoku.solved = false;
                                sudoku.markErrors = false;
                                sudoku.markHints = false;
                                sudoku.markNotes = false;
                                sudoku.tickCount = 0;
                                sudoku.elapsed = 0;
                                // newGame false means continue, so the saved session is read over
                                // the fresh board; otherwise the flag is cleared so a later entry
                                // offers to continue.
                                if (!isSlotEnabled()) {
                                    sudoku.loadSaved();
                                } else {
                                    setSlotEnabled(false);
                                }
                            }
                            break;

                        case 2:
                            // Setting slotIndex to 0 during play stops handleKey from remapping
                            // digit keys.
                            slotIndex = gameIndex;
                            if (sudoku.landscape == 1) {
                                sudoku.boardY = (sudoku.height - sudoku.boardHeight * 85 / 100) / 2;
                            }
                            scrollScreen();
                            setCurrentViewport(0);
                            int tileWidth = GraphicsUtil.width(sudoku.backgroundTile);
                            int tileHeight = GraphicsUtil.height(sudoku.backgroundTile);
                            // One extra tile per axis plus centring covers the view; e.g. width
                            // 240 with 64-pixel tiles gives 4 columns starting at x -8.
                            int columns = getViewWidth() / tileWidth + 1;
                            int rows = getViewHeight() / tileHeight + 1;
                            int tilesX = getViewWidth() - columns * tileWidth >> 1;
                            int tilesY = getViewHeight() - rows * tileHeight >> 1;
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < columns; col++) {
                                    GraphicsUtil.drawImage(g, sudoku.backgroundTile, tilesX + col * tileWidth, tilesY + row * tileHeight);
                                }
                            }
                            triggerAction();
                            // Once solved only select matters; it ends the game by setting its
                            // state to 3, which the next decision step handles.
                            if (sudoku.solved) {
                                if (pressedKey == -5) {
                                    sudoku.state = 3;
                                    pressedKey = 0;
                                }
                            } else {
                                // The cancel key and a touch on the clear button both become '0'
                                // (48).
                                if (isCancelKey()) {
                                    pressedKey = 48;
                                }
                                if (touchArmed && pointerDown) {
                                    if (GraphicsUtil.distance(sudoku.clearX - pointerX, sudoku.clearY - pointerY) <= 18) {
                                        pressedKey = 48;
                                        touchArmed = false;
                                    }
                                    // The pen toggles the picker; it opens only on an editable
                                    // cell, and the touch latch stops it toggling again during the
                                    // same touch.
                                    if (GraphicsUtil.distance(sudoku.penX - pointerX, sudoku.penY - pointerY) <= 18) {
                                        if (sudoku.pickerOpen) {
                                            sudoku.pickerOpen = false;
                                            sudoku.refreshPicker();
                                        } else if (sudoku.getCellType(sudoku.cursorRow, sudoku.cursorColumn) != 2) {
                                            sudoku.pickerOpen = true;
                                            sudoku.showPicker();
                                            sudoku.pickerAnim = 64;
                                            sudoku.preparePicker(sudoku.cursorColumn, sudoku.cursorRow);
                                        }
                                        touchArmed = false;
                                    }
                                    // Picker hit test: ten items centred along y 42; item 9 has a
                                    // larger box and closes the picker instead of choosing.
                                    if (sudoku.pickerOpen) {
                                        int itemWidth = sudoku.pickerSprites.frameWidth();
                                        int itemHeight = sudoku.pickerSprites.frameHeight;
                                        int itemX = (sudoku.fullWidth - itemWidth * 10) / 2;
                                        for (int n = 0; n < 10; n++) {
                                            int halfWidth = itemWidth >> 1;
                                            int halfHeight = itemHeight >> 1;
                                            if (n == 9) {
                                                halfWidth = itemWidth << 1;
                                                halfHeight = itemHeight;
                                            }
                                            if (GraphicsUtil.contains(itemX - halfWidth, itemX + halfWidth, 42 - halfHeight, halfHeight + 42)) {
                                                if (n != 9) {
                                                    touchArmed = false;
                                                    sudoku.pickerIndex = n;
                                                    sudoku.refreshPicker();
                                                    break;
                                                }
                                                sudoku.pickerOpen = false;
                                                sudoku.refreshPicker();
                                            }
                                            itemX += itemWidth;
                                        }
                                    }
                                }
                                // With the picker closed, select opens it on an editable cell,
                                // directions move the cursor within 0 to 8, and '0' to '9' (48 to
                                // 57) go to enterDigit.
                                if (!sudoku.pickerOpen) {
                                    switch (pressedKey) {
                                    case -5:
                                        if (sudoku.getCellType(sudoku.cursorRow, sudoku.cursorColumn) != 2) {
                                            sudoku.pickerOpen = true;
                                            sudoku.showPicker();
                                            sudoku.pickerAnim = 64;
                                            sudoku.preparePicker(sudoku.cursorColumn, sudoku.cursorRow);
                                            pressedKey = 0;
                                        }
                                        break;

                                    case -4:
                                        if (sudoku.cursorColumn < 8)
                                            sudoku.cursorColumn++;
                                        break;

                                    case -3:
                                        if (sudoku.cursorColumn > 0)
                                            sudoku.cursorColumn--;
                                        break;

                                    case -2:
                                        if (sudoku.cursorRow < 8)
                                            sudoku.cursorRow++;
                                        break;

                                    case -1:
                                        if (sudoku.cursorRow > 0)
                                            sudoku.cursorRow--;
                                        break;

                                    case 48:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 0);
                                        break;

                                    case 49:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 1);
                                        break;

                                    case 50:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 2);
                                        break;

                                    case 51:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 3);
                                        break;

                                    case 52:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 4);
                                        break;

                                    case 53:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 5);
                                        break;

                                    case 54:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 6);
                                        break;

                                    case 55:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 7);
                                        break;

                                    case 56:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 8);
                                        break;

                                    case 57:
                                        sudoku.enterDigit(sudoku.cursorColumn, sudoku.cursorRow, (byte) 9);
                                        break;
                                    }
                                } else {
                                    // Inside the picker '1' to '9' pick entries 0 to 8, left and
                                    // right cycle through 0 to 8 with wraparound, select closes
                                    // it, and '0' writes pickedValue into an editable cell.
                                    switch (pressedKey) {
                                    case 49:
                                        sudoku.pickerIndex = 0;
                                        sudoku.refreshPicker();
                                        break;

                                    case 50:
                                        sudoku.pickerIndex = 1;
                                        sudoku.refreshPicker();
                                        break;

                                    case 51:
                                        sudoku.pickerIndex = 2;
                                        sudoku.refreshPicker();
                                        break;

                                    case 52:
                                        sudoku.pickerIndex = 3;
                                        sudoku.refreshPicker();
                                        break;

                                    case 53:
                                        sudoku.pickerIndex = 4;
                                        sudoku.refreshPicker();
                                        break;

                                    case 54:
                                        sudoku.pickerIndex = 5;
                                        sudoku.refreshPicker();
                                        break;

                                    case 55:
                                        sudoku.pickerIndex = 6;
                                        sudoku.refreshPicker();
                                        break;

                                    case 56:
                                        sudoku.pickerIndex = 7;
                                        sudoku.refreshPicker();
                                        break;

                                    case 57:
                                        sudoku.pickerIndex = 8;
                                        sudoku.refreshPicker();
                                        break;
                                    }
                                    if (pressedKey == -3) {
                                        if (sudoku.pickerIndex > 0) {
                                            sudoku.pickerIndex--;
                                        } else {
                                            sudoku.pickerIndex = 8;
                                        }
                                        sudoku.refreshPicker();
                                    } else if (pressedKey == -4) {
                                        if (sudoku.pickerIndex < 8) {
                                            sudoku.pickerIndex++;
                                        } else {
                                            sudoku.pickerIndex = 0;
                                        }
                                        sudoku.refreshPicker();
                                    } else if (pressedKey == -5) {
                                        sudoku.pickerOpen = false;
                                        sudoku.refreshPicker();
                                        pressedKey = 0;
                                    } else if (pressedKey == 48) {
                                        if (sudoku.getCellType(sudoku.cursorRow, sudoku.cursorColumn) != 2) {
                                            sudoku.setValue(sudoku.cursorRow, sudoku.cursorColumn, (byte) sudoku.pickedValue);
                                        }
                                        sudoku.pickerOpen = false;
                                    }
                                }
                            }
                            GraphicsUtil.drawImage(g, sudoku.boardImage, sudoku.boardX, sudoku.boardY);
                            // Counts cells that are empty or in conflict; zero means solved
                            int unsolved = 0;
                            int position = 0;
                            for (int row = 0; row < 9; row++) {
                                for (int col = 0; col < 9; col++) {
                                    int digitOffset = 0;
                                    int cellFrame = 0;
                                    byte type = sudoku.getCellType(row, col);
                                    byte value = sudoku.getValue(row, col);
                                    boolean valid = sudoku.isValid(row, col);
                                    // A cell that is both empty and invalid counts twice, which
                                    // still only matters as non-zero.
                                    if (value == 0) {
                                        unsolved++;
                                    }
                                    if (!valid) {
                                        unsolved++;
                                    }
                                    // On level 2 player digits are drawn neutrally, hiding
                                    // mistakes; otherwise an invalid entry uses frame 1 with digit
                                    // set 0 and a valid one frame 2 with set 9, while givens use
                                    // frame 3 with set 18.
                                    if (sudoku.difficulty == 2) {
                                        cellFrame = 0;
                                        digitOffset = 18;
                                        if (type == 2) {
                                            cellFrame = 3;
                                        }
                                    } else {
                                        if (type != 2) {
                                            if (value != 0) {
                                                if (!valid) {
                                                    cellFrame = 1;
                                                    digitOffset = 0;
                                                } else {
                                                    cellFrame = 2;
                                                    digitOffset = 9;
                                                }
                                            }
                                        } else {
                                            cellFrame = 3;
                                            digitOffset = 18;
                                        }
                                        // On level 1 the cell under the cursor is drawn neutrally,
                                        // so its validity is hidden while selected.
                                        if (sudoku.difficulty == 1 && col == sudoku.cursorColumn && row == sudoku.cursorRow && type != 2) {
                                            cellFrame = 0;
                                            digitOffset = 18;
                                        }
                                    }
                                    // cellPositions holds x,y pairs in row-major order, read in
                                    // step with the loops.
                                    int cellX = sudoku.cellPositions[position++] + sudoku.boardX;
                                    int cellY = sudoku.cellPositions[position++] + sudoku.boardY;
                                    int shiftX = 0;
                                    int shiftY = 0;
                                    int blink = 0;
                                    // The editable cell under the cursor is raised by (-1, -4) and
                                    // uses the blink frame, plus 4, on every fourth frame; e.g. a
                                    // valid entry on frame 8 draws cell frame 6.
                                    if (col == sudoku.cursorColumn && row == sudoku.cursorRow && type != 2) {
                                        shiftX = -1;
                                        shiftY = -4;
                                        if ((frameCount & 3) <= 0) {
                                            blink = 4;
                                        }
                                    }
                                    sudoku.cellSprites.draw(g, cellFrame + blink, cellX + shiftX, cellY + shiftY);
                                    if (value != 0) {
                                        sudoku.digitSprites.draw(g, value - 1 + digitOffset, cellX + shiftX + 3, cellY + shiftY + 1);
                                    }
                                }
                            }
                            // Sparkles alternate between frames 0 and 1 and stars cycle 0 to 10,
                            // each advancing every fourth frame.
                            if ((frameCount & 3) <= 0) {
                                sudoku.sparkleFrame++;
                                sudoku.starFrame++;
                            }
                            sudoku.sparkleFrame &= 1;
                            sudoku.starFrame %= 11;
                            sudoku.sparkleSprites.draw(g, sudoku.sparkleFrame, sudoku.boardX + 18, sudoku.boardY + 183);
                            sudoku.sparkleSprites.draw(g, sudoku.sparkleFrame, sudoku.boardX + 105, sudoku.boardY + 221);
                            sudoku.starSprites.draw(g, sudoku.starFrame, sudoku.boardX + 5, sudoku.boardY + 137);
                            sudoku.starSprites.draw(g, sudoku.starFrame, sudoku.boardX + 278, sudoku.boardY + 95);
                            sudoku.starSprites.draw(g, sudoku.starFrame, sudoku.boardX + 163, sudoku.boardY + 228);
                            // Solved means no empty or invalid cell with the picker closed. The
                            // first solved frame records the time, marks slot difficulty * 20 +
                            // puzzle, sets the next suggestion to (puzzle + 1) % 20 and plays an
                            // effect; e.g. puzzle 19 on level 1 marks slot 39 and suggests 0.
                            // Later frames just keep the message up.
                            if (!sudoku.pickerOpen && unsolved == 0) {
                                if (!sudoku.solved) {
                                    sudoku.finalTime = sudoku.elapsed;
                                    int solvedSlot = sudoku.difficulty * 20 + sudoku.puzzle;
                                    solvedPuzzles[gameIndex][solvedSlot] = 1;
                                    sudoku.puzzle++;
                                    nextPuzzle[gameIndex][sudoku.difficulty] = sudoku.puzzle % 20;
                                    recordScore(gameIndex, sudoku.finalTime, sudoku.difficulty);
                                    SoundPlayer.playEffect(1, 1);
                                }
                                showMessage(32, -5, 3);
                                sudoku.solved = true;
                                // Clearing the press stops the select that finished the puzzle
                                // from also ending the game.
                                pressedKey = 0;
                            }
                            // The shift binds after the addition: row 2, column 3 gives (3 + 18) *
                            // 2 = 42, the index of that cell's x, with y at 43.
                            int cursorIndex = sudoku.cursorColumn + sudoku.cursorRow * 9 << 1;
                            int cursorX = sudoku.cellPositions[cursorIndex++];
                            int cursorY = sudoku.cellPositions[cursorIndex];
                            // The cursor marker shows on 5 of every 8 frames.
                            if ((frameCount & 7) < 5) {
                                GraphicsUtil.drawImage(g, sudoku.cursorImage, sudoku.boardX + cursorX + 9, sudoku.boardY + cursorY - 24);
                            }
                            setCurrentViewport(0);
                            GraphicsUtil.drawAnchored(g, sudoku.clearImage, sudoku.clearX, sudoku.clearY, 3, 0);
                            GraphicsUtil.drawAnchored(g, sudoku.penImage, sudoku.penX, sudoku.penY, 3, 0);
                            if (sudoku.pickerOpen) {
                                int itemWidth = sudoku.pickerSprites.frameWidth();
                                int pickedWidth = sudoku.pickedSprites.frameWidth();
                                int itemX = (sudoku.fullWidth - itemWidth * 10) / 2;
                                int selection = sudoku.pickerIndex;
                                int pickedX = 0;
                                int pickedY = 0;
                                int pickedFrame = 0;
                                // The chosen entry is skipped in the row and drawn last with the
                                // larger sprite, moved right if it would cross the left edge;
                                // entry 9 is offset by half an item.
                                for (int n = 0; n < 10; n++) {
                                    if (selection == n && n != 9) {
                                        pickedX = itemX;
                                        pickedY = 42;
                                        pickedFrame = n;
                                        if (pickedX - (pickedWidth >> 1) < 0) {
                                            pickedX = pickedWidth >> 1;
                                        }
                                    } else {
                                        if (n == 9) {
                                            itemX += itemWidth >> 1;
                                        }
                                        sudoku.pickerSprites.drawAnchored(g, n, itemX, 42, 3, 0);
                                    }
                                    itemX += itemWidth;
                                }
                                sudoku.pickedSprites.drawAnchored(g, pickedFrame, pickedX, pickedY, 3, 0);
                            }
                            // Elapsed time is drawn right to left as hh:mm:ss
                            int digitWidth = GraphicsUtil.width(sudoku.timeDigits) / 11;
                            int digitHeight = GraphicsUtil.height(sudoku.timeDigits);
                            int elapsed = sudoku.elapsed;
                            GraphicsUtil.drawImage(g, sudoku.timerImage, 2, 2);
                            int seconds = 0;
                            int minutes = 0;
                            int hours = 0;
                            // Example: elapsed 3725 gives 1 hour, rest 125, 2 minutes and 5
                            // seconds, shown as 01:02:05; separators overlap their neighbours by 2
                            // pixels.
                            if (elapsed != 0) {
                                hours = elapsed / 3600;
                                int rest = elapsed % 3600;
                                minutes = rest / 60;
                                seconds = rest % 60;
                            }
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81, 9, seconds % 10 * digitWidth, 0, digitWidth, digitHeight);
                            int offset = digitWidth;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, seconds / 10 * digitWidth, 0, digitWidth, digitHeight);
                            offset += digitWidth - 2;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, digitWidth * 10, 0, digitWidth, digitHeight);
                            offset += digitWidth - 2;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, minutes % 10 * digitWidth, 0, digitWidth, digitHeight);
                            offset += digitWidth;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, minutes / 10 * digitWidth, 0, digitWidth, digitHeight);
                            offset += digitWidth - 2;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, digitWidth * 10, 0, digitWidth, digitHeight);
                            offset += digitWidth - 2;
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - offset, 9, hours % 10 * digitWidth, 0, digitWidth, digitHeight);
                            GraphicsUtil.drawRegion(g, sudoku.timeDigits, 81 - (offset + digitWidth), 9, hours / 10 * digitWidth, 0, digitWidth, digitHeight);
                            setCurrentViewport(1);
                            // While unsolved the clock advances once every 15 frames and stops at
                            // 216000.
                            if (!sudoku.solved) {
                                sudoku.tickCount++;
                                if (sudoku.tickCount > 14) {
                                    if (sudoku.elapsed < 216000) {
                                        sudoku.elapsed++;
                                    }
                                    sudoku.tickCount = 0;
                                }
                            }
                            // The result panel is 80% by 70% of viewport 0, height capped at 320
                            // and centred; its text is texts 80, 87 and 88 with the time and the
                            // level name, wrapped to the panel width minus its margin to get the
                            // panel height.
                            if (sudoku.solved) {
                                int areaWidth = viewports[0].width;
                                int areaHeight;
                                if ((areaHeight = viewports[0].height) > 320) {
                                    areaHeight = 320;
                                }
                                int boxWidth = areaWidth * 80 / 100;
                                int boxHeight = areaHeight * 70 / 100;
                                int boxX = areaWidth - boxWidth >> 1;
                                int boxY = (areaHeight - boxHeight) / 2;
                                panel.layout(boxX, boxY, boxWidth, boxHeight, 2);
                                TextFont.resetLayout();
                                panel.layout(boxX, boxY, boxWidth, boxHeight, 2);
                                TextFont.resetLayout();
                                panel.layout(boxX, boxY, boxWidth, boxHeight, 2);
                                char[] text = TextFont.concat(TextFont.text(80), font.toChars("\n\n"));
                                text = TextFont.concat(text, TextFont.text(87));
                                text = TextFont.concat(text, font.toChars(new StringBuffer().append("\n")
                                        .append(GraphicsUtil.formatTime(sudoku.elapsed)).toString()));
                                text = TextFont.concat(text, font.toChars("\n\n"));
                                text = TextFont.concat(text, TextFont.text(88));
                                text = TextFont.concat(text, font.toChars("\n"));
                                switch (sudoku.difficulty) {
                                case 0:
                                    text = TextFont.concat(text, TextFont.text(41));
                                    break;

                                case 1:
                                    text = TextFont.concat(text, TextFont.text(42));
                                    break;

                                case 2:
                                    text = TextFont.concat(text, TextFont.text(43));
                                    break;
                                }
                                int textHeight = font.wrap(text, boxWidth - panel.margin(), false);
                                panel.setSize(boxWidth, textHeight);
                                panel.setScrollable(true);
                                scrollScreen();
                                setCurrentViewport(0);
                                panel.draw(g, false, false);
                                triggerAction();
                            }
                            break;
                        }
                        break;

                    case 101:
                        memory.draw(g);
                        break;

                    case 110:
                        math.draw(g);
                        break;
                    }
                    break;

                case 3:
                    setCurrentViewport(1);
                    SoftKeys.draw(g);
                    break;

                // The splash screen draws the menu background behind the splash image, placed 35
                // pixels below the centre of the area under the header.
                case 4:
                    setCurrentViewport(1);
                    SoftKeys.drawBackground(g);
                    scrollScreen();
                    setCurrentViewport(0);
                    int areaHeight = viewports[0].height - SoftKeys.headerHeight;
                    int centerX = viewports[0].width >> 1;
                    int targetX = centerX - (GraphicsUtil.width(splashImage) >> 1);
                    int splashY = (areaHeight - GraphicsUtil.height(splashImage) >> 1) + SoftKeys.headerHeight;
                    splashY += 35;
                    GraphicsUtil.drawImage(g, splashImage, splashX, splashY);
                    // Closes half the remaining gap per frame; from -100 toward 60 it goes -20,
                    // 20, 40, 50, 55.
                    splashX += (targetX - splashX) / 2;
                    triggerAction();
                    break;

                case 5:
                    setCurrentViewport(1);
                    SoftKeys.draw(g);
                    break;

                case 6:
                    setCurrentViewport(1);
                    SoftKeys.draw(g);
                    break;

                case 8:
                    setCurrentViewport(1);
                    PadController.draw(g);
                    break;
                }
            }
            // Cleanup of the state being left, skipped while transitioning so a paused game
            // survives: leaving 0 runs initGame, leaving play saves and releases the game, 1 and 4
            // drop their images, and 5 and 8 save settings.
            if (nextState != -1) {
                firstTap = true;
                resetDrag();
                if (!transitioning) {
                    switch (state) {
                    case 0:
                        initGame();
                        break;

                    case 1:
                        logoImage = null;
                        break;

                    case 2:
                        saveGameState();
                        break;

                    case 4:
                        splashImage = null;
                        break;

                    case 5:
                        SaveStore.save();
                        break;

                    case 6:
                        setSelectedCell(-1, -1);
                        break;

                    case 8:
                        SaveStore.save();
                        break;
                    }
                }
            }
            // Softkey icons are drawn in every state, and their hit areas refresh each frame.
            drawSelectionCells(g);
            // The bottom message appears only in play, splash and picker; the pad strip is drawn
            // from the menus onward.
            if (state == 2 || state == 4 || state == 8)
                drawMessage(g);
            if (state != 0 && state != 1)
                drawBottomBar(g);

            // The left softkey or a pause request during play opens pause menu 10 without going
            // through enterState: icons are saved for resume, previousState becomes 2, and
            // transitioning keeps enterState and cleanup away from the game.
            if (state == 2 && (isOkTapped() || pauseRequested)) {
                slotIndex = -1;
                saveSelection();
                previousState = state;
                nextState = -1;
                state = 3;
                SoftKeys.selectMenu(10);
                SoftKeys.loadMenu(10);
                transitioning = true;
                SoundPlayer.stop();
                pauseRequested = false;
                firstTap = true;
                resetDrag();
            }

            // Counters advance once per completed frame.
            stateTicks++;
            frameCount++;
            updateMemory(30);
            // Each press affects exactly one frame.
            pressedKey = 0;
            // Queued music starts only after the frame's drawing.
            flushPendingEvent();
            if (state != 2 && state != 0 && state != 1)
                SoftKeys.drawOverlay(g);
            // A layout change clears the font cache once the frame is drawn.
            if (layoutChanged && font != null)
                TextFont.clearCache();
            layoutChanged = false;
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the pad over the full window inside a push and pop of the viewport: along the bottom
     * in portrait, and rotated at the right edge, vertically centred, in landscape.
     */
    private void drawBottomBar(final Graphics g) {
        scrollScreen();
        currentViewport = 0;
        GraphicsUtil.setClip(g, 0, 0, screenWidth, windowHeight);
        if (isLandscape() == 0)
            GraphicsUtil.drawAnchored(g, padImage, 0, windowHeight - padHeight, 20, 0);
        else
            GraphicsUtil.drawAnchored(g, padImage, screenWidth - padHeight, (screenHeight - padWidth) / 2, 20, 6);
        triggerAction();
    }

    /**
     * Plays music 0 looping (-1) for a request queued by hideAction or dismiss, then clears the
     * request.
     */
    private static void flushPendingEvent() {
        if (soundPending) {
            soundPending = false;
            SoundPlayer.playMusic(0, -1);
        }
    }

    /**
     * Draws the softkey icons in viewport 0 and records their touch centres with radius 32. Icon n
     * is read from source x n * softkeyWidth; e.g. icon 2 of a 40-pixel strip starts at 80.
     * Centres and frames are set to -1 first, so a hidden icon cannot be hit.
     */
    private static void drawSelectionCells(final Graphics g) {
        scrollScreen();
        currentViewport = 0;
        final int i = getViewWidth();
        final int j = getViewHeight();
        rightSoftkeyX = -1;
        rightSoftkeyY = -1;
        rightSoftkeyRadius = -1;
        leftSoftkeyX = -1;
        leftSoftkeyY = -1;
        leftSoftkeyRadius = -1;
        rightSoftkeyFrame = -1;
        leftSoftkeyFrame = -1;

        if (rightSoftkey == -1 && leftSoftkey == -1) {
            triggerAction();
            return;
        }
        if (rightSoftkey != -1)
            rightSoftkeyFrame = rightSoftkey * softkeyWidth;
        if (leftSoftkey != -1)
            leftSoftkeyFrame = leftSoftkey * softkeyWidth;
        // Both icons sit 2 pixels above the bottom of viewport 0, the right one 2 pixels in from
        // the right edge and the left one at x 2.
        final int k = j - softkeyHeight - 2;
        final int l = i - softkeyWidth - 2;

        if (rightSoftkeyFrame != -1) {
            GraphicsUtil.drawRegion(g, softkeyImage, l, k, rightSoftkeyFrame, 0, softkeyWidth, softkeyHeight);
            rightSoftkeyX = l + softkeyWidth / 2;
            rightSoftkeyY = k + softkeyHeight / 2;
            rightSoftkeyRadius = 32;
        }
        if (leftSoftkeyFrame != -1) {
            GraphicsUtil.drawRegion(g, softkeyImage, 2, k, leftSoftkeyFrame, 0, softkeyWidth, softkeyHeight);
            leftSoftkeyX = 2 + softkeyWidth / 2;
            leftSoftkeyY = k + softkeyHeight / 2;
            leftSoftkeyRadius = 32;
        }
        triggerAction();
    }

    /**
     * Applies nextState unless transitioning or nothing is pending: resets touch, runs the entry
     * work for the new state, then sets state, clears nextState and both keys, and arms keyReady.
     * Entering play builds a new game object sized from the viewports and puts it in its loading
     * state.
     */
    private synchronized void enterState() {
        if (transitioning)
            return;
        if (nextState == -1)
            return;
        firstTap = true;
        resetDrag();
        slotIndex = -1;
        switch (nextState) {
        case 0:
            // stateTicks restarts here, so state 1's 56-frame wait counts from the logo's first
            // frame.
            logoImage = loadImage("/logo.png");
            stateTicks = 0;
            logoDrawn = false;
            break;

        case 2:
            switch (gameId) {
            case 100:
                SoundPlayer.stop();
                sudoku = new SudokuGame();
                sudoku.width = getViewWidth();
                sudoku.height = getViewHeight();
                sudoku.landscape = isLandscape();
                sudoku.difficulty = difficulty[gameIndex];
                sudoku.fullWidth = getPrimaryWidth(0);
                sudoku.fullHeight = getPrimaryHeight(0);
                sudoku.loadStep = 0;
                sudoku.state = 1;
                break;

            case 101:
                SoundPlayer.stop();
                memory = new MemoryGame();
                memory.width = getViewWidth();
                memory.height = getViewHeight();
                memory.difficulty = difficulty[gameIndex];
                memory.fullHeight = getPrimaryHeight(0);
                memory.loadStep = 0;
                memory.state = 1;
                break;

            case 110:
                SoundPlayer.stop();
                math = new MathGame();
                math.width = getViewWidth();
                math.height = getViewHeight();
                math.difficulty = difficulty[gameIndex];
                math.fullWidth = getPrimaryWidth(0);
                math.fullHeight = getPrimaryHeight(0);
                math.loadStep = 0;
                math.state = 1;
                resetPending();
                break;
            }
            pauseRequested = false;
            stateReady = false;
            // Play shows only the left icon, frame 2, which isOkTapped watches to open the pause
            // menu.
            setSelectedCell(-1, 2);
            break;

        case 3:
            // Only this path marks the menu ready for hideAction and dismiss.
            stateReady = true;
            // keepMenu lets the code that chose this state preload a menu; it is used once and
            // cleared.
            if (!SoftKeys.keepMenu) {
                SoftKeys.loadMenu(0);
                SoftKeys.selectMenu(0);
            }
            SoftKeys.keepMenu = false;
            break;

        case 4:
            splashImage = loadImage("/splash.png");
            // Starts fully off-screen to the left so it slides in.
            splashX = -GraphicsUtil.width(splashImage);
            stateTicks = 0;
            // Flags 3 mean wrapped and highlighted; select (-5) dismisses it.
            showMessage(32, -5, 3);
            setSelectedCell(-1, -1);
            break;

        case 5:
            SoftKeys.loadMenu(6);
            SoftKeys.selectMenu(6);
            // States 5 and 6 show only the right icon, frame 0.
            setSelectedCell(0, -1);
            break;

        case 6:
            SoftKeys.loadMenu(7);
            SoftKeys.selectMenu(7);
            setSelectedCell(0, -1);
            break;

        case 8:
            resetPending();
            // 60 stays only when gameId matches none of the three games.
            PadController.puzzleCount = 60;
            PadController.difficulty = 0;
            switch (gameId) {
            case 100:
                gameIndex = 0;
                PadController.puzzleCount = 20;
                break;

            case 101:
                gameIndex = 1;
                PadController.puzzleCount = 20;
                break;

            case 110:
                gameIndex = 2;
                PadController.puzzleCount = 12;
                break;
            }
            PadController.game = gameIndex;
            PadController.puzzle = 0;
            PadController.cursor = 0;
            PadController.mode = 0;
            // A game with newGame false opens on the continue-or-new prompt.
            if (!newGame[gameIndex]) {
                PadController.mode = 2;
            }
            resetPending();
            break;
        }
        state = nextState;
        nextState = -1;
        currentKey = 0;
        pressedKey = 0;
        keyReady = true;
    }

    /**
     * Samples the heap on every 71st call, starting with the first, and runs System.gc when free
     * memory is below 30% of total; e.g. 1,000,000 total and 250,000 free is under 300,000 and
     * triggers a collection.
     */
    private void updateMemory(final int i) {
        if (gcCountdown > 0) {
            gcCountdown--;
            return;
        }
        gcCountdown = 70;
        totalMemory = Runtime.getRuntime().totalMemory();
        freeMemory = Runtime.getRuntime().freeMemory();
        long l = (totalMemory * 30L) / 100L;
        if (freeMemory < l)
            System.gc();
    }

    /**
     * True when the right icon is shown and either an armed touch lands within its radius or the
     * key is -7. A touch hit disarms the latch and clears pressedKey; while the latch is disarmed
     * the method returns false even for -7.
     */
    public static boolean isButtonOneTapped() {
        if (rightSoftkeyFrame != -1) {
            if (!touchArmed)
                return false;
            if (GraphicsUtil.distance(rightSoftkeyX - pointerX, rightSoftkeyY - pointerY) <= rightSoftkeyRadius && pointerDown) {
                touchArmed = false;
                pressedKey = 0;
                return true;
            }
            if (pressedKey == -7)
                return true;
        }
        return false;
    }

    /**
     * -7 is the key that the right softkey also answers to.
     */
    public static boolean isCancelKey() {
        return pressedKey == -7;
    }

    /**
     * Left-icon counterpart using key -6; the key is checked before the touch latch, so it still
     * works while touch is disarmed.
     */
    public static boolean isOkTapped() {
        if (leftSoftkeyFrame != -1) {
            if (pressedKey == -6)
                return true;
            if (!touchArmed)
                return false;
            if (GraphicsUtil.distance(leftSoftkeyX - pointerX, leftSoftkeyY - pointerY) <= leftSoftkeyRadius && pointerDown) {
                touchArmed = false;
                pressedKey = 0;
                return true;
            }
            if (pressedKey == -6)
                return true;
        }
        return false;
    }

    /**
     * Saves Sudoku as bytes for SaveStore in a fixed order: five flags, nine ints, then per row
     * nine value/type byte pairs and ten used-digit triples, 473 bytes in all; whatever reads it
     * back must follow the same order. Errors are ignored. Each branch releases its game object,
     * so the next entry builds a new one.
     */
    private void saveGameState() {
        switch (gameId) {
        case 100:
            try {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(sudoku.solved);
                dataoutputstream.writeBoolean(sudoku.markErrors);
                dataoutputstream.writeBoolean(sudoku.markHints);
                dataoutputstream.writeBoolean(sudoku.markNotes);
                dataoutputstream.writeBoolean(sudoku.pickerOpen);
                dataoutputstream.writeInt(sudoku.tickCount);
                dataoutputstream.writeInt(sudoku.elapsed);
                dataoutputstream.writeInt(sudoku.finalTime);
                dataoutputstream.writeInt(sudoku.pickerIndex);
                dataoutputstream.writeInt(sudoku.pickerAnim);
                dataoutputstream.writeInt(sudoku.difficulty);
                dataoutputstream.writeInt(sudoku.cursorColumn);
                dataoutputstream.writeInt(sudoku.cursorRow);
                dataoutputstream.writeInt(sudoku.pickedValue);
                for (int i1 = 0; i1 < 9; i1++) {
                    for (int j1 = 0; j1 < 9; j1++) {
                        dataoutputstream.writeByte(sudoku.grid[i1][j1]);
                        dataoutputstream.writeByte(sudoku.cellTypes[i1][j1]);
                    }

                    for (int k1 = 0; k1 < 10; k1++) {
                        dataoutputstream.writeByte(sudoku.rowUsed[i1][k1]);
                        dataoutputstream.writeByte(sudoku.columnUsed[i1][k1]);
                        dataoutputstream.writeByte(sudoku.boxUsed[i1][k1]);
                    }
                }

                dataoutputstream.flush();
                SaveStore.saveGame(bytearrayoutputstream, gameIndex);
                bytearrayoutputstream.close();
                dataoutputstream.close();
            } catch (Exception e) {}
            sudoku = null;
            return;

        case 101:
            memory.save();
            memory = null;
            return;

        case 110:
            math.save();
            math = null;
            break;
        }
    }

    /**
     * Returns null when the resource is missing or unreadable, so callers must cope with null
     * images.
     */
    public static Image loadImage(final String s) {
        try {
            return Image.createImage(s);
        } catch (final Exception exception) {
            return null;
        }
    }

    /**
     * First argument sets the right icon frame, second the left; -1 hides that icon.
     */
    static void setSelectedCell(final int i, final int j) {
        rightSoftkey = i;
        leftSoftkey = j;
    }

    /**
     * Keeps the current icons so resume can put them back.
     */
    private static void saveSelection() {
        savedRightSoftkey = rightSoftkey;
        savedLeftSoftkey = leftSoftkey;
    }

    /**
     * Loads "/LG_" + key: a two-byte big-endian count followed by that many strings. The old array
     * is cleared first; only on success are languageCode updated and settings saved, and an error
     * returns quietly, leaving texts null or partly filled.
     */
    public static void loadLanguage(final String key) {
        if (texts != null) {
            final int i = texts.length;
            for (int j = 0; j < i; j++)
                texts[j] = null;
            texts = null;
        }
        try {
            final InputStream inputstream = ResourceLoader.getStream(new StringBuffer().append("/LG_").append(key).toString());
            final DataInputStream datainputstream = new DataInputStream(inputstream);
            final int k = datainputstream.read() & 0xff;
            final int i1 = datainputstream.read() & 0xff;
            // Example: bytes 0x01 and 0x2C give 300 strings.
            final int j1 = k << 8 | i1;
            texts = new String[j1];
            for (int k1 = 0; k1 < j1; k1++)
                texts[k1] = readUtfString(datainputstream);

            datainputstream.close();
            languageCode = key;
            SaveStore.save();
        } catch (final Exception exception) {}
    }

    /**
     * Reads a two-byte big-endian length and that many bytes, each turned into one char as it
     * stands; an exception yields an empty string.
     */
    private static String readUtfString(final DataInputStream datainputstream) {
        try {
            final StringBuffer stringbuffer = new StringBuffer(256);
            final int k = datainputstream.read() & 0xff;
            final int l = datainputstream.read() & 0xff;
            final int i1 = k << 8 | l;
            for (int j = 0; j < i1; j++)
                stringbuffer.append((char) datainputstream.read());

            return new String(stringbuffer);
        } catch (final Exception exception) {
            return new String("");
        }
    }

    /**
     * Any failure, such as no language loaded or an out-of-range id, yields ".?." instead of
     * throwing.
     */
    public static String getText(final int i) {
        try {
            return texts[i];
        } catch (final Exception exception) {
            return ".?.";
        }
    }

    /**
     * Reads /lang.ini byte by byte until the end of the stream or a zero byte, splitting at CR or
     * LF and skipping empty lines; only a line followed by CR or LF is stored. On failure
     * languageCount becomes 1 and languages keeps its earlier value.
     */
    private static void loadMenuText() {
        try {
            languageLines = new Vector();
            final InputStream inputstream = ResourceLoader.getStream("/lang.ini");
            final StringBuffer stringbuffer = new StringBuffer();
            int i;
            while ((i = inputstream.read()) > 0) {
                if (i != 13 && i != 10) {
                    stringbuffer.append((char) i);
                    continue;
                }
                if (stringbuffer.length() != 0) {
                    languageLines.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.length());
                }
            }

            inputstream.close();
            languages = new String[languageCount = languageLines.size()];
            for (int j = 0; j < languageCount; j++)
                languages[j] = new String((String) languageLines.elementAt(j));

        } catch (final Exception exception) {
            languageCount = 1;
        }
    }

    /**
     * Parses the six hex digits after the first character, so "#1A2B3C" gives (26 << 16) + (43 <<
     * 8) + 60 = 0x1A2B3C. A bad digit is logged, and the components not yet finished stay 0.
     */
    private static int parseColor(final String s) {
        int i = 0;
        int j = 0;
        int k = 0;
        try {
            int l = Integer.parseInt(s.substring(1, 2), 16);
            int i1 = Integer.parseInt(s.substring(2, 3), 16);
            i = l << 4;
            i += i1;
            l = Integer.parseInt(s.substring(3, 4), 16);
            i1 = Integer.parseInt(s.substring(4, 5), 16);
            j = l << 4;
            j += i1;
            l = Integer.parseInt(s.substring(5, 6), 16);
            i1 = Integer.parseInt(s.substring(6, 7), 16);
            k = l << 4;
            k += i1;
        } catch (final NumberFormatException numberformatexception) {
            System.out.println((new StringBuffer()).append("ERR : ").append(numberformatexception.toString()).toString());
        }
        return (i << 16) + (j << 8) + k;
    }

    /**
     * True when the current game's next entry should start fresh.
     */
    public static boolean isSlotEnabled() {
        return newGame[gameIndex];
    }

    public static void setSlotEnabled(final boolean flag) {
        newGame[gameIndex] = flag;
    }

    /**
     * Fills the whole canvas with the given colour after resetting the clip to it.
     */
    public static void fillBackground(final Graphics g, final int i) {
        final int j = BaseCanvas.canvas.getWidth();
        final int k = BaseCanvas.canvas.getHeight();
        GraphicsUtil.setClip(g, 0, 0, j, k);
        GraphicsUtil.fillRect(g, 0, 0, j, k, i);
    }

    /**
     * lastMessageId -1 makes the next showMessage reset the scroll even for the same id.
     */
    public static void resetPending() {
        messageVisible = false;
        messageState = 0;
        messageId = 0;
        lastMessageId = -1;
        messageScroll = 0;
    }

    /**
     * Shows text i at the bottom; j is the key that dismisses it (0 for none) and k a bit mask
     * with 1 wrapped, 2 highlighted and 4 scrolling, so k 3 gives wrapped and highlighted. Scroll
     * resets only when the id changes, so calling this every frame with the same id keeps a
     * scrolling message moving.
     */
    public static void showMessage(final int i, final int j, final int k) {
        if (i != lastMessageId) {
            messageScroll = 0;
            messageId = i;
            lastMessageId = i;
        }
        messageWidth = font.stringWidth(getText(messageId).toCharArray());
        messageKey = j;
        messageWrapped = false;
        messageHighlighted = false;
        messageScrolling = false;
        if ((k & 1) == 1)
            messageWrapped = true;
        if ((k & 2) == 2)
            messageHighlighted = true;
        if ((k & 4) == 4)
            messageScrolling = true;
        messageVisible = true;
        messageState = 1;
    }

    /**
     * Draws the visible message in viewport 0 and closes it, with messageState 2, when messageKey
     * is pressed or a touch is released on the text.
     */
    public static void drawMessage(final Graphics g) {
        scrollScreen();
        currentViewport = 0;
        if (messageVisible) {
            if (messageHighlighted)
                font.highlight = true;
            if (messageScrolling) {
                // The bar is built from the left i1 pixels of the bar image and its right i1
                // pixels, centred on the screen; e.g. screen width 240 and softkey width 40 give
                // i1 72 and a 144-pixel bar from x 48.
                int i1 = screenWidth / 2 - (softkeyWidth + 4 + 4);
                final int k = GraphicsUtil.width(SoftKeys.messageBar);
                final int l = GraphicsUtil.height(SoftKeys.messageBar);
                if (i1 > k - 8)
                    i1 = k - 8;
                final int j1 = screenWidth / 2 - i1;
                final int k1 = getViewHeight() - font.lineHeight - 2;
                GraphicsUtil.drawRegion(g, SoftKeys.messageBar, j1, k1, 0, 0, i1, l);
                GraphicsUtil.drawRegion(g, SoftKeys.messageBar, j1 + i1, k1, k - i1, 0, i1, l);
                GraphicsUtil.saveClip(g);
                GraphicsUtil.setClip(g, j1, k1, (i1 << 1), l);
                // Text enters at the bar's right end and moves left 2 pixels a frame, starting
                // over once it has crossed the bar and its own width.
                font.drawString(g, messageId, j1 + (i1 << 1) - messageScroll, k1, getViewWidth(), 0, false);
                GraphicsUtil.restoreClip(g);
                if ((messageScroll += 2) > (i1 << 1) + messageWidth)
                    messageScroll = 0;
            } else {
                font.drawString(g, messageId, 0, getViewHeight() - font.lineHeight - 2, getViewWidth(), 2, messageWrapped);
            }

            font.highlight = false;
            if (messageKey != 0) {
                // A release inside the last drawn text box counts as the dismiss key.
                if (GraphicsUtil.containsRelease(font.lastX, font.lastX + font.lastWidth, font.lastY, font.lastY + font.lastHeight))
                    pressedKey = messageKey;
                if (pressedKey == messageKey) {
                    pressedKey = messageKey;
                    messageState = 2;
                    messageVisible = false;
                }
            }
        }
        triggerAction();
    }

    /**
     * Records a result for game i at level k_e: Sudoku keeps the lower time, the other games the
     * higher score, and settings are saved on every call, even when nothing changed.
     */
    public static void recordScore(final int i, final int j, final int k_e) {
        System.out.println((new StringBuffer()).append("game :").append(i).append(" score :").append(j).append(" mode +").append(k_e).toString());
        if (i == 0) {
            // Sudoku keeps the lowest time, the other games the highest score
            if (bestScores[i][k_e] > j) {
                System.out.println((new StringBuffer()).append("B_old_score :").append(bestScores[i][k_e]).append(" B_new_score :").append(j).toString());
                bestScores[i][k_e] = j;
            }
        } else {
            if (bestScores[i][k_e] < j) {
                bestScores[i][k_e] = j;
            }
        }
        SaveStore.save();
    }

    /**
     * Accessors for the selected viewport; an exception, such as a null slot or a bad index,
     * yields 0.
     */
    public static int getViewX() {
        try {
            return viewports[currentViewport].x;
        } catch (final Exception exception) {
            return 0;
        }
    }

    public static int getViewY() {
        try {
            return viewports[currentViewport].y;
        } catch (final Exception exception) {
            return 0;
        }
    }

    public static int getViewWidth() {
        try {
            return viewports[currentViewport].width;
        } catch (final Exception exception) {
            return 0;
        }
    }

    public static int getViewHeight() {
        try {
            return viewports[currentViewport].height;
        } catch (final Exception exception) {
            return 0;
        }
    }

    /**
     * Returns 1 when viewport 0's windowWidth exceeds its windowHeight, else 0; callers compare
     * the int with 0 or 1. Before the viewports exist the exception also gives 0.
     */
    public static int isLandscape() {
        try {
            if (viewports[0].windowWidth > viewports[0].windowHeight)
                return 1;
            return 0;
        } catch (final Exception exception) {
            return 0;
        }
    }

    /**
     * Pushes currentViewport; each push needs one triggerAction to pop it back, and more than
     * eight unpopped pushes overrun the array.
     */
    public static void scrollScreen() {
        viewportStack[viewportStackSize++] = currentViewport;
    }

    /**
     * Pops the value saved by the matching scrollScreen back into currentViewport.
     */
    public static void triggerAction() {
        currentViewport = viewportStack[--viewportStackSize];
    }

    public static void setCurrentViewport(final int i) {
        currentViewport = i;
    }

    /**
     * Size of viewport 0 whatever currentViewport is.
     */
    public static int getPrimaryWidth(final int i) {
        try {
            return viewports[0].width;
        } catch (final Exception exception) {
            return 0;
        }
    }

    public static int getPrimaryHeight(final int i) {
        try {
            return viewports[0].height;
        } catch (final Exception exception) {
            return 0;
        }
    }

    /**
     * Runs once, when state 0 is left: sets default settings and progress, lets SaveStore.load
     * replace them, then loads the font, descriptor options, language, softkey icons, pad and
     * panel images, and starts sound. Any exception ends it quietly and skips the remaining steps.
     */
    private void initGame() {
        try {
            hasSavedGame = false;
            languageCode = "EN";
            optionSound = false;
            optionVibrate = false;
            newGame[0] = true;
            newGame[1] = true;
            newGame[2] = true;
            difficulty[0] = 0;
            difficulty[1] = 0;
            difficulty[2] = 0;
            for (int i = 0; i < 3; i++) {
                if (i == 0) {
                    for (int k_f = 0; k_f < 3; k_f++)
                        bestScores[i][k_f] = 86400;

                } else {
                    for (int l4 = 0; l4 < 3; l4++)
                        bestScores[i][l4] = 0;

                }
                nextPuzzle[i][0] = 0;
                nextPuzzle[i][1] = 0;
                nextPuzzle[i][2] = 0;
            }

            for (int k = 0; k < 60; k++) {
                solvedPuzzles[0][k] = 0;
                solvedPuzzles[1][k] = 0;
                solvedPuzzles[2][k] = 0;
            }

            // Defaults come first; the load result decides whether the title goes to state 5 or 6.
            hasSavedGame = SaveStore.load();
            stateReady = false;
            gcCountdown = 0;
            GraphicsUtil.init();
            pauseRequested = false;
            transitioning = false;
            optionSound = false;
            setSelectedCell(-1, -1);
            currentKey = 0;
            pressedKey = 0;
            keyReady = false;
            pointerActive = false;
            touchReleased = true;
            pointerX = 2048;
            pointerY = 2048;
            pointerDeltaY = 0;
            dragX = 0;
            dragY = 0;
            font = new TextFont();
            try {
                InputStream inputstream = ResourceLoader.getStream("/font.bin");
                DataInputStream datainputstream = new DataInputStream(inputstream);
                font.load(datainputstream);
                datainputstream.close();
                // Images missing from the font data fall back to separate resources.
                if (font.glyphImage == null) {
                    font.glyphImage = ResourceLoader.loadImage(61, 4);
                }
                if (font.softkeyGlyphs == null) {
                    font.softkeyGlyphs = loadImage("/fontsoftkey.png");
                }
                // The softkey glyph strip holds ten equal frames.
                font.softkeyGlyphWidth = GraphicsUtil.width(font.softkeyGlyphs) / 10;
                font.softkeyGlyphHeight = GraphicsUtil.height(font.softkeyGlyphs);
                // Positions of a few characters in the font's charset are looked up once and kept
                // for later drawing.
                font.bracketIndex = font.charset.indexOf("[");
                font.digit1Index = font.charset.indexOf("1");
                font.digit2Index = font.charset.indexOf("2");
                font.digit3Index = font.charset.indexOf("3");
                font.digit4Index = font.charset.indexOf("4");
                font.digit5Index = font.charset.indexOf("5");
                font.digit6Index = font.charset.indexOf("6");
                font.digit7Index = font.charset.indexOf("7");
                font.digit8Index = font.charset.indexOf("8");
                font.digit9Index = font.charset.indexOf("9");
                font.letterIndex = font.charset.indexOf("a");
            } catch (Exception e) {}
            wapLinkColor = 0;
            wapLinkPrevScreen = false;
            // Portrait is required unless the descriptor asks for "port-land".
            orientationMode = 1;
            String s = null;
            try {
                System.gc();
                String s2;
                if ((s2 = midlet.getAppProperty("INFUSIO-ORIENTATION-TYPE")) != null && s2.toLowerCase().equals("port-land"))
                    orientationMode = 2;

                // No property gives mode 0, "no" gives 1, any other value gives 2 with the URL
                // read from the property whose name the NAME property holds; any exception resets
                // mode 0 with URL "?".
                if ((s = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE")) != null) {
                    if (s.toLowerCase().equals("no")) {
                        wapLinkMode = 1;
                        wapLinkUrl = new String("");
                    } else {
                        wapLinkMode = 2;
                        String s3 = midlet.getAppProperty("INFUSIO-WAPLINK-NAME");
                        wapLinkUrl = new String(midlet.getAppProperty(s3));
                    }
                } else {
                    wapLinkMode = 0;
                    wapLinkUrl = new String("");
                }
                String s4;
                if ((s4 = midlet.getAppProperty("INFUSIO-WAPLINK-PREVSCREEN")) != null) {
                    if (s4.toLowerCase().equals("yes"))
                        wapLinkPrevScreen = true;
                } else {
                    wapLinkPrevScreen = false;
                }
                String s5;
                if ((s5 = midlet.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR")) != null)
                    wapLinkColor = parseColor(s5);
            } catch (final Exception exception) {
                wapLinkMode = 0;
                wapLinkUrl = new String("?");
            }

            System.out.println("*************************************");
            System.out.println((new StringBuffer()).append("VENDOR-WAPLINK-ACTIVATE:\t").append(s).toString());
            System.out.println((new StringBuffer()).append("WapLinkUrl:\t\t\t\t\t").append(wapLinkUrl).toString());
            System.out.println((new StringBuffer()).append("WapLinkColor:\t\t\t\t").append(wapLinkColor).toString());
            System.out.println((new StringBuffer()).append("WapLinkScreen:\t\t\t\t").append(wapLinkPrevScreen).toString());
            System.out.println("*************************************");

            // Softkey link support is on for modes 1 and 2.
            SoftKeys.setWapLinkEnabled(wapLinkMode > 0);
            // Menu text is read before the language file, and both come after SaveStore.load, so
            // loadLanguage uses whatever languageCode holds by then.
            loadMenuText();
            loadLanguage(languageCode);
            softkeyWidth = GraphicsUtil.width(softkeyImage = loadImage("/softkey.png")) / 5;
            softkeyHeight = GraphicsUtil.height(softkeyImage);
            SoftKeys.loadMenu(6);
            stateTicks = 0;
            // With a pad loaded the usable height shrinks by padHeight while windowHeight keeps
            // the full canvas height.
            if (loadPad()) {
                padWidth = GraphicsUtil.width(padImage);
                padHeight = GraphicsUtil.height(padImage);
                windowHeight = screenHeight;
                screenHeight -= padHeight;
            }

            // Panel metrics come from the sizes of its ten images, and its line height from the
            // font loaded above.
            panel = new PanelRenderer();
            PanelRenderer i = panel;
            i.images = new Image[10];
            i.darkColor = 0x404040;
            i.lightColor = 0xa0a0a0;
            i.midColor = 0x909090;
            i.images[0] = ResourceLoader.loadImage(47, 4);
            i.images[1] = ResourceLoader.loadImage(48, 4);
            i.images[2] = ResourceLoader.loadImage(49, 4);
            i.images[3] = ResourceLoader.loadImage(50, 4);
            i.images[4] = ResourceLoader.loadImage(51, 4);
            i.images[5] = ResourceLoader.loadImage(52, 4);
            i.images[6] = ResourceLoader.loadImage(53, 4);
            i.images[7] = ResourceLoader.loadImage(54, 4);
            i.images[8] = PanelRenderer.withAlpha(ResourceLoader.loadImage(55, 4), 128);
            i.images[9] = ResourceLoader.loadImage(56, 4);
            i.cornerWidth = GraphicsUtil.width(i.images[2]);
            i.cornerHeight = GraphicsUtil.height(i.images[2]);
            i.sideWidth = GraphicsUtil.width(i.images[6]);
            i.fillWidth = GraphicsUtil.width(i.images[8]);
            i.fillHeight = GraphicsUtil.height(i.images[8]);
            i.topHeight = GraphicsUtil.height(i.images[0]);
            i.arrowWidth = GraphicsUtil.width(i.images[4]);
            i.arrowHeight = GraphicsUtil.height(i.images[4]);
            i.bottomHeight = GraphicsUtil.height(i.images[7]);
            i.leftHeight = GraphicsUtil.height(i.images[5]);
            i.iconWidth = GraphicsUtil.width(i.images[3]);
            i.iconHeight = GraphicsUtil.height(i.images[3]);
            i.titleWidth = GraphicsUtil.width(i.images[1]);
            i.lineHeight = font.lineHeight;
            i.scrollOffset = 0;
            panel.visible = false;
            SoundPlayer.init();
            return;
        } catch (final Exception exception1) {
            return;
        }
    }

    /**
     * Reads the pad resource: a count byte, per button four unsigned shorts (x, y, width, height)
     * and an int key code, then the pad image from the rest of the stream. padData[0] is a
     * placeholder so buttons start at index 1; e.g. 4 buttons need 21 ints. Any read error returns
     * false and leaves padData as it was.
     */
    private static boolean loadPad() {
        int[] pad_t;
        try {
            byte[] pad = ResourceLoader.loadBytes(46, 1);
            final ByteArrayInputStream input = new ByteArrayInputStream(pad);
            final DataInputStream dataInput = new DataInputStream(input);
            final int length_pad = dataInput.readByte() & 0xff;
            int len_i = 0;
            pad_t = new int[length_pad * 5 + 1];
            len_i += 1;
            pad_t[0] = 0;
            final int[] array = { -8, -6, 6002, -2, -3, -4, -1, -5, 6001, -7, 6004, 6003 };
            final int[] array2 = { -8, -6, 6002, -2, -3, -4, -1, -5, 6001, -7, 6004, 6003 };
            for (int k = 0; k < length_pad; k++) {
                pad_t[len_i++] = dataInput.readShort() & 0xffff;
                pad_t[len_i++] = dataInput.readShort() & 0xffff;
                pad_t[len_i++] = dataInput.readShort() & 0xffff;
                pad_t[len_i++] = dataInput.readShort() & 0xffff;
                int i1 = dataInput.readInt();
                for (int j1 = 0; j1 < array.length; j1++)
                    if (i1 == array[j1]) {
                        i1 = array2[j1];
                        break;
                    }

                pad_t[len_i++] = i1;
            }

            padImage = Image.createImage(dataInput);
            dataInput.close();
        } catch (final Exception exception) {
            System.out.println((new StringBuffer()).append("LoadVPad ERREURE...").append(exception).toString());
            return false;
        }
        // padWidth is set later by initGame from the image width.
        padHeight = padImage.getHeight();
        padData = pad_t;
        return true;
    }
}
