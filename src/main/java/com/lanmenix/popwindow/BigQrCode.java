/*
 * Shows a bitmap in a full-screen popup over the parent's root view. The image is placed by
 * margins taken from a rectangle. show toggles the popup, and tapping the image closes it.
 * setQRImage and setSize act on the view that the popup holds, so they take effect whether or not
 * it is showing.
 */
package com.lanmenix.popwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanmenix.scp50.R;

public class BigQrCode implements View.OnClickListener
{
    private View contentView;
    private PopupWindow popupWindow;
    private ImageView imageView;
    private View parent;
    public void dismiss()
    {
        if(popupWindow.isShowing())
            popupWindow.dismiss();
    }
    public void setQRImage(Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
    }
    public void show()
    {
        // If the popup is already up, show closes it instead, so two calls in a row open it and
        // then hide it.
        if(!popupWindow.isShowing())
            popupWindow.showAtLocation(parent.getRootView(),Gravity.NO_GRAVITY,0,0);
        else
            popupWindow.dismiss();
    }
    public void setSize(Rect rect)
    {
        // The cast requires the image's parent in big_qr_code to be a LinearLayout; any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)
                imageView.getLayoutParams();
        // The four fields are margins, not a position and size: Rect(40, 100, 40, 100) insets the
        // image 40 px on each side and 100 px at top and bottom.
        params.setMargins(rect.left,rect.top,rect.right,rect.bottom);
        imageView.setLayoutParams(params);
    }
    public void setAlpha(float alpha)
    {
        contentView.setAlpha(alpha);
    }
    public BigQrCode(Context context, View parent, Rect imageRect)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The root view supplies layout params for inflating, and attachToRoot false keeps the
        // view out of that hierarchy so the popup can own it.
        contentView = inflater.inflate(R.layout.big_qr_code,
                (ViewGroup) parent.getRootView(), false);
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With clipping off, the popup may extend past the screen edges.
        popupWindow.setClippingEnabled(false);
        imageView=contentView.findViewById(R.id.big_qr_code_image);
        imageView.setOnClickListener(this);
        this.parent=parent;
        this.setSize(imageRect);
    }

    @Override
    public void onClick(View v)
    {
        if(popupWindow.isShowing())
            this.dismiss();
    }

    public boolean isShowing()
    {
        return popupWindow.isShowing();
    }

}
