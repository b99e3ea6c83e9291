/*
 * Runs the SDK's init through a game activity while GameServer publishes version 2 against an
 * installed version 1, then checks what the upgrade dialog shows and does. Each test publishes a
 * version description with publish, starts the game, and waits through waitUntil until the
 * expected dialog shows. It then clicks buttons by resource id. setUp resets SdkInitFlow's static
 * init fields by reflection and turns the upgrade switch on, so init runs its check; tearDown
 * turns the switch off again. Downloads end in an install intent that waitForInstaller picks out,
 * and the delivered file is compared with NEW by MD5.
 */
package cn.m4399.operate.main.upgrade;

import static cn.m4399.operate.account.AccountTestKit.click;
import static cn.m4399.operate.account.AccountTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.PrivacyDialog;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInitFlow;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade check as init runs it (the remote config has the upgrade on), against the upgrade
 * server's stand-in: the game runs version 1, the server publishes version 2.
 */
@RunWith(ProcessPerTest.class)
public class UpgradeTest {
    /**
     * Path of the upgrade check request; tests count GameServer's received entries for it before
     * and after an action to tell whether a new check was made.
     */
    private static final String CHECK = "/openapiv2/check-upgrade.html";

    /**
     * The installed build and the new one: the new one shares most of its bytes with the old.
     */
    private static final byte[] OLD = build(1);
    /**
     * Both come from build, so they are the same on every run: 500 KiB of seed-7 random bytes,
     * with NEW differing only in a 20 KiB block at offset 100 KiB.
     */
    private static final byte[] NEW = build(2);

