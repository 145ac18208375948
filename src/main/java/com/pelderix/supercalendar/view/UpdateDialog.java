/*
 * Inflates the update-progress layout in the constructor and exposes its progress bar and text
 * view as public fields. The download code sets progress on them directly, and the caller chooses
 * the theme.
 */
package com.pelderix.supercalendar.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelderix.supercalendar.R;

/**
 * 下载更新进度对话框
 */
public class UpdateDialog extends Dialog {
    public ProgressBar progressBar;
    public TextView progress;

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_update);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progress = (TextView) findViewById(R.id.progress);
    }
}
