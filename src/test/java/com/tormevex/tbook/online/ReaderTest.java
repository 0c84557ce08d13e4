/*
 * Drives the online reader activity from end to end against the book server. It covers opening by
 * id and from the cache, turning pages and chapters, the chapter and bookmark drawer, progress and
 * seeking, day and night themes, dialogs, the back key order, broadcasts and the banner. Input is
 * sent as real touch and key events, and the looper is run in 16 ms frames so that delayed posts
 * and the drawer's scrolling can finish. Most assertions read the shared TxtBookController
 * singleton or what the page view draws.
 */
package com.tormevex.tbook.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tormevex.base.AdMgr;
import com.tormevex.tbook.R;
import com.tormevex.tbook.ServerCase;
import com.tormevex.tbook.local.PageWidget;
import com.tormevex.tbook.local.data.Config;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookDataMan;
import com.tormevex.tbook.online.data.SystemDataMan;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class ReaderTest extends ServerCase {

    /**
     * Taps at a fraction of the view's width at height 100, so 0.1 lands in the left part of the
     * page, 0.5 in the centre and 0.9 in the right part.
     */
    static void tap(View view, float share) {
        touch(view, view.getWidth() * share, 100);
    }

    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it reads as a tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets time pass (the click guard's, a delayed post's), running the drawer's frames. */
    static void frames(TxtBookBrowserActivity a, int count) {
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // The drawer's scroller only moves when computeScroll is called, so each 16 ms frame
            // also calls it.
            a.drawer_layout.computeScroll();
        }
    }

    static void click(TxtBookBrowserActivity a, int id) {
        // 40 frames lets 640 ms pass before the click.
        frames(a, 40);
        a.findViewById(id).performClick();
    }

    static void back(Activity a) {
        // Sends only the key-down event, which is where the activity handles the back key in these
        // tests.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openByIdDownloadsOrTakesTheCache() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TxtBookBrowserActivity.openByBookId(1002L, host);
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("River of Stars", ((Book) intent.getSerializableExtra("book")).getName());
        TxtBookBrowserActivity reader = Robolectric.buildActivity(TxtBookBrowserActivity.class, intent).setup().get();
        assertEquals(2, reader.book.getChapters().size());
        await(() -> query("SELECT count(*) FROM book WHERE id = ? AND name = ?", 1002, "River of Stars") == 1);

        await(() -> BookDataMan.getBookDataMan().getCacheBook("1002") != null);
        // Once the book is cached, the server is stopped and set to null, so the second open can
        // only succeed from the cache. It also starts the reader at once, without any await.
        server.stop();
        server = null;
        TxtBookBrowserActivity.openByBookId(1002L, host);
        assertEquals(TxtBookBrowserActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadByIdStartsNoReader() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TxtBookBrowserActivity.openByBookId(9999L, host);
        // There is no condition to wait for, so the looper runs 50 times over about half a second
        // of real time before the test checks that nothing was started.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void opensAtTheSavedPositionAfterALoadingPage() {
        // Chapter index 2 is the third chapter, which the drawn page then shows with its title
        // line.
        BookDataMan.getBookDataMan().saveBookInfo("1001", 2, 0);
        TxtBookBrowserActivity a = openReader(1001);
        TxtBookController c = TxtBookController.getInstance();
        assertEquals(2, c.getCurrentChapterIndex());
        assertTrue(drawn(a.bookpage).contains("Chapter 3\n\u3000\u3000" + c.getBeginDesc()));
        await(() -> query("SELECT read_time FROM book WHERE id = ?", 1001) > 0);

        BookDataMan.getBookDataMan().saveBookInfo("1001", 1, 0);
        // A new intent makes the reader reload the saved position, now chapter index 1, and it
        // draws a loading page before that chapter's text arrives.
        a.onNewIntent(new Intent());
        assertTrue(c.isNoCachePage() && drawn(a.bookpage).contains("Chapter 2\n正在加载"));
        assertEquals(1, shown().getCurrentChapterIndex());
    }

    @Test
    public void tapsAndVolumeKeysTurnPages() {
        TxtBookBrowserActivity a = openReader(1001);
        TxtBookController c = TxtBookController.getInstance();
        // A right-side tap moves one page forward, so begin goes past 0; a left-side tap goes back
        // to 0.
        tap(a.bookpage, 0.9f);
        int second = c.getBegin();
        assertTrue(second > 0);
        tap(a.bookpage, 0.1f);
        assertEquals(0, c.getBegin());
        // Volume keys turn pages as well: down goes forward and up goes back. Both the down and up
        // events return true, so neither event is passed on.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(second, c.getBegin());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(0, c.getBegin());
    }

    @Test
    public void turningPastAChaptersEdgeOpensTheNeighbourButNeverLeavesTheBook() {
        TxtBookBrowserActivity a = openReader(1002);
        TxtBookController c = TxtBookController.getInstance();
        // Going back from the first page of the first chapter returns false and leaves the
        // position unchanged.
        assertFalse(a._prePage());
        assertEquals(0, c.getCurrentChapterIndex());
        assertEquals(0, c.getBegin());
        a._nextPage();
        shown();
        assertEquals(1, c.getCurrentChapterIndex());
        a._prePage();
        await(() -> c.getCurrentChapterIndex() == 0 && !c.isNoCachePage());
        // A turn that crosses into the neighbouring chapter also returns false, while the
        // neighbour is loaded asynchronously.
        assertFalse(a._nextPage());
        assertTrue(shown().getCurrentChapterIndex() == 1 && c.islastPage());
        // At the last page of the last chapter a forward turn returns false and stays in the same
        // chapter.
        assertFalse(a._nextPage());
        assertEquals(1, c.getCurrentChapterIndex());
    }

    @Test
    public void chapterButtonsMoveTheDrawerHighlight() {
        TxtBookBrowserActivity a = openReader(1001);
        click(a, R.id.tv_next);
        assertEquals(1, shown().getCurrentChapterIndex());
        // Row 1 in the drawer is the chapter just opened, and its text takes the adapter's
        // selected colour.
        TextView row = (TextView) a.navigationAdapter.getView(1, null, a.navigationList);
        assertEquals(BookChapterNavigationAdapter.SELECTED_COLOR, row.getCurrentTextColor());
        click(a, R.id.tv_pre);
        assertEquals(0, shown().getCurrentChapterIndex());
    }

    @Test
    public void chapterDrawer() {
        TxtBookBrowserActivity a = openReader(1001);
        click(a, R.id.tv_directory);
        // 60 frames of about 16 ms each are enough for the drawer's opening scroll to finish.
        frames(a, 60);
        assertTrue(a.drawer_layout.isDrawerOpen(Gravity.LEFT) && a.isDrawLayout);
        a.navigationList.performItemClick(null, 0, 0);
        assertEquals(0, TxtBookController.getInstance().getCurrentChapterIndex());
        // List position 3 opens chapter index 2 at its start, so positions are one higher than
        // chapter indexes here.
        a.navigationList.performItemClick(null, 3, 0);
        assertEquals(2, shown().getCurrentChapterIndex());
        assertEquals(0, TxtBookController.getInstance().getBegin());
        // The two tab views switch the drawer's list between the bookmark list and the chapter
        // list.
        a.shuqian.performClick();
        assertTrue(a.bookMarksList.isShown() && !a.navigationList.isShown());
        a.mulu.performClick();
        assertTrue(a.navigationList.isShown() && !a.bookMarksList.isShown());
    }

    @Test
    public void bookmarkButtonSavesOrDeletesAndTheListJumps() {
        TxtBookBrowserActivity a = openReader(1001);
        TxtBookController c = TxtBookController.getInstance();
        View button = a.findViewById(R.id.addBookMarkBtn);
        // Marking the current page selects the button; turning the page deselects it, because the
        // new page has no mark.
        button.performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isSelected());
        tap(a.bookpage, 0.9f);
        assertFalse(button.isSelected());
        button.performClick();
        // The newer mark is listed first, so item 0 has the current begin and there are 2 marks in
        // total.
        assertEquals(c.getBegin(), a.bookMarksAdapter.getItem(0).getBegin());
        assertEquals(2, a.bookMarksAdapter.getCount());

        // List position 2 jumps to the older mark at begin 0, and the button becomes selected
        // because that page is marked.
        a.bookMarksList.performItemClick(null, 2, 0);
        assertEquals(0, shown().getBegin());
        assertTrue(button.isSelected());
        button.performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(button.isSelected());
        assertEquals(1, BookDataMan.getBookDataMan().getBookMarks("1001").size());
    }

    @Test
    public void progressFollowsAndTheSeekBarJumps() {
        TxtBookBrowserActivity a = openReader(1001);
        click(a, R.id.tv_next);
        shown();
        // The bar runs to 10000, since 9900 shows as 99.00%. The second of three chapters starts
        // at 10000 × 1 / 3, which truncates to 3333.
        assertEquals(3333, a.sb_progress.getProgress());
        a.sb_progress.setProgress(9900);
        assertEquals("99.00%", a.tv_progress.getText().toString());
        // Only releasing the seek bar jumps to a new position: 99% falls in chapter index 2,
        // partway into that chapter.
        shadowOf(a.sb_progress).getOnSeekBarChangeListener().onStopTrackingTouch(a.sb_progress);
        assertEquals(2, shown().getCurrentChapterIndex());
        assertTrue(TxtBookController.getInstance().getBegin() > 0);
    }

    @Test
    public void dayAndNight() {
        TxtBookBrowserActivity a = openReader(1001);
        // The first rectangle drawn is the page background, so its colour shows which theme is
        // active.
        assertTrue(drawn(a.bookpage).startsWith("fff5efdc"));
        click(a, R.id.tv_dayornight);
        assertEquals(1, SystemDataMan.getSystemDataMan().getDayNight());
        assertEquals("日间", a.tv_dayornight.getText().toString());
        // Night mode also recolours the settings panel and the chapter drawer rows, and the
        // toggle's text changes.
        assertEquals(0xff2b2b2b, ((ColorDrawable) a.findViewById(R.id.pageSettings).getBackground()).getColor());
        assertTrue(drawn(a.bookpage).startsWith("ff1e1e1e"));
        View row = a.navigationAdapter.getView(1, null, a.navigationList);
        assertEquals(0xff2b2b2b, ((ColorDrawable) row.getBackground()).getColor());

        click(a, R.id.tv_setting);
        // The settings dialog has its own day/night control, which switches the page back to the
        // day background.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_daynight).performClick();
        assertEquals(0, SystemDataMan.getSystemDataMan().getDayNight());
        assertTrue(drawn(a.bookpage).startsWith("fff5efdc"));
    }

    @Test
    public void pageModeDialog() {
        TxtBookBrowserActivity a = openReader(1001);
        click(a, R.id.tv_pagemode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.page_mode_slide).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PageWidget.Page_Mode_Slide, Config.getInstance().getPageMode());
        tap(a.bookpage, 0.9f);
        // During a slide turn both pages are drawn, so the chapter title appears at least twice
        // and split gives more than two pieces.
        assertTrue(drawn(a.bookpage).split("Chapter 1").length > 2);
    }

    @Test
    public void settingsTabAboveTheBannerKeepsAndAppliesBrightness() {
        TxtBookBrowserActivity a = openReader(1001);
        await(() -> a.adImageView.isShown());
        tap(a.bookpage, 0.5f);
        frames(a, 40);
        View tab = a.findViewById(R.id.tv_setting);
        int[] at = new int[2], ad = new int[2];
        tab.getLocationInWindow(at);
        a.adImageView.getLocationInWindow(ad);
        // The touch point is the tab's vertical centre, which lies below the banner's top edge.
        // The check makes sure a touch there reaches the tab and not the banner.
        float y = at[1] + tab.getHeight() / 2f;
        assertTrue(y > ad[1]);
        touch(a.getWindow().getDecorView(), at[0] + tab.getWidth() / 2f, y);
        ShadowLooper.idleMainLooper();
        // Opening settings through the tab must leave the banner loaded and visible.
        assertTrue(a.ad != null && a.adImageView.isShown());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar light = (SeekBar) dialog.findViewById(R.id.setting_light);
        shadowOf(light).getOnSeekBarChangeListener().onProgressChanged(light, 51, true);
        // A progress of 51 sets window brightness to 51 / 255 = 0.2, and it turns off the
        // system-brightness setting.
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(Config.getInstance().isSystemLight());
        assertEquals(51, Config.getInstance().getLight());
        ((CheckBox) dialog.findViewById(R.id.setting_system_light)).setChecked(true);
        // Turning system brightness back on sets the window value to -1, which hands brightness
        // control back to the system.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(Config.getInstance().isSystemLight());
        dialog.findViewById(R.id.setting_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void centreTapTogglesTheBarsAndSystemBars() {
        TxtBookBrowserActivity a = openReader(1001);
        View decor = a.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        tap(a.bookpage, 0.5f);
        assertTrue(a.rl_bottom.isShown() && a.rl_read_top.isShown());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        tap(a.bookpage, 0.5f);
        assertFalse(a.rl_bottom.isShown() || a.rl_read_top.isShown());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void backClosesInOrderThenOffersTheShelf() {
        TxtBookBrowserActivity a = openReader(1001);
        tap(a.bookpage, 0.5f);
        click(a, R.id.tv_setting);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        // Sets the bars flag directly so that the first back press has something to close before
        // the settings dialog.
        a.isShow = true;
        back(a);
        assertFalse(a.isShow);
        assertTrue(settings.isShowing());
        back(a);
        assertFalse(settings.isShowing());
        a.drawer_layout.openDrawer(Gravity.LEFT);
        frames(a, 60);
        click(a, R.id.tv_pagemode);
        android.app.Dialog pageMode = ShadowDialog.getLatestDialog();
        // The back key closes an open dialog first, then the drawer, and only after that asks
        // about the shelf.
        back(a);
        assertFalse(pageMode.isShowing());
        assertTrue(a.isDrawLayout);
        back(a);
        frames(a, 60);
        assertFalse(a.isDrawLayout || a.drawer_layout.isDrawerOpen(Gravity.LEFT));
        assertFalse(a.isFinishing());
        back(a);
        // The positive answer finishes the reader and adds the book to the shelf.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertTrue(BookHSQLDataMan.getDbDataManager().isExistBook(1001L));
    }

    @Test
    public void backLeavesAtOnceForAShelfBookAndWithoutAddingOnNo() {
        TxtBookBrowserActivity a = openReader(1001);
        back(a);
        // The negative answer finishes the reader without adding the book to the shelf.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertFalse(BookHSQLDataMan.getDbDataManager().isExistBook(1001L));
        BookHSQLDataMan.getDbDataManager().addToBookShelf(1001L);
        TxtBookBrowserActivity shelved = openReader(1001);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        back(shelved);
        assertTrue(shelved.isFinishing());
        // For a book already on the shelf, back finishes at once and no new alert appears, so the
        // latest alert is still the earlier one.
        assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batteryAndClockRedrawThePage() {
        TxtBookBrowserActivity a = openReader(1001);
        // A battery broadcast with level 37 is drawn as 37% on the page.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 37));
        ShadowLooper.idleMainLooper();
        assertTrue(drawn(a.bookpage).contains("37%"));
        shadowOf(a.bookpage).clearWasInvalidated();
        // A time tick only causes a redraw, which is checked through the invalidated flag after
        // that flag is cleared.
        a.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a.bookpage).wasInvalidated());
    }

    @Test
    public void bannerShowsOnAChapterTakesOneClickAndHidesWhileLoading() {
        TxtBookBrowserActivity a = openReader(1001);
        await(() -> a.adImageView.isShown());
        assertTrue(a.adImageView.getDrawable() instanceof ColorDrawable);
        // The first click on the banner clears the ad and hides the view, and a second click
        // changes nothing.
        a.adImageView.performClick();
        assertTrue(a.ad == null && !a.adImageView.isShown());
        a.adImageView.performClick();
        assertFalse(a.adImageView.isShown());

        // A chapter that is not cached yet shows a loading page; the banner comes back once that
        // chapter is shown. Opening chapter 2 hides the banner right away while it loads.
        TxtBookController.getInstance().openBook(1, 0);
        assertTrue(TxtBookController.getInstance().isNoCachePage());
        await(() -> a.adImageView.isShown());
        TxtBookController.getInstance().openBook(2, 0);
        assertFalse(a.adImageView.isShown());
    }

    @Test
    public void noBannerSlotNoAdRequest() {
        // The banner slot list is shared by all tests, so the finally block puts back the slot key
        // that was removed here.
        AdMgr.getAdMgr().getBanner().clear();
        try {
            TxtBookBrowserActivity a = openReader(1001);
            ShadowLooper.idleMainLooper();
            assertNull(a.ad);
        } finally {
            AdMgr.getAdMgr().getBanner().add(SlotConfig.BANNER_SLOT_KEY);
        }
    }

    @Test
    public void detailsFromTheCacheOrDownloaded() {
        TxtBookBrowserActivity a = openReader(1001);
        await(() -> BookDataMan.getBookDataMan().getCacheBook("1001") != null);
        // Once the book is cached, the details screen shows its name and chapter count.
        a.findViewById(R.id.bookDetailBtn).performClick();
        Activity details = Robolectric.buildActivity(BookDetailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("The Lantern Keeper", ((TextView) details.findViewById(R.id.book_name)).getText().toString());
        assertEquals("共3章", ((TextView) details.findViewById(R.id.book_chapters)).getText().toString());

        // Book 1005 was never opened, so its details are downloaded and the author field fills in
        // later, which is why it is awaited.
        BookDetailsActivity.start(a, "1005");
        Activity other = Robolectric.buildActivity(BookDetailsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        TextView author = (TextView) other.findViewById(R.id.book_author);
        await(() -> "Zhou Han".equals(author.getText().toString()));
    }
}
