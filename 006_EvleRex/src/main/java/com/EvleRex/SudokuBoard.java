/*
 * Holds a 9×9 sudoku board, per-unit tallies of each value, the game's options and counters, and
 * the images and screen positions used to draw them. setValue is the single path that changes a
 * cell, so cellValues and the row, column and box tallies stay in step, and isConflictFree answers
 * from those tallies instead of scanning the grid. saveState and loadState move the options,
 * counters, grid and tallies to and from slot A through SettingsStore, and both must use the same
 * field order. layoutScreen derives drawing offsets from the screen size, the centre point and the
 * font, tile and arrow images, so those must be set before it runs.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Plain package-private holder whose fields are read and written directly by other classes, with
 * no accessors except for the grid.
 */
final class SudokuBoard {

    /**
     * final fixes only the array reference; its elements can still be overwritten.
     */
    final int[] pairTable = {
        138, 13, 150, 19, 162, 25, 176, 38, 188, 44, 200,
        50, 214, 63, 226, 69, 238, 75, 128, 23, 140,
        29, 152, 35, 166, 48, 178, 54, 190, 60, 204,
        73, 216, 79, 228, 85, 118, 33, 130, 39, 142,
        45, 156, 58, 168, 64, 180, 70, 194, 83, 206,
        89, 218, 95, 108, 49, 120, 55, 132, 61, 146,
        74, 158, 80, 170, 86, 184, 99, 196, 105, 208,
        111, 98, 59, 110, 65, 122, 71, 136, 84, 148,
        90, 160, 96, 174, 109, 186, 115, 198, 121, 88,
        69, 100, 75, 112, 81, 126, 94, 138, 100, 150,
        106, 164, 119, 176, 125, 188, 131, 78, 85, 90,
        91, 102, 97, 116, 110, 128, 116, 140, 122, 154,
        135, 166, 141, 178, 147, 68, 95, 80, 101, 92,
        107, 106, 120, 118, 126, 130, 132, 144, 145, 156,
        151, 168, 157, 58, 105, 70, 111, 82, 117, 96,
        130, 108, 136, 120, 142, 134, 155, 146, 161, 158,
        167
    };
    int screenWidth;
    int screenHeight;
    int cellSize;
    int centerX;
    int centerY;
    int marginX;
    int marginY;
    Image digitsImage;
    Image cursorImage;
    Image backgroundImage;
    Image highlightImage;
    Image noteImage;
    Image buttonImage;
    Image fontImage;
    Image logoImage;
    SpriteSheet titleSprite;
    SpriteSheet selectLevelSprite;
    SpriteSheet pauseSprite;
    SpriteSheet hintSprite;
    private int fontWidth;
    int fontHeight;
    int offsetX;
    int offsetY;
    int cursorPosition;
    int leftTrim;
    SpriteSheet optionsSprite;
    SpriteSheet helpSprite;
    Image arrowImage;
    Image tileImage;
    private int imageWidth;
    private int imageHeight;
    int leftX;
    int topY;
    private int arrowHeight;
    int rightX;
    int bottomY;
    int elapsed;
    boolean musicEnabled;
    boolean soundEnabled;
    boolean hintsEnabled;
    boolean notesEnabled;
    boolean highlightEnabled;
    int difficulty;
    int moves;
    /**
     * Unlike elapsed, this counter is part of the saved record.
     */
    int elapsedTime;
    /**
     * Working value used by decrementValue and incrementValue; it is not necessarily what the
     * selected cell currently holds.
     */
    int cellValue;
    int hintsUsed;
    int mistakes;
    int selectedCol;
    int selectedRow;
    int lastValue;
    /**
     * Indexed [row][column]; each entry is 0 to 9, because it is also used as the second index
     * into the tally arrays.
     */
    byte[][] cellValues;
    byte[][] candidateFlags;
    /**
     * rowCounts, columnCounts and boxCounts are indexed [unit][value] and count how many cells in
     * that unit hold each value, including 0; a value outside 0 to 9 would index past the ten
     * slots that the save and load loops cover.
     */
    byte[][] rowCounts;
    byte[][] columnCounts;
    byte[][] boxCounts;
    /**
     * final fixes only the outer reference; the groups and strings inside can still be reassigned.
     */
    final String[][] puzzleData = {
        {
            "3  46571 56  71 3 1 9   56  3 28417 21875  4  4     526  5 84 789 3 7    57  2 81", "          15  8 3 87462    4 92 58  2 6     37  834   1    65 76 83     59 14    ", "2 1 8    48   5 295   124 73  1    81   4    6 8 2 9  8124597  93 2 681       29 ", "53 4  962174  6  3   3   7 2    46 7  3     59  6  31   5 6 429  65 9 8 4 972    ", "9 43  1   5      76  7 98 32   73 15 6  8 23  356  7   49  73   269   4 3  52497 ", " 47 2 8951 358  649  47      174  827  8   36     54   7  9  5      827 3 825  49", "7 845 3691 493 8 2  92      7  24     2    4 3 56  2    7 6 493  6 43 8  1 59 7  ", "5 279136 1  43 25 63     9  51   6392 83  4 5  96     9251  74384  7392    9 2   ", " 8 4579  75 3 2168 9    7  3 718   5   975346 45   8    67  4  8326 95 74    16  ", "45 92 3 1     6 45 3    7  147859 3 8     1    2 4 57 284765   51 49   7        6", "        463 4 1 5   49  6   5629 1 3219 6   5    5       61   79 1 87 2      2 9 ", " 531  7  9   7  4567   4 812  3   78  57 8  4 1    5      6 12 5264 7 3  9782 45 ", "326  7485   5486 2 45 6    5    18 968247 5   1  352  96   2154 58 1 96 1   5    ", " 6   374    5  2864 56     5 3269      73  9   1      128 46 576 4  7  3   1     ", " 8 471293   3 96  92      435  84 276  2 7    47 5   67 519 4  83  4 7 1 1    5 9", "13 6 2        94  9   4   681 4    7  3    61 67 18 2 7   936 5 8  6  42 2 7 41  ", "823   75961  753     238  49  3 45713   619 8 41 8    1386 2    958 713    1  825", "89 5 4  1  512 789  19  4   8    3 6739246   2  38   7 784  5   1385 67  4 61 8 3", " 45 876   829 35143   5 7  9175 2 6  3467 9     3       1 3429   312  57 76    4 ", "2341759 857 89 4 3           543  9 46      2 1 6 8    4    1  3    974  597  2  "}, {"476   31  2   1 4    7  8   4  7 1 2  738 5  39  4 7  26 8 7  37  4 32   8    47 ", "265  3    7 8 15     6  3   235 9  7     789 4  1  6    23  9 46   94 5393   5   ", " 71 6  4  62354 87      9  3 9  2 561       8  6 83 9   894       82 61       87 ", " 7968 423  634   7 4        519 624  274  3       3 1     2763473256 8   1       ", "61 48 937  479  6  9       76521439 2   5   6      1   2 53  7 17364 8 5       1 ", "27 39  85 9 5  62 8  7     5246 3  9 8 14 53        4 9 2    51 5   19        2  ", "4 27 6  169 18           97 4 2 7 89 3  6 17 8 9  1   92 6      134 8 26     2 5 ", "9   47    4 6 2391 86   7  69 3 5     187   9  4    7343972 5   6 95 4        9  ", "45    2         457 8  41     359 26   2      96     36    598    49      2   4 7", "584  931  6 2314        9  2 9487 3 41 3   75       9   59   23 2  73 4  9       ", "485   62  9 16   8     4  31            791  6 924   5 5  28 16  24 6 573        ", " 27    93   369 82  32     3 4  1    9 64531 6       7 78 9  36 3    57 1    7   ", " 93   84 7  6   29     2   6 73  485 4 87 6  8             9  89 4 1   717   3 94", " 7   1498   8495  94         1  2946  741 8    69      5 1  2 47893  65    68    ", "5 79  2 4 694 175     7    45 7 9    1     952   5  376 53  9 28  5  67 9        ", "75693  82  92  67     6     74 59 1 6  1 3 97 9    5  3674 5   5   91           8", "372  5 98        7    23  48  2     2976518 3       5  2 597     93  125 56      ", "21 3 7 6 78 5   21     2  3  7 13   96       4  6 5  989    35 15 23489          ", "72136  9     5  7 9   1 8    8 2 95 1   864     9  2  6  8   4 2497356         2 ", "1 758246  8 9  7  6      8 91  356  76 42 951          712 35  3   54  2 2    13 "}, {" 96 283 5 2 5  6            186 743 6  3  5               4  539  1 3 6  83      ", "61 7  5     9   6 4  1  2  9  81 4 384  2  7              4 795 9  75    2       ", " 38  769  5  698             78 496589  7               1 9    3 914  87      1  ", "   3 692865 8     2          641 2 542   58           54   1 89  273   6         ", "65 2 43    2 3  6       4    4 52 3      97   2     4 98641527         4         ", "47  6 38  6    5           9 1    36  7 1 9       9        7 93 98 2   1  3 9    ", " 389 417       8  7  3      6483   5  31    6         5 6  39213   91            ", "   9      4 38 216              97  276     1    13  2 21 76 38 3 1   2          ", " 4  628 92  9  3  5          2   5863   26    7 5     63  5   8 9          69  45", "  8 27     59  831            81  6 841  2  3      1      41  6 9 3   8 57    3  ", " 3 5  8       9 439 23        635     3   2 4 5    3  7   9  283 9   7     7 6   ", "1 6   54    754    5    2  7 2  3    4 52 7        92  612  3  9   358        1  ", "97 2 1    8  3   7       8      26 8   3   2   8       59  72   4 92  5        7 ", " 96 754  5  3  6         7  2   81 7      3    71       251 8    12  7 5         ", "8 5716   6                73  5    1 429   78         15 6 2739 3   9            ", "  6 1 2895  9 8   8        93  7 821 8 2 1            1 35 7  27   4          37 ", "52 13  87     8 5 8        7 4  1 9 6   4 7 5   8         8    2 8 19364         ", " 9 5  3  68 73 14          74 19 238 2           4    8        97 45  16    7  9 ", "2   5 7   5 6 1 23 7        29  41 5 1      2     6   5829  467     7       6    ", "4 2     3  63  2       41   4 2 6 7  587  36          9       7     7    17 3  8 "}
    };

