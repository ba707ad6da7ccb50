package com.pridara.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/** The shop and script purchases through SmsPayScreen and the unpaid network. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        playNewGame();
    }

    @AfterClass
    public static void unpaid() {
        // paid is static, so it is turned off again before other test classes use the same
        // Connection class.
        Connection.setPaid(false);
    }

    static String formText() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Each form item is cast to StringItem, so a form with any other kind of item throws
            // here.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Answers the shown form with the pay screen's command of that name. */
    static void answer(String command) throws Exception {
        // The pay screen is read from the game's audio field, and its Command fields are looked up
        // by name.
        Command c = (Command) get(get("audio"), command);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, (Displayable) current());
        Thread.sleep(300);
    }

    static void waitForm(String text) throws Exception {
        // Polls for up to 50 × 100 ms = 5 s for a form that contains the text.
        for (int i = 0; i < 50 && !(current() instanceof Form && formText().contains(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue(text + " not in " + current(), current() instanceof Form && formText().contains(text));
    }

    static void openShopEntry(int entry) throws Exception {
        waitPhase(8, 10000);
        // From phase 8, SOFT_RIGHT opens phase 25, and the fifth entry there (four DOWNs) opens
        // phase 33.
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitPhase(33, 2000);
        // The entry is counted from the top, so the cursor is assumed to start at the first shop
        // line.
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void aShopPurchaseFailsUnpaid() throws Exception {
        openShopEntry(1);
        waitForm("经验加倍");
        answer("yesCommand");
        waitForm("确认购买经验加倍");
        answer("okCommand");
        waitForm("短信发送失败，是否重新发送?");
        // Going back after the refused send returns to the shop with expMultiplier still at 1.
        answer("backCommand");
        waitPhase(33, 3000);
        assertEquals(1, num("expMultiplier"));
        // Two SOFT_RIGHTs leave the shop and its parent menu, so the next test can wait for phase
        // 8.
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(SOFT_RIGHT);
    }

    @Test
    public void bScriptPurchaseResumesAtItsBlock() throws Exception {
        talkToNpc5();
        press(UP);
        press(FIRE);
        waitForm("剧情二");
        answer("yesCommand");
        answer("okCommand");
        waitForm("短信发送失败");
        answer("backCommand");
        waitPhase(8, 3000);
        // A refused purchase sends the script to its other reply, and closing that reply ends the
        // script.
        assertEquals("下次再说吧。", ((Vector) get("textLines")).firstElement());
        closeDialog();
        assertEquals(null, get("script"));
    }

    @Test
    public void cPaidInATestThePurchaseIsGrantedAndSaved() throws Exception {
        Connection.setPaid(true);
        openShopEntry(1);
        waitForm("经验加倍");
        answer("yesCommand");
        answer("okCommand");
        waitForm("demo.example");
        // Each message is recorded as "number:text" while paid.
        assertTrue(Connection.sent.contains("10660000:GM4"));
        answer("continueGameCommand");
        waitPhase(33, 3000);
        assertEquals(2, num("expMultiplier"));
        Object[] items = (Object[]) get("items");
        // items[4] was bought once, and the next line checks that its repeat count was saved.
        assertEquals(1, get(items[4], "repeat"));
        // the next start reads the progress back
        Object next = game.getClass().getDeclaredConstructor().newInstance();
        assertEquals(1, get(((Object[]) get(next, "items"))[4], "repeat"));
        Connection.setPaid(false);
        press(SOFT_RIGHT);
        waitPhase(25, 2000);
        press(SOFT_RIGHT);
    }

    /** Hands purchase action to g's onResult as a paid answer. */
    static void paid(Object g, int action) throws Exception {
        Object item = ((Object[]) get(g, "items"))[action];
        set(item, "label", "SMSPayMent");
        call(item, "start", 0);
        call(g, "onResult", item);
    }

    @Test
    public void dEachPaidActionHasItsEffect() throws Exception {
        // A separate game is used so that the flags and counts start fresh and do not depend on
        // the earlier shop tests.
        Object g = newGame();
        try {
            boolean[] flags = (boolean[]) get(g, "flags");
            paid(g, 0);
            paid(g, 2);
            assertTrue(flags[0] && !flags[1] && flags[2]);
            // a waiting script resumes at its first block
            set(g, "script", new short[][] { { 0, 34 }, { 5, 58 }, { 9, 58 } });
            set(g, "pendingParams", new short[] { 1, 2 });
            set(g, "isMuted", true);
            paid(g, 1);
            assertTrue(flags[1]);
            assertEquals(1, get(g, "nextIndex"));
            // The resume takes block 1, whose first element 5 becomes commandIndex.
            assertEquals(5, get(g, "commandIndex"));
            paid(g, 3);
            assertTrue((Boolean) get(g, "hasItems"));
            int multiplier = (Integer) get(g, "expMultiplier");
            paid(g, 4);
            assertEquals(multiplier * 2, get(g, "expMultiplier"));
            int tonic = MenuTest.count(list(g, "tonics"), 0);
            paid(g, 5);
            assertTrue((Boolean) get(g, "finished"));
            assertEquals(16, get(g, "expMultiplier"));
            assertEquals(tonic + 100, MenuTest.count(list(g, "tonics"), 0));
            // The stats array is read before action 7, and the asserts below see that same array
            // changed.
            int[] s = (int[]) get(leader(g), "stats");
            paid(g, 7);
            assertEquals("two levels in each attribute", 3, s[2]);
            assertEquals(3, s[5]);
            // revive: the fallen members come back into the party
            Object fallen = midletClass("unnamed.StepChain").getDeclaredConstructor().newInstance();
            call(g, "addUnit", fallen, 80, false);
            set(g, "fallenMembers", fallen);
            // s[9] is zeroed so that the revive can be seen restoring it to the value in s[10].
            s[9] = 0;
            paid(g, 6);
            assertEquals(s[10], s[9]);
            assertEquals(2, ((Vector) get(get(get(g, "gameData"), "party"), "steps")).size());
        } finally {
            // The paid actions may change the shown screen, so the game canvas is shown again even
            // when an assert fails.
            Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).setCurrent((Displayable) game);
        }
    }
}
