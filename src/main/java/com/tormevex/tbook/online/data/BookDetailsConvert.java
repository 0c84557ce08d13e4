/*
 * Turns a book details answer into a BookData. The datas string is Base64-decoded and decrypted to
 * JSON and put back as an object so Gson can map it to Book. The rewritten JSON is cached on a
 * background thread.
 */
package com.tormevex.tbook.online.data;

import com.tormevex.base.ETMan;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.ThreadHelper;
import com.tormevex.base.util.EncryptUtil;

import org.json.JSONObject;

class BookDetailsConvert implements IHttpJsonConvert {
    final BookDataMan dataMan;
    private final Long bookId;

    BookDetailsConvert(BookDataMan dataMan, Long bookId) {
        this.dataMan = dataMan;
        this.bookId = bookId;
    }

    @Override
    public Object convert(String jsonData) {
        BookData bookData;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // Here datas is a Base64 string of encrypted JSON; it is replaced by the parsed
            // object.
            String datas = jsonObject.getString("datas");
            String decryptDatas = EncryptUtil.decrypt(EncryptUtil.decodeBase64(datas));
            jsonObject.put("datas", new JSONObject(decryptDatas));
            final String saveData = jsonObject.toString();
            bookData = ETMan.getMananger().getGson().fromJson(saveData, BookData.class);
            // The cache gets the JSON with datas already decrypted, written off the calling
            // thread.
            ThreadHelper.run(new ThreadHelper.BackThreadListener() {
                @Override
                public void background() {
                    BookDataMan.getBookDataMan().putCacheBook(String.valueOf(bookId), saveData);
                }
            });
        } catch (Exception e) {
            // Any failure, whether a missing key, bad Base64, decryption or JSON error, returns
            // null. A failure before the cache step writes nothing.
            bookData = null;
        }
        return bookData;
    }
}
