package androidx.fragment;

/**
 * The resource ids that the fragment library's classes read from its R class, which an app's
 * Android build would generate. The ids are view-tag keys and animator ids outside the app's own
 * resources; the styleables name the framework attributes of the fragment tags.
 */
public final class R {
    private R() {
    }

    public static final class animator {
        public static final int fragment_close_enter = 0x7f0f1001;
        public static final int fragment_close_exit = 0x7f0f1002;
        public static final int fragment_fade_enter = 0x7f0f1003;
        public static final int fragment_fade_exit = 0x7f0f1004;
        public static final int fragment_open_enter = 0x7f0f1005;
        public static final int fragment_open_exit = 0x7f0f1006;

        private animator() {
        }
    }

    public static final class id {
        public static final int fragment_container_view_tag = 0x7f0f1011;
        public static final int special_effects_controller_view_tag = 0x7f0f1012;
        public static final int visible_removing_fragment_view_tag = 0x7f0f1013;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] Fragment = {0x10100d0, 0x1010003, 0x10100d1};
        public static final int Fragment_android_id = 0;
        public static final int Fragment_android_name = 1;
        public static final int Fragment_android_tag = 2;
        public static final int[] FragmentContainerView = {0x1010003, 0x10100d1};
        public static final int FragmentContainerView_android_name = 0;
        public static final int FragmentContainerView_android_tag = 1;

        private styleable() {
        }
    }
}
