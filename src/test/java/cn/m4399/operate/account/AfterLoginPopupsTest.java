/*
 * Logs a user in on a fresh process, with the review switch on and the coupon stub configured
 * before the game starts, then checks what follows the login. Every test begins from the same
 * logged-in game built in setUp. The first walks from the VIP coupon pager to the new-coupon
 * popup, the second runs the main looper's clock until the review prompt shows, and the third
 * fetches the screen-capture config directly. Dialogs that are not public are found by their
 * class's simple name.
 */
package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ScreenCapConfigLoader;

import model.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What a login goes on to: the VIP notice request, whose "not VIP" answer brings the VIP coupons,
 * then the new-coupon popup; and the review prompt after its configured time.
 */
@RunWith(ProcessPerTest.class)
public class AfterLoginPopupsTest {
    private UnityPlayerActivity game;

    @Before
    public void setUp() throws Exception {
        // The server's switch turns the review prompt on; the login then checks it.
        newProcess("comment=1");
        // The stub is set before the game starts, so the requests the login sets off already get
        // these answers: vip_notice=0 is the not-VIP answer, vip_coupons=1 sends coupons, and
        // cycle=1 feeds the review prompt's timing.
        post("https://api.example/stub/coupons", "vip_notice=0&vip_coupons=1&cycle=1");
        game = startGame();
        // logInFromPrompt runs the whole prompt, agreement and page login, so every test starts
        // with its popups already on their way.
        logInFromPrompt(game, "carol", "13800000007");
    }

    @Test
    public void vipCouponsPagerThenNewCouponWhoseButtonTakesIt() {
        // The VIP dialog is awaited first because the notice request's not-VIP answer is what
        // brings the coupons.
        Dialog vip = waitForDialogNamed("VipCouponDialog");
        ViewPager pager = vip.findViewById(ResourceHelper.getId("m4399_ope_vip_coupon_new_viewPager"));
        // Here the pager holds two coupon pages, and the next line checks that the page indicator
        // is shown with them.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, vip.findViewById(ResourceHelper.getId("m4399_ope_vip_coupon_line_indicator")).getVisibility());
        click(vip, "m4399_ope_id_iv_coupon_close");

        // The new-coupon popup is awaited only after the VIP dialog is closed, and its name must
        // contain the game key the process was set up with.
        Dialog popup = waitForDialogNamed("CouponDialogView");
        assertTrue(text(popup, "m4399_ope_id_tv_coupon_name").contains(GAME_KEY));
        // Taking the coupon must both dismiss the popup and show the success toast.
        click(popup, "m4399_ope_id_btn_coupon_get");
        assertFalse(popup.isShowing());
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewPromptShowsAfterItsCycleAndNotTodayClosesIt() throws Exception {
        // The countdown, started once the server's answer is in, ticks on the main looper's clock.
        for (int i = 0; i < 500 && !isShowing("CommentDialog"); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        Dialog prompt = waitForDialogNamed("CommentDialog");
        click(prompt, "m4399_ope_id_btn_negative");
        assertFalse(prompt.isShowing());
        // The not-today choice is stored in prefs as a comma-separated value whose last entry must
        // be 1.
        assertTrue(Prefs.getString("key_comment_not_prompt_times", "").endsWith(",1"));
    }

    @Test
    public void screenCaptureTipsLoadFromTheServer() {
        final ScreenCapConfigLoader.ScreenCapConfig[] loaded = {null};
        // The loader is called directly, outside any dialog; the one-slot array carries the data
        // out of the callback for waitUntil to poll.
        ScreenCapConfigLoader.fetchScreenCapConfig(new Callback<ScreenCapConfigLoader.ScreenCapConfig>() {
            @Override
            public void onResult(Result<ScreenCapConfigLoader.ScreenCapConfig> result) {
                loaded[0] = result.getData();
            }
        });
        waitUntil(() -> loaded[0] != null);
        assertEquals("剪辑你的精彩片段", loaded[0].editTips);
        assertEquals(15, loaded[0].shareTime);
    }

    /**
     * True only while the newest dialog is showing and has this simple name; an older dialog with
     * the same name that is still showing does not count.
     */
    private static boolean isShowing(String simpleName) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.getClass().getSimpleName().equals(simpleName);
    }
}
