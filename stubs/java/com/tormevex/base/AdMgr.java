/*
 * Stand-in for the app's ad configuration, which the ad service would send: one banner slot.
 */
package com.tormevex.base;

import java.util.ArrayList;
import java.util.List;

public class AdMgr {
    private static AdMgr adMgr;
    private final List<String> banner = new ArrayList<String>();

    private AdMgr() {
        banner.add("txt_reader_banner");
    }

    public static synchronized AdMgr getAdMgr() {
        if (adMgr == null)
            adMgr = new AdMgr();
        return adMgr;
    }

    /** the banner slots */
    public List<String> getBanner() {
        return banner;
    }
}
