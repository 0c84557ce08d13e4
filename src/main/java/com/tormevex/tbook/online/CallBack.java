package com.tormevex.tbook.online;

/** Taps on the page: right, left and centre. */
public interface CallBack {
    Boolean nextPage();

    Boolean prePage();

    void center();
}
