/*
 * Stand-in for CustomPopWindow (com.example.zhouwei.library, served by no registry): a builder
 * over android.widget.PopupWindow that can dim the activity behind the popup while it shows.
 */
package com.example.zhouwei.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CustomPopWindow {
    private final Context context;
    private final PopupWindow popup;
    private boolean backgroundDark;
    private float bgDarkAlpha = 0.7f;

    private CustomPopWindow(Context context, View view, int width, int height, int softInputMode) {
        this.context = context;
        popup = new PopupWindow(view, width, height, true);
        popup.setSoftInputMode(softInputMode);
        popup.setBackgroundDrawable(new ColorDrawable(0)); // lets a touch outside close it
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dim(1f);
            }
        });
    }

    public CustomPopWindow showAtLocation(View parent, int gravity, int x, int y) {
        if (backgroundDark) dim(bgDarkAlpha);
        popup.showAtLocation(parent, gravity, x, y);
        return this;
    }

    public void dissmiss() {
        popup.dismiss();
    }

    private void dim(float alpha) {
        if (!(context instanceof Activity)) return;
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        if (alpha < 1f) window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

    public static class PopupWindowBuilder {
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
        private boolean backgroundDark;
        private float bgDarkAlpha = 0.7f;

        public PopupWindowBuilder(Context context) {
            this.context = context;
        }

        public PopupWindowBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public PopupWindowBuilder setSoftInputMode(int mode) {
            softInputMode = mode;
            return this;
        }

        public PopupWindowBuilder enableBackgroundDark(boolean dark) {
            backgroundDark = dark;
            return this;
        }

        public PopupWindowBuilder setBgDarkAlpha(float alpha) {
            bgDarkAlpha = alpha;
            return this;
        }

        public PopupWindowBuilder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CustomPopWindow create() {
            CustomPopWindow w = new CustomPopWindow(context, view, width, height, softInputMode);
            w.backgroundDark = backgroundDark;
            w.bgDarkAlpha = bgDarkAlpha;
            return w;
        }
    }
}
