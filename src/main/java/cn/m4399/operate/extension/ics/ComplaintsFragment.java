/*
 * Shows a translucent web page for submitting a complaint, topped by a native navigation bar. When
 * the view is created, it exposes a JS object under "CommitComplaintsSuccess" whose success
 * callback closes this page. It also sets up the bar: the return button closes the page, and two
 * tool items are added. The service item opens customer service when the remote config enables it.
 * The game item broadcasts a close and finishes the whole activity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.UserCenterUtils;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.FlowController;

import dialog.CustomerServiceLauncher;

import dialog.TranslucentFragment;

import app.ui.NavigationBar;

public class ComplaintsFragment extends TranslucentFragment {
  private void closeActivity() {
    Activity activity = getActivity();
    // The close broadcast goes out before finish, and only while the activity is still alive.
    if (ActivityUtils.isAlive(activity)) {
      UserCenterUtils.sendCloseBroadcast(activity);
      activity.finish();
    }
  }

  /**
   * The service icon: customer service's page from the remote config, when it is on.
   */
  private void openService() {
    // The config is read on every click, so the current remote value decides whether anything
    // opens.
    FlowController.CustomerServiceConfig config = DeviceManager.getInstance().getConfig().customerService;
    if (config.enabled) {
      new CustomerServiceLauncher().openCustomerService(getActivity(), config.url, null);
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
    webView.addJsInterface(complaintsJSHandler, "CommitComplaintsSuccess");
    // The JS bridge and the listener share one handler instance, so a commit reported by the page
    // closes this fragment rather than the activity.
    complaintsJSHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
      @Override
      public void onCommitSuccess() {
        close();
      }
    });
    // The tool layout is inflated from a resource. Each NavigationItem binds a click listener to
    // the view id it names inside that layout.
    new NavigationBar(findView(ResourceHelper.getIdRes("m4399_navigation_bar")))
        .setReturnListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                close();
              }
            })
        .setTitle(resolveTitle())
        .addToolsWithBindings(
            ResourceHelper.getLayoutRes("m4399_ope_extension_nav_tools_iv_text"),
            new NavigationBar.NavigationItem(
                ResourceHelper.getIdRes("m4399_ope_id_iv_service"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    openService();
                  }
                }),
            new NavigationBar.NavigationItem(
                ResourceHelper.getIdRes("m4399_ope_id_tv_to_game"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    closeActivity();
                  }
                }));
  }
}
