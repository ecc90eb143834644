/*
 * Runs one board of a pair-matching game: a staged loading animation, then per-frame drawing of
 * layered pieces, the HUD clock and result panels, plus key and pointer selection. render drives a
 * state machine in state: state 1 loads one asset every two frames and, after 48 frames, calls
 * loadLevel and possibly loadState before switching to state 2; handleInput later sets state 3.
 * Each row of pieces holds grid column, row, layer, two screen offsets, sprite frame and a
 * selectable flag. loadLevel and loadState fill the grid columns, and computeLayout and
 * updateSelectable must then rerun to derive the rest. When no two selectable pieces share a
 * frame, render scores the board, and saveState and loadState share one field order through
 * SaveStore.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MathGame
{
  /**
   * Board origin x for each level, read by computeLayout with levelIndex alone; 36 entries made of
   * the same twelve values repeated three times.
   */
  private final int[] xOffsets = {
    71,88,90,89,100,84,101,95,
    102,101,101,101,
    71,88,90,89,100,84,101,95,
    102,101,101,101,
    71,88,90,89,100,84,101,95,
    102,101,101,101
  };
  /**
   * Board origin y for each level, paired entry for entry with xOffsets.
   */
  private final int[] yOffsets =
  {
    92,80,77,86,76,84,72,79,
    76,69,92,73,
    92,80,77,86,76,84,72,79,
    76,69,92,73,
    92,80,77,86,76,84,72,79,
    76,69,92,73
  };

  /**
   * Vertical bob in pixels for the selected piece while the pointer is over it, indexed by
   * bobPhase; it rises to 6 pixels up and returns to 0 over seven frames.
   */
  private final int[] bobOffsets =
  { 0,-3,-5,-6,-5,-3,0 };
  private Sprite chargerSprite;
  private Sprite selectorSprite;
  /**
   * Offset from a piece's drawing point to its pick point; render takes a piece when the cursor is
   * under 10 away from (x+11, y+10).
   */
  private static final int CURSOR_OFS_X=11;
  private static final int CURSOR_OFS_Y=10;

  /**
   * Kept in 0..6 by render, which resets it to 0 on any frame where no piece is under the pointer.
   */
  private int bobPhase;
  private static final int CW = 14; //Chip width
  private static final int Ch1 = 12; //Chip height
  /**
   * Resource ids handed to GraphicsUtil.loadImage and Sprite during the state 1 loading steps.
   */
  private static final int ID_ARROW=66;
  private static final int ID_BOARD=67;
  private static final int ID_STEP=68;
  private static final int ID_BANNER=94;
  private static final int ID_CHARGERS=95;
  private static final int ID_SELECTX=96;
  private static final int ID_HUD=97;
  private static final int ID_PAUSEBUTTON=98;
  private static final int ID_HUDLEFT=99;
  private static final int ID_HUDRIGHT=100;
  private static final int ID_NAVCUR=101;
  
  /**
   * Read as levelIds[levelIndex + difficulty*12] in loadLevel, so each difficulty owns a block of
   * twelve consecutive level resources.
   */
  private final int[] levelIds={
    5,6,7,8,9,10,11,12,
    13,14,15,16,17,18,19,20,
    21,22,23,24,25,26,27,28,
    29,30,31,32,33,34,35,36,
    37,38,39,40
  };
  /**
   * Frame count of the state 1 loading sequence; render increments it once per call and finishes
   * loading at 48.
   */
  int animStep;
  int screenWidth;
  int screenHeight;
  int screenRight;
  int screenBottom;
  private Image bannerImage;
  private Image hudImage;
  private Image digitsImage;
  private Image pauseImage;
  private Image arrowImage;
  private Image boardImage;
  private Image stepImage;
  private Image backgroundImage;
  private Image cursorImage;
  private int bannerWidth;
  private int bannerHeight;
  private int bannerX;
  private int bannerY;
  /**
   * Number of same-frame pairs among selectable pieces, recounted every state 2 frame; zero ends
   * the level.
   */
  private int pairCount;
  private int levelIndex;
  private Image hudLeftImage;
  private Image hudRightImage;
  private int hudWidth;
  private int hudHeight;
  int hudX;
  int hudY;
  private int hudLeftHeight;
  int hudLeftX;
  int hudLeftY;
  /**
   * Scratch result for moveSelection: reset to -1, set by chooseNearest to the best candidate, and
   * left at -1 when nothing lies in the requested direction.
   */
  int selectedIndex = -1;
  /**
   * Set once pairCount reaches 0; it stops the clock and makes the scoring block run only once.
   */
  private boolean cleared;
  private boolean failed;
  private boolean gameOver;
  private boolean timedOut;
  boolean bonusMode;
  int difficulty;
  /**
   * 1 runs the loading animation, 2 plays the board; handleInput sets 3 once a result panel is
   * dismissed.
   */
  int state;
  private int score;
  /**
   * Render calls since the last clock second.
   */
  private int secondTicks;
  private int timeLeft; //Time in seconds
  private int difficultyBonus; //Difficulty bonus
  private int timeBonus; //Time remaining bonus
  private int totalPieces; //Total number of object to delete
  int blinkCounter;
  private int xBase;
  private int yBase;
  private int minX;
  private int minY;
  private int maxX;
  private int maxY;
  private int gridRows;
  private int gridCols;
  private int gridWidth2;
  private int gridHeight2;
  int pieceCount;
  /**
   * Seven ints per piece: 0 grid column, 1 grid row, 2 layer, 3 and 4 screen offsets from
   * computeLayout, 5 sprite frame, 6 selectable flag from updateSelectable.
   */
  int[][] pieces;
  /**
   * Indexed [row][column], holding 1 where a selectable piece sits; sized gridHeight2 by
   * gridWidth2 and refilled by updateSelectable.
   */
  private byte[][] selectableGrid;
  /**
   * Index into pieces of the piece drawn as selected; moved by keys through moveSelection and by
   * the pointer in render.
   */
  private int selectedPiece;
  private int cursorCol;
  private int cursorRow;
  /**
   * -1 means none; the HUD preview and the hover selector frames only appear for other values.
   */
  int hoveredPiece;
  /**
   * While the pointer is down the cursor is targetX/Y plus the drag offset; otherwise targetX/Y
   * follows the cursor, so the next drag starts where the last one ended.
   */
  private int cursorX;
  private int cursorY;
  private int targetX;
  private int targetY;


