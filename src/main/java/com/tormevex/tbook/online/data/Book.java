/*
 * Holds a book's details and chapter list, parsed from downloads by Gson and also built from the
 * database's shelf rows.
 */
package com.tormevex.tbook.online.data;

import java.io.Serializable;
import java.util.List;

public class Book implements Serializable {
    private static final long serialVersionUID = 1L;
    /** status: every chapter's details are downloaded */
    public static final int STATUS_CHAPTER_SUCCESS = 1;

    /**
     * Nullable Long; TxtBookController uses its string form as the cache key.
     */
    private Long id;
    private String name;
    private String author;
    private String intro;
    private String category;
    private String type;
    /**
     * Null when the database column is null.
     */
    private Long updateTime;
    private int newMsgType;
    private int status;
    /**
     * May be null; callers check before counting or indexing.
     */
    private List<BookChapter> chapters;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getIntro() {
        return intro;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public int getNewMsgType() {
        return newMsgType;
    }

    public void setNewMsgType(int newMsgType) {
        this.newMsgType = newMsgType;
    }

    public List<BookChapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<BookChapter> chapters) {
        this.chapters = chapters;
    }
}
