/*
 * Client side of a remote task service. asInterface turns an IBinder into a TaskBinder: it returns
 * the in-process object itself, or a proxy that packs registerCallback, unregisterCallback and
 * cancel into Binder transactions with codes 3, 4 and 5. Each proxy call writes the interface
 * token, then any argument, and makes a blocking transaction. It then rethrows any exception the
 * remote side wrote into the reply. If a static default implementation is set, it takes over any
 * call whose transaction returns false.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TaskBinder extends IInterface {

    void registerCallback(final SdkTaskCallback callback) throws RemoteException;

    void unregisterCallback(final SdkTaskCallback callback) throws RemoteException;

    void cancel() throws RemoteException;

    abstract class TaskBinderStub extends Binder implements TaskBinder {
        /**
         * A null binder gives null. A binder whose local interface is a TaskBinder is returned as
         * is, with no parceling. Any other binder is wrapped in a new proxy.
         */
        public static TaskBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.m4399.gamecenter.service.aidl.ITaskBinder");
            if (iin != null && iin instanceof TaskBinder) {
                return (TaskBinder) iin;
            }

            return new TaskBinderProxy(obj);
        }

        /**
         * Returns the field that every proxy shares, which is null until something assigns it.
         */
        static public TaskBinder getDefaultImpl() {
            return TaskBinderStub.TaskBinderProxy.sDefaultImpl;
        }

        private static class TaskBinderProxy implements TaskBinder {
            /**
             * Static, so a single instance serves every proxy. It is consulted only when transact
             * returns false.
             */
            public static TaskBinder sDefaultImpl;
            private IBinder remote;

            TaskBinderProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCallback(final SdkTaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
                    // A null callback is sent as a null binder instead of failing on the client
                    // side.
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    // Flag 0 makes a two-way call that waits for the reply. When transact returns
                    // false and a default implementation exists, the call is rerouted to it and
                    // the reply is never read.
                    if (!remote.transact(3, _data, _reply, 0)
                            && TaskBinderStub.getDefaultImpl() != null) {
                        TaskBinderStub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    // Throws again any exception the remote side recorded. On success the reply
                    // holds nothing more to read.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // and a thrown RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(final SdkTaskCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
                    _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                    if (!remote.transact(4, _data, _reply, 0)
                            && TaskBinderStub.getDefaultImpl() != null) {
                        TaskBinderStub.getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.m4399.gamecenter.service.aidl.ITaskBinder");
                    // Cancel sends only the interface token, with no arguments.
                    if (!remote.transact(5, _data, _reply, 0)
                            && TaskBinderStub.getDefaultImpl() != null) {
                        TaskBinderStub.getDefaultImpl().cancel();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
