/*
 * Checks battles in two ways. Three tests call startBattle on one running game that setup brings
 * to phase 8; they press keys, read fields by name and sample rendered pixels. The other three
 * build a separate game with battle and call its methods directly. Tests run in name order, so the
 * shared game sees the flee, then the loss, then the win, and each returns to phase 8 for the
 * next.
 */
package com.pridara.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A battle from its start to its result and back to the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameTestBase {
    /**
     * Runs once for the class: it starts a new game, places the hero at 40, 200 with facing 2 and
     * holds Left until the game reaches phase 8.
     */
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        playNewGame();
        at(40, 200, 2);
        hold(LEFT, 500);
        waitPhase(8, 10000);
    }

    /** Talks to flower 80 on stage 7 until its battle shows the hero select. */
    static void startBattle() throws Exception {
        faceUp(160, 290, 80);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitPhase(13, 10000);
        // Polls with no time limit for battle state 14, the hero select; a battle that never
        // reaches it hangs the test.
        while (num("battleState") != 14) {
            Thread.sleep(50);
        }
    }

    /** Draws one battle frame over a red screen and returns its pixels as 0xRRGGBB. */
    static int[] drawFrame() throws Exception {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 240, 320);
        // Renders through the game's drawBattle into an off-screen image, so red stays wherever
        // the frame leaves pixels undrawn.
        call(game, "drawBattle", g);
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so pixels compare directly with 0xRRGGBB values such as
            // 0xff0000.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** Waits until the queued actions are done: the next hero select, or the result. */
    static void waitTurnEnd() throws Exception {
        // At most 100 polls of 100 ms, about ten seconds, ending early at state 14 or the result
        // state 20.
        for (int i = 0; i < 100 && num("battleState") != 14 && num("battleState") != 20; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void fleeLeavesTheBattle() throws Exception {
        startBattle();
        // each battle frame starts with a background that covers what the last frame left
        int[] screen = drawFrame();
        // Index 0 is the top-left pixel and 240 * 320 - 1 = 76799 the bottom-right one; both must
        // be painted over the red.
        for (int corner : new int[] {0, 240 * 320 - 1}) {
            assertTrue("the last frame shows at a corner", screen[corner] != 0xff0000);
        }
        press(FIRE);
        assertEquals(15, num("battleState"));
        // with one kind of item, Down in the item box stays on it
        Vector bag = list(game, "tonics"), kept = (Vector) bag.clone();
        // A size of 2 leaves the single kind of item the comment above expects; the full list is
        // put back afterwards so later steps see every tonic.
        bag.setSize(2);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        assertEquals(0, num("itemSelection"));
        press(SOFT_RIGHT);
        bag.removeAllElements();
        bag.addAll(kept);
        press(LEFT);
        assertEquals(3, num("commandCursor"));
        screen = drawFrame();
        // Command columns are 58 pixels apart from x 9 on row 295, so command 3 is sampled at x
        // 183 and must differ from command 0's pixel.
        assertTrue("the chosen command is marked", screen[295 * 240 + 9 + 3 * 58] != screen[295 * 240 + 9]);
        press(FIRE);
        waitPhase(8, 10000);
        assertFalse("not won", (Boolean) get("battleWon"));
    }

    @Test
    public void losingOffersTheReviveThenReturnsToTheMap() throws Exception {
        startBattle();
        ((int[]) get(leader(game), "stats"))[9] = 1;
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Waits up to about ten seconds for the revive offer, a Form, to replace the game screen.
        for (int i = 0; i < 100 && !(current() instanceof javax.microedition.lcdui.Form); i++) {
            Thread.sleep(100);
        }
        javax.microedition.lcdui.Form offer = (javax.microedition.lcdui.Form) current();
        assertTrue(((javax.microedition.lcdui.StringItem) offer.get(0)).getText().contains("复活"));
        javax.microedition.lcdui.Command back = (javax.microedition.lcdui.Command) get(get("audio"), "backCommand");
        // Fires the audio object's back command on the offer as the user would, after which the
        // game is expected back in phase 8.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(back, offer);
        waitPhase(8, 10000);
        assertFalse((Boolean) get("battleWon"));
        ((int[]) get(leader(game), "stats"))[9] = 100;
    }

    @Test
    public void winningGivesExperienceAndTheMember() throws Exception {
        startBattle();
        Object hero = leader(game);
        int[] stats = (int[]) get(hero, "stats");
        stats[9] = 50;
        int exp = stats[1];
        int tonics = MenuTest.count(list(game, "tonics"), 0);
        // a tonic on the hero first
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(18, num("battleState"));
        Thread.sleep(300);
        assertTrue(get("textPage").toString().contains("恢复"));
        int[] screen = drawFrame();
        // Row 80 lies in the chosen row and row 102 in the next one; the mark makes their pixels
        // at x 60 differ.
        assertTrue("the chosen row is marked", screen[80 * 240 + 60] != screen[102 * 240 + 60]);
        boolean named = false;
        for (int y = 74; y < 92; y++) {
            for (int x = 62; x < 178; x++) {
                named |= (screen[y * 240 + x] & 0xff) > 0xd0; // white text, where box and mark are low in blue
            }
        }
        assertTrue("the chosen row's name shows", named);
        press(FIRE);
        assertEquals(16, num("battleState"));
        press(FIRE);
        waitTurnEnd();
        // The tonic count is checked only after waitTurnEnd, once the queued action has run.
        assertEquals(tonics - 1, MenuTest.count(list(game, "tonics"), 0));
        // then skill 0 on the flower, charged on confirm
        int charges = MenuTest.count(list(game, "skills"), 0);
        int[] flower = (int[]) get(call(get("opponents"), "getStep", 0), "stats");
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(19, num("battleState"));
        Thread.sleep(300);
        assertTrue(get("textPage").toString().contains("单体攻击"));
        press(FIRE);
        assertEquals(16, num("battleState"));
        press(FIRE);
        // The charge is taken on the second confirm, before the turn's actions run.
        assertEquals(charges - 1, MenuTest.count(list(game, "skills"), 0));
        waitTurnEnd();
        // 7 * 150 = 1050, and 1050 / 100 = 10 in integer arithmetic, so the flower's life goes
        // from 12 to 2.
        assertEquals("the skill's damage: 150% of the attack", 12 - 7 * 150 / 100, flower[9]);
        // then attacks until the flower falls
        for (int round = 0; round < 6 && num("battleState") != 20; round++) {
            press(FIRE);
            press(FIRE);
            press(FIRE);
            waitTurnEnd();
        }
        assertEquals(20, num("battleState"));
        assertTrue((Boolean) get("battleWon"));
        assertEquals(exp + 1, stats[1]);
        press(FIRE);
        waitPhase(8, 10000);
        Thread.sleep(300);
        assertTrue("the flower joins", list(game, "members").contains("80"));
        assertEquals("back on stage 7", 7, num("targetStage"));
    }

    /** A fresh game in battle with the given enemies, laid out as prepareBattle does. */
    static Object battle(int... ids) throws Exception {
        // Sets the fields prepareBattle would set before building the opponents, without going
        // through the running display.
        Object g = newGame();
        set(g, "actingUnits", new Vector());
        set(g, "fallenMembers", midletClass("unnamed.StepChain").getDeclaredConstructor().newInstance());
        call(g, "buildOpponents", (Object) ids);
        call(g, "updateUnits", true);
        return g;
    }

    static Object enemy(Object g, int i) throws Exception {
        return call(get(g, "opponents"), "getStep", i);
    }

    @Test
    public void attackDamagesHealsClampsAndDefeats() throws Exception {
        Object g = battle(80);
        Object hero = leader(g), flower = enemy(g, 0);
        ((Vector) get(hero, "orders")).addElement("0");
        int[] life = (int[]) get(flower, "stats");
        // Order 0 is a plain attack: 7 damage takes the flower from 12 to 5. The second blow would
        // reach -2 and is held at 0.
        call(g, "attack", hero, flower);
        assertEquals(12 - 7, life[9]);
        call(g, "attack", hero, flower);
        assertEquals("life stops at 0", 0, life[9]);
        assertEquals("the fall", 15, get(flower, "action"));
        assertEquals("experience for the defeat", 1, get(g, "experience"));
        Vector use = (Vector) get(hero, "orders");
        use.removeAllElements();
        use.addElement("2");
        use.addElement("0");
        int[] own = (int[]) get(hero, "stats");
        // With orders 2, 0 the hero uses tonic 0 on itself; from 95 the heal stops at the maximum
        // life of 100.
        own[9] = 95;
        call(g, "attack", hero, hero);
        assertEquals("a tonic heals up to the maximum only", 100, own[9]);
        // Orders 1, 3 cast skill 3: 30% of 100 is 30, so 50 becomes 80.
        use.setElementAt("1", 0);
        use.setElementAt("3", 1);
        own[9] = 50;
        call(g, "attack", hero, hero);
        assertEquals("a healing skill gives 30% of the maximum", 80, own[9]);
    }

    @Test
    public void experienceRaisesLevelsCarriesOverAndStopsAt99() throws Exception {
        Object g = battle(80);
        int[] s = (int[]) get(leader(g), "stats");
        // 499 stays below the first threshold. One more reaches level 2, with experience back to
        // 0, s[0] at 9 and maximum life at 110.
        assertEquals(0, call(g, "addExperience", 499));
        assertEquals(1, call(g, "addExperience", 1));
        assertEquals(2, s[2]);
        assertEquals(9, s[0]);
        assertEquals(0, s[1]);
        assertEquals(110, s[10]);
        // At level 2, 3000 crosses two thresholds and lands on level 4 with nothing left over.
        assertEquals("two levels from one amount", 2, call(g, "addExperience", 3000));
        assertEquals(4, s[2]);
        assertEquals(0, s[1]);
        // From level 98 a huge amount gains only one level. Experience is held at 989900, and
        // later gains add nothing.
        s[2] = 98;
        assertEquals(1, call(g, "addExperience", 2000000));
        assertEquals(99, s[2]);
        assertEquals("pinned to the last threshold", 989900, s[1]);
        assertEquals(0, call(g, "addExperience", 5));
        assertEquals(989900, s[1]);
    }

    @Test
    public void enemiesActOncePerRoundAndTargetsSkipTheFallen() throws Exception {
        Object g = battle(80, 81);
        Object first = enemy(g, 0);
        set(first, "skills", new Vector());
        call(g, "queueEnemyAction", first);
        Vector act = (Vector) get(first, "orders");
        assertEquals("a plain attack", "0", act.elementAt(0));
        assertEquals("on the party", leader(g), act.elementAt(1));
        assertEquals(1, ((Vector) get(g, "actingUnits")).size());
        // A second call for the same enemy in one round does not queue it again.
        call(g, "queueEnemyAction", first);
        assertEquals("queued once", 1, ((Vector) get(g, "actingUnits")).size());
        // the target cursor passes over a fallen unit
        ((int[]) get(enemy(g, 1), "stats"))[9] = 0;
        set(g, "targetsAll", false);
        call(g, "openTargetSelect", get(g, "opponents"));
        // With enemy 1 at zero life the key leaves the cursor on 0; once it has 5 life, the same
        // key moves it to 1.
        call(g, "handleTargetKey", 0x8000);
        assertEquals(0, get(g, "targetCursor"));
        ((int[]) get(enemy(g, 1), "stats"))[9] = 5;
        call(g, "handleTargetKey", 0x8000);
        assertEquals(1, get(g, "targetCursor"));
    }
}
