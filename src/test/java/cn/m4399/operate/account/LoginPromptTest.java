/*
 * Each test starts from a fresh process with the game running and no user logged in, then drives
 * the login flow through its dialogs. The first test completes the flow end to end and checks the
 * greeting popup. The other three call the flow directly with a recording callback and stop it at
 * the agreement, at loading the login pages, or on the page itself, then check the code handed
 * back.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.UserModel;
import model.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Login from the prompt that init shows to a game with no user: the server's agreement, the web
 * login page, its OAuth callback; and the codes a caller gets when it does not get that far.
 */
@RunWith(ProcessPerTest.class)
public class LoginPromptTest {
    private UnityPlayerActivity game;
    /**
     * Every result the callback receives is appended here, and the tests read only the first.
     */
    private final List<Result<UserModel>> results = new ArrayList<>();
    private final Callback<UserModel> caller = new Callback<UserModel>() {
        @Override
        public void onResult(Result<UserModel> result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
    }

    @Test
    public void promptAgreementAndLoginPageLogTheGameIn() throws Exception {
        assertTrue(status(game).contains("init: not logged in"));
        Dialog agreement = agreementFromPrompt("请先登录");
        assertEquals("用户协议", text(agreement, "m4399_ope_id_atv_title"));
        click(agreement, "m4399_id_tv_positive");

        logInOnPage(openedPage(game), "alice", "secret", "13800000001");
        waitUntil(() -> status(game).contains("logged in as alice"));

        // The clock is run 3 s so the greeting popup is up before the latest popup is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        PopupWindow greeting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((TextView) greeting.getContentView()).getText().toString().contains("alice"));
    }

    @Test
    public void refusingTheAgreementGivesCode24() {
        // Calling login directly with a callback skips the init prompt, and the result goes to the
        // recording list.
        AccountFlow.login(game, 10, caller);
        click(waitForDialog(AgreementDialog.class), "m4399_id_tv_negative");

        waitUntil(() -> !results.isEmpty());
        // Declining the agreement ends the flow with code 24 as a failed result.
        assertEquals(24, results.get(0).getCode());
        assertFalse(results.get(0).isSuccess());
    }

    @Test
    public void unreachableLoginPagesGiveCode23() throws Exception {
        // Set before login, so the check for login pages finds none online.
        post("https://m.4399api.com/stub/login-pages", "online=0");
        AccountFlow.login(game, 10, caller);
        click(waitForDialog(AgreementDialog.class), "m4399_id_tv_positive");

        waitUntil(() -> !results.isEmpty());
        assertEquals(23, results.get(0).getCode());
        // Both the code and the message the caller gets reflect the URL-error case.
        assertEquals(ResourceHelper.getString("m4399_ope_account_url_error"), results.get(0).getMessage());
    }

    @Test
    public void backBeforeThePageLoadsCancelsWithCode18() {
        AccountFlow.login(game, 10, caller);
        click(waitForDialog(AgreementDialog.class), "m4399_id_tv_positive");
        OperateActivity page = openedPage(game);

        // Back is pressed before the page has loaded, so the flow cancels with code 18 and the
        // page activity finishes.
        page.onBackPressed();
        waitUntil(() -> !results.isEmpty());
        assertEquals(18, results.get(0).getCode());
        assertTrue(page.isFinishing());
    }
}
