/*
 * Shows a nine-dot gesture pad in one of three modes, read from the launching intent: first-time
 * setting, modify (verify the stored pattern, then set a new one) or unlock. init reads the mode,
 * and setStatusToValidate loads the GesturePwdView with a status code. The view then reports each
 * gesture back through OnGestureFinish, which moves the flow on, saves a finished pattern or
 * counts a failed try. Failed verifications are counted through DataAccess; at the limit,
 * validError logs the user out and removes the gesture lock. Back press either broadcasts to the
 * caller or exits the app, depending on the mode.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lanmenix.dao.DataAccess;
import com.lanmenix.util.BitmapManager;
import com.lanmenix.util.Utility;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.GesturePwdView;

import java.util.ArrayList;
import java.util.List;

/**
 * 图案锁（九宫格）页面，用于设置、修改图案锁以及图案解锁校验。
 */
public class ShapeLocker extends BaseActivity implements GesturePwdView.OnGestureFinishListener {
    /**
     * Mode values are read from the intent extra ACTION; a missing extra falls back to SETTING.
     */
    public static final int SETTING = 2; // 设置图案锁
    public static final int MODIFY = 1; // 修改图案锁
    public static final int UNLOCK = 3; //  使用图案解锁进入

    /**
     * Both broadcasts are sent without extras, so receivers can only act on the action string.
     */
    public static final String ACTION_SHAPE_BACK = "actionShapeBack"; // 点击返回键时发送的广播
    public static final String ACTION_SHAPE_SET = "actionShapeSet"; // 设置图案成功广播
    public static final String ACTION = "isModify"; // Intent 中表示页面模式的键
    /**
     * Compared with the count returned by DataAccess.addShapeErrorTimes; reaching it sends the
     * user to the login page in validError.
     */
    private static final int MAX_ERROR_TIMES = 5; // 最大错误次数

    /**
     * Re-read in init on each create and new intent; it decides what a passed verification does
     * and how back is handled.
     */
    private int action;

    private RelativeLayout title;
    private TextView promptMsg;
    private GesturePwdView shapeLockerView;
    private CircleImage photo; // 头像
    private TableLayout miniPic; // 图案锁区域，用于界面提示