/**
 * Writes five flags, sixteen ints, then four bytes per piece (columns 0, 1, 2 and 5) in exactly
 * the order loadState reads them; screen offsets and the selectable flag are left out because
 * loading recomputes them. Any exception is swallowed, so a failed save gives no sign.
 */
public final void saveState()
{
  try{
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    DataOutputStream dos=new DataOutputStream(baos);

    dos.writeBoolean(cleared);
    dos.writeBoolean(failed);
    dos.writeBoolean(gameOver);
    dos.writeBoolean(timedOut);
    dos.writeBoolean(bonusMode);
    dos.writeInt(levelIndex);
    dos.writeInt(difficulty);
    dos.writeInt(score);
    dos.writeInt(secondTicks);
    dos.writeInt(timeLeft);
    dos.writeInt(difficultyBonus);
    dos.writeInt(timeBonus);
    dos.writeInt(totalPieces);
    dos.writeInt(pieceCount);
    dos.writeInt(selectedPiece);
    dos.writeInt(cursorCol);
    dos.writeInt(cursorRow);
    dos.writeInt(hoveredPiece);
    dos.writeInt(gridCols);
    dos.writeInt(gridRows);
    dos.writeInt(blinkCounter);
    // writeByte keeps only the low eight bits of each value; loadLevel fills these columns from
    // single bytes.
    for(int p=0;p<pieceCount;p++){
      dos.writeByte(pieces[p][0]);
      dos.writeByte(pieces[p][1]);
      dos.writeByte(pieces[p][2]);
      dos.writeByte(pieces[p][5]);
    }
    dos.flush();
    // The stream goes to SaveStore for the slot chosen in GameScreen before it is closed.
    SaveStore.save(baos,GameScreen.selectedSlot);
    baos.close();
    dos.close();
  }catch(Exception ex){}
}

/**
 * Restores the fields saveState wrote, in the same order, then rebuilds pieces and a fresh
 * selectableGrid from the saved grid size. computeLayout and updateSelectable run even when the
 * slot holds nothing, so columns 3, 4 and 6 always match whatever pieces holds afterwards.
 */