    //saves all board options and parameters in slot A
    public final void saveState() {
        //Try writing values
        try {
            // Building the whole record in memory means saveSlot is reached only after every field
            // has been written, so a write failure leaves the slot untouched.
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(byteArrayStream)).writeBoolean(musicEnabled);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(hintsEnabled);
            dos.writeBoolean(notesEnabled);
            dos.writeBoolean(highlightEnabled);
            dos.writeInt(difficulty);
            dos.writeInt(moves);
            dos.writeInt(elapsedTime);
            dos.writeInt(cellValue);
            dos.writeInt(hintsUsed);
            dos.writeInt(mistakes);
            dos.writeInt(selectedCol);
            dos.writeInt(selectedRow);
            dos.writeInt(lastValue);

            // The tallies are interleaved by unit index, so pass i writes row i's nine cell/flag
            // pairs and then the ten value counts of row i, column i and box i together.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    dos.writeByte(cellValues[i][j]);
                    dos.writeByte(candidateFlags[i][j]);
                }
                for (int k = 0; k < 10; k++) {
                    dos.writeByte(rowCounts[i][k]);
                    dos.writeByte(columnCounts[i][k]);
                    dos.writeByte(boxCounts[i][k]);
                }
            }
            // Write the slot, then clean up temp ressources.
            dos.flush();
            SettingsStore.saveSlot(byteArrayStream, GameCanvas2.slotA);
            byteArrayStream.close();
            dos.close();
        } // if fails do nothing
        catch (Exception e) {
        }
    }

    //loads parameters and board options
    public final void loadState() {
        byte[] slotData;

        //Get slot A Data
        if ((slotData = SettingsStore.readSlot(GameCanvas2.slotA)) != null) {
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(slotData);
            DataInputStream dataInputStream = new DataInputStream(byteArrayStream);

            //Try reading values
            try {
                // If a read fails part way, the fields read before the failure keep their new
                // values and the rest keep their old ones, since the exception is swallowed.
                musicEnabled = dataInputStream.readBoolean();
                soundEnabled = dataInputStream.readBoolean();
                hintsEnabled = dataInputStream.readBoolean();
                notesEnabled = dataInputStream.readBoolean();
                highlightEnabled = dataInputStream.readBoolean();
                difficulty = dataInputStream.readInt();
                moves = dataInputStream.readInt();
                elapsedTime = dataInputStream.readInt();
                cellValue = dataInputStream.readInt();
                hintsUsed = dataInputStream.readInt();
                mistakes = dataInputStream.readInt();
                selectedCol = dataInputStream.readInt();
                selectedRow = dataInputStream.readInt();
                lastValue = dataInputStream.readInt();
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        // The arrays are filled in place, so they must already exist with at least
                        // 9×9 and 9×10 entries before loading.
                        cellValues[i][j] = dataInputStream.readByte();
                        candidateFlags[i][j] = dataInputStream.readByte();
                    }
                    for (int k = 0; k < 10; k++) {
                        rowCounts[i][k] = dataInputStream.readByte();
                        columnCounts[i][k] = dataInputStream.readByte();
                        boxCounts[i][k] = dataInputStream.readByte();
                    }
                }
                //close the object after reading
                byteArrayStream.close();
                dataInputStream.close();
            } // catch and do nothing
            catch (Exception e) {
            }
        }
    }

    //value of the selected cell
    int currentValue() {
        // Reads the grid at the cursor's row and column.
        return getValue(selectedRow, selectedCol);
    }

    //moves to previous value
    void decrementValue() {
        // Only the working value changes here; the board is not written, so a cell holding 5
        // leaves cellValue at 4 and the grid still at 5. A cell at 0 keeps cellValue at 0.
        cellValue = getValue(selectedRow, selectedCol);

        if (cellValue != 0) {
            cellValue--;
        } else {
            cellValue = 0;
        }
    }

    //moves to next value
    void incrementValue() {
        // Writes cellValue + 1, not the cell's value + 1, so after decrementValue on a cell
        // holding 5 this writes 5 back; cellValue must be at most 8, since 10 would overrun the
        // ten-slot tallies.
        setValue(selectedRow, selectedCol, (byte) (cellValue + 1));
    }

    // sets or clears the selected cell, depending on the flag of the given cell
    void toggleValue(int x, int y, byte value) {
        // x is the column and y the row of the cell whose flag is checked, but the write always
        // goes to the selected cell; a zero value clears it unless the flag is 2, and a non-zero
        // value is placed only when the flag is 0.
        if (value == 0) {
            if (getCandidateFlag(y, x) != 2) { //check if candidate 2 isnt there
                setValue(selectedRow, selectedCol, (byte) 0);// if not then clear it
            }
        } else if (getCandidateFlag(y, x) == 0) {
            setValue(selectedRow, selectedCol, value);
        }
    }

    //remembers the value of the given cell
    void recordValue(int x, int y) {
        // As in toggleValue, x is the column and y the row; a cell flagged 2 leaves lastValue
        // unchanged.
        if (getCandidateFlag(y, x) != 2) {
            lastValue = getValue(y, x);
        }
    }

    // Set up various screen-positions
    void layoutScreen() {
        fontWidth = DrawUtil.getImageWidth(fontImage);
        fontHeight = DrawUtil.getImageHeight(fontImage);
        // Centres the font image horizontally, and vertically by 80% of its height: with a screen
        // height of 320 and a font height of 200, this gives (320 − 160) / 2 = 80.
        offsetX = (screenWidth - fontWidth) / 2;
        offsetY = (screenHeight - (fontHeight * 80) / 100) / 2;

        int scrollYct = GameCanvas2.getViewportY();

        // With a negative viewport y, offsetY becomes its magnitude plus 54, for example −30 gives
        // 84, because the inner test always holds once offsetY equals that magnitude; otherwise
        // offsetY is only raised to a minimum of 54.
        if (scrollYct < 0) {
            offsetY = DrawUtil.absValue(scrollYct);

            if (offsetY < DrawUtil.absValue(scrollYct) + 54) {
                offsetY = DrawUtil.absValue(scrollYct) + 54;
            }
        } else if (offsetY < 54) {
            offsetY = 54;
        }

        int xCenter = centerX;
        int yCenter = centerY;

        imageWidth = DrawUtil.getImageWidth(tileImage);
        imageHeight = DrawUtil.getImageHeight(tileImage);
        // Places the tile image centred on (centerX, centerY), shifted 2 pixels up and left: a
        // centerX of 120 and a tile width of 40 give a leftX of 98.
        leftX = xCenter - (imageWidth >> 1) - 2;
        topY = yCenter - (imageHeight >> 1) - 2;

        DrawUtil.getImageWidth(arrowImage);

        arrowHeight = DrawUtil.getImageHeight(arrowImage);
        // rightX lies two tile widths to the left of leftX, so with leftX 98 and width 40 it is
        // 18.
        rightX = leftX - (imageWidth << 1);
        // Vertically centres the arrow image on centerY, again shifted 2 pixels up.
        bottomY = yCenter - (arrowHeight >> 1) - 2;
    }

