package com.sollator.zqxy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The devices module's layouts inflate, and the resources its classes cast or load are what they expect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicesLayoutsTest {

    private static final int[] LAYOUTS = {
            R.layout.activity_admin_deviceregister, R.layout.activity_admin_setting_number,
            R.layout.activity_admin_setting_number_item, R.layout.activity_air_using,
            R.layout.activity_bath_chose, R.layout.activity_bath_order_info,
            R.layout.activity_bluetooth_device_register, R.layout.activity_card_bind_loading,
            R.layout.activity_card_bind_pass, R.layout.activity_code_modify, R.layout.activity_code_setting,
            R.layout.activity_code_setting_sucess, R.layout.activity_deposit_recording,
            R.layout.activity_drink_chose, R.layout.activity_dryer, R.layout.activity_ele_consume,
            R.layout.activity_electricity, R.layout.activity_electricity_model, R.layout.activity_my_bill_info,
            R.layout.activity_other, R.layout.fragment_one, R.layout.fragment_register, R.layout.item_pay_chose,
            R.layout.item_washing_model, R.layout.main_tab_layout, R.layout.pop_bath_order_style,
            R.layout.pop_select_project_style, R.layout.recharge_account_layout, R.layout.scan_water_device_item,
            R.layout.spiner_item, R.layout.tab_item_view,
    };

    // Waiting on a view class that is not written yet (com.sollator.zqxy.widget MyGridView, TimeView,
    // DrawableTextView; com.sollator.jxing.ScannerView; the SmartRefreshLayout stand-in). The
    // integrator moves these into LAYOUTS once those classes compile.
    @SuppressWarnings("unused")
    private static final int[] WAITING = {
            R.layout.activity_bath_order, R.layout.activity_mywallet, R.layout.activity_ele_using,
            R.layout.activity_card_bind_sucess, R.layout.activity_capture, R.layout.fragment_bill,
    };

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyLayoutInflatesWithTheTitleBarBaseActivityReads() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : LAYOUTS) {
            View root = inflater.inflate(layout, null);
            if (root.findViewById(R.id.menu_title) != null) {
                assertTrue(root.findViewById(R.id.top_btn_back) instanceof LinearLayout);
                assertTrue(root.findViewById(R.id.menu_title) instanceof TextView);
                assertTrue(root.findViewById(R.id.logout_btn) instanceof TextView);
            }
        }
    }

    @Test
    public void resourcesTheClassesCastOrLoad() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // CardBindLoadingActivity casts the picture to an AnimationDrawable; so do EleUsing and AirUsing.
        View loading = inflater.inflate(R.layout.activity_card_bind_loading, null);
        assertTrue(((ImageView) loading.findViewById(R.id.card_binding_loading_iv)).getDrawable()
                instanceof AnimationDrawable);
        for (int anim : new int[] {R.drawable.animation_ele, R.drawable.animation_air,
                R.drawable.animation_brathe, R.drawable.animation_water}) {
            assertTrue(context.getDrawable(anim) instanceof AnimationDrawable);
        }
        // CodeSettingActivity and CodeModifyActivity toast a field's hint when its code is too short.
        View setting = inflater.inflate(R.layout.activity_code_setting, null);
        assertNotNull(((EditText) setting.findViewById(R.id.code_setting_code_et)).getHint());
        assertNotNull(((EditText) setting.findViewById(R.id.code_setting_code_again_et)).getHint());
        View modify = inflater.inflate(R.layout.activity_code_modify, null);
        for (int id : new int[] {R.id.code_modify_old_et, R.id.code_modify_new_et, R.id.code_modify_new_again_et}) {
            assertNotNull(((EditText) modify.findViewById(id)).getHint());
        }
        // BathOrderInfoActivity's code font.
        assertNotNull(Typeface.createFromAsset(context.getAssets(), "fonnts/quzhixiaoyuan.ttf"));
    }
}
