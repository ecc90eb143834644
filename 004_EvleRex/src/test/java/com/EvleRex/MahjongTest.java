package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MahjongTest {
    static final String GC = "com.EvleRex.GameCanvas";
    static final int ID = 5, SELECTABLE = 6;

    static int total(Object game) throws Exception {
        return (Integer) Phone.field(game, "totaldomino");
    }

    static int[][] tiles(Object game) throws Exception {
        return (int[][]) Phone.field(game, "domino");
    }

    static int indexOf(Object game, int[] pos) throws Exception {
        int[][] d = tiles(game);
        for (int i = 0; i < total(game); i++)
            if (d[i][0] == pos[0] && d[i][1] == pos[1] && d[i][2] == pos[2]) return i;
        return -1;
    }

    /** A Game_C that is not on screen, with layout 1 + level of the mode loaded by its own loader. */
    static Object board(Phone phone, int mode, int level) throws Exception {
        java.lang.reflect.Constructor<?> c = phone.cls("com.EvleRex.Game_C").getDeclaredConstructor();
        c.setAccessible(true);
        Object game = c.newInstance();
        Phone.setField(game, "GameMode", mode);
        Phone.setField(game, "GameLevel", level);
        Phone.invoke(game, "LevelInit");
        return game;
    }

    /**
     * Pairs to remove, as tile positions, that clear the board (win) or leave it with no free pair
     * (stuck); null when there are none. Uses the game's own DelPaire and free-tile rule.
     */
    static List<int[][]> path(Object game, boolean win, Set<String> dead) throws Exception {
        int total = total(game);
        int[][] d = tiles(game);
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < total; i++) key.append(Arrays.toString(Arrays.copyOf(d[i], 3)));
        if (total == 0) return win ? new ArrayList<int[][]>() : null;
        if (!dead.add(key.toString())) return null;
        boolean any = false;
        for (int a = 0; a < total; a++)
            for (int b = a + 1; b < total; b++) {
                if (d[a][SELECTABLE] != 1 || d[b][SELECTABLE] != 1 || d[a][ID] != d[b][ID]) continue;
                any = true;
                int[][] snapshot = new int[total][];
                for (int i = 0; i < total; i++) snapshot[i] = d[i].clone();
                int[][] pair = {Arrays.copyOf(d[a], 3), Arrays.copyOf(d[b], 3)};
                Phone.invoke(game, "DelPaire", a, b);
                List<int[][]> rest = path(game, win, dead);
                for (int i = 0; i < total; i++) System.arraycopy(snapshot[i], 0, d[i], 0, snapshot[i].length);
                Phone.setField(game, "totaldomino", total);
                Phone.invoke(game, "SetAllSelectable");
                if (rest != null) {
                    rest.add(0, pair);
                    return rest;
                }
            }
        return !any && !win ? new ArrayList<int[][]>() : null;
    }

    /**
     * Moves the selector with the arrow keys to the free tile at pos: the keys come from a search
     * over the game's own selector moves, run on a copy of the board.
     */
    static void select(Phone phone, Object game, int[] pos) throws Exception {
        int total = total(game), target = indexOf(game, pos), from = (Integer) Phone.field(game, "Selected");
        Object copy = board(phone, 0, 0);
        int[][] d = new int[total][];
        for (int i = 0; i < total; i++) d[i] = tiles(game)[i].clone();
        Phone.setField(copy, "domino", d);
        Phone.setField(copy, "totaldomino", total);
        String[] keys = new String[total];
        keys[from] = "";
        List<Integer> queue = new ArrayList<Integer>(Arrays.asList(from));
        for (int q = 0; q < queue.size() && keys[target] == null; q++) {
            int at = queue.get(q);
            for (int dir : new int[] {1, 2, 5, 6}) {
                Phone.setField(copy, "Selected", at);
                Phone.invoke(copy, "ProxiDepSelector", at, dir);
                int next = (Integer) Phone.field(copy, "Selected");
                if (keys[next] == null) {
                    keys[next] = keys[at] + "uh..kn".charAt(dir - 1);
                    queue.add(next);
                }
            }
        }
        assertNotNull("no way to " + Arrays.toString(pos), keys[target]);
        phone.press(keys[target]);
        assertEquals(target, (int) (Integer) Phone.field(game, "Selected"));
    }

    static void removePair(Phone phone, Object game, int[][] pair) throws Exception {
        int before = total(game);
        select(phone, game, pair[0]);
        phone.press("j");
        select(phone, game, pair[1]);
        phone.press("j");
        assertEquals(before - 2, total(game));
    }


    @Test(timeout = 300000)
    public void layoutOneIsClearedAnotherIsLeftStuckAndAGameIsContinuedAfterARestart() throws Exception {
        Phone phone = new Phone().toMainMenu();
        phone.toDifficulty(2);
        Object game = phone.startGame("jj", "game_c", "GameState");
        assertEquals(20, total(game));

        // a blocked tile is not free; two free tiles with different faces are refused
        int[][] d = tiles(game);
        int blocked = 0;
        while (d[blocked][SELECTABLE] == 1) blocked++;
        assertFalse((Boolean) Phone.invoke(game, "IsSelectable", blocked));
        int a = -1, b = -1;
        for (int i = 0; i < total(game) && b < 0; i++)
            for (int j = 0; j < total(game) && b < 0; j++)
                if (d[i][SELECTABLE] == 1 && d[j][SELECTABLE] == 1 && d[i][ID] != d[j][ID]) { a = i; b = j; }
        int[] first = Arrays.copyOf(d[a], 3), second = Arrays.copyOf(d[b], 3);
        select(phone, game, first);
        phone.press("j");
        select(phone, game, second);
        phone.press("j");
        assertEquals(20, total(game));
        // P clears a mark
        phone.press("jp");
        assertEquals(-1, (int) (Integer) Phone.field(game, "IdSelected"));

        // cleared pair by pair: the win
        for (int[][] pair : path(board(phone, 0, 0), true, new HashSet<String>())) removePair(phone, game, pair);
        Phone.waitUntil(game, "GameOver");
        int score = (Integer) Phone.field(game, "GameScore");
        assertTrue(score >= 20 * 3 + 150);
        assertEquals(score, ((int[][]) phone.get(GC, "Score"))[2][0]);
        assertEquals(1, ((int[][]) phone.get(GC, "LevelFinish"))[2][0]);
        phone.leaveEndScreen(game, "GameWin");
        phone.press("j");
        assertEquals(1, phone.getInt("com.EvleRex.Menu_Players", "GameSelectMaxGrid"));

        // layout 2 left with no free pair: the stuck screen
        game = phone.startGame("j", "game_c", "GameState");
        assertEquals(1, (int) (Integer) Phone.field(game, "GameLevel"));
        for (int[][] pair : path(board(phone, 0, 1), false, new HashSet<String>())) removePair(phone, game, pair);
        Phone.waitUntil(game, "GameOver");
        assertTrue(total(game) > 0);
        phone.leaveEndScreen(game, "GameLoose");

        // a pair removed, then Quit to menu, a restart and the continued game
        game = phone.startGame("jj", "game_c", "GameState");
        List<int[][]> moves = path(board(phone, 0, (Integer) Phone.field(game, "GameLevel")), true, new HashSet<String>());
        removePair(phone, game, moves.get(0));
        phone.quitToMenu();
        phone = phone.restart().toMainMenu();
        phone.toDifficulty(2);
        assertEquals(2, phone.getInt("com.EvleRex.Menu_Players", "Mode"));
        game = phone.startGame("j", "game_c", "GameState");
        assertEquals(18, total(game));
        assertEquals(-1, indexOf(game, moves.get(0)[0]));
        for (int[][] pair : moves.subList(1, moves.size())) removePair(phone, game, pair);
        Phone.waitUntil(game, "GameOver");
        assertEquals(0, total(game));

        phone.leaveEndScreen(game, "GameWin");
        // Hard opens with its intro and a 1200 s countdown; J dismisses the intro
        game = phone.startGame("nnjj", "game_c", "GameState");
        assertEquals(2, (int) (Integer) Phone.field(game, "GameMode"));
        assertTrue((Boolean) Phone.field(game, "GamePop"));
        assertEquals(1200, (int) (Integer) Phone.field(game, "GameTime"));
        phone.press("j");
        phone.frames(2);
        assertFalse((Boolean) Phone.field(game, "GamePop"));
        // the clock at 0: the time-over window stays until J, then the difficulty list
        Phone.setField(game, "GameTime", 1);
        Phone.waitUntil(game, "GameTimeOver");
        phone.frames(30);
        assertEquals(2, phone.state());
        phone.press("j");
        phone.waitForState(8);

        // a Hard board cleared at once earns nearly all of the 300-point time bonus
        game = phone.startGame("nnjj", "game_c", "GameState");
        phone.press("j");
        phone.frames(2);
        List<int[][]> hard = path(board(phone, 2, (Integer) Phone.field(game, "GameLevel")), true, new HashSet<String>());
        for (int[][] pair : hard.subList(0, hard.size() - 1))
            Phone.invoke(game, "DelPaire", indexOf(game, pair[0]), indexOf(game, pair[1]));
        removePair(phone, game, hard.get(hard.size() - 1));
        Phone.waitUntil(game, "GameOver");
        assertTrue((Integer) Phone.field(game, "GameBonusTime") > 250);
        phone.exit();
    }

    @Test(timeout = 300000)
    public void everyLayoutLoadsAndIsSolvableByTheFreeTileRule() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        for (int mode = 0; mode < 3; mode++)
            for (int level = 0; level < 12; level++) {
                Object game = board(phone, mode, level);
                assertTrue(total(game) > 0);
                assertEquals(0, total(game) % 2);
                assertNotNull("layout " + mode + "/" + level, path(game, true, new HashSet<String>()));
            }
        phone.exit();
    }

    @Test(timeout = 300000)
    public void freeTilesPairsTheEndAndTheSavedBoardFollowTheRules() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        Object game = board(phone, 0, 0);
        // A, B, C in a row on layer 0, D on top of A
        int[][] d = {{0, 0, 0, 0, 0, 7, 0}, {2, 0, 0, 0, 0, 8, 0}, {4, 0, 0, 0, 0, 9, 0}, {0, 0, 1, 0, 0, 9, 0}};
        Phone.setField(game, "domino", d);
        Phone.setField(game, "totaldomino", 4);
        Phone.invoke(game, "SetAllSelectable");
        // covered (A), both sides taken (B): not free; one side open (C), on top (D): free
        assertEquals("[0, 0, 1, 1]", Arrays.toString(new int[] {d[0][SELECTABLE], d[1][SELECTABLE], d[2][SELECTABLE], d[3][SELECTABLE]}));
        assertEquals(1, (int) (Integer) Phone.invoke(game, "GetDouble"));

        // different faces stay; the same faces go, the rest keeps its order and A is free again
        Phone.invoke(game, "DelPaire", 1, 2);
        assertEquals(4, total(game));
        Phone.invoke(game, "DelPaire", 2, 3);
        assertEquals(2, total(game));
        assertEquals("[0, 0, 0] [2, 0, 0]", Arrays.toString(Arrays.copyOf(d[0], 3)) + " " + Arrays.toString(Arrays.copyOf(d[1], 3)));
        assertEquals(1, d[0][SELECTABLE]);
        // no free pair left
        assertEquals(0, (int) (Integer) Phone.invoke(game, "GetDouble"));

        // the saved board comes back: positions, faces, count and level
        phone.set(GC, "Game_Name", 2);
        Object saved = board(phone, 0, 3);
        Phone.invoke(saved, "DelPaire", 0, indexOfFace(saved, tiles(saved)[0][ID]));
        int[][] before = tiles(saved);
        Phone.invoke(saved, "GameSave");
        Object loaded = board(phone, 1, 5);
        Phone.invoke(loaded, "GameLoad");
        assertEquals(total(saved), total(loaded));
        assertEquals(3, (int) (Integer) Phone.field(loaded, "GameLevel"));
        assertEquals(0, (int) (Integer) Phone.field(loaded, "GameMode"));
        for (int i = 0; i < total(saved); i++) {
            assertEquals(Arrays.toString(Arrays.copyOf(before[i], 3)), Arrays.toString(Arrays.copyOf(tiles(loaded)[i], 3)));
            assertEquals(before[i][ID], tiles(loaded)[i][ID]);
            assertEquals(before[i][SELECTABLE], tiles(loaded)[i][SELECTABLE]);
        }
        phone.exit();
    }

    static int indexOfFace(Object game, int face) throws Exception {
        for (int i = 1; i < total(game); i++) if (tiles(game)[i][ID] == face) return i;
        return -1;
    }
}
