/*
 * Holds one recorded video's metadata as a table row. fromCursor reads a row by column name,
 * toRowValues returns the fields in a fixed column order, and the public constructor builds a new
 * record stamped with the current time. Implementing BaseColumns makes the _ID and _COUNT
 * column-name constants available.
 */
package app.video;

import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

public class VideoRecord implements BaseColumns {

    String key;
    int type;
    String uid;
    String videoPath;
    long duration;
    String thumbnailPath;
    long createdAt;
    long updatedAt;
    int published;
    String origin;

    /**
     * The query must select all ten columns by these names; note that videoPath is read from the
     * mp4 column and thumbnailPath from the thumbnail column.
     */
    static VideoRecord fromCursor(Cursor cursor) {
        VideoRecord model = new VideoRecord();
        model.key = cursor.getString(cursor.getColumnIndex("key"));
        model.type = cursor.getInt(cursor.getColumnIndex("type"));
        model.uid = cursor.getString(cursor.getColumnIndex("uid"));
        model.videoPath = cursor.getString(cursor.getColumnIndex("mp4"));
        model.duration = cursor.getLong(cursor.getColumnIndex("duration"));
        model.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail"));
        model.createdAt = cursor.getLong(cursor.getColumnIndex("createdAt"));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        model.published = cursor.getInt(cursor.getColumnIndex("published"));
        model.origin = cursor.getString(cursor.getColumnIndex("origin"));
        return model;
    }

    /**
     * Values are in the order key, type, uid, videoPath, duration, thumbnailPath, createdAt,
     * updatedAt, published, origin, with the int and long fields boxed; anything binding them by
     * position depends on this order.
     */
    Object[] toRowValues() {
        return new Object[] {
                key, type, uid, videoPath, duration,
                thumbnailPath, createdAt, updatedAt, published, origin
        };
    }

    public VideoRecord(String mp4, String thumbnailPath, long duration, int type, String uid) {
        this.uid = uid;
        this.videoPath = mp4;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        // Both timestamps get the same millisecond value, and that value also becomes key and
        // origin: a clock reading of 1234567 gives key "1234567". Two records built in the same
        // millisecond therefore share a key.
        updatedAt = createdAt = System.currentTimeMillis();
        published = 0;
        this.type = type;
        key = String.valueOf(createdAt);
        origin = key;
    }

    /**
     * Used only by fromCursor, which sets every field itself.
     */
    private VideoRecord() {}

    public long getDuration() {
        return duration;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "StorageModel{" +
                "key='" + key + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", mp4='" + videoPath + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }
}
