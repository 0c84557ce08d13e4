package com.tormevex.tbook.online.data;

import java.util.List;

/** The book mall of one type. */
public class BookMall {
    private String type;
    private List<Book> datas;

    public List<Book> getDatas() {
        return datas;
    }
}
