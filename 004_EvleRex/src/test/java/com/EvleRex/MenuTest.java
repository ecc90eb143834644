package com.EvleRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.Test;

public class MenuTest {
    static final String GC = "com.EvleRex.GameCanvas", M = "com.EvleRex.Menu";
    static final long GLOBAL_EVENT = 5961289116197897667L;

    /** The text the open window shows, lines joined, glyph indices read back as characters. */
    static String windowText(Phone phone) throws Exception {
        char[][] lines = (char[][]) phone.get("com.EvleRex.BitmapFont", "TEXTE");
        StringBuilder text = new StringBuilder();
        for (char[] line : lines) text.append(new String(line).replace('\0', ' ')).append('\n');
        return text.toString();
    }

    static String label(Phone phone, int i) throws Exception {
        return ((String[]) phone.get(GC, "RText"))[i].replace('\0', ' ');
    }

    /** Opens a phase from the menu on screen (entry index), checks its text, and goes back. */
    static void phase(Phone phone, int entry, int phase, String expected) throws Exception {
        for (int i = 0; i < entry; i++) phone.press("n");
        phone.press("j");
        phone.waitFor(M, "phase", phase);
        assertTrue(windowText(phone), windowText(phone).replace("\n", " ").contains(expected));
        phone.press("q");
        phone.waitFor(M, "phase", phone.getInt(M, "menutype"));
    }

    static void open(Phone phone, int entry, int menu) throws Exception {
        for (int i = 0; i < entry; i++) phone.press("n");
        phone.press("j");
        phone.waitFor(M, "menutype", menu);
    }

    static int trackState(Phone phone) throws Exception {
        Object track = phone.call("com.EvleRex.MediaTrack", "getTrack", 0);
        return track == null ? 0 : (Integer) Phone.invoke(track, "getState");
    }

