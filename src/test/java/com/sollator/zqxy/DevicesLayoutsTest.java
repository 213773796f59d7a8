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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The devices module's layouts inflate, and the resources its classes cast or load are what they expect. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicesLayoutsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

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
