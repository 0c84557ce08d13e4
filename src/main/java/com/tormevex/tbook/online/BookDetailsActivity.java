/*
 * Shows a book's name, author, intro and chapter count. The book id comes from the intent extra
 * that start puts in. A book found in the cache is shown at once. Otherwise it is downloaded and
 * showBook runs from the ResponseHandler callback.
 */
package com.tormevex.tbook.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.tormevex.tbook.R;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookDataMan;

/** A book's name, author, intro and chapter count, from the cache, else downloaded. */
public class BookDetailsActivity extends Activity {
    /**
     * The same key must be used by start and onCreate.
     */
    private static final String EXTRA_BOOK_ID = "bookId";

    public static void start(Activity activity, String bookId) {
        Intent intent = new Intent(activity, BookDetailsActivity.class);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txt_activity_book_details);
        // Must be a decimal number string, because the download path parses it with Long.valueOf.
        String bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        Book book = BookDataMan.getBookDataMan().getCacheBook(bookId);
        if (book != null) {
            showBook(book);
        } else {
            // On failure ResponseHandler only logs, so the views keep the layout's own text.
            BookDataMan.getBookDataMan().pullBookByBookId(Long.valueOf(bookId), new ResponseHandler<Book>() {
                @Override
                public void onResponse(Book book) {
                    showBook(book);
                }
            });
        }
    }

    private void showBook(Book book) {
        ((TextView) findViewById(R.id.book_name)).setText(book.getName());
        ((TextView) findViewById(R.id.book_author)).setText(book.getAuthor());
        ((TextView) findViewById(R.id.book_intro)).setText(book.getIntro());
        // A missing chapter list counts as 0 chapters, and 12 chapters shows as "共12章".
        int count = book.getChapters() == null ? 0 : book.getChapters().size();
        ((TextView) findViewById(R.id.book_chapters)).setText("共" + count + "章");
    }
}
