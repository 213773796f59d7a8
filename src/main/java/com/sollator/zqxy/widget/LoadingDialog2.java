package com.sollator.zqxy.widget;

import android.content.Context;

/**
 * The loading dialog that DialogFactory hands out; the same spinner and text as LoadingDialog.
 */
public class LoadingDialog2 extends LoadingDialog {

	public LoadingDialog2(Context context) {
		super(context);
	}
}
