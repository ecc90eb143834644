/*
 * Runs a minesweeper game drawn on a slanted grid, as one screen of a larger game canvas.
 * GamePaint drives it: in state 1 it loads resources one step at a time behind a growing progress
 * bar, then builds a board for the chosen difficulty and may replace it with a saved game. In
 * state 2 it reads keys, changes cells through handleTap and openEmptyCells, and calls drawBoard,
 * which also detects wins and losses, scores them and runs the clock. GameTick turns state 3 into
 * a return to the menu. GameSave and GameLoad store the board and play state as one record, field
 * by field in the same order.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenState is 1 while loading, 2 while playing and 3 once the result message has been
 * validated. The board, cursor, flags and clock are plain fields shared by the input code in
 * GamePaint, the cell methods and drawBoard, so every change to the board shows on the next paint.
 */
final class Game_B implements Interface_Game {

    // engine screen states
    int             screenState;
    /**
     * Counts paints in state 1 from 0. Even steps up to 28 each load one resource, every step
     * widens the progress bar, and reaching 32 ends the intro and builds the board.
     */
    int             introStep;

    // graphics (loaded step by step during the intro)
    private Image   introLogo;
    /**
     * These three images, with introLogo, are used only by the loading bar and are dropped when
     * the intro ends.
     */
    private Image   introBackdrop;
    private Image   introGrowing;
    private Image   backdropTile;
    private Images  animSprite;
    private Images  faceSprite;
    private Images  cellSprite;
    private Images  mineSprite;
    private Images  markerSprite;
    private Images  numberSprite;
    private Image   cursorImage;
    private Image   mineCountLabel;
    private Image   timerLabel;
    private Image   digitStrip;
    private Image   faceImage;
    private Image   markerImage;
    /**
     * Four bytes per decoration, a signed 16-bit x then y, read by drawBoard. One of three banks
     * is chosen by difficulty.
     */
    private byte[]  spritePositions;

    // screen dimensions
    int             screenWidth;
    int             screenHeight;
    /**
     * Width of screen 0. drawBoard scrolls the grid vertically only when this is below 320.
     */
    int             displayWidth;

    // game state
    private int             tileWidth;       // pixel width of one grid column
    private int             tileHeight;      // pixel height of one grid row
    /**
     * Difficulty 0 to 2. It indexes levelParams, levelBonus, the layout arrays and animFrames, so
     * it must stay in 0..2.
     */
    int                     level;
    private int             score;
    private int             gridCols;
    private int             gridRows;
    private int             mineCount;
    /**
     * Equals gridCols * gridRows. It is also the length of gridValues and the count written before
     * the grid in a save.
     */
    private int             totalCells;
    // cell values: 0-8 opened (neighbour mine count), 9 opened mine, +10 hidden, +20 flagged
    private int[]           gridValues;
    /**
     * Set by drawBoard when the loss animation ends or every safe cell is open. gameWon and
     * gameLost follow only after the status line is validated.
     */
    private boolean         gameOver;
    private boolean         gameWon;
    private boolean         gameLost;
    /**
     * True when the level-2 countdown reached zero. That counts as a loss and changes the result
     * text.
     */
    private boolean         timerExpired;
    /**
     * While play continues drawBoard clears this at the end of each paint. After a loss or win it
     * stays true.
     */
    boolean                 needsRedraw;
    /**
     * Flipped by drawBoard to make the cursor blink.
     */
    private boolean         cursorVisible;

    // cursor position in column/row
    private int             cursorCol;
    private int             cursorRow;

    // timer
    private int             elapsedSeconds;
    /**
     * Running paints since the last clock tick. The clock moves one second when this passes 14,
     * that is every 15 running paints.
     */
    private int             timerAccumulator;

    // animation / state bookkeeping
    private int             tickCounter;
    /**
     * Starts at mineCount. Placing a flag needs it above zero, and removing a flag gives one back.
     * It is what the two-digit counter shows.
     */
    private int             flagsRemaining;
    /**
     * 0 while playing. It becomes 1 once a mine is opened or the level-2 time runs out, and
     * drawBoard then reveals mines and plays the loss animation, with tickCounter as the index
     * into faceFrames.
     */
    private int             mineHit;
    /**
     * True while the level-2 opening message is up. It blocks input and stops the clock.
     */
    private boolean         animMode;

    // on-screen touch buttons
    private int             faceX;
    /**
     * faceX/faceY and markerX/markerY are the centres of the two images drawn near the
     * bottom-right corner of screen 0. They are computed once, when the board is set up.
     */
    private int             faceY;
    private int             markerX;
    private int             markerY;
    private int             markerWidth;
    private int             cursorWidth;
    private int             cursorHeight;

    // lookup tables
    private final int[]     levelBonus  = new int[] { 150, 150, 300 };

    // level parameters: { cols, rows, mines, start seconds, time bonus }
    private final int[]     levelParams = new int[] {
        9, 9, 10, 0, 200,
        12, 12, 24, 0, 200,
        15, 15, 45, 1200, 300
    };

