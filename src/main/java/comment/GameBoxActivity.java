/*
 * A fragment with no view that, as soon as it is created, sends a router intent to an external
 * package for the game's detail page. The intent carries the game id, client id, user id, access
 * token and device id. If some activity can handle it, the intent is started for a result;
 * otherwise the host activity is finished and a download prompt appears. When the intent returns,
 * onActivityResult reports whether a review happened through DeviceManager.publicCallback, which
 * CommentDialog set, and then finishes the host.
 */
package comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.SdkKeyBuilder;
import cn.m4399.operate.provider.DeviceManager;
import dialog.ProviderBaseFragment;
import model.Result;

/**
 * Fragment 评价 intent->打开游戏盒子详情页
 */

public class GameBoxActivity extends ProviderBaseFragment {
    @Override
    protected void initViews() {
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No view is inflated; all the work happens in onCreate.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openGameBox();
    }

    private void openGameBox() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        DeviceManager deviceManager = DeviceManager.getInstance();
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", deviceManager.getConfig().gameInfo.gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", deviceManager.getUser().uid);
        intent.putExtra("client_id", deviceManager.getConfig().clientInfo.clientId);
        intent.putExtra("access_token", deviceManager.getUser().accessToken);
        intent.putExtra("device_id", deviceManager.getSdkUdid());
        // The trace key is added and the intent started only when it can be handled. The request
        // code 0 is not checked in onActivityResult. When the intent cannot be handled, the host
        // is finished before the download prompt opens on DeviceManager's current activity.
        if (ActivityUtils.canHandleIntent(intent)) {
            String traceKey = new SdkKeyBuilder()
                    .appendSuffix(getString(ResourceHelper.stringId("m4399_ope_comment_trace")))
                    .build();
            intent.putExtra("intent_external_trace", traceKey);
            Logger.info("Use GameBox Intent, action=[%s], extra=[%s]",
                    intent.getAction(), intent.getExtras());
            //跳转
            startActivityForResult(intent, 0);
        } else {
            //关闭当前页面
            finishActivity();
            //open download
            new GameCenterDownloader()
                    .downloadWithCode(
                            DeviceManager.getInstance().getActivity(),
                            ResourceHelper.getString(ResourceHelper.stringId("m4399_ope_game_box_down_msg_ask")),
                            false, ResourceHelper.stringId("m4399_ope_comment_trace"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 版本大于等于 6.7.0.0 时, 使用数据同步，判断是否评价成功
        if (SdkInfo.compareVersion(SdkInfo.getBoxVersionName(), "6.7.0.0") >= 0) {
            DeviceManager.getInstance().commentManager.requestCheckState(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    // Success makes CommentDialog count a showing, dismiss and toast
                    // commentSuccessText; failure only toasts notCommentText.
                    DeviceManager.getInstance().publicCallback
                            .onResult(result.isSuccess() ? Result.SUCCESS : Result.FAILURE);
                }
            });
        } else {
            DeviceManager.getInstance().publicCallback.onResult(Result.SUCCESS);
        }
        // requestCheckState is asynchronous, so the host may finish before the server's answer
        // reaches publicCallback.
        finishActivity();
    }
}
