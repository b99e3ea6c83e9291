/*
 * Forwards the pause, stop and start of one activity to a listener, through application-wide
 * lifecycle callbacks that start registers and stop removes. The other lifecycle events are
 * ignored.
 */
package floatball;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Tells its listener when the ball's activity pauses, stops or starts again.
 */
class ActivityStateWatcher implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private ActivityStateListener listener;

    ActivityStateWatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers with the application only while no listener is set, so calling start again just
     * swaps the listener without a second registration.
     */
    void start(ActivityStateListener listener) {
        if (this.listener == null) {
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set. Clearing the listener lets a later start register
     * again.
     */
    void stop() {
        if (listener != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            listener = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The application reports every activity, so an event is passed on only when it comes from
        // the watched activity, compared by identity.
        if (activity == this.activity && listener != null) listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (activity == this.activity && listener != null) listener.onActivityStopped(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (activity == this.activity && listener != null) listener.onActivityStarted(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    interface ActivityStateListener {
        void onActivityPaused(@NonNull Activity activity);

        void onActivityStopped(@NonNull Activity activity);

        void onActivityStarted(@NonNull Activity activity);
    }
}
