/*
 * Binds one VideoRecord to a grid cell, showing its thumbnail and formatted duration. Thumbnails
 * are looked up by path in VideoListFragment's shared static LRU cache. On a miss they are decoded
 * from file with the shared decode options and put back into the cache.
 */
package app.video.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.video.record.container.RecordManager;

import app.video.VideoRecord;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class VideoItemHolder extends ItemViewHolder<VideoRecord> {
    private ImageView thumbnail;
    private TextView durationView;

    @Override
    protected void initViews(View view) {
        thumbnail = (ImageView) view.findViewById(ResourceHelper.getId("m4399_record_video_thumbnail"));
        durationView = (TextView) view.findViewById(ResourceHelper.getId("m4399_record_video_item_duration"));
    }

    @Override
    protected void bindItem(int position, VideoRecord item) {
        // onDestroy sets the cache to null, so a bind after that point rebuilds it.
        if (VideoListFragment.thumbnailCache == null) {
            VideoListFragment.initThumbnailCache();
        }
        // On a miss, the file is decoded with decodeOptions, whose inSampleSize of 4 gives a
        // quarter of the width and height.
        Bitmap bitmap = VideoListFragment.thumbnailCache.get(item.getThumbnailPath()) == null ?
                BitmapFactory.decodeFile(item.getThumbnailPath(), VideoListFragment.decodeOptions) :
                VideoListFragment.thumbnailCache.get(item.getThumbnailPath());
        // A failed decode yields null; clearing the image keeps a recycled cell from showing the
        // previous video's thumbnail.
        if (bitmap != null) {
            VideoListFragment.thumbnailCache.put(item.getThumbnailPath(), bitmap);
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageDrawable(null);
        }

        durationView.setText(RecordManager.getInstance().recordStore.
                formatDuration(item.getDuration()));
    }
}
