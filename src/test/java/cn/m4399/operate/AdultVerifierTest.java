/*
 * Logs in through the prompt and checks two things: the server's adult answer is requested with
 * the user's session state, and AdultVerifier keeps that answer. After the session is ended on the
 * server, a new check calls back false, and the kept answer becomes false too.
 */
package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.provider.DeviceManager;
import gameserver.GameServer;
import model.Result;

/**
 * The adult check login makes: the server's answer for the user's session is kept, and each
 * check hands it to its caller.
 */
@RunWith(ProcessPerTest.class)
public class AdultVerifierTest {

    @Test
    public void loginKeepsTheServersAnswerAndACheckHandsItOn() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "gina", "13800000031");
        String state = DeviceManager.getInstance().getUser().state;
        // The first isAdult request the server received carried the logged-in user's state.
        assertEquals(state, GameServer.received("/openapiv2/oauth-isAdult.html").get(0).get("state"));
        assertTrue(AdultVerifier.isAdult());

        // Posts the session's state to oauth-out, so the next check gets false where login got
        // true.
        post("https://m.4399api.com/openapiv2/oauth-out.html", "state=" + state);
        List<Boolean> answers = new ArrayList<>();
        AdultVerifier.checkAdult(new Callback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                answers.add(result.getData());
            }
        });
        // checkAdult answers through its callback asynchronously, so the test waits for the first
        // answer.
        waitUntil(() -> !answers.isEmpty());
        assertFalse(answers.get(0));
        assertFalse(AdultVerifier.isAdult());
    }
}
