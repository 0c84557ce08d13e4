/*
 * Backs the drawer's bookmark list, with a row for each bookmark showing its chapter title, first
 * words and time. Rows take their background and text colour from
 * BookChapterNavigationAdapter.styleRow. The chapter title always takes that adapter's
 * SELECTED_COLOR.
 */
package com.tormevex.tbook.online;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormevex.tbook.R;
import com.tormevex.tbook.online.data.BookMark;

import java.util.List;

/** The drawer's bookmarks: chapter, first words and time of each. */
public class BookMarksAdapter<T extends BookMark> extends BaseAdapter {
    private final Context context;
    private final List<T> items;
    private String bookId;

    public BookMarksAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the bookmark's stored id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a new row is inflated.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.rbook_mark_item, parent, false);
        T mark = getItem(position);
        // Sets the row's day or night background and returns the text colour that desc and time
        // use below.
        int textColor = BookChapterNavigationAdapter.styleRow(row);
        TextView chapter = (TextView) row.findViewById(R.id.mark_chapter);
        TextView desc = (TextView) row.findViewById(R.id.mark_desc);
        TextView time = (TextView) row.findViewById(R.id.mark_time);
        chapter.setText(mark.getChapterDesc());
        chapter.setTextColor(BookChapterNavigationAdapter.SELECTED_COLOR);
        desc.setText(mark.getBeginDesc());
        desc.setTextColor(textColor);
        // The stored time in milliseconds, shown to the minute on a 24-hour clock.
        time.setText(DateFormat.format("yyyy-MM-dd HH:mm", mark.getTime()));
        time.setTextColor(textColor);
        return row;
    }
}
