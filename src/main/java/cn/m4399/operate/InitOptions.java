package cn.m4399.operate;

import android.content.Context;

/**
 * What the one-key login SDK is started with: the debug switch and the context.
 */
public class InitOptions {
    private boolean debug;
    private Context context;

    public InitOptions setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public InitOptions setContext(Context context) {
        this.context = context;
        return this;
    }

    public boolean isDebug() {
        return debug;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The name of the app the SDK runs in.
     */
    public String getName() {
        return context == null ? null : context.getPackageName();
    }
}
