package app.flow;

import android.app.Activity;

import androidx.annotation.NonNull;

import model.Result;

import cn.m4399.operate.Callback;
import cn.m4399.operate.FfmpegLoader;

import java.util.Observable;
import java.util.Observer;

/**
 * Runs the ffmpeg library load and reports its outcome to waiting callbacks.
 */
public class FfmpegLoadStarter {
    private final FfmpegLoader loader;
    private final StateObservable state = new StateObservable();

    /**
     * The task starts as soon as this object is built. Its result sets SUCCESS or FAILURE.
     */
    public FfmpegLoadStarter(@NonNull Activity activity) {
        loader = new FfmpegLoader(activity, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                state.setState(result.isSuccess() ? LoadState.SUCCESS : LoadState.FAILURE);
            }
        });

        begin();
    }

    private void begin() {
        state.setState(LoadState.STARTED);

        loader.start();
    }

    /**
     * If the task has already finished, the callback runs inside this call, and any progress
     * dialog created here is dismissed at once. The observer is removed once it reports a result.
     */
    public void awaitResult(boolean notifyProgress,
                            @NonNull final Callback<Void> callback) {
        if (notifyProgress) {
            loader.createProgressDialog();
        }

        state.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                LoadState currentState = state.getState();
                // NOT_START and STARTED are ignored, so the callback waits for a final state.
                if (currentState == LoadState.SUCCESS || currentState == LoadState.FAILURE) {
                    state.deleteObserver(this);
                    if (notifyProgress) {
                        loader.dismissProgressDialog();
                    }
                    callback.onResult(currentState == LoadState.SUCCESS
                            ? Result.SUCCESS
                            : Result.FAILURE);
                }
            }
        });
    }

    /**
     * Always shows the progress dialog while waiting.
     */
    public void awaitLoad(@NonNull final Callback<Void> callback) {
        awaitResult(true, callback);
    }

    private enum LoadState {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS
    }

    private static class StateObservable extends Observable {
        private LoadState current = LoadState.NOT_START;

        @Override
        public synchronized void addObserver(Observer observer) {
            super.addObserver(observer);
            // Ensure the observer's operation not blocked by making notification immediately
            // when it been added as an observer.
            observer.update(this, current);
        }

        /**
         * notifyObservers runs while this object's lock is held, so callbacks run one at a time,
         * and getState() inside them re-enters the same lock.
         */
        public synchronized void setState(@NonNull LoadState state) {
            current = state;
            setChanged();
            notifyObservers(state);
        }

        public synchronized LoadState getState() {
            return current;
        }
    }
}
