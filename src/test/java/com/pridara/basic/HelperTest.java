/*
 * Checks helper classes by calling them straight from the test: pixel-width text wrapping,
 * animation frame timing and loop counting, record-store save slots, and a table that keeps counts
 * as id and negated-count pairs. The MIDlet is started once for the class and brought to the
 * title, phase 4, before any test runs.
 */
package com.pridara.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnimationController;
import unnamed.AnimationData;
import unnamed.AnimationPlayer;
import unnamed.CounterTable;
import unnamed.Draw;
import unnamed.Storage;

/** The rules the helper classes give the jobs. */
public class HelperTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        // the phone's fonts, images and record stores come with a running MIDlet
        startGame();
        waitPhase(4, 20000);
    }

    @Test
    public void wrapBreaksByPixelWidthAndAtNewlines() {
        Font font = GameFonts.DEFAULT_FONT;
        assertEquals("[ab, cd]", Draw.wrapText("ab\ncd", 200, font).toString());
        // The width fits exactly four 'a' characters, so ten of them break into lines of four,
        // four and two.
        Vector lines = Draw.wrapText("aaaaaaaaaa", font.charWidth('a') * 4, font);
        assertEquals("[aaaa, aaaa, aa]", lines.toString());
        // Six characters fit in a four-character width only because the angle brackets are not
        // measured.
        assertEquals("colour marks take no room", "[<aaaa>]", Draw.wrapText("<aaaa>", font.charWidth('a') * 4, font).toString());
    }

    @Test
    public void framesLastTheirTicksAndLoopsAreCounted() throws Exception {
        AnimationPlayer player = new AnimationPlayer("loadAni.dat");
        AnimationData model = player.model;
        assertEquals(2, model.frameCounts[0]);
        player.resetState();
        AnimationController.setAnimation(0, player);
        assertEquals(0, player.state[0]);
        // state[0] is the frame number: it stays 0 after one advance and becomes 1 after the
        // second, matching frameCounts[0] of 2.
        AnimationController.advanceFrame(player, -1, false);
        assertEquals("frame 0 lasts two ticks", 0, player.state[0]);
        AnimationController.advanceFrame(player, -1, false);
        assertEquals(1, player.state[0]);
        AnimationController.advanceFrame(player, 1, false);
        AnimationController.advanceFrame(player, 1, false);
        // After two more advances state[5] counts one finished loop, and a further advance leaves
        // it at 1.
        assertEquals("one loop done", 1, player.state[5]);
        assertEquals(1, player.state[4]);
        AnimationController.advanceFrame(player, 1, false);
        assertEquals("stopped after the loop", 1, player.state[5]);
    }

    @Test
    public void storageSlotsAreKeptApart() throws Exception {
        // Slot 3 is written first so that the check on slot 2 shows that saving one slot does not
        // make another exist.
        Storage.save(3, new byte[] { 3 });
        assertFalse(Storage.exists(2));
        Storage.save(2, new byte[] { 2, 2 });
        assertTrue(Storage.exists(2));
        assertArrayEquals(new byte[] { 2, 2 }, Storage.load(2));
        assertArrayEquals(new byte[] { 3 }, Storage.load(3));
        // the slots live in a store of their own, not in the purchase progress store
        java.util.List stores = java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores());
        assertTrue(stores.contains("game_save"));
        assertFalse(stores.contains(call(game, "getStoreName")));
    }

    @Test
    public void countsAreKeptNegativeAndDroppedAtZero() {
        Vector v = new Vector();
        // Each entry is the id as a string followed by its count negated: adding 2 then 3 gives
        // -5, taking 4 leaves -1, and taking the last 1 removes both elements.
        CounterTable.addCount(v, 7, 2);
        assertEquals("[7, -2]", v.toString());
        CounterTable.addCount(v, 7, 3);
        assertEquals("[7, -5]", v.toString());
        CounterTable.subtractCount(v, 7, 4);
        assertEquals("[7, -1]", v.toString());
        CounterTable.subtractCount(v, 7, 1);
        assertTrue(v.isEmpty());
    }
}
