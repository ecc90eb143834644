/*
 * Runs the game's only canvas as a state machine driven by paint. On each frame, paint applies any
 * pending state, decides the next state from the input collected since the last frame, and draws
 * the current state only when it is staying. It then calls leaveState to release what the outgoing
 * state owned. The key and pointer callbacks only store values in static fields such as keyAction,
 * the pointer coordinates and the drag deltas, and keyAction is zeroed at the end of every paint,
 * so a command lives for one frame. The sudoku is played inline in paint and the other two game
 * types are drawn by WapLinkMenu and ThreeMenu, with ThreeMenu's tile pairing decided here. Two
 * BoardView rectangles, chosen through boardIndex, give the coordinate area for drawing, and the
 * saved progress, texts, font, touch pad and dialog images are loaded when the logo state is left.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared with the rest of the package, which reads keyAction, the
 * pointer position and the board bounds directly from here.
 */
public final class GameScreen extends GameCanvasBase {

	/**
	 * Set to mode while the sudoku board is in phase 2, and reset to -1 on every state change,
	 * resize and pause; keyPressed turns digit keys into directions whenever it is not 0.
	 */
	public static int				activeGame;
	/**
	 * Current screen: 0 logo, 1 logo hold, 2 in game, 3 main or pause menu, 4 splash, 5 and 6
	 * menus loaded from MenuRenderer, 8 level selector.
	 */
	public static int				state;
	/**
	 * State requested for the next frame, or -1; a request made during one paint is applied by
	 * enterState at the start of the following paint, after leaveState has run.
	 */
	public static int				nextState;
	/**
	 * Records the state that was active when the pause menu opened; option 133 resumes a game only
	 * when this is 2.
	 */
	private static int				prevState;
	private boolean					logoShown;
	private static int				screenWidth;
	private static int				screenHeight;
	private static int				canvasWidth;
	private static int				canvasHeight;
	private static int				padWidth;
	private static int				padHeight;
	/**
	 * keyAction is the one-frame command that paint switches on: raw key codes, negative direction
	 * and softkey codes, or pad codes. keyCode follows the held key and is zeroed on release.
	 */
	public static int				keyCode;
	public static int				keyAction;
	/**
	 * True between a release and the next press, so holding a key produces a single keyAction
	 * instead of one per repeat.
	 */
	private static boolean			keyReady;
	/**
	 * Counts frames since a state reset it; state 1 waits until it reaches 56.
	 */
	private static int				stateTimer			= 0;
	public static int				frameCounter;
	/**
	 * Frames left before checkMemory samples the heap again.
	 */
	private int						gcCountdown;
	private static Image			splashImage			= null;
	private static Image			logoImage			= null;
	private Image					warningImage		= null;
	/**
	 * Set only when orientationType is 1 and the canvas is wider than tall; paint then draws only
	 * the warning image and keyPressed discards keys.
	 */
	private static boolean			wrongOrientation	= false;
	private static Image			padImage			= null;
	/**
	 * Touch-pad layout from loadVirtualPad: a leading 0, then five ints per key (x, y, width,
	 * height, code) relative to the pad image. It is null when the pad resource did not load.
	 */
	private static int[]			padKeys				= null;
	public static FontSprite		font;
	/**
	 * boards[0] is the whole usable screen minus the pad, and boards[1] a 352 by 416 area centred
	 * in it; layoutScreen sets both on every frame.
	 */
	public static BoardView[]		boards				= new BoardView[2];
	/**
	 * Selects which BoardView the getBoard accessors report; pushClip and popClip save and restore
	 * it.
	 */
	private static int				boardIndex;
	/**
	 * Raised when the canvas width changes or the canvas is shown again; paint then lays out the
	 * current game anew and invalidates the font cache, and clears it at the end of the frame.
	 */
	private static boolean			layoutChanged;
	private static Image			softkeyImage;
	private static int				softkeyWidth;
	private static int				softkeyHeight;
	/**
	 * Frame index into softkeyImage for each softkey, or -1 to hide it; the saved pair restores
	 * the in-game keys when the pause menu resumes a game.
	 */
	private static int				rightSoftkey;
	private static int				leftSoftkey;
	private static int				savedRightSoftkey;
	private static int				savedLeftSoftkey;
	public static int				wapLinkMode;
	public static String			wapLinkUrl;
	public static int				wapLinkColor;
	public static boolean			wapLinkPrevScreen;
	/**
	 * A value of 1 keeps the game portrait-only. It becomes 2 when the orientation property reads
	 * port-land, and it stays 0 until loadGame runs; neither 0 nor 2 triggers the orientation
	 * check.
	 */
	private static int				orientationType;
	private static boolean			hasSave;
	private static boolean			pauseRequested;
	/**
	 * While true, enterState does nothing and leaveState keeps the game object, so leaving the
	 * pause menu returns to the same board instead of a new one.
	 */
	public static boolean			inPauseMenu;
	static EvleRex					midlet;
	static boolean					inMenu;
	private static int				rightKeyX;
	private static int				rightKeyY;
	private static int				rightKeyRadius;
	private static int				leftKeyX;
	private static int				leftKeyY;
	private static int				leftKeyRadius;
	/**
	 * Cleared when a tap fires a button so one press acts once; hideNotify and the constructor set
	 * it again.
	 */
	static boolean					tapAvailable;
	static boolean					pointerReset;
	static boolean					pointerActive;
	static boolean					pointerDown;
	private static int				rightKeyFrame		= -1;
	private static int				leftKeyFrame		= -1;
	public static Palette			dialog;
	private SudokuBoard				sudokuBoard;
	private WapLinkMenu				wapLinkMenu;
	private ThreeMenu				threeMenu;
	public static int				gameType;
	private static int				boardX;
	private static int				boardY;
	private static boolean			pendingSound;
	private static int				replayTick;
	private static int				replayCount;
	public static String			language;
	public static int				mode;
	public static boolean			settingFlag;
	public static boolean			extraSetting;
	/**
	 * Per-mode flag behind isUnlocked; when false, the level selector opens on its two-choice step
	 * 2 instead of the difficulty list.
	 */
	public static boolean[]			helpEnabled			= new boolean[3];
	/**
	 * These per-game tables are indexed by mode (0 for gameType 100, 1 for 101, 2 for 110) and
	 * then by difficulty 0 to 2.
	 */
	public static int[]				selectedDifficulty	= new int[3];
	/**
	 * Game 0 keeps the lowest time per difficulty, starting at 86400 in loadGame; the other games
	 * keep the highest score, starting at 0.
	 */
	public static int[][]			bestScores			= new int[3][3];
	public static int[][]			nextLevel			= new int[3][3];
	/**
	 * One done flag per level at difficulty * levelCount + level; the 60 slots hold three
	 * difficulties of 20 levels, or of the 12 used for gameType 110.
	 */
	public static int[][]			levelDone			= new int[3][60];
	/**
	 * pressX and pressY keep where the touch began and pointerX and pointerY where it is now; a
	 * button fires only when both points lie within its radius, so sliding onto a button does not
	 * press it.
	 */
	public static int				pointerX			= 0;
	public static int				pointerY			= 0;
	public static int				pointerDeltaY		= 0;
	private static boolean			tapStart			= false;
	private static long				firstTapTime		= 0L;
	private static long				secondTapTime		= 0L;
	private static long				tapTime				= 0L;
	private static long				lastTapTime			= 0L;
	public static int				dragDX				= 0;
	public static int				dragDY				= 0;
	public static int				pressX				= 0;
	public static int				pressY				= 0;
	/**
	 * Moved to the current point each time a drag covers 24 pixels, so a long drag yields one
	 * direction action per 24 pixels.
	 */
	private static int				dragAnchorX			= 0;
	private static int				dragAnchorY			= 0;
	private static int				dragDistY			= 0;
	private static int				dragDistX			= 0;
	private int						splashX;
	private long					totalMemory			= 0L;
	private long					freeMemory			= 0L;
	public static String[]			texts;
	private static Vector			languageLines;
	private static int				languageCount;
	public static String[]			languages;
	private static boolean			scrollActive;
	private static boolean			scrollHighlight;
	private static boolean			scrollBold;
	private static boolean			scrollMarquee;
	private static int				scrollTextId;
	private static int				lastScrollTextId;
	private static int				scrollKey;
	/**
	 * Set to 0 by resetMenu, 1 while the prompt from startMenu waits, and 2 once its key was
	 * pressed or the text tapped; several states advance when it reaches 2.
	 */
	public static int				scrollState;
	private static int				scrollOffset;
	private static int				scrollTextWidth;
	/**
	 * Stack of saved boardIndex values for pushClip and popClip, with sixteen levels of nesting.
	 */
	private static int[]			boardStack;
	private static int				boardStackTop;

	static {
		String[] unusedTexts = { "", "", "", "", "", "" };
		texts = null;
		boardStack = new int[16];
		boardStackTop = 0;
	}

	/**
	 * Order matters here. enterState with nextState 0 loads the logo and sets state 0 before the
	 * first frame, and both BoardView objects must exist before layoutScreen, whose catch would
	 * otherwise swallow the failure and leave the boards without bounds.
	 */
	public GameScreen(EvleRex midlet) {
		super(midlet);
		GameScreen.midlet = midlet;
		logoShown = false;
		ResourceLoader.init(0);
		GameCanvasBase.canvas.setFullScreenMode(true);
		padWidth = 0;
		padHeight = 0;
		warningImage = loadImage("/warning_landscape.png");
		inPauseMenu = false;
		nextState = 0;
		enterState();
		layoutChanged = false;
		boardIndex = 0;
		boards[0] = new BoardView(this);
		boards[1] = new BoardView(this);
		boardStackTop = 0;
		layoutScreen();
		pointerReset = true;
		tapAvailable = true;
		activeGame = -1;
	}

	/**
	 * Recomputes the screen and both boards. It raises layoutChanged only when the width differs,
	 * so the next paint lays out the running game again, and it drops activeGame, the pause-menu
	 * flag and the state timer.
	 */
	public final void sizeChanged() {
		if (canvasWidth != GameCanvasBase.canvas.getWidth()) {
			layoutChanged = true;
		}
		screenWidth = GameCanvasBase.canvas.getWidth();
		screenHeight = GameCanvasBase.canvas.getHeight();
		canvasWidth = screenWidth;
		canvasHeight = screenHeight;
		layoutScreen();
		activeGame = -1;
		inPauseMenu = false;
		stateTimer = 0;
		GameCanvasBase.canvas.setFrameRate(70, 1);
	}

	/**
	 * Only requests a redraw and raises pauseRequested; the pause menu opens at the end of the
	 * next paint in state 2.
	 */
	public static void pauseGame() {
		GameCanvasBase.canvas.requestRedraw();
		pauseRequested = true;
	}

	public static void resumeGame() {
		GameCanvasBase.canvas.requestRedraw();
	}

	/**
	 * Forces layoutChanged so the running game is laid out again on the next frame after the
	 * canvas becomes visible.
	 */
	public final void showNotify() {
		layoutChanged = true;
		layoutScreen();
	}

