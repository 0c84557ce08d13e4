/*
 * Turns a chapter download answer into a BookChapterData. A non-empty text is Base64-decoded,
 * decrypted and cleaned of markup. It is then cached as a file, and the download is recorded in
 * the database on a background thread.
 */
package com.tormevex.tbook.online.data;

import android.text.TextUtils;

import com.tormevex.base.ETMan;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.ThreadHelper;
import com.tormevex.base.util.EncryptUtil;
import com.tormevex.tbook.online.TxtBookPageParserUtils;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

class EncryptedChapterConvert implements IHttpJsonConvert {
    final BookDataMan dataMan;
    private final Long bookId;
    private final Long chapterId;

    EncryptedChapterConvert(BookDataMan dataMan, Long bookId, Long chapterId) {
        this.dataMan = dataMan;
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    @Override
    public Object convert(String jsonData) {
        BookChapterData bookContent;
        try {
            bookContent = ETMan.getMananger().getGson().fromJson(jsonData, BookChapterData.class);
            String content = bookContent.getDatas().getContent();
            // An empty or null text is returned as it is, and nothing is cached or recorded.
            if (!TextUtils.isEmpty(content)) {
                // The order matters: Base64 first, then decryption, then markup cleaning on the
                // plain text.
                content = EncryptUtil.decodeBase64(content);
                content = EncryptUtil.decrypt(content);
                content = TxtBookPageParserUtils.cleanBookContent(content);
                bookContent.getDatas().setContent(content);
                final BookChapterData bcd = bookContent;
                // The caller gets the answer without waiting for the file and database writes.
                ThreadHelper.run(new ThreadHelper.BackThreadListener() {
                    @Override
                    public void background() {
                        BookDataMan.getBookDataMan().putCacheChapterContent(String.valueOf(bookId), chapterId,
                                bcd.getDatas().getContent());
                        // A repeat download of the same chapter leaves a single row.
                        BookHSQLDataMan.getDbDataManager().insertBookDownload(bookId, chapterId);
                    }
                });
            }
        } catch (Exception e) {
            // Any parse, decode or decryption failure returns null.
            bookContent = null;
        }
        return bookContent;
    }
}