private void loadState()
{
  byte[] cardArr=SaveStore.load(GameScreen.selectedSlot);
  if(cardArr!=null){
    ByteArrayInputStream bais= new ByteArrayInputStream(cardArr);
    DataInputStream dis= new DataInputStream(bais);
    try{
      cleared=dis.readBoolean();
      failed=dis.readBoolean();
      gameOver=dis.readBoolean();
      timedOut=dis.readBoolean();
      bonusMode=dis.readBoolean();
      levelIndex=dis.readInt();
      difficulty=dis.readInt();
      score=dis.readInt();
      secondTicks=dis.readInt();
      timeLeft=dis.readInt();
      difficultyBonus=dis.readInt();
      timeBonus=dis.readInt();
      totalPieces=dis.readInt();
      pieceCount=dis.readInt();
      selectedPiece=dis.readInt();
      cursorCol=dis.readInt();
      cursorRow=dis.readInt();
      hoveredPiece=dis.readInt();
      gridCols=dis.readInt();
      gridRows=dis.readInt();
      blinkCounter=dis.readInt();

      // Columns 3, 4 and 6 start at zero here and are filled by the computeLayout and
      // updateSelectable calls at the end.
      pieces=new int[pieceCount][7];
      gridWidth2=gridCols<<1;
      gridHeight2=gridRows<<1;
      selectableGrid=new byte[gridHeight2][gridWidth2];

      for(int p=0;p<pieceCount;p++)
      {
        pieces[p][0]=dis.readByte();
        pieces[p][1]=dis.readByte();
        pieces[p][2]=dis.readByte();
        pieces[p][5]=dis.readByte();
      }

      bais.close();
      dis.close();
      // resetPending only runs for a non-bonus save; a read error jumps past it along with the
      // rest of the restore.
      if(!bonusMode){
        GameScreen.resetPending();
      }
    }catch(Exception ex){}
  }
  computeLayout();
  updateSelectable();
}


  /**
   * Draws one frame and advances the game: state 1 steps the loading animation, and state 2 draws
   * board, cursor and HUD, detects the end of the level, ticks the clock and shows any panel. The
   * clock counts calls, so it must be called once per frame.
   */
  public final void render(Graphics g)
  {
    int fw,fh;
    switch(state){
      case 1:
      {
        SoftKeys.paint(g);
        // Each even step loads one asset, spreading the work over frames; everything is loaded by
        // step 22, well before the layout at step 48 reads the sizes.
        switch(animStep)
        {
          case 0:
            arrowImage=GraphicsUtil.loadImage(ID_ARROW,4);
            boardImage=GraphicsUtil.loadImage(ID_BOARD,4);
            stepImage=GraphicsUtil.loadImage(ID_STEP,4);
          break;
          case 2:
            bannerImage=GraphicsUtil.loadImage(ID_BANNER,12);
          break;
          case 4:
            chargerSprite=new Sprite(ID_CHARGERS,12,7,4);
            break;
          case 6:
            selectorSprite=new Sprite(ID_SELECTX,12,4,1);
            break;
          case 8:
            hudImage=GraphicsUtil.loadImage(ID_HUD,12);
            break;
          case 10:
            pauseImage=GraphicsUtil.loadImage(ID_PAUSEBUTTON,12);
            break;
          case 12:
            hudLeftImage=GraphicsUtil.loadImage(ID_HUDLEFT,12);
            break;
          case 14:
            hudRightImage=GraphicsUtil.loadImage(ID_HUDRIGHT,12);
            break;
          case 16:
            cursorImage=GraphicsUtil.loadImage(ID_NAVCUR,12);
            break;
          case 20:
            digitsImage=GraphicsUtil.loadImage(63,4);
            break;
          case 22:
            backgroundImage=GraphicsUtil.loadImage(59,4);
            break;
        }
        animStep++;
        // boardImage and stepImage are loaded at step 0, earlier in the same call that first reads
        // these sizes.
        int dw=GraphicsUtil.getWidth(boardImage);
        int dh=GraphicsUtil.getHeight(boardImage);
        
        // The progress bar grows linearly with animStep: a 96 pixel step image at animStep 24
        // shows 96*24/48 = 48 pixels, centred on the board image.
        int sw=GraphicsUtil.getWidth(stepImage)*animStep/48;
        int sh=GraphicsUtil.getHeight(stepImage);
        
        fw=GraphicsUtil.getWidth(arrowImage);
        fh=GraphicsUtil.getHeight(arrowImage);
        
        int dx=(screenWidth - dw)/2;
        int dy=screenHeight/2;
        
        GraphicsUtil.drawImage(g, boardImage, dx, dy);
        GraphicsUtil.drawRegion(g, stepImage, dx+ ((dw-sw)/2), dy+ ((dh-sh)/2),0,0,sw,sh);
        GraphicsUtil.drawImage(g, arrowImage, dx+ ((dw-fw)/2), dy-fh);
        // After 48 frames the level is set up: flags, clock, cursor and HUD positions are reset,
        // then loadLevel runs and a saved game may overwrite it.
        if(animStep>=48)
        {
          cleared=false;
          failed=false;
          gameOver=false;
          timedOut=false;
          bonusMode=false;
          bannerWidth=GraphicsUtil.getWidth(bannerImage);
          bannerHeight=GraphicsUtil.getHeight(bannerImage);
          bannerX=(screenWidth - bannerWidth)/2;
          // The banner is centred as if it were 20% taller: screen height 320 and banner height 50
          // give (320 - 60)/2 = 130.
          bannerY=(screenHeight -( bannerHeight*120/100))/2;
          secondTicks=0;
          timeLeft=0;
          // Difficulty 2 counts down from 900*4/3 = 1200 seconds and starts in bonusMode, which
          // shows the text 73 panel; the clock does not tick while bonusMode is set.
          if(difficulty==2)
          {
            timeLeft=900*4/3;
            bonusMode=true;
            
            GameScreen.showMessage(32,-5,3);
          }
          levelIndex=LevelMenu.selectedLevel;
          blinkCounter=0;
          cursorX=screenWidth/2;
          cursorY=screenHeight/2;
          targetX=cursorX;
          targetY=cursorY;
          fw=GraphicsUtil.getWidth(cursorImage);
          fh=GraphicsUtil.getHeight(cursorImage);
          int right=this.screenRight;
          int bottom=this.screenBottom;
          hudWidth=GraphicsUtil.getWidth(hudRightImage);
          hudHeight=GraphicsUtil.getHeight(hudRightImage);
          // The right HUD image is centred half its size in from the bottom right corner with a 2
          // pixel gap; the left one sits two HUD widths further left.
          hudX=right - (hudWidth>>1) - 2;
          hudY=bottom - (hudHeight>>1) - 2;
          fw=GraphicsUtil.getWidth(hudLeftImage);
          hudLeftHeight=GraphicsUtil.getHeight(hudLeftImage);
          hudLeftX=hudX-(hudWidth<<1);
          hudLeftY=bottom - (hudLeftHeight>>1) - 2;
          selectedPiece=0;
          cursorCol=0;
          cursorRow=0;
          hoveredPiece=-1;
          bobPhase=0;
          // loadLevel must come first: when the slot has no data, loadState's layout and
          // selectable passes work on the board loaded here.
          loadLevel();
          // With the slot flag off, the saved game is restored over the fresh level; with it on,
          // the flag is cleared and the fresh level is kept.
          if(!GameScreen.isSlotEnabled())
          {
            loadState();
          }else
            GameScreen.setSlotEnabled(false);
          
          state=2;
        }
      }
      return;
      case 2:
      {
        int startX;
        int startY;

        GameScreen.currentSlot=GameScreen.selectedSlot;
        GameScreen.pushViewport();
        GameScreen.setViewport(0);
        // One extra tile per axis is drawn and the block is centred, so the overhang splits
        // evenly: a 240 wide view with 64 pixel tiles gives 4 tiles, 256 pixels, starting at x =
        // -8.
        int tileW=GraphicsUtil.getWidth(backgroundImage);
        int tileH=GraphicsUtil.getHeight(backgroundImage);
        int numX = GameScreen.getViewWidth()/tileW + 1;
        int numY = GameScreen.getViewHeight()/tileH + 1;
        startX = (GameScreen.getViewWidth() - numX*tileW)>>1;
        startY = (GameScreen.getViewHeight() - numY*tileH)>>1;
        for(int i=0; i < numY; i++)
        {
          for(int j=0; j < numX; j++)
          {
            GraphicsUtil.drawImage(g, backgroundImage, startX + j*tileW, startY + i*tileH);
          }
        }
        GameScreen.popViewport();
        GraphicsUtil.drawImage(g, bannerImage, bannerX, bannerY);
        {
          int piece=-1;//piece highlighed from cursor.
          int hightlightedPiece=0;
          // A drag moves the cursor relative to where it rested when the drag began; it is held at
          // x 0 or more and y 20 or more.
          if(GameScreen.pointerDown){
            this.cursorX=this.targetX + GameScreen.dragX;
            this.cursorY=this.targetY + GameScreen.dragY;
            if(this.cursorX<0){
              this.cursorX=0;
            }else if(this.cursorX > this.screenWidth){
              this.cursorX= this.screenRight;
            }
            if(this.cursorY<20){
              this.cursorY=20;
            }else if(this.cursorY > this.screenBottom){
              this.cursorY= this.screenBottom;
            }
          }else{
            this.targetX=this.cursorX;
            this.targetY=this.cursorY;
          }
          // Advances the bob through 0..6 every frame.
          bobPhase++;
          bobPhase %= 7;

          //Drawing chargers
          for(int p=0; p< pieceCount; p++)
          {
            int cursorOffsetY=0;
            int x=xBase + pieces[p][3];
            int y=yBase + pieces[p][4];
            int colour=pieces[p][5]; //Sprite frame of that charger
            int selectable=pieces[p][6];
            // Non-selectable pieces get selector frame 0 and never react to the pointer or to
            // selection.
            if(selectable != 1)
            {
              selectorSprite.drawFrame(g,0, x, y);
              chargerSprite.drawFrame(g,colour, x, y);
              continue;
            }
            
            // A selectable piece whose pick point is under 10 from the cursor is recorded; if
            // several qualify, the last one in array order wins.
            if(GameScreen.pointerDown && (GameScreen.pointerX < screenWidth) && (GraphicsUtil.distance(x+CURSOR_OFS_X - this.cursorX, y+CURSOR_OFS_Y - this.cursorY) < 10))
            {
              //CURSOR_OFS_x - is the offset between the selection point (centre for the ship) and a good drawing point
              piece=p;
              cursorOffsetY=bobOffsets[bobPhase];
              hightlightedPiece = 1;
            }

            // Selected and hovered flashes frames 3 and 2; selected alone flashes 1 and 2 and
            // bobs; hovered alone flashes 3 and 2; otherwise difficulty 0 shows 3 and other
            // difficulties show 0. (frameCounter & 3) > 1 holds for 2 and 3, so each flash
            // switches every two frames.
            if(p == selectedPiece)
            {
              if(p == hoveredPiece)
              {
                if((GameScreen.frameCounter & 3) > 1)
                {
                  selectorSprite.drawFrame(g,3, x, y);
                }else
                {
                  selectorSprite.drawFrame(g,2, x, y);
                }
              }else{
                if((GameScreen.frameCounter & 3) > 1)
                {
                  selectorSprite.drawFrame(g,1, x, y+cursorOffsetY);
                }else
                {
                  selectorSprite.drawFrame(g,2, x, y+cursorOffsetY);
                }
              }
              
            }else{
              if(p == hoveredPiece)
              {
                if((GameScreen.frameCounter & 3) > 1)
                {
                  selectorSprite.drawFrame(g,3, x, y);
                }else
                {
                  selectorSprite.drawFrame(g,2, x, y);
                }
              }else{
                if(difficulty==0){
                  selectorSprite.drawFrame(g,3, x, y);
                }else{
                  selectorSprite.drawFrame(g,0, x, y);
                }
              }
            }
            // Only a selected piece that is not hovered bobs along with its selector.
            if(p== selectedPiece && p!=hoveredPiece)
            {
              chargerSprite.drawFrame(g, colour, x, y+cursorOffsetY);
            }else
            {
              chargerSprite.drawFrame(g, colour, x, y);
            }
          }
          
          //Now count the number of pairs
          int inPairs=0;

          // Counts unordered pairs of selectable pieces sharing a sprite frame: three selectable
          // pieces of one frame give 3, two frames with two pieces each give 2.
          for(int p=0; p < pieceCount - 1; p++)
          {
            int imageNumber=pieces[p][5];
            if(pieces[p][6] == 0)
              continue; //This piece is not selectable

            for(int j=p + 1; j < pieceCount; j++)
            {
              if((pieces[j][6] != 0) && (p != j) && (pieces[j][5]==imageNumber))
                inPairs++;
            }
          }
          pairCount=inPairs;
          if(hightlightedPiece == 0)
            bobPhase=0;

          // The pointer pick becomes the selection, and the grid cursor follows it.
          if(hightlightedPiece != 0 && (piece != -1))
          {
            selectedPiece=piece;
            syncCursor();
          }

          // The drag cursor is hidden once no pairs remain.
          if(GameScreen.pointerDown && GameScreen.pointerX < screenWidth && pairCount != 0)
          {
            GraphicsUtil.drawAnchored(g,cursorImage,cursorX, cursorY, Graphics.HCENTER | Graphics.TOP,0);
          }

          // No selectable pair left ends the level whether or not pieces remain.
          if(pairCount==0)
          {
            // no pairs left, so do the finish level stuff.
            if(!cleared)
            {
              // Base score is pieces removed; an emptied board triples it and adds a difficulty
              // bonus (150 for 0 or 1, 300 for 2) and a time bonus of 200*(900-elapsed)/900 when
              // elapsed is under 900 seconds. Clearing 40 pieces in 450 seconds on difficulty 1
              // gives 120 + 150 + 100 = 370.
              score=totalPieces - pieceCount;

              if(pieceCount==0)
              {
                score=score * 3;
                difficultyBonus=0;
                switch(difficulty)
                {
                  case 0:
                  case 1:
                    difficultyBonus=150;
                  break;

                  case 2:
                    difficultyBonus=300; //STOPWATCH MODE
                  break;
                }
                timeBonus=0;
                int elapsed=timeLeft;
                // In countdown mode elapsed is the time used out of 1200: with 900 left, elapsed
                // is 300 and the time bonus is 200*600/900 = 133.
                if(difficulty==2)
                  elapsed=900*4/3 - timeLeft;
                if(elapsed<900)
                {
                  timeBonus=200*(900-elapsed)/900;
                }
                score+=difficultyBonus;
                score+=timeBonus;
                // Marks cell difficulty*12 + levelIndex as done (difficulty 1, level 3 gives 15),
                // then stores the next level index modulo 12, so finishing index 11 stores 0.
                int slot=difficulty*12;
                slot+=levelIndex;
                GameScreen.cellUsed[GameScreen.selectedSlot][slot]=1;
                levelIndex++;
                GameScreen.slotPlayCount[GameScreen.selectedSlot][difficulty]= (levelIndex%12);

              }
              // recordScore runs for both outcomes, with only the base score when pieces remain.
              GameScreen.recordScore(GameScreen.selectedSlot,score,difficulty);
              
              if(pieceCount==0)
              {
                SoundPlayer.play(1,1);
              }else
              {
                SoundPlayer.play(2,1);
              }
            }
            // Runs on every frame while no pairs remain, not only on the first.
            GameScreen.showMessage(32,-5,3);
            cleared=true;
          }

        }

        // Draw HUD
        {
          Graphics g2= g;
          GameScreen.setViewport(0);
          int x;

          GraphicsUtil.drawAnchored(g2, hudRightImage, hudX, hudY, Graphics.HCENTER | Graphics.VCENTER,0);
          GraphicsUtil.drawAnchored(g2, hudLeftImage, hudLeftX, hudLeftY, Graphics.HCENTER | Graphics.VCENTER,0);
          
          
          // The digit strip holds 11 equal frames: 0 to 9 at dw*digit and a separator at dw*10.
          int dw=GraphicsUtil.getWidth(digitsImage);
          int dh=GraphicsUtil.getHeight(digitsImage);
          dw=dw/11;
          x=0;
          GraphicsUtil.drawImage(g2, hudImage, 2, 2);//Top-left hud panel
          int y = 9; //Clock digits
          int digit=0;
          int seconds=0;
          int minutes=0;
          int hours=0;
          // timeLeft 3725 splits into 1 hour, 2 minutes and 5 seconds.
          if(timeLeft!=0)
          {
            hours=timeLeft/3600;
            int rest=timeLeft%3600;
            minutes=rest/60;
            seconds=rest%60;
          }

          // Take care of second part => (sec)           
          digit=seconds%10;
          // Digits are drawn right to left from x 81: units, then tens one dw to the left, then a
          // separator; steps past a tens digit or a separator are dw-2, closing the gap.
          int ds=seconds/10;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-0, y, digit*dw,0,dw,dh);
          x=x+dw;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, ds*dw,0,dw,dh);
          x=x+(dw-2);
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, dw*10,0,dw,dh);
          x=x+(dw-2);
          digit=minutes%10;
          ds=minutes/10;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, digit*dw,0,dw,dh);
          x=x+dw;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, ds*dw,0,dw,dh);
          x=x+(dw-2);
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, dw*10,0,dw,dh);
          x=x+(dw-2);
          digit=hours%10;
          ds=hours/10;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, digit*dw,0,dw,dh);
          x=x+dw;
          GraphicsUtil.drawRegion(g2,digitsImage, 81-x, y, ds*dw,0,dw,dh);
          // The pause button sits 2 pixels in from the right edge, and x stays as the anchor for
          // the hovered piece preview.
          x=screenRight - GraphicsUtil.getWidth(pauseImage)-2;
          GraphicsUtil.drawImage(g2, pauseImage, x, 2);//pause button

          if(hoveredPiece != -1)
          {
            // The preview shows on even blinkCounter values and the counter stops at 4, so it
            // shows, hides, shows, hides, then stays visible.
            if(!((blinkCounter & 1) != 0))
            {
              x=x+10;
              y=Ch1 - 6; // Center of pause button
              selectorSprite.drawFrame(g2,0, x, y);
              // pieces[hoveredPiece] is only read while pieces remain.
              if(pieceCount != 0)
              {
                int colour=pieces[hoveredPiece][5];
                chargerSprite.drawFrame(g2,colour, x, y);
              }
            }
            if(blinkCounter < 4)
              blinkCounter++;
          }
          GameScreen.setViewport(1);

          //Set the time
          if(!cleared && !bonusMode)
          {
            // Difficulty 2 counts down and sets timedOut and gameOver once at zero; other
            // difficulties count up to a cap of 900*4*60 = 216000 seconds.
            secondTicks++;
            if(secondTicks > 14) //15 ticks per second
            {
              if(difficulty==2) //Stopwatch do countdown...
              {
                if(timeLeft <= 0)
                {
                  timedOut=true;
                  gameOver=true;
                }else
                {
                  timeLeft--;
                  secondTicks=0;
                }
              }
              else
              {
                if(timeLeft<900*4*60)
                {
                  timeLeft++;
                }
                secondTicks=0;
              }
            }
          }
        }
        
        
        // The panel is 80% by 70% of the view with height capped at 320, centred: a 240 by 400
        // view gives a 192 by 224 panel at (24, 48).
        if(bonusMode)
        {
          //Draw Bonus message
          int sw=GameScreen.viewports[0].width;
          int sh=GameScreen.viewports[0].height;
          
          if(sh>320)
            sh=320;

          int panelWidth= sw*80/100;
          int panelHeight= sh*70/100;
          int panelX= (sw-panelWidth) >>1;
          int panelY= (sh-panelHeight)/2;

          char[] text=null;

          // Bounds are set before and after the scroll reset; the content height comes from
          // wrapping the text to the panel width less its margin.
          GameScreen.panel.setBounds(panelX,panelY,panelWidth,panelHeight,2);
          TextFont.resetScroll();
          GameScreen.panel.setBounds(panelX,panelY,panelWidth,panelHeight,2);
          text=GameScreen.getText(73).toCharArray();
          
          GameScreen.panel.setContentSize(panelWidth
            , GameScreen.textFont.wrap(text
            , panelWidth - GameScreen.panel.getMargin()
            ,false
            )
            );

          GameScreen.panel.visible=true;
          GameScreen.pushViewport();
          GameScreen.setViewport(0);
          GameScreen.panel.paint(g,false,false);
          GameScreen.popViewport();
          // Leaves the switch before the result panel, so bonusMode takes priority over gameOver
          // and failed.
          break;
        }else if(gameOver || failed)
        {
          //Draw some cute message
          int sw=GameScreen.viewports[0].width;
          int sh=GameScreen.viewports[0].height;
          
          if(sh>320)
            sh=320;

          int panelWidth= sw*80/100;
          int panelHeight= sh*70/100;
          int panelX= (sw-panelWidth) >>1;
          int panelY= (sh-panelHeight)/2;

          char[] text=null;

          GameScreen.panel.setBounds(panelX,panelY,panelWidth,panelHeight,2);
          TextFont.resetScroll();
          GameScreen.panel.setBounds(panelX,panelY,panelWidth,panelHeight,2);
          // gameOver shows text 86 on timeout, otherwise text 93 with the score. failed is what
          // handleInput sets for an emptied board, so it shows the breakdown of total pieces,
          // difficulty bonus and time bonus.
          if(gameOver)
          {
            if(timedOut)
            {
              text=GameScreen.getText(86).toCharArray();
            }else
            {
              text=GameScreen.getText(93).toCharArray();
              text=TextFont.concat(text,GameScreen.textFont.toChars("\n\n"));
              text=TextFont.concat(text,GameScreen.getText(78).toCharArray());
              text=TextFont.concat(text,GameScreen.textFont.toChars(score + "\n\n"));
              text=TextFont.concat(text,GameScreen.getText(94).toCharArray());
            }
          }
          else
          {
            text=GameScreen.getText(80).toCharArray();
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n\n"));
            text=TextFont.concat(text,GameScreen.getText(78).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars(score + "\n\n"));

            text=TextFont.concat(text,GameScreen.getText(89).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n\n"));
            text=TextFont.concat(text,GameScreen.getText(83).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n"));
            text=TextFont.concat(text,GameScreen.getText(90).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n" + totalPieces +"\n"));
            text=TextFont.concat(text,GameScreen.getText(91).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n" + difficultyBonus +"\n"));
            text=TextFont.concat(text,GameScreen.getText(92).toCharArray());
            text=TextFont.concat(text,GameScreen.textFont.toChars("\n" + timeBonus +"\n"));
          }
          GameScreen.panel.setContentSize(panelWidth
            , GameScreen.textFont.wrap(text
            , panelWidth - GameScreen.panel.getMargin()
            ,false
            )
            );

          GameScreen.panel.visible=true;
          GameScreen.pushViewport();
          GameScreen.setViewport(0);
          GameScreen.panel.paint(g,false,false);
          GameScreen.popViewport();

        }
        break;
      }
    }
  }
  
  
  /**
   * Reads level resource levelIds[levelIndex + difficulty*12] as four bytes per piece: column,
   * row, layer, sprite frame; bytes past the last full group of four are ignored. The grid is
   * sized from the largest column and row halved, plus one, then doubled, so largest column 13
   * gives gridCols 7 and gridWidth2 14. It then runs layout and selectability and selects the
   * piece on the first selectable cell in row-major order. Exceptions are printed and stop the
   * load where it failed.
   */
  private void loadLevel()
  {

    try
    {
      byte[] levelBytes;
      int idx;
      int offset;
      int maxX;
      int maxY;
      int pf;
      int x;
      int y;
      int z;
      int k;

      idx=levelIndex + difficulty * 12;
      levelBytes=ResourceLoader.loadBytes(levelIds[idx],1);

      maxX=-1;
      maxY=-1;
      offset=0;
      pieceCount=0;
      totalPieces=0;
      pf=levelBytes.length / 4;
      pieces=new int[pf][7];
      for(int p=0;p<pf;p++){
        // & 0xFF reads each byte as 0..255.
        x=levelBytes[offset++] & 0xFF;
        y=levelBytes[offset++] & 0xFF;
        z=levelBytes[offset++] & 0xFF;
        k = levelBytes[offset++] & 0xFF;
        pieces[p][0]=x;
        pieces[p][1]=y;
        pieces[p][2]=z;
        pieces[p][5]=k;
        pieceCount++;
        //determine max
        if((x / 2) > maxX)
          maxX = (x / 2);
        if((y / 2) > maxY)
          maxY = (y / 2);
      }
      gridCols=(maxX + 1);
      gridRows=(maxY + 1);
      gridWidth2=gridCols<<1;
      gridHeight2=gridRows<<1;
      selectableGrid=new byte[gridHeight2][gridWidth2];
      computeLayout();
      
      System.out.println("DEBUG...GOTO SetAllSelectable");
      updateSelectable();
      System.out.println("DEBUG...SetAllSelectable OK");
      
      // Finds the first selectable cell scanning rows then columns; if no selectable piece matches
      // that cell, only the grid cursor moves.
      outer:for(int i=0;i<gridHeight2;i++){
        for(int j=0;j<gridWidth2;j++){
          if(selectableGrid[i][j]==1){
            cursorCol=j;
            cursorRow=i;
            {
              //GetFirstSelector
              x=cursorCol;y=cursorRow;
              for(k = 0;k<pieceCount;k++)
              {
                if(pieces[k][6] == 1 && pieces[k][0] == x && pieces[k][1] == y)
                {              
                  selectedPiece=k;
                  cursorCol=x;
                  cursorRow=y;
                  break;
                }
              }
            }
            break outer;
          }
        }
      }
      System.out.println("DEBUG...GetFirstSelector OK");
      // Kept as the starting count, which the score compares against pieceCount.
      totalPieces=pieceCount; // save original board size
      
    }catch(Exception ex)
    {
      System.out.println("ChargerBoard: " + ex.toString());
    }
  }
  /**
   * Recomputes column 6 and selectableGrid. A piece is blocked by any other piece on its own layer
   * or the one above that lies in columns x-1 to x+1 within one row of it, or when such pieces
   * occupy both column x-2 and x+2 within one row. Example: a piece at column 4, row 2, layer 0,
   * with layer 0 pieces at column 2 row 3 and column 6 row 2, is blocked; with only the column 6
   * piece it is selectable. Exceptions are printed and end the pass.
   */
  void updateSelectable()
  {
    int p;
    int x;
    int y;
    int z;
    int p1l;
    int m1l;
    int p1b;
    int m1b;
    int Up;
    int Dwn;
    int pof;
    boolean isSelectable;


    try
    {
      System.out.println("DEBUG...SetAllSelectable Start");
      for(int i=0;i<gridHeight2;i++){
        for(int j2=0;j2<gridWidth2;j2++){
          selectableGrid[i][j2]=0;
        }
      }
      System.out.println("DEBUG...SetAllSelectable Phase 1 Ok");
      for(p=0; p < pieceCount; p++)
      {
      
        pieces[p][6]=0; //Give our selectable flag, 0 non-selectable, 1 = is it.
        x=pieces[p][0];
        y=pieces[p][1];
        
        {//IsSelectable logic
          
          int self=p;
          MathGame game = MathGame.this;
          x = game.pieces[self][0];
          y = game.pieces[self][1];
          z = game.pieces[self][2];
          p1l = x + 2;
          m1l = x - 2;
          p1b = x + 1;
          m1b = x - 1;
          Up = y + 1;
          Dwn = y - 1;
          pof= z + 1;
          boolean bL=false;
          boolean bR=false;
          isSelectable=true;
          chk:
          for(int f = 0;f < game.pieceCount;f++)
          {
            if(f == self)
              continue;
            int xx = game.pieces[f][0];
            int yy = game.pieces[f][1];
            int zz = game.pieces[f][2];
            // Pieces on lower layers never block.
            if((z == zz) || (pof==zz))
            {
              if((m1l == xx) && (y == yy))
              {
                  bL=true;
              }
              if((m1l == xx) && (Up == yy))
              {
                  bL=true;
              }
              if((m1l == xx) && (Dwn == yy))
              {
                  bL=true;
              }

              if((p1l == xx) && (y == yy))
              {
                  bR=true;
              }
              if((p1l == xx) && (Up == yy))
              {
                  bR=true;
              }
              if((p1l == xx) && (Dwn == yy))
              {
                  bR=true;
              }
              // bL and bR persist across the loop, so two different pieces can set the two sides.
              if (bL && bR)
              {
                  isSelectable=false;
                  break chk;
              }
              
              // Any piece overlapping columns x-1 to x+1 in rows y-1 to y+1 blocks outright.
              if((x == xx) && (y == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((x == xx) && (Up == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((x == xx) && (Dwn == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((m1b == xx) && (y == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((m1b == xx) && (Up == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((m1b == xx) && (Dwn == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((p1b == xx) && (y == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((p1b == xx) && (Up == yy))
              {
                  isSelectable=false;
                  break chk;
              }
              if((p1b == xx) && (Dwn == yy))
              {
                  isSelectable=false;
                  break chk;
              }
            }
          }
          
          
        }

        if(isSelectable)
        {
          pieces[p][6]=1;
          // gridWidth2 and gridHeight2 exceed the largest loaded column and row by at least one,
          // so these indexes stay in range for loaded data.
          selectableGrid[y][x]=1;
        }
        System.out.println("DEBUG...SetAllSelectable boucle "+p);
      }
      System.out.println("DEBUG...SetAllSelectable Phase 2 Ok");

    }catch(Exception ex)
    {
      System.out.println("SetAllSelectable ERREURE: " + ex.toString());
    }
  }
  /**
   * Projects each piece to screen offsets x = column*7 - row*6 and y = row*6 + column*3 - layer*4,
   * so each layer draws 4 pixels higher. Column 4, row 2, layer 1 gives x = 28 - 12 = 16 and y =
   * 12 + 12 - 4 = 20. render adds xBase and yBase, taken per level from the offset tables.
   */
  private void computeLayout()
  {
    //Computes the x/y location of the pieces
    int xloc;
    int yloc;
    int off;
    int xloc2;
    int yloc2;
    int z;

    try
    {
      minX=0;
      minY=0;
      maxX=-1;
      maxY=-1;
      for(int i = 0;i<pieceCount;i++)
      {
        z = pieces[i][0];
        yloc = pieces[i][1];
        off = pieces[i][2]; // offset to show as boxses are 3d

        xloc2 = (z * CW / 2);
        yloc2 = (yloc * Ch1 / 2);
        xloc = xloc2 - yloc2;
        xloc = xloc + 0;
        yloc = ((yloc * Ch1 / 2) + ((z * 6 /2)) - (off<<2));
        pieces[i][3]=xloc;
        pieces[i][4]=yloc;
        // work out scalling
        if(xloc > maxX)
          maxX = xloc;
        else if(xloc < minX)
          minX = xloc;

        if(yloc > maxY)
          maxY = yloc;
        else if(yloc < minY)
          minY = yloc;
      }
      // add margins around the bounds
      maxX += 22;
      minX -= 22;
      maxX += 22;
      maxY += 21;
      
      // Both offset tables have 36 entries, so levelIndex must stay below 36 here.
      xBase=xOffsets[levelIndex];
      yBase=yOffsets[levelIndex];

    }catch(Exception ex)
    {
      System.out.println("ComputeAllLocXY ERREURE: " + ex.toString());
    }
  }
  /**
   * Handles one frame of keys in three phases: with a result panel shown, action key 2 sets state
   * 3; after the level ends, action key 2 picks the panel; while playing, key codes -4 and -3 move
   * the selection along screen x and -2 and -1 along screen y.
   */
  void handleInput()
  {
    if((gameOver || failed))
    {
      //Handle the input associated with failing or succeeding.
      if(GameScreen.actionKey == 2)
      {
        state=3;
      }
    }else{
      if(cleared)
      {
        if(GameScreen.actionKey == 2)
        {
          // An emptied board sets failed, which render shows with the bonus breakdown; pieces left
          // set gameOver, which shows only the score. The text scroll is reset so the panel starts
          // at its top.
          if(pieceCount == 0)
          {
            failed=true;
          }else
          {
            gameOver=true;
          }
          TextFont.scrollLine=0;
          TextFont.scrollOffset=0;
          GameScreen.showMessage(32,-5,3);
        }

      }else{

        int dx = 0;
        int dy = 0;
        {
          try
          {
            
            //Move the selection with the keys
            dx = 0;
            dy = 0;
            switch(GameScreen.keyCode)
            {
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
            }// end switch
            //if change in cursor
            if(dx!=0){
              // Key codes -3 and -4 use SELECT_ABOVE and SELECT_BELOW, which moveSelection
              // compares on screen x; -1 and -2 use SELECT_LEFT and SELECT_RIGHT, compared on
              // screen y.
              int d;
              if(dx < 0)
                d = MathGame.SELECT_ABOVE;
              else
                d = MathGame.SELECT_BELOW;
              moveSelection(selectedPiece, d);
            }else if(dy!=0){
              int d;
              if(dy < 0)
                d=SELECT_LEFT;
              else
                d=SELECT_RIGHT;
              moveSelection(selectedPiece, d);
            }
            return;
          }
          catch(Exception ex)
          {
            System.out.println("DepSelector()...ERREURE..." + ex.toString());
            return;
          }
            
        }
      }
    }
    
  }

  /**
   * Direction codes for moveSelection: BELOW and ABOVE compare screen x (column 3), RIGHT and LEFT
   * compare screen y (column 4).
   */
  private final static int SELECT_LEFT=-1;
  private final static int SELECT_RIGHT=-2;
  private final static int SELECT_ABOVE=-3;
  private final static int SELECT_BELOW=-4;
  /**
   * Among selectable pieces strictly past the current one on the chosen axis, picks the one whose
   * screen offsets are nearest by GraphicsUtil.distance; from x 16, BELOW considers only
   * selectable pieces with x above 16. If none qualifies the selection stays.
   */
  private void moveSelection(int piece, int d)
  {
    int count=pieceCount;

    int btx=pieces[piece][3];
    int ly=pieces[piece][4];
    selectedIndex=-1;

    switch(d)
    {
      case SELECT_BELOW:
        for(int i = 0;i < count;i++)
        {
          if(i == piece)
            continue; //Dont check me
          if((pieces[i][6] == 1) && (btx < pieces[i][3])){
            chooseNearest(piece,i);
          }
        }
        break;

      case SELECT_ABOVE:
        for(int i = 0;i < count;i++)
        {
          if(i == piece)
            continue;
          if((pieces[i][6] == 1) && (btx > pieces[i][3])){
            chooseNearest(piece,i);
          }
        }
        break;

        case SELECT_RIGHT:
        for(int i = 0;i < count;i++)
        {
          if(i == piece)
            continue;
          if((pieces[i][6] == 1) && (ly < pieces[i][4])){
            chooseNearest(piece,i);
          }
        }
        break;

      case SELECT_LEFT:
        for(int i = 0;i < count;i++)
        {
          if(i == piece)
            continue;
          if((pieces[i][6] == 1) && (ly > pieces[i][4])){
            chooseNearest(piece,i);
          }
        }
        break;

      default:
        break;
    }
    // Still -1 when no candidate was found.
    if (selectedIndex != -1)
    {
        selectedPiece = selectedIndex;
        syncCursor();
    }
  }

  /**
   * Copies the selected piece's grid column and row into the cursor; an out-of-range selectedPiece
   * throws, the exception is swallowed and the cursor keeps its old cell.
   */
  void syncCursor()
  {
    try
    {
      cursorCol= pieces[selectedPiece][0];
      cursorRow= pieces[selectedPiece][1];
    }
    catch(Exception ex)
    {
    }
  }
  /**
   * Keeps whichever of the current candidate and itemIdx lies closer to pieceIdx; a new candidate
   * wins only when strictly closer, so on equal distance the earlier index stays.
   */
  private void chooseNearest(int pieceIdx, int itemIdx)
  {
    if (selectedIndex == -1)
    {
        selectedIndex = itemIdx; // bung first in for us
    }
    else if (GraphicsUtil.distance(pieces[pieceIdx][3] - pieces[selectedIndex][3] , pieces[pieceIdx][4] - pieces[selectedIndex][4])
                >
        GraphicsUtil.distance( pieces[pieceIdx][3] - pieces[itemIdx][3],pieces[pieceIdx][4] - pieces[itemIdx][4]))
    {
        selectedIndex = itemIdx; // new pos closer
    }
  }
}
