package com.tormevex.tbook.local;

import android.app.Activity;
import android.os.Bundle;

/** An activity that sets its layout, then its data and its listeners. */
public abstract class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        setStatusColor();
        initData();
        initListener();
    }

    public abstract int getLayoutRes();

    public abstract void setStatusColor();

    protected abstract void initData();

    protected abstract void initListener();

    public abstract void hideProgress();
}
