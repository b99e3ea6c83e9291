/*
 * Binds one share channel, an icon resource plus a label, to a grid item: initViews looks up the
 * three views once, and bindItem fills them for each position, showing the extra label view only
 * for the game-store channel.
 */
package app.video;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResourceHelper;

class ShareItemHolder extends ItemViewHolder<ShareItemHolder.ShareChannel> {
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvLabel;

    /**
     * The label also serves as the channel's identity, because callers compare it with string
     * resources to choose behaviour; two channels with the same text would be handled alike.
     */
    static class ShareChannel {
        String label;
        int iconRes;

        ShareChannel(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    @Override
    protected void initViews(View view) {
        ivIcon = view.findViewById(ResourceHelper.getId("m4399_ope_share_item_iv"));
        tvTitle = view.findViewById(ResourceHelper.getId("m4399_ope_share_item_tv"));
        tvLabel = view.findViewById(ResourceHelper.getId("m4399_ope_share_item_tv_label"));
    }

    @Override
    protected void bindItem(int position, ShareItemHolder.ShareChannel item) {
        ivIcon.setImageResource(item.iconRes);
        tvTitle.setText(item.label);
        // equals is called on item.label, so every channel needs a non-null label.
        tvLabel.setVisibility(item.label.equals(ResourceHelper.getString(ResourceHelper.getStringId("m4399_ope_share_game_store")))
                ? View.VISIBLE : View.GONE);
    }
}
