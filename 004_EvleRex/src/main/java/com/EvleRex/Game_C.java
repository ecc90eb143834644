/*
 * Runs a tile-pairing puzzle in which the player clears matching free tiles from a stacked,
 * isometrically drawn board against a timer, and keeps the score. GameInit puts the game into the
 * loading state. After that, GameTick and GamePaint are called every frame. Paint_Loading loads
 * one resource per call until LOADING_MAX, then resets the game, builds the level through
 * LevelInit and ChargerBoard, and restores a save if one applies. Each tile is one row of the
 * domino array, addressed by the POSX..SELECTABLE column constants, and matrix marks which grid
 * cells hold a free tile. After every removal SetAllSelectable recomputes which tiles are free,
 * and GetDouble counts the free pairs; when none are left the game ends. GameSave and GameLoad
 * must keep the same field order.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//######################################################################################################
//###################################  Class Game_C  ###################################################
//######################################################################################################

class Game_C {

	/**
	 * Pack number passed with every game-specific image index that Paint_Loading loads.
	 */
	private final int GAME_PACK_MAHJONG = 12;
	private final int GAME_PACK_COMMUN = 13;

    /**
     * Number of loading frames. Loading_Percent rises by one per paint, so the progress bar is
     * drawn at img_full width * step / 48; at step 24 it is half full.
     */
    private final int LOADING_MAX = 48;
	/**
	 * Values held in GameState; GameTick and GamePaint both switch on them.
	 */
	private final int GAME_STATE_NULL = 0;
	private final int GAME_STATE_LOADING = 1;
	private final int GAME_STATE_PLAY = 2;
	private final int GAME_STATE_FINISH = 3;

	/**
	 * Value of IdSelected when no first tile of a pair has been picked.
	 */
	private final int NO_SELECTED = -1;

	/**
	 * board_y centres the board as if it were 120% of its real height. A 200-pixel board is
	 * treated as 240, so it sits 20 pixels above plain centring.
	 */
	private final int BOARD_PERCENT = 120;

	private final int BLOCK_CENTERY = 178;
	private final int TIME_DELTAX = 108;
	private final int TIME_DELTAY = 8;
	private final int VIEW_DELTAX = 20;
	private final int VIEW_DELTAY = 6;
	/**
	 * Block size pads the layout bounds in ComputeAllLocXY; ISO_BLOCK_DELTAX shifts each tile face
	 * 2 pixels right of its block.
	 */
	private final int ISO_BLOCK_WIDTH = 32;
	private final int ISO_BLOCK_HEIGHT = 31;
	private final int ISO_BLOCK_DELTAX = 2;
	private final int ISO_BLOCK_DELTAY = 0;
	/**
	 * Isometric steps used by ComputeAllLocXY: screen x = x*21/2 - y*18/2 and screen y = y*18/2 +
	 * x*9/2 - z*6. Grid (2,0,0) lands at (21,9), and each layer up raises a tile 6 pixels.
	 */
	private final int ISO_DELTAXX = 21;
	private final int ISO_DELTAXY = 18;
	private final int ISO_DELTAYX = 18;
	private final int ISO_DELTAYY = 9;
	private final int ISO_PERSPECTIVE_X = 0;
	private final int ISO_PERSPECTIVE_Y = 6;
	// Décalage d'affichage du board, par niveau
	private final int[] DELTAX = {
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147,
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147,
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147,
		};
	/**
	 * Per-level vertical offset, read as DELTAY[GameLevel] together with DELTAX; the 12 values
	 * repeat three times.
	 */
	private final int[] DELTAY = {
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81,
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81,
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81,
		};

	private final int[] SELECTED_ANIM = {0, -3, -5, -6, -5, -3, 0};
	private final int DELTAY_CURSOR = 0;
	private final int CURSOR_RAYON = 10;
	private final int CURSOR_MIN_Y = 48;

	/**
	 * DELETED is written into a tile's ID to mark it for removal in DelPaire. Level IDs are read
	 * unsigned (0..255), so no real tile carries -1. NO_SELECTABLE and YES_SELECTABLE are stored
	 * both in the SELECTABLE column and in matrix cells.
	 */
	private final int DELETED = -1;
	private final int NO_SELECTABLE = 0;
	private final int YES_SELECTABLE = 1;
	private final int MAX_DOMINO = 42;

	// Champs de domino[i] : POSX, POSY, POSZ (grille), LOCX, LOCY (ecran), ID (tuile),
	// SELECTABLE (0 non selectable, 1 selectable)
	private final int POSX = 0;
	private final int POSY = 1;
	private final int POSZ = 2;
	private final int LOCX = 3;
	private final int LOCY = 4;
	private final int ID = 5;
	private final int SELECTABLE = 6;
	/**
	 * Width of each domino row. LOCX/LOCY and SELECTABLE are derived data, recomputed rather than
	 * saved.
	 */
	private final int SIZEOFF = 7;

	// Index des ressources de grille, par niveau
	private final int[] LEVEL_GRILLE = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,18, 19, 20, 21,22, 23, 24, 25, 26, 27,28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};

	/**
	 * Scratch index shared between ProxiDepSelector or GetFirstSelectorProxi and minAngle: the
	 * best candidate found so far, or -1 when there is none yet.
	 */
	private int min = -1;

	// #################### Global Var ####################

	private Images img_mj;
	/**
	 * Block sprite sheet: drawmap uses frames 0 to 3 for the blocked, normal, cursor and picked
	 * looks. img_mj holds the tile faces, drawn by tile ID.
	 */
	private Images img_bl;
	private boolean START_SOLVE=false;
	private int Selected_deltay_anim=0;
	// #################### Game Var ####################

	private int Loading_Percent;
	private boolean Loading_Finish;
	private int GameTypeEvent;
	private int GameWidth;
	private int GameHeight;
	private int GameScreenFormat;
	private int GameScreenGlobalWidth;
	private int GameScreenGlobalHeight;
	/**
	 * PaintBack draws the background only while this is true. drawmap sets it true on every call,
	 * so tiles are always redrawn.
	 */
	private boolean Repaint;
	private boolean ScreenChanged;
	private Image img_board;
	private Image img_board_time;
	private Image img_number;
	private Image img_board_piece;
	private Image img_icon;
	private Image img_empty;
	private Image img_full;
	private Image img_back;
	private Image img_cursor;

    /**
     * Board image size and position, recomputed by ChangeGameParams whenever the screen changes.
     */
    private int board_w;
	private int board_h;
	private int board_x;
	private int board_y;

	/**
	 * Count of free matching pairs from GetDouble; zero ends the game.
	 */
	private int board_double;

	private int GameLevel;

	private boolean old_Pointer_Pressed=false;

	// #################### Screen var ####################

	private Image img_icon_erase;
	/**
	 * Size of the erase icon and its spot 2 pixels in from the bottom-right of the global screen.
	 */
	private int Screen_erase_w;
	private int Screen_erase_h;
	private int Screen_erase_x;
	private int Screen_erase_y;


	// #################### Player var ####################

    private boolean GameOver;
	/**
	 * GameOver is set once no free pair remains. GameWin or GameLoose is decided later, in
	 * DepSelector, when the status reaches 2, or set directly when the countdown expires. GamePop
	 * holds off play while a popup is shown.
	 */
	private boolean GameWin;
	private boolean GameLoose;
	private boolean GameTimeOver;
	private boolean Game_Mode_Select;
    private boolean GamePop;

	/**
	 * GameMode is the difficulty. Mode 2 counts GameTime down from 1200 seconds; the other modes
	 * count up. GameTimer counts frames, and 15 frames make one second of GameTime.
	 */
	private int GameMode;
	private int GamePhase;
	private int GameState;
	private int GameScore;
	private int GameTimer;
	private int GameTime;
	private int GameBonusMode;
	private int GameBonusTime;

	/**
	 * Tile count at level load. The score is GameTuiles minus the tiles still on the board.
	 */
	private int GameTuiles;
	/**
	 * Frames since the first tile was picked, capped at 4; it drives the blinking preview in
	 * PaintInterface.
	 */
	private int GameSelectTime;
	// #################### Map var ####################

	private int size_x=0;
	private int size_y=0;
	/**
	 * delta_x/delta_y are added to every LOCX/LOCY when drawing; the min, max and size fields are
	 * layout bounds set by ComputeAllLocXY.
	 */
	private int delta_x=0;
	private int delta_y=0;
	private int min_x=0;
	private int min_y=0;
	private int max_x=0;
	private int max_y=0;
	private int map_h=0;
	private int map_w=0;
	private int totaldomino=0;
	private int debugtotaldomino=0;

    /**
     * matrix is 2*map_w by 2*map_h and indexed [POSY][POSX]. Several stacked free tiles on one
     * cell share that cell.
     */
    private int[][] domino;
    private byte[][] matrix;
	private int matrix_x=0;
	private int matrix_y=0;
    /**
     * Selected is the domino index under the cursor, and SelectorX/SelectorY are its grid
     * coordinates. IdSelected is the first tile of a pair, or NO_SELECTED.
     */
    private int Selected=0;
    private int SelectorX=0;
    private int SelectorY=0;
	private int IdSelected=-1;

	private int Pointer_X;
	private int Pointer_Y;
	private int Pointer_Center_X;
	private int Pointer_Center_Y;
	private int Pointer_Width;
	private int Pointer_Height;

	// #################### Fonctions ####################

	public void GameEvent(int type) {

		// Re-reads the game-area size (argument 1) and the global size (argument 0), repositions
		// the board and erase icon, and forces a full redraw.
		GameTypeEvent = type;
		GameWidth = GameCanvas.ScreenGetWidth(1);
		GameHeight = GameCanvas.ScreenGetHeight(1);
		GameScreenFormat = GameCanvas.ScreenGetFormat();
		GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
		GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
		ScreenChanged = true;
		Repaint = true;
		ChangeGameParams();
		GameCanvas.font.ResetScroll();
	}

	/**
	 * Same refresh as GameEvent, but the caller supplies the game-area width, height and format.
	 */
	public void GameScreenChange(int w, int h, int f) {

		GameWidth = w;
		GameHeight = h;
		GameScreenFormat = f;
		GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
		GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
		ChangeGameParams();
		GameCanvas.font.ResetScroll();
		ScreenChanged = true;
		Repaint = true;
	}

	/**
	 * Sets up only the loading phase. The board is built later, when Paint_Loading reaches
	 * LOADING_MAX.
	 */
	public void GameInit() {

		GameWidth = GameCanvas.ScreenGetWidth();
		GameHeight = GameCanvas.ScreenGetHeight();
		GameScreenFormat = GameCanvas.ScreenGetFormat();
		GameMode = GameCanvas.Difficult[GameCanvas.Game_Name];
		GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
		GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
		Loading_Percent = 0;
		Loading_Finish = false;
		GameState = GAME_STATE_LOADING;
		GameCanvas.Status_Reset();
	}

	private void GameInitLevel() {
	}

	public void GameCloseLevel() {
	}

	/**
	 * Saves on exit so that the next load can resume the board through GameLoad.
	 */
	public void GameExit() {
		GameSave();
	}

	/**
	 * Writes the flags, then the ints, then four bytes per remaining tile (POSX, POSY, POSZ, ID).
	 * Screen positions and free flags are not stored. Each tile value is written as a single byte
	 * and read back signed, so only values from -128 to 127 return unchanged. Any exception, from
	 * the streams or from Rms.SaveGame, is swallowed.
	 */
	public void GameSave() {

		ByteArrayOutputStream o_stream = null;
		DataOutputStream d_stream = null;

		try {

			o_stream = new ByteArrayOutputStream();
			d_stream = new DataOutputStream(o_stream);
			d_stream.writeBoolean(GameOver);
			d_stream.writeBoolean(GameWin);
			d_stream.writeBoolean(GameLoose);
			d_stream.writeBoolean(GameTimeOver);
			d_stream.writeBoolean(GamePop);
			d_stream.writeInt(GameLevel);
			d_stream.writeInt(GameMode);
			d_stream.writeInt(GameScore);
			d_stream.writeInt(GameTimer);
			d_stream.writeInt(GameTime);
			d_stream.writeInt(GameBonusMode);
			d_stream.writeInt(GameBonusTime);
			d_stream.writeInt(GameTuiles);
			d_stream.writeInt(totaldomino);
			d_stream.writeInt(Selected);
			d_stream.writeInt(SelectorX);
			d_stream.writeInt(SelectorY);
			d_stream.writeInt(IdSelected);
			d_stream.writeInt(map_w);
			d_stream.writeInt(map_h);
			d_stream.writeInt(GameSelectTime);

			int i;
			for (i=0; i<totaldomino; i++) {
				d_stream.writeByte(domino[i][POSX]);
				d_stream.writeByte(domino[i][POSY]);
				d_stream.writeByte(domino[i][POSZ]);
				d_stream.writeByte(domino[i][ID]);
			}

			// Flushes before handing the array stream to Rms, so every buffered byte is in it.
			d_stream.flush();
			Rms.SaveGame(o_stream, GameCanvas.Game_Name);
			o_stream.close();
			d_stream.close();
			o_stream = null;
			d_stream = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the fields in exactly the order GameSave writes them; changing one side means changing
	 * the other. When no save exists, the board built by LevelInit stays. In both cases positions
	 * and free flags are recomputed at the end.
	 */
	public void GameLoad() {

		byte[] gdata = null;
		int i=0;
		gdata = Rms.LoadGame(GameCanvas.Game_Name);
		if(gdata != null) {
			ByteArrayInputStream i_stream = new ByteArrayInputStream(gdata);
			DataInputStream d_stream = new DataInputStream(i_stream);
			try {
            	GameOver 		= d_stream.readBoolean();
				GameWin 		= d_stream.readBoolean();
				GameLoose 		= d_stream.readBoolean();
				GameTimeOver 	= d_stream.readBoolean();
				GamePop 		= d_stream.readBoolean();
 				GameLevel 		= d_stream.readInt();
				GameMode 		= d_stream.readInt();
				GameScore 		= d_stream.readInt();
				GameTimer 		= d_stream.readInt();
				GameTime 		= d_stream.readInt();
				GameBonusMode	= d_stream.readInt();
				GameBonusTime 	= d_stream.readInt();
				GameTuiles 		= d_stream.readInt();
				totaldomino 	= d_stream.readInt();
				Selected 		= d_stream.readInt();
				SelectorX 		= d_stream.readInt();
				SelectorY 		= d_stream.readInt();
				IdSelected	 	= d_stream.readInt();
				map_w 			= d_stream.readInt();
				map_h 			= d_stream.readInt();
				GameSelectTime 	= d_stream.readInt();
				// The new arrays are sized from the saved tile count and map size, since removed
				// tiles were never written.
				domino = new int[totaldomino][SIZEOFF];
				matrix_x = map_w * 2;
				matrix_y = map_h * 2;
				matrix = new byte[matrix_y][matrix_x];
				for (i = 0; i < totaldomino; i++) {
					domino[i][POSX] = d_stream.readByte();
					domino[i][POSY] = d_stream.readByte();
					domino[i][POSZ] = d_stream.readByte();
					domino[i][ID] 	= d_stream.readByte();
				}
				i_stream.close();
				d_stream.close();
				i_stream = null;
				d_stream = null;
				// Clears the status when the saved game had no popup pending, so no stale prompt
				// stays on screen.
				if(!GamePop)GameCanvas.Status_Reset();
			 } catch (Exception e) {
			}
        }
		// Runs whether or not the load succeeded, because LOCX/LOCY and SELECTABLE are never
		// saved.
		ComputeAllLocXY();
		SetAllSelectable();
	}

	/**
	 * Returns the menu result once the game is finished; otherwise runs PlayGameTick and returns
	 * -1. During loading PlayGameTick acts only if a popup is pending.
	 */
	public int GameTick() {

		switch(GameState) {

			case GAME_STATE_LOADING:
				break;
			case GAME_STATE_PLAY:
				break;
			case GAME_STATE_FINISH:
				return GameCanvas.Game_BackToMenu();
			default:
				break;
		 }
		PlayGameTick();

		return -1;
	}

	/**
	 * Paints nothing in the finished or null states.
	 */
	public void GamePaint(Graphics g) {

		switch(GameState) {

			case GAME_STATE_LOADING:
				Paint_Loading(g);
				break;
			case GAME_STATE_PLAY:
				Paint_Play(g);
				break;
			default:
				break;
		 }
	}

	/**
	 * Each call loads at most one resource, chosen by the step number, which spreads loading over
	 * several frames. Steps with no case only advance the bar.
	 */
	private void Paint_Loading(Graphics g) {

		Menu.SkinBack(g);
		switch(Loading_Percent) {
			case 0:
				img_icon = Utils.LoadImage(63, 4);
				img_empty = Utils.LoadImage(64, 4);
				img_full = Utils.LoadImage(65, 4);
			break;
			case 2: img_board = Utils.LoadImage(91,GAME_PACK_MAHJONG); break;
			case 4: img_mj = new Images(92,GAME_PACK_MAHJONG, 7, 4);break;
			case 6: img_bl= new Images(93,GAME_PACK_MAHJONG, 4, 1);break;
			case 8: img_board_time = Utils.LoadImage(94,GAME_PACK_MAHJONG); break;
			case 10: img_board_piece = Utils.LoadImage(95,GAME_PACK_MAHJONG); break;
			case 18: img_icon_erase = Utils.LoadImage(97,GAME_PACK_MAHJONG); break;
			case 20: img_number = Utils.LoadImage(60, 4); break;
			case 22: img_back = Utils.LoadImage(57, 4); break;
			default: break;
		}
		
		// Increments before the bar width is computed, so the final call draws 48/48 of img_full.
		Loading_Percent++;

		// img_empty and the other bar images come from step 0, which always runs first.
		int loading_w = Utils.ImGetWidth(img_empty);
		int loading_h = Utils.ImGetHeight(img_empty);

		int pb_w = (Utils.ImGetWidth(img_full) * Loading_Percent) / LOADING_MAX;
		int pb_h = Utils.ImGetHeight(img_full);

		int people_w = Utils.ImGetWidth(img_icon);
		int people_h = Utils.ImGetHeight(img_icon);

		int pb_x = (GameWidth - loading_w) / 2;
		int pb_y = (GameHeight / 2);

		Utils.DrawImage(g, img_empty, pb_x , pb_y);
		Utils.DrawRegion(g, img_full, pb_x + ((loading_w - pb_w) / 2) , pb_y + ((loading_h - pb_h) / 2), 0, 0, pb_w, pb_h);
		Utils.DrawImage(g, img_icon, pb_x + ((loading_w - people_w) / 2) , pb_y  - people_h);

		// On the 48th call the game is reset and a fresh level is built, then the save is
		// restored. If GetGameFinish reports a finished game instead, the flag is cleared and the
		// fresh level is kept.
		if (Loading_Percent >= LOADING_MAX) {

			Loading_Finish = true;
			ResetGame();
			LevelInit();
			if (!GameCanvas.GetGameFinish()) GameLoad();
			else GameCanvas.SetGameFinish(false);
			GameState = GAME_STATE_PLAY;
			ScreenChanged = true;
			Repaint = true;
		}
	}

	/**
	 * Mode 2 starts with 1200 seconds (shown as 00:20:00) and raises the start popup. The level
	 * comes from Menu_Players.GameSelectMaxGrid.
	 */
	private void ResetGame() {

		GameOver 			= false;
    	GameWin 			= false;
		GameLoose 			= false;
		GameTimeOver		= false;
		GamePop				= false;
		GameTimer      		= 0;
		GameTime 			= 0;
		if (GameMode == 2) {
			GameTime=1200;
			GamePop=true;
			GameCanvas.Status_Set(32, -8, 3);
		}
		GameLevel      		= Menu_Players.GameSelectMaxGrid;
		GameSelectTime      = 0;

		ChangeGameParams();
	}

	private void ChangeGameParams() {

        // Centres the board horizontally. Vertically it uses the enlarged BOARD_PERCENT height.
        board_w = Utils.ImGetWidth(img_board);
		board_h = Utils.ImGetHeight(img_board);
      	board_x = (GameWidth - board_w) / 2;
		board_y = (GameHeight - (board_h * BOARD_PERCENT / 100)) / 2;

		int ms_x = GameScreenGlobalWidth;
		int ms_y = GameScreenGlobalHeight;

		Screen_erase_w = Utils.ImGetWidth(img_icon_erase);
		Screen_erase_h = Utils.ImGetHeight(img_icon_erase);

		Screen_erase_x = ms_x - Screen_erase_w - 2;
		Screen_erase_y = ms_y - Screen_erase_h - 2;

	}

	/**
	 * Draws the background and board image only when Repaint is set. drawmap then draws the tiles,
	 * checks for the end of the game, and draws the interface and popups.
	 */
	private void Paint_Play(Graphics g) {

		GameCanvas.GameType = GameCanvas.Game_Name;
		PaintBack(g);
		if(Repaint) Utils.DrawImage(g, img_board, board_x, board_y);
        drawmap(g);
    }

	/**
	 * While a popup is up, input is ignored until the status reaches 2, and then the popup is
	 * dropped. In play, key code -8 runs Click, and DepSelector handles movement and the
	 * end-of-game flow.
	 */
	private void PlayGameTick() {

		if (GamePop) {
			if (GameCanvas.Status_Status == 2) {
				GamePop = false;
				Repaint = true;
			}
			return;
        }

		if (GameState == GAME_STATE_PLAY) {

			if (GameCanvas.ForcedisValid()){
				IdSelected = NO_SELECTED;
				Repaint = true;
		    }
			 switch(GameCanvas.AntiUserKey) {

				 case -8:
						Click();
						Repaint = true;
				       break;
			}

        	DepSelector();
		}
	}

	/**
	 * The first press stores the cursor tile, and a second press on the same tile cancels it. A
	 * press on a different tile calls DelPaire, which removes both only if their IDs match. The
	 * pick is cleared either way.
	 */
	private void Click() {
		if (IdSelected==NO_SELECTED){
			IdSelected = Selected;
			GameSelectTime=0;
		} else if (IdSelected == Selected){
			IdSelected = NO_SELECTED;
		} else {
			DelPaire(Selected,IdSelected);
			IdSelected = NO_SELECTED;
		}
	}
	private void SaveHiScore() {

		GameCanvas.Save_HiScore(GameCanvas. Game_Name, GameScore, GameMode);
	}

	private void drawmap(Graphics g){

		// Tiles are drawn in array order, which is the order of the level data, so overlap between
		// tiles depends on that order.
		int dx=0;
		int dy=26;
		Repaint=true;
		int ox = 0;
		int oy = 0;
		int sx = img_bl.getwidth();
		int sy = img_bl.getheight();
		int f=0;
        for (int i = 0; i < totaldomino; i++) {

			f=0;
			dx = ox + delta_x + domino[i][LOCX];
			dy = oy + delta_y + domino[i][LOCY];
			int s = domino[i][ID];

			// Blocked tiles use block frame 0 plus their face; the Repaint test always passes
			// here, because Repaint was set above.
			if (domino[i][SELECTABLE] !=1) {
				if (Repaint) {
					img_bl.draw(g, f, dx, dy);
					img_mj.draw(g, s, dx + ISO_BLOCK_DELTAX, dy+f);
				}
			} else {
				f = 0;
				if (i == Selected) {
					if (i == IdSelected) {
						// Flash & 3 exceeds 1 for two of every four Flash values, so the picked
						// tile alternates between frames 3 and 2.
						if((GameCanvas.Flash & 3)>1) {
							img_bl.draw(g, 3, dx, dy);
						}
						else {
							img_bl.draw(g, 2, dx, dy);
						}
					}else{
						// The cursor tile alternates between frames 1 and 2.
						if((GameCanvas.Flash & 3)>1) {
							img_bl.draw(g, 1, dx, dy + f);
						}
						else {
							img_bl.draw(g, 2, dx, dy + f);
						}
					}
				} else {
					if (i == IdSelected) {
						if((GameCanvas.Flash & 3)>1) {
							img_bl.draw(g, 3, dx, dy);
						}
						else {
							img_bl.draw(g, 2, dx, dy);
						}
					} else {
						// In mode 0 every free tile uses frame 3, which sets it apart from blocked
						// tiles. In other modes free and blocked tiles share frame 0.
						if (GameMode == 0) img_bl.draw(g, 3, dx, dy);
						else img_bl.draw(g, 0, dx, dy);
					}
				}
				if (i == Selected) {
					if (i == IdSelected) {
						img_mj.draw(g, s, dx + ISO_BLOCK_DELTAX, dy);
					} else {
						img_mj.draw(g, s, dx + ISO_BLOCK_DELTAX, dy + f);
					}
				} else {
					img_mj.draw(g, s, dx + ISO_BLOCK_DELTAX, dy + f);
				}
			}
		}

		// A result of zero means no legal move is left, whether the board is empty or stuck.
		board_double = GetDouble();

			if(board_double==0){
				if (!GameOver) {
					// Base score is the tiles removed: 144 tiles with 20 left scores 124. Clearing
					// the board triples it and adds a mode bonus of 150 (modes 0 and 1) or 300
					// (mode 2).
					GameScore=GameTuiles-totaldomino;
					if(totaldomino==0){
						GameScore=GameScore*3;
						GameBonusMode=0;
						switch (GameMode) {
							case 0:
							case 1:
								GameBonusMode=150;
								break;
							case 2:
								GameBonusMode=300;
								break;
						}
						// Time bonus: mode 2 gives 300*remaining/1200, so 600 seconds left gives
						// 150. Other modes give 200*(900-elapsed)/900 below 900 seconds, so 450
						// seconds gives 100. Total for 144 tiles cleared in 450 seconds:
						// 432+150+100 = 682.
						GameBonusTime=0;
						if (GameMode == 2) {
							GameBonusTime=(300*GameTime)/1200;
						} else {
							if (GameTime<900) {
								GameBonusTime=(200*(900-GameTime))/900;
							}
						}
						GameScore=GameScore+GameBonusMode;
						GameScore=GameScore+GameBonusTime;

						AdvanceLevel();
				    }
					// The !GameOver guard means the high score and sound happen once. Sound 1
					// plays for a cleared board and sound 2 for a stuck one.
					SaveHiScore();
					if(totaldomino==0) Audio.play(1, 1);
					else Audio.play(2, 1);
				}
				// Runs on every frame while no pair remains, until DepSelector moves the game on.
				GameCanvas.Status_Set(32, -8, 3);

				GameOver=true;
			}

        PaintInterface(g);
  		DrawScore(g);
    }
	
	/**
	 * Marks slot mode*12+level as finished (mode 1, level 3 is slot 15). The stored next level
	 * wraps modulo 12, so finishing level 11 stores 0, while GameLevel itself becomes 12.
	 */
	private void AdvanceLevel() {
		int next;

		next = (GameMode*12) + GameLevel;
		GameCanvas.LevelFinish[GameCanvas.Game_Name][next] = 1;
		GameLevel ++;
        GameCanvas.Level[GameCanvas.Game_Name][GameMode] = (GameLevel % 12);
	 }

	private void PaintInterface(Graphics g) {

		int deltaX = 2;
		int deltaY = 2;
		int time_x = TIME_DELTAX;
		int time_y = TIME_DELTAY;
		int time_rest=0;
		int time_minute=0;
		int time_seconde=0;
		int time_heure=0;

		// Draws on the global screen (ScreenSet 0) and switches back to the game area at the end.
		GameCanvas.ScreenSet(0);
		Utils.DrawImage(g, img_icon_erase, Screen_erase_x, Screen_erase_y);
		BlackBerry_SoftKeys(g, Screen_erase_x, Screen_erase_y);

		// img_number holds 11 equal glyphs: digits 0 to 9, and a separator at index 10.
		int img_width = Utils.ImGetWidth(img_number) / 11;
		int img_height = Utils.ImGetHeight(img_number);

		int time = GameTime;

		Utils.DrawImage(g, img_board_time, deltaX, deltaY);

		if (time==0) {
			time_seconde=0;
			time_minute=0;
			time_heure=0;
		} else {
			// Splits seconds into hours, minutes and seconds: 3725 gives 1 h, remainder 125, so 2
			// min and 5 s.
			time_heure= time / 3600;
			time_rest= time % 3600;
			time_minute= time_rest / 60;
			time_seconde= time_rest % 60;
		}
		// Digits are laid out leftward from time_x, so 3725 is drawn as 5, 0, separator, 2, 0,
		// separator, 1, 0, reading 01:02:05.
		int position=0;
//DrawSeconde
		int seconde = time_seconde % 10;
		int dixaine_s = (time_seconde / 10);
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, seconde * img_width, 0, img_width, img_height);
		position+=img_width;
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, dixaine_s * img_width, 0, img_width, img_height);
		// Each separator overlaps its neighbours by 2 pixels.
		position+=img_width-2;
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, 10 * img_width, 0, img_width, img_height);
//DrawMinute
		position+=img_width-2;
		int minute = time_minute % 10;
		int dixaine_m = (time_minute / 10);
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, minute * img_width, 0, img_width, img_height);
		position+=img_width;
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, dixaine_m * img_width, 0, img_width, img_height);
		position+=img_width-2;
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, 10 * img_width, 0, img_width, img_height);
//DrawHeure
		position+=img_width-2;
		int heure = time_heure % 10;
		int dixaine_h = (time_heure / 10);
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, heure * img_width, 0, img_width, img_height);
		position+=img_width;
		Utils.DrawRegion(g, img_number, deltaX+time_x-position, deltaY+time_y, dixaine_h * img_width, 0, img_width, img_height);

		//Board selected
		deltaX = GameScreenGlobalWidth - Utils.ImGetWidth(img_board_piece) - 2;
		deltaY = 2;

		Utils.DrawImage(g, img_board_piece, deltaX, deltaY);

		// The picked tile is previewed in the top-right panel on even GameSelectTime values, so it
		// blinks at 0 and 2. Since the counter stops at 4, the preview then stays visible.
		if (IdSelected!=NO_SELECTED) {
			if ((GameSelectTime & 1)==0) {
				deltaX+=VIEW_DELTAX;
				deltaY+=VIEW_DELTAY;
				img_bl.draw(g,0, deltaX, deltaY);
				// Skips the face when the board is empty, so no stale tile row is read.
				if(totaldomino!=0){
					int ss = domino[IdSelected][ID];
					img_mj.draw(g,ss, deltaX+ISO_BLOCK_DELTAX, deltaY + 0);
				}
			}
			if (GameSelectTime<4) GameSelectTime++;
		}
		GameCanvas.ScreenSet(1);

		//Gérer le Temps ici
		if (!GameOver) {
			if (!GamePop) {
				// A second passes when GameTimer exceeds 14, so every 15 frames. In mode 2 the
				// timer is not reset at zero, so timeout and the status are set again each frame
				// until DepSelector finishes the game. Counting up stops at 216000 seconds.
				GameTimer++;
				if (GameTimer > 14) {
					if (GameMode == 2) {
						if (GameTime > 0) {
							GameTime--;
							GameTimer = 0;
						} else {
							GameTimeOver = true;
                            GameLoose = true;
							GameCanvas.Status_Set(32, -8, 3);
						}
					} else {
                        //GameTime in second
                        if (GameTime < 216000) GameTime++;
                        GameTimer = 0;
					}
				}
			}
		}
	}

	private void BlackBerry_SoftKeys(Graphics g, int x, int y) {

		 // Draws the softkey graphic just left of the erase icon.
		 Utils.DrawRegion(g, GameCanvas.img_softkeyBB, x-Screen_erase_w, y, 0, 0, GameCanvas.softkey_bb_width, GameCanvas.softkey_bb_height);
	}

	private void DrawScore(Graphics g) {

	  // Every popup window is 80% of the global width and 70% of its height (height capped at
	  // 416), centred. Text is built by concatenating string-table entries with reversed literal
	  // strings through the font helpers. It is drawn on the global screen between ScreenPush and
	  // ScreenPop.
	  int cont = 0;
	  int screenWidth = GameCanvas.ScreenRect[0].width;
	  int screenHeight = GameCanvas.ScreenRect[0].height;
	  if (screenHeight > 416) screenHeight = 416;
	  int win_w = screenWidth * 80/100;
	  int win_h = screenHeight * 70/100;
	  int win_x = 0;
	  int win_y = 0;

	  // The start popup has priority and returns before any result window.
	  if (GamePop) {

		win_x = (screenWidth - win_w) >> 1;
		win_y = (screenHeight - win_h) / 2;
		GameCanvas.Windows.Win_SetPosSize(win_x, win_y, win_w, win_h, 2);
		GameCanvas.font.DeleteStringRegion();

		GameCanvas.Windows.Win_SetPosSize(win_x, win_y, win_w, win_h, 2);
		char[] tmp_string = GameCanvas.font.GetStringIndex(73);
		cont = GameCanvas.font.CreateStringRegion(tmp_string, win_w - GameCanvas.Windows.Win_Get_Border_Width(), false);
		GameCanvas.Windows.Win_SetRegion(win_w, cont);
		GameCanvas.Windows.Win_Activate(true);
		GameCanvas.ScreenPush();
		GameCanvas.ScreenSet(0);
		GameCanvas.Windows.Win_Draw(g, false, false);
		GameCanvas.ScreenPop();
		return;
	  }

	if (GameLoose || GameWin) {
	  screenWidth = GameCanvas.ScreenRect[0].width;
	  screenHeight = GameCanvas.ScreenRect[0].height;
	  if (screenHeight > 416) screenHeight = 416;
	  win_w = screenWidth * 80/100;
	  win_h = screenHeight * 70/100;
	  win_x = (screenWidth - win_w) >> 1;
	  win_y = (screenHeight - win_h) / 2;
	  GameCanvas.Windows.Win_SetPosSize(win_x, win_y, win_w, win_h, 2);
	  GameCanvas.font.DeleteStringRegion();

	  GameCanvas.Windows.Win_SetPosSize(win_x, win_y, win_w, win_h, 2);

	// On a loss, the time-out text replaces the score text; a stuck board shows its text, the
	// score and a closing entry.
	if (GameLoose) {
		if(GameTimeOver) {
		  char[] tmp_string = GameCanvas.font.GetStringIndex(86);
		  cont = GameCanvas.font.CreateStringRegion(tmp_string, win_w - GameCanvas.Windows.Win_Get_Border_Width(), false);

		} else {
		  char[] tmp_string = GameCanvas.font.GetStringIndex(93);
		  tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.MakeReverseString("\n\n"));
		  tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(78));
		  char[] tmp_string4=GameCanvas.font.MakeReverseString(GameScore+"\n\n");
		  tmp_string = GameCanvas.font.ConcatString(tmp_string, tmp_string4);
		  tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(94));
		  cont = GameCanvas.font.CreateStringRegion(tmp_string, win_w - GameCanvas.Windows.Win_Get_Border_Width(), false);
		}
		GameCanvas.Windows.Win_SetRegion(win_w, cont);
		GameCanvas.Windows.Win_Activate(true);
		GameCanvas.ScreenPush();
		GameCanvas.ScreenSet(0);
		GameCanvas.Windows.Win_Draw(g, false, false);
		GameCanvas.ScreenPop();
		return;
	} else if (GameWin) {
		// The win text lists the score, the tile count, the mode bonus and the time bonus, each
		// value framed by newlines.
		char[] tmp_string = GameCanvas.font.GetStringIndex(80);
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.MakeReverseString("\n\n"));
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(78));
		char[] tmp_string4=GameCanvas.font.MakeReverseString(GameScore+"\n\n");
		tmp_string = GameCanvas.font.ConcatString(tmp_string, tmp_string4);
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(89));
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.MakeReverseString("\n\n"));
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(83));
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.MakeReverseString("\n"));
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(90));
		tmp_string4=GameCanvas.font.MakeReverseString("\n"+GameTuiles+"\n");
		tmp_string = GameCanvas.font.ConcatString(tmp_string, tmp_string4);
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(91));
		tmp_string4=GameCanvas.font.MakeReverseString("\n"+GameBonusMode+"\n");
		tmp_string = GameCanvas.font.ConcatString(tmp_string, tmp_string4);
		tmp_string = GameCanvas.font.ConcatString(tmp_string, GameCanvas.font.GetStringIndex(92));
		tmp_string4=GameCanvas.font.MakeReverseString("\n"+GameBonusTime+"\n");
		tmp_string = GameCanvas.font.ConcatString(tmp_string, tmp_string4);
		cont = GameCanvas.font.CreateStringRegion(tmp_string, win_w - GameCanvas.Windows.Win_Get_Border_Width(), false);
		GameCanvas.Windows.Win_SetRegion(win_w, cont);
		GameCanvas.Windows.Win_Activate(true);
		GameCanvas.ScreenPush();
		GameCanvas.ScreenSet(0);
		GameCanvas.Windows.Win_Draw(g, false, false);
		GameCanvas.ScreenPop();
		return;
    }
    }

}
	// Initialisation du board
	private void LevelInit() {
		// Resets the cursor, the pick and solving state before loading the board, so no index from
		// the old level survives.
		START_SOLVE=false;
		Selected = 0;
		SelectorX = 0;
		SelectorY = 0;
		IdSelected=NO_SELECTED;
		Selected_deltay_anim=0;
		ChargerBoard();
	}

	private void ChargerBoard() {

		int x=0;
		int y=0;
		int col=0;
		int id=0;
		int i=0;
		int j;
		InputStream stream = null;

		try {

			// Level resource index is LEVEL_GRILLE[GameLevel + GameMode*12]; mode 2 at level 5
			// uses entry 29.
			i=GameLevel+GameMode*12;

			byte[] tmp_data = ResourceLoader.getBytesBank(LEVEL_GRILLE[i], 1);
			int maxx = -1;
			int maxy = -1;
			int c = 0;

			totaldomino=0;
			GameTuiles=0;
			// The level data holds 4 unsigned bytes per tile (x, y, layer, ID); a trailing partial
			// record is ignored by the integer division.
			j = (tmp_data.length / 4);
			domino = new int[j][SIZEOFF];
			for(i = 0; i < j; i++) {
				x = (tmp_data[c++] & 0xFF);
				y = (tmp_data[c++] & 0xFF);
				col = (tmp_data[c++] & 0xFF);
				id = (tmp_data[c++] & 0xFF);
				domino[i][POSX]=x;
				domino[i][POSY]=y;
				domino[i][POSZ]=col;
				domino[i][ID]=id;
				totaldomino++;
				if((x/2)>maxx) maxx = (x/2);
				if((y/2)>maxy) maxy =(y/2);
			}

			// The map size comes from the largest x/2 and y/2. A maximum x of 29 gives map_w 15
			// and a matrix width of 30, which covers every x up to 29.
			map_w = maxx + 1;
			map_h = maxy + 1;

			matrix_x = map_w * 2;
			matrix_y = map_h * 2;
			matrix = new byte[matrix_y][matrix_x];
			// Order matters: positions first, then free flags, then the first cursor, which needs
			// the flags filled into matrix.
			ComputeAllLocXY();
			SetAllSelectable();
			GetFirstSelector();
			GameTuiles=totaldomino;

		} catch (Exception e) {
			// Any failure is only printed, which can leave the board partly built.
			System.out.println("ChargerBoard: "+e.toString());
		}
	}

