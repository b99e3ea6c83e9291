/*
 * Web fragment base that readjusts the window through CutoutInfo after view creation and each
 * orientation change while isAnimated holds, which is the default unless a subclass overrides it.
 * makeTranslucent turns the host activity translucent on API 26 only, by clearing window
 * backgrounds and calling hidden Activity methods by reflection. Any failure there is printed and
 * ignored. JsBridge lets subclasses add JavaScript objects to the page's WebView.
 */
package dialog;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.HtmlFragment;
import cn.m4399.operate.CutoutInfo;

import java.lang.reflect.Method;

/**
 * 支持渲染透明Activity及设置屏幕方向.
 */
public class TranslucentFragment extends HtmlFragment {
    /**
     * Registers a page bridge object on this page's WebView under the name the page calls.
     */
    protected final JsBridge jsBridge = new JsBridge();
    /**
     * The state the page runs in; subclasses set it while open and restore it when closing.
     */
    private int state;

    protected void setState(int state) {
        this.state = state;
    }

    protected class JsBridge {
        public void register(Object bridge, String name) {
            webView.addJsInterface(bridge, name);
        }
    }

    @Override
    public void setScreenOrientation(int orientation) {
        super.setScreenOrientation(orientation);

        if (isAnimated()) {
            CutoutInfo.adjustWindow(getActivity());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isAnimated()) {
            CutoutInfo.adjustWindow(getActivity());
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected void makeTranslucent(Activity activity) {
        // Exactly API 26; every other level returns without changes.
        if (Build.VERSION.SDK_INT != 26) {
            return;
        }

        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);

            // getActivityOptions and convertToTranslucent are not public Activity API, so both are
            // reached by reflection with setAccessible.
            Method method = Activity.class.getDeclaredMethod("getActivityOptions");
            method.setAccessible(true);
            Object options = method.invoke(activity);

            Class<?> classes[] = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // find TranslucentConversionListener class
            for (Class<?> clazz : classes) {
                // The last matching nested class wins. If none matches, the convertToTranslucent
                // lookup below fails and lands in the catch.
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            // call convertToTranslucent
            Method method1 = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            method1.setAccessible(true);
            // A null listener means no callback when the conversion completes; the options fetched
            // above are passed back in.
            method1.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 视图创建及设置屏幕方向后是否调整窗口.
     */
    protected boolean isAnimated() {
        return true;
    }
}
