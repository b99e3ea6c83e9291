/*
 * Shows a dialog with a video thumbnail and three share channels, then carries out the chosen
 * share. showShareDialog looks up the stored record for a path. If there is none, the thumbnail is
 * decoded straight from the video; when a share is first picked, a background extraction starts
 * and the record is re-read after a 500 ms delay. The game-store channel goes through a config
 * check and hands files, or content URIs on newer systems, to a launcher; the other two send an
 * ACTION_SEND intent to a fixed component.
 */
package app.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Device;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameCenterDownloader;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ScreenCapConfigLoader;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordManager;
import app.ui.AbsDialog;
import app.ui.ActionDialog;
import model.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings({
    "ConstantConditions", "ResultOfMethodCallIgnored", "deprecation"
})
public class VideoShareDialog extends ActionDialog {

    // Static and reassigned by each showShareDialog call, so all instances share it. The delayed
    // lookups in launchChannel read the value when they run, not when they were scheduled.
    private static String videoPath;

    // Null for a video with no row yet; launchChannel may fill it after extraction, and bindBody
    // picks the thumbnail source by whether it is null.
    private VideoRecord record;
    // Set once this dialog has started an extraction. It keeps later clicks from starting another,
    // and it makes each delayed run re-read the table.
    private boolean loadRequested;
    private final Callback<Void> callback;

    VideoShareDialog(@NonNull Activity ownerActivity, VideoRecord record,
            Callback<Void> callback) {
        super(
                ownerActivity,
                new AbsDialog.DialogBuilder().setWidthRes(ResourceHelper.getDimenId("m4399_ope_dialog_width_304"))
                        .setThemeRes(ResourceHelper.getStyleId("m4399.Theme.Dialog.Base"))
                        .setLayout(ResourceHelper.getLayoutId("m4399_record_publish_dialog")));
        this.record = record;
        this.callback = callback;
        // getOwnerActivity is relied on by bindBody, the authority lookup and the share helpers.
        setOwnerActivity(ownerActivity);
    }

