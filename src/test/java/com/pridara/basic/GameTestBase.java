package com.pridara.basic;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless phone in this JVM (one game per test class, as
 * Surefire forks per class) and drives it with keys, reading the canvas's state back.
 */
public abstract class GameTestBase {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Object game;

    static void startGame() throws Exception {
        Thread t = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320", "com.pridara.basic.GameMidlet" }));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getMIDletAccess() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        // The MIDlet's classes come from the emulator's own class loader, so they are reached by
        // reflection.
        game = get(MIDletBridge.getCurrentMIDlet(), "gameScreen");
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Field field(Class c, String name) throws NoSuchFieldException {
        try {
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) throw e;
            return field(c.getSuperclass(), name);
        }
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = game.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /** Waits until the canvas is shown and its phase is the given one. */
    static void waitPhase(int phase, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!(num("phase") == phase && num("mode") == phase && current() == game)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("phase " + num("phase") + " mode " + num("mode") + " shown " + current() + " not " + phase);
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(100);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(200);
    }

    static void hold(int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }
}
