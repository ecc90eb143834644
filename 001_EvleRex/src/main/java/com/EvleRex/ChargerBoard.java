/*
 * Runs a layered tile-matching board. In paint state 1 it loads images a few frames apart while
 * drawing a progress bar, then loads a level's tiles from a byte resource or a saved slot. In
 * state 2 paint draws the board, counts matching pairs among free tiles to detect the end of a
 * level, scores it, drives the clock and shows result dialogs. The pieces array is shared by every
 * step: loadLevel or loadState fill columns 0, 1, 2 and 5, computePositions fills the screen
 * offsets in 3 and 4, and computeSelectable fills the free flag in 6 and the grid, so they must
 * run in that order before drawing. handleInput moves the selection between free tiles by screen
 * position, and saveState writes exactly the fields loadState reads back, in the same order.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Isometric tile board screen.
 * Tiles are stacked in layers; only tiles that are neither covered
 * nor blocked on both sides can be selected.
 */
final class ChargerBoard {

    /**
     * Face images for tiles, indexed by the face value in pieces[i][5] and drawn on top of a
     * chargerSprite base.
     */
    private TileSheet pieceSprite;
    /**
     * Base images drawn under every face; frames 0 to 3 mark plain, selected, blink-off and target
     * or mode-0 free tiles.
     */
    private TileSheet chargerSprite;
    /**
     * Counts loading frames in state 1; image loads happen on fixed even steps and loading ends
     * once it reaches 48.
     */
    int animStep;
    /**
     * Screen and panel sizes used by layout and the loading bar; nothing in this class assigns
     * them.
     */
    int screenWidth;
    int screenHeight;
    int panelWidth;
    int panelHeight;
    private Image titleImage;
    private Image hudImage;
    private Image digitsImage;
    private Image statusImage;
    private Image captionImage;
    private Image frameImage;
    private Image progressImage;
    private int titleWidth;
    private int titleHeight;
    private int titleX;
    private int titleY;
    /**
     * Number of equal-face pairs among free tiles, recounted every frame in state 2; zero ends the
     * level.
     */
    private int matchCount;
    /**
     * Level within the current mode, 0 to 11 when used as an offset into the 12-entry blocks of
     * levelIds and the progress flags.
     */
    private int levelIndex;
    private Image homeImage;
    private int homeWidth;
    private int homeHeight;
    private int homeX;
    private int homeY;
    /**
     * Scratch result of moveSelection and chooseCloser; -1 means no candidate has been found yet.
     */
    int bestIndex;
    /**
     * Set once the level has been scored, so the scoring block in paint runs only on its first
     * frame.
     */
    private boolean levelDone;
    private boolean failed;
    private boolean timeUp;
    private boolean finished;
    boolean showingResults;
    /**
     * Frames since the last clock tick; the clock changes by one second every 15 frames.
     */
    private int frameCounter;
    /**
     * Clock value in seconds: counts up from 0 in modes 0 and 1 and down from 1200 in mode 2.
     */
    private int elapsedTime;
    private int levelBonus;
    private int timeBonus;
    private int pieceTotal;
    /**
     * Drives the HUD target icon blink; it climbs to 4 and then stays there.
     */
    int blinkFrame;
    /**
     * Board origin on screen, taken from levelBaseXs and levelBaseYs and added to each tile's
     * offsets when drawing.
     */
    private int baseX;
    private int baseY;
    /**
     * Extent of the tile screen offsets, padded in computePositions.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    /**
     * Half-unit grid size: one more than the largest x / 2 and y / 2 among the tiles.
     */
    private int gridCols;
    private int gridRows;
    /**
     * Number of live entries in pieces; drawing, matching and selectability all loop up to this
     * count.
     */
    int pieceCount;
    int[][] pieces; // [tile][x, y, z, screen x, screen y, face, selectable]
    private byte[][] grid; // [row][col], 1 where a selectable tile lies
    private int mapCols; // gridCols * 2
    private int mapRows; // gridRows * 2
    /**
     * Index into pieces of the tile under the keyboard cursor.
     */
    int selectedIndex;
    /**
     * Tile grid coordinates of the cursor, kept in step with selectedIndex by updateCursor.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Index of the tile shown as target; -1 means none, which hides the HUD icon and the target
     * blink.
     */
    int targetIndex;

    // --- Board offsets per level ---
    private final int[] levelBaseXs = {
        71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101,  71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101,  71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101
    };
    /**
     * Paired with the x table above; computePositions indexes both by levelIndex alone, without
     * adding difficulty * 12.
     */
    private final int[] levelBaseYs = {
        92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73,  92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73,  92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73
    };

    // --- Level resource ids, 12 per mode ---
    private final int[] levelIds = {
         4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15,
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
        28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39
    };

    /**
     * Mode 0, 1 or 2; mode 2 is the timed countdown. The mode chooses a 12-entry block of levelIds
     * and of the progress flags.
     */
    int difficulty;

