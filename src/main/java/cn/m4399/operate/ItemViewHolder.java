package cn.m4399.operate;

import android.view.View;

/**
 * Provides item views for an adapter.
 *
 * @param <M> model
 */
public abstract class ItemViewHolder<M> {
    public View createView(int layoutId) {
        View view = ViewInflater.inflate(layoutId);

        // Child views are bound before the holder is stored as the tag.
        initViews(view);

        // The holder travels with the view as its tag, so an adapter can retrieve it from a reused
        // view.
        view.setTag(this);
        return view;
    }

    protected abstract void bindItem(int position, M model);

    protected abstract void initViews(View view);
}
