/*
 * Drives the menus, crafting, date panel and save slots through emulated key presses, checking
 * which phase each key leads to, and calls the recipe and team rules on separate newGame canvases.
 * Tests run in name order on one shared game that playNewGame leaves on the map, so each
 * key-driven test starts from phase 8 and returns to it.
 */
package com.pridara.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CounterTable;

/** Options, items, crafting, team, quests, the game menu, saving and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
    /**
     * Key-state bits handed straight to handleTeamKey on a newGame canvas, which no emulated key
     * press reaches.
     */
    static final int FIRE_BIT = 0x10000, DOWN_BIT = 0x8000;

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        playNewGame();
    }

    /**
     * Gives the count stored after the id's string, negated back to positive, or 0 when the id is
     * absent: for [0, -3] and id 0 it gives 3.
     */
    static int count(Vector v, int id) {
        int i = v.indexOf(String.valueOf(id));
        return i < 0 ? 0 : -Integer.parseInt(v.elementAt(i + 1).toString());
    }

    @Test
    public void everyMenuEntryOpensItsScreenAndGoesBack() throws Exception {
        waitPhase(8, 10000);
        // SOFT_LEFT on the map opens the phase 24 menu; FIRE opens an entry and SOFT_RIGHT returns
        // to 24.
        press(SOFT_LEFT);
        waitPhase(24, 2000);
        press(FIRE);
        waitPhase(26, 2000);
        assertTrue(get("textPage").toString().contains("武力等级：1"));
        press(SOFT_RIGHT);
        waitPhase(24, 2000);
        press(DOWN);
        press(FIRE);
        waitPhase(11, 2000);
        press(RIGHT);
        assertEquals("补品", ((String[]) get("categoryNames"))[num("categoryIndex")]);
        assertTrue("the selected tonic's text", get("textPage").toString().contains("恢复"));
        press(DOWN);
        assertEquals(1, num("itemCursor"));
        press(SOFT_RIGHT);
        waitPhase(24, 2000);
        press(DOWN);
        // The cursor keeps its place between visits, so moves count from the entry opened last:
        // from entry 1, two downs open phase 10, then one up opens phase 27.
        press(DOWN);
        press(FIRE);
        waitPhase(10, 2000);
        press(SOFT_RIGHT);
        waitPhase(24, 2000);
        press(UP);
        press(FIRE);
        waitPhase(27, 2000);
        press(SOFT_RIGHT);
        waitPhase(24, 2000);
        press(SOFT_RIGHT);
        waitPhase(8, 2000);
        // SOFT_RIGHT on the map opens a second menu, phase 25, whose entries lead to phases 28, 29
        // and 33.
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitPhase(28, 2000);
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitPhase(29, 2000);
        press(FIRE);
        waitPhase(25, 2000);
        press(UP);
        press(UP);
        press(FIRE);
        waitPhase(33, 2000);
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(SOFT_RIGHT);
        waitPhase(8, 2000);
    }

    @Test
    public void craftingUsesBothMaterials() throws Exception {
        waitPhase(8, 10000);
        Vector materials = list(game, "materials");
        materials.removeAllElements();
        // One each of materials 0 and 1, the pair recipe 0 takes, so one craft uses up both and
        // their pairs are dropped.
        CounterTable.addCount(materials, 0, 1);
        CounterTable.addCount(materials, 1, 1);
        int tonic0 = count(list(game, "tonics"), 0);
        talkToNpc5();
        press(UP);
        press(UP);
        press(FIRE);
        waitPhase(12, 3000);
        press(FIRE);
        waitPhase(11, 2000);
        press(FIRE);
        waitPhase(12, 2000);
        press(DOWN);
        press(FIRE);
        waitPhase(11, 2000);
        press(DOWN);
        press(FIRE);
        waitPhase(12, 2000);
        // SOFT_LEFT crafts the chosen pair, showing a dialog and adding one tonic with id 0.
        press(SOFT_LEFT);
        assertTrue(get("dialogLines").toString().contains("恭喜你哦"));
        assertEquals(tonic0 + 1, count(list(game, "tonics"), 0));
        assertTrue("both materials are used up", materials.isEmpty());
        press(FIRE);
        press(SOFT_RIGHT);
        waitPhase(8, 2000);
    }

    @Test
    public void recipesMatchInEitherOrder() throws Exception {
        Object g = newGame();
        set(g, "firstSlotItem", 0);
        set(g, "secondSlotItem", 1);
        assertEquals(0, call(g, "findRecipeIndex"));
        set(g, "firstSlotItem", 1);
        set(g, "secondSlotItem", 0);
        assertEquals(0, call(g, "findRecipeIndex"));
        // giftRecipe stays false for an ordinary match; the pair 3 and 22 also returns index 0,
        // and only the flag tells it apart.
        assertFalse((Boolean) get(g, "giftRecipe"));
        set(g, "firstSlotItem", 3);
        set(g, "secondSlotItem", 22);
        assertEquals("a gift recipe", 0, call(g, "findRecipeIndex"));
        assertTrue((Boolean) get(g, "giftRecipe"));
        set(g, "firstSlotItem", 0);
        set(g, "secondSlotItem", 5);
        assertEquals(-1, call(g, "findRecipeIndex"));
    }

    @Test
    public void theTeamHoldsAtMostThree() throws Exception {
        Object g = newGame();
        Vector roster = list(g, "members");
        for (int id = 80; id <= 83; id++) {
            roster.addElement(String.valueOf(id));
            roster.addElement("12");
        }
        call(g, "prepareOperateList", 0);
        Vector party = (Vector) get(get(get(g, "gameData"), "party"), "steps");
        call(g, "handleTeamKey", FIRE_BIT);
        call(g, "handleTeamKey", DOWN_BIT);
        call(g, "handleTeamKey", FIRE_BIT);
        // Fire, down, fire brings the party's steps to three; one more down and fire leaves it at
        // three.
        assertEquals(3, party.size());
        call(g, "handleTeamKey", DOWN_BIT);
        call(g, "handleTeamKey", FIRE_BIT);
        assertEquals("no fourth member", 3, party.size());
        call(g, "handleTeamKey", 0x4000);
        call(g, "handleTeamKey", FIRE_BIT);
        assertEquals("fire on a member removes it", 2, party.size());
    }

    @Test
    public void theDatePanelMovesTheClockAndReloadsTheMap() throws Exception {
        int hours = num("gameTime");
        // Object 7 opens the date panel, phase 32, after three presses of FIRE; right, down and
        // fire pick a date one month on.
        faceUp(260, 240, 7);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitPhase(32, 3000);
        press(RIGHT);
        press(DOWN);
        press(FIRE);
        waitPhase(8, 10000);
        // A month is twelve hours of gameTime, as addTime counts them.
        assertEquals("one month on: twelve hours", hours + 12, num("gameTime"));
        assertEquals(0, num("targetStage"));
    }

    @Test
    public void saveThenContinueRestoresTheGame() throws Exception {
        waitPhase(8, 10000);
        // Enters stage 7 by the left exit so the saved stage differs from the one a new game
        // starts on.
        at(40, 200, 2);
        hold(LEFT, 500);
        waitPhase(8, 10000);
        at(200, 180, 1);
        Thread.sleep(200);
        CounterTable.addCount(list(game, "materials"), 4, 2);
        list(game, "quests").addElement("0");
        list(game, "quests").addElement("-1");
        String[] kept = { list(game, "materials").toString(), list(game, "tonics").toString(), list(game, "quests").toString() };
        int hours = num("gameTime");
        press(SOFT_RIGHT);
        // DOWN and FIRE on the phase 25 menu save and return to the map; UP and FIRE then go back
        // to the title.
        waitPhase(25, 2000);
        press(DOWN);
        press(FIRE);
        waitPhase(8, 2000);
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(UP);
        press(FIRE);
        waitPhase(4, 10000);
        // The title cursor is moved right until it reaches entry 1, the one that continues the
        // saved game.
        while (num("titleCursor") != 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitPhase(8, 10000);
        assertEquals(7, num("targetStage"));
        assertEquals(200, get(leader(game), "x"));
        assertEquals(180, get(leader(game), "y"));
        assertEquals(hours, num("gameTime"));
        assertEquals(kept[0], list(game, "materials").toString());
        assertEquals(kept[1], list(game, "tonics").toString());
        assertEquals(kept[2], list(game, "quests").toString());
        assertFalse("the continue flag is spent once the map shows", (Boolean) get("continuing"));
        at(290, 200, 3);
        // Leaves stage 7 by its right exit before the tests that follow in name order.
        hold(RIGHT, 500);
        waitPhase(8, 10000);
    }
}
