/*
 * Canvas that hosts a GameBase: it paints through the game's render, forwards key presses,
 * releases, visibility changes and size changes to the game, and runs a java.util.Timer that fires
 * a GameTask. The running flag, frame and period are kept here and exposed to package code through
 * static accessors. startTimer stops any previous task before scheduling a new one.
 */
package com.EvleRex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
   private GameBase game;
   private boolean running = false;
   private boolean gameOver;
   private Timer gameTimer;
   private Timer animTimer;
   private TimerTask gameTask;
   private TimerTask animTask;
   private int period;
   private int frame;
   private Image backBuffer;
   private Graphics backGraphics;
   private boolean skipFirstPaint = true;
   public static int pendingKey = 0;
   public static int pendingAction = 0;
   public static int pendingX = 0;
   public static int pendingY = 0;

   static {
      String[] keyLetters = new String[]{" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62", "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16", "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
   }

   public GameScreen(GameBase game) {
      // Passing false keeps key events delivered to keyPressed and keyReleased.
      super(false);
      // Without platform double buffering, frames are rendered to an off-screen image of the
      // canvas size and then copied in a single drawImage.
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
         this.backGraphics = this.backBuffer.getGraphics();
      }

      this.game = game;
   }

   public final void paint(Graphics g) {
      // The first paint request is ignored; rendering starts from the second.
      if (this.skipFirstPaint) {
         this.skipFirstPaint = false;
      } else if (this.isDoubleBuffered()) {
         this.game.render(g);
      } else {
         this.game.render(this.backGraphics);
         // Anchor 20 is TOP | LEFT, which places the buffer at the canvas origin.
         g.drawImage(this.backBuffer, 0, 0, 20);
      }
   }

   protected final void keyPressed(int keyCode) {
      try {
         // Exceptions from the game are swallowed, so they never propagate out of the platform's
         // event callback.
         this.game.handleKeyPress(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
         ;
      }
   }

   protected final void keyRepeated(int keyCode) {
   }

   protected final void keyReleased(int keyCode) {
      try {
         this.game.handleKeyRelease();
         this.getGameAction(keyCode);
      } catch (Exception e) {
         ;
      }
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

   protected final void hideNotify() {
      try {
         // The hide handler runs before running is cleared, and on show running is set first, so
         // in both cases the game handlers see the screen as active.
         this.game.onHide();
         this.running = false;
      } catch (Exception e) {
         ;
      }
   }

   protected final void showNotify() {
      try {
         this.running = true;
         this.game.onShow();
      } catch (Exception e) {
         ;
      }
   }

   protected final void sizeChanged(int w, int h) {
      this.game.onResize();
   }

   // Waits up to a few 50 ms steps while the screen height still equals the stored value.
   public final void setFullScreenMode(boolean mode) {
      // The do-while always sleeps at least once and at most six times (300 ms). It stops early
      // once the height differs from table entry 0, or when that entry is 0.
      super.setFullScreenMode(mode);
      int tries = 0;

      try {
         do {
            tries++;
            Thread.sleep(50L);
         } while (GameBase.tableValue(0) != 0 && GameBase.tableValue(0) == this.getHeight() && tries <= 5);
      } catch (Exception e) {
         ;
      }
   }

   public final void startTimer(int startValue, int interval) {
      if (this.gameTask != null) {
         this.stopTimer();
      }

      // The period is set to 70 ms, the task is scheduled at that rate starting at once, and frame
      // restarts at 1.
      this.frame = 1;
      this.period = 70;
      this.running = true;
      this.gameOver = false;
      this.gameTask = new GameTask(this);
      this.gameTimer = new Timer();
      this.gameTimer.schedule(this.gameTask, 0L, 70L);
   }

   public final void stopTimer() {
      if (this.gameTimer != null) {
         this.gameTimer.cancel();
      }

      if (this.gameTask != null) {
         this.gameTask.cancel();
      }

      // Cancelling both the timer and the task stops further runs, and running goes false for
      // isRunning.
      this.animTask = null;
      this.running = false;
      this.gameOver = false;
      this.animTimer = null;
      this.gameTimer = null;
      this.animTimer = null;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   static boolean isRunning(GameScreen screen) {
      return screen.running;
   }

   static int getFrame(GameScreen screen) {
      return screen.frame;
   }

   static int getPeriod(GameScreen screen) {
      return screen.period;
   }

   /**
    * Always reports not paused.
    */
   static boolean isPaused(GameScreen screen) {
      return false;
   }
}
