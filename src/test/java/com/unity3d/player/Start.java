package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (README: mvn -q test -Pstart): runs the launcher under Robolectric as a
 * launcher tap would, and prints what a user sees at each step. The first launch accepts the
 * privacy dialog and, with no all-files access yet, allows it on the storage prompt; a second
 * launch goes straight into the game. The game starts the SDK's init against the game server's
 * stand-in, and the first screen init shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GameServer.start();
        MainActivityTest.grantAllFilesAccess(false);
        System.out.println("== first launch");
        ActivityController<MainActivity> first = launch();
        choose(first, AlertDialog.BUTTON_POSITIVE);
        choose(first, AlertDialog.BUTTON_POSITIVE);
        System.out.println("[system] all-files access page: " + shadowOf(first.get()).getNextStartedActivity().getAction());
        System.out.println("[user] grants all-files access and comes back");
        MainActivityTest.grantAllFilesAccess(true);
        first.pause().resume();
        cameUp(first);

        System.out.println("== second launch");
        cameUp(launch());
    }

    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcherIntent()).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static void choose(ActivityController<MainActivity> controller, int which) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("[screen] no dialog");
            return;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        String text = message == null ? "" : message.toString();
        System.out.println("[dialog] " + shadowOf(dialog).getTitle());
        System.out.println("         " + (text.length() > 60 ? text.substring(0, 60) + "..." : text));
        System.out.println("         [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        System.out.println("[user] taps " + dialog.getButton(which).getText());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void cameUp(ActivityController<MainActivity> controller) {
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            System.out.println("[screen] nothing else comes up");
            return;
        }
        Dialog before = ShadowDialog.getLatestDialog();
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
        System.out.println("[screen] " + game.getClass().getName() + " comes up");
        // The SDK's init loads its config on its own executor; its first dialog comes up after.
        long end = System.currentTimeMillis() + 15000;
        Dialog dialog = null;
        while (System.currentTimeMillis() < end
                && ((dialog = ShadowDialog.getLatestDialog()) == before || !dialog.isShowing())) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (dialog != before && dialog.isShowing()) {
            TextView title = dialog.findViewById(ResourceHelper.getId("m4399_id_tv_dialog_title"));
            System.out.println("[init dialog] " + dialog.getClass().getSimpleName()
                    + (title == null ? "" : ": " + title.getText()));
        }
    }
}
