/*
 * Drives the open book in a page widget. open shows a chapter from the cache at once; otherwise it
 * shows a loading message, sets content to null and downloads the chapter, and the answer is used
 * only if the chapter is still the current one. The widget reports each page through
 * onUpdatePageCacheStart/Finish, which store begin and end, save the reading position, refresh the
 * bookmark state and send 0..10000 progress to the PageEvent. A single shared instance exists, and
 * setPageWidget must come before any opening or paging.
 */
package com.tormevex.tbook.online;

import android.content.Context;
import android.widget.ImageView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.tbook.local.PageWidget;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookChapter;
import com.tormevex.tbook.online.data.BookChapterData;
import com.tormevex.tbook.online.data.BookDataMan;
import com.tormevex.tbook.online.data.BookMark;
import com.tormevex.tbook.online.data.SystemDataMan;

import java.util.List;

/**
 * The open book's pages and chapters: a chapter's text from the cache, else downloaded (a
 * loading page meanwhile), shown in the page widget; the reading position, bookmarks and
 * progress of the page shown.
 */
public class TxtBookController {
    /**
     * createPageController replaces this, and clear empties it.
     */
    private static TxtBookController instance;

    private final Book book;
    private final String bookId;
    private PageWidget pageWidget;
    private PageEvent pageEvent;
    private AdEvent adEvent;
    private ImageView bookMarkBtn;
    /**
     * Set before a download starts, so late callbacks can tell whether their chapter is still
     * current.
     */
    private int chapterIndex;
    /**
     * Character offsets into content of the first and the past-last character of the page shown,
     * as reported by the widget.
     */
    private int begin;
    private int end;
    /** the chapter's text; null while it loads */
    private String content;
    /** a chapter was shown and its first page is not reported yet */
    private boolean chapterShown;
    private boolean bookMark;
    /**
     * Meaningful only while bookMark is true.
     */
    private long bookMarkId;

    private TxtBookController(Book book) {
        this.book = book;
        this.bookId = String.valueOf(book.getId());
    }

    public static void createPageController(Context context, Book book) {
        instance = new TxtBookController(book);
    }

    public static TxtBookController getInstance() {
        return instance;
    }

    public void setPageWidget(PageWidget pageWidget) {
        this.pageWidget = pageWidget;
        // Takes the day or night look from the stored pref at attach time.
        pageWidget.setDayOrNight(SystemDataMan.getSystemDataMan().getDayNight() == 1);
    }

    public void setPageEvent(PageEvent pageEvent) {
        this.pageEvent = pageEvent;
    }

    public void setAdEvent(AdEvent adEvent) {
        this.adEvent = adEvent;
    }

    public void setBookMarkBtn(ImageView bookMarkBtn) {
        this.bookMarkBtn = bookMarkBtn;
    }

    private List<BookChapter> chapters() {
        return book.getChapters();
    }

    /** Opens the chapter at the offset begin (past its end: its last page). */
    public void openBook(int chapterIndex, int begin) {
        // A fraction of -1 means begin is used as given.
        open(chapterIndex, begin, -1);
    }