    // face sprite frame sequence played after a mine goes off
    private final int[]     faceFrames  = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8 };

    // viewport layout parameters
    private final int[]     baseLeft    = new int[] { 101, 101, 95 };
    /**
     * baseLeft and baseTop give the grid origin for each level. drawBoard scales the gap between
     * them and endLeft/endTop by how far the cursor sits from the origin, to scroll the view.
     */
    private final int[]     baseTop     = new int[] { 86, 63, 38 };
    private final int[]     endLeft     = new int[] { 150, 160, 160 };
    private final int[]     endTop      = new int[] { 110, 120, 80 };

    // decoration sprite frame for each position, per level
    private final byte[][]  animFrames  = new byte[][] {
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 2, 3, 4, 5, 5, 5,
            6, 6, 6, 7, 7, 7,
            8, 8, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16
        },
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 2, 3, 4, 5, 5, 5, 5,
            6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8,
            9, 10, 11, 12, 13, 14, 14, 15, 16
        },
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 2, 3, 4, 5, 5, 5, 5, 5,
            6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8,
            9, 11, 10, 12, 11, 11, 10, 12, 13, 14, 14, 15, 16
        }
    };

    /**
     * Write order must match GameLoad field for field. totalCells is written before the grid
     * because the reader sizes the array from it.
     */
    public void GameEvent(int event) {
        // Every event, whatever its code, re-reads screen 1's size and format and applies them
        // through GameScreenChange.
        GameScreenChange(GameCanvas.ScreenGetWidth(1), GameCanvas.ScreenGetHeight(1), GameCanvas.ScreenGetFormat());
    }

    public void GameScreenChange(int width, int height, int format) {
        screenWidth = width;
        screenHeight = height;
        // Taken from screen 0, unlike the width and height passed in.
        displayWidth = GameCanvas.ScreenGetWidth(0);
        // Resets font scrolling and requests a full repaint at the new size.
        GameCanvas.font.ResetScroll();
        needsRedraw = true;
    }

    public void GameInit() {
        GameScreenChange(GameCanvas.ScreenGetWidth(), GameCanvas.ScreenGetHeight(), GameCanvas.ScreenGetFormat());
        // State 1 with introStep 0 makes the next GamePaint start loading from the first resource.
        screenState = 1;
        introStep = 0;
    }

    public void GameExit() {
        // Saving on exit also releases the board sprites, because GameSave clears them.
        GameSave();
    }

    public int GameTick() {
        // Only GamePaint sets state 3, after the result message is validated. In every other state
        // -1 is returned.
        if (screenState == 3) {
            return GameCanvas.Game_BackToMenu();
        }
        return -1;
    }

    public final void GameSave() {
        try {
            // Record layout is 5 booleans of one byte each, 13 ints of four bytes each, then one
            // int per cell. A 9x9 board gives 5 + 52 + 324 = 381 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int i;
            dos.writeBoolean(gameOver);
            dos.writeBoolean(gameWon);
            dos.writeBoolean(gameLost);
            dos.writeBoolean(timerExpired);
            dos.writeBoolean(animMode);
            dos.writeInt(level);
            dos.writeInt(score);
            dos.writeInt(cursorCol);
            dos.writeInt(cursorRow);
            dos.writeInt(tickCounter);
            dos.writeInt(mineHit);
            dos.writeInt(flagsRemaining);
            dos.writeInt(mineCount);
            dos.writeInt(gridRows);
            dos.writeInt(gridCols);
            dos.writeInt(elapsedSeconds);
            dos.writeInt(timerAccumulator);
            dos.writeInt(totalCells);
            // The loop runs to gridValues.length while the count written above is totalCells. The
            // two agree because both places that allocate the board use new int[totalCells].
            for (i = 0; i < gridValues.length; i++) {
                dos.writeInt(gridValues[i]);
            }
            dos.flush();
            // Stored under the game's name, the same key GameLoad reads.
            Rms.SaveGame(baos, GameCanvas.Game_Name);
            baos.close();
            dos.close();
        } catch (Exception _e) { }
        // Cleared after every save attempt. In this class only the state-1 loading steps load them
        // again.
        animSprite = null;
        faceSprite = null;
        cellSprite = null;
        mineSprite = null;
        markerSprite = null;
        numberSprite = null;
        cursorImage = null;
        mineCountLabel = null;
        timerLabel = null;
        digitStrip = null;
        spritePositions = null;
    }

    /**
     * Reads fields in exactly the order GameSave writes them. A failure part way through leaves
     * the fields read so far replaced and the rest as they were.
     */
    public void GameLoad() {
        // With no stored record every field stays as it was, so the fresh board built during setup
        // is kept.
        byte[] data = Rms.LoadGame(GameCanvas.Game_Name);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                int i;
                gameOver = dis.readBoolean();
                gameWon = dis.readBoolean();
                gameLost = dis.readBoolean();
                timerExpired = dis.readBoolean();
                animMode = dis.readBoolean();
                level = dis.readInt();
                score = dis.readInt();
                cursorCol = dis.readInt();
                cursorRow = dis.readInt();
                tickCounter = dis.readInt();
                mineHit = dis.readInt();
                flagsRemaining = dis.readInt();
                mineCount = dis.readInt();
                gridRows = dis.readInt();
                gridCols = dis.readInt();
                elapsedSeconds = dis.readInt();
                timerAccumulator = dis.readInt();
                totalCells = dis.readInt();
                // The grid is re-allocated from the stored count, so a saved board replaces the
                // current one along with its saved row and column counts.
                gridValues = new int[totalCells];
                for (i = 0; i < gridValues.length; i++) {
                    gridValues[i] = dis.readInt();
                }
                bais.close();
                dis.close();
                // Status_Reset runs only when the loaded game is already past its level-2 opening
                // message. This clears the status line that setup raises for a new level-2 board.
                if (!animMode) {
                    GameCanvas.Status_Reset();
                }
            } catch (Exception _e) { }
        }
    }

    public final void GamePaint(Graphics g) {
        switch (screenState) {
        case 1:
            Menu.SkinBack(g);
            // Each paint loads at most one resource, on even introStep values from 0 to 28. Odd
            // steps only advance the bar.
            switch (introStep) {
            case 0:
                // Step 0 loads the three intro images before they are drawn below in the same
                // call.
                introLogo = Utils.LoadImage(62, 4);
                introBackdrop = Utils.LoadImage(64, 4);
                introGrowing = Utils.LoadImage(65, 4);
                break;
            case 2:
                // A difficulty outside 0..2 leaves spritePositions null.
                switch (GameCanvas.Difficult[GameCanvas.Game_Name]) {
                case 0:
                    spritePositions = ResourceLoader.getBytesBank(42, 1);
                    break;
                case 1:
                    spritePositions = ResourceLoader.getBytesBank(43, 1);
                    break;
                case 2:
                    spritePositions = ResourceLoader.getBytesBank(44, 1);
                    break;
                }
                break;
            case 4:
                animSprite = new Images(40, 1);
                break;
            case 6:
                faceSprite = new Images(41, 1);
                break;
            case 8:
                cellSprite = new Images(81, 11, 5, 1);
                break;
            case 10:
                numberSprite = new Images(82, 11, 8, 1);
                break;
            case 12:
                mineSprite = new Images(83, 11, 4, 1);
                break;
            case 14:
                markerSprite = new Images(84, 11, 4, 1);
                break;
            case 16:
                cursorImage = Utils.LoadImage(85, 11);
                break;
            case 18:
                mineCountLabel = Utils.LoadImage(86, 11);
                break;
            case 20:
                timerLabel =  Utils.LoadImage(89, 11);
                break;
            case 22:
                faceImage = Utils.LoadImage(87, 11);
                break;
            case 24:
                markerImage = Utils.LoadImage(88, 11);
                break;
            case 26:
                digitStrip = Utils.LoadImage(60, 4);
                break;
            case 28:
                backdropTile = Utils.LoadImage(56, 4);
                break;
            default:
                break;
            }
            introStep++;
            int logoW = Utils.ImGetWidth(introBackdrop);
            int logoH = Utils.ImGetHeight(introBackdrop);
            // introStep was already incremented, so with a 128-pixel bar the first paint shows 128
            // * 1 / 32 = 4 pixels, and step 32 shows all 128.
            int growStep = Utils.ImGetWidth(introGrowing) * introStep / 32;
            int growH = Utils.ImGetHeight(introGrowing);
            int loadingW = Utils.ImGetWidth(introLogo);
            int loadingH = Utils.ImGetHeight(introLogo);
            // The backdrop is centred horizontally with its top at mid-screen. The growing bar is
            // centred inside it and the logo sits just above it.
            int logoX = (screenWidth - logoW) / 2;
            int logoY = screenHeight / 2;
            Utils.DrawImage(g, introBackdrop, logoX, logoY);
            Utils.DrawRegion(g, introGrowing, logoX + (logoW - growStep) / 2, logoY + (logoH - growH) / 2, 0, 0, growStep, growH);
            Utils.DrawImage(g, introLogo, logoX + (logoW - loadingW) / 2, logoY - loadingH);
            if (introStep >= 32) {
                introLogo = null;
                introBackdrop = null;
                introGrowing = null;
                int levelOffset;
                int loop;
                int neighbor;
                int col;
                // The level comes from the game's difficulty and selects a 5-entry row of
                // levelParams, starting at level * 5.
                level = GameCanvas.Difficult[GameCanvas.Game_Name];
                // Tile size matters only for handleTap's pixel-to-cell division. Callers pass
                // cursorCol * tileWidth, so the division returns the cursor cell exactly.
                tileWidth = 15;
                tileHeight = 15;
                levelOffset = level * 5;
                gridCols = levelParams[levelOffset++];
                gridRows = levelParams[levelOffset++];
                mineCount = levelParams[levelOffset++];
                // Start seconds are 0 for levels 0 and 1, which count up, and 1200 for level 2,
                // which counts down.
                elapsedSeconds = levelParams[levelOffset];
                timerAccumulator = 0;
                // The cursor starts at the centre cell, for example (4, 4) on the 9x9 level.
                cursorCol = gridCols / 2;
                cursorRow = gridRows / 2;
                gameOver = false;
                gameWon = false;
                gameLost = false;
                timerExpired = false;
                animMode = false;
                // Level 2 starts with a message. animMode blocks input and the timer until the
                // status line is validated (Status_Status 2).
                if (level == 2) {
                    animMode = true;
                    GameCanvas.Status_Set(32, -8, 3);
                }
                // Button positions are measured against screen 0, then screen 1 is restored for
                // drawing.
                GameCanvas.ScreenSet(0);
                int viewW = GameCanvas.ScreenGetWidth();
                int viewH = GameCanvas.ScreenGetHeight();
                GameCanvas.ScreenSet(1);
                markerWidth = Utils.ImGetWidth(markerImage);
                Utils.ImGetHeight(markerImage);
                // Both faceX and faceY subtract half of markerWidth, so the face image is centred
                // markerWidth/2 + 2 pixels in from the right and bottom edges. markerX sits two
                // cursor widths to its left.
                faceX = viewW - (markerWidth >> 1) - 2;
                faceY = viewH - (markerWidth >> 1) - 2;
                cursorWidth = Utils.ImGetWidth(cursorImage);
                cursorHeight = Utils.ImGetHeight(cursorImage);
                markerX = faceX - (cursorWidth << 1);
                markerY = viewH - (cursorHeight >> 1) - 2;
                needsRedraw = true;
                cursorVisible = true;
                tickCounter = 0;
                mineHit = 0;
                flagsRemaining = mineCount;
                totalCells = gridRows * gridCols;
                gridValues = new int[totalCells];
                for (loop = 0; loop < totalCells; loop++) {
                    // Every cell starts as 10: hidden, with no neighbouring mines.
                    gridValues[loop] = 10;
                }
                loop = 0;

                // place mines randomly and compute neighbor counts
                while (loop < mineCount) {
                    int tile;
                    if ((tile = Utils.DiceMinMax(0, totalCells)) < totalCells && gridValues[tile] != 19) {
                        col = tile % gridCols;
                        gridValues[tile] = 19;
                        loop++;
                        // increment neighbor counts
                        if (col > 0) {
                            // Neighbours already holding 19 are skipped, and a counted cell that
                            // later becomes a mine is overwritten with 19. So hidden counts stay
                            // between 10 and 18 and never reach the mine value.
                            if ((neighbor = tile - 1 - gridCols) >= 0 && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                            if ((neighbor = tile - 1) >= 0 && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                            if ((neighbor = tile + gridCols - 1) < totalCells && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                        }
                        if ((neighbor = tile - gridCols) >= 0 && gridValues[neighbor] != 19) {
                            gridValues[neighbor]++;
                        }
                        if ((neighbor = tile + gridCols) < totalCells && gridValues[neighbor] != 19) {
                            gridValues[neighbor]++;
                        }
                        if (col < gridCols - 1) {
                            if ((neighbor = tile - gridCols + 1) >= 0 && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                            if ((neighbor = tile + gridCols + 1) < totalCells && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                            if ((neighbor = tile + 1) < totalCells && gridValues[neighbor] != 19) {
                                gridValues[neighbor]++;
                            }
                        }
                    }
                }
                screenState = 2;
                // A fresh board is always generated first. GameLoad then overwrites it when the
                // game is not finished. Otherwise the finished flag is cleared and the new board is
                // kept.
                if (!GameCanvas.GetGameFinish()) {
                    GameLoad();
                } else {
                    GameCanvas.SetGameFinish(false);
                }
            }
            needsRedraw = true;
            return;
        case 2:
            GameCanvas.GameType = GameCanvas.Game_Name;
            boolean revealCell = false;
            if (animMode) {
                // While the opening message is up, only a validated status line ends it. Keys are
                // ignored.
                if (GameCanvas.Status_Status == 2) {
                    animMode = false;
                }
            } else if (!gameLost && !gameWon) {
                // After the game ends, the first validated status line shows the result. A further
                // one moves to state 3.
                if (gameOver) {
                    if (GameCanvas.Status_Status == 2) {
                        // mineHit is also 1 after a level-2 timeout, so a timeout is reported as a
                        // loss.
                        if (mineHit == 1) {
                            gameLost = true;
                        } else {
                            gameWon = true;
                        }
                        // Resets the menu scroll values before the result status line is raised.
                        BitmapFont.Menu_Scroll_Delta = 0;
                        BitmapFont.Menu_Scroll = 0;
                        GameCanvas.Status_Set(32, -8, 3);
                    }
                } else if (mineHit != 1) {
                    // The validation input is sampled before the key switch but applied after it.
                    // A move and a flag in the same paint therefore act on the new cell.
                    if (GameCanvas.ForcedisValid()) {
                        revealCell = true;
                    }
                    switch (GameCanvas.AntiUserKey) {
                    case -8:
                        // Key -8 opens the cursor cell (action 0).
                        handleTap(cursorCol * tileWidth, cursorRow * tileHeight, 0);
                        needsRedraw = true;
                        break;
                    case 5:
                        // Key codes 1, 6, 2 and 5 move the cursor one cell and are clamped at the grid
                        // edge.
                        if (cursorCol < gridCols - 1) {
                            cursorCol++;
                        }
                        needsRedraw = true;
                        break;
                    case 2:
                        if (cursorCol > 0) {
                            cursorCol--;
                        }
                        needsRedraw = true;
                        break;
                    case 6:
                        if (cursorRow < gridRows - 1) {
                            cursorRow++;
                        }
                        needsRedraw = true;
                        break;
                    case 1:
                        if (cursorRow > 0) {
                            cursorRow--;
                        }
                        needsRedraw = true;
                        break;
                    default:
                        break;
                    }
                    if (revealCell == true) {
                        // Action 1 flags, unflags or chords the cursor cell.
                        handleTap(cursorCol * tileWidth, cursorRow * tileHeight, 1);
                        needsRedraw = true;
                    }
                }
            } else if (GameCanvas.Status_Status == 2) {
                // The next validated status after the result window hands control to GameTick
                // through state 3.
                screenState = 3;
            }
            // Runs on every playing paint after input has been handled. drawBoard decides wins and
            // losses and runs the clock.
            drawBoard(g);
            break;
        }
    }

    private void saveScore() {
        // Stores the score with the level in this game's high-score table.
        GameCanvas.Save_HiScore(GameCanvas.Game_Name, score, level);
    }

    // action 0 opens the cell; action 1 toggles a flag, or on an opened number
    // opens its neighbours once as many flags surround it
    private boolean handleTap(int screenX, int screenY, int action) {
        // Pixels become a cell by integer division, for example (60, 45) gives column 4, row 3.
        // The cell index is row * gridCols + column. Every path returns true.
        int tc = screenX / tileWidth;
        int tr = screenY / tileHeight;
        if (action == 1) {
            // Above 9 means hidden: 10-19 is unflagged and 20-29 is flagged.
            if (gridValues[tr * gridCols + tc] > 9) {
                if (gridValues[tr * gridCols + tc] < 20) {
                    // With no flags left the cell stays unflagged and only a console message is
                    // printed.
                    if (flagsRemaining > 0) {
                        gridValues[tr * gridCols + tc] = gridValues[tr * gridCols + tc] + 10;
                        flagsRemaining--;
                    } else {
                        System.out.println("Erreur trop de drapeaux :)");
                    }
                } else {
                    gridValues[tr * gridCols + tc] = gridValues[tr * gridCols + tc] - 10;
                    flagsRemaining++;
                }
            } else {
                // On an opened cell, flagged neighbours (above 19) are counted with the same edge
                // rules as mine placement. When the count equals the cell's number, openEmptyCells
                // opens the other hidden neighbours. Under a misplaced flag this can open a mine,
                // which drawBoard then detects.
                int idx = tr * gridCols + tc;
                int col = idx % gridCols;
                int flags = 0;
                int neighbor;
                if (col > 0) {
                    if ((neighbor = idx - gridCols - 1) >= 0 && gridValues[neighbor] > 19) {
                        flags++;
                    }
                    if ((neighbor = idx - 1) >= 0 && gridValues[neighbor] > 19) {
                        flags++;
                    }
                    if ((neighbor = idx + gridCols - 1) < totalCells && gridValues[neighbor] > 19) {
                        flags++;
                    }
                }
                if ((neighbor = idx - gridCols) >= 0 && gridValues[neighbor] > 19) {
                    flags++;
                }
                if ((neighbor = idx + gridCols) < totalCells && gridValues[neighbor] > 19) {
                    flags++;
                }
                if (col < gridCols - 1) {
                    if ((neighbor = idx - gridCols + 1) >= 0 && gridValues[neighbor] > 19) {
                        flags++;
                    }
                    if ((neighbor = idx + gridCols + 1) < totalCells && gridValues[neighbor] > 19) {
                        flags++;
                    }
                    if ((neighbor = idx + 1) < totalCells && gridValues[neighbor] > 19) {
                        flags++;
                    }
                }
                // An opened 0 with no flagged neighbours also matches, but its neighbours are
                // already open, so nothing changes. An opened mine never matches because at most 8
                // flags surround it.
                if (flags == gridValues[idx]) {
                    openEmptyCells(idx);
                }
            }
        } else if (gridValues[tr * gridCols + tc] > 9) {
            // Action 0 on a flagged cell takes 10 off. This leaves it hidden and unflagged and
            // returns the flag, without opening it.
            if (gridValues[tr * gridCols + tc] > 19) {
                flagsRemaining++;
            }
            gridValues[tr * gridCols + tc] = gridValues[tr * gridCols + tc] - 10;
            // From 10-19 the subtraction opens the cell. 19 becomes 9, a mine; 10 becomes 0, which
            // starts a cascade.
            if (gridValues[tr * gridCols + tc] == 9) {
                mineHit = 1;
            }
            if (gridValues[tr * gridCols + tc] == 0) {
                openEmptyCells(tr * gridCols + tc);
            }
        }
        return true;
    }

    // opens the hidden, unflagged neighbours of a cell, cascading through empty ones
    private void openEmptyCells(int idx) {
        // Each neighbour holding 10-19 is opened by subtracting 10, and any that becomes 0
        // recurses. Flagged and already opened cells are left alone. Recursion depth is bounded by
        // the number of cells, 225 on the 15x15 level. Opening a mine here does not touch mineHit.
        int col = idx % gridCols;
        int neighbor;
        // The left three neighbours need a column other than 0 and the right three a column other
        // than the last. The index checks cover the top and bottom rows.
        if (col > 0) {
            if ((neighbor = idx - gridCols - 1) >= 0 && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
            if ((neighbor = idx - 1) >= 0 && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
            if ((neighbor = idx + gridCols - 1) < totalCells && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
        }
        if ((neighbor = idx - gridCols) >= 0 && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
            gridValues[neighbor] = gridValues[neighbor] - 10;
            if (gridValues[neighbor] == 0) {
                openEmptyCells(neighbor);
            }
        }
        if ((neighbor = idx + gridCols) < totalCells && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
            gridValues[neighbor] = gridValues[neighbor] - 10;
            if (gridValues[neighbor] == 0) {
                openEmptyCells(neighbor);
            }
        }
        if (col < gridCols - 1) {
            if ((neighbor = idx - gridCols + 1) >= 0 && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
            if ((neighbor = idx + gridCols + 1) < totalCells && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
            if ((neighbor = idx + 1) < totalCells && gridValues[neighbor] > 9 && gridValues[neighbor] < 20) {
                gridValues[neighbor] = gridValues[neighbor] - 10;
                if (gridValues[neighbor] == 0) {
                    openEmptyCells(neighbor);
                }
            }
        }
    }

    private void drawBoard(Graphics g) {
        // Starts at the number of safe cells and drops by one for each opened 0-8 cell counted
        // below. Reaching 0 means every safe cell is open.
        int hiddenSafeCells = gridCols * gridRows - mineCount;
        int revealedCells = 0;
        int flaggedCells = 0;
        int leftLimit = endLeft[level];
        int gridX = 0 + baseLeft[level];
        int gridY = 0 + baseTop[level];
        // Cells are slanted: each column moves 12 right and 6 down, and each row 10 left and 10
        // down. So cell (col, row) sits at the origin plus (12*col - 10*row, 6*col + 10*row).
        int shiftX = gridX + cursorRow * -10;
        int cursorPixelX = shiftX + cursorCol * 12;
        // Level 0 with the cursor at (4, 4): shiftX = 101 - 40 = 61 and cursorPixelX = 109.
        // viewScrollX = -49 * 8 / 101 = -3 after truncation toward zero.
        int viewScrollX = (baseLeft[level] - leftLimit) * (cursorPixelX - baseLeft[level]) / baseLeft[level];
        int viewScrollY = 0;
        // Vertical scroll uses the cursor row only. Level 0, row 4: shiftY = 110, so viewScrollY =
        // -24 * 24 / 86 = -6.
        if (320 > displayWidth) {
            int topLimit = endTop[level];
            int shiftY = gridY + cursorRow * 6;
            viewScrollY = (baseTop[level] - topLimit) * (shiftY - baseTop[level]) / baseTop[level];
        }
        // Set before the check below, so the backdrop and decorations are repainted on every call.
        this.needsRedraw = true;
        // cursorVisible flips whenever the low two bits of Flash equal 1, that is once per four
        // Flash values.
        if ((GameCanvas.Flash & 3) == 1) {
            this.needsRedraw = true;
            this.cursorVisible = !this.cursorVisible;
        }
        if (this.needsRedraw) {
            GameCanvas.ScreenPush();
            GameCanvas.ScreenSet(0);
            int backdropW = Utils.ImGetWidth(this.backdropTile);
            int backdropH = Utils.ImGetHeight(this.backdropTile);
            // One extra tile per axis covers the remainder, and the negative offset centres the
            // tiling. A 240-pixel screen with 64-pixel tiles uses 4 tiles at offX = (240 - 256) >>
            // 1 = -8.
            int tilesX = GameCanvas.ScreenGetWidth() / backdropW + 1;
            int tilesY = GameCanvas.ScreenGetHeight() / backdropH + 1;
            int offX = GameCanvas.ScreenGetWidth() - tilesX * backdropW >> 1;
            int offY = GameCanvas.ScreenGetHeight() - tilesY * backdropH >> 1;
            for (int ty = 0; ty < tilesY; ty++) {
                for (int tx = 0; tx < tilesX; tx++) {
                    Utils.DrawImage(g, this.backdropTile, offX + tx * backdropW, offY + ty * backdropH);
                }
            }
            GameCanvas.ScreenPop();
            // The frame for decoration ai comes from animFrames[level][ai]. Any exception inside
            // the loop stops the remaining decorations for this paint and is ignored.
            int count = spritePositions.length / 4;
            int idx = 0;
            try {
                for (int ai = 0; ai < count; ai++) {
                    // positions are stored as signed 16-bit big-endian x, y pairs
                    int posX = viewScrollX + (short) ((spritePositions[idx++] & 0xFF) << 8) + (spritePositions[idx++] & 0xFF);
                    int posY = viewScrollY + (short) ((spritePositions[idx++] & 0xFF) << 8) + (spritePositions[idx++] & 0xFF);
                    this.animSprite.draw(g, this.animFrames[this.level][ai], posX, posY);
                }
            } catch (Exception _e) { }
        }
        // Grid origin after scrolling. The cursor uses the same origin shifted by (-1, -11).
        int baseLeftFinal = viewScrollX + baseLeft[level];
        int baseTopFinal = viewScrollY + baseTop[level];
        for (int row = 0; row < gridRows; row++) {
            int rowOffsetY = baseTopFinal + row * 10;
            for (int col = 0; col < gridCols; col++) {
                // animPhase cycles 0-3 with Flash, offset by the cell's diagonal. animType picks
                // one of three hidden-tile frames, and bounce alternates 0 and 1 like a
                // checkerboard.
                int animPhase = GameCanvas.Flash + col + row & 3;
                int animType = (col + row) % 3;
                int bounce = col + row & 1;
                int cellOffsetX = baseLeftFinal + row * -10;
                int cellValue = gridValues[row * gridCols + col];
                // A 9 here can come from openEmptyCells, which does not set mineHit, so drawBoard
                // raises it itself.
                if (mineHit == 0 && cellValue == 9) {
                    mineHit = 1;
                }
                // After a loss, hidden mines show as opened (19 becomes 9) and flags on safe cells
                // become 41, later drawn with mineSprite. Flags on mines (29) keep their marker.
                if (mineHit == 1) {
                    this.needsRedraw = true;
                    if (cellValue == 19) {
                        cellValue = 9;
                    }
                    if (cellValue > 19 && cellValue != 29) {
                        mineHit = 1;
                        cellValue = 41;
                    }
                }
                // Codes collapse to draw states: 10 hidden, 11 flagged, 12 wrong flag after a
                // loss.
                if (cellValue > 40) {
                    cellValue = 12;
                } else if (cellValue > 19) {
                    cellValue = 11;
                } else if (cellValue > 9) {
                    cellValue = 10;
                }
                // Opened numbers get tile frame 3 or 4. Opened 0 and 9 get no tile. Hidden,
                // flagged and wrong-flag cells get frames 0-2.
                if (cellValue != 10 && cellValue != 11 && cellValue != 12) {
                    if (cellValue > 0 && cellValue < 9) {
                        this.cellSprite.draw(g, bounce + 3, cellOffsetX + col * 12, rowOffsetY + col * 6);
                        revealedCells++;
                        hiddenSafeCells--;
                    }
                } else if (this.needsRedraw) {
                    this.cellSprite.draw(g, animType, cellOffsetX + col * 12, rowOffsetY + col * 6);
                }
                // An opened mine plays faceFrames[tickCounter], drawn 8 right and 18 down from the
                // cell's position.
                if (cellValue == 9) {
                    this.faceSprite.draw(g, faceFrames[tickCounter], cellOffsetX + col * 12 + 8, rowOffsetY + col * 6 + 18, 33, 0);
                }
                // The cursor disappears once mineHit is set and otherwise blinks with
                // cursorVisible.
                if (mineHit != 1 && row == cursorRow && col == cursorCol) {
                    int cursorSrcY = viewScrollY + (0 + baseTop[level] - 11) + cursorRow * 10;
                    int cursorSrcX = viewScrollX + (0 + baseLeft[level] - 1) + cursorRow * -10;
                    if (cursorVisible) {
                        Utils.DrawImage(g, this.cursorImage, cursorSrcX + cursorCol * 12, cursorSrcY + cursorCol * 6);
                    }
                }
                // The number frame is value - 1, so a 1 uses frame 0.
                if (cellValue > 0 && cellValue < 9) {
                    this.numberSprite.draw(g, cellValue - 1, cellOffsetX + col * 12 + 4, rowOffsetY + col * 6 - 3);
                } else if (cellValue == 11) {
                    this.markerSprite.draw(g, animPhase, cellOffsetX + col * 12 + 4, rowOffsetY + col * 6 - 7);
                    flaggedCells++;
                } else if (cellValue == 12) {
                    this.mineSprite.draw(g, animPhase, cellOffsetX + col * 12 + 4, rowOffsetY + col * 6 - 7);
                } else if (cellValue == 0) {
                    // Opened 0 cells are counted here because nothing is drawn for them.
                    revealedCells++;
                    hiddenSafeCells--;
                }
            }
        }
        // tickCounter advances once per paint through all 17 faceFrames. At index 16 the score is
        // set once: opened cells plus 5 per flag still shown, which after a loss means only flags
        // on mines. For example, 30 opened and 4 such flags give 50.
        if (mineHit == 1) {
            this.needsRedraw = true;
            if (tickCounter < faceFrames.length - 1) {
                tickCounter++;
            } else {
                // This branch repeats on every later paint, and the gameOver check keeps the score
                // and sound to the first time.
                if (!gameOver) {
                    score = revealedCells + flaggedCells * 5;
                    saveScore();
                    Audio.play(Audio.PERDU, 1);
                }
                GameCanvas.Status_Set(32, -8, 3);
                gameOver = true;
            }
        }
        if (hiddenSafeCells <= 0) {
            if (!gameOver) {
                // Level 0 with all 71 safe cells open and 10 flags: 213 + 100 + 150 = 463 before
                // the time bonus.
                score = revealedCells * 3 + flaggedCells * 10 + levelBonus[level];
                int timeBonus = 0;
                int paramIndex = level * 5;
                int maxBonus = levelParams[paramIndex + 4];
                // Level 2 scales the time left: 600 of 1200 seconds gives 300 * 600 / 1200 = 150.
                // Levels 0 and 1 scale time under 900: 450 seconds gives 200 * 450 / 900 = 100,
                // and 900 or more gives 0.
                if (level == 2) {
                    if (elapsedSeconds > 0) {
                        timeBonus = maxBonus * elapsedSeconds / 1200;
                    }
                } else if (elapsedSeconds < 900) {
                    timeBonus = maxBonus * (900 - elapsedSeconds) / 900;
                }
                score += timeBonus;
                saveScore();
                Audio.play(Audio.GAGNE, 1);
            }
            GameCanvas.Status_Set(32, -8, 3);
            gameOver = true;
        }
        // needsRedraw returns to false only while play continues.
        if (!gameOver && mineHit != 1) {
            this.needsRedraw = false;
        }
        GameCanvas.ScreenSet(0);
        // digitStrip holds 11 equal frames: digits 0-9, then the separator.
        int digitW = Utils.ImGetWidth(this.digitStrip) / 11;
        int digitH = Utils.ImGetHeight(this.digitStrip);
        int minesLeft = this.flagsRemaining;
        int hbx = GameCanvas.ScreenGetWidth() - Utils.ImGetWidth(this.mineCountLabel) - 2;
        Utils.DrawImage(g, this.mineCountLabel, hbx, 2);
        // Two digits at most. The tens digit is skipped when zero, so 7 shows one digit and 45
        // shows two.
        int digit1 = minesLeft % 10;
        int digit2 = minesLeft / 10;
        Utils.DrawRegion(g, this.digitStrip, hbx + 36, 14, digit1 * digitW, 0, digitW, digitH);
        if (digit2 != 0) {
            Utils.DrawRegion(g, this.digitStrip, hbx + 36 - digitW, 14, digit2 * digitW, 0, digitW, digitH);
        }
        int totalSeconds = this.elapsedSeconds;
        Utils.DrawImage(g, this.timerLabel, 2, 2);
        int seconds = 0;
        int minutes = 0;
        int hours = 0;
        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
        if (totalSeconds != 0) {
            hours = totalSeconds / 3600;
            int remainingSeconds = totalSeconds % 3600;
            minutes = remainingSeconds / 60;
            seconds = remainingSeconds % 60;
        }
        // digits are drawn right to left; frame 10 of the strip is the separator
        int s1 = seconds % 10;
        int s2 = seconds / 10;
        // Each digit steps further left of x = 81, with separators overlapping their neighbours by
        // 2 pixels. With 8-pixel digits the x positions are 81, 73, 67, 61, 53, 47, 41 and 33.
        Utils.DrawRegion(g, this.digitStrip, 81, 9, s1 * digitW, 0, digitW, digitH);
        int clockOffset = digitW + 0;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, s2 * digitW, 0, digitW, digitH);
        clockOffset += digitW - 2;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, digitW * 10, 0, digitW, digitH);
        clockOffset += digitW - 2;
        int m1 = minutes % 10;
        int m2 = minutes / 10;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, m1 * digitW, 0, digitW, digitH);
        clockOffset += digitW;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, m2 * digitW, 0, digitW, digitH);
        clockOffset += digitW - 2;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, digitW * 10, 0, digitW, digitH);
        clockOffset += digitW - 2;
        int h1 = hours % 10;
        int h2 = hours / 10;
        Utils.DrawRegion(g, this.digitStrip, 81 - clockOffset, 9, h1 * digitW, 0, digitW, digitH);
        Utils.DrawRegion(g, this.digitStrip, 81 - (clockOffset + digitW), 9, h2 * digitW, 0, digitW, digitH);
        // Both button images are drawn at the positions fixed during setup.
        Utils.DrawImage(g, this.faceImage, this.faceX, this.faceY, 3, 0);
        Utils.DrawImage(g, this.markerImage, this.markerX, this.markerY, 3, 0);
        // The clock runs only during live play. Level 2 counts down and a zero triggers a timeout
        // loss. The other levels count up and stop at 86400, which keeps the hours to two digits.
        if (!this.gameOver && mineHit != 1 && !animMode) {
            this.timerAccumulator++;
            if (this.timerAccumulator > 14) {
                if (level == 2) {
                    if (elapsedSeconds > 0) {
                        elapsedSeconds--;
                    } else {
                        mineHit = 1;
                        timerExpired = true;
                    }
                } else if (elapsedSeconds < 86400) {
                    elapsedSeconds++;
                }
                this.timerAccumulator = 0;
            }
        }
        GameCanvas.ScreenSet(1);
        // The message window is 80% by 70% of screen 0, with the height capped at 320 first. A
        // 240x400 screen gives 192x224 at (24, 48).
        if (animMode) {
            int vpW = GameCanvas.ScreenRect[0].width;
            int vpH = GameCanvas.ScreenRect[0].height;
            if (vpH > 320) {
                vpH = 320;
            }
            int vpW80 = vpW * 80 / 100;
            int vpH70 = vpH * 70 / 100;
            int floatX = vpW - vpW80 >> 1;
            int floatY = (vpH - vpH70) / 2;
            GameCanvas.Windows.Win_SetPosSize(floatX, floatY, vpW80, vpH70, 2);
            GameCanvas.font.DeleteStringRegion();
            GameCanvas.Windows.Win_SetPosSize(floatX, floatY, vpW80, vpH70, 2);
            // The message comes from label 74 and is laid out again on every paint while animMode
            // lasts. The return skips the result windows.
            char[] content = GameCanvas.ReadLabel(74).toCharArray();
            int contentH = GameCanvas.font.CreateStringRegion(content, vpW80 - GameCanvas.Windows.Win_Get_Border_Width(), false);
            GameCanvas.Windows.Win_SetRegion(vpW80, contentH);
            GameCanvas.Windows.Win_Activate(true);
            GameCanvas.ScreenPush();
            GameCanvas.ScreenSet(0);
            GameCanvas.Windows.Win_Draw(g, false, false);
            GameCanvas.ScreenPop();
            return;
        }
        // Same window geometry as the opening message, filled with the result text.
        if (this.gameLost || this.gameWon) {
            int vpW2 = GameCanvas.ScreenRect[0].width;
            int vpH2 = GameCanvas.ScreenRect[0].height;
            if (vpH2 > 320) {
                vpH2 = 320;
            }
            int vpW80b = vpW2 * 80 / 100;
            int vpH70b = vpH2 * 70 / 100;
            int floatX2 = vpW2 - vpW80b >> 1;
            int floatY2 = (vpH2 - vpH70b) / 2;
            GameCanvas.Windows.Win_SetPosSize(floatX2, floatY2, vpW80b, vpH70b, 2);
            GameCanvas.font.DeleteStringRegion();
            GameCanvas.Windows.Win_SetPosSize(floatX2, floatY2, vpW80b, vpH70b, 2);
            if (this.gameLost) {
                char[] res;
                // A timeout shows label 86 alone. A mine loss shows label 81, then label 78 with
                // the score, then label 84.
                if (timerExpired) {
                    res = GameCanvas.ReadLabel(86).toCharArray();
                } else {
                    res = GameCanvas.font.ConcatString(GameCanvas.ReadLabel(81).toCharArray(), GameCanvas.font.MakeReverseString("\n\n"));
                    res = GameCanvas.font.ConcatString(res, GameCanvas.ReadLabel(78).toCharArray());
                    res = GameCanvas.font.ConcatString(res, GameCanvas.font.MakeReverseString(new StringBuffer().append(score).append("\n\n").toString()));
                    res = GameCanvas.font.ConcatString(res, GameCanvas.ReadLabel(84).toCharArray());
                }
                int contentH2 = GameCanvas.font.CreateStringRegion(res, vpW80b - GameCanvas.Windows.Win_Get_Border_Width(), false);
                GameCanvas.Windows.Win_SetRegion(vpW80b, contentH2);
                GameCanvas.Windows.Win_Activate(true);
                GameCanvas.ScreenPush();
                GameCanvas.ScreenSet(0);
                GameCanvas.Windows.Win_Draw(g, false, false);
                GameCanvas.ScreenPop();
                return;
            }
            if (this.gameWon) {
                // A win shows label 80, then label 78 with the score, then label 85.
                char[] res2 = GameCanvas.font.ConcatString(GameCanvas.ReadLabel(80).toCharArray(), GameCanvas.font.MakeReverseString("\n\n"));
                res2 = GameCanvas.font.ConcatString(res2, GameCanvas.ReadLabel(78).toCharArray());
                res2 = GameCanvas.font.ConcatString(res2, GameCanvas.font.MakeReverseString(new StringBuffer().append(score).append("\n\n").toString()));
                res2 = GameCanvas.font.ConcatString(res2, GameCanvas.ReadLabel(85).toCharArray());
                int contentH3 = GameCanvas.font.CreateStringRegion(res2, vpW80b - GameCanvas.Windows.Win_Get_Border_Width(), false);
                GameCanvas.Windows.Win_SetRegion(vpW80b, contentH3);
                GameCanvas.Windows.Win_Activate(true);
                GameCanvas.ScreenPush();
                GameCanvas.ScreenSet(0);
                GameCanvas.Windows.Win_Draw(g, false, false);
                GameCanvas.ScreenPop();
            }
        }
    }
}
