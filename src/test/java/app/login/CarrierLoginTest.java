/*
 * Drives two one-key logins end to end under Robolectric. Each test sets up a process and a SIM,
 * loads a client config, and requires both init and the availability check to give 0. It then
 * launches the login from a bare activity, clicks login on the carrier page the SDK started, and
 * waits for the shared Outcome to hold a code.
 */
package app.login;

import static app.login.OneKeyTestKit.nextStarted;
import static app.login.OneKeyTestKit.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.LoadingDialog;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.ResourceHelper;
import com.cmic.gen.sdk.view.GenLoginAuthActivity;

/**
 * The China Telecom and China Mobile one-key logins on their SDKs' stand-ins: pre-login, the
 * carrier's auth page, its token and the passport exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierLoginTest {
    /**
     * Passed as both the login callback and the account chooser; its code stays null until the
     * login ends, which is what waitUntil polls for.
     */
    private final OneKeyTestKit.Outcome outcome = new OneKeyTestKit.Outcome();

    @Test
    public void telecomPageAsksConsentThenLogsIn() throws Exception {
        OneKeyTestKit.newProcess("46003", "18912345678");
        OneKeyTestKit.loadConfig("tianyi", "tianyi");
        // Both codes must be 0 here; a -10008 pair would send the login the web way rather than to
        // a carrier page.
        assertArrayEquals(new long[]{0L, 0L}, OneKeyTestKit.initAndCheck());
        Activity game = OneKeyTestKit.game();

        OperateFacade.launchWithCallbacks(game, outcome, outcome, new AuthPageConfig());
        Intent intent = nextStarted(game, AuthActivity.class);
        AuthActivity page = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        page.findViewById(ResourceHelper.getId("ct_account_login_btn")).performClick();
        // The login click first raises PrivacyDialog, and the test confirms it before waiting for
        // the result.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("ct_account_dialog_confirm")).performClick();

        // The result arrives asynchronously, so waitUntil keeps idling the main looper until the
        // callback has set a code.
        waitUntil(() -> outcome.code != null);
        assertEquals(0L, (long) outcome.code);
        assertFalse(outcome.session.getUid().isEmpty());
        assertTrue(page.isFinishing());
    }

    @Test
    public void mobilePageLogsInWithToken() throws Exception {
        OneKeyTestKit.newProcess("46000", "13812345678");
        // With an empty major key and an empty provider, the SDK is expected to open
        // GenLoginAuthActivity, as checked below.
        OneKeyTestKit.loadConfig("", "");
        assertArrayEquals(new long[]{0L, 0L}, OneKeyTestKit.initAndCheck());
        Activity game = OneKeyTestKit.game();

        OperateFacade.launchWithCallbacks(game, outcome, outcome, new AuthPageConfig());
        // This page is started through the application rather than the game activity, so the
        // application's started-activity queue is read instead of using nextStarted.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GenLoginAuthActivity.class.getName(), intent.getComponent().getClassName());
        GenLoginAuthActivity page = Robolectric.buildActivity(GenLoginAuthActivity.class, intent).setup().get();
        page.findViewById(ResourceHelper.getId("ct_account_login_btn")).performClick();
        // The SDK's loading dialog, handed to the carrier's page through its theme, shows while the
        // token is asked for and is gone with the answer.
        Dialog loading = null;
        // Every shown dialog is scanned because the loading dialog need not be the latest one; the
        // last LoadingDialog found is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog) {
                loading = dialog;
            }
        }
        assertNotNull(loading);
        assertNotNull(loading.findViewById(ResourceHelper.getId("ct_account_login_loading")));

        waitUntil(() -> outcome.code != null);
        assertEquals(0L, (long) outcome.code);
        assertFalse(outcome.session.getUid().isEmpty());
        assertTrue(page.isFinishing());
        // The same dialog must be dismissed once the token's answer has come.
        assertFalse(loading.isShowing());
    }
}
