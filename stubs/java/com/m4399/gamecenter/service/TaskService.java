package com.m4399.gamecenter.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game center app's task service (another app): the binder the SDK reaches
 * through app.aidl.TaskBinder. It keeps the registered callbacks, takes cancel, and sends a task's
 * result to each callback when {@link #finishTask} is called (a test's own call, standing for the
 * game center finishing a task).
 */
public class TaskService extends Binder {
    private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ITaskBinder";
    private static final String CALLBACK = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";

    private final List<IBinder> callbacks = new ArrayList<>();
    private boolean cancelled;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 3:
                data.enforceInterface(DESCRIPTOR);
                callbacks.add(data.readStrongBinder());
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                callbacks.remove(data.readStrongBinder());
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                cancelled = true;
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int callbackCount() {
        return callbacks.size();
    }

    /**
     * Sends the result to every registered callback; nothing is sent after cancel.
     */
    public void finishTask(String result) throws RemoteException {
        if (cancelled) {
            return;
        }
        for (IBinder callback : new ArrayList<>(callbacks)) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CALLBACK);
                data.writeString(result);
                callback.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
