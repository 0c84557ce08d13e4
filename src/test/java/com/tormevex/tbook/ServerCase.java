package com.tormevex.tbook;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.stub.BookServer;
import com.tormevex.tbook.online.TxtBookBrowserActivity;
import com.tormevex.tbook.online.TxtBookController;
import com.tormevex.tbook.online.data.Book;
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
    protected static BookServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null)
            server = BookServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        java.lang.reflect.Field db = BookHSQLDataMan.class.getDeclaredField("dbDataManager");
        db.setAccessible(true);
        db.set(null, null);
        BookDataMan.getBookDataMan().deleteCache();
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        long until = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What a request hands its listener: {output, null} or {null, the fail reason}. */
    public static Object[] request(Consumer<HttpModuleHandleListener> request) {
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
        if (result[0] == null)
            throw new AssertionError("failed: " + result[1]);
        return (T) result[0];
    }

    public static Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = String.valueOf(args[i]);
        Cursor c = BookHSQLDataMan.getDbDataManager().getReadableDatabase().rawQuery(sql, values);
        c.moveToFirst();
        return c;
    }

    public static Book loadBook(long id) {
        return ((com.tormevex.tbook.online.data.BookData) call(l -> BookDataMan.getBookDataMan().pullBookByBookId(id, l))).getDatas();
    }

    /** The reader as openBookActivity starts it, its first page shown. */
    public static ActivityController<TxtBookBrowserActivity> openReader(long id) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TxtBookBrowserActivity.openBookActivity(loadBook(id), host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<TxtBookBrowserActivity> reader = Robolectric.buildActivity(TxtBookBrowserActivity.class, intent).setup();
        await(() -> !TxtBookController.getInstance().isNoCachePage() && TxtBookController.getInstance().getEnd() > 0);
        assertTrue(reader.get().findViewById(R.id.bookpage).getWidth() > 0);
        return reader;
    }
}
