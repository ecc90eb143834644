package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SudokuTest {
    static final String GC = "com.EvleRex.GameCanvas";
    static final String DIGIT_KEYS = "0wersdfzxc";

    static int[][] solve(String puzzle) {
        int[][] g = new int[9][9];
        for (int i = 0; i < 81; i++) g[i / 9][i % 9] = " 123456789".indexOf(puzzle.charAt(i));
        fill(g, 0);
        return g;
    }

    static boolean fill(int[][] g, int i) {
        if (i == 81) return true;
        int r = i / 9, c = i % 9;
        if (g[r][c] != 0) return fill(g, i + 1);
        for (int v = 1; v <= 9; v++) {
            boolean ok = true;
            for (int k = 0; k < 9 && ok; k++)
                ok = g[r][k] != v && g[k][c] != v && g[r / 3 * 3 + k / 3][c / 3 * 3 + k % 3] != v;
            if (ok) {
                g[r][c] = v;
                if (fill(g, i + 1)) return true;
            }
        }
        g[r][c] = 0;
        return false;
    }

    static int value(Object game, int row, int col) throws Exception {
        return ((Number) Phone.invoke(game, "grid_getValue", row, col)).intValue();
    }

    /** Moves the cursor from where it is to (row, col) with the arrow keys U N H K. */
    static void moveTo(Phone phone, Object game, int row, int col) throws Exception {
        int r = (Integer) Phone.field(game, "CurseurY"), c = (Integer) Phone.field(game, "CurseurX");
        StringBuilder keys = new StringBuilder();
        for (; r < row; r++) keys.append('n');
        for (; r > row; r--) keys.append('u');
        for (; c < col; c++) keys.append('k');
        for (; c > col; c--) keys.append('h');
        phone.press(keys.toString());
    }

    /** All but the last two free cells filled by the game's own setter, the last two by keys: the win. */
    static void solveToTheWin(Phone phone, Object game, String puzzle) throws Exception {
        int[][] solution = solve(puzzle);
        int last = puzzle.lastIndexOf(' '), before = puzzle.lastIndexOf(' ', last - 1);
        for (int i = 0; i < 81; i++)
            if (puzzle.charAt(i) == ' ' && i != last && i != before)
                Phone.invoke(game, "grid_setValue", i / 9, i % 9, (byte) solution[i / 9][i % 9]);
        for (int i : new int[] {before, last}) {
            moveTo(phone, game, i / 9, i % 9);
            phone.press(String.valueOf(DIGIT_KEYS.charAt(solution[i / 9][i % 9])));
        }
        phone.frames(2);
        assertTrue((Boolean) Phone.field(game, "GameOver"));
    }

    static Object startSudoku(Phone phone, String menuKeys) throws Exception {
        phone.toDifficulty(0);
        return phone.startGame(menuKeys, "game_a", "GameState");
    }

    @Test
    public void aGridIsPlayedToAWinAndAHalfDoneOneIsContinuedAfterARestart() throws Exception {
        Phone phone = new Phone().toMainMenu();
        Object game = startSudoku(phone, "jj");
        String puzzle = ((String[][]) Phone.field(game, "GRILLE"))[0][0];
        int given = puzzle.indexOf('3'), free = puzzle.indexOf(' ');
        // the whole grid shows: every 24-px cell lies within the game area
        int boardX = (Integer) Phone.field(game, "board_x"), width = (Integer) Phone.field(game, "GameWidth");
        int[] offsets = (int[]) Phone.field(game, "TBL_OFF");
        for (int k = 0; k < offsets.length; k += 2)
            assertTrue(boardX + offsets[k] >= 0 && boardX + offsets[k] + 24 <= width);

        // a digit into a given leaves it unchanged
        moveTo(phone, game, given / 9, given % 9);
        phone.press("w");
        assertEquals(3, value(game, given / 9, given % 9));
        // a digit into a free cell, then erased with 0 and with P
        moveTo(phone, game, free / 9, free % 9);
        phone.press("d");
        assertEquals(5, value(game, free / 9, free % 9));
        phone.press("0");
        assertEquals(0, value(game, free / 9, free % 9));
        phone.press("dp");
        assertEquals(0, value(game, free / 9, free % 9));
        // the chooser: J opens it, a digit picks, J confirms
        phone.press("jrj");
        assertEquals(3, value(game, free / 9, free % 9));
        assertFalse((Boolean) Phone.field(game, "Game_Mode_Select"));
        // on a filled cell the chooser opens on its digit: J, J keeps the 3
        phone.press("jj");
        assertEquals(3, value(game, free / 9, free % 9));

        solveToTheWin(phone, game, puzzle);
        int time = (Integer) Phone.field(game, "GameTime");
        assertEquals(time, ((int[][]) phone.get(GC, "Score"))[0][0]);
        assertEquals(1, ((int[][]) phone.get(GC, "LevelFinish"))[0][0]);

        // J leaves the win window for the difficulty list; Easy preselects the next grid
        phone.press("j");
        phone.waitForState(8);
        phone.frames(5);
        phone.press("j");
        assertEquals(1, phone.getInt("com.EvleRex.Menu_Players", "GameSelectMaxGrid"));
        game = phone.startGame("j", "game_a", "GameState");
        String puzzle2 = ((String[][]) Phone.field(game, "GRILLE"))[0][1];
        int free2 = puzzle2.indexOf(' ');
        moveTo(phone, game, free2 / 9, free2 % 9);
        phone.press("z");

        // pause, Quit to menu, Yes: the game is saved; after a restart Play offers to continue it
        phone.quitToMenu();
        phone = phone.restart().toMainMenu();
        phone.toDifficulty(0);
        assertEquals(2, phone.getInt("com.EvleRex.Menu_Players", "Mode"));
        game = phone.startGame("j", "game_a", "GameState");
        assertEquals(7, value(game, free2 / 9, free2 % 9));
        // the continued grid 2 solved: grid 2 is the one marked done
        solveToTheWin(phone, game, puzzle2);
        assertEquals(1, ((int[][]) phone.get(GC, "LevelFinish"))[0][1]);
        phone.exit();
    }

    @Test
    public void conflictsBlockTheWinAndASavedGameLoadsBackWithItsCounters() throws Exception {
        Phone phone = new Phone().toMainMenu();
        Object game = startSudoku(phone, "jj");
        String puzzle = ((String[][]) Phone.field(game, "GRILLE"))[0][0];
        int[][] solution = solve(puzzle);
        int free = puzzle.indexOf(' ');
        int r = free / 9, c = free % 9;
        // a digit that a given of the same row already holds conflicts with it, both ways
        int taken = 0;
        for (int k = 0; k < 9; k++) if (puzzle.charAt(r * 9 + k) != ' ') taken = solution[r][k];
        Phone.invoke(game, "grid_setValue", r, c, (byte) taken);
        assertFalse((Boolean) Phone.invoke(game, "grid_isOk", r, c));
        Phone.invoke(game, "grid_setValue", r, c, (byte) solution[r][c]);
        assertTrue((Boolean) Phone.invoke(game, "grid_isOk", r, c));

        // a full grid with one conflict is no win; mended, it is
        for (int i = 0; i < 81; i++)
            if (puzzle.charAt(i) == ' ') Phone.invoke(game, "grid_setValue", i / 9, i % 9, (byte) solution[i / 9][i % 9]);
        Phone.invoke(game, "grid_setValue", r, c, (byte) taken);
        phone.frames(3);
        assertFalse((Boolean) Phone.field(game, "GameOver"));

        // the save holds the cells and the counters: loaded back, the conflict is still seen
        Phone.invoke(game, "GameSave");
        Phone.invoke(game, "grid_setValue", r, c, (byte) solution[r][c]);
        Phone.invoke(game, "GameLoad");
        assertEquals(taken, value(game, r, c));
        assertFalse((Boolean) Phone.invoke(game, "grid_isOk", r, c));
        Phone.invoke(game, "grid_setValue", r, c, (byte) solution[r][c]);
        phone.frames(3);
        assertTrue((Boolean) Phone.field(game, "GameOver"));
        phone.exit();
    }
}