    // SHARED is reported before the intent is sent, so the result does not depend on whether the
    // target app completes the share.
    private void shareToComponent(String packageName, String className) {
        // General to wechat and qq
        callback.onResult(Result.SHARED);

        Uri shareUri = Uri.fromFile(new File(record.videoPath));
        // The file provider is used from API 24.
        if (Device.sdkInt >= Build.VERSION_CODES.N) {
            String authority = getOwnerActivity().getApplicationInfo().packageName
                    + "." + ViewInflater.getFileProviderInfo().authority + ".FileProvider";
            shareUri = FileProvider.getUriForFile(getOwnerActivity(), authority, new File(record.videoPath));
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM,
                shareUri);
        intent.setType("video/*");
        intent.setComponent(new ComponentName(packageName, className));
        // Started from the activity held by DeviceManager, not from this dialog's owner.
        DeviceManager.getInstance().getActivity().startActivity(intent);

        // Track click.
        ClickTrace.track(
                packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }

    // available() on a freshly opened file stream reports the bytes left to read, here the whole
    // file; any failure to open the file yields 0.
    private long getFileSize(String path) {
        long fileSize = 0;
        try (FileInputStream fis = new FileInputStream(path)) {
            fileSize = fis.available();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    // Returns op_video/<prefix>icon.jpg, creating it the first time from the icon of the app
    // owning the top running task. The path is returned whether or not the file could be written.
    private String getThumbnailPath() {
        String thumbnailPath;
        Context context = ViewInflater.getContext();
        String path = FileUtils.join(FileUtils.join(context.getExternalFilesDir(null)
                .getAbsolutePath(), "op_video"), DeviceManager.getInstance().getConfig().appInfo.prefix + "icon.jpg");
        if (!FileUtils.exists(path)) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                @SuppressWarnings("deprecation")
                List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
                // Takes the first running task's top activity; its package supplies the icon.
                String packageName = runningTasks.get(0).topActivity.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                Drawable applicationIcon = applicationInfo.loadIcon(packageManager);
                Bitmap wallBound2IconBitmap;
                // Icons that are not bitmap drawables are drawn onto a new ARGB bitmap at their
                // intrinsic size.
                if (applicationIcon instanceof BitmapDrawable) {
                    wallBound2IconBitmap = ((BitmapDrawable) applicationIcon).getBitmap();
                } else {
                    wallBound2IconBitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
                            applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(wallBound2IconBitmap);
                    applicationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    applicationIcon.draw(canvas);
                }
                File file = new File(path);
                FileOutputStream fos = new FileOutputStream(file);
                // Compressed as PNG, even though the file name ends in .jpg.
                wallBound2IconBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        thumbnailPath = path;
        return thumbnailPath;
    }

    private void openGameBox(final Activity activity) {
        // At or above the box version threshold, fetches the screen-capture config and compares
        // the clip's rounded seconds with shareTime. For example, 2600 ms rounds to 3 s, so with a
        // shareTime of 5 the tip is shown instead of sharing. Below the threshold, the box app is
        // simply launched, and a failed config fetch does nothing.
        if (SdkInfo.compareVersion(SdkInfo.getBoxVersionName(), "6.7.0") >= 0) {
            ScreenCapConfigLoader.fetchScreenCapConfig(new Callback<ScreenCapConfigLoader.ScreenCapConfig>() {
                @Override
                public void onResult(Result<ScreenCapConfigLoader.ScreenCapConfig> result) {
                    if (result.isSuccess()) {
                        // With no record yet, launchChannel starts extraction and returns here
                        // once the row can be read.
                        if (record == null) {
                            launchChannel(activity, "com.m4399.gamecenter", "");
                        } else if (Math.round(
                                (float) (record.duration) / 1000) < result.getData().shareTime) {
                            UiHelper.showToastText(result.getData().shareTips);
                            // A record this dialog extracted is removed from the table again;
                            // localOnly is false, so its files are not deleted.
                            if (loadRequested) {
                                getRecordContainer().recordStore.deleteRecord(record, false);
                            }
                        } else {
                            shareToGameBox(
                                    activity, "com.m4399.gamecenter",
                                    Math.round((float) (record.duration) / 1000));
                        }
                    }
                }
            });
        } else {
            new GameBoxLauncher().withExternalTrace(
                    ResourceHelper.getStringId(
                            "m4399_ope_game_box_from_publish"))
                    .launchGameBoxApp(activity);
        }
    }

    // Builds the three channels in a fixed order with one grid column each. Clicks are routed by
    // comparing the clicked item's label with the same string resources used here.
    private void setupChannels(final Activity activity, GridView gvChannel) {
        List<ShareItemHolder.ShareChannel> shareChannelArray = new ArrayList<>();
        shareChannelArray.add(new ShareItemHolder.ShareChannel(
                ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_share_game_store")),
                ResourceHelper.getDrawableId("m4399_ope_share_gamebox_icon")
        ));
        shareChannelArray.add(new ShareItemHolder.ShareChannel(
                ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_share_qq")),
                ResourceHelper.getDrawableId("m4399_ope_share_qq_icon")
        ));
        shareChannelArray.add(new ShareItemHolder.ShareChannel(
                ResourceHelper.getString(ResourceHelper.getStringId("m4399_record_publish_wechat")),
                ResourceHelper.getDrawableId("m4399_ope_share_weixin")
        ));
        gvChannel.setNumColumns(shareChannelArray.size());
        gvChannel.setAdapter(new CheckableListAdapter(gvChannel, shareChannelArray,
                ShareItemHolder.class, ResourceHelper.getLayoutId("m4399_ope_share_channel_item")));
        gvChannel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offline, only a toast is shown and no channel is tried.
                if (!ActivityUtils.isNetworkConnected()) {
                    UiHelper.showToast(ResourceHelper.getStringId("m4399_network_error_no_connection"));
                } else {
                    ShareItemHolder.ShareChannel shareChannel = (ShareItemHolder.ShareChannel) parent.getAdapter().getItem(position);
                    if (shareChannel.label.equals(ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_share_game_store")))) {
                        // If the box app is not installed, a default download through
                        // GameCenterDownloader starts instead.
                        if (ActivityUtils.isGameBoxInstalled()) {
                            openGameBox(activity);
                        } else {
                            new GameCenterDownloader().downloadDefault(
                                    activity, false, ResourceHelper.getStringId(
                                            "m4399_ope_game_box_from_publish"));
                        }
                    } else if (shareChannel.label.equals(ResourceHelper
                            .getString(ResourceHelper.getStringId("m4399_ope_share_qq")))) {
                        // Each app channel needs its app installed; otherwise only an install
                        // toast is shown.
                        if (ActivityUtils.isQqInstalled()) {
                            launchChannel(activity, "com.tencent.mobileqq",
                                    "com.tencent.mobileqq.activity.JumpActivity");
                        } else {
                            UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_share_install_qq_worn"));
                        }
                    } else if (shareChannel.label.equals(ResourceHelper
                            .getString(ResourceHelper.getStringId("m4399_record_publish_wechat")))) {
                        if (ActivityUtils.isWechatInstalled()) {
                            launchChannel(activity, "com.tencent.mm",
                                    "com.tencent.mm.ui.tools.ShareImgUI");
                        } else {
                            UiHelper.showToast(ResourceHelper.getStringId("m4399_ope_share_install_wechat_worn"));
                        }
                    }
                }
            }
        });
    }

    // Passes three files to the box: the app icon from getThumbnailPath, the video, and the
    // record's thumbnail. The clip length arrives here already in whole seconds.
    private void shareToGameBox(final Activity activity, String gamePackageName, int duration) {
        String currentThumbnailPath = getThumbnailPath();
        String currentVideoPath = record.videoPath;
        String currentPicPath = record.thumbnailPath;

        // From API 30, below box version 6.8.0 the box is only launched. Otherwise content URIs
        // replace the raw paths, each granted read access for gamePackageName so the box can open
        // it.
        if (Device.sdkInt >= Build.VERSION_CODES.R) {
            if (SdkInfo.compareVersion(SdkInfo.getBoxVersionName(), "6.8.0") < 0) {
                new GameBoxLauncher().withExternalTrace(
                        ResourceHelper.getStringId("m4399_ope_game_box_from_publish"))
                        .launchGameBoxApp(activity);
                return;
            }
            String authority = activity.getApplicationInfo().packageName
                    + "." + ViewInflater.getFileProviderInfo().authority + ".FileProvider";

            Uri uriVideoPath = FileProvider.getUriForFile(activity, authority, new File(currentVideoPath));
            Uri uriThumbnailPath = FileProvider.getUriForFile(activity, authority, new File(currentThumbnailPath));
            Uri uriPicPath = FileProvider.getUriForFile(activity, authority, new File(currentPicPath));
            activity.grantUriPermission(gamePackageName, uriVideoPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(gamePackageName, uriThumbnailPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(gamePackageName, uriPicPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // From here on, the three values hold content URI strings rather than file paths.
            currentVideoPath = String.valueOf(uriVideoPath);
            currentThumbnailPath = String.valueOf(uriThumbnailPath);
            currentPicPath = String.valueOf(uriPicPath);
        }

        // The size is still read from record.videoPath, because getFileSize must open the local
        // file and cannot use the URI string.
        new GameBoxLauncher()
                .withExternalTrace(
                        ResourceHelper.getStringId("m4399_ope_game_box_from_publish"))
                .withPublish(
                        currentThumbnailPath,
                        currentVideoPath,
                        currentPicPath,
                        getFileSize(record.videoPath),
                        duration)
                .launch(activity, callback);
        // Track click share.
        ClickTrace.track(104);
    }

    // A null record means the video was just recorded and has no row yet. The wrapped callback
    // forwards every result. On success it calls removeByKey for the path when the video was just
    // recorded or its record has type 1.
    public static void showShareDialog(
            @NonNull final Activity ownerActivity, String recordPath,
            final Callback<Void> callback) {
        VideoShareDialog.videoPath = recordPath;
        final VideoRecord record = getRecordContainer().recordStore.getRecord(videoPath);
        final boolean isJustRecord = record == null;
        new VideoShareDialog(ownerActivity, record, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                callback.onResult(result);
                // Uses the record from the lookup above, not one loaded later by launchChannel;
                // short-circuiting keeps record.type from being read when it is null.
                boolean isMarking = isJustRecord || record.type == 1;
                if (result.isSuccess() && isMarking) {
                    getRecordContainer().recordStore.removeByKey(videoPath);
                }
            }
        }).show();

        // Record click trace.
        ClickTrace.track(65);
    }

    // Starts at most one extraction per dialog, then re-reads the table after 500 ms. If the row
    // is still missing, the click is dropped and the user must pick the channel again. The
    // game-store package is routed back into openGameBox and any other package to
    // shareToComponent.
    private void launchChannel(final Activity activity, final String packageName, final String className) {
        if (record == null && !loadRequested) {
            loadRequested = true;
            // Generate thumbnail and save to database
            getRecordContainer().recordStore.extractThumbnail(videoPath, 0);
        }
        // delay to wait thumbnail extraction finished.
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-reads only when this dialog started an extraction; a record passed in at
                // construction is used as it is.
                if (loadRequested) {
                    record = getRecordContainer().recordStore
                            .getRecord(videoPath);
                }
                if (record == null) { // 缩略图还没有生成，耐心等待
                    return;
                }
                if (packageName.equals("com.m4399.gamecenter")) {
                    openGameBox(activity);
                } else {
                    shareToComponent(packageName, className);
                }
            }
        }, 500);
    }

    @Override
    protected void bindBody() {
        // Closing reports CANCELLED to the callback before dismissing.
        setOnClick(ResourceHelper.getId("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onResult(Result.CANCELLED);
                dismiss();
            }
        });

        GridView gvChannel = findViewById(ResourceHelper.getId("m4399_ope_share_gv_channel"));

        ImageView shareThumbnail = findViewById(ResourceHelper.getId("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // Without a record, a frame at 500 microseconds is decoded from the video on the calling
        // thread; if that fails, the image view gets a null drawable.
        if (record == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With a record, the drawable is decoded from the saved thumbnail file path.
            drawable = RoundedBitmapDrawableFactory.create(
                    getOwnerActivity().getResources(), record.thumbnailPath);
        }
        if (drawable != null) {
            drawable.setCornerRadius(ResourceHelper.dp(12));
        }
        shareThumbnail.setImageDrawable(drawable);
        setupChannels(getOwnerActivity(), gvChannel);
    }

    // All record lookups and delayed posts in this dialog go through the instance
    // RecordManager.getInstance returns.
    private static RecordManager getRecordContainer() {
        return RecordManager.getInstance();
    }
}
