/*
 * Shows an image and lets the user tap up to four points, drawing each as a numbered green marker.
 * Taps are stored in view pixels in order; when the fourth lands, all four are scaled into a 544
 * by 306 coordinate space and passed to the PointsListener. clearPoints empties the list and
 * restarts labels at 1, and taps after the fourth are ignored until it is called.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {

    private final List<Point> points = new ArrayList<Point>();

    private final Paint paint = new Paint();

    final float density;

    final float scaledDensity;

    /**
     * Label for the next tap; it increments on each accepted tap and resets only in clearPoints.
     */
    int nextLabel = 1;

    private PointsListener listener;

    static class Point {
        int x;
        int y;
        int label;

        Point(int x, int y, int l) {
            this.x = x;
            this.y = y;
            this.label = l;
        }
    }

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        scaledDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        // 设置文字大小属性
        paint.setTextSize(14.0f * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Point point : points) {
            drawPoint(canvas, point.x, point.y, point.label);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps past the fourth are consumed but add no point.
            if (points.size() >= 4) {
                return true;
            }

            System.out.println(event.getX() + "," + (int) event.getY());
            addPoint((int) event.getX(), (int) event.getY(), nextLabel++);

            // Points selected
            if (points.size() == 4 && listener != null) {
                List<Pair<Integer, Integer>> pairs = new ArrayList<Pair<Integer, Integer>>();
                for (Point point : points) {
                    // Example: on a 1088 by 612 pixel view, a tap at (544, 306) becomes (272,
                    // 153); results are truncated toward zero.
                    int normalizedX = point.x * 544 / getWidth();
                    int normalizedY = point.y * 306 / getHeight();
                    pairs.add(new Pair<Integer, Integer>(normalizedX, normalizedY));
                }
                listener.onPointsSelected(pairs);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void drawPoint(Canvas canvas, int cx, int cy, int label) {
        // A white 10 dp disc under an 8.5 dp green one leaves a 1.5 dp white ring around each
        // marker.
        paint.setColor(-1);
        canvas.drawCircle(cx, cy, 10 * density, paint);
        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(cx, cy, 8.5f * density, paint);
        paint.setColor(-1);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative and descent positive, so this baseline centres the label's glyphs on
        // cy.
        float y = cy - (metrics.ascent + metrics.descent) / 2.0f;
        canvas.drawText(String.valueOf(label), cx, y, paint);
    }

    public void clearPoints() {
        points.clear();
        nextLabel = 1;
        invalidate();
    }

    /**
     * Points added here directly do not advance nextLabel or trigger the four-point callback,
     * though they count toward the four-point limit.
     */
    public void addPoint(int cx, int cy, int label) {
        points.add(new Point(cx, cy, label));
        invalidate();
    }

    public void setListener(PointsListener listener) {
        this.listener = listener;
    }

    public interface PointsListener {
        void onPointsSelected(List<Pair<Integer, Integer>> result);
    }
}
