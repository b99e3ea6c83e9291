/*
 * Wraps the bar view found inside a parent by id and offers chainable setters for the title,
 * return and close handlers, and extra tool views inflated from a stub. The placeholder subclass
 * builds a detached, empty layout with the same id, so it can stand in where no bar exists while
 * its title and listener setters do nothing.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import cn.m4399.operate.ResourceHelper;

public class NavigationBar {
  private final ViewGroup bar;

  public NavigationBar(View parent) {
    this.bar = parent.findViewById(ResourceHelper.findId("m4399_navigation_bar"));
  }

  /**
   * A ViewStub is replaced in the hierarchy when it inflates, so only one call to addTool or
   * addToolsWithBindings per bar can find the stub.
   */
  private View inflateTools(@LayoutRes int toolsRes) {
    ViewStub tools = bar.findViewById(ResourceHelper.findId("m4399_nav_tools_container"));
    tools.setLayoutResource(toolsRes);
    return tools.inflate();
  }

  public NavigationBar addTool(@LayoutRes int toolRes, View.OnClickListener listener) {
    View tool = inflateTools(toolRes);
    tool.setOnClickListener(listener);
    return this;
  }

  /**
   * Binds each item's listener to the view with its id in the inflated layout; items whose id is
   * absent are skipped.
   */
  public NavigationBar addToolsWithBindings(@LayoutRes int toolsRes,
      NavigationItem... items) {
    View tools = inflateTools(toolsRes);
    for (NavigationItem item : items) {
      View tool = tools.findViewById(item.id);
      if (tool != null) {
        tool.setOnClickListener(item.listener);
      }
    }
    return this;
  }

  /**
   * An Integer is treated as a string resource id and a String as literal text; any other value,
   * including null, leaves the text unchanged.
   */
  public NavigationBar setTitle(Object title) {
    TextView titleView = bar.findViewById(ResourceHelper.findId("m4399_nav_title"));
    if (title instanceof Integer) {
      titleView.setText((int) title);
    } else if (title instanceof String) {
      titleView.setText(String.valueOf(title));
    }
    return this;
  }

  public NavigationBar setCloseListener(View.OnClickListener listener) {
    View closeView = bar.findViewById(ResourceHelper.findId("m4399_nav_close"));
    // The close button is made visible here, so it appears only once a listener is given.
    closeView.setVisibility(View.VISIBLE);
    closeView.setOnClickListener(listener);
    return this;
  }

  public NavigationBar setReturnListener(View.OnClickListener listener) {
    // Only the click handler changes; the return button's visibility is left as the layout defines
    // it.
    bar.findViewById(ResourceHelper.findId("m4399_nav_return")).setOnClickListener(listener);
    return this;
  }

  /**
   * A navigation bar that is not shown; listeners are ignored.
   */
  static class PlaceholderNavigationBar extends NavigationBar {
    private static ViewGroup createBar(Context context) {
      RelativeLayout bar = new RelativeLayout(context);
      // With this id set, the parent constructor's findViewById returns this layout itself, so bar
      // is never null.
      bar.setId(ResourceHelper.findId("m4399_navigation_bar"));
      return bar;
    }

    public PlaceholderNavigationBar(Context context) {
      super(createBar(context));
    }

    @Override
    public NavigationBar setReturnListener(View.OnClickListener listener) {
      return this;
    }

    @Override
    public NavigationBar setCloseListener(View.OnClickListener listener) {
      return this;
    }

    @Override
    public NavigationBar setTitle(Object title) {
      return this;
    }
  }

  /**
   * Pairs a view id inside a tools layout with the click listener that addToolsWithBindings
   * attaches to it.
   */
  public static class NavigationItem {
    final int id;
    final View.OnClickListener listener;

    public NavigationItem(int id, View.OnClickListener listener) {
      this.id = id;
      this.listener = listener;
    }
  }
}
