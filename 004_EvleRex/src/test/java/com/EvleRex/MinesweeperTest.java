package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class MinesweeperTest {
    static final String GC = "com.EvleRex.GameCanvas";

    static int[] cells(Object game) throws Exception {
        return (int[]) Phone.field(game, "gridValues");
    }

    static int cols(Object game) throws Exception {
        return (Integer) Phone.field(game, "gridCols");
    }

    static void moveTo(Phone phone, Object game, int idx) throws Exception {
        int r = (Integer) Phone.field(game, "cursorRow"), c = (Integer) Phone.field(game, "cursorCol");
        int row = idx / cols(game), col = idx % cols(game);
        StringBuilder keys = new StringBuilder();
        for (; r < row; r++) keys.append('n');
        for (; r > row; r--) keys.append('u');
        for (; c < col; c++) keys.append('k');
        for (; c > col; c--) keys.append('h');
        phone.press(keys.toString());
    }


    @Test(timeout = 300000)
    public void easyGamesEndInAWinAndALossAndAHardOneIsContinuedAfterARestart() throws Exception {
        Phone phone = new Phone().toMainMenu();
        phone.toDifficulty(1);
        Object game = phone.startGame("j", "game_b", "screenState");
        assertEquals(9, cols(game));
        int[] grid = cells(game);
        int mines = 0;
        for (int v : grid) if (v == 19) mines++;
        assertEquals(10, mines);

        // P flags a hidden cell and unflags it
        int here = (Integer) Phone.field(game, "cursorRow") * 9 + (Integer) Phone.field(game, "cursorCol");
        int before = cells(game)[here];
        phone.press("p");
        assertEquals(before + 10, cells(game)[here]);
        assertEquals(9, (int) (Integer) Phone.field(game, "flagsRemaining"));
        phone.press("p");
        assertEquals(before, cells(game)[here]);

        // every safe cell opened with J is a win
        for (int i = 0; i < 81; i++) {
            int v = cells(game)[i];
            if (v >= 10 && v < 19) {
                moveTo(phone, game, i);
                phone.press("j");
            }
        }
        Phone.waitUntil(game, "gameOver");
        int score = (Integer) Phone.field(game, "score");
        assertTrue(score > 0);
        assertEquals(score, ((int[][]) phone.get(GC, "Score"))[1][0]);
        phone.leaveEndScreen(game, "gameWon");

        // a mine opened is a loss
        game = phone.startGame("j", "game_b", "screenState");
        int mine = 0;
        while (cells(game)[mine] != 19) mine++;
        moveTo(phone, game, mine);
        phone.press("j");
        Phone.waitUntil(game, "gameOver");
        phone.leaveEndScreen(game, "gameLost");

        // Hard starts with its intro, J dismisses it
        game = phone.startGame("nnj", "game_b", "screenState");
        assertEquals(15, cols(game));
        assertTrue((Boolean) Phone.field(game, "animMode"));
        assertEquals(1200, (int) (Integer) Phone.field(game, "elapsedSeconds"));
        phone.press("j");
        phone.frames(2);
        assertFalse((Boolean) Phone.field(game, "animMode"));
        phone.press("p");
        int[] saved = cells(game).clone();

        // Quit to menu saves the game; after a restart Play offers to continue it
        phone.quitToMenu();
        phone = phone.restart().toMainMenu();
        phone.toDifficulty(1);
        assertEquals(2, phone.getInt("com.EvleRex.Menu_Players", "Mode"));
        game = phone.startGame("j", "game_b", "screenState");
        assertEquals(15, cols(game));
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(cells(game)));
        phone.exit();
    }

    /** A hidden 9x9 board with mines at the given cells: each cell 10 plus its adjacent mines, mines 19. */
    static int[] board(int... mines) {
        int[] g = new int[81];
        for (int m : mines) g[m] = -1;
        for (int i = 0; i < 81; i++) {
            if (g[i] == -1) continue;
            int n = 0;
            for (int m : mines)
                if (Math.abs(m / 9 - i / 9) <= 1 && Math.abs(m % 9 - i % 9) <= 1) n++;
            g[i] = 10 + n;
        }
        for (int m : mines) g[m] = 19;
        return g;
    }

    static void play(Object game, int[] grid) throws Exception {
        Phone.setField(game, "gridValues", grid);
        Phone.setField(game, "flagsRemaining", 10);
        Phone.setField(game, "elapsedSeconds", 0);
        Phone.setField(game, "timerAccumulator", 0);
    }

    static final int[] BOTTOM_ROW_AND_CORNER = {0, 72, 73, 74, 75, 76, 77, 78, 79, 80};

    @Test(timeout = 300000)
    public void floodingChordingAndTheEndsFollowTheRules() throws Exception {
        Phone phone = new Phone().toMainMenu();
        phone.toDifficulty(1);
        Object game = phone.startGame("j", "game_b", "screenState");

        // a flag on the mine, then P on its number opens the neighbours; a zero floods its region
        play(game, board(BOTTOM_ROW_AND_CORNER));
        moveTo(phone, game, 0);
        phone.press("p");
        moveTo(phone, game, 10);
        phone.press("j");
        assertEquals(1, cells(game)[10]);
        assertEquals(11, cells(game)[1]);
        phone.press("p");
        assertEquals(1, cells(game)[1]);
        // (0,2) is a zero: the flood opened every safe cell down to the numbers above the mines
        for (int i = 1; i < 72; i++) assertTrue("cell " + i, cells(game)[i] < 9);
        for (int m : BOTTOM_ROW_AND_CORNER) assertTrue(cells(game)[m] >= 19);
        // all safe cells open: a win, scored 3 a cell, 10 a flag, the mode bonus and the time bonus
        Phone.waitUntil(game, "gameOver");
        int seconds = (Integer) Phone.field(game, "elapsedSeconds");
        assertEquals(71 * 3 + 10 + 150 + 200 * (900 - seconds) / 900, (int) (Integer) Phone.field(game, "score"));
        assertFalse((Boolean) Phone.field(game, "gameLost"));
        phone.leaveEndScreen(game, "gameWon");

        // a wrong flag makes the chord open a mine: a loss, scored 1 an open cell
        game = phone.startGame("j", "game_b", "screenState");
        play(game, board(BOTTOM_ROW_AND_CORNER));
        moveTo(phone, game, 1);
        phone.press("p");
        moveTo(phone, game, 10);
        phone.press("jp");
        assertEquals(9, cells(game)[0]);
        Phone.waitUntil(game, "gameOver");
        int open = 0;
        for (int v : cells(game)) if (v >= 0 && v < 9) open++;
        assertEquals(open, (int) (Integer) Phone.field(game, "score"));
        phone.leaveEndScreen(game, "gameLost");

        // Hard's clock at zero is a time-over loss
        game = phone.startGame("nnj", "game_b", "screenState");
        phone.press("j");
        Phone.setField(game, "elapsedSeconds", 1);
        Phone.waitUntil(game, "gameOver");
        assertTrue((Boolean) Phone.field(game, "timerExpired"));
        assertEquals(0, (int) (Integer) Phone.field(game, "elapsedSeconds"));
        phone.exit();
    }
}
