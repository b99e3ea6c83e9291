/*
 * Lets a view react to window insets while keeping its original padding as the baseline.
 * setInsetsListener records the view's padding once, then installs a listener that passes the
 * callback a fresh copy of that record on every inset dispatch. It then asks for a dispatch,
 * waiting for window attachment when the view is not attached yet. Because each copy is new, a
 * callback can add inset values to it without the padding growing over repeated dispatches.
 */
package app.insets;

import android.view.View;

import androidx.annotation.NonNull;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InsetsHelper {
  /**
   * Mutable four-sided values; the copy constructor lets a callback change a copy while the
   * recorded padding stays fixed.
   */
  public static class Insets {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Insets(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public Insets(Insets original) {
      this.left = original.left;
      this.top = original.top;
      this.right = original.right;
      this.bottom = original.bottom;
    }
  }

  public interface InsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets,
        Insets initialPadding);
  }

  /**
   * Padding is read once, at call time, using start and end; in a right-to-left layout, left
   * therefore holds the right-hand padding.
   */
  public static void setInsetsListener(final View v,
      @NonNull final InsetsListener insetsListener) {
    final Insets initialPadding = new Insets(
        ViewCompat.getPaddingStart(v),
        v.getPaddingTop(),
        ViewCompat.getPaddingEnd(v),
        v.getPaddingBottom());
    ViewCompat.setOnApplyWindowInsetsListener(v, new OnApplyWindowInsetsListener() {
      @Override
      public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Example: the recorded top is 16 and the inset is 24, so the callback sets top to 40; the
        // next dispatch again starts from 16, not 40.
        return insetsListener.onApplyWindowInsets(view, insets, new Insets(initialPadding));
      }
    });
    dispatchInsetsWhenAttached(v);
  }

  /**
   * An inset request on a detached view is deferred to its first attachment; later attachments do
   * not trigger it again.
   */
  public static void dispatchInsetsWhenAttached(final View view) {
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
    } else {
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          // The listener removes itself before requesting, so only the first attachment triggers a
          // request.
          v.removeOnAttachStateChangeListener(this);
          ViewCompat.requestApplyInsets(v);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
      });
    }
  }
}
