/*
 * Draws the floating ball as a square view: one of two icon drawables at an adjustable alpha, an
 * optional badge dot, and a slide-and-rotate offset driven by an animation progress. BallBuilder
 * fills a BallStyle with density-scaled default sizes and icons, lets callers swap the icon pair
 * and the gravity, and passes the style to FloatBall. The view reads that same shared style when
 * it measures and draws. Each setter changes one field and calls invalidate only when the value
 * differs, so repeating a value costs no redraw.
 */
package floatball;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.ResourceHelper;

@SuppressLint("ViewConstructor")
class BallView extends View {
    /**
     * Shared with the builder that created it. geometry.size sets both measured dimensions and the
     * icon bounds, and icons.images must hold at least two drawables because onDraw indexes slot 0
     * or 1.
     */
    final BallStyle controller;
    private final Paint paint;
    /**
     * Selects the slide axis in onDraw: 1 moves left, 2 moves right, 3 moves up, and any other
     * value moves down.
     */
    int direction = 1;
    private int alphaValue = 255;
    private boolean showBadge;
    /**
     * Fraction of the slide; onDraw applies the transform only while it is above zero.
     */
    private float progress;
    private boolean mirrored;
    private int angle;
    private boolean alternateIcon;

    BallView(Context cxt, BallStyle controller) {
        super(cxt);
        this.controller = controller;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(this.controller.geometry.badgeSize);
    }

    void updateAnimation(int angle, float progress) {
        // Returns early when progress is unchanged, so a new angle alone is neither recorded nor
        // redrawn.
        if (progress == this.progress) return;

        mirrored = false;
        this.progress = progress;
        if (angle != this.angle) {
            this.angle = angle;
        }

        // A negative progress is stored but triggers no redraw. Zero still redraws, so the ball
        // returns to its rest position.
        if (progress >= 0) {
            invalidate();
        }
    }

    void setAlphaValue(int alpha) {
        if (this.alphaValue != alpha) {
            this.alphaValue = alpha;
            invalidate();
        }
    }

    /**
     * Switches onDraw between images[0] and images[1].
     */
    void setAlternateIcon(boolean alpha) {
        if (alpha != alternateIcon) {
            alternateIcon = alpha;
            invalidate();
        }
    }

