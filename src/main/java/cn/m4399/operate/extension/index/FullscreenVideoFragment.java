/*
 * Hosts a VideoDialog that plays the URL passed under the "VIDEO_URL" argument, and pauses and
 * resumes playback with the fragment's own onPause and onResume. Closing the dialog also tears
 * down the hosting activity.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.AbsFragment;
import cn.m4399.operate.ResourceHelper;
import dialog.VideoDialog;

/** 全屏视频窗口 */
public class FullscreenVideoFragment extends AbsFragment {
  private VideoDialog videoDialog;
  private String videoUrl;

  @Override
  protected boolean isStateValid() {
    // Missing arguments make the state invalid; a bundle without the key yields an empty URL
    // rather than null.
    final Bundle arguments = getArguments();
    if (arguments != null) {
      videoUrl = arguments.getString("VIDEO_URL", "");
      return true;
    }
    return false;
  }

  @Override
  protected void initViews() {
    final Context context = getContext();
    if (context != null) {
      videoDialog =
          new VideoDialog(context, videoUrl) {
            // Closing the video also finishes the host activity and broadcasts the recover action,
            // which UserCenterDialog's RecoverReceiver listens for to restore its inline video.
            @Override
            public void dismiss() {
              super.dismiss();
              finishActivity();
              LocalBroadcastManager.getInstance(context)
                  .sendBroadcast(new Intent("VideoActionBroadcastReceiver.ACTION_RECOVER_VIDEO_STATE"));
            }
          };
    }
    videoDialog.show();
  }

  @Override
  protected int getLayoutRes() {
    return ResourceHelper.layoutId("m4399_ope_fullscreen_video_fragment");
  }

  @Override
  public void onPause() {
    super.onPause();
    // Null-checked because the dialog is only built in initViews when a Context is available.
    if (videoDialog != null) {
      videoDialog.pauseVideo();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (videoDialog != null) {
      videoDialog.resumeVideo();
    }
  }
}
