package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.ui.ActionDialog;
import app.ui.MessageDialog;
import app.video.VideoRecord;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.video.record.sus.SuspensionController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen recording as the user center's page starts it, for a logged-in user: the menu, its
 * help, settings, the permission and capture consent, recording with its timer, low storage,
 * interruptions, instant replay, and quitting. The test plays Android's part: it answers the
 * permission request and the capture consent screen (whose grant carries a projection token, as
 * the system's does), runs the service's start and stop requests, and writes the encoder's file.
 */
@RunWith(ProcessPerTest.class)
public class ScreenRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UnityPlayerActivity game;
    private RecordService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        logInFromPrompt(game, "alice", "13800000001");
        // The coupon the login brings shows first (closing it fetches the next), under the
        // recording's dialogs.
        waitForDialogNamed("CouponDialogView");
        freeSpace(20000);
        targetSdk33Compatibility();
        // The device's H.264 encoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1920))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcHigh()})
                        .setColorFormats(new int[]{0x7f000789}).build()).build());
    }

    private static MediaCodecInfo.CodecProfileLevel avcHigh() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        return level;
    }

    /**
     * The device's compatibility switches for an app targeting 33: a capture without a projection
     * callback is refused only from target 34 on (MediaProjection's change 269849258).
     */
    private static void targetSdk33Compatibility() throws Exception {
        Class<?> delegate = Class.forName("android.compat.Compatibility$BehaviorChangeDelegate");
        Object answers = Proxy.newProxyInstance(delegate.getClassLoader(), new Class<?>[]{delegate},
                (p, m, args) -> m.getName().equals("isChangeEnabled") ? (Long) args[0] != 269849258L : null);
        ReflectionHelpers.callStaticMethod(Class.forName("android.compat.Compatibility"),
                "setBehaviorChangeDelegate", ReflectionHelpers.ClassParameter.from(delegate, answers));
    }

    /** Free blocks of 4 KB on the video store's volume. */
    private static void freeSpace(int blocks) {
        String dir = RecordManager.getInstance().recordStore.getVideoDir();
        ShadowStatFs.registerStats(dir, 100000, blocks, blocks);
    }

    /** The user center's page asks for the screen recording (its script's screenRecordAct). */
    private void screenRecordAct() {
        WebView page = openUserCenter().findViewById(ResourceHelper.getId("m4399_native_webview"));
        ((UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi")).screenRecordAct();
        waitUntil(() -> true);
    }

    private Dialog openMenu() {
        screenRecordAct();
        click(waitForDialog(RecordHelpDialog.class), "m4399_id_tv_positive");
        return waitForDialog(RecordUtils.RecordMenuDialog.class);
    }

    /**
     * Waits as the device's main thread runs: due tasks one by one while the clock moves 10 ms a
     * step (the timer's snap to the screen edge posts itself until its time is up, so a plain idle
     * never ends), and the recording service gets the app's start and stop requests (the first
     * start creates it; a stop, also its own, destroys it).
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int step = 0; step < 2000; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            for (int n = 0; n < 100 && !main.getNextScheduledTaskTime().isZero()
                    && main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++) {
                main.runOneTask();
            }
            // Called directly: a service controller idles the main thread after each call.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                service = service != null ? service : Robolectric.buildService(RecordService.class, next).create().get();
                service.onStartCommand(next, 0, ++startId);
            }
            if (service != null && (shadowOf(app).getNextStoppedService() != null || shadowOf(service).isStoppedBySelf())) {
                service.onDestroy();
                service = null;
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("condition not met in time");
    }

    /**
     * From the menu's entry with the capture allowed: the service starts (it was asked first),
     * then the game comes back to the front.
     */
    private void startFromMenu(String entry) throws Exception {
        consent(toConsent(openMenu(), entry), true);
        waitFor(() -> RecordManager.getInstance().state == 3);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
    }

    /**
     * A normal recording until its recorder runs (and the timer has settled at the screen edge);
     * the device's encoder writes the file the service gives it.
     */
    private String recording() throws Exception {
        startFromMenu("m4399_record_id_entrance_recording");
        waitFor(() -> RecordManager.getInstance().state == 4 && shadowOf(Looper.getMainLooper()).isIdle());
        String video = RecordManager.getInstance().recordStore.prepareVideoFile(false);
        Files.write(Paths.get(video), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        return video;
    }

    private static void tap(Dialog dialog, String id) {
        dialog.findViewById(ResourceHelper.getId(id)).performClick();
        waitUntil(() -> true);
    }

    /**
     * From the menu's entry through the first-time explanation and the audio request (granted) to
     * the capture consent screen; answers the page that asks for the capture.
     */
    private OperateActivity toConsent(Dialog menu, String entry) {
        OperateActivity page = toAudioRequest(menu, entry);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        return page;
    }

    /** From the menu's entry through the first-time explanation to the page asking for audio. */
    private OperateActivity toAudioRequest(Dialog menu, String entry) {
        tap(menu, entry);
        click(waitForDialog(ActionDialog.class), "m4399_id_tv_positive");
        OperateActivity page = openedPage(game);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // The request opened the system's permission screen, which the test answers for; taken, so a
        // later wait for a page sees the next one.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());
        return page;
    }

    /** The system's consent screen answers; a grant carries the projection token. */
    private void consent(OperateActivity page, boolean allow) throws Exception {
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        // The consent screen is the latest page opened; taken, so a later wait for a page sees the next one.
        assertEquals(request, shadowOf(page).getNextStartedActivity());
        Intent grant = new Intent();
        grant.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionToken());
        shadowOf(page).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant);
        waitUntil(() -> true);
    }

    private static IBinder projectionToken() throws Exception {
        final Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        final Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, args) -> m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null);
        return new Binder() {
            @Override
            public android.os.IInterface queryLocalInterface(String descriptor) {
                return (android.os.IInterface) projection;
            }
        };
    }

    @Test
    public void menuOpensAfterHelpTheFirstTime() {
        Dialog menu = openMenu();
        assertEquals(1, RecordManager.getInstance().state);
        assertTrue(text(menu, "m4399_id_record_menu_entrance_tv_title").contains("30s"));
    }

    @Test
    public void settingsAreKeptAndShownNextTime() {
        Dialog menu = openMenu();
        tap(menu, "m4399_ope_id_record_menu_set");
        Dialog settings = waitForDialogNamed("RecordSettingsDialog");
        GridView durations = settings.findViewById(ResourceHelper.getId("m4399_record_setting_durations"));
        // The saved duration (30 s at first) is marked.
        waitUntil(() -> durations.getChildAt(0).isActivated());
        durations.performItemClick(null, 2, 2);
        // The chosen duration is the one marked.
        waitUntil(() -> durations.getChildAt(2).isActivated() && !durations.getChildAt(0).isActivated());
        tap(settings, "m4399_record_id_micro_switch");
        tap(settings, "m4399_id_record_setting_quit");
        assertFalse(settings.isShowing());

        // The menu, back in focus, shows the new duration.
        menu.onWindowFocusChanged(true);
        assertTrue(text(menu, "m4399_id_record_menu_entrance_tv_title").contains("120s"));
        assertFalse(RecordSettings.isVoiceOn());
    }

    @Test
    public void tooLittleStorageShowsTheStorageDialogInsteadOfTheMenu() {
        // 12000 blocks of 4 KB: just under the 50 MB the check asks for.
        freeSpace(12000);
        screenRecordAct();
        waitForDialogNamed("StorageDialog");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof RecordHelpDialog || shown instanceof RecordUtils.RecordMenuDialog);
        }
    }

    @Test
    public void refusingAudioForGoodShowsTheSettingsRow() {
        OperateActivity page = toAudioRequest(openMenu(), "m4399_record_id_entrance_recording");
        // "Never ask again": denied, and no rationale to show any more (the activity asks the package manager).
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog guide = waitForDialog(ActionDialog.class);
        View row = guide.findViewById(ResourceHelper.getId("m4399_record_id_micro_switch"));
        assertEquals(View.VISIBLE, row.getVisibility());
        ((View) row.getParent()).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void refusingCaptureReturnsToTheMenu() throws Exception {
        OperateActivity page = toConsent(openMenu(), "m4399_record_id_entrance_recording");
        consent(page, false);
        assertTrue(page.isFinishing());
        shown(RecordUtils.RecordMenuDialog.class);
        assertEquals(1, RecordManager.getInstance().state);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void quitAsksFirstThenStopsEverything() {
        Dialog menu = openMenu();
        tap(menu, "m4399_id_record_menu_quit");
        Dialog ask = waitForDialog(MessageDialog.class);
        assertTrue(ask.isShowing() && menu.isShowing());
        assertEquals("取消", text(ask, "m4399_id_tv_positive"));
        assertEquals("退出", text(ask, "m4399_id_tv_negative"));
        click(ask, "m4399_id_tv_negative");
        assertEquals(6, RecordManager.getInstance().state);
        assertFalse(menu.isShowing());
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    @Test
    public void normalRecordingCountsThenSavesOnStopAndOffersEdit() throws Exception {
        String video = recording();
        View timer = ReflectionHelpers.getField(SuspensionController.getInstance(), "suspensionView");
        waitFor(() -> "00:01".equals(timeText(timer)));

        // The stop button, in the timer's right half.
        int x = timer.getWidth() - 5;
        timer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        timer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        Dialog saved = waitForDialogNamed("MessageDialog");
        assertEquals("去剪辑", text(saved, "m4399_id_tv_positive"));
        waitFor(() -> service == null && RecordManager.getInstance().recordStore.getRecord(video) != null);
        VideoRecord row = RecordManager.getInstance().recordStore.getRecord(video);
        assertEquals(2000, row.getDuration());
        assertTrue(new File(row.getThumbnailPath()).length() > 0);
    }

    @Test
    public void fifteenMinuteCapStopsAndSaves() throws Exception {
        String video = recording();
        // The timer's count reaches 15 minutes.
        ReflectionHelpers.setField(ReflectionHelpers.getField(SuspensionController.getInstance(), "suspensionView"), "seconds", 900);
        waitFor(() -> service == null && RecordManager.getInstance().recordStore.getRecord(video) != null);
        assertEquals("录屏被中断，视频已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lowStorageStopsAndSavesThenTellsTheSavedSize() throws Exception {
        String video = recording();
        freeSpace(1000);
        // The service's storage check comes due (from the fifth minute on).
        service.executor.getQueue().peek().run();
        waitFor(() -> service == null);
        waitUntil(() -> RecordManager.getInstance().recordStore.getRecord(video) != null);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("m4399_record_id_check_content")) != null);
        String size = RecordManager.getInstance().recordStore.formatSize(4096);
        assertTrue(text(ShadowDialog.getLatestDialog(), "m4399_record_id_check_content").endsWith(size));
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    @Test
    public void leavingTheGameInterruptsAndSaves() throws Exception {
        String video = recording();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        waitFor(() -> service == null && RecordManager.getInstance().recordStore.getRecord(video) != null);
        assertEquals("录屏被中断，视频已保存", ShadowToast.getTextOfLatestToast());
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    @Test
    public void switchingAccountInterruptsAndSaves() throws Exception {
        String video = recording();
        AccountFlow.quickLogin(game, 22, new Callback<UserModel>() {
        });
        click(waitForDialogNamed("AgreementDialog"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "erin", "secret", "13800000003");
        waitFor(() -> service == null && RecordManager.getInstance().recordStore.getRecord(video) != null);
        assertEquals("录屏被中断，视频已保存", ShadowToast.getTextOfLatestToast());
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    @Test
    public void instantReplayWithoutTheClipLibraryReturnsToTheMenu() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        startFromMenu("m4399_record_id_entrance_edit");
        String video = RecordManager.getInstance().recordStore.prepareVideoFile(false);
        // The server's library answer is unsigned, so the check refuses it.
        click(waitForDialog(MessageDialog.class), "m4399_id_tv_negative");
        shown(RecordUtils.RecordMenuDialog.class);
        assertEquals("剪辑组件加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(2, RecordManager.getInstance().state);
        assertFalse(new File(video).exists());
    }

    /** The latest dialog once it is one of the type and showing. */
    private static Dialog shown(Class<? extends Dialog> type) {
        waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String timeText(View timer) {
        Object resources = ReflectionHelpers.getField(ReflectionHelpers.getField(timer, "state"), "resources");
        return ReflectionHelpers.getField(resources, "timeText");
    }
}