//######### UTILISATION ########################################################
/*
  Syntaxe: SetAllSelectable()
  Action: Scan de tous les dominos afin de determiner si le domino ,
          est encore selectable (libre) ou pas
  Notice: Cette fonction dois se faire apres une suppression et en dehors d'une
          suite de un
*/
private void SetAllSelectable() {

      try {

			// Clears every matrix cell first, so tiles that are no longer free disappear from it.
			// Then each tile is tested with IsSelectable and marked in both its own row and its
			// cell. This must run after any change to domino or totaldomino.
			int i=0;
			int x,y,z;

			for(y = 0; y < matrix_y; y++)
				for(x = 0; x < matrix_x; x++)
					matrix[y][x] = NO_SELECTABLE;

			for(i = 0; i < totaldomino; i++) {

					domino[i][SELECTABLE]=NO_SELECTABLE;
					x = domino[i][POSX];
					y = domino[i][POSY];

					if (IsSelectable(i)){
						domino[i][SELECTABLE]=YES_SELECTABLE;
						matrix[y][x]=YES_SELECTABLE;
					}

			}

	  } catch(Exception e) {
			System.out.println("SetAllSelectable ERREURE: " + e.toString() );
      }
}

/*
  Syntaxe: ComputeAllLocXY()
  Action: Scan de tous les dominos pour mettre a jour LOCX et LOCY
  Notice: Cette fonction dois se faire avant de commencer des mouvements apres la creation de la map
          et en dehors d'une suite de un
*/

