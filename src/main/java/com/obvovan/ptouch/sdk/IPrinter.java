/*
 * Declares the print service's binder contract of fifteen calls: printing image files, PDF pages,
 * raw bytes and templates, reading and setting printer settings and status, and adding or removing
 * callbacks. Stub is the receiving side: onTransact checks the interface token, reads each
 * argument in the order Proxy wrote it, calls the abstract method and writes a no-exception header
 * followed by the result. Proxy is the sending side: each method builds a token-headed request,
 * sends it through call and decodes the reply, and every parcel it obtains is recycled. Both sides
 * share DESCRIPTOR, the transaction codes and each parcel's layout, so a change to one call must
 * be made in Stub, in Proxy and in its code together.
 */
package com.obvovan.ptouch.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the print service (Printer). Stub receives the calls and Proxy sends them.
 */
public interface IPrinter extends IInterface {
    /**
     * On the wire this is one string in, and a presence flag plus an optional PrinterStatus out.
     */
    public PrinterStatus printFile(String filepath) throws RemoteException;

    public PrinterStatus getPrinterStatus() throws RemoteException;

    /**
     * The callback travels as a binder, so a callback from another process arrives as an
     * IPrinterCallback proxy.
     */
    public void registerCallback(IPrinterCallback callback) throws RemoteException;

    public void unregisterCallback(IPrinterCallback callback) throws RemoteException;

    public PrinterInfo getPrinterInfo() throws RemoteException;

    public boolean setPrinterInfo(PrinterInfo printerInfo) throws RemoteException;

    public boolean startPTTPrint(int pTouchTemplateKey, String encode) throws RemoteException;

    public boolean replaceText(String data) throws RemoteException;

    public boolean replaceTextIndex(String data, int num) throws RemoteException;

    public boolean replaceTextName(String data, String name) throws RemoteException;

    public PrinterStatus flushPTTPrint() throws RemoteException;

    public PrinterStatus writeBytes(byte[] data) throws RemoteException;

    public PrinterStatus transfer(String filepath, int key, String name) throws RemoteException;

    public int getPDFPages(String filepath) throws RemoteException;

