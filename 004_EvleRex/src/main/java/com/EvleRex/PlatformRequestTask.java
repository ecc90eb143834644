/*
 * Runnable that sets GameApplication.initialized, calls pauseUpdates on the shared canvas and then
 * passes its stored URL to platformRequest, ignoring any exception that call throws.
 */
package com.EvleRex;

class PlatformRequestTask implements Runnable {

    PlatformRequestTask(GameApplication game, String url) {
        this.url = url;
    }
    private final String url;
    private GameApplication game;

    public void run() {
        GameApplication.initialized = true;
        GameApplication.canvas.pauseUpdates();
        try {
            GameApplication.application.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
