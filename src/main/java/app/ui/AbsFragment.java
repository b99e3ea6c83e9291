/*
 * Base fragment for screens hosted by AbsActivity, built on DialogFragment. onCreateView first
 * checks isStateValid, then inflates the subclass layout into rootView and calls initViews. The
 * view helpers work on rootView only after that. Navigation helpers forward to the host activity,
 * whose back and finish handling give the visible AbsFragment its interceptBack and onHostFinish
 * callbacks. resolveTitle reads a title from the arguments and falls back to getDefaultTitle.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;

public abstract class AbsFragment extends DialogFragment {

    /**
     * Set in onCreateView. bindClick, setText and findView dereference it, so they may only run
     * after inflation, for example from initViews.
     */
    protected View rootView;

    /**
     * Throws rather than returning null, for callers that require an attached activity.
     */
    @NonNull
    public final Activity getAttachedActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("no attached to an Activity");
        }

        return activity;
    }

    protected abstract int getLayoutRes();

    protected String getDefaultTitle() {
        return "";
    }

    /**
     * Returning false aborts creation: onCreateView then shows a broken-state toast and finishes
     * the host activity.
     */
    protected boolean isStateValid() {
        return true;
    }

    protected abstract void initViews();

    /**
     * Marks the view focusable as well as clickable; ids missing from the layout are skipped.
     */
    protected final void bindClick(int id, View.OnClickListener listener) {
        View view = rootView.findViewById(id);
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(listener);
        }
    }

    protected final void setText(int id, CharSequence text) {
        TextView view = rootView.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }

    protected final void showFragment(Fragment fragment, boolean backable) {
        // The cast requires the host to be an AbsActivity; any other host throws
        // ClassCastException here.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null || fragment == null) {
            Logger.logWtf("WARNING: Activity or fragment is null? ");
            return;
        }

        activity.showFragment(fragment, backable);
    }

    /**
     * Goes through the activity's back handling, so a visible AbsFragment can still consume it in
     * interceptBack.
     */
    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    protected final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void setScreenOrientation(int orientation) {
        Activity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected final void setVisibleOrInvisible(int id, boolean visible) {
        View view = this.findView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected final void setVisibleOrGone(int id, boolean visible) {
        View view = this.findView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (!isStateValid()) {
            Toast.makeText(getActivity(),
                    ResourceHelper.getString(ResourceHelper.getStringRes("m4399_error_broken_state")),
                    Toast.LENGTH_SHORT).show();
            finishActivity();
            // Returns the superclass view while the activity finishes; initViews is not called.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int layoutId = getLayoutRes();
        // A layout id of 0 yields no view, and initViews is never called, so rootView stays null.
        if (layoutId == 0) {
            return null;
        }

        // Inflated without a parent, so layout params on the XML root are not applied. A clickable
        // root consumes touches instead of letting them fall through.
        rootView = inflater.inflate(layoutId, null, false);
        rootView.setClickable(true);

        initViews();
        return rootView;
    }

    protected final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * A non-zero Integer argument is treated as a string resource, and a non-empty String is used
     * as is. Anything else, including 0 or "", falls back to getDefaultTitle, which returns ""
     * unless overridden.
     */
    protected final String resolveTitle() {
        Bundle args = getArguments();
        if (args != null) {
            Object title = args.get(AbsFragment.KEY_FRAGMENT_TITLE);
            if (title instanceof Integer && (int) title != 0) {
                return getString((int) title);
            } else if (title instanceof String && !TextUtils.isEmpty((String) title)) {
                return (String) title;
            }
        }

        return getDefaultTitle();
    }

    private static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Notify the fragment when its host activity is finished.
     */
    public void onHostFinish() {
    }

    /**
     * Return true to consume a back press; AbsActivity asks only visible fragments.
     */
    public boolean interceptBack() {
        return false;
    }
}
