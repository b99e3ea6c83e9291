/*
 * Checks the launcher activity under Robolectric: the privacy dialog on first launch, the
 * all-files storage prompt, and when the game activity is started or the process is ended. Each
 * test seeds state through the "base" preferences and the app-ops mode for all-files access,
 * builds the activity with a launcher intent, then reads the latest dialog and the next started
 * activity. The static helpers are package-private so other classes in the package can drive the
 * same launch steps.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // The record of killed processes is cleared after each test, so one test's refusal cannot
        // make a later wasKilled check pass.
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Built as a home-screen tap sends it: MAIN with the LAUNCHER category, made explicit with the
     * activity's class.
     */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
    }

    static void grantAllFilesAccess(boolean granted) {
        Context context = RuntimeEnvironment.getApplication();
        // The app's package is tied to the test's uid, so the op mode set next applies to the uid
        // and package pair the app runs as.
        shadowOf(context.getPackageManager()).setPackagesForUid(Process.myUid(), context.getPackageName());
        AppOpsManager ops = context.getSystemService(AppOpsManager.class);
        // Allowed means access is granted; errored means it is not.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The preferences file where first-launch consent is kept under "PrivacyFlag".
     */
    static SharedPreferences base() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("base", Context.MODE_PRIVATE);
    }

    static AlertDialog latestDialog() {
        // Idles first so a dialog posted while the activity was set up is shown; returns null when
        // no dialog was ever shown.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String startedActivity(ActivityController<MainActivity> controller) {
        // Takes the next started intent off the queue, so each call sees a later start; an intent
        // with no component, such as a settings action, counts as null.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAcceptStoresConsentAndOpensGame() {
        grantAllFilesAccess(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        dialog.onBackPressed();
        // The dialog has to stay up after back, so the only ways past it are the buttons.
        assertTrue("back does not dismiss the privacy dialog", dialog.isShowing());
        assertNull(startedActivity(controller));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default is true, so reading false proves that accepting wrote false.
        assertFalse(base().getBoolean("PrivacyFlag", true));
        assertEquals(UnityPlayerActivity.class.getName(), startedActivity(controller));
    }

    @Test
    public void firstLaunchRefuseEndsProcessAndStoresNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        AlertDialog dialog = latestDialog();
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Uses contains instead of getBoolean, so the check proves nothing was written at all.
        assertFalse(base().contains("PrivacyFlag"));
        assertNull(startedActivity(controller));
    }

    @Test
    public void laterLaunchOpensGameWithoutDialog() {
        grantAllFilesAccess(true);
        // commit writes at once, before the activity reads the flag during setup.
        base().edit().putBoolean("PrivacyFlag", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        assertNull(latestDialog());
        assertEquals(UnityPlayerActivity.class.getName(), startedActivity(controller));
    }

    @Test
    public void launcherOnTopOfRunningTaskClosesItself() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        // Set before setup so the activity already sees at creation that it is not the task root.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertTrue(controller.get().isFinishing());
        assertNull(latestDialog());
        assertNull(startedActivity(controller));
    }

    @Test
    public void storagePromptAsksForAllFilesAccessThenOpensGame() {
        grantAllFilesAccess(false);
        base().edit().putBoolean("PrivacyFlag", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog);
        assertEquals("存储权限申请", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Taking the settings intent here means the next startedActivity call sees only what
        // follows the resume.
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());

        grantAllFilesAccess(true);
        // Access is granted while the app is away; the pause and resume stand for coming back from
        // the settings page.
        controller.pause().resume();
        assertEquals(UnityPlayerActivity.class.getName(), startedActivity(controller));
    }

    @Test
    public void storagePromptRefuseEndsProcess() {
        grantAllFilesAccess(false);
        base().edit().putBoolean("PrivacyFlag", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(startedActivity(controller));
    }
}
