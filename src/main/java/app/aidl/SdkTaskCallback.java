/*
 * Defines a Binder callback that delivers one string result. Its abstract stub unpacks incoming
 * transactions and passes them to onTaskResult, which a subclass must implement.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SdkTaskCallback extends IInterface {
    void onTaskResult(final String result) throws RemoteException;

    abstract class SdkTaskCallbackStub extends Binder implements SdkTaskCallback {
        public SdkTaskCallbackStub() {
            // Registers this object under the descriptor, so that queryLocalInterface on it
            // returns the object itself within the same process.
            this.attachInterface(this, "com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
                    return true;
                }
                // onTaskResult
                case 1: {
                    // Rejects a parcel whose leading interface token differs from the descriptor,
                    // so senders must write the token before the string.
                    data.enforceInterface("com.m4399.gamecenter.service.aidl.ISdkTaskCallback");
                    onTaskResult(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes other than 1 and the interface query fall back to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
