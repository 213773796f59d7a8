/*
 * Shows the account's payment QR code and keeps it current while the screen is open. In online
 * mode, the code fields come from the last "GetQRCode" response; a RefreshTimer requests a new
 * code each "Time" seconds, and a TimerTask polls "GetOrderByCode" every 1.5 s to learn whether
 * the shown code was paid. In offline mode, the code is built locally with a fixed auth number and
 * the current time, and no timers run. Network calls go out through utility.startThread with
 * LIST_CODE or QR_CODE, and the results come back to onSucceed and onFailed. A paid or failed
 * order registers this activity as an Observer, so a later notification finishes it. Tapping the
 * small code animates a larger copy in a popup, using this class as the Rect evaluator and update
 * listener.
 */
package com.lanmenix.scp50;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.interfaces.OnCommunicationListener;
import com.lanmenix.popwindow.BigQrCode;
import com.lanmenix.qr.QRCodeEncoder;
import com.lanmenix.util.ActivityObservable;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Command;
import com.lanmenix.util.Encrypt;
import com.lanmenix.util.Utility;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VirtualCard extends BaseActivity implements OnCommunicationListener,
        View.OnClickListener, TypeEvaluator<Rect>, ValueAnimator.AnimatorUpdateListener, Observer {
    private static final int LIST_CODE = 1;
    private static final int QR_CODE = 2;
    /**
     * Delay and period, in milliseconds, of the order-status poll.
     */
    private static final int CHECK_LIST_TIME = 1500;

    private Utility utility;
    private String agentID;
    private String customerID;
    private String accNum;
    private String cardNo;
    private String authNum;
    private String timeStamp;
    private String perCode;
    private String EPID;
    private String cardAccNum;
    private String validTime;
    private BigQrCode bigQrCode;
    private Bitmap pic;
    private ImageView qrImage;
    private Bitmap bitmap;
    /**
     * The auth number of the previously shown code, kept so a payment made against it just before
     * a refresh is still found.
     */
    private String lastAuthNum;
    private Timer checkListTimer;
    private boolean isOnline;
    private RefreshTimer refreshTimer;
    /**
     * Cleared in onDestroy so pending poll ticks and countdown restarts stop issuing requests.
     */
    private boolean keepRefresh = true;
    /**
     * Guards against opening the result page twice, since poll results already in flight can
     * arrive after the timer is cancelled.
     */
    private boolean hasToSuccessPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenLight();
        setContentView(R.layout.virtual_card);

        utility = new Utility(VirtualCard.this);
        qrImage = (ImageView) findViewById(R.id.virtual_card_qr);
        TextView warningView = (TextView) findViewById(R.id.virtual_card_warning);
        TextView nameView = (TextView) findViewById(R.id.virtual_card_name);
        nameView.setText(utility.getBasicField("GetAccInfo", "AccName"));
        qrImage.setOnClickListener(this);

        Intent intent = getIntent();
        // Without a "Status" extra the screen assumes online mode.
        isOnline = intent.getBooleanExtra("Status", true);
        EPID = intent.getStringExtra("EPID");
        if(EPID == null) {
            EPID = DataAccess.getDefaultCardID();
        }
        String pic = utility.getBasicField("GetCardPic", "Pic");
        if (pic != null && !pic.equals("")) {
            bitmap = BitmapManager.getBitmapByCompress(pic);
        }
        accNum = DataAccess.getAccNum();
        // ClientID is taken from GetAccInfo, falling back to AccountLogin; it must be numeric, or
        // parseInt throws.
        String clientID = utility.getBasicField("GetAccInfo", "ClientID");
        if (clientID == null) {
            clientID = utility.getBasicField("AccountLogin", "ClientID");
        }
        int id = Integer.parseInt(clientID);
        // Bits 8 to 23 give the customer ID and the low 8 bits give the agent ID; for example,
        // 0x012345 yields customerID 0x0123 = 291 and agentID 0x45 = 69.
        customerID = "" + ((id >> 8) & 0xFFFF);
        agentID = "" + (id & 0xFF);
        perCode = utility.getBasicField("GetAccInfo", "PersonID");
        cardAccNum = utility.getBasicField("GetAccInfo", "CardAccNum");
        if (cardAccNum == null) {
            cardAccNum = utility.getBasicField("AccountLogin", "CardAccNum");
        }

        if (isOnline) {
            String time = utility.getBasicField("GetQRCode", "Time");
            validTime = utility.getBasicField("GetQRCode", "ValidTime");
            // The "Time" field is in seconds; "30" gives a 30000 ms countdown.
            long autoRefreshTime = Long.parseLong(time) * 1000;
            refreshTimer = new RefreshTimer(autoRefreshTime);
            refreshTimer.start();

            checkListTimer = new Timer();
            CheckListTask task = new CheckListTask();
            // The first poll runs 1.5 s after start, then every 1.5 s, until cancelled in
            // checkList or onDestroy.
            checkListTimer.schedule(task, CHECK_LIST_TIME, CHECK_LIST_TIME);
        } else {
            warningView.setVisibility(View.VISIBLE);
            // Offline codes carry a valid time of "0"; it only reaches the code data when the
            // flavor integer is 2.
            validTime = "0";
        }

        // Builds the first code from data already cached, before any refresh request completes.
        showQRCode();
        setWindowStatusBarColor();
    }

    /**
     * 设置屏幕亮度和屏幕保持唤醒
     */
    private void setScreenLight() {
        Window window = getWindow();
        //设置常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //设置屏幕亮度
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Window brightness ranges from 0 to 1; this overrides the user's setting for this window
        // only.
        layoutParams.screenBrightness = 0.8f;
        window.setAttributes(layoutParams);
    }

    /**
     * 设置通知栏颜色
     */
    private void setWindowStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_normal));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = window.getDecorView();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // Passing 0 clears any light-status-bar flag, so status bar icons draw light on
                // the colored bar.
                decorView.setSystemUiVisibility(0);
            }
        }
    }

    @Override
    public boolean onCommunication(int code) {
        boolean status = false;
        switch (code) {
            case LIST_CODE:
                String listCommand = Command.getOrderByCodeCommand(DataAccess.getAccNum(), authNum, cardAccNum);
                status = utility.request("GetOrderByCode", listCommand);
                // If the current auth number finds no order, the query is retried once with the
                // previous code's auth number.
                if (!status) {
                    if (lastAuthNum != null) {
                        String lastCommand = Command.getOrderByCodeCommand(DataAccess.getAccNum(), lastAuthNum, cardAccNum);
                        status = utility.request("GetOrderByCode", lastCommand);
                    }
                }
                break;
            case QR_CODE:
                String qrCommand = Command.getQRCodeCommand(DataAccess.getAccNum(), cardAccNum);
                status = utility.request("GetQRCode", qrCommand);
                break;
            default:
                break;
        }

        return status;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bigQrCode != null) {
            bigQrCode.dismiss();
        }
        keepRefresh = false;

        if (checkListTimer != null) {
            checkListTimer.cancel();
        }
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void onSucceed(int code) {
        utility.dismissProgressDialog();
        switch (code) {
            case LIST_CODE:
                checkList();
                break;
            case QR_CODE:
                showQRCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailed(int code) {
        utility.dismissProgressDialog();
        switch (code) {
            case LIST_CODE:
                // Poll failures are ignored silently; the next tick simply tries again.
                break;
            case QR_CODE:
                utility.showErrorMsg();
                break;
            default:
                break;
        }
    }

    /**
     * 遍历后台返回字段内容，并进行判断
     */
    private void checkList() {
        String s = utility.getBasicField("GetOrderByCode", "Status");
        // No status field means no order result is cached yet, so nothing changes.
        if (s == null) {
            return;
        }

        if(hasToSuccessPage) {
            return;
        }

        // Status "2" opens PaySuccess, and status "3" shows the failure page; any other value
        // keeps polling.
        if (s.equals("2")) {
            ActivityObservable.getInstance().addObserver(this);
            Intent intent = new Intent(this, PaySuccess.class);
            intent.putExtra("CategoryID", 1);
            startActivity(intent);
            // Polling stops on either final status, and the flag blocks results already queued.
            checkListTimer.cancel();
            hasToSuccessPage = true;
        } else if (s.equals("3")) {
            ActivityObservable.getInstance().addObserver(this);
            utility.optFailed(getString(R.string.pay_result), getString(R.string.pay_failed));
            checkListTimer.cancel();
            hasToSuccessPage = true;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called when the shared ActivityObservable notifies, which closes this screen after the
        // result page is dismissed.
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.virtual_card_back:
                finish();
                break;
            case R.id.virtual_card_qr:
                createBigQR();
                break;
            case R.id.virtual_card_refresh:
                // Online refresh restarts the countdown so the next automatic refresh is a full
                // period after this manual one.
                if (isOnline) {
                    refreshTimer.cancel();
                    utility.startThread(this, QR_CODE);
                    //重新开始计时
                    refreshTimer.start();
                } else {
                    // Offline refresh only rebuilds the code locally, which picks up a new
                    // timestamp.
                    showQRCode();
                }
                break;
            default:
                break;
        }

    }

    /* 在大窗口中创建二维码 */
    private void createBigQR() {
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        /* 小二维码屏幕上的位置，用于制作大二维码 */
        int[] locat = new int[2];
        qrImage.getLocationInWindow(locat);
        // The start rect is not a true rectangle: left and top are the small code's window
        // offsets, right repeats left, and bottom is the gap to the screen bottom, for example
        // 1920 - 400 - 600 = 920.
        int bot = screenSize.y - locat[1] - qrImage.getHeight();
        Rect startRect = new Rect(locat[0], locat[1], locat[0], bot);
        // The popup is created once and reused; later taps only swap in the current bitmap.
        if (bigQrCode == null) {
            bigQrCode = new BigQrCode(this, qrImage, startRect);
        }
        bigQrCode.setQRImage(pic);
        bigQrCode.show();
        // The size animates from the small code's offsets to 30 dp side margins with zero top and
        // bottom, while alpha fades from 0 to 1, both over 500 ms.
        ValueAnimator scaleDown = ValueAnimator.ofObject(this, startRect, new Rect(
                Utility.dp2px(this, 30), 0,  Utility.dp2px(this, 30), 0));
        scaleDown.addUpdateListener(this);
        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(bigQrCode, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(scaleDown).with(scaleUp);
        animatorSet.setDuration(500);
        animatorSet.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Rect rect = (Rect) animation.getAnimatedValue();
        bigQrCode.setSize(rect);
    }

    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        // Linear interpolation per field: a left going from 100 to 60 at fraction 0.5 gives 100 +
        // (int)(-40 * 0.5) = 80.
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int bot = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);
        // Right is forced to equal left, matching how the start and end rects are built.
        int right = left;
        return new Rect(left, top, right, bot);
    }

    /**
     * 创建并显示二维码
     */
    private void showQRCode() {
        try {
            getQRSegs();
            String name = getName();

            // Fields are comma-joined in a fixed order, so changing the order or adding a comma
            // inside any value shifts every later field.
            String qrData = 10 + "," + 1 + "," + agentID + "," + customerID + "," + accNum + ","
                    + cardNo + "," + name + "," + perCode + "," + authNum + "," + cardAccNum + "," + timeStamp + "," + EPID;
            if (getResources().getInteger(R.integer.flavor) == 2) {
                qrData += "," + validTime;
            }

            // The encrypted string, not qrData, is what gets drawn; customerID and agentID are
            // also passed in as parameters.
            String s = Encrypt.qrEncrypt(qrData, Integer.parseInt(customerID), Integer.parseInt(agentID));

            pic = new QRCodeEncoder(this, s).encodeAsBitmap();
            qrImage.setImageBitmap(pic);
            // An open popup is updated too, so it never shows a code that has been replaced.
            if (bigQrCode != null && bigQrCode.isShowing()) {
                bigQrCode.setQRImage(pic);
            }
        } catch (Exception e) {
            // Any failure, such as a null name or a non-numeric ID, leaves the previous image in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * 获取二维码所需内容
     */
    private void getQRSegs() {
        // Must run before authNum is overwritten, so onCommunication can fall back to the code
        // shown before.
        lastAuthNum = authNum;
        if (isOnline) {
            authNum = utility.getBasicField("GetQRCode", "AuthNum");
            cardNo = utility.getBasicField("GetQRCode", "CardNo");
            timeStamp = utility.getBasicField("GetQRCode", "TimeStamp");
        } else {
            // Offline codes use a fixed auth number of "1", and the card number comes from
            // GetAccInfo or AccountLogin.
            authNum = "1";
            cardNo = utility.getBasicField("GetAccInfo", "CardNo");
            if (cardNo == null) {
                cardNo = utility.getBasicField("AccountLogin", "CardNo");
            }
            // The timestamp is in Unix seconds.
            timeStamp = "" + System.currentTimeMillis() / 1000;
        }
    }

    /**
     * 获取姓名内容，调整非法截取的问题
     *
     * @return 姓名内容
     * @throws UnsupportedEncodingException /
     */
    private String getName() throws UnsupportedEncodingException {
        String name = utility.getBasicField("GetAccInfo", "AccName");
        // GB2312 encodes Chinese characters as two bytes each above 0x7F and ASCII as one byte;
        // the name is capped at 8 bytes.
        byte[] nameBytes = name.getBytes("GB2312");
        if (nameBytes.length > 8) {
            byte[] tempBytes;
            // Cutting at a byte that splits a two-byte character would produce garbage, so the cut
            // moves back to 7 bytes in that case.
            if (isNeed8Byte(nameBytes)) {
                tempBytes = new byte[8];
                System.arraycopy(nameBytes, 0, tempBytes, 0, 8);
            } else {
                tempBytes = new byte[7];
                System.arraycopy(nameBytes, 0, tempBytes, 0, 7);
            }
            nameBytes = tempBytes;
        }
        name = new String(nameBytes, "GB2312");
        return name;
    }

    /**
     * 判断是按8字节截取还是按7字节截取
     *
     * @param b 名字字节数组
     * @return true：按8字节截取；false：按7字节截取
     */
    private boolean isNeed8Byte(byte[] b) {
        int num = 0;
        // Assumes at least 8 bytes, which holds because the caller only calls it when the length
        // is over 8.
        for (int i = 0; i < 8; i++) {
            if ((b[i] & 0xFF) > 0x7F) {
                num++;
            }
        }
        // An even count of high bytes in the first 8 means no character is split: "AB" plus four
        // Chinese characters gives 6 high bytes, so 8 bytes are kept; "A" plus five gives 7, so 7
        // are kept.
        return num % 2 == 0;
    }

    class CheckListTask extends TimerTask {

        @Override
        public void run() {
            // Ticks keep firing after destroy until the timer is cancelled; this flag makes those
            // ticks no-ops.
            if (keepRefresh) {
                utility.startThread(VirtualCard.this, LIST_CODE);
            }
        }
    }

    private class RefreshTimer extends CountDownTimer {
        /**
         * @param millisInFuture 倒计时总毫秒数，同时作为onTick()回调的间隔时间
         */
        private RefreshTimer(long millisInFuture) {
            // The interval equals the total time, so the timer exists only for its onFinish
            // callback.
            super(millisInFuture, millisInFuture);
        }

        @Override
        public void onFinish() {
            // A new code is requested on every finish, and the countdown restarts only while the
            // screen is alive, giving one refresh per period.
            utility.startThread(VirtualCard.this, QR_CODE);
            if (keepRefresh) {
                start();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }
}
