/*
 * Drives the one-key login through the operator page on Robolectric. Each test starts a fresh
 * process with an operator code and phone number, launches the login with one shared Outcome as
 * both callbacks, and builds the login page itself from the intent the launch recorded. It then
 * clicks views found by resource name. Results arrive asynchronously, so tests poll the Outcome
 * with waitUntil before asserting on its code, session or account list. openPage relies on setUp
 * having loaded the config and passed the init check first.
 */
package app.login;

import static app.login.OneKeyTestKit.nextStarted;
import static app.login.OneKeyTestKit.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.webkit.WebView;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.account.onekey.cu.CuLoginActivity;
import cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity;

/**
 * The Unicom one-key login on its SDK's stand-in: pre-login, the Unicom page, the passport
 * exchange, the accounts of one number, the page's exits and its operator terms.
 */
@RunWith(RobolectricTestRunner.class)
public class UnicomLoginTest {
    /**
     * Receives both callbacks of every launch in a test; one test clears its code before a second
     * launch so the next wait sees only the new result.
     */
    private final OneKeyTestKit.Outcome outcome = new OneKeyTestKit.Outcome();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The phone number given here is the one the page shows masked, so the masking assertion
        // below depends on it.
        OneKeyTestKit.newProcess("46001", "13012345678");
        OneKeyTestKit.loadConfig("", "unicom");
        // Init must return two zeros before any test goes on; every test relies on init having
        // completed.
        assertArrayEquals(new long[]{0L, 0L}, OneKeyTestKit.initAndCheck());
        game = OneKeyTestKit.game();
    }

    private CuLoginActivity openPage() {
        OperateFacade.launchWithCallbacks(game, outcome, outcome, new AuthPageConfig());
        // The launch only records a start request; the test takes that intent and builds the
        // activity from it, so the page sees the same extras.
        Intent intent = nextStarted(game, CuLoginActivity.class);
        return Robolectric.buildActivity(CuLoginActivity.class, intent).setup().get();
    }

    private static void click(Activity page, String id) {
        // Ids are looked up by name at runtime through the resource helper, not through generated
        // R constants.
        page.findViewById(ResourceHelper.getId(id)).performClick();
    }

    @Test
    public void untickedBoxAsksConsentThenLogsInWithToken() {
        CuLoginActivity page = openPage();
        assertEquals(0xFF333333, page.getWindow().getStatusBarColor());
        // Masking keeps the first three and last four digits: 13012345678 is shown as 130****5678.
        assertEquals("130****5678", ((TextView) page.findViewById(ResourceHelper.getId("ct_account_insensitive_phone"))).getText().toString());
        assertFalse(((CheckBox) page.findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"))).isChecked());

        // With the terms box unticked, the login button opens a consent dialog instead of logging
        // in, so no result code exists yet.
        click(page, "ct_account_login_btn");
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyDialog);
        assertTrue(outcome.code == null);
        // Confirming in that dialog carries on with the login even though the test never ticked
        // the checkbox.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getId("ct_account_dialog_confirm")).performClick();

        // The token exchange is asynchronous, so the test polls for the callback instead of idling
        // for a fixed time.
        waitUntil(() -> outcome.code != null);
        assertEquals(0L, (long) outcome.code);
        assertFalse(outcome.session.getUid().isEmpty());
        assertTrue(outcome.session.isRegistered());
        assertTrue(page.isFinishing());
    }

    @Test
    public void severalAccountsAreOfferedAndTheChosenOneLogsIn() throws Exception {
        // Binding two accounts to the same number makes the exchange return a list of accounts
        // instead of a session.
        OneKeyTestKit.bindAccounts("13012345678", "alpha,beta");
        CuLoginActivity page = openPage();
        ((CheckBox) page.findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"))).setChecked(true);
        click(page, "ct_account_login_btn");

        // With several accounts the listener gets the list and no code; the login waits until one
        // account is chosen.
        waitUntil(() -> outcome.accounts != null);
        assertTrue(outcome.code == null);
        QuickAccount beta = null;
        for (QuickAccount account : outcome.accounts) {
            if (account.getUsername().equals("beta")) {
                beta = account;
            }
        }
        assertTrue(outcome.accounts.size() >= 2 && beta != null);
        // Logging in the chosen account reports success with a session whose uid is that account's
        // uid.
        beta.login();

        waitUntil(() -> outcome.code != null);
        assertEquals(0L, (long) outcome.code);
        assertEquals(beta.getUid(), outcome.session.getUid());
    }

    @Test
    public void backGives80200AndOtherWayGives80201() {
        // Back on the page reports 80200; the other-way button reports 80201 and also finishes the
        // page.
        openPage().onBackPressed();
        waitUntil(() -> outcome.code != null);
        assertEquals(80200L, (long) outcome.code);

        outcome.code = null;
        CuLoginActivity page = openPage();
        click(page, "ct_account_other_login_way");
        waitUntil(() -> outcome.code != null);
        assertEquals(80201L, (long) outcome.code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyLinkOpensTheOperatorTerms() {
        CuLoginActivity page = openPage();
        TextView privacy = page.findViewById(ResourceHelper.getId("ct_auth_privacy_text"));
        ClickableSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.getText().length(), ClickableSpan.class);
        // The terms text carries exactly one clickable span, so clicking the first one is the
        // terms link.
        assertEquals(1, links.length);
        links[0].onClick(privacy);

        // The span starts the terms page with the operator terms string under the asserted extra
        // key, and that page loads the same string into its web view.
        Intent intent = nextStarted(page, CuPrivacyContentActivity.class);
        String terms = page.getString(ResourceHelper.getStringId("m4399_login_privacy_protocol_unicom"));
        assertEquals(terms, intent.getStringExtra("UcPrivacyContentActivity.KEY_ENTRY"));

        CuPrivacyContentActivity content = Robolectric.buildActivity(CuPrivacyContentActivity.class, intent).setup().get();
        WebView webView = content.findViewById(ResourceHelper.getId("ct_account_webview"));
        assertEquals(terms, shadowOf(webView).getLastLoadedUrl());
        // The return button finishes the terms page.
        click(content, "ct_account_webview_return");
        assertTrue(content.isFinishing());
    }
}
