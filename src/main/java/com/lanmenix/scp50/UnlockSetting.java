/*
 * Lets the user turn fingerprint unlock and gesture (shape) unlock on or off and open the gesture
 * editor. Switch states are read from DataAccess at start-up and written back on click. The
 * fingerprint switch also depends on what the device reports. A broadcast receiver, registered in
 * onCreate and removed in onDestroy, unchecks the gesture switch when the user returns from the
 * editor without a saved key. Unchecking it in turn hides the gesture setting button through
 * onCheckedChanged.
 */
package com.lanmenix.scp50;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanmenix.biometric.BiometricOperator;
import com.lanmenix.dao.DataAccess;
import com.lanmenix.util.Utility;

public class UnlockSetting extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Utility utility;
    private CheckBox shapeSwitch;
    private TextView shapeSettingBtn;
    /**
     * Non-static inner receiver, so it can reach shapeSwitch; it must live no longer than this
     * activity.
     */
    private ShapeBackReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock_setting);
        utility = new Utility(this);

        setTitleParams(getString(R.string.unlock_setting));

        shapeSettingBtn = (TextView) findViewById(R.id.unlock_setting_shape_setting);
        CheckBox fingerSwitch = (CheckBox) findViewById(R.id.unlock_setting_finger_switch);
        fingerSwitch.setOnClickListener(this);
        // On devices without fingerprint support the switch is removed from the layout entirely,
        // not just disabled.
        if (utility.fingerPrintStatus() == BiometricOperator.NONSUPPORT_FP) {
            fingerSwitch.setVisibility(View.GONE);
        }
        // 需要同时判断库中设置和设备是否支持
        fingerSwitch.setChecked(DataAccess.isUseFingerPrintUnlock() && utility.fingerPrintStatus() == BiometricOperator.NORMAL);

        shapeSwitch = (CheckBox) findViewById(R.id.unlock_setting_shape_switch);
        shapeSwitch.setOnCheckedChangeListener(this);
        // The listener is attached before setChecked, so a stored true value already updates the
        // setting button's visibility through onCheckedChanged.
        shapeSwitch.setChecked(DataAccess.isUseShapeUnlock());

        // Needed when the stored value is false: setChecked does not fire the listener if the
        // state does not change, so the button would otherwise keep its layout default.
        setShapeSettingVisibility(shapeSwitch.isChecked());

        receiver = new ShapeBackReceiver();
        IntentFilter filter=new IntentFilter("actionShapeBack");
        // Only senders holding "com.lanmenix.scp5x.permission" can deliver "actionShapeBack" to this
        // receiver. This registration pairs with the unregister in onDestroy.
        registerReceiver(receiver, filter, "com.lanmenix.scp5x.permission", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unlock_setting_finger_switch:
                CheckBox fingerSwitch = (CheckBox) v;
                // NOT_HAVE_FP means supported hardware but no enrolled fingerprint; the switch is
                // reverted and nothing is stored.
                if (utility.fingerPrintStatus() == BiometricOperator.NOT_HAVE_FP) {
                    utility.showToast(getString(R.string.no_fingerprint));
                    fingerSwitch.setChecked(false);
                } else {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked
                    // gives the new state to persist.
                    DataAccess.setFingerPrintUnlockStatus(fingerSwitch.isChecked());
                }
                break;
            case R.id.unlock_setting_shape_switch:
                CheckBox shapeSwitch = (CheckBox) v;
                String key = DataAccess.getShapeKey();
                // Turning gesture unlock on with no stored key (null or empty) opens the editor
                // with isModify 2 and stores no status yet; the receiver reverts the switch if no
                // key results.
                if(shapeSwitch.isChecked() && (key == null || key.equals(""))) {
                    Intent intent = new Intent(this, ShapeLocker.class);
                    intent.putExtra("isModify", 2);
                    startActivity(intent);
                } else {
                    // Turning it off, or on when a key already exists, just persists the new
                    // state.
                    DataAccess.setShapeUnlockStatus(shapeSwitch.isChecked());
                }
                break;
            case R.id.unlock_setting_shape_setting:
                Intent intent = new Intent(this, ShapeLocker.class);
                // The setting button opens the same editor with isModify 1.
                intent.putExtra("isModify", 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This also fires on programmatic changes, including the receiver's setChecked(false), so
        // the button tracks the switch in every case.
        setShapeSettingVisibility(isChecked);
    }

    /**
     * 设置手势设置按钮显示状态
     *
     * @param status 是否显示 true：显示 false：不显示
     */
    private void setShapeSettingVisibility(boolean status) {
        shapeSettingBtn.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    class ShapeBackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored rather than compared.
            if (action == null) {
                return;
            }

            if(action.equals("actionShapeBack")) {
                String key = DataAccess.getShapeKey();
                // Only an empty or missing key reverts the switch; if the editor saved a key, the
                // checked state is left as the user set it.
                if(key == null || key.equals("")) {
                    shapeSwitch.setChecked(false);
                }
            }

        }
    }
}
