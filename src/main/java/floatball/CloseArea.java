/*
 * Shows a drop-target strip near the bottom of the screen, in its own window, while the ball is
 * dragged, and reports whether the ball is over it. placeWindow adds the window lazily, expand
 * makes it visible, collapse hides it with GONE and window alpha 0, and removeView removes it. The
 * attached flag tracks whether addView or updateViewLayout applies. updateHover recomputes the hit
 * from the ball's screen position and redraws only when the hovered state flips. onDraw then
 * switches text, icon and color between the normal and hovered theme entries. Window manager
 * exceptions are caught and printed rather than thrown.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.ResourceHelper;

@SuppressLint("ViewConstructor")
class CloseArea extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF bounds = new RectF();
    private final CloseAreaTheme theme = new CloseAreaTheme();

    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Screen size taken at construction and replaced by moveTo. The hit test, the window position
     * and the measured width all depend on it.
     */
    private int screenWidth;
    private int screenHeight;
    private boolean expanded;
    private boolean pendingHide;
    private boolean hovered;
    private boolean attached;

    CloseArea(Context context) {
        super(context);
        loadTheme();

        // Starts true so that the first collapse() hides the view even though expand() has not run
        // yet.
        pendingHide = true;
        layoutParams = WindowUtils.createParams(context);
        // The strip never takes touches, so they fall through to whatever window lies beneath it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> screenSize = ScreenUtils.getScreenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(theme.dimens.textSize);
    }

    /**
     * Adds the window on the first call and, when force is true, moves a window that is already
     * attached. A call with force false on an attached window does nothing.
     */
    private void placeWindow(boolean force) {
        if (attached && !force) {
            return;
        }
        layoutParams.x = 0;
        // Pins the window's top so that its bottom edge sits bottomOffset above the screen bottom.
        // On a 1920-pixel screen at density 3 this is 1920 - 180 - 69 = 1671.
        layoutParams.y = screenHeight - theme.dimens.height - theme.dimens.bottomOffset;
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadTheme() {
        float dp =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
        float sp =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 1.0F, getResources().getDisplayMetrics());
        theme.colors.textColor = 0xFFFFFFFF;

        theme.colors.hoveredTextColor =
                ResourceHelper.color(ResourceHelper.colorRes("m4399_color_primary"));
        theme.dimens.height = (int) (60 * dp);
        theme.dimens.width = (int) (280 * dp);
        theme.dimens.bottomOffset = (int) (23 * dp);
        theme.dimens.textSize = (int) (14 * sp);
        theme.dimens.touchPadding = (int) (30 * dp);

        theme.text.text =
                ResourceHelper.string(
                        ResourceHelper.stringRes("m4399_ope_fab_close_area_content"));
        theme.text.hoveredText =
                ResourceHelper.string(
                        ResourceHelper.stringRes("m4399_ope_fab_close_area_content_in"));
        theme.text.icon =
                ResourceHelper.drawable(
                        ResourceHelper.drawableRes("m4399_ope_ball_rubbish"));
        theme.text.hoveredIcon =
                ResourceHelper.drawable(
                        ResourceHelper.drawableRes("m4399_ope_ball_rubbish_in"));
    }

    /**
     * On an attached, collapsed strip, this makes the strip visible and opaque. Otherwise it falls
     * to placeWindow(false), which adds a detached window and does nothing for an expanded one.
     * Adding does not set expanded, so the first branch runs only on a later call.
     */
    void expand() {
        if (attached && !expanded) {
            expanded = true;
            setVisibility(VISIBLE);
            layoutParams.alpha = 1;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            placeWindow(false);
        }
    }

    void updateHover(int x, int y) {
        // Check whether the ball goes over the close area.
        x += theme.dimens.touchPadding;
        y += theme.dimens.touchPadding;

        // The horizontal band is the centered strip width, and the vertical band runs from the
        // strip's top to its bottom edge. For a 1080-pixel screen and an 840-pixel strip, x must
        // lie strictly between 120 and 960. Before layout, getHeight() is 0, the vertical band is
        // empty, and nothing counts as hovered.
        boolean isHovered =
                x > (screenWidth - theme.dimens.width) / 2
                        && x < (screenWidth + theme.dimens.width) / 2
                        && y > screenHeight - getHeight() - theme.dimens.bottomOffset
                        && y < screenHeight - theme.dimens.bottomOffset;
        if (isHovered != hovered) {
            hovered = isHovered;
            invalidate();
        }
    }

    void removeView() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes new screen dimensions, for example after a rotation, and repositions the window only
     * when it is attached.
     */
    void moveTo(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (attached) {
            placeWindow(true);
        }
    }

    /**
     * Runs when expanded or on the very first call, and hides both the view and the window alpha.
     * updateViewLayout is skipped while detached.
     */
    void collapse() {
        if (expanded || pendingHide) {
            pendingHide = false;
            expanded = false;
            setVisibility(GONE);
            layoutParams.alpha = 0;
            try {
                if (attached) windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(ResourceHelper.color(ResourceHelper.colorRes("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(0xb3);

        // Corner radius is one eighth of the strip height, 22 pixels for a 180-pixel strip.
        float arc = theme.dimens.height >> 3;
        // The rounded rectangle spans the theme width, centered in a view as wide as the screen.
        bounds.set(
                (getWidth() - theme.dimens.width) / 2f,
                0,
                (getWidth() + theme.dimens.width) / 2f,
                getHeight());
        canvas.drawRoundRect(bounds, arc, arc, paint);

        paint.setAlpha(0xff);
        Paint.FontMetrics fs = paint.getFontMetrics();
        // Baseline that centers the text vertically. Ascent is negative, so subtracting the mean
        // of descent and ascent puts the baseline below the middle.
        int y = (int) (getHeight() / 2 - (fs.descent + fs.ascent) / 2);

        int width = theme.dimens.textSize;

        boolean hover = hovered;
        CloseAreaTheme.ThemeText texts = theme.text;
        Drawable icon = hover ? texts.hoveredIcon : texts.icon;
        String text = hover ? texts.hoveredText : texts.text;
        int textColor = hover ? theme.colors.hoveredTextColor : theme.colors.textColor;
        paint.setColor(textColor);
        // The shift binds after the addition, so the text centers at (textSize + view width) / 2.
        // That is half a text size right of center, which leaves room for the icon on the left.
        canvas.drawText(text, width + getWidth() >> 1, y, paint);
        // Reused as the icon's right edge: the left end of the text as if it were exactly
        // centered. The 20 dp icon therefore sits left of the text with a half-text-size gap, 20
        // dp tall and centered vertically.
        width = (getWidth()) / 2 - (int) paint.measureText(text) / 2;
        icon.setBounds(
                width - ResourceHelper.dp(20F),
                getHeight() / 2 - ResourceHelper.dp(10F),
                width,
                getHeight() / 2 + ResourceHelper.dp(10F));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width becomes the screen width and height becomes the theme height, both using the mode
        // taken from the width spec.
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, mode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(theme.dimens.height, mode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Last result of updateHover. onAssistClosed reads it when the drag ends to decide whether the
     * ball was dropped on the strip.
     */
    boolean isBallOver() {
        return hovered;
    }

    private static class CloseAreaTheme {
        final ThemeColors colors = new ThemeColors();
        final ThemeDimens dimens = new ThemeDimens();
        final ThemeText text = new ThemeText();

        class ThemeColors {
            int textColor;
            int hoveredTextColor;
        }

        class ThemeDimens {
            int height;
            int width;
            int bottomOffset;
            int textSize;
            int touchPadding;
        }

        class ThemeText {
            String text;
            String hoveredText;
            Drawable icon;
            Drawable hoveredIcon;
        }
    }
}
