package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for list views with a checkable item.
 * - Marks the checked item view as selected;
 * - Disables items rejected by the filter.
 *
 * @param <M> Bind model for special item.
 */
public class CheckableListAdapter<M> extends BaseAdapter {
    private final List<M> items;
    private final AbsListView listView;
    private final Class<? extends ItemViewHolder<M>> viewClass;
    private final int layoutRes;
    /**
     * null means every item is enabled.
     */
    private Matcher<M> filter;

    /**
     * Constructor of a checkable view adapter for {@link AbsListView}s.
     *
     * @param view    The listview which has checkable items
     * @param list    Data source of items
     * @param clazz   {@link ItemViewHolder} class of which the instance
     *                is set to the {@link View} as viewtag
     * @param layout  Layout of itemview
     */
    public CheckableListAdapter(AbsListView view, List<M> list,
                                Class<? extends ItemViewHolder<M>> clazz, int layout) {
        listView = view;
        items = list;
        viewClass = clazz;
        layoutRes = layout;
    }

    /**
     * Mark an item as checked in the ListView
     *
     * @param positionToCheck The index of checkable itemview.
     */
    public void checkItem(int positionToCheck) {
        // notifyDataSetChanged redraws the rows so getView can update the container's selected
        // state.
        listView.setItemChecked(positionToCheck, true);
        notifyDataSetChanged();
    }

    /**
     * Checks only the first item that is both enabled and matched. When none match, nothing
     * changes. The adapter is not notified here.
     */
    public void checkFirstMatch(Matcher<M> itemCheckChecker) {
        for (int i = 0; i < items.size(); i++) {
            M item = items.get(i);
            boolean enabled;
            if (filter == null) {
                enabled = true;
            } else {
                enabled = filter.matches(item);
            }
            if (enabled && itemCheckChecker.matches(item)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    /**
     * A new holder is created only for fresh views. A recycled view must carry the holder as its
     * tag, or it is returned unbound. Returns null when the holder cannot be instantiated.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder<M> itemViewHolder = null;
        if (convertView == null) {
            itemViewHolder = ReflectUtils.newInstance(viewClass);
            if (itemViewHolder == null) {
                return null;
            }
            convertView = itemViewHolder.createView(layoutRes);
        } else {
            Object tag = convertView.getTag();
            if (viewClass.isInstance(tag)) {
                itemViewHolder = viewClass.cast(tag);
            }
        }
        if (itemViewHolder == null) {
            return convertView;
        }

        // Disabled items are drawn at 0.8 alpha and do not take clicks.
        convertView.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
        convertView.setEnabled(isEnabled(position));

        // If it is item view container, should reflect this item view is
        // checked or not.
        View container = convertView.findViewById(ResourceHelper.id("m4399_item_view_container"));
        if (container != null) {
            // The parent must be an AbsListView. Only the single checked position is shown as
            // selected.
            container.setSelected(((AbsListView) parent).getCheckedItemPosition() == position);
        }

        // Bind model to item view
        itemViewHolder.bindItem(position, getItem(position));

        return convertView;
    }

    public int getCount() {
        return items.size();
    }

    public M getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the position, so ids change when items move.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return filter == null || filter.matches(getItem(position));
    }
}
