package cn.m4399.operate;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/**
 * The image popups a login brings show the server's images one at a time: a tap runs the popup's
 * action and, once its target takes the focus, the next one shows; a shown popup leaves the queue,
 * and closing the last ends the dialog.
 */
@RunWith(ProcessPerTest.class)
public class ImagePopupAfterLoginTest {

    @Test
    public void popupsShowInTurnTheirTapActsAndEachShowsOnce() throws Exception {
        newProcess();
        post("https://api.example/stub/popups", "count=2");
        UnityPlayerActivity game = startGame();
        logInFromPrompt(game, "grace", "13800000011");

        Dialog popup = waitForDialogNamed("ImagePopupDialog");
        assertEquals(10, shownWidth(popup));
        ImageView image = popup.findViewById(ResourceHelper.getId("m4399_ope_special_shaped_iv_pic"));
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
        image.dispatchTouchEvent(down);
        down.recycle();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("POPUP1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The tapped popup's target takes the focus: the next popup shows; a later focus loss
        // without a tap keeps it.
        popup.onWindowFocusChanged(false);
        assertEquals(20, shownWidth(popup));
        popup.onWindowFocusChanged(false);
        assertEquals(20, shownWidth(popup));
        assertEquals(1, PopupQueue.items.size());

        click(popup, "m4399_ope_special_shaped_iv_close");
        assertFalse(popup.isShowing());
        assertTrue(PopupQueue.items.isEmpty());
    }

    private static int shownWidth(Dialog popup) {
        ImageView image = popup.findViewById(ResourceHelper.getId("m4399_ope_special_shaped_iv_pic"));
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