    // --- State machine ---
    int state;
    /**
     * Score of the last finished level, computed in paint when no pairs remain.
     */
    private int score;

    // --- Constructor ---
    ChargerBoard() {
        int[] offsets = { 0, -3, -5, -6, -5, -3, 0 };
        // Starts with no navigation candidate.
        bestIndex = -1;
    }

    // --- State persistence ---
    public final void saveState() {
        // Writes 5 booleans, then 16 ints, then 4 bytes per tile. Screen offsets and free flags
        // are not stored because loadState recomputes them.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(levelDone);
            out.writeBoolean(failed);
            out.writeBoolean(timeUp);
            out.writeBoolean(finished);
            out.writeBoolean(showingResults);
            out.writeInt(levelIndex);
            out.writeInt(difficulty);
            out.writeInt(score);
            out.writeInt(frameCounter);
            out.writeInt(elapsedTime);
            out.writeInt(levelBonus);
            out.writeInt(timeBonus);
            out.writeInt(pieceTotal);
            out.writeInt(pieceCount);
            out.writeInt(selectedIndex);
            out.writeInt(cursorX);
            out.writeInt(cursorY);
            out.writeInt(targetIndex);
            out.writeInt(gridCols);
            out.writeInt(gridRows);
            out.writeInt(blinkFrame);
            // Stores only x, y, z and face per tile; writeByte keeps the low 8 bits of each value.
            for (int i = 0; i < pieceCount; i++) {
                out.writeByte(pieces[i][0]);
                out.writeByte(pieces[i][1]);
                out.writeByte(pieces[i][2]);
                out.writeByte(pieces[i][5]);
            }
            out.flush();
            // The stream is written under the currently selected save slot.
            Storage.save(stream, MainScreen.selectedSlot);
            stream.close();
            out.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them; changing one method without the
     * other corrupts every later field.
     */
    private void loadState() {
        byte[] data = Storage.load(MainScreen.selectedSlot);
        // With no saved data, the tiles already loaded by loadLevel are kept and only recomputed
        // below.
        if (data != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            try {
                levelDone = in.readBoolean();
                failed = in.readBoolean();
                timeUp = in.readBoolean();
                finished = in.readBoolean();
                showingResults = in.readBoolean();
                levelIndex = in.readInt();
                difficulty = in.readInt();
                score = in.readInt();
                frameCounter = in.readInt();
                elapsedTime = in.readInt();
                levelBonus = in.readInt();
                timeBonus = in.readInt();
                pieceTotal = in.readInt();
                pieceCount = in.readInt();
                selectedIndex = in.readInt();
                cursorX = in.readInt();
                cursorY = in.readInt();
                targetIndex = in.readInt();
                gridCols = in.readInt();
                gridRows = in.readInt();
                blinkFrame = in.readInt();
                // Rebuilds pieces at the saved count; columns 3, 4 and 6 are left zero until the
                // recomputation below.
                pieces = new int[pieceCount][7];
                // Sizes the grid as twice the saved grid size, matching the sizing in loadLevel.
                mapCols = gridCols << 1;
                mapRows = gridRows << 1;
                grid = new byte[mapRows][mapCols];
                for (int i = 0; i < pieceCount; i++) {
                    pieces[i][0] = in.readByte();
                    pieces[i][1] = in.readByte();
                    pieces[i][2] = in.readByte();
                    pieces[i][5] = in.readByte();
                }
                stream.close();
                in.close();
                // The menu reset happens only when the saved game was not in its message state.
                if (!showingResults) {
                    MainScreen.resetMenu();
                }
            } catch (Exception ignored) {
            }
        }
        // Runs whether the load succeeded, was absent or stopped midway, so offsets and free flags
        // always match the current pieces.
        computePositions();
        computeSelectable();
    }

    // =========================================================================
    // paint() - dispatches by state
    // =========================================================================
    public final void paint(Graphics graphics) {
        // State 1 loads resources and shows progress; state 2 is the running board. No other state
        // draws anything here.
        switch (state) {
            case 1: // Loading animation
                Backdrop.draw(graphics);
                // Work is spread over even steps so each frame loads at most one resource; step 0
                // loads the images the progress bar below needs.
                switch (animStep) {
                    case 0:
                        captionImage = GfxUtil.loadImage(49, 4);
                        frameImage = GfxUtil.loadImage(50, 4);
                        progressImage = GfxUtil.loadImage(51, 4);
                        break;
                    case 2:
                        titleImage = GfxUtil.loadImage(85, 12);
                        break;
                    case 4:
                        pieceSprite = new TileSheet(86, 12, 7, 4);
                        break;
                    case 6:
                        chargerSprite = new TileSheet(87, 12, 4, 1);
                        break;
                    case 8:
                        hudImage = GfxUtil.loadImage(88, 12);
                        break;
                    case 10:
                        statusImage = GfxUtil.loadImage(89, 12);
                        break;
                    case 18:
                        homeImage = GfxUtil.loadImage(91, 12);
                        break;
                    case 20:
                        digitsImage = GfxUtil.loadImage(46, 4);
                        break;
                    default:
                        break;
                }
                // Incremented before drawing, so the bar shows animStep / 48 of the full image,
                // e.g. a 96-pixel image at step 12 gives 24 pixels.
                ++animStep;
                int frameW = GfxUtil.imageWidth(frameImage);
                int frameH = GfxUtil.imageHeight(frameImage);
                int barW = GfxUtil.imageWidth(progressImage) * animStep / 48;
                int barH = GfxUtil.imageHeight(progressImage);
                int capW = GfxUtil.imageWidth(captionImage);
                int capH = GfxUtil.imageHeight(captionImage);
                // The frame is centred horizontally, with its top edge at the vertical middle of
                // the screen.
                int frameX = (screenWidth - frameW) / 2;
                int frameY = screenHeight / 2;
                GfxUtil.drawImage(graphics, frameImage, frameX, frameY);
                // Draws only the left barW pixels of the bar image, centred inside the frame.
                GfxUtil.drawRegion(graphics, progressImage,
                        frameX + (frameW - barW) / 2,
                        frameY + (frameH - barH) / 2,
                        0, 0, barW, barH);
                GfxUtil.drawImage(graphics, captionImage,
                        frameX + (frameW - capW) / 2,
                        frameY - capH);
                // After 48 frames every step above has run, so all images exist before the level
                // is set up.
                if (animStep >= 48) {
                    levelDone = false;
                    failed = false;
                    timeUp = false;
                    finished = false;
                    showingResults = false;
                    frameCounter = 0;
                    elapsedTime = 0;
                    // Mode 2 starts a 1200-second countdown. Setting showingResults opens the
                    // message dialog and holds the clock until that flag is cleared.
                    if (difficulty == 2) { // Timed
                        elapsedTime = 1200;
                        showingResults = true;
                        MainScreen.openMessage(32, -20, 3);
                    }
                    // The level comes from the menu cursor, so levelIndex must be set before
                    // loadLevel reads it.
                    levelIndex = MenuRenderer.cursor;
                    blinkFrame = 0;
                    // Needs the title and home images loaded at steps 2 and 18.
                    layout();
                    selectedIndex = 0;
                    cursorX = 0;
                    cursorY = 0;
                    targetIndex = -1;

                    // The level is loaded first so that a restored save overwrites it; loadState
                    // falls back to these tiles if the slot holds no data.
                    loadLevel();
                    // When the slot's unlocked flag is set, it is cleared and the fresh level is
                    // kept; otherwise the saved game is restored.
                    if (MainScreen.isSlotUnlocked()) {
                        MainScreen.setSlotUnlocked(false);
                    } else {
                        loadState();
                    }
                    state = 2;
                }
                break;

            case 2: // Main game screen
                // Records the slot being played each frame.
                MainScreen.subModeLast = MainScreen.selectedSlot;

                // Background + border
                MainScreen.pushView();
                MainScreen.setView(0);
                MainScreen.fillScreen(graphics, 1473791);
                MainScreen.popView();
                GfxUtil.drawImage(graphics, titleImage, titleX, titleY);

                // Draw all tiles in stored order
                for (int i = 0; i < pieceCount; i++) {
                    // The screen position is the board origin plus the isometric offsets from
                    // computePositions.
                    int tileX = baseX + pieces[i][3];
                    int tileY = baseY + pieces[i][4];
                    int frame = pieces[i][5];

                    // A tile that is covered or blocked always gets base frame 0 with its face,
                    // whatever its selection state.
                    if (pieces[i][6] != 1) {
                        // Non-selectable: plain base (frame 0)
                        chargerSprite.drawFrame(graphics, 0, tileX, tileY);
                        pieceSprite.drawFrame(graphics, frame, tileX, tileY);
                    } else {
                        // Selectable tile
                        if (i == selectedIndex) {
                            if (i == targetIndex) {
                                // Selected and target: blink (frame 3 / frame 2)
                                if ((MainScreen.tickCount & 3) > 1) {
                                    chargerSprite.drawFrame(graphics, 3, tileX, tileY);
                                } else {
                                    chargerSprite.drawFrame(graphics, 2, tileX, tileY);
                                }
                            } else {
                                // Selected only: blink (frame 1 / frame 2)
                                if ((MainScreen.tickCount & 3) > 1) {
                                    chargerSprite.drawFrame(graphics, 1, tileX, tileY);
                                } else {
                                    chargerSprite.drawFrame(graphics, 2, tileX, tileY);
                                }
                            }
                        } else if (i == targetIndex) {
                            // Target only
                            if ((MainScreen.tickCount & 3) > 1) {
                                chargerSprite.drawFrame(graphics, 3, tileX, tileY);
                            } else {
                                chargerSprite.drawFrame(graphics, 2, tileX, tileY);
                            }
                        } else {
                            // Default tile appearance
                            if (difficulty == 0) {
                                chargerSprite.drawFrame(graphics, 3, tileX, tileY);
                            } else {
                                chargerSprite.drawFrame(graphics, 0, tileX, tileY);
                            }
                        }
                        // Draw the tile face
                        if (i != selectedIndex || i == targetIndex) {
                            pieceSprite.drawFrame(graphics, frame, tileX, tileY);
                        } else {
                            pieceSprite.drawFrame(graphics, frame, tileX, tileY);
                        }
                    }
                }

                // Count matching pairs among selectable tiles
                int count = 0;
                // The outer loop stops one short because j always starts after i.
                for (int i = 0; i < pieceCount - 1; i++) {
                    int val = pieces[i][5];
                    if (pieces[i][6] != 0) {
                        for (int j = i + 1; j < pieceCount; j++) {
                            if (pieces[j][6] != 0 && i != j && pieces[j][5] == val) {
                                count++;
                            }
                        }
                    }
                }
                matchCount = count;

                // Check level completion / game over
                if (matchCount == 0) {
                    // paint runs every frame, so this guard keeps the score from being added or
                    // recorded more than once.
                    if (!levelDone) {
                        // The base score is the number of tiles removed.
                        score = pieceTotal - pieceCount;
                        // An empty board earns triple the base plus bonuses. E.g. mode 0 with 144
                        // tiles cleared in 300 s gives 432 + 150 + 200 * 600 / 900 = 715.
                        if (pieceCount == 0) {
                            score *= 3;
                            levelBonus = 0;
                            switch (difficulty) {
                                case 0:
                                case 1:
                                    levelBonus = 150;
                                    break;
                                case 2: // Timed
                                    levelBonus = 300;
                                    break;
                            }
                            timeBonus = 0;
                            if (difficulty == 2) { // Timed
                                // The time bonus is proportional to the seconds left, e.g. 600 of
                                // 1200 gives 150.
                                timeBonus = 300 * elapsedTime / 1200;
                            } else {
                                // In the count-up modes the bonus falls linearly to zero at 900
                                // seconds.
                                if (elapsedTime < 900) {
                                    timeBonus = 200 * (900 - elapsedTime) / 900;
                                }
                            }
                            score += levelBonus;
                            score += timeBonus;
                            // Marks this level as done in the slot's flags, using 12 entries per
                            // mode.
                            int progressIdx = difficulty * 12 + levelIndex;
                            MainScreen.placedFlags[MainScreen.selectedSlot][progressIdx] = 1;
                            levelIndex++;
                            // The next level is stored modulo 12, so after the twelfth level the
                            // slot points back to level 0.
                            MainScreen.slotState[MainScreen.selectedSlot][difficulty] = levelIndex % 12;
                        }
                        // The score is recorded for cleared and stuck boards alike; only the sound
                        // differs.
                        MainScreen.recordScore(MainScreen.selectedSlot, score, difficulty);
                        if (pieceCount == 0) {
                            SoundPlayer.play(1, 1);
                        } else {
                            SoundPlayer.play(2, 1);
                        }
                    }
                    // Re-issued every frame while no pairs remain.
                    MainScreen.openMessage(32, -20, 3);
                    levelDone = true;
                }

                // --- Overlay: home button + clock + target icon ---
                MainScreen.setView(0);
                GfxUtil.drawImage(graphics, homeImage, homeX, homeY);
                // The digit strip holds 11 equal cells: cells 0 to 9 are digits, and cell 10 is
                // drawn between the time groups.
                int digitW = GfxUtil.imageWidth(digitsImage) / 11;
                int digitH = GfxUtil.imageHeight(digitsImage);
                int totalSeconds = elapsedTime;
                GfxUtil.drawImage(graphics, hudImage, 2, 2);
                int minutes = 0;
                int hours = 0;
                int seconds = 0;
                // Splits the seconds into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5.
                if (totalSeconds != 0) {
                    hours = totalSeconds / 3600;
                    totalSeconds %= 3600;
                    minutes = totalSeconds / 60;
                    seconds = totalSeconds % 60;
                }
                int secUnit = 0;
                int secTen = 0;
                int minUnit = 0;
                int minTen = 0;
                int hrUnit = 0;
                int hrTen = 0;
                // Digits are laid out right to left from x = 74. xOff grows by one width per digit
                // and by width minus 2 around each separator, so separators overlap their
                // neighbours.
                int xOff = 0;
                secUnit = seconds % 10;
                secTen = seconds / 10;
                GfxUtil.drawRegion(graphics, digitsImage, 74, 7,
                        digitW * secUnit, 0, digitW, digitH);
                xOff += digitW;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * secTen, 0, digitW, digitH);
                xOff += digitW - 2;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * 10, 0, digitW, digitH);
                xOff += digitW - 2;
                minUnit = minutes % 10;
                minTen = minutes / 10;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * minUnit, 0, digitW, digitH);
                xOff += digitW;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * minTen, 0, digitW, digitH);
                xOff += digitW - 2;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * 10, 0, digitW, digitH);
                xOff += digitW - 2;
                hrUnit = hours % 10;
                hrTen = hours / 10;
                GfxUtil.drawRegion(graphics, digitsImage, 74 - xOff, 7,
                        digitW * hrUnit, 0, digitW, digitH);
                // The hour tens digit sits one more width to the left.
                GfxUtil.drawRegion(graphics, digitsImage, 74 - (xOff + digitW), 7,
                        digitW * hrTen, 0, digitW, digitH);
                // The status image is right-aligned in the panel with a 2-pixel margin.
                int iconX = panelWidth
                        - GfxUtil.imageWidth(statusImage) - 2;
                GfxUtil.drawImage(graphics, statusImage, iconX, 2);
                // The icon appears when blinkFrame is 0, 2 and 4 and is hidden at 1 and 3; once
                // blinkFrame reaches 4 it stays visible.
                if (targetIndex != -1) {
                    if ((blinkFrame & 1) == 0) {
                        iconX += 10;
                        chargerSprite.drawFrame(graphics, 0, iconX, 6);
                        // The face is read only while tiles remain, so targetIndex is not used on
                        // an empty board.
                        if (pieceCount != 0) {
                            int val = pieces[targetIndex][5];
                            pieceSprite.drawFrame(graphics, val, iconX, 6);
                        }
                    }
                    if (blinkFrame < 4) {
                        blinkFrame++;
                    }
                }

                // --- Timer logic ---
                MainScreen.setView(1);
                // The clock runs only during play; it stops when the level ends or a message
                // dialog is up.
                if (!levelDone && !showingResults) {
                    frameCounter++;
                    // The counter passes 14 on its 15th frame, giving one clock tick per 15
                    // frames.
                    if (frameCounter > 14) {
                        if (difficulty == 2) { // Timed - countdown
                            // At zero the counter is not reset, so this branch repeats each frame
                            // and keeps both flags set.
                            if (elapsedTime <= 0) {
                                finished = true;
                                timeUp = true;
                            } else {
                                elapsedTime--;
                                frameCounter = 0;
                            }
                        } else { // Open - count up (max 60h)
                            // Counting up stops at 60 * 60 * 60 = 216000 seconds, which fits the
                            // two-digit hour display.
                            if (elapsedTime < 60 * 60 * 60) {
                                elapsedTime++;
                            }
                            frameCounter = 0;
                        }
                    }
                }

                // --- Result / game over dialogs ---
                if (showingResults) {
                    int scrW = MainScreen.viewports[0].width;
                    int scrH = MainScreen.viewports[0].height;
                    if (scrH > 320) scrH = 320;
                    int dlgW = scrW * 80 / 100;
                    int dlgH = scrH * 70 / 100;
                    // Subtraction binds tighter than >>, so this halves (scrW - dlgW).
                    int dlgX = scrW - dlgW >> 1;
                    int dlgY = (scrH - dlgH) / 2;
                    MainScreen.dialogBox.setBounds(dlgX, dlgY, dlgW, dlgH, 2);
                    BitmapFont.resetScroll();
                    MainScreen.dialogBox.setBounds(dlgX, dlgY, dlgW, dlgH, 2);
                    int strId = 73;
                    char[] text = MainScreen.getString(strId).toCharArray();
                    int maxW = dlgW - MainScreen.dialogBox.margin();
                    // The wrapped line count sets the dialog's scroll range.
                    int lineCount = MainScreen.textRenderer.countLines(text, maxW, false);
                    MainScreen.dialogBox.setScroll(dlgW, lineCount);
                    MainScreen.dialogBox.isVisible = true;
                    MainScreen.pushView();
                    MainScreen.setView(0);
                    MainScreen.dialogBox.drawFrame(graphics, false, false);
                    MainScreen.popView();
                } else if (timeUp || failed) {
                    // Result summary dialog
                    int scrW = MainScreen.viewports[0].width;
                    int scrH = MainScreen.viewports[0].height;
                    if (scrH > 320) scrH = 320;
                    int dlgW = scrW * 80 / 100;
                    int dlgH = scrH * 70 / 100;
                    int dlgX = scrW - dlgW >> 1;
                    int dlgY = (scrH - dlgH) / 2;
                    MainScreen.dialogBox.setBounds(dlgX, dlgY, dlgW, dlgH, 2);
                    BitmapFont.resetScroll();
                    MainScreen.dialogBox.setBounds(dlgX, dlgY, dlgW, dlgH, 2);
                    char[] text;
                    // Running out of time in mode 2 sets finished, which shows a single message.
                    // Otherwise the text lists the score.
                    if (timeUp) {
                        if (finished) {
                            int strId = 86;
                            text = MainScreen.getString(strId).toCharArray();
                        } else {
                            int strId = 93;
                            text = BitmapFont.concat(MainScreen.getString(strId).toCharArray(),
                                    MainScreen.textRenderer.toChars("\n\n"));
                            strId = 78;
                            text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                            text = BitmapFont.concat(text,
                                    MainScreen.textRenderer.toChars(new StringBuffer().append(score).append("\n\n").toString()));
                            strId = 94;
                            text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        }
                        int maxW = dlgW - MainScreen.dialogBox.margin();
                        int lineCount = MainScreen.textRenderer.countLines(text, maxW, false);
                        MainScreen.dialogBox.setScroll(dlgW, lineCount);
                        MainScreen.dialogBox.isVisible = true;
                        MainScreen.pushView();
                        MainScreen.setView(0);
                        MainScreen.dialogBox.drawFrame(graphics, false, false);
                        MainScreen.popView();
                    } else if (failed) {
                        int strId = 80;
                        text = BitmapFont.concat(MainScreen.getString(strId).toCharArray(),
                                MainScreen.textRenderer.toChars("\n\n"));
                        strId = 78;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text,
                                MainScreen.textRenderer.toChars(new StringBuffer().append(score).append("\n\n").toString()));
                        strId = 89;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text, MainScreen.textRenderer.toChars("\n\n"));
                        strId = 83;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text, MainScreen.textRenderer.toChars("\n"));
                        strId = 90;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text,
                                MainScreen.textRenderer.toChars(new StringBuffer().append("\n")
                                        .append(pieceTotal).append("\n").toString()));
                        strId = 91;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text,
                                MainScreen.textRenderer.toChars(new StringBuffer().append("\n")
                                        .append(levelBonus).append("\n").toString()));
                        strId = 92;
                        text = BitmapFont.concat(text, MainScreen.getString(strId).toCharArray());
                        text = BitmapFont.concat(text,
                                MainScreen.textRenderer.toChars(new StringBuffer().append("\n")
                                        .append(timeBonus).append("\n").toString()));
                        int maxW = dlgW - MainScreen.dialogBox.margin();
                        int lineCount = MainScreen.textRenderer.countLines(text, maxW, false);
                        MainScreen.dialogBox.setScroll(dlgW, lineCount);
                        MainScreen.dialogBox.isVisible = true;
                        MainScreen.pushView();
                        MainScreen.setView(0);
                        MainScreen.dialogBox.drawFrame(graphics, false, false);
                        MainScreen.popView();
                    }
                }
                break;
        }
    }

    // =========================================================================
    // Screen layout
    // =========================================================================

    // Positions the title and home images
    void layout() {
        titleWidth = GfxUtil.imageWidth(titleImage);
        titleHeight = GfxUtil.imageHeight(titleImage);
        titleX = (screenWidth - titleWidth) / 2;
        titleY = (screenHeight - titleHeight * 120 / 100) / 2;
        int sw = panelWidth;
        int sh = panelHeight;
        homeWidth = GfxUtil.imageWidth(homeImage);
        homeHeight = GfxUtil.imageHeight(homeImage);
        // The home image sits in the panel's bottom-right corner with a 2-pixel margin.
        homeX = sw - homeWidth - 2;
        homeY = sh - homeHeight - 2;
    }

    /**
     * Each tile takes 4 unsigned bytes: x, y, z and face. Any trailing bytes that do not form a
     * full tile are ignored.
     */
    private void loadLevel() {
        try {
            // The resource id comes from the mode's block of 12 entries, offset by the level.
            int levelIdx = levelIndex + difficulty * 12;
            int resId = levelIds[levelIdx];
            byte[] data = ResourceLoader.loadBytesAt(resId, 1);
            // These locals hide the fields of the same names and only size the grid.
            int maxX = -1;
            int maxY = -1;
            int pos = 0;
            pieceCount = 0;
            pieceTotal = 0;
            int count = data.length / 4;
            pieces = new int[count][7];
            for (int i = 0; i < count; i++) {
                int x = data[pos++] & 0xFF;
                int y = data[pos++] & 0xFF;
                int z = data[pos++] & 0xFF;
                int type = data[pos++] & 0xFF;
                pieces[i][0] = x;
                pieces[i][1] = y;
                pieces[i][2] = z;
                pieces[i][5] = type;
                pieceCount++;
                if (x / 2 > maxX) {
                    maxX = x / 2;
                }
                if (y / 2 > maxY) {
                    maxY = y / 2;
                }
            }
            // Compute grid dimensions
            gridCols = maxX + 1;
            gridRows = maxY + 1;
            mapCols = gridCols << 1;
            mapRows = gridRows << 1;
            grid = new byte[mapRows][mapCols];

            // Compute coordinates
            computePositions();
            // Set selectability
            computeSelectable();

            // Put the cursor on the first free cell and select the tile there
            outerLoop:
            for (int gy = 0; gy < mapRows; gy++) {
                for (int gx = 0; gx < mapCols; gx++) {
                    if (grid[gy][gx] == 1) {
                        cursorX = gx;
                        cursorY = gy;
                        int cx = cursorX;
                        int cy = cursorY;
                        for (int sel = 0; sel < pieceCount; sel++) {
                            if (pieces[sel][6] == 1 && pieces[sel][0] == cx && pieces[sel][1] == cy) {
                                selectedIndex = sel;
                                cursorX = cx;
                                cursorY = cy;
                                break;
                            }
                        }
                        break outerLoop;
                    }
                }
            }
            // The starting count is kept so that pieceTotal - pieceCount gives the tiles removed.
            pieceTotal = pieceCount;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ChargerBoard: ").append(e.toString()).toString());
        }
    }

    // =========================================================================
    // Selectability
    // =========================================================================

    // Marks a tile selectable when nothing lies on it and it is not blocked on both sides
    void computeSelectable() {
        try {
            // Clear grid
            for (int y = 0; y < mapRows; y++) {
                for (int x = 0; x < mapCols; x++) {
                    grid[y][x] = 0;
                }
            }
            // For each tile, check the tiles on its layer and the layer above
            for (int i = 0; i < pieceCount; i++) {
                // Cleared first so that a tile that is no longer free loses its flag.
                pieces[i][6] = 0;
                int x = pieces[i][0];
                int y = pieces[i][1];
                boolean freeLeft = false;
                boolean freeRight = false;
                int px = pieces[i][0];
                int py = pieces[i][1];
                int pz = pieces[i][2];
                int px0 = px + 2;
                int pxn2 = px - 2;
                int px1 = px + 1;
                int pxn1 = px - 1;
                int py1 = py + 1;
                int pyn1 = py - 1;
                int pz1 = pz + 1;
                boolean selectable = true;
                for (int j = 0; j < pieceCount; j++) {
                    if (j == i) {
                        continue;
                    }
                    int jx = pieces[j][0];
                    int jy = pieces[j][1];
                    int jz = pieces[j][2];
                    // Only tiles on the same layer or one above can block this one
                    if (pz != jz && pz1 != jz) {
                        continue;
                    }
                    // Neighbours two columns to the left / right
                    if (pxn2 == jx && py == jy) {
                        freeLeft = true;
                    }
                    if (pxn2 == jx && py1 == jy) {
                        freeLeft = true;
                    }
                    if (pxn2 == jx && pyn1 == jy) {
                        freeLeft = true;
                    }
                    if (px0 == jx && py == jy) {
                        freeRight = true;
                    }
                    if (px0 == jx && py1 == jy) {
                        freeRight = true;
                    }
                    if (px0 == jx && pyn1 == jy) {
                        freeRight = true;
                    }
                    // Neighbours on both sides block the tile; e.g. in the row x = 2, 4, 6 on one
                    // layer only the middle tile is blocked.
                    if (freeLeft && freeRight) {
                        selectable = false;
                        break;
                    }
                    // Any considered tile within one unit in both x and y blocks this one,
                    // including an overlapping tile on the same layer.
                    if (px == jx && py == jy) {
                        selectable = false;
                        break;
                    }
                    if (px == jx && py1 == jy) {
                        selectable = false;
                        break;
                    }
                    if (px == jx && pyn1 == jy) {
                        selectable = false;
                        break;
                    }
                    if (pxn1 == jx && py == jy) {
                        selectable = false;
                        break;
                    }
                    if (pxn1 == jx && py1 == jy) {
                        selectable = false;
                        break;
                    }
                    if (pxn1 == jx && pyn1 == jy) {
                        selectable = false;
                        break;
                    }
                    if (px1 == jx && py == jy) {
                        selectable = false;
                        break;
                    }
                    if (px1 == jx && py1 == jy) {
                        selectable = false;
                        break;
                    }
                    if (px1 == jx && pyn1 == jy) {
                        selectable = false;
                        break;
                    }
                }
                if (selectable) {
                    pieces[i][6] = 1;
                    // The grid is indexed by raw tile coordinates, which is why it is twice the
                    // half-coordinate size.
                    grid[y][x] = 1;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("SetAllSelectable ERREURE: ").append(e.toString()).toString());
        }
    }

    // =========================================================================
    // Isometric screen offsets for every tile
    // =========================================================================
    private void computePositions() {
        try {
            minX = 0;
            minY = 0;
            maxX = -1;
            maxY = -1;
            // Bounds start at 0 for the minimum and -1 for the maximum, and each offset updates at
            // most one side of each range.
            for (int i = 0; i < pieceCount; i++) {
                int px = pieces[i][0];
                int py = pieces[i][1];
                int pz = pieces[i][2];
                int isoX = px * 14 / 2 - py * 12 / 2 + 0;
                int isoY = py * 12 / 2 + px * 6 / 2 - (pz << 2);
                pieces[i][3] = isoX;
                pieces[i][4] = isoY;
                if (isoX > maxX) {
                    maxX = isoX;
                } else if (isoX < minX) {
                    minX = isoX;
                }
                if (isoY > maxY) {
                    maxY = isoY;
                } else if (isoY < minY) {
                    minY = isoY;
                }
            }
            // The extent is padded by tile-sized margins after the scan.
            maxX += 22;
            minX -= 22;
            maxX += 22;
            maxY += 21;
            // The board origin comes from fixed tables chosen by level, not from the extent
            // computed above.
            baseX = levelBaseXs[levelIndex];
            baseY = levelBaseYs[levelIndex];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ComputeAllLocXY ERREURE: ").append(e.toString()).toString());
        }
    }

    // =========================================================================
    // Keyboard cursor navigation
    // =========================================================================
    void handleInput() {
        if (timeUp || failed) {
            if (MainScreen.msgState == 2) {
                state = 3;
            }
            return;
        }
        if (!levelDone) {
            int dx = 0;
            int dy = 0;
            try {
                // Key codes -1 and -6 move vertically and -2 and -5 horizontally. The same codes
                // are then passed on as directions.
                switch (MainScreen.keyCode) {
                    case -1: dy = -1; break;
                    case -2: dx = -1; break;
                    case -5: dx = 1; break;
                    case -6: dy = 1; break;
                }
                // A horizontal move returns at once, so vertical movement is checked only when
                // there is none.
                if (dx != 0) {
                    moveSelection(selectedIndex, dx < 0 ? -2 : -5);
                    return;
                }
                if (dy != 0) {
                    moveSelection(selectedIndex, dy < 0 ? -1 : -6);
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("DepSelector()...ERREURE...").append(e.toString()).toString());
                return;
            }
        } else if (MainScreen.msgState == 2) {
            if (pieceCount == 0) {
                failed = true;
            } else {
                timeUp = true;
            }
            BitmapFont.scrollLine = 0;
            BitmapFont.scrollPos = 0;
            MainScreen.openMessage(32, -20, 3);
        }
    }

    // Update cursor position from the selected tile's coords
    void updateCursor() {
        // The cursor takes the selected tile's grid coordinates; an out-of-range index leaves it
        // unchanged.
        try {
            cursorX = pieces[selectedIndex][0];
            cursorY = pieces[selectedIndex][1];
        } catch (Exception ignored) {
        }
    }

    // =========================================================================
    // Direction-based navigation: find nearest selectable tile in direction
    // =========================================================================
    private void moveSelection(int startIndex, int direction) {
        int count = pieceCount;
        int origX = pieces[startIndex][3];
        int origY = pieces[startIndex][4];
        bestIndex = -1;
        switch (direction) {
            case -1: // up
                for (int i = 0; i < count; i++) {
                    if (i == startIndex || pieces[i][6] != 1) continue;
                    if (origY > pieces[i][4]) chooseCloser(startIndex, i);
                }
                break;
            case -2: // left
                for (int i = 0; i < count; i++) {
                    if (i == startIndex || pieces[i][6] != 1) continue;
                    if (origX > pieces[i][3]) chooseCloser(startIndex, i);
                }
                break;
            case -5: // right
                for (int i = 0; i < count; i++) {
                    if (i == startIndex || pieces[i][6] != 1) continue;
                    if (origX < pieces[i][3]) chooseCloser(startIndex, i);
                }
                break;
            case -6: // down
                for (int i = 0; i < count; i++) {
                    if (i == startIndex || pieces[i][6] != 1) continue;
                    if (origY < pieces[i][4]) chooseCloser(startIndex, i);
                }
                break;
        }
        if (bestIndex != -1) {
            selectedIndex = bestIndex;
            updateCursor();
        }
    }

    /**
     * The first candidate is always taken. A later one replaces it only if strictly closer by
     * GfxUtil.distance, so ties keep the earlier index.
     */
    private void chooseCloser(int startIndex, int candidateIndex) {
        int distX;
        int newDist;
        if (bestIndex == -1) {
            bestIndex = candidateIndex;
        } else {
            distX = pieces[startIndex][3] - pieces[bestIndex][3];
            int distY = pieces[startIndex][4] - pieces[bestIndex][4];
            newDist = pieces[startIndex][3] - pieces[candidateIndex][3];
            int newDistY = pieces[startIndex][4] - pieces[candidateIndex][4];
            if (GfxUtil.distance(distX, distY) > GfxUtil.distance(newDist, newDistY)) {
                bestIndex = candidateIndex;
            }
        }
    }
}
