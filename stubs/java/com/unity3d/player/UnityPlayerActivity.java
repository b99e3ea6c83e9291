package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.StartupChecks;
import cn.m4399.operate.UserInfo;

/**
 * Stand-in for the Unity engine's player activity: a plain activity standing for the game, which
 * the launcher (MainActivity) opens after the privacy consent and the storage permission. Like the
 * game, it starts the SDK on create with its game key (the manifest's application meta-data
 * "m4399_game_key"), shows the results the SDK reports, and offers a button that calls the
 * SDK's account-center entry, which logs the user out.
 */
public class UnityPlayerActivity extends Activity {
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("game");
        Button account = new Button(this);
        account.setText("退出登录");
        account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartupChecks.openAccountCenter();
            }
        });
        layout.addView(status);
        layout.addView(account);
        setContentView(layout);

        OperateConfig config = new OperateConfig.OperateConfigBuilder(this)
                .setGameKey(gameKey())
                .build();
        StartupChecks.startInit(this, config, new OperateCore.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, UserInfo user) {
                show("init: " + (isLogin ? "logged in as " + user.getUsername() : "not logged in"));
            }

            @Override
            public void onLoginFinished(boolean isSwitch, UserInfo user) {
                show((isSwitch ? "switched to " : "logged in as ") + user.getUsername());
            }

            @Override
            public void onUserAccountLogout(boolean isSwitch) {
                show(isSwitch ? "logout: switching account" : "logout");
            }
        });
    }

    private String gameKey() {
        try {
            ApplicationInfo info = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString("m4399_game_key", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void show(String line) {
        status.append("\n" + line);
    }
}
