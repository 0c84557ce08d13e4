/*
 * Base class for the Robolectric tests that need the book server and a fresh store. Before each
 * test it routes HTTP through the server's port, closes and clears the singleton database manager,
 * and wipes the file cache. Its static helpers turn asynchronous listener calls into return values
 * by running the main looper until an answer arrives. They also read single numbers from the
 * database and record what a view draws. The reader helpers build on these in order: loadBook,
 * then startReader, then shown.
 */
package com.tormevex.tbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.stub.BookServer;
import com.tormevex.tbook.online.TxtBookBrowserActivity;
import com.tormevex.tbook.online.TxtBookController;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookData;
import com.tormevex.tbook.online.data.BookDataMan;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The book server stand-in in process, reached through the proxy settings; a clean store each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    /**
     * Started once and then reused by later tests; a test that stops it must set this field to
     * null so the next setup starts a new one.
     */
    protected static BookServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null)
            server = BookServer.start(0);
        // Requests are routed to the local server through the standard JVM HTTP proxy properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // The singleton database manager is reached by reflection, closed if one exists, and then
        // set to null so no handle is carried into the next test.
        java.lang.reflect.Field db = BookHSQLDataMan.class.getDeclaredField("dbDataManager");
        db.setAccessible(true);
        if (db.get(null) != null)
            ((BookHSQLDataMan) db.get(null)).close();
        db.set(null, null);
        BookDataMan.getBookDataMan().deleteCache();
    }

    /** Runs the main looper, its clock going with real time, until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        // Real wall-clock time is used both for the 10-second deadline and for the pause, so
        // background threads get a chance to make progress between looper steps.
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                fail("timed out");
            // Moves the paused main looper's clock forward 10 ms, which runs posted and delayed
            // messages such as listener callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a request hands its listener: {output, null} or {null, the fail reason}. */
    public static Object[] request(Consumer<HttpModuleHandleListener> request) {
        // One-element arrays let the anonymous listener write results that the enclosing method
        // can read after waiting.
        final Object[] result = new Object[2];
        final boolean[] done = new boolean[1];
        request.accept(new HttpModuleHandleListener() {
            @Override
            public void onFail(Object input, String failReason) {
                result[1] = failReason;
                done[0] = true;
            }

            @Override
            public void onComplete(Object input, Object output) {
                result[0] = output;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return result;
    }

    /** The output a request hands its listener; fails on onFail. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<HttpModuleHandleListener> request) {
        Object[] result = request(request);
        // A null output counts as a failure even when onComplete was the callback, so a null
        // result can never be cast and returned.
        if (result[0] == null)
            throw new AssertionError("failed: " + result[1]);
        return (T) result[0];
    }

    /** The first column of the query's first row, as a number; args fill the query's ?s. */
    public static long query(String sql, Object... args) {
        // rawQuery only accepts string arguments, so numbers are converted with String.valueOf;
        // for example 1002 becomes "1002".
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = String.valueOf(args[i]);
        try (Cursor c = BookHSQLDataMan.getDbDataManager().getReadableDatabase().rawQuery(sql, values)) {
            // Returns -1 when the query gives no rows, which is a value that no count or id
            // checked by the tests can equal.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** The text a view draws, with the colour of each rectangle. */
    public static String drawn(View view) {
        final StringBuilder text = new StringBuilder();
        // Bitmap.createBitmap throws if the view has not been laid out with a nonzero size. Every
        // drawing call other than the three overridden below leaves nothing in the text.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                // Colours are written as unpadded hex ARGB values, such as ff1e1e1e for an opaque
                // colour.
                text.append(Integer.toHexString(paint.getColor())).append('\n');
            }

            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s).append('\n');
            }

            @Override
            public void drawText(String s, int start, int end, float x, float y, Paint paint) {
                text.append(s, start, end).append('\n');
            }
        });
        return text.toString();
    }

    public static Book loadBook(long id) {
        // Fails the calling test if the download fails, through call.
        return ((BookData) call(l -> BookDataMan.getBookDataMan().pullBookByBookId(id, l))).getDatas();
    }

    /** The reader as openBookActivity starts it. */
    public static ActivityController<TxtBookBrowserActivity> startReader(long id) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TxtBookBrowserActivity.openBookActivity(loadBook(id), host);
        // openBookActivity starts the reader for a result, so the intent is taken from the
        // for-result queue of the host activity.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TxtBookBrowserActivity.class, intent).setup();
    }

    /** Waits until a chapter's page is shown. */
    public static TxtBookController shown() {
        // The page counts as shown only when the loading page is gone and the controller reports a
        // page end greater than 0.
        await(() -> !TxtBookController.getInstance().isNoCachePage() && TxtBookController.getInstance().getEnd() > 0);
        return TxtBookController.getInstance();
    }

    /** The reader, its first page shown. */
    public static TxtBookBrowserActivity openReader(long id) {
        TxtBookBrowserActivity reader = startReader(id).get();
        shown();
        return reader;
    }
}
