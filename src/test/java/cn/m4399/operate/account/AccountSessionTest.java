/*
 * Checks a logged-in user's session across restarts, switches and logouts, with each test in its
 * own JVM through ProcessPerTest. setUp resets the SDK's statics and the server's switches with
 * newProcess, starts the game and logs bob in from the login prompt. A later newProcess followed
 * by startGame plays a restart in the same JVM. Results are read from the game's status text,
 * DeviceManager's saved user and the requests GameServer received.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;

import cn.m4399.operate.Callback;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import gameserver.GameServer;
import model.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.shadows.ShadowToast;

/**
 * A logged-in user across starts, switches and logouts.
 */
@RunWith(ProcessPerTest.class)
public class AccountSessionTest {
    /**
     * The first game activity, in which setUp has logged bob in.
     */
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        newProcess();
        game = startGame();
        logInFromPrompt(game, "bob", "13800000002");
    }

    @Test
    public void laterStartLogsTheSavedUserInWithoutThePage() throws Exception {
        newProcess();
        UnityPlayerActivity next = startGame();

        assertTrue(status(next).contains("init: logged in as bob"));
        // No started activity means the login page was not opened.
        assertEquals(null, shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void savedUserTheServerNoLongerAcceptsIsClearedAndPromptShowsAgain() throws Exception {
        // Ends the saved user's session on the server by its state before the restart, so the
        // server refuses that user on the next start.
        post("https://m.4399api.com/openapiv2/oauth-out.html", "state=" + DeviceManager.getInstance().getUser().state);
        newProcess();
        UnityPlayerActivity next = startGame();

        assertTrue(status(next).contains("init: not logged in"));
        assertFalse(DeviceManager.getInstance().getUser().isValid());
        assertEquals("请先登录", text(loginPrompt(), "m4399_id_tv_dialog_title"));
    }

    @Test
    public void switchLogsTheSecondUserInAndTellsTheGameItWasASwitch() throws Exception {
        // The callback is ignored; the switch is seen through the game's status text and the saved
        // user.
        AccountFlow.quickLogin(game, 22, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
        click(waitForDialog(AgreementDialog.class), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "erin", "secret", "13800000003");

        waitUntil(() -> status(game).contains("switched to erin"));
        assertEquals("erin", DeviceManager.getInstance().getUser().name);
    }

    @Test
    public void nextLoginSendsTheNamesLoggedInBefore() {
        // These are the oauth requests so far; the first one after this index belongs to this
        // login.
        int before = GameServer.received("/openapiv2/oauth.html").size();
        AccountFlow.login(game, 10, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
        click(waitForDialog(AgreementDialog.class), "m4399_id_tv_positive");

        waitUntil(() -> GameServer.received("/openapiv2/oauth.html").size() > before);
        // The usernames parameter carries the name that logged in before, bob from setUp.
        assertEquals("bob", GameServer.received("/openapiv2/oauth.html").get(before).get("usernames"));
    }

    @Test
    public void accountButtonLogsOutTellsTheServerClearsTheUserAndTellsTheGame() {
        String state = DeviceManager.getInstance().getUser().state;
        clickAccountButton(game);

        // Waits both for the game's logout report and for at least one logout request on the
        // server.
        waitUntil(() -> status(game).contains("logout") && !GameServer.received("/openapiv2/oauth-out.html").isEmpty());
        assertFalse(DeviceManager.getInstance().getUser().isValid());
        List<Map<String, String>> outs = GameServer.received("/openapiv2/oauth-out.html");
        // The last logout request carries the state the saved user had before logout.
        assertEquals(state, outs.get(outs.size() - 1).get("state"));
    }

    @Test
    public void kickOutShowsItsMessageAndLogsOut() {
        AccountFlow.showErrorMessage(game, 607, "账号已在其他设备登录");

        waitUntil(() -> status(game).contains("logout"));
        assertEquals("账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceManager.getInstance().getUser().isValid());
    }
}
