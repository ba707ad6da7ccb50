/*
 * Holds one shared small, plain system font in a public static field that other code can replace.
 */
package com.pridara.basic;

import javax.microedition.lcdui.Font;

public final class GameFonts {

    /**
     * 默认字体
     */
    public static Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

}
