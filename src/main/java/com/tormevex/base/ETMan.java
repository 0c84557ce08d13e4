package com.tormevex.base;

import com.google.gson.Gson;

public class ETMan {
    private static ETMan mananger;
    private final Gson gson = new Gson();

    public static synchronized ETMan getMananger() {
        if (mananger == null)
            mananger = new ETMan();
        return mananger;
    }

    public Gson getGson() {
        return gson;
    }
}
