package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * A floating view that SuspensionTouchHandler drags, snaps to the screen edge and asks for the
 * state of a tap.
 */
interface DragTarget {

    void dragBy(int deltaX, int deltaY);

    /**
     * Handles a tap at x, measured from the view's left edge.
     */
    void fetchState(int x);

    int getScreenWidth();

    int getScreenHeight();

    int getPositionX();

    int getPositionY();

    Context getContext();

    int getWidth();

    int getHeight();

    boolean post(Runnable action);

    boolean removeCallbacks(Runnable action);
}
