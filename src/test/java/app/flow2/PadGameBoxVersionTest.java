package app.flow2;

import static cn.m4399.operate.account.AccountTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import cn.m4399.operate.ProcessPerTest;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The pad check reads the game box's version as numbers: 10.1.0 is above the 3.8.1 it needs.
 */
@RunWith(ProcessPerTest.class)
public class PadGameBoxVersionTest {

    @Test
    public void gameBoxTenIsNewEnoughForThePadCheck() throws Exception {
        newProcess("privacy=0", "pad=1");
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "10.1.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(box);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity page = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals("游戏盒已安装", title(page, 1));
    }

    private static String title(Activity page, int index) {
        LinearLayout steps = page.findViewById(ResourceHelper.getViewId("m4399_pad_id_ll_item"));
        return ((TextView) steps.getChildAt(index).findViewById(ResourceHelper.getViewId("m4399_pad_tv_title")))
                .getText().toString();
    }
}
