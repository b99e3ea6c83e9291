/*
 * Shows the spinner dialog and the percent dialog on a Robolectric activity after installing the
 * view inflater, and reads their views by resource name. The spinner test checks the message and
 * that the loading drawable is running. The percent test checks how max and progress values turn
 * into the percent text and the bar.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.LoadingDrawable;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProgressDialogTest {

    private Activity activity;

    @Before
    public void setUp() {
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void spinnerShowsItsMessageAndCloses() {
        // show builds and shows the dialog in one call, with the message given as a string
        // resource.
        ProgressDialog dialog = ProgressDialog.show(activity, ResourceHelper.getStringRes("m4399_ope_loading"));
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(ResourceHelper.getId("m4399_id_tv_progress_message"));
        assertEquals(activity.getString(ResourceHelper.getStringRes("m4399_ope_loading")), message.getText().toString());
        ImageView spinner = dialog.findViewById(ResourceHelper.getId("m4399_id_iv_cpb"));
        assertTrue(spinner.getDrawable() instanceof LoadingDrawable);
        // The spinner's drawable is the SDK's LoadingDrawable, already animating while the dialog
        // shows.
        assertTrue(((LoadingDrawable) spinner.getDrawable()).isRunning());

        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void percentDialogShowsRisingPercent() {
        // This percent dialog is another class with the same simple name, so it is written with
        // its full package.
        app.progress.ProgressDialog dialog = new app.progress.ProgressDialog(activity, new AbsDialog.DialogBuilder()
                .setLayout(ResourceHelper.getLayout("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                .setTitleRes(ResourceHelper.getStringRes("m4399_ope_loading")));
        // Values set before the dialog is shown are applied when it binds its views.
        dialog.setMax(80);
        dialog.setProgress(10);
        dialog.show();
        ShadowLooper.idleMainLooper();

        TextView percent = dialog.findViewById(ResourceHelper.getId("m4399_ope_id_tv_progress"));
        ProgressBar bar = dialog.findViewById(ResourceHelper.getId("m4399_ope_id_pb_progress"));
        // Percent is progress over max: 10 of 80 is 12.5, shown as 13%, so a half rounds up. The
        // bar keeps the raw max and progress.
        assertEquals("13%", percent.getText().toString());
        assertEquals(80, bar.getMax());
        assertEquals(10, bar.getProgress());

        // 37 of 80 is 46.25, shown as 46%; at 80 of 80 the text reads 100% and the bar is at its
        // max.
        dialog.setProgress(37);
        assertEquals("46%", percent.getText().toString());
        dialog.setProgress(80);
        assertEquals("100%", percent.getText().toString());
        assertEquals(80, bar.getProgress());
    }
}
