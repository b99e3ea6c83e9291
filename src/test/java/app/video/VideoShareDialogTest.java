/*
 * Runs the video share dialog end to end in a new process per test. Each test writes a small MP4
 * file into the record store's video directory, opens the dialog for its path and clicks a channel
 * in its grid. It then inspects the intent the game activity started and the result passed to the
 * callback. Packages and activities declared on the shadow package manager decide whether a
 * channel sends the video or offers a fallback. The tests use grid position 0 for the game box and
 * position 1 for the other sharing app.
 */
package app.video;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.video.record.container.RecordManager;
import model.Result;

/**
 * Sharing a video from the share dialog to another app.
 */
@RunWith(ProcessPerTest.class)
public class VideoShareDialogTest {

    /** QQ installed: its send intent carries the video's content URI, and the shared draft becomes a video. */
    @Test
    public void qqGetsTheVideoAndTheDraftBecomesAVideo() throws Exception {
        // Each test first begins a new process and starts the game activity; the record store then
        // comes from RecordManager's instance in that process.
        newProcess();
        UnityPlayerActivity game = startGame();
        // Declaring only the package is enough for this channel to send instead of falling back.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(game.getPackageManager()).installPackage(qq);
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        File video = new File(store.getVideoDir(), "1000.mp4");
        // A header-only file: the video only has to exist, not play.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        // Metadata is registered for the path before extraction so the retriever shadow can answer
        // for it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        store.extractThumbnail(video.getPath(), 1);
        // Extraction is asynchronous, so the test waits until the record exists; the share later
        // changes this record's type.
        waitUntil(() -> store.getRecord(video.getPath()) != null);

        List<Result<Void>> results = new ArrayList<>();
        VideoShareDialog.showShareDialog(game, video.getPath(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        });
        Dialog dialog = waitForDialog(VideoShareDialog.class);
        GridView channels = dialog.findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"));
        channels.performItemClick(null, 1, 1);
        // Each poll advances the main looper by 100 ms so posted or delayed work runs until a
        // started activity shows up.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(game).peekNextStartedActivity() != null;
        });

        Intent send = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video is sent as a content URI ending in op_video/1000.mp4, not as a file path.
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/op_video/1000.mp4"));
        assertTrue(results.get(0).isSuccess());
        // After the share, the record's type is 0, the value this test takes as a video.
        assertEquals(0, store.getRecord(video.getPath()).type);
    }

    /** No network: any channel only tells so, nothing is sent. */
    @Test
    public void withoutNetworkAChannelOnlyShowsAToast() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        File video = new File(RecordManager.getInstance().recordStore.getVideoDir(), "1000.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        VideoShareDialog.showShareDialog(game, video.getPath(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
        Dialog dialog = waitForDialog(VideoShareDialog.class);
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed after the dialog opens, so the check happens when a channel is
        // clicked.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((GridView) dialog.findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"))).performItemClick(null, 1, 1);
        // One second of main-looper time lets the toast be shown before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(game.getString(ResourceHelper.getStringId("m4399_network_error_no_connection")),
                ShadowToast.getTextOfLatestToast());
        // No started activity means nothing was sent.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Game box not installed: its channel offers the box's download, nothing is sent. */
    @Test
    public void gameBoxNotInstalledOffersItsDownload() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        File video = new File(RecordManager.getInstance().recordStore.getVideoDir(), "1000.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        VideoShareDialog.showShareDialog(game, video.getPath(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
            }
        });
        Dialog dialog = waitForDialog(VideoShareDialog.class);
        ((GridView) dialog.findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"))).performItemClick(null, 0, 0);

        // Position 0 is the game box; with its package absent, the click opens a dialog named
        // DownloadBoxDialog and starts nothing.
        waitForDialogNamed("DownloadBoxDialog");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Game box installed: its router intent asks it to publish the video, given by content URI. */
    @Test
    public void installedGameBoxGetsThePublishIntentWithTheVideo() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "6.10.0";
        // A router activity with the router action filter is registered so the installed box can
        // receive the publish intent.
        ComponentName router = new ComponentName(box.packageName, box.packageName + ".RouterActivity");
        shadowOf(game.getPackageManager()).installPackage(box);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(router);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(router,
                new IntentFilter("com.m4399.gamecenter.action.ROUTER"));
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        File video = new File(store.getVideoDir(), "1000.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        // A frame at time 0 is registered so frame extraction has a bitmap to return for this
        // path.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 0,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        store.extractThumbnail(video.getPath(), 0);
        waitUntil(() -> store.getRecord(video.getPath()) != null);

        List<Result<Void>> results = new ArrayList<>();
        VideoShareDialog.showShareDialog(game, video.getPath(), new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                results.add(result);
            }
        });
        Dialog dialog = waitForDialog(VideoShareDialog.class);
        ((GridView) dialog.findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"))).performItemClick(null, 0, 0);
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);

        Intent publish = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", publish.getAction());
        // The route and the video path travel as string extras, and the path is a content URI
        // string.
        assertEquals("playervideo/publish", publish.getStringExtra("routerUrl"));
        Uri uri = Uri.parse(publish.getStringExtra("video_path"));
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/op_video/1000.mp4"));
        // Duration is passed in whole seconds: the 20000 ms metadata becomes 20.
        assertEquals(20, publish.getIntExtra("video_duration", 0));
        // The callback reports success once the publish intent has been started.
        assertTrue(results.get(0).isSuccess());
    }
}
