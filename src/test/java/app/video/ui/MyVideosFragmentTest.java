/*
 * Drives the saved-videos page, hosted in OperateActivity over a running game, against the record
 * store that RecordManager holds. Each test starts a fresh process and game, then fills the store.
 * stage writes a small file and gives Robolectric's metadata retriever its duration and first
 * frame. save also has the store extract a thumbnail, then waits until the store holds the record.
 * The page is then opened and idled on the main looper, and checked through its grid's adapter,
 * its edit, delete and drafts controls, and the intents it starts.
 */
package app.video.ui;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.AbsActivity;
import app.ui.MessageDialog;
import app.video.VideoRecord;
import app.video.VideoRecordManager;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.VideoRecordHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * My videos: the saved videos, newest first, each with its duration; a tap opens the editor;
 * edit mode deletes; the drafts entry opens the drafts page.
 */
@RunWith(ProcessPerTest.class)
public class MyVideosFragmentTest {

    @Test
    public void savedVideosShowNewestFirstAndATapOpensTheEditor() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        // Durations are millisecond counts passed as strings, the form in which the retriever
        // returns METADATA_KEY_DURATION.
        String older = save(store, "1000.mp4", "5000");
        // Spaces the two saves apart so they do not fall in the same millisecond, which makes
        // their newest-first order definite.
        Thread.sleep(5);
        String newer = save(store, "2000.mp4", "65000");

        AbsActivity.newBuilder(game, OperateActivity.class).setFragment(MyVideosFragment.class).start();
        OperateActivity page = openedPage(game);
        GridView grid = page.findViewById(ResourceHelper.getId("m4399_record_video_grid_videos"));
        // Both saved videos are listed, and the one saved last is at position 0.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, ((VideoRecord) grid.getAdapter().getItem(0)).getVideoPath());
        assertEquals(older, ((VideoRecord) grid.getAdapter().getItem(1)).getVideoPath());
        // Inflates the first row through the adapter directly, without waiting for the grid to lay
        // out.
        View first = grid.getAdapter().getView(0, null, grid);
        // 65000 ms is 65 s, that is one minute and five seconds, shown as "01:05".
        assertEquals("01:05", ((TextView) first.findViewById(
                ResourceHelper.getId("m4399_record_video_item_duration"))).getText().toString());

