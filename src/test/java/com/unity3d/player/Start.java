package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (README: mvn -q test -Pstart): runs the launcher under Robolectric as a
 * launcher tap would, and prints what a user sees at each step. The first launch accepts the
 * privacy dialog and, with no all-files access yet, allows it on the storage prompt; a second
 * launch goes straight into the game.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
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
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
        System.out.println("[screen] " + game.getClass().getName() + " comes up");
    }
}
