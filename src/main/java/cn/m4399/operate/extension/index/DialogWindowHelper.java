/*
 * Sizes and positions the side-panel windows for the user center and the "vice" window, whether
 * shown as dialogs or activities, and wires their close controls to application-wide broadcasts.
 * Screen width and height are cached in static fields; getWindowDimension and getScreenDimension
 * refresh them only when a measured side moves by more than 50 dp, then derive the panel width,
 * height and left and right insets from them by orientation. The layout methods read those values,
 * set window gravity and size, resize the close buttons and attach click or touch handlers that
 * call sendCloseBroadcasts. registerCloseReceiver listens for the matching actions and cancels the
 * dialog or finishes the activity. measureNotch caches the display cutout size for
 * applyNotchLayout and layoutDialogForCutout, and all this state is static and shared by every
 * caller.
 */
package cn.m4399.operate.extension.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.provider.DeviceManager;
import model.Result;

import java.util.List;

public class DialogWindowHelper {

    /**
     * Time of the last ACTION_DOWN seen by either touch listener set in layoutCloseButtons;
     * ACTION_UP compares against it to tell a tap under 200 ms from a longer press. Being static,
     * it is shared by every dialog.
     */
    private static long lastTouchTime;
    // 用户中心的关闭事件
    private static final String userCenterCloseAction = "new.handler.close.user.center" +
            OperateCore.getInstance().getConfig().getChannel();
    // 副窗口的关闭事件
    private static final String viceCloseAction = "new.handler.close.vice" +
            OperateCore.getInstance().getConfig().getChannel();
    // 屏幕宽度
    private static int screenWidth;
    // 屏幕高度
    private static int screenHeight;
    // 是否需要刷新
    private static boolean needRefresh;
    // 刘海的高度
    private static int notchHeight = 0;

