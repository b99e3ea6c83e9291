package app.flow2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.ui.AbsActivity;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.CompletionCallback;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.RemoteConfig;
import model.Result;

/**
 * Drives the pad purchase check: in the remote config's pad mode the game goes on only after
 * {@link FlowFragment} has walked its steps (network, game box, purchase) and the game box has
 * answered that this game is purchased.
 */
public class FlowController {

    /** The game box, the other app that answers the purchase check. */
    static final String GAME_BOX = "com.m4399.gamecenter";
    /** The game box's purchase check; it answers through onActivityResult, request code 2. */
    static final String ACTION_VERIFY = "com.m4399.gamecenter.action.PURCHASE_VERIFY";

    /**
     * Told SUCCESS once the purchase is verified.
     */
    static CompletionCallback<Void> callback;

    /**
     * Outside pad mode the game goes on at once; in pad mode the check's page opens and the
     * callback waits for it.
     */
    public static void start(@NonNull Activity activity, @NonNull CompletionCallback<Void> cb) {
        RemoteConfig config = DeviceManager.getInstance().getConfig();
        if (config == null || !config.pad.enabled) {
            cb.onComplete(Result.SUCCESS);
            return;
        }
        callback = cb;
        AbsActivity.newBuilder(activity, OperateActivity.class).setFragment(FlowFragment.class).start();
    }

    /**
     * The game box's user is not logged in: open the game box, where the user logs in.
     */
    static void login(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(GAME_BOX);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Not purchased: open the game's page in the game box, where it is bought.
     */
    static void purchase(Context context) {
        if (context instanceof Activity) {
            new GameBoxLauncher().withGameDetail().dispatch((Activity) context);
        }
    }

    /**
     * Asks the game box whether this game is purchased. A game box that cannot answer counts as
     * a failed check, which the user may retry.
     */
    static void startVerify(FlowFragment fragment) {
        Intent intent = new Intent(ACTION_VERIFY);
        intent.setPackage(GAME_BOX);
        DeviceManager manager = DeviceManager.getInstance();
        if (manager.getConfig() != null) {
            intent.putExtra("client_id", manager.getConfig().oauth.clientId);
            intent.putExtra("game_id", manager.getConfig().game.gameId);
        }
        intent.putExtra("game_key", OperateCore.getInstance().getConfig().getGameKey());
        intent.putExtra("package_name", fragment.requireContext().getPackageName());
        if (!ActivityUtils.isAlive(fragment.getActivity())) {
            return;
        }
        try {
            fragment.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            fragment.onActivityResult(2, Activity.RESULT_CANCELED, null);
        }
    }
}
