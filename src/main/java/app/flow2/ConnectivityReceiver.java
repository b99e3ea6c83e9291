package app.flow2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Refreshes the steps of {@link FlowFragment} when the network or an installed package changes.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    private final FlowFragment fragment;

    ConnectivityReceiver(FlowFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (fragment.isAdded()) {
            fragment.refreshStatus();
        }
    }

    /**
     * Opens the system's network settings.
     */
    static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
