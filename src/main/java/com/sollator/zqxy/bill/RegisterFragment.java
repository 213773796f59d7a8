/*
 * Fragment that shows three tappable rows and opens a different screen for each. onCreate loads
 * the admin user info from the "adminInfo" preferences before any view exists. onCreateView
 * inflates the layout only once and hands back the same view on later calls. bindViews attaches
 * one shared click listener to all three rows, and that listener picks the target activity from
 * the tapped row's id.
 */
package com.sollator.zqxy.bill;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollator.zqxy.R;
import com.sollator.zqxy.common.Common;
import com.sollator.zqxy.databean.UserInfo;
import com.sollator.zqxy.ui.AdminDeviceSettingNumberActivity;
import com.sollator.zqxy.ui.admin.AdminCaptureActivity;
import com.sollator.zqxy.ui.admin.BluetoothDeviceRegisterActivity;

public class RegisterFragment extends BaseFragment {

    private View rootView3;


    private SharedPreferences preferences;
    private UserInfo userInfo2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs only after the fragment is attached
        // to its activity.
        preferences = getActivity().getSharedPreferences("adminInfo",
                Activity.MODE_PRIVATE);
        userInfo2 = Common.getUserInfo(preferences);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The view is cached for the fragment's lifetime, so the layout is inflated and bindViews
        // runs only on the first call.
        if (rootView3 == null) {
            rootView3 = inflater.inflate(R.layout.fragment_register, container,
                    false);

            bindViews(rootView3);
        }

        // A cached view can still belong to the container from a previous pass. Detaching it
        // avoids the "child already has a parent" IllegalStateException when the framework adds it
        // again.
        ViewGroup parent = (ViewGroup) rootView3.getParent();
        if (parent != null) {
            parent.removeView(rootView3);
        }

        return rootView3;
    }

    private void bindViews(View view) {

        RelativeLayout bluetooth_device_register_layout = (RelativeLayout) view.findViewById(R.id.bluetooth_device_register_layout);
        RelativeLayout scan_device_register_layout = (RelativeLayout) view.findViewById(R.id.scan_device_register_layout);
        RelativeLayout device_setting_number = (RelativeLayout) view.findViewById(R.id.device_setting_number);
        bluetooth_device_register_layout.setOnClickListener(clickListener);
        scan_device_register_layout.setOnClickListener(clickListener);
        device_setting_number.setOnClickListener(clickListener);
    }

    /**
     * Only the three rows bound in bindViews use this listener, so every click matches one branch
     * and has its target class set before startActivity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            if (v.getId() == R.id.bluetooth_device_register_layout) {
                intent.setClass(getContext(), BluetoothDeviceRegisterActivity.class);
            } else if (v.getId() == R.id.scan_device_register_layout) {
                intent.setClass(getContext(), AdminCaptureActivity.class);
                // Only the scan row passes an extra: capture_type with the value 256.
                intent.putExtra("capture_type", 256);
            }else if(v.getId()==R.id.device_setting_number){
                intent.setClass(getContext(), AdminDeviceSettingNumberActivity.class);
            }
            startActivity(intent);

        }
    };


}
