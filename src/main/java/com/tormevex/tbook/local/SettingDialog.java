package com.tormevex.tbook.local;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.tormevex.tbook.R;
import com.tormevex.tbook.local.a.BrightnessUtil;
import com.tormevex.tbook.local.data.Config;

/** The settings dialog: brightness (the system's or a level), day/night, close. */
public class SettingDialog extends Dialog {
    public interface OnDismissListener {
        /** 0: day/night, 1: close */
        void settingDismiss(int position);
    }

    private OnDismissListener listener;

    public SettingDialog(final Activity activity) {
        super(activity);
        setContentView(R.layout.txt_dialog_setting);
        final Config config = Config.getInstance();
        final CheckBox systemLight = (CheckBox) findViewById(R.id.setting_system_light);
        final SeekBar light = (SeekBar) findViewById(R.id.setting_light);
        systemLight.setChecked(config.isSystemLight());
        light.setProgress(config.getLight());
        systemLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                config.setSystemLight(checked);
                BrightnessUtil.setBrightness(activity, checked ? -1 : config.getLight());
            }
        });
        light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                config.setLight(progress);
                systemLight.setChecked(false);
                BrightnessUtil.setBrightness(activity, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.setting_daynight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.settingDismiss(0);
            }
        });
        findViewById(R.id.setting_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.settingDismiss(1);
                dismiss();
            }
        });
    }

    public void setOnSettingDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }
}