    @BeforeClass
    public static void startServer() {
        GameServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Resets SdkInitFlow's static init state and flag so each test's startGame runs init as a
        // first init, upgrade check included.
        Field state = SdkInitFlow.class.getDeclaredField("initState");
        state.setAccessible(true);
        state.setInt(null, 0);
        Field setup = SdkInitFlow.class.getDeclaredField("isInited");
        setup.setAccessible(true);
        setup.setBoolean(null, false);
        // Turns the upgrade switch on in the remote init config for this game key; tearDown posts
        // upgrade=0 so it is off once the test ends.
        post("http://api.sdk.example/init-switches", "key=local-game&upgrade=1");

        Application app = RuntimeEnvironment.getApplication();
        // The installed build is written to disk and made the app's sourceDir, so code reading the
        // installed APK finds OLD's bytes.
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), OLD);
        app.getApplicationInfo().sourceDir = installed.getPath();
        // Reports an active, connected Wi-Fi network, so the flow's network checks see a
        // connection.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        post("http://api.sdk.example/init-switches", "key=local-game&upgrade=0");
    }

    @Test
    public void noNewerVersionGoesOnWithInit() throws Exception {
        // The published version equals the installed one, so no upgrade dialog is expected and
        // init goes on to the privacy dialog; the count taken before start shows that exactly one
        // check was still made.
        publish("version_code=1&version_name=1.0");
        int checks = GameServer.received(CHECK).size();

        startGame();
        waitForDialog(PrivacyDialog.class);
        assertEquals(checks + 1, GameServer.received(CHECK).size());
    }

    @Test
    public void optionalUpgradeShowsVersionAndNotesAndLaterGoesOnWithInit() throws Exception {
        // The notes use CRLF breaks; the assertion below expects the dialog to show them with
        // plain LF.
        publish("version_code=2&version_name=2.0&applog=" + enc("Faster loading\r\nNew map"));
        startGame();

        Dialog dialog = waitForDialog(UpgradeDialog.class);
        assertEquals("发现新版本 2.0", text(dialog, "m4399_id_tv_dialog_title"));
        assertEquals("Faster loading\nNew map", text(dialog, "m4399_ope_upd_tv_message"));
        // The negative button must close the dialog and let init go on to the privacy dialog.
        click(dialog, "m4399_id_tv_negative");

        assertFalse(dialog.isShowing());
        waitForDialog(PrivacyDialog.class);
    }

    @Test
    public void upgradeDownloadsWithRisingPercentAndHandsCheckedApkToInstaller() throws Exception {
        publish("version_code=2&version_name=2.0&package=" + enc("com.aldevan.bwdjs"));
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);

        // The first positive click runs a check; when it ends, the button's label changes and the
        // state line shows the size, 0.5M for NEW's 512000 bytes (about 0.49 MiB, rounded).
        click(dialog, "m4399_id_tv_positive");
        waitUntil(() -> "立即下载".equals(text(dialog, "m4399_id_tv_positive")));
        assertTrue(text(dialog, "m4399_ope_upd_tv_state").contains("0.5M"));
        click(dialog, "m4399_id_tv_positive");

        ProgressBar bar = dialog.findViewById(ResourceHelper.getId("m4399_ope_upd_progress"));
        List<Integer> percents = new ArrayList<>();
        Intent install = waitForInstaller(bar, percents);
        // At least three samples with the first under 100 shows that the bar was seen during the
        // download, not only at its end.
        assertTrue("rising: " + percents, percents.size() >= 3 && percents.get(0) < 100);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue("rising: " + percents, percents.get(i) > percents.get(i - 1));
        }
        // The last sample must be 100: the bar reaches full before the installer is started.
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // The APK handed to the installer must match NEW byte for byte, and the dialog stays up
        // after the hand-off.
        assertEquals(md5(NEW), md5(installedFile(install, "com.aldevan.bwdjs.apk")));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void patchUpgradeMergesPatchIntoNewApkWhoseDigestIsChecked() throws Exception {
        // Publishing OLD as base gives the version a patch option; the state line then strikes out
        // the full size, as checked below.
        publish("version_code=2&version_name=2.0&package=" + enc("com.aldevan.bwdjs")
                + "&base=" + enc(Base64.getEncoder().encodeToString(OLD)));
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);

        click(dialog, "m4399_id_tv_positive");
        waitUntil(() -> "立即下载".equals(text(dialog, "m4399_id_tv_positive")));
        TextView state = dialog.findViewById(ResourceHelper.getId("m4399_ope_upd_tv_state"));
        Spanned sizes = (Spanned) state.getText();
        assertEquals("the full size is struck out", 1, sizes.getSpans(0, sizes.length(), StrikethroughSpan.class).length);
        click(dialog, "m4399_id_tv_positive");

        Intent install = waitForInstaller(null, null);
        File merged = installedFile(install, "com.aldevan.bwdjs.apk");
        assertEquals(md5(NEW), md5(merged));
        // The patch kept next to the merged APK must be under half of NEW's 512000 bytes, that is
        // under 256000; OLD and NEW differ in only 20480 bytes.
        assertTrue(new File(merged.getPath() + ".patch").length() < NEW.length / 2);
    }

    @Test
    public void forcedUpgradeCannotBeLeftAndBackTwiceEndsGame() throws Exception {
        // is_compel=1 makes the upgrade forced: the dialog has no negative button and cannot be
        // cancelled.
        publish("version_code=2&version_name=2.0&is_compel=1");
        ActivityController<UnityPlayerActivity> game = startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);

        assertNull(dialog.findViewById(ResourceHelper.getId("m4399_id_tv_negative")));
        assertFalse(shadowOf(dialog).isCancelable());
        // The first back press keeps the dialog and only shows a toast; the looper is idled so
        // that the toast is posted.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertEquals("本次为强制更新，再按一次返回键退出游戏", ShadowToast.getTextOfLatestToast());

        // The second back press closes the dialog and finishes the game activity.
        dialog.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void forcedUpgradeGetsItsButtonBackWhenRecheckFindsNoNewerVersion() throws Exception {
        publish("version_code=2&version_name=2.0&is_compel=1");
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);
        View positive = dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive"));
        View spinner = dialog.findViewById(ResourceHelper.getId("m4399_id_iv_cpb"));

        // Switching the server to version 1 while the forced dialog is open makes the recheck on
        // the positive click find nothing newer.
        publish("version_code=1&version_name=1.0");
        int checks = GameServer.received(CHECK).size();
        click(dialog, "m4399_id_tv_positive");
        // Done only once a new check has arrived, the positive button is visible again and the
        // spinner is hidden.
        waitUntil(() -> GameServer.received(CHECK).size() > checks
                && positive.getVisibility() == View.VISIBLE && spinner.getVisibility() != View.VISIBLE);
        assertEquals("立即升级", text(dialog, "m4399_id_tv_positive"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void corruptDownloadShowsItsErrorAndOffersRetry() throws Exception {
        // With damage=1 the download fails the file check; the button then turns into retry and a
        // toast names the failure.
        publish("version_code=2&version_name=2.0&package=" + enc("com.aldevan.bwdjs") + "&damage=1");
        startGame();
        Dialog dialog = waitForDialog(UpgradeDialog.class);
        click(dialog, "m4399_id_tv_positive");
        waitUntil(() -> "立即下载".equals(text(dialog, "m4399_id_tv_positive")));

        click(dialog, "m4399_id_tv_positive");
        waitUntil(() -> "重试".equals(text(dialog, "m4399_id_tv_positive"))
                && dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive")).getVisibility() == View.VISIBLE);
        assertEquals("文件校验失败，请重新下载", ShadowToast.getTextOfLatestToast());

        // Counting APK downloads before the retry click shows that the retry starts a new
        // download.
        int downloads = GameServer.received("/upgrade/files/2.apk").size();
        click(dialog, "m4399_id_tv_positive");
        waitUntil(() -> GameServer.received("/upgrade/files/2.apk").size() > downloads);
    }

    private static ActivityController<UnityPlayerActivity> startGame() {
        // setup runs create, start and resume, so init starts as on a launch.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /**
     * Runs the main looper until the installer is started, noting each new percent of the bar.
     */
    private static Intent waitForInstaller(ProgressBar bar, List<Integer> percents) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // A sample is taken only while the bar is visible and its progress differs from the
            // last one, so the list holds each distinct value once.
            if (bar != null && bar.getVisibility() == View.VISIBLE
                    && (percents.isEmpty() || percents.get(percents.size() - 1) != bar.getProgress())) {
                percents.add(bar.getProgress());
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity consumes each intent; those of other types are skipped, and
            // only one with the package-archive MIME type ends the wait.
            while (next != null && !"application/vnd.android.package-archive".equals(next.getType())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        // The install intent must view a content URI from the app's FileProvider with read
        // permission granted, so the installer can open a file it does not own.
        assertEquals(Intent.ACTION_VIEW, found[0].getAction());
        assertEquals("content", found[0].getData().getScheme());
        assertEquals("com.aldevan.bwdjs.operate.FileProvider", found[0].getData().getAuthority());
        assertTrue((found[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return found[0];
    }

    /**
     * The file the installer got: the content uri's last segment, in the upgrade's download dir.
     */
    private static File installedFile(Intent install, String name) {
        assertEquals(name, install.getData().getLastPathSegment());
        // Looks in operate.apk under the external files dir first, then under the cache dir, so
        // the test passes wherever the download was stored.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "operate.apk");
        File file = new File(dir, name);
        if (!file.exists()) {
            file = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "operate.apk"), name);
        }
        assertTrue(file.getPath(), file.exists());
        return file;
    }

    /**
     * Every build starts from the same seed-7 random bytes; a version above 1 overwrites 20480
     * bytes at offset 102400 with bytes seeded by its version, so version 2 differs from version 1
     * in 20480 of 512000 bytes.
     */
    private static byte[] build(int version) {
        byte[] bytes = new byte[500 * 1024];
        new Random(7).nextBytes(bytes);
        if (version > 1) {
            byte[] change = new byte[20 * 1024];
            new Random(version).nextBytes(change);
            System.arraycopy(change, 0, bytes, 100 * 1024, change.length);
        }
        return bytes;
    }

    private static void publish(String params) throws Exception {
        // Each publish carries NEW's bytes as the apk, Base64 and then URL-encoded, so tests
        // differ only in the version fields they pass.
        post("http://m.api.example/upgrade/publish",
                params + "&apk=" + enc(Base64.getEncoder().encodeToString(NEW)));
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Fails the test unless the server answers 200; the response body is not read.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String md5(byte[] bytes) throws Exception {
        // The digest is printed as unsigned hex padded to 32 digits, so a leading zero byte still
        // gives the full-length string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String md5(File file) throws Exception {
        return md5(Files.readAllBytes(file.toPath()));
    }

    private static Dialog waitForDialog(final Class<? extends Dialog> type) {
        // The latest dialog must be both of the type and showing; an older dialog still on screen
        // does not count.
        waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds: the
     * requests and downloads run on background threads.
     */
    private static void waitUntil(Callable<Boolean> condition) {
        // Deadline of 20 s; each pass sleeps 25 ms of real time and moves the main looper's clock
        // by the same 25 ms, so results from other threads and delayed posts are both delivered.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(25);
                ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
