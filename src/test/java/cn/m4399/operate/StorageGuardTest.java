/*
 * Checks StorageGuard.checkStorage against free space set through ShadowStatFs for the app's files
 * directory. With too little space, the callback gets PENDING and StorageDialog shows. The
 * dialog's positive button opens the internal storage settings, and each resume of the activity
 * checks again, closing the dialog once there is enough space. With enough space, the callback
 * gets OK and no StorageDialog appears.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import model.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The low-storage guard: its dialog while space is short, and the recheck when the game comes
 * back from the storage settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageGuardTest {
    /**
     * The app's files directory, which is the path used by both the registered stats and the
     * check.
     */
    private String path;

    @Before
    public void setUp() {
        // Installs ViewInflater with default settings before any dialog is built.
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    @Test
    public void shortSpaceShowsDialogUntilRecheckAfterFreeingFindsEnough() {
        // ShadowStatFs uses 4096-byte blocks, so 1000 available blocks come to 4,096,000 bytes.
        ShadowStatFs.registerStats(path, 100000, 1000, 1000); // 4 MB free of 50 MB needed
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        List<Integer> codes = new ArrayList<>();

        new StorageGuard().checkStorage(game.get(), path, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                codes.add(result.getCode());
            }
        });
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StorageDialog && dialog.isShowing());
        // Only PENDING has arrived: while the dialog shows, no final code has been sent.
        assertEquals("[" + Result.PENDING.getCode() + "]", codes.toString());
        assertEquals("存储空间不足", ((TextView) dialog.findViewById(
                ResourceHelper.getId("m4399_id_tv_dialog_title"))).getText().toString());

        dialog.findViewById(ResourceHelper.getId("m4399_id_tv_positive")).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                shadowOf(game.get()).getNextStartedActivity().getAction());

        // Resuming triggers the recheck; there are still 1000 available blocks, so the dialog
        // stays.
        game.pause().resume();
        assertTrue("still short: the dialog stays", dialog.isShowing());

        // 20000 blocks of 4096 bytes come to 81,920,000 bytes, which is enough for the recheck on
        // the next resume.
        ShadowStatFs.registerStats(path, 100000, 20000, 20000); // 80 MB free
        game.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void enoughSpaceAnswersOkWithoutDialog() {
        ShadowStatFs.registerStats(path, 100000, 20000, 20000);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> codes = new ArrayList<>();

        new StorageGuard().checkStorage(game, path, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                codes.add(result.getCode());
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("[" + Result.OK.getCode() + "]", codes.toString());
        // Passes whether no dialog was shown at all or the latest dialog is of another type.
        assertTrue(ShadowDialog.getLatestDialog() == null || !(ShadowDialog.getLatestDialog() instanceof StorageDialog));
    }
}
