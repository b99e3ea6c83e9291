/*
 * Covers two uses of the game box app. When the box is forced and absent, login offers its
 * download; the test plays the system download service, and the next login hands the saved package
 * to the installer. When a box-only upgrade is published and the box is installed, accepting the
 * update opens the box's game detail page for this game. The helper reads each queued download
 * through the download manager's query cursor, writes its file, sets its status and broadcasts
 * completion so the app's receiver runs.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.provider.DeviceManager;

/**
 * The game box's own package: its download from the box's dialog to the installer, and the box,
 * once installed, opened with the intent for what the SDK asks of it.
 */
@RunWith(ProcessPerTest.class)
public class GameBoxDownloadTest {

    @Test
    public void boxDownloadFromTheLoginRunsThroughToTheInstaller() throws Exception {
        // game_box_forced=1 with no box installed is what makes login show the download dialog
        // instead of the login page.
        newProcess("game_box=1", "game_box_forced=1");
        startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        Dialog box = waitForDialogNamed("DownloadBoxDialog");
        assertEquals("游戏盒", text(box, "m4399_id_tv_dialog_title"));
        assertEquals("使用游戏盒登录", text(box, "m4399_ope_box_download_dialog_content"));
        click(box, "m4399_id_tv_positive");

        // Downloads finish only when the helper does the system's work: it fetches each file and
        // reports completion.
        finishDownloadsAsTheSystem();
        // The user asks to log in again (logins closer than 2 s apart are dropped): the
        // downloaded box goes to the installer.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        Application app = RuntimeEnvironment.getApplication();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer intent carries the package MIME type and points at gamebox.apk, the file
        // the helper wrote.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("gamebox.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void installedBoxOpensTheGameDetailFromTheBoxOnlyUpgrade() throws Exception {
        newProcess("upgrade=1");
        // The upgrade stub publishes version 2 as deliverable only by the box; its apk field is 64
        // bytes, Base64 encoded and then URL encoded so the form body stays parseable.
        post("http://m.api.example/upgrade/publish", "version_code=2&version_name=2.0&game_box_only=1&apk="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(new byte[64]), "UTF-8"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.m4399.gamecenter";
        ComponentName detail = new ComponentName(info.packageName, info.packageName + ".GameDetailActivity");
        // The box package is installed and its detail activity registered under the GAME_DETAILS
        // filter, so the intent the SDK builds resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(detail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                detail, new IntentFilter("com.m4399.gamecenter.action.GAME_DETAILS"));
        // The game is built and set up directly, so the update dialog that init shows is the first
        // dialog awaited.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        click(waitForDialogNamed("UpdateDialog"), "m4399_id_tv_positive");
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.GAME_DETAILS", open.getAction());
        // The game_id extra must equal the device config's game id, compared as a string.
        assertEquals(String.valueOf(DeviceManager.getInstance().getConfig().gameInfo.gameId),
                open.getStringExtra("game_id"));
        assertTrue(open.getStringExtra("intent_external_trace").contains("游戏更新"));
    }

    /**
     * Android's download service, which the JVM lacks: fetches each queued request to its
     * destination, marks it done and tells the app.
     */
    private static void finishDownloadsAsTheSystem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Waits until at least one request is queued, since the enqueue happens in the SDK's own
        // flow after the dialog click.
        waitUntil(() -> shadow.getRequestCount() > 0);
        // An unfiltered query lists every request; each row's COLUMN_ID looks up the shadow
        // request that holds its URI and destination.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(
                        shadow.getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
                File file = new File(request.getDestination().getPath());
                // The URI is fetched through the JVM's URL stack and written whole to the
                // destination path, replacing any file already there.
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.write(file.toPath(), in.readAllBytes());
                }
                // A request is marked successful only after its bytes are written, so anything
                // that reads the status finds a complete file.
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        }
        // A single completion broadcast covers every request; idling the main looper delivers it
        // before the helper returns.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
    }
}
