package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import cn.m4399.operate.PayStatusManager;
import cn.m4399.operate.PendingOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.shadows.ShadowLooper;

/**
 * With pay on, the pay config loads for the logged-in user; an order the billing stand-in calls
 * unpaid credits nothing, and once the test marks it paid the user center's recharge notice is due.
 */
@RunWith(ProcessPerTest.class)
public class PayStatusAfterLoginTest {

    @Test
    public void payConfigLoadsAndOnlyAPaidOrderFinishesThePayment() throws Exception {
        newProcess("pay=1");
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "dave", "13800000008");
        final PayStatusManager pay = PayStatusManager.getInstance();
        waitUntil(() -> pay.getPayConfig() != null && pay.getOrderHistory() != null);
        assertEquals("union-" + GAME_KEY, pay.getPayConfig().gameUnion);
        assertTrue(pay.getPayConfig().toString().contains("钱包"));

        pay.getOrderHistory().add(new PendingOrder("order-1", System.currentTimeMillis()));
        checkOrders();
        assertFalse(pay.isEnabled());

        post("https://pay.vendor.example/stub/pay-paid", "order_id=order-1");
        checkOrders();
        assertTrue(pay.isEnabled());
        assertTrue(pay.getOrderHistory().pending().isEmpty());
    }

    /**
     * The order monitor asks every 10 s on the main looper's clock; the answer comes back on it.
     */
    private static void checkOrders() throws Exception {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
