package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import model.Result;
import app.ui.AbsDialog;
import cn.m4399.operate.extension.index.LandscapeWebPage;
import cn.m4399.operate.provider.DeviceManager;

/**
 * Builder for jumping into the game center app. Each with* intent setter replaces the previous
 * intent, so the last call wins. dispatch tries the intent first, then htmlUrl, then the download
 * page for fallbackKey.
 */
public class GameBoxLauncher {

    private Intent intent;
    /**
     * Set from the game config at construction. withGameDetail, withActivity, withWebview,
     * withGiftId and withPublish keep this default; the other setters replace it.
     */
    private String fallbackKey = GameCenterDownloader.getGameConfig().emptyDescription;
    private String externalTrace;
    private String htmlUrl;
    private boolean useHtmlDialog;
    private CharSequence dialogTitle;
    private boolean landscape;

    @NonNull
    private Intent buildGiftIntent(int giftId) {
        // uid, token and client id are read when the intent is built, not when it is launched.
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId); // 礼包ID
        intent.putExtra("uid", provider().getUser().uid); // 调用用户用户uid
        intent.putExtra("access_token", provider().getUser().accessToken); // 用户access_token
        // 调用应用key   String  android:client_id=“client_id” 类型:string
        intent.putExtra("client_id", provider().getConfig().appInfo.clientId);
        return intent;
    }

    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ZONE_TOPIC");
        intent.putExtra("game_id", provider().getConfig().gameInfo.gameId);
        return intent;
    }

    @NonNull
    private Intent buildGameDetailIntent(@NonNull String userGameK) {
        Intent intent = new Intent("com.m4399.gamecenter.action.GAME_DETAILS");
        // game_id is a String here, while the other builders put gameInfo.gameId as an int.
        intent.putExtra("game_id", userGameK);
        intent.putExtra("device_id", provider().getSdkUdid());
        /*
          动作 action入参：com.m4399.gamecenter.action.GAME_DETAILS
         动作 action入参：游戏id字段
         game_id:
         device_id:
         */
        return intent;
    }

    /**
     * @return Intent object.
     */
    private Intent buildForumIntent() {
        /*
        动作 action入参：com.m4399.gamecenter.action.FORUMS_DETAILS
        圈子 id 字段：
        circle_id:
        板块 id 字段：
        forums_id:
        用户 uid 字段：
        uid:
        用户 access_token 字段：
        access_token:
        游戏 id 字段：
        game_id:
        客户端的 id 字段：
        device_id:
        应用唯一性标识字段：
        client_id
         */
        Intent intent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
        // 圈子 id 字段：
        intent.putExtra("circle_id", provider().getConfig().gameInfo.circleId);
        // 板块 id 字段：
        intent.putExtra("forums_id", provider().getConfig().gameInfo.forumsId);
        // 用户 uid 字段：
        intent.putExtra("uid", provider().getUser().uid);
        // 用户 access_token 字段：
        intent.putExtra("access_token", provider().getUser().accessToken);
        // 游戏 id 字段：
        intent.putExtra("game_id", provider().getConfig().gameInfo.gameId);
        // 客户端的 id 字段device_id：
        intent.putExtra("device_id", provider().getSdkUdid());
        // 应用唯一性标识字段：
        intent.putExtra("client_id", provider().getConfig().appInfo.clientId);
        return intent;
    }

    /**
     * @return Intent object.
     */
    private Intent buildActionIntent(String action) {
        /*
        - key: client_id, value: 应用信息中的clientId
        - key: game_id, value: 游戏id
        - key: uid, value: 用户uid
        - key: access_token, value: 用户 token
        - key: device_id, value: 设备 id
         */
        Intent intent = new Intent(action);
        // 调用应用key   String  android:client_id=“client_id” 类型:string
        intent.putExtra("client_id", provider().getConfig().appInfo.clientId);
        // 调用当前游戏id
        intent.putExtra("game_id", provider().getConfig().gameInfo.gameId);
        // 调用用户uid
        intent.putExtra("uid", provider().getUser().uid);
        // 用户请求 token
        intent.putExtra("access_token", provider().getUser().accessToken);
        // 设备id
        intent.putExtra("device_id", provider().getSdkUdid());
        return intent;
    }

    /**
     * The Landing page of the game.
     *
     * @return Intent object.
     */
    private Intent buildGameActivityIntent(int tabIndex, int gameId) {
        /*
            - 包名：com.m4399.gamecenter
            - key: routerUrl, value: gamedetail/activity
            - key: game_id, value: 游戏id
            - key: com.m4399.gamecenter.tab.current.item, value: 默认选中tab
         */
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        // tabIndex picks the tab shown first: withGameBoxHome passes 0 and withStrategy passes 1.
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tabIndex);
        return intent;
    }

    /**
     * The Landing page of specific article.
     *
     * @return Intent object.
     */
    private Intent buildPostDetailIntent(int postId, int forumId, String from) {
        /*
         - 在游戏中心跳转到帖子详情页面
         - key: routerUrl, value: gamehub/post_detail
         - key: intent.extra.gamehub.post.id, value: 帖子id
         - key: intent.extra.gamehub.forums.id, value: 板块id
         */
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumId);
        if (TextHelper.allNotEmpty(from)) {
            // adds from if exists.
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }
        return intent;
    }

    private Intent buildWebviewIntent(int toolId, String toolTitle, String url) {
        /*
            - 包名：com.m4399.gamecenter
            - key: routerUrl, value: game/tool/webview
            - key: intent.extra.game.tool.id, value: 工具id
            - key: intent.extra.webview.title, value: 前端标题
            - key: intent.extra.webview.url, value: 网页URL
         */
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        // setPackage limits resolution to the game center package. The gift, game-activity, post
        // and activity ROUTER intents do not set it.
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");
        // -1 means no tool id, and a null title leaves its extra out; the url extra is always put,
        // even when null.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (toolTitle != null) {
            intent.putExtra("intent.extra.webview.title", toolTitle);
        }
        intent.putExtra("intent.extra.webview.url", url);
        return intent;
    }

    /**
     * The Landing page of specific coupon.
     *
     * @return Intent object.
     */
    private Intent buildCouponIntent(String coupon) {
        /*
        - 在游戏中心跳转到优惠券页面
        - 包名：com.m4399.gamecenter
        - key: routerUrl, value: coupon/center
        - key: client_id, value: clientId appInfo
        - key: game_id, value: sdk.getConfig().gameInfo.gameId
        - key: uid, value: user.uid
        - key: access_token, value: user.accessToken
        - key: device_id, value: deviceInfo.model
         */
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", provider().getConfig().appInfo.clientId);
        intent.putExtra("game_id", provider().getConfig().gameInfo.gameId);
        intent.putExtra("uid", provider().getUser().uid);
        intent.putExtra("access_token", provider().getUser().accessToken);
        intent.putExtra("device_id", provider().getSdkUdid());
        intent.putExtra("coupon_id", coupon);
        return intent;
    }

    /*
        包名：com.m4399.gamecenter
        routerUrl:playervideo/publish
        // 游戏 id
        intent.extra.game.id
        // 游戏 名称
        intent.extra.game.name
        // 游戏 logo
        intent.extra.game.icon
        // 圈子 id
        intent.extra.gamehub.id
        // 板块 id
        intent.extra.game.forums.id
        // 是否展示投稿关键字
        intent.extra.show.contribute
        // 视频路径、封面、大小、时长
        video_path, video_cover, video_size, video_duration
        // 上屏标志
        intent_open_home
     */
    private Intent buildPublishIntent(String cover, String videoPath, String gameCover, long size, int duration) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", provider().getConfig().gameInfo.gameId);
        intent.putExtra("intent.extra.game.name", provider().getConfig().appInfo.gameName);
        // cover fills the game icon extra, and gameCover fills video_cover.
        intent.putExtra("intent.extra.game.icon", cover);
        intent.putExtra("intent.extra.gamehub.id", provider().getConfig().gameInfo.circleId);
        intent.putExtra("intent.extra.game.forums.id", provider().getConfig().gameInfo.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_cover", gameCover);
        intent.putExtra("video_size", size);
        intent.putExtra("video_duration", duration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    /**
     * Each path completes the callback: SUCCESS after startActivity, FAILURE when the activity is
     * gone or starting throws.
     */
    private void launchGameBox(Activity activity, Callback<Void> callback) {
        Logger.debugLongFormatted("Use GameBox Intent, action=[%s], extra=[%s]",
                intent.getAction(), intent.getExtras());
        try {
            if (ActivityUtils.isAlive(activity)) {
                activity.startActivity(intent);
                ViewInflater.AnimConfig anim = ViewInflater.getAnimConfig();
                // Must follow startActivity directly for the transition to apply to this launch.
                activity.overridePendingTransition(anim.enterAnim, anim.exitAnim);
                callback.onComplete(Result.SUCCESS);
            } else {
                UiHelper.showToast(ResourceHelper.getStringRes("m4399_ope_game_box_start_error_activity"));
                Logger.debugLong("page error, retry later");
                callback.onComplete(Result.FAILURE);
            }
        } catch (Exception e) {
            UiHelper.showToast(ResourceHelper.getStringRes("m4399_ope_game_box_start_error"));
            e.printStackTrace();
            new ErrorReportBuilder().withAction("operate.gamebox.launch_app")
                    .withIntent(intent)
                    .withError(e)
                    .withEntry(activity.getClass().getSimpleName())
                    .send();
            callback.onComplete(Result.FAILURE);
        }
    }

    /*
     * 动作 action 入参： com.m4399.gamecenter.action.ROUTER
     * routerUrl：activities/detail
     * intent.extra.activity.id： 活动 id
     * intent.extra.activity.url： 活动链接
     */
    private Intent buildActivityIntent(int activityId, String activityUrl) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", activityId);
        intent.putExtra("intent.extra.activity.url", activityUrl);
        return intent;
    }

    /**
     * Landing page of the post in zone topic.
     *
     * @return Gamebox link builder.
     */
    public GameBoxLauncher withZoneTopic() {
        fallbackKey = GameCenterDownloader.getGameConfig().gameForumMsg;
        intent = buildZoneTopicIntent();
        return this;
    }

    /**
     * Landing page of the game.
     *
     * @return The builder itself.
     */
    public GameBoxLauncher withGameActivity(int gameId) {
        fallbackKey = GameCenterDownloader.getGameConfig().websiteMsg;
        intent = buildGameActivityIntent(0, gameId);
        return this;
    }

    /**
     * Lading page of sdk's specific user club info.
     *
     * @return The builder itself.
     */
    public GameBoxLauncher withGameForum() {
        dialogTitle = ResourceHelper.getString(ResourceHelper.getStringRes("m4399_ope_game_box_game_forum"));
        fallbackKey = GameCenterDownloader.getGameConfig().gameForumMsg;
        intent = buildForumIntent();
        return this;
    }

    /**
     * Landing page of sdk's specific gifts.
     *
     * @return The builder itself.
     */
    public GameBoxLauncher withGift(String giftAction) {
        // A GAME_DETAILS action only adds a toast; the intent is still built and the gift key is
        // still used.
        if (giftAction.contains("GAME_DETAILS")) {
            // 这里单独处理 GameDetail gift
            UiHelper.showToast(ResourceHelper.getStringRes("m4399_ope_game_box_no_gift"));
        }
        dialogTitle = ResourceHelper.getString(ResourceHelper.getStringRes("m4399_ope_game_box_gift"));
        fallbackKey = GameCenterDownloader.getGameConfig().giftBagMsg;
        intent = buildActionIntent(giftAction);
        return this;
    }

    private DeviceManager provider() {
        return DeviceManager.getInstance();
    }

    /**
     * True when some activity on the device answers the intent action.
     */
    public static boolean isActionAvailable(String action) {
        return ActivityUtils.canHandleIntent(new Intent(action));
    }

    public static boolean isGameBoxPackage(String packageName) {
        return ActivityUtils.matchesPackage(packageName, "com.m4399.gamecenter");
    }

    public GameBoxLauncher withStrategy() {
        dialogTitle = ResourceHelper.getString(ResourceHelper.getStringRes("m4399_ope_game_box_strategy"));
        fallbackKey = GameCenterDownloader.getGameConfig().raidersMsg;
        intent = buildDefaultGameIntent(1);
        return this;
    }

    public GameBoxLauncher withGameBoxHome() {
        fallbackKey = GameCenterDownloader.getGameConfig().websiteMsg;
        intent = buildDefaultGameIntent(0);
        return this;
    }

    private Intent buildDefaultGameIntent(int defaultPageIndex) {
        return buildGameActivityIntent(defaultPageIndex, provider().getConfig().gameInfo.gameId);
    }

    public GameBoxLauncher withGameDetail() {
        // No fallbackKey is set, so the key from construction is used when the game center can't
        // resolve this intent.
        intent = buildGameDetailIntent(String.valueOf(provider().getConfig().gameInfo.gameId));
        return this;
    }

    public GameBoxLauncher withPost(int postId, int forumId, String from) {
        fallbackKey = GameCenterDownloader.getGameConfig().gameForumMsg;
        intent = buildPostDetailIntent(postId, forumId, from);
        return this;
    }

    /**
     * @param htmlUrl The html url
     * @return The builder itself.
     */
    public GameBoxLauncher withHtmlUrl(String htmlUrl) {
        // Used by dispatch only when the intent is null or can't be resolved.
        this.htmlUrl = htmlUrl;
        return this;
    }

    /**
     * Lading page of activity.
     *
     * @return The builder itself.
     */
    public GameBoxLauncher withActivity(int activityId, String activityUrl) {
        intent = buildActivityIntent(activityId, activityUrl);
        return this;
    }

    public GameBoxLauncher withWebview(int toolId, String toolTitle, String url) {
        // useHtmlDialog matters only in dispatch's HTML branch, where it picks the tool
        // orientation key. The webview intent is still tried first.
        useHtmlDialog = true;
        intent = buildWebviewIntent(toolId, toolTitle, url);
        return this;
    }

    /**
     * @return The builder itself.
     */
    public GameBoxLauncher withCoupon(String coupon) {
        intent = buildCouponIntent(coupon);
        fallbackKey = GameCenterDownloader.getGameConfig().couponTip;
        return this;
    }

    /**
     * All other methods should not be called when this method is called.
     */
    public void launchGameBoxApp(Activity activity) {
        fallbackKey = GameCenterDownloader.getGameConfig().downMsgAsk;
        // Replaces any intent set earlier. getLaunchIntentForPackage returns null when the app is
        // not installed, which sends dispatch to the HTML or download branch.
        intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        dispatch(activity);
    }

    /**
     * Start GameBox with the specified Intent, otherwise go to the download page.
     *
     * @param activity Context.
     * @param callback Notified with the launch result.
     */
    public void launch(Activity activity, Callback<Void> callback) {
        // Unlike dispatch, this ignores htmlUrl, adds no external trace and runs on the caller's
        // thread. On the download path the callback is never called.
        Intent intent = this.intent;
        if (intent != null && ActivityUtils.canHandleIntent(intent)) {
            launchGameBox(activity, callback);
        } else {
            new GameCenterDownloader().downloadWithCode(activity, fallbackKey, false,
                    ResourceHelper.getStringRes("m4399_ope_game_box_from_publish"));
        }
    }

    /**
     * Dispatch GameBox landing page.
     *
     * @param activity Context.
     */
    public void dispatch(Activity activity) {
        // Runs on the UI thread and tries the branches in order: a resolvable intent, then
        // htmlUrl, then download with fallbackKey.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Use specified Intent to start GameBox.
                if (intent != null && ActivityUtils.canHandleIntent(intent)) {
                    // The external trace is attached only on this path; launch() does not add it.
                    intent.putExtra("intent_external_trace", externalTrace);
                    // The launch result is ignored, and onDialogShown(false) is called even when
                    // starting failed.
                    launchGameBox(activity, new Callback<Void>() {
                        @Override public void onComplete(Result<Void> response) {
                        }
                    });
                    onDialogShown(false);

                } else if (!TextUtils.isEmpty(htmlUrl)) { // Use specified HTML url with dialog.
                    if (useHtmlDialog) {
                        LandscapeWebPage.openLandscapeUrl(activity, dialogTitle, htmlUrl, "toolHtmlDialogOrientation");

                    } else {
                        // landscape is checked only when useHtmlDialog is false.
                        if (landscape) {
                            LandscapeWebPage.openLandscapeUrl(activity, dialogTitle, htmlUrl, "htmlDialogOrientation");

                        } else {
                            new dialog.SupportFragment(activity, htmlUrl,
                                    new AbsDialog.DialogBuilder().setTitle(dialogTitle)).show();
                        }
                    }
                    onDialogShown(true);

                } else {
                    new GameCenterDownloader().download(activity, fallbackKey, false, externalTrace);
                }
            }
        });
    }

    /**
     * Hook for subclasses: true after an HTML page opens, false after an intent launch; not called
     * on the download path.
     */
    protected void onDialogShown(boolean shown) {
    }


    public GameBoxLauncher withExternalTrace(int from) {
        // from is a string resource id. This and withTrace overwrite each other, and the later
        // call wins.
        externalTrace = new SdkKeyBuilder().appendSuffix(ResourceHelper.getString(from)).build();
        return this;
    }

    public GameBoxLauncher withTrace(SdkKeyBuilder traceBuilder) {
        externalTrace = traceBuilder.build();
        return this;
    }

    public GameBoxLauncher withTitle(CharSequence title) {
        this.dialogTitle = title;
        return this;
    }

    @NonNull
    public GameBoxLauncher withGiftId(int giftId) {
        intent = buildGiftIntent(giftId);
        return this;
    }

    public GameBoxLauncher withPublish(String cover, String videoPath, String gameCover, long size, int duration) {
        intent = buildPublishIntent(cover, videoPath, gameCover, size, duration);
        return this;
    }

    public GameBoxLauncher withLandscape(boolean landscape) {
        this.landscape = landscape;
        return this;
    }
}
