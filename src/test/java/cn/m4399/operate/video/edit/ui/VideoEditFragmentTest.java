package cn.m4399.operate.video.edit.ui;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.MessageDialog;
import app.video.VideoShareDialog;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.VideoCutter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.record.container.RecordManager;
import gameserver.GameServer;

/**
 * The video editor: opened from a recording's "edit", it waits on the ffmpeg library check, which
 * the server's unsigned answer fails.
 */
@RunWith(ProcessPerTest.class)
public class VideoEditFragmentTest {
    private UnityPlayerActivity game;
    private File video;
    private String output;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        video = new File(game.getExternalFilesDir(null), "1000.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 0,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // The device's retriever and player read a 20 s video.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    @Test
    public void editOpensEditorWhichClosesWhenTheLibraryIsRefused() {
        VideoCutter.cut(game, video.getPath(), video.getParent() + "/2000.mp4");
        OperateActivity page = openedPage(game);
        VideoEditFragment editor = (VideoEditFragment) page.getSupportFragmentManager().getFragments().get(0);
        assertEquals(video.getPath(), editor.getArguments().getString("input"));

        Dialog retry = retryDialogOtherThan(null);
        assertEquals("剪辑组件加载失败", text(retry, "m4399_id_tv_dialog_title"));
        assertEquals("3", GameServer.received("/openapiv2/abiLoad-get.html").get(0).get("type"));
        assertTrue(GameServer.received("/openapiv2/ffmpeg-lib.so").isEmpty());
        click(retry, "m4399_id_tv_negative");
        waitUntil(page::isFinishing);
    }

    /** Retry on the refused library: the server is asked again, refuses again, nothing is downloaded. */
    @Test
    public void retryAsksTheServerAgainAndIsRefusedAgain() {
        VideoCutter.cut(game, video.getPath(), video.getParent() + "/2000.mp4");
        openedPage(game);
        Dialog retry = retryDialogOtherThan(null);
        click(retry, "m4399_id_tv_positive");

        assertNotSame(retry, retryDialogOtherThan(retry));
        assertEquals(2, GameServer.received("/openapiv2/abiLoad-get.html").size());
        assertTrue(GameServer.received("/openapiv2/ffmpeg-lib.so").isEmpty());
    }

    /** Back with a trim, "exit": the editor closes (once the library check ends) and keeps nothing. */
    @Test
    public void exitAfterATrimDiscardsIt() {
        OperateActivity page = openTrimmed();
        Dialog retry = retryDialogOtherThan(null);
        page.findViewById(ResourceHelper.getId("m4399_ope_id_ibtn_back")).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("是否保存剪辑？", text(exit, "m4399_id_tv_dialog_title"));
        click(exit, "m4399_id_tv_negative");

        click(retry, "m4399_id_tv_negative");
        waitUntil(page::isFinishing);
        assertFalse(new File(output).exists());
        assertNull(RecordManager.getInstance().recordStore.getRecord(output));
    }

    /** Export of a trim with too little space: the storage dialog, and no clip is started. */
    @Test
    public void exportWithoutSpaceStopsWithTheStorageMessage() {
        ShadowStatFs.registerStats(video.getParent(), 100000, 1000, 1000);
        OperateActivity page = openTrimmed();
        page.findViewById(ResourceHelper.getId("m4399_ope_id_btn_publish")).performClick();

        Dialog storage = waitForDialogNamed("StorageDialog");
        assertEquals("存储空间不足", text(storage, "m4399_id_tv_dialog_title"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ClipProgressDialog);
        }
        assertFalse(new File(output).exists());
    }

    /** Untouched, the range is the whole video, so publishing shares the video as it is. */
    @Test
    public void untouchedRangeIsTheWholeVideoAndPublishesItAsIs() {
        OperateActivity page = openPlayed();
        VideoEditSeekBarView bar = page.findViewById(ResourceHelper.getId("m4399_ope_id_sb_seek_bar"));
        assertEquals(0, bar.getStartTime());
        assertEquals(20000, bar.getEndTime());
        assertFalse(bar.isStartMoved() || bar.isEndMoved());

        page.findViewById(ResourceHelper.getId("m4399_ope_id_btn_publish")).performClick();
        waitForDialog(VideoShareDialog.class);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ClipProgressDialog);
        }
        assertFalse(new File(output).exists());
    }

    /**
     * With QQ, WeChat and the game box installed, each of the share dialog's channels hands the
     * published video to its app (the first tap waits for the video's row and thumbnail).
     */
    @Test
    public void publishedVideoGoesToEachInstalledApp() {
        for (String app : new String[]{"com.tencent.mobileqq", "com.tencent.mm", "com.m4399.gamecenter"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.versionName = "10.2.0";
            shadowOf(game.getPackageManager()).installPackage(info);
        }
        ComponentName router = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.RouterActivity");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(router);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(router, new IntentFilter("com.m4399.gamecenter.action.ROUTER"));
        openPlayed().findViewById(ResourceHelper.getId("m4399_ope_id_btn_publish")).performClick();
        GridView channels = waitForDialog(VideoShareDialog.class).findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"));

        tapChannel(channels, 1);
        waitUntil(() -> RecordManager.getInstance().recordStore.getRecord(video.getPath()) != null);
        assertEquals("com.tencent.mobileqq", sentTo(Intent.ACTION_SEND).getComponent().getPackageName());
        tapChannel(channels, 2);
        assertEquals("com.tencent.mm", sentTo(Intent.ACTION_SEND).getComponent().getPackageName());
        tapChannel(channels, 0);
        assertEquals("playervideo/publish", sentTo("com.m4399.gamecenter.action.ROUTER").getStringExtra("routerUrl"));
    }

    private static void tapChannel(GridView channels, int position) {
        View cell = channels.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t + action * 10, action, x, y, 0);
            channels.dispatchTouchEvent(e);
            e.recycle();
        }
        // The grid takes the tap once its pressed state has shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration() + 10));
    }

    /** The next intent the program starts, once the channel's wait (500 ms) has passed. */
    private Intent sentTo(String action) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** The library's retry dialog, once one other than the given one shows. */
    private static Dialog retryDialogOtherThan(Dialog old) {
        Dialog[] found = {null};
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d != old && d.isShowing() && d instanceof MessageDialog
                        && "剪辑组件加载失败".equals(text(d, "m4399_id_tv_dialog_title"))) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The editor on the 20 s video once its player is ready (the range then comes from the video's
     * length and is laid out), the end handle set to 6 s.
     */
    private OperateActivity openTrimmed() {
        OperateActivity page = openPlayed();
        VideoEditSeekBarView bar = page.findViewById(ResourceHelper.getId("m4399_ope_id_sb_seek_bar"));
        bar.setEndTime(6000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(bar.isEndMoved());
        return page;
    }

    /** The editor once the device has made its video surface and the player is prepared. */
    private OperateActivity openPlayed() {
        output = video.getParent() + "/2000.mp4";
        VideoCutter.cut(game, video.getPath(), output);
        OperateActivity page = openedPage(game);
        SurfaceView surface = page.findViewById(ResourceHelper.getId("m4399_ope_id_sv_video"));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return page;
    }
}
