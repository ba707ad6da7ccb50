/*
 * MIDlet entry point that stores itself in a static field and builds the version label from the
 * application properties. When started, it makes a GameData screen current.
 */
package com.pridara.basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * J2ME Game MidLet
 */

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    private GameData gameScreen = new GameData();

    /**
     * MIDlet 版本号
     */
    public static String GAME_VERSION = "Ver 1.0.0";

    public GameMidlet() {
        instance = this;
        String str = getAppProperty("MIDlet-Version");
        // When the MIDlet-Version property is absent, the default label stays. Otherwise a value
        // such as 1.2.0 becomes "Ver 1.2.0".
        if (str != null) {
            GameMidlet.GAME_VERSION = new StringBuffer().append("Ver ").append(str).toString();
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean conditional) throws MIDletStateChangeException {
    }

}
