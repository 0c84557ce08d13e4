/*
 * Exercises the book data manager's public calls against the in-process book server that
 * ServerCase sets up for each test. Most tests start a request through ServerCase.call, which
 * waits on the main looper until the listener answers. They then check the returned ids, the
 * cached copies and, through query, the rows written to the database. Writes that land later, such
 * as cache files and book rows, are awaited rather than checked at once. The last two tests cover
 * how a request fails, both with no network and when the server's answer is unusable.
 */
package com.tormevex.tbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tormevex.base.ETApplication;
import com.tormevex.tbook.online.BookCategoryItem;
import com.tormevex.tbook.online.RelativeKeywords;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookChapter;
import com.tormevex.tbook.online.data.BookChapterData;
import com.tormevex.tbook.online.data.BookDataMan;
import com.tormevex.tbook.online.data.BookMall;
import com.tormevex.tbook.online.data.BookMark;
import com.tormevex.tbook.online.data.BooksList;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

public class BookDataManTest extends ServerCase {
    /**
     * One shared manager instance serves every test, and ServerCase clears its cache and database
     * before each test runs.
     */
    private final BookDataMan dm = BookDataMan.getBookDataMan();

    /**
     * Reduces a book list to its ids in the same order, so that a single assertEquals can check
     * both membership and ordering.
     */
    private static List<Long> ids(List<Book> books) {
        List<Long> ids = new ArrayList<Long>();
        for (Book b : books)
            ids.add(b.getId());
        return ids;
    }

    @Test
    public void bookDetailsAreDecryptedCachedAndMarked() {
        // loadBook fails the test if the request calls onFail, so reaching this line means the
        // server's answer was decrypted into a complete book.
        Book book = loadBook(1001);
        assertEquals("The Lantern Keeper", book.getName());
        assertEquals(3, book.getChapters().size());
        // The details are written to the cache after the listener has already been called, so the
        // test polls instead of reading the cache at once.
        await(() -> dm.getCacheBook("1001") != null);
        assertEquals("Mei Lin", dm.getCacheBook("1001").getAuthor());

        Book stored = new Book();
        stored.setId(1002L);
        // A row for book 1002 must already exist, because the background pull is checked by the
        // status it leaves in that stored row.
        dm.saveUpdateBook(stored);
        call(l -> dm.pullBookByBookIdWithBackground(1002L, l));
        assertEquals(Book.STATUS_CHAPTER_SUCCESS, (int) query("SELECT status FROM book WHERE id = ?", 1002));
        assertEquals("River of Stars", dm.getCacheBook("1002").getName());
    }