    private Animation shakeAnimation;
    private Utility utility;
    /**
     * Holds nine preview circles in the order of the ids array, so position i here matches point
     * index i in the gesture arrays the view reports.
     */
    private List<ImageView> miniCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shape_locker);
        initViews();
    }

    // 初始化界面
    private void initViews() {
        shapeLockerView = (GesturePwdView) findViewById(R.id.shape_locker_view);
        promptMsg = (TextView) findViewById(R.id.shape_locker_prompt);
        title = (RelativeLayout) findViewById(R.id.shape_locker_title);
        photo = (CircleImage) findViewById(R.id.shape_locker_photo);
        miniPic = (TableLayout) findViewById(R.id.shape_locker_mini_area);
        // One animation instance is reused for every error prompt.
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        shapeLockerView.setOnGestureFinishListener(this);

        utility = new Utility(this);
        miniCircle = new ArrayList<ImageView>();

        int[] ids = {R.id.shape_locker_mini0, R.id.shape_locker_mini1, R.id.shape_locker_mini2,
                R.id.shape_locker_mini3, R.id.shape_locker_mini4, R.id.shape_locker_mini5,
                R.id.shape_locker_mini6, R.id.shape_locker_mini7, R.id.shape_locker_mini8};
        for (int id : ids) {
            ImageView testImg = (ImageView) findViewById(id);
            miniCircle.add(testImg);
        }
        // init runs last because it changes the visibility of title, photo and miniPic, which must
        // already be looked up.
        init(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance gets a new intent, the lit preview from the earlier pattern is
        // cleared before the mode is re-read.
        clearTips();
        init(intent);
    }

    private void init(Intent intent) {
        action = intent.getIntExtra(ACTION, SETTING);
        // These visibilities are reset for the setting and modify layouts on every init;
        // setStatusToValidate then overrides them for UNLOCK.
        title.setVisibility(View.VISIBLE);
        photo.setVisibility(View.GONE);
        miniPic.setVisibility(View.VISIBLE);
        setStatusToValidate();
    }

    /**
     * 根据刚进入页面的不同模式，在判断之后，进行相对视图的改变。
     */
    private void setStatusToValidate() {
        // MODIFY has no break, so after setting its title it falls into the shared verification
        // block. Any unknown action value also lands there through default. SETTING still reaches
        // its own case, because a matching case label is chosen before default.
        switch (action) {
            case MODIFY:    //修改模式
                setTitleParams(getString(R.string.change_unlock_gesture));
                // 修改前先校验原图案
            case UNLOCK:    // 图案解锁进入
            default:
                // Only unlock mode swaps the title and the preview grid for the user's photo.
                if (action == UNLOCK) {
                    title.setVisibility(View.INVISIBLE);
                    photo.setVisibility(View.VISIBLE);
                    miniPic.setVisibility(View.GONE);
                    BitmapManager.setPic(photo, DataAccess.getUserPhoto(DataAccess.getAccNum()));
                }
                promptMsg.setText(R.string.verify_gesture);
                // The stored pattern is handed to the view so that the view itself compares the
                // input and reports pass (1004) or fail (1005).
                shapeLockerView.setOriginalPwd(DataAccess.getShapeKey());
                shapeLockerView.setValidationStatus(1003); // 校验状态
                break;
            case SETTING:   // 设置图案锁
                setTitleParams(getString(R.string.set_unlock_pwd));
                promptMsg.setText(getString(R.string.set_unlock_pwd));
                // No original pattern is set here; the view collects two matching gestures and
                // reports 1002, 1007 or 1008.
                shapeLockerView.setValidationStatus(1001); // 首次设置状态
                break;
        }
    }

    /**
     * 刷新手势点亮图案提示
     *
     * @param gesturePwd 手势密码数组，指定点亮图案
     */
    public void refreshTipsImg(List<Integer> gesturePwd) {
        // Each circle is first reset to normal, then lit if its index appears in gesturePwd. For
        // example, [0, 4, 8] lights circles 0, 4 and 8 and leaves the other six normal.
        for (int i = 0; i < miniCircle.size(); i++) {
            miniCircle.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
            for (Integer index : gesturePwd) {
                if (i == index) {
                    miniCircle.get(i).setImageResource(R.drawable.gesture_pwd_round_selected);
                    break;
                }
            }
        }
    }

    // 清除手势提示的点亮图案
    private void clearTips() {
        for (int i = 0; i < miniCircle.size(); i++)
            miniCircle.get(i).setImageResource(R.drawable.gesture_pwd_round_normal);
    }

    @Override
    public void OnGestureFinish(int state, String gesturePwd, List<Integer> gesturePwdArray) {
        // State codes not listed here are ignored.
        switch (state) {
            case 1002:    // 第一次设置完成
                promptMsg.setText(R.string.input_gesture_again);
                // The first pattern is lit in the preview so the user can repeat it.
                refreshTipsImg(gesturePwdArray);
                break;

            case 1004:   // 校验通过
                // Any passed verification resets the stored failure count to zero.
                DataAccess.clearShapeErrorTimes();
                if (action == MODIFY) {
                    promptMsg.setText(R.string.input_new_gesture);
                    // In modify mode the view is switched to first-time setting status and reset,
                    // so the next two gestures define the new pattern through 1002, 1007 and 1008.
                    shapeLockerView.setValidationStatus(1001);
                    shapeLockerView.reset();
                } else
                    finish();
                break;

            case 1005:         // 校验错误
                validError();
                break;

            case 1006:   // 连接的点数不足
                // Too few points while verifying counts as a failed attempt; while setting, it
                // only shows a prompt.
                if (shapeLockerView.getValidationStatus() == 1003)
                    validError();
                else {
                    promptMsg.setText(R.string.point_at_least);
                    promptMsg.startAnimation(shakeAnimation);
                }
                break;

            case 1007:   // 两次输入不一致
                promptMsg.setText(R.string.inconsistent_twice);
                promptMsg.startAnimation(shakeAnimation);
                break;

            case 1008:       // 设置成功
                // The pattern string reported by the view is saved and gesture unlock is switched
                // on before the success broadcast.
                DataAccess.saveShapeKey(gesturePwd);
                DataAccess.setShapeUnlockStatus(true);
                // 提示设置成功
                utility.showToast(getString(R.string.set_gesture_success));
                sendBroadcast(ACTION_SHAPE_SET);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 错误校验
     */
    private void validError() {
        // times is the count after this failure. For example, if it was 2 before the call, times
        // becomes 3 and the prompt shows 5 - 3 = 2 attempts left. The fifth failure makes times 5
        // and takes the logout branch.
        int times = DataAccess.addShapeErrorTimes();
        // 五次输入错误，退出到登录界面
        if (times >= MAX_ERROR_TIMES) {
            // Login is started, then this page is finished. finish only schedules the close, so
            // the clean-up calls after it still run: they reset the count, blank the stored
            // pattern and turn gesture unlock off.
            Intent backToLogin = new Intent(ShapeLocker.this, Login.class);
            DataAccess.setLoginStatus(false);
            startActivity(backToLogin);
            finish();
            DataAccess.clearShapeErrorTimes();
            DataAccess.saveShapeKey("");
            DataAccess.setShapeUnlockStatus(false);
        } else {
            String msg = getString(R.string.gesture_error) + (MAX_ERROR_TIMES - times) + getString(R.string.times);
            promptMsg.setText(msg);
            promptMsg.startAnimation(shakeAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed closes this page first; the broadcast or app exit follows.
        super.onBackPressed();
        // Setting and modify modes tell the caller through ACTION_SHAPE_BACK; in unlock mode back
        // leaves the whole app, because no verification has passed.
        if (action != UNLOCK)
            sendBroadcast(ACTION_SHAPE_BACK);
        else
            utility.exitAPP();
    }

    /**
     * The parameter shadows the action field; it only names the broadcast and does not change the
     * mode.
     */
    private void sendBroadcast(String action) {
        Intent shapeBack = new Intent(action);
        sendBroadcast(shapeBack);
    }
}
