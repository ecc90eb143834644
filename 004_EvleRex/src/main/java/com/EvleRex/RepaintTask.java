/*
 * Timer task that skips its work unless the screen is running, ticks the event hooks and the
 * controller, then repaints the canvas and flushes it at once with serviceRepaints; screens with a
 * dual timer get no repaint here.
 */
package com.EvleRex;

import java.util.TimerTask;

class RepaintTask extends TimerTask {
    private final GameScreen canvas;

    RepaintTask(GameScreen canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (!GameScreen.isRunning(canvas)) return;
        // In timing mode 4 a run that starts late by one full period or more is dropped instead of
        // doubling up: with period 50, scheduled 1000 and now 1060, elapsed is 60, so it returns.
        if (GameScreen.getTimingMode(canvas) == 4) {
            long now = System.currentTimeMillis();
            long scheduled = this.scheduledExecutionTime();
            long elapsed = now - scheduled;
            if (elapsed >= GameScreen.getPeriod(canvas)) return;
        }
        long x = System.currentTimeMillis();
        EventHooks.tick();
        if (!EventHooks.suppressInput) {
            GameApplication search = GameScreen.getController(canvas);
            search.onTimerTick();
            MediaTrack.noOp();
        }
        if (!GameScreen.isDualTimer(canvas)) {
            // With eventCountA and eventCountB both positive, only the bands around a rectangle at
            // x C, y D, B wide and A tall are repainted, leaving its inside untouched; on a
            // 240x320 screen with D 40 and A 200 the bottom band starts at y 240 and is 80 high.
            if (GameScreen.eventCountA > 0 && GameScreen.eventCountB > 0) {
                if (GameScreen.eventCountD > 0) {
                    canvas.repaint(0, 0, canvas.getWidth(), GameScreen.eventCountD);
                    canvas.serviceRepaints();
                }

                if (GameScreen.eventCountD + GameScreen.eventCountA < canvas.getHeight()) {
                    canvas.repaint(0, GameScreen.eventCountD + GameScreen.eventCountA, canvas.getWidth(), canvas.getHeight() - (GameScreen.eventCountD + GameScreen.eventCountA));
                    canvas.serviceRepaints();
                }

                if (GameScreen.eventCountC > 0) {
                    canvas.repaint(0, GameScreen.eventCountD, GameScreen.eventCountC, GameScreen.eventCountA);
                    canvas.serviceRepaints();
                }

                if (GameScreen.eventCountC + GameScreen.eventCountB > canvas.getWidth()) {
                    canvas.repaint(GameScreen.eventCountC + GameScreen.eventCountB, GameScreen.eventCountD, canvas.getWidth() - (GameScreen.eventCountC + GameScreen.eventCountB), GameScreen.eventCountA);
                    canvas.serviceRepaints();
                }
            } else {
                // Otherwise the whole canvas is repainted and flushed.
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }
}
