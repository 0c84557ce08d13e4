/*
 * Reads and writes the reader's brightness and page-mode settings in prefs through SuperDataMan.
 * The instance holds no state, so every getter reads the stored value and every setter stores its
 * value at once. getInstance returns null until createConfig has run.
 */
package com.tormevex.tbook.local.data;

import android.content.Context;

import com.tormevex.base.http.SuperDataMan;
import com.tormevex.tbook.local.PageWidget;

/** The reader's settings, kept in prefs. */
public class Config {
    private static Config instance;

    /**
     * Synchronized so concurrent first calls make a single instance; later calls keep the existing
     * one.
     */
    public static synchronized void createConfig(Context context) {
        if (instance == null)
            instance = new Config();
    }

    public static Config getInstance() {
        return instance;
    }

    /** true: the screen follows the system brightness */
    public boolean isSystemLight() {
        // Defaults to true when nothing is stored, so brightness follows the system until
        // setSystemLight(false) is saved.
        return SuperDataMan.getPref("config_system_light", Boolean.TRUE);
    }

    public void setSystemLight(boolean systemLight) {
        SuperDataMan.savePref("config_system_light", systemLight);
    }

    /** brightness 1..255 */
    public int getLight() {
        // 128 when nothing is stored, about half of the 255 maximum.
        return SuperDataMan.getPref("config_light", 128);
    }

    public void setLight(int light) {
        SuperDataMan.savePref("config_light", light);
    }

    public int getPageMode() {
        // Defaults to the widget's normal page mode when nothing is stored.
        return SuperDataMan.getPref("config_page_mode", PageWidget.Page_Mode_Normal);
    }

    public void setPageMode(int pageMode) {
        SuperDataMan.savePref("config_page_mode", pageMode);
    }
}
