/*
 * Opens one book in the reader the same way a host screen would, then prints the book's title,
 * author, reading progress and the text of the first page drawn. The book id comes from the
 * book.id system property or, if that is not set, from the first entry in stubs/catalogue.json.
 */
package com.tormevex.tbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import com.google.gson.JsonParser;
import com.tormevex.tbook.online.TxtBookBrowserActivity;
import com.tormevex.tbook.online.data.Book;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileReader;

/**
 * The start: does the host's part for the reader, with the book server stand-in in process.
 * mvn -B test -Dtest=ReaderStart [-Dbook.id=ID] (default: the catalogue's first book)
 */
public class ReaderStart extends ServerCase {
    @Test
    public void start() throws Exception {
        // Reads the catalogue file from the working directory, so the test must be run from the
        // project root.
        String first = JsonParser.parseReader(new FileReader("stubs/catalogue.json")).getAsJsonObject()
                .getAsJsonArray("books").get(0).getAsJsonObject().get("id").getAsString();
        long id = Long.parseLong(System.getProperty("book.id", first));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TxtBookBrowserActivity.openByBookId(id, host);
        // openByBookId downloads the book before it starts the reader, so the started intent only
        // shows up after the looper has run for a while.
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        TxtBookBrowserActivity reader = Robolectric.buildActivity(TxtBookBrowserActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        shown();
        Book book = (Book) reader.getIntent().getSerializableExtra("book");
        SeekBar progress = (SeekBar) reader.findViewById(R.id.sb_progress);
        // The seek bar counts in hundredths of a percent, so dividing by 100.0 gives the
        // percentage; 3333 prints as 33.33.
        System.out.println("Book: " + book.getName() + " by " + book.getAuthor() + "; progress "
                + progress.getProgress() / 100.0 + "% of the book; the page:");
        // Drops the lines for opaque rectangle colours, the ff-prefixed hex lines that drawn
        // writes, so that only the page's text is printed.
        System.out.println(drawn(reader.findViewById(R.id.bookpage)).replaceAll("(?m)^ff[0-9a-f]{6}\n", ""));
    }
}
