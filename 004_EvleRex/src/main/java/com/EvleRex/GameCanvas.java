/*
 * Runs the whole game as a state machine that advances once per paint. Each frame first applies
 * any state change asked for in the previous frame (InitGameState). It then ticks the current
 * state to get its next state and paints that state into an off-screen buffer, but only when no
 * change was asked. Last, it closes the state being left, so every transition spans two frames.
 * Device key events are folded by keyMap into shared static codes: UserKey holds the key held
 * down, and AntiUserKey holds a one-frame press that paint clears. Drawing uses either the full
 * canvas or a centred 352x416 area, chosen through ScreenId with a push/pop stack, while play
 * itself is handed to one of three game objects chosen by Type_Game.
 */
package com.EvleRex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

public class GameCanvas extends GameApplication implements Interface_Game,
		GlobalEventListener, KeyListener {
	public static int tickCounter = 0;
	/**
	 * Set back to -1 by InitGameState and CloseGameState at every state change.
	 */
	static long previousTiming = -1;

	// STATES
	UiApplication app;

	/**
	 * Tick methods return this to keep the current state; while NextGameState holds it,
	 * InitGameState and CloseGameState do nothing and GameStatePaint paints.
	 */
	public static final int STATE_NOCHANGE = -1;
	public static final int STATE_START = 0;
	public static final int STATE_INIT = 1;

	public static final int STATE_GAME = 2;
	public static final int STATE_MENU = 3;

	public static final int STATE_SPLASH = 4;
	public static final int STATE_LANG = 5;
	public static final int STATE_SOUND = 6;

	public static final int STATE_MENU_PLAYER = 8;

	// SCREEN TYPE
	public static final int SCREEN_GLOBAL = 0;
	public static final int SCREEN_LOCAL = 1;

	// GLOBAL VARIABLE

	public static int GameType;
	/**
	 * The state ticked and painted each frame; changed by InitGameState, or set directly by menu
	 * branches that need CloseGameState to see a particular state.
	 */
	public static int GameState;
	/**
	 * Pending state: written from each frame's tick result, consumed by the next frame's
	 * InitGameState, which resets it to STATE_NOCHANGE.
	 */
	public static int NextGameState;
	public static int NewState;
	public static int OldGameState;

	/**
	 * Set by Start_Paint once the logo has been drawn, so Start_Tick leaves STATE_START only after
	 * at least one visible frame.
	 */
	private boolean StatePaint;

	private static int width, height, fullheight;
	private static int totalwidth, totalheight;
	public static int vpadwidth, vpadheight;

	private static int cwidth, cheight;

	/**
	 * Mapped code of the key held down; keyReleased sets it back to 0.
	 */
	public static int UserKey;
	/**
	 * Mapped code of a fresh press; paint zeroes it at the end of every frame, so each press is
	 * seen by one frame's tick, status line and back check only.
	 */
	public static int AntiUserKey;
	/**
	 * When true, the next keyPressed also records its key in AntiUserKey; keyDown and keyReleased
	 * raise it, keyPressed lowers it.
	 */
	public static boolean FlagAntiUserKey;

	public static int Rayon, MaxRayon;
	private static int CurrentTick = 0;
	public static int Flash;

	/**
	 * Countdown of calls until GetFreeMem next measures memory.
	 */
	private int Gc;

	// IMAGES

	static Image img_splash = null;
	static Image img_back = null;
	static Image img_logo = null;
	private static Image img_buffer = null;

	public static Image img_softkeyBB = null;
	private Image img_warning = null;
	private static boolean Warning_Landscape = false;

	static Image img_img;
	public static BitmapFont font;

	// ***********************************
	// *****ECRAN PLEIN / ECRAN JEU ******
	// ***********************************

	public static Rect[] ScreenRect = new Rect[2];
	/**
	 * Index into ScreenRect read by the ScreenGet accessors: SCREEN_GLOBAL for the whole canvas,
	 * SCREEN_LOCAL for the centred play area.
	 */
	public static int ScreenId;
	private static boolean FlagFullScreen;
	/**
	 * True after a size change until the end of the next paint, which rebuilds the back buffer and
	 * resets font scrolling; Game_Paint also tells the running game.
	 */
	private static boolean ScreenChanged;

	// SOFT KEY
	public static final int SOFTKEY_VOID = -1;
	/**
	 * Soft key values double as frame indexes into the soft key strips: DrawSoftKey multiplies
	 * them by the frame width.
	 */
	public static final int SOFTKEY_VALID = 0;
	public static final int SOFTKEY_BACK = 1;
	public static final int SOFTKEY_PAUSE = 2;
	public static final int SOFTKEY_UNDO = 4;

	public static Image img_softkey;
	/**
	 * One fifth of softkey.png's width, set by Reset_All, so the strip holds five equal frames.
	 */
	private static int softkey_width;
	private static int softkey_height;

	public static int softkey_bb_width;
	public static int softkey_bb_height;

	// KEY ONE TWO BANNER
	private static int SoftKeyLeft;
	/**
	 * SOFTKEY_VOID hides a key, which also makes its matching isValid or isBack check fail.
	 */
	private static int SoftKeyRight;
	private static int Old_SoftKeyLeft;
	private static int Old_SoftKeyRight;

	// WAP LINK

	public static final int NO_WAPLINK = 0;
	public static final int WAPLINK_NO = 1;
	public static final int WAPLINK_URL = 2;

	public static int WapLink;
	public static String WapLinkUrl;
	public static int WapLinkColor;
	public static boolean WapLinkScreen;
	public static int OrientationType;

	public static final int ORIENTATION_NO = 0;
	public static final int ORIENTATION_DEFAULT = 1;
	public static final int ORIENTATION_PORT_LAND = 2;

	// PAUSE

	public static boolean RmsExist;
	/**
	 * Set by pause() and hideNotify(); during STATE_GAME the next paint turns it into the pause
	 * menu and clears it.
	 */
	public static boolean Pause;
	/**
	 * While true, InitGameState and CloseGameState are skipped, so going to the pause menu keeps
	 * the running game object and resuming does not rebuild it.
	 */
	public static boolean Continue;

	static EvleRex thismidlet;

	static boolean ResumeSound;

	/**
	 * Source x of the drawn soft key frame, or -1 when no key was drawn this frame; isValid and
	 * isBack read these.
	 */
	public static int off_left = -1;

	public static int off_right = -1;

	public static int off_bb_left = -1;

	public static int off_bb_right = -1;

	// GAME
	public static Win Windows;
	public Game_A game_a;
	public Game_B game_b;
	public Game_C game_c;

	public static int Type_Game;

	/**
	 * Offset that centres the 352x416 local area on the canvas, recomputed by ScreenChange.
	 */
	public static int DeltaX;

	public static int DeltaY;

	// ***** Update Notify *****

	static final int NOTIFY_SOUND = 0;
	static final int NOTIFY_PAINT = 1;

	/**
	 * Deferred notification set by showNotify or hideNotify and carried out by ResumeNotify during
	 * the next paint.
	 */
	static boolean UpdateNotify;
	static int UpdateNotify_Type;
	static int UpdateNotify_Val;

	// ***** GAME *****

	public static String Game_Lang;
	public static int Game_Name;
	public static boolean Game_SoundStatus;
	public static boolean Game_VibreStatus;

	/**
	 * Per-game records indexed by Game_Name, 0 to 2; ResetGame sets their defaults and Rms saves
	 * them.
	 */
	public static boolean[] GameFinish = new boolean[3];
	public static int[] Difficult = new int[3];

	public static int[][] Score = new int[3][3];
	public static int[][] Level = new int[3][3];
	/**
	 * Second index runs 0 to 59, matching ResetGame's clearing loop.
	 */
	public static int[][] LevelFinish = new int[3][60];

	boolean pointerDraged; // touch

	long pointerPressTime;

	// known pointer position on game screen
	public static int Pointer_Game_Drag_X;
	public static int Pointer_Game_Drag_Y;

	public static int Pointer_Delta_X = 0;
	public static int Pointer_Delta_Y = 0;
	public static int OldPointer_Delta_X = 0;
	public static int OldPointer_Delta_Y = 0;

	public static int Pointer_Dragged_Y = 0;
	public static int Pointer_Dragged_X = 0;

	public static boolean Pointer_TimeSwap = false;
	public static boolean Pointer_DoubleClick = false;
	public static long Pointer_TimeADoubleClick = 0;
	public static long Pointer_TimeBDoubleClick = 0;
	public static long Pointer_Time = 0;
	public static long Pointer_OldTime = 0;

	public static int Pointer_Drag_X = 0;
	public static int Pointer_Drag_Y = 0;

	public static int Pointer_Press_X = 0;
	public static int Pointer_Press_Y = 0;

	// Jauge * Bille

	public static int BPointer_Delta_X = 0;
	public static int BPointer_Delta_Y = 0;
	public static int BPointer_Dragged_Y = 0;
	public static int BPointer_Dragged_X = 0;
	// Splash Screen
	private int Splash_x;

	public static long m_time_now, m_time = 0;
	public static int numframes = 0;
	public static int fps = 0;

	public static String[] RText = null;

	/**
	 * Registers for global and key events and forces full screen. It then enters STATE_START by
	 * presetting NextGameState and calling InitGameState, which runs Start_Init to load the logo.
	 */
	public GameCanvas(EvleRex aInvoker) {
		super(aInvoker);

		GameCanvas.thismidlet = aInvoker;

		StatePaint = false;

		this.app = UiApplication.getUiApplication();
		this.app.addGlobalEventListener(this);
		UiApplication.getApplication().addKeyListener(this);
		this.app.addKeyListener(this);

		ResourceLoader.setMode(0);

		FlagFullScreen = false;

		GameApplication.canvas.setFullScreenMode(true);

		FlagFullScreen = true;

		vpadwidth = 0;
		vpadheight = 0;

		img_warning = LoadPng("/warning_landscape.png");

		Continue = false;

		NewState = STATE_NOCHANGE;
		NextGameState = STATE_START;
		InitGameState();

		ScreenChanged = false;
		ScreenSet(SCREEN_GLOBAL);

		// The rectangles must exist before ScreenChange fills them; an earlier call fails inside
		// its catch and leaves both unset.
		ScreenRect[SCREEN_GLOBAL] = new Rect();
		ScreenRect[SCREEN_LOCAL] = new Rect();

		ScreenStackReset();
		ScreenChange();
		GameType = -1;

	}

	/**
	 * Reads the canvas size, recomputes the screen rectangles and restarts the canvas timer with
	 * the same arguments resume uses; CurrentTick starts again from 0.
	 */
	public void start() {

		width = GameApplication.canvas.getWidth();
		height = GameApplication.canvas.getHeight();
		totalwidth = width;
		totalheight = height;

		ScreenChange();
		GameType = -1;

		Continue = false;
		CurrentTick = 0;
		GameApplication.canvas.startTimer(70, 1);
	}

	public void pause() {

		GameApplication.canvas.stopTimers();
		Pause = true;

	}

	public void resume() {
		GameApplication.canvas.startTimer(70, 1);
	}

	public void destroy() {
		GameApplication.canvas.stopTimers();
	}

	public void sizeChanged(int w, int h) {

		ScreenChanged = true;
		ScreenChange();

	}

	/**
	 * Recomputes both screen rectangles from the current canvas size; called by the constructor,
	 * start, sizeChanged and every paint. A width differing from the last known one flags
	 * ScreenChanged. Under default orientation a landscape canvas raises the warning flag and
	 * stops all sound.
	 */
	private synchronized void ScreenChange() {

		try {

			if ((totalwidth != GameApplication.canvas.getWidth()) && (!ScreenChanged))
				ScreenChanged = true;

			width = GameApplication.canvas.getWidth();
			height = GameApplication.canvas.getHeight();
			totalwidth = width;
			totalheight = height;

			if (OrientationType == ORIENTATION_DEFAULT) {
				if (totalwidth > totalheight) {
					Warning_Landscape = true;
					Audio.stopAllSound();
				} else
					Warning_Landscape = false;
			}

			// In landscape the width first loses vpadheight. Example: a 480x640 portrait canvas
			// gives DeltaX = (480-352)/2 = 64 and DeltaY = (640-416)/2 = 112; a 640x480 landscape
			// canvas gives 144 and 32.
			if (ScreenGetFormat() == 1) {
				width = width - vpadheight;

				DeltaX = (width - 352) / 2;
				DeltaY = (height - 416) / 2;
			} else {

				DeltaX = (width - 352) / 2;
				DeltaY = (height - 416) / 2;
			}

			// The global rect covers the canvas and the local rect is a fixed 352x416 at the
			// offsets; both store the full canvas size for ScreenGetFormat.
			ScreenRect[SCREEN_GLOBAL].SetRect(0, 0, width, height, totalwidth,
					totalheight);

			ScreenRect[SCREEN_LOCAL].SetRect(DeltaX, DeltaY, 352,
					416, totalwidth, totalheight);

		} catch (Exception e) {
		}

	}

	/**
	 * Builds the name, a newline, "V" and the version from the application properties; any
	 * exception returns "00.00.00" instead.
	 */
	public static String GetVersion() {
		String name = "";
		try {
			name = thismidlet.getAppProperty("MIDlet-Name");
			String version = thismidlet.getAppProperty("MIDlet-Version");
			return name + "\n" + "V" + version;
		} catch (Exception e) {
			return "00.00.00";
		}
	}

	/**
	 * Queues the work on the UI thread and returns true at once. The queued work stops the timers,
	 * asks the platform to open url and exits; if the request throws, the application still exits.
	 */
	public static boolean goToMIDP2Link(final String url) {
		UiApplication.getUiApplication().invokeLater(new Runnable() {
			public void run() {
				try {
					GameApplication.canvas.stopTimers();
					thismidlet.platformRequest(url);
					thismidlet.exit();
				} catch (Exception e) {
					thismidlet.exit();
				}
			}
		});
		return true;
	}

	public void eventOccurred(long guid, int data0, int data1, Object object0,
			Object object1) {

		// global application event: 1 hides the game, 2 shows it again
		if (guid == 5961289116197897667L) {
			if (data0 == 1) {
				hideNotify();
			} else if (data0 == 2) {
				showNotify();
			}
		}
	}

	public boolean keyChar(char key, int status, int time) {
		return false;
	}

	/**
	 * Converts the device key code with Keypad.key and then keyMap. FlagAntiUserKey is raised
	 * first so keyPressed also records this press in AntiUserKey. Returning true marks the event
	 * as consumed.
	 */
	public boolean keyDown(int keyCode, int time) {

		int key = Keypad.key(keyCode);

		FlagAntiUserKey = true;
		keyPressed(keyMap(key));

		return true;
	}

	/**
	 * Release clears UserKey through keyReleased; repeats go to keyRepeated, which does nothing.
	 */
	public boolean keyUp(int keyCode, int time) {

		keyReleased(keyMap(Keypad.key(keyCode)));

		return true;
	}

	public boolean keyRepeat(int keyCode, int time) {

		keyRepeated(keyMap(Keypad.key(keyCode)));
		return true;
	}

	public boolean keyStatus(int keyCode, int time) {
		return false;
	}

	/**
	 * Folds several raw key values onto one game code, so a digit key and its paired character
	 * codes act alike; unlisted values pass through unchanged. Example: 87 and 119 both return 49,
	 * and 50 returns itself.
	 */
	private int keyMap(int key) {
		int res = key;

		switch (key) {

		case 49:
		case 87:
		case 119:
			res = 49;
			break;

		case 50:
		case 69:
		case 101:
			res = 50;
			break;

		case 51:
		case 82:
		case 114:
			res = 51;
			break;

		case 52:
		case 83:
		case 115:
			res = 52;
			break;

		case 53:
		case 68:
		case 100:
			res = 53;
			break;

		case 54:
		case 70:
		case 102:
			res = 54;
			break;

		case 55:
		case 90:
		case 122:
			res = 55;
			break;

		case 56:
		case 88:
		case 120:
			res = 56;
			break;

		case 57:
		case 67:
		case 99:
			res = 57;
			break;

		case 48:
			res = 48;
			break;

		case 2:
		case 72:
		case 104:
			res = 2;
			break;

		case 6:
		case 78:
		case 110:
			res = 6;
			break;

		case 1:
		case 85:
		case 117:
			res = 1;
			break;

		case 5:
		case 75:
		case 107:
			res = 5;
			break;

		// All of these become 6010, the code isBack and the pause check look for.
		case -6:
		case 35:
		case 42:
		case 65:
		case 97:
		case 81:
		case 113:
			res = 6010;
			break;

		// 6020 is the code isValid and ForcedisValid look for.
		case -7:
		case 64:
		case 80:
		case 112:
			res = 6020;
			break;

		// -8 is the key Splash_Init's status line waits for and Splash_Tick checks.
		case -8:
		case -5:
		case 74:
		case 106:
			res = -8;
			break;

		}
		return res;
	}

	/**
	 * Stores the key as held; if the flag is up, it also records the key once in AntiUserKey and
	 * lowers the flag.
	 */
	public void keyPressed(int key) {

		UserKey = key;

		if (FlagAntiUserKey){
			AntiUserKey = key;
			FlagAntiUserKey = false;

		switch (key) {
		case 6:
			AntiUserKey = 6;
			UserKey = 6;
			break;
		case 1:
			AntiUserKey = 1;
			UserKey = 1;
			break;
		case 2:
			AntiUserKey = 2;
			UserKey = 2;
			break;
		case 5:
			AntiUserKey = 5;
			UserKey = 5;
			break;
		case -8:
			AntiUserKey = -8;
			UserKey = -8;
			break;
		}
		}

		// While the landscape warning is shown, every press is discarded so no state reacts to
		// input behind it.
		if (OrientationType == ORIENTATION_DEFAULT) {
			if (Warning_Landscape) {
				AntiUserKey = 0;
				UserKey = 0;
			}
		}

	}

	public void keyRepeated(int key) {

	}

	/**
	 * Raising the flag again lets the next keyPressed record a new press.
	 */
	public void keyReleased(int key) {

		UserKey = 0;
		FlagAntiUserKey = true;

	}

	public void pointerPressed(int px, int py) {
	}

	public static void Resetpointer() {
	}

	public void pointerReleased(int px, int py) {
	}

	public void pointerDragged(int px, int py) {
	}

	/**
	 * Queues a sound notification only while the menu is showing with ResumeSound set;
	 * ResumeNotify plays it in the next paint.
	 */
	public void showNotify() {

		if (GameState == STATE_MENU && ResumeSound) {
			UpdateNotify = true;
			UpdateNotify_Type = NOTIFY_SOUND;
			UpdateNotify_Val = 0;
		}

	}

	/**
	 * Stops all sound and sets Pause, which the next paint during play turns into the pause menu.
	 * In the menu it also queues the same sound notification as showNotify.
	 */
	public void hideNotify() {

		Audio.stopAllSound();

		if (GameState == STATE_MENU && ResumeSound) {
			UpdateNotify = true;
			UpdateNotify_Type = NOTIFY_SOUND;
			UpdateNotify_Val = 0;
		}

		Pause = true;

	}

	/**
	 * Forwards event 1 to the game chosen by Game_Name, skipping a game that has not been built.
	 */
	public void GameEvent(int Event) {

		switch (Game_Name) {

		case 0:
			if (game_a != null)
				game_a.GameEvent(1);
			break;

		case 1:
			if (game_b != null)
				game_b.GameEvent(1);
			break;

		case 2:
			if (game_c != null)
				game_c.GameEvent(1);
			break;

		}
	}

	/**
	 * The game receives the width and height of the currently selected screen rectangle and
	 * ScreenGetFormat. From Game_Paint, after GameStatePaint's ScreenSet(SCREEN_LOCAL), that is
	 * 352x416.
	 */
	public void GameScreenChange(int width, int height, int lscreen) {

		switch (Game_Name) {

		case 0:
			if (game_a != null)
				game_a.GameScreenChange(ScreenGetWidth(), ScreenGetHeight(),
						ScreenGetFormat());
			break;

		case 1:
			if (game_b != null)
				game_b.GameScreenChange(ScreenGetWidth(), ScreenGetHeight(),
						ScreenGetFormat());
			break;

		case 2:
			if (game_c != null)
				game_c.GameScreenChange(ScreenGetWidth(), ScreenGetHeight(),
						ScreenGetFormat());
			break;

		}
	}

	public void GameInit() {

	}

	public void GameExit() {

	}

	public void GameLoad() {
	}

	public void GameSave() {
	}

	public int GameTick() {

		return GameCanvas.STATE_NOCHANGE;
	}

	public void GamePaint(Graphics g) {

	}

	/**
	 * One frame of the whole program. Exceptions are caught and printed, so a failing frame is
	 * abandoned while later paints still run.
	 */
	public void paint(Graphics g) {
		try {
			ScreenChange();
			width = GameApplication.canvas.getWidth();
			height = GameApplication.canvas.getHeight();
			totalwidth = width;
			totalheight = height;
			Utils.SetClip(g, 0, 0, width, height);

			// Under default orientation a wider-than-tall canvas shows only the warning image and
			// returns before any tick, so the game stays frozen until the device turns back.
			if (OrientationType == ORIENTATION_DEFAULT) {
				if (totalwidth > totalheight)
					Warning_Landscape = true;
				else
					Warning_Landscape = false;

				if (Warning_Landscape == true) {

					ScreenPush();
					ScreenSet(SCREEN_GLOBAL);

					ClearScreen(g, 0x000000);
					Utils.DrawCenterImage(g, img_warning);

					ScreenChanged = false;

					ScreenPop();

					return;
				}
			} else {

				width = GameApplication.canvas.getWidth();
				height = GameApplication.canvas.getHeight();
				totalwidth = width;
				totalheight = height;
				Utils.SetClip(g, 0, 0, width, height);

			}

			Graphics img_gr = g;

			// After a size change the old buffer has the wrong size, so it is dropped and rebuilt
			// at the canvas size; if no buffer exists, drawing goes straight to g.
			if (ScreenChanged) {
				img_buffer = null;
			}

			if (null == img_buffer)
				img_buffer = Image.createImage(GameApplication.canvas.getWidth(),
						GameApplication.canvas.getHeight());

			if (null != img_buffer)
				img_gr = img_buffer.getGraphics();

			// Order matters. The change asked for last frame is applied first, and then the
			// current state ticks. Painting is skipped when the tick asks for a change, and
			// CloseGameState then closes the state being left while GameState still names it.
			// Example: Splash_Tick returns STATE_MENU, so Splash_Close runs this frame and
			// Menu_Init runs next frame.
			InitGameState();

			// TICK

			NextGameState = GameStateTick(GameState);

			// PAINT

			GameStatePaint(img_gr, GameState);

			// CLOSE
			CloseGameState();

			// Soft keys and the status line are drawn after the state so they sit on top;
			// DrawSoftKey also sets the off_ values that the back check below relies on.
			DrawSoftKey(img_gr);

			if (GameState == STATE_GAME || GameState == STATE_SPLASH
					|| GameState == STATE_MENU_PLAYER) {
				Status_Paint(img_gr);
			}

			// Back or Pause during play opens pause menu 10 without closing the game. Continue
			// makes InitGameState and CloseGameState skip, and the current soft keys are saved for
			// RestoreSoftKey on resume.
			if (GameState == GameCanvas.STATE_GAME)
				if (isBack() || Pause) {
					GameType = -1;

					SaveSoftKey();

					OldGameState = GameState;
					NextGameState = STATE_NOCHANGE;
					NewState = STATE_MENU;
					GameState = STATE_MENU;
					Menu.InitMenu(10);
					Menu.ResetMenu(10);

					Continue = true;
					Audio.stopAllSound();
					Pause = false;

				}

			// Both counters advance once per painted frame; CurrentTick drives Init_Tick's
			// 56-frame delay.
			CurrentTick++;
			Flash++;

			GetFreeMem(30);

			// Consumes the press so it acts for this frame only.
			AntiUserKey = 0;

			ResumeNotify();

			// The banner is drawn over every state except play, start and init.
			if (GameState != GameCanvas.STATE_GAME
					&& GameState != GameCanvas.STATE_START
					&& GameState != GameCanvas.STATE_INIT)
				Menu.MenuPaintBanner(img_gr);

			// Copies the finished buffer to the screen in one step.
			if (null != img_buffer)
				GraphicsHelper.drawImageRegion(g, img_buffer, 0, 0,
						img_buffer.getWidth(), img_buffer.getHeight(), 0, 0, 0,
						Graphics.TOP | Graphics.LEFT);

			if (ScreenChanged) {
				if (font != null)
					font.ResetScroll();
			}

			ScreenChanged = false;

		} catch (Exception e) {
			System.out.println("********************************");
			System.out.println("PAINT EXEPTION : " + e.toString());
			e.printStackTrace();
		}

	}

	public void DebugVpad(Graphics g) {

	}

	/**
	 * Each state's tick returns the next state or STATE_NOCHANGE; an unknown state also returns
	 * STATE_NOCHANGE.
	 */
	public int GameStateTick(int GameState) {

		switch (GameState) {

		case GameCanvas.STATE_START:
			return Start_Tick();

		case GameCanvas.STATE_INIT:
			return Init_Tick();

		case GameCanvas.STATE_MENU:
			return Menu_Tick();

		case GameCanvas.STATE_GAME:
			return Game_Tick();

		case STATE_MENU_PLAYER:
			return Menu_Player_Tick();

		case GameCanvas.STATE_SPLASH:
			return Splash_Tick();

		case GameCanvas.STATE_LANG:
			return Lang_Tick();

		case GameCanvas.STATE_SOUND:
			return Sound_Tick();
		}

		return STATE_NOCHANGE;
	}

	/**
	 * Skipped when a change is pending, so a state is not drawn after asking to leave. Otherwise
	 * it selects the screen rectangle for the state before calling its paint: global for init,
	 * local for the rest.
	 */
	public void GameStatePaint(Graphics g, int GameState) {

		if (NextGameState != STATE_NOCHANGE) // CHANGEMENT D'ETAT
			return;

		switch (GameState) {

		case GameCanvas.STATE_START:
			ScreenSet(SCREEN_LOCAL);
			Start_Paint(g);
			break;

		case GameCanvas.STATE_INIT:
			ScreenSet(SCREEN_GLOBAL);
			Init_Paint(g);
			break;

		case GameCanvas.STATE_MENU:
			ScreenSet(SCREEN_LOCAL);
			Menu_Paint(g);
			break;

		case GameCanvas.STATE_GAME:
			ScreenSet(SCREEN_LOCAL);
			Game_Paint(g);
			break;

		case STATE_MENU_PLAYER:
			ScreenSet(SCREEN_LOCAL);
			Menu_Player_Paint(g);
			break;

		case GameCanvas.STATE_SPLASH:
			ScreenSet(SCREEN_LOCAL);
			Splash_Paint(g);
			break;

		case GameCanvas.STATE_LANG:
			ScreenSet(SCREEN_LOCAL);
			Lang_Paint(g);
			break;

		case GameCanvas.STATE_SOUND:
			ScreenSet(SCREEN_LOCAL);
			Sound_Paint(g);
			break;

	}
	}

	/**
	 * Runs at most one queued notification per frame and clears the flag first; NOTIFY_PAINT does
	 * nothing.
	 */
	public static void ResumeNotify() {

		if (UpdateNotify) {
			UpdateNotify = false;
			switch (UpdateNotify_Type) {

			case NOTIFY_SOUND:
				Audio.incomingplay(UpdateNotify_Val, -1);
				break;

			case NOTIFY_PAINT:
				break;

			}
		}
	}

	/**
	 * Draws the current soft keys in full-canvas coordinates, each value picking a frame from both
	 * strips. The left key goes near the right edge with its second-strip frame just left of it;
	 * the right key goes at x = 2 with its frame just right of it.
	 */
	public void DrawSoftKey(Graphics g) {

		ScreenPush();
		ScreenSet(SCREEN_GLOBAL);

		int SCREEN_WIDTH = ScreenGetWidth();
		int SCREEN_HEIGHT = ScreenGetHeight();

		// Offsets are reset every frame, so a hidden key leaves -1 and isValid or isBack cannot
		// fire for it.
		off_left = -1;
		off_right = -1;

		off_bb_left = -1;
		off_bb_right = -1;

		if (SoftKeyLeft == SOFTKEY_VOID && SoftKeyRight == SOFTKEY_VOID) {
			ScreenPop();
			return;
		}

		// Example: SOFTKEY_PAUSE, 2, with 40-pixel frames gives source x 80, the third frame.
		if (SoftKeyLeft != SOFTKEY_VOID)
			off_left = (SoftKeyLeft) * softkey_width;

		if (SoftKeyRight != SOFTKEY_VOID)
			off_right = (SoftKeyRight) * softkey_width;

		if (SoftKeyLeft != SOFTKEY_VOID)
			off_bb_left = (SoftKeyLeft) * softkey_bb_width;

		if (SoftKeyRight != SOFTKEY_VOID)
			off_bb_right = (SoftKeyRight) * softkey_bb_width;

		// Both keys sit 2 pixels above the bottom edge.
		int dy = SCREEN_HEIGHT - softkey_height - 2;

		if (off_left != -1) {
			int dx = SCREEN_WIDTH - softkey_width - 2;
			Utils.DrawRegion(g, img_softkey, dx, dy, off_left, 0,
					softkey_width, softkey_height);

			Utils.DrawRegion(g, img_softkeyBB, dx - softkey_width, dy,
					off_bb_left, 0, softkey_bb_width, softkey_bb_height);
		}

		if (off_right != -1) {
			int dx = 2;
			Utils.DrawRegion(g, img_softkey, dx, dy, off_right, 0,
					softkey_width, softkey_height);
			Utils.DrawRegion(g, img_softkeyBB, dx + softkey_width, dy,
					off_bb_right, 0, softkey_bb_width, softkey_bb_height);
		}

		ScreenPop();
	}

	public void FreeResPack() {
		System.gc();
	}

	/**
	 * Applies the pending state: runs its _Init, commits it to GameState and clears NextGameState.
	 * It also wipes key input, so the press that caused the change does not act again in the new
	 * state. It does nothing while Continue is set or no change is pending.
	 */
	public synchronized void InitGameState() {

		if (Continue)
			return;

		if (NextGameState == STATE_NOCHANGE)
			return;

		GameType = -1;

		switch (NextGameState) {
		case GameCanvas.STATE_START:
			Start_Init();
			break;

		case GameCanvas.STATE_INIT:
			Init_Init();
			break;

		case GameCanvas.STATE_MENU:
			Menu_Init();
			break;

		case GameCanvas.STATE_GAME:
			Game_Init();
			break;

		case STATE_MENU_PLAYER:
			Menu_Player_Init();
			break;

		case GameCanvas.STATE_SPLASH:
			Splash_Init();
			break;

		case GameCanvas.STATE_LANG:
			Lang_Init();
			break;

		case GameCanvas.STATE_SOUND:
			Sound_Init();
			break;
		}

		GameState = NextGameState;
		NextGameState = STATE_NOCHANGE;

		UserKey = 0;
		AntiUserKey = 0;
		FlagAntiUserKey = true;

		previousTiming = -1;
	}

	/**
	 * Runs the _Close of the state being left. It must run before the next InitGameState, which
	 * overwrites GameState. It is skipped when nothing is pending or Continue is set, and after a
	 * close it deactivates Windows.
	 */
	public void CloseGameState() {

		if (NextGameState == STATE_NOCHANGE)
			return;

		if (Continue)
			return;

		switch (GameState) {
		case GameCanvas.STATE_START:
			Start_Close();
			break;

		case GameCanvas.STATE_INIT:
			Init_Close();
			break;

		case GameCanvas.STATE_MENU:
			Menu_Close();
			break;

		case GameCanvas.STATE_GAME:
			Game_Close();
			break;

		case STATE_MENU_PLAYER:
			Menu_Player_Close();
			break;

		case GameCanvas.STATE_SPLASH:
			Splash_Close();
			break;

		case GameCanvas.STATE_LANG:
			Lang_Close();
			break;

		case GameCanvas.STATE_SOUND:
			Sound_Close();
			break;
		}

		Windows.Win_Activate(false);
		previousTiming = -1;
	}

	public void SetNextGameState(int nextState) {
		NextGameState = nextState;

	}

	/**
	 * Checks memory on every 71st call only: Gc counts down from 70, and the check runs when it is
	 * 0. Collection is requested when free memory is below the given percent of total. Example: a
	 * 4,000,000-byte total at 30 percent sets a limit of 1,200,000.
	 */
	public void GetFreeMem(int MinimumPercentAllowed) {

		if (Gc > 0) {
			Gc--;
			return;
		}

		Gc = 70;

		TMEM = Runtime.getRuntime().totalMemory();
		FMEM = Runtime.getRuntime().freeMemory();

		long PercentFree;

		PercentFree = (TMEM * MinimumPercentAllowed) / 100;
		if (FMEM < PercentFree) {
			System.gc();
		}
	}

	/**
	 * True only for a fresh 6020 press while a left soft key is shown; ForcedisValid drops the
	 * soft key condition.
	 */
	public static boolean isValid() {
		if (off_left != -1)
			if (AntiUserKey == 6020)
				return true;
		return false;
	}

	public static boolean ForcedisValid() {
		if (AntiUserKey == 6020)
			return true;

		return false;
	}

	/**
	 * True only for a fresh 6010 press while a right soft key is shown, such as pause during play.
	 */
	public static boolean isBack() {

		if (off_right != -1) {
			if (AntiUserKey == 6010)
				return true;
		}

		return false;
	}

	public void onTimerTick() {
	}

	// Metod Etat
	public void Splash_Init() {

		img_splash = ResourceLoader.loadImageBank(58, 4);

		// Starts the image fully off the left edge so Splash_Paint can slide it in.
		Splash_x = -Utils.ImGetWidth(img_splash);

		CurrentTick = 0;

		// Shows label 32 as a selected, flashing status line that waits for key -8, with no soft
		// keys.
		Status_Set(32, -8, STATUS_TYPE_SELECT | STATUS_TYPE_FLASH);
		SetSoftKey(SOFTKEY_VOID, SOFTKEY_VOID);
	}

	public void Splash_Close() {
		img_splash = null;
	}

	/**
	 * Status_Paint runs after the tick, so a press it accepts is seen one frame later through
	 * Status_Status; a -8 press is also accepted here directly.
	 */
	public int Splash_Tick() {
		if (Status_Status == STATUS_VALID)
			return STATE_MENU;

		if (AntiUserKey == -8)
			return STATE_MENU;

		return STATE_NOCHANGE;
	}

	public void Splash_Paint(Graphics g) {
		int d;
		int dx, dy;

		Menu.MenuSkinNoBanner(g);

		ScreenPush();
		ScreenSet(SCREEN_GLOBAL);

		// dx here holds the height below the banner; the image is centred vertically in it, then
		// pushed 8 pixels lower.
		dx = ScreenRect[SCREEN_GLOBAL].height - Menu.bannersizey;
		d = ScreenRect[SCREEN_GLOBAL].width >> 1;
		d = d - (Utils.ImGetWidth(img_splash) >> 1);
		dy = (dx - Utils.ImGetHeight(img_splash)) >> 1;
		dy += Menu.bannersizey;

		dy += 8;

		Utils.DrawImage(g, img_splash, Splash_x, dy);
		// Each frame halves the gap to the centred x with integer division. Example: a 200-wide
		// image on a 480 canvas gives d = 140, and x goes -200, -30, 55, 97, 118, 129, 134, 137,
		// 138, 139, then stays there because a gap of 1 halves to 0.
		Splash_x += ((d - Splash_x) / 2);

		ScreenPop();

	}

	public void Lang_Init() {

		Menu.ResetMenu(6);
		Menu.InitMenu(6);

		SetSoftKey(SOFTKEY_VALID, SOFTKEY_VOID);
	}

	public void Lang_Close() {
		Rms.SavePref();
	}

	/**
	 * Any menu selection moves on to the sound menu, whose own selection leads to the splash.
	 */
	public int Lang_Tick() {

		if (Menu.TickMenu() != -1) {
			return STATE_SOUND;
		}

		return STATE_NOCHANGE;
	}

	public void Lang_Paint(Graphics g) {

		Menu.PaintMenu(g);

	}

	public void Sound_Init() {

		Menu.ResetMenu(7);
		Menu.InitMenu(7);

		SetSoftKey(SOFTKEY_VALID, SOFTKEY_VOID);
	}

	public void Sound_Close() {
		SetSoftKey(SOFTKEY_VOID, SOFTKEY_VOID);
	}

	public int Sound_Tick() {

		if (Menu.TickMenu() != -1) {
			return STATE_SPLASH;
		}

		return STATE_NOCHANGE;
	}

	public void Sound_Paint(Graphics g) {
		Menu.PaintMenu(g);
	}

	/**
	 * ResumeSound enables the sound notification in showNotify and hideNotify.
	 */
	public void Menu_Init() {

		ResumeSound = true;

		// Menu 0 is rebuilt unless a branch that prepared menu 1 itself set NoReset; the flag is
		// consumed just below.
		if (!Menu.NoReset) {

			Menu.ResetMenu(0);
			Menu.InitMenu(0);
		}

		Menu.NoReset = false;

	}

	public void Menu_Close() {

	}

	/**
	 * Acts on one menu selection: 100, 101 and 110 pick a game and open the player menu; 133
	 * resumes; 134 and 136 leave the paused game; 131 exits.
	 */
	public int Menu_Tick() {
		int value = Menu.TickMenu();

		if (value != -1) {

			Pause = false;

			switch (value) {

			case 100:
				Type_Game = 100;
				Game_Name = 0;
				return STATE_MENU_PLAYER;

			case 101:
				Type_Game = 101;
				Game_Name = 1;
				return STATE_MENU_PLAYER;

			case 110:
				Type_Game = 110;
				Game_Name = 2;
				return STATE_MENU_PLAYER;

			// Resume applies only when the pause came from play. GameState is set directly because
			// InitGameState is skipped while Continue holds; then the saved soft keys return and
			// event 1 goes to the game.
			case 133:
				Continue = true;
				if (OldGameState == STATE_GAME) {
					NextGameState = STATE_GAME;
					GameState = STATE_GAME;
					RestoreSoftKey();
					GameEvent(1);
					return STATE_GAME;
				}
				break;

			case 134:
				Continue = false;
				NextGameState = STATE_MENU;
				NewState = STATE_MENU;
				// GameState is set to STATE_GAME so this frame's CloseGameState runs Game_Close,
				// dropping the paused game and saving preferences. Menu_Init then keeps menu 1
				// because NoReset is set.
				GameState = STATE_GAME;
				Menu.NoReset = true;
				Menu.ResetMenu(1);
				Menu.InitMenu(1);
				Menu.PopMenu();
				return STATE_MENU;

			case 131:
				Audio.stopAllSound();
				thismidlet.exit();
				break;

			// Same as 134, except Menu_Init rebuilds menu 0 because NoReset stays unset.
			case 136:
				Continue = false;
				NextGameState = STATE_MENU;
				NewState = STATE_MENU;
				GameState = STATE_GAME;
				return STATE_MENU;

			}
		}

		return STATE_NOCHANGE;
	}

	public void Menu_Paint(Graphics g) {

		Menu.PaintMenu(g);

	}

	public void Init_Init() {

	}

	public void Init_Close() {
		img_logo = null;
	}

	/**
	 * Holds the logo for 56 frames, counted from the reset in Reset_All. When saved preferences
	 * exist, the language menu is skipped.
	 */
	public int Init_Tick() {
		if (CurrentTick >= 56) {
			if (RmsExist)
				return STATE_SOUND;
			else
				return STATE_LANG;
		}
		return STATE_NOCHANGE;
	}

	public void Init_Paint(Graphics g) {

		ScreenPush();
		ScreenSet(SCREEN_GLOBAL);

		ClearScreen(g, 0x590159);

		int dx = (GameApplication.canvas.getWidth() - Utils.ImGetWidth(img_logo)) >> 1;
		int dy = (GameApplication.canvas.getHeight() - Utils.ImGetHeight(img_logo)) >> 1;

		Utils.DrawImage(g, img_logo, dx, dy);

		ScreenPop();

	}

	public void Start_Init() {

		img_logo = LoadPng("/logo.png");

		CurrentTick = 0;

		StatePaint = false;

	}

	public void Start_Close() {
		Reset_All();
	}

	/**
	 * Example: frame 1 ticks with StatePaint false and paints the logo. Frame 2 returns
	 * STATE_INIT, so Start_Close runs Reset_All while the logo stays up. Frame 3 enters
	 * STATE_INIT, which draws the same logo until Init_Close frees it.
	 */
	public int Start_Tick() {

		if (StatePaint)
			return STATE_INIT;

		return STATE_NOCHANGE;
	}

	public void Start_Paint(Graphics g) {

		ScreenPush();
		ScreenSet(SCREEN_GLOBAL);

		ClearScreen(g, 0x590159);

		int dx = (GameApplication.canvas.getWidth() - Utils.ImGetWidth(img_logo)) >> 1;
		int dy = (GameApplication.canvas.getHeight() - Utils.ImGetHeight(img_logo)) >> 1;

		Utils.DrawImage(g, img_logo, dx, dy);

		ScreenPop();

		StatePaint = true;

	}

	/**
	 * Stops sound, then builds and initialises a new game object for Type_Game; during play only
	 * the right soft key, pause, is shown.
	 */
	public void Game_Init() {

		switch (Type_Game) {
		case 100:
			Audio.stopAllSound();
			game_a = new Game_A();
			game_a.GameInit();
			break;

		case 101:
			Audio.stopAllSound();
			game_b = new Game_B();
			game_b.GameInit();
			break;

		case 110:
			Audio.stopAllSound();
			game_c = new Game_C();
			game_c.GameInit();
			break;

		}

		Pause = false;
		ResumeSound = false;

		SetSoftKey(SOFTKEY_VOID, SOFTKEY_PAUSE);
	}

	/**
	 * Lets the game finish with GameExit, drops it and saves preferences, so scores recorded
	 * during play are stored.
	 */
	public void Game_Close() {

		switch (Type_Game) {

		case 100:

			if (game_a != null)
				game_a.GameExit();

			game_a = null;
			break;

		case 101:

			if (game_b != null)
				game_b.GameExit();

			game_b = null;
			break;

		case 110:

			if (game_c != null)
				game_c.GameExit();

			game_c = null;
			break;

		}

		Rms.SavePref();
	}

	// A finished game goes back to the difficulty list: its sound stops, it is marked finished and
	// the menu comes back without a reset. Returns 8, the state the games' GameTick hands on.
	public static int Game_BackToMenu() {
		Audio.stopAllSound();
		SetGameFinish(true);
		Continue = false;
		NextGameState = 8;
		NewState = 8;
		// 2 is STATE_GAME, so a CloseGameState in the same frame closes the game, as with menu
		// choice 134.
		GameState = 2;
		Menu.NoReset = true;
		Menu.ResetMenu(1);
		Menu.InitMenu(1);
		Menu.PopMenu();
		return 8;
	}

	/**
	 * A Type_Game outside the three returns -1, which equals STATE_NOCHANGE.
	 */
	public int Game_Tick() {

		switch (Type_Game) {

		case 100:

			return game_a.GameTick();

		case 101:

			return game_b.GameTick();

		case 110:

			return game_c.GameTick();

		}

		return -1;
	}

	public void Game_Paint(Graphics g) {

		// The game is told about a size change before it paints.
		if (ScreenChanged) {
			GameScreenChange(width, height, ScreenGetFormat());
		}

		switch (Type_Game) {

		case 100:

			game_a.GamePaint(g);
			break;

		case 101:

			game_b.GamePaint(g);
			break;

		case 110:

			game_c.GamePaint(g);
			break;

		}

	}

	public void Menu_Player_Init() {
		Menu_Players.Init();
	}

	public void Menu_Player_Close() {
		Menu_Players.Exit();
	}

	public int Menu_Player_Tick() {
		return Menu_Players.Tick();
	}

	public void Menu_Player_Paint(Graphics g) {
		Menu_Players.Paint(g);
	}

	// Utilitaire
	private void DrawKey(Graphics g) {

		Utils.SetColor(g, 0x000000);

		gdrawString(g, "key = " + UserKey + "." + AntiUserKey, 16, 128, 0);

		Utils.SetColor(g, 0xFFFFFF);

		gdrawString(g, "key = " + UserKey + "." + AntiUserKey, 16 + 1,
				128 + 1, 0);

	}

	/**
	 * Counts paints and publishes the count once 1000 ms have passed, so fps is the number of
	 * frames in the last full window; the text is drawn twice, one pixel apart, as a shadow.
	 */
	private void DrawFps(Graphics g) {

		m_time_now = System.currentTimeMillis();

		numframes++;
		if ((m_time_now - m_time) >= 1000) {
			fps = numframes;
			numframes = 0;
			m_time = m_time_now;
		}

		Utils.SetColor(g, 0x000000);

		gdrawString(g, "fps: " + fps, width / 4, 32, 0);

		Utils.SetColor(g, 0xFFFFFF);

		gdrawString(g, "fps: " + fps, width / 4 + 1, 32 + 1, 0);

	}

	long TMEM = 0;
	long FMEM = 0;
	long OMEM = 0;
	long MMEM = 0;

	private void DrawMem(Graphics g) {

		TMEM = Runtime.getRuntime().totalMemory();
		FMEM = Runtime.getRuntime().freeMemory();
		OMEM = TMEM - FMEM;

		if (OMEM > MMEM)
			MMEM = OMEM;

		if (OMEM > 0) {

			// Example: on a 480-wide canvas with 1,000,000 of 4,000,000 bytes used, the red bar is
			// 479*1000000/4000000 = 119 pixels long.
			long r = ((width - 1) * OMEM / TMEM);

			g.setColor(0, 0, 0xFF);

			g.fillRect(0, 0, width, 8);

			g.setColor(0xFF, 0, 0);

			g.fillRect(0, 0, (int) r, 8);

			// A white mark shows the highest usage seen, MMEM, on the same scale.
			long m = ((width - 1) * MMEM / TMEM);

			g.setColor(0xFF, 0xFF, 0xFF);

			g.fillRect((int) m, 0, 1, 8);

			g.setColor(0x80, 0, 0);

			g.drawRect(0, 0, width - 1, 8);

		}

	}

	public static void gdrawString(Graphics g, String S, int x, int y,
			int anchor) {

		if (S != null) {
			g.drawString(S, x, y, anchor);
		}
	}

	/**
	 * Returns null rather than throwing when the image cannot be created.
	 */
	public static Image LoadPng(String _fl) {
		try {

			return Image.createImage(_fl);
		} catch (Exception eee) {
		}
		return null;
	}

	public static void showAlert(String str) {
	}

	// GESTION DES SOFTKEY
	/**** affectation des softkeys ****/
	static void SetSoftKey(int Left, int Right) {
		SoftKeyLeft = Left;
		SoftKeyRight = Right;

	}

	/**
	 * Saved when play pauses and restored by the resume menu choice.
	 */
	static void SaveSoftKey() {
		Old_SoftKeyLeft = SoftKeyLeft;
		Old_SoftKeyRight = SoftKeyRight;
	}

	static void RestoreSoftKey() {
		SoftKeyLeft = Old_SoftKeyLeft;
		SoftKeyRight = Old_SoftKeyRight;
	}

	static String StrSoftKey[] = { "", "", "", "", "", "", };

	static String GetSoftKey(int key) {
		return StrSoftKey[key];
	}

	static String refstatic = "";

	/**
	 * Replaces the label table with the one from "/LG_" plus the language. The resource holds a
	 * two-byte big-endian count, then that many strings read by CustomReadString; first bytes 0x00
	 * 0x03 mean 3 labels. On failure the old table is gone and ReadLabel returns ".?."; Game_Lang
	 * and the saved preferences change only on success.
	 */
	public static void InitLabelLanguage(String language) {

		InputStream st;

		if (RText != null) {
			for (int i = 0; i < RText.length; i++) {
				RText[i] = null;
			}

			RText = null;
		}

		try {
			st = ResourceLoader.openResource("/LG_" + language);

			DataInputStream fi = new DataInputStream(st);
			// Read number of string to read
			int len = ((fi.read() & 255) << 8) | (fi.read() & 255);

			RText = new String[len];

			for (int a = 0; a < len; a++) {

				RText[a] = CustomReadString(fi);

			}

			fi.close();
			Game_Lang = language;
			Rms.SavePref();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads a two-byte big-endian length, then that many bytes as one char each, so each byte maps
	 * to a single character. An error returns an empty string.
	 */
	public static String CustomReadString(DataInputStream fi) {

		StringBuffer chaine = new StringBuffer(256);

		try {
			int length = ((fi.read() & 255) << 8) | (fi.read() & 255);
			for (int i = 0; i < length; i++) {
				chaine.append((char) fi.read());
			}
			return new String(chaine);
		} catch (Exception e) {
		}

		return new String("");
	}

	/**
	 * A bad index or a missing table gives ".?." instead of an exception.
	 */
	public static String ReadLabel(int index) {
		try {

			return RText[index];
		} catch (Exception e) {
			return ".?.";
		}

	}

	private static Vector Language_Vector;
	private static int Language_Nb;
	public static String[] Language_String;

	/**
	 * Splits "/lang.ini" into lines on CR or LF bytes, skips empty lines and stores the rest in
	 * Language_String. Reading stops at the first byte that is not positive. On error Language_Nb
	 * becomes 1.
	 */
	public void InitFileLanguage() {
		try {
			Language_Vector = new Vector();

			InputStream fin = null;

			fin = ResourceLoader.openResource("/lang.ini");

			StringBuffer word = new StringBuffer();

			int r;

			while ((r = fin.read()) > 0) {
				if ((r == 13) || (r == 10)) {
					if (word.length() != 0) {
						Language_Vector.addElement(word.toString());
						word.delete(0, word.length());
					}
				} else {
					word.append((char) r);
				}
			}

			fin.close();

			Language_Nb = Language_Vector.size();
			Language_String = new String[Language_Nb];

			for (int i = 0; i < Language_Nb; i++) {
				Language_String[i] = new String(
						(String) Language_Vector.elementAt(i));

			}

		} catch (Exception e) {
			Language_Nb = 1;
		}
	}

	// Wap Link

	public void LoadGmg() {
		// Default value
		WapLinkColor = 0x000000;
		WapLinkScreen = false;
		// Defaults are set first, so a property that is missing or fails to read keeps them.
		OrientationType = ORIENTATION_DEFAULT;

		String str = null;
		InputStream is = null;

		try {
			System.gc();

			String orientation = thismidlet.getAppProperty("INFUSIO-ORIENTATION-TYPE");
			if (orientation != null)
				if (orientation.toLowerCase().equals("port-land"))
					OrientationType = ORIENTATION_PORT_LAND;

			// Wap Link
			str = thismidlet.getAppProperty("INFUSIO-WAPLINK-ACTIVATE");
			// When the activate property is present and not "no", the link-name property gives the
			// name of a second property that holds the URL.
			if (str != null) {
				if (str.toLowerCase().equals("no")) {
					WapLink = WAPLINK_NO;
					WapLinkUrl = new String("");
				} else {
					WapLink = WAPLINK_URL;
					String refwaplink = thismidlet
							.getAppProperty("INFUSIO-WAPLINK-NAME");
					WapLinkUrl = new String(thismidlet.getAppProperty(refwaplink));
				}
			} else {
				WapLink = NO_WAPLINK;
				WapLinkUrl = new String("");
			}

			String prevScreen = thismidlet.getAppProperty("INFUSIO-WAPLINK-PREVSCREEN");
			if (prevScreen != null) {
				if (prevScreen.toLowerCase().equals("yes"))
					WapLinkScreen = true;
			} else
				WapLinkScreen = false;

			String color = thismidlet
					.getAppProperty("INFUSIO-WAPLINK-BACKGROUND-COLOR");
			// A colour is accepted with or without a leading "#".
			if (color != null)
				WapLinkColor = ParseWapLinkColor(color.startsWith("#") ? color : "#" + color);

		} catch (Exception e) {
			// If any read throws, the link is turned off and the URL becomes "?".
			WapLink = NO_WAPLINK;
			WapLinkUrl = new String("?");
		}

		System.out.println("*************************************");
		System.out.println("INFUSIO-WAPLINK-ACTIVATE:\t" + str);
		System.out.println("WapLinkUrl:\t\t\t\t\t" + WapLinkUrl);
		System.out.println("WapLinkColor:\t\t\t\t" + WapLinkColor);
		System.out.println("WapLinkScreen:\t\t\t\t" + WapLinkScreen);
		System.out.println("*************************************");

	}

	/**
	 * Reads six hex digits after the first character, two per component. Example: "#1A2B3C" gives
	 * r = 26, g = 43 and b = 60, and returns 0x1A2B3C. A non-hex digit stops parsing and leaves
	 * the remaining components at 0.
	 */
	public int ParseWapLinkColor(String str) {

		int r, g, b;
		r = g = b = 0;

		try {
			r = 16 * Integer.parseInt(str.substring(1, 2), 16);
			r += Integer.parseInt(str.substring(2, 3), 16);
			g = 16 * Integer.parseInt(str.substring(3, 4), 16);
			g += Integer.parseInt(str.substring(4, 5), 16);
			b = 16 * Integer.parseInt(str.substring(5, 6), 16);
			b += Integer.parseInt(str.substring(6, 7), 16);
		} catch (NumberFormatException nfe) {
			System.out.println("ERR : " + nfe.toString());
		}

		return (r << 16) + (g << 8) + b;

	}

	// GameReset
	public void ResetGame() {

		// These defaults are later overridden by Rms.LoadPref in Reset_All.
		Game_Lang = "EN";
		Game_SoundStatus = false;
		Game_VibreStatus = false;

		// CALORI/SHOPPING/PIXEL
		GameFinish[0] = true;
		GameFinish[1] = true;
		GameFinish[2] = true;
		Difficult[0] = 0;
		Difficult[1] = 0;
		Difficult[2] = 0;

		// Game 0's scores start high and keep the lowest value through BUpdateHiScore; the other
		// games start at 0 and keep the highest.
		for (int i = 0; i < 3; i++) {
			if (i == 0) { // CALORI
				for (int j = 0; j < 3; j++)
					Score[i][j] = 86400;
			} else {
				for (int j = 0; j < 3; j++)
					Score[i][j] = 0;
			}

			Level[i][0] = 0;
			Level[i][1] = 0;
			Level[i][2] = 0;
		}

		for (int i = 0; i < 60; i++) {
			LevelFinish[0][i] = 0;
			LevelFinish[1][i] = 0;
			LevelFinish[2][i] = 0;
		}

	}

	/**
	 * Reads or writes the slot of the game selected by Game_Name.
	 */
	public static boolean GetGameFinish() {

		return GameFinish[Game_Name];
	}

	public static void SetGameFinish(boolean v) {

		GameFinish[Game_Name] = v;
	}

	/**** efface le buffer de dessin de la couleur color ****/
	public static void ClearScreen(Graphics g, int color) {
		int SCREEN_WIDTH = GameApplication.canvas.getWidth();
		int SCREEN_HEIGHT = GameApplication.canvas.getHeight();
		// The clip is reset first so the fill covers the whole canvas even after a narrower clip.
		Utils.SetClip(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		Utils.FillRectColor(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, color);
	}

	// TYPE STATUS LINE

	public static final int STATUS_NULL = 0;
	public static final int STATUS_WAIT = 1;
	public static final int STATUS_VALID = 2;

	public static final int STATUS_TYPE_NULL = 0;
	public static final int STATUS_TYPE_SELECT = 1;
	public static final int STATUS_TYPE_FLASH = 2;
	public static final int STATUS_TYPE_SCROLL = 4;

	private static boolean Status_Show;
	private static boolean Status_TypeSelect;
	private static boolean Status_TypeFlash;
	private static boolean Status_TypeScroll;

	private static int Status_Texte;
	private static int Status_OldTexte;
	private static int Status_WaitTouche;

	/**
	 * STATUS_WAIT after Status_Set, STATUS_VALID once the awaited key was pressed, STATUS_NULL
	 * after Status_Reset.
	 */
	public static int Status_Status;

	private static int Status_Scrolling;
	private static int Status_TxtWidth;

	// Initialise
	public static void Status_Reset() {
		Status_Show = false;
		Status_Status = STATUS_NULL;
		Status_Texte = 0;
		// 0xFFFFFFFF is -1, so a following Status_Set with any non-negative label index counts as
		// new text and resets scrolling.
		Status_OldTexte = 0xFFFFFFFF;

		Status_Scrolling = 0;

	}

	// Initialise
	public static void Status_Set(int Texte, int Touche, int TypeStatText) {

		// Scrolling restarts only when the text changes, so setting the same text again keeps its
		// position.
		if (Texte != Status_OldTexte) {
			Status_Scrolling = 0;
			Status_Texte = Texte;
			Status_OldTexte = Texte;
		}

		// Measures the label once, for the scroll wrap limit in Status_Paint; font must already be
		// loaded.
		Status_TxtWidth = font.Stringwidth(ReadLabel(Status_Texte)
				.toCharArray());
		Status_WaitTouche = Touche;

		Status_TypeSelect = false;
		Status_TypeFlash = false;
		Status_TypeScroll = false;

		// TypeStatText is a bit set: Splash_Init's SELECT | FLASH is 3, giving a selected,
		// flashing line.
		if ((TypeStatText & STATUS_TYPE_SELECT) == STATUS_TYPE_SELECT)
			Status_TypeSelect = true;

		if ((TypeStatText & STATUS_TYPE_FLASH) == STATUS_TYPE_FLASH)
			Status_TypeFlash = true;

		if ((TypeStatText & STATUS_TYPE_SCROLL) == STATUS_TYPE_SCROLL)
			Status_TypeScroll = true;

		Status_Show = true;
		Status_Status = STATUS_WAIT;
	}

	/**
	 * Draws the status line at the bottom in full-canvas coordinates, either scrolling inside a
	 * two-part frame or static, then checks for the awaited key.
	 */
	public static void Status_Paint(Graphics g) {
		ScreenPush();
		ScreenSet(SCREEN_GLOBAL);

		if (Status_Show) {

			if (Status_TypeFlash)
				font.SetFlash(true);

			if (Status_TypeScroll) {
				int d = 4;
				int width = ((GameCanvas.width / 2) - ((softkey_width + d) + 4));
				// Example: a 480-wide canvas with 40-pixel soft keys gives midwidth = 240 - 84 =
				// 156, capped below at the selection image width minus 8; the window then starts
				// at 240 - 156 = 84 and is 312 wide.
				int midwidth = ((GameCanvas.width / 2) - ((softkey_width + d)
						+ 4 + 36));
				int scrolldx = Utils.ImGetWidth(Menu.img_select);
				int dy = Utils.ImGetHeight(Menu.img_select);

				if (midwidth > scrolldx - (d * 2))
					midwidth = scrolldx - (d * 2);

				int startx = (GameCanvas.width / 2) - midwidth;
				int starty = ScreenGetHeight() - font.Fontheight() - 2;

				Utils.DrawRegion(g, Menu.img_select, startx, starty, 0, 0,
						midwidth, dy);

				Utils.DrawRegion(g, Menu.img_select, startx + midwidth,
						starty, scrolldx - (midwidth), 0, midwidth, dy);

				Utils.SaveClip(g);
				Utils.SetClip(g, startx, starty, (midwidth * 2), dy);
				// The text starts at the window's right edge and moves left by Status_Scrolling;
				// the clip hides whatever falls outside the window.
				font.drawStringIndex(g, Status_Texte, (startx + (midwidth * 2))
						+ -Status_Scrolling, starty, ScreenGetWidth(),
						ScreenGetHeight(), 0, false);
				Utils.RestoreClip(g);

				// Moves 2 pixels per frame and restarts once it has crossed the window plus the
				// text width.
				Status_Scrolling += 2;
				if (Status_Scrolling > (midwidth * 2) + Status_TxtWidth) {
					Status_Scrolling = 0;
				}

			} else
				font.drawStringIndex(g, Status_Texte, 0,
						ScreenGetHeight() - font.Fontheight() - 2,
						ScreenGetWidth(), ScreenGetHeight(),
						2, Status_TypeSelect);

			font.SetFlash(false);

			// A wait key of 0 never completes; a matching fresh press marks the line valid and
			// hides it.
			if (Status_WaitTouche != 0) {
				if (AntiUserKey == Status_WaitTouche) {
					AntiUserKey = Status_WaitTouche;
					Status_Status = STATUS_VALID;
					Status_Show = false;
				}
			}

		}

		ScreenPop();
	}

	// Save Ranking's
	public static void Save_HiScore(int i, int newscore, int j) {

		System.out.println("game :" + i + " score :" + newscore + " mode +" + j);

		// Game 0 keeps its lowest score and the others their highest; preferences are saved after
		// either update.
		if (i == 0) {
			BUpdateHiScore(i, newscore, j);
		} else {
			UpdateHiScore(i, newscore, j);
		}
		Rms.SavePref();
	}

	// If best score
	public static void UpdateHiScore(int a, int score, int b) {

		if (Score[a][b] < score) {
			Score[a][b] = score;
		}
	}

	public static void BUpdateHiScore(int a, int score, int b) {

		if (Score[a][b] > score) {

			System.out.println("B_old_score :" + Score[a][b] + " B_new_score :" + score);
			Score[a][b] = score;
		}
	}

	// Surface d'affichage
	public static int ScreenGetPosx() {
		// Each accessor returns 0 instead of throwing when the rectangles or ScreenId are not
		// usable yet.
		try {
			return ScreenRect[ScreenId].posx;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetPosy() {
		try {
			return ScreenRect[ScreenId].posy;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetWidth() {
		try {
			return ScreenRect[ScreenId].width;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetHeight() {
		try {
			return ScreenRect[ScreenId].height;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetDeltax() {
		try {
			return ScreenRect[ScreenId].deltax;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetDeltay() {
		try {
			return ScreenRect[ScreenId].deltay;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 1 when the full canvas is wider than tall, else 0; it reads the global rectangle whatever
	 * ScreenId is.
	 */
	public static int ScreenGetFormat() {

		try {

			return (ScreenRect[SCREEN_GLOBAL].globalwidth > ScreenRect[SCREEN_GLOBAL].globalheight ? 1
					: 0);

		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Saved ScreenId values; every ScreenPush in this class is matched by a ScreenPop in the same
	 * method, and the stack has room for 16 nested pushes.
	 */
	private static int[] Stack = new int[16];
	private static int Sp = 0;

	public static void ScreenStackReset() {
		Sp = 0;
	}

	public static void ScreenPush() {
		Stack[Sp++] = ScreenId;
	}

	public static void ScreenPop() {
		ScreenId = Stack[--Sp];
	}

	public static void ScreenSet(int idx) {
		ScreenId = idx;
	}

	public static int ScreenGetWidth(int id) {

		try {
			return ScreenRect[id].width;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int ScreenGetHeight(int id) {
		try {
			return ScreenRect[id].height;
		} catch (Exception e) {
			return 0;
		}
	}

	// Reset All
	public void Reset_All() {
		try {

			// Order matters: defaults come first so LoadPref can override them, and RmsExist
			// records whether saved preferences were found, which Init_Tick uses to skip the
			// language menu.
			RmsExist = false;
			ResetGame();
			RmsExist = Rms.LoadPref();
			ResumeSound = false;

			tickCounter = 0;
			Gc = 0;

			Utils.Reset();

			Pause = false;
			Continue = false;
			Game_SoundStatus = false;

			SetSoftKey(SOFTKEY_VOID, SOFTKEY_VOID);
			UserKey = 0;
			AntiUserKey = 0;
			FlagAntiUserKey = false;

			// The font must be ready before any Status_Set, such as Splash_Init's, measures text.
			font = new BitmapFont();
			font.loadFontMap("/font.bin");

			// Link settings are read before PrepareMenu, which is told whether a link is set. The
			// labels then load in Game_Lang, which LoadPref may have restored.
			LoadGmg();

			Menu.PrepareMenu(WapLink > NO_WAPLINK);

			// Load Language File
			InitFileLanguage();

			// Load Language
			InitLabelLanguage(Game_Lang);

			// Init SoftKey;
			img_softkey = LoadPng("/softkey.png");
			// Both strips are split into five equal frames, indexed by soft key value.
			softkey_width = Utils.ImGetWidth(img_softkey) / 5;
			softkey_height = Utils.ImGetHeight(img_softkey);

			img_softkeyBB = LoadPng("/softkeyBB.png");
			softkey_bb_width = Utils.ImGetWidth(img_softkeyBB) / 5;
			softkey_bb_height = Utils.ImGetHeight(img_softkeyBB);

			Menu.ResetMenu(6);

			CurrentTick = 0;

			// Windows
			Windows = new Win();

			Windows.Win_Init();

			Windows.Win_Activate(false);

			// Audio
			Audio.init();

		} catch (Exception e) {
		}

	}

	/**** Surface d'affichage ****/
	public class Rect {
		/**
		 * posx and posy are the area's top-left corner on the canvas; width and height are its
		 * size.
		 */
		public int posx, posy;
		public int width, height;

		public int deltax, deltay;
		/**
		 * Full canvas size at the last ScreenChange, read by ScreenGetFormat.
		 */
		public int globalwidth, globalheight;

		/**** Constructeur ****/
		public Rect() {
		}

		void Rect() {

		}

		/**** Initialise la surface d'affichage avec ses valeurs ****/
		public void SetRect(int dx, int dy, int width, int height, int globalwidth,
				int globalheight) {
			this.posx = dx;
			this.posy = dy;
			this.width = width;
			this.height = height;

			// Deltas are cleared on every SetRect, so values from setdeltax or setdeltay last only
			// until the next screen recompute.
			this.deltax = 0;
			this.deltay = 0;

			this.globalwidth = globalwidth;
			this.globalheight = globalheight;
		}

		/**** Renvoie la position x de la surface d'affichage ****/
		public int getposx() {
			return posx;
		}

		/**** Renvoie la position y de la surface d'affichage ****/
		public int getposy() {
			return posy;
		}

		/**** Renvoie la largeur de la surface d'affichage ****/
		public int getwidth() {
			return width;
		}

		/**** Renvoie la hauteur de la surface d'affichage ****/
		public int getheight() {
			return height;
		}

		/**** Set la delta x ****/
		public void setdeltax(int dx) {
			deltax = dx;
		}

		/**** Set la delta y ****/
		public void setdeltay(int dy) {
			deltay = dy;
		}

		/**** Renvoie la delta x de la surface d'affichage ****/
		public int getdeltax() {
			return deltax;
		}

		/**** Renvoie la delta y de la surface d'affichage ****/
		public int getdeltay() {
			return deltay;
		}

		/**** Dessin le rectangle a l'ecran ****/
		private void draw(Graphics g, int color) {
			Utils.SetColor(g, color);

			// Outlines the area so its last row and column stay inside width and height.
			g.drawRect(posx, posy, (width - 1), (height - 1));
		}
	}

}
