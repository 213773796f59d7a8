/*
 * Wraps one PopupWindow whose view, keyboard mode and size are gathered by the nested builder and
 * applied once in the private constructor, the only way an instance is made. Show, dismiss and the
 * raw window all act on that single PopupWindow.
 */
package com.sollator.zqxy.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow built in one chain: new PopupBuilder(ctx).setView(v).setSoftInputMode(m)
 * .size(w, h).create().showAsDropDown(anchor). Touching outside closes it.
 */
public class CommonPopup {
	private final PopupWindow popupWindow;

	private CommonPopup(PopupBuilder builder) {
		// The last argument makes the window focusable, so it takes touches and key input.
		popupWindow = new PopupWindow(builder.view, builder.width, builder.height, true);
		popupWindow.setSoftInputMode(builder.softInputMode);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popupWindow.setOutsideTouchable(true);
	}

	public CommonPopup showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
		return this;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public static class PopupBuilder {
		private View view;
		private int softInputMode;
		/**
		 * Both default to WRAP_CONTENT, so size() may be skipped.
		 */
		private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;

		public PopupBuilder(Context context) {
		}

		public PopupBuilder setView(View view) {
			this.view = view;
			return this;
		}

		public PopupBuilder setSoftInputMode(int mode) {
			this.softInputMode = mode;
			return this;
		}

		public PopupBuilder size(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/**
		 * Each call builds a new PopupWindow from the builder's current values.
		 */
		public CommonPopup create() {
			return new CommonPopup(this);
		}
	}
}
