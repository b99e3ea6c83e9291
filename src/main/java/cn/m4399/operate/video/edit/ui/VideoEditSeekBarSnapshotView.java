package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Snapshot view for video file.
 */
public class VideoEditSeekBarSnapshotView extends View {
    /**
     * Pool size and the number of interleaved extraction tasks. For example, 8 cores give 10
     * threads, each task taking every 10th frame.
     */
    private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 2;
    private final Paint paint = new Paint();
    private String path;
    private int startSeconds;
    private int endSeconds;
    private FrameExtractor loader;
    private ExecutorService executor;

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Start to extract and load frames of the video at the given path.
     *
     * View's bounds must ready here.
     */
    public synchronized void startLoading() {
        // A cancelled loader only stops between frames. Its queued or running tasks stay on the
        // shared executor until they see the flag.
        if (null != loader) {
            loader.cancel();
        }

        // onDetachedFromWindow shuts the pool down, so a new pool is created when loading starts
        // again.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(THREAD_COUNT);
        }

        loader = new FrameExtractor(path, startSeconds, endSeconds, THREAD_COUNT, executor);
        loader.start();
    }

    public void setRange(int start, int range) {
        startSeconds = start;
        endSeconds = range;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != loader) {
            loader.cancel();
            loader = null;
        }

        if (null != executor) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until startLoading has run.
        if (null == loader) {
            return;
        }

        float left = 0;
        // Workers replace slots while this loop runs. CopyOnWriteArrayList iteration sees a
        // snapshot, so no lock is needed. Null slots are skipped but still advance left, so each
        // frame keeps its own position.
        for (Bitmap bitmap : loader.frames) {
            if (null != bitmap) {
                canvas.drawBitmap(bitmap, left, 0, paint);
            }

            left += loader.frameSpacing;
        }
    }

    public void setPath(@NonNull String p) {
        path = p;
        // A new path clears the range. start() then returns early (endMs is 0) until setRange
        // supplies a positive end.
        setRange(0, 0);
    }

    /**
     * The frame extractor.
     */
    private class FrameExtractor {
        private final String videoPath;
        private final long startMs;
        private final long endMs;
        /**
         * Number of threads for extracting.
         */
        private final int threadCount;
        /**
         * The loaded bitmaps for all frames (null when a frame is not loaded yet).
         */
        private final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        /**
         * Whether the extraction has been started.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);
        /**
         * Set when the extraction is cancelled.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Shared work pool.
         */
        private final ExecutorService executor;
        /**
         * Total frames in the range.
         */
        private int frameCount;
        /**
         * The width between frames in snapshot view.
         */
        private float frameSpacing;
        /**
         * The height of each frame in snapshot view.
         */
        private float frameHeight;
        /**
         * The interval between frames in the video.
         */
        private long frameStepMs;

        public FrameExtractor(@NonNull String path, int startSeconds, int endSeconds, int threads,
                              @NonNull ExecutorService executor) {
            videoPath = path;
            startMs = toMillis(startSeconds);
            endMs = toMillis(endSeconds);
            threadCount = threads;
            this.executor = executor;
        }

        /**
         * Scale the bitmap to the given width and height.
         *
         * @param source The bitmap to scale.
         * @param width  Target width.
         * @param height Target height.
         * @return Scaled bitmap.
         */
        @NonNull
        private Bitmap scaleBitmap(@NonNull Bitmap source, float width, float height) {
            Matrix matrix = new Matrix();
            matrix.setScale(width / source.getWidth(), height / source.getHeight());
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        /**
         * Preparing extraction, compute total frames, frame spacing, etc.
         */
        private void prepareFrames() {
            // Runs on the thread that calls startLoading and reads getWidth/getHeight, so the view
            // must already be laid out.
            MediaMetadataRetriever byMediaMetadataRetriever = new MediaMetadataRetriever();
            byMediaMetadataRetriever.setDataSource(videoPath);

            Bitmap tempForReSize = byMediaMetadataRetriever.getFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            try {
                byMediaMetadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            float height = getHeight();
            float rate = height / tempForReSize.getHeight(); // 求出比率
            float width = tempForReSize.getWidth() * rate; // 根据比率计算出适剪后的view宽度
            // Example: height 100 and a 1280x720 first frame give a scaled width of about 177.8. A
            // 1000 px view then needs 5+1 = 6 frames with spacing about 166.7. The +1 makes the
            // tiles fill the width exactly, and scaleBitmap squeezes each frame to the spacing
            // width.
            int imageCount = (int) (getWidth() / width) + 1; // 计算出填充宽度所要的图片个数
            float xOffset = getWidth() / (float) imageCount;

            tempForReSize.recycle();

            frameCount = imageCount;
            frameSpacing = xOffset;
            frameHeight = height;
            // Frame i is fetched at startMs + i * frameStepMs. For example, endMs 30000 over 6
            // frames gives a step of 5000 ms.
            frameStepMs = (long) (endMs / (float) imageCount);
        }

        /**
         * Extracting the frames in the range [startFrameIndex, endFrameIndex] of the video.
         *
         * @param startFrameIndex The start index of the frame in the whole range of the video.
         * @param endFrameIndex   The last index of the frame in the whole range of the video.
         * @param stepFrames      The step frame count of the extract.
         */
        private void extractFrames(int startFrameIndex, int endFrameIndex, int stepFrames) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

            try {
            // Cancel is checked once per frame, so a frame already in progress is still finished
            // and stored.
            while (!cancelled.get() && startFrameIndex <= endFrameIndex) {
                Bitmap bitmap =
                        retriever.getFrameAtTime(startMs + frameStepMs * startFrameIndex, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                Bitmap targetBitmap = scaleBitmap(bitmap, frameSpacing, frameHeight);
                // Uses set, not add: submitTasks pre-fills every slot, so each index exists before
                // any worker writes to it.
                frames.set(startFrameIndex, targetBitmap);
                // This runs off the UI thread, hence postInvalidate.
                postInvalidate();

                startFrameIndex += stepFrames;
            }
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Submit tasks for multi-threads to extract frames faster. {@link #extractFrames(int, int,
         * int)} will run in the pool.
         */
        private void submitTasks() {
            // Slots must exist before tasks start, because extractFrames writes by index.
            frames.clear();
            Bitmap[] nullBitmaps = new Bitmap[frameCount];
            Arrays.fill(nullBitmaps, null);
            frames.addAll(Arrays.asList(nullBitmaps));

            // Task i takes indices i, i+threadCount, i+2*threadCount and so on. With frameCount 10
            // and threadCount 4 the tasks get {0,4,8}, {1,5,9}, {2,6} and {3,7}. When there are
            // fewer frames than threads, the extra tasks get a negative end and do nothing.
            for (int i = 0; i < threadCount; ++i) {
                final int startIndex = i;
                final int tasks = frameCount / threadCount; // How many tasks can be allocated to a thread.
                int endIndex = tasks * threadCount + startIndex; // The end index of the positive tasks.
                if (endIndex >= frameCount) { // The last index must stay inside the frames.
                    endIndex -= threadCount;
                }
                final int finalEndIndex = endIndex;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        extractFrames(startIndex, finalEndIndex, threadCount);
                    }
                });
            }
        }

        public void start() {
            // Each extractor runs at most once; startLoading creates a new one for every load.
            if (!started.compareAndSet(false, true)) {
                return;
            }

            if (endMs <= 0) {
                return;
            }

            prepareFrames();
            submitTasks();
        }

        private long toMillis(int seconds) {
            // Multiplies as long so large second counts don't overflow int.
            return seconds * 1000L;
        }

        public void cancel() {
            cancelled.set(true);
        }
    }
}
