package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.m4399.operate.component.OperateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login through the game box, another app reached by the OAUTH intent (request code 520).
 */
@RunWith(ProcessPerTest.class)
public class GameBoxLoginTest {

    @Test
    public void installedGameBoxAnswerLogsTheUserIn() throws Exception {
        newProcess("game_box=1");
        installGameBox();
        // The game box's own login, whose refresh token it hands back.
        String callback = post("https://m.4399api.com/openapi/login.html", "username=frank&password=secret&phone=13800000004");
        JSONObject user;
        try (InputStream in = new URL(callback).openStream()) {
            user = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
        }
        UnityPlayerActivity game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");

        OperateActivity relay = openedPage(game);
        ShadowActivity.IntentForResult oauth = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.intent.getAction());
        Intent answer = new Intent().putExtra("udid", "box-udid").putExtra("uid", user.getString("uid"))
                .putExtra("refresh_token", user.getString("refresh_token")).putExtra("account_type", "4399");
        shadowOf(relay).receiveResult(oauth.intent, Activity.RESULT_OK, answer);

        waitUntil(() -> status(game).contains("logged in as frank"));
    }

    @Test
    public void forcedGameBoxNotInstalledShowsItsDownload() throws Exception {
        newProcess("game_box=1", "game_box_forced=1");
        UnityPlayerActivity game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");

        // The download dialog is package-private: known by its name.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("DownloadBoxDialog"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void installGameBox() throws Exception {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        ComponentName oauth = new ComponentName(box.packageName, box.packageName + ".OauthActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(oauth);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(oauth, new IntentFilter("com.m4399.gamecenter.action.OAUTH"));
    }
}
