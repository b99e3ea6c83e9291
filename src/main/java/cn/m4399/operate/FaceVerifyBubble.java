/*
 * Builds the real-name verification banner from a FaceVerifyInfo: an inflated view with an
 * optional title and styled content, shown for options.timeout and closed by a touch outside it.
 * Clicks on links inside the content come back through onResult, which passes the link data to
 * LinkHandler with the activity remembered from buildBubble.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import dialog.LinkHandler;
import model.Result;
import cn.m4399.operate.verify.FaceVerifyInfo;

/**
 * 实名认证提示栏
 */
public class FaceVerifyBubble implements Callback<String> {

    private Activity activity;

    public BubbleBuilder buildBubble(Activity activity, FaceVerifyInfo fvInfo) {
        this.activity = activity;
        BubbleBuilder bb = BubbleBuilder.create();

        View view = ViewInflater.inflate(ResourceHelper.getLayout("m4399_ope_face_verify_bubble"));
        bb.setContentView(view);

        TextView tvTitle = view.findViewById(ResourceHelper.getId("m4399_ope_id_fv_title"));
        AlignTextView tvContent = view.findViewById(ResourceHelper.getId("m4399_ope_id_fv_content"));
        tvContent.setOnALabelClick(this);

        tvTitle.setText(fvInfo.title);
        // The title is hidden when it is empty or null.
        tvTitle.setVisibility(TextUtils.isEmpty(fvInfo.title) ? View.GONE : View.VISIBLE);
        tvContent.setStyledText(fvInfo.content,
                ResourceHelper.getColor("m4399_ope_color_deffffff"),
                2, 12);

        bb.setDuration(fvInfo.options.timeout, 0L);
        bb.setWidth(activity.getResources().getDimensionPixelOffset(ResourceHelper.getDimenId("m4399_ope_banner_width")))
                .setMarginTop(OperateCore.getInstance().getConfig().isEnabled() && CutoutInfo.getStatus() == 0 ?
                        0 : ScreenUtil.getNavigationBarHeight(false, activity))
                .setOutsideTouchable(true);
        return bb;
    }

    @Override
    public void onResult(Result<String> result) {
        // Relies on buildBubble having run first to set activity.
        LinkHandler.handleJump(activity, this, result.getData());
    }
}
