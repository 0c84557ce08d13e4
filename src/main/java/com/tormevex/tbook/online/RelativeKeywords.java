package com.tormevex.tbook.online;

import java.util.List;

/** Words related to a keyword. */
public class RelativeKeywords {
    private String keyword;
    private List<String> datas;

    public List<String> getDatas() {
        return datas;
    }
}
