/*
 * Keeps recorded video files in an op_video folder under the app's external files directory, and
 * their metadata rows in a VideoTable. prepareVideoFile creates a new timestamped .mp4 and
 * remembers it. extractThumbnail starts a background task that reads the duration, grabs a frame,
 * writes a JPEG beside the video and inserts a VideoRecord. Most table calls are serialized on a
 * static lock shared by all instances. The class also formats durations and file sizes for
 * display.
 */
package app.video;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.format.Formatter;

import androidx.annotation.Nullable;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoRecordManager {
    /**
     * Static, so separate manager instances, each with its own VideoTable object, still serialize
     * against one another.
     */
    private static final Object lock = new Object();

    private final VideoTable database;
    private final String videoDir;

    private String currentFile;

    public VideoRecordManager() {
        // The folder path is fixed at construction, but the folder is created only on demand by
        // prepareVideoFile or getVideoDir.
        videoDir = FileUtils.join(
            ViewInflater.getContext().getExternalFilesDir(null).getAbsolutePath(),
            "op_video"
        );
        database = new VideoTable("OpVideo.db", "op_video");
    }

    public String formatDuration(long millis) {
        // Rounds to whole seconds first and then splits the total. For example, 3725400 ms becomes
        // 3725 s, which gives hour 1, minute 2, second 5 and "1:02:05". 65400 ms becomes 65 s and
        // "01:05".
        millis = Math.round((float) millis / 1000);
        long second = millis % 60;
        long minute = millis % 3600 / 60;
        long hour = millis / 3600;

        // Hours appear only when non-zero and are not zero-padded; minutes and seconds always have
        // two digits.
        if (hour > 0) {
            return String.format(
                    Locale.CHINA, "%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(
                    Locale.CHINA, "%02d:%02d", minute, second);
        }
    }

    /**
     * A file size in the platform's short form, for example "1.5 MB".
     */
    public String formatSize(long bytes) {
        return Formatter.formatFileSize(ViewInflater.getContext(), bytes);
    }

    /**
     * With true, creates the folder and an empty file named after the current millisecond, and
     * returns its path, or null on any failure. createNewFile returns false if that name already
     * exists. With false, returns the last prepared path, or null if none was prepared.
     */
    public String prepareVideoFile(boolean deleteIfExists) {
        if (deleteIfExists) {
            boolean success = FileUtils.createDir(videoDir);
            if (success) {
                // currentFile is replaced before the file is created, so if only createNewFile
                // fails, a later call with false still returns this new path.
                currentFile = FileUtils.join(
                        videoDir,
                        System.currentTimeMillis() + ".mp4"
                );

                try {
                    success = new File(currentFile).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            if (success) {
                Logger.debugLongFormatted("use video file: %s", currentFile);
                return currentFile;
            } else {
                return null;
            }
        } else {
            return currentFile;
        }
    }

    public VideoRecord getRecord(String mp4) {
        synchronized (lock) {
            return database.findByMp4(mp4);
        }
    }

    void saveRecord(VideoRecord record) {
        synchronized (lock) {
            database.insert(record);
        }
    }

    /**
     * When localOnly is true, the video and thumbnail files are deleted as well, outside the lock;
     * the row is then deleted by its key in either case.
     */
    public void deleteRecord(VideoRecord record, boolean localOnly) {
        if (localOnly) {
            FileUtils.delete(record.videoPath);
            FileUtils.delete(record.thumbnailPath);
        }
        synchronized (lock) {
            database.deleteByKey(record.key);
        }
    }

    public void removeByKey(String mp4) {
        synchronized (database) {
            database.refreshByMp4(mp4);
        }
    }

    public VideoRecord[] getLatestRecords() {
        synchronized (lock) {
            return database.queryByType(1);
        }
    }

    /**
     * Takes the first row of queryAll, so which record counts as latest depends on the table's
     * query order; returns null when the table is empty.
     */
    public VideoRecord getLatestRecord() {
        synchronized (lock) {
            VideoRecord[] records = database.queryAll();
            return records.length > 0 ? records[0] : null;
        }
    }

    public VideoRecord[] getAllRecords() {
        synchronized (lock) {
            return database.queryByType(0);
        }
    }

    /**
     * Creates the folder if needed on every call, ignoring whether that succeeded.
     */
    public String getVideoDir() {
        FileUtils.createDir(videoDir);
        return videoDir;
    }

    /**
     * Only builds a timestamped path: unlike prepareVideoFile, it creates neither the folder nor
     * the file and leaves currentFile unchanged.
     */
    public String generateVideoPath() {
        return FileUtils.join(
                videoDir,
                System.currentTimeMillis() + ".mp4"
        );
    }

    /**
     * Returns at once, and the record reaches the table only when the task finishes. Using the
     * shared thread pool lets several extractions overlap. The type travels as a string and is
     * parsed back in doInBackground.
     */
    public void extractThumbnail(String videoPath, int type) {
        new ThumbnailTask()
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{videoPath, String.valueOf(type)});
    }

    /**
     * Checks only that the video file exists, not the thumbnail.
     */
    public boolean recordFileExists(VideoRecord latestRecord) {
        return new File(latestRecord.videoPath).exists();
    }

    /**
     * Being an inner class, the task holds its manager so it can call saveRecord.
     */
    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private void saveThumbnail(
                String videoPath, long duration, int type,
                @Nullable Bitmap bitmap) {
            // Stays empty when no frame was obtained; the record is saved in either case.
            String path = "";
            try {
                // Save thumbnail image.
                if (bitmap != null) {
                    // Puts the thumbnail beside the video: /dir/123.mp4 becomes
                    // /dir/123-thumbnail.jpg. replace acts on every ".mp4" in the path.
                    path = videoPath.replace(".mp4", "-thumbnail.jpg");
                    FileOutputStream outputStream = new FileOutputStream(new File(path));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    Logger.debugLongFormatted("write thumbnail %s success", path);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // uid is taken from the current user when the record is saved, not when extraction
            // started.
            VideoRecord record = new VideoRecord(
                    videoPath, path, duration, type,
                    DeviceManager.getInstance().getUser().uid);
            saveRecord(record);
        }

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                String videoPath = params[0];
                retriever.setDataSource(videoPath);
                int type = Integer.parseInt(params[1]);
                long duration;
                // Type 2 takes its duration from the saved record settings, multiplied by 1000 to
                // milliseconds, and is stored as type 0. Every other type reads the duration
                // metadata, which is in milliseconds.
                if (type == 2) {
                    duration = RecordSettings.getSavedDuration() * 1000L;
                    type = 0;
                } else {
                    // extractMetadata can return null; parseLong then throws, and the catch below
                    // skips saving.
                    duration = Long.parseLong(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    );
                }

                // A zero or negative duration saves nothing at all.
                if (duration > 0) {
                    // getFrameAtTime takes microseconds, so the loop tries 0, 0.5, 1, 1.5 and 2
                    // seconds and stops at the first non-null frame; after five misses bitmap
                    // stays null.
                    Bitmap bitmap = null;
                    // Extract thumbnail
                    for (int i = 0; i < 5
                            && (bitmap = retriever.getFrameAtTime(
                                    500L * 1000 * i, MediaMetadataRetriever.OPTION_CLOSEST)
                            ) == null;
                         i++) {
                    }

                    saveThumbnail(
                            videoPath, duration, type, bitmap);
                }
            } catch (Exception e) {
                // Any failure here, such as an unreadable source or a bad type string, means no
                // record is written.
                e.printStackTrace();
            } finally {
                try {
                    // release is declared to throw IOException, so it needs its own catch inside
                    // finally.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
