package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;

import model.Result;

/**
 * Verifies the offset of a slider block.
 * <p>
 * This view contains three children views: RefreshProgress | BlockSeekBar | BlockContainer
 * <p>
 * You can design challenges with APIs: {@link BlockContainer#setBlocks(BlockCaptchaData)}, {@link BlockSeekBar#setProgress(int)}.
 */
public class BlockVerifyLayout extends RelativeLayout implements
        View.OnClickListener,
        BlockSeekBar.SeekListener {

    /**
     * The max offset value for code verification, {@link BlockContainer}.
     */
    private static final int SEEK_CAPTCHA_MAX_OFFSET = 544;

    private BlockVerifyListener listener;
    private final View loadingPlaceholder;
    private final LoadingView refreshView;
    private final BlockContainer blockContainer;
    private final BlockSeekBar seekBar;
    private final TextView countdownText;
    private final int initialOffset;
    /**
     * Shows the whole seconds left for 3 s, then brings back the refresh button. It is cancelled
     * on detach so that onFinish never touches views of a detached layout.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String countdown = String.valueOf(millisUntilFinished / 1000);
            countdownText.setText(countdown);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
        }
    };

    public BlockVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View root = LayoutInflater.from(getContext()).inflate(ResourceHelper.layout("m4399_ope_verify_block_layout"), this);

        seekBar = (BlockSeekBar) root.findViewById(ResourceHelper.id("m4399_seek_captcha_bar"));
        blockContainer = (BlockContainer) root.findViewById(ResourceHelper.id("m4399_seek_captcha_view"));
        loadingPlaceholder = root.findViewById(ResourceHelper.id("m4399_seek_captcha_loading_view"));
        refreshView = (LoadingView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_refresh_progress"));
        countdownText = (TextView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_refresh_countdown"));

        refreshView.setOnClickListener(this);

        // Load the captcha title text
        LabelIndexApi.fetchTips("sdk_captcha_captcha", new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                ((TextView) root.findViewById(ResourceHelper.id("m4399_seek_captcha_title")))
                        .setText(result.data());
            }
        });

        // The minimum block offset is a twelfth of the container width.
        int minOffset = blockContainer.getW() / 12;
        blockContainer.setMinOffset(minOffset);
        initialOffset = minOffset - ResourceHelper.dpToPx(19.0F);

        // Must come before setProgress, because the seek bar fixes its start position on the first
        // setProgress using the current scale.
        seekBar.setMax(blockContainer.getW() - minOffset);
        seekBar.setProgress(initialOffset);
        seekBar.setListener(this);
    }

    public void showBlocks(BlockCaptchaData data) {
        // INVISIBLE rather than GONE, so the placeholder keeps its place in the layout.
        loadingPlaceholder.setVisibility(INVISIBLE);
        blockContainer.setVisibility(VISIBLE);

        // Resize background and corner for blocks.
        Bitmap bg = BitmapUtils.scaleToHeight(data.backgroundBitmap, blockContainer.getH());
        bg = BitmapUtils.roundCorners(bg, ResourceHelper.dpToPx(6.0F));

        // Resize slider image.
        Bitmap slider = BitmapUtils.scaleToHeight(data.sliderBitmap, blockContainer.getH());

        // Draw blocks.
        data.backgroundBitmap = bg;
        data.sliderBitmap = slider;
        blockContainer.setBlocks(data);

        // Gestures of seek bar.
        seekBar.setProgress(initialOffset);
        seekBar.setTouchable(true);
    }

    /**
     * On failure the bar jumps straight back; on success it animates. Either way onRefresh(false)
     * comes only after the block animation ends, and that also happens if the container detaches
     * and cancels it.
     */
    public void playResult(boolean success) {
        if (!success) {
            seekBar.resetProgress(initialOffset);
        } else {
            // Animate the seek bar back to the initial offset.
            seekBar.animateProgressTo(initialOffset);
        }

        // Animate the slider block back.
        blockContainer.animateBack(new BlockContainer.OnFinishListener() {
            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void hideBlocks() {
        // Show progress layer.
        loadingPlaceholder.setVisibility(VISIBLE);
        // Hide block view layer.
        blockContainer.setVisibility(INVISIBLE);
        // Refresh slider.
        seekBar.resetProgress(0);
        // Lock SeekBar.
        seekBar.setTouchable(false);
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshView.setVisibility(GONE);
        countdownTimer.start();
    }

    public void stopCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshView.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The refresh button is the only view registered with this listener; the id check guards
        // any future registrations.
        if (v.getId() == ResourceHelper.id("m4399_seek_captcha_refresh_progress")) {
            if (listener != null) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressChanged(int progress) {
        // Move the block along with the seek bar.
        blockContainer.moveTo(progress);
    }

    @Override
    public void onStopTracking() {
        // Scale the block offset to a width of 544.
        int offset = SEEK_CAPTCHA_MAX_OFFSET * blockContainer.getOffset() / blockContainer.getW();
        // Callback to verify for challenge result.
        if (listener != null) {
            listener.onVerifySuccess(offset);
        }
    }

    @Override
    public void onStartTracking() {
    }

    public void startRefreshing() {
        refreshView.startLoading();
    }

    public void stopRefreshing() {
        refreshView.stopLoading();
    }

    public void showSeekSuccess() {
        seekBar.showSuccess();
    }

    public void setListener(BlockVerifyListener listener) {
        this.listener = listener;
    }

    public interface BlockVerifyListener {

        void onVerifySuccess(int offset);

        /**
         * To refresh the current captcha
         *
         * @param forRead True, the user clicks at refresh button. False, the slider block
         *                has been animated back.
         */
        void onRefresh(boolean forRead);
    }
}
