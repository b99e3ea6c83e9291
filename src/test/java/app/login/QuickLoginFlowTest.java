/*
 * Runs one-key login as the game reaches it, each test in a fresh process. setUp turns the
 * server's quick-login switch on and sets a SIM. A test then starts the game and, when it wants a
 * carrier page, loads a client config. It drives the agreement, the carrier page and any account
 * chooser until the game's status text or a login callback shows the outcome. GameServer's record
 * of received paths shows which config and passport calls were made.
 */
package app.login;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.account.AccountFlow;
import cn.m4399.operate.account.onekey.cu.CuLoginActivity;
import cn.m4399.operate.provider.UserModel;
import gameserver.GameServer;
import model.Result;

/**
 * One-key login as the game reaches it: init, the login prompt, its agreement, then (the server's
 * quick-login switch on) the one-key init and check, the carrier's page, its token, the passport
 * exchange and the account server's refresh-token login, until the game is told.
 */
@RunWith(ProcessPerTest.class)
public class QuickLoginFlowTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
        // With the switch on, agreeing to the prompt goes into the one-key init and check.
        post("https://m.4399api.com/stub/quick-login", "on=1");
        OneKeyTestKit.sim("46001", "13012345678");
    }

    /**
     * Callers must have loaded a config with the unicom provider first, or CuLoginActivity is
     * never started and nextStarted times out.
     */
    private CuLoginActivity unicomPageFromPrompt(UnityPlayerActivity game) {
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        CuLoginActivity page = Robolectric.buildActivity(CuLoginActivity.class,
                OneKeyTestKit.nextStarted(game, CuLoginActivity.class)).setup().get();
        ((CheckBox) page.findViewById(ResourceHelper.getId("ct_auth_privacy_checkbox"))).setChecked(true);
        page.findViewById(ResourceHelper.getId("ct_account_login_btn")).performClick();
        return page;
    }

    @Test
    public void unreadableCarrierConfigFallsBackToTheWebPage() throws Exception {
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "alice", "13800000001");
        assertFalse(GameServer.received("/onekey/sdk/android/v2.0/passport-config.html").isEmpty());
    }

    @Test
    public void unicomPageLogsTheGameIn() throws Exception {
        UnityPlayerActivity game = startGame();
        // Loaded after startGame, which sets up the process state that loadConfig writes into.
        OneKeyTestKit.loadConfig("", "unicom");

        unicomPageFromPrompt(game);
        waitUntil(() -> status(game).contains("logged in as user5678"));
        // Exactly one exchange is expected, so a repeated passport call would fail the test.
        assertEquals(1, GameServer.received("/onekey/sdk/android/v2.0/passport-unicom.html").size());
    }

    @Test
    public void telecomPageExtraButtonOpensTheWebLogin() throws Exception {
        // The SIM is changed before startGame, so this operator and number are the ones in place
        // when the login starts.
        OneKeyTestKit.sim("46003", "18912345678");
        UnityPlayerActivity game = startGame();
        OneKeyTestKit.loadConfig("tianyi", "tianyi");
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        AuthActivity page = Robolectric.buildActivity(AuthActivity.class,
                OneKeyTestKit.nextStarted(game, AuthActivity.class)).setup().get();

        // The extra button must close the carrier page and open the web login that openedPage
        // finds.
        page.findViewById(ResourceHelper.getId("m4399_ope_extra_login_left")).performClick();
        assertTrue(page.isFinishing());
        logInOnPage(openedPage(game), "bob", "secret", "13800000002");
        waitUntil(() -> status(game).contains("logged in as bob"));
    }

    @Test
    public void backOnTheCarrierPageEndsTheLoginWith25() throws Exception {
        UnityPlayerActivity game = startGame();
        OneKeyTestKit.loadConfig("", "unicom");
        List<Result<UserModel>> results = new ArrayList<>();
        // Calls AccountFlow.login directly, so the raw Result with its code is seen instead of the
        // status text.
        AccountFlow.login(game, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                results.add(result);
            }
        });
        click(waitForDialogNamed("AgreementDialog"), "m4399_id_tv_positive");

        // Back is pressed right after setup, without a login click.
        Robolectric.buildActivity(CuLoginActivity.class, OneKeyTestKit.nextStarted(game, CuLoginActivity.class))
                .setup().get().onBackPressed();
        waitUntil(() -> !results.isEmpty());
        assertEquals(25, results.get(0).getCode());
        assertFalse(results.get(0).isSuccess());
    }

    @Test
    public void chosenAccountOfTheNumberLogsIn() throws Exception {
        // Binds two accounts to the SIM's number before the game starts, so a chooser dialog is
        // expected instead of a direct login.
        OneKeyTestKit.bindAccounts("13012345678", "alpha,beta");
        UnityPlayerActivity game = startGame();
        OneKeyTestKit.loadConfig("", "unicom");

        unicomPageFromPrompt(game);
        Dialog chooser = waitForDialogNamed("QuickLoginDialog");
        ListView list = chooser.findViewById(ResourceHelper.getId("m4399_ope_id_lv"));
        ListAdapter adapter = list.getAdapter();
        // Clicks the login view of the row whose QuickAccount is named beta; rows that are not
        // QuickAccount items are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof QuickAccount && ((QuickAccount) adapter.getItem(i)).getUsername().equals("beta")) {
                adapter.getView(i, null, list).findViewById(ResourceHelper.getId("m4399_ope_id_tv_login")).performClick();
            }
        }
        waitUntil(() -> status(game).contains("logged in as beta"));
    }
}
