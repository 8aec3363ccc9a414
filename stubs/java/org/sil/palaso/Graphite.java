package org.sil.palaso;

import android.graphics.Typeface;

/**
 * Stand-in for SIL's Graphite font renderer, which no package registry serves. It renders nothing
 * itself: it names the font that the article CSS loads (src/main/assets/SmartZawgyiPro.ttf, a copy
 * of DejaVu Sans) and gives text views the system's default typeface.
 */
public class Graphite {

    public static final String ZAWGYI = "zawgyi";

    /** Relative to the articles' base URL, file:///android_asset/. */
    public static final String SMART_ZAWGYI_PRO_TT = "SmartZawgyiPro.ttf";

    public static Typeface zawgyi = Typeface.DEFAULT;
}
