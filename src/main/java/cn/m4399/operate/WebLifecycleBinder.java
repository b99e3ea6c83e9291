package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a web view's pause and resume to the activities it is shown in. The user center attaches
 * its owner activity, and the fullscreen video host attaches its own while the video plays, so the
 * page keeps playing in whichever of them is in front.
 */
public class WebLifecycleBinder implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final AlWebView webView;
    private final List<Activity> attached = new ArrayList<>();
    private boolean started;

    public WebLifecycleBinder(Application application, AlWebView webView) {
        this.application = application;
        this.webView = webView;
    }

    /**
     * Starts following the attached activities; a second start does nothing.
     */
    public void start() {
        if (!started) {
            application.registerActivityLifecycleCallbacks(this);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            application.unregisterActivityLifecycleCallbacks(this);
            started = false;
        }
    }

    public void attach(Activity activity) {
        if (activity != null && !attached.contains(activity)) {
            attached.add(activity);
        }
    }

    public void detach(Activity activity) {
        attached.remove(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (attached.contains(activity)) {
            webView.resume();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (attached.contains(activity)) {
            webView.pause();
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        attached.remove(activity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
