/*
 * JUnit tests that start the MIDlet headless through `Phone`, drive it with key presses, and check
 * static fields of `GameCanvas` and `Menu` read by reflection. Each test starts its own `Phone`
 * and exits it at the end.
 */
package com.EvleRex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    static final String GC = "com.EvleRex.GameCanvas";

    @Test
    public void theMidletStartsAndLeavesTheStartState() throws Exception {
        Phone phone = new Phone();
        phone.frames(5);
        assertTrue(phone.state() != 0);
        phone.exit();
    }

    @Test
    public void aFirstStartWalksFromTheLogoThroughLanguageSoundAndSplashToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.waitForState(5);
        // The language list is checked while the game waits in state 5 for a choice.
        assertArrayEquals(new String[] {"EN", "FR", "DE", "ES", "IT"}, (String[]) phone.get(GC, "Language_String"));
        phone.frames(10);
        // N moves from the first language to the second and J confirms it, which is why the French
        // texts are expected next.
        phone.press("nj");
        phone.waitForState(6);
        assertEquals("FR", phone.get(GC, "Game_Lang"));
        assertEquals("Jouer", ((String[]) phone.get(GC, "RText"))[7]);
        assertNotNull(phone.get(GC, "Windows"));
        assertNotNull(phone.get(GC, "font"));
        phone.frames(10);
        phone.press("j");
        phone.waitForState(4);
        phone.press("j");
        phone.waitForState(3);
        phone.exit();
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        Phone phone = new Phone().toMainMenu();
        String m = "com.EvleRex.Menu";
        // entry: the menu (below 200) or phase (200 and above) it opens
        int[] opens = {1, 202, 3, 8, 9, 200, 4};
        // For each entry the loop presses N `entry` times, opens the entry with J, waits for its
        // screen, then goes back with Q.
        for (int entry = 0; entry < opens.length; entry++) {
            for (int i = 0; i < entry; i++) phone.press("n");
            phone.press("j");
            // Values of 200 and above are phases, the rest are menu types. For example, `opens[1]`
            // = 202 waits on `phase` 202, while `opens[0]` = 1 waits on `menutype` 1.
            phone.waitFor(m, opens[entry] < 200 ? "menutype" : "phase", opens[entry]);
            phone.press("q");
            phone.waitFor(m, "phase", 0);
            assertEquals(0, phone.getInt(m, "menutype"));
        }
        phone.exit();
    }
}