private void ComputeAllLocXY() {

	try {

		// min starts at 0 and max at -1, so the bounds always include the origin. The else-if
		// means a value that raises the maximum is not tested against the minimum.
		int x,y,z;
	    int xx,yy;
	    int i=0;
		int idx=0;

		min_x=0;
		min_y=0;
		max_x=-1;
		max_y=-1;

		for(i = 0; i < totaldomino; i++) {
            x=domino[i][POSX];
            y=domino[i][POSY];
            z=domino[i][POSZ];
           	// The formula follows the ISO constants: tile (4,2,1) gives x = 42-18 = 24 and y =
           	// 18+18-6 = 30.
           	xx=x*ISO_DELTAXX/2 - y*ISO_DELTAXY/2 + z*ISO_PERSPECTIVE_X;
            yy=(y*ISO_DELTAYX/2 + x*ISO_DELTAYY/2) - (z*ISO_PERSPECTIVE_Y);
            domino[i][LOCX]=xx;
            domino[i][LOCY]=yy;
            idx=xx;
            if (idx > max_x) max_x=idx;
            else if (idx < min_x) min_x=idx;
            idx=yy;
            if (idx > max_y) max_y=idx;
            else if (idx < min_y) min_y=idx;
		}
		// Pads the bounds by two block widths on the right and one on the left, and adds block
		// height both to max_y and to size_y.
		max_x+=ISO_BLOCK_WIDTH;
		min_x-=ISO_BLOCK_WIDTH;
		max_x+=ISO_BLOCK_WIDTH;
		max_y+=ISO_BLOCK_HEIGHT;
		size_x=max_x-min_x;
		size_y=max_y-min_y+ISO_BLOCK_HEIGHT;
		
		// The screen offset comes from the per-level tables.
		delta_x=DELTAX[GameLevel];
		delta_y=DELTAY[GameLevel];

    } catch(Exception e) {
			 System.out.println("ComputeAllLocXY ERREURE: "+ e.toString() );
    }
}

