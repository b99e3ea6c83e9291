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

import dialog.TranslucentFragment;

import app.ui.NavigationBar;

public class ComplaintsFragment extends TranslucentFragment {
  private void closeActivity() {
    Activity activity = getActivity();
    if (ActivityUtils.isAlive(activity)) {
      UserCenterUtils.sendCloseBroadcast(activity);
      activity.finish();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ComplaintsJSHandler complaintsJSHandler = new ComplaintsJSHandler();
    webView.addJavascriptInterface(complaintsJSHandler, "CommitComplaintsSuccess");
    complaintsJSHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
      @Override
      public void onCommitSuccess() {
        close();
      }
    });
    new NavigationBar(findViewById(ResourceHelper.getIdRes("m4399_navigation_bar")))
        .setReturnListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showExitDialog();
              }
            })
        .setTitle(getTitleText())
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
