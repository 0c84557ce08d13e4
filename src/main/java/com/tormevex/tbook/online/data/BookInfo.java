/*
 * Holds where a book was last read.
 */
package com.tormevex.tbook.online.data;

/** Where a book was last read. */
public class BookInfo {
    /**
     * Index into the book's chapter list.
     */
    private int chapterIndex;
    /**
     * Character offset of the page start in the chapter's text.
     */
    private int begin;

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }
}
