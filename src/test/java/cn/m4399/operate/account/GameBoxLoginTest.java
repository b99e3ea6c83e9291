/*
 * Checks login when the box app is enabled. If the box is installed, its login activity answers
 * the SDK's OAuth request and the game ends up logged in. If the box is forced but absent, the
 * download dialog shows instead. For the installed case the test registers a package with one
 * activity filtered for the OAuth and switch-user actions, resolves the SDK's intent, runs the
 * resolved activity and feeds its result back to the relay page.
 */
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
import android.content.pm.ResolveInfo;

import com.m4399.gamecenter.OauthActivity;
import com.unity3d.player.UnityPlayerActivity;

import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login through the game box, another app (its stand-in) reached by the OAUTH intent (request code 520).
 */
@RunWith(ProcessPerTest.class)
public class GameBoxLoginTest {

    @Test
    public void installedGameBoxAnswerLogsTheUserIn() throws Exception {
        newProcess("game_box=1");
        installGameBox();
        // The box's login activity is primed with an account before the SDK asks for one.
        OauthActivity.signIn("frank", "secret", "13800000004");
        UnityPlayerActivity game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");

        // The SDK's own intent, resolved to the game box and answered by it.
        OperateActivity relay = openedPage(game);
        // The relay page starts the OAuth intent for a result, and the test takes that intent from
        // the shadow.
        ShadowActivity.IntentForResult oauth = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.OAUTH", oauth.intent.getAction());
        // Resolving through the package manager lets the filter registered in installGameBox
        // decide which class answers.
        ResolveInfo box = relay.getPackageManager().resolveActivity(oauth.intent, 0);
        // The resolved class is loaded by name and set up with a copy of the intent, so it sees
        // the extras the SDK sent.
        Activity answer = Robolectric.buildActivity(Class.forName(box.activityInfo.name).asSubclass(Activity.class),
                new Intent(oauth.intent)).setup().get();
        // The answer's result code and data go back to the relay, as they would once the box
        // finishes.
        shadowOf(relay).receiveResult(oauth.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());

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

    /**
     * The game box installed, its login screen (the stand-in) taking the SDK's two actions.
     */
    private static void installGameBox() throws Exception {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.0.0";
        ComponentName oauth = new ComponentName(box.packageName, OauthActivity.class.getName());
        IntentFilter actions = new IntentFilter("com.m4399.gamecenter.action.OAUTH");
        actions.addAction("com.m4399.gamecenter.action.SWITCH_USER");
        // The default category lets the filter match implicit intents sent with startActivity.
        actions.addCategory(Intent.CATEGORY_DEFAULT);
        // Installing the package makes the box present; the activity and its filter make its two
        // actions resolvable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(oauth);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(oauth, actions);
    }
}
