/*
 * Custom dialog that runs a fingerprint scan while it is on screen. Showing it fires onShow, which
 * starts FPManager with the dialog itself as the callback. On a failed match the dialog stays
 * open, shows a retry message and shakes it. On success or an error it passes the result to the
 * outer listener and dismisses itself. Its own cancel button stops the scan, tells the cancel
 * listener and closes the dialog; the back key and outside touches cannot cancel it.
 */
package com.lanmenix.biometric;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lanmenix.scp50.R;

/**
 * 指纹验证窗口类
 */
public class FingerprintAlert extends AlertDialog implements View.OnClickListener,
        OnBiometricAuthCallback, DialogInterface.OnShowListener {
    private Context context;
    private TextView fingerprintText;
    private Animation shakeAnimation;
    private FPManager fpManager;
    private OnBiometricAuthCallback listener;
    private OnAuthCancelListener cancelListener;

    FingerprintAlert(Context context,OnBiometricAuthCallback listener){
        super(context);
        this.context = context;
        this.listener = listener;
        fpManager = new FPManager(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_alert);

        Window window = getWindow();
        if (window == null) return;

        // A transparent window background, full width and centring leave the dialog's look to the
        // layout file.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        TextView cancel = findViewById(R.id.fingerprint_alert_cancel);
        fingerprintText = findViewById(R.id.fingerprint_alert_msg);
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);

        cancel.setOnClickListener(this);
        setCanceledOnTouchOutside(false);   //指纹认证时点击外部不应退出
        setCancelable(false);
        setOnShowListener(this);
    }

    /**
     * 设置取消指纹认证监听器
     * @param listener OnAuthCancelListener
     */
    void setOnCancelListener(OnAuthCancelListener listener){ this.cancelListener = listener; }

    @Override
    public void onClick(View v) {
        // The scan is cancelled before dismissing, so the sensor stops reporting to a closed
        // dialog.
        fpManager.cancelAuth();
        if (cancelListener != null) cancelListener.onAuthCancel();
        dismiss();

    }

    @Override
    public void onShow(DialogInterface dialog) {
        fpManager.startAuthenticate(this);
    }

    @Override
    public void onAuthSucceed() {
        listener.onAuthSucceed();
        dismiss();
    }

    @Override
    public void onAuthFailed() {
        // A failed match leaves the scan running and the dialog open, so the user can try again.
        fingerprintText.setText(R.string.try_again);
        fingerprintText.startAnimation(shakeAnimation);
    }

    @Override
    public void onAuthError() {
        listener.onAuthError();
        dismiss();
    }

    int getStatus() { return fpManager.getFPStatus(); }

}
