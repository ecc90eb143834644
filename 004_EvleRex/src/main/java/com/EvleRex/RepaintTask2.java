package com.EvleRex;

import java.util.TimerTask;

class RepaintTask2 extends TimerTask
{
    private final GameScreen canvas;

    RepaintTask2(final GameScreen canvas) {
        this.canvas = canvas;
    }

    public void run() {
        if (!GameScreen.isRunning(this.canvas)) {
            return;
        }
        // In timing mode 4, a run that starts at least one period late is skipped, so late frames
        // don't pile up.
        if (GameScreen.getTimingMode(this.canvas) == 4 && System.currentTimeMillis() - this.scheduledExecutionTime() >= GameScreen.getPeriod(this.canvas)) {
            return;
        }
        // Repaint only the areas around the inner region, if one is set
        if (GameScreen.eventCountA > 0 && GameScreen.eventCountB > 0) {
            // D is the inner region's top, A its height, C its left edge and B its width.
            if (GameScreen.eventCountD > 0) {
                this.canvas.repaint(0, 0, this.canvas.getWidth(), GameScreen.eventCountD);
                // Painting each strip before requesting the next stops pending requests from
                // merging into one covering rectangle. Example: with D=20, A=100 and height 320,
                // the bottom strip starts at y 120 with height 200.
                this.canvas.serviceRepaints();
            }
            if (GameScreen.eventCountD + GameScreen.eventCountA < this.canvas.getHeight()) {
                this.canvas.repaint(0, GameScreen.eventCountD + GameScreen.eventCountA, this.canvas.getWidth(), this.canvas.getHeight() - (GameScreen.eventCountD + GameScreen.eventCountA));
                this.canvas.serviceRepaints();
            }
            if (GameScreen.eventCountC > 0) {
                this.canvas.repaint(0, GameScreen.eventCountD, GameScreen.eventCountC, GameScreen.eventCountA);
                this.canvas.serviceRepaints();
            }
            if (GameScreen.eventCountC + GameScreen.eventCountB > this.canvas.getWidth()) {
                this.canvas.repaint(GameScreen.eventCountC + GameScreen.eventCountB, GameScreen.eventCountD, this.canvas.getWidth() - (GameScreen.eventCountC + GameScreen.eventCountB), GameScreen.eventCountA);
                this.canvas.serviceRepaints();
            }
        } else {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }
}
