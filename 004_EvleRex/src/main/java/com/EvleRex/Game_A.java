/*
 * Runs one Sudoku round inside the host canvas, moving through three states: loading, play and
 * finish. While loading, GamePaint fetches one asset per painted frame behind a progress bar; in
 * the finish state GameTick hands control back to the menu. Each play frame, GererCursor reads the
 * key and edits the 9x9 grid, then the frame paints the background, board, cursor and time
 * display, and a result window once the puzzle is solved. The grid keeps values, per-cell states
 * and row/column/square use counters that grid_setValue keeps in step; these counters drive
 * conflict marking, win detection and a backtracking solver. Puzzles come from a fixed table
 * indexed by difficulty and level, and GameSave and GameLoad write and read the whole round
 * through Rms in one shared field order.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Game_A implements Interface_Game {
   private final int GAME_PACK_SUDOKU = 10;
   private final int LOADING_MAX = 32;
   private final int GAME_STATE_LOADING = 1;
   private final int GAME_STATE_PLAY = 2;
   private final int GAME_STATE_FINISH = 3;
   private static final int SZ = 9;
   /**
    * The grid code compares state bytes with the literals 0, 2, 3, 4 and 5, which equal these
    * constants: 0 is editable, 2 is fixed, and 3 to 5 are set only by grid_lock(false) and the
    * solver.
    */
   private static final byte EMPTY = 0;
   private static final byte LOCKED = 2;
   private static final byte UTRYING = 3;
   private static final byte STRYING = 4;
   private static final byte SOLVED = 5;
   private final int BOARD_DECALY = 60;
   private final int BOARD_PERCENT = 80;
   private final int BOARD_PERCENT_LANDSCAPE = 80;
   private final int BOARD_SELECTY = 54;
   private final int CURSOR_DELTAX = 14;
   private final int CURSOR_DELTAY = -56;
   private final int FLOOD_A_DELTAX = 32;
   private final int FLOOD_A_DELTAY = 275;
   private final int FLOOD_B_DELTAX = 162;
   private final int FLOOD_B_DELTAY = 333;
   private final int LAMP_A_DELTAX = -12;
   private final int LAMP_A_DELTAY = 189;
   private final int LAMP_B_DELTAX = 243;
   private final int LAMP_B_DELTAY = 365;
   private final int LAMP_C_DELTAX = 438;
   private final int LAMP_C_DELTAY = 120;
   private final int NUMBERS_DELTAX = 6;
   private final int NUMBERS_DELTAY = 0;
   private final int NUMBERS_SELECT_DELTAX = -1;
   private final int NUMBERS_SELECT_DELTAY = -4;
   private final int TIME_DELTAX = 108;
   private final int TIME_DELTAY = 8;
   // board pixel offsets (x, y) of each cell, row by row
   private final int[] TBL_OFF = new int[]{206, 22, 224, 31, 242, 40, 263, 59, 281, 68, 299, 77, 320, 96, 338, 105, 356, 114, 192, 36, 210, 45, 228, 54, 249, 73, 267, 82, 285, 91, 306, 110, 324, 119, 342, 128, 178, 50, 196, 59, 214, 68, 235, 87, 253, 96, 271, 105, 292, 124, 310, 133, 328, 142, 161, 76, 179, 85, 197, 94, 218, 113, 236, 122, 254, 131, 275, 150, 293, 159, 311, 168, 147, 90, 165, 99, 183, 108, 204, 127, 222, 136, 240, 145, 261, 164, 279, 173, 297, 182, 133, 104, 151, 113, 169, 122, 190, 141, 208, 150, 226, 159, 247, 178, 265, 187, 283, 196, 116, 130, 134, 139, 152, 148, 173, 167, 191, 176, 209, 185, 230, 204, 248, 213, 266, 222, 102, 144, 120, 153, 138, 162, 159, 181, 177, 190, 195, 199, 216, 218, 234, 227, 252, 236, 88, 158, 106, 167, 124, 176, 145, 195, 163, 204, 181, 213, 202, 232, 220, 241, 238, 250};
   private int GameTypeEvent;
   private int GameWidth;
   private int GameHeight;
   private int GameScreenFormat;
   private int GameScreenGlobalWidth;
   private int GameScreenGlobalHeight;
   /**
    * 1 while loading, 2 while playing, 3 once the finished round is dismissed; GameTick reacts
    * only to 3, and GamePaint draws nothing in 3.
    */
   private int GameState;
   /**
    * Counts loading frames from 0 up to 32. Even counts up to 26 select which asset to load, and
    * the count also scales the progress bar.
    */
   private int Loading_Percent;
   private boolean Loading_Finish;
   private int number;
   private Image img_board_time;
   private Image img_icon;
   private Image img_empty;
   private Image img_full;
   private Image img_back;
   private Image img_number;
   private Image img_board;
   private Image img_cursor;
   private Images img_brique;
   private Images img_numbers;
   private Images img_flood;
   private Images img_lamp;
   private int board_w;
   private int board_h;
   private int board_x;
   private int board_y;
   private int cursor_w;
   private int cursor_h;
   /**
    * anim_flood toggles between 0 and 1 and anim_lamp cycles 0..10, both stepped in PaintGrid.
    */
   private int anim_flood;
   private int anim_lamp;
   private Images img_icon_choix;
   private Images img_icon_choix_big;
   private Image img_icon_erase;
   private int Screen_erase_w;
   private int Screen_erase_h;
   private int Screen_erase_x;
   private int Screen_erase_y;
   private int GameLevel;
   private boolean Repaint;
   private boolean GameOver;
   private boolean GameWin;
   private boolean GameLoose;
   private boolean GameTimeOver;
   private boolean Game_Mode_Select;
   /**
    * GameTimer counts painted frames between steps of GameTime; GameTime is capped at 216000 and
    * becomes the score when the grid is completed.
    */
   private int GameTimer;
   private int GameTime;
   private int GameScore;
   /**
    * Picker index 0..8, which stands for the digit index + 1.
    */
   private int Screen_choix_select;
   private int Screen_choix_delay;
   /**
    * GameMode 0, 1 or 2 selects the puzzle row in GRILLE, the digit colouring in PaintGrid and the
    * difficulty label on the result window.
    */
   private int GameMode;
   /**
    * CurseurX is the column and CurseurY the row, each kept in 0..8; the grid_* methods take the
    * row first, so callers pass (CurseurY, CurseurX).
    */
   private int CurseurX;
   private int CurseurY;
   /**
    * Value saved by PushCase when the picker opens, so that PopCase can restore it on cancel.
    */
   private int Push;
   /**
    * values[row][col] holds 0 for an empty cell or 1..9; states[row][col] holds the cell's state
    * byte.
    */
   private byte[][] values;
   private byte[][] states;
   /**
    * rowUsed[row][v], colUsed[col][v] and sqUsed[square][v] count the cells holding v, where
    * square = 3*(row/3) + col/3. Slot 0 moves with every write too, but grid_clear resets only
    * slots 1..9.
    */
   private byte[][] rowUsed;
   private byte[][] colUsed;
   private byte[][] sqUsed;
   private final String CODE = " 123456789";
   /**
    * Three rows of twenty 81-character puzzles, one row per GameMode. Each character is a digit,
    * or a space for an empty cell, read row by row.
    */
   private final String[][] GRILLE = new String[][]{{"3  46571 56  71 3 1 9   56  3 28417 21875  4  4     526  5 84 789 3 7    57  2 81", "          15  8 3 87462    4 92 58  2 6     37  834   1    65 76 83     59 14    ", "2 1 8    48   5 295   124 73  1    81   4    6 8 2 9  8124597  93 2 681       29 ", "53 4  962174  6  3   3   7 2    46 7  3     59  6  31   5 6 429  65 9 8 4 972    ", "9 43  1   5      76  7 98 32   73 15 6  8 23  356  7   49  73   269   4 3  52497 ", " 47 2 8951 358  649  47      174  827  8   36     54   7  9  5      827 3 825  49", "7 845 3691 493 8 2  92      7  24     2    4 3 56  2    7 6 493  6 43 8  1 59 7  ", "5 279136 1  43 25 63     9  51   6392 83  4 5  96     9251  74384  7392    9 2   ", " 8 4579  75 3 2168 9    7  3 718   5   975346 45   8    67  4  8326 95 74    16  ", "45 92 3 1     6 45 3    7  147859 3 8     1    2 4 57 284765   51 49   7        6", "        463 4 1 5   49  6   5629 1 3219 6   5    5       61   79 1 87 2      2 9 ", " 531  7  9   7  4567   4 812  3   78  57 8  4 1    5      6 12 5264 7 3  9782 45 ", "326  7485   5486 2 45 6    5    18 968247 5   1  352  96   2154 58 1 96 1   5    ", " 6   374    5  2864 56     5 3269      73  9   1      128 46 576 4  7  3   1     ", " 8 471293   3 96  92      435  84 276  2 7    47 5   67 519 4  83  4 7 1 1    5 9", "13 6 2        94  9   4   681 4    7  3    61 67 18 2 7   936 5 8  6  42 2 7 41  ", "823   75961  753     238  49  3 45713   619 8 41 8    1386 2    958 713    1  825", "89 5 4  1  512 789  19  4   8    3 6739246   2  38   7 784  5   1385 67  4 61 8 3", " 45 876   829 35143   5 7  9175 2 6  3467 9     3       1 3429   312  57 76    4 ", "2341759 857 89 4 3           543  9 46      2 1 6 8    4    1  3    974  597  2  "}, {"476   31  2   1 4    7  8   4  7 1 2  738 5  39  4 7  26 8 7  37  4 32   8    47 ", "265  3    7 8 15     6  3   235 9  7     789 4  1  6    23  9 46   94 5393   5   ", " 71 6  4  62354 87      9  3 9  2 561       8  6 83 9   894       82 61       87 ", " 7968 423  634   7 4        519 624  274  3       3 1     2763473256 8   1       ", "61 48 937  479  6  9       76521439 2   5   6      1   2 53  7 17364 8 5       1 ", "27 39  85 9 5  62 8  7     5246 3  9 8 14 53        4 9 2    51 5   19        2  ", "4 27 6  169 18           97 4 2 7 89 3  6 17 8 9  1   92 6      134 8 26     2 5 ", "9   47    4 6 2391 86   7  69 3 5     187   9  4    7343972 5   6 95 4        9  ", "45    2         457 8  41     359 26   2      96     36    598    49      2   4 7", "584  931  6 2314        9  2 9487 3 41 3   75       9   59   23 2  73 4  9       ", "485   62  9 16   8     4  31            791  6 924   5 5  28 16  24 6 573        ", " 27    93   369 82  32     3 4  1    9 64531 6       7 78 9  36 3    57 1    7   ", " 93   84 7  6   29     2   6 73  485 4 87 6  8             9  89 4 1   717   3 94", " 7   1498   8495  94         1  2946  741 8    69      5 1  2 47893  65    68    ", "5 79  2 4 694 175     7    45 7 9    1     952   5  376 53  9 28  5  67 9        ", "75693  82  92  67     6     74 59 1 6  1 3 97 9    5  3674 5   5   91           8", "372  5 98        7    23  48  2     2976518 3       5  2 597     93  125 56      ", "21 3 7 6 78 5   21     2  3  7 13   96       4  6 5  989    35 15 23489          ", "72136  9     5  7 9   1 8    8 2 95 1   864     9  2  6  8   4 2497356         2 ", "1 758246  8 9  7  6      8 91  356  76 42 951          712 35  3   54  2 2    13 "}, {" 96 283 5 2 5  6            186 743 6  3  5               4  539  1 3 6  83      ", "61 7  5     9   6 4  1  2  9  81 4 384  2  7              4 795 9  75    2       ", " 38  769  5  698             78 496589  7               1 9    3 914  87      1  ", "   3 692865 8     2          641 2 542   58           54   1 89  273   6         ", "65 2 43    2 3  6       4    4 52 3      97   2     4 98641527         4         ", "47  6 38  6    5           9 1    36  7 1 9       9        7 93 98 2   1  3 9    ", " 389 417       8  7  3      6483   5  31    6         5 6  39213   91            ", "   9      4 38 216              97  276     1    13  2 21 76 38 3 1   2          ", " 4  628 92  9  3  5          2   5863   26    7 5     63  5   8 9          69  45", "  8 27     59  831            81  6 841  2  3      1      41  6 9 3   8 57    3  ", " 3 5  8       9 439 23        635     3   2 4 5    3  7   9  283 9   7     7 6   ", "1 6   54    754    5    2  7 2  3    4 52 7        92  612  3  9   358        1  ", "97 2 1    8  3   7       8      26 8   3   2   8       59  72   4 92  5        7 ", " 96 754  5  3  6         7  2   81 7      3    71       251 8    12  7 5         ", "8 5716   6                73  5    1 429   78         15 6 2739 3   9            ", "  6 1 2895  9 8   8        93  7 821 8 2 1            1 35 7  27   4          37 ", "52 13  87     8 5 8        7 4  1 9 6   4 7 5   8         8    2 8 19364         ", " 9 5  3  68 73 14          74 19 238 2           4    8        97 45  16    7  9 ", "2   5 7   5 6 1 23 7        29  41 5 1      2     6   5829  467     7       6    ", "4 2     3  63  2       41   4 2 6 7  587  36          9       7     7    17 3  8 "}};

   /**
    * Reacts to an outside event by rereading the playfield size (screen 1) and the whole-screen
    * size (screen 0) from the canvas, then recomputing the board and erase-icon layout and forcing
    * a redraw.
    */
   public void GameEvent(int event) {
      this.GameTypeEvent = event;
      this.GameWidth = GameCanvas.ScreenGetWidth(1);
      this.GameHeight = GameCanvas.ScreenGetHeight(1);
      this.GameScreenFormat = GameCanvas.ScreenGetFormat();
      this.GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
      this.GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
      this.ChangeGameParams();
      GameCanvas.font.ResetScroll();
      this.Repaint = true;
   }

   /**
    * Same as GameEvent, but the new playfield size and format come from the caller; the
    * whole-screen size is still read from screen 0.
    */
   public void GameScreenChange(int width, int height, int format) {
      this.GameWidth = width;
      this.GameHeight = height;
      this.GameScreenFormat = format;
      this.GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
      this.GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
      this.ChangeGameParams();
      GameCanvas.font.ResetScroll();
      this.Repaint = true;
   }

   /**
    * Prepares a fresh start: the difficulty comes from the canvas table for this game, and state 1
    * makes the next paints run the loading sequence from count 0.
    */
   public void GameInit() {
      this.GameWidth = GameCanvas.ScreenGetWidth();
      this.GameHeight = GameCanvas.ScreenGetHeight();
      this.GameScreenFormat = GameCanvas.ScreenGetFormat();
      this.GameMode = GameCanvas.Difficult[GameCanvas.Game_Name];
      this.GameScreenGlobalWidth = GameCanvas.ScreenGetWidth(0);
      this.GameScreenGlobalHeight = GameCanvas.ScreenGetHeight(0);
      this.Loading_Percent = 0;
      this.Loading_Finish = false;
      this.GameState = 1;
      // On a first start the images are still unset here; ResetGame computes the layout again once
      // loading completes.
      this.ChangeGameParams();
      GameCanvas.font.ResetScroll();
      this.Repaint = true;
   }

   /**
    * Saving on exit lets the next loading pass resume this grid through GameLoad.
    */
   public void GameExit() {
      this.GameSave();
   }

   /**
    * Restores a saved round. Fields are read in exactly the order GameSave writes them, and the
    * grid goes straight into the arrays, so ResetGrid must allocate those arrays first, as
    * Game_Paint_Loading does. With no saved record the freshly generated puzzle stays. A read
    * failure is caught and keeps the fields read up to that point.
    */
   public void GameLoad() {
      byte[] bufferByte = Rms.LoadGame(GameCanvas.Game_Name);
      if (bufferByte != null) {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(bufferByte);
         DataInputStream dataIn = new DataInputStream(byteIn);

         try {
            this.GameOver = dataIn.readBoolean();
            this.GameWin = dataIn.readBoolean();
            this.GameLoose = dataIn.readBoolean();
            this.GameTimeOver = dataIn.readBoolean();
            this.Game_Mode_Select = dataIn.readBoolean();
            this.GameTimer = dataIn.readInt();
            this.GameTime = dataIn.readInt();
            this.GameScore = dataIn.readInt();
            this.Screen_choix_select = dataIn.readInt();
            this.Screen_choix_delay = dataIn.readInt();
            // The saved GameMode replaces the one taken from the difficulty table, so a resumed
            // grid keeps its own colouring and label.
            this.GameMode = dataIn.readInt();
            this.CurseurX = dataIn.readInt();
            this.CurseurY = dataIn.readInt();
            this.Push = dataIn.readInt();
            this.GameLevel = dataIn.readInt();

            // For each k: the nine value/state pairs of row k, then ten counter triples for row k,
            // column k and square k. The counters are restored as saved rather than rebuilt from
            // the values.
            for(int k = 0; k < 9; ++k) {
               for(int i = 0; i < 9; ++i) {
                  this.values[k][i] = dataIn.readByte();
                  this.states[k][i] = dataIn.readByte();
               }

               for(int i = 0; i < 10; ++i) {
                  this.rowUsed[k][i] = dataIn.readByte();
                  this.colUsed[k][i] = dataIn.readByte();
                  this.sqUsed[k][i] = dataIn.readByte();
               }
            }

            byteIn.close();
            dataIn.close();
         } catch (Exception e) {
         }

      }
   }

   /**
    * The field order here must match GameLoad byte for byte: five booleans, ten ints, then for
    * each k nine value/state pairs followed by ten row/column/square counter triples.
    */
   public void GameSave() {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteOut);
         dataOut.writeBoolean(this.GameOver);
         dataOut.writeBoolean(this.GameWin);
         dataOut.writeBoolean(this.GameLoose);
         dataOut.writeBoolean(this.GameTimeOver);
         dataOut.writeBoolean(this.Game_Mode_Select);
         dataOut.writeInt(this.GameTimer);
         dataOut.writeInt(this.GameTime);
         dataOut.writeInt(this.GameScore);
         dataOut.writeInt(this.Screen_choix_select);
         dataOut.writeInt(this.Screen_choix_delay);
         dataOut.writeInt(this.GameMode);
         dataOut.writeInt(this.CurseurX);
         dataOut.writeInt(this.CurseurY);
         dataOut.writeInt(this.Push);
         dataOut.writeInt(this.GameLevel);

         for(int k = 0; k < 9; ++k) {
            for(int i = 0; i < 9; ++i) {
               dataOut.writeByte(this.values[k][i]);
               dataOut.writeByte(this.states[k][i]);
            }

            for(int i = 0; i < 10; ++i) {
               dataOut.writeByte(this.rowUsed[k][i]);
               dataOut.writeByte(this.colUsed[k][i]);
               dataOut.writeByte(this.sqUsed[k][i]);
            }
         }

         dataOut.flush();
         // Rms.SaveGame receives the filled stream under this game's slot; any exception ends the
         // save silently.
         Rms.SaveGame(byteOut, GameCanvas.Game_Name);
         byteOut.close();
         dataOut.close();
         byteOut = null;
         dataOut = null;
      } catch (Exception e) {
      }

   }

   /**
    * Returns -1 to stay in the game. Once GererCursor has set state 3 after the result window is
    * dismissed, returns whatever Game_BackToMenu gives.
    */
   public int GameTick() {
      if (this.GameState != 1) {
         if (this.GameState == 3) {
            return GameCanvas.Game_BackToMenu();
         }
      }

      return -1;
   }

   /**
    * Marks the current puzzle finished and moves to the next one. The finish-table index is
    * GameMode * 20 + GameLevel: mode 1, level 5 gives 25. The stored level wraps with % 20, so
    * finishing level 19 stores 0 while GameLevel itself becomes 20.
    */
   private void AdvanceLevel() {
      int lev = this.GameMode * 20 + this.GameLevel;
      GameCanvas.LevelFinish[GameCanvas.Game_Name][lev] = 1;
      ++this.GameLevel;
      GameCanvas.Level[GameCanvas.Game_Name][this.GameMode] = this.GameLevel % 20;
   }

   /**
    * State 3 paints nothing here; GameTick returns to the menu instead.
    */
   public void GamePaint(Graphics g) {
      switch (this.GameState) {
         case 1:
            this.Game_Paint_Loading(g);
            break;
         case 2:
            this.Game_Paint_Play(g);
      }

   }

   /**
    * Loads one asset on each even count from 0 to 26 and then draws the bar; odd counts and counts
    * 28 to 30 only move the bar. After 32 frames it frees the bar images, switches to play, builds
    * the puzzle, and resumes the save unless the canvas flags the previous game as finished.
    */
   private void Game_Paint_Loading(Graphics g) {
      Menu.SkinBack(g);
      switch (this.Loading_Percent) {
         case 0:
            // These three bar images come first because every later loading frame draws them.
            this.img_icon = Utils.LoadImage(61, 4);
            this.img_empty = Utils.LoadImage(64, 4);
            this.img_full = Utils.LoadImage(65, 4);
            break;
         case 2:
            this.img_board = Utils.LoadImage(71, 10);
            break;
         case 4:
            this.img_cursor = Utils.LoadImage(72, 10);
            break;
         case 6:
            this.img_brique = new Images(73, 10, 4, 2);
            break;
         case 8:
            this.img_numbers = new Images(74, 10, 9, 3);
            break;
         case 10:
            this.img_flood = new Images(75, 10, 2, 1);
            break;
         case 12:
            this.img_lamp = new Images(76, 10, 12, 1);
            break;
         case 16:
            this.img_icon_erase = Utils.LoadImage(77, 10);
            break;
         case 18:
            this.img_icon_choix = new Images(78, 10, 10, 1);
            break;
         case 20:
            this.img_icon_choix_big = new Images(79, 10, 9, 1);
            break;
         case 22:
            this.img_board_time = Utils.LoadImage(80, 10);
            break;
         case 24:
            this.img_number = Utils.LoadImage(60, 4);
            break;
         case 26:
            this.img_back = Utils.LoadImage(55, 4);
      }

      // Because the count rises before drawing, the first frame already shows 1/32 of the bar.
      ++this.Loading_Percent;
      int emptyW = Utils.ImGetWidth(this.img_empty);
      int emptyH = Utils.ImGetHeight(this.img_empty);
      // The filled width scales with the count: with a 200 px image, count 16 gives 100 px.
      int fullW = Utils.ImGetWidth(this.img_full) * this.Loading_Percent / 32;
      int fullH = Utils.ImGetHeight(this.img_full);
      int iconW = Utils.ImGetWidth(this.img_icon);
      int iconH = Utils.ImGetHeight(this.img_icon);
      int dx = (this.GameWidth - emptyW) / 2;
      int dy = this.GameHeight / 2;
      Utils.DrawImage(g, this.img_empty, dx, dy);
      // The filled part is clipped from the left of img_full and centred inside the empty frame,
      // so it grows outwards from the middle.
      Utils.DrawRegion(g, this.img_full, dx + (emptyW - fullW) / 2, dy + (emptyH - fullH) / 2, 0, 0, fullW, fullH);
      Utils.DrawImage(g, this.img_icon, dx + (emptyW - iconW) / 2, dy - iconH);
      if (this.Loading_Percent >= 32) {
         this.img_icon = null;
         this.img_empty = null;
         this.img_full = null;
         this.Loading_Finish = true;
         this.GameState = 2;
         // The order matters. Game_Reset_All fixes the mode, and ResetGrid uses that mode to
         // allocate the arrays and build the puzzle. ResetGame needs the loaded cursor and board
         // images, and only after all of these can GameLoad overwrite the arrays.
         this.Game_Reset_All();
         this.ResetGrid();
         this.ResetGame();
         // A finished previous game starts on the new puzzle and clears the flag; otherwise the
         // saved round is laid on top.
         if (!GameCanvas.GetGameFinish()) {
            this.GameLoad();
         } else {
            GameCanvas.SetGameFinish(false);
         }
      }

   }

   private void Game_Reset_All() {
      this.GameMode = GameCanvas.Difficult[GameCanvas.Game_Name];
   }

   /**
    * Paints one play frame. Input is handled before drawing, so the frame shows the effect of this
    * key. Repaint is forced true so the board and cursor redraw every frame, and the result window
    * is drawn last so it sits on top.
    */
   private void Game_Paint_Play(Graphics g) {
      GameCanvas.GameType = GameCanvas.Game_Name;
      // In format 1 the board is recentred vertically every frame, without the 60 px floor that
      // ChangeGameParams applies.
      if (this.GameScreenFormat == 1) {
         this.board_y = (this.GameHeight - this.board_h * 80 / 100) / 2;
      }

      this.Repaint = true;
      this.GererCursor();
      this.PaintBack(g);
      this.PaintGrid(g);
      this.PaintCursor(g);
      this.Repaint = false;
      this.PaintInterface(g);
      this.PaintGameOver(g);
   }

   /**
    * While GameOver holds, shows a window sized to 80% of screen 0's width and 70% of its height,
    * with the height first capped at 416. For example, 360x640 gives H 416 and a 288x291 window at
    * x 36, y 62.
    */
   private void PaintGameOver(Graphics g) {
      if (this.GameOver) {
         int W = GameCanvas.ScreenRect[0].width;
         int H = GameCanvas.ScreenRect[0].height;
         if (H > 416) {
            H = 416;
         }

         int SZDISP_WIN_W = W * 80 / 100;
         int SZDISP_WIN_H = H * 70 / 100;
         int SZDISP_Y = GameCanvas.ScreenRect[1].posy;
         int SZDISP_WIN_X = W - SZDISP_WIN_W >> 1;
         int SZDISP_WIN_Y = (H - SZDISP_WIN_H) / 2;
         GameCanvas.Windows.Win_SetPosSize(SZDISP_WIN_X, SZDISP_WIN_Y, SZDISP_WIN_W, SZDISP_WIN_H, 2);
         GameCanvas.font.DeleteStringRegion();
         GameCanvas.Windows.Win_SetPosSize(SZDISP_WIN_X, SZDISP_WIN_Y, SZDISP_WIN_W, SZDISP_WIN_H, 2);
         GameCanvas.font.DeleteStringRegion();
         GameCanvas.Windows.Win_SetPosSize(SZDISP_WIN_X, SZDISP_WIN_Y, SZDISP_WIN_W, SZDISP_WIN_H, 2);
         // The text is string 80, a blank line, string 87 with the time from GameTime on the next
         // line, another blank line, then string 88 followed by string 41, 42 or 43 chosen by
         // GameMode.
         char[] str = null;
         str = GameCanvas.font.GetStringIndex(80);
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.MakeReverseString("\n\n"));
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.GetStringIndex(87));
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.MakeReverseString("\n" + Utils.TimeToString(this.GameTime)));
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.MakeReverseString("\n\n"));
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.GetStringIndex(88));
         str = GameCanvas.font.ConcatString(str, GameCanvas.font.MakeReverseString("\n"));
         switch (this.GameMode) {
            case 0:
               str = GameCanvas.font.ConcatString(str, GameCanvas.font.GetStringIndex(41));
               break;
            case 1:
               str = GameCanvas.font.ConcatString(str, GameCanvas.font.GetStringIndex(42));
               break;
            case 2:
               str = GameCanvas.font.ConcatString(str, GameCanvas.font.GetStringIndex(43));
         }

         // The text is wrapped to the window width less its border, and the resulting height
         // becomes the window's region.
         int STRING_HEIGHT = GameCanvas.font.CreateStringRegion(str, SZDISP_WIN_W - GameCanvas.Windows.Win_Get_Border_Width(), false);
         GameCanvas.Windows.Win_SetRegion(SZDISP_WIN_W, STRING_HEIGHT);
         GameCanvas.Windows.Win_Activate(true);
         // The window is drawn in screen 0 coordinates; ScreenPush and ScreenPop restore the
         // active screen afterwards.
         GameCanvas.ScreenPush();
         GameCanvas.ScreenSet(0);
         GameCanvas.Windows.Win_Draw(g, false, false);
         GameCanvas.ScreenPop();
      }
   }

   /**
    * Draws the overlay in whole-screen coordinates: the erase icon and soft key at the bottom
    * right, the digit picker when it is open, and the time display, then switches back to screen
    * 1. It also advances the play clock, so time runs only while play frames are painted.
    */
   private void PaintInterface(Graphics g) {
      GameCanvas.ScreenSet(0);
      Utils.DrawImage(g, this.img_icon_erase, this.Screen_erase_x, this.Screen_erase_y);
      this.BlackBerry_SoftKeys(g, this.Screen_erase_x, this.Screen_erase_y);
      if (this.Game_Mode_Select) {
         int w = this.img_icon_choix.getwidth();
         int h = this.img_icon_choix.getheight();
         int big_w = this.img_icon_choix_big.getwidth();
         int big_h = this.img_icon_choix_big.getheight();
         // Nine icons step by w from this start, each drawn centred on its position, so the 8w
         // span between the first and last centres is centred on the screen.
         int marge = (this.GameScreenGlobalWidth - w * 8) / 2;
         // The picker row sits at y 54; in format 1 it is placed so that the enlarged icon's
         // bottom edge meets the bottom of the screen.
         int my = 54;
         if (this.GameScreenFormat == 1) {
            my = this.GameScreenGlobalHeight - (big_h >> 1);
         }

         int k = this.Screen_choix_select;
         int bx = 0;
         int by = 0;
         int sc = 0;

         // The selected slot is skipped in the loop and drawn enlarged afterwards, so it covers
         // its neighbours; it is only kept from running off the left edge.
         for(int i = 0; i < 9; ++i) {
            if (k == i) {
               sc = i;
               bx = marge - (big_w >> 1);
               by = my - (big_h >> 1);
               if (bx < 0) {
                  bx = 0;
               }
            } else {
               this.img_icon_choix.draw(g, i, marge - (w >> 1), my - (h >> 1));
            }

            marge += w;
         }

         this.img_icon_choix_big.draw(g, sc, bx, by);
      }

      int decalx = 2;
      int decaly = 8;
      int NUMBERS_DELTAX = 108;
      int NUMBERS_DELTAY = 8;
      // img_number holds 11 equal-width frames: digits 0 to 9 and, at index 10, the separator
      // drawn between pairs.
      int digitW = Utils.ImGetWidth(this.img_number) / 11;
      int digitH = Utils.ImGetHeight(this.img_number);
      int varTime = this.GameTime;
      decalx = 2;
      decaly = 2;
      Utils.DrawImage(g, this.img_board_time, decalx, decaly);
      int d = 0;
      int m = 0;
      int h = 0;
      // Splits GameTime into h, m and d by 3600 and 60: 3725 gives 1, 2 and 5, and 0 leaves all
      // three at 0.
      if (varTime != 0) {
         h = varTime / 3600;
         int min = varTime % 3600;
         m = min / 60;
         d = min % 60;
      }

      // Drawn right to left from x 110: d units, d tens, separator, m units, m tens, separator, h
      // units, h tens. Digits within a pair step by a full digit width, while steps around a
      // separator are two pixels shorter.
      int dx = 0;
      int var = d % 10;
      int ret100 = d / 10;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, var * digitW, 0, digitW, digitH);
      dx += digitW;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, ret100 * digitW, 0, digitW, digitH);
      dx += digitW - 2;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, 10 * digitW, 0, digitW, digitH);
      dx += digitW - 2;
      var = m % 10;
      ret100 = m / 10;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, var * digitW, 0, digitW, digitH);
      dx += digitW;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, ret100 * digitW, 0, digitW, digitH);
      dx += digitW - 2;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, 10 * digitW, 0, digitW, digitH);
      dx += digitW - 2;
      var = h % 10;
      ret100 = h / 10;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, var * digitW, 0, digitW, digitH);
      dx += digitW;
      Utils.DrawRegion(g, this.img_number, decalx + NUMBERS_DELTAX - dx, decaly + NUMBERS_DELTAY, ret100 * digitW, 0, digitW, digitH);
      GameCanvas.ScreenSet(1);
      // GameTime rises once per 15 painted frames, as GameTimer runs 0..14 and resets. It stops at
      // 216000, where h reaches 60 and still fits two digits. The clock freezes once GameOver is
      // set.
      if (!this.GameOver) {
         ++this.GameTimer;
         if (this.GameTimer > 14) {
            if (this.GameTime < 216000) {
               ++this.GameTime;
            }

            this.GameTimer = 0;
         }
      }

   }

   /**
    * Draws the soft-key graphic directly to the left of the erase icon, using the key image and
    * size held by the canvas.
    */
   private void BlackBerry_SoftKeys(Graphics g, int x, int y) {
      Utils.DrawRegion(g, GameCanvas.img_softkeyBB, x - this.Screen_erase_w, y, 0, 0, GameCanvas.softkey_bb_width, GameCanvas.softkey_bb_height);
   }

   /**
    * Handles the current key on each play frame. After game over, key -8 or canvas status 2 sets
    * state 3 for GameTick. Otherwise, keys move the cursor or enter digits directly, and key -8 on
    * an editable cell opens the picker. Inside the picker, digits preview live in the cell until
    * -8 confirms or key 48 restores the value saved by PushCase.
    */
   private void GererCursor() {
      int value;
      if (this.GameOver) {
         if (GameCanvas.AntiUserKey == -8 || GameCanvas.Status_Status == 2) {
            this.GameState = 3;
            GameCanvas.AntiUserKey = 0;
            this.Repaint = true;
         }
      } else {
         // A forced event becomes key 48, which clears the cell in normal mode and cancels the
         // picker when it is open.
         if (GameCanvas.ForcedisValid()) {
            GameCanvas.AntiUserKey = 48;
            this.Repaint = true;
         }

         if (!this.Game_Mode_Select) {
            switch (GameCanvas.AntiUserKey) {
               case -8:
                  // Fixed cells (state 2) never open the picker.
                  if (this.grid_getState(this.CurseurY, this.CurseurX) != 2) {
                     this.Game_Mode_Select = true;
                     this.GetSelectChoise();
                     this.Screen_choix_delay = 64;
                     this.PushCase(this.CurseurX, this.CurseurY);
                     // An empty cell shows digit 1 at once, since picker index 0 stands for 1.
                     value = this.ValGetSelectChoise();
                     if (value == 0) {
                        this.Screen_choix_select = 0;
                        this.SetSelectChoise();
                     }

                     GameCanvas.AntiUserKey = 0;
                     this.Repaint = true;
                  }
                  break;
               // Keys 1, 2, 5 and 6 move up, left, right and down, each clamped to 0..8.
               case 1:
                  if (this.CurseurY > 0) {
                     --this.CurseurY;
                  }

                  this.Repaint = true;
                  break;
               case 2:
                  if (this.CurseurX > 0) {
                     --this.CurseurX;
                  }

                  this.Repaint = true;
                  break;
               case 5:
                  if (this.CurseurX < 8) {
                     ++this.CurseurX;
                  }

                  this.Repaint = true;
                  break;
               case 6:
                  if (this.CurseurY < 8) {
                     ++this.CurseurY;
                  }

                  this.Repaint = true;
                  break;
               // Keys 48 to 57 carry the digits 0 to 9; SetCase decides whether the cell accepts
               // the digit.
               case 48:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)0);
                  this.Repaint = true;
                  break;
               case 49:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)1);
                  this.Repaint = true;
                  break;
               case 50:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)2);
                  this.Repaint = true;
                  break;
               case 51:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)3);
                  this.Repaint = true;
                  break;
               case 52:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)4);
                  this.Repaint = true;
                  break;
               case 53:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)5);
                  this.Repaint = true;
                  break;
               case 54:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)6);
                  this.Repaint = true;
                  break;
               case 55:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)7);
                  this.Repaint = true;
                  break;
               case 56:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)8);
                  this.Repaint = true;
                  break;
               case 57:
                  this.SetCase(this.CurseurX, this.CurseurY, (byte)9);
                  this.Repaint = true;
            }
         } else {
            // Digit keys 1 to 9 jump the picker to index 0 to 8 and write that digit into the cell
            // at once.
            switch (GameCanvas.AntiUserKey) {
               case 49:
                  this.Screen_choix_select = 0;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 50:
                  this.Screen_choix_select = 1;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 51:
                  this.Screen_choix_select = 2;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 52:
                  this.Screen_choix_select = 3;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 53:
                  this.Screen_choix_select = 4;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 54:
                  this.Screen_choix_select = 5;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 55:
                  this.Screen_choix_select = 6;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 56:
                  this.Screen_choix_select = 7;
                  this.SetSelectChoise();
                  this.Repaint = true;
                  break;
               case 57:
                  this.Screen_choix_select = 8;
                  this.SetSelectChoise();
                  this.Repaint = true;
            }

            // Left and right step through the picker with wraparound: left from 0 gives 8, and
            // right from 8 gives 0.
            if (GameCanvas.AntiUserKey == 2) {
               if (this.Screen_choix_select > 0) {
                  --this.Screen_choix_select;
               } else {
                  this.Screen_choix_select = 8;
               }

               this.SetSelectChoise();
               this.Repaint = true;
            } else if (GameCanvas.AntiUserKey == 5) {
               if (this.Screen_choix_select < 8) {
                  ++this.Screen_choix_select;
               } else {
                  this.Screen_choix_select = 0;
               }

               this.SetSelectChoise();
               this.Repaint = true;
            } else if (GameCanvas.AntiUserKey == -8) {
               // Confirming writes the selection once more and leaves that value in the cell.
               this.Game_Mode_Select = false;
               this.SetSelectChoise();
               GameCanvas.AntiUserKey = 0;
               this.Repaint = true;
            } else if (GameCanvas.AntiUserKey == 48) {
               // Cancel puts back the value PushCase stored in Push when the picker opened, then
               // closes the picker.
               this.PopCase(this.CurseurX, this.CurseurY);
               this.Game_Mode_Select = false;
               this.Repaint = true;
            }
         }

      }
   }

   /**
    * Returns the value under the cursor, 0 for an empty cell.
    */
   private int ValGetSelectChoise() {
      return this.grid_getValue(this.CurseurY, this.CurseurX);
   }

   /**
    * Maps the cursor cell's value to a picker index: 1..9 give 0..8, and an empty cell gives 0.
    */
   private void GetSelectChoise() {
      this.Screen_choix_select = this.grid_getValue(this.CurseurY, this.CurseurX);
      if (this.Screen_choix_select != 0) {
         --this.Screen_choix_select;
      } else {
         this.Screen_choix_select = 0;
      }

   }

   /**
    * Inverse of GetSelectChoise: index 4 writes digit 5.
    */
   private void SetSelectChoise() {
      this.grid_setValue(this.CurseurY, this.CurseurX, (byte)(this.Screen_choix_select + 1));
   }

   /**
    * Digit 0 clears any cell that is not fixed, while digits 1 to 9 go only into cells in state 0,
    * so cells in states 3 to 5 can be cleared but not rewritten. The state is checked at (y, x)
    * and the write goes to the cursor; callers pass the cursor, so both name the same cell.
    */
   private void SetCase(int x, int y, byte p) {
      if (p == 0) {
         if (this.grid_getState(y, x) != 2) {
            this.grid_setValue(this.CurseurY, this.CurseurX, (byte)0);
         }
      } else if (this.grid_getState(y, x) == 0) {
         this.grid_setValue(this.CurseurY, this.CurseurX, p);
      }

   }

   /**
    * Saves the value before the picker starts previewing; a fixed cell leaves Push unchanged.
    */
   private void PushCase(int x, int y) {
      if (this.grid_getState(y, x) != 2) {
         this.Push = this.grid_getValue(y, x);
      }

   }

   /**
    * Writes Push back into the cell unless the cell is fixed.
    */
   private void PopCase(int x, int y) {
      if (this.grid_getState(y, x) != 2) {
         this.grid_setValue(y, x, (byte)this.Push);
      }

   }

   /**
    * Records GameScore, which PaintGrid sets to the elapsed GameTime, under this game and
    * difficulty.
    */
   private void SaveHiScore() {
      GameCanvas.Save_HiScore(GameCanvas.Game_Name, this.GameScore, this.GameMode);
   }

   /**
    * Resets the round's session state: cursor at the top-left cell, picker closed, clock and score
    * at zero, result flags cleared. It reads the cursor image size, so it has to follow loading,
    * and it recomputes the layout now that the board and icon images exist.
    */
   public void ResetGame() {
      this.cursor_w = Utils.ImGetWidth(this.img_cursor);
      this.cursor_h = Utils.ImGetHeight(this.img_cursor);
      this.anim_flood = 0;
      this.anim_lamp = 0;
      this.CurseurX = 0;
      this.CurseurY = 0;
      this.Game_Mode_Select = false;
      this.Screen_choix_select = 0;
      this.Screen_choix_delay = 0;
      this.GameScore = 0;
      this.GameOver = false;
      this.GameWin = false;
      this.GameLoose = false;
      this.GameTimeOver = false;
      this.GameTimer = 0;
      this.GameTime = 0;
      this.ChangeGameParams();
      this.Repaint = true;
   }

   /**
    * Centres the board horizontally and places it vertically as if only 80% of its height counted,
    * with a floor of 60 px. When screen 1 starts above the canvas (negative posy), the board is
    * pushed below that offset: posy -20 gives board_y 80. The erase icon sits 2 px in from the
    * bottom-right corner of screen 0.
    */
   private void ChangeGameParams() {
      this.board_w = Utils.ImGetWidth(this.img_board);
      this.board_h = Utils.ImGetHeight(this.img_board);
      this.board_x = (this.GameWidth - this.board_w) / 2;
      // For example, GameHeight 320 and board_h 300 give (320 - 240) / 2 = 40, which the floor
      // then raises to 60.
      this.board_y = (this.GameHeight - this.board_h * 80 / 100) / 2;
      int ref_posy = GameCanvas.ScreenGetPosy();
      if (ref_posy < 0) {
         this.board_y = Utils.Abs(ref_posy);
         if (this.board_y < Utils.Abs(ref_posy) + 60) {
            this.board_y = Utils.Abs(ref_posy) + 60;
         }
      } else if (this.board_y < 60) {
         this.board_y = 60;
      }

      int ref_w = this.GameScreenGlobalWidth;
      int ref_h = this.GameScreenGlobalHeight;
      this.Screen_erase_w = Utils.ImGetWidth(this.img_icon_erase);
      this.Screen_erase_h = Utils.ImGetHeight(this.img_icon_erase);
      this.Screen_erase_x = ref_w - this.Screen_erase_w - 2;
      this.Screen_erase_y = ref_h - this.Screen_erase_h - 2;
   }

   /**
    * Draws the board, each cell's brick and digit, and the animated decorations, then checks for
    * completion. Each cell's pixel position is its TBL_OFF pair, in row-major order, added to the
    * board origin. pleines counts empty cells plus cells failing grid_isOk, so zero means the grid
    * is full with no digit repeated in any row, column or square.
    */
   public void PaintGrid(Graphics g) {
      if (this.Repaint) {
         Utils.DrawImage(g, this.img_board, this.board_x, this.board_y);
         int pleines = 0;
         int k = 0;

         for(int y = 0; y < 9; ++y) {
            for(int x = 0; x < 9; ++x) {
               int Frame = 0;
               int Delta = 0;
               byte s = this.grid_getState(y, x);
               byte v = this.grid_getValue(y, x);
               boolean valid = this.grid_isOk(y, x);
               if (v == 0) {
                  ++pleines;
               }

               if (!valid) {
                  ++pleines;
               }

               // The brick frame and the digit row (Delta 0, 9 or 18 into the 27-frame number
               // strip) depend on the mode. Mode 2 marks no conflicts: player digits use frame 0
               // and row 18, and fixed cells use frame 3. Modes 0 and 1 show a conflicting digit
               // with frame 1 and row 0; a valid one gets frame 2 and row 9 in mode 0, or frame 0
               // and row 18 in mode 1.
               if (this.GameMode == 2) {
                  Frame = 0;
                  Delta = 18;
                  if (s == 2) {
                     Frame = 3;
                  }
               } else {
                  if (s != 2) {
                     if (v != 0) {
                        if (!valid) {
                           Frame = 1;
                           Delta = 0;
                        } else if (this.GameMode == 0) {
                           Frame = 2;
                           Delta = 9;
                        } else {
                           Frame = 0;
                           Delta = 18;
                        }
                     }
                  } else if (s == 2) {
                     Frame = 3;
                     Delta = 18;
                  }

                  // In mode 1 the cell under the cursor always looks neutral, so its conflict
                  // marking appears only after the cursor moves away.
                  if (this.GameMode == 1 && x == this.CurseurX && y == this.CurseurY && s != 2) {
                     Frame = 0;
                     Delta = 18;
                  }
               }

               int bx = this.TBL_OFF[k++] + this.board_x;
               int by = this.TBL_OFF[k++] + this.board_y;
               int gx = 0;
               int gy = 0;
               boolean F = false;
               // The editable cell under the cursor is lifted by (-1, -4) and switches to the
               // flashing brick frames (Frame + 4) on one Flash value in four.
               if (x == this.CurseurX && y == this.CurseurY && s != 2) {
                  gx = -1;
                  gy = -4;
                  if ((GameCanvas.Flash & 3) < 1) {
                     F = true;
                  }
               }

               this.img_brique.draw(g, Frame + (F ? 4 : 0), bx + gx, by + gy);
               if (v != 0) {
                  // Digit v uses frame v - 1 within the chosen row, drawn 6 px to the right of the
                  // brick.
                  this.img_numbers.draw(g, v - 1 + Delta, bx + gx + 6, by + gy + 0);
               }
            }
         }

         // The decorations step on the same one-in-four Flash beat; the flood toggles between two
         // frames and the lamps cycle through frames 0 to 10.
         if ((GameCanvas.Flash & 3) < 1) {
            ++this.anim_flood;
            ++this.anim_lamp;
         }

         this.anim_flood &= 1;
         this.anim_lamp %= 11;
         this.img_flood.draw(g, this.anim_flood, this.board_x + 32, this.board_y + 275);
         this.img_flood.draw(g, this.anim_flood, this.board_x + 162, this.board_y + 333);
         this.img_lamp.draw(g, this.anim_lamp, this.board_x - 12, this.board_y + 189);
         this.img_lamp.draw(g, this.anim_lamp, this.board_x + 243, this.board_y + 365);
         this.img_lamp.draw(g, this.anim_lamp, this.board_x + 438, this.board_y + 120);

         // No win is checked while the picker is open, since its preview digit is already in the
         // grid. The !GameOver guard makes the score, level advance, high score and sound happen
         // once, while the status and the GameOver flag are set again on each frame.
         if (!this.Game_Mode_Select) {
            if (pleines == 0) {
               if (!this.GameOver) {
                  this.GameScore = this.GameTime;
                  this.AdvanceLevel();
                  this.SaveHiScore();
                  Audio.play(1, 1);
               }

               GameCanvas.Status_Set(32, -8, 3);
               this.GameOver = true;
               GameCanvas.AntiUserKey = 0;
            }
         }

      }
   }

   /**
    * Places the cursor image relative to the cursor cell's TBL_OFF pair at index (x + 9y) * 2, so
    * cell (2, 1) uses entries 22 and 23. It shows on five of every eight Flash values.
    */
   private void PaintCursor(Graphics g) {
      if (this.Repaint) {
         int k = (this.CurseurX + this.CurseurY * 9) * 2;
         int ox = this.TBL_OFF[k++];
         int oy = this.TBL_OFF[k];
         if ((GameCanvas.Flash & 7) < 5) {
            Utils.DrawImage(g, this.img_cursor, this.board_x + ox + 14, this.board_y + oy - 56);
         }

      }
   }

   /**
    * Builds a new puzzle: the level comes from the player menu's grid choice, the value, state and
    * counter arrays are newly allocated, and the puzzle for GameMode is read in. Reallocation
    * discards any earlier grid.
    */
   public void ResetGrid() {
      this.GameLevel = Menu_Players.GameSelectMaxGrid;
      this.values = new byte[9][9];
      this.states = new byte[9][9];
      this.rowUsed = new byte[9][10];
      this.colUsed = new byte[9][10];
      this.sqUsed = new byte[9][10];
      this.grid_clear();
      this.GenerateGrille(this.GameMode);
   }

   /**
    * Empties one cell and makes it editable; the row comes first.
    */
   public void grid_clear(int x, int y) {
      this.grid_setValue(x, y, (byte)0);
      this.grid_setState(x, y, (byte)0);
   }

   /**
    * Clears all 81 cells, then zeroes counter slots 1..9 of every row, column and square.
    */
   public void grid_clear() {
      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            this.grid_clear(x, y);
         }
      }

      for(int x = 0; x < 9; ++x) {
         for(byte value = 1; value < 10; ++value) {
            this.rowUsed[x][value] = 0;
            this.colUsed[x][value] = 0;
            this.sqUsed[x][value] = 0;
         }
      }

   }

   public byte grid_getState(int x, int y) {
      return this.states[x][y];
   }

   public void grid_setState(int x, int y, byte state) {
      this.states[x][y] = state;
   }

   /**
    * Keeps the counters in step with the grid by removing the old value from its row, column and
    * square counts and then adding the new one. Arguments are row then column: row 4, column 7 is
    * square 3*1 + 2 = 5. Every value write must go through here, or grid_isUsed and grid_isOk read
    * stale counts.
    */
   public void grid_setValue(int x, int y, byte value) {
      int sqi = 3 * (x / 3) + y / 3;
      byte prev = this.values[x][y];
      this.rowUsed[x][prev]--;
      this.colUsed[y][prev]--;
      this.sqUsed[sqi][prev]--;
      this.values[x][y] = value;
      this.rowUsed[x][value]++;
      this.colUsed[y][value]++;
      this.sqUsed[sqi][value]++;
   }

   /**
    * Writes a value and fixes the cell, or makes the cell editable again when the value is 0.
    */
   public void grid_lock(int x, int y, byte value) {
      this.grid_setValue(x, y, value);
      if (value == 0) {
         this.grid_setState(x, y, (byte)0);
      } else {
         this.grid_setState(x, y, (byte)2);
      }

   }

   public byte grid_getValue(int x, int y) {
      return this.values[x][y];
   }

   /**
    * Counts the digits 1..9 absent from the cell's row, column and square; fixed cells report 0.
    * The solver uses this count to pick the most constrained empty cell.
    */
   public int grid_getEntropy(int x, int y) {
      if (this.states[x][y] == 2) {
         return 0;
      } else {
         int sqi = 3 * (x / 3) + y / 3;
         int free = 0;

         for(byte value = 1; value <= 9; ++value) {
            if (!this.grid_isUsed(x, y, value)) {
               ++free;
            }
         }

         return free;
      }
   }

   /**
    * True when the value already appears in the cell's row, column or square, including the cell
    * itself.
    */
   public boolean grid_isUsed(int x, int y, byte value) {
      if (this.rowUsed[x][value] > 0) {
         return true;
      } else if (this.colUsed[y][value] > 0) {
         return true;
      } else {
         int sqi = 3 * (x / 3) + y / 3;
         return this.sqUsed[sqi][value] > 0;
      }
   }

   /**
    * True when the cell's own value occurs at most once in its row, column and square; because the
    * cell itself is counted, a count of 2 means a clash.
    */
   public boolean grid_isOk(int x, int y) {
      byte value = this.grid_getValue(x, y);
      if (this.rowUsed[x][value] > 1) {
         return false;
      } else if (this.colUsed[y][value] > 1) {
         return false;
      } else {
         int sqi = 3 * (x / 3) + y / 3;
         return this.sqUsed[sqi][value] <= 1;
      }
   }

   /**
    * Same test for a given value: no count for it may exceed 1.
    */
   public boolean grid_isOk(int x, int y, int value) {
      if (this.rowUsed[x][value] > 1) {
         return false;
      } else if (this.colUsed[y][value] > 1) {
         return false;
      } else {
         int sqi = 3 * (x / 3) + y / 3;
         return this.sqUsed[sqi][value] <= 1;
      }
   }

   /**
    * Percentage of filled cells, rounded down: 40 filled cells give 4000 / 81 = 49.
    */
   public int grid_getProgress() {
      int filled = 0;

      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            if (this.values[x][y] != 0) {
               ++filled;
            }
         }
      }

      return filled * 100 / 81;
   }

   /**
    * With has_valid, fixes every filled cell that passes grid_isOk and leaves the others
    * unchanged. Otherwise it sets every filled cell, fixed ones included, to state 3.
    * GenerateGrille uses the first form to fix the givens.
    */
   public void grid_lock(boolean has_valid) {
      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            if (this.grid_getValue(x, y) != 0) {
               if (has_valid) {
                  if (this.grid_isOk(x, y)) {
                     this.grid_setState(x, y, (byte)2);
                  }
               } else {
                  this.grid_setState(x, y, (byte)3);
               }
            }
         }
      }

   }

   public void grid_lock() {
      this.grid_lock(true);
   }

   /**
    * Fixes the valid player entries when at least one filled, editable, valid cell exists;
    * otherwise falls back to grid_lock(false).
    */
   public void grid_lockToggle() {
      boolean has_valid = false;

      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            if (this.grid_getValue(x, y) != 0 && this.grid_getState(x, y) != 2 && this.grid_isOk(x, y)) {
               has_valid = true;
            }
         }
      }

      this.grid_lock(has_valid);
   }

   /**
    * Scans all 81 cells in row-major order and returns the index of the empty cell with the fewest
    * free digits, keeping the earliest one on ties, or -1 when no cell is empty. For example,
    * index 23 is row 2, column 5.
    */
   private int solve_getNext(int index) {
      int next = -1;
      int nextEntropy = 0;

      for(int i = 0; i < 81; ++i) {
         int y = i / 9;
         int x = i % 9;
         if (this.grid_getValue(y, x) == 0) {
            int current = this.grid_getEntropy(y, x);
            if (next == -1) {
               nextEntropy = current;
               next = i;
            } else if (current < nextEntropy) {
               nextEntropy = current;
               next = i;
            }
         }
      }

      return next;
   }

   /**
    * Removes solver output by clearing cells in state 4 or 5, leaving givens and player entries in
    * place.
    */
   public void solve_clearSolved() {
      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            byte state = this.grid_getState(y, x);
            if (state == 5 || state == 4) {
               this.grid_clear(y, x);
            }
         }
      }

   }

   /**
    * Turns solver trial cells (state 4) into solved cells (state 5).
    */
   public void solve_showSolved() {
      for(int y = 0; y < 9; ++y) {
         for(int x = 0; x < 9; ++x) {
            if (this.grid_getState(y, x) == 4) {
               this.grid_setState(y, x, (byte)5);
            }
         }
      }

   }

   /**
    * Backtracking solver. It takes the most constrained empty cell, marks it 4, tries each digit
    * not yet used in its row, column or square, and recurses; true means the grid was completed.
    * Each grid_setValue replaces the previous trial digit, so the counters stay correct without an
    * explicit undo, and a dead end clears the cell before returning false so the caller tries its
    * next digit.
    */
   public boolean solve_solve(int index) {
      int next = this.solve_getNext(index);
      if (next < 0) {
         return true;
      } else {
         int y = next / 9;
         int x = next % 9;
         if (y >= 9) {
            return true;
         } else if (x >= 9) {
            return true;
         } else if (this.grid_getState(y, x) != 0) {
            return this.solve_solve(next);
         } else {
            this.grid_setState(y, x, (byte)4);

            for(int value = 1; value <= 9; ++value) {
               if (!this.grid_isUsed(y, x, (byte)value)) {
                  this.grid_setValue(y, x, (byte)value);
                  if (this.solve_solve(next)) {
                     return true;
                  }
               }
            }

            this.grid_clear(y, x);
            return false;
         }
      }
   }

   /**
    * Reads the puzzle GRILLE[mode][GameLevel] into the grid character by character, in row-major
    * order. Each character's index in " 123456789" is its value, so a space gives 0 and '7' gives
    * 7. Because every write goes through grid_setValue, the counters are built while reading, and
    * grid_lock(true) then fixes the givens.
    */
   public void GenerateGrille(int mode) {
      int level = 0;
      int val = (this.GameLevel + mode * 20) * 81;
      int number = 0;
      // mode must be 0..2 and GameLevel 0..19 to stay inside the table.
      String dev = this.GRILLE[mode][this.GameLevel];
      int s = dev.length();
      int y = 0;
      int x = 0;

      for(int p = 0; p < s; ++p) {
         this.grid_setValue(y, x, (byte)" 123456789".indexOf(dev.charAt(p)));
         ++x;
         if (x > 8) {
            x = 0;
            ++y;
         }
      }

      this.grid_lock(true);
   }

   /**
    * Tiles the background over screen 0 with one extra tile in each direction and centres the
    * tiling, so partial tiles overhang both edges equally. For example, width 240 with a 64 px
    * tile gives 4 tiles (256 px) starting at x -8. ScreenPush and ScreenPop restore the active
    * screen.
    */
   private void PaintBack(Graphics g) {
      if (this.Repaint) {
         GameCanvas.ScreenPush();
         GameCanvas.ScreenSet(0);
         int w = Utils.ImGetWidth(this.img_back);
         int h = Utils.ImGetHeight(this.img_back);
         int BackW = GameCanvas.ScreenGetWidth() / w + 1;
         int BackH = GameCanvas.ScreenGetHeight() / h + 1;
         int Offx = GameCanvas.ScreenGetWidth() - BackW * w >> 1;
         int Offy = GameCanvas.ScreenGetHeight() - BackH * h >> 1;

         for(int y = 0; y < BackH; ++y) {
            for(int x = 0; x < BackW; ++x) {
               Utils.DrawImage(g, this.img_back, Offx + x * w, Offy + y * h);
            }
         }

         GameCanvas.ScreenPop();
      }
   }
}
