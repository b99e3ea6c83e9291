/*
 * Shows the draft videos as a VideoListFragment with type 1, taking its records from the record
 * store's latest records and using its own layout and item holder. initViews adds a navigation bar
 * whose edit button enters edit mode and whose return button goes back. It then sets the edit
 * button's state from the loaded count and calls countStoredVideos, so storedCount is set before
 * rows are bound. Each row also shows its edit time and hides its divider on the last stored item.
 */
package app.video.ui;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.video.record.container.RecordManager;

import app.ui.NavigationBar;
import app.video.VideoRecord;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends VideoListFragment {
    @Override
    protected void initViews() {
        // The base initViews loads videos and builds the grid, so it must run before videos.size()
        // is read below.
        super.initViews();

        new NavigationBar(rootView)
                .setTitle(ResourceHelper.getString("m4399_record_my_video_drafts"))
                .addToolsWithBindings(ResourceHelper.getLayout("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavigationItem(ResourceHelper.getId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // With an empty list, setEditMode(true) returns early and
                                        // nothing changes.
                                        setEditMode(true);
                                    }
                                })).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        updateEditButton(videos.size(), ResourceHelper.getId("m4399_record_id_nav_tv_edit"));
        countStoredVideos();
    }

    @Override
    public Class<? extends ItemViewHolder<VideoRecord>> getHolderClass() {
        return DraftItemHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResourceHelper.getLayout("m4399_record_list_drafts_item");
    }

    @Override
    public int getVideoType() {
        // syncVideos drops entries whose stored record type is no longer 1.
        return 1;
    }

    @Override
    public VideoRecord[] getAllVideos() {
        // The base class keeps only the records whose video file still exists.
        return RecordManager.getInstance().recordStore.getLatestRecords();
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.getLayout("m4399_record_list_drafts_fragment");
    }

    private static class DraftItemHolder extends VideoItemHolder {
        TextView editTimeView;
        View divider;

        @Override
        protected void initViews(View view) {
            super.initViews(view);

            editTimeView = (TextView) view.findViewById(ResourceHelper.getId("m4399_record_drafts_item_edit_time"));
            divider = view.findViewById(ResourceHelper.getId("m4399_id_divider"));
        }

        @Override
        protected void bindItem(int position, VideoRecord item) {
            super.bindItem(position, item);

            editTimeView.setText(TextHelper.formatDate(item.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"));
            // storedCount is static and set by countStoredVideos; with 3 stored videos, the
            // divider is hidden only on row 2.
            divider.setVisibility(position == storedCount - 1 ? View.GONE : View.VISIBLE);
        }
    }
}
