/*
 * Drives the whole app from one canvas, using a small state machine that paint() advances once per
 * tick. Each frame, enterState() first applies any pending nextState, then the current state's
 * logic picks a next state, then the state is drawn only if it stays put, and last enterState2()
 * tears down the old state before the soft keys and message line are drawn. Key and pointer
 * callbacks only record input into static fields such as gameKey, touchX and pressX; paint reads
 * them and clears gameKey at the end of the frame, so each key acts for one frame. Two viewports
 * hold the layout: index 0 covers the full canvas and index 1 is a 240x320 area centred in it, and
 * a small stack lets drawing code switch between them for a while. Progress and options live in
 * static arrays filled from SettingsStore.load() and passed to SettingsStore.save() after changes.
 */
package com.EvleRex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends GameHost  {

	/**
	 * Set to gameIndex while the board game (gameIndex 0) is playing and to -1 on every state
	 * change; onKeyPress remaps digit keys only while it is not 0, so the board game receives raw
	 * digits for entering values.
	 */
	public static int  panelId;
	/**
	 * Current screen. The code handles 0 and 1 (logo), 2 (a game), 3 (menu), 4 (splash), 5 and 6
	 * (start-up menus) and 8 (level select).
	 */
	public static int  state;
	/**
	 * Pending screen change, where -1 means none. paint writes the chosen next state here so that
	 * enterState2 tears down the old state this frame, and enterState sets up the new one at the
	 * start of the next frame.
	 */
	public static int  nextState;
	/**
	 * Screen that was left when a game was paused into the menu; menu selection 133 resumes only
	 * when this is 2.
	 */
	private static int  previousState;
	private boolean logoDrawn;
	private static int  screenWidth;
	private static int  screenHeight;
	private static int  refWidth;
	private static int  refHeight;
	private static int  bootStep;
	public static int  rawKey;
	public static int  gameKey;
	/**
	 * Lets only the first key press in a frame set gameKey; it is re-armed by update() and by
	 * enterState.
	 */
	private static boolean keyReady;
	/**
	 * Frames since the current screen was entered; state 1 leaves after 56 of them.
	 */
	private static int  stateTicks = 0;
	/**
	 * Advances by one every painted frame; its low bits time the cursor blink and sprite
	 * animations.
	 */
	public static int  animFrame;
	/**
	 * Frames left before tickMemory checks the heap again.
	 */
	private int  gcCountdown;
	private static Image splashImage = null;
	private static Image logoImage = null;
	private Image warningImage = null;
	/**
	 * True while the orientation rule forbids the current landscape shape; paint then shows only
	 * the warning image and onKeyPress drops all input.
	 */
	private static boolean landscapeBlocked = false;
	public static BitmapFont font;
	/**
	 * Index 0 spans the whole canvas and index 1 is the centred 240x320 play area, both sized in
	 * updateLayout.
	 */
	public static Viewport[] viewports = new Viewport[2];
	private static int  viewportIndex;
	/**
	 * Set when the canvas width changes so that games and the font re-run their layout; paint
	 * clears it at the end of the frame.
	 */
	private static boolean layoutChanged;
	private static Image softKeyImage;
	private static int  softKeyWidth;
	private static int  softKeyHeight;
	/**
	 * Soft key frame numbers, with -1 meaning hidden: slotA is drawn at the bottom right, slotB at
	 * the bottom left.
	 */
	private static int  slotA;
	private static int  slotB;
	/**
	 * Copies of slotA and slotB taken on pause, restored when the game resumes from the menu.
	 */
	private static int  savedSlotA;
	private static int  savedSlotB;
	public static int  wapLinkMode;
	public static String  wapLinkUrl;
	public static int  wapLinkColor;
	public static boolean wapLinkPrevScreen;
	/**
	 * 1 forbids landscape use; initGame sets 2 when the app property allows both orientations.
	 */
	private static int  orientation;
	private static boolean saveLoaded;
	private static boolean pauseRequested;
	public static boolean transitioning;
	private static EvleRex app;
	static boolean menuActive;
	/**
	 * Centre and hit radius of each drawn soft key, rebuilt by drawSlots every frame and left at
	 * -1 while that key is hidden.
	 */
	private static int  slotAX;
	private static int  slotAY;
	private static int  slotARadius;
	private static int  slotBX;
	private static int  slotBY;
	private static int  slotBRadius;
	/**
	 * Cleared as soon as one tap is consumed by a hit test, so a single press triggers only one
	 * on-screen control; start() sets it again.
	 */
	static boolean touchReady;
	static boolean pointerIdle;
	static boolean pointerHeld;
	static boolean pointerActive;
	/**
	 * Source x of each soft key frame within the soft key strip, or -1 when the key was not drawn
	 * this frame; the activation checks test this.
	 */
	private static int  slotAFrame = -1;
	private static int  slotBFrame = -1;
	public static FramedPanel dialog;
	private SudokuBoard sudoku;
	private PanelB  panelB;
	private PanelC  panelC;
	public static int  gameId;
	private static int  offsetX;
	private static int  offsetY;
	private static boolean resumeMusic;
	private static int  slotAOffset;
	private static int  slotBOffset;
	public static String  language;
	public static int  gameIndex;
	public static boolean soundOption;
	public static boolean vibraOption;
	/**
	 * Per game. When false, level select opens with a two-choice prompt and the board game calls
	 * loadState() while loading; finishing a game sets it back to true.
	 */
	public static boolean  modeUnlocked[] = new boolean[3];
	/**
	 * Difficulty row (0 to 2) chosen per game on the level select screen.
	 */
	public static int  selectedDifficulty[] = new int[3];
	/**
	 * Best result per [game][difficulty]: game 0 keeps the lowest time, starting from 86400, and
	 * the others keep the highest score, starting from 0.
	 */
	public static int  bestScores[][] = new int[3][3];
	/**
	 * Level to offer next per [game][difficulty]; the board game advances it modulo 20 when a
	 * puzzle is solved.
	 */
	public static int  nextLevel[][] = new int[3][3];
	/**
	 * Completion flags per game, indexed difficulty * levelsPerDifficulty + level; 60 entries hold
	 * three rows of 20.
	 */
	public static int  levelsCompleted[][] = new int[3][60];
	/**
	 * Last pointer position; resetPointer parks it at 2048 so no hit test matches until a new
	 * press.
	 */
	public static int  touchX = 0;
	public static int  touchY = 0;
	public static int  dragDeltaY = 0;
	private static boolean tapToggle = false;
	/**
	 * Timestamps for pairing presses: a second press within 500 ms of the first leaves their
	 * interval in tapNow.
	 */
	private static long tapStart = 0;
	private static long tapEnd = 0;
	private static long tapNow = 0;
	private static long tapLast = 0;
	public static int  dragTotalX = 0;
	public static int  dragTotalY = 0;
	public static int  pressX = 0;
	public static int  pressY = 0;
	private static int  dragAnchorX = 0;
	private static int  dragAnchorY = 0;
	private static int  dragDistY = 0;
	private static int  dragDistX = 0;
	private int  splashX;
	private long totalMemory = 0;
	private long freeMemory = 0;
	public static String  strings[];
	private static Vector langLines;
	private static int  langCount;
	public static String  languages[];
	private static boolean messageVisible;
	private static boolean messageAligned;
	private static boolean messageDynamic;
	private static boolean messageScrolling;
	private static int  messageId;
	private static int  lastMessageId;
	private static int  messageCommand;
	public static int  messageState;
	private static int  scrollOffset;
	private static int  messageWidth;
	/**
	 * Holds up to 16 saved viewport indices; every pushViewport must be matched by a popViewport
	 * in the same frame.
	 */
	private static int[] viewportStack;
	private static int  viewportStackTop;

	static {
		String[] blankLabels = { "", "", "", "", "", "" };
		strings = null;
		viewportStack = new int[16];
		viewportStackTop = 0;
	}

	/**
	 * Only the logo state is prepared here: with nextState 0 and transitioning false, enterState
	 * loads the logo image and makes state 0 current, while initGame runs later, when the logo
	 * state is left.
	 */
	public GameCanvas2(EvleRex midlet) {
		super(midlet);

		app = midlet;
		logoDrawn = false;
		ResourceLoader.setBank(0);
		canvas.setFullScreenMode(true);
		bootStep = 0;
		warningImage = loadImage("/warning_landscape.png");
		transitioning = false;
		nextState = 0;

		enterState();
		layoutChanged = false;

		viewportIndex = 0;
		// Both viewports must exist before updateLayout, because setBounds on a missing viewport
		// throws and updateLayout swallows the exception, leaving the offsets set but no bounds
		// applied.
		viewports[0] = new Viewport( this );
		viewports[1] = new Viewport( this );

		viewportStackTop = 0;

		updateLayout();

		pointerIdle =  true;
		touchReady =  true;

		panelId = -1;
	}

	public final void onShow() {

		// Re-reads the canvas size and restarts the frame ticker; stateTicks is reset, so a screen
		// that waits on it starts counting again.
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		refWidth = screenWidth;
		refHeight = screenHeight;

		updateLayout();
		panelId = -1;

		transitioning = false;
		stateTicks = 0;

		canvas.startTicker(  70, 1 );

	}

	/**
	 * Stops the ticker and flags a pause, which paint turns into a switch to the in-game menu the
	 * next time it runs in state 2.
	 */
	public static void pauseGame() {

		canvas.stopTicker();
		pauseRequested = true;
	}

	public static void refreshScreen() {
		canvas.stopTicker();
	}

	public final void init() {
		layoutChanged = true;
		updateLayout();
	}

	/**
	 * Reset layout for display size change.
	 */
	private synchronized void updateLayout() {
		try {
			// Compares against the width seen last time so that a rotation or resize triggers a
			// full relayout in the same frame.
			if ( refWidth != canvas.getWidth() && !layoutChanged )
				layoutChanged = true;

			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();

			refWidth = screenWidth;
			refHeight = screenHeight;

			// With the landscape rule active, a wider-than-tall canvas blocks play and stops
			// audio; turning back to portrait unblocks it.
			if ( orientation ==  1 ) {
				if ( refWidth > refHeight ) {
					landscapeBlocked = true;
					AudioManager.stop();
				}

				else {
					landscapeBlocked = false;
				}
			}

			if ( isLandscapeView() == 1 ) {
				screenWidth = screenWidth;
			}

			// Centres the 240x320 area. For example, a 360x640 canvas gives offsetX 60 and offsetY
			// 160, while a canvas smaller than 240x320 gives negative offsets.
			offsetX = ( screenWidth - 240 ) / 2;
			offsetY = ( screenHeight - 320 ) / 2;

			viewports[0].setBounds( 0, 0, screenWidth, screenHeight, refWidth, refHeight );
			viewports[1].setBounds( offsetX, offsetY, 240, 320, refWidth, refHeight );

		} catch ( Exception e ) { }

	}

	public static String getAppTitleVersion() {
		// Builds "name\nVversion" from the application descriptor, falling back to "00.00.00" if
		// reading it throws.
		try {
			String title = app.getAppProperty( "MIDlet-Name" );
		   	String version = app.getAppProperty( "MIDlet-Version" );
		   	return ( title + "\n" + "V" + version );
	   	} catch ( Exception err ) {
	   		return "00.00.00";
	   	}
	}

	public static boolean openUrl( String url ) {
		// The app quits whether or not the platform request succeeds, and the method always
		// returns true.
		try {
			app.platformRequest( url );
			app.quit();

		} catch ( Exception e ) {
			app.quit();
		}

		return true;

	}

	/**
	 * Stores the key for the current frame. Unless the board game is active, the number keys 2, 4,
	 * 5, 6 and 8 are turned into the negative direction and fire codes that the screen logic
	 * tests.
	 */
	public final void onKeyPress( int code ) {
		rawKey = code;

		// After the first press, later presses in the same frame change only rawKey and leave
		// gameKey as it is.
		if ( keyReady ) {
			gameKey = code;
			keyReady = false;
			if ( panelId != 0 ) {
				// number keys act as direction / fire keys
				switch ( code ) {
				// In the board game, -1 and -2 move the cursor up and down a row, -3 and -4 move
				// it left and right, and -5 acts as fire.
				case 50 :
					gameKey = -1;
					break;
				case 52 :
					gameKey = -3;
					break;
				case 53 :
					gameKey = -5;
					break;
				case 54 :
					gameKey = -4;
					break;
				case 56 :
					gameKey = -2;
					break;
				}

				// rawKey gets the same remapping, so both fields agree for these keys.
				switch ( code ) {
				case 50 :
					rawKey = -1;
					break;
				case 52 :
					rawKey = -3;
					break;
				case 53 :
					rawKey = -5;
					break;
				case 54 :
					rawKey = -4;
					break;
				case 56 :
					rawKey = -2;
					break;
				}
			}
		}

		// While the landscape warning is showing, the key is discarded.
		if ( orientation ==  1 && landscapeBlocked ) {
			gameKey = 0;
			rawKey = 0;
		}
	}

	public final void update() {
		// Re-arms key capture so the next press is taken as the new gameKey.
		rawKey = 0;
		keyReady = true;
	}

	/**
	 * The press point is saved both as the swipe anchor and in pressX/pressY; on-screen buttons
	 * fire only when both the press and the current point fall inside them.
	 */
	public final void onPointerPressed( int x, int y ) {
		pointerActive = true;
		pointerHeld = true;
		touchX = x;
		touchY = y;
		dragAnchorX = x;
		dragAnchorY = y;
		pressX = x;
		pressY = y;

		System.currentTimeMillis();
		tapNow = System.currentTimeMillis();
		// Pairs presses by time. Example: with tapLast at 0, a press at 1000 ms sets tapStart and
		// tapLast to 1000; a press at 1300 ms is within 500 ms, so it sets tapEnd to 1300 and
		// tapNow to 300.
		if ( DrawUtil.abs( ( int )( tapLast - tapNow ) ) > 500 ) {
			tapToggle =  true;
			tapLast = tapNow;
		}

		if ( tapToggle ) {
			tapStart = tapNow;
			tapToggle =  false;
			return;
		}

		tapEnd = tapNow;
		tapToggle =  true;
		tapNow = DrawUtil.abs( ( int )( tapEnd - tapStart ) );
	}

	public static void resetPointer() {
		// Resets drag totals and parks the touch point off screen, so stale coordinates cannot hit
		// a button on the next frame.
		pointerActive = false;
		pointerIdle = true;
		touchX = 2048;
		touchY = 2048;
		dragDeltaY = 0;
		dragTotalY = 0;
		dragTotalX = 0;
	}

	public final void start() {
		touchReady = true;
		pointerHeld = false;
		pointerActive = false;
		resetPointer();
	}

	/**
	 * Turns the release into at most one direction key. The anchor minus the release point is
	 * divided by 24, so movements shorter than 24 pixels produce no key.
	 */
	public final void onPointerReleased( int x, int y ) {
		dragDeltaY = touchY - y;
		touchX = x;
		touchY = y;

		dragDistX = dragAnchorX - x;
		dragDistY = dragAnchorY - y;

		// Totals are measured from the press point, while dragDist is measured from the anchor,
		// which moves after each recognised swipe.
		dragTotalX = x - pressX;
		dragTotalY = y - pressY;

		int DRAG_SPEED = 24;

		int dx = dragDistX;
		int dy = dragDistY;

		int absDx = DrawUtil.abs( dx );
		int absDy = DrawUtil.abs( dy );

		int signX = (dx > 0) ? 1 : -1;
		int signY = (dy > 0) ? 1 : -1;

		// every DRAG_SPEED pixels of movement count as one direction key
		int speedX = absDx / DRAG_SPEED;
		int speedY = absDy / DRAG_SPEED;

		//---- Horizontal SWIPES ----//
		if (speedX > 0 && signX == -1) {
			gameKey = -4;
			dragAnchorX = x;
		} else if (speedX > 0 && signX == 1) {
			gameKey = -3;
			dragAnchorX = x;
		}

		//---- Vertical SWIPES ----//
		if (speedY > 0 && signY == -1) {
			gameKey = -2;
			dragAnchorY = y;
			return;
		}

		if (speedY > 0 && signY == 1) {
			gameKey = -1;
			dragAnchorY = y;
		}
	}

	public final void stop() {
		// When leaving while the main menu is up, music is marked to restart through
		// flushPendingSave on the next frame.
		if ( state == 3 && menuActive ) {
			resumeMusic = true;
			slotAOffset = 0;
			slotBOffset = 0;
		}
	}

	public final void destroy() {
		// Stops audio and flags a pause, so a running game drops into the menu on the next paint.
		AudioManager.stop();
		if ( state == 3 && menuActive ) {
			resumeMusic = true;
			slotAOffset = 0;
			slotBOffset = 0;
		}

		pauseRequested = true;
	}

	/**
	 * Runs one whole frame. Any exception is printed and the frame is abandoned, which leaves
	 * later per-frame steps such as clearing gameKey undone for that frame.
	 */
	public final void paint( Graphics g ) {

       	try {

       		// updateLayout may set layoutChanged; the sizes are then read again so the clip
       		// matches the current canvas.
       		updateLayout();

			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			refWidth = screenWidth;
			refHeight = screenHeight;

			DrawUtil.setClipRect( g, 0, 0, screenWidth, screenHeight );

		// Under the landscape rule, a wide canvas draws only the warning over the full viewport
		// and returns, so no state logic runs and no counters advance until the device turns back.
		if ( orientation ==  1 ) {
			if ( refWidth > refHeight )
				landscapeBlocked = true;
			else
				landscapeBlocked = false;

			if ( landscapeBlocked ) {

			 	pushViewport();
				setViewport( 0 );

				drawBackground( g, 0 );

				DrawUtil.drawImageCentered( g, warningImage );

				layoutChanged = false;
				popViewport();

				return;
			}
		} else {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			refWidth = screenWidth;
			refHeight = screenHeight;
			DrawUtil.setClipRect( g, 0, 0, screenWidth, screenHeight );
		}


		// Applies a transition chosen on the previous frame before this frame's logic reads state.
		enterState();

		// Stays -1 when the current state keeps running; drawing happens only in that case.
		int next = -1;
		switch ( state ) {
		case 0 :
			if ( logoDrawn ) next = 1;
		   break;

		case 1 :
			// The logo holds for 56 frames, then goes to state 6 if saved settings were loaded and
			// to state 5 otherwise.
			if ( stateTicks >= 56 )
				if ( saveLoaded ) next = 6;
				else next = 5;
			break;

		case 2 :
			switch ( gameId ) {
			case 100:
				// A sub-game state of 3 means finished. The code stops audio, sets the mode flag
				// so no resume prompt appears, reloads menu resources and goes to level select;
				// because next is not -1, the game is not drawn this frame and enterState2
				// releases it.
				if ( sudoku.state != 1 && sudoku.state == 3 ) {
					AudioManager.stop();
					setModeUnlocked( true );
					transitioning = false;
					nextState = 8;
					state = 2;
					MenuScreen.audioEnabled = true;
					MenuScreen.loadResources( 1 );
					MenuScreen.enterMenu( 1 );
					MenuScreen.popHistory();
					next = 8;
				}
				break;

			case 101:
				if ( panelB.state != 1 && panelB.state == 3 ) {
					AudioManager.stop();
					setModeUnlocked( true );
					transitioning = false;
					nextState = 8;
					state = 2;
					MenuScreen.audioEnabled = true;
					MenuScreen.loadResources( 1 );
					MenuScreen.enterMenu( 1 );
					MenuScreen.popHistory();
					next = 8;
				}
				break;

			case 110:
				if ( panelC.state != 1 && panelC.state == 3 ) {
					AudioManager.stop();
					setModeUnlocked( true );
					transitioning = false;
					nextState = 8;
					state = 2;
					MenuScreen.audioEnabled = true;
					MenuScreen.loadResources( 1 );
					MenuScreen.enterMenu( 1 );
					MenuScreen.popHistory();
					next = 8;
					break;
				}

				// While active, the board waits for the message to be acknowledged before taking
				// input again.
				if ( panelC.active ) {
					if ( messageState ==  2 ) panelC.active  = false;
				} else if ( panelC.state == 2 ) {
					if ( isBackPressed() ) panelC.selectedIndex =  -1;
					if ( touchReady && pointerActive ) {
						// A tap whose press and release both fall within 18 pixels of the first
						// dot clears the selection; the same test on the second dot acts as fire.
						if ( DrawUtil.approxLength( panelC.dotX  - touchX, panelC.dotY  - touchY ) <= 18 && DrawUtil.approxLength( panelC.dotX  - pressX, panelC.dotY  - pressY ) <= 18 )
							panelC.selectedIndex =  -1;

						if ( DrawUtil.approxLength( panelC.dotX2  - touchX, panelC.dotY2  - touchY ) <= 18 && DrawUtil.approxLength( panelC.dotX2  - pressX, panelC.dotY2  - pressY ) <= 18 ) {
							gameKey = -5;
							touchReady = false;
						}
					}

					switch ( gameKey ) {
						case -5 :
							// First fire selects the card under the cursor. A second fire on
							// another card with the same value in column 5 removes both cards; in
							// every case the selection is cleared afterwards.
							if ( panelC.selectedIndex ==  -1 ) {
								panelC.selectedIndex  = panelC.sourceIndex;
								panelC.moveStep = 0;
								break;
							}
							if ( panelC.selectedIndex != panelC.sourceIndex ) {
								int source = panelC.sourceIndex;
								int selected = panelC.selectedIndex;
								if ( panelC.cells[source][5] == panelC.cells[selected][5] ) {
									int foundCardX  = panelC.cells[source][3];
									int foundCardY = panelC.cells[source][4];

									// Example: with 10 cards and a match at indices 2 and 7, both
									// are marked -1 and the 8 survivors are packed in order into
									// rows 0 to 7. Only columns 0 to 5 are copied back, and column
									// 6 is read after recount().
									int[][] newCardDeck  = new int[panelC.cardCount-2][7];
									panelC.cells[selected][5] = -1;
									panelC.cells[source][5] = -1;

									// remove the matched pair from the deck
									int c = 0;
									for( int i = 0; i < panelC.cardCount; i += 1 )
										if ( panelC.cells[i][5] != -1 ) {
											newCardDeck[c][0] = panelC.cells[i][0];
											newCardDeck[c][1] = panelC.cells[i][1];
											newCardDeck[c][2] = panelC.cells[i][2];
											newCardDeck[c][3] = panelC.cells[i][3];
											newCardDeck[c][4] = panelC.cells[i][4];
											newCardDeck[c][5] = panelC.cells[i][5];
											c += 1;
										}

									panelC.cardCount -= 2;

									for( int i = 0; i < panelC.cardCount; i += 1 ) {
										panelC.cells[i][0] = newCardDeck[i][0];
										panelC.cells[i][1] = newCardDeck[i][1];
										panelC.cells[i][2] = newCardDeck[i][2];
										panelC.cells[i][3] = newCardDeck[i][3];
										panelC.cells[i][4] = newCardDeck[i][4];
										panelC.cells[i][5] = newCardDeck[i][5];
									}

									panelC.recount();

									int deckSize = panelC.cardCount;

									// move the cursor to the nearest selectable card
									panelC.nearestIndex = -1;
									// Moves the cursor to the card flagged 1 in column 6 that lies
									// nearest to where the removed source card sat; if none is
									// flagged, the cursor stays where it was.
									for( int i = 0; i < deckSize; i++ ) {
										if ( panelC.cells[i][6] ==  1 ) {
											if ( panelC.nearestIndex ==  -1 )
												panelC.nearestIndex  = i;
											else if ( DrawUtil.approxDistance( foundCardX  - panelC.cells[panelC.nearestIndex][3], foundCardY - panelC.cells[panelC.nearestIndex][4] ) > DrawUtil.approxDistance( foundCardX  - panelC.cells[i][3], foundCardY - panelC.cells[i][4] ) )
												panelC.nearestIndex  = i;
										}
									}

									if ( panelC.nearestIndex != -1 ) {
										panelC.sourceIndex = panelC.nearestIndex;
										panelC.refreshTarget();
									}
								}
							}

							panelC.selectedIndex  = -1;
							break;
					}

					panelC.refresh();
				}
				break;
			}
			break;

		case 3 :
			// MenuScreen.update returns -1 while nothing has been chosen; otherwise its value
			// picks the action.
			int selection = MenuScreen.update();
			if ( selection == -1 ) break;
			pauseRequested = false;
			switch ( selection ) {
				case 100 : 	gameId = 100;
							gameIndex = 0;
							next = 8;
							break;

				case 101 :	gameId = 101;
							gameIndex = 1;
							next = 8;
							break;

				case 110 :	gameId = 110;
							gameIndex = 2;
							next = 8;
							break;

				case 131 :	app.quit(); break;

				// Resume: state is set to 2 directly and transitioning stays true, so neither
				// enterState nor enterState2 rebuilds or releases the paused game. The existing
				// game object is only re-laid out for the current viewport sizes, in case the
				// screen turned while the menu was up.
				case 133 :	transitioning = true;
							if ( previousState ==  2 ) {
								nextState = 2;
								state = 2;
								slotA = savedSlotA;
								slotB = savedSlotB;

								switch ( gameIndex ) {
									case 0 :
										if ( sudoku != null ) {
											sudoku.screenWidth = getViewportWidthAt( 1 );
											sudoku.screenHeight = getViewportHeightAt( 1 );
											sudoku.landscape = isLandscapeView();
											sudoku.gameWidth = getViewportWidthAt( 0 );
											sudoku.gameHeight = getViewportHeightAt( 0 );
											sudoku.layoutScreen();
											BitmapFont.resetLayout();
										}
									break;

									case 1 :
										if ( panelB != null ) {
											panelB.screenWidth = getViewportWidthAt( 1 );
											panelB.screenHeight = getViewportHeightAt( 1 );
											panelB.gameHeight = getViewportHeightAt( 0 );
											panelB.layout();
											BitmapFont.resetLayout();
											panelB.ready = true;
										}
									break;

									case 2 :
										if ( panelC != null ) {
											panelC.screenWidth = getViewportWidthAt( 1 );
											panelC.screenHeight = getViewportHeightAt( 1 );
											panelC.gameWidth = getViewportWidthAt( 0 );
											panelC.gameHeight = getViewportHeightAt( 0 );
											panelC.layout();
											BitmapFont.resetLayout();
										}
									break;
								}

								next = 2;
							}
							break;

				// Leaving the paused game: state is forced to 2 so that enterState2 at the end of
				// this frame releases the game object before the menu becomes current.
				case 134 :	transitioning = false;
							nextState = 3;
							state = 2;

							MenuScreen.audioEnabled = true;

							MenuScreen.loadResources( 1 );
							MenuScreen.enterMenu( 1 );
							MenuScreen.popHistory();
							next = 3;
							break;

				// Same release of the paused game as 134, but without reloading menu screen 1.
				case 136 :	transitioning = false;
							nextState = 3;
							state = 2;
							next = 3;
							break;
			}
			break;

		case 4 :
			// The splash ends when its message is acknowledged or fire is pressed.
			if ( messageState ==  2 )
				next = 3;
			else if ( gameKey == -5 )
				next = 3;
			break;

		case 5 :
			// Any selection on screen 5 leads to screen 6, and any selection there leads to the
			// splash.
			if ( MenuScreen.update() != -1 ) next = 6;
			break;

		case 6 :
			if ( MenuScreen.update() != -1 ) next = 4;
			break;

		case 8 :
			// Slot B leaves level select for the main menu; slot A counts as fire.
			if ( isSlotBActivated() ) {
				MenuScreen.audioEnabled = true;
				MenuScreen.loadResources( 1 );
				MenuScreen.enterMenu( 1 );
				next = 3;
				break;
			}

			if ( isSlotAActivated() ) {
				gameKey = -5;
			}

			// screenMode 2 is the two-choice prompt: choice 0 clears the mode flag and starts the
			// game, so the board game loads its saved state; choice 1 sets the flag and moves on
			// to difficulty selection.
			if ( MenuRenderer.screenMode == 2 ) {

				switch ( gameKey ) {

					case -5:
						if ( MenuRenderer.sideChoice == 0 ) {
							modeUnlocked[gameIndex] = false;
							next = 2;
						} else {
							modeUnlocked[gameIndex] = true;
							MenuRenderer.sideChoice = 0;
							MenuRenderer.screenMode = 0;
						}
						break;

					case -2:
						if ( MenuRenderer.sideChoice <= 0 )
							MenuRenderer.sideChoice += 1;
						break;

					case -1:
						if ( MenuRenderer.sideChoice > 0 )
							MenuRenderer.sideChoice -= 1;
						break;
				}

			} else if ( MenuRenderer.screenMode == 0 ) {

				switch ( gameKey ) {

					case -5:

						// Game index 1 starts as soon as a difficulty is chosen; the other games
						// go on to a level picker.
						if ( gameIndex == 1 ) {

							switch( MenuRenderer.sideChoice ) {
								case 0 : MenuRenderer.rowOffset = 0; break;
								case 1 : MenuRenderer.rowOffset = 1; break;
								case 2 : MenuRenderer.rowOffset = 2; break;
							}

							selectedDifficulty[gameIndex] = MenuRenderer.rowOffset;
							next = 2;

						} else {

							switch( MenuRenderer.sideChoice ) {
								case 0 : MenuRenderer.rowOffset = 0; break;
								case 1 : MenuRenderer.rowOffset = 1; break;
								case 2 : MenuRenderer.rowOffset = 2; break;
							}

							selectedDifficulty[gameIndex] = MenuRenderer.rowOffset;
							MenuRenderer.selectedLevel = nextLevel[MenuRenderer.menuIndex][MenuRenderer.rowOffset];

							int mode = MenuRenderer.menuIndex;
							int difficulty = MenuRenderer.rowOffset;
							int currentLevel = MenuRenderer.selectedLevel;

							int packSize = MenuRenderer.columns != 0 ? MenuRenderer.columns : 1;

							// pick the first unfinished level, starting at the saved one
							int result = currentLevel % packSize;

							for (int i = 0; i < MenuRenderer.columns; i++) {
								int offset = ( i + currentLevel ) % (MenuRenderer.columns != 0 ? MenuRenderer.columns : 1);

								if ( levelsCompleted[mode][difficulty * MenuRenderer.columns + offset] == 0) {
									result = offset;
									break;
								}
							}

							MenuRenderer.selectedLevel = result;

							MenuRenderer.sideChoice = 0;
							MenuRenderer.screenMode = 1;

						}

						break;

					case -2:
						if ( MenuRenderer.sideChoice < 2 )
							MenuRenderer.sideChoice += 1;
						break;

					case -1:
						if ( MenuRenderer.sideChoice > 0 )
							MenuRenderer.sideChoice -= 1;
						break;
				}

			}

			else {
				// screenMode 1 is the level picker: -4 and -3 step through the levels and wrap at
				// both ends, and fire starts the game.
				switch ( gameKey )
				{
					case -5:
						next = 2;
						break;

					case -4:
						MenuRenderer.selectedLevel++;
						if ( MenuRenderer.selectedLevel >= MenuRenderer.columns ) MenuRenderer.selectedLevel = 0;
						break;

					case -3:
						MenuRenderer.selectedLevel--;
						if ( MenuRenderer.selectedLevel < 0 ) MenuRenderer.selectedLevel = MenuRenderer.columns-1;
						break;
				}
			}

			break;
        }

		// Publishes the chosen transition so that enterState2 this frame and enterState next frame
		// act on it.
		nextState = next;

		if ( nextState == -1 ) {
        switch ( state ) {

        case 0 :
		   setViewport( 1 );
		   pushViewport();
		   setViewport( 0 );

		   drawBackground( g, 5833049 );

		   {
			   // Halving the leftover space centres the logo on the full canvas.
			   int p = ( canvas.getWidth() - DrawUtil.getImageWidth( logoImage ) ) >> 1;
			   int ra_4 = ( canvas.getHeight() - DrawUtil.getImageHeight( logoImage ) ) >> 1;

			   DrawUtil.drawImageAt( g, logoImage, p, ra_4 );
		   }

		   popViewport();
		   // Lets state 0's logic move to state 1 on the next frame, once the logo has been drawn
		   // at least once.
		   logoDrawn = true;
		   break;

        case 1:
        	setViewport( 0 );
		   	pushViewport();
			setViewport( 0 );

			drawBackground( g, 5833049 );

			{
				int p = ( canvas.getWidth() - DrawUtil.getImageWidth( logoImage ) ) >> 1;
				int ra_4 = ( canvas.getHeight() - DrawUtil.getImageHeight( logoImage ) ) >> 1;

				DrawUtil.drawImageAt( g, logoImage, p, ra_4 );
			}

			popViewport();
		   break;

		case 2 :
			setViewport( 1 );
			// After a resize, the running game is re-laid out from the current viewport, which is
			// index 1 here.
			if ( layoutChanged ) {
				switch ( gameIndex ) {
						case 0:
							if ( sudoku != null ) {
								sudoku.screenWidth = getViewportWidth();
								sudoku.screenHeight = getViewportHeight();
								sudoku.landscape = isLandscapeView();
								sudoku.gameWidth = getViewportWidthAt( 0 );
								sudoku.gameHeight = getViewportHeightAt( 0 );
								sudoku.layoutScreen();
								BitmapFont.resetLayout();
							}
							break;

						case 1:
							if ( panelB != null ) {
								panelB.screenWidth = getViewportWidth();
								panelB.screenHeight = getViewportHeight();
								isLandscapeView();
								panelB.gameHeight = getViewportHeightAt( 0 );
								panelB.layout();
								BitmapFont.resetLayout();
								panelB.ready = true;
							}
							break;

						case 2:
							if ( panelC != null ) {
								panelC.screenWidth = getViewportWidth();
								panelC.screenHeight = getViewportHeight();
								isLandscapeView();
								panelC.gameWidth = getViewportWidthAt( 0 );
								panelC.gameHeight = getViewportHeightAt( 0 );
								panelC.layout();
								BitmapFont.resetLayout();
							}
							break;
				}
			}
			switch ( gameId ) {
						case 100:

							switch ( sudoku.state ) {
								// ---------------loading--------------
								case 1:
									MenuScreen.drawTiledBackground( g );
									// Loads one asset on each even step while loadStep rises by
									// one every frame, so loading is spread over 32 frames. The
									// bar width is barWidth * loadStep / 32; for example, a
									// 100-pixel bar at step 16 is drawn 50 pixels wide.
									switch ( sudoku.loadStep ) {
										case 0:
											sudoku.loadingTitle  = DrawUtil.loadImage( 61 , 4 );
											sudoku.loadingFrame  = DrawUtil.loadImage( 64 , 4);
											sudoku.loadingBar  = DrawUtil.loadImage( 65 , 4 );
											break;
										case 2:
											sudoku.boardImage  = DrawUtil.loadImage( 71 , 10 );
											break;
										case 4:
											sudoku.cursorImage  = DrawUtil.loadImage( 72 , 10 );
											break;
										case 6:
											sudoku.cellSprites  = new SpriteSheet( 73 , 10, 4, 2 );
											break;
										case 8:
											sudoku.digitSprites  = new SpriteSheet( 74 , 10, 9, 3 );
											break;
										case 10:
											sudoku.blinkSprites  = new SpriteSheet( 75 , 10, 2, 1 );
											break;
										case 12:
											sudoku.sparkleSprites  = new SpriteSheet( 76 , 10, 12, 1 );
											break;
										case 14:
											sudoku.pickButtonImage  = DrawUtil.loadImage( 77 , 10 );
											break;
										case 16:
											sudoku.clearButtonImage  = DrawUtil.loadImage( 78 , 10 );
											break;
										case 18:
											sudoku.pickerSprites  = new SpriteSheet( 79, 10, 10, 1 );
											break;
										case 20:
											sudoku.pickerFocusSprites  = new SpriteSheet( 80, 10, 9, 1 );
											break;
										case 22:
											sudoku.timerPanel  = DrawUtil.loadImage( 81, 10 );
											break;
										case 24:
											sudoku.timerDigits  = DrawUtil.loadImage( 60, 4 );
											break;
										case 26:
											sudoku.backgroundTile  = DrawUtil.loadImage( 55, 4 );
											break;
									}
									sudoku.loadStep++;
									int graphicWidth = DrawUtil.getImageWidth( sudoku.loadingFrame );
									int graphicHeight = DrawUtil.getImageHeight( sudoku.loadingFrame );
									int delayWidth = (DrawUtil.getImageWidth( sudoku.loadingBar )*sudoku.loadStep) / 32;
									int delayHeight = DrawUtil.getImageHeight( sudoku.loadingBar );
									int titleWidth = DrawUtil.getImageWidth( sudoku.loadingTitle );
									int titleHeight = DrawUtil.getImageHeight( sudoku.loadingTitle );

									int xPos = (sudoku.screenWidth-graphicWidth)/2;
									int yPos = sudoku.screenHeight/2;

									DrawUtil.drawImageAt( g, sudoku.loadingFrame, xPos, yPos );
									DrawUtil.drawImageRegion( g, sudoku.loadingBar, xPos+(graphicWidth-delayWidth)/2, yPos+(graphicHeight-delayHeight)/2, 0,0, delayWidth, delayHeight );
									DrawUtil.drawImageAt( g, sudoku.loadingTitle, xPos+(graphicWidth-titleWidth)/2, yPos-titleHeight );

									// After 32 steps the loading graphics are dropped and the
									// board is built for the chosen difficulty and level.
									if ( sudoku.loadStep >= 32 ) {
										sudoku.loadingTitle  = null;
										sudoku.loadingFrame  = null;
										sudoku.loadingBar  = null;
										sudoku.state  = 2;

										sudoku.difficulty  = selectedDifficulty[gameIndex];
										sudoku.level  = MenuRenderer.selectedLevel;

										sudoku.values  = new byte[9][9];
										sudoku.candidateFlags  = new byte[9][9];
										sudoku.rowMarks  = new byte[9][10];
										sudoku.columnMarks  = new byte[9][10];
										sudoku.boxMarks  = new byte[9][10];

										for(int i=0;i<9;i++)
											for(int j=0;j<9;j++) {
												sudoku.setValue(i,j,(byte)0);
												sudoku.setCandidateFlag(i,j,(byte)0);
											}

										for(int i=0;i<9;i++)
											for(byte j=1;j<10;j++) {
												sudoku.rowMarks [i][j]=0;
												sudoku.columnMarks [i][j]=0;
												sudoku.boxMarks [i][j]=0;
											}

										// Each character is looked up in " 123456789", so a space
										// gives 0 (empty), '5' gives 5 and any other character
										// gives -1. Cells fill row by row, wrapping to the next
										// row after column 8.
										String buffer = sudoku.puzzles [sudoku.difficulty][sudoku.level];
										int len = buffer.length();
										int col = 0;
										int row = 0;

										for( int i = 0; i < len; i++ ) {
											sudoku.setValue ( row,col,(byte)" 123456789".indexOf( buffer.charAt(i) ) );

											if (++col>8 ) { col=0; row++; }
										}

										// mark the given digits as fixed clues
										for(int i=0;i<9;i++)
											for(int j=0;j<9;j++) {
												// Flag 2 marks a given clue; every editing path
												// checks for it and leaves such cells alone.
												if ( sudoku.getValue (i,j) != 0 && sudoku.isConflictFree (i,j) ) sudoku.setCandidateFlag(i,j,(byte)2);
											}

										DrawUtil.getImageWidth( sudoku.cursorImage );
										DrawUtil.getImageHeight( sudoku.cursorImage );

										sudoku.blinkFrame  = 0;
										sudoku.sparkleFrame  = 0;
										sudoku.cursorX  = 0;
										sudoku.cursorY  = 0;
										sudoku.pickerOpen  = false;
										sudoku.pickerIndex  = 0;
										sudoku.candidateMask  = 0;
										sudoku.finalTime  = 0;
										sudoku.solved  = false;
										sudoku.showCandidates  = false;
										sudoku.autoCheck  = false;
										sudoku.showLines  = false;
										sudoku.tickCounter  = 0;
										sudoku.elapsedSeconds  = 0;
										sudoku.layoutScreen();

										// A cleared mode flag means resume, so the saved board is
										// loaded. A fresh start clears the flag, so the resume
										// prompt is offered next time until a puzzle is finished.
										if ( !isModeUnlocked() )
											sudoku.loadState();
										else setModeUnlocked ( false );
									}
								break;
								// ---------------/game start--------------
								case 2:
									// Marks the board game as active, which keeps onKeyPress from
									// remapping digit keys.
									panelId  = gameIndex;

									if ( sudoku.landscape ==1 )
										sudoku.boardY  = ( sudoku.screenHeight - sudoku.boardHeight * 85 / 100 ) / 2;

									pushViewport();
									setViewport( 0 );

									int tile2Width = DrawUtil.getImageWidth( sudoku.backgroundTile );
									int tile2Height = DrawUtil.getImageHeight( sudoku.backgroundTile );

									// One extra tile on each axis covers the remainder, and the
									// grid is centred. Example: a 240-pixel width with 64-pixel
									// tiles uses 4 tiles (256 pixels) starting at x = -8.
									int tileCntX = (getViewportWidth()/tile2Width)+ 1;
									int tileCntY = (getViewportHeight()/tile2Height)+ 1;

									int startX = ( getViewportWidth() - ( tileCntX*tile2Width ) ) >> 1;
									int startY = ( getViewportHeight() - ( tileCntY*tile2Height ) ) >> 1;

									for ( int i = 0; i < tileCntY; i +=1 ) {
										for ( int j = 0; j < tileCntX; j +=1) {
											DrawUtil.drawImageAt( g, sudoku.backgroundTile , startX + ( j*tile2Width), startY + ( i*tile2Height) );
										}
									}
									popViewport();

									if ( sudoku.solved ) {
										// Once solved, fire or acknowledging the message sets the
										// board's state to 3, which the logic phase turns into a
										// return to level select.
										if ( gameKey == -5 || messageState == 2 ) {
											sudoku.state  = 3;
											gameKey = 0;
										}
									}
									else {

										// Back acts as key 48, which clears the cell under the
										// cursor.
										if ( isBackPressed() ) {
											gameKey = 48;
										}

										if ( touchReady && pointerActive ) {

											if ( DrawUtil.approxLength( sudoku.clearButtonX  - touchX, sudoku.clearButtonY  - touchY ) <= 18 && DrawUtil.approxLength( sudoku.clearButtonX  - pressX, sudoku.clearButtonY  - pressY ) <= 18 ) {
												gameKey = 48;
												touchReady = false;
											}

											// The pick button closes an open picker, or opens it
											// on any cell that is not a clue.
											if ( DrawUtil.approxLength( sudoku.pickButtonX  - touchX, sudoku.pickButtonY  - touchY ) <= 18 && DrawUtil.approxLength( sudoku.pickButtonX  - pressX, sudoku.pickButtonY  - pressY ) <= 18 ) {
												if ( sudoku.pickerOpen  ) {
													sudoku.pickerOpen  = false; sudoku.incrementValue();
												} else if ( sudoku.getCandidateFlag ( sudoku.cursorY,sudoku.cursorX ) != 2 ) {
													sudoku.pickerOpen  = true; sudoku.decrementValue(); sudoku.candidateMask  = 64; sudoku.recordValue( sudoku.cursorX, sudoku.cursorY );
													if ( sudoku.currentValue ()!=-1 ) {
														sudoku.pickerIndex  = 0; sudoku.incrementValue();
													}
												}
												touchReady = false;
											}

											// Hit-tests the picker row: ten slots of frame width
											// centred across gameWidth. Slot 9 is a wider close
											// area; a tap on any other slot selects that digit and
											// ends the scan.
											if ( sudoku.pickerOpen  )  {
												int twidth = sudoku.pickerSprites .getFrameCols();
												int theight = sudoku.pickerSprites .getFrameRows();
												int theight2 = sudoku.pickerFocusSprites .getFrameRows();
												int px = (sudoku.gameWidth-(twidth*10))/2;
												int py = 42;

												if ( sudoku.landscape ==1 )
													py = sudoku.gameHeight-( theight2 >>1 );

												for(int i=0;i<10;i++) {
													int ox = twidth >>1;
													int oy = theight >>1;

													if(i==9 ) { ox=twidth<<1; oy=theight; }

													if ( DrawUtil.isTouchInRect( px-ox, px+ox, py-oy, py+oy ) ) {
														if(i!=9) {
															touchReady = false;
															sudoku.pickerIndex = i;
															sudoku.incrementValue();
															break;
														}
														sudoku.pickerOpen = false;
														sudoku.incrementValue();
													}

													px += twidth;
												}
											}
										}

										// With the picker closed, directions move the cursor
										// within 0 to 8 on each axis, fire opens the picker on an
										// editable cell, and keys 48 to 57 toggle the values 0 to
										// 9 in the cell.
										if ( !sudoku.pickerOpen ) { switch (gameKey) {
											case -5:
												if ( sudoku.getCandidateFlag ( sudoku.cursorY,sudoku.cursorX ) != 2 ) {
													sudoku.pickerOpen  = true; sudoku.decrementValue(); sudoku.candidateMask  = 64; sudoku.recordValue ( sudoku.cursorX,sudoku.cursorY );
													if ( sudoku.currentValue ()!=-1 ) {
														sudoku.pickerIndex  = 0; sudoku.incrementValue();
													}
													gameKey = 0;
												}
												break;

											case -4:
												if ( sudoku.cursorX <8 ) sudoku.cursorX +=1;
												break;

											case -3:
												if ( sudoku.cursorX >0 ) sudoku.cursorX -=1;
												break;

											case -2:
												if ( sudoku.cursorY <8 ) sudoku.cursorY +=1;
												break;

											case -1:
												if ( sudoku.cursorY >0 ) sudoku.cursorY -=1;
												break;

											case 48:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)0 );
												break;
											case 49:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)1 );
												break;
											case 50:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)2 );
												break;
											case 51:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)3 );
												break;
											case 52:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)4 );
												break;
											case 53:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)5 );
												break;
											case 54:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)6 );
												break;
											case 55:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)7 );
												break;
											case 56:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)8 );
												break;
											case 57:
												sudoku.toggleValue ( sudoku.cursorX,sudoku.cursorY,(byte)9 );
												break;

											default:
												break;

										}

										} else {
											// With the picker open, keys 1 to 9 pick slots 0 to 8,
											// left and right wrap between 0 and 8, fire closes the
											// picker, and 0 restores the cell's previous value
											// unless it is a clue.
											switch(gameKey) {
												case 49:
													sudoku.pickerIndex =0;
													sudoku.incrementValue();
													break;
												case 50:
													sudoku.pickerIndex =1;
													sudoku.incrementValue();
													break;
												case 51:
													sudoku.pickerIndex =2;
													sudoku.incrementValue();
													break;
												case 52:
													sudoku.pickerIndex =3;
													sudoku.incrementValue();
													break;
												case 53:
													sudoku.pickerIndex =4;
													sudoku.incrementValue();
													break;
												case 54:
													sudoku.pickerIndex =5;
													sudoku.incrementValue();
													break;
												case 55:
													sudoku.pickerIndex =6;
													sudoku.incrementValue();
													break;
												case 56:
													sudoku.pickerIndex =7;
													sudoku.incrementValue();
													break;
												case 57:
													sudoku.pickerIndex =8;
													sudoku.incrementValue();
													break;
												default:
												break;
											}
											if(gameKey==-3) {
												if (sudoku.pickerIndex >0) sudoku.pickerIndex -=1;
												else sudoku.pickerIndex =8;
												sudoku.incrementValue();
											} else if(gameKey==-4) {
												if (sudoku.pickerIndex <8) sudoku.pickerIndex +=1;
												else sudoku.pickerIndex =0;
												sudoku.incrementValue();
											} else if (gameKey==-5 ) {
												sudoku.pickerOpen =false;
												sudoku.incrementValue();
												gameKey = 0;
											} else if (gameKey==48) {
												int x = sudoku.cursorX ;
												int y = sudoku.cursorY ;

												if ( sudoku.getCandidateFlag(y,x) != 2 ) sudoku.setValue(y,x,(byte) sudoku.previousValue );
												sudoku.pickerOpen=false;
											}
										}
									}

									DrawUtil.drawImageAt( g, sudoku.boardImage, sudoku.boardX, sudoku.boardY );

									// counts empty and conflicting cells; zero means solved
									int numGoodCells = 0;
									int numBadCells = 0;

									for ( int i=0; i<9; i++ ) {
										for ( int j=0; j<9 ; j++ ) {
											// gColor chooses the cell frame and gOffset chooses
											// which block of nine digit frames is used (0, 9 or
											// 18). On difficulty 2 filled cells never show the
											// conflict colour, on difficulty 0 valid entries get
											// their own colour, and on difficulty 1 the cursor
											// cell is drawn plain.
											int gOffset = 0;
											int gColor = 0;

											byte flag = sudoku.getCandidateFlag( i,j );
											byte tile = sudoku.getValue ( i,j );
											boolean conflictFree = sudoku.isConflictFree(i,j);

											if ( tile==0 ) numGoodCells++;
											if ( !conflictFree ) numGoodCells++;

											if (sudoku.difficulty==2) {
												gColor=0;
												gOffset=18;

												if ( flag == 2 ) gColor  = 3;
											} else {
												if (flag!=2) {
													if ( tile != 0 ) {
														if (!conflictFree) {
															gColor = 1;
															gOffset = 0;
														} else if ( sudoku.difficulty==0 ) {
															gColor = 2;
															gOffset = 9;
														} else {
															gColor = 0;
															gOffset = 18;
														}
													}
												} else if ( flag == 2 ) {
													gColor = 3;
													gOffset = 18;
												}

												if ( (sudoku.difficulty==1) && ( j==sudoku.cursorX ) && (i==sudoku.cursorY) && (flag!=2) ) {
													gColor = 0; gOffset = 18;
												}
											}

											// numBadCells serves as the running index into
											// cellOffsets, which stores an x,y pair per cell in
											// row-major order, so it advances by 2 for each cell.
											int tempX = sudoku.cellOffsets [numBadCells++] +sudoku.boardX ;
											int tempY = sudoku.cellOffsets [numBadCells++] +sudoku.boardY ;

											int foundX = 0;
											int foundY = 0;
											int border = 0;

											// The cursor cell is shifted by (-1, -4), and on every
											// fourth frame its frame index moves up by 4 to the
											// highlighted version.
											if ( ( j==sudoku.cursorX ) && ( i==sudoku.cursorY ) && (flag!=2) ) {
												foundX = -1;
												foundY = -4;
												if ( ( animFrame & 3 ) <= 0 )
													border = 4;
											}

											sudoku.cellSprites .drawFrame( g,gColor+border,tempX+foundX, tempY+foundY );
											if ( tile != 0 ) sudoku.digitSprites .drawFrame( g,(tile-1)+gOffset,tempX+foundX+3, tempY+foundY+1 );
										}
									}

									// Both animations advance every fourth frame: the blink
									// alternates between 0 and 1, and the sparkle cycles through 0
									// to 10.
									if ( ( animFrame & 3 ) <= 0 ) {
										sudoku.blinkFrame  ++;
										sudoku.sparkleFrame  ++;
									}

									sudoku.blinkFrame &=1;
									sudoku.sparkleFrame  %=11;

									sudoku.blinkSprites .drawFrame( g,sudoku.blinkFrame,sudoku.boardX +18,sudoku.boardY +183 );
									sudoku.blinkSprites .drawFrame( g,sudoku.blinkFrame,sudoku.boardX +105,sudoku.boardY +221 );

									sudoku.sparkleSprites .drawFrame( g,sudoku.sparkleFrame,sudoku.boardX +5,sudoku.boardY +137 );
									sudoku.sparkleSprites .drawFrame( g,sudoku.sparkleFrame,sudoku.boardX +278,sudoku.boardY +95 );
									sudoku.sparkleSprites .drawFrame( g,sudoku.sparkleFrame,sudoku.boardX +163,sudoku.boardY +228 );

								// The count is zero only when no cell is empty or in conflict. The
								// first time, the time is recorded and the level is marked done at
								// difficulty * 20 + level; for example, level 19 completed moves
								// nextLevel to 20 % 20 = 0.
								if ( (!sudoku.pickerOpen ) && numGoodCells==0 ){

									if (!sudoku.solved ) {
										sudoku.finalTime  = sudoku.elapsedSeconds ;
										levelsCompleted [gameIndex][sudoku.difficulty *20 + sudoku.level ] = 1;
										sudoku.level ++;
										nextLevel[gameIndex][sudoku.difficulty ] = sudoku.level % 20;

										recordScore( gameIndex, sudoku.finalTime , sudoku.difficulty  );
										AudioManager.play(1, 1);
									}

									showMessage ( 101, -5, 3 );
									sudoku.solved  = true;
									gameKey = 0;
								}

								// Each cell takes two entries in cellOffsets. Example: cursor (3,
								// 2) gives (3 + 18) * 2 = 42.
								int cellIdx = ((sudoku.cursorX+sudoku.cursorY*9)<<1);

								int cursorPosX = sudoku.cellOffsets [cellIdx++];

								int cursorPosY = sudoku.cellOffsets [cellIdx];

								// The cursor is visible for 5 of every 8 frames.
								if ( ( animFrame & 7 ) < 5 ) {
									DrawUtil.drawImageAt( g, sudoku.cursorImage, sudoku.boardX +cursorPosX+9,sudoku.boardY +cursorPosY-40 );
								}

								// Buttons, picker and timer are placed in full-canvas coordinates,
								// so drawing switches to viewport 0 and returns to 1 afterwards.
								setViewport( 0 );

								DrawUtil.drawImageAlpha( g, sudoku.clearButtonImage, sudoku.clearButtonX, sudoku.clearButtonY, 3, 0 );
								DrawUtil.drawImageAlpha( g, sudoku.pickButtonImage, sudoku.pickButtonX, sudoku.pickButtonY, 3, 0 );

								if ( sudoku.pickerOpen  ) {
									int twidth = sudoku.pickerSprites .getFrameCols();
									int theight = sudoku.pickerSprites .getFrameRows();
									int theight2 = sudoku.pickerFocusSprites .getFrameCols();
									int theight21 = sudoku.pickerFocusSprites .getFrameRows();
									int px = (sudoku.gameWidth-(twidth*10))/2;

									int h = 42;

									if ( sudoku.landscape ==1 )
										h = sudoku.gameHeight-( theight21 >>1);

									int curpos = sudoku.pickerIndex ;
									int xtemp = 0;
									int ytemp = 0;
									int delayCounter = 0;

									// The focused slot is skipped in this loop and drawn
									// afterwards with the focus sprite, so it lies on top; its x
									// is kept from running past the left edge.
									for(int i=0;i<10;i++) {

										if( curpos==i && i!=9) {
											xtemp = px-( theight2 >>1 );
											ytemp = h-( theight21 >>1 );
											delayCounter = i;
											if (xtemp-( theight2 >>1 )<0) xtemp = ( theight2 >>1 );
										} else {
											if(i==9) px+=( twidth>>1 );
											sudoku.pickerSprites .drawFrame(g,i,px-( twidth >>1 ),h-( theight >>1 ));
										}

										px += twidth;
									}

									sudoku.pickerFocusSprites .drawFrame(g,delayCounter,xtemp, ytemp );
								}

								// The timer strip holds 11 frames, digits 0 to 9 followed by a
								// separator. The clock is drawn as hh:mm:ss, and each separator
								// overlaps its neighbours by 2 pixels. Example: 3725 seconds shows
								// 01:02:05.
								int digitWidth=(DrawUtil.getImageWidth(sudoku.timerDigits)/11);
								int digitHeight=DrawUtil.getImageHeight(sudoku.timerDigits);
								int frame=sudoku.elapsedSeconds ;

								DrawUtil.drawImageAt( g, sudoku.timerPanel, 2,2 );

								int seconds=0,minutes=0,hours=0;
								if (frame!=0) {
									hours=frame/3600;
									int rest=frame%3600;
									minutes=rest/60;
									seconds=rest%60;
								}

								// the clock is drawn right to left from x = 74
								int t1=seconds%10; int t2=seconds/10;
								int offset = 0;

								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t1*digitWidth,0, digitWidth, digitHeight );
								offset += digitWidth;
								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t2*digitWidth,0,digitWidth, digitHeight );
								offset += digitWidth-2;
								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,digitWidth*10,0, digitWidth ,digitHeight );
								offset += digitWidth-2;

								t1=minutes%10;t2=minutes/10;

								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t1*digitWidth,0,digitWidth,digitHeight );
								offset += digitWidth;
								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t2*digitWidth,0,digitWidth, digitHeight );
								offset += digitWidth-2;
								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,digitWidth*10,0, digitWidth, digitHeight );
								offset += digitWidth-2;

								t1=hours%10;t2=hours/10;

								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t1*digitWidth,0,digitWidth, digitHeight );
								offset += digitWidth;
								DrawUtil.drawImageRegion( g, sudoku.timerDigits,74-offset,7,t2*digitWidth,0,digitWidth, digitHeight );

								setViewport( 1 );

								if ( !sudoku.solved ) {
									// One second passes every 15 frames (the counter must exceed
									// 14), and the count stops at 216000 seconds, which is 60
									// hours.
									sudoku.tickCounter++;
									if ( sudoku.tickCounter > 14 ) {
										if(sudoku.elapsedSeconds<216000) sudoku.elapsedSeconds++;
										sudoku.tickCounter = 0;
									}
  								}

								if (sudoku.solved ) {
									// The result dialog takes 80% by 70% of the full viewport,
									// with height capped at 320. Example: 240x320 gives 192x224
									// placed at (24, 48).
									int sw = viewports[0].width;
									int sh = viewports[0].height;

									if ( sh > 320 ) sh = 320;

									int halfW = (sw*80/100);
									int halfH = (sh*70/100);
									int x =  ( sw - halfW ) >> 1;
									int y =  ( sh - halfH ) / 2;

									dialog.setFrame( x, y, halfW, halfH, 2 );
									BitmapFont.clearLines();
									dialog.setFrame( x, y, halfW, halfH, 2 );
									BitmapFont.clearLines();
									dialog.setFrame( x, y, halfW, halfH, 2 );

									char[] s = BitmapFont.concat( BitmapFont.textOf( 80 ), font.encode( "\n\n" ) );
									s = BitmapFont.concat( s, BitmapFont.textOf( 87 ) );
									s = BitmapFont.concat( s, font.encode( "\n" + DrawUtil.formatTime( sudoku.elapsedSeconds ) ) );
									s = BitmapFont.concat( s, font.encode( "\n\n" ) );
									s = BitmapFont.concat( s, BitmapFont.textOf( 88 ) );
									s = BitmapFont.concat( s, font.encode( "\n" ) );

									// The difficulty label is appended last and chosen by the
									// board's difficulty.
									switch ( sudoku.difficulty ) {

											case 0:
												s = BitmapFont.concat( s, BitmapFont.textOf( 41 ) );
												break;

											case 1:
												s = BitmapFont.concat( s, BitmapFont.textOf( 42 ) );
												break;

											case 2:
												s = BitmapFont.concat( s, BitmapFont.textOf( 43 ) );
												break;
									}

						 			// The wrapped text height sizes the dialog's scroller.
						 			int h = font.wrap( s, halfW-dialog.getInnerWidth(), false );

									dialog.setScroller( halfW, h );

									dialog.setVisible( true );

									pushViewport();
									setViewport( 0 );
									dialog.paintFrame( g, false, false );
									popViewport();
								}
								break;

							}

						break;

						case 101:
							panelB.paint( g );
						break;

						case 110:
							panelC.paint( g );
						break;
			}

		   break;

		// -----------------------/Menu
   		case 3 :
			setViewport( 1 );
			MenuScreen.render( g );
		   break;
		// --------------/Splash
		case 4 :
			setViewport( 1 );

		   MenuScreen.drawBackground( g );

			pushViewport();
			setViewport( 0 );

		   {
			   // Centres the splash in the area below the menu header, 8 pixels lower.
			   int h2 = viewports[0].height - MenuScreen.headerHeight;
			   int p1 = ( viewports[0].width >>1 )- ( DrawUtil.getImageWidth( splashImage )>>1 );
			   int ra_8 = ( ( h2 - DrawUtil.getImageHeight( splashImage ) ) >>1 )+MenuScreen.headerHeight;
			   ra_8 += 8;

			   // slide the splash image in towards its centered position
			   DrawUtil.drawImageAt( g, splashImage, splashX, ra_8 );
			   // Each frame the image moves half the remaining distance. Example: starting at -100
			   // with a target of 70, it goes to -15, 27, 48, 59 and so on, and integer halving
			   // stops it once the gap is 1 pixel.
			   splashX += ( p1-splashX ) / 2;
		   }
		   popViewport();
			break;

		case 5 :
			setViewport( 1 );
			MenuScreen.render( g );
			break;

		case 6 :
			setViewport( 1 );
			MenuScreen.render( g );
			break;

		case 8 :
			setViewport( 1 );
			MenuRenderer.draw( g );
			break;
		   }
		}

		// Runs teardown for the state being left, while state still holds the old value.
		enterState2();
		drawSlots( g );

		if ( state == 2 || state == 4 || state == 8 )
			drawMessage( g );

		// Pausing bypasses enterState. The game object stays alive, the soft keys and the old
		// state are saved for selection 133 to restore, and the pause menu is entered with
		// transitioning set so later transitions leave the game untouched.
		if ( state == 2 && ( isSlotBActivated() || pauseRequested ) ) {

			panelId =  -1;
			saveSlots();
			previousState = state;
			nextState = -1;

			state = 3;
			MenuScreen.enterMenu( 10 );
			MenuScreen.loadResources( 10 );

			transitioning = true;
			AudioManager.stop();
			pauseRequested = false;
			tapToggle =  true;
			resetPointer();
		}

		stateTicks +=1;
		animFrame+=1;

		// Called every frame but only measures the heap when its countdown runs out.
		tickMemory( 30 );

		// Clearing here makes each key press act for a single frame.
		gameKey = 0;
		flushPendingSave();

		// Every screen except the logo and the game gets the menu header drawn over it.
		if ( state != 2 && state != 0 && state != 1 )
			MenuScreen.drawHeader( g );

		if ( layoutChanged && font != null )
			BitmapFont.resetLayout();

		layoutChanged = false;

		} catch ( Exception e ) { System.out.println( "********************************" ); System.out.println( "PAINT EXEPTION : " + e.toString() ); e.printStackTrace(); }

	}

	private static void flushPendingSave() {
		// Restarts the looped music flagged by stop() or destroy().
		if( resumeMusic ) {
			resumeMusic = false;
			AudioManager.playLooped( 0, -1 );
		}
	}

	/**
	 * Draws the soft keys in full-canvas coordinates and rebuilds their hit circles. Positions are
	 * reset to -1 first, so a key hidden this frame cannot be activated.
	 */
	private static void drawSlots( Graphics g ) {

		pushViewport();
		viewportIndex = 0;

		int screenW = getViewportWidth();
		int screenH = getViewportHeight();

		slotAX = -1;
		slotAY = -1;
		slotARadius = -1;

		slotBX = -1;
		slotBY = -1;
		slotBRadius = -1;

		slotAFrame = -1;
		slotBFrame = -1;

		if ( slotA ==  -1 && slotB ==  -1 ) {
			popViewport();
			return;
		}

		// Frames sit side by side in the soft key strip (its width divided by 5), so frame n
		// starts at n * softKeyWidth.
		if ( slotA !=  -1 )
			slotAFrame = slotA * softKeyWidth;
		if ( slotB !=  -1 )
			slotBFrame = slotB * softKeyWidth;

		int ny = screenH - softKeyHeight - 2;
		int nx = screenW - softKeyWidth - 2;

		if ( slotAFrame != -1 ) {
			DrawUtil.drawImageRegion( g, softKeyImage, nx, ny, slotAFrame, 0, softKeyWidth, softKeyHeight );

			// The hit circle has a radius of 32 around the key's centre, 2 pixels in from the
			// screen corner.
			slotAX = nx + softKeyWidth / 2;
			slotAY = ny + softKeyHeight / 2;
			slotARadius = 32;
		}

		if ( slotBFrame != -1 ) {
			DrawUtil.drawImageRegion( g, softKeyImage, 2, ny, slotBFrame, 0, softKeyWidth, softKeyHeight );
			slotBX = 2 + softKeyWidth / 2;
			slotBY = ny + softKeyHeight / 2;
			slotBRadius = 32;
		}

		popViewport();

	}

	/**
	 * Sets up the screen named by nextState, unless no change is pending or transitioning is set.
	 * It ends by making that screen current and clearing all key input.
	 */
	private void enterState() {
		if ( transitioning )
			return;

		if ( nextState ==  -1 )
			return;

		tapToggle =  true;
		resetPointer();

		panelId = -1;

		switch ( nextState ) {

		case 0:		// intro
			logoImage = loadImage( "/logo.png" );
			stateTicks = 0;
			logoDrawn = false;
			break;

		// -------------/game
		case 2 :

			// Each game starts with a fresh object and a loading state of 1, and gets the
			// difficulty saved for that game.
			switch ( gameId ) {
			case 100:
				AudioManager.stop();
				sudoku = new SudokuBoard ();
				sudoku.screenWidth = getViewportWidth();
				sudoku.screenHeight = getViewportHeight();
				sudoku.landscape = isLandscapeView();
				sudoku.difficulty = selectedDifficulty[gameIndex];
				sudoku.gameWidth = getViewportWidthAt( 0 );
				sudoku.gameHeight = getViewportHeightAt( 0 );
				sudoku.loadStep  = 0;
				sudoku.state  = 1;
				sudoku.layoutScreen();
				BitmapFont.resetLayout();
				break;

			case 101:
				AudioManager.stop();
				panelB = new PanelB();
				panelB.screenWidth = getViewportWidth();
				panelB.screenHeight = getViewportHeight();
				panelB.difficulty = selectedDifficulty[gameIndex];
				panelB.gameHeight = getViewportHeightAt( 0 );
				BitmapFont.resetLayout();
				panelB.loadStep = 0;
				panelB.state = 1;
				break;

			case 110:
				AudioManager.stop();
				panelC = new PanelC();
				panelC.screenWidth = getViewportWidth();
				panelC.screenHeight = getViewportHeight();
				panelC.difficulty = selectedDifficulty[gameIndex];
				panelC.gameWidth = getViewportWidthAt( 0 );
				panelC.gameHeight = getViewportHeightAt( 0 );
				panelC.loadStep = 0;
				panelC.state = 1;
				resetMessage();
				break;
			}

			pauseRequested = false;
			menuActive = false;

			// Games show only slot B, as frame 2, which paint also checks as the pause key.
			setSlots( -1, 2 );
			break;

		case 3 :
			menuActive = true;
			// The main menu is reloaded only when the caller has not already prepared it; the flag
			// is then cleared.
			if ( !MenuScreen.audioEnabled ) {
				MenuScreen.loadResources( 0 );
				MenuScreen.enterMenu( 0 );
			}
			MenuScreen.audioEnabled = false;
			break;

		// ---------------/Splash
		case 4:
			splashImage = loadImage( "/splash.png" );
			// Starts the splash fully off the left edge, so paint can slide it in.
			splashX = -DrawUtil.getImageWidth( splashImage );
			stateTicks = 0;

			showMessage( 101, -5, 3 );

			setSlots( -1, -1 );
			break;

		case 5 :
			MenuScreen.loadResources( 6 );
			MenuScreen.enterMenu( 6 );
			setSlots( 0, -1 );
			break;

		case 6 :
			MenuScreen.loadResources( 7 );
			MenuScreen.enterMenu( 7 );
			setSlots( 0, -1 );
			break;

		case 8 :
			resetMessage();
			MenuRenderer.columns = 60;
			MenuRenderer.rowOffset = 0;

			// Sets the number of levels per difficulty: 20 for games 100 and 101 and 12 for game
			// 110. Any other gameId keeps 60 and leaves gameIndex as it was.
			switch ( gameId ) {
				case 100 : gameIndex = 0; MenuRenderer.columns = 20; break;
				case 101 : gameIndex = 1; MenuRenderer.columns = 20; break;
				case 110 : gameIndex = 2; MenuRenderer.columns = 12; break;
			}

			MenuRenderer.menuIndex = gameIndex;
			MenuRenderer.selectedLevel = 0;
			MenuRenderer.sideChoice = 0;
			MenuRenderer.screenMode = 0;
			if ( !modeUnlocked[gameIndex] )
				MenuRenderer.screenMode = 2;

			resetMessage();
			break;
		}

		state = nextState;
		nextState = -1;
		rawKey = 0;
		gameKey = 0;
		keyReady = true;

	}

	/**
	 * Releases what the state being left owns. It resets the pointer whenever a change is pending
	 * but does no teardown while transitioning is set.
	 */
	private void enterState2() {
		if ( nextState ==  -1 )
			return;

		tapToggle =  true;
		resetPointer();

		if ( transitioning )
			return;

		switch ( state ) {
		case 0 :
			// Leaving the logo state is what loads fonts, settings, language and dialog art.
			initGame();
			break;

		case 1 :
			logoImage = null;
			break;

		case 2 :
			switch ( gameId ) {

			case 100:
				sudoku.release();
				sudoku  = null;
				break;

			case 101:
				panelB.release();
				panelB  = null;
				break;

			case 110:
				panelC.release();
				panelC  = null;
				break;
			}
			break;

		case 4 :
			splashImage = null;
			break;

		case 5 :
			SettingsStore.save();
			break;

		case 6 :
			setSlots( -1, -1 );
			break;

		case 8 :
			SettingsStore.save();
			break;
		}

		// Any open dialog is hidden on every state change.
		dialog.visible = false;

	}

	/**
	 * Checks the heap on every 71st call. If free memory is under 30% of the total (for example
	 * under 600000 of 2000000 bytes), a collection is requested.
	 */
	private void tickMemory( int delay ) {

		if ( gcCountdown > 0 ) {
			gcCountdown--;
			return;
		}

		gcCountdown = 70;

		this.totalMemory = Runtime.getRuntime().totalMemory();
		this.freeMemory = Runtime.getRuntime().freeMemory();
		long minFree = this.totalMemory * 30L / 100L;

		if ( this.freeMemory < minFree ) {
			System.gc();
		}

	}

	/**
	 * True when slot A is shown and either a tap whose press and release both fall inside its
	 * circle is consumed, or key -7 is pending; with touchReady cleared, neither is checked.
	 */
	public static boolean isSlotAActivated() {
		if ( slotAFrame != -1 ) {

			if ( !touchReady )
				return false;

			if ( DrawUtil.approxLength( slotAX - touchX, slotAY - touchY ) <= slotARadius  && DrawUtil.approxLength( slotAX - pressX, slotAY - pressY ) <= slotARadius && pointerActive ) {
				touchReady = false;
				gameKey = 0;
				return true;
			}

			if ( gameKey == -7 )
				return true;
		}

		return false;

	}

	public static boolean isBackPressed() {
		if ( gameKey == -7 ) {
			return true;
		}

		return false;
	}

	/**
	 * Key -6 activates slot B even after the frame's tap has been consumed; a tap must start and
	 * end inside the circle and is then consumed.
	 */
	public static boolean isSlotBActivated() {
		if ( slotBFrame != -1 ) {
			if ( gameKey == -6 ) {
				return true;
			}

			if ( !touchReady )
				return false;

			if ( DrawUtil.approxLength( slotBX - touchX, slotBY - touchY ) <= slotBRadius && DrawUtil.approxLength( slotBX - pressX, slotBY - pressY ) <= slotBRadius && pointerActive ) {
				touchReady = false;
				gameKey = 0;
				return true;
			}

			if ( gameKey == -6 )
				return true;

		}

		return false;

	}

	/**
	 * Returns null if the image cannot be created.
	 */
	public static Image loadImage( String name ) {
		try {
			return Image.createImage( name );
		} catch ( Exception e ) {
		}

		return null;
	}

	static void setSlots( int f1, int f2 ) {
		slotA = f1;
		slotB = f2;
	}

	private static void saveSlots() {
		savedSlotA = slotA;
		savedSlotB = slotB;
	}

    // Language Packs
    public static void loadLanguage( String lang ) {
		if ( strings != null ) {
			int i = strings.length;
			for ( int i1 = 0; i1 < i; i1++ )
				strings[i1] = null;
			strings = null;
		}

		try
		{

		InputStream  inputstream = ResourceLoader.openStream( "/LG_" + lang );
		DataInputStream datainputstream = new DataInputStream( inputstream );

		int i2 = datainputstream.read();
		int j2 = datainputstream.read();
		int k2 = ( i2 & 0xff ) << 8 | j2 & 0xff;
		strings = new String[k2];
		for ( int l2 = 0; l2 < k2; l2++ ) {

			strings[l2] = readLangString( datainputstream );
		}
		datainputstream.close();
		language = lang;
		SettingsStore.save();
		} catch ( Exception exception )	{ }
    }

    /**
     * Reads one string as a 2-byte big-endian length followed by one byte per character; any
     * exception gives an empty string.
     */
    private static String readLangString( DataInputStream datainputstream ) {
		try
		{
			StringBuffer stringbuffer = new StringBuffer( 256 );
			int i = datainputstream.read();
			int j = datainputstream.read();
			int k = ( i & 0xff ) << 8 | j & 0xff;
			for ( int l = 0; l < k; l++ ) {
				char c = ( char )datainputstream.read();
				stringbuffer.append( c );
			}

			return new String( stringbuffer );
		}
		catch ( Exception exception )
		{
			return new String( "" );
		}
    }

    /**
     * Returns ".?." when the index is out of range or no table is loaded.
     */
    public static String getString( int i ) {
		String s;
		try
		{
			s = strings[i];
		}
		catch ( Exception exception )
		{
			s = ".?.";
		}
		return s;
    }

    /**
     * Splits the language list on CR or LF and drops blank lines; reading stops at the end of the
     * stream or at a zero byte. Example: "EN\r\nFR\r\n" gives two entries.
     */
    private static void loadLangFile() {

		try {
			langLines  = new Vector();
			InputStream in = ResourceLoader.openStream( "/lang.ini" );
			StringBuffer sb = new StringBuffer();
			int c;

			while ( ( c = in.read() ) > 0 ) {
				if (  ( c == 13 ) || ( c == 10 ) ) {
					if ( sb.length() != 0 ) {
						langLines .addElement( sb.toString() );
						sb.delete( 0, sb.length() );
					}
				} else sb.append( ( char )c );
			}

			in.close();

			langCount = langLines .size();
			languages = new String[langCount];

			for ( int i = 0; i < langCount; i++ )
				languages[i] = new String( ( String )langLines .elementAt( i ) );

		} catch ( Exception e ) {
			langCount = 1;
		}

    }

	/**
	 * Reads "#RRGGBB", skipping the first character. Example: "#1A2B3C" gives 0x1A2B3C. A bad hex
	 * digit keeps the components parsed so far and leaves the rest 0, while a string that is too
	 * short throws to the caller.
	 */
	private static int parseColor( String s ) {

		int r = 0;
		int g = 0;
		int b = 0;

		try {
			r = ( Integer.parseInt( s.substring( 1, 2 ), 16 )<<4 )+Integer.parseInt( s.substring( 2, 3 ), 16 );
			g = ( Integer.parseInt( s.substring( 3, 4 ), 16 )<<4 )+Integer.parseInt( s.substring( 4, 5 ), 16 );
			b = ( Integer.parseInt( s.substring( 5, 6 ), 16 )<<4 )+Integer.parseInt( s.substring( 6, 7 ), 16 );
		}

		catch ( NumberFormatException e ) {
			System.out.println( "ERR : " + e.toString() );
		}

		return ( r<<16 )+( g<<8 )+b;

	}

	public static boolean isModeUnlocked() {
		return modeUnlocked[gameIndex];
	}

	public static void setModeUnlocked( boolean lock ) {
		modeUnlocked[gameIndex] = lock;
	}

	/**
	 * Always fills the whole canvas, whatever the current viewport.
	 */
	public static void drawBackground( Graphics g, int color ) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		DrawUtil.setClipRect( g, 0, 0, w, h );
		DrawUtil.fillRectColor( g, 0, 0, w, h, color );
	}

	public static void resetMessage() {
		messageVisible = false;
		messageState = 0;
		messageId = 0;
		// lastMessageId -1 makes the next showMessage reset the scroll position.
		lastMessageId = -1;
		scrollOffset = 0;
	}

	/**
	 * alignment is a bit set: 1 aligns the line, 2 turns on dynamic font layout and 4 scrolls it
	 * as a ticker; for example, 3 sets the first two. Showing the same id again keeps its scroll
	 * offset, and messageState 1 means the message is shown.
	 */
	public static void showMessage( int id, int commandID, int alignment ) {
		if ( id != lastMessageId ) {
			scrollOffset = 0;
			messageId = id;
			lastMessageId = id;
		}

		messageWidth = font.measure( getString( messageId ).toCharArray() );

		messageCommand = commandID;
		messageAligned = false;
		messageDynamic = false;
		messageScrolling = false;

		if ( ( alignment&1 )== 1 ) messageAligned = true;
		if ( ( alignment&2 )== 2 ) messageDynamic = true;
		if ( ( alignment&4 )== 4 ) messageScrolling = true;

		messageVisible = true;

		messageState = 1;
	}

	/**
	 * Draws the message line in full-canvas coordinates and reports acknowledgement. A tap inside
	 * the drawn text's box, or the command key itself, sets messageState to 2 and hides the
	 * message.
	 */
	public static void drawMessage( Graphics g ) {
		pushViewport();
		viewportIndex = 0;
		if ( messageVisible ) {
			if ( messageDynamic ) font.dynamicLayout = true;

			if ( messageScrolling ) {
				// The ticker window is two halves, each half the screen width less one soft key
				// and 8 pixels, but never wider than the ticker image allows. Example: a 240-pixel
				// screen with 40-pixel keys gives 72, so the window spans x 48 to 192.
				int max = ( screenWidth / 2 ) - ( softKeyWidth + 4 + 4 );

				int temp = DrawUtil.getImageWidth( MenuScreen.tickerImage );
				int th = DrawUtil.getImageHeight( MenuScreen.tickerImage );

				if ( max > ( temp - 8 ) ) max = temp - 8;

				int temp2X = ( screenWidth / 2 ) - max;
				int temp2Y = getViewportHeight() - font.lineHeight - 2;

				DrawUtil.drawImageRegion( g, MenuScreen.tickerImage, temp2X, temp2Y, 0,0, max, th );
				DrawUtil.drawImageRegion( g, MenuScreen.tickerImage, temp2X+max, temp2Y, temp-max, 0, max, th );

				DrawUtil.saveClip( g );

				DrawUtil.setClipRect( g, temp2X, temp2Y, max<<1, th );
				font.drawTextId( g , messageId,  temp2X+( max<<1 )-scrollOffset, temp2Y, getViewportWidth(), 0, false );

				DrawUtil.restoreClip( g );

				// restart the ticker once the text has scrolled out
				if ( ( scrollOffset += 2 ) > ( max<<1 ) + messageWidth )
					scrollOffset = 0;
			} else {
				font.drawTextId( g, messageId, 0, getViewportHeight()-font.lineHeight-2, getViewportWidth(), 2, messageAligned );
			}

			font.dynamicLayout = false;

			if ( messageCommand != 0 ) {
				if ( DrawUtil.wasTouchInRect( font.cursorX, font.cursorX + font.textWidth, font.cursorY, font.cursorY + font.textHeight ) )
					gameKey = messageCommand;

				if ( gameKey == messageCommand ) {
					gameKey = messageCommand;
					messageState = 2;
					messageVisible = false;
				}
			}
		}

		popViewport();

	}

	/**
	 * Game 0 keeps the lower time and the other games keep the higher score; the settings are
	 * saved either way.
	 */
	public static void recordScore( int mode, int score, int diff ) {
		System.out.println( "game :"+mode+" score :"+score+" mode +"+diff );
		if ( mode == 0 ) {
			// the first game keeps the lowest time
			if ( bestScores[mode][diff] > score ) {
				System.out.println( "B_old_score :"+bestScores[mode][diff]+" B_new_score :"+score );
				bestScores[mode][diff] = score;
			}

		} else {
			if ( bestScores[mode][diff] < score ) {
				bestScores[mode][diff] = score;
			}
		}

		SettingsStore.save();
	}

	/**
	 * The viewport getters return 0 when the viewport is missing, for example before the
	 * constructor creates them.
	 */
	public static int getViewportX() {
		try { return viewports[viewportIndex].x; }        catch ( Exception e ) { return 0; }
	}

	public static int getViewportY() {
		try { return viewports[viewportIndex].y; }        catch ( Exception e ) { return 0; }
	}

	public static int getViewportWidth() {
		try { return viewports[viewportIndex].width; }        catch ( Exception e ) { return 0; }
	}

	public static int getViewportHeight() {
		try { return viewports[viewportIndex].height; }        catch ( Exception e ) { return 0; }
	}

	/**
	 * Uses the full-canvas viewport's reference size, so the answer does not depend on the current
	 * viewport.
	 */
	public static int isLandscapeView() {
		try {
			return viewports[0].refWidth>viewports[0].refHeight?1:0;
		} catch ( Exception e ) { return 0; }
	}

	/**
	 * Neither push nor pop checks the stack bounds, so they must stay paired.
	 */
	public static void pushViewport() {
		viewportStack[viewportStackTop++]= viewportIndex;
	}

	public static void popViewport() {
		viewportIndex = viewportStack[--viewportStackTop];
	}

	public static void setViewport(int viewportIndex ) {
		GameCanvas2.viewportIndex = viewportIndex;
	}

	public static int getViewportWidthAt( int idx ) {
		try { return viewports[idx].width; }        catch ( Exception e ) { return 0; }
	}

	public static int getViewportHeightAt( int idx ) {
		try { return viewports[idx].height; }        catch ( Exception e ) { return 0; }
	}

	/**
	 * Sets default progress and options, then lets SettingsStore.load() replace them; its result
	 * chooses between menus 6 and 5 after the logo. Then it loads the font, reads app properties,
	 * loads the language and builds the dialog frame. Any exception ends the setup where it
	 * happened.
	 */
	private void initGame() {
		try {

		// options
		saveLoaded = false;
		language = "EN";
		soundOption = false;
		vibraOption = false;
		modeUnlocked[0] = true;
		modeUnlocked[1] = true;
		modeUnlocked[2] = true;
		selectedDifficulty[0] = 0;
		selectedDifficulty[1] = 0;
		selectedDifficulty[2] = 0;
		for ( int i = 0; i < 3; i++ ) {
			if ( i ==0 ) {
				for ( int j = 0; j < 3; j++ ) {
					// An initial best time of a full day lets any real solve time replace it.
					bestScores[i][j]  = 86400; //24hr
				}
			} else {
				for ( int j = 0; j < 3; j++ ) {
					bestScores[i][j]  = 0;
				}
			}

			nextLevel[i][0]=0;
			nextLevel[i][1]=0;
			nextLevel[i][2]=0;
		}
		for ( int i = 0; i < 60; i++ ) {
			levelsCompleted[0][i]=0;
			levelsCompleted[1][i]=0;
			levelsCompleted[2][i]=0;
		}

		saveLoaded = SettingsStore.load();

		// controls
		menuActive = false;
		this.gcCountdown = 0;
		DrawUtil.init();
		pauseRequested = false;
		transitioning = false;
		soundOption = false;

		setSlots( -1, -1 );

		rawKey = 0;
		gameKey = 0;
		keyReady = false;
		pointerHeld = false;
		pointerIdle = true;
		touchX = 0x800;
		touchY = 0x800;
		dragDeltaY = 0;
		dragTotalX = 0;
		dragTotalY = 0;

		font = new BitmapFont();

		String fontPath = "/font.bin";

		try {
			InputStream in = ResourceLoader.openStream( fontPath );
			DataInputStream data = new DataInputStream( in );
			font.load( data );
			data.close();

			if ( font.fontImage == null )
				font.fontImage = ResourceLoader.loadImage( 59, 4 );
			if ( font.softkeyImage == null )
				font.softkeyImage = loadImage( "/fontsoftkey.png" );

			font.softkeyWidth = DrawUtil.getImageWidth( font.softkeyImage ) / 10;
			font.softkeyHeight = DrawUtil.getImageHeight( font.softkeyImage );
			// Caches where these characters sit in the font's charset for later lookups.
			font.bracketIndex = font.charset.indexOf( "[" );
			font.digitIndex1 = font.charset.indexOf( "1" );
			font.digitIndex2 = font.charset.indexOf( "2" );
			font.digitIndex3 = font.charset.indexOf( "3" );
			font.digitIndex4 = font.charset.indexOf( "4" );
			font.digitIndex5 = font.charset.indexOf( "5" );
			font.digitIndex6 = font.charset.indexOf( "6" );
			font.digitIndex7 = font.charset.indexOf( "7" );
			font.digitIndex8 = font.charset.indexOf( "8" );
			font.digitIndex9 = font.charset.indexOf( "9" );
			font.letterIndex = font.charset.indexOf( "a" );
		} catch ( Exception e ) { }

		wapLinkColor = 0;
		wapLinkPrevScreen = false;

		// Check orientation
		orientation = 1;
		String wapActivate = null;
		try {
			System.gc();
			String allowOrientation = app.getAppProperty( "INFUSIO-ORIENTATION-TYPE" );
			if ( allowOrientation != null && allowOrientation.toLowerCase().equals( "port-land" ) )
				orientation = 2;

			wapActivate = app.getAppProperty( "INFUSIO-WAPLINK-ACTIVATE" );
			if ( wapActivate != null ) {
				if ( wapActivate.toLowerCase().equals( "no" ) ) {
					wapLinkMode = 1;
					wapLinkUrl = new String( "" );
				} else {
					wapLinkMode = 2;
					String ref = app.getAppProperty( "INFUSIO-WAPLINK-NAME" );
					wapLinkUrl = new String( app.getAppProperty( ref ) );
				}
			}

			else {
				wapLinkMode = 0;
				wapLinkUrl = new String( "" );
			}

			String prevScr  = app.getAppProperty( "INFUSIO-WAPLINK-PREVSCREEN" );
			if ( prevScr != null) {
				if ( prevScr.toLowerCase().equals( "yes" ) )
					wapLinkPrevScreen = true;
			} else wapLinkPrevScreen = false;

			String wapLinkColorText = app.getAppProperty( "INFUSIO-WAPLINK-BACKGROUND-COLOR" );
			if ( wapLinkColorText != null )
				wapLinkColor = parseColor( wapLinkColorText );

		}

		catch ( Exception e ) {
			wapLinkMode = 0;
			wapLinkUrl = new String( "?" );
		}

		System.out.println( "*************************************" );
		System.out.println( "INFUSIO-WAPLINK-ACTIVATE:\t" + wapActivate );
		System.out.println( "WapLinkUrl:\t\t\t\t\t" + wapLinkUrl );
		System.out.println( "WapLinkColor:\t\t\t\t" + wapLinkColor );
		System.out.println( "WapLinkScreen:\t\t\t\t" + wapLinkPrevScreen );
		System.out.println( "*************************************" );

			MenuScreen.resetMenus( wapLinkMode > 0 );

			loadLangFile();

			loadLanguage( language );

			softKeyImage = loadImage( "/softkey.png" );
			// The soft key strip holds 5 frames side by side, matching the frame offsets used in
			// drawSlots.
			softKeyWidth = DrawUtil.getImageWidth( softKeyImage )/5 ;
			softKeyHeight = DrawUtil.getImageHeight( softKeyImage );

			MenuScreen.loadResources( 6 );

			stateTicks = 0;

			FramedPanel p = new FramedPanel();

			dialog = p;

			// The dialog frame is drawn from 10 tiles; tile 8 is made translucent and sets the top
			// border size, and the other sizes are measured from the remaining tiles.
			dialog.tiles = new Image[10];

			dialog.sliderMinX = 0x404040;
			dialog.sliderMinY = 0xA0A0A0;
			dialog.sliderMaxX = 0x909090;

			dialog.tiles[0] = ResourceLoader.loadImage( 45, 4 );
			dialog.tiles[1] = ResourceLoader.loadImage( 46, 4 );
			dialog.tiles[2] = ResourceLoader.loadImage( 47, 4 );
			dialog.tiles[3] = ResourceLoader.loadImage( 48, 4 );
			dialog.tiles[4] = ResourceLoader.loadImage( 49, 4 );
			dialog.tiles[5] = ResourceLoader.loadImage( 50, 4 );
			dialog.tiles[6] = ResourceLoader.loadImage( 51, 4 );
			dialog.tiles[7] = ResourceLoader.loadImage( 52, 4 );
			dialog.tiles[8] = FramedPanel.makeTranslucent( ResourceLoader.loadImage( 53, 4 ), 128 );
			dialog.tiles[9] = ResourceLoader.loadImage( 54, 4 );

			dialog.borderRight = DrawUtil.getImageWidth ( dialog.tiles[2] );
			dialog.sideStepY = DrawUtil.getImageHeight ( dialog.tiles[2] );

			dialog.stepX = DrawUtil.getImageWidth ( dialog.tiles[6] );
			DrawUtil.getImageHeight ( dialog.tiles[6] );

			dialog.borderTop = DrawUtil.getImageWidth ( dialog.tiles[8] );
			dialog.topStepX = DrawUtil.getImageHeight ( dialog.tiles[8] );

			DrawUtil.getImageWidth ( dialog.tiles[0] );
			dialog.innerBottom = DrawUtil.getImageHeight ( dialog.tiles[0] );

			dialog.borderBottom = DrawUtil.getImageWidth ( dialog.tiles[4] );
			dialog.arrowOffsetX = DrawUtil.getImageHeight ( dialog.tiles[4] );

			DrawUtil.getImageWidth ( dialog.tiles[7] );
			dialog.bottomTileHeight = DrawUtil.getImageHeight ( dialog.tiles[7] );

			DrawUtil.getImageWidth ( dialog.tiles[5] );
			dialog.arrowRight = DrawUtil.getImageHeight ( dialog.tiles[5] );

			DrawUtil.getImageWidth ( dialog.tiles[1] );
			DrawUtil.getImageHeight ( dialog.tiles[1] );

			dialog.cornerWidth = DrawUtil.getImageWidth ( dialog.tiles[3] );
			dialog.cornerHeight = DrawUtil.getImageHeight ( dialog.tiles[3] );

			dialog.edgeWidth = DrawUtil.getImageWidth ( dialog.tiles[1] );
			DrawUtil.getImageHeight ( dialog.tiles[1] );

			dialog.originY = font.lineHeight;

			dialog.pendingScroll = 0;

			dialog.visible = false;

		AudioManager.initSounds();

		} catch ( Exception e ) {

		}

	}

}
