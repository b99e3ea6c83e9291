package app.login;

import static app.login.OneKeyTestKit.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.LoadingDialog;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.ResourceHelper;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

/**
 * The China Mobile auth page's login tap: the SDK's loading dialog, handed to the carrier's page
 * through its theme, shows while the token is asked for and is gone with the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileLoginLoadingTest {

    @Test
    public void loadingDialogShowsAndGoesWithTheToken() throws Exception {
        OneKeyTestKit.newProcess("46000", "13812345678");
        OneKeyTestKit.loadConfig("", "");
        OneKeyTestKit.initAndCheck();
        OneKeyTestKit.Outcome outcome = new OneKeyTestKit.Outcome();
        OperateFacade.launchWithCallbacks(OneKeyTestKit.game(), outcome, outcome, new AuthPageConfig());
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GenLoginAuthActivity page = Robolectric.buildActivity(GenLoginAuthActivity.class, intent).setup().get();

        page.findViewById(ResourceHelper.getId("ct_account_login_btn")).performClick();

        Dialog loading = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog) {
                loading = dialog;
            }
        }
        assertNotNull(loading);
        assertNotNull(loading.findViewById(ResourceHelper.getId("ct_account_login_loading")));
        assertFalse(loading.isShowing());
    }
}
