/*
 * Drives the live game through key presses and reflective field reads to check NPC dialogs, choice
 * menus, story scrolling, screen effects, loot, quests, gifts and script branching. Setup runs
 * once for the class, so the key-driven tests share one running game, and its position, inventory
 * and quest state carry over from test to test. The branch and chained-script tests instead build
 * a separate game with newGame. They then hand it small hand-made script arrays and call runScript
 * directly, without the key loop.
 */
package com.pridara.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import unnamed.CounterTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Talking, scripts, quests and loot on the map. */
public class ScriptTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        // startGame comes first; playNewGame then leaves every key-driven test in this class
        // inside one fresh game.
        startGame();
        playNewGame();
    }

    @Test
    public void talkShowsTheDialogAndAChoiceGivesItems() throws Exception {
        // Leaves the player facing the object that the next line looks up through facedIndex; that
        // object must show emoteId 8 before the talk starts.
        faceUp(200, 240, 5);
        assertEquals("the talk mark", 8, get(((Vector) get("mapObjects")).elementAt(num("facedIndex")), "emoteId"));
        press(FIRE);
        assertEquals("人物5", get("speakerName"));
        assertEquals("你好，旅行者！要做什么？", ((Vector) get("textLines")).firstElement());
        // The second FIRE finishes the typing of the page at once: 你好，旅行者！要做什么？ has 12 characters,
        // punctuation included, so revealedChars reaches 12.
        press(FIRE);
        assertEquals("the whole page shows", 12, num("revealedChars"));
        press(FIRE);
        assertTrue((Boolean) get("choosing"));
        // DOWN then UP checks that the cursor moves, and leaves it back on choice 0 so that FIRE
        // picks the first choice.
        press(DOWN);
        assertEquals(1, num("choiceCursor"));
        press(UP);
        press(FIRE);
        // The pause lets the script run its remaining commands before its field is checked.
        Thread.sleep(300);
        assertNull(get("script"));
        Vector names = list(game, "materials");
        // The materials Vector holds ids and counts in alternating elements, so the element after
        // "0" is the count stored for material 0.
        assertEquals(-3, Integer.parseInt(names.elementAt(names.indexOf("0") + 1).toString()));
    }

    @Test
    public void storyTextScrollsAndReturnsToTheMap() throws Exception {
        talkToNpc5();
        // DOWN from the first choice selects the second one, which starts the story text.
        press(DOWN);
        press(FIRE);
        waitPhase(23, 3000);
        assertEquals(3, ((Vector) get("textLines")).size());
        // The long timeout covers text that advances on its own until the game reaches phase 8
        // again.
        waitPhase(8, 30000);
        Thread.sleep(300);
        assertNull("the script ended", get("script"));
    }

    @Test
    public void effectsShowAndEnd() throws Exception {
        talkToNpc5();
        // Three DOWNs select the fourth choice, whose script uses command 57 and the fade and
        // shake effects.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // The short wait catches the effect while it runs, and the next check accepts either fade
        // state because the exact moment varies.
        Thread.sleep(150);
        assertNotNull("the big picture of command 57", get("bigImage"));
        assertTrue(num("fadeBands") > 0 || (Boolean) get("fadingIn"));
        // Once the script has ended, the picture, the fade bands and the shake must all be reset
        // to their empty values.
        waitScriptEnd(10000);
        Thread.sleep(300);
        assertNull(get("script"));
        assertNull(get("bigImage"));
        assertEquals("the black bands are gone", 0, num("fadeBands"));
        assertEquals(0, num("shakeTime"));
    }

    @Test
    public void lootGivesOnceAndQuestStartsAndEnds() throws Exception {
        faceUp(60, 150, 1002);
        Object loot = ((Vector) get("mapObjects")).elementAt(num("facedIndex"));
        int materials = list(game, "materials").size();
        press(FIRE);
        assertTrue((Boolean) get(loot, "done"));
        assertEquals(1, get(loot, "frame"));
        assertTrue(get("messages").toString().contains("获得 素材"));
        // Copied so that the later comparison is against the contents at this moment.
        Vector got = new Vector(list(game, "materials"));
        press(FIRE);
        assertEquals("a second fire gives nothing", got, list(game, "materials"));
        // Only >= is checked, since looting may raise a count that already exists rather than add
        // a new entry.
        assertTrue(got.size() >= materials);
        // NPC 6 offers quest 0 (three of material 0), checks it and ends it
        CounterTable.addCount(list(game, "materials"), 0, 3);
        // The player is placed and walks down for 200 ms until NPC 6 is the current one.
        at(110, 100, 1);
        hold(DOWN, 200);
        assertEquals(6, num("currentId"));
        press(FIRE);
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        assertEquals("0", list(game, "quests").firstElement());
        press(FIRE);
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        assertTrue(list(game, "quests").isEmpty());
        // A finished quest leaves the list and has its state stored as -2.
        assertEquals(-2, ((int[]) get("questStates"))[0]);
        // now NPC 6 chains: script 8 talks, then script 6 resumes with a tonic
        Vector tonics = list(game, "tonics");
        int before = Integer.parseInt(tonics.elementAt(tonics.indexOf("2") + 1).toString());
        press(FIRE);
        assertEquals("先听我说个秘密……", ((Vector) get("textLines")).firstElement());
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        assertEquals("拿着这个补品吧。", ((Vector) get("textLines")).firstElement());
        assertEquals(before - 1, Integer.parseInt(tonics.elementAt(tonics.indexOf("2") + 1).toString()));
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
        assertNull(get("script"));
    }

    /** Talks to NPC 5, picks 送礼 (the fifth choice) and waits for the answer or the panel. */
    static void chooseGift() throws Exception {
        talkToNpc5();
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Polls for up to 30 × 50 ms = 1.5 s, stopping early at phase 11 (the gift panel) or when
        // a dialog is shown.
        for (int i = 0; i < 30 && num("phase") != 11 && !(Boolean) get("dialogVisible"); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aGiftRaisesAffectionUntilThePersonIsClose() throws Exception {
        // The affection Vector alternates ids and stored values; the assert message reads the
        // stored -70 as affection 40 + 30.
        Vector links = list(game, "affection");
        CounterTable.addCount(list(game, "gifts"), 0, 2);
        // Two gifts of id 0 are given, and gifts is the number expected to be left after each one:
        // 1, then 0.
        for (int gifts = 1; gifts >= 0; gifts--) {
            chooseGift();
            waitPhase(11, 3000);
            press(FIRE);
            waitPhase(8, 3000);
            for (int i = 0; i < 30 && !(Boolean) get("dialogVisible"); i++) {
                Thread.sleep(50);
            }
            assertEquals("谢谢你的礼物！", ((Vector) get("textLines")).firstElement());
            assertEquals("the gift is used", gifts, MenuTest.count(list(game, "gifts"), 0));
            if (gifts == 1) {
                assertEquals("affection 40 + 30", "-70", links.elementAt(links.indexOf("5") + 1));
            }
            closeDialog();
        }
        // The second gift brings affection to 100, and person 5's record is removed from the
        // affection table.
        assertFalse("40 + 30 + 30 reaches 100", links.contains("5"));
        // With no affection record left, the gift choice answers with the friends line instead of
        // opening the panel.
        chooseGift();
        assertEquals("我们已经是好朋友了。", ((Vector) get("textLines")).firstElement());
        closeDialog();
    }

    /** Runs a script of the test's own on a fresh game until it has run block 0. */
    static int branch(Object g, short... block) throws Exception {
        set(g, "script", new short[][] { block, { 10, 58 }, { 20, 58 } });
        set(g, "nextIndex", 0);
        set(g, "commandIndex", 0);
        // Block 0 holds the command under test, and the two condition blocks sit at indices 1 and
        // 2, so the returned nextIndex tells which branch was taken.
        call(g, "runScript");
        return (Integer) get(g, "nextIndex");
    }

    @Test
    public void branchesPickTheirBlock() throws Exception {
        Object g = newGame();
        set(g, "battleWon", true);
        // In {0, 38, 1, 2} the last two values are the blocks: 38 goes to 1 when battleWon is true
        // and to 2 otherwise.
        assertEquals("38: the battle was won", 1, branch(g, (short) 0, (short) 38, (short) 1, (short) 2));
        set(g, "battleWon", false);
        assertEquals(2, branch(g, (short) 0, (short) 38, (short) 1, (short) 2));
        set(g, "currentId", 50);
        assertEquals("41: no affection record for the speaker", 1, branch(g, (short) 0, (short) 41, (short) 1, (short) 2));
        set(g, "currentId", 1);
        assertEquals(2, branch(g, (short) 0, (short) 41, (short) 1, (short) 2));
        assertEquals("44: the flower book is not empty", 1, branch(g, (short) 0, (short) 44, (short) 1, (short) 2));
        set(g, "giftItem", -1);
        assertEquals("46: no gift picked", 2, branch(g, (short) 0, (short) 46, (short) 1, (short) 2));
        // Commands 49, 52 and 53 take one value before the two blocks, 54 and 55 take two, and 59
        // takes one.
        assertEquals("52: quest 0 not started", 2, branch(g, (short) 0, (short) 52, (short) 0, (short) 1, (short) 2));
        assertEquals("53: the clock is past 0", 1, branch(g, (short) 0, (short) 53, (short) 0, (short) 1, (short) 2));
        assertEquals("54: tonic 3 is held", 1, branch(g, (short) 0, (short) 54, (short) 1, (short) 3, (short) 1, (short) 2));
        assertEquals("55: strength 7 is not 8", 2, branch(g, (short) 0, (short) 55, (short) 0, (short) 8, (short) 1, (short) 2));
        assertEquals("59: nobody joined yet", 2, branch(g, (short) 0, (short) 59, (short) 80, (short) 1, (short) 2));
        CounterTable.addCount(list(g, "materials"), 0, 3);
        list(g, "quests").addElement("0");
        list(g, "quests").addElement("-1");
        // After three of material 0 are added and quest 0 is listed, command 49 reports the quest
        // as done and takes block 1.
        assertEquals("49: quest 0 is done once three are held", 1, branch(g, (short) 0, (short) 49, (short) 0, (short) 1, (short) 2));
        assertEquals("52: quest 0 started", 1, branch(g, (short) 0, (short) 52, (short) 0, (short) 1, (short) 2));
    }

    @Test
    public void aChainedScriptResumesWhereItLeft() throws Exception {
        Object g = newGame();
        // script 6 runs script 8 first (62), then resumes after its 62 with a tonic and a dialog
        call(g, "loadScript", 6);
        call(g, "runScript");
        assertEquals(8, get(g, "currentScriptId"));
        set(g, "nextIndex", 1);
        set(g, "commandIndex", 1);
        call(g, "runScript");
        assertEquals(6, get(g, "currentScriptId"));
        Vector tonics = list(g, "tonics");
        // The third run continues script 6 after its 62: it hands over a tonic and shows the
        // dialog.
        call(g, "runScript");
        assertEquals(-11, Integer.parseInt(tonics.elementAt(tonics.indexOf("2") + 1).toString()));
        assertEquals("拿着这个补品吧。", ((Vector) get(g, "textLines")).firstElement());
        assertFalse("the resume is used once", (Boolean) get(g, "scriptNeedResumed"));
        set(g, "script", new short[][] { { 0, 61, 9001 } });
        set(g, "nextIndex", 0);
        set(g, "commandIndex", 0);
        call(g, "runScript");
        assertEquals("61 runs another script", 9001, get(g, "currentScriptId"));
    }
}
