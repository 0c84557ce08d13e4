/*
 * Backs the drawer's chapter list, one TextView row per chapter title. The selected chapter's row
 * gets SELECTED_COLOR and the others get the day or night text colour. styleRow reads the
 * day/night pref on every call, so a switch shows on the next redraw. refreshTop needs setListView
 * first and scrolls to the selected chapter.
 */
package com.tormevex.tbook.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormevex.tbook.R;
import com.tormevex.tbook.online.data.BookChapter;
import com.tormevex.tbook.online.data.SystemDataMan;

import java.util.List;

/** The drawer's chapter titles, the selected one highlighted. */
public class BookChapterNavigationAdapter<T extends BookChapter> extends BaseAdapter {
    /**
     * Also used by BookMarksAdapter for every bookmark's chapter title.
     */
    static final int SELECTED_COLOR = 0xffff757a;
    private final Context context;
    private final List<T> items;
    /**
     * Starts at 0, so the first chapter is highlighted until setSelectIndex is called.
     */
    private int selectIndex;
    private ListView listView;

    public BookChapterNavigationAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The redraw clears the old highlight and sets the new one.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        notifyDataSetChanged();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /** Scrolls the list to the selected chapter. */
    public void refreshTop() {
        // ListView positions count header views first: selectIndex 3 with one header gives
        // setSelection(4).
        if (listView != null)
            listView.setSelection(selectIndex + listView.getHeaderViewsCount());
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
        // The id is the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflated layout's root must be a TextView, because the row is cast to one.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.rbook_chapter_header, parent, false));
        row.setText(getItem(position).getTitle());
        // Styled before the colour is set, so the selected colour overrides the day or night
        // colour.
        int textColor = styleRow(row);
        row.setTextColor(position == selectIndex ? SELECTED_COLOR : textColor);
        return row;
    }

    /** Gives a row the day or night background; returns the text colour for it. */
    static int styleRow(View row) {
        // Only the value 1 means night; any other stored value gives the day look.
        boolean night = SystemDataMan.getSystemDataMan().getDayNight() == 1;
        row.setBackgroundColor(night ? 0xff2b2b2b : 0xffffffff);
        return night ? 0xff999999 : 0xff333333;
    }
}
