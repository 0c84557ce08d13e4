package com.tormevex.tbook.local;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.tormevex.tbook.R;

/** The page-turn mode dialog: four choices. */
public class at extends Dialog implements View.OnClickListener {
    public interface OnSelectedListener {
        void mode21(Dialog dialog);

        void mode23(Dialog dialog);

        void mode24(Dialog dialog);

        void mode25(Dialog dialog);
    }

    private OnSelectedListener listener;

    public at(Context context) {
        super(context);
        setContentView(R.layout.txt_dialog_page_mode);
        findViewById(R.id.page_mode_normal).setOnClickListener(this);
        findViewById(R.id.page_mode_old).setOnClickListener(this);
        findViewById(R.id.page_mode_real).setOnClickListener(this);
        findViewById(R.id.page_mode_slide).setOnClickListener(this);
    }

    public void a(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.page_mode_normal)
                listener.mode21(this);
            else if (id == R.id.page_mode_old)
                listener.mode23(this);
            else if (id == R.id.page_mode_real)
                listener.mode24(this);
            else
                listener.mode25(this);
        }
        dismiss();
    }
}
