/*
 * Builds a plain activity on SDK 35 and registers a handler for the Wi-Fi settings intent. It then
 * shows the dialog, presses back and taps each button in turn. Each tap is checked by taking the
 * next intent from the shadow activity's queue of started activities.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.ui.AbsDialog;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;

/**
 * The dialog shown when the remote config can't load: it stays on back, "check network" opens the
 * Wi-Fi settings and "enable permission" the help page for this app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NetworkErrorDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        // The inflater is installed with the application before the activity and dialog are built,
        // because Robolectric gives each test a fresh application.
        ViewInflater.install(new ViewInflater.Builder(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void staysOnBackAndItsButtonsOpenWifiSettingsAndTheHelpPage() {
        // Robolectric's package manager resolves no intent on its own, so this entry gives the
        // Wi-Fi settings action an activity that a resolve or query on it can find.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.WifiSettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);

        NetworkErrorDialog dialog = new NetworkErrorDialog(activity, new AbsDialog.DialogBuilder());
        dialog.show();
        // Idling runs the work that show posted to the main looper, so the back press reaches a
        // dialog that is fully up.
        ShadowLooper.idleMainLooper();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.findViewById(ResourceHelper.getId("m4399_id_btn_check_network")).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // intent the permission button starts.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        dialog.findViewById(ResourceHelper.getId("m4399_id_btn_enable_permission")).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        Uri page = help.getData();
        // Only the path's prefix is fixed here; whatever follows "abox_guide_" is not checked.
        assertTrue(page.getPath().startsWith("/help/abox_guide_"));
        assertEquals("sdk", page.getQueryParameter("from"));
    }
}
