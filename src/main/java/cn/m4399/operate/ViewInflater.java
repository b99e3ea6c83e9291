package cn.m4399.operate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.RequestHelper;
import cn.m4399.operate.support.network.UserAgentPart;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's support core: the application context, the executor, the user agent and the UI
 * settings (theme, animations) that the SDK's start installs through a {@link Builder}.
 * The context is null until a Builder is made, the animation settings until install.
 */
public class ViewInflater {

    private static final ViewInflater instance = new ViewInflater();

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private Context context;
    private String libName;
    private String buildType;
    private UserAgent userAgent;
    private int themeRes;
    private AnimConfig animConfig;
    private AccountProvider accountProvider;
    private WeakReference<View> lastInflated;

    /**
     * Extra pieces of the request User-Agent (HttpHeaders).
     */
    public List<UserAgentPart> extraAgents;

    /**
     * Whether web views go on after an SSL error; off unless a caller turns it on.
     */
    public boolean ignoreSslError;

    /**
     * Debug mode, from {@link Builder#setDebug(boolean)} (read through getSettings()).
     */
    public boolean debug;

    /**
     * Download sub folder (under the app's external files folder) and the upgrade APK's file name
     * (read through getConfig()).
     */
    public String subDir;
    public String apkName;

    /**
     * The FileProvider authority part: host package + "." + authority + ".FileProvider"
     * (read through getFileProviderInfo()).
     */
    public String authority;

    /**
     * Activity and fragment transitions, the dialogs' window animation style and the immersive
     * (transparent status bar) mode.
     */
    public static class AnimConfig {
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        public int windowAnim;
        public boolean immersive;
    }

    public interface AccountProvider {
        String getState();

        String getUid();

        String name();
    }

    /**
     * Runs when the class that starts the SDK loads, before {@link #install(Builder)}.
     */
    public static void setup(String libName, String buildType) {
        instance.libName = libName;
        instance.buildType = buildType;
        Logger.init(libName, buildType);
    }

    /**
     * Takes the builder's settings and creates the request queue with the domain recovery
     * settings.
     */
    public static void install(Builder builder) {
        Context context = builder.context;
        if (builder.libName != null) {
            instance.libName = builder.libName;
        }
        if (builder.buildType != null) {
            instance.buildType = builder.buildType;
        }
        instance.userAgent = builder.userAgent;
        instance.themeRes = builder.themeRes;
        instance.debug = builder.debug;
        Logger.setDebug(builder.debug);
        instance.animConfig = builder.anim;
        instance.subDir = instance.libName;
        instance.apkName = instance.libName + ".apk";
        instance.authority = instance.libName;

        List<UserAgentPart> agents = new ArrayList<>();
        if (builder.header != null) {
            agents.add(builder.header);
        }
        if (builder.userAgent != null) {
            agents.add(new UserAgentPart(1, builder.userAgent.value));
        }
        instance.extraAgents = agents;

        if (builder.hostPairs == null) {
            RequestHelper.init(context);
        } else {
            RequestHelper.initWithParams(context, builder.hostPairs, builder.checkUrls, null,
                    builder.recoveryListener);
        }
    }

    public static void setAccountProvider(AccountProvider provider) {
        instance.accountProvider = provider;
    }

    public static ViewInflater getInstance() {
        return instance;
    }

    /**
     * @return the installed core, or null when the SDK was not started in this process.
     */
    public static Object getCurrentHost() {
        return instance.animConfig == null ? null : instance;
    }

    public static Context getContext() {
        return instance.context;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /**
     * Inflates a layout with the SDK's context, without a parent.
     */
    public static View inflate(int layoutId) {
        View view = LayoutInflater.from(instance.context).inflate(layoutId, null);
        instance.lastInflated = new WeakReference<>(view);
        return view;
    }

    /**
     * Finds a view in the layout last inflated by {@link #inflate(int)}; null when there is none.
     */
    public static View findView(int id) {
        View root = instance.lastInflated == null ? null : instance.lastInflated.get();
        return root == null ? null : root.findViewById(id);
    }

    public static AnimConfig getAnimConfig() {
        return instance.animConfig;
    }

    public static int getDefaultTheme() {
        return instance.themeRes;
    }

    /**
     * The SDK's base dialog theme.
     */
    public static int dialogTheme() {
        return ResourceHelper.styleId("m4399.Theme.Dialog.Base");
    }

    public static ViewInflater getConfig() {
        return instance;
    }

    public static ViewInflater getSettings() {
        return instance;
    }

    public static ViewInflater getFileProviderInfo() {
        return instance;
    }

    /**
     * The SDK's User-Agent mark, or null when none was set.
     */
    public String getUserAgent() {
        return userAgent == null ? null : userAgent.value;
    }

    /**
     * @return the download folder: {@link #subDir} under the app's external files folder, made
     * when missing (it stays missing without external storage).
     */
    public String getDownloadDir() {
        File external = context.getExternalFilesDir(null);
        File dir = new File(external, subDir);
        if (external != null) {
            FileUtils.createDir(dir.getPath());
        }
        return dir.getAbsolutePath();
    }

    /**
     * Collects the settings for {@link #install(Builder)}; every setter returns the builder.
     */
    public static class Builder {
        final Context context;
        final AnimConfig anim = new AnimConfig();
        String gameKey;
        String libName;
        String title;
        String version;
        String buildType;
        String module;
        UserAgent userAgent;
        UserAgentPart header;
        int themeRes;
        boolean compatNotch;
        boolean debug;
        String[][] hostPairs;
        String[] checkUrls;
        DomainRecovery.Listener recoveryListener;

        /**
         * The context is taken at once: the builder's own settings already read resources and
         * prefs through it.
         */
        public Builder(Context appContext) {
            this.context = appContext;
            instance.context = appContext;
            ResourceHelper.context = appContext;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setLibName(String libName) {
            this.libName = libName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setBuildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public Builder setModule(String module) {
            this.module = module;
            return this;
        }

        public Builder setUserAgent(UserAgent userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * A piece of the request User-Agent, placed by its position.
         */
        public Builder setHeaders(UserAgentPart header) {
            this.header = header;
            return this;
        }

        public Builder setThemeRes(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Builder setEnterAnim(int enterAnim) {
            anim.enterAnim = enterAnim;
            return this;
        }

        public Builder setExitAnim(int exitAnim) {
            anim.exitAnim = exitAnim;
            return this;
        }

        public Builder setPopEnterAnim(int popEnterAnim) {
            anim.popEnterAnim = popEnterAnim;
            return this;
        }

        public Builder setPopExitAnim(int popExitAnim) {
            anim.popExitAnim = popExitAnim;
            return this;
        }

        /**
         * The dialogs' window animation style.
         */
        public Builder setAnimStyle(int animStyle) {
            anim.windowAnim = animStyle;
            return this;
        }

        public Builder setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        /**
         * Full screen pages and dialogs get a transparent status bar.
         */
        public Builder setFullscreen(boolean fullscreen) {
            anim.immersive = fullscreen;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * @param hostPairs each row a primary host and its fallback
         * @param checkUrls URLs that tell whether the primary hosts answer
         * @param listener  told of each switch
         */
        public Builder setDomainRecovery(String[][] hostPairs, String[] checkUrls, DomainRecovery.Listener listener) {
            this.hostPairs = hostPairs;
            this.checkUrls = checkUrls;
            this.recoveryListener = listener;
            return this;
        }
    }
}
