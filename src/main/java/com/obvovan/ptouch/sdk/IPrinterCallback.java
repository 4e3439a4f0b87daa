/*
 * Defines a one-method Binder callback that carries a single string from one process to another in
 * the standard AIDL layout. A sender wraps a remote IBinder with asInterface and calls msgChanged
 * on the resulting Proxy, which writes the descriptor token and the string into a Parcel and sends
 * it one-way. In the receiving process a Stub subclass gets the transaction in onTransact, checks
 * the token, reads the string and runs its own msgChanged. Both sides must share DESCRIPTOR and
 * TRANSACTION_msgChanged for the call to be routed.
 */
package com.obvovan.ptouch.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrinterCallback extends IInterface {
    public void msgChanged(String s) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPrinterCallback {

        /**
         * Written ahead of each argument by the proxy and checked by enforceInterface on arrival;
         * it is also the key that attachInterface registers and queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.obvovan.ptouch.sdk.IPrinterCallback";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IPrinterCallback interface,
         * generating a proxy if needed.
         */
        public static IPrinterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process callers get the Stub itself and skip parceling; any other binder is
            // wrapped in a new Proxy.
            return ((iin == null) || !(iin instanceof IPrinterCallback)) ? new Proxy(
                    obj)
                    : (IPrinterCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            boolean retResult = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_msgChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    msgChanged(_arg0);
                    break;
                }
                default: {
                    retResult = super.onTransact(code, data, reply, flags);
                }
            }
            return retResult;
        }

        static final int TRANSACTION_msgChanged = IBinder.FIRST_CALL_TRANSACTION;

        private static class Proxy implements IPrinterCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void msgChanged(String s) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(s);
                    // FLAG_ONEWAY with a null reply means the caller neither waits nor gets a
                    // result back; the finally block recycles the Parcel even when transact
                    // throws.
                    mRemote.transact(Stub.TRANSACTION_msgChanged, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

}
