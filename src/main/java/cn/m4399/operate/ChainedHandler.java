/*
 * Runs a list of ResultPresenter handlers one after another on a result. Each handler receives the
 * chain as its completion callback and calls onComplete to pass control to the next handler.
 * restart rewinds the shared index, so the same chain can be run again from the first handler.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import model.Result;

public class ChainedHandler<T> implements CompletionCallback<T> {

    private final List<ResultPresenter<T>> handlers;
    private int index;

    public ChainedHandler(@NonNull List<ResultPresenter<T>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public synchronized void onComplete(@NonNull Result<T> resp) {
        // Once every handler has run, further onComplete calls do nothing. The index is
        // incremented before handleResult, so a handler that calls back synchronously reaches the
        // next handler.
        if (handlers.size() > index) {
            handlers.get(index++).handleResult(resp, this);
        }
    }

    public synchronized void restart(@NonNull Result<T> resp) {
        index = 0;
        onComplete(resp);
    }

    public static class ChainBuilder<T> {
        private final List<ResultPresenter<T>> handlers = new ArrayList<>();

        public @NonNull ChainBuilder<T> add(@NonNull ResultPresenter<T> resultHandler) {
            handlers.add(resultHandler);
            return this;
        }

        /**
         * The list is copied, so handlers added to this builder later do not change chains that
         * were already built.
         */
        public @NonNull ChainedHandler<T> build() {
            return new ChainedHandler<>(new ArrayList<>(handlers));
        }
    }
}