    void setBadgeVisible(boolean show) {
        if (showBadge != show) {
            showBadge = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean ltr = direction == 1;
        boolean rtl = direction == 2;
        boolean startToRight = direction == 3;
        int widthBall = controller.geometry.size;
        int halfBall = widthBall / 2;
        // Worked example with size 180: halfBall is 90. At progress 0.5 and direction 1, the
        // canvas rotates by angle around (45, 90) and shifts 45 pixels left, so half of the ball
        // slides past its left edge.
        if (progress > 0) {
            if (startToRight) {
                canvas.rotate(angle, halfBall, halfBall * (1 - progress));
                canvas.translate(0, -halfBall * progress);
            } else if (ltr) {
                canvas.rotate(angle, halfBall * (1 - progress), halfBall);
                canvas.translate(-halfBall * progress, 0);
            } else if (rtl) {
                canvas.rotate(angle, halfBall * (1 + progress), halfBall);
                canvas.translate(halfBall * progress, 0);
            } else {
                canvas.translate(0, halfBall * progress);
            }
        }
        // Index 1 is the alternate icon chosen by setAlternateIcon. Every builder path fills both
        // slots.
        Drawable icon = controller.icons.images[alternateIcon ? 1 : 0];

        // Ball background.
        icon.setBounds(0, 0, widthBall, widthBall);
        icon.setAlpha(alphaValue);
        icon.draw(canvas);

        // Ball badge
        if (showBadge) {
            int badgeOffset = controller.geometry.badgeOffset;
            paint.setColor(0xffff0000);
            // Places the badge center on the diagonal toward the top-left corner, halfBall minus
            // badgeOffset from the ball center. With halfBall 90 and badgeOffset 12, both
            // coordinates are about 90 - 78 × 0.7071 ≈ 34.8, and the dot radius is badgeOffset.
            float cos45 = 0.70710677F;
            float centerX = halfBall - (halfBall - badgeOffset) * cos45;
            float centerY = halfBall - (halfBall - badgeOffset) * cos45;

            if (mirrored && direction == 1) {
                centerX =
                        halfBall
                                + (-halfBall + badgeOffset + (halfBall - badgeOffset) * 2 * progress)
                                        * cos45;
            } else if (mirrored && direction == 3) {
                centerY =
                        halfBall
                                + (-halfBall + badgeOffset + (halfBall - badgeOffset) * 2 * progress)
                                        * cos45;
            }
            canvas.drawCircle(centerX, centerY, badgeOffset, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports a square of geometry.size.
        int size = controller.geometry.size;
        setMeasuredDimension(size, size);
    }

    public int getSize() {
        return controller.geometry.size;
    }

    static BallBuilder builder(Context cxt) {
        return new BallBuilder(cxt);
    }

    /**
     * Mutable holder shared by the builder and the view. Its inner classes are non-static, so each
     * geometry and each icon set belongs to one style instance.
     */
    static class BallStyle {
        final BallGeometry geometry;
        final BallIcons icons;

        BallStyle() {
            geometry = new BallGeometry();
            icons = new BallIcons();
        }

        class BallGeometry {
            int size;
            int badgeSize;
            int badgeOffset;

            int gravity;
        }

        class BallIcons {
            Drawable[] images;
        }
    }

    static class BallBuilder {
        private final Context context;
        private final BallStyle style;

        private BallBuilder(Context context) {
            this.context = context;
            style = new BallStyle();
            // Defaults are applied in the constructor, so setIcons can fall back to them for an
            // unknown style.
            applyDefaults();
        }

        private void applyDefaults() {
            // One dp and one sp in pixels for the current display. At density 3 the defaults
            // become a 180-pixel ball with a 12-pixel badge offset.
            float dp =
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            1.0F,
                            context.getResources().getDisplayMetrics());
            float sp =
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP,
                            1.0F,
                            context.getResources().getDisplayMetrics());
            BallStyle.BallGeometry geometry = style.geometry;
            geometry.size = (int) (60 * dp);
            geometry.badgeSize = (int) (9 * sp);
            geometry.badgeOffset = (int) (4 * dp);
            geometry.gravity = -1;
            // Both default slots load one resource name, so under the defaults the alternate-icon
            // toggle shows no visible change.
            Drawable[] images = {
                ResourceHelper.drawable(
                                ResourceHelper.drawableRes("m4399_ope_pop_logo_one_normal")),
                ResourceHelper.drawable(ResourceHelper.drawableRes("m4399_ope_pop_logo_one_normal"))
            };
            style.icons.images = images;
        }

        /**
         * Styles 1 to 3 each load a normal icon into slot 0 and a hide-state icon into slot 1. Any
         * other value keeps the current pair, so the defaults survive an unknown style.
         */
        BallBuilder setIcons(int style) {
            Drawable[] images = new Drawable[2];

            if (style == 1) {
                images[0] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes(
                                                "m4399_ope_pop_logo_two_normal"));
                images[1] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes("m4399_ope_pop_logo_two_hide"));
            } else if (style == 2) {
                images[0] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes(
                                                "m4399_ope_pop_logo_three_normal"));
                images[1] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes("m4399_ope_pop_logo_two_hide"));
            } else if (style == 3) {
                images[0] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes(
                                                "m4399_ope_pop_logo_four_normal"));
                images[1] =
                        ResourceHelper.drawable(
                                        ResourceHelper.drawableRes("m4399_ope_pop_logo_one_hide"));
            } else {
                images = this.style.icons.images;
            }
            this.style.icons.images = images;
            return this;
        }

        BallBuilder setGravity(int gravity) {
            style.geometry.gravity = gravity;
            return this;
        }

        /**
         * Each call creates a new FloatBall around this builder's style object.
         */
        public FloatBall build() {
            return new FloatBall(context, style);
        }
    }
}
