/*
 * Keeps a SQLite database of one book table and one download table. A book row holds details,
 * status, shelf flag and reading record, and each column group is written by its own method.
 * upsert creates missing rows, while the update-only methods leave unknown books out.
 * book_download records each downloaded chapter once.
 */
package com.tormevex.tbook.online.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormevex.base.ETApplication;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BooksList;

import java.util.ArrayList;
import java.util.List;

/** The books the app knows (shelf, status, reading record) and their downloaded chapters. */
public class BookHSQLDataMan extends SQLiteOpenHelper {
    private static BookHSQLDataMan dbDataManager;

    private BookHSQLDataMan() {
        // Version 1 of the database named tbook.db.
        super(ETApplication.getInstance(), "tbook.db", null, 1);
    }

    public static synchronized BookHSQLDataMan getDbDataManager() {
        if (dbDataManager == null)
            dbDataManager = new BookHSQLDataMan();
        return dbDataManager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // on_shelf is 0 or 1, and read_time, chapter_index, begin and mark_time hold the reading
        // record.
        db.execSQL("CREATE TABLE book (id INTEGER PRIMARY KEY, name TEXT, author TEXT, intro TEXT,"
                + " update_time INTEGER, new_msg_type INTEGER DEFAULT 0, status INTEGER DEFAULT 0,"
                + " on_shelf INTEGER DEFAULT 0, read_time INTEGER, chapter_index INTEGER, begin INTEGER,"
                + " mark_time INTEGER)");
        // The composite key allows one row per book and chapter.
        db.execSQL("CREATE TABLE book_download (book_id INTEGER, chapter_id INTEGER,"
                + " PRIMARY KEY (book_id, chapter_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private int update(Long bookId, ContentValues values) {
        // Returns the number of rows changed, 0 when the book has no row.
        return getWritableDatabase().update("book", values, "id = ?", new String[] { String.valueOf(bookId) });
    }

    /** Updates the row, or makes one. */
    private synchronized void upsert(Long bookId, ContentValues values) {
        if (update(bookId, values) == 0) {
            // Adds id to the caller's ContentValues before the insert.
            values.put("id", bookId);
            getWritableDatabase().insert("book", null, values);
        }
    }

    public boolean isExistBook(Long bookId) {
        // Only shelved books count; a saved book off the shelf gives false.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM book WHERE id = ? AND on_shelf = 1",
                new String[] { String.valueOf(bookId) })) {
            return c.moveToFirst();
        }
    }

    public void addToBookShelf(Long bookId) {
        ContentValues values = new ContentValues();
        values.put("on_shelf", 1);
        upsert(bookId, values);
    }

    public void insertBookDownload(Long bookId, Long chapterId) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("chapter_id", chapterId);
        // A repeated pair is ignored rather than raising an error.
        getWritableDatabase().insertWithOnConflict("book_download", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateBookStatus(Long bookId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Update only: for a book with no row, the status is dropped.
        update(bookId, values);
    }

    /** Refreshes a stored book's details; a book not stored is left out. */
    public void updateBookContent(Book book) {
        update(book.getId(), content(book));
    }

    public void saveBook(Book book) {
        upsert(book.getId(), content(book));
    }

    public void updateReadTime(Long bookId) {
        ContentValues values = new ContentValues();
        values.put("read_time", System.currentTimeMillis());
        // Stamps the current time, making the row if needed.
        upsert(bookId, values);
    }

    public void markBookPosition(BooksList record) {
        ContentValues values = new ContentValues();
        values.put("chapter_index", record.getChapterIndex());
        values.put("begin", record.getBegin());
        values.put("mark_time", record.getTime());
        // Widens the int id to the long row key.
        upsert((long) record.getBookId(), values);
    }

    /** The shelf's books with id, updateTime and newMsgType. */
    public List<Book> listFavoriteSimpleBook() {
        List<Book> books = new ArrayList<Book>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, update_time, new_msg_type FROM book WHERE on_shelf = 1", null)) {
            while (c.moveToNext()) {
                Book book = new Book();
                book.setId(c.getLong(0));
                book.setUpdateTime(c.isNull(1) ? null : c.getLong(1));
                // A null column reads as 0, the column's default.
                book.setNewMsgType(c.getInt(2));
                books.add(book);
            }
        }
        return books;
    }

    /**
     * Only these five columns, so upserts keep status, shelf flag and reading record.
     */
    private static ContentValues content(Book book) {
        ContentValues values = new ContentValues();
        values.put("name", book.getName());
        values.put("author", book.getAuthor());
        values.put("intro", book.getIntro());
        values.put("update_time", book.getUpdateTime());
        values.put("new_msg_type", book.getNewMsgType());
        return values;
    }
}
