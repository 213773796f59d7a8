/*
 * Shows a private copy of a bitmap in a full-screen dialog that closes when the picture is tapped.
 * The layout, fullscreen flag and animation are applied in onCreate, and dismiss clears that flag
 * again before closing. The cancel and dismiss callbacks recycle the copy so its pixels are freed.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanmenix.scp50.R;

public class PictureMagnifier extends BaseDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
    private Bitmap bitmap;
    private Window window;

    public PictureMagnifier(Context context, Bitmap bitmap)
    {
        super(context);
        this.setOnCancelListener(this);
        // The immutable copy belongs to this dialog, so recycling it later leaves the caller's
        // bitmap usable.
        this.bitmap = bitmap.copy(bitmap.getConfig(), false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept in a field because dismiss needs it, so dismiss relies on onCreate having run
        // first.
        window = getWindow();
        if (window == null)
            return;
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.picture_magnifier);
        ImageView imageView = findViewById(R.id.picture_magnifier_photo);
        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener(this);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.magnifier_appearance);
    }

    @Override
    public void onClick(View v)
    {
        this.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The isRecycled check lets both callbacks run without recycling the bitmap twice.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {
        // Reverses the fullscreen flag added in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.dismiss();
    }
}
