/*
 * Loads data through a DataLoader and hands each result to a handler chain. Subclasses build that
 * chain in createChain, which the constructor calls before any subclass field initializers have
 * run. An AtomicBoolean gate drops load calls that arrive while an earlier load is still waiting
 * for its callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

import model.Result;

public abstract class AsyncLoader<T> {

    protected final Activity activity;
    private final DataLoader<T> source;
    private final ChainedHandler<T> chain;
    private final AtomicBoolean loading;

    public AsyncLoader(@NonNull Activity activity, @NonNull DataLoader<T> source) {
        this.activity = activity;
        this.source = source;

        this.chain = createChain();
        this.loading = new AtomicBoolean(false);
    }

    protected abstract @NonNull ChainedHandler<T> createChain();

    public void load() {
        // Only the caller that flips the flag from false to true starts a load. The flag is
        // cleared only after chain.restart returns, so a load started from inside a handler is
        // ignored.
        if (loading.compareAndSet(false, true)) {
            source.load(new Callback<T>() {
                @Override
                public void onResult(Result<T> resp) {
                    chain.restart(resp);
                    loading.set(false);
                }
            });
        }
    }
}
