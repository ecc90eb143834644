/*
 * Holds a Sudoku grid of digits with per-row, per-column and per-box tallies of each value 0–9.
 * setValue updates these tallies every time a cell changes, so isConflictFree can judge a cell
 * with three array lookups instead of scanning. A second 9x9 byte array holds a per-cell state
 * that trySetCell checks before it lets the selected cell be edited. saveState and loadState write
 * and read settings, counters, both grids and all tallies in one fixed order through RecordStorage
 * under Main.boardStoreName, so the two methods must change together. layout places the board and
 * cursor from image and screen sizes, so it needs those fields set before it runs.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

final class SudokuBoard {
   /**
    * 162 values on nine lines of eighteen, read as nine pairs per line, which gives one pair for
    * each of the 81 cells.
    */
   final int[] tileOffsets = new int[]{
      104, 11, 114, 16, 124, 21, 133, 29, 143, 34, 153, 39, 162, 47, 172, 52, 182, 57,
      96, 19, 106, 24, 116, 29, 125, 37, 135, 42, 145, 47, 154, 55, 164, 60, 174, 65,
      88, 27, 98, 32, 108, 37, 117, 45, 127, 50, 137, 55, 146, 63, 156, 68, 166, 73,
      80, 38, 90, 43, 100, 48, 109, 56, 119, 61, 129, 66, 138, 74, 148, 79, 158, 84,
      72, 46, 82, 51, 92, 56, 101, 64, 111, 69, 121, 74, 130, 82, 140, 87, 150, 92,
      64, 54, 74, 59, 84, 64, 93, 72, 103, 77, 113, 82, 122, 90, 132, 95, 142, 100,
      56, 65, 66, 70, 76, 75, 85, 83, 95, 88, 105, 93, 114, 101, 124, 106, 134, 111,
      48, 73, 58, 78, 68, 83, 77, 91, 87, 96, 97, 101, 106, 109, 116, 114, 126, 119,
      40, 81, 50, 86, 60, 91, 69, 99, 79, 104, 89, 109, 98, 117, 108, 122, 118, 127
   };
   int screenWidth;
   int screenHeight;
   int marginLeft;
   int canvasWidth;
   int canvasHeight;
   int cellGap;
   int panelGap;
   Image cellImage;
   Image selectedImage;
   Image fixedImage;
   Image noteImage;
   Image backgroundImage;
   Image digitImage;
   Image panelImage;
   Panel topBar;
   Panel bottomBar;
   /**
    * Set by layout from the digit image width and used to centre the board horizontally.
    */
   private int cellWidth;
   int cellHeight;
   int originX;
   int originY;
   Panel leftPanel;
   Panel rightPanel;
   Image cursorImage;
   /**
    * Taken from cursorImage in layout and used to keep the cursor 2 pixels inside the canvas's
    * bottom-right corner.
    */
   private int cursorWidth;
   private int cursorHeight;
   int cursorX;
   int cursorY;
   int pendingValue;
   boolean isPaused;
   boolean hintsEnabled;
   boolean highlightErrors;
   boolean autoNotes;
   boolean showTimer;
   boolean completed;
   int level;
   int score;
   int hintsUsed;
   /**
    * setNextValue writes this plus one into the selected cell.
    */
   int lastDigit;
   int mistakes;
   int moves;
   int selectedCol;
   int selectedRow;
   int filledCount;
   /**
    * Cell values, indexed [row][col]. Zero is stored and tallied like any other value, so the
    * tallies also count zeros.
    */
   byte[][] grid;
   /**
    * Despite its name, trySetCell compares these bytes with 0 and 2 to decide whether a cell may
    * be edited.
    */
   byte[][] solution;
   /**
    * rowCounts[r][d] is how many cells in row r hold d. colCounts is indexed by column and
    * boxCounts by box number 3*(row/3)+col/3. Each inner array needs ten slots because values 0 to
    * 9 index it, and save and load copy all ten.
    */
   byte[][] rowCounts;
   byte[][] colCounts;
   byte[][] boxCounts;
   /**
    * Three groups of twenty strings made of digits and spaces. The third group holds visibly more
    * spaces than the first.
    */
   final String[][] encodedPuzzles = new String[][]{
      {
         "3  46571 56  71 3 1 9   56  3 28417 21875  4  4     526  5 84 789 3 7    57  2 81",
         "          15  8 3 87462    4 92 58  2 6     37  834   1    65 76 83     59 14    ",
         "2 1 8    48   5 295   124 73  1    81   4    6 8 2 9  8124597  93 2 681       29 ",
         "53 4  962174  6  3   3   7 2    46 7  3     59  6  31   5 6 429  65 9 8 4 972    ",
         "9 43  1   5      76  7 98 32   73 15 6  8 23  356  7   49  73   269   4 3  52497 ",
         " 47 2 8951 358  649  47      174  827  8   36     54   7  9  5      827 3 825  49",
         "7 845 3691 493 8 2  92      7  24     2    4 3 56  2    7 6 493  6 43 8  1 59 7  ",
         "5 279136 1  43 25 63     9  51   6392 83  4 5  96     9251  74384  7392    9 2   ",
         " 8 4579  75 3 2168 9    7  3 718   5   975346 45   8    67  4  8326 95 74    16  ",
         "45 92 3 1     6 45 3    7  147859 3 8     1    2 4 57 284765   51 49   7        6",
         "        463 4 1 5   49  6   5629 1 3219 6   5    5       61   79 1 87 2      2 9 ",
         " 531  7  9   7  4567   4 812  3   78  57 8  4 1    5      6 12 5264 7 3  9782 45 ",
         "326  7485   5486 2 45 6    5    18 968247 5   1  352  96   2154 58 1 96 1   5    ",
         " 6   374    5  2864 56     5 3269      73  9   1      128 46 576 4  7  3   1     ",
         " 8 471293   3 96  92      435  84 276  2 7    47 5   67 519 4  83  4 7 1 1    5 9",
         "13 6 2        94  9   4   681 4    7  3    61 67 18 2 7   936 5 8  6  42 2 7 41  ",
         "823   75961  753     238  49  3 45713   619 8 41 8    1386 2    958 713    1  825",
         "89 5 4  1  512 789  19  4   8    3 6739246   2  38   7 784  5   1385 67  4 61 8 3",
         " 45 876   829 35143   5 7  9175 2 6  3467 9     3       1 3429   312  57 76    4 ",
         "2341759 857 89 4 3           543  9 46      2 1 6 8    4    1  3    974  597  2  "
      },
      {
         "476   31  2   1 4    7  8   4  7 1 2  738 5  39  4 7  26 8 7  37  4 32   8    47 ",
         "265  3    7 8 15     6  3   235 9  7     789 4  1  6    23  9 46   94 5393   5   ",
         " 71 6  4  62354 87      9  3 9  2 561       8  6 83 9   894       82 61       87 ",
         " 7968 423  634   7 4        519 624  274  3       3 1     2763473256 8   1       ",
         "61 48 937  479  6  9       76521439 2   5   6      1   2 53  7 17364 8 5       1 ",
         "27 39  85 9 5  62 8  7     5246 3  9 8 14 53        4 9 2    51 5   19        2  ",
         "4 27 6  169 18           97 4 2 7 89 3  6 17 8 9  1   92 6      134 8 26     2 5 ",
         "9   47    4 6 2391 86   7  69 3 5     187   9  4    7343972 5   6 95 4        9  ",
         "45    2         457 8  41     359 26   2      96     36    598    49      2   4 7",
         "584  931  6 2314        9  2 9487 3 41 3   75       9   59   23 2  73 4  9       ",
         "485   62  9 16   8     4  31            791  6 924   5 5  28 16  24 6 573        ",
         " 27    93   369 82  32     3 4  1    9 64531 6       7 78 9  36 3    57 1    7   ",
         " 93   84 7  6   29     2   6 73  485 4 87 6  8             9  89 4 1   717   3 94",
         " 7   1498   8495  94         1  2946  741 8    69      5 1  2 47893  65    68    ",
         "5 79  2 4 694 175     7    45 7 9    1     952   5  376 53  9 28  5  67 9        ",
         "75693  82  92  67     6     74 59 1 6  1 3 97 9    5  3674 5   5   91           8",
         "372  5 98        7    23  48  2     2976518 3       5  2 597     93  125 56      ",
         "21 3 7 6 78 5   21     2  3  7 13   96       4  6 5  989    35 15 23489          ",
         "72136  9     5  7 9   1 8    8 2 95 1   864     9  2  6  8   4 2497356         2 ",
         "1 758246  8 9  7  6      8 91  356  76 42 951          712 35  3   54  2 2    13 "
      },
      {
         " 96 283 5 2 5  6            186 743 6  3  5               4  539  1 3 6  83      ",
         "61 7  5     9   6 4  1  2  9  81 4 384  2  7              4 795 9  75    2       ",
         " 38  769  5  698             78 496589  7               1 9    3 914  87      1  ",
         "   3 692865 8     2          641 2 542   58           54   1 89  273   6         ",
         "65 2 43    2 3  6       4    4 52 3      97   2     4 98641527         4         ",
         "47  6 38  6    5           9 1    36  7 1 9       9        7 93 98 2   1  3 9    ",
         " 389 417       8  7  3      6483   5  31    6         5 6  39213   91            ",
         "   9      4 38 216              97  276     1    13  2 21 76 38 3 1   2          ",
         " 4  628 92  9  3  5          2   5863   26    7 5     63  5   8 9          69  45",
         "  8 27     59  831            81  6 841  2  3      1      41  6 9 3   8 57    3  ",
         " 3 5  8       9 439 23        635     3   2 4 5    3  7   9  283 9   7     7 6   ",
         "1 6   54    754    5    2  7 2  3    4 52 7        92  612  3  9   358        1  ",
         "97 2 1    8  3   7       8      26 8   3   2   8       59  72   4 92  5        7 ",
         " 96 754  5  3  6         7  2   81 7      3    71       251 8    12  7 5         ",
         "8 5716   6                73  5    1 429   78         15 6 2739 3   9            ",
         "  6 1 2895  9 8   8        93  7 821 8 2 1            1 35 7  27   4          37 ",
         "52 13  87     8 5 8        7 4  1 9 6   4 7 5   8         8    2 8 19364         ",
         " 9 5  3  68 73 14          74 19 238 2           4    8        97 45  16    7  9 ",
         "2   5 7   5 6 1 23 7        29  41 5 1      2     6   5829  467     7       6    ",
         "4 2     3  63  2       41   4 2 6 7  587  36          9       7     7    17 3  8 "
      }
   };

   /**
    * Writes 5 booleans, then 9 ints, then nine blocks of 48 bytes: 473 bytes in all. Any exception
    * is caught and dropped, so a failed save leaves no trace and the old record stays as
    * RecordStorage left it.
    */
   public final void saveState() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream;
         (dataStream = new DataOutputStream(byteStream)).writeBoolean(this.hintsEnabled);
         dataStream.writeBoolean(this.highlightErrors);
         dataStream.writeBoolean(this.autoNotes);
         dataStream.writeBoolean(this.showTimer);
         dataStream.writeBoolean(this.completed);
         dataStream.writeInt(this.level);
         dataStream.writeInt(this.score);
         dataStream.writeInt(this.hintsUsed);
         dataStream.writeInt(this.lastDigit);
         dataStream.writeInt(this.mistakes);
         dataStream.writeInt(this.moves);
         dataStream.writeInt(this.selectedCol);
         dataStream.writeInt(this.selectedRow);
         dataStream.writeInt(this.filledCount);

         // per row: 9 cell/state pairs, then the 10 digit counters for row, column and box
         int row;
         // The tally loop uses the row index as the line number for all three tally arrays. Row
         // line r, column line r and box line r are therefore interleaved byte by byte.
         int index;
         for(row = 0; row < 9; ++row) {
            for(index = 0; index < 9; ++index) {
               dataStream.writeByte(this.grid[row][index]);
               dataStream.writeByte(this.solution[row][index]);
            }

            for(index = 0; index < 10; ++index) {
               dataStream.writeByte(this.rowCounts[row][index]);
               dataStream.writeByte(this.colCounts[row][index]);
               dataStream.writeByte(this.boxCounts[row][index]);
            }
         }

         // Flushing first makes sure every buffered byte is in byteStream before it is handed to
         // storage.
         dataStream.flush();
         RecordStorage.save(byteStream, Main.boardStoreName);
         byteStream.close();
         dataStream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the fields back in exactly the order saveState wrote them, so any field added to one
    * method must be added to the other at the same place. With no record stored, nothing changes.
    * If the data ends early, fields read before the failure keep their new values and the rest
    * keep their old ones.
    */
   public final void loadState() {
      byte[] data;
      if ((data = RecordStorage.load(Main.boardStoreName)) != null) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream dataStream = new DataInputStream(byteStream);

         try {
            this.hintsEnabled = dataStream.readBoolean();
            this.highlightErrors = dataStream.readBoolean();
            this.autoNotes = dataStream.readBoolean();
            this.showTimer = dataStream.readBoolean();
            this.completed = dataStream.readBoolean();
            this.level = dataStream.readInt();
            this.score = dataStream.readInt();
            this.hintsUsed = dataStream.readInt();
            this.lastDigit = dataStream.readInt();
            this.mistakes = dataStream.readInt();
            this.moves = dataStream.readInt();
            this.selectedCol = dataStream.readInt();
            this.selectedRow = dataStream.readInt();
            this.filledCount = dataStream.readInt();

            int row;
            int index;
            for(row = 0; row < 9; ++row) {
               for(index = 0; index < 9; ++index) {
                  this.grid[row][index] = dataStream.readByte();
                  this.solution[row][index] = dataStream.readByte();
               }

               for(index = 0; index < 10; ++index) {
                  this.rowCounts[row][index] = dataStream.readByte();
                  this.colCounts[row][index] = dataStream.readByte();
                  this.boxCounts[row][index] = dataStream.readByte();
               }
            }

            byteStream.close();
            dataStream.close();
         } catch (Exception e) {
         }

      }
   }

   /**
    * With lastDigit 4 this writes 5 into the selected cell. The value is not range-checked here,
    * and it goes through setValue so the tallies stay in step.
    */
   void setNextValue() {
      this.setValue(this.selectedRow, this.selectedCol, (byte)(this.lastDigit + 1));
   }

   /**
    * The state is read at (row, col), given with col first, but the write always goes to the
    * selected cell. Clearing (value 0) is refused only for state 2. A non-zero value is accepted
    * only for state 0, so a cell in any other state can be cleared but not filled.
    */
   void trySetCell(int col, int row, byte value) {
      if (value == 0) {
         if (this.getSolution(row, col) != 2) {
            this.setValue(this.selectedRow, this.selectedCol, (byte)0);
         }
      } else if (this.getSolution(row, col) == 0) {
         this.setValue(this.selectedRow, this.selectedCol, value);
      }

   }

   /**
    * With a 240x320 screen and a 200x200 digit image, originX = (240-200)/2 = 20 and originY =
    * (320-200*80/100)/2 = 80. Only 80% of the image height is centred.
    */
   void layout() {
      this.cellWidth = ImageUtils.width(this.digitImage);
      this.cellHeight = ImageUtils.height(this.digitImage);
      this.originX = (this.screenWidth - this.cellWidth) / 2;
      this.originY = (this.screenHeight - this.cellHeight * 80 / 100) / 2;
      int mode;
      // A negative layout mode replaces the centred value with a top position from ImageUtils and
      // then floors it at 38 pixels below that top. When topFor returns the same value both times,
      // the result is topFor(mode)+38.
      if ((mode = Main.layoutMode()) < 0) {
         this.originY = ImageUtils.topFor(mode);
         if (this.originY < ImageUtils.topFor(mode) + 38) {
            this.originY = ImageUtils.topFor(mode) + 38;
         }
      } else if (this.originY < 38) {
         this.originY = 38;
      }

      int width = this.canvasWidth;
      int height = this.canvasHeight;
      this.cursorWidth = ImageUtils.width(this.cursorImage);
      this.cursorHeight = ImageUtils.height(this.cursorImage);
      // Uses the canvas size rather than the screen size. A 240x300 canvas with a 16x16 cursor
      // gives (222, 282).
      this.cursorX = width - this.cursorWidth - 2;
      this.cursorY = height - this.cursorHeight - 2;
   }

   /**
    * Returns the cell's state byte with no range check, so indices outside 0–8 throw.
    */
   public final byte getSolution(int row, int col) {
      return this.solution[row][col];
   }

   /**
    * Writes the state byte directly. The value tallies are not touched, because they count only
    * grid values.
    */
   public final void setSolution(int row, int col, byte value) {
      this.solution[row][col] = value;
   }

   /**
    * Example: cell (4,7) holding 3 set to 8 gives box 3*1+2 = 5. The method lowers
    * rowCounts[4][3], colCounts[7][3] and boxCounts[5][3], then raises the same three entries for
    * 8. Setting a cell to the value it already holds leaves every tally unchanged. The tallies
    * stay right only if they matched the grid beforehand.
    */
   public final void setValue(int row, int col, byte value) {
      // index of the 3x3 box containing the cell
      int box = 3 * (row / 3) + col / 3;
      // The old value must be read before the grid is overwritten, or its tallies could not be
      // lowered.
      byte previous = this.grid[row][col];
      byte[] counts = this.rowCounts[row];
      counts[previous] = (byte)(counts[previous] - 1);
      counts = this.colCounts[col];
      counts[previous] = (byte)(counts[previous] - 1);
      counts = this.boxCounts[box];
      counts[previous] = (byte)(counts[previous] - 1);
      this.grid[row][col] = value;
      counts = this.rowCounts[row];
      counts[value] = (byte)(counts[value] + 1);
      counts = this.colCounts[col];
      counts[value] = (byte)(counts[value] + 1);
      counts = this.boxCounts[box];
      counts[value] = (byte)(counts[value] + 1);
   }

   public final byte getValue(int row, int col) {
      return this.grid[row][col];
   }

   /**
    * The cell counts itself in each tally, so a count of 1 means the value is unique in that row,
    * column or box. Any count above 1 returns false. For an empty cell, value 0 is checked the
    * same way against the number of other zeros.
    */
   public final boolean isConflictFree(int row, int col) {
      byte value = this.getValue(row, col);
      if (this.rowCounts[row][value] > 1) {
         return false;
      } else if (this.colCounts[col][value] > 1) {
         return false;
      } else {
         int box = 3 * (row / 3) + col / 3;
         if (this.boxCounts[box][value] <= 1) {
            return true;
         } else {
            return false;
         }
      }
   }
}
