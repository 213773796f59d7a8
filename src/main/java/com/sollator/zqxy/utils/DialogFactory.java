package com.sollator.zqxy.utils;

import android.content.Context;

import com.google.gson.JsonParser;
import com.sollator.zqxy.widget.LoadingDialog2;

/**
 * Hands out the loading dialog and tells a usable server reply from an empty or broken one.
 */
public class DialogFactory {
	private static final DialogFactory INSTANCE = new DialogFactory();

	public static DialogFactory getInstance() {
		return INSTANCE;
	}

	/** Builds and shows a loading dialog with the message; the caller dismisses it. */
	public LoadingDialog2 showLoadingDialog(Context context, String message) {
		LoadingDialog2 dialog = new LoadingDialog2(context);
		dialog.setLoadingText(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/** True when the reply is a JSON object, the shape of every devices-server reply. */
	public static boolean isValidResponse(String response) {
		if (response == null || response.trim().isEmpty()) return false;
		try {
			return JsonParser.parseString(response).isJsonObject();
		} catch (RuntimeException e) {
			return false;
		}
	}
}
