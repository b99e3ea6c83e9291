/*
 * Trim screen for an input video: a SurfaceView plays it with MediaPlayer while a seek bar picks
 * the start and end of the clip, and publishing or exiting can export that range to the output
 * path. The player is rebuilt each time the surface is created and released when it is destroyed,
 * with the position carried over in savedPosition. Export runs as a chain: ensureSpace checks
 * storage, SpaceCheckCallback waits for the engine, UploadCallback shows ClipProgressDialog, and
 * ExportCallback records lastClip before the caller's callback runs. The busy flag lets one
 * publish or exit flow run at a time, and exited makes finishEditing run once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.ClipExecutor;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ScreenCapConfigLoader;
import cn.m4399.operate.StorageGuard;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.VideoRecordHelper;

import app.flow.FfmpegLoadStarter;
import app.ui.AbsDialog;
import app.ui.ActionDialog;
import app.ui.MessageDialog;
import dialog.BaseSupportFragment;
import model.Result;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs API 21 for AudioAttributes and MediaPlayer.setAudioAttributes, used in preparePlayer.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends BaseSupportFragment {
    /**
     * Main-thread handler that drives progressUpdater and the delayed busy release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while a publish or exit flow runs; taken with compareAndSet in tryStartPublish and
     * cleared by releaseBusy when that flow ends or its dialog is closed.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Guards finishEditing so teardown and finishActivity happen once, even when several paths
     * (engine failure, error dialog, upload success, exit) call it.
     */
    private final AtomicBoolean exited = new AtomicBoolean(false);
    FfmpegLoadStarter engine;
    ClipExecutor clipper;
    /**
     * Spec of the last successful export; ensureSpace compares against it to skip exporting the
     * same range to the same output again.
     */
    ClipSpec lastClip;
    private String inputPath;
    private String outputPath;
    private FrameLayout videoContainer;
    private FrameLayout tipsView;
    private SurfaceView videoView;
    private MediaPlayer player;
    /**
     * Video pixel size from the player's size callback; 0 until then, which fitVideoSize treats as
     * unknown.
     */
    private int videoWidth;
    private int videoHeight;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;
    // 在 surface 销毁时保存播放的进度
    private int savedPosition;
    // 是否正在播放
    private boolean playing;
    // 进度条指示线滑动的动画
    private ValueAnimator seekAnimator;

    // listeners
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The player is null between surface destruction and the next preparePlayer; the loop
            // then stops without reposting.
            if (player == null) {
                return;
            }
            int endTime = seekBar.getEndTime();
            int currentTime = player.getCurrentPosition();
            if (currentTime < endTime) {
                // Sync the seek bar at about 30fps.
                seekBar.scrollToTime(currentTime);
                // The delay never overshoots the end handle: with end 10000 and position 9980 the
                // next check runs after 20 ms instead of 33.
                handler.postDelayed(this, Math.min(33L, endTime - currentTime));
            } else if (endTime != player.getDuration()) {
                // The end handle was reached before the video's real end, so playback pauses
                // there. When the end handle sits at the full duration, the completion listener
                // handles the stop instead; in both cases the loop is not reposted.
                pausePlayback();
            }
        }
    };

    @Override
    protected boolean isStateValid() {
        // The engine is created here and its load awaited; a failed load closes the editor through
        // finishEditing.
        engine = new FfmpegLoadStarter(getAttachedActivity());
        engine.awaitResult(false, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (!result.isSuccess()) {
                    finishEditing();
                }
            }
        });
        clipper = new ClipExecutor();

        Bundle args = getArguments();
        // inputPath is the player's data source and the file handed over when nothing was trimmed;
        // outputPath receives exported clips.
        inputPath = args.getString("input");
        outputPath = args.getString("output");
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return ResourceUtils.getLayoutId("m4399_ope_video_edit");
    }

    @Override
    protected void initViews() {
        videoContainer = (FrameLayout) findView(ResourceUtils.getId("m4399_ope_id_fl_video"));
        videoView = (SurfaceView) findView(ResourceUtils.getId("m4399_ope_id_sv_video"));
        tipsView = (FrameLayout) findView(ResourceUtils.getId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResourceUtils.getId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResourceUtils.getId("m4399_ope_id_sb_seek_bar"));
        // Animator values are playback times in milliseconds; every frame seeks the player without
        // a listener, giving the 500 ms decelerating sweep used by animateSeekTo.
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                seekTo((Integer) animation.getAnimatedValue(), null);
            }
        });
        seekAnimator = animator;

        bindClick(ResourceUtils.getId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        bindClick(ResourceUtils.getId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        // tips
        hideTips();
        // Load tips to show at the first time.
        if (!isTipsOkayed()) {
            // Tips start hidden; the config is fetched to show them only while the user has never
            // pressed OK.
            loadTips();
        }
        bindClick(ResourceUtils.getId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag persists in Prefs, so after OK the tips are not fetched again on later
                // visits.
                markTipsOkayed();
                hideTips();
            }
        });

        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnSeekChangedListener() {
            @Override
            public void onTimeChanged(int time, boolean seeking) {
                // Only changes reported with seeking true pause playback and move the player.
                if (seeking) {
                    pausePlayback();
                    animateSeekTo(time);
                }
            }
        });

        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the surface has produced a player.
                if (player != null) {
                    if (player.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        videoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Refit only when the bounds really change; the resize done by fitVideoSize causes
                // one more pass, which computes the same size and stops.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    fitVideoSize();
                }
            }
        });
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@androidx.annotation.NonNull SurfaceHolder holder) {
                try {
                    // A new player is built each time the surface is created; any failure while
                    // setting it up ends in the error dialog.
                    preparePlayer(holder);
                } catch (Exception e) {
                    Logger.error(e);
                    showErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(@androidx.annotation.NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@androidx.annotation.NonNull SurfaceHolder holder) {
                // Pause first so the progress loop stops and the play button shows, then release,
                // which stores savedPosition for the next surface.
                pausePlayback();
                releasePlayer();
            }
        });
    }

    @Override
    public void onAttach(@androidx.annotation.NonNull Context context) {
        super.onAttach(context);
        setFlags(1);
    }

    @Override
    public boolean interceptBack() {
        // Returning true consumes the back press; confirmExit decides whether the editor finishes.
        confirmExit();
        return true;
    }

    /**
     * Exit flow guarded by busy. Without trim changes it finishes at once; otherwise a dialog
     * offers to leave without clipping (negative), to export the clip and then leave (positive),
     * or to close and stay. Each branch clears busy when it is done.
     */
    private void confirmExit() {
        if (tryStartPublish()) {
            if (hasChanges()) {
                Dialog dialog = new ActionDialog(getAttachedActivity(),
                        new AbsDialog.DialogBuilder()
                                .setLayout(ResourceUtils.getLayoutId("m4399_ope_video_edit_exit_dialog"))
                                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                                .setTitleRes(ResourceUtils.getStringId("m4399_ope_video_edit_exit_dialog_title"))
                                .setCancelable(false)
                                .setNegativeButtonRes(ResourceUtils.getStringId("m4399_ope_video_edit_exit_dialog_negative_text"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // stop all write io operations, like clipping.
                                        dialog.dismiss();
                                        finishEditing();
                                        releaseBusy();
                                    }
                                })
                                .setPositiveButtonRes(ResourceUtils.getStringId("m4399_ope_video_edit_exit_dialog_positive_text"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clip the video before exiting.
                                        dialog.dismiss();
                                        ensureSpace(new Callback<Void>() {
                                            @Override
                                            public void onResult(Result<Void> result) {
                                                if (result.isSuccess()) {
                                                    // Only a successful export shows the output path and
                                                    // leaves; on failure busy is cleared and the editor
                                                    // stays open.
                                                    VideoRecordHelper.showMessage(outputPath);
                                                    finishEditing();
                                                }
                                                releaseBusy();
                                            }
                                        });
                                    }
                                })) {
                    @Override
                    protected void bindBody() {
                        // Captured because inside the anonymous listener this would refer to the
                        // listener, not the dialog.
                        final Dialog ctx = this;
                        setOnClick(ResourceUtils.getId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ctx.dismiss();
                                releaseBusy();
                            }
                        });
                    }
                };
                dialog.show();
            } else {
                finishEditing();
                releaseBusy();
            }
        }
    }

    private void preparePlayer(@androidx.annotation.NonNull SurfaceHolder holder) throws Exception {
        // Each call makes a fresh player; surfaceDestroyed has already released and cleared the
        // previous one through releasePlayer.
        player = new MediaPlayer();
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        player.setAudioAttributes(aa);
        player.setDisplay(holder);
        player.setScreenOnWhilePlaying(true);
        player.setDataSource(inputPath);
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                // Refit as soon as the real video size is known; before that fitVideoSize returns
                // without change.
                fitVideoSize();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Color.alpha(0) is 0, a fully transparent color, so the view's background stops
                // covering the video.
                videoView.setBackgroundColor(Color.alpha(0));
                // The seek bar spans the whole video, in the player's milliseconds.
                seekBar.setRange(0, player.getDuration(), 1000);
                // Restore the position saved when the surface was destroyed.
                animateSeekTo(savedPosition);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ignored unless playback was running; then the bar is pinned to the end handle,
                // the progress loop stops and the play button returns.
                if (playing) {
                    stopProgressUpdates();
                    seekBar.scrollToTime(seekBar.getEndTime());
                    showPlayButton();
                    playing = false;
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (Logger.isDebug()) {
                    Logger.errorFormatted("video error: what %d, extra %d", what, extra);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                showErrorDialog();
                // We handled onError()
                return true;
            }
        });
        // Preparation is asynchronous; range setup and the restoring seek wait for onPrepared.
        player.prepareAsync();
    }

    /**
     * Scales the view to the largest size with the video's aspect ratio that fits the parent.
     * Cross-multiplying compares ratios without floats: for 1920x1080 in a 1000x1000 parent,
     * 1920*1000 > 1000*1080, so width is 1000 and height 1000*1080/1920 = 562 after integer
     * truncation.
     */
    private void fitVideoSize() {
        ViewGroup parent = (ViewGroup) videoView.getParent();
        int pw = parent.getWidth();
        int ph = parent.getHeight();
        // Any zero means the video size or the parent layout is not known yet; returning also
        // avoids dividing by zero.
        if (videoWidth == 0 || videoHeight == 0 || pw == 0 || ph == 0) {
            return;
        }
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (videoWidth * ph > pw * videoHeight) {
            lp.width = pw;
            lp.height = pw * videoHeight / videoWidth;
        } else {
            lp.width = videoWidth * ph / videoHeight;
            lp.height = ph;
        }
        videoView.setLayoutParams(lp);
    }

    private void startPlayback() {
        if (player == null || player.isPlaying()) {
            return;
        }

        // Within 100 ms of the end handle, playback restarts from the start handle, and only once
        // that seek completes, so it does not resume from the old position.
        if (isAtEnd()) {
            seekThenNotify(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    hidePlayButton();
                    player.start();
                    playing = true;
                    startProgressUpdates();
                }
            });
        } else {
            hidePlayButton();
            player.start();
            playing = true;
            startProgressUpdates();
        }
    }

    private void pausePlayback() {
        // Does nothing unless the player is playing, so callers need not check first.
        if (player != null && player.isPlaying()) {
            player.pause();
            playing = false;
            stopProgressUpdates();
            showPlayButton();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is read before reset, while the player still holds it; the next
            // player's onPrepared seeks back to it.
            savedPosition = player.getCurrentPosition();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Publish flow guarded by busy: an untrimmed video is handed over as the input file, and a
     * trimmed one is first exported to outputPath through ensureSpace. After a hand-off busy stays
     * set for 500 ms, so taps in that window are ignored; a failed export clears it at once.
     */
    private void publish() {
        if (tryStartPublish()) {
            if (hasChanges()) {
                ensureSpace(new Callback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        if (result.isSuccess()) {
                            uploadClip(outputPath);
                            unlockDelayed(500);
                        } else {
                            releaseBusy();
                        }
                    }
                });
            } else {
                uploadClip(inputPath);
                unlockDelayed(500);
            }
        }
    }

    private void uploadClip(@androidx.annotation.NonNull String clip) {
        // The editor closes only when this hand-off reports success.
        VideoRecordHelper.startRecording(getAttachedActivity(), clip, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    finishEditing();
                }
            }
        });
    }

    /**
     * Opens the non-cancelable ClipProgressDialog, which starts the export itself; callback
     * receives the export result once the dialog closes.
     */
    final void showProgressDialog(@androidx.annotation.NonNull final ClipSpec spec, final @androidx.annotation.NonNull Callback<Void> callback) {
        Dialog dialog = new ClipProgressDialog(
                this,
                getAttachedActivity(),
                new AbsDialog.DialogBuilder()
                        .setLayout(ResourceUtils.getLayoutId("m4399_ope_video_edit_progress_dialog"))
                        .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                        .setThemeRes(ResourceUtils.getStyleId("m4399.Theme.Dialog.Base"))
                        .setCancelable(false)
                        .setTitleRes(ResourceUtils.getStringId("m4399_ope_video_edit_progress_bar_dialog_title")),
                spec, callback
        );
        dialog.show();
    }

    /**
     * Builds the spec from the seek bar handles; start 2000 and end 9000 give a 7000 ms clip. A
     * spec equal to lastClip succeeds at once, with no storage check or export. Otherwise
     * StorageGuard is asked for the source size plus 50,000,000 bytes in the output directory, so
     * a 120,000,000-byte source needs 170,000,000, and the result continues through
     * SpaceCheckCallback.
     */
    private void ensureSpace(final @androidx.annotation.NonNull Callback<Void> callback) {
        ClipSpec clip = new ClipSpec(
                inputPath,
                seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(),
                outputPath
        );
        if (clip.equals(lastClip)) {
            // The same clip has already been exported.
            callback.onResult(Result.SUCCESS);
            return;
        }
        File src = new File(inputPath);
        File out = new File(outputPath);
        long mayConsume = src.length() + 50000000L;
        StorageGuard storage = new StorageGuard(mayConsume);
        storage.checkStorage(
                getAttachedActivity(),
                "" + out.getParent(),
                new SpaceCheckCallback(this, clip, callback)
        );
    }

    /**
     * Value object for one export: source path, start and length in the seek bar's time units, and
     * output path. equals compares all four fields, which lets ensureSpace detect a repeated
     * export.
     */
    static class ClipSpec {
        public final String path;
        public final long startTime;
        public final long duration;
        public final String outputPath;

        public ClipSpec(@androidx.annotation.NonNull String path, long startTime, long duration, @androidx.annotation.NonNull String outputPath) {
            this.path = path;
            this.startTime = startTime;
            this.duration = duration;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof ClipSpec) {
                ClipSpec o = (ClipSpec) obj;
                return TextUtils.equals(path, o.path)
                        && startTime == o.startTime
                        && duration == o.duration
                        && TextUtils.equals(outputPath, o.outputPath);
            }
            return false;
        }
    }

    private void seekThenNotify(int time, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        // Any running sweep is stopped first; otherwise its next frame would seek again and
        // replace this listener with null.
        cancelSeekAnimation();
        seekTo(time, listener);
    }

    private void seekTo(int time, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        if (player != null) {
            // Each call replaces the seek-complete listener; null removes one left by an earlier
            // call.
            player.setOnSeekCompleteListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, SEEK_CLOSEST lands on the frame nearest to time rather than
                // only on a sync frame, so the picture matches the handle.
                player.seekTo(time, MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo(time);
            }
        }
    }

    /**
     * Sends one tracking event with the clipped length as a string, e.g. {"duration":"7000"}; a
     * JSON failure is only printed.
     */
    final void reportDuration(long duration) {
        try {
            ClickTrace.track(
                    77,
                    new JSONObject().put("duration", Long.toString(duration)).toString()
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable, so the only way out is confirming, which ends the editor.
     */
    private void showErrorDialog() {
        new MessageDialog(
                getAttachedActivity(),
                new AbsDialog.DialogBuilder()
                        .setTitleRes(ResourceUtils.getStringId("m4399_ope_video_edit_video_error_dialog_title"))
                        .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                        .setCancelable(false)
                        .setPositiveButtonRes(ResourceUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finishEditing();
                            }
                        }),
                ResourceUtils.getStringId("m4399_ope_video_edit_video_error_dialog_message")
        ).show();
    }

    /**
     * Changes mean either handle was moved; without them the original file is used as it is.
     */
    private boolean hasChanges() {
        return seekBar.isStartMoved() || seekBar.isEndMoved();
    }

    private void markTipsOkayed() {
        Prefs.putBoolean("video_edit_tips_okayed", true);
    }

    private boolean isTipsOkayed() {
        return Prefs.getBoolean("video_edit_tips_okayed", false);
    }

    private void loadTips() {
        ScreenCapConfigLoader.fetchScreenCapConfig(new Callback<ScreenCapConfigLoader.ScreenCapConfig>() {
            @Override
            public void onResult(Result<ScreenCapConfigLoader.ScreenCapConfig> result) {
                if (result.isSuccess()) {
                    String tips = result.data().editTips;
                    // Tips show only when the fetch succeeds and the text is non-empty.
                    if (TextHelper.allNotEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private void showTips(@androidx.annotation.NonNull String tips) {
        setText(ResourceUtils.getId("m4399_ope_id_tv_tips_text"), tips);
        tipsView.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        // With tips visible, the video area gets smaller margins (16 dp top, 22 dp bottom) than
        // the 40 dp used when they are hidden.
        lp.topMargin = ResourceUtils.dp(16.0F);
        lp.bottomMargin = ResourceUtils.dp(22.0F);
        videoContainer.setLayoutParams(lp);
    }

    private void hideTips() {
        tipsView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        lp.topMargin = lp.bottomMargin = ResourceUtils.dp(40.0F);
        videoContainer.setLayoutParams(lp);
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        // Fades the button in over 300 ms.
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(300);
        playButton.startAnimation(alpha);
    }

    private void animateSeekTo(int time) {
        cancelSeekAnimation();
        if (player != null) {
            // Only a jump to the end handle is animated, starting at most 5000 ms before it: with
            // position 1000 and end 20000 the sweep runs from 15000 to 20000, while a position
            // past 15000 is used as is. Other times seek directly.
            if (seekAnimator != null && time == seekBar.getEndTime()) {
                final int current = Math.max(player.getCurrentPosition(), time - 5000);
                seekAnimator.setIntValues(current, time);
                seekAnimator.start();
            } else {
                seekTo(time, null);
            }
        }
    }

    private void cancelSeekAnimation() {
        // Only a started animation is cancelled.
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    private void startProgressUpdates() {
        // The runnable reposts itself until it reaches the end handle; removeCallbacks drops any
        // pending run.
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    private void unlockDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseBusy();
            }
        }, delay);
    }

    /**
     * Returns true only for the caller that switches busy from false to true; every other caller
     * gets false until releaseBusy, and does nothing.
     */
    private boolean tryStartPublish() {
        // The concurrent risk points of clicking confirmExit and publishing with the same time.
        return busy.compareAndSet(false, true);
    }

    private void releaseBusy() {
        busy.set(false);
    }

    private boolean isNearEnd(int time) {
        // 100 ms tolerance: with end 10000, a position of 9950 counts as at the end.
        return Math.abs(time - seekBar.getEndTime()) <= 100;
    }

    private boolean isAtEnd() {
        return isNearEnd(seekBar.getCurrentTime());
    }

    private void finishEditing() {
        // Runs once; later calls from any path are ignored.
        if (exited.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            // Cancels any clip still running before leaving.
            clipper.cancel();
            // The activity finishes only after the engine load completes, whatever its result.
            engine.awaitLoad(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    finishActivity();
                }
            });
        }
    }
}
