package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the ffmpeg native library's task (downloaded at run time, not in the tree). It reads
 * the argv FfmpegCommandBuilder builds (-i, -ss, -t in "NNNms", the output last) and cuts that range
 * of the MP4 input into a new MP4 with the isoparser library (mp4parser): a stream copy whatever
 * codec the argv names, starting on the key frame at or before -ss, as ffmpeg's copy does. A cut
 * that writes no sample fails. Listener calls are posted to the main thread.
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
        long startMs = 0;
        long durationMs = Long.MAX_VALUE;
        for (int i = 0; i < argv.length - 1; i++) {
            if ("-i".equals(argv[i])) {
                input = argv[i + 1];
            } else if ("-ss".equals(argv[i])) {
                startMs = parseMs(argv[i + 1]);
            } else if ("-t".equals(argv[i])) {
                durationMs = parseMs(argv[i + 1]);
            }
        }
        String output = argv[argv.length - 1];
        Movie source = null;
        try {
            new File(output).delete();
            source = MovieCreator.build(input);
            long endMs = durationMs == Long.MAX_VALUE ? Long.MAX_VALUE : startMs + durationMs;
            // A stream copy begins on a key frame: the last one at or before the asked start.
            for (Track track : source.getTracks()) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    startMs = syncTimeBefore(track, startMs);
                    break;
                }
            }
            Movie cut = new Movie();
            int samples = 0;
            for (Track track : source.getTracks()) {
                long timescale = track.getTrackMetaData().getTimescale();
                long[] durations = track.getSampleDurations();
                int from = -1;
                int to = -1;
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    // Compared in the track's own units, so no rounding moves a frame in or out.
                    if (time * 1000 >= startMs * timescale && (endMs == Long.MAX_VALUE || time * 1000 < endMs * timescale)) {
                        from = from < 0 ? i : from;
                        to = i + 1;
                    }
                    time += durations[i];
                }
                if (from >= 0) {
                    cut.addTrack(new CroppedTrack(track, from, to));
                    samples += to - from;
                }
            }
            if (samples == 0) {
                throw new IOException("no sample in the range " + startMs + "ms +" + durationMs + "ms of " + input);
            }
            post(listener, 0, 0.5f, null);
            if (cancelled) {
                post(listener, 1, 0, null);
                return;
            }
            FileOutputStream out = new FileOutputStream(output);
            try {
                new DefaultMp4Builder().build(cut).writeContainer(out.getChannel());
            } finally {
                out.close();
            }
            if (new File(output).length() == 0) {
                throw new IOException("nothing written to " + output);
            }
            post(listener, 0, 1f, null);
            post(listener, 2, 0, new ClipResult(0, System.currentTimeMillis() - begin, output));
        } catch (final Exception e) {
            new File(output).delete();
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        } finally {
            if (source != null) {
                for (Track track : source.getTracks()) {
                    try {
                        track.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * The time in ms of the track's last sync sample at or before the given time; a time past the
     * track's end is kept.
     */
    private static long syncTimeBefore(Track track, long timeMs) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long[] sync = track.getSyncSamples();
        long found = 0;
        long at = 0;
        int next = 0;
        for (int i = 0; i < durations.length; i++) {
            if (at * 1000 > timeMs * timescale) {
                return found;
            }
            // Sync sample numbers count from 1.
            if (next < sync.length && sync[next] == i + 1) {
                found = at * 1000 / timescale;
                next++;
            }
            at += durations[i];
        }
        return at * 1000 > timeMs * timescale ? found : timeMs;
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
