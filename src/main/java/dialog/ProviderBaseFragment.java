/*
 * Gives subclasses the shared DeviceManager instance through provider(), on top of
 * BaseSupportFragment's window adjustment.
 */
package dialog;

import cn.m4399.operate.provider.DeviceManager;

public abstract class ProviderBaseFragment extends BaseSupportFragment {
    protected final DeviceManager provider() {
        return DeviceManager.getInstance();
    }
}
