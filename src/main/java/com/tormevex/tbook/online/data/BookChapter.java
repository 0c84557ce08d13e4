/*
 * Holds one chapter entry of a book: its id, title and, once downloaded, its text.
 */
package com.tormevex.tbook.online.data;

import java.io.Serializable;

public class BookChapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** the chapter's id; its cache file is named by it */
    private Long chapter;
    private String title;
    /**
     * Null until downloaded; EncryptedChapterConvert replaces it with cleaned plain text.
     */
    private String content;

    public Long getChapter() {
        return chapter;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
