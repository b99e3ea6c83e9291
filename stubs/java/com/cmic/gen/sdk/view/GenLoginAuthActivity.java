package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.CmLoginHelper;
import cn.m4399.operate.LoadingListener;
import cn.m4399.operate.LoginUiConfig;

/**
 * Stand-in for the China Mobile one-key login SDK's auth page (a sign-in service, not served): the
 * theme's layout with the masked number; its login button shows the theme's loading hook while
 * it asks for the token, then logs in; back answers 200020.
 */
public class GenLoginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CmLoginHelper helper = CmLoginHelper.getInstance(this);
        LoginUiConfig theme = helper.getAuthThemeConfig();
        if (theme != null && theme.getAuthLayout() != 0) {
            setContentView(theme.getAuthLayout());
        }
        TextView number = findViewById(getResources().getIdentifier("ct_account_insensitive_phone", "id", getPackageName()));
        if (number != null) {
            number.setText(getIntent().getStringExtra("number"));
        }
        View login = findViewById(getResources().getIdentifier("ct_account_login_btn", "id", getPackageName()));
        if (login != null) {
            login.setOnClickListener(v -> {
                // The loading hook shows while the token is asked for and hides with its answer.
                LoadingListener loading = theme == null ? null : theme.getLoadingListener();
                if (loading != null) {
                    loading.onShow(this, new JSONObject());
                    loading.onHide(this, new JSONObject());
                }
                helper.deliver(103000, "success");
            });
        }
        helper.onPageShown(this);
    }

    @Override
    public void onBackPressed() {
        CmLoginHelper.getInstance(this).deliver(200020, "user cancelled");
        finish();
    }
}
