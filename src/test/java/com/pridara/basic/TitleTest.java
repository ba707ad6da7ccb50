/*
 * Checks the title menu reached after start: cursor movement with wraparound, the sound setting
 * and its persistence, the help and about pages, continue without a save, recovery from a frame
 * that throws, and the music player being replaced. Setup waits up to 20 s for phase 4, and each
 * test leaves the shared game in phase 4 again.
 */
package com.pridara.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the title menu's entries. */
public class TitleTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        waitPhase(4, 20000);
    }

    /** Goes to title entry n from wherever the cursor is. */
    static void entry(int n) throws Exception {
        // Assumes RIGHT cycles through every entry; otherwise the loop would never end.
        while (num("titleCursor") != n) {
            press(RIGHT);
        }
    }

    @Test
    public void startShowsTheTitleWhoseArrowsChangeTheEntry() throws Exception {
        entry(0);
        press(RIGHT);
        assertEquals(1, num("titleCursor"));
        press(LEFT);
        press(LEFT);
        // There are seven entries, numbered 0 to 6, so LEFT from 0 wraps to 6.
        assertEquals("left from the first entry wraps to the last", 6, num("titleCursor"));
    }

    @Test
    public void soundChoiceIsSavedAndReadBackAtTheNextStart() throws Exception {
        entry(3);
        press(FIRE);
        waitPhase(5, 3000);
        // The enabled code is 0 or 1, so one RIGHT on the sound page toggles it and after equals 1
        // - before.
        int before = (Integer) call(get("music"), "getEnabledCode");
        press(RIGHT);
        press(FIRE);
        waitPhase(4, 3000);
        int after = (Integer) call(get("music"), "getEnabledCode");
        assertEquals(1 - before, after);
        // a new start reads slot 1 back
        Object next = game.getClass().getDeclaredConstructor().newInstance();
        assertEquals(after, call(get(next, "music"), "getEnabledCode"));
        // The sound setting is switched back so that later starts read the original value.
        entry(3);
        press(FIRE);
        waitPhase(5, 3000);
        press(LEFT);
        press(FIRE);
        waitPhase(4, 3000);
        assertEquals(before, call(get("music"), "getEnabledCode"));
    }

    @Test
    public void helpAndAboutShowTheirPagesAndReturn() throws Exception {
        entry(4);
        press(FIRE);
        waitPhase(6, 3000);
        Vector help = (Vector) get("textPage");
        assertTrue(help.toString().contains("5键/中心键：对话"));
        assertTrue(help.size() > 9);
        press(DOWN);
        // DOWN moves the help page by 9 lines, and a second DOWN stays at 9 because no further
        // page follows.
        assertEquals(9, num("listOffset"));
        press(DOWN);
        assertEquals("no page past the last", 9, num("listOffset"));
        press(UP);
        assertEquals(0, num("listOffset"));
        press(SOFT_RIGHT);
        waitPhase(4, 3000);
        entry(5);
        press(FIRE);
        waitPhase(6, 3000);
        assertTrue(get("textPage").toString().contains("1.0.0"));
        press(SOFT_RIGHT);
        waitPhase(4, 3000);
    }

    @Test
    public void continueDoesNothingWithoutASave() throws Exception {
        entry(1);
        press(FIRE);
        Thread.sleep(300);
        assertEquals(4, num("phase"));
    }

    @Test
    public void aFrameThatFailsDoesNotStopTheLoop() throws Exception {
        // a battle frame with no battle throws
        set("phase", 13);
        Thread.sleep(300);
        set("phase", 4);
        waitPhase(4, 3000);
    }

    @Test
    public void newMusicClosesThePlayerOfTheOldOne() throws Exception {
        Object music = midletClass("unnamed.MidiPlayer").getDeclaredConstructor().newInstance();
        call(music, "setEnabled", 0);
        call(music, "setResource", "/mid/map.mid");
        // play(-1) on a disabled player still leaves a realized player object.
        call(music, "play", -1);
        assertNotNull("realized, not started", get(music, "player"));
        // Changing the resource drops the old player and resets playState to 0.
        call(music, "setResource", "/mid/battle.mid");
        assertNull(get(music, "player"));
        assertEquals(0, get(music, "playState"));
    }
}
