package com.pridara.basic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless phone in this JVM (one game per test class, as
 * Surefire forks per class) and drives it with keys, reading the canvas's state back.
 */
public abstract class GameTestBase {
    /**
     * Raw key codes handed straight to keyPressed and keyReleased, so they must match what the
     * emulated device reports for these keys.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The shown canvas, set once by startGame; every test in a class shares it, so state carries
     * over from one test to the next.
     */
    static Object game;

    static void startGame() throws Exception {
        // Headless.main does not return while the phone runs, so it gets its own thread, a daemon
        // so it cannot keep the JVM alive after the tests. The 240 by 320 screen is the size the
        // positions in the tests assume.
        Thread t = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320", "com.pridara.basic.GameMidlet" }));
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + 30000;
        // Both are needed: the MIDlet for its canvas, the access for the display that current,
        // press and hold use.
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

    /**
     * getDeclaredField sees only the class's own fields, so the search climbs the superclasses and
     * rethrows once none is left.
     */
    static Field field(Class c, String name) throws NoSuchFieldException {
        try {
            return c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            if (c.getSuperclass() == null) throw e;
            return field(c.getSuperclass(), name);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target.getClass(), name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls the named method (the first declared with that many arguments) of target. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Subclass methods are searched first, and overloads with the same argument count are not
        // told apart: the first one found is called.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwrapped so a test fails with the game's own exception rather than the
                        // reflection wrapper.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class as the MIDlet's own class loader holds it. */
    static Class midletClass(String name) throws Exception {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    /**
     * A second canvas, never shown, with a new game's data loaded: the rules are called on it
     * while the shown game runs on.
     */
    static Object newGame() throws Exception {
        // The canvas is built with its no-argument constructor. From loadStep 0, loadGame is
        // called once per step; eight calls are made.
        Object g = game.getClass().getDeclaredConstructor().newInstance();
        set(g, "loadStep", 0);
        for (int i = 0; i < 8; i++) {
            call(g, "loadGame");
        }
        return g;
    }

    static Object leader(Object g) throws Exception {
        return get(get(get(g, "gameData"), "party"), "leader");
    }

    static Vector list(Object g, String name) throws Exception {
        return (Vector) get(get(g, "gameData"), name);
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    /** Puts the shown game's leader at x, y facing type. */
    static void at(int x, int y, int type) throws Exception {
        Object l = leader(game);
        set(l, "x", x);
        set(l, "y", y);
        set(l, "facing", type);
    }

    /** On the map, puts the leader at x, y facing up and checks that it now faces object id. */
    static void faceUp(int x, int y, int id) throws Exception {
        // Phase 8 is the map; placing the leader before then would be undone by the load.
        waitPhase(8, 10000);
        at(x, y, 0);
        // A short hold turns the leader and gives the game time to set currentId to the object
        // ahead.
        hold(UP, 200);
        if (num("currentId") != id) throw new AssertionError("facing " + num("currentId") + " not " + id);
    }

    /** Walks up to NPC 5 and talks, until its first page shows whole and its choices open. */
    static void talkToNpc5() throws Exception {
        faceUp(200, 240, 5);
        // The first FIRE opens the dialog; the next two show the first page whole and then open
        // its choices.
        press(FIRE);
        if (!(Boolean) get("dialogVisible")) throw new AssertionError("no dialog");
        press(FIRE);
        press(FIRE);
        if (!(Boolean) get("choosing")) throw new AssertionError("no choices");
    }

    /** Fire until the dialog box is gone, then waits for the script's end. */
    static void closeDialog() throws Exception {
        // At most five presses, so a dialog that never closes cannot loop forever.
        for (int i = 0; i < 5 && (Boolean) get("dialogVisible"); i++) {
            press(FIRE);
        }
        waitScriptEnd(1500);
    }

    /** Waits up to ms for the running script to end. */
    static void waitScriptEnd(long ms) throws Exception {
        // Returns quietly when the time is up; callers check the result themselves.
        for (long end = System.currentTimeMillis() + ms; get("script") != null && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
    }

    /** From the title: a new game, its opening dialog closed, the player on the map. */
    static void playNewGame() throws Exception {
        // Phase 4 is the title and FIRE starts a new game; on the map, two FIREs get through the
        // opening dialog.
        waitPhase(4, 20000);
        press(FIRE);
        waitPhase(8, 20000);
        press(FIRE);
        press(FIRE);
        Thread.sleep(300);
    }

    /** Waits until the canvas is shown and its phase is the given one. */
    static void waitPhase(int phase, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Phase and mode must both equal the wanted value, and the canvas must be the shown
        // screen, not a popup or another displayable.
        while (!(num("phase") == phase && num("mode") == phase && current() == game)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("phase " + num("phase") + " mode " + num("mode") + " shown " + current() + " not " + phase);
            Thread.sleep(20);
        }
        // Lets the game draw and settle after the switch before keys are sent.
        Thread.sleep(150);
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // The pauses let the game loop see the press and the release on separate ticks.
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
