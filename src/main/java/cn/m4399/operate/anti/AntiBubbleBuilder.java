/*
 * Builds the anti-addiction banner bubble. It inflates the banner layout into a new BubbleBuilder.
 * When the layout has the aligned text view, it fills that view with the announcement text, routes
 * its link clicks to the caller's callback, and sets the countdown, width, side offset and
 * auto-dismiss. The caller gets the builder back and decides when to show it.
 */
package cn.m4399.operate.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.BubbleBuilder;
import cn.m4399.operate.Callback;
import cn.m4399.operate.CutoutInfo;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.ViewInflater;
import cn.m4399.operate.component.AlignTextView;

class AntiBubbleBuilder {

    static BubbleBuilder buildAntiBubble(final Activity activity, Announcement ann,
                                         Callback<String> callback) {
        final BubbleBuilder builder = BubbleBuilder.create();
        View view = ViewInflater.inflate(ResourceHelper.getLayoutId("m4399_ope_banner_anti_bubble"));
        builder.setContentView(view);

        AlignTextView content = view.findViewById(ResourceHelper.getId("m4399_ope_id_atv_content"));
        if (content != null) {
            content.setOnALabelClick(callback);
            ForumInfo link = ann.link;
            // A link is appended as an anchor with the customonclick scheme only when both its url
            // and name are non-empty; otherwise only the plain content is shown. Clicks on that
            // anchor reach the callback passed in.
            String text = TextHelper.allNotEmpty(link.url, link.name)
                    ? ann.content + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" + link.name + "</a>"
                    : ann.content;

            content.setStyledText(text,
                    ResourceHelper.getColor("m4399_ope_color_ffffff"), 2.5f, 13);
            // finalTime is taken as seconds, so 30 becomes 30000 ms; multiplying by a long literal
            // keeps large values from overflowing int.
            long finalTime = ann.finalTime * 1000L;
            builder.setCountdown(ann.finalText, finalTime);
            // Offset by the navigation bar height in landscape or when CutoutInfo.getStatus() is
            // non-zero; 0 otherwise.
            builder.setWidth(activity.getResources()
                            .getDimensionPixelOffset(ResourceHelper.getDimenId("m4399_ope_banner_width")))
                    .setOffset(!OperateCore.getInstance().getConfig().isPortrait()
                            || CutoutInfo.getStatus() != 0
                            ? ScreenUtil.getNavigationBarHeight(false, activity) : 0)
                    .setAutoDismiss(true);
        }

        // If the content view is missing, the builder carries only the inflated view, with no
        // countdown, width, offset or auto-dismiss.
        return builder;
    }
}
