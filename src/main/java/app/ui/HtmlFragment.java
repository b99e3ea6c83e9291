/*
 * Shows a web page in a fragment that can also run as a non-cancelable dialog, with a navigation
 * bar and an error view. The builder packs the url, title, navigation type, progress style and
 * orientation into a Bundle and starts an activity that hosts the chosen fragment class.
 * isStateValid reads the url and style back in onCreate. initViews then builds the bar and the
 * WebView, whose client rebinds the return and close buttons after each page finishes.
 * onViewCreated loads the url, passing this fragment as the WebErrorListener; onError swaps in the
 * error view with retry and settings actions.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.WebErrorListener;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import model.Result;

/**
 * 基本的 WebView Fragment，可作为 HTML 展示的基础页面类。
 *
 * <p>
 * 通过 HtmlFragment.HtmlFragmentBuilder 传参并启动。
 */
public class HtmlFragment extends AbsFragment implements WebErrorListener {
  /**
   * The WebView in Fragment.
   */
  protected AlWebView webView;
  /**
   * The error view shown when loading a page fails.
   */
  protected View errorView;
  /**
   * The url is used to open the first page.
   */
  protected String entryUrl;
  /**
   * The loading progress indicator style.
   */
  protected int progressStyle;
  /**
   * The chrome client handling file choosing.
   */
  protected FileChooseWebChromeClient chromeClient;
  /**
   * Navigation bar with return, title and close button.
   */
  protected NavigationBar navigationBar;

  /**
   * The builder to build an HtmlFragment.
   */
  public static class HtmlFragmentBuilder {
    /**
     * This is the fragment class that start hands to the activity builder; setFragment swaps in a
     * subclass.
     */
    protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;
    /**
     * Each key written here must match, character for character, the string read back in
     * isStateValid, createNavigationBar or initViews.
     */
    protected final Bundle arguments = new Bundle();

    /**
     * The constructor is protected, so instances come from newBuilder or from subclasses.
     */
    protected HtmlFragmentBuilder() {
    }

    public HtmlFragmentBuilder setNavigation(int navType) {
      arguments.putInt("HtmlFragment.KEY_NAVIGATION", navType);
      return this;
    }

    public HtmlFragmentBuilder setFragment(Class<? extends HtmlFragment> fragmentClass) {
      this.fragmentClass = fragmentClass;
      return this;
    }

    /**
     * setTitleRes and setTitle write the same key, so whichever is called last wins.
     */
    public HtmlFragmentBuilder setTitleRes(int titleResId) {
      arguments.putInt("AbsFragment.KEY_FRAGMENT_TITLE", titleResId);
      return this;
    }

    public HtmlFragmentBuilder setStyle(int progressStyle) {
      arguments.putInt("HtmlFragment.kEY_PROGRESS_STYLE", progressStyle);
      return this;
    }

    /**
     * initViews applies an orientation only when this key is present, so skipping this call leaves
     * the screen orientation alone.
     */
    public HtmlFragmentBuilder setOrientation(int orientation) {
      arguments.putInt("HtmlFragment.KEY_ORIENTATION", orientation);
      return this;
    }

    public HtmlFragmentBuilder setTitle(String title) {
      arguments.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
      return this;
    }

    /**
     * Passes the fragment class, theme and collected arguments to the activity builder and starts
     * the activity.
     */
    public void start(Activity activity, int themeResId,
        Class<? extends AbsActivity> activityClass) {
      AbsActivity.newBuilder(activity, activityClass)
          .setFragment(fragmentClass)
          .setTheme(themeResId)
          .setArguments(arguments)
          .start();
    }

    public void start(Activity activity,
        Class<? extends AbsActivity> activityClass) {
      // Uses the platform's full-screen, no-title theme when the caller gives none.
      start(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen, activityClass);
    }

    /**
     * If the url is never set, isStateValid stores the empty default from getString.
     */
    public HtmlFragmentBuilder setUrl(String entryUrl) {
      arguments.putString("HtmlFragment.KEY_ENTRY_URL", entryUrl);
      return this;
    }
  }

  /**
   * Without arguments the type is 2, which gives the placeholder bar; arguments without the key
   * give 0. Example: type 1 inflates the inside stub and skips the title.
   */
  private NavigationBar createNavigationBar() {
    // 0: bar outside the page with title, 1: bar inside the page, otherwise no visible bar.
    final int navType = getArguments() != null
        ? getArguments().getInt(
        "HtmlFragment.KEY_NAVIGATION",
        0
    )
        : 2;
    boolean needViewsStubForNavigation = navType == 0
        || navType == 1;
    if (needViewsStubForNavigation) {
      ViewStub navigator = (ViewStub) findView(
          (navType == 1)
              ? ResourceHelper.findId("m4399_webview_stub_inside_nav")
              : ResourceHelper.findId("m4399_webview_stub_outside_nav"));
      // The stub must be inflated before constructing NavigationBar, because its constructor looks
      // up the bar inside rootView.
      navigator.inflate();

      NavigationBar bar = new NavigationBar(rootView);
      String title = resolveTitle();
      // Only the outside bar gets the resolved title; an empty title leaves the layout's own text.
      if (navType == 0 && !TextUtils.isEmpty(title)) {
        bar.setTitle(title);
      }
      return bar;
    } else {
      // The placeholder ignores title and listener calls, so the later calls from onPageFinished
      // and bindBackButton do nothing when no bar is visible.
      return new NavigationBar.PlaceholderNavigationBar(getContext());
    }
  }