/*
  Syntaxe: GetFirstSelector()
  Action: Recherche le premier "selectable" afin d'initialiser le selector
  Notice: Cette fonction dois se faire apres l'initialisation du board et la dectection
          des dominos selectable
*/
private void GetFirstSelector(){

	// Scans rows top to bottom and cells left to right, and stops at the first free cell. If no
	// cell is free, Selected and the selector stay unchanged.
	for(int y = 0; y < matrix_y; y++)
			for(int x = 0; x < matrix_x; x++)
				if (matrix[y][x]==YES_SELECTABLE) {
					SelectorX=x;
					SelectorY=y;
					DepTransformSelectorToSelected(SelectorX,SelectorY);
					return ;
				}

}

/*
  Syntaxe: GetFirstSelectorProxi(int x,int y)
  Action: Recherche le premier "selectable" le plus proche de la position (x,y)
  Notice: Cette fonction dois se faire apres une suppresion de deux domino afin de selectionner
          le selectable domino le plus proche en fonction de la selection precedente
*/
private void GetFirstSelectorProxi(int x,int y){

	// Picks the free tile whose screen position is nearest to (x,y) by Utils.FastDist. Only a
	// strictly nearer tile replaces the current best, so ties keep the lower index. If no free
	// tile exists, the selection stays as it was.
	int max = totaldomino,k;
	min = -1;
	for (int i = 0; i < max; i++) {
		if (domino[i][SELECTABLE]==1) {
			if (min==-1) {
				min=i;
			}else {
				k = Utils.FastDist(x - domino[min][LOCX], y - domino[min][LOCY]);
				if (k > Utils.FastDist(x - domino[i][LOCX], y - domino[i][LOCY])) min = i;
			}
		}
	}
	
	if(min!=-1){
		Selected=min;
		DepTransformSelectedToSelector();
	}
}

