/*
 * Keeps the app-wide day/night setting in prefs through SuperDataMan.
 */
package com.tormevex.tbook.online.data;

import com.tormevex.base.http.SuperDataMan;

/** App-wide settings kept in prefs. */
public class SystemDataMan {
    private static SystemDataMan systemDataMan;

    /**
     * Synchronized so concurrent first calls make a single instance.
     */
    public static synchronized SystemDataMan getSystemDataMan() {
        if (systemDataMan == null)
            systemDataMan = new SystemDataMan();
        return systemDataMan;
    }

    /** 0 day, 1 night */
    public int getDayNight() {
        // Callers test for 1, so any other stored value means day.
        return SuperDataMan.getPref("config_day_night", 0);
    }

    public void saveDayNight(int dayNight) {
        SuperDataMan.savePref("config_day_night", dayNight);
    }
}
