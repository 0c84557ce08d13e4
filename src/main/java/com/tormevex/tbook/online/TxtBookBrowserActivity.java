/*
 * Runs the reading screen for an online text book: it receives a Book, restores the saved reading
 * position, and hands page drawing and paging to the shared TxtBookController while it manages the
 * panels, drawer, dialogs, ads and system bars around the PageWidget. The static openers start it,
 * and they hold the chapter list in a static field so the intent carries the book without it;
 * initData restores that list and builds everything in a fixed order. Taps, volume keys and
 * seek-bar drags all reach the controller, and its PageEvent and AdEvent callbacks come back here
 * to update progress and the ad view. The isShow flag records whether the top and bottom setting
 * panels are up, and most input paths check it first.
 */
package com.tormevex.tbook.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.AdMgr;
import com.tormevex.base.http.ThreadHelper;
import com.tormevex.base.view.SwDialog;
import com.tormevex.base.view.tuya.MyDrawerLayout;
import com.tormevex.sdk.nativeads.NativeResponse;
import com.tormevex.sdk.nativeads.TataNative;
import com.tormevex.tbook.R;
import com.tormevex.tbook.local.BaseActivity;
import com.tormevex.tbook.local.PageModeDialog;
import com.tormevex.tbook.local.PageWidget;
import com.tormevex.tbook.local.SettingDialog;
import com.tormevex.tbook.local.a.BrightnessUtil;
import com.tormevex.tbook.local.data.Config;
import com.tormevex.tbook.online.data.Book;
import com.tormevex.tbook.online.data.BookChapter;
import com.tormevex.tbook.online.data.BookDataMan;
import com.tormevex.tbook.online.data.BookInfo;
import com.tormevex.tbook.online.data.BookMark;
import com.tormevex.tbook.online.data.SystemDataMan;
import com.tormevex.tbook.online.db.BookHSQLDataMan;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TxtBookBrowserActivity extends BaseActivity {
    /**
     * Only the private static openBook uses this key; the other opener and initData use the extra
     * name "book".
     */
    private static final String EXTRA_BOOK = "bookList";//该常量表明传递进来的数据对象;

    Book book;
    ListView navigationList, bookMarksList;
    MyDrawerLayout drawer_layout;
    /**
     * 阅读界面
     */
    PageWidget bookpage;
    TextView tv_progress;
    RelativeLayout rl_progress;
    TextView tv_pre;
    SeekBar sb_progress;
    TextView tv_next;
    TextView tv_directory;
    TextView tv_dayornight;
    TextView tv_pagemode;
    TextView tv_setting;
    LinearLayout bookpop_bottom;
    RelativeLayout rl_bottom, rl_read_top;
    private RelativeLayout pageSettings;
    TextView mulu, shuqian;
    ImageView adImageView;
    private ImageView addBookMarkBtn;

    private TextView navigationHeadTitle, bookMarksHeadTitle;
    /**
     * 广告管理类
     */
    private TataNative tataNative;
    //章节菜单是否打开标记
    boolean isDrawLayout = false;
    NativeResponse ad;
    private static final int MESSAGE_CHANGEPROGRESS = 1; // Handler messages
    private WindowManager.LayoutParams lp;
    private int screenWidth, screenHeight;
    private static final String TAG = "TxtBookBrowserActivity";
    private Config config;

    private PageModeDialog mPageModeDialog;
    private SettingDialog mSettingDialog;
    private GestureDetector gd;
    BookChapterNavigationAdapter<BookChapter> navigationAdapter;
    BookMarksAdapter<BookMark> bookMarksAdapter;

    /**
     * True while the top and bottom setting panels are shown; page turns, the center tap, the back
     * key and onResume all branch on it.
     */
    Boolean isShow = false;

    /**
     * Backing list of the chapter adapter, refilled from book.getChapters() in refreshDrawerData.
     */
    private List<BookChapter> navigationItems = new ArrayList<BookChapter>();
    /**
     * Backing list of the bookmark adapter, refilled newest-first by loadBookMarks.
     */
    private List<BookMark> bookMarksItems = new ArrayList<BookMark>();
    Handler handler = new Handler();
    /**
     * Holds the chapter list between openBookActivity and initData, so the Book put into the
     * intent has an empty list; cleared again in onDestroy.
     */
    private static List<BookChapter> referBookChapters;

    TxtBookController txtBookController;

    /**
     * Uses the cached Book for this id when there is one, otherwise pulls it and opens it from the
     * response callback; a null id does nothing.
     */
    public static void openByBookId(Long id, final Activity activity) {
        if (id != null) {
            Book book = BookDataMan.getBookDataMan().getCacheBook(String.valueOf(id));
            if (book != null) {
                openBookActivity(book, activity);
            } else {
                BookDataMan.getBookDataMan().pullBookByBookId(id, new ResponseHandler<Book>() {
                    @Override
                    public void onResponse(Book book) {
                        openBookActivity(book, activity);
                    }
                });
            }
        }
    }

    /**
     * 打开一本书
     */
    public static void openBookActivity(final Book book, Activity activity) {
        // Moves the chapters into the static field and leaves the Book with a new empty list, so
        // the serialized extra stays small; initData puts the list back when it finds it empty.
        if (book != null && book.getChapters() != null) {
            referBookChapters = book.getChapters();
            book.setChapters(new ArrayList<BookChapter>());
        }
        Intent intent = new Intent(activity, TxtBookBrowserActivity.class);
        intent.putExtra("book", book);
        // NEW_TASK is added on top of startActivityForResult; the request code 0 is the one
        // callers would see in onActivityResult.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, 0);
        activity.overridePendingTransition(R.anim.rbook_activity_open_in_anim, R.anim.rbook_activity_open_out_anim);

        // The save runs on a background thread after the start call, with the Book as it is now,
        // that is with its chapter list already swapped for the empty one.
        ThreadHelper.run(new IRun() {
            @Override
            public void onRun() {
                BookDataMan.getBookDataMan().saveUpdateBook(book);
            }
        });
    }

    @Override
    public void setStatusColor() {

    }

    /**
     * Inflates the header without attaching it, and keeps its title view so refreshDayOrNight can
     * recolor it; must run before that method.
     */
    public View getNavigationHeadView() {
        View convertView = LayoutInflater.from(this).inflate(R.layout.rbook_chapter_header, navigationList, false);
        navigationHeadTitle = (TextView) convertView.findViewById(R.id.title);
        return convertView;
    }

    public View getBookMarksHeadView() {
        View convertView = LayoutInflater.from(this).inflate(R.layout.rbook_chapter_header, bookMarksList, false);
        bookMarksHeadTitle = (TextView) convertView.findViewById(R.id.title);
        return convertView;
    }

    /**
     * Needs book and txtBookController to be set, because it reads the book id and gives the
     * bookmark button to the controller.
     */
    private void initChaptertDrawer() {
        navigationList = (ListView) findViewById(R.id.navigationList);
        navigationList.addHeaderView(getNavigationHeadView());
        navigationAdapter = new BookChapterNavigationAdapter<BookChapter>(this, navigationItems);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The header view takes list position 0, so row i maps to chapter i - 1; tapping
                // the third chapter gives i = 3 and opens chapter 2, while a tap on the header
                // gives -1 and is ignored.
                int realPosition = i - 1;
                if (realPosition < 0) return;

                navigationAdapter.setSelectIndex(realPosition);

                // Opens the chosen chapter at offset 0, then drops the panels without the exit
                // animation.
                txtBookController.openBook(realPosition, 0);

                hideJustReadSetting();
            }
        });

        navigationAdapter.setListView(navigationList);

        /**
         * 书签
         */
        bookMarksList = (ListView) findViewById(R.id.bookMarksList);
        bookMarksList.addHeaderView(getBookMarksHeadView());
        bookMarksHeadTitle.setText("书签");

        bookMarksAdapter = new BookMarksAdapter<BookMark>(this, bookMarksItems);
        bookMarksAdapter.setBookId(String.valueOf(book.getId()));
        bookMarksList.setAdapter(bookMarksAdapter);
        bookMarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same header offset as the chapter list; bookmarksItems is in display order, so
                // the index matches the shown row.
                int position = i - 1;
                if (position < 0)
                    return;
                BookMark bookMark = bookMarksItems.get(position);
                //跳转到该章节的某个位置,章节的index
                txtBookController.openBook(bookMark.getChapterIndex(), bookMark.getBegin());
            }
        });
        //书签按钮
        addBookMarkBtn = (ImageView) findViewById(R.id.addBookMarkBtn);
        txtBookController.setBookMarkBtn(addBookMarkBtn);
        addBookMarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as a toggle: if the current page already has a bookmark it is deleted by
                // the controller's bookmark id, otherwise a new one is built from the controller's
                // current range.
                if (txtBookController.isBookMark()) {
                    // A delete count above zero counts as success; in both success paths the list
                    // is reloaded and checkChapterIsBookMark refreshes the button state.
                    if (BookDataMan.getBookDataMan().deleteBookMark(String.valueOf(book.getId()), txtBookController.getBookMarkId()) > 0) {
                        loadBookMarks();
                        txtBookController.checkChapterIsBookMark();//初始化下小标志位
                        Toast.makeText(TxtBookBrowserActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TxtBookBrowserActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The bookmark records the current chapter index plus the begin and end
                    // offsets of the page, which the bookmark list click later passes back to
                    // openBook.
                    BookMark bookMark = new BookMark();
                    bookMark.setBeginDesc(txtBookController.getBeginDesc());
                    bookMark.setChapterDesc(txtBookController.getChapterDesc());
                    bookMark.setBegin(txtBookController.getBegin());
                    bookMark.setEnd(txtBookController.getEnd());
                    bookMark.setChapterIndex(txtBookController.getCurrentChapterIndex());
                    bookMark.setSubject(book);
                    // A null result from saveBookMark is treated as a failed save.
                    if (BookDataMan.getBookDataMan().saveBookMark(bookMark) != null) {
                        loadBookMarks();
                        Toast.makeText(TxtBookBrowserActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        txtBookController.checkChapterIsBookMark();//初始化下小标志位
                    } else {
                        Toast.makeText(TxtBookBrowserActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        findViewById(R.id.bookDetailBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookDetailsActivity.start(TxtBookBrowserActivity.this, String.valueOf(book.getId()));
            }
        });
    }

    /**
     * Rebuilds both drawer lists from the current Book and the stored bookmarks; needs the
     * adapters created in initChaptertDrawer.
     */
    public void refreshDrawerData() {
        navigationItems.clear();
        navigationItems.addAll(book.getChapters());
        navigationAdapter.notifyDataSetChanged();
        loadBookMarks();
    }

    private void updateHistoryRead() {
        // The history update is posted 100 ms later on a Handler created on the calling thread,
        // not run inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BookDataMan.getBookDataMan().updateBookReadHistory(String.valueOf(book.getId()));
            }
        }, 100);
    }

    /**
     * Copies the stored bookmarks in reverse order, so stored [A, B, C] is shown as [C, B, A].
     */
    final void loadBookMarks() {
        List<BookMark> bookMarks = BookDataMan.getBookDataMan().getBookMarks(String.valueOf(book.getId()));
        bookMarksItems.clear();

        for (int i = bookMarks.size() - 1; i >= 0; i--) {
            bookMarksItems.add(bookMarks.get(i));
        }

        bookMarksAdapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.txt_activity_read_browser;
    }

    private void initView() {
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
        tv_pre = (TextView) findViewById(R.id.tv_pre);

        sb_progress = (SeekBar) findViewById(R.id.sb_progress);//进度条
        tv_next = (TextView) findViewById(R.id.tv_next);
        tv_directory = (TextView) findViewById(R.id.tv_directory);

        tv_dayornight = (TextView) findViewById(R.id.tv_dayornight);
        tv_pagemode = (TextView) findViewById(R.id.tv_pagemode);
        tv_setting = (TextView) findViewById(R.id.tv_setting);

        bookpop_bottom = (LinearLayout) findViewById(R.id.bookpop_bottom);
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);

        rl_read_top = (RelativeLayout) findViewById(R.id.rl_read_top);
        /**
         * 阅读界面
         */
        bookpage = (PageWidget) findViewById(R.id.bookpage);
        // The PageWidget reports each page-cache rebuild to the controller; the start event also
        // posts a progress-label refresh.
        bookpage.setStatusListener(new PageWidget.StatusListener() {
            @Override
            public void onUpdatePageCacheStart(int begin) {
                txtBookController.onUpdatePageCacheStart(begin);
                // The message goes through mHandler, so tv_progress is updated on the main thread,
                // where the activity and its handler were created.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHANGEPROGRESS));
            }

            @Override
            public void onUpdatePageCacheFinish(int begin, int end) {
                txtBookController.onUpdatePageCacheFinish(begin, end);
            }
        });

        adImageView = (ImageView) findViewById(R.id.adImageView);
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ad handles only one click: after handleClick the response is dropped and the
                // view hidden until onLoaded supplies another.
                if (ad != null) {
                    ad.handleClick(adImageView);
                    ad = null;
                    adImageView.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    @SuppressLint("NewApi")
    protected void initData() {
        // The book is read under the "book" extra; the chapter list is restored from the static
        // field only when the extra's list is null or empty.
        book = (Book) getIntent().getSerializableExtra("book");
        if ((book.getChapters() == null || book.getChapters().size() == 0) && referBookChapters != null) {
            book.setChapters(referBookChapters);
        }
        initView();
        // Software layer rendering for the page widget is used only on API levels from
        // ICE_CREAM_SANDWICH up to but not including KITKAT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                bookpage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Config and the controller are created before getInstance is read for each, so both
        // fields point to the new instances for this book.
        Config.createConfig(this);
        TxtBookController.createPageController(this, book);
        this.config = Config.getInstance();
        txtBookController = TxtBookController.getInstance();

        // 电池信息接收
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(myReceiver, filter);
        mSettingDialog = new SettingDialog(this);
        mPageModeDialog = new PageModeDialog(this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideSystemUI();

        if (!config.isSystemLight()) {
            BrightnessUtil.setBrightness(this, config.getLight());
        }

        // The stored page mode is applied before the widget is given to the controller.
        bookpage.setPageMode(config.getPageMode());
        txtBookController.setPageWidget(bookpage);
        initClick();
        // Order matters: the drawer setup needs the controller, refreshDrawerData needs its
        // adapters, and refreshDayOrNight needs views from both drawer setups, so the book is
        // opened only after all of them.
        initChaptertDrawer();
        //设置界面初始化
        initLeftDrawLayout();
        refreshDrawerData();
        refreshDayOrNight();
        updateHistoryRead();
        openBook();

        initAd();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        openBook();
    }

    /**
     * Falls back to chapter 0, offset 0 when there is no stored BookInfo for this book id.
     */
    private void openBook() {
        int chapterIndex = 0, begin = 0;
        BookInfo bookInfo = BookDataMan.getBookDataMan().getlocalBookInfo(String.valueOf(book.getId()));
        if (bookInfo != null) {
            chapterIndex = bookInfo.getChapterIndex();
            begin = bookInfo.getBegin();
        }
        txtBookController.openBook(chapterIndex, begin);
    }

    private void initLeftDrawLayout() {
        drawer_layout = (MyDrawerLayout) findViewById(R.id.drawer_layout);
        pageSettings = (RelativeLayout) findViewById(R.id.pageSettings);
        mulu = (TextView) findViewById(R.id.mulu);
        shuqian = (TextView) findViewById(R.id.shuqian);
        // The chapter tab starts highlighted, matching the chapter list being the one shown.
        mulu.setTextColor(Color.parseColor("#ff757a"));
        mulu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookMarksList.setVisibility(View.GONE);
                navigationList.setVisibility(View.VISIBLE);
                mulu.setTextColor(Color.parseColor("#ff757a"));
                shuqian.setTextColor(Color.parseColor("#333333"));
            }
        });
        shuqian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookMarksList.setVisibility(View.VISIBLE);
                navigationList.setVisibility(View.GONE);
                mulu.setTextColor(Color.parseColor("#333333"));
                shuqian.setTextColor(Color.parseColor("#ff757a"));
            }
        });
        // Keeps isDrawLayout in step with the drawer so the back key can close it first.
        drawer_layout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawLayout = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawLayout = true;
                navigationAdapter.refreshTop();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    @Override
    protected void initListener() {
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last fraction reported while dragging; the controller jumps there only once the
            // finger lifts.
            float pro;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //停止滑动
                // 更新进度
                txtBookController.changeProgress(pro);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //开始滑动
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The seek bar works in steps of 1/10000: progress 2537 becomes 0.2537 and the
                // label shows "25.37%".
                pro = (float) (progress / 10000.0);
                showProgress(pro);
            }
        });
        mPageModeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideSystemUI();
            }
        });
        mPageModeDialog.setOnSelectedListener(new PageModeDialog.OnSelectedListener() {
            @Override
            public void modeNormal(Dialog dialog) {
                bookpage.setPageMode(PageWidget.Page_Mode_Normal);
                config.setPageMode(PageWidget.Page_Mode_Normal);
            }

            @Override
            public void modeOld(Dialog dialog) {
                bookpage.setPageMode(PageWidget.Page_Mode_Old);
                config.setPageMode(PageWidget.Page_Mode_Old);
            }

            @Override
            public void modeReal(Dialog dialog) {
                bookpage.setPageMode(PageWidget.Page_Mode_Real);
                config.setPageMode(PageWidget.Page_Mode_Real);
            }

            @Override
            public void modeSlide(Dialog dialog) {
                bookpage.setPageMode(PageWidget.Page_Mode_Slide);
                config.setPageMode(PageWidget.Page_Mode_Slide);
            }
        });

        mSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideSystemUI();
            }
        });
        mSettingDialog.setOnSettingDismissListener(new SettingDialog.OnDismissListener() {
            @Override
            public void settingDismiss(int position) {
                // Position 0 from the settings dialog toggles day and night, position 1 closes the
                // panels; other values are ignored.
                if (position == 0) {
                    changeDayOrNight();
                } else if (position == 1) {
                    hideReadSetting();
                }
            }
        });
        txtBookController.setPageEvent(new PageEvent() {
            @Override
            public void onChange(int pos) {
                // The controller reports position on the same 0 to 10000 scale; setting the bar
                // fires onProgressChanged, which also updates the label.
                rl_progress.setVisibility(View.VISIBLE);
                setSeekBarProgress((float) pos / 10000);
            }

            public Boolean nextPage() {
                return _nextPage();
            }

            public Boolean prePage() {
                return _prePage();
            }

            public void cancel() {
                hideJustReadSetting();
            }

            public void setBegin(int begin) {
            }

            @Override
            public void nextChapter() {
            }
        });
        txtBookController.setAdEvent(new AdEvent() {
            @Override
            public void onAdShow() {
                showAd();
            }

            @Override
            public void onAdDismiss() {
                // Clearing the response means a later tap on the hidden view does nothing.
                if (ad != null) {
                    ad = null;
                }
                adImageView.setVisibility(View.GONE);
            }
        });
        bookpage.setTouchListener(new CallBack() {
            public Boolean nextPage() {
                return _nextPage();
            }

            public Boolean prePage() {
                return _prePage();
            }

            // A tap in the center toggles the setting panels.
            public void center() {
                if (isShow) {
                    hideReadSetting();
                    return;
                }
                showReadSetting();
            }
        });
    }

    /**
     * 页面管理
     */
    public Boolean _nextPage() {
        // Returns false when the panels were open (they are closed instead of turning), or when
        // the controller is on its last page or on a page without cache after advancing;
        // otherwise, and on any exception, true.
        try {
            Log.e("setTouchListener", "nextPage");
            if (isShow) {
                hideReadSetting();
                return false;
            }
            txtBookController.nextPage();
            // Keeps the highlighted chapter in the drawer in step with the chapter the page turn
            // reached.
            navigationAdapter.setSelectIndex(txtBookController.getCurrentChapterIndex());
            if (txtBookController.islastPage() || txtBookController.isNoCachePage()) {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * 页面管理
     */
    public Boolean _prePage() {
        // Mirror of _nextPage, with isfirstPage in place of islastPage.
        try {
            if (isShow) {
                hideReadSetting();
                return false;
            }
            txtBookController.prePage();
            navigationAdapter.setSelectIndex(txtBookController.getCurrentChapterIndex());
            if (txtBookController.isfirstPage() || txtBookController.isNoCachePage()) {
                return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    private void initAd() {
        // The listener fills ad and shows the image only when a response is present; a failed load
        // leaves the previous state as it is.
        tataNative = new TataNative(this, SlotConfig.BANNER_SLOT_KEY, new TataNative.NativeAdListener() {
            @Override
            public void onLoaded() {
                //广告拉取成功
                NativeResponse nativeResponse = tataNative.getNativeResponse();
                if (nativeResponse == null) {
                    return;
                }
                ad = nativeResponse;
                adImageView.setVisibility(View.VISIBLE);
                /**
                 * 展示广告时，必须调用告知ATFAdSDK
                 * 展示广告的View一定要传递进去
                 */
                int width = adImageView.getMeasuredWidth();
                int height = adImageView.getMeasuredHeight();
                nativeResponse.handleImpression(adImageView, width, height);
            }

            @Override
            public void onFailed(String message) {
            }
        });
    }

    public void showAd() {
        // A request is made only when AdMgr holds at least one banner.
        if (AdMgr.getAdMgr().getBanner().size() > 0) {
            tataNative.makeRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen restores immersive mode unless the panels are open, since they
        // need the system bars.
        if (!isShow) {
            hideSystemUI();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller, drops the static chapter list so it does not outlive this
        // screen, and unregisters the receiver registered in initData.
        txtBookController.clear();
        bookpage = null;
        referBookChapters = null;
        unregisterReceiver(myReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕捉返回键
        // Back closes one layer at a time: panels, then the settings dialog, then the page-mode
        // dialog, then the drawer, then asks whether to shelve a book not yet in the database;
        // only after all of these does it finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isShow) {
                hideReadSetting();
                return true;
            } else if (mSettingDialog.isShowing()) {
                mSettingDialog.hide();
                return true;
            } else if (mPageModeDialog.isShowing()) {
                mPageModeDialog.hide();
                return true;
            } else if (isDrawLayout) {
                drawer_layout.closeDrawers();
                isDrawLayout = false;
                return true;
            } else if (!BookHSQLDataMan.getDbDataManager().isExistBook(book.getId())) {
                // Both buttons finish the screen; OK also adds the book to the shelf first.
                SwDialog swDialog = new SwDialog(this, "加入书架", "需要加入到书架吗？");
                swDialog.setOkListener(new SwDialog.OkListener() {
                    @Override
                    public void ok(SwDialog dialog) {
                        BookHSQLDataMan.getDbDataManager().addToBookShelf(book.getId());
                        finish();
                    }
                });
                swDialog.setCancelListener(new SwDialog.CancelListener() {
                    @Override
                    public void cancel(SwDialog dialog) {
                        finish();
                    }
                });
                swDialog.show();
                return true;
            }
            // After finish() the event still falls through to super.onKeyDown.
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            _nextPage();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            _prePage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events of the two volume keys are consumed too.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CHANGEPROGRESS:
                    if (null != tv_progress) {
                        // Shows the share of pages from the widget's current page and page count,
                        // formatted with two integer and two decimal digits.
                        tv_progress.setText(new DecimalFormat("00.00").format((bookpage.getCurPage() / bookpage.getPageCount() * 100)) + "%");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The battery level goes to the controller and the page is redrawn at once so the
                // shown level updates.
                int level = intent.getIntExtra("level", 0);
                txtBookController.setBattery(level);
                txtBookController.drawNowPage();
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // Redraws only when the "minutes" extra is 0; an intent without that extra also
                // reads as 0 and redraws.
                int mins = intent.getIntExtra("minutes", 0);
                if (mins == 0) {
                    txtBookController.drawNowPage();
                }
            }
        }
    };

    /**
     * Starts the screen with the EXTRA_BOOK key and CLEAR_TOP, and sets the transition before
     * starting; a null book does nothing.
     */
    private static void openBook(Book book, Activity activity) {
        if (book != null) {
            Intent intent = new Intent(activity, TxtBookBrowserActivity.class);
            intent.putExtra(EXTRA_BOOK, book);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.overridePendingTransition(R.anim.txt_in_from_right, R.anim.txt_out_to_left);
            activity.startActivity(intent);
        }
    }

    final void hideSystemUI() {
        // Hides the status and navigation bars in sticky immersive mode while keeping the content
        // laid out as full screen, so the page does not shift when the bars come back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showSystemUI() {
        // Keeps the same stable full-screen layout but drops FULLSCREEN so the status bar shows
        // over the content while the panels are open.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showProgress(float currentPercent) {
        // Shows the progress overlay if hidden, then writes the label.
        if (rl_progress.getVisibility() != View.VISIBLE) {
            rl_progress.setVisibility(View.VISIBLE);
        }
        setProgress(currentPercent);
    }

    @Override
    public void hideProgress() {
        rl_progress.setVisibility(View.GONE);
    }

    /**
     * 更新阅读界面日夜显示状态
     */
    public void refreshDayOrNight() {
        // Type 1 means night mode; any other value is drawn as day. The button text and icon name
        // the mode the tap switches to.
        int type = SystemDataMan.getSystemDataMan().getDayNight();
        View divider_drawLayout = findViewById(R.id.divider_drawLayout);
        if (type == 1) {//如果是夜间模式
            tv_dayornight.setText("日间");
            //设置页面
            pageSettings.setBackgroundColor(0xff2b2b2b);
            navigationHeadTitle.setBackgroundColor(0xff2b2b2b);
            bookMarksHeadTitle.setBackgroundColor(0xff2b2b2b);
            mulu.setTextColor(Color.parseColor("#ff757a"));
            shuqian.setTextColor(Color.parseColor("#666666"));
            divider_drawLayout.setBackgroundColor(0xff2b2b2b);
            mulu.setBackgroundColor(0xff2b2b2b);

            Drawable topRijian = getResources().getDrawable(R.drawable.txtbook_rijian);
            tv_dayornight.setCompoundDrawablesWithIntrinsicBounds(null, topRijian, null, null);
        } else {
            tv_dayornight.setText("夜间");
            //设置页面
            pageSettings.setBackgroundColor(Color.WHITE);
            navigationHeadTitle.setBackgroundColor(Color.WHITE);
            bookMarksHeadTitle.setBackgroundColor(Color.WHITE);
            mulu.setTextColor(Color.parseColor("#ff757a"));
            shuqian.setTextColor(Color.parseColor("#666666"));
            divider_drawLayout.setBackgroundColor(0xfff1f1f1);
            mulu.setBackgroundColor(Color.WHITE);

            Drawable topYejian = getResources().getDrawable(R.drawable.txtbook_yejian);
            tv_dayornight.setCompoundDrawablesWithIntrinsicBounds(null, topYejian, null, null);
        }
        // Both adapters are refreshed so their rows redraw under the new mode.
        navigationAdapter.notifyDataSetChanged();
        bookMarksAdapter.notifyDataSetChanged();
    }

    public void changeDayOrNight() {
        // Toggles the stored value: 0 becomes 1 (night), anything else becomes 0, and the
        // controller is told so the page is redrawn with matching colors.
        if (SystemDataMan.getSystemDataMan().getDayNight() == 0) {
            SystemDataMan.getSystemDataMan().saveDayNight(1);
            txtBookController.setDayOrNight(true);
        } else {
            SystemDataMan.getSystemDataMan().saveDayNight(0);
            txtBookController.setDayOrNight(false);
        }
        refreshDayOrNight();
    }

    /**
     * 设置阅读进度
     */
    private void setProgress(float currentPercent) {
        DecimalFormat decimalFormat = new DecimalFormat("00.00");// 构造方法的字符格式这里如果小数不足2位,会以0补足.
        // The fraction is scaled to percent, so 0.05 gives 5.0 and shows as "05.00%".
        String curProgress = decimalFormat.format(currentPercent * 100.0);
        tv_progress.setText(curProgress + "%");
    }

    /**
     * 设置进度条刷新进度
     */
    public void setSeekBarProgress(float pro) {
        // Inverse of the seek-bar listener's scaling: 0.2537 gives progress 2537.
        sb_progress.setProgress((int) (pro * 10000));
    }

    final void showReadSetting() {
        // The progress overlay is hidden and the system bars shown before the panels slide in.
        isShow = true;
        rl_progress.setVisibility(View.GONE);
        showSystemUI();
        Animation btnin = AnimationUtils.loadAnimation(this, R.anim.txt_dialog_enter);
        Animation topin = AnimationUtils.loadAnimation(this, R.anim.txt_dialog_top_enter);
        rl_bottom.startAnimation(btnin);
        rl_read_top.startAnimation(topin);
        rl_bottom.setVisibility(View.VISIBLE);
        rl_read_top.setVisibility(View.VISIBLE);
    }

    final void hideReadSetting() {
        isShow = false;
        Animation btnOut = AnimationUtils.loadAnimation(this, R.anim.txt_dialog_exit);
        Animation topOut = AnimationUtils.loadAnimation(this, R.anim.txt_dialog_top_exit);
        // Exit animations are started only on panels that are still visible, so hiding twice plays
        // no animation on views already gone.
        if (rl_bottom.getVisibility() == View.VISIBLE){
            rl_bottom.startAnimation(btnOut);
        }
        if (rl_read_top.getVisibility() == View.VISIBLE){
            rl_read_top.startAnimation(topOut);
        }
        rl_bottom.setVisibility(View.GONE);
        rl_read_top.setVisibility(View.GONE);
        hideSystemUI();
    }

    /**
     * Same state change as hideReadSetting but without animations, for callers that follow it at
     * once with the drawer or a new chapter.
     */
    private void hideJustReadSetting() {
        isShow = false;
        rl_bottom.setVisibility(View.GONE);
        rl_read_top.setVisibility(View.GONE);
        hideSystemUI();
    }

    private void initClick() {
        {
            View button = findViewById(R.id.tv_pre);
            // All six bottom-bar buttons are wrapped the same way and forward to onClick, which
            // tells them apart by view id.
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
        {
            View button = findViewById(R.id.tv_next);
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
        {
            View button = findViewById(R.id.tv_directory);
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
        {
            View button = findViewById(R.id.tv_dayornight);
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
        {
            View button = findViewById(R.id.tv_pagemode);
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
        {
            View button = findViewById(R.id.tv_setting);
            button.setOnClickListener(new V18SafeClickListener(button) {
                @Override
                public void v18Click(View v) {
                    TxtBookBrowserActivity.this.onClick(v);
                }
            });
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.tv_pre) {
            // Changes chapter through the controller, then moves the drawer highlight to match.
            txtBookController.prevChapter();
            navigationAdapter.setSelectIndex(txtBookController.getCurrentChapterIndex());
        } else if (v.getId() == R.id.tv_next) {
            txtBookController.nextChapter();
            navigationAdapter.setSelectIndex(txtBookController.getCurrentChapterIndex());
        } else if (v.getId() == R.id.tv_directory) {
            hideJustReadSetting();
            // The drawer opens 400 ms after the panels are dropped instead of at the same moment.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer_layout.openDrawer(Gravity.LEFT);
                }
            }, 400);
        } else if (v.getId() == R.id.tv_dayornight) {
            changeDayOrNight();
        } else if (v.getId() == R.id.tv_pagemode) {
            // The panels are hidden before a dialog opens; cancelling either dialog restores
            // immersive mode through its cancel listener.
            hideReadSetting();
            mPageModeDialog.show();
        } else if (v.getId() == R.id.tv_setting) {
            hideReadSetting();
            mSettingDialog.show();
        }
    }
}