// Get Candidate flags
    public final byte getCandidateFlag(int row, int col) {
        return this.candidateFlags[row][col];
    }

    // Set Candidate flag
    public final void setCandidateFlag(int row, int col, byte flag) {
        this.candidateFlags[row][col] = flag;
    }

    public final void setValue(int row, int col, byte newValue) {
        // Boxes are numbered 0 to 8 row by row in blocks of three, so row 4, column 7 gives 1 × 3
        // + 2 = 5.
        int box = row / 3;
        int boxColumn = col / 3;
        box = box * 3 + boxColumn;
        byte oldValue = this.cellValues[row][col];
        // The old value's tallies are decremented before the new value's are incremented, so
        // writing the same value again leaves the counts unchanged; this relies on the tallies
        // already matching cellValues.
        --this.rowCounts[row][oldValue];
        --this.columnCounts[col][oldValue];
        --this.boxCounts[box][oldValue];
        this.cellValues[row][col] = newValue;
        ++this.rowCounts[row][newValue];
        ++this.columnCounts[col][newValue];
        ++this.boxCounts[box][newValue];
    }

    public final byte getValue(int row, int col) {
        return this.cellValues[row][col];
    }

    public final boolean isConflictFree(int row, int col) {
        byte value = this.getValue(row, col);

        // A tally above 1 means another cell in the same row, column or box holds this value.
        // Value 0 is tallied as well, so an empty cell returns false whenever its row, column or
        // box has another empty cell.
        if (this.rowCounts[row][value] > 1) {
            return false;
        }
        if (this.columnCounts[col][value] > 1) {
            return false;
        }

        int box = 3 * (row / 3) + col / 3;
        if (this.boxCounts[box][value] > 1) {
            return false;
        }

        return true;
    }

}
