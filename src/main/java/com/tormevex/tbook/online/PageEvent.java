package com.tormevex.tbook.online;

public interface PageEvent {
    /** pos: the place shown, 0..10000 over the book */
    void onChange(int pos);

    void nextChapter();
}
