/*
 * Runs the whole application as a per-frame state machine driven by render, which the canvas calls
 * once per frame. Each frame first applies the transition requested during the previous frame
 * (changeState), then runs the update for the current state, which yields the next state or -1.
 * The state is drawn only when it stays, and its resources are released when it is left. After
 * that come the softkey labels, the message strip, the pause check, a periodic memory check and
 * the clearing of the key code. Key handlers fill static input fields that render consumes. Other
 * classes read and write the shared static fields, such as the menu selection, the viewports and
 * the per-game progress arrays.
 */
package com.EvleRex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all screen state in static fields. Besides this class, the sprite, menu and save code read
 * and write the slot arrays, the key code and the message state directly.
 */
public final class MainScreen extends GameBase
{
	// Current screen state, the state requested for the next frame and the slot of the running game
	public static int subModeLast;
	/**
	 * Screen currently updated and drawn: 0 logo, 1 splash, 2 a running game, 3 the sprite-driven
	 * main menu, 4 title, 5 and 6 sprite screens, 8 the level menu.
	 */
	public static int state;
	/**
	 * Requested next state, or -1 for none; render sets it from the update result, and changeState
	 * applies it at the start of the following frame.
	 */
	public static int nextState;
	/**
	 * State that was running when the pause menu took over; the resume action returns to the game
	 * only when this is 2.
	 */
	private static int prevState;
	private boolean logoShown;
	/**
	 * lastWidth and lastHeight always hold the raw canvas size, while canvasWidth and canvasHeight
	 * are the size used for layout.
	 */
	private static int canvasWidth, canvasHeight, lastWidth, lastHeight;
	private static int pendingAction;

	// Input state: last raw key, translated key and whether a new key may be taken
	public static int lastKey;
	/**
	 * Key seen by the update code during one frame; render resets it to 0 at the end of every
	 * frame, so each press acts once.
	 */
	public static int keyCode;
	/**
	 * True once a key has been released; only the first press after a release is copied into
	 * keyCode, so holding a key does not repeat it.
	 */
	private static boolean keyPending;

	/**
	 * Counts frames since the last reset; the splash state waits for it to reach 56.
	 */
	private static int timer = 0;
	/**
	 * Free-running frame counter used for blinking; it is never reset here.
	 */
	public static int tickCount;

	/**
	 * Frames left until the next free-memory check.
	 */
	private int gcCounter;

	private static Image titleImage = null;
	private static Image splashImage = null;
	private Image warningImage = null;

	private static boolean landscape = false;

	public static BitmapFont textRenderer;
	/**
	 * Index 0 covers the whole canvas, index 1 a 240x320 area centred in it; updateLayout sets
	 * both.
	 */
	public static Viewport[] viewports = new Viewport[2];
	/**
	 * Selects which viewport getViewX, getViewY, getViewWidth and getViewHeight report.
	 */
	private static int viewIndex;
	/**
	 * Set when the canvas size changes; the game state relayouts its screen while it is true, and
	 * render clears it at the end of the frame.
	 */
	private static boolean resizePending;

	private static Image softkeyImage;
	/**
	 * Width of one label frame; softkey.png holds five labels side by side, so this is a fifth of
	 * the image width.
	 */
	private static int softkeyWidth;
	private static int softkeyHeight;
	/**
	 * pendingX picks the label frame drawn at the bottom-right corner and pendingY the one at the
	 * bottom-left; -1 hides that label.
	 */
	private static int pendingX;
	private static int pendingY;
	/**
	 * Labels of the running game, saved when entering the pause menu and restored on resume.
	 */
	private static int savedX;
	private static int savedY;

	public static int wapLinkMode;
	public static String wapLinkUrl;
	public static int wapLinkColor;
	// Whether the WAP link is shown on the previous screen
	public static boolean wapLinkPrevScreen;

	/**
	 * 0 until initGame runs, then 1, or 2 when the orientation-type application property is
	 * "port-land"; only value 1 blocks landscape canvases.
	 */
	private static int orientation;
	/**
	 * Result of SaveManager.loadSettings; chooses whether the splash leads to state 6 or state 5.
	 */
	private static boolean storeFlag;
	/**
	 * Set by onHide and requestExit; in state 2 it sends the game to the pause menu on the next
	 * frame.
	 */
	private static boolean exitRequested;

	/**
	 * While true, changeState ignores requests and the release step is skipped, so a paused game
	 * object survives the pause menu.
	 */
	public static boolean paused;

	private static EvleRex midlet;

	/**
	 * True while the main menu state 3 is entered through changeState; onShow and onHide only act
	 * in state 3 when it is set.
	 */
	static boolean transitioning;

	/**
	 * Source x of the drawn label frames, or -1 when hidden; isLeftSoftkey and isRightSoftkey
	 * accept a key only while the matching label is shown.
	 */
	private static int softkeyLeftX = -1;
	private static int softkeyRightX = -1;

	public static BorderPanel dialogBox;
	private SudokuScreen sudokuScreen;
	private PuzzleScreen puzzleScreen;
	private GridScreen gridScreen;
	/**
	 * Chosen game: 100, 101 or 110, matching the slots 0, 1 and 2.
	 */
	public static int subState;

	/**
	 * Top-left offset of the centred 240x320 viewport; it is negative when the canvas is smaller
	 * than that size.
	 */
	private static int offsetX;
	private static int offsetY;

	/**
	 * Set by onShow and onHide; at the end of the next frame render clears it and calls
	 * SoundManager.vibrate(0, -1).
	 */
	private static boolean pendingRedraw;
	private static int resetX;
	private static int resetY;

	public static String languageCode;
	/**
	 * Index of the game in the slot arrays: 0 for 100, 1 for 101, 2 for 110.
	 */
	public static int selectedSlot;
	public static boolean soundEnabled;
	public static boolean vibrateEnabled;

	/**
	 * Per game, whether the level menu opens on the level list (true) or on the two-choice menu
	 * type 2 (false).
	 */
	public static boolean[] slotUnlocked = new boolean[3];
	/**
	 * Level chosen last in the level menu for each game.
	 */
	public static int[] slotLevel = new int[3];
	/**
	 * Indexed [game][level]; game 0 stores the lowest time and the other games the highest score,
	 * see recordScore.
	 */
	public static int[][] bestScores = new int[3][3];
	/**
	 * Indexed [game][level]; holds the index of the puzzle to offer next, where the level menu
	 * starts its search.
	 */
	public static int[][] slotState = new int[3][3];
	/**
	 * Indexed [game][level * stride + puzzle]; 1 marks a solved puzzle. 60 covers three levels of
	 * 20; the game with stride 12 uses 36 entries.
	 */
	public static int[][] placedFlags = new int[3][60];
	public static int spareValue = 0;

	private int logoOffset;

	/**
	 * Memory sample from the last periodic check in render.
	 */
	private long totalMem = 0L;
	private long freeMem = 0L;

	public static String[] langStrings = null;

	private static Vector langVector;

	private static int langCount;

	public static String[] langLines;

	// Message strip state
	private static boolean msgShowing;
	private static boolean msgFlagA;
	private static boolean msgFlagB;
	private static boolean msgFlagC;

	private static int msgIndex;
	private static int msgIndexLast;
	private static int msgCode;

	/**
	 * Message strip state: 0 hidden by resetMenu, 1 shown by openMessage, 2 closed by its close
	 * key.
	 */
	public static int msgState;

	/**
	 * Scroll distance of the strip text in pixels; scrollMax is the measured text width.
	 */
	private static int scrollPos;
	private static int scrollMax;

	/**
	 * Saved viewIndex values; each pushView must be matched by a popView so drawing code returns
	 * to its caller's viewport.
	 */
	private static int[] viewStack = new int[16];

	private static int viewStackTop = 0;

	// ------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------
	public MainScreen(EvleRex midlet2)
	{
		// GameBase receives the MIDlet first; canvas is then used at once for full-screen mode.
		super(midlet2);
		midlet = midlet2;
		logoShown = false;
		// The cache flag and full-screen mode are set before any image is loaded.
		ResourceLoader.enableCache(0);
		GameBase.canvas.setFullScreenMode(true);
		pendingAction = 0;
		warningImage = loadImage("/warning_landscape.png");
		paused = false;
		nextState = 0;
		// nextState 0 with paused false makes changeState load the logo and enter state 0 at once;
		// that case does not use the viewports, so it can run before they are created.
		changeState();
		resizePending = false;
		viewIndex = 0;
		// Both viewports must exist before updateLayout, which calls setBounds on each of them.
		viewports[0] = new Viewport(this);
		viewports[1] = new Viewport(this);
		viewStackTop = 0;
		updateLayout();
		subModeLast = -1;
	}

	// Screen size changed
	@Override
	public final void onSizeChanged() 
	{
		// Reads the new size directly, then redoes the layout; subModeLast -1 turns number-key
		// translation back on until the sudoku screen sets it again.
		canvasWidth = GameBase.canvas.getWidth();
		canvasHeight = GameBase.canvas.getHeight();
		lastWidth = canvasWidth;
		lastHeight = canvasHeight;
		updateLayout();
		subModeLast = -1;
		paused = false;
		timer = 0;
		GameBase.canvas.setFrameRate(70, 1);		
	}

	// Application exit hook
	public static void requestExit() 
	{ 
		// Flushes the canvas, then flags the exit; in state 2 render turns the flag into the pause
		// menu, and entering a game clears it.
		GameBase.canvas.flush();
		exitRequested = true; 
	}
	
	public static void refreshCanvas() 
	{ 
		GameBase.canvas.flush();
	}

	// Resize handler
	@Override
	public final void onResize()
	{
		// Marks the resize before the layout so the running game rebuilds its screen on the next
		// drawn frame.
		resizePending = true;
		updateLayout();
	}

	// Recalculate canvas dimensions and viewport layouts
	private synchronized void updateLayout()
	{
		try
		{
			// A width change seen here also flags a resize, so a size change that comes only
			// through render triggers the game relayout too.
			if(lastWidth != GameBase.canvas.getWidth() && !resizePending)
			{
				resizePending = true;
			}

			canvasWidth = GameBase.canvas.getWidth();
			canvasHeight = GameBase.canvas.getHeight();
			lastWidth = canvasWidth;
			lastHeight = canvasHeight;

			// With orientation 1, a canvas wider than it is tall counts as landscape, which stops
			// sound; render then shows only the warning image.
			if(orientation == 1)
			{
				if(lastWidth > lastHeight)
				{
					landscape = true;
					SoundManager.stop();				
				}
				else
				{
					landscape = false;
				}
			}

			if(isLandscapeView()==1)
			{
				canvasWidth = canvasWidth;
			}

			// Centres a 240x320 area; a 320x240 canvas gives offsetX 40 and offsetY -40.
			offsetX = (canvasWidth - 240) / 2;
			offsetY = (canvasHeight - 320) / 2;
			// The raw canvas size is passed as the last two arguments; isLandscapeView compares
			// these stored values of viewport 0.
			viewports[0].setBounds(0, 0, canvasWidth, canvasHeight, lastWidth, lastHeight);
			// Any exception, such as calling this before the viewports exist, is swallowed, and
			// the previous bounds stay.
			viewports[1].setBounds(offsetX, offsetY, 240, 320, lastWidth, lastHeight);
			return;
		}
		catch(Exception exc)
		{
			return;
		}
	}