    @Test
    public void bookDataManCompiledAloneLeavesItsConvertersClasses() throws Exception {
        // Compiles BookDataMan.java by itself into an empty temporary directory, using the test
        // class path so that every type it refers to is taken from compiled classes.
        File out = Files.createTempDirectory("alone").toFile();
        String dir = "src/main/java/com/tormevex/tbook/online/data/";
        // A return value of 0 means javac reported no errors; -nowarn keeps the warning output out
        // of the test log.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", out.getPath(),
                "-cp", System.getProperty("surefire.test.class.path"), dir + "BookDataMan.java"));
        // For every other source file in the package directory, the matching .class file must not
        // appear in the output, so compiling the manager produced no classes for its neighbours.
        for (String src : new File(dir).list())
            if (!src.equals("BookDataMan.java"))
                assertFalse(src, new File(out, "com/tormevex/tbook/online/data/" + src.replace(".java", ".class")).exists());
    }

    @Test
    public void refreshMarksOnlyShelfBooksWithANewerUpdateTime() {
        List<Book> books = call(l -> dm.pullMultiBookByIds("1001,1003", l));
        assertEquals(Arrays.asList(1001L, 1003L), ids(books));
        Book older = books.get(0);
        // Sets the stored update time to 1 so that book 1001 looks older than the server's copy,
        // while 1003 is stored with the server's own value.
        older.setUpdateTime(1L);
        dm.saveUpdateBook(older);
        dm.saveUpdateBook(books.get(1));
        BookHSQLDataMan.getDbDataManager().addToBookShelf(1001L);
        BookHSQLDataMan.getDbDataManager().addToBookShelf(1003L);

        // Book 1001 is shelved and outdated, 1003 is shelved and current, and 1004 is neither
        // stored nor shelved, so only the first should be marked with newMsgType 1.
        List<Book> refreshed = call(l -> dm.pullMultiBookByIds2("1001,1003,1004", l));
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(refreshed.get(0).getNewMsgType(),
                refreshed.get(1).getNewMsgType(), refreshed.get(2).getNewMsgType()));
        // After the refresh, the stored update time for 1001 equals the server's value rather than
        // the 1 written above.
        assertEquals(1780000000000L, query("SELECT update_time FROM book WHERE id = ?", 1001));
        await(() -> dm.getCacheBook("1001") != null);
        // Only the book that was marked is cached, so 1003 has no cache entry even though it was
        // pulled.
        assertNull(dm.getCacheBook("1003"));
    }

    @Test
    public void relevantBooksShareTheCategoryAndCacheAsBooks() {
        List<Book> relevant = call(l -> dm.pullRelevantBookByBookId(1001L, l));
        assertEquals(Arrays.asList(1002L, 1005L), ids(relevant));
        // The cache entry is keyed by the source book's id, which is why the full book is loaded
        // before the relevant list is stored.
        dm.putCacheRelevantBook(relevant, loadBook(1001));
        assertEquals(Arrays.asList(1002L, 1005L), ids(dm.getCacheRelevantBook("1001")));
    }

    @Test
    public void defaultBooks() {
        assertEquals(Arrays.asList(1001L, 1003L), ids(call(l -> dm.pullDefaultIndexBooks(l))));
        assertEquals(Arrays.asList(1002L), ids(call(l -> dm.pullNovelReaderDefaultIndexBooks(l))));
    }

    @Test
    public void chaptersComeCleanedAndCached() {
        BookChapterData plain = call(l -> dm.pullBookChapterByNewUrl(1002L, 100201L, l));
        String text = plain.getDatas().getContent();
        // Cleaned chapter text starts each paragraph with two ideographic spaces, and the sample
        // chapter splits into exactly three lines.
        assertTrue(text.startsWith("\u3000\u3000") && text.split("\n").length == 3);
        assertFalse(text.contains("<") || text.contains("&nbsp;"));
        await(() -> dm.isExistBookChapterCache("1002", 100201L));
        assertTrue(dm.existCacheChapterContentFile("1002", plain.getDatas()));
        // The encrypted endpoint must decode to the same text as the plain one, so the two paths
        // can be used interchangeably.
        BookChapterData encrypted = call(l -> dm._pullBookChapterByUrl(1002L, 100201L, l));
        assertEquals(text, encrypted.getDatas().getContent());

        // Both background variants still call the listener, and each one also writes the chapter
        // cache and a download row.
        BookChapterData background = call(l -> dm._pullBookChapterByUrlBackground(1003L, 100301L, l));
        BookChapterData plainBackground = call(l -> dm.pullBookChapterByNewUrlBackground(1003L, 100302L, l));
        await(() -> dm.isExistBookChapterCache("1003", 100302L) && dm.isExistBookChapterCache("1003", 100301L));
        BookChapter cached = new BookChapter();
        assertEquals(background.getDatas().getContent(), dm.getCacheChapterContent("1003", background.getDatas()));
        assertEquals(plainBackground.getDatas().getContent(), dm.getCacheChapterContent("1003", plainBackground.getDatas()));
        // A chapter object with no fields set matches no cache entry, so the lookup returns null
        // instead of throwing.
        assertNull(dm.getCacheChapterContent("1003", cached));
        // The count is 2 because each of the two background chapter pulls for book 1003 records
        // one download row.
        assertEquals(2L, query("SELECT count(*) FROM book_download WHERE book_id = ?", 1003));
    }

    @Test
    public void indexAndMall() {
        BooksList index = call(l -> dm.pullBookIndex(l));
        assertEquals(Arrays.asList(1001L, 1002L, 1004L), ids(index.getDatas()));
        BookMall mall = call(l -> dm.pullBookMall("classic", l));
        assertEquals(Arrays.asList(1004L, 1005L), ids(mall.getDatas()));
        BookMall novels = call(l -> dm.pullNovelReaderBookMall("novel", l));
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), ids(novels.getDatas()));
        // A mall is cached under its type key; a key that was never stored, like "essay", gives
        // null.
        dm.putCacheBookMall("classic", mall);
        assertEquals(Arrays.asList(1004L, 1005L), ids(dm.getCacheBookMall("classic").getDatas()));
        assertNull(dm.getCacheBookMall("essay"));
    }

    @Test
    public void listingsFilterAndPage() {
        // The index and plain category queries page through the same fantasy books, and page 2
        // holds only what is left after page 1.
        BooksList index = call(l -> dm.queryIndexBooksByCategory("fantasy", 1, l));
        assertEquals(Arrays.asList(1001L, 1002L), ids(index.getDatas()));
        BooksList page2 = call(l -> dm.queryBooksByCategory("fantasy", 2, l));
        assertEquals(Arrays.asList(1005L), ids(page2.getDatas()));
        BooksList byType = call(l -> dm.queryBooksByType("classic", 1, l));
        assertEquals(Arrays.asList(1004L, 1005L), ids(byType.getDatas()));
        BooksList special = call(l -> dm.queryBooksBySpecialType("hot", 1, l));
        assertEquals(Arrays.asList(1002L, 1005L), ids(special.getDatas()));
        // Only the size is checked, since random results have no fixed order or membership.
        BooksList random = call(l -> dm.queryRandomBooks(l));
        assertEquals(2, random.getDatas().size());
    }

    @Test
    public void searchHotWordsAndRelatedWords() {
        // Search matches by author, and page 2 of a search with only two hits comes back empty
        // rather than failing.
        List<Book> found = call(l -> dm.queryBook("Zhou", 1, l));
        assertEquals(Arrays.asList(1002L, 1005L), ids(found));
        List<Book> mei = call(l -> dm.queryBook("Mei Lin", 1, l));
        assertEquals(Arrays.asList(1001L, 1003L), ids(mei));
        List<Book> none = call(l -> dm.queryBook("Mei Lin", 2, l));
        assertTrue(none.isEmpty());
        List<BookCategoryItem> words = call(l -> dm.listHotwords(l));
        // The hot words come back in server order, and "Mei Lin" is the second entry.
        assertEquals("Mei Lin", words.get(1).getName());
        RelativeKeywords related = call(l -> dm.pullQueryRelativeWord("Harbour", l));
        assertEquals(Arrays.asList("The Quiet Harbour"), related.getDatas());
    }

    @Test
    public void bookmarks() {
        dm.addBookMarks("7", "label", 1, 40);
        // Adding the same mark twice keeps one entry, which the size check on the next line
        // confirms.
        dm.addBookMarks("7", "label", 1, 40);
        assertEquals(1, dm.getBookMarks("7").size());
        assertTrue(dm.containBookMarks("7", 1, 40));
        dm.removeBookMarks("7", 1, 40);
        assertFalse(dm.containBookMarks("7", 1, 40));

        Book book = new Book();
        book.setId(7L);
        BookMark mark = new BookMark();
        mark.setSubject(book);
        mark.setChapterIndex(2);
        mark.setBegin(10);
        BookMark saved = dm.saveBookMark(mark);
        // Saving the same mark a second time returns null instead of a second record.
        assertNull(dm.saveBookMark(mark));
        assertEquals(saved.getId(), dm.getBookMarks("7").get(0).getId());
        // deleteBookMark returns the number of rows removed, so an id that does not exist gives 0
        // and the saved id gives 1.
        assertEquals(0, dm.deleteBookMark("7", saved.getId() + 1));
        assertEquals(1, dm.deleteBookMark("7", saved.getId()));
        assertTrue(dm.getBookMarks("7").isEmpty());
    }

    @Test
    public void readingRecords() {
        // A book with no saved record still gives an info object, starting at chapter 0.
        assertEquals(0, dm.getlocalBookInfo("7").getChapterIndex());
        dm.saveBookInfo("7", 2, 300);
        assertEquals(300, dm.getlocalBookInfo("7").getBegin());
        assertEquals(2, dm.getBookInfo("7").getChapterIndex());

        // markBookPosition writes to the book table later, so the row is awaited with the new
        // begin and chapter index.
        dm.markBookPosition("7", 1, 55);
        await(() -> query("SELECT count(*) FROM book WHERE id = ? AND begin = ? AND chapter_index = ?", 7, 55, 1) == 1);

        BooksList last = new BooksList();
        last.setBookId(7);
        dm.putCacheLastIndexBook(last);
        assertEquals(7, dm.getCacheLastIndexBook().getBookId());
        // The first-default-index flag starts out true after the cache reset and becomes false
        // once set to 1.
        assertTrue(dm.isFirstDefaultBookIndex());
        dm.setFirstDefaultBookIndex(1);
        assertFalse(dm.isFirstDefaultBookIndex());
    }

    @Test
    public void bookListsPerCategory() {
        BooksList fantasy = call(l -> dm.queryIndexBooksByCategory("fantasy", 1, l));
        dm.saveBooks("fantasy", fantasy.getDatas());
        List<Book> loaded = dm.loadCacheBooks("fantasy");
        assertEquals(Arrays.asList(1001L, 1002L), ids(loaded));
        // Each book's update time survives a save and reload through the per-category list.
        assertEquals(Long.valueOf(1781000000000L), loaded.get(1).getUpdateTime());
        assertTrue(dm.loadCacheBooks("essay").isEmpty());
    }

    @Test
    public void deleteCacheRemovesBookFolders() {
        // Storing any JSON under a book id creates that book's folder and a file named <id>_book
        // inside it.
        dm.putCacheBook("7", "{}");
        assertTrue(BookDataMan.isExistFile("7"));
        assertTrue(new File(BookDataMan.getFile("7", "7_book")).isFile());
        assertEquals(BookDataMan.BOOK_PATH + "/7", BookDataMan.getBookPath("7"));
        dm.deleteCache();
        assertFalse(BookDataMan.isExistFile("7"));
    }

    @Test
    public void withoutANetworkNoRequestIsSent() {
        ConnectivityManager cm = (ConnectivityManager) ETApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request is rejected before anything is sent: onFail is
        // called with an empty reason and no output.
        shadowOf(cm).setActiveNetworkInfo(null);
        Object[] result = request(l -> dm.pullBookByBookId(1001L, l));
        assertEquals(Arrays.asList(null, ""), Arrays.asList(result));
    }

    @Test
    public void aGarbledOrFailedAnswerEndsInOnFail() {
        // An id the server does not know gives "result is null", while a chapter id outside the
        // book gives "data is null".
        assertEquals("result is null", request(l -> dm.pullBookByBookId(9999L, l))[1]);
        assertEquals("data is null", request(l -> dm.pullBookChapterByNewUrl(1001L, 1L, l))[1]);
    }
}
