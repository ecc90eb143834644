/*
 * MIDlet entry point: builds the game canvas on first start and reuses it, pauses and destroys it
 * when the platform pauses the app, and drops it on unconditional destroy.
 */
package com.EvleRex;

import javax.microedition.midlet.MIDlet;

public final class EvleRex extends MIDlet {
  private GameCanvas2 game;

  protected final void startApp() {
    if (this.game == null) {
      this.game = new GameCanvas2(this);
    }
    this.game.onShow();
  }

  protected final void pauseApp() {
    if (this.game != null) {
      GameCanvas2.pauseGame();
      this.notifyPaused();
      if (this.game != null) {
        this.game.destroy();
      }
    }
  }

  protected final void destroyApp(boolean unconditional) {
    if (unconditional) {
      if (this.game != null) {
        GameCanvas2.refreshScreen();
      }
      this.game = null;
    }
  }

  /**
   * Runs the unconditional destroy path before telling the platform the MIDlet is finished.
   */
  public final void quit() {
    this.destroyApp(true);
    this.notifyDestroyed();
  }
}