	// Returns the app title string from MIDlet properties
	public static String getAppTitle()
	{
		try
		{                
			String title = midlet.getAppProperty("MIDlet-Name");
			String version = midlet.getAppProperty("MIDlet-Version");
			// Builds the name, a line break, then "V" and the version; with name Game and version
			// 1.0 the result is "Game\nV1.0". A missing property appends the text "null".
			return new StringBuffer().append(title).append("\n").append("V").append(version).toString(); 
		}
		catch(Exception exc)
		{
			// Any failure returns this fixed placeholder instead of a title.
			return "00.00.00";
		}
	}

	public static boolean openUrl(String url)
	{
		try
		{
			// platformRequest asks the device to open the URL; the application exits afterwards
			// whether or not the request threw, and the method always returns true.
			midlet.platformRequest(url);
			midlet.exitApp();
		}
		catch(Exception ioExc)
		{
			midlet.exitApp();
		}
		return true;
	}

	// == Input handling ==

	// Translates number keys to action codes when a game is running
	@Override
	public final void handleKeyPress(int keyCode)
	{
		// lastKey takes every press, but keyCode only takes the first press after a release. The
		// parameter shadows the field, hence the qualified MainScreen.keyCode.
		lastKey = keyCode;
		// keyPending is set by handleKeyRelease and by changeState and cleared here, so a held key
		// yields one keyCode.
		if(keyPending)
		{
			MainScreen.keyCode = keyCode;
			keyPending = false;
			// subModeLast is 0 only while the sudoku board runs, where number keys must stay
			// digits; elsewhere keys 2, 4, 5, 6 and 8 (codes 50 to 56) become the codes -1, -2,
			// -20, -5 and -6 that the menu and game code treat as up, left, select, right and
			// down.
			if(subModeLast != 0)
			{
				switch(keyCode)
				{
				case 50:
					MainScreen.keyCode = -1;
					break;
				case 52:
					MainScreen.keyCode = -2;
					break;
				case 53:
					MainScreen.keyCode = -20;
					break;
				case 54:
					MainScreen.keyCode = -5;
					break;
				case 56:
					MainScreen.keyCode = -6;
					break;
				default:
					break;
				}
				// lastKey gets the same translation so that code reading it sees the direction
				// codes as well.
				switch(keyCode)
				{
				case 50:
					MainScreen.lastKey = -1;
					break;
				case 52:
					MainScreen.lastKey = -2;
					break;
				case 53:
					MainScreen.lastKey = -20;
					break;
				case 54:
					MainScreen.lastKey = -5;
					break;
				case 56:
					MainScreen.lastKey = -6;
					break;
				default:
					break;
				}
			}
		}
		// With orientation 1 on a landscape canvas, input is discarded entirely while the warning
		// image is shown.
		if(orientation == 1 && landscape)
		{
			MainScreen.keyCode = 0;
			MainScreen.lastKey = 0;
		}
	}

	// Clears the last key and allows the next key press to be taken
	@Override
	public final void handleKeyRelease()
	{
		lastKey = 0;
		// Re-arms key capture; a press that comes before any release after a transition is
		// ignored, because changeState also sets this flag.
		keyPending = true;
	}

	// App shown again: request a vibration reset while in the menu
	@Override
	public final void onShow()
	{
		// Only acts in the main menu reached through changeState; the reset point resetX and
		// resetY is set to the origin.
		if(state == 3 && transitioning)
		{
			pendingRedraw = true;
			resetX = 0;
			resetY = 0;
		}
	}

	// App hidden: stop sound and leave the running game
	@Override
	public final void onHide()
	{
		SoundManager.stop();
		// Sound always stops on hide; exitRequested then pauses a running game on its next frame.
		if(state == 3 && transitioning)
		{
			pendingRedraw = true;
			resetX = 0;
			resetY = 0;
		}
		exitRequested = true;
	}

	// == Rendering ==

