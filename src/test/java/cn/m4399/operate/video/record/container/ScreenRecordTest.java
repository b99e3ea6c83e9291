package cn.m4399.operate.video.record.container;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.os.IBinder;
import android.widget.GridView;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Proxy;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.sus.SuspensionController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen recording as the user center's page starts it, for a logged-in user: the menu, its
 * help, settings, the permission and capture consent, recording, and quitting. The test plays
 * Android's part: it answers the permission request and the capture consent screen (whose grant
 * carries a projection token, as the system's does).
 */
@RunWith(ProcessPerTest.class)
public class ScreenRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "alice", "secret", "13800000001");
        waitUntil(() -> status(game).contains("logged in as alice"));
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

    /** What the page's JS screenRecordAct runs on the UI thread. */
    private void screenRecordAct() {
        VideoRecordHelper.resumeIfRecording(game);
        waitUntil(() -> true);
    }

    private Dialog openMenu() {
        screenRecordAct();
        click(waitForDialog(RecordHelpDialog.class), "m4399_id_tv_positive");
        return waitForDialog(RecordUtils.RecordMenuDialog.class);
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
        tap(menu, entry);
        waitUntil(() -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), "m4399_id_tv_positive");
        OperateActivity page = openedPage(game);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        return page;
    }

    /** The system's consent screen answers; a grant carries the projection token. */
    private void consent(OperateActivity page, boolean allow) throws Exception {
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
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
        Dialog settings = ShadowDialog.getLatestDialog();
        GridView durations = settings.findViewById(ResourceHelper.getId("m4399_record_setting_durations"));
        durations.performItemClick(null, 2, 2);
        tap(settings, "m4399_record_id_micro_switch");
        tap(settings, "m4399_id_record_setting_quit");
        assertFalse(settings.isShowing());

        // The menu, back in focus, shows the new duration.
        menu.onWindowFocusChanged(true);
        assertTrue(text(menu, "m4399_id_record_menu_entrance_tv_title").contains("120s"));
        assertFalse(RecordSettings.isVoiceOn());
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
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && menu.isShowing());
        click(ask, "m4399_id_tv_negative");
        assertEquals(6, RecordManager.getInstance().state);
        assertFalse(menu.isShowing());
        assertFalse(SuspensionController.getInstance().isShowing());
    }

    /** The latest dialog once it is one of the type and showing. */
    private static Dialog shown(Class<? extends Dialog> type) {
        waitUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Resumes an activity as Android does when it comes back to the front. */
    static final class InstrumentationHolder {
        static void resume(Activity activity) {
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        }
    }
}
