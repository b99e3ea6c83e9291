/*
 * Checks that a VIP user's login shows a notice dialog filled with the server's title, tips and
 * multi-line content, and that the notice's button closes it and leads to the coupon dialog. The
 * coupon endpoint's answer is set before the game starts, so it is already in place when the login
 * triggers the notice.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;

/**
 * A VIP user's login brings the server's VIP notice; its button opens the notice's link and goes on
 * to the VIP coupons.
 */
@RunWith(ProcessPerTest.class)
public class VipNoticeAfterLoginTest {

    @Test
    public void vipNoticeShowsTheServersTextAndItsButtonGoesOnToTheCoupons() throws Exception {
        newProcess();
        // Asks for both a VIP notice and VIP coupons in the answer; the coupon dialog awaited at
        // the end depends on the second flag.
        post("https://api.example/stub/coupons", "vip_notice=1&vip_coupons=1");
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "erin", "13800000009");

        Dialog notice = waitForDialogNamed("VipNoticeDialog");
        assertEquals("会员通知", text(notice, "m4399_ope_id_tv_vip_notice_title"));
        assertTrue(text(notice, "m4399_ope_id_tv_vip_notice_tips").startsWith("会员提示："));
        assertEquals("第一行\n第二行", text(notice, "m4399_ope_id_tv_vip_notice_content"));
        click(notice, "m4399_ope_id_btn_vip_notice");
        // The button must dismiss the notice before the coupon dialog is awaited.
        assertFalse(notice.isShowing());
        waitForDialogNamed("VipCouponDialog");
    }
}