/*
  Syntaxe: DepSelector()
  Action: Permet le déplacement du selector (haut, bas, gauche, droite)
*/
private void DepSelector(){

		// When a result is already shown, acknowledging it (status 2) sets the finished state, and
		// GameTick then returns to the menu.
		if ((GameLoose) || (GameWin)) {
			if (GameCanvas.Status_Status == 2){
				GameState = GAME_STATE_FINISH;
				Repaint=true;
			}
			return;
		}

		// After GameOver, acknowledging the status decides the result: an empty board wins,
		// anything else loses. The menu scroll is reset so the result text starts at the top, and
		// a new status prompt is raised.
		if (GameOver) {
			if (GameCanvas.Status_Status == 2){
				if(totaldomino == 0) GameWin=true;
				else GameLoose=true;
				BitmapFont font = GameCanvas.font;
				BitmapFont.Menu_Scroll_Delta = 0;
 				BitmapFont.Menu_Scroll = 0;
				GameCanvas.Status_Set(32, -8, 3);
				Repaint=true;
			}
			return;
		}

		int i;
		int dirx = 0;
		int diry = 0;
		try {

			
					// 1 haut, 2 gauche, 5 droite, 6 bas
					switch(GameCanvas.AntiUserKey) {
							case 2:
								dirx = -1;
								Repaint=true;
								break;
							case 5:
								dirx = 1;
								Repaint=true;
								break;
							case 1:
								diry = -1;
								Repaint=true;
								break;
							case 6:
								diry = 1;
								Repaint=true;
								break;

					}

				int adjacentSelectable=0;
				if (dirx!=0) {

						i = Diffx(dirx);
						if (adjacentSelectable == 0) {
							// Movement is resolved in screen space by ProxiDepSelector rather than
							// by stepping through the grid.
							ProxiDepSelector(Selected, (dirx < 0) ? 2 : 5);
					  }
				} else if (diry!=0) {
						i = Diffy(diry);
						if (adjacentSelectable == 0) {
							ProxiDepSelector(Selected, (diry < 0) ? 1 : 6);
						}
				}
			}catch (Exception e) {
				System.out.println("DepSelector()...ERREURE..."+e.toString()); 
			}
			
	   }

