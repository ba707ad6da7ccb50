/*
 * Plays a new game from the title through emulated keys: the opening script, walking, the left
 * exit into stage 7, the time dial, stage 1's bottom exit and a world map trip to stage 15. The
 * other tests call rules directly on newGame canvases: addTime, the nearest town on the world map,
 * exits, tile collision, and which map objects loadStage turns into sprites.
 */
package com.pridara.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, walking, exits, the world map and the clock. */
public class NewGameTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void newGameWalksThroughExitsAndTravelsTheWorldMap() throws Exception {
        // Phase 4 is the title and phase 8 the map; the opening script's dialog closes after two
        // presses of FIRE.
        waitPhase(4, 20000);
        press(FIRE);
        waitPhase(8, 20000);
        assertTrue("the opening script talks", (Boolean) get("dialogVisible"));
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        assertNull("the opening script ended", get("script"));
        Object leader = leader(game);
        int y = (Integer) get(leader, "y");
        hold(UP, 700);
        assertTrue((Integer) get(leader, "y") < y);
        // Facing 0 is up, as at() and faceUp use it; the walks below use 1 for down, 2 for left
        // and 3 for right.
        assertEquals(0, get(leader, "facing"));
        // into the left exit of stage 0: stage 7, two tiles in front of its right exit
        at(40, 200, 2);
        hold(LEFT, 500);
        waitPhase(8, 10000);
        assertEquals(7, num("targetStage"));
        assertEquals(280, get(leader, "x"));
        assertEquals(2, get(leader, "facing"));
        int hours = num("gameTime");
        assertTrue("leaving a stage passes time", hours > 0);
        // the time dial slides up while the player stands under it, and back after
        at(300, 60, 0);
        Thread.sleep(500);
        // Standing under the dial slides it up to offset 48; four seconds away from it bring the
        // offset back to 0.
        assertTrue((Boolean) get("dialHidden"));
        assertEquals(48, num("dialOffset"));
        at(200, 200, 0);
        Thread.sleep(4000);
        assertEquals(0, num("dialOffset"));
        // back, then down to stage 1, whose bottom exit asks for the world map
        at(290, 200, 3);
        hold(RIGHT, 500);
        waitPhase(8, 10000);
        at(160, 340, 1);
        hold(DOWN, 500);
        waitPhase(8, 10000);
        assertEquals(1, num("targetStage"));
        // The same spot at stage 1's bottom exit opens the popup instead of loading a stage.
        at(160, 340, 1);
        hold(DOWN, 500);
        assertNotNull("the world map popup", get("dialogLines"));
        press(FIRE);
        // Phase 9 is the world map; RIGHT moves from town 0 to town 1 and FIRE loads its stage,
        // 15.
        waitPhase(9, 3000);
        assertEquals(0, get(get("gameData"), "town"));
        press(RIGHT);
        assertEquals(1, get(get("gameData"), "town"));
        press(FIRE);
        waitPhase(8, 10000);
        assertEquals(15, num("targetStage"));
        // 16 * 24 - 8 - 32 is 384 - 40, so y 344.
        assertEquals("placed above the exit it came through", 16 * 24 - 8 - 32, get(leader, "y"));
    }

    @Test
    public void addTimeCountsHoursMonthsAndYears() throws Exception {
        Object g = newGame();
        // A month is twelve hours and a year twelve months: 13 hours gives branch 1 of month 1,
        // 144 hours branch 12 of month 11, and 157 hours branch 1 of month 1 in year 1.
        call(g, "addTime", 13);
        assertEquals(1, get(g, "hourBranch"));
        assertEquals(1, get(g, "month"));
        assertEquals(0, get(g, "year"));
        call(g, "addTime", 131);
        assertEquals("hour 144 is the twelfth branch", 12, get(g, "hourBranch"));
        assertEquals(11, get(g, "month"));
        call(g, "addTime", 13);
        assertEquals(1, get(g, "hourBranch"));
        assertEquals(1, get(g, "month"));
        assertEquals(1, get(g, "year"));
    }

    @Test
    public void worldMapPicksTheNearestTownInTheDirection() throws Exception {
        Object g = newGame();
        call(g, "showDialog", "前往大地图？", 1, 2, 138);
        call(g, "handleDialogKey", 0x10000);
        assertEquals(9, get(g, "phase"));
        // Direction numbers follow the facing codes: 3 right, 0 up, 1 down; with no town that way
        // the town stays.
        call(g, "selectNearestNode", 3);
        assertEquals("right of town 0 the nearest is town 1", 1, get(get(g, "gameData"), "town"));
        call(g, "selectNearestNode", 0);
        assertEquals("no town above town 1: it stays", 1, get(get(g, "gameData"), "town"));
        call(g, "selectNearestNode", 1);
        assertEquals(2, get(get(g, "gameData"), "town"));
    }

    @Test
    public void exitsLoadTheirRowBlockOrAskForTheWorldMap() throws Exception {
        // Row 1 of stage 0's layout, read on the shown game; exits use such rows, -1 for nowhere
        // and -2 for the world map.
        assertArrayEquals(new byte[] { 0, -1, 0, 2, 3 }, ((byte[][]) call(game, "getMapLayout", 0))[1]);
        Object g = newGame();
        Object leader = leader(g);
        Object[] sprites = (Object[]) get(g, "sprites");
        Object top = sprites[sprites.length - 4], left = sprites[sprites.length - 2];
        assertEquals(Boolean.TRUE, call(g, "handleSpriteContact", leader, top));
        assertEquals("an exit marked -1 leads nowhere", 0, get(g, "targetStage"));
        assertEquals(Boolean.TRUE, call(g, "handleSpriteContact", leader, left));
        assertEquals(2, get(g, "layoutRow"));
        // The left exit moves to layout row 2 and stage 7 and sets phase 0.
        assertEquals(7, get(g, "targetStage"));
        assertEquals(0, get(g, "phase"));
        set(g, "layoutRow", 0);
        Object bottom = sprites[sprites.length - 3];
        call(g, "handleSpriteContact", leader, bottom);
        assertNotNull("-2 asks for the world map", get(g, "dialogLines"));
    }

    @Test
    public void blockingTilesAndTheMapEdgeStopAStep() throws Exception {
        Object g = newGame();
        Object leader = leader(g);
        // the wall block spans rows 10-12 and columns 4-7: its bottom edge is y 208
        set(leader, "x", 96);
        set(leader, "y", 242);
        set(leader, "dy", -4);
        // The second argument follows the facing codes, 0 up and 3 right: from y 242 a step of -4
        // is cut to -2 and from y 240 to 0, and from x 290 a step of 4 is cut to 2.
        call(g, "resolveSpriteCollision", leader, 0, true);
        assertEquals(-2, get(leader, "dy"));
        set(leader, "y", 240);
        call(g, "resolveSpriteCollision", leader, 0, true);
        assertEquals(0, get(leader, "dy"));
        set(leader, "x", 290);
        set(leader, "y", 300);
        set(leader, "dx", 4);
        call(g, "resolveSpriteCollision", leader, 3, true);
        assertEquals("the right wall starts at x 304", 2, get(leader, "dx"));
    }

    @Test
    public void memberSlotsTakeOnlyTheMembersThereAre() throws Exception {
        Object g = newGame();
        // The backdrop is given one object file and two records of seven values, both read as
        // objectCount is 2.
        Object map = get(g, "backdrop");
        set(map, "objectFiles", new String[] { "npc.dat" });
        set(map, "objectData", new int[][] { { 40, 40, 0, 1001, 1, 0, 1, 80, 40, 0, 5, 1, 0, 1 } });
        set(map, "objectCount", 2);
        set(g, "targetStage", 2);
        call(g, "loadStage", 0);
        Object[] sprites = (Object[]) get(g, "sprites");
        // With stage 2 only one record yields a sprite, and the array holds just that one, with no
        // empty slot.
        assertEquals(1, sprites.length);
        assertNotNull("the person after an empty member slot", sprites[0]);
        // many members qualify for area 5, but the map has one slot for them
        set(map, "objectCount", 2);
        set(g, "targetStage", 5);
        set(g, "month", 1);
        call(g, "loadStage", 0);
        sprites = (Object[]) get(g, "sprites");
        // With stage 5 in month 1 both records yield sprites.
        assertEquals(2, sprites.length);
        assertNotNull(sprites[1]);
    }
}
