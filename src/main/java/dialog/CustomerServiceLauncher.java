/*
 * Opens the customer-service page in OperateActivity, either through openCustomerService or
 * through a builder from newServiceBuilder. openCustomerService marks the URL with "?sdk_54kf" and
 * adds orientation and alternate_link query parameters, which the builder's start reads back.
 * Below API 23 with a non-empty alternate_link, start loads that link in the builder's own
 * fragment; otherwise it opens CustomerServiceFragment54 on the unmarked URL. Two static fields
 * carry state between these steps.
 */
package dialog;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import app.ui.AbsActivity;
import app.ui.HtmlFragment;
import cn.m4399.operate.ClickTrace;
import cn.m4399.operate.Device;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.ics.QuestionInputFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客服入口辅助类.
 */
public class CustomerServiceLauncher extends TranslucentFragment {
    /**
     * Written only when openCustomerService gets a non-null config, and kept across later
     * launches. On the chat path it picks track code 61 over 100.
     */
    private static boolean customerVip;
    /**
     * Reset to an empty string at each start. It is set from the orientation query parameter only
     * on the chat path, so it is null there when the URL lacks that parameter.
     */
    public static String orientation;

    public void openCustomerService(Activity activity, String url, JSONObject config) {
        String title = ResourceHelper.getString(ResourceHelper.string("m4399_ope_index_customer_service_web_title"));
        int justify = 0;
        if (null != config) {
            title = config.optString("title", title);
            justify = config.optInt("navigation");
            url = url + "?sdk_54kf" + "&orientation=" + Uri.encode(config.optString("orientation")) + "&alternate_link=" + Uri.encode(config.optString("alternate_link"));
            customerVip = config.optBoolean("customer_vip");
        }

        newServiceBuilder().setFragment(QuestionInputFragment.class).setTitle(title).setNavigation(justify).setUrl(url).start(activity, OperateActivity.class);
    }

    /**
     *
     * 客服入口.
     */
    public static ServiceLaunchBuilder newServiceBuilder() {
        return new ServiceLaunchBuilder();
    }
    /**
     *
     * 会话启动构造器.
     */
    public static class ServiceLaunchBuilder extends HtmlFragment.HtmlFragmentBuilder {
        /**
         * 解析客服入口参数.
         *
         * @param url 客服入口地址.
         */
        private Map<String, String> parseUrlParams(String url) {
            Uri uri = Uri.parse(url);
            Map<String, String> res = new HashMap<>();

            // Keeps the text before the marker as the base URL; without the marker the whole URL
            // is kept.
            res.put("url", url.split("\\?sdk_54kf")[0]);
            for (String param : uri.getQueryParameterNames()) {
                res.put(param, uri.getQueryParameter(param)) ;
            }

            return res;
        }

        @Override
        public void start(Activity activity, Class<? extends AbsActivity> activityClass) {
            String url = arguments.getString("HtmlFragment.KEY_ENTRY_URL");
            // 是否跳转客服会话主页
            boolean toChatPage = false;
            orientation = "";

            if (!TextUtils.isEmpty(url) && url.contains("sdk_54kf")) {
                Map<String, String> urlParams = parseUrlParams(url);
                if (Device.sdkInt < 23 && !TextUtils.isEmpty(urlParams.get("alternate_link"))) {
                    arguments.putString("HtmlFragment.KEY_ENTRY_URL", urlParams.get("alternate_link"));
                } else {
                    toChatPage = true;
                    arguments.putString("HtmlFragment.KEY_ENTRY_URL", urlParams.get("url"));
                    // The pattern check keeps parseInt from throwing on non-numeric values such as
                    // "top".
                    if (!TextUtils.isEmpty(urlParams.get("navigation")) && urlParams.get("navigation").matches("-?\\d+")) {
                        arguments.putInt("HtmlFragment.KEY_NAVIGATION", Integer.parseInt(urlParams.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(urlParams.get("title"))) {
                        arguments.putString("AbsFragment.KEY_FRAGMENT_TITLE", urlParams.get("title"));
                    }
                    orientation = urlParams.get("orientation");
                }
            }

            ClickTrace.track(toChatPage ? (customerVip ? 61 : 100) : 98);
            AbsActivity.newBuilder(activity, activityClass)
                    .setFragment(toChatPage ? CustomerServiceFragment54.class : fragmentClass)
                    .setArguments(arguments)
                    .start();
        }
    }
}