    public PrinterStatus printPDF(String filepath, int pagenum) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPrinter {

        /** Proxy and Stub must use the same token. */
        private static final String DESCRIPTOR = "com.obvovan.ptouch.sdk.IPrinter";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this stub under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface in the same process returns this object instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an IPrinter interface, generating a proxy if needed. */
        public static IPrinter asInterface(IBinder obj) {
            // A null binder gives a null interface instead of a Proxy that would fail on its first
            // call.
            if (obj == null) {
                return null;
            }
            // In the same process the stub itself comes back and calls are plain Java calls with
            // no parcels; any other binder is wrapped in a Proxy so calls go through transact.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return ((iin == null) || !(iin instanceof IPrinter)) ? new Proxy(obj) : (IPrinter) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // The descriptor query carries no interface token, so it is answered before
            // enforceInterface would reject it.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // This range test relies on the codes being consecutive from printFile to printPDF;
            // other codes, including Binder's own system codes, go to the superclass.
            if (code < TRANSACTION_printFile || code > TRANSACTION_printPDF) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the token Proxy wrote with writeInterfaceToken and throws when it names
            // another interface, so no arguments are read from a foreign parcel.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_printFile:
                    writeResult(reply, printFile(data.readString()));
                    break;
                case TRANSACTION_getPrinterStatus:
                    writeResult(reply, getPrinterStatus());
                    break;
                case TRANSACTION_registerCallback:
                    // A null binder becomes a null callback; a callback from the same process
                    // comes back as its local object.
                    registerCallback(IPrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    // Void calls still write the header, because Proxy's call always runs
                    // readException on the reply.
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IPrinterCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_getPrinterInfo:
                    writeResult(reply, getPrinterInfo());
                    break;
                case TRANSACTION_setPrinterInfo: {
                    // The leading int is the presence flag written by writeParcelable on the Proxy
                    // side: 0 means the caller sent null, so no PrinterInfo is read.
                    PrinterInfo _arg0 = (0 != data.readInt()) ? PrinterInfo.CREATOR.createFromParcel(data) : null;
                    writeBoolean(reply, setPrinterInfo(_arg0));
                    break;
                }
                case TRANSACTION_startPTTPrint: {
                    // Arguments must be taken in the order Proxy wrote them, int and then string;
                    // reading the string first would misread the parcel.
                    int _arg0 = data.readInt();
                    writeBoolean(reply, startPTTPrint(_arg0, data.readString()));
                    break;
                }
                case TRANSACTION_replaceText:
                    writeBoolean(reply, replaceText(data.readString()));
                    break;
                case TRANSACTION_replaceTextIndex: {
                    String _arg0 = data.readString();
                    writeBoolean(reply, replaceTextIndex(_arg0, data.readInt()));
                    break;
                }
                case TRANSACTION_replaceTextName: {
                    String _arg0 = data.readString();
                    writeBoolean(reply, replaceTextName(_arg0, data.readString()));
                    break;
                }
                case TRANSACTION_flushPTTPrint:
                    writeResult(reply, flushPTTPrint());
                    break;
                case TRANSACTION_writeBytes:
                    // createByteArray reads the length-prefixed array written by writeByteArray,
                    // giving null when a null array was sent.
                    writeResult(reply, writeBytes(data.createByteArray()));
                    break;
                case TRANSACTION_transfer: {
                    String _arg0 = data.readString();
                    // The order is string, int, string, matching Proxy's transfer.
                    int _arg1 = data.readInt();
                    writeResult(reply, transfer(_arg0, _arg1, data.readString()));
                    break;
                }
                case TRANSACTION_getPDFPages: {
                    // The page count is written as a bare int with no presence flag, which is how
                    // Proxy's readInt expects it.
                    int _result = getPDFPages(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_printPDF: {
                    String _arg0 = data.readString();
                    writeResult(reply, printPDF(_arg0, data.readInt()));
                    break;
                }
            }
            // Every code in range has a case, so reaching here means the call was handled.
            return true;
        }

        /**
         * The header comes first so Proxy's readException has it to read; the return-value flag
         * tells the object it is being written as a method result.
         */
        private static void writeResult(Parcel reply, Parcelable result) {
            reply.writeNoException();
            writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }

        /**
         * Booleans travel as 1 or 0, and Proxy treats any nonzero int as true.
         */
        private static void writeBoolean(Parcel reply, boolean value) {
            reply.writeNoException();
            reply.writeInt(value ? 1 : 0);
        }

        /** A null value is written as 0, any other as 1 followed by the value. */
        private static void writeParcelable(Parcel out, Parcelable value, int flags) {
            // Example: a null status is written as the single int 0, and Proxy's readResult sees 0
            // and returns null without calling the creator.
            if (value == null) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            }
        }

        /**
         * Proxy and Stub must use the same transaction codes, one for each method, in this order.
         */
        static final int TRANSACTION_printFile = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Each method's code is its position after FIRST_CALL_TRANSACTION; adding a call in the
         * middle shifts every later code and the range test in onTransact.
         */
        static final int TRANSACTION_getPrinterStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPrinterInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setPrinterInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_startPTTPrint = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_replaceText = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_replaceTextIndex = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_replaceTextName = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_flushPTTPrint = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_writeBytes = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_transfer = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getPDFPages = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_printPDF = IBinder.FIRST_CALL_TRANSACTION + 14;

        /**
         * Sends each call to the remote binder and blocks until its reply arrives; the object
         * holds nothing beyond that binder.
         */
        private static class Proxy implements IPrinter {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Gives the remote binder, not the proxy, so the same service can be passed on or
                // compared by binder.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** A request parcel that starts with the interface token. */
            private Parcel request() {
                // The parcel comes from Parcel's pool and must be recycled; call does that for
                // every request it is given.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Sends the request and returns the reply once the exception header has been read. The
             * request is recycled in every case, the reply when the call fails.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                // On success the caller owns the returned reply and must recycle it, as
                // readResult, readInt and the void methods do.
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make this a two-way call that waits for onTransact to return.
                    mRemote.transact(code, _data, _reply, 0);
                    // Throws when the reply's header holds an exception instead of the
                    // no-exception mark; the catch below then recycles the reply.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    // Runs on success and failure alike, so the request is never leaked whatever
                    // transact or readException throws.
                    _data.recycle();
                }
            }

            private static <T> T readResult(Parcel _reply, Parcelable.Creator<T> creator) {
                try {
                    // A 0 flag gives null without calling the creator; the finally block recycles
                    // the reply even when createFromParcel throws.
                    return (0 != _reply.readInt()) ? creator.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }

            private static PrinterStatus readStatus(Parcel _reply) {
                return readResult(_reply, PrinterStatus.CREATOR);
            }

            /**
             * Serves both the int result of getPDFPages and the 1 or 0 of the boolean calls.
             */
            private static int readInt(Parcel _reply) {
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public PrinterStatus printFile(String filepath) throws RemoteException {
                Parcel _data = request();
                _data.writeString(filepath);
                return readStatus(call(Stub.TRANSACTION_printFile, _data));
            }

            @Override
            public PrinterStatus getPrinterStatus() throws RemoteException {
                return readStatus(call(Stub.TRANSACTION_getPrinterStatus, request()));
            }

            @Override
            public void registerCallback(IPrinterCallback callback) throws RemoteException {
                Parcel _data = request();
                // A null callback is sent as a null binder, which Stub turns back into null.
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // The reply holds only the header, so it is recycled as soon as call returns.
                call(Stub.TRANSACTION_registerCallback, _data).recycle();
            }

            @Override
            public void unregisterCallback(IPrinterCallback callback) throws RemoteException {
                Parcel _data = request();
                _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(Stub.TRANSACTION_unregisterCallback, _data).recycle();
            }

            @Override
            public PrinterInfo getPrinterInfo() throws RemoteException {
                return readResult(call(Stub.TRANSACTION_getPrinterInfo, request()), PrinterInfo.CREATOR);
            }

            @Override
            public boolean setPrinterInfo(PrinterInfo printerInfo) throws RemoteException {
                Parcel _data = request();
                // Flags 0 because the settings go out as an argument, not as a return value.
                writeParcelable(_data, printerInfo, 0);
                return 0 != readInt(call(Stub.TRANSACTION_setPrinterInfo, _data));
            }

            @Override
            public boolean startPTTPrint(int pTouchTemplateKey, String encode) throws RemoteException {
                Parcel _data = request();
                _data.writeInt(pTouchTemplateKey);
                _data.writeString(encode);
                return 0 != readInt(call(Stub.TRANSACTION_startPTTPrint, _data));
            }

            @Override
            public boolean replaceText(String data) throws RemoteException {
                Parcel _data = request();
                _data.writeString(data);
                return 0 != readInt(call(Stub.TRANSACTION_replaceText, _data));
            }

            @Override
            public boolean replaceTextIndex(String data, int num) throws RemoteException {
                Parcel _data = request();
                _data.writeString(data);
                _data.writeInt(num);
                return 0 != readInt(call(Stub.TRANSACTION_replaceTextIndex, _data));
            }

            @Override
            public boolean replaceTextName(String data, String name) throws RemoteException {
                Parcel _data = request();
                _data.writeString(data);
                _data.writeString(name);
                return 0 != readInt(call(Stub.TRANSACTION_replaceTextName, _data));
            }

            @Override
            public PrinterStatus flushPTTPrint() throws RemoteException {
                return readStatus(call(Stub.TRANSACTION_flushPTTPrint, request()));
            }

            @Override
            public PrinterStatus writeBytes(byte[] data) throws RemoteException {
                Parcel _data = request();
                // A null array is written with length -1, which createByteArray turns back into
                // null.
                _data.writeByteArray(data);
                return readStatus(call(Stub.TRANSACTION_writeBytes, _data));
            }

            @Override
            public PrinterStatus transfer(String filepath, int key, String name) throws RemoteException {
                Parcel _data = request();
                _data.writeString(filepath);
                _data.writeInt(key);
                _data.writeString(name);
                return readStatus(call(Stub.TRANSACTION_transfer, _data));
            }

            @Override
            public int getPDFPages(String filepath) throws RemoteException {
                Parcel _data = request();
                _data.writeString(filepath);
                // The reply is a bare int with no presence flag, matching Stub's page-count
                // branch.
                return readInt(call(Stub.TRANSACTION_getPDFPages, _data));
            }

            @Override
            public PrinterStatus printPDF(String filepath, int pagenum) throws RemoteException {
                Parcel _data = request();
                _data.writeString(filepath);
                _data.writeInt(pagenum);
                return readStatus(call(Stub.TRANSACTION_printPDF, _data));
            }
        }
    }

}
