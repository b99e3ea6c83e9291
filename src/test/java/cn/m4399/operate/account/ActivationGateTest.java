package cn.m4399.operate.account;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import cn.m4399.operate.Md5Util;
import cn.m4399.operate.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import cn.m4399.operate.ProcessPerTest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Activation on in the remote config: after login the key dialog holds the game, and no key
 * passes (the server's check always refuses).
 */
@RunWith(ProcessPerTest.class)
public class ActivationGateTest {

    @Test
    public void keysAreRefusedAndTheGameStaysClosed() throws Exception {
        newProcess("ea=1");
        UnityPlayerActivity game = startGame();
        click(agreementFromPrompt("请先登录"), "m4399_id_tv_positive");
        logInOnPage(openedPage(game), "heidi", "secret", "13800000006");

        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .findViewById(ResourceHelper.getId("m4399_ea_activation_id_cdk_edt_dialog_input")) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("激活 local-game", text(dialog, "m4399_ea_activation_id_tv_dialog_title"));

        // A key failing the local checksum is refused with its message, before any request.
        enter(dialog, "ABCDEFGHIJ");
        assertEquals(ResourceHelper.getString("m4399_ea_activation_invalid"), ShadowToast.getTextOfLatestToast());

        // A well-formed key is sent, and the server refuses it.
        String body = "ABCDEFGHIJK";
        enter(dialog, body + Md5Util.md5OfString(body).charAt(0));
        waitUntil(() -> "激活码无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(dialog.isShowing());
        assertFalse(status(game).contains("logged in as"));
    }

    private static void enter(Dialog dialog, String key) {
        ((TextView) dialog.findViewById(ResourceHelper.getId("m4399_ea_activation_id_cdk_edt_dialog_input"))).setText(key);
        dialog.findViewById(ResourceHelper.getId("m4399_ea_activation_id_btn_dialog_confirm")).performClick();
        ShadowLooper.idleMainLooper();
    }
}