private boolean ScanX(int Boucle, int mask, int SelX, int SelY, boolean j){
	if (j==true) return true;
	if ((SelY>=0) && (SelY<=map_h*2)) {
				for(int i = 0; i < Boucle; i++) {
					int ordre=(i+1)*mask;
					if (matrix[SelY][SelX+ordre]==YES_SELECTABLE) {
						j = true;
						int SelA=SelX+ordre;
						DepTransformSelectorToSelected(SelA, SelY);
						break;
						}
					if (j==true) break;
				}
				
	}
	return j;
}

private boolean ScanY(int Boucle, int mask, int SelX, int SelY, boolean j){
	if (j==true) return true;
	if ((SelX>=0) && (SelX<=map_w*2)) {
				for(int i = 0; i < Boucle; i++) {
					int ordre=(i+1)*mask;
					if (matrix[SelY+ordre][SelX]==YES_SELECTABLE) {
						j = true;
						int SelB=SelY+ordre;
						DepTransformSelectorToSelected(SelX, SelB);
						break;
						}
					if (j==true) break;
				}
	}
	return j;
}

private int Diffx(int dx){
	int i = 0;
	// Moving right gives the cells to the right edge: with map_w 15 and SelectorX 10, |30-10|-1 =
	// 19. Moving left gives SelectorX.
	if (dx>0) i=idiff_x(SelectorX);
	else i=SelectorX;
	return i;
}
private int idiff_x(int o){
	return (Utils.Abs(map_w*2-o)) - 1;
}
private int Diffy(int dy){
	int i = 0;
	if (dy>0) i=idiff_y(SelectorY);
	else i=SelectorY;
	return i;
}
private int idiff_y(int o){
	return (Utils.Abs(map_h*2-o)) - 1;
}

