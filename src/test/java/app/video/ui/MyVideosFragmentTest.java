package app.video.ui;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.ui.AbsActivity;
import app.video.VideoRecord;
import app.video.VideoRecordManager;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.record.container.RecordManager;

/**
 * My videos: the saved videos, newest first, each with its duration; a tap opens the editor.
 */
@RunWith(ProcessPerTest.class)
public class MyVideosFragmentTest {

    @Test
    public void savedVideosShowNewestFirstAndATapOpensTheEditor() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        VideoRecordManager store = RecordManager.getInstance().recordStore;
        String older = save(store, "1000.mp4", "5000");
        Thread.sleep(5);
        String newer = save(store, "2000.mp4", "65000");

        AbsActivity.newBuilder(game, OperateActivity.class).setFragment(MyVideosFragment.class).start();
        OperateActivity page = openedPage(game);
        GridView grid = page.findViewById(ResourceHelper.getId("m4399_record_video_grid_videos"));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newer, ((VideoRecord) grid.getAdapter().getItem(0)).getVideoPath());
        assertEquals(older, ((VideoRecord) grid.getAdapter().getItem(1)).getVideoPath());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("01:05", ((TextView) first.findViewById(
                ResourceHelper.getId("m4399_record_video_item_duration"))).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid.performItemClick(first, 0, 0);
        Intent editor = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoEditFragment.class.getName(), editor.getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT"));
        assertEquals(newer, editor.getBundleExtra("AbsActivity.KEY_PASSTHROUGH_ARGS").getString("input"));
    }

    private static String save(VideoRecordManager store, String name, String durationMs) throws Exception {
        File video = new File(store.getVideoDir(), name);
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        store.extractThumbnail(video.getPath(), 0);
        waitUntil(() -> store.getRecord(video.getPath()) != null);
        return video.getPath();
    }
}
