/*
 * Records the screen to an MP4 file through a MediaRecorder fed by a MediaProjection virtual
 * display. The constructor sizes the video once: it scales the real screen so one side is 720
 * pixels (480 below Android P), then asks the device's AVC encoders for a size and frame rate they
 * accept, and keeps the result for start. Callers set the output path, call start with a
 * projection, and later call stop, which tears down the display before the recorder. Whether the
 * microphone is captured is read from RecordSettings at each start.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    MediaRecorder recorder;
    VirtualDisplay virtualDisplay;
    String outputPath;
    private final int densityDpi;
    /**
     * Width, height and frame rate in that order, as returned by chooseVideoParams.
     */
    private final int[] videoParams;

    public ScreenRecorder(Context context) {
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        int targetShorter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 720 : 480;
        int targetBigger;
        // Keep the screen's aspect ratio.
        if (metrics.heightPixels > metrics.widthPixels) {
            // Portrait case: the width becomes the target and the height follows the screen ratio,
            // so a 1080x2340 screen on P gives 720 by 1560.
            targetBigger = (int) (((float) metrics.heightPixels / metrics.widthPixels) * targetShorter);
        } else {
            // Landscape case: the first variable ends up holding the wider side, so a 2340x1080
            // screen gives 1560 by 720; the first argument below is always the horizontal size.
            targetBigger = targetShorter;
            targetShorter = (int) (((float) metrics.widthPixels / metrics.heightPixels) * targetShorter);
        }

        videoParams = chooseVideoParams(targetShorter, targetBigger);
    }

    /**
     * Walks the regular codecs that list video/avc and returns the first that accepts the aligned
     * size, capped at 30 fps. Otherwise it falls back to the encoder allowing the largest scale
     * factor, shrinks the size by that factor and re-aligns it. If no AVC encoder reports video
     * capabilities, the result is 0 by 0 at 30 fps.
     */
    private int[] chooseVideoParams(int width, int height) {
        double ratio = 0;
        MediaCodecInfo.VideoCapabilities videoCapabilities = null;

        MediaCodecInfo infos[] = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase("video/avc")) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/avc");
                if (capabilities == null || capabilities.getVideoCapabilities() == null) {
                    continue;
                }

                MediaCodecInfo.VideoCapabilities descriptor = capabilities.getVideoCapabilities();
                int maxWidth = (int) descriptor.getSupportedWidths().getUpper();
                int maxHeight = (int) descriptor.getSupportedHeights().getUpper();
                int mWidth = width;
                // Rounds down to the encoder's alignment; for example, 1560 with alignment 16
                // becomes 1552.
                if (mWidth % descriptor.getWidthAlignment() != 0) {
                    mWidth -= mWidth % descriptor.getWidthAlignment();
                }
                int mHeight = height;
                if (mHeight % descriptor.getHeightAlignment() != 0) {
                    mHeight -= mHeight % descriptor.getHeightAlignment();
                }

                // Quite match.
                if (maxWidth >= mWidth && maxHeight >= mHeight && descriptor.isSizeSupported(mWidth, mHeight)) {
                    int maxFrame = (int) descriptor.getSupportedFrameRatesFor(mWidth, mHeight).getUpper().doubleValue();
                    maxFrame = maxFrame >= 30 ? 30 : maxFrame;
                    return new int[]{mWidth, mHeight, maxFrame};
                }

                // Otherwise remember the best scale ratio.
                double newRatio = Math.min(maxWidth / (double) width, maxHeight / (double) height);
                if (newRatio > ratio) {
                    // Capped at 1 so the fallback never enlarges the target size.
                    ratio = Math.min(1, newRatio);
                    videoCapabilities = descriptor;
                }
            }
        }

        int maxWidth = (int) (width * ratio);
        int maxHeight = (int) (height * ratio);
        int maxFrame = 30;
        if (videoCapabilities != null) {
            if (maxWidth % videoCapabilities.getWidthAlignment() != 0) {
                maxWidth -= (maxWidth % videoCapabilities.getWidthAlignment());
            }
            if (maxHeight % videoCapabilities.getHeightAlignment() != 0) {
                maxHeight -= (maxHeight % videoCapabilities.getHeightAlignment());
            }
            maxFrame = videoCapabilities.isSizeSupported(maxWidth, maxHeight)
                    ? (int) videoCapabilities.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper().doubleValue()
                    : videoCapabilities.getSupportedFrameRates().getUpper();
            maxFrame = maxFrame >= 30 ? 30 : maxFrame;
        }

        return new int[]{maxWidth, maxHeight, maxFrame};
    }

    ScreenRecorder start(MediaProjection projection) {
        // Read once so the audio source and audio encoder calls below agree.
        boolean voiceOn = RecordSettings.isVoiceOn();
        // MediaRecorder needs its sources before the output format, and the format before the
        // size, encoders and bit rate; reordering these calls makes it throw.
        recorder = new MediaRecorder();
        if (voiceOn) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // outputPath must have been set through setOutputPath before start.
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoParams[0], videoParams[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (voiceOn) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Evaluated left to right in int arithmetic: 720*1560*30/30*6 gives 6,739,200 bits per
        // second, and a lower frame rate lowers it in proportion.
        recorder.setVideoEncodingBitRate(videoParams[0] * videoParams[1] * videoParams[2] / 30 * 6);
        recorder.setVideoFrameRate(videoParams[2]);
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is released and cleared before rethrowing, so a later stop
            // has no recorder left to stop.
            recorder.release();
            recorder = null;
            throw new IllegalStateException("MediaRecorder prepare failed", e);
        }

        // Created only after prepare, because the recorder's input surface exists only once it is
        // prepared; the virtual display then renders the mirrored screen into that surface at the
        // chosen size.
        virtualDisplay = projection.createVirtualDisplay("op-recorder", videoParams[0], videoParams[1],
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(),
                null, null);
        return this;
    }

    void stop() {
        if (virtualDisplay != null) {
            // The display is detached from the recorder's surface and released first, so no frames
            // arrive while the recorder stops.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
                // When stop throws, the released recorder is swapped for a fresh instance, so the
                // release below acts on an unreleased object.
                recorder = new MediaRecorder();
            }

            recorder.release();
            recorder = null;
        }
    }

    /**
     * Returns this so it can be chained before start.
     */
    ScreenRecorder setOutputPath(String path) {
        this.outputPath = path;
        return this;
    }
}
