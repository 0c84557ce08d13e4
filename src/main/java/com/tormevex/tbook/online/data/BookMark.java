/*
 * Holds one bookmark: its place in a book, first words, chapter title and time, with the book kept
 * alongside.
 */
package com.tormevex.tbook.online.data;

public class BookMark {
    /**
     * BookMarksAdapter uses it as the item id, and TxtBookController stores it as bookMarkId.
     */
    private long id;
    private int chapterIndex;
    /**
     * A page holds the mark when this offset lies in [page begin, page end).
     */
    private int begin;
    private int end;
    /**
     * The page's first words, as from TxtBookController.getBeginDesc.
     */
    private String beginDesc;
    private String chapterDesc;
    private String label;
    /**
     * Milliseconds, shown in the list to the minute.
     */
    private long time;
    /** the marked book; not stored */
    private transient Book subject;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public void setEnd(int end) {
        this.end = end;
    }

    public String getBeginDesc() {
        return beginDesc;
    }

    public void setBeginDesc(String beginDesc) {
        this.beginDesc = beginDesc;
    }

    public String getChapterDesc() {
        return chapterDesc;
    }

    public void setChapterDesc(String chapterDesc) {
        this.chapterDesc = chapterDesc;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Book getSubject() {
        return subject;
    }

    public void setSubject(Book subject) {
        this.subject = subject;
    }
}
