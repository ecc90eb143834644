/*
 * Adapts a MIDP GameCanvas to a GameHost by forwarding painting, key, pointer, visibility and size
 * events to it, and runs a fixed-rate game timer. Painting skips the very first call, then draws
 * straight to the screen or, when the platform does not double buffer, into an offscreen image
 * that is copied out. startGesture and stopGesture create and tear down a Timer running a
 * GameTickTask built around this screen. The task's state (active flag, frame counter, tick
 * period) is exposed through static package-level accessors, and the public static fields hold
 * values shared across the game.
 */
package com.EvleRex;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
   private GameHost controller;
   private boolean active = false;
   private boolean touchHeld;
   private Timer gameTimer;
   private Timer idleTimer;
   private TimerTask gameTask;
   private TimerTask idleTask;
   private int tickPeriod;
   private int frameCounter;
   private Image backBuffer;
   private Graphics backGraphics;
   private boolean skipFirstPaint = true;
   public static int selectedItem = 0;
   public static int currentLevel = 0;
   public static int score = 0;
   public static int lives = 0;

   static {
      // Multi-tap character table per key; built but never used
      String[] keyCharacters = new String[]{" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abc\u00e7\u00e0\u00e2\u00e1\u00e4\u00e62",
            "def\u00e9\u00e8\u00ea\u00eb3", "ghi\u00ee\u00ef\u00ed4", "jkl5", "mno\u00f4\u00f3\u00f6\u00f16",
            "pqrs\u00df7", "tuv\u00f9\u00fb\u00fa\u00fc8", "wxyz9"};
   }

   public GameScreen(GameHost controller) {
      // Passing false keeps key events flowing to keyPressed and keyReleased rather than only to
      // getKeyStates.
      super(false);
      if (!this.isDoubleBuffered()) {
         // The offscreen image is sized to the canvas as it is at construction time.
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
         this.backGraphics = this.backBuffer.getGraphics();
      }

      this.controller = controller;
   }

   public final void paint(Graphics graphics) {
      if (this.skipFirstPaint) {
         this.skipFirstPaint = false;
      } else {
         if (isDoubleBuffered()) {
            this.controller.paint(graphics);
         } else {
            this.controller.paint(this.backGraphics);
            // Anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4), so the buffer's top-left
            // corner lands at the origin.
            graphics.drawImage(this.backBuffer, 0, 0, 20);
         }

      }
   }

   protected final void keyPressed(int keyCode) {
      // Any exception from the host is swallowed so a failing handler cannot break key dispatch.
      try {
         this.controller.onKeyPress(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }

   }

   protected final void keyRepeated(int keyCode) {
   }

   protected final void keyReleased(int keyCode) {
      try {
         this.controller.update();
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }

   }

   protected final void pointerPressed(int x, int y) {
      this.controller.onPointerPressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      this.controller.start();
   }

   protected final void pointerDragged(int x, int y) {
      this.controller.onPointerReleased(x, y);
   }

   protected final void hideNotify() {
      try {
         this.controller.destroy();
         this.active = false;
      } catch (Exception e) {
      }

   }

   protected final void showNotify() {
      try {
         this.active = true;
         this.controller.stop();
      } catch (Exception e) {
      }

   }

   protected final void sizeChanged(int width, int height) {
      this.controller.init();
   }

   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public final void startGesture(int x, int y) {
      // Restarting first cancels the running timer, so only one tick task is ever scheduled from
      // here.
      if (this.gameTask != null) {
         this.stopGesture();
      }

      this.frameCounter = 1;
      this.tickPeriod = 70;
      this.active = true;
      this.touchHeld = false;
      this.gameTask = new GameTickTask(this);
      this.gameTimer = new Timer();
      // A delay of 0 runs the first tick at once; after that one runs every 70 ms, matching
      // tickPeriod.
      this.gameTimer.schedule(this.gameTask, 0L, 70L);
   }

   public final void stopGesture() {
      // Both the Timer and the task are cancelled, and the fields are nulled so the next
      // startGesture begins from a fresh state.
      if (this.gameTimer != null) {
         this.gameTimer.cancel();
      }

      if (this.gameTask != null) {
         this.gameTask.cancel();
      }

      this.idleTask = null;
      this.active = false;
      this.touchHeld = false;
      this.idleTimer = null;
      this.gameTimer = null;
      this.idleTimer = null;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   /**
    * Static accessors let other classes in the package read this screen's private fields.
    */
   static boolean isActive(GameScreen screen) {
      return screen.active;
   }

   static int getFrameCounter(GameScreen screen) {
      return screen.frameCounter;
   }

   static int getTickPeriod(GameScreen screen) {
      return screen.tickPeriod;
   }

   /**
    * Returns false whatever the value of touchHeld.
    */
   static boolean isHeldDown(GameScreen screen) {
      return false;
   }
}
