package com.tormevex.tbook.local;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.tormevex.tbook.R;

/** The page-turn mode dialog: four choices. */
public class PageModeDialog extends Dialog implements View.OnClickListener {
    public interface OnSelectedListener {
        void modeNormal(Dialog dialog);

        void modeOld(Dialog dialog);

        void modeReal(Dialog dialog);

        void modeSlide(Dialog dialog);
    }

    private OnSelectedListener listener;

    public PageModeDialog(Context context) {
        super(context);
        setContentView(R.layout.txt_dialog_page_mode);
        findViewById(R.id.page_mode_normal).setOnClickListener(this);
        findViewById(R.id.page_mode_old).setOnClickListener(this);
        findViewById(R.id.page_mode_real).setOnClickListener(this);
        findViewById(R.id.page_mode_slide).setOnClickListener(this);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.page_mode_normal)
                listener.modeNormal(this);
            else if (id == R.id.page_mode_old)
                listener.modeOld(this);
            else if (id == R.id.page_mode_real)
                listener.modeReal(this);
            else
                listener.modeSlide(this);
        }
        dismiss();
    }
}
