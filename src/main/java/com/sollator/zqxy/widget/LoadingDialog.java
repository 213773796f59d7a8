package com.sollator.zqxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.sollator.zqxy.R;

/**
 * A spinner with a line of text under it, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
	private final TextView textView;

	protected LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zqxy_loading_dialog);
		textView = findViewById(R.id.loading_dialog_text);
	}

	public static LoadingDialog createDialog(Context context) {
		return new LoadingDialog(context);
	}

	public void setLoadingText(String text) {
		textView.setText(text);
	}
}