private void DepTransformSelectorToSelected(int x,int y){
	// Takes the first free tile, in array order, on grid cell (x,y) and moves both the selection
	// and the selector there. If no tile matches, nothing changes.
	int max=totaldomino,i;
	for (i=0;i<max;i++){
		if (domino[i][SELECTABLE]==YES_SELECTABLE) {
			if ((domino[i][POSX]==x) && (domino[i][POSY]==y)) {
				Selected=i;
				SelectorX=x;
				SelectorY=y;
				break;
			}
		}
	}
}
private int GetTransformSelectorToSelected(int x,int y){
	
	int max=totaldomino,i;
	for (i=0;i<max;i++){
		if (domino[i][SELECTABLE]==YES_SELECTABLE) {
			if ((domino[i][POSX]==x) && (domino[i][POSY]==y)) {
				return i;
			}
		}
	}
	return -1;
}

private void DepTransformSelectedToSelector(){
		// Copies the selected tile's grid cell into the selector; an index out of range is
		// silently ignored.
		try {
			SelectorX = domino[Selected][POSX];
			SelectorY = domino[Selected][POSY];
		}catch(Exception e){

		}
}

// dir : 1 haut, 2 gauche, 5 droite, 6 bas
private void ProxiDepSelector(int Idx, int dir){
	
	int max=totaldomino,i;
	// Candidates are free tiles other than Idx that lie strictly beyond it on one screen axis
	// (smaller LOCY for up, larger LOCX for right, and so on); minAngle picks the nearest. The
	// other axis is not limited, so "left" can land on a tile well above or below. If no candidate
	// exists, the selection stays.
	int px=domino[Idx][LOCX];
	int py=domino[Idx][LOCY];
	int val=0;
	int k=0;
	int compx=0;
	min=-1;
	switch (dir) {
	            case 1:
					for (i=0;i<max;i++){
                        if (i!=Idx) {
							if (domino[i][SELECTABLE]==YES_SELECTABLE) {
                            	if (py>domino[i][LOCY]) {
									minAngle(Idx, i);
								}
                            }
                        }
                    }
	            break;
	            case 2:
					for (i=0;i<max;i++){
                        if (i!=Idx) {
                            if (domino[i][SELECTABLE]==YES_SELECTABLE) {
								if (px>domino[i][LOCX]) {
									minAngle(Idx, i);
								}
                            }
                        }
                    }
	            break;
            case 6:
					for (i=0;i<max;i++){
						if (i!=Idx) {
							if (domino[i][SELECTABLE]==YES_SELECTABLE) {
								if (py<domino[i][LOCY]) {
										minAngle(Idx,i);
								}
							}
						}
					}
            break;
            case 5:
                	for (i=0;i<max;i++){
                        if (i!=Idx) {
                            if (domino[i][SELECTABLE]==YES_SELECTABLE) {
								if (px<domino[i][LOCX]) {
										minAngle(Idx,i);
								}
                            }
                        }
                    }
            break;
            default: break;

	    }
		
	if(min !=-1){
		Selected = min;
		DepTransformSelectedToSelector();
	}

}

