/*
 * Starts an activity whose only content is an entry fragment chosen at launch. A Builder packs the
 * fragment class name, an optional theme and an argument bundle into the Intent. onCreate reads
 * them back, instantiates the fragment by reflection, hands it the arguments and places it in the
 * fragment container. Later screens are swapped in through showFragment. Back presses and finish
 * are routed to the visible AbsFragment so it can intercept back or react to the host closing. A
 * missing host, missing fragment name or failed instantiation ends the activity at once.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ReflectUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.Logger;

import java.util.List;

/**
 * An Activity that hosts an {@link AbsFragment} as the entry fragment of the activity.
 */
public abstract class AbsActivity extends FragmentActivity {

    /**
     * The Builder writes these extras and readIntentArgs reads them, so a key renamed here changes
     * both sides together.
     */
    private static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    private static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";
    private static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    private static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";

    /**
     * Filled by readIntentArgs and then read by onCreate.
     */
    private int layoutRes;
    private int themeRes;
    private String entryFragment;
    private Bundle passthroughArgs;

    /**
     * Every setter writes straight into the Intent except the arguments, which stay in a separate
     * bundle until start. The constructor is package-private, so callers outside the package go
     * through newBuilder.
     */
    public static final class Builder {

        private final Activity activity;
        private final Intent intent;
        private Bundle args;

        Builder(Activity from, Class<? extends AbsActivity> to) {
            activity = from;
            args = new Bundle();
            intent = new Intent(activity, to);
        }

        public Builder setArguments(Bundle args) {
            this.args = args;
            return this;
        }

        /**
         * Does nothing when ActivityUtils.isAlive reports the source activity as not alive.
         */
        public void start() {
            if (!ActivityUtils.isAlive(activity)) {
                return;
            }

            // The args bundle is attached only at start, so putArg after setArguments writes into the
            // bundle passed to setArguments.
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);
            UiHelper.startActivityWithAnim(activity, intent);
        }

        /**
         * Only the class name travels in the Intent, so the fragment must be constructible by
         * ReflectUtils.newInstance from its name alone.
         */
        public Builder setFragment(Class<? extends AbsFragment> fragment) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        public Builder putArg(String key, String value) {
            args.putString(key, value);
            return this;
        }

        /**
         * A theme of 0 is carried through but skipped by onCreate, which then keeps the activity's
         * own theme.
         */
        public Builder setTheme(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }
    }

    /**
     * Reports whether an entry fragment name is present, after copying the extras into fields. It
     * returns false before reading the Intent when ViewInflater has no current host. Absent extras
     * fall back to a fixed support layout and ViewInflater's default theme.
     */
    private boolean readIntentArgs() {
        if (ViewInflater.getCurrentHost() == null) {
            return false;
        }

        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        layoutRes = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, ResourceHelper.getLayout("m4399_ope_support_activity"));
        themeRes = intent.getIntExtra(KEY_ACTIVITY_THEME, ViewInflater.getDefaultTheme());
        entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
        passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

        // A null or empty name, as when setFragment was never called, leaves nothing to show.
        return !TextUtils.isEmpty(entryFragment);
    }

    public static Builder newBuilder(Activity from, Class<? extends AbsActivity> to) {
        return new Builder(from, to);
    }

    /**
     * Calls super.finish directly, bypassing this class's finish, so no pop animation or
     * onHostFinish happens on this path. The toast is shown only when a host exists.
     */
    protected void finishWithError() {
        if (ViewInflater.getCurrentHost() != null) {
            UiHelper.showToast(ResourceHelper.getStringRes("m4399_error_broken_state"));
        }
        super.finish();
    }

    /**
     * Applies the configured pop animations, then notifies one AbsFragment. It picks the first
     * visible one, or the sole fragment when the manager holds exactly one, even if that fragment
     * is hidden.
     */
    @Override
    public void finish() {
        super.finish();

        ViewInflater.AnimConfig config = ViewInflater.getAnimConfig();
        if (config != null) {
            overridePendingTransition(config.popEnterAnim, config.popExitAnim);
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).onHostFinish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A visible fragment may consume the back press first.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Only a visible AbsFragment returning true stops the default handling; a false result
            // lets the loop try the remaining fragments.
            if (fragment instanceof AbsFragment
                    && fragment.isVisible()
                    && ((AbsFragment) fragment).interceptBack()) {
                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * setTheme runs before setContentView so the theme styles the inflated layout. The transaction
     * runs after it so the container view exists.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!readIntentArgs()) {
            finishWithError();
            return;
        }

        Logger.debugLongFormatted("%s, %s", entryFragment, String.valueOf(passthroughArgs));
        Fragment fragment = ReflectUtils.newInstance(entryFragment, Fragment.class);
        if (fragment == null) {
            finishWithError();
            return;
        }

        fragment.setArguments(passthroughArgs);
        if (themeRes != 0) {
            setTheme(themeRes);
        }

        if (ViewInflater.getAnimConfig().immersive) {
            StatusBarHelper.setTransparent(this);
        }
        setContentView(layoutRes);
        // Runs on every onCreate, so a recreated activity replaces any restored fragment with a
        // fresh entry fragment. commitAllowingStateLoss avoids an exception when state is already
        // saved, and no back-stack entry is added.
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResourceHelper.getId("m4399_ope_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Replaces the container content using the configured enter, exit and pop animations. With
     * backable true, the transaction is pushed under the fragment's class name, so back returns to
     * the previous fragment.
     */
    public final void showFragment(Fragment fragment, boolean backable) {
        ViewInflater.AnimConfig config = ViewInflater.getAnimConfig();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(config.enterAnim, config.exitAnim, config.popEnterAnim, config.popExitAnim);
        if (backable) {
            ft.addToBackStack(fragment.getClass().getName());
        }
        ft.replace(ResourceHelper.getId("m4399_ope_fragment_container"), fragment).commitAllowingStateLoss();
    }
}
