/*
 * Checks that a udid set through one GameUdidStore survives recreating the activity and is read
 * back by a new store after its init.
 */
package cn.m4399.operate.provider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import cn.m4399.operate.ViewInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's own preferences keep what one store wrote for another to read after the activity
 * restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameUdidStoreTest {

    @Test
    public void udidWrittenBeforeRestartIsReadAfterIt() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ViewInflater.install(new ViewInflater.Builder(game.get().getApplicationContext()));
        new GameUdidStore().set("u-4711");

        game.recreate();
        // ViewInflater is installed again with the recreated activity's application context before
        // the new store is made and read.
        ViewInflater.install(new ViewInflater.Builder(game.get().getApplicationContext()));
        GameUdidStore store = new GameUdidStore();
        store.init();

        assertEquals("u-4711", store.get());
    }
}
