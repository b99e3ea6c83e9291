/*
 * Shows all recorded videos as a VideoListFragment with type 0, with a navigation bar holding an
 * edit entry and a drafts entry that opens DraftsFragment. updateDraftsNav shows or hides the
 * drafts entry and enables it only when at least one latest record still has its file. It runs
 * whenever the adapter reports a data change and again 800 ms after each resume. Back restores the
 * configured screen orientation and finishes the activity.
 */
package app.video.ui;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.video.record.container.RecordManager;

import app.ui.NavigationBar;
import app.video.VideoRecord;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideosFragment extends VideoListFragment {

    public void updateDraftsNav() {
        // The drafts entry is visible outside edit mode, and also whenever the list is empty.
        setVisibleOrGone(ResourceHelper.getId("m4399_record_id_nav_tv_drafts"),
                !editMode || videos.size() == 0);

        // 无草稿箱视频时禁用右上角的草稿箱入口
        int draftsFlag = 0;
        // Stops at the first latest record whose file exists. The resulting 0 or 1 is passed as a
        // count, so updateEditButton disables the drafts entry for 0.
        for (VideoRecord model : getRecordContainer().recordStore.getLatestRecords()) {
            if (getRecordContainer().recordStore.recordFileExists(model)) {
                draftsFlag = 1;
                break;
            }
        }
        updateEditButton(draftsFlag, ResourceHelper.getId("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    protected void initViews() {
        super.initViews();

        new NavigationBar(rootView).setTitle(ResourceHelper.getString("m4399_record_menu_my_video"))
                .addToolsWithBindings(ResourceHelper.getLayout("m4399_record_list_nav_right_multiple_text"),
                        new NavigationBar.NavigationItem(ResourceHelper.getId("m4399_record_id_nav_tv_edit"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // setEditMode flips editMode from the indicator's current
                                        // visibility, so by the next line editMode already holds
                                        // the new state and the drafts entry hides while editing.
                                        setEditMode(true);
                                        setVisibleOrGone(ResourceHelper.getId("m4399_record_id_nav_tv_drafts"),
                                                !editMode);
                                    }
                                })
                        , new NavigationBar.NavigationItem(ResourceHelper.getId("m4399_record_id_nav_tv_drafts"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFragment(new DraftsFragment(), true);
                            }
                        }
                )).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interceptBack();
            }
        });

        // Runs on every notifyDataSetChanged, such as after a confirmed delete or a syncVideos
        // pass, keeping the drafts entry in step with the list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateDraftsNav();
            }
        });
        updateEditButton(videos.size(), ResourceHelper.getId("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The delay lets the view refresh after returning from another screen, such as the drafts
        // list, where records may have changed.
        getRecordContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDraftsNav();
            }
        }, 800L);
    }

    @Override
    public boolean interceptBack() {
        // Restores the orientation from the operating config, undoing the fixed orientation set in
        // the base initViews. Returning true consumes the back press.
        setScreenOrientation(OperateCore.getInstance().getConfig().getOrientation());
        finishActivity();
        return true;
    }

    @Override
    public Class<? extends ItemViewHolder<VideoRecord>> getHolderClass() {
        return VideoItemHolder.class;
    }

    @Override
    public int getItemLayout() {
        return ResourceHelper.getLayout("m4399_record_list_my_video_item");
    }

    @Override
    public int getVideoType() {
        // syncVideos drops entries whose stored record type is no longer 0, such as those changed
        // by refreshByMp4-style updates.
        return 0;
    }

    @Override
    public VideoRecord[] getAllVideos() {
        return RecordManager.getInstance().recordStore.getAllRecords();
    }

    @Override
    protected int getLayoutRes() {
        return ResourceHelper.getLayout("m4399_record_list_my_video_fragment");
    }
}
