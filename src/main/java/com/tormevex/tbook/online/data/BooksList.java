/*
 * Carries a book list, or a single reading record: the book, chapter, offset and time.
 */
package com.tormevex.tbook.online.data;

import java.util.List;

/** A list of books; as a reading record, the book, chapter, offset and time. */
public class BooksList {
    private List<Book> datas;
    /**
     * An int; markBookPosition widens it to long for the row key.
     */
    private int bookId;
    private int begin;
    private int chapterIndex;
    /**
     * Stored as the book row's mark_time.
     */
    private long time;

    public List<Book> getDatas() {
        return datas;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
