/*
 * Base dialog that takes its settings from a DialogBuilder. The theme is fixed in the constructor.
 * Fullscreen, status-bar handling, layout and the cancelable flag are applied in onCreate, which
 * then calls the subclass hooks bindContent and bindBody in that order. Helpers look up views by
 * id and quietly skip ids the layout lacks. Width comes from a dimension resource resolved once
 * and applied again on every focus change. show and dismiss catch exceptions from the framework
 * calls instead of letting them propagate.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ViewInflater;

public abstract class AbsDialog extends Dialog {

    /**
     * Subclasses read its fields directly in their bind hooks.
     */
    protected DialogBuilder builder;
    /**
     * Pixel width from builder.widthRes; it stays 0 when widthRes is not positive, and applyWidth
     * then returns early.
     */
    private int dialogWidth;

    public AbsDialog(@NonNull Context context, DialogBuilder builder) {
        // The theme can only be passed through this Dialog constructor, so setThemeRes has to be
        // called before the dialog is built.
        super(context, builder.themeRes);
        // On an invalid context only the error is logged; neither the builder nor the width is
        // stored.
        if (!ActivityUtils.isContextValid(context)) {
            Logger.error("Activity used to create dialog is invalid");
            return;
        }

        this.builder = builder;
        if (this.builder.widthRes > 0) {
            // getDimensionPixelOffset truncates to whole pixels, e.g. 304dp at density 2.75 gives
            // 836.
            dialogWidth = getContext().getResources().getDimensionPixelOffset(this.builder.widthRes);
        }
    }

    /**
     * Setters return the builder for chaining. Text and resource variants of the title and buttons
     * are stored side by side, and the subclass decides which one is used. Defaults are: not
     * cancelable, the base dialog theme and the normal dialog width.
     */
    public static class DialogBuilder {

        CharSequence title;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener positiveListener;

        boolean cancelable = false;
        int themeRes = ResourceHelper.getStyle("m4399.Theme.Dialog.Base");
        int layoutRes;
        int titleRes;
        int positiveRes;
        int negativeRes;
        /**
         * -1 marks that no animation was chosen; show applies any other value as a window
         * animation resource.
         */
        int windowAnimRes = -1;
        int widthRes = ResourceHelper.getDimen("m4399_dialog_width_normal");
        /**
         * True hides the status bar while the dialog shows.
         */
        boolean fullscreen;

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public DialogBuilder setThemeRes(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each button setter replaces the listener together with the label, so the last call for a
         * button decides its listener.
         */
        public DialogBuilder setPositiveButtonRes(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveRes = textRes;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButtonRes(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeRes = textRes;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public DialogBuilder setWindowAnimations(int windowAnimRes) {
            this.windowAnimRes = windowAnimRes;
            return this;
        }

        public DialogBuilder setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        public DialogBuilder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }
    }

    /**
     * Both setTitle overrides fill the layout's title TextView and make it visible, and do nothing
     * if the layout has no such view.
     */
    @Override
    public final void setTitle(CharSequence str) {
        setText(ResourceHelper.getId("m4399_id_tv_dialog_title"), str);
    }

    @Override
    public final void setTitle(int titleRes) {
        setTextRes(ResourceHelper.getId("m4399_id_tv_dialog_title"), titleRes);
    }

    protected final void setText(int id, CharSequence str) {
        TextView view = findViewById(id);
        if (view != null) {
            // Visibility is forced on before the text is set, so a view hidden in XML appears once
            // filled.
            view.setVisibility(View.VISIBLE);
            view.setText(str);
        }
    }

    protected final void setTextRes(int id, int res) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(res);
        }
    }

    protected final void setVisibleOrGone(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected final void setVisibleOrInvisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected final void inflateStub(int id) {
        // An inflated ViewStub leaves the hierarchy, so a second call normally finds nothing and
        // returns.
        ViewStub stub = findViewById(id);
        if (stub != null) {
            stub.inflate();
        }
    }

    /**
     * Changes only the width in the window attributes; the other attributes are left as they are.
     */
    protected final void applyWidth() {
        if (builder.widthRes <= 0) {
            return;
        }

        Window window = getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = dialogWidth;
        window.setAttributes(wl);
    }

    /**
     * Window flags are set before setContentView. The bind hooks run only after the layout exists
     * so their lookups find views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ViewInflater.getAnimConfig().immersive) {
            StatusBarHelper.applyToDialog(this);
        }

        if (builder.fullscreen && getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(builder.layoutRes);
        setCancelable(builder.cancelable);

        bindContent();
        bindBody();
    }

    protected abstract void bindContent();

    protected abstract void bindBody();

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus is gained or lost.
        applyWidth();
    }

    @Override
    public void show() {
        // An explicit builder animation wins. Otherwise the configured window animation is used
        // only when widthRes is -1. A Throwable from showing is printed and swallowed, and the
        // dialog then stays unshown.
        try {
            Window window = getWindow();
            if (null != window) {
                if (builder.windowAnimRes != -1) {
                    window.setWindowAnimations(builder.windowAnimRes);
                } else if (builder.widthRes == -1) {
                    window.setWindowAnimations(ViewInflater.getAnimConfig().windowAnim);
                }
            }

            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Exceptions thrown while dismissing are discarded.
        try {
            super.dismiss();
        } catch (Exception ignored) {
        }
    }
}
