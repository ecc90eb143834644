/*
 * Runs one board of a game where pieces are picked by type, drawn from the per-frame paint method
 * and driven by handleInput. In state 1 paint loads one image per step while filling a progress
 * bar; at step 48 it resets the round, lays out the screen, loads the level's pieces from a
 * resource and, unless a flag is set, restores saved state, then moves to state 2. In state 2 it
 * draws the background, pieces, clock and result panels, scores the round once no two free pieces
 * share a type, and advances the clock. Each piece is an int[7] row: column, row, layer, screen x,
 * screen y, type and a free flag. computeLocations fills x and y, computeSelectable fills the free
 * flag, and moveSelection with considerTarget picks the nearest free piece in a key direction.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ChargerBoard {
	/**
	 * Board origin X, read in computeLocations with levelIndex alone; the 12 values repeat three
	 * times, so a level number gives the same origin in every mode.
	 */
	private final int[] xOffsets = {
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147,
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147,
		92, 132, 133, 130, 147, 124, 150, 134, 150, 144, 155, 147
	};
	/**
	 * Board origin Y, indexed exactly like xOffsets.
	 */
	private final int[] yOffsets = {
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81,
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81,
		116, 90, 87, 101, 83, 100, 80, 88, 81, 71, 111, 81
	};

	/**
	 * Vertical lift cycled by bobIndex (0 to 6) while the pointer hovers a free piece, rising to
	 * -6 and settling back to 0.
	 */
	private final int[] bobOffsets = {0, -3, -5, -6, -5, -3, 0};

	private Animation pieceSprite;
	private Animation selectorSprite;
	private int bobIndex;

	/**
	 * Level resources indexed by levelIndex + mode * 12; for example mode 1, level 3 gives index
	 * 15, which loads resource 19.
	 */
	private final int[] levelResourceIds = {
		4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
		16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
		28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39
	};

	/**
	 * Counts paint calls in state 1; the bar is full and the round starts when it reaches 48.
	 */
	int stage;
	int viewWidth;
	int viewHeight;
	int rightEdge;
	int bottomEdge;

	private Image titleImage;
	private Image timerImage;
	private Image digitsImage;
	private Image scoreImage;
	private Image boardImage;
	private Image frameImage;
	private Image shadowImage;
	private Image backgroundImage;
	private Image cursorImage;
	private int titleWidth;
	private int titleHeight;
	private int titleX;
	private int titleY;
	/**
	 * Number of same-type pairs among free pieces, recounted every frame in state 2; zero ends the
	 * round.
	 */
	private int crossingCount;

	private int levelIndex;

	private Image knobImage;
	private Image buttonImage;
	private int buttonWidth;
	private int buttonHeight;
	int buttonX;
	int buttonY;
	private int knobHeight;
	int knobX;
	int knobY;
	int bestTarget;
	private boolean pieceLanded;
	private boolean isCleared;
	private boolean isGameOver;
	private boolean isTimeUp;
	boolean isFinished;
	int mode;
	int state;
	private int moveCount;
	private int tickCount;
	private int elapsedTime;
	private int timeBonus;
	private int speedBonus;
	private int parMoves;
	int blinkPhase;
	private int originX;
	private int originY;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int boardRows;
	private int boardCols;
	int pieceCount;
	/**
	 * One row per piece: [0] column, [1] row, [2] layer, [3] and [4] screen offsets from the
	 * origin, [5] type, [6] 1 when free.
	 */
	int[][] pieces;
	/**
	 * Half-step grid of gridHeight by gridWidth, holding 1 at the (row, column) of each free
	 * piece; rebuilt by computeSelectable.
	 */
	private byte[][] occupancy;
	private int gridWidth;
	private int gridHeight;
	int selectedIndex;
	private int cursorCol;
	private int cursorRow;
	/**
	 * -1 means none; when set, that piece's selector blinks and its type is shown next to the
	 * score image.
	 */
	int lastSelectedIndex;
	private int scrollX;
	private int scrollY;
	private int dragBaseX;
	private int dragBaseY;
	private int cursorHeight;

	ChargerBoard() {
		// -1 marks that moveSelection has found no candidate yet.
		this.bestTarget = -1;
	}

	/**
	 * Writes the flags, counters and each piece's column, row, layer and type in a fixed order
	 * that loadState reads back in the same order. Screen offsets and free flags are not written
	 * because loadState recomputes them. Any exception is swallowed, so a failed save is not
	 * reported.
	 */
	public final void saveState() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);
			out.writeBoolean(this.pieceLanded);
			out.writeBoolean(this.isCleared);
			out.writeBoolean(this.isGameOver);
			out.writeBoolean(this.isTimeUp);
			out.writeBoolean(this.isFinished);
			out.writeInt(this.levelIndex);
			out.writeInt(this.mode);
			out.writeInt(this.moveCount);
			out.writeInt(this.tickCount);
			out.writeInt(this.elapsedTime);
			out.writeInt(this.timeBonus);
			out.writeInt(this.speedBonus);
			out.writeInt(this.parMoves);
			out.writeInt(this.pieceCount);
			out.writeInt(this.selectedIndex);
			out.writeInt(this.cursorCol);
			out.writeInt(this.cursorRow);
			out.writeInt(this.lastSelectedIndex);
			out.writeInt(this.boardCols);
			out.writeInt(this.boardRows);
			out.writeInt(this.blinkPhase);
			for(int i = 0; i < this.pieceCount; ++i) {
				out.writeByte(this.pieces[i][0]);
				out.writeByte(this.pieces[i][1]);
				out.writeByte(this.pieces[i][2]);
				out.writeByte(this.pieces[i][5]);
			}

			out.flush();
			// The record goes into the save slot chosen by GameScreen.selectedIndex, the same slot
			// loadState reads.
			SaveStore.write(byteStream, GameScreen.selectedIndex);
			byteStream.close();
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads back what saveState wrote. If there is no record, the level already built by loadLevel
	 * stays. In both cases screen positions and free flags are recomputed. If reading fails
	 * partway, the fields read so far are kept.
	 */
	private void loadState() {
		byte[] data;
		if((data = SaveStore.read(GameScreen.selectedIndex)) != null) {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteStream);

			try {
				this.pieceLanded = in.readBoolean();
				this.isCleared = in.readBoolean();
				this.isGameOver = in.readBoolean();
				this.isTimeUp = in.readBoolean();
				this.isFinished = in.readBoolean();
				this.levelIndex = in.readInt();
				this.mode = in.readInt();
				this.moveCount = in.readInt();
				this.tickCount = in.readInt();
				this.elapsedTime = in.readInt();
				this.timeBonus = in.readInt();
				this.speedBonus = in.readInt();
				this.parMoves = in.readInt();
				this.pieceCount = in.readInt();
				this.selectedIndex = in.readInt();
				this.cursorCol = in.readInt();
				this.cursorRow = in.readInt();
				this.lastSelectedIndex = in.readInt();
				this.boardCols = in.readInt();
				this.boardRows = in.readInt();
				this.blinkPhase = in.readInt();
				// Columns 3, 4 and 6 are left at zero here and filled by computeLocations and
				// computeSelectable at the end of this method.
				this.pieces = new int[this.pieceCount][7];
				// The grid is twice the board size in each direction, matching how loadLevel
				// derives it from col / 2 and row / 2.
				this.gridWidth = this.boardCols << 1;
				this.gridHeight = this.boardRows << 1;
				this.occupancy = new byte[this.gridHeight][this.gridWidth];

				for(int i = 0; i < this.pieceCount; ++i) {
					this.pieces[i][0] = in.readByte();
					this.pieces[i][1] = in.readByte();
					this.pieces[i][2] = in.readByte();
					this.pieces[i][5] = in.readByte();
				}

				byteStream.close();
				in.close();
				// A restored round that is not finished clears any open menu.
				if(!this.isFinished) {
					GameScreen.resetMenu();
				}
			} catch (Exception e) {
			}
		}

		this.computeLocations();
		this.computeSelectable();
	}

	/**
	 * State 1 loads resources and shows progress, state 2 plays the round, and any other state
	 * draws nothing here.
	 */
	public final void paint(Graphics g) {
		switch(this.state) {
		case 1:
			MenuRenderer.drawMenu(g);
			// load one resource every other frame while the progress bar fills
			switch(this.stage) {
			case 0:
				// These three images are loaded on the very first step because the progress bar
				// below measures and draws them on this same call.
				this.boardImage = GraphicsUtil.loadImage(64, 4);
				this.frameImage = GraphicsUtil.loadImage(65, 4);
				this.shadowImage = GraphicsUtil.loadImage(66, 4);
				break;
			case 2:
				this.titleImage = GraphicsUtil.loadImage(93, 12);
				break;
			case 4:
				this.pieceSprite = new Animation(94, 12, 7, 4);
				break;
			case 6:
				this.selectorSprite = new Animation(95, 12, 4, 1);
				break;
			case 8:
				this.timerImage = GraphicsUtil.loadImage(96, 12);
				break;
			case 10:
				this.scoreImage = GraphicsUtil.loadImage(97, 12);
				break;
			case 12:
				this.knobImage = GraphicsUtil.loadImage(98, 12);
				break;
			case 14:
				this.buttonImage = GraphicsUtil.loadImage(99, 12);
				break;
			case 16:
				this.cursorImage = GraphicsUtil.loadImage(100, 12);
				break;
			case 20:
				this.digitsImage = GraphicsUtil.loadImage(61, 4);
				break;
			case 22:
				this.backgroundImage = GraphicsUtil.loadImage(58, 4);
				break;
			default:
				break;
			}

			++this.stage;
			int frameWidth = GraphicsUtil.imageWidth(this.frameImage);
			int frameHeight = GraphicsUtil.imageHeight(this.frameImage);
			// The bar grows linearly with stage; a 96-pixel shadow image is 24 pixels wide at
			// stage 12 and full width at 48.
			int barWidth = GraphicsUtil.imageWidth(this.shadowImage) * this.stage / 48;
			int barHeight = GraphicsUtil.imageHeight(this.shadowImage);
			int logoWidth = GraphicsUtil.imageWidth(this.boardImage);
			int logoHeight = GraphicsUtil.imageHeight(this.boardImage);
			int frameX = (this.viewWidth - frameWidth) / 2;
			int frameY = this.viewHeight / 2;
			GraphicsUtil.drawImage(g, this.frameImage, frameX, frameY);
			GraphicsUtil.drawRegion(g, this.shadowImage, frameX + (frameWidth - barWidth) / 2, frameY + (frameHeight - barHeight) / 2, 0, 0, barWidth, barHeight);
			GraphicsUtil.drawImage(g, this.boardImage, frameX + (frameWidth - logoWidth) / 2, frameY - logoHeight);
			if(this.stage >= 48) {
				this.pieceLanded = false;
				this.isCleared = false;
				this.isGameOver = false;
				this.isTimeUp = false;
				this.isFinished = false;
				this.tickCount = 0;
				this.elapsedTime = 0;
				// Mode 2 counts down from 1200 and starts with isFinished set, which keeps the
				// clock frozen and shows the string 73 panel in state 2.
				if(this.mode == 2) {
					this.elapsedTime = 1200;
					this.isFinished = true;
					GameScreen.startMenu(101, -5, 3);
				}

				this.levelIndex = PadSelector.selectedLevel;
				this.blinkPhase = 0;
				// Must run after every image has loaded, because it measures the title, cursor,
				// button and knob images.
				this.layoutImages();
				this.selectedIndex = 0;
				this.cursorCol = 0;
				this.cursorRow = 0;
				this.lastSelectedIndex = -1;
				this.bobIndex = 0;
				this.loadLevel();
				// The level is always built from its resource first; the saved state then replaces
				// it unless the unlocked flag is set, in which case the flag is only cleared.
				if(!GameScreen.isUnlocked()) {
					this.loadState();
				} else {
					GameScreen.setUnlocked(false);
				}

				this.state = 2;
			}
			return;
		case 2:
			GameScreen.mode = GameScreen.selectedIndex;
			GameScreen.pushClip();
			GameScreen.setBoardIndex(0);
			int tileWidth = GraphicsUtil.imageWidth(this.backgroundImage);
			int tileHeight = GraphicsUtil.imageHeight(this.backgroundImage);
			// One extra tile per axis ensures the tiles cover the board, and the start offset
			// centres the overflow; a 240-pixel width with 64-pixel tiles gives 4 columns starting
			// at x = -8.
			int tileCols = GameScreen.getBoardWidth() / tileWidth + 1;
			int tileRows = GameScreen.getBoardHeight() / tileHeight + 1;
			int tileStartX = GameScreen.getBoardWidth() - tileCols * tileWidth >> 1;
			int tileStartY = GameScreen.getBoardHeight() - tileRows * tileHeight >> 1;

			for(int row = 0; row < tileRows; ++row) {
				for(int col = 0; col < tileCols; ++col) {
					GraphicsUtil.drawImage(g, this.backgroundImage, tileStartX + col * tileWidth, tileStartY + row * tileHeight);
				}
			}

			GameScreen.popClip();
			GraphicsUtil.drawImage(g, this.titleImage, this.titleX, this.titleY);
			int hoverIndex = -1;
			boolean hovering = false;
			// A drag above the 26-pixel bottom strip moves the cursor relative to where it was
			// when the drag began. X is clamped to 0..viewWidth, and Y is kept between 48 -
			// viewTop and the bottom strip minus the cursor height.
			if(GameScreen.dragging && GameScreen.pointerY < this.bottomEdge - 26) {
				this.scrollX = this.dragBaseX + GameScreen.dragDeltaX;
				this.scrollY = this.dragBaseY + GameScreen.dragDeltaY;
				int viewTop = GameScreen.boardViews[1].top;
				if(this.scrollX < 0) {
					this.scrollX = 0;
				} else if(this.scrollX > this.viewWidth) {
					this.scrollX = this.viewWidth;
				}

				if(this.scrollY < 48 - viewTop) {
					this.scrollY = 48 - viewTop;
				} else if(this.scrollY > this.viewHeight - 26 + viewTop - this.cursorHeight) {
					this.scrollY = this.viewHeight - 26 + viewTop - this.cursorHeight;
				}
			} else {
				// Latching the base while not dragging makes the next drag start from the current
				// cursor position.
				this.dragBaseX = this.scrollX;
				this.dragBaseY = this.scrollY;
			}

			++this.bobIndex;
			this.bobIndex %= 7;

			for(int i = 0; i < this.pieceCount; ++i) {
				int bob = 0;
				int pieceX = this.originX + this.pieces[i][3];
				int pieceY = this.originY + this.pieces[i][4];
				int pieceType = this.pieces[i][5];
				// Pieces that are not free get the plain selector frame and never bob.
				if(this.pieces[i][6] != 1) {
					this.selectorSprite.draw(g, 0, pieceX, pieceY);
				} else {
					// A free piece is hovered when the cursor lies within 10 of its centre (x +
					// 16, y + 15); when several qualify, the highest index wins and becomes the
					// selection below.
					if(GameScreen.dragging && GameScreen.pointerY < this.bottomEdge - 26 && GraphicsUtil.distance(pieceX + 16 - this.scrollX, pieceY + 15 - this.scrollY) < 10) {
						hoverIndex = i;
						hovering = true;
						bob = this.bobOffsets[this.bobIndex];
					}

					// Frames 1/2 and 3/2 alternate every two frames via frameCounter & 3 to make
					// the selector blink; only the selected piece, when it is not the last
					// selected one, is lifted by bob.
					if(i == this.selectedIndex) {
						if(i == this.lastSelectedIndex) {
							if((GameScreen.frameCounter & 3) > 1) {
								this.selectorSprite.draw(g, 3, pieceX, pieceY);
							} else {
								this.selectorSprite.draw(g, 2, pieceX, pieceY);
							}
						} else if((GameScreen.frameCounter & 3) > 1) {
							this.selectorSprite.draw(g, 1, pieceX, pieceY + bob);
						} else {
							this.selectorSprite.draw(g, 2, pieceX, pieceY + bob);
						}
					} else if(i == this.lastSelectedIndex) {
						if((GameScreen.frameCounter & 3) > 1) {
							this.selectorSprite.draw(g, 3, pieceX, pieceY);
						} else {
							this.selectorSprite.draw(g, 2, pieceX, pieceY);
						}
					} else if(this.mode == 0) {
						this.selectorSprite.draw(g, 3, pieceX, pieceY);
					} else {
						this.selectorSprite.draw(g, 0, pieceX, pieceY);
					}

					// The lifted piece is drawn here, and continue skips the unlifted draw at the
					// end of the loop.
					if(i == this.selectedIndex && i != this.lastSelectedIndex) {
						this.pieceSprite.draw(g, pieceType, pieceX + 2, pieceY + bob);
						continue;
					}
				}

				this.pieceSprite.draw(g, pieceType, pieceX + 2, pieceY);
			}

			// count the pairs of free pieces that still match
			int pairs = 0;

			// Each unordered pair is counted once; three free pieces of the same type give 3
			// pairs.
			for(int i = 0; i < this.pieceCount - 1; ++i) {
				int pieceType = this.pieces[i][5];
				if(this.pieces[i][6] != 0) {
					for(int j = i + 1; j < this.pieceCount; ++j) {
						if(this.pieces[j][6] != 0 && i != j && this.pieces[j][5] == pieceType) {
							++pairs;
						}
					}
				}
			}

			this.crossingCount = pairs;
			if(!hovering) {
				this.bobIndex = 0;
			}

			if(hovering && hoverIndex != -1) {
				this.selectedIndex = hoverIndex;
				this.updateSelection();
			}

			if(GameScreen.dragging && GameScreen.pointerY < this.bottomEdge - 26 && this.crossingCount != 0) {
				GraphicsUtil.drawAnchored(g, this.cursorImage, this.scrollX, this.scrollY, 17, 0);
			}

			// pieceLanded makes scoring run only on the first frame with no pairs left. The score
			// is the number of pieces removed, since parMoves holds the starting count.
			if(this.crossingCount == 0) {
				if(!this.pieceLanded) {
					this.moveCount = this.parMoves - this.pieceCount;
					// A full clear triples the score and adds bonuses; for example, 36 pieces in
					// mode 0 at 300 seconds give 108 + 150 + 200 * 600 / 900 = 391. In mode 2 the
					// speed bonus scales with time left, so 600 of 1200 gives 150.
					if(this.pieceCount == 0) {
						this.moveCount *= 3;
						this.timeBonus = 0;
						switch(this.mode) {
						case 0:
						case 1:
							this.timeBonus = 150;
							break;
						case 2:
							this.timeBonus = 300;
							break;
						default:
							break;
						}

						this.speedBonus = 0;
						if(this.mode == 2) {
							this.speedBonus = 300 * this.elapsedTime / 1200;
						} else if(this.elapsedTime < 900) {
							this.speedBonus = 200 * (900 - this.elapsedTime) / 900;
						}

						this.moveCount += this.timeBonus;
						this.moveCount += this.speedBonus;
						// Marks this mode and level as done, then stores the next level number
						// modulo 12 as the mode's last level.
						int cell = this.mode * 12 + this.levelIndex;
						GameScreen.usedCells[GameScreen.selectedIndex][cell] = 1;
						++this.levelIndex;
						GameScreen.lastCells[GameScreen.selectedIndex][this.mode] = this.levelIndex % 12;
					}

					// The score is recorded whether or not the board was cleared; sound 1 plays
					// for a full clear and sound 2 otherwise.
					GameScreen.recordScore(GameScreen.selectedIndex, this.moveCount, this.mode);
					if(this.pieceCount == 0) {
						SoundPlayer.play(1, 1);
					} else {
						SoundPlayer.play(2, 1);
					}
				}

				GameScreen.startMenu(101, -5, 3);
				this.pieceLanded = true;
			}

			GameScreen.setBoardIndex(0);
			GraphicsUtil.drawAnchored(g, this.buttonImage, this.buttonX, this.buttonY, 3, 0);
			GraphicsUtil.drawAnchored(g, this.knobImage, this.knobX, this.knobY, 3, 0);
			int digitWidth = GraphicsUtil.imageWidth(this.digitsImage) / 11;
			int digitHeight = GraphicsUtil.imageHeight(this.digitsImage);
			// The value is split as seconds, so 3725 shows as 01:02:05.
			int time = this.elapsedTime;
			GraphicsUtil.drawImage(g, this.timerImage, 2, 2);
			int seconds = 0;
			int minutes = 0;
			int hours = 0;
			if(time != 0) {
				hours = time / 3600;
				int rest;
				minutes = (rest = time % 3600) / 60;
				seconds = rest % 60;
			}

			// digits are drawn right to left; frame 10 of the strip is the separator
			int offset = 0;
			// Digits are right-aligned at x = 110, and each separator and the digit after it
			// overlap by 2 pixels.
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, seconds % 10 * digitWidth, 0, digitWidth, digitHeight);
			offset += digitWidth;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, seconds / 10 * digitWidth, 0, digitWidth, digitHeight);
			offset += digitWidth - 2;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, digitWidth * 10, 0, digitWidth, digitHeight);
			offset += digitWidth - 2;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, minutes % 10 * digitWidth, 0, digitWidth, digitHeight);
			offset += digitWidth;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, minutes / 10 * digitWidth, 0, digitWidth, digitHeight);
			offset += digitWidth - 2;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, digitWidth * 10, 0, digitWidth, digitHeight);
			offset += digitWidth - 2;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, hours % 10 * digitWidth, 0, digitWidth, digitHeight);
			offset += digitWidth;
			GraphicsUtil.drawRegion(g, this.digitsImage, 110 - offset, 10, hours / 10 * digitWidth, 0, digitWidth, digitHeight);
			int scoreX = this.rightEdge - GraphicsUtil.imageWidth(this.scoreImage) - 2;
			GraphicsUtil.drawImage(g, this.scoreImage, scoreX, 2);
			// The icon shows on even phases and blinkPhase stops at 4, so it blinks twice and then
			// stays visible.
			if(this.lastSelectedIndex != -1) {
				if((this.blinkPhase & 1) == 0) {
					scoreX += 20;
					this.selectorSprite.draw(g, 0, scoreX, 8);
					if(this.pieceCount != 0) {
						int pieceType = this.pieces[this.lastSelectedIndex][5];
						this.pieceSprite.draw(g, pieceType, scoreX + 2, 8);
					}
				}

				if(this.blinkPhase < 4) {
					++this.blinkPhase;
				}
			}

			GameScreen.setBoardIndex(1);
			// The clock steps once every 15 frames. In mode 2 it counts down, and at zero it sets
			// time up and game over without resetting tickCount. Other modes count up and stop at
			// 216000, which is 60 hours.
			if(!this.pieceLanded && !this.isFinished) {
				++this.tickCount;
				if(this.tickCount > 14) {
					if(this.mode == 2) {
						if(this.elapsedTime <= 0) {
							this.isTimeUp = true;
							this.isGameOver = true;
						} else {
							--this.elapsedTime;
							this.tickCount = 0;
						}
					} else {
						if(this.elapsedTime < 216000) {
							++this.elapsedTime;
						}

						this.tickCount = 0;
					}
				}
			}

			if(this.isFinished) {
				// The panel box is 80% of the width and 70% of the height, with the height capped
				// at 416, and it is centred; a 240 by 320 view gives a 192 by 224 box at (24, 48).
				int panelWidth = GameScreen.boardViews[0].width;
				int panelHeight;
				if((panelHeight = GameScreen.boardViews[0].height) > 416) {
					panelHeight = 416;
				}

				int boxWidth = panelWidth * 80 / 100;
				int boxHeight = panelHeight * 70 / 100;
				int boxX = panelWidth - boxWidth >> 1;
				int boxY = (panelHeight - boxHeight) / 2;
				GameScreen.palette.setRegion(boxX, boxY, boxWidth, boxHeight, 2);
				FontSprite.reset();
				GameScreen.palette.setRegion(boxX, boxY, boxWidth, boxHeight, 2);
				char[] text = GameScreen.getString(73).toCharArray();
				// wrapText returns the line count, which sizes the panel before it is drawn on
				// board view 0.
				int lines = GameScreen.fontSprite.wrapText(text, boxWidth - GameScreen.palette.getMargin(), false);
				GameScreen.palette.setSize(boxWidth, lines);
				GameScreen.palette.visible = true;
				GameScreen.pushClip();
				GameScreen.setBoardIndex(0);
				GameScreen.palette.draw(g, false, false);
				GameScreen.popClip();
			} else {
				// While the round is neither over nor cleared, no result panel is drawn.
				if(!this.isGameOver && !this.isCleared) {
					break;
				}

				int panelWidth = GameScreen.boardViews[0].width;
				int panelHeight;
				if((panelHeight = GameScreen.boardViews[0].height) > 416) {
					panelHeight = 416;
				}

				int boxWidth = panelWidth * 80 / 100;
				int boxHeight = panelHeight * 70 / 100;
				int boxX = panelWidth - boxWidth >> 1;
				int boxY = (panelHeight - boxHeight) / 2;
				GameScreen.palette.setRegion(boxX, boxY, boxWidth, boxHeight, 2);
				FontSprite.reset();
				GameScreen.palette.setRegion(boxX, boxY, boxWidth, boxHeight, 2);
				// Time up shows only string 86; any other game over shows strings 93, 78, the
				// score and 94.
				if(this.isGameOver) {
					char[] text;
					if(this.isTimeUp) {
						text = GameScreen.getString(86).toCharArray();
					} else {
						text = FontSprite.join(GameScreen.getString(93).toCharArray(), GameScreen.fontSprite.toChars("\n\n"));
						text = FontSprite.join(FontSprite.join(text, GameScreen.getString(78).toCharArray()), GameScreen.fontSprite.toChars("" + this.moveCount + "\n\n"));
						text = FontSprite.join(text, GameScreen.getString(94).toCharArray());
					}

					int lines = GameScreen.fontSprite.wrapText(text, boxWidth - GameScreen.palette.getMargin(), false);
					GameScreen.palette.setSize(boxWidth, lines);
					GameScreen.palette.visible = true;
					GameScreen.pushClip();
					GameScreen.setBoardIndex(0);
					GameScreen.palette.draw(g, false, false);
					GameScreen.popClip();
				} else if(this.isCleared) {
					// The cleared panel lists the score, the starting piece count (parMoves), the
					// time bonus and the speed bonus, each under its label string.
					char[] text = FontSprite.join(GameScreen.getString(80).toCharArray(), GameScreen.fontSprite.toChars("\n\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(78).toCharArray()), GameScreen.fontSprite.toChars("" + this.moveCount + "\n\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(89).toCharArray()), GameScreen.fontSprite.toChars("\n\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(83).toCharArray()), GameScreen.fontSprite.toChars("\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(90).toCharArray()), GameScreen.fontSprite.toChars("\n" + this.parMoves + "\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(91).toCharArray()), GameScreen.fontSprite.toChars("\n" + this.timeBonus + "\n"));
					text = FontSprite.join(FontSprite.join(text, GameScreen.getString(92).toCharArray()), GameScreen.fontSprite.toChars("\n" + this.speedBonus + "\n"));
					int lines = GameScreen.fontSprite.wrapText(text, boxWidth - GameScreen.palette.getMargin(), false);
					GameScreen.palette.setSize(boxWidth, lines);
					GameScreen.palette.visible = true;
					GameScreen.pushClip();
					GameScreen.setBoardIndex(0);
					GameScreen.palette.draw(g, false, false);
					GameScreen.popClip();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Measures the loaded images and places the title, cursor, button and knob on screen; it must
	 * run after loading, and it resets the cursor to the view centre.
	 */
	void layoutImages() {
		this.titleWidth = GraphicsUtil.imageWidth(this.titleImage);
		this.titleHeight = GraphicsUtil.imageHeight(this.titleImage);
		this.titleX = (this.viewWidth - this.titleWidth) / 2;
		// Centring uses 120% of the title height, which lifts the title slightly above the true
		// centre.
		this.titleY = (this.viewHeight - this.titleHeight * 120 / 100) / 2;
		this.scrollX = this.viewWidth / 2;
		this.scrollY = this.viewHeight / 2;
		this.dragBaseX = this.scrollX;
		this.dragBaseY = this.scrollY;
		GraphicsUtil.imageWidth(this.cursorImage);
		this.cursorHeight = GraphicsUtil.imageHeight(this.cursorImage);
		int right = this.rightEdge;
		int bottom = this.bottomEdge;
		this.buttonWidth = GraphicsUtil.imageWidth(this.buttonImage);
		this.buttonHeight = GraphicsUtil.imageHeight(this.buttonImage);
		// buttonX and buttonY are the button's centre, 2 pixels in from the bottom-right corner;
		// the knob sits two button widths to its left.
		this.buttonX = right - (this.buttonWidth >> 1) - 2;
		this.buttonY = bottom - (this.buttonHeight >> 1) - 2;
		GraphicsUtil.imageWidth(this.knobImage);
		this.knobHeight = GraphicsUtil.imageHeight(this.knobImage);
		this.knobX = this.buttonX - (this.buttonWidth << 1);
		this.knobY = bottom - (this.knobHeight >> 1) - 2;
	}

	/**
	 * Builds pieces from the level resource, 4 bytes per piece, with & 255 reading each byte as
	 * 0..255; trailing bytes short of a full piece are ignored. Board size comes from the largest
	 * half column and half row: a maximum column of 13 gives boardCols 7 and gridWidth 14. If an
	 * exception occurs, a message is printed and parMoves stays 0.
	 */
	private void loadLevel() {
		try {
			int levelId = this.levelIndex + this.mode * 12;
			byte[] data = ResourceLoader.loadBytes(this.levelResourceIds[levelId], 1);
			int maxCol = -1;
			int maxRow = -1;
			int pos = 0;
			this.pieceCount = 0;
			this.parMoves = 0;
			int count = data.length / 4;
			this.pieces = new int[count][7];

			// each piece is stored as column, row, layer and type
			for(int i = 0; i < count; ++i) {
				int col = data[pos++] & 255;
				int row = data[pos++] & 255;
				int layer = data[pos++] & 255;
				int pieceType = data[pos++] & 255;
				this.pieces[i][0] = col;
				this.pieces[i][1] = row;
				this.pieces[i][2] = layer;
				this.pieces[i][5] = pieceType;
				++this.pieceCount;
				if(col / 2 > maxCol) {
					maxCol = col / 2;
				}

				if(row / 2 > maxRow) {
					maxRow = row / 2;
				}
			}

			this.boardCols = maxCol + 1;
			this.boardRows = maxRow + 1;
			this.gridWidth = this.boardCols << 1;
			this.gridHeight = this.boardRows << 1;
			this.occupancy = new byte[this.gridHeight][this.gridWidth];
			this.computeLocations();
			this.computeSelectable();
			// start on the first free cell of the grid
			search:
			for(int row = 0; row < this.gridHeight; ++row) {
				for(int col = 0; col < this.gridWidth; ++col) {
					// Scans row by row for the first free cell, then selects a free piece at that
					// cell; several pieces can share a cell on different layers.
					if(this.occupancy[row][col] == 1) {
						this.cursorCol = col;
						this.cursorRow = row;
						for(int i = 0; i < this.pieceCount; ++i) {
							if(this.pieces[i][6] == 1 && this.pieces[i][0] == col && this.pieces[i][1] == row) {
								this.selectedIndex = i;
								this.cursorCol = col;
								this.cursorRow = row;
								break;
							}
						}

						break search;
					}
				}
			}

			// Set last, so that parMoves holds the starting count that scoring later subtracts
			// from.
			this.parMoves = this.pieceCount;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ChargerBoard: ").append(e.toString()).toString());
			return;
		}
	}

	/**
	 * Clears the grid, then marks as free every piece that no piece on its own layer or the next
	 * layer overlaps and that has at least one side open. Sides count only pieces exactly two
	 * columns away with a row within ±1, and pieces within one column and one row count as
	 * overlapping. For example, a piece at column 4, row 2, layer 0 is locked when others sit at
	 * (2, 2, 0) and (6, 3, 0).
	 */
	void computeSelectable() {
		try {
			for(int row = 0; row < this.gridHeight; ++row) {
				for(int col = 0; col < this.gridWidth; ++col) {
					this.occupancy[row][col] = 0;
				}
			}

			// a piece is free when nothing covers it and at least one side is open
			for(int i = 0; i < this.pieceCount; ++i) {
				this.pieces[i][6] = 0;
				int col = this.pieces[i][0];
				int row = this.pieces[i][1];
				int layer = this.pieces[i][2];
				boolean rightBlocked = false;
				boolean leftBlocked = false;
				boolean free = true;

				for(int j = 0; j < this.pieceCount; ++j) {
					if(j == i) {
						continue;
					}

					int otherCol = this.pieces[j][0];
					int otherRow = this.pieces[j][1];
					int otherLayer = this.pieces[j][2];
					if(layer == otherLayer || layer + 1 == otherLayer) {
						if(col - 2 == otherCol && row == otherRow) {
							leftBlocked = true;
						}

						if(col - 2 == otherCol && row + 1 == otherRow) {
							leftBlocked = true;
						}

						if(col - 2 == otherCol && row - 1 == otherRow) {
							leftBlocked = true;
						}

						if(col + 2 == otherCol && row == otherRow) {
							rightBlocked = true;
						}

						if(col + 2 == otherCol && row + 1 == otherRow) {
							rightBlocked = true;
						}

						if(col + 2 == otherCol && row - 1 == otherRow) {
							rightBlocked = true;
						}

						// This check sits inside the inner loop so that the scan stops as soon as
						// both sides are known to be blocked.
						if(leftBlocked && rightBlocked) {
							free = false;
							break;
						}

						if(col == otherCol && row == otherRow) {
							free = false;
							break;
						}

						if(col == otherCol && row + 1 == otherRow) {
							free = false;
							break;
						}

						if(col == otherCol && row - 1 == otherRow) {
							free = false;
							break;
						}

						if(col - 1 == otherCol && row == otherRow) {
							free = false;
							break;
						}

						if(col - 1 == otherCol && row + 1 == otherRow) {
							free = false;
							break;
						}

						if(col - 1 == otherCol && row - 1 == otherRow) {
							free = false;
							break;
						}

						if(col + 1 == otherCol && row == otherRow) {
							free = false;
							break;
						}

						if(col + 1 == otherCol && row + 1 == otherRow) {
							free = false;
							break;
						}

						if(col + 1 == otherCol && row - 1 == otherRow) {
							free = false;
							break;
						}
					}
				}

				if(free) {
					this.pieces[i][6] = 1;
					this.occupancy[row][col] = 1;
				}
			}

		} catch (Exception e) {
			System.out.println(new StringBuffer().append("SetAllSelectable ERREURE: ").append(e.toString()).toString());
			return;
		}
	}

	/**
	 * Projects column, row and layer to screen offsets with integer maths: x = col * 21 / 2 - row
	 * * 9 and y = row * 9 + col * 9 / 2 - layer * 6. For example, column 4, row 2, layer 1 gives
	 * (24, 30). Higher layers move up by 6 pixels each.
	 */
	private void computeLocations() {
		try {
			this.minX = 0;
			this.minY = 0;
			this.maxX = -1;
			this.maxY = -1;

			// The bounds start at min 0 and max -1 and are updated with else-if, so a value only
			// moves one bound per piece.
			for(int i = 0; i < this.pieceCount; ++i) {
				int col = this.pieces[i][0];
				int row = this.pieces[i][1];
				int layer = this.pieces[i][2];
				int x = col * 21 / 2 - row * 18 / 2 + 0;
				int y = row * 18 / 2 + col * 9 / 2 - layer * 6;
				this.pieces[i][3] = x;
				this.pieces[i][4] = y;
				if(x > this.maxX) {
					this.maxX = x;
				} else if(x < this.minX) {
					this.minX = x;
				}

				if(y > this.maxY) {
					this.maxY = y;
				} else if(y < this.minY) {
					this.minY = y;
				}
			}

			this.maxX += 32;
			this.minX -= 32;
			this.maxX += 32;
			this.maxY += 31;
			// The origin depends on levelIndex only, not on mode.
			this.originX = this.xOffsets[this.levelIndex];
			this.originY = this.yOffsets[this.levelIndex];
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ComputeAllLocXY ERREURE: ").append(e.toString()).toString());
			return;
		}
	}

	/**
	 * While playing, arrow key codes -1..-4 move the selection, and the key is cleared so that it
	 * acts once. After the round ends it waits for menuPhase 2 to choose cleared or game over, and
	 * a later menuPhase 2 moves to state 3.
	 */
	void handleInput() {
		if(!this.isGameOver && !this.isCleared) {
			if(!this.pieceLanded) {
				int dx = 0;
				int dy = 0;

				try {
					switch(GameScreen.keyCode) {
					case -4:
						dx = 1;
						break;
					case -3:
						dx = -1;
						break;
					case -2:
						dy = 1;
						break;
					case -1:
						dy = -1;
						break;
					default:
						break;
					}

					GameScreen.keyCode = 0;
					if(dx != 0) {
						// The direction code passed on equals the original key code: -3 left, -4
						// right, -1 up, -2 down.
						this.moveSelection(this.selectedIndex, dx < 0?-3:-4);
						return;
					}

					if(dy != 0) {
						this.moveSelection(this.selectedIndex, dy < 0?-1:-2);
					}
					return;
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("DepSelector()...ERREURE...").append(e.toString()).toString());
					return;
				}

			}

			if(GameScreen.menuPhase == 2) {
				if(this.pieceCount == 0) {
					this.isCleared = true;
				} else {
					this.isGameOver = true;
				}

				FontSprite.textX = 0;
				FontSprite.textY = 0;
				GameScreen.startMenu(101, -5, 3);
			}
		} else {
			if(GameScreen.menuPhase == 2) {
				this.state = 3;
			}

		}
	}

	/**
	 * Moves the grid cursor to the selected piece; an out-of-range index is caught and the cursor
	 * stays where it was.
	 */
	void updateSelection() {
		try {
			this.cursorCol = this.pieces[this.selectedIndex][0];
			this.cursorRow = this.pieces[this.selectedIndex][1];
		} catch (Exception e) {
		}
	}

	/**
	 * Considers only free pieces strictly beyond the current one along screen x (left and right)
	 * or screen y (up and down). It picks the nearest of them and keeps the current selection when
	 * there is none.
	 */
	private void moveSelection(int from, int direction) {
		int count = this.pieceCount;
		int fromX = this.pieces[from][3];
		int fromY = this.pieces[from][4];
		this.bestTarget = -1;
		switch(direction) {
		case -4:
			for(int i = 0; i < count; ++i) {
				if(i != from && this.pieces[i][6] == 1 && fromX < this.pieces[i][3]) {
					this.considerTarget(from, i);
				}
			}
			break;
		case -3:
			for(int i = 0; i < count; ++i) {
				if(i != from && this.pieces[i][6] == 1 && fromX > this.pieces[i][3]) {
					this.considerTarget(from, i);
				}
			}
			break;
		case -2:
			for(int i = 0; i < count; ++i) {
				if(i != from && this.pieces[i][6] == 1 && fromY < this.pieces[i][4]) {
					this.considerTarget(from, i);
				}
			}
			break;
		case -1:
			for(int i = 0; i < count; ++i) {
				if(i != from && this.pieces[i][6] == 1 && fromY > this.pieces[i][4]) {
					this.considerTarget(from, i);
				}
			}
			break;
		default:
			break;
		}

		if(this.bestTarget != -1) {
			this.selectedIndex = this.bestTarget;
			this.updateSelection();
		}

	}

	// keeps the candidate closest to the piece at index from
	private void considerTarget(int from, int candidate) {
		// The first candidate is taken outright; later ones replace it only when strictly closer,
		// so on a tie the lower index stays.
		if(this.bestTarget == -1) {
			this.bestTarget = candidate;
			return;
		}

		if(GraphicsUtil.distance(this.pieces[from][3] - this.pieces[this.bestTarget][3], this.pieces[from][4] - this.pieces[this.bestTarget][4]) > GraphicsUtil.distance(this.pieces[from][3] - this.pieces[candidate][3], this.pieces[from][4] - this.pieces[candidate][4])) {
			this.bestTarget = candidate;
		}
	}
}