    /** fraction, when not below 0, places the offset at that share of the chapter's text. */
    private void open(final int index, final int begin, final float fraction) {
        // With no chapter list or an index out of range, nothing changes.
        if (chapters() == null || index < 0 || index >= chapters().size())
            return;
        chapterIndex = index;
        final BookChapter chapter = chapters().get(index);
        BookDataMan dataMan = BookDataMan.getBookDataMan();
        // A cached chapter is shown at once, without a loading page.
        if (dataMan.existCacheChapterContentFile(bookId, chapter)) {
            show(dataMan.getCacheChapterContent(bookId, chapter), begin, fraction);
            return;
        }
        // Null marks a chapter still loading: paging calls are ignored and isNoCachePage returns
        // true.
        content = null;
        pageWidget.showMessage(chapter.getTitle(), "正在加载…");
        // Dismissed while the loading message is up.
        if (adEvent != null)
            adEvent.onAdDismiss();
        dataMan.pullBookChapterByNewUrl(book.getId(), chapter.getChapter(), new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object input, Object output) {
                // Dropped if clear has run or the reader moved to another chapter meanwhile.
                if (pageWidget != null && chapterIndex == index)
                    show(((BookChapterData) output).getDatas().getContent(), begin, fraction);
            }

            @Override
            public void onFail(Object input, String failReason) {
                if (pageWidget != null && chapterIndex == index)
                    pageWidget.showMessage(chapter.getTitle(), "加载失败");
            }
        });
    }

    private void show(String text, int begin, float fraction) {
        // A null text is shown as an empty chapter.
        content = text == null ? "" : text;
        chapterShown = true;
        // With fraction 0.5 and 8000 characters, the offset is 4000.
        pageWidget.setContent(getChapterDesc(), content, fraction < 0 ? begin : (int) (fraction * content.length()));
    }

    public boolean isNoCachePage() {
        return content == null;
    }

    public void nextPage() {
        if (content == null)
            return;
        // Past the chapter's last page it moves to the next chapter; on the last chapter
        // nextChapter does nothing.
        if (pageWidget.hasNextPage())
            pageWidget.nextPage();
        else
            nextChapter();
    }

    public void prePage() {
        if (content == null)
            return;
        if (pageWidget.hasPrePage())
            pageWidget.prePage();
        else if (chapterIndex > 0)
            openBook(chapterIndex - 1, Integer.MAX_VALUE);
    }

    /** The book's first page is shown. */
    public boolean isfirstPage() {
        return chapterIndex == 0 && !pageWidget.hasPrePage();
    }

    /** The book's last page is shown. */
    public boolean islastPage() {
        return chapterIndex == chapters().size() - 1 && !pageWidget.hasNextPage();
    }

    public void nextChapter() {
        if (chapterIndex < chapters().size() - 1)
            openBook(chapterIndex + 1, 0);
    }

    public void prevChapter() {
        if (chapterIndex > 0)
            openBook(chapterIndex - 1, 0);
    }

    public int getCurrentChapterIndex() {
        return chapterIndex;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    /** The page's first words. */
    public String getBeginDesc() {
        if (content == null || begin >= content.length())
            return "";
        // Takes at most 20 characters, fewer if the page ends sooner: begin 100 and end 400 give
        // characters 100..119. Indent spaces (U+3000) become plain spaces, so trim removes them.
        return content.substring(begin, Math.min(end, begin + 20)).replace('\u3000', ' ').trim();
    }

    public String getChapterDesc() {
        return chapters().get(chapterIndex).getTitle();
    }

    public void onUpdatePageCacheStart(int begin) {
        // Only begin changes here; end keeps the last page's value until onUpdatePageCacheFinish.
        this.begin = begin;
    }

    /** The page from begin to end is shown. */
    public void onUpdatePageCacheFinish(int begin, int end) {
        this.begin = begin;
        this.end = end;
        // Called for every page shown, so the stored position always points at the latest page.
        BookDataMan.getBookDataMan().saveBookInfo(bookId, chapterIndex, begin);
        checkChapterIsBookMark();
        // chapterShown is set by show, so onAdShow fires once per chapter opened, on its first
        // page.
        if (chapterShown && adEvent != null) {
            chapterShown = false;
            adEvent.onAdShow();
        }
        if (pageEvent != null) {
            float inChapter = content == null || content.isEmpty() ? 0 : (float) begin / content.length();
            // With 10 chapters, chapterIndex 3 and begin 2000 of 8000, this gives (3 + 0.25) ×
            // 10000 / 10 = 3250.
            pageEvent.onChange((int) ((chapterIndex + inChapter) * 10000 / chapters().size()));
        }
    }

    /** Opens the place at progress (0..1) of the book. */
    public void changeProgress(float progress) {
        if (chapters() == null || chapters().isEmpty())
            return;
        // Progress 0.37 over 10 chapters gives place 3.7, so index 3 opens at 0.7 of its text.
        // Progress 1 gives place 10, which is clamped to index 9 with fraction 1.0, an offset
        // equal to the text length.
        float place = Math.max(0f, Math.min(progress, 1f)) * chapters().size();
        int index = Math.min((int) place, chapters().size() - 1);
        open(index, 0, place - index);
    }

    /** Whether a stored bookmark lies on the page shown; the button follows. */
    public void checkChapterIsBookMark() {
        bookMark = false;
        for (BookMark mark : BookDataMan.getBookDataMan().getBookMarks(bookId)) {
            // A mark counts if its begin lies in [begin, end). Math.max keeps the range at least
            // one offset wide, so an empty page with begin = end = 0 still matches a mark at 0.
            if (mark.getChapterIndex() == chapterIndex && mark.getBegin() >= begin
                    && mark.getBegin() < Math.max(end, begin + 1)) {
                bookMark = true;
                bookMarkId = mark.getId();
                // The first matching mark's id is kept.
                break;
            }
        }
        if (bookMarkBtn != null)
            bookMarkBtn.setSelected(bookMark);
    }

    public boolean isBookMark() {
        return bookMark;
    }

    public long getBookMarkId() {
        return bookMarkId;
    }

    public void setBattery(int level) {
        pageWidget.setBattery(level);
    }

    /** Redraws the page, with the battery level and the time. */
    public void drawNowPage() {
        pageWidget.invalidate();
    }

    public void setDayOrNight(boolean night) {
        pageWidget.setDayOrNight(night);
    }

    public void clear() {
        // After this, any call that reaches pageWidget fails. Pending downloads check for null and
        // do nothing.
        pageWidget = null;
        pageEvent = null;
        adEvent = null;
        bookMarkBtn = null;
        // An older controller's clear leaves a newer instance in place.
        if (instance == this)
            instance = null;
    }
}