        // Runs two seconds of posted main-looper work before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.performItemClick(first, 0, 0);
        // The tap starts an activity from the page. Its extras name VideoEditFragment as the entry
        // fragment and pass the tapped video's path under "input".
        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoEditFragment.class.getName(), editor.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        assertEquals(newer, editor.getBundleExtra("AbsActivity.KEY_PASSTHROUGH_ARGS").getString("input"));
    }

    /** Edit mode: the checked video goes, its files and its row with it; the other stays. */
    @Test
    public void editModeDeletesTheCheckedVideoWithItsFilesAndRow() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        String kept = save(store, "1000.mp4", "5000");
        Thread.sleep(5);
        String deleted = save(store, "2000.mp4", "6000");
        // The thumbnail path is read while the record still exists, so its file can be checked
        // after the delete.
        String thumbnail = store.getRecord(deleted).getThumbnailPath();
        assertTrue(new File(thumbnail).exists());

        OperateActivity page = openMyVideos(game);
        GridView grid = page.findViewById(ResourceHelper.getId("m4399_record_video_grid_videos"));
        // Enters edit mode, then taps row 0, which holds the newer video, "deleted", to check it.
        page.findViewById(ResourceHelper.getId("m4399_record_id_nav_tv_edit")).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        page.findViewById(ResourceHelper.getId("m4399_ope_record_video_delete")).performClick();
        // The delete asks for confirmation in a MessageDialog and takes effect once its positive
        // button is clicked.
        Dialog confirm = waitForDialog(MessageDialog.class);
        assertEquals("删除视频", text(confirm, "m4399_id_tv_dialog_title"));
        click(confirm, "m4399_id_tv_positive");

        // The video file, its thumbnail and its store record all go, while the other video and its
        // row stay.
        assertFalse(new File(deleted).exists());
        assertFalse(new File(thumbnail).exists());
        assertNull(store.getRecord(deleted));
        assertTrue(new File(kept).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(kept, ((VideoRecord) grid.getAdapter().getItem(0)).getVideoPath());
    }

    /** A video saved while the page was away joins the list on return without moving the checks. */
    @Test
    public void videoSavedWhileAwayKeepsTheCheckOnTheCheckedVideo() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        String older = save(store, "1000.mp4", "5000");
        Thread.sleep(5);
        String checked = save(store, "2000.mp4", "6000");

        // The activity is built from an ActivityController here, not through openMyVideos, so the
        // test can pause and resume the page itself.
        AbsActivity.newBuilder(game, OperateActivity.class).setFragment(MyVideosFragment.class).start();
        // Robolectric only records the start made by the builder, so the test waits for that
        // intent and builds the page from it.
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<OperateActivity> controller = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        OperateActivity page = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GridView grid = page.findViewById(ResourceHelper.getId("m4399_record_video_grid_videos"));
        page.findViewById(ResourceHelper.getId("m4399_record_id_nav_tv_edit")).performClick();
        // Checks row 0, which at this point holds the video "checked".
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        // The user leaves the page, a new video is saved, and the user comes back.
        controller.pause();
        // After the pause, a 5 ms gap gives the new save a later time than the other two.
        Thread.sleep(5);
        String fresh = save(store, "3000.mp4", "7000");
        // After the resume the list must grow to three; the loop idles the looper in 100 ms steps
        // until it does.
        controller.resume();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return grid.getAdapter().getCount() == 3;
        });
        // The fresh video now sits at row 0, so the checked one has moved to row 1; the delete
        // below must follow the video, not the row.
        assertEquals(fresh, ((VideoRecord) grid.getAdapter().getItem(0)).getVideoPath());

        page.findViewById(ResourceHelper.getId("m4399_ope_record_video_delete")).performClick();
        click(waitForDialog(MessageDialog.class), "m4399_id_tv_positive");

        // Only the checked video goes. The fresh one, now in its old row, and the older one both
        // stay, leaving two rows.
        assertFalse(new File(checked).exists());
        assertNull(store.getRecord(checked));
        assertTrue(new File(fresh).exists());
        assertTrue(new File(older).exists());
        assertEquals(2, grid.getAdapter().getCount());
    }

    /** A trim kept with "save" is a draft: the drafts page lists it, and not the saved video. */
    @Test
    public void draftsPageShowsTheKeptTrims() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        save(store, "1000.mp4", "5000");
        // stage puts the file on disk without the thumbnail step that save uses, so no record
        // exists yet.
        String draft = stage(store, "2000.mp4", "6000");
        // showMessage is given the staged path, and the test then waits until the store holds a
        // record for it.
        VideoRecordHelper.showMessage(draft);
        waitUntil(() -> store.getRecord(draft) != null);

        OperateActivity page = openMyVideos(game);
        // The drafts entry replaces the fragment in m4399_ope_fragment_container with
        // DraftsFragment, whose grid is found under the same id.
        page.findViewById(ResourceHelper.getId("m4399_record_id_nav_tv_drafts")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.getSupportFragmentManager().findFragmentById(
                ResourceHelper.getId("m4399_ope_fragment_container")) instanceof DraftsFragment);
        GridView grid = page.findViewById(ResourceHelper.getId("m4399_record_video_grid_videos"));
        // One row: the draft is listed, and the video saved through save is not.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(draft, ((VideoRecord) grid.getAdapter().getItem(0)).getVideoPath());
    }

    /**
     * Opens the page from the game through the test kit's openedPage, then idles one second of
     * main-looper time before returning it to the test.
     */
    private static OperateActivity openMyVideos(UnityPlayerActivity game) {
        AbsActivity.newBuilder(game, OperateActivity.class).setFragment(MyVideosFragment.class).start();
        OperateActivity page = openedPage(game);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return page;
    }

    /**
     * Stages the file, then has the store extract a thumbnail from the frame at time 0. The record
     * appears asynchronously, hence the wait. The returned path is the key the test later uses
     * with getRecord.
     */
    private static String save(VideoRecordManager store, String name, String durationMs) throws Exception {
        File video = new File(stage(store, name, durationMs));
        store.extractThumbnail(video.getPath(), 0);
        waitUntil(() -> store.getRecord(video.getPath()) != null);
        return video.getPath();
    }

    /** A video file with its duration and a first frame, not yet in the store. */
    private static String stage(VideoRecordManager store, String name, String durationMs) throws Exception {
        // The file goes in the store's video directory. Its few bytes are only its content; the
        // duration and the frame come from the shadow entries below.
        File video = new File(store.getVideoDir(), name);
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        // Both shadow entries are keyed by the file's path, so a retriever pointed at that path
        // reads this duration and a 16x9 frame at time 0.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getPath()), 0,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        return video.getPath();
    }
}
