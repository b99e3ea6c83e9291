/*
 * A dialog that lists quick-login accounts, showing each account's round avatar, its name and a
 * "latest" marker on the first row only. Tapping a row's login view calls that account's login()
 * and dismisses the dialog. The close icon cancels the dialog instead, which fires any
 * OnCancelListener the caller has set; QuickLoginFlow uses that listener to report a user
 * cancellation. Every layout, view, style and drawable is looked up by resource name through
 * ResourceHelper inside onCreate.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.QuickAccount;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickLoginDialog extends AlertDialog {

    /**
     * The list is held by reference, and each adapter position is used directly as an index into
     * it when a login view is tapped.
     */
    private final List<QuickAccount> items;
    private final String title;

    public QuickLoginDialog(@NonNull Context context, String title,
                            List<QuickAccount> items) {
        super(context, ResourceHelper.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById call below, otherwise those lookups
        // find no views.
        setContentView(ResourceHelper.getLayoutId("m4399_ope_quick_auth"));

        ((TextView) findViewById(ResourceHelper.getId("m4399_ope_id_tv_title"))).setText(title);
        ((TextView) findViewById(ResourceHelper.getId("m4399_ope_id_tv_content"))).setText(
                ResourceHelper.format(
                        ResourceHelper.getString("m4399_ope_account_quick_auth_choice_tip"), items.size()));
        ListView listView = findViewById(ResourceHelper.getId("m4399_ope_id_lv"));

        // Add a footer view to draw space
        View v = new LinearLayout(getContext());
        // Converts 20dp to pixels for the current screen. For example, a density of 2.0 gives
        // 40px, and the cast truncates any fraction.
        v.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getContext().getResources().getDisplayMetrics()));
        // The footer is added before setAdapter because older platform versions only accept
        // footers added before the adapter is set.
        listView.addFooterView(v);
        listView.setAdapter(new CheckableListAdapter<QuickAccount>(listView, items,
                AccountItemHolder.class,
                ResourceHelper.getLayoutId("m4399_ope_quick_auth_item")) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // super.getView handles view reuse and binding through AccountItemHolder.
                        // The click listener is set again on every call, so a reused row always
                        // logs in the account at its current position.
                        View v = super.getView(position, convertView, parent);
                        v.findViewById(ResourceHelper.getId("m4399_ope_id_tv_login"))
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The footer sits after the items, so item positions here
                                        // still index straight into items.
                                        QuickLoginDialog.this.items.get(position).login();
                                        dismiss();
                                    }
                                });
                        return v;
                    }
                });
        findViewById(ResourceHelper.getId("m4399_ope_id_iv_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel() fires the OnCancelListener, whereas the login path calls
                        // dismiss(), which does not; only the close icon counts as a cancellation.
                        cancel();
                    }
                });
    }

    /**
     * Binds one account row: it loads the avatar into a rounded drawable, shows the name and marks
     * only index 0 as the latest account.
     */
    private static class AccountItemHolder extends ItemViewHolder<QuickAccount> {
        private NetworkImageView avatarView;
        private TextView titleView, latestLabelView;

        @Override
        protected void initViews(View root) {
            avatarView = root.findViewById(ResourceHelper.getId("m4399_ope_id_img_avatar"));
            titleView = root.findViewById(ResourceHelper.getId("m4399_ope_id_tv_title"));
            latestLabelView = root.findViewById(ResourceHelper.getId("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bindItem(int index, QuickAccount item) {
            // The same placeholder drawable is shown while the avatar loads and when loading
            // fails.
            ImageLoader.create(3)
                    .setUrl(item.getAvatarUrl())
                    .addHeader("referer", "gamehub")
                    .setDefaultResId(ResourceHelper.getDrawableId("m4399_ope_avatar_default"))
                    .setErrorResId(ResourceHelper.getDrawableId("m4399_ope_avatar_default"))
                    .setTransformers(new ImageLoader.BitmapTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable bitmapDrawable) {
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory
                                    .create(ResourceHelper.getResources(), bitmap);
                            // The radius is the bitmap's full width rather than a fixed size, so
                            // the rounding scales with whatever image was loaded.
                            d.setCornerRadius(bitmap.getWidth());
                            d.setAntiAlias(true);
                            d.setDither(true);
                            return d;
                        }
                    })
                    .into(avatarView);
            titleView.setText(item.getName());
            // INVISIBLE rather than GONE keeps the label's space, so every row keeps the same
            // layout whether or not it is the first.
            latestLabelView.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
