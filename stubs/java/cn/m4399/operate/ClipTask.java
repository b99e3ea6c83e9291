package cn.m4399.operate;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stand-in for the ffmpeg native library's task (downloaded at run time, not in the tree). It reads
 * the argv FfmpegCommandBuilder builds (-i, -ss, -t in "NNNms", the output last) and copies the
 * samples of that range from the MP4 input into a new MP4 through MediaExtractor/MediaMuxer: a
 * stream copy whatever codec the argv names. Listener calls are posted to the main thread.
 */
public class ClipTask implements Job<ClipResult> {

    /** What the progress estimate rests on. */
    public interface SpeedSource {
        float loadSpeed();

        float getSourceLength();
    }

    private final String[] argv;
    private final SpeedSource speedSource;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public ClipTask(String[] argv, SpeedSource speedSource) {
        this.argv = argv;
        this.speedSource = speedSource;
    }

    public void execute(TaskExecutor2 executor, TaskListener<ClipResult> listener) {
        executor.execute(this, listener);
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run(final TaskListener<ClipResult> listener) {
        long begin = System.currentTimeMillis();
        String input = null;
        long startUs = 0;
        long durationUs = Long.MAX_VALUE;
        for (int i = 0; i < argv.length - 1; i++) {
            if ("-i".equals(argv[i])) {
                input = argv[i + 1];
            } else if ("-ss".equals(argv[i])) {
                startUs = parseMs(argv[i + 1]) * 1000;
            } else if ("-t".equals(argv[i])) {
                durationUs = parseMs(argv[i + 1]) * 1000;
            }
        }
        String output = argv[argv.length - 1];
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(input);
            new File(output).delete();
            muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int count = extractor.getTrackCount();
            int[] map = new int[count];
            for (int t = 0; t < count; t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                extractor.selectTrack(t);
                map[t] = muxer.addTrack(format);
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long endUs = durationUs == Long.MAX_VALUE ? Long.MAX_VALUE : startUs + durationUs;
            int size;
            while (!cancelled && (size = extractor.readSampleData(buffer, 0)) >= 0) {
                long time = extractor.getSampleTime();
                if (time > endUs) {
                    break;
                }
                if (time >= startUs) {
                    info.set(0, size, time - startUs, extractor.getSampleFlags());
                    muxer.writeSampleData(map[extractor.getSampleTrackIndex()], buffer, info);
                    if (durationUs != Long.MAX_VALUE && durationUs > 0) {
                        post(listener, 0, (float) (time - startUs) / durationUs, null);
                    }
                }
                if (!extractor.advance()) {
                    break;
                }
            }
            muxer.stop();
            if (cancelled) {
                new File(output).delete();
                post(listener, 1, 0, null);
            } else {
                post(listener, 2, 0, new ClipResult(0, System.currentTimeMillis() - begin, output));
            }
        } catch (final Exception e) {
            new File(output).delete();
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void post(final TaskListener<ClipResult> listener, final int what, final float progress,
                      final ClipResult result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (what == 0) {
                    listener.onProgress(Math.min(progress, 1f));
                } else if (what == 1) {
                    listener.onCancel();
                } else {
                    listener.onSuccess(result);
                }
            }
        });
    }

    private static long parseMs(String value) {
        return Long.parseLong(value.endsWith("ms") ? value.substring(0, value.length() - 2) : value);
    }
}