	// Updates and renders one frame of the current screen
	@Override
	public final void render(Graphics graphics)
	{
		try
		{
			// The layout is refreshed every frame, so a size change is picked up even when no
			// resize callback comes.
			updateLayout();
			canvasWidth = GameBase.canvas.getWidth();
			canvasHeight = GameBase.canvas.getHeight();
			lastWidth = canvasWidth;
			lastHeight = canvasHeight;
			GfxUtil.setClip(graphics, 0, 0, canvasWidth, canvasHeight);
			// With orientation 1, a landscape canvas replaces the whole frame with the warning
			// image and returns before any state logic, so the game neither updates nor advances
			// timers.
			if(orientation == 1)
			{
				if(lastWidth > lastHeight)
				{
					landscape = true;
				}
				else
				{
					landscape = false;
				}
				// The warning is drawn in viewport 0, with the caller's view saved and restored
				// around it.
				if(landscape)
				{
					pushView();
					viewIndex = 0;
					fillScreen(graphics, 0);
					GfxUtil.drawImage(graphics, warningImage);
					resizePending = false;
					popView();
					return;
				}
			}
			else
			{
				canvasWidth = GameBase.canvas.getWidth();
				canvasHeight = GameBase.canvas.getHeight();
				lastWidth = canvasWidth;
				lastHeight = canvasHeight;
				GfxUtil.setClip(graphics, 0, 0, canvasWidth, canvasHeight);
			}
			// Applies the request made in the previous frame, so a transition chosen by an update
			// takes effect one frame later.
			changeState();

			// Update the current state; result is the requested next state or -1
			int result = -1;
			update:
			switch(state)
			{
			case 0:
			{
				// The logo state advances only after one frame has drawn it, because the draw step
				// sets logoShown.
				result = logoShown ? 1 : -1;
			}
			break;

			case 1:
			{
				// The splash waits 56 frames, then goes to state 6 if loadSettings returned true
				// and to state 5 otherwise.
				result = timer >= 56 ? (storeFlag ? 6 : 5) : -1;
			}
			break;

			case 2:
			{
				switch(subState)
				{
				case 100:
				{
					// Phase 3 means the game has ended; the slot is marked unlocked, paused is
					// cleared so the release step frees the game, and the level menu (8) is
					// requested with sprite group 1 locked in.
					if(sudokuScreen.phase != 1 && sudokuScreen.phase == 3)
					{
						SoundManager.stop();
						setSlotUnlocked(true);
						paused = false;
						nextState = 8;
						state = 2;
						Sprites.locked = true;
						Sprites.setGroup(1);
						Sprites.setAnimation(1);
						Sprites.reset();
						result = 8;
						break;
					}
					result = -1;
				}
				break;
				case 101:
				{
					if(puzzleScreen.phase != 1 && puzzleScreen.phase == 3)
					{
						SoundManager.stop();
						setSlotUnlocked(true);
						paused = false;
						nextState = 8;
						state = 2;
						Sprites.locked = true;
						Sprites.setGroup(1);
						Sprites.setAnimation(1);
						Sprites.reset();
						result = 8;
						break;
					}
					result = -1;
				}
				break;
				case 110:
				{
					if(gridScreen.phase != 1 && gridScreen.phase == 3)
					{
						SoundManager.stop();
						setSlotUnlocked(true);
						paused = false;
						nextState = 8;
						state = 2;
						Sprites.locked = true;
						Sprites.setGroup(1);
						Sprites.setAnimation(1);
						Sprites.reset();
						result = 8;
						break;
					}
					// While a grid message is shown, key handling is suspended until the message
					// strip reports closed (msgState 2).
					if(gridScreen.messageShown)
					{
						if(msgState == 2)
						{
							gridScreen.messageShown = false;
						}
					}
					else if(gridScreen.phase == 2)
					{
						// The back key (code -22) drops any selected tile before the key switch
						// runs.
						if(isBackKey())
						{
							gridScreen.selectedTile = -1;
						}
						switch(keyCode)
						{
						case -20:
						{
							// The first select marks the tile under the cursor and restarts its
							// blink; selecting a different tile later tries to pair the two.
							if(gridScreen.selectedTile == -1)
							{
								gridScreen.selectedTile = gridScreen.cursorTile;
								gridScreen.blinkTimer = 0;
								break;
							}
							// Selecting the same tile again only falls through to clear the
							// selection.
							if(gridScreen.selectedTile != gridScreen.cursorTile)
							{
								int first = gridScreen.cursorTile;
								int second = gridScreen.selectedTile;
								// Two tiles of the same kind are removed as a pair
								if(gridScreen.tiles[first][5] == gridScreen.tiles[second][5])
								{
									int pairX = gridScreen.tiles[first][3];
									int pairY = gridScreen.tiles[first][4];
									// Only columns 0 to 5 are copied; column 6 (the free flag) is
									// recomputed by updateFreeTiles after compaction.
									int[][] remaining = new int[gridScreen.tileCount - 2][7];
									gridScreen.tiles[second][5] = -1;
									gridScreen.tiles[first][5] = -1;
									int count = 0;
									// Keeps the order of the survivors: with 10 tiles and a pair
									// at 2 and 7, tiles 0,1,3,4,5,6,8,9 become 0 to 7.
									for(int i = 0; i < gridScreen.tileCount; i++)
									{
										if(gridScreen.tiles[i][5] != -1)
										{
											remaining[count][0] = gridScreen.tiles[i][0];
											remaining[count][1] = gridScreen.tiles[i][1];
											remaining[count][2] = gridScreen.tiles[i][2];
											remaining[count][3] = gridScreen.tiles[i][3];
											remaining[count][4] = gridScreen.tiles[i][4];
											remaining[count][5] = gridScreen.tiles[i][5];
											count++;
										}
									}
									// The count drops by exactly two, matching the size of
									// remaining.
									gridScreen.tileCount -= 2;
									for(int i = 0; i < gridScreen.tileCount; i++)
									{
										gridScreen.tiles[i][0] = remaining[i][0];
										gridScreen.tiles[i][1] = remaining[i][1];
										gridScreen.tiles[i][2] = remaining[i][2];
										gridScreen.tiles[i][3] = remaining[i][3];
										gridScreen.tiles[i][4] = remaining[i][4];
										gridScreen.tiles[i][5] = remaining[i][5];
									}
									// Refreshes column 6, which the nearest-tile search below
									// reads.
									gridScreen.updateFreeTiles();
									// Move the cursor to the free tile nearest to the removed pair
									int tileCount = gridScreen.tileCount;
									gridScreen.nearestTile = -1;
									// Scans tiles whose column 6 is 1 and keeps the one nearest
									// the removed pair by GfxUtil.distance; only a strictly
									// smaller distance replaces it, so ties keep the lower index.
									for(int i = 0; i < tileCount; i++)
									{
										if(gridScreen.tiles[i][6] == 1)
										{
											if(gridScreen.nearestTile == -1)
											{
												gridScreen.nearestTile = i;
											}
											else if(GfxUtil.distance(pairX - gridScreen.tiles[gridScreen.nearestTile][3],
													pairY - gridScreen.tiles[gridScreen.nearestTile][4]) > GfxUtil.distance(pairX
													- gridScreen.tiles[i][3], pairY - gridScreen.tiles[i][4]))
											{
												gridScreen.nearestTile = i;
											}
										}
									}
									// When no free tile remains, the cursor stays where it was.
									if(gridScreen.nearestTile != -1)
									{
										gridScreen.cursorTile = gridScreen.nearestTile;
										gridScreen.focusCursor();
									}
								}
							}
							gridScreen.selectedTile = -1;
						}
						break;
						default:
							break;
						}
						gridScreen.update();
					}
					result = -1;
				}
				break;
				default:
					result = -1;
					break;
				}
			}
			break;

			case 3:
			{
				int action;
				// pollAction returns -1 when the sprite menu has no action this frame; any action
				// clears a pending exit request first.
				if((action = Sprites.pollAction()) != -1)
				{
					exitRequested = false;
					switch(action)
					{
					case 100:
						subState = 100;
						selectedSlot = 0;
						result = 8;
						// Game choices set subState and the slot, then leave the whole update
						// switch with result 8 (level menu).
						break update;
					case 101:
						subState = 101;
						selectedSlot = 1;
						result = 8;
						break update;
					case 110:
						subState = 110;
						selectedSlot = 2;
						result = 8;
						break update;
					case 131:
						// Exits the MIDlet; the code then falls out of the action switch to result
						// -1.
						midlet.exitApp();
						break;
					case 133:
						// Resume: paused stays true so changeState does nothing and the release
						// step keeps the game object, while state is set back to 2 directly.
						paused = true;
						// Resume only applies when the pause menu was entered from a game;
						// otherwise the action is ignored.
						if(prevState == 2)
						{
							nextState = 2;
							state = 2;
							pendingX = savedX;
							pendingY = savedY;
							switch(selectedSlot)
							{
							case 0:
								if(sudokuScreen != null)
								{
									sudokuScreen.screenWidth = getViewWidthAt(1);
									sudokuScreen.screenHeight = getViewHeightAt(1);
									sudokuScreen.landscapeMode = isLandscapeView();
									sudokuScreen.fullWidth = getViewWidthAt(0);
									sudokuScreen.fullHeight = getViewHeightAt(0);
									sudokuScreen.layout();
									BitmapFont.flush();
								}
								break;
							case 1:
								if(puzzleScreen != null)
								{
									puzzleScreen.screenWidth = getViewWidthAt(1);
									puzzleScreen.screenHeight = getViewHeightAt(1);
									puzzleScreen.fullHeight = getViewHeightAt(0);
									puzzleScreen.layout();
									BitmapFont.flush();
									puzzleScreen.animating = true;
								}
								break;
							case 2:
								if(gridScreen != null)
								{
									gridScreen.screenWidth = getViewWidthAt(1);
									gridScreen.screenHeight = getViewHeightAt(1);
									gridScreen.fullWidth = getViewWidthAt(0);
									gridScreen.fullHeight = getViewHeightAt(0);
									gridScreen.layout();
									BitmapFont.flush();
								}
								break;
							default:
								break;
							}
							// Returning 2 stops drawing this frame; in state 2 the next update
							// returns -1 again, so the game simply continues.
							result = 2;
							break update;
						}
						break;
					case 134:
						paused = false;
						nextState = 3;
						// Setting state to 2 with paused false before returning 3 makes the
						// release step free the paused game; Sprites.locked keeps group 1 through
						// changeState.
						state = 2;
						Sprites.locked = true;
						Sprites.setGroup(1);
						Sprites.setAnimation(1);
						Sprites.reset();
						result = 3;
						break update;
					case 136:
						// Same as 134, but the sprite group is left for changeState to choose.
						paused = false;
						nextState = 3;
						state = 2;
						result = 3;
						break update;
					default:
						break;
					}
				}
				// Reached by every path that did not break out of the update switch.
				result = -1;
			}
			break;

			case 4:
			{
				// Returns to the main menu once the message closes, or directly on select (-20).
				result = msgState == 2 ? 3 : keyCode == -20 ? 3 : -1;
			}
			break;

			case 5:
			{
				// States 5 and 6 advance on any sprite action: 5 goes to 6, 6 goes to the title
				// (4).
				result = Sprites.pollAction() != -1 ? 6 : -1;
			}
			break;

			case 6:
			{
				result = Sprites.pollAction() != -1 ? 4 : -1;
			}
			break;

			case 8:
			{
				// The label set by pendingY goes back to the main menu with sprite group 1 locked.
				if(isRightSoftkey())
				{
					Sprites.locked = true;
					Sprites.setGroup(1);
					Sprites.setAnimation(1);
					result = 3;
					break;
				}
				// The label set by pendingX acts like select.
				if(isLeftSoftkey())
				{
					keyCode = -20;
				}
				// Menu type 2 is a two-choice prompt shown when the slot is not unlocked; up (-1)
				// and down (-6) wrap between 0 and 1.
				if(MenuRenderer.menuType == 2)
				{
					switch(keyCode)
					{
					case -20:
					{
						// Choice 0 clears the unlocked flag and starts the game directly; the
						// sudoku loader then opens its help because the slot is locked.
						if(MenuRenderer.selection == 0)
						{
							slotUnlocked[selectedSlot] = false;
							result = 2;
							break update;
						}
						// Choice 1 marks the slot unlocked and moves on to the level list.
						slotUnlocked[selectedSlot] = true;
						MenuRenderer.selection = 0;
						MenuRenderer.menuType = 0;
					}
					break;
					case -6:
					{
						// Wraps: at selection 1, down goes to 0.
						if(++MenuRenderer.selection > 1) MenuRenderer.selection = 0;
					}
					break;
					case -1:
					{
						if(--MenuRenderer.selection < 0) MenuRenderer.selection = 1;
					}
					break;
					default:
						break;
					}
				}
				else if(MenuRenderer.menuType == 0)
				{
					// Menu type 0 lists three levels; the selection becomes MenuRenderer.offset
					// and is stored as the slot's level.
					switch(keyCode)
					{
					case -20:
					{
						// Slot 1 starts its game as soon as a level is picked, without the puzzle
						// list.
						if(selectedSlot == 1)
						{
							switch(MenuRenderer.selection)
							{
							case 0:
								MenuRenderer.offset = 0;
								break;
							case 1:
								MenuRenderer.offset = 1;
								break;
							case 2:
								MenuRenderer.offset = 2;
								break;
							default:
								break;
							}
							slotLevel[selectedSlot] = MenuRenderer.offset;
							result = 2;
							break update;
						}
						switch(MenuRenderer.selection)
						{
						case 0:
							MenuRenderer.offset = 0;
							break;
						case 1:
							MenuRenderer.offset = 1;
							break;
						case 2:
							MenuRenderer.offset = 2;
							break;
						default:
							break;
						}
						slotLevel[selectedSlot] = MenuRenderer.offset;
						// The search starts at the puzzle saved for this game and level in
						// slotState.
						MenuRenderer.cursor = slotState[MenuRenderer.variant][MenuRenderer.offset];
						int variant = MenuRenderer.variant;
						int level = MenuRenderer.offset;
						int start = MenuRenderer.cursor;
						// Find the first unsolved puzzle starting at the saved position
						int step = 0;
						int found;
						while(true)
						{
							// After stride candidates without an unsolved one, it falls back to
							// the saved start, taken modulo stride.
							if(step >= MenuRenderer.stride)
							{
								// The stride != 0 guards avoid a division by zero when the stride
								// is unset.
								found = start % (MenuRenderer.stride != 0 ? MenuRenderer.stride : 1);
								break;
							}
							// Wraps around: with stride 20, start 18 and puzzles 18 and 19 solved,
							// candidates 18 and 19 are skipped and 0 is chosen.
							int candidate = (step + start) % (MenuRenderer.stride != 0 ? MenuRenderer.stride : 1);
							// Flags are laid out level after level: level 1 with stride 20 reads
							// entries 20 to 39.
							if(placedFlags[variant][level * MenuRenderer.stride + candidate] == 0)
							{
								found = candidate;
								break;
							}
							step++;
						}
						MenuRenderer.cursor = found;
						MenuRenderer.selection = 0;
						MenuRenderer.menuType = 1;
					}
					break;
					case -6:
					{
						if(++MenuRenderer.selection > 2) MenuRenderer.selection = 0;
					}
					break;
					case -1:
					{
						if(--MenuRenderer.selection < 0) MenuRenderer.selection = 2;
					}
					break;
					default:
						break;
					}
				}
				else
				{
					// Menu type 1 picks a puzzle: right (-5) and left (-2) wrap the cursor over 0
					// to stride-1, and select starts the game with MenuRenderer.cursor as the
					// puzzle.
					switch(keyCode)
					{
					case -20:
						result = 2;
						break update;
					case -5:
					{
						// At cursor stride-1, right wraps to 0; at 0, left wraps to stride-1.
						if(++MenuRenderer.cursor >= MenuRenderer.stride)
						{
							MenuRenderer.cursor = 0;
						}
					}
					break;
					case -2:
					{
						if(--MenuRenderer.cursor < 0)
						{
							MenuRenderer.cursor = MenuRenderer.stride - 1;
						}
					}
					break;
					default:
						break;
					}
				}
				result = -1;
			}
			break;

			default:
				result = -1;
				break;
			}
			// An update that set state or nextState directly is still governed by this result.
			nextState = result;

			// Draw the current state when it stays active
			if(nextState == -1)
			{
				// Only a state that stays is drawn; a frame that requests a change draws nothing
				// for the state.
				switch(state)
				{
				case 0:
				{
					viewIndex = 1;
					pushView();
					viewIndex = 0;
					fillScreen(graphics, 5833049);
					// Centres the logo: on a 240-wide canvas with a 100-wide image, x is (240 -
					// 100) >> 1 = 70.
					int logoX = GameBase.canvas.getWidth() - GfxUtil.imageWidth(splashImage) >> 1;
					int logoY = GameBase.canvas.getHeight() - GfxUtil.imageHeight(splashImage) >> 1;
					GfxUtil.drawImage(graphics, splashImage, logoX, logoY);
					popView();
					// Drawing the logo once is what allows the update to leave state 0 on the next
					// frame.
					logoShown = true;
				}
				break;

				case 1:
				{
					viewIndex = 0;
					pushView();
					viewIndex = 0;
					fillScreen(graphics, 5833049);
					int logoX = GameBase.canvas.getWidth() - GfxUtil.imageWidth(splashImage) >> 1;
					int logoY = GameBase.canvas.getHeight() - GfxUtil.imageHeight(splashImage) >> 1;
					GfxUtil.drawImage(graphics, splashImage, logoX, logoY);
					popView();
				}
				break;

				case 2:
				{
					viewIndex = 1;
					// After a size change, the running game gets the viewport 1 sizes (viewIndex
					// is 1 here) and the viewport 0 sizes, then redoes its layout.
					if(resizePending)
					{
						switch(selectedSlot)
						{
						case 0:
							if(sudokuScreen != null)
							{
								int width = getViewWidth();
								int height = getViewHeight();
								int landscapeMode = isLandscapeView();
								sudokuScreen.screenWidth = width;
								sudokuScreen.screenHeight = height;
								sudokuScreen.landscapeMode = landscapeMode;
								sudokuScreen.fullWidth = getViewWidthAt(0);
								sudokuScreen.fullHeight = getViewHeightAt(0);
								sudokuScreen.layout();
								BitmapFont.flush();
							}
							break;
						case 1:
							if(puzzleScreen != null)
							{
								int width = getViewWidth();
								int height = getViewHeight();
								isLandscapeView();
								puzzleScreen.screenWidth = width;
								puzzleScreen.screenHeight = height;
								puzzleScreen.fullHeight = getViewHeightAt(0);
								puzzleScreen.layout();
								BitmapFont.flush();
								puzzleScreen.animating = true;
							}
							break;
						case 2:
							if(gridScreen != null)
							{
								int width = getViewWidth();
								int height = getViewHeight();
								isLandscapeView();
								gridScreen.screenWidth = width;
								gridScreen.screenHeight = height;
								gridScreen.fullWidth = getViewWidthAt(0);
								gridScreen.fullHeight = getViewHeightAt(0);
								gridScreen.layout();
								BitmapFont.flush();
							}
							break;
						default:
							break;
						}
					}
					// The sudoku game is loaded, updated and drawn right here; the other two games
					// update and draw in their own render methods.
					switch(subState)
					{
					case 100:
					{
						SudokuScreen sudoku = sudokuScreen;
						switch(sudoku.phase)
						{
						case 1:
						{
							// Load the game resources step by step while showing a progress bar
							Sprites.drawLoading(graphics);
							// Resources are loaded on even steps 0 to 24, one per frame, so the
							// bar can be drawn between loads; the other steps only advance the
							// bar.
							switch(sudoku.loadStep)
							{
							case 0:
								sudoku.loadingTitle = GfxUtil.loadImage(47, 4);
								sudoku.barFrame = GfxUtil.loadImage(50, 4);
								sudoku.barFill = GfxUtil.loadImage(51, 4);
								break;
							case 2:
								sudoku.background = GfxUtil.loadImage(53, 10);
								break;
							case 4:
								sudoku.cursorImage = GfxUtil.loadImage(54, 10);
								break;
							case 6:
								sudoku.cellTiles = new TileSheet(55, 10, 4, 2);
								break;
							case 8:
								sudoku.noteTiles = new TileSheet(56, 10, 9, 3);
								break;
							case 16:
								sudoku.panelImage = GfxUtil.loadImage(57, 10);
								break;
							case 18:
								sudoku.pickerTiles = new TileSheet(58, 10, 10, 1);
								break;
							case 20:
								sudoku.pickerSelTiles = new TileSheet(59, 10, 9, 1);
								break;
							case 22:
								sudoku.timerBackground = GfxUtil.loadImage(60, 10);
								break;
							case 24:
								sudoku.timerDigits = GfxUtil.loadImage(46, 4);
								break;
							default:
								break;
							}
							// Step 0 loads the bar images, so they exist before they are measured
							// below.
							sudoku.loadStep++;
							int frameW = GfxUtil.imageWidth(sudoku.barFrame);
							int frameH = GfxUtil.imageHeight(sudoku.barFrame);
							// The fill width grows with the step: a 100-pixel fill image at step 8
							// shows 8 * 100 / 32 = 25 pixels.
							int fillW = GfxUtil.imageWidth(sudoku.barFill) * sudoku.loadStep / 32;
							int fillH = GfxUtil.imageHeight(sudoku.barFill);
							int titleW = GfxUtil.imageWidth(sudoku.loadingTitle);
							int titleH = GfxUtil.imageHeight(sudoku.loadingTitle);
							// The bar is centred horizontally and starts at mid-height; the title
							// sits just above it.
							int barX = (sudoku.screenWidth - frameW) / 2;
							int barY = sudoku.screenHeight / 2;
							GfxUtil.drawImage(graphics, sudoku.barFrame, barX, barY);
							GfxUtil.drawRegion(graphics, sudoku.barFill, barX + (frameW - fillW) / 2, barY + (frameH - fillH) / 2, 0, 0,
									fillW, fillH);
							GfxUtil.drawImage(graphics, sudoku.loadingTitle, barX + (frameW - titleW) / 2, barY - titleH);
							// At step 32 the bar images are dropped and the board for the puzzle
							// chosen in the level menu is built.
							if(sudoku.loadStep >= 32)
							{
								sudoku.loadingTitle = null;
								sudoku.barFrame = null;
								sudoku.barFill = null;
								sudoku.phase = 2;
								sudoku.levelIndex = slotLevel[selectedSlot];
								sudoku.puzzleIndex = MenuRenderer.cursor;
								sudoku.cells = new byte[9][9];
								sudoku.states = new byte[9][9];
								sudoku.rowUsed = new byte[9][10];
								sudoku.colUsed = new byte[9][10];
								sudoku.boxUsed = new byte[9][10];
								for(int row = 0; row < 9; row++)
								{
									for(int col = 0; col < 9; col++)
									{
										sudoku.setValue(row, col, (byte) 0);
										sudoku.setState(row, col, (byte) 0);
									}
								}
								for(int row = 0; row < 9; row++)
								{
									for(byte digit = 1; digit < 10; digit++)
									{
										sudoku.rowUsed[row][digit] = 0;
										sudoku.colUsed[row][digit] = 0;
										sudoku.boxUsed[row][digit] = 0;
									}
								}
								// Each puzzle string lists the cells row by row.
								String puzzle = sudoku.puzzles[sudoku.levelIndex][sudoku.puzzleIndex];
								int length = puzzle.length();
								int col = 0;
								int row = 0;
								for(int i = 0; i < length; i++)
								{
									// A space maps to 0 (empty) and '1' to '9' map to 1 to 9; any
									// other character gives -1.
									sudoku.setValue(row, col, (byte) " 123456789".indexOf(puzzle.charAt(i)));
									// After column 8 the parse moves to the next row: "53  7"
									// fills row 0 with 5, 3, 0, 0, 7.
									if(++col > 8)
									{
										col = 0;
										row++;
									}
								}
								// Mark the given digits as fixed
								for(int r = 0; r < 9; r++)
								{
									for(int c = 0; c < 9; c++)
									{
										// Digits that came from the puzzle and pass isUser get
										// state 2, which makes them fixed: the picker refuses them
										// and they draw with tile 3.
										if(sudoku.getValue(r, c) != 0 && sudoku.isUser(r, c))
										{
											sudoku.setState(r, c, (byte) 2);
										}
									}
								}
								GfxUtil.imageWidth(sudoku.cursorImage);
								GfxUtil.imageHeight(sudoku.cursorImage);
								sudoku.cursorCol = 0;
								sudoku.cursorRow = 0;
								sudoku.pickerOpen = false;
								sudoku.pickerIndex = 0;
								sudoku.pickerTimer = 0;
								sudoku.finalTime = 0;
								sudoku.solved = false;
								sudoku.helpShown = false;
								sudoku.hintShown = false;
								sudoku.errorShown = false;
								sudoku.frameCounter = 0;
								sudoku.elapsedSeconds = 0;
								sudoku.layout();
								// A locked slot (choice 0 in menu type 2) opens the help;
								// otherwise the unlocked flag is cleared, so the next visit to the
								// level menu asks again.
								if(!slotUnlocked[selectedSlot])
								{
									sudoku.openHelp();
								}
								else
								{
									setSlotUnlocked(false);
								}
							}
						}
						break;
						case 2:
						{
							// Sets subModeLast to 0 for the sudoku slot, which stops number-key
							// translation so digits can be entered.
							subModeLast = selectedSlot;
							if(sudoku.landscapeMode == 1)
							{
								// In landscape, the board is centred vertically using 85% of the
								// background height.
								sudoku.gridY = (sudoku.screenHeight - sudoku.backgroundHeight * 85 / 100) / 2;
							}
							// The background fill covers viewport 0 and then switches back to the
							// game viewport.
							pushView();
							viewIndex = 0;
							fillScreen(graphics, 1473791);
							popView();
							// Once solved, select or the closing of the message strip moves to
							// phase 3, which the update turns into a return to the level menu.
							if(sudoku.solved)
							{
								if(keyCode == -20 || msgState == 2)
								{
									sudoku.phase = 3;
									keyCode = 0;
								}
							}
							else
							{
								// Back becomes key 0 (48), which clears the cell outside the
								// picker and cancels the picker inside it.
								if(isBackKey())
								{
									keyCode = 48;
								}
								// Without the picker, the direction codes move the cursor within 0
								// to 8 and number keys place digits directly.
								if(!sudoku.pickerOpen)
								{
									switch(keyCode)
									{
									case -20:
										// Fixed cells (state 2) ignore select.
										if(sudoku.getState(sudoku.cursorRow, sudoku.cursorCol) != 2)
										{
											sudoku.pickerOpen = true;
											// Picker indices 0 to 8 stand for digits 1 to 9, so
											// the current value minus one is preselected.
											sudoku.pickerIndex = sudoku.getValue(sudoku.cursorRow, sudoku.cursorCol);
											if(sudoku.pickerIndex != 0)
											{
												sudoku.pickerIndex--;
											}
											else
											{
												sudoku.pickerIndex = 0;
											}
											// pickerTimer is set to 64 each time the picker opens.
											sudoku.pickerTimer = 64;
											if(sudoku.getState(sudoku.cursorRow, sudoku.cursorCol) != 2)
											{
												sudoku.savedValue = sudoku.getValue(sudoku.cursorRow, sudoku.cursorCol);
											}
											// An empty cell gets picker index 0 applied at once.
											if(sudoku.getValue(sudoku.cursorRow, sudoku.cursorCol) == 0)
											{
												sudoku.pickerIndex = 0;
												sudoku.applyPicker();
											}
											keyCode = 0;
										}
										break;
									// Down (-6) increases the row, right (-5) increases the
									// column; there is no wrap at the edges.
									case -6:
										if(sudoku.cursorRow < 8)
										{
											sudoku.cursorRow++;
										}
										break;
									case -5:
										if(sudoku.cursorCol < 8)
										{
											sudoku.cursorCol++;
										}
										break;
									case -2:
										if(sudoku.cursorCol > 0)
										{
											sudoku.cursorCol--;
										}
										break;
									case -1:
										if(sudoku.cursorRow > 0)
										{
											sudoku.cursorRow--;
										}
										break;
									// Key 0 places the value 0, which empties the cell.
									case 48:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 0);
										break;
									case 49:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 1);
										break;
									case 50:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 2);
										break;
									case 51:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 3);
										break;
									case 52:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 4);
										break;
									case 53:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 5);
										break;
									case 54:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 6);
										break;
									case 55:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 7);
										break;
									case 56:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 8);
										break;
									case 57:
										sudoku.placeDigit(sudoku.cursorCol, sudoku.cursorRow, (byte) 9);
										break;
									default:
										break;
									}
								}
								else
								{
									// In the picker, digit keys jump to an index and apply it;
									// left and right wrap over 0 to 8; select closes and keeps the
									// value.
									switch(keyCode)
									{
									case 49:
										sudoku.pickerIndex = 0;
										sudoku.applyPicker();
										break;
									case 50:
										sudoku.pickerIndex = 1;
										sudoku.applyPicker();
										break;
									case 51:
										sudoku.pickerIndex = 2;
										sudoku.applyPicker();
										break;
									case 52:
										sudoku.pickerIndex = 3;
										sudoku.applyPicker();
										break;
									case 53:
										sudoku.pickerIndex = 4;
										sudoku.applyPicker();
										break;
									case 54:
										sudoku.pickerIndex = 5;
										sudoku.applyPicker();
										break;
									case 55:
										sudoku.pickerIndex = 6;
										sudoku.applyPicker();
										break;
									case 56:
										sudoku.pickerIndex = 7;
										sudoku.applyPicker();
										break;
									case 57:
										sudoku.pickerIndex = 8;
										sudoku.applyPicker();
										break;
									default:
										break;
									}
									// Left at index 0 wraps to 8, and right at 8 wraps to 0.
									if(keyCode == -2)
									{
										if(sudoku.pickerIndex > 0)
										{
											sudoku.pickerIndex--;
										}
										else
										{
											sudoku.pickerIndex = 8;
										}
										sudoku.applyPicker();
									}
									else if(keyCode == -5)
									{
										if(sudoku.pickerIndex < 8)
										{
											sudoku.pickerIndex++;
										}
										else
										{
											sudoku.pickerIndex = 0;
										}
										sudoku.applyPicker();
									}
									else if(keyCode == -20)
									{
										// Closing the picker applies the current index a last
										// time.
										sudoku.pickerOpen = false;
										sudoku.applyPicker();
										keyCode = 0;
									}
									else if(keyCode == 48)
									{
										// Cancel restores the value the cell had when the picker
										// opened, unless the cell is fixed.
										if(sudoku.getState(sudoku.cursorRow, sudoku.cursorCol) != 2)
										{
											sudoku.setValue(sudoku.cursorRow, sudoku.cursorCol, (byte) sudoku.savedValue);
										}
										sudoku.pickerOpen = false;
									}
								}
							}
							GfxUtil.drawImage(graphics, sudoku.background, sudoku.gridX, sudoku.gridY);
							// Draw the cells and count the empty or wrong ones
							int missing = 0;
							int offsetIndex = 0;
							// Counts missing cells: an empty cell adds one and a cell failing
							// isUser adds one, so the board is complete only when both checks pass
							// everywhere.
							for(int row = 0; row < 9; row++)
							{
								for(int col = 0; col < 9; col++)
								{
									int digitBase = 0;
									int tile = 0;
									byte cellState = sudoku.getState(row, col);
									byte value = sudoku.getValue(row, col);
									boolean valid = sudoku.isUser(row, col);
									if(value == 0)
									{
										missing++;
									}
									if(!valid)
									{
										missing++;
									}
									// Level 2 shows no error colouring: every non-fixed cell uses
									// tile 0 with digit row 18.
									if(sudoku.levelIndex == 2)
									{
										tile = 0;
										digitBase = 18;
										if(cellState == 2)
										{
											tile = 3;
										}
									}
									else
									{
										// On level 0, a wrong digit uses tile 1 with digit row 0
										// and a right digit uses tile 2 with row 9; level 1 uses
										// tile 0 with row 18 for any right entry.
										if(cellState != 2)
										{
											if(value != 0)
											{
												if(!valid)
												{
													tile = 1;
													digitBase = 0;
												}
												else if(sudoku.levelIndex == 0)
												{
													tile = 2;
													digitBase = 9;
												}
												else
												{
													tile = 0;
													digitBase = 18;
												}
											}
										}
										else if(cellState == 2)
										{
											tile = 3;
											digitBase = 18;
										}
										// On level 1 the cursor cell hides its error colour.
										if(sudoku.levelIndex == 1 && col == sudoku.cursorCol && row == sudoku.cursorRow && cellState != 2)
										{
											tile = 0;
											digitBase = 18;
										}
									}
									// cellOffsets holds an x,y pair for each cell in row-major
									// order, so offsetIndex advances by two per cell.
									int cellX = sudoku.cellOffsets[offsetIndex++] + sudoku.gridX;
									int cellY = sudoku.cellOffsets[offsetIndex++] + sudoku.gridY;
									int shiftX = 0;
									int shiftY = 0;
									int blink = 0;
									// The cursor cell is raised by (-1, -4) and uses the tile
									// frame four higher on one frame in every four (tickCount & 3
									// equal to 0).
									if(col == sudoku.cursorCol && row == sudoku.cursorRow && cellState != 2)
									{
										shiftX = -1;
										shiftY = -4;
										if((tickCount & 3) <= 0)
										{
											blink = 4;
										}
									}
									// The cell sheet has 4 by 2 frames: tiles 0 to 3 and their
									// blink versions 4 to 7.
									sudoku.cellTiles.drawFrame(graphics, tile + blink, cellX + shiftX, cellY + shiftY);
									if(value != 0)
									{
										// The digit sheet has 27 frames in three rows of nine; a 5
										// in the level 0 right-digit row uses frame 5 - 1 + 9 =
										// 13.
										sudoku.noteTiles.drawFrame(graphics, value - 1 + digitBase, cellX + shiftX + 3,
												cellY + shiftY + 1);
									}
								}
							}
							// Completion is checked only with the picker closed; the first
							// detection records the result, later frames only reopen the message.
							if(!sudoku.pickerOpen && missing == 0)
							{
								if(!sudoku.solved)
								{
									sudoku.finalTime = sudoku.elapsedSeconds;
									// Flag index is level * 20 + puzzle; level 1, puzzle 7 marks
									// entry 27.
									int puzzleSlot = sudoku.levelIndex * 20 + sudoku.puzzleIndex;
									placedFlags[selectedSlot][puzzleSlot] = 1;
									sudoku.puzzleIndex++;
									// Stores the next puzzle to offer, wrapping 19 to 0.
									slotState[selectedSlot][sudoku.levelIndex] = sudoku.puzzleIndex % 20;
									// Passes the slot, the time and the level; recordScore keeps
									// the lowest time for game 0.
									recordScore(selectedSlot, sudoku.finalTime, sudoku.levelIndex);
									SoundManager.play(1, 1);
								}
								openMessage(32, -20, 3);
								sudoku.solved = true;
								keyCode = 0;
							}
							// Shift binds after addition: row 2, column 3 gives (3 + 18) << 1 =
							// 42, the x entry of that cell.
							int offsetPos = sudoku.cursorCol + sudoku.cursorRow * 9 << 1;
							int cursorOffsetX = sudoku.cellOffsets[offsetPos++];
							int cursorOffsetY = sudoku.cellOffsets[offsetPos];
							// The cursor marker shows on 5 of every 8 frames.
							if((tickCount & 7) < 5)
							{
								GfxUtil.drawImage(graphics, sudoku.cursorImage, sudoku.gridX + cursorOffsetX + 9, sudoku.gridY + cursorOffsetY - 40);
							}
							// The panel and timer draw in viewport 0, outside the 240x320 game
							// area.
							viewIndex = 0;
							GfxUtil.drawImage(graphics, sudoku.panelImage, sudoku.panelX, sudoku.panelY);
							if(sudoku.pickerOpen)
							{
								int tileW = sudoku.pickerTiles.frameWidth;
								int tileH = sudoku.pickerTiles.frameHeight;
								int selW = sudoku.pickerSelTiles.frameWidth;
								int selH = sudoku.pickerSelTiles.frameHeight;
								// The row is centred as if it were eight tiles wide; each tile is
								// centred on pickerX, which then advances by one tile width.
								int pickerX = (sudoku.fullWidth - (tileW << 3)) / 2;
								int pickerY = 42;
								// In landscape, the row sits at the bottom edge of the full
								// canvas, half a selected tile above it.
								if(sudoku.landscapeMode == 1)
								{
									pickerY = sudoku.fullHeight - (selH >> 1);
								}
								int selected = sudoku.pickerIndex;
								int selX = 0;
								int selY = 0;
								int selFrame = 0;
								// The selected tile is skipped here and drawn last from the larger
								// selection sheet, so it overlaps its neighbours.
								for(int i = 0; i < 9; i++)
								{
									if(selected == i)
									{
										selX = pickerX - (selW >> 1);
										selY = pickerY - (selH >> 1);
										selFrame = i;
									}
									else
									{
										sudoku.pickerTiles.drawFrame(graphics, i, pickerX - (tileW >> 1), pickerY - (tileH >> 1));
									}
									pickerX += tileW;
								}
								sudoku.pickerSelTiles.drawFrame(graphics, selFrame, selX, selY);
							}
							// Draw the elapsed time right to left from x = 74
							int digitW = GfxUtil.imageWidth(sudoku.timerDigits) / 11;
							// The digit strip holds eleven frames: 0 to 9 and, at index 10, the
							// separator.
							int digitH = GfxUtil.imageHeight(sudoku.timerDigits);
							int elapsed = sudoku.elapsedSeconds;
							GfxUtil.drawImage(graphics, sudoku.timerBackground, 2, 2);
							int seconds = 0;
							int minutes = 0;
							int hours = 0;
							// Splits the seconds: 3725 gives 1 hour, 2 minutes and 5 seconds.
							if(elapsed != 0)
							{
								hours = elapsed / 3600;
								int rest;
								minutes = (rest = elapsed % 3600) / 60;
								seconds = rest % 60;
							}
							int secondOnes = seconds % 10;
							int secondTens = seconds / 10;
							// Digits are placed right to left from x 74; with 10-pixel digits the
							// seconds sit at 74 and 64, a separator at 56, the minutes at 48 and
							// 38, another separator at 30 and the hours at 22 and 12.
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74, 7, secondOnes * digitW, 0, digitW, digitH);
							// Steps next to a separator are two pixels shorter, so separators
							// overlap their neighbours.
							int shift = digitW + 0;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, secondTens * digitW, 0, digitW, digitH);
							shift += digitW - 2;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, digitW * 10, 0, digitW, digitH);
							shift += digitW - 2;
							int minuteOnes = minutes % 10;
							int minuteTens = minutes / 10;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, minuteOnes * digitW, 0, digitW, digitH);
							shift += digitW;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, minuteTens * digitW, 0, digitW, digitH);
							shift += digitW - 2;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, digitW * 10, 0, digitW, digitH);
							shift += digitW - 2;
							int hourOnes = hours % 10;
							int hourTens = hours / 10;
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - shift, 7, hourOnes * digitW, 0, digitW, digitH);
							GfxUtil.drawRegion(graphics, sudoku.timerDigits, 74 - (shift + digitW), 7, hourTens * digitW, 0, digitW, digitH);
							// Switches back to the game viewport for the timer update and the
							// dialog.
							viewIndex = 1;
							if(!sudoku.solved)
							{
								// One second is counted every 15 frames; the count stops at
								// 216000, so the two hour digits never overflow.
								sudoku.frameCounter++;
								if(sudoku.frameCounter > 14)
								{
									if(sudoku.elapsedSeconds < 216000)
									{
										sudoku.elapsedSeconds++;
									}
									sudoku.frameCounter = 0;
								}
							}
							if(sudoku.solved)
							{
								int width = viewports[0].width;
								int height;
								// The dialog uses the full-canvas width and the height capped at
								// 320.
								if((height = viewports[0].height) > 320)
								{
									height = 320;
								}
								// The box takes 80% by 70%: on 240x320 it is 192x224 at (24, 48).
								int boxW = width * 80 / 100;
								int boxH = height * 70 / 100;
								int boxX = width - boxW >> 1;
								int boxY = (height - boxH) / 2;
								dialogBox.setBounds(boxX, boxY, boxW, boxH, 2);
								BitmapFont.resetLayout();
								dialogBox.setBounds(boxX, boxY, boxW, boxH, 2);
								BitmapFont.resetLayout();
								dialogBox.setBounds(boxX, boxY, boxW, boxH, 2);
								// Joins localised texts and literal line breaks: a title, the time
								// label and time, then the level label and the name of the level.
								char[] text = BitmapFont.concat(BitmapFont.getChars(80), textRenderer.toChars("\n\n"));
								text = BitmapFont.concat(text, BitmapFont.getChars(87));
								text = BitmapFont.concat(text, textRenderer.toChars(new StringBuffer().append("\n")
										.append(GfxUtil.formatTime(sudoku.elapsedSeconds)).toString()));
								text = BitmapFont.concat(text, textRenderer.toChars("\n\n"));
								text = BitmapFont.concat(text, BitmapFont.getChars(88));
								text = BitmapFont.concat(text, textRenderer.toChars("\n"));
								switch(sudoku.levelIndex)
								{
								case 0:
									text = BitmapFont.concat(text, BitmapFont.getChars(41));
									break;
								case 1:
									text = BitmapFont.concat(text, BitmapFont.getChars(42));
									break;
								case 2:
									text = BitmapFont.concat(text, BitmapFont.getChars(43));
									break;
								default:
									break;
								}
								// The wrapped text height sets the content size of the box before
								// it is shown.
								int textHeight = textRenderer.wrapText(text, boxW - dialogBox.getMargin(), false);
								dialogBox.setContentSize(boxW, textHeight);
								dialogBox.setVisible(true);
								// The dialog is drawn in viewport 0, and the caller's viewport is
								// restored afterwards.
								pushView();
								setView(0);
								dialogBox.draw(graphics, false, false);
								popView();
							}
						}
						break;
						default:
							break;
						}
					}
					break;

					case 101:
						// Grid and puzzle games update and draw themselves; their end is detected
						// by the update through phase 3.
						puzzleScreen.render(graphics);
						break;

					case 110:
						gridScreen.render(graphics);
						break;

					default:
						break;
					}
				}
				break;

				case 3:
				{
					// States 3, 5 and 6 draw the sprite screens in the centred game viewport.
					setView(1);
					Sprites.drawSprites(graphics);
				}
				break;

				case 4:
				{
					setView(1);
					Sprites.drawTitle(graphics);
					pushView();
					setView(0);
					// The title image is centred vertically in the space above the sprite bottom
					// margin.
					int bottom = viewports[0].height - Sprites.bottomMargin;
					int centerX = viewports[0].width >> 1;
					int targetX = centerX - (GfxUtil.imageWidth(titleImage) >> 1);
					// Subtraction binds before the shift, so this is half of (bottom - image
					// height).
					int titleY = bottom - GfxUtil.imageHeight(titleImage) >> 1;
					GfxUtil.drawImage(graphics, titleImage, logoOffset, titleY);
					// The image slides in from the left, covering half the remaining distance each
					// frame; integer halving stops the slide once it is one pixel short of the
					// target.
					logoOffset += (targetX - logoOffset) / 2;
					popView();
				}
				break;

				case 5:
				{
					setView(1);
					Sprites.drawSprites(graphics);
				}
				break;

				case 6:
				{
					setView(1);
					Sprites.drawSprites(graphics);
				}
				break;

				case 8:
				{
					setView(1);
					MenuRenderer.drawMenu(graphics);
				}
				break;

				default:
					break;
				}
			}

			// Release the resources of the state being left
			if(nextState != -1 && !paused)
			{
				// Runs only when a change was requested and nothing is paused; a paused game keeps
				// its objects here.
				switch(state)
				{
				// Leaving the logo state performs the one-time setup: settings, font, language,
				// softkeys and dialog box.
				case 0:
					initGame();
					break;
				case 1:
					splashImage = null;
					break;
				// Each game screen frees its resources and is dropped; changeState builds a new
				// one on the next entry.
				case 2:
				{
					switch(subState)
					{
					case 100:
						sudokuScreen.release();
						sudokuScreen = null;
						break;
					case 101:
						puzzleScreen.release();
						puzzleScreen = null;
						break;
					case 110:
						gridScreen.release();
						gridScreen = null;
						break;
					default:
						break;
					}
				}
				break;
				case 4:
					titleImage = null;
					break;
				case 5:
					// Leaving states 5 and 8 saves the settings, so level choices persist.
					SaveManager.saveSettings();
					break;
				case 6:
					setPendingSelection(-1, -1);
					break;
				case 8:
					SaveManager.saveSettings();
					break;
				default:
					break;
				}
				// The dialog box is hidden on every state change.
				runGc();
				dialogBox.setVisible(false);
			}

			// Softkey labels
			pushView();
			setView(0);
			int viewWidth = getViewWidth();
			int viewHeight = getViewHeight();
			// Recomputed every frame, so the softkey checks in the next update use the labels
			// drawn in this frame.
			softkeyLeftX = -1;
			softkeyRightX = -1;
			// Source x is frame times width: a 150-pixel strip gives 30-pixel frames, so label 2
			// starts at x 60.
			if(pendingX != -1 || pendingY != -1)
			{
				if(pendingX != -1)
				{
					softkeyLeftX = pendingX * softkeyWidth;
				}
				if(pendingY != -1)
				{
					softkeyRightX = pendingY * softkeyWidth;
				}
				// Both labels sit two pixels in from the bottom and side edges of viewport 0.
				int keyY = viewHeight - softkeyHeight - 2;
				int rightX = viewWidth - softkeyWidth - 2;
				if(softkeyLeftX != -1)
				{
					// The label from pendingX goes to the bottom-right corner.
					GfxUtil.drawRegion(graphics, softkeyImage, rightX, keyY, softkeyLeftX, 0, softkeyWidth, softkeyHeight);
				}
				if(softkeyRightX != -1)
				{
					// The label from pendingY goes to the bottom-left corner.
					GfxUtil.drawRegion(graphics, softkeyImage, 2, keyY, softkeyRightX, 0, softkeyWidth, softkeyHeight);
				}
			}
			popView();

			// Message strip
			if(state == 2 || state == 4 || state == 8)
			{
				// The message strip is shown only in the game, title and level-menu states.
				pushView();
				setView(0);
				if(msgShowing)
				{
					if(msgFlagB)
					{
						textRenderer.setActive(true);
					}
					if(msgFlagC)
					{
						// The scrolling width is half the canvas less a softkey and margins: with
						// width 240 and 30-pixel labels it is 120 - 38 = 82, capped at the strip
						// width less 8.
						int half = canvasWidth / 2 - (softkeyWidth + 4 + 4);
						int stripW = GfxUtil.imageWidth(Sprites.strip);
						int stripH = GfxUtil.imageHeight(Sprites.strip);
						// The strip image is drawn as left and right halves, so its end caps stay
						// intact at any width.
						if(half > stripW - 8)
						{
							half = stripW - 8;
						}
						int stripX = canvasWidth / 2 - half;
						int stripY = getViewHeight() - textRenderer.getLineHeight() - 2;
						GfxUtil.drawRegion(graphics, Sprites.strip, stripX, stripY, 0, 0, half, stripH);
						GfxUtil.drawRegion(graphics, Sprites.strip, stripX + half, stripY, stripW - half, 0, half, stripH);
						GfxUtil.saveClip(graphics);
						GfxUtil.setClip(graphics, stripX, stripY, half << 1, stripH);
						// Text starts at the right edge of the strip and moves left by scrollPos,
						// clipped to the strip.
						textRenderer.drawText(graphics, msgIndex, stripX + (half << 1) - scrollPos, stripY, getViewWidth(), 0, false);
						GfxUtil.restoreClip(graphics);
						// The text moves two pixels per frame and restarts once it has crossed the
						// strip and its own width.
						if((scrollPos += 2) > (half << 1) + scrollMax)
						{
							scrollPos = 0;
						}
					}
					else
					{
						// Without scrolling, the text is drawn at the bottom of viewport 0, with
						// msgFlagA passed to drawText.
						textRenderer.drawText(graphics, msgIndex, 0, getViewHeight() - textRenderer.getLineHeight() - 2, getViewWidth(), 2, msgFlagA);
					}
					textRenderer.setActive(false);
					// The close key set by openMessage marks the message closed (msgState 2); the
					// update reads that on the next frame, since it has already run this frame.
					if(msgCode != 0 && keyCode == msgCode)
					{
						keyCode = msgCode;
						msgState = 2;
						msgShowing = false;
					}
				}
				popView();
			}

			// Leave the running game for the pause menu
			if(state == 2 && (isRightSoftkey() || exitRequested))
			{
				// In a game, the pause label or an exit request opens the pause menu directly,
				// bypassing changeState; the game labels are saved for resume, and paused keeps
				// the game alive.
				subModeLast = -1;
				savedX = pendingX;
				savedY = pendingY;	
				prevState = state;
				nextState = -1;				
				state = 3;
				Sprites.setAnimation(10);
				Sprites.setGroup(10);
				paused = true;
				SoundManager.stop();
				exitRequested = false;
			}
			// Both counters advance only on frames that reach this point; the landscape-warning
			// and exception paths skip them.
			timer++;
			tickCount++;
			// Memory is checked once every 71 frames: the counter runs down from 70, and the check
			// happens when it is 0.
			if(gcCounter > 0)
			{
				gcCounter--;
			}
			else
			{
				gcCounter = 70;
				totalMem = Runtime.getRuntime().totalMemory();
				freeMem = Runtime.getRuntime().freeMemory();
				// Collects when free memory drops below 30% of the total: with 1,000,000 bytes
				// total, 250,000 free is below 300,000.
				long minFree = (totalMem * 30L) / 100L;
				if(freeMem < minFree)
				{
					runGc();
				}
			}

			// Clears the key so that each press is handled by exactly one update.
			keyCode = 0;
			// The vibrate call requested by onShow or onHide runs once here.
			if(pendingRedraw)
			{
				pendingRedraw = false;
				SoundManager.vibrate(0, -1);
			}
			// The sprite overlay is drawn on every state except the game, logo, splash and title.
			if(state != 2 && state != 0 && state != 1 && state != 4)
			{
				Sprites.drawOverlay(graphics);
			}
			// Cached glyph data is flushed after a resize, once the font exists.
			if(resizePending && textRenderer != null)
			{
				BitmapFont.flush();
			}
			resizePending = false;
			return;
		}
		catch(Exception exc)
		{
			// Any exception ends the frame after printing it; the state stays as it was, so the
			// next frame tries again.
			System.out.println("********************************");
			System.out.println(new StringBuffer().append("PAINT EXEPTION : ").append(exc.toString()).toString());
			exc.printStackTrace();
			return;
		}
	}

	// Triggers the garbage collector
	private static void runGc()
	{		System.gc();	}

	// State transition: prepares the requested next state
	private void changeState()
	{
		// A paused game or an empty request leaves the state as it is.
		if(paused)
		{
			return;
		}
		if(nextState == -1)
		{
			return;
		}

		// Memory is collected before the new state allocates its resources.
		System.gc();
		subModeLast = -1;
		// Each case prepares the state named by nextState; cases 1 and 7 need no setup.
		switch(nextState)
		{
		case 0:
		{
			// The logo image is freed again when the splash state is left.
			splashImage = loadImage("/logo.png");
			timer = 0;
			logoShown = false;
		}
		break;
		case 2:
		{
			switch(subState)
			{
			case 100:
			{
				SoundManager.stop();
				// A new game screen takes the viewport sizes and the stored level, then starts
				// loading at phase 1, step 0.
				sudokuScreen = new SudokuScreen();
				sudokuScreen.screenWidth = getViewWidth();
				sudokuScreen.screenHeight = getViewHeight();
				sudokuScreen.landscapeMode = isLandscapeView();
				sudokuScreen.levelIndex = slotLevel[selectedSlot];
				sudokuScreen.fullWidth = getViewWidthAt(0);
				sudokuScreen.fullHeight = getViewHeightAt(0);
				sudokuScreen.loadStep = 0;
				sudokuScreen.phase = 1;
				sudokuScreen.layout();
				BitmapFont.flush();
			}
			break;
			case 101:
			{
				SoundManager.stop();
				puzzleScreen = new PuzzleScreen();
				puzzleScreen.screenWidth = getViewWidth();
				puzzleScreen.screenHeight = getViewHeight();
				puzzleScreen.levelIndex = slotLevel[selectedSlot];
				puzzleScreen.fullHeight = getViewHeightAt(0);
				BitmapFont.flush();
				puzzleScreen.loadStep = 0;
				puzzleScreen.phase = 1;
			}
			break;
			case 110:
			{
				SoundManager.stop();
				gridScreen = new GridScreen();
				gridScreen.screenWidth = getViewWidth();
				gridScreen.screenHeight = getViewHeight();
				gridScreen.levelIndex = slotLevel[selectedSlot];
				gridScreen.fullWidth = getViewWidthAt(0);
				gridScreen.fullHeight = getViewHeightAt(0);
				gridScreen.loadStep = 0;
				gridScreen.phase = 1;
				// The grid game starts with the message strip hidden.
				resetMenu();
			}
			break;
			default:
				break;
			}
			// Entering a game clears any pending exit, and only the pause label (frame 2,
			// bottom-left) is shown; isRightSoftkey uses it to pause.
			exitRequested = false;
			transitioning = false;
			setPendingSelection(-1, 2);
		}
		break;
		case 3:
		{
			// Sprite group 0 is chosen only when no caller has locked a group; the lock is then
			// released.
			transitioning = true;
			if(!Sprites.locked)
			{
				Sprites.setGroup(0);
				Sprites.setAnimation(0);
			}
			Sprites.locked = false;
		}
		break;
		case 4:
		{
			// The title starts fully off-screen to the left, and message 32 shows until select
			// (-20) closes it.
			titleImage = ResourceLoader.loadImage(44, 4);
			logoOffset = -GfxUtil.imageWidth(titleImage);
			timer = 0;
			openMessage(32, -20, 3);
			setPendingSelection(-1, -1);
		}
		break;
		case 5:
		{
			// States 5 and 6 show sprite groups 6 and 7 with only the bottom-right label, frame 0.
			Sprites.setGroup(6);
			Sprites.setAnimation(6);
			setPendingSelection(0, -1);
		}
		break;
		case 6:
		{
			Sprites.setGroup(7);
			Sprites.setAnimation(7);
			setPendingSelection(0, -1);
		}
		break;
		case 8:
		{
			resetMenu();
			// Puzzle stride: 20 per level for games 100 and 101, 12 for 110; 60 covers any other
			// value.
			MenuRenderer.stride = 60;
			MenuRenderer.offset = 0;
			switch(subState)
			{
			case 100:
			{
				selectedSlot = 0;
				MenuRenderer.stride = 20;
			}
			break;
			case 101:
			{
				selectedSlot = 1;
				MenuRenderer.stride = 20;
			}
			break;
			case 110:
			{
				selectedSlot = 2;
				MenuRenderer.stride = 12;
			}
			break;
			default:
				break;
			}
			MenuRenderer.variant = selectedSlot;
			MenuRenderer.cursor = 0;
			MenuRenderer.selection = 0;
			MenuRenderer.menuType = 0;
			// A slot that is not unlocked opens on the two-choice menu type 2.
			if(!slotUnlocked[selectedSlot])
			{
				MenuRenderer.menuType = 2;
			}
			resetMenu();
		}
		break;
		default:
			break;
		}
		// Commits the change and drops keys from the old state; keyPending true lets the next
		// press count.
		state = nextState;
		nextState = -1;
		lastKey = 0;
		keyCode = 0;
		keyPending = true;
		runGc();
	}

	// Checks whether the softkey set by pendingX was pressed
	public static boolean isLeftSoftkey()
	{
		// True for key -22 only while the pendingX label is shown.
		if(softkeyLeftX != -1 && keyCode == -22)
		{
			return true;
		}
		return false;
	}

	public static boolean isBackKey()
	{
		// Reports key -22 whether or not a label is shown.
		if(keyCode == -22)
		{
			return true;
		}
		return false;
	}

	// Checks whether the softkey set by pendingY was pressed
	public static boolean isRightSoftkey()
	{
		// True for key -21 only while the pendingY label is shown.
		if(softkeyRightX != -1 && keyCode == -21)
		{
			return true;
		}
		return false;
	}

	public static Image loadImage(String fileName)
	{
		try
		{
			// Returns null for a missing or unreadable image instead of throwing.
			return Image.createImage(fileName);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// Configures the two softkey labels for the current screen
	static void setPendingSelection(int x, int y)
	{
		// -1 hides a label; other values pick the frame drawn from softkey.png.
		pendingX = x;
		pendingY = y;
	}

	// Unloads the current language and loads a new language resource file
	public static void loadLanguage(String code)
	{
		// The old table is cleared first, so after a failed load langStrings is null and getString
		// returns ".?.".
		if(langStrings != null)
		{
			int count = langStrings.length;
			for(int i = 0; i < count; i++)
			{
				langStrings[i] = null;
			}
			langStrings = null;
		}
		try
		{
			// Language files are named "/LG_" plus the code, for example "/LG_EN".
			InputStream fin = ResourceLoader.openResource(new StringBuffer().append("/LG_").append(code).toString());
			DataInputStream inp = new DataInputStream(fin);
			// Reads a two-byte big-endian count: bytes 0x00 0x02 give 2 strings.
			int count = (inp.read() & 0xff) << 8 | inp.read() & 0xff;
			langStrings = new String[count];
			for(int i = 0; i < count; i++)
			{
				// Strings are read in index order, so the file order defines the text indices.
				langStrings[i] = readString(inp);
			}
			inp.close();
			// The code is stored and saved only after a complete read; on failure the previous
			// code stays.
			languageCode = code;
			SaveManager.saveSettings();
			return;
		}
		catch(Exception exc)
		{
			return;
		}
	}

	// Reads a length-prefixed string from the stream
	private static String readString(DataInputStream inp)
	{
		try
		{
			StringBuffer tmp = new StringBuffer(256);
			// Each string has its own two-byte big-endian length.
			int count = (inp.read() & 0xff) << 8 | inp.read() & 0xff;
			for(int iterator = 0; iterator < count; iterator++)
			{
				// Each byte becomes one char, so only single-byte characters can be represented.
				tmp.append((char)inp.read());
			}
			return new String(tmp);
		}
		catch(Exception error)
		{
			return new String("");
		}
	}

	// Returns the localised string for the given key
	public static String getString(int index)
	{
		try
		{
			// An out-of-range index or a missing table both end in the ".?." placeholder.
			return langStrings[index];
		}
		catch(Exception err)
		{
			return ".?.";
		}
	}

	// Loads the list of available languages
	private static void loadLangFile()
	{
		try
		{
			langVector = new Vector();
			InputStream fin = ResourceLoader.openResource("/lang.ini");
			StringBuffer tmp = new StringBuffer();
			int read;
			// Reading stops at end of stream or at a zero byte.
			while((read = fin.read()) > 0)
			{
				// CR and LF both end a line, and empty lines are dropped, so CRLF endings add no
				// blank entries.
				if(read == 13 || read == 10)
				{
					if(tmp.length() != 0)
					{
						langVector.addElement(tmp.toString());
						tmp.delete(0, tmp.length());
					}
					continue;
				}
				tmp.append((char)read);
			}
			fin.close();
			langCount = langVector.size();
			langLines = new String[langCount];
			for(int i = 0; i < langCount; i++)
			{
				langLines[i] = new String((String)langVector.elementAt(i));
			}
			return;
		}
		catch(Exception error)
		{
			// On failure one language is assumed, and langLines is left as it was.
			langCount = 1;
			return;
		}
	}

	// Parses a "#RRGGBB" colour string
	private static int parseHexColor(String input)
	{
		int red = 0;
		int green = 0;
		int blue = 0;
		try
		{
			// Each channel is built from two hex digits: "#FF8000" gives red 255, green 128 and
			// blue 0.
			red = (Integer.parseInt(input.substring(1, 2), 16) << 4) + Integer.parseInt(input.substring(2, 3), 16);
			green = (Integer.parseInt(input.substring(3, 4), 16) << 4) + Integer.parseInt(input.substring(4, 5), 16);
			blue = (Integer.parseInt(input.substring(5, 6), 16) << 4) + Integer.parseInt(input.substring(6, 7), 16);
		}
		catch(NumberFormatException err)
		{
			System.out.println(new StringBuffer().append("ERR : ").append(err.toString()).toString());
		}
		// Packs 0xRRGGBB, 16744448 for "#FF8000"; channels after a bad digit stay 0, and a string
		// shorter than 7 characters throws a StringIndexOutOfBoundsException.
		return (red << 16) + (green << 8) + blue;
	}

	public static boolean isSlotUnlocked()
	{
		// Reads the flag of the game chosen in selectedSlot.
		return slotUnlocked[selectedSlot];
	}

	public static void setSlotUnlocked(boolean flag)
	{
		slotUnlocked[selectedSlot] = flag;
	}

	// Fills the screen with a solid color
	public static void fillScreen(Graphics graphics, int color)
	{
		int w = GameBase.canvas.getWidth();
		int h = GameBase.canvas.getHeight();
		// The clip is reset to the full canvas first, so the fill is not limited by an earlier
		// clip.
		GfxUtil.setClip(graphics, 0, 0, w, h);
		GfxUtil.fillRectColor(graphics, 0, 0, w, h, color);
	}

	// Hides the message strip and resets its state
	public static void resetMenu()
	{
		msgShowing = false;
		msgState = 0;
		msgIndex = 0;
		// msgIndexLast -1 makes the next openMessage restart scrolling, even for the same text.
		msgIndexLast = -1;
		scrollPos = 0;
	}

	// Opens the message strip with the given text index
	public static void openMessage(int textIndex, int closeKey, int layoutStyle)
	{
		// Reopening the same text keeps the scroll position, which the sudoku screen relies on
		// when it calls this every frame after solving.
		if(textIndex != msgIndexLast)
		{
			scrollPos = 0;
			msgIndexLast = msgIndex = textIndex;
		}
		char[] chars = getString(msgIndex).toCharArray();
		// The measured width bounds the scroll cycle in render.
		scrollMax = textRenderer.measureWidth(chars);
		msgCode = closeKey;
		msgFlagA = msgFlagB = msgFlagC = false;
		// Only style 3 sets flags, namely A and B; the scrolling flag C is never set here.
		switch(layoutStyle)
		{
		case 3:
			msgFlagA = true;
			msgFlagB = true;
			break;
		}
		msgShowing = true;
		msgState = 1;
	}

	// Stores a best score: lowest time for game 0, highest score for the others
	public static void recordScore(int gameType, int score, int slot)
	{
		System.out.println(new StringBuffer().append("game :").append(gameType).append(" score :").append(score).append(" mode +").append(slot).toString());
		// Game 0 stores times, where lower is better; initGame seeds its entries with 86400 so
		// that any recorded time lower than that replaces them.
		if(gameType == 0)
		{
			int mode_aux=slot;
			int game_aux=score;
			int slot_aux=gameType;
			if(bestScores[slot_aux][mode_aux] > game_aux)
			{
				System.out.println(new StringBuffer().append("B_old_score :").append(bestScores[slot_aux][mode_aux]).append(" B_new_score :").append(game_aux).toString());
				bestScores[slot_aux][mode_aux] = game_aux;
			}
		}
		else
		{
			int mode_aux=slot;
			int game_aux=score;
			int slot_aux=gameType;
			// For the other games, a higher score replaces the stored one.
			if(bestScores[slot_aux][mode_aux] < game_aux)
			{
				bestScores[slot_aux][mode_aux] = game_aux;
			}
		}
		// Settings are saved after every call, even when nothing changed.
		SaveManager.saveSettings();
	}

	public static int getViewX()
	{
		try
		{
			// The getters return 0 instead of throwing when a viewport is missing.
			return viewports[viewIndex].x;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static int getViewY()
	{
		try
		{
			return viewports[viewIndex].y;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static int getViewWidth()
	{
		try
		{
			return viewports[viewIndex].width;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static int getViewHeight()
	{
		try
		{
			return viewports[viewIndex].height;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static int isLandscapeView()
	{
		try
		{
			// Compares the raw canvas size stored in viewport 0, not the viewport size.
			if(viewports[0].refWidth > viewports[0].refHeight)
			{
				return 1;
			}
			return 0;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static void pushView()
	{
		// viewIndex is the value saved; setView or a direct assignment then changes it.
		viewStack[viewStackTop++] = viewIndex;
	}

	public static void popView()
	{
		// Restores the viewIndex saved by the matching pushView.
		viewIndex = viewStack[--viewStackTop];
	}

	public static void setView(int idx)
	{
		viewIndex = idx;
	}

	public static int getViewWidthAt(int index)
	{
		try
		{
			// Reads a viewport by index regardless of viewIndex; out-of-range indices give 0.
			return viewports[index].width;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	public static int getViewHeightAt(int index)
	{
		try
		{
			return viewports[index].height;
		}
		catch(Exception exc)
		{
			return 0;
		}
	}

	// Loads settings, fonts, languages and application properties
	private void initGame()
	{
		try
		{
			// Defaults are set first and then overwritten by SaveManager.loadSettings, so missing
			// saved data leaves these values.
			storeFlag = false;
			languageCode = "EN";
			soundEnabled = false;
			vibrateEnabled = false;
			slotUnlocked[0] = true;
			slotUnlocked[1] = true;
			slotUnlocked[2] = true;

			slotLevel[0] = 0;
			slotLevel[1] = 0;
			slotLevel[2] = 0;
			for(int i = 0; i < 3; i++)
			{
				// Game 0 best scores start at 86400 and the other games at 0, to fit the
				// lowest-wins and highest-wins rules in recordScore.
				if(i == 0)
				{
					for(int j = 0; j < 3; j++)
					{
						bestScores[i][j] = 86400;
					}
				}
				else
				{
					for(int j = 0; j < 3; j++)
					{
						bestScores[i][j] = 0;
					}
				}
				slotState[i][0] = 0;
				slotState[i][1] = 0;
				slotState[i][2] = 0;
			}
			for(int k = 0; k < 60; k++)
			{
				placedFlags[0][k] = 0;
				placedFlags[1][k] = 0;
				placedFlags[2][k] = 0;
			}
			// Returns the flag that later routes the splash to state 6 instead of 5.
			storeFlag = SaveManager.loadSettings();
			transitioning = false;
			gcCounter = 0;

			GfxUtil.init();

			exitRequested = false;
			paused = false;
			// Sound is switched off again after loading, whatever the saved value was.
			soundEnabled = false;

			setPendingSelection(-1, -1);

			lastKey = 0;
			keyCode = 0;
			// Keys stay blocked until changeState re-arms them on the next transition.
			keyPending = false;
			textRenderer = new BitmapFont();
			try
			{
				InputStream fin = ResourceLoader.openResource("/font.bin");
				DataInputStream inp = new DataInputStream(fin);
				// The font file supplies the metrics and charset; images it does not provide are
				// loaded next.
				textRenderer.readFont(inp);
				inp.close();
				if(textRenderer.fontImage == null)
				{
					textRenderer.fontImage = ResourceLoader.loadImage(45, 4);
				}
				if(textRenderer.softkeyFontImage == null)
				{
					textRenderer.softkeyFontImage = loadImage("/fontsoftkey.png");
				}
				// The softkey font image holds ten glyphs side by side.
				textRenderer.softkeyGlyphWidth = GfxUtil.imageWidth(textRenderer.softkeyFontImage) / 10;
				textRenderer.softkeyGlyphHeight = GfxUtil.imageHeight(textRenderer.softkeyFontImage);
				// Caches charset positions of '[', the digits 1 to 9 and 'a'; indexOf gives -1
				// when a character is absent.
				textRenderer.bracketIndex = textRenderer.charset.indexOf("[");
				textRenderer.digitOneIndex = textRenderer.charset.indexOf("1");
				textRenderer.digitTwoIndex = textRenderer.charset.indexOf("2");
				textRenderer.digitThreeIndex = textRenderer.charset.indexOf("3");
				textRenderer.digitFourIndex = textRenderer.charset.indexOf("4");
				textRenderer.digitFiveIndex = textRenderer.charset.indexOf("5");
				textRenderer.digitSixIndex = textRenderer.charset.indexOf("6");
				textRenderer.digitSevenIndex = textRenderer.charset.indexOf("7");
				textRenderer.digitEightIndex = textRenderer.charset.indexOf("8");
				textRenderer.digitNineIndex = textRenderer.charset.indexOf("9");
				textRenderer.letterAIndex = textRenderer.charset.indexOf("a");
			}
			catch(Exception exc)
			{
			}
			wapLinkColor = 0;
			wapLinkPrevScreen = false;
			// Orientation 1 is the default that blocks landscape canvases; the property can switch
			// to 2.
			orientation = 1;
			String attr = null;
			try
			{
				System.gc();
				String prop;
				// The property is compared in lower case, so "PORT-LAND" matches too.
				if((prop = midlet.getAppProperty("INFUSIO-ORIENTATION-TYPE")) != null
						&& prop.toLowerCase().equals("port-land"))
				{
					orientation = 2;
				}
				// Absent property gives link mode 0, "no" gives mode 1, and any other value gives
				// mode 2.
				if((attr = midlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE")) != null)
				{
					if(attr.toLowerCase().equals("no"))
					{
						wapLinkMode = 1;
						wapLinkUrl = new String("");
					}
					else
					{
						wapLinkMode = 2;
						// In mode 2 the URL comes from the property whose name is stored in the
						// name property.
						String propb = midlet.getAppProperty("INFUSIO-WAPLINK-NAME");
						wapLinkUrl = new String(midlet.getAppProperty(propb));
					}
				}
				else
				{
					wapLinkMode = 0;
					wapLinkUrl = new String("");
				}
				String prevScreen;
				if((prevScreen = midlet.getAppProperty("INFUSIO-WAPLINK-PREVSCREEN")) != null)
				{
					if(prevScreen.toLowerCase().equals("yes"))
					{
						wapLinkPrevScreen = true;
					}
				}
				else
				{
					wapLinkPrevScreen = false;
				}
				String color;
				if((color = midlet.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR")) != null)
				{
					// The colour property uses the "#RRGGBB" form read by parseHexColor.
					wapLinkColor = parseHexColor(color);
				}
			}
			catch(Exception exc)
			{
				// Any failure while reading the properties disables the link and sets "?" as its
				// URL.
				wapLinkMode = 0;
				wapLinkUrl = new String("?");
			}

			System.out.println("*************************************");
			System.out.println(new StringBuffer().append("VENDOR-WAPLINK-ACTIVATE:\t").append(attr).toString());
			System.out.println(new StringBuffer().append("WapLinkUrl:\t\t\t\t\t").append(wapLinkUrl).toString());
			System.out.println(new StringBuffer().append("WapLinkColor:\t\t\t\t").append(wapLinkColor).toString());
			System.out.println(new StringBuffer().append("WapLinkScreen:\t\t\t\t").append(wapLinkPrevScreen).toString());
			System.out.println("*************************************");
			// Sprites is enabled for link modes 1 and 2.
			Sprites.setEnabled(wapLinkMode > 0);

			loadLangFile();
			// Loads the language that loadSettings may have replaced, defaulting to "EN".
			loadLanguage(languageCode);
			softkeyImage = loadImage("/softkey.png");
			// softkey.png holds five labels side by side, which pendingX and pendingY choose from.
			softkeyWidth = GfxUtil.imageWidth(softkeyImage) / 5;
			softkeyHeight = GfxUtil.imageHeight(softkeyImage);
			Sprites.setGroup(6);			
			timer = 0;
			// The dialog box is configured once here and reused by the sudoku result screen.
			dialogBox = new BorderPanel();
			dialogBox.frames = new Image[10];
			dialogBox.colorLight = 4210752;
			dialogBox.colorBorder = 10526880;
			dialogBox.colorDark = 9474192;
			dialogBox.frames[9] = ResourceLoader.loadImage(43, 4);
			dialogBox.state = 1;
			// The thumb size follows the font height.
			dialogBox.thumbSize = textRenderer.height;
			dialogBox.visible = false;
			SoundManager.init();
			return;
		}
		catch(Exception exc)
		{
			return;
		}
	}
}
