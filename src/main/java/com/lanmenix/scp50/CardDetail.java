/*
 * Shows one campus card, identified by the EPID extra: its name, its picture, and buttons that
 * open related screens or start operations through MainOperation. A menu dialog offers making the
 * card the default or deleting it. A confirm dialog then starts a background request, handled by
 * onCommunication, onSucceed and onFailed. Whether the card is the stored default decides which
 * controls appear. After a successful delete, the activity registers with ActivityObservable and
 * finishes when notified.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.CardPackageDialog;
import com.lanmenix.popwindow.CommonAlertDialog;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.MainOperation;
import com.lanmenix.util.Utility;

import java.util.Observable;
import java.util.Observer;

/**
 * 一卡通详情界面
 */
public class CardDetail extends BaseActivity implements View.OnClickListener,
        CardPackageDialog.OnCPDialogBtnClickedListener,
        Observer,
        CommonAlertDialog.OnConfirmListener,
        OnCommunicationListener {

    private static final int SET_DEFAULT_CODE = 1;
    private static final int DELETE_CODE = 3;

    private String epID;
    /**
     * Picture size in pixels; it stays 0 when no picture was decoded, which tells
     * onWindowFocusChanged to keep the layout height.
     */
    private float picWidth = 0;
    private float picHeight = 0;
    /**
     * True when this card is not the default; passed to CardPackageDialog.
     */
    private boolean isCanShow = false;
    /**
     * True when the open confirm dialog is for setting the default and false when it is for
     * deleting; read in onConfirm.
     */
    private boolean currentDialog = true;
    private MainOperation operation;
    private ImageView cardPicIV;
    private Utility utility;
    /**
     * Default card ID saved just before this card is made default and restored if that request
     * fails; it stays null until then.
     */
    private String previousDefaultID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_detail);
        cardPicIV = (ImageView) findViewById(R.id.card_detail_pic);
        ImageButton optBtn = (ImageButton) findViewById(R.id.card_detail_opt);
        TextView payView = (TextView)findViewById(R.id.card_detail_pay);
        utility = new Utility(this);

        //取出EPID
        Intent intent = getIntent();
        epID = intent.getStringExtra("EPID");

        //设置本卡的名称
        setTitleParams(DataAccess.getCard(epID).get("EPName"));

        //设置卡片图片
        String picStr = DataAccess.getCardPic(epID);
        // A null or empty stored picture, or one that fails to decode, falls back to the bundled
        // card_detail image.
        if (picStr != null && !picStr.equals("")) {
            Bitmap bitmap = BitmapManager.getBitmapByCompress(picStr);
            if (bitmap != null) {
                picWidth = bitmap.getWidth();
                picHeight = bitmap.getHeight();
                cardPicIV.setImageBitmap(bitmap);
            } else {
                cardPicIV.setImageResource(R.drawable.card_detail);
            }
        } else {
            cardPicIV.setImageResource(R.drawable.card_detail);
        }

        //非默认卡不能进行快捷支付
        String defaultID = DataAccess.getDefaultCardID();
        // Assigns isCanShow and tests it at once: a non-default card hides the quick pay view, and
        // the default card hides the menu button so it cannot be deleted.
        if (isCanShow = !defaultID.equals(epID)) {
            payView.setVisibility(View.GONE);
        }
        //默认卡不能删除
        else {
            optBtn.setVisibility(View.INVISIBLE);
        }

        operation = new MainOperation(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Without a decoded picture there is no aspect ratio, and returning here also avoids
            // dividing by zero.
            if(picWidth == 0) {
                return;
            }
            ViewGroup.LayoutParams params = cardPicIV.getLayoutParams();
            // Scales the view height to keep the picture's aspect ratio at the view's current
            // width. For example, an 800x500 picture in a 1000-pixel-wide view gives 1000*500/800
            // = 625. This runs on gaining focus, when the view's width is known.
            params.height = (int) (cardPicIV.getWidth() * picHeight / picWidth);
            cardPicIV.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.card_detail_balance:
                // Operation buttons pass a numeric operation code together with this card's EPID
                // to MainOperation.
                operation.beginOperation(1,epID);
                break;
            case R.id.card_detail_recharge:
                operation.beginOperation(2,epID);
                break;
            case R.id.card_detail_transfer:
                operation.beginOperation(6, epID);
                break;
            case R.id.card_detail_qr:
                operation.beginOperation(5, epID);
                break;
            case R.id.card_detail_pay:
                operation.beginOperation(7,epID);
                break;
            case R.id.card_detail_bill:
                // Navigation buttons open another screen and hand it this card's EPID.
                intent = new Intent(this, EpBill.class);
                intent.putExtra("EPID", epID);
                startActivity(intent);
                break;
            case R.id.card_detail_bank_card:
                intent = new Intent(this, CampusNetBank.class);
                intent.putExtra("EPID", epID);
                startActivity(intent);
                break;
            case R.id.card_detail_authority:
                intent = new Intent(this, CardAuthority.class);
                intent.putExtra("EPID", epID);
                startActivity(intent);
                break;
            case R.id.card_detail_opt:
                new CardPackageDialog(this, this, isCanShow).show();
                break;
        }
    }

    @Override
    public boolean onCommunication(int code) {
        boolean result = false;
        String command;
        switch (code) {
            case SET_DEFAULT_CODE:
                command = Command.setDefaultCommand(DataAccess.getAccNum(), epID);
                result = utility.request("SetDefault", command);
                break;

            case DELETE_CODE:
                // Deletion is sent as an ApplyForCard request with the card account number from
                // utility and the type string "3".
                String cardAccNum = utility.getCardAccNum();
                command = Command.applyForCardCommand(DataAccess.getAccNum(),
                        cardAccNum,
                        epID,
                        "3");
                result = utility.request("ApplyForCard", command);
                break;
        }
        return result;
    }

    @Override
    public void onSucceed(int code) {
        utility.dismissProgressDialog();
        switch (code) {
            case SET_DEFAULT_CODE:

                //刷新当前默认卡ID
                DataAccess.saveDefaultCard(epID);
                break;

            case DELETE_CODE:
                // Registers only after the delete request succeeds, so update() can finish this
                // screen only from then on.
                ActivityObservable.getInstance().addObserver(this);

                utility.optSuccess(getString(R.string.delete_card),
                        getString(R.string.delete_card_applied));
                break;
        }
    }

    @Override
    public void onFailed(int code) {
        utility.dismissProgressDialog();
        // Restores the previous default only when a set-default request fails, undoing the early
        // save in onConfirm.
        if (code == SET_DEFAULT_CODE && previousDefaultID != null) {
            DataAccess.saveDefaultCard(previousDefaultID);
        }
        utility.showErrorMsg();
    }

    @Override
    public void onShowBtnClicked(){
        // Both confirm dialogs report to this activity, so the flag records which one is open.
        currentDialog = true;
        CommonAlertDialog dialog = new CommonAlertDialog(this,
                getString(R.string.card_replace_prompt),"");
        dialog.setOnConfirmListener(this);
        dialog.show();
    }

    @Override
    public void onDeleteBtnClicked(){
        currentDialog = false;
        CommonAlertDialog dialog = new CommonAlertDialog(this,
                getString(R.string.sure_to_delete),"");
        dialog.setOnConfirmListener(this);
        dialog.show();
    }

    @Override
    public void onConfirm(){
        // The flag set by the last menu button decides which request starts.
        if(currentDialog){
            previousDefaultID = DataAccess.getDefaultCardID();
            utility.startThread(this,SET_DEFAULT_CODE);
            // The default card is saved locally as soon as the request starts, saved again on
            // success, and the previous default is restored on failure.
            DataAccess.saveDefaultCard(epID);
        }
        else {
            // Only the delete path shows a progress dialog; setting the default runs without one.
            utility.showProgressDialog();
            utility.startThread(this,DELETE_CODE);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }
}
