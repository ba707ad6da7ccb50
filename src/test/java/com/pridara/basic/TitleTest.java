package com.pridara.basic;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest extends GameTestBase {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void startReachesTheTitleMenu() throws Exception {
        waitPhase(4, 20000);
        assertEquals(0, num("helpPage"));
        press(RIGHT);
        assertEquals(1, num("helpPage"));
        press(LEFT);
        press(LEFT);
        assertEquals(6, num("helpPage"));
    }
}
