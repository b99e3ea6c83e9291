package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

import cn.m4399.operate.provider.DeviceManager;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A finished login is counted: the login's mark is sent to the statistics server, with the game
 * key and the device's udid, once the game has been told.
 */
@RunWith(ProcessPerTest.class)
public class LoginStatisticsTest {

    @Test
    public void loginMarkReachesTheStatisticsServer() throws Exception {
        newProcess();
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "ivan", "13800000016");

        waitUntil(() -> loginReport() != null);
        Map<String, String> report = loginReport();
        assertEquals(GAME_KEY, report.get("game_key"));
        assertEquals(DeviceManager.getInstance().getUdid(), report.get("udid"));
    }

    private static Map<String, String> loginReport() {
        for (Map<String, String> report : GameServer.received("/c.jpg")) {
            if ("login".equals(report.get("mark"))) {
                return report;
            }
        }
        return null;
    }
}