    @Test(timeout = 300000)
    public void optionsSoundTextsMoreGamesPauseAndQuitWorkAndThePreferencesAreKept() throws Exception {
        Phone phone = new Phone().toMainMenu();

        // Options, Language: German, then English; the labels change at once
        open(phone, 2, 3);
        open(phone, 1, 5);
        phone.press("nnj");
        assertEquals("DE", phone.get(GC, "Game_Lang"));
        assertEquals("Spielen", label(phone, 7));
        phone.press("uuj");
        assertEquals("Play", label(phone, 7));
        phone.press("q");
        phone.waitFor(M, "menutype", 3);
        // Sound on: back on the main menu the music (id 1) plays, looped; off stops it
        phone.press("j");
        assertTrue((Boolean) phone.get(GC, "Game_SoundStatus"));
        phone.press("q");
        phone.waitFor(M, "menutype", 0);
        final Phone playing = phone;
        Phone.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return trackState(playing) == 2 ? true : null; }
        });
        assertEquals(-1, (int) (Integer) Phone.field(phone.call("com.EvleRex.MediaTrack", "getTrack", 0), "loopCount"));
        open(phone, 2, 3);
        phone.press("j");
        assertFalse((Boolean) phone.get(GC, "Game_SoundStatus"));
        assertEquals(1, trackState(phone));
        // play all resumes paused tracks only: the stopped music stays stopped
        phone.call("com.EvleRex.MediaTrack", "playAll");
        assertEquals(1, trackState(phone));
        phone.press("q");
        phone.waitFor(M, "menutype", 0);

        // Help: general and each game; Scores, Sudoku as a time; Credits
        open(phone, 3, 8);
        phase(phone, 0, 203, label(phone, 100));
        phase(phone, 1, 203, label(phone, 48));
        phase(phone, 2, 203, label(phone, 50));
        phase(phone, 3, 203, label(phone, 49));
        phone.press("q");
        phone.waitFor(M, "menutype", 0);
        open(phone, 4, 9);
        phase(phone, 0, 204, label(phone, 41) + " 24:00:00");
        phase(phone, 1, 204, label(phone, 41) + " 0");
        phone.press("q");
        phone.waitFor(M, "menutype", 0);
        phase(phone, 5, 200, "EvleRex V1.0.0");

        // a game paused by the phone's global event, continued; the pause key, Help for the game,
        // Options, Restart refused, Quit to menu
        phone.toDifficulty(0);
        Object game = phone.startGame("jj", "game_a", "GameState");
        phone.globalEvent(GLOBAL_EVENT, 1);
        phone.waitFor(M, "menutype", 10);
        phone.globalEvent(GLOBAL_EVENT, 2);
        phone.press("j");
        phone.waitForState(2);
        assertTrue(game == phone.canvas("game_a"));
        phone.press("q");
        phone.waitFor(M, "menutype", 10);
        phase(phone, 3, 203, label(phone, 48));
        open(phone, 2, 3);
        phone.press("q");
        phone.waitFor(M, "menutype", 10);
        open(phone, 1, 11);
        phone.press("nj");
        phone.waitFor(M, "menutype", 10);
        open(phone, 4, 12);
        phone.press("j");
        phone.waitFor(M, "menutype", 0);

        // a score kept, German chosen, then Quit, Yes: the MIDlet ends
        phone.call(GC, "Save_HiScore", 1, 123, 2);
        open(phone, 2, 3);
        open(phone, 1, 5);
        phone.press("nnj");
        phone.press("q");
        phone.waitFor(M, "menutype", 3);
        phone.press("q");
        phone.waitFor(M, "menutype", 0);
        open(phone, 6, 4);
        phone.press("j");
        phone.waitUntilDestroyed();

        // the next start skips the language menu and keeps German and the score
        phone = phone.restart();
        phone.waitForState(6);
        assertEquals("DE", phone.get(GC, "Game_Lang"));
        assertEquals("Spielen", label(phone, 7));
        assertEquals(123, ((int[][]) phone.get(GC, "Score"))[1][2]);

        // More games: the link screen, then valid opens the .jad's link and the MIDlet ends
        phone.toMainMenu();
        phone.press("nj");
        phone.waitFor(M, "phase", 202);
        assertNotNull(phone.get(M, "img_gmg"));
        phone.press("p");
        phone.waitUntilDestroyed();
        assertEquals("[http://localhost:8080/games]", phone.platformRequests.toString());
    }

    /** The suite's .jad with its INFUSIO lines replaced by extra. */
    static String jad(String name, String extra) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("004_EvleRex/EvleRex.jad").toPath()), "UTF-8").split("\n"))
            if (!line.startsWith("INFUSIO")) text.append(line).append('\n');
        File file = new File("target", name + ".jad");
        FileWriter out = new FileWriter(file);
        out.write(text + extra);
        out.close();
        return file.getPath();
    }

    @Test(timeout = 300000)
    public void thePreferenceRecordRoundTripsAndTheMenuTablesLeadSomewhere() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        phone.frames(3);
        phone.set(GC, "Game_Lang", "IT");
        phone.set(GC, "Game_SoundStatus", true);
        ((boolean[]) phone.get(GC, "GameFinish"))[2] = false;
        ((int[]) phone.get(GC, "Difficult"))[1] = 2;
        ((int[][]) phone.get(GC, "Score"))[0][1] = 4000;
        ((int[][]) phone.get(GC, "Level"))[2][2] = 7;
        ((int[][]) phone.get(GC, "LevelFinish"))[1][59] = 1;
        phone.call("com.EvleRex.Rms", "SavePref");
        Phone.invoke(phone.canvas(null), "ResetGame");
        assertEquals("EN", phone.get(GC, "Game_Lang"));
        assertTrue((Boolean) phone.call("com.EvleRex.Rms", "LoadPref"));
        assertEquals("IT", phone.get(GC, "Game_Lang"));
        assertTrue((Boolean) phone.get(GC, "Game_SoundStatus"));
        assertFalse(((boolean[]) phone.get(GC, "GameFinish"))[2]);
        assertEquals(2, ((int[]) phone.get(GC, "Difficult"))[1]);
        assertEquals(4000, ((int[][]) phone.get(GC, "Score"))[0][1]);
        assertEquals(7, ((int[][]) phone.get(GC, "Level"))[2][2]);
        assertEquals(1, ((int[][]) phone.get(GC, "LevelFinish"))[1][59]);

        // every target is a menu row with entries, a return code the state machine takes, or a phase
        for (boolean moreGames : new boolean[] {true, false}) {
            phone.call(M, "PrepareMenu", moreGames);
            int[][] menus = (int[][]) phone.get(M, "DEF_MENU");
            assertEquals(moreGames ? 7 : 6, menus[0][0]);
            boolean linked = false;
            for (int[] row : menus) {
                for (int e = 0; row.length > 0 && e < row[0]; e++) {
                    int target = row[row[0] + 2 + e];
                    linked |= target == 202;
                    assertTrue("" + target, target == -1 || (target < 100 && menus[target].length > 0)
                            || java.util.Arrays.asList(100, 101, 110, 121, 122, 131, 133, 134, 136).contains(target)
                            || (target >= 200 && target <= 204));
                }
            }
            assertEquals(moreGames, linked);
        }
        phone.exit();
    }

    @Test(timeout = 300000)
    public void theWapLinkAndOrientationPropertiesDecideTheEntryTheScreenAndTheWarning() throws Exception {
        Phone phone = new Phone(null, jad("nolink", ""), 360, 480);
        phone.waitForState(5);
        assertEquals(0, phone.getInt(GC, "WapLink"));
        assertEquals(6, ((int[][]) phone.get(M, "DEF_MENU"))[0][0]);
        assertEquals(0x1A2B3C, (int) (Integer) Phone.invoke(phone.canvas(null), "ParseWapLinkColor", "#1A2B3C"));
        phone.exit();

        // "no": the entry stays, its screen says there is no link, and valid opens nothing
        phone = new Phone(null, jad("linkno", "INFUSIO-WAPLINK-ACTIVATE: no\nINFUSIO-WAPLINK-PREVSCREEN: yes\n"), 360, 480);
        phone.toMainMenu();
        assertEquals(1, phone.getInt(GC, "WapLink"));
        phone.press("nj");
        phone.waitFor(M, "phase", 202);
        phone.press("p");
        phone.frames(5);
        assertFalse(phone.isDestroyed());
        assertTrue(phone.platformRequests.isEmpty());
        phone.exit();

        // wider than tall: the warning shows, nothing moves and keys are dropped
        phone = new Phone(null, "004_EvleRex/EvleRex.jad", 480, 360);
        Thread.sleep(1500);
        assertTrue((Boolean) phone.get(GC, "Warning_Landscape"));
        assertEquals(0, phone.state());
        Object app = phone.call("net.rim.device.api.system.Application", "getApplication");
        Phone.invoke(app, "pressKey", 'j');
        Thread.sleep(300);
        assertEquals(0, phone.getInt(GC, "AntiUserKey"));
        phone.exit();

        // unless the suite allows landscape
        phone = new Phone(null, jad("portland", "INFUSIO-ORIENTATION-TYPE: port-land\n"), 480, 360);
        phone.waitForState(5);
        assertFalse((Boolean) phone.get(GC, "Warning_Landscape"));
        phone.exit();
    }
}
