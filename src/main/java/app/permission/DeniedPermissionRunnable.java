/*
 * Run on the requesting thread's looper, it reports each listed permission as denied through the
 * fragment's callbacks, in array order.
 */
package app.permission;

class DeniedPermissionRunnable implements Runnable {
    final PermissionFragment fragment;
    final String[] deniedPermissions;

    DeniedPermissionRunnable(PermissionFragment fragment, String[] deniedPermissions) {
        this.fragment = fragment;
        this.deniedPermissions = deniedPermissions;
    }

    public void run() {
        for (String permission : this.deniedPermissions) {
            this.fragment.callbacks.onPermissionDenied(permission);
        }
    }
}
