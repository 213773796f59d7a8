/*
 * Gives each screen shared setup: a language-wrapped context, a white status bar with dark icons,
 * a title bar whose back button acts like system back, one reusable password dialog, a fingerprint
 * dialog and keyboard hiding. Screens that implement Observer are removed from ActivityObservable
 * when destroyed, so a screen that registered for a recharge result is not notified after it is
 * gone.
 */
package com.lanmenix.scp50;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmenix.biometric.BiometricManager;
import com.lanmenix.biometric.OnBiometricAuthCallback;
import com.lanmenix.interfaces.OnPasswordCompleteListener;
import com.lanmenix.interfaces.OnPasswordDialogClosedListener;
import com.lanmenix.popwindow.VerifyPassword;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.LanguageUtil;

import java.util.Observer;

public class BaseActivity extends FragmentActivity {

	/**
	 * One dialog per screen; each show method builds a new VerifyPassword only when none exists or
	 * the current one is not showing, so a repeated call while it is visible does nothing.
	 */
	private VerifyPassword passwordDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowStatusBarColor();
	}

	@Override
	protected void onDestroy() {
		// A flow screen registered with ActivityObservable leaves it when destroyed.
		if (this instanceof Observer) {
			ActivityObservable.getInstance().deleteObserver((Observer) this);
		}
		super.onDestroy();
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resource is loaded, makes the screen read its resources
        // through the context LanguageUtil returns.
        super.attachBaseContext(LanguageUtil.wrapContext(newBase));
    }

    public void setTitleParams(String title) {
        // setContentView must come first with a layout that has title_back and title_text, or
        // these lookups return null.
        ImageButton back = (ImageButton) findViewById(R.id.title_back);
        TextView text = (TextView) findViewById(R.id.title_text);
        back.setOnClickListener(new BackClickedListener());
        text.setText(title);
    }
    
    /**
     * 设置状态栏的颜色
     */
    private void setWindowStatusBarColor() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            
            // This flag is needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // On API 23 and up the light flag gives dark status icons on the white bar.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private class BackClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    public void showPasswordDialog(OnPasswordCompleteListener listener, OnPasswordDialogClosedListener closeListener) {
        if (passwordDialog == null || !passwordDialog.isShowing()) {
            passwordDialog = new VerifyPassword(this, listener);
            // The close listener is attached only when a new dialog is built.
            passwordDialog.setOnCancelListener(closeListener);
        }
    }

    public void dismissPasswordDialog() {
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }
    }

    public void showPasswordDialog(OnPasswordCompleteListener listener) {
        if (passwordDialog == null || !passwordDialog.isShowing()) {
            passwordDialog = new VerifyPassword(this, listener);
        }
    }

    public void showPasswordDialog(String text, OnPasswordCompleteListener listener) {
        if (passwordDialog == null || !passwordDialog.isShowing()) {
            passwordDialog = new VerifyPassword(this, text, listener);
        }
    }

    public void showFingerPrintDialog(OnBiometricAuthCallback callback) {
        // A new manager is built for each call, and its results arrive at the given callback.
        BiometricManager manager = new BiometricManager(this, callback);
        manager.showAuthDialog();
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service there is nothing to hide.
        if (imm == null) return;
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