private void minAngle(int Idx,int i){
	// Keeps in min whichever of the current best and tile i has the smaller FastDist to tile Idx.
	// Only a strictly closer tile wins, so ties keep the earlier one.
	if (min==-1){
				min=i;
			} else {
				int a=domino[Idx][LOCX];
			  	int b=domino[Idx][LOCY];
				int c=domino[min][LOCX];
				int d=domino[min][LOCY];
				c=a-c;
				d=b-d;
				int compx = Utils.FastDist(c,d);
				c=domino[i][LOCX];
				d=domino[i][LOCY];
				c=a-c;
				d=b-d;
				if (compx>Utils.FastDist(c,d)) min=i;
			}
}


private int GetDouble(){
	// Counts unordered pairs of free tiles with equal IDs: three free tiles of one ID count as 3
	// pairs. Only zero versus nonzero matters to drawmap.
	int nb = 0;
	
	for (int i = 0; i < totaldomino - 1; i++) {
		int o = domino[i][ID];
		if (domino[i][SELECTABLE] != NO_SELECTABLE) { 
			for(int j = i + 1; j < totaldomino; j++){
				if(domino[j][SELECTABLE] != NO_SELECTABLE){
					if (i != j) {
						if (domino[j][ID]== o){
								nb++;
						}	
					}
				}
			}	
		}
	}
	return nb;
}

private int GetPaire(int index){
	if(domino[index][SELECTABLE]==NO_SELECTABLE) return -1;
	int i=0;
	int p=domino[index][ID];
	int max = totaldomino;
	for(i=0;i<max;i++){
		if(domino[i][SELECTABLE]!=NO_SELECTABLE)
			if (i!=index) if(domino[i][ID]==p) return i;
	}
	return -1;
}


private void DelPaire(int w,int l){

	try {
		
			
		// Does nothing unless both tiles share an ID. Both are marked DELETED, the survivors are
		// copied in order into a temporary array and back into the front rows, and totaldomino
		// drops by 2. The array keeps its length, so the rows past totaldomino are stale.
		if (domino[w][ID]==domino[l][ID] ) {
			int x=domino[w][LOCX];
			int y=domino[w][LOCY];
			int newloc[][]=new int[totaldomino-2][SIZEOFF];
			domino[l][ID]=DELETED;
			domino[w][ID]=DELETED;
			int k=0;
	        for(int i = 0; i < totaldomino; i++) {
                 if(domino[i][ID] != DELETED) {
                        newloc[k][POSX] = domino[i][POSX];
                        newloc[k][POSY] = domino[i][POSY];
						newloc[k][POSZ] = domino[i][POSZ];
						newloc[k][LOCX] = domino[i][LOCX];
						newloc[k][LOCY] = domino[i][LOCY];
                        newloc[k][ID] = domino[i][ID];
                        k++;
                 }
	         }
			// SELECTABLE is not copied; SetAllSelectable recomputes it right after.
			totaldomino -= 2;
			for(int i=0;i < totaldomino ; i++){
					domino[i][POSX]=newloc[i][POSX];
					domino[i][POSY]=newloc[i][POSY];
					domino[i][POSZ]=newloc[i][POSZ];
					domino[i][LOCX]=newloc[i][LOCX];
					domino[i][LOCY]=newloc[i][LOCY];
					domino[i][ID]=newloc[i][ID];
			}
			newloc=null;
			SetAllSelectable();
			// The cursor moves to the free tile nearest the screen spot of tile w, whose position
			// was taken before the copy.
			GetFirstSelectorProxi(x,y);
			Repaint=true;
			
		}
	
	}catch(Exception e){
		System.out.println(""+e.toString());
	}
}

private boolean IsSelectable(int idx){
	
	int	x1=0;
	int	x2=0;
	int x=0;
	int y=0;
	int	z=0;
	int	xx=0;
	int	yy=0;
	int	zz=0;
	int	k=0;
	int	left=0;
	int max=totaldomino;
		x1=0;
       	x2=0;
        // Grid steps are two cells per tile width, so half-offset tiles can overlap. Only tiles on
        // the same layer or the layer directly above are compared.
        x=domino[idx][POSX];
        y=domino[idx][POSY];
	    z=domino[idx][POSZ];
		zz=z+1;
	    xx=x+2; //DROITE
	    k=x-2; //GAUCHE
	    left=x-1; //GAUCHE
	    x=x+1; //DROITE
		yy=y+1;    //HAUT
		y=y-1;    //BAS


	for (int i=0;i<max;i++){
		if (i!=idx) {
			int cx=domino[i][POSX];
			int cy=domino[i][POSY];
			int cz=domino[i][POSZ];

			// A tile is not free when another tile covers its cell or is within one cell of it in
			// both x and y. It is also not free when tiles sit two cells away on both its left and
			// its right, each within one cell in y; the x1/x2 flags build up across the loop. For
			// example, (4,2,0) with neighbours at (2,2,0) and (6,3,0) is blocked.
			if ((z==cz) || (zz==cz)){

				if ((k==cx) && (domino[idx][POSY]==cy)) x1=1;          //gauche
				if ((k==cx) && (yy==cy)) x1=1;          //gauche
				if ((k==cx) && (y==cy)) x1=1;          //gauche
				if ((xx==cx) && (domino[idx][POSY]==cy)) x2=1;          //droite
				if ((xx==cx) && (yy==cy)) x2=1;          //droite
				if ((xx==cx) && (y==cy)) x2=1;          //droite
				if ((x1 != 0) && (x2 != 0)) return false;
				if ((domino[idx][POSX]==cx) && (domino[idx][POSY]==cy)) return false;//rien au dessus
				if ((domino[idx][POSX]==cx) && (yy==cy)) return false;//rien au dessus
				if ((domino[idx][POSX]==cx) && (y==cy)) return false;//rien en dessous
				if ((x==cx) && (domino[idx][POSY]==cy)) return false; //rien a droite
				if ((x==cx) && (yy==cy)) return false; //rien a droite
				if ((x==cx) && (y==cy)) return false; //rien a droite
				if ((left==cx) && (domino[idx][POSY]==cy)) return false; //rien a gauche
				if ((left==cx) && (yy==cy)) return false; //rien a gauche
				if ((left==cx) && (y==cy)) return false; //rien a gauche
			}
		}
	}
	return true;
}

//_______________________________________________________________________________

private void PaintBack(Graphics g) {

		// Tiles img_back over the screen with one extra column and row, centred, so the edges are
		// always covered. With a width of 240 and a 64-pixel image, 4 columns span 256 pixels and
		// start at -8.
		if(!Repaint) return;
		int col, row;
		GameCanvas.ScreenPush();
		GameCanvas.ScreenSet(0);
		int img_w = Utils.ImGetWidth(img_back);
		int img_h = Utils.ImGetHeight(img_back);

		col = GameCanvas.ScreenGetWidth()/ img_w + 1;
		row = GameCanvas.ScreenGetHeight()/ img_h + 1;

		int start_x =(GameCanvas.ScreenGetWidth() - (col * img_w)) >> 1;
		int start_y = (GameCanvas.ScreenGetHeight() - (row * img_h)) >> 1;

		for (int i = 0; i < row; i++)
			for (int j = 0; j < col; j++)
				Utils.DrawImage(g, img_back, start_x + (j * img_w), start_y+ (i * img_h));

		GameCanvas.ScreenPop();
	}
}
