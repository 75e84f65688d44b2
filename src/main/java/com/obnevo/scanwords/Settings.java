/*
 * Holds app-wide tuning values as public static fields with built-in defaults, and loadSettings
 * overwrites them from the package's default SharedPreferences file. The field initializers apply
 * only until loadSettings runs; two flags, USE_KEYBOARD and USE_INERTION_SCROLL, start false here
 * but load with a default of true. Loading also has side effects: it pushes the sleep flag to the
 * GL surface view and may rebuild the shared dialog font.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.angle.AngleFont;

public class Settings {
    static public int TOOLTIP_DELAY = 5000;
    static public int TOOLTIP_SHOW_LEVEL = 128;
    static public int KEYBOARD_TYPE = 0;
    static public boolean SCAN_JUMP_OVER_LETTER = true;
    static public boolean SCAN_FIX_CORRECT_LETTER = true;
    static public boolean SCAN_VIBRO_ON_TRY_CHANGE_FIXED = false;
    static public boolean SCAN_VIBRO_ON_CORRECT = true;
    static public boolean SCAN_VIBRO_ON_MENU = false;
    static public int DRAW_MIN_TILE_SIZE = 40;
    static public boolean DEBUG_HARDKEY_DOUBLELETTER = false;
    static public boolean DEBUG_SHOW_KEYCHAR = false;
    static public int DEBUG_HARDKEY_LAYOUT = 0;
    static public boolean USE_INTERNET = true;
    static public boolean USE_VOICE = false;
    static public boolean USE_KEYBOARD;
    static public boolean INVERSE = false;
    static public boolean AUTO_KEY_CODES = true;
    static public float KEY_PANEL_SCALE = 0.5f;
    static public boolean ENABLE_HELP = true;
    static public boolean SHOW_COMPLETE_SETS = false;
    static public boolean ON_KEYBOARD_ZOOM = false;
    static public boolean USE_INERTION_SCROLL = false;
    static public boolean SLEEP_MODE = false;
    static public float toolTipFontScale = 1f;

    static public void loadSettings(Context c)
    {
        // Numeric options are stored as strings, so each one is parsed; a stored value that is not
        // a valid number makes parseInt or parseFloat throw and stops the rest of the loading.
        SharedPreferences csp = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        TOOLTIP_DELAY = Integer.parseInt(csp.getString("TOOLTIP_DELAY", "5000"));
        TOOLTIP_SHOW_LEVEL = Integer.parseInt(csp.getString("TOOLTIP_SHOW_LEVEL", "128"));
        KEYBOARD_TYPE = Integer.parseInt(csp.getString("KEYBOARD_TYPE", "0"));
        SCAN_JUMP_OVER_LETTER = csp.getBoolean("SCAN_JUMP_OVER_LETTER", true);
        SCAN_FIX_CORRECT_LETTER = csp.getBoolean("SCAN_FIX_CORRECT_LETTER", true);
        SCAN_VIBRO_ON_CORRECT = csp.getBoolean("SCAN_VIBRO_ON_CORRECT", true);
        SCAN_VIBRO_ON_TRY_CHANGE_FIXED = csp.getBoolean("SCAN_VIBRO_ON_TRY_CHANGE_FIXED", false);
        SCAN_VIBRO_ON_MENU = csp.getBoolean("SCAN_VIBRO_ON_MENU", false);
        USE_INTERNET = csp.getBoolean("USE_INTERNET", true);
        USE_VOICE = csp.getBoolean("USE_VOICE", false);
        USE_KEYBOARD = csp.getBoolean("USE_KEYBOARD", true);
        INVERSE = csp.getBoolean("INVERSE", false);
        DRAW_MIN_TILE_SIZE = Integer.parseInt(csp.getString("DRAW_MIN_TILE_SIZE", "40"));
        DEBUG_SHOW_KEYCHAR = csp.getBoolean("DEBUG_SHOW_KEYCHAR", false);
        DEBUG_HARDKEY_DOUBLELETTER = csp.getBoolean("DEBUG_HARDKEY_DOUBLELETTER", false);
        DEBUG_HARDKEY_LAYOUT = Integer.parseInt(csp.getString("DEBUG_HARDKEY_LAYOUT", "0"));
        KEY_PANEL_SCALE = Float.parseFloat(csp.getString("KEY_PANEL_SCALE", "0.5"));
        ENABLE_HELP = csp.getBoolean("ENABLE_HELP", true);
        SHOW_COMPLETE_SETS = csp.getBoolean("SHOW_COMPLETE_SETS", false);
        ON_KEYBOARD_ZOOM = csp.getBoolean("ON_KEYBOARD_ZOOM", false);
        USE_INERTION_SCROLL = csp.getBoolean("USE_INERTION_SCROLL", true);
        SLEEP_MODE = csp.getBoolean("SLEEP_MODE", false);
        // Requires Game.Instance and its mGLSurfaceView to exist already, so loadSettings must not
        // run before the game is set up.
        Game.Instance.mGLSurfaceView.setAwake(SLEEP_MODE);
        float panelFontSize = Float.parseFloat(csp.getString("PANEL_FONT_SIZE", "24"));
        // The font is rebuilt only when the stored size differs from the current one. Reloading
        // with an unchanged size keeps the existing AngleFont instead of creating a new one each
        // time.
        if(Game.dialogFontCustom.mFontSize != panelFontSize)
        {
            Game.dialogFontCustom = new AngleFont(Game.Instance.mGLSurfaceView, panelFontSize, Typeface.MONOSPACE, Game.All, 1, 0, 250, 255,255,255, false);
        }
        // Kept as a multiplier with a default of 1, not as a point size like PANEL_FONT_SIZE.
        toolTipFontScale = Float.parseFloat(csp.getString("TOOLTIP_FONT_SIZE", "1"));
    }
}
