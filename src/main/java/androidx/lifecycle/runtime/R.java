package androidx.lifecycle.runtime;

/**
 * The resource id that the lifecycle-runtime library's classes read from its R class, which an app's Android
 * build would generate: a view-tag key outside the app's own resources.
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static final int view_tree_lifecycle_owner = 0x7f0f1021;

        private id() {
        }
    }
}