	/**
	 * Rebuilds both board rectangles from the canvas size, taking the touch pad from the bottom in
	 * portrait or from the right in landscape; padHeight stays 0 until loadVirtualPad succeeds.
	 * Example: a 480 by 800 portrait canvas with padHeight 100 gives boards[0] 480 by 700 at the
	 * origin and boards[1] at 64, 142.
	 */
	private synchronized void layoutScreen() {
		try {
			if (canvasWidth != GameCanvasBase.canvas.getWidth() && !layoutChanged) {
				layoutChanged = true;
			}
			screenWidth = GameCanvasBase.canvas.getWidth();
			screenHeight = GameCanvasBase.canvas.getHeight();
			canvasWidth = screenWidth;
			canvasHeight = screenHeight;
			// Turning a portrait-only build sideways stops the sound at once, and paint then shows
			// the warning image.
			if (orientationType == 1) {
				if (canvasWidth > canvasHeight) {
					wrongOrientation = true;
					SoundPlayer.stop();
				} else {
					wrongOrientation = false;
				}
			}
			// isLandscape reads the canvas size that the previous setBounds stored in boards[0],
			// so this pass uses the orientation of the last layout; paint runs layoutScreen on
			// every frame.
			if (isLandscape() == 1) {
				screenWidth -= padHeight;
			}
			boardX = (screenWidth - 352) / 2;
			boardY = (screenHeight - 416) / 2;
			if (isLandscape() == 0) {
				boardY -= padHeight >> 1;
				screenHeight -= padHeight;
			}
			boards[0].setBounds(0, 0, screenWidth, screenHeight, canvasWidth, canvasHeight);
			boards[1].setBounds(boardX, boardY, 352, 416, canvasWidth, canvasHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the MIDlet name, a newline and "V" plus the version from the application properties,
	 * or returns "00.00.00" if reading them throws.
	 */
	public static String getAppTitle() {
		try {
			final String title = midlet.getAppProperty("MIDlet-Name");
			final String version = midlet.getAppProperty("MIDlet-Version");
			return title + "\n" + "V" + version;
		} catch (Exception e) {
			return "00.00.00";
		}
	}

	/**
	 * Starts a ResourceThread for the named resource and reports true without waiting for it.
	 */
	public static boolean startLoading(final String name) {
		new ResourceThread(name).start();
		return true;
	}

	/**
	 * Always records keyCode, but turns a press into keyAction only when keyReady is set, that is
	 * on the first press after a release.
	 */
	public final void keyPressed(int code) {
		keyCode = code;
		if (keyReady) {
			keyAction = code;
			keyReady = false;
			// outside of the sudoku the number keys act as directions
			if (activeGame != 0) {
				// Codes 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8; they are
				// rewritten to the direction codes and the select code -5 that paint switches on.
				switch (code) {
					case 50:
						keyAction = -1;
						break;
					case 52:
						keyAction = -3;
						break;
					case 53:
						keyAction = -5;
						break;
					case 54:
						keyAction = -4;
						break;
					case 56:
						keyAction = -2;
						break;
					default:
						break;
				}
				// keyCode gets the same mapping, so code that reads the held key sees the same
				// direction.
				switch (code) {
					case 50:
						keyCode = -1;
						break;
					case 52:
						keyCode = -3;
						break;
					case 53:
						keyCode = -5;
						break;
					case 54:
						keyCode = -4;
						break;
					case 56:
						keyCode = -2;
						break;
					default:
						break;
				}
			}
		}
		// With the warning image showing, every key is dropped, including one mapped above.
		if (orientationType == 1 && wrongOrientation) {
			keyAction = 0;
			keyCode = 0;
		}
	}

	public final void keyReleased() {
		keyCode = 0;
		keyReady = true;
	}

	public final void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerActive = true;
		pointerX = x;
		pointerY = y;
		dragAnchorX = x;
		dragAnchorY = y;
		pressX = x;
		pressY = y;
		System.currentTimeMillis();
		// Touches on the virtual pad become the same key codes as hardware keys, and the first
		// rectangle that contains the point wins.
		if (padKeys != null) {
			if (isLandscape() == 0) {
				int count = padKeys.length / 5;
				// In portrait, the pad lies along the bottom of the canvas, and key rectangles are
				// offset from its top edge.
				int padTop = GameCanvasBase.canvas.getHeight() - padHeight;
				int index = 1;
				for (int key = 0; key < count; key++) {
					int left = padKeys[index];
					int top = padTop + padKeys[index + 1];
					if (GraphicsUtil.inBounds(left, left + padKeys[index + 2], top, top + padKeys[index + 3])) {
						keyAction = padKeys[index + 4];
						keyCode = padKeys[index + 4];
						break;
					}
					index += 5;
				}
			} else {
				// the pad image is drawn rotated along the right edge
				int count = padKeys.length / 5;
				int padLeft = GameCanvasBase.canvas.getWidth() - padHeight;
				int padTop = (GameCanvasBase.canvas.getHeight() - padWidth) / 2;
				int index = 1;
				for (int key = 0; key < count; key++) {
					// The pad is drawn rotated, so a key's y offset becomes its x offset from
					// padLeft, its x span is mirrored inside padWidth, and width and height swap.
					// Example: padWidth 240 with key x 40 and width 60 gives top = padTop + 140.
					int left = padLeft + padKeys[index + 1];
					int top = padTop + (padWidth - (padKeys[index] + padKeys[index + 2]));
					if (GraphicsUtil.inBounds(left, left + padKeys[index + 3], top, top + padKeys[index + 2])) {
						// In landscape, the code comes from KeyTable by key order instead of the
						// code stored with the rectangle.
						keyCode = keyAction = KeyTable.codes[key];
						break;
					}
					index += 5;
				}
			}
		}
		// A press more than 500 ms after lastTapTime starts a new pair and records firstTapTime; a
		// press within 500 ms closes the pair and leaves the gap in tapTime. Example: presses at
		// 1000 and 1300 give tapTime 300.
		tapTime = System.currentTimeMillis();
		if (GraphicsUtil.abs((int) (lastTapTime - tapTime)) > 500) {
			tapStart = true;
			lastTapTime = tapTime;
		}
		if (tapStart) {
			firstTapTime = tapTime;
			tapStart = false;
			return;
		}
		secondTapTime = tapTime;
		tapStart = true;
		tapTime = GraphicsUtil.abs((int) (secondTapTime - firstTapTime));
	}

	/**
	 * Moving the pointer to 2048, 2048 puts it far from any button, so distance checks fail until
	 * the next press.
	 */
	public static void resetPointer() {
		pointerDown = false;
		pointerReset = true;
		pointerX = 2048;
		pointerY = 2048;
		pointerDeltaY = 0;
		dragDY = 0;
		dragDX = 0;
	}

	/**
	 * Clears all input so a touch or key held when the app was interrupted does not act when it
	 * returns.
	 */
	public final void hideNotify() {
		tapAvailable = true;
		pointerActive = false;
		pointerDown = false;
		resetPointer();
		keyAction = 0;
		keyCode = 0;
	}

	/**
	 * Turns drags into direction actions, one per 24 pixels of travel from the anchor. Example:
	 * anchor x 100 dragged to x 70 gives distX 30, one step, sign 1, so keyAction -3 and the
	 * anchor moves to 70.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDeltaY = pointerY - y;
		pointerX = x;
		pointerY = y;
		dragDistX = dragAnchorX - x;
		dragDistY = dragAnchorY - y;
		dragDX = x - pressX;
		dragDY = y - pressY;
		int distX = dragDistX;
		int distY = dragDistY;
		int absX = GraphicsUtil.abs(distX);
		int absY = GraphicsUtil.abs(distY);
		int signX = distX > 0 ? 1 : -1;
		int signY = distY > 0 ? 1 : -1;
		int stepsX = absX / 24;
		int stepsY = absY / 24;
		if (stepsX > 0 && signX == -1) {
			keyAction = -4;
			dragAnchorX = x;
		} else if (stepsX > 0 && signX == 1) {
			keyAction = -3;
			dragAnchorX = x;
		}
		// A vertical step returns right after setting its code, so in one event it overrides any
		// horizontal step.
		if (stepsY > 0 && signY == -1) {
			keyAction = -2;
			dragAnchorY = y;
			return;
		}
		if (stepsY > 0 && signY == 1) {
			keyAction = -1;
			dragAnchorY = y;
		}
	}

	/**
	 * Only in state 3 entered with inMenu set does a release schedule the looping music, which
	 * flushPendingSound starts at the end of the frame.
	 */
	public final void pointerReleased() {
		if (state == 3 && inMenu) {
			pendingSound = true;
			replayTick = 0;
			replayCount = 0;
		}
	}

	/**
	 * Stops the sound, requests the pause menu for a game in progress, and, in the main menu,
	 * schedules the music to loop again.
	 */
	public final void dismissIntro() {
		SoundPlayer.stop();
		if (state == 3 && inMenu) {
			pendingSound = true;
			replayTick = 0;
			replayCount = 0;
		}
		pauseRequested = true;
	}

	/**
	 * Each frame runs layoutScreen, the orientation check, enterState, the next-state decision,
	 * drawing (only when staying), leaveState, then the overlays and the pause check. Any
	 * exception is printed and ends the frame early, skipping the keyAction reset and the
	 * counters.
	 */
	public final void paint(Graphics graphics) {
		try {
			layoutScreen();
			screenWidth = GameCanvasBase.canvas.getWidth();
			screenHeight = GameCanvasBase.canvas.getHeight();
			canvasWidth = screenWidth;
			canvasHeight = screenHeight;
			GraphicsUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
			if (orientationType == 1) {
				if (canvasWidth > canvasHeight) {
					wrongOrientation = true;
				} else {
					wrongOrientation = false;
				}
				// A portrait-only build held in landscape draws only the warning image centred on
				// the full screen and returns before any state logic runs.
				if (wrongOrientation) {
					pushClip();
					setBoardIndex(0);
					drawBackground(graphics, 0);
					GraphicsUtil.drawCentered(graphics, warningImage);
					layoutChanged = false;
					popClip();
					return;
				}
			} else {
				screenWidth = GameCanvasBase.canvas.getWidth();
				screenHeight = GameCanvasBase.canvas.getHeight();
				canvasWidth = screenWidth;
				canvasHeight = screenHeight;
				GraphicsUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
			}
			// Applies the state requested on the previous frame before this frame reads input.
			enterState();
			int next;
			// Each case sets next to a state to switch to or to -1 to stay; labelled breaks leave
			// the whole switch from nested cases.
			stateSwitch: switch (state) {
				case 0:
					next = logoShown ? 1 : -1;
					break;
				case 1:
					// The logo hold lasts 56 frames and then goes to menu state 6 if loadGame
					// found a save, or to state 5 if it did not.
					next = stateTimer >= 56 ? hasSave ? 6 : 5 : -1;
					break;
				case 2:
					switch (gameType) {
						case 100: {
							SudokuBoard board = sudokuBoard;
							// Phase 3 means the game is over. state stays 2 with next 8, so
							// leaveState releases this board because inPauseMenu is false, and
							// setUnlocked(true) makes the selector open on its difficulty step.
							if (board.phase != 1 && board.phase == 3) {
								SoundPlayer.stop();
								setUnlocked(true);
								inPauseMenu = false;
								nextState = 8;
								state = 2;
								MenuRenderer.dirty = true;
								MenuRenderer.loadMenu(1);
								MenuRenderer.showMenu(1);
								MenuRenderer.reset();
								next = 8;
								break;
							}
							next = -1;
							break;
						}
						case 101: {
							WapLinkMenu board = wapLinkMenu;
							if (board.phase != 1 && board.phase == 3) {
								SoundPlayer.stop();
								setUnlocked(true);
								inPauseMenu = false;
								nextState = 8;
								state = 2;
								MenuRenderer.dirty = true;
								MenuRenderer.loadMenu(1);
								MenuRenderer.showMenu(1);
								MenuRenderer.reset();
								next = 8;
								break;
							}
							next = -1;
							break;
						}
						case 110: {
							ThreeMenu board = threeMenu;
							if (board.phase != 1 && board.phase == 3) {
								SoundPlayer.stop();
								setUnlocked(true);
								inPauseMenu = false;
								nextState = 8;
								state = 2;
								MenuRenderer.dirty = true;
								MenuRenderer.loadMenu(1);
								MenuRenderer.showMenu(1);
								MenuRenderer.reset();
								next = 8;
								break;
							}
							// While the finish prompt is up, input is ignored until the prompt
							// reports scrollState 2.
							if (board.finished) {
								if (scrollState == 2) {
									board.finished = false;
								}
							} else if (board.phase == 2) {
								// The cancel key or a tap on the cancel button drops the pending
								// selection; a tap on the select button acts like the select key.
								// Both taps need the press and current point within 32 pixels.
								if (isCancelled()) {
									board.selected = -1;
								}
								if (tapAvailable && pointerDown) {
									if (GraphicsUtil.dist(board.cancelX - pointerX, board.cancelY - pointerY) <= 32
											&& GraphicsUtil.dist(board.cancelX - pressX, board.cancelY - pressY) <= 32) {
										board.selected = -1;
									}
									if (GraphicsUtil.dist(board.selectX - pointerX, board.selectY - pointerY) <= 32
											&& GraphicsUtil.dist(board.selectX - pressX, board.selectY - pressY) <= 32) {
										keyAction = -5;
										tapAvailable = false;
									}
								}
								switch (keyAction) {
									case -5: {
										// The first select marks the tile under the cursor. A
										// second select on a different tile of the same kind
										// (column 5) removes both, and any second select then
										// clears the selection.
										if (board.selected == -1) {
											board.selected = board.cursor;
											board.selectTimer = 0;
											break;
										}
										if (board.selected != board.cursor) {
											int first = board.cursor;
											int second = board.selected;
											// matching pair: remove both tiles and compact the list
											if (board.tiles[first][5] == board.tiles[second][5]) {
												int removedX = board.tiles[first][3];
												int removedY = board.tiles[first][4];
												// Surviving tiles are copied, in order, into an
												// array two shorter, skipping the two marked -1, and
												// then copied back; only columns 0 to 5 move.
												// Example: with 10 tiles, removing tiles 3 and 7
												// puts old tiles 4 to 6 at 3 to 5 and old tiles 8
												// and 9 at 6 and 7.
												int[][] remaining = new int[board.tileCount - 2][7];
												board.tiles[second][5] = -1;
												board.tiles[first][5] = -1;
												int count = 0;
												for (int tile = 0; tile < board.tileCount; tile++) {
													if (board.tiles[tile][5] != -1) {
														remaining[count][0] = board.tiles[tile][0];
														remaining[count][1] = board.tiles[tile][1];
														remaining[count][2] = board.tiles[tile][2];
														remaining[count][3] = board.tiles[tile][3];
														remaining[count][4] = board.tiles[tile][4];
														remaining[count][5] = board.tiles[tile][5];
														count++;
													}
												}
												board.tileCount -= 2;
												for (int tile = 0; tile < board.tileCount; tile++) {
													board.tiles[tile][0] = remaining[tile][0];
													board.tiles[tile][1] = remaining[tile][1];
													board.tiles[tile][2] = remaining[tile][2];
													board.tiles[tile][3] = remaining[tile][3];
													board.tiles[tile][4] = remaining[tile][4];
													board.tiles[tile][5] = remaining[tile][5];
												}
												board.refreshTiles();
												// move the cursor to the nearest free tile
												int tileCount = board.tileCount;
												board.nearestTile = -1;
												// Among tiles whose column 6 is 1 after
												// refreshTiles, the one with the smallest squared
												// distance to the removed tile's position (columns 3
												// and 4) becomes the cursor. The strict comparison
												// keeps the earliest on ties, and if none qualifies
												// the cursor stays.
												for (int tile = 0; tile < tileCount; tile++) {
													if (board.tiles[tile][6] == 1) {
														if (board.nearestTile == -1) {
															board.nearestTile = tile;
														} else if (GraphicsUtil.distSq(removedX - board.tiles[board.nearestTile][3],
																removedY - board.tiles[board.nearestTile][4]) > GraphicsUtil.distSq(removedX
																- board.tiles[tile][3], removedY - board.tiles[tile][4])) {
															board.nearestTile = tile;
														}
													}
												}
												if (board.nearestTile != -1) {
													board.cursor = board.nearestTile;
													board.focusCursor();
												}
											}
										}
										board.selected = -1;
										break;
									}
									default:
										break;
								}
								// board.update runs on every frame of phase 2, after any selection
								// change above.
								board.update();
							}
							next = -1;
							break;
						}
						default:
							next = -1;
							break;
					}
					break;
				case 3: {
					int selection;
					// Selections 100, 101 and 110 choose the game type and its mode and open the
					// level selector; pauseRequested is cleared for any selection.
					if ((selection = MenuRenderer.pollSelection()) != -1) {
						pauseRequested = false;
						switch (selection) {
							case 100:
								gameType = 100;
								mode = 0;
								next = 8;
								break stateSwitch;
							case 101:
								gameType = 101;
								mode = 1;
								next = 8;
								break stateSwitch;
							case 110:
								gameType = 110;
								mode = 2;
								next = 8;
								break stateSwitch;
							case 131:
								midlet.quit();
								break;
							case 133:
								// Resuming from the pause menu sets state directly while
								// inPauseMenu is true, so enterState and leaveState leave the
								// existing board alone; the restored softkeys and a fresh layout
								// cover any resize made while paused.
								inPauseMenu = true;
								if (prevState == 2) {
									nextState = 2;
									state = 2;
									rightSoftkey = savedRightSoftkey;
									leftSoftkey = savedLeftSoftkey;
									switch (mode) {
										case 0:
											if (sudokuBoard != null) {
												SudokuBoard board = sudokuBoard;
												board.width = getBoardWidthAt(1);
												board.height = getBoardHeightAt(1);
												board.landscape = isLandscape();
												board.fullWidth = getBoardWidthAt(0);
												board.fullHeight = getBoardHeightAt(0);
												board.layout();
												FontSprite.invalidate();
											}
											break;
										case 1:
											if (wapLinkMenu != null) {
												WapLinkMenu board = wapLinkMenu;
												board.width = getBoardWidthAt(1);
												board.height = getBoardHeightAt(1);
												board.fullHeight = getBoardHeightAt(0);
												board.layout();
												FontSprite.invalidate();
												board.needsRedraw = true;
											}
											break;
										case 2:
											if (threeMenu != null) {
												ThreeMenu board = threeMenu;
												board.width = getBoardWidthAt(1);
												board.height = getBoardHeightAt(1);
												board.fullWidth = getBoardWidthAt(0);
												board.fullHeight = getBoardHeightAt(0);
												board.layout();
												FontSprite.invalidate();
											}
											break;
										default:
											break;
									}
									next = 2;
									break stateSwitch;
								}
								break;
							// Quitting the game clears inPauseMenu so leaveState releases the
							// board, and marks MenuRenderer dirty so enterState keeps the menu
							// loaded here instead of menu 0.
							case 134:
								inPauseMenu = false;
								nextState = 3;
								state = 2;
								MenuRenderer.dirty = true;
								MenuRenderer.loadMenu(1);
								MenuRenderer.showMenu(1);
								MenuRenderer.reset();
								next = 3;
								break stateSwitch;
							case 136:
								inPauseMenu = false;
								nextState = 3;
								state = 2;
								next = 3;
								break stateSwitch;
							default:
								break;
						}
					}
					next = -1;
					break;
				}
				case 4:
					// The splash moves on to the main menu once its prompt is answered or select
					// is pressed.
					next = scrollState == 2 ? 3 : keyAction == -5 ? 3 : -1;
					break;
				case 5:
					next = MenuRenderer.pollSelection() != -1 ? 6 : -1;
					break;
				case 6:
					next = MenuRenderer.pollSelection() != -1 ? 4 : -1;
					break;
				case 8:
					// In the level selector, the left softkey returns to the main menu, and the
					// right softkey acts as select.
					if (isMenuDone()) {
						MenuRenderer.dirty = true;
						MenuRenderer.loadMenu(1);
						MenuRenderer.showMenu(1);
						next = 3;
						break;
					}
					if (isSelectionMade()) {
						keyAction = -5;
					}
					// Step 2 offers two choices. Cursor 0 clears helpEnabled and starts the game,
					// and cursor 1 sets it and moves on to the difficulty list.
					if (PadSelector.step == 2) {
						switch (keyAction) {
							case -5:
								if (PadSelector.cursor == 0) {
									helpEnabled[mode] = false;
									next = 2;
									break stateSwitch;
								}
								helpEnabled[mode] = true;
								PadSelector.cursor = 0;
								PadSelector.step = 0;
								break;
							case -2:
								if (PadSelector.cursor <= 0) {
									PadSelector.cursor++;
								}
								break;
							case -1:
								if (PadSelector.cursor > 0) {
									PadSelector.cursor--;
								}
								break;
							default:
								break;
						}
					} else if (PadSelector.step == 0) {
						switch (keyAction) {
							case -5: {
								// Mode 1 starts right after the difficulty is picked; the other
								// modes go on to choose a level.
								if (mode == 1) {
									switch (PadSelector.cursor) {
										case 0:
											PadSelector.difficulty = 0;
											break;
										case 1:
											PadSelector.difficulty = 1;
											break;
										case 2:
											PadSelector.difficulty = 2;
											break;
										default:
											break;
									}
									selectedDifficulty[mode] = PadSelector.difficulty;
									next = 2;
									break stateSwitch;
								}
								switch (PadSelector.cursor) {
									case 0:
										PadSelector.difficulty = 0;
										break;
									case 1:
										PadSelector.difficulty = 1;
										break;
									case 2:
										PadSelector.difficulty = 2;
										break;
									default:
										break;
								}
								selectedDifficulty[mode] = PadSelector.difficulty;
								// The search starts from the saved next level and returns the
								// first one not marked done, wrapping round. Example: levelCount
								// 20, start 18, levels 18 and 19 done, level 0 not: candidates 18,
								// 19 and 0 give 0.
								PadSelector.level = nextLevel[PadSelector.game][PadSelector.difficulty];
								int game = PadSelector.game;
								int difficulty = PadSelector.difficulty;
								int start = PadSelector.level;
								int found;
								int offset = 0;
								// first level from the suggested one that is not done yet
								while (true) {
									if (offset >= PadSelector.levelCount) {
										// If every level is done, the suggested level is kept,
										// reduced modulo levelCount, which falls back to 1 when
										// levelCount is 0.
										found = start % (PadSelector.levelCount != 0 ? PadSelector.levelCount : 1);
										break;
									}
									int candidate = (offset + start)
											% (PadSelector.levelCount != 0 ? PadSelector.levelCount : 1);
									if (levelDone[game][difficulty * PadSelector.levelCount + candidate] == 0) {
										found = candidate;
										break;
									}
									offset++;
								}
								PadSelector.level = found;
								PadSelector.cursor = 0;
								PadSelector.step = 1;
								break;
							}
							case -2:
								if (PadSelector.cursor < 2) {
									PadSelector.cursor++;
								}
								break;
							case -1:
								if (PadSelector.cursor > 0) {
									PadSelector.cursor--;
								}
								break;
							default:
								break;
						}
					} else {
						// Step 1 cycles the level with wraparound in both directions, and select
						// starts the game with PadSelector.level.
						switch (keyAction) {
							case -5:
								next = 2;
								break stateSwitch;
							case -4:
								if (++PadSelector.level >= PadSelector.levelCount) {
									PadSelector.level = 0;
								}
								break;
							case -3:
								if (--PadSelector.level < 0) {
									PadSelector.level = PadSelector.levelCount - 1;
								}
								break;
							default:
								break;
						}
					}
					next = -1;
					break;
				default:
					next = -1;
					break;
			}
			nextState = next;
			// A frame that requests a state change draws nothing for the current state, because
			// leaveState is about to release its resources.
			if (nextState == -1) {
				switch (state) {
					case 0: {
						setBoardIndex(1);
						pushClip();
						setBoardIndex(0);
						drawBackground(graphics, 5833049);
						int x = GameCanvasBase.canvas.getWidth() - GraphicsUtil.imageWidth(logoImage) >> 1;
						int y = GameCanvasBase.canvas.getHeight() - GraphicsUtil.imageHeight(logoImage) >> 1;
						GraphicsUtil.drawImage(graphics, logoImage, x, y);
						popClip();
						// Drawing the logo once is what lets the next frame move to the hold state
						// 1.
						logoShown = true;
						break;
					}
					case 1: {
						setBoardIndex(0);
						pushClip();
						setBoardIndex(0);
						drawBackground(graphics, 5833049);
						int x = GameCanvasBase.canvas.getWidth() - GraphicsUtil.imageWidth(logoImage) >> 1;
						int y = GameCanvasBase.canvas.getHeight() - GraphicsUtil.imageHeight(logoImage) >> 1;
						GraphicsUtil.drawImage(graphics, logoImage, x, y);
						popClip();
						break;
					}
					case 2: {
						setBoardIndex(1);
						// After a resize or show event, the running game's object gets new board
						// dimensions and lays itself out again.
						if (layoutChanged) {
							switch (mode) {
								case 0:
									if (sudokuBoard != null) {
										SudokuBoard board = sudokuBoard;
										int width = getBoardWidth();
										int height = getBoardHeight();
										int landscape = isLandscape();
										board.width = width;
										board.height = height;
										board.landscape = landscape;
										board.fullWidth = getBoardWidthAt(0);
										board.fullHeight = getBoardHeightAt(0);
										board.layout();
										FontSprite.invalidate();
									}
									break;
								case 1:
									if (wapLinkMenu != null) {
										WapLinkMenu board = wapLinkMenu;
										int width = getBoardWidth();
										int height = getBoardHeight();
										isLandscape();
										board.width = width;
										board.height = height;
										board.fullHeight = getBoardHeightAt(0);
										board.layout();
										FontSprite.invalidate();
										board.needsRedraw = true;
									}
									break;
								case 2:
									if (threeMenu != null) {
										ThreeMenu board = threeMenu;
										int width = getBoardWidth();
										int height = getBoardHeight();
										isLandscape();
										board.width = width;
										board.height = height;
										board.fullWidth = getBoardWidthAt(0);
										board.fullHeight = getBoardHeightAt(0);
										board.layout();
										FontSprite.invalidate();
									}
									break;
								default:
									break;
							}
						}
						switch (gameType) {
							case 100: {
								SudokuBoard board = sudokuBoard;
								switch (board.phase) {
									case 1: {
										// loading: one resource every other frame
										MenuRenderer.drawHeader(graphics);
										// Resources load on even steps 0 to 26, so one load
										// happens every other frame and the remaining steps only
										// advance the bar.
										switch (board.loadStep) {
											case 0:
												board.loadingTitle = GraphicsUtil.loadSprite(62, 4);
												board.loadingBarBack = GraphicsUtil.loadSprite(65, 4);
												board.loadingBarFill = GraphicsUtil.loadSprite(66, 4);
												break;
											case 2:
												board.gridImage = GraphicsUtil.loadSprite(72, 10);
												break;
											case 4:
												board.cursorImage = GraphicsUtil.loadSprite(73, 10);
												break;
											case 6:
												board.cellAnim = new Animation(74, 10, 4, 2);
												break;
											case 8:
												board.markAnim = new Animation(75, 10, 9, 3);
												break;
											case 10:
												board.boxAnim = new Animation(76, 10, 2, 1);
												break;
											case 12:
												board.padAnim = new Animation(77, 10, 12, 1);
												break;
											case 14:
												board.selectButton = GraphicsUtil.loadSprite(78, 10);
												break;
											case 16:
												board.clearButton = GraphicsUtil.loadSprite(79, 10);
												break;
											case 18:
												board.numberAnim = new Animation(80, 10, 10, 1);
												break;
											case 20:
												board.numberHighlight = new Animation(81, 10, 9, 1);
												break;
											case 22:
												board.timerBack = GraphicsUtil.loadSprite(82, 10);
												break;
											case 24:
												board.timerDigits = GraphicsUtil.loadSprite(61, 4);
												break;
											case 26:
												board.backgroundTile = GraphicsUtil.loadSprite(56, 4);
												break;
											default:
												break;
										}
										board.loadStep++;
										int barWidth = GraphicsUtil.imageWidth(board.loadingBarBack);
										int barHeight = GraphicsUtil.imageHeight(board.loadingBarBack);
										// The fill grows with loadStep out of 32: step 16 draws
										// half the fill image's width, centred on the bar.
										int fillWidth = GraphicsUtil.imageWidth(board.loadingBarFill) * board.loadStep / 32;
										int fillHeight = GraphicsUtil.imageHeight(board.loadingBarFill);
										int titleWidth = GraphicsUtil.imageWidth(board.loadingTitle);
										int titleHeight = GraphicsUtil.imageHeight(board.loadingTitle);
										int barX = (board.width - barWidth) / 2;
										int barY = board.height / 2;
										GraphicsUtil.drawImage(graphics, board.loadingBarBack, barX, barY);
										GraphicsUtil.drawRegion(graphics, board.loadingBarFill, barX + (barWidth - fillWidth) / 2,
												barY + (barHeight - fillHeight) / 2, 0, 0, fillWidth, fillHeight);
										GraphicsUtil.drawImage(graphics, board.loadingTitle, barX + (barWidth - titleWidth) / 2,
												barY - titleHeight);
										// After 32 steps, the loading images are dropped and a
										// fresh 9 by 9 grid and its digit-use tables are built for
										// the chosen difficulty and level.
										if (board.loadStep >= 32) {
											board.loadingTitle = null;
											board.loadingBarBack = null;
											board.loadingBarFill = null;
											board.phase = 2;
											board.difficulty = selectedDifficulty[mode];
											board.level = PadSelector.level;
											board.cells = new byte[9][9];
											board.cellStates = new byte[9][9];
											board.rowUsed = new byte[9][10];
											board.colUsed = new byte[9][10];
											board.boxUsed = new byte[9][10];
											for (int row = 0; row < 9; row++) {
												for (int col = 0; col < 9; col++) {
													board.setCell(row, col, (byte) 0);
													board.setMark(row, col, (byte) 0);
												}
											}
											for (int row = 0; row < 9; row++) {
												for (byte digit = 1; digit < 10; digit++) {
													board.rowUsed[row][digit] = 0;
													board.colUsed[row][digit] = 0;
													board.boxUsed[row][digit] = 0;
												}
											}
											// Each character fills the next cell row by row. A
											// space gives 0, digits 1 to 9 give their value and
											// any other character gives -1. Example: a puzzle
											// starting with a space then 5 sets row 0, column 0 to
											// 0 and column 1 to 5.
											String puzzle = board.puzzles[board.difficulty][board.level];
											int length = puzzle.length();
											int col = 0;
											int row = 0;
											for (int i = 0; i < length; i++) {
												board.setCell(row, col, (byte) " 123456789".indexOf(puzzle.charAt(i)));
												if (++col > 8) {
													col = 0;
													row++;
												}
											}
											// given digits are locked
											for (int r = 0; r < 9; r++) {
												for (int c = 0; c < 9; c++) {
													if (board.getMark(r, c) != 0 && board.isFixed(r, c)) {
														board.setMark(r, c, (byte) 2);
													}
												}
											}
											GraphicsUtil.imageWidth(board.cursorImage);
											GraphicsUtil.imageHeight(board.cursorImage);
											board.boxFrame = 0;
											board.padFrame = 0;
											board.cursorX = 0;
											board.cursorY = 0;
											board.pickerOpen = false;
											board.pickerIndex = 0;
											board.pickerTimer = 0;
											board.finalTime = 0;
											board.solved = false;
											board.optionFlag = false;
											board.hintFlag = false;
											board.errorFlag = false;
											board.tickCounter = 0;
											board.elapsedSeconds = 0;
											board.layout();
											// When helpEnabled is false, board.resume runs;
											// otherwise the flag is cleared, so the next game of
											// this mode resumes.
											if (!isUnlocked()) {
												board.resume();
											} else {
												setUnlocked(false);
											}
										}
										break;
									}
									case 2: {
										activeGame = mode;
										// In landscape, the grid is centred vertically on 80
										// percent of its height.
										if (board.landscape == 1) {
											board.gridY = (board.height - board.gridHeight * 80 / 100) / 2;
										}
										pushClip();
										setBoardIndex(0);
										// Enough tiles to cover the full board plus one extra
										// column and row, centred. Example: width 480 with
										// 64-pixel tiles gives 8 columns spanning 512, starting at
										// x -16.
										int tileWidth = GraphicsUtil.imageWidth(board.backgroundTile);
										int tileHeight = GraphicsUtil.imageHeight(board.backgroundTile);
										int columns = getBoardWidth() / tileWidth + 1;
										int rows = getBoardHeight() / tileHeight + 1;
										int startX = getBoardWidth() - columns * tileWidth >> 1;
										int startY = getBoardHeight() - rows * tileHeight >> 1;
										for (int row = 0; row < rows; row++) {
											for (int col = 0; col < columns; col++) {
												GraphicsUtil.drawImage(graphics, board.backgroundTile, startX + col * tileWidth,
														startY + row * tileHeight);
											}
										}
										popClip();
										// Once solved, select or answering the prompt moves to
										// phase 3, which the next frame turns into a return to the
										// level selector.
										if (board.solved) {
											if (keyAction == -5 || scrollState == 2) {
												board.phase = 3;
												keyAction = 0;
											}
										} else {
											// The cancel key and a tap on the clear button both
											// become key code 48, which clears the cursor cell
											// when the picker is closed.
											if (isCancelled()) {
												keyAction = 48;
											}
											if (tapAvailable && pointerDown) {
												if (GraphicsUtil.dist(board.clearX - pointerX, board.clearY - pointerY) <= 32
														&& GraphicsUtil.dist(board.clearX - pressX, board.clearY - pressY) <= 32) {
													keyAction = 48;
													tapAvailable = false;
												}
												if (GraphicsUtil.dist(board.selectX - pointerX, board.selectY - pointerY) <= 32
														&& GraphicsUtil.dist(board.selectX - pressX, board.selectY - pressY) <= 32) {
													if (board.pickerOpen) {
														board.pickerOpen = false;
														board.updatePicker();
													} else if (board.cellAt(board.cursorY, board.cursorX) != 2) {
														board.pickerOpen = true;
														board.beginPicker();
														board.pickerTimer = 64;
														board.selectCell(board.cursorX, board.cursorY);
														if (board.findFree() != -1) {
															board.pickerIndex = 0;
															board.updatePicker();
														}
													}
													tapAvailable = false;
												}
												// Touches on the open picker select a digit slot.
												// Slots are spaced one digit width apart from the
												// centred start, and the tenth slot has a wider hit
												// box and closes the picker instead.
												if (board.pickerOpen) {
													int digitWidth = board.numberAnim.frameWidth();
													int digitHeight = board.numberAnim.frameHeight();
													int highlightHeight = board.numberHighlight.frameHeight();
													int digitX = (board.fullWidth - digitWidth * 10) / 2;
													int digitY = 54;
													if (board.landscape == 1) {
														digitY = board.fullHeight - (highlightHeight >> 1);
													}
													for (int digit = 0; digit < 10; digit++) {
														int halfWidth = digitWidth >> 1;
														int halfHeight = digitHeight >> 1;
														if (digit == 9) {
															halfWidth = digitWidth << 1;
															halfHeight = digitHeight;
														}
														if (GraphicsUtil.inBounds(digitX - halfWidth, digitX + halfWidth, digitY - halfHeight,
																digitY + halfHeight)) {
															if (digit != 9) {
																tapAvailable = false;
																board.pickerIndex = digit;
																board.updatePicker();
																break;
															}
															board.pickerOpen = false;
															board.updatePicker();
														}
														digitX += digitWidth;
													}
												}
											}
											// With the picker closed, directions move the cursor
											// within columns and rows 0 to 8, and codes 48 to 57
											// (keys 0 to 9) write that digit into the cursor cell.
											if (!board.pickerOpen) {
												switch (keyAction) {
													case -5:
														if (board.cellAt(board.cursorY, board.cursorX) != 2) {
															board.pickerOpen = true;
															board.beginPicker();
															board.pickerTimer = 64;
															board.selectCell(board.cursorX, board.cursorY);
															if (board.findFree() != -1) {
																board.pickerIndex = 0;
																board.updatePicker();
															}
															keyAction = 0;
														}
														break;
													case -4:
														if (board.cursorX < 8) {
															board.cursorX++;
														}
														break;
													case -3:
														if (board.cursorX > 0) {
															board.cursorX--;
														}
														break;
													case -2:
														if (board.cursorY < 8) {
															board.cursorY++;
														}
														break;
													case -1:
														if (board.cursorY > 0) {
															board.cursorY--;
														}
														break;
													case 48:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 0);
														break;
													case 49:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 1);
														break;
													case 50:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 2);
														break;
													case 51:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 3);
														break;
													case 52:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 4);
														break;
													case 53:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 5);
														break;
													case 54:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 6);
														break;
													case 55:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 7);
														break;
													case 56:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 8);
														break;
													case 57:
														board.enterDigit(board.cursorX, board.cursorY, (byte) 9);
														break;
													default:
														break;
												}
											} else {
												// With the picker open, codes 49 to 57 pick slots 0
												// to 8, and -3 and -4 step through them with
												// wraparound.
												switch (keyAction) {
													case 49:
														board.pickerIndex = 0;
														board.updatePicker();
														break;
													case 50:
														board.pickerIndex = 1;
														board.updatePicker();
														break;
													case 51:
														board.pickerIndex = 2;
														board.updatePicker();
														break;
													case 52:
														board.pickerIndex = 3;
														board.updatePicker();
														break;
													case 53:
														board.pickerIndex = 4;
														board.updatePicker();
														break;
													case 54:
														board.pickerIndex = 5;
														board.updatePicker();
														break;
													case 55:
														board.pickerIndex = 6;
														board.updatePicker();
														break;
													case 56:
														board.pickerIndex = 7;
														board.updatePicker();
														break;
													case 57:
														board.pickerIndex = 8;
														board.updatePicker();
														break;
													default:
														break;
												}
												if (keyAction == -3) {
													if (board.pickerIndex > 0) {
														board.pickerIndex--;
													} else {
														board.pickerIndex = 8;
													}
													board.updatePicker();
												} else if (keyAction == -4) {
													if (board.pickerIndex < 8) {
														board.pickerIndex++;
													} else {
														board.pickerIndex = 0;
													}
													board.updatePicker();
												} else if (keyAction == -5) {
													board.pickerOpen = false;
													board.updatePicker();
													keyAction = 0;
												} else if (keyAction == 48) {
													int col = board.cursorX;
													int row = board.cursorY;
													if (board.cellAt(row, col) != 2) {
														board.setCell(row, col, (byte) board.pickerValue);
													}
													board.pickerOpen = false;
												}
											}
										}
										GraphicsUtil.drawImage(graphics, board.gridImage, board.gridX, board.gridY);
										// Adds one for each cell whose mark is 0 and one for each
										// cell that isFixed rejects; 0 means every cell has a mark
										// that passes isFixed.
										int open = 0;
										int position = 0;
										for (int row = 0; row < 9; row++) {
											for (int col = 0; col < 9; col++) {
												int digitOffset = 0;
												int cellFrame = 0;
												byte cellState = board.cellAt(row, col);
												byte value = board.getMark(row, col);
												boolean valid = board.isFixed(row, col);
												if (value == 0) {
													open++;
												}
												if (!valid) {
													open++;
												}
												// The hard difficulty shows every digit in the same
												// style, and the easy difficulty shows accepted
												// digits with their own frame and offset.
												if (board.difficulty == 2) {
													cellFrame = 0;
													digitOffset = 18;
													if (cellState == 2) {
														cellFrame = 3;
													}
												} else {
													if (cellState != 2) {
														if (value != 0) {
															if (!valid) {
																cellFrame = 1;
																digitOffset = 0;
															} else if (board.difficulty == 0) {
																cellFrame = 2;
																digitOffset = 9;
															} else {
																cellFrame = 0;
																digitOffset = 18;
															}
														}
													} else if (cellState == 2) {
														cellFrame = 3;
														digitOffset = 18;
													}
													if (board.difficulty == 1 && col == board.cursorX && row == board.cursorY
															&& cellState != 2) {
														cellFrame = 0;
														digitOffset = 18;
													}
												}
												// cellPositions holds an x and y pair per cell in
												// row-major order, which is why position advances
												// twice per cell.
												int cellX = board.cellPositions[position++] + board.gridX;
												int cellY = board.cellPositions[position++] + board.gridY;
												int shiftX = 0;
												int shiftY = 0;
												int blinkFrame = 0;
												// The cursor cell is raised a few pixels and uses
												// the blink frame on one frame in four.
												if (col == board.cursorX && row == board.cursorY && cellState != 2) {
													shiftX = -1;
													shiftY = -4;
													if ((frameCounter & 3) <= 0) {
														blinkFrame = 4;
													}
												}
												board.cellAnim.draw(graphics, cellFrame + blinkFrame, cellX + shiftX, cellY + shiftY);
												if (value != 0) {
													board.markAnim.draw(graphics, value - 1 + digitOffset, cellX + shiftX + 6,
															cellY + shiftY);
												}
											}
										}
										// Both decorations advance every fourth frame: boxFrame
										// alternates 0 and 1, and padFrame cycles 0 to 10.
										if ((frameCounter & 3) <= 0) {
											board.boxFrame++;
											board.padFrame++;
										}
										board.boxFrame &= 1;
										board.padFrame %= 11;
										board.boxAnim.draw(graphics, board.boxFrame, board.gridX + 32, board.gridY + 275);
										board.boxAnim.draw(graphics, board.boxFrame, board.gridX + 162, board.gridY + 333);
										board.padAnim.draw(graphics, board.padFrame, board.gridX - 12, board.gridY + 189);
										board.padAnim.draw(graphics, board.padFrame, board.gridX + 243, board.gridY + 365);
										board.padAnim.draw(graphics, board.padFrame, board.gridX + 438, board.gridY + 120);
										// every cell filled and valid: puzzle solved
										if (!board.pickerOpen && open == 0) {
											// The solve is recorded once: done flag, advanced next
											// level, score and sound. Later frames only keep the
											// prompt up.
											if (!board.solved) {
												board.finalTime = board.elapsedSeconds;
												// Example: difficulty 1 at level 19 sets done slot
												// 39, and nextLevel becomes 20 % 20 = 0.
												int slot = board.difficulty * 20 + board.level;
												levelDone[mode][slot] = 1;
												board.level++;
												nextLevel[mode][board.difficulty] = board.level % 20;
												recordScore(mode, board.finalTime, board.difficulty);
												SoundPlayer.play(1, 1);
											}
											startMenu(101, -5, 3);
											board.solved = true;
											keyAction = 0;
										}
										// Addition binds before the shift, so this is the cell's
										// pair index. Example: cursorX 2 and cursorY 1 give 11 <<
										// 1 = 22, which reads cellPositions[22] and [23].
										int cellIndex = board.cursorX + board.cursorY * 9 << 1;
										int cursorCellX = board.cellPositions[cellIndex++];
										int cursorCellY = board.cellPositions[cellIndex];
										// The cursor image shows on five frames out of every
										// eight.
										if ((frameCounter & 7) < 5) {
											GraphicsUtil.drawImage(graphics, board.cursorImage, board.gridX + cursorCellX + 14,
													board.gridY + cursorCellY - 56);
										}
										setBoardIndex(0);
										GraphicsUtil.drawAnchored(graphics, board.clearButton, board.clearX, board.clearY, 3, 0);
										GraphicsUtil.drawAnchored(graphics, board.selectButton, board.selectX, board.selectY, 3, 0);
										// The picked slot is not drawn as a digit; numberHighlight
										// draws it at that slot instead, clamped to x 0. The tenth
										// slot is shifted right by half a digit width.
										if (board.pickerOpen) {
											int digitWidth = board.numberAnim.frameWidth();
											int digitHeight = board.numberAnim.frameHeight();
											int highlightWidth = board.numberHighlight.frameWidth();
											int highlightHeight = board.numberHighlight.frameHeight();
											int digitX = (board.fullWidth - digitWidth * 10) / 2;
											int digitY = 54;
											if (board.landscape == 1) {
												digitY = board.fullHeight - (highlightHeight >> 1);
											}
											int picked = board.pickerIndex;
											int highlightX = 0;
											int highlightY = 0;
											int highlightFrame = 0;
											for (int digit = 0; digit < 10; digit++) {
												if (picked == digit && digit != 9) {
													highlightX = digitX - (highlightWidth >> 1);
													highlightY = digitY - (highlightHeight >> 1);
													highlightFrame = digit;
													if (highlightX < 0) {
														highlightX = 0;
													}
												} else {
													if (digit == 9) {
														digitX += digitWidth >> 1;
													}
													board.numberAnim.draw(graphics, digit, digitX - (digitWidth >> 1),
															digitY - (digitHeight >> 1));
												}
												digitX += digitWidth;
											}
											board.numberHighlight.draw(graphics, highlightFrame, highlightX, highlightY);
										}
										// elapsed time, drawn right to left from x = 110
										int glyphWidth = GraphicsUtil.imageWidth(board.timerDigits) / 11;
										int glyphHeight = GraphicsUtil.imageHeight(board.timerDigits);
										// Example: 3725 seconds give hours 1, remainder 125,
										// minutes 2 and seconds 5.
										int elapsed = board.elapsedSeconds;
										GraphicsUtil.drawImage(graphics, board.timerBack, 2, 2);
										int seconds = 0;
										int minutes = 0;
										int hours = 0;
										if (elapsed != 0) {
											hours = elapsed / 3600;
											int rest;
											minutes = (rest = elapsed % 3600) / 60;
											seconds = rest % 60;
										}
										int secondOnes = seconds % 10;
										int secondTens = seconds / 10;
										// Digits are drawn right to left from x 110, with glyph 10
										// of the 11-glyph strip between groups and gaps shrunk by
										// 2 pixels around it. For glyph width g, the positions are
										// 110, 110-g, 110-(2g-2), 110-(3g-4), 110-(4g-4),
										// 110-(5g-6), 110-(6g-8) and 110-(7g-8).
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110, 10, secondOnes * glyphWidth, 0,
												glyphWidth, glyphHeight);
										int offset = glyphWidth;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, secondTens * glyphWidth,
												0, glyphWidth, glyphHeight);
										offset += glyphWidth - 2;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, glyphWidth * 10, 0,
												glyphWidth, glyphHeight);
										offset += glyphWidth - 2;
										int minuteOnes = minutes % 10;
										int minuteTens = minutes / 10;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, minuteOnes * glyphWidth,
												0, glyphWidth, glyphHeight);
										offset += glyphWidth;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, minuteTens * glyphWidth,
												0, glyphWidth, glyphHeight);
										offset += glyphWidth - 2;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, glyphWidth * 10, 0,
												glyphWidth, glyphHeight);
										offset += glyphWidth - 2;
										int hourOnes = hours % 10;
										int hourTens = hours / 10;
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - offset, 10, hourOnes * glyphWidth, 0,
												glyphWidth, glyphHeight);
										GraphicsUtil.drawRegion(graphics, board.timerDigits, 110 - (offset + glyphWidth), 10,
												hourTens * glyphWidth, 0, glyphWidth, glyphHeight);
										setBoardIndex(1);
										// The clock advances one second every 15 frames while
										// unsolved, and stops at 216000 seconds, which is 60 hours
										// and still fits two hour digits.
										if (!board.solved) {
											board.tickCounter++;
											if (board.tickCounter > 14) {
												if (board.elapsedSeconds < 216000) {
													board.elapsedSeconds++;
												}
												board.tickCounter = 0;
											}
										}
										// The result dialog takes 80 percent of the board width
										// and 70 percent of its height capped at 416, centred. Its
										// height is then set to the wrapped text height.
										if (board.solved) {
											int areaWidth = boards[0].width;
											int areaHeight;
											if ((areaHeight = boards[0].height) > 416) {
												areaHeight = 416;
											}
											int dialogWidth = areaWidth * 80 / 100;
											int dialogHeight = areaHeight * 70 / 100;
											int dialogX = areaWidth - dialogWidth >> 1;
											int dialogY = (areaHeight - dialogHeight) / 2;
											dialog.open(dialogX, dialogY, dialogWidth, dialogHeight, 2);
											FontSprite.flush();
											dialog.open(dialogX, dialogY, dialogWidth, dialogHeight, 2);
											FontSprite.flush();
											dialog.open(dialogX, dialogY, dialogWidth, dialogHeight, 2);
											char[] message = FontSprite.getChars(80);
											message = FontSprite.concat(message, font.toChars("\n\n"));
											message = FontSprite.concat(message, FontSprite.getChars(87));
											message = FontSprite.concat(message,
													font.toChars("\n" + GraphicsUtil.formatTime(board.elapsedSeconds)));
											message = FontSprite.concat(message, font.toChars("\n\n"));
											message = FontSprite.concat(message, FontSprite.getChars(88));
											message = FontSprite.concat(message, font.toChars("\n"));
											switch (board.difficulty) {
												case 0:
													message = FontSprite.concat(message, FontSprite.getChars(41));
													break;
												case 1:
													message = FontSprite.concat(message, FontSprite.getChars(42));
													break;
												case 2:
													message = FontSprite.concat(message, FontSprite.getChars(43));
													break;
												default:
													break;
											}
											int textHeight = font.wrap(message, dialogWidth - dialog.margin(), false);
											dialog.setSize(dialogWidth, textHeight);
											dialog.setVisible(true);
											pushClip();
											setBoardIndex(0);
											dialog.draw(graphics, false, false);
											popClip();
										}
										break;
									}
									default:
										break;
								}
								break;
							}
							case 101:
								wapLinkMenu.paint(graphics);
								break;
							case 110:
								threeMenu.paint(graphics);
								break;
							default:
								break;
						}
						break;
					}
					case 3:
						setBoardIndex(1);
						MenuRenderer.drawMenu(graphics);
						break;
					case 4: {
						setBoardIndex(1);
						MenuRenderer.drawTop(graphics);
						pushClip();
						setBoardIndex(0);
						int areaHeight = boards[0].height - MenuRenderer.topHeight;
						int centerX = boards[0].width >> 1;
						// targetX centres the image. splashX starts at minus its width and halves
						// the gap each frame: from -200 to 100 it goes -50, 25, 62, 81, 90, 95,
						// 97, 98 and 99, then stops because 1 / 2 is 0.
						int targetX = centerX - (GraphicsUtil.imageWidth(splashImage) >> 1);
						int y = (areaHeight - GraphicsUtil.imageHeight(splashImage) >> 1) + MenuRenderer.topHeight;
						y += 35;
						GraphicsUtil.drawImage(graphics, splashImage, splashX, y);
						// slide the splash image in from the left
						splashX += (targetX - splashX) / 2;
						popClip();
						break;
					}
					case 5:
						setBoardIndex(1);
						MenuRenderer.drawMenu(graphics);
						break;
					case 6:
						setBoardIndex(1);
						MenuRenderer.drawMenu(graphics);
						break;
					case 8:
						setBoardIndex(1);
						drawThreeMenu(graphics);
						break;
					default:
						break;
				}
			}
			// Releases the outgoing state's resources only when a change was requested this frame.
			leaveState();
			drawBoard(graphics);
			// The prompt text belongs to states 2, 4 and 8 only.
			if (state == 2 || state == 4 || state == 8) {
				drawScrollText(graphics);
			}
			if (state != 0 && state != 1) {
				drawSoftkeys(graphics);
			}
			// back key or interruption during a game opens the pause menu
			if (state == 2 && (isMenuDone() || pauseRequested)) {
				activeGame = -1;
				saveSelection();
				// This switch to the pause menu bypasses enterState, and inPauseMenu keeps the
				// game object. The saved softkeys and prevState let option 133 restore both.
				prevState = state;
				nextState = -1;
				state = 3;
				MenuRenderer.showMenu(10);
				MenuRenderer.loadMenu(10);
				inPauseMenu = true;
				SoundPlayer.stop();
				pauseRequested = false;
				tapStart = true;
				resetPointer();
			}
			// stateTimer and frameCounter advance once per completed frame, and the clear of
			// keyAction here makes each command last one frame.
			stateTimer++;
			frameCounter++;
			checkMemory(30);
			keyAction = 0;
			flushPendingSound();
			if (state != 2 && state != 0 && state != 1) {
				MenuRenderer.drawBar(graphics);
			}
			if (layoutChanged && font != null) {
				FontSprite.invalidate();
			}
			layoutChanged = false;
		} catch (Exception error) {
			System.out.println("********************************");
			System.out.println("PAINT EXEPTION : " + error.toString());
			error.printStackTrace();
		}
	}

	/**
	 * Draws the touch-pad image full-screen-relative: along the bottom in portrait, or at the
	 * right edge centred vertically in landscape.
	 */
	private void drawSoftkeys(Graphics graphics) {
		pushClip();
		boardIndex = 0;
		GraphicsUtil.setClip(graphics, 0, 0, screenWidth, canvasHeight);
		if (isLandscape() == 0) {
			GraphicsUtil.drawAnchored(graphics, padImage, 0, canvasHeight - padHeight, 20, 0);
		} else {
			GraphicsUtil.drawAnchored(graphics, padImage, screenWidth - padHeight, (screenHeight - padWidth) / 2, 20, 6);
		}
		popClip();
	}

	private static void flushPendingSound() {
		if (pendingSound) {
			pendingSound = false;
			SoundPlayer.playLoop(0, -1);
		}
	}

	/**
	 * Draws the softkey icons in the bottom corners of boards[0] and records their centres and a
	 * 38-pixel hit radius. isSelectionMade and isMenuDone use these values on the next frame,
	 * because paint tests them before this runs.
	 */
	private static void drawBoard(Graphics graphics) {
		pushClip();
		boardIndex = 0;
		int width = getBoardWidth();
		int height = getBoardHeight();
		rightKeyX = -1;
		rightKeyY = -1;
		rightKeyRadius = -1;
		leftKeyX = -1;
		leftKeyY = -1;
		leftKeyRadius = -1;
		rightKeyFrame = -1;
		leftKeyFrame = -1;
		if (rightSoftkey == -1 && leftSoftkey == -1) {
			popClip();
			return;
		}
		if (rightSoftkey != -1) {
			rightKeyFrame = rightSoftkey * softkeyWidth;
		}
		if (leftSoftkey != -1) {
			leftKeyFrame = leftSoftkey * softkeyWidth;
		}
		// Each icon sits 2 pixels in from its corner. Example: a 480 by 700 board with 60 by 40
		// icons puts the right icon at 418, 658 with its centre at 448, 678.
		int y = height - softkeyHeight - 2;
		int x = width - softkeyWidth - 2;
		if (rightKeyFrame != -1) {
			GraphicsUtil.drawRegion(graphics, softkeyImage, x, y, rightKeyFrame, 0, softkeyWidth, softkeyHeight);
			rightKeyX = x + softkeyWidth / 2;
			rightKeyY = y + softkeyHeight / 2;
			rightKeyRadius = 38;
		}
		if (leftKeyFrame != -1) {
			GraphicsUtil.drawRegion(graphics, softkeyImage, 2, y, leftKeyFrame, 0, softkeyWidth, softkeyHeight);
			leftKeyX = 2 + softkeyWidth / 2;
			leftKeyY = y + softkeyHeight / 2;
			leftKeyRadius = 38;
		}
		popClip();
	}

	/**
	 * Applies nextState unless the pause menu is open or nothing is pending. It loads what the new
	 * state needs, then commits the state and clears the input, leaving keyReady set.
	 */
	private void enterState() {
		if (inPauseMenu) {
			return;
		}
		if (nextState == -1) {
			return;
		}
		tapStart = true;
		resetPointer();
		activeGame = -1;
		switch (nextState) {
			case 0:
				logoImage = loadImage("/logo.png");
				stateTimer = 0;
				logoShown = false;
				break;
			// Entering a game always builds a new game object in its loading phase 1, sized to the
			// current board, and shows only the left softkey (frame 2), which opens the pause
			// menu.
			case 2:
				switch (gameType) {
					case 100: {
						SoundPlayer.stop();
						sudokuBoard = new SudokuBoard();
						SudokuBoard board = sudokuBoard;
						board.width = getBoardWidth();
						board.height = getBoardHeight();
						board.landscape = isLandscape();
						board.difficulty = selectedDifficulty[mode];
						board.fullWidth = getBoardWidthAt(0);
						board.fullHeight = getBoardHeightAt(0);
						board.loadStep = 0;
						board.phase = 1;
						board.layout();
						FontSprite.invalidate();
						break;
					}
					case 101: {
						SoundPlayer.stop();
						wapLinkMenu = new WapLinkMenu();
						WapLinkMenu board = wapLinkMenu;
						board.width = getBoardWidth();
						board.height = getBoardHeight();
						board.difficulty = selectedDifficulty[mode];
						board.fullHeight = getBoardHeightAt(0);
						FontSprite.invalidate();
						board.loadStep = 0;
						board.phase = 1;
						break;
					}
					case 110: {
						SoundPlayer.stop();
						threeMenu = new ThreeMenu();
						ThreeMenu board = threeMenu;
						board.width = getBoardWidth();
						board.height = getBoardHeight();
						board.difficulty = selectedDifficulty[mode];
						board.fullWidth = getBoardWidthAt(0);
						board.fullHeight = getBoardHeightAt(0);
						board.loadStep = 0;
						board.phase = 1;
						resetMenu();
						break;
					}
					default:
						break;
				}
				pauseRequested = false;
				inMenu = false;
				setSelection(-1, 2);
				break;
			case 3:
				inMenu = true;
				// A dirty MenuRenderer means the caller already loaded the menu to show; otherwise
				// the main menu 0 is loaded.
				if (!MenuRenderer.dirty) {
					MenuRenderer.loadMenu(0);
					MenuRenderer.showMenu(0);
				}
				MenuRenderer.dirty = false;
				break;
			case 4:
				splashImage = loadImage("/splash.png");
				splashX = -GraphicsUtil.imageWidth(splashImage);
				stateTimer = 0;
				startMenu(101, -5, 3);
				setSelection(-1, -1);
				break;
			case 5:
				MenuRenderer.loadMenu(6);
				MenuRenderer.showMenu(6);
				setSelection(0, -1);
				break;
			case 6:
				MenuRenderer.loadMenu(7);
				MenuRenderer.showMenu(7);
				setSelection(0, -1);
				break;
			// Level counts per game type: 20 for 100 and 101, 12 for 110, and 60 for any other.
			case 8:
				resetMenu();
				PadSelector.levelCount = 60;
				PadSelector.difficulty = 0;
				switch (gameType) {
					case 100:
						mode = 0;
						PadSelector.levelCount = 20;
						break;
					case 101:
						mode = 1;
						PadSelector.levelCount = 20;
						break;
					case 110:
						mode = 2;
						PadSelector.levelCount = 12;
						break;
					default:
						break;
				}
				PadSelector.game = mode;
				PadSelector.level = 0;
				PadSelector.cursor = 0;
				PadSelector.step = 0;
				if (!helpEnabled[mode]) {
					PadSelector.step = 2;
				}
				resetMenu();
				break;
			default:
				break;
		}
		// Commit point: from here state is the new one and nextState is -1 until some frame
		// requests a change again.
		state = nextState;
		nextState = -1;
		keyCode = 0;
		keyAction = 0;
		keyReady = true;
	}

	/**
	 * Releases the state being left. The pointer is reset even during the pause menu, but
	 * resources are kept there; leaving the logo state performs the full loadGame.
	 */
	private void leaveState() {
		if (nextState == -1) {
			return;
		}
		tapStart = true;
		resetPointer();
		if (inPauseMenu) {
			return;
		}
		switch (state) {
			case 0:
				loadGame();
				break;
			case 1:
				logoImage = null;
				break;
			case 2:
				switch (gameType) {
					case 100:
						sudokuBoard.release();
						sudokuBoard = null;
						break;
					case 101:
						wapLinkMenu.release();
						wapLinkMenu = null;
						break;
					case 110:
						threeMenu.release();
						threeMenu = null;
						break;
					default:
						break;
				}
				break;
			case 4:
				splashImage = null;
				break;
			case 5:
				SaveStore.save();
				break;
			case 6:
				setSelection(-1, -1);
				break;
			case 8:
				SaveStore.save();
				break;
			default:
				break;
		}
		dialog.visible = false;
	}

	/**
	 * Samples the heap once every 71 calls and runs the collector when free memory is below 30
	 * percent of the total. Example: a total of 2,000,000 bytes gives a threshold of 600,000.
	 */
	private void checkMemory(final int interval) {
		if (gcCountdown > 0) {
			gcCountdown--;
			return;
		}
		gcCountdown = 70;
		totalMemory = Runtime.getRuntime().totalMemory();
		freeMemory = Runtime.getRuntime().freeMemory();
		long threshold = totalMemory * 30L / 100L;
		if (freeMemory < threshold) {
			System.gc();
		}
	}

	/**
	 * Applies only while the right softkey is shown. A tap that began and stays within its radius
	 * consumes the tap and keyAction; otherwise key code -7 counts, but only while tapAvailable is
	 * set.
	 */
	public static boolean isSelectionMade() {
		if (rightKeyFrame != -1) {
			if (!tapAvailable) {
				return false;
			}
			if (GraphicsUtil.dist(rightKeyX - pointerX, rightKeyY - pointerY) <= rightKeyRadius
					&& GraphicsUtil.dist(rightKeyX - pressX, rightKeyY - pressY) <= rightKeyRadius && pointerDown) {
				tapAvailable = false;
				keyAction = 0;
				return true;
			}
			if (keyAction == -7) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for key code -7, with no softkey or tap test.
	 */
	public static boolean isCancelled() {
		if (keyAction == -7) {
			return true;
		}
		return false;
	}

	/**
	 * Applies only while the left softkey is shown: key code -6, or a tap that began and stays
	 * within leftKeyRadius, which also consumes the tap and keyAction.
	 */
	public static boolean isMenuDone() {
		if (leftKeyFrame != -1) {
			if (keyAction == -6) {
				return true;
			}
			if (!tapAvailable) {
				return false;
			}
			if (GraphicsUtil.dist(leftKeyX - pointerX, leftKeyY - pointerY) <= leftKeyRadius
					&& GraphicsUtil.dist(leftKeyX - pressX, leftKeyY - pressY) <= leftKeyRadius && pointerDown) {
				tapAvailable = false;
				keyAction = 0;
				return true;
			}
			if (keyAction == -6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the level selector for the current PadSelector.step, with text blocks vertically
	 * centred for seven lines plus 26 pixels. Landscape adds 42 pixels and uses 95 percent line
	 * spacing.
	 */
	private static void drawThreeMenu(final Graphics graphics) {
		int lineHeight = font.lineHeight;
		int spacing = lineHeight;
		if (isLandscape() == 1) {
			spacing = lineHeight * 95 / 100;
		}
		if (PadSelector.step == 1) {
			int top = MenuRenderer.drawTop(graphics);
			// Example: board height 700, top 100, spacing 30 give (700 - 100 - 26 - 210) / 2 =
			// 182, so y is 282.
			int y = top + (getBoardHeight() - top - 26 - spacing * 7) / 2;
			if (isLandscape() == 1) {
				y += 42;
			}
			font.drawText(graphics, 38 + mode, 0, y, getBoardWidth(), 2, false);
			font.drawText(graphics, 41 + PadSelector.difficulty, 0, y + spacing, getBoardWidth(), 2, false);
			if (PadSelector.game == 0) {
				PadSelector.label = getString(95).toCharArray();
			} else {
				PadSelector.label = getString(96).toCharArray();
			}
			PadSelector.label = FontSprite.concat(PadSelector.label, font.toChars(" " + (PadSelector.level + 1)));
			font.drawChars(graphics, PadSelector.label, 0, y + spacing * 3, getBoardWidth(), 2, false);
			// The arrow image is split into two halves drawn beside the level label; their
			// positions come from the font's last-drawn text box, so they must be drawn right
			// after drawChars.
			int arrowSize = GraphicsUtil.imageWidth(MenuRenderer.arrowImage) >> 1;
			int arrowHeight = GraphicsUtil.imageHeight(MenuRenderer.arrowImage);
			int textX = font.lastX;
			int textWidth = font.lastWidth;
			int textHeight = font.lastHeight;
			int arrowY = font.lastY + ((textHeight >> 1) - arrowHeight / 2);
			pushClip();
			boardIndex = 0;
			GraphicsUtil.drawRegion(graphics, MenuRenderer.arrowImage, textX - arrowSize, arrowY, 0, 0, arrowSize,
					arrowSize);
			GraphicsUtil.drawRegion(graphics, MenuRenderer.arrowImage, textX + textWidth, arrowY, arrowSize, 0,
					arrowSize, arrowSize);
			popClip();
			// The line under the title reports whether the shown level is marked done, using the
			// same index as the paint logic.
			if (levelDone[PadSelector.game][PadSelector.difficulty * PadSelector.levelCount + PadSelector.level] == 0) {
				font.drawText(graphics, 99, 0, y + (spacing << 1), getBoardWidth(), 2, false);
				return;
			}
			if (PadSelector.game == 0) {
				font.drawText(graphics, 97, 0, y + (spacing << 1), getBoardWidth(), 2, false);
			} else {
				font.drawText(graphics, 98, 0, y + (spacing << 1), getBoardWidth(), 2, false);
			}
		} else {
			if (PadSelector.step == 2) {
				int top = MenuRenderer.drawTop(graphics);
				int y = top + (getBoardHeight() - top - 26 - spacing * 7) / 2;
				if (isLandscape() == 1) {
					y += 42;
				}
				font.drawText(graphics, 38 + mode, 0, y, getBoardWidth(), 2, false);
				font.drawText(graphics, 12, 0, y + spacing, getBoardWidth(), 2, false);
				font.drawText(graphics, 17, 0, y + (spacing << 1), getBoardWidth(), 2, PadSelector.cursor == 0);
				font.drawText(graphics, 16, 0, y + spacing * 3, getBoardWidth(), 2, PadSelector.cursor == 1);
				return;
			}
			int top = MenuRenderer.drawTop(graphics);
			int y = top + (getBoardHeight() - top - 26 - spacing * 7) / 2;
			if (isLandscape() == 1) {
				y += 42;
			}
			font.drawText(graphics, 38 + mode, 0, y, getBoardWidth(), 2, false);
			for (int i = 0; i < 3; i++) {
				font.drawText(graphics, i + 41, 0, y + spacing * (i + 1), getBoardWidth(), 2, i == PadSelector.cursor);
			}
		}
	}

	/**
	 * Returns null when the image cannot be created, and the drawing helpers receive that null as
	 * is.
	 */
	public static Image loadImage(final String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	static void setSelection(final int right, final int left) {
		rightSoftkey = right;
		leftSoftkey = left;
	}

	private static void saveSelection() {
		savedRightSoftkey = rightSoftkey;
		savedLeftSoftkey = leftSoftkey;
	}

	/**
	 * Reads "/LG_" + name: a big-endian 16-bit count, then that many strings. On success it
	 * records the language and saves; on any failure the earlier texts are already cleared and the
	 * language field is unchanged.
	 */
	public static void loadLanguage(final String name) {
		if (texts != null) {
			int length = texts.length;
			for (int i = 0; i < length; i++) {
				texts[i] = null;
			}
			texts = null;
		}
		try {
			final InputStream openStream = ResourceLoader.openStream("/LG_" + name);
			final DataInputStream dataInputStream = new DataInputStream(openStream);
			// Example: bytes 00 03 give a count of 3.
			int count = (dataInputStream.read() & 0xFF) << 8 | dataInputStream.read() & 0xFF;
			texts = new String[count];
			for (int i = 0; i < count; i++) {
				texts[i] = readString(dataInputStream);
			}
			dataInputStream.close();
			language = name;
			SaveStore.save();
		} catch (Exception ex) {
		}
	}

	/**
	 * Each string is a big-endian 16-bit length followed by that many bytes, each taken as one
	 * char, so only single-byte characters come through.
	 */
	private static String readString(final DataInputStream dataInputStream) {
		try {
			final StringBuffer sb = new StringBuffer(256);
			int length = (dataInputStream.read() & 0xFF) << 8 | dataInputStream.read() & 0xFF;
			for (int i = 0; i < length; i++) {
				sb.append((char) dataInputStream.read());
			}
			return new String(sb);
		} catch (Exception ex) {
			return new String("");
		}
	}

	/**
	 * Returns ".?." for an id out of range or when no texts are loaded.
	 */
	public static String getString(final int id) {
		try {
			return texts[id];
		} catch (Exception ex) {
			return ".?.";
		}
	}

	/**
	 * Reads "/lang.ini" byte by byte into one entry per line, splitting on CR or LF and skipping
	 * empty lines. Reading stops at end of stream or at a zero byte, and only text followed by CR
	 * or LF is stored.
	 */
	private static void loadLines() {
		try {
			languageLines = new Vector();
			final InputStream openStream = ResourceLoader.openStream("/lang.ini");
			final StringBuffer sb = new StringBuffer();
			int read;
			while ((read = openStream.read()) > 0) {
				if (read != 13 && read != 10) {
					sb.append((char) read);
					continue;
				}
				if (sb.length() != 0) {
					languageLines.addElement(sb.toString());
					sb.delete(0, sb.length());
				}
			}
			openStream.close();
			languages = new String[languageCount = languageLines.size()];
			for (int i = 0; i < languageCount; i++) {
				languages[i] = new String((String) languageLines.elementAt(i));
			}
		} catch (Exception ex) {
			// On failure the count is forced to 1, even though languages may not have been filled.
			languageCount = 1;
		}
	}

	/**
	 * Parses #RRGGBB, ignoring the first character. Example: "#1A2B3C" gives red 26, green 43 and
	 * blue 60, which is 0x1A2B3C. On a bad hex digit the components read so far are kept; a
	 * too-short string throws to the caller.
	 */
	private static int parseColor(final String str) {
		int red = 0;
		int green = 0;
		int blue = 0;
		try {
			red = Integer.parseInt(str.substring(1, 2), 16) << 4;
			red += Integer.parseInt(str.substring(2, 3), 16);
			green = Integer.parseInt(str.substring(3, 4), 16) << 4;
			green += Integer.parseInt(str.substring(4, 5), 16);
			blue = Integer.parseInt(str.substring(5, 6), 16) << 4;
			blue += Integer.parseInt(str.substring(6, 7), 16);
		} catch (NumberFormatException ex) {
			System.out.println("ERR : " + ex.toString());
		}
		return (red << 16) + (green << 8) + blue;
	}

	/**
	 * Both read and write the flag for the current mode.
	 */
	public static boolean isUnlocked() {
		return helpEnabled[mode];
	}

	public static void setUnlocked(final boolean value) {
		helpEnabled[mode] = value;
	}

	/**
	 * Fills the whole canvas with the colour, ignoring the selected board.
	 */
	public static void drawBackground(final Graphics graphics, final int color) {
		final int width = GameCanvasBase.canvas.getWidth();
		final int height = GameCanvasBase.canvas.getHeight();
		GraphicsUtil.setClip(graphics, 0, 0, width, height);
		GraphicsUtil.fillRect(graphics, 0, 0, width, height, color);
	}

	/**
	 * Clears the bottom prompt. lastScrollTextId -1 makes the next startMenu restart its scroll
	 * offset.
	 */
	public static void resetMenu() {
		scrollActive = false;
		scrollState = 0;
		scrollTextId = 0;
		lastScrollTextId = -1;
		scrollOffset = 0;
	}

	/**
	 * Shows a text at the bottom and waits for key. Flag bit 1 highlights, 2 bolds and 4 scrolls
	 * it as a marquee; the scroll offset restarts only when the text id changes. Example: flags 3
	 * give highlight and bold.
	 */
	public static void startMenu(final int textId, final int key, final int flags) {
		if (textId != lastScrollTextId) {
			scrollOffset = 0;
			scrollTextId = textId;
			lastScrollTextId = textId;
		}
		scrollTextWidth = font.measure(getString(scrollTextId).toCharArray());
		scrollKey = key;
		scrollHighlight = false;
		scrollBold = false;
		scrollMarquee = false;
		if ((flags & 1) == 1) {
			scrollHighlight = true;
		}
		if ((flags & 2) == 2) {
			scrollBold = true;
		}
		if ((flags & 4) == 4) {
			scrollMarquee = true;
		}
		scrollActive = true;
		scrollState = 1;
	}

	public static void drawScrollText(final Graphics graphics) {
		pushClip();
		boardIndex = 0;
		if (scrollActive) {
			if (scrollBold) {
				font.bold = true;
			}
			if (scrollMarquee) {
				// The marquee bar spans twice halfWidth, which keeps clear of both softkeys but is
				// capped at the bar image width minus 8.
				int halfWidth = screenWidth / 2 - (softkeyWidth + 4 + 4);
				int barWidth = GraphicsUtil.imageWidth(MenuRenderer.scrollBarImage);
				int barHeight = GraphicsUtil.imageHeight(MenuRenderer.scrollBarImage);
				if (halfWidth > barWidth - 8) {
					halfWidth = barWidth - 8;
				}
				int x = screenWidth / 2 - halfWidth;
				if (isLandscape() == 1) {
					x = (screenWidth - padHeight) / 2 - halfWidth;
				}
				int y = getBoardHeight() - font.lineHeight - 2;
				GraphicsUtil.drawRegion(graphics, MenuRenderer.scrollBarImage, x, y, 0, 0, halfWidth, barHeight);
				GraphicsUtil.drawRegion(graphics, MenuRenderer.scrollBarImage, x + halfWidth, y, barWidth - halfWidth, 0,
						halfWidth, barHeight);
				GraphicsUtil.saveClip(graphics);
				GraphicsUtil.setClip(graphics, x, y, halfWidth << 1, barHeight);
				font.drawText(graphics, scrollTextId, x + (halfWidth << 1) - scrollOffset, y, getBoardWidth(), 0, false);
				GraphicsUtil.restoreClip(graphics);
				// The text enters at the bar's right edge and moves 2 pixels left per frame. It
				// restarts once it has travelled the bar width plus its own width; for example, a
				// 344-pixel bar and 200-pixel text restart after offset 544.
				if ((scrollOffset += 2) > (halfWidth << 1) + scrollTextWidth) {
					scrollOffset = 0;
				}
			} else {
				font.drawText(graphics, scrollTextId, 0, getBoardHeight() - font.lineHeight - 2, getBoardWidth(), 2,
						scrollHighlight);
			}
			font.bold = false;
			// A tap on the text's last drawn box counts as the prompt key. That key, pressed or
			// tapped, ends the prompt with scrollState 2 and leaves keyAction set for the states
			// to read.
			if (scrollKey != 0) {
				if (GraphicsUtil.tappedIn(font.lastX, font.lastX + font.lastWidth, font.lastY, font.lastY
						+ font.lastHeight)) {
					keyAction = scrollKey;
				}
				if (keyAction == scrollKey) {
					keyAction = scrollKey;
					scrollState = 2;
					scrollActive = false;
				}
			}
		}
		popClip();
	}

	/**
	 * Game 0 keeps the smaller value because it stores a time; the other games keep the larger.
	 * The store is saved either way. Example: a best of 86400 with 412 stored becomes 412.
	 */
	public static void recordScore(final int game, final int score, final int difficulty) {
		System.out.println("game :" + game + " score :" + score + " mode +" + difficulty);
		if (game == 0) {
			// the sudoku keeps the lowest time
			if (bestScores[game][difficulty] > score) {
				System.out.println("B_old_score :" + bestScores[game][difficulty] + " B_new_score :" + score);
				bestScores[game][difficulty] = score;
			}
		} else if (bestScores[game][difficulty] < score) {
			bestScores[game][difficulty] = score;
		}
		SaveStore.save();
	}

	/**
	 * These accessors report the board chosen by boardIndex and return 0 when that board is
	 * missing.
	 */
	public static int getBoardX() {
		try {
			return boards[boardIndex].x;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getBoardY() {
		try {
			return boards[boardIndex].y;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getBoardWidth() {
		try {
			return boards[boardIndex].width;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getBoardHeight() {
		try {
			return boards[boardIndex].height;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns 1 when the canvas size last given to boards[0] is wider than tall, else 0, including
	 * before the boards exist.
	 */
	public static int isLandscape() {
		try {
			if (boards[0].canvasWidth > boards[0].canvasHeight) {
				return 1;
			}
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Saves boardIndex; each push needs a matching pop, and more than sixteen nested pushes run
	 * past the stack.
	 */
	public static void pushClip() {
		boardStack[boardStackTop++] = boardIndex;
	}

	public static void popClip() {
		boardIndex = boardStack[--boardStackTop];
	}

	public static void setBoardIndex(final int index) {
		boardIndex = index;
	}

	public static int getBoardWidthAt(final int index) {
		try {
			return boards[index].width;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static int getBoardHeightAt(final int index) {
		try {
			return boards[index].height;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Runs once when the logo state is left. It sets defaults before SaveStore.load so anything
	 * the save lacks keeps them, then reads the application properties and loads the texts, font,
	 * softkeys, touch pad, dialog images and sound. An exception anywhere skips the rest without
	 * notice.
	 */
	private void loadGame() {
		try {
			hasSave = false;
			language = "EN";
			settingFlag = false;
			extraSetting = false;
			helpEnabled[0] = true;
			helpEnabled[1] = true;
			helpEnabled[2] = true;
			selectedDifficulty[0] = 0;
			selectedDifficulty[1] = 0;
			selectedDifficulty[2] = 0;
			for (int game = 0; game < 3; game++) {
				if (game == 0) {
					for (int difficulty = 0; difficulty < 3; difficulty++) {
						bestScores[game][difficulty] = 86400;
					}
				} else {
					for (int difficulty = 0; difficulty < 3; difficulty++) {
						bestScores[game][difficulty] = 0;
					}
				}
				nextLevel[game][0] = 0;
				nextLevel[game][1] = 0;
				nextLevel[game][2] = 0;
			}
			for (int level = 0; level < 60; level++) {
				levelDone[0][level] = 0;
				levelDone[1][level] = 0;
				levelDone[2][level] = 0;
			}
			// hasSave decides whether the logo hold leads to menu state 6 or 5.
			hasSave = SaveStore.load();
			inMenu = false;
			gcCountdown = 0;
			GraphicsUtil.init();
			pauseRequested = false;
			inPauseMenu = false;
			settingFlag = false;
			setSelection(-1, -1);
			keyCode = 0;
			keyAction = 0;
			keyReady = false;
			pointerActive = false;
			pointerReset = true;
			pointerX = 2048;
			pointerY = 2048;
			pointerDeltaY = 0;
			dragDX = 0;
			dragDY = 0;
			// The font is read from "/font.bin"; its glyph and softkey images fall back to
			// separate resources, and the softkey strip is cut into ten equal glyphs.
			FontSprite fontSprite = font = new FontSprite();
			try {
				InputStream stream = ResourceLoader.openStream("/font.bin");
				DataInputStream input = new DataInputStream(stream);
				fontSprite.load(input);
				input.close();
				if (fontSprite.glyphImage == null) {
					fontSprite.glyphImage = ResourceLoader.loadImage(60, 4);
				}
				if (fontSprite.softkeyFont == null) {
					fontSprite.softkeyFont = loadImage("/fontsoftkey.png");
				}
				fontSprite.softkeyGlyphWidth = GraphicsUtil.imageWidth(fontSprite.softkeyFont) / 10;
				fontSprite.softkeyGlyphHeight = GraphicsUtil.imageHeight(fontSprite.softkeyFont);
				fontSprite.indexBracket = fontSprite.charset.indexOf("[");
				fontSprite.index1 = fontSprite.charset.indexOf("1");
				fontSprite.index2 = fontSprite.charset.indexOf("2");
				fontSprite.index3 = fontSprite.charset.indexOf("3");
				fontSprite.index4 = fontSprite.charset.indexOf("4");
				fontSprite.index5 = fontSprite.charset.indexOf("5");
				fontSprite.index6 = fontSprite.charset.indexOf("6");
				fontSprite.index7 = fontSprite.charset.indexOf("7");
				fontSprite.index8 = fontSprite.charset.indexOf("8");
				fontSprite.index9 = fontSprite.charset.indexOf("9");
				fontSprite.indexA = fontSprite.charset.indexOf("a");
			} catch (Exception ex) {
			}
			wapLinkColor = 0;
			wapLinkPrevScreen = false;
			// Defaults to the portrait-only check; only the property value port-land allows both
			// orientations.
			orientationType = 1;
			String activate = null;
			try {
				System.gc();
				String orientation;
				if ((orientation = midlet.getAppProperty("INFUSIO-ORIENTATION-TYPE")) != null
						&& orientation.toLowerCase().equals("port-land")) {
					orientationType = 2;
				}
				// wapLinkMode is 0 when the activate property is absent, 1 when it reads no, and 2
				// otherwise. In mode 2 the URL is read from the property whose name another
				// property gives.
				if ((activate = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE")) != null) {
					if (activate.toLowerCase().equals("no")) {
						wapLinkMode = 1;
						wapLinkUrl = new String("");
					} else {
						wapLinkMode = 2;
						String linkName = midlet.getAppProperty("INFUSIO-WAPLINK-NAME");
						wapLinkUrl = new String(midlet.getAppProperty(linkName));
					}
				} else {
					wapLinkMode = 0;
					wapLinkUrl = new String("");
				}
				String prevScreen;
				if ((prevScreen = midlet.getAppProperty("INFUSIO-WAPLINK-PREVSCREEN")) != null) {
					if (prevScreen.toLowerCase().equals("yes")) {
						wapLinkPrevScreen = true;
					}
				} else {
					wapLinkPrevScreen = false;
				}
				String color;
				if ((color = midlet.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR")) != null) {
					wapLinkColor = parseColor(color);
				}
			} catch (Exception ex) {
				wapLinkMode = 0;
				wapLinkUrl = new String("?");
			}
			System.out.println("*************************************");
			System.out.println("VENDOR-WAPLINK-ACTIVATE:\t" + activate);
			System.out.println("WapLinkUrl:\t\t\t\t\t" + wapLinkUrl);
			System.out.println("WapLinkColor:\t\t\t\t" + wapLinkColor);
			System.out.println("WapLinkScreen:\t\t\t\t" + wapLinkPrevScreen);
			System.out.println("*************************************");
			MenuRenderer.setEnabled(wapLinkMode > 0);
			loadLines();
			loadLanguage(language);
			// The softkey strip holds five equal frames, and a softkey's frame index times
			// softkeyWidth gives its x in the strip.
			softkeyWidth = GraphicsUtil.imageWidth(softkeyImage = loadImage("/softkey.png")) / 5;
			softkeyHeight = GraphicsUtil.imageHeight(softkeyImage);
			MenuRenderer.loadMenu(6);
			stateTimer = 0;
			// With a pad loaded, the drawable height shrinks by the pad height while canvasHeight
			// keeps the full size.
			if (loadVirtualPad()) {
				padWidth = GraphicsUtil.imageWidth(padImage);
				padHeight = GraphicsUtil.imageHeight(padImage);
				canvasHeight = screenHeight;
				screenHeight -= padHeight;
			}
			// The dialog frame uses ten images, and image 8 is tinted with 128. The sizes read
			// here are stored on the Palette for its own drawing.
			Palette palette = new Palette();
			dialog = palette;
			palette.images = new Image[10];
			palette.fillColor = 4210752;
			palette.borderColor = 10526880;
			palette.shadeColor = 9474192;
			palette.images[0] = ResourceLoader.loadImage(46, 4);
			palette.images[1] = ResourceLoader.loadImage(47, 4);
			palette.images[2] = ResourceLoader.loadImage(48, 4);
			palette.images[3] = ResourceLoader.loadImage(49, 4);
			palette.images[4] = ResourceLoader.loadImage(50, 4);
			palette.images[5] = ResourceLoader.loadImage(51, 4);
			palette.images[6] = ResourceLoader.loadImage(52, 4);
			palette.images[7] = ResourceLoader.loadImage(53, 4);
			palette.images[8] = Palette.tint(ResourceLoader.loadImage(54, 4), 128);
			palette.images[9] = ResourceLoader.loadImage(55, 4);
			palette.frame2Width = GraphicsUtil.imageWidth(palette.images[2]);
			palette.frame2Height = GraphicsUtil.imageHeight(palette.images[2]);
			palette.frame6Width = GraphicsUtil.imageWidth(palette.images[6]);
			GraphicsUtil.imageHeight(palette.images[6]);
			palette.frame8Width = GraphicsUtil.imageWidth(palette.images[8]);
			palette.frame8Height = GraphicsUtil.imageHeight(palette.images[8]);
			GraphicsUtil.imageWidth(palette.images[0]);
			palette.frame0Height = GraphicsUtil.imageHeight(palette.images[0]);
			palette.frame4Width = GraphicsUtil.imageWidth(palette.images[4]);
			palette.frame4Height = GraphicsUtil.imageHeight(palette.images[4]);
			GraphicsUtil.imageWidth(palette.images[7]);
			palette.frame7Height = GraphicsUtil.imageHeight(palette.images[7]);
			GraphicsUtil.imageWidth(palette.images[5]);
			palette.frame5Height = GraphicsUtil.imageHeight(palette.images[5]);
			GraphicsUtil.imageWidth(palette.images[1]);
			GraphicsUtil.imageHeight(palette.images[1]);
			palette.frame3Width = GraphicsUtil.imageWidth(palette.images[3]);
			palette.frame3Height = GraphicsUtil.imageHeight(palette.images[3]);
			palette.frame1Width = GraphicsUtil.imageWidth(palette.images[1]);
			GraphicsUtil.imageHeight(palette.images[1]);
			palette.lineHeight = font.lineHeight;
			palette.state = 0;
			dialog.visible = false;
			SoundPlayer.init();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the pad resource: an unsigned byte count, then per key four unsigned shorts and an int
	 * code, then the pad image in the same stream. It returns false and leaves padKeys unchanged
	 * on any failure.
	 */
	private static boolean loadVirtualPad() {
		int[] keys;
		try {
			byte[] data = ResourceLoader.loadBytes(45, 1);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(stream);
			int count = input.readByte() & 0xff;
			int index = 0;
			// Index 0 is a zero header, so key k starts at 1 + 5k, as pointerPressed expects.
			keys = new int[count * 5 + 1];
			keys[index++] = 0;
			// key codes stored in the file and the codes used by the game
			int[] storedCodes = { -8, -6, 6002, -2, -3, -4, -1, -5, 6001, -7, 6004, 6003 };
			int[] gameCodes = { 6000, -6, 6002, -2, -3, -4, -1, -5, 6001, -7, 6004, 6003 };
			for (int key = 0; key < count; key++) {
				keys[index++] = input.readShort() & 0xffff;
				keys[index++] = input.readShort() & 0xffff;
				keys[index++] = input.readShort() & 0xffff;
				keys[index++] = input.readShort() & 0xffff;
				int code = input.readInt();
				// A code found in storedCodes is replaced by the gameCodes entry at the same
				// position. The two tables differ only in their first entry, and any other code is
				// kept.
				for (int i = 0; i < storedCodes.length; i++) {
					if (code == storedCodes[i]) {
						code = gameCodes[i];
						break;
					}
				}
				keys[index++] = code;
			}
			padImage = Image.createImage(input);
			input.close();
		} catch (Exception ex) {
			System.out.println("LoadVPad ERREURE..." + ex);
			return false;
		}
		// padHeight is set here, but padWidth is set by loadGame from the same image.
		padHeight = padImage.getHeight();
		padKeys = keys;
		return true;
	}
}
