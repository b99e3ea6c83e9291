/*
 * Moves an existing video view from a web page into a full-screen dialog inside a separately
 * started activity. show stores the web binder, view and close callback in a static holder, then
 * starts OperateActivity with FullscreenVideoHost, whose constructor publishes itself as the
 * active host. The host attaches the binder to its activity on create and places the view in a
 * FullscreenDialog. On destroy it dismisses the dialog, detaches the binder and clears both
 * statics. Because show returns early while a host exists, only one full-screen video runs at a
 * time.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.AbsActivity;
import app.ui.AbsFragment;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.WebLifecycleBinder;
import cn.m4399.operate.component.OperateActivity;
import dialog.FullscreenDialog;
import model.Result;

public class FullscreenVideoLauncher {
  @SuppressLint("StaticFieldLeak")
  private static FullscreenVideoHost activeHost;
  @SuppressLint("StaticFieldLeak")
  private static VideoHolder videoHolder;

  private static class VideoHolder {
    final WebLifecycleBinder webHost;
    final View videoView;
    final Callback<Void> closeCallback;

    public VideoHolder(
        @NonNull WebLifecycleBinder webHost,
        @NonNull View videoView,
        @NonNull Callback<Void> callback) {
      this.webHost = webHost;
      this.videoView = videoView;
      this.closeCallback = callback;
    }
  }

  public static void show(
      @NonNull Activity activity,
      @NonNull WebLifecycleBinder webTarget,
      @NonNull View videoView,
      @NonNull Callback<Void> closeCallback) {
    // A second request while a host is alive is dropped, and its close callback is never invoked.
    if (activeHost != null) {
      return;
    }

    videoHolder = new VideoHolder(webTarget, videoView, closeCallback);

    AbsActivity.newBuilder(activity, OperateActivity.class).setFragment(FullscreenVideoHost.class).start();
  }

  public static void dismissActive() {
    if (activeHost != null) {
      activeHost.dismiss();
    }
  }

  public static class FullscreenVideoHost extends AbsFragment {
    private FullscreenDialog dialog;

    /**
     * The host registers itself on construction; onDestroy clears it, which lets show open a new
     * one.
     */
    public FullscreenVideoHost() {
      activeHost = this;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (videoHolder != null) {
        // Binds the web binder to the full-screen activity for the host's lifetime; onDestroy
        // detaches it from the same activity.
        videoHolder.webHost.attach(getAttachedActivity());
      }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();

      if (dialog != null) {
        dialog.dismiss();
        dialog = null;
      }

      if (videoHolder != null) {
        videoHolder.webHost.detach(getAttachedActivity());
      }

      videoHolder = null;
      activeHost = null;
    }

    @Override
    public boolean interceptBack() {
      // Back is always consumed; it only notifies the close callback and does not finish the
      // activity here.
      if (videoHolder != null) {
        videoHolder.closeCallback.onFinished(Result.SUCCESS);
      }
      return true;
    }

    @Override
    protected int getLayoutRes() {
      return ResourceHelper.layoutId("m4399_ope_fullscreen_video_fragment");
    }

    @Override
    protected void initViews() {
      showVideoDialog();
    }

    @Override
    public void dismiss() {
      if (dialog != null) {
        dialog.dismiss();
        // Nulling the field stops onDestroy from dismissing the same dialog a second time.
        dialog = null;
      }
      finishActivity();
    }

    public void showVideoDialog() {
      dialog =
          new FullscreenDialog(getAttachedActivity()) {
            @Override
            protected void setupContent(@NonNull FrameLayout contentView) {
              if (videoHolder != null) {
                // The caller's view object itself is added, not a copy.
                contentView.addView(videoHolder.videoView);
              }
            }

            @Override
            protected void onCloseRequested() {
              if (videoHolder != null) {
                videoHolder.closeCallback.onFinished(Result.SUCCESS);
              }
            }
          };
      dialog.show();
    }
  }
}
