/*
 * Logs in an account that has no phone and checks that login stays unfinished until the bind page
 * reports a bound phone. The test builds the bind activity itself from the intent the game started
 * and finds the bind fragment in it. It then feeds the fragment's result callback and drives the
 * activity to destroy, after which the pending login can complete.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.unity3d.player.UnityPlayerActivity;

import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.android.controller.ActivityController;

/**
 * An account without a phone: the server asks to bind one after login, and login finishes once
 * the bind page reports back.
 */
@RunWith(ProcessPerTest.class)
public class BindPhoneTest {

    @Test
    public void bindPageOpensAndFinishingItLetsLoginFinish() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        // A null phone is what makes the server ask for a bind, so the next activity the game
        // starts is the bind page.
        logInOnPage(openedPage(game), "grace", "secret", null);

        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<OperateActivity> bind = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        LoginBindPhone.BindPhoneFragment page = null;
        // Any other fragment is skipped; if more than one bind fragment is attached, the last one
        // is used.
        for (Fragment fragment : bind.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginBindPhone.BindPhoneFragment) {
                page = (LoginBindPhone.BindPhoneFragment) fragment;
            }
        }
        assertNotNull("the bind page opens", page);
        assertFalse(status(game).contains("logged in as grace"));

        // The page's script reports the bound phone through its bridge, which closes the page.
        page.onResult(1, "13800000005");
        waitUntil(bind.get()::isFinishing);
        // The activity is paused, stopped and destroyed explicitly, and only then does the test
        // wait for the login to finish.
        bind.pause().stop().destroy();
        waitUntil(() -> status(game).contains("logged in as grace"));
    }
}
