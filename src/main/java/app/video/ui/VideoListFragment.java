/*
 * Base screen for the video grids. It loads records from the subclass's getAllVideos, keeps those
 * whose file exists, and shows them in a GridView with a checkbox per cell for multi-select
 * delete. videos and checkedStates are parallel lists matched by index, and checkedCount tracks
 * how many are checked; each removal path updates all three. A tap outside edit mode opens the
 * video, with a one-second debounce, and a tap in edit mode toggles the cell's checkbox. From the
 * second resume onward, syncVideos runs after 800 ms to drop entries whose file vanished or whose
 * type changed.
 */
package app.video.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.VideoCutter;
import cn.m4399.operate.video.record.container.RecordManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.AbsDialog;
import app.ui.MessageDialog;
import app.video.VideoRecord;
import dialog.BaseSupportFragment;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class VideoListFragment extends BaseSupportFragment {
    private GridView gridView;
    private TextView deleteButton;
    private CheckBox selectAllBox;

    List<VideoRecord> videos = new ArrayList<>();
    /**
     * Entry i holds the checked state of videos.get(i); both lists must grow and shrink together.
     */
    private List<Boolean> checkedStates = new ArrayList<>();

    /**
     * Static, so its value is shared by every instance of the subclasses.
     */
    private static int checkedCount;
    boolean editMode;
    CheckableListAdapter<VideoRecord> adapter;
    /**
     * Static and shared with VideoItemHolder; it is null after onDestroy until rebuilt.
     */
    static LruCache<String, Bitmap> thumbnailCache;
    static BitmapFactory.Options decodeOptions;
    /**
     * Set during initViews so the first onResume does not sync a list that was just loaded.
     */
    private boolean skipReload;
    /**
     * Number of source records whose file exists, as counted by countStoredVideos; DraftItemHolder
     * reads it.
     */
    static int storedCount;

    /**
     * Shows the count and a green background when anything is checked. The select-all box is
     * checked when every item is checked, and unchecked when none are, or when the counts differ
     * while it is checked. For example, with 3 videos, 3 checked sets the box, and unchecking one
     * gives 2 != 3, which clears it.
     */
    private void updateDeleteButton() {
        if (checkedCount > 0) {
            deleteButton.setText(ResourceHelper.formatString(
                    ResourceHelper.getString("m4399_record_video_delete_count"), checkedCount));
            deleteButton.setBackgroundResource(ResourceHelper.getDrawableId(
                    "m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(ResourceHelper.getString("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(ResourceHelper.getDrawableId(
                    "m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        if (checkedCount > 0 && checkedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (checkedCount <= 0 || (checkedCount != videos.size()) && selectAllBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * Both numbers are in kilobytes, matching sizeOf. For example, a 256 MB heap gives 262144 KB,
     * so the cache holds up to 65536 KB of bitmaps.
     */
    static void initThumbnailCache() {
        // Get the maximum available memory of the app.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 缓存是最大可用内存的1/4
        int cacheSize = maxMemory / 4;

        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Rebuilds both lists from scratch and resets checkedCount, keeping only records whose file
     * exists. Each load also starts a new thumbnail cache. inSampleSize 4 decodes one sixteenth of
     * the pixels.
     */
    private void loadVideos() {
        videos = new ArrayList<>();
        checkedStates = new ArrayList<>();
        checkedCount = 0;
        for (VideoRecord model : getAllVideos()) {
            if (getRecordContainer().recordStore.recordFileExists(model)) {
                videos.add(model);
                checkedStates.add(false);
            }
        }

        initThumbnailCache();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    /**
     * Walks both lists in step. An entry whose file is gone is removed from both lists through the
     * iterators and deleted from the store, with checkedCount decremented if it was checked. A
     * type-mismatched entry is only noted here and removed after the loop, because removing by
     * index inside the walk would break the iterators.
     */
    private void syncVideos() {
        int lostIndex = -1;

        Iterator<Boolean> stateIterator = checkedStates.iterator();
        Iterator<VideoRecord> videoIterator = videos.iterator();
        while (stateIterator.hasNext() &&
                videoIterator.hasNext()) {
            boolean checked = stateIterator.next();
            VideoRecord model = videoIterator.next();

            if (!getRecordContainer().recordStore.recordFileExists(model)) {
                if (checked) {
                    checkedCount--;
                }
                stateIterator.remove();
                getRecordContainer().recordStore.deleteRecord(model, true);
                videoIterator.remove();
                continue;
            }

            if (getRecordContainer().recordStore.getRecord(model.getVideoPath()).getType() != getVideoType()) {
                lostIndex = videos.indexOf(model);
            }
        }

        if (lostIndex != -1) {
            // The int argument selects remove(int), which returns the removed Boolean; true means
            // the entry was checked, so the count drops.
            if (checkedStates.remove(lostIndex)) {
                checkedCount--;
            }
            videos.remove(lostIndex);
        }
        // An empty list hides the edit bar; otherwise the delete button and select-all box are
        // refreshed against the new counts.
        if (videos.size() == 0) {
            setVisibleOrGone(ResourceHelper.getId("m4399_record_video_rl_edit"), false);
        } else {
            updateDeleteButton();
        }
        setVisibleOrGone(ResourceHelper.getId("m4399_record_video_empty_content"), videos.size() == 0);
        updateEditButton(videos.size(), ResourceHelper.getId("m4399_record_id_nav_tv_edit"));
        countStoredVideos();
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts source records whose file exists. When that exceeds videos.size(), the first source
     * record is inserted at index 0 with an unchecked state. For example, 2 listed and 3 present
     * on disk puts getAllVideos()[0] at the front.
     */
    void countStoredVideos() {
        storedCount = 0;
        for (VideoRecord model : getAllVideos()) {
            if (getRecordContainer().recordStore.recordFileExists(model)) {
                storedCount++;
            }
        }

        if (storedCount > videos.size()) {
            videos.add(0, getAllVideos()[0]);
            checkedStates.add(0, false);
        }
    }

    /**
     * In edit mode, where the edit bar is shown, the grid keeps 48 dp of space at the bottom;
     * otherwise the bottom margin is 0.
     */
    private void adjustGridMargin() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        int bottomMargin = ResourceHelper.dpToPx(editMode ? 48f : 0f);
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                layoutParams.rightMargin, bottomMargin);
        gridView.setLayoutParams(layoutParams);
    }

    @Override
    protected void initViews() {
        // The orientation fixed here is restored by MyVideosFragment.interceptBack.
        setScreenOrientation(1);
        CutoutInfo.init(getActivity());

        skipReload = true;
        loadVideos();

        gridView = (GridView) findView(ResourceHelper.getId("m4399_record_video_grid_videos"));

        // Built after loadVideos has replaced videos, so the adapter receives the freshly loaded
        // list.
        adapter = new CheckableListAdapter<VideoRecord>(gridView, videos,
                getHolderClass(), getItemLayout()) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                CheckBox checkBox = (CheckBox) view.findViewById(ResourceHelper.getId("m4399_record_video_indicator"));
                // Set on every bind, so recycled cells follow the current mode.
                checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

                // Clearing the listener first stops the setChecked below from counting a restored
                // state as a user change.
                checkBox.setOnCheckedChangeListener(null);
                // Grows the states list when the adapter reaches a position that has no state
                // yet.
                if (position == checkedStates.size()) {
                    checkedStates.add(false);
                }
                checkBox.setChecked(checkedStates.get(position));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // position is captured per bind, so the listener writes the state of the
                        // item this cell currently shows.
                        checkedStates.set(position, isChecked);
                        if (isChecked) {
                            checkedCount++;
                        } else {
                            checkedCount--;
                        }
                        updateDeleteButton();
                    }
                });

                return view;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (editMode) {
                    CheckBox checkBox = (CheckBox) view.findViewById(ResourceHelper.getId("m4399_record_video_indicator"));
                    // Toggling the box fires its listener, which updates checkedStates,
                    // checkedCount and the delete button.
                    checkBox.setChecked(!checkBox.isChecked());
                } else {
                    if (ActivityUtils.isAlive(getActivity())) {
                        long now = SystemClock.elapsedRealtime();
                        // Opens the video only if more than 1000 ms have passed since the previous
                        // tap. lastClickTime updates on every tap, including ignored ones, so
                        // rapid tapping stays ignored.
                        if (now - lastClickTime > 1000) {
                            VideoCutter.openVideoFile(getActivity(),
                                    videos.get(position).getVideoPath(),
                                    getRecordContainer().getState());
                        }
                        lastClickTime = now;
                    }
                }
            }
        });

        deleteButton = (TextView) findView(ResourceHelper.getId("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkedCount > 0) {
                    showDeleteConfirm(adapter);
                }
            }
        });

        selectAllBox = (CheckBox) findView(ResourceHelper.getId("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            CheckBox checkBox;
            boolean allChecked;

            @Override
            public void onClick(View view) {
                allChecked = selectAllBox.isChecked();
                // Only cells currently laid out are reached here. Each setChecked fires its
                // listener, but checkedCount is overwritten just after, and off-screen items get
                // their state from the loop further down.
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    checkBox = (CheckBox) gridView.getChildAt(i)
                            .findViewById(ResourceHelper.getId("m4399_record_video_indicator"));
                    checkBox.setChecked(allChecked);
                }

                if (allChecked) {
                    // Every item counts as checked, including items with no visible cell.
                    checkedCount = checkedStates.size();
                } else {
                    checkedCount = 0;
                }
                updateDeleteButton();

                // Rows scrolled into view later bind from checkedStates, so they show the same
                // choice.
                for (int i = 0; i < checkedStates.size(); i++) {
                    checkedStates.set(i, allChecked);
                }
            }
        });

        setVisibleOrGone(ResourceHelper.getId("m4399_record_video_empty_content"), videos.size() == 0);
    }

    /**
     * On confirm, every checked entry is removed from both lists and deleted from the store. The
     * count is then reset, edit mode is left, and the views are refreshed. Cancel only dismisses.
     */
    private void showDeleteConfirm(final CheckableListAdapter<VideoRecord> listAdapter) {
        MessageDialog confirm = new MessageDialog(getActivity(),
                new AbsDialog.DialogBuilder()
                        .setTitleRes(ResourceHelper.getStringId("m4399_record_video_is_delete_title"))
                        .setNegativeButtonRes(ResourceHelper.getStringId("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setPositiveButtonRes(ResourceHelper.getStringId("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Iterator<Boolean> stateIterator = checkedStates.iterator();
                                        Iterator<VideoRecord> videoIterator = videos.iterator();
                                        while (stateIterator.hasNext() &&
                                                videoIterator.hasNext()) {
                                            boolean checked = stateIterator.next();
                                            VideoRecord model = videoIterator.next();

                                            if (checked) {
                                                stateIterator.remove();
                                                getRecordContainer().recordStore.deleteRecord(model, true);
                                                videoIterator.remove();
                                            }
                                        }

                                        checkedCount = 0;

                                        // editMode is currently true, so this call flips it off;
                                        // an argument of false never returns early, even when the
                                        // list has become empty.
                                        setEditMode(false);
                                        updateEditButton(videos.size(), ResourceHelper.getId("m4399_record_id_nav_tv_edit"));
                                        countStoredVideos();
                                        setVisibleOrGone(ResourceHelper.getId("m4399_record_video_empty_content"), videos.size() == 0);
                                        // Also notifies registered observers, such as
                                        // MyVideosFragment's drafts entry update.
                                        listAdapter.notifyDataSetChanged();
                                        dialogInterface.dismiss();
                                    }
                                }),
                ResourceHelper.getString("m4399_record_video_is_delete_content")
        );
        confirm.show();
    }

    @Override
    public void onDestroy() {
        // The cache is static, so it is dropped here and rebuilt on demand by VideoItemHolder or
        // the next loadVideos.
        if (thumbnailCache != null) {
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // From the second resume onward, the list is checked against the store after 800 ms.
        if (!skipReload) {
            getRecordContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncVideos();
                }
            }, 800L);
        }
        skipReload = false;
    }

    /**
     * The new editMode is read from the grid: true only when an indicator checkbox exists and is
     * currently GONE. Each call therefore flips the visible state, and an empty grid always gives
     * false. An argument of true returns early for an empty list. When switching into edit mode
     * with true, visible boxes are unchecked, and their listeners lower checkedCount.
     */
    void setEditMode(boolean exitEdit) {
        if (videos.size() <= 0 && exitEdit) {
            return;
        }

        // 是否已经进入编辑模式
        editMode = gridView.findViewById(ResourceHelper.getId("m4399_record_video_indicator")) != null
                && gridView.findViewById(ResourceHelper.getId("m4399_record_video_indicator")).getVisibility() == View.GONE;

        setText(ResourceHelper.getId("m4399_record_id_nav_tv_edit"), ResourceHelper.wrapText(ResourceHelper.getString(
                editMode ? "m4399_action_cancel" : "m4399_record_video_edit")));

        for (int i = 0; i < gridView.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) gridView.getChildAt(i).findViewById(ResourceHelper.getId("m4399_record_video_indicator"));
            checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (editMode && exitEdit) {
                checkBox.setChecked(false);
            }
        }

        setVisibleOrGone(ResourceHelper.getId("m4399_record_video_rl_edit"), editMode);
        if (videos.size() == 0) {
            setVisibleOrGone(ResourceHelper.getId("m4399_record_video_rl_edit"), false);
        }

        // 调整单元格的保留间距
        adjustGridMargin();

        updateDeleteButton();
    }

    /**
     * A count of 0 makes the button unclickable, greys its text and removes its background. The
     * label is only rewritten for the edit button: it reads edit when disabled or not editing, and
     * cancel otherwise. MyVideosFragment also passes its 0-or-1 drafts flag here.
     */
    void updateEditButton(int videoCount, int editButtonId) {
        TextView edit = (TextView) findView(editButtonId);
        boolean disabled = videoCount == 0;
        edit.setClickable(!disabled);
        edit.setTextColor(ResourceHelper.getColor(ResourceHelper.getColorId(disabled ?
                "m4399_ope_color_bbbbbb" : "m4399_ope_color_333333")));
        edit.setBackground(disabled ? null :
                ResourceHelper.getDrawable(ResourceHelper.getDrawableId("m4399_ope_support_ripple_border_radius_grey")));

        if (editButtonId == ResourceHelper.getId("m4399_record_id_nav_tv_edit")) {
            edit.setText(ResourceHelper.wrapText(ResourceHelper.getString(disabled || !editMode ?
                    "m4399_record_video_edit" : "m4399_action_cancel")));
        }
    }

    RecordManager getRecordContainer() {
        return RecordManager.getInstance();
    }

    public abstract Class<? extends ItemViewHolder<VideoRecord>> getHolderClass();

    public abstract int getItemLayout();

    /**
     * Compared in syncVideos against each stored record's type to drop entries that no longer
     * belong here.
     */
    public abstract int getVideoType();

    /**
     * May include records whose files are gone; callers filter with recordFileExists.
     */
    public abstract VideoRecord[] getAllVideos();
}
