package cn.m4399.operate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import model.Result;

/**
 * Receives the result of a job. Implementations override one of the five forms below and callers
 * may call any of them: a form that is not overridden hands the result to the one that is.
 *
 * @param <T> The type of data.
 */
public interface Callback<T> {

    default void onResult(Result<T> result) {
        Forwarder.forward(this, result);
    }

    default void onFinished(Result<T> result) {
        Forwarder.forward(this, result);
    }

    default void onCallback(Result<T> result) {
        Forwarder.forward(this, result);
    }

    default void onResponse(Result<T> result) {
        Forwarder.forward(this, result);
    }

    default void onComplete(Result<T> result) {
        Forwarder.forward(this, result);
    }

    /**
     * Finds the form the implementation overrides and calls it. Only an overridden method is
     * called, so forwarding never comes back here; with none overridden the result is dropped.
     */
    final class Forwarder {
        private static final String[] FORMS = {"onResult", "onFinished", "onCallback", "onResponse", "onComplete"};

        private Forwarder() {
        }

        static void forward(Callback<?> callback, Result<?> result) {
            for (String form : FORMS) {
                Method method;
                try {
                    method = callback.getClass().getMethod(form, Result.class);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                if (method.getDeclaringClass() == Callback.class) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(callback, result);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
                return;
            }
        }
    }
}