    /**
     * Reads the rotation from the window service of the inflater's context as one of the
     * Surface.ROTATION_* constants; the cutout methods act only on ROTATION_90.
     */
    private static int getDisplayRotation() {
        WindowManager windowManager = (WindowManager) ViewInflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    // 获取窗口宽高
    public static int getWindowDimension(Window window, String method) {
        // The coupon holder's orientation flag picks the landscape or portrait formulas below.
        boolean isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();

        // Re-measures on first use (screenWidth still 0), whenever forced landscape is on, or
        // after setNeedRefresh(true); otherwise the cached sizes are used without querying the
        // screen.
        if (screenWidth == 0 || DeviceManager.getInstance().getCouponHolder().isForceLandscape() || needRefresh) {
            int width = ResourceHelper.getScreenWidth();
            // A new width replaces the cache only if it differs by more than 50 dp; e.g. at
            // density 3 (50 dp = 150 px), cached 1080 and measured 1040 keeps 1080.
            if (Math.abs(width - screenWidth) > ResourceHelper.dp(50f)) {
                screenWidth = width;
            }
            int height = ResourceHelper.getScreenHeight();
            // In landscape the height is raised to at least the reported width, so screenHeight
            // holds the longer side.
            if (isLand && height < ResourceHelper.getScreenWidth()) {
                height = ResourceHelper.getScreenWidth();
            }
            if (Math.abs(height - screenHeight) > ResourceHelper.dp(50f)) {
                screenHeight = height;
            }
            // Cleared here, so one setNeedRefresh(true) forces only a single re-measure.
            needRefresh = false;
        }

        // 平板接口，需要更新全局变量 screenWidth 和 screenHeight
        if (OperateCore.getInstance().getConfig().isTabletMode() && isLand &&
                screenWidth > screenHeight) {
            // The swap is written to the shared fields; afterwards screenWidth is the smaller
            // side, so a repeated call does not swap back.
            int t = screenWidth;
            screenWidth = screenHeight;
            screenHeight = t;
        }

        // Landscape uses no side insets. In portrait the left inset is 11/32 of the width and the
        // right inset a quarter less 16 dp; e.g. width 1080 with dp(16) = 48 gives left 371 and
        // right 270 - 48 = 222.
        int left = isLand ? 0 : screenWidth * 11 / 32;
        int right = isLand ? 0 : screenWidth / 4 - ResourceHelper.dp(16f);
        // The key selects the value and an unknown key falls through to 0. With the numbers above,
        // width is 1080 - 222 = 858, viceWidth is 1080 - 371 - 222 = 487 and mainRight is 1080 -
        // 371 - 48 = 661.
        switch (method) {
            case "width":
                return screenWidth - right;
            // Height is 13/16 of screenHeight and heightPadding is the remaining 3/16 less 20 dp;
            // e.g. 1920 gives 1560 and 360 - 60 = 300.
            case "height":
                return screenHeight * 13 / 16;
            case "heightPadding":
                // (screenHeight - height - 20) to bottom
                return screenHeight * 3 / 16 - ResourceHelper.dp(20f);
            case "left":
                return left;
            case "right":
                return right;
            case "viceWidth":
                return screenWidth - left - right;
            case "mainRight":
                return (isLand ? 0 : screenWidth - left - ResourceHelper.dp(16f));
        }

        return 0;
    }

    /**
     * Same derivation as getWindowDimension, but it re-measures on every call and takes the
     * orientation from the caller. This lets layoutDialogWindow force portrait or landscape
     * formulas; it still writes the shared cache and leaves needRefresh untouched.
     */
    public static int getScreenDimension(boolean isLand, String method) {
        int width = ResourceHelper.getScreenWidth();
        // Same 50 dp threshold as in getWindowDimension, so small size changes keep the cached
        // width.
        if (Math.abs(width - screenWidth) > ResourceHelper.dp(50f)) {
            screenWidth = width;
        }
        int height = ResourceHelper.getScreenHeight();
        if (isLand && height < ResourceHelper.getScreenWidth()) {
            height = ResourceHelper.getScreenWidth();
        }
        if (Math.abs(height - screenHeight) > ResourceHelper.dp(50f)) {
            screenHeight = height;
        }
        // 平板接口，需要更新全局变量 screenWidth 和 screenHeight
        if (OperateCore.getInstance().getConfig().isTabletMode() && isLand &&
                screenWidth > screenHeight) {
            int t = screenWidth;
            screenWidth = screenHeight;
            screenHeight = t;
        }

        int left = isLand ? 0 : screenWidth * 11 / 32;
        int right = isLand ? 0 : screenWidth / 4 - ResourceHelper.dp(16f);
        switch (method) {
            case "width":
                return screenWidth - right;
            case "height":
                return screenHeight * 13 / 16;
            case "heightPadding":
                // (screenHeight - height - 20) to bottom
                return screenHeight * 3 / 16 - ResourceHelper.dp(20f);
            case "left":
                return left;
            case "right":
                return right;
            case "viceWidth":
                return screenWidth - left - right;
            case "mainRight":
                return (isLand ? 0 : screenWidth - left - ResourceHelper.dp(16f));
        }

        return 0;
    }

    /*************************************************
     * Dialog 点击关闭事件
     *************************************************/
    public static BroadcastReceiver registerCloseReceiver(final Activity activity, final Dialog dialog, String windId) {
        // The receiver captures both arguments: with no dialog it finishes the activity, otherwise
        // it cancels the dialog. Any Throwable from closing is printed and swallowed.
        BroadcastReceiver closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (dialog == null) {
                        activity.finish();
                    } else {
                        dialog.cancel();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        // Registered on the application context, not the activity, so the returned receiver must
        // be passed to unregisterCloseReceiver. It matches only the action buildCloseFilter picks
        // for windId.
        activity.getApplication().registerReceiver(closeReceiver, buildCloseFilter(windId));
        return closeReceiver;
    }

    /**
     * Maps "userCenter" and "vice" to their channel-suffixed actions. Any other id yields a filter
     * with no actions, which matches no close broadcast.
     */
    public static IntentFilter buildCloseFilter(String windId) {
        IntentFilter intentFilter = new IntentFilter();
        switch (windId) {
            case "userCenter":
                intentFilter.addAction(userCenterCloseAction);
                break;
            case "vice":
                intentFilter.addAction(viceCloseAction);
                break;
            default:
                break;
        }

        return intentFilter;
    }

    /**
     * Sends both actions, so every user-center and vice receiver closes its window together. The
     * activity must be non-null.
     */
    public static void sendCloseBroadcasts(Activity activity) {
        sendUserCenterCloseBroadcast(activity);
        sendViceCloseBroadcast(activity);
    }

    /**
     * Null arguments are ignored. An unregister failure, such as a receiver that is not
     * registered, is printed instead of thrown.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must run on a thread that has one,
     * and callbacks arrive there. Pair it with removeDisplayListener.
     */
    public static void addDisplayListener(Activity activity, DisplayChangeListener listener) {
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                .registerDisplayListener(listener, new Handler());
    }

    /**
     * All three callbacks are empty, so any behaviour comes only from a subclass overriding them.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    /*************************************************
     *
     * Dialog  Start
     *
     *************************************************/
    // 关闭按钮布局
    @SuppressLint("ClickableViewAccessibility")
    public static void layoutCloseButtons(final Dialog dialog) {
        View container = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_container"));
        View iv_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_close"));
        View placeholder_container = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_container"));
        View iv_placeholder_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_placeholder_close"));

        boolean isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();

        final Window window = dialog.getWindow();

        // Without either container the method returns before any size or listener is set.
        if (container == null || placeholder_container == null) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (params == null) {
            return;
        }
        // -1 is MATCH_PARENT. In landscape the container spans the width and is the panel height
        // plus 20 dp tall; in portrait it is the left inset plus 16 dp wide (e.g. 371 + 48 = 419)
        // and spans the height.
        params.width = isLand ? -1 : getWindowDimension(window, "left") + ResourceHelper.dp(16f);
        params.height = isLand ? getWindowDimension(window, "height") + ResourceHelper.dp(20f) : -1;
        container.setLayoutParams(params);

        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholder_container.getLayoutParams();
        if (placeholderParams == null) {
            return;
        }
        // The placeholder container gets the same size as the container.
        placeholderParams.width = isLand ? -1 : getWindowDimension(window, "left") + ResourceHelper.dp(16f);
        placeholderParams.height = isLand ? getWindowDimension(window, "height") + ResourceHelper.dp(20f) : -1;
        placeholder_container.setLayoutParams(placeholderParams);

        // A tap is detected by hand: ACTION_DOWN stores the time, and an ACTION_UP within 200 ms
        // sends both close broadcasts through the owner activity. Returning false leaves the event
        // unconsumed.
        dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                } else if (action == MotionEvent.ACTION_UP) {
                    // click event triggered if press time less than 200 millisecond
                    if (System.currentTimeMillis() - lastTouchTime < 200) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                }
                return false;
            }
        });

        // Same tap timing for the placeholder parent; both listeners share lastTouchTime.
        dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_parent")).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = System.currentTimeMillis();
                } else if (action == MotionEvent.ACTION_UP) {
                    // click event triggered if press time less than 200 millisecond
                    if (System.currentTimeMillis() - lastTouchTime < 200) {
                        sendCloseBroadcasts(dialog.getOwnerActivity());
                    }
                }
                return false;
            }
        });

        // One LayoutParams object is resized and set on both close buttons, so they share it:
        // 64×20 dp in landscape and 16×48 dp in portrait.
        ViewGroup.LayoutParams placeholderCloseParams = iv_placeholder_close.getLayoutParams();
        placeholderCloseParams.width = isLand ? ResourceHelper.dp(64f) : ResourceHelper.dp(16f);
        placeholderCloseParams.height = isLand ? ResourceHelper.dp(20f) : ResourceHelper.dp(48f);
        iv_close.setLayoutParams(placeholderCloseParams);
        iv_placeholder_close.setLayoutParams(placeholderCloseParams);
    }

    /**
     * A height above 99 hides the placeholder container and shows the real close button. At 99 or
     * less the placeholder shows and the close button is INVISIBLE, which, unlike GONE, keeps its
     * space in the layout.
     */
    public static void setPlaceholderVisibility(Dialog dialog, int height) {
        View placeholderContainer = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_container"));
        if (placeholderContainer != null) {
            placeholderContainer.setVisibility(height > 99 ? View.GONE : View.VISIBLE);
        }
        View closeButton = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_close"));
        if (closeButton != null) {
            closeButton.setVisibility(height > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWindow(final Dialog dialog, boolean hideSystemBar) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();

        // Tablet mode always takes the landscape layout (bottom-anchored, full width), whatever
        // the real orientation.
        boolean isLand;
        if (OperateCore.getInstance().getConfig().isTabletMode()) {
            isLand = true;
        } else {
            isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();
        }
        // Landscape anchors the window to the bottom edge; portrait anchors it to the left edge.
        params.gravity = isLand ? Gravity.BOTTOM : Gravity.LEFT;

        // before LayoutParams set up, get close button
        View iv_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_close"));
        View iv_placeholder_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_placeholder_close"));

        // The divider lines are hidden before the close-button check, so they stay hidden even if
        // that check returns early.
        View line = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_line"));
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        View placeholderLine = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_line"));
        if (placeholderLine != null) {
            placeholderLine.setVisibility(View.GONE);
        }

        if (iv_close == null || iv_placeholder_close == null) {
            return;
        }

        // Scrolling each close button's content by half a dp on x moves what it draws left by that
        // amount.
        iv_close.scrollTo(ResourceHelper.dp(0.5f), 0);
        iv_placeholder_close.scrollTo(ResourceHelper.dp(0.5f), 0);

        // Portrait width is the vice width from the forced-portrait formulas, plus half a dp on
        // Android O and later. Landscape uses full width and a height of 13/16 of the screen plus
        // 20 dp, from the forced-landscape formulas.
        params.width = isLand ? -1 : getScreenDimension(false, "viceWidth") +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResourceHelper.dp(0.5f) : 0);
        params.height = isLand ? (getScreenDimension(true, "height") +
                ResourceHelper.dp(20f)) : -1;
        // If applying the attributes fails, the exception is dropped and the window keeps its
        // previous size.
        try {
            window.setAttributes(params);
        } catch (Exception ignored) {
        }

        // Same shared sizing of the two close buttons as in layoutCloseButtons.
        final ViewGroup.LayoutParams closeParams = iv_placeholder_close.getLayoutParams();
        closeParams.width = isLand ? ResourceHelper.dp(64f) : ResourceHelper.dp(16f);
        closeParams.height = isLand ? ResourceHelper.dp(20f) : ResourceHelper.dp(48f);
        iv_close.setLayoutParams(closeParams);
        iv_placeholder_close.setLayoutParams(closeParams);

        // With system bars shown, both buttons stay in the layout and still take clicks, but are
        // fully transparent.
        iv_close.setAlpha(hideSystemBar ? 1f : 0f);
        iv_placeholder_close.setAlpha(hideSystemBar ? 1f : 0f);

        // All three controls send both close broadcasts through the dialog's owner activity, so
        // the dialog needs an owner activity set.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        iv_placeholder_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    public static void layoutDialogForCutout(final Dialog dialog, final boolean showUnderCutoutPolicy,
                                             boolean showCloseButton) {
        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams attributes = window.getAttributes();

        // Unlike layoutDialogWindow, orientation always comes from the coupon holder, with no
        // tablet override.
        final boolean isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();
        attributes.gravity = isLand ? Gravity.BOTTOM : Gravity.LEFT;

        // before LayoutParams set up, get close button
        final View iv_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_close"));
        final View iv_placeholder_close = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_placeholder_close"));

        // The window layout runs inside the measureNotch callback. That callback can run twice: at
        // once with the cached notch size, and again after the posted measurement on Android P and
        // later. Each run reapplies the attributes, so the last run's values stay.
        measureNotch(window, new Callback<Integer>() {
            @Override
            public void onResult(Result<Integer> result) {
                int left = 0;
                // The cutout offset is added only at ROTATION_90 while the holder reports
                // portrait; e.g. notch 80 and left inset 371 give x = 451.
                if (getDisplayRotation() == Surface.ROTATION_90 && !isLand) {
                    left = result.getData();
                }

                // FLAG_NOT_TOUCH_MODAL sends touches outside the window to the windows behind it,
                // and FLAG_WATCH_OUTSIDE_TOUCH reports them. The window is then shifted right by
                // the left inset plus any cutout offset.
                if (showUnderCutoutPolicy) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                    attributes.x = getWindowDimension(window, "left") + left;
                } else {
                    View line = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_line"));
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    View placeholderLine = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_line"));
                    if (placeholderLine != null) {
                        placeholderLine.setVisibility(View.GONE);
                    }

                    // Returning here skips the sizing below for this run, so without close buttons
                    // this branch leaves the window size unchanged.
                    if (iv_close == null || iv_placeholder_close == null) {
                        return;
                    }

                    iv_close.scrollTo(ResourceHelper.dp(0.5f), 0);
                    iv_placeholder_close.scrollTo(ResourceHelper.dp(0.5f), 0);
                }

                // Same sizing rule as layoutDialogWindow, but from the cached getWindowDimension
                // values.
                attributes.width = isLand ? -1 : getWindowDimension(window, "viceWidth") +
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ResourceHelper.dp(0.5f) : 0);
                attributes.height = isLand ? getWindowDimension(window, "height") + ResourceHelper.dp(20f) : -1;
                try {
                    window.setAttributes(attributes);
                } catch (Exception ignored) {
                }
            }
        });

        // Outside the callback, the close buttons are sized and wired as in layoutDialogWindow,
        // with their alpha set by showCloseButton.
        if (iv_close == null || iv_placeholder_close == null) {
            return;
        }

        final ViewGroup.LayoutParams closeParams = iv_placeholder_close.getLayoutParams();
        closeParams.width = isLand ? ResourceHelper.dp(64f) : ResourceHelper.dp(16f);
        closeParams.height = isLand ? ResourceHelper.dp(20f) : ResourceHelper.dp(48f);
        iv_close.setLayoutParams(closeParams);
        iv_placeholder_close.setLayoutParams(closeParams);

        iv_close.setAlpha(showCloseButton ? 1f : 0f);
        iv_placeholder_close.setAlpha(showCloseButton ? 1f : 0f);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
        iv_placeholder_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(dialog.getOwnerActivity());
            }
        });
    }

    /*************************************************
     *
     * Dialog  End
     *
     *************************************************/
    public static void adjustSystemBars(Window window) {
        if (window == null) {
            return;
        }
        boolean isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();
        // In portrait the window draws the navigation bar background itself, in a transparent
        // color. In landscape it uses the translucent-navigation flag.
        if (!isLand) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // From Android Q the system contrast scrims are turned off, so the transparent bars stay
        // see-through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * 测量刘海的高度
     */
    public static void measureNotch(final Window window, final Callback<Integer> callback) {
        // Measures only once: after a non-zero height is stored, each call answers at once from
        // the cache. On P and later with nothing cached, the callback first gets 0 and may get a
        // second call from the posted runnable if a cutout with at least one rect is found.
        // Callers must handle both calls and the 0.
        if (isNotchSupported() && window != null && notchHeight == 0) {
            final View decorView = window.getDecorView();
            // Posted so it runs after the decor view is attached; before that, getRootWindowInsets
            // returns null.
            decorView.post(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.P)
                @Override
                public void run() {
                    WindowInsets windowInsets = decorView.getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rects = displayCutout.getBoundingRects();
                            if (rects == null || rects.size() <= 0) {
                                return;
                            }
                            // Only the first rect is used: its height in landscape and its width
                            // in portrait. E.g. a rect from (0,0) to (120,80) gives 80 in
                            // landscape and 120 in portrait.
                            notchHeight = DeviceManager.getInstance().getCouponHolder().isLandscape() ? rects.get(0).bottom - rects.get(0).top
                                    : rects.get(0).right - rects.get(0).left;
                            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
                        }
                    }

                }
            });
            // This runs before the posted runnable, so the first result is always 0.
            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
        } else {
            callback.onResult(new Result<>(Result.SUCCESS, notchHeight));
        }
    }


    /**
     * Reaches every receiver registered with buildCloseFilter("userCenter") in this application.
     */
    private static void sendUserCenterCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(userCenterCloseAction));
    }

    /**
     * Null-safe counterpart of addDisplayListener; pass the same listener instance that was
     * registered.
     */
    public static void removeDisplayListener(Activity activity, DisplayChangeListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE))
                .unregisterDisplayListener(listener);
    }

    /**
     * Visibility is one of the View.VISIBLE, INVISIBLE or GONE constants; a missing view is
     * ignored.
     */
    public static void setPlaceholderParentVisibility(Dialog dialog, int visibility) {
        View view = dialog.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_parent"));
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isNotchSupported() {
        // Display cutout APIs exist from API 28 (P); both notch measurement and cutout layout mode
        // depend on this check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }


    public static void applyNotchLayout(final Window window) {
        if (window == null) {
            return;
        }

        // Needs a view with the notch id in the window; without it nothing is changed.
        final View view = window.findViewById(ResourceHelper.getResId("m4399_ope_id_notch"));
        if (view == null) {
            return;
        }

        boolean isLandscape = DeviceManager.getInstance().getCouponHolder().isLandscape();

        // Portrait on P and later only. The window may draw into short-edge cutouts. At
        // ROTATION_90 the system UI flags are replaced by exactly the two layout flags; at other
        // rotations only those two are cleared and the rest are kept.
        if (isNotchSupported() && !isLandscape) { // P版本以上的竖屏
            try {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            } catch (Exception ignored) {
            }
            View decorView = window.getDecorView();
            if (getDisplayRotation() == Surface.ROTATION_90) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() &
                        ~(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            }
            // The notch view is shown only at ROTATION_90 and is GONE at every other rotation.
            view.setVisibility(getDisplayRotation() == Surface.ROTATION_90 ? View.VISIBLE : View.GONE);

            // The width follows the measured notch size and the height is MATCH_PARENT. The first
            // callback gives 0, which collapses the view until the posted measurement arrives.
            measureNotch(window, new Callback<Integer>() {
                @Override
                public void onResult(Result<Integer> result) {
                    ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                    // 获取刘海宽度
                    viewParams.width = result.getData();
                    viewParams.height = -1;

                    view.setLayoutParams(viewParams);
                }
            });
        } else {
            // On older platforms and in landscape the notch view is never shown.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Public counterpart of sendUserCenterCloseBroadcast for the vice action.
     */
    public static void sendViceCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(viceCloseAction));
    }

    /**
     * Lays out an activity built from the same view ids as the dialogs; it expects all four views
     * and the parent to be present.
     */
    public static void layoutActivityClose(final Activity activity) {
        if (activity == null) return;

        View container = activity.findViewById(ResourceHelper.getResId("m4399_ope_id_container"));
        View iv_close = activity.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_close"));
        View placeholder_container = activity.findViewById(ResourceHelper.getResId("m4399_ope_id_placeholder_container"));
        View iv_placeholder_close = activity.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_placeholder_close"));

        // Both insets are 0 in landscape. In portrait they become horizontal padding on both
        // containers, e.g. 371 left and 222 right.
        int left = getWindowDimension(activity.getWindow(), "left");
        int right = getWindowDimension(activity.getWindow(), "right");

        boolean isLand = DeviceManager.getInstance().getCouponHolder().isLandscape();
        if (isLand) {
            final Window window = activity.getWindow();

            // In landscape a plain click on the parent closes, with no 200 ms timing as in
            // layoutCloseButtons.
            activity.findViewById(ResourceHelper.getResId("m4399_ope_id_parent")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCloseBroadcasts(activity);
                }
            });

            WindowManager.LayoutParams attributes = window.getAttributes();

            // Anchors the window to the bottom; the container then spans the width and is the
            // panel height plus 20 dp tall.
            window.setGravity(Gravity.BOTTOM);

            attributes.width = -1;
            attributes.height = -1;

            ViewGroup.LayoutParams params = container.getLayoutParams();

            params.width = -1;
            params.height = getWindowDimension(window, "height") + ResourceHelper.dp(20f);

            container.setLayoutParams(params);
        } else {
            container.setPadding(left, 0, right, 0);
            placeholder_container.setPadding(left, 0, right, 0);
        }
        // Both close buttons send both broadcasts through this activity.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });
        activity.findViewById(ResourceHelper.getResId("m4399_ope_id_iv_placeholder_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseBroadcasts(activity);
            }
        });

        // Same shared LayoutParams sizing of the two close buttons as in the dialog layouts.
        ViewGroup.LayoutParams closeParams = iv_placeholder_close.getLayoutParams();
        closeParams.width = isLand ? ResourceHelper.dp(64f) : ResourceHelper.dp(16f);
        closeParams.height = isLand ? ResourceHelper.dp(20f) : ResourceHelper.dp(48f);
        iv_close.setLayoutParams(closeParams);
        iv_placeholder_close.setLayoutParams(closeParams);
    }

    /**
     * Makes the next getWindowDimension call re-measure the screen; that call clears the flag
     * again.
     */
    public static void setNeedRefresh(boolean needRefresh) {
        DialogWindowHelper.needRefresh = needRefresh;
    }
}