  /**
   * Show error views when loading a page fails.
   */
  @Override
  public void onError(String url, String description) {
    // If the inflation has been performed, then errorView is not null, otherwise null.
    if (errorView == null) {
      // The stub inflates only once; onDestroyView clears errorView so that a new view hierarchy
      // inflates its own stub.
      ViewStub errorViewStub = (ViewStub) findView(ResourceHelper.findId("m4399_webview_stub_error_view"));
      errorView = errorViewStub.inflate();
    }
    errorView.setVisibility(View.VISIBLE);
    // The WebView is hidden while the error view is shown; the retry handler below reverses both.
    webView.setVisibility(View.GONE);

    // Let the return button close the page.
    bindBackButton();

    // Find the error related views and bind event handlers on it.
    View refresh = errorView.findViewById(ResourceHelper.findId("m4399_webview_error_view_container"));
    refresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Show the webView again.
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        // Reload the entry page.
        webView.loadUrlAndClearHistory(entryUrl);
      }
    });

    // Handle settings button clicking events to redirect user to settings activity.
    View gotoSettings = errorView.findViewById(ResourceHelper.findId("m4399_webview_error_view_header"));
    gotoSettings.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
      }
    });
  }

  /**
   * Returns true in every case. onCreate calls it, so entryUrl and progressStyle are set before
   * views are built; with no arguments, entryUrl stays null and progressStyle stays 0.
   */
  @Override
  protected boolean isStateValid() {
    Bundle bundle = getArguments();
    // Init with custom params.
    if (bundle != null) {
      progressStyle = bundle.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
      entryUrl = bundle.getString("HtmlFragment.KEY_ENTRY_URL", "");
    }
    return true;
  }

  @Override
  protected void initViews() {
    // The bar is built first because the client's onPageFinished and bindBackButton both use
    // navigationBar.
    navigationBar = createNavigationBar();
    // containsKey is checked because getInt would otherwise return 0 and force an orientation the
    // caller never asked for.
    if (getArguments() != null && getArguments().containsKey("HtmlFragment.KEY_ORIENTATION")) {
      setScreenOrientation(getArguments().getInt("HtmlFragment.KEY_ORIENTATION"));
    }

    // Initialize webView and page progress indicator.
    webView = (AlWebView) findView(ResourceHelper.findId("m4399_webview_parent"));
    webView.setProgressStyle(progressStyle);
    // After each page finishes, the buttons are rebound from the history state. setCloseListener
    // also makes the close button visible once there is a page to go back to.
    webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (webView.canGoBackTo(url)) {
          // Return button goes back in history
          navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              webView.goBack();
            }
          });
          // Bind close button
          navigationBar.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              close();
            }
          });
        } else {
          // Nothing to go back to, so the return button closes the page.
          bindBackButton();
        }
        // The super call runs after the buttons are rebound.
        super.onPageFinished(view, url);
      }
    });

    // WebView client for file upload & selection.
    chromeClient = new FileChooseWebChromeClient(this, webView);
    webView.setWebChromeClient(chromeClient);
  }

  @Override
  protected int getLayoutRes() {
    return ResourceHelper.findLayout("m4399_ope_support_fragment_html");
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isStateValid();
    // Uses the normal style with the dialog theme supplied by ViewInflater, for when the fragment
    // is shown as a dialog.
    setStyle(STYLE_NORMAL, ViewInflater.dialogTheme());
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Back presses and outside touches do not dismiss the dialog; it ends only through close.
    dialog.setCancelable(false);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setWindowAnimations(ViewInflater.getAnimConfig().windowAnim);
    }
    return dialog;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Forwards activity results to the chrome client, so a file-chooser result reaches the page.
    chromeClient.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    // Loads the entry url with this fragment as the error listener and the interceptors from
    // createPlugins.
    webView.loadUrlWithInterceptors(entryUrl, this, createPlugins());
  }

  @Override
  public boolean interceptBack() {
    return false;
  }

  /**
   * Subclasses override this to add url interceptors; the default array is empty.
   */
  protected UrlInterceptor[] createPlugins() {
    return new UrlInterceptor[0];
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // webView is null if views were never built; the child lookup also guards layouts without a
    // native WebView.
    if (webView != null) {
      // Destroy the native WebView held inside
      View native_webview = webView.findViewById(ResourceHelper.findId("m4399_native_webview"));
      if (native_webview != null) {
        ((WebView) native_webview).destroy();
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Remove error view instance.
    errorView = null;
  }

  /**
   * Does nothing while webView is null, so call it after initViews. It replaces the client set
   * there, repeats the same back and close binding, and also reports Result.STARTED at every page
   * start.
   */
  protected void setLoadCallback(final Callback<Void> loadCallback) {
    if (webView == null || loadCallback == null) {
      return;
    }
    webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
      @Override
      public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        loadCallback.onResult(Result.STARTED);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (webView.canGoBackTo(url)) {
          // Return button goes back in history
          navigationBar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              webView.goBack();
            }
          });
          // Bind close button
          navigationBar.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              close();
            }
          });
        } else {
          bindBackButton();
        }
        super.onPageFinished(view, url);
      }
    });
  }

  /**
   * Dismisses when the fragment is shown as a dialog; otherwise it navigates back through goBack.
   */
  protected void close() {
    if (getDialog() != null) {
      dismiss();
    } else {
      goBack();
    }
  }

  public static HtmlFragmentBuilder newBuilder() {
    return new HtmlFragmentBuilder();
  }

  /**
   * Rebinds only the return button; any close listener already set stays in place.
   */
  private void bindBackButton() {
    navigationBar.setReturnListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            close();
          }
        });
  }
}
