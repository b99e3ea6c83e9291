/*
 * Loads an image from GameServer into a NetworkImageView through ViewInflater's image loader. It
 * then loads the same URL into a second view to check that the cached copy is used at once and
 * passed through the transformer. The first load finishes in the background, so the test runs UI
 * tasks until a BitmapDrawable appears.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import cn.m4399.operate.ViewInflater;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NetworkImageViewTest {

    @Test
    public void imageLoadsFromServerIntoViewAndItsCachedCopyShowsTransformed() throws Exception {
        GameServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The loader is reached through ViewInflater, so it is installed with the application
        // context before any view loads.
        ViewInflater.install(new ViewInflater.Builder(context));
        NetworkImageView view = new NetworkImageView(context, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The URL asks for a 12 by 7 image, and the bitmap's size is then checked against those
        // numbers.
        ViewInflater.getImageLoader().setUrl("https://sdk-tj.img.example/image?w=12&h=7&color=ff0000").into(view);
        // Up to 1500 rounds of 10 ms; delayed UI tasks run too, so a delivery posted with a delay
        // is not missed.
        for (int i = 0; i < 1500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(12, bitmap.getWidth());
        assertEquals(7, bitmap.getHeight());

        // The same image again comes from the memory cache, at once, and shows transformed.
        ColorDrawable transformed = new ColorDrawable(Color.BLUE);
        NetworkImageView again = new NetworkImageView(context, null);
        again.setLayoutParams(view.getLayoutParams());
        ViewInflater.getImageLoader().setUrl("https://sdk-tj.img.example/image?w=12&h=7&color=ff0000")
                .setTransformers(drawable -> transformed).into(again);
        // No looper is run before this check, so the transformed drawable must have been set at
        // once from the memory cache.
        assertSame(transformed, again.getDrawable());
    }
}
