package com.tormevex.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A confirm dialog: a title, a message, OK and cancel. */
public class SwDialog {
    public interface OkListener {
        void ok(SwDialog dialog);
    }

    public interface CancelListener {
        void cancel(SwDialog dialog);
    }

    private final AlertDialog.Builder builder;
    private OkListener okListener;
    private CancelListener cancelListener;

    public SwDialog(Context context, String title, String message) {
        builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    public void setOkListener(OkListener listener) {
        okListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public void show() {
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okListener != null)
                    okListener.ok(SwDialog.this);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null)
                    cancelListener.cancel(SwDialog.this);
            }
        }).show();
    }
}
