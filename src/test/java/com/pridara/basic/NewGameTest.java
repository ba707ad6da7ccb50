package com.pridara.basic;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class NewGameTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        waitPhase(4, 20000);
    }

    @Test
    public void newGameLeavesThePlayerWalkingOnTheMap() throws Exception {
        press(FIRE);
        waitPhase(8, 20000);
        // the opening script's dialog: fire shows the whole page, fire again closes it
        assertTrue((Boolean) get("dialogVisible"));
        press(FIRE);
        press(FIRE);
        Thread.sleep(500);
        assertNull(get("collisionMap"));
        Object leader = get(get(get("gameData"), "store"), "start");
        int y = (Integer) get(leader, "y");
        hold(UP, 700);
        assertTrue("moved up from " + y, (Integer) get(leader, "y") < y);
        assertEquals(0, get(leader, "type"));
    }
}
