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
        phone.press("j");
        phone.waitFor(M, "menutype", 1);
        phone.press("j");
        phone.waitForState(8);
        phone.press("jj");
        phone.waitForState(2);
        Object game = phone.canvas("game_a");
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
}
