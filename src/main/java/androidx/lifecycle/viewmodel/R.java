package androidx.lifecycle.viewmodel;

/**
 * The resource id that the lifecycle-viewmodel library's classes read from its R class, which an app's Android
 * build would generate: a view-tag key outside the app's own resources.
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static final int view_tree_view_model_store_owner = 0x7f0f1022;

        private id() {
        }
    }
}
