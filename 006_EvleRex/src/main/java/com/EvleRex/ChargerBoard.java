/*
 * Runs one tile-matching board screen, driven by repeated paint calls and by handleInput. While
 * screenState is 1, paint loads one asset on each of the even steps up to 22 and draws a progress
 * bar; at step 48 it resets the run, lays out the HUD and loads the level, possibly overwriting it
 * from the saved slot, then switches to state 2. In state 2, paint draws the tiles, the pointer
 * hint, the clock and the dialogs, and scores the run once no two selectable pieces share a tile.
 * handleInput and the pointer code both move `selected` over the pieces marked selectable by
 * computeSelectable, using the screen offsets from computePositions. saveState and loadState must
 * read and write the same field order.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// board screen: loading, drawing, keyboard selection and saved state
final class ChargerBoard {

	/**
	 * Board origin x, read by computePositions at index levelIndex; the three rows repeat, so each
	 * difficulty's level n uses the same origin.
	 */
	private final int[] offsetXTable = {
		71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101,
		71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101,
		71, 88, 90, 89, 100, 84, 101, 95, 102, 101, 101, 101
	};

	/**
	 * Board origin y, indexed the same way as offsetXTable.
	 */
	private final int[] offsetYTable = {
		92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73,
		92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73,
		92, 80, 77, 86, 76, 84, 72, 79, 76, 69, 92, 73
	};

	/**
	 * Vertical offsets added to the y of the hovered, selected piece. bounceFrame steps through
	 * them, so the piece rises up to 6 px and settles back over seven paints.
	 */
	private final int[] bounceTable = {
		0, -3, -5, -6, -5, -3, 0
	};

	/**
	 * Tile sheet; the frame drawn for a piece is its tile value, pieces[i][5].
	 */
	private SpriteSheet pieceSprite;
	/**
	 * Underlay frames: 0 is plain, 1 and 2 alternate for the selected piece, and 3 and 2 alternate
	 * for the marked piece. In difficulty 0, frame 3 is also drawn under every other selectable
	 * piece.
	 */
	private SpriteSheet cursorSprite;
	/**
	 * Index into bounceTable, 0..6. It is reset to 0 on any paint where no piece is hovered.
	 */
	private int bounceFrame;

	// resource ids for the 36 level layouts
	private final int[] levelResIds = {
		4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
		20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
		36, 37, 38, 39
	};

	/**
	 * Paint count inside the loading state. Only the listed even steps load something; every other
	 * step just grows the bar until step 48 runs the setup.
	 */
	int loadStep;

	/**
	 * Used to center the loading frame, the title and the starting hint position.
	 */
	int screenWidth;
	int screenHeight;

	// cached geometry for the UI strip around the board
	int panelRight;
	/**
	 * Y of the button row. Presses with pointerY at or below boardBottom - 22 neither drag the
	 * hint nor pick pieces.
	 */
	int boardBottom;

	// sprite atlases
	private Image titleImage;
	private Image timerFrame;
	/**
	 * Strip of 11 equal glyphs. Indices 0-9 are drawn for the clock digits, and index 10 is drawn
	 * between the hour, minute and second pairs.
	 */
	private Image digitImage;
	private Image counterImage;
	private Image labelImage;
	private Image frameImage;
	private Image barImage;
	/**
	 * Tiled over viewport 0, with the grid centered so any overhang splits evenly between the
	 * edges.
	 */
	private Image backgroundTile;
	/**
	 * Drawn at viewX, viewY while a drag is active and matching pairs remain; its height limits
	 * how low viewY may go.
	 */
	private Image hintImage;

	// title banner position (computed from the title image size)
	private int titleWidth;
	/**
	 * Title size and position, set in layoutBounds from titleImage.
	 */
	private int titleHeight;
	private int titleX;
	private int titleY;

	// number of selectable pairs showing the same tile
	private int conflictCount;

	// level within the current difficulty
	private int levelIndex;

	// buttons at the bottom right
	private Image arrowImage;

	/**
	 * Lower-right button. Its size also spaces the arrow button to its left.
	 */
	private Image okImage;
	private int okWidth;
	private int okHeight;

	// button positions
	int okX;
	/**
	 * Together with okX, passed straight to drawImageAlpha each paint.
	 */
	int okY;

	// cached arrow metrics
	private int arrowHeight;
	int arrowX;
	/**
	 * Arrow button position, derived from okX and the arrow height in layoutBounds.
	 */
	int arrowY;

	// nearest candidate while moving the selection, -1 when none
	int selectedIndex = -1;

	// state flags
	private boolean stateSaved;
	/**
	 * Set by handleInput when the closing message is acknowledged with no pieces left. It picks
	 * the dialog listing pieces, bonus and penalty.
	 */
	private boolean lost;
	/**
	 * Set when the message is acknowledged with pieces left, or by the difficulty-2 countdown
	 * reaching zero.
	 */
	private boolean finished;
	/**
	 * Set together with finished when the countdown ends; it selects the single-string dialog
	 * instead of the score text.
	 */
	private boolean timedOut;
	/**
	 * Set at load for difficulty 2. While true, the clock does not move and paint ends with the
	 * string-73 dialog.
	 */
	boolean hasTimer;

	/**
	 * Values 0..2 are handled: 2 counts down from 1200 with a larger bonus, while 0 and 1 count
	 * up.
	 */
	int difficulty;
	/**
	 * 1 is loading and 2 is playing; handleInput sets 3 after the result dialog is acknowledged.
	 * paint draws nothing for other values.
	 */
	int screenState;

	// score and timer
	private int pendingPoints;
	/**
	 * Counts paints; once it exceeds 14, timeLeft changes by one and it resets, so the clock ticks
	 * every 15 paints.
	 */
	private int frameTimer;
	/**
	 * Clock value split into h:mm:ss for display. It counts up to a cap of 216000, or counts down
	 * from 1200 in difficulty 2.
	 */
	private int timeLeft;
	/**
	 * Either 150 or 300; it is added to the score only when the board is emptied.
	 */
	private int bonusTime;
	/**
	 * Added, not subtracted, to the cleared-board score. It is larger the more clock has run: 300
	 * scaled by elapsed/1200 in difficulty 2, or 200 scaled by how far timeLeft is below 900
	 * otherwise.
	 */
	private int penaltyTime;
	/**
	 * Piece count right after loadLevel; pieceTotal - pieceCount is the base score.
	 */
	private int pieceTotal;

	// selection blink
	int blinkCounter;

	// cached board bounds in screen space
	private int originX;
	/**
	 * Level origin added to every piece's draw offset.
	 */
	private int originY;
	/**
	 * Bounds of the draw offsets, padded in computePositions by the size of a tile.
	 */
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;

	// occupancy grid size
	private int gridRows;
	/**
	 * Half of the largest grid coordinate plus one; saved and restored so the occupancy map can be
	 * rebuilt.
	 */
	private int gridCols;

	// total pieces on the board
	int pieceCount;

	// each row: x, y, z, drawX, drawY, tileIndex, state (1=selectable)
	int[][] pieces;

	// occupancy map
	private byte[][] occupancy;
	/**
	 * Twice gridCols/gridRows, because piece x and y index the occupancy map directly and step in
	 * half cells.
	 */
	private int occWidth;
	private int occHeight;

	// selection + focus
	int selected;
	/**
	 * Grid x/y of the selected piece, kept in sync by updateCursor.
	 */
	private int cursorCol;
	private int cursorRow;

	// marked piece, -1 when none
	int lastSelected;

	// pointer hint position
	private int viewX;
	/**
	 * Pointer hint position, clamped to the screen while dragging.
	 */
	private int viewY;

	// hint position when the drag started
	private int targetViewX;
	/**
	 * Anchor for dragging: while pressed, the hint sits at this anchor plus the drag delta; once
	 * released, the anchor follows the hint.
	 */
	private int targetViewY;

	// height of the pointer hint image
	private int frameHeight;

	// save current run state
	public final void saveState() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(stateSaved);
			dos.writeBoolean(lost);
			dos.writeBoolean(finished);
			dos.writeBoolean(timedOut);
			dos.writeBoolean(hasTimer);
			dos.writeInt(levelIndex);
			dos.writeInt(difficulty);
			dos.writeInt(pendingPoints);
			dos.writeInt(frameTimer);
			dos.writeInt(timeLeft);
			dos.writeInt(bonusTime);
			dos.writeInt(penaltyTime);
			dos.writeInt(pieceTotal);
			dos.writeInt(pieceCount);
			dos.writeInt(selected);
			dos.writeInt(cursorCol);
			dos.writeInt(cursorRow);
			dos.writeInt(lastSelected);
			dos.writeInt(gridCols);
			dos.writeInt(gridRows);
			dos.writeInt(blinkCounter);
			for (int i = 0; i < pieceCount; i++) {
				dos.writeByte(pieces[i][0]);
				dos.writeByte(pieces[i][1]);
				dos.writeByte(pieces[i][2]);
				dos.writeByte(pieces[i][5]);
			}
			// Pushes every written byte into bos before the buffer is handed to the store.
			dos.flush();
			SettingsStore.saveSlot(bos, GameCanvas2.selectedMode);
			bos.close();
			dos.close();
		} catch (Exception e) {
		}
	}

	// restore the saved run state
	private void loadState() {
		byte[] data = SettingsStore.readSlot(GameCanvas2.selectedMode);
		ByteArrayInputStream bis;
		DataInputStream dis;
		if (data != null) {
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			try {
				stateSaved = dis.readBoolean();
				lost = dis.readBoolean();
				finished = dis.readBoolean();
				timedOut = dis.readBoolean();
				hasTimer = dis.readBoolean();
				levelIndex = dis.readInt();
				difficulty = dis.readInt();
				pendingPoints = dis.readInt();
				frameTimer = dis.readInt();
				timeLeft = dis.readInt();
				bonusTime = dis.readInt();
				penaltyTime = dis.readInt();
				pieceTotal = dis.readInt();
				pieceCount = dis.readInt();
				selected = dis.readInt();
				cursorCol = dis.readInt();
				cursorRow = dis.readInt();
				lastSelected = dis.readInt();
				gridCols = dis.readInt();
				gridRows = dis.readInt();
				blinkCounter = dis.readInt();
				// Columns 3, 4 and 6 stay zero here; computePositions and computeSelectable fill
				// them at the end.
				pieces = new int[pieceCount][7];
				// Occupancy is sized from the saved grid, at two cells per grid unit, matching
				// loadLevel.
				occWidth = gridCols << 1;
				occHeight = gridRows << 1;
				occupancy = new byte[occHeight][occWidth];
				for (int i = 0; i < pieceCount; i++) {
					pieces[i][0] = dis.readByte();
					pieces[i][1] = dis.readByte();
					pieces[i][2] = dis.readByte();
					pieces[i][5] = dis.readByte();
				}
				bis.close();
				dis.close();
				// A restored run without the timer flag clears the message the loader showed for
				// difficulty 2.
				if (!hasTimer) {
					GameCanvas2.resetMessage();
				}
			} catch (Exception e) {
			}
		}

		// Runs whether or not a slot was read, so draw offsets and selectable flags always match
		// the current pieces.
		computePositions();
		computeSelectable();
	}

	/**
	 * Draws one frame of the current screenState and also advances loading, scoring and the clock,
	 * so it must be called every frame for the game to progress.
	 */
	public final void paint(Graphics g) {
		boolean pressed = false;
		int i;

		switch (screenState) {
		case 1: {
			final int barW;
			final int barH;
			final int frameW;
			final int frameH;
			final int labelW;
			final int labelH;
			MenuScreen.drawTiledBackground(g);
			// Each even step up to 22 loads one asset, spreading the loading over many paints; the
			// case order in the source does not matter.
			switch (loadStep) {
			case 2: {
				titleImage = DrawUtil.loadImage(92, 12);
				break;
			}
			case 0: {
				labelImage = DrawUtil.loadImage(63, 4);
				frameImage = DrawUtil.loadImage(64, 4);
				barImage = DrawUtil.loadImage(65, 4);
				break;
			}
			case 10: {
				counterImage = DrawUtil.loadImage(96, 12);
				break;
			}
			case 8: {
				timerFrame = DrawUtil.loadImage(95, 12);
				break;
			}
			case 6: {
				cursorSprite = new SpriteSheet(94, 12, 4, 1);
				break;
			}
			case 4: {
				pieceSprite = new SpriteSheet(93, 12, 7, 4);
				break;
			}
			case 14: {
				okImage = DrawUtil.loadImage(98, 12);
				break;
			}
			case 12: {
				arrowImage = DrawUtil.loadImage(97, 12);
				break;
			}
			case 16: {
				hintImage = DrawUtil.loadImage(99, 12);
				break;
			}
			case 22: {
				backgroundTile = DrawUtil.loadImage(57, 4);
				break;
			}
			case 20: {
				digitImage = DrawUtil.loadImage(60, 4);
				break;
			}
			}
			// Incremented after the load, so the bar also counts the step just done.
			loadStep++;

			frameW = DrawUtil.getImageWidth(frameImage);  // width of loading frame
			frameH = DrawUtil.getImageHeight(frameImage); // height of loading frame
			// Bar width scales with progress: a 96-px bar at step 12 shows 96 * 12 / 48 = 24 px.
			barW = DrawUtil.getImageWidth(barImage) * loadStep / 48;  // progress bar width, full at step 48
			barH = DrawUtil.getImageHeight(barImage); // progress bar height
			labelW = DrawUtil.getImageWidth(labelImage);  // loading label width
			labelH = DrawUtil.getImageHeight(labelImage); // loading label height

			// draw frame centered
			final int cx = (screenWidth - frameW) / 2;
			final int cy = screenHeight / 2;
			DrawUtil.drawImageAt(g, frameImage, cx, cy);
			// draw progress bar
			DrawUtil.drawImageRegion(g, barImage, cx + (frameW - barW) / 2, cy + (frameH - barH) / 2, 0, 0, barW, barH);
			// draw loading label
			DrawUtil.drawImageAt(g, labelImage, cx + (frameW - labelW) / 2, cy - labelH);

			// Setup runs once, after every asset is loaded. layoutBounds needs the title, hint, ok
			// and arrow images, and loadLevel needs levelIndex. loadState runs last so a saved run
			// overwrites the fresh level; when isModeUnlocked is true, the flag is cleared and the
			// fresh level is kept.
			if (loadStep >= 48) {
				stateSaved = false;
				lost = false;
				finished = false;
				timedOut = false;
				hasTimer = false;
				frameTimer = 0;
				timeLeft = 0;
				if (difficulty == 2) {
					timeLeft = 1200;
					hasTimer = true;
					GameCanvas2.showMessage(101, -5, 3);
				}
				levelIndex = MenuRenderer.selectedLevel;
				blinkCounter = 0;
				layoutBounds();
				selected = 0;
				cursorCol = 0;
				cursorRow = 0;
				lastSelected = -1;
				bounceFrame = 0;
				loadLevel();
				if (!GameCanvas2.isModeUnlocked()) {
					loadState();
				} else {
					GameCanvas2.setModeUnlocked(false);
				}
				screenState = 2;
			}
			break;
		}
		case 2: {
			int pos;
			int hoverIndex;
			int pieceX;
			int pieceY;
			final int digitW;
			final int digitH;
			int remaining;
			int secs;
			int mins;
			int hours;
			final int sOnes;
			final int sTens;
			final int m2;
			final int m1;
			final int h1;
			final int h2;

			// Tiles the background across viewport 0, then restores the previous viewport.
			GameCanvas2.activePanel = GameCanvas2.selectedMode;
			GameCanvas2.pushViewport();
			GameCanvas2.setViewport(0);
			final int tileW = DrawUtil.getImageWidth(backgroundTile);
			final int tileH = DrawUtil.getImageHeight(backgroundTile);
			final int tileCols = GameCanvas2.getViewportWidth() / tileW + 1;
			final int tileRows = GameCanvas2.getViewportHeight() / tileH + 1;
			// Centers the tile grid. For a 240-px viewport and 32-px tiles, 8 columns cover 256 px
			// and the offset is (240 - 256) >> 1 = -8.
			final int tileOffX = GameCanvas2.getViewportWidth() - tileCols * tileW >> 1;
			final int tileOffY = GameCanvas2.getViewportHeight() - tileRows * tileH >> 1;
			for (int row = 0; row < tileRows; row++) {
				for (int col = 0; col < tileCols; col++) {
					DrawUtil.drawImageAt(g, backgroundTile, tileOffX + col * tileW, tileOffY + row * tileH);
				}
			}
			GameCanvas2.popViewport();

			DrawUtil.drawImageAt(g, titleImage, titleX, titleY);
			// Only presses above the button strip drag the hint; otherwise the anchor catches up
			// with the hint.
			if (GameCanvas2.pointerPressed && GameCanvas2.pointerY < boardBottom - 22) {
				viewX = targetViewX + GameCanvas2.dragDeltaX;
				viewY = targetViewY + GameCanvas2.dragStepY;
				pos = GameCanvas2.viewports[1].y;
				if (viewX < 0) {
					viewX = 0;
				} else if (viewX > screenWidth) {
					viewX = screenWidth;
				}
				// Keeps the hint between 20 - pos and screenHeight - 22 + pos - frameHeight
				// vertically, where pos is viewport 1's y.
				if (viewY < 20 - pos) {
					viewY = 20 - pos;
				} else if (viewY > screenHeight - 22 + pos - frameHeight) {
					viewY = screenHeight - 22 + pos - frameHeight;
				}
			} else {
				targetViewX = viewX;
				targetViewY = viewY;
			}
			bounceFrame++;
			bounceFrame %= 7;
			// Each piece gets an underlay frame and then its tile. hoverIndex ends as the last
			// selectable piece whose center, at (+11, +10), lies within distance 10 of the hint.
			hoverIndex = -1;
			for (i = 0; i < pieceCount; i++) {
				int selOffset = 0;
				pieceX = originX + pieces[i][3];
				pieceY = originY + pieces[i][4];
				final int pieceTile = pieces[i][5];
				final int pieceState;
				if ((pieceState = pieces[i][6]) == 1) {
					if (GameCanvas2.pointerPressed
							&& GameCanvas2.pointerY < boardBottom - 22
							&& DrawUtil.approxDistance(pieceX + 11 - viewX, pieceY + 10 - viewY) < 10) {
						pressed = true;
						hoverIndex = i;
						selOffset = bounceTable[bounceFrame];
					}
					// (animFrame & 3) > 1 is true for two frames out of every four, so the
					// selected or marked frame blinks at that rate.
					if (i == selected) {
						if (i != lastSelected) {
							if ((GameCanvas2.animFrame & 3) > 1) {
								cursorSprite.drawFrame(g, 1, pieceX, pieceY + selOffset);
							} else {
								cursorSprite.drawFrame(g, 2, pieceX, pieceY + selOffset);
							}
						} else if ((GameCanvas2.animFrame & 3) > 1) {
							cursorSprite.drawFrame(g, 3, pieceX, pieceY);
						} else {
							cursorSprite.drawFrame(g, 2, pieceX, pieceY);
						}
					} else if (i == lastSelected) {
						if ((GameCanvas2.animFrame & 3) > 1) {
							cursorSprite.drawFrame(g, 3, pieceX, pieceY);
						} else {
							cursorSprite.drawFrame(g, 2, pieceX, pieceY);
						}
					} else {
						if (difficulty == 0) {
							cursorSprite.drawFrame(g, 3, pieceX, pieceY);
						} else {
							cursorSprite.drawFrame(g, 0, pieceX, pieceY);
						}
					}
					// Only the selected piece that is not also marked bounces; the marked or
					// unselected ones draw flat.
					if (i != selected
							|| i == lastSelected) {
						pieceSprite.drawFrame(g, pieceTile, pieceX, pieceY);
						continue;
					}
					pieceSprite.drawFrame(g, pieceTile, pieceX, pieceY + selOffset);
					continue;
				}
				// Pieces that are not selectable always use the plain underlay.
				cursorSprite.drawFrame(g, 0, pieceX, pieceY);
				pieceSprite.drawFrame(g, pieceTile, pieceX, pieceY);
			}
			// Counts pairs i < j of selectable pieces with equal tiles; three selectable pieces of
			// one tile give 3 pairs. Zero means no move is left.
			conflictCount = 0;
			for (i = 0; i < pieceCount - 1; i++) {
				final int currentZ;
				if (pieces[i][6] != 0) {
					currentZ = pieces[i][5];
					for (int j = i + 1; j < pieceCount; j++) {
						if (pieces[j][6] == 0 || i == j || pieces[j][5] != currentZ) continue;
						conflictCount++;
					}
				}
			}
			if (!pressed) {
				bounceFrame = 0;
			}
			// A hovered piece becomes the selection, and the cursor cell follows it.
			if (pressed && hoverIndex != -1) {
				selected = hoverIndex;
				updateCursor();
			}
			if (GameCanvas2.pointerPressed && GameCanvas2.pointerY < boardBottom - 22 && conflictCount != 0) {
				DrawUtil.drawImageAlpha(g, hintImage, viewX, viewY, 17, 0);
			}
			// Runs on every paint once no pair is left, but stateSaved limits scoring to the
			// first. Example: 144 pieces all removed in difficulty 1 with timeLeft 300 gives 144 *
			// 3 = 432, plus bonus 150, plus 200 * 600 / 900 = 133, for 715.
			if (conflictCount == 0) {
				if (!stateSaved) {
					pendingPoints = pieceTotal - pieceCount;
					if (pieceCount == 0) {
						pendingPoints *= 3;
						switch (difficulty) {
							case 0:
							case 1: {
								bonusTime = 150;
								break;
							}
							case 2: {
								bonusTime = 300;
								break;
							}
							default: {
								bonusTime = 0;
								break;
							}
						}
						penaltyTime = 0;
						if (difficulty == 2) {
							penaltyTime = 300 * (1200 - timeLeft) / 1200;
						} else {
							if (timeLeft < 900) {
								penaltyTime = 200 * (900 - timeLeft) / 900;
							}
						}
						pendingPoints += bonusTime;
						pendingPoints += penaltyTime;
						// Marks puzzle difficulty*12 + levelIndex as solved and advances the
						// level. Progress wraps with % 12, so finishing level 11 stores 0.
						i = difficulty * 12 + levelIndex;
						GameCanvas2.solvedPuzzles[GameCanvas2.selectedMode][i] = 1;
						levelIndex++;
						GameCanvas2.modeProgress[GameCanvas2.selectedMode][difficulty] = levelIndex % 12;
					}
					// A run with pieces left still records its removed-piece count; sound 1 plays
					// for an empty board and 2 otherwise.
					GameCanvas2.recordScore(GameCanvas2.selectedMode, pendingPoints, difficulty);
					if (pieceCount == 0) {
						AudioManager.play(1, 1);
					} else {
						AudioManager.play(2, 1);
					}
				}
				// Setting stateSaved also stops the clock and makes handleInput wait for the
				// message instead of moving the selection.
				GameCanvas2.showMessage(101, -5, 3);
				stateSaved = true;
			}
			GameCanvas2.setViewport(0);
			DrawUtil.drawImageAlpha(g, okImage, okX, okY, 3, 0);
			DrawUtil.drawImageAlpha(g, arrowImage, arrowX, arrowY, 3, 0);
			// Glyph width is a twelfth of nothing; it is the strip width over its 11 glyphs.
			digitW = DrawUtil.getImageWidth(digitImage) / 11;  // digit glyph width
			digitH = DrawUtil.getImageHeight(digitImage);      // digit glyph height
			remaining = timeLeft;
			DrawUtil.drawImageAt(g, timerFrame, 2, 2);
			secs = 0;
			mins = 0;
			hours = 0;
			// Example: 3725 gives 1 hour, 125 % 3600 / 60 = 2 minutes and 5 seconds, shown as
			// 01:02:05.
			if (remaining != 0) {
				hours = remaining / 3600;
				mins = (remaining %= 3600) / 60;
				secs = remaining % 60;
			}
			sOnes = secs % 10;
			sTens = secs / 10;
			// Glyphs are drawn right to left from x = 74, and each step past a separator adds only
			// digitW - 2. With 8-px glyphs the x values are 74, 66, 60, 54, 46, 40, 34, 26.
			DrawUtil.drawImageRegion(g, digitImage, 74, 7, sOnes * digitW, 0, digitW, digitH);
			pos = 0 + digitW;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, sTens * digitW, 0, digitW, digitH);
			final int colonW = digitW;
			pos += colonW - 2;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, digitW * 10, 0, digitW, digitH);
			final int m1w = digitW;
			pos += m1w - 2;
			m1 = mins % 10;
			m2 = mins / 10;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, m1 * digitW, 0, digitW, digitH);
			pos += digitW;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, m2 * digitW, 0, digitW, digitH);
			final int colon2w = digitW;
			pos += colon2w - 2;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, digitW * 10, 0, digitW, digitH);
			final int h1w = digitW;
			pos += h1w - 2;
			h1 = hours % 10;
			h2 = hours / 10;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, h1 * digitW, 0, digitW, digitH);
			pos += digitW;
			DrawUtil.drawImageRegion(g, digitImage, 74 - pos, 7, h2 * digitW, 0, digitW, digitH);
			// Counter box at the right edge. The marked piece's preview inside it is drawn on even
			// blinkCounter values; the counter stops at 4, so it blinks twice and then stays
			// visible.
			pos = panelRight - DrawUtil.getImageWidth(counterImage) - 2;
			DrawUtil.drawImageAt(g, counterImage, pos, 2);
			if (lastSelected != -1) {
				if ((blinkCounter & 1) == 0) {
					cursorSprite.drawFrame(g, 0, pos + 10, 6);
					// Guards the pieces lookup when the board holds no pieces.
					if (pieceCount != 0) {
						final int pieceTile = pieces[lastSelected][5];
						pieceSprite.drawFrame(g, pieceTile, pos + 10, 6);
					}
				}
				if (blinkCounter < 4) {
					blinkCounter++;
				}
			}
			GameCanvas2.setViewport(1);
			// The clock runs only while play continues and no timer message is up. In difficulty
			// 2, reaching 0 ends the run as a timeout.
			if (!stateSaved && !hasTimer) {
				frameTimer++;
				if (frameTimer > 14) {
					if (difficulty == 2) {
						if (timeLeft <= 0) {
							timedOut = true;
							finished = true;
						} else {
							timeLeft--;
							frameTimer = 0;
						}
					} else {
						if (timeLeft < 216000) {
							timeLeft++;
						}
						frameTimer = 0;
					}
				}
			}
			// Dialog panel is 80% of the width and 70% of the height capped at 320: a 240x400 area
			// gives a 192x224 panel at (24, 48). The break skips the result dialogs.
			if (hasTimer) {
				final int areaW = GameCanvas2.viewports[0].width;
				int areaH;
				if ((areaH = GameCanvas2.viewports[0].height) > 320) {
					areaH = 320;
				}
				final int panelW = areaW * 80 / 100;
				final int panelHeight = areaH * 70 / 100;
				final int panelX = areaW - panelW >> 1;
				final int panelY = (areaH - panelHeight) / 2;
				GameCanvas2.dialog.setFrame(panelX, panelY, panelW, panelHeight, 2);
				BitmapFont.clearLines();
				GameCanvas2.dialog.setFrame(panelX, panelY, panelW, panelHeight, 2);
				char[] msg = GameCanvas2.getString(73).toCharArray();
				final int panelInner = GameCanvas2.dialog.getInnerWidth();
				final int messageLength = GameCanvas2.font.wrap(msg, panelW - panelInner, false);
				GameCanvas2.dialog.setScroll(panelW, messageLength);
				GameCanvas2.dialog.visible = true;
				GameCanvas2.pushViewport();
				GameCanvas2.setViewport(0);
				GameCanvas2.dialog.paintFrame(g, false, false);
				GameCanvas2.popViewport();
				break;
			}
			// finished shows either the timeout string or the score; lost shows the score, the
			// piece total, the bonus and the penalty.
			if (finished || lost) {
				char[] msg;
				final int areaW = GameCanvas2.viewports[0].width;
				int areaH;
				if ((areaH = GameCanvas2.viewports[0].height) > 320) {
					areaH = 320;
				}
				final int panelW = areaW * 80 / 100;
				final int panelHeight = areaH * 70 / 100;
				final int panelX = areaW - panelW >> 1;
				final int panelY = (areaH - panelHeight) / 2;
				GameCanvas2.dialog.setFrame(panelX, panelY, panelW, panelHeight, 2);
				BitmapFont.clearLines();
				GameCanvas2.dialog.setFrame(panelX, panelY, panelW, panelHeight, 2);
				if (finished) {
					if (timedOut) {
						msg = GameCanvas2.getString(86).toCharArray();
					} else {
						msg = BitmapFont.concat(GameCanvas2.getString(93).toCharArray(), GameCanvas2.font.encode("\n\n"));
						msg = BitmapFont.concat(BitmapFont.concat(msg, GameCanvas2.getString(78).toCharArray()), GameCanvas2.font.encode(pendingPoints + "\n\n"));
						msg = BitmapFont.concat(msg, GameCanvas2.getString(94).toCharArray());
					}
					final int panelInner = GameCanvas2.dialog.getInnerWidth();
					final int messageLength = GameCanvas2.font.wrap(msg, panelW - panelInner, false);
					GameCanvas2.dialog.setScroll(panelW, messageLength);
					GameCanvas2.dialog.visible = true;
					GameCanvas2.pushViewport();
					GameCanvas2.setViewport(0);
					GameCanvas2.dialog.paintFrame(g, false, false);
					GameCanvas2.popViewport();
					break;
				}
				if (lost) {
					msg = BitmapFont.concat(GameCanvas2.getString(80).toCharArray(), GameCanvas2.font.encode("\n\n"));
					char[] msg2 = BitmapFont.concat(BitmapFont.concat(msg, GameCanvas2.getString(78).toCharArray()), GameCanvas2.font.encode(pendingPoints + "\n\n"));
					final char[] msg3 = BitmapFont.concat(BitmapFont.concat(msg2, GameCanvas2.getString(89).toCharArray()), GameCanvas2.font.encode("\n\n"));
					final char[] msg4 = BitmapFont.concat(BitmapFont.concat(msg3, GameCanvas2.getString(83).toCharArray()), GameCanvas2.font.encode("\n"));
					final char[] msg5 = BitmapFont.concat(BitmapFont.concat(msg4, GameCanvas2.getString(90).toCharArray()), GameCanvas2.font.encode("\n" + pieceTotal + "\n"));
					final char[] msg6 = BitmapFont.concat(BitmapFont.concat(msg5, GameCanvas2.getString(91).toCharArray()), GameCanvas2.font.encode("\n" + bonusTime + "\n"));
					final char[] msg7 = BitmapFont.concat(BitmapFont.concat(msg6, GameCanvas2.getString(92).toCharArray()), GameCanvas2.font.encode("\n" + penaltyTime + "\n"));
					final int panelInner = GameCanvas2.dialog.getInnerWidth();
					final int messageLength = GameCanvas2.font.wrap(msg7, panelW - panelInner, false);
					GameCanvas2.dialog.setScroll(panelW, messageLength);
					GameCanvas2.dialog.visible = true;
					GameCanvas2.pushViewport();
					GameCanvas2.setViewport(0);
					GameCanvas2.dialog.paintFrame(g, false, false);
					GameCanvas2.popViewport();
				}
			}
			break;
		}
		}
	}

	// lay out the title, pointer hint and buttons
	void layoutBounds() {
		// position the title card
		titleWidth = DrawUtil.getImageWidth(titleImage);
		titleHeight = DrawUtil.getImageHeight(titleImage);
		titleX = (screenWidth - titleWidth) / 2;
		titleY = (screenHeight - titleHeight * 120 / 100) / 2;

		// start the pointer hint in the middle of the screen
		viewX = screenWidth / 2;
		viewY = screenHeight / 2;
		targetViewX = viewX;
		targetViewY = viewY;

		DrawUtil.getImageWidth(hintImage);
		frameHeight = DrawUtil.getImageHeight(hintImage);

		// button rail on the right edge
		final int rightX = panelRight;

		// button rail near the bottom edge
		final int bottomY = boardBottom;

		// control row
		okWidth = DrawUtil.getImageWidth(okImage);
		okHeight = DrawUtil.getImageHeight(okImage);
		// The ok button sits half its size plus 2 px in from the right edge and the bottom edge;
		// with okWidth 30, the arrow is placed 60 px further left.
		okX = rightX - (okWidth >> 1) - 2;
		okY = bottomY - (okHeight >> 1) - 2;

		// second button to the left of the first
		DrawUtil.getImageWidth(arrowImage);
		arrowHeight = DrawUtil.getImageHeight(arrowImage);
		arrowX = okX - (okWidth << 1);
		arrowY = bottomY - (arrowHeight >> 1) - 2;
	}

	// load tile positions and initial selection
	private void loadLevel() {
		try {
			final int id = levelIndex + difficulty * 12;
			byte[] data = ResourceLoader.loadBytes(levelResIds[id], 1);
			int maxCol = -1;
			int maxRow = -1;
			int srcPos = 0;
			pieceCount = 0;
			pieceTotal = 0;
			int tileCount = data.length / 4;
			pieces = new int[tileCount][7];
			for (int i = 0; i < tileCount; i++) {
				int v0 = data[srcPos++] & 0xFF;
				int v1 = data[srcPos++] & 0xFF;
				int v2 = data[srcPos++] & 0xFF;
				int v3 = data[srcPos++] & 0xFF;
				pieces[i][0] = v0;
				pieces[i][1] = v1;
				pieces[i][2] = v2;
				pieces[i][5] = v3;
				pieceCount++;
				if ((v0 / 2) > maxCol) {
					maxCol = v0 / 2;
				}
				if ((v1 / 2) > maxRow) {
					maxRow = v1 / 2;
				}
			}
			gridCols = maxCol + 1;
			gridRows = maxRow + 1;
			occWidth = gridCols << 1;
			occHeight = gridRows << 1;
			occupancy = new byte[occHeight][occWidth];
			computePositions();
			computeSelectable();
			// Scans the map row by row for the first selectable cell, then selects the selectable
			// piece at that x, y. If no cell is found, selected keeps its previous value.
			outer:
			for (int row = 0; row < occHeight; row++) {
				for (int col = 0; col < occWidth; col++) {
					if (occupancy[row][col] == 1) {
						int col2 = col;
						int row2 = row;
						cursorCol = col2;
						cursorRow = row2;
						final int cc = cursorCol;
						final int cr = cursorRow;
						final int testCol = cc;
						final int testRow = cr;
						for (int i = 0; i < pieceCount; i++) {
							if (pieces[i][6] == 1 && pieces[i][0] == testCol && pieces[i][1] == testRow) {
								selected = i;
								cursorCol = testCol;
								cursorRow = testRow;
								break;
							}
						}
						break outer;
					}
				}
			}
			// Fixed only after the whole level is read; later scoring uses it as the starting
			// count.
			pieceTotal = pieceCount;
		} catch (Exception e) {
			System.out.println("ChargerBoard: " + e.toString());
		}
	}

	// mark selectable pieces in occupancy
	void computeSelectable() {
		try {
			for (int r = 0; r < occHeight; r++) {
				for (int c = 0; c < occWidth; c++) {
					occupancy[r][c] = 0;
				}
			}
			for (int i = 0; i < pieceCount; i++) {
				pieces[i][6] = 0;
				int col = pieces[i][0];
				int row = pieces[i][1];
				boolean selectable = true;
				boolean blockedLeft = false;
				boolean blockedRight = false;
				int selectedIndex = i;
				final int mons_info_index = selectedIndex;
				final int mix = pieces[mons_info_index][0];
				final int miy = pieces[mons_info_index][1];
				final int miz = pieces[mons_info_index][2];
				final int mixp2 = mix + 2;
				final int mixm2 = mix - 2;
				final int mixp1 = mix + 1;
				final int mixm1 = mix - 1;
				final int miyp1 = miy + 1;
				final int miym1 = miy - 1;
				final int mizp1 = miz + 1;
				// Only obstacles at the same z or one level up count. Any obstacle with x within
				// ±1 and y within ±1 blocks the piece. Neighbours at x - 2 and x + 2 with y within
				// ±1 block it only when both sides are taken.
				for (int obstacle_index = 0; obstacle_index < pieceCount && selectable; obstacle_index++) {
					if (obstacle_index != mons_info_index) {
						final int ki = obstacle_index;
						final int obs_x = pieces[ki][0];
						final int obs_y = pieces[ki][1];
						final int obs_z = pieces[ki][2];
						if (miz == obs_z || mizp1 == obs_z) {
							if (mixm2 == obs_x && miy == obs_y) {
								blockedRight = true;
							}
							if (mixm2 == obs_x && miyp1 == obs_y) {
								blockedRight = true;
							}
							if (mixm2 == obs_x && miym1 == obs_y) {
								blockedRight = true;
							}
							if (mixp2 == obs_x && miy == obs_y) {
								blockedLeft = true;
							}
							if (mixp2 == obs_x && miyp1 == obs_y) {
								blockedLeft = true;
							}
							if (mixp2 == obs_x && miym1 == obs_y) {
								blockedLeft = true;
							}
							// The two side flags build up across different obstacles. For a piece
							// at (4, 6, 0), one piece at (2, 7, 0) and another at (6, 5, 0)
							// together block it.
							if (blockedRight && blockedLeft) {
								selectable = false;
								break;
							}
							if (mix == obs_x && miy == obs_y) {
								selectable = false;
								break;
							}
							if (mix == obs_x && miyp1 == obs_y) {
								selectable = false;
								break;
							}
							if (mix == obs_x && miym1 == obs_y) {
								selectable = false;
								break;
							}
							if (mixm1 == obs_x && miy == obs_y) {
								selectable = false;
								break;
							}
							if (mixm1 == obs_x && miyp1 == obs_y) {
								selectable = false;
								break;
							}
							if (mixm1 == obs_x && miym1 == obs_y) {
								selectable = false;
								break;
							}
							if (mixp1 == obs_x && miy == obs_y) {
								selectable = false;
								break;
							}
							if (mixp1 == obs_x && miyp1 == obs_y) {
								selectable = false;
								break;
							}
							if (mixp1 == obs_x && miym1 == obs_y) {
								selectable = false;
								break;
							}
						}
					}
				}
				// Only selectable pieces get a 1 in the map, indexed [y][x].
				if (selectable) {
					pieces[i][6] = 1;
					occupancy[row][col] = 1;
				}
			}
		} catch (Exception e) {
			System.out.println("SetAllSelectable ERREURE: " + e.toString());
		}
	}

	// project grid coords to screen space
	private void computePositions() {
		try {
			minX = 0;
			minY = 0;
			maxX = -1;
			maxY = -1;
			for (int i = 0; i < pieceCount; i++) {
				final int px = pieces[i][0];
				final int py = pieces[i][1];
				final int pz = pieces[i][2];
				final int drawX = (px * 14) / 2 - (py * 12) / 2 + 0;
				final int drawY = (py * 12) / 2 + (px * 6) / 2 - (pz << 2);
				pieces[i][3] = drawX;
				pieces[i][4] = drawY;
				if (drawX > maxX) {
					maxX = drawX;
				} else {
					if (drawX < minX) {
						minX = drawX;
					}
				}
				if (drawY > maxY) {
					maxY = drawY;
				} else {
					if (drawY < minY) {
						minY = drawY;
					}
				}
			}
			// Pads the bounds for tile size: maxX grows by 44 in total, minX shrinks by 22 and
			// maxY grows by 21.
			maxX += 22;
			minX -= 22;
			maxX += 22;
			maxY += 21;
			originX = offsetXTable[levelIndex];
			originY = offsetYTable[levelIndex];
		} catch (Exception e) {
			System.out.println("ComputeAllLocXY ERREURE: " + e.toString());
		}
	}

	/**
	 * During play, this consumes lastKey on each call and maps codes -4/-3/-2/-1 to moveSelection
	 * directions right, left, down and up. After scoring, it waits for messageState 2 to choose
	 * the result flag and show the dialog; after the dialog, it waits again and then leaves with
	 * screenState 3.
	 */
	void handleInput() {
		if (!finished && !lost) {
			if (!stateSaved) {
				int deltaX = 0;
				int deltaY = 0;
				try {
					switch (GameCanvas2.lastKey) {
					case -4:
						deltaX = 1;
						break;
					case -3:
						deltaX = -1;
						break;
					case -2:
						deltaY = 1;
						break;
					case -1:
						deltaY = -1;
						break;
					}
					GameCanvas2.lastKey = 0;
					if (deltaX != 0) {
						moveSelection(selected, deltaX < 0 ? -3 : -4);
						return;
					}
					if (deltaY != 0) {
						moveSelection(selected, deltaY < 0 ? -1 : -2);
					}
					return;
				} catch (Exception e) {
					System.out.println("DepSelector()...ERREURE..." + e.toString());
					return;
				}
			}
			if (GameCanvas2.messageState == 2) {
				if (pieceCount == 0) {
					lost = true;
				} else {
					finished = true;
				}
				// Resets the font layout position before the result message is shown.
				BitmapFont.layoutY = 0;
				BitmapFont.layoutX = 0;
				GameCanvas2.showMessage(101, -5, 3);
				return;
			}
		} else {
			if (GameCanvas2.messageState == 2) {
				screenState = 3;
				return;
			}
		}
	}

	/**
	 * Copies the selected piece's grid x/y into the cursor fields; an out-of-range index is
	 * ignored.
	 */
	void updateCursor() {
		try {
			cursorCol = pieces[selected][0];
			cursorRow = pieces[selected][1];
		} catch (Exception e) {
		}
	}

	/**
	 * Considers only selectable pieces strictly beyond the source on the chosen screen axis, and
	 * picks the nearest by full distance. If none qualifies, the selection stays.
	 */
	private void moveSelection(int from, int direction) {
		int total = pieceCount;
		int srcX = pieces[from][3];
		int srcY = pieces[from][4];
		// Cleared first because pickNearer uses it to hold the best candidate so far.
		selectedIndex = -1;

		switch (direction) {
		case -4:
			for (int i = 0; i < total; i++) {
				if (i != from && pieces[i][6] == 1 && srcX < pieces[i][3]) {
					pickNearer(from, i);
				}
			}
			break;
		case -3:
			for (int i = 0; i < total; i++) {
				if (i != from && pieces[i][6] == 1 && srcX > pieces[i][3]) {
					pickNearer(from, i);
				}
			}
			break;
		case -2:
			for (int i = 0; i < total; i++) {
				if (i != from && pieces[i][6] == 1 && srcY < pieces[i][4]) {
					pickNearer(from, i);
				}
			}
			break;
		case -1:
			for (int i = 0; i < total; i++) {
				if (i != from && pieces[i][6] == 1 && srcY > pieces[i][4]) {
					pickNearer(from, i);
				}
			}
			break;
		}

		if (selectedIndex != -1) {
			selected = selectedIndex;
			updateCursor();
		}
	}

	// keep the candidate closest to the piece at from
	private void pickNearer(int from, int candidate) {
		if (selectedIndex == -1) {
			selectedIndex = candidate;
		} else {
			final int d1 = DrawUtil.approxDistance(pieces[from][3] - pieces[selectedIndex][3], pieces[from][4] - pieces[selectedIndex][4]);
			final int d2 = DrawUtil.approxDistance(pieces[from][3] - pieces[candidate][3], pieces[from][4] - pieces[candidate][4]);
			if (d1 > d2) {
				selectedIndex = candidate;
			}
		}
	}
}
