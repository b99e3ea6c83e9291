/*
 * Runs an AsyncLoader whose result passes through three presenters in turn: a network-error
 * dialog, a failure dialog, then the caller's callback. The mode picked by the factory decides
 * which of the two dialogs act. Both dialogs retry by calling load again, so a retried result runs
 * through the same chain.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.dialog3.FailureDialog;
import app.dialog3.NetworkErrorDialog;
import model.Result;

/**
 * Loads the data an activation step needs and hands it to the step's callback. {@link #load}
 * puts up a retry dialog on a network error and on a refused reply, {@link #run} only on a
 * network error (the caller handles refusal), {@link #loadSilently} shows nothing.
 */
public class ActivationDialogHelper<T> extends AsyncLoader<T> {
    /**
     * The modes are ordered so that mode >= NETWORK covers both NETWORK and ALL.
     */
    private static final int SILENT = 0, NETWORK = 1, ALL = 2;
    private int mode;
    private Callback<T> callback;

    private ActivationDialogHelper(Activity activity, DataLoader<T> source) {
        super(activity, source);
    }

    public static <T> ActivationDialogHelper<T> load(@NonNull Activity activity, @NonNull DataLoader<T> source,
                                                     @NonNull Callback<T> callback) {
        return create(activity, source, callback, ALL);
    }

    public static <T> ActivationDialogHelper<T> run(@NonNull Activity activity, @NonNull DataLoader<T> source,
                                                    @NonNull Callback<T> callback) {
        return create(activity, source, callback, NETWORK);
    }

    public static <T> ActivationDialogHelper<T> loadSilently(@NonNull Activity activity, @NonNull DataLoader<T> source,
                                                             @NonNull Callback<T> callback) {
        return create(activity, source, callback, SILENT);
    }

    /**
     * Nothing loads here; the caller must call start to begin.
     */
    private static <T> ActivationDialogHelper<T> create(Activity activity, DataLoader<T> source, Callback<T> callback, int mode) {
        ActivationDialogHelper<T> helper = new ActivationDialogHelper<>(activity, source);
        helper.callback = callback;
        helper.mode = mode;
        return helper;
    }

    /**
     * start is a public name for the inherited load.
     */
    public void start() {
        load();
    }

    /**
     * Built by the super constructor, so the presenters read mode and callback only when they run.
     */
    @NonNull
    @Override
    protected ChainedHandler<T> createChain() {
        // One retry action is shared by both dialogs and reloads through the same loader and
        // chain.
        final ActionCallback retry = new ActionCallback() {
            @Override
            public void onAction() {
                ActivationDialogHelper.this.load();
            }
        };
        final NetworkErrorDialog<T> networkError = new NetworkErrorDialog<>(activity, retry);
        final FailureDialog<T> failure = new FailureDialog<>(activity, retry);
        return new ChainedHandler.ChainBuilder<T>()
                .add(new ResultPresenter<T>() {
                    @Override
                    public void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> next) {
                        // In SILENT mode the result skips the network-error dialog; otherwise that
                        // dialog gets the result along with the next step.
                        if (mode >= NETWORK) {
                            networkError.handleResult(result, next);
                        } else {
                            next.onComplete(result);
                        }
                    }
                })
                .add(new ResultPresenter<T>() {
                    @Override
                    public void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> next) {
                        // Only ALL lets the failure dialog see the result, so with run a refused
                        // reply reaches the callback for the caller to handle.
                        if (mode == ALL) {
                            failure.handleResult(result, next);
                        } else {
                            next.onComplete(result);
                        }
                    }
                })
                .add(new ResultPresenter<T>() {
                    @Override
                    public void handleResult(@NonNull Result<T> result, @NonNull CompletionCallback<T> next) {
                        // This is the last link and next is not called, so the chain ends at the
                        // caller's callback.
                        callback.onResult(result);
                    }
                })
                .build();
    }
}
